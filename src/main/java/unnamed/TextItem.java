package unnamed;

final class TextItem
        implements Widget {
    private GameScreen game;
    private BitmapFont font;
    private String[] lines;
    private String text;
    int[] padding;
    private int maxWidth;
    private int textWidth;
    private int textHeight;
    private int flags;
    private int lineCount;
    private boolean wrapped;

    public TextItem(GameScreen game, BitmapFont font, String text) {
        this.padding = new int[4];
        this.wrapped = false;
        this.maxWidth = 0;
        this.textWidth = 0;
        this.font = null;
        this.flags = 1;
        this.game = game;
        this.text = text;
        this.padding[0] = 8;
        this.padding[1] = 18;
        this.padding[2] = 0;
        this.padding[3] = 0;
        this.setMaxWidth(-1);
        this.font = font;
        this.updateMetrics();
    }

    public final void layout() {
        int screenWidth = GameScreen.screenWidth;
        int defaultWidth = screenWidth - (screenWidth >> 2);
        if (this.maxWidth == -1) {
            this.setMaxWidth(defaultWidth);
        } else {
            this.setMaxWidth(this.maxWidth);
        }
        BitmapFont font = this.font;
        String text = this.text;
        int textLength = this.text.length();
        int wrapWidth = this.maxWidth;
        int drawFlags = this.flags;
        int height = 0;
        int wrappedCount = font.countWrappedLines(text, 0, text.length(), wrapWidth, 0, drawFlags, 0);
        String[] newLines = new String[wrappedCount];
        if ((drawFlags & 0xC) != 0) {
            height = font.measureWrappedHeight(text, 0, textLength, wrapWidth, 0);
            height = 0;
        }
        int lineIndex = 0;
        int lineStart = 0;
        while (true) {
            // one line separator is consumed before the leading spaces of the next line
            if (lineStart < textLength && (text.charAt(lineStart) == '\u0001' || text.charAt(lineStart) == '\n')) {
                ++lineStart;
            }
            while (lineStart < textLength && text.charAt(lineStart) == ' ') {
                ++lineStart;
            }
            if (lineStart >= textLength) {
                break;
            }
            int lineEnd = font.findLineBreak(text, lineStart, textLength);
            if (lineEnd + 1 < textLength && ((text.charAt(lineEnd + 1) == '!') || (text.charAt(lineEnd + 1) == '.') || (text.charAt(lineEnd + 1) == '?'))) {
                lineEnd = font.findLineBreak(text, lineEnd + 1, textLength);
            }
            int nextEnd;
            for (; lineEnd < textLength - 1 && text.charAt(lineEnd) != '\u0001' && text.charAt(lineEnd) != '\n'; lineEnd = nextEnd) {
                nextEnd = font.findLineBreak(text, lineEnd + 1, textLength);
                if (nextEnd + 1 < textLength && ((text.charAt(nextEnd + 1) == '!') || (text.charAt(nextEnd + 1) == '.') || (text.charAt(nextEnd + 1) == '?'))) {
                    nextEnd = font.findLineBreak(text, nextEnd + 1, textLength);
                }
                if (font.measureWidth(text, lineStart, nextEnd - lineStart) > wrapWidth) {
                    break;
                }
            }
            while (font.measureWidth(text, lineStart, lineEnd - lineStart) > wrapWidth) {
                GameScreen.assertCondition(--lineEnd > lineStart,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp",
                        1093, font.game);
            }
            // trailing spaces are scanned over but stay in the line
            for (int end = lineEnd; end >= lineStart && text.charAt(end - 1) == ' '; end--) {
            }
            newLines[lineIndex++] = text.substring(lineStart, lineEnd);
            lineStart = lineEnd;
        }
        this.lines = newLines;
        this.lineCount = this.lines.length;
        this.wrapped = true;
        this.text = null;
    }

    public final int handleKeys(int keys) {
        return keys;
    }

    public final void draw(int x, int y) {
        x += this.getWidth() >> 1;
        x += this.padding[3];
        y += this.padding[0];
        if (!this.wrapped) {
            this.font.drawWrappedText(this.text, 0, this.text.length(), this.maxWidth, x, y, this.flags, 0, -1, -1);
        } else {
            for (int i = 0; i < this.lineCount; ++i) {
                this.font.drawWrappedText(this.lines[i], 0, this.lines[i].length(), this.maxWidth, x, y, this.flags, 0, -1, -1);
                y += this.font.getLineHeight();
            }
            this.updateMetrics();
        }
    }

    public final void dispose() {
        this.text = null;
    }

    public final int getWidth() {
        return this.textWidth + this.padding[3] + this.padding[2];
    }

    public final int getHeight() {
        return this.textHeight + this.padding[0] + this.padding[1];
    }

    public final int getMargin(int side) {
        return this.padding[side];
    }

    public final void setMargin(int side, int value) {
        this.padding[side] = value;
    }

    public final void setMaxWidth(int width) {
        this.maxWidth = width;
        this.updateMetrics();
    }

    private void updateMetrics() {
        if (this.font != null && this.maxWidth > 0) {
            if (!this.wrapped) {
                this.textHeight = this.font.measureWrappedHeight(this.text, 0, this.text.length(), this.maxWidth, 0);
                this.textWidth = this.font.measureWidth(this.text, 0, this.text.length());
            } else {
                this.textHeight = this.font.getLineHeight() * this.lineCount;
                this.textWidth = this.maxWidth;
            }
            if (this.textWidth > this.maxWidth) {
                this.textWidth = this.maxWidth;
            }
        }
    }
}
