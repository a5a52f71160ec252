/*
 * Shows a discovery page with a banner, a list of recommended modules and a three-column grid of
 * modules, all built from data held by the discovery manager. When the view is created, doRefresh
 * either draws cached lists at once or shows a loading view and requests the home data, whose
 * callback then draws it; a tap on the empty view retries. The callback is registered in onCreate
 * and removed in onDestroy. updateUI rebuilds the module list and the grid from scratch on each
 * call.
 */
package com.dordania.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.DiscoverCallback;
import com.dordania.models.DBanner;
import com.dordania.models.DModule;
import com.dordania.models.DRecommendModule;
import com.dordania.utils.WZLog;
import com.dordania.views.banner.BannerView;
import com.dordania.views.discovery.GridItemView;
import com.dordania.views.discovery.ModuleItemView;
import com.dordania.views.pulltorefresh.ListEmptyView;

import java.util.List;

public class FragmentDiscovery extends Fragment {
	/**
	 * Number of grid columns; it divides the screen width and decides where each new row starts.
	 */
	private final static int GRID_ITEM_COLUMN_NUN = 3;
	
	private static String TAG = "DiscoveryView";
	
	private Handler mHandler = new Handler();
	
	private DordaNiaApplication mApp;
	private View mContentView;
	private ListEmptyView mEmptyView;
	private BannerView mBannerView;
	private TableLayout mGridItemLayout;
	private LinearLayout mMoudleItemLayout;
	private View mRootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_discovery_view, container, false);
		loadViews(mRootView);
		return (mRootView);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here, before onCreateView, means the response to the request that loadViews
		// may send reaches mDiscoverCallback.
		mApp = DordaNiaApplication.getSelf();
		mApp.getDiscoveryManager().registerDiscoverCallback(mDiscoverCallback);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		mApp.getDiscoveryManager().unregisterDiscoverCallback(mDiscoverCallback);
		super.onDestroy();
	}
	
	private void loadViews(View rootView) {
		mContentView = rootView.findViewById(R.id.content_view);
		mContentView.setOverScrollMode(View.OVER_SCROLL_NEVER);  
		mContentView.setVerticalScrollBarEnabled(false);
		
		mEmptyView = (ListEmptyView) rootView.findViewById(R.id.empty_view);
		mEmptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentDiscovery.this.doRefresh();
			}
		});
		
		mBannerView = (BannerView) rootView.findViewById(R.id.banner_view);

		mGridItemLayout = (TableLayout) rootView.findViewById(R.id.grid_item_layout);
		
		mMoudleItemLayout = (LinearLayout) rootView.findViewById(R.id.moudle_item_layout);
		
		// Refreshing as soon as the views are found lets the first display use cached data when
		// any exists.
		doRefresh();
	}
	
	private void doRefresh() {
		
		// nothing cached yet: show the loading view and request the home data
		if (mApp.getDiscoveryManager().getRecommendModuleList().isEmpty() 
				&& mApp.getDiscoveryManager().getModuleList().isEmpty()) {
			mContentView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setLoadingState(ListEmptyView.LoadingState.Loading);
			DordaNiaApplication.getSelf().getDiscoveryManager().getDiscoverHome();
			return;

		}
		// Reached when either the recommended or the module list has content; the banner list is
		// passed even when empty, and updateUI then hides the banner.
		updateUI(mApp.getDiscoveryManager().getBannerList(), 
				mApp.getDiscoveryManager().getRecommendModuleList(), 
				mApp.getDiscoveryManager().getModuleList());
	}
	
	private DiscoverCallback mDiscoverCallback = new DiscoverCallback.Stub() {
		
		@Override
		public void getDiscoverHomeSucc(final List<DBanner> bannerList,
				final List<DRecommendModule> recommendModuleList,
				final List<DModule> moduleList) {
			updateUI(bannerList, recommendModuleList, moduleList);
		}

		@Override
		public void getDiscoverHomeFail(Throwable th) {
			// The empty view stays visible in its failed state, and tapping it calls doRefresh
			// again.
			mEmptyView.setLoadingState(ListEmptyView.LoadingState.Failed);
		}
		
		@Override
		public void getDiscoverHomeCancel() {
			
		}
	};
	
	private void updateUI(List<DBanner> bannerList,
			List<DRecommendModule> recommendModuleList,
			List<DModule> moudleList) {
		// Any successful draw replaces the loading or failed view with the content.
		mContentView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		if (bannerList.isEmpty()) {
			mBannerView.setVisibility(View.GONE);
		}else {
			mBannerView.setVisibility(View.VISIBLE);
			mBannerView.setData(bannerList);
		}
		
		// Both containers are cleared before rebuilding so repeated calls don't duplicate rows; a
		// null list leaves its section empty.
		mMoudleItemLayout.removeAllViews();
		if (recommendModuleList != null) {
			for (int i = 0; i < recommendModuleList.size(); i++) {
				DRecommendModule data = recommendModuleList.get(i);
				ModuleItemView view = new ModuleItemView(mRootView.getContext());
				view.setData(data);
				mMoudleItemLayout.addView(view);
			}
		}
		
		mGridItemLayout.removeAllViews();
		TableRow tableRow = null;
		// Without an activity the grid is skipped, since the column width comes from its window
		// manager.
		if (moudleList != null && getActivity() != null) {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); 
	        int screenWidth = wm.getDefaultDisplay().getWidth(); 
	        // Integer division, e.g. a 1080-pixel screen gives 360 per column, and 1081 still
	        // gives 360.
	        int columnWidth = screenWidth/GRID_ITEM_COLUMN_NUN;
			for (int i = 0; i < moudleList.size(); i++) {
				DModule data = moudleList.get(i);
				GridItemView view = new GridItemView(mRootView.getContext());
				view.setData(data);
				// start a new row every GRID_ITEM_COLUMN_NUN items
				if (i % GRID_ITEM_COLUMN_NUN ==0) {
					// Items 0, 3 and 6 start rows, so seven modules fill three rows of 3, 3 and 1.
					tableRow = new TableRow(mRootView.getContext());
					mGridItemLayout.addView(tableRow);
				}
				WZLog.d(TAG, "tableRow.getMeasuredWidth:"+tableRow.getMeasuredWidth());
				
				// Every cell gets the same fixed width and its content's height, so the columns
				// split the screen width equally.
				TableRow.LayoutParams lp = new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				tableRow.addView(view, lp);
			}
		}
	}
}
