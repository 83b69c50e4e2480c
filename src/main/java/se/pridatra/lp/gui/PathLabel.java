/*
 * Lays out and paints a label box showing a source path with an optional file text, split across
 * one or two rows to fit a given width. setText measures everything with the body font, decides
 * what goes on the top row (file text, then directory text) and the bottom row (name text), and
 * caches widths and offsets in fields. drawLabel paints only from those cached fields, so setText
 * must run before it. The box is centred horizontally on startX through negative half-width
 * offsets, and its top edge sits at startY.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;

public class PathLabel
{
	private int offsetX;
	public int boxWidth;
	public int boxHeight;
	private int fileX;
	private int fileY;
	private int fileHeight;
	private int fileWidth;
	private String dirText;
	private String nameText;
	private String fileText;
	private String sourceText;
	private int availWidth;
	
	public void setText(String[] text, int availWidth, int style)
	{
		// Ten pixels are taken off before any measuring, and each text segment adds the same
		// 10-pixel padding back in the row-width sums below.
		availWidth -= 10;
		String source = text[0];
		String file = text[1];
		// Compares by reference with the cached inputs, so passing the same string objects and
		// width again keeps the previous layout untouched.
		if(file == this.fileText && source == this.sourceText && availWidth == this.availWidth)
			return;
		
		TextRenderer textRender = FontRenderer.bodyFont;
		int halfWidth;
		int maxWidth;
		int fileTextWidth;
		
		fileTextWidth = 0;
		this.sourceText = source;
		this.fileText = file;
		this.availWidth = availWidth;
		
		if(this.fileText != null)
		{
			this.fileText = textRender.truncateToWidth(this.fileText, this.availWidth);
			fileTextWidth = textRender.measureWidth(this.fileText);
		}
		
		// The directory text gets whatever width the file text and its padding leave; with no file
		// text it gets the whole width.
		int dirAvailWidth = this.availWidth - (fileTextWidth > 0 ? fileTextWidth + 10 : 0);
		
		this.dirText = this.sourceText;
		this.nameText = null;
		if(this.dirText != null)
		{
			// Style 1 truncates the source onto one row; any other style tries to wrap it at
			// slashes first.
			if(style == 1)
			{
				this.dirText = textRender.truncateToWidth(this.sourceText, dirAvailWidth);
			}
			else
			{
				int dirWidth = textRender.measureWidth(this.dirText);
				if(dirWidth > dirAvailWidth)
				{
					// Move trailing path parts to the second line until the first line fits
					int slashIndex = this.dirText.lastIndexOf('/');
					// Each pass cuts at the last slash still on the top row and takes the bottom
					// row from sourceText, so the bottom row grows to hold every part already
					// moved. For "a / b / c" the first pass gives "a / b" and "c", and a second
					// pass gives "a" and "b / c".
					while(dirWidth > dirAvailWidth && slashIndex != -1)
					{
						this.dirText = this.sourceText.substring(0, slashIndex - 1);
						this.nameText = this.sourceText.substring(slashIndex + 2);
						slashIndex = this.dirText.lastIndexOf('/');
						dirWidth = textRender.measureWidth(this.dirText);
					}
					// With no slash left and the top row still too wide, the whole source is
					// truncated onto the top row if there is no file text, or onto the bottom row
					// if there is one.
					if(slashIndex == -1 && dirWidth > dirAvailWidth)
					{
						if(this.fileText == null)
						{
							this.dirText = textRender.truncateToWidth(this.sourceText, this.availWidth);
							this.nameText = null;
						}
						else
						{
							this.dirText = null;
							this.nameText = textRender.truncateToWidth(this.sourceText, this.availWidth);
						}
					}
					else if(this.nameText != null)
					{
						// The bottom row holds no file text, so it may use the full width.
						this.nameText = textRender.truncateToWidth(this.nameText, this.availWidth);
					}
				}
			}
		}
		int topRowWidth = (this.dirText != null ? textRender.measureWidth(this.dirText) + 10 : 0)
				+ fileTextWidth
				+ (this.fileText != null ? 10 : 0);
		int bottomRowWidth = (this.nameText != null ? textRender.measureWidth(this.nameText) + 10 : 0);
		
		maxWidth = Math.max(topRowWidth, bottomRowWidth);
		halfWidth = maxWidth / 2;
		// One row gives lineHeight + 3; a bottom row adds a second lineHeight.
		this.boxHeight = this.nameText == null ? textRender.lineHeight + 3 : textRender.lineHeight + textRender.lineHeight + 3;
		if(this.sourceText != null)
		{
			this.fileX = -halfWidth;
			// When the file text shares the box only with a bottom row, its block spans the full
			// box width.
			if(this.fileText != null && this.dirText == null && this.nameText != null)
				this.fileWidth = maxWidth - 1;
			else
				this.fileWidth = (fileTextWidth > 0 ? fileTextWidth + 10 : 0) - 1;
		}
		else
		{
			this.fileX = -halfWidth;
			this.fileWidth = maxWidth - 1;
		}
		this.offsetX = -halfWidth;
		this.boxWidth = maxWidth - 1;
	}
	
	public void drawLabel(Graphics g, int startX, int startY)
	{
		TextRenderer textRenderer = FontRenderer.bodyFont;
		if(this.dirText != null || this.fileText != null)
		{
			startY += this.boxHeight;
			if(this.fileText != null)
			{
				// fileY is taken from this call's start position, and the file block covers only
				// the top row when a bottom row exists.
				this.fileY = startY - this.boxHeight;
				if(this.nameText != null)
					this.fileHeight = boxHeight - textRenderer.lineHeight - 2;
				else
					this.fileHeight = boxHeight;
			}
			g.setColor(Palette.colors[190]);
			// Paint order is background, then the file block fill, border and text, then the outer
			// border, then the directory and name text on top.
			g.fillRect(offsetX + startX, startY - this.boxHeight, boxWidth, this.boxHeight);
			if(this.fileText != null)
			{
				g.setColor(Palette.colors[191]);
				g.fillRect(startX + this.fileX, this.fileY, this.fileWidth, this.fileHeight);
				g.setColor(Palette.colors[188]);
				g.drawRect(startX + this.fileX, fileY, this.fileWidth, this.fileHeight);
				g.setColor(Palette.colors[189]);
				textRenderer.drawText(g, this.fileText, startX + this.fileX + 5, this.fileY + 3);
			}
			g.setColor(Palette.colors[188]);
			g.drawRect(offsetX + startX, startY - this.boxHeight, this.boxWidth, this.boxHeight);
			g.setColor(Palette.colors[189]);
			if(this.dirText != null)
			{
				// The directory text starts just right of the file block when one is drawn.
				int textX = this.fileText != null ? startX + this.fileX + this.fileWidth + 1 : startX + this.offsetX;
				textRenderer.drawText(g, this.dirText, textX + 5, startY + 3 - this.boxHeight);
			}
			if(this.nameText != null)
				textRenderer.drawText(g, this.nameText, startX + this.offsetX + 5, startY + 3 - this.boxHeight + textRenderer.lineHeight);
		}
	}
}
