/*
 * Records pointer press, drag and release points and keeps a list of rectangular regions tagged
 * with ids, so isRegionHit can ask whether the current pointer point is inside a given region. A
 * press sets the current point and the pressed flag, drags move that point, and a release puts it
 * back at the press point and clears pressed, so hits are reported only while the pointer is down.
 */
package unnamed;

import java.util.Vector;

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

    public final void addRegion(final int id, final int x, final int y, final int width, final int height) {
        if (this.regions == null) {
            this.regions = new Vector();
        }
        final int[] region = new int[5];
        region[4] = id;
        region[0] = x;
        region[1] = y;
        region[2] = width;
        region[3] = height;
        this.regions.addElement(region);
    }

    public final void clearRegions() {
        this.regions = new Vector();
    }

    /**
     * Same as addRegion, but the region goes to the front of the list.
     */
    public final void insertRegion(final int id, final int x, final int y, final int width, final int height) {
        if (this.regions == null) {
            this.regions = new Vector();
        }
        final int[] region = new int[5];
        region[4] = id;
        region[0] = x;
        region[1] = y;
        region[2] = width;
        region[3] = height;
        this.regions.insertElementAt(region, 0);
    }

    /**
     * Only the first region with the id is tested, so one added by insertRegion shadows older
     * regions sharing its id.
     */
    public final boolean isRegionHit(final int id) {
        if (this.regions == null || !this.pressed) {
            return false;
        }
        for (int i = 0; i < this.regions.size(); ++i) {
            final int[] region = (int[])this.regions.elementAt(i);
            if (region[4] == id) {
                // Edges are exclusive: for {10, 10, 20, 20}, x 10 and x 30 miss while 11 to 29
                // hit.
                return this.curX > region[0] && this.curX < region[0] + region[2] && this.curY > region[1] && this.curY < region[1] + region[3];
            }
        }
        return false;
    }

    public static boolean inside(final int x, final int y, final int[] region) {
        return x > region[0] && x < region[0] + region[2] && y > region[1] && y < region[1] + region[3];
    }

    @Override
    public void pointerPressed(final int x, final int y) {
        this.downX = x;
        this.downY = y;
        this.curX = this.downX;
        this.curY = this.downY;
        this.pressed = true;
        this.released = false;
    }

    @Override
    public void pointerDragged(final int x, final int y) {
        this.dragging = true;
        this.dragX = x;
        this.dragY = y;
        this.curX = this.dragX;
        this.curY = this.dragY;
    }

    @Override
    public void pointerReleased(final int x, final int y) {
        // The release point is kept in releaseX and releaseY.
        this.released = true;
        this.releaseX = x;
        this.releaseY = y;
        this.curX = this.downX;
        this.curY = this.downY;
        this.pressed = false;
        this.dragging = false;
    }
}
