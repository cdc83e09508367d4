/*
 * Simulates the device side of an activation exchange over a BleTransport callback. attach stores
 * the callback, then reports a connected state and a service list holding the activation request
 * and result characteristics. processRequest sends activation requests to handleActivationRequest,
 * and every reply reaches the transport as a characteristic read whose value is built from the
 * number 1. A request whose first byte is 1 is answered after 2000 ms on timer slot 0, other
 * values are answered at once, and cancel drops a pending delayed reply.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothGatt;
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

    /**
     * Slot 0 is the only slot used. The no-argument Handler binds to the creating thread's Looper,
     * so the handler must be built on a thread that has one.
     */
    private TimerScheduler timer = new TimerScheduler(new Handler(), 1);
    /**
     * attach sets this. The send methods dereference it, so attach must succeed before any reply
     * is sent.
     */
    BleTransport.Callback callback;

    private Request createActivationResponse() {
        Request request = new Request.ByteRequest(GattUuid.ACTIVATION_RESULT);
        byte[] val = ByteUtils.byteToBytes(1);
        request.setValue(val);
        return request;
    }

    private void handleActivationRequest(Request request) {
        byte[] value = request.getValue();
        // An empty value gets no reply at all.
        if (value.length <= 0) {
            return;
        }

        if (value[0] == 1) {
            // While a delayed reply is pending, further requests starting with 1 are absorbed, so
            // they yield one reply instead of several.
            if (!timer.isScheduled(0)) {
                timer.scheduleDelayed(0, 2000, new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(createActivationResponse(), BluetoothGatt.GATT_SUCCESS);
                    }
                });
            }
        } else {
            sendRequest(createActivationResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void cancel() {
        timer.cancelAll();
    }

    /**
     * Replies travel as onCharacteristicRead, so the transport treats them as read results.
     */
    protected void sendRequest(Request request, int status) {
        callback.onCharacteristicRead(request, status);
    }

    // Attach to transport
    public boolean attach(BleTransport.Callback callback) {
        if (callback != null) {
            this.callback = callback;
            // Connection state is reported before service discovery, the same order a real GATT
            // link reports. A null callback returns false and leaves any earlier callback in
            // place.
            this.callback.onConnectionState(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            this.callback.onServicesDiscovered(defaultRequests(), BluetoothGatt.GATT_SUCCESS);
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

    protected void sendResponse(Request request, int status) {
        callback.onCharacteristicWrite(request, status);
    }

    protected abstract boolean handleNotify(Request request);

    protected void sendNotification(Request request, int status) {
        callback.onCharacteristicWrite(request, status);
    }

    /**
     * Returns true only for ACTIVATION_REQUEST, so callers can try other handling when it returns
     * false.
     */
    protected boolean processRequest(Request request) {
        if (request.getType() == GattUuid.ACTIVATION_REQUEST) {
            handleActivationRequest(request);
        } else {
            return false;
        }

        return true;
    }
}
