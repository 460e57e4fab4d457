package com.taltatia.mortar;

import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

/**
 * A MOGA controller, which reaches the device through the MOGA service rather than as an input
 * device. Once the game has initialised, the engine is told, under a device id of the
 * controller's own, when it connects or disconnects.
 */
public class MogaController implements ControllerListener
{
    // MOGA input has no InputDevice, so it is given an id no input device uses
    static final int MOGA_DEVICE_ID = -2;

    private Controller mController = null;

    private boolean mGameInitialized = false;
    private boolean mConnected = false;

    public MogaController(MortarGameActivity activity)
    {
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
