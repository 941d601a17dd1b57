/*
 * Draws a one-line menu label on the left or right of an anchor point, chosen by the inherited
 * active flag, and scrolls its text when it does not fit. layoutText fits the upper-cased text to
 * the room around its centre point and records whether it was cut. While the label is highlighted,
 * paint moves the visible start on by one character a second until the tail fits, pauses, then
 * steps back to the start. redraw rebuilds an off-screen copy of the idle look in rowImage on
 * every text or selection change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollLabel extends Widget {

	/**
	 * edgeOffset sets how far the text centre sits from the image's anchored edge; widthTrim
	 * narrows the fitting width further.
	 */
	static int   edgeOffset = 62, widthTrim = 0;

	private void layoutText(String s, int i) {
		smallFont = Font.getFont(0, 0, 8);
		activeFont = Font.getFont(0, 0, 8);
		rawText = s;
		if (rawText != null) {
			// The width is twice the room from the text centre to the nearer image edge, less 2.
			// With edgeOffset 62 the centre is 57 pixels in, so a 200-pixel image gives (57 - 2) *
			// 2 = 110.
			text = Main.fitText(rawText.toUpperCase(), smallFont, (Widget.logoImage.getWidth() - Math.max(Widget.logoImage.getWidth() - edgeOffset + 5, -5 + edgeOffset) - 2) * 2 - widthTrim);
			overflows = false;
			// A cut result is recognised only by its trailing "...", and that turns on scrolling
			// in paint.
			if (text.length() > 3 && text.endsWith("..."))
				overflows = true;
		} else
			text = null;
		displayText = rawText;
		selection = i;
		initialized = true;
		focused = true;
		redraw();
	}

	final void setText(String s, int i) {
		layoutText(s, i);
	}

	ScrollLabel(String text, int id, boolean active) {
		super(active);
		layoutText(text, id);
	}

	ScrollLabel(String text, int id, boolean active, boolean back) {
		super(active);
		layoutText(text, id);
		this.back = back;
	}

	ScrollLabel(String text, int id) {
		super(true);
		layoutText(text, id);
	}

	/**
	 * When initialized, logoImage is drawn with white text; otherwise arrowImage with grey text.
	 * The fill colour is made transparent at the end.
	 */
	private void redraw() {
		rowImage = Image.createImage(Widget.logoImage.getWidth(), Widget.logoImage.getHeight());
		Graphics graphics = rowImage.getGraphics();
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, Widget.logoImage.getWidth(), Widget.logoImage.getHeight());
		graphics.setFont(smallFont);
		if (initialized) {
			graphics.drawImage(Widget.logoImage, 0, 0, 20);
			graphics.setColor(0xffffff);
		} else {
			graphics.drawImage(Widget.arrowImage, 0, 0, 20);
			graphics.setColor(12829635);
		}
		int i;
		// The text is centred 57 pixels in from the left edge, or from the right edge when active
		// is false.
		if (super.active)
			i = -5 + edgeOffset;
		else
			i = rowImage.getWidth() - edgeOffset + 5;
		graphics.drawString(text, i, textBaselineY, 17);
		rowImage = Main.makeTransparent(rowImage, backgroundColor);
	}

	/**
	 * initialized doubles as the selected flag and picks the idle look.
	 */
	final void setSelected(boolean flag) {
		initialized = flag;
		redraw();
	}

	final void paint(Graphics g, int mode) {
		String s1;
		if (overflows) {
			if (mode != 0) {
			// scroll one character per second, then scroll back
			if (System.currentTimeMillis() - last_scroll_time > 1000L) {	
                            // Forward steps stop once the rest fits without "...". Setting
                            // last_scroll_time a second ahead makes that pause about two seconds,
                            // and because the field is static all labels share one timer.
                            if (!scrolled_back) {
				scroll_offset++;
				if (scroll_offset >= rawText.length())
					scroll_offset = 0;
                                String s = Main.fitText(rawText.substring(scroll_offset).toUpperCase(), smallFont, (Widget.logoImage.getWidth() - Math.max(Widget.logoImage.getWidth() - edgeOffset + 5, -5 + edgeOffset) - 2) * 2 - widthTrim);
				last_scroll_time = System.currentTimeMillis();
				if (s.length() > 3 && !s.endsWith("...")) {
					scrolled_back = true;
					last_scroll_time = System.currentTimeMillis() + 1000L;
				}
                            } else {
                                scroll_offset--;
				last_scroll_time = System.currentTimeMillis();
				// Back at the start, forward scrolling resumes after the same two-second pause.
				if (scroll_offset < 0) {
					scrolled_back = false;
					scroll_offset = 0;
					last_scroll_time = System.currentTimeMillis() + 1000L;
				}
                            }
			}
			} else {
				scroll_offset = 0;
				scrolled_back = false;
			}
		}
		if (overflows && mode != 0) {
			String s2 = Main.fitText(rawText.substring(scroll_offset).toUpperCase(), smallFont, (Widget.logoImage.getWidth() - Math.max(Widget.logoImage.getWidth() - edgeOffset + 5, -5 + edgeOffset) - 2) * 2 - widthTrim);
			// A leading "." marks text hidden on the left, and a single "." replaces a trailing
			// "...". Example: offset 2 with a fit of "LLO WO..." shows ".LLO WO.".
			if (s2.length() > 3 && s2.endsWith("..."))
				s1 = (new StringBuffer()).append(scroll_offset <= 0 ? "" : ".").append(s2.substring(0, -3 + s2.length())).append(".").toString();
			else
				s1 = (new StringBuffer()).append(scroll_offset <= 0 ? "" : ".").append(s2).toString();
		} else
			s1 = null;

		if (overflows) {
			// An overflowing label that is not highlighted has offset 0, so it shows the start of
			// its text with "...".
			if (s1 == null)
				s1 = Main.fitText(rawText.substring(scroll_offset).toUpperCase(), smallFont, (Widget.logoImage.getWidth() - Math.max(Widget.logoImage.getWidth() - edgeOffset + 5, -5 + edgeOffset) - 2) * 2 - widthTrim);
		} else
			s1 = text;

		if (mode != 0) {
			// Mode 2 highlights with frameImage and any other nonzero mode with cursorImage.
			// Either image is placed at posX - 5 (left-anchored) or posX + 5 (right-anchored).
			if (mode == 2) {
				if (super.active)
					g.drawImage(Widget.frameImage, posX - 5, posY, 20);
				else
					g.drawImage(Widget.frameImage, posX + 5, posY, 24);
			} else if (super.active)
				g.drawImage(Widget.cursorImage, posX - 5, posY, 20);
			else
				g.drawImage(Widget.cursorImage, posX + 5, posY, 24);
				g.setFont(activeFont);
				g.setColor(0xffffff);
				
				// Centres the font vertically in cursorImage. textBaselineY is static, so this
				// value also moves the text that redraw bakes into rowImage.
				textBaselineY = (Widget.cursorImage.getHeight() - activeFont.getHeight()) / 2;
				if (super.active)
					g.drawString(s1, posX - 5 + edgeOffset, posY + textBaselineY, 17);
				else
					g.drawString(s1, posX + 5 - edgeOffset, posY + textBaselineY, 17);			
		} else {
			g.setFont(smallFont);
			textBaselineY = (Widget.cursorImage.getHeight() - smallFont.getHeight()) / 2;
			if (super.active) {
				if (initialized) {
					g.drawImage(Widget.logoImage, posX - 5, posY, 20);
					g.setColor(0xffffff);
				} else {
				g.drawImage(Widget.arrowImage, posX - 5, posY, 20);
				g.setColor(12829635);
			}
			g.drawString(s1, posX - 5 + edgeOffset, posY + textBaselineY, 17);
			} else {
				if (initialized) {
					g.drawImage(Widget.logoImage, posX + 5, posY, 24);
					g.setColor(0xffffff);
				} else {
				g.drawImage(Widget.arrowImage, posX + 5, posY, 24);
				g.setColor(12829635);
			}
				int i = 0;
				g.drawString(s1, (posX + 5 - edgeOffset + i), posY + textBaselineY, 17);
			}
		}
	}

	final int getHeight() {
		return Widget.logoImage.getHeight();
	}

	/**
	 * Set only by the four-argument constructor.
	 */
	boolean back = false;
	Font	smallFont;
	Font    activeFont;	
	static int textBaselineY = 2;
	Image	rowImage;
	static int   backgroundColor = 0xF00000;  
	boolean scrolled_back, overflows;
	int scroll_offset;
	
	static long last_scroll_time = System.currentTimeMillis();
}
