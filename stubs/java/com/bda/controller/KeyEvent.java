/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): a button press or release, with
 * Android's key codes and actions.
 */
package com.bda.controller;

public class KeyEvent
{
    private final int mAction;
    private final int mKeyCode;

    public KeyEvent(int action, int keyCode)
    {
        mAction = action;
        mKeyCode = keyCode;
    }

    public int getAction()
    {
        return mAction;
    }

    public int getKeyCode()
    {
        return mKeyCode;
    }
}
