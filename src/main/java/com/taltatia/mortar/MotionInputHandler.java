package com.taltatia.mortar;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Passes generic motion from joysticks and game pads (sticks, hat and triggers) to the game.
 * Other generic motion, such as mouse hover and scroll, is dropped.
 */
public class MotionInputHandler
{
    private static final int[] AXES = {
        MotionEvent.AXIS_X,
        MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z,
        MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_HAT_X,
        MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER,
        MotionEvent.AXIS_RTRIGGER
    };

    public void onMotionEvent(MotionEvent event)
    {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0 || event.getActionMasked() != MotionEvent.ACTION_MOVE)
        {
            return;
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            for (int axis : AXES)
            {
                NativeGameLib.motionEvent(event.getDeviceId(), axis, event.getAxisValue(axis));
            }
        }
    }
}
