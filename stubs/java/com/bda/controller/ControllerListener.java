/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): what a controller reports.
 */
package com.bda.controller;

public interface ControllerListener
{
    void onStateEvent(StateEvent event);
}
