/*
 * GameActivity implements it to write and read one state file per game.
 */
package info.selnorex.happybay.engine;

/**
 * Handed in by the app: the on-screen keypad's save and load buttons call it, and the app picks
 * the state file.
 */
public interface SaveLoadListener {

	public void onSave();

	public void onLoad();
}
