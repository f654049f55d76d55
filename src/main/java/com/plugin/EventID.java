/*
 * Each constant maps a named event to a fixed integer code; getValue returns that code, which
 * Main.evntBcst2Lib passes to the native library.
 */
package com.plugin;

public enum EventID {
	_E_ID__UNDEFINED(1000),
	_BLe___UNDEFINED(2000),
	_BLe____SCANNING(2001),
	_BLe_______FOUND(2002),
	_BLe___NOT_FOUND(2003),
	_BLe__CONNECTING(2004),
	_BLe___CONNECTED(2005),
	_BLe___DISCONNED(2006),

	_BLe__STATE_SCAN(2011),

	_INFO__SRV_FIRMW(1016),
	
	EVNT_BLe___UNDEFINED(20000),
	;

	private final int value;
	private EventID(int value){
		this.value = value;		
	}
	
	public int getValue(){
		return value; 
	}
};
