package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.callbacks.LoginCallback;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.managers.FileSystemManager;
import com.dordania.network.HttpApi;
import com.dordania.protocols.ProtocolManager;
import com.dordania.services.DordaniaProtocolService;
import com.dordania.views.activitys.ActivitySplash;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Runs the app as the device would: the Application is created, the host starts the protocol
 * service it asks for, screens open from the intents the app starts, all against the stub server
 * on 127.0.0.1 (one per test JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	protected DordaNiaApplication app;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** The app fixes its storage folder once a process (FileSystemManager): one folder for the test JVM,
	 * not the first test's, which Robolectric removes after it. */
	@BeforeClass
	public static void fixStorage() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("dordania-storage"));
		Class.forName(FileSystemManager.class.getName(), true, AppTest.class.getClassLoader());
	}

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		app = DordaNiaApplication.getSelf();
		// the singleton keeps the service of an earlier test otherwise
		reset(ProtocolManager.class);
		// a database thread that an earlier test's late work killed is made anew
		Field thread = DBOperateManager.class.getDeclaredField("mThread");
		thread.setAccessible(true);
		Thread dbThread = (Thread) thread.get(DBOperateManager.getInstance());
		if (dbThread != null && !dbThread.isAlive()) {
			reset(DBOperateManager.class);
		}
		Robolectric.setupService(DordaniaProtocolService.class);
	}

	private static void reset(Class<?> singleton) throws Exception {
		Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopApp() throws Exception {
		// the calls still under way are cancelled, as when the device stops the service, and late
		// replies to this test's calls end in this test
		DordaniaProtocolService service = DordaniaProtocolService.getSelf();
		service.getSocketConnection().shutdown();
		Field http = DordaniaProtocolService.class.getDeclaredField("httpApi");
		http.setAccessible(true);
		((HttpApi) http.get(service)).shutdown();
		final long end = System.currentTimeMillis() + 500;
		waitFor("late replies", () -> System.currentTimeMillis() > end);
		close(false);
		// and so does the database work, the screens' last and what that work queues in turn (the queue
		// is first in, first out): drained until it stays empty for a moment
		if (app.getSQLiteHelper() != null) {
			DBOperateManager db = DBOperateManager.getInstance();
			do {
				CountDownLatch drained = new CountDownLatch(1);
				db.addOperator(drained::countDown);
				assertTrue("the database queue", drained.await(6, TimeUnit.SECONDS));
				Thread.sleep(300);
			} while (!db.getOperatorBlockingDeque().isEmpty());
		}
	}

	/** Runs the main looper until the condition holds, for up to 15 s. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through LoginManager with the code the server made; the job starts after it. */
	protected long logIn(final String mobile) {
		app.getLoginManager().loginRequestSmsCode(mobile);
		waitFor("sms code", () -> server.lastSmsCode(mobile) != null);
		final boolean[] done = {false};
		app.getLoginManager().loginBySmsCode(mobile, Integer.parseInt(server.lastSmsCode(mobile)))
				.register(new LoginCallback.Stub() {
					@Override
					public void loginSucc() {
						done[0] = true;
					}
				});
		waitFor("login", () -> done[0]);
		return app.getUserId_2();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		close(true);
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Destroys the finished screens (or all), as the device does, so that their receivers go. */
	private void close(boolean finishedOnly) {
		for (ActivityController<?> c : opened) {
			Activity a = c.get();
			if (!a.isDestroyed() && (a.isFinishing() || !finishedOnly)) {
				c.destroy();
			}
		}
	}

	/** The controller of an opened screen, to pause, resume or stop it as the device does. */
	protected ActivityController<?> controller(Activity a) {
		for (ActivityController<?> c : opened) {
			if (c.get() == a) {
				return c;
			}
		}
		throw new AssertionError("not opened: " + a);
	}

	/** Starts the launcher screen, as the device does. */
	protected ActivitySplash startFromSplash() {
		return open(ActivitySplash.class, new Intent(app, ActivitySplash.class));
	}

	/** Waits for the activity to start another screen and opens it. */
	protected Activity next(Activity from) {
		final Intent[] started = {null};
		waitFor("a screen started from " + from.getClass().getSimpleName(), () -> {
			started[0] = shadowOf(from).getNextStartedActivity();
			return started[0] != null;
		});
		try {
			return open(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Activity a = next(from);
		assertEquals(expected, a.getClass());
		return expected.cast(a);
	}

	protected <V extends View> V view(Activity a, int id) {
		V v = a.findViewById(id);
		assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
		return v;
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
