import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A box of items or wrapped text under an optional title, drawn with Renderer in Game's font ids.
 * Lines are font height + spacingTop + spacingBottom apart; the title stays put while the lines
 * below it scroll.
 */
public final class Menu {

    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Font id (Game.getFont) of the title, the text and the items; selectedFont is the selected
     * item's.
     */
    public int font;
    public int selectedFont;
    public int spacingTop;
    public int spacingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * 0 left, 1 right, 2 centred.
     */
    public int alignment;
    public String title;
    public int headerLines;
    private String[] header;
    /**
     * The items, or null while the box shows text.
     */
    public String[] items;
    private String text = "";
    private String[] lines;
    /**
     * Lines of text, or the number of items.
     */
    public int lineCount;
    /**
     * Lines shown below the title, never more than lineCount.
     */
    public int visibleLines;
    /**
     * Index of the first line shown.
     */
    public int scrollTop;
    /**
     * Index of the selected item; -1 on a text page.
     */
    public int selected = -1;
    /**
     * Item that the next setItems selects (an index past the end selects the last item). Each
     * setItems uses it once and sets it back to 0.
     */
    public int defaultIndex;
    /**
     * While set, the selected item blinks with animTick (Game adds 2 a frame).
     */
    public boolean animating;
    public int animTick;
    public boolean drawFrame = true;
    /**
     * The arrows show where there is more to scroll to. setItems and setText switch them on.
     */
    public boolean showUpArrow = true;
    public boolean showDownArrow = true;
    /**
     * False draws no item as selected. setItems sets it back to true.
     */
    public boolean selectable = true;
    /**
     * True makes next and previous scroll the items instead of moving the selection. setItems
     * clears it.
     */
    public boolean listOnly;
    /**
     * Left to the caller; Menu does not read it.
     */
    public int selectionState;

    /**
     * A box whose selected item is drawn red (font id 5), which reads on every box colour.
     */
    public Menu(byte font, int x, int y, int w, int h) {
        // The byte parameter keeps this overload apart from the int one.
        this(font, 5, x, y, w, h);
    }

    public Menu(int font, int selectedFont, int x, int y, int w, int h) {
        this.font = font;
        this.selectedFont = selectedFont;
        setBounds(x, y, w, h);
    }

    public void setBounds(int x, int y, int w, int h) {
        left = x;
        width = w;
        top = y;
        height = h;
        relayout();
    }

    /**
     * Sets the horizontal bounds only, so that setText can wrap before the height is known.
     */
    public void setWidthRange(int x, int w) {
        // No relayout here, unlike setBounds.
        left = x;
        width = w;
    }

    /**
     * Sets the vertical bounds only; relayout() applies them.
     */
    public void setVerticalBounds(int y, int h) {
        // No relayout here, unlike setBounds.
        top = y;
        height = h;
    }

    /**
     * Space above and below every line. The next setBounds, setText or setItems applies it.
     */
    public void setSpacing(int above, int below) {
        spacingTop = above;
        spacingBottom = below;
    }

    /**
     * Space inside the left and right edges. The next setBounds, setText or setItems applies it.
     */
    public void setPadding(int leftPadding, int rightPadding) {
        paddingLeft = leftPadding;
        paddingRight = rightPadding;
    }

    /**
     * Sets the title (null for none), kept above the items or text. Every caller passes null for
     * subtitle, which is not shown.
     */
    public void setTitle(String title, String subtitle) {
        this.title = title;
        relayout();
    }

    public void setItems(String[] items) {
        this.items = items;
        scrollTop = 0;
        selectable = true;
        listOnly = false;
        showUpArrow = true;
        showDownArrow = true;
        // Runs before the selection is set, so reveal sees the new visibleLines.
        relayout();
        // Example: defaultIndex 9 with 4 items selects item 3.
        selected = defaultIndex < items.length ? defaultIndex : items.length - 1;
        // One shot: the next setItems starts at item 0 unless it is set again.
        defaultIndex = 0;
        reveal();
    }

