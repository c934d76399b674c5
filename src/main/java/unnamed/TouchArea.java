package unnamed;

import java.util.Vector;

/**
 * Records pointer state and tests the current pointer position against rectangles tagged with an
 * id.
 */
public abstract class TouchArea extends BaseCanvas
{
    private boolean pressed;
    boolean dragging;
    boolean released;
    private int curX;
    private int curY;
    private int downX;
    private int downY;
    public int dragX;
    public int dragY;
    public int releaseX;
    public int releaseY;
    // each region is {x, y, width, height, id}
    Vector regions;

    /**
     * The first argument is the id. The region is appended, so among regions sharing an id, the
     * earliest added is tested.
     */
    public final void addRegion(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.regions == null) {
            this.regions = new Vector();
        }
        final int[] array = new int[5];
        array[4] = n;
        array[0] = n2;
        array[1] = n3;
        array[2] = n4;
        array[3] = n5;
        this.regions.addElement(array);
    }

    public final void clearRegions() {
        this.regions = new Vector();
    }

    /**
     * Inserted first, so it takes precedence over existing regions with the same id.
     */
    public final void insertRegion(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.regions == null) {
            this.regions = new Vector();
        }
        final int[] array = new int[5];
        array[4] = n;
        array[0] = n2;
        array[1] = n3;
        array[2] = n4;
        array[3] = n5;
        this.regions.insertElementAt(array, 0);
    }

    /**
     * Only the first region with the id is tested, and all edges are exclusive. x 10 with width 20
     * hits 11 to 29. False while not pressed.
     */
    public final boolean isRegionHit(final int n) {
        if (this.regions == null || !this.pressed) {
            return false;
        }
        for (int i = 0; i < this.regions.size(); ++i) {
            final int[] array = (int[])this.regions.elementAt(i);
            if (array[4] == n) {
                return this.curX > array[0] && this.curX < array[0] + array[2] && this.curY > array[1] && this.curY < array[1] + array[3];
            }
        }
        return false;
    }

    public static boolean inside(final int n, final int n2, final int[] array) {
        return n > array[0] && n < array[0] + array[2] && n2 > array[1] && n2 < array[1] + array[3];
    }

    @Override
    public void pointerPressed(final int n, final int n2) {
        this.downX = n;
        this.downY = n2;
        this.curX = this.downX;
        this.curY = this.downY;
        this.pressed = true;
        this.released = false;
    }

    @Override
    public void pointerDragged(final int n, final int n2) {
        // This does not check pressed. Only release clears dragging.
        this.dragging = true;
        this.dragX = n;
        this.dragY = n2;
        this.curX = this.dragX;
        this.curY = this.dragY;
    }

    @Override
    public void pointerReleased(final int n, final int n2) {
        this.released = true;
        this.releaseX = n;
        this.releaseY = n2;
        // After release the current position returns to the press point. releaseX and releaseY
        // keep where it ended.
        this.curX = this.downX;
        this.curY = this.downY;
        this.pressed = false;
        this.dragging = false;
    }
}
