/**
 * Pressure plate: when the active player's feet are 1 to 5 px above it and x lies between 14 px
 * left and 12 px right, the first pressed tick plays sound 12 and activates the linked grille,
 * which must be set before update runs. Stepping off clears pressed, and the plate isn't drawn
 * while pressed.
 */
class Switch extends Actor {

    boolean pressed;
    Grille grille;

    Switch(boolean fromFile) {
        if (fromFile) {
            loadData("switch.bin");
        } else {
            copyFrom(PrinceCanvas.o_switch);
        }
        pressed = false;
        collidable = false;
        gravityEnabled = false;
    }

    final void update() {
        Prince player = PrinceCanvas.playerController;
        int playerX = player.posX;
        int playerY = player.posY;
        if (!player.isActive()) {
            return;
        }
        if (playerY < posY && playerY > posY - 6
                && playerX > posX - 14 && playerX < posX + 12) {
            if (!pressed) {
                pressed = true;
                PrinceCanvas.playSong(12, 0x110);
                grille.activate();
            }
        } else if (pressed) {
            pressed = false;
        }
    }

    final void drawLayer(int layer) {
        if (!pressed) {
            super.drawLayer(layer);
        }
    }

    final void reset() {
        pressed = false;
    }
}
