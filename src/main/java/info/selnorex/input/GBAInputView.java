/*
 * An overlay view that passes its size, drawing and touches to its own VirtualKeypad, so the
 * keypad's layout always follows this view's current size.
 */
package info.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view laid over the GBA emulator view: it draws the on-screen keypad and hands it its
 * touches.
 */
public class GBAInputView extends View {
	private final VirtualKeypad mVKeypad;

	public GBAInputView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mVKeypad = new VirtualKeypad(ctx);
	}

	public VirtualKeypad getVKeypad() {
		return mVKeypad;
	}

	// Lets go of the keys held on the keypad, as no touch reaches it while paused.
	public void onPause() {
		mVKeypad.releaseKeys();
	}

	public void onResume() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Until the first size change every control's bounds are empty, so no touch matches any
		// control.
		mVKeypad.resize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mVKeypad.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onTouch always returns true, so this view consumes every touch, even one outside all the
		// controls.
		return mVKeypad.onTouch(event);
	}
}
