/*
 * Edits and draws one row of a high-score table: the rank, a player name typed with phone-keypad
 * multi-tap, and the score. Each typed character is kept in slots as a pair of character-set
 * number and position within that set. onKeyPressed feeds addKey or deleteKey, then rebuildName
 * turns the slots back into name and the row text. tick must be called with the current time so
 * that a pause after a key press commits the character. update reloads the slots from name, and
 * paint draws either the live editing row or a cached image for an idle row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScoreEntry extends Widget {

	/**
	 * A nonzero mode draws the row in bold with the score drawn live; zero uses the plain font and
	 * the cached rowImage. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
	 */
	final void paint(Graphics g, int mode) {
		int i = ScreenConfig.screenWidth - posX;
		Font font;
		if (mode != 0)
			font = boldFont;
		else
			font = plainFont;
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawImage(Widget.screenImage, i - arrowWidth, posY, 20);
		g.drawString(text, i + textX, posY + textY, 20);
		if (initialized && mode != 0) {
			int j = posY + Widget.screenImage.getHeight() - 2;
			// The underline skips the three characters of a one-digit "N. " prefix plus cursor
			// name characters, so it sits under the character being edited, one "M" wide.
			int k = font.substringWidth(text, 0, cursor + 3) + i + textX + 1;
			g.drawLine(k, j, k + font.stringWidth("M"), j);
		}
		if (mode != 0) {
			// The score column's right edge is posX + scoreColumnX and the score ends padding
			// pixels left of posX, the same spot rowImage bakes in.
			g.drawImage(Widget.screenImage, posX + scoreColumnX, posY, 24);
			g.drawString(rankText, posX - padding, posY + textY, 24);
		} else
			g.drawImage(rowImage, posX + scoreColumnX, posY, 24);
	}

	final int getHeight() {
		return Widget.screenImage.getHeight();
	}

	// keypad multi-tap: repeated presses of the same key cycle through its character set
	final void addKey(long l, int i) {
		(new StringBuffer()).append("ScoreEntry.add_key() ").append(i).append(" ").append(l).append(" ").append(length).append(" ").append(cursor).toString();
		// onKeyPressed has already shifted i, so i - 48 is the set number: 0 to 10 with caps, 11
		// to 21 without. Example: '2' pressed twice within 1500 ms on an empty entry gives length
		// 1 and slot {2, 0}, then {2, 1}.
		cursorDeadline = -1L;
		// A different set starts a new character. It grows the name only below maxNameLength;
		// otherwise it overwrites the slot under the cursor.
		if (slots[cursor][0] != i - 48) {
			if (length < HighScoreTable.maxNameLength) {
				if (length > cursor)
					cursor++;
				length++;
			}
			slots[cursor][0] = i - 48;
			slots[cursor][1] = -1;
		}
		cursorDeadline = l + 1500L;
		// The fresh slot's -1 becomes 0 here, so the first press picks the set's first character;
		// an empty set leaves it at -1.
		if (charSets[slots[cursor][0]].length() > 0)
			slots[cursor][1] = (slots[cursor][1] + 1) % charSets[slots[cursor][0]].length();
	}

	/**
	 * Removes the last character, not the one under the cursor. Example: length 3 with cursor 3
	 * gives length 2 and cursor 2, while cursor 2 stays at 2.
	 */
	final void deleteKey() {
		(new StringBuffer()).append("ScoreEntry.del() ").append(length).append(" ").append(cursor).toString();
		cursorDeadline = -1L;
		if (cursor > 0 && cursor >= length)
			cursor--;
		if (length > 0) {
			length--;
			slots[length][0] = -1;
			slots[length][1] = -1;
		}
	}

	/**
	 * Stops at the first unset slot, so that slot and everything after it are left out of name.
	 */
	final void rebuildName() {
		if (initialized) {
			name = "";
			for (int i = 0; i < length; i++) {
				if (slots[i][1] == -1 || slots[i][0] == -1)
					break;
				name = name.concat(String.valueOf(charSets[slots[i][0]].charAt(slots[i][1])));
			}

			text = (new StringBuffer()).append("").append(index + 1).append(". ").append(name).toString();
			(new StringBuffer()).append("ScoreEntry._buildName() ").append(name).toString();
		}
	}

	/**
	 * Clears every slot, then maps each name character to the first matching set, scanning from
	 * set 0. The cursor goes to the end, held to the last slot index.
	 */
	final void update(long l) {
		cursorDeadline = -1L;
		length = 0;
		cursor = 0;
		boolean flag;
		for (int i = 0; i < HighScoreTable.maxNameLength; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
		}

		if (initialized) {
			for (int k = 0; k < name.length(); k++) {
				flag = false;
				char c = name.charAt(k);
				// Every set is searched. A character found in none of them stops the mapping.
				for (int j = 0; !flag && j < charSets.length; j++) {
					for (int l1 = 0; !flag && l1 < charSets[j].length(); l1++)
						if (charSets[j].charAt(l1) == c) {
							flag = true;
							slots[k][0] = j;
							slots[k][1] = l1;
							(new StringBuffer()).append("ScoreEntry.activate() ").append(j).append(" ").append(l1).append(" ").append(k).toString();
						}

				}

				if (!flag)
					break;
			}

			length = name.length();
			cursor = length;
			if (cursor >= HighScoreTable.maxNameLength)
				cursor = HighScoreTable.maxNameLength - 1;
			text = (new StringBuffer()).append("").append(index + 1).append(". ").append(name).toString();
			(new StringBuffer()).append("ScoreEntry.activate() ").append(cursor).append(" ").append(length).append(" ").append(text).append(" ").append(name).toString();
		}
	}

	/**
	 * Commits the pending character by moving to a cleared slot; length grows on the next addKey.
	 */
	final void nextSlot() {
		if (length < HighScoreTable.maxNameLength) {
			cursor++;
			slots[cursor][0] = -1;
			slots[cursor][1] = -1;
		}
	}

	/**
	 * '#' maps to set 10, or 21 without caps. '*' toggles caps, which is static and so shared by
	 * every entry.
	 */
	final void onKeyPressed(int i, long l) {
		new StringBuffer().append("ScoreEntry.KEYPRESSED() ").append(i).append(" ").append(l).toString();
		if (initialized) {
			System.err.println((new StringBuffer()).append("key = ").append(i).toString());
			if (48 <= i && i <= 57 || 35 == i) {
				if (35 == i)
					i = 58;
				if (!caps)
					i += 11;
				addKey(l, i);
				rebuildName();
			} else if (i == ScreenConfig.keyLeft || i == ScreenConfig.keySoftRight) {
				deleteKey();
				rebuildName();
			} else if (42 == i)
				caps = !caps;
		}
	}

	/**
	 * Once more than 1500 ms have passed since the last key press, the pending character is
	 * committed.
	 */
	final void tick(long l) {
		if (initialized)
			if (cursorDeadline != -1L && l > cursorDeadline) {
				nextSlot();
				cursorDeadline = -1L;
			}
	}

	/**
	 * flag makes the entry editable and focused; i is the zero-based rank, shown as i + 1.
	 */
	ScoreEntry(HighScore e, int col, int row, int i, boolean flag) {
		super(true);

		data = e;
		text = (new StringBuffer()).append("").append(i + 1).append(". ").append(data.name).toString();
		name = data.name;
		displayText = text;
		index = i;
		selection = col;
		boldFont = Font.getFont(0, Font.STYLE_BOLD, 8);
		plainFont = Font.getFont(0, 0, 8);
		initialized = flag;
		focused = flag;

		caps = true;
		cursorDeadline = -1L;
		length = 0;
		cursor = 0;
		slots = new int[HighScoreTable.maxNameLength][];
		for (int j = 0; j < HighScoreTable.maxNameLength; j++)
			slots[j] = new int[2];

		charSets = new String[22];
		charSets[0] = GameState.strings[89];
		charSets[1] = GameState.strings[90];
		charSets[2] = GameState.strings[91];
		charSets[3] = GameState.strings[92];
		charSets[4] = GameState.strings[93];
		charSets[5] = GameState.strings[94];
		charSets[6] = GameState.strings[95];
		charSets[7] = GameState.strings[96];
		charSets[8] = GameState.strings[97];
		charSets[9] = GameState.strings[98];
		charSets[10] = GameState.strings[143];
		charSets[11] = GameState.strings[144];
		charSets[12] = GameState.strings[145];
		charSets[13] = GameState.strings[146];
		charSets[14] = GameState.strings[147];
		charSets[15] = GameState.strings[148];
		charSets[16] = GameState.strings[149];
		charSets[17] = GameState.strings[150];
		charSets[18] = GameState.strings[151];
		charSets[19] = GameState.strings[152];
		charSets[20] = GameState.strings[153];
		charSets[21] = GameState.strings[154];

		rankText = (new StringBuffer()).append("").append(data.score).toString();

		// Pre-renders the idle score column on a rowBackground fill, which makeTransparent then
		// turns transparent.
		rowImage = Image.createImage(Widget.screenImage.getWidth(), Widget.screenImage.getHeight());
		Graphics graphics = rowImage.getGraphics();

		graphics.setColor(rowBackground);
		graphics.fillRect(0, 0, Widget.screenImage.getWidth(), Widget.screenImage.getHeight());
		graphics.drawImage(Widget.screenImage, 0, 0, 20);
		graphics.setFont(plainFont);
		graphics.setColor(0xffffff);
		graphics.drawString(rankText, rowImage.getWidth() - scoreColumnX - padding, textY, 24);
		rowImage = Main.makeTransparent(rowImage, rowBackground);
	}

	String  name;
	String  rankText;
	HighScore data;
	String charSets[];
	/**
	 * One {set number, position} pair per character; -1 marks an unset slot.
	 */
	int slots[][];

	static boolean caps;
	int index, length, cursor;

	/**
	 * -1 when no character is pending.
	 */
	long cursorDeadline;

	Font    boldFont;
	Font    plainFont;

	static int textX = 5, arrowWidth = 20, padding = 5, scoreColumnX = 70;
	static int textY = 2;
	Image rowImage;
	static int rowBackground = 0xF00000;

}
