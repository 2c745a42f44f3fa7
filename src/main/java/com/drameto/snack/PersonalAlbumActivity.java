/*
 * Shows a user's background photos in a swipeable, zoomable pager with a circle page indicator,
 * plus an optional introduction line. The photo list and introduction arrive as intent extras.
 * When the isOwner extra is set, an edit button opens EditBackgroundActivity for a result. The
 * returned list then replaces the field that PhotoViewAdapter reads, and every page is rebuilt.
 * The edit result is also passed back to this screen's caller.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.HackyViewPager;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Backgrounds;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PersonalAlbumActivity extends _AbstractActivity{

	/**
	 * Read by PhotoViewAdapter for its page count and URLs; init and onActivityResult replace the
	 * whole list rather than changing it in place.
	 */
	private ArrayList<Backgrounds> backgrounds = new ArrayList<Backgrounds>();
	private int screenWidth;
	private PhotoViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acticity_personal_album);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		init();
	}

	private void init(){
		backgrounds = (ArrayList<Backgrounds>)getIntent().getSerializableExtra("backgrounds");
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Gives the image area a height equal to the screen width, so the pager is square.
		cQuery.id(R.id.layoutImages).getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenWidth));
		ViewPager mViewPager = (HackyViewPager)findViewById(R.id.vpPhoto);
		adapter = new PhotoViewAdapter();
		mViewPager.setAdapter(adapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator)cQuery.id(R.id.indicator).getView();
		mIndicator.setViewPager(mViewPager);
		if(getIntent().getStringExtra("introduction") != null){
			// The introduction is wrapped in corner brackets; when default_introduction is true
			// the first text color is used, otherwise the second.
			cQuery.id(R.id.txtIntroduction).visible().text("「"+getIntent().getStringExtra("introduction")+"」");
			if(getIntent().getBooleanExtra("default_introduction", false)){
				cQuery.id(R.id.txtIntroduction).textColor(Color.parseColor("#9EA0A1"));
			} else {
				cQuery.id(R.id.txtIntroduction).textColor(Color.parseColor("#746260"));
			}
		} else {
			// With no introduction extra the line is hidden entirely.
			cQuery.id(R.id.txtIntroduction).gone();
		}
		if(getIntent().getBooleanExtra("isOwner", false)){
			cQuery.id(R.id.btnEditBackground).clicked(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Sends the current list and introduction along; request code 121 is the one
					// onActivityResult checks for.
					startActivityForResult(new Intent(PersonalAlbumActivity.this, EditBackgroundActivity.class).
							putExtra("backgrounds", PersonalAlbumActivity.this.backgrounds).
							putExtra("introduction", PersonalAlbumActivity.this.getIntent().getStringExtra("introduction")).
							putExtra("default_introduction", PersonalAlbumActivity.this.getIntent().getBooleanExtra("default_introduction", false)), 121);
				}
			});
		} else {
			cQuery.id(R.id.btnEditBackground).gone();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs after onActivityResult returns, so an edit that leaves the list empty swaps
		// the pager for the blank-state text.
		if(backgrounds.size()==0){
			(cQuery.id(R.id.vpPhoto).gone()).id(R.id.txtBlank).visible();
		} else {
			(cQuery.id(R.id.vpPhoto).visible()).id(R.id.txtBlank).gone();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 121 is applied; anything else leaves the album as it was.
		if(resultCode==RESULT_OK&&requestCode==121){
			backgrounds = (ArrayList<Backgrounds>)data.getSerializableExtra("backgrounds");
			// Works with getItemPosition returning POSITION_NONE, which makes the pager discard
			// and recreate every page from the new list instead of keeping stale views.
			adapter.notifyDataSetChanged();
			// A null introduction in the result keeps the currently shown line unchanged.
			if(data.getStringExtra("introduction") != null){
				cQuery.id(R.id.txtIntroduction).visible().text("「"+data.getStringExtra("introduction")+"」");
				if(data.getBooleanExtra("default_introduction", false)){
					cQuery.id(R.id.txtIntroduction).textColor(Color.parseColor("#9EA0A1"));
				} else {
					cQuery.id(R.id.txtIntroduction).textColor(Color.parseColor("#746260"));
				}
			}
			// Forwards the edit result so the screen that opened the album can refresh as well.
			setResult(RESULT_OK, data);
		}
	}

	class PhotoViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return backgrounds.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {  
			View v = getLayoutInflater().inflate(R.layout.item_photo_view, null, false);
			AQuery aq = new AQuery(v);
			((PhotoView)aq.id(R.id.pvPhoto).getView()).setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){
				@Override
				public void onViewTap(View view, float x, float y) {
					PersonalAlbumActivity.this.finish();
				}
			});
			String url = backgrounds.get(position).url;
			// Loads the URL with memory and file caching, shows pbPhoto while loading, and sets
			// the bitmap on the PhotoView in the callback.
			aq.id(R.id.pvPhoto).image(url, true, true, 0, 0, new BitmapAjaxCallback(){
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
					PhotoView pv = (PhotoView)iv;
					pv.setImageBitmap(bm);
				}

			}).progress(R.id.pbPhoto);
			// -1 for width and height is MATCH_PARENT, so each page fills the pager.
			container.addView(v, -1, -1);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison matches them.
			return view==object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
