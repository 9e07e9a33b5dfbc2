/*
 * Drives AudioCapture under Robolectric with a simulated microphone and a shadowed engine queue:
 * each test initialises a capture, starts recording into a temporary folder, then checks the ints
 * the shadow queued and the WAV file written. The queue and the microphone are static, so setUp
 * resets both before every test. Tests that stop early sleep first so the recorder has produced
 * some data.
 */
package org.bradalix.lib;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEvtHelper.class)
public class AudioCaptureTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test method, so each test gets its own capture.
     */
    private final AudioCapture capture = new AudioCapture();

    @Before
    public void setUp() throws IOException {
        // The queue is static and outlives a test; unread messages would satisfy the next test's
        // poll.
        ShadowEvtHelper.posted.clear();
        // Silence by default; a test that needs known audio installs its own file after this.
        PcmFileMicrophone.install(null);
    }

    @Test
    public void initAcceptsAUsableRateOnly() {
        assertTrue(new AudioCapture().init(16000, false));
        assertFalse(new AudioCapture().init(0, false));
    }

    @Test
    public void recordingToTheCapWritesWhatTheMicrophoneHeardAndPostsCompletion() throws Exception {
        byte[] pcm = new byte[6000];
        // A fixed seed keeps the data repeatable; only 6000 of the 32000 expected bytes come from
        // it, and Arrays.copyOf pads with zeros just as the microphone pads with silence.
        new Random(1).nextBytes(pcm);
        File in = dir.newFile("in.raw");
        Files.write(in.toPath(), pcm);
        // Pointing the microphone at the file must happen before init, so the new recorder reads
        // from it.
        PcmFileMicrophone.install(in.getPath());
        File out = file("cap.wav");

        assertTrue(capture.init(16000, false));
        capture.startRecord(out.getPath(), 1);
        // poll returns null after 5 s, which fails the equality instead of hanging.
        assertEquals(List.of(2000, 4), ShadowEvtHelper.posted.poll(5, SECONDS));
        assertTrue(capture.stopRecord());

        // 16000 Hz mono for 1 + 999 ms is 32000 bytes, four whole reads of 8000.
        byte[] expected = Arrays.copyOf(pcm, 32000);
        assertArrayEquals(expected, wavData(out, 16000, 1));
    }

    @Test
    public void stopRecordFinishesAnEarlyRecordingAndRefusesWhenNothingRecords() throws Exception {
        File out = file("early.wav");
        capture.init(16000, false);
        // Before any startRecord there is nothing to stop.
        assertFalse(capture.stopRecord());

        capture.startRecord(out.getPath(), 5000);
        Thread.sleep(300);
        assertTrue(capture.stopRecord());
        int dataSize = wavData(out, 16000, 1).length;
        // At 32000 bytes per second, 300 ms is about 9600 bytes, well under the 32000 a full
        // second would give.
        assertTrue(dataSize > 0 && dataSize < 32000);
        assertTrue(ShadowEvtHelper.posted.isEmpty());
        assertFalse(capture.stopRecord());
    }

    @Test
    public void aLongRecordingAt44100HzDoesNotEndAtItsFirstRead() throws Exception {
        File out = file("long.wav");
        capture.init(44100, false);
        capture.startRecord(out.getPath(), 30000);
        // A 30 s recording must post nothing in its first second.
        assertNull(ShadowEvtHelper.posted.poll(1, SECONDS));
        assertTrue(capture.stopRecord());
        int oneRead = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // More data than one minimum-sized buffer proves the worker kept reading past its first
        // read.
        assertTrue(wavData(out, 44100, 1).length > oneRead);
    }

    @Test
    public void aFailedRecordingPostsFailureAndStopRecordReturnsFalse() throws Exception {
        capture.init(16000, false);
        // The folder "missing" is never created, so the output file cannot be opened.
        capture.startRecord(file("missing/rec.wav").getPath(), 1000);
        assertEquals(List.of(2000, 3), ShadowEvtHelper.posted.poll(5, SECONDS));
        assertFalse(capture.stopRecord());

        // With no recorder left, startRecording fails while the worker holds the lock.
        capture.uninit();
        capture.startRecord(file("rec.wav").getPath(), 1000);
        assertEquals(List.of(2000, 3), ShadowEvtHelper.posted.poll(5, SECONDS));
        // Running stopRecord on another thread with a timeout turns a deadlock into a failure
        // rather than a hung test.
        assertFalse(CompletableFuture.supplyAsync(capture::stopRecord).get(5, SECONDS));
    }

    @Test
    public void uninitAndARestartFinishTheRecordingUnderWay() throws Exception {
        File first = file("first.wav");
        File second = file("second.wav");
        capture.init(16000, false);
        capture.startRecord(first.getPath(), 5000);
        Thread.sleep(300);
        // Starting again while recording must leave the first file a finished WAV.
        capture.startRecord(second.getPath(), 5000);
        assertTrue(wavData(first, 16000, 1).length > 0);

        Thread.sleep(300);
        capture.uninit();
        assertTrue(wavData(second, 16000, 1).length > 0);
        assertFalse(capture.stopRecord());
    }

    /**
     * Only builds the path; the file is not created.
     */
    private File file(String name) {
        return new File(dir.getRoot(), name);
    }

    /** Checks the 44-byte header of a finished WAV file against its length and returns its data. */
    private static byte[] wavData(File file, int rate, int channels) throws IOException {
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, US_ASCII));
        // The RIFF size counts everything after its first 8 bytes, e.g. 32044 bytes give 32036.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(channels, header.getShort(22));
        assertEquals(rate, header.getInt(24));
        assertEquals(rate * channels * 2, header.getInt(28));
        assertEquals(channels * 2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, US_ASCII));
        assertEquals(wav.length - 44, header.getInt(40));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }
}
