/*
 * Passes each metadata map retrieved by StreamStarService straight to the activity's
 * processMetaData.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import java.util.HashMap;

class MetadataListener implements StreamStarService.MetaDataListener {
  final StreamStar star;

  MetadataListener(StreamStar star) {
    this.star = star;
  }

  public void onMetaDataRetrieved(HashMap<String, Object> metaData) {
    star.processMetaData(metaData);
  }
}
