// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the brightness adjustment.
package com.jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }
}
