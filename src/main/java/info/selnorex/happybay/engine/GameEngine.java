/*
 * Base for the emulator engines: it implements GameKeyListener, keeps the save/load listener and
 * the Keyboard that subclasses fill in, and turns stored preferences into key bindings and
 * trackball settings through abstract hooks each engine supplies. loadKeyboardSettings walks
 * Keyboard.prefKeys and passes each one to loadPreferences, which dispatches to loadKeyBindings or
 * the trackball hooks.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;

import info.selnorex.input.GameKeyListener;
import info.selnorex.input.Keyboard;

public abstract class GameEngine implements GameKeyListener {

	protected SaveLoadListener mSaveLoadListener;
	// Used for load/save keyboard settings
	protected Keyboard mKeyboard = null;

	/**
	 * Every key starting with "gamepad" triggers a full rebinding, so several such keys rebuild
	 * the map several times; a stored trackball sensitivity of 2 (the default) becomes 2 * 5 + 10
	 * = 20.
	 */
	public void loadKeyboardSettings(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		for (String key : Keyboard.prefKeys) {
			loadPreferences(prefs, key, ctx);
		}
	}

	// Used to load key bindings and certain parameters
	public void loadPreferences(SharedPreferences prefs, String key, Context ctx) {
		// Load key bindings
		if (key.startsWith("gamepad"))
			loadKeyBindings(prefs, ctx);
		else if ("enableTrackball".equals(key))
			updateOnTrackballListener(prefs.getBoolean(key, true));
		else if ("trackballSensitivity".equals(key))
			setTrackballSensitivity(prefs.getInt(key, 2) * 5 + 10);
	}

	/**
	 * mKeyboard must be set first (GBAEngine sets it in loadGame), and both getGameKeys and
	 * getKeyMappings need at least gameKeysPref.length entries.
	 */
	public void loadKeyBindings(SharedPreferences prefs, Context ctx) {
		int[] gameKeys = getGameKeys();
		int[] defaultKeys = Keyboard.getKeyMappings(ctx);

		// Clearing first keeps bindings from an earlier call from lingering.
		mKeyboard.clearKeyMap();

		String[] gameKeysPref = Keyboard.gameKeysPref;
		for (int i = 0; i < gameKeysPref.length; i++) {
			// Each engine key gets the saved code for its slot, or the default mapping at the same
			// index when nothing is stored.
			mKeyboard.mapKey(gameKeys[i],
					prefs.getInt(gameKeysPref[i], defaultKeys[i]));
		}
	}

	public void setSaveLoadListener(SaveLoadListener listener) {
		mSaveLoadListener = listener;
	}

	public abstract void destroy();

	public abstract Bitmap getScreenShot();

	public abstract View loadGame();

	public abstract void loadState(String path);

	public abstract void pause();

	public abstract void reset();

	public abstract void resume();

	public abstract void saveState(String path);

	public abstract void stop();

	public abstract int getGameLeftRight();

	public abstract int getGameUpDown();

	public abstract int[] getGameKeys();

	public abstract void updateOnTrackballListener(boolean enabled);

	public abstract void setTrackballSensitivity(int scale);

	public abstract SurfaceView getGameView();

}
