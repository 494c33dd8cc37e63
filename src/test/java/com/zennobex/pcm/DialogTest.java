/*
 * Makes each dialog call from the engine's thread, where it blocks, then answers the dialog on the
 * main looper and checks what the call returns. The blocking dialogs are answered with OK, Cancel,
 * the back key and a pause; the progress dialog, the camera capture and the picture picker are
 * checked as well.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogTest extends AppTest {

	/**
	 * Waits for a non-progress dialog to show, clicks the given DialogInterface button on it, then
	 * pumps the looper until the engine's call returns; if it has not returned within ten seconds,
	 * the zero-timeout get throws a TimeoutException.
	 */
	private <T> T answer(Future<T> oResult, int iButton) throws Exception {
		((AlertDialog) shownDialog()).getButton(iButton).performClick();
		return await(oResult);
	}

	/**
	 * Writes into the latest dialog's input field, so shownDialog must be called first to make
	 * sure the dialog being answered is the latest one.
	 */
	private static void type(String sText) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText(sText);
	}

	@Test
	public void blockingDialogsReturnWhatOkGives() throws Exception {
		launch();

		Future<Object> oAlert = fromEngine(() -> {
			HyperJGX.alert("Saved.");
			return null;
		});
		// The alert's message is shown in the input_title view.
		assertEquals("Saved.", ((TextView) shownDialog().findViewById(R.id.input_title)).getText().toString());
		answer(oAlert, Dialog.BUTTON_POSITIVE);
		assertTrue(oAlert.isDone());

		assertEquals(1, (int) answer(fromEngine(() -> HyperJGX.prompt("Sure?")), Dialog.BUTTON_POSITIVE));

		Future<String> oText = fromEngine(() -> HyperJGX.getText("Name", 10, 0, "Ann"));
		// The last argument fills the field in advance, and OK returns whatever the field holds
		// when it is clicked, even an empty string as below.
		assertEquals("Ann", ((EditText) shownDialog().findViewById(R.id.input_edit)).getText().toString());
		type("Bob");
		assertEquals("Bob", answer(oText, Dialog.BUTTON_POSITIVE));

		oText = fromEngine(() -> HyperJGX.getText("Name", 10, 0, "Ann"));
		shownDialog();
		type("");
		assertEquals("", answer(oText, Dialog.BUTTON_POSITIVE));

		Future<String> oPassword = fromEngine(() -> HyperJGX.getPassword("Password", 8));
		shownDialog();
		type("secret");
		assertEquals("secret", answer(oPassword, Dialog.BUTTON_POSITIVE));
	}

	@Test
	public void blockingDialogsReturnWhatCancelGives() throws Exception {
		launch();

		// The prompt is reused: an earlier OK must not answer the back key.
		assertEquals(1, (int) answer(fromEngine(() -> HyperJGX.prompt("Sure?")), Dialog.BUTTON_POSITIVE));
		// The back key cancels the prompt and returns 0.
		Future<Integer> oBack = fromEngine(() -> HyperJGX.prompt("Sure?"));
		shownDialog().onBackPressed();
		assertEquals(0, (int) await(oBack));

		assertEquals(0, (int) answer(fromEngine(() -> HyperJGX.prompt("Sure?")), Dialog.BUTTON_NEGATIVE));

		Future<String> oText = fromEngine(() -> HyperJGX.getText("Name", 10, 0, "Ann"));
		shownDialog();
		type("Bob");
		// Cancel returns the text passed in, not the text that was typed.
		assertEquals("Ann", answer(oText, Dialog.BUTTON_NEGATIVE));

		Future<String> oPassword = fromEngine(() -> HyperJGX.getPassword("Password", 8));
		shownDialog();
		type("secret");
		// For a password, Cancel returns null rather than a default.
		assertNull(answer(oPassword, Dialog.BUTTON_NEGATIVE));
	}

	@Test
	public void okReleasesOnlyTheCallerItAnswers() throws Exception {
		launch();
		Future<Object> oCalls = fromEngine(() -> {
			HyperJGX.prompt("Sure?");
			HyperJGX.alert("Next");
			return null;
		});
		((AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Only the click runs; the engine then starts its next dialog before the first is dismissed.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Gives the engine's thread time to open the alert, then pumps the looper so that the
		// alert shows.
		Thread.sleep(200);
		StartApp.run(200);

		// If the prompt's OK had also released the alert, the engine's call would already be done
		// here.
		assertFalse(oCalls.isDone());
		answer(oCalls, Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void pauseReleasesABlockedDialogCallerWithZero() throws Exception {
		launch();
		Future<Integer> oPrompt = fromEngine(() -> HyperJGX.prompt("Sure?"));
		Dialog oDialog = shownDialog();

		// Pausing the activity releases the blocked prompt with 0 and hides its dialog.
		oApp.pause();

		assertEquals(0, (int) await(oPrompt));
		assertFalse(oDialog.isShowing());
		// Resumes the activity and shows the surface again, so the app ends the test running.
		oApp.resume();
		StartApp.showSurface(oActivity);
	}

	@Test
	public void progressDialogShowsProgressAndCloses() throws Exception {
		launch();

		await(fromEngine(() -> {
			HyperJGX.showProgressDialog("Loading", 10);
			return null;
		}));
		// The dialog appears only once the main looper has run, so the looper idles before the
		// dialog is read.
		idle();
		ProgressDialog oProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(oProgress.isShowing());
		assertEquals(10, oProgress.getMax());
		await(fromEngine(() -> {
			HyperJGX.setProgressValue(4);
			return null;
		}));
		assertEquals(4, oProgress.getProgress());

		// A second call while the first still shows gets a dialog of its own.
		await(fromEngine(() -> {
			// This second call opens a new dialog, and setProgressValue below moves that newer
			// one.
			HyperJGX.showProgressDialog("Saving", 5);
			return null;
		}));
		idle();
		oProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(5, oProgress.getMax());
		await(fromEngine(() -> {
			HyperJGX.setProgressValue(3);
			return null;
		}));
		assertEquals(3, oProgress.getProgress());
		await(fromEngine(() -> {
			HyperJGX.dimissProgressDialog();
			return null;
		}));
		idle();
		assertFalse(oProgress.isShowing());
	}

	@Test
	public void takePhotoWritesTheJpegOnCaptureAndNothingOnCancel() throws Exception {
		launch();
		File oPhoto = new File(JNIFileLoader.cacheDir, "photo.jpg");

		Future<Integer> oCapture = fromEngine(() -> HyperJGX.takePhoto(oPhoto.getPath()));
		Dialog oDialog = shownDialog();
		CameraView oCamera = find(oDialog.getWindow().getDecorView(), CameraView.class, null);
		// Creating the view's surface opens the camera, which Capture needs; destroySurface below
		// releases the camera so the next capture can open it again.
		StartApp.createSurface(oCamera);
		find(oDialog.getWindow().getDecorView(), Button.class, "Capture").performClick();
		assertEquals(1, (int) await(oCapture));
		assertTrue(oPhoto.length() > 0);
		StartApp.destroySurface(oCamera);
		oPhoto.delete();

		// The dialog is reused: the earlier capture must not answer a write that fails.
		File oNoFolder = new File(JNIFileLoader.cacheDir, "none/photo.jpg");
		// This folder does not exist, so writing the photo fails and the call returns 0.
		Future<Integer> oFailed = fromEngine(() -> HyperJGX.takePhoto(oNoFolder.getPath()));
		oDialog = shownDialog();
		StartApp.createSurface(oCamera);
		find(oDialog.getWindow().getDecorView(), Button.class, "Capture").performClick();
		assertEquals(0, (int) await(oFailed));
		StartApp.destroySurface(oCamera);

		Future<Integer> oCancel = fromEngine(() -> HyperJGX.takePhoto(oPhoto.getPath()));
		oDialog = shownDialog();
		// Cancel returns 0 and writes no file.
		find(oDialog.getWindow().getDecorView(), Button.class, "Cancel").performClick();
		assertEquals(0, (int) await(oCancel));
		assertFalse(oPhoto.exists());
	}

	@Test
	public void openFileReturnsThePickedPicture() throws Exception {
		// The files exist before openFile runs, because the grid scans the DCIM tree only once,
		// when it is built.
		File oAlbum = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		oAlbum.mkdirs();
		File oPicture = new File(oAlbum, "a.png");
		try (FileOutputStream oOut = new FileOutputStream(oPicture)) {
			// Three bytes are enough here, since only the name's extension decides what the grid
			// lists.
			oOut.write(new byte[] { 1, 2, 3 });
		}
		new File(oAlbum, "notes.txt").createNewFile();
		launch();

		Future<String> oOpen = fromEngine(() -> HyperJGX.openFile("Pick"));
		ImageListView oGrid = find(shownDialog().getWindow().getDecorView(), ImageListView.class, null);
		// Only the png is listed; notes.txt is skipped because of its extension.
		assertEquals(1, oGrid.getAdapter().getCount());
		oGrid.performItemClick(oGrid.getAdapter().getView(0, null, oGrid), 0, 0);

		assertEquals(oPicture.getAbsolutePath(), await(oOpen));
	}
}
