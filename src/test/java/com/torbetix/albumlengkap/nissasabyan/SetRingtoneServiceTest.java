/*
 * Tests that SetRingtoneService, started with an audio item, an asset folder and a ringtone type,
 * copies the asset into a Ringtones folder, inserts it into the media store, makes the inserted
 * URI the default for that type and sends a local broadcast. A content provider registered under
 * the media store authority records the insert in static fields, which the tests read afterwards.
 * A local receiver collects each broadcast action in order. Each test runs the intent handling
 * synchronously and then drains the main looper, so that broadcasts are delivered before the
 * assertions run.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra key and action name in these tests is this prefix plus a suffix.
	 */
	private static final String P = "com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.";
	/**
	 * Static because Robolectric, not the test, creates the provider instance. These fields are
	 * not cleared between tests.
	 */
	private static ContentValues inserted;
	private static Uri insertedUri;
	private final List<String> broadcasts = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();

	/** Stands in for the device's media store: keeps the inserted row. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// The returned URI is the insert URI with id 7 appended, and the test expects exactly
			// this URI as the new default.
			insertedUri = ContentUris.withAppendedId(uri, 7);
			return insertedUri;
		}
	}

	@Before
	public void setUp() {
		// Registering under the media store authority sends the service's media store inserts to
		// this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// With the default category in the filter, a broadcast that carries that category still
		// matches; an intent with no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service as the screens' setRingtone does. */
	private void setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so the copy and insert are done
		// once it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Local broadcasts are delivered through the main looper, so they reach the receiver only
		// after it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		setSound(new AudioItem("morning_chime.wav", "Morning Chime", "", StreamType.FILE), "Audio446417", RingtoneManager.TYPE_RINGTONE);

		assertEquals(insertedUri, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		File copy = new File(inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Ringtones", copy.getParentFile().getName());
		// The copy must match the bundled asset byte for byte; the asset path is relative to the
		// module directory the tests run in.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio446417/morning_chime.wav")), Files.readAllBytes(copy.toPath()));
		assertTrue(inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(Collections.singletonList(P + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void unreadableItemBroadcastsError() {
		// No such file exists in the asset folder, so the copy cannot be read.
		setSound(new AudioItem("missing.wav", "Missing", "", StreamType.FILE), "Audio446417", RingtoneManager.TYPE_ALARM);

		assertEquals(Collections.singletonList(P + "ERROR"), broadcasts);
		// Robolectric's settings start empty, so null means no alarm default was written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
