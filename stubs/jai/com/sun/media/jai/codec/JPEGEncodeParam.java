/*
 * Stand-in for JAI's com.sun.media.jai.codec.JPEGEncodeParam: the JDK's JPEG writer defaults.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {
}
