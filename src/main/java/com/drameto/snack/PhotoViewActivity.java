/*
 * Shows a full-screen, swipeable photo viewer with a row of dot indicators that follows the
 * current page. init reads either a list of Photo records from a serialized Card or Post, or a
 * single name-card or avatar URL into str, then builds the dots, attaches the pager listener and
 * adapter, and jumps to the "pos" page. The adapter and listener read the photos, str and dots
 * state that init fills.
 */
package com.drameto.snack;

import android.graphics.Bitmap;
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
import com.pelrinor.util.HackyViewPager;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Card;
import com.drameto.snack.db.Photo;
import com.drameto.snack.db.Post;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends _AbstractActivity{
	
	/**
	 * Pages for Card or Post mode; stays empty in single-image mode, where getCount ignores it.
	 */
	List<Photo> photos = new ArrayList<Photo>();
	int defaultPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		init();
	}
	
	private void init()
	{
		// Extras are checked in this order, so fromDiary wins if several flags are set; with no
		// flag the "post" extra is read as a Post.
		if (getIntent().getBooleanExtra("fromDiary", false))
			photos = ((Card)getIntent().getSerializableExtra("post")).images;
		else if (getIntent().getBooleanExtra("isNameCard", false))
			str = getIntent().getStringExtra("namecard");
		else if (getIntent().getBooleanExtra("isAvatar", false))
			str = getIntent().getStringExtra("avatar");
		else
			photos = ((Post)getIntent().getSerializableExtra("post")).images;
		defaultPos = getIntent().getIntExtra("pos", 0);
		// Name-card and avatar modes show exactly one page, so one dot is built, selected only
		// when pos is 0.
		if (getIntent().getBooleanExtra("isNameCard", false) || getIntent().getBooleanExtra("isAvatar", false))
		{
			dots = new ImageView[1];
			ImageView img = new ImageView(this);
			// Dots are 20 by 20 pixels with a 10 pixel right gap; the selected state marks the
			// current one.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
			lp.setMargins(0, 0, 10, 0);
			img.setLayoutParams(lp);
			img.setImageResource(R.drawable.dot);
			((LinearLayout)(cQuery.id(R.id.layoutDots).getView())).addView(img);
			dots[0] = img;
			if (defaultPos == 0)
			{
				img.setSelected(true);
				currentDot = img;
			}
		} else {
			dots = new ImageView[photos.size()];
			for (int i = 0; i < photos.size(); i++)
			{
				ImageView img = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
				lp.setMargins(0, 0, 10, 0);
				img.setLayoutParams(lp);
				img.setImageResource(R.drawable.dot);
				((LinearLayout)(cQuery.id(R.id.layoutDots).getView())).addView(img);
				dots[i] = img;
				// With pos 3 and five photos, the fourth dot starts selected and becomes
				// currentDot before any page change is reported.
				if (i == defaultPos)
				{
					img.setSelected(true);
					currentDot = img;
				}
			}
		}
		
		HackyViewPager mViewPager = (HackyViewPager)findViewById(R.id.vpPhoto);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Deselects the old dot before selecting the new one so exactly one shows as
				// current; dots[position] relies on one dot per adapter page.
				currentDot.setSelected(false);
				currentDot = dots[position];
				currentDot.setSelected(true);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mViewPager.setAdapter(new PhotoViewAdapter());
		mViewPager.setCurrentItem(defaultPos);
	}
	
	/**
	 * Indexed like pager positions; currentDot is the one now marked selected.
	 */
	ImageView[] dots;
	ImageView currentDot;
	
	class PhotoViewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return (getIntent().getBooleanExtra("isNameCard", false) || getIntent().getBooleanExtra("isAvatar", false)) ? 1 : photos.size();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.item_photo_view, null, false);
			AQuery aq = new AQuery(view);
			((PhotoView)(aq.id(R.id.pvPhoto).getView())).setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					PhotoViewActivity.this.finish();
				}
			});
			// Single-image modes load str, since getCount is 1 there; otherwise this position's
			// photo supplies the URL.
			String url = "";
			if (getIntent().getBooleanExtra("isNameCard", false) || getIntent().getBooleanExtra("isAvatar", false))
			{
				url = str;
			} else {
				url = photos.get(position).url;
			}
			// Loads with memory and file caching and no target width or fallback image, shows
			// pbPhoto while loading, and the callback puts the bitmap into the PhotoView.
			aq.id(R.id.pvPhoto).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					PhotoView pv = (PhotoView)iv;
					pv.setImageBitmap(bm);
				}
			}).progress(R.id.pbPhoto);
			// -1 is MATCH_PARENT for width and height, so each page fills the pager.
			container.addView(view, -1, -1);
			// The page view is its own key object, which is why isViewFromObject compares by
			// identity and destroyItem casts it back to a View.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Image URL used in name-card or avatar mode.
	 */
	String str;
}
