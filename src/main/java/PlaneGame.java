/*
 * Runs a vertically scrolling shooter on a 176×208 full-screen canvas. The constructor loads
 * static data tables, then a thread calls updateKeys, update and a forced repaint once per frame;
 * update, paint and keyPressed each dispatch on screenState (0 logo, 1 menu, 2 game, 3 intro) and
 * then on subState. Key events set bits on the platform event thread and are also handed at once
 * to the current screen's key handler. Play works on shared static state: the player, the tile
 * map, pools of 30 enemies and 80 bullets, and scroll and event tables whose fired flags are reset
 * at every level start. Level progress and high scores persist in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PlaneGame extends Canvas implements Runnable, Actor {
	/**
	 * Target length of one frame in milliseconds; run sleeps away whatever part of it the update
	 * and paint did not use.
	 */
	public static int frameDelay = 70;
	/**
	 * Bitmask of keys currently held, built from keyMask bits by keyPressed, keyRepeated and
	 * keyReleased.
	 */
	public static int keysDown;
	/**
	 * Keys that went down since the previous frame, recomputed once per frame by updateKeys from
	 * keysDown and prevKeys.
	 */
	public static int keysPressed;
	public static int keysReleased;
	/**
	 * Set for a single frame when the same key is pressed again within repeatDelay frames of the
	 * press before it.
	 */
	public static int keysRepeat;
	/**
	 * Mask of the last fresh press that a second press may still turn into a repeat; cleared once
	 * a repeat fires.
	 */
	private static int heldKeys;
	private static int prevKeys;
	/**
	 * Frames since heldKeys was set; updateKeys increments it before comparing it with
	 * repeatDelay.
	 */
	private static int holdTicks;
	public static int musicSetting = 1;
	public static int repeatDelay = 5;
	/**
	 * Cleared only by the exit entry of the main menu, which ends the loop in run.
	 */
	private boolean running = true;

	private Thread gameThread;
	private boolean paused = false;
	private int lastKey = 0;
	/**
	 * Top-level screen: 0 logo, 1 menu, 2 game, 3 intro. update, paint and keyPressed all switch
	 * on it.
	 */
	private int screenState;

	/**
	 * Mode within the screen. In the menu: -1 main list, 0 a placeholder label, 2 settings, 3
	 * help, 4 about, 5 scores, 7 briefing. In the game: 0 title and loading, 2 entry, 1 play, 3
	 * result, 4 pause.
	 */
	public static int subState;
	/**
	 * Overlay chosen by checkEvents from eventTable and drawn by drawOverlay: 0 none, 1 dialogue
	 * box with portraits, 2 blinking warning image.
	 */
	public static int eventId;
	/**
	 * Frame counter that most screen changes reset to 0; it drives blinking (tick % 2), slide-ins
	 * and the 35-tick dialogue page timer.
	 */
	public static int tick;

	private Font font;
	private Image logoImage;
	private Image menuBackImage;
	private Image uiImage;
	private int menuIndex = 0;
	/**
	 * Position matters: menuItemKey maps indices 0–6 to new mission, continue, settings, help,
	 * about, scores and exit.
	 */
	private String[] menuItems = { "任务开始", "继续", "设置", "帮助", "关于", "排行榜", "退出" };
	private int pauseIndex = 0;
	private String[] pauseItems = { "继续", "主菜单" };
	public Image fontImage;
	/**
	 * Map sprite sheets, decoded one at a time by loadMapImages and cleared again once their
	 * sub-images are cut.
	 */
	public Image[] levelImages;
	/**
	 * Sub-images cut from the level sheets, one slot per Midlet.resources entry; map.render draws
	 * from this array.
	 */
	public static Image[] planeImages;

	public static Image planeSprite;
	public static Image supportIcon;
	public static Image numberImage;
	public static Image warningImage;
	public static Image chargeBarImage;
	public static Image hpBarBack;
	public static Image hpBarFill;

	/**
	 * Pool of 30 live enemies in which a null slot is free. initEnemies creates it only when it is
	 * null, clearEnemies drops it.
	 */
	public static CombatUnit[] enemies;
	/**
	 * One byte per levelData entry of the current level: -1 until that entry has spawned, then the
	 * enemies slot it was given, so each entry spawns at most once per level.
	 */
	public static byte[] enemySlots;

	/**
	 * Pool of 80 bullets, each an int[21] built by spawnBullets; null slots are free. Columns 1
	 * and 2 are world x and y, 3 the state (1 after a hit), 5 the animation frame, 9 damage, 10
	 * angle, 12 speed, 13 and 14 the hit box, 19 a delay or lifetime counter.
	 */
	public static int[][] bullets;
	public static Player2 player;

	/**
	 * Tile map of the current level, rebuilt by loadMap; drawing subtracts TileMap.scrollX and
	 * scrollY from world coordinates to get screen positions.
	 */
	public static TileMap map;

	public static Random random = new Random();

	/**
	 * Level within a stage, 0–4; after level 4 it wraps to 0 and stage rises.
	 */
	public static int levelIndex = 0;
	public boolean isNewGame = false;

	/**
	 * Every scrollPeriod frames the view target moves up scrollSpeed pixels, and every accelPeriod
	 * frames (0 means never) scrollSpeed grows by scrollAccel. advanceScrollEvents overwrites all
	 * four from scrollTable.
	 */
	public static int scrollSpeed = 1;
	public static int scrollPeriod = 1;
	public static int scrollAccel = 0;
	public static int accelPeriod = 0;

	/**
	 * Count of passes through the five levels, starting at 1; spawnEnemy divides enemy weapon
	 * value 1 by it and spawnBullets adds stage - 1 to bullet speed.
	 */
	public static int stage = 1;
	public static int planeType = 0;
	/**
	 * Number of choices on the briefing screen; choice 3 has no planeTable row and is replaced in
	 * updateBriefing before play.
	 */
	public static int planeCount = 4;
	public String[][] scores;
	public Paginator scoreList;
	/**
	 * Index of the high-score row the player's score would take, or -1 when it beats no row.
	 */
	public int rank = -1;
	/**
	 * Letters for name entry; index 0 is the underscore, which drawLetterText moves to glyph cell
	 * 26.
	 */
	public String[] letters = { "_", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Three indices into letters forming the entered name; nameCursor selects the one being
	 * edited.
	 */
	public int[] nameChars;
	public int nameCursor;
	/**
	 * Portrait id for the dialogue overlay, taken from the speaker prefix of the current page.
	 */
	public int speaker = 0;
	public MusicPlayer sound;
	/**
	 * introX holds the frame index of animation group 0, introTimer that of the group 2
	 * background, and introPhase counts completed loops of group 0; introY is the horizontal
	 * centre of the group 0 animation, whose y is fixed at 124.
	 */
	public int introX = 0;
	public int introTimer = 0;
	public int introPhase = 0;
	public int introY;
	public Image portrait2;
	public Image portrait3;
	public Image portrait4;
	public Image portrait1;
	/**
	 * Briefing animation frame index; it stops advancing once the countdown starts and is then
	 * reused as a plane type in updateBriefing.
	 */
	public int selectOffset = 0;
	/**
	 * -1 while a plane is being chosen; from 0 it counts frames after the choice and starts the
	 * level once it passes 20.
	 */
	public int countdown = -1;
	public Image sImage;
	public Image groundImage;
	/**
	 * Counts resources cut during level loading; drawLevelTitle also uses it for how much of the
	 * stage text and progress bar to show.
	 */
	public int loadProgress;
	public int flashPhase = 0;
	public int flashTick = 0;
	/**
	 * While above 0, scrollWorld counts flashTick up to 3 * flashTimer and then ends the flash;
	 * drawOverlay whites out the screen on every third tick while it is above 4.
	 */
	public static int flashTimer = 0;
	/**
	 * Two drifting clouds on levels 0 and 2: the X fields are world x, the Timer fields are screen
	 * y, which grows by twice the scroll speed per frame.
	 */
	public int cloudXA = 0;
	public int cloudXB = 0;
	public int cloudTimerA = 0;
	public int cloudTimerB = 0;
	/**
	 * One cursor that navigate moves for the main menu, the briefing and the pause menu; goToMenu,
	 * startBriefing and openPause seed it from their own index before use.
	 */
	private int selIndex;
	public int helpPage;
	/**
	 * Pages built by wrapText, shared by the help screen and the in-game dialogue; they are
	 * rebuilt only after clearHelp resets helpReady.
	 */
	public Vector helpLines;
	public int helpPageCount;
	public boolean helpReady = false;
	/**
	 * Set by checkSaveExists every time the menu is entered.
	 */
	public boolean hasSave = false;
	public Image[] artImages;
	/**
	 * Images for the intro and briefing animations, one per artPaths entry; column 0 of frameTable
	 * indexes this array.
	 */
	public String[] artPaths = { "/uires/p1", "/uires/p2", "/uires/01", "/uires/s01", "/uires/s01a", "/uires/f10",
			"/uires/f30", "/uires/f40" };
	/**
	 * One row per drawable cut: artImages index, source x, source y, width, height, and an
	 * optional sixth value that drawAnimFrame passes to drawRotatedImage as the rotation (0 when
	 * absent).
	 */
	public short[][] frameTable = { { 1, 250, 20, 25, 9 }, { 1, 250, 29, 25, 13 }, { 1, 250, 42, 25, 13 },
			{ 1, 250, 55, 25, 13 }, { 1, -1, 0, 47, 20 }, { 1, -1, 0, 68, 34 }, { 1, -1, 0, 251, 39 },
			{ 1, -1, 0, 251, 44 }, { 1, -1, 0, 251, 48 }, { 1, -1, 0, 251, 54 }, { 1, -1, 0, 251, 58 },
			{ 1, -1, 0, 251, 64 }, { 1, -1, 0, 251, 68 }, { 1, -1, 0, 251, 75 }, { 1, -1, 0, 251, 82 },
			{ 1, -1, 0, 250, 86 }, { 1, 254, 0, 10, 10 }, { 1, 265, 0, 6, 5 }, { 1, 254, 10, 10, 10 },
			{ 1, 265, 10, 6, 5 }, { 1, 276, 64, 54, 6 }, { 1, 276, 40, 54, 6 }, { 1, 281, 0, 48, 12 },
			{ 1, 281, 20, 48, 12 }, { 1, 276, 46, 54, 15 }, { 2, -1, 0, 177, 31 }, { 4, 0, 0, 176, 59 },
			{ 2, 0, 31, 176, 118 }, { 3, 0, 4, 32, 29 }, { 5, 0, 0, 100, 122 }, { 3, 0, 66, 89, 14 },
			{ 3, 92, 54, 2, 33 }, { 3, 92, 54, 2, 33, 5 }, { 3, 0, 0, 32, 4 }, { 3, 0, 0, 24, 4 },
			{ 3, 0, 0, 20, 4 }, { 3, 0, 0, 16, 4 }, { 3, 64, 0, 30, 32 }, { 3, 32, 4, 32, 30 },
			{ 3, 0, 34, 30, 32 }, { 6, 1, 0, 114, 112 }, { 3, 30, 34, 51, 14 }, { 3, 43, 66, 46, 14 },
			{ 3, 0, 0, 27, 4 }, { 3, 0, 0, 28, 4 }, { 7, 0, 0, 97, 119 }, { 3, 0, 0, 36, 4 },
			{ 3, 30, 48, 33, 15 }, { 0, 0, 0, 94, 208 } };
	/**
	 * Indexed [group][anim][frame]; each frame lists triples of frameTable index and x/y offset
	 * from the anchor point. Group 0 plays in the intro, group 1 holds one animation per briefing
	 * choice, group 2 is the intro background. drawAnimFrame also accepts a one-value frame, drawn
	 * at offset 0.
	 */
	public short[][][][] animTable = { { { { 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2,
			0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 4, -114, -10 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 5, -108, -17 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 6, -19, -21 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 7, -19, -23 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 8, -20, -25 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 9, -19, -27 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 10, -19, -30 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 11, -19, -33 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 12, -19, -36 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 13, -19, -39 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 14, -19, -42 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 125, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 99, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 50, -7, 2, 74, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 58, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25,
					-7, 2, 33, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 25, -7, 2, -75, -7, 2, -25, -7, 2, -50, -7, 2, 0, -7, 15, -19,
					-43 },
			{ 0, -150, -5, 1, -125, -7, 2, -100, -7, 3, -25, -7, 2, -75, -7, 2, -50, -7, 15, -19, -43 },
			{ 0, -150, -5, 1, -125, -7, 15, -19, -43, 2, -100, -7, 3, -62, -7, 2, -87, -7 },
			{ 0, -150, -5, 1, -125, -7, 15, -19, -43, 3, -100, -7 }, { 15, -19, -43 } },
			{ { 15, -19, -43 }, { 15, -19, -43, 16, -32, -5, 17, 38, -3, 18, -32, -5 },
					{ 15, -19, -43, 19, 38, -3, 16, -32, -5 } },
			{ { 20, -204, -28, 21, -204, -31, 15, -19, -43, 22, -154, -34, 23, -154, -25, 20, -256, -28, 21, -255,
					-31 },
					{ 15, -19, -43, 16, -32, -5, 17, 38, -3, 24, -157, -32, 18, -32, -5, 24, -255, -31, 24, -202,
							-31, 21, -255, -35, 20, -256, -25, 20, -204, -25, 23, -154, -22, 22, -154, -38, 21, -204,
							-35 },
					{ 24, -317, -31, 24, -245, -32, 24, -155, -30, 15, -19, -43, 19, 38, -3, 16, -32, -5, 24, -200,
							-30, 21, -204, -38, 22, -154, -41, 23, -154, -20, 20, -204, -23, 20, -256, -23, 21, -255,
							-38, 21, -309, -38, 20, -310, -23, 24, -297, -31, 24, -354, -32, 20, -352, -23, 21, -351,
							-38, 24, -297, -31 } },
			{ { 24, 25, -29, 24, -28, -28, 24, -69, -29, 21, -69, -36, 24, 78, -28, 20, -70, -21, 20, -28, -21, 21,
					-25, -36, 21, 25, -36, 20, 24, -21, 20, 76, -21, 21, 76, -36 },
					{ 24, 25, -32, 24, -28, -26, 24, -69, -26, 21, -69, -41, 24, 78, -31, 20, -70, -16, 20, -28,
							-16, 21, -25, -41, 21, 25, -41, 20, 24, -16, 20, 76, -16, 21, 76, -41, 24, 78, -27, 24,
							25, -27, 24, -28, -32, 24, -69, -32 },
					{ 24, 25, -38, 24, -29, -20, 24, -71, -21, 21, -70, -47, 24, 79, -37, 20, -71, -10, 20, -29,
							-10, 21, -26, -47, 21, 25, -47, 20, 24, -10, 20, 76, -10, 21, 76, -47, 24, 78, -20, 24,
							25, -20, 24, -28, -37, 24, -70, -38, 24, -70, -27, 24, -28, -27, 24, 24, -27, 24, 76,
							-27 },
					{ 24, 25, -45, 24, -28, -12, 24, -70, -13, 21, -69, -55, 24, 76, -45, 20, -70, -2, 20, -28, -2,
							21, -25, -55, 21, 25, -55, 20, 24, -2, 20, 76, -2, 21, 76, -55, 24, 78, -13, 24, 25, -13,
							24, -27, -45, 24, -69, -46, 24, -69, -28, 24, -27, -27, 24, 24, -28, 24, 76, -28, 24,
							76, -42, 24, 25, -42, 24, -27, -42, 24, -69, -42 },
					{ 24, 25, -55, 24, -28, -2, 24, -70, -3, 21, -69, -65, 24, 76, -55, 20, -70, 8, 20, -28, 8, 21,
							-25, -65, 21, 25, -65, 20, 24, 8, 20, 76, 8, 21, 76, -65, 24, 78, -3, 24, 25, -3, 24,
							-27, -55, 24, -69, -56, 24, -69, -37, 24, -27, -27, 24, 25, -37, 24, 76, -37, 24, 76,
							-52, 24, 25, -52, 24, -27, -52, 24, -69, -52, 24, -27, -37, 24, -69, -17, 24, -27, -16,
							24, 24, -17, 24, 76, -17, 24, 25, -32, 24, 76, -32, 24, -27, -32, 24, -69, -32 },
					{ 24, 25, -65, 24, -28, 8, 24, -70, 7, 21, -69, -75, 24, 76, -65, 20, -70, 18, 20, -28, 18, 21,
							-25, -75, 21, 25, -75, 20, 24, 18, 20, 76, 18, 21, 76, -75, 24, 78, 7, 24, 25, 7, 24, -27,
							-65, 24, -69, -66, 24, -69, -27, 24, -27, -17, 24, 25, -27, 24, 76, -27, 24, 76, -62,
							24, 25, -62, 24, -27, -62, 24, -69, -62, 24, -27, -27, 24, -69, -7, 24, -27, -6, 24, 24,
							-7, 24, 76, -7, 24, 25, -22, 24, 76, -22, 24, -27, -22, 24, -69, -22, 24, -69, -52, 24,
							-27, -52, 24, 25, -52, 24, 76, -52, 24, -69, -42, 24, -27, -42, 24, 25, -42, 24, 76,
							-42 },
					{ 24, 25, -77, 24, -28, 20, 24, -70, 19, 21, -69, -87, 24, 76, -77, 20, -70, 30, 20, -28, 30,
							21, -25, -87, 21, 25, -87, 20, 24, 30, 20, 76, 30, 21, 76, -87, 24, 78, 19, 24, 25, 19,
							24, -27, -77, 24, -69, -78, 24, -69, -25, 24, -27, -5, 24, 25, -25, 24, 76, -25, 24, 76,
							-74, 24, 25, -74, 24, -27, -74, 24, -69, -74, 24, -27, -25, 24, -69, 5, 24, -27, 6, 24,
							24, 5, 24, 76, 5, 24, 25, -10, 24, 76, -10, 24, -27, -10, 24, -69, -10, 24, -69, -64, 24,
							-27, -64, 24, 25, -64, 24, 76, -64, 24, -69, -54, 24, -27, -54, 24, 25, -54, 24, 76,
							-54, 24, -69, -40, 24, -27, -40, 24, 25, -40, 24, 76, -40 },
					{ 24, 25, -88, 24, -29, 58, 24, -71, 57, 21, -70, -98, 24, 76, -88, 20, -71, 68, 20, -29, 68,
							21, -26, -98, 21, 25, -98, 20, 24, 68, 20, 76, 68, 21, 76, -98, 24, 78, 57, 24, 25, 57,
							24, -28, -88, 24, -70, -89, 24, -70, 6, 24, -28, 33, 24, 25, 6, 24, 77, 8, 24, 76, -85,
							24, 25, -85, 24, -28, -85, 24, -70, -85, 24, -28, 6, 24, -70, 43, 24, -28, 44, 24, 24,
							43, 24, 76, 43, 24, 25, 28, 24, 76, 28, 24, -28, 28, 24, -70, 28, 24, -70, -75, 24, -28,
							-75, 24, 25, -75, 24, 76, -75, 24, -70, -65, 24, -28, -65, 24, 25, -65, 24, 76, -65, 24,
							-70, -51, 24, -28, -51, 24, 25, -51, 24, 76, -51, 24, 76, 28, 24, 75, -37, 24, 24, -37,
							24, -29, -37, 24, -71, -37, 24, -71, -22, 24, -29, -22, 24, 24, -22, 24, 75, -22, 24, 75,
							-7, 24, 23, -8, 24, -29, -8, 24, -72, -8, 24, 25, 13, 24, 77, 14, 24, -28, 13, 24, -70,
							13 } } },
			{ { { 25, -1, -88, 26, 0, -45, 27, 0, 45, 28, -65, 83, 29, 1, -19, 30, -44, -89, 31, -83, 83, 32, -46, 83,
					33, -33, -4, 34, -37, 26, 35, -39, 11, 36, -41, 41 },
					{ 26, 137, -45, 25, -1, -88, 26, -39, -45, 27, 0, 45, 37, -64, 83, 29, 1, -19, 30, -44, -89, 31,
							-83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4 },
					{ 25, -1, -88, 27, 0, 45, 26, 88, -45, 26, -88, -45, 38, -63, 84, 29, 1, -19, 30, -44, -89, 31,
							-83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4 },
					{ 25, -1, -88, 26, -122, -45, 27, 0, 45, 26, 54, -45, 39, -64, 85, 29, 1, -19, 30, -44, -89, 31,
							-83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4 } },
					{ { 25, -1, -88, 26, 0, -45, 27, 0, 45, 28, -22, 83, 40, 1, -18, 31, -40, 83, 32, -3, 83, 41,
							-62, -88, 42, -11, -89, 36, -41, 41, 43, -36, 11, 44, -35, -4, 34, -37, 26 },
							{ 26, 137, -45, 25, -1, -88, 27, 0, 45, 26, -39, -45, 37, -21, 83, 40, 1, -18, 31, -40,
									83, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26,
									41, -62, -88, 42, -11, -89 },
							{ 25, -1, -88, 27, 0, 45, 38, -20, 84, 40, 1, -18, 31, -40, 83, 26, 88, -45, 26, -88,
									-45, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26,
									41, -62, -88, 42, -11, -89 },
							{ 25, -1, -88, 27, 0, 45, 39, -21, 85, 40, 1, -18, 26, -122, -45, 31, -40, 83, 26, 54,
									-45, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26,
									41, -62, -88, 42, -11, -89 } },
					{ { 25, -1, -88, 26, 0, -45, 27, 0, 45, 28, 19, 83, 45, 1, -25, 31, 1, 83, 32, 38, 83, 46, -31,
							11, 35, -39, -4, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89 },
							{ 25, -1, -88, 26, 137, -45, 27, 0, 45, 37, 20, 83, 31, 1, 83, 26, -39, -45, 32, 38, 83,
									45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47,
									-70, -89 },
							{ 25, -1, -88, 26, -88, -45, 27, 0, 45, 38, 21, 84, 26, 88, -45, 31, 1, 83, 32, 38, 83,
									45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47,
									-70, -89 },
							{ 25, -1, -88, 27, 0, 45, 39, 20, 85, 26, 54, -45, 26, -122, -45, 31, 1, 83, 32, 38, 83,
									45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47,
									-70, -89 } },
					{ { 25, -1, -88, 27, 0, 45, 28, 61, 83, 31, 43, 83, 32, 80, 83, 26, 0, -45, 29, 1, -19, 33, -33,
							-4, 35, -39, 11, 29, 1, -19, 36, -41, 41, 34, -37, 26, 30, -44, -89 },
							{ 25, -1, -88, 27, 0, 45, 37, 62, 83, 31, 43, 83, 26, -62, -45, 26, 114, -45, 32, 80, 83,
									40, 1, -18, 36, -41, 41, 44, -35, -4, 43, -36, 11, 34, -37, 26, 42, -11, -89, 41,
									-62, -88 },
							{ 25, -1, -88, 27, 0, 45, 38, 63, 84, 31, 43, 83, 26, 67, -45, 26, -109, -45, 32, 80, 83,
									45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47,
									-70, -89 } } },
			{ { { 48, 42, 0, 48, -52, 0 }, { 48, 118, 0, 48, -70, 0, 48, 24, 0 }, { 48, 92, 0, 48, -96, 0, 48, -2, 0 },
					{ 48, 80, 0, 48, -108, 0, 48, -14, 0 }, { 48, 48, 0, 48, -46, 0 },
					{ 48, 117, 0, 48, -70, 0, 48, 24, 0 }, { 48, -86, 0, 48, 8, 0, 48, 101, 0 },
					{ 48, -109, 0, 48, 77, 0, 48, -16, 0 } } } };

	/**
	 * Enemy placements per level, read from /res/leveldata.map: each entry begins with an npc
	 * type, world x and world y, then two values that spawnEnemy copies into param[3] and
	 * param[4].
	 */
	public static short[][][] levelData;
	/**
	 * One row per plane type. Columns 1 and 2 equal the start x 88 and y 6144 that initStageParams
	 * writes into player.stats; initPlayer hands the whole row and its column 24 to player.load.
	 */
	public static int[][] planeTable = {
			{ 0, 88, 3072 * 2, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 1, 1, 30, 30, 3, 3, 8, 16, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 3072 * 2, 0, 0, 0, 0, 0, 6, 6, 0, 0, 0, 1, 1, 40, 40, 3, 3, 8, 16, 0, 0, 0, 0, 0, 0 },
			{ 2, 88, 3072 * 2, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 1, 1, 50, 50, 4, 4, 8, 16, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Per level, rows of {view y threshold, speed or -1 to keep it, period, accel, accel period,
	 * fired flag}. Thresholds fall row by row because the view moves toward smaller y, so rows
	 * fire in order; the last column is runtime state cleared by resetScrollTable.
	 */
	public static short[][][] scrollTable = {
			{ { 6100, 4, 1, 0, 0, 0 }, { 5280, 2, 1, 0, 0, 0 }, { 4060, 1, 1, 0, 0, 0 }, { 2500, 2, 1, 0, 0, 0 },
					{ 2048, 5, 1, 0, 0, 0 }, { 1500, 2, 1, 0, 0, 0 }, { 528, 1, 1, 0, 0, 0 } },
			{ { 6100, 2, 1, 0, 0, 0 }, { 4500, 1, 1, 0, 0, 0 }, { 3100, 2, 1, 0, 0, 0 }, { 2400, 5, 1, 0, 0, 0 },
					{ 1500, 2, 1, 0, 0, 0 }, { 528, 1, 1, 0, 0, 0 } },
			{ { 6100, 3, 1, 0, 0, 0 }, { 5100, 5, 1, 0, 0, 0 }, { 4100, 3, 1, 0, 0, 0 }, { 3100, 5, 1, 0, 0, 0 },
					{ 2100, 2, 1, 0, 0, 0 }, { 1100, 4, 1, 0, 0, 0 }, { 528, 1, 1, 0, 0, 0 } },
			{ { 6100, 2, 1, 0, 0, 0 }, { 5000, 1, 1, 0, 0, 0 }, { 3200, 2, 1, 0, 0, 0 }, { 2500, 5, 1, 0, 0, 0 },
					{ 1800, 2, 1, 0, 0, 0 }, { 1000, 4, 1, 0, 0, 0 }, { 528, 1, 1, 0, 0, 0 } },
			{ { 6100, 2, 1, 0, 0, 0 }, { 4000, 1, 1, 0, 0, 0 }, { 3000, 2, 1, 0, 0, 0 }, { 2800, 5, 1, 0, 0, 0 },
					{ 2000, 2, 1, 0, 0, 0 }, { 1000, 4, 1, 0, 0, 0 }, { 528, 1, 1, 0, 0, 0 } } };
	/**
	 * Per level, rows whose first three columns are view y threshold, eventId and fired flag. For
	 * level 0 the dialogue opens once scrollY is below 5900, is cleared below 5380, the warning
	 * shows below 2300 and is cleared below 2000.
	 */
	public static short[][][] eventTable = {
			{ { 6100, 0, 0, 0 }, { 5900, 1, 0, 0 }, { 5380, 0, 0, 0 }, { 2300, 2, 0, 0 }, { 2000, 0, 0, 0 } },
			{ { 6100, 0, 0, 0 }, { 5900, 1, 0, 0 }, { 5650, 0, 0, 0 }, { 2480, 2, 0, 0 }, { 2248, 0, 0, 0 } },
			{ { 6100, 0, 0, 0 }, { 5900, 1, 0, 0 }, { 5550, 0, 0, 0 }, { 2472, 2, 0, 0 }, { 2228, 0, 0, 0 } },
			{ { 6100, 0, 0, 0 }, { 5900, 1, 0, 0 }, { 5650, 0, 0, 0 }, { 2500, 2, 0, 0 }, { 2220, 0, 0, 0 } },
			{ { 6100, 0, 0, 0 }, { 5900, 1, 0, 0 }, { 5650, 0, 0, 0 }, { 2450, 2, 0, 0 }, { 2100, 0, 0, 0 } } };
	/**
	 * Indexed 0–90, rising from 0 to 1048576 (1 << 20). sinValue reads it directly and cosValue
	 * reads it mirrored, both in 20-bit fixed point.
	 */
	public static final int[] sinTable = { 0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033, 182083,
			200077, 218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634, 375776, 392803, 409711,
			426494, 443147, 459665, 476043, 492276, 508359, 524287, 540056, 555660, 571095, 586356, 601438, 616337,
			631048, 645567, 659890, 674011, 687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243, 791370,
			803255, 814896, 826289, 837430, 848315, 858943, 869308, 879409, 889242, 898805, 908093, 917105, 925837,
			934288, 942453, 950332, 957921, 965219, 972222, 978930, 985339, 991448, 997255, 1002758, 1007955, 1012846,
			1017428, 1021701, 1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 1042831, 1044585, 1046021, 1047138,
			1047937, 1048416, 1048576 };
	/**
	 * Rises from 0 at index 0 to 0x7fffffff at index 90 in the same 20-bit fixed point as
	 * sinTable. findAngleIndex returns the index whose neighbours bracket a |dy/dx| ratio and
	 * angleBetween uses it as degrees; entry 45 is 1048575, just under 1 << 20, so equal |dx| and
	 * |dy| give 45.
	 */
	private static final int[] angleTable = { 0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078,
			184892, 203822, 222881, 242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652,
			445094, 466856, 488959, 511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953, 707273, 734220,
			761835, 790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460, 1164561,
			1206248, 1249644, 1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072, 1745123, 1816186,
			1891681, 1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316, 2731633, 2880938, 3045285, 3227185,
			3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 8539966, 9976534,
			11985278, 14995335, 20008021, 30027287, 60072878, 0x7fffffff };

	private void loadLogo() {
		// The image is only created, not kept.
		try {
			Image.createImage("/migUI.png");
		} catch (IOException ex) {
		}
	}

	/**
	 * All data tables and the logo are loaded before the thread starts, so the first update and
	 * paint already find them.
	 */
	public PlaneGame(Midlet midlet) {
		loadLogo();
		setFullScreenMode(true);
		initGame();

		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(this);
		// The game loop runs on this thread, while key callbacks keep arriving on the platform
		// event thread.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void paint(Graphics g) {
		// Clears the whole screen to black every frame; fillRectColor also leaves the clip at full
		// screen for the drawing that follows.
		fillRectColor(0, 0, 176, 208, g, 0x000000);
		g.setColor(0xffffff);

		// drawWrappedText and wrapText measure with the font field set here; both run only inside
		// paint, after this assignment.
		g.setFont(Actor.DEFAULT_FONT);
		font = Actor.DEFAULT_FONT;

		switch (screenState) {
		case 0:
			drawLogo(g);
			break;
		case 1:
			drawMenu(g);
			break;
		case 2:
			drawGame(g);
			break;
		case 3:
			drawIntro(g);
			break;
		}
	}

	/**
	 * Advances tick once, then runs the current screen's logic; state 3 calls tickFrame as well,
	 * so during the intro tick grows by two per frame.
	 */
	private void update() {
		tick++;
		switch (screenState) {
		case 0:
			updateLogo();
			break;
		case 1:
			updateMenu();
			break;
		case 2:
			updateGame();
			break;
		case 3:
			tickFrame();
			break;
		}
	}

	/**
	 * Fixed-rate loop: keys, logic, then a repaint forced through serviceRepaints so painting is
	 * included in the frame time. Example: a 30 ms frame sleeps 40 ms to fill the 70 ms
	 * frameDelay; a frame longer than 70 ms does not sleep.
	 */
	public final void run() {
		long frameStart = 0L, frameEnd = 0L;
		while (running) {
			frameStart = System.currentTimeMillis();
			if (!paused) {
				updateKeys();
				update();
				repaint();
				serviceRepaints();
			}
			frameEnd = System.currentTimeMillis();

			if ((frameEnd - frameStart) < frameDelay) {
				try {
					Thread.sleep(frameDelay - (frameEnd - frameStart));
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Runs on the event thread: it records the key bit, then calls the current screen's handler
	 * immediately instead of waiting for the next frame.
	 */
	public final void keyPressed(int keyCode) {
		paused = true;
		keysDown |= keyMask(keyCode);
		lastKey = keyCode;
		paused = false;
		switch (screenState) {
		case 0:
			break;
		case 1:
			menuKey(lastKey);
			break;
		case 2:
			gameKey(lastKey);
			break;
		case 3:
			introKey(lastKey);
			break;
		}
	}

	/**
	 * Only refreshes the held bit; repeated key events never reach the screen key handlers.
	 */
	public final void keyRepeated(int keyCode) {
		keysDown |= keyMask(keyCode);
	}

	/**
	 * The bit set in keysReleased here is overwritten by the next updateKeys, which derives
	 * releases from prevKeys.
	 */
	public final void keyReleased(int keyCode) {
		keysDown &= ~keyMask(keyCode);
		keysReleased |= keyMask(keyCode);
		lastKey = 0;
	}

	/**
	 * Called from showNotify, so keysDown starts empty whenever the canvas is shown again.
	 */
	private static void resetKeys() {
		holdTicks = 0;
		prevKeys = 0;
		heldKeys = 0;
		keysRepeat = 0;
		keysReleased = 0;
		keysPressed = 0;
		keysDown = 0;
	}

	/**
	 * Derives per-frame edges from keysDown. A fresh press opens a repeat window in heldKeys;
	 * pressing the same key set again while holdTicks is below repeatDelay sets keysRepeat for
	 * that frame. Example with repeatDelay 5: fire pressed at frame 10 resets holdTicks to 0, is
	 * released, and pressed again at frame 13 with holdTicks 3, so keysRepeat holds fire during
	 * frame 13.
	 */
	private static void updateKeys() {
		holdTicks++;
		keysPressed = keysDown & ~prevKeys;
		keysReleased = prevKeys & ~keysDown;
		prevKeys = keysDown;

		if (keysPressed != 0) {
			if (heldKeys != 0 && holdTicks < repeatDelay && heldKeys == keysPressed) {
				keysRepeat = keysPressed;
				heldKeys = 0;
			} else {
				holdTicks = 0;
				keysRepeat = 0;
				heldKeys = keysPressed;
			}
		} else if (keysRepeat != 0) {
			keysRepeat = 0;
		}
	}

	public static boolean isKeyDown(int key) {
		if ((keysDown & key) != 0)
			return true;
		else
			return false;
	}

	public static boolean isKeyPressed(int key) {
		if ((keysPressed & key) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Maps raw key codes to bits. The MIDP game-action codes 1, 6, 2, 5 and 8 (up, down, left,
	 * right, fire) and the codes -1 to -5 share the bits 1, 2, 4, 8 and 16 in that order; digits
	 * '1'–'9' take bits 256–65536, '0', '*' and '#' take 131072, 262144 and 524288, and -6 and -7
	 * take the two highest bits. Unknown codes give 0 and change nothing.
	 */
	private static int keyMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 2097152;
		case -6:
			return 1048576;
		case -5:
			return 16;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 1:
			return 1;
		case 2:
			return 4;
		case 5:
			return 8;
		case 6:
			return 2;
		case 8:
			return 16;
		case 10:
			return 32;
		case 20:
			return 16;
		case 21:
			return 1048576;
		case 22:
			return 2097152;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 131072;
		case 49:
			return 256;
		case 50:
			return 512;
		case 51:
			return 1024;
		case 52:
			return 2048;
		case 53:
			return 4096;
		case 54:
			return 8192;
		case 55:
			return 16384;
		case 56:
			return 32768;
		case 57:
			return 65536;
		default:
			return 0;
		}
	}

	/**
	 * Loads the binary tables in a fixed order before the music player and logo; each loader
	 * swallows its own errors, so a bad file leaves its table partly built or null instead of
	 * stopping startup.
	 */
	private void initGame() {
		loadNpcItems();
		loadPlaytime();
		loadActionList();
		loadPaths();
		loadAmmo();
		loadLevelData();
		loadNpcIndex();
		sound = new MusicPlayer();
		if (logoImage == null) {
			logoImage = loadImage("/res/miglogo");
		}
		tick = 0;
		screenState = 0;
	}

	/**
	 * Builds a fresh player from the current planeType's row, so planeType must be 0–2 here
	 * because planeTable has three rows.
	 */
	private static void initPlayer() {
		player = new Player2();
		player.load(planeTable[planeType], planeTable[planeType][24]);
	}

	private void releaseImages() {
		logoImage = null;
		System.gc();
	}

	/**
	 * The logo stays for 31 frames, about 2.2 s at the 70 ms frame delay, before the intro starts.
	 */
	private void updateLogo() {
		if (tick > 30) {
			releaseImages();
			startIntro();
		}
	}

	private void drawLogo(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(logoImage, 88, 104, 3);
	}

	/**
	 * Loads the menu images and animation art, then starts the intro with group 0 centred at x 88
	 * and y 124.
	 */
	private void startIntro() {
		if (logoImage == null) {
			logoImage = loadImage("/res/menu");
		}
		if (menuBackImage == null) {
			menuBackImage = loadImage("/res/ui1");
		}
		if (uiImage == null) {
			uiImage = loadImage("/res/ui2");
		}
		loadMenuArt();
		introX = 0;
		introTimer = 0;
		introPhase = 0;
		introY = 88;
		tick = 0;
		screenState = 3;
	}

	private static void runGc() {
		System.gc();
	}

	private static void tickFrame() {
		tick++;
	}

	/**
	 * The intro is paced by paint: each time group 0's animation wraps to frame 0, introPhase
	 * advances. Phases 10–35 move it sideways by phase-dependent steps, phase 36 plays animation
	 * 2, phase 37 plays animation 3 at x 88 with a white flash every third tick, and reaching
	 * phase 38 opens the menu. The group 2 background loops only during phases 1–38.
	 */
	private void drawIntro(Graphics g) {
		if (introPhase >= 1 && introPhase <= 38) {
			introTimer = drawAnimFrame(g, 2, 0, introTimer, 88, 104);
		}

		if (introPhase == 0) {
			introX = drawAnimFrame(g, 0, 0, introX, introY, 124);
		} else if (introPhase >= 1 && introPhase <= 9) {
			introX = drawAnimFrame(g, 0, 1, introX, introY, 124);
		} else if (introPhase >= 10 && introPhase <= 17) {
			// Example: phase 12 moves the animation 3 px left per frame; phases 18–23 then move it
			// right by phase - 17.
			introY -= (introPhase - 9);
			introX = drawAnimFrame(g, 0, 1, introX, introY, 124);
		} else if (introPhase >= 18 && introPhase <= 23) {
			introY += (introPhase - 17);
			introX = drawAnimFrame(g, 0, 1, introX, introY, 124);
		} else if (introPhase >= 24 && introPhase <= 28) {
			// Net step per frame is (phase - 17) - 2 * (phase - 23): phase 24 moves it 5 px right,
			// phase 28 only 1 px.
			introY = introY + (introPhase - 17) - (introPhase - 23) * 2;
			introX = drawAnimFrame(g, 0, 1, introX, introY, 124);
		} else if (introPhase >= 29 && introPhase <= 35) {
			introY += (introPhase - 28) * 2;
			introX = drawAnimFrame(g, 0, 1, introX, introY, 124);
		} else if (introPhase == 36) {
			introY += (introPhase - 29) * 2;
			introX = drawAnimFrame(g, 0, 2, introX, introY, 124);
		} else if (introPhase == 37) {
			if (tick % 3 == 0) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 208);
			}
			introX = drawAnimFrame(g, 0, 3, introX, 88, 124);
		}

		// drawAnimFrame returns 0 only after drawing the last frame, so this detects one completed
		// loop.
		if (introX == 0) {
			introPhase++;
			introX = 0;
			if (introPhase == 38) {
				runGc();
				enterMenu();
			}
		}
		g.setColor(0x0000ff);
		g.drawString("跳过", 0, 208 - 20, 0);
	}

	/**
	 * Only -6, the key under the bottom-left label, leaves the intro early.
	 */
	private void introKey(int keyCode) {
		if (keyCode == -6) {
			runGc();
			enterMenu();
		}
	}

	/**
	 * Reloads whichever menu images were dropped, refreshes hasSave and shows the main list;
	 * reached after the intro, after results and from the pause menu.
	 */
	private void enterMenu() {
		tick = 0;
		screenState = 1;
		if (logoImage == null) {
			logoImage = loadImage("/res/menu");
		}
		if (menuBackImage == null) {
			menuBackImage = loadImage("/res/ui1");
		}
		if (uiImage == null) {
			uiImage = loadImage("/res/ui2");
		}
		loadMenuArt();
		checkSaveExists();
		goToMenu();
	}

	private void unloadMenuImages() {
		logoImage = null;
		menuBackImage = null;
		uiImage = null;
		System.gc();
	}

	/**
	 * Only the briefing needs per-frame logic; the other menu pages change only through menuKey.
	 */
	private void updateMenu() {
		switch (subState) {
		case -1:
			break;
		case 0:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 7:
			updateBriefing();
			break;
		}
	}

	private void drawMenu(Graphics g) {
		switch (subState) {
		case -1:
			drawMenuItem(g);
			break;
		case 0:
			drawNewLabel(g);
			break;
		case 2:
			drawSettings(g);
			break;
		case 3:
			drawHelp(g);
			break;
		case 4:
			drawAbout(g);
			break;
		case 5:
			drawScores(g);
			break;
		case 7:
			drawBriefing(g);
			break;
		}
	}

	private void menuKey(int keyCode) {
		switch (subState) {
		case -1:
			menuItemKey(keyCode);
			break;
		case 0:
			break;
		case 2:
			settingsKey(keyCode);
			break;
		case 3:
			helpKey(keyCode);
			break;
		case 4:
			aboutKey(keyCode);
			break;
		case 5:
			scoresKey(keyCode);
			break;
		case 7:
			briefingKey(keyCode);
			break;
		}
	}

	private static void resetStage() {
		levelIndex = 0;
		stage = 1;
	}

	private void startNewGame() {
		loadLevel();
	}

	private void startLevel() {
		initPlayer();
		tick = 0;
		loadPlayImages();
		screenState = 2;
	}

	private void updateGame() {
		switch (subState) {
		case 0:
			loadMap();
			break;
		case 1:
			updateFrame();
			break;
		case 2:
			updatePlay();
			break;
		case 3:
			updateFall();
			break;
		}
	}

	private void drawGame(Graphics g) {
		switch (subState) {
		case 0:
			drawLevelTitle(g);
			break;
		case 1:
			drawGameView(g);
			break;
		case 2:
			drawPlayBackground(g);
			break;
		case 3:
			drawResult(g);
			break;
		case 4:
			drawPause(g);
			break;
		}
	}

	/**
	 * Only play, result and pause react to keys; the loading and entry phases ignore them.
	 */
	private void gameKey(int keyCode) {
		switch (subState) {
		case 0:
			break;
		case 1:
			handlePauseKey();
			break;
		case 2:
			break;
		case 3:
			resultKey(keyCode);
			break;
		case 4:
			pauseKey(keyCode);
			break;
		}
	}

	/**
	 * Restores the shared cursor to the last main-menu choice.
	 */
	private void goToMenu() {
		selIndex = menuIndex;
		tick = 0;
		subState = -1;
	}

	private void drawMenuItem(Graphics g) {
		g.drawImage(logoImage, 88, 104, 3);
		g.setColor(0);
		if (tick % 2 == 0) {
			drawOutlinedText(g, "<<" + menuItems[menuIndex] + ">>", 88, 170, 0xffffff, 0x000000, 17);
		} else {
			drawOutlinedText(g, "<< " + menuItems[menuIndex] + " >>", 88, 170, 0xffffff, 0x000000, 17);
		}
	}

	/**
	 * navigate returns {action, index}: action -1 means confirm, -2 back, 0 a move.
	 */
	private void menuItemKey(int keyCode) {
		int[] sel = navigate(menuItems.length, 1, keyCode);
		menuIndex = sel[1];
		System.out.println("menuIndex=" + menuIndex);
		// Without a saved game the "continue" entry is skipped.
		if (!hasSave) {
			if (menuIndex == 1)
				menuItemKey(keyCode);
		}
		if (sel[0] == -1) {
			switch (menuIndex) {
			case 0:
				// A new mission restarts at stage 1, level 0, but keeps the last chosen planeType.
				resetStage();
				startBriefing();
				break;
			// Continue reads stage and level from the record store before the briefing; if the
			// store cannot be read they keep their current values.
			case 1:
				startNewGame();
				startBriefing();
				break;
			case 2:
				openSettings();
				break;
			case 3:
				openHelp();
				break;
			case 4:
				openAbout();
				break;
			case 5:
				openScores();
				break;
			case 6:
				// The loop flag is cleared before Midlet.exit so run ends.
				running = false;
				Midlet.exit();
				break;
			}
		}
	}

	private static void drawNewLabel(Graphics g) {
		g.drawString("Menu_New", 50, 100, 0);
	}

	private static void openSettings() {
		tick = 0;
		subState = 2;
	}

	private void drawSettings(Graphics g) {
		g.drawImage(menuBackImage, 88, 104, 3);
		g.setColor(0x71FD46);
		drawOutlinedText(g, "设置", 88, 5, 0x71FD46, 0xffffff, 17);
		int col = 0x71FD46;
		g.setColor(col);
		String s = (musicSetting == 0 ? "音乐设置：关" : "音乐设置：开");
		g.drawString(s, 88, 104, 17);
	}

	/**
	 * -5 or '5' flips musicSetting between 0 and 1; -7 returns to the main list without other
	 * changes.
	 */
	private void settingsKey(int keyCode) {
		switch (keyCode) {
		case -7:
			goToMenu();
			return;
		case -5:
		case 53:
			if (musicSetting == 0)
				musicSetting = 1;
			else
				musicSetting = 0;
			break;
		}
	}

	private static void openHelp() {
		tick = 0;
		subState = 3;
	}

	/**
	 * layoutText paginates the help text only on the first paint after clearHelp; later paints
	 * reuse helpLines and draw page helpPage, with the page counter right-aligned at the top
	 * (anchor 24 is TOP | RIGHT).
	 */
	private void drawHelp(Graphics g) {
		g.drawImage(menuBackImage, 88, 104, 3);
		g.setColor(0x71FD46);
		drawOutlinedText(g, "《帮  助》", 88, 5, 0x71FD46, 0xffffff, 17);
		drawOutlinedText(g, "<" + (helpPage + 1) + "/" + helpPageCount + ">", 171, 5, 0x71FD46, 0xffffff, 24);
		layoutText(
				"《操作》：方向键或数字键2，4，6，8控制飞机移动，数字键1，3，7，9控制飞机斜移动。0键呼叫火力支援，按5键开始蓄能量，蓄能量过程中按5键放弃蓄能量，当能量槽充满后再次按5键开始释放强大威力的能量,游戏中左软键调出菜单。"
						+ "《难度设计》：本游戏一共5关，当你通关后游戏会继续从第一关开始，但是难度会增加。如果你是个优秀的空军可以一直玩下去：）"
						+ "《道具》：游戏中敌人飞机爆炸时会随机掉出道具（增加火力，增加分数，增加呼叫火力支援的次数）",
				new int[] { 0, 5, 30, 160, 150 });
		int col = 0x71FD46;
		drawHelpText(g, new int[] { 0, 5, 30, 166, 150 }, col, col, false);
	}

	/**
	 * -7 drops the pages so the next visit paginates again; every key is then also passed to
	 * helpScroll, which pages on the arrow keys and on 2, 4, 6 and 8.
	 */
	private void helpKey(int keyCode) {
		switch (keyCode) {
		case -7:
			clearHelp();
			goToMenu();
			break;
		}
		helpScroll(keyCode);
	}

	private static void openAbout() {
		tick = 0;
		subState = 4;
	}

	private void drawAbout(Graphics g) {
		g.drawImage(menuBackImage, 88, 104, 3);
		g.setColor(0x71FD46);
		drawOutlinedText(g, "《关  于》", 88, 5, 0x71FD46, 0xffffff, 17);
		String s = "示例-中国地区发行商#www.publisher.example#010-00000000-000#support@publisher.example";
		int col = 0x71FD46;
		drawWrappedText(g, s, new int[] { 0, 5, 30, 160, 150 }, col, col, false);
	}

	private void aboutKey(int keyCode) {
		switch (keyCode) {
		case -7:
			goToMenu();
			break;
		}
	}

	/**
	 * Starts from ten default rows (name "___", score "0") and overlays them with record 1, which
	 * holds ten name/score pairs written by writeUTF. A missing store keeps the defaults; a read
	 * error keeps the rows read so far.
	 */
	private void loadScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("planescore", false);
		} catch (RecordStoreFullException ex1) {
		} catch (RecordStoreNotFoundException ex1) {
		} catch (RecordStoreException ex1) {
		}
		scores = new String[10][3];
		for (int i = 0; i < scores.length; i++) {
			scores[i][0] = "" + i;
			scores[i][1] = "___";
			scores[i][2] = "" + 0;
		}
		if (rs == null)
			return;
		DataInputStream dis = null;
		try {
			byte[] buffer = rs.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(buffer));
			for (int i = 0; i < 10; i++) {
				scores[i][1] = dis.readUTF();
				scores[i][2] = dis.readUTF();
			}
			dis.close();
			rs.closeRecordStore();
		} catch (Exception ex1) {
		}
	}

	/**
	 * Takes the first row with a strictly lower score, so a tie ranks below the existing entry.
	 * Example: rows 500, 300, 0… and a score of 300 give rank 2; a score of 0 gives -1.
	 */
	private void findRank() {
		rank = -1;
		for (int i = 0; i < scores.length; i++) {
			if (Integer.parseInt(scores[i][2]) < player.stats[22]) {
				rank = i;
				return;
			}
		}
	}

	/**
	 * Opens the store, creating it with a one-byte placeholder so record id 1 exists for
	 * setRecord, then writes all ten rows as UTF pairs in row order.
	 */
	private void saveScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("planescore",
					false);
		} catch (Exception ex1) {
		}
		if (rs == null) {
			try {
				rs = RecordStore.openRecordStore("planescore",
						true);

				rs.addRecord(new byte[] { 0 }, 0, 1);
			} catch (RecordStoreFullException ex1) {
			} catch (RecordStoreNotFoundException ex1) {
			} catch (RecordStoreException ex1) {
			}
		}
		try {
			ByteArrayOutputStream bio = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bio);
			try {
				for (int i = 0; i < scores.length; i++) {
					dos.writeUTF(scores[i][1]);
					dos.writeUTF(scores[i][2]);
				}
			} catch (IOException ex) {
			}
			dos.close();
			byte[] buf = bio.toByteArray();
			rs.setRecord(1, buf, 0, buf.length);
			rs.closeRecordStore();
			bio.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the new entry as an eleventh row, bubble-sorts the eleven rows by score with the
	 * highest first, swapping name and score together, then keeps the top ten and renumbers column
	 * 0. scores must hold exactly ten rows, as loadScores builds it. Example: ten rows ending in 0
	 * plus a score of 250 puts 250 above every lower row and drops one 0 row.
	 */
	private void insertScore(String score, String name) {
		String[][] tempScore = new String[11][3];
		for (int i = 0; i < scores.length; i++) {
			tempScore[i][0] = scores[i][0];
			tempScore[i][1] = scores[i][1];
			tempScore[i][2] = scores[i][2];
		}
		tempScore[10][0] = "11";
		tempScore[10][1] = name;
		tempScore[10][2] = score;
		for (int i = 0; i < tempScore.length; i++) {
			for (int j = 0; j < tempScore.length - i - 1; j++) {
				if (Integer.parseInt(tempScore[j][2]) < Integer.parseInt(tempScore[j + 1][2])) {
					String temp = tempScore[j + 1][2];
					tempScore[j + 1][2] = tempScore[j][2];
					tempScore[j][2] = temp;

					temp = tempScore[j + 1][1];
					tempScore[j + 1][1] = tempScore[j][1];
					tempScore[j][1] = temp;
				}
			}
		}
		for (int i = 0; i < scores.length; i++) {
			scores[i][0] = "" + i;
			scores[i][1] = tempScore[i][1];
			scores[i][2] = tempScore[i][2];
			System.out.println(scores[i][1]);
		}
	}

	/**
	 * Loads the table plus the letter and digit strips that drawLetterText and drawScoreText clip
	 * from; clearScoreData drops them again on leaving.
	 */
	private void openScores() {
		tick = 0;
		subState = 5;
		loadScores();
		scoreList = new Paginator(scores.length, 10);
		fontImage = loadImage("/res/font");
		numberImage = loadImage("/res/number");
	}

	private void clearScoreData() {
		scoreList = null;
		scores = null;
		fontImage = null;
		numberImage = null;
	}

	/**
	 * Rows are 18 px apart from y 46; names end at x 105 and scores at x 165, both right-aligned
	 * by the glyph routines.
	 */
	private void drawScores(Graphics g) {
		g.fillRect(0, 0, 104, 176);
		g.fillRect(104, 0, 104, 176);
		g.drawImage(uiImage, 88, 104, 3);
		if (scores.length == 0) {
			g.drawString("没有任何记录快玩游戏留下的记录", 88, 104, 17);
			return;
		}
		byte pageSize = scoreList.currentPageSize();
		for (int i = 0; i < pageSize; i++) {
			drawLetterText(g, scores[i][1], new int[] { 0, 50, 46 + i * 18, 55, 12 }, 0);
			drawScoreText(g, scores[i][2], new int[] { 0, 110, 46 + i * 18, 55, 12 }, 0);
			g.setClip(0, 0, 176, 208);
		}
	}

	private void scoresKey(int keyCode) {
		switch (keyCode) {
		case -7:
			clearScoreData();
			goToMenu();
			break;
		}
	}

	private void loadPortraits() {
		portrait2 = loadImage("/uires/tou2");
		portrait3 = loadImage("/uires/tou3");
		portrait4 = loadImage("/uires/tou4");
		portrait1 = loadImage("/uires/tou1");
	}

	private void releasePortraits() {
		portrait2 = null;
		portrait3 = null;
		portrait4 = null;
		portrait1 = null;
	}

	private void drawPortrait(Graphics g, int id, int x, int y) {
		switch (id) {
		case 0:
			g.drawImage(portrait2, x, y, 0);
			break;
		case 1:
			g.drawImage(portrait3, x, y, 0);
			break;
		case 2:
			g.drawImage(portrait4, x, y, 0);
			break;
		case 3:
			g.drawImage(portrait1, x, y, 0);
			break;
		}
	}

	/**
	 * Seeds the shared cursor from the current planeType so the arrows move on from the last
	 * choice; countdown -1 marks that a choice is still open.
	 */
	private void startBriefing() {
		loadPortraits();
		selIndex = planeType;
		tick = 0;
		selectOffset = 0;
		countdown = -1;
		subState = 7;
	}

	private void releaseBriefing() {
		releasePortraits();
	}

	/**
	 * Counts 21 frames after confirming, then resolves choice 3 and starts the level. Choice 3
	 * takes selectOffset, the frame shown during the countdown; group 1 animation 3 has three
	 * frames, so the result is plane type 0, 1 or 2.
	 */
	private void updateBriefing() {
		if (countdown >= 0) {
			countdown++;
			if (countdown > 20) {
				if (planeType == 3) {
					planeType = selectOffset;
				}
				releaseBriefing();
				unloadMenuImages();
				startLevel();
			}
		}
	}

	/**
	 * While choosing, each paint advances the plane animation; after confirming, the same frame is
	 * drawn without advancing. For tick 0–5 the portrait slides in at x = 176 - tick², giving 176,
	 * 175, 172, 167, 160 and 151, then rests at 120.
	 */
	private void drawBriefing(Graphics g) {
		if (countdown < 0) {
			selectOffset = drawAnimFrame(g, 1, planeType, selectOffset, 88, 104);
			if (tick < 6) {
				drawPortrait(g, planeType, 176 - tick * tick, 94);
			} else {
				drawPortrait(g, planeType, 120, 94);
			}
		} else {
			drawAnimFrame(g, 1, planeType, selectOffset, 88, 104);
			if (tick < 6) {
				drawPortrait(g, planeType, 176 - tick * tick, 94);
			} else {
				drawPortrait(g, planeType, 120, 94);
			}
		}
	}

	/**
	 * Arrows change planeType among 0–3 and restart the slide-in; confirm starts the countdown; -7
	 * frees the portraits and returns to the main list. Keys are ignored once the countdown runs.
	 */
	private void briefingKey(int keyCode) {
		if (countdown < 0) {
			int[] sel = navigate(planeCount, 1, keyCode);
			planeType = sel[1];
			if (sel[0] == -1) {
				countdown = 0;
			} else if (sel[0] == -2) {
				releaseBriefing();
				goToMenu();
			} else {
				selectOffset = 0;
				tick = 0;
			}
		}
	}

	/**
	 * Puts the player at the level start and clears the fired flags of scrollTable and eventTable
	 * for every level, since those flags live in the static tables.
	 */
	private void initStageParams() {
		player.stats[1] = 88;
		player.stats[2] = 3072 * 2;
		scrollSpeed = 1;
		scrollPeriod = 1;
		scrollAccel = 0;
		accelPeriod = 0;
		resetScrollTable();
		resetEvents();
	}

	/**
	 * Prepares one level: takeDamage receives the negated stats[16], the value drawHud scales the
	 * HP bar by; the title and HUD images are loaded and start position and scroll reset. subState
	 * 0 makes the next update run loadMap. Also called after a clear to load the following level.
	 */
	private void loadPlayImages() {
		player.takeDamage(-player.stats[16]);
		eventId = 0;
		groundImage = loadImage("/res/ui1");
		sImage = loadImage("/res/s");
		planeSprite = loadImage("/res/plane" + (planeType + 1));
		supportIcon = loadImage("/res/lei");
		numberImage = loadImage("/res/number");
		warningImage = loadImage("/uires/warning");
		chargeBarImage = loadImage("/res/cao3");
		hpBarBack = loadImage("/res/hp1");
		hpBarFill = loadImage("/res/hp2");
		initStageParams();
		tick = 0;
		subState = 0;
		loadProgress = 0;
	}

	private void releasePlayImages() {
		sImage = null;
		groundImage = null;
		System.gc();
	}

	/**
	 * Runs inside update on the game thread; loadMapImages repaints per resource so the title
	 * screen redraws while loading. The view starts 104 px above the player's start y, half the
	 * screen height.
	 */
	private void loadMap() {
		map = new TileMap();
		map.loadMap("/res/mapdata.map", levelIndex, 88, player.stats[2] - 104);
		loadMapImages();

		releasePlayImages();
		beginLevel();
	}

	/**
	 * The stage text shows one character per loaded resource, with a trailing underscore until
	 * complete, and the bar below grows to 172 px as loadProgress reaches Midlet.resources.length;
	 * half the resources give an 86 px bar.
	 */
	private void drawLevelTitle(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.drawImage(groundImage, 88, 0, 17);

		g.setClip(0, 0, 176, 208);
		String text;
		if (loadProgress >= GameData.stageTexts[levelIndex].length()) {
			text = GameData.stageTexts[levelIndex];
		} else {
			text = GameData.stageTexts[levelIndex].substring(0, loadProgress) + "_";
		}
		drawWrappedText(g, text, new int[] { 0, 2, 5, 172, 180 }, 0x71FD46, 0x71FD46, false);
		g.setClip(0, 0, 176, 208);
		g.setClip(2, 192, loadProgress * 172 / Midlet.resources.length, 8);
		g.drawImage(sImage, 2, 192, 0);
	}

	/**
	 * Starts the level's music looped and enters subState 2, where updatePlay runs with the player
	 * in mode 5.
	 */
	private void beginLevel() {
		loadPortraits();
		isNewGame = false;
		sound.playLooped(levelIndex, -1);
		tick = 0;
		subState = 2;
		loadProgress = 0;
		player.setMode(5);
	}

	private void finishLevel() {
		releaseMenuArt();
	}

	/**
	 * Acts the player and scrolls until the player's screen y (stats[2] - scrollY) is below 129,
	 * then frees the intro art, creates the pools and switches to play with the player in mode 0.
	 */
	private void updatePlay() {
		player.act(0);
		scrollWorld();
		if (player.stats[2] - TileMap.scrollY < 104 + 25) {
			finishLevel();
			resumeGame();
			player.setMode(0);
		}
	}

	/**
	 * Draws only map and player; enemies, bullets and the HUD appear once play begins.
	 */
	private static void drawPlayBackground(Graphics g) {
		g.setClip(0, 0, 176, 208);
		map.render(g, TileMap.targetX, TileMap.targetY, planeImages);

		int px = player.stats[1] - TileMap.scrollX;
		int py = player.stats[2] - TileMap.scrollY;

		player.render(g, px, py);
	}

	/**
	 * isNew true takes the clear path, where updateFall flies the player off and loads the next
	 * level. False is the failure path: it loads the score table and, when the score ranks, starts
	 * a three-letter name as "___".
	 */
	private void beginResult(boolean isNew) {
		tick = 0;
		player.stats[3] = 5;
		subState = 3;
		fontImage = loadImage("/res/font");
		isNewGame = isNew;
		if (!isNewGame) {
			loadScores();
			findRank();
			if (rank > -1) {
				nameChars = new int[3];
				nameCursor = 0;
			}
		}
	}

	/**
	 * Drops the result font and, through exitToMenu, all in-game images and pools; callers then
	 * either load the next level or enter the menu.
	 */
	private void clearResult() {
		fontImage = null;
		exitToMenu();
	}

	private synchronized void updateFall() {
		// Synchronized with resultKey and limited to subState 3, so a confirm on the frame the
		// player leaves cannot advance the level twice.
		if (isNewGame && subState == 3) {
			player.act(0);
			// The player rises stats[9] pixels per frame until its y passes above the view top.
			player.stats[2] = player.stats[2] - player.stats[9];
			if (player.stats[2] < TileMap.scrollY) {
				// Five levels per stage: after level index 4 the index wraps and stage rises, so
				// stage 1 level 4 becomes stage 2 level 0.
				if (levelIndex < 4) {
					levelIndex++;
				} else {
					levelIndex = 0;
					stage++;
				}
				saveLevel();
				clearResult();
				loadPlayImages();
			}
		}
	}

	/**
	 * The clear path shows a plain black screen while updateFall moves the player. The failure
	 * path shows the rank prompt and the three letters, the one under the cursor drawn only on
	 * even ticks, above the failure message.
	 */
	private void drawResult(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);

		if (isNewGame) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0xffffff);
			g.setFont(Actor.LARGE_FONT);
			return;
		}

		if (rank > -1) {
			g.setColor(0xff0000);
			drawWrappedText(g, "你的分数优秀，在排行榜中第" + (rank + 1) + "位,请留下你的姓名", new int[] { 0, 4, 34, 168, 60 }, 0xff0000,
					0xff0000, false);
			for (int i = 0; i < nameChars.length; i++) {
				if ((nameCursor != i) || (tick % 2 == 0)) {
					drawLetterText(g, letters[nameChars[i]], new int[] { 0, 50 + i * 20, 74, 20, 12 }, 0);
				}
			}
		}

		g.setColor(0xff0000);
		g.setFont(Actor.LARGE_FONT);
		g.drawString("任务失败", 88, 104, 17);
		g.drawString("中间键返回菜单", 88, 104 + 20, 17);
	}

	/**
	 * On the clear path fire or '5' skips the fly-off and advances at once. On the failure path
	 * with a rank, left and right move the cursor with wrap-around, down and up step its letter
	 * forward and back through all 27 entries, and -6, fire or '5' stores the score and returns to
	 * the menu; without a rank those keys only return.
	 */
	private synchronized void resultKey(int keyCode) {
		if (isNewGame) {
			if (((keyCode == -5) || (keyCode == 53)) && subState == 3) {
				if (levelIndex < 4) {
					levelIndex++;
				} else {
					levelIndex = 0;
					stage++;
				}
				saveLevel();
				clearResult();
				loadPlayImages();
			}
		} else {
			if (rank > -1) {
				switch (lastKey) {
				case -6:
				case -5:
				case 53:
					if (rank > -1) {
						insertScore("" + player.stats[22], "" + letters[nameChars[0]] + letters[nameChars[1]]
								+ letters[nameChars[2]]);
						saveScores();
						clearResult();
						enterMenu();
					}
					break;
				case -4:
					nameCursor++;
					if (nameCursor >= nameChars.length)
						nameCursor = 0;
					break;
				case -3:
					nameCursor--;
					if (nameCursor < 0)
						nameCursor = nameChars.length - 1;
					break;
				case -2:
					nameChars[nameCursor]++;
					if (nameChars[nameCursor] >= letters.length)
						nameChars[nameCursor] = 0;
					break;
				case -1:
					nameChars[nameCursor]--;
					if (nameChars[nameCursor] < 0)
						nameChars[nameCursor] = letters.length - 1;
					break;
				}
			} else {
				if ((lastKey == -6) || (keyCode == -5) || (keyCode == 53)) {
					clearResult();
					enterMenu();
				}
			}
		}
	}

	/**
	 * Music stops while paused; updateGame has no case 4, so the world stays still until pauseKey
	 * restores subState 1.
	 */
	private void openPause() {
		subState = 4;
		pauseIndex = 0;
		selIndex = pauseIndex;
		loadProgress = 0;
		MusicPlayer.stop();
	}

	private void drawPause(Graphics g) {
		g.setColor(0);
		drawOutlinedText(g, "暂停", 88, 2, 0xffffff, 0, 17);
		for (int i = 0; i < pauseItems.length; i++) {
			g.setColor(0xffffff);
			if (i == pauseIndex) {
				g.setColor(0xff0000);
				g.drawString("<" + pauseItems[i] + ">", 88, 20 + i * 20, 17);
			} else {
				g.drawString(pauseItems[i], 88, 20 + i * 20, 17);
			}
		}
		drawWrappedText(g,
				"帮助：《操作》：方向键或数字键2，4，6，8控制飞机移动，数字键1，3，7，9控制飞机斜移动。0键呼叫火力支援，按5键开始蓄能量，蓄能量过程中按5键放弃蓄能量，当能量槽充满后再次按5键开始释放强大威力的能量,游戏中左软键调出菜单。",
				new int[] { 0, 2, 60, 172, 180 }, 0x71FD46, 0x71FD46, false);
	}

	/**
	 * Continue restarts track 1 and returns to play; main menu releases the level resources before
	 * enterMenu reloads the menu images.
	 */
	private void pauseKey(int keyCode) {
		int[] sel = navigate(pauseItems.length, 1, keyCode);
		pauseIndex = sel[1];
		if (sel[0] == -1) {
			switch (pauseIndex) {
			case 0:
				sound.play(1);
				subState = 1;
				break;
			case 1:
				exitToMenu();
				enterMenu();
				break;
			}
		}
	}

	/**
	 * The pools are created only if absent, so objects already in them survive this call.
	 */
	private void resumeGame() {
		tick = 0;
		initBullets();
		initEnemies();
		subState = 1;
	}

	private void handlePauseKey() {
		if (lastKey == -6) {
			openPause();
		}
	}

	/**
	 * Releases what play allocated: portraits, music, both pools, HUD and map sub-images, and the
	 * dialogue pages. planeImages set to null makes loadMapImages cut fresh sub-images for the
	 * next level.
	 */
	private void exitToMenu() {
		releasePortraits();
		MusicPlayer.release();
		clearBullets();
		clearEnemies();
		planeImages = null;
		planeSprite = null;
		supportIcon = null;
		numberImage = null;
		warningImage = null;
		chargeBarImage = null;
		hpBarBack = null;
		hpBarFill = null;
		clearHelp();
	}

	/**
	 * enemySlots is sized from the current level's entries, so levelIndex must already name the
	 * level being played.
	 */
	private static void initEnemies() {
		if (enemies == null) {
			enemies = new CombatUnit[30];
			enemySlots = new byte[levelData[levelIndex].length];
			for (int i = 0; i < enemySlots.length; i++) {
				enemySlots[i] = -1;
			}
		}
	}

	/**
	 * Fills enemies[slot] from entry typeIdx of the current level; posX or posY of -1 take the
	 * entry's own coordinates. Stats come from npcStats for the entry's type, movement from
	 * npcPaths and weapons from npcWeapons, with weapon value 1 divided by stage: 40 becomes 20 at
	 * stage 2 and 13 at stage 3.
	 */
	public static void spawnEnemy(int typeIdx, int slot, int posX, int posY) {
		enemies[slot] = new CombatUnit();
		enemies[slot].ownerId = slot;
		int[] param = new int[24];
		short type = levelData[levelIndex][typeIdx][0];

		param[0] = GameData.npcStats[type][0];
		param[1] = (posX == -1 ? levelData[levelIndex][typeIdx][1] : posX);
		param[2] = (posY == -1 ? levelData[levelIndex][typeIdx][2] : posY);
		param[3] = levelData[levelIndex][typeIdx][3];
		param[4] = levelData[levelIndex][typeIdx][4];
		param[5] = 0;
		param[6] = 0;
		param[7] = GameData.npcStats[type][1];
		param[8] = GameData.npcStats[type][2];
		param[9] = GameData.npcStats[type][3];
		param[10] = GameData.npcStats[type][3];
		param[11] = GameData.npcStats[type][4];
		param[12] = GameData.npcStats[type][5];
		param[13] = GameData.npcStats[type][6];
		param[14] = GameData.npcStats[type][7];
		param[15] = 0;
		param[16] = 0;
		param[17] = 0;
		param[18] = 0;
		param[19] = 0;
		param[20] = 0;
		param[21] = GameData.npcStats[type][12];
		param[22] = GameData.npcStats[type][13];
		param[23] = GameData.npcStats[type][14];
		int[][] ammoParams = new int[GameData.npcPaths[type].length][4];
		for (int i = 0; i < ammoParams.length; i++) {
			for (int j = 0; j < ammoParams[0].length; j++) {
				ammoParams[i][0] = GameData.npcPaths[type][i][0];
				ammoParams[i][1] = GameData.npcPaths[type][i][1];
				ammoParams[i][2] = 0;
				ammoParams[i][3] = 0;
			}
		}
		int[][] fireParams = new int[GameData.npcWeapons[type].length][4];
		for (int i = 0; i < fireParams.length; i++) {
			for (int j = 0; j < fireParams[0].length; j++) {
				fireParams[i][0] = GameData.npcWeapons[type][i][0];
				fireParams[i][1] = GameData.npcWeapons[type][i][1] / stage;
				fireParams[i][2] = GameData.npcWeapons[type][i][2];
				fireParams[i][3] = GameData.npcWeapons[type][i][3];
			}
		}
		enemies[slot].load(param, ammoParams, fireParams, GameData.npcStats[type][11]);
	}

	/**
	 * Updates each live enemy and frees its slot when update returns 1, then spawns waiting
	 * entries. Returns true when any enemy has stats[7] 2, stats[6] above 30 and stats[3] 1, which
	 * updateFrame treats as clearing the level.
	 */
	private static boolean updateEnemies() {
		boolean bossKill = false;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				if (enemies[i].update() == 1) {
					enemies[i] = null;
				}
			}
			if (enemies[i] != null) {
				if ((enemies[i].stats[7] == 2)
						&& (enemies[i].stats[6] > 30) && (enemies[i].stats[3] == 1)) {
					bossKill = true;
				}
			}
		}
		int i = 0;
		int idx = 0;
		// Walks level entries and enemy slots together. An unspawned entry qualifies by
		// npcStats[type][10]: mode 0 once its lower edge (y plus half of npcStats[type][9]) is at
		// or below the view top, mode 1 when its upper edge is at or below the view bottom, mode 2
		// when its lower edge is at or below mid-view. The scan stops when either list runs out.
		while ((i < enemySlots.length) && (idx < enemies.length)) {
			short type = levelData[levelIndex][i][0];
			if ((enemySlots[i] == -1)
					&& (((GameData.npcStats[type][10] == 0)
							&& (levelData[levelIndex][i][2] + GameData.npcStats[type][9] / 2 >= TileMap.scrollY))
							|| ((GameData.npcStats[type][10] == 1)
									&& (levelData[levelIndex][i][2] - GameData.npcStats[type][9] / 2 >= TileMap.scrollY + 208))
							|| ((GameData.npcStats[type][10] == 2)
									&& (levelData[levelIndex][i][2] + GameData.npcStats[type][9] / 2 >= TileMap.scrollY + 104)))) {
				// An occupied slot is skipped and the same entry is tried again.
				if (enemies[idx] != null) {
					idx++;
					continue;
				}
				spawnEnemy(i, idx, -1, -1);
				enemySlots[i] = (byte) idx;
				idx++;
			}
			i++;
		}
		return bossKill;
	}

	/**
	 * Draws only enemies whose stats[14] equals layer; drawGameView calls it with layer 0 below
	 * the clouds and layer 2 above them.
	 */
	private static void drawEnemies(Graphics g, int layer) {
		g.setClip(0, 0, 176, 208);
		for (int i = 0; i < enemies.length; i++) {
			if ((enemies[i] != null) && (enemies[i].stats[14] == layer)) {
				enemies[i].render(g, enemies[i].stats[1] - TileMap.scrollX,
						enemies[i].stats[2] - TileMap.scrollY);
				g.setColor(0xfff000);
			}
		}
	}

	private static void clearEnemies() {
		enemies = null;
		enemySlots = null;
	}

	private static void initBullets() {
		if (bullets == null) {
			bullets = new int[80][];
		}
	}

	/**
	 * Expands pattern bulletType of GameData.ammo into one bullet per row. Row columns 9 and 10
	 * are offsets from fromX and fromY, except -100 (right or bottom view edge) and -200 (random
	 * position across the view). angle is stored in column 15, which later decides whether a
	 * bullet hurts enemies (0) or the player; speed gains stage - 1.
	 */
	public static void spawnBullets(int fromX, int fromY,
			int bulletType, int angle, int range) {
		int[][] tempBullet = new int[GameData.ammo[bulletType].length][21];
		for (int i = 0; i < tempBullet.length; i++) {
			tempBullet[i][0] = GameData.ammo[bulletType][i][0];
			tempBullet[i][2] = (GameData.ammo[bulletType][i][10] == -100 ? TileMap.scrollY + 208
					: (GameData.ammo[bulletType][i][10] == -200 ? TileMap.scrollY + Math.abs(random.nextInt() % 208)
							: fromY + GameData.ammo[bulletType][i][10]));
			tempBullet[i][1] = (GameData.ammo[bulletType][i][9] == -100 ? TileMap.scrollX + 176
					: (GameData.ammo[bulletType][i][9] == -200 ? TileMap.scrollX + Math.abs(random.nextInt() % 176)
							: fromX + GameData.ammo[bulletType][i][9]));
			tempBullet[i][3] = 0;
			tempBullet[i][4] = 0;
			tempBullet[i][5] = 0;
			tempBullet[i][6] = 0;
			tempBullet[i][7] = GameData.ammo[bulletType][i][1];
			tempBullet[i][8] = GameData.ammo[bulletType][i][2];
			tempBullet[i][9] = GameData.ammo[bulletType][i][3];
			tempBullet[i][10] = GameData.ammo[bulletType][i][4];
			tempBullet[i][11] = GameData.ammo[bulletType][i][5];
			tempBullet[i][12] = GameData.ammo[bulletType][i][6]
					+ (stage - 1);
			tempBullet[i][13] = GameData.ammo[bulletType][i][7];
			tempBullet[i][14] = GameData.ammo[bulletType][i][8];
			tempBullet[i][15] = angle;
			tempBullet[i][18] = -1;
			tempBullet[i][19] = GameData.ammo[bulletType][i][12];
			// When the row's column 13 is 1, column 20 names what the bullet follows: 100 pins it
			// to the player, other values to that enemy slot; -1 turns following off.
			tempBullet[i][20] = (GameData.ammo[bulletType][i][13] == 1 ? range
					: -1);
			// Kind 1 fixes its velocity from the row's own angle now; kind 2 with angle argument 1
			// aims from its spawn point at the player's current position.
			switch (tempBullet[i][7]) {
			case 1:
				int[] xy = velocity(tempBullet[i][12],
						tempBullet[i][10]);
				tempBullet[i][4] = angleSector(tempBullet[i][10]);
				tempBullet[i][16] = xy[0];
				tempBullet[i][17] = xy[1];
				break;
			case 2:
				if (angle == 1) {
					int aim = angleBetween(
							fromX + GameData.ammo[bulletType][i][9],
							fromY + GameData.ammo[bulletType][i][10],
							player.stats[1],
							player.stats[2]);
					int[] xy2 = velocity(tempBullet[i][12], aim);
					tempBullet[i][16] = xy2[0];
					tempBullet[i][17] = xy2[1];
					tempBullet[i][10] = aim;
					tempBullet[i][4] = angleSector(aim);
				}
				break;
			default:
				break;
			}
		}
		// Copies rows into free pool slots in order and drops the rows that find none; a three-row
		// pattern with one free slot fires only its first row. bullets must already exist, as
		// resumeGame creates it.
		int idx = 0;
		for (int i = 0; (i < bullets.length) && (idx < tempBullet.length); i++) {
			if (bullets[i] == null) {
				bullets[i] = new int[tempBullet[idx].length];
				for (int j = 0; j < tempBullet[idx].length; j++) {
					bullets[i][j] = tempBullet[idx][j];
				}
				idx++;
			}
		}
	}

	/**
	 * Buckets degrees into eight 45-degree sectors centred on multiples of 45 for the drawing
	 * direction; a boundary value takes the first matching range, so 68 gives 6. Examples: 90
	 * gives 0, 270 gives 1, 180 gives 2, 0 or 350 gives 3.
	 */
	public static int angleSector(int angle) {
		int sector = 0;
		if ((angle >= 23) && (angle <= 68)) {
			sector = 6;
		} else if ((angle >= 68) && (angle <= 113)) {
			sector = 0;
		} else if ((angle >= 113) && (angle <= 158)) {
			sector = 4;
		} else if ((angle >= 158) && (angle <= 203)) {
			sector = 2;
		} else if ((angle >= 203) && (angle <= 248)) {
			sector = 5;
		} else if ((angle >= 248) && (angle <= 293)) {
			sector = 1;
		} else if ((angle >= 293) && (angle <= 338)) {
			sector = 7;
		} else {
			sector = 3;
		}
		return sector;
	}

	/**
	 * Returns the direction from (x1, y1) to (x2, y2) in degrees 0–360 with 90 pointing up the
	 * screen, as velocity expects. findAngleIndex gives the base angle from |dy/dx|, which is then
	 * placed in its quadrant; horizontal and vertical lines are handled separately. A target 10
	 * right and 10 up gives 45; 10 left and 10 down gives 225.
	 */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		int aim = 0;
		int dy = y2 - y1;
		int dx = x2 - x1;
		if ((dx != 0) && (dy != 0)) {
			// dy is shifted 20 bits, so the ratio stays within int range only while |dy| is below
			// 2048.
			int ratio = (dy << 20) / dx;
			ratio = Math.abs(ratio);
			int baseAngle = findAngleIndex(ratio);
			if ((dx < 0) && (dy < 0)) {
				aim = 180 - baseAngle;
			} else if ((dx < 0) && (dy > 0)) {
				aim = 180 + baseAngle;
			} else if ((dx > 0) && (dy > 0)) {
				aim = 360 - baseAngle;
			} else {
				aim = baseAngle;
			}
		} else if (dx == 0) {
			aim = dy > 0 ? 270 : 90;
		} else if (dy == 0) {
			aim = dx > 0 ? 0 : 180;
		}
		return aim;
	}

	/**
	 * Splits speed into x and y steps per frame in 20-bit fixed point. sinValue(d) reads
	 * sinTable[d] and cosValue(d) reads it mirrored at 90 - d, so 0 or 180 gives a pure x step and
	 * 90 or 270 a pure y step. Example: speed 10 at 30 degrees gives xv = 10 * 908093 >> 20 = 8
	 * and yv = 10 * 524287 >> 20 = 4. The shift truncates, and upward angles negate y, so the
	 * result is (8, -4). The angle must be within 0–360.
	 */
	private static int[] velocity(int speed, int angle) {
		int xv = 0, yv = 0;
		int ang = 0;
		if ((angle == 180) || (angle == 0)) {
			yv = sinValue(0);
			ang = 0;
		} else if ((angle == 270) || (angle == 90)) {
			yv = sinValue(90);
			ang = 90;
		} else if ((angle > 0) && (angle < 90)) {
			yv = sinValue(angle);
			ang = angle;
		} else if ((angle > 90) && (angle < 180)) {
			yv = sinValue(180 - angle);
			ang = 180 - angle;
		} else if ((angle > 180) && (angle < 270)) {
			yv = sinValue(angle - 180);
			ang = angle - 180;
		} else {
			yv = sinValue(360 - angle);
			ang = 360 - angle;
		}
		xv = speed * cosValue(ang) >> 20;
		yv = speed * yv >> 20;
		if ((angle > 0) && (angle < 180)) {
			yv = -yv;
		}
		if ((angle > 90) && (angle < 270)) {
			xv = -xv;
		}
		return new int[] { xv, yv };
	}

	/**
	 * Once per play frame for every pooled bullet: scroll compensation, removal, target following,
	 * speed change, movement and hit tests by kind, then the column 19 counter.
	 */
	private void updateBullets() {
		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i] != null) {
				// While the map still scrolls, bullets shift up by scrollSpeed on the same frames
				// as the view, so scrolling does not move them on screen.
				if ((TileMap.scrollY != 0)
						&& (TileMap.targetY < (TileMap.pixelHeight - 104))
						&& (tick % scrollPeriod == 0)) {
					bullets[i][2] = bullets[i][2] - scrollSpeed;
				}
				// A bullet leaves the pool when it is off screen, when it is in state 1 and
				// drawBullets has returned its frame to 0, or when its column 19 counter stands at
				// 1.
				if (onScreen(bullets[i][1], bullets[i][2], 0, 0)
						&& ((bullets[i][3] != 1) || (bullets[i][5] != 0))) {
					if (bullets[i][19] == 1) {
						bullets[i] = null;
					}
				} else {
					bullets[i] = null;
				}
			}
			if (bullets[i] != null) {
				// Target 100 pins the bullet to the player every frame; an enemy target pins it
				// only while column 19 is -1, the last frame of its delay, just before it starts
				// moving.
				if (bullets[i][20] != -1) {
					if (bullets[i][20] == 100) {
						bullets[i][1] = player.stats[1];
						bullets[i][2] = player.stats[2];
					} else if ((bullets[i][19] == -1)
							&& (enemies[bullets[i][20]] != null)) {
						bullets[i][1] = enemies[bullets[i][20]].stats[1];
						bullets[i][2] = enemies[bullets[i][20]].stats[2];
					}
				}
				// Delayed bullets (column 19 negative) and hit bullets neither move nor hit.
				// Column 11 changes speed each frame: a negative step slows it while the speed is
				// above 4, a positive one speeds it up while below 20.
				if ((bullets[i][19] >= 0) && (bullets[i][3] != 1)) {
					if ((bullets[i][12] > 4) && (bullets[i][11] < 0)) {
						bullets[i][12] = (bullets[i][12] + bullets[i][11]);
					}
					if ((bullets[i][12] < 20) && (bullets[i][11] > 0)) {
						bullets[i][12] = (bullets[i][12] + bullets[i][11]);
					}
					switch (bullets[i][7]) {
					case 0:
						// Player bullets: steer toward a visible enemy, then test for hits.
						if ((bullets[i][9] > 0) && (bullets[i][3] != 1)
								&& (bullets[i][15] == 0)
								&& (bullets[i][12] > 6)
								&& ((bullets[i][18] == -1)
										|| (enemies[bullets[i][18]] == null) || (enemies[bullets[i][18]].stats[3] == 1))) {
							// Retargeting picks the first enemy within 10 pixels of the view whose
							// stats[7] is not 0 and stats[3] is not 1. The angle is measured from
							// the bullet's position.
							for (int e = 0; e < enemies.length; e++) {
								if ((enemies[e] != null)
										&& (enemies[e].stats[7] != 0)
										&& (enemies[e].stats[3] != 1)
										&& onScreen(enemies[e].stats[1], enemies[e].stats[2], 10, 10)) {
									int ang = angleBetween(
											bullets[i][1],
											bullets[i][2],
											enemies[e].stats[1],
											enemies[e].stats[2]);
									bullets[i][10] = ang;
									bullets[i][4] = angleSector(ang);
									break;
								}
							}
							// This hit test sits inside the same condition, so a kind 0 bullet at
							// speed 6 or less flies without hitting; otherwise the first
							// overlapping enemy takes the damage and the bullet enters state 1.
							for (int e = 0; e < enemies.length; e++) {
								if ((enemies[e] != null)
										&& (enemies[e].stats[3] != 1)
										&& (enemies[e].stats[7] != 0)
										&& GameData.intersects(
												new int[] {
														bullets[i][1] - bullets[i][13] / 2,
														bullets[i][2] - bullets[i][14] / 2,
														bullets[i][1] + bullets[i][13] / 2,
														bullets[i][2] + bullets[i][14] / 2 },
												new int[] {
														enemies[e].stats[1] - enemies[e].stats[11] / 2,
														enemies[e].stats[2] - enemies[e].stats[12] / 2,
														enemies[e].stats[1] + enemies[e].stats[11] / 2,
														enemies[e].stats[2] + enemies[e].stats[12] / 2 })) {
									bullets[i][3] = 1;
									if (enemies[e].stats[3] != 1) {
										enemies[e].takeDamage(bullets[i][9]);
									}
									break;
								}
							}
						}
						// Velocity is recomputed from speed and angle every frame, so speed
						// changes and retargeting take effect at once.
						int[] xy3 = velocity(
								bullets[i][12],
								bullets[i][10]);
						bullets[i][16] = xy3[0];
						bullets[i][17] = xy3[1];
						bullets[i][1] = (bullets[i][1] + bullets[i][16]);
						bullets[i][2] = (bullets[i][2] + bullets[i][17]);
						break;
					case 1:
						int[] xy = velocity(
								bullets[i][12],
								bullets[i][10]);
						bullets[i][16] = xy[0];
						bullets[i][17] = xy[1];
						bullets[i][1] = (bullets[i][1] + bullets[i][16]);
						bullets[i][2] = (bullets[i][2] + bullets[i][17]);
						// With column 15 at 0 the bullet hurts enemies; otherwise it hurts the
						// player while the player's stats[3] is 2 or 3, without entering state 1,
						// so every overlapping frame hurts again.
						if ((bullets[i][9] != 0)
								&& (bullets[i][3] != 1)) {
							if (bullets[i][15] == 0) {
								for (int e = 0; e < enemies.length; e++) {
									if ((enemies[e] != null)
											&& (enemies[e].stats[3] != 1)
											&& (enemies[e].stats[7] != 0)
											&& GameData.intersects(
													new int[] {
															bullets[i][1] - bullets[i][13] / 2,
															bullets[i][2] - bullets[i][14] / 2,
															bullets[i][1] + bullets[i][13] / 2,
															bullets[i][2] + bullets[i][14] / 2 },
													new int[] {
															enemies[e].stats[1] - enemies[e].stats[11] / 2,
															enemies[e].stats[2] - enemies[e].stats[12] / 2,
															enemies[e].stats[1] + enemies[e].stats[11] / 2,
															enemies[e].stats[2] + enemies[e].stats[12] / 2 })) {
										// Positive damage stops at the first enemy hit; negative
										// damage hurts every overlapping enemy by its absolute
										// value and the bullet keeps flying.
										if ((enemies[e].stats[3] != 1)
												&& (enemies[e].stats[3] != 2)) {
											enemies[e].takeDamage(Math.abs(bullets[i][9]));
										}
										if (bullets[i][9] > 0) {
											bullets[i][3] = 1;
											break;
										}
									}
								}
								// Negative damage clears enemy bullets it touches.
								if (bullets[i][9] < 0) {
									for (int ee = 0; ee < bullets.length; ee++) {
										if ((bullets[ee] != null)
												&& (bullets[ee][15] == 1)
												&& GameData.intersects(
														new int[] {
																bullets[i][1] - bullets[i][13] / 2,
																bullets[i][2] - bullets[i][14] / 2,
																bullets[i][1] + bullets[i][13] / 2,
																bullets[i][2] + bullets[i][14] / 2 },
														new int[] {
																bullets[ee][1] - bullets[ee][13] / 2,
																bullets[ee][2] - bullets[ee][14] / 2,
																bullets[ee][1] + bullets[ee][13] / 2,
																bullets[ee][2] + bullets[ee][14] / 2 })) {
											bullets[ee] = null;
										}
									}
								}
							} else if (GameData.intersects(
									new int[] {
											bullets[i][1] - bullets[i][13] / 2,
											bullets[i][2] - bullets[i][14] / 2,
											bullets[i][1] + bullets[i][13] / 2,
											bullets[i][2] + bullets[i][14] / 2 },
									new int[] {
											player.stats[1] - player.stats[19] / 2,
											player.stats[2] - player.stats[20] / 2,
											player.stats[1] + player.stats[19] / 2,
											player.stats[2] + player.stats[20] / 2 })
									&& ((player.stats[3] == 2) || (player.stats[3] == 3))) {
								player.takeDamage(bullets[i][9]);
							}
						}
						break;
					case 2:
						int[] xy2 = velocity(
								bullets[i][12],
								bullets[i][10]);
						bullets[i][16] = xy2[0];
						bullets[i][17] = xy2[1];
						bullets[i][1] = (bullets[i][1] + bullets[i][16]);
						bullets[i][2] = (bullets[i][2] + bullets[i][17]);
						// Kind 2 hurts only the player, once, because the hit puts the bullet in
						// state 1.
						if ((bullets[i][9] > 0) && (bullets[i][3] != 1)
								&& (bullets[i][15] != 0)
								&& GameData.intersects(
										new int[] {
												bullets[i][1] - bullets[i][13] / 2,
												bullets[i][2] - bullets[i][14] / 2,
												bullets[i][1] + bullets[i][13] / 2,
												bullets[i][2] + bullets[i][14] / 2 },
										new int[] {
												player.stats[1] - player.stats[19] / 2,
												player.stats[2] - player.stats[20] / 2,
												player.stats[1] + player.stats[19] / 2,
												player.stats[2] + player.stats[20] / 2 })
								&& ((player.stats[3] == 2) || (player.stats[3] == 3))) {
							player.takeDamage(bullets[i][9]);
							bullets[i][3] = 1;
						}
						break;
					default:
						break;
					}
				}
				// Column 19 moves toward its resting value: a negative delay rises to 0, a value
				// above 1 falls to 1, which removes the bullet on the next frame, and 0 never
				// changes. Example: starting at 3 the bullet moves on two frames and is removed on
				// the third; starting at -2 it waits two frames.
				if (bullets[i][19] < 0) {
					bullets[i][19] += 1;
				}
				if (bullets[i][19] > 1) {
					bullets[i][19] -= 1;
				}
			}
		}
	}

	/**
	 * Delayed bullets are not drawn; the frame index drawAction returns is kept in column 5, which
	 * the removal rule in updateBullets reads.
	 */
	private static void drawBullets(Graphics g) {
		for (int i = 0; i < bullets.length; i++) {
			if ((bullets[i] != null) && (bullets[i][19] >= 0)) {
				int frameIdx = GameData.actionFor(
						bullets[i][0], bullets[i][3], bullets[i][4]);
				bullets[i][5] = GameData.drawAction(g, bullets[i][0], frameIdx, bullets[i][1] - TileMap.scrollX, bullets[i][2] - TileMap.scrollY, bullets[i][5]);
			}
		}
	}

	private static void clearBullets() {
		bullets = null;
	}

	/**
	 * Tests a world point against the view rectangle widened by the margins on each side; margin
	 * 10 accepts x from scrollX - 10 to scrollX + 186.
	 */
	private static boolean onScreen(int x, int y, int marginX, int marginY) {
		boolean visible = false;
		if (GameData.contains(x, y, TileMap.scrollX - marginX, TileMap.scrollY - marginY,
				TileMap.scrollX + 176 + marginX, TileMap.scrollY + 208 + marginY)) {
			visible = true;
		}
		return visible;
	}

	/**
	 * One play frame. A player update returning 1 goes straight to the failure result. A clear
	 * starts the clear result, but the rest of this frame still runs: bullets, scroll and event
	 * tables, then the scroll itself.
	 */
	private void updateFrame() {
		if (player.update(keysDown) == 1) {
			beginResult(false);
			return;
		}
		if (updateEnemies()) {
			beginResult(true);
		}
		updateBullets();
		advanceScrollEvents();
		checkEvents();
		scrollWorld();
	}

	/**
	 * Also runs during the entry phase. The view follows the player's x; with scrollSpeed 2 and
	 * scrollPeriod 1 the target moves up 2 px per frame. scrollPeriod must not be 0, since tick %
	 * 0 throws.
	 */
	private void scrollWorld() {
		TileMap.targetX = player.stats[1];
		if ((accelPeriod != 0) && (tick % accelPeriod == 0)) {
			scrollSpeed += scrollAccel;
		}
		if (tick % scrollPeriod == 0) {
			TileMap.targetY -= scrollSpeed;
		}
		// Example: flashTimer 5 lasts 16 frames, and drawOverlay whites the screen on flashTick 3,
		// 6, 9, 12 and 15.
		if (flashTimer > 0) {
			flashTick += 1;
			flashPhase += 1;
			if (flashPhase == 4) {
				flashPhase = 0;
			}
			if (flashTick > 3 * flashTimer) {
				flashTimer = 0;
				flashTick = 0;
			}
		}
	}

	/**
	 * Applies at most one row per frame, the first unfired row whose threshold the view top has
	 * passed. For level 0 the speed becomes 4 once scrollY is under 6100 and 2 once it is under
	 * 5280.
	 */
	private static void advanceScrollEvents() {
		for (int i = 0; i < scrollTable[levelIndex].length; i++) {
			if ((scrollTable[levelIndex][i][5] == 0)
					&& (TileMap.scrollY < scrollTable[levelIndex][i][0])) {
				scrollTable[levelIndex][i][5] = 1;
				if (scrollTable[levelIndex][i][1] != -1) {
					scrollSpeed = scrollTable[levelIndex][i][1];
				}
				scrollPeriod = scrollTable[levelIndex][i][2];
				scrollAccel = scrollTable[levelIndex][i][3];
				accelPeriod = scrollTable[levelIndex][i][4];
				break;
			}
		}
	}

	private static void resetScrollTable() {
		for (int c = 0; c < scrollTable.length; c++) {
			for (int i = 0; i < scrollTable[c].length; i++) {
				scrollTable[c][i][5] = 0;
			}
		}
	}

	/**
	 * Applies at most one row per frame: the first unfired row whose threshold the view top has
	 * passed sets eventId, which stays until a later row replaces it.
	 */
	private void checkEvents() {
		for (int i = 0; i < eventTable[levelIndex].length; i++) {
			if ((eventTable[levelIndex][i][2] != 0)
					|| (TileMap.scrollY >= eventTable[levelIndex][i][0])) {
				continue;
			}
			eventTable[levelIndex][i][2] = 1;
			eventId = eventTable[levelIndex][i][1];
			if (eventId == 1) {
				return;
			}
			break;
		}
	}

	private static void resetEvents() {
		for (int c = 0; c < eventTable.length; c++) {
			for (int i = 0; i < eventTable[c].length; i++) {
				eventTable[c][i][2] = 0;
			}
		}
	}

	/**
	 * Draw order sets overlap: map, layer 0 enemies, clouds, layer 2 enemies, bullets, player,
	 * HUD, then the overlay on top.
	 */
	private void drawGameView(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);

		map.render(g, TileMap.targetX, TileMap.targetY, planeImages);

		drawEnemies(g, 0);
		if (levelIndex == 0) {
			// cloudTimerA advances inside the call and serves as screen y, moving twice the scroll
			// speed per frame; past 600 it restarts at the top with a random x of 0–175. At speed
			// 2 it wraps after 151 frames.
			GameData.drawAction(g, 67, 0, cloudXA - TileMap.scrollX, cloudTimerA = cloudTimerA + scrollSpeed + scrollSpeed, 0);
			if (cloudTimerA > 600) {
				cloudTimerA = 0;
				cloudXA = Math.abs(random.nextInt() % 176);
			}
			GameData.drawAction(g, 68, 0, cloudXB - TileMap.scrollX, cloudTimerB = cloudTimerB + scrollSpeed + scrollSpeed, 0);
			if (cloudTimerB > 400) {
				cloudTimerB = 0;
				cloudXB = Math.abs(random.nextInt() % 176);
			}
		}
		if (levelIndex == 2) {
			GameData.drawAction(g, 70, 0, cloudXA - TileMap.scrollX, cloudTimerA = cloudTimerA + scrollSpeed + scrollSpeed, 0);
			if (cloudTimerA > 600) {
				cloudTimerA = 0;
				cloudXA = Math.abs(random.nextInt() % 176);
			}
			GameData.drawAction(g, 71, 0, cloudXB - TileMap.scrollX, cloudTimerB = cloudTimerB + scrollSpeed + scrollSpeed, 0);
			if (cloudTimerB > 400) {
				cloudTimerB = 0;
				cloudXB = Math.abs(random.nextInt() % 176);
			}
		}

		drawEnemies(g, 2);

		int px = player.stats[1] - TileMap.scrollX;
		int py = player.stats[2] - TileMap.scrollY;

		drawBullets(g);

		player.render(g, px, py);

		drawHud(g);

		drawOverlay(g);
	}

	/**
	 * Whites out the screen on flash frames, then draws the overlay that eventId selects.
	 */
	private void drawOverlay(Graphics g) {
		if ((flashTimer > 4) && (flashTick % 3 == 0)) {
			g.setColor(0xffffff);
			g.setClip(0, 0, 176, 208);
			g.fillRect(0, 0, 176, 208);
		}
		switch (eventId) {
		case 0:
			return;
		case 1:
			g.setColor(0x080E09);
			g.setClip(0, 0, 176, 208);
			// fillPolygon takes an ARGB colour, so 0xAA000000 darkens the game view behind the box
			// without hiding it.
			fillQuad(2, 28, 176 - 4, 80 - 16, g,
					0xAA000000);
			g.setColor(0xBAC0AF);
			g.drawRect(2, 28, 176 - 4, 80 - 16);
			g.setColor(0x1F2821);
			g.drawRect(2 + 2, 28 + 2, 176 - 8, 80 - 20);
			// Paginates the level's dialogue text into helpLines once; exitToMenu clears the pages
			// before the next level.
			layoutText(GameData.stageTexts[5 + levelIndex],
					new int[] { 0, 55, 30, 176 - 56, 80 - 20 });
			try {
				// A page starting with the commander prefix shows portrait 3 and the pilot prefix
				// the portrait for player.stats[0]; any exception, such as a page shorter than
				// four characters, keeps the previous speaker.
				if (((String) helpLines.elementAt(helpPage)).substring(0, 4).equals("指挥官:")) {
					speaker = 3;
				} else if (((String) helpLines.elementAt(helpPage)).substring(0, 4).equals("飞行员:")) {
					speaker = player.stats[0];
				}
			} catch (Exception e) {
			}
			// Within each 35-tick cycle the portrait slides in over ticks 0–9 at x = 176 - (t +
			// 4)², from 160 down to 7, then rests at 5; the text shows from tick 11.
			if (tick % 35 < 10) {
				drawPortrait(g, speaker, 176 - (tick % 35 + 4) * (tick % 35 + 4), 30);
			} else {
				drawPortrait(g, speaker, 5, 30);
			}
			if (tick % 35 > 10) {
				drawHelpText(g, new int[] { 0, 55, 30, 176 - 56, 80 - 20 },
						0xffffff, 0xffffff, false);
			}

			// Every 35 ticks the page turns through helpScroll's down-key case, which stops at the
			// last page.
			if (tick % 35 == 0) {
				tick = 0;
				helpScroll(-2);
				return;
			}
			break;
		case 2:
			// The warning is hidden on every third tick and drawn bottom-centred on the screen
			// centre (anchor 33 is BOTTOM | HCENTER).
			if (tick % 3 != 0) {
				g.drawImage(warningImage, 88, 104, 33);
			}
			break;
		}
	}

	/**
	 * HP width is stats[15] * 59 / stats[16], so 15 of 30 gives 29 px, and the bar blinks at 12 px
	 * or less. The charge bar divides stats[26] * 42 by player.holdTicks, a Player2 field rather
	 * than this class's holdTicks, and blinks when full. Both divisors must be non-zero.
	 */
	private static void drawHud(Graphics g) {
		int negTick = 0;
		g.drawImage(hpBarBack, 0, 0, 0);
		g.drawImage(planeSprite, 7, 2, 0);
		int hpWidth = player.stats[15] * 59
				/ player.stats[16];
		g.setClip(22, 9, hpWidth, 208);
		if ((hpWidth > 12) || (tick % 2 == 0)) {
			g.drawImage(hpBarFill, 22, 9, 0);
		}
		g.setClip(22, 0, player.stats[26] * 42
				/ player.holdTicks, 208);
		if ((player.stats[26] == player.holdTicks) && (tick % 2 != 0)) {
			negTick = 1;
		}
		if (negTick == 0) {
			g.drawImage(chargeBarImage, 22, 14, 0);
		}
		drawScoreText(g, "" + player.stats[22], new int[] {
				0, 76, 200 - 3, 100, 8 }, 0);
		g.setClip(0, 0, 176, 208);
		negTick = 0;
		g.drawImage(supportIcon, 0, 198, 0);
		drawScoreText(g, "x" + player.stats[17], new int[] {
				0, 12, 200 - 3, 15, 8 }, 0);
		g.setClip(0, 0, 176, 208);
		drawScoreText(g, "" + stage + "-" + (levelIndex + 1), new int[] {
			0, 74, 200 - 3, 30, 8 }, 0);
	}

	/**
	 * Leaving the screen during play or entry stops the music.
	 */
	public final void hideNotify() {
		if (screenState == 2) {
			if (subState == 1 || subState == 2) {
				MusicPlayer.stop();
			}
		}
	}

	/**
	 * Restarts music for play and entry; during play it then opens the pause menu, which stops the
	 * music again, so the game comes back paused. Key masks are cleared in every state.
	 */
	public final void showNotify() {
		if (screenState == 2) {
			if (subState == 1 || subState == 2) {
				sound.play(1);
			}
		}
		if (screenState == 2) {
			if (subState == 1) {
				openPause();
			}
		}
		resetKeys();
	}

	/**
	 * Leaves the clip set to the filled rectangle.
	 */
	private static void fillRectColor(int x, int y, int w, int h, Graphics g,
			int color) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Appends .png and returns null when the image cannot be created, so callers may receive null
	 * images.
	 */
	private static Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage(name + ".png");
			System.out.println(name + ".png");
		} catch (Exception e) {
			System.out.println(e + "  error in   image creat " + name + ".png");
		}
		return img;
	}

	/**
	 * Draws the text four times one pixel off in fg, then once in place in shadow, so fg forms a
	 * one-pixel outline around glyphs in the shadow colour.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int fg, int shadow, int anchor) {
		g.setColor(fg);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(shadow);
		g.drawString(text, x, y, anchor);
	}

	private static void fillQuad(int x, int y, int w, int h, Graphics g,
			int color) {
		int[] xs = { x, x + w, x + w, x };
		int[] ys = { y, y, y + h, y + h };
		DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 4, color);
	}

	/**
	 * Draws the w×h cut at (srcX, srcY) of img at (x, y) by clipping to the target and offsetting
	 * the whole image. For DirectGraphics transforms the offset comes from the far edges, because
	 * the image is turned before clipping: 1 and 3 rotate by 90 and 270 with an h×w clip, 2 by
	 * 180, 4 and 5 flip horizontally and vertically. Other values draw nothing and leave the clip
	 * unchanged.
	 */
	private static void drawRotatedImage(Graphics g, Image img, int srcX,
			int srcY, int w, int h, int x, int y, int anchor, int rotation) {
		if (rotation == 0) {
			g.setClip(x, y, w, h);
			g.drawImage(img, x - srcX, y - srcY, anchor);
		} else if (rotation == 1) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, h, w);
			dg.drawImage(img, x - srcY, y - (img.getWidth() - srcX - w), anchor, 90);
		} else if (rotation == 2) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, w, h);
			dg.drawImage(img, x - (img.getWidth() - srcX - w),
					y - (img.getHeight() - srcY - h), anchor, 180);
		} else if (rotation == 3) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, h, w);
			dg.drawImage(img, x - (img.getHeight() - srcY - h), y - srcX, anchor, 270);
		} else if (rotation == 4) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, w, h);
			dg.drawImage(img, x - (img.getWidth() - srcX - w), y - srcY, anchor, 8192);
		} else if (rotation == 5) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, w, h);
			dg.drawImage(img, x - srcX, y - (img.getHeight() - srcY - h), anchor, 16384);
		} else {
			return;
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Breaks text into lines narrower than rect[3] - 4 and draws them downward from rect[1] + 2,
	 * rect[2] + 2, clipped to the rect. Each line grows one character at a time until it is too
	 * wide, then backs off one; a '#' ends the line early and is skipped. Lines below rect[4] are
	 * clipped, not paged.
	 */
	private void drawWrappedText(Graphics g, String text, int[] rect, int fg, int shadow,
			boolean outline) {
		int startPos = 0;
		int endPos = 0;
		int lineHeight = font.getHeight();
		int boxX = rect[1];
		int boxW = rect[3];
		int boxY = rect[2];
		boxX += 2;
		g.setClip(rect[1], rect[2], rect[3], rect[4]);
		g.setFont(font);
		g.setColor(fg);
		boolean done = false;
		boolean scanning = false;
		int line = 0;
		// '#' forces a line break.
		while (!done) {
			while (font.stringWidth(text.substring(startPos, endPos)) < boxW - 4) {
				endPos++;
				if (endPos > text.length()) {
					done = true;
					break;
				}
				if ((endPos < text.length()) && (text.charAt(endPos) == '#')) {
					scanning = true;
					break;
				}
			}
			if (!scanning) {
				endPos--;
			}
			if (outline) {
				drawOutlinedText(g, text.substring(startPos, endPos), boxX, boxY + line * lineHeight + 2, fg, shadow, 0);
			} else {
				g.drawString(text.substring(startPos, endPos), boxX, boxY + line * lineHeight + 2, 20);
			}
			if (scanning) {
				endPos++;
			}
			startPos = endPos;
			line++;
			scanning = false;
		}
	}

	/**
	 * Reads /res/mapdata.spg chunk by chunk with sizes from consecutive resOffsets. Every chunk is
	 * read to keep the stream position, but only chunks listed in stageResources for this level
	 * are decoded. Each Midlet.resources entry whose id equals the chunk's resIds value has its
	 * sub-image cut once and counts toward loadProgress.
	 */
	private void loadMapImages() {
		DataInputStream dataIn = new DataInputStream(getClass()
				.getResourceAsStream("/res/mapdata.spg"));
		levelImages = new Image[GameData.resOffsets.length - 1];
		if (planeImages == null)
			planeImages = new Image[Midlet.resources.length];
		try {
			for (int i = 0; i < levelImages.length; i++) {
				int size = (int) (GameData.resOffsets[(i + 1)]
						- GameData.resOffsets[i]);
				byte[] tmp = new byte[size];
				for (int j = 0; j < tmp.length; j++) {
					tmp[j] = dataIn.readByte();
				}
				boolean valid = false;
				for (int t = 0; t < GameData.stageResources[levelIndex].length; t++) {
					if (GameData.stageResources[levelIndex][t] != i) {
						continue;
					}
					valid = true;
					break;
				}
				if (valid) {
					if (levelImages[i] == null) {
						System.out.println("**********" + i);
						levelImages[i] = Image.createImage(tmp, 0, tmp.length);
					}
				}
				for (int k = 0; k < planeImages.length; k++) {
					short anchor = 0;
					if (Midlet.resources[k].length == 6)
						anchor = Midlet.resources[k][5];
					// Converts the resource's orientation code to the MIDP Sprite transform that
					// createImage takes: 6 is TRANS_ROT270, 3 TRANS_ROT180, 5 TRANS_ROT90, 2
					// TRANS_MIRROR and 1 TRANS_MIRROR_ROT180; other codes pass unchanged.
					if (anchor == 1) {
						anchor = 6;
					} else if (anchor == 2) {
						anchor = 3;
					} else if (anchor == 3) {
						anchor = 5;
					} else if (anchor == 4) {
						anchor = 2;
					} else if (anchor == 5) {
						anchor = 1;
					}
					if (Midlet.resources[k][0] == GameData.resIds[i]) {
						if ((levelImages[i] != null) && (planeImages[k] == null)) {
							System.out.println("k====" + k);
							planeImages[k] = Image.createImage(levelImages[i], Midlet.resources[k][1],
									Midlet.resources[k][2], Midlet.resources[k][3], Midlet.resources[k][4],
									anchor);
						}
						loadProgress += 1;
						// repaint with serviceRepaints runs paint now, although this method runs
						// inside update, so the loading screen advances.
						repaint();
					}
					serviceRepaints();
				}
				// Only one decoded sheet is held at a time.
				levelImages[i] = null;
			}
		} catch (IOException e) {
			System.out.println("loadAllRes error");
		} finally {
			try {
				dataIn.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Moves selIndex with wrap-around: right or '6' and down or '8' go forward, left or '4' and up
	 * or '2' go back; confirm (-6, -5, '5') returns action -1 and -7 returns -2, leaving the
	 * index. With two columns up and down move by two: with 6 items up from 0 goes to 4 and from 1
	 * to 5; with 5 items up from 0 goes to 4 and from 1 to 3.
	 */
	private int[] navigate(int cardinality, int columns, int keyCode) {
		int action = 0;
		switch (keyCode) {
		case -7:
			action = -2;
			break;
		case -6:
		case -5:
		case 53:
			action = -1;
			break;
		case -4:
		case 54:
			selIndex += 1;
			if (selIndex >= cardinality) {
				selIndex = 0;
			}
			break;
		case -3:
		case 52:
			selIndex -= 1;
			if (selIndex < 0) {
				selIndex = (cardinality - 1);
			}
			break;
		case -2:
		case 56:
			if (columns == 1) {
				selIndex += 1;
				if (selIndex >= cardinality) {
					selIndex = 0;
				}
			} else if (columns == 2) {
				selIndex += 2;
				if (selIndex >= cardinality) {
					selIndex = 0 + selIndex % 2;
				}
			}
			break;
		case -1:
		case 50:
			if (columns == 1) {
				selIndex -= 1;
				if (selIndex < 0) {
					selIndex = (cardinality - 1);
				}
			} else if (columns == 2) {
				selIndex -= 2;
				if (selIndex < 0) {
					if (cardinality % 2 == 0)
						selIndex = (cardinality - 1 + selIndex / 2);
					else {
						selIndex = (cardinality - 1 + selIndex % 2);
					}
				}
			}
			break;
		}
		return new int[] { action, selIndex };
	}

	/**
	 * Paginates only while helpReady is false, so calling it on every paint rebuilds nothing;
	 * clearHelp forces a rebuild.
	 */
	private void layoutText(String text, int[] rect) {
		if (!helpReady) {
			helpLines = new Vector();
			helpPage = 0;
			wrapText(text, rect);
			helpPageCount = helpLines.size();
			helpReady = true;
		}
	}

	/**
	 * Moves one page and clamps at the first and last page.
	 */
	private void helpScroll(int keyCode) {
		switch (keyCode) {
		case -4:
		case 54:
			helpPage += 1;
			if (helpPage >= helpPageCount) {
				helpPage = helpPageCount - 1;
			}
			break;
		case -3:
		case 52:
			helpPage -= 1;
			if (helpPage < 0) {
				helpPage = 0;
			}
			break;
		case -2:
		case 56:
			helpPage += 1;
			if (helpPage >= helpPageCount) {
				helpPage = helpPageCount - 1;
			}
			break;
		case -1:
		case 50:
			helpPage -= 1;
			if (helpPage < 0) {
				helpPage = 0;
			}
			break;
		}
	}

	private void drawHelpText(Graphics g, int[] rect, int fg, int shadow,
			boolean outline) {
		drawWrappedText(g, (String) helpLines.elementAt(helpPage), rect, fg,
				shadow, outline);
	}

	private void clearHelp() {
		helpReady = false;
		helpLines = null;
	}

	/**
	 * Measures whole pages: the budget is the line count times the usable width, and characters
	 * are added while their total width stays under it. Example: height 150 with a 15 px font
	 * gives 150 - 20 = 130, hence 8 lines; width 160 gives 156 px per line and a 1248 px budget.
	 * '#' ends a page early.
	 */
	private void wrapText(String text, int[] rect) {
		boolean done = false;

		int startPos = 0;
		int endPos = 0;
		int lineHeight = font.getHeight();
		int boxW = rect[3];
		int boxH = rect[4];
		boxH -= boxH / lineHeight * 2;
		boolean scanning = false;
		boxH /= lineHeight;
		boxW -= 4;
		boxW *= boxH;
		// Each page holds as much text as fits into the box's lines.
		while (!done) {
			while (font.stringWidth(text.substring(startPos, endPos)) < boxW) {
				endPos++;
				if (endPos > text.length()) {
					done = true;
					break;
				}
				if ((endPos < text.length()) && (text.charAt(endPos) == '#')) {
					scanning = true;
					break;
				}
			}
			if (!scanning) {
				endPos--;
			}
			helpLines.addElement(text.substring(startPos, endPos));
			if (scanning) {
				endPos++;
			}
			startPos = endPos;
			scanning = false;
		}
	}

	/**
	 * Stores stage and levelIndex as two bytes in record 1 of planelevel, creating the store with
	 * a placeholder record first. As a byte, stage reads back unchanged only up to 127.
	 */
	private static void saveLevel() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("planelevel",
					false);
		} catch (Exception ex1) {
		}
		if (rs == null) {
			try {
				rs = RecordStore.openRecordStore("planelevel",
						true);

				rs.addRecord(new byte[] { 0 }, 0, 1);
			} catch (RecordStoreFullException ex1) {
			} catch (RecordStoreNotFoundException ex1) {
			} catch (RecordStoreException ex1) {
			}
		}
		byte[] buf;
		try {
			ByteArrayOutputStream bio = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bio);
			try {
				dos.writeByte(stage);
				dos.writeByte(levelIndex);
			} catch (IOException ex) {
			}
			dos.close();
			buf = bio.toByteArray();
			rs.setRecord(1, buf, 0, buf.length);
			rs.closeRecordStore();
			bio.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back the two bytes saveLevel wrote; if the store is missing or unreadable, stage and
	 * levelIndex keep their current values.
	 */
	private static void loadLevel() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("planelevel",
					false);
		} catch (RecordStoreFullException ex1) {
		} catch (RecordStoreNotFoundException ex1) {
		} catch (RecordStoreException ex1) {
		}
		if (rs == null)
			return;
		try {
			byte[] buffer = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(buffer));

			stage = dis.readByte();
			levelIndex = dis.readByte();
			dis.close();
			rs.closeRecordStore();
		} catch (Exception ex1) {
		}
	}

	/**
	 * The level store exists only after saveLevel, which runs when a level is cleared; that is
	 * what makes continue available.
	 */
	private void checkSaveExists() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("planelevel",
					false);
		} catch (RecordStoreFullException ex1) {
		} catch (RecordStoreNotFoundException ex1) {
		} catch (RecordStoreException ex1) {
		}
		this.hasSave = (rs == null ? false : true);
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex1) {
			}
		}
	}

	/**
	 * Loads once; later calls do nothing until releaseMenuArt clears the array, which finishLevel
	 * does when play starts.
	 */
	private void loadMenuArt() {
		if (artImages == null) {
			artImages = new Image[artPaths.length];
			for (int i = 0; i < artImages.length; i++) {
				artImages[i] = loadImage(artPaths[i]);
			}
		}
	}

	private void releaseMenuArt() {
		if (artImages != null) {
			for (int i = 0; i < artImages.length; i++) {
				if (artImages[i] != null) {
					artImages[i] = null;
				}
			}
			artImages = null;
		}
	}

	/**
	 * Draws frame frameIndex of animTable[group][anim] around (x, y) and returns the next frame
	 * index, 0 after the last, so callers store the result to advance. Each part is centred by
	 * subtracting half the cut's width and height from its offset position.
	 */
	private int drawAnimFrame(Graphics g, int group, int anim, int frameIndex, int x,
			int y) {
		int maxFrames = animTable[group][anim].length;
		int bodyParts = animTable[group][anim][frameIndex].length / 3;
		if (bodyParts == 0) {
			bodyParts = 1;
		}
		// Each part is a triple: frame table index, x offset, y offset.
		for (int part = 0; part < bodyParts; part++) {
			int offsetX;
			int offsetY;
			if (animTable[group][anim][frameIndex].length == 1) {
				offsetY = 0;
				offsetX = 0;
			} else {
				offsetX = animTable[group][anim][frameIndex][part * 3 + 1];
				offsetY = animTable[group][anim][frameIndex][part * 3 + 2];
			}
			int gfxIndex = animTable[group][anim][frameIndex][part * 3];
			int gfxVariant = 0;
			if (frameTable[gfxIndex].length > 5) {
				gfxVariant = frameTable[gfxIndex][5];
			}
			drawRotatedImage(g, artImages[frameTable[gfxIndex][0]], frameTable[gfxIndex][1], frameTable[gfxIndex][2],
					frameTable[gfxIndex][3], frameTable[gfxIndex][4], x + offsetX - frameTable[gfxIndex][3] / 2,
					y + offsetY - frameTable[gfxIndex][4] / 2, 20, gfxVariant);
		}

		if (frameIndex >= maxFrames - 1) {
			frameIndex = 0;
		} else {
			frameIndex++;
		}
		return frameIndex;
	}

	/**
	 * Draws digits from 8 px cells of numberImage, right to left, so in align 0 the text ends at
	 * the rect's right edge. '0'–'9' use cells 0–9, 'x' cell 10, '-' cell 11, and a space leaves a
	 * gap. Example: "25" in a rect ending at x 165 puts '5' at 158 and '2' at 150.
	 */
	private static void drawScoreText(Graphics g, String text, int[] rect, int align) {
		int startX = 0;
		int startY = 0;
		switch (align) {
		case 0:
			startX = rect[1] + rect[3];
			startY = rect[2];
			break;
		case 1:
			startX = rect[1];

			startX += rect[3];
			startY = rect[2];
			startY += rect[4];

			startY -= 8;
			break;
		case 2:
			startX = rect[1];

			startX += (text.length() + 1) * 8;
			startY = rect[2];
			startY += rect[4];

			startY -= 8;
		}

		for (int digit = text.length() - 1; digit >= 0; digit--) {
			int idx = 0;
			switch (text.charAt(digit)) {
			case '-':
				idx = 11;
				break;
			case 'x':
				idx = 10;
				break;
			case ' ':
				continue;
			default:
				idx = text.charAt(digit) - '0';
			}

			int x = startX - (text.length() - digit) * 8 + 1;
			int y = startY;

			g.setClip(x, y, 8, 8);
			g.drawImage(numberImage,
					x - idx * 8, y, 20);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Same layout with 17×11 cells from fontImage: 'A'–'Z' use cells 0–25, and '_', 30 past 'A',
	 * is moved to cell 26. Example: "AB_" ending at x 105 draws '_' at 89, 'B' at 72 and 'A' at
	 * 55.
	 */
	private void drawLetterText(Graphics g, String text, int[] rect, int align) {
		int startX = 0;
		int startY = 0;
		switch (align) {
		case 0:
			startX = rect[1] + rect[3];
			startY = rect[2];
			break;
		case 1:
			startX = rect[1];

			startX += rect[3];
			startY = rect[2];
			startY += rect[4];

			startY -= 11;
			break;
		case 2:
			startX = rect[1];

			startX += (text.length() + 1) * 17;
			startY = rect[2];
			startY += rect[4];

			startY -= 11;
		}

		for (int digit = text.length() - 1; digit >= 0; digit--) {
			int idx = text.charAt(digit) - 'A';
			if (idx == 30)
				idx = 26;
			int x = startX - (text.length() - digit) * 17 + 1;
			int y = startY;

			g.setClip(x, y, 17, 11);
			g.drawImage(fontImage,
					x - idx * 17, y, 20);
		}
		g.setClip(0, 0, 176, 208);
	}

	private static int sinValue(int deg) {
		return sinTable[deg];
	}

	/**
	 * Reads sinTable mirrored: with 91 entries the index is 90 - deg.
	 */
	private static int cosValue(int deg) {
		return sinTable[(sinTable.length - 1 - deg)];
	}

	/**
	 * Scans from the top for the first i with angleTable[i] <= v <= angleTable[i + 1]; values
	 * outside every pair give 90. Example: v = 1 << 20 lies between entries 45 and 46 and returns
	 * 45.
	 */
	private static int findAngleIndex(int v) {
		for (int i = angleTable.length - 2; i >= 0; i--) {
			if ((angleTable[i] <= v) && (v <= angleTable[(i + 1)])) {
				return i;
			}
		}
		return 90;
	}

	/**
	 * Layout: one byte level count, then per level a short entry count, then per entry a byte
	 * length and that many shorts. A truncated file makes read return -1, the negative array size
	 * throws, and the catch leaves the table partly built.
	 */
	private static void loadLevelData() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/leveldata.map");
			DataInputStream inputStream = new DataInputStream(is);
			int a = inputStream.read();
			levelData = new short[a][][];
			System.out.println("a=" + levelData.length);
			for (int i = 0; i < levelData.length; i++) {
				short b = inputStream.readShort();
				levelData[i] = new short[b][];
				System.out.println("b=" + levelData[i].length);
				for (int j = 0; j < levelData[i].length; j++) {
					int c = inputStream.read();
					levelData[i][j] = new short[c];
					System.out.println("c=" + levelData[i][j].length);
					for (int k = 0; k < levelData[i][j].length; k++) {
						levelData[i][j][k] = inputStream.readShort();
					}
				}
			}

			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Same nesting with byte counts and signed byte values: a count, then per row a count, then
	 * per entry a length and that many bytes.
	 */
	private static void loadPlaytime() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/playtime.map");
			DataInputStream inputStream = new DataInputStream(is);
			short a = (short) inputStream.read();
			GameData.playTimes = new byte[a][][];
			for (int i = 0; i < GameData.playTimes.length; i++) {
				short b = (short) inputStream.read();
				GameData.playTimes[i] = new byte[b][];
				for (int j = 0; j < GameData.playTimes[i].length; j++) {
					short c = (short) inputStream.read();
					GameData.playTimes[i][j] = new byte[c];
					for (int k = 0; k < GameData.playTimes[i][j].length; k++) {
						GameData.playTimes[i][j][k] = (byte) inputStream.read();
					}
				}
			}

			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Same byte-count, byte-value layout as loadPlaytime.
	 */
	private static void loadActionList() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/actionlist.map");
			DataInputStream inputStream = new DataInputStream(is);
			short a = (short) inputStream.read();
			GameData.actionLists = new byte[a][][];
			for (int i = 0; i < GameData.actionLists.length; i++) {
				short b = (short) inputStream.read();
				GameData.actionLists[i] = new byte[b][];
				for (int j = 0; j < GameData.actionLists[i].length; j++) {
					short c = (short) inputStream.read();
					GameData.actionLists[i][j] = new byte[c];
					for (int k = 0; k < GameData.actionLists[i][j].length; k++) {
						GameData.actionLists[i][j][k] = (byte) inputStream.read();
					}
				}
			}

			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Same byte-count, byte-value layout; spawnEnemy reads the first two values of each row as
	 * movement parameters.
	 */
	private static void loadPaths() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/path.map");
			DataInputStream inputStream = new DataInputStream(is);
			short a = (short) inputStream.read();
			GameData.npcPaths = new byte[a][][];
			for (int i = 0; i < GameData.npcPaths.length; i++) {
				short b = (short) inputStream.read();
				GameData.npcPaths[i] = new byte[b][];
				for (int j = 0; j < GameData.npcPaths[i].length; j++) {
					short c = (short) inputStream.read();
					GameData.npcPaths[i][j] = new byte[c];
					for (int k = 0; k < GameData.npcPaths[i][j].length; k++) {
						GameData.npcPaths[i][j][k] = (byte) inputStream.read();
					}
				}
			}

			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Byte counts with short values; each row of a pattern becomes one bullet in spawnBullets.
	 */
	private static void loadAmmo() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/ammo.map");
			DataInputStream inputStream = new DataInputStream(is);
			int a = inputStream.read();
			GameData.ammo = new short[a][][];
			for (int i = 0; i < GameData.ammo.length; i++) {
				short b = (short) inputStream.read();
				GameData.ammo[i] = new short[b][];
				for (int j = 0; j < GameData.ammo[i].length; j++) {
					short c = (short) inputStream.read();
					GameData.ammo[i][j] = new short[c];
					for (int k = 0; k < GameData.ammo[i][j].length; k++) {
						GameData.ammo[i][j][k] = inputStream.readShort();
					}
				}
			}

			is.close();
		} catch (Exception e) {
			System.out.println("readAmmoError");
		}
	}

	/**
	 * A short row count, then per row a byte length and that many shorts.
	 */
	private static void loadNpcIndex() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/npcitemindex.map");
			DataInputStream inputStream = new DataInputStream(is);
			short a = inputStream.readShort();
			GameData.npcItemIndex = new short[a][];
			for (int i = 0; i < GameData.npcItemIndex.length; i++) {
				short b = (short) inputStream.read();
				GameData.npcItemIndex[i] = new short[b];
				for (int j = 0; j < GameData.npcItemIndex[i].length; j++) {
					GameData.npcItemIndex[i][j] = inputStream.readShort();
				}
			}
			is.close();
		} catch (Exception e) {
			System.out.println("readAmmoError");
		}
	}

	/**
	 * Four levels of byte counts ending in short values.
	 */
	private static void loadNpcItems() {
		try {
			InputStream is = "".getClass()
					.getResourceAsStream("/res/npcitem.map");
			DataInputStream inputStream = new DataInputStream(is);
			short a = (short) inputStream.read();
			GameData.npcItems = new short[a][][][];
			for (int i = 0; i < GameData.npcItems.length; i++) {
				short b = (short) inputStream.read();
				GameData.npcItems[i] = new short[b][][];
				for (int j = 0; j < GameData.npcItems[i].length; j++) {
					short c = (short) inputStream.read();
					GameData.npcItems[i][j] = new short[c][];
					for (int k = 0; k < GameData.npcItems[i][j].length; k++) {
						short d = (short) inputStream.read();
						GameData.npcItems[i][j][k] = new short[d];
						for (int l = 0; l < GameData.npcItems[i][j][k].length; l++) {
							GameData.npcItems[i][j][k][l] = inputStream.readShort();
						}
					}
				}
			}

			is.close();
		} catch (Exception e) {
		}
	}
}
