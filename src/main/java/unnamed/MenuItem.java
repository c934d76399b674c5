package unnamed;

/**
 * Built either from a numeric code, with no label, or from a label string.
 */
final class MenuItem
{
    public boolean hidden;
    public int textId;
    public String label;
    public int action;
    public int value;
    public Link target;

    public MenuItem(final int textId, final int action, final int value, final Link target) {
        this.label = null;
        this.textId = textId;
        this.action = action;
        this.value = value;
        this.target = target;
        this.hidden = false;
    }

    /**
     * A labelled item always has textId -1, action 13 and no target. Only the label and value come from
     * the arguments.
     */
    public MenuItem(final String label, final int action, final int value, final Link target) {
        this.label = new String(label);
        this.textId = -1;
        this.action = 13;
        this.value = value;
        this.target = null;
        this.hidden = false;
    }
}
