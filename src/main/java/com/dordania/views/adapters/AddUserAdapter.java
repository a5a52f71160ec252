/*
 * Backs a list of users to pick from when adding people. Each row shows avatar, name and
 * description, plus an icon in one of three states, checked in order: already added (id in
 * hasUserIdList), picked (user in mSelectedUsers), or neither. The caller hands in both lists and
 * the adapter keeps references to them, so changes the caller makes show up on the next
 * notifyDataSetChanged. getUserItem lets click handling tell already-added users apart from
 * selectable ones.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AddUserAdapter extends BaseAdapter {

    /**
     * Ids of users already added; hasUser treats null as an empty list.
     */
    private List<Long> hasUserIdList;
    private Context mContext;
    private List<DUser> mDatas = new ArrayList<>();
    /**
     * Users the caller currently has picked; selectedUser matches them by userId, not by object
     * identity.
     */
    private List<DUser> mSelectedUsers;

    /**
     * 外部必须调用这个函数，对数据初始化
     * @param selectedUsers
     */
    public void setSelectedUsers(List<DUser> selectedUsers) {
        this.mSelectedUsers = selectedUsers;
    }

    /**
     * 外部必须调用这个函数，对数据初始化
     * @param hasUserIdList
     */
    public void setHasUserIdList(List<Long> hasUserIdList) {
        this.hasUserIdList = hasUserIdList;
    }

    public AddUserAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Copies the given users into the adapter's own list and replaces the old rows; a null
     * argument keeps the current rows and triggers no refresh.
     */
    public void setData(List<DUser> datas) {
        if (datas != null) {
            mDatas.clear();
            mDatas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public DUser getItem(int position) {
        return mDatas.get(position);
    }

    /**已经加入则认为是无效条目*/
    public DUser getUserItem(int position)
    {
        // Callers get null back for such users and must check for it before treating the row as
        // selectable.
        DUser tmp = mDatas.get(position);

        if (hasUser(tmp.userId))
        {
            tmp = null;
        }

        return tmp;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_add_user, null);
            mViewHolder = new ViewHolder();
            mViewHolder.avatar = (RoundedImageView) convertView.findViewById(R.id.add_user_avatar);
            mViewHolder.nickName = (TextView) convertView.findViewById(R.id.add_user_name);
            mViewHolder.userDecs = (TextView) convertView.findViewById(R.id.add_user_decs);
            mViewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.add_user_select);
            // The holder is stored as the tag so a recycled row can skip the findViewById lookups.
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        final DUser data = getItem(position);
        // The third argument to loadAvatar depends on gender: 0 passes 411, 1 passes 412, and any
        // other value passes 413.
        if (data.gender == 0) {
            ImageFetcher.loadAvatar(data.avatarUrl, mViewHolder.avatar, 411);
        } else if (data.gender == 1) {
            ImageFetcher.loadAvatar(data.avatarUrl, mViewHolder.avatar, 412);
        } else {
            ImageFetcher.loadAvatar(data.avatarUrl, mViewHolder.avatar, 413);
        }
        mViewHolder.nickName.setText(data.userName);
        mViewHolder.userDecs.setText(data.orgDes);

        try {

            if (mSelectedUsers == null)
            {
                throw new Exception("没有初始化 mSelectedUsers");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Already-added takes priority over selected, so a user in both lists shows the pressed
        // icon.
        if (hasUser(data.userId))
        {
            mViewHolder.selectIcon.setImageResource(R.drawable.wz_icon_select_press);
        }else if (selectedUser(data.userId))
        {
            mViewHolder.selectIcon.setImageResource(R.drawable.wz_icon_select_selector);
        }else
        {
            mViewHolder.selectIcon.setImageResource(R.drawable.wz_icon_unselect_selector);
        }

        return convertView;
    }

    /**
     * Linear scan over hasUserIdList, run once per row bind.
     */
    private boolean hasUser(long userId)
    {
        boolean rst = false;

        if (hasUserIdList != null)
        {
            for (Long id : hasUserIdList ) {
                // The boxed Long is unboxed here, so ids are compared by value, not by reference.
                if (id == userId)
                {
                    rst = true;
                    break;
                }
            }
        }

        return rst;
    }

    private boolean selectedUser(long userId)
    {
        boolean rst = false;

        if (mSelectedUsers != null)
        {
            for (DUser id : mSelectedUsers ) {
                // Matches on userId, so a different DUser instance with the same id still counts
                // as selected.
                if (id.userId == userId)
                {
                    rst = true;
                    break;
                }
            }
        }

        return rst;
    }

    class ViewHolder {
        RoundedImageView avatar;
        TextView nickName;
        TextView userDecs;
        ImageView selectIcon;
    }
}
