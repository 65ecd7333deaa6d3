/*
 * Runs the whole game on one canvas: a timed loop in run repaints about every 50 ms, and paint
 * acts on the static screenState, loading assets, showing screens and menus, and driving the
 * level. Key callbacks set static input flags and switch states, so most screen changes take
 * effect on the next paint. Level, Prince and the sound players share this class's static fields,
 * and progress is kept in a single 30-byte record that loadProgress and saveProgress read and
 * write with the same layout. Text is drawn with a bitmap font of 4-pixel-wide glyphs, onto a
 * 101x80 area that every drawing call assumes.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields so that Level, Prince and the other classes can reach it
 * without a reference to the canvas.
 */
class PrinceCanvas extends Canvas implements Runnable
{		
	static CMIDlet midlet; //main midlet pointer
	static Graphics g; //main graphics object
	
	/**
	* Random number generator
	*/
	
	static Random r = new Random(System.currentTimeMillis());
	
	// Flags:
	static boolean drawNearActors = true;
	/**
	 * When set, key presses go to handleMenuKey and paint draws the options box instead of the
	 * current screen.
	 */
	static boolean displayMenu = false;
	static boolean soundEnabled = true;
	static boolean enableHints = true;
	static boolean readyToExit = true;
	
	static boolean left = false; //left key pressed
	static boolean right = false; //right key pressed
	static boolean up = false; //up key pressed
	static boolean down = false; //down key pressed
	static boolean attack = false; //key 0 pressed
	static boolean block = false; //key 5 pressed
	/**
	 * Cleared with the other input flags on every key release.
	 */
	static boolean keyConsumed = false;
	static boolean pausePressed = false;
	static boolean softRight = false;
	
	
	
	/**
	 * Screen state codes stored in screenState; paint and handleKey switch on them.
	 */
	static final private byte NO_SCREEN = -1; //nothing loaded yet, or loading failed
	static final private byte LOAD_SCREEN = 1; //loads the game assets
	static final private byte SPLASH_SCREEN = 2; //legal splash screen
	static final private byte MAIN_MENU_SCREEN = 3; //title screen
	static final private byte GAMEPLAY_SCREEN = 4; //Level gameplay
	static final private byte CREATE_LEVEL_SCREEN = 5; //creating level
	static final private byte STORY_SCREEN = 6; //scrolling story at the start of a new game
	static final private byte LEVEL_SCREEN = 7; //level text, page by page
	static final byte LEVEL_COMPLETE = 8; //stores the level times
	static final private byte LEVEL_INTRO_SCREEN = 9; //scrolling level intro
	static final private byte ABOUT_SCREEN = 10; //About screens
	static final private byte CONTROLS_SCREEN = 11; //Controls screens
	static final private byte RESTART_LEVEL = 12; //restarts the current level
	static final private byte LEVEL_TIMES_SCREEN = 13; //Level screen with best times
	static final private byte GAME_PAUSE = 14; //Pause screen
	static final private byte EXIT = 15; //Exit state
	static final private byte ENDING_SCREEN = 16; //final text after the last level
	
	/**
	* State of the game (screen)
	*/
	static int screenState;
	/**
	 * Incremented once per completed paint pass.
	 */
	static int counter = 0;
	
	/**
	* Loading flag
	*/
	boolean loading;
	
	// - - - - - - Fixed Data - - - - - - - - 
	
	static Actor[] actors;
	static Door o_door;
	static Blade o_blade;
	static Spike o_spike;
	static Grille o_grill;
	static Switch o_switch;
	static Enemy o_enemy;
	static Item o_item;
	static InputStream fileStream;
	static byte[] cellMask;
	static byte[] backgroundData;
	static Image o_blocbank;
	static Image[] o_blocs;
	static Image hubBlackArea = null;
	static Image notificationScreen;
	static Image vizirBig;
	static Image backgroundPic;
	static Image levelPic;
	static Image border;
	static Image emptyScreen;
	static Image helpPic = null;
	static Image menuScreen;
	static Image nextScreen;
	static Image menuPic;
	static Image[] comImages;
	static Image hintArea;
	static Graphics offscreenGraphics;

	/**
	* Current level (used while playing)
	*/
	static Level levelScene;
	static Prince playerController;
	static boolean levelReady;
	/**
	 * Replaced in loadAssets by the level count read from the level file; saveProgress wraps
	 * nextLevel back to 0 when it reaches this count.
	 */
	static int levels = 2;
	
	/**
	 * Level index in play, also used to index bestTimes and the level picture name.
	 */
	static int lv;
	/**
	 * Level saved as the next one to play; 0 makes Continue start the story and makes the main
	 * menu use the menu without Continue.
	 */
	static int nextLevel;
	static int helpScreen;
	static int controlsIndex;
	long splashTimer;
	static Enemy jaffar;
	
	/**
	 * Height in pixels of the black bars drawn at the top and bottom of the view, moved in steps
	 * of 8 between 0 and 16.
	 */
	static int endval = 0;
	/**
	 * Seven best level times in milliseconds; 1000000 ms is 16 minutes 40 seconds and serves as
	 * the start value that any finished level beats.
	 */
	static long bestTimes[] = new long[] {1000000L, 1000000L, 1000000L, 1000000L, 1000000L, 1000000L, 1000000L};
	/**
	 * Milliseconds spent in the current level, grown in paint by the time between frames.
	 */
	static long timeInLevel;
	static long totalTime;
	/**
	 * Time of the previous paint; deltaTime is the gap between paints.
	 */
	static long lastTime = 0;
	static long deltaTime;
	
	/**
	 * RecordStore
	 */
	 
	static RecordStore mainProgress;
	/**
	 * Save record layout: [0] next level, [1] sound flag, [2..22] seven best times in three bytes
	 * each, [23..25] total time, [26] hints flag.
	 */
	static byte[] screenData = new byte[30];
	static String messageText;
	static int scrollSpeed;
	static long scrollTime;
	static boolean skipScreen;
	
	/**
	 * One 16-bit size per level, read from the level file in loadAssets.
	 */
	static int levelSizes[] = null;
	boolean handlingPress = false;
	boolean handlingRelease = false;
	boolean redKeyPressed = false;
	boolean messageChanged = false;
	/**
	 * Time the red key handling began, or 0; keyReleased resets it so the exit hold must be
	 * continuous.
	 */
	long timeToExit;
	/**
	 * Set while paint runs; together with ready it makes nested paint calls return at once after
	 * loading is done.
	 */
	static boolean paintEnabled = false;
	static boolean firstPaint = true;
	boolean ready = false;
	/**
	 * Loading progress from 0 to 100, drawn as a bar by paint while ready is false.
	 */
	short percent = 0;
	
	static byte[][] sounds = new byte[16][];
	
	/*
	* Sound players
	*/
	static Player sps[] = null;
	/**
	 * soundStart and soundLength let checkSound stop the current player after the requested
	 * duration.
	 */
	static long soundStart = 0;
	static long soundLength = 0;
	/**
	 * Index of the player in sps that is sounding, or -1 when none.
	 */
	static int playing = -1;
	static Image font;
	/**
	 * Message state set by showText and used by drawMessage; startIndex and endIndex mark the page
	 * shown and where the next page begins.
	 */
	static int msgX;
	static int msgY;
	static int startIndex;
	static int endIndex;
	static String msgString;
	    
