package unnamed;

final class WidgetContainer {
    public GameScreen owner;
    public WidgetContainer next;
    public int state;
    public int nextState;

    int width;
    int contentHeight;
    int left;
    int top;
    int nextTop;
    int targetTop;
    public int offset;
    public int delay;

    int iconId;
    int capacity;
    int count;
    Widget[] items;

    public WidgetContainer(GameScreen owner) {
        this.owner = owner;
        this.capacity = 0;
        this.count = 0;
        this.items = null;
        this.next = null;
        this.iconId = -1;
        // width equals GameScreen.screenWidth, so left works out to 0.
        int ownerWidth = GameScreen.screenWidth;
        this.layoutItems();
        this.width = ownerWidth;
        this.left = (GameScreen.screenWidth >> 1) - (this.width >> 1);
        this.setState(-1);
    }

    private void layoutItems() {
        // Content height is the bar height plus 4 plus all item sizes, raised to at least the
        // icon sprite height plus 2. The block is then centred vertically: a screen height of 320
        // and content of 100 give top 110.
        int base = this.owner.getBarHeight() + 2 + 2;
        int itemsHeight = 0;
        for (int i = 0; i < this.count; i++) {
            itemsHeight += this.items[i].getHeight();
        }
        base += itemsHeight;
        if (this.iconId != -1) {
            int spriteHeight = this.owner.getSpriteHeight(this.iconId);
            if (base < spriteHeight + 2) {
                base = spriteHeight + 2;
            }
        }
        this.contentHeight = base;
        this.top = (GameScreen.screenHeight >> 1) - (this.contentHeight >> 1);
    }

    public final void setIcon(int iconId) {
        this.iconId = iconId;
        this.owner.loadImage(iconId, false);
        this.layoutItems();
    }

    /**
     * top is recentred first. State 1 moves top to the screen height and keeps the centred value
     * in targetTop. State 3 keeps top and sets targetTop to the screen height. State 2 requires the
     * owner to be a ScreenController.
     */
    public final void setState(int newState) {
        this.layoutItems();
        this.state = newState;
        this.offset = 0;
        this.nextTop = this.top;
        this.targetTop = this.top;
        switch (this.state) {
            case -1:
                this.delay = -1;
                this.nextState = -1;
                break;
            case 1:
                this.delay = 300;
                this.nextState = 2;
                this.targetTop = this.top;
                this.nextTop = GameScreen.screenHeight;
                break;
            case 2: {
                this.delay = -1;
                this.nextState = 3;
                int barHeight = this.owner.getBarHeight();
                int dragWidth = this.width - 30;
                int dragX = this.left + 15;
                // The drag area sits 15 in from each side, at the bottom of the content, 2 above
                // its lower edge. The list spans from one below top through all item sizes.
                int dragY = this.top + this.contentHeight - 2 - barHeight;
                int listTop;
                int cursor = listTop = this.top + 1;
                for (int i = 0; i < this.count; i++) {
                    cursor += this.items[i].getHeight();
                }
                this.owner.startDrag(dragX, dragY, dragWidth, barHeight, listTop, cursor - listTop);
                break;
            }
            case 3:
                this.delay = 300;
                this.nextState = 0;
                this.targetTop = GameScreen.screenHeight;
                this.nextTop = this.top;
                this.owner.regions.removeElementAt(0);
                this.owner.regions.removeElementAt(0);
                this.owner.regions.removeElementAt(0);
                this.owner.regions.removeElementAt(0);
                break;
            default:
                break;
        }
        this.top = this.nextTop;
    }

    public final void addItem(Widget item) {
        // Grows by exactly one slot per addition, copying the existing items.
        if (this.count == this.capacity) {
            this.capacity += 1;
            Widget[] old = this.items;
            this.items = new Widget[this.capacity];
            for (int index = 0; index < this.capacity; index++) {
                this.items[index] = null;
                if (index < this.count) {
                    this.items[index] = old[index];
                }
            }
        }
        this.count++;
        this.items[this.count - 1] = item;
        // The item is laid out before the container so its getHeight is current.
        item.layout();
        this.layoutItems();
    }
}
