/*
 * Lists friend notifications loaded through ResourceTaker, and each row shows an avatar, nickname,
 * message, relative time and level badge. From a row the user can open the sender's diary, and a
 * button clears the whole list after confirmation. init caches the default avatar bitmaps, loads
 * the list into the notifications field, binds the adapter and listeners, and last marks the
 * notifications as read. RecommendAdapter reads the notifications field on every call. So the
 * clear action empties the screen by replacing that field and calling notifyDataSetChanged.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecommendActivity extends _AbstractActivity {
	/**
	 * Backing list for RecommendAdapter; the clear action assigns a new empty list rather than
	 * emptying this one.
	 */
	private List<FriendNotification> notifications;
	private RecommendAdapter adapter;
	private Bitmap defaultAvatar;
	/**
	 * Placeholder bitmaps chosen by gender: gender 0 uses defaultfamanAvatar, and any other value
	 * uses defaultmanAvatar.
	 */
	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);

		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(RecommendActivity.this, "friend_list_message_back");
				finish();

			}
		});

		init();
	}

	private void init() {
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}

		if (defaultmanAvatar == null) {
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		}

		if (defaultfamanAvatar == null) {
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		}

		notifications = new ResourceTaker(this).getFriendNotifications();
		adapter = new RecommendAdapter();
		cQuery.id(R.id.lvRecommend).adapter(adapter);


        cQuery.id(R.id.lvRecommend).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendNotification recom = adapter.getItem(position);
                // uid is compared with null, so it is a boxed number. Rows with a null or zero uid
                // do nothing on item click.
                if(recom.uid != null && recom.uid != 0){
                    MobclickAgent.onEvent(RecommendActivity.this, "friend_list_message_diary");
                    startActivity(new Intent(RecommendActivity.this, DiaryActivity.class).putExtra("user_id", recom.uid).putExtra("user_name", recom.nickname).putExtra("is_friend", false));
                }
            }
        });



		cQuery.id(R.id.btnClear).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {

				new CustomPopupDialog(RecommendActivity.this).setContent("主人，确认要清空消息吗？").setFirstButton("取消", new OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				}).setSecondButton("确认", new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stored notifications are cleared first. The field is then swapped for an
						// empty list, so getCount returns 0 after notifyDataSetChanged.
						new ResourceTaker(RecommendActivity.this).clearFrindNotifications();
						notifications = new ArrayList<FriendNotification>();
						adapter.notifyDataSetChanged();
					}
				}).show();
			}
		});

		// Called on every creation of the screen, after the list has already been read.
		new ResourceTaker(this).setFrindNotificationRead();

	}

	private class RecommendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public FriendNotification getItem(int i) {
			return notifications.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row id is simply the position.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// Inflation happens only when the ListView passes no recycled row. A recycled row
				// keeps whatever earlier rows set unless it is overwritten below.
				view = getLayoutInflater().inflate(R.layout.item_recommend, null, false);
			}
			// The inherited aQuery field is pointed at this row on each call, so the calls below
			// act on this row's views.
			aQuery = new AQuery(view);

			final FriendNotification rec = notifications.get(i);

			String avatar = rec.avatar;
			// An avatar URL ending in "/0" has its final "0" swapped, so ".../0" becomes
			// ".../132". An upyun URL gets "!132" appended instead; the two rules never both
			// apply.
			if (avatar != null && avatar.endsWith("/0")) {
				avatar = avatar.substring(0, avatar.length() - 1) + "132";
			} else if (avatar != null && avatar.contains("upyun")) {
				avatar = avatar + "!132";
			}

			ImageOptions options = new ImageOptions();
			options.round = 66;
			// The rounding radius is 66 by default and 320 when the URL contains "sina".
			if (avatar != null && avatar.contains("sina")) {
				options.round = 320;
			}

			// The preset bitmap is shown while a network avatar loads, and it matches the gender
			// placeholder used below when there is no URL.
			if (rec.gender == 0) {
				options.preset = defaultfamanAvatar;
			} else {
				options.preset = defaultmanAvatar;
			}
			options.animation = AQuery.FADE_IN_NETWORK;

			if (avatar == null) {
				if (rec.gender == 0) {
					aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar);
				} else {
					aQuery.id(R.id.imgAvatar).image(defaultmanAvatar);
				}
			} else {
				aQuery.id(R.id.imgAvatar).image(avatar, options);
			}
			aQuery.id(R.id.txtNickName).text(rec.nickname);
			aQuery.id(R.id.txtMsg).text(rec.msg);

			// Elapsed milliseconds pick the label. Under 10 s shows the "soon" string, and under
			// 60 s shows whole seconds. Under an hour shows whole minutes, so 150000 ms gives "2"
			// plus the minutes string. Under 24 h shows whole hours, and anything older shows a
			// formatted date.
			long past = new Date().getTime() - rec.time;
			if (past < 10 * 1000) {
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (past < 60 * 1000) {
				long pastStr = past / 1000;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
			} else if (past < 1000 * 60 * 60) {
				long pastStr = past / 1000 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
			} else if (past < 1000 * 60 * 60 * 24) {
				long pastStr = past / 1000 / 60 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(R.id.txtTime).text(df.format(new Date(rec.time)));
			}

			// checkUserLevel results 1 to 9 choose a badge. Any other result leaves the background
			// untouched, so a recycled row keeps its earlier badge.
			switch (checkUserLevel(rec.userExp)) {
			case 1:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level1);
				break;
			case 2:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level2);
				break;
			case 3:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level3);
				break;
			case 4:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level4);
				break;
			case 5:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level5);
				break;
			case 6:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level6);
				break;
			case 7:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level7);
				break;
			case 8:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level8);
				break;
			case 9:
				aQuery.id(R.id.image_userlevel).background(R.drawable.user_level9);
				break;
			default:
				break;
			}
			// A uid of 100009 replaces any level badge set above with the admin drawable.
			if(rec.uid==100009)	aQuery.id(R.id.image_userlevel).background(R.drawable.user_level_admin);

			// AQuery's clicked() applies to the view most recently selected with aQuery.id(...).
			// Unlike the item click, this opens the diary without checking uid and sends
			// "fromDiary" instead of "is_friend".
			aQuery.clicked(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(RecommendActivity.this, DiaryActivity.class).putExtra("user_id", rec.uid).putExtra("user_name", rec.nickname).putExtra("fromDiary", false));

                }
            });

			return view;
		}
	}
}
