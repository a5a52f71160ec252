/*
 * Holds one conversation's messages and renders each one as a group notice, an own message or
 * another user's message, with text, voice length, a user card, an image or a discover card as
 * content. The list is sorted by DChatMsg's natural order on bulk add and refresh, and sent
 * messages are matched to their local copies by fakeId. Senders and discover items come from two
 * caches. A cache miss stores a placeholder, starts a fetch, and the callback swaps in the real
 * object and refreshes the list. Avatar taps on other users' messages go to the OnClickAvatar
 * listener.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.DiscoverCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DChatMsg;
import com.dordania.models.DItem;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.components.DiscoverCardView;
import com.dordania.views.components.UserCardView;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChatMsgListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Message rows; addAllMsg and refreshList sort them, while addMsg, updateMsg and resendMsg
     * insert without sorting.
     */
    private List<DChatMsg> mDatas = new ArrayList<DChatMsg>();
    /**
     * Senders by userId; may hold placeholders named "*" until their fetch returns.
     */
    private HashMap<Long, DUser> mRefUserMap = new HashMap<Long, DUser>();
    /**
     * Discover items by itemId; may hold empty placeholders that carry only the id.
     */
    private HashMap<Long, DItem> mRefItemMap = new HashMap<Long, DItem>();

    public ChatMsgListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * 末尾添加数据
     * @param chatMsg
     */
    public void addMsg(DChatMsg chatMsg) {
        // Checks the whole list for a duplicate msgSeq. Nothing is refreshed here, so callers need
        // refreshList or another notifying call before the new row appears.
        boolean isExist = false;
        for (DChatMsg data : mDatas) {
            if(data.msgSeq == chatMsg.msgSeq) {
                isExist = true;
            }
        }
        if (!isExist) {
            mDatas.add(chatMsg);
        }
    }

    /**
     * 添加所有消息
     * @param index
     * @param datas
     */
    public void addAllMsg(int index, List<DChatMsg> datas) {
        if (datas != null) {
            // -1 appends at the end; any other index inserts there, though the sort below decides
            // the final order anyway.
            if (index == -1) {
                mDatas.addAll(datas);
            } else {
                mDatas.addAll(index, datas);
            }
            Collections.sort(mDatas);
            notifyDataSetChanged();
        }
    }

    public void refreshList() {
        Collections.sort(mDatas);
        notifyDataSetChanged();
    }

    /**
     * List.remove uses equals; if the message is absent nothing is removed, but the list still
     * refreshes.
     */
    public void removeMsg(DChatMsg msg) {
        mDatas.remove(msg);
        notifyDataSetChanged();
    }

    /**
     * 消息发送完毕之后，更新界面接口
     * @param chatMsg
     */
    public void updateMsg(DChatMsg chatMsg) {
        // The index counts the entries passed before a match, so when fakeId matches, the sent message takes
        // back the exact position of its local copy. With no match it is appended.
        int index = 0;
        Iterator<DChatMsg> iterator = mDatas.iterator();
        while (iterator.hasNext()) {
            DChatMsg tmp = iterator.next();
            if (tmp.fakeId == chatMsg.fakeId) {
                iterator.remove();
                break;
            }
            index++;
        }
        mDatas.add(index, chatMsg);
        notifyDataSetChanged();
    }

    /**
     * 重新发送消息
     * @param chatMsg
     */
    public void resendMsg(DChatMsg chatMsg) {
        Iterator<DChatMsg> iterator = mDatas.iterator();
        while (iterator.hasNext()) {
            DChatMsg tmp = iterator.next();
            if (chatMsg.fakeId == tmp.fakeId) {
                iterator.remove();
                break;
            }
        }
        // The resent message is taken from its old place and always appended at the end, wherever
        // it stood before.
        mDatas.add(chatMsg);
        notifyDataSetChanged();
    }

    public void sendFailMsg(int fakeId) {
        Iterator<DChatMsg> iterator = mDatas.iterator();
        while (iterator.hasNext()) {
            DChatMsg chatMsg = iterator.next();
            if (chatMsg.fakeId == fakeId) {
                // getView draws state 1 as the failure icon and -1 as the sending icon; any other
                // value hides the state icon.
                chatMsg.msgState = 1;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void addRefUser(DUser user) {
        // Replaces any earlier entry for the same id, including a placeholder from getUser.
        mRefUserMap.put(user.userId, user);
    }

    public DUser getItemUser(int position) {
        DChatMsg chatMsg = getItem(position);
        // Returns null when the sender is not cached yet; unlike getView, this starts no fetch.
        DUser user = mRefUserMap.get(chatMsg.fromUserId);
        return user;
    }

    public void addRefItem(DItem item) {
        mRefItemMap.put(item.itemId, item);
    }

    public DItem getRefItem(int position) {
        DChatMsg chatMsg = getItem(position);
        // Like getItemUser, returns null for an uncached item and starts no fetch.
        DItem item = mRefItemMap.get(chatMsg.msgDiscoverItemId);
        return item;
    }

    /**
     * 最后一条消息的Seq
     * @return
     */
    public long getSeqEnd() {
        // Returns 0 for an empty list, otherwise the msgSeq of the last row, which is the newest
        // only while the list is sorted.
        return mDatas.isEmpty()? 0 : mDatas.get(getCount() - 1).msgSeq;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public DChatMsg getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_chat_msg_list, null);
            holder.groupMsgPanel = convertView.findViewById(R.id.chat_msg_group_msg_panel);
            holder.groupMsg = (TextView) convertView.findViewById(R.id.chat_msg_group_msg_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.chat_msg_time);
            holder.selfPanel = convertView.findViewById(R.id.chat_msg_content_panel_self);
            holder.selfAvatar = (RoundedImageView) convertView.findViewById(R.id.chat_msg_avatar_self);
            holder.selfMsgContent = (TextView) convertView.findViewById(R.id.chat_msg_content_self);
            holder.selfUserCard = (UserCardView) convertView.findViewById(R.id.chat_msg_user_card_self);
            holder.selfMsgImage = (ImageView) convertView.findViewById(R.id.chat_msg_image_self);
            holder.selfName = (TextView) convertView.findViewById(R.id.chat_msg_name_self);
            holder.selfAudioIcon = (ImageView) convertView.findViewById(R.id.chat_msg_audio_icon_self);
            holder.selfAudioTime = (TextView) convertView.findViewById(R.id.chat_msg_audio_time_self);
            holder.selfDiscoverCard = (DiscoverCardView) convertView.findViewById(R.id.chat_msg_discover_card_self);
            holder.sendState = (ImageView) convertView.findViewById(R.id.chat_msg_send_state);
            holder.otherPanel = convertView.findViewById(R.id.chat_msg_content_panel_other);
            holder.otherAvatar = (RoundedImageView) convertView.findViewById(R.id.chat_msg_avatar_other);
            holder.otherMsgContent = (TextView) convertView.findViewById(R.id.chat_msg_content_other);
            holder.otherUserCard = (UserCardView) convertView.findViewById(R.id.chat_msg_user_card_other);
            holder.otherMsgImage = (ImageView) convertView.findViewById(R.id.chat_msg_image_other);
            holder.otherName = (TextView) convertView.findViewById(R.id.chat_msg_name_other);
            holder.otherAudioIcon = (ImageView) convertView.findViewById(R.id.chat_msg_audio_icon_other);
            holder.otherAudioTime = (TextView) convertView.findViewById(R.id.chat_msg_audio_time_other);
            holder.otherDiscoverCard = (DiscoverCardView) convertView.findViewById(R.id.chat_msg_discover_card_other);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DChatMsg chatMsg = mDatas.get(position);
        holder.txtTime.setText(UtilsTime.getChatTimeDesc(chatMsg.msgTime, true));

        // 初始化一下，每次都是隐藏状态，在每一种请求下设置显示
        holder.groupMsgPanel.setVisibility(View.GONE);
        holder.otherPanel.setVisibility(View.GONE);
        holder.selfPanel.setVisibility(View.GONE);

        // After these lines user is never null, because a miss yields the "*" placeholder; that is
        // why the group branch reads user.userName directly.
        DUser user = mRefUserMap.get(chatMsg.fromUserId);
        if (user == null) {
            user = getUser(chatMsg.fromUserId);
        }

        // msgType 5 is a group notice and is checked before the sender, so even the user's own
        // notices show only the group panel.
        if (chatMsg.msgType == 5) {
            holder.groupMsgPanel.setVisibility(View.VISIBLE);
            // Type 1 builds an invite line. For example, sender "a" inviting one cached user "b"
            // and one uncached id gives "a 邀请 b,* 加入群聊"; the * turns into the real name when the
            // fetch refreshes the list.
            if (chatMsg.groupInfoMsg.msgType == 1) {
                List<Long> joinGroupUserList = chatMsg.groupInfoMsg.joinGroupUserList;
                List<String> joinUserNameList = new ArrayList<String>();
                for (Long userId : joinGroupUserList) {
                    DUser u = mRefUserMap.get(userId);
                    if (u == null) {
                        // getUser caches a placeholder at once, so later binds of this row find it
                        // and fire no second request.
                        getUser(userId);
                        joinUserNameList.add("*");
                    } else {
                        joinUserNameList.add(u.userName);
                    }
                }
                StringBuilder joinUser = new StringBuilder(user.userName);
                joinUser.append(" 邀请 ");
                joinUser.append(TextUtils.join(",", joinUserNameList));
                joinUser.append(" 加入群聊");
                holder.groupMsg.setText(joinUser.toString());
            } else {
                holder.groupMsg.setText(user.userName + " " + chatMsg.groupInfoMsg.groupInfoContent);
            }
        } else if (DordaNiaApplication.getSelf().getUserId_2() == chatMsg.fromUserId) {
            // 自己
            holder.selfPanel.setVisibility(View.VISIBLE);

            // Every content view in the own panel is hidden first and then only the one for
            // msgType is shown, because a recycled row may have shown another type.
            holder.selfMsgContent.setVisibility(View.GONE);
            holder.selfUserCard.setVisibility(View.GONE);
            holder.selfMsgImage.setVisibility(View.GONE);
            holder.selfAudioIcon.setVisibility(View.GONE);
            holder.selfAudioTime.setVisibility(View.GONE);
            holder.selfDiscoverCard.setVisibility(View.GONE);

            if(user != null){
                if (user.gender == 0) {
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.selfAvatar, 411);
                } else if (user.gender == 1) {
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.selfAvatar, 412);
                } else {
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.selfAvatar, 413);
                }
                holder.selfName.setText(user.userName);
            }
            // msgType 0 is text, 1 is voice with its duration followed by two single quotes, 2 is
            // a user card, 3 is an image and 7 is a discover card; any other type leaves all
            // content hidden.
            if (chatMsg.msgType == 0) {
                holder.selfMsgContent.setText(chatMsg.content);
                holder.selfMsgContent.setVisibility(View.VISIBLE);
            } else if (chatMsg.msgType == 1) {
                holder.selfAudioIcon.setVisibility(View.VISIBLE);
                holder.selfAudioTime.setVisibility(View.VISIBLE);
                holder.selfAudioTime.setText(chatMsg.voiceDuration + "''");
            } else if (chatMsg.msgType == 2) {
                holder.selfUserCard.setVisibility(View.VISIBLE);
                // The card's contents are requested through DireWolf with the card id; this method
                // only makes the card visible.
                DireWolf.getInstance().addUserRequest(holder.selfUserCard, chatMsg.msgCardId);
            } else if (chatMsg.msgType == 3) {
                holder.selfMsgImage.setVisibility(View.VISIBLE);
                ImageFetcher.loadIMImage(chatMsg.msgImageUrl, holder.selfMsgImage);
            } else if (chatMsg.msgType == 7) {
                holder.selfDiscoverCard.setVisibility(View.VISIBLE);
                DItem item = mRefItemMap.get(chatMsg.msgDiscoverItemId);
                if (item == null) {
                    // The long argument selects the private getItem(long) overload, which caches
                    // an empty placeholder and fetches the real item; the card is drawn from the
                    // placeholder first.
                    item = getItem(chatMsg.msgDiscoverItemId);
                }
                holder.selfDiscoverCard.setData(item);
            }

            // The send-state icon appears only on the user's own messages.
            holder.sendState.setVisibility(View.VISIBLE);
            if (chatMsg.msgState == -1) {
                holder.sendState.setImageResource(R.drawable.wz_msg_icon_sending);
            } else if (chatMsg.msgState == 1) {
                holder.sendState.setImageResource(R.drawable.wz_msg_icon_fail);
            } else {
                holder.sendState.setVisibility(View.GONE);
            }

        } else {
            // 对方
            holder.otherPanel.setVisibility(View.VISIBLE);

            holder.otherMsgContent.setVisibility(View.GONE);
            holder.otherUserCard.setVisibility(View.GONE);
            holder.otherMsgImage.setVisibility(View.GONE);
            holder.otherAudioIcon.setVisibility(View.GONE);
            holder.otherAudioTime.setVisibility(View.GONE);
            holder.otherDiscoverCard.setVisibility(View.GONE);

            // Same content dispatch as the own panel, without the send-state icon.
            if (chatMsg.msgType == 0) {
                holder.otherMsgContent.setText(chatMsg.content);
                holder.otherMsgContent.setVisibility(View.VISIBLE);
            } else if (chatMsg.msgType == 1) {
                holder.otherAudioIcon.setVisibility(View.VISIBLE);
                holder.otherAudioTime.setVisibility(View.VISIBLE);
                holder.otherAudioTime.setText(chatMsg.voiceDuration + "''");
            } else if (chatMsg.msgType == 2) {
                holder.otherUserCard.setVisibility(View.VISIBLE);
                DireWolf.getInstance().addUserRequest(holder.otherUserCard, chatMsg.msgCardId);
            } else if (chatMsg.msgType == 3) {
                holder.otherMsgImage.setVisibility(View.VISIBLE);
                ImageFetcher.loadIMImage(chatMsg.msgImageUrl, holder.otherMsgImage);
            } else if (chatMsg.msgType == 7) {
                holder.otherDiscoverCard.setVisibility(View.VISIBLE);
                DItem item = mRefItemMap.get(chatMsg.msgDiscoverItemId);
                if (item == null) {
                    item = getItem(chatMsg.msgDiscoverItemId);
                }
                holder.otherDiscoverCard.setData(item);
            }
            if (user != null) {
                // 对方没有状态
                if(user.gender == 0){
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.otherAvatar, 411);
                }else if(user.gender == 1){
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.otherAvatar, 412);
                }else{
                    ImageFetcher.loadAvatar(user.avatarUrl, holder.otherAvatar, 413);
                }
                holder.otherName.setText(user.userName);

                // A new click listener is set on every bind, so a recycled avatar reports the
                // current row's user. The listener field is read at click time, so a listener set
                // after binding still receives clicks.
                final DUser finalUser = user;
                holder.otherAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(finalUser);
                        }
                    }
                });
            }

        }

        return convertView;

    }
    /**
     * Holds both sender panels, the time label and the group notice views of one inflated row, so
     * getView can switch sides without inflating again.
     */
    public class ViewHolder {
        View selfPanel;
        RoundedImageView selfAvatar;
        TextView selfMsgContent;
        UserCardView selfUserCard;
        ImageView selfMsgImage;
        public ImageView selfAudioIcon;
        TextView selfAudioTime;
        DiscoverCardView selfDiscoverCard;
        ImageView sendState;

        View otherPanel;
        RoundedImageView otherAvatar;
        TextView otherMsgContent;
        UserCardView otherUserCard;
        ImageView otherMsgImage;
        public ImageView otherAudioIcon;
        TextView otherAudioTime;
        DiscoverCardView otherDiscoverCard;

        TextView txtTime;
        TextView selfName;
        TextView otherName;
        View groupMsgPanel;
        TextView groupMsg;
    }

    public interface OnClickAvatar {
        public void onClick(DUser user);
    }

    private OnClickAvatar listener;

    public void setListener(OnClickAvatar listener) {
        this.listener = listener;
    }

    private DUser getUser(long userId) {
        final Long requestId = userId;
        WZLog.d("request", "request user" + requestId);
        // The placeholder enters the cache before the request starts, so the map already has an
        // entry while the fetch is pending; if the fetch fails, the placeholder stays.
        final DUser tempUser = new DUser();
        tempUser.userId = requestId;
        tempUser.userName = "*";
        mRefUserMap.put(requestId, tempUser);
        DordaNiaApplication.getSelf().getUserManager().fetcherUser(requestId).register(new UserCallback.Stub() {
            @Override
            public void getUserListSucc(int reqId, List<DUser> userList) {
                // On success the first returned user replaces the placeholder and all rows
                // refresh, so names and avatars redraw.
                DUser realUser = userList.get(0);
                if (realUser != null) {
                    mRefUserMap.put(requestId, realUser);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFail(String failMsg) {}
        });
        return tempUser;
    }

    /**
     * 先返回占位条目，请求成功后刷新列表
     * @param itemId
     * @return
     */
    private DItem getItem(long itemId) {
        final Long requestId = itemId;
        WZLog.d("request", "request user" + requestId);
        final DItem tempItem = new DItem();
        tempItem.itemId = requestId;
        // An empty DItem with only the id set, cached before the fetch just like getUser's
        // placeholder.
        mRefItemMap.put(requestId, tempItem);
        DordaNiaApplication.getSelf().getDiscoveryManager().getItem(requestId).register(new DiscoverCallback.Stub() {

            @Override
            public void getItemListSucc(List<DItem> itemList) {
                // An empty result keeps the placeholder and triggers no refresh; otherwise the
                // real item is stored under its own itemId.
                if (!itemList.isEmpty()) {
                    DItem realItem = itemList.get(0);
                    mRefItemMap.put(realItem.itemId, realItem);
                    notifyDataSetChanged();
                }
            }

        });
        return tempItem;
    }
}
