/*
 * Feeds key, touch and accelerometer input into a launched app and compares the engine lines
 * logged for each call, in order. Touch and sensor events are sent between holdGLThread and
 * counting down its latch, so several events are pending before the latch is released.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class InputTest extends AppTest {

	/**
	 * Collects every log line for one engine call, in order of appearance. The pattern needs a
	 * space after the name and stops at the line end, because . does not match a newline. sCall
	 * goes into the regex unescaped, so it must hold no pattern characters.
	 */
	private ArrayList<String> engineLines(String sCall) {
		ArrayList<String> aLines = new ArrayList<String>();
		Matcher oMatch = Pattern.compile("engine: " + sCall + " .*").matcher(engine());
		while (oMatch.find()) {
			aLines.add(oMatch.group());
		}
		return aLines;
	}

	@Test
	public void keysReachTheEngineAsDownUpAndLongPress() {
		launch();

		oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE)));
		// An up event for a key the app does not handle is not consumed, and the expected list
		// below shows it adds no engine line.
		assertFalse(oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		oActivity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("engine: nativeKeyEvent 2 -7");

		assertEquals(Arrays.asList("engine: nativeKeyEvent 0 -1", "engine: nativeKeyEvent 1 -5", "engine: nativeKeyEvent 2 -7"),
				engineLines("nativeKeyEvent"));
	}

	/**
	 * Builds one MotionEvent from x,y pairs, giving pointer i the id i. For example, 12, 22, 100,
	 * 200 makes two pointers with ids 0 and 1; an odd trailing value is dropped by the halving.
	 */
	private void touch(int iAction, float... aXY) {
		int iPointers = aXY.length / 2;
		MotionEvent.PointerProperties[] aProperties = new MotionEvent.PointerProperties[iPointers];
		MotionEvent.PointerCoords[] aCoords = new MotionEvent.PointerCoords[iPointers];
		for (int i = 0; i < iPointers; i++) {
			aProperties[i] = new MotionEvent.PointerProperties();
			aProperties[i].id = i;
			aCoords[i] = new MotionEvent.PointerCoords();
			aCoords[i].x = aXY[2 * i];
			aCoords[i].y = aXY[2 * i + 1];
		}
		long lNow = SystemClock.uptimeMillis();
		oActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, iAction, iPointers, aProperties, aCoords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineWithMovesMergedAndASecondPointer() throws Exception {
		launch();
		CountDownLatch oRelease = holdGLThread();

		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 11, 21);
		touch(MotionEvent.ACTION_MOVE, 12, 22);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 12, 22, 100, 200);
		touch(MotionEvent.ACTION_POINTER_2_UP, 12, 22, 101, 201);
		touch(MotionEvent.ACTION_UP, 13, 23);
		oRelease.countDown();
		waitFor("engine: nativePenEvent 17 13 23");

		// The two moves, to 11,21 and then 12,22, appear as a single line at the later position.
		// The second pointer's down and up lines carry its own coordinates.
		assertEquals(Arrays.asList("engine: nativePenEvent 16 10 20 0", "engine: nativePenEvent 18 12 22 0",
				"engine: nativePenEvent 16 100 200 0", "engine: nativePenEvent 17 101 201 0", "engine: nativePenEvent 17 13 23 0"),
				engineLines("nativePenEvent"));
	}

	@Test
	public void onlyTheNewestAccelerometerSampleReachesTheEngine() throws Exception {
		SensorManager oSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor oAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(oSensors).addSensor(oAccelerometer);
		// The accelerometer is added before launch, so it is already present when the app starts.
		launch();
		await(fromEngine(() -> {
			HyperJGX.startAcc();
			return null;
		}));
		CountDownLatch oRelease = holdGLThread();

		for (float fScale : new float[] { 1, 10 }) {
			shadowOf(oSensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(oAccelerometer).setValues(new float[] { fScale, 2 * fScale, 3 * fScale }).build());
		}
		oRelease.countDown();
		waitFor("engine: nativeAccEvent");
		await(fromEngine(() -> {
			HyperJGX.stopAcc();
			return null;
		}));

		// Two samples were sent, at scale 1 and scale 10, but exactly one line is expected. It
		// holds 1, 2 and -3: the scale-1 values with the third one negated.
		assertEquals(Arrays.asList("engine: nativeAccEvent 1.00 2.00 -3.00"), engineLines("nativeAccEvent"));
		assertFalse(shadowOf(oSensors).hasListener(oActivity));
	}
}
