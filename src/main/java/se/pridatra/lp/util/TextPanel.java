/*
 * Builds a vertical list of display items, wraps plain strings to a fixed pixel width, and paints
 * the items top to bottom. Items can also be styled or offset segments, spacing, images, and
 * distances to destinations, points and traffic messages. Plain default-style strings keep the
 * panel simple, so paint draws only the visible lines at a fixed height; any other item clears
 * simple and routes painting through paintLines. measureHeight repeats the vertical steps of
 * paintLines item by item, so the two must change together. Strings beginning with @ act as
 * warning and separator markers while their flags are set.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;

public class TextPanel {
	/**
	 * Holds String, TextSegment, Integer spacing, Image, Destination, GeoPoint and TrafficMessage
	 * entries; painting and measuring dispatch on type.
	 */
	protected Vector lines = new Vector();
	public TextRenderer style = null;
	private int width = 0;
	public boolean centered = false;
	/**
	 * Stays true only while every entry is a plain String drawn with style at its line height;
	 * paint relies on that to index lines directly.
	 */
	public boolean simple = true;
	public boolean warning = false;
	public boolean separators = false;
	public boolean small = false;
	public boolean rightAligned = false;

	public TextPanel(TextRenderer style, int width) {
		this.style = style;
		this.width = width;
	}

	public TextPanel(String text, TextRenderer style, int width) {
		this.style = style;
		this.width = width;
		addText(text);
	}

	public int getWidth() {
		return this.width;
	}

	public void addTruncated(String text) {
		// Truncated rather than wrapped and kept as a plain String, so simple is unaffected.
		this.lines.addElement(this.style.truncateToWidth(text, this.width));
	}

	public void addSegment(String text, TextRenderer renderer, int x, boolean endsLine) {
		this.simple = false;
		// Truncation allows only the width right of x; endsLine decides whether painting moves
		// down after this segment.
		this.lines.addElement(new TextSegment(this, renderer.truncateToWidth(text, this.width - x), renderer, x, endsLine));
	}

	public void addDestination(Destination destination) {
		this.simple = false;
		this.lines.addElement(destination);
	}

	public void addPosition(GeoPoint point) {
		this.simple = false;
		this.lines.addElement(point);
	}

	public void addText(String text) {
		wrapText(text, null, -1, 0);
	}

	public void addText(String text, int x) {
		wrapText(text, null, -1, x);
	}

	public Rect wrapText(String text, TextRenderer renderer) {
		return wrapText(text, renderer, -1, 0);
	}

	public Rect wrapText(String text, TextRenderer renderer, int color, int x) {
		// Heights before and after the additions give the returned Rect's top and height.
		int startY = measureHeight();
		int startCount = this.lines.size();
		int textStart = 0;
		boolean firstLine = true;
		int realWidth = this.width - x;
		while (true) {
			int newLine = text.indexOf('\n', textStart);
			if (newLine == -1) break;
			addWrapped(text.substring(textStart, newLine), realWidth, firstLine, renderer, color, x);
			firstLine = false;
			textStart = newLine + 1;
		}
		// Each newline-separated part is wrapped on its own; only the first part counts as
		// firstLine, which suppresses the spacing before a bold heading.
		if (textStart == 0) {
			addWrapped(text, realWidth, firstLine, renderer, color, x);
		} else {
			addWrapped(text.substring(textStart), realWidth, firstLine, renderer, color, x);
		}
		int newCount = this.lines.size();
		int endY = measureHeight();
		int w = realWidth;
		// When the text became exactly one entry, the width shrinks to that entry's measured width
		// plus 21.
		if (newCount - 1 == startCount) {
			String last = lines.lastElement() instanceof TextSegment ? ((TextSegment)lines.lastElement()).label : (String)lines.lastElement();
			w = 21 + (renderer == null ? this.style : renderer).measureWidth(last);
		}
		return new Rect(0, startY, w, endY - startY);
	}

	public void addSpacing(int space) {
		// Integer entries are raw pixel gaps added to y when painted and measured.
		this.lines.addElement(new Integer(space));
		this.simple = false;
	}

	public void addImage(Image image) {
		if (image != null) {
			// Images add no height in paintLines or measureHeight, so later content overlaps them
			// unless spacing is added.
			this.lines.addElement(image);
		}
		this.simple = false;
	}

	public void addMessage(TrafficMessage message) {
		this.lines.addElement(message);
		this.simple = false;
	}

	public void addCentered(String text, int x) {
		this.centered = true;
		this.simple = false;
		// Icon segment: it has no font, so paintLines draws text as an icon at offset x and does
		// not advance a line.
		this.lines.addElement(new TextSegment(this, text, x));
	}

	public void addWarning(String text) {
		// The @ marker only draws as a warning while warning is set; if the text wraps, only the
		// first line carries it.
		addText("@" + text);
		this.simple = false;
		this.warning = true;
	}

	public void addSeparator() {
		// Marker that paintLines turns into a 7-pixel rule; it is tested before the warning check,
		// so it is never drawn as a warning.
		addText("@SEPARATOR");
		this.simple = false;
		this.separators = true;
	}

	private void addLabel(String text, TextRenderer renderer, int color, int x) {
		// Only default style, zero offset and no color give a plain String; anything else becomes
		// a TextSegment and clears simple.
		if (renderer == null && x == 0 && color == -1) {
			this.lines.addElement(text);
		} else {
			this.simple = false;
			this.lines.addElement(new TextSegment(this, text, renderer == null ? this.style : renderer, color, x, true));
		}
	}

	private void addWrapped(String text, int realWidth, boolean firstLine, TextRenderer renderer, int color, int x) {
		TextRenderer f = renderer == null ? this.style : renderer;
		// Assumes a matching four-character closing tag; the text is drawn in the bold font and
		// palette color 4, with half a line of space before any line but the first.
		if (text.startsWith("<b>")) {
			if (!firstLine) addSpacing(f.lineHeight / 2);
			renderer = WidgetScreen.boldFont;
			f = renderer;
			text = text.substring(3, text.length() - 4);
			color = Palette.colors[4];
		}
		if (f.measureWidth(text) <= realWidth) {
			addLabel(text, renderer, color, x);
			return;
		}
		int n = text.length();
		boolean isUrl = text.indexOf("http://") > -1;
		int start = 0;
		String last = null;
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			boolean lastChar = (i == n - 1);
			boolean group = (c == '/' && !isUrl || c == '-' || c == '\\' || c == ';');
			boolean space = c == ' ';
			if (space || lastChar || group) {
				String chunk = text.substring(start, space ? i : i + 1);
				if (f.measureWidth(chunk) <= realWidth) {
					last = chunk;
					continue;
				}
				if (last == null) {
					// no earlier break point fits, so split the word with a hyphen
					String hyphenated = null;
					int nc = chunk.length();
					StringBuffer sb = new StringBuffer(nc);
					for (int ci = 0; ci < nc; ci++) {
						sb.append(chunk.charAt(ci));
						String test = sb.toString() + '-';
						// Grows the prefix until it plus a hyphen overflows, emits the last
						// fitting hyphenated prefix, and advances start by the ci characters it
						// covered.
						if (f.measureWidth(test) > realWidth) {
							addLabel(hyphenated, renderer, color, x);
							start += ci;
							i--;
							break;
						}
						hyphenated = test;
					}
					continue;
				}
				addLabel(last, renderer, color, x);
				start += last.length();
				if (text.charAt(start) == ' ') {
					start++;
				}
				last = null;
				i--;
			}
		}
		addLabel(text.substring(start), renderer, color, x);
	}

	public int paintLines(Graphics g, int left, int top) {
		int h = this.style.lineHeight;
		int n = this.lines.size();
		int y = top;
		int x = left;
		if (this.centered) x += 21;
		// mx is the center for warnings, small text and centered images; ly offsets icons by (h -
		// 16) / 2 - 2, for example 0 when h is 20.
		int mx = left + (this.width + (this.centered ? 21 : 0)) / 2;
		int ly = (h - 16) / 2 - 2;
		for (int i = 0; i < n; i++) {
			Object o = this.lines.elementAt(i);
			if (o instanceof String) {
				String text = (String)o;
				if (this.separators && text.equals("@SEPARATOR")) {
					if (this.centered) {
						g.drawLine(left + 21, y + 2, left + this.width, y + 2);
					} else {
						g.drawLine(left + 20, y + 2, left + this.width - 20, y + 2);
					}
					y += 7;
				} else if (this.warning && text.startsWith("@")) { // centered warning
					Image si = MathUtil.loadImage("/largeSpeedWarning.png");
					int sd = si.getHeight();
					int off = MathUtil.fontHeight(3) - 13;
					g.drawImage(si, mx, y, Graphics.TOP | Graphics.HCENTER);
					MathUtil.drawText(g, text.substring(1), mx, y + (sd - off) / 2, 3, true);
					y += sd + 5;
				} else {
					if (text.length() == 0) {
						y += h / 2;
					} else {
						if (this.small) {
							this.style.drawCenteredTop(g, text, mx, y);
						} else {
							this.style.drawText(g, text, x, y);
						}
						y += h;
					}
				}
			} else {
				if (o instanceof Integer) {
					y += ((Integer)o).intValue();
				} else if (o instanceof TextSegment) {
					TextSegment tc = (TextSegment)o;
					if (tc.font == null && tc.text != null) {
						MathUtil.drawIcon(g, left + tc.offsetX, y + ly, tc.text, 0);
					} else if (tc.font != null && tc.label != null) {
						int oldColor = 0;
						if (tc.color != -1) {
							// The color is swapped only for segments that set one, and restored
							// after drawing.
							oldColor = g.getColor();
							g.setColor(tc.color);
						}
						if (this.small) {
							tc.font.drawCenteredTop(g, tc.label, mx, y);
						} else {
							tc.font.drawText(g, tc.label, x + tc.offsetX, y);
						}
						if (tc.color != -1) {
							g.setColor(oldColor);
						}
						// Only segments that end a line advance it; others draw on the same row as the
						// next item.
						if (tc.endsLine) y += tc.font.lineHeight;
					}
				} else if (o instanceof Image) {
					if (this.rightAligned) {
						g.drawImage((Image)o, mx, y, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage((Image)o, left, y, 0);
					}
				} else if (o instanceof Destination) {
					Destination d = (Destination)o;
					String distance = MathUtil.formatDistanceUnits(d.getDistance(), false);
					WidgetScreen.textFont.drawText(g, distance, left + 21 + 10 + 5, y);
					y += WidgetScreen.textFont.lineHeight;
				} else if (o instanceof GeoPoint) {
					// The distance from the tracker's last position is recomputed on every paint,
					// so it follows movement.
					String distance = MathUtil.formatDistanceUnits(Lightpilot.gpsTracker.lastPosition.distanceTo((GeoPoint)o), false);
					WidgetScreen.textFont.drawText(g, distance, left + 21 + 10 + 5, y);
					y += WidgetScreen.textFont.lineHeight;
				} else if (o instanceof TrafficMessage) {
					TrafficMessage trm = (TrafficMessage)o;
					String distance = trm.getDistanceText();
					WidgetScreen.textFont.drawText(g, distance, left + 21 + 10, y);
					y += WidgetScreen.textFont.lineHeight;
				}
			}
		}
		// Returns the drawn height, which measureHeight must reproduce without drawing.
		return y - top;
	}

	public void paint(Graphics g, int left, int top, int offset, int height) {
		if (this.simple) {
			int h = this.style.lineHeight;
			int n = this.lines.size();
			int top2 = offset / h;
			int bottom = Math.min(n, top2 + height / h + 2);
			int yy = top - offset + top2 * h;
			for (int i = top2; i < bottom; i++) {
				this.style.drawText(g, (String)this.lines.elementAt(i), left, yy);
				yy += h;
			}
		} else {
			// Content that is not simple is drawn in full, shifted up by offset.
			paintLines(g, left, top - offset);
		}
	}

	public int count() {
		return this.lines.size();
	}

	public Object getItem(int index) {
		return this.lines.elementAt(index);
	}

	public int measureHeight() {
		int height = 0;
		int h = this.style.lineHeight;
		int n = this.lines.size();
		if (this.simple) {
			height = n * h;
		} else {
			for (int i = 0; i < n; i++) {
				Object o = this.lines.elementAt(i);
				if (o instanceof String) {
					String text = (String)o;
					if (this.separators && text.equals("@SEPARATOR")) {
						height += 7;
					} else if (this.warning && text.startsWith("@")) { // centered warning
						// Loads the same warning image, so the height matches what paintLines
						// adds.
						height += MathUtil.loadImage("/largeSpeedWarning.png").getHeight() + 5;
					} else if (text.length() == 0) {
						height += h / 2;
					} else {
						height += h;
					}
				} else {
					if (o instanceof Integer) {
						height += ((Integer)o).intValue();
					} else if (o instanceof TextSegment) {
						TextSegment f = (TextSegment)o;
						if (f.endsLine) height += f.font.lineHeight;
					} else if (o instanceof GeoPoint) {
						height += WidgetScreen.textFont.lineHeight;
					} else if (o instanceof Destination) {
						height += WidgetScreen.textFont.lineHeight;
					} else if (o instanceof TrafficMessage) {
						height += WidgetScreen.textFont.lineHeight;
					}
				}
			}
		}
		return height;
	}

	public int maxLineWidth() {
		int maxWidth = 0;
		for (int i = 0; i < this.lines.size(); i++) {
			Object o = this.lines.elementAt(i);
			if (o instanceof String) {
				String s = (String)o;
				// Only plain strings count, measured with style; segments and other entries are
				// ignored.
				int currentWidth = style.measureWidth(s);
				if (currentWidth > maxWidth) maxWidth = currentWidth;
			}
		}
		return maxWidth;
	}

	public void clear() { // to help gc
		// Afterwards lines is null and every other method dereferences it, so this must be the
		// last call.
		if (this.lines != null) {
			for (int i = 0; i < this.lines.size(); i++) {
				Object o = this.lines.elementAt(i);
				if (o != null && o instanceof TextSegment) {
					((TextSegment)o).release();
				}
				this.lines.setElementAt(null, i);
			}
			this.lines = null;
		}
	}
}
