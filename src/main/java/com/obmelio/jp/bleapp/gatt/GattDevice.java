/*
 * Drives one remote device through a connection state machine and an activation handshake, over
 * one of two transports chosen by the constructor: a GATT link to a BluetoothDevice or a
 * DapTransport built from a Protocol. connect or connectIfSleeping leads to startConnecting, which
 * polls once a second until activationPermitted becomes true and then opens the transport. The
 * transport reports back through gattCallback, where service discovery moves the device to
 * CONNECTED and starts requestActivation. The activation result arrives as a characteristic change
 * or read and is handled before the data reaches the subclass. All timers share one scheduler
 * keyed by the TIMER_ slot ids, and changes are pushed to three listener sets.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.control.DapDevice.ControlEvent;
import com.obmelio.jp.bleapp.gatt.ActivationHandler.Protocol;
import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.SyncSet;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GattDevice {

	private final StateNotifier stateNotifier = new StateNotifier();

	/**
	 * Each notifier loops over snapshot() rather than over the set itself and calls every listener
	 * in turn.
	 */
	private class StateNotifier extends SyncSet<StateListener> {
		public void notifyState(GattDevice device, ConnectionState state) {
			for (StateListener listener : this.snapshot()) {
				listener.onStateChanged(device, state);
			}
		}
	}

	private class ActivationNotifier extends SyncSet<ActivationListener> {
		public void notifyActivation(GattDevice device, ActivationState state) {
			for (ActivationListener listener : this.snapshot()) {
				listener.onActivationChanged(device, state);
			}
		}
	}

	private class DeviceInfoNotifier extends SyncSet<DeviceInfoListener> {
		public void notifyInfo(GattDevice device, ControlEvent state) {
			for (DeviceInfoListener listener : this.snapshot()) {
				listener.onControlChanged(device, state);
			}
		}
		public void notifyRssi(GattDevice device, Integer rssi) {
			for (DeviceInfoListener listener : this.snapshot()) {
				listener.onRssiChanged(device, rssi);
			}
		}
		public void notifyName(GattDevice device, String name) {
			for (DeviceInfoListener listener : this.snapshot()) {
				listener.onNameChanged(device, name);
			}
		}
	}

	private final ActivationNotifier activationNotifier = new ActivationNotifier();
	private final DeviceInfoNotifier infoNotifier = new DeviceInfoNotifier();

	/**
	 * The transport type fixes the device's mode: isLegacy is true exactly when this is a
	 * DapTransport.
	 */
	private final BleTransport gatt;
	/**
	 * Rebuilt on each successful service discovery and set to null by disconnect and dealloc.
	 * writeCharacteristic, readCharacteristic and enableNotify read it only in the states that
	 * follow discovery.
	 */
	private Map<GattUuid, Request> characteristics;

	/**
	 * Stays null until touch is first called. isRecent treats null as recent, and refreshTime
	 * updates only a value that is already set.
	 */
	private Long lastSeenTime = null;
	/**
	 * Has three states: null is unknown, false is refused or reset, and true lets the connect poll
	 * in startConnecting go ahead.
	 */
	Boolean activationPermitted = null;
	private byte[] lastValue;
	private final String label;

	private Integer rssi;
	private ConnectionState state;
	private ActivationState activation;

	/**
	 * These four values are slot ids in the shared scheduler, so scheduling a slot again replaces
	 * the work held in it.
	 */
	private static final int TIMER_ACTIVATE = 0;
	private static final int TIMER_AD_TIMEOUT = 1;
	private static final int TIMER_BLE_CONNECT = 2;
	private static final int TIMER_DISCONNECT = 3;
	/**
	 * This is a delay in milliseconds. It is passed to scheduleDelayed on the TIMER_DISCONNECT
	 * slot, not used as a slot id.
	 */
	private static final int TIMER_OLD_FW_NOTIFY_TIMEOUT = 3000;
	/**
	 * Milliseconds to wait for connect permission before startConnecting gives up and disconnects.
	 */
	private static final int AVAILABLE_TIME = 20000;
	/**
	 * With a value of 2, a link that drops while CONNECTING or CONNECTED is reopened twice, and
	 * the third drop ends in DISCONNECTED.
	 */
	private static final int RETRY_MAX = 2;
	TimerScheduler scheduler = new TimerScheduler(BleApplication.getMainHandler(), 4);

	private int retryCount =0;

	public void touch() {
		lastSeenTime = System.currentTimeMillis();
	}

	/**
	 * A GATT-backed device starts in NOP with activationPermitted left null, so the connect poll
	 * waits until setActivationPermitted is called.
	 */
	public GattDevice(Context context, BluetoothDevice device, String name, String label) {
		gatt = new GattTransport(context, device, name);
		state = ConnectionState.NOP;
		activation = ActivationState.NONE;
		retryCount = 0;
		this.label = label;
	}

	/**
	 * A DapTransport device starts in SLEEP with permission already true, so its first connect
	 * poll can proceed at once.
	 */
	public GattDevice(Protocol protocol, String name, String label) {
		gatt = new DapTransport(protocol, name, label);
		state = ConnectionState.SLEEP;
		activation = ActivationState.NONE;
		retryCount = 0;
		this.label = label;
		activationPermitted = true;
	}

	/**
	 * A null name is ignored, and listeners hear only real changes.
	 */
	public void setName(String name) {
		if (name != null) {
			String current = gatt.getName();
			if (current == null || !current.equals(name)) {
				gatt.setName(name);
				infoNotifier.notifyName(this, name);
			}
		}
	}

	public String getName() {
		return gatt.getName();
	}

	private final BleTransport.Callback gattCallback = new BleTransport.Callback() {
		@Override
		public void onConnectionState(int gattStatus, int newState) {

			// Any state other than disconnected only clears RSSI, on connect, and returns. The
			// state machine reacts to disconnects alone.
			if(newState != BluetoothGatt.STATE_DISCONNECTED) {
				switch(newState) {

					case BluetoothGatt.STATE_CONNECTED :
						clearRssi();
						break;

					default:
						break;
				}
				return;
			}

			clearRssi();

			// Example for a drop while CONNECTING: retryCount 0 becomes 1 and the device
			// reconnects, 1 becomes 2 and it reconnects, and at 2 it goes to DISCONNECTED and
			// scanning restarts. OLD_FW skips the retries.
			switch (state) {
				case CONNECTING: // fall through next case
				case CONNECTED: {

					if (activation == GattDevice.ActivationState.OLD_FW){
						setState(ConnectionState.DISCONNECTED);
						// setState refuses DISCONNECTED while the device is in SLEEP. Seeing SLEEP
						// here means the device was put to sleep, so scanning is not restarted.
						if(getState() == ConnectionState.SLEEP){
							return;
						}
					} else if (retryCount < RETRY_MAX) {
						retryCount++;
						LogChannel.ioTag.warn("##! CONNECT.retry = " + retryCount);
						resetActivation();
						startConnecting();
						return;
					} else {
						LogChannel.ioTag.warn("##! CONNECT.retryOver");
						setState(ConnectionState.DISCONNECTED);
						if(getState() == ConnectionState.SLEEP){
							return;
						}
					}
					break;
				}
				// Drops in any other state become DISCONNECTED with a rescan if the scanner is
				// enabled. Otherwise the device falls back to SLEEP.
				default: {
					if (DeviceScanner.getInstance().isEnabled()) {
						setState(ConnectionState.DISCONNECTED);
						if(getState() == ConnectionState.SLEEP){
							return;
						}
					} else {
						setState(ConnectionState.SLEEP);
						return;
					}
				}
			}
			DeviceScanner.getInstance().startScan();
		}

		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onCharacteristicChanged(Request request) {
			GattUuid uuid = request.getType();

			byte[] v = request.getValue();
			// Builds a hex dump for the log. For example, bytes 0x01 and 0xA0 give "01 A0 ".
			String str = "";
			for (int i=0; i<v.length; i++) {
				str = str + String.format("%02X ", v[i]);
			}
			LogChannel.errTag.debug("chg:" + uuid + " [ " + str + "]");

			// The activation result is checked before the subclass sees the data. A deny has
			// already called disconnect by the time onCharacteristicData runs.
			handleActivationResult(uuid, request.getValue());
			onCharacteristicData(uuid, request.getValue());
		}

		@Override
		public void onCharacteristicRead(Request request, int status) {
			// Failed reads are dropped without any log or callback.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				GattUuid uuid = request.getType();

				byte[] v = request.getValue();
				String str = "";
				for (int i=0; i<v.length; i++) {
					str = str + String.format("%02X ", v[i]);
				}
				LogChannel.errTag.debug("rcv:" + uuid + " [ " + str + "]");

				handleActivationResult(uuid, request.getValue());
				onCharacteristicData(uuid, request.getValue());
			}
		}

		@Override
		public void onServicesDiscovered(List<Request> disCharacteristics, int retCode) {
			if (retCode == BluetoothGatt.GATT_SUCCESS) {
				LogChannel.ioTag.info("##! SERVICE DISCOVERED SUCCESS");
				// If two entries share a type, the later one replaces the earlier.
				characteristics = new HashMap<GattUuid, Request>();
				for (Request characteristic : disCharacteristics) {
					characteristics.put(characteristic.getType(), characteristic);
				}

				// Every key the subclass lists must be present. Otherwise the link is closed, and
				// any pending TIMER_DISCONNECT is cancelled because the disconnect is already
				// under way.
				for (GattUuid uuid : getCharacteristicKeys()) {
					if(characteristics.get(uuid) == null) {
						LogChannel.ioTag.warn("##! NOT FOUND CHARACTERISTICS = " + uuid);
						gatt.disconnect();
						scheduler.cancel(TIMER_DISCONNECT);
						return;
					}
				}

				// If a required characteristic is missing on the first attempt, a single zero byte
				// is written to SERVICE_CHANGE and the link is closed 3000 ms later. The drop is
				// then retried. If one is still missing on a retry, the device is marked OLD_FW,
				// so the next drop is not retried.
				if (hasAllCharacteristics()) {
					setState(ConnectionState.CONNECTED);
					requestActivation(true);
				} else if (retryCount == 0) {
					sendOldFwNotify();
					scheduler.scheduleDelayed(TIMER_DISCONNECT, TIMER_OLD_FW_NOTIFY_TIMEOUT, new Runnable() {
						@Override
						public void run() {
							gatt.disconnect();
						}
					});
				}else{
					setActivation(ActivationState.OLD_FW);
					gatt.disconnect();
				}
			} else {
				LogChannel.ioTag.warn("##! SERVICE DISCOVERED ERROR status = " + retCode);
				gatt.disconnect();
				scheduler.cancel(TIMER_DISCONNECT);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {

		}

		@Override
		public void onCharacteristicWrite(Request request, int status) {

		}
	};

	/**
	 * A DapTransport device keeps its permission, so it never has to wait for it again.
	 */
	private void resetActivation(){
		if(isLegacy() == false) {
			activationPermitted = false;
		}
	}

	/**
	 * Listeners receive a null RSSI so they can clear what they show.
	 */
	void reset() {
		rssi = null;
		lastValue = null;
		resetActivation();
		infoNotifier.notifyRssi(this, null);
		// characteristicsはリセットしない
	}
	void refreshTime() {
		if(lastSeenTime != null) {
			lastSeenTime = System.currentTimeMillis();
		}
	}

	/**
	 * Example: touched at time t with maxAgeTime 5000 gives true at t+5000 and false at t+5001.
	 */
	public boolean isRecent(long maxAgeTime) {
		return lastSeenTime == null || System.currentTimeMillis() - lastSeenTime <= maxAgeTime;
	}
	public boolean isLegacy() {
		return gatt instanceof DapTransport;
	}

	protected abstract void onCharacteristicData(GattUuid uuid, final byte[] data);

	protected abstract void onValueChanged(byte[] value);

	/**
	 * Contents are compared, not references. A value equal to the stored one does not call
	 * onValueChanged again.
	 */
	public void setLastValue(byte[] value) {
		if (lastValue == null || !Arrays.equals(lastValue, value)) {
			lastValue = value;
			onValueChanged(lastValue);
		}
	}

	// 状態を参照
	public ConnectionState getState() {
		return state;
	}

	/**
	 * A subclass hook. Returning false while the poll is ready to connect marks the device OLD_FW
	 * and stops connecting.
	 */
	protected boolean isReady() {
		return true;
	}

	// 接続要求。NOTIFYOFFならアクティベーションをやり直し、接続処理中でなければ接続を開始する。
	// 状態変更→状態リスナへ通知。
	private boolean requestConnect() {
		LogChannel.ioTag.info("##! req CONNECT");

		// Only the default branch (NOP, SLEEP, DISCONNECTING, DISCONNECTED) starts a fresh
		// attempt. It resets the retry budget, clears every timer and clears the activation state.
		switch (state) {
			case NOTIFYOFF:
				setState(ConnectionState.CONNECTED);
				requestActivation(true);
				break;
			case ACTIVE:
			case CONNECTED:
			case CONNECTING:
				break;
			default:
				retryCount = 0;
				scheduler.cancelAll();
				setActivation(ActivationState.NONE);
				startConnecting();
				break;
		}
		return true;
	}

	/**
	 * Does nothing while a link is active or being opened. From NOTIFYOFF it resumes notifications
	 * rather than reconnecting.
	 */
	public void connect() {
		switch (state) {
			case ACTIVE:
			case CONNECTING:
			case CONNECTED:
				break;
			default:
				requestConnect();
				break;
		}
	}

	/**
	 * Acts only when the device is sleeping or has notifications off.
	 */
	public void connectIfSleeping() {
		switch (state) {
			case SLEEP:
			case NOTIFYOFF:
				requestConnect();
				break;
			default:
				break;
		}
	}

	// Gattopen呼び出し
	private void startConnecting() {
		// Cancelling the two slots first stops a restart from leaving an earlier poll or timeout
		// running.
		gatt.setListener(gattCallback);
		setState(ConnectionState.CONNECTING);
		DeviceScanner.getInstance().startScan();

		scheduler.cancel(TIMER_ACTIVATE);
		scheduler.cancel(TIMER_AD_TIMEOUT);

		// wait advertisement
		LogChannel.ioTag.info("##! wait AD");
		// The first run is immediate, then it repeats every 1000 ms. It acts only while the state
		// is still CONNECTING and permission is true. It then stops scanning and opens the link
		// 500 ms later, checking the state again in case a disconnect or sleep came in between.
		scheduler.scheduleRepeating(TIMER_ACTIVATE, 0, 1000, new Runnable() {
			@Override
			public void run() {
				if (state == ConnectionState.CONNECTING && activationPermitted != null && activationPermitted == true) {
					if (isReady()) {
						scheduler.cancel(TIMER_ACTIVATE);
						scheduler.cancel(TIMER_AD_TIMEOUT);

						DeviceScanner.getInstance().stopScan();
						LogChannel.ioTag.debug("##! start CONNECT");
						scheduler.scheduleDelayed(TIMER_BLE_CONNECT, 500, new Runnable() {
							@Override
							public void run() {
								if (state == ConnectionState.CONNECTING) {
									gatt.setListener(gattCallback);
									gatt.connect();
								}
							}
						});
					} else {
						// cancelAll here also stops the repeating poll and the advertisement
						// timeout.
						setActivation(ActivationState.OLD_FW);
						gatt.disconnect();
						scheduler.cancelAll();
					}
				}
			}
		});
		// If the poll has not connected within 20000 ms, disconnect ends the attempt and restarts
		// scanning, unless the device is in SLEEP.
		scheduler.scheduleDelayed(TIMER_AD_TIMEOUT, AVAILABLE_TIME, new Runnable() {
			@Override
			public void run() {
				LogChannel.ioTag.warn("##! wait AD timeout");
				disconnect();
			}
		});
	}

	/**
	 * SLEEP is set before disconnect, so disconnect's DISCONNECTING is refused and scanning stays
	 * off. Other states are left as they are.
	 */
	public void enterSleep() {
		switch (state) {
			case NOTIFYOFF:
			case ACTIVE:
			case CONNECTED:
			case CONNECTING:
				setState(ConnectionState.SLEEP);
				disconnect();
				break;
		}
	}

	/**
	 * NOTIFYOFF is set first because enableNotify accepts that state. This lets
	 * requestActivation(false) switch off the result notification.
	 */
	public void enterNotifyOff() {
		switch (state) {
			case ACTIVE:
				setState(ConnectionState.NOTIFYOFF);
				requestActivation(false);
				break;
			default:
				break;
		}
	}

	protected abstract GattUuid[] getCharacteristicKeys();

	/**
	 * The state becomes DISCONNECTING only on this request. DISCONNECTED comes later from the
	 * transport callback.
	 */
	public void disconnect() {
		LogChannel.ioTag.info("##! req DISCONNECT");

		scheduler.cancelAll();
		gatt.disconnect();
		if (characteristics != null) {
			characteristics = null;
		}

		setState(ConnectionState.DISCONNECTING);
		resetActivation();
		if(getState() != ConnectionState.SLEEP) {
			DeviceScanner.getInstance().startScan();
		}
	}

	/**
	 * Sets state directly, bypassing setState, so no listener hears it and the SLEEP guard does
	 * not apply.
	 */
	public void dealloc() {
		LogChannel.ioTag.info("##! DEALLOC");
		scheduler.cancelAll();
		gatt.release();
		if (characteristics != null) {
			characteristics = null;
		}
		state = ConnectionState.DISCONNECTED;
	}

	/**
	 * This reads characteristics, so it is called only after discovery has filled the map. A null
	 * list from requiredCharacteristics counts as all present.
	 */
	private boolean hasAllCharacteristics() {
		GattUuid[] ch = requiredCharacteristics();
		if(ch == null){
			return true;
		}

		for (GattUuid uuid : ch) {
			if(characteristics.get(uuid) == null){
				return false;
			}
		}
		return true;
	}

	protected GattUuid[] requiredCharacteristics() {
		return null;
	}

	/**
	 * Subclasses call this once they are ready. It registers the device with the scanner and moves
	 * the state to ACTIVE.
	 */
	protected void activate() {
		DeviceScanner.getInstance().saveDevice(this);
		setState(ConnectionState.ACTIVE);
	}

	public boolean isActive() {
		return state == ConnectionState.ACTIVE;
	}

	public ActivationState getActivation() {
		return activation;
	}

	/**
	 * Listeners hear an activation change only when the value really differs.
	 */
	private void setActivation(ActivationState state) {
		if (activation != state) {
			LogChannel.ioTag.info("##! [ACTIVATE] " + activation + " -> " + state);
			activation = state;
			activationNotifier.notifyActivation(this, activation);
		}
	}

	// 自身の状態を変更して、リスナーに伝える。
	private void setState(ConnectionState state) {

		// A repeated state is ignored. Callers check getState for SLEEP afterwards to tell whether
		// a disconnect state was refused.
		if (this.state != state) {
			if (!(this.state == ConnectionState.SLEEP	// 停止状態からの
				&& (state == ConnectionState.DISCONNECTING
					|| state == ConnectionState.DISCONNECTED))
			) {
				LogChannel.ioTag.info("##! [STATE] " + this.state + " -> " + state);
				this.state = state;
				stateNotifier.notifyState(this, state);
			}
		}
	}
	/**
	 * A device known to be activated, or a DapTransport device, writes 0, becomes ACTIVATE_PERMIT
	 * and gets onActivated(true) at once. Otherwise it writes 1, waits in ACTIVATE_WAIT, and
	 * onActivated comes later from handleActivationResult. The boolean results of enableNotify and
	 * writeNoResponse are not checked.
	 */
	private void requestActivation(boolean permit) {
		if (permit) {
			if (DeviceCache.getInstance().isActivated(label) || isLegacy()) {
				setActivation(ActivationState.ACTIVATE_PERMIT);
				enableNotify(GattUuid.ACTIVATION_RESULT, permit);
				writeNoResponse(GattUuid.ACTIVATION_REQUEST, ByteUtils.byteToBytes(0));
			} else {
				setActivation(ActivationState.ACTIVATE_WAIT);
				enableNotify(GattUuid.ACTIVATION_RESULT, permit);
				writeNoResponse(GattUuid.ACTIVATION_REQUEST, ByteUtils.byteToBytes(1));
				return;
			}
		} else {
			enableNotify(GattUuid.ACTIVATION_RESULT, permit);
		}
		onActivated(permit);
	}

	protected abstract void onActivated(boolean permit);

	/**
	 * Only a first byte of 1 permits. An empty value or any other byte is treated as a deny and
	 * disconnects.
	 */
	private void handleActivationResult(GattUuid uuid, byte[] value) {
		if (uuid == GattUuid.ACTIVATION_RESULT) {
			if (value.length >= 1 && value[0] == 1) {
				if(isLegacy() == false) {
					DeviceCache.getInstance().saveActivated(this);
				}
				setActivation(ActivationState.ACTIVATE_PERMIT);
				onActivated(true);
			} else {
				setActivation(ActivationState.ACTIVATE_DENY);
				disconnect();
			}
		}
	}

	public boolean writeNoResponse(GattUuid uuid, byte[] data) {
		return writeCharacteristic(false, uuid, data);
	}

	public boolean writeWithResponse(GattUuid uuid, byte[] data) {
		return writeCharacteristic(true, uuid, data);
	}

	/**
	 * Writes only when ACTIVE or CONNECTED and the characteristic was discovered. Otherwise it
	 * logs and returns false. A write with response goes through writeById, and one without goes
	 * through write.
	 */
	public boolean writeCharacteristic(boolean withResponse, GattUuid uuid, byte[] data) {
		switch (state) {
			case ACTIVE:
			case CONNECTED:
				Request c = characteristics.get(uuid);
				if (c != null) {

					String str = "";

					for (int i=0; i<data.length; i++) {
						str = str + String.format("%02X ", data[i]);
					}
					LogChannel.errTag.debug("write:" + c.getType() + " [ " + str + "]");

					if (withResponse) {
						gatt.writeById(uuid, c, data);
					} else {
						gatt.write(c, data);
					}
					return true;
				}
				break;
		}
		LogChannel.errTag.debug("write false" + uuid.toString());
		return false;
	}

	/**
	 * Unlike a read or write, this is also allowed in NOTIFYOFF, so notifications can be switched
	 * off in that state.
	 */
	public boolean enableNotify(GattUuid uuid, boolean sw) {
		switch (state) {
			case NOTIFYOFF:
			case ACTIVE:
			case CONNECTED:
				Request characteristic = characteristics.get(uuid);
				if (characteristic != null) {
					LogChannel.errTag.debug("notify " + uuid.toString());
					gatt.setNotify(characteristic, sw);
					return true;
				}
				break;
		}
		LogChannel.errTag.warn("notify false " + uuid.toString());
		return false;
	}

	public boolean readCharacteristic(GattUuid uuid) {
		switch (state) {
			case CONNECTED:
			case ACTIVE:
				Request characteristic = characteristics.get(uuid);
				if (characteristic != null) {
					gatt.read(characteristic);
					LogChannel.errTag.debug("read " + uuid.toString());
					return true;
				}
				break;
		}
		LogChannel.errTag.warn("read false " + uuid.toString());
		return false;
	}

	/**
	 * Skips the state check because it runs during service discovery, before the state becomes
	 * CONNECTED.
	 */
	private boolean sendOldFwNotify(){
		GattUuid uuid = GattUuid.SERVICE_CHANGE;
		Request characteristic = characteristics.get(uuid);
		if (characteristic != null) {
			LogChannel.errTag.debug("sendNotifyOldFw  ");
			gatt.write(characteristic,	new byte[] {0x00});
			return true;
		}
		else{
			LogChannel.errTag.warn("sendNotifyOldFw false ");
			return false;
		}
	};

	public String getAddress() {
		return gatt.getAddress();
	}

	public String getLabel() {
		return label;
	}

	public void addStateListener(StateListener listener) {
		stateNotifier.add(listener);
	}

	public void removeStateListener(StateListener listener) {
		stateNotifier.remove(listener);
	}

	public void addActivationListener(ActivationListener listener) {
		activationNotifier.add(listener);
	}

	public void removeActivationListener(ActivationListener listener) {
		activationNotifier.remove(listener);
	}

	public void addInfoListener(DeviceInfoListener listener) {
		infoNotifier.add(listener);
	}

	public void removeInfoListener(DeviceInfoListener listener) {
		infoNotifier.remove(listener);
	}
	public Integer getRssi() {
		return rssi;
	}

	/**
	 * A cleared (null) RSSI always counts as a change, so the next value is always sent to
	 * listeners.
	 */
	public void setRssi(int rssi) {
		if (this.rssi == null || this.rssi.intValue() != rssi) {
			this.rssi = rssi;
			infoNotifier.notifyRssi(this, this.rssi);
		}
	}
	/**
	 * Unlike reset, this does not notify listeners.
	 */
	public void clearRssi() {
		rssi = null;
	}


	public void setBluetoothDevice(BluetoothDevice device) {
		gatt.setDevice(device);
	}

	public void notifyDeviceInfo(ControlEvent controlEvent) {
		infoNotifier.notifyInfo(this, controlEvent);
	}

	public enum ConnectionState {
		NOP,
		DISCONNECTING,
		DISCONNECTED,
		SLEEP,
		NOTIFYOFF,
		CONNECTING,
		CONNECTED,
		ACTIVE,
	}

	public enum ActivationState {
		NONE,
		OLD_FW,
		ACTIVATE_WAIT,
		ACTIVATE_DENY,
		ACTIVATE_PERMIT,
	}

	public interface ActivationListener {
		void onActivationChanged(GattDevice device, ActivationState state);
	}

	public interface DeviceInfoListener {
		void onControlChanged(GattDevice device, ControlEvent state);
		void onRssiChanged(GattDevice device, Integer rssi);
		void onNameChanged(GattDevice device, String name);
	}

	public interface StateListener {
		void onStateChanged(GattDevice device, ConnectionState state);
	}

	/**
	 * A CONNECTING device with no permission yet falls through and counts as connectable. Only one
	 * already permitted returns false.
	 */
	boolean canConnect() {
		switch(getState()) {
			case CONNECTED:
			case ACTIVE:
				return false;
			case CONNECTING:
				if(activationPermitted != null && activationPermitted == true) {
					return false;
				}
			case DISCONNECTING:
			case DISCONNECTED:
			case SLEEP:
			case NOTIFYOFF:
			case NOP:
			default:
				break;
		}
		return true;
	}

	void setActivationPermitted() {
		activationPermitted = true;
	}

	boolean isActivationPermitted() {
		// Returns true only when permission is set to true. Both null and false give false.
		return activationPermitted != null && activationPermitted == true;
	}

	boolean isActivationUnknown() {
		return activationPermitted == null;
	}

	/**
	 * This is true once permission is known either way, whether granted or refused.
	 */
	public boolean hasActivationResult() {
		return activationPermitted != null;
	}

}
