package unnamed;

/**
 * A vertical list of MenuBuilder rows, drawn in a clipped view with blinking scroll indicators.
 */
final class ListMenu
{
    GameScreen app;
    boolean canScrollUp;
    boolean canScrollDown;
    boolean shown;
    boolean focusable;
    int focusIndex;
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
     * Takes effect only on the first call. It adds n slots of capacity and resets both scroll
     * offsets.
     */
    public final void show(final int n) {
        if (!this.shown) {
            this.shown = true;
            this.layoutItems(n);
            this.lastScrollOffset = (this.scrollOffset = 0);
        }
    }

    /**
     * Grows the array by n and keeps the existing items. Slots from itemCount onward are null, so
     * capacity 3 with n of 2 becomes 5.
     */
    private void layoutItems(final int n) {
        final int capacity = this.capacity + n;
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

    /**
     * Grows by growStep when full. It stores a new MenuBuilder made from the argument, not the
     * argument itself.
     */
    public final void addItem(final MenuBuilder menuBuilder) {
        if (this.itemCount == this.capacity) {
            this.layoutItems(this.growStep);
        }
        final MenuBuilder listener = new MenuBuilder(menuBuilder);
        this.items[this.itemCount] = listener;
        ++this.itemCount;
        listener.listener = this;
        // The column count and every column width are recomputed over all items on each add.
        this.maxColumns = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            final int maxColumns = this.items[i].count;
            this.maxColumns = ((maxColumns > this.maxColumns) ? maxColumns : this.maxColumns);
        }
        this.columnWidths = null;
        if (this.maxColumns != 0) {
            this.columnWidths = new int[this.maxColumns];
            for (int j = 0; j < this.maxColumns; ++j) {
                this.columnWidths[j] = 0;
            }
            for (int k = 0; k < this.itemCount; ++k) {
                final MenuBuilder menuBuilder2 = this.items[k];
                GameScreen.assertCondition(menuBuilder2.listener != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 564, menuBuilder2.app);
                for (int listener3 = menuBuilder2.listener.maxColumns, l = 0; l < listener3; ++l) {
                    int n;
                    if (l < menuBuilder2.count) {
                        n = menuBuilder2.maxWidth(l);
                    }
                    else {
                        // columns the item lacks share its total width
                        int n2 = 0;
                        for (int n3 = 0; n3 < menuBuilder2.count; ++n3) {
                            n2 += menuBuilder2.maxWidth(n3);
                        }
                        // An item with columns of 30 and 20 in a three-column list gives 50 / 3 =
                        // 16 to its missing column.
                        n = n2 / listener3;
                    }
                    // Each column width is the largest any item asks for.
                    menuBuilder2.listener.columnWidths[l] = (((n > menuBuilder2.listener.columnWidths[l]) ? n : menuBuilder2.listener.columnWidths[l]));
                }
            }
        }
    }

    public final void saveScroll(final int n) {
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

    /**
     * Centres the focused row. The offset is the height above it minus half the view, clamped to
     * [0, total - viewHeight]. Rows of 20 with focus 5 and a view of 60 give 70.
     */
    public final void updateScroll() {
        if (!this.focusable) {
            return;
        }
        this.canScrollDown = true;
        this.canScrollUp = true;
        int n = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            // Rows are measured by selection state because the selected row may have a different
            // height.
            n += this.items[i].measure(i == this.getSelectedIndex());
        }
        final int n2 = n - this.viewHeight;
        int n3 = 0;
        for (int j = 0; j < this.focusIndex; ++j) {
            n3 += this.items[j].measure(this.focusIndex == j);
        }
        this.scrollOffset = n3 - (this.viewHeight >> 1);
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            this.canScrollUp = false;
        }
        // When the content is shorter than the view, this clamp wins and the offset becomes
        // negative.
        if (this.scrollOffset > n2) {
            this.scrollOffset = n2;
            this.canScrollDown = false;
        }
    }

    public final void draw() {
        this.app.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
        if (!this.shown) {
            return;
        }
        int originY = this.originY;
        for (int i = 0; i < this.itemCount; ++i) {
            final boolean b = i == this.getSelectedIndex();
            // With a single app item, rows are inset by 70 and the highlight extends 70 to the
            // left.
            final int n = (this.app.itemCount == 1) ? 70 : 0;
            // Rows starting above lastScrollOffset are not drawn but still advance originY.
            if (originY >= this.lastScrollOffset) {
                final MenuBuilder menuBuilder = this.items[i];
                final int n3 = this.viewWidth - n;
                final int n4 = originY + 10;
                final int n5 = this.originX + n;
                final int measure = menuBuilder.measure(b);
                if (b) {
                    final int n6 = (menuBuilder.app.itemCount == 1) ? 70 : 0;
                    menuBuilder.app.fillRect(n5 - n6, n4, n3 + n6, measure, 16351756);
                }
                GameScreen.assertCondition(menuBuilder.listener != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 633, menuBuilder.app);
                // This is the row's vertical middle, one pixel up.
                final int n7 = n4 + (measure >> 1) - 1;
                if (menuBuilder.count == 3) {
                    final int n8 = menuBuilder.items[1].measure();
                    final int n9 = n5 + (n3 >> 1);
                    menuBuilder.items[0].draw(n9 - (n8 >> 1), n7, 6);
                    menuBuilder.items[1].draw(n9 - (n8 >> 1), n7, 4);
                    menuBuilder.items[2].draw(n9 + (n8 >> 1), n7, 4);
                }
                else if (menuBuilder.count == 2) {
                    final int n10 = n5 + (n3 >> 1);
                    menuBuilder.items[0].draw(n10 - 1, n7, 6);
                    menuBuilder.items[1].draw(n10 + 1, n7, 4);
                }
                else if (menuBuilder.count == 1) {
                    menuBuilder.items[0].draw(n5 + (n3 >> 1), n7, 5);
                }
            }
            originY += this.items[i].measure(b);
        }
        this.app.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // In this mode the flags follow the focus position rather than updateScroll.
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
        // Indicators appear only for focusable lists and blink with bit 9 of elapsed2.
        if (this.focusable && this.canScrollDown && (this.app.elapsed2 >> 9 & 0x1) == 0x1) {
            this.app.drawCenteredB(GameScreen.screenWidth >> 1, this.originY + this.viewHeight + 1);
        }
        if (this.focusable && this.canScrollUp && (this.app.elapsed2 >> 9 & 0x1) == 0x1) {
            this.app.drawCenteredC(GameScreen.screenWidth >> 1, this.originY - 5);
        }
    }
}
