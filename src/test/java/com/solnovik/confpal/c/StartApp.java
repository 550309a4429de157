/*
 * Runs the whole app from the splash screen through AppFlow.start. It then prints Home's header
 * and list entries and draws the window's root view into a PNG. NATIVE graphics mode makes
 * Robolectric really draw, so the bitmap holds the rendered pixels.
 */
package com.solnovik.confpal.c;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovik.confpal.c.activity.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (not a test): runs the app under Robolectric from the splash screen against
 * the stub server until Home opens, prints what Home shows and saves its picture as target/home.png.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity screen = AppFlow.start();
		System.out.println("Home: " + ((TextView) screen.findViewById(R.id.headerTitle)).getText());
		ListView list = (ListView) screen.findViewById(R.id.homeLV);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));
		View root = screen.getWindow().getDecorView();
		// Uses the decor view's size after layout; a view that was never laid out would have zero
		// width.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/home.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/home.png");
	}
}
