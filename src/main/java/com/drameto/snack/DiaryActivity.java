/*
 * Shows a user's food diary as one pull-to-refresh list. Row 0 is a profile header, row 1 a tab
 * row, row 2 an empty-state hint, and rows from 3 on are the cards of the selected tab: ate posts
 * (2), desire posts (1) or appointment dates (3). init() works out whether the viewer is the
 * owner, a friend or a stranger, wires the refresh and load-more listener and the tab clicks,
 * fetches backgrounds, and posts a delayed first refresh. The refresh and loadMore callbacks fill
 * the per-tab lists, page counters and has-more flags, then call notifyDataSetChanged so
 * CardAdapter rebuilds rows from those shared fields, with currentType choosing what every adapter
 * method reads.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomFriendAuthPopup;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.DiaryXListView;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.UserAppointmentsJSON;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Backgrounds;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.drameto.snack.tools.maxwin.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 
 * <个人--吃货日记>
 * 
 * 
 */
public class DiaryActivity extends _AbstractActivity {
	/**
	 * Selects the list the adapter shows and the endpoint used by refresh and loadMore. Values 1
	 * and 2 go to the cards endpoint as kind=currentType; 3 goes to the appointment endpoint.
	 * switchType is the only place that changes it after construction.
	 */
	private int currentType = 2; // desire: 1, ate: 2, collection: 3
	private CardAdapter adapter;
	/**
	 * Profile being viewed. userId comes from the intent in init; every other field is filled from
	 * the "user" object of the cards refresh response and read by the header row.
	 */
	private UserInfo userInfo = new UserInfo();
	/**
	 * Desire and ate cards are replaced by a refresh and appended to by loadMore. dates holds the
	 * appointment rows of tab 3.
	 */
	private List<Post> desirePosts = new ArrayList<Post>();
	private List<Post> atePosts = new ArrayList<Post>();
	private List<DateInfo> dates = new ArrayList<DateInfo>();
	/**
	 * Not read or written anywhere in this class.
	 */
	private UserAppointmentsJSON userAppointmentsJSON;
	/**
	 * Next page to request for each tab. onRefresh resets the current tab's counter to 1, and a
	 * full page then moves it to 2, so the first loadMore asks for page 2.
	 */
	private int desirePage = 1;
	private int atePage = 1;
	private int collectionPage = 1;
	/**
	 * Edge length in pixels of the square dish image on every card, derived from the display width
	 * in init.
	 */
	private int imageSize;
	/**
	 * Has-more flags per tab, cleared when a response returns a short page. switchType hands the
	 * flag to setPullLoadEnable, so a finished tab keeps load-more off when revisited.
	 */
	private boolean ateMore = true;
	private boolean collectionMore = true;
	private boolean desireMore = true;
	/**
	 * Highest item_id seen per card tab, sent as last_receive_item_id. Only the refresh callback
	 * recomputes them, from the freshly loaded list, and they only grow.
	 */
	private int maxAteId = 0;
	private int maxDesireId = 0;
	/**
	 * Wraps the floating layoutTabs bar, which the scroll listener shows once the list is scrolled
	 * past rows 0 and 1. Tab clicks update it and the in-list tab row together so the two bars
	 * agree.
	 */
	private PelrinorQuery tabsQuery;
	/**
	 * -1 means not yet decided (also the own-diary case), 0 shows the add-friend button in the
	 * header, and 1 shows the edit-remark button.
	 */
	private int showtype = -1;
	/**
	 * Only read, when opening PostDetailActivity as the is_friend extra; no code in this class
	 * reassigns it.
	 */
	private boolean isfriend = true;
	/**
	 * Set by the refresh callback when the viewer is neither a friend nor the owner and the user's
	 * is_open_posts is not 1. Row 2 then shows the become-friends hint instead of the empty-list
	 * text.
	 */
	private boolean isHide = false;
	/**
	 * When true, row 2 shows the network-error text instead of the empty-list text for tabs 1 and
	 * 2.
	 */
	private boolean isRefresherror = false;
	/**
	 * Hint TextView of row 2, looked up again each time that row is built.
	 */
	TextView nulltext;

	/**
	 * Bitmaps loaded once from the image cache in init. They are the preset or fallback images for
	 * dishes and for avatars, chosen by gender.
	 */
	private Bitmap defaultImage, defaultmanAvatar, defaultfamanAvatar,
			defaultRestImage;

	/**
	 * Level badges, picked by checkUserLevel's result 1 to 9. init gives each its intrinsic
	 * bounds, which setCompoundDrawables needs in order to draw it.
	 */
	private Drawable drawable_nromel1, drawable_nromel2, drawable_nromel3,
			drawable_nromel4, drawable_nromel5, drawable_nromel6,
			drawable_nromel7, drawable_nromel8, drawable_nromel9;

