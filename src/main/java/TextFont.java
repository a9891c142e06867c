/*
 * Bitmap font built from sprite entries. Slot i (character code minus 32) uses entry base + i,
 * plus a second layer at base + i + 224. The constructor precomputes advance widths from the given
 * SpriteMap. drawString draws both layers of each glyph through ScriptInterpreter.spriteMap and
 * advances by those widths.
 */
import javax.microedition.lcdui.Graphics;

final class TextFont {

	byte[] widths;
	private int baseIndex;

	TextFont(SpriteMap sprites, int base) {
		this.baseIndex = base;
		this.widths = new byte[224];

		for (int i = 1; i < 224; ++i) {

			int targetIndex = i + base;

			int left1 = sprites.getXOffset(targetIndex);
			int left2 = sprites.getXOffset(targetIndex + 224);
			int right1 = left1 + sprites.getFrameWidth(targetIndex);
			int right2 = left2 + sprites.getFrameWidth(targetIndex + 224);

			// When the second layer has width, the advance spans both layers. Left offsets 0 and
			// -2 with right edges 6 and 5 give 8 plus bias.
			if (left2 != right2) {
				int minLeft = left1 < left2 ? left1 : left2;
				int maxRight = right1 > right2 ? right1 : right2;
				this.widths[i] = (byte) (maxRight - minLeft + GameEngine.bias);
			} else {
				this.widths[i] = (byte) (right1 - left1 + GameEngine.bias);
			}
		}

		// Slot 0, used for control characters, and slot 128 get two thirds of slot 33 ('A') plus
		// bias again; a stored 9 gives 6 plus bias.
		this.widths[0] = (byte) ((this.widths[33] << 1) / 3 + GameEngine.bias);
		this.widths[128] = this.widths[0];
	}

	final int charIndex(int c) {
		int ascii = c & 255;
		int index;
		if (ascii < 32) {
			index = 0;
		} else {
			index = ascii - 32;
		}
		return index;
	}

	/**
	 * Stops at len or a zero byte and returns the end x. Slot 124 is skipped; fixedWidth advances
	 * every glyph by slot 16's width.
	 */
	final int drawString(Graphics g, byte[] text, int offset, int len, int startX, int startY, boolean fixedWidth) {

		byte charSpacing = GameEngine.charSpacing;

		int charVal = text[offset] & 255;
		int charIndex = this.charIndex(charVal);

		int firstX;
		// firstX is the leftmost layer offset of the first glyph, so subtracting it puts that
		// glyph's left edge at startX. A control character borrows the first layer of 'A'.
		if (charIndex == 0) {
			firstX = ScriptInterpreter.spriteMap.getXOffset(this.baseIndex + this.charIndex('A'));
		} else {
			charIndex = this.baseIndex + charIndex;
			int x1 = ScriptInterpreter.spriteMap.getXOffset(charIndex);
			int x2 = ScriptInterpreter.spriteMap.getXOffset(charIndex + 224);
			firstX = x1 < x2 ? x1 : x2;
		}

		int drawOffset = -firstX;
		int end = offset + len;

		for (int k = offset; k < end && text[k] != 0; ++k) {
			int slot = charIndex(text[k]);
			if (slot != 124) {
				int spriteIndex = slot + this.baseIndex;

				if (ScriptInterpreter.spriteMap.getFrameWidth(spriteIndex) != 0) {
					ScriptInterpreter.spriteMap.draw(g, spriteIndex, startX + drawOffset, startY, false);
					ScriptInterpreter.spriteMap.draw(g, spriteIndex + 224, startX + drawOffset, startY, false);
				}

				startX += (fixedWidth ? this.widths[16] : this.widths[slot]) + charSpacing;
			}
		}

		return startX;
	}

	final int charWidth(int c) {
		return this.widths[this.charIndex(c)] + GameEngine.charSpacing;
	}

	final int getLineHeight() {
		// One and a quarter times the height of 'A': a height of 8 gives 10.
		return ScriptInterpreter.spriteMap.getFrameHeight(this.baseIndex + 65 - 32) * 10 >> 3;
	}
}
