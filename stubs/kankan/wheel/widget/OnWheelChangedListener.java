// Stand-in for Android-wheel (kankan.wheel.widget, with the app's local WheelView.initData): told when the wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
