/*
 * Runs queued reads, writes and notification changes against an ActivationHandler driver instead
 * of a Bluetooth GATT link, using the BleTransport queue and IO thread. Each operation posts its
 * driver call to the main handler after delayMs. The driver reports back through the inner
 * callback, which forwards every event to the listener on the main thread. For descriptor, read,
 * write and change events, the callback also wakes the IO thread so the next operation can run.
 * connect() attaches the driver and starts the thread, while disconnect() and release() cancel the
 * driver, clear the queue and stop the thread.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.obmelio.jp.bleapp.control.PlaybackController;
import com.obmelio.jp.bleapp.LogConfig;

import java.util.List;

public class DapTransport extends BleTransport {
	/**
	 * Delay in milliseconds before each queued operation reaches the driver on the main thread.
	 */
	private static int delayMs= 50;
	private String name;
	private String address;

	/**
	 * Set from the protocol in the constructor; driver calls run on the main handler's thread.
	 */
	private ActivationHandler driver;
	
	private class WriteOperation implements Operation {
		private final GattUuid id;
		private final Request item;
		private final byte[] value;
		
		public WriteOperation(GattUuid id, Request item, byte[] data) {
			this.id= id;
			this.item= item;
			// Copies the bytes when the operation is enqueued, so later changes to the caller's
			// array don't alter the queued write.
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
			// Returns true at once. The IO thread stays blocked until the driver calls one of the
			// callback methods that wake it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogConfig.LogChannel.ioTag.info("execute write");

					item.setValue(value);
					driver.processRequest(item);
				}
			}, delayMs);
			return true;
		}
	}
	private class ReadOperation implements Operation {
		private final GattUuid id;
		Request item;
		public ReadOperation(GattUuid id, Request item) {
			this.id= id;
			this.item= item;
		}
		@Override
		public GattUuid getId() {
			return id;
		}

		@Override
		public boolean execute() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogConfig.LogChannel.ioTag.info("execute read");
					driver.handleRequest(item);
				}
			}, delayMs);
			return true;
		}

	}
	private class NotifyOperation implements Operation {
		private final Request item;
		private final byte[] value;
		
		public NotifyOperation(Request item, boolean enable) {
			this.item= item;
			// A single byte, 1 to enable and 0 to disable, stored into the request just before
			// handleNotify().
			this.value= new byte[]{(byte) (enable ? 1 : 0)};			
		}
		@Override
		public GattUuid getId() {
			return null;
		}

		@Override
		public boolean execute() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogConfig.LogChannel.ioTag.info("execute notify");
					item.setValue(value);
					driver.handleNotify(item);
				}
			}, delayMs);

			return true;
		}
	}
	/**
	 * Handed to the driver in connect(). The listener is checked before posting and again inside
	 * the posted task, because release() or disconnect() can clear it in between. Connection-state
	 * and service-discovery events do not wake the IO thread.
	 */
	private final Callback callback= new Callback() {
		@Override
		public void onConnectionState(final int status, final int newState) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onConnectionState(status, newState);
						}
					}
				});
			}
		}

		@Override
		public void onDescriptorRead(final BluetoothGattDescriptor descriptor, final int status) {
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
		public void onCharacteristicChanged(final Request request) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onCharacteristicChanged(request);
						}
					}
				});
			}
			wakeIoThread();
		}

		@Override
		public void onCharacteristicRead(final Request request, final int status) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onCharacteristicRead(request, status);
						}
					}
				});
			}
			wakeIoThread();
		}

		@Override
		public void onServicesDiscovered(final List<Request> requests, final int status) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onServicesDiscovered(requests, status);
						}
					}
				});
			}
		}

		@Override
		public void onDescriptorWrite(final BluetoothGattDescriptor descriptor, final int status) {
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
		public void onCharacteristicWrite(final Request request, final int status) {
			if (listener != null) {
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
	};

	public DapTransport(ActivationHandler.Protocol protocol, String deviceName, String address) {
		this.name= deviceName;
		this.address= address;

		// Only DAP creates a driver; any other protocol just logs an error.
		switch (protocol) {
			case DAP: driver= new PlaybackController(); break;
			default: LogConfig.LogChannel.ioTag.error("no impl");
		}
	}

	@Override
	void release() {
		// Cleared first, so tasks the callback has already posted find no listener.
		listener= null;
		driver.cancel();
		queue.clear();
		stopIoThread();
	}

	/**
	 * Does nothing here; the address comes from the constructor.
	 */
	@Override
	public void setDevice(BluetoothDevice device) {
		
	}

	@Override
	public void writeById(GattUuid uuid, Request request, byte[] data) {
		// The only path that gives an operation an id, which lets enqueue() replace a pending
		// write that has the same uuid.
		Operation operation= new WriteOperation(uuid, request, data);
		enqueue(operation);
	}

	@Override
	public void read(Request request) {
		// Reads carry no id, so repeated reads are all kept in the queue.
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
		return this.name;
	}


	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public boolean connect() {
		// Drops operations left from an earlier session. The IO thread starts only if the driver
		// accepts the callback.
		queue.clear();
		if (driver.attach(callback)) {
			startIoThread();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void disconnect() {
		driver.cancel();
		queue.clear();
		stopIoThread();
		if (listener != null) {
			// Reports a successful disconnect without any link event, then clears the listener so
			// no later event reaches it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onConnectionState(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
						listener= null;
				    }
				}
			});
		}
	}
}
