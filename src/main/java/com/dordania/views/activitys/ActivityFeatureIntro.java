/*
 * Plays a two-page feature introduction: a ViewPager shows two inflated pages, and each page has a
 * Director that plays a chain of three ObjectAnimators on three of its views. init fills
 * propertyMap with PropertyValuesHolder presets. initView then builds the pages, the adapter, the
 * page-change listener and the Directors, whose callbacks read those presets, so init must run
 * before initView. Selecting a page restarts that page's Director and marks the matching indicator
 * view as selected. Within a chain, end listeners link the steps: the end of step 0 reveals and
 * starts step 1, and the end of step 1 reveals and starts step 2. Both the skip button and the
 * second page's experience button lead to onClickBack.
 */
package com.dordania.views.activitys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dordania.R;
import com.dordania.views.adapters.FeatureAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityFeatureIntro extends ActivityBase implements View.OnClickListener
{
    protected ViewPager new_features = null;
    protected ViewGroup pageView_0 = null;
    protected ViewGroup pageView_1 = null;
    protected ViewGroup pageView_2 = null;
    protected ViewGroup pageView_3 = null;
    protected FeatureAdapter featureAdapter = null;
    /**
     * Indicator views, one per page; index i is selected only while page i is the selected page.
     */
    protected View[] indicates = null;
    /**
     * One Director per page, in the same order as the adapter's page list, so onPageSelected can
     * index it by position.
     */
    protected Director[] directors = null;
    /**
     * Animation presets keyed by name. Keys ending in _1_0 run from 1 to 0, the others as their
     * values say. The same holder objects are handed to several animators across both pages.
     */
    protected Map<String, PropertyValuesHolder> propertyMap = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.wz_main_feature_new);
        
        // init has to come before initView. The Director constructors in initView call their
        // callbacks at once, and those callbacks read propertyMap; with the map still null they
        // would throw there.
        init();
        initView();
    }
    
    @Override
    protected void init() {
        // Each entry names the target property with its start and end values. For example,
        // "translationX" moves a view from 200 px left of its laid-out place back to it, and
        // "phone_translationY" drops a view from 1000 px above.
        propertyMap = new HashMap<String, PropertyValuesHolder>();
        propertyMap.put("scaleX",
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f));
        propertyMap.put("scaleY",
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
        propertyMap.put("scaleX_1_0",
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f));
        propertyMap.put("scaleY_1_0",
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
        propertyMap.put("alpha",
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        propertyMap.put("phone_translationY",
                PropertyValuesHolder.ofFloat("translationY", -1000f, 0f));
        propertyMap.put("translationY",
                PropertyValuesHolder.ofFloat("translationY", 300f,0f));
        propertyMap.put("translationX",
                PropertyValuesHolder.ofFloat("translationX", -200f,0f));
    }

    @Override
    protected void initView() {
        this.findViewById(R.id.btn_skip).setOnClickListener(this);
        
        // Two indicators for two pages; only the first starts selected, to match the pager's
        // initial page 0.
        indicates = new View[] {
                this.findViewById(R.id.indicate_0),
                this.findViewById(R.id.indicate_1) };
        indicates[0].setSelected(true);
        
        new_features = (ViewPager) this
                .findViewById(R.id.new_features);
        
        LayoutInflater inflate = LayoutInflater
                .from(ActivityFeatureIntro.this);
        // Passing false inflates against the pager's layout params without attaching the view to
        // the pager here.
        pageView_0 = (ViewGroup) inflate.inflate(
                R.layout.wz_feature_page_grade, new_features,
                false);
        pageView_1 = (ViewGroup) inflate.inflate(
                R.layout.wz_feature_page_community_comment,
                new_features, false);
        
        pageView_1.findViewById(R.id.btn_experience)
                .setOnClickListener(this);
        
        // List order sets page positions: 0 is the grade page and 1 is the comment page, matching
        // directors and indicates by index.
        List<View> pageViewList = new ArrayList<View>();
        pageViewList.add(0, pageView_0);
        pageViewList.add(1, pageView_1);
        
        featureAdapter = new FeatureAdapter(pageViewList);
        new_features.setAdapter(this.featureAdapter);
        // The listener reads directors, which is assigned only further down. Nothing in this
        // method changes the page in between, so no selection reaches the listener before
        // directors exists.
        new_features
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    
                    @Override
                    public void onPageSelected(int position) {
                        // Guards against having more pages than directors; with two pages and two
                        // directors every position passes. Restarting replays the page's chain
                        // from the beginning each time the page is reselected.
                        if (position < directors.length) {
                            directors[position].start();
                        }
                        // Example: selecting position 1 clears indicate_0 and selects indicate_1.
                        for (int i = 0; i < indicates.length; i++) {
                            if (position == i) {
                                indicates[i].setSelected(true);
                            } else {
                                indicates[i].setSelected(false);
                            }
                        }
                    }
                    
                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {
                    }
                    
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
        
        // The id order fixes the indexes the callback relies on: for page 0, index 0 is
        // phone_grade, 1 is hand_grade and 2 is scale_grade.
        directors = new Director[] {
                new Director(
                        pageView_0,
                        new int[] { R.id.phone_grade,
                                R.id.hand_grade,
                                R.id.scale_grade },
                        new InitAnimatorCallback() {
                            
                            @Override
                            public void initAnimator(
                                    final AnimationHolder holder) {
                                
                                // The listeners look up holder.animators only when they fire, so
                                // the build order inside this method does not matter; all three
                                // slots must be filled before Director.start runs. Step 2 slides
                                // scale_grade in from 200 px left and 300 px below while it grows
                                // from zero, over 1000 ms.
                                holder.animators[2] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[2],
                                                propertyMap.get("translationX"),
                                                propertyMap.get("translationY"),
                                                propertyMap.get("scaleX"),
                                                propertyMap.get("scaleY"));
                               
                                holder.animators[2].setDuration(1000);
                                holder.animators[2]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                                // star_grade is not one of this Director's views, so
                                                // reset leaves it alone. It is hidden when step 0
                                                // starts and shown only when this final step ends.
                                                pageView_0
                                                        .findViewById(
                                                                R.id.star_grade)
                                                        .setVisibility(
                                                                View.VISIBLE);
                                            }
                                        });
                                
                                // Scales hand_grade from 1 to 0, then, with one REVERSE repeat,
                                // back to 1. That is two 1000 ms passes, so 2000 ms go by before
                                // the end listener fires and step 2 begins.
                                holder.animators[1] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[1],
                                                propertyMap.get("scaleX_1_0"),
                                                propertyMap.get("scaleY_1_0"));
                                holder.animators[1]
                                        .setRepeatCount(1);
                                holder.animators[1]
                                        .setRepeatMode(ValueAnimator.REVERSE);
                                holder.animators[1]
                                        .setDuration(1000);
                                holder.animators[1]
                                        .setInterpolator(new AccelerateDecelerateInterpolator());
                                holder.animators[1]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                                holder.aniViews[2]
                                                        .setVisibility(View.VISIBLE);
                                                holder.animators[2]
                                                        .start();
                                            }
                                        });
                                
                                // Step 0 drops phone_grade from 1000 px above its place in 300 ms;
                                // Director.start makes the view visible and starts this animator.
                                holder.animators[0] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[0],
                                                propertyMap.get("phone_translationY"));
                                holder.animators[0]
                                        .setDuration(300);
                                holder.animators[0]
                                        .setInterpolator(new AccelerateDecelerateInterpolator());
                                holder.animators[0]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(
                                                    Animator animation) {
                                                super.onAnimationStart(animation);
                                                // Hiding star_grade at the start undoes the reveal
                                                // left by an earlier run, since reset does not touch
                                                // it.
                                                pageView_0
                                                        .findViewById(
                                                                R.id.star_grade)
                                                        .setVisibility(
                                                                View.INVISIBLE);
                                            }
                                            
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                                // Views after step 0 stay invisible from reset until
                                                // their own step begins, so each one appears just as
                                                // its animation starts.
                                                holder.aniViews[1]
                                                        .setVisibility(View.VISIBLE);
                                                holder.animators[1]
                                                        .start();
                                            }
                                        });
                            }
                        }),
                new Director(pageView_1, new int[] {
                        R.id.phone_comment, R.id.scale_comment,
                        R.id.community_write_comment },
                        new InitAnimatorCallback() {
                            
                            // Page 1 chain: phone_comment drops in, scale_comment slides and grows
                            // in, then community_write_comment grows from zero. The last step's
                            // end listener only calls super and triggers nothing further.
                            @Override
                            public void initAnimator(
                                    final AnimationHolder holder) {
                                holder.animators[2] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[2],
                                                propertyMap.get("scaleX"),
                                                propertyMap.get("scaleY"));
                                holder.animators[2]
                                        .setDuration(1000);
                                holder.animators[2]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                            }
                                        });
                                
                                holder.animators[1] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[1],
                                                propertyMap.get("translationX"),
                                                propertyMap.get("translationY"),
                                                propertyMap.get("scaleX"),
                                                propertyMap.get("scaleY"));
                                holder.animators[1]
                                        .setDuration(1000);
                                holder.animators[1]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                                holder.aniViews[2]
                                                        .setVisibility(View.VISIBLE);
                                                holder.animators[2]
                                                        .start();
                                            }
                                        });
                                // ObjectAnimator.setDuration returns the animator itself, so it
                                // can be chained onto the factory call.
                                holder.animators[0] = ObjectAnimator
                                        .ofPropertyValuesHolder(
                                                holder.aniViews[0],
                                                propertyMap.get("phone_translationY"))
                                        .setDuration(300);
                                holder.animators[0]
                                        .setInterpolator(new AccelerateDecelerateInterpolator());
                                holder.animators[0]
                                        .addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(
                                                    Animator animation) {
                                                super.onAnimationEnd(animation);
                                                holder.aniViews[1]
                                                        .setVisibility(View.VISIBLE);
                                                holder.animators[1]
                                                        .start();
                                            }
                                        });
                            }
                        }) };
        // Page 0 is the page shown first, so its chain is started here; the listener only restarts
        // chains on page changes.
        directors[0].start();
    }
    
    /**
     * Holds one page's animated views and their animators, indexed alike, and replays the chain
     * from a hidden state.
     */
    private class Director {
        protected View pageView = null;
        protected View[] aniViews = null;
        protected ObjectAnimator[] animators = null;
        /**
         * Set true only once init has filled the view and animator arrays. With null or empty ids
         * it stays false, and reset and start then do nothing.
         */
        protected boolean isAniViewsOK = false;
        
        public Director(View pageView, int[] ids,
                InitAnimatorCallback callback) {
            this.pageView = pageView;
            init(ids, callback);
        }
        
        /**
         * Looks up each id inside pageView, then hands the arrays to the callback through an
         * AnimationHolder. The holder refers to the same array objects, so animators the callback
         * stores land in this Director's animators.
         */
        protected void init(int[] ids,
                InitAnimatorCallback callback) {
            if (ids == null || ids.length <= 0) {
                return;
            }
            
            this.aniViews = new View[ids.length];
            for (int i = 0; i < ids.length; i++) {
                aniViews[i] = pageView.findViewById(ids[i]);
            }
            
            isAniViewsOK = true;
            
            this.animators = new ObjectAnimator[ids.length];
            
            AnimationHolder holder = new AnimationHolder(this.aniViews,
                    this.animators, ids);
            
            // The callback has to fill every animator slot, because start cancels each animator
            // and starts slot 0.
            if (callback != null) {
                callback.initAnimator(holder);
            }
        }
        
        /**
         * Hides every animated view so the chain can reveal them one at a time.
         */
        protected void reset() {
            if (isAniViewsOK) {
                for (View view : aniViews) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        protected void start() {
            // Cancel in chain order. An end listener that starts the next step is followed by
            // the cancel of that step, so nothing from an earlier run is left playing.
            if (isAniViewsOK) {
                for (ObjectAnimator animator : animators) {
                    animator.cancel();
                }
            }
            // reset runs after the cancels. Cancelling a running animator also fires its end
            // listener, which makes the next view visible, and reset hides it again.
            reset();
            if (isAniViewsOK) {
                // Only the first view is shown; the others wait for the end listener of the step
                // before them.
                this.aniViews[0].setVisibility(View.VISIBLE);
                this.animators[0].start();
            }
        }
    }
    
    /**
     * Passes the Director's arrays to the callback; ids is stored alongside them but neither
     * callback here reads it.
     */
    private class AnimationHolder {
        public View[] aniViews = null;
        public ObjectAnimator[] animators = null;
        public int[] ids = null;
        
        public AnimationHolder(View[] aniViews,
                ObjectAnimator[] animators, int[] ids) {
            this.aniViews = aniViews;
            this.animators = animators;
            this.ids = ids;
        }
    }
    
    /**
     * Called once per Director, during its construction, to fill holder.animators.
     */
    interface InitAnimatorCallback {
        void initAnimator(AnimationHolder holder);
    }
    
    /**
     * Both the skip button and the experience button end up here; the clicked view is not checked.
     */
    @Override
    public void onClick(View v) {
        onClickBack();
    }
}
