package unnamed;

/**
 * Item laid out by WidgetContainer. getSize is summed into the container's content height.
 */
interface Widget {
    void layout();

    int measureHeight(int maxWidth);

    void setBounds(int width, int height);

    void paint();

    int measureWidth(int maxHeight);

    void setOffset(int dx, int dy);

    int getIndex();

    int getSize();
}
