package com.dordania;

import android.app.Activity;
import android.widget.TextView;

import com.dordania.views.activitys.ActivityLogin;

import org.junit.Test;

/**
 * The README's start: the stub server and the app from its launcher ActivitySplash, printing each
 * screen reached and its visible texts. With -Dmobile=<a seed user's number> it logs in on the
 * login screen with the SMS code the server prints. Not part of the test run (run by name).
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		Activity screen = show(next(show(startFromSplash())));
		String mobile = System.getProperty("mobile", "");
		if (screen instanceof ActivityLogin && !mobile.isEmpty()) {
			((TextView) view(screen, R.id.input_phone_no)).setText(mobile);
			view(screen, R.id.fetch_verify_code).performClick();
			waitFor("the SMS code", () -> server.lastSmsCode(mobile) != null);
			((TextView) view(screen, R.id.input_verify_code)).setText(server.lastSmsCode(mobile));
			view(screen, R.id.login_button).performClick();
			screen = show(next(screen));
			show(next(screen));
		}
	}

	private Activity show(Activity a) {
		System.out.println("== screen: " + a.getClass().getSimpleName() + " ==");
		System.out.println(String.join(" | ", texts(a.getWindow().getDecorView())));
		return a;
	}
}
