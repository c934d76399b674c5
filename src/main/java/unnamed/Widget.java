package unnamed;

/**
 * Item laid out by WidgetContainer. getHeight is summed into the container's content height.
 */
interface Widget {
    void layout();

    int handleKeys(int keys);

    void draw(int x, int y);

    void dispose();

    int getMargin(int side);

    void setMargin(int side, int value);

    int getWidth();

    int getHeight();
}
