/*
 * Runs the player sprite as a numbered state machine. Each frame updateState saves the position,
 * animates, checks for a nearby enemy, and sends control to the handler for the current state. It
 * then limits the move to 15 pixels horizontally and 23 vertically. Handlers change state through
 * setState, which switches gravity, collision and the canvas levelReady flag before calling
 * Actor's setState. Input comes from PrinceCanvas key flags, and the shared keyConsumed flag stops
 * one press from firing twice. startLevel places the prince, and onDeath leads through death state
 * 11 back into startLevel.
 */
import javax.microedition.lcdui.Graphics;

// Player character — handles input, combat, falling, spikes, levels
class Prince extends Actor {
   // Player input handling and all state logic
   // -- internal tracking --
   int fallFrames = 0;       // how many frames into a fall
   /**
    * Counts up by 3 each frame in spike state 24 until it reaches a spike animation frame's
    * duration.
    */
   int frameTimer;
   int previousX;            // for clamping movement delta
   int previousY;
   Enemy opponent = null;        // nearby enemy for combat
   /**
    * Set false during the first jump frames and in the running jump, and set true again by idle;
    * isActive reports it.
    */
   boolean active;
   /**
    * True while the sword is out: set by state 15 and cleared by states 0 and 16. It decides
    * whether a landing or jump ends in idle 0 or combat stance 17.
    */
   boolean engaged;
   /**
    * While set, handleFalling keeps applying a sideways moveWithCollision each frame; it is
    * cleared on landing and by idle.
    */
   boolean pendingLand;
   /**
    * When set in combat stance 17, it forces a sheathe on the next update; states 0, 15 and 16
    * clear it.
    */
   boolean sheathePending;
   /**
    * When set, takeDamage and onDeath do nothing and the health bar is not drawn.
    */
   boolean invincible;
   boolean stepped;          // has taken one ledge step this fall
   /**
    * Only reset here and by a fresh startLevel; on a respawn it chooses the scene's exit point
    * over the spawn point.
    */
   boolean checkpointReached;
   int savedHealth;         // health saved on death, restored on respawn
   /**
    * States 25 and 26 set its removed flag on frame 3, so it must be assigned before either state
    * is entered.
    */
   Actor potion;        // collected item that restores health

   /**
    * The sprite data comes from prince.bin, and the mirrored image is the fifth entry of
    * comImages.
    */
   Prince() {
      super();
      loadData("prince.bin");
      mirroredImage = PrinceCanvas.comImages[4];
      collidable = true;
      gravityEnabled = true;
      invincible = false;
      checkpointReached = false;
      savedHealth = 3;
   }

   // ── Level transitions ──
   // Respawn after death, otherwise start the level fresh
   final void startLevel() {
      // Health is set to 3 first, so the respawn branch below only has to raise it.
      health = 3;
      // State 11 means the player is respawning after death. Saved health above 3 is restored only
      // on a respawn at the checkpoint, and in every other case health is 3.
      if (state == 11) {
         if (savedHealth > 3 && checkpointReached)
            health = savedHealth;
         if (checkpointReached) {
            // The previous position is set along with the current one, so the spawn jump is not
            // later taken for a large move.
            previousX = (posX = PrinceCanvas.levelScene.exitX);
            previousY = (posY = PrinceCanvas.levelScene.exitY);
         } else {
            previousX = (posX = PrinceCanvas.levelScene.spawnX);
            previousY = (posY = PrinceCanvas.levelScene.spawnY);
         }
      } else {
         checkpointReached = false;
         previousX = (posX = PrinceCanvas.levelScene.spawnX);
         previousY = (posY = PrinceCanvas.levelScene.spawnY);
         // record level start time
         PrinceCanvas.levelScene.elapsed = System.currentTimeMillis();
         // The timer is reset only on a fresh start, so dying does not restart the level clock.
         PrinceCanvas.timeInLevel = 0L;
      }
      // Direction 0 faces right: in handleIdle, pressing right with direction 0 runs, and pressing
      // left turns.
      direction = 0;
      // A death left for the title or a restart before its end must not keep the prince hidden.
      removed = false;
      PrinceCanvas.levelReady = true;
      opponent = null;
      PrinceCanvas.levelScene.reset();
      // Idle state 0 turns gravity and collision back on, after death states 11 and 24 turned them
      // off.
      setState(0, 0);
   }

