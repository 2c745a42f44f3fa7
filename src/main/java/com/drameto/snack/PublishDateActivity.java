/*
 * Collects the first page of details for publishing or editing a meal date and passes them on to a
 * second publish step. init reads an optional restaurant draft and an optional existing date from
 * the launch intent, then wires every control. When editing, setEditValue copies the existing
 * date's values into the views. Pickers and toggles write into shared fields (calendar, path,
 * limitation, payment). The submit handler checks title, restaurant and a future time, then sends
 * everything as extras to PublishDateStep2Activity. onActivityResult takes back the chosen
 * restaurant, step-2 options, the created date's id or a newly picked custom cover.
 */
package com.drameto.snack;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.CustomPopupNoButton.CustomPopupListener;
import com.pelrinor.util.IntervalTimePickerDialog;
import com.pelrinor.util._AbstractFragmentActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PublishDateActivity extends _AbstractFragmentActivity {

	/**
	 * Request codes for the restaurant picker, the second publish step and the camera/album cover
	 * pickers; onActivityResult tells the replies apart by these values.
	 */
	public static final int POI_RESULT_CODE = 103;
	public static final int STEP_RESULT_CODE = 104;
	public static final int SELECT_COVER_CODE = 120;
	
	/**
	 * Set only when step 2 returns result code 141, and passed back to step 2 on the next submit.
	 */
	private String phone;
	
	/**
	 * Chosen restaurant, from the launch intent or from the POI picker result; submit is refused
	 * while both this and date are null.
	 */
	private CheckDraft draft;
	
	/**
	 * The existing date in edit mode, or null when creating; it is also forwarded to step 2 under
	 * "EditDate".
	 */
	DateDetail date;

	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	/**
	 * Holds the chosen meal time and is shared by both picker dialogs and the submit check; it
	 * starts at the moment the activity was built, or at the edited date's publishTime.
	 */
	private Calendar calendar = Calendar.getInstance();
	private int screenWidth;
	private String path;
	/**
	 * Last custom cover picked or loaded; it lets a tap on the custom tile reselect that cover
	 * without opening the capture dialog again.
	 */
	private String customPath;

	/**
	 * Who may join: 2 for the all button, 1 for the male button, 0 for the female button; starts
	 * at 2 to match the default all choice.
	 */
	private int limitation = 2;
	/**
	 * Payment choice: 0 for txtPaymentMe (the default), 1 for txtPaymentYou, 2 for txtPaymentAA
	 * and 3 for txtPaymentMalePayFemaleFree.
	 */
	private int payment = 0;
	
	/**
	 * The date label is dateDF1 text, then the Utils.getDatePlus text, then dateDF2 text, so a
	 * time of 9:05 ends the label with " 09:05".
	 */
	private SimpleDateFormat dateDF1 = new SimpleDateFormat("MM-dd ");
	private SimpleDateFormat dateDF2 = new SimpleDateFormat(" HH:mm");
	
	/**
	 * The selection indicator that is currently shown for a cover tile, or null when none is
	 * tracked; compared by reference with imgCover1Selected and imgCoverCustomSelected.
	 */
	private View selectedCover;
	/**
	 * True once a custom cover exists, so the capture dialog also offers the delete button.
	 */
	private boolean hasCustomCover = false;
	private int limitNumber =0;
	/**
	 * Returned by step 2 with result code 141 and sent back to it as "isopen"; separate from
	 * "is_open", which the submit handler reads from the public button.
	 */
	private int isopen = 1;
	private boolean isedit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_date);
		this.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
	}

	/**
	 * Reads the launch extras and then registers all listeners; the edit values are applied last,
	 * so they overwrite the defaults set here.
	 */
	private void init(){
			
		draft = (CheckDraft) getIntent().getSerializableExtra("draft");
		date = (DateDetail) getIntent().getSerializableExtra("EditDate");
		// Default cover for a public date; the privacy buttons and the cover tile switch it to the
		// private default when needed.
		path = "http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg";
		if(date!=null){
			isedit = true;
		}
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		// The initial date is read from calendar when the dialog is built, so it shows the
		// creation day; setEditValue rebuilds both dialogs after moving calendar to the edited
		// time.
		datePickerDialog = new DatePickerDialog(this,
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months and Calendar months are both zero-based, so
						// monthOfYear goes in unchanged; the current hour and minute are kept
						// until the time picker replaces them.
						calendar.set(year, monthOfYear, dayOfMonth, calendar
								.get(Calendar.HOUR_OF_DAY), calendar
								.get(Calendar.MINUTE));
						
				        String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), calendar.getTime());

						cQuery.id(R.id.txtDate).text(dateDF1.format(calendar.getTime()) + DateValue + dateDF2.format(calendar.getTime()));
						cQuery.id(R.id.imgDateRightArrow).gone();
						cQuery.id(R.id.imgDateWarning).gone();
						// Picking a date leads straight into the time picker, so one tap on the
						// date row walks through both dialogs.
						timePickerDialog.show();
					}

				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// The dialog is passed as its own button listener, so its positive button triggers
		// onDateSet as the stock button would.
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "下一步",
				datePickerDialog);
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
				datePickerDialog);

		timePickerDialog = new IntervalTimePickerDialog(this,
				new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Keeps the day already chosen in calendar and replaces only the hour and
						// minute.
						calendar.set(calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DATE), hourOfDay, minute);
						
				        String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), calendar.getTime());

						cQuery.id(R.id.txtDate).text(dateDF1.format(calendar.getTime()) + DateValue + dateDF2.format(calendar.getTime()));
						cQuery.id(R.id.imgDateRightArrow).gone();
						cQuery.id(R.id.imgDateWarning).gone();						
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar
						.get(Calendar.MINUTE), true, 10);
		timePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定",
				timePickerDialog);
		timePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
				timePickerDialog);

		// Only the date dialog opens from the date row; the time dialog is reached through
		// onDateSet.
		cQuery.id(R.id.btnDate).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePickerDialog.show();
			}
		});
		
		// A draft passed in at launch fills the restaurant row and hides its hint and arrow, as a
		// POI picker result does later.
		if (draft != null) {
			cQuery.id(R.id.txtRest).text(
					draft.shopname);
			cQuery.id(R.id.txtRestHint2).
			gone().id(R.id.imgRestRightArrow).gone();
		}
		
		cQuery.id(R.id.layoutRest).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply arrives in onActivityResult under POI_RESULT_CODE.
				startActivityForResult(new Intent(PublishDateActivity.this,
						DatePoiSelectActivity.class), POI_RESULT_CODE);
				UmengLog("appointment_publish_create_rest");		
			}
		});
		
		//设置是否私密，默认公开
		cQuery.id(R.id.btnPublic).selected(true).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				cQuery.id(R.id.btnPrivate).selected(false);
				cQuery.id(R.id.txt_data_hint).text("公开约局：发布在约局列表中，所有人都可以报名。");
				UmengLog("appointment_publish_public");
				cQuery.id(R.id.imgCover1).image(R.drawable.pu1);
				// A custom cover that is currently selected keeps its path; otherwise path becomes
				// the default cover that matches the chosen privacy.
				if (selectedCover != cQuery.id(R.id.imgCoverCustomSelected).getView())
					path = "http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg";
			}
		});
		
		cQuery.id(R.id.btnPrivate).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				cQuery.id(R.id.btnPublic).selected(false);
				cQuery.id(R.id.txt_data_hint).text("私密约局：不在约局列表中显示，主动分享给朋友才能够看到你的饭局。");				
				UmengLog("appointment_publish_private");
				cQuery.id(R.id.imgCover1).image(R.drawable.pr1);
				// Same rule as the public button, with the private default cover.
				if (selectedCover != cQuery.id(R.id.imgCoverCustomSelected).getView())
					path = "http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg";
			}
		});
		
		cQuery.id(R.id.txtTitle).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In edit mode the title cannot be changed; setEditValue also makes the title not
				// clickable.
				if(!isedit){					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Shows the comment overlay with edComment focused and filled with the current
					// title, so the user edits the existing text in place.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					cQuery.id(R.id.layoutComment).visible();
					cQuery.id(R.id.edComment).getEditText().setFocusable(true);     //可编辑
					cQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
					cQuery.id(R.id.edComment).getEditText().requestFocus();
					cQuery.id(R.id.edComment).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
					cQuery.id(R.id.edComment).getEditText().setText(cQuery.id(R.id.txtTitle).getText().toString());
					// A touch on the content area closes the editor without saving the text; the
					// listener removes itself so it fires only once, and returning false lets the
					// touch reach the content as usual.
					cQuery.id(R.id.layoutContent).getView().setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    	m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
							cQuery.id(R.id.layoutComment).visibility(View.GONE);
							view.setOnTouchListener(null);
							return false;
						}
					});
					cQuery.id(R.id.btnComment).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Copies the edited text into the title and hides the title warning
							// that a failed submit may have shown.
							cQuery.id(R.id.txtTitle).getTextView().setText(cQuery.id(R.id.edComment).getText().toString());
							InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    	m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
							cQuery.id(R.id.layoutComment).gone();
							cQuery.id(R.id.imgTitleWarning).gone();
						}
					});
					// The keyboard's Done action saves the title like btnComment, but leaves
					// imgTitleWarning as it is; other actions return false so the keyboard handles
					// them.
					cQuery.id(R.id.edComment).getEditText().setOnEditorActionListener(new OnEditorActionListener(){
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				            	cQuery.id(R.id.txtTitle).getTextView().setText(cQuery.id(R.id.edComment).getText().toString());
				            	InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    	m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
								cQuery.id(R.id.layoutComment).gone();
				                handled = true;
				            }
				            return handled;
						}
					});
				}
			}
		});
		
		
		cQuery.id(R.id.btnSubmit).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order (title, then restaurant, then time), and only the first
				// failure shows a popup for 1500 ms.
				if ((cQuery.id(R.id.txtTitle).getText() == null)
						|| (cQuery.id(R.id.txtTitle).getText().toString()
								.equals(""))) {
					new CustomPopupNoButton(PublishDateActivity.this)
							.setContent("请输入约局主题").setIcon(R.drawable.warning)
							.setListener(new CustomPopupListener() {
								@Override
								public void onDismiss() {
								}
							}).show(1500);
				} else {
					// In edit mode date stands in for the restaurant, so a draft is not needed.
					if ((draft == null) &&(date == null)) {
						new CustomPopupNoButton(PublishDateActivity.this)
								.setContent("请选择约局餐厅").setIcon(R.drawable.warning)
								.setListener(new CustomPopupListener() {
									@Override
									public void onDismiss() {
									}
								}).show(1500);
					} else {
						// The time must be strictly later than now; if the user never opens the
						// pickers, calendar still holds the creation moment, the difference is
						// negative and the time popup appears.
						if (calendar.getTime().getTime()
								- (new Date()).getTime() <= 0) {
							new CustomPopupNoButton(PublishDateActivity.this)
									.setContent("请选择正确的约局时间").setIcon(R.drawable.warning)
									.setListener(new CustomPopupListener() {
										@Override
										public void onDismiss() {
										}
									}).show(1500);
						} else {
							// The edited date goes in a bundle merged through putExtras, so step 2
							// receives it under "EditDate", or a null value when creating.
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("EditDate", date);
							// is_open is 1 when the public button is selected, otherwise 0; the
							// other extras forward the fields that the toggles and earlier step-2
							// replies filled.
							startActivityForResult(new Intent(PublishDateActivity.this,
									PublishDateStep2Activity.class)
											.putExtra(
													"title",
													cQuery.id(R.id.txtTitle)
															.getText()
															.toString())
											.putExtra("time",
													calendar.getTime().getTime())
											.putExtra("is_open",(cQuery.id(R.id.btnPublic).getSelected()) ? 1 : 0)
											.putExtra("draft", draft)
											.putExtra("remark",cQuery.id(R.id.etRemark).getText().toString())
											.putExtra("path",path)
											.putExtra("limitNumber",limitNumber)
											.putExtra("limitation",limitation)
											.putExtra("payment", payment)
											.putExtra("isopen", isopen)
											.putExtras(mBundle)
											.putExtra("phone", phone)
											, STEP_RESULT_CODE);
						}
					}
				}

				// Whatever the outcome above, each warning icon is refreshed on its own, so every
				// missing field is marked at once even though only one popup shows.
				if ((cQuery.id(R.id.txtTitle).getText() != null)
						&& (!cQuery.id(R.id.txtTitle).getText().toString()
								.equals("")))
					cQuery.id(R.id.imgTitleWarning).gone();
				else
					cQuery.id(R.id.imgTitleWarning).visible();

				// Hiding the arrow makes room for the warning icon in the same row.
				if ((draft == null)&& (date == null)) {
					cQuery.id(R.id.imgRestRightArrow).gone();
					cQuery.id(R.id.imgRestWarning).visible();
				} else
					cQuery.id(R.id.imgRestWarning).gone();

				// Checks only that a time label exists, not that it is in the future; the submit
				// branch above handles that.
				if ((cQuery.id(R.id.txtDate).getText() == null)
						|| (cQuery.id(R.id.txtDate).getText().toString()
								.equals(""))) {
					cQuery.id(R.id.imgDateRightArrow).gone();
					cQuery.id(R.id.imgDateWarning).visible();
				} else
					cQuery.id(R.id.imgDateWarning).gone();
			}
		});
		
		//限制类型
		cQuery.id(R.id.txtLimitationAll).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped option gets the selected background and highlight colour, and the
				// other two are reset, so exactly one looks selected.
				cQuery.id(R.id.txtLimitationAll).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtLimitationMale).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtLimitationFemale).background(0).textColor(Color.parseColor("#9EA0A1"));
				limitation = 2;
			}
		});
		cQuery.id(R.id.txtLimitationMale).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.txtLimitationMale).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtLimitationAll).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtLimitationFemale).background(0).textColor(Color.parseColor("#9EA0A1"));
				limitation = 1;
			}
		});
		cQuery.id(R.id.txtLimitationFemale).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.txtLimitationFemale).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtLimitationMale).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtLimitationAll).background(0).textColor(Color.parseColor("#9EA0A1"));
				limitation = 0;
			}
		});
		
		//付款方式
		cQuery.id(R.id.txtPaymentYou).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the limitation buttons, across the four payment options.
				cQuery.id(R.id.txtPaymentYou).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtPaymentMe).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentAA).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentMalePayFemaleFree).background(0).textColor(Color.parseColor("#9EA0A1"));
				payment = 1;
			}
		});
		cQuery.id(R.id.txtPaymentMe).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.txtPaymentMe).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtPaymentYou).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentAA).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentMalePayFemaleFree).background(0).textColor(Color.parseColor("#9EA0A1"));
				payment = 0;
			}
		});
		cQuery.id(R.id.txtPaymentAA).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.txtPaymentAA).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtPaymentYou).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentMe).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentMalePayFemaleFree).background(0).textColor(Color.parseColor("#9EA0A1"));
				payment = 2;
			}
		});
		cQuery.id(R.id.txtPaymentMalePayFemaleFree).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.txtPaymentMalePayFemaleFree).background(R.drawable.publish_date_selected_btn).textColor(Color.parseColor("#EA5840"));
				cQuery.id(R.id.txtPaymentYou).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentMe).background(0).textColor(Color.parseColor("#9EA0A1"));
				cQuery.id(R.id.txtPaymentAA).background(0).textColor(Color.parseColor("#9EA0A1"));
				payment = 3;
			}
		});
		
		//选择主题
				cQuery.id(R.id.imgCover1Selected).visible();
				// The default tile always ends with its indicator visible and path set to the
				// default cover for the current privacy; the branch only changes whether
				// selectedCover points at that indicator.
				cQuery.id(R.id.imgCover1).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides the indicator of the previous selection before a new one is shown.
						if (selectedCover != null) {
							selectedCover.setVisibility(View.GONE);
						}
						
						if (selectedCover == cQuery.id(R.id.imgCover1Selected).getView()) {
							selectedCover = null;
							path = cQuery.id(R.id.btnPrivate).getSelected() ? "http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg"
									: "http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg";
						}
						else {
							selectedCover = cQuery.id(R.id.imgCover1Selected).getView();
							selectedCover.setVisibility(View.VISIBLE);
							if(cQuery.id(R.id.btnPrivate).getSelected()){
								path = "http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg";
							}else{
								path = "http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg";
							}
						}
						// Makes sure the custom indicator is not shown together with the default
						// one.
						cQuery.id(R.id.imgCover1Selected).visible();
						cQuery.id(R.id.imgCoverCustomSelected).gone();
					}
				});
		
		cQuery.id(R.id.imgCoverCustom).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If a custom cover exists but is not selected, the tap only reselects it;
				// otherwise the capture dialog opens, offering delete when a custom cover exists.
				if ((selectedCover != cQuery.id(R.id.imgCoverCustomSelected).getView()) && (customPath != null)) {
					if (selectedCover != null) {
						selectedCover.setVisibility(View.GONE);
					}
					
					selectedCover = cQuery.id(R.id.imgCoverCustomSelected).getView();
					selectedCover.setVisibility(View.VISIBLE);
					path = customPath;
				}
				else {
					openCaptureDialog(hasCustomCover);
				}
				
				// path is null after the custom cover is deleted, so the indicators are left as
				// the delete handler set them.
				if ((path == null) || (path.equals("")))
					return;
				
				cQuery.id(R.id.imgCoverCustomSelected).visible();
				cQuery.id(R.id.imgCover1Selected).gone();
			}
		});
				
		
		// Runs after all listeners are set, so the edit values overwrite the creation defaults.
		if(isedit){
			setEditValue();
		}
		
	}
	
	
	/**
	 * Fills every view from the existing date and puts calendar on its stored time, rebuilding the
	 * pickers so they open on that time.
	 */
	private void setEditValue() {
		// Blocks the title editor; the title click handler also checks isedit.
		cQuery.id(R.id.txtTitle).clickable(false);
		cQuery.id(R.id.txtTitle).text(date.title);
		
		// 设置公开，私密
		if(date.isopen == 0){
			cQuery.id(R.id.btnPrivate).selected(true);
			cQuery.id(R.id.btnPublic).selected(false);
			cQuery.id(R.id.txt_data_hint).text("私密约局：不在约局列表中显示，主动分享给朋友才能够看到你的饭局。");	
			cQuery.id(R.id.imgCover1).image(R.drawable.pr1);
		}else{
			cQuery.id(R.id.btnPublic).selected(true);
			cQuery.id(R.id.btnPrivate).selected(false);
			cQuery.id(R.id.txt_data_hint).text("公开约局：发布在约局列表中，所有人都可以报名。");
			cQuery.id(R.id.imgCover1).image(R.drawable.pu1);
		}
		
		// 封面
		if (!date.cover.equals(""))
			path = date.cover;
		// A stored cover equal to one of the two default URLs means the default tile is selected;
		// an empty cover keeps the default path and selects the default tile; any other value is
		// treated as a custom cover.
		if(date.cover.equals("http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg") ||
				date.cover.equals("http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg")){
			cQuery.id(R.id.imgCover1Selected).visible();
			cQuery.id(R.id.imgCoverCustomSelected).gone();
		}else if (date.cover.equals("")) {
			if(date.isopen == 0){
				cQuery.id(R.id.imgCover1).image(R.drawable.pr1);
			}else{
				cQuery.id(R.id.imgCover1).image(R.drawable.pu1);
			}
			cQuery.id(R.id.imgCover1Selected).visible();
			cQuery.id(R.id.imgCoverCustomSelected).gone();
		} else {
			// Loads the stored custom cover into the tile and records it in customPath and
			// hasCustomCover, so the delete option appears and the tile can be reselected.
			cQuery.id(R.id.imgCoverCustom).visible().image(date.cover);
			customPath = date.cover;
			hasCustomCover = true;
			selectedCover = cQuery.id(R.id.imgCoverCustomSelected).getView();
			cQuery.id(R.id.imgCoverCustomSelected).visible();
			cQuery.id(R.id.imgCover1Selected).gone();
		}
		
		// 备注说明
		cQuery.id(R.id.etRemark).text(date.remark);
		
		cQuery.id(R.id.txtRest).text(date.restName);
		cQuery.id(R.id.txtRestHint2).
		gone().id(R.id.imgRestRightArrow).gone();
		
		cQuery.id(R.id.imgDateRightArrow).gone();
		cQuery.id(R.id.imgDateWarning).gone();
		
		// publishTime is used as epoch milliseconds; submit still requires this time to be in the
		// future.
		Date editTime = new Date(date.publishTime);
		calendar.setTime(editTime);
		
		// Rebuilt because a picker's starting values are fixed when it is built; the instances
		// made in init would open on the creation time.
		datePickerDialog = new DatePickerDialog(this,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth, calendar
								.get(Calendar.HOUR_OF_DAY), calendar
								.get(Calendar.MINUTE));
						
						String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), calendar.getTime());

						cQuery.id(R.id.txtDate).text(dateDF1.format(calendar.getTime()) + DateValue + dateDF2.format(calendar.getTime()));
						cQuery.id(R.id.imgDateRightArrow).gone();
						cQuery.id(R.id.imgDateWarning).gone();
						timePickerDialog.show();
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "下一步",
				datePickerDialog);
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
				datePickerDialog);
		
		timePickerDialog = new IntervalTimePickerDialog(this,
				new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						calendar.set(calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DATE), hourOfDay, minute);
						
						String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), calendar.getTime());

						cQuery.id(R.id.txtDate).text(dateDF1.format(calendar.getTime()) + DateValue + dateDF2.format(calendar.getTime()));
						cQuery.id(R.id.imgDateRightArrow).gone();
						cQuery.id(R.id.imgDateWarning).gone();						
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar
						.get(Calendar.MINUTE), true, 10);
		timePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定",
				timePickerDialog);
		timePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
				timePickerDialog);
		
		// Writes the label immediately, since no picker callback runs in edit mode until the user
		// changes the time.
		String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), calendar.getTime());

		cQuery.id(R.id.txtDate).text(dateDF1.format(calendar.getTime()) + DateValue + dateDF2.format(calendar.getTime()));
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker reply replaces any draft from launch and clears the restaurant warning set by
		// an earlier failed submit.
		if ((requestCode == POI_RESULT_CODE) && (resultCode == RESULT_OK)) {
			draft = (CheckDraft) data.getSerializableExtra("draft");
			cQuery.id(R.id.txtRest).text(
					draft.shopname);
			cQuery.id(R.id.txtRestHint2).
			gone().id(R.id.imgRestRightArrow).gone();
			Log.i(getClass().getName(), "draft poi id :" + draft.poiId);
			cQuery.id(R.id.imgRestWarning).gone();
		}
		// Result code 141 from step 2 carries its options back; they are stored here and sent
		// again as extras on the next submit, so step 2 reopens with them.
		if ((requestCode == STEP_RESULT_CODE) && (resultCode == 141)){
			limitNumber = data.getIntExtra("limitNumber",0);
			limitation = data.getIntExtra("limitation",2);
			payment = data.getIntExtra("payment", 0);
			isopen =  data.getIntExtra("isopen",1);
			phone = data.getStringExtra("phone");
		}
		// On success the new date's id opens its detail page; show_share_popup is true when the
		// date is private, and this page closes.
		if ((requestCode == STEP_RESULT_CODE) && (resultCode == RESULT_OK)) {
			startActivity(new Intent(PublishDateActivity.this,
					DateDetailActivity.class).putExtra("DateId",
							data.getIntExtra("id", 0)).putExtra("show_share_popup", cQuery.id(R.id.btnPrivate).getSelected()));
			finish();
		}
		// Result code 150 also opens the detail page, with FLAG_ACTIVITY_CLEAR_TOP and no share
		// flag.
		if ((requestCode == STEP_RESULT_CODE) && (resultCode == 150)) {
			startActivity(new Intent(PublishDateActivity.this,
					DateDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("DateId",
							data.getIntExtra("id", 0)));
			finish();
		}
		// A new custom cover replaces whatever was selected; path and customPath both take the
		// returned path, and the custom indicator becomes selectedCover.
		if ((requestCode == SELECT_COVER_CODE) && (resultCode == RESULT_OK)) {
			hasCustomCover = true;
			if (selectedCover != null) {
				selectedCover.setVisibility(View.GONE);
			}
			cQuery.id(R.id.imgCover1Selected).gone();
			selectedCover = cQuery.id(R.id.imgCoverCustomSelected).visibility(View.VISIBLE).getView();
			
			path = data.getStringExtra("path");
			customPath = data.getStringExtra("path");
			cQuery.id(R.id.imgCoverCustom).image(path);
		}
	}
	
	/**
	 * Slides the camera/album sheet up from below over 100 ms and rebinds its buttons; it does
	 * nothing while the sheet is visible, so repeated taps do not restart the animation.
	 */
	private void openCaptureDialog(boolean withDelete) {
		if (cQuery.id(R.id.layout_Capture_Dialog).getVisibility() == View.GONE) {
			// The y offset goes from 1.0 to 0.0 of the sheet's own height, so it slides in from
			// one full height below its place.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			cQuery.id(R.id.layout_Capture_Dialog).visible()
					.animate(animation);

			cQuery.id(R.id.viewPopupBGshare).visible()
					.clicked(new OnClickListener() {

						@Override
						public void onClick(View view) {
							closeCaptureDialog();
						}
					});

			cQuery.id(R.id.btn_Cancel).clicked(
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							closeCaptureDialog();
						}

					});

			cQuery.id(R.id.btnCamera).visible()
					.clicked(new OnClickListener() {

						@Override
						public void onClick(View view) {
							// Camera and album both reply under SELECT_COVER_CODE, so
							// onActivityResult handles them the same way.
							startActivityForResult(
									new Intent(PublishDateActivity.this,
											CaptureActivity.class).putExtra("from_publish_date", true),
									SELECT_COVER_CODE);
							closeCaptureDialog();
						}

					});
			
			cQuery.id(R.id.btnAlbum).visible()
			.clicked(new OnClickListener() {

				@Override
				public void onClick(View view) {
					startActivityForResult(
							new Intent(PublishDateActivity.this,
									AlbumV2Activity.class).putExtra("from_publish_date", true),
							SELECT_COVER_CODE);
					closeCaptureDialog();
				}

			});
			
			// The delete button is hidden when there is no custom cover, so it cannot clear a
			// cover that does not exist.
			if (withDelete) {
				cQuery.id(R.id.btnDelete).visible()
				.clicked(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Restores the placeholder image, selects the default tile and clears path
						// and customPath, so the next custom tap opens this sheet again.
						cQuery.id(R.id.imgCoverCustom).image(R.drawable.edit_background_add);
						cQuery.id(R.id.imgCoverCustomSelected).gone();
						cQuery.id(R.id.imgCover1Selected).visible();
						selectedCover = null;
						path = null;
						customPath = null;
						hasCustomCover = false;
						closeCaptureDialog();
					}

				});
			}
			else {
				cQuery.id(R.id.btnDelete).gone();
			}
		}
	}
	
	/**
	 * Slides the sheet down over 100 ms; the views are hidden only when the animation ends, since
	 * hiding them earlier would cut the animation short.
	 */
	private void closeCaptureDialog() {
		if (cQuery.id(R.id.layout_Capture_Dialog).getVisibility() != View.GONE) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(100);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the sheet is GONE, openCaptureDialog's visibility check lets it open
					// again.
					cQuery.id(R.id.layout_Capture_Dialog)
							.gone();
					cQuery.id(R.id.viewPopupBGshare).gone();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

			});
			cQuery.id(R.id.layout_Capture_Dialog).animate(animation);
		}
	}
}
