// Stand-in for Android-wheel (kankan.wheel.widget, with the app's local WheelView.initData): told when the wheel starts and stops turning.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
