// Stand-in for Android-wheel (kankan.wheel.widget, with the app's local WheelView.initData): the base of the app's adapters,
// whose items are a layout with a TextView showing getItemText(index).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private final int itemResource;
    private int itemTextResource;

    /** {@code itemResource}: the item layout (0: a bare TextView); {@code itemTextResource}: the TextView's id in it (0: the layout itself). */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    protected void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(parent);
        TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        text.setText(getItemText(index));
        return view;
    }

    /** A blank item, to fill the wheel before its first and after its last item. */
    public View getEmptyItem(ViewGroup parent) {
        View view = newView(parent);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    private View newView(ViewGroup parent) {
        return itemResource == 0 ? new TextView(context) : LayoutInflater.from(context).inflate(itemResource, parent, false);
    }
}
