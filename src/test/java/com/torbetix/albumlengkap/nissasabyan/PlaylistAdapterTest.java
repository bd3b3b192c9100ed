/*
 * Puts a PlaylistAdapter into a RecyclerView on a Robolectric activity and checks each row's
 * texts, its tap callback and the context menu groups it offers. Row state comes from the
 * playlist's current index and player state and from a cache map installed through the static
 * AudioCacheService.putCacheMap, which clearCache resets after each test. The RecyclerView is
 * measured and laid out by hand so every row has a bound view holder before row() looks it up.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	/**
	 * Prefix for every track but the first; these full URLs are also the keys the cache map
	 * entries use.
	 */
	private static final String HOST = "http://localhost:8089/";

	private AppCompatActivity activity;
	private RecyclerView recycler;
	private final List<Integer> tapped = new ArrayList<Integer>();

	@Before public void showPlaylist()
	{
		// 0 bundled asset, playing; 1 downloaded; 2 downloading, with a stored position; 3 not cached; 4 live.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
		builder.addTracks(
				new String[] { "one.mp3", HOST + "two.mp3", HOST + "three.mp3", HOST + "four.mp3", HOST + "live" },
				new String[] { "One", "Two", "Three", "Four", "Live" },
				new String[] { "First", "Second", "Third", "Fourth", "Radio" },
				new String[] { "audio", "audio", "audio", "audio", "live" });
		Playlist playlist = builder.build();
		// Row 0 is both current and Playing, which is what gives it the "Playing" status.
		playlist.setCurrentIndex(0);
		playlist.playerState = AudioService.State.Playing;

		AudioCacheMap cache = new AudioCacheMap(null);
		// A set flag makes row 1 show "Downloaded"; row 2's DOWNLOADING status with a stored
		// position shows "Downloading"; row 3 has no entry and so no status.
		cache.setFlag(HOST + "two.mp3", true);
		cache.setStatus(HOST + "three.mp3", CacheItem.Status.DOWNLOADING);
		cache.setPosition(HOST + "three.mp3", 5000);
		AudioCacheService.putCacheMap("audio_cache.dat", cache);

		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		PlaylistAdapter.PlaylistRowListener rows = new PlaylistAdapter.PlaylistRowListener()
		{
			@Override public void onTrackRowSelected(int position) { tapped.add(position); }
		};
		PlaylistAdapter.PlaylistContextListener menus = new PlaylistAdapter.PlaylistContextListener()
		{
			// Adds the screen's own item in group 6 with the row position as its id, so it comes
			// first in every row's menu.
			@Override public void onCreateRowContextMenu(ContextMenu menu, int position) { menu.add(6, position, 0, "Track info"); }
		};
		recycler.setAdapter(new PlaylistAdapter(activity, rows, menus, playlist, R.layout.audio_list_row_audio446417));
		activity.setContentView(recycler);
		// Without an explicit measure and layout the RecyclerView binds no rows and
		// findViewHolderForAdapterPosition finds nothing; 2000 px leaves room for all five rows.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
	}

	@After public void clearCache()
	{
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private View row(int position)
	{
		// Throws NullPointerException if the row was not laid out.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int position, int id)
	{
		TextView view = (TextView) row(position).findViewById(id);
		// Null stands for a hidden view, so the status check can tell "no status" apart from an
		// empty text.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test public void rowsShowTheTracksTheirPlayAndCacheStateAndReportTaps()
	{
		assertEquals("One", text(0, R.id.row_title));
		assertEquals("First", text(0, R.id.row_description));
		assertEquals("Playing", text(0, R.id.row_status));
		assertEquals("Downloaded", text(1, R.id.row_status));
		assertEquals("Downloading", text(2, R.id.row_status));
		assertEquals(null, text(3, R.id.row_status));
		assertEquals("Live", text(4, R.id.row_title));

		// A click on the row's item view should reach onTrackRowSelected with that row's adapter
		// position.
		row(3).performClick();
		assertEquals(Arrays.asList(3), tapped);
	}

	/** Groups of the row's context menu, after the screen's own items; every item id is the position. */
	private List<Integer> menuGroups(int position)
	{
		// createContextMenu fills the menu through the row's context-menu handling, which combines
		// the listener's item with the adapter's own.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
		{
			// Every item's id must equal the row position, whichever group it is in.
			assertEquals(position, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test public void rowMenuOffersWhatTheRowStateAllows()
	{
		// Each row state yields a different group set: group 14 appears on rows 1 to 4 but not on
		// the playing row 0, and the live row 4 gets nothing else beyond the screen's group 6.
		assertEquals(Arrays.asList(6, 15, 16, 17, 18), menuGroups(0));
		assertEquals(Arrays.asList(6, 14, 19), menuGroups(1));
		assertEquals(Arrays.asList(6, 13, 14, 18), menuGroups(2));
		assertEquals(Arrays.asList(6, 11, 12, 14), menuGroups(3));
		assertEquals(Arrays.asList(6, 14), menuGroups(4));
	}
}
