/*
 * Process-wide static settings and helpers shared by the engines: the current game's ids, surface
 * and screen metrics, sound and erase flags, performance and D-pad choices, and the library file
 * names per game type. Paths are built from getStoragePath, which rechecks STORAGEPATH on every
 * call and uses it when it exists and is writable, so reassigning STORAGEPATH moves every path
 * derived from it; getRootPath instead always uses the platform external storage directory. Image
 * loads go through two caches keyed by id, and all state is static, so every engine in the process
 * sees the same values.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class GameEngineConfig
{


	// in some phones, sd card storage doesn't locate at /sdcard
	public static String STORAGEPATH = "/mnt/sdcard";
	
	public static int CPU_FREQ = 0;
	
	public static  int mSurfaceWidth;
	public static  int mSurfaceHeight;
	public static  int mSurfaceLeft;
	public static  int mSurfaceTop;
	
	
	// 线程调度优先级
	public static String PERFORMANCE_OPTION_DEFAULT = "performance1";
	public static String PERFORMANCE_OPTION_HIGHTHREADPRIORITY = "performance2";
	public static String PERFORMANCE_OPTION_USEOLDCORE = "performance3";
	/**
	 * Compared by equals in updateThreadPriority; only the high-thread-priority value changes
	 * behaviour there.
	 */
	public static String PERFORMANCE_OPTION = PERFORMANCE_OPTION_DEFAULT;
	
	
	// 虚拟方向键类型
	public static String DPAD_OPTION_JOYSTICK = "dpad1";
	public static String DPAD_OPTION_DPAD_EIGHTWAYS = "dpad2";
	public static String DPAD_OPTION_DPAD_FOURWAYS = "dpad3";
	public static String DPAD_OPTION = DPAD_OPTION_JOYSTICK;


	/** The name of the SharedPreferences */
	public static final String PREFS_NAME = "appcenter_prefs";
	
	//app center game id
	public static String mApkId;
	/**
	 * GBAEngine builds its ROM path from mApkId and mRomName, so both must be set before loadGame.
	 */
	public static String mRomName;
	public static int mRomType;
	
	// screen resolution
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	
	public static Matrix mMatrix = new Matrix();
	
	/**
	 * Set to true by the GBA keypad's scale button.
	 */
	public static boolean mEraseFrame = true;
	public static float mDpi = 240;
	
	public static boolean mHasSound = true;
	public static int mControllerType = 0;
	
	//Game Type
	public static final int GAMETYPE_APK = 0;
	/**
	 * These type values are what getEnginePath and updateThreadPriority switch on; GAMETYPE_APK
	 * and GAMETYPE_FLASH have no library path.
	 */
	public static final int GAMETYPE_MAME = 1;
	public static final int GAMETYPE_NES = 2;
	public static final int GAMETYPE_SNES = 3;
	public static final int GAMETYPE_FLASH = 4;
	public static final int GAMETYPE_MD = 5;
	public static final int GAMETYPE_GBA = 6;
	
	//ENGINE LIB NAME
	public static final String ENGINELIBREMOTEPATH_MAME = "core1.zip";
	/**
	 * Each core has a remote file name, a size, a version and an MD5 string; getEnginePath uses
	 * only the file names.
	 */
	public static final int ENGINELIBSIZE_MAME = 3627822;
	public static final int ENGINELIBVER_MAME = 1;
	public static final String ENGINELIBMD5_MAME = "4e6b1c18021c7ce53e1e846c17c7440e";
	
	public static final String ENGINELIBREMOTEPATH_NES = "core2.zip";
	public static final int ENGINELIBSIZE_NES = 254077;
	public static final int ENGINELIBVER_NES = 1;
	public static final String ENGINELIBMD5_NES = "91fba062b25c62735155e4e02c51c7ba";
	
	public static final String ENGINELIBREMOTEPATH_SNES = "core3.zip";
	public static final int ENGINELIBSIZE_SNES = 999249;
	public static final int ENGINELIBVER_SNES = 1;
	public static final String ENGINELIBMD5_SNES = "c0df089fa80bf1a456f6fed38b8a1243";
	
	public static final String ENGINELIBREMOTEPATH_MD = "core5.zip";
	public static final int ENGINELIBSIZE_MD = 124129;
	public static final int ENGINELIBVER_MD = 10;
	public static final String ENGINELIBMD5_MD = "2060a37448ec9ea0caffe0b2d98568d7";
	
	public static final String ENGINELIBREMOTEPATH_GBA = "core6.zip";
	public static final int ENGINELIBSIZE_GBA = 346607;
	public static final int ENGINELIBVER_GBA = 1;
	public static final String ENGINELIBMD5_GBA = "d2e444040fd6910ad62286bfd5e14118";
	
	// Cache for game loading
	private static HashMap<String, SoftReference<Drawable>> engineImageCache =
		new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Drawables are held softly and bitmaps weakly; weak referents can be cleared at any
	 * collection while soft ones are usually kept until memory runs low, so bitmaps are reread
	 * from disk more often.
	 */
	private static HashMap<String, WeakReference<Bitmap>> engineBitmapCache
		= new HashMap<String, WeakReference<Bitmap>>();
	
	//path of engine lib
	public static String getEnginePath(int type)
	{
		// For example GAMETYPE_NES with storage "/mnt/sdcard" gives "/mnt/sdcard/.zzcs/core2.zip";
		// an unknown type gives "".
		String engineResPath = getStoragePath() + "/.zzcs";
		String path = null;
		switch(type)
		{
		case GameEngineConfig.GAMETYPE_MAME:
			path = engineResPath + "/" + ENGINELIBREMOTEPATH_MAME;
			break;
			
		case GameEngineConfig.GAMETYPE_NES:
			path = engineResPath + "/" + ENGINELIBREMOTEPATH_NES;
			break;
			
		case GameEngineConfig.GAMETYPE_SNES:
			path = engineResPath + "/" + ENGINELIBREMOTEPATH_SNES;
			break;
			
		case GameEngineConfig.GAMETYPE_MD:
			path = engineResPath + "/" + ENGINELIBREMOTEPATH_MD;
			break;
			
		case GameEngineConfig.GAMETYPE_GBA:
			path = engineResPath + "/" + ENGINELIBREMOTEPATH_GBA;
			break;
			
		default:
			path = "";
			break;
		}
		
		return path;
	}

	// load drawable
	public static Drawable loadDrawable(Context ctx, String drawableId) {
		// A cached entry whose referent was collected falls through to the file load, and the new
		// drawable replaces that entry.
		Drawable img = null;

		if (engineImageCache.containsKey(drawableId)) {
			SoftReference<Drawable> ref = engineImageCache.get(drawableId);
			img = ref.get();
			if (img != null)
				return img;
		}

		// Drawable not in cache, load from file
		String filename = getInputResDir(ctx) + "/" + drawableId+".png";

		Bitmap bitmap = BitmapFactory.decodeFile(filename);

		img = new BitmapDrawable(bitmap);
		engineImageCache.put(drawableId, new SoftReference<Drawable>(img));

		return img;
	}

	// load bitmap
	public static Bitmap loadBitmap(Context ctx, String bitmapId) {
		// BitmapFactory.decodeFile returns null when the file can't be decoded; that null is
		// cached and returned, and since its reference then yields null, the next call reads the
		// file again.
		Bitmap bitmap = null;

		if (engineBitmapCache.containsKey(bitmapId)) {
			WeakReference<Bitmap> ref = engineBitmapCache.get(bitmapId);
			bitmap = ref.get();
			if (bitmap != null)
				return bitmap;
		}

		// Bitmap not in cache, load from file
		String filename = getInputResDir(ctx) + "/" + bitmapId+".png";

		bitmap = BitmapFactory.decodeFile(filename);
		engineBitmapCache.put(bitmapId, new WeakReference<Bitmap>(bitmap));

		return bitmap;
	}
	
	/**
	 * Touch-control images are read from here as "<id>.png".
	 */
	public static String getInputResDir(Context ctx)
	{
		return getStoragePath()+"/.zzcs/inputs";
	}
	
	/**
	 * Only getCanonicalPath throws the IOException caught here, and then the result is "/sdcard".
	 */
	public static String getStoragePath()
	{
        String res_dir = "";

		try
		{
			File sdcard_file = new File(STORAGEPATH);
			
			if ( sdcard_file.exists() && sdcard_file.canWrite() ) {
				res_dir = STORAGEPATH;
			} else {
				res_dir = Environment.getExternalStorageDirectory()
						.getCanonicalPath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			res_dir = "/sdcard";
		}
		
		return res_dir;
	}
	
	/**
	 * Unlike getStoragePath this ignores STORAGEPATH and ends with a trailing slash.
	 */
	public static String getRootPath()
	{
        String res_dir = "";

		try
		{
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.zzcs/";
		} catch (IOException e) {
			e.printStackTrace();
			res_dir = "/sdcard/.zzcs/";
		}
		
		return res_dir;
	}

    public static String getMameRomDir() {
        return getStoragePath() + "/.zzcs/roms/mame/";
    }

	// games resource dir
	public static String PKGNAME_INCENTER = "romdynamictest";
    /**
     * Both overloads end with "/", so a file name can be appended directly, as GBAEngine does.
     */
    public static String getDefaultZZCSDir() {
        return getStoragePath() + "/.zzcs/roms/" + PKGNAME_INCENTER + "/";
    }

	 public static String getDefaultZZCSDir(String apkid) {
        return getStoragePath() + "/.zzcs/roms/" + apkid + "/";
    }

	/**
	 * Returns true only when the directory was absent and mkdirs created it; an existing directory
	 * and a failed creation both return false.
	 */
	public static boolean ensureROMsDir(String roms_dir)
	{
		File res_dir = new File(roms_dir);

		boolean ret;

		if (!res_dir.exists()) {
			if (!res_dir.mkdirs()) {
				ret = false;
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		return ret;

	}

	public static String getGBABiosPath()
	{
		return getStoragePath()+"/.zzcs/gba_bios.bin";
	}

	/**
	 * Sets the priority of the calling thread: URGENT_AUDIO only for MAME, SNES and MD under the
	 * high-priority option, DISPLAY in every other case, so NES and GBA get DISPLAY under any
	 * option.
	 */
	public static void updateThreadPriority(int gametype)
	{
		if(PERFORMANCE_OPTION.equals(PERFORMANCE_OPTION_HIGHTHREADPRIORITY))
		{
			if(gametype == GAMETYPE_MAME || gametype == GAMETYPE_SNES || gametype == GAMETYPE_MD)
			{
				//set thread priority
		    	Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			}
			else
			{
				//set thread priority
		    	Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			}
		}
		else
		{
			//set thread priority
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		}
	}
}
