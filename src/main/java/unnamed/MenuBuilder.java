/*
 * Holds one row of a list menu as a growable array of TextOrImage entries, each with a type, a
 * text and an image id. finish allocates the array and must run before addItem, because items
 * stays null until then. addItem grows the array by growStep whenever only one free slot remains.
 * measure returns the tallest entry height, and the copy constructor rebuilds a finished builder
 * entry by entry.
 */
package unnamed;

final class MenuBuilder {

    public final void finish(int initialCapacity) {
        grow(initialCapacity);
        finished = true;
    }

    /**
     * After finish(1), capacity is 1 and count is 0, so the first add sees 0 == 0 and grows to 2.
     * The second add sees 1 == 1 and grows to 3, so one slot is always left free after an add.
     */
    public final void addItem(int type, String text, int imageId) {
        if (count == capacity - 1) {
            grow(growStep);
        }
        count++;
        int idx = count - 1;
        TextOrImage entry = new TextOrImage(app);
        entry.type = (short) type;

        entry.text = null;
        if (text != null) {
            entry.text = text;
        } else {
            entry.text = null;
        }

        entry.imageId = imageId;
        items[idx] = entry;
    }

    /**
     * Copies the first count entries into an array that is step slots longer and fills the rest
     * with null; finish passes its argument here as the step.
     */
    private void grow(int step) {
        TextOrImage[] newItems = new TextOrImage[capacity + step];
        for (int j = 0; j < capacity + step; j++) {
            if (j < count) {
                newItems[j] = items[j];
            } else {
                newItems[j] = null;
            }
        }
        items = null;
        items = newItems;
        capacity += step;
    }

    public final int maxWidth(int colIdx) {
        int w1 = items[colIdx].measure();
        int w2 = items[colIdx].measure();
        return w1 > w2 ? w1 : w2;
    }

    /**
     * Type 3 uses the sprite height of imageId, type 2 the body font line height and type 1 the
     * text font line height. Any other type counts as 0, and an empty builder returns 0.
     */
    public final int measure(boolean selected) {
        int max = 0;
        for (int i = 0; i < count; i++) {
            TextOrImage item = items[i];
            int size;
            switch (item.type) {
                case 3:
                    size = item.game.getSpriteHeight(item.imageId);
                    break;
                case 2:
                    size = item.game.bodyFont.getLineHeight();
                    break;
                case 1:
                    size = item.game.textFont.getLineHeight();
                    break;
                default:
                    size = 0;
                    break;
            }
            if (size > max) {
                max = size;
            }
        }

        return max;
    }

    public MenuBuilder(GameScreen app) {
        this.app = app;
        finished = false;
        growStep = 1;
        list = null;
        count = 0;
        capacity = 0;
        items = null;
    }

    /**
     * Copying an unfinished builder gives an empty, unfinished one. A finished source is copied by
     * sizing from its capacity and re-adding each entry, so the copy holds new TextOrImage
     * objects.
     */
    public MenuBuilder(MenuBuilder other) {
        app = other.app;
        list = other.list;
        growStep = other.growStep;
        finished = false;
        items = null;
        count = 0;
        capacity = 0;
        if (other.finished) {
            finish(other.capacity);
            for (int i = 0; i < other.count; i++) {
                TextOrImage elem = other.items[i];
                addItem(elem.type, elem.text, elem.imageId);
            }
        }
    }

    boolean finished;
    GameScreen app;
    ListMenu list;
    private int growStep;
    TextOrImage items[];
    int count;
    int capacity;
}
