package com.zennobex.pcm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app on Robolectric, doing the host's part: the user grants the permissions the app
 * asks for, and the window system gives the game view its surface at the game frame's size. The
 * main looper is idled while the GL thread draws for -Dstart.seconds (3 by default), then the app
 * is paused, its surface destroyed, and it is stopped and destroyed. Not a test: run it with
 * mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ActivityController<HyperJGX> oApp = launch();
		// Integer.getInteger gives 3 when the property is absent or not an integer. For example,
		// -Dstart.seconds=10 gives 10000 ms. The long 1000L keeps the product from overflowing
		// int.
		run(Integer.getInteger("start.seconds", 3) * 1000L);
		close(oApp);
	}

	static ActivityController<HyperJGX> launch() {
		ActivityController<HyperJGX> oApp = open();
		showSurface(oApp.get());
		return oApp;
	}

	/** The user's part and the app's own start, before the game view has a surface. */
	static ActivityController<HyperJGX> open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// These are the lifecycle steps in device order. visible() attaches the window.
		return Robolectric.buildActivity(HyperJGX.class).create().start().resume().visible();
	}

	/** The window system's part for the game view: its surface, at the game frame's size. */
	static void showSurface(HyperJGX oActivity) {
		ViewGroup.LayoutParams oFrame = oActivity.mGameFrame.getLayoutParams();
		// surfaceChanged carries the frame's width and height, so the engine starts at the frame's
		// size.
		createSurface(oActivity.mGLView).emitSurfaceChanged(PixelFormat.RGBA_8888, oFrame.width, oFrame.height);
	}

	static ShadowSurfaceView.FakeSurfaceHolder createSurface(SurfaceView oView) {
		ShadowSurfaceView.FakeSurfaceHolder oHolder = shadowOf(oView).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks cannot break the
		// loop.
		for (SurfaceHolder.Callback oCallback : new ArrayList<SurfaceHolder.Callback>(oHolder.getCallbacks())) {
			oCallback.surfaceCreated(oHolder);
		}
		return oHolder;
	}

	static void destroySurface(SurfaceView oView) {
		ShadowSurfaceView.FakeSurfaceHolder oHolder = shadowOf(oView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback oCallback : new ArrayList<SurfaceHolder.Callback>(oHolder.getCallbacks())) {
			oCallback.surfaceDestroyed(oHolder);
		}
	}

	/** Idles the main looper, so that dialogs and handler messages run, for that many milliseconds. */
	static void run(long lMillis) {
		long lEnd = System.currentTimeMillis() + lMillis;
		// The do-while idles at least once, even for 0 ms. The 10 ms sleep gives the GL thread
		// time to run between idles.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < lEnd);
	}

	static void close(ActivityController<HyperJGX> oApp) {
		// Pauses before the surface goes away, then stops and destroys, as on a device.
		oApp.pause();
		destroySurface(oApp.get().mGLView);
		oApp.stop().destroy();
	}
}
