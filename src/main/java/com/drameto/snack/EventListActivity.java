/*
 * Shows a list of events from ResourceTaker.getEventV2, one row per History entry, and picks each
 * row's state label by comparing the current time with the event's start and finish times. Tapping
 * a row's image opens EventActivity with the event's nickname, its id and an address that carries
 * the user's auth token when someone is logged in.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.History;
import com.drameto.snack.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.Date;

public class EventListActivity extends _AbstractActivity {
	ArrayList<History> events = new ArrayList<History>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
	}

	private void init() {
		// Loaded once here; the adapter reads this list by index, so it must be set before the
		// adapter is attached.
		events = new ResourceTaker(this).getEventV2();
		cQuery.id(R.id.lvEvent).adapter(new EventAdapter());
	}

	/**
	 * Caches row views so that recycled rows skip findViewById; only imgEvent and txtEventState
	 * are filled in.
	 */
	class EventHolder {
		ImageView imgEvent;
		TextView txtEventState;
		TextView txtCardCount;
	}

	class EventAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int i) {
			return events.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			EventHolder viewHolder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_event, null, false);
				viewHolder = new EventHolder();
				viewHolder.imgEvent = (ImageView) view.findViewById(R.id.imgEvent);
				viewHolder.txtEventState = (TextView) view
						.findViewById(R.id.txt_eventstate);
				view.setTag(viewHolder);
			} else {
				viewHolder = (EventHolder) view.getTag();
			}

			final History event = events.get(i);
			aQuery = new AQuery(view);
			// The separator line is hidden on the first row only.
			if (i == 0) {
				aQuery.id(R.id.layout_line).gone();
			} else {
				aQuery.id(R.id.layout_line).visible();
			}
			Log.i(getClass().getName(), "url = " + event.image);
			aQuery.id(viewHolder.imgEvent).image(event.image, true, true)
					.clicked(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// With no logged-in user the event address is passed unchanged.
							// Otherwise the token is appended with "&" if the address already has
							// a query string and with "?" if not, so an address ending
							// "event?id=3" becomes "event?id=3&auth_token=T".
							startActivity(new Intent(EventListActivity.this,
									EventActivity.class)
									.putExtra(
											"type",
											event.nickname)
									.putExtra(
											"url",
											ResourceTaker.userInfo == null ? event.eventUrl
													: event.eventUrl
															+ (event.eventUrl
																	.contains("?") ? "&"
																	: "?")
															+ "auth_token="
															+ ResourceTaker.userInfo.authToken)
									.putExtra("eventid", event.eventId));
						}
					});

			// Milliseconds since the epoch.
			Long now = new Date().getTime();

			// Event times are compared in seconds
			if (now / 1000 < event.eventStartTime) {
				// Before the start time the participant count is hidden and a preview hint with a
				// right arrow is shown; the arrow's bounds are set to its minimum size because
				// setCompoundDrawables draws nothing without bounds.
				aQuery.id(R.id.txt_eventstate).text("即将开始").textColor(Color.parseColor("#58d6b0"));
				Drawable rightdrawable = getResources().getDrawable(R.drawable.right_arrowv2);
				rightdrawable.setBounds(0, 0, rightdrawable.getMinimumWidth(),
						rightdrawable.getMinimumHeight());

				aQuery.id(R.id.txt_cardscount).gone();
				aQuery.id(R.id.txt_eventhint).text("预览");
				aQuery.id(R.id.txt_eventhint).getTextView()
						.setCompoundDrawables(null, null, rightdrawable, null);
			}
			// Strictly between start and finish the participant count is shown, and the arrow is
			// cleared because a recycled row may still carry it from the upcoming state.
			if (now / 1000 < event.eventFinishTime
					&& now / 1000 > event.eventStartTime) {
				aQuery.id(R.id.txt_eventstate).text("进行中").textColor(Color.parseColor("#DE1E27"));
				aQuery.id(R.id.txt_cardscount).visible().text("" + event.eventCardsCount);
				aQuery.id(R.id.txt_eventhint).text("人次参加");
				aQuery.id(R.id.txt_eventhint).getTextView()
						.setCompoundDrawables(null, null, null, null);
			}
			// After the finish time the count and hint match the running state; only the state
			// label and its colour differ.
			if (now / 1000 > event.eventFinishTime) {
				aQuery.id(R.id.txt_eventstate).text("已结束").textColor(Color.parseColor("#BFBFBF"));
				aQuery.id(R.id.txt_cardscount).visible().text("" + event.eventCardsCount);
				aQuery.id(R.id.txt_eventhint).text("人次参加");
				aQuery.id(R.id.txt_eventhint).getTextView()
						.setCompoundDrawables(null, null, null, null);
			}

			return view;
		}
	}
}
