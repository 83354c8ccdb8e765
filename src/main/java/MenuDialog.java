import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box that shows word-wrapped text, a list to pick from or a Yes/No question in the phone's
 * small font. A box is given its text area; its frame, and the title bar when it has a title, lie
 * around that area. Rows that do not fit scroll with up and down, and fire confirms the box. The
 * statics measure and draw text for the other screens.
 */
public final class MenuDialog {

    private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int lineHeight = Math.max(plainFont.getHeight(), boldFont.getHeight());
    /** Width of the frame around the text area. */
    public static int borderSize = lineHeight >> 2;
    /** Height of the title bar, which takes the place of the top border. */
    public static int titleSize = lineHeight + 2;
    /** Gap kept between a box and the one below it. */
    public static int spacing = lineHeight >> 1;
    /** Space between the text and the left and right sides of its area. */
    public static int padding = (lineHeight >> 3) + 1;
    /** Space between the factory-made boxes and the screen edges. */
    public static int panelMargin = lineHeight >> 1;
    public static int busyIconHeight = lineHeight;
    /**
     * Length of a frame in 1/30 s ticks (-1 when the frame rate is unknown), kept up to date by
     * GameState. The reveal and the automatic scroll here are timed by the clock instead.
     */
    public static int ticksPerFrame = 1;
    // Dots of the busy icon: eight points on a circle of radius 8.
    private static final byte[] spokes = {
        0, -8, 6, -6, 8, 0, 6, 6, 0, 8, -6, 6, -8, 0, -6, -6
    };

    public int selectedIndex;
    public int textColor;
    /** Top and bottom edges of the frame, and its height and width. */
    public int top;
    public int bottom;
    public int height;
    public int width;
    /** Where the first text row starts. */
    public int textX;
    public int textY;
    /** First row shown. */
    public int scrollY;
    /** The box has the focus: a selectable box that has been read shows its marker. */
    public boolean active;
    /** The box can be confirmed. A disabled box still scrolls. */
    public boolean enabled;
    /** A blinking marker shows when the text has been read and waits for fire. */
    public boolean selectable;
    /** The question is highlighted: its frame is drawn in the selection colour. */
    public boolean confirmMode;
    /** One-shot requests to focus "Yes" or "No", taken when the box is next drawn. */
    public boolean defaultYes;
    public boolean defaultNo;
    /** Moving past the last entry selects the first one, and the other way round. */
    public boolean wrapAround;
    /** Any key confirms the box, whether it has been read or not. */
    public boolean tapDismiss;
    /** The box is filled; otherwise what lies behind it shows through. */
    public boolean opaque;
    /** A light box: its frame and title bar are dark. */
    public boolean inverted;
    /** Rows that do not fit move up by themselves once the text is shown. */
    public boolean autoScroll;

    private byte kind;
    private boolean plain;
    private int x;
    private int w;
    private int h;
    private int indent;
    private byte hAlign;
    private int fill;
    private int barText;
    private int bar;
    private String title;
    private boolean bold;
    private Image fillImage;
    private String text;
    private String[] labels;
    private Object[] values;
    private char[][] rows = new char[8][];
    // The entry each row belongs to, or -1 for a row of the text.
    private int[] rowItem = new int[8];
    private int rowCount;
    private int visibleRows;
    // Characters in the text rows, and how many of them are shown so far.
    private int total;
    private int shown;
    private int revealSpeed;
    private long revealStart;
    private long nextScroll;
    private long lockUntil;

    /**
     * kind        0 text, 1 list, 2 Yes/No question (left and right move as well as up and down)
     * plain       no frame and no fill, only the text
     * x, y, w, h  the text area; y is its top (vAnchor 0), bottom (1) or centre (2)
     * indent      pixels kept free left of the text, for a portrait
     * hAlign      0 left, 1 left beside the portrait, 2 centred
     * textColour, unused (always 0), fill (0: none), barText and bar (the selection bar)
     * titleInside the title is drawn in a bar on top of the box
     * bold        the bold font
     * wrapAround  see the field
     * selectable  see the field
     */
    public MenuDialog(byte kind, boolean plain, int x, int y, int w, int h, int indent, byte vAnchor, byte hAlign, int textColour, int unused, int fill, int barText, int bar, boolean titleInside, String title, boolean bold, boolean wrapAround, boolean selectable) {
        this.kind = kind;
        this.plain = plain;
        this.x = x;
        this.w = w;
        this.h = h;
        this.indent = indent;
        this.hAlign = hAlign;
        textColor = textColour;
        this.fill = fill;
        this.barText = barText;
        this.bar = bar;
        this.title = titleInside ? title : "";
        this.bold = bold;
        this.wrapAround = wrapAround;
        this.selectable = selectable;
        opaque = fill != 0;
        active = true;
        enabled = true;
        place(y, vAnchor);
    }

