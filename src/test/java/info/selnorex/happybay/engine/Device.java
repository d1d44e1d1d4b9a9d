/*
 * Test helpers that set up what a device would provide: the engine library in the app's files
 * folder and a storage path in preferences. They also build game packages and read the engine's
 * saved state.
 */
package info.selnorex.happybay.engine;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The device's and the app centre's part, for the tests and PlayGame. */
public final class Device {

	/**
	 * Puts the stand-in native library where installEngine would have put it, and points the
	 * engine's storage at a folder of this machine.
	 */
	public static void prepare(Context ctx, File storage) throws IOException {
		// The source is the file named by the zzcs.engine.lib system property; REPLACE_EXISTING
		// lets every test call prepare again.
		Files.copy(new File(System.getProperty("zzcs.engine.lib")).toPath(),
				new File(ctx.getFilesDir(), "libzzcsengine.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		storage.mkdirs();
		// commit writes the preference synchronously, so the engine sees the path as soon as
		// prepare returns.
		ctx.getSharedPreferences(GameEngineConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("storage_path", storage.getPath()).commit();
	}

	/** A game package holding config.xml and the named entries. */
	public static File gamePackage(File dir, String... entries) throws IOException {
		// createTempFile gives a new name on each call, so one test can build several packages in
		// one folder.
		File zip = File.createTempFile("game", ".zip", dir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("config.xml"));
		zos.write("<game/>".getBytes());
		for (String entry : entries) {
			zos.putNextEntry(new ZipEntry(entry));
			// Each entry's content is its own name, so rom.gba holds the bytes of "rom.gba".
			zos.write(entry.getBytes());
		}
		// Closing writes the zip's central directory; without it the file is not a readable zip.
		zos.close();
		return zip;
	}

	/** The current engine's state, as setState writes it. */
	public static Properties savedState(GameEngineInterface engine, File dir) throws IOException {
		File file = File.createTempFile("state", ".txt", dir);
		// The state file is Properties text; the tests read its core, rom and keys entries.
		engine.setState(file.getPath());
		Properties state = new Properties();
		InputStream is = new FileInputStream(file);
		state.load(is);
		is.close();
		return state;
	}
}