   // ── State machine ──
   final void setState(int next, int back) {
      switch (next) {
         case 0:
            enableGravity();
            enableCollision();
            PrinceCanvas.levelReady = true;
            engaged = false;
            sheathePending = false;
            pendingLand = false;
            break;
         case 1:
            pendingLand = true;
            break;
         case 2:
            enableGravity();
            enableCollision();
            pendingLand = true;
            break;
         case 3:
            pendingLand = true;
            break;
         case 4:
            // Jump animation frames move the sprite; handleJump turns gravity back on if no floor
            // is found after frame 5.
            disableGravity();
            break;
         case 6:
            // Grab and sink animations pass through tiles, so both gravity and collision are off
            // until a later state turns them on.
            disableGravity();
            disableCollision();
            break;
         case 9:
            disableGravity();
            disableCollision();
            break;
         case 11:
         case 24:
            disableGravity();
            disableCollision();
            PrinceCanvas.levelReady = false;
            break;
         case 15:
            // Drawing the sword plays a sound and marks the prince engaged.
            PrinceCanvas.playSong(6, 1080);
            enableGravity();
            PrinceCanvas.levelReady = false;
            engaged = true;
            sheathePending = false;
            break;
         case 16:
            PrinceCanvas.levelReady = false;
            sheathePending = false;
            engaged = false;
            break;
         case 17:
            PrinceCanvas.levelReady = true;
            enableGravity();
            enableCollision();
            break;
         case 20:
            PrinceCanvas.levelReady = false;
            break;
         case 21:
            PrinceCanvas.levelReady = false;
            break;
         default:
            break;
      }
      // The base call runs last, so handlers that read state after setState see the new state.
      super.setState(next, back);
   }

   // mirrored sprite needs an offset in states 6 and 7
   final void drawLayer(int depth) {
      if (direction != 0) {
         if (state == 7) {
            // The position is shifted only to draw and is put back right away, so collision and
            // logic never see the offset. In state 7, for example, a left-facing prince is drawn 4
            // pixels left and 2 up.
            posX -= 4;
            posY -= 2;
            super.drawLayer(depth);
            posX += 4;
            posY += 2;
         } else if (state == 6) {
            posX--;
            // In state 6 the 2-pixel lift applies only from frame 3 onward.
            if (frameIndex > 2)
               posY -= 2;
            super.drawLayer(depth);
            posX++;
            if (frameIndex > 2)
               posY += 2;
         } else {
            super.drawLayer(depth);
         }
      } else {
         super.drawLayer(depth);
      }
   }

