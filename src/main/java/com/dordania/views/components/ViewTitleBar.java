/*
 * Title bar with an avatar, a nickname and three action icons. Search and more open ActivitySearch
 * and ActivitySetting directly. Avatar and add taps go to IClickTitle listeners set by the owner,
 * and the add listener runs only after a 200 ms quarter-turn of the add icon. A local broadcast
 * receiver reloads the avatar from a URL in the intent. It is registered in initView and on
 * attach, and removed on detach or by recycle().
 */
package com.dordania.views.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.activitys.ActivitySearch;
import com.dordania.views.activitys.ActivitySetting;

public class ViewTitleBar extends RelativeLayout {

    private ImageView mAvatar;
    private TextView mNickName;

    /**
     * Set in initView and used as the starting context for the search and settings activities.
     */
    private Context mContext;
    /**
     * Last values given to the setters; only the views read them.
     */
    private String nickName;
    private String avatarUrl;
    /**
     * Built once and reused for every add tap; fillAfter leaves the icon at -90 degrees after the
     * first run, so later taps start again from 0.
     */
    private RotateAnimation rotateAnimation;

    /**
     * These listeners belong to this bar only; setting one does not affect other bars.
     */
    public ViewTitleBar.IClickTitle clickTitleAvatarListener;
    public ViewTitleBar.IClickTitle clickTitleAddListener;

    /**
     * This constructor does not call initView, so no layout is inflated, no receiver is
     * registered, and the view fields stay null.
     */
    public ViewTitleBar(Context context) {
        super(context);
    }

    public ViewTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.wz_title_bar, this);

        mAvatar = (ImageView) findViewById(R.id.title_img_avatar);
        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAvatar();
            }
        });

        mNickName = (TextView) findViewById(R.id.title_txt_nick_name);

        ImageView mSearchItem = (ImageView) findViewById(R.id.title_img_search_item);
        mSearchItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSearchItem();
            }
        });
        ImageView mAddItem = (ImageView) findViewById(R.id.title_img_add_new_item);
        mAddItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddItem(view);
            }
        });

        ImageView mMoreItem = (ImageView) findViewById(R.id.title_img_more_item);
        mMoreItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMoreItem();
            }
        });

        Interpolator interpolator = new LinearInterpolator();
        // Turns 0 to -90 degrees, which is counter-clockwise, around the icon's centre (0.5 of its
        // own width and height).
        rotateAnimation = new RotateAnimation(
                0.0f, -90.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setInterpolator(interpolator);
        rotateAnimation.setDuration(200);
        rotateAnimation.setFillAfter(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction("local_broadcast_updateAvatar");
        // The manager holds the receiver, and through it this view, until it is detached from
        // the window or recycle() unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        mNickName.setText(this.nickName);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        // Each call starts a new load through ImageFetcher; the broadcast receiver also comes
        // through here.
        ImageFetcher.loadAvatarImage(this.avatarUrl, mAvatar);
    }

    public void setAvatar(int resourceId) {
        // Shows a local drawable at once without ImageFetcher; a later setAvatarUrl call or
        // broadcast replaces it.
        mAvatar.setImageResource(resourceId);
    }

    public void setClickTitleAvatarListener(IClickTitle listener) {
        clickTitleAvatarListener = listener;
    }

    public void setClickTitleAddListener(IClickTitle listener) {
        clickTitleAddListener = listener;
    }


    /*************************************************************************
     ********                    click event                        **********
     ************************************************************************/

    private void onClickAvatar() {
        if (clickTitleAvatarListener != null) {
            clickTitleAvatarListener.onClick();
        }
    }

    private void onClickSearchItem() {
        Intent intent = new Intent(mContext, ActivitySearch.class);
        mContext.startActivity(intent);

    }

    private void onClickAddItem(View v) {
        // The listener is replaced on each tap before the animation's first frame, so the add
        // callback runs once per tap when the 200 ms turn ends. Without an animation, the callback
        // runs at once.
        if(rotateAnimation!=null){
            v.startAnimation(rotateAnimation);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (clickTitleAddListener != null) {
                        clickTitleAddListener.onClick();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else if (clickTitleAddListener != null) {
            clickTitleAddListener.onClick();
        }

    }

    private void onClickMoreItem() {
        Intent intent = new Intent(mContext, ActivitySetting.class);
        mContext.startActivity(intent);
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the filter admits only this one.
            if (intent.getAction().equals("local_broadcast_updateAvatar")) {
                String avatarUrl = intent.getStringExtra("avatarUrl");
                // Empty or missing URLs are ignored, so the current avatar stays.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    setAvatarUrl(avatarUrl);
                }
            }
        }
    };


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Unregistering first leaves one registration, even though initView already registered the
        // receiver before the bar was attached.
        manager.unregisterReceiver(receiver);
        manager.registerReceiver(receiver, new IntentFilter("local_broadcast_updateAvatar"));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before super so that no broadcast reaches a detached bar.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    /**
     * Call when the bar is discarded. Registration happens in the constructor and on attach; it
     * is undone here and on detach.
     */
    public void recycle() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * Callback with no arguments used for both avatar and add taps; each bar keeps its own
     * instance in a separate field.
     */
    public interface IClickTitle {
        void onClick();
    }
}
