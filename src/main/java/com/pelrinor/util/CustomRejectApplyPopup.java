package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drameto.snack.R;

/**
 * <p>标题:拒绝匹配申请(选择拒绝理由)对话框 </p>
 */
public class CustomRejectApplyPopup extends Dialog{
    private Context mContext;
    /**当前被选中的值*/
    private View currentSelectedView;
    private String message;
    private boolean isCustom=false;
    /**
     * Only one of the three reasons or txtCustom is selected at a time. currentSelectedView always
     * points at it.
     */
    public CustomRejectApplyPopup(Context context, onSendClickListener sendListener) {
        super(context, R.style.FriendAuthorizationPopup);
        this.mContext=context;
        setContentView(R.layout.custom_reject_apply_popup);
        setCancelable(true);
        // Reason 1 starts selected, so message is never null. Sending without a choice sends
        // reason 1's text.
        currentSelectedView=findViewById(R.id.txtReason1);
        message=((TextView)findViewById(R.id.txtReason1)).getText().toString();
        findViewById(R.id.txtReason1).setSelected(true);
        findViewById(R.id.txtReason1).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentSelectedView.setSelected(false);
                v.setSelected(true);
                currentSelectedView=v;
                // The label text is copied at tap time. Leaving custom mode means message, not the
                // field, is sent.
                message=((TextView)v).getText().toString();
                isCustom=false;
            }
        });
        findViewById(R.id.txtReason2).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentSelectedView.setSelected(false);
                v.setSelected(true);
                currentSelectedView=v;
                message=((TextView)v).getText().toString();
                isCustom=false;
            }
        });
        findViewById(R.id.txtReason3).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentSelectedView.setSelected(false);
                v.setSelected(true);
                currentSelectedView=v;
                message=((TextView)v).getText().toString();
                isCustom=false;
            }
        });
        // Tapping the field selects the txtCustom row, not the field. message keeps the last
        // preset text but is ignored while isCustom is true.
        findViewById(R.id.etMessage).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentSelectedView.setSelected(false);
                findViewById(R.id.txtCustom).setSelected(true);
                currentSelectedView=findViewById(R.id.txtCustom);
                isCustom=true;
            }
        });
        
        /**
         * 取消按键 关闭
         */
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), matching the back press allowed by
                // setCancelable(true).
                cancel();
            }
        });
        /**
         * 发送
         */
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // isCustom picks the source. Custom text is read at send time and may be empty.
                if(isCustom){
                    sendListener.onSendClick(((EditText)findViewById(R.id.etMessage)).getText().toString());
                }else{
                    sendListener.onSendClick(message);
                }
                dismiss();
            }
        });
    }
    
    public static interface onSendClickListener{
        void onSendClick(String message);
    }
    public SharedPreferences sharedPreferences;
}
