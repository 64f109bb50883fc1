package com.lorlalix.handymen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.lorlalix.handymen.standin.StandIns;

/**
 * The start example (README): Robolectric is the app's host here. It starts the stand-in services,
 * launches SplashActivity, lets the splash run, prints what the screen shows and saves it as
 * target/start.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@BeforeClass
	public static void services() {
		StandIns.start();
	}

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ScreenTestBase.idle(3000);
		View root = splash.getWindow().getDecorView();
		System.out.println("== The screen shows:\n" + ScreenTestBase.shown(root));
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		settle(root);
		root.draw(new Canvas(shot));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Saved " + png.getAbsolutePath());
	}

	// Drawn outside a frame, a view animation would stay at its start: the picture shows where each one ends.
	static void settle(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				settle(((ViewGroup) v).getChildAt(i));
	}
}
