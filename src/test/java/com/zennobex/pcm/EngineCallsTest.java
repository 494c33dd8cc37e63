/*
 * Makes the engine's non-dialog calls from the engine's thread and checks their effect on the
 * activity: the line input bar, the ad view, opening a url and sending a text, frame pacing, exit,
 * and position updates. Every test except the line input test launches the app first; that test
 * only opens it.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

import org.junit.Test;

public class EngineCallsTest extends AppTest {

	/**
	 * Runs the call on the engine's thread, waits for it, then idles the looper so any UI work the
	 * call posted has run before the asserts.
	 */
	private void call(Runnable oCall) throws Exception {
		await(fromEngine(new Callable<Object>() {
			public Object call() {
				oCall.run();
				return null;
			}
		}));
		idle();
	}

	@Test
	public void lineInputButtonsSendTheTextOnTheGLThreadEvenWithoutASurface() throws Exception {
		// Opens the activity without showing a surface, so the button's text has to reach the
		// engine through the GL thread's event queue, which runs events with or without a surface.
		oApp = StartApp.open();
		oActivity = oApp.get();
		// The first LinearLayout in the game frame is the input bar.
		LinearLayout oBar = find(oActivity.mGameFrame, LinearLayout.class, null);

		call(() -> HyperJGX.startLineInput(1, "Ann", "Send", "Back"));
		assertEquals(View.VISIBLE, oBar.getVisibility());
		assertEquals("Ann", find(oBar, EditText.class, null).getText().toString());
		find(oBar, EditText.class, null).setText("Bob");
		find(oBar, Button.class, "Send").performClick();
		// Send reports the id given to startLineInput along with the typed text, and leaves the
		// bar invisible.
		waitFor("engine: nativeOnLineInput 1 Bob");
		assertEquals(View.INVISIBLE, oBar.getVisibility());

		call(() -> HyperJGX.startLineInput(2, "Cy", "Send", "Back"));
		find(oBar, Button.class, "Back").performClick();
		// Back reports 0 in place of the id, along with the field's text.
		waitFor("engine: nativeOnLineInput 0 Cy");

		call(() -> HyperJGX.startLineInput(1, "", "Send", "Back"));
		call(HyperJGX::stopLineInput);
		// stopLineInput makes the bar GONE, where Send leaves it INVISIBLE.
		assertEquals(View.GONE, oBar.getVisibility());
	}

	@Test
	public void adsShowAtTheTopOrTheBottomAndHide() throws Exception {
		launch();

		call(() -> HyperJGX.showAd(0));
		assertEquals(View.VISIBLE, oActivity.mAdView.getVisibility());
		// An argument of 0 puts the ad at the top and 1 puts it at the bottom; the mask drops any
		// horizontal gravity bits.
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) oActivity.mAdView.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
		call(() -> HyperJGX.showAd(1));
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) oActivity.mAdView.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
		call(HyperJGX::hideAd);

		assertEquals(View.GONE, oActivity.mAdView.getVisibility());
		// Hiding the ad leaves the GL view as the frame's last, topmost, child.
		assertEquals(oActivity.mGLView, oActivity.mGameFrame.getChildAt(oActivity.mGameFrame.getChildCount() - 1));
	}

	@Test
	public void shellExecOpensTheUrlAndSendSmsSendsTheText() throws Exception {
		launch();

		call(() -> HyperJGX.shellExec("http://127.0.0.1/help"));
		call(() -> HyperJGX.sendSMS("5550100", "hello"));

		Intent oOpened = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oOpened.getAction());
		assertEquals("http://127.0.0.1/help", oOpened.getDataString());
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void setUpdateSpeedPacesTheFrames() throws Exception {
		launch();
		call(() -> HyperJGX.setUpdateSpeed(1000));
		// The count read after the surface goes away is the baseline, and the count printed when
		// the app closes ends the measured second.
		StartApp.destroySurface(oActivity.mGLView);
		int iFramesBefore = framesAtLastPause();

		StartApp.showSurface(oActivity);
		StartApp.run(1000);
		StartApp.close(oApp);

		// At the default 33 ms, that second would draw about 30 frames.
		assertTrue(framesAtLastPause() - iFramesBefore <= 3);
	}

	@Test
	public void exitAppFreesTheEngineAndFinishesAfterTheFrame() throws Exception {
		launch();

		// exitApp frees the engine and finishes the activity after the current frame, not during
		// the call.
		call(HyperJGX::exitApp);
		waitFor("engine: nativeFree");
		// The GL thread prints nativeFree before the rest of freeApp and finish have run.
		StartApp.run(200);

		assertTrue(oActivity.isFinishing());
		assertTrue(!HyperApp.bInited);
	}

	@Test
	public void positionFollowsNewFixesAndTheLastFix() throws Exception {
		launch();
		LocationManager oLocations = (LocationManager) oActivity.getSystemService(Context.LOCATION_SERVICE);
		String sProvider = oLocations.getAllProviders().get(0);
		// Latitude is static and outlives earlier tests, so it is reset to a known value.
		HyperJGX.lfLatitude = 0;

		call(HyperJGX::requestPositionInfo);
		// With no fix yet, a request leaves the position as it was.
		assertEquals(0, HyperJGX.lfLatitude, 0);

		Location oFix = new Location(sProvider);
		oFix.setLatitude(48.5);
		oFix.setLongitude(9.25);
		oFix.setTime(1000);
		// A new fix updates latitude, longitude and time once the looper delivers it.
		shadowOf(oLocations).simulateLocation(oFix);
		idle();
		assertEquals(48.5, HyperJGX.lfLatitude, 0);
		assertEquals(9.25, HyperJGX.lfLongitude, 0);
		assertEquals(1000, HyperJGX.lLocationTime);

		oFix.setLatitude(12);
		shadowOf(oLocations).setLastKnownLocation(sProvider, oFix);
		// A later request picks up the provider's last known fix.
		call(HyperJGX::requestPositionInfo);
		assertEquals(12, HyperJGX.lfLatitude, 0);
	}
}
