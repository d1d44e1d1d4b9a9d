/*
 * Launches GameActivity through Robolectric with GBA extras and checks the views it shows, or that
 * it finishes when the package is missing.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gbaemu.GBAEmulatorView;

import info.selnorex.happybay.engine.Device;
import info.selnorex.input.GBAInputView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: GameActivity, as the manifest declares it, plays a game package. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameActivity start(String game) throws Exception {
		// prepare must run before the activity is built, because onCreate installs and loads the
		// game at once.
		Device.prepare(RuntimeEnvironment.getApplication(), tmp.newFolder("sdcard"));
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("apkId", "gba1")
				.putExtra("romName", "rom").putExtra("romType", 6).putExtra("game", game);
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	@Test
	public void aGbaGamePackageShowsTheGameUnderTheKeypad() throws Exception {
		// The package holds config.xml and rom.gba, and romName is "rom", so the engine looks for
		// rom.gba.
		GameActivity activity = start(Device.gamePackage(tmp.getRoot(), "rom.gba").getPath());

		assertEquals("info.selnorex.appcenter", activity.getPackageName());
		assertFalse(activity.isFinishing());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// For type 6 the content is a FrameLayout holding the emulator view first and the keypad
		// overlay second, so the keypad draws on top.
		FrameLayout game = (FrameLayout) content.getChildAt(0);
		assertTrue(game.getChildAt(0) instanceof GBAEmulatorView);
		assertTrue(game.getChildAt(1) instanceof GBAInputView);
	}

	@Test
	public void aMissingGameFinishesIt() throws Exception {
		// No file exists at this path, so there is no ROM to load and onCreate calls finish.
		GameActivity activity = start(new File(tmp.getRoot(), "missing.zip").getPath());

		assertTrue(activity.isFinishing());
	}
}