    /**
     * A text box across the screen, as high as its text within availHeight. anchorY is the top,
     * bottom or centre of its frame (vAnchor 0, 1, 2). bold: bold font; framed: frame drawn;
     * selectable: shows the marker once read.
     */
    public static final MenuDialog create(int anchorY, int availHeight, byte vAnchor, byte hAlign, String text, boolean bold, boolean framed, boolean selectable) {
        int side = panelMargin + borderSize;
        int y = anchorY;
        if (vAnchor == 0) {
            y += borderSize;
        } else if (vAnchor == 1) {
            y -= borderSize;
        }
        MenuDialog d = new MenuDialog((byte) 0, !framed, side, y, ScreenCanvas.screenWidth - (side << 1), 0, 0, vAnchor, hAlign, 0xFFFFFF, 0, 0, 0, 0, false, "", bold, false, selectable);
        d.setText(text);
        d.fit(availHeight - (borderSize << 1), y, vAnchor);
        return d;
    }

    /** A Yes/No question at the bottom of the screen, with "Yes" or "No" focused. */
    public static final MenuDialog create(String question, boolean initialYes, byte kind) {
        MenuDialog d = create(new String[] {"Yes", "No"}, kind, ScreenCanvas.screenHeight, "", initialYes ? 0 : 1);
        d.setText(question);
        d.dock(ScreenCanvas.screenHeight);
        return d;
    }

    /** A list at the bottom of the screen that fits in availHeight, under its title. */
    public static final MenuDialog create(String[] items, byte kind, int availHeight, String title, int selectedIndex) {
        int side = panelMargin + borderSize;
        MenuDialog d = new MenuDialog(kind, false, side, 0, ScreenCanvas.screenWidth - (side << 1), 0, 0, (byte) 1, (byte) 2, 0xFFFFFF, 0, 0, 0xCFFFFF, 0x6067C2, true, title, true, false, false);
        d.setItems(items, null);
        d.selectedIndex = selectedIndex;
        d.dock(availHeight);
        return d;
    }

    /**
     * A text box on the text area x, y, w, as high as its text within h, centred text. The box
     * ignores keys for dismissCountdown half-seconds; the other parameters are the constructor's.
     */
    public static final MenuDialog create(boolean plain, int x, int y, int w, int h, String text, int indent, byte vAnchor, int textColour, int unused, int fill, byte dismissCountdown, boolean wrapAround, boolean bold) {
        MenuDialog d = new MenuDialog((byte) 0, plain, x, y, w, 0, indent, vAnchor, (byte) 2, textColour, unused, fill, 0, 0, false, "", bold, wrapAround, true);
        d.setText(text);
        d.fit(h, y, vAnchor);
        d.lockUntil = GameState.now() + dismissCountdown * 500L;
        return d;
    }

    public static final MenuDialog create(boolean plain, int x, int y, int w, int h, String text, int indent, byte vAnchor, int textColour, int unused, byte dismissCountdown, boolean bold) {
        return create(plain, x, y, w, h, text, indent, vAnchor, textColour, unused, 0, dismissCountdown, false, bold);
    }

    // Sets the frame and text positions from the text area.
    private void place(int y, byte vAnchor) {
        textY = y;
        if (vAnchor == 1) {
            textY = y - h;
        } else if (vAnchor == 2) {
            textY = y - (h >> 1);
        }
        textX = x + indent + padding;
        top = textY - (title.length() > 0 ? titleSize : borderSize);
        bottom = textY + h + borderSize;
        height = bottom - top;
        width = w + (borderSize << 1);
        visibleRows = rowsForHeight(h);
    }

    // Makes the text area as high as the rows, at most maxHeight (but one row at least).
    private void fit(int maxHeight, int y, byte vAnchor) {
        int maxRows = rowsForHeight(maxHeight);
        if (maxRows < 1) {
            maxRows = 1;
        }
        h = heightForRows(rowCount < maxRows ? rowCount : maxRows);
        place(y, vAnchor);
    }

    // Lists and questions sit at the bottom of the screen, above the soft key icons.
    private void dock(int availHeight) {
        int y = ScreenCanvas.screenHeight - ScreenCanvas.margin - borderSize;
        fit(availHeight - ScreenCanvas.margin - borderSize - (title.length() > 0 ? titleSize : borderSize), y, (byte) 1);
        showSelection();
    }

