/*
 * Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream (no registry serves the JAI jars).
 * Only what DownloadEmailImageTask calls: open a file, close it.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableStream {

	final File file;
	private final RandomAccessFile raf;

	public FileSeekableStream(String name) throws IOException {
		this.file = new File(name);
		this.raf = new RandomAccessFile(file, "r");
	}

	public void close() throws IOException {
		raf.close();
	}
}
