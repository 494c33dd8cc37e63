package com.zennobex.pcm;

/**
 * The engine's 2D graphics helper. Only the font cache's size is set from Java.
 */
public class JNIGraph2D {

	static int iFontCacheWidth = 0;
	static int iFontCacheHeight = 0;

	/**
	 * Only stores the size; no cache is allocated here.
	 */
	public static void initFontCache( int iWidth, int iHeight ) {
		iFontCacheWidth = iWidth;
		iFontCacheHeight = iHeight;
	}
}
