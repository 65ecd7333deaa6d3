/**
 * Door that starts in state 2; update acts only in states 0 and 1. In state 0, a player not in
 * state 11 who is within 7 px of the level goal is put in state 40 and the door starts its opening
 * animation. Once that animation finishes, the screen state becomes LEVEL_COMPLETE.
 */
class Door extends Actor {

    Door(boolean fromFile) {
        if (fromFile) {
            loadData("door.bin");
        } else {
            copyFrom(PrinceCanvas.o_door);
        }
        setState(2, 0);
    }

    final void update() {
        if (state == 0) {
            int playerX = PrinceCanvas.playerController.posX;
            int playerY = PrinceCanvas.playerController.posY;
            int goalX = PrinceCanvas.levelScene.goalX;
            int goalY = PrinceCanvas.levelScene.goalY;
            if (PrinceCanvas.playerController.state != 11
                    && playerX > goalX - 8 && playerX < goalX + 8
                    && playerY > goalY - 8 && playerY < goalY + 8) {
                PrinceCanvas.playerController.setState(40, -1);
                setState(1, 1);
                return;
            }
        }
        if (state == 1) {
            super.animate(true);
            if (!isAnimationDone()) {
                return;
            }
            PrinceCanvas.screenState = PrinceCanvas.LEVEL_COMPLETE;
        }
    }
}
