/*
 * Collects a restaurant that the search did not find. The form is prefilled from the intent's
 * city, name and address extras. On confirm, the entered name, phone and address, plus the
 * intent's city and coordinates, are written into the shared draft before the screen finishes.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.taker.ResourceTaker;

/**
 * 补充列表里没有的餐厅：名称、电话、地址写进 ResourceTaker.checkList，返回 128
 */
public class PoiSupplementAcitivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr2_poi_supplement);
		// The city is only displayed; the value stored later comes from the intent extra, not from
		// this view.
		cQuery.id(R.id.scr2_poi_city).text(getIntent().getStringExtra("city"));
		cQuery.id(R.id.scr2_poi_name).text(getIntent().getStringExtra("name"));
		cQuery.id(R.id.scr2_poi_address).text(getIntent().getStringExtra("address"));

		cQuery.id(R.id.scr2_poi_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		cQuery.id(R.id.scr2_poi_done).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = cQuery.id(R.id.scr2_poi_name).getText().toString().trim();
				if (name.equals("")) {
					new CustomPopupNoButton(PoiSupplementAcitivity.this).setContent(R.string.scr2_poi_warning).setIcon(R.drawable.warning).show(1500);
					return;
				}
				// If no earlier screen set up the shared draft, a new one is created; otherwise
				// fields are overwritten in place, so untouched fields such as the card type keep
				// their values.
				if (ResourceTaker.checkList == null) ResourceTaker.checkList = new CheckDraft();
				CheckDraft draft = ResourceTaker.checkList;
				// An empty poiId replaces any id left by an earlier search pick, since a
				// hand-entered restaurant has none.
				draft.poiId = "";
				draft.shopname = name;
				draft.shoptel = cQuery.id(R.id.scr2_poi_phone).getText().toString().trim();
				draft.address = cQuery.id(R.id.scr2_poi_address).getText().toString().trim();
				draft.city = getIntent().getStringExtra("city");
				// Missing coordinates default to 0.
				draft.lat = getIntent().getDoubleExtra("lat", 0);
				draft.lng = getIntent().getDoubleExtra("lng", 0);
				setResult(128);
				finish();
			}
		});
	}
}
