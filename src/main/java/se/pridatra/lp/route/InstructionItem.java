/*
 * Holds one entry of a route's instruction list and lays it out in two passes that must agree. The
 * constructor adds up the pixel height of each part, and paint draws the same parts in the same
 * order, advancing its y by the same amounts. Route stacks items by height into offsetY and reads
 * layoutWidth through Route.getLayoutWidth, so that width must be set before an item is built.
 * Changing a spacing in one pass but not the other makes items overlap or leave gaps.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.FontRenderer;
import se.pridatra.lp.gui.PathLabel;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;

class InstructionItem {

	private final Route route;

	public String prefix = null;
	public TextPanel panel = null;
	public String detail = null;
	public int index = -1;
	public TurnInstruction turn = null;
	public PathLabel pathLabel = null;
	public int height = 0;
	public int offsetY = 0;
	/**
	 * Inner spacing around the 40-pixel turn icon, so the icon box is 40 + 2*7 = 54 pixels on each
	 * side.
	 */
	public int padding = 7;

	public InstructionItem(final Route route, final String prefix, final String text, final String detail, final TurnInstruction turn, final String[] labels, final int index) {
		this.route = route;
		this.prefix = prefix;
		this.panel = new TextPanel(text, FontRenderer.smallFont, Route.getLayoutWidth(route) - 5);
		this.detail = detail;
		this.index = index;
		this.turn = turn;

		final int margin = 5;
		// Height starts with the top margin plus the wrapped text, which is laid out 5 pixels
		// narrower than the route's layout width.
		height = margin + panel.measureHeight();

		if (turn != null) {
			// The icon row takes the larger of the box plus one pixel (54 + 1 = 55) and a
			// large-font line plus 2, matching the advance in paint.
			height += 2 + Math.max(40 + (padding * 2) + 1, FontRenderer.largeFont.lineHeight + 2);
		} else if (prefix != null) {
			height += 4 + FontRenderer.largeFont.lineHeight;
		}

		if (labels != null) {
			pathLabel = new PathLabel();
			pathLabel.setText(labels, Route.getLayoutWidth(route) - 10, 2);
			height += pathLabel.boxHeight + margin + 2;
		}

		if (detail != null) {
			height += margin + FontRenderer.smallFont.lineHeight;
		}

		// One extra pixel leaves room for the separator line that paint may draw below the
		// content.
		height++;
	}

	public void paint(final Graphics g, final int currY, final boolean selected, final boolean line) {
		// Selected items take their text color from a different palette entry.
		final int color = Palette.colors[selected ? 119 : 3];
		final int margin = 5;
		int currY2 = currY;
		final int w = 40;
		final int h = 40;

		g.setColor(color);
		currY2 += margin;

		if (turn != null) {
			MathUtil.drawRoundedBox(g, margin, currY2, w + padding * 2, h + padding * 2, 1, 116, 115, "/smallPictogramCorner.png");
			turn.drawIcon(g, margin + padding, currY2 + h / 2 + padding, true, Palette.colors[115]);

			// The color is set again after the box and icon are drawn, so the prefix uses the item
			// color.
			g.setColor(color);
			if (prefix != null) {
				FontRenderer.largeFont.drawText(g, prefix, margin + w + 5 + padding * 2, currY2 + 2);
			}
			currY2 += 2 + Math.max(h + padding * 2 + 1, FontRenderer.largeFont.lineHeight + 2);
		} else if (prefix != null) {
			// Without an icon the prefix keeps the same x as beside one, so prefixes line up down
			// the list.
			FontRenderer.largeFont.drawText(g, prefix, margin + w + 5 + padding * 2, currY2 + 2);
			currY2 += 4 + FontRenderer.largeFont.lineHeight;
		}

		if (pathLabel != null) {
			// The label is centered on the width left of the scrollbar.
			pathLabel.drawLabel(g, (Route.getLayoutWidth(route) - FontRenderer.scrollbarWidth) / 2, currY2 - 1);
			currY2 += pathLabel.boxHeight + margin + 2;
			g.setColor(color);
		}

		currY2 += panel.paintLines(g, margin, currY2);

		if (detail != null) {
			currY2 += margin;
			FontRenderer.smallFont.drawText(g, detail, margin, currY2);
			currY2 += FontRenderer.smallFont.lineHeight;
		}

		// Route passes false for the last item, so no separator follows it.
		if (line) {
			g.setColor(Palette.colors[3]);
			g.drawLine(margin, currY2, Route.getLayoutWidth(route) - margin, currY2);
		}
	}
}
