/*
 * Scores race events into 13 per-kind counters and a running total, and checks 24 reward slots,
 * each with a compare mode, threshold, progress counter and flag bits. applyEvent is the entry
 * point: it adds points through addCount and tests slots through checkSlot or trigger. A slot that
 * is earned while not paused shows its popup at once through activate. While paused, the slot is
 * recorded in pending with a 3000 timer, and fireReady shows earned but unshown slots later. slots
 * and counts are not created by the constructor, so they must be assigned before reset or any
 * event.
 */
package unnamed;

final class RewardTracker {

    /**
     * Clears the counters and each slot's progress but not the slot flags, so slots already earned
     * or shown stay that way after a reset.
     */
    void reset() {
        stage = 3;
        cooldown = 0;
        streak = 0;
        lastIndex = -1;
        phase = 4;
        for (int i = 0; i < 13; i++) {
            counts[i] = 0;
        }
        total = 0;
        clearSlots();
    }

    final void clearSlots() {
        for (int i = 0; i < 24; i++) {
            slots[i].progress = 0;
        }
    }

    /**
     * paused is cleared before fireReady so that every earned, unshown slot is shown now instead
     * of being deferred to the timer.
     */
    final void stopAll() {
        paused = false;
        fireReady();
        cooldown = 0;
        streak = 0;
        nesting = 0;
    }

    /**
     * True while enter calls outnumber exit calls.
     */
    final boolean isBusy() {
        if (nesting != 0) {
            return true;
        } else {
            return false;
        }
    }

    final void enter() {
        nesting++;
    }

    final void exit() {
        nesting--;
    }

    /**
     * Only the slot and the timer are stored here; the popup is built later, when the slot is
     * activated.
     */
    private void startTimer(int slot) {
        pending = slot;
        timer = 3000;
    }

