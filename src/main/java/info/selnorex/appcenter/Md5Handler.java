/*
 * Hashes a file with MD5, reading it 8 KB at a time so the whole file is never held in memory, and
 * renders the 16-byte digest as 32 hex characters.
 */
package info.selnorex.appcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Handler {

	/**
	 * The file's MD5 as lower-case hex, or "" when the file can't be read.
	 */
	public String md5Calc(File f) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(f);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					md.update(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff keeps a negative byte such as -1 from sign-extending, so it
				// prints as "ff" and not "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			return "";
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
