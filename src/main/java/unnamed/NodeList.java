package unnamed;

final class NodeList {
	
	public WidgetContainer head;
	public WidgetContainer tail;
    

    public final void clear() {
		// Releases held icons and drops items along the next chain.
		for (WidgetContainer c = head; c != null; c = c.next) {
			if(c.iconId != -1) {
				c.owner.releaseImage(c.iconId);
			}
			for(int i = 0; i < c.count; i++) {
				c.items[i].dispose();
				c.items[i] = null;
			}
			c.items = null;
			c.count = 0;
			c.capacity = 0;
		}
		head = null;
		tail = null;
	}
}
