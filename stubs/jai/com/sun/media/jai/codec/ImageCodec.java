/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageCodec: hands decoding to the JDK's javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.IOException;

public class ImageCodec {

	public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, TIFFDecodeParam param) throws IOException {
		return new ImageDecoder(name, src.file);
	}
}
