/*
 * Shows a two-page swipeable tutorial with a dot indicator, and clears the "show_240512_tutorials"
 * flag as soon as it opens so SplashActivity sends later launches to the main screen. The entry
 * button appears only on the last page and the arrow on the other, and the entry button opens
 * MainFragmentActivity. Page views are created lazily by the adapter and kept in an array for
 * reuse.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrinor.util._AbstractActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends _AbstractActivity {
	/**
	 * Page views indexed by position; the size must match getCount.
	 */
	private ImageView[] tutorialImages = new ImageView[2] ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		init();
	}

	private void init(){
		// The flag is cleared when the tutorial opens, not when it is finished; apply writes it in
		// the background.
		sharedPreferences.edit().putBoolean("show_240512_tutorials", false).apply();
		TutorialAdapter adapter =new TutorialAdapter();

		ViewPager pager = (ViewPager) cQuery.id(R.id.pager).getView();
		pager.setAdapter(adapter);

		CirclePageIndicator mIndicator = (CirclePageIndicator) cQuery.id(R.id.indicator).getView();
		mIndicator.setViewPager(pager);

		cQuery.id(R.id.btnEntry).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(TutorialActivity.this, MainFragmentActivity.class));
			}
		});

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Page 1 is the last of the two pages, so only there is the entry button shown
				// instead of the arrow.
				if(i==1) {
					cQuery.id(R.id.btnEntry).visible().id(R.id.imgArrow).gone();
				}else{
					cQuery.id(R.id.btnEntry).gone().id(R.id.imgArrow).visible();
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	class TutorialAdapter extends PagerAdapter{
		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public int getCount() {
			// Positions 0 and 1 index tutorialImages, so a higher count would run past the array.
			return 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the pager but stays in the array, so instantiateItem reuses
			// it.
			container.removeView(tutorialImages[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position){
			// A view is built only the first time its position is needed.
			if(tutorialImages[position] == null) {
				tutorialImages[position] = new ImageView(TutorialActivity.this);
				tutorialImages[position].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				tutorialImages[position].setScaleType(ImageView.ScaleType.FIT_START);
				switch (position) {
					case 0:
						tutorialImages[position].setImageResource(R.drawable.tutorial_1);
						break;
					case 1:
						tutorialImages[position].setImageResource(R.drawable.tutorial_2);
						break;
					default:
						break;
				}
			}
			// Added on every instantiate, which pairs with the removal in destroyItem.
			container.addView(tutorialImages[position]);
			return tutorialImages[position];
		}

	}
}
