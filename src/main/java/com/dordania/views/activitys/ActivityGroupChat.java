/*
 * Runs a group chat screen. It finds the group from the launching intent, fetching it by id when
 * only the id is passed, and pages older messages into a list adapter. It sends text, voice, image
 * and card messages, and reacts to manager callbacks, push notices and local broadcasts. History
 * comes in through groupChatCallback: doLoadMore requests a page, and after the first page one
 * catch-up request asks for messages newer than the last sequence shown. Callbacks and the
 * receiver are registered in onCreate and init and removed in onDestroy, which also nulls
 * mAdapter, so the push callback and the posted image send check mAdapter before using it.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.PushCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateNewMsgCounter;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.models.DGroupChat;
import com.dordania.models.DItem;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsFile;
import com.dordania.utils.UtilsTime;
import com.dordania.views.adapters.ChatMsgListAdapter;
import com.dordania.views.dialogs.DialogChatMsgMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list, input bar, recorder overlay, title bar and shared state such as inputMode, isCancel,
 * mAudioTimer, handler and userCard are inherited. This class wires listeners to them and supplies
 * the group-specific send and load paths.
 */
public class ActivityGroupChat extends ActivityIMBase implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Comes from the "groupId" extra and is 0 when absent. It is used for fetching pages, sending
     * and matching broadcasts, and onClickMore acts only when it is positive.
     */
    private long mGroupId = 0;
    /**
     * Stays null until it is passed in the intent or fetched in init, so several lookups fall back
     * to mGroupId while it is null.
     */
    private DGroupChat mGroupChat = null;
    private ChatMsgListAdapter mAdapter;

    /**
     * Is true only from a long press that started the recorder until the next ACTION_UP on the
     * voice button, so a plain tap never stops or sends a recording.
     */
    private boolean mInput = false;

    /**
     * Makes sure the catch-up request for messages newer than the first page is sent once, not
     * after every later page.
     */
    private boolean firstGetPushMsg = false;


    /**
     * Is rewritten on every scroll and starts at -1, so no page load is triggered before the list
     * has reported a position.
     */
    int mFirstVisibleItem = -1;
    /**
     * Is set by doLoadMore and cleared by the page callback on success or failure, which allows at
     * most one history request at a time.
     */
    boolean isLoading = false;
    /**
     * Is copied from each page response, and once it is false doLoadMore stops asking for older
     * pages.
     */
    boolean mHasMore = true;

    /**
     * One stub object is registered on three group chat manager channels. It receives history
     * pages, failures and lists of newly fetched messages.
     */
    private GroupChatCallback groupChatCallback = new GroupChatCallback.Stub() {

        @Override
        public void getGroupMessageList(long msgSeq, List<DChatMsg> chatMsgList,
                                        boolean hasMore) {
            // msgSeq is the anchor the page was requested with, so 0 marks the first load.
            mHasMore = hasMore;

            // Pages hold older messages, so they are inserted ahead of everything already shown.
            mAdapter.addAllMsg(0,chatMsgList);

            if (msgSeq == 0) //首次加载，滚到底部
            {
                toListBottom();
                // After the first page is on screen, this asks once for anything after the newest
                // sequence in the adapter, covering messages that arrived while the page was
                // loading. The group id falls back to mGroupId if the group object is still
                // unresolved.
                if (firstGetPushMsg == false) {
                    long seq = mAdapter.getSeqEnd();
                    app.getGroupChatManager().requestLastGroupMessage(
                            mGroupChat != null ? mGroupChat.groupId : mGroupId, seq);
                    firstGetPushMsg = true;
                }
            } else {
                // Selecting the count of rows just added keeps the previous top row in view. For
                // example, with 20 older rows prepended, the old first row is now at index 20.
                mListView.setSelection(chatMsgList.size());
            }
            // Clearing the flag last lets the next idle scroll at the top request another page.
            isLoading = false;
        }

        @Override
        public void onFail(String failMsg) {
            // Only the loading flag is reset and mHasMore is left alone, so scrolling to the top
            // again retries the same anchor.
            isLoading = false;
            Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void getGroupMessage(long groupId, List<MGroupChatMsg> groupChatMsgList) {

            // New messages are appended at the end one by one, then the list is refreshed once and
            // scrolled to the bottom. The groupId argument is not compared with this chat.
            for (MGroupChatMsg groupChatMsg : groupChatMsgList) {

                mAdapter.addMsg(groupChatMsg.toDChatMsg());

            }
            mAdapter.refreshList();

            toListBottom();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The same stub goes on three manager channels, and the push callback is added as well.
        // onDestroy removes all four.
        app.getGroupChatManager().groupChatCallback.register(groupChatCallback);
        app.getGroupChatManager().pushCallback.register(groupChatCallback);
        app.getGroupChatManager().groupChatMessageCallback.register(groupChatCallback);
        app.getPushManager().registerPushCallback(mPushCallback);

    }

    @Override
    protected void initTitle() {
        // This fixed title stays until the group name is known and replaces it.
        mPageTitle.setTitleName("群聊");
        mPageTitle.setMoreItem(R.drawable.wz_chart_icon_group);
    }

    @Override
    protected void initView() {
        super.initView();
        // The adapter created here is the one that every callback, the receiver and the send paths
        // add to.
        mAdapter = new ChatMsgListAdapter(getApplicationContext());
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void init() {

        // Both extras are read. The group object may be missing, in which case only the id is
        // known.
        mGroupId = getIntent().getLongExtra("groupId", 0);
        mGroupChat = getIntent().getParcelableExtra("groupChat");

        // Without a group object the group is requested by id. On success the first result becomes
        // mGroupChat, the title is set and its members are fetched. An empty result changes
        // nothing, and a failure only shows a toast.
        if (mGroupChat == null) {
            app.getGroupChatManager().requestGroupChat(mGroupId)
                    .register(new GroupChatCallback.Stub() {

                        @Override
                        public void getGroupChat(List<DGroupChat> groupChatList) {
                            if (!groupChatList.isEmpty()) {
                                mGroupChat = groupChatList.get(0);
                                // 设置标题
                                mPageTitle.setTitleName(mGroupChat.groupName);

                                // The members are added to the adapter as reference users and the
                                // list is redrawn so rows can show sender details. A failure is
                                // ignored.
                                app.getUserManager().fetcherUser(mGroupChat.userIdList)
                                        .register(new UserCallback.Stub() {

                                            @Override
                                            public void getUserListSucc(
                                                    int requestId,
                                                    List<DUser> userList) {
                                                for (DUser user : userList) {
                                                    mAdapter.addRefUser(user);
                                                }
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFail(String failMsg) {

                                            }
                                        });
                            }
                        }

                        @Override
                        public void onFail(String failMsg) {
                            Toast.makeText(getApplicationContext(), failMsg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // 设置标题
            mPageTitle.setTitleName(mGroupChat.groupName);

            // This is the same member fetch as the branch above, run at once because the group
            // object came with the intent.
            app.getUserManager().fetcherUser(mGroupChat.userIdList).register(
                    new UserCallback.Stub() {

                        @Override
                        public void getUserListSucc(int requestId,
                                                    List<DUser> userList) {
                            for (DUser user : userList) {
                                mAdapter.addRefUser(user);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFail(String failMsg) {

                        }
                    });

            // The caller gets the conversation id and mode 1 with result code 0. This result is
            // set only when the group object was passed in.
            Intent intent = new Intent();
            intent.putExtra("conversationId",mGroupChat.groupId);
            intent.putExtra("msgMode",1);
            setResult(0,intent);
        }

        // Button, list and text listeners are wired before any messages load.
        initData();

        // When the root layout's bottom edge moves, for example when the soft keyboard opens or
        // closes, the list jumps to the newest row. measureView runs on every layout change.
        mClarkLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom != oldBottom) {
                    ActivityGroupChat.this.toListBottom();
                }
                measureView();
            }
        });



        // Older messages load only when scrolling comes to rest with the first row at the top.
        // onScroll just records the first visible index.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 通过判断状态码为0，当屏幕停止滚动时为SCROLL_STATE_IDLE
                if (scrollState == 0 && mFirstVisibleItem == 0) {
                    doLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 一直滑动执行的方法
                mFirstVisibleItem = firstVisibleItem;
            }
        });

        // The receiver listens for these group actions through the local broadcast manager and is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("local_broadcast_sendGroupMsg");
        filter.addAction("local_broadcast_leaveGroup");
        filter.addAction("local_broadcast_pushGroupMsg");
        filter.addAction("local_broadcast_updateGroupChat");
        filter.addAction("local_broadcast_updateGroupName");
        filter.addAction("local_broadcast_selectPic");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mReceiver, filter);

        // The adapter is empty here, so this requests anchor 0, which the page callback treats as
        // the first load.
        doLoadMore();

        // Tapping a sender's avatar opens their profile with both the id and the user object.
        mAdapter.setListener(new ChatMsgListAdapter.OnClickAvatar() {
            @Override
            public void onClick(DUser user) {
                Intent intent = new Intent(ActivityGroupChat.this, ActivityProfile.class);
                intent.putExtra("userId", user.userId);
                intent.putExtra("userData", user);
                startActivity(intent);
            }
        });

        // This is a one-shot timer. After 50 ms it sends empty message 2 to the inherited handler
        // and cancels itself, so its thread ends.
        final Timer timer = new Timer();
        {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                    timer.cancel();
                }
            }, 50);
        }

    }
    

    /**
     * The oldest shown message, at index 0, supplies the sequence anchor for the next older page,
     * and an empty adapter uses 0. Nothing is sent while a request is pending or once the server
     * has reported no more messages.
     */
    private void doLoadMore() {
        if (!isLoading && mHasMore) {
            if (mAdapter.getCount() > 0) {
                app.getGroupChatManager().fetcherGroupMessageList(mGroupId, mAdapter.getItem(0).msgSeq);
            } else {
                app.getGroupChatManager().fetcherGroupMessageList(mGroupId, 0l);
            }
            isLoading = true;
        }
    }

    private void initData() {
        mBtnVoice.setOnClickListener(this);
        mBtnEmo.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mInputVoice.setOnLongClickListener(this);
        mInputVoice.setOnTouchListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mInputEt.setOnTouchListener(this);
        // The send and add buttons swap on the trimmed text, so input of only spaces still shows
        // add. Send goes GONE when the text is empty, while add goes INVISIBLE when there is text,
        // keeping its space.
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString().trim();
                if (!content.isEmpty()) {
                    mBtnSend.setVisibility(View.VISIBLE);
                    mBtnAdd.setVisibility(View.INVISIBLE);
                } else {
                    mBtnSend.setVisibility(View.GONE);
                    mBtnAdd.setVisibility(View.VISIBLE);
                }
            }
        });
        // Clicks on the operate panel are routed to this activity's onClick.
        mChatOperatePanel.setOperateClick(this);
    }

    @Override
    protected void onClickMore() {
        // A positive id from the intent is required. The group object passed along may still be
        // null.
        if (mGroupId > 0) {
            Intent intent = new Intent(getApplicationContext(),
                    ActivityGroupChatSetting.class);
            intent.putExtra("groupId", mGroupId);
            intent.putExtra("groupChat", mGroupChat);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {

        // A database update of the new-message counter for this group is queued, using the
        // resolved group id when there is one.
        UpdateNewMsgCounter update = new UpdateNewMsgCounter(
                mGroupChat != null ? mGroupChat.groupId : mGroupId,0,1);
        DBOperateManager.getInstance().addOperator(update);

        // Playback and recording stop before references are dropped. Nulling mAdapter makes the
        // posted image send and the push callback skip their work after destroy.
        stopPlay();
        stopRecorder();
        dialogSendUserCard = null;
        userCard = null;
        mAdapter = null;

        // Every registration made in onCreate and init is undone here before the superclass
        // finishes destroying the activity.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mReceiver);

        app.getGroupChatManager().groupChatCallback.unregister(groupChatCallback);
        app.getGroupChatManager().pushCallback.unregister(groupChatCallback);
        app.getPushManager().unregisterPushCallback(mPushCallback);
        app.getGroupChatManager().groupChatMessageCallback
                .unregister(groupChatCallback);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity with the four input bar buttons, and any other view does
        // nothing.
        if (v == mBtnVoice) {
            onClickVoice();
        } else if (v == mBtnEmo) {
            onClickEmo();
        } else if (v == mBtnAdd) {
            onClickAdd();
        } else if (v == mBtnSend) {
            onClickSend();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tap action depends on msgType. Type 1 plays the voice file, type 2 opens the card's
        // profile, type 3 opens the picture and type 7 opens a web page for the adapter's item.
        // Other types do nothing.
        final DChatMsg chatMsg = mAdapter.getItem(position);
        if (chatMsg.msgType == 1)// 语音
        {
            ChatMsgListAdapter.ViewHolder holder = (ChatMsgListAdapter.ViewHolder) view.getTag();
            // The sender decides which side's audio icon animates during playback: the current
            // user's side or the other side.
            if (chatMsg.fromUserId == app.getUserId_2()) {
                ImageView imageView = holder.selfAudioIcon;
                startPlay(chatMsg.voicePath, imageView, true);
            } else {
                ImageView imageView = holder.otherAudioIcon;
                startPlay(chatMsg.voicePath, imageView, false);
            }
        } else if (chatMsg.msgType == 2) // 点击名片
        {
            Intent intent = new Intent(this, ActivityProfile.class);
            intent.putExtra("userId", chatMsg.msgCardId);
            intent.putExtra("userData", chatMsg.msgCard);
            startActivity(intent);
        } else if (chatMsg.msgType == 3) // 点击图片
        {
            Intent intent = new Intent(this, ActivityPicDetail.class);
            intent.putExtra("imageUrl", chatMsg.msgImageUrl);
            startActivity(intent);
        } else if (chatMsg.msgType == 7) {
            // A web page opens only if the adapter has an item for this row.
            DItem item = mAdapter.getRefItem(position);
            if (item != null) {
                Intent intent = new Intent(getApplicationContext(), ActivityWebPageView.class);
                intent.putExtra("needAuth", true);
                intent.putExtra("dItem", item);
                startActivity(intent);
            }
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        // The menu is built from the message: resend and delete when msgState is 1, and copy when
        // msgType is 0. A failed text message gets all three, in that order.
        final DUser user = mAdapter.getItemUser(position);
        final DChatMsg chatMsg = mAdapter.getItem(position);

        // One dialog is reused, but its listener is replaced on every long press so that it acts
        // on this row's message.
        if (mDialogMenu == null) {
            mDialogMenu = new DialogChatMsgMenu();
        }
        mDialogMenu.setMenuListener(new DialogChatMsgMenu.IMenuClick() {

            @Override
            public void click(int menuCode) {

                // Code 1 resends, code 6 copies the text to the clipboard and code 7 deletes a
                // failed message. The dialog is dismissed after any choice.
                switch (menuCode) {
                    case 1:
                        Toast.makeText(app.getApplicationContext(), "重新发送", Toast.LENGTH_SHORT).show();
                        resendMsg(chatMsg);
                        break;
                    case 6:
                        Toast.makeText(app.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
                                .show();
                        ClipboardManager clip = (ClipboardManager) ActivityGroupChat.this.getSystemService(CLIPBOARD_SERVICE);
                        clip.setText(chatMsg.content);
                        break;
                    case 7:
                        deleteFailMsg(chatMsg);
                    default:
                        break;
                }
                mDialogMenu.dismiss();
            }
        });
        List<DMenuInfo> infoList = new ArrayList<DMenuInfo>();
        if (chatMsg.msgState == 1) {
            DMenuInfo info = new DMenuInfo();
            info.menuName = "重新发送";
            info.menuCode = 1;
            infoList.add(info);
        }

        if (chatMsg.msgType == 0) {
            DMenuInfo info = new DMenuInfo();
            info.menuName = "复制";
            info.menuCode = 6;
            infoList.add(info);
        }

        if (chatMsg.msgState == 1) {
            DMenuInfo info = new DMenuInfo();
            info.menuName = "删除";
            info.menuCode = 7;
            infoList.add(info);
        }
        // With no items no dialog is shown and false is returned, so the long press is not
        // consumed.
        if (!infoList.isEmpty()) {
            mDialogMenu.setTitle(user.userName);
            mDialogMenu.setMenuDatas(infoList, getApplicationContext());
            mDialogMenu.show(getSupportFragmentManager(), "dialog");
        }
        return !infoList.isEmpty();
    }

    /**
     * Only messages with a nonzero fakeId are deleted, from both the manager's store and the
     * adapter.
     */
    private void deleteFailMsg(DChatMsg fakeMsg) {
        if (fakeMsg.fakeId != 0) {
            app.getGroupChatManager().deleteFakeMsg(fakeMsg.fakeId);
            mAdapter.removeMsg(fakeMsg);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the voice button starts recording and shows the overlay. Returning true
        // consumes the press so no click follows.
        if (v == mInputVoice) {
            mInput = true;
            startRecorder();
            mAudioRecorderView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the text field hides the operate panel. Returning false lets the normal focus
        // and keyboard handling go on.
        if (v == mInputEt) {
            mChatOperatePanel.setVisibility(View.GONE);
        } else {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // Release ends a recording only if the long press started one. The file is
                    // dropped if cancel was armed or less than one second was recorded, and sent
                    // otherwise.
                    if (v == mInputVoice && mInput) {
                        mInput = false;
                        stopRecorder();
                        mAudioRecorderView.setVisibility(View.GONE);
                        if (isCancel) {
                            // 取消发送直接删除文件
                            FileSystemManager.abandonAudioMsg();
                        } else {
                            if (mAudioTimer < 1) {
                                FileSystemManager.abandonAudioMsg();
                                Toast.makeText(getApplicationContext(),
                                        "时间过短取消发送", Toast.LENGTH_SHORT).show();
                            } else {
                                sendAudioMsg();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Absolute touch offsets are tested against a box built from the inherited
                    // sizes. For example, listViewHeight 1000, viewY 300 and viewHeight 200 give
                    // 500 < offY < 700, and offX must lie between viewX and viewX + viewWidth.
                    // Inside the box cancel is armed.
                    offX = Math.abs(event.getX());
                    offY = Math.abs(event.getY());
                    float lastBottom = listViewHeight - viewY - viewHeight;
                    float lastTop = listViewHeight - viewY;
                    float lastLeft = viewX;
                    float lastRight = viewX + viewWidth;
                    if (offY < lastTop && offY > lastBottom
                            && offX < lastRight && offX > lastLeft) {
                        setAudioRecorder(true);
                    } else {
                        setAudioRecorder(false);
                    }
                    break;
                default:
                    break;
            }
        }
        // Returning false keeps long-press detection working on the voice button.
        return false;
    }

    /**
     * The icon and flag change only when the cancel state flips, so repeated move events do not
     * reset the image.
     */
    private void setAudioRecorder(boolean cancel) {
        if (cancel != isCancel) {
            if (cancel) {
                mAudioIcon.setImageResource(R.drawable.mic_cancel);
                isCancel = cancel;
            } else {
                mAudioIcon.setImageResource(R.drawable.mic_1);
                isCancel = cancel;
            }
        }
    }

    private void onClickVoice() {
        // Switching to voice hides the keyboard and the operate panel. Switching back only
        // restores the text field.
        if (inputMode == 0) // 语音输入
        {
            inputMode = 1;
            mBtnVoice.setImageResource(R.drawable.wz_bar_btn_text_selector);
            mInputEt.setVisibility(View.GONE);
            mInputVoice.setVisibility(View.VISIBLE);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    mInputEt.getWindowToken(), 0);
            mChatOperatePanel.setVisibility(View.GONE);
        } else // 文字输入
        {
            inputMode = 0;
            mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
            mInputEt.setVisibility(View.VISIBLE);
            mInputVoice.setVisibility(View.GONE);
        }
    }

    private void onClickSend() {
        // The check uses trimmed text but the untrimmed text is sent. The manager returns a local
        // message that shows at once and is later replaced when the send broadcast arrives.
        if (!mInputEt.getText().toString().trim().isEmpty()) {
            DChatMsg msg = app.getIMManager().sendGroupChatMessage(mGroupId,
                    mInputEt.getText().toString());
            mAdapter.addMsg(msg);
            mAdapter.notifyDataSetChanged();
            mInputEt.setText("");
            toListBottom();
        }else {
            Toast.makeText(this,"无可发送的内容",Toast.LENGTH_SHORT).show();
        }
    }

    private void resendMsg(DChatMsg chatMsg) {
        // The state is set to -1 and the time to the current second before the adapter and the
        // manager get the message again.
        chatMsg.msgState = -1;
        chatMsg.msgTime = UtilsTime.getCurrentTimeInSecond();
        mAdapter.resendMsg(chatMsg);
        toListBottom();
        app.getIMManager().resendGroupChatMessage(chatMsg);
    }
    
    private void onClickEmo() {

    }

    /**
     * The operate panel is toggled. Opening it hides the keyboard and forces text mode so that the
     * panel and the voice button never show together.
     */
    private void onClickAdd() {
        if (mChatOperatePanel.getVisibility() == View.VISIBLE) {
            mChatOperatePanel.setVisibility(View.GONE);
        } else {
            // 隐藏软件盘
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    mInputEt.getWindowToken(), 0);
            mChatOperatePanel.setVisibility(View.VISIBLE);
            inputMode = 0;
            mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
            mInputEt.setVisibility(View.VISIBLE);
            mInputVoice.setVisibility(View.GONE);
        }
    }
    
    private void toListBottom() {
        // Selecting the position equal to the item count brings the newest rows into view.
        mListView.setSelection(mAdapter.getCount());
    }

    /**
     * The temporary recording is read fully into memory. A missing file or a read error leaves
     * content null and shows a retry toast. Otherwise the bytes are sent with the recorded
     * duration.
     */
    private void sendAudioMsg() {
        File file = FileSystemManager.getTempAudioFile();
        byte[] content = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            content = UtilsFile.toByteArray(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (content != null) {
            DChatMsg msg = app.getIMManager().sendGroupChatMessage(mGroupId,
                    content, mAudioTimer);
            mAdapter.addMsg(msg);
            mAdapter.notifyDataSetChanged();
            toListBottom();
        } else {
            Toast.makeText(app.getApplicationContext(), "录音失败再来一次吧", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    @Override
    protected void sendMsgUserCard(DUser userCard) {
        // The card user is attached locally so the row renders before the server echo. The
        // receiver attaches it again when the confirmed card id matches.
        DChatMsg msg = app.getIMManager().sendGroupChatMessage(mGroupId, userCard.userId);
        msg.msgCard = userCard;
        mAdapter.addMsg(msg);
        mAdapter.notifyDataSetChanged();
        toListBottom();
    }
    
    @Override
    protected void sendMsgImage(Bitmap bitmap, String imageLocalPath) {
        // The decoded bitmap and its local path go to the manager, and the returned local message
        // is shown at once.
        DChatMsg msg = app.getIMManager().sendGroupChatMessage(mGroupId, bitmap, imageLocalPath);
        mAdapter.addMsg(msg);
        mAdapter.notifyDataSetChanged();
        toListBottom();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For requestCode 0 the confirmed message replaces its local copy through updateMsg.
            // For requestCode 1 the row with the given fake id is marked failed and the reason is
            // shown. A missing code of -1 does nothing.
            if (action.equals("local_broadcast_sendGroupMsg")) {
                int requestCode = intent.getIntExtra("requestCode", -1);
                switch (requestCode) {
                    case 0:
                        MGroupChatMsg groupMsg = (MGroupChatMsg) intent
                                .getSerializableExtra("groupMsg");
                        if (groupMsg != null) {
                            DChatMsg chatMsg = groupMsg.toDChatMsg();
                            if (chatMsg.msgType == 2 && userCard != null && chatMsg.msgCardId == userCard.userId) {
                                chatMsg.msgCard = userCard;
                            }
                            mAdapter.updateMsg(chatMsg);
                            mListView.setSelection(mAdapter.getCount());
                        }
                        break;
                    case 1:
                        int groupMsgFakeId = intent.getIntExtra("groupMsgFakeId",
                                -1);
                        String failMsg = intent.getStringExtra("failMsg");
                        Toast.makeText(app.getApplicationContext(),
                                        "消息发送失败:" + failMsg, Toast.LENGTH_SHORT)
                                .show();
                        mAdapter.sendFailMsg(groupMsgFakeId);
                        break;

                    default:
                        break;
                }
            } else if (action.equals("local_broadcast_leaveGroup")) {
                // The screen closes only when the group being left is the one shown here.
                long leaveGroupId = intent.getLongExtra("leaveGroupId", 0);
                if (leaveGroupId == mGroupId) {
                    ActivityGroupChat.this.finish();
                }
            } else if ("local_broadcast_updateGroupChat".equals(action)) {
                // A matching updated group replaces the cached one, retitles the screen and
                // redraws the rows.
                DGroupChat groupChat = intent.getParcelableExtra("groupChat");
                if (groupChat != null) {
                    if (groupChat.groupId == ActivityGroupChat.this.mGroupId) {
                        ActivityGroupChat.this.mGroupChat = groupChat;
                        ActivityGroupChat.this.mPageTitle
                                .setTitleName(ActivityGroupChat.this.mGroupChat.groupName);
                        ActivityGroupChat.this.mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals("local_broadcast_selectPic")) {
                // The selected image is decoded on a background thread to the given size and then
                // posted to the main thread. A null bitmap ends the work, and the send is skipped
                // if onDestroy has already nulled the adapter.
                new Thread(){
                    @Override
                    public void run() {
                        final String imagePath = intent.getStringExtra("imagePath");
                        int width = intent.getIntExtra("imageWidth",0);
                        int height = intent.getIntExtra("imageHeight",0);
                        final Bitmap bitmap = ImageFetcher.fetcherLocalImage(imagePath,width,height);
                        if (bitmap != null) {
                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        sendMsgImage(bitmap,imagePath);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            } else if ("local_broadcast_updateGroupName".equals(action)) {
                // A missing id reads as -1. When the id matches, the cached group name and the
                // title are updated, and the title is set even if the group object is still null.
                long groupId = intent.getLongExtra("groupId", -1);
                String groupName = intent.getStringExtra("groupName");
                if (groupId == mGroupId) {
                    if (mGroupChat != null) {
                        mGroupChat.groupName = groupName;
                    }
                    mPageTitle.setTitleName(groupName);
                }
            }
        }
    };

    /**
     * A push for this group requests everything after the newest shown sequence, and the results
     * arrive through the registered group chat callbacks. Pushes for other groups, or after
     * destroy, are ignored.
     */
    PushCallback mPushCallback = new PushCallback.Stub() {
        @Override
        public void pushGroupMsg(long groupId, int msgSize) {

            if ((mGroupChat != null ? mGroupChat.groupId : mGroupId) == groupId && mAdapter != null) {
                long seq = mAdapter.getSeqEnd();
                app.getGroupChatManager().requestLastGroupMessage(groupId, seq);
            }

        }
    };

}
