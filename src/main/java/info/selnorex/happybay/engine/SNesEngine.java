/*
 * Configures the shared core base for SNES games and says where their zipped ROM lives.
 */
package info.selnorex.happybay.engine;

import android.content.Context;

/**
 * Runs a SNES game in the emulator view, with the "snes" core.
 */
public class SNesEngine extends CoreEngine {

	public SNesEngine(Context ctx) {
		// 256x224 is the native SNES screen size.
		super(ctx, "snes", 256, 224);
	}

	@Override
	protected String getRomPath() {
		// apkId "snes" and romName "rom" give <storage>/.zzcs/roms/snes/rom.zip.
		return GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId) + GameEngineConfig.mRomName + ".zip";
	}
}