    public final void setText(String s) {
        text = s;
        layout();
        scrollY = 0;
        nextScroll = 0L;
        revealStart = GameState.now();
        // Without revealSpeed the whole text is shown at once.
        shown = revealSpeed > 0 ? 0 : total;
    }

    /** Fills a list: labels are shown, and getSelected gives the matching value (or the label). */
    public final void setItems(String[] labels, Object[] values) {
        this.labels = labels;
        this.values = values;
        selectedIndex = 0;
        scrollY = 0;
        layout();
        shown = total;
    }

    public final void replaceItem(String old, String label) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(old)) {
                labels[i] = label;
                layout();
                return;
            }
        }
    }

    /** The box is filled with a gradient from the top colour to the bottom one. */
    public final void setColors(int topColor, int bottomColor) {
        fillImage = ScreenCanvas.createGradientImage(width, height, topColor, bottomColor);
        opaque = true;
    }

    /** Text then appears as on a typewriter, n characters per 1/30 s. */
    public final void setRevealSpeed(int n) {
        revealSpeed = n;
    }

    public final Object getSelected() {
        if (labels == null) {
            return null;
        }
        return values != null ? values[selectedIndex] : labels[selectedIndex];
    }

    /** The selected entry of a list, otherwise the title. */
    public final char[] title() {
        return (labels != null ? labels[selectedIndex] : title).toCharArray();
    }

    /** Percentage of the text shown so far. */
    public final int progress() {
        return total == 0 ? 100 : shown * 100 / total;
    }

    /**
     * Takes a key as the screens get it (raw code, action) and returns true when the box is
     * confirmed. Up and down (left and right too on a question) move the selection or scroll; fire
     * confirms a list, and a text once it is all shown and scrolled to its end. Actions 97 and up
     * are left to the screens.
     */
    public final boolean handleKey(int key, int action) {
        if (key == 0 && action == 0 || action >= 97 || GameState.now() < lockUntil) {
            return false;
        }
        if (shown < total) {
            // A key while the text is still appearing shows all of it.
            shown = total;
            return false;
        }
        if (tapDismiss) {
            return enabled;
        }
        if (labels != null) {
            int move = 0;
            if (action == 1 || kind == 2 && action == 2) {
                move = -1;
            } else if (action == 6 || kind == 2 && action == 5) {
                move = 1;
            }
            if (move != 0) {
                int i = selectedIndex + move;
                if (i < 0) {
                    i = wrapAround ? labels.length - 1 : 0;
                } else if (i >= labels.length) {
                    i = wrapAround ? 0 : labels.length - 1;
                }
                selectedIndex = i;
                showSelection();
                return false;
            }
        } else if (action == 1) {
            if (scrollY > 0) {
                scrollY--;
            }
            return false;
        } else if (action == 6) {
            if (scrollY + visibleRows < rowCount) {
                scrollY++;
            }
            return false;
        }
        if (action != 8) {
            return false;
        }
        if (labels == null && scrollY + visibleRows < rowCount) {
            // Fire turns a page before it confirms.
            scrollY += visibleRows;
            if (scrollY > rowCount - visibleRows) {
                scrollY = rowCount - visibleRows;
            }
            return false;
        }
        return enabled;
    }

    public final void paint(Graphics g) {
        paintBackground(g);
        paintContent(g);
    }

    /** Fill, frame and title bar. */
    public final void paintBackground(Graphics g) {
        if (plain || h <= 0) {
            return;
        }
        int left = x - borderSize;
        if (opaque) {
            if (fillImage != null) {
                ScreenCanvas.tileHorizontally(g, fillImage, left, top, width, height);
            } else {
                g.setColor(fill);
                g.fillRect(left, top, width, height);
            }
        }
        g.setColor(frameColor());
        g.drawRect(left, top, width - 1, height - 1);
        g.drawRect(x - 1, textY - 1, w + 1, h + 1);
        if (title.length() > 0) {
            g.fillRect(left, top, width, titleSize);
            char[] t = title.toCharArray();
            drawText(g, t, 0, t.length, x + (w - textWidth(t, 0, t.length, true) >> 1), top + 1, fill, true, false);
        }
    }

    /** The rows in view, the selection bar, and the arrows that show more rows or wait for fire. */
    public final void paintContent(Graphics g) {
        if (defaultYes || defaultNo) {
            selectedIndex = defaultYes ? 0 : 1;
            defaultYes = false;
            defaultNo = false;
            showSelection();
        }
        if (h <= 0) {
            return;
        }
        step();
        g.setClip(x, textY, w, h);
        int room = w - indent - (padding << 1);
        int remaining = shown;
        for (int r = 0; r < rowCount; r++) {
            char[] row = rows[r];
            int len = row.length;
            if (rowItem[r] < 0) {
                if (len > remaining) {
                    len = remaining;
                }
                remaining -= len;
            }
            if (r < scrollY || r >= scrollY + visibleRows) {
                continue;
            }
            int y = textY + (r - scrollY) * lineHeight;
            int color = textColor;
            if (rowItem[r] == selectedIndex) {
                g.setColor(bar);
                g.fillRect(x, y, w, lineHeight);
                color = barText;
            }
            int tx = textX;
            if (hAlign == 2) {
                tx += room - textWidth(row, 0, row.length, bold) >> 1;
            }
            drawText(g, row, 0, len, tx, y, color, bold, false);
        }
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
        g.setColor(textColor);
        int ax = x + w - padding - 3;
        if (scrollY > 0) {
            g.fillTriangle(ax, textY, ax - 3, textY + 4, ax + 3, textY + 4);
        }
        if (scrollY + visibleRows < rowCount || selectable && active && labels == null && shown >= total && (GameState.now() & 512) != 0) {
            g.fillTriangle(ax - 3, textY + h - 5, ax + 3, textY + h - 5, ax, textY + h - 1);
        }
    }

    /** The box in its own place, filled even when it is not opaque, as a label area needs. */
    public final void drawFrame(Graphics g) {
        g.setColor(fill);
        g.fillRect(x - borderSize, top, width, height);
        paint(g);
    }

    /** The speech bubble's tail, in the speaker's text colour, toward the speaker at (px, py). */
    public final void drawAt(Graphics g, int px, int py) {
        drawTail(g, px, py, textColor);
    }

    /** The pointer toward a portrait at (px, py), in the frame colour. */
    public final void paintPointer(Graphics g, int px, int py) {
        drawTail(g, px, py, frameColor());
    }

    /**
     * The tag of a speaker at (px, py): a small bubble in the text colour with three dots, kept
     * on the screen above the box.
     */
    public final void drawLabelAt(Graphics g, int px, int py) {
        int tw = lineHeight << 1;
        int tx = px > ScreenCanvas.screenWidth - tw ? ScreenCanvas.screenWidth - tw : px;
        int ty = py - lineHeight;
        if (ty > top - lineHeight) {
            ty = top - lineHeight;
        }
        if (ty < 0) {
            ty = 0;
        }
        g.setColor(textColor);
        g.fillRoundRect(tx, ty, tw, lineHeight, 6, 6);
        g.setColor(fill);
        for (int i = 1; i < 4; i++) {
            g.fillRect(tx + i * tw / 4 - 1, ty + (lineHeight >> 1) - 1, 3, 3);
        }
    }

    // A tail from the top edge of the box toward (px, py), at most two rows long.
    private void drawTail(Graphics g, int px, int py, int color) {
        if (py >= top) {
            return;
        }
        int bx = px < x + 4 ? x + 4 : px > x + w - 4 ? x + w - 4 : px;
        int by = top - (lineHeight << 1);
        if (py > by) {
            by = py;
        }
        int ax = bx + (px - bx) * (top - by) / (top - py);
        g.setColor(color);
        g.fillTriangle(bx - 4, top, bx + 4, top, ax, by);
    }

    private int frameColor() {
        return confirmMode ? bar : inverted ? 0 : 0xFFFFFF;
    }

    // Reveals the text by the clock, keeping the row being revealed in view; once all is shown,
    // an autoScroll box moves on a row a second.
    private void step() {
        long now = GameState.now();
        if (shown < total) {
            shown = (int) ((now - revealStart) * revealSpeed * 3 / 100);
            if (shown > total) {
                shown = total;
            }
            int remaining = shown;
            int r = 0;
            while (r < rowCount && (rowItem[r] >= 0 || remaining > rows[r].length)) {
                if (rowItem[r] < 0) {
                    remaining -= rows[r].length;
                }
                r++;
            }
            if (r >= scrollY + visibleRows) {
                scrollY = r - visibleRows + 1;
            }
        } else if (autoScroll && scrollY + visibleRows < rowCount) {
            if (nextScroll == 0L) {
                nextScroll = now + 1500L;
            } else if (now >= nextScroll) {
                scrollY++;
                nextScroll = now + 1000L;
            }
        }
    }

    // Scrolls so that the selected entry is in view; the first entry brings back the rows above it.
    private void showSelection() {
        int first = -1;
        int last = 0;
        for (int r = 0; r < rowCount; r++) {
            if (rowItem[r] == selectedIndex) {
                if (first < 0) {
                    first = r;
                }
                last = r;
            }
        }
        if (first < 0) {
            return;
        }
        if (selectedIndex == 0) {
            first = 0;
        }
        if (first < scrollY) {
            scrollY = first;
        }
        if (last >= scrollY + visibleRows) {
            scrollY = last - visibleRows + 1;
        }
    }

    private void layout() {
        rowCount = 0;
        total = 0;
        if (text != null && text.length() > 0) {
            wrap(text, -1);
        }
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                wrap(labels[i], i);
            }
        }
    }

    // Breaks a string into rows at '\n' and at the last space that fits.
    private void wrap(String s, int item) {
        char[] c = s.toCharArray();
        Font f = bold ? boldFont : plainFont;
        int room = w - indent - (padding << 1);
        // A leading '+' marks an entry said at the actor (see title()); it is not shown.
        int start = item >= 0 && c.length > 0 && c[0] == '+' ? 1 : 0;
        int cut = -1;
        int lineWidth = 0;
        for (int i = start; i <= c.length; i++) {
            if (i == c.length || c[i] == '\n') {
                addRow(c, start, i, item);
                start = i + 1;
                cut = -1;
                lineWidth = 0;
                continue;
            }
            if (c[i] == ' ') {
                cut = i;
            }
            lineWidth += f.charWidth(c[i]);
            if (lineWidth > room && i > start) {
                // A word longer than a row is broken where the row is full.
                addRow(c, start, cut > start ? cut : i, item);
                start = cut > start ? cut + 1 : i;
                i = start - 1;
                cut = -1;
                lineWidth = 0;
            }
        }
    }

    private void addRow(char[] c, int from, int to, int item) {
        if (rowCount == rows.length) {
            char[][] newRows = new char[rowCount << 1][];
            int[] newItems = new int[rowCount << 1];
            System.arraycopy(rows, 0, newRows, 0, rowCount);
            System.arraycopy(rowItem, 0, newItems, 0, rowCount);
            rows = newRows;
            rowItem = newItems;
        }
        char[] row = new char[to - from];
        System.arraycopy(c, from, row, 0, row.length);
        rows[rowCount] = row;
        rowItem[rowCount++] = item;
        if (item < 0) {
            total += row.length;
        }
    }

    public static final int heightForRows(int n) {
        return n * lineHeight;
    }

    public static final int rowsForHeight(int px) {
        return px / lineHeight;
    }

    /** Width of chars in the bold (true) or the plain font. */
    public static final int textWidth(char[] c, int off, int len, boolean bold) {
        return (bold ? boldFont : plainFont).charsWidth(c, off, len);
    }

    /** Draws chars with their top left at (x, y), in the bold or plain font, with a black shadow. */
    public static final void drawText(Graphics g, char[] c, int off, int len, int x, int y, int rgb, boolean bold, boolean shadow) {
        g.setFont(bold ? boldFont : plainFont);
        if (shadow) {
            g.setColor(0);
            g.drawChars(c, off, len, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(rgb);
        g.drawChars(c, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Eight dots in a ring around (cx, cy); the lit one goes round with the clock from frame. */
    public static final void drawBusyIcon(Graphics g, int cx, int cy, byte frame) {
        int lit = (int) (GameState.now() / 100 + frame & 7);
        int r = (busyIconHeight >> 1) - 1;
        for (int i = 0; i < 8; i++) {
            g.setColor(i == lit ? 0xFFFFFF : 0x808080);
            g.fillRect(cx + spokes[i << 1] * r / 8 - 1, cy + spokes[(i << 1) + 1] * r / 8 - 1, 3, 3);
        }
    }

    /** The template with its '~' replaced by the value. */
    public static final String format(String template, int value) {
        int i = template.indexOf('~');
        if (i < 0) {
            return template;
        }
        return new StringBuffer().append(template.substring(0, i)).append(value).append(template.substring(i + 1)).toString();
    }

    /** The entries without the null ones. */
    public static final String[] layoutItems(String[] items) {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                n++;
            }
        }
        String[] list = new String[n];
        n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                list[n++] = items[i];
            }
        }
        return list;
    }
}
