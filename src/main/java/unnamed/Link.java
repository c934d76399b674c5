package unnamed;

final class Link {

    public MenuItem[] slots;
    public Link owner;
    public int index = 0;
    public int count;
    public int step;
    public int flags;
    public boolean         done;
    public int priority    = 3;

    /**
     * count must not exceed slots.length. The link owned by each non-null slot is re-parented to
     * this one.
     */
    public Link(int index, MenuItem[] slots, int count, int flags)
    {
        owner = null;
        this.flags = flags;
        this.slots = slots;
        this.count = count;
        step = 0;
        done = false;
        for(int i = 0; i < this.count; i++)
            if(this.slots[i] != null && this.slots[i].target != null)
                this.slots[i].target.owner = this;
    }

	/**
	 * slots[index] must be non-null. A null link clears the slot's owner.
	 */
	public final void link(Link link)
	{
		slots[index].target = link;
		if (link != null) link.owner = this;
	}

}
