/*
 * Configures the shared core base for NES games and says where their .nes ROM lives.
 */
package info.selnorex.happybay.engine;

import android.content.Context;

/**
 * Runs a NES game in the emulator view, with the "nes" core.
 */
public class NesEngine extends CoreEngine {

	public NesEngine(Context ctx) {
		// 256x240 is the native NES screen size.
		super(ctx, "nes", 256, 240);
	}

	@Override
	protected String getRomPath() {
		// apkId "nes1" and romName "rom" give <storage>/.zzcs/roms/nes1/rom.nes.
		return GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId) + GameEngineConfig.mRomName + ".nes";
	}
}
