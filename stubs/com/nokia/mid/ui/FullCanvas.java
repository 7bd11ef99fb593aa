/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.FullCanvas), written for running
 * the game in MicroEmulator. Only what the game uses: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
