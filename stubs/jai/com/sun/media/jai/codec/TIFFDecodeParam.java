/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFDecodeParam (passed as null by its caller).
 */
package com.sun.media.jai.codec;

/**
 * This stub is empty, unlike JAI's class, which has decode settings.
 */
public class TIFFDecodeParam {
}
