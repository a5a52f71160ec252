/*
 * Shows one user's profile and changes its controls depending on whether that user is the
 * signed-in one. The owner can edit the signature and interest inline, manage ability tags and
 * change the avatar through a crop-and-upload flow. Other viewers can endorse or add tags, star
 * the user, call, text or open a chat. init renders the user passed in the intent, then requests
 * fresh data, and setViewContent redraws the whole screen each time a user arrives from the
 * intent, that request or the callback registered in onCreate. Local broadcasts start the avatar
 * crop and show the new avatar after upload.
 */
package com.dordania.views.activitys;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.AbilityTagCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MMarkUser;
import com.dordania.models.DUser;
import com.dordania.models.DUserAbilityTag;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.ImageThread;
import com.dordania.utils.ToastUtils;
import com.dordania.utils.WZLog;
import com.dordania.views.components.AbilityTagView;
import com.dordania.views.components.AutoItemsLayoutView;
import com.dordania.views.components.AutoLastItemView;
import com.dordania.views.components.ProfileTextView;
import com.dordania.views.dialogs.DialogAddUserAbilityTag;
import com.dordania.views.dialogs.DialogAddUserAbilityTag.IDialogBtnClick;
import com.dordania.views.dialogs.DialogPhoneList;
import com.dordania.views.dialogs.DialogPhoneList.IMenuClick;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityProfile extends ActivityBase implements OnClickListener
{
	private View mRootView;
	private View mSimpleView;
	private RoundedImageView mAvatar;
	private TextView mUsername;
	private ImageView mGender;
	private ImageView mExpert;
	private ProfileTextView mPosition;
	private ProfileTextView mLevel;
	private ProfileTextView mPhones;
	private ProfileTextView mEmail;
	private ProfileTextView mMobiles;
	private ImageView mBtnWriteSignature;
	private EditText mSignatureInput;
	/**
	 * Set by the signature button just before the field is disabled, then read and cleared by the
	 * focus listener; true keeps the typed text instead of restoring the stored signature.
	 */
	private boolean mSignatureSaved = false;

	private ImageView mBtnWriteInterest;
	private EditText mInterestInput;
	/**
	 * Same handshake as mSignatureSaved, for the interest field.
	 */
	private boolean mInterestSaved = false;
	
	private View mItemTagsLayout;
	private AutoItemsLayoutView mTagPanel;
	private TextView mTitleAddTag;
	private ImageView mTagMore;
	
	private ImageView mBtnMark;

	private View mBottomPanel;
	private ImageView mBtnEMail;
	private ImageView mBtnCall;
	private ImageView mBtnSMS;
	private TextView mBtnMessage;
	
	/**
	 * Overwritten in init by the intent extra, which falls back to -1 when absent; every tag and
	 * user request uses this id.
	 */
	private long mUserId = 0;
	/**
	 * Stays null until the intent or a user response supplies it; setViewContent does nothing
	 * while it is null.
	 */
	private DUser mUserData;
	
	/**
	 * Recomputed on every setViewContent by comparing the shown user's id with the signed-in id;
	 * the tag listeners and init read it.
	 */
	private boolean isSelf = false;
	
	/**
	 * Local copy of the tags, passed to ActivityAbilityTag and replaced by the list it returns.
	 */
	private ArrayList<DUserAbilityTag> mAbilityTagList = new ArrayList<DUserAbilityTag>();
	
	private DialogPhoneList mDialogPhoneList;
	private DialogAddUserAbilityTag mDialogAddUserAbilityTag;
	private TextView mUpdateAvatarTips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wz_activity_profile);

		// Stays registered for the activity's whole life and is removed in onDestroy, so responses
		// to requests made elsewhere also reach this screen.
		app.getUserManager().registerUserCallback(mUpdateUserInfoCallback);
		
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("local_broadcast_updateAvatar");
		 filter.addAction("local_broadcast_selectPicAvatar");
		 
		 // Only these two actions are handled; the receiver is unregistered in onDestroy to match.
		 LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
	}

	@Override
	protected void initTitle()
	{
		mPageTitle.setTitleName(getString(R.string.wz_profile));
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView()
	{
		mRootView = findViewById(R.id.profile_root_layout);
		mSimpleView = findViewById(R.id.profile_panel_simple);
		mAvatar = (RoundedImageView) findViewById(R.id.profile_avatar_img);
		mUsername = (TextView) findViewById(R.id.profile_name_txt);
		mGender = (ImageView) findViewById(R.id.profile_gender_img);
		mExpert = (ImageView) findViewById(R.id.profile_expert_img);
		mPosition = (ProfileTextView) findViewById(R.id.profile_position_txt);
		mLevel = (ProfileTextView) findViewById(R.id.profile_level_txt);
		mPhones = (ProfileTextView) findViewById(R.id.profile_phone_txt);
		mEmail = (ProfileTextView) findViewById(R.id.profile_email_txt);
		mMobiles = (ProfileTextView) findViewById(R.id.profile_mobile_txt);
		mBtnWriteSignature = (ImageView) findViewById(R.id.btn_write_signature);
		mSignatureInput=(EditText) findViewById(R.id.profile_sign_des_content);
		
		mBtnWriteInterest = (ImageView) findViewById(R.id.btn_write_interest);
		mInterestInput = (EditText) findViewById(R.id.profile_interest_des_content);
		
		mBtnMark = (ImageView) findViewById(R.id.profile_mark_img);

		
		mItemTagsLayout = findViewById(R.id.item_tags_layout);
		
		mTagPanel = (AutoItemsLayoutView) findViewById(R.id.profile_tags_panel);
		mTagPanel.setBorder(10,7);
		mTitleAddTag = (TextView) findViewById(R.id.title_add_tag);
		mTagMore = (ImageView) findViewById(R.id.tag_more);

		mBottomPanel = findViewById(R.id.profile_bottom_operate_panel);
		mBtnEMail = (ImageView) findViewById(R.id.profile_send_email);
		mBtnCall = (ImageView) findViewById(R.id.profile_send_call);
		mBtnSMS = (ImageView) findViewById(R.id.profile_send_sms);
		mBtnMessage = (TextView) findViewById(R.id.profile_send_message);
		
		mUpdateAvatarTips = (TextView) findViewById(R.id.update_avatar_tips);
		
		// Each dialog is created once and reused; init sets its listeners and each show sets its
		// title and data.
		mDialogPhoneList = new DialogPhoneList();
		mDialogAddUserAbilityTag = new DialogAddUserAbilityTag();
		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	protected void init()
	{
		Intent intent=getIntent();
		mUserData=(DUser) intent.getParcelableExtra("userData");
		// With the -1 fallback, a missing extra makes the tag and user requests ask for id -1.
		mUserId = intent.getLongExtra("userId", -1);
		
		// Renders the intent's user at once and sets isSelf, which the branch below reads before
		// the network user arrives.
		setViewContent();
		
		app.getAbilityTagManager().requestUserAbilityTag(mUserId).register(new AbilityTagCallback.Stub() {
			@Override
			public void getUserAbilityTagSucc(List<DUserAbilityTag> userAbilityTagList) {
				// The tag section is made visible only after a successful load.
				mItemTagsLayout.setVisibility(View.VISIBLE);
				mTagPanel.setDatas(userAbilityTagList);
				// The same tagListener is attached again after tags are appended, so it is set
				// after each data change.
				mTagPanel.addOnClickListener(tagListener);
				mAbilityTagList.clear();
				mAbilityTagList.addAll(userAbilityTagList);
				// For the owner, an empty list shows the title greyed with the non-edit icon,
				// which matches the edit click doing nothing on an empty list.
				if(isSelf){
					if(mAbilityTagList.isEmpty()){
						mTitleAddTag.setTextColor(getResources().getColor(R.color.gray_text));
						mTitleAddTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wz_tag_unedit,0,0,0);  
					}else{
						mTitleAddTag.setTextColor(getResources().getColor(R.color.blue_text));
						mTitleAddTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wz_tag_edit,0,0,0);  
					}
				}
			}

			@Override
			public void onFail(String failMsg) {
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			}
			
		});
		
		// isSelf is the value set from the intent's user; the later requestUser response
		// re-renders the profile but does not rerun this branch.
		if(isSelf){
			mTitleAddTag.setText("编辑标签");
			mTitleAddTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wz_tag_edit,0,0,0); 
			mTitleAddTag.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mAbilityTagList.isEmpty()){
						return;
					}
					Intent intent=new Intent(getApplicationContext(), ActivityAbilityTag.class);
					intent.putExtra("abilityTagList", mAbilityTagList);
					// Request code 0 is matched in onActivityResult, where the edited list
					// replaces the panel's tags.
					startActivityForResult(intent, 0);
				}
				
			});
			// Only visitors get the trailing add item; tagListener opens the add dialog when that
			// AutoLastItemView is clicked.
			mTagPanel.setHasLastItem(false);
		}else{
			mTitleAddTag.setText("贴标签");
			mTitleAddTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wz_tag, 0, 0, 0);
			mTitleAddTag.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialogAddUserAbilityTag.setTitle("能力标签","标签内容");
					mDialogAddUserAbilityTag.show(getSupportFragmentManager(),"dialog");
				}
				
			});
			mTagPanel.setHasLastItem(true);
		}
		
		mDialogAddUserAbilityTag.setBtnOKClickListener(new IDialogBtnClick(){

			@Override
			public void onClick(String tagName) {
				// The tag is created for the viewed user; on success only its name is known, so a
				// new tag object holding just the name is appended to the panel.
				app.getAbilityTagManager().createAbilityTag(mUserId, tagName).register(new AbilityTagCallback.Stub() {
					@Override
					public void createUserAbilityTag(String tagName) {
						Toast.makeText(getApplicationContext(), "创建成功", Toast.LENGTH_SHORT).show();
						DUserAbilityTag tag = new DUserAbilityTag();
						tag.tagName = tagName;
						mTagPanel.addData(tag);
						mTagPanel.addOnClickListener(tagListener);
					}

					@Override
					public void onFail(String failMsg) {
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
					
				});
			}

		});
		
		mTagMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagPanel.foldLayout();
				// Status 0 means folded after toggling, which shows the expand icon; any other
				// status shows the collapse icon.
				if(mTagPanel.getLayoutStatus() == 0){
					mTagMore.setImageResource(R.drawable.wz_tag_more);
				}else{
					mTagMore.setImageResource(R.drawable.wz_tag_up);
				}
			}
		});
		mTagPanel.setChangeListener(new AutoItemsLayoutView.LayoutStatusChangeListener() {
			
			@Override
			public void onLayoutStatusChange(int lineCount) {
				// The toggle appears only past two lines, e.g. three lines of tags show it and two
				// hide it.
				if(lineCount > 2){
					mTagMore.setVisibility(View.VISIBLE);
				}else{
					mTagMore.setVisibility(View.GONE);
				}
			}
		});
		mTagPanel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the panel itself only unfolds; folding again is left to the toggle
				// button.
				if(mTagPanel.getLayoutStatus() == 0){
					mTagPanel.unFoldLayout();
					if(mTagMore.getVisibility() != View.GONE){
						mTagMore.setImageResource(R.drawable.wz_tag_up);
					}
				}
			}
			
		});
		
		mBtnEMail.setOnClickListener(this);
		mBtnCall.setOnClickListener(this);
		mBtnSMS.setOnClickListener(this);
		mBtnMessage.setOnClickListener(this);
		
		mDialogPhoneList.setMenuListener(menuClick);
		
		List<Long> userId = new ArrayList<Long>();
		userId.add(mUserId);
		// A one-id request; the first returned user replaces mUserData and the screen is redrawn.
		app.getUserManager().requestUser(userId).register(new UserCallback.Stub(){

			@Override
			public void getUserListSucc(int requestId, List<DUser> userList) {
				mUserData = userList.get(0);
				setViewContent();
			}

			@Override
			public void onFail(String failMsg) {
			}

			@Override
			public void getUserListFail(int requestId, String failMsg) {
				Toast.makeText(ActivityProfile.this, failMsg, Toast.LENGTH_SHORT)
				.show();
			}
			
		});

	}
	
	/**
	 * Every tag tap first unfolds a folded panel. Visitors then either toggle their endorsement of
	 * the tapped tag or, on the trailing item, open the add dialog; the owner's taps only unfold.
	 */
	private OnClickListener tagListener = new OnClickListener(){
		@Override
		public void onClick(final View v) {
			if(mTagPanel.getLayoutStatus() == 0){
				mTagPanel.unFoldLayout();
				if(mTagMore.getVisibility() != View.GONE){
					mTagMore.setImageResource(R.drawable.wz_tag_up);
				}
			}
			if(!isSelf){
				if(v instanceof AbilityTagView){
					// The tag is final and captured so the callback changes the same object the
					// view shows.
					final DUserAbilityTag tag =  ((AbilityTagView)v).getTagData();
					// Asks for the opposite of the current state, e.g. isTag false with tagCount 3
					// becomes true with count 4 on success.
					app.getAbilityTagManager().tagUserAbility(mUserId, tag.tagName, !tag.isTag).register(new AbilityTagCallback.Stub() {

						@Override
						public void tagUserAbility(String tagName,boolean isTag) {
							if(isTag){
								tag.tagCount +=1;
								Toast.makeText(getApplicationContext(), "+1", Toast.LENGTH_SHORT).show();
							}else{
								tag.tagCount -= 1;
								Toast.makeText(getApplicationContext(), "已取消认可", Toast.LENGTH_SHORT).show();
							}
							// The server's returned state is stored, and the view is refreshed
							// with the updated count.
							tag.isTag = isTag;
							((AbilityTagView) v).setTagData(tag);
						}

						@Override
						public void onFail(String failMsg) {
							Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
						}

					});
				}else if(v instanceof AutoLastItemView){
					mDialogAddUserAbilityTag.setTitle("能力标签","标签内容");
					mDialogAddUserAbilityTag.show(getSupportFragmentManager(),"dialog");
				}
			}
		}
	};
	
	/**
	 * Receives every user-manager result this screen cares about: user lists, star changes and
	 * signature and interest updates.
	 */
	UserCallback mUpdateUserInfoCallback = new UserCallback.Stub(){

		@Override
		public void getUserListSucc(int requestId, List<DUser> userList) {
			super.getUserListSucc(requestId, userList);
			Toast.makeText(ActivityProfile.this, "获取用户信息成功", Toast.LENGTH_SHORT).show();
			// Only the first user of the list is shown.
			mUserData = userList.get(0);
			setViewContent();
		}

		@Override
		public void markUserStarSucc(int requestId, boolean isStar, MMarkUser markUser) {
			if(isStar)
			{
				Toast.makeText(ActivityProfile.this, "标注星标用户成功", Toast.LENGTH_SHORT).show();
				mBtnMark.setImageResource(R.drawable.wz_icon_star);
			}
			else
			{
				Toast.makeText(ActivityProfile.this, "取消标注星标用户成功", Toast.LENGTH_SHORT).show();
				mBtnMark.setImageResource(R.drawable.wz_icon_star_un);
			}
			// Flipping the flag makes the next star tap request the opposite state.
			mUserData.isStar = isStar;
		}
		
		@Override
		public void getUserListFail(int requestId, String failMsg) {
			Toast.makeText(ActivityProfile.this, "获取用户信息失败，请检查网络，然后重试",
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void updateSignatureSucc(String signature) {
			Toast.makeText(ActivityProfile.this, " 更新签名成功",
					Toast.LENGTH_SHORT).show();
			
			// Storing the server value keeps the next comparison in the signature button working
			// against what was saved.
			mUserData.signature = signature;
			mSignatureInput.setText(signature);
		}
		
		@Override
		public void updateInterestSucc(String interest) {
			Toast.makeText(ActivityProfile.this, "更新兴趣成功",
					Toast.LENGTH_SHORT).show();
			mUserData.interest = interest;
			mInterestInput.setText(interest);
		}

		@Override
		public void onFail(String failMsg) {
			Toast.makeText(ActivityProfile.this, failMsg, Toast.LENGTH_SHORT)
					.show();
		}

	};
	
	DialogPhoneList.IMenuClick menuClick = new IMenuClick(){

		@Override
		public void click(String phone,int actionType) {
			// 0 and 1 match the action type passed to setMenuDatas by onToCall and onToSendSMS;
			// any other value does nothing.
			if(actionType==0)
			{
				toCall(phone);
			}
			else if(actionType==1)
			{
				toSMS(phone);
			}
			
		}
		
	};
	/**
	 * Safe to call repeatedly; each call redraws all fields and replaces the click and focus
	 * listeners set earlier.
	 */
	private void setViewContent()
	{
		if(mUserData == null)
		{
			return;
		}
		// Only the owner gets the avatar-change click on the header and the update tip.
		if(mUserData.userId==app.getUserId_2())
		{
			isSelf=true;
			mPageTitle.setTitleName(getString(R.string.wz_profile_me));
			
			mSimpleView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityProfile.this, ActivityAlbum.class);
					intent.putExtra("selectAvatar", true);
					startActivity(intent);
				}
			});
			
			mUpdateAvatarTips.setVisibility(View.VISIBLE);
		}
		else
		{
			isSelf=false;
			mPageTitle.setTitleName(mUserData.userName);
			
			mUpdateAvatarTips.setVisibility(View.GONE);
		}
		
		// Only genders 0 and 1 load an avatar, each with its own third argument; any other value
		// leaves the image unchanged.
		if(mUserData.gender == 0){
			ImageFetcher.loadAvatar(mUserData.avatarUrl, mAvatar, 411);
		}else if(mUserData.gender == 1){
			ImageFetcher.loadAvatar(mUserData.avatarUrl, mAvatar, 412);
		}
		
		mAvatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty URL gives a toast instead of opening the full-size viewer.
				if(!mUserData.avatarUrl.isEmpty()){
					Intent intent = new Intent(ActivityProfile.this, ActivityPicDetail.class);
					intent.putExtra("avatarUrl", mUserData.avatarUrl);
					startActivity(intent);
				}else{
					ToastUtils.show(getApplicationContext(), "亲，还没有设置头像哦！");
				}
			}
		});
		
		mUsername.setText(mUserData.userName);
		
		// Every gender other than 0 shows the female icon, unlike the avatar load above.
		if(mUserData.gender==0)
		{
			mGender.setImageResource(R.drawable.wz_icon_male);
		}
		else
		{
			mGender.setImageResource(R.drawable.wz_icon_female);
		}
		
		if (mUserData.isExpert) {
			mExpert.setVisibility(View.VISIBLE);
		} else {
			mExpert.setVisibility(View.GONE);
		}
		
		mPosition.setContent(mUserData.getOrgPos());
		mLevel.setContent(mUserData.level);
		
		mPhones.setContentList(mUserData.phoneNoList);
		mEmail.setContent(mUserData.email);
		mMobiles.setContentList(mUserData.mobileNoList);
		
		// signature
		if(!TextUtils.isEmpty(mUserData.signature))
		{
			mSignatureInput.setText(mUserData.signature);
		}
		
		// Runs when focus leaves the field, either because the button disabled it or because
		// hideInput moved focus to the root view.
		mSignatureInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					// discard unsaved edits
					if(!mSignatureSaved)
					{
						mSignatureInput.setText(mUserData.signature);
					}
					// The flag is consumed by one focus loss, so a later focus loss restores the
					// stored text again.
					mSignatureSaved = false;
					
					mSignatureInput.setEnabled(false);
					// hide InputMethod
					hideInput(mSignatureInput);
				}
				
				WZLog.d("SignatureInput onFocusChange:" + hasFocus);
			}
		});
		
		mBtnWriteSignature.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each tap toggles editing. Enabling it puts the cursor at the end and shows the
				// keyboard. Disabling it saves any change and hides the keyboard.
				// read first: disabling the focused field clears its focus, and the focus listener resets the text
				// unless the saved flag is set, then clears the flag
				String signatureContent = mSignatureInput.getText().toString().trim();
				// Example: stored "hi", typed "hi  " trims to "hi", so the flag is false, the
				// field is reset and no request is sent.
				mSignatureSaved = mSignatureInput.isEnabled() && !mUserData.signature.equals(signatureContent);
				mSignatureInput.setEnabled(!mSignatureInput.isEnabled());
				
				if(mSignatureInput.isEnabled())
				{
					// Places the cursor after the existing text so editing continues at the end.
					mSignatureInput.setSelection(mSignatureInput.getText().length());
					showInput(mSignatureInput);
				}
				else
				{
					// The saved flag was set above, before the field lost focus. When it was true
					// the trimmed text stays in the field and the success callback later replaces
					// it with the stored value. When it was false, the field is reset to
					// mUserData.signature.
					if(!mUserData.signature.equals(signatureContent))
					{
						// The result comes back through mUpdateUserInfoCallback, whose success
						// handler stores and shows the new signature.
						updateSignature(signatureContent);
					}
					
					hideInput(mSignatureInput);
				}
			}
		});
		
		
		// interest
		
		mInterestInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					if(!mInterestSaved)
					{
						mInterestInput.setText(mUserData.interest);
					}
					
					mInterestInput.setEnabled(false);
					hideInput(mInterestInput);
					
					mInterestSaved = false;
				}
				
				WZLog.d("InterestInput onFocusChange:" + hasFocus);
			}
		});
		
		if(!TextUtils.isEmpty(mUserData.interest))
		{
			mInterestInput.setText(mUserData.interest);
		}
		
		mBtnWriteInterest.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// read first: disabling the focused field clears its focus, and the focus listener resets the text
				// unless the saved flag is set, then clears the flag
				String interestContent = mInterestInput.getText().toString().trim();
				// Tapping while disabled always gives false here, so opening the editor never
				// marks anything as saved.
				mInterestSaved = mInterestInput.isEnabled() && !mUserData.interest.equals(interestContent);
				mInterestInput.setEnabled(!mInterestInput.isEnabled());
				
				if(mInterestInput.isEnabled())
				{
					mInterestInput.setSelection(mInterestInput.getText().length());
					showInput(mInterestInput);
				}
				else 
				{
					// The same order applies here: mInterestSaved was set before the field lost
					// focus, or the focus listener would restore the old interest. The text is
					// only sent when it differs from mUserData.interest after trimming, and that
					// comparison assumes interest is non-null.
					if(!mUserData.interest.equals(interestContent))
					{
						updateInterest(interestContent);
					}
					
					hideInput(mInterestInput);
				}
			}
		});
		
		// The star button is shown only to visitors, and this activity's onClick handles it.
		if(isSelf){
			mBtnMark.setVisibility(View.GONE);
		}else{
			mBtnMark.setVisibility(View.VISIBLE);
			mBtnMark.setOnClickListener(this);
		}
		if(mUserData.isStar)
		{
			mBtnMark.setImageResource(R.drawable.wz_icon_star);
		}
		else
		{
			mBtnMark.setImageResource(R.drawable.wz_icon_star_un);
		}
		
		
		// bottom
		
		mInterestInput.setEnabled(false);
	    // Every redraw leaves both fields read-only until their write button is tapped.
	    mSignatureInput.setEnabled(false);

		// The owner sees the edit buttons; a visitor sees the contact panel.
		if(isSelf)
		{
			mBtnWriteSignature.setVisibility(View.VISIBLE);
			mBtnWriteInterest.setVisibility(View.VISIBLE);
			
			
			mBottomPanel.setVisibility(View.GONE);
		}
		else
		{
			mBtnWriteSignature.setVisibility(View.GONE);
			mBtnWriteInterest.setVisibility(View.GONE);
			
			mBottomPanel.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void hideInput(View view)
	{
		// The keyboard is hidden only when this view has focus.
		if(view.hasFocus())
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Moving focus to the root always runs, and it is what fires a focused field's focus
		// listener.
		mRootView.requestFocus();
	}
	
	private void showInput(View view)
	{
		// Focus comes first so the keyboard attaches to this field.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	@Override
	protected void onDestroy()
	{
		app.getUserManager().unregisterUserCallback(mUpdateUserInfoCallback);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		
		// Dropping the user here makes any later setViewContent call return early.
		mUserData=null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v == mBtnEMail)
		{
			onToEMail();
		}
		else if (v == mBtnCall)
		{
			onToCall();
		}
		else if (v == mBtnSMS)
		{
			onToSendSMS();
		}
		else if (v == mBtnMessage)
		{
			onToSendMessage();
		}else if(v == mBtnMark){
			// Requests the opposite of the current star state; markUserStarSucc updates the icon
			// and flag.
			app.getUserManager().markUserStar(new MMarkUser(mUserData), !mUserData.isStar);
		}
	}
	
	/**
	 * Goes through the application's user manager; mUpdateUserInfoCallback has the handler for the
	 * result.
	 */
	private void updateSignature(String sign){
		DordaNiaApplication.getSelf().getUserManager().updateUserSignature(sign);
	}
	
	private void updateInterest(String interest){
		DordaNiaApplication.getSelf().getUserManager().updateUserInterest(interest);
	}
	
	private void onToEMail()
	{
	}
	
	private void onToCall()
	{
		mDialogPhoneList.setTitle("拨打电话");
		List<String> numberList = new ArrayList<String>();
		// Landlines come before mobiles; e.g. one phone and two mobiles give three entries, with
		// the phone first.
		numberList.addAll(mUserData.phoneNoList);
		numberList.addAll(mUserData.mobileNoList);
		mDialogPhoneList.setMenuDatas(numberList,getApplicationContext(),0);
		mDialogPhoneList.show(getSupportFragmentManager(), "dialog");
	}
	
	private void onToSendSMS()
	{
		mDialogPhoneList.setTitle("发送短信");
		// Only mobile numbers are offered for text messages.
		mDialogPhoneList.setMenuDatas(mUserData.mobileNoList, getApplicationContext(),1);
		mDialogPhoneList.show(getSupportFragmentManager(), "dialog");
	}
	
	
	private void toCall(String phone)
	{
			String phone_number =phone;
		
			// An empty number gives a long toast and nothing is dialled.
			if(phone_number==null || TextUtils.isEmpty(phone_number))
			{
				Toast.makeText(getApplicationContext(), "号码不可用", Toast.LENGTH_LONG)
				.show();
				return;
			}
			// ACTION_CALL dials the number directly rather than opening the dialer, which needs
			// the call-phone permission.
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phone_number));
			startActivity(intent);
	}
	
	private void toSMS(String phone)
	{
			String phone_number =phone;
			if(phone_number==null || TextUtils.isEmpty(phone_number))
			{
				Toast.makeText(getApplicationContext(), "号码不可用", Toast.LENGTH_LONG)
				.show();
				return;
			}

			// The smsto: URI opens a messaging app with the number already filled in.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + phone_number));
			startActivity(sendIntent);
	}

	
	private void onToSendMessage()
	{
		if(mUserData != null){
			Intent intent = new Intent(this, ActivityChat.class);
			intent.putExtra("userData", mUserData);
			intent.putExtra("userId", mUserData.userId);
			startActivity(intent);
			// The profile closes after opening the chat.
			finish();
		}
	}


	/**
	 * Asks a crop activity for a square 300 by 300 bitmap returned in the result extras, under
	 * request code 2; an exception while starting it is only printed.
	 */
	protected void doCropPhoto(File f) {

		try {
			// 启动gallery去剪辑这个照片

			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(f), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 is the crop result; the bitmap comes from the "data" extra because return-data
		// was requested.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				
				final Bundle extras = data.getExtras();

				// upload the cropped avatar off the main thread
				final Bitmap scaleImage = (Bitmap) extras.get("data");
				

				// Uploading runs on a separate thread, and only the returned URL is passed to the
				// user manager.
				new Thread(){
					@Override
					public void run() {
						String avatarUrl = ImageThread.uploadAvatar(scaleImage);
						
						app.getUserManager().updateUserAvatar(avatarUrl);
					};
					
				}.start();
				
			}
		}else if(requestCode == 0){
			if(resultCode == RESULT_OK){
				// Code 0 comes from ActivityAbilityTag; its returned list replaces the local copy
				// and the panel's tags.
				mAbilityTagList = data.getParcelableArrayListExtra("abilityTagList");
				mTagPanel.setDatas(mAbilityTagList);
				WZLog.d(TAG, "LINE ：" + mTagPanel.getLineCount());
			}
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent _intent) {
			String action = _intent.getAction();
			// A non-empty URL is stored and reloaded with the same gender rule as setViewContent.
			if(action.equals("local_broadcast_updateAvatar")){
				String avatarUrl = _intent.getStringExtra("avatarUrl");
				if(!TextUtils.isEmpty(avatarUrl)){
					mUserData.avatarUrl = avatarUrl;
					if(mUserData.gender == 0){
						ImageFetcher.loadAvatar(mUserData.avatarUrl, mAvatar, 411);
					}else if(mUserData.gender == 1){
						ImageFetcher.loadAvatar(mUserData.avatarUrl, mAvatar, 412);
					}
				}
			}else if(action.equals("local_broadcast_selectPicAvatar")){
				String imagePath = _intent.getStringExtra("imagePath");
				// A missing width falls back to 0, so cropping starts only with a non-empty path
				// and a positive width.
				int imageWidth = _intent.getIntExtra("imageWidth", 0);
				WZLog.d(TAG, "PATH :" + imagePath);
				WZLog.d(TAG, "WIDTH :" + imageWidth);
				if(!TextUtils.isEmpty(imagePath) && imageWidth > 0){
					 doCropPhoto(new File(imagePath));
				}
			}
		}
	};
}
