/*
 * Stand-in for Umeng's feedback SDK (not served). Shows the device-kept conversation and lets the
 * user type and add a message; nothing is sent anywhere. Built in code, no resources needed.
 * Views are tagged "umeng_fb_list", "umeng_fb_input" and "umeng_fb_send".
 */
package com.umeng.fb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.fb.model.Conversation;

import java.text.DateFormat;
import java.util.Date;

public class FeedbackFragment extends Fragment {
	private static final String ARG_CONVERSATION_ID = "conversation_id";

	private Conversation mConversation;
	private ArrayAdapter<String> mAdapter;
	private ListView mList;
	private EditText mInput;

	public static FeedbackFragment newInstance(String conversationId) {
		FeedbackFragment fragment = new FeedbackFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CONVERSATION_ID, conversationId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String id = getArguments() != null ? getArguments().getString(ARG_CONVERSATION_ID) : null;
		mConversation = Conversation.find(getActivity(), id);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		mList = new ListView(getActivity());
		mList.setTag("umeng_fb_list");
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		mList.setAdapter(mAdapter);
		root.addView(mList, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(getActivity());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		mInput = new EditText(getActivity());
		mInput.setTag("umeng_fb_input");
		mInput.setHint("请输入您的反馈");
		bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(getActivity());
		send.setTag("umeng_fb_send");
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mInput.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					mConversation.addUserReply(text);
					mInput.setText("");
					refresh();
				}
			}
		});
		bar.addView(send, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		refresh();
		return root;
	}

	/** Reloads the messages; before the view exists there is nothing to show. */
	public void refresh() {
		if (mAdapter == null) {
			return;
		}
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		mAdapter.clear();
		// Only the messages the user typed are listed, each as its local send time and text.
		// Nothing is sent or fetched, so no reply from the other side ever appears here.
		for (Conversation.Reply reply : mConversation.getReplyList()) {
			mAdapter.add(format.format(new Date(reply.createdAt)) + "\n" + reply.content);
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount() > 0) {
			mList.setSelection(mAdapter.getCount() - 1);
		}
	}
}
