package unnamed;

/**
 * One of RewardTracker's 24 reward slots: saved flags (bit 1 earned, bit 2 popup shown), run progress and its goal.
 */
final class RewardSlot {
    byte flags;
    int progress;
    int compareMode;
    int threshold;
    int spriteId;
    int nameId;
}
