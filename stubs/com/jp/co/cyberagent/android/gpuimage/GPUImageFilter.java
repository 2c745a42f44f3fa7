// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the base of the filters.
package com.jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    /**
     * This does nothing here, while GPUImage's destroy deletes the filter's GL program.
     */
    public void destroy() {
    }
}
