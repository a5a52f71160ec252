package com.dordania.download;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a download into its file from a given offset, so a download can resume.
 */
public class FileAccessI {
	private final RandomAccessFile file;

	public FileAccessI(String savePath, long startPos) throws IOException {
		file = new RandomAccessFile(savePath, "rw");
		file.seek(startPos);
	}

	/**
	 * Returns the number of bytes written.
	 */
	public synchronized int write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
		return len;
	}

	/**
	 * Closes the underlying file.
	 */
	public synchronized void close() throws IOException {
		file.close();
	}
}
