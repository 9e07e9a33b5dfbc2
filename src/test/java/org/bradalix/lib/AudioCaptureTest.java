package org.bradalix.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    @Test
    public void initAcceptsAUsableRateOnly() {
        assertTrue(new AudioCapture().init(16000, false));
        assertFalse(new AudioCapture().init(0, false));
    }
}
