/*
 * Plays the engine's part: records through AudioCapture as the engine does and prints what the
 * engine would see. Run by `mvn -q test -Dtest=RecordExample` with -Dout, -Drate, -Dstereo, -Dms
 * and optionally -Din (a raw PCM file for the microphone) and -DstopAfter (ms); see README.md.
 */
package org.bradalix.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEvtHelper.class)
public class RecordExample {
    @Test
    public void record() throws Exception {
        String out = System.getProperty("out");
        int ms = Integer.getInteger("ms");
        Long stopAfter = Long.getLong("stopAfter");
        PcmFileMicrophone.install(System.getProperty("in"));

        AudioCapture capture = new AudioCapture();
        boolean ready = capture.init(Integer.getInteger("rate"), Boolean.getBoolean("stereo"));
        System.out.println("init: " + ready);
        if (!ready)
            return;

        capture.startRecord(out, ms);
        List<List<Integer>> seen = new ArrayList<>();
        if (stopAfter != null) {
            Thread.sleep(stopAfter);
        } else {
            List<Integer> message = ShadowEvtHelper.posted.poll(ms + 5000L, TimeUnit.MILLISECONDS);
            if (message != null)
                seen.add(message);
        }
        boolean stopped = capture.stopRecord();
        ShadowEvtHelper.posted.drainTo(seen);
        for (List<Integer> message : seen)
            System.out.println("posted: " + message);
        System.out.println("stopRecord: " + stopped);
        capture.uninit();
        System.out.println("size: " + new File(out).length());
    }
}
