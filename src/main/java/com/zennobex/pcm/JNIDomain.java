package com.zennobex.pcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * A cookie domain. Each domain keeps its cookies in a SharedPreferences file of its own, named
 * "domain_" and the domain's name, so that they outlive the process.
 */
public class JNIDomain {

	private static Context oContext = null;
	private static final Hashtable<String, JNIDomain> htDomains = new Hashtable<String, JNIDomain>();

	private final SharedPreferences oCookies;

	private JNIDomain( String sName ) {
		// initDomain must run first, or oContext is null here. MODE_PRIVATE limits the file to
		// this app.
		oCookies = oContext.getSharedPreferences( "domain_" + sName, Context.MODE_PRIVATE );
	}

	/**
	 * Binds the domains to the running app; domains made before belong to an earlier start and are
	 * dropped.
	 */
	public static void initDomain() {
		oContext = HyperApp.oAppMain.getApplicationContext();
		// The next createDomain then makes a fresh domain over the same preferences file, so
		// stored cookies survive.
		htDomains.clear();
	}

	/**
	 * Returns the domain with that name, the same one each time for the same name.
	 */
	public static Object createDomain( String sName ) {
		JNIDomain oDomain = htDomains.get( sName );
		if ( oDomain == null ) {
			oDomain = new JNIDomain( sName );
			htDomains.put( sName, oDomain );
		}
		return oDomain;
	}

	/**
	 * Stores the cookie's value under its key. Nothing here reads an expiry time or a flag, so
	 * neither is kept.
	 */
	public void setCookie( String sKey, String sValue, long lExpires, boolean bFlag ) {
		// commit writes before returning, so the value is stored once this call ends.
		oCookies.edit().putString( sKey, sValue ).commit();
	}
}
