/*
 * Builds a local file path for a track under the device's public music directory, shaped as
 * artist/album/"NN title" plus the original file's extension. Each segment is transliterated to a
 * narrow character set and sized against a 127-character budget.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Environment;

import com.quaravex.android.app.music.utils.string.StringUtil;

import java.io.File;

public class MmmsTrackInfo {

	private int trackNumber;
	private String trackTitle;
	private String originalFileName;
	private String albumTitle;
	private String artistName;

	/**
	 * @return the trackNumber
	 */
	public int getTrackNumber() {
		return trackNumber;
	}

	/**
	 * @param trackNumber
	 *            the trackNumber to set
	 */
	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	/**
	 * @return the trackTitle
	 */
	public String getTrackTitle() {
		return trackTitle;
	}

	/**
	 * @param trackTitle
	 *            the trackTitle to set
	 */
	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

	/**
	 * @return the originalFileName
	 */
	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * @param originalFileName
	 *            the originalFileName to set
	 */
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * @return the albumTitle
	 */
	public String getAlbumTitle() {
		return albumTitle;
	}

	/**
	 * @param albumTitle
	 *            the albumTitle to set
	 */
	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	/**
	 * @return the artistName
	 */
	public String getArtistName() {
		return artistName;
	}

	/**
	 * @param artistName
	 *            the artistName to set
	 */
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String calculateLocalFilePath() {
		// The extension keeps its dot, e.g. "song.mp3" gives ".mp3"; originalFileName must be
		// non-null and contain a dot, or substring throws.
		String extension = originalFileName.substring(originalFileName.lastIndexOf("."));
		final int maxFullPathLength = 127;
		int maxNameLength = maxFullPathLength - extension.length();
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		String basePath = directory.getPath();
		// The 3 reserves the three separators appended below; e.g. ".mp3" and a 30-character base
		// path leave 127 - 4 - 30 - 3 = 90 for the segments.
		int maxMiddleNameLength = maxNameLength - basePath.length() - 3;

		// Artist is capped at a third of the budget (30 of 90), but only its real length is
		// subtracted, so a 10-character artist leaves 80 and the album cap becomes 40; unused
		// space passes on to the track.
		String artistString = StringUtil.truncateString(transliterate(artistName), maxMiddleNameLength / 3);
		maxMiddleNameLength -= artistString.length();

		String albumString = StringUtil.truncateString(transliterate(albumTitle), maxMiddleNameLength / 2);
		maxMiddleNameLength -= albumString.length();

		String trackString = StringUtil.truncateString(transliterate(String.format("%02d", trackNumber) + " " + trackTitle),
				maxMiddleNameLength);

		StringBuilder sb = new StringBuilder();
		sb.append(directory.getAbsolutePath());
		sb.append(File.separatorChar);
		sb.append(artistString);
		sb.append(File.separatorChar);
		sb.append(albumString);
		sb.append(File.separatorChar);
		sb.append(trackString);
		sb.append(extension);
		return sb.toString();
	}

	/**
	 * Umlauts and sharp s are expanded before the final pattern, which would otherwise drop them.
	 * That pattern strips everything but ASCII letters, digits, space, tab, underscore and
	 * parentheses, e.g. "Große Nächte - Live" gives "Grosse Naechte  Live". A null argument
	 * throws.
	 */
	private String transliterate(String str) {
		return str.replaceAll("\u00e4", "ae") //
				.replaceAll("\u00c4", "AE") //
				.replaceAll("\u00f6", "oe") //
				.replaceAll("\u00d6", "OE") //
				.replaceAll("\u00fc", "ue") //
				.replaceAll("\u00dc", "UE") //
				.replaceAll("\u00df", "ss") //
				.replaceAll("[^a-z A-Z 0-9 \t _ ( )]+", "");
	}

}
