package com.zennobex.pcm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as StartApp does, reads what reaches the engine stand-in from System.out, and makes
 * the engine's calls from a thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<HyperJGX> oApp = null;
	HyperJGX oActivity = null;

	/**
	 * StringBuffer, since other threads print while the test thread reads.
	 */
	private final StringBuffer sbEngine = new StringBuffer();
	/**
	 * One thread, so the engine calls run one at a time, in order.
	 */
	private final ExecutorService oEngineThread = Executors.newSingleThreadExecutor();
	private PrintStream oStdout = null;

	@Before
	public void captureEngine() {
		oStdout = System.out;
		// Each byte goes both to the real stdout and to sbEngine. The char cast keeps ASCII text
		// whole, which the markers the tests look for are.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				oStdout.write(b);
				sbEngine.append((char) b);
			}
		}, true));
	}

	/** Closes the app and frees the engine, since HyperApp's static state outlives the test. */
	@After
	public void closeApp() {
		// A test that failed may leave the engine's thread waiting on a dialog.
		synchronized (HyperJGX.oDialogLocker) {
			HyperJGX.oDialogLocker.notifyAll();
		}
		// A test may already have closed the app itself.
		if (oApp != null && !oActivity.isDestroyed()) {
			StartApp.close(oApp);
		}
		// exitApp may already have freed the engine.
		if (HyperApp.bInited) {
			HyperApp.freeApp();
		}
		// shutdownNow interrupts a call that is still blocked.
		oEngineThread.shutdownNow();
		System.setOut(oStdout);
	}

	void launch() {
		oApp = StartApp.launch();
		oActivity = oApp.get();
		// nativeInit shows the engine has started; idle then runs what the launch posted.
		waitFor("engine: nativeInit");
		idle();
	}

	String engine() {
		return sbEngine.toString();
	}

	/** The frame count that the engine printed at the last nativeOnPause, or -1. */
	int framesAtLastPause() {
		Matcher oMatch = Pattern.compile("nativeOnPause frames=(\\d+)").matcher(engine());
		int iFrames = -1;
		// Keeps the last match, so only the latest pause counts.
		while (oMatch.find()) {
			iFrames = Integer.parseInt(oMatch.group(1));
		}
		return iFrames;
	}

	void forgetEngine() {
		sbEngine.setLength(0);
	}

	/** Idles the main looper until the engine has printed the text. */
	void waitFor(String sText) {
		// Fails after 10 seconds instead of hanging.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!engine().contains(sText)) {
			if (System.currentTimeMillis() > lEnd) {
				fail("the engine never printed: " + sText);
			}
			StartApp.run(10);
		}
	}

	/** Makes the call from the engine's own thread, as the engine does. */
	<T> Future<T> fromEngine(Callable<T> oCall) {
		return oEngineThread.submit(oCall);
	}

	<T> T await(Future<T> oResult) throws Exception {
		long lEnd = System.currentTimeMillis() + 10000;
		// The main looper keeps running meanwhile, since the call may be blocked on a dialog only
		// the main thread can show.
		while (!oResult.isDone() && System.currentTimeMillis() < lEnd) {
			StartApp.run(10);
		}
		// A zero timeout throws at once if the call is still not done; an exception from the call
		// comes back wrapped in ExecutionException.
		return oResult.get(0, TimeUnit.MILLISECONDS);
	}

	/** Idles the main looper until a dialog other than a progress dialog shows. */
	Dialog shownDialog() {
		long lEnd = System.currentTimeMillis() + 10000;
		Dialog oDialog;
		// A progress dialog may still be the latest one, but nothing waits on it.
		while ((oDialog = ShadowDialog.getLatestDialog()) == null || !oDialog.isShowing() || oDialog instanceof ProgressDialog) {
			if (System.currentTimeMillis() > lEnd) {
				fail("no dialog showed");
			}
			StartApp.run(10);
		}
		return oDialog;
	}

	/** Holds the GL thread in a queued event until the returned latch is counted down. */
	CountDownLatch holdGLThread() throws InterruptedException {
		final CountDownLatch oHeld = new CountDownLatch(1);
		final CountDownLatch oRelease = new CountDownLatch(1);
		oActivity.mGLView.queueEvent(new Runnable() {
			public void run() {
				oHeld.countDown();
				try {
					oRelease.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Returns only once the GL thread is inside the event, so it is parked there until the
		// returned latch is counted down.
		oHeld.await();
		return oRelease;
	}

	/** The first view of that type in the tree, with that text when one is given. */
	static <T extends View> T find(View oView, Class<T> oType, String sText) {
		// When a text is given, oType must be a TextView type, or the cast throws.
		if (oType.isInstance(oView) && (sText == null || sText.equals(((TextView) oView).getText().toString()))) {
			return oType.cast(oView);
		}
		if (oView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) {
				T oFound = find(((ViewGroup) oView).getChildAt(i), oType, sText);
				if (oFound != null) {
					return oFound;
				}
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
