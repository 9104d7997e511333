/*
 * Holds an ordered list of entries with a current position and moves that position across playable
 * entries, skipping ones that are not playable. The current-entry getters return null for an empty
 * list or an out-of-range index, and setCurrentIndex ignores values at or past the end. The
 * playlist name is static, so all instances share it, while path, title and file info only carry
 * display text for a screen that reconnects.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

final class Playlist {
	private final ArrayList<PlaylistEntry> entries = new ArrayList<>();
	private int currentIndex;
	private static String currentPlaylistName;
	private float volume = 1.0f;
	// What the main screen last showed, for a screen that reconnects to a playing service
	private String path;
	private String title;
	private String fileInfo;

	// Constructors
	Playlist() {

	}
	/**
	 * Sets the shared static name for every holder; urls and names pair by index, and names needs
	 * at least as many items as urls.
	 */
	Playlist(ArrayList<String> urls, ArrayList<String> names, String inputPlaylistName) {
		// Setup playlist name
		setCurrentPlaylistName(inputPlaylistName);
		// Add entries
		addEntries(urls, names);
	}

	// Methods
	float getVolume() {
		return volume;
	}

	String getPath() {
		return path;
	}

	void setPath(String path) {
		this.path = path;
	}

	String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	String getFileInfo() {
		return fileInfo;
	}

	void setFileInfo(String fileInfo) {
		this.fileInfo = fileInfo;
	}

	static void clearCurrentPlaylistName() {
		setCurrentPlaylistName(null);
	}

	static String getCurrentPlaylistName()
	{
		// A null name is reported as the text "[null]" rather than as null.
		if (currentPlaylistName == null)
			return "[null]";

		return currentPlaylistName;
	}

	static void setCurrentPlaylistName(String newPlaylistName)
	{
		currentPlaylistName = newPlaylistName;
	}

	/**
	 * An out-of-range index, such as -1 left on an empty list, is logged and gives null.
	 */
	PlaylistEntry getCurrentEntry() {
		try {
			if (!entries.isEmpty()) {
				return entries.get(getCurrentIndex());
			}
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("Playlist", e.toString(), e);
		}
		return null;
	}

	String getCurrentEntryName() {
		try {
			if (!entries.isEmpty()) {
				return entries.get(getCurrentIndex()).getName();
			}
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("Playlist", e.toString(), e);
		}
		return null;
	}

	/**
	 * Returns the first entry whose name is exactly equal, or -1 when no entry matches.
	 */
	int indexOfName(String entryName) {
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getName().equals(entryName))
				return i;
		}
		return -1;
	}

	String getCurrentEntryUrl() {
		try {
			if (!entries.isEmpty()) {
				return entries.get(getCurrentIndex()).getUrl();
			}
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("Playlist", e.toString(), e);
		}
		return null;
	}

	/**
	 * URLDecoder turns percent escapes back into characters and also turns "+" into a space.
	 */
	String getCurrentDecodedUrl() {
		try {
			if (!entries.isEmpty()) {
				return URLDecoder.decode(entries.get(getCurrentIndex()).getUrl(), "UTF-8");
			}
		}
		catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
			Log.e("Playlist", e.toString(), e);
		}
		return null;
	}

	void addEntry(String url, String entryName) {
		entries.add(new PlaylistEntry(url, entryName));
	}

	void addEntries(ArrayList<String> urls, ArrayList<String> entryNames) {
		for (int i = 0; i < urls.size(); i++) {
			entries.add(new PlaylistEntry(urls.get(i), entryNames.get(i)));
		}
	}

	void addEntries(String[] urls, String[] entryNames) {
		for (int i = 0; i < urls.length; i++) {
			entries.add(new PlaylistEntry(urls[i], entryNames[i]));
		}
	}

	String[] getEntryUrlArray() {
		String[] urls = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			urls[i] = entries.get(i).getUrl();
		}
		return urls;
	}

	ArrayList<String> getEntryNameList() {
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			names.add(entries.get(i).getName());
		}
		return names;
	}

	String[] getEntryNameArray() {
		String[] names = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			names[i] = entries.get(i).getName();
		}
		return names;
	}

	int getEntryCount() {
		return entries.size();
	}

	boolean isEmpty() {
		return entries.isEmpty();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Values at or above the entry count are ignored: with 3 entries, setCurrentIndex(5) keeps the
	 * old index.
	 */
	void setCurrentIndex(int currPos) {
		if (getEntryCount() > currPos)
			this.currentIndex = currPos;
	}

	/**
	 * With 3 entries and none playable, the index ends at 2, the last entry.
	 */
	void moveToFirstPlayable() {
		setCurrentIndex(entries.size() - 1);
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).isPlayable()) {
				setCurrentIndex(i);
				return;
			}
		}
	}

	/**
	 * Prefers the current entry if it is the parent link; otherwise it returns the first parent
	 * link in the list, or -1.
	 */
	int findParentIndex() {
		if (!isEmpty()) {
			if (entries.get(getCurrentIndex()).isParentDirectory())
				return getCurrentIndex();
			else {
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i).isParentDirectory())
						return i;
				}
			}
		}
		return -1;
	}

	String getParentUrl() {
		int index = findParentIndex();
		if (index != -1) {
			String url = entries.get(index).getUrl();
			int firstSlash = url.lastIndexOf("/", url.length() - 2);
			int secondSlash = url.lastIndexOf("/", firstSlash - 1);
			String parentUrl = url.substring(0, secondSlash+1);
			if (!parentUrl.equals("http://")) {
				return parentUrl;
			}
		}
		return null;
	}

	/**
	 * Leaves the index unchanged and returns false when no later entry is playable.
	 */
	boolean advanceToNextPlayable() {
		for (int next = getCurrentIndex() + 1; next <= getEntryCount() - 1; next++) {
			if (entries.get(next).isPlayable()) {
				setCurrentIndex(next);
				return true;
			}
		}
		return false;
	}

	/**
	 * With entries 0 playable, 1 not, and 2 current, this moves to 0 and returns true.
	 */
	boolean rewindToPrevious() {
		return seekBackToPlayable(getCurrentIndex());
	}

	/**
	 * Like advanceToNextPlayable, this leaves the index unchanged when no earlier entry is
	 * playable.
	 */
	private boolean seekBackToPlayable(int index) {
		int previous = index - 1;
		if (previous >= 0) {
			if (entries.get(previous).isPlayable()) {
				setCurrentIndex(previous);
				return true;
			}
			else {
				return seekBackToPlayable(previous);
			}
		}
		return false;
	}

	/**
	 * Compares against the last position, not the last playable entry.
	 */
	boolean isLastEntry() {
		return getCurrentIndex() == getEntryCount() - 1;
	}

	/**
	 * A null decoded URL makes equals throw, which is caught and gives false.
	 */
	boolean isCurrentUrl(String url)
		  {
		  try {
			  return (getCurrentDecodedUrl().equals(url));
		  }
		  catch (NullPointerException ignored) { }
		  return false;
		  }

	// Shuffle the music entries and keep folders at the top
	void shuffle() {
		ArrayList<PlaylistEntry> musicArray = new ArrayList<>();
		ArrayList<PlaylistEntry> folderArray = new ArrayList<>();
		int entryCount = entries.size();

		for (int i = 0; i < entryCount; i++) {
			PlaylistEntry entry = entries.get(i);
			if (entry.isFolder())
				folderArray.add(entry);
			else
				musicArray.add(entry);
		}
		// A new nanoTime seed each call gives a different order on each shuffle.
		long seed = System.nanoTime();
		Collections.shuffle(musicArray, new Random(seed));
		entries.clear();
		entries.addAll(musicArray);
		// Folders are put back in front in their original order; only music entries change order.
		entries.addAll(0, folderArray);
		// The old current index is not kept; play restarts at the first playable entry after the
		// folders.
		moveToFirstPlayable();
	}
}
