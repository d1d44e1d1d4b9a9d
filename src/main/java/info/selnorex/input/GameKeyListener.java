/*
 * CoreEngine is one: its onGameKeyChanged passes the bits straight to the emulator.
 */
package info.selnorex.input;

/**
 * Told the whole key state, as emulator key bits, whenever a bound hardware key changes it.
 */
public interface GameKeyListener {

	public void onGameKeyChanged(int keyState);
}
