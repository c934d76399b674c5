package unnamed;

/**
 * Built either from a numeric code, with no label, or from a label string.
 */
final class MenuItem
{
    public boolean selected;
    public int x;
    public String label;
    public int width;
    public int height;
    public Link owner;

    public MenuItem(final int x, final int width, final int height, final Link owner) {
        this.label = null;
        this.x = x;
        this.width = width;
        this.height = height;
        this.owner = owner;
        this.selected = false;
    }

    /**
     * A labelled item always has x -1, width 13 and no owner. Only the label and height come from
     * the arguments.
     */
    public MenuItem(final String s, final int n, final int n2, final Link link) {
        this.label = new String(s);
        this.x = -1;
        this.width = 13;
        this.height = n2;
        this.owner = null;
        this.selected = false;
    }
}
