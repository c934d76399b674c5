/*
 * One channel's (time, value) keys and its Bezier handles.
 */
package unnamed;

final class BezChannel {
    public int keyCount;
    public Point[] keys;
    public int handleCount;
    public Point[] handles;
}
