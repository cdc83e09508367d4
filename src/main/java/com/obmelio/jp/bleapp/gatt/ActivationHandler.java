package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivationHandler {

    public enum Protocol {
        DAP
    }

    private TimerScheduler timer = new TimerScheduler(new Handler(), 1);
    BleTransport.Callback callback;

    private Request createActivationResponse() {
        Request request = new Request.ByteRequest(GattUuid.ACTIVATION_RESULT);
        byte[] val = ByteUtils.byteToBytes(1);
        request.setValue(val);
        return request;
    }

    private void handleActivationRequest(Request request) {
        byte[] value = request.getValue();
        if (value.length <= 0) {
            return;
        }

        if (value[0] == 1) {
            if (!timer.isScheduled(0)) {
                timer.scheduleDelayed(0, 2000, new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(createActivationResponse(), 0);
                    }
                });
            }
        } else {
            sendRequest(createActivationResponse(), 0);
        }
    }

    public void cancel() {
        timer.cancelAll();
    }

    protected void sendRequest(Request request, int id) {
        callback.onCharacteristicRead(request, id);
    }

    // Attach to transport
    public boolean attach(BleTransport.Callback callback) {
        if (callback != null) {
            this.callback = callback;
            this.callback.onConnectionState(0, BluetoothProfile.STATE_CONNECTED);
            this.callback.onServicesDiscovered(defaultRequests(), 0);
            return true;
        }

        return false;
    }

    protected abstract boolean handleRequest(Request result);

    protected List<Request> defaultRequests() {
        List<Request> requests = new ArrayList<>();
        requests.add(new Request.ByteRequest(GattUuid.ACTIVATION_REQUEST));
        requests.add(new Request.ByteRequest(GattUuid.ACTIVATION_RESULT));

        return requests;
    }

    protected void sendResponse(Request request, int id) {
        callback.onCharacteristicWrite(request, id);
    }

    protected abstract boolean canHandle(Request request);

    protected void sendNotification(Request request, int id) {
        callback.onCharacteristicWrite(request, id);
    }

    protected boolean processRequest(Request request) {
        if (request.getType() == GattUuid.ACTIVATION_REQUEST) {
            handleActivationRequest(request);
        } else {
            return false;
        }

        return true;
    }
}
