/*
 * The start: does the part of a Unity voice-chat script, which is not to be had here. It creates
 * NativeAudio, turns on the voice effects, starts a voice session, loops every captured frame back
 * into playback for about a second, prints what the plugin reports, then stops. Run it with
 * mvn -q test -Dtest=NativeAudioExample; Robolectric is the Android host.
 */
package com.mineria.audioplugin;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioExample {

    @Test
    public void loopback() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        NativeAudio audio = new NativeAudio();
        audio.setNoiseSuppressionEnabled(true);
        audio.setAutomaticGainControlEnabled(true);
        audio.setAcousticEchoCancelerEnabled(true);
        audio.start(context, 48000, 20);

        int looped = 0;
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            short[] frame;
            while ((frame = audio.dequeueCapture()) != null) {
                audio.enqueuePlayback(frame);
                looped++;
            }
            Thread.sleep(5);
        }

        System.out.println("sample rate: " + audio.getSampleRate());
        System.out.println("frame samples: " + audio.getFrameSamples());
        System.out.println("frames looped: " + looped);
        System.out.println("buffered samples: " + audio.getBufferedSamples());
        System.out.println("playback head position: " + audio.getPlaybackHeadPosition());
        System.out.println("capture drops: " + audio.getCaptureDrops());
        System.out.println("playback drops: " + audio.getPlaybackDrops());
        System.out.println("play state: " + audio.getPlayState());
        System.out.println("record state: " + audio.getRecordState());
        audio.stop();
        System.out.println("running: " + audio.isRunning());
    }
}
