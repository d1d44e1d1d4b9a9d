/*
 * A manual runner rather than an assertion test. It prepares a storage folder under target/,
 * copies the keypad images into it, and launches GameActivity with the game package and the system
 * properties. It then prints the view tree with sizes and the engine's saved state. The paths are
 * relative, so it has to run from the project root.
 */
package info.selnorex.appcenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import info.selnorex.happybay.engine.Device;
import info.selnorex.happybay.engine.GameEngineInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs GameActivity in its host, Robolectric, on the game package that -Dgame names:
 * mvn -B test -Dtest=PlayGame -Dgame=ZIP -DapkId=ID -DromName=NAME -DromType=1|2|3|5|6
 * It does the device's and the app centre's part (storage under target/, the native library,
 * the keypad images), then prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {

	@Test
	public void play() throws Exception {
		// target/play-storage is kept between runs; REPLACE_EXISTING lets the images and the
		// library be copied again.
		File storage = new File("target/play-storage").getAbsoluteFile();
		Device.prepare(RuntimeEnvironment.getApplication(), storage);
		File inputs = new File(storage, ".zzcs/inputs");
		inputs.mkdirs();
		// listFiles gives null when src/main/assets/inputs is missing, and this loop then throws.
		for (File image : new File("src/main/assets/inputs").listFiles())
			Files.copy(image.toPath(), new File(inputs, image.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);

		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("game", new File(System.getProperty("game")).getAbsolutePath())
				.putExtra("apkId", System.getProperty("apkId"))
				.putExtra("romName", System.getProperty("romName"))
				.putExtra("romType", Integer.parseInt(System.getProperty("romType")))
				.putExtra("controllerType", Integer.getInteger("controllerType", 0));
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// Runs the tasks posted to the main looper during start-up before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		if (activity.isFinishing()) {
			System.out.println("The game could not be loaded: GameActivity finished.");
			return;
		}
		System.out.println("The screen holds:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		// The engine is the activity's own.
		Field engine = GameActivity.class.getDeclaredField("mEngine");
		// setAccessible lets reflection read the private field.
		engine.setAccessible(true);
		System.out.println("The core holds: "
				+ Device.savedState((GameEngineInterface) engine.get(activity), storage));
	}

	private static void print(View v, String indent) {
		// Each level adds two spaces of indent; a view that has not been laid out reports 0x0.
		System.out.println(indent + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
