/**
 * Per-frame figures of the prince's falling animation (animation 8 in dataspr.pak).
 */
class Frames {

    /**
     * For each falling frame, how far above the feet the spot ahead must be free for the one ledge
     * step of handleFalling, which lifts the prince 6 pixels.
     */
    static final int[] stepHeights = {6};
}
