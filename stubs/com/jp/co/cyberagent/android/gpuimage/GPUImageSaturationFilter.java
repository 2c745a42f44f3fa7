// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the saturation adjustment (1 = unchanged).
package com.jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float saturation;

    public GPUImageSaturationFilter() {
        this(1.0f);
    }

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
