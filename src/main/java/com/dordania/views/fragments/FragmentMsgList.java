/*
 * Shows the user's conversations (P2P msgMode 0, group 1, official 3) in a ListView backed by
 * ConversationListAdapter, with mDatas as the one list that every callback and broadcast edits.
 * Each update follows one pattern: build a DConversation from the incoming message, find the old
 * entry by conversationId (and usually msgMode), carry over fields such as top, replace it,
 * re-sort mDatas, call setDatas and hide the loading panel. onCreate registers push, conversation
 * and group callbacks with the application's managers plus a local broadcast receiver, and
 * onDestroy unregisters them. The first load either merges separate group and P2P requests or
 * fetches one combined list, chosen by the "get_chat_list" preference. Taps open the matching chat
 * screen and clear the unread count, and long taps offer pin, unpin and delete.
 */
package com.dordania.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.ConversationCallback;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.PushCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateNewMsgCounter;
import com.dordania.models.DConversation;
import com.dordania.models.DGroupChat;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DUser;
import com.dordania.utils.UtilsTime;
import com.dordania.views.activitys.ActivityChat;
import com.dordania.views.activitys.ActivityGroupChat;
import com.dordania.views.activitys.ActivityOfficialChat;
import com.dordania.views.adapters.ConversationListAdapter;
import com.dordania.views.dialogs.DialogChatMsgMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FragmentMsgList extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Created in onCreateView only when still null, so the same adapter and its ref users survive
	 * a rebuilt view.
	 */
	private ConversationListAdapter mAdapter;
	private ListView mListView;
	private DordaNiaApplication app;
	private DialogChatMsgMenu mDialogMenu;
	private View mLoadingPanel;
	/**
	 * Read from the "get_chat_list" preference in onCreate, and decides which initial requests are
	 * sent.
	 */
	private boolean hasGetChatList = false;
	/**
	 * The list shown on screen. mGroupDatas and mP2PDatas keep the last result of each separate
	 * request, so whichever arrives second can rebuild mDatas from both.
	 */
	private List<DConversation> mDatas = new ArrayList<DConversation>();
	private List<DConversation> mGroupDatas = new ArrayList<DConversation>();
	private List<DConversation> mP2PDatas = new ArrayList<DConversation>();
	/**
	 * Set to true once any data or failure has been handled, and onCreateView uses it to decide
	 * whether the loading panel starts hidden.
	 */
	private boolean isLoading = false;
	/**
	 * Receives live pushes from the push manager. Each method updates mDatas in place and
	 * refreshes the adapter.
	 */
	PushCallback mPushCallback = new PushCallback.Stub() {
		@Override
		public void pushP2PMsg(final MP2PChatMsg convertMsg, int newMsgCount) {

			// The pushed message becomes the new entry. The old entry, if found, only passes on
			// its top value before it is removed.
			DConversation dConversation = convertMsg.toMConversation().toDConversation();
			dConversation.newMsgCounter = newMsgCount;
			boolean hasMsg = false;
			Iterator<DConversation> iterator = mDatas.iterator();
			while (iterator.hasNext()) {
				DConversation conversation = iterator.next();
				// Both id and msgMode must match, so an entry of another mode that has the same id
				// is left alone.
				if (conversation.conversationId == dConversation.conversationId && conversation.msgMode == dConversation.msgMode) {
					dConversation.top = conversation.top;
					dConversation.newMsgCounter = newMsgCount;
					iterator.remove();
					hasMsg = true;
					break;
				}
			}
			if (!hasMsg) {
				// A conversation not yet in the list has no cached user, so the user is fetched
				// with the conversation id as the user id, and the row is redrawn when it arrives.
				getUser(dConversation.conversationId);
			}
			// Added at the end, then placed by DConversation's natural ordering through the sort.
			mDatas.add(dConversation);
			Collections.sort(mDatas);
			mAdapter.setDatas(mDatas);
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;

		};

		@Override
		public void pushOfficialMsg(MOfficialMsg officialMsg, int newMsgCount) {
			// Same replace-and-sort as the P2P push, but no user fetch is made for a new official
			// conversation.
			DConversation dConversation = officialMsg.toMConversation().toDConversation();
			dConversation.newMsgCounter = newMsgCount;
			Iterator<DConversation> iterator = mDatas.iterator();
			while (iterator.hasNext()) {
				DConversation conversation = iterator.next();
				if (conversation.conversationId == dConversation.conversationId && conversation.msgMode == dConversation.msgMode) {
					dConversation.top = conversation.top;
					iterator.remove();
					break;
				}
			}
			mDatas.add(dConversation);
			Collections.sort(mDatas);
			mAdapter.setDatas(mDatas);
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;

		};

		@Override
		public void pushGroupMsg(final long groupId, int newMsgCount) {
			boolean hasMsg = false;
			Iterator<DConversation> iterator = mDatas.iterator();
			while (iterator.hasNext()) {
				DConversation conversation = iterator.next();
				if (conversation.conversationId == groupId && conversation.msgMode == 1) {
					conversation.newMsgCounter = newMsgCount;
					hasMsg = true;
					break;
				}
			}
			if (!hasMsg) {
				// With no existing entry, a bare group entry is added with id, mode and counter
				// only: no groupChat and no message content.
				DConversation dConversation = new DConversation();
				dConversation.conversationId = groupId;
				dConversation.msgMode = 1;
				dConversation.newMsgCounter = newMsgCount;
				mDatas.add(dConversation);
			}
			Collections.sort(mDatas);
			mAdapter.setDatas(mDatas);
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;

		};
	};

	ConversationCallback mConversationCallback = new ConversationCallback.Stub() {
		@Override
		public void getConversationList(final List<DConversation> conversationList) {
			// Collects every user id the rows will need: the id of a P2P conversation itself and
			// all member ids of a group. The set drops duplicates, so a user in several groups is
			// fetched once.
			HashSet<Long> temp = new HashSet<Long>();
			for (final DConversation conversation : conversationList) {
				if (conversation.msgMode == 0) {
					temp.add(conversation.conversationId);
				} else if (conversation.msgMode == 1) {
					if (conversation.groupChat != null) {
						temp.addAll(conversation.groupChat.userIdList);
					}
				}
			}
			// The list is shown only after the users arrive, so rows render with their users
			// already in the adapter. On failure nothing changes and the loading panel stays as it
			// was.
			app.getUserManager().fetcherUser(temp).register(new UserCallback.Stub() {

				@Override
				public void onFail(String failMsg) {
				}

				@Override
				public void getUserListSucc(int requestId, List<DUser> userList) {
					for (DUser user : userList) {
						mAdapter.addRefUser(user);
					}

					// The fetched list replaces mDatas entirely, dropping any entry added by an
					// earlier push.
					mDatas.clear();
					mDatas.addAll(conversationList);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			});
		}

		@Override
		public void onFail(String failMsg) {
		}

		@Override
		public void getP2PConversationList(List<DConversation> conversationList, List<DUser> userList) {
			for (DUser user : userList) {
				mAdapter.addRefUser(user);
			}
			mP2PDatas = conversationList;
			mDatas.clear();
			mDatas.addAll(mGroupDatas);
			mDatas.addAll(mP2PDatas);
			Collections.sort(mDatas);
			mAdapter.setDatas(mDatas);
			// Sets the flag read in onCreate, so later launches load the single combined list
			// instead of the two separate requests.
			app.getUserInfoSharedPre().edit().putBoolean("get_chat_list", true).commit();
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;
		}
	};

	GroupChatCallback groupChatCallback = new GroupChatCallback.Stub() {

		@Override
		public void getGroupChatList(List<DConversation> conversationList) {
			// Mirror of getP2PConversationList: stores the group list and rebuilds mDatas from
			// both halves.
			mGroupDatas = conversationList;
			mDatas.clear();
			mDatas.addAll(mGroupDatas);
			mDatas.addAll(mP2PDatas);
			Collections.sort(mDatas);
			mAdapter.setDatas(mDatas);
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;
		}

		@Override
		public void onFail(String failMsg) {
			// Shows the failure text and still hides the loading panel, so the screen does not
			// spin forever.
			Toast.makeText(getActivity().getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			mLoadingPanel.setVisibility(View.GONE);
			isLoading = true;
		}

		@Override
		public void getGroupMessage(long groupId, List<MGroupChatMsg> groupChatMsgList) {
			if (!groupChatMsgList.isEmpty()) {
				for (MGroupChatMsg groupChatMsg : groupChatMsgList) {
					DConversation dConversation = groupChatMsg.toMConversation().toDConversation();
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.conversationId == dConversation.conversationId) {
							dConversation.groupChat = conversation.groupChat;
							dConversation.top = conversation.top;
							iterator.remove();
							break;
						}
					}
					mDatas.add(dConversation);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			}
		}

	};
	/**
	 * Registered with the group manager's message callback. It differs from groupChatCallback in
	 * two ways: it skips msgType 5 messages, and it keeps the old entry's newMsgCounter.
	 */
	GroupChatCallback groupChatMessageCallback = new GroupChatCallback.Stub() {

		@Override
		public void onFail(String failMsg) {
			Toast.makeText(getActivity().getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void getGroupMessage(long groupId, List<MGroupChatMsg> groupChatMsgList) {
			if (!groupChatMsgList.isEmpty()) {
				for (MGroupChatMsg groupChatMsg : groupChatMsgList) {
					// A message of msgType 5 is skipped, and the messages after it are still
					// processed. The same type is used for the placeholder created in
					// local_broadcast_updateGroupChat.
					if (groupChatMsg.msgType == 5) {
						continue;
					}
					DConversation dConversation = groupChatMsg.toMConversation().toDConversation();
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						// Non-matching entries are skipped, and only the first entry with the same
						// id is replaced, whatever its msgMode.
						if (conversation.conversationId != dConversation.conversationId) {
							continue;
						}
						dConversation.groupChat = conversation.groupChat;
						dConversation.top = conversation.top;
						dConversation.newMsgCounter = conversation.newMsgCounter;
						iterator.remove();
						break;
					}
					mDatas.add(dConversation);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			}
		}

	};

	/**
	 * Kept in a field because the instance is created inline in onCreate, and onDestroy needs the
	 * same object to unregister it.
	 */
	private GroupChatCallback groupPushCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object holds every manager used below, so it is fetched before any
		// registration.
		app = (DordaNiaApplication) getActivity().getApplication();

		hasGetChatList = app.getUserInfoSharedPre().getBoolean("get_chat_list", false);

		app.getPushManager().registerPushCallback(mPushCallback);
		app.getGroupChatManager().groupChatMessageCallback.register(groupChatMessageCallback);
		// Without the flag, group and P2P lists are requested separately and merged. With it, one
		// request returns the whole list through getConversationList.
		if (!hasGetChatList) {
			app.getConversationManager().requestGroupChatList().register(groupChatCallback);
			app.getConversationManager().requestP2PChatList().register(mConversationCallback);
		} else {
			app.getConversationManager().getConversationList().register(mConversationCallback);
		}
		// Actions sent by other screens after leaving a group, sending a message, or changing a
		// group's data or name.
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_leaveGroup");
		filter.addAction("local_broadcast_sendGroupMsg");
		filter.addAction("local_broadcast_sendP2PMsg");
		filter.addAction("local_broadcast_sendOfficialMsg");
		filter.addAction("local_broadcast_updateGroupChat");
		filter.addAction("local_broadcast_updateGroupName");

		// 注册本地广播接收器
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver, filter);

		// Handles pushed group messages the same way as groupChatCallback.getGroupMessage: replace
		// by id, keep groupChat and top, sort per message.
		app.getGroupChatManager().pushCallback.register(groupPushCallback = new GroupChatCallback.Stub() {

			@Override
			public void onFail(String failMsg) {
				Toast.makeText(getActivity().getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void getGroupMessage(long groupId, List<MGroupChatMsg> groupChatMsgList) {
				if (!groupChatMsgList.isEmpty()) {
					for (MGroupChatMsg groupChatMsg : groupChatMsgList) {
						DConversation dConversation = groupChatMsg.toMConversation().toDConversation();
						Iterator<DConversation> iterator = mDatas.iterator();
						while (iterator.hasNext()) {
							DConversation conversation = iterator.next();
							if (conversation.conversationId == dConversation.conversationId) {
								dConversation.groupChat = conversation.groupChat;
								dConversation.top = conversation.top;
								iterator.remove();
								break;
							}
						}
						mDatas.add(dConversation);
						Collections.sort(mDatas);
						mAdapter.setDatas(mDatas);
						mLoadingPanel.setVisibility(View.GONE);
						isLoading = true;
					}
				}

			}
		});

		// One dialog instance is reused for every long press, with its listener and items reset
		// each time.
		mDialogMenu = new DialogChatMsgMenu();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public IBinder peekService(Context myContext, Intent service) {
			return super.peekService(myContext, service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The default 0 fails the positive-id check, so a broadcast without the extra changes
			// nothing.
			if ("local_broadcast_leaveGroup".equals(action)) {
				final long leaveGroupId = intent.getLongExtra("leaveGroupId", 0);
				if (leaveGroupId > 0) {
					// Only the group entry (msgMode 1) is removed from the screen list, and the
					// group is also dropped from mGroupDatas so a later merge cannot bring it
					// back.
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.conversationId == leaveGroupId && conversation.msgMode == 1) {
							iterator.remove();
							break;
						}
					}
					iterator = mGroupDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.conversationId == leaveGroupId) {
							iterator.remove();
							break;
						}
					}
					// Removing an entry keeps the rest in order, so no re-sort is done here.
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			} else if ("local_broadcast_sendGroupMsg".equals(action)) {
				// A message the user sent to a group moves that group's entry to its new place. As
				// in the group callbacks, it is matched by id alone.
				MGroupChatMsg groupChatMsg = (MGroupChatMsg) intent.getSerializableExtra("groupMsg");
				if (groupChatMsg != null) {
					DConversation dConversation = groupChatMsg.toMConversation().toDConversation();
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.conversationId == dConversation.conversationId) {
							dConversation.groupChat = conversation.groupChat;
							dConversation.top = conversation.top;
							iterator.remove();
							break;
						}
					}
					mDatas.add(dConversation);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;

				}
			} else if ("local_broadcast_sendP2PMsg".equals(action)) {
				MP2PChatMsg p2pChatMsg = (MP2PChatMsg) intent.getSerializableExtra("p2pChatMsg");
				if (p2pChatMsg != null) {
					DConversation dConversation = p2pChatMsg.toMConversation().toDConversation();
					Iterator<DConversation> iterator = mDatas.iterator();
					boolean hasMsg = false;
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.conversationId == dConversation.conversationId && conversation.msgMode == dConversation.msgMode) {
							dConversation.top = conversation.top;
							iterator.remove();
							hasMsg = true;
							break;
						}
					}
					// A first message to a new user adds an entry with no cached user, so the
					// target user is fetched for the row.
					if (!hasMsg) {
						getUser(p2pChatMsg.targetUserId);
					}
					mDatas.add(dConversation);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			} else if ("local_broadcast_sendOfficialMsg".equals(action)) {
				final MOfficialMsg mOfficialMsg = (MOfficialMsg) intent.getSerializableExtra("officialMsg");

				if (mOfficialMsg != null) {
					DConversation dConversation = mOfficialMsg.toMConversation().toDConversation();
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						// The match is fixed to msgMode 3 rather than the converted message's
						// mode.
						if (conversation.conversationId == dConversation.conversationId && conversation.msgMode == 3) {
							dConversation.top = conversation.top;
							iterator.remove();
							break;
						}
					}
					mDatas.add(dConversation);
					Collections.sort(mDatas);
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
					isLoading = true;
				}
			} else if ("local_broadcast_updateGroupChat".equals(action)) {
				DGroupChat groupChat = (DGroupChat) intent.getParcelableExtra("groupChat");
				if (groupChat != null) {
					// The group entry's groupChat is replaced in place. If no entry exists, a
					// placeholder entry is created so the new group appears at once.
					boolean isCreate = true;
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (1 == conversation.msgMode && conversation.conversationId == groupChat.groupId) {
							conversation.groupChat = groupChat;
							isCreate = false;
							break;
						}
					}

					if (isCreate) {
						// Placeholder with msgType 5, the current user as sender and the current
						// time in seconds. The message callback skips this same type.
						MConversation conversation = new MConversation();
						conversation.msgMode = 1;
						conversation.conversationId = groupChat.groupId;
						conversation.fromUserId = app.getUserId_2();
						conversation.msgType = 5;
						conversation.msgTime = UtilsTime.getCurrentTimeInSecond();
						DConversation con = conversation.toDConversation();
						con.groupChat = groupChat;
						mDatas.add(con);
						Collections.sort(mDatas);
					}
				}
				// Runs even when the extra is missing, which only re-sends the unchanged list.
				mAdapter.setDatas(mDatas);
				mLoadingPanel.setVisibility(View.GONE);
				isLoading = true;
			} else if ("local_broadcast_updateGroupName".equals(action)) {
				// The extra defaults to -1, which is rejected. A matched group entry without a
				// groupChat is not renamed. Only an existing entry is renamed, and the list is
				// refreshed only on a match.
				long groupId = intent.getLongExtra("groupId", -1);
				String groupName = intent.getStringExtra("groupName");
				if (groupId > 0) {
					Iterator<DConversation> iterator = mDatas.iterator();
					while (iterator.hasNext()) {
						DConversation conversation = iterator.next();
						if (conversation.msgMode == 1 && conversation.conversationId == groupId) {
							if (conversation.groupChat != null) {
								conversation.groupChat.groupName = groupName;
							}
							mAdapter.setDatas(mDatas);
							mLoadingPanel.setVisibility(View.GONE);
							isLoading = true;
							break;
						}
					}
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.wz_fragment_msg_list, container, false);

		// 初始化该Fragment对应的View
		mListView = (ListView) rootView.findViewById(R.id.conversation_msg_list);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		if (mAdapter == null) {
			mAdapter = new ConversationListAdapter(app.getApplicationContext());
		}

		mListView.setAdapter(mAdapter);

		mLoadingPanel = rootView.findViewById(R.id.loading_panel);
		// Callbacks may have delivered data before this view existed, and isLoading records that
		// so the panel is not shown again.
		if (isLoading) {
			mLoadingPanel.setVisibility(View.GONE);
		} else {
			mLoadingPanel.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		long conversationId = data.getLongExtra("conversationId", -1);
		int msgMode = data.getIntExtra("msgMode", -1);
		// Both extras default to -1, which is rejected. An id of 0 is accepted.
		if (msgMode < 0 || conversationId < 0) {
			return;
		}
		Iterator<DConversation> iterator = mDatas.iterator();
		while (iterator.hasNext()) {
			DConversation conversation = iterator.next();
			if (conversation.conversationId == conversationId && conversation.msgMode == msgMode) {
				conversation.newMsgCounter = 0;
				break;
			}
		}
		mAdapter.setDatas(mDatas);
	}

	@Override
	public void onDestroy() {
		// Undoes each registration made in onCreate, so no callback touches this fragment after it
		// is gone.
		app.getPushManager().unregisterPushCallback(mPushCallback);
		// 注销接收者
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
		app.getGroupChatManager().groupChatMessageCallback.unregister(groupChatMessageCallback);
		app.getGroupChatManager().pushCallback.unregister(groupPushCallback);
		super.onDestroy();

	}

	/**
	 * Fetches one user and adds the first result as a ref user. notifyDataSetChanged redraws the
	 * rows without touching mDatas, and a failure is ignored.
	 */
	private void getUser(long targetUserId) {
		app.getUserManager().fetcherUser(Long.valueOf(targetUserId)).register(new UserCallback.Stub() {
			@Override
			public void onFail(String failMsg) {

			}

			@Override
			public void getUserListSucc(int requestId, List<DUser> userList) {
				DUser targetUser = userList.get(0);
				mAdapter.addRefUser(targetUser);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DConversation conversation = mAdapter.getItem(position);
		if (conversation != null) {
			if (conversation.msgMode == 0) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ActivityChat.class);
				// For P2P rows getRefItem is cast to DUser, and for group rows to DGroupChat.
				intent.putExtra("userData", (DUser) mAdapter.getRefItem(position));
				intent.putExtra("userId", conversation.conversationId);
				startActivity(intent);
			} else if (conversation.msgMode == 1) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ActivityGroupChat.class);
				intent.putExtra("groupChat", (DGroupChat) mAdapter.getRefItem(position));
				intent.putExtra("groupId", conversation.conversationId);
				startActivityForResult(intent, 0);
			} else if (conversation.msgMode == 3) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ActivityOfficialChat.class);
				intent.putExtra("officialData", conversation.official);
				startActivityForResult(intent, 0);

			}
			// The counter is cleared both in memory and in the database, which gets an
			// UpdateNewMsgCounter operation with count 0.
			reSetNewMsgCount(conversation);

			UpdateNewMsgCounter update = new UpdateNewMsgCounter(conversation.conversationId, 0, conversation.msgMode);
			DBOperateManager.getInstance().addOperator(update);
		}
	}

	/**
	 * Clears the unread counter of the entry matching id and msgMode, then refreshes the adapter.
	 * With no match, it only refreshes.
	 */
	private void reSetNewMsgCount(DConversation con) {
		Iterator<DConversation> iterator = mDatas.iterator();
		while (iterator.hasNext()) {
			DConversation conversation = iterator.next();
			if (conversation.conversationId == con.conversationId && conversation.msgMode == con.msgMode) {
				conversation.newMsgCounter = 0;
				break;
			}
		}
		mAdapter.setDatas(mDatas);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final DConversation conversation = mAdapter.getItem(position);
		if (conversation != null) {

			mDialogMenu.setMenuListener(new DialogChatMsgMenu.IMenuClick() {

				@Override
				public void click(int menuCode) {
					switch (menuCode) {
					case 3: // 删除会话

						// Removes the entry with this id and msgMode. Stored
						// messages are deleted only for group (1) and P2P (0) conversations.
						// Official ones lose just their list entry.
						deleteConversation(conversation.conversationId, conversation.msgMode);

						if (conversation.msgMode == 1) {
							app.getGroupChatManager().deleteGroupChatMessage(conversation.conversationId);
						} else if (conversation.msgMode == 0) {
							app.getP2PChatManager().deleteP2PChatMessage(conversation.conversationId);
						}

						break;

					case 4: // 置顶
						// The new top is the stored "conversation_top" plus one: a stored 4 gives
						// 5. The value is not written back here, and the sort decides where a
						// higher top lands.
						int top = app.getAppInfoSharedPre().getInt("conversation_top", 0) + 1;

						app.getConversationManager().setTop(conversation.conversationId, conversation.msgMode, top);
						conversation.top = top;
						Collections.sort(mDatas);
						mAdapter.setDatas(mDatas);
						break;

					case 5: // 取消置顶
						// Unpinning sets top to 0, the value the menu reads as not pinned.
						app.getConversationManager().setTop(conversation.conversationId, conversation.msgMode, 0);
						conversation.top = 0;
						Collections.sort(mDatas);
						mAdapter.setDatas(mDatas);
						break;

					default:
						break;
					}
					mDialogMenu.dismiss();
				}

			});
			List<DMenuInfo> infoList = new ArrayList<DMenuInfo>();
			// A positive top means pinned, so only unpin is offered. Zero or less offers pin.
			if (conversation.top > 0) {

				DMenuInfo info = new DMenuInfo();
				info.menuName = "取消置顶";
				info.menuCode = 5;
				infoList.add(info);
			} else {
				DMenuInfo info = new DMenuInfo();
				info.menuName = "置顶";
				info.menuCode = 4;
				infoList.add(info);
			}
			DMenuInfo info = new DMenuInfo();
			info.menuName = "删除会话";
			info.menuCode = 3;
			infoList.add(info);

			if (!infoList.isEmpty()) {
				mDialogMenu.setTitle("操作");
				mDialogMenu.setMenuDatas(infoList, getActivity().getApplicationContext());
				mDialogMenu.show(getActivity().getSupportFragmentManager(), "dialog");
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the first entry matching both id and msgMode from mDatas only. mGroupDatas and
	 * mP2PDatas are untouched.
	 */
	private void deleteConversation(long conversationId, int msgMode) {
		Iterator<DConversation> iterator = mDatas.iterator();
		while (iterator.hasNext()) {
			DConversation conversation = iterator.next();
			if (conversation.conversationId == conversationId && conversation.msgMode == msgMode) {
				iterator.remove();
				break;
			}
		}
		mAdapter.setDatas(mDatas);
	}
}
