/*
 * Covers the settings screen and the screens it opens, plus the sign-out paths and the alarm
 * receiver that starts the core service. openSettings logs in, opens the main screen from the
 * splash, finishes the feature intro and taps the title bar's more icon. It keeps the main screen
 * in a field so tests can read its tabs and see it close. Dialogs are found by scanning the
 * support fragment manager for an instance of the wanted class. Screens that return a result are
 * opened with the recorded intent, and their result is passed back with receiveResult. Tests that
 * change server state restore it in finally blocks.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dordania.managers.FileSystemManager;
import com.dordania.push.CoreService;
import com.dordania.push.DordaniaReceivers;
import com.dordania.services.DordaniaProtocolService;
import com.dordania.views.activitys.ActivityAbout;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityFeedback;
import com.dordania.views.activitys.ActivityLogin;
import com.dordania.views.activitys.ActivityNotifyTime;
import com.dordania.views.activitys.ActivitySetting;
import com.dordania.views.activitys.ActivitySettingFeedback;
import com.dordania.views.activitys.ActivitySettingNotifyNewMsg;
import com.dordania.views.activitys.ActivityStatement;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.dialogs.DialogLogoutAccount;
import com.dordania.views.dialogs.DialogUpdateNewVersion;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Settings, notify window, feedback, about, new version, log out, forced sign-out, keep-alive. */
public class SettingsTest extends AppTest {
	/**
	 * Set by openSettings. Tests read its tabs and check that signing out finishes it.
	 */
	private FragmentActivityMain main;

