package com.drameto.snack.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.easemob.chat.EMChatManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drameto.snack.AppointmentCommentActivity;
import com.drameto.snack.ChatActivity;
import com.drameto.snack.DateDetailActivity;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.R;
import com.drameto.snack.RestaurantActivity;
import com.drameto.snack.TagDetialActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.db.History;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.ui.SwipListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxFragment extends UmengFragment{
	
	private boolean interactiveread = true;
	private boolean messageread = true;
	private boolean chatread = true;
	private boolean commentread = true;
	private int kind = 0;
	private int Interactivecount = 0;
	private int Messagecount = 0;
	private int chatcount = 0;
	private int commentcount = 0;
	private MessageAdapter messageadapter;
	private InteractiveAdapter interactadapter;
	private SichatAdapter chatadapter;
	private CommentAdapter commentadapter;
	private Bitmap defaultfamanAvatar;
	private Bitmap defaultmanAvatar;
	private String type = "History";
	private boolean fromPush = false;
	private int screenWidth;
	private SwipListView lvMessage;
	private List<Object> oldpoiListData = new ArrayList<Object>();
	
	private Drawable drawable_nromel1;
	private Drawable drawable_nromel2;
	private Drawable drawable_nromel3;
	private Drawable drawable_nromel4;
	private Drawable drawable_nromel5;
	private Drawable drawable_nromel6;
	private Drawable drawable_nromel7;
	private Drawable drawable_nromel8;
	private Drawable drawable_nromel9;
	private List<History> interacards;
	private List<History> messagecards;
	private List<History> chatcards;
	private List<History> cards;
	private List<History> comments;
	
	public MessageBoxFragment() {
		super();		
	}
	
	public MessageBoxFragment(String type) {
		super();
		this.type = type;
	}
	
	public MessageBoxFragment(String type, boolean fromPush){
		this.type = type;
		this.fromPush = fromPush;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rQuery = inflater.inflate(R.layout.activity_message, container, false);
		cQuery = new PelrinorQuery(getActivity(), rQuery);
		
		cQuery.id(R.id.btn_del).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory();
			}
		});
		cQuery.id(R.id.btn_Interactive).clicked(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				if(kind != 0){
					new ResourceTaker(getActivity()).updateHistoryInteractiveRead();
					kind = 0;
					switchType(kind);
				}
			}
		});
		cQuery.id(R.id.btn_comment).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(kind != 1){
					new ResourceTaker(getActivity()).updateHistoryCommentRead();
					kind = 1;
					switchType(kind);	
				}
			}
		});
		cQuery.id(R.id.btn_chat).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(kind != 2){
					new ResourceTaker(getActivity()).updateChatInfoRead();
					EMChatManager.getInstance().resetAllUnreadMsgCount();
					kind = 2;
					switchType(kind);	
				}
			}
		});
		cQuery.id(R.id.btn_message).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(kind != 3){
					new ResourceTaker(getActivity()).updateHistoryInfoRead();
					kind = 3;
					switchType(kind);
				}				
			}
		});
		
		interacards = new ArrayList<History>();
		messagecards = new ArrayList<History>();
		chatcards = new ArrayList<History>();
		comments = new ArrayList<History>();
		
		messageadapter = new MessageAdapter();
		interactadapter = new InteractiveAdapter();
		chatadapter = new SichatAdapter();
		commentadapter = new CommentAdapter();
		lvMessage = (SwipListView)cQuery.id(R.id.lvMessage).getView();
		lvMessage.setAdapter(interactadapter);
		if(fromPush){
			mCallback.showLoadingDialog();
			refreshMessageBox();
		}else
			init();
		
		return rQuery;
	}
	
	private void init(){
		screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		if (defaultmanAvatar == null)
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		if (defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		drawable_nromel1 = getResources().getDrawable(R.drawable.user_level1);
		drawable_nromel2 = getResources().getDrawable(R.drawable.user_level2);
		drawable_nromel3 = getResources().getDrawable(R.drawable.user_level3);
		drawable_nromel4 = getResources().getDrawable(R.drawable.user_level4);
		drawable_nromel5 = getResources().getDrawable(R.drawable.user_level5);
		drawable_nromel6 = getResources().getDrawable(R.drawable.user_level6);
		drawable_nromel7 = getResources().getDrawable(R.drawable.user_level7);
		drawable_nromel8 = getResources().getDrawable(R.drawable.user_level8);
		drawable_nromel9 = getResources().getDrawable(R.drawable.user_level9);
		drawable_nromel1.setBounds(0, 0, drawable_nromel1.getMinimumWidth(), drawable_nromel1.getMinimumHeight());
		drawable_nromel2.setBounds(0, 0, drawable_nromel2.getMinimumWidth(), drawable_nromel2.getMinimumHeight());
		drawable_nromel3.setBounds(0, 0, drawable_nromel3.getMinimumWidth(), drawable_nromel3.getMinimumHeight());
		drawable_nromel4.setBounds(0, 0, drawable_nromel4.getMinimumWidth(), drawable_nromel4.getMinimumHeight());
		drawable_nromel5.setBounds(0, 0, drawable_nromel5.getMinimumWidth(), drawable_nromel5.getMinimumHeight());
		drawable_nromel6.setBounds(0, 0, drawable_nromel6.getMinimumWidth(), drawable_nromel6.getMinimumHeight());
		drawable_nromel7.setBounds(0, 0, drawable_nromel7.getMinimumWidth(), drawable_nromel7.getMinimumHeight());
		drawable_nromel8.setBounds(0, 0, drawable_nromel8.getMinimumWidth(), drawable_nromel8.getMinimumHeight());
		drawable_nromel9.setBounds(0, 0, drawable_nromel9.getMinimumWidth(), drawable_nromel9.getMinimumHeight());
		
		cards = new ArrayList<History>();
		cards = new ResourceTaker(getActivity()).getHistory();
		new ResourceTaker(getActivity()).updateMessageBoxRead();
		if(type.equals("History")){
			for(History card : cards) {
				if(card.type == 4 || card.type == 5 || card.type == 6 || card.type == 7 || card.type == 10 || card.type == 11 || (card.type >= 13 && card.type <= 21) || card.type == 22 || card.type == 23 || card.type == 25 || card.type ==26 || card.type ==27 || card.type ==28){
					if (!card.isMessageBoxInfoRead) {
						messageread = false;
						Messagecount++;
					}
				}
			}
			if(!messageread){
				new ResourceTaker(getActivity()).updateHistoryInteractiveRead();
				if(Messagecount > 0){
					cQuery.id(R.id.txtMessageNumber).text(Messagecount + "").visible();
				}
			}
			
			for(History card : cards) {
				if(card.type == 3 || card.type == 24){
					if (!card.isCommentRead) {
						commentcount++;
					}
					commentread = false;
				}
			}
			if(!commentread){
				if(commentcount > 0)
					cQuery.id(R.id.txtcommentNumber).text(commentcount + "").visible();
			}
			
			for(History card : cards) {
				if(card.type == 9){
					if(!card.isChatInfoRead){
						chatread = false;
						chatcount ++;
					}			
				}
			}
			if(!chatread){				
				if(chatcount > 0)
					cQuery.id(R.id.txtchatNumber).text(chatcount + "").visible();
				else
					cQuery.id(R.id.txtchatNumber).gone();
			}			
			kind = 0;
		}else{
			if(type.equals("message") || type.equals("Interactive") || type.equals("comment")){				
				if(type.equals("message")){
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 4 || card.type == 5 || card.type == 6 || card.type == 7 || card.type == 10 || card.type == 11 || (card.type >= 13 && card.type <= 21) || card.type == 22 || card.type == 23 || card.type == 25 || card.type ==26 || card.type ==27 || card.type ==28){
							if (!card.isMessageBoxInfoRead) {
								messageread = false;
								Messagecount++;
							}
						}
					}
					if(!messageread){
						new ResourceTaker(getActivity()).updateHistoryInteractiveRead();
						if(Messagecount > 0)
							cQuery.id(R.id.txtMessageNumber).text(Messagecount + "").visible();
						else
							cQuery.id(R.id.txtMessageNumber).gone();
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 9){
							if(!card.isChatInfoRead){
								chatread = false;
								chatcount ++;
							}			
						}
					}
					if(!chatread){				
						if(chatcount > 0)
							cQuery.id(R.id.txtchatNumber).text(chatcount + "").visible();
						else
							cQuery.id(R.id.txtchatNumber).gone();
						
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 3 || card.type == 24){
							if (!card.isCommentRead) {
								commentcount++;
							}
							commentread = false;
						}
					}
					if(!commentread){
						if(commentcount > 0)
							cQuery.id(R.id.txtcommentNumber).text(commentcount + "").visible();
					}
					kind = 3;
				}else if(type.equals("Interactive")){
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if((card.type == 1 || card.type == 12)){
							if (!card.isMessageInteractiveRead) {
								Interactivecount++;
								interactiveread = false;
							}
						}
					}
					if(!interactiveread){
						new ResourceTaker(getActivity()).updateHistoryInfoRead();
						if(Interactivecount > 0)
							cQuery.id(R.id.txtInteractiveNumber).text(Interactivecount + "").visible();
						else
							cQuery.id(R.id.txtInteractiveNumber).gone();
						
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 9){
							if(!card.isChatInfoRead){
								chatread = false;
								chatcount ++;
							}			
						}
					}
					if(!chatread){				
						if(chatcount > 0)
							cQuery.id(R.id.txtchatNumber).text(chatcount + "").visible();
						else
							cQuery.id(R.id.txtchatNumber).gone();
						
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 3 || card.type == 24){
							if (!card.isCommentRead) {
								commentcount++;
							}
							commentread = false;
						}
					}
					if(!commentread){
						if(commentcount > 0)
							cQuery.id(R.id.txtcommentNumber).text(commentcount + "").visible();
					}
					kind = 0;
				}else if(type.equals("comment")){
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if((card.type == 1 || card.type == 12)){
							if (!card.isMessageInteractiveRead) {
								Interactivecount++;
								interactiveread = false;
							}
						}
					}
					if(!interactiveread){
						new ResourceTaker(getActivity()).updateHistoryCommentRead();
						if(Interactivecount > 0)
							cQuery.id(R.id.txtInteractiveNumber).text(Interactivecount + "").visible();
						else
							cQuery.id(R.id.txtInteractiveNumber).gone();
						
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 4 || card.type == 5 || card.type == 6 || card.type == 7 || card.type == 10 || card.type == 11 || (card.type >= 13 && card.type <= 21) || card.type == 22 || card.type == 23 || card.type == 25 || card.type ==26 || card.type ==27 || card.type ==28){
							if (!card.isMessageBoxInfoRead) {
								messageread = false;
								Messagecount++;
							}
						}
					}
					if(!messageread){
						if(Messagecount > 0)
							cQuery.id(R.id.txtMessageNumber).text(Messagecount + "").visible();
						else
							cQuery.id(R.id.txtMessageNumber).gone();
					}
					
					for(int i =0; i< cards.size(); i++) {
						History card = cards.get(i);
						if(card.type == 9){
							if (!card.isChatInfoRead){
								chatread = false;
								chatcount ++;
							}			
						}
					}
					if(!chatread){				
						if(chatcount > 0)
							cQuery.id(R.id.txtchatNumber).text(chatcount + "").visible();
						else
							cQuery.id(R.id.txtchatNumber).gone();
						
					}
					kind = 1;
				}				
			}			
		}
		if(cards.size() == 0)
			cQuery.id(R.id.btn_del).visibility(View.GONE);
		else{
			boolean hasedel = false;
			if(kind == 0){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 1 || card.type == 12){
						hasedel = true;
						interacards.add(card);
					}
				}
			}else if(kind == 1){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 3 || card.type == 24){
						hasedel = true;
						comments.add(card);
					}
				}
			}else if(kind == 2){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 9){
						hasedel = true;
						chatcards.add(card);
					}
				}
			}else if(kind == 3){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 4 || card.type == 5 || card.type == 6 || card.type == 7 || card.type == 10 || card.type == 11 || (card.type >= 13 && card.type <= 21) || card.type == 22 || card.type == 23 || card.type == 25 || card.type ==26 || card.type ==27 || card.type ==28){
						hasedel = true;
						messagecards.add(card);
						if(!card.isMessageBoxInfoRead)
							messageread = false;
					}
				}
			}
			if(hasedel)
				cQuery.id(R.id.btn_del).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.btn_del).visibility(View.GONE);
		}
		switchType(kind);
	}
	
	// Drafts are stored as Base64-encoded serialized objects joined by "-"
	private void getCheckpoi(){
		String DragtBase64 = mCallback.getSharedPreferences().getString("poi_oldkey","");
		String[] dragtBaselist = DragtBase64.split("-");
		oldpoiListData.clear();
		for(int i = 0; i<dragtBaselist.length; i++) {
			byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			ObjectInputStream ois;
			try {
				ois = new ObjectInputStream( bais );
				CheckDraft checkdraft = (CheckDraft)ois.readObject();
				oldpoiListData.add(checkdraft);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveCheckpoi(){
		String dragtBase64 = "";
		for(int i = 0; i<oldpoiListData.size(); i++) {
			ByteArrayOutputStream baos;
			try {
				if(i == 0){
					baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream( baos );
					CheckDraft checkdraft = (CheckDraft)oldpoiListData.get(i);
					oos.writeObject( checkdraft );
					dragtBase64 = new String( Base64.encode( baos.toByteArray(), Base64.DEFAULT) );
				}else{
					baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream( baos );
					CheckDraft checkdraft = (CheckDraft)oldpoiListData.get(i);
					oos.writeObject( checkdraft );
					String dragtbase = new String( Base64.encode( baos.toByteArray(), Base64.DEFAULT) );
					dragtBase64 += "-"+dragtbase;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		SharedPreferences prefs = mCallback.getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("poi_oldkey", dragtBase64);
		editor.commit();
	}
	
	public void switchType(int kind){
		if(kind == 0){
			cQuery.id(R.id.btn_Interactive).textColor(Color.parseColor("#fcfcfc")).background(R.drawable.message_tab_left_select);
			cQuery.id(R.id.btn_comment).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_chat).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_message).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_right_normal);
			cQuery.id(R.id.txtInteractiveNumber).gone();
		}else if(kind == 1){
			cQuery.id(R.id.btn_Interactive).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_left_normal);
			cQuery.id(R.id.btn_comment).textColor(Color.parseColor("#fcfcfc")).background(R.drawable.message_tab_min_select);
			cQuery.id(R.id.btn_chat).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_message).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_right_normal);
			cQuery.id(R.id.txtcommentNumber).gone();
		}else if(kind == 2){
			cQuery.id(R.id.btn_Interactive).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_left_normal);
			cQuery.id(R.id.btn_comment).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_chat).textColor(Color.parseColor("#fcfcfc")).background(R.drawable.message_tab_min_select);
			cQuery.id(R.id.btn_message).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_right_normal);
			cQuery.id(R.id.txtchatNumber).gone();
		}else if(kind == 3){
			cQuery.id(R.id.btn_Interactive).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_left_normal);
			cQuery.id(R.id.btn_comment).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_chat).textColor(Color.parseColor("#847b78")).background(R.drawable.message_tab_min_normal);
			cQuery.id(R.id.btn_message).textColor(Color.parseColor("#fcfcfc")).background(R.drawable.message_tab_right_select);
			cQuery.id(R.id.txtMessageNumber).gone();
		}
		
		if(cards.size() == 0){
			cQuery.id(R.id.btn_del).visibility(View.GONE);
			lvMessage.setVisibility(View.GONE);
		}else{
			boolean hasedel = false;
			interacards.clear();
			messagecards.clear();
			chatcards.clear();
			comments.clear();
			
			if(kind == 0){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 1 || card.type == 12){
						interacards.add(card);
						hasedel = true;
					}
				}
			}else if(kind == 1){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 3 || card.type == 24){
						comments.add(card);
						hasedel = true;
					}
				}
			}else if(kind == 2){
				for(int i =0; i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 9){
						chatcards.add(card);
						hasedel = true;
					}
				}
			}else if(kind == 3){
				for(int i =0;i< cards.size(); i++){
					History card = cards.get(i);
					if(card.type == 4 || card.type == 5 || card.type == 6 || card.type == 7 || card.type == 10 || card.type == 11 || (card.type >= 13 && card.type <= 21) || card.type == 22 || card.type == 23 || card.type == 25 || card.type ==26 || card.type ==27 || card.type ==28){
						messagecards.add(card);
						hasedel = true;
					}
				}
			}
			
			if(hasedel)
				cQuery.id(R.id.btn_del).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.btn_del).visibility(View.GONE);
		}	
		
		if(kind == 0){
			Collections.sort(interacards);
			lvMessage.setAdapter(interactadapter);
			interactadapter.setData(interacards);
		}else if(kind == 1){
			Collections.sort(comments);
			lvMessage.setAdapter(commentadapter);
			commentadapter.setData(comments);
		}else if(kind == 2){
			Collections.sort(chatcards);
			lvMessage.setAdapter(chatadapter);
			chatadapter.setData(chatcards);
		}else if(kind == 3){
			Collections.sort(messagecards);
			lvMessage.setAdapter(messageadapter);
			messageadapter.setData(messagecards);
		}
	}
	
	public void refreshMessageBox(){		
		cQuery.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + ResourceTaker.userInfo.authToken, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.i(this.getClass().getName(), String.valueOf(json));
				mCallback.hideLoadingDialog();
				if(json!=null){
					try {
						if(json.getInt("result_code")==1) {
							new ResourceTaker(getActivity()).addNewMessage(json);
							JSONArray pending = json.getJSONArray("request_add_friend");
							for(int i=0; i<pending.length(); i++){
								new ResourceTaker(getActivity()).addPendingFriend(pending.getJSONObject(i));
							}
							JSONArray friends = json.getJSONArray("pass_add_friend");
							for(int i=0; i<friends.length(); i++){
								JSONObject friend = friends.getJSONObject(i);
								FriendNotification friendNotification = new FriendNotification();
								friendNotification.uid = friend.getInt("pass_user_id");
								friendNotification.avatar = friend.getString("pass_avatar");
								friendNotification.nickname = friend.getString("pass_nickname");
								friendNotification.phone = friend.getString("pass_phone");
								friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
								friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
								friendNotification.time = (new Date()).getTime();
								friendNotification.msg = "【成功了】Hi，很高兴认识你！";
								new ResourceTaker(getActivity()).addFriendNotification(friendNotification);
							}
							JSONArray rejects = json.getJSONArray("reject");
							for(int i=0; i<rejects.length(); i++){
								JSONObject friend = rejects.getJSONObject(i);
								FriendNotification friendNotification = new FriendNotification();
								friendNotification.uid = friend.getInt("req_user_id");
								friendNotification.avatar = friend.getString("req_avatar");
								friendNotification.nickname = friend.getString("req_nickname");
								friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
								friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
								friendNotification.time = (new Date()).getTime();
								friendNotification.msg = "【悲剧了】对方不同你的申请，还是先去TA的美食卡片里多多勾搭下吧！";
								new ResourceTaker(getActivity()).addFriendNotification(friendNotification);
							}
							
							JSONArray invite = json.getJSONArray("invite_reward");
							for(int i=0; i<invite.length(); i++){
								JSONObject friend = invite.getJSONObject(i);
								FriendNotification friendNotification = new FriendNotification();
								friendNotification.uid = friend.getInt("user_id");
								friendNotification.avatar = friend.getString("avatar");
								friendNotification.nickname = friend.getString("nickname");
								friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
								friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
								friendNotification.time = friend.getLong("created_at");
								friendNotification.msg = friend.getString("msg");
								friendNotification.isInviteFriend = true;
								new ResourceTaker(getActivity()).addFriendNotification(friendNotification);
							}
							
							JSONArray recommends = json.getJSONArray("new_friend");
							for(int i=0; i<recommends.length(); i++){
								JSONObject friend = recommends.getJSONObject(i);
								FriendNotification friendNotification = new FriendNotification();
								friendNotification.uid = friend.getInt("id");
								friendNotification.avatar = friend.getString("avatar");
								friendNotification.nickname = friend.getString("nickname");
								friendNotification.phone = friend.getString("phone");
								friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
								friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
								friendNotification.time = (new Date()).getTime();
								DatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
								Dao<Contact, Object> dao = helper.getContactsDataDao();
								QueryBuilder<Contact, Object> queryBuilder = dao.queryBuilder();
								queryBuilder.where().eq("phone", friend.getString("phone")).and().eq("ownerid", ResourceTaker.userInfo.userId);
								List<Contact> contact = dao.query(queryBuilder.prepare());
								friendNotification.msg = "【新好友】手机联系人：" + (contact.size() > 0 ? contact.get(0).contact_name : "");
								new ResourceTaker(getActivity()).addFriendNotification(friendNotification);
							}
							
							JSONArray delete = json.getJSONArray("delete_friend");
							for(int i=0; i<delete.length(); i++){
								JSONObject friend = delete.getJSONObject(i);
								int uid = friend.getInt("user_id");
								new ResourceTaker(getActivity()).deleteFriend(uid);
							}
							
							JSONArray mergepoi = json.getJSONArray("merge_poi");
							for(int i=0; i<mergepoi.length(); i++){
								JSONObject poiinfo  = mergepoi.getJSONObject(i);
								new ResourceTaker(getActivity()).MergePoi(poiinfo);
								
								getCheckpoi();
								for(int index=0; index < oldpoiListData.size(); index++){
									CheckDraft olddraf = (CheckDraft)oldpoiListData.get(index);
									if(olddraf.poiId.equals(poiinfo.getString("origin_poi_id"))){
										olddraf.poiId = poiinfo.getString("new_poi_id");
										olddraf.cityadcode = poiinfo.getString("city_code");
										olddraf.shopname = poiinfo.getString("rest_name");
										olddraf.address = poiinfo.getString("address");
										olddraf.lat = poiinfo.getDouble("lat");
										olddraf.lng = poiinfo.getDouble("lon");
										olddraf.shoptel = poiinfo.getString("rest_phone");
									}
								}
								saveCheckpoi();
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}else{
					new CustomPopupNoButton(getActivity()).setIcon(R.drawable.warning).setContent(R.string.login_no_network)
					.setListener(new CustomPopupNoButton.CustomPopupListener(){
						@Override
						public void onDismiss() {
							
						}
					}).show(1500);
				}
				
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						init();
					}
				});
			}
		});
	}
	
	class InteractiveAdapter extends BaseAdapter{
		private List<History> histories = new ArrayList<History>();
		
		public void setData(List<History> cards){
			histories = cards;
			TextView txthint = cQuery.id(R.id.message_null_hint).getTextView();
			if (histories.size() > 0) {
				txthint.setVisibility(View.GONE);
			} else {
				txthint.setVisibility(View.VISIBLE);
				cQuery.id(R.id.btn_del).visibility(View.GONE);
			}
			notifyDataSetChanged();	
			lvMessage.invalidate();
		}
		
		@Override
		public int getCount() {
			return histories.size();
		}

		@Override
		public Object getItem(int i) {
			return histories.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertview, ViewGroup viewgroup) {
			final History card;
			if(convertview == null){
				convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message, null, false);
			}
			aQuery = new AQuery(convertview);	
			card = histories.get(i);
			aQuery.id(R.id.layout_Interactive).visible();
			aQuery.id(R.id.layout_message_linear).gone();
			aQuery.id(R.id.layout_event_linear).gone();
			
			String remarkname = new ResourceTaker(getActivity()).checkUsersRemark(card.uid);
			if(remarkname == null || remarkname.equals(""))
				aQuery.id(R.id.txtNickName).text(card.nickname);
			else
				aQuery.id(R.id.txtNickName).text(remarkname);
				
			int checklevel = checkUserLevel(card.userexp);
			switch(checklevel){
			case 1:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
				break;
			case 2:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
				break;
			case 3:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
				break;
			case 4:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
				break;
			case 5:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
				break;
			case 6:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
				break;
			case 7:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
				break;
			case 8:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
				break;
			case 9:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
				break;
			}
			
			if(card.uid != null && card.uid == 100009){
				Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
				drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
			}
			
			aQuery.id(R.id.txtNickName).clicked(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {					
					startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
				}
			});
			
			String Avatarsize = "";
			Avatarsize = card.avatar;
			if(Avatarsize.endsWith("/0"))
				Avatarsize = Avatarsize.substring(0, Avatarsize.length()-1)+"132";
			else
				Avatarsize += "!132";
			ImageOptions options = new ImageOptions();
			if(card.usergender == 0)
				options.preset = defaultfamanAvatar;
			else
				options.preset = defaultmanAvatar;			
			options.animation = AQuery.FADE_IN_NETWORK;
			if (Avatarsize == null) {
				if(card.usergender == 0)
					aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar);
				else
					aQuery.id(R.id.imgAvatar).image(defaultmanAvatar);
			} else {
				aQuery.id(R.id.imgAvatar).image(Avatarsize, options);
			}
			aQuery.id(R.id.imgAvatar).clicked(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));					
				}
			});
			
			long past = (new Date()).getTime() - card.time;
			if (past < 10000) {
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (past < 60000) {
				long pastStr = past / 1000;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
			} else if (past < 3600000) {
				long pastStr = past / 1000 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
			} else if (past < 86400000) {
				long pastStr = past / 1000 / 60 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(R.id.txtTime).text(df.format(new Date(card.time)));
			}
			
			aQuery.id(R.id.imgPhoto).image(card.image,true,true,250,0);
			
			if(card.type == 1){
				aQuery.id(R.id.txtWant).visibility(View.VISIBLE);
				aQuery.id(R.id.txtPraise).visibility(View.GONE);
				aQuery.id(R.id.txtComment).visibility(View.GONE);
			}else if(card.type == 12){
				aQuery.id(R.id.txtWant).visibility(View.GONE);
				aQuery.id(R.id.txtPraise).visibility(View.VISIBLE);
				aQuery.id(R.id.txtComment).visibility(View.GONE);
			}else{
				aQuery.id(R.id.txtWant).visibility(View.GONE);
				aQuery.id(R.id.txtPraise).visibility(View.GONE);
				aQuery.id(R.id.txtComment).visibility(View.VISIBLE);
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
				if(card.parentId != null && card.parentId != 0){
					spannableStringBuilder.append(getString(R.string.messagebox_reply));
					spannableStringBuilder.append(card.parentNickname);
					spannableStringBuilder.setSpan(new CommentNameClickableSpan(card.parentNickname, card.parentId, getActivity()), 3, card.parentNickname.length() + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableStringBuilder.append(":");
				}
				String[] strings = card.comment.split("\\[");
				for(int k = 0; k < strings.length; k ++)
					Log.i(this.getClass().getName(), k + " = "+ strings[k]);
				for(int k = 0; k < strings.length; k++) {
					if(k == 0)
						spannableStringBuilder.append(strings[k]);
					else {
						String[] strSp = strings[k].split("]", -1);
						Drawable drawable = null;
						for(int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
							if(ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0]))
								drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
						}
						if(drawable == null)
							drawable = getResources().getDrawable(R.drawable.icon_refresh);
						drawable.setBounds(0, 0, (int)(26.0f * (screenWidth / 720.0f)), (int)(26.0f * (screenWidth / 720.0f)));
						ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM); 
						spannableStringBuilder.append(strSp[0]);
						spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						if(strSp.length > 1)
							spannableStringBuilder.append(strSp[1]);
					}
				}
				
				aQuery.id(R.id.txtComment).getTextView().setText(spannableStringBuilder);
				aQuery.id(R.id.txtComment).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			assert convertview != null;
			convertview.setTag(true);
			convertview.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(card.type == 9){
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("userId", card.uid + "");
						intent.putExtra("username", card.nickname);
						intent.putExtra("avatar", card.avatar);
						intent.putExtra("chatType", 1);
						startActivity(intent);
					}else{
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class)
									.putExtra("source", "msg")
									.putExtra("card_id", card.cardId)
									.putExtra("user_id", card.postUserId)
									.putExtra("card_index", cards.indexOf(card))
									.putExtra("post_at", card.postTime)
									.putExtra("source_post_at", card.sourcePostTime)
									.putExtra("message_box", true), 
								214); 
					}	
				}
			});
			convertview.findViewById(R.id.txtComment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(card.type == 9){
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("userId", card.uid + "");
						intent.putExtra("username", card.nickname);
						intent.putExtra("avatar", card.avatar);
						intent.putExtra("chatType", 1);
						startActivity(intent);
					}else{
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class)
									.putExtra("source", "msg")
									.putExtra("card_id", card.cardId)
									.putExtra("user_id", card.postUserId)
									.putExtra("card_index", cards.indexOf(card))
									.putExtra("post_at", card.postTime)
									.putExtra("source_post_at", card.sourcePostTime)
									.putExtra("message_box", true), 
								214); 
					}	
				}
			});
			if (type.equals("History")) {
				convertview.findViewById(R.id.message_del_btn).setTag(card);
				convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						History card = (History) view.getTag();
						new ResourceTaker(getActivity()).removeHistory(card.id, card.type);
						cards.clear();
						cards = new ResourceTaker(getActivity()).getHistory();
						interacards.remove(card);
						lvMessage.hidetExtra();
						interactadapter.setData(interacards);
					}
				});
			}else if(card.type >= 13 && card.type <= 21 || card.type == 25){
				startActivity(new Intent(getActivity(), DateDetailActivity.class).putExtra("DateId", card.postUserId));
			} else {
				convertview.findViewById(R.id.message_del_btn).setTag(card);
				convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.w("", "tag = " + v.getTag());
						History itemID = (History) v.getTag();				
						new ResourceTaker(getActivity()).removeHistory(itemID);
						cards.clear();
						cards = new ResourceTaker(getActivity()).getHistory();
						interacards.remove(itemID);
						lvMessage.hidetExtra();
						interactadapter.setData(interacards);
					}
				});
			}		
			return convertview;
		}	
	}
	
	class CommentAdapter extends BaseAdapter{
		private List<History> histories = new ArrayList<History>();
		
		public void setData(List<History> cards){
			histories = cards;
			TextView txthint = cQuery.id(R.id.message_null_hint).getTextView();
			if (histories.size() > 0) {
				txthint.setVisibility(View.GONE);
			} else {
				txthint.setVisibility(View.VISIBLE);
				cQuery.id(R.id.btn_del).visibility(View.GONE);
			}
			notifyDataSetChanged();	
			lvMessage.invalidate();
		}
		
		@Override
		public int getCount() {
			return histories.size();
		}

		@Override
		public Object getItem(int i) {
			return histories.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertview, ViewGroup viewgroup) {
			final History card;
			if(convertview == null){
				convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message, null, false);
			}
			aQuery = new AQuery(convertview);	
			card = histories.get(i);
			if(card.type == 24){
				aQuery.id(R.id.layout_Interactive).gone();
				aQuery.id(R.id.layout_message_linear).gone();
				aQuery.id(R.id.layout_event_linear).gone();
				aQuery.id(R.id.layout_appointment).visible();
				
				String remarkname = new ResourceTaker(getActivity()).checkUsersRemark(card.uid);
				if(remarkname == null || remarkname.equals(""))
					aQuery.id(R.id.appointment_txtNickName).text(card.nickname);
				else
					aQuery.id(R.id.appointment_txtNickName).text(remarkname);
					
				int checklevel = checkUserLevel(card.userexp);
				switch(checklevel){
				case 1:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
					break;
				case 2:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
					break;
				case 3:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
					break;
				case 4:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
					break;
				case 5:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
					break;
				case 6:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
					break;
				case 7:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
					break;
				case 8:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
					break;
				case 9:
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
					break;
				}
				
				if(card.uid != null && card.uid == 100009){
					Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
					drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
					aQuery.id(R.id.appointment_txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
				}
				
				aQuery.id(R.id.appointment_txtNickName).clicked(new View.OnClickListener() {					
					@Override
					public void onClick(View view) {					
						startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
					}
				});
				
				String Avatarsize = "";
				Avatarsize = card.avatar;
				if(Avatarsize.endsWith("/0"))
					Avatarsize = Avatarsize.substring(0, Avatarsize.length()-1)+"132";
				else
					Avatarsize += "!132";
				ImageOptions options = new ImageOptions();
				if(card.usergender == 0)
					options.preset = defaultfamanAvatar;
				else
					options.preset = defaultmanAvatar;			
				options.animation = AQuery.FADE_IN_NETWORK;
				if (Avatarsize == null) {
					if(card.usergender == 0)
						aQuery.id(R.id.appointmentImgAvatar).image(defaultfamanAvatar);
					else
						aQuery.id(R.id.appointmentImgAvatar).image(defaultmanAvatar);
				} else {
					aQuery.id(R.id.appointmentImgAvatar).image(Avatarsize, options);
				}
				aQuery.id(R.id.appointmentImgAvatar).clicked(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));					
					}
				});
				
				long past = (new Date()).getTime() - card.time;
				if (past < 10000) {
					aQuery.id(R.id.appointment_txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < 60000) {
					long pastStr = past / 1000;
					aQuery.id(R.id.appointment_txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
				} else if (past < 3600000) {
					long pastStr = past / 1000 / 60;
					aQuery.id(R.id.appointment_txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
				} else if (past < 86400000) {
					long pastStr = past / 1000 / 60 / 60;
					aQuery.id(R.id.appointment_txtTime).text(pastStr + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
					aQuery.id(R.id.appointment_txtTime).text(df.format(new Date(card.time)));
				}
				
				aQuery.id(R.id.appointment_imgPhoto).image(card.image,true,true,250,0);
							
				aQuery.id(R.id.appointment_txtComment).visibility(View.VISIBLE);
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
				if(card.parentId != null && card.parentId != 0){
					spannableStringBuilder.append(getString(R.string.messagebox_reply));
					spannableStringBuilder.append(card.parentNickname);
					spannableStringBuilder.setSpan(new CommentNameClickableSpan(card.parentNickname, card.parentId, getActivity()), 3, card.parentNickname.length() + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableStringBuilder.append(":");
				}
				String[] strings = card.comment.split("\\[");
				for(int k = 0; k < strings.length; k ++)
					Log.i(this.getClass().getName(), k + " = "+ strings[k]);
				for(int k = 0; k < strings.length; k++) {
					if(k == 0)
						spannableStringBuilder.append(strings[k]);
					else {
						String[] strSp = strings[k].split("]", -1);
						Drawable drawable = null;
						for(int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
							if(ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0]))
								drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
						}
						if(drawable == null)
							drawable = getResources().getDrawable(R.drawable.icon_refresh);
						drawable.setBounds(0, 0, (int)(26.0f * (screenWidth / 720.0f)), (int)(26.0f * (screenWidth / 720.0f)));
						ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM); 
						spannableStringBuilder.append(strSp[0]);
						spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						if(strSp.length > 1)
							spannableStringBuilder.append(strSp[1]);
					}
				}
				aQuery.id(R.id.appointment_txtComment).getTextView().setText(spannableStringBuilder);
				aQuery.id(R.id.appointment_txtComment).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
				aQuery.id(R.id.appointment_txtTittle).getTextView().setText(card.description);
				
				assert convertview != null;
				convertview.setTag(true);
				convertview.findViewById(R.id.appointment_content_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(getActivity(), AppointmentCommentActivity.class)
							.putExtra("DateId", card.cardId),214);
					}
				});
				convertview.findViewById(R.id.appointment_txtComment).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(getActivity(), AppointmentCommentActivity.class)
							.putExtra("DateId", card.cardId),214);	
					}
				});
				if (type.equals("History")) {
					convertview.findViewById(R.id.message_del_btn).setTag(card);
					convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							History card = (History) view.getTag();
							new ResourceTaker(getActivity()).removeHistory(card.id, card.type);
							cards.clear();
							cards = new ResourceTaker(getActivity()).getHistory();
							comments.remove(card);
							lvMessage.hidetExtra();
							commentadapter.setData(comments);
						}
					});
				}else{
					convertview.findViewById(R.id.message_del_btn).setTag(card);
					convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.w("", "tag = " + v.getTag());
							History itemID = (History) v.getTag();				
							new ResourceTaker(getActivity()).removeHistory(itemID);
							cards.clear();
							cards = new ResourceTaker(getActivity()).getHistory();
							comments.remove(itemID);
							lvMessage.hidetExtra();
							commentadapter.setData(comments);
						}
					});
				}
			}else{
				aQuery.id(R.id.layout_Interactive).visible();
				aQuery.id(R.id.layout_message_linear).gone();
				aQuery.id(R.id.layout_event_linear).gone();
				
				String remarkname = new ResourceTaker(getActivity()).checkUsersRemark(card.uid);
				if(remarkname == null || remarkname.equals(""))
					aQuery.id(R.id.txtNickName).text(card.nickname);
				else
					aQuery.id(R.id.txtNickName).text(remarkname);
					
				int checklevel = checkUserLevel(card.userexp);
				switch(checklevel){
				case 1:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
					break;
				case 2:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
					break;
				case 3:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
					break;
				case 4:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
					break;
				case 5:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
					break;
				case 6:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
					break;
				case 7:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
					break;
				case 8:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
					break;
				case 9:
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
					break;
				}
				
				if(card.uid != null && card.uid == 100009){
					Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
					drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
					aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
				}
				
				aQuery.id(R.id.txtNickName).clicked(new View.OnClickListener() {					
					@Override
					public void onClick(View view) {					
						startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
					}
				});
				
				String Avatarsize = "";
				Avatarsize = card.avatar;
				if(Avatarsize.endsWith("/0"))
					Avatarsize = Avatarsize.substring(0, Avatarsize.length()-1)+"132";
				else
					Avatarsize += "!132";
				ImageOptions options = new ImageOptions();
				if(card.usergender == 0)
					options.preset = defaultfamanAvatar;
				else
					options.preset = defaultmanAvatar;			
				options.animation = AQuery.FADE_IN_NETWORK;
				if (Avatarsize == null) {
					if(card.usergender == 0)
						aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar);
					else
						aQuery.id(R.id.imgAvatar).image(defaultmanAvatar);
				} else {
					aQuery.id(R.id.imgAvatar).image(Avatarsize, options);
				}
				aQuery.id(R.id.imgAvatar).clicked(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));					
					}
				});
				
				long past = (new Date()).getTime() - card.time;
				if (past < 10000) {
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < 60000) {
					long pastStr = past / 1000;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
				} else if (past < 3600000) {
					long pastStr = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
				} else if (past < 86400000) {
					long pastStr = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(df.format(new Date(card.time)));
				}
				
				aQuery.id(R.id.imgPhoto).image(card.image,true,true,250,0);
				
				aQuery.id(R.id.txtWant).visibility(View.GONE);
				aQuery.id(R.id.txtPraise).visibility(View.GONE);
				aQuery.id(R.id.txtComment).visibility(View.VISIBLE);
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
				if(card.parentId != null && card.parentId != 0){
					spannableStringBuilder.append(getString(R.string.messagebox_reply));
					spannableStringBuilder.append(card.parentNickname);
					spannableStringBuilder.setSpan(new CommentNameClickableSpan(card.parentNickname, card.parentId, getActivity()), 3, card.parentNickname.length() + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableStringBuilder.append(":");
				}
				String[] strings = card.comment.split("\\[");
				for(int k = 0; k < strings.length; k ++)
					Log.i(this.getClass().getName(), k + " = "+ strings[k]);
				for(int k = 0; k < strings.length; k++) {
					if(k == 0)
						spannableStringBuilder.append(strings[k]);
					else {
						String[] strSp = strings[k].split("]", -1);
						Drawable drawable = null;
						for(int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
							if(ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0]))
								drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
						}
						if(drawable == null)
							drawable = getResources().getDrawable(R.drawable.icon_refresh);
						drawable.setBounds(0, 0, (int)(26.0f * (screenWidth / 720.0f)), (int)(26.0f * (screenWidth / 720.0f)));
						ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM); 
						spannableStringBuilder.append(strSp[0]);
						spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						if(strSp.length > 1)
							spannableStringBuilder.append(strSp[1]);
					}
				}
				aQuery.id(R.id.txtComment).getTextView().setText(spannableStringBuilder);
				aQuery.id(R.id.txtComment).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
				
				assert convertview != null;
				convertview.setTag(true);
				convertview.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class)
									.putExtra("source", "msg")
									.putExtra("card_id", card.cardId)
									.putExtra("user_id", card.postUserId)
									.putExtra("card_index", cards.indexOf(card))
									.putExtra("post_at", card.postTime)
									.putExtra("source_post_at", card.sourcePostTime)
									.putExtra("message_box", true)
									.putExtra("userId", card.uid)
									.putExtra("userName", card.nickname)
									.putExtra("from_comment", true),
								214); 
					}
				});
				convertview.findViewById(R.id.txtComment).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class)
									.putExtra("source", "msg")
									.putExtra("card_id", card.cardId)
									.putExtra("user_id", card.postUserId)
									.putExtra("card_index", cards.indexOf(card))
									.putExtra("post_at", card.postTime)
									.putExtra("source_post_at", card.sourcePostTime)
									.putExtra("message_box", true)
									.putExtra("userId", card.uid)
									.putExtra("userName", card.nickname)
									.putExtra("from_comment", true),
								214); 
					}
				});
				if (type.equals("History")) {
					convertview.findViewById(R.id.message_del_btn).setTag(card);
					convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							History card = (History) view.getTag();
							new ResourceTaker(getActivity()).removeHistory(card.id, card.type);
							cards.clear();
							cards = new ResourceTaker(getActivity()).getHistory();
							comments.remove(card);
							lvMessage.hidetExtra();
							commentadapter.setData(comments);
						}
					});
				}else{
					convertview.findViewById(R.id.message_del_btn).setTag(card);
					convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.w("", "tag = " + v.getTag());
							History itemID = (History) v.getTag();				
							new ResourceTaker(getActivity()).removeHistory(itemID);
							cards.clear();
							cards = new ResourceTaker(getActivity()).getHistory();
							comments.remove(itemID);
							lvMessage.hidetExtra();
							commentadapter.setData(comments);
						}
					});
				}
			}
			return convertview;
		}	
	}
	
	class SichatAdapter extends BaseAdapter{
		private List<History> histories = new ArrayList<History>();
		
		public void setData(List<History> cards){
			histories = cards;
			TextView txthint = cQuery.id(R.id.message_null_hint).getTextView();
			if (histories.size() > 0) {
				txthint.setVisibility(View.GONE);
			} else {
				txthint.setVisibility(View.VISIBLE);
				cQuery.id(R.id.btn_del).visibility(View.GONE);
			}
			notifyDataSetChanged();	
			lvMessage.invalidate();
		}
		
		@Override
		public int getCount() {
			return chatcards.size();
		}

		@Override
		public Object getItem(int i) {
			return chatcards.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertview, ViewGroup viewgroup) {
			final History card;
			if(convertview == null){
				convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message, null, false);
			}
			aQuery = new AQuery(convertview);	
			card = histories.get(i);
			aQuery.id(R.id.layout_Interactive).visible();
			aQuery.id(R.id.layout_message_linear).gone();
			aQuery.id(R.id.layout_event_linear).gone();
			
			String remarkname = new ResourceTaker(getActivity()).checkUsersRemark(card.uid);
			if(remarkname == null || remarkname.equals(""))
				aQuery.id(R.id.txtNickName).text(card.nickname);
			else
				aQuery.id(R.id.txtNickName).text(remarkname);
				
			int checklevel = checkUserLevel(card.userexp);
			switch(checklevel){
			case 1:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
				break;
			case 2:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
				break;
			case 3:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
				break;
			case 4:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
				break;
			case 5:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
				break;
			case 6:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
				break;
			case 7:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
				break;
			case 8:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
				break;
			case 9:
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
				break;
			}
			
			if(card.uid != null && card.uid == 100009){
				Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
				drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
				aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
			}
			
			aQuery.id(R.id.txtNickName).clicked(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {					
					startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
				}
			});
			
			String Avatarsize = "";
			Log.i(this.getClass().getName(),"avatar : "+card.avatar);			
			Avatarsize = card.avatar;
			if(Avatarsize.endsWith("/0"))
				Avatarsize = Avatarsize.substring(0, Avatarsize.length()-1)+"132";
			else
				Avatarsize += "!132";
			ImageOptions options = new ImageOptions();
			options.round = 66;
			if(card.usergender == 0)
				options.preset = defaultfamanAvatar;
			else
				options.preset = defaultmanAvatar;			
			options.animation = AQuery.FADE_IN_NETWORK;
			if (Avatarsize == null || Avatarsize.equals("!132")) {
				if(card.usergender == 0)
					aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar);
				else
					aQuery.id(R.id.imgAvatar).image(defaultmanAvatar);
			} else {
				aQuery.id(R.id.imgAvatar).image(Avatarsize, options);
			}
			aQuery.id(R.id.imgAvatar).clicked(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));					
				}
			});
			
			long past = (new Date()).getTime() - card.time;
			if (past < 10000) {
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (past < 60000) {
				long pastStr = past / 1000;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
			} else if (past < 3600000) {
				long pastStr = past / 1000 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
			} else if (past < 86400000) {
				long pastStr = past / 1000 / 60 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(R.id.txtTime).text(df.format(new Date(card.time)));
			}
			
			aQuery.id(R.id.imgPhoto).image(card.image,true,true,250,0);
			
			aQuery.id(R.id.txtWant).visibility(View.GONE);
			aQuery.id(R.id.txtPraise).visibility(View.GONE);
			aQuery.id(R.id.txtComment).visibility(View.VISIBLE);
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			if(card.parentId != null && card.parentId != 0){
				spannableStringBuilder.append(getString(R.string.messagebox_reply));
				spannableStringBuilder.append(card.parentNickname);
				spannableStringBuilder.setSpan(new CommentNameClickableSpan(card.parentNickname, card.parentId, getActivity()), 3, card.parentNickname.length() + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spannableStringBuilder.append(":");
			}
			String[] strings = card.comment.split("\\[");
			for(int k = 0; k < strings.length; k ++)
				Log.i(this.getClass().getName(), k + " = "+ strings[k]);
			for(int k = 0; k < strings.length; k++) {
				if(k == 0)
					spannableStringBuilder.append(strings[k]);
				else {
					String[] strSp = strings[k].split("]", -1);
					Drawable drawable = null;
					for(int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
						if(ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0]))
							drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
					}
					if(drawable == null)
						drawable = getResources().getDrawable(R.drawable.icon_refresh);
					drawable.setBounds(0, 0, (int)(26.0f * (screenWidth / 720.0f)), (int)(26.0f * (screenWidth / 720.0f)));
					ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM); 
					spannableStringBuilder.append(strSp[0]);
					spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					if(strSp.length > 1)
						spannableStringBuilder.append(strSp[1]);
				}
			}
			
			aQuery.id(R.id.txtComment).getTextView().setText(spannableStringBuilder);
			aQuery.id(R.id.txtComment).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
			
			assert convertview != null;
			convertview.setTag(true);
			convertview.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", card.uid + "");
					intent.putExtra("username", card.nickname);
					intent.putExtra("avatar", card.avatar);
					intent.putExtra("chatType", 1);
					startActivity(intent);
				}

			});
			convertview.findViewById(R.id.txtComment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", card.uid + "");
					intent.putExtra("username", card.nickname);
					intent.putExtra("avatar", card.avatar);
					intent.putExtra("chatType", 1);
					startActivity(intent);
					
				}
			});
			if (type.equals("History")) {
				convertview.findViewById(R.id.message_del_btn).setTag(card);
				convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						History card = (History) view.getTag();
						new ResourceTaker(getActivity()).removeHistory(card.id, card.type);
						cards.clear();
						cards = new ResourceTaker(getActivity()).getHistory();
						chatcards.remove(card);
						lvMessage.hidetExtra();
						chatadapter.setData(chatcards);
					}
				});
			}else{
				convertview.findViewById(R.id.message_del_btn).setTag(card);
				convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.w("", "tag = " + v.getTag());
						History itemID = (History) v.getTag();				
						new ResourceTaker(getActivity()).removeHistory(itemID);
						cards.clear();
						cards = new ResourceTaker(getActivity()).getHistory();
						chatcards.remove(itemID);
						lvMessage.hidetExtra();
						chatadapter.setData(chatcards);
					}
				});
			}		
			return convertview;
		}	
	}
	
	
	class MessageAdapter extends BaseAdapter{
		private List<History> histories = new ArrayList<History>();
		
		public void setData(List<History> cards){
			histories = cards;
			TextView txthint = cQuery.id(R.id.message_null_hint).getTextView();
			if (histories.size() > 0) {
				txthint.setVisibility(View.GONE);
			} else {
				cQuery.id(R.id.btn_del).visibility(View.GONE);
				txthint.setVisibility(View.VISIBLE);
			}
			notifyDataSetChanged();
			lvMessage.invalidate();
		}
		
		@Override
		public int getCount() {
			return histories.size();
		}

		@Override
		public Object getItem(int i) {
			return histories.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int id, View convertview, ViewGroup viewgroup) {
			final History card;
			if(id > -1){			
				card = histories.get(id);
				if (card.type < 13) {
					convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message, null, false);
					aQuery = new AQuery(convertview);
					aQuery.id(R.id.layout_Interactive).gone();					
					if (card.type == 8) {
						aQuery.id(R.id.layout_message_linear).gone();
						aQuery.id(R.id.layout_event_linear).visible();
						SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
						Date d1 = new Date(card.time * 1000);
						aQuery.id(R.id.txt_evevnt_Time).text(format.format(d1));
						aQuery.id(R.id.txt_evevnt).text(card.description);
						aQuery.id(R.id.img_evevnt_Photo).image(card.image, true, true, 250, 0);
						
						assert convertview != null;
						convertview.setTag(true);					
						
						convertview.findViewById(R.id.event_content_layout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(), EventActivity.class).putExtra("eventid",card.eventId));
							}
						});						
					} else {
						aQuery.id(R.id.layout_message_linear).visible();
						aQuery.id(R.id.layout_event_linear).gone();
						if(card.type == 10)
							aQuery.id(R.id.img_message_Photo).image(R.drawable.award_large_icon);
						else
							aQuery.id(R.id.img_message_Photo).image(card.image, true, true, 250, 0);
						
						long past = (new Date()).getTime() - card.time;
						if (past < 10000) {
							aQuery.id(R.id.txt_message_Time).text(getString(R.string.circle_soon_ago));
						} else if (past < 60000) {
							long pastStr = past / 1000;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_seconds_ago));
						} else if (past < 3600000) {
							long pastStr = past / 1000 / 60;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_mintues_ago));
						} else if (past < 86400000) {
							long pastStr = past / 1000 / 60 / 60;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_hours_ago));
						}
						
						assert convertview != null;
						convertview.setTag(true);
						
						switch (card.type) {
						case 4:
							if(card.description != null && !card.description.equals(""))
								aQuery.id(R.id.txt_message).text(card.description);
							else
								aQuery.id(R.id.txt_message).text("棒棒哒！你有一张美食登上全国精品推荐榜咯！你的美食经历已纵横四野八荒。\n (经验＋8、积分+8)");
							Drawable MyDrawable_nromel = getResources().getDrawable(R.drawable.category_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("精品推荐");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivityForResult(new Intent(getActivity(), PostDetailActivity.class)
											.putExtra("source", "msg")
											.putExtra("card_id", card.cardId)
											.putExtra("user_id", ResourceTaker.userInfo.userId)
											.putExtra("card_index", cards.indexOf(card))
											.putExtra("post_at", card.time)
											.putExtra("source_post_at", card.time)
											.putExtra("message_box", true), 
											214);
								}
							});
							break;
						case 5:
							aQuery.id(R.id.txt_message).text("恭喜,你有一张卡片入选首页时下热门啦！\n (经验＋5、积分+5)");
							MyDrawable_nromel = getResources().getDrawable(R.drawable.hot_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("时下热门");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivityForResult(new Intent(getActivity(), PostDetailActivity.class)
											.putExtra("source", "msg")
											.putExtra("card_id", card.cardId)
											.putExtra("user_id", ResourceTaker.userInfo.userId)
											.putExtra("card_index", cards.indexOf(card))
											.putExtra("post_at", card.time)
											.putExtra("source_post_at", card.time)
											.putExtra("message_box", true), 
											214);
								}
							});
							break;
						case 6:
							aQuery.id(R.id.txt_message).text("真不错！你的一张美食被收录为餐厅特色，你已成为该餐厅 【"+ card.description +"】掌门人！ \n (经验＋3、积分+3)");
							MyDrawable_nromel = getResources().getDrawable(R.drawable.character_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("特色标签");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), RestaurantActivity.class).putExtra("poi", card.poiId));
								}
							});
							break;
						case 7:
							aQuery.id(R.id.txt_message).text("不错哦~你的一张美食被选为餐厅封面啦！大声呼喊吧：『这所餐馆的脸是我给的！』\n (经验＋5、积分+5)");
							MyDrawable_nromel = getResources().getDrawable(R.drawable.cover_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("餐厅封面");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), RestaurantActivity.class).putExtra("poi", card.poiId));
								}
							});
							break;
						case 10:
							String cityname = new ResourceTaker(getActivity()).getCurrentCityName(card.poiId);
							cityname = cityname.replace("市", "");
							String value = "恭喜，你是第" + card.eventId + "个分享" + cityname + "餐厅美食的吃货！\n （经验+30、积分+20）";
							aQuery.id(R.id.txt_message).text(value);
							MyDrawable_nromel = getResources().getDrawable(R.drawable.award_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("验证通知");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivityForResult(new Intent(getActivity(), PostDetailActivity.class)
											.putExtra("source", "msg")
											.putExtra("card_id", card.cardId)
											.putExtra("user_id", ResourceTaker.userInfo.userId)
											.putExtra("post_at", card.time)
											.putExtra("source_post_at", card.time)
											.putExtra("message_box", true), 
											214);
								}
							});
							break;
						case 11:
							aQuery.id(R.id.txt_message).text("你创建的"+ card.nickname +"餐厅已经纳入到夜夜的美食版图 \n (经验＋20、积分+20)");
							MyDrawable_nromel = getResources().getDrawable(R.drawable.message_show_icon);
							MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
							aQuery.id(R.id.txt_catorgeat).visible().text("验证通知");
							aQuery.id(R.id.txt_catorgeat).getTextView().setCompoundDrawables(MyDrawable_nromel, null, null, null);
							convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), RestaurantActivity.class).putExtra("poi", card.poiId));
								}
							});
							break;
						}
					}
					if (type.equals("History")) {
						convertview.findViewById(R.id.message_del_btn).setTag(card);
						convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								History card = (History) view.getTag();
								new ResourceTaker(getActivity()).removeHistory(card.id, card.type);
								cards.clear();
								cards = new ResourceTaker(getActivity()).getHistory();
								messagecards.remove(card);
								lvMessage.hidetExtra();
								messageadapter.setData(messagecards);
							}
						});
					}else{
						convertview.findViewById(R.id.message_del_btn).setTag(card);
						convertview.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.w("", "tag = " + v.getTag());
								History itemID = (History) v.getTag();				
								new ResourceTaker(getActivity()).removeHistory(itemID);
								cards.clear();
								cards = new ResourceTaker(getActivity()).getHistory();
								messagecards.remove(itemID);
								lvMessage.hidetExtra();
								messageadapter.setData(messagecards);
							}
						});
					}
				} else {
					if (card.type <= 21) {
						convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message_date, null, false);
						aQuery = new AQuery(convertview);
						aQuery.id(R.id.txtMessage).text(card.description);
						aQuery.id(R.id.txtTitle).text(card.comment);
						aQuery.id(R.id.txtNickname).text(card.nickname);
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						aQuery.id(R.id.txtDate).text(df.format(new Date(card.time)));
						ImageOptions options = new ImageOptions();
						options.preset = defaultfamanAvatar;
						String Avatarsize = "";
						Avatarsize = card.avatar;
						if (Avatarsize.endsWith("/0"))
							Avatarsize = Avatarsize.substring(0, Avatarsize.length() - 1) + "132";
						else
							Avatarsize += "!132";
						
						if(card.avatar.trim().equals("") || card.avatar.trim().equals("http://!132")){							
							aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname));									
								}
							});
						}else{
							aQuery.id(R.id.imgAvatar).image(Avatarsize, options).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname));									
								}
							});
						}
						
						convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(), DateDetailActivity.class).putExtra("DateId", card.postUserId));
							}
						});
						Drawable MyDrawable_nromel;
						switch (checkUserLevel(card.userexp)) {
						case 1:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level1);break;
						case 2:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level2);break;
						case 3:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level3);break;
						case 4:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level4);break;
						case 5:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level5);break;
						case 6:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level6);break;
						case 7:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level7);break;
						default: MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level1); break;
						}
						
						MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
						aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, MyDrawable_nromel, null);
						
						if(card.uid != null && card.uid == 100009){
							Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
							drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
							aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
						}
					} else if(card.type == 25 || card.type == 26 || 
							card.type == 27 || card.type == 28){
						convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message_date, null, false);
						aQuery = new AQuery(convertview);
						if(card.description != null && !card.description.equals(""))
							aQuery.id(R.id.txtMessage).text(card.description);
						else if(card.type == 25)
							aQuery.id(R.id.txtMessage).text("我修改了约局信息，注意查看一下哦！");
						if(card.type == 26){
							aQuery.id(R.id.txtTitle).text("系统通知");
							Drawable msg_icon = getResources().getDrawable(R.drawable.message_msg_icon);
							msg_icon.setBounds(0, 0, msg_icon.getMinimumWidth(), msg_icon.getMinimumHeight());
							aQuery.id(R.id.txtTitle).getTextView().setCompoundDrawables(msg_icon, null, null, null);
						}else{
							aQuery.id(R.id.txtTitle).text(card.comment);
						}						
						if(card.type == 28){
							aQuery.id(R.id.txtTitle).gone();
						}else{
							aQuery.id(R.id.txtTitle).visible();
						}
						aQuery.id(R.id.txtNickname).text(card.nickname);
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						aQuery.id(R.id.txtDate).text(df.format(new Date(card.time)));
						ImageOptions options = new ImageOptions();
						options.preset = defaultfamanAvatar;
						String Avatarsize = "";
						Avatarsize = card.avatar;
						if (Avatarsize.endsWith("/0"))
							Avatarsize = Avatarsize.substring(0, Avatarsize.length() - 1) + "132";
						else
							Avatarsize += "!132";
						
						if(card.avatar.trim().equals("") || card.avatar.trim().equals("http://!132")){							
							aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname));									
								}
							});
						}else{
							aQuery.id(R.id.imgAvatar).image(Avatarsize, options).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.uid).putExtra("user_name", card.nickname));									
								}
							});
						}
						
						convertview.findViewById(R.id.message_content_layout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(card.type == 26){
									if(card.parentNickname != null && !card.parentNickname.equals("")){
										if(card.parentNickname.equals("user")){
											startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", card.postUserId));
										}
										if(card.parentNickname.equals("event")){
											startActivity(new Intent(getActivity(), EventActivity.class).putExtra("type", card.nickname).putExtra("url", card.eventUrl).putExtra("eventid", card.postUserId));
										}
										if(card.parentNickname.equals("poi")){
											startActivity(new Intent(getActivity(), RestaurantActivity.class).putExtra("poi", card.postUserId));
										}
										if(card.parentNickname.equals("card")){
											startActivity(new Intent(getActivity(), PostDetailActivity.class).putExtra("card_id", card.postUserId));
										}
										if(card.parentNickname.equals("appointment")){
											startActivityForResult(new Intent(getActivity(), DateDetailActivity.class).putExtra("DateId", card.postUserId),120);
										}
									}
								}else if(card.type == 27){
									startActivity(new Intent(getActivity(), TagDetialActivity.class).putExtra("appointment_id", card.postUserId).putExtra("key", card.comment));
								}else if(card.type == 28){
									startActivity(new Intent(getActivity(), EventActivity.class).putExtra("type", "h5").putExtra("url", ResourceTaker.userInfo==null?card.parentNickname:card.parentNickname+(card.parentNickname.contains("?")?"&":"?")+"auth_token="+ResourceTaker.userInfo.authToken));
									
								}else
									startActivity(new Intent(getActivity(), DateDetailActivity.class).putExtra("DateId", card.postUserId));
							}
						});
						Drawable MyDrawable_nromel;
						switch (checkUserLevel(card.userexp)) {
						case 1:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level1);break;
						case 2:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level2);break;
						case 3:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level3);break;
						case 4:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level4);break;
						case 5:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level5);break;
						case 6:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level6);break;
						case 7:MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level7);break;
						default: MyDrawable_nromel = getResources().getDrawable(R.drawable.user_level1); break;
						}
						
						MyDrawable_nromel.setBounds(0, 0, MyDrawable_nromel.getMinimumWidth(), MyDrawable_nromel.getMinimumHeight());
						aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, MyDrawable_nromel, null);
						
						if(card.uid != null && card.uid == 100009){
							Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
							drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
							aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
						}
					} else {
						convertview = getActivity().getLayoutInflater().inflate(R.layout.item_message_reject, null, false);
						aQuery = new AQuery(convertview);
						if(card.description != null)
							aQuery.id(R.id.txt_message).text(card.description);
						long past = (new Date()).getTime() - card.time;
						
						if (past < 10000) {
							aQuery.id(R.id.txt_message_Time).text(getString(R.string.circle_soon_ago));
						} else if (past < 60000) {
							long pastStr = past / 1000;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_seconds_ago));
						} else if (past < 3600000) {
							long pastStr = past / 1000 / 60;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_mintues_ago));
						} else if (past < 86400000) {
							long pastStr = past / 1000 / 60 / 60;
							aQuery.id(R.id.txt_message_Time).text(pastStr + getString(R.string.circle_hours_ago));
						}
						aQuery.id(R.id.img_message_Photo).image(card.image, true, true, 250, 0);
					}
				}
			}
			return convertview;
		}
	}
	
	
	
	private void clearHistory() {
		cards.clear();
		cQuery.id(R.id.message_null_hint).getTextView().setVisibility(View.VISIBLE);
		if(kind == 0){
			new ResourceTaker(getActivity()).removeHistoryByType(1);
			new ResourceTaker(getActivity()).removeHistoryByType(12);
			cards = new ResourceTaker(getActivity()).getHistory();
			interacards.clear();
			interactadapter.notifyDataSetChanged();				
		}else if(kind == 1){
			new ResourceTaker(getActivity()).removeHistoryByType(3);
			new ResourceTaker(getActivity()).removeHistoryByType(24);
			cards = new ResourceTaker(getActivity()).getHistory();
			comments.clear();
			commentadapter.notifyDataSetChanged();
		}else if(kind == 2){
			new ResourceTaker(getActivity()).removeHistoryByType(9);
			cards = new ResourceTaker(getActivity()).getHistory();
			chatcards.clear();
			chatadapter.notifyDataSetChanged();
		}else if(kind == 3){
			new ResourceTaker(getActivity()).removeHistoryByType(4);
			new ResourceTaker(getActivity()).removeHistoryByType(5);
			new ResourceTaker(getActivity()).removeHistoryByType(6);
			new ResourceTaker(getActivity()).removeHistoryByType(7);
			new ResourceTaker(getActivity()).removeHistoryByType(10);
			new ResourceTaker(getActivity()).removeHistoryByType(11);
			for(int i=13; i<=21;i++)
				new ResourceTaker(getActivity()).removeHistoryByType(i);
			new ResourceTaker(getActivity()).removeHistoryByType(25);
			new ResourceTaker(getActivity()).removeHistoryByType(26);					
			new ResourceTaker(getActivity()).removeHistoryByType(27);
			new ResourceTaker(getActivity()).removeHistoryByType(28);
			cards = new ResourceTaker(getActivity()).getHistory();
			messagecards.clear();
			messageadapter.notifyDataSetChanged();
		}
	}
}
