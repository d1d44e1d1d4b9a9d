/*
 * Tests GameEngineInterface on a Robolectric activity, with a fresh temporary "sdcard" folder that
 * Device.prepare links to the activity before the engine is built on it. Every path the engine
 * reports or writes is checked under that folder's ".zzcs" directory. Core versions come from the
 * "appcenter_prefs" preferences of the same activity, so writing them there changes what the
 * engine answers. Game packages are zips that Device.gamePackage builds in the temporary root, and
 * the tests then check where installGame and removeGame put or delete their contents.
 */
package info.selnorex.happybay.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import info.selnorex.appcenter.Md5Handler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Engine cores, and installing and removing games. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineInterfaceTest {
	/**
	 * JUnit makes a new root before each test and deletes it after, so nothing one test installs
	 * is seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private String storage;
	private GameEngineInterface engine;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Assertions build expected paths by appending to this string, so it must be the same form
		// of the folder that the engine is given in the next line.
		storage = tmp.newFolder("sdcard").getCanonicalPath();
		Device.prepare(activity, new File(storage));
		engine = new GameEngineInterface(activity);
	}

	@Test
	public void engineQueriesFollowTheRecordedVersions() {
		// Type 6 is the GBA core: its archive is core6.zip. With no version recorded yet it needs
		// an update, and type 7 is not a supported system.
		assertEquals(storage + "/.zzcs/core6.zip", engine.getEngineLocalpath(6));
		assertTrue(engine.needUpdateEngineLib(6));
		assertTrue(engine.isGameSupported(6));
		assertFalse(engine.isGameSupported(7));

		SharedPreferences prefs = activity.getSharedPreferences("appcenter_prefs",
				Context.MODE_PRIVATE);
		// Type 6 reads "enginever_gba" and type 5 reads "enginever_md".
		prefs.edit().putInt("enginever_gba", 1).putInt("enginever_md", 9).commit();
		// A recorded GBA version of 1 counts as current.
		assertFalse(engine.needUpdateEngineLib(6));
		// The MD core is at version 10: 9 is out of date.
		assertTrue(engine.needUpdateEngineLib(5));
	}

	@Test
	public void installEngineRefusesAnArchiveThatFailsItsMd5OrIsMissing() throws Exception {
		// A file with the wrong bytes is put at the exact path the engine installs the GBA core
		// from.
		File archive = new File(engine.getEngineLocalpath(6));
		archive.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(archive);
		os.write("not the GBA core".getBytes());
		os.close();

		// Failing the MD5 check records no version, so the core still needs an update. Type 2
		// fails because no archive exists at its path.
		assertFalse(engine.installEngine(6));
		assertTrue(engine.needUpdateEngineLib(6));
		assertFalse(engine.installEngine(2));
		// The check it runs: the archive's MD5 in hex.
		assertEquals("ddc45a396bd83fa843a93d1657672f38", new Md5Handler().md5Calc(archive));
	}

	@Test
	public void installGamePutsConfigAndRomWhereEachSystemLooksForThem() throws Exception {
		// The three arrays are read at the same index: MAME 1, NES 2, SNES 3, MD 5, GBA 6. MAME
		// ROMs go to the shared roms/mame folder, while the other ROMs go to their game's own
		// folder. The config always goes to the game's folder.
		int[] types = { 1, 2, 3, 5, 6 };
		String[] roms = { "/.zzcs/roms/mame/rom.zip", "/.zzcs/roms/nes1/rom.nes",
				"/.zzcs/roms/snes1/rom.zip", "/.zzcs/roms/md1/rom.zip", "/.zzcs/roms/gba1/rom.gba" };
		String[] apkIds = { "mame1", "nes1", "snes1", "md1", "gba1" };
		for (int i = 0; i < types.length; i++) {
			// Only the file name is passed, and the package is built from it.
			String rom = new File(roms[i]).getName();
			File zip = Device.gamePackage(tmp.getRoot(), rom);

			assertTrue(engine.installGame(apkIds[i], types[i], zip.getPath()));
			assertTrue(new File(storage + "/.zzcs/roms/" + apkIds[i] + "/config.xml").exists());
			// The unpacked ROM is expected to be as long as its name, e.g. 7 bytes for "rom.nes",
			// which shows the entry was written out in full.
			assertEquals(rom.length(), new File(storage + roms[i]).length());
			// installGame deletes the package once its contents are in place.
			assertFalse(zip.exists());
		}
	}

	@Test
	public void installGameWritesNoEntryThatClimbsOutOfItsFolder() throws Exception {
		File zip = Device.gamePackage(tmp.getRoot(), "../x.gba", "rom.gba");

		// The install still succeeds: the good entry is written and the "../" entry is not.
		assertTrue(engine.installGame("gba1", 6, zip.getPath()));
		assertTrue(new File(storage + "/.zzcs/roms/gba1/rom.gba").exists());
		assertFalse(new File(storage + "/.zzcs/roms/x.gba").exists());
	}

	@Test
	public void removeGameDeletesConfigAndRom() throws Exception {
		engine.installGame("nes1", 2, Device.gamePackage(tmp.getRoot(), "rom.nes").getPath());

		// The ROM name is given without its extension, and for type 2 the ".nes" file is the one
		// deleted.
		engine.removeGame(2, "nes1", "rom");
		assertFalse(new File(storage + "/.zzcs/roms/nes1/config.xml").exists());
		assertFalse(new File(storage + "/.zzcs/roms/nes1/rom.nes").exists());
	}
}
