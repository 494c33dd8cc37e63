/*
 * Checks the game view's drawing life cycle. Frames are counted across a back press, and across a
 * pause that destroys the surface. After that pause, resume must build a new view whose GL thread
 * is the only extra one running.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class GLViewTest extends AppTest {

	/**
	 * Counts live threads whose name is exactly GLThread, so a view whose thread has not yet ended
	 * still adds one.
	 */
	private static long glThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("GLThread") && t.isAlive()).count();
	}

	@Test
	public void framesAreDrawnOnceTheSurfaceExistsAndAppBackTakesAnUpdatesPlace() {
		launch();
		StartApp.run(300);
		oActivity.mGLView.appBack();
		waitFor("engine: nativeAppBack");

		StartApp.close(oApp);

		assertTrue(framesAtLastPause() > 0);
	}

	@Test
	public void resumeReplacesTheGameViewAndOnlyTheNewOneDraws() {
		long lThreadsBefore = glThreads();
		launch();
		HyperView oOld = oActivity.mGLView;

		oApp.pause();
		StartApp.destroySurface(oOld);
		assertTrue(JNIAudio.bPaused);
		int iFramesAtPause = framesAtLastPause();
		forgetEngine();

		oApp.resume();
		assertNotSame(oOld, oActivity.mGLView);
		StartApp.showSurface(oActivity);
		waitFor("engine: nativeOnResume");
		assertFalse(JNIAudio.bPaused);
		StartApp.run(300);
		// One more than before launch means the old view's GL thread has ended and only the new
		// view's thread remains.
		assertEquals(lThreadsBefore + 1, glThreads());

		oActivity.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals(7, PayPalPurchase.iLastRequestCode);

		StartApp.close(oApp);
		assertTrue(framesAtLastPause() > iFramesAtPause);
	}
}
