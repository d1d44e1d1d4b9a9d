/*
 * Drives GameEngineInterface directly on a bare activity. Each test installs a package holding one
 * ROM, loads it, and inspects the engine through the Properties that setState writes. In those,
 * keys is the emulator bit set in decimal and rom is the loaded ROM's path.
 */
package info.selnorex.happybay.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gbaemu.GBAEmulatorView;

import info.selnorex.input.GBAInputView;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Playing a game: loading it, states, screenshot, pause and resume, sound. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String storage;
	private GameEngineInterface engine;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The same string is given to prepare, so the expected ROM paths below can be built from
		// it.
		storage = tmp.newFolder("sdcard").getCanonicalPath();
		Device.prepare(activity, new File(storage));
		engine = new GameEngineInterface(activity);
	}

	private View play(String apkId, int type, String rom) throws Exception {
		engine.installGame(apkId, type, Device.gamePackage(tmp.getRoot(), rom).getPath());
		// Every test loads romName "rom" with controller type 0.
		return engine.loadRom(apkId, "rom", type, 0);
	}

	@Test
	public void loadRomShowsEachSystemWithItsRomLoaded() throws Exception {
		// Each apkId equals its core's name, so each ROM folder below is named after the core.
		int[] types = { 1, 2, 3, 5 };
		String[] cores = { "mame", "nes", "snes", "md" };
		String[] roms = { "/.zzcs/roms/mame/rom.zip", "/.zzcs/roms/nes/rom.nes",
				"/.zzcs/roms/snes/rom.zip", "/.zzcs/roms/md/rom.zip" };
		for (int i = 0; i < types.length; i++) {
			View v = play(cores[i], types[i], new File(roms[i]).getName());

			Properties state = Device.savedState(engine, tmp.getRoot());
			// The four cores return their emulator view on its own; only GBA wraps it in a
			// FrameLayout with the keypad.
			assertTrue(v instanceof GBAEmulatorView);
			assertEquals(cores[i], state.getProperty("core"));
			assertEquals(storage + roms[i], state.getProperty("rom"));
		}

		FrameLayout gba = (FrameLayout) play("gba", 6, "rom.gba");
		assertTrue(gba.getChildAt(0) instanceof GBAEmulatorView);
		assertTrue(gba.getChildAt(1) instanceof GBAInputView);
		assertEquals(storage + "/.zzcs/roms/gba/rom.gba",
				Device.savedState(engine, tmp.getRoot()).getProperty("rom"));

		// A ROM name that was never installed gives null, for GBA and for the other cores alike.
		assertNull(engine.loadRom("gba", "missing", 6, 0));
		assertNull(engine.loadRom("nes", "missing", 2, 0));
	}

	@Test
	public void setStateThenLoadStateBringsTheSavedStateBack() throws Exception {
		View view = play("nes", 2, "rom.nes");
		engine.loadKeyboardSettings();
		// After loadKeyboardSettings, DPAD_UP gives KEY_UP, 64, so the state saved here records
		// keys 64.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		String path = new File(tmp.getRoot(), "saved").getPath();
		engine.setState(path);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		// After the release the live keys are 0, so 64 coming back can only be loadState's doing.
		assertEquals("0", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));

		engine.loadState(path);
		assertEquals("64", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));
	}

	@Test
	public void screenShotComesFromTheCurrentEngine() throws Exception {
		assertNotNull(play("md", 5, "rom.zip"));
		Bitmap shot = engine.getScreenShot();
		assertEquals(128, shot.getWidth());
		assertEquals(128, shot.getHeight());
	}

	@Test
	public void pauseResumeAndDestroyReachTheCurrentEngine() throws Exception {
		FrameLayout gba = (FrameLayout) play("gba", 6, "rom.gba");
		engine.loadKeyboardSettings();
		View input = gba.getChildAt(1);
		// Laying the keypad out at 480x320 gives u = 80 and puts A at 400,160 to 480,240.
		input.layout(0, 0, 480, 320);
		long t = SystemClock.uptimeMillis();
		// The A button's middle, in the keypad's layout for 480x320.
		input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 440, 200, 0));
		// A is KEY_A, 1.
		assertEquals("1", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));

		engine.onPause();
		// Pausing releases the keypad's keys, so the state shows 0.
		assertEquals("0", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));

		gba.getChildAt(0).dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// The hardware keyboard still acts while the game is paused and sets KEY_UP, 64.
		assertEquals("64", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));
		engine.onResume();
		// Resuming clears every held key, hardware ones included.
		assertEquals("0", Device.savedState(engine, tmp.getRoot()).getProperty("keys"));
		// Releasing DPAD_UP brings the Keyboard's own bits back to 0.
		gba.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));

		engine.onDestroy();
		// After onDestroy the state reports no ROM, as an empty rom entry.
		assertEquals("", Device.savedState(engine, tmp.getRoot()).getProperty("rom"));
	}

	@Test
	public void soundIsSwitchedOnAndOff() {
		engine.disableSound();
		// The sound switch is the static GameEngineConfig.mHasSound, so no game has to be loaded.
		assertFalse(GameEngineConfig.mHasSound);
		engine.enableSound();
		assertTrue(GameEngineConfig.mHasSound);
	}
}
