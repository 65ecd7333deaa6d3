/**
 * Floor trap: stateOffset is added to each animation index. While onscreen and not at the end of
 * state 2 or 3, update tests every drawable with health above 0, entering state 1 when an actor's
 * feet are within 28 px horizontally and up to 64 px above. State 1 goes to 2 once its animation
 * ends with nobody over it, and a finished 2 or 3 returns to 0. checkHit kills an actor whose
 * pivot-shifted x is near the trap's centre and whose feet are up to 4 px above. The player gets
 * state 24 and the scene is marked dirty, which stops further checks; other actors get onDeath.
 */
class Spike extends Actor {

    int stateOffset;

    Spike(boolean fromFile) {
        if (fromFile) {
            loadData("spike.bin");
        } else {
            copyFrom(PrinceCanvas.o_spike);
        }
        setState(0, stateOffset);
        collidable = false;
        gravityEnabled = false;
    }

    final void update() {
        if (isOffscreen()) {
            return;
        }
        super.animate(true);
        if ((state != 2 && state != 3) || !isAnimationDone()) {
            Actor[] actors = PrinceCanvas.levelScene.drawables;
            boolean dirty = false;
            for (int i = 0; i < actors.length; i++) {
                if (PrinceCanvas.levelScene.dirty) {
                    return;
                }
                Actor actor = actors[i];
                int aX = actor.posX;
                int aY = actor.posY;
                if (actor.health > 0) {
                    if (i != 0
                            || actor.state != 1
                            && actor.anim != actor.animations[3]
                            && actor.state != 0
                            && actor.state != 5) {
                        checkHit(actor);
                    }
                    // Someone stands over the spikes
                    if (aX > posX - 28 && aX < posX + 28
                            && aY > posY - 0x40 && aY < posY) {
                        if (state == 0) {
                            setState(1, 1 + stateOffset);
                            return;
                        }
                        dirty = true;
                    }
                }
            }
            if (state == 1 && isAnimationDone() && !dirty) {
                setState(2, 2 + stateOffset);
                return;
            }
            return;
        }
        setState(0, stateOffset);
    }

    final boolean checkHit(Actor actor) {
        if (PrinceCanvas.levelScene.dirty) {
            return false;
        }
        int attackX = actor.posX + actor.anim.pivotX[actor.frameIndex];
        int attackY = actor.posY;
        if (PrinceCanvas.playerController.invincible) {
            return false;
        }
        if (actor.isActive()) {
            int hitDistance = Math.abs(posX + anim.width[frameIndex] / 2 - attackX);
            int offset = actor.direction != 0 ? -2 : 3;
            if (actor == PrinceCanvas.playerController && actor.state == -1) {
                offset = 0;
            } else if (actor.state == 11) {
                offset = 0;
            }
            if (hitDistance < anim.width[frameIndex] / 2 + offset
                    && attackY > posY - 4 && attackY <= posY) {
                if (actor == PrinceCanvas.playerController) {
                    if (PrinceCanvas.playerController.state != 24) {
                        PrinceCanvas.playerController.setState(24, 12);
                        setState(3, 3);
                        PrinceCanvas.playerController.removed = true;
                        PrinceCanvas.levelScene.dirty = true;
                    }
                } else {
                    actor.onDeath();
                }
                return true;
            }
        }
        return false;
    }

    final void reset() {
        setState(0, stateOffset);
        removed = false;
        direction = 0;
    }
}
