/*
 * Checks GameEngineConfig's static helpers by setting its static fields directly. It covers the
 * storage paths and their fallback, ROM folder creation, loading keypad images from the input
 * folder, and the thread priority chosen for each game type and performance option. The tests
 * change shared static fields such as STORAGEPATH and PERFORMANCE_OPTION, and each sets them
 * before reading.
 */
package info.selnorex.happybay.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameEngineConfig's paths, folders, images and thread priority. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String storage;

	@Before
	public void setUp() throws Exception {
		storage = tmp.getRoot().getCanonicalPath();
		// STORAGEPATH is set directly, with no preference involved.
		GameEngineConfig.STORAGEPATH = storage;
	}

	@Test
	public void storageIsTheGivenFolderElseTheExternalStorage() throws Exception {
		// The trailing slash lets a ROM name be appended directly.
		assertEquals(storage + "/.zzcs/roms/nes1/", GameEngineConfig.getDefaultZZCSDir("nes1"));
		assertTrue(GameEngineConfig.ensureROMsDir(GameEngineConfig.getMameRomDir()));
		// ensureROMsDir gives true when it creates the folder and false when the folder already
		// exists.
		assertFalse(GameEngineConfig.ensureROMsDir(GameEngineConfig.getMameRomDir()));

		GameEngineConfig.STORAGEPATH = storage + "/missing";
		// A STORAGEPATH folder that does not exist makes getStoragePath fall back to external
		// storage.
		assertEquals(Environment.getExternalStorageDirectory().getCanonicalPath(),
				GameEngineConfig.getStoragePath());
	}

	@Test
	public void inputImagesLoadFromTheStoragesInputFolder() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File inputs = new File(GameEngineConfig.getInputResDir(ctx));
		inputs.mkdirs();
		Files.copy(new File("src/main/assets/inputs/mute.png").toPath(),
				new File(inputs, "mute.png").toPath());

		// The same image gives a bitmap 64 pixels wide and a drawable 32 pixels high.
		assertEquals(64, GameEngineConfig.loadBitmap(ctx, "mute").getWidth());
		assertEquals(32, GameEngineConfig.loadDrawable(ctx, "mute").getIntrinsicHeight());
	}

	@Test
	public void onlyMameSnesAndMdRunAtAudioPriorityUnderPerformance2() {
		GameEngineConfig.PERFORMANCE_OPTION = GameEngineConfig.PERFORMANCE_OPTION_HIGHTHREADPRIORITY;
		GameEngineConfig.updateThreadPriority(GameEngineConfig.GAMETYPE_SNES);
		// The priority is set on the calling thread, so the test reads its own thread's priority.
		assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority(Process.myTid()));
		GameEngineConfig.updateThreadPriority(GameEngineConfig.GAMETYPE_GBA);
		assertEquals(Process.THREAD_PRIORITY_DISPLAY, Process.getThreadPriority(Process.myTid()));

		GameEngineConfig.PERFORMANCE_OPTION = GameEngineConfig.PERFORMANCE_OPTION_DEFAULT;
		GameEngineConfig.updateThreadPriority(GameEngineConfig.GAMETYPE_SNES);
		// With the default option, SNES stays at display priority.
		assertEquals(Process.THREAD_PRIORITY_DISPLAY, Process.getThreadPriority(Process.myTid()));
	}
}
