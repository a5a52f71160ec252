/*
 * Shows one community member as a list row. setUser keeps the DUser and fills the avatar, name and
 * position views. Tapping the avatar starts ActivityProfile with that user's id and data. The
 * views are found once in initView, so the row must be inflated before setUser or a tap can use
 * them.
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

public class UserCommunityListItemView extends RelativeLayout implements DirewolfForUser {
    private RoundedImageView mAvatar;
    private TextView mName;
    private TextView mPosition;

    /**
     * Holds the user from the latest setUser call; the avatar tap reads it, and if it is null the
     * tap is ignored.
     */
    private DUser mUser;

    /**
     * Every constructor inflates the layout and finds the child views.
     */
    public UserCommunityListItemView(Context context) {
        super(context);
        initView(context);
    }

    public UserCommunityListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserCommunityListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Attaching to this makes the inflated children direct content of the row, which the id
        // lookups rely on.
        LayoutInflater.from(context).inflate(R.layout.wz_item_community_list_user, this);

        mAvatar = (RoundedImageView) findViewById(R.id.community_list_avatar);

        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToActivity();
            }
        });

        mName = (TextView) findViewById(R.id.community_list_title);
        mPosition = (TextView) findViewById(R.id.community_list_position);
    }

    @Override
    public void setUser(DUser user) {
        mUser = user;
        // Passing null resets mUser but leaves the old avatar and text showing. For a real user,
        // gender 0 sends 411 to loadAvatar, 1 sends 412, and every other gender value sends 413.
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
            // Position is taken straight from the position field.
            mPosition.setText(user.position);
        }
    }


    /*************************************************************************
     ********                    click event                        **********
     ************************************************************************/

    private void jumpToActivity() {
        if (mUser != null) {
            Intent intent=new Intent(getContext(),ActivityProfile.class);
            // Both the id and the full DUser are passed; putExtra with an object needs DUser to be
            // Parcelable or Serializable.
            intent.putExtra("userId",mUser.userId);
            intent.putExtra("userData", mUser);
            // NEW_TASK is required when the context starting the activity is not itself an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }



}
