// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the contrast adjustment.
package com.jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {
    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }
}
