/*
 * Stand-in for the emulator core, which is outside code (native cores for GBA, NES, SNES, MD and
 * MAME). It runs no game. It holds what the engines hand it (the core's name, the ROM, the key
 * state and the options) and saves that state to a file and restores it, so that every call
 * the engines make has a real effect.
 */
package com.gbaemu;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Emulator {
	private final String mCore;
	private String mRomPath = "";
	private int mKeyStates;
	private final Properties mOptions = new Properties();

	private Emulator(String core) {
		mCore = core;
	}

	public static Emulator createInstance(Context ctx, String core) {
		return new Emulator(core);
	}

	public void setOption(String name, boolean value) {
		mOptions.setProperty(name, String.valueOf(value));
	}

	// The stand-in runs no frames, so pausing and resuming have nothing to stop or start.
	public void pause() {
	}

	public void resume() {
	}

	public boolean loadBIOS(String path) {
		return readable(path);
	}

	public boolean loadROM(String path) {
		if (!readable(path))
			return false;
		mRomPath = path;
		return true;
	}

	public void unloadROM() {
		mRomPath = "";
	}

	public void setKeyStates(int keyStates) {
		mKeyStates = keyStates;
	}

	/** Writes the core, the ROM it holds, the key state and the options to path. */
	public boolean saveState(String path) {
		Properties state = new Properties();
		for (String name : mOptions.stringPropertyNames())
			state.setProperty("option." + name, mOptions.getProperty(name));
		state.setProperty("core", mCore);
		state.setProperty("rom", mRomPath);
		state.setProperty("keys", String.valueOf(mKeyStates));
		try {
			OutputStream os = new FileOutputStream(path);
			try {
				state.store(os, "emulator state");
			} finally {
				os.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Restores a state that saveState wrote for this core. */
	public boolean loadState(String path) {
		Properties state = new Properties();
		try {
			InputStream is = new FileInputStream(path);
			try {
				state.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return false;
		}
		if (!mCore.equals(state.getProperty("core")))
			return false;
		mRomPath = state.getProperty("rom", "");
		mKeyStates = Integer.parseInt(state.getProperty("keys", "0"));
		mOptions.clear();
		for (String name : state.stringPropertyNames())
			if (name.startsWith("option."))
				mOptions.setProperty(name.substring("option.".length()), state.getProperty(name));
		return true;
	}

	private static boolean readable(String path) {
		try {
			Files.readAllBytes(Paths.get(path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
