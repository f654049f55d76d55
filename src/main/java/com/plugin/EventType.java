/*
 * Event groups, each carrying a numeric code: plugin 1000, Bluetooth 2000.
 */
package com.plugin;

public enum EventType {
	_EVNT_____PLUGIN(1000),
	_EVNT__BLUETOOTH(2000),
	;

	private final int value;
	private EventType(int value){
		this.value = value;
	}

	public int getValue(){
		return value;
	}
};
