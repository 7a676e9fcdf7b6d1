/*
 * Stand-in for com.common.lamejava.mp3 (not served): small working replacement written from the
 * app's calls. Encodes with jump3r, a Java port of LAME.
 */
package com.common.lamejava.mp3;

import de.sciss.jump3r.Main;

import java.io.IOException;

public class Mp3Encoder {
    /** Encodes the WAV file at wavPath to an MP3 file at mp3Path. */
    public void encode(String wavPath, String mp3Path) throws IOException {
        int result;
        try {
            result = new Main().run(new String[] {"--silent", wavPath, mp3Path});
        } catch (RuntimeException e) { // jump3r reports an unreadable input this way
            throw new IOException(e);
        }
        if (result != 0) {
            throw new IOException("mp3 encoding failed: " + wavPath);
        }
    }
}
