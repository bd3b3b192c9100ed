/*
 * Prints each launcher screen's visible state by driving the app through AppHost. start() queries
 * the package's launcher activities and filters them by the screen property. It launches, prints
 * and then fully tears down each screen before moving to the next. print() lays the list out at a
 * fixed phone size and prints the rows, the now-playing line, the seek bar and the controls.
 * texts() flattens each row's view tree into one line.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start command (see README): resolves the manifest's launcher entries, starts each screen (or
 * the one named by -Dscreen=...) as the launcher does on the Robolectric host, and prints what the
 * screen shows: title, rows, now-playing line and the controls' states.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The host must exist before any launch, because its constructor starts the loopback
		// server and binds the services the screens connect to; the finally below stops it even
		// when a screen fails.
		AppHost host = new AppHost();
		try {
			// The default is empty, so every entry runs; a value matches by class-name suffix,
			// e.g. -Dscreen=Main keeps only names ending in Main.
			String wanted = System.getProperty("screen", "");
			// setPackage limits the query to this app's own launcher entries.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
			List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
			for (ResolveInfo entry : entries) {
				String name = entry.activityInfo.name;
				if (wanted.length() > 0 && !name.endsWith(wanted)) {
					continue;
				}
				// launch() settles the app (service starts, looper, background work) before
				// returning, so the printed rows are already loaded.
				ActivityController<? extends Activity> controller = host.launch(Class.forName(name).asSubclass(Activity.class));
				print(controller.get());
				// Leaves as Android does, so the screen unbinds and stops listening before the next one starts.
				controller.pause().stop().destroy();
			}
		} finally {
			host.stop();
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list only creates views for rows that fit in 1080x1920, so rows beyond the screen
		// are not printed.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i)));
		}
		System.out.println("  now playing: " + text(screen, R.id.track_title)
				+ "  [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Shown as progress/max, with " (disabled)" appended only when the bar is disabled.
		System.out.println("  seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + (seekBar.isEnabled() ? "" : " (disabled)"));
		StringBuilder controls = new StringBuilder("  controls:");
		int[] ids = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat };
		for (int id : ids) {
			View view = screen.findViewById(id);
			// Each control prints its resource entry name, followed by (hidden) when it is
			// invisible or gone, or (disabled) when it is visible but disabled.
			controls.append(' ').append(screen.getResources().getResourceEntryName(id))
					.append(view.getVisibility() == View.VISIBLE ? (view.isEnabled() ? "" : "(disabled)") : "(hidden)");
		}
		System.out.println(controls);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A row like title, description and a GONE status flattens to "Title | Description"; empty
	 * pieces add no separator.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			// A hidden TextView yields an empty string, so the caller skips it.
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
