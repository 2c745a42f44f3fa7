/*
 * Lists the users who praised a card, fetched from the server by the "cardId" extra, showing each
 * with avatar, nickname, level badge, relative time and, for strangers, an add-friend button. init
 * wires the RecyclerView to PraiseAdapter and then fetches the JSON list; the callback replaces
 * praises, updates the title count and notifies the adapter. Tapping an avatar opens that user's
 * diary, and an accepted friend request runs the same fetch again once its confirmation popup
 * closes. praises is shared by the adapter and both fetch callbacks and is replaced as a whole
 * rather than edited in place.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomFriendAuthPopup;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.google.gson.Gson;
import com.drameto.snack.data.CardPraise.CardPraiseJSONResult;
import com.drameto.snack.data.CardPraise.PraiseItem;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PraiseListActivity extends _AbstractActivity {
	
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter adapter;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Starts empty so the adapter shows no rows until the first response arrives.
	 */
	private List<PraiseItem> praises = new ArrayList<PraiseItem>();
	/**
	 * Gender placeholder bitmaps, used as the preset while avatars load and for empty avatar URLs.
	 */
	private Bitmap defaultMaleAvatar, defaultFemaleAvatar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_praise);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PraiseListActivity.this.finish();
			}
		});
		
		init();
	}
	
	private void init()
	{
		// The cached drawables are looked up only if this instance has not loaded them yet.
		if (defaultMaleAvatar == null)
			defaultMaleAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		if (defaultFemaleAvatar == null)
			defaultFemaleAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		
		mRecyclerView = (RecyclerView)findViewById(R.id.rvPraise);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		adapter = new PraiseAdapter();
		mRecyclerView.setAdapter(adapter);
		
		showLoadingDialog();
		// The auth token is appended only when a user is signed in; a missing cardId extra sends
		// 0.
		String url = ResourceTaker.getCardPraise() + "?card_id=" + getIntent().getIntExtra("cardId", 0)
				+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object means the request failed, so the dialog is hidden and the list
				// keeps its current rows.
				if (object == null) {
					hideLoadingDialog();
					return;
				}
				Gson gson = new Gson();
				CardPraiseJSONResult result = gson.fromJson(object.toString(), CardPraiseJSONResult.class);
				// The whole list is swapped, then the title count and notifyDataSetChanged follow
				// so getItemCount reports the new size.
				praises = result.praises;
				cQuery.id(R.id.txtTitle).text("收获" + praises.size() + "个赞");
				adapter.notifyDataSetChanged();
				hideLoadingDialog();
			}
		});
	}
	
	public class PraiseAdapter extends RecyclerView.Adapter<PraiseAdapter.ViewHolder> {
		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public ImageView imgAvatar;
			public TextView txtNickname;
			public TextView txtTime;
			public Button btnAddFriend;
			
			public ViewHolder(View v) {
				super(v);
				mView = v;
				imgAvatar = (ImageView)mView.findViewById(R.id.imgAvatar);
				txtNickname = (TextView)mView.findViewById(R.id.txtNickname);
				txtTime = (TextView)mView.findViewById(R.id.txtTime);
				btnAddFriend = (Button)mView.findViewById(R.id.btnAddFriend);
			}
		}

		@Override
		public PraiseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_praise, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// A fresh AQuery bound to this row's view makes id lookups such as R.id.txtTime
			// resolve inside the row being bound.
			aQuery = new AQuery(holder.mView);
			final PraiseItem item = praises.get(position);
			
			aQuery.id(holder.txtNickname).text(item.nickname);
			aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, 
					new ResourceTaker(PraiseListActivity.this).getExpLevelDrawable(item.exp), null);
			// past is the gap in milliseconds since created_at: 45000 prints 45 with the
			// seconds-ago text, 7200000 prints 2 with the hours-ago text, and a day or more shows
			// the formatted date.
			long past = new Date().getTime() - item.created_at;
			if (past < 10000) {	//10秒
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (past < 1000 * 60) {	//60秒
				long pastStr = (past / 1000);
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
			} else if (past < 1000 * 60 * 60) {	//60分钟
				long pastStr = (past / (1000 * 60));
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
			} else if (past < 1000 * 60 * 60 * 24) {	//24小时
				long pastStr = (past / (1000 * 60 * 60));
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(holder.txtTime).text(df.format(new Date(item.created_at)));
			}
			
			String avatar = item.avatar;
			// Builds a 132-size avatar URL: one ending in "/0" has its final 0 replaced, so
			// ".../0" becomes ".../132", and any other URL gets "!132" appended.
			if (avatar.endsWith("/0")) {
				avatar = avatar.substring(0, avatar.length() - 1) + "132";
			} else {
				avatar += "!132";
			}
			
			ImageOptions options = new ImageOptions();
			// A round value of 66 is half the 132 size, giving circular avatars; the preset shows
			// until the network image fades in.
			options.round = 66;
			if (item.gender == 0)
				options.preset = defaultFemaleAvatar;
			else
				options.preset = defaultMaleAvatar;
			options.animation = AQuery.FADE_IN_NETWORK;
			if (avatar.equals("") || avatar.equals("http://"))
			{
				if (item.gender == 0)
					cQuery.id(holder.imgAvatar).image(defaultFemaleAvatar);
				else
					cQuery.id(holder.imgAvatar).image(defaultMaleAvatar);
			} else
				cQuery.id(holder.imgAvatar).image(avatar, options);
			// The item is kept as the view's tag so the click listener reads the tapped row's data
			// from the view itself.
			cQuery.id(holder.imgAvatar).tag(item).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UmengLog("yeye_item_social_avatar");
					startActivity(new Intent(PraiseListActivity.this, DiaryActivity.class)
							.putExtra("user_id", ((PraiseItem)view.getTag()).user_id)
							.putExtra("user_name", ((PraiseItem)view.getTag()).nickname)
							.putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
				}
			});
			
			//陌生人才显示加好友的按钮
			if (item.friendship.equals("stranger")) {
				// The stranger's user_id is stored as the button tag and read back as an Integer
				// when the request is sent.
				cQuery.id(holder.btnAddFriend).visible().tag(item.user_id).clicked(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Returns when not logged in; the request below reads
						// ResourceTaker.userInfo.authToken.
						if (!checkLogin())
							return;
						
						new CustomFriendAuthPopup(PraiseListActivity.this, new CustomFriendAuthPopup.onSendClickListener() {
							@Override
							public void onSendClick(String str) {
								// str is the message typed in the popup, sent as req_msg together
								// with the target user id and the app code.
								showLoadingDialog();
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("user_id", (Integer) v.getTag());
								params.put("req_msg", str);
								params.put("app", "yy");
								cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject json, AjaxStatus status)
									{
										hideLoadingDialog();
										if (json != null) {
											try {
												// Result code 1 means the request was accepted: the
												// friend is recorded locally, a confirmation shows
												// for 1500 ms, and on dismiss the praise list is
												// fetched again so each row's friendship state is
												// refreshed.
												if (json.getInt("result_code") == 1) {
													//更新本地好友数据
													new ResourceTaker(PraiseListActivity.this).addAuthFriend((Integer) v.getTag(), ResourceTaker.userInfo.userId);
													new CustomPopupNoButton(PraiseListActivity.this).setContent(R.string.search_phone_request_sent).setIcon(R.drawable.tick)
															.setListener(new CustomPopupNoButton.CustomPopupListener() {
																@Override
																public void onDismiss() {
																	//刷新赞好友列表
																	showLoadingDialog();
																	String url = ResourceTaker.getCardPraise() + "?card_id=" + getIntent().getIntExtra("cardId", 0)
																			+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
																	cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
																		@Override
																		public void callback(String url, JSONObject object, AjaxStatus status) {
																			if (object == null) {
																				hideLoadingDialog();
																				return;
																			}
																			Gson gson = new Gson();
																			CardPraiseJSONResult result = gson.fromJson(object.toString(), CardPraiseJSONResult.class);
																			praises = result.praises;
																			cQuery.id(R.id.txtTitle).text("收获" + praises.size() + "个赞");
																			adapter.notifyDataSetChanged();
																			hideLoadingDialog();
																		}
																	});
																} //dismiss
															}).show(1500);
												} else {
													// Any other code shows the server's error_msg in the
													// same popup style.
													new CustomPopupNoButton(PraiseListActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.tick).show(1500);
												}
											} catch (JSONException e) {
												// A response lacking result_code or error_msg is
												// reported to the user as a network failure.
												e.printStackTrace();
												new CustomPopupNoButton(PraiseListActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.tick).show(1500);
											}
										}
									}
								});
							}
						}).show();
					}
				});
			} else {
				// Rows are recycled, so the button is hidden explicitly for non-strangers;
				// otherwise a previous stranger's button could stay visible on a reused row.
				cQuery.id(holder.btnAddFriend).gone();
			}
		}
		
		@Override
		public int getItemCount() {
			return praises.size();
		}
	}
}
