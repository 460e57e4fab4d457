package com.taltatia.mortar;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view the game renders into, as the activity, the soft keyboard and the support calls see it.
 */
public interface IMortarGameView
{
    void forceLayout();

    SurfaceHolder getHolder();

    /**
     * Runs the event on the rendering thread.
     */
    void queueEvent(Runnable r);

    /**
     * Tells the view the size its surface renders at, so that touch positions are given in that
     * size.
     */
    void UpdateScreenSize(int width, int height);

    View getSurfaceView();

    /**
     * Queues the key for the game; it is delivered on the next frame.
     */
    void RegisterKeyEvent(KeyEvent event);

    void onPause();

    void onResume();

    TouchInputHandler getTouchInputHandler();

    /**
     * The view's touch handling, told when the window's focus changes.
     */
    interface TouchInputHandler
    {
        void onFocusRetrieved();

        void onFocusLost();
    }
}
