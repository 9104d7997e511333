/*
 * Reads the tags of one media URL on a background thread and hands the non-null values to the
 * StreamStarService that created the task. The constructor stores the service in a weak reference.
 * doInBackground delegates to fetchMetadata, which opens a MediaMetadataRetriever on the
 * normalized URL and builds a map of display and raw values. onPostExecute delegates to
 * onMetadataLoaded on the main thread. That method clears the service's metaDataTask reference
 * before forwarding, and drops the result if the service has already been collected.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class FetchMetaDataTask extends AsyncTask<String, Void, HashMap<String, Object>> {
  /**
   * Held weakly so a pending task does not keep a destroyed service reachable; get() returns null
   * once the service has been collected.
   */
  private WeakReference<Service> serviceRef = null;

  protected void onMetadataLoaded(HashMap<String, Object> result) {
    Log.d("FetchMetaDataTask", "(FetchMetaData onPostExecute) Metadata retrieved");
    Service service = serviceRef.get();

    // Null means the service went away after the task started; the result is discarded.
    if (service == null) {
      Log.d("FetchMetaDataTask", "(FetchMetaDataTask onPostExecute) Skipping - service object is null");
    } else {
      ((StreamStarService) service).metaDataTask = null;
      // A null map means fetchMetadata caught an exception, so nothing is sent, although the task
      // reference has already been cleared above.
      if (result != null) {
        // Copies into a new map because extractMetadata returns null for absent tags. For example,
        // a stream that has only a title tag ends up with a map holding just "Title" and whichever
        // other entries are present.
        HashMap<String, Object> metaData = new HashMap<>();

        // Only pass on the entries that have a value
        for (Map.Entry<String, Object> e : result.entrySet()) {
          if (e.getValue() != null) {
            metaData.put(e.getKey(), e.getValue());
          }
        }
        ((StreamStarService) service).sendMetaData(metaData);
      }
    }
  }

  private void attach(Service service) {
    Log.d("FetchMetaDataTask", "(FetchMetaDataTask attach) Attaching to new service instance");
    serviceRef = new WeakReference<>(service);
  }

  @Override
  protected void onPreExecute() {
    Log.d("FetchMetaDataTask", "(FetchMetaData onPreExecute) Fetching meta data");
  }

  protected HashMap<String, Object> fetchMetadata(String... urls) {
    // Only urls[0] is read; any further arguments are ignored.
    Log.d("FetchMetaDataTask", "(FetchMetaData doInBackground) Calling MediaMetadataRetriever on " + urls[0]);
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Stays null if setDataSource or the bitrate or duration conversion throws, because the map is
    // created only after those steps.
    HashMap<String, Object> map = null;
    try {
      // The URL is normalized first so the path is percent-encoded; the empty header map sends no
      // extra request headers.
      retriever.setDataSource(UrlTool.normalizeUrl(urls[0]), new HashMap<>());
      String rawBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      // Replaces a trailing 000 with K. For example, "128000" becomes "128Kbps", while "128500"
      // keeps its digits and becomes "128500bps".
      String bitrate = rawBitrate != null ? rawBitrate.replaceAll("000$", "K") + "bps" : rawBitrate;
      String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // The raw duration is in milliseconds. A non-numeric value makes parseLong throw into the
      // catch below, which leaves map null.
      String duration = rawDuration != null ? StreamStar.formatTime(Long.parseLong(rawDuration), "%d min, %d sec") : rawDuration;

      map = new HashMap<>();
      // Both a display version and a "Raw" version of bitrate and duration are stored. Absent tags
      // are stored as null and filtered out in onMetadataLoaded.
      map.put("Raw Picture", retriever.getEmbeddedPicture());
      map.put("Title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
      map.put("Album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
      map.put("Artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
      map.put("Author", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
      map.put("Composer", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
      map.put("Writer", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
      map.put("Bitrate", bitrate);
      map.put("Raw Bitrate", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
      map.put("Date", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
      map.put("Genre", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
      map.put("Year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
      map.put("Duration", duration);
      map.put("Raw Duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      map.put("Track Number", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
    } catch (Exception ex) {
      Log.e("FetchMetaDataTask", "(FetchMetaData doInBackground) " + ex.toString(), ex);
    }

    // Release runs on both the success and failure paths, so the retriever is freed either way;
    // its IOException is ignored.
    try { retriever.release(); } catch (IOException ignored) { }
    return map;
  }

  @Override
  protected HashMap<String, Object> doInBackground(String... params) {
    return fetchMetadata(params);
  }

  @Override
  protected void onPostExecute(HashMap<String, Object> result) {
    onMetadataLoaded(result);
  }

  /**
   * The service passed here is the one that will receive the metadata, and it is held only weakly.
   */
  FetchMetaDataTask(Service service) {
    attach(service);
  }
}
