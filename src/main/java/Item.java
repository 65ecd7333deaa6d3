/**
 * Pickup checked each update until collected or removed. An active player in state 0 with down
 * held collects it when within 13 px horizontally and 1 px above to 2 below, facing it unless
 * within 2 px. Type 0 needs health other than 5 and sets player state 26; type 2 needs health
 * under 3 and sets state 25. Both store the item in player.potion. When pickup fails, a type 3
 * item watches for the player within 5 px and 16 px of the level exit, then sets checkpointReached
 * and removes itself.
 */
class Item extends Actor {

    int type;
    boolean collected;

    Item(boolean fromFile) {
        if (fromFile) {
            loadData("item.bin");
        } else {
            copyFrom(PrinceCanvas.o_item);
        }
    }

    final void update() {
        if (removed || collected) {
            return;
        }
        super.animate(true);
        if (offscreen) {
            return;
        }
        int playerX = PrinceCanvas.playerController.posX;
        int playerY = PrinceCanvas.playerController.posY;
        if (PrinceCanvas.playerController.state == 11) {
            return;
        }
        if (!PrinceCanvas.playerController.isActive() || !PrinceCanvas.down
                || playerX < posX - 13 || playerX > posX + 13
                || playerY > posY + 2 || playerY < posY - 1
                || PrinceCanvas.playerController.state != 0) {
            if (type == 3) {
                int exitX = PrinceCanvas.levelScene.exitX;
                int exitY = PrinceCanvas.levelScene.exitY;
                if (playerX >= exitX - 5 && playerX <= exitX + 5
                        && playerY <= exitY + 16 && playerY >= exitY - 16) {
                    PrinceCanvas.playerController.checkpointReached = true;
                    removed = true;
                }
            }
            return;
        }
        // The player must face the item
        if (playerX > posX + 2) {
            if (PrinceCanvas.playerController.direction == 0) {
                return;
            }
        } else if (playerX < posX - 2) {
            if (PrinceCanvas.playerController.direction != 0) {
                return;
            }
        }
        switch (type) {
            case 0:
                if (PrinceCanvas.playerController.health != 5 && PrinceCanvas.down) {
                    PrinceCanvas.playSong(15, 0x33c);
                    PrinceCanvas.playerController.setState(26, 13);
                    PrinceCanvas.playerController.potion = this;
                    collected = true;
                }
                break;
            case 2:
                if (PrinceCanvas.playerController.health < 3) {
                    collected = true;
                    PrinceCanvas.playSong(14, 0x33c);
                    PrinceCanvas.playerController.potion = this;
                    PrinceCanvas.playerController.setState(25, 13);
                }
                break;
        }
    }

    final void reset() {
        removed = false;
        collected = false;
    }
}
