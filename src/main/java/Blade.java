class Blade extends Actor
{
	Blade(boolean loadFromFile)
	{
		if (loadFromFile) loadData("blade.bin");
		else copyFrom(PrinceCanvas.o_blade);
		collidable = false;
		gravityEnabled = false;
		setState(0, 0);
	}
	
	/**
	 * With check false the parent animates with true, and the reverse. Passing true here skips the
	 * damage logic below.
	 */
	final void animate(boolean check)
	{
		if (!check) super.animate(true);
		else super.animate(false);
		if (offscreen) return;
		
		// Outside animation 1, frames follow the shared blade timer, delayed by timeOffset, so blades
		// in a level cycle in a fixed phase.
		if (animations[1] != anim)
		{
			frameIndex = Level.bladeTimer.frameIndex;
			frameTime = Level.bladeTimer.frameTime + timeOffset;
			// Steps back through frames, wrapping to the last one, until the offset time is no
			// longer negative.
			while (frameTime < 0)
			{
				frameIndex--;
				if (frameIndex == -1) frameIndex = anim.duration.length - 1;
				frameTime += anim.duration[frameIndex];
			}
		}
		
		if (isOffscreen() || PrinceCanvas.playerController.state == 24 || check) return;
		
		if (frameIndex == 0 && frameTime == 0) PrinceCanvas.playSong(13, 0x110);
		if (PrinceCanvas.playerController.state == 11) layer = 0;
		else if (PrinceCanvas.playerController.posX > posX) layer = 0;
		else layer = 1;
		// Hits are tested only on frame 0, inside a small box around the blade.
		if (frameIndex != 0) return;
		
		Actor[] a = PrinceCanvas.levelScene.drawables;
		for (int i = 0; i < a.length; i++)
		{
			Actor act = a[i];
			
			int lowerX = act.posX;
			int lowerY = act.posY;
			
			if (act.health > 0 && lowerX > posX - 8 && lowerX < posX + 2 && lowerY > posY - 8 && lowerY < posY + 3)
			{
				// The player is set to state 24 and the blade plays animation 1; anyone else dies.
				if (act == PrinceCanvas.playerController)
				{
					PrinceCanvas.playerController.setState(24, 12);
					setState(1, 1);
					PrinceCanvas.playerController.removed = true;
				}
				else act.onDeath();
			}
		}
	}
	
	final void resetState()
	{
		setState(0, 0);
		removed = false;
		direction = 0;
	}
}
