/*
 * Keeps copies of menu rows in a growable array, works out shared column widths, and draws the
 * rows stacked inside a clipped viewport. show must run before draw paints anything; it allocates
 * rows and zeroes both scroll offsets. addItem copies each row, points the copy back at this list
 * and rebuilds maxColumns and columnWidths over every row. updateScroll centres the focused row
 * into scrollOffset, but draw reads lastScrollOffset, so saveScroll must follow updateScroll
 * before a new offset takes effect. The scroll flags also decide whether the more-above and
 * more-below markers appear.
 */
package unnamed;

final class ListMenu
{
    GameScreen app;
    boolean canScrollUp;
    boolean canScrollDown;
    boolean shown;
    boolean focusable;
    /**
     * Focused row; getSelectedIndex reports it only while focusable is true, and draw and
     * updateScroll measure and highlight that row as selected.
     */
    int focusIndex;
    /**
     * Stays 1, so once the capacity from show is used up each addItem reallocates and copies the
     * whole array.
     */
    private int growStep;
    int itemCount;
    private int capacity;
    MenuBuilder[] items;
    private int originX;
    int originY;
    private int viewWidth;
    int viewHeight;
    int maxColumns;
    int[] columnWidths;
    int scrollOffset;
    /**
     * Threshold that draw compares row tops against; only show and saveScroll change it.
     */
    private int lastScrollOffset;

    public ListMenu(final GameScreen app) {
        this.canScrollDown = true;
        this.canScrollUp = false;
        this.app = app;
        this.shown = false;
        this.growStep = 1;
        this.items = null;
        this.focusable = false;
        this.setPosition(this.focusIndex = 0, 0);
        this.setSize(this.capacity = 0, 0);
        this.itemCount = 0;
        this.maxColumns = 0;
        this.columnWidths = null;
    }

    /**
     * Takes effect only on the first call. It adds that many rows of capacity and resets both scroll
     * offsets.
     */
    public final void show(final int rows) {
        if (!this.shown) {
            this.shown = true;
            this.grow(rows);
            this.lastScrollOffset = (this.scrollOffset = 0);
        }
    }

    /**
     * Grows the array by step and keeps the existing items. Slots from itemCount onward are null, so
     * capacity 3 with a step of 2 becomes 5.
     */
    private void grow(final int step) {
        final int capacity = this.capacity + step;
        final MenuBuilder[] items = new MenuBuilder[capacity];
        for (int i = 0; i < capacity; ++i) {
            if (i < this.itemCount) {
                items[i] = this.items[i];
            }
            else {
                items[i] = null;
            }
        }
        this.items = null;
        this.items = items;
        this.capacity = capacity;
    }

