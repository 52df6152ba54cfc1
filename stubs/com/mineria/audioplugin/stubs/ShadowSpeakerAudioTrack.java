/*
 * The speaker's stand-in: a Robolectric shadow of AudioTrack that takes 16-bit writes. Robolectric's
 * own ShadowAudioTrack does not shadow native_write_short, so write(short[], ...) returns 0 and
 * every chunk is lost. Here the samples go on, as little-endian 16-bit bytes, to ShadowAudioTrack's
 * byte write, which advances the head position and hands them to its audio-data listeners.
 * Registered for every run with shadows= in src/test/resources/robolectric.properties.
 */
package com.mineria.audioplugin.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
