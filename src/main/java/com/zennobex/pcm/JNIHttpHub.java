package com.zennobex.pcm;

import java.util.Hashtable;

/**
 * The engine's http hub: the host table from the config (host name to address) and the number of
 * http threads the engine may use, which it keeps in HyperApp.iMaxHttp.
 */
public class JNIHttpHub {

	/**
	 * Hashtable throws on a null host name or address.
	 */
	public static Hashtable<String, String> htHostTable = new Hashtable<String, String>();

	/**
	 * Sets how many http threads the engine may use. No request API exists here, so no thread is
	 * started.
	 */
	public static void InitThread( int iCount ) {
		HyperApp.iMaxHttp = iCount;
	}

	public static void FreeThreads() {
		// Sets the count back to zero; there are no threads to stop.
		HyperApp.iMaxHttp = 0;
	}

	/**
	 * Called every frame. No request is ever made from this code, so there is nothing to deliver.
	 */
	public static void Update() {
	}
}
