package unnamed;

final class Link {

    public MenuItem[] items;
    public Link parent;
    public int index = 0;
    public int count;
    public int enabledCount;
    public int kind;
    public boolean         hidesItems;
    public int visibleRows    = 3;

    /**
     * count must not exceed items.length. The link owned by each non-null item is re-parented to
     * this one.
     */
    public Link(int id, MenuItem[] items, int count, int kind)
    {
        parent = null;
        this.kind = kind;
        this.items = items;
        this.count = count;
        enabledCount = 0;
        hidesItems = false;
        for(int i = 0; i < this.count; i++)
            if(this.items[i] != null && this.items[i].target != null)
                this.items[i].target.parent = this;
    }

	/**
	 * items[index] must be non-null. A null link clears the item's owner.
	 */
	public final void link(Link link)
	{
		items[index].target = link;
		if (link != null) link.parent = this;
	}

}
