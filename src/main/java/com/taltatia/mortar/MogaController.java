package com.taltatia.mortar;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

/**
 * Input from a MOGA controller, which reaches the device through the MOGA service rather than as
 * an input device. Its buttons reach the engine as key events and its sticks and triggers as
 * motion, under a device id of their own; the engine is told when it connects or disconnects once
 * the game has initialised.
 */
public class MogaController implements ControllerListener
{
    // MOGA input has no InputDevice, so it is given an id no input device uses
    static final int MOGA_DEVICE_ID = -2;

    private static final int[] AXES = {
        MotionEvent.AXIS_X,
        MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z,
        MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_LTRIGGER,
        MotionEvent.AXIS_RTRIGGER
    };

    private MortarGameActivity mActivity = null;
    private Controller mController = null;

    private boolean mGameInitialized = false;
    private boolean mConnected = false;

    public MogaController(MortarGameActivity activity)
    {
        mActivity = activity;
        mController = Controller.getInstance(activity);
        mController.init();
        // Events arrive on the UI thread
        mController.setListener(this, new Handler());
    }

    public void onPause()
    {
        mController.onPause();
    }

    public void onResume()
    {
        mController.onResume();
    }

    public void onPostGameInit()
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            mGameInitialized = true;
            UpdateConnection(mController.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED);
        }
    }

    public void onKeyEvent(com.bda.controller.KeyEvent event)
    {
        // MOGA key codes are Android's, so the game reads them as it reads any key
        long now = SystemClock.uptimeMillis();
        mActivity.mView.RegisterKeyEvent(new KeyEvent(now, now, event.getAction(), event.getKeyCode(), 0, 0, MOGA_DEVICE_ID, 0));
    }

    public void onMotionEvent(com.bda.controller.MotionEvent event)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            for (int axis : AXES)
            {
                NativeGameLib.motionEvent(MOGA_DEVICE_ID, axis, event.getAxisValue(axis));
            }
        }
    }

    public void onStateEvent(StateEvent event)
    {
        if (event.getState() == Controller.STATE_CONNECTION)
        {
            UpdateConnection(event.getAction() == Controller.ACTION_CONNECTED);
        }
    }

    private void UpdateConnection(boolean connected)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            if (mGameInitialized && connected != mConnected)
            {
                mConnected = connected;
                NativeGameLib.controllerConnected(MOGA_DEVICE_ID, connected);
            }
        }
    }
}