	private Font font1;
	private Font font2;
	
	/**
	 * Which row of options is shown (0 to 2) and which entry within it is highlighted.
	 */
	private byte selectedMenu;
	private byte rowSelected;
	// indices into row[]
	private int options[][] = new int[][]
	{
		{5, 1, 3, 12, 9, 8, 7},
		{4, 6, 0, 3, 12, 9, 10},
		{5, 3, 12, 9, 8, 7}
	};

	/**
	 * Row lengths taken once; they stay valid because showMenu and activateItem only replace
	 * elements of options, never resize them.
	 */
	private int nrRows[] = new int[] {options[0].length,
				options[1].length, options[2].length};
	
	/**
	 * Menu labels; options holds indices into this array, and activateItem switches on those
	 * indices.
	 */
	private static final String row[] = new String[]
		{"Pause", "Continue", "Sound is OFF", "Sound is ON", "Resume", "New Game", "Main Menu",
		"About", "Controls", "Exit", "Restart", "Hints are OFF", "Hints are ON"};
	
	/**
	 * deltaT bookkeeping: lastT is the previous call time, deltaFrac the time summed since the
	 * last sample, frameCount the calls so far, deltaT the result.
	 */
	long lastT;
	long deltaFrac;
	long frameCount;
	long deltaT;
	
	
	/**
	 * Starts in NO_SCREEN; loadFonts moves to LOAD_SCREEN, so paint does not load assets before it
	 * is called.
	 */
	public PrinceCanvas() 
	{
		screenState = NO_SCREEN;
	}

	
	public final void loadFonts()
	{
		font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The next paint that reaches the screen switch runs loadAssets.
		screenState = LOAD_SCREEN;
	}
	
	/**
	* Main loop
	*/
	
	public final void run()
	{
		// Each pass asks for a paint, waits for it with serviceRepaints, lets checkSound stop an
		// expired sound, then spins until 50 ms have passed since the pass began, holding the loop
		// near 20 frames a second.
		System.out.println("-------------------------------------------------------------");	
		while (screenState != EXIT)
		{
			long timeOut = System.currentTimeMillis();
			Thread.yield();				
			repaint();
			serviceRepaints();
			checkSound();
			while (System.currentTimeMillis() - timeOut < 50);
		}
		
		// Reached only when screenState becomes EXIT.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();		
	}
	
	protected final void showNotify()
	{
	}
	
	/**
	 * Leaving the display during play switches to the pause screen, so the game does not run
	 * unseen.
	 */
	protected final void hideNotify()
	{
		if (screenState == GAMEPLAY_SCREEN) 
			screenState = GAME_PAUSE;                    
	}
	

	/**
	* Handles the menu and key events when menu is on
	* @param key the event that was pressed
	*/
	protected final void handleMenuKey(int key)
	{
		// Codes -60 and -59 act together with keys 8 and 2 to move the highlight with wrap-around;
		// -4, -1 and key 5 run the highlighted entry.
		switch(key)
		{
			case -60:  
			case KEY_NUM8:
				menuDown();
				break;	
				
			case -59: 
			case KEY_NUM2:
				menuUp();
				break;
			
			case -4:
			case -1: 
			case KEY_NUM5:
				// activate selected option			
				activateItem();	
				break;
		}
	}
				
	/**
	 * Uses the empty-screen image once it is loaded and falls back to a solid fill of the 101x101
	 * area with the given colour before that.
	 */
	public static final void fillScreen(int r, int g2, int b) 
	{
		if(emptyScreen != null) 
		{
			g.drawImage(emptyScreen, 0, 0, Graphics.TOP |
					Graphics.LEFT);                          
		  }
		  else 
		  {
			  g.setColor(r,g2,b);
			  g.fillRect(0,0, 101,101);
		  }                     
	}
	
	
	/**
	* Handle events for Red Key (also receives the system's key repeat events)
	* @param key key code
	*/
	protected final void keyRepeated(int key)
	{
		// Closes the menu in all cases. Outside the main menu it only sets redKeyPressed, and the
		// next paint returns to the title. On the main menu the first event records the time, and
		// a repeat event more than 1000 ms later ends the MIDlet.
		if(key == -12)
		{
			displayMenu = false;
			System.out.println( "" + (System.currentTimeMillis() - timeToExit) );
			if(screenState != MAIN_MENU_SCREEN)
			{
				System.out.println("RED KEY !!!");
				redKeyPressed = true;
				timeToExit = System.currentTimeMillis();
				return;
			}
			if((timeToExit != 0) && (timeToExit + 1000 < System.currentTimeMillis()))	
				midlet.destroyApp(true);
			if(timeToExit == 0)
				timeToExit = System.currentTimeMillis();			
		}
	}
	
	
	/**
	 * Handles key presses
	 * @param key Key code
	 */
	protected final void keyPressed(int key)
	{	
		// Guards against a second press being handled while one is in progress.
		if(handlingPress)
			return;
		handlingPress = true;
		
		// The red key code is also sent through keyRepeated so a single press starts the exit
		// timing.
		if(key == -12)
			keyRepeated(key);
		
		if(displayMenu)
			handleMenuKey(key); 
		else
			handleKey(key, true);
			
		handlingPress = false;
	}
	
	
	/**
	 * Handles key releases
	 * @param key Key code
	 */
	protected final void keyReleased(int key)
	{	
		if(handlingRelease)
			return;
		handlingRelease = true;
		
		// Any release cancels the red key hold timing.
		timeToExit = 0; 
		
		// All input flags are cleared whatever key was released, so releasing one key also ends
		// every other held action.
		down = up = right = left = attack = keyConsumed = block = softRight = false;
		if(!displayMenu)
			handleKey(key, false);
				
		handlingRelease = false;
	}
				
