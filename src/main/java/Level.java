/*
 * Loads one level from a packed resource, keeps its tile map and object arrays, and runs the
 * per-frame update and drawing for it. loadLevel reads the stream in a fixed field order, sorts
 * most object arrays by posX, and then buildIndex records, for each 60-pixel column, the index
 * range of each object type, so update, render and renderNear only visit columns near the view.
 * The background is kept in a 128x120 off-screen buffer that redrawAll fills completely;
 * drawScrolled then shifts it by whole tiles and paints only the newly exposed row or column.
 * tileAt and isBlocked answer collision queries from the tile map and per-cell and per-pixel
 * masks. initTileSizes must run before loadLevel, and loadLevel before update or render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level
// Everything needed to render a level
class Level
{
	/**
	 * Pixel size of the tile sheet PrinceCanvas.o_blocbank, set by initTileSizes.
	 */
	static int sheetWidth;
	static int sheetHeight;
	static int tileWidth;
	static int tileHeight;
	/**
	 * Tile size counted in 8-pixel cells: 16/8 = 2 wide and 24/8 = 3 high.
	 */
	static int cellWidth;
	static int cellHeight;
	/**
	 * Tiles in one row of the sheet; a 128-pixel-wide sheet gives 128/16 = 8.
	 */
	static int tilesPerRow;
	
	/**
	 * Row-major map with one byte per tile; readers mask it with 0xFF so indexes run 0 to 255.
	 */
	byte[] tiles;
	int mapWidth;
	int mapHeight;
	Actor[] actors;
	Blade[] blades;
	Door[] doors;
	Image levelImage;
	int pixelWidth;
	int pixelHeight;
	Switch[] switches;
	Item[] items;
	int scrollX;
	int scrollY;
	int spawnX;
	int spawnY;
	int goalX;
	int goalY;
	int exitX;
	int exitY;
	Actor[] drawables;
	Grille[] grilles;
	Enemy[] enemies;
	Spike[] spikes;
	
	/**
	 * Label currently rendered into the offscreen strip; update compares it by reference so a
	 * label is redrawn only when it changes.
	 */
	String label;
	boolean hovering = false;
	/**
	 * 58 for a two-line label and 64 for a one-line label.
	 */
	int labelOffset;
	String[] labels;
	short[] labelX;
	short[] labelY;
	int labelCount;
	
	long elapsed;
	/**
	 * 120 entries: 20 columns times 6 object groups; each range runs from firstIndex up to but not
	 * including endIndex.
	 */
	int[] firstIndex;
	int[] endIndex;
	boolean dirty;
	/**
	 * Largest scroll that keeps the 101x80 view inside the map; a 20-tile-wide map gives 320 - 101
	 * = 219.
	 */
	int maxScrollX;
	int maxScrollY;
	
	/**
	 * loadLevel uses tileWidth and tileHeight for the pixel sizes, so this has to run first.
	 */
	static final void initTileSizes()
	{
		sheetWidth = PrinceCanvas.o_blocbank.getWidth();
		sheetHeight = PrinceCanvas.o_blocbank.getHeight();
		tileWidth = 16;
		tileHeight = 24;
		
		cellWidth = tileWidth / 8;
		cellHeight = tileHeight / 8;
		
		tilesPerRow = sheetWidth / tileWidth;
	}
	
	/**
	 * Off-screen blade advanced once per update; each real Blade copies its frame and time from
	 * it, plus its own timeOffset.
	 */
	static Blade bladeTimer = null;
	
	final void update()
	{
		// Columns are 60 pixels wide; the span covers the 101-pixel view plus 20 pixels more. With
		// scrollX 130: startCol 2 and endCol (130 + 121) / 60 = 4. The clamp keeps the index
		// inside the 20 indexed columns.
		int startCol = scrollX / 60;
		int endCol = (scrollX + 101 + 20) / 60;
		if (endCol > 19) endCol = 19;
		
		int i;
		for (i = 0; i < 2; i++) doors[i].update();
		// While doors[1] is out of state 0, only the doors advance this frame.
		if (doors[1].state != 0) return;
		
		// Advanced before the blade loop so every blade reads this frame's timer value.
		bladeTimer.animate(true);
		
		dirty = false;
		for (int col = startCol; col <= endCol; col++)
		{
			// Index groups in firstIndex and endIndex: actors at +0, blades at +20, spikes at +40,
			// switches at +60, enemies at +80, items at +100. An empty column holds -1 to -1, so its
			// loop runs zero times.
			for (i = firstIndex[100 + col]; i < endIndex[100 + col]; i++) items[i].update();
			
			for (i = firstIndex[col + 20]; i < endIndex[col + 20]; i++) blades[i].animate(false);
			for (i = firstIndex[col + 40]; i < endIndex[col + 40]; i++) spikes[i].update();
			for (i = firstIndex[col]; i < endIndex[col]; i++) actors[i].animate(true);
			for (i = firstIndex[col + 60]; i < endIndex[col + 60]; i++) switches[i].update();
		}

		// Enemies and grilles are all updated every frame, without the column index.
		for (i = 0; i < enemies.length; i++) enemies[i].update();
		
		for (i = 0; i < grilles.length; i++) grilles[i].update();
		
		// The player is updated after the world objects have moved for this frame.
		PrinceCanvas.playerController.updateState();
		
		hovering = false;
		// A label shows while the player is within 25 pixels horizontally and 10 pixels vertically
		// of its anchor.
		for (i = 0; i < labelCount; i++)
		{
			if (PrinceCanvas.playerController.posX > labelX[i] - 25 && PrinceCanvas.playerController.posX < labelX[i] + 25 && PrinceCanvas.playerController.posY > labelY[i] - 10
					&& PrinceCanvas.playerController.posY < labelY[i] + 10)
			{
				hovering = true;
				// Same String object as last time means the strip already holds it, so nothing is
				// redrawn.
				if (label == labels[i]) return;
				label = labels[i];
				
				int ofsX = 0;
				int lineY = 1;
				int lastBreak = 0;
				int secondLineX = 0;
				// Labels are drawn into a 101x13 black strip of the offscreen graphics.
				PrinceCanvas.offscreenGraphics.setColor(0, 0, 0);
				PrinceCanvas.offscreenGraphics.setClip(0, 0, 101, 13);
				PrinceCanvas.offscreenGraphics.fillRect(0, 0, 101, 13);
				
				// A backslash splits the label into two lines, each centred at 4 pixels per
				// character. For "AB\CDE" (backslash at 2, length 6): first line (101 - 8) / 2 =
				// 46, second (101 - 12) / 2 = 44.
				if (label.indexOf("\\") != -1)
				{
					secondLineX = (101 - (label.length() - label.indexOf("\\") - 1) * 4) / 2;
					ofsX = (101 - label.indexOf("\\") * 4) / 2;
					labelOffset = 58;
				}
				else
				{
					// One line, centred and moved down to y 4; a 10-character label starts at (101
					// - 40) / 2 = 30.
					ofsX = (101 - label.length() * 4) / 2;
					labelOffset = 64;
					lineY = 4;
				}
				
				PrinceCanvas.offscreenGraphics.setColor(255, 255, 255);
				// reuses the outer loop index
				for (i = 0; i < label.length(); i++)
				{
					if (label.charAt(i) == '\\')
					{
						// On a backslash the next glyph goes 6 pixels lower, and lastBreak makes x
						// count again from the start of the second line.
						lineY += 6;
						lastBreak = i + 1;
						ofsX = secondLineX;
					}
					else
					{
						// The font strip holds glyphs from character code 32, 4 pixels each;
						// clipping to one 4x5 cell and shifting the strip left by (code - 32) * 4
						// shows a single glyph, e.g. 'A' (65) shifts it 132 pixels.
						PrinceCanvas.offscreenGraphics.setClip(ofsX + (i - lastBreak) * 4, lineY, 4, 5);
						PrinceCanvas.offscreenGraphics.drawImage(PrinceCanvas.font, ofsX + (i - lastBreak) * 4 - (label.charAt(i) - 32) * 4, lineY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
	
	final void render()
	{
		// Background first, then the layer-0 pass of the objects; renderNear draws the layer-1
		// pass. Blade.animate picks a blade's layer from the player's position.
		drawScrolled(PrinceCanvas.g);
		
		int i;
		for (i = 0; i < 2; i++) doors[i].drawLayer(0);
		for (i = 0; i < grilles.length; i++) grilles[i].drawLayer(0);
		
		int startCol = scrollX / 60;
		int endCol = (scrollX + 101 + 20) / 60;
		if (endCol > 19) endCol = 19;
		for (int col = startCol; col <= endCol; col++)
		{
			for (i = firstIndex[col]; i < endIndex[col]; i++) actors[i].drawLayer(0);
			for (i = firstIndex[col + 20]; i < endIndex[col + 20]; i++) blades[i].drawLayer(0);
			for (i = firstIndex[col + 60]; i < endIndex[col + 60]; i++) switches[i].drawLayer(0);
			for (i = firstIndex[col + 40]; i < endIndex[col + 40]; i++) spikes[i].drawLayer(0);
			for (i = firstIndex[col + 100]; i < endIndex[col + 100]; i++) items[i].drawLayer(0);
		}
		for (i = 0; i < enemies.length; i++) enemies[i].drawLayer(0);
	}
	
	final void renderNear()
	{
		int startCol = scrollX / 60;
		int endCol = (scrollX + 101 + 20) / 60;
		if (endCol > 19) endCol = 19;
		int i;
		
		for (i = 0; i < grilles.length; i++) grilles[i].drawLayer(1);
		
		for (int col = startCol; col <= endCol; col++)
		{
			for (i = firstIndex[col + 20]; i < endIndex[col + 20]; i++) blades[i].drawLayer(1);
			// Actors get a near-layer pass only while PrinceCanvas.drawNearActors is set.
			if (PrinceCanvas.drawNearActors) for (i = firstIndex[col]; i < endIndex[col]; i++) actors[i].drawLayer(1);
		}
	}
	
	/**
	 * The arrays are sorted by posX, so objects in one column sit next to each other; the first
	 * match sets firstIndex and the last match sets endIndex one past it. Actors at posX 10, 70,
	 * 100, 130 give column 1 the range 1 to 3. Integer division truncates toward zero, so posX
	 * from -59 to 59 lands in column 0, and posX of 1200 or more lands in no indexed column.
	 */
	private final void indexColumn(int col)
	{
		boolean indexed = false;
		for (int i = 0; i < actors.length; i++)
		{
			if (actors[i].posX / 60 == col && !indexed)
			{
				firstIndex[col] = i;
				indexed = true;
			}
			
			if (actors[i].posX / 60 == col) endIndex[col] = i + 1;
		}
		
		indexed = false;
		for (int i = 0; i < blades.length; i++)
		{
			if (blades[i].posX / 60 == col && !indexed)
			{
				firstIndex[col + 20] = i;
				indexed = true;
			}
			
			if (blades[i].posX / 60 == col) endIndex[col + 20] = i + 1;
		}
		
		indexed = false;
		for (int i = 0; i < spikes.length; i++)
		{
			if (spikes[i].posX / 60 == col && !indexed)
			{
				firstIndex[col + 40] = i;
				indexed = true;
			}
			
			if (spikes[i].posX / 60 == col) endIndex[col + 40] = i + 1;
		}
		
		indexed = false;
		for (int i = 0; i < switches.length; i++)
		{
			if (switches[i].posX / 60 == col && !indexed)
			{
				firstIndex[col + 60] = i;
				indexed = true;
			}
			
			if (switches[i].posX / 60 == col) endIndex[col + 60] = i + 1;
		}
		
		indexed = false;
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i].posX / 60 == col && !indexed)
			{
				firstIndex[col + 80] = i;
				indexed = true;
			}
			
			if (enemies[i].posX / 60 == col) endIndex[col + 80] = i + 1;
		}
		
		indexed = false;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].posX / 60 == col && !indexed)
			{
				firstIndex[col + 100] = i;
				indexed = true;
			}
			
			if (items[i].posX / 60 == col) endIndex[col + 100] = i + 1;
		}
	}
	
	private final void buildIndex()
	{
		// Every entry starts at -1 so a column with no objects of a type keeps the range -1 to -1
		// and its loops run zero times.
		firstIndex = new int[120];
		endIndex = new int[120];
		for (int i = 0; i < 20 * 6; i++)
		{
			endIndex[i] = -1;
			firstIndex[i] = -1;
		}
		
		// Relies on the posX sorting that loadLevel does before calling this.
		for (int i = 0; i < 20; i++) indexColumn(i);
	}
	
	final void loadLevel(int levelIndex)
	{
		// Drops the background picture and asks for collection before the level data is allocated.
		PrinceCanvas.backgroundPic = null;
		System.gc();
		
		int i;
		try
		{
			// The resource starts with 1 byte and then a 2-byte size per level, followed by the
			// levels back to back; skipping the header and the sizes of earlier levels puts the
			// stream at the requested level.
			PrinceCanvas.fileStream = javax.microedition.io.Connector.openInputStream("resource:levelFull.dat");
			PrinceCanvas.fileStream.skip(1 + 2 * PrinceCanvas.levelSizes.length);
			for (i = 0; i < levelIndex; i++) PrinceCanvas.fileStream.skip(PrinceCanvas.levelSizes[i]);
		}
		catch (Exception e) {}
		
		mapWidth = PrinceCanvas.readByte();
		mapHeight = PrinceCanvas.readByte();
		
		System.out.println("" + mapWidth + " " + mapHeight);
		
		// mapWidth * mapHeight bytes, row-major.
		tiles = new byte[mapWidth * mapHeight];
		PrinceCanvas.readBytes(tiles);
		
		pixelWidth = mapWidth * tileWidth;
		pixelHeight = mapHeight * tileHeight;
		maxScrollX = mapWidth * tileWidth - 101;
		maxScrollY = mapHeight * tileHeight - 80;
		
		// A block of 4-byte records is read and discarded so the following fields line up.
		short count = PrinceCanvas.readShort();
		for (i = 0; i < count; i++)
		{
			PrinceCanvas.readByte();
			PrinceCanvas.readByte();
			PrinceCanvas.readByte();
			PrinceCanvas.readByte();
		}
		
		PrinceCanvas.o_enemy.image = levelImage;
		
		// read actors
		
		count = PrinceCanvas.readShort();
		actors = new Actor[count];
		for (i = 0; i < count; i++)
		{
			Actor a = new Actor();
			a.posX = PrinceCanvas.readShort();
			a.posY = PrinceCanvas.readShort();

			// Selects a template in PrinceCanvas.actors; frameIndex is read after copyFrom so the
			// file value replaces the template's.
			short index = PrinceCanvas.readShort();
			a.copyFrom(PrinceCanvas.actors[index]);
			a.frameIndex = PrinceCanvas.readByte();
			actors[i] = a;
		}
		
		// Bubble sort by posX, repeated until a pass makes no swap; the strict comparison keeps
		// equal positions in file order. The column index depends on this order.
		boolean change = true;
		while (change == true)
		{
			change = false;
			Actor a = null;
			
			for (i = 0; i < count - 1; i++)
			{
				if (actors[i].posX > actors[i + 1].posX)
				{
					change = true;
					a = actors[i];
					actors[i] = actors[i + 1];
					actors[i + 1] = a;
				}
			}
		}
		
		// Spawn, goal and exit points follow the actors as x, y short pairs, in this order.
		spawnX = PrinceCanvas.readShort();
		spawnY = PrinceCanvas.readShort();
		goalX = PrinceCanvas.readShort();
		goalY = PrinceCanvas.readShort();
		exitX = PrinceCanvas.readShort();
		exitY = PrinceCanvas.readShort();
		
		// read doors
		
		doors = new Door[2];
		doors[0] = new Door(false);
		doors[0].posX = PrinceCanvas.readShort();
		doors[0].posY = PrinceCanvas.readShort();
		doors[1] = new Door(false);
		doors[1].posX = PrinceCanvas.readShort();
		doors[1].posY = PrinceCanvas.readShort();
		// Its state matters because update stops after the doors while doors[1] is not in state 0.
		doors[1].setState(0, 0);
		
		// read blades
		
		count = PrinceCanvas.readShort();
		blades = new Blade[count];
		for (i = 0; i < count; i++)
		{
			Blade bl = new Blade(false);
			bl.posX = PrinceCanvas.readShort();
			bl.posY = PrinceCanvas.readShort();
			// Added to the shared timer's frameTime in Blade.animate; a negative value steps the
			// blade back through earlier frames.
			bl.timeOffset = PrinceCanvas.readByte();
			blades[i] = bl;
		}
		
		// Placed at -10, -10, outside the map, and starting at frame time 0.
		bladeTimer = new Blade(false);
		bladeTimer.posX = -10;
		bladeTimer.posY = -10;
		bladeTimer.frameTime = 0;
		change = true;
		
		while (change == true)
		{
			change = false;
			Blade bl = null;
			for (i = 0; i < count - 1; i++)
			{
				if (blades[i].posX > blades[i + 1].posX)
				{
					change = true;
					bl = blades[i];
					blades[i] = blades[i + 1];
					blades[i + 1] = bl;
				}
			}
		}
		
		// read spikes
		
		count = PrinceCanvas.readShort();
		spikes = new Spike[count];
		for (i = 0; i < count; i++)
		{
			Spike sp = new Spike(false);
			sp.posX = PrinceCanvas.readShort();
			sp.posY = PrinceCanvas.readShort();
			// The file byte is multiplied by 3 to give the spike's state offset.
			sp.stateOffset = PrinceCanvas.readByte() * 3;
			spikes[i] = sp;
		}
		
		change = true;
		while (change == true)
		{
			change = false;
			Spike sp = null;
			for (i = 0; i < count - 1; i++)
			{
				if (spikes[i].posX > spikes[i + 1].posX)
				{
					change = true;
					sp = spikes[i];
					spikes[i] = spikes[i + 1];
					spikes[i + 1] = sp;
				}
			}
		}
		
		// read grilles
		
		count = PrinceCanvas.readShort();
		// Grilles stay in file order: switches find them by index into this array, and grilles are
		// updated and drawn without the column index.
		grilles = new Grille[count];
		
		for (i = 0; i < count; i++)
		{
			Grille jf = new Grille(false);
			jf.posX = PrinceCanvas.readShort();
			jf.posY = PrinceCanvas.readShort();
			jf.cycleLength = PrinceCanvas.readShort();
			grilles[i] = jf;
		}
		
		// read switches
		
		count = PrinceCanvas.readShort();
		switches = new Switch[count];
		for (i = 0; i < count; i++)
		{
			Switch sw = new Switch(false);
			// The grille index comes first in each record and must be below the grille count read
			// just before.
			sw.grille = grilles[PrinceCanvas.readShort()];
			sw.posX = PrinceCanvas.readShort();
			sw.posY = PrinceCanvas.readShort();
			switches[i] = sw;
		}
		
		change = true;
		while (change == true)
		{
			change = false;
			Switch sw = null;
			for (i = 0; i < count - 1; i++)
			{
				if (switches[i].posX > switches[i + 1].posX)
				{
					change = true;
					sw = switches[i];
					switches[i] = switches[i + 1];
					switches[i + 1] = sw;
				}
			}
		}
		
		// read enemies
		
		count = PrinceCanvas.readShort();
		enemies = new Enemy[count];
		for (i = 0; i < count; i++)
		{
			Enemy e = new Enemy(false);
			e.startX = PrinceCanvas.readShort();
			e.startY = PrinceCanvas.readShort();
			// A facing byte of 1 gives 0; any other value gives 8192.
			if (PrinceCanvas.readByte() == 1) e.startFacing = 0; else e.startFacing = 8192;
			e.startHealth = PrinceCanvas.readByte();
			e.attackCooldown = PrinceCanvas.readShort();
			e.strikeDelay = PrinceCanvas.readShort();
			e.strikeCooldown = PrinceCanvas.readShort();
			enemies[i] = e;
		}
		
		change = true;
		while (change == true)
		{
			change = false;
			Enemy e = null;
			for (i = 0; i < count - 1; i++)
			{
				if (enemies[i].posX > enemies[i + 1].posX)
				{
					change = true;
					e = enemies[i];
					enemies[i] = enemies[i + 1];
					enemies[i + 1] = e;
				}
			}
		}
		
		// read items
		
		count = PrinceCanvas.readShort();
		items = new Item[count];
		for (i = 0; i < count; i++)
		{
			Item it = new Item(false);
			it.type = PrinceCanvas.readByte();
			it.posX = PrinceCanvas.readShort();
			it.posY = PrinceCanvas.readShort();
			
			// Each item type selects the second setState argument: 0 gives 2, 1 gives 1, 2 gives
			// 0, 3 gives 3; other types keep the state set by the constructor.
			switch (it.type)
			{
				case 0:
					it.setState(0, 2);
					break;
				case 1:
					it.setState(0, 1);
					break;
				case 2:
					it.setState(0, 0);
					break;
				case 3:
					it.setState(0, 3);
					break;
			}
			
			items[i] = it;
		}
		
		change = true;
		while (change == true)
		{
			change = false;
			Item it = null;
			for (i = 0; i < count - 1; i++)
			{
				if (items[i].posX > items[i + 1].posX)
				{
					change = true;
					it = items[i];
					items[i] = items[i + 1];
					items[i + 1] = it;
				}
			}
		}
		
		// read labels
		
		labelCount = PrinceCanvas.readShort();
		labels = new String[labelCount];
		labelX = new short[labelCount];
		labelY = new short[labelCount];
		
		for (i = 0; i < labelCount; i++)
		{
			labelX[i] = PrinceCanvas.readShort();
			labelY[i] = PrinceCanvas.readShort();
			
			int length = PrinceCanvas.readShort();
			byte[] buffer = new byte[length];
			PrinceCanvas.readBytes(buffer);
			// Label bytes become a String using the platform default encoding.
			labels[i] = new String(buffer, 0, length);
		}
		
		// read level message
		
		int length = PrinceCanvas.readShort();
		byte[] buffer = new byte[length];
		PrinceCanvas.readBytes(buffer);
		PrinceCanvas.messageText = new String(buffer, 0, length);
		
		// Runs after every array has been read and sorted.
		buildDrawables();
		PrinceCanvas.playerController.startLevel();
		buildIndex();
	}
	
	private final void buildDrawables()
	{
		// Slot 0 is the player and the enemies follow it. Blade iterates these for hits.
		drawables = new Actor[enemies.length + 1];
		drawables[0] = PrinceCanvas.playerController;
		
		for (int i = 0; i < enemies.length; i++) drawables[i + 1] = enemies[i];
	}
	
	final void reset()
	{
		// Clearing drawn makes the next drawScrolled repaint the whole buffer through redrawAll.
		PrinceCanvas.scrollMap();
		PrinceCanvas.jaffar = null;
		drawn = false;
		
		int i;
		for (i = 0; i < spikes.length; i++) spikes[i].reset();
		for (i = 0; i < grilles.length; i++) grilles[i].reset();
		for (i = 0; i < switches.length; i++) switches[i].reset();
		for (i = 0; i < enemies.length; i++) enemies[i].reset();
		for (i = 0; i < items.length; i++) items[i].reset();
		// Blades are reset through resetState, which also clears removed and direction.
		for (i = 0; i < blades.length; i++) blades[i].resetState();
		
		PrinceCanvas.endval = 0;
	}
	
	/**
	 * Coordinates are in 8-pixel cells; anything outside the map, and cell column 0, returns 3.
	 * For cell (5, 4) the map tile is (2, 1) and the cell within it is (1, 1); if that tile's
	 * index is 10 with 8 tiles per row, bx = 2*2 + 1 = 5 and by = 1*3 + 1 = 4.
	 */
	final int tileAt(int pixX, int pixY)
	{
		if (pixX < 1 || pixX >= mapWidth * cellWidth || pixY < 0 || pixY >= mapHeight * cellHeight) return 3;
		int i = tiles[pixX / cellWidth + pixY / cellHeight * mapWidth] & 0xFF;
		int bx = i % tilesPerRow * cellWidth + pixX % cellWidth;
		int by = i / tilesPerRow * cellHeight + pixY % cellHeight;
		
		return PrinceCanvas.cellMask[bx + by * (sheetWidth / 8)];
	}
	
	/**
	 * Takes pixel coordinates: the cell mask decides first (3 and -1 are returned as is), then the
	 * pixel bit of the same tile picture in backgroundData must be set, or the result is -1.
	 */
	final int isBlocked(int pixelX, int pixelY, boolean solidOnly)
	{
		int tile = tileAt(pixelX >> 3, pixelY >> 3);
		
		if (tile == 3) return 3;
		if (tile == -1) return -1;
		
		int blockIndex = tiles[pixelX / tileWidth + pixelY / tileHeight * mapWidth] & 0xFF;
		int px = blockIndex % tilesPerRow * tileWidth + pixelX % tileWidth;
		int py = blockIndex / tilesPerRow * tileHeight + pixelY % tileHeight;
		
		// Bit px % 8 of byte px / 8 within the sheet row py, with sheetWidth / 8 bytes per row.
		int bitMask = 1 << px % 8;
		if ((PrinceCanvas.backgroundData[px / 8 + py * (sheetWidth / 8)] & bitMask) == 0) return -1;
		
		return tile;
	}
	
	/**
	 * Scroll and buffer state is static, so all Level instances share a single background buffer.
	 */
	static int lastScrollX;
	static int lastScrollY;
	/**
	 * Sub-tile scroll inside the buffer, 0 to 15 horizontally and 0 to 23 vertically; tileColumn
	 * and tileRow name the map tile at the buffer's top-left corner.
	 */
	static int offsetX;
	static int offsetY;
	static int tileColumn;
	static int tileRow;
	static boolean drawn = false;
	static Image viewBuffer = null;
	static Graphics bufferGraphics = null;
	static Image screenImage;
	static short[] columnOffsets = null;
	static short[] rowOffsets = null;
	
	/**
	 * Offsets for 32 slots in 8 columns of 16 pixels and 4 rows of 24, so slot 9 maps to (16, 24).
	 * The 128x120 buffer holds 8 by 5 tiles, more than the 101x80 view.
	 */
	static
	{
		columnOffsets = new short[32];
		rowOffsets = new short[32];
		for (int i = 0; i < 32; i++)
		{
			columnOffsets[i] = (short)((i % (128 / 16)) * 16);
			rowOffsets[i] = (short)((i / (128 / 16)) * 24);
		}
		
		viewBuffer = Image.createImage(128, 120);
		bufferGraphics = viewBuffer.getGraphics();
		screenImage = PrinceCanvas.o_blocbank;
	}
	
	private static final void drawTile(int tileIndex, int x, int y)
	{
		// The byte is masked so tile indexes above 127 are not negative.
		bufferGraphics.drawImage(PrinceCanvas.o_blocs[tileIndex & 0xFF], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	private final void drawScrolled(Graphics g)
	{
		// Movement since the frame last drawn.
		int diffX = scrollX - lastScrollX;
		int diffY = scrollY - lastScrollY;
		
		if (!drawn)
		{
			redrawAll(g);
			return;
		}
		
		int newColumn = 0;
		int newRow = 0;
		
		// Horizontal scroll
		if (diffX != 0)
		{
			// Scrolling left past the tile edge steps back one column and wraps the offset:
			// offsetX 3 with diffX -5 gives tileColumn - 1 and offsetX 14. At column 0 the offset
			// is left as it was.
			if (diffX < 0)
			{
				if (offsetX + diffX < 0)
				{
					if (tileColumn > 0)
					{
						tileColumn--;
						offsetX += 16 + diffX;
						newColumn = 1;
					}
				}
				else
				{
					offsetX += diffX;
				}
			}
			else
			{
				// Scrolling right: offsetX 14 with diffX 5 gives tileColumn + 1 and offsetX 3; at
				// most one tile column is stepped per call.
				if (offsetX + diffX >= 16)
				{
					if (tileColumn < mapWidth - 1)
					{
						tileColumn++;
						offsetX += diffX - 16;
						newColumn = 1;
					}
				}
				else
				{
					offsetX += diffX;
				}
			}
		}

		// Vertical scroll
		if (diffY != 0)
		{
			if (diffY < 0)
			{
				if (offsetY + diffY < 0)
				{
					if (tileRow > 0)
					{
						tileRow--;
						offsetY += 24 + diffY;
						newRow = 1;
					}
				}
				else
				{
					offsetY += diffY;
				}
			}
			else
			{
				// Same rule vertically with 24-pixel rows.
				if (offsetY + diffY >= 24)
				{
					if (tileRow < mapHeight - 1)
					{
						tileRow++;
						offsetY += diffY - 24;
						newRow = 1;
					}
				}
				else
				{
					offsetY += diffY;
				}
			}
		}
		
		if (newRow != 0)
		{
			// The buffer is copied onto itself 24 pixels up in clipped bands, top band first, so
			// each band's source is read before it is overwritten; the bottom band is repainted
			// afterwards.
			if (diffY > 0)
			{
				for (int i = 0; i < 96; i += 24)
				{
					bufferGraphics.setClip(0, i, 128, 24);
					bufferGraphics.drawImage(viewBuffer, 0, -24, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				// Moving down, bands are copied from the bottom up (96, 72, 48, 24) for the same
				// reason; the top band is repainted afterwards.
				for (int i = 0; i < 96; i += 24)
				{
					bufferGraphics.setClip(0, 96 - i, 128, 24);
					bufferGraphics.drawImage(viewBuffer, 0, 24, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		if (newColumn != 0)
		{
			if (diffX > 0)
			{
				// Seven 16-pixel bands shift left, and the column at x 112 is repainted
				// afterwards.
				for (int i = 0; i < 112; i += 16)
				{
					bufferGraphics.setClip(i, 0, 16, 120);
					bufferGraphics.drawImage(viewBuffer, -16, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				for (int i = 0; i < 112; i += 16)
				{
					bufferGraphics.setClip(112 - i, 0, 16, 120);
					bufferGraphics.drawImage(viewBuffer, 16, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		int tx, ty;
		
		int x, y;
		bufferGraphics.setClip(0, 0, 128, 120);
		if (newColumn != 0)
		{
			// Scrolling left paints the new column at x 0; scrolling right paints map column
			// tileColumn + 7 at x 112, and nothing past the map's right edge.
			if (diffX < 0)
			{
				ty = tileRow;
				for (y = 0; y < 120 && ty < mapHeight; y += 24)
				{
					drawTile(tiles[tileColumn + ty * mapWidth], 0, y);
					ty++;
				}
			}
			
			else if (tileColumn + 7 < mapWidth)
			{
				ty = tileRow;
				for (y = 0; y < 120 && ty < mapHeight; y += 24)
				{
					drawTile(tiles[tileColumn + 7 + ty * mapWidth], 128 - 16, y);
					ty++;
				}
			}
		}
		
		if (newRow != 0)
		{
			if (diffY < 0)
			{
				tx = tileColumn;
				for (x = 0; x < 128 && tx < mapWidth; x += 16)
				{
					drawTile(tiles[tx + tileRow * mapWidth], x, 0);
					tx++;
				}
			}
			
			else if (tileRow + 4 < mapHeight)
			{
				tx = tileColumn;
				for (x = 0; x < 128 && tx < mapWidth; x += 16)
				{
					drawTile(tiles[tx + (tileRow + 4) * mapWidth], x, 128 - 32);
					tx++;
				}
			}
		}
		
		g.drawImage(viewBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
		lastScrollX = scrollX;
		lastScrollY = scrollY;
	}
	
	private final void redrawAll(Graphics g)
	{
		// Full repaint: the map tile under the scroll point goes to the buffer's top-left.
		tileColumn = scrollX >> 4;
		tileRow = scrollY / 24;
		
		g.setClip(0, 0, 101, 80);
		bufferGraphics.setClip(0, 0, 128, 120);
		
		int ty = tileRow;
		int x;
		for (int y = 0; ty < mapHeight && y < 120; y += 24)
		{
			int rowBase = ty * mapWidth;
			int tx = tileColumn;
			
			for (x = 0; tx < mapWidth && x < 128; x += 16)
			{
				drawTile(tiles[tx + rowBase], x, y);
				tx++;
			}
			
			ty++;
		}
		
		lastScrollX = scrollX;
		lastScrollY = scrollY;
		// The remainders are the sub-tile offsets: scrollX 37 gives tileColumn 2 and offsetX 5.
		offsetX = scrollX % 16;
		offsetY = scrollY % 24;
		
		g.drawImage(viewBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
		drawn = true;
	}
}
