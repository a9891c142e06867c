/*
 * Stand-in for Nokia's DirectGraphics (Nokia UI API, which no registry serves): drawing with a
 * manipulation, of which the game uses the mirrors.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage; Nokia's interface has more methods.
 */
public interface DirectGraphics {

	/**
	 * Draws the whole image with a manipulation: 8192 mirrors it horizontally, 16384 vertically,
	 * 24576 both.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
