/*
 * Runs tasks on numbered timer slots, one java.util.Timer per index, posting each firing to the
 * given Handler so the task runs on that Handler's thread. Scheduling on an index first cancels
 * whatever that index held. Each firing checks that the slot still holds the Timer it was created
 * for, so runnables already queued from a cancelled or replaced timer are dropped. One-shot tasks
 * clear their slot before running. Indexes must be below the count passed to the constructor.
 */
package com.obmelio.jp.bleapp.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduler {
	
	private Handler handler;
	private Timer[] timers;
	
	public TimerScheduler(Handler handler, int count){
		this.handler = handler;
		this.timers  = new Timer[count];
	}
	
	private TimerTask createTask(final int index, final Runnable task, final boolean oneShot){
		
		final Timer timer = timers[index];
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// a firing still queued from a cancelled or replaced timer is dropped
				if (timers[index] == timer) {
					if (oneShot) {
						cancel(index);
					}
					task.run();
				}
			}
		};
		
		return new TimerTask(){
			@Override
			public void run(){
				handler.post(runnable);
			}
		};
	}
	
	public void cancelAll(){
		for(int index=0;index<timers.length;index++){
			if(timers[index] != null){
				cancel(index);
			}
		}
	}
	
	public void scheduleRepeating(int index, int delay, int period, Runnable task){
		
		cancel(index);
		timers[index] = new Timer();
		// createTask reads timers[index] to capture the Timer, so the slot must be assigned first;
		// with the old value captured instead, the identity check would drop every firing.
		timers[index].schedule(createTask(index, task, false), delay, period);
	}
	
	public void scheduleDelayed(int index, int delay, Runnable task){
		
		cancel(index);
		timers[index] = new Timer();
		timers[index].schedule(createTask(index, task, true), delay);
	}
	
	public boolean isScheduled(int index){
		return timers[index] != null;
	}
	
	public void cancel(int index){
		if(timers[index] != null){
			timers[index].cancel();
			timers[index] = null;
		}
	}
	
	public void scheduleRepeatingOnTimer(int index, int delay, int period, final Runnable task){
		cancel(index);
		timers[index] = new Timer();
		// Unlike the other schedule methods, the task runs directly on the Timer's own thread, not
		// through the Handler, and no slot identity check applies.
		timers[index].schedule(new TimerTask(){public void run(){
			task.run();
		}}, delay, period);
	}
}
