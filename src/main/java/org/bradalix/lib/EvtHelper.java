/*
 * Posts messages, built of ints, to the native game engine that hosts the library: begin a
 * message, add ints to it, then end (post) it. The engine implements these through JNI.
 */
package org.bradalix.lib;

public class EvtHelper {
    public static native void nativeBeginPostMsg();

    public static native void nativePostMsgInt(int value);

    public static native void nativeEndPostMsg();
}
