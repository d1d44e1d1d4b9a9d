/*
 * Drives one emulator core for the systems without a keypad overlay. loadGame creates the core and
 * its surface view, and routes hardware keys through a Keyboard back into onGameKeyChanged. It
 * then loads the ROM that the subclass's getRomPath names and starts emulation. The emulator and
 * view fields stay null until loadGame runs, so pause, resume and destroy check for them, while
 * the state, trackball and key calls assume loadGame already ran. Subclasses supply only the core
 * name, the screen size and the ROM path.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gbaemu.Emulator;
import com.gbaemu.GBAEmulatorView;

import info.selnorex.input.Keyboard;
import info.selnorex.input.VControlConfig;

/**
 * Runs one emulator core in its view, with no on-screen keypad: the base of NesEngine,
 * SNesEngine, MdEngine and MameEngine, built like GBAEngine. A failed ROM load makes loadGame
 * return null.
 */
public abstract class CoreEngine extends GameEngine {
	private Context mCtx;
	private String mCore;
	private int mScreenWidth;
	private int mScreenHeight;

	private GBAEmulatorView mEmulatorView;
	/**
	 * Created at the start of loadGame and kept even when loadROM fails.
	 */
	private Emulator mEmulator;

	protected CoreEngine(Context ctx, String core, int screenWidth, int screenHeight) {
		mCtx = ctx;
		mCore = core;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/** Where installGame puts the ROM of GameEngineConfig.mApkId and mRomName. */
	protected abstract String getRomPath();

	@Override
	public void destroy() {
		// Both null checks let destroy run even when loadGame never ran or returned early.
		if (mEmulatorView != null)
			mEmulatorView.destroy();
		if (mEmulator != null)
			mEmulator.unloadROM();
	}

	@Override
	public Bitmap getScreenShot() {
		// Draws a 128x128 black tile with the core name in white, for example "NES", with its
		// baseline 24 pixels down so the 24-pixel text fits the top row; no frame from the
		// emulator is used.
		TextPaint p = new TextPaint();
		p.setColor(0xffffffff);
		p.setTextSize(24);
		Bitmap b = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		c.drawColor(0xff000000);
		c.drawText(mCore.toUpperCase(), 0, 24, p);
		return b;
	}

	public View loadGame() {
		mEmulator = Emulator.createInstance(mCtx, mCore);

		// Kept across calls, so a later loadGame reuses the same Keyboard and its bindings; this
		// engine is its listener, so bound keys reach onGameKeyChanged.
		if ( mKeyboard == null ) {
			mKeyboard = new Keyboard(this);
		}

		// Hardware keys reach mKeyboard through this view.
		mEmulatorView = new GBAEmulatorView(mCtx, null);
		mEmulatorView.setOnKeyListener(mKeyboard);
		mEmulatorView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mEmulatorView.requestFocus();
		// The view and emulator are linked before loadROM, because loadROM sizes this view once
		// the ROM loads.
		mEmulatorView.setEmulator(mEmulator);

		if (!loadROM()) {
			Log.i("ZZCS", " load " + mCore + " rom failed ************ ");
			return null;
		}

		// Clears any key state left from before the load, so the game starts with no key held.
		mEmulator.setKeyStates(0);
		mEmulator.resume();

		Log.i("ZZCS", "  load " + mCore + " game view ************************ " + mEmulatorView);

		return mEmulatorView;
	}

	private boolean loadROM() {
		String rom_path = getRomPath();
		Log.i("ZZCS", " " + mCore + " load rom **************** " + rom_path);

		// On failure a short toast tells the user, and the view is left unsized.
		if ( !mEmulator.loadROM(rom_path) ) {
			Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		mEmulatorView.setActualSize(mScreenWidth, mScreenHeight);
		return true;
	}

	public void loadState(String path) {
		Log.i("ZZCS", " " + mCore + " load state *************** " + path);
		// Pausing around the state read keeps the core from running while its state is replaced;
		// emulation runs again afterwards.
		mEmulator.pause();
		mEmulator.loadState(path);
		mEmulator.resume();
	}

	public void saveState(String path) {
		Log.i("ZZCS", " " + mCore + " save state *************** " + path);
		mEmulator.pause();
		mEmulator.saveState(path);
		mEmulator.resume();
	}

	public void pause() {
		if (mEmulator != null)
			mEmulator.pause();
	}

	public void reset() {
	}

	public void resume() {
		if (mEmulator != null) {
			// Keys held when the game paused are released before emulation continues.
			mEmulator.setKeyStates(0);
			mEmulator.resume();
		}
	}

	public void stop() {
	}

	@Override
	public int getGameLeftRight() {
		return 0;
	}

	@Override
	public int getGameUpDown() {
		return 0;
	}

	// The virtual controls in the order of Keyboard.gameKeysPref, as in GBAEngine.getGameKeys.
	private static final int[] GAME_CONTROLS = { 3, 4, 1, 2, 5, 6, 7, 8, 16, 17, 11, 11, 12, 12,
			15, 13, 14, 9, 10 };

	@Override
	public int[] getGameKeys() {
		// For example, entry 0 is control 3, up, which gives KEY_UP = 64; the A_alt and B_alt
		// entries repeat 11 and 12, so both bindings give the same bit.
		int[] gameKeys = new int[GAME_CONTROLS.length];
		for (int i = 0; i < GAME_CONTROLS.length; i++)
			gameKeys[i] = VControlConfig.getEngineKey(GAME_CONTROLS[i]);
		return gameKeys;
	}

	@Override
	public void updateOnTrackballListener(boolean hasListener) {
	}

	@Override
	public void setTrackballSensitivity(int value) {
		// Needs loadGame to have created mEmulatorView first.
		mEmulatorView.setTrackballSensitivity(value);
	}

	@Override
	public void onGameKeyChanged(int keyState) {
		// getGameLeftRight and getGameUpDown are 0: no opposite keys are cleared.
		mEmulator.setKeyStates(keyState);
	}

	public SurfaceView getGameView() {
		return mEmulatorView;
	}
}
