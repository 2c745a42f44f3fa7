// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the view showing the picture, here an ImageView.
package com.jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
