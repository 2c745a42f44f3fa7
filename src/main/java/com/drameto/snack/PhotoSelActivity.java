/*
 * Shows a grid of the images passed in the intent and acts when the adapter reports a selection.
 * After 200 ms, a single chosen image opens the editor for business or user-info photos, or the
 * crop screen otherwise; several chosen images are saved as drafts in ascending id order and the
 * card editor opens. Back returns to the album screen with the same mode flags.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.album.ImageGridAdapter;
import com.drameto.snack.album.ImageItem;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PhotoSelActivity extends _AbstractActivity
{


    /**
     * dataList comes straight from the bundle_images extra.
     */
    private ImageGridAdapter adapter;
    private List<ImageItem> dataList;
    /**
     * selBusiness and selUserinfo pick the screen a single selection opens and are passed back to
     * the album on exit.
     */
    private boolean selBusiness, selUserinfo;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        dataList = getIntent().getParcelableArrayListExtra("bundle_images");
        selBusiness = getIntent().getBooleanExtra("sel_business_photo", false);
        selUserinfo = getIntent().getBooleanExtra("sel_userinfo_photo", false);
        initView();
        // Same navigation as onBackPressed: reopen the album with the mode flags and
        // from_card_edit, then close.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(PhotoSelActivity.this, AlbumActivity.class);
                if (selBusiness) intent.putExtra("sel_business_photo", true);
                if (selUserinfo) intent.putExtra("sel_userinfo_photo", true);
                if (getIntent().getBooleanExtra("from_card_edit", false)) intent.putExtra("from_card_edit", true);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initView()
    {
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // All three branches pass the same arguments, so the mode flags do not change the grid.
        if (selBusiness) adapter = new ImageGridAdapter(this, dataList, 1);
        else if (selUserinfo) adapter = new ImageGridAdapter(this, dataList, 1);
        else adapter = new ImageGridAdapter(this, dataList, 1);
        gridView.setAdapter(adapter);
        adapter.setTextCallback(new ImageGridAdapter.TextCallback()
        {
            @Override
            public void onListen(int count)
            {
                // A count of -1 shows a popup with the warning formatted with the adapter's
                // selection total.
                if (count==-1) {
                    new CustomPopupDialog(PhotoSelActivity.this).setContent(getString(R.string.photo_sel_warning, adapter.getSelectTotal())).setFirstButton(R.string.ok,null).show();
                }
                else if (count != 0)
                {
                    // Any other non-zero count navigates after 200 ms; a count of 0 does nothing.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // With exactly one map entry, the loop just reads its only key as the
                            // chosen path.
                            if (adapter.map.size() == 1)
                            {
                                String originPath = "";
                                for (String path : adapter.map.keySet())
                                {
                                    originPath = path;
                                }
                                if (selBusiness)
                                {
                                    Intent intent = new Intent(PhotoSelActivity.this, PhotoEditActivity.class);
                                    intent.putExtra("origin_pic", originPath);
                                    intent.putExtra("sel_business_photo", true);
                                    startActivity(intent);
                                    finish();
                                }
                                else if (selUserinfo)
                                {
                                    Intent intent = new Intent(PhotoSelActivity.this, PhotoEditActivity.class);
                                    intent.putExtra("origin_pic", originPath);
                                    intent.putExtra("sel_userinfo_photo", true);
                                    startActivity(intent);
                                    finish();
                                }
                                else
                                {
                                    // PhotoCropActivity decodes checkList.originPicPath rather
                                    // than the origin_pic extra, so for card types 2 and 4 the
                                    // path is written there; other types keep whatever path the
                                    // check list already holds.
                                    if (ResourceTaker.checkList.creadCardType == 2 || ResourceTaker.checkList.creadCardType == 4) ResourceTaker.checkList.originPicPath = originPath;
                                    Intent intent = new Intent(PhotoSelActivity.this, PhotoCropActivity.class);
                                    intent.putExtra("origin_pic", originPath);
                                    // This flag makes back on the crop screen open
                                    // AlbumV2Activity.
                                    intent.putExtra("sel_photosel_photo", true);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                            else
                            {
                                // Several selections: entries are sorted by id and saved as drafts
                                // with page -1 in that order before the card editor opens with
                                // need_edit.
                                ImageGridAdapter.SelPath[] paths = adapter.map.values().toArray(new ImageGridAdapter.SelPath[adapter.map.values().size()]);
                                Arrays.sort(paths, new SelComp());
                                for (ImageGridAdapter.SelPath path : paths)
                                {
                                    DraftImage photo = new DraftImage();
                                    photo.originpic = path.path;
                                    photo.page = -1;
                                    Utils.saveDraftImage(PhotoSelActivity.this, photo,-1);
                                }
                                Intent intent = new Intent(PhotoSelActivity.this, CardEditActivity.class);
                                intent.putExtra("need_edit", true);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }, 200);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Item taps only redraw the grid; navigation is driven by the adapter's
                // TextCallback above.
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, AlbumActivity.class);
        if (selBusiness) intent.putExtra("sel_business_photo", true);
        if (selUserinfo) intent.putExtra("sel_userinfo_photo", true);
        if (getIntent().getBooleanExtra("from_card_edit", false)) intent.putExtra("from_card_edit", true);
        startActivity(intent);
        finish();
    }
    /**
     * Orders entries by ascending id through Integer.compareTo; equal ids compare as 0, and
     * Arrays.sort on objects is stable, so they keep their map order.
     */
    private class SelComp implements Comparator<ImageGridAdapter.SelPath>
    {
        @Override
        public int compare(ImageGridAdapter.SelPath selPath1, ImageGridAdapter.SelPath selPath2)
        {
            Integer id1 = selPath1.id;
            Integer id2 = selPath2.id;
            return id1.compareTo(id2);
        }
    }
}
