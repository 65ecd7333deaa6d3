/**
 * Barrier whose update cycles through states. activate starts state 1 from 0, and its animation
 * plays a sound on the second frame's first tick. Next, state 2 counts ticks up to cycleLength (-1
 * holds forever), then state 3 plays and returns to 0. It draws on layer 0 while the player is
 * right of it and not engaged, otherwise on layer 1. While closed (frame-0 srcX at most 8 or at
 * least 20) and onscreen, any drawable whose frame-0 box spans its x, with feet 8 px above to 3
 * below, is moved 1 px clear on its own side.
 */
class Grille extends Actor {

    int counter;
    int cycleLength;

    Grille(boolean fromFile) {
        if (fromFile) {
            loadData("grille.bin");
        } else {
            copyFrom(PrinceCanvas.o_grill);
        }
        collidable = false;
        gravityEnabled = false;
    }

    final void update() {
        super.animate(false);
        if (PrinceCanvas.playerController.posX > posX && !PrinceCanvas.playerController.engaged) {
            layer = 0;
        } else {
            layer = 1;
        }
        if (state == 1) {
            if (frameIndex == 1 && frameTime == 0) {
                PrinceCanvas.playSong(11, 0x257);
            }
            if (isAnimationDone()) {
                counter = 0;
                setState(2, 2);
                return;
            }
        }
        if (state == 2) {
            counter++;
            if (counter >= cycleLength && cycleLength != -1) {
                setState(3, 3);
            }
            return;
        }
        if (state == 3 && isAnimationDone()) {
            setState(0, 0);
        }
        if (anim.srcX[0] > 8 && anim.srcX[0] < 20 || isOffscreen()) {
            return;
        }
        // Push actors out of the closed grille
        Actor[] actors = PrinceCanvas.levelScene.drawables;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            int actorY = actor.posY;
            if (actorY > posY - 8 && actorY < posY + 3) {
                int baseX = actor.posX;
                if (actor.direction == 0) {
                    baseX -= actor.anim.pivotX[0];
                } else {
                    baseX += actor.anim.pivotX[0];
                }
                int rightEdge;
                int leftEdge;
                if (actor.direction == 0) {
                    leftEdge = baseX;
                    rightEdge = baseX + actor.anim.width[0];
                } else {
                    leftEdge = baseX - actor.anim.width[0];
                    rightEdge = baseX;
                }
                if (posX >= leftEdge && posX <= rightEdge) {
                    int offset = actor.posX - leftEdge;
                    int newX;
                    if (actor.posX < posX) {
                        newX = posX - 1 - (rightEdge - leftEdge);
                    } else {
                        newX = posX + 1;
                    }
                    actor.posX = newX + offset;
                }
            }
        }
    }

    final void activate() {
        if (state == 0) {
            setState(1, 1);
        }
    }

    final void reset() {
        setState(0, 0);
        layer = 1;
    }
}
