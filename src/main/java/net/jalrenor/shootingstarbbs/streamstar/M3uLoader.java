/*
 * Downloads an M3U playlist from a server into a private file, parses it into a Playlist, hands
 * that to StreamStarService and then notifies one static listener. Creating a loader starts the
 * work at once. The background task fetches the URL into temp.m3u. Back on the UI thread, that
 * file is parsed, and each entry gets the static baseUrl stored by the constructor as its prefix.
 * Because baseUrl and the listener are static, a second loader started before the first finishes
 * changes the prefix the first parse uses. If no listener was set, the notify call throws, and
 * that is logged as a parsing error.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class M3uLoader {
	private static OnM3uReadyListener listener = null;
	private static String baseUrl;
	private final Context context;

	static void setListener(OnM3uReadyListener listener) {
		M3uLoader.listener = listener;
	}
	
	/**
	 * The fetch URL is baseUrl, "/" and relUrl passed through normalizeUrl, while the unnormalized
	 * baseUrl is what entry paths are built on.
	 */
	M3uLoader(Context context, String baseUrl, String relUrl) {
		M3uLoader.baseUrl = baseUrl;
		this.context = context;

		// Initialize and run AsyncTask
		String fullUrl = UrlTool.normalizeUrl(baseUrl + "/" + relUrl);
		new M3uDownloadTask().execute(fullUrl);
		}

	/**
	 * Returns null when the file does not exist; otherwise it reads UTF-8 text and always puts a
	 * Parent Directory entry first. For each #EXTINF line the next line is taken as the file path,
	 * so lines outside such a pair are skipped, and a second #EXTINF right after one is consumed
	 * as a path.
	 */
	private static Playlist parseM3u(String filesPath,
			  String m3uFilename) throws IOException {
		Playlist m3uPlaylist;
		String filepath;
		String entryTitle;
		int filenameStart;

		File file = new File(filesPath, m3uFilename);

		if (file.exists()) {
			m3uPlaylist = new Playlist();

			// Setup resources to read file
			InputStream is = new FileInputStream(file);
			BufferedReader reader =
					  new BufferedReader(new InputStreamReader(is, "utf-8"));

			// Add link to parent dir
			filepath = baseUrl + "/" + "Parent Directory/";
			entryTitle = "Parent Directory/";
			m3uPlaylist.addEntry(filepath, entryTitle);

			// Parse the m3u playlist file
			String line;
 			while ((line = reader.readLine()) != null) {
				// read the filename line to get title; a last #EXTINF line with none after it ends the list
				if (line.startsWith("#EXTINF:") && (line = reader.readLine()) != null) {
					// Backslash separators become slashes, so a line "\Rock\a.mp3" becomes
					// "/Rock/a.mp3".
					line = line.replace("\\", "/");

					// set start of filename
					filenameStart = line.lastIndexOf("/");

					// set the full path and title
					filepath = baseUrl + line;
					// Only add entries that pass both file checks
					if (PlaylistEntry.isSupportedFile(filepath)) {
						if (!PlaylistEntry.isSkippedFile(filepath)) {
							// The title is the text after the last slash, e.g. "a.mp3"; with no
							// slash, lastIndexOf gives -1 and the title is the whole line.
							entryTitle = line.substring(filenameStart + 1);

							m3uPlaylist.addEntry(filepath, entryTitle);
						}
					}
				}
			}
			// Close the resources
			reader.close();
			is.close();

			// Falls back to the last entry when nothing is playable; that is the parent link if no
			// file passed the checks.
			m3uPlaylist.moveToFirstPlayable();

			return m3uPlaylist;
		}

		return null;
	}

	/**
	 * The progress dialog is built from the loader's context when the task is constructed, so it
	 * belongs to the screen that created the loader.
	 */
	private class M3uDownloadTask extends AsyncTask<String, Integer, Boolean> {

		private final ProgressDialog progressDialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			Log.i("MP3List", "(GetM3UFileTask onPreExecute) Downloading playlist file from web server");

			progressDialog.setMessage("Downloading playlist file");
			progressDialog.setTitle("StreamStar");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... fileUrl) {
			boolean downloadSuccess = true;
			HttpURLConnection m3uUrlConnection;

			try {
				URL url = new URL(fileUrl[0]);
				m3uUrlConnection = (HttpURLConnection) url.openConnection();
				// Waits up to 40 seconds to connect and 30 seconds between reads before the call
				// throws and the outer catch reports failure.
				m3uUrlConnection.setConnectTimeout(40000);
				m3uUrlConnection.setReadTimeout(30000);
				m3uUrlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				m3uUrlConnection.setRequestMethod("GET");
				m3uUrlConnection.setDoInput(true);

				m3uUrlConnection.connect();
				int responseCode = m3uUrlConnection.getResponseCode();

				// Only status 200 is accepted; any other code, including redirects or partial
				// content, counts as a failed download.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					FileOutputStream fos = null;
					InputStream iStream = null;
					try {
						// initialize output stream
						fos = context.openFileOutput("temp.m3u", Context.MODE_PRIVATE);

						// Download the file
						iStream =
								  new BufferedInputStream(m3uUrlConnection.getInputStream());

						// Read the input stream to memory and write to file
						byte buffer[] = new byte[1024];
						int count;                           // read size
						// read returns -1 at end of stream, which ends the copy; with a non-empty
						// buffer it blocks rather than returning 0.
						while ((count = iStream.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}

						// Close the resources
						iStream.close();
						fos.close();
					} catch (Exception e) {
						Log.e("MP3List", "(GetM3UFileTask doInBackground) " + e.getClass().getSimpleName());
						downloadSuccess = false;
						try {
							if (fos != null) fos.close();
							if (iStream != null) iStream.close();
						} catch (IOException ignored) {
						}
					}
					m3uUrlConnection.disconnect();
				}
				else {
					m3uUrlConnection.disconnect();
					Log.d("MP3List", "(GetM3UFileTask doInBackground) M3U file download failed. HTTP CODE=" + responseCode);
					downloadSuccess = false;
				}
			} catch (Exception e) {
				Log.e("MP3List", "(GetM3UFileTask doInBackground) Unable to download " + fileUrl[0], e);
				downloadSuccess = false;
			}

			return downloadSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			Log.i("MP3List", "(GetM3UFileTask onPostExecute) Downloaded playlist file: " + result);

			if (result)
			{
				try {
					// Parsing runs on the UI thread after the download; a missing file passes null
					// to setSettings, and any exception skips the listener call.
					StreamStarService.setSettings(parseM3u(context.getFilesDir().toString(), "temp.m3u"));
					listener.onM3uReady();
				}
				catch (Exception e) {
					Log.e("MP3List", "(GetM3UFileTask onPostExecute) Error parsing playlist", e);
				}
			}
			else {
				// Failure is reported only as a toast; the listener is not called.
				Toast.makeText(context, "Error downloading M3U file", Toast.LENGTH_LONG).show();
			}
		}
	}

	interface OnM3uReadyListener {
		void onM3uReady();
	}
}
