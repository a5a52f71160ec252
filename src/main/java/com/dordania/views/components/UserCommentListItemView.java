/*
 * Shows one comment author as a list row: setUser stores the DUser and fills the avatar, name and
 * position views, and a tap on the avatar opens ActivityProfile for the stored user. initView
 * looks up the child views once, so every constructor must run it before setUser or the click
 * handler use them.
 */
package com.dordania.views.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.roundedimageview.RoundedImageView;

public class UserCommentListItemView extends RelativeLayout implements DirewolfForUser {
    private RoundedImageView mAvatar;
    private TextView mName;
    private TextView mPosition;

    /**
     * Last user given to setUser, read again when the avatar is tapped; null makes the tap do
     * nothing.
     */
    private DUser mUser;

    /**
     * Every constructor inflates the layout and looks up the child views.
     */
    public UserCommentListItemView(Context context) {
        super(context);
        initView(context);
    }

    public UserCommentListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserCommentListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated children to this layout, so findViewById
        // below searches them.
        LayoutInflater.from(context).inflate(R.layout.wz_item_comment_list_user, this);

        mAvatar = (RoundedImageView) findViewById(R.id.comment_list_avatar);

        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToActivity();
            }
        });

        mName = (TextView) findViewById(R.id.comment_list_title);
        mPosition = (TextView) findViewById(R.id.comment_list_position);
    }

    @Override
    public void setUser(DUser user) {
        mUser = user;
        // A null user still replaces mUser, but the views keep whatever they showed before. The
        // third loadAvatar argument is chosen by gender: 0 gives 411, 1 gives 412, and any other
        // value gives 413.
        if (user != null) {
            // default avatar depends on gender
            if(user.gender==0){
                ImageFetcher.loadAvatar(user.avatarUrl,mAvatar,411);
            }else if(user.gender==1){
                ImageFetcher.loadAvatar(user.avatarUrl,mAvatar,412);
            }else {
                ImageFetcher.loadAvatar(user.avatarUrl,mAvatar,413);
            }
            mName.setText(user.userName);
            // Position text comes from getOrgPos(), not from a raw field.
            mPosition.setText(user.getOrgPos());
        }
    }


    /*************************************************************************
     ********                    click event                        **********
     ************************************************************************/

    private void jumpToActivity() {
        if (mUser != null) {
            // mUser is read at tap time, so the profile opened is always the user set most
            // recently.
            Intent intent=new Intent(getContext(),ActivityProfile.class);
            intent.putExtra("userId",mUser.userId);
            // The whole DUser goes in as an extra, which requires it to be Parcelable or
            // Serializable; userId is also sent on its own.
            intent.putExtra("userData", mUser);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when getContext() is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }



}