   // drive animation and gameplay each frame
   final void updateState() {
      // The position is recorded before any handler moves the prince, for the clamp at the end of
      // this method.
      previousX = posX;
      previousY = posY;
      super.animate(true);
      // Clears opponent when no enemy on the same row is within range.
      findNearbyEnemy();
      if (engaged && opponent != null)
         faceEnemy();
      switch (state) {
         case -1:
            handleFalling();
            break;
         case 0:
            handleIdle();
            break;
         case 1:
            handleRunStart();
            break;
         case 2:
            handleRun();
            break;
         case 3:
            handleRunStop();
            break;
         case 4:
            handleJump();
            break;
         case 5:
            handleTurn();
            break;
         case 6:
            handleGrab();
            break;
         case 7:
            handleHang();
            break;
         case 8:
            handleRecover();
            break;
         case 9:
            handleSink();
            break;
         case 10:
            handleReverse();
            break;
         case 11:
            handleDeath();
            break;
         case 13:
            handleStand();
            break;
         case 14:
            if (!isAnimationDone())
               return;
            // Turning while running flips the facing only when the turn animation ends. It then
            // keeps running if the key for the new facing is held and 8 pixels ahead are free, and
            // stops otherwise.
            direction ^= 0x2000;
            if (((direction != 0 && PrinceCanvas.left) || (direction == 0 && PrinceCanvas.right))
                  && canMove(8, 0)) {
               // This marks the key as consumed, so the same press does not trigger a second
               // action in a later state.
               PrinceCanvas.keyConsumed = true;
               setState(2, 2);
               return;
            }
            setState(3, 3);
            break;
         case 15:
            handleDrawSword();
            break;
         case 16:
            handleSheathe();
            break;
         case 17:
            handleAttackInput();
            break;
         case 18:
            handleStepForward();
            break;
         case 19:
            handleStepBack();
            break;
         case 20:
            handleStrike();
            break;
         case 21:
            handleParry();
            break;
         case 22:
            handleCombat();
            break;
         case 23:
            handleHurt();
            break;
         case 24:
            // For example, a duration of 30 ends the spike death after 10 frames.
            frameTimer += 3;
            if (frameTimer >= PrinceCanvas.o_spike.animations[3].duration[1]) {
               frameTimer = 0;
               // The sprite is made visible before onDeath starts the death animation.
               removed = false;
               onDeath();
            }
            break;
         case 25:
            // Frame 3 of the small potion animation removes the potion and adds one health point.
            if (frameIndex == 3) {
               potion.removed = true;
               health++;
            }
            if (!isAnimationDone())
               return;
            setState(0, 0);
            break;
         case 26:
            if (frameIndex == 3) {
               potion.removed = true;
               // Frame 3 of the large potion animation sets health to 5, no matter what it was
               // before.
               health = 5;
            }
            if (!isAnimationDone())
               return;
            setState(0, 0);
            break;
         default:
            break;
      }
      // The move is clamped to 15 pixels a frame: previousX 100 with posX 120 becomes 115. The
      // vertical limit below is 23.
      int dx = posX - previousX;
      if (Math.abs(dx) > 15) {
         if (dx < 0)
            posX = previousX - 15;
         else
            posX = previousX + 15;
      }
      int dy = posY - previousY;
      if (Math.abs(dy) > 23) {
         if (dy < 0)
            posY = previousY - 23;
         else
            posY = previousY + 23;
      }
   }

   // ── Input: ground idle ── D-pad transitions
   private final void handleIdle() {
      // Both flags are reset here, so the next fall may try its one ledge step again.
      active = true;
      stepped = false;
      // Left while facing right starts a turn (state 5). Left while already facing left starts a
      // run, if 2 pixels ahead are free. Right mirrors this.
      if (PrinceCanvas.left) {
         if (direction == 0)
            setState(5, 5);
         else if (canMove(2, 0))
            setState(1, 1);
         return;
      }
      if (PrinceCanvas.right) {
         if (direction != 0)
            setState(5, 5);
         else if (canMove(2, 0))
            setState(1, 1);
         return;
      }
      if (PrinceCanvas.up) {
         handleEdge();
         return;
      }
      // Down looks for a ledge to sink from under the current facing. If none, it flips to try the
      // other side, and state 10 turns the prince around before sinking.
      if (PrinceCanvas.down) {
         if (!canStep()) {
            direction ^= 0x2000;
            if (!canStep()) {
               direction ^= 0x2000;
            } else {
               setState(10, 5);
               // The direction is restored because handleReverse flips it again when its animation
               // ends.
               direction ^= 0x2000;
            }
            return;
         }
         // The prince is snapped within the 8-pixel tile, for example posX 21 becomes 20 facing
         // right and 19 facing left.
         if (direction == 0)
            posX = (posX & ~7) + 4;
         else
            posX = (posX & ~7) + 3;
         setState(9, 14);
         return;
      }
      // Attack or pause draws the sword.
      if (!PrinceCanvas.attack && !PrinceCanvas.pausePressed)
         return;
      if (!canMove(8, 0)) {
         // With no 8 pixels of room ahead, the prince backs off 5 pixels from the wall before
         // drawing.
         if (direction == 0)
            posX -= 5;
         else
            posX += 5;
      }
      setState(15, 17);
   }

