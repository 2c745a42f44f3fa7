package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.drameto.snack.R;

/**
 * <p>标题:拒绝匹配申请(填写拒绝理由)对话框 </p>
 */
public class CustomRefuseApplyDateDialog extends Dialog{
    private Context mContext;
    
    /**
     * sendListener is used only when send is tapped, so a null one fails at that tap, not here.
     */
    public CustomRefuseApplyDateDialog(Context context, onSendClickListener sendListener) {
        super(context, R.style.FriendAuthorizationPopup);
        this.mContext=context;
        setContentView(R.layout.custom_refuse_date_popup);
        setCancelable(true);
        findViewById(R.id.etMessage).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The selected state is set on every tap and nothing here clears it.
                findViewById(R.id.etMessage).setSelected(true);
            }
        });
        
        /**
         * 取消按键 关闭
         */
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so a cancel listener hears this button the same
                // as a back press.
                cancel();
            }
        });
        /**
         * 发送
         */
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Text is passed as typed, possibly empty and untrimmed. The listener runs before
                // the dialog closes.
                sendListener.onSendClick(((EditText)findViewById(R.id.etMessage)).getText().toString());
                dismiss();
            }
        });
    }

    
    public static interface onSendClickListener{
        void onSendClick(String message);
    }
}