	private ActivitySetting openSettings(String mobile) {
		logIn(mobile);
		main = next(startFromSplash(), FragmentActivityMain.class);
		next(main, ActivityFeatureIntro.class).finish();
		view(main, R.id.title_img_more_item).performClick();
		return next(main, ActivitySetting.class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T dialog(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private View updateDialog(FragmentActivity a) {
		waitFor("the update dialog", () -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				// The view is checked too, since the fragment is attached before its view exists
				// and callers need getView.
				if (f instanceof DialogUpdateNewVersion && f.getView() != null) {
					return true;
				}
			}
			return false;
		});
		return dialog(a, DialogUpdateNewVersion.class).getView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks the window on ActivityNotifyTime and hands its answer back, as the device does. */
	private void pickWindow(ActivitySettingNotifyNewMsg notify, int begin, int end) {
		view(notify, R.id.rl_notification_time).performClick();
		ShadowActivity.IntentForResult started = shadowOf(notify).getNextStartedActivityForResult();
		// Nothing runs a started intent on its own here, so the picker screen is opened with the
		// recorded request intent.
		ActivityNotifyTime time = open(ActivityNotifyTime.class, started.intent);
		((NumberPicker) view(time, R.id.notify_time_begin)).setValue(begin);
		((NumberPicker) view(time, R.id.notify_time_end)).setValue(end);
		view(time, R.id.notify_time_ok).performClick();
		assertTrue(time.isFinishing());
		// The picker's code and intent go back to the notify screen under the original request.
		shadowOf(notify).receiveResult(started.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
	}

	@Test
	public void settingsShowTheVersionAndTheChosenWindowGovernsNotifications() {
		ActivitySetting setting = openSettings("13800000001");
		// The version label is "V " followed by the build's version name.
		assertEquals("V 0.9.8r34", text(setting, R.id.wz_version_txt));

		view(setting, R.id.setting_notify_panel).performClick();
		ActivitySettingNotifyNewMsg notify = next(setting, ActivitySettingNotifyNewMsg.class);
		// The window shown at first runs from 7:00 to 21:00.
		assertEquals("7:00~21:00", text(notify, R.id.tv_notifytime_value));

		// off: no window row, no notifications; on again
		view(notify, R.id.setting_notify_panel).performClick();
		assertEquals(View.GONE, view(notify, R.id.rl_notification_time).getVisibility());
		// With the switch off, notifyAvailable reports false whatever the window is.
		assertFalse(app.notifyAvailable());
		view(notify, R.id.setting_notify_panel).performClick();
		assertEquals(View.VISIBLE, view(notify, R.id.rl_notification_time).getVisibility());
		// Switching on again stores true under "notify" in the app-info preferences.
		assertTrue(app.getAppInfoSharedPre().getBoolean("notify", false));

		// a window that starts just after this hour (wrapping past midnight) leaves this hour out
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Worked example: at hour 14 the window runs from 15:00 to 14:00 the next day, covering
		// every hour but 14, so notifications are off now. At hour 23 it is 0:00 to 23:00, which
		// leaves out 23.
		pickWindow(notify, (hour + 1) % 24, hour);
		assertEquals((hour + 1) % 24, app.getAppInfoSharedPre().getInt("notifyTimeStart", -1));
		assertFalse(app.notifyAvailable());
		// When the end comes before the start, the label puts "次日" before the end hour.
		assertEquals(hour == 23 ? "0:00~23:00" : (hour + 1) + ":00~次日" + hour + ":00", text(notify, R.id.tv_notifytime_value));

		// The window from this hour to the next includes now. At hour 23 it runs to 0:00 the next
		// day.
		pickWindow(notify, hour, (hour + 1) % 24);
		assertTrue(app.notifyAvailable());
		// kept: the screen opened again shows it
		notify.finish();
		// Reopening from settings shows the stored window, not the one first shown.
		view(setting, R.id.setting_notify_panel).performClick();
		assertEquals(hour + ":00~" + (hour == 23 ? "次日0" : hour + 1) + ":00",
				text(next(setting, ActivitySettingNotifyNewMsg.class), R.id.tv_notifytime_value));
	}

	@Test
	public void feedbackIsKeptOrSentAndAboutShowsTheVersion() {
		ActivitySetting setting = openSettings("13800000002");
		view(setting, R.id.setting_feedback_panel).performClick();
		ActivitySettingFeedback feedback = next(setting, ActivitySettingFeedback.class);
		View root = feedback.getWindow().getDecorView();
		((EditText) root.findViewWithTag("umeng_fb_input")).setText("  消息提醒太多了  ");
		// The first feedback screen keeps the padded text in its list as one entry, which ends
		// with a newline and the trimmed text.
		root.findViewWithTag("umeng_fb_send").performClick();
		ListView list = (ListView) root.findViewWithTag("umeng_fb_list");
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().endsWith("\n消息提醒太多了"));
		// That screen sends nothing to the test server.
		assertTrue(server.feedback().isEmpty());

		// the in-app form (no caller in the app) sends the trimmed text to the server
		ActivityFeedback form = open(ActivityFeedback.class, new Intent(app, ActivityFeedback.class));
		((EditText) view(form, R.id.feedback_content_input)).setText(" 希望能加夜间模式 ");
		// The in-app form is opened directly with an explicit intent.
		view(form, R.id.feedback_commit_btn).performClick();
		assertEquals("感谢您的反馈和对我们的支持", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		// The form closes at once, and the server receives the trimmed text later.
		waitFor("the stored feedback", () -> server.feedback().contains("希望能加夜间模式"));

		view(setting, R.id.setting_about_panel).performClick();
		ActivityAbout about = next(setting, ActivityAbout.class);
		// The about screen joins the app name and the version with a full-width colon.
		assertEquals(app.getString(R.string.app_name) + "：0.9.8r34", text(about, R.id.wz_version));
		view(about, R.id.wz_about_help).performClick();
		next(about, ActivityStatement.class);
	}

	@Test
	public void updateCheckDownloadsTheNewerVersionAndOffersToInstall() {
		ActivitySetting setting = openSettings("13800000004");
		View row = view(setting, R.id.setting_check_update_panel);
		row.performClick();
		// The server first announces the running version, so the check only reports being up to
		// date.
		waitFor("the latest-version toast", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// Announces a newer version with change notes. The finally block restores the running
		// version, 0.9.8r34, so later checks find no update.
		server.setNewVersion(38, "0.9.9r35", "新增夜间模式");
		try {
			row.performClick();
			View dialog = updateDialog(setting);
			assertEquals("新版本更新 0.9.9r35", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
			assertEquals("新增夜间模式", ((TextView) dialog.findViewById(R.id.new_future_content)).getText().toString());
			dialog.findViewById(R.id.dialog_btn_ok).performClick();

			// the file's MD5 matched the announced one: ready to install
			waitFor("the downloaded version", () -> text(setting, R.id.wz_version_update).equals("点击安装新版本:0.9.9r35"));
			assertEquals("100%", text(setting, R.id.wz_update_progress_txt));
			assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
			// The downloaded file is the server's 120000-byte package.
			assertEquals(120000, FileSystemManager.getUpdateFile().length());

			// With the file present, the same row starts the installer: a VIEW intent with the
			// package MIME type on the downloaded file.
			row.performClick();
			Intent install = shadowOf(setting).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(FileSystemManager.getUpdateFile().getAbsolutePath(), install.getData().getPath());

			// the next start finds the downloaded file and offers to install it
			dialog = updateDialog(next(startFromSplash(), FragmentActivityMain.class));
			// A fresh start shows the update dialog on the main screen with an install button, and
			// the installer intent is started from the application context.
			assertEquals("立即安装", ((TextView) dialog.findViewById(R.id.dialog_btn_ok)).getText().toString());
			dialog.findViewById(R.id.dialog_btn_ok).performClick();
			assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		} finally {
			server.setNewVersion(37, "0.9.8r34", "当前版本");
		}
	}

	@Test
	public void logOutAsksSignsOutAndTheNextStartGoesToLogin() {
		ActivitySetting setting = openSettings("13800000005");
		long uid = app.getUserId_2();
		long other = server.userIdByMobile("13800000003");
		// Two messages from another seed user give the messages tab an unread count of 2 before
		// the logout.
		server.sendP2PText(other, uid, "在吗");
		server.sendP2PText(other, uid, "回个电话");
		waitFor("two unread", () -> texts(OfficialTest.tab(main, "消息")).contains("2"));
		view(setting, R.id.setting_logout).performClick();
		// Runs queued main-thread work so the logout dialog fragment is attached.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = dialog(setting, DialogLogoutAccount.class).getView();
		assertEquals(app.getString(R.string.wz_logout_account), ((TextView) dialog.findViewById(R.id.dialog_content_txt)).getText().toString());
		// Confirming opens the login screen and finishes both the settings and main screens.
		dialog.findViewById(R.id.dialog_btn_ok).performClick();

		next(setting, ActivityLogin.class);
		assertTrue(setting.isFinishing());
		assertTrue(main.isFinishing());
		// The server ends the session after the screens have closed, so the test waits for it.
		waitFor("the server's sign-out", () -> !server.hasSession(uid));
		// The stored user id is reset to 0, and the next splash start goes to login.
		assertEquals(0, app.getUserInfoSharedPre().getLong("user_info_user_id", 0));
		next(startFromSplash(), ActivityLogin.class);

		// the next account's badge counts its own conversations only
		FragmentActivityMain next = ChatTest.messagesTab(this, "13800000003");
		// The other account logs in on the same app, and its chat list must hold the conversation
		// with the logged-out user before that user sends a message.
		waitFor("the chat list", () -> ChatTest.row(next, uid) >= 0);
		waitFor("the push socket", () -> server.connections(other) > 0);
		server.sendP2PText(uid, other, "好的");
		waitFor("the badge", () -> texts(OfficialTest.tab(next, "消息")).size() > 1);
		// The badge is 1, only this account's new message. The two unread meant for the previous
		// account are not carried over.
		assertEquals(Arrays.asList("消息", "1"), texts(OfficialTest.tab(next, "消息")));
	}

	@Test
	public void aDisabledAccountsNextCallClosesTheScreensAndOpensLogin() {
		ActivitySetting setting = openSettings("13800000006");
		long uid = app.getUserId_2();
		// Disables the account on the server. The finally block re-enables it for later tests.
		server.disableUser(uid);
		try {
			// The update check serves as the account's next server call.
			view(setting, R.id.setting_check_update_panel).performClick();
			waitFor("the settings screen to close", setting::isFinishing);
			// The login screen is started from the main screen, and both screens close.
			next(main, ActivityLogin.class);
			assertTrue(main.isFinishing());
			waitFor("the account cleared", () -> app.getUserInfoSharedPre().getLong("user_info_user_id", 0) == 0);
			next(startFromSplash(), ActivityLogin.class);
		} finally {
			server.enableUser(uid);
		}
	}

	@Test
	public void alarmBumpReArmsItselfAndTheAlarmStartsTheCoreService() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Drains the services the app started on its own, so the checks below see only what the
		// broadcasts start.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the app started on its own
		}
		// broadcasts reach the receiver the manifest declares
		long now = System.currentTimeMillis();
		app.sendBroadcast(new Intent(app, DordaniaReceivers.AlarmReceiver.class).putExtra("MMBoot_Bump", true));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm bump = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, bump.type);
		// One RTC wakeup alarm, due 30 to 35 seconds after the broadcast, and no other.
		assertTrue(bump.triggerAtTime - now >= 30000 && bump.triggerAtTime - now < 35000);
		assertNull(alarms.getNextScheduledAlarm());
		// the bump going off arms the next one and starts nothing
		bump.operation.send();
		// Firing the bump's pending intent delivers the flagged broadcast again, which arms
		// another bump.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("MMBoot_Bump", false));
		assertNull(shadowOf(app).getNextStartedService());

		// A broadcast without the bump flag starts CoreService instead.
		app.sendBroadcast(new Intent(app, DordaniaReceivers.AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent core = shadowOf(app).getNextStartedService();
		assertEquals(CoreService.class.getName(), core.getComponent().getClassName());
		// The service is built and given one start command, with flags 0 and start id 1, after
		// which it has started DordaniaProtocolService.
		Robolectric.buildService(CoreService.class, core).create().startCommand(0, 1);
		assertEquals(DordaniaProtocolService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
