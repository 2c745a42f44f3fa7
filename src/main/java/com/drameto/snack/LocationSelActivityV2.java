/*
 * Lets the user pick the restaurant for the card draft returned by Utils.getDraft, then moves on
 * to CardEditActivity. The draft is loaded once in onCreate and shown by showDraft. It is written
 * back with Utils.saveDraft after a search result and before moving on. Restaurant search goes
 * through the static ResourceTaker.checkList: the search button seeds it from the draft,
 * PoiSearchActivity fills it, and onActivityResult copies it back.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.db.Draft;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.io.File;

/**
 * 新卡片选择餐厅：搜索餐厅（PoiSearchActivity），可拍/选餐厅名片，然后回到卡片编辑页发布
 */
public class LocationSelActivityV2 extends _AbstractActivity
{
    /**
     * This is the request code for PoiSearchActivity; onActivityResult also expects 128 as that
     * screen's result code.
     */
    private static final int POI_CODE = 128;
    private Draft draft;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr2_location_sel);
        draft = Utils.getDraft(this);
        showDraft();

        cQuery.id(R.id.scr2_loc_back).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        cQuery.id(R.id.scr2_loc_search).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh CheckDraft carries only the current name and card type into the search;
                // the other fields come back when the search finishes.
                CheckDraft poi = new CheckDraft();
                poi.shopname = draft.shopname;
                poi.creadCardType = draft.creadCardType;
                ResourceTaker.checkList = poi;
                startActivityForResult(new Intent(LocationSelActivityV2.this, PoiSearchActivity.class), POI_CODE);
            }
        });
        cQuery.id(R.id.scr2_loc_capture).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This screen closes here, so the flow continues from the camera rather than
                // coming back to this page.
                startActivity(new Intent(LocationSelActivityV2.this, CaptureActivity.class).putExtra("get_business_card", true));
                finish();
            }
        });
        cQuery.id(R.id.scr2_loc_album).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(LocationSelActivityV2.this, AlbumActivity.class).putExtra("sel_business_photo", true));
                finish();
            }
        });
        cQuery.id(R.id.scr2_loc_next).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A blank or whitespace-only name blocks moving on and shows a warning for 1.5
                // seconds.
                if (draft.shopname == null || draft.shopname.trim().equals(""))
                {
                    new CustomPopupNoButton(LocationSelActivityV2.this).setContent(R.string.scr2_loc_warning).setIcon(R.drawable.warning).show(1500);
                    return;
                }
                // The draft is marked as located at a restaurant before it is saved and handed to
                // the edit screen.
                draft.isLocationed = true;
                draft.isRestaurant = true;
                Utils.saveDraft(LocationSelActivityV2.this, draft);
                startActivity(new Intent(LocationSelActivityV2.this, CardEditActivity.class));
                finish();
            }
        });
    }

    private void showDraft()
    {
        // An empty name leaves the layout's own text in place, while the address is always
        // written, even when null.
        if (draft.shopname != null && !draft.shopname.equals("")) cQuery.id(R.id.scr2_loc_name).text(draft.shopname);
        cQuery.id(R.id.scr2_loc_address).text(draft.address);
        if (draft.businesscard != null)
        {
            // A value starting with http is loaded as a remote URL; anything else is treated as a
            // local file path and loaded at a target width of 300.
            if (draft.businesscard.startsWith("http")) cQuery.id(R.id.scr2_loc_card).image(draft.businesscard);
            else cQuery.id(R.id.scr2_loc_card).image(new File(draft.businesscard), 300);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 128 from the search counts as a chosen restaurant; cancelling or any other
        // result leaves the draft as it was.
        if (requestCode == POI_CODE && resultCode == 128)
        {
            CheckDraft poi = ResourceTaker.checkList;
            draft.poiId = poi.poiId;
            draft.shopname = poi.shopname;
            draft.shoptel = poi.shoptel;
            draft.address = poi.address;
            draft.city = poi.city;
            draft.cityadcode = poi.cityadcode;
            // Coordinates are copied only when present, so a result without lat or lng keeps the
            // draft's earlier position.
            if (poi.lat != null) draft.lat = poi.lat;
            if (poi.lng != null) draft.lng = poi.lng;
            Utils.saveDraft(this, draft);
            showDraft();
        }
    }
}
