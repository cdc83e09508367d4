/*
 * Drives an Android BluetoothGatt connection through the BleTransport queue. Each operation starts
 * one GATT request on the IO thread, and the matching BluetoothGattCallback event wakes the thread
 * for the next one. Callback events arrive off the main thread; each is wrapped as a Request where
 * needed and forwarded to the listener through the main handler. A successful connection triggers
 * service discovery. The discovered characteristics that have a known GattUuid then reach the
 * listener as the Request list used for later reads, writes and notify changes. disconnect() and
 * release() clear the queue, stop the thread and close the link.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.obmelio.jp.bleapp.LogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattTransport extends BleTransport {
	/**
	 * Set by connect() and back to null after disconnect() or release(). Each operation checks it
	 * before issuing a request.
	 */
	private BluetoothGatt gatt;
	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor, written to turn
	 * notifications on or off at the peripheral.
	 */
	private final UUID clientConfigUuid= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final Context context;


	private BluetoothDevice device;	
	private String name;


	private class WriteOperation implements Operation {
		private final GattUuid id;
		private final BluetoothGattCharacteristic characteristic;
		private final byte[] value;
		
		public WriteOperation(GattUuid id, Request request, byte[] data) {
			this.id= id;
			// The characteristic is taken from the request now. Its value is set only when the
			// write executes, from the copied bytes.
			this.characteristic= request.getCharacteristic();
			value= new byte[data.length];
			for (int i= 0; i < data.length; i++) {
				value[i]= data[i];
			}
		}
		@Override
		public GattUuid getId() {
			return id;
		}

		@Override
		public boolean execute() {
			if (gatt != null) {
				LogConfig.LogChannel.ioTag.info("execute write");
				// The result arrives in onCharacteristicWrite, which wakes the IO thread.
				characteristic.setValue(value);
				return gatt.writeCharacteristic(characteristic);
			} else {
				// With no link, no GATT callback will come, so the wake is posted here to keep the
				// queue moving.
				handler.post(new Runnable() {
					@Override
					public void run() {
						wakeIoThread();
					}
				});
				return false;
			}
		}
	}
	private class ReadOperation implements Operation {
		private final GattUuid id;
		private final BluetoothGattCharacteristic characteristic;
		public ReadOperation(GattUuid id, Request request) {
			this.id= id;
			this.characteristic= request.getCharacteristic();
		}
		@Override
		public GattUuid getId() {
			return id;
		}

		@Override
		public boolean execute() {
			if (gatt != null) {
				LogConfig.LogChannel.ioTag.info("execute read");
				return gatt.readCharacteristic(characteristic);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						wakeIoThread();
					}
				});

				return false;
			}
		}

	}
	private class NotifyOperation implements Operation {
		private final BluetoothGattCharacteristic characteristic;
		private final boolean enable;
		
		public NotifyOperation(Request request, boolean enable) {
			this.characteristic= request.getCharacteristic();
			this.enable = enable;			
		}
		@Override
		public GattUuid getId() {
			return null;
		}

		@Override
		public boolean execute() {
			if (gatt != null) {
				LogConfig.LogChannel.ioTag.info("execute notify");

				// Enables notifications on the local side. The descriptor write below makes the
				// peripheral send them, and its onDescriptorWrite wakes the IO thread.
				boolean setNotifyResult = gatt.setCharacteristicNotification(characteristic, enable);

				BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(clientConfigUuid);
				if (clientConfig != null){
					clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

					gatt.writeDescriptor(clientConfig);
					// Returns the local setCharacteristicNotification() result; the
					// writeDescriptor() result is not checked.
					return setNotifyResult;
				}
			}
			// Reached when there is no link or the characteristic has no configuration descriptor.
			// No callback will follow, so the wake is posted.
			handler.post(new Runnable() {
				@Override
				public void run() {
					wakeIoThread();
				}
			});
			return false;
		}
	}
	/**
	 * These methods are called off the main thread, so each hands its work to the handler.
	 */
	private final BluetoothGattCallback gattCallback= new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (listener != null) {
				// Unlike the read and write events, a change does not wake the IO thread.
				GattUuid gatUuid = GattUuid.fromCharacteristicUuid(characteristic.getUuid().toString());
				final Request request= new Request.CharacteristicRequest(gatUuid, characteristic);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onCharacteristicChanged(request);
						}
					}
				});
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (listener != null) {
				GattUuid gatUuid = GattUuid.fromCharacteristicUuid(characteristic.getUuid().toString());
				final Request request= new Request.CharacteristicRequest(gatUuid, characteristic);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onCharacteristicRead(request, status);
						}
					}
				});
			}
			// Wakes even when no listener is set, so the queue keeps moving.
			wakeIoThread();
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
				if (listener != null) {

					GattUuid gatUuid= GattUuid.fromCharacteristicUuid(characteristic.getUuid().toString());
					final Request request= new Request.CharacteristicRequest(gatUuid, characteristic);
	
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onCharacteristicWrite(request, status);
							}
						}
					});
				}
				wakeIoThread();
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
				// Everything here, including service discovery and the disconnect on failure,
				// happens only when a listener is set.
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							switch(newState){
								case BluetoothProfile.STATE_DISCONNECTED: // BLE device disconnected
									LogConfig.LogChannel.ioTag.warn("##!  onConnectionStateChange [ newState = STATE_DISCONNECTED(" + newState + ") status = " + status + " ]");
									break;
								case BluetoothProfile.STATE_CONNECTING: // Attempting connection
									LogConfig.LogChannel.ioTag.warn("##!  onConnectionStateChange [ newState = STATE_CONNECTING(" + newState + ") status = " + status + " ]");
									if (BluetoothGatt.GATT_SUCCESS == status) {
										
									} else {
										// Closes the link, clears the queue and reports the
										// disconnected state after the delay in disconnect().
										disconnect();
									}
									break;
								case BluetoothProfile.STATE_CONNECTED: // Successful connection
									LogConfig.LogChannel.ioTag.warn("##!  onConnectionStateChange [ newState = STATE_CONNECTED(" + newState + ") status = " + status + " ]");
	
									if (BluetoothGatt.GATT_SUCCESS == status) {
										// The results arrive in onServicesDiscovered.
										gatt.discoverServices();
									} else {
										disconnect();
									}
	
									break;
								case BluetoothProfile.STATE_DISCONNECTING:// Attempting disconnection
									LogConfig.LogChannel.ioTag.warn("##!  onConnectionStateChange [ newState = STATE_DISCONNECTING(" + newState + ") status = " + status + " ]");
									break;
								default:
									LogConfig.LogChannel.ioTag.warn("##!  onConnectionStateChange [ newState = unknown(" + newState + ") status = " + status + " ]");
									break;
							}

							if (listener != null) {
								listener.onConnectionState(status, newState);
							}
						}
					});
				}
		}

		@Override
		public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onDescriptorRead(descriptor, status);
							}
						}
					});
				}
			wakeIoThread();
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onDescriptorWrite(descriptor, status);
							}
						}
					});
				}
			wakeIoThread();
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
				// Discovery was not started from the queue, so this event does not wake the IO
				// thread.
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {

						List<Request> requests= new ArrayList<Request>();
						for (BluetoothGattService service : gatt.getServices()) {
							for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                GattUuid uuid = GattUuid.fromCharacteristicUuid(characteristic.getUuid().toString());
								// Characteristics whose UUID maps to GattUuid.nul are logged as
								// errors and left out of the list.
								if (uuid != GattUuid.nul) {

                                    LogConfig.LogChannel.ioTag.info("characteristic = " + uuid);
                                    LogConfig.LogChannel.ioTag.info("  service        = " + service.getUuid().toString());
                                    LogConfig.LogChannel.ioTag.info("  characteristic = " + characteristic.getUuid().toString());
                                    requests.add(new Request.CharacteristicRequest(uuid, characteristic));
                                } else {
                                    LogConfig.LogChannel.ioTag.error("characteristic = unknown");
                                    LogConfig.LogChannel.ioTag.error("  service        = " + service.getUuid().toString());
                                    LogConfig.LogChannel.ioTag.error("  characteristic = " + characteristic.getUuid().toString());
                                }
							}
						}
							if (listener != null) {
								listener.onServicesDiscovered(requests, status);
							}
						}
					});
				}
		}

	};
	/**
	 * This is a constructor for Gatt transport
	 * @param context Android context used to connect to the GATT server.
	 * @param device Bluetooth device to connect to.
	 * @param deviceName Device name of Bluetooth peripheral.
	 */
	public GattTransport(Context context, BluetoothDevice device, String deviceName) {
		this.name= deviceName;
		this.context= context;
		this.device= device;
	}


	@Override
	void release() {
		// Same teardown as disconnect(), except the listener is cleared first and no disconnected
		// state is reported.
		listener= null;
		queue.clear();
		stopIoThread();
		if (gatt != null) {
			gatt.close();
			gatt= null;
			wakeIoThread();
		}
	}


	@Override
	public void setDevice(BluetoothDevice device) {
		this.device= device;
	}


	@Override
	public void writeById(GattUuid uuid, Request request, byte[] data) {
		Operation operation= new WriteOperation(uuid, request, data);
		enqueue(operation);
	}


	@Override
	public void read(Request request) {
		Operation operation= new ReadOperation(null, request);
		enqueue(operation);
	}


	@Override
	public void setNotify(Request request, boolean enable) {
		Operation operation= new NotifyOperation(request, enable);
		enqueue(operation);
	}


	@Override
	public void write(Request request, byte[] data) {
		Operation operation= new WriteOperation(null, request, data);
		enqueue(operation);
	}

	@Override
	public void setName(String name) {
		if (name != null) {
			this.name= name;
		}
	}

	@Override
	public String getName() {
		if (name != null) {
			return name;
		}
		// With no name set, the device name loses its first three characters. For example,
		// "XYZsensor" gives "sensor", and a three-character name gives an empty string. Shorter or
		// null names are returned unchanged.
		if (device.getName() != null && device.getName().length() >= 3) {
			return device.getName().substring(3);
		} else {
			return device.getName();
		}
	}


	@Override
	public String getAddress() {
		return device.getAddress();
	}


	@Override
	public boolean connect() {
		queue.clear();
		// An autoConnect of false asks for a direct connection, and its events go to gattCallback.
		gatt = device.connectGatt(context, false, gattCallback);
		if (gatt != null) {
			startIoThread();
			return true;
		} else {
			return false;
		}
	}


	@Override
	public void disconnect() {
		queue.clear();
		stopIoThread();
		if (gatt != null) {
			gatt.close();
			gatt= null;
			wakeIoThread();
		}
		// report the disconnected state after 1000 msec
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The listener is checked when the task runs, so a release() during the delay
				// suppresses the report.
				if (listener != null) {
					listener.onConnectionState(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
				}

			}
		}, 1000);

	}
}
