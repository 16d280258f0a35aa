/*
 * Runs one race of a 3D hover-pod game on an M3G World. initRace loads a track file, four pod
 * models, shadows and boost pickups, then starts a maximum-priority thread whose run loop does
 * each frame's work until running turns false. Each frame reads the keys, checks every pod against
 * the track edge, moves the player and three computer pods toward the checkpoint groups, counts
 * laps, resolves contacts, places a chase camera, renders the world and draws the 2D HUD,
 * countdown, pause menu or results over it. The racers and carGroups arrays are indexed in step,
 * with slot 0 the player, and finishOrder collects pod ids for the results and prizes. keyPressed
 * and hideNotify set the paused, quitRequested and running flags the loop reads, and when the loop
 * ends dispose strips images, appearances and some vertex arrays from the scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class RaceCanvas extends GameCanvas implements Runnable {
	/**
	 * Starts at 304 rows, the same height as the 240-by-304 clip set in run; it is the height of
	 * the 3D viewport and the centre line for several HUD images.
	 */
	private int screenHeight = 208 + 96;
	private int screenWidth = 240;
	private final String[] placeNames = new String[]{"1ST", "2ND", "3RD", "4TH"};
	/**
	 * Ring of past camera samples, each holding x, y, z and heading; updateCamera cycles through
	 * rows 0 to 4 only.
	 */
	private float[][] cameraHistory = new float[11][4];
	private float trackWidth = 0.0F;
	/**
	 * Heading used at the previous camera update, so updateCamera can scroll the background by the
	 * change since then.
	 */
	private int lastAngle = 0;
	private int gameMode;
	private boolean hasHud = true;
	private boolean animating = true;
	private boolean pauseMenuShown;
	private int trackIndex = 0;
	private int historyIndex = 0;
	/**
	 * Divides turnRate to give the per-frame step that eases steerAngle back to zero once no
	 * steering key is held.
	 */
	private float deceleration = 3.6F;
	/**
	 * Stays 0 until the player first crosses the finish line; keyPressed shifts it forward by the
	 * pause length on resume.
	 */
	private long raceStartTime = 0L;
	/**
	 * Row of shortcutTable used for hint arrows; -1 turns hints off, and loadTrack sets it to the
	 * track index.
	 */
	private int shortcutTrack = -1;
	/**
	 * Row of trackCheckCounts, set to 1 only for track 3.
	 */
	private int trackVariant = 0;
	/**
	 * Inclusive range of previousWaypoint values over which updateShadows hides the pod shadows; a
	 * first entry of 0 turns the check off. Only track 5 sets it, to 12 through 17.
	 */
	private int[] hiddenShadowRange = new int[2];
	/**
	 * Per-checkpoint counts, one row per variant; each count adds 16/3 units to the checkpoint
	 * reach radius and to the off-track limit. Both rows start at zero.
	 */
	private int[][] trackCheckCounts = new int[][]{new int[32], new int[32]};
	// hint arrow per track and checkpoint: 0 and 1 select the arrow image, 2 shows none
	private int[][] shortcutTable = new int[][]{
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{2, 2, 2, 2, 0, 2, 1, 2, 1, 2, 1, 2, 0, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{0, 1, 2, 1, 2, 1, 0, 1, 2, 1, 2, 1, 0, 1, 2, 1, 2, 1, 0, 1, 2, 1, 2, 1, 0, 2, 2, 2, 2, 2, 2, 2},
			{2, 2, 0, 2, 2, 0, 2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{2, 0, 2, 2, 2, 2, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
	/**
	 * Frames left in the start countdown; drawCountdown lowers it once per frame, and input and
	 * opponent steering wait until it is 0.
	 */
	private int countdown = 45;
	/**
	 * Number of checkpoints on the loaded track, taken from column 5 of landmarkIndices.
	 */
	private int checkpointCount = 0;
	/**
	 * Holds the pod id of each opponent in finishing order, where 0 marks the player's place
	 * and -1 marks a place not yet taken.
	 */
	private int[] finishOrder = new int[]{-1, -1, -1, -1};
	/**
	 * When the current pause began; resuming adds the pause length to the lap and race clocks.
	 */
	private long pauseStartTime = 0L;
	/**
	 * Base time for world.animate, set when the game thread starts.
	 */
	private long startTime = 0L;
	/**
	 * Start of the current lap, 0 until the first finish-line crossing; the HUD lap clock is
	 * measured from it.
	 */
	private long lapTimerStart = 0L;
	/**
	 * Index 0 holds the best lap, indexes 1 to 3 the time of each lap.
	 */
	private long[] lapTimes = new long[4];
	private Image minimapImage;
	/**
	 * When true, updateCamera refills its history with the current sample so the camera does not
	 * swing in from an old position; set again after each respawn of the player.
	 */
	private boolean resetHistory = true;
	/**
	 * While false, updateCamera leaves the camera where it is and only re-aims it, as during a
	 * fall or after the finish.
	 */
	private boolean cameraFollows = true;
	/**
	 * Key handling is ignored until startGame sets this, and again once the results are left.
	 */
	private boolean inputEnabled = false;
	/**
	 * Loop condition of run; when it turns false the loop ends and dispose runs on the game
	 * thread.
	 */
	private boolean running = true;
	private boolean paused = false;
	/**
	 * Written by key events and by the loop, read by the game thread; when set, renderFrame shows
	 * the results instead of the race.
	 */
	private volatile boolean quitRequested = false;
	/**
	 * While true, run applies forward throttle each frame until the boost ends; any throttle key
	 * clears it.
	 */
	private boolean boosting = false;
	/**
	 * Slot 0 is the player, slots 1 to 3 the computer pods; carGroups, shadows and flareSprites
	 * use the same slots.
	 */
	private Car[] racers = new Car[4];
	private Group[] carGroups = new Group[4];
	/**
	 * Checkpoint groups in racing order; only the first checkpointCount entries are filled.
	 */
	private Group[] checkpoints = new Group[32];
	/**
	 * Groups used as random spots for the boost pickups.
	 */
	private Group[] markers = new Group[8];
	/**
	 * The two ends of the finish line; distanceToFinishLine measures against the line through
	 * them.
	 */
	private Group[] finishMarkers = new Group[2];
	/**
	 * Groups whose positions get a flare sprite and are projected for the lens flare; the first
	 * sunCount entries are filled.
	 */
	private Group[] sunGroups = new Group[8];
	private int sunCount = 0;
	private Group startGate = null;
	private Sprite3D[] shadows = new Sprite3D[4];
	private Sprite3D[] flareSprites = new Sprite3D[4];
	private Sprite3D[] boostPickups = new Sprite3D[3];
	/**
	 * Last sprite made by addFlare, which the caller then moves onto a sun position.
	 */
	private Sprite3D tempSprite;
	/**
	 * Mesh found by loadTrack from column 1 of landmarkIndices; initRace detaches it and drops the
	 * reference.
	 */
	private Mesh trackMesh;
	private GeopodMIDlet midlet;
	private Graphics3D graphics3D;
	private World world;
	private Camera camera;
	private Background background = null;
	private boolean reverseTrack = false;
	/**
	 * Hint arrow chosen from shortcutTable, or -1 for none; updateLapProgress sets and clears it.
	 */
	private int hintIndex = -1;
	/**
	 * Current steering value, set to plus or minus turnRate while a direction key is held and
	 * eased to zero after release.
	 */
	private float steerAngle = 0.0F;
	private int selectedPod;
	private int selectedTrack;
	/**
	 * 0 makes the camera use the delayed heading from its history, any other value the pod's
	 * current heading.
	 */
	private int cameraMode = 0;
	/**
	 * Pitch in degrees applied around the camera's X axis after the heading rotation.
	 */
	private int cameraPitch = -14;
	private boolean steerLocked = false;
	private boolean crashed = false;
	/**
	 * Vertical background offset, grown by renderFrame during a fall and set back to 0 on respawn.
	 */
	private int backdropScroll = 0;
	private boolean raceFinished = false;
	private long[] debugValues = new long[10];
	private long finishTime = 0L;
	/**
	 * Time of the last boost pickup; the energy flash blinks for 3 seconds after it.
	 */
	private long flashTime = 0L;
	/**
	 * Height added above the trailing point when placing the follow camera.
	 */
	private float cameraHeight = 2.8F;
	/**
	 * Far plane for the perspective set in initRace; loadTrack changes it for tracks 0 and 1.
	 */
	private float farClip = 200.0F;
	private float nearClip = 1.0F;
	/**
	 * Backdrop drawn into the frame before each 3D render.
	 */
	private RotatingBand backdropLayer;

	/**
	 * Passing true to GameCanvas suppresses key events for game-action keys, so driving is read
	 * through getKeyStates in handleInput while keyPressed handles keys such as -6 and -7.
	 */
	public RaceCanvas(GeopodMIDlet midlet) {
		super(true);
		this.midlet = midlet;
		GeopodMIDlet.menuActive = false;
	}

	/**
	 * Called by the platform when the canvas is hidden; it pauses the race the same way the pause
	 * key does, and does nothing once running is false.
	 */
	public final void hideNotify() {
		if(!this.running)return;
		if(this.midlet!=null){this.midlet.stopSound();}
		this.paused = true;
		// Clearing pauseMenuShown makes drawPauseMenu draw the menu once on the next frame.
		this.pauseMenuShown = false;
		this.pauseStartTime = System.currentTimeMillis();
	}

	/**
	 * Must be the last step of race setup: the thread it starts calls run, which uses the world,
	 * camera and racers at once.
	 */
	private void startGame() {
		this.running = true;
		this.startTime = System.currentTimeMillis();
		this.inputEnabled = true;
		this.setFullScreenMode(true);
		Thread gameThread = new Thread(this);
		gameThread.setPriority(Thread.MAX_PRIORITY);
		gameThread.start();
	}

	/**
	 * Sets up a race. The first two parameters select the player's pod and the track, and the
	 * third sets the mode, with -1 meaning that grid already holds the opponent pods and the
	 * stored slot bonuses apply. For any other mode, grid is overwritten with fixed opponents, so
	 * the array needs at least four entries.
	 */
	public final void initRace(int pod, int track, int mode, int[] grid) {
		this.selectedPod = pod;
		this.selectedTrack = track;
		// The HUD follows its option, so with the HUD off the 3D viewport fills only the
		// upper 208 rows.
		this.hasHud = this.midlet.hudEnabled;
		if(!this.hasHud) {
			this.screenHeight = 208;
		}

		this.gameMode = mode;
		if(mode != -1) {
			// opponent pods for each selectable pod
			int[][] opponents = new int[][]{{1, 2, 3}, {0, 2, 3}, {0, 1, 3}, {2, 4, 5}, {3, 5, 6}, {3, 4, 6}, {5, 7, 8}, {5, 6, 8}, {5, 6, 7}};

			for(byte index = 0; index < 3; ++index) {
				// Pod ids are stored one-based, so that 0 can stand for the player in grid[0].
				grid[index + 1] = opponents[pod][index] + 1;
			}

			// With the player placed at grid[0], the loop below sets playerSlot to 0 and copies
			// grid[1] to grid[3] into slots 1 to 3.
			grid[0] = 0;
		}

		// All four Car objects must exist before loadTrack, which tunes the opponents and sets
		// every start position.
		for(byte index = 0; index < 4; ++index) {
			this.racers[index] = new Car();
		}

		// If no 0 appears in grid[0] to grid[2], playerSlot stays 3: for grid {5,7,9,0}, slots 1
		// to 3 get 5, 7 and 9 and the player starts from the last grid spot.
		int offset = 1;
		byte playerSlot = 3;

		// This walks the grid entries into opponent slots 1 to 3, skipping the single 0 entry that
		// marks the player's grid position. For example, if grid is {5,0,7,9}, slot 1 gets 5, the
		// 0 sets offset to 0 and re-runs slot 1 after it, and playerSlot becomes 0.
		for(byte slot = 1; slot < 4; ++slot) {
			if(grid[slot - offset] != 0) {
				this.racers[slot].podId = grid[slot - offset];
			} else {
				offset = 0;
				playerSlot = (byte)(--slot - offset);
			}
		}

		Runtime.getRuntime().gc();
		// loadTrack creates world and camera and places every pod, so everything below depends on
		// it having run.
		this.loadTrack(track, playerSlot);
		// The mesh loadTrack found from column 1 of landmarkIndices is detached from the world, if
		// it is a direct child, and the reference is dropped.
		this.world.removeChild(this.trackMesh);
		this.trackMesh = null;
		// On track 1 object 104, which loadTrack made alpha blended, gets layer -63, the lowest
		// M3G layer, so it is rendered before meshes on higher layers.
		if(this.trackIndex == 1) {
			((Mesh)this.world.find(104)).getAppearance(0).setLayer(-63);
		}

		Runtime.getRuntime().gc();
		// Slot 0 loads the environment-mapped model set; the player's group gets its position each
		// frame in updatePlayerCar.
		this.carGroups[0] = this.loadCarModel(pod, 0);
		this.world.addChild(this.carGroups[0]);

		for(byte index = 1; index < 4; ++index) {
			// The stored podId is one-based, so it is converted back to a zero-based model
			// index here.
			this.carGroups[index] = this.loadCarModel(this.racers[index].podId - 1, index);
			this.world.addChild(this.carGroups[index]);
			// Opponent groups start on their grid spots now, before the first update moves them.
			this.carGroups[index].setTranslation(this.racers[index].position[0], this.racers[index].position[1], this.racers[index].position[2]);
			this.racers[index].boosting = true;
			this.racers[index].setBoostFactor(mode);
		}

		// The player's level is pod - 1 before levelUp, so the first pod enters levelUp with -1.
		this.racers[0].level = pod - 1;
		this.racers[0].levelUp();
		this.racers[0].hoverHeight = 4.0F;
		// Reverse tracks (1, 3 and 5) add 1 to the player's turnRate and take 10 from topSpeed.
		if(this.reverseTrack) {
			this.racers[0].turnRate += 1;
			this.racers[0].topSpeed -= 10;
		}

		this.debugValues[2] = Runtime.getRuntime().freeMemory();
		// Per-slot tuning applies only in the -1 mode. Each stored slot value is taken relative to
		// a midpoint: for example, engineSlot 10 gives topSpeed +6, and armourSlot 13 adds 50
		// to both the energy base and the gain.
		if(mode == -1) {
			// A slot of -1 skips its adjustment; engineSlot 8, boostSlot 10 and armourSlot 12
			// leave the values unchanged.
			if(this.midlet.engineSlot != -1) {
				this.racers[0].topSpeed += (this.midlet.engineSlot - 8) * 3;
			}

			if(this.midlet.boostSlot != -1) {
				this.racers[0].accelRate += this.midlet.boostSlot - 10;
			}

			if(this.midlet.armourSlot != -1) {
				this.racers[0].energyBase += (this.midlet.armourSlot - 12) * 50;
				this.racers[0].energyGain += (this.midlet.armourSlot - 12) * 50;
			}
		}

		// The aspect ratio follows the viewport height: 240/304 is about 0.79 with the HUD on,
		// 240/208 about 1.15 with it off. nearClip and farClip were set by loadTrack.
		float aspect = (float)this.screenWidth / (float)this.screenHeight;
		this.camera.setPerspective(60.0F, aspect, this.nearClip, this.farClip);
		Runtime.getRuntime().gc();
		// Shadows and pickups are added only now, after the world and boost markers exist.
		this.createShadows();
		this.placeBoostPickups();
		Runtime.getRuntime().gc();
		this.startGame();
	}

	/**
	 * Opponent levels are fixed at 0 to 2 by slot, whichever pods were chosen. In the -1 mode the
	 * player's league pod shifts their top speed by 3 either way.
	 */
	private void resetOpponents() {
		for(byte index = 1; index < 4; ++index) {
			this.racers[index].level = index - 1;
			this.racers[index].levelUp();
			this.racers[index].hoverHeight = 4.0F;
			if(this.gameMode == -1) {
				if(this.midlet.league == 3) {
					this.racers[index].topSpeed -= 3;
				} else if(this.midlet.league == 1) {
					this.racers[index].topSpeed += 3;
				}
			}

			// Opponents get twice the player's turnRate bonus on reverse tracks, with the same 10
			// topSpeed cut.
			if(this.reverseTrack) {
				this.racers[index].turnRate += 2;
				this.racers[index].topSpeed -= 10;
			}
		}

	}

	/**
	 * Loads the track world and sets each per-track value: clip distance, transparency, suns,
	 * backdrop, checkpoints, boost markers, finish line and each pod's start spot and heading.
	 * Scene objects are found by user id, so the ids here must match the track files.
	 */
	private void loadTrack(int track, byte playerSlot) {
		String[] trackFiles = new String[]{"geon/Geon_nokia_6630_16.m3g", "perplex/perplex_6630_12.m3g", "rna/rna_6630_16.m3g", "the_X/the_X_6630_14.m3g", "rna_2/rna2_6630_11.m3g", "perplex_2/perplex2_6630_14.m3g"};
		this.trackIndex = track;
		// Tracks 1 and 5 widen both the checkpoint reach radius and the off-track limit by half a
		// unit.
		if(track == 1 || track == 5) {
			this.trackWidth = 0.5F;
		}

		// Tracks 4 and 5 reuse the minimap images of tracks 2 and 1.
		String[] minimapNames = new String[]{"geon", "perplex", "rna", "the_x", "rna", "perplex"};
		this.minimapImage = GeopodMIDlet.loadImage("/2d_images/minimap/" + minimapNames[track] + ".png");
		if(track == 1 || track == 3 || track == 5) {
			this.reverseTrack = true;
		}

		this.shortcutTrack = track;
		if(track == 3) {
			this.trackVariant = 1;
		}

		// Per track: column 0 is the user id of the first checkpoint, 1 the track mesh, 2 the
		// Background, 3 the first start marker, 5 the checkpoint count, 6 the first finish marker,
		// 7 the first boost marker and 8 the start gate. Ids within a series step by 2.
		int[][] landmarkIndices = new int[][]{{96, 187, 199, 138, 0, 21, 152, 156, 172}, {41, 143, 177, 15, 0, 27, 11, 23, 39}, {50, 136, 170, 4, 0, 27, 18, 22, 38}, {108, 187, 199, 94, 0, 24, 156, 160, 176}, {18, 184, 196, 4, 0, 23, 64, 68, 84}, {41, 191, 203, 14, 0, 29, 10, 22, 38}};
		this.checkpointCount = landmarkIndices[track][5];

		try {
			// Only the first loaded root is used, and it must be the World; on failure the MIDlet
			// is asked to quit.
			this.world = (World)Loader.load("/tracks/" + trackFiles[track])[0];

			for(int childIndex = 0; childIndex < this.world.getChildCount(); ++childIndex) {
				// Each top-level child is passed to Car.stripAppearance with true, while pod parts
				// later get false.
				Car.stripAppearance(this.world.getChild(childIndex), true);
			}
		} catch (Exception ex) {
			System.out.println(ex + " m3g file not found " + "/tracks/" + trackFiles[track]);
			this.midlet.quit();
		}

		// Opponents are tuned here because reverseTrack has just been set and the Car objects
		// already exist.
		this.resetOpponents();
		String backdropPath = null;
		// These two ints go only to the RotatingBand constructor and are set per track below.
		int tintColor = 0;
		int secondaryTint = 0;
		if(track == 0) {
			backdropPath = "/tracks/geon/geon.png";
			tintColor = -16772060;
			secondaryTint = -12486214;
			// farClip must be set here, before initRace builds the perspective from it.
			this.farClip = 290.0F;
			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);
			// These keyframe sequences loop, so world.animate in renderWorld keeps replaying them
			// for the whole race.
			KeyframeSequence sequence = (KeyframeSequence)this.world.find(37);
			sequence.setRepeatMode(KeyframeSequence.LOOP);
			sequence = (KeyframeSequence)this.world.find(40);
			sequence.setRepeatMode(KeyframeSequence.LOOP);
			sequence = (KeyframeSequence)this.world.find(42);
			sequence.setRepeatMode(KeyframeSequence.LOOP);
			// Two suns, at user ids 174 and 176, each get a flare sprite at the sun's translation.
			this.sunCount = 2;

			for(byte sunIndex = 0; sunIndex < this.sunCount; ++sunIndex) {
				float[] sunTranslation = new float[3];
				this.addFlare("/2d_images/gpdflare.png");
				this.sunGroups[sunIndex] = (Group)this.world.find(174 + sunIndex * 2);
				this.sunGroups[sunIndex].getTranslation(sunTranslation);
				this.tempSprite.setTranslation(sunTranslation[0], sunTranslation[1], sunTranslation[2]);
			}
			// These objects get alpha blending with depth writes kept on.
			int[] additive = new int[]{66, 77, 94};

			for(byte index = 0; index < additive.length; ++index) {
				Object3D object = this.world.find(additive[index]);
				configureTransparency(object, true);
			}
		} else if(track == 1) {
			backdropPath = "/tracks/perplex/plex.png";
			tintColor = -5266604;
			secondaryTint = -9004087;
			this.farClip = 240.0F;
			Object3D object = this.world.find(104);
			configureTransparency(object, true);
			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);

		} else if(track == 2) {
			backdropPath = "/tracks/rna/rna.png";
			tintColor = -16777216;
			secondaryTint = -15990511;
			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);
			// Five suns, at user ids 40, 42, 44, 46 and 48, each get a flare sprite.
			this.sunCount = 5;

			for(byte sunIndex = 0; sunIndex < this.sunCount; ++sunIndex) {
				float[] sunTranslation = new float[3];
				this.addFlare("/2d_images/gpdflareyellow.png");
				this.sunGroups[sunIndex] = (Group)this.world.find(40 + sunIndex * 2);
				this.sunGroups[sunIndex].getTranslation(sunTranslation);
				this.tempSprite.setTranslation(sunTranslation[0], sunTranslation[1], sunTranslation[2]);
			}
		} else if(track == 3) {
			backdropPath = "/tracks/the_X/thex.png";
			tintColor = -16777216;
			secondaryTint = -16777194;
			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);
			int[] additive = new int[]{92, 81};

			for(byte index = 0; index < additive.length; ++index) {
				Object3D object = this.world.find(additive[index]);
				configureTransparency(object, true);
			}
		} else if(track == 4) {
			backdropPath = "/tracks/rna_2/rna2.png";
			tintColor = -3302054;
			secondaryTint = -1581881;
			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);
			int[] additive = new int[]{129, 173};

			for(byte index = 0; index < additive.length; ++index) {
				Object3D object = this.world.find(additive[index]);
				configureTransparency(object, true);
			}
		} else if(track == 5) {
			backdropPath = "/tracks/perplex_2/plex2.png";
			tintColor = -11643568;
			secondaryTint = -5514244;
			this.hiddenShadowRange[0] = 12;
			this.hiddenShadowRange[1] = 17;
			int[] additive = new int[]{130, 158};

			for(byte index = 0; index < additive.length; ++index) {
				Object3D object = this.world.find(additive[index]);
				configureTransparency(object, true);
			}

			this.trackMesh = (Mesh)this.world.find(landmarkIndices[track][1]);
		}

		try {
			// If the backdrop cannot be built, the MIDlet is asked to quit, as when the track
			// fails to load.
			this.backdropLayer = new RotatingBand(backdropPath, 2, 0, 20, secondaryTint, tintColor);
		} catch (Exception ex) {
			System.out.println(ex + " unable to load backdrop: " + trackFiles[track]);
			this.midlet.quit();
		}

		// With colour clearing off and no image, this Background does not paint over the backdrop
		// that renderWorld draws before the 3D pass; updateCamera still moves its crop rectangle.
		this.background = (Background)this.world.find(landmarkIndices[track][2]);
		this.background.setImageMode(Background.REPEAT, Background.BORDER);
		this.background.setColor(0);
		this.background.setColorClearEnable(false);
		this.background.setImage(null);
		this.startGate = (Group)this.world.find(landmarkIndices[track][8]);

		// Eight boost markers at ids base, base + 2 up to base + 14; on track 0, base 156 gives
		// 156 to 170.
		for(byte index = 0; index < 8; ++index) {
			this.markers[index] = (Group)this.world.find(index * 2 + landmarkIndices[track][7]);
		}

		// Tracks 4 and 5 store checkpoints in reverse id order. On track 4, with 23 checkpoints
		// from id 18, checkpoints[0] is id 62 and checkpoints[22] is id 18.
		if(track == 4 || track == 5) {
			for(byte index = (byte)(this.checkpointCount - 1); index >= 0; --index) {
				this.checkpoints[this.checkpointCount - 1 - index] = (Group)this.world.find(index * 2 + landmarkIndices[track][0]);
			}
		} else {
			for(byte index = 0; index < this.checkpointCount; ++index) {
				this.checkpoints[index] = (Group)this.world.find(index * 2 + landmarkIndices[track][0]);
			}
		}

		this.finishMarkers[0] = (Group)this.world.find(landmarkIndices[track][6]);
		this.finishMarkers[1] = (Group)this.world.find(landmarkIndices[track][6] + 2);
		float[] startTranslation = new float[3];
		Group startMarker;
		// Grid slot p uses start marker id base + 2 * (3 - p), so slot 0 takes base + 6 and slot 3
		// takes base.
		startMarker = (Group)this.world.find(landmarkIndices[track][3] + 2 * (3 - playerSlot));
		startMarker.getTranslation(startTranslation);
		// The z coordinate is raised by hoverHeight, and the same offset is used everywhere a
		// checkpoint becomes a target height.
		this.racers[0].setPosition(startTranslation[0], startTranslation[1], startTranslation[2] + this.racers[0].hoverHeight);

		// Opponents fill the grid slots other than playerSlot. With playerSlot 1, racer 1 takes
		// slot 0; at racer 2 the slot equals playerSlot, so offset becomes 0 and id 2 is repeated,
		// taking slot 2, and racer 3 takes slot 3.
		byte offset = 1;

		for(byte id = 1; id < 4; ++id) {
			if(id - offset != playerSlot) {
				startMarker = (Group)this.world.find(landmarkIndices[track][3] + (3 - (id - offset)) * 2);
				startMarker.getTranslation(startTranslation);
				this.racers[id].setPosition(startTranslation[0], startTranslation[1], startTranslation[2] + this.racers[id].hoverHeight);
			} else {
				offset = 0;
				--id;
			}
		}

		for(byte index = 0; index < 4; ++index) {
			// Every pod is given the checkpoint count through setTrackLength.
			this.racers[index].setTrackLength(landmarkIndices[track][5]);
		}

		// All four pods start steered toward the first checkpoint.
		this.checkpoints[0].getTranslation(startTranslation);

		for(byte index = 0; index < 4; ++index) {
			this.racers[index].steerToward(startTranslation[0], startTranslation[1]);
		}

		// initRace sets this camera's perspective right after loadTrack returns.
		this.camera = this.world.getActiveCamera();
	}

	/**
	 * Recursively gives each mesh under object alpha blending and replace texturing, and creates
	 * the appearance or compositing mode where it is missing. Any error while walking the
	 * references ends the walk without reporting it.
	 */
	private static void configureTransparency(Object3D object, boolean depthWrite) {
		Object3D[] children;
		int childCount;
		if(object instanceof Mesh) {
			Mesh mesh = (Mesh)object;
			Appearance appearance;
			// A missing appearance is created and set, so every mesh reached ends with one.
			if((appearance = mesh.getAppearance(0)) == null) {
				appearance = new Appearance();
				mesh.setAppearance(0, appearance);
			}

			CompositingMode compositingMode;
			// A new CompositingMode is attached only at setCompositingMode below, after its
			// blending is set.
			if((compositingMode = appearance.getCompositingMode()) == null) {
				compositingMode = new CompositingMode();
			}

			compositingMode.setBlending(CompositingMode.ALPHA);
			compositingMode.setDepthWriteEnable(depthWrite);
			Texture2D texture;
			// FUNC_REPLACE makes the texel colour replace the lit colour instead of blending with
			// it.
			if((texture = appearance.getTexture(0)) != null) {
				texture.setBlending(Texture2D.FUNC_REPLACE);
			}

			appearance.setCompositingMode(compositingMode);
			mesh.setAppearance(0, appearance);
		}

		try {
			// getReferences with null returns the count only; the second call fills the array. The
			// walk follows every referenced object, not just child nodes, so meshes under groups
			// are reached.
			if((childCount = object.getReferences(null)) > 0) {
				children = new Object3D[childCount];
				object.getReferences(children);

				for(int index = 0; index < childCount; ++index) {
					if(children[index] != null) {
						configureTransparency(children[index], depthWrite);
					}
				}
			}
		} catch (Throwable ex) {
			return;
		}
	}

	/**
	 * Creates an additive flare sprite scaled by 40, adds it to the world and leaves it in
	 * tempSprite for the caller to position.
	 */
	private void addFlare(String path) {
		this.tempSprite = createAdditiveSprite(path);
		this.tempSprite.setRenderingEnable(true);
		this.tempSprite.setScale(40.0F, 40.0F, 40.0F);
		this.world.addChild(this.tempSprite);
	}

	/**
	 * The three boost pickups use the start light image. Each is placed 4 units above a random boost
	 * marker. The same marker can be picked more than once.
	 */
	private void placeBoostPickups() {
		float[] markerTranslation = new float[3];

		for(byte index = 0; index < 3; ++index) {
			this.boostPickups[index] = createAlphaSprite("/2d_images/startlight.png");
			this.boostPickups[index].setRenderingEnable(true);
			this.markers[GeopodMIDlet.randomInt(0, 7)].getTranslation(markerTranslation);
			this.boostPickups[index].setTranslation(markerTranslation[0], markerTranslation[1], markerTranslation[2] + 4.0F);
			// The sprites are built as scaled sprites, so this scale sets their size in world
			// units.
			this.boostPickups[index].setScale(5.0F, 5.0F, 5.0F);
			this.world.addChild(this.boostPickups[index]);
		}

	}

	/**
	 * Appearance for glow sprites: ALPHA_ADD adds the alpha-weighted sprite colour to what is
	 * already drawn, so overlapping glows brighten; perspective correction is on for the texture.
	 */
	private static Appearance createAdditiveAppearance() {
		Appearance appearance = new Appearance();
		PolygonMode polygonMode;
		(polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
		appearance.setPolygonMode(polygonMode);
		CompositingMode compositingMode;
		(compositingMode = new CompositingMode()).setAlphaWriteEnable(true);
		compositingMode.setBlending(CompositingMode.ALPHA_ADD);
		appearance.setCompositingMode(compositingMode);
		return appearance;
	}

	/**
	 * Same as the additive appearance but with ordinary ALPHA blending, used for shadows and
	 * pickups.
	 */
	private static Appearance createAlphaAppearance() {
		Appearance appearance = new Appearance();
		PolygonMode polygonMode;
		(polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
		appearance.setPolygonMode(polygonMode);
		CompositingMode compositingMode;
		(compositingMode = new CompositingMode()).setAlphaWriteEnable(true);
		compositingMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(compositingMode);
		return appearance;
	}

	/**
	 * Builds a scaled sprite, whose size follows the node scale, from an RGBA Image2D of the
	 * image; the caller receives a duplicate, not the first sprite built.
	 */
	private Sprite3D createAdditiveSprite(String path) {
		Image spriteImage = GeopodMIDlet.loadImage(path);
		Image2D spriteImage2D = new Image2D(Image2D.RGBA, spriteImage);
		Object3D sprite;
		((Node)(sprite = new Sprite3D(true, spriteImage2D, createAdditiveAppearance()))).setRenderingEnable(true);
		return (Sprite3D)sprite.duplicate();
	}

	private Sprite3D createAlphaSprite(String path) {
		Image spriteImage = GeopodMIDlet.loadImage(path);
		Image2D spriteImage2D = new Image2D(Image2D.RGBA, spriteImage);
		Object3D sprite;
		((Node)(sprite = new Sprite3D(true, spriteImage2D, createAlphaAppearance()))).setRenderingEnable(true);
		return (Sprite3D)sprite.duplicate();
	}

	/**
	 * Loads one pod model, scales it and adds a flare sprite, returning a duplicate group. car is
	 * a zero-based model index; carIndex 0 selects the environment-mapped set and applies a
	 * track-specific environment texture.
	 */
	private Group loadCarModel(int car, int carIndex) {
		String[][] modelPaths = new String[][]{{"/sledge/sledge_02.m3g", "/blade/blade_08.m3g", "/nucle/nucle_06.m3g", "/origami/origami_02.m3g", "/ovara/ovara_06.m3g", "/claw/claw_08.m3g", "/ring/ring_04.m3g", "/rocket/rocket_02.m3g", "/scarab/scarab_03.m3g"}, {"/envmap/sledge_env_01.m3g", "/envmap/blade_env_01.m3g", "/envmap/nucle_env_01.m3g", "/envmap/origami_env_05.m3g", "/envmap/ovara_env_01.m3g", "/envmap/claw_env_01.m3g", "/envmap/ring_env_01.m3g", "/envmap/rocket_env_02.m3g", "/envmap/scarab_env_01.m3g"}};
		// Body mesh user id: 13 in the plain files and 10 in the environment-mapped files; the
		// flare anchor group is that id plus 2.
		int[][] bodyIds = new int[][]{{13, 13, 13, 13, 13, 13, 13, 13, 13}, {10, 10, 10, 10, 10, 10, 10, 10, 10}};
		boolean isPlayer = false;
		int env = 0;
		if(carIndex == 0) {
			isPlayer = true;
			env = 1;
		}

		Object3D[] scene = null;
		Mesh carMesh = null;

		try {
			scene = Loader.load("/pods" + modelPaths[env][car]);
			carMesh = (Mesh)scene[0].find(bodyIds[env][car]);
		} catch (Exception ex) {
			System.out.println(ex + "  " + modelPaths[env][car] + " loadPod error");
			this.midlet.quit();
		}

		if(isPlayer) {
			try {
				// The texture name follows trackIndex, so loadTrack must already have run: track 0
				// loads 1.png, track 5 loads 6.png. A failure here is only logged.
				Texture2D envTexture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage("/2d_images/envmap/" + (this.trackIndex + 1) + ".png")));
				carMesh.getAppearance(0).setTexture(0, envTexture);
			} catch (Exception ex) {
				System.out.println(ex + " texture not loaded");
			}

			// the normals serve as texture coordinates for the environment map
			VertexArray normals = carMesh.getVertexBuffer().getNormals();
			carMesh.getVertexBuffer().setTexCoords(0, normals, 1.0F, null);
			carMesh.getAppearance(0).getPolygonMode().getShading();
		}

		// Pod 7 is scaled to 0.035, the others to 0.04.
		float s = 0.04F;
		if(car == 7) {
			s = 0.035F;
		}

		carMesh.scale(s, s, s);
		Group car1 = new Group();
		// The group holds a duplicate of the scaled mesh.
		car1.addChild((Mesh)carMesh.duplicate());
		this.flareSprites[carIndex] = createAdditiveSprite("/2d_images/flare_alpha.png");
		// Layer 63 is the highest M3G layer, so the flare is rendered after meshes on lower
		// layers.
		this.flareSprites[carIndex].getAppearance().setLayer(63);
		// The anchor's translation is multiplied by s so the flare sits on the scaled model: an
		// anchor at (0, -50, 10) with s 0.04 gives (0, -2, 0.4).
		Transformable flareAnchor = (Group)scene[0].find(bodyIds[env][car] + 2);
		float[] translation = new float[3];
		flareAnchor.getTranslation(translation);
		flareAnchor.scale(s, s, s);
		this.flareSprites[carIndex].setTranslation(translation[0] * s, translation[1] * s, translation[2] * s);
		// User id 999 lets updateGlows find the flare again, because the group returned below is a
		// duplicate holding a copy of this sprite, not the sprite stored here.
		this.flareSprites[carIndex].setUserID(999);
		car1.addChild(this.flareSprites[carIndex]);

		for(int childIndex = 0; childIndex < car1.getChildCount(); ++childIndex) {
			// Pod parts are passed to Car.stripAppearance with false, unlike track children.
			Car.stripAppearance(car1.getChild(childIndex), false);
		}

		return (Group)car1.duplicate();
	}

	/**
	 * Arguments come in pairs per axis, not per vector: dot(ax, bx, ay, by, az, bz).
	 */
	private static float dot(float x1, float x2, float y1, float y2, float z1, float z2) {
		return x1 * x2 + y1 * y2 + z1 * z2;
	}

	/**
	 * Two-axis form with the same pairing, used for the flat track-edge test.
	 */
	private static float dot(float x1, float x2, float y1, float y2) {
		return x1 * x2 + y1 * y2;
	}

	/**
	 * Reads the held keys once per frame; nothing happens until input is enabled and the countdown
	 * has reached 0.
	 */
	private void handleInput() {
		if(!this.inputEnabled)return;
		if(this.countdown != 0)return;
		int keyStates;
		// C without D gives reverse throttle and A without B forward throttle; either ends a
		// boost.
		if(((keyStates = this.getKeyStates()) & GAME_D_PRESSED) == 0 && (keyStates & GAME_C_PRESSED) != 0) {
			this.racers[0].applyThrottle(-1);
			this.boosting = false;
		}

		if((keyStates & GAME_B_PRESSED) == 0 && (keyStates & GAME_A_PRESSED) != 0) {
			this.racers[0].applyThrottle(1);
			this.boosting = false;
		}

		// steerLocked gates both steering and the up and down keys.
		if(!this.steerLocked) {
			if((keyStates & LEFT_PRESSED) != 0) {
				// Steering is ignored while fallCounter is 1 or more, which is the period when
				// respawnRacer is counting up.
				if(this.racers[0].fallCounter<1){this.racers[0].turnStep(-1);this.steerAngle = -this.racers[0].turnRate;}

			} else if((keyStates & RIGHT_PRESSED) != 0) {
				if(this.racers[0].fallCounter<1){this.racers[0].turnStep(1);this.steerAngle = this.racers[0].turnRate;}

			} else if(this.steerAngle < 0.0F) {
				// With no direction held, steerAngle moves toward zero by turnRate / deceleration
				// per frame and the pod keeps turning by its truncated value. With turnRate 4 the
				// step is about 1.11: -4 becomes -2.89, -1.78, then -0.67, turning by -2, -1 and
				// 0, and the next step passes zero and stops.
				this.steerAngle = this.steerAngle + this.racers[0].turnRate / this.deceleration;
				if(this.steerAngle >= 0.0F) {
					this.steerAngle = 0.0F;
				} else {
					this.racers[0].turnBy((int)this.steerAngle);
				}
			} else if(this.steerAngle > 0.0F) {
				this.steerAngle = this.steerAngle - this.racers[0].turnRate / this.deceleration;
				if(this.steerAngle <= 0.0F) {
					this.steerAngle = 0.0F;
				} else {
					this.racers[0].turnBy((int)this.steerAngle);
				}
			}

			// Up returns before down is checked, so holding both gives forward throttle.
			if((keyStates & UP_PRESSED) != 0){this.racers[0].applyThrottle(1);this.boosting=false;return;}
			if((keyStates & DOWN_PRESSED) != 0){this.racers[0].applyThrottle(-1);this.boosting=false;}
		}

	}

	/**
	 * Only keys -6 and -7 act here, and both stop the sound first; driving keys are read in
	 * handleInput instead.
	 */
	public final void keyPressed(int key) {
		if(!this.inputEnabled)return;
		if(key == -6 || key == -7) {
			this.midlet.stopSound();
			// On the results screen, -6 leaves the race: the loading screen is drawn, the loop is
			// stopped and the results go to the MIDlet.
			if(this.quitRequested && key == -6) {
				this.showLoadingScreen();
				// inputEnabled false makes every later key press return at the top, so the null
				// midlet set below is not reached here.
				this.inputEnabled = false;
				// running false ends the loop in run, which then calls dispose.
				this.running = false;
				this.paused = false;
				this.quitRequested = false;

				for(byte index = 0; index < 4; ++index) {
					// Places still -1, or outside 0 to 9, are written as 0 before the order goes
					// to awardPrizes.
					if(this.finishOrder[index] < 0 || this.finishOrder[index] > 9) {
						this.finishOrder[index] = 0;
					}
				}

				this.midlet.recordTime(this.selectedPod, this.selectedTrack, this.lapTimes[0]);
				this.midlet.awardPrizes(this.finishOrder);
				this.midlet = null;
				return;
			}

			if(this.paused) {
				// While paused, -7 quits: the opponents take the first three places in slot order,
				// the player the last, and lapsTotal 101 marks each opponent finished so
				// drawResults does not rank them again.
				if(key == -7) {
					this.finishOrder[3] = 0;
					for(byte index = 1; index < 4; ++index) {
						this.finishOrder[index - 1] = this.racers[index].podId;
						this.racers[index].lapsTotal = 101;
					}
					// quitRequested with paused still true makes drawResults show the
					// unfinished-race text.
					this.quitRequested = true;
				} else {
					// Any other key resumes. Both clocks move forward by the pause length so it is
					// not counted: a 5000 ms pause adds 5000 to each. A clock still at 0 has not
					// started and is left alone.
					this.midlet.playSound(1);
					this.paused = false;
					if(this.lapTimerStart != 0L) {
						this.lapTimerStart += System.currentTimeMillis() - this.pauseStartTime;
					}

					if(this.raceStartTime != 0L) {
						this.raceStartTime += System.currentTimeMillis() - this.pauseStartTime;
					}

					for(byte index = 0; index < 4; ++index) {
						this.racers[index].resetTimer();
					}
				}
			} else {
				// Not paused: either key pauses and records when.
				this.paused = true;
				this.pauseMenuShown = false;
				this.pauseStartTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Renders the current scene and darkens the area left of x 176 and above y 208 with 8-by-8
	 * tiles, as the backdrop for menu and results text.
	 */
	private void drawTransparentGrid(Graphics graphics) {
		this.renderWorld(graphics);
		if(this.hasHud) {
			graphics.drawImage(this.midlet.bottomBarImage, 0, 208, 36);
		}

		// Integer.MIN_VALUE is 0x80000000: alpha 0x80 with zero colour, so each tile is black at
		// about half opacity.
		int shade = Integer.MIN_VALUE;
		int[] pixels = new int[64];

		for(int index = 0; index < 64; ++index) {
			pixels[index] = shade;
		}

		Image grid = Image.createRGBImage(pixels, 8, 8, true);

		// 22 columns by 26 rows of tiles cover x below 176 and y below 208.
		for(int col = 0; col * 8 < 176; ++col) {
			for(int row = 0; row * 8 < 208; ++row) {
				graphics.drawImage(grid, col * 8, row * 8, 20);
			}
		}

	}

	/**
	 * Places the chase camera. Each frame stores the pod's position plus its forward vector and
	 * its heading in the ring, and the camera uses the sample from four updates earlier, so it
	 * trails the pod and lags its turns. Must run after updatePlayerCar has moved the player's
	 * group.
	 */
	private void updateCamera() {
		float[] carPosition = new float[3];
		this.carGroups[0].getTranslation(carPosition);
		this.cameraHistory[this.historyIndex][0] = carPosition[0] + this.racers[0].forward[0];
		this.cameraHistory[this.historyIndex][1] = carPosition[1] + this.racers[0].forward[1];
		this.cameraHistory[this.historyIndex][2] = carPosition[2] + this.racers[0].forward[2];
		this.cameraHistory[this.historyIndex][3] = (float)this.racers[0].heading;
		// After this increment historyIndex names the oldest of the five samples, which is also
		// the slot written next frame, so it can be overwritten with its offset below.
		++this.historyIndex;
		if(this.historyIndex == 5) {
			this.historyIndex = 0;
		}

		// On reset all five slots take the current sample, so the first camera offset is the
		// forward vector itself.
		if(this.resetHistory) {
			for(byte index = 0; index < 5; ++index) {
				this.cameraHistory[index][0] = carPosition[0] + this.racers[0].forward[0];
				this.cameraHistory[index][1] = carPosition[1] + this.racers[0].forward[1];
				this.cameraHistory[index][2] = carPosition[2] + this.racers[0].forward[2];
				this.cameraHistory[index][3] = (float)this.racers[0].heading;
			}

			this.resetHistory = false;
			this.historyIndex = 0;
		}

		// The old sample becomes an offset from the current position, scaled to length 8: an
		// offset of (3, 4, 0) becomes (4.8, 6.4, 0).
		for(byte axis = 0; axis < 3; ++axis) {
			this.cameraHistory[this.historyIndex][axis] = this.cameraHistory[this.historyIndex][axis] - carPosition[axis];
		}

		double length = Math.sqrt(this.cameraHistory[this.historyIndex][0] * this.cameraHistory[this.historyIndex][0] + this.cameraHistory[this.historyIndex][1] * this.cameraHistory[this.historyIndex][1] + this.cameraHistory[this.historyIndex][2] * this.cameraHistory[this.historyIndex][2]);
		this.cameraHistory[this.historyIndex][0] = (float)(this.cameraHistory[this.historyIndex][0] / length * 8.0);
		this.cameraHistory[this.historyIndex][1] = (float)(this.cameraHistory[this.historyIndex][1] / length * 8.0);
		this.cameraHistory[this.historyIndex][2] = (float)(this.cameraHistory[this.historyIndex][2] / length * 8.0);
		// When following, the camera sits 8 units from the pod along that offset and cameraHeight
		// higher.
		if(this.cameraFollows) {
			this.camera.setTranslation(carPosition[0] + this.cameraHistory[this.historyIndex][0], carPosition[1] + this.cameraHistory[this.historyIndex][1], carPosition[2] + this.cameraHistory[this.historyIndex][2] + this.cameraHeight);
		}

		// align rebuilds the orientation each frame, so the rotations applied after it do not
		// build up. After the finish, with the camera parked, its Z axis is aimed at the pod and
		// its Y axis at world Z.
		if(!this.cameraFollows && this.raceFinished) {
			this.camera.setAlignment(this.carGroups[0], Node.ORIGIN, this.world, Node.Z_AXIS);
			this.camera.align(null);
			// Negating X and Z is a half turn about Y; M3G cameras look along their -Z axis, so
			// this turns the view toward the aimed target.
			this.camera.setScale(-1.0F, 1.0F, -1.0F);
		} else {
			this.camera.setAlignment(this.carGroups[0], Node.ORIGIN, this.world, Node.NONE);
			this.camera.align(null);
			this.camera.setScale(-1.0F, 1.0F, -1.0F);
			int heading;
			// A stopped pod uses the delayed heading stored with the sample.
			if(this.racers[0].speed == 0.0F) {
				heading = (int)this.cameraHistory[this.historyIndex][3];
			} else {
				heading = (int)this.racers[0].heading;
			}

			// The background crop moves 2 * 240 / 360, about 1.33, pixels per degree of heading
			// change: turning from 10 to 40 degrees adds 40 to the crop X.
			this.background.setCrop(this.background.getCropX() - (int)((this.lastAngle - heading) * 2.0F * this.screenWidth / 360.0F), 0, this.background.getCropWidth(), this.background.getCropHeight());
			this.lastAngle = heading;
			if(this.cameraMode == 0) {
				this.camera.postRotate(-this.cameraHistory[this.historyIndex][3], 0.0F, 0.0F, 1.0F);
			} else {
				this.camera.postRotate(-this.racers[0].heading, 0.0F, 0.0F, 1.0F);
			}

			this.camera.postRotate((float)this.cameraPitch, 1.0F, 0.0F, 0.0F);
		}
	}

	/**
	 * Drawn and flushed at once, outside the loop, so it stays on screen while the race stops and
	 * dispose runs.
	 */
	private void showLoadingScreen() {
		Graphics graphics;
		(graphics = this.getGraphics()).setClip(0, 0, 240, 304);
		graphics.drawImage(this.midlet.menuBackgroundImage, 0, 0, 0);
		GeopodMIDlet.letterFont.drawText(graphics, "LOADING...", 88, 84, 17);
		GeopodMIDlet.letterFont.drawText(graphics, "PLEASE WAIT!", 88, 114, 17);
		this.flushGraphics();
	}

	/**
	 * Draws the results screen. The player's place is the first slot in finishOrder that is -1 or
	 * 0. Opponents that have not finished are ranked by laps*100 + waypoint and fill the places
	 * after the player and the opponents that finished. Drawing this screen also stops the game
	 * loop.
	 */
	private void drawResults(Graphics graphics) {
		byte playerPlace = 0;

		for(byte index = 0; index < 4; ++index) {
			if(this.finishOrder[index] == -1 || this.finishOrder[index] == 0) {
				// Writing 0 turns a -1 place into the player's place.
				this.finishOrder[index] = 0;
				playerPlace = index;
				break;
			}
		}

		graphics.setColor(0);
		this.drawTransparentGrid(graphics);
		// row 0: racer index, row 1: progress score; column 3 is used for swapping
		int[][] ranking = new int[2][4];
		byte remaining = 0;

		// Opponents with lapsTotal 100 or more have finished and are already in finishOrder; the
		// rest get a score of lapsTotal * 100 + waypointIndex.
		for(byte index = 1; index < 4; ++index) {
			if(this.racers[index].lapsTotal < 100) {
				ranking[0][remaining] = index;
				ranking[1][remaining] = this.racers[index].lapsTotal * 100 + this.racers[index].waypointIndex;
				// A pod targeting checkpoint 0 is heading for the finish line, so 32, more than
				// any checkpoint index, is added: 2 laps at waypoint 0 scores 232, above 2 laps at
				// waypoint 20 with 220.
				if(this.racers[index].waypointIndex == 0) {
					ranking[1][remaining] += 32;
				}

				++remaining;
			}
		}

		// Selection sort, highest score first; column 3 is free because at most three opponents
		// are ranked. bestScore starts at 0, so a score of 0 is never selected as best.
		for(byte sorted = 0; sorted < remaining; ++sorted) {
			int bestScore = 0;
			byte bestIndex = sorted;
			for(byte candidate = sorted; candidate < remaining; ++candidate) {
				if(ranking[1][candidate] > bestScore) {
					bestScore = ranking[1][candidate];
					bestIndex = candidate;
				}
			}

			ranking[0][3] = ranking[0][sorted];
			ranking[1][3] = ranking[1][sorted];
			ranking[0][sorted] = ranking[0][bestIndex];
			ranking[1][sorted] = ranking[1][bestIndex];
			ranking[0][bestIndex] = ranking[0][3];
			ranking[1][bestIndex] = ranking[1][3];
		}

		// Unfinished opponents take the last places: with two left, they fill indexes 2 and 3 in
		// score order.
		for(byte sorted = 0; sorted < remaining; ++sorted) {
			this.finishOrder[4 - remaining + sorted] = this.racers[ranking[0][sorted]].podId;
		}

		if(this.paused) {
			GeopodMIDlet.letterFont.drawText(graphics, "RACE NOT FINISHED!", 22, 41, 20);
		} else {
			GeopodMIDlet.letterFont.drawText(graphics, "YOU FINISHED " + this.placeNames[playerPlace], 22, 41, 20);
		}

		GeopodMIDlet.letterFont.drawText(graphics, "LAP 1", 22, 61, 20);
		this.drawTimer(graphics, this.lapTimes[1], 88, 61, 24);
		GeopodMIDlet.letterFont.drawText(graphics, "LAP 2", 22, 71, 20);
		this.drawTimer(graphics, this.lapTimes[2], 88, 71, 24);
		GeopodMIDlet.letterFont.drawText(graphics, "LAP 3", 22, 81, 20);
		this.drawTimer(graphics, this.lapTimes[3], 88, 81, 24);
		GeopodMIDlet.letterFont.drawText(graphics, "BEST LAP", 22, 101, 20);
		this.drawTimer(graphics, this.lapTimes[0], 88, 101, 24);
		GeopodMIDlet.letterFont.drawText(graphics, "RACE", 22, 111, 20);
		if(this.paused) {
			this.drawTimer(graphics, 0L, 88, 111, 24);
		} else {
			// The race time is the sum of the three lap times; a quit race shows 0.
			this.drawTimer(graphics, this.lapTimes[1] + this.lapTimes[2] + this.lapTimes[3], 88, 111, 24);
		}

		GeopodMIDlet.letterFont.drawText(graphics, "CONTINUE", 2, 206, 36);
		// running false ends the loop after this frame is flushed; the screen then stays until -6
		// is pressed.
		this.running = false;
	}

	/**
	 * Draws the menu only on the first paused frame; the loop keeps flushing the same picture, so
	 * the darkening is not applied again.
	 */
	private void drawPauseMenu(Graphics graphics) {
		if(this.pauseMenuShown) {
			return;
		}

		this.drawTransparentGrid(graphics);
		GeopodMIDlet.letterFont.drawText(graphics, "GAME PAUSED", 88, 104, 17);
		GeopodMIDlet.letterFont.drawText(graphics, "RESUME", 2, 206, 36);
		GeopodMIDlet.letterFont.drawText(graphics, "QUIT", 174, 206, 40);
		this.pauseMenuShown = true;
		Runtime.getRuntime().gc();
	}

	/**
	 * Plots the four pods over the minimap centred at (88, 11): world x and y are divided by 10
	 * and scaled by 0.65, with y flipped because screen y grows downward. A pod at x 100 gives 88
	 * + 6.5 - 1 = 93.5, drawn from x 93.
	 */
	private void drawMinimap(Graphics graphics) {
		graphics.drawImage(this.minimapImage, 88, 11, 3);
		int[] colors = new int[]{16711680, 255, 255, 255};
		float[] translation = new float[3];

		// Drawn from slot 3 down to 0 so the player's dot, in its own colour, is on top.
		for(byte index = 3; index >= 0; --index) {
			graphics.setColor(colors[index]);
			this.carGroups[index].getTranslation(translation);
			graphics.fillRect((int)(88.0F + translation[0] / 10.0F * 0.65F - 1.0F), (int)(11.0F - translation[1] / 10.0F * 0.65F - 2.0F), 4, 4);
		}

	}

	/**
	 * Shown only after the first finish-line crossing.
	 */
	private void drawPosition(Graphics graphics) {
		if(this.lapTimerStart == 0L) {
			return;
		}

		int place = 1;
		if(this.raceFinished) {
			// After the finish the place is one more than the index of the 0 entry in finishOrder.
			for(byte index = 0; index < 4; ++index) {
				if(this.finishOrder[index] == 0) {
					place = index + 1;
					break;
				}
			}
		} else {
			// During the race the player starts first and drops one place for each opponent whose
			// speedScale is below 1, or exactly 1 with a smaller checkpointDistance.
			for(byte index = 1; index < 4; ++index) {
				if(this.racers[index].speedScale < 1.0F) {
					++place;
				} else if(this.racers[index].speedScale == 1.0F && this.racers[index].checkpointDistance < this.racers[0].checkpointDistance) {
					++place;
				}
			}
		}

		graphics.drawImage(this.midlet.positionImage, 0, 0, 20);
		graphics.drawImage(this.midlet.positionImages[place - 1], 0, 8, 20);
	}

	/**
	 * Draws a time as m:ss from numberImages, with image 10 between minutes and seconds. Times of
	 * 10 minutes or more are skipped, as the minute has one digit: 83456 ms gives 1, then 8 - 6 =
	 * 2 and 3, so 1:23.
	 */
	private void drawClock(Graphics g, long timeMs, int y) {
		if(timeMs >= 600000L) {
			return;
		}

		long totalSec;
		long min = (totalSec = timeMs / 1000L) / 60L;
		long t1 = totalSec / 10L - min * 6L;
		long t2 = totalSec % 10L;
		g.drawImage(this.midlet.numberImages[(int)min], 90, y, 20);
		g.drawImage(this.midlet.numberImages[10], 98, y, 20);
		g.drawImage(this.midlet.numberImages[(int)t1], 106, y, 20);
		g.drawImage(this.midlet.numberImages[(int)t2], 114, y, 20);
	}

	/**
	 * Like drawClock at a given position, plus image 11 and three millisecond digits: 83456 ms
	 * draws 1:23, then 4, 5 and 6.
	 */
	private void drawTimer(Graphics g, long timeMs, int x, int y, int ox) {
		if(timeMs >= 600000L) {
			return;
		}

		long ms = timeMs % 1000L;
		long totalSec;
		long min = (totalSec = timeMs / 1000L) / 60L;
		long t1 = totalSec / 10L - min * 6L;
		long t2 = totalSec % 10L;
		g.drawImage(this.midlet.numberImages[(int)min], x, y, 20);
		g.drawImage(this.midlet.numberImages[10], x + 8, y, 20);
		g.drawImage(this.midlet.numberImages[(int)t1], x + 16, y, 20);
		g.drawImage(this.midlet.numberImages[(int)t2], x + 24, y, 20);
		g.drawImage(this.midlet.numberImages[11], x + 32, y, 20);
		g.drawImage(this.midlet.numberImages[(int)ms / 100], x + 40, y, 20);
		g.drawImage(this.midlet.numberImages[(int)(ms % 100L)/ 10], x + 48, y, 20);
		g.drawImage(this.midlet.numberImages[(int)ms % 10], x + 56, y, 20);
	}

	/**
	 * Draws the lap indicator right-aligned at x 176; lapsTotal above 3 is shown as 3.
	 */
	private void drawLapCounter(Graphics g) {
		g.drawImage(this.midlet.lapImage, 176, 0, 24);
		g.drawImage(this.midlet.lapNumberImages[3], 176, 8, 24);
		g.drawImage(this.midlet.lapNumberImages[0], 169, 8, 24);
		if(this.racers[0].lapsTotal > 3) {
			g.drawImage(this.midlet.lapNumberImages[3], 164, 8, 24);
		} else {
			g.drawImage(this.midlet.lapNumberImages[this.racers[0].lapsTotal], 164, 8, 24);
		}

	}

	/**
	 * Draws black triangles over the energy gauge on the left and the speed gauge on the right
	 * unless the value is at its maximum. Their lower corners rise by up to 28 rows as the ratio
	 * goes from 0 to 1, so at half energy they reach 188 and 195.
	 */
	private void drawSpeedometer(Graphics g) {
		g.setColor(0, 0, 0);
		if(this.racers[0].energy != this.racers[0].maxEnergy) {
			g.fillTriangle(14, 172, 22, 180, 14, 202 - (int)(28.0 * this.racers[0].energy / this.racers[0].maxEnergy));
			g.fillTriangle(22, 180, 22, 209 - (int)(28.0 * (float)this.racers[0].energy / this.racers[0].maxEnergy), 14, 202 - (int)(28.0 * this.racers[0].energy / this.racers[0].maxEnergy));
		}

		if(this.racers[0].speed != this.racers[0].topSpeed) {
			g.fillTriangle(163, 172, 155, 180, 163, 202 - (int)(28.0 * this.racers[0].speed / this.racers[0].topSpeed));
			g.fillTriangle(155, 180, 155, 209 - (int)(28.0 * this.racers[0].speed / this.racers[0].topSpeed), 163, 202 - (int)(28.0 * this.racers[0].speed / this.racers[0].topSpeed));
		}

	}

	/**
	 * Draws the 2D layer over the rendered frame: results when quitting, the pause menu when
	 * paused, otherwise the race HUD, with the countdown drawn last so it is on top.
	 */
	private void renderFrame(Graphics graphics) {
		if(this.quitRequested) {
			this.drawResults(graphics);
		} else if(this.paused) {
			this.drawPauseMenu(graphics);
		} else {
			this.debugValues[7] = (long)graphics.getClipHeight();
			// During a fall the background crop moves by screenHeight / 12 each frame, 25 rows
			// with a 304-row viewport; respawnRacer sets it back.
			if(this.racers[0].fallCounter > 1) {
				this.background.setCrop(this.background.getCropX(), -this.backdropScroll, this.background.getCropWidth(), this.background.getCropHeight());
				this.backdropScroll -= this.screenHeight / 12;
			}

			if(this.raceFinished) {
				graphics.drawImage(this.midlet.raceOverImage, 88, this.screenHeight / 2, 3);
			}

			this.drawMinimap(graphics);
			this.drawPosition(graphics);
			this.drawLapCounter(graphics);
			if(this.racers[0].wrongWay && !this.hasHud) {
				graphics.drawImage(this.midlet.wrongWayImage, 88, this.screenHeight / 2, 33);
			}

			if(this.hasHud) {
				graphics.drawImage(this.midlet.bottomBarImage, 0, 208, 36);
				// For 3 seconds after a pickup the energy flash shows during the first 100 ms of
				// every 200 ms.
				if(System.currentTimeMillis() - this.flashTime < 3000L && (System.currentTimeMillis() - this.flashTime) % 200L < 100L) {
					graphics.drawImage(this.midlet.flashEnergyImage, 0, 208, 36);
					graphics.drawImage(this.midlet.rechargeImage, 6, 157, 36);
				}

				// Shows the stored time for lapsTotal - 1: with lapsTotal 2 that is lap 1, with
				// lapsTotal 1 the best-lap entry.
				this.drawTimer(graphics, this.lapTimes[this.racers[0].lapsTotal - 1], 90, 200, 20);
				this.drawSpeedometer(graphics);
				if(!this.raceFinished) {
					// Before the first crossing lapTimerStart and raceStartTime are 0, so the
					// elapsed values exceed 10 minutes and drawClock draws nothing.
					this.drawClock(graphics, System.currentTimeMillis() - this.lapTimerStart, 180);
					this.drawClock(graphics, System.currentTimeMillis() - this.raceStartTime, 190);
				} else {
					// After the finish the lap clock reads 0:00 and the race line shows the fixed
					// finish time with milliseconds.
					this.drawClock(graphics, 0L, 180);
					this.drawTimer(graphics, this.finishTime - this.raceStartTime, 90, 190, 20);
				}

				if(this.racers[0].wrongWay) {
					graphics.drawImage(this.midlet.wrongWayWarningImage, 88, this.screenHeight + 13, 33);
					graphics.drawImage(this.midlet.wrongWayImage, 88, this.screenHeight / 2, 33);
				} else if(1.0 * this.racers[0].energy / this.racers[0].maxEnergy < 0.4) {
					// The low-energy warning shows below 40 percent, unless wrong-way is shown
					// instead.
					graphics.drawImage(this.midlet.energyLowImage, 6, 157, 36);
				}

				if(this.hintIndex != -1 && !this.racers[0].wrongWay) {
					if(this.hintIndex == 0) {
						// Arrow 0 is anchored bottom-right at x 58, arrow 1 bottom-left at x 118,
						// both at screenHeight + 11.
						graphics.drawImage(this.midlet.helpArrowImages[this.hintIndex], 58, this.screenHeight + 11, 40);
					} else {
						graphics.drawImage(this.midlet.helpArrowImages[this.hintIndex], 118, this.screenHeight + 11, 36);
					}
				}
			}

			this.drawCountdown(graphics);
		}
	}

	/**
	 * Draws the backdrop, then binds Graphics3D to the same Graphics and renders the world over
	 * it. bound records that binding was reached, so releaseTarget in finally runs only after a
	 * bind, even when animate or render throws.
	 */
	private void renderWorld(Graphics graphics) {
		boolean bound = false;

		try {
			this.backdropLayer.draw(this.world, graphics, 0, 0, this.screenWidth, this.screenHeight, 60.0F);
			this.graphics3D.bindTarget(graphics);
			this.graphics3D.setViewport(0, 0, this.screenWidth, this.screenHeight);
			bound = true;
			if(this.animating) {
				// Animation time is milliseconds since the game thread started.
				this.world.animate((int)(System.currentTimeMillis() - this.startTime));
			}

			this.graphics3D.render(this.world);
		} finally {
			if(bound) {
				this.graphics3D.releaseTarget();
			}
		}
	}

	/**
	 * User id 10 is the body mesh id in the environment-mapped files loaded for the player, and
	 * duplicate keeps user ids, so this finds the player's body each frame.
	 */
	private void orientMeshToCamera() {
		Mesh mesh = (Mesh)this.carGroups[0].find(10);
		MeshTextureUtil.applyTextureTransform(mesh, this.camera, 10.0F);
	}

	/**
	 * Draws seven flare images along the line from the screen centre through the sun's screen
	 * point, at the full distance, 1/2, 1/3 and 1/8 of it toward the sun and 1/2, 1/4 and 1/5.5 of
	 * it on the opposite side. For a sun at (200, 100) with centre (120, 152), dx 80 and dy -52
	 * give a distance of about 95.4, so the half-way image sits near (160, 126).
	 */
	private void drawLensFlare(Graphics graphics, int screenX, int screenY) {
		if(this.paused) {
			return;
		}
		float dx = screenX - this.screenWidth / 2;
		float dy = screenY - this.screenHeight / 2;
		double distance = Math.sqrt((double)dot(dx, dx, dy, dy));
		float nx = (float)((double)dx / distance);
		float ny = (float)((double)dy / distance);
		// row 0: distance along the flare axis, row 1: flare image index
		double[][] flarePoints = new double[][]{{distance, distance / 2.0D, distance / 3.0D, distance / 8.0D, -(distance / 2.0D), -(distance / 4.0D), -(distance / 5.5D)}, {0.0D, 1.0D, 2.0D, 0.0D, 0.0D, 1.0D, 2.0D}};
		// When the first driver's name starts with the prefix checked below, images 3 to 5 are
		// used instead of 0 to 2.
		int offset = 0;
		if(this.midlet.drivers[0].name.startsWith("KAITZU")) {
			offset = 3;
		}

		for(byte i = 0; i < 7; ++i) {
			Image image = this.midlet.flareImages[(int)flarePoints[1][i] + offset];
			graphics.drawImage(image, (int)((double)nx * flarePoints[0][i]) + this.screenWidth / 2, (int)((double)ny * flarePoints[0][i]) + this.screenHeight / 2, 3);
		}

	}

	/**
	 * Projects each sun into clip space with the camera's projection times the inverse of its
	 * transform, and flares only the first sun found inside the view volume.
	 */
	private void drawSunOnScreen(Graphics graphics) {
		if(this.sunCount == 0) {
			return;
		}

		for(byte i = 0; i < this.sunCount; ++i) {
			Transform projection = new Transform();
			Transform view = new Transform();
			this.camera.getProjection(projection);
			this.camera.getCompositeTransform(view);
			view.get(new float[16]);
			view.invert();
			projection.postMultiply(view);
			float[] clip = new float[4];
			this.sunGroups[i].getTranslation(clip);
			clip[3] = 1.0F;
			projection.transform(clip);
			// A point is inside the view volume when each of x, y and z lies between -w and w.
			boolean visible = clip[0] <= clip[3] && clip[0] >= -clip[3] && clip[1] <= clip[3] && clip[1] >= -clip[3] && clip[2] <= clip[3] && clip[2] >= -clip[3];
			if(visible) {
				// Clip coordinates are divided by w and mapped to pixels with y flipped: x/w 0.5
				// and y/w 0.25 give (180, 114) on a 240-by-304 viewport.
				this.drawLensFlare(graphics, (int)(clip[0] / clip[3] * this.screenWidth / 2.0F + this.screenWidth / 2), (int)(-clip[1] / clip[3] * this.screenHeight / 2.0F + this.screenHeight / 2));
				break;
			}
		}

	}

	/**
	 * Checks each of the six pod pairs once; only pods aiming at the same checkpoint are compared,
	 * and a pair closer than 4 units (16 is 4 squared) gets new x and y velocities and an energy
	 * change. Any exception ends the check for this frame without a report.
	 */
	private void resolveCollisions() {
		try {
			float[] delta = new float[3];

			for(byte i = 0; i < 3; ++i) {
				for(byte j = (byte)(i + 1); j < 4; ++j) {
					if(this.racers[i].waypointIndex == this.racers[j].waypointIndex) {
						for(byte k = 0; k < 3; ++k) {
							delta[k] = this.racers[i].position[k] - this.racers[j].position[k];
						}

						double distanceSquared;
						if((distanceSquared = (double)(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2])) < 16.0D) {
							double distance = Math.sqrt(distanceSquared);
							if(i == 0) {
								this.midlet.vibrate(200);
							}

							// The distance is raised to at least 1 so the direction divide stays
							// bounded.
							if(distance < 1.0D) {
								distance = 1.0D;
							}

							// This loop runs once per axis, so each pod gets consumeEnergy(-10)
							// twice per contact. Each push is 10 times the other pod's handling
							// over its own along the line between them: with handling 2 for i and
							// 1 for j, j gets 20 and i gets 5.
							for(byte axis = 0; axis < 2; ++axis) {
								this.racers[j].consumeEnergy(-10);
								this.racers[i].consumeEnergy(-10);
								this.racers[j].velocity[axis] = (float)(this.racers[i].handling / this.racers[j].handling * (delta[axis] / distance) * 10.0D);
								this.racers[i].velocity[axis] = (float)(this.racers[j].handling / this.racers[i].handling * (-delta[axis] / distance) * 10.0D);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Passing a boost pickup within 6 units (36 is 6 squared) recharges energy, starts the
	 * flash, turns on boosting, and moves the light to a random marker 3 units up.
	 */
	private void checkBoostPads() {
		float[] delta = new float[3];
		float[] lightPosition = new float[3];

		// Each of the three pickups is tested against the player only.
		for(byte i = 0; i < 3; ++i) {
			this.boostPickups[i].getTranslation(lightPosition);

			for(byte j = 0; j < 3; ++j) {
				delta[j] = this.racers[0].position[j] - lightPosition[j];
			}

			if((double)(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]) < 36.0D) {
				this.flashTime = System.currentTimeMillis();
				this.boosting = true;
				this.racers[0].rechargeEnergy();
				float[] markerPosition = new float[3];
				this.markers[GeopodMIDlet.randomInt(0, 7)].getTranslation(markerPosition);
				this.boostPickups[i].setTranslation(markerPosition[0], markerPosition[1], markerPosition[2] + 3.0F);
			}
		}

	}

	/**
	 * Tracks the player's progress against its next checkpoint. While the wrong-way
	 * flag is set, the previous checkpoint is measured instead. nearestDistance holds the
	 * nearest distance so far, so when the distance starts growing, the wrong-way flag flips.
	 */
	private void updateLapProgress() {
		float[] target = new float[3];
		// A falling pod is never wrong-way; the flag is cleared both before and after the distance
		// test.
		if(this.racers[0].fallCounter != 0) {
			this.racers[0].wrongWay = false;
		}

		// Stepping back one and forward again reads the previous checkpoint's position while
		// waypointIndex ends where it started.
		if(this.racers[0].wrongWay) {
			this.racers[0].advanceWaypoint(-1);
		}

		this.checkpoints[this.racers[0].waypointIndex].getTranslation(target);
		if(this.racers[0].wrongWay) {
			this.racers[0].advanceWaypoint(1);
		}

		target[2] += this.racers[0].hoverHeight;

		for(byte axis = 0; axis < 3; ++axis) {
			target[axis] -= this.racers[0].position[axis];
		}

		double distance = Math.sqrt((double)(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]));

		if(!this.racers[0].wrongWay) {
			this.racers[0].checkpointDistance = (float)distance;
		} else {
			// A wrong-way player reports 1000, so drawPosition places them behind almost any
			// opponent at speedScale 1.
			this.racers[0].checkpointDistance = 1000.0F;
		}

		// Growing distance also clears finished and resets nearestDistance to 1000, so the next
		// frame starts a fresh minimum.
		if(distance > this.racers[0].nearestDistance) {
			if(this.racers[0].finished) {
				this.racers[0].finished = false;
			}

			this.racers[0].wrongWay = !this.racers[0].wrongWay;
			this.racers[0].nearestDistance = 1000.0D;
		} else {
			this.racers[0].nearestDistance = distance;
		}

		if(this.racers[0].fallCounter != 0) {
			this.racers[0].wrongWay = false;
		}

		// A lap counts when the player targets checkpoint 0, currentWaypoint equals
		// checkpointCount, and the pod is within 5 units of the finish line.
		if(this.racers[0].waypointIndex == 0 && this.racers[0].currentWaypoint == this.checkpointCount && distanceToFinishLine(0) < 5.0F) {
			this.racers[0].currentWaypoint = 0;
			// The first crossing starts the lap and race clocks without counting a lap.
			if(this.lapTimerStart == 0L) {
				this.lapTimerStart = System.currentTimeMillis();
				this.raceStartTime = System.currentTimeMillis();
			} else if(this.racers[0].wayIndex == 0) {
				// Lap times go in lapTimes[lapsTotal] and index 0 keeps the best: laps of 62000
				// and 58000 ms leave 58000 there.
				this.lapTimes[this.racers[0].lapsTotal] = System.currentTimeMillis() - this.lapTimerStart;
				if(this.racers[0].lapsTotal == 1) {
					this.lapTimes[0] = this.lapTimes[1];
				} else if(this.lapTimes[this.racers[0].lapsTotal] < this.lapTimes[0]) {
					this.lapTimes[0] = this.lapTimes[this.racers[0].lapsTotal];
				}

				this.lapTimerStart = System.currentTimeMillis();
				this.racers[0].lapsTotal++;
				// At lapsTotal 4 the race ends and the player takes the first place still -1.
				if(this.racers[0].lapsTotal == 4) {
					this.raceFinished = true;
					this.finishTime = System.currentTimeMillis();

					for(byte index = 0; index < 4; ++index) {
						if(this.finishOrder[index] == -1 || this.finishOrder[index] == 0) {
							this.finishOrder[index] = 0;
							break;
						}
					}
				}
			}
		}

		// Reaching a checkpoint: the radius is trackWidth + 16, less 0.01, plus 16/3 per count, so
		// 15.99 on most tracks and 16.49 on tracks 1 and 5 while counts are 0. The waypoint steps
		// in the direction of travel and the hint is cleared.
		if(distance < this.trackWidth + 16.0 - 0.01 + 16.0F * this.trackCheckCounts[this.trackVariant][this.racers[0].waypointIndex] / 3.0F) {
			this.racers[0].nearestDistance = 1000.0D;

			if(this.racers[0].wrongWay) {
				this.racers[0].advanceWaypoint(-1);
			} else {
				this.racers[0].advanceWaypoint(1);
			}

			this.hintIndex = -1;
			return;
		}

		// Within 50 units of a checkpoint whose shortcutTable entry is not 2, that entry becomes
		// the hint arrow.
		if(distance < 50.0D && this.shortcutTrack != -1 && this.shortcutTable[this.shortcutTrack][this.racers[0].waypointIndex] != 2) {
			this.hintIndex = this.shortcutTable[this.shortcutTrack][this.racers[0].waypointIndex];
		}
	}

	/**
	 * Returns the flat (x, y) distance from a pod to the infinite line through the two finish
	 * markers, from the offset length and its projection on the line. A car at (3, 4) with the
	 * line from (0, 0) to (10, 0) gives projection 3, offset 5 and distance 4, inside the 5-unit
	 * crossing test. 9990, 9991 and 9992 mark cases with no distance; all are far above 5, so no
	 * lap counts.
	 */
	private float distanceToFinishLine(int carIndex) {
		float[] lineStart = new float[3];
		float[] lineEnd = new float[3];
		float[] carPosition = new float[3];
		float[] lineDirection = new float[3];
		float[] carOffset = new float[3];
		this.carGroups[carIndex].getTranslation(carPosition);
		this.finishMarkers[1].getTranslation(lineEnd);
		this.finishMarkers[0].getTranslation(lineStart);

		for(byte axis = 0; axis < 2; ++axis) {
			lineDirection[axis] = lineEnd[axis] - lineStart[axis];
		}

		for(byte axis = 0; axis < 2; ++axis) {
			carOffset[axis] = carPosition[axis] - lineStart[axis];
		}

		carOffset[2] = 0.0F;
		lineDirection[2] = 0.0F;

		try {
			float projected = (float)(dot(lineDirection[0], carOffset[0], lineDirection[1], carOffset[1], lineDirection[2], carOffset[2]) / Math.sqrt(dot(lineDirection[0], lineDirection[0], lineDirection[1], lineDirection[1], lineDirection[2], lineDirection[2])));
			float offsetLength;
			if((offsetLength = (float)Math.sqrt(dot(carOffset[0], carOffset[0], carOffset[1], carOffset[1], carOffset[2], carOffset[2]))) < projected) {
				return 9990.0F;
			}
			float distance;
			if(Float.isNaN(distance = (float)Math.sqrt(offsetLength * offsetLength - projected * projected))) {
				return 9991.0F;
			}
			return distance;
		} catch (Exception ex) {
			return 9992.0F;
		}
	}

	/**
	 * Steers each opponent toward its current checkpoint, where sideOffset is used as a random
	 * sideways offset of -3 to 3. It also counts their laps and sets their throttle from how far
	 * the player leads.
	 */
	private void updateOpponents() {
		float[] target = new float[3];

		for(int racer = 1; racer < 4; ++racer) {
			this.checkpoints[this.racers[racer].waypointIndex].getTranslation(target);
			target[2] += this.racers[racer].hoverHeight;

			for(byte axis = 0; axis < 3; ++axis) {
				target[axis] = -(target[axis] - this.racers[racer].position[axis]);
			}

			this.racers[racer].checkpointDistance = (float)Math.sqrt((double)(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]));
			this.checkpoints[this.racers[racer].waypointIndex].getTranslation(target);
			target[2] += this.racers[racer].hoverHeight;

			for(byte axis = 0; axis < 2; ++axis) {
				// The target vector now includes sideOffset on x and y; x and y are normalised
				// below for the heading search.
				target[axis] = -(target[axis] + this.racers[racer].sideOffset - this.racers[racer].position[axis]);
			}

			target[2] = -(target[2] - this.racers[racer].position[2]);
			double distance = Math.sqrt((double)(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]));
			target[0] = (float)(target[0] / distance);
			target[1] = (float)(target[1] / distance);
			this.racers[racer].forward[2] = (float)(target[2] / distance);
			this.racers[racer].checkpointDistance = (float)distance;
			// Opponents use the same checkpoint and finish-line test as the player, but every
			// crossing adds a lap.
			if(this.racers[racer].waypointIndex == 0 && this.racers[racer].currentWaypoint == this.checkpointCount) {
				if(this.distanceToFinishLine(racer) < 5.0F) {
					this.racers[racer].currentWaypoint = 0;
					this.racers[racer].lapsTotal++;
				}

				// At lapsTotal 5 an opponent finishes: 101 marks it done for drawResults and the
				// braking below, and its pod id takes the first free place, or the place it
				// already holds.
				if(this.racers[racer].lapsTotal == 5) {
					this.racers[racer].lapsTotal = 101;
					this.racers[racer].minSpeed = 0;

					for(byte index = 0; index < 4; ++index) {
						if(this.finishOrder[index] == -1 || this.finishOrder[index] == this.racers[racer].podId) {
							this.finishOrder[index] = this.racers[racer].podId;
							break;
						}
					}
				}
			}

			// A pod targeting checkpoint 0 with currentWaypoint not 0 is credited one more lap's
			// worth of checkpoints.
			int playerPastStart = 0;
			if(this.racers[0].waypointIndex == 0 && this.racers[0].currentWaypoint != 0) {
				playerPastStart = 1;
			}

			int racerPastStart = 0;
			if(this.racers[racer].waypointIndex == 0 && this.racers[racer].currentWaypoint != 0) {
				racerPastStart = 1;
			}

			// how many checkpoints the player is ahead of this racer
			int lead = (this.racers[0].lapsTotal + 1) * this.checkpointCount + this.racers[0].waypointIndex + this.checkpointCount * playerPastStart - (this.racers[racer].lapsTotal * this.checkpointCount + this.racers[racer].waypointIndex + this.checkpointCount * racerPastStart);
			// The player's side carries one extra lap, so equal progress gives lead equal to
			// checkpointCount. With 21 checkpoints, the player on lap 1 at waypoint 5 and an
			// opponent on lap 1 at waypoint 3 give 47 - 24 = 23.
			this.racers[racer].setSpeedScale(lead);
			// Within 15 units the opponent moves on to the next checkpoint and picks a new
			// sideOffset.
			if(distance < 15.0D) {
				this.racers[racer].advanceWaypoint(1);
				this.racers[racer].sideOffset = GeopodMIDlet.randomInt(-3, 3);
			}

			float[] direction = new float[2];
			int bestHeading = 0;
			float bestDistance = 1000.0F;

			// Tests headings one degree left, straight and one degree right, keeping the one whose
			// (sin, cos) direction is closest to the target vector; on a tie the earlier angle
			// stays.
			for(int angle = this.racers[racer].heading - 1; angle < this.racers[racer].heading + 2; ++angle) {
				direction[0] = (float)Math.sin(Math.toRadians((double)angle));
				direction[1] = (float)Math.cos(Math.toRadians((double)angle));
				if((direction[0] - target[0]) * (direction[0] - target[0]) + (direction[1] - target[1]) * (direction[1] - target[1]) < bestDistance) {
					bestHeading = angle;
					bestDistance = (direction[0] - target[0]) * (direction[0] - target[0]) + (direction[1] - target[1]) * (direction[1] - target[1]);
				}
			}

			int turnSign = 1;
			if(Math.abs(this.racers[racer].heading - bestHeading) >= 180) {
				turnSign = -1;
			}

			// Nearly aligned, with squared error below 0.01, it accelerates; otherwise it turns
			// one step toward the best heading and eases off.
			if(bestDistance < 0.01) {
				this.racers[racer].applyThrottle(1);
			} else if(this.racers[racer].heading < bestHeading) {
				this.racers[racer].turnStep(1 * turnSign);
				this.racers[racer].applyThrottle(-1);
			} else if(this.racers[racer].heading > bestHeading) {
				this.racers[racer].turnStep(-1 * turnSign);
				this.racers[racer].applyThrottle(-1);
			}

			// Finished opponents brake with applyThrottle(-2) and stop fully once below 18.
			if(this.racers[racer].lapsTotal > 100) {
				this.racers[racer].applyThrottle(-2);
				if(this.racers[racer].speed < 18.0F) {
					this.racers[racer].speed = 0.0F;
				}
			}
		}

	}

	/**
	 * Moves each shadow under its pod, hoverHeight below it plus 1.5: a pod at z 10 with
	 * hoverHeight 4 casts at z 7.5.
	 */
	private void updateShadows() {
		for(byte index = 0; index < 4; ++index) {
			if(this.hiddenShadowRange[0] != 0) {
				if(this.racers[index].previousWaypoint() >= this.hiddenShadowRange[0] && this.racers[index].previousWaypoint() <= this.hiddenShadowRange[1]) {
					this.shadows[index].setRenderingEnable(false);
				} else {
					this.shadows[index].setRenderingEnable(true);
				}
			}

			this.shadows[index].setTranslation(this.racers[index].position[0], this.racers[index].position[1], this.racers[index].position[2] - this.racers[index].hoverHeight + 1.5F);
		}

	}

	/**
	 * Scales each flare with speed, from 0.3 when stopped to 0.5 at topSpeed, plus a jitter of
	 * randomInt(-1, 1) / 20 on each axis; at half speed the base is 0.4.
	 */
	private void updateGlows() {
		for(byte index = 0; index < 4; ++index) {
			// Re-reads the group's own flare sprite by the user id set in loadCarModel.
			this.flareSprites[index] = (Sprite3D)this.carGroups[index].find(999);
			float scale = 0.3F + 0.2F * this.racers[index].speed / this.racers[index].topSpeed;
			this.flareSprites[index].setScale(scale + 1.0F * GeopodMIDlet.randomInt(-1, 1) / 20.0F, scale + 1.0F * GeopodMIDlet.randomInt(-1, 1) / 20.0F, 1.0F);
		}

	}

	/**
	 * One shadow sprite is built and duplicated for each of the four pods, each copy added to the
	 * world.
	 */
	private void createShadows() {
		Object3D shadow0;
		((Node)(shadow0 = createAlphaSprite("/2d_images/flare_shadow.png"))).setRenderingEnable(true);

		for(byte i = 0; i < 4; ++i) {
			this.shadows[i] = (Sprite3D)shadow0.duplicate();
			this.world.addChild(this.shadows[i]);
			this.shadows[i].setScale(4.0F, 1.0F, 4.0F);
		}

	}

	/**
	 * Moves the player's pod: the z part of forward comes from the vector to the target
	 * checkpoint, the previous one when wrong-way, then the group is oriented from up and heading,
	 * update runs, and the new position is copied to the group for updateCamera to read.
	 */
	private void updatePlayerCar() {
		float[] target = new float[3];
		if(this.racers[0].wrongWay) {
			this.racers[0].advanceWaypoint(-1);
		}

		this.checkpoints[this.racers[0].waypointIndex].getTranslation(target);
		if(this.racers[0].wrongWay) {
			this.racers[0].advanceWaypoint(1);
		}

		target[2] += this.racers[0].hoverHeight;

		for(byte axis = 0; axis < 3; ++axis) {
			target[axis] = -(target[axis] - this.racers[0].position[axis]);
		}

		double distance = Math.sqrt((double)(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]));
		this.racers[0].forward[2] = (float)((double)target[2] / distance);
		this.racers[0].updateUp();
		this.carGroups[0].setOrientation(180.0F,this.racers[0].up[0], this.racers[0].up[1], this.racers[0].up[2]);
		this.carGroups[0].postRotate(-this.racers[0].heading, 0.0F, 0.0F, 1.0F);
		this.racers[0].update(System.currentTimeMillis());
		this.carGroups[0].setTranslation(this.racers[0].position[0], this.racers[0].position[1], this.racers[0].position[2]);
	}

	/**
	 * Computer pods run update before updateUp, and each group takes the position computed this
	 * frame; their forward z was set by updateOpponents on the frame before.
	 */
	private void updateCpuCars() {
		for(byte index = 1; index < 4; ++index) {
			this.racers[index].update(System.currentTimeMillis());
			this.racers[index].updateUp();
			this.carGroups[index].setTranslation(this.racers[index].position[0], this.racers[index].position[1], this.racers[index].position[2]);
			this.carGroups[index].setOrientation(180.0F,this.racers[index].up[0], this.racers[index].up[1], this.racers[index].up[2]);
			this.carGroups[index].postRotate(-this.racers[index].heading, 0.0F, 0.0F, 1.0F);
		}

	}

	/**
	 * Counts down once per frame from 45. The light box shows from 44, one red light from 29, two
	 * from 19 and three from 9; when the count reaches 1 the start sound plays and it jumps to 0,
	 * which releases input and opponents.
	 */
	private void drawCountdown(Graphics g) {
		if(this.countdown != 0) {
			--this.countdown;
			if(this.countdown == 1) {
				this.midlet.playSound(1);
				this.countdown = 0;
				return;
			}

			g.drawImage(this.midlet.lightsBgImage, 61, 0, 20);
			if(this.countdown < 10) {
				for(byte light = 0; light < 3; ++light) {
					g.drawImage(this.midlet.lightsRedImage, 65 + light * 16, 4, 20);
				}
			} else if(this.countdown < 20) {
				for(byte light = 0; light < 2; ++light) {
					g.drawImage(this.midlet.lightsRedImage, 65 + light * 16, 4, 20);
				}
			} else if(this.countdown < 30) {
				for(byte light = 0; light < 1; ++light) {
					g.drawImage(this.midlet.lightsRedImage, 65 + light * 16, 4, 20);
				}
			}

			// All pods are held at full energy until the start.
			for(byte index = 0; index < 4; ++index) {
				this.racers[index].energy = this.racers[index].maxEnergy;
			}

			// The PAUSE labels blink, shown for about half of every 400 ms.
			if(System.currentTimeMillis() % 400L <= 200L) {
				GeopodMIDlet.letterFont.drawText(g, "PAUSE", 1, 207, 36);
				GeopodMIDlet.letterFont.drawText(g, "PAUSE", 175, 207, 40);
				return;
			}
		}

	}

	/**
	 * Called each frame a pod is off track, counting fallCounter up. The fall starts at 2:
	 * gravity, zero speed, hidden shadow and, for the player, a parked camera and a vibration. At
	 * 12 the pod returns above the previous checkpoint facing the current one. The first fall
	 * takes 12 calls; once crashed is set, the player starts at 2 on the first call and takes 11.
	 */
	private void respawnRacer(int carIndex) {
		if(carIndex == 0 && this.crashed && this.racers[carIndex].fallCounter == 0) {
			this.racers[carIndex].fallCounter = 1;
		}

		this.racers[carIndex].fallCounter++;
		if(this.racers[carIndex].fallCounter > 1) {
			if(carIndex == 0) {
				this.crashed = true;
			}

			this.racers[carIndex].applyGravity(8.0F);
			this.racers[carIndex].speed = 0.0F;
			this.shadows[carIndex].setRenderingEnable(false);
			if(carIndex == 0) {
				this.cameraFollows = false;
				this.racers[0].wrongWay = false;
				this.racers[0].nearestDistance = 1000.0D;
				if(this.racers[carIndex].fallCounter == 2) {
					this.midlet.vibrate(400);
				}
			}
		}

		if(this.racers[carIndex].fallCounter >= 12) {
			if(carIndex == 0) {
				this.boosting = false;
				this.cameraFollows = true;
				this.resetHistory = true;
				this.backdropScroll = 0;
				this.background.setCrop(this.background.getCropX(), -this.backdropScroll, this.background.getCropWidth(), this.background.getCropHeight());
				this.racers[0].wrongWay = false;
				this.racers[0].nearestDistance = 1000.0D;
			}

			this.shadows[carIndex].setRenderingEnable(true);
			this.racers[carIndex].fallCounter = 0;
			float[] checkpointPosition = new float[3];
			// At waypoint 0 the previous checkpoint is the last one.
			if(this.racers[carIndex].waypointIndex != 0) {
				this.checkpoints[this.racers[carIndex].waypointIndex - 1].getTranslation(checkpointPosition);
			} else {
				this.checkpoints[this.checkpointCount - 1].getTranslation(checkpointPosition);
			}

			this.racers[carIndex].position[0] = checkpointPosition[0];
			this.racers[carIndex].position[1] = checkpointPosition[1];
			this.racers[carIndex].position[2] = checkpointPosition[2] + this.racers[carIndex].hoverHeight;
			this.racers[carIndex].speed = 0.0F;
			this.checkpoints[this.racers[carIndex].waypointIndex].getTranslation(checkpointPosition);
			this.racers[carIndex].steerToward(checkpointPosition[0], checkpointPosition[1]);
			this.racers[carIndex].consumeEnergy(-50);
		}

	}

	/**
	 * For each pod, measures the flat distance from the line through its previous and next
	 * checkpoints and calls respawnRacer when it is past the limit of trackWidth + 16 plus 16/3
	 * per count.
	 */
	private void checkOffTrack() {
		float[] previousCheckpoint = new float[3];
		float[] nextCheckpoint = new float[3];
		float[] carPosition = new float[3];
		float[] segment = new float[3];
		float[] carOffset = new float[3];

		for(byte carIndex = 0; carIndex < 4; ++carIndex) {
			this.carGroups[carIndex].getTranslation(carPosition);
			int previousIndex;
			// Waypoint 0 wraps back to the last checkpoint.
			if((previousIndex = this.racers[carIndex].waypointIndex - 1) == -1) {
				previousIndex = this.checkpointCount - 1;
			}

			this.checkpoints[this.racers[carIndex].waypointIndex].getTranslation(nextCheckpoint);
			this.checkpoints[previousIndex].getTranslation(previousCheckpoint);

			for(byte axis = 0; axis < 2; ++axis) {
				segment[axis] = nextCheckpoint[axis] - previousCheckpoint[axis];
			}

			for(byte axis = 0; axis < 2; ++axis) {
				carOffset[axis] = carPosition[axis] - previousCheckpoint[axis];
			}

			carOffset[2] = 0.0F;
			segment[2] = 0.0F;

			try {
				float projected = (float)(dot(segment[0], carOffset[0], segment[1], carOffset[1]) / Math.sqrt(dot(segment[0], segment[0], segment[1], segment[1])));
				float offsetLength;
				if((offsetLength = (float)Math.sqrt(dot(carOffset[0], carOffset[0], carOffset[1], carOffset[1]))) < projected) {
					// These exits use return, not continue, so pods after this one go unchecked
					// this frame.
					return;
				}

				float sideDistance;
				if(Float.isNaN(sideDistance = (float)Math.sqrt(offsetLength * offsetLength - projected * projected))) {
					return;
				}

				// The first test uses the next checkpoint's count and applies to every pod only
				// while the player is wrong-way; the second uses the previous checkpoint's count.
				if(sideDistance > this.trackWidth + 16.0F + 16.0F * this.trackCheckCounts[this.trackVariant][this.racers[carIndex].waypointIndex] / 3.0F && this.racers[0].wrongWay) {
					this.respawnRacer(carIndex);
				} else if(sideDistance > this.trackWidth + 16.0F + 16.0F * this.trackCheckCounts[this.trackVariant][this.racers[carIndex].previousWaypoint()] / 3.0F) {
					this.respawnRacer(carIndex);
				} else {
					// Opponents more than 10 units off centre ease off after the start; any pod
					// within the limit has its fall count cleared.
					if(sideDistance > 10.0F && carIndex > 0 && this.countdown == 0) {
						this.racers[carIndex].applyThrottle(-1);
					}

					this.racers[carIndex].fallCounter = 0;
				}
			} catch (Exception ex) {
				return;
			}
		}

	}

	/**
	 * Recursively strips and detaches the nodes under group, stopping at the first null child.
	 * Removing a direct child of the world moves later children down one index while the index
	 * still advances, so one pass can leave children attached; dispose runs it on the world eight
	 * times.
	 */
	private void releaseGroup(Group group) {
		for(byte index = 0; group.getChildCount() > index; ++index) {
			if(group.getChild(index) == null) {
				return;
			}

			try {
				Node child;
				if((child = group.getChild(index)) instanceof Group) {
					this.releaseGroup((Group)child);
				}

				if(child != null) {
					if(child instanceof Mesh) {
						releaseMesh((Mesh)child);
					}

					if(child instanceof Sprite3D) {
						releaseSprite((Sprite3D)child);
					}

					try {
						this.world.removeChild(child);
					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Swaps the sprite's image for a 1-by-1 Image2D and drops its appearance, so it no longer
	 * holds its texture; failures are only logged.
	 */
	private static void releaseSprite(Sprite3D sprite) {
		try {
			sprite.getAppearance();
			sprite.setImage(new Image2D(Image2D.RGB, 1, 1));
			sprite.setAppearance(null);
		} catch (Exception ex) {
			System.out.println("null sprite failed");
		}

	}

	/**
	 * For every submesh, clears texture unit 0 and the appearance, then drops the vertex buffer's
	 * normals and colours; positions and index buffers stay.
	 */
	private static void releaseMesh(Mesh mesh) {
		try {
			int submeshCount = mesh.getSubmeshCount();

			for(int index = 0; index < submeshCount; ++index) {
				Appearance appearance;
				Texture2D texture;
				if((appearance = mesh.getAppearance(index)) != null && (texture = appearance.getTexture(0)) != null) {
					texture.getImage();
				}

				mesh.getIndexBuffer(index);
				if(appearance != null) {
					appearance.setTexture(0, null);
				}

				mesh.setAppearance(index, null);
			}

			VertexBuffer vertexBuffer;
			(vertexBuffer = mesh.getVertexBuffer()).setNormals(null);
			vertexBuffer.setColors(null);
		} catch (Exception ex) {
			System.out.println("null Mesh failed");
		}

	}

	/**
	 * Tears down the race after the loop ends: world contents first, then pods, checkpoints,
	 * finish markers, gate, pickups and suns, and finally the Graphics3D camera and lights. An
	 * exception abandons the rest with one log line.
	 */
	private void dispose() {
		try {
			this.backdropLayer = null;

			for(byte i = 0; i < 8; ++i) {
				try {
					this.releaseGroup(this.world);
				} catch (Exception e) {}
			}

			Runtime.getRuntime().gc();
			this.minimapImage = null;
			releaseSprite(this.tempSprite);
			this.tempSprite = null;
			this.cameraHistory = null;
			this.trackCheckCounts = null;
			this.shortcutTable = null;
			this.debugValues = null;
			this.getGraphics();

			for(byte i = 0; i < 4; ++i) {
				this.racers[i].release();
				this.racers[i] = null;
				this.releaseGroup(this.carGroups[i]);
				this.carGroups[i] = null;
				releaseSprite(this.flareSprites[i]);
				this.flareSprites[i] = null;
				releaseSprite(this.shadows[i]);
				this.shadows[i] = null;
			}

			this.racers = null;
			this.carGroups = null;
			this.flareSprites = null;
			this.shadows = null;
			this.background = null;
			// The world's Background is set to null, as background was just cleared.
			this.world.setBackground(this.background);
			this.camera = null;

			for(byte i = 0; i < this.checkpointCount; ++i) {
				this.releaseGroup(this.checkpoints[i]);
			}

			this.checkpoints = null;

			for(byte i = 0; i < 2; ++i) {
				this.releaseGroup(this.finishMarkers[i]);
			}

			this.finishMarkers = null;
			this.releaseGroup(this.startGate);
			this.startGate = null;

			for(byte i = 0; i < 3; ++i) {
				releaseSprite(this.boostPickups[i]);
				this.boostPickups[i] = null;
			}

			this.boostPickups = null;

			for(byte i = 0; i < this.sunCount; ++i) {
				this.releaseGroup(this.sunGroups[i]);
				this.sunGroups[i] = null;
			}

			this.world = null;
			this.graphics3D = Graphics3D.getInstance();
			this.graphics3D.setCamera(null, null);
			this.graphics3D.resetLights();
			this.graphics3D = null;
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
			System.out.println("null failed");
		}

		try {
			Thread.currentThread();
			Thread.yield();
		} catch (Exception ex) {
			System.out.println("THREAD " + ex);
		}
	}

	/**
	 * Game thread body. A frame's simulation runs only while neither paused nor quitting, in this
	 * order: finish handling, boost, input, off-track checks, pickups, player and computer moves,
	 * opponent steering once the countdown is over, lap progress, shadows, glows, collisions,
	 * camera and the 3D render. The lens flare, 2D layer and flush run every frame, so the pause
	 * menu and results still appear.
	 */
	public final void run() {
		Graphics graphic;
		(graphic = this.getGraphics()).setClip(0, 0, 240, 304);
		this.graphics3D = Graphics3D.getInstance();

		while(this.running) {
			try {
				if(!this.paused && !this.quitRequested) {
					if(this.raceFinished) {
						// 416 ms after the finish the camera is parked 4 units above the start
						// gate and stops following.
						if(System.currentTimeMillis() - this.finishTime > 416L) {
							float[] gatePosition = new float[3];
							this.startGate.getTranslation(gatePosition);
							this.camera.setTranslation(gatePosition[0], gatePosition[1], gatePosition[2] + 4.0F);
							this.cameraFollows = false;
						}

						// The player slows by 3 per frame but not below 1.
						if(this.racers[0].speed > 0.0F) {
							this.racers[0].speed -= 3.0F;
							if(this.racers[0].speed < 1.0F) {
								this.racers[0].speed = 1.0F;
							}
						}

						// 2.5 seconds after the finish the results take over.
						if(System.currentTimeMillis() - this.finishTime > 2500L) {
							this.quitRequested = true;
						}
					}

					if(this.boosting) {
						this.racers[0].applyThrottle(1);
						// A boost ends when speed reaches topSpeed, or with energy below 40
						// percent when speed equals topSpeed times (0.4 plus the energy ratio).
						if(1.0 * this.racers[0].energy / this.racers[0].maxEnergy < 0.4 && this.racers[0].speed == this.racers[0].topSpeed * (0.4 + 1.0 * this.racers[0].energy / this.racers[0].maxEnergy)) {
							this.boosting = false;
						}

						if(this.racers[0].speed == this.racers[0].topSpeed) {
							this.boosting = false;
						}
					}

					if(!this.raceFinished) {
						this.handleInput();
					}

					this.checkOffTrack();
					this.checkBoostPads();
					this.updatePlayerCar();
					this.updateCpuCars();
					if(this.countdown == 0) {
						this.updateOpponents();
					}

					this.updateLapProgress();
					this.updateShadows();
					this.updateGlows();
					this.resolveCollisions();
					this.updateCamera();
					this.orientMeshToCamera();
					this.renderWorld(graphic);
				}

				this.drawSunOnScreen(graphic);
				this.renderFrame(graphic);
				this.flushGraphics();
				Thread.yield();
			} catch (Exception ex) {
				System.out.println(ex + " error in the loop");
			}

		}
		// Cleanup runs on this thread once running turns false.
		this.dispose();
		this.graphics3D = null;
	}

	/**
	 * Size changes are ignored; layout uses fixed coordinates for a 240-by-304 screen.
	 */
	public final void sizeChanged(int newWidth, int newHeight) {
	}
}
