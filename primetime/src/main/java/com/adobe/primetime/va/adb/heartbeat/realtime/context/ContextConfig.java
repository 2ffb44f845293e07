package com.adobe.primetime.va.adb.heartbeat.realtime.context;

/**
 * Configuration data of the context.
 * Everything is public by design guidelines.
 */
class ContextConfig {

	//------------------------------------------
	// PUBLIC MEMBERS
	//------------------------------------------
	
	public String publisher;
}
