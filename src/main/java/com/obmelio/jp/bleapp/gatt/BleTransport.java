/*
 * Serializes BLE requests so only one is in flight at a time. Callers enqueue operations from any
 * thread. A single background thread takes them in order, runs each one, then blocks until a
 * completion callback calls wakeIoThread() before it takes the next. queueLock guards the queue
 * and ioLock guards the wake flag. Subclasses supply the operations and the connect logic, and
 * both shown subclasses call startIoThread() only after connect() succeeds.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.obmelio.jp.bleapp.BleApplication;

import java.util.LinkedList;
import java.util.List;

abstract public class BleTransport {
	/**
	 * A queued unit of work. getId() gives the key that enqueue() uses to merge pending
	 * operations, or null so the operation is never merged.
	 */
	public interface Operation {
		public GattUuid getId();
		boolean execute();	
	}
	public interface Callback {
		public void onConnectionState(int status, int newState);
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);
		public void onCharacteristicChanged(Request request);
		public void onCharacteristicRead(Request request, int status);
		public void onServicesDiscovered(List<Request> requests, int status);
		public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);
		public void onCharacteristicWrite(Request request, int status);
	}
	
	protected Callback listener;
	
	protected final Handler handler;			

	LinkedList<Operation> queue;
	private final Object queueLock= new Object();
	private final Object ioLock   = new Object();
	private boolean ioWoken;	// set by wakeIoThread(), also when it comes before the IO thread waits
	private Thread  ioThread;

	BleTransport() {
		this.handler= BleApplication.getMainHandler();
		queue = new LinkedList<Operation>();
	}

	abstract void release();
	
	abstract public void setDevice(BluetoothDevice device);
	abstract public void writeById(GattUuid uuid, Request request, byte[] data); 

	// With an id set, the first queued operation of that id is kept and a later one is replaced by the new one.
	protected void enqueue(Operation newOperation) {
		// Ids are compared by reference. Example: a queue of [A1, B, A2, A3] plus a new A4 removes
		// A2 and gives [A1, B, A3, A4]. The loop breaks right after remove(), so the iterator
		// never moves over the changed list.
		synchronized(queueLock) {
			if (newOperation.getId() != null) {
				boolean existedFirst= false;
				for (Operation operation: queue) {
					if (operation.getId() == newOperation.getId()) {
						if (!existedFirst) {
							existedFirst= true;
							continue;
						}
						queue.remove(operation);
						break;
					}
				}				
			}
			queue.add(newOperation);
			// Wakes takeOperation() if the IO thread is waiting on an empty queue.
			queueLock.notify();
		}
	}
	public void setListener(Callback listener) {
		this.listener= listener;
	}
	abstract public void read(Request request);
	abstract public void setNotify(Request request, boolean enable);
	abstract public void write(Request request, byte[] data);

	abstract public void setName(String name);
	abstract public String getName();
	abstract public String getAddress();
	
	// Executes one queued operation at a time and waits until wakeIoThread() is called before the next one.
	protected void startIoThread() {
		if (ioThread != null && ioThread.isAlive()) {
			ioThread.interrupt();
		}
		// Cleared so that a wake left over from an earlier session cannot let the new thread skip
		// its first wait.
		synchronized (ioLock) {
			ioWoken = false;
		}
		Runnable ioRunnable = new Runnable() {
			@Override
			public void run() {
		        try {
			        while (!ioThread.isInterrupted()) {
			        	Operation operation= BleTransport.this.takeOperation();
			        	// The return value is ignored and the thread waits either way, so every
			        	// operation must lead to a wakeIoThread() call or the queue stalls.
			        	operation.execute();
			            synchronized (ioLock) {
			            	while (!ioWoken) {
			            		ioLock.wait();
			            	}
			            	ioWoken = false;
			            }
			        }
		        } catch (InterruptedException ignored) {
		            
		        }				
			}
		};
		
		ioThread = new Thread(ioRunnable);
		ioThread.setName("BLE IO");
		ioThread.start();
	}
	
	protected void stopIoThread() {
        if (ioThread != null) {
            ioThread.interrupt();
        }		
	}
	
	abstract public boolean connect();
	abstract public void disconnect();
	
	protected void wakeIoThread() {		
		synchronized(ioLock) {
			ioWoken = true;
			ioLock.notify();
	    } 				
	}
	/**
	 * Blocks while the queue is empty, then removes and returns the head.
	 */
	protected Operation takeOperation() throws InterruptedException {
		synchronized(queueLock) {
			while (queue.peekFirst() == null) {
				queueLock.wait();
			}
			return queue.pollFirst();
		}
	}

}
