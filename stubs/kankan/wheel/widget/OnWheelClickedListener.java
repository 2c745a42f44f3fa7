// Stand-in for Android-wheel (kankan.wheel.widget, with the app's local WheelView.initData): told when an item of the wheel is tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
