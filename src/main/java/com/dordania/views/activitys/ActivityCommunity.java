/*
 * Shows one level of the community board tree and, on a tap, opens either a deeper level or a
 * board's post list. The root page fetches the flat board list. The callback passes it to
 * mHandler, createBoardTree groups it on a worker thread into roots, leaves and a map from parent
 * board id to children, and the result returns through mHandler to be stored in the manager's
 * board tree holder and shown. Child pages, launched with the tapped board under "parent", read
 * their rows from that stored map. Result codes 404 and 402 from opened pages update the tapped
 * board's counts, and leaving the root page reports the summed new-post count to the manager.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.managers.CommunityManager;
import com.dordania.models.DBoard;
import com.dordania.views.adapters.BoardListAdapter;
import com.dordania.views.pulltorefresh.ListEmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCommunity extends ActivityBase implements AdapterView.OnItemClickListener, Handler.Callback {
	
	/**
	 * Message codes handled in handleMessage: built tree, child page data, load failure, and raw
	 * board list.
	 */
	private final int HANDLE_BOARD_TREE_RESULT = 100;
	private final int HANDLE_CHILD_DATA = 200;
	private final int HANDLE_DATA_LOAD_FAILED = 300;
	private final int HANDLE_BOARD_TREE = 400;
	
	private Handler mHandler = null;
	
	private ListEmptyView loadPanel = null;
	private BoardListAdapter boardAdapter = null;
	private ArrayList<DBoard> adapterBoards = new ArrayList<DBoard>();
	
	private boolean isRootPage = false;
	
	/**
	 * Board last tapped; onActivityResult updates its counts when the page it opened returns.
	 */
	private DBoard clickedItem = null;
	
    CommunityCallback communityCallback = new CommunityCallback.Stub() {
		
		@Override
		public void onGetBoardList(List<DBoard> boardList) {
			// Forwards the list through mHandler, so createBoardTree is started from
			// handleMessage.
			Message.obtain(mHandler, HANDLE_BOARD_TREE, boardList).sendToTarget();
		}
		
	
		
		@Override
		public void onFail(String failMsg) {
			mHandler.obtainMessage(HANDLE_DATA_LOAD_FAILED).sendToTarget();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_community);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("社区");
		mPageTitle.setMoreItem(R.drawable.mine_icon_user);

	}

	@Override
	protected void initView() {
		initTitle();
		
		loadPanel = (ListEmptyView) findViewById(R.id.board_loading_panel);
		ListView boardList = (ListView) findViewById(R.id.wz_article_category_list);
        boardList.setOnItemClickListener(this);
		boardAdapter =new BoardListAdapter(getLayoutInflater(), adapterBoards, R.layout.wz_community_board_list_item);
		boardList.setAdapter(boardAdapter);
	}

	@Override
	protected void init() {
		mHandler = new Handler(ActivityCommunity.this);
		
		DBoard parent = getIntent().getParcelableExtra("parent");
		if (parent != null) {
			mPageTitle.setTitleName(parent.boardName);
			mPageTitle.hideMoreBtn();
			// Child rows come from the stored tree rather than the network, queued through the
			// handler like the root data.
			Message.obtain(mHandler, HANDLE_CHILD_DATA, parent).sendToTarget();
		} else {
			isRootPage = true;
			app.getCommunityManager().fetchBoardList().register(communityCallback);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Leaf boards open their post list with the board in a bundle under "data"; other boards
		// open another instance of this page for their children. Both use request code 401.
		clickedItem = adapterBoards.get(position);
		if (clickedItem.isLeafBoard) {
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("boardItemData", clickedItem);
			startActivityForResult(
					new Intent(ActivityCommunity.this, ActivityCommunityList.class).putExtra("data", mBundle), 401);
		} else {
			Intent intent = new Intent(ActivityCommunity.this, ActivityCommunity.class);
			intent.putExtra("parent",clickedItem);
			startActivityForResult(intent,401);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("communityBoard", clickedItem.boardName);
		MobclickAgent.onEvent(getApplicationContext(), "Community", map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 404 clears the tapped board's new-post count. 402, sent by a child page on back, sets
		// both counts to sums over its children in the stored tree; for example, children with new
		// counts 2 and 3 give 5. Other codes only redraw.
		if (resultCode == 404) {
			clickedItem.postNewCount = 0;
		} else if (resultCode == 402) {
			CommunityManager.ResultValue resultValue = (CommunityManager.ResultValue) app.getCommunityManager().getBoardTreeHolder().get();
			List<DBoard> children = resultValue.treeMap.get(clickedItem.boardId);
			int lastNewPost = 0;
			int newTotalPost = 0;
			for (DBoard board : children ) {
				lastNewPost += board.postNewCount;
				newTotalPost += board.postTotalCount;
			}
			clickedItem.postNewCount = lastNewPost;
			clickedItem.postTotalCount = newTotalPost;
			
		}
		boardAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onClickBack() {
		// A child page returns 402 so its parent re-sums its counts; the root page instead totals
		// its rows' new-post counts and passes the sum to the manager with a null first argument.
		if(!isRootPage) {
			setResult(402);
		} else {
			int totalCount = 0;
			for (DBoard root : adapterBoards) {
				totalCount += root.postNewCount;
			}
			app.getCommunityManager().setNewCount(null, totalCount);
		}
		super.onClickBack();
	}
	
	@Override
	public void onBackPressed() {
		// Sends the system back key through the same result and count handling as the title back
		// button.
		onClickBack();
	}
		
	@Override
	protected void onClickMore() {
		Bundle mBundle = new Bundle();
		startActivity(new Intent(ActivityCommunity.this, ActivityCommunityMe.class).putExtra("data", mBundle));
	}
	
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case HANDLE_BOARD_TREE_RESULT:
			// Stores the tree in the holder before showing the roots, so child pages opened later
			// can read it; an empty or null root list shows NoData.
			CommunityManager.ResultValue result  = (CommunityManager.ResultValue)msg.obj;
			app.getCommunityManager().getBoardTreeHolder().set(result);
			List<DBoard> roots = result.roots;
			if (roots != null && !roots.isEmpty()) {
				adapterBoards.clear();
				adapterBoards.addAll(roots);
				boardAdapter.notifyDataSetChanged();
				loadPanel.setVisibility(View.GONE);
			} else {
				loadPanel.setLoadingState(ListEmptyView.LoadingState.NoData);
			}
			break;
		case HANDLE_CHILD_DATA:
			DBoard parent = (DBoard)msg.obj;
			CommunityManager.ResultValue treeRst = (CommunityManager.ResultValue) app.getCommunityManager().getBoardTreeHolder().get();
			// get returns null for a board that is not a parent in the tree, and a parent without
			// children maps to an empty list.
			List<DBoard> items = treeRst.treeMap.get(parent.boardId);
			// An empty child list switches the loading panel to no-data.
			if (items != null && !items.isEmpty()) {
				adapterBoards.clear();
				adapterBoards.addAll(items);
				boardAdapter.notifyDataSetChanged();
				loadPanel.setVisibility(View.GONE);
			} else {
				loadPanel.setLoadingState(ListEmptyView.LoadingState.NoData);
			}
			break;
		case HANDLE_DATA_LOAD_FAILED:
			loadPanel.setLoadingState(ListEmptyView.LoadingState.Failed);
			break;
		case HANDLE_BOARD_TREE:
			// Unchecked cast; the object is the list passed by onGetBoardList.
			List<DBoard> boardTreeResult = (List<DBoard>)msg.obj;
			createBoardTree(boardTreeResult);	
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * On a new thread, the first pass puts each board into parents if it is not a leaf or into
	 * leaves otherwise, and also into roots when parentBoardId is 0. The second pass gives each
	 * parent the boards whose parentBoardId equals its id, or an empty list. For example, A (id 1,
	 * root, non-leaf) with leaf boards B and C under 1 gives roots [A], leaves [B, C] and {1: [B,
	 * C]}. The result is posted back as HANDLE_BOARD_TREE_RESULT.
	 */
	public void createBoardTree(final List<DBoard> sourceBoards) {
		
	    final Map<Integer, List<DBoard>> treeMap = new HashMap<Integer, List<DBoard>>();
	    new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<DBoard> roots = new ArrayList<DBoard>();
				List<DBoard> parents = new ArrayList<DBoard>();
				List<DBoard> leaves = new ArrayList<DBoard>();
				for (DBoard source : sourceBoards) {
					if (!source.isLeafBoard) {
						parents.add(source);
					} else {
						leaves.add(source);
					}
					if (source.parentBoardId == 0) {
						roots.add(source);
					}
				}
				
				for (DBoard parent : parents) {
					List<DBoard> children = new ArrayList<DBoard>();
					for (DBoard child : sourceBoards) {
						if (child.parentBoardId == parent.boardId) {
							children.add(child);
						}
					}
					treeMap.put(parent.boardId, children);
				}
				
				CommunityManager.ResultValue rv = new CommunityManager.ResultValue();
				rv.roots = roots;
				rv.treeMap = treeMap;
				rv.leaves = leaves;
				
				Message.obtain(mHandler, HANDLE_BOARD_TREE_RESULT,rv).sendToTarget();
			}
		}).start();
	}
}
