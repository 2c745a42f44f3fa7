/*
 * Backs an Android photo grid: the constructor sorts the given list and keeps it, getView fills
 * one recycled cell per item, and a tap on a cell toggles that item's selection. Selection is kept
 * in three places that the click handler updates together: the item's isSelected flag, the
 * selectTotal counter and the path-keyed map. When a TextCallback is set, each change reports the
 * new count, and a tap on an unselected item once maxSelNum items are chosen reports -1.
 * Thumbnails load through AQuery, which may show a default photo instead when loading is deferred.
 */
package com.drameto.snack.album;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.drameto.snack.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private Context context;
    private BitmapCache cache;
    /**
     * Keyed by image path; each SelPath id is the value selectTotal had when the item was picked,
     * so the first pick gets 0 and the second gets 1.
     */
    public Map<String, SelPath> map = new HashMap<String, SelPath>();

    private List<ImageItem> dataList;
    private TextCallback textcallback = null;
    private int selectTotal = 0;
    private int maxSelNum = 1;

    @SuppressWarnings("deprecation")
    public ImageGridAdapter(Context context, List<ImageItem> list, int maxNum) {
        // Collections.sort reorders the caller's list in place, so the caller sees the same order
        // as the grid.
        Collections.sort(list, new DateCompareAble());
        maxSelNum = maxNum;
        this.context = context;
        dataList = list;
        ((Activity) context).runOnUiThread(new Runnable() {
            // runOnUiThread runs this at once when the constructor is already on the UI thread and
            // otherwise posts it, so cache can still be null just after construction; context must
            // be an Activity for the cast to work.
            public void run() {
                cache = new BitmapCache();
            }
        });
    }

    public void setTextCallback(TextCallback listener) {
        textcallback = listener;
    }

    private BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
        @Override
        public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
            // Drops the result unless the ImageView's tag still equals the path passed as the
            // first param, because a recycled cell may have been rebound to another image since
            // the load started.
            if (imageView == null || bitmap == null) {
                Log.e(TAG, "callback, bmp null");
                return;
            }
            String url = (String) params[0];
            if (url != null && url.equals((String) imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            } else {
                Log.e(TAG, "callback, bmp not match");
            }
        }
    };

    public class SelPath {
        public int id;
        public String path;
    }

    public interface TextCallback {
        void onListen(int count);
    }

    public int getSelectTotal() {
        return selectTotal;
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list gives an empty grid rather than an exception.
        if (dataList != null) {
            count = dataList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // Holder is stored as the view's tag so recycled cells skip the findViewById lookups.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(context, R.layout.item_image_grid, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.image);
            holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final ImageItem item = dataList.get(position);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Cells are square at a third of the display width, so a 1080-pixel-wide display gives 360
        // by 360 cells.
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(display.getWidth() / 3, display.getWidth() / 3);
        holder.iv.setLayoutParams(imgParams);
        // The tag holds the path so a load that finishes late can be matched against the cell's
        // current image.
        holder.iv.setTag(item.imagePath);

        AQuery aQuery = new AQuery(convertView);
        Bitmap preset = aQuery.getCachedImage(R.drawable.default_photo);
        // When shouldDelay says to defer this position, the cached default photo is shown;
        // otherwise the file loads with memory and file caching at target width 300.
        if (aQuery.shouldDelay(position, convertView, parent, item.imagePath)) {
            aQuery.id(holder.iv).image(preset);
        } else {
            aQuery.id(holder.iv).image(item.imagePath, true, true, 300, 0, null, -2);
        }

        final Holder tempHolder = holder;
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = dataList.get(position).imagePath;
                // With maxSelNum 3 and selectTotal 2, tapping an unselected item selects it and
                // reports 3; the next tap on another unselected item goes to the branch below and
                // reports -1.
                if (selectTotal < maxSelNum) {
                    item.isSelected = !item.isSelected;
                    if (item.isSelected) {
                        tempHolder.selected.setImageResource(R.drawable.tick);
                        SelPath sPath = new SelPath();
                        // The id is taken before the increment, so it is zero-based.
                        sPath.id = selectTotal;
                        sPath.path = path;
                        selectTotal++;
                        if (textcallback != null) {
                            textcallback.onListen(selectTotal);
                        }
                        map.put(path, sPath);
                    } else {
                        tempHolder.selected.setImageResource(0);
                        selectTotal--;
                        if (textcallback != null) {
                            textcallback.onListen(selectTotal);
                        }
                        map.remove(path);
                    }
                } else if (selectTotal >= maxSelNum) {
                    if (item.isSelected == true) {
                        item.isSelected = !item.isSelected;
                        tempHolder.selected.setImageResource(0);
                        selectTotal--;
                        if (textcallback != null) {
                            textcallback.onListen(selectTotal);
                        }
                        map.remove(path);
                    } else if (textcallback != null) {
                        // -1 signals that the selection limit has been reached
                        textcallback.onListen(-1);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Per-cell view references, reused as long as the cell is recycled.
     */
    class Holder {
        private ImageView iv;
        private ImageView selected;
    }

    /**
     * Orders images newest first by file modification time; missing files sort to the front.
     */
    private class DateCompareAble implements Comparator<ImageItem> {

        @Override
        public int compare(ImageItem imageItem1, ImageItem imageItem2) {
            File f1 = new File(imageItem1.imagePath);
            File f2 = new File(imageItem2.imagePath);
            Long t1;
            Long t2;
            // A missing file gets Long.MAX_VALUE, which ranks it as newer than any real timestamp.
            if (f1.exists())
                t1 = f1.lastModified();
            else
                t1 = Long.MAX_VALUE;
            if (f2.exists())
                t2 = f2.lastModified();
            else
                t2 = Long.MAX_VALUE;
            // The operands are swapped for descending order: with t1 at 200 and t2 at 100 the
            // result is negative, so the first item sorts ahead.
            return t2.compareTo(t1);
        }
    }
}
