package com.dordania.views.activitys;

import android.os.Bundle;
import android.widget.TextView;

import com.dordania.R;

/**
 * Statement page opened by login's help link and by About: a title bar and the statement text.
 */
public class ActivityStatement extends ActivityBase {

	private static final String STATEMENT = "本应用是单位内部的沟通工具，仅供本单位员工使用。\n\n"
			+ "登录：输入您在单位登记的手机号，点击“获取验证码”，收到短信验证码后填入并登录。"
			+ "登录后再次打开应用无需重新登录。\n\n"
			+ "您在应用中发送的消息、图片、语音和资料，仅用于本应用提供的沟通、通讯录、发现和社区服务。\n\n"
			+ "新消息通知可在“设置 - 新消息通知”中开关，并设定接收通知的时段。\n\n"
			+ "如有问题或建议，请在“设置 - 意见反馈”中告诉我们。";

	private TextView mStatement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_statement);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("使用声明");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mStatement = (TextView) findViewById(R.id.statement_text);
	}

	@Override
	protected void init() {
		mStatement.setText(STATEMENT);
	}
}
