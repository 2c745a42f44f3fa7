// Stand-in for the UpYun form-upload SDK (com.upyun.api), the picture host: uploads the file to the backend replacement's
// picture store, an HTTP PUT of its bytes to <base>/<save key>, base from the system property "snack.upyun"
// (default http://127.0.0.1:8787/upyun). Answers the picture's path ("/" + save key), as UpYun does.
package com.upyun.api;

import android.util.Base64;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader {

    /** {@code listener}, a progress listener in UpYun, is not used. */
    public static String upload(String policy, String signature, String bucket, String filePath, Object listener) throws Exception {
        String saveKey = new JSONObject(new String(Base64.decode(policy, Base64.DEFAULT), "UTF-8")).getString("save-key");
        String path = saveKey.startsWith("/") ? saveKey : "/" + saveKey;
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("snack.upyun", "http://127.0.0.1:8787/upyun") + path).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            InputStream in = new FileInputStream(filePath);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("upload of " + path + " refused: HTTP " + code);
            return path;
        } finally {
            connection.disconnect();
        }
    }
}