   // ── Edge-grab detection ──
   // snap to tile boundary and hand off to the grab state
   private final void handleEdge() {
      int tile;
      // Facing left, it looks for tile 14 three tiles above the feet row: first in its own column,
      // then one tile left, then one right. It moves posX by 8 to the column where the tile was
      // found.
      if (direction != 0) {
         tile = PrinceCanvas.levelScene.tileAt(posX >> 3, (posY >> 3) - 3);
         if (tile != 14) {
            tile = PrinceCanvas.levelScene.tileAt(posX - 8 >> 3, (posY >> 3) - 3);
            if (tile == 14)
               posX -= 8;
            else {
               tile = PrinceCanvas.levelScene.tileAt(posX + 8 >> 3, (posY >> 3) - 3);
               if (tile == 14)
                  posX += 8;
            }
         }
      } else {
         // Facing right, it looks for tile 15 instead, trying the right neighbour before the left.
         tile = PrinceCanvas.levelScene.tileAt(posX >> 3, (posY >> 3) - 3);
         if (tile != 15) {
            tile = PrinceCanvas.levelScene.tileAt(posX + 8 >> 3, (posY >> 3) - 3);
            if (tile == 15)
               posX += 8;
            else {
               tile = PrinceCanvas.levelScene.tileAt(posX - 8 >> 3, (posY >> 3) - 3);
               if (tile == 15)
                  posX -= 8;
            }
         }
      }
      // no edge to grab
      if (tile != 14 && tile != 15) {
         setState(4, 4);
         return;
      }
      // An edge of the wrong kind for the facing gives a jump only with 8 pixels of room, and
      // otherwise nothing happens.
      if ((direction != 0 && tile == 15)
            || (direction == 0 && tile == 14)) {
         if (canMove(8, 0))
            setState(4, 4);
         return;
      }
      // A left-facing grab sits 6 pixels into the tile; a right-facing grab sits at its start.
      if (direction != 0)
         posX = (posX & ~7) + 6;
      else
         posX = posX & ~7;
      setState(6, 6);
   }

   // ── Ledge grab while falling ──
   // snaps to the edge tile and returns true when an edge is caught
   private final boolean tryLedgeGrab() {
      int tile;
      if (direction != 0) {
         tile = PrinceCanvas.levelScene.tileAt(posX >> 3, (posY >> 3) - 3);
         if (tile != 14) {
            tile = PrinceCanvas.levelScene.tileAt(posX - 8 >> 3, (posY >> 3) - 3);
            if (tile == 14)
               posX -= 8;
            else {
               tile = PrinceCanvas.levelScene.tileAt(posX + 8 >> 3, (posY >> 3) - 3);
               if (tile == 14)
                  posX += 8;
            }
         }
      } else {
         tile = PrinceCanvas.levelScene.tileAt(posX >> 3, (posY >> 3) - 3);
         if (tile != 15) {
            tile = PrinceCanvas.levelScene.tileAt(posX + 8 >> 3, (posY >> 3) - 3);
            if (tile == 15)
               posX += 8;
            else {
               tile = PrinceCanvas.levelScene.tileAt(posX - 8 >> 3, (posY >> 3) - 3);
               if (tile == 15)
                  posX -= 8;
            }
         }
      }
      if (tile != 14 && tile != 15)
         return false;
      if ((direction != 0 && tile == 15)
            || (direction == 0 && tile == 14))
         return false;

      if (direction == 0)
         posX = (posX & ~7) + 4;
      else
         posX = (posX & ~7) + 3;
      // The prince is snapped to the tile row, for example posY 45 becomes 43.
      posY = (posY & ~7) + 3;
      setState(13, 10);
      return true;
   }

   private final void handleRunStart() {
      // When the start-run animation ends, the run carries on only if the key for the facing is
      // still held; otherwise the prince stops.
      if (!isAnimationDone())
         return;
      if (direction != 0) {
         if (PrinceCanvas.left) {
            PrinceCanvas.keyConsumed = true;
            setState(2, 2);
            return;
         }
      } else if (PrinceCanvas.right) {
         PrinceCanvas.keyConsumed = true;
         setState(2, 2);
         return;
      }
      setState(3, 3);
   }

