/*
 * Shows the strings passed in the "matches" extra as a list to pick from, under a fixed header.
 * The tapped string goes back to the caller as the "result" extra with RESULT_OK.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity that displays multiple discovered results to the user
 */

public class ResultListActivity extends ListActivity {
  private TextView headerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setVolumeControlStream(AudioManager.STREAM_MUSIC); // Binds volume button(s) to media control

    Bundle extras = getIntent().getExtras();
    // Without extras, no adapter is set and the list stays empty.
    if (extras != null) {
      ArrayList<String> matches = extras.getStringArrayList("matches");

      ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, matches);
      this.setListAdapter(adapter);
    }

    initViews();
    headerView.setText("Voice recognition results (select one):");
  }


  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Log.d("ResultsListActivity", "(onListItemClick)");
    Intent intent = new Intent();
    // Only the row's text is returned; the position itself is not sent back.
    intent.putExtra("result", l.getItemAtPosition(position).toString());
    setResult(RESULT_OK, intent);
    finish();
  }


  ///////////////////////////////////////////////////////////////////////
  //////// CUSTOM METHODS
  ///////////////////////////////////////////////////////////////////////

  private void initViews() { // Get the screen widget(s)
    setContentView(R.layout.list_activity);
    headerView = (TextView) findViewById(R.id.path);
  }
}
