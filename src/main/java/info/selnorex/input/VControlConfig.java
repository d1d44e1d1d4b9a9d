/*
 * Maps virtual control numbers to emulator key bits through one lookup table, shared by the
 * on-screen keypad and the engines' key bindings.
 */
package info.selnorex.input;

/**
 * The virtual controls, numbered 1 to 17, and the emulator key bits that each sets. The bits are
 * the GBA's KEYINPUT bits; a control that the GBA has no key for sets none.
 */
public class VControlConfig {
	public static final int KEY_A = 1;
	public static final int KEY_B = 2;
	public static final int KEY_SELECT = 4;
	public static final int KEY_START = 8;
	public static final int KEY_RIGHT = 16;
	public static final int KEY_LEFT = 32;
	public static final int KEY_UP = 64;
	public static final int KEY_DOWN = 128;
	public static final int KEY_R = 256;
	public static final int KEY_L = 512;

	// Index: the control. 1 left, 2 right, 3 up, 4 down; 5 up-left, 6 up-right, 7 down-left,
	// 8 down-right; 9 L, 10 R, 11 A, 12 B, 13 X, 14 Y, 15 C; 16 Select, 17 Start.
	private static final int[] ENGINE_KEYS = { 0, KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN,
			KEY_UP | KEY_LEFT, KEY_UP | KEY_RIGHT, KEY_DOWN | KEY_LEFT, KEY_DOWN | KEY_RIGHT,
			KEY_L, KEY_R, KEY_A, KEY_B, 0, 0, 0, KEY_SELECT, KEY_START };

	public static int getEngineKey(int control) {
		// A number outside 0 to 17 throws ArrayIndexOutOfBoundsException.
		return ENGINE_KEYS[control];
	}
}
