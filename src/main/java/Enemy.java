/*
 * Opponent driven by a numbered state machine each update: idle, approach, guard, strike, counter,
 * recoil, fall and two removal sequences. Moves depend on the player's position and state, and
 * wall-clock timers pace strikes and counters. It claims the player as opponent when close, hits
 * through handleStrikeHit and handleParried, and is hit through takeDamage. It draws its health as
 * icons once showLives registers it as PrinceCanvas.jaffar, and reset returns it to its stored
 * start values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Enemy extends Actor {

    Prince player;
    long now;
    /**
     * Absolute horizontal gap to the player, recomputed each update after animation.
     */
    int distance;
    long lastAttack;
    int fallFrames;
    /**
     * Counts only the updates that reach the end of update; early returns skip the increment.
     */
    int tick;
    int lastTriggerTick;
    long lastStrike;
    int livesPhase;
    long livesShown;
    /**
     * Start values that reset restores.
     */
    int startX;
    int startY;
    int startFacing;
    int startHealth;
    /**
     * attackCooldown, strikeDelay and strikeCooldown are millisecond gaps compared against now.
     */
    long attackCooldown;
    long strikeDelay;
    long strikeCooldown;

    Enemy(boolean fromFile) {
        player = PrinceCanvas.playerController;
        if (fromFile) {
            loadData("enemy.bin");
        } else {
            copyFrom(PrinceCanvas.o_enemy);
        }
        // Sheets come from comImages whether the data was read from the stream or copied from the
        // template.
        image = PrinceCanvas.comImages[2];
        mirroredImage = PrinceCanvas.comImages[5];
        tick = 0;
        lastTriggerTick = 0;
        collidable = true;
        gravityEnabled = true;
        removed = false;
        now = System.currentTimeMillis();
        // Both timers start at construction, so the first strike waits a full strikeCooldown
        // and strikeDelay.
        lastStrike = lastAttack = now;
    }

    final void update() {
        // States 10, 11 and 12 skip the bounds test, so dying and falling continue while
        // offscreen.
        boolean checkBounds = false;
        if (state != 11 && state != 10 && state != 12) {
            checkBounds = isOffscreen();
        }
        if (removed) {
            return;
        }
        super.animate(checkBounds);
        if (offscreen) {
            return;
        }
        now = System.currentTimeMillis();
        distance = posX - player.posX;
        if (distance < 0) {
            distance = -distance;
        }
        // Facing is frozen during states 10 and 12.
        if (state != 10 && state != 12) {
            faceTarget(false);
        }
        switch (state) {
            case 0:
                // State 0 waits until the player is within 50 px horizontally and 3 px vertically.
                if (playerNearby()) {
                    if (inStrikeRange()) {
                        setState(4, 5);
                    } else {
                        setState(1, 0);
                    }
                }
                break;
            case 1:
                if (!playerNearby()) {
                    setState(3, 2);
                    break;
                }
                // Within strike range but 15 px or more away leads to state 3; otherwise it keeps
                // approaching in state 2.
                if (inStrikeRange() && distance >= 0xf) {
                    setState(3, 2);
                } else {
                    setState(2, 1);
                }
                break;
            case 2:
                // blocked means the last move was cut short by a wall or a grille.
                if (blocked) {
                    setState(13, 12);
                    return;
                }
                if (!playerNearby()) {
                    setState(3, 2);
                    return;
                }
                if (inStrikeRange() && distance >= 0xf) {
                    setState(3, 2);
                }
                break;
            case 3:
                if (inStrikeRange()) {
                    setState(4, 5);
                } else {
                    setState(0, 5);
                    return;
                }
                break;
            case 4:
                if (!playerNearby()) {
                    return;
                }
                if (!inStrikeRange() && player.state != 20) {
                    setState(5, 6);
                    return;
                }
                // While the player is in state 20 within strike range, it steps back (state 13) on
                // every fourth tick.
                if (player.state == 20 && inStrikeRange() && tick % 4 == 0) {
                    setState(13, 12);
                }
                // Closer than 13 px, it steps back if more than 4 px away and 4 px behind is free;
                // otherwise it goes to state 1 if 4 px ahead is free.
                if (distance < 0xd) {
                    if (distance > 4 && canMove(-4, 0)) {
                        setState(13, 12);
                    } else if (canMove(4, 0)) {
                        setState(1, 0);
                    }
                }
                // A counter needs at least 11 px of distance. lastAttack is refreshed whether or
                // not state 8 is entered, so the cooldown restarts either way. State 8 is entered
                // only when the player's x is below posX+24 while facing +x, or above posX-24
                // while mirrored.
                if (player.state == 20 && now - lastAttack > attackCooldown) {
                    if (distance < 0xb) {
                        return;
                    }
                    faceTarget(true);
                    if (tick > lastTriggerTick + 6) {
                        if (direction == 0 && player.posX < posX + 0x18 || direction != 0 && player.posX > posX - 0x18) {
                            setState(8, -1);
                        }
                        lastAttack = now;
                    }
                    return;
                }
                // Both timers must have run out; strikeCooldown is measured from lastStrike and
                // strikeDelay from lastAttack.
                if (player.state != 21 && now - lastStrike > strikeCooldown && now - lastAttack > strikeDelay) {
                    // Too close to strike, so it stays in state 4 this tick.
                    if (distance < 0xa) {
                        return;
                    }
                    faceTarget(true);
                    if (tick > lastTriggerTick + 6) {
                        setState(6, 7);
                        lastStrike = now;
                    }
                }
                break;
            case 5:
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 6:
                // The strike lands on the fourth frame if the player is within reach
                if (frameIndex == 4 && player.state != 23 && player.state != 11 && player.state != 22) {
                    if (direction != 0) {
                        // Reach is 23 px on the faced side, excluding the enemy's own x.
                        if (player.posX >= posX - 23 && player.posX < posX) {
                            player.handleStrikeHit();
                        }
                    } else {
                        if (player.posX <= posX + 23 && player.posX > posX) {
                            player.handleStrikeHit();
                        }
                    }
                }
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 7:
                // Only after a counter (prevState 8), it backs off one pixel per tick while inside
                // the 20 px bound.
                if (prevState == 8) {
                    if (direction == 0) {
                        if (posX > player.posX - 20) {
                            moveWithCollision(-1, 0);
                        }
                    } else if (posX < player.posX + 20) {
                        moveWithCollision(-1, 0);
                    }
                }
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 8:
                // Waits for the player's animation to pass frame 3 in state 20; if the player
                // leaves state 20 first, it returns to guard.
                if (player.state != 20) {
                    setState(4, 5);
                    return;
                }
                if (player.frameIndex > 3) {
                    setState(7, 8);
                    player.handleParried();
                }
                break;
            case 9:
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 10:
                // Copies the player's facing each tick and is removed once the animation ends.
                direction = player.direction;
                if (!isAnimationDone()) {
                    return;
                }
                removed = true;
                break;
            case 11:
                // Drops up to 6 px per tick and stops above the first solid pixel; touchesSpike
                // can kill it mid-fall.
                for (int i = 0; i < 6; i++) {
                    if (touchesSpike()) {
                        return;
                    }
                    int below = PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true);
                    if (below != -1) {
                        break;
                    }
                    posY++;
                }
                if (PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true) != -1) {
                    // After landing, lifts the feet out of any solid pixels.
                    while (PrinceCanvas.levelScene.isBlocked(posX, posY, true) != -1) {
                        posY--;
                    }
                    // Long falls cost health
                    if (fallFrames >= 6) {
                        // fallFrames counts airborne ticks: 6 to 8 cost 1 health, 9 or more cost
                        // 5. With health 3, nine ticks leave -2 and onDeath runs.
                        if (fallFrames >= 9) {
                            health -= 5;
                        } else {
                            health--;
                        }
                        if (health <= 0) {
                            onDeath();
                            return;
                        }
                    }
                    setState(0, 5);
                } else {
                    fallFrames++;
                }
                break;
            case 12:
                if (!isAnimationDone()) {
                    return;
                }
                // Sinks 4 px per tick until its screen y passes 93, then is removed.
                if (posY - PrinceCanvas.levelScene.scrollY <= 0x5d) {
                    posY += 4;
                } else {
                    removed = true;
                }
                break;
            case 13:
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
        }
        tick++;
    }

    /**
     * Entering state 0 restores the gravity and collision that fall and onDeath turn off; entering
     * state 7 plays sound 10.
     */
    final void setState(int nextState, int nextAnim) {
        switch (nextState) {
            case 0:
                enableGravity();
                enableCollision();
                break;
            case 7:
                PrinceCanvas.playSong(10, 0x384);
                break;
        }
        super.setState(nextState, nextAnim);
    }

    final void drawLayer(int layer) {
        if (!removed) {
            if (state == 10) {
                // In state 10 the frame is drawn from the player's sheet for this call only, and
                // the stored sheet is put back afterwards.
                Image savedImage = image;
                image = player.image;
                super.drawLayer(layer);
                image = savedImage;
            } else {
                super.drawLayer(layer);
            }
        }
    }

    /**
     * Claims the player as opponent while near, and clears the claim only if it belongs to this
     * enemy, so another enemy's claim stays.
     */
    private final boolean playerNearby() {
        if (player.posX < posX + 50 && player.posX > posX - 50 && player.posY < posY + 3 && player.posY > posY - 3) {
            player.opponent = this;
            return true;
        }
        if (player.opponent == this) {
            player.opponent = null;
        }
        return false;
    }

    private final boolean inStrikeRange() {
        // 23 px either side inclusive, with feet within 2 px vertically.
        if (player.posX <= posX + 0x17 && player.posX >= posX - 0x17 && player.posY < posY + 3 && player.posY > posY - 3) {
            return true;
        }
        return false;
    }

    /**
     * Turns only when the player is on the other side, and does nothing when the player isn't
     * nearby. Unless forced, a player within 16 px does not turn it. 0x2000 is the mirrored value
     * used here.
     */
    private final void faceTarget(boolean force) {
        if (!playerNearby()) {
            return;
        }
        if (!force && distance <= 0x10) {
            return;
        }
        if (direction == 0) {
            if (player.posX < posX) {
                direction = 0x2000;
            }
        } else if (player.posX >= posX) {
            direction = 0;
        }
    }

    final void reset() {
        // setState(0, 5) also re-enables gravity and collision.
        setState(0, 5);
        posX = startX;
        posY = startY;
        direction = startFacing;
        health = startHealth;
        removed = false;
        livesPhase = 0;
    }

    final void takeDamage() {
        // Hits are ignored while already hit or dying.
        if (state == 9 || state == 10 || state == 12) {
            return;
        }
        health--;
        if (health <= 0) {
            // Setting state 9 directly makes onDeath choose the state 12 sequence.
            state = 9;
            onDeath();
            return;
        }
        setState(9, 9);
        PrinceCanvas.playSong(9, 0xf0);
        // frameTime -1 makes the first frame of the hit animation last one extra tick.
        frameTime = -1;
    }

    /**
     * Spikes and fall damage call this from other states and get state 10; a fatal hit gets state
     * 12. Gravity and collision stay off until setState(0) or reset.
     */
    final void onDeath() {
        PrinceCanvas.playSong(8, 0xaa7);
        disableGravity();
        disableCollision();
        health = 0;
        if (state != 9) {
            direction = player.direction;
            setState(10, 11);
        } else {
            setState(12, 10);
        }
        // An engaged player is told to sheathe, and clearing jaffar drops the lives display.
        if (player.engaged) {
            player.sheathePending = true;
        }
        player.opponent = null;
        PrinceCanvas.jaffar = null;
    }

    final void drawLives() {
        // One 7x7 icon per health point, drawn right to left from x 87 in 8 px steps (health 3
        // gives 87, 79, 71), each clipped from sheet row 137 of comImages[0].
        for (int i = 0; i < health; i++) {
            PrinceCanvas.g.setClip(87 - 8 * i, 0, 7, 7);
            PrinceCanvas.g.drawImage(PrinceCanvas.comImages[0], 87 - 8 * i, -137, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Gravity is turned off so animate doesn't call fall again; case 11 moves it instead.
     */
    final void fall() {
        setState(11, 4);
        fallFrames = 0;
        disableGravity();
    }

    final void showLives() {
        if (livesPhase != 0) {
            return;
        }
        livesPhase = 1;
        // livesPhase guards against restarting, so repeated calls keep the first start time.
        PrinceCanvas.jaffar = this;
        livesShown = System.currentTimeMillis();
    }

    final void updateLives() {
        // Blink the lives for a second, then show them steadily
        if (livesPhase == 1) {
            if (System.currentTimeMillis() - livesShown < 1000L) {
                // Draws only on even counter values, so the icons blink during the first 1000 ms.
                if (PrinceCanvas.counter % 2 == 0) {
                    drawLives();
                }
            } else {
                livesPhase = 2;
            }
        }
        if (livesPhase == 2) {
            drawLives();
        }
    }
}
