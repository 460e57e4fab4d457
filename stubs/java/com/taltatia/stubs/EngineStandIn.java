/*
 * Stand-in for the game's native engine, Java side: reads back what reached the engine stand-in
 * (stubs/engine/engine.c, built into libmortar.so) and plays the engine's own decisions.
 */
package com.taltatia.stubs;

import com.taltatia.mortar.NativeGameLib;

public class EngineStandIn
{
    static
    {
        NativeGameLib.TryLoadGameLibrary();
    }

    /**
     * Every call the engine received, oldest first, each as "Name(arg1, arg2, ...)".
     */
    public static String[] calls()
    {
        return nativeCalls();
    }

    /**
     * Forgets the calls and restores the engine's initial game state.
     */
    public static void reset()
    {
        nativeReset();
    }

    /**
     * The game asks to be restarted: the next gameRequestedRestart() answers true.
     */
    public static void requestRestart()
    {
        nativeRequestRestart();
    }

    private static native String[] nativeCalls();
    private static native void nativeReset();
    private static native void nativeRequestRestart();
}