    /**
     * The shown bit is set before the popup is built, so if building it throws, the exception is
     * swallowed and fireReady will not retry that slot. Popup text comes from texts[i + 251].
     */
    private void activate(int i) {
        TextLoader strings = app.strings;
        timer = 0;
        try {
            // bit 2: the slot's popup has been shown
            slots[i].flags |= 2;

            // Slot 23 puts sprite 376 above a body font label, sets icon 410 and enqueues with
            // priority 0. Every other slot puts a message font label, capped at screen width minus
            // 10, above its own sprite and enqueues with -1.
            if (i == 23) {
                WidgetContainer popup = new WidgetContainer(app);
                OffsetCursor offset = new OffsetCursor(app, 376);
                offset.margins[1] = 43;
                popup.addItem(offset);

                TextItem label = new TextItem(app, app.bodyFont, strings.texts[i + 251]);
                label.padding[0] = 0;
                label.padding[1] = 2;
                popup.addItem(label);

                popup.setIcon(410);
                app.popups.enqueue(popup, 0);
                return;
            } else {
                WidgetContainer popup = new WidgetContainer(app);

                TextItem label = new TextItem(app, app.messageFont, strings.texts[i + 251]);
                label.setMaxWidth(app.screenWidth - 10);
                popup.addItem(label);

                OffsetCursor offset = new OffsetCursor(app, slots[i].spriteId);
                offset.margins[1] = 5;
                popup.addItem(offset);

                app.popups.enqueue(popup, -1);
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * index selects one of the 13 counters. Kind 0 adds points without touching lastValue or
     * cooldown.
     */
    final void addCount(int index, int amount) {
        counts[index] += amount;
        total += amount;
        lastKind = index;
        if (index != 0) {
            lastValue = amount;
            cooldown = 2000;
        }
    }

    /**
     * Mode 1 needs an exact match, mode 2 a value at or below the threshold, mode 3 a value at or
     * above it; any other mode never matches. With mode 2 and threshold 3, a value of 1 triggers
     * the slot.
     */
    final void checkSlot(int index, int value) {
        boolean match = false;

        switch (slots[index].compareMode) {
            case 1:
                match = value == slots[index].threshold;
                break;
            case 2:
                match = value <= slots[index].threshold;
                break;
            case 3:
                match = value >= slots[index].threshold;
                break;
        }
        if (match) {
            trigger(index);
            return;
        } else {
            return;
        }
    }

    /**
     * While paused with awards muted, nothing happens, not even the earned bit. Only the first
     * earning acts. If paused while a timer is already running, the slot is only marked earned,
     * and fireReady picks it up later because its shown bit is still clear.
     */
    final void trigger(int index) {

        if (paused && app.race.awardsMuted) {
            return;
        }
        // bit 1: the slot has been earned
        boolean fresh = (slots[index].flags & 1) == 0;
        slots[index].flags |= 1;
        if (fresh) {
            if (paused) {
                if (timer <= 0) {
                    startTimer(index);
                    return;
                }
            } else {
                activate(index);
                return;
            }
        }
    }

    /**
     * When not paused, every pending slot is shown and each adds kind 7 points. When paused, only
     * the first such slot starts the timer and the scan stops.
     */
    final void fireReady() {
        for (int i = 0; i < 24; i++) {
            // only slots that are earned but not yet shown
            if ((slots[i].flags & 2) != 0 || (slots[i].flags & 1) == 0) {
                continue;
            }
            if (!paused) {
                activate(i);
                applyEvent((short) 7, -1);
                continue;
            }
            startTimer(i);
            return;
        }
    }

    /**
     * Draws the slot's spriteId sliding in toward x, with sprite 104 laid over it, and returns the
     * slide progress. width must be at least 2, or half is 0 and the division below throws.
     */
    final int drawSlotIcon(int slot, int x, int y, int position, int width) {
        int sprite = slots[slot].spriteId;
        int half = width >> 1;
        int overlayStart = 0;

        int spriteHeight = app.getSpriteHeight(sprite);
        int spriteWidth = app.getSpriteWidth(sprite);
        int overlayWidth = app.getSpriteWidth(104);
        int overlayHeight = app.getSpriteHeight(104) + 2;

        int overlayEnd;
        boolean mirrored = position > half;

        // Positions past the midpoint are reflected. With half 120, position 200 becomes 40.
        if (mirrored) {
            position = (half << 1) - position;
            overlayStart = -overlayWidth - (overlayWidth >> 2);
            overlayEnd = 0;
        } else {
            overlayStart = 0;
            overlayEnd = spriteWidth - overlayWidth;
        }

        int progress;

        // Scaled and capped at 16384. With half 120, position 15 gives 8192, and any position from
        // 30 up gives 16384.
        progress = (position << 16) / half;
        if (progress > 16384) {
            progress = 16384;
        }

        // overlayProgress stays 0 until progress passes 8192, then climbs to 16384 at the cap.
        int overlayProgress = (progress << 1) - 16384;
        if (overlayProgress < 0) {
            overlayProgress = 0;
        }

        // The sprite eases from fully off-screen left, at minus its width, to x as progress goes
        // from 0 to 16384.
        int spriteX = app.cubicInterp(-spriteWidth, -spriteWidth, x, x,
                progress);
        // The overlay slides from the sprite's left edge to its right edge, or when mirrored from
        // 1.25 overlay widths left of the sprite to its left edge. With overlayWidth 16 that start
        // is -20.
        int overlayOffset = app.cubicInterp(overlayStart, overlayStart, overlayEnd, overlayEnd, overlayProgress);

        int overlayX = spriteX + overlayOffset;

        // When mirrored, the overlay sits left of the sprite, so the clip is widened leftward by
        // overlayWidth to keep it visible.
        if (mirrored) {
            app.setClip(spriteX - overlayWidth, y, spriteWidth + overlayWidth,
                    spriteHeight);
        } else {
            app.setClip(spriteX, y, spriteWidth + overlayWidth, spriteHeight);
        }

        app.drawSprite(104, overlayX, y + spriteHeight - overlayHeight);
        app.drawSprite(sprite, spriteX, y);
        // The clip is reset to the full screen so later drawing is not cut.
        app.setClip(0, 0, app.screenWidth, app.screenHeight);

        return progress;
    }

    /**
     * Nothing is scored until ready is set. Kinds 0 and 1 reset streak. Kind 0 counts only values
     * above 20, and kinds 2 and 5 advance a slot's own progress before testing it.
     */
    final void applyEvent(short kind, int value) {
        int raceIndex = app.race.tier;
        int raceType = app.race.entryType;

        if (!ready) {
            return;
        }

        switch (kind) {
            case 0:
                if (value > 20) {
                    streak = 0;
                    addCount(kind, value);
                    checkSlot(0, value);
                    checkSlot(1, value);
                }
                return;
            case 1:
                streak = 0;
                addCount(kind, value);
                checkSlot(14, value);
                checkSlot(15, value);
                return;
            case 2:
                if (raceType == 0 || raceType == 3) {
                    addCount(kind, 50);
                    checkSlot(18, ++slots[18].progress);
                }
                return;
            case 3:
                addCount(kind, 10);

                // Only damage in the range 74600 up to, but not including, 89600 can trigger slots
                // 17 and 21.
                if (app.cars[value].damage >= 74600
                        && app.cars[value].damage < 89600) {
                    if (app.cars[0].model.carIndex == 18) {
                        trigger(17);
                    }

                    if (app.cars[value].model.carIndex == 35) {
                        trigger(21);
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                // A replay of a first place adds no points but still checks slot 7.
                if (app.rank == 1) {
                    if (app.race.replay) {
                        if (raceIndex == 0 && raceType == 5) {
                            checkSlot(7, app.elapsed);
                        }
                    } else {
                        addCount(kind, 100);
                        if (raceIndex == 0 && raceType == 5) {
                            checkSlot(7, app.elapsed);
                        }
                    }
                    if (raceType == 4) {
                        checkSlot(6, app.elapsed);
                        int remaining = 0;

                        // Slot 11 fires once no other track with raceTable kind 4 remains both
                        // not locked and at medals 0.
                        for (int j = 0; j < 35; j++) {
                            if (LookupTables.raceTable[j][1] == 4
                                    && j != app.race.getCurrentEntry()
                                    && !app.race.isLocked(j)
                                    && app.profile.medals[j] == 0) {
                                remaining++;
                            }
                        }

                        if (remaining == 0) {
                            trigger(11);
                        }
                    }
                }
                // The rank check runs in mode 2 whatever app.rank is.
                if (raceType == 2) {
                    checkSlot(5, app.cars[0].getRank());
                }
                return;
            case 5:
                addCount(kind, 50);
                checkSlot(19, ++slots[19].progress);
                return;
            case 6:
                addCount(kind, 100);
                checkSlot(20, app.collectiblesTaken);
                return;
            case 7:
                addCount(kind, 100);
                return;
            case 8:
                addCount(kind, 100);
                return;
            case 9:
                addCount(kind, 100);
                if (raceType == 2) {
                    trigger(22);
                }
                return;
            case 10:
                addCount(kind, value);
                checkSlot(10, ++slots[10].progress);
                return;
            // Kinds 11 and 12 only test slots and add no points.
            case 11:
                if (app.cars[value].model.carIndex == 5) {
                    trigger(12);
                }
                return;
            case 12: {
                // Slots 2 and 3 are both compared against the same unlocked count, so they can use
                // different thresholds on one value.
                int cars = app.profile.countUnlocked();
                checkSlot(2, cars);
                checkSlot(3, cars);
                if (app.profile.isUnlocked(6)) {
                    trigger(8);
                }
                if (app.profile.isUnlocked(18)) {
                    trigger(9);
                }
            }
        }
    }

    /**
     * Fills menu with rows in a fixed order: a header row from texts[116], a blank spacer row, one
     * two-column row per kind with a positive count, the total under texts[306], and the credits
     * under texts[118]. app.statusText is used as scratch space and keeps the credits text
     * afterwards.
     */
    final void report(ListMenu menu) {
        TextLoader strings = app.strings;
        MenuBuilder col = new MenuBuilder(app);

        col.finish(1);
        app.statusText = "";
        app.statusText = new StringBuilder().append(app.statusText)
                .append(strings.texts[116]).toString();
        col.addItem(2, app.statusText, -1);
        menu.addItem(col);
        col = new MenuBuilder(app);
        col.finish(1);
        app.statusText = "";
        app.statusText = new StringBuilder().append(app.statusText)
                .append(" ").toString();
        col.addItem(1, app.statusText, -1);
        menu.addItem(col);
        // Kinds with zero or negative counts get no row; each label comes from texts[240 + i].
        for (int i = 0; i < 13; i++) {
            if (counts[i] > 0) {
                col = new MenuBuilder(app);
                col.finish(2);
                app.statusText = "";
                app.statusText = new StringBuilder().append(app.statusText)
                        .append(strings.texts[i + 240]).toString();
                col.addItem(1, app.statusText, -1);
                app.statusText = "";
                app.statusText = new StringBuilder().append(app.statusText)
                        .append(counts[i]).toString();
                col.addItem(1, app.statusText, -1);
                menu.addItem(col);
            }
        }
        col = new MenuBuilder(app);

        col.finish(1);
        app.statusText = "";
        app.statusText = new StringBuilder().append(app.statusText)
                .append(strings.texts[306]).toString();
        col.addItem(2, app.statusText, -1);
        menu.addItem(col);
        col = new MenuBuilder(app);
        col.finish(1);
        app.statusText = "";
        app.statusText = new StringBuilder().append(app.statusText).append(total)
                .toString();
        col.addItem(1, app.statusText, -1);
        menu.addItem(col);
        col = new MenuBuilder(app);

        col.finish(1);
        col.addItem(2, strings.texts[118], -1);
        menu.addItem(col);
        col = new MenuBuilder(app);
        col.finish(1);
        app.statusText = "";
        app.statusText = new StringBuilder().append(app.statusText)
                .append(app.profile.credits).toString();
        col.addItem(1, app.statusText, -1);
        menu.addItem(col);
    }

    /**
     * ready starts false, so applyEvent ignores every event until it is set.
     */
    public RewardTracker(GameScreen gameScreen) {

        ready = false;
        app = gameScreen;
    }

    GameScreen app;
    RewardSlot slots[];
    int counts[];
    boolean ready;
    boolean paused = false;
    /**
     * Depth of open enter calls, which isBusy reports and stopAll resets to 0.
     */
    int nesting;
    int total;
    /**
     * Set to 3000 when a slot is deferred and to 0 when a popup is shown; trigger starts a new
     * timer only when it is at or below 0.
     */
    int timer;
    int pending;
    int cooldown;
    int lastKind;
    int lastValue;
    int streak;
    int mode;
    int index;
    int lastIndex;
    int phase;
    int stage;
}
