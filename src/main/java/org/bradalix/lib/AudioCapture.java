/*
 * Records microphone PCM audio into a WAV file on a background thread. init configures an
 * AudioRecord for 16-bit mono or stereo at the given rate, and startRecord spawns a worker that
 * streams raw samples to the file after a 44-byte placeholder, then rewrites that placeholder with
 * a real RIFF header. The worker and stopRecord share threadState, the stopRequested flag and a
 * lock around starting and stopping the recorder. stopRecord waits until the worker leaves states
 * 2 and 3, and uninit stops and then releases the recorder, so init must come before either start
 * or uninit.
 */
package org.bradalix.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public class AudioCapture {
    private AudioRecord recorder;

    private volatile int threadState;
    private int bufferSize;
    private volatile boolean recording = false;
    private volatile boolean stopRequested = false;

    private ReentrantLock lock;

    private int sampleRate;
    private int channels;
    private int durationMs;

    /**
     * Returns false if building the recorder throws, leaving recorder unset; threadState 0 marks
     * an initialized but never-started capture.
     */
    public boolean init(int inFreq, boolean multi) {


        try {
            threadState = 0;

            sampleRate = inFreq;
            channels = multi ? 2 : 1;
            int chanCfg = multi ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;


            // The minimum buffer size is used both as the recorder's buffer and as the worker's
            // read chunk size.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, chanCfg,
                    AudioFormat.ENCODING_PCM_16BIT);

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, chanCfg,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        } catch (Exception | Error e) {
            Log.e("xgame-log", e.toString());
            Log.e("xgame-log", "AudioCapture.init 失败！");
            return false;
        }

        return true;
    }

    public boolean startRecord(final String filePath, int duration) {

        // Starting while already recording first stops the earlier capture, which blocks until its
        // worker thread has finished.
        if (recording)
            stopRecord();

        stopRequested = false;
        recording = true;
        threadState = 2;
        durationMs = duration;

        // The cap is the duration plus 999 ms of 16-bit samples; for example, 16000 Hz mono with
        // 3000 ms gives 16000*2*3999/1000 = 127968 bytes.
        long maxSize = (sampleRate * 2L * ((1000 - 1) + duration) / 1000) * channels;
        // A fresh lock per recording makes the worker's startRecording and both stop paths take
        // turns on the recorder.
        lock = new ReentrantLock(false);

        new Thread(new Runnable() {
            public void run() {
                File file = new File(filePath);
                if (file.exists())
                    file.delete();

                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    // The zero bytes reserve room for the header, whose sizes are only known after
                    // capture ends.
                    byte[] header = new byte[44];
                    os.write(header, 0, 44);

                    byte[] buffer = new byte[bufferSize];

                    long readBytes = 0;
                    boolean isEnd = false;

                    lock.lock();
                    threadState = 3;

                    try {
                        recorder.startRecording();
                    } finally {
                        lock.unlock();
                    }

                    while (!stopRequested) {
                        int ret = recorder.read(buffer, 0, bufferSize);
                        // Empty or error reads are skipped, so the loop ends only on a stop
                        // request or the size cap.
                        if (ret <= 0) continue;

                        readBytes += ret;
                        os.write(buffer, 0, ret);

                        // Hitting the cap ends capture on its own; isEnd later decides whether
                        // completion is reported.
                        if (readBytes >= maxSize) {
                            isEnd = true;

                            lock.lock();
                            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                                recorder.stop();
                            lock.unlock();

                            break;
                        }
                    }

                    lock.lock();
                    // The state check avoids stopping a recorder that stopRecord or the cap branch
                    // already stopped.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                        recorder.stop();
                    lock.unlock();

                    os.close();

                    // For example, 44100 Hz stereo gives 44100*16*2/8 = 176400 bytes per second;
                    // the RIFF size is the data plus the 36 header bytes after it.
                    long byteRate = sampleRate * 16 * channels / 8;
                    long totalSize = 36 + readBytes;

                    RandomAccessFile f = new RandomAccessFile(file, "rw");
                    f.seek(0);
                    writeWaveFileHeader(f, readBytes, totalSize, sampleRate, channels, byteRate);
                    f.close();

                    threadState = 5;

                    // Completion is posted only when the cap ended capture and no stop was
                    // requested in the meantime.
                    if (isEnd && !stopRequested) {
                        EvtHelper.nativeBeginPostMsg();
                        EvtHelper.nativePostMsgInt(2000);
                        EvtHelper.nativePostMsgInt(4);
                        EvtHelper.nativeEndPostMsg();
                    }

                } catch (Exception | Error e) {
                    Log.e("xgame-log", "音频录制出错 " + e.toString());
                    try {
                        if (os != null)
                            os.close();
                    } catch (IOException ignored) {
                    }
                    // State 4 makes a waiting stopRecord return false.
                    threadState = 4;
                    EvtHelper.nativeBeginPostMsg();
                    EvtHelper.nativePostMsgInt(2000);
                    EvtHelper.nativePostMsgInt(3);
                    EvtHelper.nativeEndPostMsg();
                }


            }
        }).start();

        return true;
    }

    public boolean stopRecord() {
        if (!recording)
            return false;

        Log.d("xgame-log", "stopRecord mThreadState=" + threadState);
        recording = false;

        // A recording flag with state 0 means no worker was started, so there is nothing to wait
        // for.
        if (threadState == 0)
            return false;

        stopRequested = true;

        lock.lock();
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                recorder.stop();
        } catch (Exception | Error e) {
            Log.e("xgame-log", "mRecord.stop 出错 " + e.toString());
        }
        lock.unlock();

        // Polls every millisecond until the worker has written the header (state 5) or failed
        // (state 4).
        while (threadState == 3 || threadState == 2) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        Log.d("xgame-log", "stopRecord end mThreadState=" + threadState);

        return threadState != 4;
    }

    public void uninit() {
        stopRecord();

        try {
            recorder.release();
            recorder = null;
        } catch (Exception | Error e) {
            Log.e("xgame-log", e.toString());
        }
    }

    /**
     * Builds the standard 44-byte little-endian PCM WAV header: fmt chunk size 16, format 1, block
     * align of channels*2 and 16 bits per sample.
     */
    private void writeWaveFileHeader(RandomAccessFile out, long totalAudioLen,
                                     long totalDataLen, long longSampleRate, int channels,
                                     long byteRate) throws IOException {

        byte[] header = {'R', 'I', 'F', 'F', (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff), (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff), 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0,
                0, 0, 1, 0, (byte) channels, 0, (byte) (longSampleRate & 0xff),
                (byte) ((longSampleRate >> 8) & 0xff), (byte) ((longSampleRate >> 16) & 0xff),
                (byte) ((longSampleRate >> 24) & 0xff), (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff), (byte) (channels * 16 / 8), 0, 16, 0, 'd', 'a', 't', 'a',
                (byte) (totalAudioLen & 0xff), (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff), (byte) ((totalAudioLen >> 24) & 0xff)};

        out.write(header, 0, 44);
    }

}
