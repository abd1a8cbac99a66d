package app.inspect.receiver;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the result server: sends one inspection record (a CSV line) and keeps the server's
 * answer in response. The server's URL is the setting INSPECT_RESULT_URL; without it nothing is
 * sent.
 */
public final class ResultClient {

	public static final String PREF_URL = "INSPECT_RESULT_URL";

	public final Context context;
	public String response = "";

	public ResultClient(Context context) {
		this.context = context;
	}

	/**
	 * Posts kind and csv as a form and waits up to 10 s for the answer. The request runs on its
	 * own thread, since Android allows no network access on the main thread. Returns true when
	 * the server answered 200; response then holds its body.
	 */
	public boolean send(final int kind, final String csv) {
		response = "";
		final String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_URL, "");
		if (url.length() == 0) {
			return false;
		}
		final String[] body = new String[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				body[0] = post(url, "kind=" + kind + "&csv=" + URLEncoder.encode(csv));
			}
		});
		thread.start();
		try {
			thread.join(10000L);
		} catch (InterruptedException e) {
			return false;
		}
		if (body[0] == null) {
			return false;
		}
		response = body[0];
		return true;
	}

	// the body of a 200 answer, or null
	private static String post(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
