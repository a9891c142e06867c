/*
 * Stand-in for Nokia's DirectUtils (Nokia UI API, which no registry serves): hands out a
 * DirectGraphics that mirrors through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 8192:
					transform = Sprite.TRANS_MIRROR;
					break;
				case 16384:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 24576:
					transform = Sprite.TRANS_ROT180;
					break;
				// Rotations draw unturned here, unlike Nokia's.
				default:
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
