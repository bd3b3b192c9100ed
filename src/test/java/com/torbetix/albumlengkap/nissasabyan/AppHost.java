package com.torbetix.albumlengkap.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of running the app under Robolectric, as Android would: it starts the services
 * the app starts and binds (one instance each, as on a device), registers media info for the
 * player (Robolectric's MediaPlayer shadow is the device), reports external storage mounted, and
 * serves the tracks' remote URLs (http://localhost:8089/...) on loopback: the downloadable files,
 * the live stream with its status page (/7.html) and each screen's .m3u playlist.
 */
final class AppHost {

	static final int PORT = 8089;
	static final String P = "com.torbetix.albumlengkap.nissasabyan.";
	/** Status page of the live streams: current, online, peak, max, unique, bitrate, song title. */
	static final String STATUS_PAGE = "<html><body>7,1,12,100,5,128,Evening Prayer</body></html>";
	/** Duration every playable source reports, in ms. */
	static final int DURATION = 30000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	private final HttpServer server;
	private final byte[] audio;
	private int startId;

	AppHost() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			}
		});
		audio = read(app.getAssets().open("Audio446417/morning_chime.wav"));
		server = createServer();
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body;
				String type;
				if (path.endsWith("/7.html")) {
					body = STATUS_PAGE.getBytes("UTF-8");
					type = "text/html";
				} else if (path.endsWith(".m3u")) {
					body = ("#EXTM3U\n#EXTINF:185,Online Song One\nonline_one.mp3\n"
							+ "#EXTINF:240,Online Song Two\nonline_two.mp3\n").getBytes("UTF-8");
					type = "audio/x-mpegurl";
				} else {
					body = audio;
					type = "audio/mpeg";
				}
				exchange.getResponseHeaders().add("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		bind(AudioService.class, P + "audio.action.START");
		bind(AudioService.class, P + "audio.action.PLAY");
		bind(AudioCacheService.class, P + "AudioCache.action.START");
	}

	/** Another run on this machine (a second test JVM) may hold the port for a while; waits up to a minute for it. */
	private static HttpServer createServer() throws IOException {
		for (int tries = 1; ; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			} catch (BindException e) {
				if (tries == 600) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	/** Binding the service with that action connects to the one running instance. */
	private void bind(Class<? extends Service> cls, String action) {
		Service service = service(cls);
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Starts the activity as the launcher does, then lets the app settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Delivers the service starts the app made (PendingIntents sent included) and runs the main
	 * looper until nothing happens for a while and no background work (downloads, playlist
	 * manager, lookups) is running, so it finishes and its results arrive.
	 */
	void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 15000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = false;
			Intent intent;
			ShadowApplication shadowApp = shadowOf(app);
			while ((intent = shadowApp.getNextStartedService()) != null) {
				busy = true;
				try {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(cls).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (backgroundBusy()) {
				busy = true;
			}
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** An AsyncTask or a service's worker thread (IntentService) is still at work, however slow the machine. */
	private static boolean backgroundBusy() {
		if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return true;
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return true;
			}
		}
		return false;
	}

	/** The screen's list row at that position, laid out as on a phone screen. */
	static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's context menu as a long press builds it: the screen's items, then the adapter's. */
	static ContextMenuBuilder rowMenu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		return menu;
	}

	/** The item of that group in the row's context menu, null when the row doesn't offer it. */
	static MenuItem rowMenuItem(Activity screen, int position, int group) {
		ContextMenuBuilder menu = rowMenu(screen, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void stop() {
		server.stop(0);
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
