/*
 * Stand-in for Nokia's FullCanvas (Nokia UI API, which no registry serves): a MIDP 2.0 Canvas
 * in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands aren't refused, unlike Nokia's.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
