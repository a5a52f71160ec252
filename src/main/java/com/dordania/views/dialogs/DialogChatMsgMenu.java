/*
 * Shows a titled list of menu names in a frameless dialog fragment and reports which entry was
 * tapped. Callers set the title, the entries and the listener before the dialog is shown.
 * onCreateView builds the view through createMenuView, a static helper that DialogPhoneList also
 * uses for its panel. Each entry's position in the list maps back to its menuCode.
 */
package com.dordania.views.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DMenuInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press menu: a title over the menu names. A tap hands the entry's menuCode to the listener;
 * the caller dismisses the dialog.
 */
public class DialogChatMsgMenu extends DialogFragment {

	/**
	 * Receives the menuCode of the tapped entry; the dialog itself stays open.
	 */
	public interface IMenuClick {
		void click(int menuCode);
	}

	private static final int TEXT_COLOR = 0xFF333333;

	private String mTitle;
	/**
	 * Starts empty, so a dialog shown with no entries set shows an empty list.
	 */
	private List<DMenuInfo> mMenuDatas = new ArrayList<DMenuInfo>();
	private IMenuClick mMenuListener;

	public void setMenuListener(IMenuClick listener) {
		mMenuListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMenuDatas(List<DMenuInfo> menuDatas, Context context) {
		// A copy, so later changes to the caller's list do not reach the dialog; a null list would
		// throw here.
		mMenuDatas = new ArrayList<DMenuInfo>(menuDatas);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the default frame so that the panel's own background shows.
		setStyle(STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Names are built in the order of menus, so a list position is also an index into menus.
		final List<DMenuInfo> menus = mMenuDatas;
		List<String> names = new ArrayList<String>();
		for (DMenuInfo menu : menus) {
			names.add(menu.menuName);
		}
		return createMenuView(inflater.getContext(), mTitle, names, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mMenuListener != null) {
					mMenuListener.click(menus.get(position).menuCode);
				}
			}
		});
	}

	/** A white panel with a title (hidden when empty) over a list of entries; shared with DialogPhoneList. */
	static View createMenuView(Context context, String title, List<String> entries, AdapterView.OnItemClickListener listener) {
		// Dimensions are in dp, converted by density and rounded to pixels.
		float density = context.getResources().getDisplayMetrics().density;
		int padding = Math.round(16 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.wz_dialog_bg);
		// A minimum width of 280 dp keeps short menus from shrinking to the width of their text.
		root.setMinimumWidth(Math.round(280 * density));

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(TEXT_COLOR);
		titleView.setTextSize(18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setPadding(padding, padding, padding, padding / 2);
		// Gone rather than blank, so an empty or null title takes no room.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		root.addView(titleView);

		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The layout android.R.layout.simple_list_item_1 is a single TextView, so the cast
				// holds; only the colour is changed.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(TEXT_COLOR);
				return view;
			}
		});
		list.setOnItemClickListener(listener);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}
}
