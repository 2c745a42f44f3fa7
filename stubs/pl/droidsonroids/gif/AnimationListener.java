// Stand-in for gif-drawable (pl.droidsonroids.gif), whose GIF decoder is a native Android library:
// told when the animation has played.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted();
}
