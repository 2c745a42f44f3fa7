package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.drameto.snack.R;
import com.drameto.snack.taker.ResourceTaker;

/**
 * <p>标题: 每日一签的城市选择对话框 </p>
 */
public class MyDiaryCityChoiceDialog extends Dialog{
    private Context mContext;
    private String[] mCities;
    private OnClickListener mListener;
    private int width;
    public MyDiaryCityChoiceDialog(Context context) {
        super(context, R.style.FriendAuthorizationPopup);
        setContentView(R.layout.mydiary_city_choice_dialog);
        this.mContext=context;
        // Width in pixels is read once here. Later display changes are not reflected in row
        // heights.
        width=((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }
    
    /**
     * Call before show(). cities must be non-null, since getCount reads its length. The array is
     * kept, not copied.
     */
    public void setCities(String[] cities){
        this.mCities=cities;
        GridView gv=(GridView) findViewById(R.id.gvCities);
        gv.setAdapter(new CityAdapter());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 第一项为"全部"，其余项对应 mCities 中的城市
				if(position==0){
					// mListener must be set before a tap. The first cell sends "all", not a city
					// key.
					mListener.onCityClick("all");
				}else{
					// The grid is shifted by one for the "all" cell: position 3 maps to
					// mCities[2].
					mListener.onCityClick(mCities[position-1]);
				}
				dismiss();
			}
		});
    }
    
    public void setOnClickListener(OnClickListener listener){
    	this.mListener = listener;
    }
    
    public static interface OnClickListener{
        void onCityClick(String city);
    }
    
    class CityAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One extra cell for "all". An empty array gives a grid holding only that cell.
            return mCities.length+1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null)
                convertView=getLayoutInflater().inflate(R.layout.item_my_diary_city_dialog,null,false);;
            // Recycled views are rewritten in both branches, so no stale label survives.
            if(position==0){
                ((TextView)convertView).setText("全部");
            }else{
                ((TextView)convertView).setText(new ResourceTaker(mContext).getCurrentCityName(mCities[position-1]));
            }
            // Row height scales at 76 px per 720 px of width. On a 1080 px screen, 1080*76/720 =
            // 114. Multiplying first keeps integer division from losing precision.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,width*76/720));
            return convertView;
        }
        
    }
}
