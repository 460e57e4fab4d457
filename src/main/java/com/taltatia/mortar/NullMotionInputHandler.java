package com.taltatia.mortar;

import android.view.MotionEvent;

/**
 * Used when MotionInputHandler can't be created on this device: generic motion is dropped.
 */
public class NullMotionInputHandler extends MotionInputHandler
{
    @Override
    public void onMotionEvent(MotionEvent event)
    {
    }
}