    public final void addItem(final MenuBuilder row) {
        // Before show the capacity is 0 and the array null; grow copes because it copies nothing
        // while itemCount is 0.
        if (this.itemCount == this.capacity) {
            this.grow(this.growStep);
        }
        final MenuBuilder copy = new MenuBuilder(row);
        this.items[this.itemCount] = copy;
        ++this.itemCount;
        copy.list = this;
        this.maxColumns = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            final int columns = this.items[i].count;
            this.maxColumns = ((columns > this.maxColumns) ? columns : this.maxColumns);
        }
        this.columnWidths = null;
        if (this.maxColumns != 0) {
            this.columnWidths = new int[this.maxColumns];
            for (int j = 0; j < this.maxColumns; ++j) {
                this.columnWidths[j] = 0;
            }
            for (int k = 0; k < this.itemCount; ++k) {
                final MenuBuilder item = this.items[k];
                // addItem sets list on each copy it stores, so every row's list is this list and
                // the widths below land in this array.
                GameScreen.assertCondition(item.list != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 564, item.app);
                for (int columnCount = item.list.maxColumns, l = 0; l < columnCount; ++l) {
                    int width;
                    if (l < item.count) {
                        width = item.maxWidth(l);
                    }
                    else {
                        // columns the item lacks share its total width
                        int total = 0;
                        for (int col = 0; col < item.count; ++col) {
                            total += item.maxWidth(col);
                        }
                        // With maxColumns 3 and a one-cell row 60 wide, columns 1 and 2 each get
                        // 60 / 3 = 20 from that row.
                        width = total / columnCount;
                    }
                    // Each column keeps the widest value any row gives it.
                    item.list.columnWidths[l] = (((width > item.list.columnWidths[l]) ? width : item.list.columnWidths[l]));
                }
            }
        }
    }

    public final void saveScroll(final int millis) {
        // Copies scrollOffset into the value draw actually uses.
        this.lastScrollOffset = this.scrollOffset;
    }

    public final int getSelectedIndex() {
        if (!this.focusable) {
            return -1;
        }
        return this.focusIndex;
    }

    public final void setPosition(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public final void setSize(final int viewWidth, final int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public final void updateScroll() {
        if (!this.focusable) {
            return;
        }
        this.canScrollDown = true;
        this.canScrollUp = true;
        int total = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            // The focused row is measured with its selected flag, matching the height draw gives
            // it.
            total += this.items[i].measure(i == this.getSelectedIndex());
        }
        final int maxOffset = total - this.viewHeight;
        int focusTop = 0;
        for (int j = 0; j < this.focusIndex; ++j) {
            // j is always below focusIndex, so every row above the focus is measured unselected.
            focusTop += this.items[j].measure(this.focusIndex == j);
        }
        // Ten rows of 20 in an 80-high view give maxOffset 120: focus 5 gives 100 - 40 = 60, focus
        // 1 gives -20, clamped to 0, and focus 9 gives 140, clamped to 120.
        this.scrollOffset = focusTop - (this.viewHeight >> 1);
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            this.canScrollUp = false;
        }
        // When every row fits, maxOffset is negative, so this clamp wins over the one above and
        // leaves that negative value with canScrollDown cleared.
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
            this.canScrollDown = false;
        }
    }

    public final void draw() {
        // The viewport clip is set before the shown check; the full-screen clip is put back only
        // at the end of a shown draw.
        this.app.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
        if (!this.shown) {
            return;
        }
        int y = this.originY;
        for (int i = 0; i < this.itemCount; ++i) {
            final boolean selected = i == this.getSelectedIndex();
            // With app.listCount 1 each row is shifted right by 70 and narrowed by the same
            // amount.
            final int inset = (this.app.listCount == 1) ? 70 : 0;
            // Rows starting above lastScrollOffset are not drawn but still advance y.
            if (y >= this.lastScrollOffset) {
                final MenuBuilder row = this.items[i];
                final int rowWidth = this.viewWidth - inset;
                final int rowY = y + 10;
                final int rowX = this.originX + inset;
                final int rowHeight = row.measure(selected);
                if (selected) {
                    final int highlightInset = (row.app.listCount == 1) ? 70 : 0;
                    // The highlight reaches 70 further left when row.app.listCount is 1, so it can
                    // cover the inset that rowX skipped.
                    row.app.fillRect(rowX - highlightInset, rowY, rowWidth + highlightInset, rowHeight, 16351756);
                }
                GameScreen.assertCondition(row.list != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 633, row.app);
                // Vertical middle of the row; rowY 30 and height 20 give 39.
                final int middleY = rowY + (rowHeight >> 1) - 1;
                // Only rows of 1, 2 or 3 cells draw content; any other count gets just the
                // highlight.
                if (row.count == 3) {
                    // The middle cell is centred on the row; cells 0 and 1 are placed at its left
                    // edge and cell 2 at its right edge.
                    final int middleWidth = row.items[1].measure();
                    final int centerX = rowX + (rowWidth >> 1);
                    row.items[0].draw(centerX - (middleWidth >> 1), middleY, 6);
                    row.items[1].draw(centerX - (middleWidth >> 1), middleY, 4);
                    row.items[2].draw(centerX + (middleWidth >> 1), middleY, 4);
                }
                else if (row.count == 2) {
                    // The two cells sit either side of the row centre, one pixel off it each way.
                    final int centerX = rowX + (rowWidth >> 1);
                    row.items[0].draw(centerX - 1, middleY, 6);
                    row.items[1].draw(centerX + 1, middleY, 4);
                }
                else if (row.count == 1) {
                    row.items[0].draw(rowX + (rowWidth >> 1), middleY, 5);
                }
            }
            y += this.items[i].measure(selected);
        }
        this.app.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // While MenuScreen.drawingScroll is set, the flags follow the focus instead of
        // updateScroll's clamps: with five items, focus 4 clears canScrollDown and sets
        // canScrollUp.
        if (MenuScreen.drawingScroll) {
            if (this.focusIndex == this.itemCount - 1) {
                this.canScrollDown = false;
            }
            else {
                this.canScrollDown = true;
            }
            if (this.focusIndex == 0) {
                this.canScrollUp = false;
            }
            else {
                this.canScrollUp = true;
            }
        }
        // Indicators appear only for focusable lists and blink with bit 9 of screenTime.
        if (this.focusable && this.canScrollDown && (this.app.screenTime >> 9 & 0x1) == 0x1) {
            // This marker sits one pixel under the viewport, centred on the screen.
            this.app.drawMoreBelow(GameScreen.screenWidth >> 1, this.originY + this.viewHeight + 1);
        }
        if (this.focusable && this.canScrollUp && (this.app.screenTime >> 9 & 0x1) == 0x1) {
            // This marker sits 5 pixels above originY.
            this.app.drawMoreAbove(GameScreen.screenWidth >> 1, this.originY - 5);
        }
    }
}
