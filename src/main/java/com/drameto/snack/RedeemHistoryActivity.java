/*
 * Shows the user's redeem records in a list. On creation the activity wires the back button,
 * attaches an adapter to the list view and requests page one of the records from the server with
 * the user's auth token. The ajax callback replaces the shared records list and notifies the
 * adapter, or shows a short warning popup on failure. The adapter reads that same records field on
 * every count and row bind, so the list redraws from whatever list the callback last stored.
 */
package com.drameto.snack;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.RedeemRecord;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryActivity extends _AbstractActivity {
    /**
     * Created in init before any data arrives; getView relies on records holding at least getCount
     * entries.
     */
    private RedeemHistoryAdapter adapter;
    /**
     * Starts empty so the list shows zero rows until a request succeeds; the callback reassigns
     * this field rather than filling the list in place.
     */
    private List<RedeemRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_history);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        init();
    }

    private void init() {
        adapter = new RedeemHistoryAdapter();
        cQuery.id(R.id.lvRedeemHistory).adapter(adapter);

        // The dialog is hidden as the first step of the callback, so it closes on every outcome,
        // including a null response.
        showLoadingDialog();
        // The logged URL masks the token, while the request on the next line appends the real one;
        // only page one is ever requested.
        Log.i(getClass().getName(), "url: " + ResourceTaker.getRedeemRecords() + "?auth_token=***&page=1");
        cQuery.ajax(ResourceTaker.getRedeemRecords() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&page=1", JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideLoadingDialog();
                if (object != null) {
                    try {
                        // Any result_code other than 1 shows the server's error_msg; if that key
                        // is absent, getString throws and the catch shows the generic refresh
                        // error instead.
                        if (object.getInt("result_code") == 1) {
                            // notifyDataSetChanged is needed because the adapter has no other
                            // signal that the field now points to a new list.
                            records = new ResourceTaker(RedeemHistoryActivity.this).generateRedeemRecords(object.getJSONArray("records"));
                            adapter.notifyDataSetChanged();
                        } else {
                            new CustomPopupNoButton(RedeemHistoryActivity.this)
                                    .setContent(object.getString("error_msg"))
                                    .setIcon(R.drawable.warning)
                                    .show(1500);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new CustomPopupNoButton(RedeemHistoryActivity.this)
                                .setContent(getString(R.string.circle_refresh_error))
                                .setIcon(R.drawable.warning)
                                .show(1500);
                    }
                } else {
                    // Reached when the callback receives no JSON object, and shows the same
                    // generic error as a parse failure.
                    new CustomPopupNoButton(RedeemHistoryActivity.this)
                            .setContent(getString(R.string.circle_refresh_error))
                            .setIcon(R.drawable.warning)
                            .show(1500);
                }
            }
        });
    }

    /**
     * Declared as an inner class so that it reads the activity's records field directly instead of
     * keeping its own copy.
     */
    class RedeemHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Holder pattern: child views are looked up once per inflated row and kept in the
            // row's tag, so recycled rows skip the findViewById calls.
            ViewHolder viewHolder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_redeem_history, null, false);
                viewHolder = new ViewHolder();
                viewHolder.imgThumb = (ImageView)view.findViewById(R.id.imgThumb);
                viewHolder.txtName = (TextView)view.findViewById(R.id.txtName);
                viewHolder.txtDate = (TextView)view.findViewById(R.id.txtDate);
                viewHolder.txtPointsDelivered = (TextView)view.findViewById(R.id.txtPointsDelivered);
                viewHolder.txtPointsUndelivered = (TextView)view.findViewById(R.id.txtPointsUndelivered);
                viewHolder.layoutPointsUndelivered = view.findViewById(R.id.layoutPointsUndelivered);
                viewHolder.layoutPointsDelivered = view.findViewById(R.id.layoutPointsDelivered);
                viewHolder.txtExpress = (TextView)view.findViewById(R.id.txtExpress);
                viewHolder.txtExpressNumber = (TextView)view.findViewById(R.id.txtExpressNumber);
                viewHolder.txtStatus = (TextView)view.findViewById(R.id.txtStatus);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }
            aQuery = new AQuery(view);
            RedeemRecord redeemRecord = records.get(i);
            // The two true flags ask AQuery to cache the thumbnail both in memory and in file
            // storage.
            aQuery.id(viewHolder.imgThumb).image(redeemRecord.thumb, true, true);
            aQuery.id(viewHolder.txtName).text(redeemRecord.name);
            // Both branches set the visibility of every toggled view, because a recycled row may
            // still carry the other state from its previous record; dropping one call would let,
            // for example, an express number from a delivered record show on an undelivered row.
            if (redeemRecord.status) {
                aQuery.id(viewHolder.txtStatus).text("已发货").backgroundColor(Color.parseColor("#01D7A2"));
                aQuery.id(viewHolder.txtPointsDelivered).text(redeemRecord.score + "").id(viewHolder.layoutPointsDelivered).visible()
                        .id(viewHolder.layoutPointsUndelivered).gone()
                        .id(viewHolder.txtExpress).visible().text(redeemRecord.express)
                        .id(viewHolder.txtExpressNumber).visible().text("单号:" + redeemRecord.expressNumber);
            } else {
                aQuery.id(viewHolder.txtStatus).text("等待发货").backgroundColor(Color.parseColor("#B7B7B7"));
                aQuery.id(viewHolder.txtPointsUndelivered).text(redeemRecord.score + "").id(viewHolder.layoutPointsUndelivered).visible()
                        .id(viewHolder.layoutPointsDelivered).gone()
                        .id(viewHolder.txtExpress).gone().id(viewHolder.txtExpressNumber).gone();
            }
            // new Date(long) takes time as milliseconds since the epoch, and SimpleDateFormat
            // renders it in the device's default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            aQuery.id(viewHolder.txtDate).text(dateFormat.format(new Date(redeemRecord.time)));
            return view;
        }
    }

    class ViewHolder {
        ImageView imgThumb;
        TextView txtName;
        TextView txtDate;
        TextView txtPointsDelivered;
        TextView txtPointsUndelivered;
        View layoutPointsDelivered;
        View layoutPointsUndelivered;
        TextView txtExpress;
        TextView txtExpressNumber;
        TextView txtStatus;
    }
}
