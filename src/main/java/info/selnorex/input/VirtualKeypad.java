/*
 * Lays out the keypad's controls as rectangles in mBounds whenever the view is resized, draws each
 * from its image, and turns touches into key bits. Every touch event rebuilds the set of pressed
 * keys from all fingers still down, and only a change is reported to the listener. The scale,
 * save, load and mute buttons fire once, when a finger lands on them.
 */
package info.selnorex.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import info.selnorex.happybay.engine.GameEngineConfig;

/**
 * The GBA's on-screen controls, laid out over a view's size: an eight-way d-pad, A, B, L, R,
 * Select and Start, and the scale, save, load and mute buttons. Each is drawn from its image,
 * <input folder>/<name>.png.
 */
public class VirtualKeypad {

	public interface KeyListener {
		/** The keys of all the controls now pressed, whenever they change. */
		public void onKeyTriggered(int keyStates);

		public void onScaleTriggered();

		public void onSaveTriggered();

		public void onLoadTriggered();

		public void onMuteTriggered();
	}

	// The controls' images, in the order of mBounds.
	private static final String[] IMAGES = { "dpad", "a", "b", "l", "r", "select", "start",
			"scale", "save", "load", "mute" };
	private static final int DPAD = 0;
	private static final int SCALE = 7;
	private static final int SAVE = 8;
	private static final int LOAD = 9;
	private static final int MUTE = 10;
	// The VControlConfig control of each game button: A, B, L, R, Select, Start.
	private static final int[] BUTTON_CONTROLS = { 0, 11, 12, 9, 10, 16, 17 };
	// The control of each of the d-pad's 3x3 cells, row by row; the centre presses none.
	private static final int[] DPAD_CONTROLS = { 5, 3, 6, 1, 0, 2, 7, 4, 8 };

	private final Context mCtx;
	private final Rect[] mBounds = new Rect[IMAGES.length];
	private KeyListener mListener;
	private int mKeyStates;

	public VirtualKeypad(Context ctx) {
		mCtx = ctx;
		for (int i = 0; i < mBounds.length; i++)
			mBounds[i] = new Rect();
	}

	public void setKeyListener(KeyListener listener) {
		mListener = listener;
	}

	/**
	 * In units of a quarter of the shorter side: the d-pad (3x3) at the bottom left, L and R above
	 * the d-pad and above A, A and B at the bottom right, Select and Start at the bottom middle, and
	 * the scale, save, load and mute buttons along the top middle.
	 */
	public void resize(int w, int h) {
		// For 480x320, u = 80: the d-pad spans 0,80 to 240,320, A 400,160 to 480,240, B 320,240 to
		// 400,320, L 0,0 to 80,80 and R 400,0 to 480,80, and Select and Start share 160 to 320
		// across and 280 to 320 down.
		int u = Math.min(w, h) / 4;
		mBounds[DPAD].set(0, h - 3 * u, 3 * u, h);
		mBounds[1].set(w - u, h - 2 * u, w, h - u);
		mBounds[2].set(w - 2 * u, h - u, w - u, h);
		mBounds[3].set(0, h - 4 * u, u, h - 3 * u);
		mBounds[4].set(w - u, h - 4 * u, w, h - 3 * u);
		mBounds[5].set(w / 2 - u, h - u / 2, w / 2, h);
		mBounds[6].set(w / 2, h - u / 2, w / 2 + u, h);
		for (int i = SCALE; i <= MUTE; i++) {
			// The four buttons take slots -2 to 1 from the middle, so for w = 480 and u = 80 they
			// start at x = 80, 160, 240 and 320, each half a unit high.
			int left = w / 2 + (i - SCALE - 2) * u;
			mBounds[i].set(left, 0, left + u, u / 2);
		}
	}

	public void draw(Canvas canvas) {
		for (int i = 0; i < IMAGES.length; i++) {
			// A missing image leaves that control undrawn but still touchable.
			Bitmap b = GameEngineConfig.loadBitmap(mCtx, IMAGES[i]);
			if (b != null)
				canvas.drawBitmap(b, null, mBounds[i], null);
		}
	}

	public boolean onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		// Only the finger that went down in this event can fire a function button, so holding one
		// down does not repeat it.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			triggerFunction((int) event.getX(index), (int) event.getY(index));

		// Every finger still down, less the one that this event lifts.
		int keys = 0;
		// ACTION_MOVE also lands here, so sliding a finger from one d-pad cell to another changes
		// the keys.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (action != MotionEvent.ACTION_POINTER_UP || i != index)
					keys |= getKeys((int) event.getX(i), (int) event.getY(i));
			}
		}
		setKeyStates(keys);
		return true;
	}

	public void releaseKeys() {
		setKeyStates(0);
	}

	private int getKeys(int x, int y) {
		Rect dpad = mBounds[DPAD];
		if (dpad.contains(x, y)) {
			// Rect.contains leaves out the right and bottom edges and never holds for an empty
			// rect, so column and row stay in 0 to 2 and the width is never 0. For example, x 40,
			// y 100 on the d-pad at 0,80 to 240,320 gives column 0, row 0: up-left.
			int column = (x - dpad.left) * 3 / dpad.width();
			int row = (y - dpad.top) * 3 / dpad.height();
			return VControlConfig.getEngineKey(DPAD_CONTROLS[row * 3 + column]);
		}
		for (int i = 1; i < BUTTON_CONTROLS.length; i++) {
			if (mBounds[i].contains(x, y))
				return VControlConfig.getEngineKey(BUTTON_CONTROLS[i]);
		}
		return 0;
	}

	private void triggerFunction(int x, int y) {
		if (mListener == null)
			return;
		// The checks run in order, but these four rectangles never overlap, so at most one button
		// fires.
		if (mBounds[SCALE].contains(x, y))
			mListener.onScaleTriggered();
		else if (mBounds[SAVE].contains(x, y))
			mListener.onSaveTriggered();
		else if (mBounds[LOAD].contains(x, y))
			mListener.onLoadTriggered();
		else if (mBounds[MUTE].contains(x, y))
			mListener.onMuteTriggered();
	}

	private void setKeyStates(int keys) {
		// Reporting only changes means a move that keeps the same keys sends nothing.
		if (keys != mKeyStates) {
			mKeyStates = keys;
			if (mListener != null)
				mListener.onKeyTriggered(keys);
		}
	}
}
