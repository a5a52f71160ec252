/*
 * Picks contacts either to create a new group chat or to invite them into an existing one; a
 * "groupId" extra of 0 or absent means create. Two AddUserAdapters, one for the full contact list
 * and one for search results, share the same mSelectedUsers list, so a selection made in either
 * shows in both. Both adapters are refreshed after every toggle. Contacts arrive asynchronously
 * through mUserCallback after init asks the user manager to load them from the database. Selected
 * users are mirrored as avatars in a horizontal strip. The title button either creates the group
 * and opens it, or adds the selected ids to the existing group and closes the page.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.SearchCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.models.DGroupChat;
import com.dordania.models.DSearchResult;
import com.dordania.models.DUser;
import com.dordania.views.adapters.AddUserAdapter;
import com.dordania.views.components.AvatarView;
import com.dordania.views.components.WZSearchComponents;
import com.dordania.views.dialogs.DialogLoading;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ActivityAddUserForGroup extends ActivityBase {

	private ListView mList;
	private HorizontalScrollView mSelectUserPanelScrollView;
	private LinearLayout mSelectUserPanel;
	/**
	 * Both adapters are handed the same mSelectedUsers instance in init.
	 */
	private AddUserAdapter mAdapter, mAdapterSearchResult;
	private View mLoading;
	private DialogLoading mDialogLoading;
	private WZSearchComponents mSearchComponents;
	private ListView mSearchResultListView;

	private List<DUser> mSelectedUsers = new ArrayList<DUser>();
	private DGroupChat mGroupChat;
	/**
	 * 0 selects create mode; a positive id selects invite mode, which also changes the title text
	 * and the minimum selection size.
	 */
	private long mGroupId = 0;

	/**
	 * Ids of existing members, taken from the groupChat extra when present and passed to both
	 * adapters.
	 */
	private List<Long> hasUserList = new ArrayList<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_add_user_for_group);
		
		// 注册通讯录监听
		app.getUserManager().registerUserCallback(mUserCallback);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("创建群聊(0)");
		mPageTitle.setMoreText("确定");
	}

	@Override
	protected void initView() {
		mList = (ListView) findViewById(R.id.user_list);
		mSelectUserPanelScrollView = (HorizontalScrollView) findViewById(R.id.selected_user_panel_scrollview);
		mSelectUserPanel = (LinearLayout) findViewById(R.id.selected_user_panel);
		mLoading = findViewById(R.id.loading_panel);
		// Stays visible until mUserCallback.getUserFromDB delivers the contact list.
		mLoading.setVisibility(View.VISIBLE);
		mDialogLoading = new DialogLoading();
		mSearchComponents = (WZSearchComponents) findViewById(R.id.search_component);
		mSearchResultListView = (ListView) findViewById(R.id.search_result_list);
	}

	@Override
	protected void init() {
		mAdapter = new AddUserAdapter(getApplicationContext());
		mAdapter.setSelectedUsers(mSelectedUsers);
		mAdapterSearchResult = new AddUserAdapter(getApplicationContext());
		mAdapterSearchResult.setSelectedUsers(mSelectedUsers);

		// Falls back to the current value of 0 when the extra is missing, which keeps create mode.
		mGroupId = getIntent().getLongExtra("groupId", mGroupId);
		mGroupChat = getIntent().getParcelableExtra("groupChat");
		if (mGroupChat != null) {
			hasUserList = mGroupChat.userIdList;
			mAdapter.setHasUserIdList(hasUserList);
			mAdapterSearchResult.setHasUserIdList(hasUserList);
		}

		if (mGroupId > 0) {
			mPageTitle.setTitleName("邀请他人");
		}

		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A null item is ignored. Otherwise the click toggles the user: remove from the
				// list and the strip if already selected, else add to both.
				DUser user = mAdapter.getUserItem(position);
				if (user != null) {
					if (selectedUser(user.userId)) {
						removeUser(user.userId);
						removeUserFromSelectPanel(user);
					} else {
						mSelectedUsers.add(user);
						addUserToSelectPanel(user);
					}

					// Both adapters are notified because they share the selection, so the hidden
					// list stays consistent when it is shown again.
					mAdapter.notifyDataSetChanged();
					mAdapterSearchResult.notifyDataSetChanged();

					int count = mSelectedUsers.size();
					// Only create mode shows the count; for example, selecting three users sets
					// the count in parentheses to 3.
					if (mGroupId == 0) {
						mPageTitle.setTitleName("创建群聊(" + count + ")");
					}
				}
			}
		});

		mSearchResultListView.setAdapter(mAdapterSearchResult);
		// Same toggle logic as the main list, but reading the user from the search-result adapter.
		mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				DUser user = mAdapterSearchResult.getUserItem(position);
				if (user != null) {
					if (selectedUser(user.userId)) {
						removeUser(user.userId);
						removeUserFromSelectPanel(user);
					} else {
						mSelectedUsers.add(user);
						addUserToSelectPanel(user);
					}

					mAdapter.notifyDataSetChanged();
					mAdapterSearchResult.notifyDataSetChanged();

					int count = mSelectedUsers.size();
					if (mGroupId == 0) {
						mPageTitle.setTitleName("创建群聊(" + count + ")");
					}
				}
			}
		});

		mSearchComponents.setSearchResultListener(new WZSearchComponents.ISearchResult() {

			@Override
			public void searchResult(String keywords) {
				// A new search request is made for each keyword callback.
				app.getSearchManager().searchUser(keywords).register(new SearchCallback() {
					
					@Override
					public void searchSucc(List<DSearchResult> contactList) {
						List<DUser> userList = new ArrayList<DUser>();
						for (DSearchResult userResult : contactList) {
							// Null results are skipped, and each resultData is cast to DUser, so
							// the search results must carry users.
							if (userResult != null) {
								userList.add((DUser) userResult.resultData);
							}
						}
						
						mAdapterSearchResult.setData(userList);
						// Search results replace the contact list on screen until the input is
						// cleared.
						mSearchResultListView.setVisibility(View.VISIBLE);
						mList.setVisibility(View.GONE);
						
						mAdapterSearchResult.notifyDataSetChanged();
					}
					
					@Override
					public void searchFail(String failMsg) {
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void searchOnClick(View v) {
			}

			@Override
			public void searchInputEmpty() {
				mSearchResultListView.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				// Refreshing here shows any selections made while the search results were visible.
				mAdapter.notifyDataSetChanged();
			}
		});

		// The result comes back through mUserCallback.getUserFromDB, not as a return value.
		app.getUserManager().getUserListFromDB();
	}

	@Override
	protected void onClickMore() {
		if (mGroupId == 0) {
			// A new group needs at least two selected users; with one selected, only the toast
			// appears.
			if (mSelectedUsers.size() < 2) {
				Toast.makeText(getApplicationContext(), "请选择群聊的对象", Toast.LENGTH_SHORT).show();
			} else {
				mDialogLoading.setContent("正在创建群聊…");
				mDialogLoading.show(getSupportFragmentManager(), "dialog");
				app.getGroupChatManager().createGroupChat(mSelectedUsers).register(new GroupChatCallback.Stub() {

					@Override
					public void onCreateGroupChat(DGroupChat group) {
						// createGroupChat opens the new chat and finishes this page; the loading
						// dialog is dismissed on both success and failure.
						createGroupChat(group);
						mDialogLoading.dismiss();
					}

					@Override
					public void onFail(String failMsg) {
						mDialogLoading.dismiss();
						Toast.makeText(app.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			// Inviting needs at least one selected user.
			if (mSelectedUsers.size() < 1) {
				Toast.makeText(getApplicationContext(), "请选择邀请对象", Toast.LENGTH_SHORT).show();
			} else {
				mDialogLoading.setContent("正在更新群聊…");
				mDialogLoading.show(getSupportFragmentManager(), "dialog");

				// Only user ids are sent; the set drops any repeated id.
				final HashSet<Long> requestUser = new HashSet<Long>();
				for (DUser user : mSelectedUsers) {
					requestUser.add(user.userId);
				}
				app.getGroupChatManager().joinUserIntoGroup(mGroupId, requestUser)
						.register(new GroupChatCallback.Stub() {

							@Override
							public void joinGroupChat() {
								mDialogLoading.dismiss();
								// On success the page simply closes; no result is set for the
								// caller.
								finish();
							}

							@Override
							public void onFail(String FailMsg) {
								mDialogLoading.dismiss();
								Toast.makeText(app.getApplicationContext(), FailMsg, Toast.LENGTH_SHORT).show();
							}
						});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 取消通讯录监听
		app.getUserManager().unregisterUserCallback(mUserCallback);

		super.onDestroy();
	}
	
	/**
	 * Appends the user's avatar to the strip, then scrolls to its end.
	 */
	private void addUserToSelectPanel(DUser user) {
		AvatarView avatarView = new AvatarView(getApplicationContext());
		avatarView.setUser(user);
		mSelectUserPanel.addView(avatarView);

		// Posting delays the scroll until after the new child is added. measure(0, 0) measures
		// with UNSPECIFIED specs, so the measured width is the full content width, and scrolling
		// to that x reaches the rightmost avatar.
		mSelectUserPanelScrollView.post(new Runnable() {
			@Override
			public void run() {
				mSelectUserPanelScrollView.measure(0, 0);
				mSelectUserPanelScrollView.smoothScrollTo(mSelectUserPanelScrollView.getMeasuredWidth(), 0);
			}
		});
	}

	private void removeUserFromSelectPanel(DUser user) {
		int count = mSelectUserPanel.getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child is cast to AvatarView; only the first avatar whose user id matches is
			// removed.
			AvatarView avatarView = (AvatarView) mSelectUserPanel.getChildAt(i);
			if (avatarView.getUser().userId == user.userId) {
				mSelectUserPanel.removeView(avatarView);
				break;
			}
		}
	}

	private void createGroupChat(DGroupChat groupChat) {
		Intent intent = new Intent(app.getApplicationContext(), ActivityGroupChat.class);
		intent.putExtra("groupChat", groupChat);
		// Both the group object and its id are passed on, under the same keys this activity reads;
		// finishing afterwards keeps Back from returning to the picker.
		intent.putExtra("groupId", groupChat.groupId);
		startActivity(intent);

		finish();
	}

	/**
	 * Linear scan by userId, so selection is keyed by id, not by object identity.
	 */
	private boolean selectedUser(long userId) {
		boolean result = false;

		if (mSelectedUsers != null) {
			for (DUser user : mSelectedUsers) {
				if (user.userId == userId) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes only the first entry with this id, then refreshes the count in the title in create
	 * mode.
	 */
	private void removeUser(long userId) {
		Iterator<DUser> iterator = mSelectedUsers.iterator();
		while (iterator.hasNext()) {
			DUser user = iterator.next();
			if (user.userId == userId) {
				iterator.remove();
				break;
			}
		}
		int count = mSelectedUsers.size();
		if (mGroupId == 0) {
			mPageTitle.setTitleName("创建群聊(" + count + ")");
		}
	}

	/**
	 * requestId is not checked, so any delivered list replaces the adapter data and hides the
	 * loading panel; onFail leaves the panel visible.
	 */
	UserCallback mUserCallback = new UserCallback.Stub() {

		@Override
		public void getUserFromDB(int requestId, List<DUser> userList) {
			mAdapter.setData(userList);
			mLoading.setVisibility(View.GONE);
		}

		@Override
		public void onFail(String failMsg) {
		}
	};
}