    /**
     * Shows text wrapped to the width, from its first line, with nothing selected.
     */
    public void setText(String text) {
        this.text = text;
        // A null items makes relayout wrap text instead of using the items.
        items = null;
        selected = -1;
        scrollTop = 0;
        showUpArrow = true;
        showDownArrow = true;
        // relayout wraps the new text and recounts its lines.
        relayout();
    }

    /**
     * The mode menus of the minigame's debug screen: the one item is the mode's marker.
     */
    public void setMode(String mode) {
        setItems(new String[]{mode});
    }

    public void replaceItem(String item, String replacement) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                items[i] = replacement;
                return;
            }
        }
    }

    public void select(String item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                selected = i;
                reveal();
                return;
            }
        }
    }

    /**
     * Selects the next item, or on a text page (and with listOnly) scrolls one line down.
     * Returns false when there is nothing further.
     */
    public boolean next() {
        // selected is -1 only on a text page.
        if (selected == -1 || listOnly) {
            if (isAtEnd()) {
                return false;
            }
            scrollTop++;
            return true;
        }
        // On an item page lineCount is the number of items.
        if (selected + 1 >= lineCount) {
            return false;
        }
        selected++;
        reveal();
        return true;
    }

    public boolean previous() {
        if (selected == -1 || listOnly) {
            // scrollTop 0 is the top; nothing above.
            if (scrollTop == 0) {
                return false;
            }
            scrollTop--;
            return true;
        }
        if (selected == 0) {
            return false;
        }
        selected--;
        reveal();
        return true;
    }

    /**
     * True when the last line is in view.
     */
    public boolean isAtEnd() {
        // Example: 10 lines, 4 shown, scrollTop 6: 6 + 4 = 10, so at the end.
        return scrollTop + visibleLines >= lineCount;
    }

    /**
     * Shows Game's info string (the About text) from its top. An unset info string is made from
     * the game's name and version in the jar's manifest; Game clears it on leaving About.
     */
    public void prepareScroll() {
        if (Game.getInfoString() == null) {
            // replaceTokens fills the name and version from the manifest.
            Game.setInfoString(Game.replaceTokens("~GAMENAME~\n~GAMEVERSION~"));
        }
        setText(Game.getInfoString());
    }

    /**
     * Wraps the title and text to the bounds again and counts the lines that fit.
     */
    public void relayout() {
        try {
            // Set before wrapping so the line height and widths come from this box's font.
            Renderer.currentFont = Game.Instance.getFont(font);
            // Width left for text between the paddings.
            int inner = width - paddingLeft - paddingRight;
            header = title == null ? new String[0] : wrap(title, inner);
            headerLines = header.length;
            lines = items != null ? items : wrap(text, inner);
            lineCount = lines.length;
            // Example: height 100, font height 12, spacing 2 and 2: pitch 16, 6 lines, less one
            // title line leaves 5.
            visibleLines = height / (Renderer.currentFont.height + spacingTop + spacingBottom) - headerLines;
            if (visibleLines > lineCount) {
                visibleLines = lineCount;
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Menu.relayout()");
        }
    }

    public void draw() {
        try {
            Graphics graphics = Renderer.getGraphics();
            graphics.setColor(0);
            if (drawFrame) {
                // drawRect covers width + 1 by height + 1 pixels, so 1 is taken off to stay inside
                // the bounds.
                graphics.drawRect(left, top, width - 1, height - 1);
            }
            // The arrows sit in a 7 pixel column at the right edge, 6 pixels wide and tall.
            int arrowX = left + width - 7;
            if (showUpArrow && scrollTop > 0) {
                Renderer.fillTriangle(arrowX, top + 6, arrowX + 6, top + 6, arrowX + 3, top);
            }
            if (showDownArrow && !isAtEnd()) {
                int bottom = top + height - 1;
                Renderer.fillTriangle(arrowX, bottom - 6, arrowX + 6, bottom - 6, arrowX + 3, bottom);
            }
            // Same pitch as relayout, so lines land where the line count assumed.
            int pitch = Game.Instance.getFont(font).height + spacingTop + spacingBottom;
            int y = top + spacingTop;
            for (int i = 0; i < headerLines; i++) {
                drawLine(header[i], font, y);
                y += pitch;
            }
            // The lineCount check stops at the last line when fewer than visibleLines remain.
            for (int i = scrollTop; i < scrollTop + visibleLines && i < lineCount; i++) {
                boolean current = selectable && i == selected;
                // the selected item is hidden 4 frames of every 8 while animating
                if (!current || !animating || (animTick & 8) == 0) {
                    drawLine(lines[i], current ? selectedFont : font, y);
                }
                y += pitch;
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Menu.draw()");
        }
    }

    public static int textWidth(BitmapFont font, char[] chars) {
        Renderer.currentFont = font;
        return Renderer.textWidth(chars, 0, chars.length);
    }

    /**
     * Puts value in place of the first '#' in text. Example: "Level #" and 3 give "Level 3".
     */
    public static String formatText(String text, int value) {
        int index = text.indexOf('#');
        if (index < 0) {
            return text;
        }
        // Only the first '#' is replaced; any others stay.
        return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 1))
                .toString();
    }

    private void drawLine(String line, int fontId, int y) {
        Renderer.currentFont = Game.Instance.getFont(fontId);
        char[] chars = line.toCharArray();
        int x = left + paddingLeft;
        // Items are not wrapped, so an item wider than the box makes space negative, which moves
        // right or centred text left of the padding.
        int space = width - paddingLeft - paddingRight - Renderer.textWidth(chars, 0, chars.length);
        if (alignment == 2) {
            x += space / 2;
        } else if (alignment == 1) {
            x += space;
        }
        Renderer.drawChars(chars, 0, chars.length, x, y);
    }

    // scrolls just far enough to show the selected item
    private void reveal() {
        if (selected < scrollTop) {
            // Example: selected 2 above scrollTop 5 brings scrollTop to 2.
            scrollTop = selected;
        }
        if (selected >= scrollTop + visibleLines) {
            // Example: 5 lines shown, scrollTop 0, selected 7: scrollTop 3 puts item 7 on the last
            // line shown.
            scrollTop = selected - visibleLines + 1;
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth in Renderer.currentFont, at the last space
     * that fits (mid-word when a word is wider than the line). A newline, or the two characters
     * "\n", forces a break.
     */
    private static String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        int start = 0;
        int space = -1;
        for (int i = 0; i < chars.length; i++) {
            // A backslash followed by n counts as a newline only when the n exists; a trailing
            // backslash is kept as text.
            if (chars[i] == '\n' || chars[i] == '\\' && i + 1 < chars.length && chars[i + 1] == 'n') {
                lines.addElement(new String(chars, start, i - start));
                if (chars[i] == '\\') {
                    // Skips the n, so it is not measured as text.
                    i++;
                }
                start = i + 1;
                space = -1;
            } else if (chars[i] == ' ') {
                space = i;
            } else if (i > start && Renderer.textWidth(chars, start, i + 1 - start) > maxWidth) {
                // Breaks at the last space after the line start, or else just before the character
                // that did not fit.
                int end = space > start ? space : i;
                lines.addElement(new String(chars, start, end - start));
                // The space at the break goes on neither line. Example: "ab cd" where "ab c" is
                // too wide gives "ab", then "cd".
                start = end == space ? end + 1 : end;
                space = -1;
                // measure the new line again from its first character
                i = start - 1;
            }
        }
        // The last line is always added, so empty text gives one empty line and a trailing newline
        // an empty last line.
        lines.addElement(new String(chars, start, chars.length - start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
