package com.zennobex.pcm;

import android.app.Activity;

/**
 * The purchase helper. No payment library is called and no purchase can start from this code: it
 * keeps the activity it is given and the request code of the last activity result. Nothing pays.
 */
public class PayPalPurchase {

	static Activity oActivity = null;
	static int iLastRequestCode = 0;

	public static void initPayPal( Activity oMain ) {
		// Kept until freePayPal clears it.
		oActivity = oMain;
	}

	/**
	 * Called every frame. No purchase can be under way, so there is nothing to check.
	 */
	public static void update() {
	}

	public static void onActivityResult( int iRequestCode ) {
		// Only the latest code is kept; each call overwrites the last.
		iLastRequestCode = iRequestCode;
	}

	public static void freePayPal() {
		// Drops the reference so the activity is not held after it ends.
		oActivity = null;
	}
}
