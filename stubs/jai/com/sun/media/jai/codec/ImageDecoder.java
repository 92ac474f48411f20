/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageDecoder: reads the pages of a (multi-page) image,
 * CCITT group 4 TIFF included, through the JDK's javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageDecoder {

	private final String format;
	private final File file;

	ImageDecoder(String format, File file) {
		this.format = format;
		this.file = file;
	}

	private interface PageReader<T> {
		T read(ImageReader reader) throws IOException;
	}

	private <T> T withReader(PageReader<T> action) throws IOException {
		// Reopens the file by name on each call instead of reading the seekable stream, as JAI's
		// decoder does, so closing that stream does not stop later decoding here.
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
			if (!readers.hasNext()) {
				throw new IOException("no reader for " + format);
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return action.read(reader);
			} finally {
				reader.dispose();
			}
		}
	}

	public int getNumPages() throws IOException {
		return withReader(reader -> reader.getNumImages(true));
	}

	public RenderedImage decodeAsRenderedImage(int page) throws IOException {
		return withReader(reader -> reader.read(page));
	}
}
