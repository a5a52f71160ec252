/*
 * Renames a group chat. The group arrives as the "groupChat" parcelable extra, and its current
 * name fills the input. The title bar's more button sends the trimmed new name to the group chat
 * manager, and the screen closes on success.
 */
package com.dordania.views.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.models.DGroupChat;

public class ActivitySetGroupName extends ActivityBase {

	private EditText inputName;
	private DGroupChat mGroupChat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_set_group_name);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("修改群组名称");
		mPageTitle.setMoreText("完成");
	}

	@Override
	protected void initView() {
		inputName = (EditText) findViewById(R.id.set_group_name_input);
	}

	@Override
	protected void init() {
		mGroupChat = (DGroupChat) getIntent().getParcelableExtra("groupChat");
		if (mGroupChat != null) {
			inputName.setText(mGroupChat.groupName);
			// Puts the cursor after the last character of the prefilled name.
			inputName.setSelection(mGroupChat.groupName.length());
		}
	}
	
	@Override
	protected void onClickMore() {
		// Without a group from the intent, the more button does nothing.
		if (mGroupChat != null) {
			String groupName = inputName.getText().toString().trim();
			// A request is sent only for a name that is not empty and differs from the current
			// one. For example, with current name "Team", the input "  Team " trims to "Team" and
			// sends nothing.
			if (!TextUtils.isEmpty(groupName) && !groupName.equals(mGroupChat.groupName)) {
				app.getGroupChatManager().updateGroupName(mGroupChat.groupId, groupName).register(new GroupChatCallback.Stub() {
					
					@Override
					public void setGroupChatName() {
						Toast.makeText(ActivitySetGroupName.this, "修改群组名称成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					
					@Override
					public void onFail(String failMsg) {
						// On failure the screen stays open, so the name can be edited and sent
						// again.
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

}
