/*
 * Wraps one child widget in a window of fixed height and lets key presses scroll it when the child
 * is taller than that window. needsScroll is the shared test: it first squeezes the child's top
 * and bottom margins toward 2 and then compares heights, and draw, handleKeys, getHeight and
 * getViewportHeight all call it, so each can change the child's margins. draw shifts the child by
 * scrollOffset inside a clip, with blinking arrows marking hidden content.
 */
package unnamed;

final class ScrollWindow implements Widget
{
    private GameScreen owner;
    private Widget child;

    /**
     * Height the child must exceed before scrolling starts; getHeight adds this window's own top
     * and bottom margins to it.
     */
    int height;
    /**
     * 0 shows the child's top; negative values move it up, as far as minus the child's overflow
     * past the viewport.
     */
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
        this.height = GameScreen.screenHeight >> 1;
        if (this.child != null) {
            this.child.layout();
        }
    }

    @Override
    public final int handleKeys(int keys) {
        if (this.child != null) {
            if (this.needsScroll()) {
                // scroll keys are consumed here and not passed on to the child
                if ((keys & 0x2) == 0x2 || (keys & 0x1000000) == 0x1000000) {
                    this.scrollOffset -= this.scrollStep;
                    keys = 0;
                    final int viewportHeight = this.getViewportHeight();
                    if (this.scrollOffset < -(this.child.getHeight() - viewportHeight)) {
                        // A 200-high child in a 44-high viewport can go down to -156.
                        this.scrollOffset = -(this.child.getHeight() - viewportHeight);
                    }
                }
                // keys was zeroed above, so when both key groups are held only the first scroll
                // applies in a call.
                if ((keys & 0x1) == 0x1 || (keys & 0x40000) == 0x40000) {
                    this.scrollOffset += this.scrollStep;
                    keys = 0;
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                    }
                }
            }
            return this.child.handleKeys(keys);
        }
        return keys;
    }

    @Override
    public final void draw(int x, int y) {
        if (this.needsScroll()) {
            final int middle = x + (this.getWidth() >> 1);
            // The upper indicator shows only while content is hidden above. It blinks as bit 9 of
            // screenTime toggles, which is every 512 ticks.
            if (this.scrollOffset < 0 && (this.owner.screenTime >> 9 & 0x1) == 0x1) {
                this.owner.drawMoreAbove(middle, y);
            }
            // Content starts below the upper arrow plus 3 pixels, matching the spacing
            // getViewportHeight subtracts.
            y += 3;
            y += this.owner.getArrowHeight();
            final int viewportHeight = this.getViewportHeight();
            this.owner.setClip(x, y, this.getWidth(), viewportHeight);
            this.child.draw(x, y + this.scrollOffset);
            this.owner.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            final int arrowY = y + (viewportHeight + 3);
            if (this.scrollOffset > -(this.child.getHeight() - viewportHeight) && (this.owner.screenTime >> 9 & 0x1) == 0x1) {
                this.owner.drawMoreBelow(middle, arrowY);
            }
        }
        else if (this.child != null) {
            this.child.draw(x, y);
        }
    }

    @Override
    public final void dispose() {
        this.child.dispose();
        this.child = null;
    }

    @Override
    public final int getWidth() {
        return this.child.getWidth();
    }

    private boolean needsScroll() {
        final int childHeight = this.child.getHeight();
        if (childHeight > this.height) {
            // shrink the child's margins so that its content fits better
            int top = this.child.getMargin(0);
            int bottom = this.child.getMargin(1);
            final int diff = childHeight - this.height;
            // Each side gives up half the overflow plus one; top 20 and bottom 20 with 10 over
            // give 14 and 14.
            int newTop = top - (diff >> 1) - 1;
            int newBottom = bottom - (diff >> 1) - 1;
            // A side that falls under 2 is set to 2 and the shortfall comes off the other side;
            // top is clamped once more so both end at 2 or above.
            if (newTop < 2) {
                newBottom -= 2 - newTop;
                newTop = 2;
            }
            if (newBottom < 2) {
                newTop -= 2 - newBottom;
                newBottom = 2;
            }
            if (newTop < 2) {
                newTop = 2;
            }
            this.child.setMargin(0, newTop);
            this.child.setMargin(1, newBottom);
        }
        // While the child stays taller than height, every call lowers its margins again.
        return this.child != null && this.child.getHeight() > this.height;
    }

    @Override
    public final int getHeight() {
        if (this.needsScroll()) {
            return this.height + this.margins[0] + this.margins[1];
        }
        return this.child.getHeight();
    }

    private int getViewportHeight() {
        if (this.needsScroll()) {
            // Room for two arrows and 6 pixels of spacing is removed; height 60 with arrow height
            // 5 leaves 44.
            return this.height - (this.owner.getArrowHeight() << 1) - 6;
        }
        return this.child.getHeight();
    }

    @Override
    public final int getMargin(final int side) {
        // side indexes the four margins. Entries 0 and 1 start at 2, entries 2 and 3 at 0.
        return this.margins[side];
    }

    @Override
    public final void setMargin(final int side, final int value) {
        this.margins[side] = value;
    }
}
