// Stand-in for the UpYun form-upload SDK (com.upyun.api.utils): the upload policy (base64 JSON with bucket, expiry and
// save key) and its signature (MD5 hex of "policy&secret").
package com.upyun.api.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpYunUtils {

    public static String makePolicy(String saveKey, long expiration, String bucket) throws JSONException, UnsupportedEncodingException {
        JSONObject policy = new JSONObject();
        policy.put("bucket", bucket);
        policy.put("expiration", expiration);
        policy.put("save-key", saveKey);
        return Base64.encodeToString(policy.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String signature(String source) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8")))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
