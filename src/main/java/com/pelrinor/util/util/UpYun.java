/*
 * Uploads files by streaming them in an HTTP PUT to the store URL plus the remote path, with a
 * signed Authorization header. writeFile signs the method, bucket path, date, length and the
 * password's MD5, sends any Content-MD5 given earlier to setContentMD5, and reports success for
 * any 2xx status. The static md5(File) gives a lower-case hex digest that can be passed to
 * setContentMD5.
 */
package com.pelrinor.util.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Client of the picture store: a file is uploaded as an HTTP PUT of its bytes
 * to the store's address + the remote path (system property snack.upyun).
 */
public class UpYun {

	/**
	 * Read once when the class loads, with a default when the property is unset.
	 */
	private static final String STORE_URL = System.getProperty("snack.upyun", "http://127.0.0.1:8787/upyun");

	private String bucketName;
	private String userName;
	private String password;
	/**
	 * Applies to one upload only: writeFile clears it in its finally block, whether the upload
	 * succeeds or fails.
	 */
	private String contentMD5;

	public UpYun(String bucketName, String userName, String password) {
		this.bucketName = bucketName;
		this.userName = userName;
		this.password = password;
	}

	/** MD5 the store checks the next upload against */
	public void setContentMD5(String contentMD5) {
		this.contentMD5 = contentMD5;
	}

	/** uploads file to remotePath ("/dir/name.jpg"); true when the store took it */
	public boolean writeFile(String remotePath, File file, boolean auto) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(STORE_URL + remotePath).openConnection();
		try {
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode((int) file.length());
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Asks the store to create missing directories when auto is true.
			conn.setRequestProperty("Mkdir", String.valueOf(auto));
			// UpYun's signature: md5 of method&/bucket/path&date&length&md5(password)
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			// The date is formatted in GMT with US names, and the same string goes into both the
			// header and the signature.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String date = format.format(new Date());
			// Example: bucket pics, path /a/b.jpg and 1000 bytes sign the text
			// PUT&/pics/a/b.jpg&<date>&1000&<password MD5>, whose MD5 becomes the sign.
			String sign = md5("PUT&/" + bucketName + remotePath + "&" + date + "&" + file.length() + "&" + md5(password));
			conn.setRequestProperty("Date", date);
			conn.setRequestProperty("Authorization", "UpYun " + userName + ":" + sign);
			if (contentMD5 != null) {
				conn.setRequestProperty("Content-MD5", contentMD5);
			}
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			} finally {
				in.close();
				out.close();
			}
			// Reading the response code waits for the store's answer.
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} finally {
			contentMD5 = null;
			conn.disconnect();
		}
	}

	public static String md5(File file) throws IOException {
		MessageDigest digest = newMD5();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				digest.update(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		return hex(digest.digest());
	}

	private static String md5(String text) {
		// getBytes() uses the platform's default charset, so non-ASCII text is hashed in that
		// encoding.
		return hex(newMD5().digest(text.getBytes()));
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02x gives two lower-case hex digits per byte, e.g. 10 becomes 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
