/*
 * Base sprite for level objects. It loads frame animations from the shared byte stream and steps
 * them one tick at a time. It moves the actor by each frame's offsets, stopping at solid level
 * pixels and closed grilles, and draws the current frame clipped to a 101x80 screen, using
 * mirroredImage when direction is nonzero. Subclasses call animate and drawLayer each tick and
 * override the fall, onDeath and isActive hooks; every level query goes through
 * PrinceCanvas.levelScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Actor {

    Image image;
    Image mirroredImage;
    boolean offscreen;
    /**
     * 0 makes forward movement +x; any nonzero value mirrors the sprite, flips the sign of frame
     * movement and draws from mirroredImage.
     */
    int direction;
    Animation[] animations;
    /**
     * Current animation; until setAnimation runs it is null and animate stops after the gravity
     * check.
     */
    Animation anim;
    int frameIndex;
    /**
     * Ticks spent on the current frame, compared against that frame's duration.
     */
    int frameTime;
    int timeOffset;
    boolean fromFile;
    boolean removed;
    /**
     * posY is the bottom row of the sprite (drawing subtracts the frame height); posX is shifted
     * by the frame's pivotX to find the box.
     */
    int posX;
    int posY;
    boolean collidable;
    boolean gravityEnabled;
    int state;
    int prevState;
    /**
     * Draw pass this actor belongs to; drawLayer ignores calls for any other layer.
     */
    int layer;
    int health;
    /**
     * Set by moveWithCollision when the requested horizontal move was shortened.
     */
    boolean blocked;

    /**
     * Reads the stream that PrinceCanvas.readByte walks, so the bytes must come in this order:
     * sheet index, layer, animation count, then per animation a looping flag (1 loops) and a frame
     * count, then eight bytes per frame.
     */
    final void loadData(String fileName) {
        fromFile = true;
        byte imageIndex = PrinceCanvas.readByte();
        System.out.println("nr_image" + imageIndex);
        layer = PrinceCanvas.readByte();
        System.out.println("layer" + layer);
        image = PrinceCanvas.comImages[imageIndex];
        byte animCount = PrinceCanvas.readByte();
        System.out.println("nr_anims" + animCount);
        animations = new Animation[animCount];
        for (int a = 0; a < animCount; a++) {
            animations[a] = new Animation();
            animations[a].looping = PrinceCanvas.readByte() == 1;
            byte frameCount = PrinceCanvas.readByte();
            System.out.println("nr_frames" + frameCount);
            animations[a].srcX = new short[frameCount];
            animations[a].srcY = new short[frameCount];
            animations[a].width = new short[frameCount];
            animations[a].height = new short[frameCount];
            animations[a].duration = new short[frameCount];
            animations[a].moveX = new short[frameCount];
            animations[a].moveY = new short[frameCount];
            animations[a].pivotX = new short[frameCount];
            for (int f = 0; f < frameCount; f++) {
                // Source coordinates are masked to 0..255; the other frame values keep the byte's
                // sign (-128..127), so moves and pivots can be negative.
                animations[a].srcX[f] = (short) (PrinceCanvas.readByte() & 0xff);
                animations[a].srcY[f] = (short) (PrinceCanvas.readByte() & 0xff);
                animations[a].width[f] = (short) PrinceCanvas.readByte();
                animations[a].height[f] = (short) PrinceCanvas.readByte();
                animations[a].duration[f] = (short) PrinceCanvas.readByte();
                animations[a].moveX[f] = (short) PrinceCanvas.readByte();
                animations[a].moveY[f] = (short) PrinceCanvas.readByte();
                animations[a].pivotX[f] = (short) PrinceCanvas.readByte();
            }
        }
    }

    /**
     * dx is facing-relative (positive is forward) and dy is applied unchecked. Horizontal motion
     * is tested at the leading edge of the box, which runs from posX minus pivot to plus width
     * when facing +x, and back from posX plus pivot when mirrored.
     */
    final void moveWithCollision(int dx, int dy) {
        if (direction != 0) {
            dx = -dx;
        }
        int origDx = dx;
        int baseX = posX;
        if (direction == 0) {
            baseX -= anim.pivotX[frameIndex];
        } else {
            baseX += anim.pivotX[frameIndex];
        }
        if (collidable) {
            int frontX;
            if (direction == 0) {
                if (dx > 0) {
                    frontX = baseX + anim.width[frameIndex];
                } else {
                    frontX = baseX;
                }
            } else if (dx < 0) {
                frontX = baseX - anim.width[frameIndex];
            } else {
                frontX = baseX;
            }
            // isBlocked returns -1 for a free pixel. If the target is solid, dx shrinks toward
            // zero until it lands on a free pixel; e.g. dx 3 with frontX+3 and frontX+2 solid ends
            // at 1. It may reach 0.
            int surface = PrinceCanvas.levelScene.isBlocked(frontX + dx, posY, false);
            if (surface != -1) {
                if (dx > 0) {
                    for (; dx > 0 && PrinceCanvas.levelScene.isBlocked(frontX + dx, posY, false) != -1; dx--) {
                    }
                } else if (dx < 0) {
                    for (; dx < 0 && PrinceCanvas.levelScene.isBlocked(frontX + dx, posY, false) != -1; dx++) {
                    }
                }
            } else {
                // Stop in front of a closed grille
                Grille[] grilles = PrinceCanvas.levelScene.grilles;
                for (int p = 0; p < grilles.length; p++) {
                    Actor grille = grilles[p];
                    // A grille counts as closed when its current frame's srcX is at most 8 or at
                    // least 20, and it stops feet from 10 px above to 3 px below its own.
                    if (posY > grille.posY - 10 && posY < grille.posY + 3
                            && (grille.anim.srcX[grille.frameIndex] <= 8
                            || grille.anim.srcX[grille.frameIndex] >= 20)) {
                        boolean found = false;
                        int step = dx > 0 ? 1 : -1;
                        int c;
                        // Scans from frontX up to but not including frontX+dx; a pixel in
                        // [grille.posX-3, grille.posX+3) stops the move one pixel short. E.g.
                        // frontX 50, dx 4, grille at 55: c 52 is the first hit, so dx becomes
                        // 52-1-50 = 1. Only the first grille hit is used.
                        for (c = frontX; c != frontX + dx; c += step) {
                            if (c >= grille.posX - 3 && c < grille.posX + 3) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            dx = c - step - frontX;
                            break;
                        }
                    }
                }
            }
        }
        posX += dx;
        posY += dy;
        // Compared with the sign-adjusted request, so shortening by a wall or by a grille both
        // count.
        blocked = origDx != dx;
    }

    /**
     * The new frame's move is applied once on entry; animate adds the remaining moves of the
     * frame.
     */
    private final void setFrame(int frame) {
        frameIndex = frame;
        moveWithCollision(anim.moveX[frame], anim.moveY[frame]);
    }

    /**
     * nextAnim -1 keeps the current animation; prevState lets subclasses see which state a
     * transition came from.
     */
    void setState(int nextState, int nextAnim) {
        prevState = state;
        state = nextState;
        if (nextAnim != -1) {
            setAnimation(nextAnim);
        }
    }

    /**
     * Uses the same leading-edge geometry as moveWithCollision but only reports. It returns false
     * if the target pixel is solid, or if any pixel on the way is within 2 px of a closed grille
     * whose band runs from 8 px above to 3 px below. The actor is not moved.
     */
    final boolean canMove(int dx, int dy) {
        if (direction != 0) {
            dx = -dx;
        }
        int baseX = posX;
        if (direction == 0) {
            baseX -= anim.pivotX[frameIndex];
        } else {
            baseX += anim.pivotX[frameIndex];
        }
        if (collidable) {
            int frontX;
            if (direction == 0) {
                if (dx > 0) {
                    frontX = baseX + anim.width[frameIndex];
                } else {
                    frontX = baseX;
                }
            } else if (dx < 0) {
                frontX = baseX - anim.width[frameIndex];
            } else {
                frontX = baseX;
            }
            if (PrinceCanvas.levelScene.isBlocked(frontX + dx, posY, false) != -1) {
                return false;
            }
            Grille[] grilles = PrinceCanvas.levelScene.grilles;
            for (int p = 0; p < grilles.length; p++) {
                Actor grille = PrinceCanvas.levelScene.grilles[p];
                if (posY > grille.posY - 8 && posY < grille.posY + 3
                        && (grille.anim.srcX[grille.frameIndex] <= 8
                        || grille.anim.srcX[grille.frameIndex] >= 20)) {
                    int step = dx > 0 ? 1 : -1;
                    int c = frontX;
                    while (c != frontX + dx) {
                        if (c >= grille.posX - 2 && c < grille.posX + 2) {
                            return false;
                        }
                        c += step;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shares the template's animation arrays instead of reading the stream again. In constructors
     * collidable is still false here, so setAnimation's first-frame move is applied without level
     * checks.
     */
    final void copyFrom(Actor source) {
        layer = source.layer;
        image = source.image;
        animations = source.animations;
        fromFile = false;
        setAnimation(0);
    }

    /**
     * With checkBounds set, an offscreen actor is frozen entirely, gravity included.
     */
    void animate(boolean checkBounds) {
        if (removed) {
            return;
        }
        if (checkBounds) {
            offscreen = isOffscreen();
            if (offscreen) {
                return;
            }
        }
        offscreen = false;
        // No solid pixel just below and right of the feet starts a fall; the fall hook must stop
        // this from firing again, e.g. by disabling gravity.
        if (gravityEnabled && PrinceCanvas.levelScene.isBlocked(posX + 1, posY + 1, true) == -1) {
            fall();
        }
        if (anim == null) {
            return;
        }
        // A zero duration holds the frame with no movement.
        if (anim.duration[frameIndex] == 0) {
            return;
        }
        // A frame of duration d moves the actor d times: once on entry through setFrame and once
        // on each of the next d-1 ticks. Duration 3 with moveX 2 gives 6 px.
        frameTime++;
        if (frameTime < anim.duration[frameIndex]) {
            moveWithCollision(anim.moveX[frameIndex], anim.moveY[frameIndex]);
            return;
        }
        // moveY.length is the frame count. A non-looping animation stays on its last frame while
        // frameTime keeps counting, which is what isAnimationDone checks.
        if (frameIndex < anim.moveY.length - 1) {
            frameTime = 0;
            setFrame(++frameIndex);
        } else if (anim.looping) {
            frameTime = 0;
            setFrame(0);
        }
    }

    void drawLayer(int layer) {
        if (offscreen || removed) {
            return;
        }
        if (this.layer != layer) {
            return;
        }
        int screenX = posX - PrinceCanvas.levelScene.scrollX;
        // The pivot is measured from the frame's left when facing +x and from its right when
        // mirrored, so the anchor stays on the same sprite pixel.
        screenX -= direction == 0 ? anim.pivotX[frameIndex] : anim.width[frameIndex] - 1 - anim.pivotX[frameIndex];
        int screenY = posY - PrinceCanvas.levelScene.scrollY;
        screenY -= anim.height[frameIndex];
        if (image != null) {
            drawImage(anim.srcX[frameIndex], anim.srcY[frameIndex],
                    anim.width[frameIndex], anim.height[frameIndex],
                    screenX, screenY, direction);
        }
    }

    /**
     * Clips the screen to the visible part of the frame and places the whole sheet so that the
     * frame's first visible source pixel lands on the clip origin. E.g. x -5, width 20 gives clipX
     * 0, clipW 15, truncX 5, so source column srcX+5 appears at screen x 0.
     */
    private final void drawImage(int srcX, int srcY, int width, int height, int x, int y, int mirror) {
        int clipX = x;
        int clipY = y;
        int clipW = width;
        int clipH = height;
        if (x < 0) {
            clipW += x;
            if (clipW <= 0) return;
            clipX = 0;
        }
        if (y < 0) {
            clipH += y;
            if (clipH <= 0) return;
            clipY = 0;
        }
        if (x >= 101) return;
        if (y >= 80) return;
        if (mirror != 0) {
            // The mirrored sheet is addressed by reflecting srcX across the sheet width: a sheet
            // 100 wide with srcX 10 and width 20 gives 70.
            srcX = image.getWidth() - srcX - width;
        }
        int truncX = width - clipW;
        int truncY = height - clipH;
        Graphics g = PrinceCanvas.g;
        if (mirror == 0) {
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(image, clipX - (srcX + truncX), clipY - (srcY + truncY), Graphics.TOP | Graphics.LEFT);
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, 101, 80);
        } else {
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(mirroredImage, clipX - (srcX + truncX), clipY - (srcY + truncY), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 101, 80);
        }
    }

    /**
     * Selecting the animation already playing does nothing, so repeated setState calls don't
     * restart it.
     */
    private final void setAnimation(int animIndex) {
        Animation next = animations[animIndex];
        if (anim == next) {
            return;
        }
        anim = next;
        setFrame(0);
        frameTime = 0;
    }

    /**
     * True only on the last frame once frameTime reaches its duration; duration 4 needs frameTime
     * 4. A zero-duration last frame counts as done as soon as it is reached.
     */
    final boolean isAnimationDone() {
        if (anim == null) {
            return false;
        }
        if (frameTime <= anim.duration[frameIndex] - 1) {
            return false;
        }
        if (frameIndex < anim.duration.length - 1) {
            return false;
        }
        return true;
    }

    final boolean touchesSpike() {
        // dirty is set when a spike has killed the player, and spike checks stop from then on.
        // checkHit also kills on a hit, so this is not a pure query.
        if (PrinceCanvas.levelScene.dirty) {
            return false;
        }
        Spike[] spikes = PrinceCanvas.levelScene.spikes;
        for (int s = 0; s < spikes.length; s++) {
            if (spikes[s].checkHit(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same frame rectangle as drawLayer and is true when it lies wholly outside the
     * 101x80 view.
     */
    final boolean isOffscreen() {
        int x = posX - PrinceCanvas.levelScene.scrollX;
        int y = posY - PrinceCanvas.levelScene.scrollY;
        int left;
        if (direction == 0) {
            left = x - anim.pivotX[frameIndex];
        } else {
            left = x - (anim.width[frameIndex] - 1 - anim.pivotX[frameIndex]);
        }
        int top = y - anim.height[frameIndex];
        if (left >= 101 || top >= 80
                || left + anim.width[frameIndex] < 0
                || top + anim.height[frameIndex] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Called by animate when gravity finds no floor; it does nothing here.
     */
    void fall() {
    }

    void onDeath() {
    }

    boolean isActive() {
        return true;
    }

    final void disableCollision() {
        collidable = false;
    }

    final void disableGravity() {
        gravityEnabled = false;
    }

    final void enableCollision() {
        collidable = true;
    }

    final void enableGravity() {
        gravityEnabled = true;
    }
}
