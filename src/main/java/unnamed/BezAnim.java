/*
 * Loads a keyframed animation through the host's reader and samples it by time. The constructor
 * runs load, which reads a flags byte, an fps byte and an object count, then for each object an id
 * and six channels (seven when the id is 255); each channel holds time/value keys and two Bezier
 * handles for each gap between keys. Key times are turned into milliseconds while loading, and
 * maxTime keeps the latest final key time of any channel. evaluate finds the segment around a time
 * and returns a value that is held, linear, or a cubic Bezier solved by bisection in 16.16 fixed
 * point.
 */
package unnamed;

final class BezAnim {
    private GameScreen host;
    /**
     * Bit set read from the first data byte; load logs bits 1 and 2 as the snap-to-ground and
     * snap-to-spline options.
     */
    private int flags;

    private int fps;

    /**
     * Whole milliseconds per frame, 1000 / fps; at 30 fps this is 33, so each frame drops a third
     * of a millisecond.
     */
    private int msPerFrame;
    int objectCount;

    private ItemBank[] objects;
    /**
     * Largest last-key time over all channels, in the same milliseconds as key x values; stays 0
     * when no channel has keys.
     */
    int maxTime;

    public BezAnim(GameScreen host, int dataOffset) {
        this.host = host;
        this.flags = 0;
        this.objectCount = 0;
        this.objects = null;
        this.load(dataOffset);
    }

    /**
     * True when any bit of the given mask is set, so a mask with several bits does not require all
     * of them.
     */
    final boolean hasFlag(int flag) {
        if ((this.flags & flag) != 0) {
            return true;
        }
        return false;
    }

    private void load(int dataOffset) {
        System.out.println("loading bez data: " + dataOffset);
        // Every field below is read through pos, in a fixed order that matches the data layout.
        int pos = this.host.openResource(dataOffset);
        this.flags = this.host.readByteAsChar(pos);
        if ((this.flags & 1) != 0) {
            System.out.println("\tSNAP TO GROUND");
        }
        if ((this.flags & 2) != 0) {
            System.out.println("\tSNAP TO SPLINE ON");
        }
        this.fps = this.host.readByteAsChar(pos);
        this.objectCount = this.host.readByteAsChar(pos);
        this.objects = new ItemBank[this.objectCount];
        this.maxTime = 0;
        // An fps of 0 makes this division throw ArithmeticException before any object is read.
        this.msPerFrame = 1000 / this.fps;
        System.out.println("obj count: " + this.objectCount);
        for (int objectIndex = 0; objectIndex < this.objectCount; objectIndex++) {
            this.objects[objectIndex] = new ItemBank();
            this.objects[objectIndex].objectId = this.host.readByteAsChar(pos);
            System.out.println("obj[" + objectIndex + "] id: "
                    + this.objects[objectIndex].objectId);
            int channelCount = 6;
            // Id 255 carries one extra channel, seven in place of six.
            if (this.objects[objectIndex].objectId == 255) {
                channelCount++;
            }
            for (int channel = 0; channel < channelCount; channel++) {
                this.objects[objectIndex].channels[channel].keyCount = this.host
                        .readShort(pos);
                if (this.objects[objectIndex].channels[channel].keyCount == 0) {
                    this.objects[objectIndex].channels[channel].keys = null;
                } else {
                    this.objects[objectIndex].channels[channel].keys = new Point[this.objects[objectIndex].channels[channel].keyCount];
                    for (int k = 0; k < this.objects[objectIndex].channels[channel].keyCount; k++) {
                        // Stored times are in 1/32 of a frame: at 30 fps (33 ms per frame) a
                        // stored 64 gives 64 * 33 >> 5 = 66 ms, two frames; multiplying before
                        // shifting keeps the precision.
                        int x = this.host.readShort(pos) * this.msPerFrame >> 5;
                        int y = this.host.readInt(pos);
                        this.objects[objectIndex].channels[channel].keys[k] = new Point(
                                x, y);
                    }
                    // Keys are expected in ascending time, as evaluate's search needs, so the last
                    // key gives the channel's end time.
                    if (this.maxTime < (this.objects[objectIndex].channels[channel].keys[this.objects[objectIndex].channels[channel].keyCount - 1].x)) {
                        this.maxTime = (this.objects[objectIndex].channels[channel].keys[this.objects[objectIndex].channels[channel].keyCount - 1].x);
                    }
                }
                this.objects[objectIndex].channels[channel].handleCount = this.host
                        .readShort(pos);
                if (this.objects[objectIndex].channels[channel].handleCount == 0) {
                    this.objects[objectIndex].channels[channel].handles = null;
                } else {
                    // Handles come in pairs per gap between keys: '-' and '<<' bind tighter than
                    // '==', so this checks handleCount == (keyCount - 1) * 2, for example 6
                    // handles for 4 keys.
                    GameScreen
                            .assertCondition(
                                    this.objects[objectIndex].channels[channel].handleCount == this.objects[objectIndex].channels[channel].keyCount - 1 << 1,
                                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                                    104, this.host);
                    this.objects[objectIndex].channels[channel].handles = new Point[this.objects[objectIndex].channels[channel].handleCount];
                    for (int h = 0; h < this.objects[objectIndex].channels[channel].handleCount; h++) {
                        // Handle times use the same conversion as key times so evaluate can
                        // compare them directly.
                        int x = this.host.readShort(pos) * this.msPerFrame >> 5;
                        int y = this.host.readInt(pos);
                        this.objects[objectIndex].channels[channel].handles[h] = new Point(
                                x, y);
                    }
                }
            }
        }
        System.out.println("done loading");
        this.host.seek(dataOffset);
    }

