/*
 * Runs a GBA game inside an Android view tree by pairing an Emulator instance with a
 * GBAEmulatorView for output and a GBAInputView overlay for touch controls. loadGame creates the
 * emulator and Keyboard, stacks the emulator view under the input view in a FrameLayout, applies
 * fixed emulator options, then loads the BIOS and the ROM whose path comes from the shared
 * GameEngineConfig statics. Virtual keypad presses and hardware key changes both end in
 * setKeyStates on the same emulator, and the keypad's save and load buttons go to the listener
 * held by the base class. loadState, saveState, setTrackballSensitivity and onGameKeyChanged use
 * mEmulator or mEmulatorView without checks, so loadGame must run first; pause, resume and destroy
 * test for null.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gbaemu.Emulator;
import com.gbaemu.GBAEmulatorView;

import info.selnorex.input.GBAInputView;
import info.selnorex.input.Keyboard;
import info.selnorex.input.VControlConfig;
import info.selnorex.input.VirtualKeypad;

public class GBAEngine extends GameEngine {
	private Context mCtx;

	/**
	 * This engine's own view. Each loadGame replaces it, and getGameView returns the most recent
	 * one.
	 */
	private GBAEmulatorView mEmulatorView;
	private Rect surfaceRegion = new Rect();
	private Emulator mEmulator;

	// Virtual Input View
	private VirtualKeypad mVirtualKeypad;
	private GBAInputView mGBAInputView;

	/**
	 * Written on the keypad callback and read later by the posted Runnable, so the Runnable
	 * applies the mode computed at the time of the press.
	 */
	private int mScaleMode;

	/**
	 * Bound to the Looper of the thread that constructs the engine, so scaling changes posted
	 * through it run on that thread, whichever thread fires the keypad callback.
	 */
	private Handler mHandler = new Handler();

	private String[] needOldEngineGameList = { "" };

	public GBAEngine(Context ctx) {
		mCtx = ctx;

	}

	/**
	 * Both steps are guarded, so calling destroy before loadGame does nothing; the view is torn
	 * down before the ROM is unloaded.
	 */
	@Override
	public void destroy() {
		if (mEmulatorView != null)
			mEmulatorView.destroy();
		if (mEmulator != null)
			mEmulator.unloadROM();

	}

	/**
	 * Produces a fixed 128x128 placeholder rather than a capture of the emulated screen: white
	 * 24px "GBA" on black, drawn with its baseline at y=24 so the text sits in the top-left
	 * corner.
	 */
	@Override
	public Bitmap getScreenShot() {
		TextPaint p = new TextPaint();
		p.setColor(0xffffffff);
		p.setTextSize(24);
		Bitmap b = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		c.drawColor(0xff000000);
		c.drawText("GBA", 0, 24, p);
		return b;
	}

	public boolean mUseCCore = true;

	/**
	 * Returns the FrameLayout, or null when the ROM fails to load; in that case the emulator and
	 * both views have already been created and mEmulatorView points at the new view. The Keyboard
	 * is built only on the first call and reused afterwards.
	 */
	public View loadGame() {
		mEmulator = Emulator.createInstance(mCtx,
				getEmulatorEngine(mUseCCore));

		if ( mKeyboard == null ) {
			mKeyboard = new Keyboard(this);
		}

		// Create the emulator view
		FrameLayout fl = new FrameLayout(mCtx);
		fl.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		// Added to the layout before the input view, so the input view added later draws on top of
		// it.
		mEmulatorView = new GBAEmulatorView(mCtx, null);
		mEmulatorView.setOnKeyListener(mKeyboard);
		
		mEmulatorView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		fl.addView(mEmulatorView);
		// Focus lets hardware key events reach mKeyboard through the OnKeyListener set above.
		mEmulatorView.requestFocus();

		mEmulatorView.setEmulator(mEmulator);

		mGBAInputView = new GBAInputView(mCtx, null);
		mGBAInputView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		VirtualKeypad vkeypad = mGBAInputView.getVKeypad();
		vkeypad.setKeyListener(new VirtualKeypad.KeyListener() {
			public void onScaleTriggered() {
				// The mode cycles through three values, for example current mode 2 gives (2 + 1) %
				// 3 = 0; the shared erase flag is raised before the change is posted.
				GameEngineConfig.mEraseFrame = true;
				mScaleMode = (mEmulatorView.getScalingMode() + 1) % 3;

				mHandler.post(new Runnable() {
					public void run() {
						mEmulatorView.setScalingMode(mScaleMode);
					}
				});
			}

			public void onSaveTriggered() {
				if (mSaveLoadListener != null)
					mSaveLoadListener.onSave();
			}

			public void onLoadTriggered() {
				if (mSaveLoadListener != null)
					mSaveLoadListener.onLoad();
			}

			public void onMuteTriggered() {
				// Only the shared config flag flips; the "soundEnabled" emulator option set in
				// loadGlobalSettings is not touched here.
				GameEngineConfig.mHasSound = !GameEngineConfig.mHasSound;
			}

			@Override
			public void onKeyTriggered(int key) {
				// The keypad's value is handed to the emulator unchanged as its key-state value.
				mEmulator.setKeyStates(key);
			}
		});

		fl.addView(mGBAInputView);

		// Options are applied after the views are wired but before the ROM loads;
		// loadGlobalSettings pauses and resumes around them.
		loadGlobalSettings();
		if (!loadROM()) {
			Log.i("ZZCS", " load gba rom failed ************ ");
			return null;
		}


		// Zero clears any key state before emulation is resumed.
		mEmulator.setKeyStates(0);


		resumeEmulator();

		Log.i("ZZCS", "  load gba game frame ************************ " + fl );

		return fl;
	}


	private void loadGlobalSettings() {

		// Options are set while the emulator is paused.
		pauseEmulator();

		mEmulator.setOption("enableSRAM", true);
		mEmulator.setOption("sixButtonPad", false);
		mEmulator.setOption("soundEnabled", true);

		resumeEmulator();
	}

	private void resumeEmulator() {
		mEmulator.resume();
	}

	private void pauseEmulator() {
		mEmulator.pause();
	}

	private boolean loadROM() {

		// With STORAGEPATH writable, mApkId "abc" and mRomName "game" give
		// "/mnt/sdcard/.zzcs/roms/abc/game.gba".
		String rom_path = GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId) + GameEngineConfig.mRomName + ".gba";

		// Since ".gba" is appended above, this check passes for any rom name; rejection in
		// practice comes from the emulator's loadROM below.
		if (!isROMSupported(rom_path)) {
			Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		// The boolean from loadBios is not checked, so the ROM load goes ahead either way.
		loadBios();


		Log.i("ZZCS", " gba load rom **************** " + rom_path);

		// Clears any ROM already held by this emulator before loading the new file.
		mEmulator.unloadROM();
		if ( !mEmulator.loadROM(rom_path) ) {
			Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		// 240x160 is the native Game Boy Advance screen size.
		mEmulatorView.setActualSize(240, 160);

		return true;
	}

	private boolean loadBios() {
		return mEmulator.loadBIOS(GameEngineConfig.getGBABiosPath());
	}

	/**
	 * Case-insensitive suffix test, so "x.GBA" and "x.gba" both pass.
	 */
	private boolean isROMSupported(String file) {
		// TODO : need read Magic number to actually check
		return file.toLowerCase().endsWith("gba");
	}

	private String getEmulatorEngine(boolean useCCore) {
		return "gba";
	}

	/* Emulation event callbacks */

	public void loadState(String path) {
		// The emulator is paused around the state load so emulation is not running while its state
		// is replaced.
		Log.i("ZZCS", " gba load state *************** " + path);
		pauseEmulator();
		mEmulator.loadState(path);
		resumeEmulator();
	}

	/**
	 * Paused around the save in the same way as loadState.
	 */
	public void saveState(String path) {
		Log.i("ZZCS", " gba save state *************** " + path);
		pauseEmulator();
		mEmulator.saveState(path);
		resumeEmulator();
	}

	public void pause() {
		if (mEmulator != null)
			mEmulator.pause();
		if (mGBAInputView != null)
			mGBAInputView.onPause();
	}

	public void reset() {
	}

	public void resume() {
		if (mGBAInputView != null)
			mGBAInputView.onResume();
		if (mEmulator != null) {
			// Zeroing the key state first keeps keys held before the pause from carrying over.
			mEmulator.setKeyStates(0);
			mEmulator.resume();
		}

		Log.i("ZZCS", " resume gba engine *************");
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

	/**
	 * Order matters: loadKeyBindings pairs this array with Keyboard.gameKeysPref and
	 * Keyboard.getKeyMappings by index, and engine keys 11 and 12 each fill two slots so two
	 * preference entries bind to the same engine key.
	 */
	@Override
	public int[] getGameKeys() {
		int[] gameKeys = new int[21];
		int index = 0;

		gameKeys[index++] = VControlConfig.getEngineKey(3);
		gameKeys[index++] = VControlConfig.getEngineKey(4);
		gameKeys[index++] = VControlConfig.getEngineKey(1);
		gameKeys[index++] = VControlConfig.getEngineKey(2);
		gameKeys[index++] = VControlConfig.getEngineKey(5);
		gameKeys[index++] = VControlConfig.getEngineKey(6);
		gameKeys[index++] = VControlConfig.getEngineKey(7);
		gameKeys[index++] = VControlConfig.getEngineKey(8);
		gameKeys[index++] = VControlConfig.getEngineKey(16);
		gameKeys[index++] = VControlConfig.getEngineKey(17);
		gameKeys[index++] = VControlConfig.getEngineKey(11);
		gameKeys[index++] = VControlConfig.getEngineKey(11);
		gameKeys[index++] = VControlConfig.getEngineKey(12);
		gameKeys[index++] = VControlConfig.getEngineKey(12);
		gameKeys[index++] = VControlConfig.getEngineKey(15);
		gameKeys[index++] = VControlConfig.getEngineKey(13);
		gameKeys[index++] = VControlConfig.getEngineKey(14);
		gameKeys[index++] = VControlConfig.getEngineKey(9);
		gameKeys[index++] = VControlConfig.getEngineKey(10);


		return gameKeys;
	}

	@Override
	public void updateOnTrackballListener(boolean hasListener) {
	}

	/**
	 * Requires loadGame to have run, since mEmulatorView is used unchecked.
	 */
	@Override
	public void setTrackballSensitivity(int value) {
		mEmulatorView.setTrackballSensitivity(value);
	}

	/**
	 * Both masks are 0 here, so each test is (keyState & 0) == 0, which holds, and keyState & ~0
	 * leaves the value as is, e.g. 0x5 passes through as 0x5; with nonzero masks a state holding
	 * both keys of a pair would have that pair cleared.
	 */
	@Override
	public void onGameKeyChanged(int keyState) {
		int keyLR = getGameLeftRight();
		int keyUD = getGameUpDown();

		// If player can't go left and right simultaneously, fix it.
		if ((keyState & keyLR) == keyLR)
			keyState = keyState & ~keyLR;

		// same on up and down.
		if ((keyState & keyUD) == keyUD)
			keyState = keyState & ~keyUD;

		mEmulator.setKeyStates(keyState);
	}

	/**
	 * Null before the first loadGame.
	 */
	public SurfaceView getGameView() {
		return mEmulatorView;
	}

}
