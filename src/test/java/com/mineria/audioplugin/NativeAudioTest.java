/*
 * Tests NativeAudio under Robolectric by calling it the way a Unity script would, then checking
 * what reached the AudioManager, the AudioRecord and AudioTrack shadows, and its own diagnostics.
 * The microphone is a shadow source whose samples count up from 0. The speaker is an audio-data
 * listener that rebuilds each written byte pair into one sample. Together they let a test check
 * the exact order in which samples pass through the capture and playback queues. Each test starts
 * the session itself, and tearDown always stops it. Timing-dependent checks poll with waitFor, and
 * checks that something did not happen wait with settle.
 */
package com.mineria.audioplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives NativeAudio as a Unity script does. At 8000 Hz and 20 ms a frame is 160 samples and the
 * default 240 ms jitter target is 1920 samples, with a cap of 1920 + 1600 = 3520.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
    private static final int RATE = 8000;
    private static final int TARGET = 1920;

    /**
     * JUnit makes a new instance for each test, so each test gets its own NativeAudio and its own
     * recording of the speaker output.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAudioManager shadowAudioManager = shadowOf(audioManager);
    private final NativeAudio audio = new NativeAudio();
    /** What reached the speaker, in order. */
    private final List<Short> played = new ArrayList<>();
    /** The next sample the test microphone gives. */
    private final AtomicInteger micSample = new AtomicInteger();

    /**
     * Every test starts with a microphone that never goes silent and returns a read every 3 ms.
     * The speaker listener is also registered here, before any test starts audio.
     */
    @Before
    public void setUp() {
        useMicrophone(3, Integer.MAX_VALUE);
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (played) {
                for (int i = 0; i + 1 < bytes.length; i += 2) {
                    // The speaker shadow writes each sample little-endian, so the low byte is
                    // masked and the sign-extended high byte supplies the sign; for -2, 0xFE |
                    // (0xFF << 8) gives 0xFFFFFFFE, which is -2 after the cast.
                    played.add((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8)));
                }
            }
        });
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    /** A microphone whose reads count up from 0, each read taking sleepMs, silent after totalSamples. */
    private void useMicrophone(int sleepMs, int totalSamples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // The silence check runs before the read, so reads keep filling until the counter
                // reaches totalSamples. A read that is already under way still fills its whole
                // size.
                boolean silent = micSample.get() >= totalSamples;
                // Silent reads still sleep, so a silent read never returns at once.
                try { Thread.sleep(silent ? 3 : sleepMs); } catch (InterruptedException ignore) {}
                if (silent) return 0;
                // The cast wraps past 32767. Callers compare samples as (short) values, or with
                // numbers below that limit.
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) micSample.getAndIncrement();
                return sizeInShorts;
            }
        });
    }

    /**
     * Polls every 2 ms and fails the test after 10 s, so a condition the worker threads never
     * reach ends as a failure instead of a hang.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try { Thread.sleep(2); } catch (InterruptedException ignore) {}
        }
    }

    /** Gives the worker threads time to do what they must not do. */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
    }

    private static short[] counting(int from, int length) {
        short[] pcm = new short[length];
        for (int i = 0; i < length; i++) pcm[i] = (short) (from + i);
        return pcm;
    }

    /**
     * Takes a copy under the same lock the speaker listener uses, because that listener appends
     * from the track's writing thread.
     */
    private short[] played() {
        synchronized (played) {
            short[] out = new short[played.size()];
            for (int i = 0; i < out.length; i++) out[i] = played.get(i);
            return out;
        }
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    // Job 1
    @Test
    public void voiceSessionStartsInCommunicationModeOnSpeaker() {
        audio.start(context, 48000, 20);

        assertTrue(audio.isRunning());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                shadowAudioManager.getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.getRecordState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.getPlayState());
        assertEquals(48000, audio.getSampleRate());
        assertEquals(20, audio.getFrameMs());
        // 48000 Hz × 20 ms / 1000 = 960 samples per frame.
        assertEquals(960, audio.getFrameSamples());
    }

    // Job 2
    @Test
    public void mediaSessionKeepsModeAndSpeakerAndRecordsNothing() throws Exception {
        // Turning the speaker off first is what makes the later assertFalse show that start left
        // the speaker alone.
        audioManager.setSpeakerphoneOn(false);

        // With USAGE_MEDIA and the last argument false, the test expects MODE_NORMAL to stay, the
        // speaker to stay off, a record state of 0 and no captured frame.
        audio.start(context, RATE, 20, AudioAttributes.USAGE_MEDIA, false);

        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(0, audio.getRecordState());
        settle();
        assertNull(audio.dequeueCapture());
        // Exactly TARGET samples meet the jitter target, so the whole chunk plays.
        audio.enqueuePlayback(counting(0, TARGET));
        waitFor(() -> played().length == TARGET);
        assertArrayEquals(counting(0, TARGET), played());
    }

    // Job 3
    @Test
    public void capturedFramesComeOutOldestFirst() {
        // Dequeuing before start returns null instead of throwing.
        assertNull(audio.dequeueCapture());
        audio.start(context, RATE, 20);

        int expected = 0;
        // Frames may be partial (1 to 160 samples), so the loop counts samples across frames until
        // 800 have matched the microphone's 0, 1, 2, … sequence.
        while (expected < 5 * 160) {
            short[] frame = audio.dequeueCapture();
            if (frame == null) { waitFor(() -> audio.getCaptureQueueSize() > 0); continue; }
            assertTrue(frame.length >= 1 && frame.length <= 160);
            for (short sample : frame) assertEquals((short) expected++, sample);
        }
        assertEquals(0, audio.getCaptureDrops());
    }

    // Job 4
    @Test
    public void playbackReachesSpeakerInOrderOnceTargetIsBuffered() throws Exception {
        audio.start(context, RATE, 20);

        // 4 × 400 = 1600 samples, which is below the 1920 target, so nothing may play.
        for (int i = 0; i < 4; i++) audio.enqueuePlayback(counting(i * 400, 400));
        settle();
        assertEquals(0, played().length);
        assertEquals(1600, audio.getBufferedSamples());

        // 400 more reach the target: chunks play, oldest first, until less than the target is left.
        audio.enqueuePlayback(counting(1600, 400));
        audio.enqueuePlayback(counting(2000, 400));
        // Traced with both chunks queued: 2400 ≥ 1920 plays 400, 2000 ≥ 1920 plays 400, then 1600
        // < 1920 stops. That gives 800 played and 1600 left, whichever way the two calls
        // interleave with the player.
        waitFor(() -> played().length == 800 && audio.getBufferedSamples() == 1600);
        assertArrayEquals(counting(0, 800), played());
        assertEquals(800, audio.getPlaybackHeadPosition());
    }

    // Job 5
    @Test
    public void jitterSetBeforeStartIsKeptAndLiveChangeAppliesAtOnce() throws Exception {
        // 100 ms at 8000 Hz is an 800-sample target, so the 800-sample chunk plays in full.
        audio.setJitterMs(100);
        audio.start(context, RATE, 20);

        audio.enqueuePlayback(counting(0, 800));
        waitFor(() -> played().length == 800);

        // 2000 samples wait below a live 2400 target and play at 1600.
        audio.setJitterMs(300);
        audio.enqueuePlayback(counting(800, 2000));
        settle();
        assertEquals(800, played().length);
        // Lowering the target to 200 ms (1600 samples) lets the waiting 2000-sample chunk play
        // whole. Chunks are never split, so 2800 samples play in all.
        audio.setJitterMs(200);
        waitFor(() -> played().length == 2800);
        assertArrayEquals(counting(0, 2800), played());
    }

    // Job 6
    @Test
    public void effectsAttachToRecorderSessionAndFollowTheSetters() {
        // Registers NS, AGC and AEC pre-processing descriptors with the effect shadow, so creating
        // each of these effects can succeed on this device.
        for (UUID type : Arrays.asList(AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_AEC)) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_PRE_PROCESSING, type.toString(), "test"));
        }
        audio.setNoiseSuppressionEnabled(true);
        audio.setAutomaticGainControlEnabled(true);
        audio.start(context, RATE, 20);

        // The recorder and effects are private fields, read here by reflection under their names
        // in NativeAudio.
        int session = ((AudioRecord) getField(audio, "record")).getAudioSessionId();
        AudioEffect ns = getField(audio, "ns");
        AudioEffect agc = getField(audio, "agc");
        assertTrue(ns.getEnabled());
        assertTrue(agc.getEnabled());
        assertEquals(session, shadowOf(ns).getAudioSession());
        // AEC was not enabled before start, so no echo canceler exists yet.
        assertNull(getField(audio, "aec"));

        audio.setAcousticEchoCancelerEnabled(true);
        AudioEffect aec = getField(audio, "aec");
        assertTrue(aec.getEnabled());
        audio.setNoiseSuppressionEnabled(false);
        assertFalse(ns.getEnabled());
        // Disabling an effect keeps the same object. Only stop drops it.
        assertSame(ns, getField(audio, "ns"));

        audio.stop();
        assertNull(getField(audio, "ns"));
        // Once stop has released the echo canceler, calling getEnabled on it must throw
        // IllegalStateException.
        try {
            aec.getEnabled();
            fail("echo canceler not released");
        } catch (IllegalStateException expected) {
        }
    }

    // Job 7
    @Test
    public void speakerphoneFollowsBluetoothOutputs() {
        AudioDeviceInfo a2dp = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        // With a Bluetooth A2DP output present, start must leave the speakerphone off.
        shadowAudioManager.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), a2dp));

        audio.start(context, RATE, 20);
        assertFalse(audioManager.isSpeakerphoneOn());

        // The true argument has the shadow notify registered device callbacks. That notification
        // is what NativeAudio reacts to here.
        shadowAudioManager.removeOutputDevice(a2dp, true);
        assertTrue(audioManager.isSpeakerphoneOn());

        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLE_HEADSET);
        shadowAudioManager.addOutputDevice(headset, true);
        assertFalse(audioManager.isSpeakerphoneOn());
        shadowAudioManager.removeOutputDevice(headset, true);
        // BLE headset and SCO outputs also turn the speaker off, just as A2DP does.
        shadowAudioManager.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    // Job 8
    @Test
    public void stopReleasesEverythingAndRestoresWhatStartSaved() {
        // A non-default mode and speaker setting let the test check that stop puts back exactly
        // what start saved.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(false);
        audio.start(context, RATE, 20);
        AudioTrack track = getField(audio, "track");
        AudioRecord record = getField(audio, "record");
        audio.enqueuePlayback(counting(0, 100));
        waitFor(() -> audio.getCaptureQueueSize() > 0);

        audio.stop();

        assertFalse(audio.isRunning());
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertEquals(0, audio.getCaptureQueueSize());
        assertEquals(0, audio.getPlaybackQueueSize());
        // An empty callback set shows that stop unregistered the device callback.
        assertTrue(((Set<?>) getField(shadowAudioManager, "audioDeviceCallbacks")).isEmpty());

        // A stopped instance must be able to start again.
        audio.start(context, RATE, 20);
        assertTrue(audio.isRunning());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.getPlayState());
    }

    @Test
    public void aStartThatThrowsIsUndoneByStopOrByTheNextStart() {
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(false);
        // 1000 Hz is below what AudioFormat takes, so start throws after changing the mode.
        for (boolean startAgain : new boolean[] {false, true}) {
            try {
                audio.start(context, 1000, 20);
                fail("1000 Hz was taken");
            } catch (IllegalArgumentException expected) {
            }
            assertFalse(audio.isRunning());
            if (startAgain) audio.start(context, RATE, 20);
            audio.stop();

            assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
            assertFalse(audioManager.isSpeakerphoneOn());
            assertTrue(((Set<?>) getField(shadowAudioManager, "audioDeviceCallbacks")).isEmpty());
        }
    }

    // Job 9
    @Test
    public void diagnosticsReportLiveStateAndZeroWithoutDevices() {
        // Before start there are no devices, so each diagnostic reads 0.
        assertEquals(0, audio.getPlayState());
        assertEquals(0, audio.getPlaybackHeadPosition());
        assertEquals(0, audio.getRecordState());

        audio.start(context, RATE, 20);
        audio.enqueuePlayback(counting(0, 300));
        audio.enqueuePlayback(counting(300, 300));
        // 600 samples are below the 1920 target, so both chunks stay queued and can be counted
        // without racing the player.
        assertEquals(2, audio.getPlaybackQueueSize());
        assertEquals(600, audio.getBufferedSamples());
        waitFor(() -> audio.getCaptureQueueSize() >= 2);
        audio.dequeueCapture();
        assertTrue(audio.getCaptureQueueSize() >= 1);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.getRecordState());

        audio.stop();
        assertEquals(0, audio.getPlayState());
        assertEquals(0, audio.getPlaybackHeadPosition());
        assertEquals(0, audio.getRecordState());
    }

    // Rules the jobs rest on.

    @Test
    public void jitterGateHoldsBelowTargetAndOpensAtIt() throws Exception {
        audio.start(context, RATE, 20);

        // 1919 samples wait one short of the target. The final sample makes 1920, and the
        // 1919-sample chunk plays, leaving 1 sample.
        audio.enqueuePlayback(counting(0, TARGET - 1));
        settle();
        assertEquals(0, audio.getPlaybackHeadPosition());
        audio.enqueuePlayback(counting(TARGET - 1, 1));
        waitFor(() -> played().length == TARGET - 1 && audio.getBufferedSamples() == 1);
    }

    @Test
    public void playbackCapDropsOldestChunkAndCountsIt() throws Exception {
        audio.start(context, RATE, 20);

        // 1900 + 1700 = 3600 is over the 3520 cap. Dropping the oldest chunk leaves 1700, and the
        // test expects this to be settled by the time enqueuePlayback returns.
        audio.enqueuePlayback(counting(0, 1900));
        short[] newest = counting(1900, 1700);
        audio.enqueuePlayback(newest);

        assertEquals(1, audio.getPlaybackDrops());
        assertEquals(1, audio.getPlaybackQueueSize());
        assertEquals(1700, audio.getBufferedSamples());
        // A live target of 0 plays what is left: the newest chunk alone.
        audio.setJitterMs(0);
        waitFor(() -> played().length == 1700);
        assertArrayEquals(newest, played());
    }

    @Test
    public void captureQueueKeepsAtMost201FramesDroppingTheOldest() {
        // 205 frames of 160 samples go in, the queue keeps 201, and 4 frames are dropped. The
        // oldest frame kept begins at sample 4 × 160 = 640.
        useMicrophone(0, 205 * 160);
        audio.start(context, RATE, 20);

        waitFor(() -> audio.getCaptureDrops() == 4);
        assertEquals(201, audio.getCaptureQueueSize());
        assertEquals(4 * 160, audio.dequeueCapture()[0]);
    }

    @Test
    public void negativeJitterCountsAsZero() throws Exception {
        // The first write blocks inside this listener until release opens, so the next two chunks
        // stay queued. The test can then check the cap while nothing drains.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            writing.countDown();
            try { release.await(); } catch (InterruptedException ignore) {}
        });
        audio.setJitterMs(-50);
        audio.start(context, RATE, 20);

        // One sample plays at once; the speaker held there keeps what follows queued, and the
        // cap of 0 + 200 ms = 1600 samples takes 1 + 1300 + 100 without a drop.
        audio.enqueuePlayback(counting(0, 1));
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        audio.enqueuePlayback(counting(1, 1300));
        audio.enqueuePlayback(counting(1301, 100));
        release.countDown();
        assertEquals(0, audio.getPlaybackDrops());
        waitFor(() -> played().length == 1401);
    }

    @Test
    public void sampleRateAtOrBelowZeroFallsBackTo44100WithoutDeviceRate() {
        // A rate of 0 or below falls back to 44100 when the device reports no rate. 44100 × 20 /
        // 1000 = 882 samples per frame.
        audio.start(context, 0, 20);

        assertEquals(44100, audio.getSampleRate());
        assertEquals(882, audio.getFrameSamples());
    }

    @Test
    public void secondStartWhileRunningIsIgnored() {
        audio.start(context, 48000, 20);
        AudioTrack track = getField(audio, "track");

        // A second start while running must change nothing: the rate, the track, the mode and
        // recording all stay as they were.
        audio.start(context, RATE, 10, AudioAttributes.USAGE_MEDIA, false);

        assertEquals(48000, audio.getSampleRate());
        assertSame(track, getField(audio, "track"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.getRecordState());
    }

    @Test
    public void stopWhenNotRunningChangesNothing() {
        audio.start(context, RATE, 20);
        audio.stop();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);

        // Calling stop on an instance that is already stopped, or on one never started, must leave
        // the mode and speaker that were set after the first stop.
        audio.stop();
        new NativeAudio().stop();

        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void nullOrEmptyPcmIsIgnored() {
        audio.start(context, RATE, 20);

        // Null and zero-length PCM are both skipped and leave no empty chunk in the queue.
        audio.enqueuePlayback(null);
        audio.enqueuePlayback(new short[0]);

        assertEquals(0, audio.getPlaybackQueueSize());
        assertEquals(0, audio.getBufferedSamples());
    }

    @Test
    public void noEffectIsMadeWhereTheDeviceHasNone() {
        audio.setNoiseSuppressionEnabled(true);
        audio.start(context, RATE, 20);
        audio.setAutomaticGainControlEnabled(true);

        assertNull(getField(audio, "ns"));
        assertNull(getField(audio, "agc"));
    }
}
