/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFEncodeParam: holds the settings its caller makes.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {

	public static final int COMPRESSION_GROUP4 = 4;

	private int compression;
	private boolean littleEndian;

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}
}
