/*
 * Checks what a start does around engine start: the properties passed to the engine, the files
 * extracted into the cache, and the cookie preferences. Cookies are seeded on a first start but
 * left alone on a later one. Also checks that a malformed config adds nothing, and that a blocked
 * extraction ends in an alert and a quit.
 */
package com.zennobex.pcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartupTest extends AppTest {

	private static SharedPreferences cookies() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("domain_game", Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartSendsPropertiesExtractsTheCacheAndSeedsCookies() throws Exception {
		launch();

		String sEngine = engine();
		for (String sProperty : new String[] { "IMEI=", "DeviceID=35", "Identifier=com.zennobex.pcm", "AppVersion=1.0",
				"TempPath=" + JNIFileLoader.cacheDir + "/temp", "dktpath=dkt", "server=http://127.0.0.1:8080/" }) {
			assertTrue(sProperty, sEngine.contains("engine: nativeAddProperty " + sProperty));
		}
		// The server property must appear in the log before nativeInit does.
		assertTrue(sEngine.indexOf("server=") < sEngine.indexOf("engine: nativeInit"));
		assertEquals("dkt", JNIFileLoader.dktPath);
		assertEquals("http://127.0.0.1:8080/res/", JNIFileLoader.htHttpBatch.get("*.png"));
		assertEquals("127.0.0.1", JNIHttpHub.htHostTable.get("game.local"));
		assertEquals("Files the game starts with.\n", new String(Files.readAllBytes(new File(JNIFileLoader.cacheDir, "readme.txt").toPath())));
		assertEquals("level 1\n", new String(Files.readAllBytes(new File(JNIFileLoader.cacheDir, "data/level.txt").toPath())));
		// A good extraction must leave this file, and the failure test below expects it to be
		// absent after a blocked one.
		assertTrue(new File(JNIFileLoader.cacheDir, "v3415.dat").exists());
		assertTrue(new File(JNIFileLoader.cacheDir, "temp").isDirectory());
		assertEquals("guest", cookies().getString("session", null));
	}

	@Test
	public void secondStartKeepsStoredCookiesWithoutSeedingThemAgain() {
		launch();
		StartApp.close(oApp);
		HyperApp.freeApp();
		// commit writes synchronously, so the changed session is stored before the second launch
		// reads the preferences.
		cookies().edit().putString("session", "player").commit();
		forgetEngine();

		launch();

		assertTrue(engine().contains("engine: nativeAddProperty dktpath=dkt"));
		assertEquals("player", cookies().getString("session", null));
	}

	@Test
	public void malformedConfigIsIgnored() throws Exception {
		// readConfig is not public, hence setAccessible; invoking it on null requires it to be
		// static.
		Method oReadConfig = HyperApp.class.getDeclaredMethod("readConfig", String.class);
		oReadConfig.setAccessible(true);

		oReadConfig.invoke(null, "/com/res/malformed.xml");

		assertFalse(engine().contains("nativeAddProperty"));
	}

	@Test
	public void failedExtractionAlertsAndQuits() throws Exception {
		File oBlocker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "readme.txt/in-the-way");
		// A directory at readme.txt's path stops extraction from writing that file. mkdirs returns
		// true only if it created the directories, so the assert also confirms the blocker is new.
		assertTrue(oBlocker.mkdirs());

		oApp = StartApp.launch();
		oActivity = oApp.get();
		// The alert's text is not checked: Robolectric's paused looper shows the extraction's
		// progress dialog only after alert has set its text, and the progress dialog's text wins.
		Dialog oAlert = shownDialog();
		assertNotNull(oAlert.findViewById(R.id.input_title));
		assertFalse(new File(JNIFileLoader.cacheDir, "v3415.dat").exists());

		((android.app.AlertDialog) oAlert).getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor("engine: nativeFree");

		assertTrue(oActivity.isFinishing());
	}
}
