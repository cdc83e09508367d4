/*
 * Holds items without keeping them alive. The WeakHashMap key and its WeakReference value both
 * refer to the item weakly, so a collected item drops out. snapshot copies the still-live items
 * into a new HashSet under the map lock.
 */
package com.obmelio.jp.bleapp.util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakSet<CLASS> {
	
	private final Map<CLASS,WeakReference<CLASS>> entries = new WeakHashMap<CLASS, WeakReference<CLASS>>();
	
	public WeakSet(){
		
	}
	
	public void clear(){
		synchronized(entries){
			entries.clear();
		}
	}
	
	public void add(CLASS item){
		synchronized(entries){
			entries.put(item, new WeakReference<CLASS>(item));
		}
	}
	
	protected Iterable<CLASS> snapshot(){
		HashSet<CLASS> items = new HashSet<CLASS>();
		synchronized(entries){
			for(WeakReference<CLASS> entry : entries.values()){
				CLASS item = entry.get();
				if(item != null) items.add(item);
			}
		}
		return items;
	}
	
	public void remove(CLASS item){
		synchronized(entries){
			entries.remove(item);
		}
	}
}
