/**
 * One animation of an actor, as Actor.loadData reads it: per frame the source rectangle in the
 * actor's sheet, how many ticks the frame lasts, how far it moves the actor and where its pivot is.
 */
class Animation {

    boolean looping;
    /**
     * Each array has one entry per frame, and a frame's figures share its index.
     */
    short[] srcX;
    short[] srcY;
    short[] width;
    short[] height;
    short[] duration;
    short[] moveX;
    short[] moveY;
    short[] pivotX;
}
