package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityLogin;
import com.dordania.views.activitys.ActivitySplash;
import com.dordania.views.activitys.FragmentActivityMain;

import com.dordania.views.components.MainTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Splash routing, log in by SMS code, the main tabs, the feature intro. */
public class StartAndLoginTest extends AppTest {
	private static final String MOBILE = "13800000003";

	@Test
	public void firstRunLogsInBySmsCodeAndLandsOnTheTabs() {
		ActivityLogin login = next(startFromSplash(), ActivityLogin.class);
		EditText phone = view(login, R.id.input_phone_no);
		EditText code = view(login, R.id.input_verify_code);
		TextView fetch = view(login, R.id.fetch_verify_code);
		TextView failed = view(login, R.id.verify_code_failed);

		// an invalid number: the fetch link stays off and login is refused with no request
		phone.setText("1234567");
		assertFalse(fetch.isClickable());
		code.setText("123456");
		view(login, R.id.login_button).performClick();
		assertEquals("请检查您输入的手机号/验证码是否正确", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastSmsCode("1234567"));

		phone.setText(MOBILE);
		assertTrue(fetch.isClickable());
		fetch.performClick();
		waitFor("the countdown", () -> fetch.getText().toString().contains("60"));
		assertFalse(fetch.isClickable());
		String smsCode = server.lastSmsCode(MOBILE);

		// a wrong code, here the number pasted whole (the field takes six digits), shows the code-failed row
		code.setText(MOBILE);
		assertEquals(MOBILE.substring(0, 6), code.getText().toString());
		view(login, R.id.login_button).performClick();
		waitFor("the code-failed row", () -> failed.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, code.getVisibility());

		failed.performClick();
		code.setText(smsCode);
		view(login, R.id.login_button).performClick();
		FragmentActivityMain main = next(login, FragmentActivityMain.class);
		assertEquals(server.userIdByMobile(MOBILE), app.getUserInfoSharedPre().getLong("user_info_user_id", 0));
		assertFalse(app.getUserInfoSharedPre().getString("user_info_session_key", "").isEmpty());
		assertEquals("王强", app.getAccountManager().mUser.userName);

		// Robolectric's TabHost keeps the indicators as its own children
		TabHost tabs = view(main, android.R.id.tabhost);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i) instanceof MainTabView) {
				names.add(texts(tabs.getChildAt(i)).get(0));
			}
		}
		assertEquals(Arrays.asList("消息", "通讯录", "发现", "我的"), names);
	}

	@Test
	public void storedSessionGoesStraightToTheTabsAndTheIntroShowsOnce() {
		logIn("13800000001");
		// the title bar's name arrives even when a collection runs while it is looked up (in the
		// database, held till then; the user is not cached yet in this JVM)
		CountDownLatch held = new CountDownLatch(1);
		DBOperateManager.getInstance().addOperator(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		System.gc();
		System.gc();
		held.countDown();
		TextView nick = view(main, R.id.title_txt_nick_name);
		waitFor("the own name", () -> "张伟".equals(nick.getText().toString()));
		ActivityFeatureIntro intro = next(main, ActivityFeatureIntro.class);
		view(intro, R.id.btn_skip).performClick();
		assertTrue(intro.isFinishing());

		// the next start of the same version shows no intro
		ActivitySplash splash = startFromSplash();
		main = next(splash, FragmentActivityMain.class);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