	/**
	 * Filled from the background endpoint. Its size is shown on the header's background button,
	 * and the list is passed to PersonalAlbumActivity.
	 */
	private ArrayList<Backgrounds> backgrounds = new ArrayList<Backgrounds>();
	/**
	 * introduction and the default_introduction flag come from the same background response and
	 * are forwarded unchanged to PersonalAlbumActivity.
	 */
	private String introduction;
	private boolean defaultIntrodution = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init, because init looks up every view through cQuery.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary);
		init();
	}

	@Override
	protected void onResume() {
		// After returning from login the flag is cleared first and init runs once, so the screen
		// is rebuilt with the logged-in user. Later resumes skip it.
		super.onResume();

		if (ResourceTaker.BACK_FROM_LOGIN) {
			Log.i(getLocalClassName(), "back from login");
			ResourceTaker.BACK_FROM_LOGIN = false;
			init();
		}
	}

	/**
	 * Builds the whole screen. It runs from onCreate and again after login. The viewer role
	 * (userId and showtype) is resolved before the adapter is created, and the refresh listener is
	 * installed before the delayed startRefresh is posted.
	 */
	private void init() {
		Display display = this.getWindowManager().getDefaultDisplay();

		// Example: a 1080 px wide display gives 1080 × 0.89092 = 962.19, which the int cast
		// truncates to 962.
		imageSize = (int) (display.getWidth() * 0.89092F);

		// The null checks let a second init reuse the bitmaps that were already loaded.
		if (defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if (defaultmanAvatar == null)
			defaultmanAvatar = cQuery
					.getCachedImage(R.drawable.default_avatar_man); // 男生默认头像
		if (defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery
					.getCachedImage(R.drawable.default_avatar_faman);// 女生默认头像
		if (defaultRestImage == null)
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);

		// 取得等级图标
		drawable_nromel1 = getResources().getDrawable(R.drawable.user_level1);
		drawable_nromel2 = getResources().getDrawable(R.drawable.user_level2);
		drawable_nromel3 = getResources().getDrawable(R.drawable.user_level3);
		drawable_nromel4 = getResources().getDrawable(R.drawable.user_level4);
		drawable_nromel5 = getResources().getDrawable(R.drawable.user_level5);
		drawable_nromel6 = getResources().getDrawable(R.drawable.user_level6);
		drawable_nromel7 = getResources().getDrawable(R.drawable.user_level7);
		drawable_nromel8 = getResources().getDrawable(R.drawable.user_level8);
		drawable_nromel9 = getResources().getDrawable(R.drawable.user_level9);
		// setCompoundDrawables draws a drawable only within its bounds, so each badge is sized to
		// its intrinsic width and height here.
		drawable_nromel1.setBounds(0, 0, drawable_nromel1.getMinimumWidth(),
				drawable_nromel1.getMinimumHeight());
		drawable_nromel2.setBounds(0, 0, drawable_nromel2.getMinimumWidth(),
				drawable_nromel2.getMinimumHeight());
		drawable_nromel3.setBounds(0, 0, drawable_nromel3.getMinimumWidth(),
				drawable_nromel3.getMinimumHeight());
		drawable_nromel4.setBounds(0, 0, drawable_nromel4.getMinimumWidth(),
				drawable_nromel4.getMinimumHeight());
		drawable_nromel5.setBounds(0, 0, drawable_nromel5.getMinimumWidth(),
				drawable_nromel5.getMinimumHeight());
		drawable_nromel6.setBounds(0, 0, drawable_nromel6.getMinimumWidth(),
				drawable_nromel6.getMinimumHeight());
		drawable_nromel7.setBounds(0, 0, drawable_nromel7.getMinimumWidth(),
				drawable_nromel7.getMinimumHeight());
		drawable_nromel8.setBounds(0, 0, drawable_nromel8.getMinimumWidth(),
				drawable_nromel8.getMinimumHeight());
		drawable_nromel9.setBounds(0, 0, drawable_nromel9.getMinimumWidth(),
				drawable_nromel9.getMinimumHeight());

		// A missing user_id extra yields -1, which the next check treats as the viewer's own
		// diary.
		userInfo.userId = getIntent().getIntExtra("user_id", -1);
		// 查看自己的信息
		if (userInfo.userId == -1
				|| (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId)) {
			// For -1, or for an id equal to the logged-in user's, the id is normalised to the
			// logged-in user's id. btnMsg is then bound to open SettingsActivity.
			userInfo.userId = ResourceTaker.userInfo.userId;
			cQuery.id(R.id.btnMsg).visibility(View.VISIBLE);
			cQuery.id(R.id.btnMsg).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(DiaryActivity.this, "吃货日记页设置");
					startActivity(new Intent(DiaryActivity.this,
							SettingsActivity.class));
				}
			});
		}

		// Stranger case, showtype 0: nobody is logged in, or the is_friend extra is false for
		// someone else's id. Example: logged-in id 7, user_id 42 and is_friend=false make the
		// inner test false, so its negation sends the flow here. If the extra is absent it
		// defaults to true and the friend branch below runs.
		if (ResourceTaker.userInfo == null
				|| !(getIntent().getBooleanExtra("is_friend", true)
						|| (userInfo.userId == ResourceTaker.userInfo.userId) || userInfo.userId == -1)) {
			Log.i(getLocalClassName(), "not friend");
			showtype = 0;
		} else {
			if (ResourceTaker.userInfo != null
					&& userInfo.userId != ResourceTaker.userInfo.userId
					&& userInfo.userId != -1) {
				Log.i(getLocalClassName(), "is friend");

				// A friend's diary, so the header will offer remark editing. The handler below
				// saves the remark typed into edComment.
				showtype = 1;
				cQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A blank or whitespace-only entry clears the remark to an empty string.
						// Anything else is stored trimmed for the request.
						if (cQuery.id(R.id.edComment).getText().toString()
								.trim().equals("")) {
							userInfo.remark = "";
						} else {
							userInfo.remark = cQuery.id(R.id.edComment)
									.getText().toString().trim();
						}
						// Request body for setting the remark. The response's result_code is read
						// but does not change anything, so the local updates below run whatever
						// the server answers.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("auth_token",
								ResourceTaker.userInfo.authToken);
						params.put("remark_name", userInfo.remark);
						params.put("friend_id", userInfo.userId);
						params.put("app", "yy");
						cQuery.ajax(ResourceTaker.getRemarkURL(), params,
								JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject json, AjaxStatus status) {
										if (json != null) {
											Log.i(getClass().getName(),
													json.toString());

											try {
												json.getInt("result_code");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

									}
								});

						// Rereads the field for the local copy. Non-empty text is stored untrimmed
						// here, while the request above already carries the trimmed value.
						if (cQuery.id(R.id.edComment).getText().toString()
								.trim().equals("")) {
							if (userInfo.remark == null) {
								userInfo.remark = "";
							}
						} else {
							userInfo.remark = cQuery.id(R.id.edComment)
									.getText().toString();
						}

						// 更新本地对应的备注
						new ResourceTaker(DiaryActivity.this).editUserRemark(
								userInfo.userId, userInfo.remark);
						// 更新动态对应的备注
						new ResourceTaker(DiaryActivity.this)
								.updatedpostRemark(userInfo.userId,
										userInfo.remark);
						// Rebuilds the header, which shows userInfo.remark in place of the
						// nickname.
						adapter.notifyDataSetChanged();

						// Hides the keyboard and the comment panel once the remark is saved.
						InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), 0);
						cQuery.id(R.id.layoutComment).visibility(View.GONE);
					}
				});
			}
		}

		// Sets the title from userInfo.nickname before any refresh response has filled it in.
		cQuery.id(R.id.title_text).text(userInfo.nickname);
		// A new adapter is created on every init, so a rerun after login rebinds the list to fresh
		// rows.
		adapter = new CardAdapter();
		cQuery.id(R.id.diary_list).adapter(adapter);

		((DiaryXListView) cQuery.id(R.id.diary_list).getView())
				.setPullLoadEnable(false);
		((DiaryXListView) cQuery.id(R.id.diary_list).getView())
				.setXListViewListener(new XListView.IXListViewListener() {

					// Resets the current tab's page to 1 and keeps load-more off until the
					// response decides. The result replaces the tab's list instead of appending to
					// it.
					@Override
					public void onRefresh() {
						switch (currentType) {
						case 1:
							desirePage = 1;
							break;
						case 2:
							atePage = 1;
							break;
						case 3:
							collectionPage = 1;
							break;
						}

						// Captures the tab that asked, so a tab switch before the response arrives
						// still stores the data in the right list. Row redraw for cards is then
						// limited to the case where that tab is still shown.
						final int type = currentType;
						((DiaryXListView) cQuery.id(R.id.diary_list).getView())
								.setPullLoadEnable(false);
						if (currentType < 3) {
							// Example for tab 2: kind=2&page=1&last_receive_item_id=<maxAteId>,
							// then &auth_token only when logged in, then
							// &user_id=<id>&purpose=refresh.
							String url = ResourceTaker.getGetCardsV5URL()
									+ "?kind="
									+ currentType
									+ "&page=1&last_receive_item_id="
									+ (currentType == 2 ? maxAteId
											: maxDesireId)
									+ (ResourceTaker.userInfo == null ? ""
											: "&auth_token="
													+ ResourceTaker.userInfo.authToken)
									+ "&user_id="
									+ userInfo.userId
									+ "&purpose=refresh";

							// The token is masked before logging.
							Log.i(getClass().getName(), url.replaceAll(
									"auth_token=[^&]*", "auth_token=***"));

							cQuery.ajax(url, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject json, AjaxStatus status) {
											if (json != null) {
												if (type == 2) {
													// Replaces the list, then raises the max id.
													// Example: items 5, 12 and 9 with maxAteId 10 raise
													// it to 12; items all below 10 leave it at 10.
													atePosts = new ResourceTaker(
															DiaryActivity.this)
															.getPostInJSONV2(json);
													for (Post post : atePosts) {
														if (post.item_id > maxAteId) {
															maxAteId = post.item_id;
														}
													}

												} else {
													desirePosts = new ResourceTaker(
															DiaryActivity.this)
															.getPostInJSONV2(json);
													for (Post post : desirePosts) {
														if (post.item_id > maxDesireId) {
															maxDesireId = post.item_id;
														}
													}
												}

												try {
													// The server's user object overwrites the profile.
													// An empty avatar is replaced by a URL built from
													// the UPYUN_URL string resource plus
													// /avatar/<id>.jpg.
													userInfo.userId = json
															.getJSONObject(
																	"user")
															.getInt("id");
													userInfo.avatar = json
															.getJSONObject(
																	"user")
															.getString("avatar");
													if (userInfo.avatar.trim()
															.equals(""))
														userInfo.avatar = getResources()
																.getString(
																		R.string.UPYUN_URL)
																+ "/avatar/"
																+ userInfo.userId
																+ ".jpg";
													Log.i(getClass().getName(),
															"user avatar : "
																	+ userInfo.avatar);
													userInfo.photoCount = json
															.getJSONObject(
																	"user")
															.getInt("pic_sum");
													userInfo.ateCount = json
															.getJSONObject(
																	"user")
															.getInt("ate_sum");
													userInfo.bePraisedCount = json
															.getJSONObject(
																	"user")
															.getInt("be_praised_count");
													userInfo.nickname = json
															.getJSONObject(
																	"user")
															.getString(
																	"nickname");
													userInfo.gender = json
															.getJSONObject(
																	"user")
															.getInt("gender");
													userInfo.userExperience = json
															.getJSONObject(
																	"user")
															.getInt("user_exp");

													// The remark comes from local storage rather than
													// from the response.
													userInfo.remark = new ResourceTaker(
															DiaryActivity.this)
															.checkUsersRemark(userInfo.userId);

													// 不能查看他人动态
													if (!(json
															.getJSONObject(
																	"user")
															.getInt("is_friend") != 0 || (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId))) {
														// Neither a friend nor the owner: posts are hidden
														// only when is_open_posts is not 1, but showtype
														// becomes 0 in either case, so the add-friend button
														// appears.
														if (json.getJSONObject(
																"user")
																.getInt("is_open_posts") != 1)
															isHide = true;
														showtype = 0;
														adapter.notifyDataSetChanged();
													}
													// 可以查看他人动态
													else {
														// Friend or owner. Only someone else's diary gets
														// showtype 1; the owner keeps -1 from init, so the
														// header shows neither button.
														if (ResourceTaker.userInfo != null
																&& userInfo.userId != ResourceTaker.userInfo.userId)
															showtype = 1;
														// Binds the same remark handler as init, so a
														// friendship reported by the server enables remark
														// editing even when the intent said otherwise.
														cQuery.id(
																R.id.btnComment)
																.clicked(new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View v) {
																		if (cQuery
																				.id(R.id.edComment)
																				.getText()
																				.toString()
																				.trim()
																				.equals("")) {
																			userInfo.remark = "";
																		} else {
																			userInfo.remark = cQuery
																					.id(R.id.edComment)
																					.getText()
																					.toString()
																					.trim();
																		}
																		Map<String, Object> params = new HashMap<String, Object>();
																		params.put(
																				"auth_token",
																				ResourceTaker.userInfo.authToken);
																		params.put(
																				"remark_name",
																				userInfo.remark);
																		params.put(
																				"friend_id",
																				userInfo.userId);
																		params.put(
																				"app",
																				"yy");
																		cQuery.ajax(
																				ResourceTaker
																						.getRemarkURL(),
																				params,
																				JSONObject.class,
																				new AjaxCallback<JSONObject>() {
																					@Override
																					public void callback(
																							String url,
																							JSONObject json,
																							AjaxStatus status) {
																						if (json != null) {
																							Log.i(getClass()
																									.getName(),
																									json.toString());

																							try {
																								json.getInt("result_code");
																							} catch (JSONException e) {
																								e.printStackTrace();
																							}
																						}

																					}
																				});

																		if (cQuery
																				.id(R.id.edComment)
																				.getText()
																				.toString()
																				.trim()
																				.equals("")) {
																			if (userInfo.remark == null) {
																				userInfo.remark = "";
																			}
																		} else {
																			userInfo.remark = cQuery
																					.id(R.id.edComment)
																					.getText()
																					.toString();
																		}

																		// 更新本地对应的备注
																		new ResourceTaker(
																				DiaryActivity.this)
																				.editUserRemark(
																						userInfo.userId,
																						userInfo.remark);
																		// 更新动态对应的备注
																		new ResourceTaker(
																				DiaryActivity.this)
																				.updatedpostRemark(
																						userInfo.userId,
																						userInfo.remark);
																		adapter.notifyDataSetChanged();

																		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
																		m.hideSoftInputFromWindow(
																				getCurrentFocus()
																						.getWindowToken(),
																				0);
																		cQuery.id(
																				R.id.layoutComment)
																				.visibility(
																						View.GONE);
																	}
																});
														adapter.notifyDataSetChanged();
													}

													// Has-more rule: the tab is finished when cards plus
													// skip_item_count fall short of page_size. Example:
													// page_size 20 with 15 cards and 3 skipped gives 18
													// < 20, so it stops. 17 cards and 3 skipped give 20,
													// so the page advances to 2 and load-more turns on.
													JSONArray cards = json
															.getJSONArray("cards");

													if (cards.length()
															+ json.getInt("skip_item_count") < json
															.getInt("page_size")) {
														if (type == 2)
															ateMore = false;
														else
															desireMore = false;

														((DiaryXListView) cQuery
																.id(R.id.diary_list)
																.getView())
																.setPullLoadEnable(false);
													} else {
														if (type == 2)
															atePage++;
														else
															desirePage++;
														((DiaryXListView) cQuery
																.id(R.id.diary_list)
																.getView())
																.setPullLoadEnable(true);
													}

													// Cards are redrawn only if the user is still on the
													// tab that requested them. The list itself was
													// already updated above.
													if (type == currentType) {
														adapter.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													// A missing key in the user object or the paging
													// fields ends parsing here. Fields assigned before
													// the failure keep their new values.
													e.printStackTrace();
													new CustomPopupNoButton(
															DiaryActivity.this)
															.setContent(
																	R.string.circle_loadmore_error)
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}
											} else {
												// A null body, for example after a network failure,
												// shows the load error popup.
												new CustomPopupNoButton(
														DiaryActivity.this)
														.setContent(
																R.string.circle_loadmore_error)
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}
											((DiaryXListView) cQuery.id(
													R.id.diary_list).getView())
													.stopRefresh();
										}

									});
						} else {
							// Appointment rows use page 1 of their own endpoint with only user_id,
							// and no auth token.
							String url = ResourceTaker
									.getUserAppointmentURL()
									+ "?page=1&user_id=" + userInfo.userId;

							Log.i(getClass().getName(), url);

							cQuery.ajax(url, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject json, AjaxStatus status) {
											if (json != null) {
												// Dates are replaced and redrawn before the paging
												// check, so a later parse failure still leaves the
												// new rows shown.
												dates = new ResourceTaker(
														DiaryActivity.this)
														.getDateFromJSON(json
																.toString());
												if (type == 3) {
													adapter.notifyDataSetChanged();

												}
												try {
													// Has-more rule for appointments: a page_size of 15
													// or less ends loading, for example 15 turns
													// load-more off. A larger value, for example 20,
													// advances collectionPage and turns load-more on.
													if (json.getInt("page_size") <= 15) {
														collectionMore = false;
														((DiaryXListView) cQuery
																.id(R.id.diary_list)
																.getView())
																.setPullLoadEnable(false);
													} else {
														collectionPage++;
														((DiaryXListView) cQuery
																.id(R.id.diary_list)
																.getView())
																.setPullLoadEnable(true);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													new CustomPopupNoButton(
															DiaryActivity.this)
															.setContent(
																	R.string.circle_loadmore_error)
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}
											} else {
												new CustomPopupNoButton(
														DiaryActivity.this)
														.setContent(
																R.string.circle_loadmore_error)
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}
											((DiaryXListView) cQuery.id(
													R.id.diary_list).getView())
													.stopRefresh();
										}
									});
						}
					}

					@Override
					public void onLoadMore() {
						// Pull-up loading fetches the next page of whichever tab is showing.
						loadMore(currentType);

					}
				});

		((DiaryXListView) cQuery.id(R.id.diary_list).getView())
				.setOnScrollListener(new XListView.OnXScrollListener() {
					// Records the latest scroll state; onScroll does not consult it.
					int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						mScrollState = scrollState;
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// While the header or the in-list tab row (position 0 or 1) is the first
						// visible row, the floating tab bar is hidden. From row 2 on it appears,
						// so the tabs stay reachable.
						if (firstVisibleItem <= 1)
							cQuery.id(R.id.layoutTabs).visibility(View.GONE);
						else
							cQuery.id(R.id.layoutTabs).visibility(View.VISIBLE);
					}

					@Override
					public void onXScrolling(View view) {
					}

				});
		tabsQuery = new PelrinorQuery(cQuery.id(R.id.layoutTabs).getView());

		// The first load is posted 500 ms after init, through the list's refresh with the listener
		// installed above.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((DiaryXListView) cQuery.id(R.id.diary_list).getView())
						.startRefresh();
			}
		}, 500);

		cQuery.id(R.id.btnEditRemark).visibility(View.GONE);
		// This runs after the owner branch above, so btnMsg ends up GONE for every viewer while it
		// keeps its settings click listener.
		cQuery.id(R.id.btnMsg).visibility(View.GONE);
		// tabs
		if (ResourceTaker.userInfo == null
				|| userInfo.userId != ResourceTaker.userInfo.userId) {
			// On someone else's diary the floating tab labels switch to the third-person strings,
			// as the in-list row does.
			tabsQuery.id(R.id.txtTabAte).text(R.string.text_other_eatted);
			tabsQuery.id(R.id.txtTabWanted).text(R.string.text_other_wanted);
		}
		// The ate tab starts selected, matching the initial currentType of 2.
		cQuery.id(R.id.txtTabAte).selected(true);
		// Floating-bar tab handlers: each marks itself selected in red, greys the other two and
		// calls switchType. switchType's notifyDataSetChanged rebuilds the in-list tab row from
		// currentType.
		cQuery.id(R.id.txtTabAte).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DiaryActivity.this, "diary_ate");
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabAte).textColor(
						Color.parseColor("#ea5b44"));
				switchType(2);
			}
		});
		cQuery.id(R.id.txtTabWanted).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DiaryActivity.this, "diary_disire");
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabWanted).textColor(
						Color.parseColor("#ea5b44"));
				switchType(1);
			}
		});
		cQuery.id(R.id.txtTabCollection).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DiaryActivity.this, "diary_favorite");
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(
						Color.parseColor("#818181"));
				tabsQuery.id(R.id.txtTabCollection).textColor(
						Color.parseColor("#ea5b44"));
				switchType(3);
			}
		});

		// Background request, independent of the card refresh, so it can complete before or after
		// it. The auth token is added only when logged in.
		String url = ResourceTaker.getGetBackgroundURL()
				+ "?user_id="
				+ userInfo.userId
				+ (ResourceTaker.userInfo != null ? ("&auth_token=" + ResourceTaker.userInfo.authToken)
						: "");

		Log.i(getClass().getName(), "url=" + url.replaceAll(
				"auth_token=[^&]*", "auth_token=***"));

		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// Backgrounds are stored and the header redrawn first. A missing
						// introduction key then stops parsing, leaving introduction and its flag
						// unchanged.
						JSONArray bgArray = json.getJSONArray("backgrounds");
						backgrounds = new ResourceTaker(DiaryActivity.this)
								.updateBackgrounds(bgArray, userInfo.userId);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						introduction = json.getString("introduction");
						// A default_introduction of 1 maps to true, and any other value to false.
						defaultIntrodution = json.getInt("default_introduction") == 1 ? true
								: false;

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Requests the next page of the given tab and appends it to that tab's list. The page counter
	 * and has-more flag move by the same rules as in refresh.
	 */
	private void loadMore(int type) {
		// Stays 1 for a type outside 1 to 3.
		int currentPage = 1;
		switch (type) {
		case 1:
			currentPage = desirePage;
			break;
		case 2:
			currentPage = atePage;
			break;
		case 3:
			currentPage = collectionPage;
			break;
		}

		if (type < 3) {
			// Example: user_id=<id>, an optional auth_token, then
			// kind=1&page=3&last_receive_item_id=<maxDesireId>&purpose=load_more. The max ids are
			// not recomputed from appended pages.
			String url = ResourceTaker.getGetCardsV5URL()
					+ "?user_id="
					+ userInfo.userId
					+ (ResourceTaker.userInfo == null ? "" : ("&auth_token=" + ResourceTaker.userInfo.authToken))
					+ "&kind="
					+ type
					+ "&page="
					+ currentPage
					+ "&last_receive_item_id="
					+ (type == 2 ? maxAteId : maxDesireId)
					+ "&purpose=load_more";

			Log.i(getClass().getName(), "get: " + url.replaceAll(
					"auth_token=[^&]*", "auth_token=***"));

			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						if (type == 2) {
							// Appends to the list of the tab that asked, which is the type
							// parameter, even if the user switched tabs meanwhile.
							List<Post> newPosts = new ResourceTaker(
									DiaryActivity.this).getPostInJSONV2(json);
							atePosts.addAll(newPosts);
						} else {
							List<Post> newPosts = new ResourceTaker(
									DiaryActivity.this).getPostInJSONV2(json);
							desirePosts.addAll(newPosts);
						}
						// Redraws whatever tab is current, before the paging fields are even
						// checked.
						adapter.notifyDataSetChanged();
						try {
							JSONArray cards = json.getJSONArray("cards");

							// Same has-more rule as refresh: cards plus skip_item_count below
							// page_size ends loading.
							if (cards.length() + json.getInt("skip_item_count") < json
									.getInt("page_size")) {
								if (type == 2)
									ateMore = false;
								else
									desireMore = false;
								((DiaryXListView) cQuery.id(R.id.diary_list)
										.getView()).setPullLoadEnable(false);
							} else {
								if (type == 2)
									atePage++;
								else
									desirePage++;
								((DiaryXListView) cQuery.id(R.id.diary_list)
										.getView()).setPullLoadEnable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(DiaryActivity.this)
							.setContent(R.string.circle_loadmore_error)
							.setIcon(R.drawable.warning).show(1500);
						}
					} else {
						new CustomPopupNoButton(DiaryActivity.this)
						.setContent(R.string.circle_loadmore_error)
						.setIcon(R.drawable.warning).show(1500);
					}
					((DiaryXListView) cQuery.id(R.id.diary_list).getView())
							.stopLoadMore();

				}
			});

		} else {
			// Example: page=2&user_id=<id>. No auth token is sent.
			String url = ResourceTaker.getUserAppointmentURL() + "?page="
					+ currentPage + "&user_id=" + userInfo.userId;
			Log.i(getClass().getName(), url);
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						// Appends the parsed dates and redraws.
						dates.addAll(new ResourceTaker(DiaryActivity.this)
								.getDateFromJSON(json.toString()));
						adapter.notifyDataSetChanged();
						try {
							// Same page_size rule as the appointment refresh: 15 or less ends
							// loading.
							if (json.getInt("page_size") <= 15) {
								collectionMore = false;
								((DiaryXListView) cQuery.id(R.id.diary_list)
										.getView()).setPullLoadEnable(false);
							} else {
								collectionPage++;
								((DiaryXListView) cQuery.id(R.id.diary_list)
										.getView()).setPullLoadEnable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(DiaryActivity.this)
							.setContent(R.string.circle_loadmore_error)
							.setIcon(R.drawable.warning).show(1500);
						}
					} else {
						new CustomPopupNoButton(DiaryActivity.this)
						.setContent(R.string.circle_loadmore_error)
						.setIcon(R.drawable.warning).show(1500);
					}
					((DiaryXListView) cQuery.id(R.id.diary_list).getView())
							.stopLoadMore();
				}
			});
		}
	}

	/**
	 * Switches tabs. The rows are redrawn for the new type, the list scrolls back to row 2 if it
	 * was further down, and load-more is restored from that tab's flag.
	 */
	private void switchType(int type) {
		currentType = type;
		adapter.notifyDataSetChanged();

		// Only a selected position beyond the empty-state row triggers the smooth scroll to
		// position 2.
		if (cQuery.id(R.id.diary_list).getListView()
				.getSelectedItemPosition() > 2) {
			cQuery.id(R.id.diary_list).getListView().smoothScrollToPosition(2);
		}

		// 首次进入对应标签时直接刷新
		boolean needRefresh = false;
		// An empty list counts as never loaded. Example: switching to tab 1 with no desire posts
		// starts a refresh 500 ms later, and a tab whose last refresh came back empty refreshes
		// again on every visit.
		if (type == 2) {
			needRefresh = atePosts.size() == 0;
			((DiaryXListView) cQuery.id(R.id.diary_list).getView())
					.setPullLoadEnable(ateMore);
		} else if (type == 1) {
			needRefresh = desirePosts.size() == 0;
			((DiaryXListView) cQuery.id(R.id.diary_list).getView())
					.setPullLoadEnable(desireMore);
		} else if (type == 3) {
			needRefresh = dates.size() == 0;
			((DiaryXListView) cQuery.id(R.id.diary_list).getView())
					.setPullLoadEnable(collectionMore);
		}
		if (needRefresh) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((DiaryXListView) cQuery.id(R.id.diary_list).getView())
							.startRefresh();
				}
			}, 500);
		}
	}

	/**
	 * Rows 0 to 2 are the fixed header, tab row and hint, and tab items follow at index position −
	 * 3. No row reuses convertView; each getView inflates a fresh layout and points the shared
	 * aQuery field at it.
	 */
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getCount also sets txtNoRecord visibility as a side effect. Owner and visitor both
			// get atePosts.size() + 3; for example 4 posts give 7 rows.
			if (currentType == 2) {
				cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				return ResourceTaker.userInfo != null
						&& userInfo.userId == ResourceTaker.userInfo.userId ? atePosts
						.size() + 3
						: atePosts.size() + 3;
			} else if (currentType == 1) {
				cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				return desirePosts.size() + 3;
			} else {
				// Only the appointment tab shows the no-record text, and only when dates is empty.
				if (dates.size() == 0) {
					cQuery.id(R.id.txtNoRecord).text(
							getString(R.string.diary_desire_no_record));
					cQuery.id(R.id.txtNoRecord).visibility(View.VISIBLE);
				} else {
					cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				}
				return dates.size() + 3;
			}
		}

		@Override
		public Object getItem(int position) {
			// Valid only for position 3 and up. Rows 0 to 2 have no backing item, and position − 3
			// would be negative for them.
			return currentType == 2 ? (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId ? atePosts
					.get(position - 3)
					: atePosts.get(position - 3))
					: currentType == 1 ? desirePosts.get(position - 3)
							: dates.get(position - 3);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Row 0, the profile header, is rebuilt from userInfo, showtype, backgrounds and the
			// login state on every redraw.
			if (position == 0) {
				view = getLayoutInflater().inflate(
						R.layout.item_diary_userinfov2, null, false);
				aQuery = new AQuery(view);

				if (userInfo != null) {
					getResources().getDrawable(R.drawable.user_level_icon_witch);

					// checkUserLevel maps experience to a level from 1 to 9 and sets that badge
					// left of the level text. Any other result leaves the text without a badge.
					switch (checkUserLevel(userInfo.userExperience)) {
					case 1:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel1, null,
										null, null);
						break;
					case 2:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel2, null,
										null, null);
						break;
					case 3:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel3, null,
										null, null);
						break;
					case 4:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel4, null,
										null, null);
						break;
					case 5:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel5, null,
										null, null);
						break;
					case 6:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel6, null,
										null, null);
						break;
					case 7:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel7, null,
										null, null);
						break;
					case 8:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel8, null,
										null, null);
						break;
					case 9:
						aQuery.id(R.id.txt_userlevel)
								.getTextView()
								.setCompoundDrawables(drawable_nromel9, null,
										null, null);
						break;

					}

					// For user id 100009 the level text is hidden, and btnCreateDate shows the
					// animated GIF resource instead.
					if (userInfo.userId == 100009) {
						aQuery.id(R.id.txt_userlevel).gone();
						aQuery.id(R.id.btnCreateDate).visible();
						GifImageView giv = (GifImageView) aQuery.id(
								R.id.btnCreateDate).getView();
						GifDrawable gifFromResource;

						try {
							gifFromResource = new GifDrawable(getResources(),
									R.drawable.user_level_admingif);

							gifFromResource
									.addAnimationListener(new AnimationListener() {
										public void onAnimationCompleted() {
										}
									});
							giv.setImageDrawable(gifFromResource);
						} catch (IOException ex) {
							ex.printStackTrace();
						}

					}

					// 查看背景
					aQuery.id(R.id.btnEditBackground)
							.text(backgrounds.size() + "")
							.clicked(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The album gets isOwner (true only when the logged-in id
									// matches), the backgrounds list and the introduction fields.
									startActivity(new Intent(DiaryActivity.this,PersonalAlbumActivity.class)
									.putExtra("isOwner",ResourceTaker.userInfo != null
											&& userInfo.userId == ResourceTaker.userInfo.userId)
									.putExtra("backgrounds", backgrounds).putExtra("introduction", introduction).putExtra("default_introduction", defaultIntrodution));
								}
							});

					// Both action buttons are hidden first, and at most one is shown again
					// according to showtype. Own diaries, where showtype is -1, get neither.
					aQuery.id(R.id.btnAddFriend).gone();
					aQuery.id(R.id.btnEditRemark).gone();
					if (showtype == 0) {
						aQuery.id(R.id.btnAddFriend).visibility(View.VISIBLE)
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Needs a login. The popup's message is sent as req_msg
										// with the target user_id.
										if (checkLogin())
											new CustomFriendAuthPopup(
													DiaryActivity.this,
													new CustomFriendAuthPopup.onSendClickListener() {
														@Override
														public void onSendClick(
																String msg) {
															showLoadingDialog();
															Map<String, Object> params = new HashMap<String, Object>();
															params.put(
																	"auth_token",
																	ResourceTaker.userInfo.authToken);
															params.put(
																	"user_id",
																	userInfo.userId);
															params.put(
																	"req_msg",
																	msg);
															params.put("app",
																	"yy");
															cQuery.ajax(
																	ResourceTaker
																			.getRequestAddFriendURL(),
																	params,
																	JSONObject.class,
																	new AjaxCallback<JSONObject>() {

																		@Override
																		public void callback(
																				String url,
																				JSONObject json,
																				AjaxStatus status) {
																			hideLoadingDialog();
																			// A null response only dismisses the loading dialog,
																			// without any popup.
																			if (json != null) {
																				try {
																					int resultcode = json
																							.getInt("result_code");
																					// result_code 1 records the pending request locally
																					// and hides the button. Any other code shows the
																					// server's error_msg.
																					if (resultcode == 1) {
																						// 同步好友请求到本地
																						new ResourceTaker(
																								DiaryActivity.this)
																								.addAuthFriend(
																										userInfo.userId,
																										ResourceTaker.userInfo.userId);

																						aQuery.id(
																								R.id.btnAddFriend)
																								.visibility(
																										View.GONE);
																						new CustomPopupNoButton(
																								DiaryActivity.this)
																								.setContent(
																										R.string.search_phone_request_sent)
																								.setIcon(
																										R.drawable.tick)
																								.show(1500);
																					} else {
																						new CustomPopupNoButton(
																								DiaryActivity.this)
																								.setContent(
																										json.getString("error_msg"))
																								.setIcon(
																										R.drawable.tick)
																								.show(1500);
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																					// A response lacking result_code, or a failed
																					// request carrying no error_msg, lands here and
																					// shows the network-problem text.
																					new CustomPopupNoButton(
																							DiaryActivity.this)
																							.setContent(
																									R.string.failed_with_network_problem)
																							.setIcon(
																									R.drawable.tick)
																							.show(1500);
																				}
																			}

																		}
																	});
														}
													}).show();
									}
								});
					} else if (showtype == 1) {
						// Opens the comment panel, pre-filled with the stored remark or empty,
						// with the nickname as hint, then toggles the keyboard. The btnComment
						// handler bound in init or in refresh saves the result.
						aQuery.id(R.id.btnEditRemark).visibility(View.VISIBLE)
								.clicked(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										MobclickAgent.onEvent(
												DiaryActivity.this,
												"diary_remark");
										cQuery.id(R.id.layoutComment)
												.visibility(View.VISIBLE);
										String userremark = new ResourceTaker(
												DiaryActivity.this)
												.checkUsersRemark(userInfo.userId);
										if (userremark == null
												|| userremark.equals("")) {
											cQuery.id(R.id.edComment)
													.getEditText()
													.setText("");
											cQuery.id(R.id.edComment)
													.getEditText()
													.setHint(
															userInfo.nickname
																	.trim());
											cQuery.id(R.id.edComment)
													.getEditText()
													.requestFocus();
										} else {
											cQuery.id(R.id.edComment)
													.getEditText()
													.setText(userremark);
											// Puts the cursor after the existing text. Example: a
											// 5-character remark gives setSelection(5).
											cQuery.id(R.id.edComment).getEditText().setSelection(userremark.length());
													
											cQuery.id(R.id.edComment)
													.getEditText()
													.setHint(
															userInfo.nickname
																	.trim());
											cQuery.id(R.id.edComment)
													.getEditText()
													.requestFocus();

										}

										InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										m.toggleSoftInput(0,
												InputMethodManager.HIDE_NOT_ALWAYS);

									}
								});
					}

					aQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();

						}
					});

					// Display name order: in-memory remark, then the remark stored locally, then
					// the nickname. txtNickName is hidden in all three cases.
					if (userInfo.remark == null
							|| userInfo.remark.equals("")) {
						userInfo.remark = new ResourceTaker(
								DiaryActivity.this)
								.checkUsersRemark(userInfo.userId);
						if (userInfo.remark == null
								|| userInfo.remark.equals("")) {
							aQuery.id(R.id.txtRemark).text(
									userInfo.nickname);
							aQuery.id(R.id.txtNickName).gone();
						} else {
							aQuery.id(R.id.txtRemark).text(userInfo.remark);
							aQuery.id(R.id.txtNickName).gone();
						}
					} else {
						aQuery.id(R.id.txtRemark).text(userInfo.remark);
						aQuery.id(R.id.txtNickName).gone();
					}

				}

				// Sized avatar URL: a URL ending in "/0" has its final 0 replaced, so ".../0"
				// becomes ".../132". Any other URL gets "!132" appended, so "a.jpg" becomes
				// "a.jpg!132".
				if (userInfo.avatar != null) {
					ImageOptions options = new ImageOptions();
					if (userInfo.gender == 0)
						options.preset = defaultfamanAvatar;
					else
						options.preset = defaultmanAvatar;
					String avatar = userInfo.avatar;
					if (avatar.endsWith("/0")) {
						avatar = avatar.substring(0, avatar.length() - 1)
								+ "132";
					} else
						avatar += "!132";

					if (userInfo.avatar.trim().equals("")
							|| userInfo.avatar.trim().equals("http://!132")) {
						if (userInfo.gender == 0) {
							aQuery.id(R.id.imgAvatar)
									.image(defaultfamanAvatar)
									.clicked(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											MobclickAgent.onEvent(
													DiaryActivity.this,
													"diary_avatar");
											startActivity(new Intent(
													DiaryActivity.this,
													PhotoViewActivity.class)
													.putExtra("isAvatar", true)
													.putExtra("avatar",
															defaultfamanAvatar));
										}
									});
						} else
							aQuery.id(R.id.imgAvatar)
									.image(defaultmanAvatar)
									.clicked(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											MobclickAgent.onEvent(
													DiaryActivity.this,
													"diary_avatar");
											startActivity(new Intent(
													DiaryActivity.this,
													PhotoViewActivity.class)
													.putExtra("isAvatar", true)
													.putExtra("avatar",
															defaultmanAvatar));
										}
									});
					} else {

						// Loads the sized URL with the gender default as preset. The viewer
						// receives the unsized userInfo.avatar.
						aQuery.id(R.id.imgAvatar).image(avatar, options)
								.clicked(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										startActivity(new Intent(
												DiaryActivity.this,
												PhotoViewActivity.class)
												.putExtra("isAvatar", true)
												.putExtra("avatar",
														userInfo.avatar));
									}
								});

					}
				}

				// Gender 0 shows the female icon, and every other value the male icon.
				if (userInfo.gender == 0) {
					aQuery.id(R.id.remark_icon).getImageView()
							.setBackgroundResource(R.drawable.female);

					aQuery.id(R.id.remark_icon).getImageView()
							.setVisibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.remark_icon).getImageView()
							.setBackgroundResource(R.drawable.male);
					aQuery.id(R.id.remark_icon).getImageView()
							.setVisibility(View.VISIBLE);
				}

				aQuery.id(R.id.txtPhotoCount).text("" + userInfo.photoCount);
				// The second counter shows bePraisedCount.
				aQuery.id(R.id.txtRestCount)
						.text("" + userInfo.bePraisedCount);
				aQuery.id(R.id.txtId).text("夜夜号：" + userInfo.userId);

				// The chat button is hidden on one's own diary. Its click handler is still
				// attached below.
				if (ResourceTaker.userInfo != null
						&& userInfo.userId == ResourceTaker.userInfo.userId) {
					aQuery.id(R.id.btnChat).gone();
				}

				aQuery.id(R.id.btnChat).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Chat needs a login and passes the user id as a String.
						if (checkLogin()) {
							UmengLog("diary_chat");
							startActivity(new Intent(DiaryActivity.this,
									ChatActivity.class)
									.putExtra("userId", "" + userInfo.userId)
									.putExtra("username", userInfo.nickname)
									.putExtra("avatar", userInfo.avatar));
						}
					}
				});

			} else if (position == 1) {
				// Row 1, the in-list tab row, shows the tab selected by currentType with the
				// active tab in red.
				view = getLayoutInflater().inflate(R.layout.item_diary_tab_v2,
						null, false);
				aQuery = new AQuery(view);

				if (ResourceTaker.userInfo == null
						|| userInfo.userId != ResourceTaker.userInfo.userId) {
					aQuery.id(R.id.txtTabAte).text(R.string.text_other_eatted);
					aQuery.id(R.id.txtTabWanted).text(
							R.string.text_other_wanted);
				}
				if (currentType == 2) {
					aQuery.id(R.id.txtTabAte).getView().setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView()
							.setSelected(false);

					aQuery.id(R.id.txtTabAte).textColor(
							Color.parseColor("#ea5b44"));
					aQuery.id(R.id.txtTabWanted).textColor(
							Color.parseColor("#818181"));
					aQuery.id(R.id.txtTabCollection).textColor(
							Color.parseColor("#818181"));

				} else if (currentType == 1) {
					aQuery.id(R.id.txtTabWanted).getView().setSelected(true);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView()
							.setSelected(false);

					aQuery.id(R.id.txtTabWanted).textColor(
							Color.parseColor("#ea5b44"));
					aQuery.id(R.id.txtTabAte).textColor(
							Color.parseColor("#818181"));
					aQuery.id(R.id.txtTabCollection).textColor(
							Color.parseColor("#818181"));
				} else {
					aQuery.id(R.id.txtTabCollection).getView()
							.setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);

					aQuery.id(R.id.txtTabCollection).textColor(
							Color.parseColor("#ea5b44"));
					aQuery.id(R.id.txtTabWanted).textColor(
							Color.parseColor("#818181"));
					aQuery.id(R.id.txtTabAte).textColor(
							Color.parseColor("#818181"));
				}

				// Each in-list tab handler sets the same selection and colours through cQuery and
				// on the floating bar through tabsQuery, then calls switchType.
				aQuery.id(R.id.txtTabAte).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cQuery.id(R.id.txtTabAte).getView().setSelected(true);
						cQuery.id(R.id.txtTabWanted).getView()
								.setSelected(false);
						cQuery.id(R.id.txtTabCollection).getView()
								.setSelected(false);

						cQuery.id(R.id.txtTabAte).textColor(
								Color.parseColor("#ea5b44"));
						cQuery.id(R.id.txtTabWanted).textColor(
								Color.parseColor("#818181"));
						cQuery.id(R.id.txtTabCollection).textColor(
								Color.parseColor("#818181"));

						tabsQuery.id(R.id.txtTabAte).getView()
								.setSelected(true);
						tabsQuery.id(R.id.txtTabWanted).getView()
								.setSelected(false);
						tabsQuery.id(R.id.txtTabCollection).getView()
								.setSelected(false);

						tabsQuery.id(R.id.txtTabAte).textColor(
								Color.parseColor("#ea5b44"));
						tabsQuery.id(R.id.txtTabWanted).textColor(
								Color.parseColor("#818181"));
						tabsQuery.id(R.id.txtTabCollection).textColor(
								Color.parseColor("#818181"));

						switchType(2);
					}
				});

				aQuery.id(R.id.txtTabWanted).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cQuery.id(R.id.txtTabWanted).getView().setSelected(true);
						cQuery.id(R.id.txtTabAte).selected(false);
						cQuery.id(R.id.txtTabCollection).getView()
								.setSelected(false);

						cQuery.id(R.id.txtTabWanted).textColor(
								Color.parseColor("#ea5b44"));
						cQuery.id(R.id.txtTabAte).textColor(
								Color.parseColor("#818181"));
						cQuery.id(R.id.txtTabCollection).textColor(
								Color.parseColor("#818181"));

						tabsQuery.id(R.id.txtTabWanted).getView()
								.setSelected(true);
						tabsQuery.id(R.id.txtTabAte).selected(false);
						tabsQuery.id(R.id.txtTabCollection).getView()
								.setSelected(false);

						tabsQuery.id(R.id.txtTabWanted).textColor(
								Color.parseColor("#ea5b44"));
						tabsQuery.id(R.id.txtTabAte).textColor(
								Color.parseColor("#818181"));
						tabsQuery.id(R.id.txtTabCollection).textColor(
								Color.parseColor("#818181"));

						switchType(1);
					}
				});

				aQuery.id(R.id.txtTabCollection).clicked(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								cQuery.id(R.id.txtTabWanted).getView()
										.setSelected(false);
								cQuery.id(R.id.txtTabAte).selected(false);
								cQuery.id(R.id.txtTabCollection).getView()
										.setSelected(true);

								cQuery.id(R.id.txtTabWanted).textColor(
										Color.parseColor("#818181"));
								cQuery.id(R.id.txtTabAte).textColor(
										Color.parseColor("#818181"));
								cQuery.id(R.id.txtTabCollection).textColor(
										Color.parseColor("#ea5b44"));

								tabsQuery.id(R.id.txtTabWanted).getView()
										.setSelected(false);
								tabsQuery.id(R.id.txtTabAte).selected(false);
								tabsQuery.id(R.id.txtTabCollection).getView()
										.setSelected(true);

								tabsQuery.id(R.id.txtTabWanted).textColor(
										Color.parseColor("#818181"));
								tabsQuery.id(R.id.txtTabAte).textColor(
										Color.parseColor("#818181"));
								tabsQuery.id(R.id.txtTabCollection).textColor(
										Color.parseColor("#ea5b44"));

								switchType(3);
							}
						});
			} else if (position == 2  ) {
				// Row 2, the empty-state hint. With isHide set, tab 3 hides the hint and tabs 1
				// and 2 show the become-friends text.
				view = getLayoutInflater().inflate(R.layout.item_card_defult,
						null, false);
				aQuery = new AQuery(view);
				nulltext = aQuery.id(R.id.text_hint).getTextView();
				if (isHide) {
					if (currentType == 3) {
						nulltext.setVisibility(View.GONE);
					} else {
						nulltext.setText("成为好友就可以查看Ta的吃货日记了哦");
						nulltext.setVisibility(View.VISIBLE);
					}
				} else {
					// Without isHide, tabs 1 and 2 show a hint only when their list is empty,
					// choosing between the network-error and the no-posts text by isRefresherror.
					// A non-empty list or tab 3 replaces the row with a plain empty View.
					if (currentType == 1) {
						if (desirePosts.size() == 0) {
							if (isRefresherror) {
								nulltext.setText("无法连网，请检查网络");
							} else {
								nulltext.setText("Ta 没有想吃的美食");
							}
						} else {
							view = new View(DiaryActivity.this);
						}

					} else if (currentType == 2) {
						if (atePosts.size() == 0) {
							if (isRefresherror) {
								nulltext.setText("无法连网，请检查网络");
							} else {
								nulltext.setText("Ta 没有分享过美食");
							}
						} else {
							view = new View(DiaryActivity.this);
						}
					} else {
						view = new View(DiaryActivity.this);
					}
				}
			} else if (currentType < 3) {
				// A card row for tab 1 or 2, drawn from the post at position − 3 of the current
				// list.
				view = getLayoutInflater().inflate(R.layout.item_card_ate, null, false);
				Post post;
				if (currentType == 2)
					post = atePosts.get(position - 3);
				else
					post = desirePosts.get(position - 3);

				aQuery = new AQuery(view);

				// Only desire cards show the poster's name and avatar, with the remark preferred
				// over the nickname. Ate cards leave those views as inflated.
				if (currentType == 1) {
					if (post.remark == null || post.remark.trim().equals("")) {
						aQuery.id(R.id.card_nick_name).text(
								post.postUserNickname);

					} else {
						aQuery.id(R.id.card_nick_name).text(post.remark);
					}

					// Same sized-avatar rule as the header.
					String avatar = post.postUserAvatar;
					if (avatar.endsWith("/0")) {
						avatar = avatar.substring(0, avatar.length() - 1)
								+ "132";
					} else
						avatar += "!132";

					ImageOptions options = new ImageOptions();
					options.round = 66;
					if (post.postgender == 0)
						options.preset = defaultfamanAvatar;
					else
						options.preset = defaultmanAvatar;
					options.animation = -2;

					// Empty or placeholder avatars fall back to the gender default, as in the
					// header.
					if (avatar == null || avatar.trim().equals("")
							|| avatar.trim().equals("http://!132")) {
						if (post.postgender == 0) {
							aQuery.id(R.id.card_avatar).image(
									defaultfamanAvatar);
						} else
							aQuery.id(R.id.card_avatar)
									.image(defaultmanAvatar);
					} else {
						aQuery.id(R.id.card_avatar).image(avatar, options);
					}

					// Tapping the avatar opens another DiaryActivity for the poster. No is_friend
					// extra is passed, so that screen's init defaults it to true.
					aQuery.id(R.id.card_avatar).tag(post)
							.clicked(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(
											DiaryActivity.this,
											DiaryActivity.class).putExtra(
											"user_id",
											((Post) view.getTag()).postUserId)
											.putExtra(
													"user_name",
													((Post) view.getTag()).postUserNickname));

								}
							});
				}
				// Location icon: a POI id gives the shop icon. No POI with a citycode other than
				// "china" gives the generic icon. No POI with "china" hides the line.
				if (post.poiId != null && !post.poiId.equals("")) {
					Drawable shop = getResources().getDrawable(
							R.drawable.shop_icon);
					shop.setBounds(0, 0, shop.getMinimumWidth(),
							shop.getMinimumHeight());
					aQuery.id(R.id.txtRestName).getTextView()
							.setCompoundDrawables(shop, null, null, null);
				} else if ((post.poiId == null || post.poiId.equals(""))
						&& !post.citycode.equals("china")) {

					Drawable shop = getResources().getDrawable(
							R.drawable.rest_grale_icon);
					shop.setBounds(0, 0, shop.getMinimumWidth(),
							shop.getMinimumHeight());
					aQuery.id(R.id.txtRestName).getTextView()
							.setCompoundDrawables(shop, null, null, null);
				} else if ((post.poiId == null || post.poiId.equals(""))
						&& post.citycode.equals("china")) {
					aQuery.id(R.id.txtRestName).gone();
				}
				// Label text: a restaurant name gives the city name with 市 removed, then " · ",
				// then the name. Without a name but with a real citycode only the city is shown;
				// otherwise the line is hidden.
				if (!post.restName.equals("")) {

					aQuery.id(R.id.txtRestName).visible();
					aQuery.id(R.id.txtRestName).text(
							new ResourceTaker(DiaryActivity.this)
									.getCurrentCityName(post.citycode).replace(
											"市", "")
									+ " · " + post.restName);
				} else if (!post.citycode.equals("")
						&& !post.citycode.equals("china")) {
					aQuery.id(R.id.txtRestName).visible();
					aQuery.id(R.id.txtRestName).text(
							new ResourceTaker(DiaryActivity.this)
									.getCurrentCityName(post.citycode).replace(
											"市", ""));
				} else {
					aQuery.id(R.id.txtRestName).gone();
				}

				// Final override: no POI and a citycode that is empty or "china" hides the line,
				// even after the step above showed it. Example: restName "X", poiId "", citycode
				// "china" ends up hidden.
				if ((post.citycode.equals("") || post.citycode.equals("china"))
						&& (post.poiId == null || post.poiId.equals(""))) {

					aQuery.id(R.id.txtRestName).gone();
				}

				aQuery.id(R.id.layoutInfo).tag(post)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens post detail with request code 150. The second "user_id"
								// extra replaces the first, so the detail screen gets
								// userInfo.userId. card_index is the post's index in the current
								// tab's list.
								Post post = (Post) v.getTag();
								startActivityForResult(new Intent(
										DiaryActivity.this,
										PostDetailActivity.class)
										.putExtra("source_user_id",
												userInfo.userId)
										.putExtra("source",
												currentType == 1 ? (ResourceTaker.userInfo != null
														&& userInfo.userId == ResourceTaker.userInfo.userId ? "my_desire"
														: "desire")
														: "ate")
										.putExtra("card_id", post.cardId)
										.putExtra(
												"user_id",
												ResourceTaker.userInfo != null
														&& userInfo.userId == ResourceTaker.userInfo.userId ? post.postUserId
														.intValue()
														: userInfo.userId)
										.putExtra("kind", currentType)
										.putExtra("is_friend", isfriend)
										.putExtra("fromAte", currentType == 2)
										.putExtra("fromWant", currentType != 2)
										.putExtra("user_id", userInfo.userId)
										.putExtra("post", post)
										.putExtra("post_at", post.postAt)
										.putExtra(
												"card_index",
												currentType == 2 ? atePosts
														.indexOf(post)
														: desirePosts
																.indexOf(post))
										.putExtra("fromDiary", true),
										150);
							}
						});

				// The dish image is a square of imageSize on both sides.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						imageSize, imageSize);
				aQuery.id(R.id.imgDish).getImageView().setLayoutParams(params);

				// Each post needs at least one image; get(0) throws otherwise.
				String url = post.images.get(0).url;
				aQuery.id(R.id.imgDish).image(url, true, true, 0, 0,
						defaultImage, -2);

				// Relative time. Example: under 10 s shows the "just now" string; 45,000 ms shows
				// 45 seconds; 150,000 ms shows 2 minutes; 7,200,000 ms shows 2 hours; a day or
				// more shows the formatted date. A post time in the future gives a negative value,
				// which falls in the first branch.
				long past = new Date().getTime() - post.postAt;
				if (past < 10 * 1000) {
					aQuery.id(R.id.txtTime)
							.text(getString(R.string.circle_soon_ago));
				} else if (past < 60 * 1000) {
					long pastStr = past / 1000;
					aQuery.id(R.id.txtTime).text(pastStr
							+ getString(R.string.circle_seconds_ago));
				} else if (past < 60 * 60 * 1000) {
					long pastStr = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(pastStr
							+ getString(R.string.circle_mintues_ago));
				} else if (past < 24 * 60 * 60 * 1000) {
					long pastStr = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(pastStr
							+ getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(df.format(new Date(post.postAt)));
				}

			} else {
				// An appointment row for tab 3, drawn from dates at position − 3.
				view = getLayoutInflater().inflate(R.layout.item_datelist_v2,
						null, false);
				final DateInfo date = dates.get(position - 3);
				aQuery = new AQuery(view);
				ImageOptions options = new ImageOptions();
				options.round = 66;
				if (date.gender == 0)
					options.preset = defaultfamanAvatar;
				else
					options.preset = defaultmanAvatar;
				String avatar = date.avatar;
				// Same sized-avatar rule as the header.
				if (avatar.endsWith("/0")) {
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				} else
					avatar += "!132";

				// Tapping the avatar does nothing.
				aQuery.id(R.id.imgAvatar).image(avatar, options)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});

				if (date.gender == 0) {
					aQuery.id(R.id.imgGender).getImageView()
							.setBackgroundResource(R.drawable.female);

					aQuery.id(R.id.imgGender).getImageView()
							.setVisibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.imgGender).getImageView()
							.setBackgroundResource(R.drawable.male);
					aQuery.id(R.id.imgGender).getImageView()
							.setVisibility(View.VISIBLE);
				}

				aQuery.id(R.id.layout_DateItem)
						.tag(date)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DateInfo date = (DateInfo) v.getTag();
								// Opens the appointment detail with request code 120, then logs
								// the analytics event.
								startActivityForResult(new Intent(
										DiaryActivity.this,
										DateDetailActivity.class).putExtra(
										"DateId", date.dateId),
										120);
								UmengLog("appointment_detail");
							}
						});

				aQuery.id(R.id.txtNickname).text(date.nickname);
				// Same level mapping as the header, with the badge placed right of the nickname.
				switch (checkUserLevel(date.userExp)) {
				case 1:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel1, null);
					break;
				case 2:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel2, null);
					break;
				case 3:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel3, null);
					break;
				case 4:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel4, null);
					break;
				case 5:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel5, null);
					break;
				case 6:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel6, null);
					break;
				case 7:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel7, null);
					break;
				case 8:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel8, null);
					break;
				case 9:
					aQuery.id(R.id.txtNickname)
							.getTextView()
							.setCompoundDrawables(null, null,
									drawable_nromel9, null);
					break;

				}
				aQuery.id(R.id.txtTitle).text(date.title);
				aQuery.id(R.id.txtRestname).text("餐厅：" + date.restName);
				DateFormat df1 = new SimpleDateFormat("MM-dd");
				DateFormat df2 = new SimpleDateFormat(" HH:mm");
				// Utils.getDatePlus compares now with the publish time. Its result sits between
				// the month-day and the hour-minute parts.
				String DateValue = Utils.getDatePlus(
						new Date(System.currentTimeMillis()), new Date(
								date.publishTime));
				String timeValue = "日期：" + df1.format(new Date(date.publishTime))
						+ ' ' + DateValue
						+ df2.format(new Date(date.publishTime));
				SpannableString sp = new SpannableString(timeValue);
				ForegroundColorSpan span = new ForegroundColorSpan(
						Color.parseColor("#9ea0a1"));
				// Greys the first three characters, which are the date label prefix.
				sp.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				aQuery.id(R.id.txtTime).text(sp);

				aQuery.id(R.id.txtStatus).gone();
				// payType 0 to 3 each set a labelled text. Another value leaves txtPaytype as
				// inflated.
				switch (date.payType) {
				case 0:
					aQuery.id(R.id.txtPaytype)
							.textColor(Color.parseColor("#9ea0a1"))
							.text("方式：我请客");
					break;
				case 1:
					aQuery.id(R.id.txtPaytype)
							.textColor(Color.parseColor("#9ea0a1"))
							.text("方式：你请客");
					break;
				case 2:
					aQuery.id(R.id.txtPaytype)
							.textColor(Color.parseColor("#9ea0a1"))
							.text("方式：AA制");
					break;
				case 3:
					aQuery.id(R.id.txtPaytype)
							.textColor(Color.parseColor("#9ea0a1"))
							.text("方式：男A女免");
					break;
				}

				// limitType 0 to 2 set the invitee count with the gender limit. Another value
				// leaves txtLimit as inflated.
				switch (date.limitType) {
				case 0:
					aQuery.id(R.id.txtLimit).text(
							"人数：" + date.InviteeNumber + "位 · 女士");
					break;
				case 1:
					aQuery.id(R.id.txtLimit).text(
							"人数：" + date.InviteeNumber + "位 · 男士");
					break;
				case 2:
					aQuery.id(R.id.txtLimit).text(
							"人数：" + date.InviteeNumber + "位 · 不限性别");
					break;

				}

				aQuery.id(R.id.txtApply).text(
						date.applicantCount + " 人参与报名");
			}

			// Every branch assigns view, so each row returns a new view, or a plain empty View for
			// a blank row 2.
			return view;
		}

	}
	
	
}
