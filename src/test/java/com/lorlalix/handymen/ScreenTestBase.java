package com.lorlalix.handymen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// The app's screens run under Robolectric against the stand-ins, started in this JVM before any app class loads.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	@BeforeClass
	public static void services() {
		StandIns.start();
	}

	// Each test is a new process: the app's statics start as a process starts them.
	@Before
	public void freshProcess() {
		GlobalVariables.mainContext = null;
		GlobalVariables.htimeline = null;
		GlobalVariables.broadcastCellState = new Hashtable();
		IntroVariables.userType = "user";
		IntroVariables.userTypeForRetry = "";
		IntroVariables.isEmergency = "";
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SQLiteDatabase db() {
		return new DBHelper(app()).getReadableDatabase();
	}

	// A test ends as its process would: the app's background tasks finish here, not in the next test.
	@After
	public void finishTasks() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Only what is due runs: app time stands still, so no delayed work (a restart) starts here.
		for (int i = 0; i < 300 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static int phones = 771000000;

	// A registered account ("user" or "handy", a handyman of the given trade ID), as registration leaves
	// it: on the stand-in, and in this install's database when local. Returns its ID, the phone combo.
	protected static String registered(String type, String firstName, String trade, boolean local) {
		String number = String.valueOf(phones++);
		String id = "263" + number;
		HandyMenWebService service = StandIns.service;
		service.call("PreRegisterAccount", params("countryCode", "263", "phoneNumber", number, "userType", type.equals("user") ? "U" : "H"));
		service.call("VerifyPhoneNumber", params("phoneCombo", id, "confCode", service.codeFor(id)));
		Map<String, String> account = params("phoneCombo", id, "firstName", firstName, "surname", "Moyo", "gender", "-", "dob", "-",
				"facebookID", "-", "cellNo", id, "email", firstName.toLowerCase() + "@mail.test");
		if (type.equals("user")) {
			service.call("RegisterUserAccount", account);
		} else {
			account.putAll(params("companyName", firstName + " Works", "profession", trade, "postalAddress", "1 Main St", "nationalID", "63-123456A78",
					"qualifications", "Certificate", "languages", "English", "age", "0", "payTypeCash", "1", "payTypeMobile", "0", "payTypeTransfer", "0"));
			service.call("RegisterHandymanAccount", account);
		}
		if (local) {
			SQLiteDatabase db = db();
			db.execSQL("UPDATE tblUserDetails SET userID = ?, userType = ?, firstName = ?, surname = ?, cellNo = ?, email = ?, profession = ?",
					new Object[] { id, type, firstName, "Moyo", id, account.get("email"), type.equals("user") ? "0" : trade });
			db.execSQL("UPDATE tblregstatus SET setting = ?", new Object[] { "1" });
			db.execSQL("UPDATE tblCurrentUserType SET userType = ?", new Object[] { type });
			db.close();
		}
		return id;
	}

	protected static Map<String, String> params(String... keysAndValues) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.put(keysAndValues[i], keysAndValues[i + 1]);
		return p;
	}

	// Lets the main looper run for ms of app time (animations, posted work).
	protected static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	// The app's AsyncTasks work on real background threads: run the looper until the condition holds.
	protected static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(1000);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	// Every text the screen shows, in view order.
	protected static String shown(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(shown(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
