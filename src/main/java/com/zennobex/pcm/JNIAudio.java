package com.zennobex.pcm;

/**
 * The engine's audio helper: it is told when the app pauses and resumes.
 */
public class JNIAudio {

	static boolean bPaused = false;

	/**
	 * Only records the state; no audio is stopped or started here.
	 */
	public static void onPause() {
		bPaused = true;
	}

	public static void onResume() {
		bPaused = false;
	}
}
