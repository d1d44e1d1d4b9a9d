/*
 * Drives a loaded GBA game's input. Hardware keys go to the emulator view (child 0 of the
 * FrameLayout that loadRom returns), and touches go to the on-screen keypad (child 1). Each test
 * checks the key bitmask the engine hands the emulator, not any state in the views. keys() saves
 * the emulator's state to a file and reads back its "keys" property as a decimal string. From the
 * assertions, A is 1, B is 2, left is 32 and up is 64. The save and load buttons are checked
 * through a listener that logs its calls in order.
 */
package info.selnorex.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.gbaemu.GBAEmulatorView;

import info.selnorex.happybay.engine.Device;
import info.selnorex.happybay.engine.GameEngineConfig;
import info.selnorex.happybay.engine.GameEngineInterface;
import info.selnorex.happybay.engine.SaveLoadListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Hardware keys and the GBA's on-screen keypad, on a loaded GBA game. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private GameEngineInterface engine;
	private FrameLayout game;
	/**
	 * Each callback appends a word with a trailing space, so one string comparison checks both the
	 * calls and their order.
	 */
	private final StringBuilder calls = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.prepare(activity, tmp.newFolder("sdcard"));
		engine = new GameEngineInterface(activity);
		engine.setSaveLoadListener(new SaveLoadListener() {
			public void onSave() {
				calls.append("save ");
			}

			public void onLoad() {
				calls.append("load ");
			}
		});
		engine.installGame("gba", 6, Device.gamePackage(tmp.getRoot(), "rom.gba").getPath());
		// The GBA game is installed as type 6 under the id "gba", then loaded by that id and its
		// ROM name without the extension.
		game = (FrameLayout) engine.loadRom("gba", "rom", 6, 0);
		// The keypad's layout for 480x320: a unit of 80, the d-pad at (0,80)-(240,320).
		game.getChildAt(1).layout(0, 0, 480, 320);
	}

	private String keys() throws Exception {
		// Each call writes a new state file through Device.savedState, so it reflects the key
		// state at that moment.
		return Device.savedState(engine, tmp.getRoot()).getProperty("keys");
	}

	private void key(int action, int keyCode) {
		// Hardware keys are sent straight to the emulator view, which holds the engine's key
		// handling.
		game.getChildAt(0).dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	/**
	 * xy holds one x,y pair per pointer, and pointer i gets id i. So touch(ACTION_DOWN, 40, 120)
	 * is one finger at (40,120).
	 */
	private void touch(int action, int... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// After the coordinates come metaState 0, buttonState 0, x and y precision 1, then device
		// id, edge flags, source and flags all 0. The same time is used for the down time and the
		// event time.
		game.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, properties,
				coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void savedBindingsTurnKeyPressesIntoTheEmulatorsKeyState() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("gamepad_A", KeyEvent.KEYCODE_Z).commit();
		// This runs after the commit, so the engine reads the new binding.
		engine.loadKeyboardSettings();

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
		// A alone gives bit 1.
		assertEquals("1", keys());
		// Unsaved bindings keep their defaults.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		// Left adds 32 to A's 1, which gives 33.
		assertEquals("33", keys());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		// Each key up clears only its own bit, so after both are released no bits are left.
		assertEquals("0", keys());
		// A is no longer on its default key.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("0", keys());
	}

	@Test
	public void keypadTouchesSetTheKeysOfEveryFingerDown() throws Exception {
		// The d-pad's upper left cell presses up and left.
		touch(MotionEvent.ACTION_DOWN, 40, 120);
		// Up 64 plus left 32 gives 96.
		assertEquals("96", keys());
		// A second finger on A.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				40, 120, 440, 200);
		// The pointer index 1 in the action's index bits marks the second pointer as the new one:
		// 96 plus A's 1 gives 97.
		assertEquals("97", keys());
		// The first finger lifts, and slides the second onto B.
		touch(MotionEvent.ACTION_POINTER_UP, 40, 120, 440, 200);
		// POINTER_UP with index 0 lifts the first finger, and the keys are rebuilt from the finger
		// that is left, which gives A alone.
		assertEquals("1", keys());
		touch(MotionEvent.ACTION_MOVE, 360, 280);
		// Here the remaining finger has id 0, not 1, yet the result is B's 2. So the keys follow
		// the positions of the pointers in each event.
		assertEquals("2", keys());
		touch(MotionEvent.ACTION_UP, 360, 280);
		// ACTION_UP ends the gesture and clears every key.
		assertEquals("0", keys());
	}

	@Test
	public void keypadButtonsReachTheListenerTheScalingAndTheSound() throws Exception {
		// The top row: scale, save, load and mute, each 80 wide, from x 80.
		touch(MotionEvent.ACTION_DOWN, 200, 20);
		// With a unit of 80, the save button spans x 160 to 240 and the load button spans x 240 to
		// 320.
		touch(MotionEvent.ACTION_UP, 200, 20);
		touch(MotionEvent.ACTION_DOWN, 280, 20);
		touch(MotionEvent.ACTION_UP, 280, 20);
		// One down and up on a button gives exactly one call.
		assertEquals("save load ", calls.toString());

		// Each press of the scale button moves the mode from 0 to 1, then 2, then back to 0.
		int[] modes = { 1, 2, 0 };
		for (int mode : modes) {
			touch(MotionEvent.ACTION_DOWN, 120, 20);
			touch(MotionEvent.ACTION_UP, 120, 20);
			// Queued main-thread work runs first, so a change posted there is in place before the
			// mode is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(mode, ((GBAEmulatorView) game.getChildAt(0)).getScalingMode());
		}

		// mHasSound is static and may carry over from other tests, so its starting value is
		// recorded rather than assumed.
		boolean sound = GameEngineConfig.mHasSound;
		touch(MotionEvent.ACTION_DOWN, 360, 20);
		// Mute toggles on the down event, before any up.
		assertEquals(!sound, GameEngineConfig.mHasSound);
		touch(MotionEvent.ACTION_UP, 360, 20);
		// The top-row buttons set no key bits.
		assertEquals("0", keys());
	}
}
