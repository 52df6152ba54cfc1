/*
 * Runs full-duplex mono 16-bit PCM audio. start sets up the AudioManager, an AudioRecord and an
 * AudioTrack, then starts a capture thread that pushes frames into captureQueue and a playback
 * thread that drains playbackQueue into the track. The caller pulls captured frames with
 * dequeueCapture and pushes received PCM with enqueuePlayback. Both queues and bufferedSamples are
 * guarded by lock, and running gates both worker loops. Playback waits until bufferedSamples
 * reaches a jitter target, and enqueuePlayback drops the oldest chunks above a cap. stop joins the
 * threads, releases every audio object and restores the saved mode and speakerphone state.
 */
package com.mineria.audioplugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeAudio {
    /**
     * Jitter target in milliseconds, turned into targetBufferSamples by start and setJitterMs; the
     * default 240 ms at 48000 Hz gives 11520 samples.
     */
    private int jitterMs = 240;

    private AudioRecord record;
    private AudioTrack track;
    private AudioManager audioManager;
    private Context appContext;
    private Thread captureThread;
    private Thread playbackThread;
    /**
     * Both worker loops check this on every pass, so clearing it in stop ends them and lets the
     * joins there return.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private int sampleRate;
    private int frameMs;
    private int frameSamples;

    /**
     * Guards both queues, bufferedSamples and the two sample thresholds, which the playback thread
     * reads while setJitterMs may change them.
     */
    private final Object lock = new Object();
    private final ArrayDeque<short[]> captureQueue = new ArrayDeque<>();
    private final ArrayDeque<short[]> playbackQueue = new ArrayDeque<>();
    /**
     * Playback writes only while bufferedSamples is at least targetBufferSamples; maxBufferSamples
     * is that target plus 200 ms and caps what enqueuePlayback keeps queued.
     */
    private int targetBufferSamples;
    private int maxBufferSamples;
    /**
     * Sum of the chunk lengths added to playbackQueue, minus the samples written to the track or
     * dropped, clamped at zero; start resets it.
     */
    private int bufferedSamples;
    /**
     * Incremented under lock but never reset by start or stop, so the counts add up across
     * sessions.
     */
    private int captureDrops;
    private int playbackDrops;

    // RTC effects
    private NoiseSuppressor ns;
    private AutomaticGainControl agc;
    private AcousticEchoCanceler aec;
    /**
     * These flags persist while stopped, and start attaches only the effects whose flag is set, so
     * the setters can be called before start.
     */
    private boolean nsEnabled;
    private boolean agcEnabled;
    private boolean aecEnabled;

    // Remember audio manager state to restore on stop
    private AudioDeviceCallback audioDeviceCallback;
    /**
     * Captured by start and written back by stop only while shouldRestoreAudioManager is true.
     */
    private int previousAudioMode;
    private boolean previousSpeakerphoneOn;
    private boolean shouldRestoreAudioManager;
    private AudioFocusRequest focusReq;

    public boolean isRunning() {
        return running.get();
    }

    /**
     * A positive request wins; otherwise the device output rate property is used, and a null,
     * unparsable or non-positive value falls back to 44100.
     */
    private int deviceSampleRate(AudioManager am, int requested) {
        if (requested > 0) return requested;
        String fs = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            int r = Integer.parseInt(fs);
            return r > 0 ? r : 44100;
        } catch (Exception ignore) {
            return 44100;
        }
    }

    /**
     * Defaults to voice-communication usage; the next overload enables capture.
     */
    public void start(Context context, int sampleRateRequested, int frameMsRequested) {
        start(context, sampleRateRequested, frameMsRequested, AudioAttributes.USAGE_VOICE_COMMUNICATION);
    }

    public void start(Context context, int sampleRateRequested, int frameMsRequested, int usage) {
        start(context, sampleRateRequested, frameMsRequested, usage, true);
    }

    // Overload: caller can disable native capture
    public void start(Context context, int sampleRateRequested, int frameMsRequested, int usage, boolean enableCapture) {
        // A second start while running is ignored, so the first call's rate, frame size and usage
        // stay in effect.
        if (running.get()) return;
        // Undoes an earlier start that threw, so what that start changed is not saved as the
        // state to restore.
        stop();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.appContext = context.getApplicationContext();
        // Configure audio environment before creating the recorder and track.
        shouldRestoreAudioManager = true;
        // If a read fails, MODE_NORMAL or speaker-off is recorded, and that value is what stop
        // will restore.
        try { previousAudioMode = audioManager.getMode(); } catch (Throwable ignore) { previousAudioMode = AudioManager.MODE_NORMAL; }
        try { previousSpeakerphoneOn = audioManager.isSpeakerphoneOn(); } catch (Throwable ignore) { previousSpeakerphoneOn = false; }
        int desiredMode = (usage == AudioAttributes.USAGE_MEDIA) ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
        // Media usage keeps normal mode; every other usage switches to communication mode.
        audioManager.setMode(desiredMode);
        // Speakerphone is turned on first, then tryAutoSwitchToBluetooth turns it back off if a
        // Bluetooth output is already connected.
        if (usage != AudioAttributes.USAGE_MEDIA) {
            // Start on speakerphone explicitly.
            try { audioManager.setSpeakerphoneOn(true); } catch (Throwable ignore) {}
            // Register for device changes and try to switch to BT if present
            tryRegisterAudioDeviceCallback(audioManager);
            tryAutoSwitchToBluetooth(audioManager);
        }
        this.sampleRate = deviceSampleRate(audioManager, sampleRateRequested);
        this.frameMs = frameMsRequested;
        // Example at 48000 Hz and 20 ms: frameSamples is 960, targetBufferSamples is 11520 and
        // maxBufferSamples is 11520 + 9600 = 21120.
        this.frameSamples = (this.sampleRate * frameMs) / 1000;
        this.targetBufferSamples = (this.sampleRate * jitterMs) / 1000;
        this.maxBufferSamples = this.targetBufferSamples + (this.sampleRate * 200 / 1000);
        // Starts each session with an empty playback count, whatever was left from an earlier
        // session.
        this.bufferedSamples = 0;

        int chIn = AudioFormat.CHANNEL_IN_MONO;
        int chOut = AudioFormat.CHANNEL_OUT_MONO;
        int enc = AudioFormat.ENCODING_PCM_16BIT;

        if (enableCapture) {
            int minRec = AudioRecord.getMinBufferSize(sampleRate, chIn, enc);
            // Frame size times 4 bytes is two frames of 16-bit mono, so 960 samples give at least
            // 3840 bytes.
            int recBufBytes = Math.max(minRec, frameSamples * 4);
            // Try AudioRecord.Builder with the VOICE_COMMUNICATION source
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(enc)
                            .setSampleRate(sampleRate)
                            .setChannelMask(chIn)
                            .build())
                    .setBufferSizeInBytes(recBufBytes)
                    .build();
            // Fallback to legacy constructor if state invalid
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                // A builder-made recorder that failed to initialize is released, then rebuilt with
                // the legacy constructor on the MIC source and the same buffer size.
                record.release();
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, chIn, enc, recBufBytes);
            }
            // Attach effects that are enabled and available
            if (record != null) {
                // Effects bind to the recorder's session id; each create is wrapped in a try, so
                // an effect that fails leaves its field null.
                int sessionId = record.getAudioSessionId();
                if (nsEnabled && NoiseSuppressor.isAvailable()) {
                    try { ns = NoiseSuppressor.create(sessionId); if (ns != null) ns.setEnabled(true); } catch (Throwable ignore) {}
                }
                if (agcEnabled && AutomaticGainControl.isAvailable()) {
                    try { agc = AutomaticGainControl.create(sessionId); if (agc != null) agc.setEnabled(true); } catch (Throwable ignore) {}
                }
                if (aecEnabled && AcousticEchoCanceler.isAvailable()) {
                    try { aec = AcousticEchoCanceler.create(sessionId); if (aec != null) aec.setEnabled(true); } catch (Throwable ignore) {}
                }
            }
        } else {
            // With capture off, the capture thread, effects and getRecordState all skip the
            // recorder because it is null.
            record = null;
        }

        int minPlay = AudioTrack.getMinBufferSize(sampleRate, chOut, enc);
        // The track buffer gets the same two-frame minimum as the recorder.
        int playBufBytes = Math.max(minPlay, frameSamples * 4);
        int contentType = (usage == AudioAttributes.USAGE_MEDIA)
                ? AudioAttributes.CONTENT_TYPE_MUSIC
                : AudioAttributes.CONTENT_TYPE_SPEECH;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(contentType)
                .build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(enc)
                .setSampleRate(sampleRate)
                .setChannelMask(chOut)
                .build();
        // Streaming mode with a fresh session id; samples arrive only through the playback
        // thread's write calls.
        track = new AudioTrack(attrs, fmt, playBufBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        try {
            track.setVolume(1.0f);
        } catch (Throwable ignore) {}

        // Request audio focus (best effort)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, focus is requested with an AudioFocusRequest whose listener
            // ignores focus changes; failures are swallowed.
            int focusContent = (usage == AudioAttributes.USAGE_MEDIA)
                    ? AudioAttributes.CONTENT_TYPE_MUSIC
                    : AudioAttributes.CONTENT_TYPE_SPEECH;
            AudioAttributes focusAttrs = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(focusContent)
                    .build();
            try {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(focusAttrs)
                        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                            @Override public void onAudioFocusChange(int focusChange) {}
                        })
                        .build();
                audioManager.requestAudioFocus(focusReq);
            } catch (Throwable ignore) {}
        } else {
            // Older APIs request focus by stream type instead: music for media usage, voice call
            // otherwise.
            int focusStream = (usage == AudioAttributes.USAGE_MEDIA)
                    ? AudioManager.STREAM_MUSIC
                    : AudioManager.STREAM_VOICE_CALL;
            try { audioManager.requestAudioFocus(null, focusStream, AudioManager.AUDIOFOCUS_GAIN); } catch (Throwable ignore) {}
        }

        // A failed startRecording is swallowed, and the capture thread is still started.
        if (enableCapture && record != null) {
            try { record.startRecording(); } catch (Throwable ignore) {}
        }
        try { track.play(); } catch (Throwable ignore) {}

        // Set after the devices start and before the threads exist, so each loop sees true on its
        // first check.
        running.set(true);

        // Capture thread
        if (enableCapture && record != null) {
            captureThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // One read buffer is reused, so each read is copied into its own array before it
                // is queued.
                short[] buf = new short[frameSamples];
                while (running.get()) {
                    // read blocks until samples arrive; zero or negative results such as error
                    // codes are skipped and the loop rechecks running.
                    int read = record.read(buf, 0, buf.length);
                    if (read > 0) {
                        short[] copy = new short[read];
                        System.arraycopy(buf, 0, copy, 0, read);
                        synchronized (lock) {
                            // Above 200 frames the oldest one is dropped before the append, so the
                            // queue holds at most 201 frames, about 4 s at 20 ms.
                            if (captureQueue.size() > 200) { captureQueue.pollFirst(); captureDrops++; }
                            captureQueue.addLast(copy);
                        }
                    }
                }
            }, "NativeAudioCapture");
            captureThread.setPriority(Thread.MAX_PRIORITY);
            captureThread.start();
        } else {
            captureThread = null;
        }

        // Playback thread
        playbackThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            while (running.get()) {
                boolean canPlay;
                synchronized (lock) {
                    // Gate check: until the target is buffered, the thread sleeps 1 ms and checks
                    // again.
                    canPlay = bufferedSamples >= targetBufferSamples;
                }
                if (!canPlay) {
                    try { Thread.sleep(1); } catch (InterruptedException ignore) {}
                    continue;
                }

                // Writes chunks until the queue is empty, a write fails or at least two frames
                // have gone out, then returns to the gate; e.g. with a target of 11520, writing
                // 1920 samples from 12000 leaves 10080, so playback waits to refill.
                int writtenTotal = 0;
                while (running.get()) {
                    short[] chunk = null;
                    synchronized (lock) {
                        if (!playbackQueue.isEmpty()) chunk = playbackQueue.pollFirst();
                    }
                    if (chunk == null) break;
                    // A blocking write holds the thread until the track accepts the chunk or
                    // fails; the return value is what gets subtracted from bufferedSamples.
                    int written = track.write(chunk, 0, chunk.length, AudioTrack.WRITE_BLOCKING);
                    if (written <= 0) break;
                    writtenTotal += written;
                    synchronized (lock) {
                        // The clamp keeps the count at zero or above if drops and writes overlap.
                        bufferedSamples = Math.max(0, bufferedSamples - written);
                    }
                    if (writtenTotal >= frameSamples * 2) break;
                }
                // Sleeps only when nothing was written, so an idle queue doesn't spin.
                if (writtenTotal == 0) {
                    try { Thread.sleep(1); } catch (InterruptedException ignore) {}
                }
            }
        }, "NativeAudioPlayback");
        playbackThread.setPriority(Thread.MAX_PRIORITY);
        playbackThread.start();
    }

    /**
     * Registers at most once; while running, every device add or remove re-runs the Bluetooth
     * check, so routing follows headsets as they connect and disconnect.
     */
    private void tryRegisterAudioDeviceCallback(AudioManager am) {
        if (am == null) return;
        if (audioDeviceCallback != null) return;
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (!running.get()) return;
                if (audioManager != null) tryAutoSwitchToBluetooth(audioManager);
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (!running.get()) return;
                if (audioManager != null) tryAutoSwitchToBluetooth(audioManager);
            }
        };
        // If registration throws, the field is reset to null, so stop skips unregistering and a
        // later start may try again.
        try { am.registerAudioDeviceCallback(audioDeviceCallback, null); } catch (Throwable ignore) { audioDeviceCallback = null; }
    }

    /**
     * Any SCO, A2DP, BLE headset or BLE speaker output counts; if the device query throws, hasBt
     * stays false and the speaker is turned on.
     */
    private void tryAutoSwitchToBluetooth(AudioManager am) {
        if (am == null) return;
        boolean hasBt = false;
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (outs != null) {
                for (AudioDeviceInfo d : outs) {
                    if (d == null) continue;
                    int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                        hasBt = true; break;
                    }
                }
            }
        } catch (Throwable ignore) {}

        // Speakerphone only when no Bluetooth output is present
        try { am.setSpeakerphoneOn(!hasBt); } catch (Throwable ignore) {}
    }

    /**
     * The threads are joined before the recorder and track are released, so no loop is left
     * reading or writing a released object; a capture thread blocked in read delays the join until
     * that read returns. After a start that threw, running is false but stop still releases what
     * it made and restores what it saved.
     */
    public void stop() {
        if (!running.get() && !shouldRestoreAudioManager) return;
        running.set(false);
        if (captureThread != null) {
            try { captureThread.join(); } catch (InterruptedException ignore) {}
            captureThread = null;
        }
        if (playbackThread != null) {
            try { playbackThread.join(); } catch (InterruptedException ignore) {}
            playbackThread = null;
        }
        // The queues are emptied here, but bufferedSamples stays until the next start resets it.
        synchronized (lock) {
            captureQueue.clear();
            playbackQueue.clear();
        }
        if (record != null) {
            try { record.stop(); } catch (Exception ignore) {}
            try { record.release(); } catch (Exception ignore) {}
            record = null;
        }
        if (ns != null) {
            try { ns.release(); } catch (Exception ignore) {}
            ns = null;
        }
        if (agc != null) {
            try { agc.release(); } catch (Exception ignore) {}
            agc = null;
        }
        if (aec != null) {
            try { aec.release(); } catch (Exception ignore) {}
            aec = null;
        }
        if (track != null) {
            try { track.stop(); } catch (Exception ignore) {}
            try { track.release(); } catch (Exception ignore) {}
            track = null;
        }
        // Restores only what start saved: the device callback is unregistered first, then the
        // speakerphone and mode are set back and the audio focus is given up.
        if (audioManager != null && shouldRestoreAudioManager) {
            if (audioDeviceCallback != null) {
                try { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback); } catch (Throwable ignore) {}
                audioDeviceCallback = null;
            }
            try { audioManager.setSpeakerphoneOn(previousSpeakerphoneOn); } catch (Throwable ignore) {}
            try { audioManager.setMode(previousAudioMode); } catch (Throwable ignore) {}
            try {
                if (focusReq != null) audioManager.abandonAudioFocusRequest(focusReq);
                else audioManager.abandonAudioFocus(null);
            } catch (Throwable ignore) {}
            focusReq = null;
        }
        // Everything start acquired is cleared, so the next start gets them again from its own
        // context.
        audioManager = null;
        appContext = null;
        shouldRestoreAudioManager = false;
    }

    public int getSampleRate() { return sampleRate; }
    public int getFrameMs() { return frameMs; }
    public int getFrameSamples() { return frameSamples; }

    /**
     * Returns null when nothing is queued; otherwise the oldest captured array, holding 1 to
     * frameSamples samples.
     */
    public short[] dequeueCapture() {
        synchronized (lock) {
            if (captureQueue.isEmpty()) return null;
            return captureQueue.pollFirst();
        }
    }

    /**
     * Null or empty input is ignored; the array reference is queued as given, so the caller must
     * not reuse it afterwards.
     */
    public void enqueuePlayback(short[] pcm) {
        if (pcm == null || pcm.length == 0) return;
        synchronized (lock) {
            // Enforce cap: drop oldest until we have room
            while (!playbackQueue.isEmpty() && bufferedSamples + pcm.length > maxBufferSamples) {
                short[] dropped = playbackQueue.pollFirst();
                if (dropped != null) {
                    bufferedSamples = Math.max(0, bufferedSamples - dropped.length);
                    playbackDrops++;
                }
            }
            playbackQueue.addLast(pcm);
            bufferedSamples += pcm.length;
        }
    }

    public int getCaptureQueueSize() {
        synchronized (lock) {
            return captureQueue.size();
        }
    }

    public int getPlaybackQueueSize() {
        synchronized (lock) {
            return playbackQueue.size();
        }
    }

    /**
     * Reads the counter without taking lock.
     */
    public int getCaptureDrops() {
        return captureDrops;
    }

    public int getPlaybackDrops() {
        return playbackDrops;
    }

    public int getBufferedSamples() {
        synchronized (lock) {
            return bufferedSamples;
        }
    }

    /**
     * Returns 0 when there is no track and -1 if the query throws, so neither is mistaken for a
     * real play state.
     */
    public int getPlayState() {
        try { return track != null ? track.getPlayState() : 0; } catch (Throwable ignore) { return -1; }
    }

    public int getPlaybackHeadPosition() {
        try { return track != null ? track.getPlaybackHeadPosition() : 0; } catch (Throwable ignore) { return -1; }
    }

    /**
     * Same 0 and -1 convention, for the recorder.
     */
    public int getRecordState() {
        try { return record != null ? record.getRecordingState() : 0; } catch (Throwable ignore) { return -1; }
    }

    // Optional controls
    public void setJitterMs(int ms) {
        // Negative values clamp to 0, which makes the target zero so playback writes whenever
        // anything is queued; before the first start sampleRate is 0, so only jitterMs is stored
        // and start derives the thresholds.
        synchronized (lock) {
            jitterMs = Math.max(0, ms);
            if (sampleRate > 0) {
                targetBufferSamples = (sampleRate * jitterMs) / 1000;
                // A lower cap does not trim the queue now; the next enqueuePlayback call enforces
                // it.
                maxBufferSamples = targetBufferSamples + (sampleRate * 200 / 1000);
            }
        }
    }

    /**
     * The flag is stored for the next start; with a live recorder the effect is created on first
     * enable, and disabling only turns it off, since only stop releases it.
     */
    public void setNoiseSuppressionEnabled(boolean enabled) {
        this.nsEnabled = enabled;
        // Live-apply if recorder exists
        if (record != null) {
            int sessionId = record.getAudioSessionId();
            try {
                if (nsEnabled && NoiseSuppressor.isAvailable()) {
                    if (ns == null) {
                        ns = NoiseSuppressor.create(sessionId);
                    }
                    if (ns != null) ns.setEnabled(true);
                } else if (ns != null) {
                    ns.setEnabled(false);
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Same store-then-apply pattern as noise suppression, for automatic gain control on the
     * recorder's session.
     */
    public void setAutomaticGainControlEnabled(boolean enabled) {
        this.agcEnabled = enabled;
        if (record != null) {
            int sessionId = record.getAudioSessionId();
            try {
                if (agcEnabled && AutomaticGainControl.isAvailable()) {
                    if (agc == null) {
                        agc = AutomaticGainControl.create(sessionId);
                    }
                    if (agc != null) agc.setEnabled(true);
                } else if (agc != null) {
                    agc.setEnabled(false);
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Same pattern again for the echo canceler; errors are swallowed, leaving the effect in its
     * previous state.
     */
    public void setAcousticEchoCancelerEnabled(boolean enabled) {
        this.aecEnabled = enabled;
        if (record != null) {
            int sessionId = record.getAudioSessionId();
            try {
                if (aecEnabled && AcousticEchoCanceler.isAvailable()) {
                    if (aec == null) {
                        aec = AcousticEchoCanceler.create(sessionId);
                    }
                    if (aec != null) aec.setEnabled(true);
                } else if (aec != null) {
                    aec.setEnabled(false);
                }
            } catch (Throwable ignore) {}
        }
    }
}
