/*
 * Routes the user from the new-friend screen. The back button closes it, and the phone search row
 * opens SearchPhoneActivity. The contact list row opens ContactListActivity when ResourceTaker
 * reports contacts as already imported, or ImportContactActivity otherwise. Both contact routes
 * carry the fromNewFriend extra set to true.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

public class NewFriendActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		aQuery = new AQuery(this);
		init();
	}

	private void init(){
		aQuery.id(R.id.back_btn).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		aQuery.id(R.id.layoutSearchPhone).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewFriendActivity.this, SearchPhoneActivity.class));
			}
		});
		aQuery.id(R.id.layoutContactList).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The import check runs on each tap, so contacts imported after this screen opened
				// are picked up.
				if(new ResourceTaker(NewFriendActivity.this).checkContactListImported()){
					startActivity(new Intent(NewFriendActivity.this, ContactListActivity.class).putExtra("fromNewFriend", true));
				} else {
					startActivity(new Intent(NewFriendActivity.this, ImportContactActivity.class).putExtra("fromNewFriend", true));
				}
			}
		});
	}
}
