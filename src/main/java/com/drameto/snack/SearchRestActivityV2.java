/*
 * Provides a restaurant keyword search screen. Typing in the search box schedules an autocomplete
 * request about half a second after the last change, and the suggestions fill an XListView whose
 * first row is the typed keyword itself. Choosing a suggestion or a history entry, or pressing the
 * keyboard search key, opens RestSearchResultActivity with request code 107; the first two also
 * record the keyword in a comma-separated history kept in shared preferences. Queries use the city
 * in the static ResourceTaker.searchRestcode, which the city chooser (request 118) can replace.
 * Loading more suggestions depends on searchkey and currentPage as the last Sarchword call left
 * them.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.maxwin.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRestActivityV2 extends _AbstractActivity {

	/**
	 * When false, the next text change updates the box without scheduling an autocomplete, and the
	 * flag goes back to true; a suggestion click sets it before writing the chosen text.
	 */
	private boolean iswordsend = true;

	/**
	 * poi 文本输入监听
	 * */
	private TextWatcher poiserchwatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank text cancels any pending search and empties the suggestion list. iswordsend is
			// cleared here and set back to true by the else branch below in the same call, so the
			// next typed character schedules normally.
			if (s.toString().trim().equals("")) {
				cQuery.id(R.id.poi_edit_del_btn).visibility(View.INVISIBLE);
				handler.removeMessages(1);
				iswordsend = false;
				((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);
				poisearchListData.clear();
				poiSearchAdapter.notifyDataSetChanged();
			} else {
				cQuery.id(R.id.poi_edit_del_btn).visibility(View.VISIBLE);
			}

			if (iswordsend) {
				if (!s.toString().trim().equals("")) {
					// restart the countdown before searching
					handler.removeMessages(1);
					// Both branches do the same thing: Globtime becomes 500 and message 1 is sent
					// at once. The handler drops it to 0 and reposts after 500 ms, so the search
					// runs about 500 ms after the last keystroke. Each keystroke removes the
					// pending message first, which restarts that wait.
					if (Globtime == 0) {
						Globtime = 500;
						handler.sendEmptyMessage(1);
					} else {
						Globtime = 500;
						handler.sendEmptyMessage(1);
					}
				}
			} else {
				iswordsend = true;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private InputMethodManager imm;

	/**
	 * Page of autocomplete results last requested; Sarchword resets it to 1 and onLoadMore
	 * increments it before each request.
	 */
	private int currentPage = 1;
	/**
	 * 记录键盘搜索所得关键字
	 * */
	private String searchkey;

	private java.text.DateFormat df;

	private LayoutInflater inflater;
	/**
	 * poi 搜索结果列表适配器
	 * */
	private PoiSearchAdapter poiSearchAdapter;

	/**
	 * Rows of the suggestion list. Index 0 is the keyword typed or chosen, followed by server
	 * suggestions or a single no-match hint string. Entries are Strings even though the list is
	 * typed as Object.
	 */
	private List<Object> poisearchListData = new ArrayList<Object>();

	/**
	 * Remaining wait in milliseconds before the debounced search; the handler counts it down in
	 * steps of 500.
	 */
	public int Globtime = 500;

	private final double D2R = 0.017453;
	private final double equatorialRadius = 6378137;
	private final double eccentricitySquared = .006739496742337;

	/**
	 * History entries loaded in onResume from keyword_history. An empty history yields one empty
	 * string, not zero entries.
	 */
	public String[] keywords;

	private ListView keywordList;

	private Bitmap defaultRestImage;

	private restWordAdapter restkeyAdapter;

	private LinearLayout keywordlayout;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Message 1 drives the debounce: while Globtime is positive it is lowered and the
			// message is reposted after 500 ms. Once it reaches 0, the box's current text is
			// searched, so edits made during the wait are included.
			if (msg.what == 1) {
				if (Globtime > 0) {
					Globtime -= 500;
					sendEmptyMessageDelayed(1, 500);
				} else {
					Globtime = 0;
					String keyword = cQuery.id(R.id.edSearch).getEditText().getText()
							.toString();
					Sarchword(keyword);
				}
			}
			super.handleMessage(msg);
		}

	};
	private List<String> wordlist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_search);
		// 初始化 ui 控件
		init();
	}

	@Override
	protected void onResume() {

		// Reloaded on every resume, so history written by a search shows when the user returns; a
		// fresh adapter is set each time.
		keywords = sharedPreferences.getString("keyword_history", "").split(
				",");
		Log.i(getClass().getName(), "keyword size is ＝ " + keywords.length);

		Log.i(getLocalClassName(), "keywords count " + keywords.length);
		restkeyAdapter = new restWordAdapter();

		// String.split on an empty string returns one empty element, so an empty keywords[0] means
		// there is no history and the heading is hidden.
		if (!keywords[0].equals(""))
			cQuery.id(R.id.text_wordlist_title).visible();
		else
			cQuery.id(R.id.text_wordlist_title).gone();
		keywordList = (ListView) cQuery.id(R.id.keywordHistory_list).getView();
		keywordList.setAdapter(restkeyAdapter);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 107 is the result screen, and result 208 from it brings up a no-restaurant
		// dialog. Request 118 is the city chooser: any result other than 250 is taken as a
		// selection, its sel_code becomes the global search city, and the title shows that city's
		// name.
		if (requestCode == 107
				&& resultCode == 208) {
			new CustomPopupDialog(SearchRestActivityV2.this)
					.setContent("没有找到餐厅，试试其他吧！")
					.setFirstButton(R.string.text_yes, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
		} else if (requestCode == 118
				&& resultCode != 250) {

			String code = data
					.getStringExtra("sel_code");
			ResourceTaker.searchRestcode = code;
			ResourceTaker resTaker = new ResourceTaker(this);
			String name = resTaker.getCurrentCityName(ResourceTaker.searchRestcode);
			
			cQuery.id(R.id.txtTitle).text(name);
		}
	}

	/**
	 * 初始化 ui 控件
	 * */

	private void init() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keywordlayout = (LinearLayout) cQuery.id(R.id.layout_keyword).getView();
		inflater = LayoutInflater.from(this);
		poiSearchAdapter = new PoiSearchAdapter();

		// 返回
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchRestActivityV2.this,
						"keyword_search_result_back");
				finish();
			}
		});

		cQuery.id(R.id.edSearch).getEditText()
				.addTextChangedListener(poiserchwatcher);

		cQuery.id(R.id.edSearch).getEditText()
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// The search key opens the result screen only for non-empty text. The
						// action is reported handled either way, so the keyboard's default action
						// doesn't run.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if(cQuery.id(R.id.edSearch).getText().length()>0)
							{
								MobclickAgent.onEvent(SearchRestActivityV2.this,
										"keyword_search_direct_search");
								startActivityForResult(new Intent(SearchRestActivityV2.this,
										RestSearchResultActivity.class).putExtra("keyword", cQuery.id(R.id.edSearch).getText()
										.toString()), 107);
							}
							handled = true;
						}
						return handled;
					}
				});

		// Defaults the search city to the located city when none has been chosen and the
		// location's code isn't the country-wide value.
		if (ResourceTaker.MY_LOCATION != null
				&& !ResourceTaker.MY_LOCATION.cityCode.equals("china")
				&& ResourceTaker.searchRestcode.equals(""))
			ResourceTaker.searchRestcode = ResourceTaker.MY_LOCATION.cityCode;

		if(ResourceTaker.searchRestcode != null){
			ResourceTaker resTaker = new ResourceTaker(this);
			String name = resTaker.getCurrentCityName(ResourceTaker.searchRestcode);
			cQuery.id(R.id.txtTitle).text(name);
		}
		cQuery.id(R.id.txtTitle).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser receives the located city code, or a placeholder label while the
				// location is still unknown.
				if(ResourceTaker.MY_LOCATION!=null){
					startActivityForResult(new Intent(
							SearchRestActivityV2.this,
							RestrantCityChoiceActivity.class).putExtra("formSearchRest", true).putExtra("formdiscover", false).putExtra("ChangeType",
							"Discover").putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode),
							118);					
				}else{
					startActivityForResult(new Intent(
							SearchRestActivityV2.this,
							RestrantCityChoiceActivity.class).putExtra("formSearchRest", true).putExtra("formdiscover", false).putExtra("ChangeType",
							"Discover").putExtra("city_code", "定位中"),
							118);					
				}
				
			}
		});
		
		cQuery.id(R.id.poi_edit_del_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				((XListView)cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);

				// Setting the text to null also fires the watcher's empty-text branch, which
				// cancels any pending debounced search.
				cQuery.id(R.id.edSearch).text(null);

				poisearchListData.clear();
				poiSearchAdapter.notifyDataSetChanged();
			}
		});

		// 取消
		cQuery.id(R.id.btn_del).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchRestActivityV2.this,
						"keyword_search_cancel");
				onBackPressed();
			}
		});

		// Pull-to-refresh stays off; load-more is enabled only after a response suggests another
		// page exists.
		cQuery.id(R.id.search_poi_list).adapter(poiSearchAdapter);
		((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);
		((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullRefreshEnable(false);
		// poi 搜索结果列表 点击事件
		((XListView) cQuery.id(R.id.search_poi_list).getView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int pos, long id) {
						MobclickAgent.onEvent(SearchRestActivityV2.this,
								"keyword_search_history_search");
						
						MobclickAgent.onEvent(SearchRestActivityV2.this,
								"keyword_search_auto_filling_search");
						
						// The click position counts one leading row before the data, so pos - 1
						// indexes poisearchListData. Clicking the no-match hint row does nothing.
						String item = (String)poisearchListData.get(pos-1);
						if (item.equals("没有符合的关键字提示"))
							return;

						searchkey = item;
						// Makes the watcher skip scheduling a new autocomplete for the text change
						// made just below.
						iswordsend = false;
						cQuery.id(R.id.edSearch).text(searchkey);
						int keyindex = searchkey.length();
						cQuery.id(R.id.edSearch).getEditText()
								.setSelection(keyindex);

						// Row 0 is replaced by the chosen key, so the direct-search row matches
						// the box.
						poisearchListData.remove(0);
						poisearchListData.add(0, searchkey);
						poiSearchAdapter.notifyDataSetChanged();
						
						// An empty history becomes just this key; otherwise sortKeyWords inserts
						// it or moves it to the front.
						if (sharedPreferences.getString("keyword_history",
								"").equals("")) {
							sharedPreferences
									.edit()
									.putString("keyword_history", searchkey)
									.commit();
						} else {
							sortKeyWords();
						}

						startActivityForResult(new Intent(SearchRestActivityV2.this,
								RestSearchResultActivity.class).putExtra("keyword", searchkey), 107);
					}
				});
		
		((XListView) cQuery.id(R.id.search_poi_list).getView()).setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				// Continues the last Sarchword query: searchkey, not the box's current text, is
				// sent with the next page number.
				currentPage = currentPage + 1;
				String url = ResourceTaker.getAutoComplete() + "?city_code="
						+ (ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchRestcode) ? ResourceTaker.MY_LOCATION.cityCode
								: ResourceTaker.searchRestcode) + "&keyword=" + Uri.encode(searchkey)
						+ "&page=" + currentPage;
				Log.i(getClass().getName(), "url="+url);
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object != null) {
							try {
								if (object.getInt("result_code") == 1) {
									// 更新 poi item 信息
									JSONArray poilist = object
											.getJSONArray("autocomplete");
									// A page of exactly 15 suggestions means more may follow, so
									// load-more stays on; any shorter page ends paging. New
									// entries are appended after the rows already shown.
									if (poilist.length() == 15){
										((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(true);
									}
									else
										((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);
									for (int i = 0; i < poilist.length(); i++) {
										String objpoiitem = (String) poilist.get(i);
										poisearchListData.add(objpoiitem);
									}
								} 
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(SearchRestActivityV2.this)
								.setContent(getString(R.string.circle_refresh_error))
								.setIcon(R.drawable.warning).show(1500L);
							}
						} else {
							new CustomPopupNoButton(SearchRestActivityV2.this)
							.setContent(getString(R.string.circle_refresh_error))
							.setIcon(R.drawable.warning).show(1500L);
						}
						// Runs after success and after failure alike, so the progress bar and the
						// list footer's loading state always end.
						hidePoiSearchStatus();
						poiSearchAdapter.notifyDataSetChanged();
						((XListView) cQuery.id(R.id.search_poi_list).getView()).stopLoadMore();
					}				
				});
			}
		});
	}

	/**
	 * 显示 poi 搜索中
	 * */
	private void showPoiSearchStatus() {
		findViewById(R.id.poi_search_list_progress).setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏 poi 搜索中
	 * */
	private void hidePoiSearchStatus() {
		findViewById(R.id.poi_search_list_progress).setVisibility(View.GONE);
	}

	/**
	 * 根据关键字搜索
	 * */
	private void Sarchword(String keyword) {

		// Without a located city code no request is made and an error dialog is shown instead;
		// history is left untouched.
		if(ResourceTaker.MY_LOCATION == null || ResourceTaker.MY_LOCATION.cityCode == null){
			new CustomPopupDialog(SearchRestActivityV2.this)
			.setContent("网络太贪吃，跑不动了")
			.setFirstButton(R.string.text_yes, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			}).show();
			return;
		}

		searchkey = keyword;

		// The keyword is recorded in history before the request, so it is saved even if the
		// request fails.
		if (sharedPreferences.getString("keyword_history", "").equals("")) {
			sharedPreferences.edit()
					.putString("keyword_history", searchkey).commit();

		} else {
			sortKeyWords();
		}
		// Hides the history panel so the suggestion list takes its place.
		keywordlayout.setVisibility(View.GONE);
		
		showPoiSearchStatus();
		// A new query starts from page 1 with an emptied list, so rows from the previous keyword
		// never mix in.
		currentPage = 1;
		poisearchListData.clear();
		
		String url = ResourceTaker.getAutoComplete() + "?city_code="
				+ (ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchRestcode) ? ResourceTaker.MY_LOCATION.cityCode
						: ResourceTaker.searchRestcode) + "&keyword=" + Uri.encode(keyword)
				+ "&page=" + currentPage;
		Log.i(getClass().getName(), "url="+url);
		
		((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);
		
		// Row 0 holds the typed keyword before the response arrives, so it shows at once as the
		// direct-search row.
		poisearchListData.add(searchkey);
		poiSearchAdapter.notifyDataSetChanged();
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {

						if (object != null) {
							try {
								// A result_code other than 1 adds nothing and shows no error; the
								// list keeps only row 0.
								if (object.getInt("result_code") == 1) {
									// 更新 poi item 信息
									JSONArray poilist = object
											.getJSONArray("autocomplete");
									for (int i = 0; i < poilist.length(); i++) {
										String objpoiitem = (String) poilist.get(i);
										poisearchListData.add(objpoiitem);
									}
									// The size includes row 0, so load-more turns on once 14 or
									// more suggestions come back (1 + 14 = 15).
									if (poisearchListData.size() < 15)
										((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(false);
									else
										((XListView) cQuery.id(R.id.search_poi_list).getView()).setPullLoadEnable(true);
									
									// A size of 1 means no suggestions, so the hint row is
									// appended. The adapter draws it with the no-value view, and
									// the click handler ignores it.
									if (poisearchListData.size() == 1)
										poisearchListData.add("没有符合的关键字提示");
								} 
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupDialog(SearchRestActivityV2.this)
								.setContent("网络太贪吃，跑不动了")
								.setFirstButton(R.string.text_yes, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
									}
								}).show();
							}
						} else {
							new CustomPopupDialog(SearchRestActivityV2.this)
							.setContent("网络太贪吃，跑不动了")
							.setFirstButton(R.string.text_yes, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
								}
							}).show();
						}
						hidePoiSearchStatus();
						poiSearchAdapter.notifyDataSetChanged();
						((XListView) cQuery.id(R.id.search_poi_list).getView()).stopRefresh();
					}
				});
	}

	
	
	/**
	 * Renders poisearchListData, reusing convertView when the list supplies one.
	 */
	private class PoiSearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return poisearchListData.size();
		}

		@Override
		public Object getItem(int i) {
			return poisearchListData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {

			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.item_searchres_poi, null, false);

			AQuery cQuery = new AQuery(convertView);

			String name = (String)poisearchListData.get(i);
			// Row 0 gets a prefix showing it searches the text itself rather than a suggestion.
			if(i==0)
				name = "直接搜索:" + name;

			if (!poisearchListData.get(i).equals("没有符合的关键字提示")) {
				cQuery.id(R.id.poi_title).text(name).visible();
				cQuery.id(R.id.text_novaluehint).gone();
				// The divider is hidden on the last row, except when that row is also row 0.
				if ((i != 0) && (i == poisearchListData.size()-1))
					cQuery.id(R.id.text_line).gone();
				else
					cQuery.id(R.id.text_line).visible();
			} else {
				cQuery.id(R.id.poi_title).gone();
				cQuery.id(R.id.text_novaluehint).visible();
				cQuery.id(R.id.text_line).gone();

			}
			return convertView;
		}
	}

	/**
	 * 关键字排序
	 * */
	private void sortKeyWords() {
		// keyword_history is kept most-recent-first and comma-separated with up to five entries. A
		// new key is prepended, and with five stored the fifth is dropped: "a,b,c,d,e" plus "f"
		// gives "f,a,b,c,d". A stored key is moved to the front: "c" gives "c,a,b,d,e". A key
		// already first leaves the string as it is.
		String keyword = "";
		String[] keywordlist = sharedPreferences
				.getString("keyword_history", "").split(",");
		boolean changekeyword = false;
		int keyindex = -1;
		// When the key occurs more than once, keyindex ends at its last occurrence.
		for (int i = 0; i < keywordlist.length; i++) {
			if (keywordlist[i].toString().equals(searchkey)) {
				changekeyword = true;
				keyindex = i;
			}
		}

		if (!changekeyword) {
			if (keywordlist.length == 5) {
				// Joins entries 0 to 3 with commas, dropping entry 4 so the prepended key keeps
				// the count at five.
				for (int j = 0; j < 4; j++) {
					if (j == 3)
						keyword = keyword + keywordlist[j];
					else {
						keyword = keyword + keywordlist[j] + ",";
					}
				}
				sharedPreferences
						.edit()
						.putString("keyword_history", searchkey + "," + keyword)
						.commit();
			} else if (keywordlist.length < 5) {
				sharedPreferences
						.edit()
						.putString(
								"keyword_history",
								searchkey
										+ ","
										+ sharedPreferences.getString(
												"keyword_history", "")).commit();
			}
		} else {
			String key = sharedPreferences
					.getString("keyword_history", "");

			if (keyindex != -1 && keyindex != 0) {
				key = keywordlist[keyindex];
				for (int j = 0; j < keywordlist.length; j++) {
					if (j != keyindex)
						key = key + "," + keywordlist[j];
				}

				sharedPreferences.edit().putString("keyword_history", key)
						.commit();
			}
		}
	}

	/**
	 * 历史搜索适配器
	 * */
	class restWordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keywords.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			// A new row is inflated on each call, so every row gets its own click listener bound
			// to its index i.
			convertView = getLayoutInflater().inflate(
					R.layout.item_search_keywordlist, null, false);

			aQuery = new AQuery(convertView);

			TextView tv = aQuery.id(R.id.text_keyword).getTextView();
			tv.setText(keywords[i]);

			aQuery.id(R.id.layout_keyword).tag(keywords[i])
					.clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same location guard as Sarchword: without a city code nothing is
							// saved and no search starts.
							if(ResourceTaker.MY_LOCATION == null || ResourceTaker.MY_LOCATION.cityCode == null){
								new CustomPopupDialog(SearchRestActivityV2.this)
								.setContent("网络太贪吃，跑不动了")
								.setFirstButton(R.string.text_yes, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
									}
								}).show();
								return;
							}

							cQuery.id(R.id.edSearch).text(keywords[i]);
							searchkey = keywords[i].toString();
							int keyindex = searchkey.length();
							cQuery.id(R.id.edSearch).getEditText().setSelection(keyindex);

							// A clicked entry other than the first is moved to the front and
							// saved, so history a,b,c with c clicked becomes c,a,b. sortKeyWords
							// below then finds it at index 0 and writes nothing more.
							if (i != 0) {
								wordlist.clear();
								String keyword = "";
								for (int j = 0; j < keywords.length; j++) {
									if (j != i) {
										wordlist.add(keywords[j]);
									}
								}
								wordlist.add(0, keywords[i]);
								for (int k = 0; k < wordlist.size(); k++) {
									if (k == wordlist.size() - 1) {
										keyword = keyword
												+ wordlist.get(k).toString();
									} else
										keyword = keyword
												+ wordlist.get(k).toString()
												+ ",";
								}

								sharedPreferences
										.edit()
										.putString("keyword_history", keyword)
										.commit();
							}

							if (sharedPreferences.getString("keyword_history",
									"").equals("")) {
								sharedPreferences
										.edit()
										.putString("keyword_history", searchkey)
										.commit();
							} else {
								sortKeyWords();
							}

							startActivityForResult(new Intent(SearchRestActivityV2.this,
									RestSearchResultActivity.class).putExtra("keyword", searchkey), 107);

						}
					});
			return convertView;
		}
	}

	private double getDistance(Location sCoor, double lat2, double lon2) {
		final double D2R = 0.017453; // Constant used for degrees to radians

		if ((sCoor.lat == lat2) && (sCoor.lon == lon2)) {
			return 0;
		}

		double dLon = D2R * (sCoor.lon - lon2);
		double dLat = D2R * (sCoor.lat - lat2);
		double meanLat = D2R * ((sCoor.lat + lat2) / 2);
		double equatorialRadius = 6378137;
		double eccentricitySquared = .006739496742337;
		double meanLatFactor = 1. - eccentricitySquared
				* Math.pow(Math.sin(meanLat), 2);
		double M = equatorialRadius * (1. - eccentricitySquared) / Math.pow(meanLatFactor, (3. / 2.));
		double N = equatorialRadius
				/ Math.sqrt(1. - eccentricitySquared * (Math.sin(meanLat) * Math.sin(meanLat)));

		double temp = Math.pow((Math.sin(dLat / 2.)), 2)
				+ (Math.cos(D2R * lat2) * Math.cos(sCoor.lat * D2R) * Math.pow(
						(Math.sin(dLon / 2.)), 2));

		double sinAng = Math.sqrt(temp);
		double angle = 2. * Math.asin(sinAng);

		double az = Math.cos(D2R * lat2)
				* Math.sin(dLon)
				* 1.
				/ Math.sin(angle);

		az = Math.asin(az);

		double radius = M * N
				/ (Math.pow(Math.sin(az), 2) * M + Math.pow(Math.cos(az), 2)
						* N);
		double dist = radius * angle;
		return dist;
	}


}
