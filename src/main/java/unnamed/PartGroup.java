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
     * example, with width 100, a child width of 60 and n = 10, the child's x is 10 + 50 - 30 = 30.
     * The width comes from the last recomputeSize.
     */
    public final void draw(int n, int n2) {
        for (int i = 0; i < this.count; ++i) {
            final int index = this.children[i].getWidth();
            final int size = this.children[i].getHeight();
            this.children[i].draw(n + (this.width >> 1) - (index >> 1), n2);
            n2 += size;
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
     * n must be 0 to 3. Any other value is out of range for values.
     */
    public final int getMargin(int n) {
        if (this.count > 0 && n == 0) {
            return this.children[0].getMargin(n);
        }
        if (this.count > 0 && n == 1) {
            return this.children[this.count - 1].getMargin(n);
        }
        return this.values[n];
    }

    public final void setMargin(int n, int n2) {
        if (this.count > 0 && n == 0) {
            this.children[0].setMargin(n, n2);
        }
        else if (this.count > 0 && n == 1) {
            this.children[this.count - 1].setMargin(n, n2);
        }
        else {
            this.values[n] = n2;
        }
    }

    /**
     * With no children, both width and height come out as 0.
     */
    private void recomputeSize() {
        this.height = 0;
        this.width = 0;
        for (int i = 0; i < this.count; ++i) {
            final int index = this.children[i].getWidth();
            if (this.width < index) {
                this.width = index;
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
        final Widget[] children = this.children;
        this.children = new Widget[this.capacity];
        for (int i = 0; i < this.capacity; ++i) {
            this.children[i] = null;
            if (i < this.count) {
                this.children[i] = children[i];
            }
        }
    }
}
