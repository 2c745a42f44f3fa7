// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a picture to share, given by URL or path, bitmap or file.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage {
    public int MAX_WIDTH = 768;
    public int MAX_HEIGHT = 1024;
    public final String url;
    public final Bitmap bitmap;
    public final File file;

    public UMImage(Context context, String url) {
        this(url, null, null);
    }

    public UMImage(Context context, Bitmap bitmap) {
        this(null, bitmap, null);
    }

    public UMImage(Context context, File file) {
        this(null, null, file);
    }

    private UMImage(String url, Bitmap bitmap, File file) {
        this.url = url;
        this.bitmap = bitmap;
        this.file = file;
    }
}
