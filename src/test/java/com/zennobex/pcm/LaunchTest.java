/*
 * Launches the app once and checks the layout it builds and the size the engine starts at. It also
 * checks the wake lock, which must be held while the app runs and released once it is closed.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class LaunchTest extends AppTest {

	@Test
	public void launchBuildsTheFrameAndStartsTheEngineAtItsSize() {
		launch();

		RelativeLayout.LayoutParams oFrame = (RelativeLayout.LayoutParams) oActivity.mGameFrame.getLayoutParams();
		assertEquals(320, oFrame.width);
		assertEquals(480, oFrame.height);
		assertEquals(RelativeLayout.TRUE, oFrame.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		assertSame(oActivity.mGLView, oActivity.mGameFrame.getChildAt(0));
		assertEquals(View.GONE, oActivity.mAdView.getVisibility());
		assertEquals(View.INVISIBLE, oActivity.mGameFrame.getChildAt(2).getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The engine is started at the same 320 by 480 size asserted for the game frame above.
		assertTrue(engine().contains("engine: nativeInit 320 480"));

		StartApp.close(oApp);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
