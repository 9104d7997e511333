/*
 * Lets the user walk a web server's HTML directory listing and pick a playable entry or a
 * subfolder. Each visit to a folder (onResume, a directory click or the parent row) calls
 * fetchDirectory, which runs FetchHtmlTask: the task checks the network, shows a progress dialog,
 * downloads the page off the main thread, scrapes folder and media links, and builds a Playlist
 * and list adapter in populateList. Clicking a playable row hands the playlist to
 * StreamStarService and finishes; clicking a folder changes currentPath and fetches again.
 * currentPath and songNameSearch survive pauses through SharedPreferences, and a running task is
 * carried across rotations through onRetainNonConfigurationInstance.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Displays an HTTP directory listing of the current folder
* so the user can choose a media file or another folder
*/

public class DirectoryListActivity extends ListActivity {
  /**
   * The task currently loading a folder, or null once populateList has consumed its result or
   * onDestroy has cancelled it; it is the one object handed to the next instance on rotation.
   */
  FetchHtmlTask fetchTask = null;
  private ProgressDialog progressDialog = null;
  private TextView pathView;
  private String currentPath = "";
  /**
   * Entry name to select automatically after the next fetch; populateList clears it after a single
   * lookup.
   */
  private String songNameSearch = "";
  /**
   * Rebuilt by populateList from each fetch; its indices match list positions, which
   * onListItemClick relies on.
   */
  private Playlist playlist = null;
  private boolean debuggable;


  ///////////////////////////////////////////////////////////////////////
  //////// ACTIVITY STATES
  ///////////////////////////////////////////////////////////////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) { // STARTING
    super.onCreate(savedInstanceState);
    Log.d("DirectoryListActivity", "(onCreate)");
    initViews();

    setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Bind volume button(s) to media control
    progressDialog = new ProgressDialog(DirectoryListActivity.this);

    // A task kept by the previous instance across a configuration change comes back here, inside
    // the map that onRetainNonConfigurationInstance returned.
    @SuppressWarnings("unchecked")
    HashMap<String, Object> savedState = (HashMap<String, Object>) getLastNonConfigurationInstance();
    if (savedState != null) {
      fetchTask = (FetchHtmlTask) savedState.get("fetchHTMLTask");
    }

    if (fetchTask != null) {
      Log.d("DirectoryListActivity", "(onCreate) AsyncTask FetchHtmlTask was already running...");
      fetchTask.attach(DirectoryListActivity.this);     // Reconnect existing task to current activity instance

      // Only a task still loading gets the progress dialog shown again, on this instance's new
      // dialog.
      if (!fetchTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        fetchTask.showProgressDialog(DirectoryListActivity.this);  // Re-connect existing progressDialog to the activity
      }
    }

