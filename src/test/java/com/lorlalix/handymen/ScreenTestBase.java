package com.lorlalix.handymen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlalix.handymen.standin.StandIns;
import com.parse.ParseReset;

// The app's screens run under Robolectric against the stand-ins, started in this JVM before any app class loads.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	@BeforeClass
	public static void services() {
		StandIns.start();
	}

	@After
	public void endProcess() {
		ParseReset.reset();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SQLiteDatabase db() {
		return new DBHelper(app()).getReadableDatabase();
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
