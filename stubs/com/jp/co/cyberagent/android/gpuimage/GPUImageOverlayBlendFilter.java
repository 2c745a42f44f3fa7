// Stand-in for GPUImage (com.jp.co.cyberagent.android.gpuimage, a repackaged copy), an OpenGL ES renderer that the JVM lacks:
// the overlay blend.
package com.jp.co.cyberagent.android.gpuimage;

public class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {
}
