package net.jalrenor.shootingstarbbs.streamstar;

import java.util.Locale;

/**
 * One row of a playlist: the URL it plays or opens, and the name lists show. Kinds are told from
 * the name by extension, ignoring case; a folder's name ends in "/".
 */
final class PlaylistEntry {
	// Audio files whose tags the service fetches
	private static final String[] songExtensions = {"mp3", "m4a", "ogg", "flac", "wav", "aac"};
	// The songs plus the other streams MediaPlayer plays
	static final String[] mediaExtensions = {"mp3", "m4a", "ogg", "flac", "wav", "aac", "mp4", "3gp", "mkv", "webm"};
	private final String url;
	private final String name;

	PlaylistEntry(String url, String name) {
		this.url = url;
		this.name = name;
	}

	String getUrl() {
		return url;
	}

	String getName() {
		return name;
	}

	boolean isPlayable() {
		return isMediaFile();
	}

	boolean isSong() {
		return isSongUrl(name);
	}

	boolean isMediaFile() {
		return isMediaFile(name);
	}

	boolean isPlaylistFile() {
		return isPlaylistFile(name);
	}

	boolean isFolder() {
		return name.endsWith("/");
	}

	boolean isDirectory() {
		return isFolder();
	}

	boolean isSubdirectory() {
		return isFolder() && !isParentDirectory();
	}

	boolean isParentDirectory() {
		return name.equals("Parent Directory/");
	}

	private static boolean hasExtension(String fileName, String[] extensions) {
		String lower = fileName.toLowerCase(Locale.US);
		for (String extension : extensions) {
			if (lower.endsWith("." + extension))
				return true;
		}
		return false;
	}

	static boolean isMediaFile(String fileName) {
		return hasExtension(fileName, mediaExtensions);
	}

	static boolean isPlaylistFile(String fileName) {
		return fileName.toLowerCase(Locale.US).endsWith(".m3u");
	}

	static boolean isSongUrl(String url) {
		return hasExtension(url, songExtensions);
	}

	static boolean isMediaFileUrl(String url) {
		return isMediaFile(url);
	}

	static boolean isSupportedFile(String path) {
		return isMediaFile(path);
	}

	/**
	 * A file a playlist names that is no song to play: a hidden "._" copy, judged on the name alone.
	 */
	static boolean isSkippedFile(String path) {
		return path.substring(path.lastIndexOf("/") + 1).startsWith("._");
	}
}
