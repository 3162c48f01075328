/*
 * Runs one POST per task instance off the main thread: the caller sets the url, executes with the
 * JSON body as the first parameter, and gets the response text as the task result. Failures are
 * not thrown; they leave the result empty and record a code in exceptionId, which the caller reads
 * after completion.
 */
package com.seldalio.communication;

import android.os.AsyncTask;

import com.seldalio.utils.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.SSLException;

/** POSTs a JSON request to the booking server in the background and hands back the response body.
 * http or https follows the url's scheme. On failure the result is "" and getExceptionId() tells why.
 */
public class HttpCommunication extends AsyncTask<String, Void, String> {

	public static final int EXCEPTION_SSL_CERT = 1;
	public static final int EXCEPTION_PROTOCOL = 2;
	public static final int EXCEPTION_CONNECTION = 3;

	/**
	 * Timeouts are in milliseconds; the read timeout is the long one only when the constructor
	 * asked for it.
	 */
	static final int CONNECT_TIMEOUT = 15000;
	static final int SO_TIMEOUT = 30000;
	static final int LONG_SO_TIMEOUT = 90000;

	private String url = null;
	private final boolean longSoTimeout;
	private int exceptionId = 0;

	public HttpCommunication(boolean longSoTimeout) {
		this.longSoTimeout = longSoTimeout;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getExceptionId() {
		return exceptionId;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(longSoTimeout ? LONG_SO_TIMEOUT : SO_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			OutputStream os = conn.getOutputStream();
			os.write(params[0].getBytes("UTF-8"));
			os.close();

			int code = conn.getResponseCode();
			// Any status outside 200 to 299 counts as a protocol failure, e.g. 404 / 100 = 4, and
			// the body is not read, so the result stays empty.
			if (code / 100 != 2) {
				LOG.e("BOOKER", "HTTP status " + code + " from " + url);
				exceptionId = EXCEPTION_PROTOCOL;
			} else {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1)
					body.write(buf, 0, n);
				is.close();
				result = body.toString("UTF-8");
			}
		} catch (SSLException e) {
			// SSLException and ProtocolException are both IOExceptions, so they must be caught
			// before the general IOException branch to get their own codes.
			LOG.e("BOOKER", "HTTP ssl: " + e.toString());
			exceptionId = EXCEPTION_SSL_CERT;
		} catch (ProtocolException e) {
			LOG.e("BOOKER", "HTTP protocol: " + e.toString());
			exceptionId = EXCEPTION_PROTOCOL;
		} catch (IOException e) {
			LOG.e("BOOKER", "HTTP connection: " + e.toString());
			exceptionId = EXCEPTION_CONNECTION;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}
}
