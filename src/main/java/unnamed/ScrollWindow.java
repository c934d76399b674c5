package unnamed;

/**
 * Shows its child in a viewport half the screen high and scrolls it by key input when the child is
 * taller. Otherwise it passes everything straight to the child.
 */
final class ScrollWindow implements Widget
{
    private GameScreen owner;
    private Widget child;

    int height;
    private int scrollOffset;
    private int scrollStep;

    private int[] margins;

    public ScrollWindow(GameScreen owner, Widget child) {
        this.margins = new int[4];
        this.owner = owner;
        this.child = child;
        this.height = 60;
        this.scrollOffset = 0;
        this.scrollStep = 10;
        this.margins[0] = 2;
        this.margins[1] = 2;
        this.margins[2] = 0;
        this.margins[3] = 0;
    }

    @Override
    public final void layout() {
        // Recomputed on every layout, before the child lays out. A screen height of 320 gives a
        // height of 160.
        this.height = GameScreen.screenHeight >> 1;
        if (this.child != null) {
            this.child.layout();
        }
    }

    @Override
    public final int measureHeight(int width) {
        if (this.child != null) {
            if (this.needsScroll()) {
                // scroll keys are consumed here and not passed on to the child
                if ((width & 0x2) == 0x2 || (width & 0x1000000) == 0x1000000) {
                    // scrollOffset only goes down to -(childSize - viewportHeight). A child of 200
                    // in a viewport of 100 stops at -100.
                    this.scrollOffset -= this.scrollStep;
                    width = 0;
                    final int viewportHeight = this.getViewportHeight();
                    if (this.scrollOffset < -(this.child.getSize() - viewportHeight)) {
                        this.scrollOffset = -(this.child.getSize() - viewportHeight);
                    }
                }
                if ((width & 0x1) == 0x1 || (width & 0x40000) == 0x40000) {
                    this.scrollOffset += this.scrollStep;
                    width = 0;
                    // Together with the clamp above, this keeps the offset within [-(childSize -
                    // viewportHeight), 0].
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                    }
                }
            }
            // The child gets whatever input bits are left after scroll handling.
            return this.child.measureHeight(width);
        }
        return width;
    }

    @Override
    public final void setBounds(int x, int y) {
        if (this.needsScroll()) {
            final int middle = x + (this.getIndex() >> 1);
            // The upper indicator shows only while content is hidden above. It blinks as bit 9 of
            // elapsed2 toggles, which is every 512 ticks.
            if (this.scrollOffset < 0 && (this.owner.elapsed2 >> 9 & 0x1) == 0x1) {
                this.owner.drawCenteredC(middle, y);
            }
            // This 3 pixels plus one button height above the viewport matches the 6 and the
            // doubled button height taken off in getViewportHeight.
            y += 3;
            y += this.owner.getButtonHeight();
            final int viewportHeight = this.getViewportHeight();
            // The clip keeps child drawing inside the viewport. It is reset to the full screen
            // afterwards so later drawing is not cut off.
            this.owner.setClip(x, y, this.getIndex(), viewportHeight);
            this.child.setBounds(x, y + this.scrollOffset);
            this.owner.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            final int n = y + (viewportHeight + 3);
            // The lower indicator shows while content remains below the viewport.
            if (this.scrollOffset > -(this.child.getSize() - viewportHeight) && (this.owner.elapsed2 >> 9 & 0x1) == 0x1) {
                this.owner.drawCenteredB(middle, n);
            }
        }
        else if (this.child != null) {
            this.child.setBounds(x, y);
        }
    }

    @Override
    public final void paint() {
        this.child.paint();
        this.child = null;
    }

    @Override
    public final int getIndex() {
        return this.child.getIndex();
    }

    /**
     * This has a side effect. When the child is too tall, child margins 0 and 1 each lose half the
     * excess plus one, and neither goes below 2. With margins 10 and 8 and an excess of 6, they
     * become 6 and 4.
     */
    private boolean needsScroll() {
        final int childHeight = this.child.getSize();
        if (childHeight > this.height) {
            // shrink the child's margins so that its content fits better
            int n = this.child.measureWidth(0);
            int n2 = this.child.measureWidth(1);
            final int diff = childHeight - this.height;
            int n3 = n - (diff >> 1) - 1;
            int n4 = n2 - (diff >> 1) - 1;
            if (n3 < 2) {
                n4 -= 2 - n3;
                n3 = 2;
            }
            if (n4 < 2) {
                n3 -= 2 - n4;
                n4 = 2;
            }
            if (n3 < 2) {
                n3 = 2;
            }
            this.child.setOffset(0, n3);
            this.child.setOffset(1, n4);
        }
        // The check runs again because shrinking the margins may have made the child fit.
        return this.child != null && this.child.getSize() > this.height;
    }

    @Override
    public final int getSize() {
        if (this.needsScroll()) {
            // While scrolling, the reported size is the fixed height plus this widget's own top
            // margins, whatever the child's size.
            return this.height + this.margins[0] + this.margins[1];
        }
        return this.child.getSize();
    }

    private int getViewportHeight() {
        if (this.needsScroll()) {
            // With a height of 160 and a button height of 10, the viewport is 160 - 20 - 6 = 134.
            return this.height - (this.owner.getButtonHeight() << 1) - 6;
        }
        return this.child.getSize();
    }

    @Override
    public final int measureWidth(final int n) {
        // n indexes the four margins. Entries 0 and 1 start at 2, entries 2 and 3 at 0.
        return this.margins[n];
    }

    @Override
    public final void setOffset(final int n, final int n2) {
        this.margins[n] = n2;
    }
}
