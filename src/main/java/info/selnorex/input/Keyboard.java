/*
 * A Keyboard is attached to a view as its key listener. mapKey fills a table from Android key
 * codes to emulator bits, and onKey keeps one running bit set that it reports to the
 * GameKeyListener after each bound event. Unbound keys return false, so the view's other key
 * handling still sees them.
 */
package info.selnorex.input;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

/**
 * Turns hardware keys into emulator key bits through a table of bindings, and tells the
 * listener the whole key state whenever a bound key is pressed or released.
 */
public class Keyboard implements View.OnKeyListener {

	// The key binding preferences, in the order of GameEngine.getGameKeys(). Two preferences
	// each bind A and B.
	public static final String[] gameKeysPref = { "gamepad_up", "gamepad_down",
			"gamepad_left", "gamepad_right", "gamepad_up_left", "gamepad_up_right",
			"gamepad_down_left", "gamepad_down_right", "gamepad_select", "gamepad_start",
			"gamepad_A", "gamepad_A_alt", "gamepad_B", "gamepad_B_alt", "gamepad_C",
			"gamepad_X", "gamepad_Y", "gamepad_TL", "gamepad_TR" };

	// Every preference that GameEngine.loadKeyboardSettings reads.
	public static final String[] prefKeys = new String[gameKeysPref.length + 2];
	static {
		// prefKeys holds 21 names: the 19 binding preferences, then the two trackball settings.
		System.arraycopy(gameKeysPref, 0, prefKeys, 0, gameKeysPref.length);
		prefKeys[gameKeysPref.length] = "enableTrackball";
		prefKeys[gameKeysPref.length + 1] = "trackballSensitivity";
	}

	private final GameKeyListener mListener;
	// key code -> the emulator keys bound to it
	private final SparseIntArray mKeyMap = new SparseIntArray();
	private int mKeyStates;

	public Keyboard(GameKeyListener listener) {
		mListener = listener;
	}

	/** The default key code for each gameKeysPref entry; 0 leaves it unbound. */
	public static int[] getKeyMappings(Context ctx) {
		return new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 0, 0,
				KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
				KeyEvent.KEYCODE_BUTTON_A, 0, KeyEvent.KEYCODE_BUTTON_B, 0,
				KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
				KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 };
	}

	public void clearKeyMap() {
		mKeyMap.clear();
	}

	public void mapKey(int gameKey, int keyCode) {
		// Key code 0 marks an unbound preference and is skipped; binding one code twice ORs the
		// bits, so DPAD_UP bound to 64 and then to 32 gives 96.
		if (keyCode != 0)
			mKeyMap.put(keyCode, mKeyMap.get(keyCode) | gameKey);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// SparseIntArray.get gives 0 for a code with no binding, and 0 is what marks a key as
		// unbound.
		int gameKey = mKeyMap.get(keyCode);
		if (gameKey == 0)
			return false;

		// Any action other than ACTION_UP, repeats included, sets the bits; a repeat still
		// notifies the listener with the same state.
		if (event.getAction() == KeyEvent.ACTION_UP)
			mKeyStates &= ~gameKey;
		else
			mKeyStates |= gameKey;
		mListener.onGameKeyChanged(mKeyStates);
		return true;
	}
}
