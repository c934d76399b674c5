package unnamed;

final class TextItem
        implements Widget {
    private GameScreen engine;
    private BitmapFont measurer;
    private String[] lines;
    private String text;
    int[] padding;
    private int maxWidth;
    private int fitWidth;
    private int fitCount;
    private int flags;
    private int lineCount;
    private boolean wrapped;

    public TextItem(GameScreen game, BitmapFont font, String text) {
        this.padding = new int[4];
        this.wrapped = false;
        this.maxWidth = 0;
        this.fitWidth = 0;
        this.measurer = null;
        this.flags = 1;
        this.engine = game;
        this.text = text;
        this.padding[0] = 8;
        this.padding[1] = 18;
        this.padding[2] = 0;
        this.padding[3] = 0;
        this.setMaxWidth(-1);
        this.measurer = font;
        this.updateMetrics();
    }

    public final void layout() {
        int screenWidth = GameScreen.screenWidth;
        int maxWidth = screenWidth - (screenWidth >> 2);
        if (this.maxWidth == -1) {
            this.setMaxWidth(maxWidth);
        } else {
            this.setMaxWidth(this.maxWidth);
        }
        BitmapFont font = this.measurer;
        String text = this.text;
        int textLength = this.text.length();
        int maxWidth2 = this.maxWidth;
        int drawFlags = this.flags;
        int height = 0;
        int fontHeight = font.countWrappedLines(text, 0, text.length(), maxWidth2, 0, drawFlags, 0);
        String[] array = new String[fontHeight];
        if ((drawFlags & 0xC) != 0) {
            height = font.measureWrappedHeight(text, 0, textLength, maxWidth2, 0);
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
                if (font.measureWidth(text, lineStart, nextEnd - lineStart) > maxWidth2) {
                    break;
                }
            }
            while (font.measureWidth(text, lineStart, lineEnd - lineStart) > maxWidth2) {
                GameScreen.assertCondition(--lineEnd > lineStart,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp",
                        1093, font.game);
            }
            // trailing spaces are scanned over but stay in the line
            for (int end = lineEnd; end >= lineStart && text.charAt(end - 1) == ' '; end--) {
            }
            array[lineIndex++] = text.substring(lineStart, lineEnd);
            lineStart = lineEnd;
        }
        this.lines = array;
        this.lineCount = this.lines.length;
        this.wrapped = true;
        this.text = null;
    }

    public final int measureHeight(int n) {
        return n;
    }

    public final void setBounds(int x, int y) {
        x += this.getIndex() >> 1;
        x += this.padding[3];
        y += this.padding[0];
        if (!this.wrapped) {
            this.measurer.drawWrappedText(this.text, 0, this.text.length(), this.maxWidth, x, y, this.flags, 0, -1, -1);
        } else {
            for (int i = 0; i < this.lineCount; ++i) {
                this.measurer.drawWrappedText(this.lines[i], 0, this.lines[i].length(), this.maxWidth, x, y, this.flags, 0, -1, -1);
                y += this.measurer.getGlyphWidth();
            }
            this.updateMetrics();
        }
    }

    public final void paint() {
        this.text = null;
    }

    public final int getIndex() {
        return this.fitWidth + this.padding[3] + this.padding[2];
    }

    public final int getSize() {
        return this.fitCount + this.padding[0] + this.padding[1];
    }

    public final int measureWidth(int direction) {
        return this.padding[direction];
    }

    public final void setOffset(int direction, int offset) {
        this.padding[direction] = offset;
    }

    public final void setMaxWidth(int width) {
        this.maxWidth = width;
        this.updateMetrics();
    }

    private void updateMetrics() {
        if (this.measurer != null && this.maxWidth > 0) {
            if (!this.wrapped) {
                this.fitCount = this.measurer.measureWrappedHeight(this.text, 0, this.text.length(), this.maxWidth, 0);
                this.fitWidth = this.measurer.measureWidth(this.text, 0, this.text.length());
            } else {
                this.fitCount = this.measurer.getGlyphWidth() * this.lineCount;
                this.fitWidth = this.maxWidth;
            }
            if (this.fitWidth > this.maxWidth) {
                this.fitWidth = this.maxWidth;
            }
        }
    }
}
