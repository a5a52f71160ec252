/*
 * Builds a contacts screen with fixed header rows for the assistant, group chats and subscribed
 * accounts, a panel of the organization's root teams and users, and a panel of starred users;
 * tapping a row opens another activity. onCreate registers a user callback, requests the official
 * accounts and registers a local broadcast receiver. onCreateView binds the header rows from
 * cached group-chat data, and onViewCreated then asks for starred users and the root team, whose
 * callbacks rebuild the two panels. Starred users are held in mStarUserList, which the callbacks
 * replace or edit before redrawing. onDestroy removes the user callback and the receiver.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.OfficialCallback;
import com.dordania.callbacks.TeamCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MMarkUser;
import com.dordania.models.DConversation;
import com.dordania.models.DOfficial;
import com.dordania.models.DOrganization;
import com.dordania.models.DTeam;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.activitys.ActivityGroup;
import com.dordania.views.activitys.ActivityOfficialChat;
import com.dordania.views.activitys.ActivityOfficialList;
import com.dordania.views.activitys.ActivityOrgFramework;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.components.ItemHeaderContacts;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentContacts extends Fragment {
	
	private static final String TAG = "FragmentContacts";
	
	
	/**
	 * Set from the hosting activity in onCreate; the views, callbacks and receiver all reach the
	 * managers through it, so they depend on onCreate having run first.
	 */
	private DordaNiaApplication app;
	
	private ScrollView mScrollView;
	private ItemHeaderContacts mItemHeaderSecretary;
	
    private ItemHeaderContacts mItemHeaderGroup;
    private ItemHeaderContacts mItemHeaderRSS;
	/**
	 * Stays null until the official-account list arrives with an entry whose id is 1; until then a
	 * tap on the assistant header does nothing.
	 */
	private DOfficial mOfficial;
	
	private View markTitle;
	private ViewGroup mMarkRootPanel;
	/**
	 * Starred users currently drawn in mMarkRootPanel; getMarkUserStarSucc replaces it wholesale
	 * and markUserStarSucc edits it in place.
	 */
	private List<DUser> mStarUserList = new ArrayList<DUser>();
	
	private ViewGroup mOrgRootPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DordaNiaApplication) this.getActivity().getApplication();
		app.getUserManager().registerUserCallback(mUserInfoCallback);
		// mItemHeaderGroup is only assigned in initView, which onCreateView calls after onCreate,
		// so this block runs only when the field already holds a view.
		if (mItemHeaderGroup != null) {
		    mItemHeaderGroup.setCounter(app.getConversationManager().getGroupChatSet().size());
		    // Latest message time across group chats: start at 0 and keep the largest msgTime,
		    // e.g. times 100, 250 and 180 give 250; with no group chats 0 is passed on.
		    int lastMsgTime=0;
		    for (DConversation conversation : app.getConversationManager().getGroupChatSet()) {
                if (conversation.msgTime > lastMsgTime) {
                    lastMsgTime = conversation.msgTime;
                }
            }
		    mItemHeaderGroup.setTime(UtilsTime.getChatTimeDesc(lastMsgTime, true));
		}
		
		// When the response arrives, the assistant header text switches to the official account's
		// name; if several entries had id 1, the last one would win.
		app.getOfficialManager().requestAllOfficial().register(new OfficialCallback.Stub() {
			
					@Override
					public void getOfficialSucc(List<DOfficial> officialList) {
						if (officialList != null) {
							for (DOfficial official : officialList) {
								// official account 1 is the assistant
								if (official.officialId == 1L) {
									mOfficial = official;
									mItemHeaderSecretary.setContent(mOfficial.officialName);
								}
							}
						}
					}
				});
		// Only the leave-group action is listened for, so the group counter and time can be
		// recomputed when a group is left on another screen.
		IntentFilter filter = new IntentFilter();
        filter.addAction("local_broadcast_leaveGroup");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        .registerReceiver(mReceiver, filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wz_fragment_contacts, container, false);
		initView(rootView);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The starred-user result comes back through mUserInfoCallback's getMarkUserStarSucc,
		// which draws into mMarkRootPanel, so the request is made only after initView has found
		// that panel.
		app.getUserManager().fetcherMarkUser();

		// The root-team result reaches mTeamCallback, which redraws mOrgRootPanel.
		app.getOrganizationManager().getRootTeam().register(mTeamCallback);
		
	}

	private void initView(View rootView) {
		mScrollView = (ScrollView) rootView.findViewById(R.id.contact_content_scroll);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		
		mItemHeaderSecretary = (ItemHeaderContacts) rootView.findViewById(R.id.contact_header_secretary);
		mItemHeaderSecretary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOfficial != null) {
					Intent intent = new Intent(FragmentContacts.this.getActivity().getApplicationContext(), ActivityOfficialChat.class);
					intent.putExtra("officialData", mOfficial);
					startActivity(intent);
				}
			}
		});
		
		// Assistant name comes from app preferences with a built-in default; getOfficialSucc may
		// later overwrite it with the official account's name.
		String assistantName = app.getAppInfoSharedPre().getString("assistantName", "小秘书");
		mItemHeaderSecretary.setContent(assistantName);

		
		mItemHeaderGroup = (ItemHeaderContacts) rootView.findViewById(R.id.contact_header_group);
        mItemHeaderGroup.setContent(getString(R.string.wz_group));
        mItemHeaderGroup.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FragmentContacts.this.getActivity().getApplicationContext(), ActivityGroup.class);
                startActivity(intent);
            }
        });
        
        // Same count and max-msgTime scan as in onCreate and the receiver, so all three places
        // must stay consistent when the header format changes.
        int groupCount = app.getConversationManager().getGroupChatSet().size();
        mItemHeaderGroup.setCounter(groupCount);
        int lastMsgTime=0;
        for (DConversation conversation : app.getConversationManager().getGroupChatSet()) {
            if (conversation.msgTime > lastMsgTime) {
                lastMsgTime = conversation.msgTime;
            }
        }
        mItemHeaderGroup.setTime(UtilsTime.getChatTimeDesc(lastMsgTime, true));
        
        mItemHeaderRSS = (ItemHeaderContacts) rootView.findViewById(R.id.contact_header_special_account);
        mItemHeaderRSS.setContent(getString(R.string.wz_rss));
        mItemHeaderRSS.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity().getApplicationContext(), ActivityOfficialList.class));
                
            }
        });
        
        // parserDataForStarUserList hides or shows this title depending on whether any starred
        // users exist.
        markTitle = rootView.findViewById(R.id.btn_mark);
        mOrgRootPanel = (LinearLayout)rootView.findViewById(R.id.org_root_panel);
        
		mMarkRootPanel = (LinearLayout)rootView.findViewById(R.id.mark_root_panel);
		
	}

	@Override
	public void onDestroy() {
		// Both removals mirror the registrations in onCreate; without them the user manager and
		// broadcast manager would keep calling into this fragment after it is destroyed.
		app.getUserManager().unregisterUserCallback(mUserInfoCallback);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        .unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * Success rebuilds the organization panel; failure only logs, leaving whatever rows were
	 * already shown.
	 */
	TeamCallback mTeamCallback = new TeamCallback.Stub(){
		@Override
		public void getTeamSucc(int requestId, List<DOrganization> organizationList) {
			parserDataForRootList(organizationList);
		}
		
		@Override
		public void getTeamFailed(int requestId) {
			WZLog.d(TAG, "获取组织架构失败");
		}
	};
	
	/**
	 * Keeps mStarUserList in step with mark and unmark results and redraws the panel after every
	 * change; failures are shown as a short toast.
	 */
	UserCallback mUserInfoCallback = new UserCallback.Stub() {
		
		@Override
		public void markUserStarSucc(int requestId, boolean isMark,
				MMarkUser data) {
			// Marking appends the new user, so [A, B] plus C is drawn as A, B, C. Unmarking
			// removes every entry with the same userId through the iterator, which avoids the
			// ConcurrentModificationException a for-each removal would throw.
			if (isMark) {
				mStarUserList.add(data.toDUser());
				parserDataForStarUserList(mStarUserList);
			} else {
				Iterator<DUser> iterator = mStarUserList.iterator();
				while(iterator.hasNext()){
					DUser user = iterator.next();
					if (user.userId == data.userId) {
						iterator.remove();
					}
				}
				parserDataForStarUserList(mStarUserList);
			}
		}

		@Override
		public void onFail(String msg) {
			Toast.makeText(FragmentContacts.this.getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void getMarkUserStarSucc(int requestId, List<DUser> starUserList) {
			// The list reference is replaced by the fetched one, so later marks and unmarks edit
			// that list.
			mStarUserList = starUserList;
			parserDataForStarUserList(mStarUserList);
		}
		
	};
	
	/**
	 * The team travels as an extra so the organization activity can open on that team.
	 */
	private void toOrgPage(DTeam team){
		Intent intent = new Intent(app.getApplicationContext(), ActivityOrgFramework.class);
		intent.putExtra("teamData", team);
		this.startActivity(intent);
	}
	
	private void parserDataForRootList(List<DOrganization> organizationList){
		// An empty result leaves the previous rows in place; otherwise the panel is cleared and
		// each organization becomes one row.
		if (!organizationList.isEmpty()) {
			mOrgRootPanel.removeAllViews();
			for (final DOrganization org : organizationList) {
				View convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.wz_item_org_list, null);
				ImageView imgOrgAvatar = (RoundedImageView)convertView.findViewById(R.id.org_list_avatar);
				TextView txtOrgTitle = (TextView)convertView.findViewById(R.id.org_list_title);
				TextView txtOrgDes = (TextView)convertView.findViewById(R.id.org_list_des);
				ImageView imgOrgArrow = (ImageView)convertView.findViewById(R.id.org_list_arrow);
				// An entry with a team shows a group avatar and an arrow and opens toOrgPage when
				// tapped; any other entry is drawn from its user with the arrow hidden, and a tap
				// does nothing.
				if (org.team != null) {
					
					imgOrgAvatar.setImageResource(R.drawable.wz_default_face_group);
					txtOrgTitle.setText(org.team.teamName);
					txtOrgDes.setText(org.team.orgDes);
					imgOrgArrow.setVisibility(View.VISIBLE);
				} else {
					imgOrgAvatar.setImageResource(R.drawable.wz_face_male);
					txtOrgTitle.setText(org.user.userName);
					txtOrgDes.setText(org.user.orgDes);
					imgOrgArrow.setVisibility(View.INVISIBLE);
				}
				convertView.setBackgroundResource(R.drawable.wz_list_item_selector);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (org.team != null) {
							toOrgPage(org.team);
						}
					}
				});
				mOrgRootPanel.addView(convertView);
			}
		}
	}

	private void parserDataForStarUserList(List<DUser> userList){
		// On an empty list the title is hidden and the panel emptied.
		mMarkRootPanel.removeAllViews();
		if (userList.isEmpty()) {
			markTitle.setVisibility(View.GONE);
		} else {
			markTitle.setVisibility(View.VISIBLE);
			// Each starred user gets a row with the star shown and the arrow hidden; a tap opens
			// the profile with both the user object and its id.
			for (final DUser user : userList) {
				View convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.wz_item_org_list, null);
				ImageView imgOrgAvatar = (RoundedImageView)convertView.findViewById(R.id.org_list_avatar);
				TextView txtOrgTitle = (TextView)convertView.findViewById(R.id.org_list_title);
				TextView txtOrgDes = (TextView)convertView.findViewById(R.id.org_list_des);
				ImageView imgOrgArrow = (ImageView)convertView.findViewById(R.id.org_list_arrow);
				ImageView imgOrgStar = (ImageView)convertView.findViewById(R.id.org_list_star);
				View imgBg = convertView.findViewById(R.id.org_list_bg);
				imgBg.setBackgroundResource(R.drawable.wz_list_item_selector);
				// avatar placeholder type depends on gender
				int resId = -1;
				if (user.gender == 0) {
					resId = 411;
				} else if(user.gender == 1) {
					resId = 412;
				} else {
					resId = 413;
				}

				// The gender branch above maps 0, 1 and any other value to three distinct values
				// passed to loadAvatar along with the URL and target view.
				ImageFetcher.loadAvatar(user.avatarUrl, imgOrgAvatar, resId);
				txtOrgTitle.setText(user.userName);
				txtOrgDes.setText(user.orgDes);
				imgOrgArrow.setVisibility(View.INVISIBLE);
				imgOrgStar.setVisibility(View.VISIBLE);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FragmentContacts.this.getActivity().getApplicationContext(), ActivityProfile.class);
						intent.putExtra("userData", user);
						intent.putExtra("userId", user.userId);
						startActivity(intent);
					}
				});
				
				mMarkRootPanel.addView(convertView);
			}
		}
	}
	/**
	 * Keeps the group header current after a group is left elsewhere in the app.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    
	    @Override
	    public IBinder peekService(Context myContext, Intent service) {
	        return super.peekService(myContext, service);
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("local_broadcast_leaveGroup".equals(action)) {
	            // A missing extra yields 0, which the check below ignores, so only a positive id
	            // touches the cached group collection.
	            long leaveGroupId = intent.getLongExtra("leaveGroupId", 0);
	            if (leaveGroupId > 0) {
	                app.getConversationManager().getGroupChatCollection().remove(Long.valueOf(leaveGroupId));
	                int lastMsgTime=0;
                    // After the removal the latest time and the count are recomputed from
                    // getGroupChatSet, e.g. leaving the group with the newest message drops the
                    // header time to the next newest.
                    for (DConversation conversation : app.getConversationManager().getGroupChatSet()) {
                        if (conversation.msgTime > lastMsgTime) {
                            lastMsgTime = conversation.msgTime;
                        }
                    }
	                int groupCount = app.getConversationManager().getGroupChatSet().size();
	                mItemHeaderGroup.setCounter(groupCount);
                    mItemHeaderGroup.setTime(UtilsTime.getChatTimeDesc(lastMsgTime, true));
	            }
	        }
	    }
	};
}
