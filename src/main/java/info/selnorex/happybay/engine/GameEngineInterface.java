/*
 * Connects the app to its emulator cores. It loads the native library once, unpacks core archives
 * and game packages into storage, records installed core versions in preferences, and routes
 * lifecycle, screenshot and save-state calls to the core that is running. getInstance hands out
 * one shared object, and its constructor copies the stored storage path and CPU setting into
 * GameEngineConfig static fields. installEngine checks a core archive's MD5, unpacks it through
 * realInstallEngine and stores its version, which needUpdateEngineLib later compares against.
 * loadRom writes the ROM details and screen metrics into GameEngineConfig, destroys the previous
 * core, then picks or creates the core for the requested type.
 */
package info.selnorex.happybay.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import info.selnorex.appcenter.Md5Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameEngineInterface {
	/**
	 * Shared instance, created on the first getInstance call and kept afterwards, so it holds the
	 * Context passed on that first call.
	 */
	private static GameEngineInterface mInterface = null;
	/**
	 * Core that the pause, resume, destroy, screenshot and state calls go to; it is null until
	 * loadRom picks one, and those forwarding methods skip their call while it is null.
	 */
	private GameEngine mCurrentEngine;
	/**
	 * One field per core type, each created on first use in loadRom and then reused, so switching
	 * back to a type reuses the earlier object rather than building a new one.
	 */
	private NesEngine mNesEngine;
	private MameEngine mMameEngine;
	private SNesEngine mSNesEngine;
	private MdEngine mMdEngine;
	private GBAEngine mGBAEngine;
	
	/**
	 * Later calls return the existing object and ignore their Context argument.
	 */
	public static GameEngineInterface getInstance(Context c) {
		if (mInterface == null) {
			mInterface = new GameEngineInterface(c);
		}
		
		return mInterface;
	}
	
	private Context mCtx;
	private SharedPreferences sPref;
	private SharedPreferences.Editor prefEdit;
	private SaveLoadListener mSaveLoadListener;
	
	/**
	 * 48 * 1024 = 49152 bytes, used both as the read chunk and as the output buffer size when
	 * realInstallEngine unpacks a core archive.
	 */
	public static final int BUFFER_SIZE = 48 * 1024;
	
	public GameEngineInterface(Context c) {
		mCtx = c;
		// System.load takes an absolute path, so the library must already be in the files dir; if
		// it is missing, UnsatisfiedLinkError leaves the constructor and no instance is stored.
		System.load(mCtx.getFilesDir().getAbsolutePath() + "/libzzcsengine.so");
		sPref = mCtx.getSharedPreferences(GameEngineConfig.PREFS_NAME, Activity.MODE_PRIVATE);
		// A single editor is kept for all later writes, and updateEngineVer commits through it.
		prefEdit = sPref.edit();
		// When the keys are absent, the storage path falls back to "/mnt/sdcard" and the CPU
		// setting falls back to 0; both are static fields that other code reads.
		GameEngineConfig.STORAGEPATH = sPref.getString("storage_path", "/mnt/sdcard");
		GameEngineConfig.CPU_FREQ = sPref.getInt("cpufreq", 0);
	}
	
	// engine types: 1 = MAME, 2 = NES, 3 = SNES, 5 = MD, 6 = GBA
	public String getEngineMd5(int engineId) {
		// Returns the expected archive MD5 for each core id, or an empty string for any other id;
		// installEngine skips the hash check when the result is empty.
		if (engineId == 2) {
			return "91fba062b25c62735155e4e02c51c7ba";
		} else if (engineId == 1) {
			return "4e6b1c18021c7ce53e1e846c17c7440e";
		} else if (engineId == 3) {
			return "c0df089fa80bf1a456f6fed38b8a1243";
		} else if (engineId == 5) {
			return "2060a37448ec9ea0caffe0b2d98568d7";
		} else if (engineId == 6) {
			return "d2e444040fd6910ad62286bfd5e14118";
		}
		return "";
	}
	
	/**
	 * Covers the same ids as getEngineZipFilePath, but returns an empty string instead of null for
	 * an unknown id.
	 */
	public String getEngineLocalpath(int engineId) {
		if (engineId == 2) {
			return GameEngineConfig.getEnginePath(2);
		} else if (engineId == 1) {
			return GameEngineConfig.getEnginePath(1);
		} else if (engineId == 3) {
			return GameEngineConfig.getEnginePath(3);
		} else if (engineId == 5) {
			return GameEngineConfig.getEnginePath(5);
		} else if (engineId == 6) {
			return GameEngineConfig.getEnginePath(6);
		}
		return "";
	}
	
	/**
	 * Remote archive name for each core id, or an empty string for an unknown id.
	 */
	public String getEngineRemotePath(int engineId) {
		if (engineId == 2) {
			return "core2.zip";
		} else if (engineId == 1) {
			return "core1.zip";
		} else if (engineId == 3) {
			return "core3.zip";
		} else if (engineId == 5) {
			return "core5.zip";
		} else if (engineId == 6) {
			return "core6.zip";
		}
		return "";
	}
	
	/**
	 * Unpacks the game package at inputPath. It keeps config.xml, which goes to the per-apk dir,
	 * and the ROM entries with the extension for this type whose resolved path stays inside the
	 * target dir. It then creates four empty files named after apkId, deletes the package and
	 * returns true. Any exception returns false and leaves the files already written and the
	 * package in place.
	 */
	public boolean installGame(String apkId, int gameType, String inputPath) {
		if (gameType == 1) {
			try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(inputPath))) {
				// The package file is deleted only after every entry has been written and the
				// marker files exist.
				File f = new File(inputPath);
				if (zipStream != null) {
					ZipEntry ze = null; 
					// An entry that matches neither test keeps an empty target name and is
					// skipped; moving to the next entry discards its data.
					while((ze = zipStream.getNextEntry()) != null){ 
		                String szName = ze.getName(); 
		                String uncompressedFileName = "";
		                
		                // For this type, config.xml goes to the per-apk dir while ROM archives go
		                // to the shared MAME ROM dir.
		                if (szName.equals("config.xml")) {
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		                	uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
		                } else if (szName.endsWith(".zip") && isInsideDir(GameEngineConfig.getMameRomDir(), GameEngineConfig.getMameRomDir() + szName)){
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getMameRomDir());
		    				uncompressedFileName = GameEngineConfig.getMameRomDir() + szName;
		                }
		                
		                if (uncompressedFileName.length() > 0) {
			                File uncompressedFile = new File(uncompressedFileName);
			                // createNewFile does nothing when the file exists; the
			                // FileOutputStream opened next truncates it, so an existing ROM is
			                // overwritten.
			                uncompressedFile.createNewFile(); 
			                // 将文件内容提取到文件系统

			                try (FileOutputStream uncompressedFileOutputStream = new FileOutputStream(uncompressedFile)) {
				                int iNumBytesRead = 0; 
				                byte[] buffer= new byte[4096]; 
				                while(true){ 
				                	// On ZipInputStream, -1 marks the end of the current entry
				                	// rather than the whole archive, so this loop copies exactly
				                	// one entry.
				                	iNumBytesRead = zipStream.read(buffer); 
			                        if(iNumBytesRead == -1){ 
			                            break; 
			                        }else{ 
			                            uncompressedFileOutputStream.write(buffer, 0, iNumBytesRead); 
			                            uncompressedFileOutputStream.flush(); 
			                        } 
				                }
			                }
		                }
					}
					zipStream.close(); 
					
					// Four empty files named after apkId are created in the shared ROM dir;
					// createNewFile leaves any that already exist unchanged.
					File f1 = new File(GameEngineConfig.getMameRomDir() + apkId + ".zip");
					f1.createNewFile();
					File f2 = new File(GameEngineConfig.getMameRomDir() + apkId + ".nes");
					f2.createNewFile();
					File f3 = new File(GameEngineConfig.getMameRomDir() + apkId + ".rom");
					f3.createNewFile();
					File f4 = new File(GameEngineConfig.getMameRomDir() + apkId + ".exe");
					f4.createNewFile();
					
					// The input package is deleted only on this success path.
					if (f.exists()) {
						f.delete();
					}
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		} else if (gameType == 2) {
			// Follows the same flow as type 1, except that .nes entries, config.xml and the four
			// apkId files all go to the per-apk dir.
			try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(inputPath))) {
				File f = new File(inputPath);
				if (zipStream != null) {
					ZipEntry ze = null; 
					while((ze = zipStream.getNextEntry()) != null){ 
		                String szName = ze.getName(); 
		                String uncompressedFileName = "";
		                
		                if (szName.equals("config.xml")) {
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		                	uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
		                } else if (szName.endsWith(".nes") && isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkId), GameEngineConfig.getDefaultZZCSDir(apkId) + szName)){
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		    				uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + szName;
		                }
		                
		                if (uncompressedFileName.length() > 0) {
			                File uncompressedFile = new File(uncompressedFileName);
			                uncompressedFile.createNewFile(); 
			                
			                try (FileOutputStream uncompressedFileOutputStream = new FileOutputStream(uncompressedFile)) {
				                int iNumBytesRead = 0; 
				                byte[] buffer= new byte[4096]; 
				                while(true){ 
				                	iNumBytesRead = zipStream.read(buffer); 
			                        if(iNumBytesRead == -1){ 
			                            break; 
			                        }else{ 
			                            uncompressedFileOutputStream.write(buffer, 0, iNumBytesRead); 
			                            uncompressedFileOutputStream.flush(); 
			                        } 
				                }
			                }
		                }
					}
					zipStream.close(); 
					
					File f1 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".zip");
					f1.createNewFile();
					File f2 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".nes");
					f2.createNewFile();
					File f3 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".rom");
					f3.createNewFile();
					File f4 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".exe");
					f4.createNewFile();
					
					if (f.exists()) {
						f.delete();
					}
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		} else if (gameType == 3) {
			// Follows the same flow, keeping .zip entries in the per-apk dir; the apkId files get
			// the extensions .zip, .nes, .rom and .exe.
			try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(inputPath))) {
				File f = new File(inputPath);
				if (zipStream != null) {
					ZipEntry ze = null; 
					while((ze = zipStream.getNextEntry()) != null){ 
		                String szName = ze.getName(); 
		                String uncompressedFileName = "";
		                
		                if (szName.equals("config.xml")) {
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		                	uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
		                } else if (szName.endsWith(".zip") && isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkId), GameEngineConfig.getDefaultZZCSDir(apkId) + szName)){
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		    				uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + szName;
		                }
		                
		                if (uncompressedFileName.length() > 0) {
			                File uncompressedFile = new File(uncompressedFileName);
			                uncompressedFile.createNewFile(); 
			                
			                try (FileOutputStream uncompressedFileOutputStream = new FileOutputStream(uncompressedFile)) {
				                int iNumBytesRead = 0; 
				                byte[] buffer= new byte[4096]; 
				                while(true){ 
				                	iNumBytesRead = zipStream.read(buffer); 
			                        if(iNumBytesRead == -1){ 
			                            break; 
			                        }else{ 
			                            uncompressedFileOutputStream.write(buffer, 0, iNumBytesRead); 
			                            uncompressedFileOutputStream.flush(); 
			                        } 
				                }
			                }
		                }
					}
					zipStream.close(); 
					
					File f1 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".zip");
					f1.createNewFile();
					File f2 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".nes");
					f2.createNewFile();
					File f3 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".rom");
					f3.createNewFile();
					File f4 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".exe");
					f4.createNewFile();
					
					if (f.exists()) {
						f.delete();
					}
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		} else if (gameType == 5) {
			// Follows the same flow with .zip entries in the per-apk dir, but the second apkId
			// file gets .smc instead of .nes.
			try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(inputPath))) {
				File f = new File(inputPath);
				if (zipStream != null) {
					ZipEntry ze = null; 
					while((ze = zipStream.getNextEntry()) != null){ 
		                String szName = ze.getName(); 
		                String uncompressedFileName = "";
		                
		                if (szName.equals("config.xml")) {
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		                	uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
		                } else if (szName.endsWith(".zip") && isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkId), GameEngineConfig.getDefaultZZCSDir(apkId) + szName)){
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		    				uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + szName;
		                }
		                
		                if (uncompressedFileName.length() > 0) {
			                File uncompressedFile = new File(uncompressedFileName);
			                uncompressedFile.createNewFile(); 
			                
			                try (FileOutputStream uncompressedFileOutputStream = new FileOutputStream(uncompressedFile)) {
				                int iNumBytesRead = 0; 
				                byte[] buffer= new byte[4096]; 
				                while(true){ 
				                	iNumBytesRead = zipStream.read(buffer); 
			                        if(iNumBytesRead == -1){ 
			                            break; 
			                        }else{ 
			                            uncompressedFileOutputStream.write(buffer, 0, iNumBytesRead); 
			                            uncompressedFileOutputStream.flush(); 
			                        } 
				                }
			                }
		                }
					}
					zipStream.close(); 
					
					File f1 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".zip");
					f1.createNewFile();
					File f2 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".smc");
					f2.createNewFile();
					File f3 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".rom");
					f3.createNewFile();
					File f4 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".exe");
					f4.createNewFile();
					
					if (f.exists()) {
						f.delete();
					}
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		} else if (gameType == 6) {
			// Follows the same flow, keeping .gba entries; the apkId files here are .zip, .smc,
			// .rom and .gba.
			try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(inputPath))) {
				File f = new File(inputPath);
				if (zipStream != null) {
					ZipEntry ze = null; 
					while((ze = zipStream.getNextEntry()) != null){ 
		                String szName = ze.getName(); 
		                String uncompressedFileName = "";
		                
		                if (szName.equals("config.xml")) {
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		                	uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
		                } else if (szName.endsWith(".gba") && isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkId), GameEngineConfig.getDefaultZZCSDir(apkId) + szName)){
		                	GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkId));
		    				uncompressedFileName = GameEngineConfig.getDefaultZZCSDir(apkId) + szName;
		                }
		                
		                if (uncompressedFileName.length() > 0) {
			                File uncompressedFile = new File(uncompressedFileName);
			                uncompressedFile.createNewFile(); 
			                
			                try (FileOutputStream uncompressedFileOutputStream = new FileOutputStream(uncompressedFile)) {
				                int iNumBytesRead = 0; 
				                byte[] buffer= new byte[4096]; 
				                while(true){ 
				                	iNumBytesRead = zipStream.read(buffer); 
			                        if(iNumBytesRead == -1){ 
			                            break; 
			                        }else{ 
			                            uncompressedFileOutputStream.write(buffer, 0, iNumBytesRead); 
			                            uncompressedFileOutputStream.flush(); 
			                        } 
				                }
			                }
		                }
					}
					zipStream.close(); 
					
					File f1 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".zip");
					f1.createNewFile();
					File f2 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".smc");
					f2.createNewFile();
					File f3 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".rom");
					f3.createNewFile();
					File f4 = new File(GameEngineConfig.getDefaultZZCSDir(apkId) + apkId + ".gba");
					f4.createNewFile();
					
					if (f.exists()) {
						f.delete();
					}
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		}
		// Types without a branch, such as 0 and 4, return false without opening inputPath.
		return false;
	}
	
	/**
	 * Deletes config.xml from the per-apk dir and the ROM named by romName, not by apkId, with the
	 * extension for this type; for type 1 the ROM is taken from the shared MAME dir. Missing files
	 * are ignored, the apkId marker files stay, and unknown types do nothing.
	 */
	public void removeGame(int gameType, String apkId, String romName) {
		if (gameType == 1) {
			String f1Path = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
			File f1 = new File(f1Path);
			if (f1.exists()) {
				f1.delete();
			}
			
			String f2Path = GameEngineConfig.getMameRomDir() + romName + ".zip";
			File f2 = new File(f2Path);
			if (f2.exists()) {
				f2.delete();
			}
		} else if (gameType == 2) {
			String f1Path = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
			File f1 = new File(f1Path);
			if (f1.exists()) {
				f1.delete();
			}
			
			String f2Path = GameEngineConfig.getDefaultZZCSDir(apkId) + romName + ".nes";
			File f2 = new File(f2Path);
			if (f2.exists()) {
				f2.delete();
			}
		} else if (gameType == 3) {
			String f1Path = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
			File f1 = new File(f1Path);
			if (f1.exists()) {
				f1.delete();
			}
			
			String f2Path = GameEngineConfig.getDefaultZZCSDir(apkId) + romName + ".zip";
			File f2 = new File(f2Path);
			if (f2.exists()) {
				f2.delete();
			}
		} else if (gameType == 5) {
			String f1Path = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
			File f1 = new File(f1Path);
			if (f1.exists()) {
				f1.delete();
			}
			
			String f2Path = GameEngineConfig.getDefaultZZCSDir(apkId) + romName + ".zip";
			File f2 = new File(f2Path);
			if (f2.exists()) {
				f2.delete();
			}
		} else if (gameType == 6) {
			String f1Path = GameEngineConfig.getDefaultZZCSDir(apkId) + "config.xml";
			File f1 = new File(f1Path);
			if (f1.exists()) {
				f1.delete();
			}
			
			String f2Path = GameEngineConfig.getDefaultZZCSDir(apkId) + romName + ".gba";
			File f2 = new File(f2Path);
			if (f2.exists()) {
				f2.delete();
			}
		}
	}
	
	/**
	 * Size constant for each core id, or 0 for an unknown id.
	 */
	public int getEngineSize(int engineId) {
		if (engineId == 2) {
			return GameEngineConfig.ENGINELIBSIZE_NES;
		} else if (engineId == 1) {
			return GameEngineConfig.ENGINELIBSIZE_MAME;
		} else if (engineId == 3) {
			return GameEngineConfig.ENGINELIBSIZE_SNES;
		} else if (engineId == 5) {
			return GameEngineConfig.ENGINELIBSIZE_MD;
		} else if (engineId == 6) {
			return GameEngineConfig.ENGINELIBSIZE_GBA;
		}
		return 0;
	}
	
	/**
	 * Installs a core from its local archive: a missing archive, an unknown id or an MD5 mismatch
	 * returns false before anything is unpacked.
	 */
	public boolean installEngine(int engineId) {
		Md5Handler mHash = new Md5Handler();
		String fileName = getEngineZipFilePath(engineId);
		if (fileName == null) {
			return false;
		}
		
		File f = new File(fileName);
		if (f.exists()) {
			// The hash is checked only when an expected value exists; equalsIgnoreCase lets an
			// uppercase hex digest match the lowercase constant.
			if (getEngineMd5(engineId).length() > 0) {
				String md5 = mHash.md5Calc(f);
				if (!md5.equalsIgnoreCase(getEngineMd5(engineId))) {
					return false;
				}
			}
			// The version is stored only after a successful unpack, so a failed install leaves
			// needUpdateEngineLib returning true for that core.
			boolean bCopySuccess = realInstallEngine(fileName, engineId);
			if (bCopySuccess) {
				updateEngineVer(engineId);
			}
			return bCopySuccess;
		}
		
		return false;
	}
	
	/**
	 * Extracts every archive entry into the app's files dir under /data/data/<package>/files,
	 * except gba_bios.bin, which goes to .zzcs under the storage path. Directory entries are
	 * created with mkdirs, and entries that resolve outside the files dir are skipped. Any
	 * exception is printed and returns false, and files already extracted stay.
	 */
	private boolean realInstallEngine(String engineFileName, int engineId) {
		File file=new File(engineFileName);
		String destDir = "";
		String condDir = "";

		try (InputStream fis=new FileInputStream(file);
				ZipInputStream zis=new ZipInputStream(new BufferedInputStream(fis))) {
			ZipEntry entry;
			int count;
			byte data[]=new byte[BUFFER_SIZE];

			String packname=mCtx.getPackageName();
			destDir="/data/data/" + packname + "/files";
			condDir = GameEngineConfig.getStoragePath() + "/.zzcs";
			while((entry=zis.getNextEntry())!=null){
				if (entry.isDirectory()) {
					// A directory entry whose path resolves outside destDir is skipped rather than
					// created.
					if (!isInsideDir(destDir, destDir+File.separator+entry.getName())) {
						continue;
					}
					File dFile=new File(destDir+File.separator+entry.getName());
					dFile.mkdirs();
					continue;
				}
				
				// the GBA BIOS goes to storage, everything else to the app's files dir
				String destFN = "";
				// Only an entry named exactly gba_bios.bin at the archive root matches, so its
				// path is fixed; condDir is not created here, and if it is missing, opening the
				// output throws and the whole install returns false.
				if (entry.getName().equals("gba_bios.bin")) {
					destFN=condDir+File.separator+entry.getName();
				} else {
					destFN=destDir+File.separator+entry.getName();
					if (!isInsideDir(destDir, destFN)) {
						continue;
					}
				}
				File engineFile = new File(destFN);
				// Deleting first makes the write create a new file instead of truncating the old
				// one in place.
				if (engineFile.exists()) {
					engineFile.delete();
				}
				try (FileOutputStream fos=new FileOutputStream(destFN);
						BufferedOutputStream dest=new BufferedOutputStream(fos,BUFFER_SIZE)) {
					// Reads up to BUFFER_SIZE bytes at a time until this entry ends.
					while((count=zis.read(data,0,BUFFER_SIZE))!=-1){
		                 dest.write(data, 0, count);
					}

					dest.flush();
				}
			}
			zis.close();
			
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * getCanonicalPath resolves "." and ".." segments and symbolic links, and the prefix test
	 * appends a separator. With base /a/roms, the target /a/roms2/x fails because "/a/roms/" is
	 * not its prefix. A canonicalisation IOException reaches the callers' catch blocks, which
	 * return false.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Same paths as getEngineLocalpath, but returns null for an unknown id, which installEngine
	 * checks, so the installed archive and the local path are the same file.
	 */
	private String getEngineZipFilePath(int engineId) {
		if (engineId == 2) {
			return GameEngineConfig.getEnginePath(2);
		} else if (engineId == 1) {
			return GameEngineConfig.getEnginePath(1);
		} else if (engineId == 3) {
			return GameEngineConfig.getEnginePath(3);
		} else if (engineId == 5) {
			return GameEngineConfig.getEnginePath(5);
		} else if (engineId == 6) {
			return GameEngineConfig.getEnginePath(6);
		}
		return null;
	}
	
	/**
	 * True for every type from 0 to 6 and false for any other value.
	 */
	public boolean isGameSupported(int gameType) {
		if (gameType == 0) {
			return true;
		} else if (gameType == 2) {
			return true;
		} else if (gameType == 1) {
			return true;
		} else if (gameType == 3) {
			return true;
		} else if (gameType == 4) {
			return true;
		} else if (gameType == 5) {
			return true;
		} else if (gameType == 6) {
			return true;
		}
		return false;
	}
	
	/**
	 * Always true, so needUpdateEngineLib decides on the stored version alone.
	 */
	public boolean isLibExist(int engineId) {
		return true;
	}
	
	/**
	 * commit writes synchronously; for an unknown id nothing new is put, but commit still runs.
	 */
	private void updateEngineVer(int engineId) {
		if (engineId == 2) {
			prefEdit.putInt("enginever_nes", GameEngineConfig.ENGINELIBVER_NES);
		} else if (engineId == 1) {
			prefEdit.putInt("enginever_mame", GameEngineConfig.ENGINELIBVER_MAME);
		} else if (engineId == 3) {
			prefEdit.putInt("enginever_snes", GameEngineConfig.ENGINELIBVER_SNES);
		} else if (engineId == 5) {
			prefEdit.putInt("enginever_md", GameEngineConfig.ENGINELIBVER_MD);
		} else if (engineId == 6) {
			prefEdit.putInt("enginever_gba", GameEngineConfig.ENGINELIBVER_GBA);
		}
		prefEdit.commit();
	}
	
	/**
	 * A version that was never stored reads as 0, so every listed core reports an update until
	 * installEngine records a version at least equal to its constant; type 0 and unknown types
	 * return false.
	 */
	public boolean needUpdateEngineLib(int gameType) {
		if (gameType == 0) {
			return false;
		} else if (gameType == 2) {
			int nesVer = sPref.getInt("enginever_nes", 0);
			if (nesVer < GameEngineConfig.ENGINELIBVER_NES || !isLibExist(2)) {
				return true;
			}
		} else if (gameType == 1) {
			int mameVer = sPref.getInt("enginever_mame", 0);
			if (mameVer < GameEngineConfig.ENGINELIBVER_MAME || !isLibExist(1)) {
				return true;
			}
		} else if (gameType == 3) {
			int snesVer = sPref.getInt("enginever_snes", 0);
			if (snesVer < GameEngineConfig.ENGINELIBVER_SNES || !isLibExist(3)) {
				return true;
			}
		} else if (gameType == 5) {
			int mdVer = sPref.getInt("enginever_md", 0);
			if (mdVer < GameEngineConfig.ENGINELIBVER_MD || !isLibExist(5)) {
				return true;
			}
		} else if (gameType == 6) {
			int gbaVer = sPref.getInt("enginever_gba", 0);
			if (gbaVer < GameEngineConfig.ENGINELIBVER_GBA || !isLibExist(6)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The Context passed to getInstance is cast to Activity here, so it must be one or this throws
	 * ClassCastException; the results are stored in GameEngineConfig static fields.
	 */
	public void readMetric() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mCtx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		GameEngineConfig.mDpi = dm.densityDpi;
		GameEngineConfig.SCREEN_WIDTH = dm.widthPixels;
		GameEngineConfig.SCREEN_HEIGHT = dm.heightPixels;
	}
	
	/**
	 * Returns null when no core has been loaded.
	 */
	public Bitmap getScreenShot() {
		if (mCurrentEngine != null) {
			return mCurrentEngine.getScreenShot();
		}
		return null;
	}
	
	public void loadState(String szFileName) {
		if (mCurrentEngine != null) {
			mCurrentEngine.loadState(szFileName);
		}
	}
	
	/**
	 * Despite its name, this saves the running core's state to szFileName.
	 */
	public void setState(String szFileName) {
		if (mCurrentEngine != null) {
			mCurrentEngine.saveState(szFileName);
		}
	}
	
	/**
	 * The listener is handed to a core only when loadRom selects it, so setting it after loadRom
	 * affects later loads only.
	 */
	public void setSaveLoadListener(SaveLoadListener l) {
		mSaveLoadListener = l;
	}
	
	/**
	 * Records the ROM details in GameEngineConfig, then switches cores and returns the view from
	 * the new core's loadGame. For a romType without a branch, the previous core is still
	 * destroyed and null is returned.
	 */
	public View loadRom(String apkId, String romName, int romType, int controllerType) {
		readMetric();
		GameEngineConfig.mControllerType = controllerType;
		GameEngineConfig.mRomName = romName;
		GameEngineConfig.mRomType = romType;
		GameEngineConfig.mApkId = apkId;
		
		//read user setting
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Reads the performance option from the default preferences, not from the file opened in
		// the constructor, and falls back to the default constant.
		GameEngineConfig.PERFORMANCE_OPTION = settings.getString("performance_options", GameEngineConfig.PERFORMANCE_OPTION_DEFAULT);
		
		// If the same type is loaded again, this destroys the same cached object whose loadGame is
		// called next.
		if (mCurrentEngine != null) {
			mCurrentEngine.destroy();
		}
		View v = null;
		if (romType == 2) {
			if (mNesEngine == null) {
				mNesEngine = new NesEngine(mCtx);
			}
			mCurrentEngine = mNesEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			v = mCurrentEngine.loadGame();
		} else if (romType == 1) {
			// This branch does not pass the save/load listener to the core.
			if (mMameEngine == null) {
				mMameEngine = new MameEngine(mCtx);
			}
			mCurrentEngine = mMameEngine;
			v = mCurrentEngine.loadGame();
		} else if (romType == 3) {
			if (mSNesEngine == null) {
				mSNesEngine = new SNesEngine(mCtx);
			}
			mCurrentEngine = mSNesEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			v = mCurrentEngine.loadGame();
		} else if (romType == 5) {
			if (mMdEngine == null) {
				mMdEngine = new MdEngine(mCtx);
			}
			mCurrentEngine = mMdEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			v = mCurrentEngine.loadGame();
		} else if (romType == 6) {
			if (mGBAEngine == null) {
				mGBAEngine = new GBAEngine(mCtx);
			}
			mCurrentEngine = mGBAEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			v = mCurrentEngine.loadGame();
			Log.i("ZZCS", " run gba engine ********* " + v);
		}
		return v;
	}
	
	public void enableSound() {
		// Sound is controlled only through this static flag; no core is called.
		GameEngineConfig.mHasSound = true;
	}
	
	public void disableSound() {
		GameEngineConfig.mHasSound = false;
	}
	
	public void onPause() {
		if (mCurrentEngine != null) {
			mCurrentEngine.pause();
		}
	}
	
	public void onResume() {
		// The flag is set even when no core is loaded.
		GameEngineConfig.mEraseFrame = true;
		if (mCurrentEngine != null) {
			mCurrentEngine.resume();
		}
	}
	
	public void onDestroy() {
		if (mCurrentEngine != null) {
			mCurrentEngine.destroy();
		}
	}
	
	public void loadKeyboardSettings() {
		// Calls through mCurrentEngine without a null check, so it must follow a loadRom that
		// selected a core.
		mCurrentEngine.loadKeyboardSettings(mCtx);
	}
}
