/*
 * Carries one TextPanel entry: a label with a font, an optional color and an x offset, or, when no
 * font is set, an icon name in text. endsLine tells painting and measuring whether to move down
 * after it.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.gui.TextRenderer;

class TextSegment {
	String text;
	String label;
	TextRenderer font;
	int color = -1;
	int offsetX;
	boolean endsLine;
	private final TextPanel owner;

	TextSegment(TextPanel owner, String label, TextRenderer font, int offsetX, boolean endsLine) {
		this.owner = owner;
		this.label = label;
		this.font = font;
		this.offsetX = offsetX;
		this.endsLine = endsLine;
	}

	TextSegment(TextPanel owner, String label, TextRenderer font, int color, int offsetX, boolean endsLine) {
		this.owner = owner;
		this.label = label;
		this.font = font;
		this.color = color;
		this.offsetX = offsetX;
		this.endsLine = endsLine;
	}

	TextSegment(TextPanel owner, String text, int offsetX) {
		this.owner = owner;
		this.text = text;
		this.offsetX = offsetX;
		this.endsLine = false;
	}

	public void release() {
		// With label and font gone, paintLines draws nothing for a label segment.
		this.label = null;
		this.font = null;
	}
}