    /**
     * Returns the channel's value at time in milliseconds: 0 for a channel without keys, the first
     * value at or before the first key, and the last value at or after the last key.
     */
    final int evaluate(int objectIndex, int channelIndex, int time) {
        BezChannel channel;
        if ((channel = this.objects[objectIndex].channels[channelIndex]).keyCount == 0) {
            return 0;
        }
        if (time <= channel.keys[0].x) {
            return channel.keys[0].y;
        }
        int segment;
        // Stops at the first key later than time: with keys at 0, 100 and 200, time 150 stops at 2
        // and the decrement below gives the segment from key 1 to key 2, while time 250 runs off
        // the end and returns the last value.
        for (segment = 1; segment < channel.keyCount
                && time >= channel.keys[segment].x; segment++) {
        }
        if (segment == channel.keyCount) {
            return channel.keys[segment - 1].y;
        }
        segment--;
        int t = time;
        Point keyA = channel.keys[segment];
        // The handles of segment s sit at 2s and 2s + 1, matching the pair count checked in load.
        Point handleA = channel.handles[segment << 1];
        Point handleB = channel.handles[(segment << 1) + 1];
        Point keyB = channel.keys[segment + 1];
        // A handle with x 0 carries a segment mode in y: 0 gives straight-line interpolation and 1
        // holds keyA's value; any other y goes to assertFail and then on to the checks below.
        if (handleA.x == 0) {
            switch (handleA.y) {
                case 0:
                    return this.interpolate(keyA, keyB, time);
                case 1:
                    return keyA.y;
                default:
                    GameScreen.assertFail(
                            0,
                            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                            281, this.host);
                    break;
            }
        }
        if (handleB.x == 0) {
            switch (handleB.y) {
                case 0:
                    return this.interpolate(keyA, keyB, time);
                case 1:
                    return keyA.y;
                default:
                    GameScreen.assertFail(
                            0,
                            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                            291, this.host);
                    break;
            }
        }
        Point keyEnd = keyB;
        Point handleEnd = handleB;
        Point handleStart = handleA;
        Point keyStart = keyA;
        // The Bezier path needs both handles strictly inside the segment's time range and the keys
        // in ascending order.
        GameScreen
                .assertCondition(
                        keyStart.x < handleStart.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        390, this.host);
        GameScreen
                .assertCondition(
                        keyStart.x < handleEnd.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        391, this.host);
        GameScreen
                .assertCondition(
                        keyStart.x < keyEnd.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        392, this.host);
        GameScreen
                .assertCondition(
                        keyEnd.x > handleStart.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        393, this.host);
        GameScreen
                .assertCondition(
                        keyEnd.x > handleEnd.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        394, this.host);
        // Bisect the curve parameter (16.16 fixed point) until the sample is close to t.
        Point lo = new Point(keyStart.x, keyStart.y);
        Point hi = new Point(keyEnd.x, keyEnd.y);
        Point mid = new Point(0, 0);
        // tLo and tHi bracket the curve parameter, with 65536 standing for 1.0; lo and hi hold the
        // curve points at those parameters.
        long tHi = 65536L;
        long tLo = 0L;
        int halfSpan = this.msPerFrame >> 1;
        int iteration = 0;
        // The search ends once t is within half a frame of either bracket end, or after six
        // halvings, which narrow the parameter to 1/64.
        while (t - lo.x > halfSpan && hi.x - t > halfSpan && iteration < 6) {
            long tMid = tLo + tHi >> 1;
            Point out = mid;
            Point kEnd = keyEnd;
            Point hEnd = handleEnd;
            Point hStart = handleStart;
            Point kStart = keyStart;
            long u = tMid;
            // Cubic Bernstein weights in 16.16: at u = 32768 (0.5) they are 8192, 24576, 24576 and
            // 8192, summing to 65536.
            long uSquared = u * u >> 16;
            long invU;
            long invUSquared = (invU = 65536L - u) * invU >> 16;
            long w0 = invU * invUSquared >> 16;
            long w1 = 3L * (u * invUSquared >> 16);
            long w2 = 3L * (uSquared * invU >> 16);
            long w3 = uSquared * u >> 16;
            out.x = (int) ((kStart.x * w0 >> 16) + (hStart.x * w1 >> 16)
                    + (hEnd.x * w2 >> 16) + (kEnd.x * w3 >> 16));
            out.y = (int) ((kStart.y * w0 >> 16) + (hStart.y * w1 >> 16)
                    + (hEnd.y * w2 >> 16) + (kEnd.y * w3 >> 16));
            // A sample landing exactly on t moves the upper bracket.
            if (mid.x < t) {
                lo.x = mid.x;
                lo.y = mid.y;
                tLo = tMid;
            } else {
                hi.x = mid.x;
                hi.y = mid.y;
                tHi = tMid;
            }
            iteration++;
        }
        // The last bracket is treated as a straight line between its two curve points.
        return this.interpolate(lo, hi, t);
    }

    final int getObjectId(int objectIndex) {
        return this.objects[objectIndex].objectId;
    }

    /**
     * Linear value at x on the line through from and to, using a 16.16 fraction: from (100, 0), to
     * (200, 1000) and x 150 give fraction 32768 and result 500; an x outside the span
     * extrapolates.
     */
    private int interpolate(Point from, Point to, int x) {
        GameScreen
                .assertCondition(
                        from.x < to.x,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp",
                        371, this.host);
        int span = to.x - from.x;
        long fraction = ((long) (x - from.x) << 16) / span;
        return (int) ((to.y - from.y) * fraction >> 16) + from.y;
    }
}
