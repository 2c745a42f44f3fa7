/*
 * Builds a signed query string. Parameter names are sorted, and each name with its raw value is
 * appended to the signing text between the app key and the secret, while the query carries them
 * URL-encoded. The result starts with appkey and sign, then each pair with a leading '&'.
 */
package com.pelrinor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

/**
 * Signs requests of the DianPing open API: sign = upper-case hex SHA-1 of
 * appkey + every parameter name and value sorted by name + secret.
 */
public class DianPingAPITool {

	public static String getQueryString(String appKey, String secret, Map<String, String> paramMap) {
		String[] keys = paramMap.keySet().toArray(new String[paramMap.size()]);
		// Sorting makes the signature independent of the map's iteration order.
		Arrays.sort(keys);
		StringBuilder signSource = new StringBuilder(appKey);
		StringBuilder query = new StringBuilder();
		for (String key : keys) {
			signSource.append(key).append(paramMap.get(key));
			try {
				query.append('&').append(key).append('=').append(URLEncoder.encode(paramMap.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Java always provides UTF-8, so this is not expected to happen.
				throw new IllegalStateException(e);
			}
		}
		signSource.append(secret);
		return "appkey=" + appKey + "&sign=" + sha1(signSource.toString()) + query;
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02X turns a signed byte into two upper-case hex digits, e.g. -1 becomes FF.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
