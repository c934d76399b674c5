package unnamed;

final class NodeList {
	
	public WidgetContainer head;
	public WidgetContainer tail;
    

    public final void clear() {
		// Releases held focus and drops items along the parent chain.
		for (WidgetContainer c = head; c != null; c = c.parent) {
			if(c.focusIndex != -1) {
				c.owner.releaseImage(c.focusIndex);
			}
			for(int i = 0; i < c.count; i++) {
				c.items[i].paint();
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