    // Read once per instance; onStart uses it to put analytics into dry-run mode.
    debuggable = StreamStarApplication.isDebuggable();
  }


  @Override
  public Object onRetainNonConfigurationInstance() { //on screen ROTATE
    Log.d("DirectoryListActivity", "(onRetainNonConfigurationInstance) dialog = " + progressDialog + "  task = " + fetchTask);
    // The dialog belongs to the window being torn down, so it is dismissed here; the new instance
    // creates and shows its own.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    HashMap<String, Object> stateToSave = new HashMap<>();
    stateToSave.put("fetchHTMLTask", fetchTask);
    boolean nullState = true;
    // Detaching drops the task's weak reference to this instance until onCreate of the next
    // instance reattaches it.
    if (fetchTask != null) {
      nullState = false;
      fetchTask.detach();
    }

    if (nullState) { // If no active tasks exist, return null, otherwise return the detached task
      return super.onRetainNonConfigurationInstance();
    } else {
      return stateToSave;
    }
  }


  /**
   * Returns TO MAIN ACTIVITY:
   * playlist (if user selects playable file from list)
   * <p/>
   * -OR- fetches the selected folder and repopulates the list
   */

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Log.d("DirectoryListActivity", "(onListItemClick)");
    trackEvent("ui_action", "button_press", "onListItemClick");

    // Rows are handled only when Playlist.getCurrentPlaylistName() reads exactly "[null]" and the
    // id is not -1; otherwise the click is only logged.
    if ((Playlist.getCurrentPlaylistName()).contentEquals("[null]") && id != -1) {
      // ArrayAdapter ids equal positions, so the id is the playlist index of the clicked row.
      playlist.setCurrentIndex((int) id);
      PlaylistEntry el = playlist.getCurrentEntry();

      if (el.isMediaFile() || el.isPlaylistFile()) {
        finishWithResult();
      } else if (el.isParentDirectory()) {
        String tmpPath = currentPath;
        tmpPath = tmpPath.substring(0, 1 + tmpPath.lastIndexOf("/", tmpPath.lastIndexOf("/", tmpPath.length() - 2)));
        if (!tmpPath.equals("http://")) {
          currentPath = tmpPath;        // Don't go above the server root
        }
        try {
          // Strip out %20's and explicitly convert to UTF-8
          pathView.setText(URLDecoder.decode(currentPath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          Log.e("DirectoryListActivity", e.toString(), e);
        }
        fetchDirectory();
      } else if (el.isDirectory()) {
        currentPath = playlist.getCurrentEntryUrl();
        try {
          // Strip out %20's and explicitly convert to UTF-8
          pathView.setText(URLDecoder.decode(currentPath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          Log.e("DirectoryListActivity", e.toString(), e);
        }
        fetchDirectory();
      }
    } else {
      Log.w("DirectoryListActivity", "(onListItemClick) Error encountered: " + Playlist.getCurrentPlaylistName());
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
    Log.d("DirectoryListActivity", "(onStart) Starting EasyTracker session");
    if (!StreamStarApplication.isTestDevice()) {
      Log.d("DirectoryListActivity", "(onStart) EasyTracker enabled");
      // In dry-run mode, debuggable builds build hits but do not dispatch them. On the test device
      // this call is skipped, and trackEvent sends nothing there.
      GoogleAnalytics.getInstance(this).setDryRun(debuggable);
    }
  }


  @Override
  protected void onStop() {
    super.onStop();
    Log.d("DirectoryListActivity", "(onStop) Stopping EasyTracker session");
  }


  @Override
  protected void onPause() {    // Save state
    super.onPause();
    Log.d("DirectoryListActivity", "(onPause) Pausing");
    // Saved here so onResume can restore the folder and the pending search when the activity comes
    // back from the background.
    SharedPreferences properties = getSharedPreferences("DirectoryListActivityPrefsFile", MODE_PRIVATE);
    SharedPreferences.Editor propertiesEditor = properties.edit();
    propertiesEditor.putString("m_currentPath", currentPath);
    propertiesEditor.putString("m_songNameSearch", songNameSearch);
    propertiesEditor.apply();
  }


  @Override
  protected void onResume() { // Happens on orientation events as well
    super.onResume();
    Log.d("DirectoryListActivity", "(onResume) Resuming");
    try { // Initialize the currentPath and songNameSearch
      SharedPreferences properties = getSharedPreferences("DirectoryListActivityPrefsFile", MODE_PRIVATE);
      // The fallback arguments are evaluated before getString runs, so missing intent extras throw
      // even when preferences hold values. The catch then leaves both fields at their previous
      // values. The extras only take effect when no preference is stored.
      currentPath = properties.getString("m_currentPath", getIntent().getExtras().getSerializable("m_path").toString());
      songNameSearch = properties.getString("m_songNameSearch", getIntent().getExtras().getSerializable("m_songNameSearch").toString());
      // Strip out %20's and explicitly convert to UTF-8
      pathView.setText(URLDecoder.decode(currentPath, "UTF-8"));
    } catch (NullPointerException | UnsupportedEncodingException e) {
      Log.d("DirectoryListActivity", "(onResume) " + e.toString());
    }

    // Each resume reloads the current folder from the server.
    fetchDirectory();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    SharedPreferences properties = getSharedPreferences("DirectoryListActivityPrefsFile", MODE_PRIVATE);
    SharedPreferences.Editor propertiesEditor = properties.edit();
    // Writing null removes the keys, so the next instance falls back to the intent extras in
    // onResume.
    propertiesEditor.putString("m_currentPath", null);
    propertiesEditor.putString("m_songNameSearch", null);
    propertiesEditor.apply();
    // A task retained for the new instance across a configuration change keeps running for it.
    if (fetchTask != null && !isChangingConfigurations()) {
      fetchTask.cancel(true);
      fetchTask = null;
    }
  }


  ///////////////////////////////////////////////////////////////////////
  //////// CUSTOM METHODS
  ///////////////////////////////////////////////////////////////////////

  private void initViews() { // Get the screen widget(s)
    setContentView(R.layout.list_activity);
    pathView = (TextView) findViewById(R.id.path);
  }


  // Finishes activity - sends results back to StreamStar
  //
  private void finishWithResult() {
    Log.d("DirectoryListActivity", "(finishActivity) Sending result back to StreamStar");
    // The chosen playlist, with its current index set by the click, goes to StreamStarService; the
    // result intent itself carries no extras.
    StreamStarService.setSettings(playlist);

    Intent i = new Intent();
    setResult(RESULT_OK, i);
    finish();
  }


  private boolean isNetworkConnected() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no active network, which counts as
    // disconnected.
    return (networkInfo != null && networkInfo.isConnected());
  }


  private void trackEvent(String category, String action, String label) {
    // Nothing is built or sent on the test device; elsewhere, debuggable builds still reach the
    // tracker, where the dry-run setting from onStart applies.
    if (!StreamStarApplication.isTestDevice()) {
      StreamStarApplication application = (StreamStarApplication) getApplication();
      Tracker t = application.getTracker(StreamStarApplication.TrackerType.APP_TRACKER);
      // Build and send an Event.
      t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }
  }


  ///////////////////////////////////////////////////////////////////////
  //////// ADAPTER METHODS
  ///////////////////////////////////////////////////////////////////////

  private void fetchDirectory() {
    // Each call starts a fresh task and stores it in the field, so a rotation can hand it over.
    fetchTask = new FetchHtmlTask(DirectoryListActivity.this);
    fetchTask.execute();
  }


  /**
   * Loads and parses one folder. It reaches the activity through a weak reference, which attach
   * and detach swap across rotations.
   */
  class FetchHtmlTask extends AsyncTask<Void, Void, ArrayList<ArrayList<String>>> {
    private WeakReference<DirectoryListActivity> activityRef = null;

    FetchHtmlTask(DirectoryListActivity activity) {
      attach(activity);
    }

    @Override
    protected void onPreExecute() {
      Log.d("DirectoryListActivity", "(FetchHtmlTask onPreExecute) Fetching HTML");
      // With no network, the task shows a non-cancelable alert and cancels itself, so onCancelled
      // runs instead of onPostExecute.
      if (!isNetworkConnected()) {
        AlertDialog.Builder d = new AlertDialog.Builder(DirectoryListActivity.this);
        d.setTitle("Network error");
        d.setMessage("Unable to reach server. Please check your network connection.");
        d.setCancelable(false);
        d.setNeutralButton("OK", new DialogCancelListener(this));
        d.create().show();    // Display the alert dialog on the screen
        cancel(true);
      } else {
        showProgressDialog(activityRef.get());
      }
    }

    @Override
    protected ArrayList<ArrayList<String>> doInBackground(Void... unused) {
      // Three outputs: paths and names share indices, and the third list holds a single error
      // message or null.
      ArrayList<ArrayList<String>> results = new ArrayList<>();
      ArrayList<String> paths = new ArrayList<>();
      ArrayList<String> names = new ArrayList<>();
      // Number of folders added so far; it is the insert position that keeps folders ahead of
      // media files.
      int directoryCount = 0;
      String errorMsg = null;
      HttpURLConnection conn = null;

      try {
        String myUrl = UrlTool.normalizeUrl(currentPath);
        Log.i("DirectoryListActivity", "(FetchHtmlTask doInBackground) Opening connection to " + currentPath);
        if (myUrl.isEmpty()) { // The URL could not be built
          // The same FAILED text goes into both lists so that paths and names stay paired by
          // index.
          paths.add("FAILED (URL)");
          names.add("FAILED (URL)");
        } else {
          URL url = new URI(myUrl).toURL();
          conn = (HttpURLConnection) url.openConnection();
          // Timeouts in milliseconds: 40 s to connect and 30 s per read. Either timeout ends in
          // the catch below as a FAILED row.
          conn.setConnectTimeout(40000); // ms
          conn.setReadTimeout(30000);
          conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

          String data;
          Log.i("DirectoryListActivity", "(FetchHtmlTask doInBackground) HTTP Response: " + conn.getResponseCode() + " - "
              + conn.getResponseMessage() + " (" + conn.getContentType() + ")");
          // Only a 200 response is parsed; any other code becomes a FAILED row, with the server's
          // reason phrase as the error message.
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

            // Constructs a perl-type OR pattern for INclude types
            String includeStrings = "m3u|";
            for (String j : PlaylistEntry.mediaExtensions) {
              includeStrings += j + "|";
            }

            // The groups are the href, the name before the extension, and the extension. For
            // example, if mediaExtensions held mp3 and ogg, the alternation becomes m3u|mp3|ogg
            // once substring drops the trailing bar; matching ignores case, so .MP3 links qualify.
            String mediaRegex = "<A HREF=\"([^\"]+)\"[^>]*>([^<]+?)\\.(" + includeStrings.substring(0, includeStrings.length() - 1) + ")</A>";

            // Packs the entries into [paths] and [names] for onPostExecute
            Log.d("DirectoryListActivity", "(FetchHtmlTask doInBackground) Reading lines...");

            while ((data = rd.readLine()) != null) {
              // Cancelling from the progress dialog stops reading at the next line and keeps the
              // entries collected so far for onCancelled.
              if (this.isCancelled()) {
                errorMsg = "User cancelled";
                Log.d("DirectoryListActivity", "(FetchHtmlTask doInBackground) User cancelled task");
                break;
              } else {
                Pattern mediaPattern = Pattern.compile(mediaRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // Any anchor whose href ends in a slash counts as a folder; each line may hold
                // several links, and every match is taken.
                Pattern directoryPattern = Pattern.compile("<A HREF=\"[^\"]*/\">[^\\<]+</A>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher m = mediaPattern.matcher(data);

                // Directories are added first, ahead of all media files
                for (Matcher mdirectory = directoryPattern.matcher(data); mdirectory.find(); ) {
                  // Double spaces become &nbsp; so that fromHtml, which collapses whitespace runs,
                  // keeps them.
                  String entryName = UrlTool.parseLinkName(mdirectory.group()).replace("  ", "&nbsp;&nbsp;");
                  entryName = Html.fromHtml(entryName).toString();     // Convert the HTML char-codes to plain-text equivalents
                  // Inserting at directoryCount keeps folders in page order but ahead of every
                  // media entry. For example, if media X was read first, a later folder F goes to
                  // index 0 when no folders came before it.
                  paths.add(directoryCount, currentPath + entryName);
                  names.add(directoryCount++, entryName);
                }

                // Then the media files
                while (m.find()) {
                  String entryName = UrlTool.parseLinkName(m.group()).replace("  ", "&nbsp;&nbsp;");
                  entryName = Html.fromHtml(entryName).toString();     // Convert the HTML char-codes to plain-text equivalents
                  // The stored path joins currentPath with the decoded display name, not with the
                  // href captured in group 1.
                  paths.add(currentPath + entryName);
                  names.add(entryName);
                }
              }
            }
            rd.close();
          } else {
            paths.add("FAILED (HTTPCode=" + conn.getResponseCode() + ")");
            names.add("FAILED (HTTPCode=" + conn.getResponseCode() + ")");
            errorMsg = conn.getResponseMessage();
          }
        }
      } catch (Exception e) {
        // Any failure, such as a bad URL, a timeout or an I/O error, appends one FAILED row named
        // after the exception class, after whatever entries were already collected.
        paths.add("FAILED (" + e.getClass().getSimpleName() + ")");
        names.add("FAILED (" + e.getClass().getSimpleName() + ")");
        errorMsg = e.getMessage();
        Log.e("DirectoryListActivity", "(FetchHtmlTask doInBackground) ERROR: " + errorMsg, e);
      } finally {
        // The connection is released whether or not reading succeeded.
        if (conn != null) {
          conn.disconnect();
        }
      }

      results.add(paths);
      results.add(names);
      // singletonList accepts null, so a successful fetch stores a list that holds null.
      results.add(new ArrayList<>(Collections.singletonList(errorMsg)));
      return results;
    }


    // Populates the list with whatever was fetched before cancelling
    @Override
    protected void onCancelled(ArrayList<ArrayList<String>> result) {
      Log.d("DirectoryListActivity", "(FetchHtmlTask onCancelled) Calling onPostExecute");
      // result can be null when the task was cancelled before doInBackground returned anything.
      if (result != null) {
        populateList(result);
      }
    }


    @Override
    protected void onPostExecute(ArrayList<ArrayList<String>> result) { // Background task completed
      populateList(result);
    }


    protected void populateList(ArrayList<ArrayList<String>> result) {
      DirectoryListActivity activity = activityRef.get();

      // A finishing or destroyed instance is skipped so that no views of a dead window are
      // touched; the result is then dropped.
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        // Clearing the field tells onRetainNonConfigurationInstance that no task is left to carry
        // over.
        activity.fetchTask = null;
        ArrayList<String> paths = result.get(0);   // Unpack the [paths] name array
        ArrayList<String> names = result.get(1);   // Unpack the [names] name array
        // ArrayList.toString wraps the single entry in brackets, so a fetch without error passes
        // the text "[null]" rather than a null message.
        String errorMsg = result.get(2).toString(); // Unpack the [errorMsg] name array
        Log.d("DirectoryListActivity", "(FetchHtmlTask onPostExecute) Populating playlist with " + names.size() + " items...");
        activity.playlist = new Playlist(paths, names, errorMsg);
        activity.playlist.moveToFirstPlayable(); // Normalize the playlist when first created
        // Row text is the names list in playlist order, so a list position equals a playlist
        // index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names.toArray(new String[names.size()]));

        activity.setListAdapter(adapter);    // Note onListItemClick() links via getListView() with playlist indices

        // A pending search runs only once: it is cleared before the click below, which may start
        // another fetch, so that fetch does not search again.
        if (!activity.songNameSearch.isEmpty()) {
          int newIndex = activity.playlist.indexOfName(activity.songNameSearch);
          activity.songNameSearch = "";
          if (newIndex != -1) {
            activity.playlist.setCurrentIndex(newIndex);
            activity.setSelection(newIndex);
            // Simulates a tap so the matched entry goes through onListItemClick, which either
            // returns it to the caller or opens it as a folder.
            activity.getListView().performItemClick(activity.getListView(), newIndex, newIndex);
          }
        }
        activity.progressDialog.dismiss();
      } else {
        // Activity no longer available
        Log.d("DirectoryListActivity", "(FetchHtmlTask onPostExecute) Skipping - activity is null");
      }
    }


    private void attach(DirectoryListActivity activity) {
      Log.d("DirectoryListActivity", "(FetchHtmlTask attach) Attaching to new activity instance");
      activityRef = new WeakReference<>(activity);
    }


    /**
     * Called when the activity is about to be replaced by a configuration change.
     */
    private void detach() {
      Log.d("DirectoryListActivity", "(FetchHtmlTask detach) Detaching from old activity instance");
      activityRef = null;
    }


    private void showProgressDialog(DirectoryListActivity activity) {
      // The activity's own dialog is configured each time, because a rotated instance creates a
      // fresh ProgressDialog in onCreate.
      activity.progressDialog.setMessage("Fetching HTML");
      activity.progressDialog.setTitle("StreamStar");
      activity.progressDialog.setCancelable(true);
      activity.progressDialog.setIndeterminate(true);
      // Cancelling the dialog hands this task to DirectoryCancelListener.
      activity.progressDialog.setOnCancelListener(new DirectoryCancelListener(this));
      activity.progressDialog.show();
    }
  }
}
