/*
 * Keeps a set of items behind a lock on the set itself; snapshot copies the set under that lock,
 * so callers can iterate the copy while other threads add or remove.
 */
package com.obmelio.jp.bleapp.util;

import java.util.HashSet;

public class SyncSet<CLASS> {
	
	private final HashSet<CLASS> items = new HashSet<CLASS>();
	
	public SyncSet(){
		
	}
	
	public Iterable<CLASS> snapshot(){
		synchronized(items){
			return new HashSet<CLASS>(items);
		}
	}
	
	public void add(CLASS item){
		synchronized(items){
			items.add(item);
		}
	}
	
	public void remove(CLASS item){
		synchronized(items){
			items.remove(item);
		}
	}
}
