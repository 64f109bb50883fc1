/*
 * Checks where SplashActivity leads after 3000 ms of app time. On a new install it shows the Beta
 * and Background fragments, and its beta button starts IntroActivity at page 0, the disclaimer
 * with its Agree text. When an account is already registered locally, it starts MainActivity
 * directly.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public class StartTest extends ScreenTestBase {

	@Test
	public void aNewInstallShowsTheBetaBoxThenRegistrationAtItsFirstPage() {
		FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3000);
		assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("Beta"));
		assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("Background"));

		click(splash, R.id.cmdUseBeta);
		Intent next = nextStarted(splash);
		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
		idle(1000);
		assertEquals(0, intro.getPager().getCurrentItem());
		assertTrue(shown(intro.getWindow().getDecorView()).contains("Agree"));
	}

	@Test
	public void aRegisteredUserGoesStraightToMain() {
		// The local flag writes the account and registration status "1" into the database before
		// the splash reads it.
		registered("user", "Tendai", "0", true);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3000);
		Intent next = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
