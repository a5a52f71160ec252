/*
 * Lets the user select ability tags from a list passed in the launching intent and delete the
 * selected ones. Tapping a tag view flips its selected look and adds or removes its name in
 * selectedTagSet. The title's "more" button colour shows whether anything is selected. Tapping
 * that button with a non-empty selection opens a confirmation dialog, whose OK sends the selected
 * names to the ability tag manager. On success, updateTagList prunes the local list, rebuilds the
 * panel, clears the selection and stores the pruned list as this activity's result.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.AbilityTagCallback;
import com.dordania.models.DUserAbilityTag;
import com.dordania.views.components.AbilityTagView;
import com.dordania.views.components.AutoItemsLayoutView;
import com.dordania.views.dialogs.DialogDeleteAbilityTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ActivityAbilityTag extends ActivityBase {

	private AutoItemsLayoutView mTagPanel;
	private DialogDeleteAbilityTag mDialogDeleteAbilityTag;
	
	/**
	 * Local copy of the tags on screen; it is pruned after each successful deletion and handed
	 * back to the caller as the result.
	 */
	private ArrayList<DUserAbilityTag> mAbilityTagList = new ArrayList<DUserAbilityTag>();
	
	/**
	 * Selection is keyed by tagName, not by view or object: a name in selectedTagSet means the tag
	 * is selected.
	 */
	private View.OnClickListener tagListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks from any view that is not an AbilityTagView are ignored.
			if (v instanceof AbilityTagView) {
				DUserAbilityTag tag = ((AbilityTagView)v).getTagData();
				
				if (selectedTagSet.contains(tag.tagName)) {
					((AbilityTagView)v).setModeSelected(false);
					selectedTagSet.remove(tag.tagName);
				} else {
					((AbilityTagView)v).setModeSelected(true);
					selectedTagSet.add(tag.tagName);
				}
				
				// Grey means "delete" will do nothing, because onClickMore only acts on a
				// non-empty selection; blue means it will open the dialog.
				if (selectedTagSet.isEmpty()) {
					mPageTitle.setMoreTextColor(getResources().getColor(R.color.gray_text));
				} else {
					mPageTitle.setMoreTextColor(getResources().getColor(R.color.blue_text));
				}
			}
		}
	};
	
	/**
	 * Names of the currently selected tags; as a HashSet, adding a name twice has no extra effect.
	 */
	private HashSet<String> selectedTagSet = new HashSet<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_ability_tag);

	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("能力标签");
		mPageTitle.setMoreText("删除");
		mPageTitle.setMoreTextColor(getResources().getColor(R.color.gray_text));
	}

	@Override
	protected void initView() {
		mTagPanel = (AutoItemsLayoutView) findViewById(R.id.tags_panel);
		mTagPanel.setBorder(10, 7);
		mTagPanel.setHasLastItem(false);
		mTagPanel.foldLayout();
		
		mDialogDeleteAbilityTag = new DialogDeleteAbilityTag();
	}

	@Override
	protected void init() {
		// The extra may be absent, in which case the panel is given the empty list.
		ArrayList<DUserAbilityTag> tagList = getIntent().getParcelableArrayListExtra("abilityTagList");
		if (tagList != null) {
			mAbilityTagList.addAll(tagList);
		}
		mTagPanel.setDatas(mAbilityTagList);
		// init dereferences mTagPanel and mDialogDeleteAbilityTag, so initView must already have
		// assigned them; updateTagList repeats this setDatas-then-listener pair after pruning.
		mTagPanel.addOnClickListener(tagListener);
		
		mDialogDeleteAbilityTag.setBtnClickListener(new DialogDeleteAbilityTag.BtnClickListener() {
			
			@Override
			public void onOK() {
				if (!selectedTagSet.isEmpty()) {
					// The set passed back to the success callback, not selectedTagSet, decides
					// which local tags are removed.
					app.getAbilityTagManager().deleteUserAbilityTag(selectedTagSet)
						.register(new AbilityTagCallback.Stub(){

							@Override
							public void deleteUserAbilityTag(HashSet<String> tagNameList) {
								updateTagList(tagNameList);
							}

							@Override
							public void onFail(String failMsg) {
								Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
		});
	}
	
	/**
	 * Removes through the iterator so the list can shrink during the walk. If the local list is
	 * already empty, nothing happens at all: no result is set and the selection is not cleared.
	 */
	private void updateTagList(HashSet<String> tagNameList) {
		if (!mAbilityTagList.isEmpty()) {
			Iterator<DUserAbilityTag> iterator = mAbilityTagList.iterator();
			while(iterator.hasNext()) {
				DUserAbilityTag tag = iterator.next();
				if (tagNameList.contains(tag.tagName)) {
					iterator.remove();
				}
			}
			
			Intent intent = new Intent();
			// Same key as the incoming extra, so the caller reads the pruned list the way it
			// supplied the original; each later deletion overwrites this result.
			intent.putExtra("abilityTagList", mAbilityTagList);
			setResult(Activity.RESULT_OK, intent);
			
			mTagPanel.setDatas(mAbilityTagList);
			mTagPanel.addOnClickListener(tagListener);
			
			// The new tag views start unselected, so the selection starts empty too.
			selectedTagSet.clear();
			mPageTitle.setMoreTextColor(getResources().getColor(R.color.gray_text));
		}
	}
	
	@Override
	protected void onClickMore() {
		// With nothing selected, the button does nothing.
		if (!selectedTagSet.isEmpty()) {
			mDialogDeleteAbilityTag.show(getSupportFragmentManager(), "dialog");
		}
	}

}
