/*
 * Draws and drives the menu screens of a pod racing game on a 176 by 208 canvas: menus, single
 * race setup, options, lap records, help, shop, garage, credits, standings, name entry and the
 * season result. A set of boolean flags, tested in a fixed priority order, decides which screen
 * shows. paintCurrentScreen draws the unchanging part of that screen into an off-screen buffer,
 * and paint copies the buffer before drawing cursors, changing values and any popup on top.
 * keyPressed handles one key at a time and routes it to the season result, the name editor, a
 * popup or handleCommand, which change the flags and the settings stored on the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas {

  /**
   * Game state and services: settings, career data and race starting all live on the midlet, which
   * this canvas reads and writes directly; set to null once a race is launched.
   */
  private GeopodMIDlet midlet;
	
	/**
	 * Layout in pixels: originX is the left edge of titles and labels, titleY the title row, menuX
	 * and menuY the first menu entry, valueX the left edge of a value shown between arrows, and
	 * lineSpacing the row pitch of the main, career and standings lists (other lists use 12).
	 */
	private int originX = 40;
	private int titleY = 60;
	private int menuX = 48;
	private int menuY = 80;
	private int valueX = 56;
	private int lineSpacing = 15;
	/**
	 * Highlighted row on the current list; a key press may push it one past either end, and
	 * wrapMenuIndex pulls it back during the next paint.
	 */
	private int selectedIndex = 0;
	/**
	 * Position, 0 to 8, of the character being edited in the player name.
	 */
	private int nameCursor = 0;
  /**
   * Index into the parallel shop arrays; left and right wrap it over 0 to 14.
   */
  private int shopIndex = 0; 
  /**
   * Current help page, 0 to 16, matching the 17 pages in paintHelp.
   */
  private int helpPage = 0;
  /**
   * Open popup: -1 none, 0 reset-career confirmation, 1 too expensive, 2 item bought, 3 item
   * already owned.
   */
  private int popupState = -1;
  /**
   * Current credits page, 0 to 8.
   */
  private int creditsPage = 0;

	private final String[] mainMenuItems;
  private final String[] singleRaceItems;
  private final String[] careerItems;
  private final String[] optionItems;
  private final String[] podNames;
  private final String[] trackNames;
  private final String[] difficultyNames;
  private final String[] lapRecordItems;
	
  /**
   * Entry i of names, prices and descriptions is the same item, and that index is what podSlot,
   * boostSlot, engineSlot and armourSlot store, so the three arrays must keep the same order.
   */
  public final String[] shopNames;
  public final int[] shopPrices;
  public final String[] shopDescriptions;
  
  /**
   * Screen flags: the first flag tested in paintCurrentScreen, paintMenu and handleCommand decides
   * the screen, so each screen change clears the old flag as it sets the new one.
   */
  public boolean mainMenuActive;
  public boolean standingsActive;
	
	private boolean helpActive;
	private boolean singleRaceActive;
	private boolean careerActive;
	private boolean optionsActive;
	private boolean lapRecordsActive;
	
	private boolean garageActive;
	private boolean nextRaceActive;
	private boolean shopActive;
	private boolean creditsActive;
	private boolean playerNameActive;
	
	/**
	 * inputReady blocks keyPressed while a key is being handled or the canvas is being built;
	 * loading switches paint to the plain loading screen.
	 */
	private boolean inputReady;
	private boolean loading;

  /**
   * Shop pictures indexed like the shop arrays; a picture that failed to load stays null.
   */
  private Image[] podImages;
  private Image arrowLeftImage;
  private Image arrowUpImage;
  private Image arrowDownImage;
  private Image arrowRightImage;
  private Image indexImage;
	
	/**
	 * Off-screen image holding the static part of the current screen; only paintCurrentScreen
	 * draws into it.
	 */
	private Graphics backGraphics;
	private Image backBuffer;

	/**
	 * Nine one-character strings edited in place by the name screen and joined by getPlayerName.
	 */
	private String[] playerNameChars;
	private String playerName;
  
  /**
   * Builds the menu tables and starts on the main menu unless the midlet flags ask for standings
   * or the single race screen. It then loads images, draws the first screen into the buffer and
   * only then allows input.
   */
  public GameCanvas2(GeopodMIDlet midlet) {
    mainMenuItems = new String[] {
      "CAREER", "SINGLE RACE", "OPTIONS", "LAP RECORDS", "HELP"};
    singleRaceItems = new String[] {
      "START", "POD", "TRACK", "DIFFICULTY"};
    careerItems = new String[] {
      "NEXT RACE", "STANDINGS", "GARAGE"};
    optionItems = new String[] {
      "VIBRA", "SOUND", "HUD", "PLAYER NAME","RESET CAREER", "ABOUT"};
    podNames = new String[] {
      "SLEDGE", "BLADE", "NUCLE", "ORIGAMI", 
      "OVARA", "CLAW", "RING", "ROCKET", 
      "SCARAB"};
    trackNames = new String[] {
      "GEON", "PERPLEX", "RNA", "THE X", "RNA 2", "PERPLEX 2"};
    difficultyNames = new String[] {
      "EASY", "NORMAL", "HARD"};
    lapRecordItems = new String[] {
      "POD", "TRACK"};
    
    shopNames = new String[] {"SLEDGE", "BLADE", "NUCLE", 
      "ORIGAMI", "OVARA", "CLAW", "RING", "ROCKET", 
      "SCARAB", "VAPOR", "TRANIUM", "TYRANT 5", 
      "BRUTAL", "FORTIFIER", "PANZER"};
    shopPrices = new int[] {100, 200, 300, 
      400, 500, 600, 700, 800, 
      900, 200, 400, 100, 200, 50, 100};
    shopDescriptions = new String[] {"CLASS 1 POD", 
      "CLASS 1 POD", "CLASS 1 POD", "CLASS 2 POD", 
      "CLASS 2 POD", "CLASS 2 POD", "CLASS 3 POD", 
      "CLASS 3 POD", "CLASS 3 POD", "BOOST", "BOOST", 
      "ENGINE", "ENGINE", "ARMOUR","ARMOUR"};
    
    mainMenuActive = true;
    standingsActive = false;
		
		helpActive = false;
		singleRaceActive = false;
		careerActive = false;
		optionsActive = false;
		lapRecordsActive = false;
		garageActive = false;
		nextRaceActive = false; 
		shopActive = false;
		creditsActive = false;
		playerNameActive = false;
		
		inputReady = true;
		loading = false;
		// Sized for the 15 shop items.
		podImages = new Image[15];
    
		playerNameChars = new String[] {"P", "L", "A", 
			"Y", "E", "R", " ", " ", " "};
		playerName="";
		
    // Keys are ignored until the buffer and images are ready at the end of the constructor.
    inputReady = false;
    this.midlet = midlet;
    setFullScreenMode(true);
    loading = false;
    // The buffer must exist before paintCurrentScreen draws into it below.
    createBuffer();

    // A career race with prizes or a single race reopens the matching screen instead of the main
    // menu when this canvas is created again.
    if (midlet.prizesAwarded) {
      mainMenuActive = false;
      standingsActive = true;
    }
    if (midlet.singleRaceMode) {
      midlet.singleRaceMode = false;
      singleRaceActive = true;
      mainMenuActive = false;
    }
    loadImages();
    paintCurrentScreen(backGraphics);
    inputReady = true;
    // Plays sound 2 on entry when sound is on, except in debug mode.
    if ((midlet!=null)&&(midlet.soundEnabled)&&(!GeopodMIDlet.debugMode)) {
    	midlet.playSound(2);
    }
  }
	
	/**
	 * Called when the canvas leaves the screen; stops any playing sound.
	 */
	public final void hideNotify() {
		 if ((midlet != null) && (midlet.soundEnabled)) {
    	 midlet.stopSound();
    }
	}
	
	public final void showNotify() {
	}
	
  private void createBuffer() {
    // Fixed to the 176 by 208 screen that every coordinate in this class assumes.
    backBuffer = Image.createImage(176, 208);
    backGraphics = backBuffer.getGraphics();
  }

  private void loadImages() {
    // Asks for a collection before loading the 15 shop pictures and the arrow and cursor images.
    System.gc();
    Image tempImage;
    
    // A shop picture that fails to load leaves its slot null; paintShopItem catches the failure
    // when drawing it.
    for (byte i=0;i<15;++i) {
    	try {
    		tempImage = GeopodMIDlet.loadImage("/2d_images/shop/24bit/"+i+".png");
        podImages[i] = tempImage;
        
    	} catch (Exception e) {
    		// Ignore, view should still be operational..
    	}
    }
    arrowLeftImage = GeopodMIDlet.loadImage("/2d_images/arrowtoleft.png");
    arrowRightImage = GeopodMIDlet.loadImage("/2d_images/arrowtoright.png");
    arrowDownImage = GeopodMIDlet.loadImage("/2d_images/arrowtodown.png");
    arrowUpImage = GeopodMIDlet.loadImage("/2d_images/arrowtoup.png");
    indexImage = GeopodMIDlet.loadImage("/2d_images/index.png");
  }

  /**
   * Draws one frame: the loading screen alone while a race is being started, otherwise the
   * buffered static screen, then the per-frame parts from paintMenu, then the popup if one is
   * open.
   */
  public final void paint(Graphics g) {
    if (loading) {
      // Anchor 20 is TOP|LEFT; anchor 17 below is HCENTER|TOP, which centres the text on x 88,
      // half of the 176-pixel width.
      g.drawImage(midlet.menuBackgroundImage, 0, 0, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "LOADING...", 88, 84, 17);
      GeopodMIDlet.letterFont.drawText(
      	g, "PLEASE WAIT!", 88, 114, 17);
      return;
    }
    g.drawImage(backBuffer, 0, 0,20);
    paintMenu(g);
    if (popupState > -1) {
      paintPopup(g);
    }
  }
  
  /**
   * Redraws the background, the screen chosen by the first true flag in this order, and the soft
   * key labels. With no flag set but prizesAwarded true it draws the season result; help has no
   * branch, so only its background and soft keys are buffered.
   */
  private void paintCurrentScreen(Graphics g) {
    g.drawImage(midlet.menuBackgroundImage, 0, 0, 20);
    if (mainMenuActive) {
      paintMainMenu(g);
    } else if (singleRaceActive) {
      paintSingleRace(g);
    } else if (careerActive) {
      paintCareer(g);
    } else if (optionsActive) {
      paintOptions(g); 
    } else if (lapRecordsActive) {
      paintLapRecords(g); 
    } else if (standingsActive) {
      paintStandings(g); 
    } else if (garageActive) {
      paintGarage(g); 
    } else if (nextRaceActive) {
      paintNextRace(g); 
    } else if (shopActive) {
      paintShop(g); 
    } else if (creditsActive) {
      paintCredits(g); 
    } else if (playerNameActive) {
      paintPlayerName(g); 
    } else if (midlet.prizesAwarded) {
      paintSeasonOver(g); 
    }
    paintSoftKeys(g);
  }
	
	/**
	 * Copies driver 0's name into the nine edit cells, one character each, and pads the rest with
	 * spaces: a name AB becomes A, B and seven spaces.
	 */
	private void loadPlayerName() {
		String name=midlet.drivers[0].name;

		for (int i = 0; i < name.length(); i++) {
			playerNameChars[i]=name.substring(i,i+1);
		}

		for (int i = name.length(); 
			i < playerNameChars.length; i++) {
			playerNameChars[i]=" ";
		}
	}

  /**
   * Per-frame drawing over the buffer: list screens get a cursor, screens with changing values
   * draw them here, and screens with nothing changing return early.
   */
  private void paintMenu(Graphics g) {
    int menuCount = 0;
    if (mainMenuActive) {
      menuCount = mainMenuItems.length;
    } else if (singleRaceActive) {
      paintSingleRaceOptions(g);
      return;
    } else if (careerActive) {
      menuCount = careerItems.length;
    } else if (optionsActive) {
      paintOptionValues(g);
      return;
    } else if (lapRecordsActive) {
      paintTrackLapRecord(g);
      return;
  	} else if (standingsActive) {
      return;
  	} else if (garageActive) {
  		return;
  	} else if (nextRaceActive) {
      return;
  	} else if (shopActive) {
  		paintShopItem(g);
  		return;
  	} else if (creditsActive) {
      return;
  	} else if (playerNameActive) {
  		paintPlayerNameChar(g);
  		return;
  	} else if (midlet.prizesAwarded) {
      return;
    } else if (helpActive) {
     	paintHelp(g);
    }
    // Wraps before drawing the cursor: on the five-item main menu, up from 0 gives -1, which
    // becomes 4, and down from 4 gives 5, which becomes 0.
    wrapMenuIndex(menuCount);
    for (int i = 0; i < menuCount; ++i) {
      if (selectedIndex == i) {
        paintCursor(g, menuY + i * lineSpacing);
      }
    }
  }
  
  private void paintHelp(Graphics g) {
		String[][] helpItems = {{"AIM OF THE GAME (1/2)", "YOU ARE ONE OF", "THE 4 TOP PILOTS", "COMPETING IN THE", "GEOPOD TOURNAMENT,", "A POPULAR RACING", "SPORT IN THE", "FUTURE."}, 
			{"AIM OF THE GAME (2/2)", "YOU MUST", "DO YOUR BEST TO", "KEEP YOUR POD ON", "THE TRACK AND BE", "THE FIRST TO CROSS", "THE FINISH LINE."}, 
			{"CONTROLLING YOUR POD", "MOVE YOUR POD", "LEFT/RIGHT BY ", "PRESSING LEFT/RIGHT ", "ON YOUR 4-WAY ", "CONTROLLER, OR ", "KEYS 4/6, AND ", "ACCELERATE/BRAKE BY ", "PRESSING UP/DOWN ON ", "YOUR 4-WAY ", "CONTROLLER, OR ", "KEYS 2/8."},
			{"ENERGY (1/4)", "YOUR POD'S ENERGY ", "IS CONSTANTLY ", "BEING CONSUMED BY ", "ITS ENGINE, OR IF ", "THE POD DROPS OFF ", "THE TRACK, OR IF ", "A COLLISION WITH ", "ANOTHER POD OCCURS."},
			{"ENERGY (2/4)", "THE LESS ENERGY ", "YOUR POD HAS, ", "THE WEAKER ITS ", "ENGINE IS. "},
			{"ENERGY (3/4)", "YOU CAN RECHARGE ", "YOUR POD'S ENERGY ", "BY DRIVING OVER THE ", "ENERGY PICK-UPS ", "THAT ARE DOTTED ", "AROUND THE TRACKS."},
			{"ENERGY (4/4)", "DRIVING OVER AN ", "ENERGY PICK-UP ", "ALSO GIVES YOUR ", "POD A MOMENTARY ", "EXTRA BOOST OF ", "SPEED."},
			{"POD TYPES (1/2)", "THERE ARE 9 ", "DIFFERENT TYPES ", "OF PODS IN THE ", "GAME, EACH WITH ", "THEIR OWN UNIQUE ", "ACCELERATION, ", "MAX SPEED, AND ", "HANDLING ", "CAPABILITIES. "},
			{"POD TYPES (2/2)", "THE PODS COME IN ", "3 DIFFERENT ", "CLASSES; ", "CLASS 1, CLASS 2, ", "AND CLASS 3, THE ", "HIGHER CLASS PODS ", "ARE MORE POWERFUL ", "BUT CAN ALSO BE ", "MORE DIFFICULT TO ", "CONTROL THAN THE ", "LOWER CLASS PODS."},
			{"POD UPGRADES (1/2)", "IN CAREER MODE, ", "YOU CAN BUY DIFFERENT ", "UPGRADES FOR YOUR ", "POD TO ENHANCE ITS ", "CAPABILITIES. BOOST ", "UPGRADES ENHANCE ", "YOUR POD'S ", "ACCELERATION."},
			{"POD UPGRADES (2/2)", "THE ENGINE UPGRADES ", "ENHANCE YOUR POD'S ", "MAXIMUM SPEED, AND ", "ARMOR UPGRADES ", "ENHANCE THE STRENGTH ", "OF YOUR POD'S HULL."},
			{"CAREER MODE (1/4)", "THE CAREER MODE ", "CONSISTS OF 3 ", "DIVISIONS OF ", "INCREASING ", "DIFFICULTY WHICH ", "YOU PROGRESS ", "THROUGH ONE BY ONE."},
			{"CAREER MODE (2/4)", "EACH DIVISION ", "CONTAINS 3 ", "DIFFERENT TRACKS."},
			{"CAREER MODE (3/4)", "COMPLETE THE ", "CAREER MODE BY ", "WINNING THE 1ST", "DIVISION."},
			{"CAREER MODE (4/4)", "WHEN COMPLETING", "THE CAREER MODE,", "THE LEAGUE IS", "RESET."},
			{"SINGLE RACE MODE", "THE SINGLE RACE ", "MODE LETS YOU ", "RACE ON THE TRACK ", "YOU WANT WITH THE ", "POD OF YOUR ", "CHOOSING."},
			{"BEST TIMES", "THE BEST TIMES ", "FOR EACH TRACK ", "AND POD FROM THE ", "CAREER MODE AND ", "SINGLE RACE MODE ", "ARE ENTERED INTO ", "THE LAP RECORDS ", "TABLE."}};
		
		// At the 15-pixel pitch a 12-line page would end at 80 + 11 × 15 = 245, past the 208-pixel
		// screen; at 9 pixels the last line sits at 179.
		int menuspacing = lineSpacing-6;
		int menustartX = originX-10;
		GeopodMIDlet.letterFont.drawText(g, helpItems[helpPage][0], menustartX, titleY, 20);
	
  	for (int a = 1; a < helpItems[helpPage].length; ++a) {
	  	GeopodMIDlet.letterFont.drawText(g, helpItems[helpPage][a], menustartX, menuY+a*menuspacing, 20);  		
  	}
	}
  
  /**
   * Drawn into the buffer only when no screen flag is set and prizesAwarded holds, which
   * keyPressed arranges at the end of a season.
   */
  private void paintSeasonOver(Graphics g) {
    // playerSlot 1-3 maps to "2ND".."4TH"; slot 0 is a division win, and league 1 then means
    // the whole league was won.
    if (midlet.playerSlot>0) {
    	String[] place = {"2ND", "3RD", "4TH"};
			GeopodMIDlet.letterFont.drawText(
				g, "SEASON OVER", originX, titleY, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "YOU FINISHED", originX, menuY, 20);
      GeopodMIDlet.letterFont.drawText(
       	g, place[midlet.playerSlot-1]+" IN THE", originX, menuY+lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
        g, "DIVISION.", originX, menuY+2*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
        g, "BETTER LUCK", originX, menuY+4*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
        g, "NEXT SEASON", originX, menuY+5*lineSpacing, 20);
    } else {
    	if (midlet.league == 1) {
	    	GeopodMIDlet.letterFont.drawText(
	      	g, "SEASON OVER", originX, titleY, 20);
	      GeopodMIDlet.letterFont.drawText(
	      	g, "YOU FINISHED", originX, menuY, 20);      
	      GeopodMIDlet.letterFont.drawText(
	      	g, "1ST IN THE", originX, menuY+lineSpacing, 20);
	      GeopodMIDlet.letterFont.drawText(
	        g, "LEAGUE", originX, menuY+2*lineSpacing, 20);
	      GeopodMIDlet.letterFont.drawText(
		      g, "CONGRATULATIONS", originX, menuY+4*lineSpacing, 20);
	  	}
    	else {
    		GeopodMIDlet.letterFont.drawText(
	      	g, "SEASON OVER", originX, titleY, 20);
	      GeopodMIDlet.letterFont.drawText(
	      	g, "YOU FINISHED", originX, menuY, 20);      
	      GeopodMIDlet.letterFont.drawText(
	      	g, "1ST IN THE", originX, menuY+lineSpacing, 20);
	      GeopodMIDlet.letterFont.drawText(
	        g, "DIVISION", originX, menuY+2*lineSpacing, 20);
	      GeopodMIDlet.letterFont.drawText(
		      g, "GOOD LUCK FOR", originX, menuY+4*lineSpacing, 20);
		      GeopodMIDlet.letterFont.drawText(
		      g, "NEXT SEASON", originX, menuY+5*lineSpacing, 20);
    	}
    }
  }
	
	/**
	 * Buffers the name editor: popup box, an underline under nine 10-pixel cells from x 43, the
	 * title, every character except the one under the cursor, and arrows above and below the
	 * cursor cell. Up and down change the cursor character without redrawing the buffer, so it is
	 * left out here and drawn each frame by paintPlayerNameChar; an old glyph never lingers
	 * beneath it.
	 */
	private void paintPlayerName(Graphics g) {
		paintPopupBox(g);
		g.setColor(0xffffff);
		g.fillRect(43, 114, 90, 1);

		// draw title
		GeopodMIDlet.letterFont.drawText(
			g, "PLAYER NAME", 38, 79, 20);

		// draw player name
		for (int i = 0; i < playerNameChars.length; i++) {
			if (i != nameCursor) {
			GeopodMIDlet.letterFont.drawText(
				g, playerNameChars[i], 43 + i*10, 104, 20);
			}
		}

		g.drawImage(arrowUpImage, 44 + nameCursor*10, 98, 20);
		g.drawImage(arrowDownImage, 44 + nameCursor*10, 118, 20);
	}
	
	private void paintPlayerNameChar(Graphics g) {
		GeopodMIDlet.letterFont.drawText(
			g, playerNameChars[nameCursor], 43 + nameCursor*10, 104, 20);
	}
	
	/**
	 * Black box 110 by 70 at (33, 74) with a white frame 2 pixels inside it; the colour is left
	 * set to black.
	 */
	private static void paintPopupBox(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(33, 74, 110, 70);
		g.setColor(0xffffff);
		g.drawRect(35, 76, 105, 65);
		g.setColor(0x000000);
  }
	
  /**
   * Text is centred on x 88; two-line messages sit at 104 ± 7 (lineSpacing / 2 rounded down),
   * single lines at 104.
   */
  private void paintPopup(Graphics g) {
    paintPopupBox(g);
    switch (popupState) {
      case 0: 
	      GeopodMIDlet.letterFont.drawText(
	      	g, "RESET CAREER!", 88, 104-lineSpacing/2, 17);
        GeopodMIDlet.letterFont.drawText(
        	g, "ARE YOU SURE?", 88, 104+lineSpacing/2, 17);
        break;
      case 1: 
	      GeopodMIDlet.letterFont.drawText(
	      	g, "ITEM TOO", 88, 104-lineSpacing/2, 17);
        GeopodMIDlet.letterFont.drawText(
        	g, "EXPENSIVE", 88, 104+lineSpacing/2, 17);
        break;
      case 2:
        GeopodMIDlet.letterFont.drawText(
        	g, "ITEM BOUGHT", 88, 104, 17);
        break;
      case 3:
        GeopodMIDlet.letterFont.drawText(
        	g, "YOU ALREADY", 88, 104-lineSpacing/2, 17);
        GeopodMIDlet.letterFont.drawText(
        	g, "HAVE THIS ITEM", 88, 104+lineSpacing/2, 17);
        break;
    } 
  }

  /**
   * Jumps to the other end when selectedIndex is out of range; it corrects only one step past an
   * end, which is all one key press produces.
   */
  private void wrapMenuIndex(int len) {
    if (selectedIndex < 0) {
      selectedIndex = len - 1;
    } else if (selectedIndex > len - 1) {
      selectedIndex = 0;
    }
  }

  private void paintMainMenu(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "main menu", originX, titleY, 20);
    for (int i = 0; i < mainMenuItems.length; ++i) {
    
	    GeopodMIDlet.letterFont.drawText(
	    	g, mainMenuItems[i], menuX, menuY + i * lineSpacing, 20);
    }
  }
  
  private void paintShop(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "SHOP", menuX, titleY, 20);
  }
  
  /**
   * Per-frame view of item shopIndex: credits, price, description, picture and name between
   * arrows. Anchor 33 (HCENTER|BOTTOM) puts the picture's bottom centre at (88, 152).
   */
  private void paintShopItem(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(
    	g, "CREDITS "+midlet.score, originX, menuY, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, "PRICE "+shopPrices[shopIndex], originX, menuY+1*lineSpacing, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, shopDescriptions[shopIndex], originX, menuY+2*lineSpacing, 20);
    
    // A null slot makes this draw fail; the failure is caught so the rest of the shop still shows.
    try {
    	g.drawImage(podImages[shopIndex], 88, 152, 33);
    } catch (Exception e) {
    	// ignore
    }
    
    // Arrows and item name share the row menuY + 5 × 15 = 155.
    paintArrows(g, menuY+5*lineSpacing);
    GeopodMIDlet.letterFont.drawText(
    	g, shopNames[shopIndex], valueX, menuY+5*lineSpacing, 20);
  }
  
  private void paintNextRace(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "next race", originX, titleY, 20);
  	//div
  	GeopodMIDlet.letterFont.drawText(
    	g, "div", menuX, menuY, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, ""+midlet.league, menuX+45, menuY, 20);
  	//race
  	GeopodMIDlet.letterFont.drawText(
    	g, "race", menuX, menuY+lineSpacing, 20);
  	// The upcoming race is shown 1-based, while standings show racesRun as races already run.
  	GeopodMIDlet.letterFont.drawText(
    	g, midlet.racesRun+1+"/"+midlet.racesPerSeason, 
    	menuX+45, menuY+lineSpacing, 20);
	  //prize
  	GeopodMIDlet.letterFont.drawText(
    	g, "prize", menuX, menuY+2*lineSpacing, 20);
  	// Shows the first entry of the prize table.
  	GeopodMIDlet.letterFont.drawText(
    	g, ""+midlet.prizes[0], menuX+45, menuY+2*lineSpacing, 20);
  	//track
  	GeopodMIDlet.letterFont.drawText(
    	g, "track", menuX, menuY+3*lineSpacing, 20);
  	GeopodMIDlet.letterFont.drawText(
    	g, ""+trackNames[midlet.getGridSlot(1)], menuX+45, menuY+3*lineSpacing, 20);
  }
  
  /**
   * Lists credits and owned items, with right-hand values at anchor 24 (TOP|RIGHT) ending at x
   * 113. The pod is always shown; engine, boost and armour names appear only when their slot is
   * not -1, each slot holding a shop index looked up in shopNames.
   */
  private void paintGarage(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "garage", menuX, titleY, 20);
  	//credits
  	GeopodMIDlet.letterFont.drawText(
    	g, "credits", originX, menuY, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, ""+midlet.score, 113, menuY, 24);
  	//pod
  	GeopodMIDlet.letterFont.drawText(
    	g, "pod", originX, menuY+11, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, shopNames[midlet.podSlot], 113, menuY+11, 24);
    //engine
    GeopodMIDlet.letterFont.drawText(
    	g, "engine", originX, menuY+22, 20);
    if (midlet.engineSlot>-1)
    GeopodMIDlet.letterFont.drawText(
    	g, shopNames[midlet.engineSlot], menuX, menuY+33, 20);
    //boost
    GeopodMIDlet.letterFont.drawText(
    	g, "boost", originX, menuY+44, 20);
    if (midlet.boostSlot>-1)
    GeopodMIDlet.letterFont.drawText(
    	g, shopNames[midlet.boostSlot], menuX, menuY+55, 20);
    //armor
    GeopodMIDlet.letterFont.drawText(
    	g, "armor", originX, menuY+66, 20);
    if (midlet.armourSlot>-1)
    GeopodMIDlet.letterFont.drawText(
    	g, shopNames[midlet.armourSlot], menuX, menuY+77, 20);
  }
  
  /**
   * Draws credits page creditsPage, 0 to 8, using a local originX 6 pixels left of the field; each
   * page has a title and up to two label-and-name pairs on list rows 0 and 1 and rows 3 and 4.
   */
  private void paintCredits(Graphics g) {
  	int originX = this.originX-6;
  	if (creditsPage == 0) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "GEOPOD DC", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "PORTAL.EXAMPLE", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "WAP.PORTAL.EXAMPLE", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "VERSION 1.0", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "DEVELOPED BY", originX, menuY+5*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "NORTHPIXEL GAMES", originX, menuY+6*lineSpacing, 20);
    } else if (creditsPage == 1) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "NORTHPIXEL TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "PRODUCER", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "PAUL MARSH", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "LEAD DEVELOPER", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "OSCAR BELL", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 2) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "NORTHPIXEL TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "2ND DEVELOPER", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "HENRY STONE", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "3D ARTIST", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "SAM REED", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 3) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "NORTHPIXEL TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "2D ARTIST", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "NOAH PRICE", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "TESTING", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "LEO HART", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 4) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "NORTHPIXEL TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "MANAGEMENT", originX, menuY+0*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "MAX FORD", originX, menuY+1*lineSpacing, 20);
    } else if (creditsPage == 5) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "BLUEFORGE TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "EXEC. PRODUCER", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "ADAM CROSS", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "AD", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "IAN WOOD", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 6) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "BLUEFORGE TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "3D DESIGN", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "TOM BLAKE", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "MUSIC", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "ERIC LANE", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 7) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "BLUEFORGE TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "GRAPHICS", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "ADAM CROSS", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "DEVELOPER", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "DAN WEST", originX, menuY+4*lineSpacing, 20);
    } else if (creditsPage == 8) {
    	GeopodMIDlet.letterFont.drawText(
    		g, "BLUEFORGE TEAM:", originX, titleY, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "TESTING", originX, menuY+0*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "EMMA GRAY", originX, menuY+1*lineSpacing, 20);
    	GeopodMIDlet.letterFont.drawText(
    		g, "MANAGEMENT", originX, menuY+3*lineSpacing, 20);
      GeopodMIDlet.letterFont.drawText(
      	g, "CARL FROST", originX, menuY+4*lineSpacing, 20);
    }
  }
  
  /**
   * Shows division, races run and the four drivers in ranking order; ranking[i] is the driver
   * index for place i + 1, rows start at menuY + 3 × 15 = 125, and points are right-aligned at x
   * 154.
   */
  private void paintStandings(Graphics g) {
		GeopodMIDlet.letterFont.drawText(g, "standings", originX, titleY, 20);
  	//div
  	GeopodMIDlet.letterFont.drawText(
    	g, "division", originX, menuY, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, ""+midlet.league, menuX+65, menuY, 20);
  	//race
  	GeopodMIDlet.letterFont.drawText(
    	g, "races", originX, menuY+lineSpacing, 20);
  	GeopodMIDlet.letterFont.drawText(
    	g, midlet.racesRun+"/"+midlet.racesPerSeason, 
    	menuX+65, menuY+lineSpacing, 20);
    
    GeopodMIDlet.letterFont.drawText(
    	g, "driver", originX, menuY+2*lineSpacing, 20);
  	GeopodMIDlet.letterFont.drawText(
    	g, "credits", menuX+65, menuY+2*lineSpacing, 20);
    
    for (int i = 0; i < 4; ++i) {
    	int cursorY = menuY + (i+3) * lineSpacing;
    	// First place draws its number and name as two pieces, the name 7 pixels right of the 1;
    	// places 2 to 4 draw one joined string.
    	if (i == 0) {
    		GeopodMIDlet.letterFont.drawText(
    				g, "1", originX, cursorY, 20);
    		GeopodMIDlet.letterFont.drawText(
    				g, "."+midlet.drivers[midlet.ranking[i]].name, originX+7, cursorY, 20);
    	} else {
    		GeopodMIDlet.letterFont.drawText(
    				g, (i+1)+"."+midlet.drivers[midlet.ranking[i]].name, originX, cursorY, 20);	
    	}
    	GeopodMIDlet.letterFont.drawText(
    			g, ""+midlet.drivers[midlet.ranking[i]].points, 154, cursorY, 24);
    }
  }

  /**
   * Lays out seven 12-pixel rows: START, POD, TRACK and DIFFICULTY labels on rows 0, 1, 3 and 5,
   * leaving rows 2, 4 and 6 empty for the values paintSingleRaceOptions draws each frame.
   */
  private void paintSingleRace(Graphics g) {
    int menuCounter = 0;
    GeopodMIDlet.letterFont.drawText(
    	g, "single race", originX, titleY, 20);
    for (int i = 0; i < singleRaceItems.length+3; ++i) {
      if ((i==2)||(i==4)||(i==6)) {
      } else {
	      GeopodMIDlet.letterFont.drawText(
	      	g, singleRaceItems[menuCounter], menuX, menuY + i * 12, 20);
	      ++menuCounter;
      }
    }
  }

  /**
   * Rows 2, 4 and 6 show the selected pod, track and difficulty, each wrapped into range first so
   * left and right can step past either end: selectedPod -1 becomes 8, the last of the nine pods.
   * The other rows count entries 0 to 3, and the cursor goes on the one equal to selectedIndex,
   * which handleCommand uses to pick the value left and right change.
   */
  private void paintSingleRaceOptions(Graphics g) {
    int menuCounter = 0;

    wrapMenuIndex(singleRaceItems.length);
    for (int i = 0; i < singleRaceItems.length+3; ++i) {
      int cursorY = menuY + i * 12;
      
			if (i == 2) {
        if (midlet.selectedPod < 0) {
        	midlet.selectedPod = podNames.length - 1;
        } else if (midlet.selectedPod > podNames.length - 1) {
        	midlet.selectedPod = 0;
        }
        paintArrows(g, cursorY);
	      GeopodMIDlet.letterFont.drawText(
	      	g, podNames[midlet.selectedPod], valueX, cursorY, 20);
        
      } else if (i == 4) {
        if (midlet.selectedTrack < 0) {
        	midlet.selectedTrack = trackNames.length - 1;
        } else if (midlet.selectedTrack > trackNames.length - 1) {
        	midlet.selectedTrack = 0;
        }
        paintArrows(g, cursorY);
        GeopodMIDlet.letterFont.drawText(
        	g, trackNames[midlet.selectedTrack], valueX, cursorY, 20);
        
      } else if (i == 6) {
        if (midlet.selectedDifficulty < 0) {
        	midlet.selectedDifficulty = difficultyNames.length - 1;
        } else if (midlet.selectedDifficulty > difficultyNames.length - 1) {
        	midlet.selectedDifficulty = 0;
        }
        paintArrows(g, cursorY);
        GeopodMIDlet.letterFont.drawText(
        	g, difficultyNames[midlet.selectedDifficulty], valueX, cursorY, 20);
        
      } else {
        if (selectedIndex == menuCounter) {
          paintCursor(g, cursorY);
        }
        ++menuCounter;
      }
    }
  }

  private void paintCareer(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "career", originX, titleY, 20);
  	for (int i = 0; i < careerItems.length; ++i) {
      GeopodMIDlet.letterFont.drawText(
      	g, careerItems[i], menuX, menuY+i*lineSpacing, 20);
    }
  }

	/**
	 * Cursor image 6 pixels left of menuX and 2 pixels below the row top.
	 */
	private void paintCursor(Graphics g, int cursorY) {
	  g.drawImage(indexImage, menuX-6, cursorY+2, 20);
	}
	
	/**
	 * Left arrow just before valueX, right arrow at the fixed x 125, both 2 pixels below the row
	 * top.
	 */
	private void paintArrows(Graphics g, int cursorY) {
	  g.drawImage(arrowLeftImage, valueX-6, cursorY+2, 20);
	  g.drawImage(arrowRightImage, 125, cursorY+2, 20);
	}

  /**
   * Static lap record layout: the TRACK label at menuY and BEST LAP at menuY + 24; the track value
   * and the record are drawn per frame by paintTrackLapRecord. The pod and track are wrapped into
   * range here too, before any per-frame drawing.
   */
  private void paintLapRecords(Graphics g) {
  	GeopodMIDlet.letterFont.drawText(g, "lap records", originX, titleY, 20);
    GeopodMIDlet.letterFont.drawText(g, lapRecordItems[1], menuX, menuY+0, 20);

    if (midlet.selectedPod < 0) {
    	midlet.selectedPod = podNames.length - 1;
    } else if (midlet.selectedPod > podNames.length - 1) {
    	midlet.selectedPod = 0;
    }
    if (midlet.selectedTrack < 0) {
    	midlet.selectedTrack = trackNames.length - 1;
    } else if (midlet.selectedTrack > trackNames.length - 1) {
    	midlet.selectedTrack = 0;
    }

    GeopodMIDlet.letterFont.drawText(g, "BEST LAP", menuX, menuY+24, 20);
	}
  
  /**
   * Rows are 12 pixels apart: row 0 is the TRACK label with the cursor, row 1 the selected track
   * between arrows. handleCommand resets selectedIndex to 0 after every key on this screen, so the
   * cursor stays on row 0 and left and right always change the track.
   */
  private void paintTrackLapRecord(Graphics g) {
    int menuCounter = 0;
    wrapMenuIndex(lapRecordItems.length);
    for (int i = 0; i < lapRecordItems.length+2; ++i) {
    	int cursorY = menuY + i * 12;
      
			if (i == 1) {
        if (midlet.selectedTrack < 0) {
        	midlet.selectedTrack = trackNames.length - 1;
        } else if (midlet.selectedTrack > trackNames.length - 1) {
        	midlet.selectedTrack = 0;
        }
        paintArrows(g, cursorY);
	      GeopodMIDlet.letterFont.drawText(
	      	g, trackNames[midlet.selectedTrack], valueX, cursorY, 20);
        
      } else {
        if (selectedIndex == menuCounter) {
          paintCursor(g, cursorY);
        }
        ++menuCounter;
      }
    }
    if (midlet.selectedPod < 0) {
    	midlet.selectedPod = podNames.length - 1;
    } else if (midlet.selectedPod > podNames.length - 1) {
    	midlet.selectedPod = 0;
    }
    if (midlet.selectedTrack < 0) {
    	midlet.selectedTrack = trackNames.length - 1;
    } else if (midlet.selectedTrack > trackNames.length - 1) {
    	midlet.selectedTrack = 0;
    }
    // best recorded lap over all pods on the selected track
    long bestLap = 99999L; 
    int bestPod = 0;
    // A zero entry means no time stored and is skipped. With pod times 0, 5200 and 4800 on a
    // track, pod 2 and 4800 are shown; if no pod has a time, 99999 and the first pod are shown.
    for (int i = 0; i < 9; ++i) {
    	if ((midlet.highscores[i][midlet.selectedTrack]!=0)&&
    		(midlet.highscores[i][midlet.selectedTrack]<bestLap)) {
    		bestLap=midlet.highscores[i][midlet.selectedTrack];
    		bestPod=i;
    	}
    }

    GeopodMIDlet.letterFont.drawTime(g, bestLap, valueX, menuY+36, 20);
    GeopodMIDlet.letterFont.drawText(g, "POD", menuX, menuY+48, 20);
    GeopodMIDlet.letterFont.drawText(
    	g, ""+podNames[bestPod], valueX, menuY+60, 20);
  }

  /**
   * Static option labels on 12-pixel rows.
   */
  private void paintOptions(Graphics g) {
    int menuCounter = 0;
    GeopodMIDlet.letterFont.drawText(g, "options", originX, titleY, 20);
    
    for (int i = 0; i < optionItems.length; ++i) {
	      GeopodMIDlet.letterFont.drawText(
	      	g, optionItems[menuCounter], menuX, menuY + i * 12, 20);
	      ++menuCounter;
    }
  }

  /**
   * Per-frame: cursor on the selected row, and the VIBRA, SOUND and HUD rows redrawn with ON or
   * OFF appended from the midlet settings; the other three rows keep their plain buffered label.
   */
  private void paintOptionValues(Graphics g) {
    int menuCounter = 0;
    wrapMenuIndex(optionItems.length);

    for (int i = 0; i < optionItems.length; ++i) {
	      if (selectedIndex == menuCounter) {
	        paintCursor(g, menuY + i * 12);
	      }

				if (i == 0) {
					if (midlet.vibrationEnabled) {
						GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" ON", menuX, menuY + i * 12, 20);
	    		} else {
	    			GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" OFF", menuX, menuY + i * 12, 20);
	    		}
				} else if (i == 1) {
					if (midlet.soundEnabled) {
						GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" ON", menuX, menuY + i * 12, 20);
	    		} else {
	    			GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" OFF", menuX, menuY + i * 12, 20);
	    		}
				} else if (i == 2) {
					if (midlet.hudEnabled) {
						GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" ON", menuX, menuY + i * 12, 20);
	    		} else {
	    			GeopodMIDlet.letterFont.drawText(
			      	g, optionItems[menuCounter]+" OFF", menuX, menuY + i * 12, 20);
	    		}
	    	}
  
        ++menuCounter;
    }
  }

  /**
   * Drops the references to every image and to the name cells when a race is started, so their
   * memory can be reclaimed.
   */
  private void releaseImages() {
  	try {
    	for (byte i = 0; i < 15; ++i) {
    		try {
      		podImages[i]=null;
    		} catch (Exception e) {
    			
    		}
      }
      podImages = null;
      arrowLeftImage = null;
      arrowUpImage = null;
      arrowDownImage = null;
      arrowRightImage = null;
      indexImage = null;
      playerNameChars = null;
    } catch (Exception e) {
    	return;
    }
  }

  /**
   * Handles a key on the ordinary screens. Up and down move the list cursor or turn help and
   * credits pages, left and right change the focused value, select and the left soft key act on
   * the current entry, and the right soft key goes back one screen. Cases that change the screen
   * redraw the buffer; cursor moves do not, since the cursor is drawn per frame.
   */
  private void handleCommand(int c) {
    switch (c) {
      case -2: // down
      	if (creditsActive) {
      		// Credits pages wrap over 0 to 8 and are buffered, so the buffer is redrawn.
      		creditsPage++;
    			if (creditsPage>8)
    				creditsPage=0;
    			paintCurrentScreen(backGraphics);
      	} else if (helpActive) {
      		// Help pages wrap over 0 to 16; help is drawn per frame, so the buffer is left alone.
      		helpPage++;
    			if (helpPage>16)
    				helpPage=0;
      	} else {
	        // May leave the list range; paintMenu wraps it at the next paint.
	        selectedIndex++;
      	}
        break;
      case -1: // up
      	if (creditsActive) {
      		creditsPage--;
    			if (creditsPage<0)
    				creditsPage=8;
    			paintCurrentScreen(backGraphics);
      	} else if (helpActive) {
      		helpPage--;
    			if (helpPage<0)
    				helpPage=16;
      	} else {
	        selectedIndex--;
      	}
        break;
      case -3: // left
      	// On single race, selectedIndex 1, 2 and 3 are the POD, TRACK and DIFFICULTY entries; the
      	// values are wrapped into range when painted.
      	if (singleRaceActive) {
          if (selectedIndex == 1) {
            midlet.selectedPod--;
          } else if (selectedIndex == 2) {
            midlet.selectedTrack--;
          } else if (selectedIndex == 3) {
            midlet.selectedDifficulty--;
          } 
        }
        if (lapRecordsActive) {
          if (selectedIndex == 0) {
            midlet.selectedTrack--;
          }
        }
        // The shop index wraps at once, since paintShopItem uses it on the shop arrays without a
        // range check.
        if (shopActive) {
        	shopIndex--;
        	if (shopIndex<0) {
        		shopIndex=shopNames.length-1;
        	}
        }
        break;
      case -4: // right
      	if (singleRaceActive) {
          if (selectedIndex == 1) {
            midlet.selectedPod++;
          } else if (selectedIndex == 2) {
            midlet.selectedTrack++;
          } else if (selectedIndex == 3) {
            midlet.selectedDifficulty++;
          }
        }
        if (lapRecordsActive) {
           if (selectedIndex == 0) {
              midlet.selectedTrack++;
            }
         }
         if (shopActive) {
         	shopIndex++;
         	if (shopIndex>shopNames.length-1) {
        		shopIndex=0;
        	}
         }
        break;
      case -6: // left soft key
      // Select and the left soft key share this path; on single race and lap records they step the
      // focused value forward, as right does.
      case -5: // select
        if (singleRaceActive) {
          if (selectedIndex == 1) {
            midlet.selectedPod++;
          } else if (selectedIndex == 2) {
            midlet.selectedTrack++;
          } else if (selectedIndex == 3) {
            midlet.selectedDifficulty++;
          }
        }
        if (lapRecordsActive) {
          if (selectedIndex == 0) {
            midlet.selectedTrack++;
          }
        }
        // Main menu entries 0 to 4 open career, single race, options, lap records and help; the
        // cursor starts at the top of the new screen.
        if (mainMenuActive) {
          mainMenuActive = false;
          if (selectedIndex == 0) {
            careerActive = true;
          } if (selectedIndex == 1) {
            singleRaceActive = true;
          } if (selectedIndex == 2) {
            optionsActive = true;
          } if (selectedIndex == 3) {
          	lapRecordsActive = true;
          } if (selectedIndex == 4) {
          	helpActive = true;
          }
          selectedIndex = 0;      
        } else if (careerActive) {
           careerActive = false;
           if (selectedIndex == 0) {
           	nextRaceActive = true;
          } else if (selectedIndex == 1) {
            standingsActive = true;
          } else if (selectedIndex == 2) {
            garageActive = true;
          } else {
            careerActive = true;
          }
        } else {
          if (nextRaceActive) {
            // repaint followed by serviceRepaints paints the loading screen before the race is
            // started, so it shows while the race loads.
            loading = true;
            repaint();
            serviceRepaints();
            // racesRun is pre-incremented, so the race started is the one shown as "racesRun+1" on
            // the next-race screen.
            midlet.showNextRace(++midlet.racesRun);
            releaseImages();
            midlet = null;
            // Returning skips the buffer redraw below, which reads the midlet, and leaves
            // inputReady false, so keyPressed handles no further keys.
            return;
          }
          if (singleRaceActive && selectedIndex == 0) {
            // singleRaceMode tells the next GameCanvas2 to reopen the single race screen, as the
            // constructor checks.
            midlet.singleRaceMode = true;
            loading = true;
            repaint();
            serviceRepaints();
            midlet.showRace(midlet.selectedPod, midlet.selectedTrack, midlet.selectedDifficulty);
            releaseImages();
            midlet = null;
            return;
          }
          if (optionsActive) {
            // Option rows 0 to 5 are VIBRA, SOUND, HUD, PLAYER NAME, RESET CAREER and ABOUT; the
            // three toggles save the game at once.
            if (selectedIndex == 0) {
            	if (midlet.vibrationEnabled) {
            		midlet.vibrationEnabled = false;
  					  } else {
  					  	midlet.vibrationEnabled = true;
  					  	// A short vibration confirms that vibration was turned on.
  					  	midlet.vibrate(200);
  					  }
  					  midlet.saveGame();
            } else if (selectedIndex == 1) {
            	// Stops sound while it is still on, flips the setting, then plays sound 2 if it is
            	// now on.
            	if (midlet.soundEnabled) {
          			midlet.stopSound();
              }
            	if (midlet.soundEnabled) {
            		midlet.soundEnabled = false;
          	  } else {
          		  midlet.soundEnabled = true;
          	  }
            	if (midlet.soundEnabled) {
            		midlet.playSound(2);
            	}
            	midlet.saveGame();
            } else if (selectedIndex == 2) {
             midlet.hudEnabled=!midlet.hudEnabled;
            	midlet.saveGame();
            } else if (selectedIndex == 3) {
  						playerNameActive = true;
  						optionsActive = false;
  						loadPlayerName();
            } else if (selectedIndex == 4) {
  						// Opens the reset confirmation; handlePopupKey resets only on the left
  						// soft key.
  						popupState = 0;
            } else if (selectedIndex == 5) {
  						creditsActive = true;
  						optionsActive = false;
            }
          } else if (garageActive) {
    				garageActive = false;
    				shopActive = true;
          } else if (creditsActive) {
          	creditsPage++;
          	if (creditsPage>8)
          		creditsPage=0;
          } else if (helpActive) {
           	helpPage++;
          	if (helpPage>16)
          		helpPage=0;
          } else if (shopActive) {
    				// Checks run in order: too expensive first, then already owned in any slot,
    				// otherwise the purchase. With 250 credits, BLADE (index 1, price 200) is
    				// bought, leaving 50 credits and podSlot 1; trying it again then shows too
    				// expensive, since 50 is below 200.
    				if (midlet.score < shopPrices[shopIndex]) {
    					popupState=1;
    				} else if (midlet.podSlot == shopIndex) {
    					popupState=3;
    				} else if (midlet.boostSlot == shopIndex) {
    					popupState=3;
    				} else if (midlet.engineSlot == shopIndex) {
    					popupState=3;
    				} else if (midlet.armourSlot == shopIndex) {
    					popupState=3;
    				} else { 
    					popupState=2;
    					midlet.score-=shopPrices[shopIndex];
  	  				// Shop index ranges select the slot: 0-8 pods go to podSlot, 9-10 boosts to
  	  				// boostSlot, 11-12 engines to engineSlot, 13-14 armour to armourSlot. This
  	  				// must stay in step with shopNames and shopDescriptions.
  	  				if (shopIndex<9) {
  	  					midlet.podSlot = shopIndex;
  	  				} else if (shopIndex<11) {
  	  					midlet.boostSlot = shopIndex;
  	  				} else if (shopIndex<13) {
  	  					midlet.engineSlot = shopIndex;
  	  				} else if (shopIndex<15) {
  	  					midlet.armourSlot = shopIndex;
  	  				}
  	  				midlet.saveGame();
    				}
          }
        }
        // Redraws the buffer for whichever screen the select left active, including the screen
        // behind a newly opened popup.
        paintCurrentScreen(backGraphics);
        break;
      case -7: // right soft key
        // Back goes to the parent screen: single race, options, lap records and help return to the
        // main menu; standings, garage and next race return to career; shop to garage; credits to
        // options. On the main menu it quits.
        if (singleRaceActive) {
        	singleRaceActive = false;
        	mainMenuActive = true;
        } else if (careerActive) {
          careerActive = false;
          mainMenuActive = true;
        } else if (standingsActive){
        	standingsActive = false;
        	careerActive = true;
        } else if (optionsActive) {
          optionsActive = false;
          mainMenuActive = true;

        } else if (lapRecordsActive) {
        	lapRecordsActive = false;
        	mainMenuActive = true;
        } else if (garageActive) {
        	careerActive = true;
        	garageActive = false; 
        } else if (nextRaceActive) {
        	careerActive = true;
        	nextRaceActive = false; 
        } else if (helpActive) {
        	helpActive = false;
        	mainMenuActive = true;
        } else if (shopActive) {
        	shopActive = false;
        	garageActive = true;
        } else if (creditsActive) {
					creditsActive = false;
					optionsActive = true;
				} else if (mainMenuActive) {
        	midlet.quit();
        }
        selectedIndex = 0;
        paintCurrentScreen(backGraphics);
        break;
    }
    // Pins the lap records cursor to entry 0 after every key.
    if (lapRecordsActive) {
       selectedIndex = 0;
    }
    // Re-enables input for the next key press.
    inputReady = true;
  }

  /**
   * Only one key is handled at a time: inputReady is cleared here and set again by whichever
   * handler runs, then a repaint shows the result.
   */
  public final void keyPressed(int c) {
    if (!inputReady) return;
    inputReady = false;
    // After a career race any key dismisses the result. When racesRun equals racesPerSeason the
    // season has run its last race, so ranks are shifted and the turn is finished; otherwise play
    // returns to the career menu.
    if (midlet.prizesAwarded) {
    	standingsActive = false;
      // standingsActive is cleared first, so paintCurrentScreen falls through to the season result
      // before the midlet shifts the ranks and finishes the turn.
      if (midlet.racesRun==midlet.racesPerSeason) {
				paintCurrentScreen(backGraphics);
				midlet.shiftRanks();
				midlet.finishTurn();
  		} else {
    		midlet.prizesAwarded = false;
    		careerActive = true;
    		paintCurrentScreen(backGraphics);
    	}
      inputReady = true;
    	} else if (playerNameActive) {
    		handlePlayerNameKey(c);
    } else if (popupState > -1) {
      handlePopupKey(c);
    } else {
      handleCommand(c);
    }
    repaint();
  }
  
  /**
   * Left and right move the cursor over the nine cells, wrapping at the ends and redrawing the
   * buffer. Down and up step the character under the cursor forward or back through space, 0 to 9
   * and A to Z. The right soft key cancels, and the left soft key saves the name to driver 0 and
   * to the saved game.
   */
  private void handlePlayerNameKey(int c) { 
		int increment = 0;
    switch (c) {
    	case -2: // down
      	// Down moves forward through the characters, up backward.
      	increment++;
    		break;
      case -1: // up
      	increment--;
    		break;
    	case -4: // right
    		nameCursor++;
    		if (nameCursor < 0) {
    			nameCursor = playerNameChars.length - 1;
    		} else if (nameCursor > playerNameChars.length - 1) {
    			nameCursor = 0;
    		}
    		paintCurrentScreen(backGraphics);
    		break;
    	case -3: // left
    		nameCursor--;
    		if (nameCursor < 0) {
    			nameCursor = playerNameChars.length - 1;
    		} else if (nameCursor > playerNameChars.length - 1) {
    			nameCursor = 0;
    		}
    		paintCurrentScreen(backGraphics);
    		break;
    	case -7: // right soft key cancels editing
    		playerNameActive = false;
    		optionsActive = true;
    		paintCurrentScreen(backGraphics);
    		break;
  		case -6: // left soft key stores the name
  			if (playerNameActive) {
  				playerNameActive = false;
  					optionsActive = true;
  					playerName=getPlayerName();
						midlet.drivers[0].name=playerName;
						midlet.saveGame();
  					paintCurrentScreen(backGraphics);
    		}
        break;
    }
    
    // step the character under the cursor through space, digits and A-Z
    byte[] cha = playerNameChars[nameCursor].getBytes();
    // With increment 0, as for left, right and the soft keys, the character is written back
    // unchanged.
    cha[0]+=increment;

    // Skips the gaps between ASCII ranges: space is 32, digits 48 to 57, letters 65 to 90. A (65)
    // back gives 64, which jumps to 9 (57); 9 forward gives 58, which jumps to A; Z forward gives
    // 91, which wraps to space; space back gives 31, which wraps to Z; space forward gives 33,
    // which jumps to 0.
    if ((cha[0] < 32)&&(increment < 0)) {
    	cha[0] = 90;
    } else if ((cha[0] > 32)&&(cha[0] < 48)&&(increment < 0)) {
    	cha[0] = 32;
    } else if ((cha[0] > 32)&&(cha[0] < 48)&&(increment > 0)) {
    	cha[0] = 48;
    } else if ((cha[0] > 57)&&(cha[0] < 65)&&(increment < 0)) {
    	cha[0] = 57;
    } else if ((cha[0] > 57)&&(cha[0] < 65)&&(increment > 0)) {
    	cha[0] = 65;
    } else if ((cha[0] > 90)&&(cha[0] > 0)) {
    	cha[0] = 32;
    }

  	playerNameChars[nameCursor]=new String(cha);
		inputReady = true;

  }
	
	/**
	 * Joins all nine cells, trailing spaces included, so the saved name is always nine characters
	 * long.
	 */
	private String getPlayerName () {
		String temp = "";
		for (int i = 0; i < playerNameChars.length; i++) {
			temp=temp+playerNameChars[i];
		}
		return temp;
	}
  
  /**
   * Any key closes the popup, but only the left soft key on the reset confirmation resets the
   * game; the buffer is then redrawn without the popup.
   */
  private void handlePopupKey(int c) {
    switch(c) {
      case -6: // left soft key confirms the reset
        if (popupState == 0) {
        	midlet.resetGame();
      	}
      	break;
    }
    popupState = -1;
    paintCurrentScreen(backGraphics);
    inputReady = true;
  }
  
  /**
   * Labels sit in the bottom corners: the left one aligned left at x 1, the right one aligned
   * right at x 175, with both bottoms at y 207.
   */
  private void paintSoftKeys(Graphics g) {
    GeopodMIDlet.letterFont.drawText(
    	g, getSoftKeyLabel(true), 1, 207, Graphics.LEFT|Graphics.BOTTOM);
    GeopodMIDlet.letterFont.drawText(g, 
    	getSoftKeyLabel(false), 175, 207, Graphics.RIGHT|Graphics.BOTTOM);
  }
  
  /**
   * Chooses each label by the same screen priority the key handlers use. The left label is blank
   * on standings, and the right one is blank while a race result is shown, since any key continues
   * from there.
   */
  private String getSoftKeyLabel(boolean leftKey) {
    if (leftKey) {
    	if (popupState == 0) {
    		return "YES";
    	}
    	if (shopActive) {
    		return "BUY";
    	}
      if ((nextRaceActive)||(midlet.prizesAwarded)) {
        return "CONTINUE";
      }
     	if (standingsActive) {
        return " ";
      }else if (garageActive) {
      	return "SHOP";
      } else if (playerNameActive) {
         return "OK";
      } else if (creditsActive) {
      	return "MORE";
      } else if (helpActive) {
      	return "MORE";
      } else {
        return "SELECT";
      }
    }
    if (midlet.prizesAwarded) {
      return  " ";
    }
    // right key
    if (popupState == 0) {
        return "NO";
    } else if (mainMenuActive) {
      return "QUIT";
    } else if (playerNameActive) {
      return "CANCEL";
    }	
    return "BACK";
  }
	
}
