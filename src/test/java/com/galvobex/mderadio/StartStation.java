/*
 * Launches one station activity named by the station system property, Radio63378 by default, plays
 * three seconds, prints a text summary of its screen and saves a drawing of its window as a PNG
 * under target. The class is loaded by name, so any station screen works as long as it is a
 * SherlockListActivity with the row and transport ids that describe reads. Native graphics mode
 * lets the Canvas draw produce real pixels, and the fixed qualifiers give a 360 by 640 dp window,
 * which at mdpi is 360 by 640 pixels.
 */
package com.galvobex.mderadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (see README): launches one station screen, -Dstation=Radio63378 by default,
 * as the launcher would, with the station stand-in running; prints what the screen shows and
 * saves a picture of it to target/<station>.png. Its name keeps the plain test run from picking
 * it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartStation {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String station = System.getProperty("station", "Radio63378");
		StationHost host = new StationHost();
		// An unknown station name makes Class.forName throw ClassNotFoundException, and the cast
		// is unchecked.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("com.galvobex.mderadio." + station);
		SherlockListActivity activity = (SherlockListActivity) host.launch(screen).get();
		host.play(Duration.ofSeconds(3));

		System.out.println(describe(activity));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", station + ".png");
		OutputStream out = new FileOutputStream(png);
		try {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// The stream is closed even when compress throws.
			out.close();
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** The action bar's title, the rows, the now-playing text and time, the transport buttons. */
	static String describe(SherlockListActivity activity) {
		StringBuilder text = new StringBuilder();
		text.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		ListView list = activity.getListView();
		// Only the list's child views are read, so rows that are scrolled out of view are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView state = (TextView) row.findViewById(R.id.row_state);
			text.append("  ").append(((TextView) row.findViewById(R.id.row_title)).getText())
				.append(state.getVisibility() == View.VISIBLE ? "  [" + state.getText() + "]" : "").append('\n');
		}
		text.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
			.append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText()).append('\n');
		text.append("Buttons:");
		// Only visible buttons are listed, by their content descriptions, so exactly one of play
		// or pause appears.
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next }) {
			View button = activity.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				text.append(' ').append(button.getContentDescription());
			}
		}
		return text.toString();
	}
}
