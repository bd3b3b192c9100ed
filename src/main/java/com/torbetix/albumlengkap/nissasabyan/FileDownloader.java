/*
 * A started service that downloads one URL to one path per request. Each request gets a fresh
 * cancel flag keyed by its FROM_URI and goes onto a single-thread executor, so downloads run one
 * at a time in arrival order. pendingRequests counts queued requests on the main thread, and the
 * service stops itself when it drops to zero. Each download writes to a ".part" file that is
 * renamed to TO_PATH on success, and every event is a local broadcast.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action
 * cancels the request for its FROM_URI.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "com.torbetix.albumlengkap.nissasabyan.extra.";
	private static final String BROADCAST = "com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<String, AtomicBoolean>();
	private Handler handler;
	private int pendingRequests;

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");

		if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A cancel with no flag for its URI has nothing to stop, so it stops the service if
			// nothing is queued.
			AtomicBoolean cancelled = cancelFlags.get(uri);

			if (cancelled != null)
			{
				// The worker checks the flag after each read, so the download ends at its next
				// buffer.
				cancelled.set(true);
			}
			else if (pendingRequests == 0)
			{
				stopSelf();
			}

			return START_NOT_STICKY;
		}

		final AtomicBoolean cancelled = new AtomicBoolean();
		// A second request for the same URI replaces the flag, so a cancel reaches only the newest
		// request.
		cancelFlags.put(uri, cancelled);
		pendingRequests++;
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(intent, cancelled);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// This runs on the main thread, like onStartCommand, so the counter needs
						// no lock. The service stops only after the last queued download has
						// ended.
						if (--pendingRequests == 0)
						{
							stopSelf();
						}
					}
				});
			}
		});

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// shutdown accepts no new tasks but does not interrupt tasks that were already started or
		// queued.
		worker.shutdown();
		super.onDestroy();
	}

	private void broadcast(Intent request, String event, Intent extras)
	{
		Intent broadcast = new Intent(BROADCAST + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's own extras go first so receivers can tell which request an event belongs
		// to.
		broadcast.putExtras(request);

		if (extras != null)
		{
			broadcast.putExtras(extras);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void download(Intent request, AtomicBoolean cancelled)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;

		try
		{
			// An existing target counts as downloaded unless OVERWRITE is set, and then no
			// connection is opened.
			if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
			{
				broadcast(request, "DOWNLOADED", null);
				return;
			}

			broadcast(request, "DOWNLOADING", null);
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			// The type is compared without its parameters ("text/html; charset=utf-8" is text/html).
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + contentType);
			}

			// This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			byte[] buffer = new byte[16384];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);

			try
			{
				int count;

				// The read comes before the cancel check, so a buffer read after a cancel is
				// dropped unwritten.
				while ((count = in.read(buffer)) != -1 && !cancelled.get())
				{
					out.write(buffer, 0, count);
					done += count;

					// At most one PROGRESS per 64 KiB.
					if (done - reported >= 65536)
					{
						// With full 16 KiB reads, PROGRESS goes out every fourth read, at 64 KiB,
						// 128 KiB and so on.
						reported = done;
						broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			if (cancelled.get())
			{
				partFile.delete();
				broadcast(request, "CANCELLED", null);
				return;
			}

			// TO_PATH appears only once the file is complete, so the existence check never skips a
			// partial file.
			if (!partFile.renameTo(file))
			{
				throw new IOException("Cannot write " + file);
			}

			broadcast(request, "DOWNLOADED", null);
		}
		catch (IOException e)
		{
			// HTTP status, content type and rename failures all end here, and the partial file is
			// removed.
			partFile.delete();
			broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			// The two-argument remove drops only this request's flag, leaving a newer flag for the
			// same URI in place.
			cancelFlags.remove(uri, cancelled);

			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
