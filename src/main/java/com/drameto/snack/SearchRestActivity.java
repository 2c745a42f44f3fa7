/*
 * Lets the user search for restaurants by keyword with the AMap POI search service, limited to a
 * fixed category filter and the city code in ResourceTaker.MY_LOCATION. A search starts from the
 * search key of the edSearch field or from a tap on a row of the keyword history. That history is
 * read from the keyword_history preference as a comma-separated string. Both paths build a
 * PoiSearch.Query of ten results per page and hand the reply to geoListener, which fills poilist
 * and refreshes poiAdapter. Starting a search swaps the history layout for the results layout.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.androidquery.AQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameto.snack.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.List;

public class SearchRestActivity extends _AbstractActivity {

    /**
     * Zero-based page number passed to the query; it is reset to 0 before each search started from
     * the search field.
     */
    private int curteindex;
    private String searchkey;
    private PoiSearch geocoderSearch;
    private PoiSearch.Query cuQuery;
    private InputMethodManager imm;
    private LayoutInflater inflater;
    private PullToRefreshListView poiList;
    private poiSearchAdapter poiAdapter;
    private LinearLayout searchlayout, keywordlayout;
    /**
     * Backing list of poiAdapter; geoListener either appends to it or replaces it with the
     * result's own list, so the adapter always reads through this field rather than holding a
     * copy.
     */
    private List<PoiItem> poilist = new ArrayList<PoiItem>();
    /**
     * History entries in display order, reloaded in onResume; a row tap rewrites the preference
     * but not this array.
     */
    public String[] keywords;
    private ListView keywordList;
    private restWordAdapter restkeyAdapter;
    /**
     * Scratch list used to rebuild the history order when a row other than the first is tapped.
     */
    private List<String> wordlist = new ArrayList<String>();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rest_search);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchRestActivity.this.finish();
            }
        });

        init();
    }


    /**
     * Wires the keyboard search action and binds poiAdapter to the result list; onCreate calls it
     * after setContentView so the views already exist.
     */
    private void init() {

        cQuery.id(R.id.edSearch)
                .getEditText()
                .setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId,
                                                          KeyEvent event) {
                                boolean ret = false;

                                // Only the search action is consumed, and an empty field still
                                // returns true, so the key is swallowed without a query. Clearing
                                // poilist first makes geoListener replace the list rather than
                                // append to it.
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    if (cQuery.id(R.id.edSearch).getText().length() > 0) {
                                        curteindex = 0;
                                        poilist.clear();
                                        SearchKeyWord();
                                    }
                                    ret = true;
                                }
                                return ret;
                            }
                        });

        inflater = LayoutInflater.from(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keywordlayout = (LinearLayout) cQuery.id(R.id.layout_keyword).getView();
        searchlayout = (LinearLayout) cQuery.id(R.id.layout_search).getView();
        poiAdapter = new poiSearchAdapter();
        cQuery.id(R.id.search_poi_list).adapter(poiAdapter);
    }

    /**
     * Hides the keyboard before anything else, so it closes even when the location check fails and
     * only the dialog appears.
     */
    private void SearchKeyWord() {
        imm.hideSoftInputFromWindow(findViewById(R.id.edSearch)
                .getWindowToken(), 0);
        // Without a city code no query can be built, so the user gets a dialog and both layouts
        // stay as they are.
        if (ResourceTaker.MY_LOCATION == null || !(ResourceTaker.MY_LOCATION.cityCode != null)) {
            new CustomPopupDialog(this).setContent("网络太贪吃，跑不动了").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        } else {

            keywordlayout.setVisibility(View.GONE);
            searchlayout.setVisibility(View.VISIBLE);
            String edittext = cQuery.id(R.id.edSearch).getText().toString()
                    .trim();
            // The text is trimmed, so surrounding spaces never reach the query; the second
            // argument is the same category filter used by the history search.
            cuQuery =
                    new PoiSearch.Query(edittext, "05|060101|061001|080304|100101|100102|100103|100104|190000",
                            ResourceTaker.MY_LOCATION.cityCode);

            cuQuery.setPageNum(curteindex);
            cuQuery.setPageSize(10);
            geocoderSearch = new PoiSearch(this, cuQuery);
            geocoderSearch.setOnPoiSearchListener(geoListener);
            // Asynchronous; the reply arrives in geoListener.
            geocoderSearch.searchPOIAsyn();
        }
    }

    @Override
    protected void onResume() {

        // An empty preference splits into one empty string, so the history list then has one row.
        // A new adapter is made on each resume so the list reflects any reordering saved by row
        // taps.
        keywords = sharedPreferences.getString("keyword_history", "").split(",");
        Log.i(getClass().getName(), "keyword size is ＝ " + keywords.length);
        Log.i(getLocalClassName(), "keywords count " + keywords.length);
        restkeyAdapter = new restWordAdapter();
        keywordList = (ListView) cQuery.id(R.id.keywordHistory_list).getView();
        keywordList.setAdapter(restkeyAdapter);
        super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request and result pair shows the dialog; any other result is ignored.
        if (requestCode == 107 && resultCode == 208) {
            new CustomPopupDialog(this).setContent("没有找到餐厅，试试其他吧！").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
    }

    private PoiSearch.OnPoiSearchListener geoListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int resultCode) {

            // Only result code 0 is handled; for any other code nothing changes and the progress
            // view keeps its state.
            if (resultCode == 0) {
                if (poiResult != null && poiResult.getQuery() != null) {
                    // A non-empty list means earlier results are shown, so this page is appended.
                    // An empty first reply shows the dialog and leaves the list empty.
                    if (poilist.size() > 0) {
                        poilist.addAll(poiResult.getPois());//数据源
                    } else {
                        if (poiResult.getPois().size() == 0) { //空结果。
                            new CustomPopupDialog(SearchRestActivity.this).setContent("没有找到餐厅，试试其他吧！").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                        } else {
                            // The field now refers to the result's list, so a later clear()
                            // empties that list.
                            poilist = poiResult.getPois();//数据源
                        }
                    }
                    poiAdapter.notifyDataSetChanged();
                    cQuery.id(R.id.poi_search_list_progress).gone();
                    return;
                }
                // Reached when the result or its query is null; the user sees the same message as
                // for an empty search.
                cQuery.id(R.id.poi_search_list_progress).gone();
                new CustomPopupDialog(SearchRestActivity.this).setContent("没有找到餐厅，试试其他吧！").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
                return;
            }
        }

        @Override
        public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

        }
    };


    /**
     * Rows for poilist. A recycled row is reused, and every field it shows is set again on each
     * call, so values from an earlier position never remain.
     */
    class poiSearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return poilist.size();
        }

        @Override
        public Object getItem(int position) {
            return poilist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = inflater.inflate(R.layout.item_poi_item, null, false);
            }
            AQuery cQuery = new AQuery(view);
            PoiItem poiItem = poilist.get(i);
            cQuery.id(R.id.poi_add_icon).visibility(View.GONE);
            cQuery.id(R.id.poi_place_holder).visibility(View.VISIBLE);
            cQuery.id(R.id.poi_title).text(poiItem.getTitle());
            cQuery.id(R.id.poi_address).text(poiItem.getSnippet());

            return view;
        }

    }

    /**
     * Rows for keywords; getItem and getItemId return the position, not the keyword text.
     */
    class restWordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keywords.length;
        }

        @Override
        public Object getItem(int index) {
            return Integer.valueOf(index);
        }

        @Override
        public long getItemId(int index) {
            return Integer.valueOf(index);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call instead of reusing the recycled view.
            view = getLayoutInflater().inflate(R.layout.item_search_keywordlist, null, false);
            aQuery = new AQuery(view);
            TextView tv = aQuery.id(R.id.text_keyword).getTextView();
            tv.setText(keywords[i]);
            // The keyword is stored as the tag so the click handler can read it back from v when
            // building the query.
            aQuery.id(R.id.layout_keyword).tag(keywords[i]).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cQuery.id(R.id.edSearch).text(keywords[i]);
                    // Moves the tapped entry to the front of the stored history; the first row is
                    // already there, so it is skipped. For keywords a,b,c and a tap on c, wordlist
                    // becomes a,b and then c,a,b, saved as "c,a,b".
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
                                keyword += wordlist.get(k).toString();
                            } else {
                                keyword += wordlist.get(k).toString() + ",";
                            }
                        }
                        sharedPreferences.edit().putString("keyword_history", keyword).commit();
                    }
                    // Unlike SearchKeyWord, the keyboard is not hidden here, and the dialog path
                    // returns before the layouts are switched.
                    if (ResourceTaker.MY_LOCATION == null || !(ResourceTaker.MY_LOCATION.cityCode != null)) {
                        new CustomPopupDialog(SearchRestActivity.this).setContent("网络太贪吃，跑不动了").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                        return;
                    }
                    cuQuery =
                            new PoiSearch.Query((String) v.getTag(), "05|060101|061001|080304|100101|100102|100103|100104|190000"
                                    , ResourceTaker.MY_LOCATION.cityCode);
                    // Always page 0. poilist is not cleared here, so if it still holds earlier
                    // results geoListener appends the new ones after them.
                    cuQuery.setPageNum(0);
                    cuQuery.setPageSize(10);
                    geocoderSearch = new PoiSearch(SearchRestActivity.this, cuQuery);
                    geocoderSearch.setOnPoiSearchListener(geoListener);
                    geocoderSearch.searchPOIAsyn();

                    keywordlayout.setVisibility(View.GONE);
                    searchlayout.setVisibility(View.VISIBLE);
                }
            });
            return view;
        }
    }

    /**
     * Puts searchkey at the front of the stored history and keeps at most five entries. The loop
     * keeps the last matching index. A new key with five stored entries drops the fifth, so
     * "a,b,c,d,e" with x becomes "x,a,b,c,d". With fewer than five entries the key is prepended to
     * the stored string. With more than five nothing is written.
     */
    private void sortKeyWords() {
        String keyword = "";
        String[] keywordlist = sharedPreferences.getString("keyword_history", "").split(",");
        boolean changekeyword = false;
        int keyindex = -1;
        for (int i = 0; i < keywordlist.length; i++) {
            if (keywordlist[i].toString().equals(searchkey)) {
                changekeyword = true;
                keyindex = i;
            }
        }
        if (!changekeyword) {
            if (keywordlist.length == 5) {
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        keyword += keywordlist[i];
                    } else {
                        keyword += keywordlist[i] + ",";
                    }
                }
                sharedPreferences.edit().putString("keyword_history", searchkey + "," + keyword).commit();
            } else if (keywordlist.length < 5) {
                sharedPreferences.edit().putString("keyword_history", searchkey + "," + sharedPreferences.getString("keyword_history", "")).commit();
            }
        } else {
            String key = sharedPreferences.getString("keyword_history", "");
            // A key already first needs no change. At index 4 the entry has no trailing comma, so
            // ",key" is removed instead of "key,". For example, "a,b,c" with b becomes "a,c" and
            // then "b,a,c". String.replace removes every occurrence of that text.
            if (keyindex != -1 && keyindex != 0) {
                if (keyindex == 4) {
                    key = key.replace("," + keywordlist[keyindex], "");
                    key = keywordlist[keyindex] + "," + key;
                } else {
                    key = key.replace(keywordlist[keyindex] + ",", "");
                    key = keywordlist[keyindex] + "," + key;
                }
                sharedPreferences.edit().putString("keyword_history", key).commit();
            }
        }

    }


    /**
     * Shows the progress view over the results list; geoListener hides the same view by id.
     */
    private void showPoiSearchStatus() {

        findViewById(R.id.poi_search_list_progress).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same progress view that showPoiSearchStatus shows.
     */
    private void hidePoiSearchStatus() {

        findViewById(R.id.poi_search_list_progress).setVisibility(View.GONE);
    }
}
