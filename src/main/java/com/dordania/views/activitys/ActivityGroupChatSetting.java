/*
 * Shows the settings screen for one group chat: a grid of member avatars, the group name with a
 * rename button, and a button to leave the group. The group comes from the intent's parcelable
 * extra, or, when that is absent, from an asynchronous request by id whose callback fills the same
 * views. Local broadcasts keep the screen current: a group update replaces the held group, a name
 * change edits it in place, and a leave result either closes the screen or shows a message. The
 * receiver is registered at the end of init and unregistered in onDestroy.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.models.DGroupChat;
import com.dordania.models.DUser;
import com.dordania.views.adapters.UserGridAdapter;
import com.dordania.views.components.AvatarGridView;
import com.dordania.views.components.ProfileTextView;
import com.dordania.views.dialogs.DialogLoading;
import com.dordania.views.dialogs.DialogQuitGroup;

import java.util.List;

public class ActivityGroupChatSetting extends ActivityBase implements AdapterView.OnItemClickListener{
	private GridView mUserGrid;
	private UserGridAdapter mAdapter;
	private ProfileTextView mGroupChatName;
	private ImageView mBtnModifyGroupChatName;
	private TextView mBtnLogoutGroup;
	/**
	 * Stays null until the intent or the asynchronous request supplies it, so the leave button and
	 * the name broadcast check it first.
	 */
	private DGroupChat mGroupChat;
	/**
	 * Key matched against the ids in every broadcast; it stays 0 when the intent has no "groupId"
	 * extra.
	 */
	private long mGroupId = 0;
	private DialogQuitGroup mDialogQuitGroup;
	private DialogLoading mDialogLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.wz_activity_group_chat_setting);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("群聊管理");
		mPageTitle.hideMoreBtn();
	}
	
	@Override
	protected void initView() {
		mUserGrid = (GridView) findViewById(R.id.group_chat_user_grid);
		mGroupChatName = (ProfileTextView) findViewById(R.id.group_chat_name);
		mBtnModifyGroupChatName = (ImageView) findViewById(R.id.group_chat_name_modify);
		mBtnLogoutGroup = (TextView) findViewById(R.id.group_chat_logout_delete);
	}

	@Override
	protected void init() {
		mGroupId = getIntent().getLongExtra("groupId", 0);
		mGroupChat = getIntent().getParcelableExtra("groupChat");
		
		mAdapter = new UserGridAdapter(getApplicationContext());
		mUserGrid.setAdapter(mAdapter);
		
		// With no parcelable group, the group is fetched by id, and the callback repeats the work
		// of setGroupContent on the result.
		if(mGroupChat == null){
			app.getGroupChatManager().requestGroupChat(mGroupId).register(
					new GroupChatCallback.Stub() {
						@Override
						public void getGroupChat(List<DGroupChat> groupChatList) {
							// An empty result leaves mGroupChat null, so the grid stays empty and
							// the leave button does nothing.
							if(!groupChatList.isEmpty()){
								ActivityGroupChatSetting.this.mGroupChat = groupChatList.get(0);
								
								// The title gets the member count, so a userIdList of 5 ids puts 5
								// inside the parentheses.
								mPageTitle.setTitleName("群聊管理("+ mGroupChat.userIdList.size() +"人)");
								mGroupChatName.setContent(mGroupChat.groupName);
								mAdapter.setDatas(mGroupChat.userIdList);
							}
						}
						@Override
						public void onFail(String failMsg) {
							Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
						}
					});
		}else
			setGroupContent();
		
		mBtnModifyGroupChatName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSetGroupName();
			}
		});

		mBtnLogoutGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the group is known, tapping leave opens no dialog.
				if(mGroupChat != null){
					mDialogQuitGroup = new DialogQuitGroup();
					mDialogQuitGroup.setBtnClickListener(new DialogQuitGroup.BtnClickListener() {
						@Override
						public void onOK() {
							// The leave outcome arrives later as the leaveGroup broadcast, which
							// closes the screen or shows the failure and dismisses this loading
							// dialog.
							app.getGroupChatManager().leaveGroupChat(mGroupId);
							mDialogLoading = new DialogLoading();
							mDialogLoading.setContent("正在退出并删除群聊…");
							mDialogLoading.show(getSupportFragmentManager(), "dialog");
						}
						@Override
						public void onCancel() {}
					});
					mDialogQuitGroup.setContent(mGroupChat.groupName);
					mDialogQuitGroup.show(getSupportFragmentManager(), "dialog");
				}
			}
		});

		mUserGrid.setOnItemClickListener(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_leaveGroup");
		filter.addAction("local_broadcast_updateGroupChat");
		filter.addAction("local_broadcast_updateGroupName");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
	}
	
	private void toSetGroupName() {
		Intent intent = new Intent(getApplicationContext(),ActivitySetGroupName.class);
		intent.putExtra("groupId", mGroupId);
		// Sends the group as currently held, which is still null if the request has not returned.
		intent.putExtra("groupChat", mGroupChat);
		startActivity(intent);
	}
	
	/**
	 * Needs a non-null mGroupChat; both callers assign a non-null group just before calling it.
	 */
	public void setGroupContent(){
		mGroupChatName.setContent(mGroupChat.groupName);
		mPageTitle.setTitleName("群聊管理("+ mGroupChat.userIdList.size() +"人)");
		mAdapter.setDatas(mGroupChat.userIdList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only AvatarGridView cells carry a user; an available user opens that profile, and any
		// other user opens the screen for adding members to this group.
		if(view instanceof AvatarGridView){
			DUser user = ((AvatarGridView) view).getUserData();
			if(user != null){
				if(user.available){
					Intent intent = new Intent(this.getApplicationContext(),ActivityProfile.class);
					intent.putExtra("userData", user);
					intent.putExtra("userId", user.userId);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getApplicationContext(),ActivityAddUserForGroup.class);
					intent.putExtra("groupId", mGroupId);
					intent.putExtra("groupChat", mGroupChat);
					startActivity(intent);
				}
			}
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("local_broadcast_updateGroupChat".equals(action)){
				DGroupChat groupChat = intent.getParcelableExtra("groupChat");
				// Updates for other groups are ignored, so the screen only follows its own group.
				if(groupChat != null && groupChat.groupId == mGroupId){
					ActivityGroupChatSetting.this.mGroupChat = groupChat;
					setGroupContent();	
				}
			}else if("local_broadcast_leaveGroup".equals(action)){
				// A missing extra yields -1, which takes the else branch unless mGroupId is also
				// -1.
				long leaveGroupId = intent.getLongExtra("leaveGroupId",-1);
				if(leaveGroupId == mGroupId){
					finish();
				}else{
					String failMsg = intent.getStringExtra("leaveGroupFail");
					Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
				}
				// Runs for both outcomes; mDialogLoading is null if the leave was never started
				// from this screen.
				if(mDialogLoading != null){
					mDialogLoading.dismiss();
				}
			}else if("local_broadcast_updateGroupName".equals(action)){
				long groupId = intent.getLongExtra("groupId",-1);
				String groupName = intent.getStringExtra("groupName");
				// The rename is written into the held object, so a later toSetGroupName passes the
				// new name on.
				if(groupId == mGroupId && mGroupChat != null){
					mGroupChat.groupName = groupName;
					mGroupChatName.setContent(mGroupChat.groupName);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in init, so broadcasts stop reaching a
		// destroyed screen.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}
