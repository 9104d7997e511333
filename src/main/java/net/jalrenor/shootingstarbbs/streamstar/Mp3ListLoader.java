/*
 * Keeps a local MP3List.xml catalog in step with a server and searches it by artist, album and
 * track title. checkForNewList compares the server's Last-Modified time with the one stored in
 * shared preferences and, if they differ or no local file exists, asks the user; Yes starts the
 * download task, which saves the file, the server path and the new time. searchMp3List parses the
 * local file with SAX element listeners that share the three static match flags and append
 * matching album paths and track filenames to the search task's results, which then go to the
 * static listener.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

final class Mp3ListLoader {
	/**
	 * Set only by the download task after a 200 response, and saved under pathToMP3List at the
	 * same time.
	 */
	static String serverUrl;
	/**
	 * Written by the name and title listeners and read by the path and filename listeners during a
	 * parse; they are not reset when a search starts, so values from the previous parse carry over
	 * until a matching element is read.
	 */
	static boolean artistMatched = false;
	static boolean albumMatched = false;
	static boolean trackMatched = false;
	private static OnMp3ListParsedListener listener = null;
	private final Context context;

	Mp3ListLoader(Context context) {
		this.context = context;
	}
	
	static void setListener(OnMp3ListParsedListener listener) {
		Mp3ListLoader.listener = listener;
	}

	/**
	 * Checks only that the file exists, not that it is complete or parses.
	 */
	static boolean isMp3ListDownloaded() {
		String filesPath = StreamStarApplication.getAppContext().getFilesDir().toString();
		File file = new File(filesPath, "MP3List.xml");
		return file.exists();
	}

	/**
	 * The tasks append MP3List.xml to the normalized URL with no separator, so a URL ending in
	 * "/music/" yields ".../music/MP3List.xml".
	 */
	void checkForNewList(String url) {
		// Initialize and run AsyncTask to determine if there's a new MP3List.xml file on server
		String fullUrl = UrlTool.normalizeUrl(url);
		new NewListCheckTask().execute(fullUrl);
	}

	/**
	 * Terms are passed in the order artist, album, track, which the listeners read as indexes 0, 1
	 * and 2; a null term leaves its flag untouched.
	 */
	void searchMp3List(String artist, String album, String trackTitle) {
		new Mp3ListSearchTask().execute(artist, album, trackTitle);
	}

	class NewListCheckTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Filled in doInBackground and read by YesClickListener, which can only run after
		 * onPostExecute shows the dialog, so it then holds the URL that was checked.
		 */
		String baseUrl = "";
		// enclosing loader, used by YesClickListener to start the download
		final Mp3ListLoader outer = Mp3ListLoader.this;

		private NewListCheckTask() {}

		@Override
		protected void onPreExecute()
		{
			Log.i("MP3List", "(IsNewXMLFileAvailableTask onPreExecute) Checking server for new MP3List.xml file");
			// Refreshes the flag before the network check, so the UI reflects the local file even
			// if the check fails.
			StreamStar.hasMp3List = Mp3ListLoader.isMp3ListDownloaded();
		}
		@Override
		protected Boolean doInBackground(String... urls) {

			baseUrl = urls[0];
			String fileUrl = baseUrl + "MP3List.xml";
			boolean hasNewList = false;
			HttpURLConnection connection = null;

			try {
				URL url = new URL(fileUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(40000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				connection.connect();
				int responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					// getLastModified gives 0 when the server sends no Last-Modified header; with
					// the stored default also 0, the times match and only a missing local file
					// counts as new.
					Date serverLastModified = new Date(connection.getLastModified());
					connection.disconnect();

					SharedPreferences settings = context.getSharedPreferences("StreamStarPrefsFile", Context.MODE_PRIVATE);
					long localLastModified = settings.getLong("m_lastModified", 0);

					String filesPath = context.getFilesDir().toString();
					File file = new File(filesPath, "MP3List.xml");
					// Any difference counts, so a server time older than the stored one is also
					// offered as a new list.
					hasNewList = !file.exists() || serverLastModified.getTime() != localLastModified;
				}
			} catch (Exception e) {
				String message = "(IsNewXMLFileAvailableTask doInBackground) Unable to download " + fileUrl;
				Log.e("MP3List", message, e);
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return hasNewList;
		}
		@Override
		protected void onPostExecute(final Boolean hasNewList) {

			// Yes hands this task to YesClickListener to start the download; No only refreshes the
			// hasMp3List flag.
			if (hasNewList) {
				new AlertDialog.Builder(context)
						  .setTitle("StreamStar")
						  .setMessage("New MP3List.xml file found on server. Download now?")
						  .setNegativeButton("No", new NoClickListener(this))
						  .setPositiveButton("Yes", new YesClickListener(this))
						  .show();
			}

			Log.i("MP3List", "(IsNewXMLFileAvailableTask onPostExecute) Finished checking for new MP3List.xml file");
		}
	}

	/**
	 * Repeats the Last-Modified comparison itself, so it can also be started without the check
	 * task; when the local copy already matches, nothing is written and the result is still true.
	 */
	class Mp3ListDownloadTask extends AsyncTask<String, Integer, Boolean> {

		private final ProgressDialog progressDialog = new ProgressDialog(context);
		/**
		 * Stays null unless a new body is fetched, and onPostExecute stores it only then, so the
		 * stored time is kept when the local copy already matches or the server is not reached. A
		 * fetch that fails midway deletes the file, so the next check still offers the list.
		 */
		private Long lastModified = null;

		@Override
		protected void onPreExecute() {
			Log.i("MP3List", "(GetMP3ListFileTask onPreExecute) Downloading new MP3List.xml file from web server");

			progressDialog.setMessage("Downloading MP3List.xml");
			progressDialog.setTitle("StreamStar");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... baseUrlString) {

			String fileUrl = baseUrlString[0] + "MP3List.xml";
			boolean downloadSuccess = true;

			HttpURLConnection connection = null;
			try {
				URL url = new URL(fileUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(40000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				connection.connect();
				int responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					// Store the path url it in settings
					serverUrl = baseUrlString[0];
					SharedPreferences settings = context.getSharedPreferences("StreamStarPrefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("pathToMP3List", serverUrl);
					editor.apply();

					Date serverLastModified = new Date(connection.getLastModified());
					// get stored settings
					long localLastModified = settings.getLong("m_lastModified", 0);

					// first check if we already HAVE this XML file -- compare date/times
					String filesPath = context.getFilesDir().toString();
					File file = new File(filesPath, "MP3List.xml");

					if (!file.exists() || serverLastModified.getTime() != localLastModified) {
						FileOutputStream fos = null;
						InputStream iStream = null;
						try
						{
							// store the millisecond date
							lastModified = connection.getLastModified();

							// initialize output stream then download the file
							fos = context.openFileOutput("MP3List.xml", Context.MODE_PRIVATE);
							iStream = new BufferedInputStream(connection.getInputStream());

							byte buffer[] = new byte[1024];
							int count;                           // read size
							while ((count = iStream.read(buffer)) > 0) {
								fos.write(buffer, 0, count);
							}
							iStream.close();
							fos.close();
						} catch (Exception e) {
							Log.e("MP3List", "(GetMP3ListFileTask doInBackground) " + e.getClass().getSimpleName());
							downloadSuccess = false;
							// Close what is open and remove the partial file, so no truncated list is left
							try {
								if (fos != null) fos.close();
								if (iStream != null) iStream.close();
							} catch (IOException ignored) {
							}
							context.deleteFile("MP3List.xml");
						}
					}
				}
				else {
					// A non-200 response gives false, and onPostExecute then sets hasMp3List false
					// even when an older local file exists.
					downloadSuccess = false;
				}
			} catch (Exception e) {
				String message = "(GetMP3ListFileTask doInBackground) Unable to download " + fileUrl;
				Log.e("MP3List", message, e);
				downloadSuccess = false;
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return downloadSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// True also when the local copy was already current, since that path leaves
			// downloadSuccess unchanged.
			StreamStar.hasMp3List = result;

			SharedPreferences settings = context.getSharedPreferences("StreamStarPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (lastModified != null) {
				editor.putLong("m_lastModified", lastModified);
			}
			editor.apply();

			Log.i("MP3List", "(GetMP3ListFileTask onPostExecute) Downloaded new MP3List.xml file: " + result);
		}
	}

	/**
	 * results is filled by the element listeners on the background thread, and that same list is
	 * returned to onPostExecute.
	 */
	class Mp3ListSearchTask extends AsyncTask<String, Integer, ArrayList<String>> {
		private final ProgressDialog progressDialog = new ProgressDialog(context);
		final ArrayList<String> results = new ArrayList<>();

		private Mp3ListSearchTask() {}

		@Override
		protected void onPreExecute() {
			Log.i("MP3List", "Parsing MP3List.xml...");

			// Setup dialog message to indicate search progress
			progressDialog.setMessage("Searching MP3List.xml for \"" + StreamStar.voiceQuery + "\"...");
			progressDialog.setTitle("StreamStar");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelSearchListener(this));
			progressDialog.show();
		}

		@Override
		protected ArrayList<String> doInBackground(String... searchTerms) {
			return parseMatches(searchTerms);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			handleMatches(result);
		}

		/**
		 * Trace with terms {"abba", null, null}: the name "ABBA" sets artistMatched, so every
		 * later album path and track filename is added until another artist's name clears the
		 * flag. A missing file or malformed XML is logged, and the matches collected so far are
		 * returned, possibly none.
		 */
		protected ArrayList<String> parseMatches(String[] searchTerms) {
			RootElement rootElement;
			String filesPath = context.getFilesDir().toString();
			File file = new File(filesPath, "MP3List.xml");
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
			    	
				rootElement = new RootElement("MP3List");
				
				// Listeners are attached along the MP3List/artist/album path, so the album title
				// and the track title are separate elements even though both tags are named title.
				Element artistElement = rootElement.getChild("artist");
				Element artistNameElement = artistElement.getChild("name");
				Element albumElement = artistElement.getChild("album");
				Element albumTitle = albumElement.getChild("title");
				Element pathElement = albumElement.getChild("path");
				Element trackElement = albumElement.getChild("track");
				Element trackTitle = trackElement.getChild("title");
				Element filenameElement = trackElement.getChild("filename");
				    
				// set artist matched
				artistNameElement.setEndTextElementListener(new ArtistNameListener(this, searchTerms));

				// collect album path of a match
				pathElement.setEndTextElementListener(new AlbumPathListener(this));

				// set album matched
				albumTitle.setEndTextElementListener(new AlbumTitleListener(this, searchTerms));

				// set track matched
				trackTitle.setEndTextElementListener(new TrackTitleListener(this, searchTerms));

				// set matching filename
				filenameElement.setEndTextElementListener(new TrackFilenameListener(this));
				    
				// ISO-8859-1 is passed as the encoding for the whole file.
				Xml.parse(fileInputStream, Xml.Encoding.ISO_8859_1, rootElement.getContentHandler());
			}
			catch (Exception e) {
				Log.e("MP3List", "ERROR: " + e.getClass().getSimpleName());
			}
			finally {
				try {
					if (fileInputStream != null) fileInputStream.close();
				} catch (IOException ignored) {
				}
			}
			return results;
		}

		/**
		 * With no listener set, the results are dropped after the dialog closes.
		 */
		protected void handleMatches(ArrayList<String> results) {
			progressDialog.dismiss();

			if (Mp3ListLoader.listener != null)
				Mp3ListLoader.listener.onMatchesFound(results);
		}
	}

	interface OnMp3ListParsedListener {
		void onMatchesFound(ArrayList<String> results);
	}
}
