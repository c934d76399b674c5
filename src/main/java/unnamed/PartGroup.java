package unnamed;

/**
 * Lays its children out in a vertical column. The widest child sets the group's width, and the
 * children's sizes are summed for its height. Offset slots 0 and 1 pass through to the first and
 * last child once there is one. Otherwise they, and slots 2 and 3, live in values.
 */
final class PartGroup implements Widget {
    int capacity;
    int count;
    Widget[] children;
    private int width;
    private int height;
    private int[] values = new int[4];

    public PartGroup(GameScreen game) {
        this.children = null;
        this.capacity = 0;
        this.count = 0;
        this.setMargin(0, 0);
        this.setMargin(1, 0);
        this.setMargin(2, 0);
        this.setMargin(3, 0);
        this.recomputeSize();
    }

    /**
     * Children are laid out first so that recomputeSize sees their updated sizes.
     */
    public final void layout() {
        for (int i = 0; i < this.count; ++i) {
            this.children[i].layout();
        }

        this.recomputeSize();
    }

    /**
     * Each child receives the previous child's result, so the order of the children matters.
     */
    public final int handleKeys(int n) {
        for (int i = 0; i < this.count; ++i) {
            n = this.children[i].handleKeys(n);
        }

        return n;
    }

    /**
     * Centres each child within the group's width and stacks it below the previous one. For
     * example, with width 100, a child width of 60 and x = 10, the child's x is 10 + 50 - 30 = 30.
     * The width comes from the last recomputeSize.
     */
    public final void draw(int x, int y) {
        for (int i = 0; i < this.count; ++i) {
            final int childWidth = this.children[i].getWidth();
            final int childHeight = this.children[i].getHeight();
            this.children[i].draw(x + (this.width >> 1) - (childWidth >> 1), y);
            y += childHeight;
        }
    }

    /**
     * Each slot is cleared after painting and the array is then dropped, so the group has to be
     * refilled before the next layout or draw.
     */
    public final void dispose() {
        for (int i = 0; i < this.count; ++i) {
            this.children[i].dispose();
            this.children[i] = null;
        }

        this.children = null;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * slot must be 0 to 3. Any other value is out of range for values.
     */
    public final int getMargin(int slot) {
        if (this.count > 0 && slot == 0) {
            return this.children[0].getMargin(slot);
        }
        if (this.count > 0 && slot == 1) {
            return this.children[this.count - 1].getMargin(slot);
        }
        return this.values[slot];
    }

    public final void setMargin(int slot, int value) {
        if (this.count > 0 && slot == 0) {
            this.children[0].setMargin(slot, value);
        }
        else if (this.count > 0 && slot == 1) {
            this.children[this.count - 1].setMargin(slot, value);
        }
        else {
            this.values[slot] = value;
        }
    }

    /**
     * With no children, both width and height come out as 0.
     */
    private void recomputeSize() {
        this.height = 0;
        this.width = 0;
        for (int i = 0; i < this.count; ++i) {
            final int childWidth = this.children[i].getWidth();
            if (this.width < childWidth) {
                this.width = childWidth;
            }
            this.height += this.children[i].getHeight();
        }
    }

    /**
     * Grows the array by exactly one slot, copying the count existing entries and leaving the new
     * slot null. count is not changed here. On the first call children is null, but it is never
     * read because count is 0.
     */
    void addChild(int n) {
        ++this.capacity;
        final Widget[] oldChildren = this.children;
        this.children = new Widget[this.capacity];
        for (int i = 0; i < this.capacity; ++i) {
            this.children[i] = null;
            if (i < this.count) {
                this.children[i] = oldChildren[i];
            }
        }
    }
}
