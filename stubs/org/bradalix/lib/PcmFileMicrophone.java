/*
 * Stands in for the device's microphone: feeds AudioRecord reads from a raw 16-bit little-endian
 * PCM file, then silence (silence only when no file is given), each read taking as long as the
 * microphone would need to hear it, or ending with what was heard when the recorder stops.
 */
package org.bradalix.lib;

import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

public class PcmFileMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final InputStream in;
    private final AudioRecord record;
    private final int frameSize;

    private PcmFileMicrophone(InputStream in, AudioRecord record) {
        this.in = in;
        this.record = record;
        frameSize = record.getChannelCount() * 2;
    }

    /** Installs the microphone for every AudioRecord; path may be null for silence. */
    public static void install(String path) throws IOException {
        InputStream in = path == null ? InputStream.nullInputStream() : new FileInputStream(path);
        // The provider is asked on every read, so each recorder keeps its one source.
        Map<AudioRecord, PcmFileMicrophone> sources = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(
                record -> sources.computeIfAbsent(record, r -> new PcmFileMicrophone(in, r)));
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        long start = System.nanoTime();
        int heard = 0;
        try {
            while (heard < size && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Thread.sleep(1);
                long frames = (System.nanoTime() - start) * record.getSampleRate() / 1_000_000_000L;
                heard = (int) Math.min(size, frames * frameSize);
            }
            int n = in.readNBytes(data, offset, heard);
            Arrays.fill(data, offset + n, offset + heard, (byte) 0);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return heard;
    }
}