   private final void handleRun() {
      // While keyConsumed stays set, the run goes on until 8 pixels ahead are blocked. Once it is
      // cleared, the opposite key turns (state 14) and anything else stops.
      if (!PrinceCanvas.keyConsumed) {
         if ((direction == 0 && PrinceCanvas.left)
               || (direction != 0 && PrinceCanvas.right)) {
            setState(14, 16);
         } else {
            setState(3, 3);
         }
      } else if (!canMove(8, 0)) {
         setState(3, 3);
      }
   }

   private final void handleRunStop() {
      // Pressing up while stopping snaps to the tile centre and starts a running jump, if 16
      // pixels ahead are free.
      if (PrinceCanvas.up) {
         posX = (posX & ~7) + 4;
         if (canMove(16, 0)) {
            setState(4, 15);
            active = false;
            return;
         }
      }
      if (isAnimationDone()) {
         posX = (posX & ~7) + 4;
         setState(0, 0);
         return;
      }
   }

   private final void handleJump() {
      // The first four jump frames count as not active for isActive.
      if (frameIndex >= 0 && frameIndex <= 3)
         active = false;
      else
         active = true;

      // no floor below
      if (frameIndex > 5) {
         // If nothing is within 8 pixels below, gravity takes over and the sideways drift of
         // pendingLand goes on during the fall.
         if (PrinceCanvas.levelScene.isBlocked(posX, posY + 8, false) == -1) {
            enableGravity();
            pendingLand = true;
         }
      }

      // buffer input during final frames
      if (frameIndex >= 7) {
         if (direction != 0) {
            if (PrinceCanvas.left) {
               PrinceCanvas.keyConsumed = true;
               setState(2, 2);
            }
         } else if (PrinceCanvas.right) {
            PrinceCanvas.keyConsumed = true;
            setState(2, 2);
         }
      }
      if (!isAnimationDone())
         return;
      if (!engaged)
         setState(0, 0);
      else
         setState(17, 19);
   }

   // ── Turn-in-place end ──
   private final void handleTurn() {
      if (!isAnimationDone())
         return;
      // The facing flips only after the turn animation, so the turn frames are drawn with the old
      // direction.
      direction ^= 0x2000;
      setState(0, 0);
   }

   // ── Ledge grab ────
   private final void handleGrab() {
      if (!isAnimationDone())
         return;
      // A finished grab goes straight into the climb-up state 13.
      setState(13, 10);
   }

   // ── Climb complete ────
   private final void handleStand() {
      if (!isAnimationDone())
         return;
      // Centre within the tile after climbing, for example posX 17 becomes 12.
      posX = (posX & ~7) + 4;
      setState(0, 0);
   }

   // ── Landing ────
   private final void handleRecover() {
      if (!isAnimationDone())
         return;
      if (!engaged)
         setState(0, 0);
      else
         setState(17, 19);
   }

   private final void handleSink() {
      if (!isAnimationDone())
         return;
      // After sinking, the prince drops 4 pixels and hangs in state 7.
      posY += 4;
      setState(7, 7);
   }

   private final void handleHang() {
      // Up climbs back up (state 13). Down lets go through fall(), and a left-facing prince moves
      // 1 pixel left first.
      if (PrinceCanvas.up) {
         setState(13, 10);
         return;
      }
      if (PrinceCanvas.down) {
         if (direction != 0)
            posX--;

         fall();
      }
   }

   // turns around, then snaps to the tile
   private final void handleReverse() {
      if (!isAnimationDone())
         return;
      direction ^= 0x2000;
      if (direction == 0)
         posX = (posX & ~7) + 4;
      else
         posX = (posX & ~7) + 3;
      setState(9, 14);
   }

