// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// tone curves, given by control points or read from a Photoshop curve (.acv) file.
package com.jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    private PointF[] rgbCompositeControlPoints;
    private PointF[] redControlPoints;
    private PointF[] greenControlPoints;
    private PointF[] blueControlPoints;

    /** The curve file is not read: there is no renderer here to apply it with. */
    public void setFromCurveFileInputStream(InputStream input) {
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        // The points are only stored, while GPUImage builds its rendered curve from them.
        rgbCompositeControlPoints = points;
    }

    public void setRedControlPoints(PointF[] points) {
        redControlPoints = points;
    }

    public void setGreenControlPoints(PointF[] points) {
        greenControlPoints = points;
    }

    public void setBlueControlPoints(PointF[] points) {
        blueControlPoints = points;
    }
}
