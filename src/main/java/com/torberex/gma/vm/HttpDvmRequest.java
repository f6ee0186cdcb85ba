/*
 * Sends one chunk of a session to the server as an HTTP POST on the connection's thread pool and
 * turns the reply into Messages posted back to that connection. The constructor records the
 * request, makes data and poll requests the connection's current request, and starts the task at
 * once. The background step waits for any retry delay, builds the URL path from the chunk type,
 * and writes the body. It then splits the reply into one AUI message per line and reads the
 * control headers, turning any failure into close messages. On the main thread, I/O failures are
 * resent with a longer delay, other failures close the connection, and the messages are posted.
 */
package com.torberex.gma.vm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.android.HttpRequestExceptionPopupActivity;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class HttpDvmRequest extends AsyncTask<Void, Void, List<Message>> {

	/**
	 * Message what codes that travel alongside chunk type bytes: ERROR carries the server's error
	 * text, CLOSE carries true, and ENDED marks that a non-ping request has finished.
	 */
	public static final int		HTTP_REQUEST_ERROR					= 2000;
	public static final int		HTTP_REQUEST_CLOSE					= 2001;
	public static final int		HTTP_REQUEST_ENDED					= 2002;

	// Delay in seconds before each retry attempt
	private static final int[]	HTTP_RETRY							= new int[] { 0, 1, 1, 1, 2, 2, 2, 4, 4, 4 };

	/**
	 * Shared by every instance, so each request gets a distinct, increasing id that appears only
	 * in log lines.
	 */
	private static final AtomicInteger	ID;

	static {
		ID = new AtomicInteger();
	}

	private final int			mId;

	public final DvmChunk.Type mType;
	public String				mData;
	public final int			mPageId;

	public final boolean		mIsUserActivity;

	private final HttpDvmConnection	mConnection;

	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask makes background writes visible
	 * to onPostExecute.
	 */
	private Exception mError = null;

	/**
	 * retryTimeIndex indexes HTTP_RETRY directly, so it must stay in 0..9 or logging and sleeping
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public HttpDvmRequest(final HttpDvmConnection connection, final DvmChunk.Type type, final String data, final int pageId, final boolean isUserActivity, final int retryTimeIndex) {
		Log.v("public HttpDvmRequest(connection='", connection, "', type='", type, "', data='", data, "', pageId='", pageId, "', isUserActivity='", isUserActivity, "', retryTimeIndex='", retryTimeIndex, "')");
		mId = ID.incrementAndGet();
		Log.d("[VM][HTTP] ID=", mId, " - Created HTTP dvm request");
		mConnection = connection;

		mType = type;
		mData = data;
		mPageId = pageId;
		mIsUserActivity = isUserActivity;
		mRetryTimeIndex = retryTimeIndex;

		// INTERRUPT and PING never become the current request, so they can run beside a pending
		// data or poll request; postExecution likewise leaves the current request alone for these
		// two types.
		if (type == DvmChunk.Type.INTERRUPT) {
			Log.d("[VM][HTTP] ID=", mId, " - Sending interrupt");
		}
		else if (type == DvmChunk.Type.PING) {
			Log.d("[VM][HTTP] ID=", mId, " - Sending ping");
		}
		else {
			mConnection.setCurrentRequest(this);
			if (isPollRequest()) {
				Log.d("[VM][HTTP] ID=", mId, " - Sending poll request to GAS #", mConnection.getId(), " - no data to send", HTTP_RETRY[mRetryTimeIndex] > 0 ? " - retry " + HTTP_RETRY[mRetryTimeIndex] : "");
			}
			else {
				Log.d("[VM][HTTP] ID=", mId, " - Starting a new data request ", mType, mData != null ? " '" + mData + "'" : "", HTTP_RETRY[mRetryTimeIndex] > 0 ? " - retry " + HTTP_RETRY[mRetryTimeIndex] : "");
			}
		}

		// The task starts here, so callers only construct the object and never call execute.
		executeOnExecutor(mConnection.mThreadPoolExecutor);
	}

	@Override
	protected List<Message> doInBackground(Void... params) {
		Log.v("protected doInBackground(params='", params, "')");
		Log.d("[VM][HTTP] ID=", mId, " - Executing http request in background");

		final ArrayList<Message> messages = new ArrayList<Message>();
		String file = mConnection.getPathPrefix();

		try {
			// Ping and close requests never wait, and a first attempt (index 0) has no delay
			// anyway; for example, index 4 gives 2 * 1000 = 2000 ms of sleep.
			if (mType != DvmChunk.Type.PING && mType != DvmChunk.Type.CLOSE && isRetransmission()) {
				final int retryTimeMs = HTTP_RETRY[mRetryTimeIndex] * 1000;
				Log.d("[VM][HTTP] ID=", mId, " - Waiting ", retryTimeMs, "ms before starting HTTP request");
				Thread.sleep(retryTimeMs);
			}

			// The path is prefix, action, session id and appId; only RAW and AUI add pageId, and a
			// type not listed leaves the bare prefix.
			switch (mType) {
				case RAW:
				case AUI:
					file += "/ua/sua/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId() + "&pageId="  + mPageId;
				break;

				case PING:
					file += "/ua/ping/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
				break;

				case INTERRUPT:
					file += "/ua/interrupt/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
				break;

				case CLOSE:
					file += "/ua/close/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
				break;
			}

			if (file == null) {
				final String error = "Unable to create a request for message type '" + mType.toString() + "'";
				mError = new Exception(error);
				Log.e(error);
				return Collections.emptyList();
			}

			final URL url = new URL(mConnection.getProtocol(), mConnection.getHost(), mConnection.getPort(), file);
			final HashMap<String, String> requestProperties = new HashMap<>();
			requestProperties.put("User-Agent", "GMA");
			requestProperties.put("Accept", "text/plain");
			requestProperties.put("Accept-Encoding", "gzip");

			// Only requests that are not user activity send this header, with the value no; user
			// requests send none.
			if (!isUserActivity()) {
				Log.d("[VM][HTTP] ID=", mId, " - Request isn't a user activity");
				requestProperties.put("X-TorbeRex-User-Activity", "no");
			}

			byte[] dataBytes = null;
			if (mData != null) {
				String data = mData;
				// The increment updates a field shared on the connection, so each AUI data send,
				// including each retry, uses a new id; with id 7 the body is "event _om
				// 7{}{data}\n" and the field becomes 8. RAW data is sent unchanged.
				if (mType == DvmChunk.Type.AUI) {
					final StringBuilder builder = new StringBuilder("event _om ");
					builder.append(mConnection.mCommandId++);
					builder.append("{}{");
					builder.append(mData);
					builder.append("}\n");
					data = builder.toString();
				}
				// Content-Length is taken from the encoded bytes, not the character count, so
				// multi-byte characters are measured correctly.
				dataBytes = data.getBytes(AbstractDvmConnection.getEncoding());
			}
			if (dataBytes != null) {
				requestProperties.put("Content-Type", "text/plain;charset=" + AbstractDvmConnection.getEncoding());
				requestProperties.put("Content-Length", Integer.toString(dataBytes.length));
			}

			final long timestamp = System.currentTimeMillis();
			Log.d("[VM][HTTP] ID=", mId, " - Starting new HTTP connection #" + mConnection.getId() + " to ", url);

			HttpRequests.Builder httpRequestBuilder;
			HttpURLConnection httpURLConnection;
			try {
				httpRequestBuilder = new HttpRequests.Builder(mConnection, url).setMethod(HttpRequests.Method.POST)
					.setFollowRedirects(true)
					.setUseCache(false)
					.setDoInput(true)
					.setDoOutput(true)
					.setRequestProperties(requestProperties)
					.setConnectTimeout(mConnection.getConnectionTimeoutMillis());
				httpURLConnection = httpRequestBuilder.connect();
			} catch (CertificateException e) {
				final String error = "Stopping HTTP connection: certificate not allowed";
				Log.d(error);
				throw e;
			}

			// Poll requests have no data and send an empty POST.
			if (dataBytes != null) {
				final OutputStream outputStream = httpURLConnection.getOutputStream();
				outputStream.write(dataBytes);
				outputStream.close();
			}

			httpRequestBuilder.printResponseData(httpURLConnection);
			final InputStream rawInputStream = httpURLConnection.getInputStream();
			final String contentEncoding = httpURLConnection.getContentEncoding();
			final Charset charset = HttpDvmConnection.getCharsetFromContentType(httpURLConnection.getContentType());

			BufferedReader reader;
			// Decompression happens only when the server reports gzip, which Accept-Encoding
			// allows.
			if (contentEncoding != null && contentEncoding.equals("gzip")) {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(rawInputStream), charset));
			}
			else {
				reader = new BufferedReader(new InputStreamReader(rawInputStream, charset));
			}

			Log.d("[VM][HTTP] ID=", mId, " - Got GAS answer #" + mConnection.getId() + ": Headers " + NetHelper.formatHeaders(httpURLConnection.getHeaderFields()) + ": Duration " + (System.currentTimeMillis() - timestamp) + "ms");

			// Each newline-terminated line, kept with its '\n', becomes one AUI message; trailing
			// text with no final newline is dropped.
			int c;
			StringBuilder orderStringBuilder = new StringBuilder();
			while ((c = reader.read()) != -1) {
				final char character = (char) c;
				orderStringBuilder.append(character);
				if (character == '\n') {
					final String order = orderStringBuilder.toString();
					Log.d("[VM][HTTP] ID=", mId, " - Got AUI #", mConnection.getId(), ": ", order);
					messages.add(Message.obtain(null, DvmChunk.Type.AUI.getByte(), order));
					orderStringBuilder = new StringBuilder();
				}
			}
			reader.close();

			// Control headers are read after the body, so their messages follow the AUI lines;
			// closed and error can both appear, and each adds its own CLOSE chunk.
			final String closed = httpURLConnection.getHeaderField("X-TorbeRex-Closed");
			if (closed != null && closed.equals("true")) {
				Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-Closed");
				messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
				messages.add(Message.obtain(null, HTTP_REQUEST_CLOSE, true));
			}

			final String error = httpURLConnection.getHeaderField("X-TorbeRex-Error");
			if (error != null && !error.isEmpty()) {
				Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-Error with value '" + error + "'");
				messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
				messages.add(Message.obtain(null, HTTP_REQUEST_ERROR, error));
			}

			// The header value starts a second connection built from this one; this runs on the
			// background thread.
			final String newTask = httpURLConnection.getHeaderField("X-TorbeRex-NewTask");
			if (newTask != null) {
				Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-NewTask");
				HttpDvmConnection newConnection = new HttpDvmConnection(mConnection);
				newConnection.start(mConnection, newTask);
			}

		}
		catch (Exception e) {
			Log.e(e);
			mError = e;
			messages.clear();
			messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
			messages.add(Message.obtain(null, HTTP_REQUEST_CLOSE, true));
		}

		// ENDED is appended even after a failure, but never for pings.
		if (mType != DvmChunk.Type.PING) {
			messages.add(Message.obtain(null, HTTP_REQUEST_ENDED));
		}

		return messages;
	}

	@Override
	protected void onPostExecute(final List<Message> messages) {
		Log.v("protected void onPostExecute(messages='", messages, "')");

		if (messages == null || mConnection == null) {
			return;
		}

		if (!mConnection.isClosed()) {

			if (mType != DvmChunk.Type.PING && mType != DvmChunk.Type.CLOSE && mError != null) {
				// This covers IOExceptions other than FileNotFoundException, which
				// HttpURLConnection throws for a 404 reply. The request is resent with the next
				// delay until index 9; after that, only appId 0 gets a popup that carries the
				// chunk so it can be resent. Both paths return early, so the close messages built
				// in the background are never posted.
				if (mError instanceof IOException && !(mError instanceof FileNotFoundException)) {
					Log.d("[VM][HTTP] ID=", mId, " - " + mError.getMessage());
					if (mRetryTimeIndex + 1 < HTTP_RETRY.length) {
						Log.d("[VM][HTTP] ID=", mId, " - " + mError.getClass().getSimpleName(), " exception trapped, retries HTTP request");
						mConnection.setCurrentRequest(null);
						mConnection.pushRequestToGAS(mType, mData, mPageId, mIsUserActivity, mRetryTimeIndex + 1);
					}
					else if (mConnection.getAppId() == 0) {
						final ConnectivityService connectivityService = mConnection.getConnectivityService();
						final Intent httpExceptionPopupIntent = new Intent(connectivityService, HttpRequestExceptionPopupActivity.class);
						httpExceptionPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						httpExceptionPopupIntent.putExtra("DVM_CONNECTION_ID", mConnection.getId());
						httpExceptionPopupIntent.putExtra("DVM_CHUNK_TYPE", mType.getByte());
						httpExceptionPopupIntent.putExtra("DVM_CHUNK_DATA", mData);
						httpExceptionPopupIntent.putExtra("DVM_CHUNK_PAGE_ID", mPageId);
						httpExceptionPopupIntent.putExtra("DVM_CHUNK_IS_USER_ACTIVITY", mIsUserActivity);
						httpExceptionPopupIntent.putExtra("TITLE", connectivityService.getString(R.string.unable_to_contact_the_server));
						httpExceptionPopupIntent.putExtra("MESSAGE", connectivityService.getString(R.string.unable_to_contact_the_server_message));
						connectivityService.startActivity(httpExceptionPopupIntent);
					}
					return;
				}
				else {
					// For other errors, an extra CLOSE chunk is queued, the exception is recorded,
					// the connection is closed, and then all messages are posted.
					messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
					mConnection.addRaisedException(mError);
					mConnection.onClosed();
				}
			}
			postExecution(messages);
		}
	}

	/**
	 * Messages are posted in the order they were added, so AUI lines come before close, error and
	 * ended markers.
	 */
	private void postExecution(final List<Message> localMessages) {
		Log.v("private void postExecution(localMessages='", localMessages, "')");

		for (final Message message : localMessages) {
			mConnection.postMessage(message);
		}

		if (mType != DvmChunk.Type.INTERRUPT && mType != DvmChunk.Type.PING) {
			mConnection.setCurrentRequest(null);
		}
	}

	/**
	 * A poll is an AUI request with no data; it only asks the server for pending orders.
	 */
	private boolean isPollRequest() {
		return mType == DvmChunk.Type.AUI && mData == null;
	}

	private boolean isUserActivity() {
		return mIsUserActivity;
	}

	private boolean isRetransmission() {
		return mRetryTimeIndex > 0;
	}

	/**
	 * This is the position in HTTP_RETRY, 0 on the first send; each retry passes this value plus
	 * one.
	 */
	private final int			mRetryTimeIndex;
}
