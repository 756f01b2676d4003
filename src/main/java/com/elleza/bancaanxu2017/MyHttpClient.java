package com.elleza.bancaanxu2017;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts form data to the push server off the calling thread.
 */
public class MyHttpClient {

	/**
	 * Hears how a request ended: the reply's bytes, or the URL that failed.
	 */
	public interface DownloadComplete {
		void onError(String urlStr);

		void onDownloadComplete(byte[] byteArr);
	}

	/**
	 * One form field.
	 */
	public static class QueryObject {
		final String key;
		final String value;

		public QueryObject(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Gives the fields as a form body, k=v&k2=v2, URL-encoded in UTF-8.
	 */
	public static String getQuery(List<QueryObject> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		for (QueryObject param : params) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(URLEncoder.encode(param.key, "UTF-8")).append('=')
					.append(URLEncoder.encode(param.value, "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Posts the form body on a new thread. A failed request, a status of 400 or more among them
	 * (getInputStream throws on those), goes to onError.
	 */
	public static void postHttp2(final String urlStr, final String params, final DownloadComplete listener) {
		new Thread() {
			@Override
			public void run() {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes("UTF-8"));
					out.close();
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						reply.write(buffer, 0, n);
					}
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(urlStr);
					return;
				}
				listener.onDownloadComplete(reply.toByteArray());
			}
		}.start();
	}
}
