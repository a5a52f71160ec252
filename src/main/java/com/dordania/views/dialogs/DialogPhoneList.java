/*
 * Shows a list of phone numbers in a frameless dialog fragment and gives the chosen one to a
 * listener together with an action type. The data is copied in by setMenuDatas before showing. The
 * panel comes from DialogChatMsgMenu.createMenuView.
 */
package com.dordania.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dordania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of a contact's numbers. A tap closes the dialog and hands the number
 * and the action type given to setMenuDatas to the listener.
 */
public class DialogPhoneList extends DialogFragment {

	/**
	 * Gets the number as shown in the list and the action type stored by setMenuDatas.
	 */
	public interface IMenuClick {
		void click(String phone, int actionType);
	}

	private String mTitle;
	private List<String> mNumbers = new ArrayList<String>();
	private int mActionType;
	private IMenuClick mMenuListener;

	public void setMenuListener(IMenuClick listener) {
		mMenuListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMenuDatas(List<String> numbers, Context context, int actionType) {
		// A copy, so the caller may reuse its list; a null list would throw here.
		mNumbers = new ArrayList<String>(numbers);
		mActionType = actionType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured once, so each tap reads the numbers and the action type that were set when the
		// view was built.
		final List<String> numbers = mNumbers;
		final int actionType = mActionType;
		return DialogChatMsgMenu.createMenuView(inflater.getContext(), mTitle, numbers, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the listener runs, whether or not a listener is set.
				dismiss();
				if (mMenuListener != null) {
					mMenuListener.click(numbers.get(position), actionType);
				}
			}
		});
	}
}
