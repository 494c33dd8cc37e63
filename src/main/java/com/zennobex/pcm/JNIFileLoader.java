package com.zennobex.pcm;

import android.app.Activity;

import java.io.File;
import java.util.Hashtable;

/**
 * The engine's file cache: the cache folder the bundled files are extracted to, the dkt path from
 * the config, and the http batches that say where files of each mask are fetched from.
 */
public class JNIFileLoader {

	/**
	 * Null until initCache runs.
	 */
	public static File cacheDir = null;
	public static String dktPath = null;

	/** File mask to the url its batch is fetched from, as the config's httpbatches give them. */
	static final Hashtable<String, String> htHttpBatch = new Hashtable<String, String>();

	/**
	 * Takes the app's cache folder and makes the temp folder below it that the TempPath property
	 * names.
	 */
	public static void initCache( Activity oActivity ) {
		cacheDir = oActivity.getCacheDir();
		// mkdirs does nothing when the folder already exists, so this may run at every start.
		new File( cacheDir, "temp" ).mkdirs();
	}

	public static void setHttpBatch( String sMask, String sUrl ) {
		// A later batch for the same mask replaces the earlier url. Hashtable throws on a null
		// mask or url.
		htHttpBatch.put( sMask, sUrl );
	}

	/**
	 * Called every frame. No load is ever started from this code, so there is nothing to finish.
	 */
	public static void update() {
	}
}
