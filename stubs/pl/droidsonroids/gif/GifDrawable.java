// Stand-in for gif-drawable (pl.droidsonroids.gif), whose GIF decoder is a native Android library:
// shows the GIF's first frame, decoded with BitmapFactory; that one-frame animation completes once it is under way.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, firstFrame(res, id));
    }

    private static Bitmap firstFrame(Resources res, int id) throws IOException {
        Bitmap frame = BitmapFactory.decodeResource(res, id);
        if (frame == null)
            throw new IOException("not a picture: " + res.getResourceName(id));
        return frame;
    }

    /** Tells the listener once, on the main thread, that the animation has completed. */
    public void addAnimationListener(final AnimationListener listener) {
        // gif-drawable calls this after each loop, but here it fires just once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationCompleted();
            }
        });
    }
}