   // looks for an edge tile facing the current direction
   private final boolean canStep() {
      int startX = posX;
      int tile;
      if (direction != 0) {
         tile = PrinceCanvas.levelScene.tileAt(posX + 2 >> 3, posY >> 3);
         if (tile != 14) {
            tile = PrinceCanvas.levelScene.tileAt(posX + 10 >> 3, posY >> 3);
            if (tile == 14)
               posX += 10;
         } else if (PrinceCanvas.levelScene.tileAt(posX >> 3, posY >> 3) != 14) {
            posX += 2;
         }
      } else {
         tile = PrinceCanvas.levelScene.tileAt(posX >> 3, posY >> 3);
         if (tile != 15) {
            tile = PrinceCanvas.levelScene.tileAt(posX - 8 >> 3, posY >> 3);
            if (tile == 15)
               posX -= 8;
         }
      }
      if (tile != 14 && tile != 15)
         return false;
      if (direction == 0 && tile == 14)
         return false;
      if (direction != 0 && tile == 15)
         return false;
      return true;
   }

   // ── Gravity fall ──
   // horizontal correction on landing approach
   private final void handleFalling() {
      // Gravity is off during a fall, so this loop moves down up to 6 pixels a frame and stops one
      // pixel short of anything solid.
      for (int i = 0; i < 6; i++) {
         if (PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true) != -1)
            break;
         posY++;
      }

      if (pendingLand)
         moveWithCollision(2, 0);
      // Holding up during a fall can catch a ledge, which ends this frame's fall handling.
      if (PrinceCanvas.up && tryLedgeGrab())
         return;
      // Only falls that start from climbing (13) or hanging (7) get one try at stepping onto a
      // ledge. The test point lies 4 pixels left or 6 pixels right, at this frame's step height
      // above the feet. The move is undone if no floor lies under the new spot. stepped stays set
      // either way until idle resets it.
      if (prevState == 13 || prevState == 7) {
         // step onto a small ledge
         if (PrinceCanvas.levelScene.isBlocked(posX - 4, posY - Frames.stepHeights[frameIndex], true)
               == -1 && direction != 0 && !stepped) {
            posX -= 4;
            posY -= 6;
            stepped = true;
            if (PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true) == -1) {
               posX += 4;
               posY += 6;
            }
         }

