/*
 * Lets the user type an address within a chosen city and geocodes it through the AMap geocoding
 * service before closing. The city code and address come from the intent, with a fixed default
 * code when none is given, and the city picker can replace the code later. On a successful lookup,
 * the first match's coordinates go into a new Location that is stored in the static
 * ResourceTaker.LOCATION, and the result intent carries only flags.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;

public class EditLocationActivity extends _AbstractActivity {
    /**
     * City code sent to the picker and stored in the Location; updated by onActivityResult.
     */
    String cityCode;
    String address;
    double lat;
    double lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        init();
    }

    private void init() {
        cityCode = getIntent().getStringExtra("city_code");
        // A passed city code means an existing location is being edited, so its address and
        // coordinates are loaded too.
        if (cityCode != null) {
            address = getIntent().getStringExtra("address");
            lat = getIntent().getDoubleExtra("lat", 0);
            lon = getIntent().getDoubleExtra("lon", 0);
            cQuery.id(R.id.edLocation).text(address);

            // Puts the cursor after the prefilled address.
            cQuery.id(R.id.edLocation).getEditText().setSelection(address.length());
        } else {
            // Falls back to a fixed city code when the caller supplies none.
            cityCode = "440100";
        }
        cQuery.id(R.id.txtCity).text(new ResourceTaker(this).getCurrentCityName(cityCode));
        cQuery.id(R.id.txtCity).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 118 is matched in onActivityResult to take the chosen city.
                startActivityForResult(new Intent(EditLocationActivity.this, CityChoiceActivity.class)
                        .putExtra("city_code", cityCode), 118);
            }
        });
        cQuery.id(R.id.btnOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingDialog();
                GeocodeSearch geocodeSearch=new GeocodeSearch(EditLocationActivity.this);
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                        hideLoadingDialog();
                        // The lookup counts as found only when the status is 0 and at least one
                        // address came back; otherwise the same not-found popup is shown.
                        if (i == 0) {
                            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null && geocodeResult.getGeocodeAddressList().size() > 0) {
                                // Only the first match is used, and its coordinates overwrite any
                                // passed in through the intent.
                                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                                lat=address.getLatLonPoint().getLatitude();
                                lon=address.getLatLonPoint().getLongitude();
                                Intent intent = new Intent();

                                // The stored address is the city label followed by the typed text,
                                // with no separator.
                                Location location = new Location();
                                location.cityCode = cityCode;
                                location.cityName = cQuery.id(R.id.txtCity).getText().toString();
                                location.address = cQuery.id(R.id.txtCity).getText().toString()
                                        + cQuery.id(R.id.edLocation).getText().toString();
                                location.lat = lat;
                                location.lon = lon;
                                ResourceTaker.LOCATION = location;

                                intent.putExtra("has_lat_lon", true);
                                intent.putExtra("type", "edit");
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                new CustomPopupDialog(EditLocationActivity.this)
                                        .setContent("抱歉，吃货君找不到这个地方").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }
                        } else {
                            new CustomPopupDialog(EditLocationActivity.this)
                                    .setContent("抱歉，吃货君找不到这个地方").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).show();
                        }
                    }
                });
                // Searches for the typed text, limited to the city name currently shown.
                GeocodeQuery query =new GeocodeQuery(cQuery.id(R.id.edLocation).getText().toString(),
                        cQuery.id(R.id.txtCity).getText().toString());
                geocodeSearch.getFromLocationNameAsyn(query);
            }


        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 118 && resultCode == RESULT_OK) {
            cityCode = data.getStringExtra("sel_code");
            cQuery.id(R.id.txtCity).text(data.getStringExtra("sel_city"));
            // Clears the address so that text typed for the previous city is not geocoded against
            // the new one.
            cQuery.id(R.id.edLocation).text(null);
        }
    }
}
