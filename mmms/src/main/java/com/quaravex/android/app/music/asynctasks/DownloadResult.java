/*
 * Pairs the outcome kind of a download with the file it produced. The constructor sets both values
 * and setters can replace either; the class links no kind to whether the file is null.
 */
package com.quaravex.android.app.music.asynctasks;

import java.io.File;

public class DownloadResult {
	private DownloadResultKind resultKind;
	private File downloadedFile;

	public DownloadResult(DownloadResultKind resultKind, File downloadedFile) {
		this.resultKind = resultKind;
		this.downloadedFile = downloadedFile;
	}

	public DownloadResultKind getResultKind() {
		return resultKind;
	}

	public void setResultKind(DownloadResultKind resultKind) {
		this.resultKind = resultKind;
	}

	public File getDownloadedFile() {
		return downloadedFile;
	}

	public void setDownloadedFile(File downloadedFile) {
		this.downloadedFile = downloadedFile;
	}
}