         // step onto a small ledge
         if (PrinceCanvas.levelScene.isBlocked(posX + 6, posY - Frames.stepHeights[frameIndex], true)
               == -1 && direction == 0 && !stepped) {
            posX += 6;
            posY -= 6;
            stepped = true;
            if (PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true) == -1) {
               posX -= 6;
               posY += 6;
            }
         }
      }

      // landed on solid ground
      if (PrinceCanvas.levelScene.isBlocked(posX, posY + 1, true) != -1) {
         pendingLand = false;
         // Lifts the prince out of any solid pixels the fall ended inside.
         while (PrinceCanvas.levelScene.isBlocked(posX, posY, true) != -1)
            posY--;
         // When touchesSpike reports true, the rest of the landing is skipped.
         if (touchesSpike())
            return;

         // long falls hurt, very long ones take 5 health
         if (fallFrames >= 7) {
            // For example, 8 frames in the air costs 1 health and 12 frames costs 5.
            if (fallFrames >= 11)
               takeDamage(5);
            else
               takeDamage(1);
            // A fatal fall has already entered death state 11 through onDeath, so no landing state
            // may override it.
            if (health <= 0)
               return;
            PrinceCanvas.playSong(5, 296);
         } else {
            PrinceCanvas.playSong(4, 183);
         }
         setState(8, 9);
      } else {
         // fallFrames counts only frames in the air, and fall() resets it.
         fallFrames++;
      }
   }

   // ── Death animation end ────
   private final void handleDeath() {
      // The prince is kept visible the whole time, and the death state ends by restarting the
      // level through the respawn branch of startLevel.
      removed = false;
      if (!isAnimationDone())
         return;
      startLevel();
   }

   private final void handleDrawSword() {
      if (!isAnimationDone())
         return;
      setState(17, 19);
   }

   private final void handleSheathe() {
      if (!isAnimationDone())
         return;
      setState(0, 0);
   }

   // ── Combat input loop ────
   // each newly pressed key starts one combat action
   private final void handleAttackInput() {
      if (!isAnimationDone())
         return;
      // Each branch sets keyConsumed first, so a held key starts exactly one action until something
      // else clears the flag.
      if (PrinceCanvas.left && !PrinceCanvas.keyConsumed) {
         // Left while facing right steps back (19), and while facing left steps forward (18);
         // right mirrors this.
         PrinceCanvas.keyConsumed = true;
         if (direction == 0)
            setState(19, 21);
         else
            setState(18, 20);
         return;
      }

      if (PrinceCanvas.right && !PrinceCanvas.keyConsumed) {
         PrinceCanvas.keyConsumed = true;
         if (direction != 0)
            setState(19, 21);
         else
            setState(18, 20);
         return;
      }
      // attack, or a pending sheathe, leaves combat through state 16, which clears engaged.
      if (PrinceCanvas.attack || sheathePending) {
         setState(16, 18);
         return;
      }
      // Pause with no enemy in range sheathes the sword; block, or pause near an enemy, strikes
      // (state 20).
      if ((PrinceCanvas.block || PrinceCanvas.pausePressed) && !PrinceCanvas.keyConsumed) {
         PrinceCanvas.keyConsumed = true;
         if (PrinceCanvas.pausePressed && !findNearbyEnemy())
            setState(16, 18);
         else
            setState(20, 22);
         return;
      }
      // If the opponent is in its state 6, this moves to state 22; otherwise it parries (state
      // 21).
      if ((PrinceCanvas.softRight || PrinceCanvas.up) && !PrinceCanvas.keyConsumed) {
         PrinceCanvas.keyConsumed = true;
         if (opponent != null) {
            if (opponent.state == 6)
               setState(22, -1);
            else
               setState(21, 23);
         } else {
            setState(21, 23);
         }
      }
   }

   private final void handleStepForward() {
      if (!isAnimationDone())
         return;
      setState(17, 19);
   }

   private final void handleStepBack() {
      if (!isAnimationDone())
         return;
      setState(17, 19);
   }

   // ── Melee strike ────
   // hit registered on frame 4
   private final void handleStrike() {
      // A hit needs an opponent not in state 8, at least 10 pixels away and at most 23 pixels
      // ahead on the facing side. For example, posX 100 facing right hits an opponent at 115. A
      // closer opponent returns early, before the end-of-animation check.
      if (frameIndex == 4 && opponent != null
            && opponent.state != 8) {
         int dx = posX - opponent.posX;
         if (dx < 0)
            dx = -dx;
         if (dx < 10)
            return;
         if (direction == 0) {
            if (opponent.posX <= posX + 23 && opponent.posX > posX)
               opponent.takeDamage();
         } else if (opponent.posX >= posX - 23 && opponent.posX < posX) {
            opponent.takeDamage();
         }
      }
      if (!isAnimationDone())
         return;
      // After a strike the prince steps forward (state 18) with levelReady set.
      PrinceCanvas.levelReady = true;
      setState(18, 20);
   }

   // ── Health / death ────
   private final void takeDamage(int amount) {
      // Any amount that brings health to zero or below goes through onDeath.
      if (invincible)
         return;
      health -= amount;
      if (health <= 0)
         onDeath();
   }

   // reset blades, then enter death animation
   final void onDeath() {
      // Health is saved before the invincible check. startLevel restores it only if it is above 3,
      // so a saved 0 from a fatal hit has no effect.
      savedHealth = health;
      if (invincible)
         return;
      health = 0;
      PrinceCanvas.playSong(7, 1080);
      setState(11, 11);
      // Every blade in the scene is returned to its start state.
      for (int i = 0; i < PrinceCanvas.levelScene.blades.length; i++)
         PrinceCanvas.levelScene.blades[i].resetState();
   }

   // ── Falling ────
   final void fall() {
      // The fall begins with zero frames counted, and gravity is turned off after setState, since
      // handleFalling does its own descent.
      PrinceCanvas.levelReady = true;
      setState(-1, 8);
      fallFrames = 0;
      disableGravity();
   }

   // ── Parry ────
   // keeps distance from the enemy
   private final void handleParry() {
      // Right after state 22, the prince backs away with moveWithCollision(-1, 0) until he is 20
      // pixels from the opponent on his side.
      if (prevState == 22 && opponent != null) {
         if (direction == 0) {
            if (posX > opponent.posX - 20)
               moveWithCollision(-1, 0);
         } else {
            if (posX < opponent.posX + 20)
               moveWithCollision(-1, 0);
         }
      }
      // A new block or pause press on frame 2 turns the parry into a strike.
      if (frameIndex == 2 && (PrinceCanvas.block || PrinceCanvas.pausePressed) && !PrinceCanvas.keyConsumed) {
         PrinceCanvas.keyConsumed = true;
         setState(20, 22);
         return;
      }
      if (!isAnimationDone())
         return;
      setState(17, 19);
   }

   private final void handleCombat() {
      // While the opponent is in state 6, this waits for its frame 2. It then moves the opponent
      // to state 7, records its tick, and parries.
      if (opponent != null && opponent.state == 6) {
         if (opponent.frameIndex >= 2) {
            opponent.setState(7, 8);
            opponent.lastTriggerTick = opponent.tick;
            setState(21, 23);
         }
         return;
      }
      setState(17, 19);
   }

   /**
    * Called from outside when an enemy hit lands: it costs 1 health, and if the prince lives it
    * plays a sound, forces combat mode and enters hurt state 23.
    */
   final void handleStrikeHit() {
      takeDamage(1);
      if (health <= 0)
         return;
      PrinceCanvas.playSong(9, 240);
      engaged = true;
      enableGravity();
      setState(23, 24);
   }

   private final void handleHurt() {
      if (!isAnimationDone())
         return;
      setState(17, 19);
   }

   // ── HUD ────
   // Health bar in top corner
   final void drawHealth() {
      if (invincible)
         return;
      for (int i = 0; i < health; i++) {
         // Each health point draws a 7 by 6 clip, 8 pixels apart. The image is offset so that
         // every clip shows columns 7 to 13 and rows 137 to 142 of comImages[0]: for i = 1 the
         // clip starts at x 10 and the image at x 3.
         PrinceCanvas.g.setClip(2 + 8 * i, 1, 7, 6);
         PrinceCanvas.g.drawImage(PrinceCanvas.comImages[0],
               -7 + 8 * i + 2, -136, Graphics.TOP | Graphics.LEFT);
      }
   }

   // ── Enemy interaction ────
   private final void faceEnemy() {
      // Within 16 pixels the facing is kept, so the prince does not flip back and forth when
      // close. Otherwise he turns toward the opponent.
      int dx = posX - opponent.posX;
      if (dx < 0)
         dx = -dx;
      if (dx < 16)
         return;
      if (direction == 0) {
         if (posX > opponent.posX)
            direction = 8192;
      } else if (posX <= opponent.posX) {
         direction = 0;
      }
   }

   private final boolean findNearbyEnemy() {
      Enemy[] enemies = PrinceCanvas.levelScene.enemies;
      for (int i = 0; i < enemies.length; i++) {
         Enemy e = enemies[i];
         // This matches enemies within 70 pixels horizontally and within 2 pixels vertically,
         // which means effectively the same floor row. Enemies that don't match get their
         // livesPhase reset to 0.
         if (!e.removed && posX < e.posX + 70
               && posX > e.posX - 70
               && posY < e.posY + 3
               && posY > e.posY - 3) {
            // The first match ends the loop, so enemies after it keep their livesPhase.
            e.showLives();
            return true;
         }
         e.livesPhase = 0;
      }
      // With no enemy in range, both the canvas jaffar reference and opponent are cleared.
      PrinceCanvas.jaffar = null;
      opponent = null;
      return false;
   }

   /**
    * Called from outside when the prince's strike is parried: gravity goes back on and he enters
    * parry state 21.
    */
   final void handleParried() {
      enableGravity();
      setState(21, 23);
   }

   final boolean isActive() {
      return active;
   }
}
