/*
 * Edits an existing restaurant record that arrives as a serialized Restaurant extra. The inputs
 * are prefilled and the map is centred on its coordinates, four wheels in a popup pick the opening
 * and closing times, and a map search activity returns a new address and coordinates. checkValid
 * compares the inputs with the original record and enables the submit button only when something
 * differs. It runs when the layout grows, when the time popup is confirmed and when the picker
 * returns. EditRestaurant sends the identifiers and coordinates plus only the changed fields. It
 * reads phone, price and time as last cached by checkValid.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.ui.SpFrameLayout;

import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * Implements LocationSource with empty callbacks, so the map never receives location updates from
 * this activity.
 */
public class EditRestaurantActivity extends _AbstractActivity implements
		LocationSource {

	/**
	 * Replaced in onCreate by the intent extra; its values are the baseline that every change
	 * check compares against.
	 */
	public Restaurant restaurant = new Restaurant();
	private MapView mapView;
	private AMap aMap;
	/**
	 * Message code for layout size changes; arg1 carries BIGGER or SMALLER.
	 */
	private static final int MSG_RESIZE = 1;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	/**
	 * changeAddress and changeCity come from the location picker; phone, price and time are
	 * snapshots taken by checkValid and reused on submit.
	 */
	private String changeAddress,changeCity,phone, price, time;
	/**
	 * Zero means no location has been picked; both checkValid and EditRestaurant use it as that
	 * sentinel.
	 */
	private double changeLat, changeLng;

	private WheelView lvstaretimehore, lvstaretimemin, lvendtimehore,
			lvendtimemin;
	private StareHourAdapter starehourAd;
	private StareMinAdapter stareminAd;
	private EndHourAdapter endhourAd;
	private EndMinAdapter endminAd;

	/**
	 * Two-digit labels "00" to "23", shared by the start and end hour wheels; mine holds "00" to
	 * "59" for both minute wheels.
	 */
	private String[] starehour = new String[24];
	private String[] mine = new String[60];
	/**
	 * Labels read from the wheels when the time popup is confirmed.
	 */
	private String sahour = "", samin = "", endhour = "", endmin = "";

	/**
	 * Each map links a wheel item index to the TextView its adapter last built for it, so the
	 * scroll listeners can recolour the label under the selection.
	 */
	private Map<Integer, TextView> sahoretxtList = new HashMap<Integer, TextView>();
	private Map<Integer, TextView> samintxtList = new HashMap<Integer, TextView>();
	private Map<Integer, TextView> endhoretxtList = new HashMap<Integer, TextView>();
	private Map<Integer, TextView> endmintxtList = new HashMap<Integer, TextView>();

	/**
	 * Current wheel indices, updated by the change and scroll listeners and read by the adapters
	 * when colouring item 0.
	 */
	private int staretimehore, staretimemin, endtimehore, endtimemin;
	private InputMethodManager imm;

	private InputHandler mHandler = new InputHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editrestaurant);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		restaurant = (Restaurant) getIntent().getSerializableExtra(
				"Restaurant");
		mapView = (MapView) findViewById(R.id.location_map);
		// The map view must receive onCreate with the saved state before getMap is called in init.
		mapView.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map view is torn down before the activity's own destroy.
		mapView.onDestroy();
		super.onDestroy();
	}

	private void init() {
		// A height increase, or an unchanged height, is posted as BIGGER and a decrease as
		// SMALLER; only BIGGER leads to a re-check, for example when the soft keyboard closes.
		SpFrameLayout spfrmae = (SpFrameLayout) cQuery.id(R.id.spframe).getView();
		spfrmae.setOnSizeChangedListener(new SpFrameLayout.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				mHandler.sendMessage(msg);
			}
		});
		
		lvstaretimehore = (WheelView) cQuery.id(R.id.wheel_staretime_hore)
				.getView();
		
		lvstaretimemin = (WheelView) cQuery.id(R.id.wheel_staretime_min)
				.getView();
		
		lvendtimehore = (WheelView) cQuery.id(R.id.wheel_endtime_hore)
				.getView();
		
		lvendtimemin = (WheelView) cQuery.id(R.id.wheel_endtime_min).getView();

		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		cQuery.id(R.id.build_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditRestaurant();
			}
		});

		cQuery.id(R.id.poi_name_input).text(restaurant.name);
		cQuery.id(R.id.poi_loaction_input).text(restaurant.address);
		cQuery.id(R.id.poi_time_text).text(restaurant.businessHours);
		// "0 - 0" for price and "-" for phone are treated as no value, so those inputs stay empty.
		if(!restaurant.priceRange.equals("0 - 0"))
			cQuery.id(R.id.poi_price_input).text(restaurant.priceRange);
		if(!restaurant.phone.equals("-"))
			cQuery.id(R.id.poi_phone_input).text(restaurant.phone);
		cQuery.id(R.id.poi_time_text).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openwheelPopup();
			}
		});

		if (aMap == null) {
			aMap = mapView.getMap();
		}

		cQuery.id(R.id.location_view).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the location picker with request code 128, passing the current address,
				// coordinates and city so it can start from them.
				startActivityForResult(
						new Intent(EditRestaurantActivity.this,
								PoiMapSearchActivity.class).putExtra(
								"address", restaurant.address).putExtra("lng",
								restaurant.lng).putExtra("lat", restaurant.lat).putExtra("city", restaurant.city),
						128);
			}
		});
		// Zooms to level 16, hides the zoom buttons and centres on the stored coordinates.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_mark));
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(restaurant.lat, restaurant.lng)));
		// setwheel installs the adapters first, so the preset indices set below refer to wheels
		// that already have their 24 or 60 items.
		setwheel();
		if (!restaurant.businessHours.equals("")) {
			// Expects "HH:mm - HH:mm"; for "09:30 - 22:00" the wheels are set to hour 9, minute
			// 30, hour 22 and minute 0.
			String[] deftimer = restaurant.businessHours.split("-");
			String defstaretime = deftimer[0].trim();
			String defendtime = deftimer[1].trim();
			int starehour = Integer.parseInt(defstaretime.split(":")[0]);
			int staremon = Integer.parseInt(defstaretime.split(":")[1]);
			int endhour = Integer.parseInt(defendtime.split(":")[0]);
			int endmon = Integer.parseInt(defendtime.split(":")[1]);
			lvstaretimehore.setCurrentItem(starehour);
			lvstaretimemin.setCurrentItem(staremon);
			lvendtimehore.setCurrentItem(endhour);
			lvendtimemin.setCurrentItem(endmon);
		}
	}

	/**
	 * Runs checks on the main thread from resize messages; shrink events are ignored.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					checkValid();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Marks the form changed if the name differs, or if picked coordinates are both nonzero and
	 * differ from the stored ones. It also counts a differing address, a non-empty phone that is
	 * new and not "-", a non-empty price that is new, or new hours. An emptied phone or price
	 * alone never counts.
	 */
	private void checkValid() {
		boolean ischange = false;
		if (!cQuery.id(R.id.poi_name_input).getEditText().getText().toString()
				.trim().equals(restaurant.name))
			ischange = true;
		
		if (changeLat != 0 && changeLng != 0
				&& (restaurant.lat != changeLat || restaurant.lng != changeLng ))
			ischange = true;
		if (!cQuery.id(R.id.poi_loaction_input).getEditText().getText().toString()
				.trim().equals(restaurant.address))
			ischange = true;
		// Cached in the field, because EditRestaurant reads this value instead of re-reading the
		// input.
		phone = cQuery.id(R.id.poi_phone_input).getEditText().getText()
				.toString().trim();
		if (!phone.equals("") && !phone.equals(restaurant.phone)&&!phone.equals("-"))
			ischange = true;
		price = cQuery.id(R.id.poi_price_input).getEditText().getText()
				.toString().trim();
		if (!price.equals("") && !price.equals(restaurant.priceRange))
			ischange = true;
		time = cQuery.id(R.id.poi_time_text).getTextView().getText().toString()
				.trim();
		if (!time.equals(restaurant.businessHours))
			ischange = true;

		// The button is enabled and highlighted only when a change was found, and otherwise
		// disabled and greyed.
		if (ischange) {
			cQuery.id(R.id.build_btn).enabled(true)
					.textColor(Color.parseColor("#ea5b44"));
		} else {
			cQuery.id(R.id.build_btn).enabled(false)
					.textColor(Color.parseColor("#DADADA"));
		}
	}

	/**
	 * The token, POI id and trimmed name are always sent.
	 */
	private void EditRestaurant() {
		showLoadingDialog();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("poi",restaurant.poiId);
		params.put("rest_name", cQuery.id(R.id.poi_name_input).getEditText().getText().toString().trim());
		// A picked city name is turned into a code through ResourceTaker; otherwise the stored
		// code is sent unchanged.
		if(changeCity!=null&&!changeCity.equals("")){
			params.put("city_code", new ResourceTaker(this).searchCityCode(changeCity));
		}else{
			params.put("city_code", restaurant.cityCode);
		}
		// Longitude and latitude fall back to the stored values one at a time when the picked
		// value is zero.
		if(changeLng==0)
			params.put("lon", restaurant.lng);
		else
			params.put("lon", changeLng);
		if(changeLat==0)
			params.put("lat", restaurant.lat);
		else
			params.put("lat", changeLat);
		if (!phone.equals("") && !phone.equals(restaurant.phone)&&!phone.equals("-"))
			params.put("rest_phone", phone);
		// The address is sent only when it is non-empty and differs from the stored one.
		if (!cQuery.id(R.id.poi_loaction_input).getEditText().getText()
				.toString().trim().equals("")
				&& !cQuery.id(R.id.poi_loaction_input).getEditText().getText()
						.toString().trim().equals(restaurant.address))
			params.put(
					"address",
					cQuery.id(R.id.poi_loaction_input).getEditText().getText()
							.toString().trim());
		if (!price.equals("") && !price.equals(restaurant.priceRange))
			params.put("avg_price", price);
		// Only the changed ends are sent, each as seconds since midnight. For "08:00 - 24:00"
		// against a stored "08:00 - 22:00", only end_time=86400 goes out. If the stored hours have
		// no "-", the default end is empty, so any end time counts as changed.
		if (!time.equals(restaurant.businessHours)) {
			String[] timer = time.split("-");
			String staretime = timer[0].trim();
			String endtime = timer[1].trim();
			String[] deftimer = restaurant.businessHours.split("-");
			String defstaretime = deftimer[0].trim();
			String defendtime = deftimer.length > 1 ? deftimer[1].trim() : "";
			if (!staretime.equals(defstaretime))
				params.put("start_time", CoverTime(staretime));
			if (!endtime.equals(defendtime))
				params.put("end_time", CoverTime(endtime));
		}

		// On result_code 1 a success popup shows for 1.5 s and the activity finishes when it is
		// dismissed. Other codes show nothing. A null response shows the refresh error popup.
		cQuery.ajax(
				ResourceTaker.getEditRestaurant(),
				params,
				JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						hideLoadingDialog();
						if (object != null) {
							Log.i(this.getClass().getName(),
									"result: " + object.toString());
							try {
								if (object.getInt("result_code") == 1) {
									new CustomPopupNoButton(
											EditRestaurantActivity.this)
											.setContent("提交成功")
											.setIcon(R.drawable.tick)
											.setListener(
													new CustomPopupNoButton.CustomPopupListener() {
														@Override
														public void onDismiss() {
															finish();
														}
													}).show(1500);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							new CustomPopupNoButton(EditRestaurantActivity.this)
									.setContent(
											getString(R.string.circle_refresh_error))
									.setIcon(R.drawable.warning).show(1500);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Acts on result code 128 from the picker, whatever the request code.
		if (resultCode == 128) {
			changeAddress=data.getStringExtra("address");
			changeCity=data.getStringExtra("city");
			changeLat=data.getDoubleExtra("lat", 0);
			changeLng=data.getDoubleExtra("lng", 0);
			// The map panel replaces the no-location placeholder only when both coordinates are
			// nonzero.
			if(changeLng!=0 && changeLat!=0){
				findViewById(R.id.layout_search_nolocation).setVisibility(View.GONE);
				findViewById(R.id.map_content).setVisibility(View.VISIBLE);
			}
			
			if (aMap == null) {
				aMap = mapView.getMap();
			}
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(changeLat, changeLng)));
			// Falls back to the city name when the picker returned no address.
			if(changeAddress!=null&&!changeAddress.equals(""))
				cQuery.id(R.id.poi_loaction_input).text(changeAddress);
			else
				cQuery.id(R.id.poi_loaction_input).text(changeCity);
			// Re-evaluates the button state, since a new location can be the only change.
			checkValid();
		}
	}

	/**
	 * Left empty, so no location source is active.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}

	/**
	 * Converts "HH:mm" to seconds since midnight; "09:30" gives 9*3600 + 30*60 = 34200.
	 */
	private Long CoverTime(String time) {
		String[] times = time.split(":");
		int hour = Integer.parseInt(times[0].toString().trim());
		int min = Integer.parseInt(times[1].toString().trim());
		hour = 3600 * hour;
		min = 60 * min;
		return Long.parseLong((hour + min) + "");
	}

	/**
	 * Builds zero-padded labels, so index 5 shows "05". Each wheel then gets its adapter and three
	 * listeners. A tap animates to that item, and a change records the index. Scroll start greys
	 * the label at the last index, and scroll end records the new index and turns its label black.
	 * Both scroll callbacks rely on the matching map holding a view for that index.
	 */
	private void setwheel() {
		for (int i = 0; i <= 23; i++) {
			if (i < 10) {
				starehour[i] = "0" + i;
			} else {
				starehour[i] = "" + i;
			}
		}
		for (int i = 0; i <= 59; i++) {
			if (i < 10) {
				mine[i] = "0" + i;
			} else {
				mine[i] = "" + i;
			}
		}
		lvstaretimehore.initData(EditRestaurantActivity.this);
		lvstaretimemin.initData(EditRestaurantActivity.this);
		lvendtimehore.initData(EditRestaurantActivity.this);
		lvendtimemin.initData(EditRestaurantActivity.this);

		starehourAd = new StareHourAdapter(EditRestaurantActivity.this);
		stareminAd = new StareMinAdapter(EditRestaurantActivity.this);
		endhourAd = new EndHourAdapter(EditRestaurantActivity.this);
		endminAd = new EndMinAdapter(EditRestaurantActivity.this);

		lvstaretimehore.setViewAdapter(starehourAd);
		lvstaretimemin.setViewAdapter(stareminAd);
		lvendtimehore.setViewAdapter(endhourAd);
		lvendtimemin.setViewAdapter(endminAd);

		lvstaretimehore.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				lvstaretimehore.setCurrentItem(itemIndex, true);
			}
		});
		lvstaretimehore.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				staretimehore = lvstaretimehore.getCurrentItem();
			}
		});
		lvstaretimehore.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				sahoretxtList.get(staretimehore).setTextColor(Color.GRAY);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				staretimehore = lvstaretimehore.getCurrentItem();
				sahoretxtList.get(staretimehore).setTextColor(Color.BLACK);
			}
		});

		lvstaretimemin.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				lvstaretimemin.setCurrentItem(itemIndex, true);
			}
		});
		lvstaretimemin.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				staretimemin = lvstaretimemin.getCurrentItem();
			}
		});
		lvstaretimemin.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				samintxtList.get(staretimemin).setTextColor(Color.GRAY);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				staretimemin = lvstaretimemin.getCurrentItem();
				samintxtList.get(staretimemin).setTextColor(Color.BLACK);
			}
		});
		lvendtimehore.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				lvendtimehore.setCurrentItem(itemIndex, true);
			}
		});
		lvendtimehore.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endtimehore = lvendtimehore.getCurrentItem();
			}
		});
		lvendtimehore.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				endhoretxtList.get(endtimehore).setTextColor(Color.GRAY);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				endtimehore = lvendtimehore.getCurrentItem();
				endhoretxtList.get(endtimehore).setTextColor(Color.BLACK);
			}
		});

		lvendtimemin.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				lvendtimemin.setCurrentItem(itemIndex, true);
			}
		});
		lvendtimemin.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endtimemin = lvendtimemin.getCurrentItem();
			}
		});
		lvendtimemin.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				endmintxtList.get(endtimemin).setTextColor(Color.GRAY);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				endtimemin = lvendtimemin.getCurrentItem();
				endmintxtList.get(endtimemin).setTextColor(Color.BLACK);
			}
		});
	}

	/**
	 * Acts only while the panel is hidden. Focus moves to the time text and the keyboard is hidden
	 * before the panel slides up from its own height over 100 ms. The background and both buttons
	 * get fresh click listeners on each open.
	 */
	private void openwheelPopup() {
		if (cQuery.id(R.id.layout_time_wheel).getVisibility() == View.GONE) {
			cQuery.id(R.id.poi_time_text).getTextView().requestFocus();
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,
					0);
			animation.setDuration(100);
			cQuery.id(R.id.layout_time_wheel).visible().animate(animation);
			cQuery.id(R.id.viewPopupBG).visible().clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closewheelPopup();
				}
			});

			cQuery.id(R.id.btn_cencal).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closewheelPopup();
				}
			});

			cQuery.id(R.id.btn_ok).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The panel is hidden at once here, without the slide-down used by
					// closewheelPopup.
					cQuery.id(R.id.layout_time_wheel).gone();
					sahour = starehour[lvstaretimehore.getCurrentItem()];
					samin = mine[lvstaretimemin.getCurrentItem()];
					endhour = starehour[lvendtimehore.getCurrentItem()];
					endmin = mine[lvendtimemin.getCurrentItem()];
					// An end of 00:00 is shown as 24:00, so picking 10:00 to 00:00 displays "10:00
					// - 24:00".
					if (endhour.equals("00") && endmin.equals("00")) {
						endhour = "24";
						endmin = "00";
					}

					cQuery.id(R.id.poi_time_text).text(
							sahour + ":" + samin + " - " + endhour + ":"
									+ endmin);
					// Re-checks so the submit button reflects the new hours.
					checkValid();
				}
			});

		}
	}

	/**
	 * Slides the panel down over 100 ms, then hides it and the dim background once the animation
	 * ends.
	 */
	private void closewheelPopup() {
		if (cQuery.id(R.id.layout_time_wheel).getVisibility() != View.GONE) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					1);
			animation.setDuration(100);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					cQuery.id(R.id.layout_time_wheel).gone();
					if (cQuery.id(R.id.viewPopupBG).getVisibility() == View.VISIBLE) {
						cQuery.id(R.id.viewPopupBG).gone();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			cQuery.id(R.id.layout_time_wheel).animate(animation);
		}
	}

	// *************************************Adapter**********************************************
	private class StareHourAdapter extends AbstractWheelTextAdapter {
		/**
		 * Items use item_wheel_time, with text shown in txt_time.
		 */
		protected StareHourAdapter(Context context) {
			super(context, R.layout.item_wheel_time, 0);
			setItemTextResource(R.id.txt_time);
		}

		/**
		 * Every built item starts grey and is registered under its index, replacing any earlier
		 * view. Item 0 turns black only while the selection is 0, after all others are greyed.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView name = (TextView) view.findViewById(R.id.txt_time);
			name.setTextColor(Color.GRAY);
			Integer position = index;
			if (sahoretxtList.containsKey(position)) {
				sahoretxtList.remove(position);
			}
			sahoretxtList.put(position, name);
			if (staretimehore == 0 && index == 0) {
				clearColor();
				name.setTextColor(Color.BLACK);
			}

			return view;
		}

		/**
		 * Walks keys 0 to size-1, so it relies on the map holding every index from zero upward.
		 */
		private void clearColor() {
			for (int i = 0; i < sahoretxtList.size(); i++) {
				sahoretxtList.get(i).setTextColor(Color.GRAY);
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "" + starehour[index];
		}

		@Override
		public int getItemsCount() {
			return starehour.length;
		}
	}

	/**
	 * Minute adapter for the start wheel, built the same way over the 60 minute labels.
	 */
	private class StareMinAdapter extends AbstractWheelTextAdapter {
		protected StareMinAdapter(Context context) {
			super(context, R.layout.item_wheel_time, 0);
			setItemTextResource(R.id.txt_time);
		}

		/**
		 * Same colouring rule as the hour adapter, tracked in samintxtList against staretimemin.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView name = (TextView) view.findViewById(R.id.txt_time);
			name.setTextColor(Color.GRAY);
			Integer position = index;
			if (samintxtList.containsKey(position)) {
				samintxtList.remove(position);
			}
			samintxtList.put(position, name);
			if (staretimemin == 0 && index == 0) {
				clearColor();
				name.setTextColor(Color.BLACK);
			}
			return view;
		}

		private void clearColor() {
			for (int i = 0; i < samintxtList.size(); i++) {
				samintxtList.get(i).setTextColor(Color.GRAY);
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "" + mine[index];
		}

		@Override
		public int getItemsCount() {
			return mine.length;
		}
	}

	/**
	 * Hour adapter for the end wheel; it reuses the start hour labels, so 24 is never offered as
	 * an item.
	 */
	private class EndHourAdapter extends AbstractWheelTextAdapter {
		protected EndHourAdapter(Context context) {
			super(context, R.layout.item_wheel_time, 0);
			setItemTextResource(R.id.txt_time);
		}

		/**
		 * Registers views in endhoretxtList and highlights item 0 only while endtimehore is 0.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView name = (TextView) view.findViewById(R.id.txt_time);
			name.setTextColor(Color.GRAY);
			Integer position = index;
			if (endhoretxtList.containsKey(position)) {
				endhoretxtList.remove(position);
			}
			endhoretxtList.put(position, name);
			if (endtimehore == 0 && index == 0) {
				clearColor();
				name.setTextColor(Color.BLACK);
			}

			return view;
		}

		private void clearColor() {
			for (int i = 0; i < endhoretxtList.size(); i++) {
				endhoretxtList.get(i).setTextColor(Color.GRAY);
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			return starehour[index];
		}

		@Override
		public int getItemsCount() {
			return starehour.length;
		}
	}

	/**
	 * Minute adapter for the end wheel over the shared minute labels.
	 */
	private class EndMinAdapter extends AbstractWheelTextAdapter {
		protected EndMinAdapter(Context context) {
			super(context, R.layout.item_wheel_time, 0);
			setItemTextResource(R.id.txt_time);
		}

		/**
		 * Registers views in endmintxtList and highlights item 0 only while endtimemin is 0.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView name = (TextView) view.findViewById(R.id.txt_time);
			name.setTextColor(Color.GRAY);
			Integer position = index;
			if (endmintxtList.containsKey(position)) {
				endmintxtList.remove(position);
			}
			endmintxtList.put(position, name);
			if (endtimemin == 0 && index == 0) {
				clearColor();
				name.setTextColor(Color.BLACK);
			}
			return view;
		}

		/**
		 * Like the other clearColor methods, it assumes contiguous keys starting at zero.
		 */
		private void clearColor() {
			for (int i = 0; i < endmintxtList.size(); i++) {
				endmintxtList.get(i).setTextColor(Color.GRAY);
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mine[index];
		}

		@Override
		public int getItemsCount() {
			return mine.length;
		}
	}

}
