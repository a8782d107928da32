/*
 * Wraps a remote file-storage REST API whose base URI is LIVE_API_SITE, authenticating each call
 * with the access token given to the constructor. Each public method delegates to a private
 * remote* method, which builds the request URI, runs it on the shared HttpClient and returns the
 * body text. That text goes to parseRepsonse, which turns it into JSON and rejects responses that
 * carry an "error" object. File contents are compressed on the wire: upload deflates the local
 * file before the PUT, and download inflates the body before writing the local file. Network,
 * parse and server-reported failures are logged and rethrown as SynchronizationException.
 */
package com.selberio.roaming;

import android.net.Uri;
import android.text.TextUtils;

import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationClient {
	private static final String LOG_TAG = SynchronizationClient.class.getSimpleName();

	/**
	 * Read from the "selberio.url.api" system property when each client is built, with the default
	 * used when it is unset, so the endpoint can be swapped without code changes.
	 */
	private final Uri LIVE_API_SITE = Uri.parse(System.getProperty("selberio.url.api", "https://apis.live.net/v5.0"));

	/**
	 * Relative path used in place of an id when the caller passes null or an empty string, so
	 * those calls act on the root folder.
	 */
	private static final String SKY_DRIVE_ROOT = "me/skydrive";

	/**
	 * One client serves every request from this instance, with the timeouts set in the
	 * constructor.
	 */
	private final HttpClient mHttpClient;

	/**
	 * Sent as the access_token query parameter on every request except folder creation, which
	 * sends it in a Bearer Authorization header instead.
	 */
	private final String mAccessToken;

	public SynchronizationClient(String accessToken) {
		this.mAccessToken = accessToken;

		final HttpParams httpParameters = new BasicHttpParams();

		// Both limits are 30 000 ms: at most 30 s to open the connection, then at most 30 s of
		// silence while waiting for data on the socket.
		int timeoutConnection = 30 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30 * 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		this.mHttpClient = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Returns the folder's entries keyed by their name. A null or empty fileId lists the root
	 * folder.
	 */
	public Map<String, RemoteObject> listFolder(String fileId) throws SynchronizationException {
		if (TextUtils.isEmpty(fileId)) {
			fileId = SKY_DRIVE_ROOT;
		}

		final Map<String, RemoteObject> list = new HashMap<String, RemoteObject>();

		final String rspStr = this.remoteListFolder(fileId);
		// parseRepsonse has already thrown for an empty body, non-JSON text or an "error" object,
		// so only a successful listing reaches the "data" array here.
		final JSONArray fileArray = this.parseRepsonse(rspStr).optJSONArray(DATA);
		for (int i = 0; i < fileArray.length(); i++) {
			final JSONObject fileObj = fileArray.optJSONObject(i);
			// Array elements that are not JSON objects are skipped rather than failing the whole
			// listing.
			if (null != fileObj) {
				final RemoteObject fileItem = RemoteObject.create(fileObj);
				// Keys are names, so if two entries share a name the later one in the array
				// replaces the earlier one in the map.
				list.put(fileItem.getName(), fileItem);
			}
		}

		return list;
	}

	/**
	 * Returns the id the server assigns to the new folder, read from the response's "id" field.
	 */
	public String createFolder(String parentId, String name) throws SynchronizationException {
		// Create new folder operation on root if parent ID is null or empty
		if (TextUtils.isEmpty(parentId)) {
			parentId = SKY_DRIVE_ROOT;
		}

		final String rspStr = this.remoteCreateFolder(parentId, name);
		final JSONObject rspObj = this.parseRepsonse(rspStr);

		try {
			// getString throws when "id" is absent, which is turned into a
			// SynchronizationException so callers see a single failure type.
			return rspObj.getString(ID);
		} catch (final JSONException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException("Invalid response, not found \"id\" field.");
		}
	}

	/**
	 * Creates a file whose content is a single space and returns its server id. The content is
	 * replaced afterwards through upload.
	 */
	public String createFile(String parentId, String name) throws SynchronizationException {
		// Creates new file on root if parent id is null or empty
		if (TextUtils.isEmpty(parentId)) {
			parentId = SKY_DRIVE_ROOT;
		}

		final String rspStr = this.remoteCreateFile(parentId, name);
		final JSONObject rspObj = this.parseRepsonse(rspStr);

		try {
			return rspObj.getString(ID);
		} catch (final JSONException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException("Invalid response, not found \"id\" field.");
		}
	}

	/**
	 * No JSON parsing here, because the response body is the file content itself and not a JSON
	 * document.
	 */
	public void download(File localPath, String fileId) throws SynchronizationException {
		this.remoteDownloadFile(localPath, fileId);
	}

	/**
	 * Replaces the content of the existing file fileId. The returned "id" is only checked for
	 * presence, and its value is discarded.
	 */
	public void upload(File localPath, String fileId) throws SynchronizationException {
		final String rspStr = remoteUploadFile(localPath, fileId);
		final JSONObject rspObj = this.parseRepsonse(rspStr);

		try {
			rspObj.getString(ID);
		} catch (final JSONException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException("Invalid response, not found \"id\" field.");
		}
	}

	/**
	 * For example, {"error":{"message":"x"}} throws with message "x", while {"error":"text"} has
	 * no error object, so it throws with "Parse response failed.".
	 */
	private JSONObject parseRepsonse(String rspStr) throws SynchronizationException {
		if (TextUtils.isEmpty(rspStr)) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->" + "Illegal response entity");
			throw new SynchronizationException("Illegal response entity.");
		}

		final JSONObject rspObj;
		try {
			rspObj = new JSONObject(rspStr);
		} catch (final JSONException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException("Illegal response entity.");
		}

		// This check runs before the object is returned, so a response holding both data and an
		// "error" key still fails.
		if (rspObj.has(ERROR)) {
			final JSONObject errObj = rspObj.optJSONObject(ERROR);
			String message = null;
			if (null != errObj) {
				message = errObj.optString(MESSAGE);
			}

			if (TextUtils.isEmpty(message)) {
				message = "Parse response failed.";
			}

			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->" + message);
			throw new SynchronizationException(message);
		}

		return rspObj;
	}

	private String remoteListFolder(String fileId) throws SynchronizationException {
		// appendEncodedPath leaves the id unescaped, so an id with slashes such as the root path
		// stays a multi-segment path: base + "/me/skydrive/files?access_token=...".
		final Uri requestUri = LIVE_API_SITE.buildUpon().appendEncodedPath(fileId + "/files")
				.appendQueryParameter(ACCESS_TOKEN, mAccessToken).build();
		final HttpGet reqeust = new HttpGet(requestUri.toString());

		final HttpResponse response;
		try {
			response = mHttpClient.execute(reqeust);
		} catch (final ClientProtocolException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

		// Converts a null response into the same checked exception the rest of this class throws.
		if (null == response) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
			throw new SynchronizationException("Invalid response.");
		}

		final HttpEntity rspEntity = response.getEntity();
		if (null == rspEntity) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Empty response entity");
			throw new SynchronizationException("Empty response entity.");
		}

		try {
			// Reads the whole body into memory as text. The status code is not checked here, so
			// errors depend on parseRepsonse finding an "error" object.
			return EntityUtils.toString(rspEntity);
		} catch (final ParseException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

	}

	/**
	 * Unlike the other requests this is a POST with a JSON body {"name": name}, and the token goes
	 * in the Authorization header rather than the query string.
	 */
	private String remoteCreateFolder(String parentId, String name) throws SynchronizationException {
		final Map<String, String> postEntity = new HashMap<String, String>();
		postEntity.put("name", name);

		final Uri requestUri = LIVE_API_SITE.buildUpon().appendEncodedPath(parentId).build();

		final HttpPost request = new HttpPost(requestUri.toString());
		request.addHeader("Authorization", "Bearer " + mAccessToken);
		request.addHeader("Content-Type", "application/json;charset=UTF-8");

		final JSONObject postObj = new JSONObject(postEntity);
		final String postStr = postObj.toString();
		if (TextUtils.isEmpty(postStr)) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->" + "Invalid reqeust entity");
			throw new SynchronizationException("Invalid reqeust entity.");
		}

		final HttpEntity reqEntity;
		try {
			// The entity is encoded as UTF-8 to match the charset declared in the Content-Type
			// header above.
			reqEntity = new StringEntity(postStr, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}
		request.setEntity(reqEntity);

		final HttpResponse response;
		try {
			response = this.mHttpClient.execute(request);
		} catch (final ClientProtocolException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

		if (null == response) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
			throw new SynchronizationException("Invalid response.");
		}

		final HttpEntity rspEntity = response.getEntity();
		if (null == rspEntity) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "Empty response entity");
			throw new SynchronizationException("Empty response entity.");
		}

		try {
			return EntityUtils.toString(rspEntity);
		} catch (final ParseException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}
	}

	private String remoteCreateFile(String parentId, String name) throws SynchronizationException {
		// The new file is created with a single space as its body.
		final byte data[] = { 0x20 };
		// With a known length of 1 the request is sent with that Content-Length rather than
		// chunked.
		final HttpEntity reqEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);

		// The name is escaped with Uri.encode before it is appended, so reserved URL characters in
		// it stay part of the file name.
		final Uri requestUri = LIVE_API_SITE.buildUpon().appendEncodedPath(parentId + "/files/" + Uri.encode(name))
				.appendQueryParameter(ACCESS_TOKEN, mAccessToken).build();
		// PUT to parentId/files/<name> creates the file under that parent in a single request.
		final HttpPut request = new HttpPut(requestUri.toString());
		request.setEntity(reqEntity);

		final HttpResponse response;
		try {
			response = mHttpClient.execute(request);
		} catch (final ClientProtocolException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

		if (null == response) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
			throw new SynchronizationException("Invalid response.");
		}

		final HttpEntity rspEntity = response.getEntity();
		if (null == rspEntity) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Empty response entity");
			throw new SynchronizationException("Empty response entity.");
		}

		try {
			return EntityUtils.toString(rspEntity);
		} catch (final ParseException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}
	}

	/**
	 * Only this request checks the HTTP status. The body is raw file bytes and carries no JSON
	 * "error" object that parseRepsonse could detect.
	 */
	private void remoteDownloadFile(File localPath, String fileId) throws SynchronizationException {
		final Uri requestUri = LIVE_API_SITE.buildUpon().appendEncodedPath(fileId + "/content")
				.appendQueryParameter(ACCESS_TOKEN, mAccessToken).build();
		final HttpGet reqeust = new HttpGet(requestUri.toString());

		final HttpResponse response;
		try {
			response = mHttpClient.execute(reqeust);
		} catch (final ClientProtocolException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

		if (null == response) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
			throw new SynchronizationException("Invalid response.");
		}

		final StatusLine status = response.getStatusLine();
		final HttpEntity rspEntity = response.getEntity();
		if (null == rspEntity) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Empty response entity");
			throw new SynchronizationException("Empty response entity.");
		}

		// Only 200 is accepted. A redirect or a 404, for example, throws with "Server return : "
		// followed by the code.
		final int statusCode = status.getStatusCode();
		if (HttpURLConnection.HTTP_OK != statusCode) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Server return : " + statusCode);
			throw new SynchronizationException("Server return : " + statusCode);
		}

		BufferedOutputStream output = null;
		try {
			// decompress the response entity content.
			final InputStream content = rspEntity.getContent();
			// The body is expected to be raw deflate data, the format deflate produces on upload.
			// The whole decompressed file is held in memory. An empty body makes inflate return
			// null, so this throws "Inflate failed.".
			final byte[] inflated = this.inflate(content);
			if (null == inflated) {
				Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Inflate failed");
				throw new SynchronizationException("Inflate failed.");
			}
			// The local file is opened and truncated only after the body has been inflated, so a
			// failed inflate leaves it untouched.
			output = new BufferedOutputStream(new FileOutputStream(localPath));
			output.write(inflated, 0, inflated.length);
			output.flush();
		} catch (final FileNotFoundException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IllegalStateException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} finally {
			// A close failure is ignored because the data has already been written and flushed.
			if (null != output) {
				try {
					output.close();
				} catch (IOException e) {
				}
				output = null;
			}
		}
	}

	/**
	 * Reads and compresses the whole local file in memory, then PUTs it to fileId + "/contents".
	 * The body text is returned for parseRepsonse to check.
	 */
	private String remoteUploadFile(File localPath, String fileId) throws SynchronizationException {
		byte[] data = null;

		FileInputStream input = null;
		try {
			input = new FileInputStream(localPath);
			// deflate catches read errors itself and returns null, which is handled below.
			data = this.deflate(input);
		} catch (final FileNotFoundException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
				}
				input = null;
			}
		}

		// Covers a failed read inside deflate, which returns null instead of throwing.
		if (null == data) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Deflate failed");
			throw new SynchronizationException("Deflate failed.");
		}

		// The declared length is the compressed size, not the size of the local file.
		final HttpEntity reqEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);

		final Uri requestUri = LIVE_API_SITE.buildUpon().appendEncodedPath(fileId + "/contents")
				.appendQueryParameter(ACCESS_TOKEN, mAccessToken).build();
		final HttpPut request = new HttpPut(requestUri.toString());
		request.setEntity(reqEntity);

		final HttpResponse response;
		try {
			response = mHttpClient.execute(request);
		} catch (final ClientProtocolException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}

		if (null == response) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
			throw new SynchronizationException("Invalid response.");
		}

		final HttpEntity rspEntity = response.getEntity();
		if (null == rspEntity) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Empty response entity");
			throw new SynchronizationException("Empty response entity.");
		}

		try {
			return EntityUtils.toString(rspEntity);
		} catch (final ParseException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			throw new SynchronizationException(e.getMessage(), e);
		}
	}

	/**
	 * Deflates input stream.
	 * 
	 * @param in
	 *            the source which will be compressed
	 * @return the compressed bytes array
	 */
	private byte[] deflate(InputStream in) {
		// Reads the input one byte at a time into a raw deflate stream, nowrap being true so no
		// zlib header or checksum is written. Returns the compressed bytes, or null on a read
		// error.
		final ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

		// nowrap must match the Inflater in inflate. Otherwise downloads of uploaded content fail
		// to decompress.
		final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setStrategy(Deflater.DEFAULT_STRATEGY);

		DeflaterOutputStream deflater_os = new DeflaterOutputStream(output, deflater);
		try {
			int value = -1;
			while (-1 != (value = in.read())) {
				deflater_os.write((byte) value);
			}
			deflater_os.flush();
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			return null;
		} finally {
			if (null != deflater_os) {
				try {
					// Closing finishes the deflate stream and writes its final block. That is why
					// the bytes are taken only after this finally block, since flush alone leaves
					// the stream incomplete.
					deflater_os.close();
				} catch (final IOException ignore) {
				}
				deflater_os = null;
			}
		}

		return output.toByteArray();
	}

	/**
	 * Inflates input stream.
	 * 
	 * @param in
	 *            the source which will be decompressed
	 * @return the decompressed bytes array
	 */
	private byte[] inflate(InputStream in) {
		// nowrap = true expects raw deflate data with no zlib header, the format written by
		// deflate.
		final Inflater inflater = new Inflater(true);

		final ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

		InflaterInputStream inflater_is = new InflaterInputStream(in, inflater);
		try {
			int value = -1;
			// Decompresses one byte at a time until the inflater reports the end of the stream.
			while (-1 != (value = inflater_is.read())) {
				output.write((byte) value);
				output.flush();
			}
		} catch (final EOFException e) {
			// An end of input before the deflate stream is complete returns null. This includes an
			// empty body or a truncated download. If the inflater has finished, the bytes decoded
			// so far are returned.
			if (!inflater.finished()) {
				Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
				return null;
			}
		} catch (final IOException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			return null;
		} finally {
			if (null != inflater_is) {
				try {
					inflater_is.close();
				} catch (final IOException ignore) {
				}
				inflater_is = null;
			}
		}

		// Holds the complete decompressed content. This code returns null only on a read failure
		// or on input that ends before the deflate stream is complete.
		return output.toByteArray();
	}

	/**
	 * Name of the query parameter that carries the token on GET and PUT requests.
	 */
	private static final String ACCESS_TOKEN = "access_token";

	/**
	 * Key of the array of entries in a folder-listing response.
	 */
	private static final String DATA = "data";

	/**
	 * Key whose presence in any response makes parseRepsonse throw.
	 */
	private static final String ERROR = "error";

	private static final String ID = "id";

	/**
	 * Key inside the error object whose text becomes the exception message.
	 */
	private static final String MESSAGE = "message";

}
