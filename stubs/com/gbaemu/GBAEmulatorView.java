/*
 * Stand-in for the emulator's renderer, which is outside code. It draws nothing; it keeps the
 * scaling mode that the engines step through, and it takes focus so that hardware keys reach the
 * OnKeyListener that an engine sets on it.
 */
package com.gbaemu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GBAEmulatorView extends SurfaceView {
	private int mScalingMode;

	public GBAEmulatorView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setEmulator(Emulator emulator) {
	}

	public int getScalingMode() {
		return mScalingMode;
	}

	public void setScalingMode(int mode) {
		mScalingMode = mode;
	}

	public void setActualSize(int width, int height) {
	}

	public void setTrackballSensitivity(int sensitivity) {
	}

	public void destroy() {
	}
}
