/*
 * Uploads one image from a content or file Uri to baseUrl + "/media" as a multipart POST, run on
 * an AsyncTask, and returns a promise of the server's ticketId. upload builds and starts a task.
 * The task opens the stream, optionally rescales the image to JPEG, writes the multipart body,
 * reads the reply, and settles the deferred through a Handler bound to the thread that created the
 * task. getFileName is a separate helper for callers.
 */
package hamburg.appbase.lib.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file from device to Server via content parts in a httprequest
 */
public class FileUploader {
	/**
	 * Only read here; uploadStream passes an empty list, so postMultipart writes no field parts.
	 */
	public static class FormField {
		private String name;
		private String value;

		public String getName() {return name;}
		public String getValue() {return value;}
	}

	/**
	 * Extracts a file name out of the uri
	 * @param uri Uri file reference to extract file name
	 * @param context context needed to access content resolver for content uris
	 * @return file name or null if none was found
	 */
	public static String getFileName(Uri uri, Context context) {
		String uriPath = uri.toString();
		File file = new File(uriPath);
		String filename = null;

		if(uriPath.startsWith("content://")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				// The finally block closes the cursor even when the query or read throws.
				if (cursor != null) cursor.close();
			}
		} else if (uriPath.startsWith("file://")) {
			filename = file.getName();
		}

		return filename;
	}

	private static class UploadTask extends AsyncTask {
		org.jdeferred.Deferred<String,Exception,Void> deferred = new DeferredObject<>();
		public Promise<String, Exception, Void> promise;

		private String baseUrl, sessionId = "-1", mediaType = "";
		private Context context;
		private Uri uri = null;
		private String fileName = "mediaupload";
		private File file = null;
		/**
		 * A no-argument Handler binds to the Looper of the thread creating the task, so upload
		 * must be called on a thread that has one.
		 */
		private Handler handler = new Handler();
		/**
		 * A maxWidth of -1 turns scaling off; duration stays 0 but is still sent in the metadata.
		 */
		private int maxWidth = -1, duration = 0;

		public UploadTask (Context context, String baseUrl, Uri uri, String sessionId, int maxWidth, String mediaType, String fileName) {
			this.sessionId = sessionId;
			this.uri = uri;
			this.baseUrl = baseUrl;
			this.maxWidth = maxWidth;
			this.context = context;
			this.mediaType = mediaType;
			this.fileName = fileName;
			this.promise = deferred.promise();
		}

		/**
		 * On failure this returns null, which ends in the "could not be read" IOException in
		 * postMultipart.
		 */
		private InputStream openStream(Uri file) {
			try {
				return context.getContentResolver().openInputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * The width is capped at maxWidth and the height keeps the aspect ratio: 4000x3000 with
		 * maxWidth 1000 gives ratio 4.0 and 1000x750. Narrower images keep their size but are
		 * still re-encoded as JPEG at quality 80.
		 */
		private InputStream scaleImage (InputStream is) {
			try {
				final Bitmap bitmap = BitmapFactory.decodeStream(is);
				int targetWidth     = Math.min(bitmap.getWidth(), maxWidth);
				float ratio   = (float)bitmap.getWidth() / (float)targetWidth;

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, (int)(bitmap.getHeight() / ratio), false);
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
				return new ByteArrayInputStream(os.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A decode failure returns null, which makes postMultipart throw without reading a
			// response.
			return null;
		}

		private String uploadStream (InputStream is, String mediaType, String fileName) throws IOException, JSONException {
			return postMultipart(baseUrl + "/media", new ArrayList<FormField>(), is, mediaType, fileName);
		}

		private String postMultipart (String url, List<FormField> fields, InputStream stream, String mediaType, String fileName) throws IOException, JSONException {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(false);
			JSONObject customData = new JSONObject();

			customData.put("sessionId", this.sessionId);
			customData.put("type", mediaType);
			customData.put("duration", this.duration);
			customData.put("filename", fileName);

			// Upload metadata travels as a JSON request header, not as a body part.
			c.setRequestProperty("customdata", customData.toString());
			c.setRequestProperty("Connection", "keep-alive");
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
			DataOutputStream os = new DataOutputStream(c.getOutputStream());

			for (FormField field : fields) {
				os.writeBytes("\r\n--*****\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(field.getName(), "UTF-8") + "\"\r\n\r\n");
				os.writeBytes(URLEncoder.encode(field.getValue(), "UTF-8"));
			}

			// Every part opens with CRLF, "--" and the fixed boundary; the closing marker adds a
			// trailing "--".
			os.writeBytes("\r\n--*****\r\n");
			// fileName is inserted as given, while field names and values above are URL-encoded.
			os.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\""+fileName+"\"\r\n\r\n");

			int write = 0;
			InputStream preparedStream = (this.maxWidth != -1)?scaleImage(stream):stream;
			if (preparedStream != null) {
				// A fixed buffer, as available() may report 0 before the stream's end. The loop
				// stops at the end of the stream.
				write = 8192;
				byte[] buffer = new byte[write];
				int readLen = 0;

				// read returns -1 at the end of the stream, which ends the loop.
				while ((readLen = preparedStream.read(buffer, 0, write)) > 0) {
					os.write(buffer, 0, readLen);
				}

				os.writeBytes("\r\n--*****--\r\n");
				os.flush();
				os.close();
				preparedStream.close();
				// The original stream is closed too, since a scaled stream is a separate in-memory
				// copy.
				stream.close();

				StringBuilder response = new StringBuilder();
				// For an HTTP error status HttpURLConnection throws here, which reaches the catch
				// in uploadInBackground and rejects the promise.
				InputStream responseStream = c.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(responseStream,"UTF-8"));
				String line;
				while ((line = br.readLine()) != null) response.append(line);
				br.close();

				return response.toString();
			}
			throw new IOException("The file could not be read");
		}

		protected void onUploadDone(String result) {
		}

		/**
		 * The reply must be JSON with a boolean "error" and a string "ticketId"; a missing key
		 * throws and rejects. Both outcomes are posted to the handler so promise callbacks run on
		 * the creating thread.
		 */
		protected String uploadInBackground(Void... params) {
			try {
				if (file == null && this.uri == null) throw new Exception("Neither uri nor file selected");

				InputStream fileStream = (this.uri != null)?openStream(this.uri):new FileInputStream(file);
				String response = uploadStream(fileStream, this.mediaType,this.fileName); // synchronous read/write

				if (response != null) {
					JSONObject responseJSON = new JSONObject(response);
					if (responseJSON.getBoolean("error")) throw new Exception("error");

					final String ticketId = responseJSON.getString("ticketId");
					handler.post(new Runnable() {@Override public void run() {
						deferred.resolve(ticketId);
					}});
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {@Override public void run() {
					deferred.reject(e);
				}});
			}
			// The empty string is what onPostExecute hands to onUploadDone.
			return "";
		}

		@Override
		protected Object doInBackground(Object[] params) { return uploadInBackground((Void[])params); }

		@Override
		protected void onPostExecute(Object param) { onUploadDone((String)param); }
	};

	private final String baseUrl;
	public FileUploader(String apiUrl) { baseUrl = apiUrl; }

	/**
	 * The media type is always "image"; the promise is returned at once and settles later.
	 */
	public Promise<String, Exception, Void> upload(Context context, Uri uri, String sessionId, int maxWidth, String fileName) {
		UploadTask uploadTask = new UploadTask(context, baseUrl, uri, sessionId, maxWidth, "image", fileName);
		// An AsyncTask can execute only once, which is why each upload builds a new task.
		uploadTask.execute(new Void[0]);
		return uploadTask.promise;
	}
}
