package com.torbetix.albumlengkap.nissasabyan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's status page. Success and failure reach the
 * listener on the main thread. Failure codes: -1 the page could not be fetched (html is the
 * stream URL), -2 the server refused it (html is the HTTP status code), -3 the page does not
 * parse (html is the page).
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	public interface LoadListener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
		void onLoadError(String html, int code);
	}

	public interface RemoteMetadataListener {
		void loadError(String url);
		void loadSuccess(String url, ShoutcastMetadata metadata);
	}

	private final LoadListener loadListener;
	private String errorHtml;
	private int errorCode;

	public RemoteMetadataTask(LoadListener listener) {
		super(null);
		this.loadListener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		String url = urls[0];
		String page;
		try {
			// The status page is "/7.html" on the stream's host and port, e.g. http://host:8000/;stream.mp3
			// gives http://host:8000/7.html. Its body is one line, "current,online,peak,max,unique,bitrate,song title",
			// usually wrapped in <html><body>. Servers give it only to a browser's User-Agent.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					return fail(String.valueOf(status), -2);
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return fail(url, -1);
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (RuntimeException e) {
			return fail(page, -3);
		}
	}

	private Object fail(String html, int code) {
		errorHtml = html;
		errorCode = code;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		ShoutcastMetadata metadata = result != null ? (ShoutcastMetadata) result : ShoutcastMetadata.empty();
		if (loadListener != null) {
			if (result != null) {
				loadListener.onMetadataLoaded(metadata);
			} else {
				loadListener.onLoadError(errorHtml, errorCode);
			}
		}
	}
}
