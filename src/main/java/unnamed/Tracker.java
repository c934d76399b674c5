package unnamed;

final class Tracker
{
    public short state;
    public int value;
    public int count;
    public int total;

    public Tracker() {
        this.reset();
    }

    /**
     * The constructor calls this, so new and reset trackers match: state -1 and all counters 0.
     */
    public final void reset() {
        this.state = -1;
        this.total = (this.count = (this.value = 0));
    }
}
