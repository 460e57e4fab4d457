/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): the sticks and triggers, by
 * Android's axis numbers.
 */
package com.bda.controller;

import android.util.SparseArray;

public class MotionEvent
{
    private final SparseArray<Float> mAxes;

    public MotionEvent(SparseArray<Float> axes)
    {
        mAxes = axes;
    }

    public float getAxisValue(int axis)
    {
        return mAxes.get(axis, 0f);
    }
}
