/*
 * Configures the shared core base for Mega Drive games and says where their zipped ROM lives.
 */
package info.selnorex.happybay.engine;

import android.content.Context;

/**
 * Runs a Mega Drive game in the emulator view, with the "md" core.
 */
public class MdEngine extends CoreEngine {

	public MdEngine(Context ctx) {
		// 320x224 is the native Mega Drive screen size.
		super(ctx, "md", 320, 224);
	}

	@Override
	protected String getRomPath() {
		// apkId "md" and romName "rom" give <storage>/.zzcs/roms/md/rom.zip.
		return GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId) + GameEngineConfig.mRomName + ".zip";
	}
}
