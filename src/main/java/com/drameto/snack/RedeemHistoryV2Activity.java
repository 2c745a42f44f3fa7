/*
 * Shows the signed-in user's redeem history as a single list. onCreate wires the back button and
 * calls init. init sets up the RecyclerView and its inner adapter, shows a loading dialog and
 * requests page 1 of the records with the user's auth token. The callback hides the dialog. On
 * result_code 1 it replaces the records list and notifies the adapter. Every other outcome shows a
 * warning popup.
 */
package com.drameto.snack;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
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

public class RedeemHistoryV2Activity extends _AbstractActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Starts empty, so getItemCount returns 0 until the request returns. The callback swaps in a
     * whole new list, which works only because the adapter reads this field on every call.
     */
    private List<RedeemRecord> records = new ArrayList<RedeemRecord>();
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_history_v2);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init();
    }

    private void init() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rvRedeemHistory);
        // Tells the RecyclerView that item changes never alter its own size, so it can skip
        // relaying itself out on notifyDataSetChanged.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new RedeemHistoryAdapter();
        mRecyclerView.setAdapter(adapter);
        showLoadingDialog();
        Log.i(getClass().getName(), "url: " + ResourceTaker.getRedeemRecords() + "?page=1");
        // Only page 1 is ever requested. The auth token comes from the shared
        // ResourceTaker.userInfo, which must already be set when this screen opens.
        cQuery.ajax(ResourceTaker.getRedeemRecords() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&page=1", JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideLoadingDialog();
                // A null object means nothing usable came back. It gets the same generic
                // refresh-error popup as a malformed reply.
                if (object != null) {
                    try {
                        // result_code 1 means success, and any other value shows the server's
                        // error_msg. A missing key throws JSONException and falls to the generic
                        // popup.
                        if (object.getInt("result_code") == 1) {
                            records = new ResourceTaker(RedeemHistoryV2Activity.this).generateRedeemRecords(object.getJSONArray("records"));
                            // Needed because records now points to a new list. Without this call
                            // the RecyclerView keeps its old, empty count.
                            adapter.notifyDataSetChanged();
                        } else {
                            new CustomPopupNoButton(RedeemHistoryV2Activity.this)
                                    .setContent(object.getString("error_msg"))
                                    .setIcon(R.drawable.warning).show(1500);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new CustomPopupNoButton(RedeemHistoryV2Activity.this)
                                .setContent(getString(R.string.circle_refresh_error))
                                .setIcon(R.drawable.warning).show(1500);
                    }
                } else {
                    new CustomPopupNoButton(RedeemHistoryV2Activity.this)
                            .setContent(getString(R.string.circle_refresh_error))
                            .setIcon(R.drawable.warning).show(1500);
                }
            }
        });
    }

    public class RedeemHistoryAdapter extends RecyclerView.Adapter<RedeemHistoryAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public ImageView imgThumb;
            public TextView txtName, txtDate, txtPointsDelivered, txtPointsUndelivered;
            public View layoutPointsUndelivered, layoutPointsDelivered;
            public TextView txtExpress;
            public TextView txtExpressNumber;
            public TextView txtStatus;
            public ViewHolder(View v) {
                super(v);
                mView = v;
                imgThumb = (ImageView) v.findViewById(R.id.imgThumb);
                txtName = (TextView) v.findViewById(R.id.txtName);
                txtDate = (TextView) v.findViewById(R.id.txtDate);
                txtPointsDelivered = (TextView) v.findViewById(R.id.txtPointsDelivered);
                txtPointsUndelivered = (TextView) v.findViewById(R.id.txtPointsUndelivered);
                layoutPointsUndelivered = v.findViewById(R.id.layoutPointsUndelivered);
                layoutPointsDelivered = v.findViewById(R.id.layoutPointsDelivered);
                txtExpress = (TextView) v.findViewById(R.id.txtExpress);
                txtExpressNumber = (TextView) v.findViewById(R.id.txtExpressNumber);
                txtStatus = (TextView) v.findViewById(R.id.txtStatus);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_redeem_history, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A fresh AQuery bound to this row is stored in the inherited aQuery field, so the
            // chained id(...) calls below resolve against this row's views.
            aQuery = new AQuery(holder.mView);
            RedeemRecord record = records.get(position);
            // The two true flags turn on AQuery's memory and file caching for the thumbnail.
            aQuery.id(holder.imgThumb).image(record.thumb, true, true);
            aQuery.id(holder.txtName).text(record.name);
            // Each branch sets both layouts and the courier views to visible or gone. Rows are
            // recycled, so a row otherwise keeps the visibility left by the record it showed
            // before.
            if (record.status) {
                aQuery.id(holder.txtStatus).text("已发货").backgroundColor(Color.parseColor("#01D7A2"));
                aQuery.id(holder.txtPointsDelivered).text(record.score + "").id(holder.layoutPointsDelivered).visible().id(holder.layoutPointsUndelivered).gone();
                aQuery.id(holder.txtExpress).visible().text(record.express).id(holder.txtExpressNumber).visible().text("单号:" + record.expressNumber);
            } else {
                aQuery.id(holder.txtStatus).text("等待发货").backgroundColor(Color.parseColor("#B7B7B7"));
                aQuery.id(holder.txtPointsUndelivered).text(record.score + "").id(holder.layoutPointsUndelivered).visible().id(holder.layoutPointsDelivered).gone();
                aQuery.id(holder.txtExpress).gone().id(holder.txtExpressNumber).gone();
            }
            // record.time is read as epoch milliseconds and formatted in the device's default time
            // zone, with Chinese year, month and day markers.
            DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
            aQuery.id(holder.txtDate).text(df.format(new Date(record.time)));
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }
}
