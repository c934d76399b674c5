package unnamed;

final class Tracker
{
    public short triangle;
    public int x;
    public int y;
    public int height;

    public Tracker() {
        this.reset();
    }

    /**
     * The constructor calls this, so new and reset trackers match: triangle -1, and x, y and height 0.
     */
    public final void reset() {
        this.triangle = -1;
        this.height = (this.y = (this.x = 0));
    }
}
