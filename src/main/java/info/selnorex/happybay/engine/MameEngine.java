/*
 * Configures the shared core base for arcade games and says where their zipped ROM lives.
 */
package info.selnorex.happybay.engine;

import android.content.Context;

/**
 * Runs a MAME game in the emulator view, with the "mame" core.
 */
public class MameEngine extends CoreEngine {

	public MameEngine(Context ctx) {
		// Arcade boards differ; 320x240 is the most common screen size.
		super(ctx, "mame", 320, 240);
	}

	@Override
	protected String getRomPath() {
		// getMameRomDir is called with no apkId, unlike the other cores' folders.
		return GameEngineConfig.getMameRomDir() + GameEngineConfig.mRomName + ".zip";
	}
}
