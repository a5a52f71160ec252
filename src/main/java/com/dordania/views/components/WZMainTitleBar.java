/*
 * Main-screen header that wraps a ViewTitleBar and adds a drop-down menu. The inner bar's add tap
 * makes the menu panel visible and scales its list up from zero. Tapping the panel background or
 * choosing an item scales the list down and hides the panel when that ends. The menu holds one
 * entry with code 2, which opens ActivityAddUserForGroup. The show and fade animators are created
 * in onLayout, so they exist only after the first layout pass; the setters and setUser forward to
 * the inner bar.
 */
package com.dordania.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordania.R;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DUser;
import com.dordania.views.activitys.ActivityAddUserForGroup;
import com.dordania.views.adapters.MenuListAdapter;

import java.util.ArrayList;
import java.util.List;

public class WZMainTitleBar extends RelativeLayout implements DirewolfForUser {

    /**
     * Inner title bar from the inflated layout; the public setters below only pass their values to
     * it.
     */
    private ViewTitleBar mTitleBar;

    private View mContentPanel;
    private ListView mList;

    private ObjectAnimator mShowAnimator;
    private ObjectAnimator mFadeAnimator;//消失的动画


    private MenuListAdapter mAdapter;
    /**
     * Backing list given to the adapter in init, where its single entry is added.
     */
    private List<DMenuInfo> menuInfoList=new ArrayList<DMenuInfo>();


    /**
     * Only the three-argument constructor inflates the layout and wires listeners; this one leaves
     * every view field null.
     */
    public WZMainTitleBar(Context context) {
        super(context);
    }

    public WZMainTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WZMainTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation must come first: initView looks up the children, and init needs them to attach
        // listeners.
        LayoutInflater.from(context).inflate(R.layout.wz_layout_title_bar, this);
        initView();
        init();
    }

    private void initView() {
        mTitleBar = (ViewTitleBar) findViewById(R.id.main_title_bar);
        mContentPanel = findViewById(R.id.main_title_select_panel);
        mList = (ListView) findViewById(R.id.main_title_select_list);
        mAdapter = new MenuListAdapter(getContext());
        mList.setAdapter(mAdapter);
    }

    private void init() {
        mContentPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mFadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The panel is hidden only when the fade ends, so it stays visible while
                        // the list shrinks over 300 ms.
                        mContentPanel.setVisibility(GONE);
                    }
                });
                mFadeAnimator.start();
            }
        });
        mTitleBar.setClickTitleAddListener(new ViewTitleBar.IClickTitle() {
            @Override
            public void onClick() {
                // The panel is made visible before the list grows: scale starts at 0 and reaches
                // full size over 500 ms.
                mContentPanel.setVisibility(View.VISIBLE);
                mShowAnimator.start();
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mFadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mContentPanel.setVisibility(GONE);
                    }
                });
                mFadeAnimator.start();
                // The tapped entry is read from the adapter by position, and its menuCode picks
                // the action; the activity starts while the fade is still running.
                DMenuInfo info = (DMenuInfo) mAdapter.getItem(position);

                onAddUserForGroup(info.menuCode);

            }
        });

        // The one menu entry; code 2 is the value onAddUserForGroup checks before opening
        // ActivityAddUserForGroup.
        DMenuInfo info=new DMenuInfo();
        info.menuName="创建群聊";
        info.menuCode=2;
        menuInfoList.add(info);

        mAdapter.setData(menuInfoList);
    }






    /**
     * The animators are rebuilt on every layout so the pivot follows the list's current width.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final float px = mList.getX();

        // The pivot has equal start and end values, so it stays fixed 20 px in from the list's
        // right edge at its top; a list 300 px wide pivots at x = 280, y = 0, and scaling grows
        // toward that top-right point.
        PropertyValuesHolder pivotX = PropertyValuesHolder.ofFloat("pivotX", mList.getWidth() - 20, mList.getWidth() - 20);
        PropertyValuesHolder pivotY = PropertyValuesHolder.ofFloat("pivotY", 0, 0);
        PropertyValuesHolder scaleShowX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder scaleShowY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        PropertyValuesHolder scaleFadeX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
        PropertyValuesHolder scaleFadeY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);

        // Both animators share the pivot holders and differ only in scale direction, 0 to 1 for
        // show and 1 to 0 for fade.
        mShowAnimator = ObjectAnimator.ofPropertyValuesHolder(mList, pivotX, pivotY, scaleShowX,
                scaleShowY);

        mFadeAnimator = ObjectAnimator.ofPropertyValuesHolder(mList, pivotX, pivotY, scaleFadeX,
                scaleFadeY);

        mFadeAnimator.setDuration(300);
        mShowAnimator.setDuration(500);
    }

    private void onAddUserForGroup(int menuCode){
        // Any menu code other than 2 does nothing.
        if(menuCode== 2){
            // The Intent is built with the application context but started through getContext().
            getContext().startActivity(new Intent(getContext().getApplicationContext(), ActivityAddUserForGroup.class));
        }
    }

    /*************************************************************************
     ********                    view draw                        ************
     ************************************************************************/
    public void setNickName(String nickName) {
        mTitleBar.setNickName(nickName);
    }

    public void setAvatar(String avatarUrl) {
        mTitleBar.setAvatarUrl(avatarUrl);
    }

    public void setAvatar(int resourceId){
        mTitleBar.setAvatar(resourceId);
    }

    public void setClickTitleAvatarListener(ViewTitleBar.IClickTitle listener) {
        mTitleBar.setClickTitleAvatarListener(listener);
    }

    @Override
    public void setUser(DUser user) {
        // The user must not be null, since both fields are read directly; the URL goes through the
        // inner bar's ImageFetcher load.
        setAvatar(user.avatarUrl);
        setNickName(user.userName);
    }
}
