/*
 * Starts one game from the launching Intent. It may install the game package first, then points
 * the keypad's save and load buttons at a state file for this game. It then asks the engine for
 * the game's view and shows it, or finishes when no view comes back. The engine made here lives as
 * long as the activity and receives its pause, resume and destroy calls.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import info.selnorex.happybay.engine.GameEngineInterface;
import info.selnorex.happybay.engine.SaveLoadListener;

/**
 * Plays one game through GameEngineInterface. The Intent's extras name it: "apkId", "romName",
 * "romType" (1 MAME, 2 NES, 3 SNES, 5 MD, 6 GBA), "controllerType", and "game", the path of a
 * game package (a zip) to install first. Finishes when the game can't be loaded.
 */
public class GameActivity extends Activity {
	private GameEngineInterface mEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String apkId = intent.getStringExtra("apkId");
		int romType = intent.getIntExtra("romType", 0);

		mEngine = new GameEngineInterface(this);
		String game = intent.getStringExtra("game");
		// Without a "game" extra, the engine loads whatever was installed earlier for this apkId.
		if (game != null)
			mEngine.installGame(apkId, romType, game);

		// One state file for this game, written by the keypad's save and read by its load.
		final String statePath = getFilesDir() + "/" + apkId + ".state";
		// With apkId "gba1" the file is <files dir>/gba1.state.
		mEngine.setSaveLoadListener(new SaveLoadListener() {
			public void onSave() {
				mEngine.setState(statePath);
			}

			public void onLoad() {
				mEngine.loadState(statePath);
			}
		});

		View v = mEngine.loadRom(apkId, intent.getStringExtra("romName"), romType,
				intent.getIntExtra("controllerType", 0));
		// loadRom gives null when the ROM fails to load; finishing then skips setContentView and
		// the keyboard settings.
		if (v == null) {
			finish();
			return;
		}
		setContentView(v);
		mEngine.loadKeyboardSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mEngine.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEngine.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEngine.onDestroy();
	}
}