	/**
	* Handles the key events when the menu is not shown
	* @param key Key code
	* @param pressed true for a key press, false for a release
	*/
	protected final void handleKey(int key, boolean pressed)
	{
		// Press handling first acts on the current screen: some states consume the press and
		// return, the rest fall through to the key mapping below.
		boolean anyKeyPressed = right | left | down | up | attack | keyConsumed | block | pausePressed;

		if(pressed) //Key pressed
		{
			
			switch(screenState)
			{
			
				case STORY_SCREEN:
				case LEVEL_INTRO_SCREEN:
					skipScreen = true;
					break;
					
				case LEVEL_SCREEN:
					// next() moves to the following page; while text remains, only key 5 skips
					// ahead, and any other key just shows that page.
					if (next() && key != KEY_NUM5)
						break;
					// After the last level the ending text replaces the level start.
					if (lv == levels)
					{
						lv = 0;
						showText(" \\YOU'VE DELIVERED THE\\SULTAN'S SEVEN WIVES.\\ \\CONGRATULATIONS!\\ \\THE VIZIER MANAGED\\TO ESCAPE BUT,\\THERE'S NO DOUBT HE'LL\\BE BACK SOON.\\ \\TO BE CONTINUED...\\",0,17);	
						screenState = ENDING_SCREEN;
						return;
					}
					screenState = CREATE_LEVEL_SCREEN;
					break;
					
				// About pages are numbered 0 to 5; a press on page 5 returns to the title.
				case ABOUT_SCREEN:                                         
					helpPic = nextScreen;
					if(helpScreen == 5)
					{
						goToTitle();
						return;
					}
					helpScreen++;
					break;
					
				case CONTROLS_SCREEN:
					// Controls pages run 0 to 4; a press on page 4 returns to the title.
					if(controlsIndex == 4)
					{
						goToTitle();
						return;
					}
					controlsIndex++;
					break;
					
				case LEVEL_TIMES_SCREEN:
					try 
					{
						// A missing picture is ignored here; the images keep their previous
						// values.
						levelPic = Image.createImage("/p" + lv + ".png"); // show level features
						backgroundPic = Image.createImage("/backg.png");
						
					} catch (Exception e) 
					{
					}
					// The intro text is drawn into the level buffer now, and the scroll timer and
					// speed are reset, before the state changes to the scrolling intro of the next
					// level.
					showText(messageText, 0, 17);
					Level.bufferGraphics.setClip(0,0, 101,80);
					Level.bufferGraphics.drawImage(emptyScreen, 0, 0, Graphics.TOP |
							Graphics.LEFT);                          
					drawMessage(Level.bufferGraphics);
					Level.drawn = false;
					scrollTime = System.currentTimeMillis();
					skipScreen = false;
					scrollSpeed = 0;
					// Moves to the level that the intro and LEVEL_SCREEN lead into.
					lv++;                                                                     
					screenState = LEVEL_INTRO_SCREEN;
					break;
					
				// Any key leaves the pause screen and clears block and pause so the press does not
				// carry into play.
				case GAME_PAUSE:                                
					block = false;
					pausePressed = false;
					screenState = GAMEPLAY_SCREEN;
					return;
					
				case ENDING_SCREEN:
					if (next() && key != KEY_NUM5)
						break;
					goToTitle();
					return;
			}                                
		}                 

		switch (key) 
		{
		 	// Soft keys open a menu: on the title, row 2 (no Continue) when there is no saved
		 	// level, else row 0; during play, row 1.
		 	case -4: 	
		 	case -1:  
				if(pressed)
				{
					if (screenState == MAIN_MENU_SCREEN)
					{
						if (nextLevel == 0)
						{
							showMenu(2);
						}
						else showMenu(0);
					}
					if (screenState == GAMEPLAY_SCREEN)
						showMenu(1);
				}
				break;
		 	
			// Numeric keys set the flags directly, and the game action switch below may set flags
			// for the same key as well.
			case KEY_NUM0: 
				attack = pressed;             
				break;
		 	

			case KEY_NUM1: 
			case KEY_NUM3:
				up = pressed;
				break;
			
			case KEY_NUM5:        
				block = pressed;             
				break;
			
			case KEY_NUM7: 
			case KEY_NUM9: 
				down = pressed;
				break;
					
		}        
		// game actions
		switch(getGameAction(key))
		{
			case UP: 
				up = pressed;
			break;

			case LEFT: 
				left = pressed;              
			break;                        

			case RIGHT: 
				right = pressed;
			break;                

			case DOWN: 
				down = pressed;
			break;
		}              
	}                      

	
	private final void drawOverlay()
	{
		// Hides the overlay whenever bit 2048 of the clock is set, so the picture blinks, about 2
		// seconds on and 2 seconds off, in the bottom-right corner.
		if(helpPic == null || (System.currentTimeMillis() & 2048) != 0)  return;
		g.setClip(0,0,101,80);
		g.drawImage(helpPic, 101 - helpPic.getWidth(),
				80 - helpPic.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	
	/**
	* Screen painter
	* @param g pointer to the screen graphics object
	*/
	public final void paint(Graphics g)
	{          
		// After loading, a paint call made while another paint is running returns at once.
		if(paintEnabled)
			if (ready) return;
		paintEnabled = true;
		this.g = g;
		    
		// During loading, paints other than the first only draw the progress bar; at 45 percent
		// the bar is 38 * 45 / 100 = 17 pixels wide.
		if (ready == false && !firstPaint) 
		{
		
            g.setClip(0, 0, 101, 80);
			g.setColor(0, 0, 0);
		    g.drawRect (30, 65, 40, 3);
            g.setColor(0, 0, 180);
		    g.fillRect (31, 66, (38 * percent) / 100, 2);
			paintEnabled = false;
			return;            
		}	

            // initial splash screen first thing
		if (firstPaint)
		{
			// The first paint shows a splash picture centred on white; loading starts on later
			// paints.
			try { notificationScreen = Image.createImage("/gameloft.png"); }
			catch (Exception e) { }       
			g.setClip(0,0, 101,80);
			g.setColor(255,255,255);
			g.fillRect(0, 0, 101, 80);
			g.drawImage(notificationScreen, (101-
								notificationScreen.getWidth())/2,
								(80-
								notificationScreen.getHeight())/2,
								Graphics.TOP | Graphics.LEFT);                          
		}
		firstPaint = false;

		if (redKeyPressed)
		{
			redKeyPressed = false;
			goToTitle();                
			paintEnabled = false;
			return;
		}
		
		// A page change from next() is drawn into the level buffer here, on the paint thread.
		if (messageChanged)
		{
			Level.bufferGraphics.setClip(0,0,101,80);
			Level.bufferGraphics.drawImage(emptyScreen, 0, 0,
											Graphics.TOP | Graphics.LEFT);                          
			drawMessage (Level.bufferGraphics);
			Level.drawn = false;
			messageChanged = false;
		}
		
		// deltaTime is counted on every paint, but only the gameplay state adds it to timeInLevel.
		deltaTime = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
       
        	// draw menu if necessary
		if (displayMenu)      
		{              
			g.setClip(0,0,101,80);                  
			helpPic = menuPic;  
			g.setColor(255,255,153);
			g.fillRect(5, 13, 92, 52);
			g.setFont(font2);
			g.setColor(153,0,0);
			g.drawRect(4, 12, 93, 53);
			g.setColor(0);
			g.drawString("Options", 7, 15, Graphics.TOP |
													Graphics.LEFT);
			g.setColor(153,0,0);
			g.drawLine(4, 26, 97, 26);
			// Shows three entries: previous above, selected in a red bar, next below, wrapping at
			// both ends; an entry is skipped when it equals the selected one, which happens only
			// in a one-entry row.
			int p1 = rowSelected - 1;
			byte pS = rowSelected;
			int p2 = rowSelected + 1;                                       
			if(p1 < 0)
					p1 = (nrRows[selectedMenu] - 1);
			if (p2 >= nrRows[selectedMenu])
					p2 = 0;
			g.setColor(0);  
			g.setFont(font1);                               
			if (p1 != pS)
				g.drawString(row[options[selectedMenu][p1]], 7, 29,
														Graphics.TOP |
														Graphics.LEFT);                
			if (p2 != pS)
				g.drawString(row[options[selectedMenu][p2]], 7, 55,
															Graphics.TOP |
															Graphics.LEFT);
			g.setColor(153, 0, 0);
			g.fillRect(5, 40, 92, 12);
			g.setColor(255, 255, 255);
			g.setFont(font2);
			g.drawString(row[options[selectedMenu][pS]], 7, 42,
													Graphics.TOP |
													Graphics.LEFT);                        
			drawOverlay();
			paintEnabled = false;
			return;
		}
		
		switch (screenState)
		{
			case LOAD_SCREEN:
				/*              Load assets            */
				
				loadAssets();
				break;

			case SPLASH_SCREEN:
				if(System.currentTimeMillis() - splashTimer > 2000)
				{
					notificationScreen = null;
					goToTitle();
					drawOverlay();
					paintEnabled = false;
					return;
				}
				g.drawImage(notificationScreen, 0, 0,
									Graphics.TOP | Graphics.LEFT);
				break;                
				
			case MAIN_MENU_SCREEN:
				g.drawImage(backgroundPic, 0, 0,
								Graphics.TOP | Graphics.LEFT);
				break;
			
			case GAMEPLAY_SCREEN:
				helpPic = menuScreen;
				// Each frame: advance the level, centre the view on the player, draw the level,
				// the player, then the near layer over the player.
				timeInLevel += deltaTime;
				deltaT();
				levelScene.update();
	            
				scrollMap();

				levelScene.render();
				
				playerController.drawLayer(0);

				levelScene.renderNear();

				// While the player is engaged the bars slide in by 8 pixels a frame to 16, and
				// slide back out otherwise.
				if (playerController.engaged)
				{
					if (endval < 16) endval += 8;
					if (endval > 16) endval = 16;
				}
				else 
				{
					if (endval > 0) endval -= 8;
					if (endval < 0) endval = 0;
				}                                                       
				if (endval != 0)
				{
					g.setClip(0,0, 101,80);
					g.setColor(0,0,0);
					g.fillRect(0, 0, 101, endval);
					g.fillRect(0, 80-endval, 101, endval);
				}

				if (levelScene.hovering && enableHints)
				{
					g.setClip(0,0, 101,80);
					g.drawImage(hintArea, 0, 80 - hintArea.getHeight(),
										Graphics.TOP |
										Graphics.LEFT);
				}
				
				playerController.drawHealth();
				// When jaffar is set, its updateLives replaces the opponent's lives display.
				if (jaffar != null)
				{
					jaffar.updateLives();
					break;
				}
				if (playerController.opponent != null) playerController.opponent.drawLives();
				break;
			
			case CREATE_LEVEL_SCREEN:
				/* Generate level */
				
				backgroundPic = null;
				vizirBig = null;
				levelPic = null;
				levelScene = null;
				System.gc();
				
				/* Save progress */
				saveProgress(false);
				
				levelScene = new Level();                                                                                                          
				levelScene.loadLevel(lv);
				playSong(1, 2500);                
				screenState = GAMEPLAY_SCREEN;                
				break;
				
			case STORY_SCREEN: 	
			case LEVEL_INTRO_SCREEN:
				helpPic = nextScreen;
				g.setClip(0,0,101,80);
				// The text stays still for 3 seconds, or until a key sets skipScreen; then the
				// picture scrolls up 4 pixels a frame over the text buffer, and at 80 pixels the
				// state becomes LEVEL_SCREEN.
				if (System.currentTimeMillis() - scrollTime >=
											3000 || skipScreen)
				{
					g.drawImage(Level.viewBuffer, 0, 0,
											Graphics.TOP |
											Graphics.LEFT);
					scrollSpeed += 4;
					if (scrollSpeed >= 80)
					{
						screenState = LEVEL_SCREEN;
						break;
					}
				}
				if (screenState == STORY_SCREEN)
				{
					g.setClip(0,0,101,80);
					g.drawImage(vizirBig, 0,
										-scrollSpeed, Graphics.TOP
										| Graphics.LEFT);
				}
				else
				{
					g.setClip(0,0,101,80);
					g.drawImage(backgroundPic, 0, -scrollSpeed,
							Graphics.TOP | Graphics.LEFT);
					
					// The intro picture is drawn normally on the left and mirrored at x 51, then
					// mirrored again so the shared image is back in its first orientation for the
					// next frame.
					com.siemens.mp.ui.Image.mirrorImageHorizontally(backgroundPic);
				    g.drawImage(backgroundPic, 51, -scrollSpeed,
									Graphics.TOP | Graphics.LEFT);
					com.siemens.mp.ui.Image.mirrorImageHorizontally(backgroundPic);
				    g.drawImage(levelPic, 101/2 - levelPic.getWidth()/2,
										-scrollSpeed,
										Graphics.TOP |
										Graphics.LEFT);
				}
				break;
										                        
			case LEVEL_SCREEN:
				g.drawImage (Level.viewBuffer, 0, 0,
									Graphics.TOP | 
									Graphics.LEFT);
				break;
			
			case LEVEL_COMPLETE:
				// Runs once: adds the level time to the total, keeps the best time, saves with the
				// next level counted, and moves on to the times screen.
				playSong(2, 2500);                        
				
				totalTime += timeInLevel;
				if (timeInLevel < bestTimes[lv])
					bestTimes[lv] = timeInLevel;
				screenState = LEVEL_TIMES_SCREEN;
				saveProgress(true);
				levelScene = null;
				break;
			
			case ABOUT_SCREEN:
				g.setClip(0,0, 101,80);
				fillScreen(0, 0, 0);
				drawBorder(g);
				// Each helpScreen value draws one credits page; handleKey advances the index.
				switch (helpScreen)
				{                        
					case 0:
									
						drawCentered("PRINCE OF PERSIA", -1, 15);
						drawCentered("VERSION " + midlet.getAppProperty("MIDlet-Version"),
									-1, 22);
						drawCentered("<> ACME 2003", -1, 29);
						drawCentered("INFO AND SUPPORT", -1, 46);
						drawCentered("WWW.ACME.EXAMPLE", -1, 53);
						
						g.setClip(0,0,101,80);
						g.setColor(255, 255, 255);
						g.drawLine(17, 59, 81, 59);
						g.drawLine(37, 66, 38, 67);
						g.drawLine(38, 67, 42, 67);
						drawCentered("       ()            ", -1, 61);
						drawCentered("SUPPORT  ACME.EXAMPLE", -1, 62);
						break;

					case 1:                            
						drawCentered("PROGRAMMING:", -1, 24);
						drawCentered("JOHN DOE", -1, 33);
						drawCentered("JANE DOE", -1, 41);
						drawCentered("RICHARD ROE", -1, 49);
						break;
					
					case 2:
						drawCentered("GRAPHICS:", -1, 23);
						drawCentered("JANE ROE", -1, 32);
						drawCentered("SOUND DESIGN:", -1, 45);
						drawCentered("JOHN SMITH", -1, 54);
						break;
					
					case 3:
						drawCentered("GAME DESIGN:", -1, 17);
						drawCentered("MARY MAJOR", -1, 26);
						drawCentered("JOHN STILES", -1, 34);
						drawCentered("ART DIRECTOR:", -1, 48);
						drawCentered("JOE BLOGGS", -1, 57);
						break;
					
					case 4:
						drawCentered("PRODUCER:", -1, 34);
						drawCentered("FRED BLOGGS", -1, 43);
						break;
					
					case 5:
						drawCentered("TESTING:", -1, 24);
						drawCentered("MAX MUSTERMANN", -1, 33);
						drawCentered("ERIKA MUSTERMANN", -1, 41);
						drawCentered("JOHN Q PUBLIC", -1, 49);
						break;
				}
				break;
			
			case CONTROLS_SCREEN:
				g.setClip(0,0,101,80);
				fillScreen(0, 0, 0);
				drawBorder(g);
				// Each controlsIndex value draws one page of control help.
				switch(controlsIndex)
				{
					
					case 0:
						drawCentered("MOVEMENT:", -1, 14);
						drawCentered("UP, 1, 2, 3:", -1, 25);                        
						drawCentered("JUMP OR CLIMB", -1, 33);
						drawCentered("DOWN, 8:", -1, 45);
						drawCentered("GO DOWN,", -1, 53);
						drawCentered("DRINK POTION", -1, 61);
						break;
					case 1:
						drawCentered("RIGHT, 6:", -1, 22);
						drawCentered("GO RIGHT", -1, 30);
						drawCentered("LEFT, 4:", -1, 44);
						drawCentered("GO LEFT", -1, 52);
						break;
					case 2:
						drawCentered("COMBAT:", -1, 14);
						drawCentered("0:", -1, 25);
						drawCentered("DRAW SWORD", -1, 33);
						drawCentered("5:", -1, 45);
						drawCentered("-IF SWORD IS DRAWN-", -1, 53);
						drawCentered("ATTACK", -1, 61);
						break;
					case 3:
						drawCentered("UP, 1, 2, 3:", -1, 23);
						drawCentered("PARRY", -1, 31);
						drawCentered("0:", -1, 45);
						drawCentered("EXIT COMBAT", -1, 53);
						break;     
					case 4:
						drawCentered("PRESSING ATTACK", -1, 16);
						drawCentered("IMMEDIATELY AFTER", -1, 24);
						drawCentered("A PARRY TRIGGERS", -1, 32);
						drawCentered("A QUICK ATTACK", -1, 40);
						drawCentered("BLOCK+ATTACK COMBO:", -1, 52);
						drawCentered("UP, 1, 2 OR 3 + 5", -1, 60);
						break;
				}
				break;
			
			case RESTART_LEVEL:
				// Restarts through the player object, then resumes play on the next frame.
				playerController.startLevel();
				screenState = GAMEPLAY_SCREEN;
				break;
			
			case LEVEL_TIMES_SCREEN:
				helpPic = nextScreen;
				g.setClip(0,0, 101,80);
				fillScreen(0, 0, 0);
				drawBorder(g);
				// Times are shown as minutes : tens of seconds and seconds; 90000 ms gives 1, then
				// 30000 / 10000 = 3 and 30 % 10 = 0, shown as "1 : 30".
				if (timeInLevel < bestTimes[lv])
					bestTimes[lv] = timeInLevel;
				drawCentered("BEST TIME", -1, 17);
				drawCentered(bestTimes[lv]/60000 + " : " + ((bestTimes[lv] % 60000)/10000)+
						"" + (((bestTimes[lv] % 60000)/1000)%10), -1, 25);
				drawCentered("LEVEL TIME", -1, 33);
				drawCentered(timeInLevel/60000 + " : " + ((timeInLevel % 60000)/10000)+
						"" + (((timeInLevel % 60000)/1000)%10), -1, 41);
				drawCentered("TOTAL TIME", -1, 49);
				drawCentered(totalTime/60000 + " : " + ((totalTime % 60000)/10000)+
						"" + (((totalTime % 60000)/1000)%10), -1, 57);
				break;
			
			case GAME_PAUSE: 
				helpPic = nextScreen;
				fillScreen(0, 0, 180);
				drawBorder(g);
				drawCentered("GAME PAUSED", -1, 17);
				drawCentered("LEVEL TIME", -1, 35);
				drawCentered(timeInLevel/60000 + " : " + ((timeInLevel % 60000)/10000)+
						"" + (((timeInLevel % 60000)/1000)%10), -1, 43);
				// Total time here includes the current level, since totalTime only grows when a
				// level is completed.
				String s = (totalTime + timeInLevel)/60000 + " : " + (((totalTime + timeInLevel) % 60000)/10000)+
				"" + ((((totalTime + timeInLevel) % 60000)/1000)%10);
				drawCentered("TOTAL TIME", -1, 51);
				drawCentered(s, -1, 59);
				
				break;
			
			case ENDING_SCREEN:
				g.drawImage (Level.viewBuffer, 0, 0,
									Graphics.TOP | 
									Graphics.LEFT);
				break;
		}
		counter ++;
		drawOverlay();
		paintEnabled = false;
	}
        	
	/**
	 * Loads every fixed asset in one pass from inside paint, raising percent and forcing a repaint
	 * after each stage so the progress bar advances.
	 */
	private final void loadAssets()
	{
		System.out.println("Load Fixed Data");
		loading = false;
		repaint();
		serviceRepaints();
		
		down = up = right = left = attack = keyConsumed = block = softRight = false;
		percent = 0;
		
		try
		{   
			comImages = new Image[6];
  
			comImages[0] = Image.createImage("/all.png");
			comImages[1] = Image.createImage("/prince.png");
			comImages[2] = Image.createImage("/enemy.png");
			percent = 10;
			repaint();
			serviceRepaints();
			
			o_blocbank = comImages[3] = Image.createImage("/blocbank.png");
			o_blocs = new Image[32];
			// Cuts 32 tiles of 16x24 from the tile bank by drawing the bank at the negated offsets
			// from Level.columnOffsets and Level.rowOffsets into each tile image.
			for (int i = 0; i < 32; i++)
			{
				o_blocs[i] = Image.createImage(16,24);
				o_blocs[i].getGraphics().drawImage(o_blocbank, (- Level.columnOffsets[i]), (- Level.rowOffsets[i]), 
												Graphics.TOP | Graphics.LEFT);         
			}                        
			percent = 45;
			repaint();
			serviceRepaints();
			System.out.println("Loading images");
			emptyScreen = Image.createImage("/empty.png");
			// Slots 4 and 5 hold mirrored copies of the prince and enemy sheets, for facing the
			// other way.
			comImages[4] = Image.createImage("/prince.png");
			com.siemens.mp.ui.Image.mirrorImageHorizontally(comImages[4]);
			comImages[5] = Image.createImage("/enemy.png");
			com.siemens.mp.ui.Image.mirrorImageHorizontally(comImages[5]);        
			percent = 60;
			repaint();
			serviceRepaints();
			// A 101x13 offscreen image for the hint strip drawn at the bottom of the view.
			hintArea = Image.createImage(101, 13);
			offscreenGraphics = hintArea.getGraphics();
			
			Level.initTileSizes();

			System.out.println("forward");                        

			// The two arrays below are read back to back from this stream with readBytes, so their
			// order must match the data file.
			fileStream = Connector.openInputStream("resource:dataspr.pak");              
			if (fileStream == null ) System.out.println("NULL");
			
			percent = 70;
			repaint();
			serviceRepaints();
			
			actors = new Actor[2];
			actors[0] = new Actor();
			actors[0].loadData("stlp.bin");
			System.out.println("11");
			actors[1] = new Actor();
			System.out.println("12");
			actors[1].loadData("columndn.bin");
			System.out.println("2");
			
			o_door = new Door(true);
			o_blade = new Blade(true);
			o_spike = new Spike(true);
			o_grill = new Grille(true);
			o_switch =  new Switch(true);
			o_enemy =  new Enemy(true);
			o_item = new Item(true);
			percent = 80;
			repaint();
			serviceRepaints();
			playerController = new Prince();
			// The cell mask holds one byte per 8x8 cell; the background data holds one bit per
			// pixel.
			cellMask = new byte[Level.sheetWidth / 8 * (Level.sheetHeight / 8)];                       
			readBytes(cellMask);                                                                
			 
			backgroundData = new byte[Level.sheetWidth / 8 * Level.sheetHeight];                                                                         
			
			readBytes(backgroundData);                          
			
			fileStream.close();
			System.out.println("2 file closed");
			 fileStream = Connector.openInputStream (
								"resource:levelFull.dat");
			System.out.println("3");
			// Level count and one 16-bit big-endian size per level come from the level
			// file.
			levels = readByte();                       
			levelSizes = new int[ levels ];
			
			// Sizes are 16-bit big-endian values read with readWord.
			for (int i=0;i<levels;i++) levelSizes[i]=readWord();
			
			fileStream.close();
			
			percent = 90;
			repaint();
			serviceRepaints();
			
			System.out.println("3 closed");                          
		
			font = Image.createImage("/font.png");
			border = Image.createImage("/banda.png");
			notificationScreen = Image.createImage("/legals.png");
			menuScreen = Image.createImage("/menu.png");
			nextScreen = Image.createImage("/next.png");
			menuPic = Image.createImage("/select.png");
			
			// Load in memory sounds
			loadStoredSounds();                                  
		}
		catch(Exception e)
		{
			e.printStackTrace();              
			screenState = NO_SCREEN;
		}                
		// Progress is loaded after the assets, then the splash is timed from now and ready lets
		// paint leave the loading path.
		levelReady = true;                
		lv = 0;
		nextLevel = 0;                
		loadProgress();                
		splashTimer = System.currentTimeMillis();
		screenState =  SPLASH_SCREEN;
		ready = true;
	}
	
	
	/**
	 * Change the screen state to the Main Menu screen (MAIN_MENU_SCREEN)
	*/
	private static final void goToTitle()
	{ 
		// Drops big images and the level, collects garbage, then loads the title picture and
		// starts song 0 for 41 seconds.
		screenState = MAIN_MENU_SCREEN;          
		helpPic = menuScreen;
		   
		backgroundPic = null;
		notificationScreen = null; 
		levelScene = null;                
		levelPic = null;
		vizirBig = null;

		System.gc();
		try 
		{
			backgroundPic = Image.createImage("/titleScreen.png");
		} 
		catch (Exception e)
		{
			System.out.println("Title Screen Exception !!!");
		}
		playSong(0, 41000);
	}
	
	
	/**
	 * Starts a new game with the story screen (STORY_SCREEN)
	*/
	private static final void startStory()
	{
		// Frees the previous screen images before loading the story picture.
		backgroundPic = null;
		vizirBig = null;
		levelPic = null;
		levelScene = null;                
		System.gc();

		lv = 0;              
							
		try 
		{
			vizirBig = Image.createImage("/vizir.png");
			
		} 
		catch (Exception e)
		{
		}
		// Lines are split by backslashes; drawMessage pages them and handleKey moves through the
		// pages.
		showText("THE SULTAN'S WIVES\\HAVE BEEN KIDNAPPED\\BY THE VIZIER TO\\CARRY OUT\\EXPERIMENTS\\ON ABSTINENCE.\\THE SULTAN'S REAL\\MAD! HE NO LONGER\\KNOWS HOW TO\\EXPRESS HIS\\DESIRES.\\SEVEN FEMALE\\PRISONERS\\AND ONLY YOU CAN\\SET THEM FREE AND\\BRING THEM BACK\\TO LIFE.",0,17);
		totalTime = 0;
		Level.bufferGraphics.setClip(0,0, 101,80);
		Level.bufferGraphics.drawImage(emptyScreen, 0, 0, Graphics.TOP |
														Graphics.LEFT);                          
		drawMessage(Level.bufferGraphics);                        
		Level.drawn = false;
		scrollTime = System.currentTimeMillis();
		skipScreen = false;
		scrollSpeed = 0;
		playSong(3, 35000);
		screenState = STORY_SCREEN;                        
	}
		
	
	/**
	 *  Function used to draw the border for pause, times and help menus
	*/
	private static final void drawBorder(Graphics g)
	{
		// The border image holds the top edge in its upper half and the bottom edge in its lower
		// half: the first clip shows the upper half at y 0, and the second draws the image aligned
		// to the bottom with a clip that shows only its lower half.
		g.setClip(0,0,101,border.getHeight()/2);
		g.drawImage (border, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0,80-border.getHeight()/2 ,101, border.getHeight());
		g.drawImage (border, 0, 80 - border.getHeight(),
			Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	* Update scrolling    
	*/         

	static final void scrollMap()
	{
		// Centres the view on the player, 50 pixels left and 46 pixels above, clamped to the
		// level's scroll range; a player at x 30 gives -20, clamped to 0.
		if (!levelReady) return;
		
		int sx = playerController.posX;                            
		int sy = playerController.posY - 6;
			                      
		sx -= 50;

		if (sx < 0) sx = 0;
		if (sx > levelScene.maxScrollX)  sx = levelScene.maxScrollX;			
		
		sy -= 40;
		
		if (sy <= 0) sy = 0; else if (sy >= levelScene.maxScrollY) sy = levelScene.maxScrollY;
		levelScene.scrollX = sx;
		
		// The vertical scroll is kept while the player state is 4.
		if (playerController.state != 4) levelScene.scrollY = sy;                        
	}

	static final byte readByte()
	{
		try 
		{
	    	// Returns the next stream byte as a signed byte; a read error gives 0.
	    	return (byte) fileStream.read();
		} 
		catch (Exception e) 
		{
			System.out.println("read byte crapa");
			return 0;
		}
	}
	
	/**
	* Reads a short from file     
	* @return the short value that was read     
	*/ 
	
	static final short readShort()
	{ 
		short value;         
		try 
		{
	    	// Reads low byte first, then adds the next byte times 256, giving a little-endian
	    	// 16-bit value.
	    	value = (short) (fileStream.read() & 0xFF);
	    	value += 0x100 * fileStream.read();
		} 
		catch (Exception e) 
		{
	    	return 0;
		} 
		
		return value;     
    }

	private static final int readWord()
	{ 
		int word = 0;         
		try 
		{
			// Big-endian: the first byte is the high byte; bytes 0x01 and 0x02 give 258.
			word = fileStream.read() << 8;
			word = word + fileStream.read();
		} 
		catch (Exception e) 
		{
		}
		return word;
	}
	
	/**
	* Reads bytes from file    
	* @param buffer stores the bytes that are read   
	*/
	
	
	static final void readBytes(byte[] buffer)
	{
		// A stream may give fewer bytes than asked in one read, so reading goes on until the
		// buffer is full or the stream ends.
		try 
		{
			int got = 0;
			int n;
			while (got < buffer.length && (n = fileStream.read(buffer, got, buffer.length - got)) > 0) got += n;
		} 
		catch (Exception e) {  }
	}

	/**
	 * Stops the current sound once its length has elapsed
	*/
	
	private static final void checkSound()
	{
		// Stops the player once soundLength milliseconds have passed since soundStart; run calls
		// it each frame.
		if(playing == -1) return;
		try
		{	
			if((System.currentTimeMillis() - soundStart) > soundLength)
			{   
				sps[playing].stop();
				playing = -1;                      
			} 
		}                
		catch(Exception e) {}                
	}
   
	
	/**
	 * Stores in memory all sounds
	*/
	
	private static final void loadStoredSounds()
	{
		
		sps = new Player[16];                
		
		try 
		{
			// Players 0 to 15 come from files "0.mid" to "15.mid"; an exception ends the loop,
			// leaving later slots null.
			for(int i = 0; i < 16; i++) 
			{
				sps[i] = Manager.createPlayer(i + ".mid");
		    	sps[i].realize();
		    	sps[i].addPlayerListener( CMIDlet.instance );
			}
		} catch (Exception e) {}
	}

	
	/**
	 * Plays sound s for len milliseconds.
	 * Nothing is played while sound 7 or 8 is playing.
	 * @param s index of sound
	 * @param len length of sound
	*/
	static final void  playSong(int s, int len)
	{
		// While sound 7 or 8 is playing, new requests are ignored until checkSound or stopMusic
		// clears playing.
		if (!soundEnabled) return;
		
		if (playing == 7)
		{                
			return;
		}                
		
		if (playing == 8)
		{
			return;
		}
		
		try 
		{
			// Only one player sounds at a time: the current one is stopped before the new one
			// starts.
			if ( playing != -1 )
				sps[playing].stop();
			
			playing = s;                
			sps[playing].start();
            
			soundStart = System.currentTimeMillis();
			soundLength = len;
		}
		catch(Exception e) {}
	} 
    
	private static final void stopMusic()
	{
		if (playing == -1) return;
        
		try 
		{
			sps[playing].stop();
			playing = -1;
		}
		catch(Exception e) {}
	} 

	
	/**
	 * Loads the save data
	*/
	private final void loadProgress()
	{
		try
	      {  
			
	       // Reads the first record of the store, if any, into screenData and decodes level, flags
	       // and times; any exception leads to saveProgress(false), which writes the current
	       // values.
	       mainProgress = RecordStore.openRecordStore("prince_s55", true);
	       RecordEnumeration rms = mainProgress.enumerateRecords(null, null, false);
	       if(rms.hasNextElement())
	       {
	    	final int idRec = rms.nextRecordId();
	        screenData = mainProgress.getRecord(idRec);
	        nextLevel = screenData[0];
	        soundEnabled = screenData[1] == 1;
	        enableHints = screenData[26] == 1;
	        for (int i2 = 0; i2 < 7; i2++)                                
	        {                      
	        	// Each best time takes three bytes at 2+i*3: low minute byte, high minute byte,
	        	// seconds. Example: 1, 0, 30 gives 60000 + 30000 = 90000 ms.
	        	bestTimes[i2] = (screenData[2 + i2*3] & 255) * 60000L;
	        	bestTimes[i2] += ((screenData[2 + i2*3 + 1] & 255) * 60000L) << 8;
	        	bestTimes[i2] += (screenData[2 + i2*3 + 2] & 255 ) *  1000L;        		
	        }                
	       	        	
	        // Total time uses the same three-byte layout as each best time.
	        totalTime = (screenData[23] & 255) * 60000L;
	        totalTime += ((screenData[24] & 255) * 60000L) << 8;
	        totalTime += (screenData[25] & 255) *  1000L;
	       }	
	       rms.destroy();
	       mainProgress.closeRecordStore();
	       }
	      catch(Exception e)  {saveProgress(false); }	
	}

	
	/**
	 * Saves the game progress
	 * @param addNewLevel if it is the end of the level and we are at
	 * a checkpoint screen then we need to add the next level
	*/
	
	private static final void saveProgress(boolean addNewLevel)
	{
		
		   // nextLevel becomes the current level, or the one after it when a level was finished,
		   // wrapping to 0 after the last.
		   nextLevel = lv;
		   
		   if (addNewLevel)
		   {
			nextLevel ++;                
			if (nextLevel == levels) nextLevel = 0;                
		   }
		   
		   screenData[0] = (byte) nextLevel;
		   screenData[1] = (byte) (soundEnabled ? 1 : 0);        	
		   for (int i = 0; i < 7; i++)
		   {
		   // Each time is stored as whole minutes split into low and high bytes, plus seconds;
		   // 90000 ms gives 1, 0 and 30, and 1000000 ms gives 16, 0 and 40.
		   screenData[2 + i*3] =  (byte) (bestTimes[i] / 1000 / 60 & 255);
		   screenData[2 + i*3 + 1] = (byte) (bestTimes[i] / 1000 / 60 >> 8);
		   screenData[2 + i*3 + 2] = (byte) (bestTimes[i] / 1000 % 60);         
		   }
        
		   screenData[23] = (byte) (totalTime / 1000 / 60 & 255);
		   screenData[24] = (byte) (totalTime / 1000 / 60 >> 8);	           
		   screenData[25] = (byte) (totalTime / 1000 % 60);
		   
		   screenData[26] = (byte) (enableHints ? 1 : 0);

	        try
	        {
	        	/* Create record store */
	        	mainProgress = RecordStore.openRecordStore("prince_s55", true);
	        	RecordEnumeration rms = mainProgress.enumerateRecords(null, null, false);
	     
	        	// The first record is overwritten if it exists; otherwise the first record is
	        	// added.
	        	if(rms.hasNextElement())
	        	{
	        		final int idRec = rms.nextRecordId();
	        		mainProgress.setRecord(idRec, screenData, 0, screenData.length);
	        	}
	        	else 
	        	{
	        		mainProgress.addRecord(screenData,0,screenData.length);
		        		        
	        	} 
	        	rms.destroy();
	        	mainProgress.closeRecordStore();

	        }
	        catch(Exception e)
	        {
	        	System.out.println("Failed");
	        }
	}

	
	/**
	* Fills the message to be shown later
	* @param msg text that needs to be presented, lines separated by '\'
	* @param x horizontal offset
	* @param y top of the text
	*/
	private static final void showText(String msg, int x, int y)
	{
		// Stores the message and resets paging to the start; nothing is drawn until drawMessage.
		msgX = x - 1;
		msgY = y;
		msgString = msg;                
		startIndex = 0;
		endIndex = 0; 
	}

	
	/**
	* Draws the stored message     
	* @param g pointer to the screen graphics object     
	*/
	
	private static final void drawMessage(Graphics g)
	{
		drawBorder(g);
		
		// Counts separators left in the text, capped at 5, and moves the first line down 4 pixels
		// for each missing one, so a short page sits lower on the screen.
		int count2 = msgY, count = 0, prv = startIndex, ateline = 0;                
		int se = prv;
		
		while (se < msgString.length() && msgString.charAt(se)!= '\\') se++;
		
		int lineL = se - prv;
		for (int i=startIndex; i< msgString.length(); i++) if (msgString.charAt(i)=='\\') ateline++;

		if (ateline > 5) ateline = 5;
		
		count2 += (5-ateline)*4;
			
		int i=startIndex;
		for (; i<msgString.length(); i++) {
			
		  if (msgString.charAt(i)!='\\')
		   {
			  // Drawing stops at the first character after the sixth line break, and endIndex
			  // keeps that position as the start of the next page.
			  if (count == 6)
			  {
				break;   
			  }
			
			// The font image holds glyphs from code 32 at 4 pixels each; clipping to a 4x5 cell
			// and shifting the image left by the glyph's offset shows one glyph, for example 'A'
			// at (65 - 32) * 4 = 132.
			int delta = (msgString.charAt(i)- 32)*4;
			// Each line is centred on its own length: a 10-character line starts at (101 - 40) / 2
			// = 30.
			int localX = (101 - lineL * 4) / 2;                                 

			g.setClip (msgX + localX + (i-prv) * 4 , count2, 4,5);
			g.drawImage(font, msgX + localX + (i-prv) * 4 -  delta , count2, Graphics.TOP | Graphics.LEFT);          
		   }
		   else
		   {
			  count2+= 8 ;// new line if needed
			  prv = i + 1; 
			  count++;
			  
			  int se2 = prv;
				
			  while (se2 < msgString.length() && msgString.charAt(se2)!= '\\') se2++;
				
			  lineL = se2 - prv;
		   } 
		}       
		endIndex = i;                
	}
   
	
	/**
	* Checks if there is more data to be shown
	* @return true if there is something else needs to be presented false otherwise
	*/
	private final boolean next()
	{
		// Moves to the next page; messageChanged makes paint redraw the message into the level
		// background on the next frame.
		startIndex = endIndex;			            
		messageChanged = true;
		return (startIndex < msgString.length());
	}
	
	
	/**
	* Draws a string with the bitmap font, centered when from is -1
	* @param msg message
	* @param from margin from
	* @param y y coord
	*/
	private static final void drawCentered(String msg, int from, int y) 
	{
		int prv2 = 0;
		// Centring uses the whole string length; "BEST TIME" is 9 characters and starts at (101 -
		// 36) / 2 = 32.
		if (from == -1) from = (101 - msg.length() * 4) / 2;
		  for (int i=0; i< msg.length(); i++) 
		  {
		   if (msg.charAt(i)!='\\') 
		   {
		    int delta = (msg.charAt(i)- 32)*4;
		    g.setClip (from + (i-prv2) * 4 , y, 4,5);
		    g.drawImage(font, from + (i-prv2) * 4 -  delta , y, Graphics.TOP | Graphics.LEFT);
		   }
		   else 
		   {
		    // A backslash moves down 6 pixels and restarts the column count.
		    y+= 6;
		    prv2 = i + 1;        
		   }
		}
	}
     
	
	/**
	 * Called when menu screen is displayed     
	 * @param currentRow the menu to show (0 to 2)
	 */

	public final void showMenu(int currentRow) 
	{
		// Out-of-range rows are ignored; a valid row is shown with the first entry highlighted.
		if( currentRow >= 0 && currentRow <= 2)
		{
			displayMenu = true;
			selectedMenu = (byte)currentRow;
			rowSelected = 0;
		}
		else return;
		
		// Sets the sound and hints entries of every row to the labels matching the current flags.
		if( soundEnabled )
		{
			options[0][2] = 3;
			options[1][3] = 3;
			options[2][1] = 3;
		}
		else
		{
			options[0][2] = 2;
			options[1][3] = 2;
			options[2][1] = 2;
		}
		
		if(enableHints)
		{
			options[0][3] = 12;
			options[1][4] = 12;
			options[2][2] = 12;
		}
		else
		{
			options[0][3] = 11;
			options[1][4] = 11;
			options[2][2] = 11;
		}
	}  

	
	public final void menuDown()
	{   
		rowSelected++;
		if (rowSelected >= nrRows[selectedMenu])
			rowSelected = 0;
	}

	
	public final void menuUp()
	{
		rowSelected--;
		if (rowSelected < 0)
			rowSelected = (byte) (nrRows[selectedMenu] - 1);
	}

	/**
	 * Activates an item from the menu
	 *
	 */	

	public final void activateItem()
	{                 
		// Resume has no case here, so choosing it only closes the menu.
		boolean keepMenuOpen = false;                
    
		    switch(options[selectedMenu][rowSelected])
		    {
			  case 0: // Pause
				screenState = GAME_PAUSE;
				break;
			 
			  case 1: // Continue
				// Continue rebuilds the saved level, or plays the story when the saved level is 0.
				lv = nextLevel;
				if (lv != 0)
				{
					screenState = CREATE_LEVEL_SCREEN;
					break;
				}
				startStory();
				break;  

			  case 2: // Sound is OFF
			  case 3: // Sound is ON
				soundEnabled = !soundEnabled;
				if( !soundEnabled )
					stopMusic();              
				// Flips the label in all three rows at once: 5 - 3 = 2 and 5 - 2 = 3.
				options[2][1] = options[0][2] = options[1][3] = 5 - options[0][2];
				keepMenuOpen = true;
				saveProgress(false);
	        	break;

			  case 5: // New Game
				startStory();
				break;

			  case 6: // Main Menu
				goToTitle();
				break;                

			  case 7: // About
				helpScreen = 0;
				helpPic = nextScreen;
				screenState = ABOUT_SCREEN;                                             
				break;
	        
			  case 8: // Controls
				controlsIndex = 0;
				helpPic = nextScreen;
				screenState = CONTROLS_SCREEN;
				break;
	        
			  case 9: // Exit
				midlet.destroyApp(true);
				break;

			  case 10: // Restart
				screenState = RESTART_LEVEL;
				break;      
	        
			  case 11: // Hints are OFF
			  case 12: // Hints are ON
				enableHints = !enableHints;
				// Same flip for the hints label: 23 - 12 = 11 and 23 - 11 = 12.
				options[2][2] = options[0][3] =
					options[1][4] = 23 - options[0][3];
				keepMenuOpen = true;
				saveProgress(false);
				break;                
		    }
		
		// Toggles keep the menu open so the changed label shows; every other choice closes it.
		if(!keepMenuOpen) 
			displayMenu = false;
	}
	
	/**
	* Computes the frame rate over 16 frames
	*/
	
	private final void deltaT()
	{
		// Adds the time since the previous call to deltaFrac; every 16 calls it sets deltaT to
		// 160000 / deltaFrac, ten times the frame rate, so 16 frames in 800 ms give 200.
		deltaFrac -= lastT;
		lastT = System.currentTimeMillis();
		deltaFrac += lastT;
			                
		if((frameCount & 0xF) == 0)                
		{
			deltaT = (1000 * 10 * 16) / deltaFrac;                        
			deltaFrac = 0;
		}
		frameCount++;
	}
    
	
}
