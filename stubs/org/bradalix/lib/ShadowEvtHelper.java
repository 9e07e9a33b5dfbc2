/*
 * Stands in for the game engine's native side: a Robolectric shadow of EvtHelper that builds each
 * message from the ints posted between begin and end and queues it for the example and the tests.
 */
package org.bradalix.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EvtHelper.class)
public class ShadowEvtHelper {
    public static final BlockingQueue<List<Integer>> posted = new LinkedBlockingQueue<>();
    private static List<Integer> message;

    @Implementation
    protected static synchronized void nativeBeginPostMsg() {
        message = new ArrayList<>();
    }

    @Implementation
    protected static synchronized void nativePostMsgInt(int value) {
        message.add(value);
    }

    @Implementation
    protected static synchronized void nativeEndPostMsg() {
        posted.add(message);
    }
}
