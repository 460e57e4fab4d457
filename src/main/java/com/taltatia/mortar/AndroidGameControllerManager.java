package com.taltatia.mortar;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the engine which game controllers (game pads and joysticks) are connected. Their buttons
 * reach the engine as key events through the activity, and their sticks through
 * MotionInputHandler. Nothing is reported before the game has initialised; onPostGameInit then
 * reports every controller already connected.
 */
public class AndroidGameControllerManager implements InputManager.InputDeviceListener
{
    private InputManager mInputManager = null;

    // Ids of the connected controllers the engine has been told about
    private List<Integer> mControllers = new ArrayList<Integer>();
    private boolean mGameInitialized = false;

    public AndroidGameControllerManager(MortarGameActivity activity)
    {
        mInputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    /**
     * Device changes are not heard while paused, so the list is brought up to date on resume.
     */
    public void onResume()
    {
        mInputManager.registerInputDeviceListener(this, null);
        UpdateControllers();
    }

    public void onPause()
    {
        mInputManager.unregisterInputDeviceListener(this);
    }

    public void onPostGameInit()
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            mGameInitialized = true;
            UpdateControllers();
        }
    }

    public void onInputDeviceAdded(int deviceId)
    {
        UpdateControllers();
    }

    public void onInputDeviceRemoved(int deviceId)
    {
        UpdateControllers();
    }

    public void onInputDeviceChanged(int deviceId)
    {
        UpdateControllers();
    }

    private static boolean IsGameController(InputDevice device)
    {
        int sources = (device != null) ? device.getSources() : 0;
        return ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }

    /**
     * Reports controllers that appeared or went since the last report.
     */
    private void UpdateControllers()
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            if (!mGameInitialized)
            {
                return;
            }

            List<Integer> connected = new ArrayList<Integer>();
            for (int deviceId : mInputManager.getInputDeviceIds())
            {
                if (IsGameController(mInputManager.getInputDevice(deviceId)))
                {
                    connected.add(deviceId);
                }
            }

            for (Integer deviceId : mControllers)
            {
                if (!connected.contains(deviceId))
                {
                    NativeGameLib.controllerConnected(deviceId, false);
                }
            }

            for (Integer deviceId : connected)
            {
                if (!mControllers.contains(deviceId))
                {
                    NativeGameLib.controllerConnected(deviceId, true);
                }
            }

            mControllers = connected;
        }
    }
}
