/*
 * Runs the whole game from one thread: run turns key changes into pressed and tapped masks, calls
 * update for the logic and repaints at a fixed frame delay, while keyPressed handles menu and
 * screen actions on the platform's event thread. screenState picks logo, menu, game or intro, and
 * subState picks the screen inside it, so each show or enter method sets these fields and loads
 * what the next screen draws. Every screen paints into a 176x320 back buffer that paint then
 * copies to the middle of a 240-wide display. Play state lives in static fields (sprites, bullets,
 * player, scroll and message event tables) that init fills from resource files and updatePlay
 * works on each tick. Record stores keep scores, unlocked planes and stage progress, and dialog
 * choices send text messages before granting their effect.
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

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static fields hold what the static helpers spawnSprite, fireBullets, drawSprites and the angle
 * methods use without an instance; screen, menu and dialog state stays in instance fields.
 */
public final class PlaneCanvas extends Canvas implements Runnable, Actor {

    /**
     * Milliseconds per tick. run sleeps for whatever is left after update and paint, so at 70 the
     * loop runs at most about 14 ticks a second, and slower when a tick's own work takes longer.
     */
    public static int frameDelay = 70;
    /**
     * Loop flag for run; only the exit entry of the main menu clears it.
     */
    private boolean running = true;
    private Thread gameThread;
    /**
     * Set while keyPressed writes heldKeys and lastKey. A tick that starts inside that window
     * skips update and paint entirely but still sleeps out its time.
     */
    private boolean inputLocked = false;
    /**
     * Last code seen by keyPressed, set to 0 by keyReleased. Several handlers test this field
     * instead of their keyCode argument; during a keyPressed dispatch both hold the same value.
     */
    private int lastKey = 0;
    /**
     * 0 logo, 1 menu, 2 game, 3 intro; paint, update and keyPressed each switch on it.
     */
    private int screenState;
    /**
     * Meaning depends on screenState. In the menu: -1 main menu, 0 a placeholder label, 3
     * settings, 4 help, 5 about, 6 scores, 8 plane select, 10 dialog. In the game: 0 loading, 1
     * play, 2 stage intro, 3 stage end, 4 pause, 10 dialog.
     */
    public static int subState;

    /**
     * 0 shows nothing, 1 shows the paged stage dialogue with avatars, 2 shows the blinking warning
     * image. applyMessageEvents sets it from messageEvents.
     */
    public static int messageState;

    /**
     * Ticks since the last screen change. update adds one per tick and updateIntro adds another,
     * so the intro counts two per tick. Blinks and slide-ins read its parity or remainder, and
     * several screens reset it on entry to restart those effects.
     */
    public static int frameCounter;
    /**
     * Reset to DEFAULT_FONT at the start of every paint; drawWrappedText and splitPages measure
     * text with it, so page and line splits match the font the text is drawn in.
     */
    private Font currentFont;
    /**
     * Holds the logo first, then the menu background. It is loaded only when null and dropped by
     * releaseLogo and releaseMenuImages, so later screens reload it on demand.
     */
    private Image bgImage;
    /**
     * Background of the settings, help and about screens.
     */
    private Image uiImage1;
    /**
     * Background of the score table.
     */
    private Image uiImage2;


    /**
     * Selected main-menu entry; it survives between visits because showMainMenu copies it into the
     * shared cursor.
     */
    private int menuIndex = 0;
    /**
     * Positions match the cases of mainMenuKey. The third entry is empty here and replaced in the
     * constructor by aboutTexts[2]; confirming it hands aboutTexts[1] to platformRequest.
     */
    private String menuItems[] =
            {
                    "任务开始",
                    "继续",
                    "",
                    "设置",
                    "帮助",
                    "关于",
                    "排行榜",
                    "退出",
            };

    /**
     * Selected pause entry: 0 resumes play, 1 returns to the main menu.
     */
    private int pauseIndex = 0;
    private String pauseItems[] =
            {
                    "继续",
                    "主菜单"
            };


    /**
     * Strip of 17x11 letter glyphs for drawLetters, loaded for the score table and the stage-end
     * screen and dropped by releaseScores or releaseLevel.
     */
    public Image fontImage;
    /**
     * One image per interval of GameData.resOffsets in the map sprite pack; loadMapTiles decodes
     * only those the current stage lists.
     */
    public static Image[] sheetImages;
    /**
     * Sub-images cut from sheetImages, one per Midlet.resources row, which gameMap.render draws
     * from.
     */
    public static Image[] regionImages;
    /**
     * HUD icon of the chosen plane, loaded as /res/plane plus planeType + 1.
     */
    public static Image planeImage;
    public static Image supportIcon;
    /**
     * Strip of 8x8 glyphs for drawNumber: the digits at cells 0 to 9, 'x' at 10 and '-' at 11.
     */
    public static Image digitImage;
    /**
     * Shown on two of every three ticks while messageState is 2.
     */
    public static Image warningImage;
    /**
     * Charge bar that paintHud clips to the player's charge.
     */
    public static Image chargeBarImage;




    public static Image weaponImage1;
    public static Image weaponImage2;


    /**
     * HP bar frame drawn at the top left of the HUD.
     */
    public static Image hpFrameImage;
    /**
     * HP bar fill; paintHud clips it to the current HP width.
     */
    public static Image hpFillImage;
    /**
     * Thirty slots for live level objects; null marks a free slot. updateSprites frees a slot when
     * its unit's update returns 1 and refills free slots from the level data.
     */
    public static CombatUnit[] sprites;
    /**
     * One entry per level object of the current stage: -1 until it spawns, then the slot it went
     * into. Entries stay set after that sprite is freed, so each object spawns at most once per
     * stage.
     */
    public static byte[] spriteSlots;

    /**
     * 150 slots of int[21] rows built by fireBullets: 0 graphic id, 1 and 2 position, 3 state (1
     * means spent), 4 direction frame, 5 animation frame, 7 motion type, 9 damage, 10 angle, 11
     * speed change, 12 speed, 13 and 14 hit box size, 15 owner (0 player, 1 enemy), 16 and 17
     * velocity, 18 target slot, 19 delay or lifetime, 20 anchor.
     */
    public static int[][] bullets;
    /**
     * Its stats array drives much of play: 1 and 2 position, 3 state (bullets hurt it only in 2
     * and 3), 15 and 16 HP and its maximum, 17 the count drawn beside supportIcon, 19 and 20 hit
     * box, 22 score, 26 charge.
     */
    public static Player2 player;
    /**
     * Current stage's map, rebuilt by loadLevel for every stage.
     */
    public static TileMap gameMap;
    /**
     * Shared generator for cloud positions and randomly placed bullets.
     */
    public static Random rng = new Random();
    /**
     * Stage 0 to 4; after the fifth stage is cleared it goes back to 0 and difficulty rises by
     * one.
     */
    public static int stageIndex = 0;
    /**
     * Set by endLevel: true for a cleared stage, where the player flies out, false for a failed
     * run, which leads to name entry or the menu.
     */
    public boolean levelCleared = false;
    /**
     * Pixels TileMap.targetY moves up on each scroll tick; scroll events and speedDelta change it
     * during a stage.
     */
    public static int scrollSpeed = 1;
    /**
     * The view scrolls only on ticks where frameCounter is a multiple of this, so 2 halves the
     * scroll rate; bullets use the same test.
     */
    public static int speedStep = 1;
    /**
     * Added to scrollSpeed every speedPeriod ticks.
     */
    public static int speedDelta = 0;
    /**
     * Period for speedDelta in ticks; 0 turns the change off, which also keeps the modulo in
     * updateScroll from dividing by zero.
     */
    public static int speedPeriod = 0;
    /**
     * Starts at 1 and resetProgress sets 2 for a new game. spawnSprite divides enemy weapon column
     * 1 by it, and fireBullets adds difficulty − 1 to bullet speed.
     */
    public static int difficulty = 1;
    /**
     * Row of planeStats for the player. The plane-select cursor can also set it to 3, the fourth
     * position, which confirming turns into one of rows 0 to 2.
     */
    public static int planeType = 0;
    /**
     * Positions of the plane-select cursor: the three planes plus a fourth choice that takes the
     * currently shown preview frame.
     */
    public static int menuCount = 4;



    /**
     * Ten rows of {rank, name, score} as strings, kept sorted by score highest first by
     * insertScore.
     */
    public String scoreTable[][];
    /**
     * Pager over the table with ten rows per page; paintScores asks it how many rows to draw.
     */
    public Paginator scoreList;
    /**
     * Row a new score would take in the table, or -1 when it beats none.
     */
    public int playerRank = -1;
    /**
     * Letters offered in name entry: index 0 is '_' and 1 to 26 are A to Z.
     */
    public String letterSet[] = {"_", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Three indexes into letterSet for the name being entered.
     */
    public int nameLetters[];
    /**
     * Which of the three letters the up and down keys change.
     */
    public int nameCursor;

    /**
     * Portrait shown in the stage dialogue: the player's plane index for pages spoken by the
     * pilot, otherwise 3.
     */
    public int pilotIndex = 0;






    /**
     * Every screen draws here first, at 176x320, and paint copies it to the display.
     */
    private Image backBuffer;
    public Graphics backGraphics;

    public MusicPlayer sound;

    /**
     * Next frame of the plane animation in the intro. A value of 0 right after drawing means a
     * full pass has ended and introStep moves on.
     */
    public int introOffsetX = 0;
    /**
     * Next frame of the intro's background animation.
     */
    public int introX = 0;
    /**
     * Intro phase from 0 to 38; each phase lasts one full pass of the plane animation, and
     * reaching 38 opens the menu.
     */
    public int introStep = 0;
    /**
     * Passed to drawAnimation as the x centre of the intro plane; phases 10 to 36 move it.
     */
    public int introY;

    /**
     * Portraits drawn by drawAvatar for indexes 0 to 3, loaded for plane select and for each
     * stage.
     */
    public Image avatarImage1;
    public Image avatarImage2;
    public Image avatarImage3;
    public Image avatarImage4;

    /**
     * Frame returned by drawAnimation in plane select; for the fourth choice its value 0 to 2
     * becomes the chosen plane.
     */
    public int selectedPlane = 0;
    /**
     * -1 while choosing; after a confirm it counts ticks and the game starts once it passes 20.
     */
    public int countdown = -1;

    /**
     * Progress bar image that paintLoading clips to the loaded share.
     */
    public Image progressBarImage;
    /**
     * Background of the loading screen and of dialogs.
     */
    public Image uiImage;
    /**
     * Regions matched so far in loadMapTiles. It sets the progress bar width and how many
     * characters of the stage text are typed out.
     */
    public int loadedCount;


    /**
     * Cycles 0 to 3 while a flash runs.
     */
    public int blinkPhase = 0;
    /**
     * Ticks since the flash began; the flash ends once it exceeds 3 × flashTimer.
     */
    public int blinkTimer = 0;

    /**
     * When positive, updateScroll runs a flash of 3 × flashTimer ticks; above 4, paintMessage also
     * whites out the screen on every third of those ticks.
     */
    public static int flashTimer = 0;


    /**
     * Cloud x positions, rerolled in 0 to 175 each time a cloud wraps.
     */
    public int cloudX1 = 0;
    public int cloudX2 = 0;
    /**
     * Cloud y positions on screen; each paint adds 2 × scrollSpeed, and they wrap to 0 after 600
     * and 400.
     */
    public int cloudTimer1 = 0;
    public int cloudTimer2 = 0;


    /**
     * Shared cursor that moveCursor changes; each screen seeds it with its own index before use,
     * because moveCursor never resets it.
     */
    public int cursorIndex;


    /**
     * Page of helpLines being shown.
     */
    public int helpPage;
    /**
     * Pages produced by splitPages. The help screen and the stage dialogue share these fields.
     */
    public Vector helpLines;
    public int helpPageTotal;
    /**
     * True once paginate has split the current text; releasePages clears it so the next text is
     * split afresh.
     */
    public boolean helpReady = false;


    /**
     * True when the progress store exists; without it the main menu skips the continue entry.
     */
    public boolean hasSave = false;

    /**
     * Images from uiPaths in the same order; column 0 of spriteDefs indexes this array.
     */
    public Image[] uiImages;



    public String[] uiPaths = {
            "/uires/p1",
            "/uires/p2",

            "/uires/01",
            "/uires/s01",
            "/uires/s01a",
            "/uires/f10",
            "/uires/f30",
            "/uires/f40"
    };

    /**
     * Rows of {uiImages index, source x, source y, width, height, optional drawRegion transform}.
     * drawAnimation centres each part on its anchor by subtracting half the width and height.
     */
    public short[][] spriteDefs = {
            {1, 250, 20, 25, 9},
            {1, 250, 29, 25, 13},
            {1, 250, 42, 25, 13},
            {1, 250, 55, 25, 13},

            {1, -1, 0, 47, 20},
            {1, -1, 0, 68, 34},

            {1, -1, 0, 251, 39},
            {1, -1, 0, 251, 44},
            {1, -1, 0, 251, 48},
            {1, -1, 0, 251, 54},
            {1, -1, 0, 251, 58},
            {1, -1, 0, 251, 64},
            {1, -1, 0, 251, 68},
            {1, -1, 0, 251, 75},
            {1, -1, 0, 251, 82},
            {1, -1, 0, 250, 86},

            {1, 254, 0, 10, 10},
            {1, 265, 0, 6, 5},
            {1, 254, 10, 10, 10},
            {1, 265, 10, 6, 5},
            {1, 276, 64, 54, 6},
            {1, 276, 40, 54, 6},
            {1, 281, 0, 48, 12},
            {1, 281, 20, 48, 12},
            {1, 276, 46, 54, 15},
            {2, -1, 0, 177, 31},
            {4, 0, 0, 176, 59},
            {2, 0, 31, 176, 118},
            {3, 0, 4, 32, 29},
            {5, 0, 0, 100, 122},
            {3, 0, 66, 89, 14},
            {3, 92, 54, 2, 33},
            {3, 92, 54, 2, 33, 5},
            {3, 0, 0, 32, 4},
            {3, 0, 0, 24, 4},
            {3, 0, 0, 20, 4},
            {3, 0, 0, 16, 4},
            {3, 64, 0, 30, 32},
            {3, 32, 4, 32, 30},
            {3, 0, 34, 30, 32},
            {6, 1, 0, 114, 112},
            {3, 30, 34, 51, 14},
            {3, 43, 66, 46, 14},
            {3, 0, 0, 27, 4},
            {3, 0, 0, 28, 4},
            {7, 0, 0, 97, 119},
            {3, 0, 0, 36, 4},
            {3, 30, 48, 33, 15},

            {0, 0, 0, 94, 208},
    };

    // each frame is a list of (spriteDef index, x offset, y offset) triples
    public short[][][][] spriteFrames = {
            {
                    {
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 4, -114, -10},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 5, -108, -17},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 6, -19, -21},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 7, -19, -23},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 8, -20, -25},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 9, -19, -27},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 10, -19, -30},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 11, -19, -33},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 12, -19, -36},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 13, -19, -39},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 14, -19, -42},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 150, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 2, 125, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 125, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 75, -7, 2, 100, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 99, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 50, -7, 2, 74, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 58, -7, 2, -75, -7, 2, -25, -7, 2, 0, -7, 2, -50, -7, 2, 25, -7, 2, 33, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, 25, -7, 2, -75, -7, 2, -25, -7, 2, -50, -7, 2, 0, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 2, -100, -7, 3, -25, -7, 2, -75, -7, 2, -50, -7, 15, -19, -43},
                            {0, -150, -5, 1, -125, -7, 15, -19, -43, 2, -100, -7, 3, -62, -7, 2, -87, -7},
                            {0, -150, -5, 1, -125, -7, 15, -19, -43, 3, -100, -7},
                            {15, -19, -43},
                    },
                    {
                            {15, -19, -43},
                            {15, -19, -43, 16, -32, -5, 17, 38, -3, 18, -32, -5},
                            {15, -19, -43, 19, 38, -3, 16, -32, -5},
                    },
                    {
                            {20, -204, -28, 21, -204, -31, 15, -19, -43, 22, -154, -34, 23, -154, -25, 20, -256, -28, 21, -255, -31},
                            {15, -19, -43, 16, -32, -5, 17, 38, -3, 24, -157, -32, 18, -32, -5, 24, -255, -31, 24, -202, -31, 21, -255, -35, 20, -256, -25, 20, -204, -25, 23, -154, -22, 22, -154, -38, 21, -204, -35},
                            {24, -317, -31, 24, -245, -32, 24, -155, -30, 15, -19, -43, 19, 38, -3, 16, -32, -5, 24, -200, -30, 21, -204, -38, 22, -154, -41, 23, -154, -20, 20, -204, -23, 20, -256, -23, 21, -255, -38, 21, -309, -38, 20, -310, -23, 24, -297, -31, 24, -354, -32, 20, -352, -23, 21, -351, -38, 24, -297, -31},
                    },
                    {

                            {24, 25, -29, 24, -28, -28, 24, -69, -29, 21, -69, -36, 24, 78, -28, 20, -70, -21, 20, -28, -21, 21, -25, -36, 21, 25, -36, 20, 24, -21, 20, 76, -21, 21, 76, -36},
                            {24, 25, -32, 24, -28, -26, 24, -69, -26, 21, -69, -41, 24, 78, -31, 20, -70, -16, 20, -28, -16, 21, -25, -41, 21, 25, -41, 20, 24, -16, 20, 76, -16, 21, 76, -41, 24, 78, -27, 24, 25, -27, 24, -28, -32, 24, -69, -32},
                            {24, 25, -38, 24, -29, -20, 24, -71, -21, 21, -70, -47, 24, 79, -37, 20, -71, -10, 20, -29, -10, 21, -26, -47, 21, 25, -47, 20, 24, -10, 20, 76, -10, 21, 76, -47, 24, 78, -20, 24, 25, -20, 24, -28, -37, 24, -70, -38, 24, -70, -27, 24, -28, -27, 24, 24, -27, 24, 76, -27},
                            {24, 25, -45, 24, -28, -12, 24, -70, -13, 21, -69, -55, 24, 76, -45, 20, -70, -2, 20, -28, -2, 21, -25, -55, 21, 25, -55, 20, 24, -2, 20, 76, -2, 21, 76, -55, 24, 78, -13, 24, 25, -13, 24, -27, -45, 24, -69, -46, 24, -69, -28, 24, -27, -27, 24, 24, -28, 24, 76, -28, 24, 76, -42, 24, 25, -42, 24, -27, -42, 24, -69, -42},
                            {24, 25, -55, 24, -28, -2, 24, -70, -3, 21, -69, -65, 24, 76, -55, 20, -70, 8, 20, -28, 8, 21, -25, -65, 21, 25, -65, 20, 24, 8, 20, 76, 8, 21, 76, -65, 24, 78, -3, 24, 25, -3, 24, -27, -55, 24, -69, -56, 24, -69, -37, 24, -27, -27, 24, 25, -37, 24, 76, -37, 24, 76, -52, 24, 25, -52, 24, -27, -52, 24, -69, -52, 24, -27, -37, 24, -69, -17, 24, -27, -16, 24, 24, -17, 24, 76, -17, 24, 25, -32, 24, 76, -32, 24, -27, -32, 24, -69, -32},
                            {24, 25, -65, 24, -28, 8, 24, -70, 7, 21, -69, -75, 24, 76, -65, 20, -70, 18, 20, -28, 18, 21, -25, -75, 21, 25, -75, 20, 24, 18, 20, 76, 18, 21, 76, -75, 24, 78, 7, 24, 25, 7, 24, -27, -65, 24, -69, -66, 24, -69, -27, 24, -27, -17, 24, 25, -27, 24, 76, -27, 24, 76, -62, 24, 25, -62, 24, -27, -62, 24, -69, -62, 24, -27, -27, 24, -69, -7, 24, -27, -6, 24, 24, -7, 24, 76, -7, 24, 25, -22, 24, 76, -22, 24, -27, -22, 24, -69, -22, 24, -69, -52, 24, -27, -52, 24, 25, -52, 24, 76, -52, 24, -69, -42, 24, -27, -42, 24, 25, -42, 24, 76, -42},
                            {24, 25, -77, 24, -28, 20, 24, -70, 19, 21, -69, -87, 24, 76, -77, 20, -70, 30, 20, -28, 30, 21, -25, -87, 21, 25, -87, 20, 24, 30, 20, 76, 30, 21, 76, -87, 24, 78, 19, 24, 25, 19, 24, -27, -77, 24, -69, -78, 24, -69, -25, 24, -27, -5, 24, 25, -25, 24, 76, -25, 24, 76, -74, 24, 25, -74, 24, -27, -74, 24, -69, -74, 24, -27, -25, 24, -69, 5, 24, -27, 6, 24, 24, 5, 24, 76, 5, 24, 25, -10, 24, 76, -10, 24, -27, -10, 24, -69, -10, 24, -69, -64, 24, -27, -64, 24, 25, -64, 24, 76, -64, 24, -69, -54, 24, -27, -54, 24, 25, -54, 24, 76, -54, 24, -69, -40, 24, -27, -40, 24, 25, -40, 24, 76, -40},
                            {24, 25, -88, 24, -29, 58, 24, -71, 57, 21, -70, -98, 24, 76, -88, 20, -71, 68, 20, -29, 68, 21, -26, -98, 21, 25, -98, 20, 24, 68, 20, 76, 68, 21, 76, -98, 24, 78, 57, 24, 25, 57, 24, -28, -88, 24, -70, -89, 24, -70, 6, 24, -28, 33, 24, 25, 6, 24, 77, 8, 24, 76, -85, 24, 25, -85, 24, -28, -85, 24, -70, -85, 24, -28, 6, 24, -70, 43, 24, -28, 44, 24, 24, 43, 24, 76, 43, 24, 25, 28, 24, 76, 28, 24, -28, 28, 24, -70, 28, 24, -70, -75, 24, -28, -75, 24, 25, -75, 24, 76, -75, 24, -70, -65, 24, -28, -65, 24, 25, -65, 24, 76, -65, 24, -70, -51, 24, -28, -51, 24, 25, -51, 24, 76, -51, 24, 76, 28, 24, 75, -37, 24, 24, -37, 24, -29, -37, 24, -71, -37, 24, -71, -22, 24, -29, -22, 24, 24, -22, 24, 75, -22, 24, 75, -7, 24, 23, -8, 24, -29, -8, 24, -72, -8, 24, 25, 13, 24, 77, 14, 24, -28, 13, 24, -70, 13},
                    },
            },
            {
                    {
                            {25, -1, -88, 26, 0, -45, 27, 0, 45, 28, -65, 83, 29, 1, -19, 30, -44, -89, 31, -83, 83, 32, -46, 83, 33, -33, -4, 34, -37, 26, 35, -39, 11, 36, -41, 41},
                            {26, 137, -45, 25, -1, -88, 26, -39, -45, 27, 0, 45, 37, -64, 83, 29, 1, -19, 30, -44, -89, 31, -83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4},
                            {25, -1, -88, 27, 0, 45, 26, 88, -45, 26, -88, -45, 38, -63, 84, 29, 1, -19, 30, -44, -89, 31, -83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4},
                            {25, -1, -88, 26, -122, -45, 27, 0, 45, 26, 54, -45, 39, -64, 85, 29, 1, -19, 30, -44, -89, 31, -83, 83, 32, -46, 83, 36, -41, 41, 34, -37, 26, 35, -39, 11, 33, -33, -4},
                    },
                    {
                            {25, -1, -88, 26, 0, -45, 27, 0, 45, 28, -22, 83, 40, 1, -18, 31, -40, 83, 32, -3, 83, 41, -62, -88, 42, -11, -89, 36, -41, 41, 43, -36, 11, 44, -35, -4, 34, -37, 26},
                            {26, 137, -45, 25, -1, -88, 27, 0, 45, 26, -39, -45, 37, -21, 83, 40, 1, -18, 31, -40, 83, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26, 41, -62, -88, 42, -11, -89},
                            {25, -1, -88, 27, 0, 45, 38, -20, 84, 40, 1, -18, 31, -40, 83, 26, 88, -45, 26, -88, -45, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26, 41, -62, -88, 42, -11, -89},
                            {25, -1, -88, 27, 0, 45, 39, -21, 85, 40, 1, -18, 26, -122, -45, 31, -40, 83, 26, 54, -45, 32, -3, 83, 44, -35, -4, 40, 1, -18, 36, -41, 41, 43, -36, 11, 34, -37, 26, 41, -62, -88, 42, -11, -89},
                    },
                    {
                            {25, -1, -88, 26, 0, -45, 27, 0, 45, 28, 19, 83, 45, 1, -25, 31, 1, 83, 32, 38, 83, 46, -31, 11, 35, -39, -4, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89},
                            {25, -1, -88, 26, 137, -45, 27, 0, 45, 37, 20, 83, 31, 1, 83, 26, -39, -45, 32, 38, 83, 45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89},
                            {25, -1, -88, 26, -88, -45, 27, 0, 45, 38, 21, 84, 26, 88, -45, 31, 1, 83, 32, 38, 83, 45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89},
                            {25, -1, -88, 27, 0, 45, 39, 20, 85, 26, 54, -45, 26, -122, -45, 31, 1, 83, 32, 38, 83, 45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89},
                    },
                    {
                            {25, -1, -88, 27, 0, 45, 28, 61, 83, 31, 43, 83, 32, 80, 83, 26, 0, -45, 29, 1, -19, 33, -33, -4, 35, -39, 11, 29, 1, -19, 36, -41, 41, 34, -37, 26, 30, -44, -89},
                            {25, -1, -88, 27, 0, 45, 37, 62, 83, 31, 43, 83, 26, -62, -45, 26, 114, -45, 32, 80, 83, 40, 1, -18, 36, -41, 41, 44, -35, -4, 43, -36, 11, 34, -37, 26, 42, -11, -89, 41, -62, -88},
                            {25, -1, -88, 27, 0, 45, 38, 63, 84, 31, 43, 83, 26, 67, -45, 26, -109, -45, 32, 80, 83, 45, 1, -25, 35, -39, -4, 46, -31, 11, 44, -35, 26, 35, -39, 41, 42, -29, -88, 47, -70, -89},
                    },
            },
            {
                    {
                            {48, 42, 0, 48, -52, 0},
                            {48, 118, 0, 48, -70, 0, 48, 24, 0},
                            {48, 92, 0, 48, -96, 0, 48, -2, 0},
                            {48, 80, 0, 48, -108, 0, 48, -14, 0},
                            {48, 48, 0, 48, -46, 0},
                            {48, 117, 0, 48, -70, 0, 48, 24, 0},
                            {48, -86, 0, 48, 8, 0, 48, 101, 0},
                            {48, -109, 0, 48, 77, 0, 48, -16, 0},
                    },
            },
    };

    /**
     * [stage][object][field] read from /res/leveldata.map: field 0 is the npc id used with the
     * GameData tables, 1 and 2 the map position, 3 and 4 copied into unit stats 3 and 4.
     */
    public static short[][][] levelData;


    /**
     * One template row per plane for the player's stats. Columns 1 and 2 hold the start position
     * 88, 6144, and column 27 is 1 when the plane is unlocked, saved in the planehero store. Only
     * row 0 starts unlocked.
     */
    public static int planeStats[][] =
            {
                    { 0, 88, 6144, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 1, 1, 30, 30, 3, 1000, 8, 16, 0, 0, 0, 0, 0, 0, 1},
                    { 1, 88, 6144, 0, 0, 0, 0, 0, 6, 6, 0, 0, 0, 1, 1, 40, 40, 3, 1000, 8, 16, 0, 0, 0, 0, 0, 0, 0},
                    { 2, 88, 6144, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 1, 1, 50, 50, 4, 1000, 8, 16, 0, 0, 0, 0, 0, 0, 0},
            };
    /**
     * Per stage, events {scrollY threshold, scrollSpeed or -1 to keep it, speedStep, speedDelta,
     * speedPeriod, fired flag}. Thresholds fall down each list because the view moves toward
     * smaller y. Column 5 is runtime state that resetScrollEvents clears.
     */
    public static short[][][] scrollEvents =
            {
                    {{6100, 4, 1, 0, 0, 0}, {5280, 2, 1, 0, 0, 0}, {4060, 1, 1, 0, 0, 0}, {2500, 2, 1, 0, 0, 0}, {2048, 5, 1, 0, 0, 0}, {1500, 2, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
                    {{6100, 2, 1, 0, 0, 0}, {4500, 1, 1, 0, 0, 0}, {3100, 2, 1, 0, 0, 0}, {2400, 5, 1, 0, 0, 0}, {1500, 2, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
                    {{6100, 3, 1, 0, 0, 0}, {5100, 5, 1, 0, 0, 0}, {4100, 3, 1, 0, 0, 0}, {3100, 5, 1, 0, 0, 0}, {2100, 2, 1, 0, 0, 0}, {1100, 4, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
                    {{6100, 2, 1, 0, 0, 0}, {5000, 1, 1, 0, 0, 0}, {3200, 2, 1, 0, 0, 0}, {2500, 5, 1, 0, 0, 0}, {1800, 2, 1, 0, 0, 0}, {1000, 4, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
                    {{6100, 2, 1, 0, 0, 0}, {4000, 1, 1, 0, 0, 0}, {3000, 2, 1, 0, 0, 0}, {2800, 5, 1, 0, 0, 0}, {2000, 2, 1, 0, 0, 0}, {1000, 4, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
            };
    /**
     * Per stage, columns 0 to 2 are the scrollY threshold, the messageState to set and the fired
     * flag. Stage 0 shows the dialogue from 5900 to 5300 and the warning from 2300 to 2000.
     */
    public static short[][][] messageEvents =
            {
                    {{6100, 0, 0, 0}, {5900, 1, 0, 0}, {5300, 0, 0, 0}, {2300, 2, 0, 0}, {2000, 0, 0, 0}},
                    {{6100, 0, 0, 0}, {5900, 1, 0, 0}, {5550, 0, 0, 0}, {2480, 2, 0, 0}, {2248, 0, 0, 0}},
                    {{6100, 0, 0, 0}, {5900, 1, 0, 0}, {5400, 0, 0, 0}, {2472, 2, 0, 0}, {2228, 0, 0, 0}},
                    {{6100, 0, 0, 0}, {5900, 1, 0, 0}, {5550, 0, 0, 0}, {2500, 2, 0, 0}, {2220, 0, 0, 0}},
                    {{6100, 0, 0, 0}, {5900, 1, 0, 0}, {5550, 0, 0, 0}, {2450, 2, 0, 0}, {2100, 0, 0, 0}},
            };
    /**
     * Sine of 0 to 90 degrees in one-degree steps, scaled by 2^20 so the last entry, 1048576,
     * stands for 1.0; cosValue reads it from the other end.
     */
    public static final int sinTable[] =
            {
                    0, 18300, 36594, 54878, 73144, 91389, 109606,
                    127789, 145933, 164033, 182083, 200077, 218011,
                    235878, 253673, 271391, 289026, 306573, 324027, 341382,
                    358634, 375776, 392803, 409711, 426494, 443147, 459665,
                    476043, 492276, 508359, 524287, 540056, 555660, 571095,
                    586356, 601438, 616337, 631048, 645567, 659890, 674011,
                    687927, 701634, 715127, 728402, 741455, 754282, 766879,
                    779243, 791370, 803255, 814896, 826289, 837430, 848315,
                    858943, 869308, 879409, 889242, 898805, 908093, 917105,
                    925837, 934288, 942453, 950332, 957921, 965219, 972222,
                    978930, 985339, 991448, 997255, 1002758, 1007955, 1012846,
                    1017428, 1021701, 1025662, 1029310, 1032645, 1035666, 1038371,
                    1040760, 1042831, 1044585, 1046021, 1047138, 1047937, 1048416,
                    1048576
            };

    /**
     * Rising bounds on |dy/dx| scaled by 2^20: atanDegrees returns i when the ratio lies between
     * entries i and i + 1, and entry 45 is just under 1.0, the tangent of 45 degrees. The last
     * entry is Integer.MAX_VALUE so any non-negative ratio finds a slot.
     */
    private static final int angleBounds[] =
            {
                    0, 18302, 36617, 54953, 73323, 91738, 110209,
                    128748, 147367, 166078, 184892, 203822, 222881,
                    242082, 261439, 280965, 300674, 320581, 340702, 361053,
                    381650, 402510, 423652, 445094, 466856, 488959, 511424,
                    534276, 557537, 581235, 605395, 630048, 655223, 680953,
                    707273, 734220, 761835, 790158, 819237, 849120, 879859,
                    911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460,
                    1164561, 1206248, 1249644, 1294883, 1342116, 1391507, 1443241,
                    1497521, 1554577, 1614665, 1678072, 1745123, 1816186, 1891681,
                    1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316,
                    2731633, 2880938, 3045285, 3227185, 3429737, 3656819, 3913338,
                    4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005,
                    8539966, 9976534, 11985278, 14995335, 20008021, 30027287, 60072878,
                    Integer.MAX_VALUE
            };


    /**
     * Plane icon drawn beside the highlighted command in the command dialog.
     */
    public Image planeDisplayImage;
    /**
     * 0 unlock a plane, 1 offered when player.update returns 1, 2 in-game command menu, 3 continue
     * a saved game; paintDialog and dialogKey switch on it.
     */
    public int dialogType = 0;


    /**
     * Highlighted row of commandItems.
     */
    public int dialogCursor = 0;
    /**
     * Command-menu entries; positions match the cases in dialogKey and the descriptions
     * dialogTexts[2] to [5].
     */
    public String commandItems[] =
            {
                    "直接过关",
                    "修复战机",
                    "最强火力",
                    "火力支援"
            };

    /**
     * Address used by sendSms, read from the config file and passed through decodeNumber.
     */
    public static String smsNumber;
    /**
     * Message bodies for the dialog choices; dialogKey uses indexes 0 to 6.
     */
    public static String smsTexts[];
    /**
     * How many times sendSms sends the matching smsTexts entry.
     */
    public static int[] smsCounts;
    /**
     * Dialog bodies: 0 unlock, 1 after player.update returns 1, 2 to 5 the command descriptions, 6
     * continue.
     */
    public static String dialogTexts[];
    /**
     * 0 is the about text, 1 the target of the third main-menu entry, 2 that entry's label.
     */
    public static String aboutTexts[];
    public static String urlTexts[];
    public static boolean flagEnabled;
    /**
     * Connection opened by the last sendSms call.
     */
    public static MessageConnection smsConnection = null;

    /**
     * Tries to create /migUI.png and keeps nothing; an IOException is swallowed, so no field
     * changes either way.
     */
    public final void checkUiResource()
    {
        try
        {
            Image.createImage("/migUI.png");
            return;
        }
        catch (IOException e)
        {
            return;
        }

    }

    /**
     * Order matters: loadConfig fills aboutTexts before the menu label reads it, init builds the
     * back buffer and data tables before the thread's first paint, and the thread starts last.
     */
    public PlaneCanvas(Midlet midlet)
    {
        checkUiResource();
        loadConfig();

        // Needs at least three about texts from the config file; with fewer, or none read, this
        // line throws.
        menuItems[2] = aboutTexts[2];

        setFullScreenMode(true);
        init();

        Display.getDisplay(midlet).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();

    }

    public final void paint(Graphics g)
    {
        // Clears the whole 240x320 display to black, so the strips beside the copied buffer stay
        // black on screens that draw only to the buffer.
        fillArea(0, 0, 240, 320, g, 0);
        // Clears the buffer too, so every screen starts from black.
        fillArea(0, 0, 176, 320, backGraphics, 0);
        backGraphics.setColor(16777215);
        backGraphics.setFont(Actor.DEFAULT_FONT);
        currentFont = Actor.DEFAULT_FONT;

        // The painters receive the back buffer first and the display (screenGraphics) second. A
        // full-width image drawn at -32 on the buffer and at 0 on the display lines up once the
        // buffer is copied at x 32.
        switch (screenState)
        {
            case 0:
                paintLogo(backGraphics, g);
                break;
            case 1:
                paintMenu(backGraphics, g);
                break;
            case 2:
                paintGame(backGraphics, g);
                break;
            case 3:
                paintIntro(backGraphics);
                break;
        }
        // (240 − 176) / 2 = 32 centres the buffer horizontally.
        g.drawImage(backBuffer, 32, 0, 0);
    }

    /**
     * Advances frameCounter once, then runs the current screen's logic once.
     */
    public final void update()
    {
        frameCounter++;

        switch (screenState)
        {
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
                updateIntro();
                break;

        }
    }


    public final void run()
    {
        while (running)
        {
            // Frame pacing: if update and paint take 30 ms, the thread sleeps 40 ms; past 70 ms
            // the next tick starts at once with no catch-up.
            long lStart = System.currentTimeMillis();

            // While keyPressed is mid-write the whole tick is skipped, not delayed.
            if (!inputLocked)
            {
                updateKeys();

                update();

                repaint();
                // serviceRepaints waits for paint to finish, so the measured time covers the
                // drawing too.
                serviceRepaints();
            }
            long lEnd = System.currentTimeMillis();

            if (lEnd - lStart < frameDelay)
            {
                try
                {
                    Thread.sleep(frameDelay - (lEnd - lStart));
                }
                catch (InterruptedException ie)
                {

                }
            }
        }
    }

    /**
     * Called on the platform's event thread, outside the game loop: menu and screen actions fire
     * here at once, while movement reads heldKeys from the loop.
     */
    public final void keyPressed(int keyCode)
    {
        inputLocked = true;
        heldKeys |= keyToMask(keyCode);
        lastKey = keyCode;
        inputLocked = false;
        // Dispatch uses the screen current at press time; the logo screen ignores keys.
        switch (screenState)
        {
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
     * Repeats only keep the held bit set; no handler runs again.
     */
    public final void keyRepeated(int keyCode)
    {
        heldKeys |= keyToMask(keyCode);
    }

    /**
     * Clearing lastKey means handlers that test it see no key until the next press.
     */
    public final void keyReleased(int keyCode)
    {
        heldKeys &= ~keyToMask(keyCode);
        // updateKeys recomputes releasedKeys from held-bit changes on the next tick, so this bit
        // lasts only until then.
        releasedKeys |= keyToMask(keyCode);
        lastKey = 0;
    }


    /**
     * Clears every key mask and the tap history; called when the canvas is shown again and after a
     * revive, so nothing held earlier acts.
     */
    public static final void resetKeys()
    {
        holdFrames = 0;
        prevHeldKeys = 0;
        prevPressedKeys = 0;
        tappedKeys = 0;
        releasedKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Bits of keys down now, set and cleared by the key callbacks.
     */
    public static int heldKeys = 0;
    /**
     * Bits that went down since the previous tick.
     */
    public static int pressedKeys = 0;
    /**
     * Bits that went up since the previous tick.
     */
    public static int releasedKeys = 0;
    /**
     * Bits pressed a second time soon after a first press; cleared on the next tick without a
     * press.
     */
    public static int tappedKeys = 0;
    private static int prevPressedKeys = 0;
    private static int prevHeldKeys = 0;
    private static int holdFrames = 0;
    public static int musicOn = 1;
    /**
     * Ticks allowed between two presses of the same keys for the second to count as a tap.
     */
    public static int tapHoldLimit = 5;

    // a second press of the same key within tapHoldLimit frames counts as a tap
    private static void updateKeys()
    {

        // Counts ticks since the press that opened the current tap window.
        holdFrames++;

        // Edges against the previous tick's held mask: down now but not then is pressed, down then
        // but not now is released.
        pressedKeys = ~prevHeldKeys & heldKeys;
        releasedKeys = prevHeldKeys & (~heldKeys);
        prevHeldKeys = heldKeys;

        if (pressedKeys != 0)
        {
            // Example: a first press resets holdFrames to 0; pressing the same keys again three
            // ticks later finds holdFrames 3, below 5, and marks a tap. The window then closes, so
            // a third press opens a new one instead of tapping again.
            if ((prevPressedKeys != 0) && (holdFrames < tapHoldLimit) && prevPressedKeys == pressedKeys)
            {
                tappedKeys = pressedKeys;
                prevPressedKeys = 0;
            }
            else
            {
                holdFrames = 0;
                tappedKeys = 0;
                prevPressedKeys = pressedKeys;
            }
        }
        else if (tappedKeys != 0)
            tappedKeys = 0;
    }

    public static final boolean isKeyHeld(int mask)
    {

        return (heldKeys & mask) != 0;
    }

    public static final boolean isKeyPressed(int mask)
    {

        return (pressedKeys & mask) != 0;
    }


    // maps device key codes to key bit masks
    private int keyToMask(int keyCode)
    {
        // -1..-7 are the usual Nokia codes for up, down, left, right, select, left soft and right
        // soft. The Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE map to the same bits as the
        // arrows and select. Bits: up 1, down 2, left 4, right 8, select 16, left soft 1048576,
        // right soft 2097152; digit keys use 131072 for '0' and 256..65536 for '1'..'9'.
        switch (keyCode)
        {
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
            case UP:
                return 1;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 2;
            case FIRE:
                return 16;
            // Codes 10, 20, 21 and 22 share bits with select, the soft keys or 32; star and pound
            // take 262144 and 524288, and any other code maps to 0 so it changes no bit.
            case 10:
                return 32;
            case 20:
                return 16;
            case 21:
                return 1048576;
            case 22:
                return 2097152;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }

    }


    public final void init()
    {
        // Built before anything paints, since paint draws into backGraphics on every screen.
        backBuffer = Image.createImage(176, 320);
        backGraphics = backBuffer.getGraphics();

        // The readers fill the GameData tables and levelData from resources; each swallows its own
        // failure, leaving its table null or partly built.
        readNpcItems();
        readPlayTime();
        readActionList();
        readPaths();
        readAmmo();
        readLevelData();
        readNpcItemIndex();
        // Music player shared by the intro, stages and pause.
        sound = new MusicPlayer();

        if (bgImage == null)
            bgImage = loadImage("/res/miglogo");

        frameCounter = 0;
        // Starts on the logo, which updateLogo leaves after 30 ticks.
        screenState = 0;
    }

    /**
     * Must run before enterLoading, because resetLevel writes into player.stats.
     */
    public final void createPlayer()
    {
        player = new Player2();
        player.load(planeStats[planeType], planeStats[planeType][24]);

    }

    public final void releaseLogo()
    {
        // Dropping the logo lets startIntro load the menu background into the same field.
        bgImage = null;
        System.gc();
    }

    public final void updateLogo()
    {
        // 30 ticks is a little over two seconds at the 70 ms pace.
        if (frameCounter > 30)
        {
            releaseLogo();
            startIntro();
        }
    }

    public final void paintLogo(Graphics appGraphics, Graphics screenGraphics)
    {
        // The display clip covers all 240 pixels so the logo fills the full width, not only the
        // part under the buffer.
        screenGraphics.setClip(0, 0, 240, 320);

        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(bgImage, 0, 0, 0);
        appGraphics.drawImage(bgImage, -32, 0, 0);
    }

    public final void startIntro()
    {
        // releaseLogo has just cleared bgImage, so this loads the menu background.
        if (bgImage == null)
            bgImage = loadImage("/res/menu");

        if (uiImage1 == null)
            uiImage1 = loadImage("/res/ui1");
        if (uiImage2 == null)
            uiImage2 = loadImage("/res/ui2");
        // uiImages hold the sheets drawAnimation cuts the intro and plane-select parts from.
        loadUiImages();
        introOffsetX = 0;
        introX = 0;
        introStep = 0;
        // The plane starts at x 88, the middle of the 176-pixel buffer.
        introY = 88;
        frameCounter = 0;
        screenState = 3;
    }

    public final void collectGarbage()
    {
        System.gc();
    }

    public final void updateIntro()
    {
        // A second increment on top of update's, so frameCounter runs two per tick in the intro;
        // the intro's own motion advances in paintIntro.
        frameCounter++;
    }


    public final void paintIntro(Graphics g)
    {
        // The background loop plays from phase 1 through 38, drawn before the plane so the plane
        // stays on top.
        if (introStep >= 1 && introStep <= 38)
        {
            introX = drawAnimation(g, 2, 0, introX, 88, 160);
        }
        // Phase 0 plays the 22-frame entry animation once; phases 1 to 35 each loop the 3-frame
        // animation 1 once, so each lasts three paints.
        if (introStep == 0)
        {
            introOffsetX = drawAnimation(g, 0, 0, introOffsetX, introY, 180);
        }
        else if (introStep >= 1 && introStep <= 9)
        {
            introOffsetX = drawAnimation(g, 0, 1, introOffsetX, introY, 180);
        }
        else if (introStep >= 10 && introStep <= 17)
        {
            // Moves the plane left by (phase − 9) each paint: 1 px in phase 10 up to 8 px in phase
            // 17.
            introY = introY - (introStep - 9);
            introOffsetX = drawAnimation(g, 0, 1, introOffsetX, introY, 180);
        }
        else if (introStep >= 18 && introStep <= 23)
        {
            // Moves right by (phase − 17): 1 px in phase 18 up to 6 px in phase 23.
            introY = introY + (introStep - 17);
            introOffsetX = drawAnimation(g, 0, 1, introOffsetX, introY, 180);
        }
        else if (introStep >= 24 && introStep <= 28)
        {
            // Net rightward step of (phase − 17) − 2 × (phase − 23): 5 px in phase 24 falling to 1
            // px in phase 28.
            introY = introY + (introStep - 17) - (introStep - 23) * 2;
            introOffsetX = drawAnimation(g, 0, 1, introOffsetX, introY, 180);
        }
        else if (introStep >= 29 && introStep <= 35)
        {
            // Right by 2 × (phase − 28): 2 px in phase 29 up to 14 px in phase 35.
            introY = introY + (introStep - 28) * 2;
            introOffsetX = drawAnimation(g, 0, 1, introOffsetX, introY, 180);
        }
        else if (introStep == 36)
        {

            // Phase 36 switches to animation 2 and keeps moving right by 14 px per paint.
            introY = introY + (introStep - 29) * 2;
            introOffsetX = drawAnimation(g, 0, 2, introOffsetX, introY, 180);
        }
        else if (introStep == 37)
        {
            // Phase 37 whitens the buffer on ticks where frameCounter is a multiple of 3 and plays
            // the 8-frame animation 3 back at x 88.
            if (frameCounter % 3 == 0)
            {
                g.setClip(0, 0, 176, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 320);
            }

            introOffsetX = drawAnimation(g, 0, 3, introOffsetX, 88, 180);
        }
        // drawAnimation returns 0 only after drawing an animation's last frame, so the phase
        // advances once per full pass. The phases advance here in paint rather than in update, so
        // the intro's pace follows the repaint rate.
        if (introOffsetX == 0)
        {
            introStep++;
            introOffsetX = 0;

            // Phase 38 ends the intro and opens the menu.
            if (introStep == 38)
            {
                collectGarbage();
                enterMenu();
            }
        }
        g.setColor(255);
        // Label for the left soft key, which introKey treats as skip; colour 255 is pure blue.
        g.drawString("跳过", 0, 300, 0);
    }

    public final void introKey(int keyCode)
    {
        // Only the left soft key (-6) skips; other keys do nothing in the intro.
        if (keyCode == -6)
        {
            collectGarbage();
            enterMenu();
        }
    }

    public final void enterMenu()
    {
        frameCounter = 0;
        screenState = 1;

        // Images may have been freed by releaseMenuImages before play, so any missing one is
        // reloaded.
        if (bgImage == null)
            bgImage = loadImage("/res/menu");
        if (uiImage1 == null)
            uiImage1 = loadImage("/res/ui1");
        if (uiImage2 == null)
            uiImage2 = loadImage("/res/ui2");
        loadUiImages();
        // checkSave decides whether the continue entry can be reached.
        checkSave();
        showMainMenu();
    }

    public final void releaseMenuImages()
    {
        bgImage = null;
        uiImage1 = null;
        uiImage2 = null;
        System.gc();
    }

    public final void updateMenu()
    {
        switch (subState)
        {
            // Only plane select has per-tick logic; the other menu screens act on keys alone.
            case -1:
                break;
            case 0:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 8:

                updatePlaneSelect();
                break;
        }
    }


    public final void paintMenu(Graphics appGraphics, Graphics screenGraphics)
    {
        switch (subState)
        {
            case -1:
                paintMainMenu(appGraphics, screenGraphics);
                break;
            // subState 0 draws only a placeholder label.
            case 0:
                paintNewMenu(appGraphics);
                break;
            case 3:
                paintSettings(appGraphics, screenGraphics);
                break;
            case 4:
                paintHelp(appGraphics, screenGraphics);
                break;
            case 5:
                paintAbout(appGraphics, screenGraphics);
                break;
            case 6:
                paintScores(appGraphics, screenGraphics);
                break;
            case 8:
                paintPlaneSelect(appGraphics);
                break;
            case 10:
                paintDialog(appGraphics, screenGraphics);
                break;
        }

    }

    public final void menuKey(int keyCode)
    {
        switch (subState)
        {
            case -1:
                mainMenuKey(keyCode);

                break;
            case 0:
                break;
            case 3:
                settingsKey(keyCode);
                break;
            case 4:
                helpKey(keyCode);
                break;
            case 5:
                aboutKey(keyCode);
                break;
            case 6:
                scoresKey(keyCode);
                break;
            case 8:
                planeSelectKey(keyCode);
                break;
            case 10:
                dialogKey(keyCode);
                break;
        }
    }


    public final void resetProgress()
    {
        // A new game starts at stage 0 with difficulty 2, one above the field's starting value;
        // nothing is saved until a stage is cleared.
        stageIndex = 0;
        difficulty = 2;
    }

    public final void restoreProgress()
    {
        loadProgress();
    }

    public final void startGame()
    {
        // The player must exist before enterLoading, whose resetLevel writes its stats.
        createPlayer();
        frameCounter = 0;
        enterLoading();
        // enterLoading has set subState 0, so the next tick's updateGame runs loadLevel.
        screenState = 2;
    }

    public final void updateGame()
    {
        switch (subState)
        {
            case 0:
                // loadLevel decodes the whole stage within this tick and ends by setting subState
                // 2.
                loadLevel();
                break;
            case 1:
                updatePlay();
                break;
            case 2:
                updateLevelIntro();
                break;
            // Pause (4) and dialog (10) have no case, so play stays frozen while they are shown.
            case 3:
                updateLevelEnd();
                break;
        }
    }

    public final void paintGame(Graphics appGraphics, Graphics screenGraphics)
    {
        switch (subState)
        {
            case 0:
                paintLoading(appGraphics, screenGraphics);
                break;
            case 1:
                paintPlay(appGraphics);
                break;
            case 2:
                paintLevelIntro(appGraphics);
                break;
            case 3:
                paintLevelEnd(appGraphics);
                break;
            case 4:
                paintPause(appGraphics);
                break;
            case 10:
                paintDialog(appGraphics, screenGraphics);
                break;
        }
    }

    public final void gameKey(int keyCode)
    {
        switch (subState)
        {
            case 0:
                break;
            case 1:
                playKey(keyCode);
                break;
            case 2:
                break;
            case 3:
                levelEndKey(keyCode);
                break;
            case 4:
                pauseKey(keyCode);
                break;
            case 10:
                dialogKey(keyCode);
                break;
        }
    }

    public final void showMainMenu()
    {
        // Restores the main-menu cursor to the remembered entry before moveCursor changes it.
        cursorIndex = menuIndex;
        frameCounter = 0;
        subState = -1;
    }

    public final void paintMainMenu(Graphics appGraphics, Graphics screenGraphics)
    {
        screenGraphics.drawImage(bgImage, 0, 0, 0);
        appGraphics.drawImage(bgImage, -32, 0, 0);
        appGraphics.setColor(0);
        // Only the selected entry is drawn, centred at y 290; the cursor keys cycle through the
        // entries.
        if (frameCounter % 2 == 0)
            drawOutlinedString(appGraphics, menuItems[menuIndex], 88, 290, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
        else
            drawOutlinedString(appGraphics, menuItems[menuIndex], 88, 290, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
    }

    public final void mainMenuKey(int keyCode)
    {
        // One column, so up and down step like left and right through the eight entries and wrap
        // at both ends.
        int[] result = moveCursor(menuItems.length, 1, keyCode);
        menuIndex = result[1];
        System.out.println(new StringBuffer().append("menuIndex=").append(menuIndex).toString());

        // without a saved game the "continue" entry is skipped
        if (!hasSave)
            if (menuIndex == 1)
                mainMenuKey(keyCode);

        // Action -1 comes from left soft, select or 5. The skip above repeats the same move key
        // from entry 1, so right from 0 lands on 2 and left from 2 lands on 0.
        if (result[0] == -1)
            switch (menuIndex)
            {
                case 0:
                    resetProgress();
                    showPlaneSelect();
                    break;
                case 1:
                    showDialog(3);
                    break;
                case 2:
                    try
                    {
                        // Any failure to hand the link to the platform is ignored and the menu
                        // stays up.
                        Midlet.instance.platformRequest(aboutTexts[1]);
                    }
                    catch (ConnectionNotFoundException e)
                    {

                    }
                    break;
                case 3:
                    showSettings();
                    break;
                case 4:
                    showHelp();
                    break;
                case 5:
                    showAbout();
                    break;
                case 6:
                    showScores();
                    break;
                case 7:
                    // Clears the loop flag before exiting so run does not start another tick.
                    running = false;
                    Midlet.exit();
                    break;
            }
    }

    public final void paintNewMenu(Graphics appGraphics)
    {
        appGraphics.drawString("Menu_New", 50, 100, 0);
    }

    public final void showSettings()
    {
        frameCounter = 0;
        subState = 3;
    }

    public final void paintSettings(Graphics appGraphics, Graphics screenGraphics)
    {
        screenGraphics.drawImage(uiImage1, 0, 0, 0);
        appGraphics.drawImage(uiImage1, -32, 0, 0);
        appGraphics.setColor(7470406);

        drawOutlinedString(appGraphics, "设置", 88, 5, 7470406, 16777215, Graphics.TOP | Graphics.HCENTER);

        appGraphics.setColor(7470406);
        // musicOn 0 shows off, any other value on.
        if (musicOn == 0)
            appGraphics.drawString("音乐设置：关", 88, 160, Graphics.TOP | Graphics.HCENTER);
        else
            appGraphics.drawString("音乐设置：开", 88, 160, Graphics.TOP | Graphics.HCENTER);
    }

    public final void settingsKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                showMainMenu();
                break;
            case -5:
            // Select and 5 toggle musicOn between 1 and 0; right soft returns to the main menu.
            case KEY_NUM5:
                if (musicOn == 0)
                    musicOn = 1;
                else
                    musicOn = 0;
                break;
        }
    }

    public final void showHelp()
    {
        frameCounter = 0;
        subState = 4;
    }

    public final void paintHelp(Graphics appGraphics, Graphics screenGraphics)
    {
        screenGraphics.drawImage(uiImage1, 0, 0, 0);
        appGraphics.drawImage(uiImage1, -32, 0, 0);
        appGraphics.setColor(7470406);
        drawOutlinedString(appGraphics, "《帮  助》", 88, 5, 7470406, 16777215, Graphics.TOP | Graphics.HCENTER);

        // Page counter "<n/total>", right aligned at x 171.
        String strPage = new StringBuffer().append("<").append(helpPage + 1).append("/").append(helpPageTotal).append(">").toString();
        drawOutlinedString(appGraphics, strPage, 171, 5, 7470406, 16777215, Graphics.TOP | Graphics.RIGHT);

        String strDesc = "《操作》：方向键或数字键2，4，6，8控制飞机移动，数字键1，3，7，9控制飞机斜移动。0键呼叫火力支援,游戏中左软键调出菜单，按5键开始蓄能量，蓄能量过程中按5键放弃蓄能量，当能量槽充满后再次按5键开始释放强大威力的能量。"
                + "《难度设计》：本游戏一共5关，当你通关后游戏会继续从第一关开始，但是难度会增加。如果你是个优秀的空军可以一直玩下去：）"
                + "《道具》：游戏中敌人飞机爆炸时会随机掉出道具（增加火力，增加分数，增加呼叫火力支援的次数）";
        // paginate splits only on the first paint after releasePages, so the text is split once
        // per visit and with the font set in paint.
        paginate(strDesc, new int[]{0, 5, 30, 160, 150});
        // Split for width 160 but drawn in width 166; drawWrappedText still wraps each page to its
        // own box.
        drawPage(appGraphics, new int[]{0, 5, 30, 172 - 6, 150}, 7470406, 7470406, false);
    }

    public final void helpKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // The stage dialogue reuses helpLines and helpReady; if the pages were kept,
                // paginate would skip its split and the dialogue would show help pages.
                releasePages();
                showMainMenu();
                break;
        }
        // pageKey also runs after a back key; -7 matches none of its cases, so it does nothing.
        pageKey(keyCode);
    }

    public final void showAbout()
    {
        frameCounter = 0;
        subState = 5;
    }

    public final void paintAbout(Graphics appGraphics, Graphics screenGraphics)
    {
        screenGraphics.drawImage(uiImage1, 0, 0, 0);
        appGraphics.drawImage(uiImage1, -32, 0, 0);
        appGraphics.setColor(7470406);
        drawOutlinedString(appGraphics, "《关  于》", 88, 5, 7470406, 16777215, Graphics.TOP | Graphics.HCENTER);
        // The about text is wrapped into the box directly, with no paging.
        drawWrappedText(appGraphics, aboutTexts[0], new int[]{0, 5, 30, 160, 150}, 7470406, 7470406, false);
    }

    public final void aboutKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                showMainMenu();
                break;
        }
    }

    public final void loadScores()
    {
        RecordStore recordStore = null;
        try
        {
            // Opened without creating; any failure leaves recordStore null and the defaults below
            // stand.
            recordStore = RecordStore.openRecordStore("planescore", false);
        }
        catch (RecordStoreFullException recordstorefullexception)
        {
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch (RecordStoreException recordstoreexception)
        {
        }

        // The table is reset to ten blank rows before reading, so a missing store or a short
        // record leaves "___" with score 0 in the rows not read.
        scoreTable = new String[10][3];
        for (int i = 0; i < scoreTable.length; i++)
        {
            scoreTable[i][0] = new StringBuffer().append("").append(i).toString();
            scoreTable[i][1] = "___";
            scoreTable[i][2] = "0";
        }

        if (recordStore == null)
        {
            return;
        }

        try
        {
            // Record 1 holds ten name and score pairs written by saveScores with writeUTF, read
            // back in the same order.
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int j = 0; j < 10; j++)
            {
                scoreTable[j][1] = dis.readUTF();
                scoreTable[j][2] = dis.readUTF();
            }
            dis.close();
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void findRank()
    {
        playerRank = -1;
        for (int i = 0; i < scoreTable.length; i++)
        {
            int totalScores = Integer.parseInt(scoreTable[i][2]);

            // Strict comparison against a table sorted highest first: with scores 500, 300, … a
            // score of 400 gets rank 1, shown as second place, and a score equal to an entry ranks
            // below it.
            if (totalScores < player.stats[22])
            {
                playerRank = i;
                return;
            }
        }
    }

    public final void saveScores()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planescore", false);
        }
        catch (Exception ex)
        {
        }

        if (recordStore == null)
        {
            try
            {
                // A new store gets a one-byte placeholder so that record 1 exists for setRecord
                // below.
                recordStore = RecordStore.openRecordStore("planescore", true);
                byte data[] =
                        {
                                0
                        };
                recordStore.addRecord(data, 0, data.length);
            }
            catch (RecordStoreFullException recordstorefullexception)
            {
            }
            catch (RecordStoreNotFoundException recordstorenotfoundexception)
            {
            }
            catch (RecordStoreException recordstoreexception)
            {
            }
        }
        try
        {
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dest);

            try
            {
                for (int i = 0; i < scoreTable.length; i++)
                {
                    dos.writeUTF(scoreTable[i][1]);
                    dos.writeUTF(scoreTable[i][2]);
                }
            }
            catch (IOException e)
            {

            }
            dos.close();
            byte dataArray[] = dest.toByteArray();
            // Record 1 is overwritten with all ten rows each time.
            recordStore.setRecord(1, dataArray, 0, dataArray.length);
            recordStore.closeRecordStore();
            dest.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

    }

    public final void insertScore(String totalScores, String playerName)
    {
        // Eleven rows: the current ten plus the new entry last.
        String scores[][] = new String[11][3];
        for (int i = 0; i < scoreTable.length; i++)
        {
            scores[i][0] = scoreTable[i][0];
            scores[i][1] = scoreTable[i][1];
            scores[i][2] = scoreTable[i][2];
        }

        scores[10][0] = "11";
        scores[10][1] = playerName;
        scores[10][2] = totalScores;

        // Bubble sort on score, highest first; only names and scores move, since column 0 is
        // rewritten afterwards. A swap needs a strictly smaller score above, so the new entry
        // stays below equal scores, as findRank expects.
        for (int i = 0; i < scores.length; i++)
        {
            for (int j = 0; j < scores.length - i - 1; j++)
            {
                if (Integer.parseInt(scores[j][2]) < Integer.parseInt(scores[j + 1][2]))
                {
                    String tmp = scores[j + 1][2];
                    scores[j + 1][2] = scores[j][2];
                    scores[j][2] = tmp;

                    tmp = scores[j + 1][1];
                    scores[j + 1][1] = scores[j][1];
                    scores[j][1] = tmp;
                }
            }
        }
        // Keeps the top ten and renumbers column 0 from 0; the eleventh row is dropped. Every
        // score must parse as an int or parseInt throws.
        for (int i = 0; i < scoreTable.length; i++)
        {
            scoreTable[i][0] = new StringBuffer().append("").append(i).toString();
            scoreTable[i][1] = scores[i][1];
            scoreTable[i][2] = scores[i][2];
            System.out.println(scoreTable[i][1]);
        }
    }

    public final void showScores()
    {
        frameCounter = 0;
        subState = 6;
        loadScores();
        // One page of ten rows covers the whole table.
        scoreList = new Paginator(scoreTable.length, 10);
        fontImage = loadImage("/res/font");
        digitImage = loadImage("/res/number");
    }

    public final void releaseScores()
    {
        scoreList = null;
        scoreTable = null;
        fontImage = null;
        digitImage = null;

    }

    public final void paintScores(Graphics appGraphics, Graphics screenGraphics)
    {
        appGraphics.fillRect(0, 0, 160, 176);
        appGraphics.fillRect(160, 0, 160, 176);

        screenGraphics.drawImage(uiImage2, 0, 0, 0);
        appGraphics.drawImage(uiImage2, -32, 0, 0);

        int visibleCellsCount;
        if (scoreTable.length != 0)
        {
            // Names end at x 105 and scores at x 165, in rows 28 px apart from y 70; with
            // three-letter names the first letter starts at 105 − 3 × 17 + 1 = 55.
            visibleCellsCount = scoreList.currentPageSize();
            for (int i = 0; i < visibleCellsCount; i++)
            {
                drawLetters(appGraphics, scoreTable[i][1], new int[]{
                        0,
                        50,
                        70 + i * 28,
                        55,
                        12
                }, 0);
                drawNumber(appGraphics, scoreTable[i][2], new int[]{
                        0,
                        110,
                        70 + i * 28,
                        55,
                        12
                }, 0, 0);
                appGraphics.setClip(0, 0, 176, 320);
            }
        }
        else
        {
            appGraphics.drawString("没有任何记录快玩游戏留下的记录", 88, 160, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void scoresKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                releaseScores();
                showMainMenu();
                break;
        }
    }


    public final void loadAvatars()
    {

        avatarImage1 = loadImage("/uires/tou2");
        avatarImage2 = loadImage("/uires/tou3");
        avatarImage3 = loadImage("/uires/tou4");
        avatarImage4 = loadImage("/uires/tou1");
    }

    public final void releaseAvatars()
    {
        avatarImage1 = null;
        avatarImage2 = null;
        avatarImage3 = null;
        avatarImage4 = null;
    }

    public final void drawAvatar(Graphics g, int i, int positionX, int positionY)
    {

        // Indexes 0 to 3 draw the four portraits; any other index draws nothing.
        switch (i)
        {
            case 0:
                g.drawImage(avatarImage1, positionX, positionY, 0);
                break;
            case 1:
                g.drawImage(avatarImage2, positionX, positionY, 0);
                break;
            case 2:
                g.drawImage(avatarImage3, positionX, positionY, 0);
                break;
            case 3:
                g.drawImage(avatarImage4, positionX, positionY, 0);
                break;
        }
    }

    public final void showPlaneSelect()
    {
        // Unlock flags are read first so a locked plane leads to the unlock dialog.
        loadUnlocks();
        loadAvatars();
        // The cursor starts on the last chosen plane.
        cursorIndex = planeType;
        frameCounter = 0;
        selectedPlane = 0;
        countdown = -1;
        subState = 8;
    }

    public final void leavePlaneSelect()
    {
        releaseAvatars();
    }

    public final void updatePlaneSelect()
    {
        // After a confirm, 21 ticks pass, about 1.5 s, before the menu assets are freed and the
        // game starts.
        if (countdown >= 0)
        {
            countdown++;
            if (countdown > 20)
            {
                // Repeats the fourth-choice mapping in case planeType is still 3 here.
                if (planeType == 3)
                    planeType = selectedPlane;

                // Also writes an unlock made in the unlock dialog, which only set the flag in
                // memory.
                saveUnlocks();
                leavePlaneSelect();
                releaseMenuImages();
                startGame();
            }
        }
    }

    public final void paintPlaneSelect(Graphics appGraphics)
    {
        if (countdown < 0)
        {
            // drawAnimation's return value advances the preview; planeType 0 to 3 picks which
            // animation plays.
            selectedPlane = drawAnimation(appGraphics, 1, planeType, selectedPlane, 88, 160);
            if (frameCounter < 6)
            {
                // The portrait slides in from the right: x = 176 − frameCounter², giving 176, 175,
                // 172, 167, 160, 151, then it rests at 120.
                drawAvatar(appGraphics, planeType, 176 - frameCounter * frameCounter, 150);
            }
            else
            {
                drawAvatar(appGraphics, planeType, 120, 150);
            }
        }
        else
        {
            // During the countdown the frame is drawn but not advanced, so the preview freezes on
            // the chosen plane.
            drawAnimation(appGraphics, 1, planeType, selectedPlane, 88, 160);
            if (frameCounter < 6)
            {
                drawAvatar(appGraphics, planeType, 176 - frameCounter * frameCounter, 150);
            }
            else
            {
                drawAvatar(appGraphics, planeType, 120, 150);
            }
        }
    }

    public final void planeSelectKey(int keyCode)
    {
        if (countdown < 0)
        {
            // Four positions, wrapping at both ends.
            int[] result = moveCursor(menuCount, 1, keyCode);
            planeType = result[1];

            if (result[0] == -1)
            {

                // The fourth position takes the preview frame, 0 to 2 because its animation has
                // three frames, so the plane depends on when the key is pressed.
                if (planeType == 3)
                    planeType = selectedPlane;

                // A plane with column 27 not equal to 1 opens the unlock dialog instead of
                // starting.
                if (planeStats[planeType][27] == 1)
                {
                    countdown = 0;
                }
                else
                {
                    showDialog(0);
                }

            }
            else if (result[0] == -2)
            {

                // Right soft returns to the menu and frees the portraits.
                leavePlaneSelect();
                showMainMenu();

            }
            else
            {

                // Any other key restarts the preview animation and the portrait slide for the new
                // position.
                selectedPlane = 0;
                frameCounter = 0;
            }

        }
    }


    public final void resetLevel()
    {
        // Puts the player back at 88, 6144, the same as planeStats columns 1 and 2, and restores
        // the default scroll settings.
        player.stats[1] = (88);
        player.stats[2] = (6144);
        scrollSpeed = 1;
        speedStep = 1;
        speedDelta = 0;
        speedPeriod = 0;

        // Re-arms the scroll and message events of every stage, since their fired flags live in
        // the shared static tables.
        resetScrollEvents();
        resetMessageEvents();
    }

    public final void enterLoading()
    {
        // Clears any dialogue or warning left from the previous stage.
        messageState = 0;
        uiImage = loadImage("/res/ui1");
        progressBarImage = loadImage("/res/s");

        // Plane icons are /res/plane1 to /res/plane3.
        planeImage = loadImage(new StringBuffer().append("/res/plane").append(planeType + 1).toString());

        supportIcon = loadImage("/res/lei");
        digitImage = loadImage("/res/number");

        warningImage = loadImage("/uires/warning");

        chargeBarImage = loadImage("/res/cao3");

        hpFrameImage = loadImage("/res/hp1");
        hpFillImage = loadImage("/res/hp2");
        weaponImage1 = loadImage("/res/wuqi1");
        weaponImage2 = loadImage("/res/wuqi2");
        // resetLevel writes player stats, so createPlayer must have run before the first stage.
        resetLevel();
        frameCounter = 0;
        subState = 0;
        // loadedCount restarts so the progress bar and the typed text start empty.
        loadedCount = 0;

    }

    public final void releaseLoadingImages()
    {
        progressBarImage = null;
        uiImage = null;
        System.gc();
    }

    public final void loadLevel()
    {
        gameMap = new TileMap();

        // Passes x 88 and y 160 above the player's start, 6144 − 160 = 5984 after resetLevel.
        gameMap.loadMap("/res/mapdata.map", stageIndex, 88, player.stats[2] - 160);
        // Blocks this tick while the sheets are decoded; loadMapTiles repaints after each region
        // so the loading screen keeps updating meanwhile.
        loadMapTiles();
        // The loading images are dropped only after the last progress paint.
        releaseLoadingImages();
        startLevelIntro();

    }

    public final void paintLoading(Graphics appGraphics, Graphics screenGraphics)
    {
        appGraphics.setClip(0, 0, 176, 320);
        screenGraphics.drawImage(uiImage, 0, 0, 0);
        appGraphics.drawImage(uiImage, -32, 0, 0);
        appGraphics.setClip(0, 0, 176, 320);
        // The stage text types out one character per matched region, with '_' as a cursor, until
        // loadedCount reaches its length.
        if (loadedCount >= GameData.stageTexts[stageIndex].length())
        {
            drawWrappedText(appGraphics, GameData.stageTexts[stageIndex], new int[]{0, 2, 5, 176 - 4, 180}, 7470406, 7470406, false);

        }
        else
        {
            drawWrappedText(appGraphics, new StringBuffer().append(GameData.stageTexts[stageIndex].substring(0, loadedCount)).append("_").toString(), new int[]{0, 2, 5, 176 - 4, 180}, 7470406, 7470406, false);

        }

        appGraphics.setClip(0, 0, 176, 320);
        // Bar width scales from 0 to 172 px with regions matched: 50 of 100 gives 86 px, and the
        // clip shows only that part of the bar image.
        int barWidth = loadedCount * 172 / Midlet.resources.length;
        appGraphics.setClip(2, 290, barWidth, 8);
        appGraphics.drawImage(progressBarImage, 2, 290, 0);


    }

    public final void startLevelIntro()
    {
        // Portraits are needed for the stage dialogue.
        loadAvatars();
        levelCleared = false;
        // Stage music, looped.
        sound.playLooped(stageIndex, -1);
        frameCounter = 0;
        subState = 2;

        loadedCount = 0;

        // Mode 5 holds during the stage intro; updateLevelIntro switches to mode 0 when play
        // starts.
        player.setMode(5);
    }

    public final void releaseUi()
    {
        releaseUiImages();
    }

    public final void updateLevelIntro()
    {
        player.act(0);
        updateScroll();
        // Play starts once the player is less than 185 px below the top of the view.
        if (((player.stats[2]) - TileMap.scrollY) < 185)
        {
            // drawAnimation, the only method that draws uiImages, is not used during play, so they
            // are released here.
            releaseUi();
            startPlay();
            player.setMode(0);
        }

    }

    public final void paintLevelIntro(Graphics g)
    {
        g.setClip(0, 0, 176, 320);
        gameMap.render(g, TileMap.targetX, TileMap.targetY, regionImages);
        // Screen position is world position minus the view origin.
        int dX = (player.stats[1] - TileMap.scrollX);
        int dY = (player.stats[2] - TileMap.scrollY);


        player.render(g, dX, dY);
    }

    public final void endLevel(boolean isComplete)
    {
        frameCounter = 0;
        // State 5 lies outside states 2 and 3, in which enemy bullets damage the player.
        player.stats[3] = 5;
        subState = 3;
        fontImage = loadImage("/res/font");
        levelCleared = isComplete;

        // Only a failed run checks the score table; a cleared stage goes on to the next.
        if (!levelCleared)
        {
            loadScores();
            findRank();
            if (playerRank > -1)
            {
                // Name entry starts as three '_' letters with the cursor on the first.
                nameLetters = new int[3];
                nameCursor = 0;
            }
        }
    }

    public final void releaseLevel()
    {
        fontImage = null;
        releaseGameResources();
    }

    /**
     * On a clear the player flies up by stats[9] per tick. Once it is above the top of the view
     * the next stage loads. A failed run waits for a key in levelEndKey.
     */
    public final synchronized void updateLevelEnd()
    {
        // Synchronized with levelEndKey and limited to subState 3, so a key pressed on the tick
        // the player leaves cannot advance the stage twice.
        if (levelCleared && subState == 3)
        {
            player.act(0);

            player.stats[2] -= (player.stats[9]);
            if (player.stats[2] < TileMap.scrollY)
            {
                // After stage index 4 the run wraps: stage 4 at difficulty 2 is followed by stage
                // 0 at difficulty 3.
                if (stageIndex < 4)
                    stageIndex++;
                else
                {
                    stageIndex = 0;
                    difficulty++;
                }
                // Progress is saved before the next stage loads, so continuing resumes at the
                // stage about to start.
                saveProgress();
                releaseLevel();
                enterLoading();

            }
        }
    }


    public final void paintLevelEnd(Graphics appGraphics)
    {
        appGraphics.setColor(0);
        appGraphics.setClip(0, 0, 176, 320);
        appGraphics.fillRect(0, 0, 176, 320);

        // Repeats the play scene without bullets so the fly-out shows the same world; a failed run
        // covers it with black further down.
        gameMap.render(appGraphics, TileMap.targetX, TileMap.targetY, regionImages);
        drawSprites(appGraphics, 0);

        if (stageIndex == 0)
        {
            // Clouds appear only in stages 0 and 2, using action groups 67 and 68 or 70 and 71;
            // their y is the timer itself, growing by 2 × scrollSpeed per paint.
            GameData.drawAction(appGraphics, 67, 0,
                    cloudX1 - TileMap.scrollX, (cloudTimer1 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer1 > 600)
            {
                cloudTimer1 = 0;
                // The rerolled x lies in 0 to 175.
                cloudX1 = Math.abs(rng.nextInt() % 176);
            }

            GameData.drawAction(appGraphics, 68, 0, cloudX2 - TileMap.scrollX, (cloudTimer2 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer2 > 400)
            {
                cloudTimer2 = 0;
                cloudX2 = Math.abs(rng.nextInt() % 176);
            }
        }
        if (stageIndex == 2)
        {
            GameData.drawAction(appGraphics, 70, 0,
                    cloudX1 - TileMap.scrollX, (cloudTimer1 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer1 > 600)
            {
                cloudTimer1 = 0;
                cloudX1 = Math.abs(rng.nextInt() % 176);
            }

            GameData.drawAction(appGraphics, 71, 0, cloudX2 - TileMap.scrollX, (cloudTimer2 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer2 > 400)
            {
                cloudTimer2 = 0;
                cloudX2 = Math.abs(rng.nextInt() % 176);
            }
        }


        drawSprites(appGraphics, 2);

        int dX = (player.stats[1] - TileMap.scrollX);
        int dY = (player.stats[2] - TileMap.scrollY);

        player.render(appGraphics, dX, dY);

        paintHud(appGraphics);
        paintMessage(appGraphics);

        if (levelCleared)
        {
            // The cleared branch only sets colour and font; nothing else is drawn over the scene.
            appGraphics.setClip(0, 0, 176, 320);
            appGraphics.setColor(16777215);
            appGraphics.setFont(Actor.LARGE_FONT);
        }
        else
        {
            appGraphics.setClip(0, 0, 176, 320);
            appGraphics.setColor(0);
            appGraphics.fillRect(0, 0, 176, 320);
            appGraphics.setColor(16777215);
            if (playerRank > -1)
            {
                appGraphics.setColor(0xff0000);
                drawWrappedText(appGraphics, new StringBuffer().append("你的分数优秀，在排行榜中第").append(playerRank + 1).append("位,请留下你的姓名").toString(),
                        new int[]{0, 4, 90, 176 - 8, 80}, 0xff0000, 0xff0000, false);
                // Letters sit 20 px apart from x 50 at y 200; each box is 20 wide, so drawLetters
                // places each single glyph at its box's x + 4.
                for (int i = 0; i < nameLetters.length; i++)
                {
                    // The letter under the cursor is drawn on even frames only, so it blinks.
                    if (nameCursor != i)
                        drawLetters(appGraphics, letterSet[nameLetters[i]], new int[]{0, 50 + i * 20, 200, 20, 12}, 0);
                    else if (frameCounter % 2 == 0)
                        drawLetters(appGraphics, letterSet[nameLetters[i]], new int[]{0, 50 + i * 20, 200, 20, 12}, 0);
                }
            }

            appGraphics.setColor(0xff0000);
            appGraphics.setFont(Actor.DEFAULT_FONT);
            appGraphics.drawString("任务失败", 88, 220, Graphics.TOP | Graphics.HCENTER);
            appGraphics.drawString("中间键返回菜单", 88, 240, Graphics.TOP | Graphics.HCENTER);
        }


    }

    public final synchronized void levelEndKey(int keyCode)
    {
        if (levelCleared)
        {
            switch (keyCode)
            {
                case KEY_NUM5:
                case -5:
                    // Advances and saves like the fly-out path in updateLevelEnd, without waiting
                    // for the player to leave the screen.
                    if (subState != 3)
                        break;
                    if (stageIndex < 4)
                        stageIndex++;
                    else
                    {
                        stageIndex = 0;
                        difficulty++;
                    }
                    saveProgress();
                    releaseLevel();
                    enterLoading();
                    break;
                default:
                    break;
            }
        }
        else
        {
            if (playerRank > -1)
            {
                // Name keys come through lastKey, which keyPressed set to this same code just
                // before the call.
                switch (lastKey)
                {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (playerRank > -1)
                        {
                            // The name is the three chosen letters, '_' included; the score is
                            // stats[22] as text.
                            insertScore(new StringBuffer().append("").append(player.stats[22]).toString(), new StringBuffer().append(letterSet[nameLetters[0]]).append(letterSet[nameLetters[1]]).append(letterSet[nameLetters[2]]).toString());
                            saveScores();
                            releaseLevel();
                            enterMenu();
                        }
                        break;
                    // Right and left move the cursor and wrap over the three letters.
                    case -4:
                        nameCursor++;
                        if (nameCursor >= nameLetters.length)
                            nameCursor = 0;
                        break;
                    case -3:
                        nameCursor--;
                        if (nameCursor < 0)
                            nameCursor = nameLetters.length - 1;
                        break;
                    // Down steps forward through letterSet and up steps back, wrapping over the 27
                    // entries: down from 'Z' gives '_'.
                    case -2:
                        nameLetters[nameCursor]++;
                        if (nameLetters[nameCursor] >= letterSet.length)
                            nameLetters[nameCursor] = 0;
                        break;
                    case -1:
                        nameLetters[nameCursor]--;
                        if (nameLetters[nameCursor] < 0)
                            nameLetters[nameCursor] = letterSet.length - 1;
                        break;
                }

            }
            else
            {
                // Without a rank, left soft, select or 5 return to the menu.
                if (lastKey == -6 || keyCode == -5 || keyCode == KEY_NUM5)
                {
                    releaseLevel();
                    enterMenu();
                }

            }

        }
    }


    public final void pauseGame()
    {
        subState = 4;
        pauseIndex = 0;
        cursorIndex = pauseIndex;
        loadedCount = 0;
        // Music stops here; choosing to resume restarts it with sound.play(1).
        MusicPlayer.stop();
    }

    public final void paintPause(Graphics appGraphics)
    {
        // paint has just cleared the buffer to black, so the pause screen shows only its menu and
        // help text, not the game.
        appGraphics.setColor(0);
        drawOutlinedString(appGraphics, "暂停", 88, 2, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

        // The selected entry is red with angle brackets, the others white, 20 px apart from y 20.
        for (int i = 0; i < pauseItems.length; i++)
        {
            appGraphics.setColor(0xffffff);
            if (i == pauseIndex)
            {
                appGraphics.setColor(0xff0000);
                appGraphics.drawString(new StringBuffer().append("<").append(pauseItems[i]).append(">").toString(), 88, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                appGraphics.drawString(pauseItems[i], 88, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }

        String strDesc = "帮助：《操作》：方向键或数字键2，4，6，8控制飞机移动，数字键1，3，7，9控制飞机斜移动。0键呼叫火力支援,游戏中左软键调出菜单";
        drawWrappedText(appGraphics, strDesc, new int[]{0, 2, 60, 172, 180}, 7470406, 7470406, false);
    }

    public final void pauseKey(int keyCode)
    {
        int[] result = moveCursor(pauseItems.length, 1, keyCode);
        pauseIndex = result[1];
        if (result[0] == -1)
        {
            switch (pauseIndex)
            {
                case 0:
                    // Resumes the music and play.
                    sound.play(1);
                    subState = 1;
                    break;

                case 1:
                    // Leaving frees the play resources; progress is not saved here.
                    releaseGameResources();
                    enterMenu();
                    break;
            }
        }

    }


    public final void startPlay()
    {
        frameCounter = 0;

        // Both allocate only when null, so the previous stage's arrays must be released first, as
        // releaseGameResources does.
        initBullets();
        initSprites();
        subState = 1;
    }

    public final void playKey(int keyCode)
    {
        // Left soft pauses and right soft opens the command dialog; movement and firing act
        // through heldKeys in player.update.
        if (lastKey == -6)
        {
            pauseGame();
            return;
        }
        if (lastKey == -7)
        {
            showDialog(2);
        }
    }

    /**
     * Frees everything loaded for play except sheetImages, which loadMapTiles replaces, and the
     * font strip, which releaseLevel frees.
     */
    public final void releaseGameResources()
    {
        releaseAvatars();


        // MusicPlayer.release is called before the play arrays are dropped.
        MusicPlayer.release();
        releaseBullets();
        releaseSprites();
        // regionImages goes to null so the next loadMapTiles allocates a fresh array and cuts
        // every region again.
        regionImages = null;
        planeImage = null;

        supportIcon = null;
        digitImage = null;
        warningImage = null;
        chargeBarImage = null;

        hpFrameImage = null;
        hpFillImage = null;

        // Also clears the dialogue pages so the next stage splits its own text.
        releasePages();
    }


    public final void initSprites()
    {
        if (sprites == null)
        {
            sprites = new CombatUnit[30];
            // Sized by the stage's object count when allocated.
            spriteSlots = new byte[levelData[stageIndex].length];
            for (int i = 0; i < spriteSlots.length; i++)
            {
                spriteSlots[i] = -1;
            }
        }
    }


    public static final void spawnSprite(int objIndex, int slot, int posX, int posY)
    {
        sprites[slot] = new CombatUnit();
        // The slot number doubles as the unit's ownerId.
        sprites[slot].ownerId = slot;

        int[] unitStats = new int[24];
        short id = levelData[stageIndex][objIndex][0];


        unitStats[0] = GameData.npcStats[id][0];

        // -1 takes the position from the level object; any other value overrides it.
        if (posX == -1)
            unitStats[1] = levelData[stageIndex][objIndex][1];
        else unitStats[1] = posX;

        if (posY == -1)
            unitStats[2] = levelData[stageIndex][objIndex][2];
        else unitStats[2] = posY;

        unitStats[3] = levelData[stageIndex][objIndex][3];
        unitStats[4] = levelData[stageIndex][objIndex][4];
        unitStats[5] = 0;
        unitStats[6] = 0;
        unitStats[7] = GameData.npcStats[id][1];
        unitStats[8] = GameData.npcStats[id][2];
        unitStats[9] = GameData.npcStats[id][3];
        // Stats 9 and 10 both start from npcStats column 3.
        unitStats[10] = GameData.npcStats[id][3];
        unitStats[11] = GameData.npcStats[id][4];


        unitStats[12] = GameData.npcStats[id][5];
        unitStats[13] = GameData.npcStats[id][6];
        unitStats[14] = GameData.npcStats[id][7];
        unitStats[15] = 0;
        unitStats[16] = 0;

        unitStats[17] = 0;
        unitStats[18] = 0;
        unitStats[19] = 0;
        unitStats[20] = 0;
        unitStats[21] = GameData.npcStats[id][12];

        unitStats[22] = GameData.npcStats[id][13];
        unitStats[23] = GameData.npcStats[id][14];



        // Each path row keeps its first two values and zeroes columns 2 and 3.
        int[][] paths = new int[GameData.npcPaths[id].length][4];

        for (int i = 0; i < paths.length; i++)
            for (int j = 0; j < paths[0].length; j++)
            {
                paths[i][0] = GameData.npcPaths[id][i][0];
                paths[i][1] = GameData.npcPaths[id][i][1];
                paths[i][2] = 0;
                paths[i][3] = 0;
            }

        int[][] weapons = new int[GameData.npcWeapons[id].length][4];

        for (int i = 0; i < weapons.length; i++)
            for (int j = 0; j < weapons[0].length; j++)
            {
                weapons[i][0] = GameData.npcWeapons[id][i][0];
                // Integer division by difficulty: 60 becomes 30 at difficulty 2 and 20 at
                // difficulty 3.
                weapons[i][1] = GameData.npcWeapons[id][i][1] / difficulty;
                weapons[i][2] = GameData.npcWeapons[id][i][2];
                weapons[i][3] = GameData.npcWeapons[id][i][3];

            }
        // npcStats column 11 is passed as the last argument to load.
        sprites[slot].load(unitStats, paths, weapons, GameData.npcStats[id][11]);
    }

    /**
     * Returns true while any sprite has stats[7] == 2, stats[6] > 30 and stats[3] == 1, which
     * updatePlay treats as the stage cleared. Also frees finished sprites and spawns new ones.
     */
    public final boolean updateSprites()
    {
        boolean isPass = false;
        for (int i = 0; i < sprites.length; i++)
        {
            // A unit whose update returns 1 frees its slot within the same pass.
            if (sprites[i] != null && sprites[i].update() == 1)
                sprites[i] = null;
            if (sprites[i] != null && sprites[i].stats[7] == 2 && sprites[i].stats[6] > 30 && sprites[i].stats[3] == 1)
                isPass = true;

        }
        // spawn level objects that have scrolled into view into free sprite slots
        int objIndex = 0;
        int slot = 0;
        while (objIndex < spriteSlots.length && slot < sprites.length)
        {
            short id = levelData[stageIndex][objIndex][0];
            // Spawn rule by npcStats column 10, with column 9 as the object's vertical size: 0
            // spawns once its bottom edge (y + size/2) is at or below the view top, 2 once that
            // edge reaches the middle of the 320-pixel view, 1 once its top edge is at or below
            // the view bottom.
            if (spriteSlots[objIndex] == -1 && (
                    (GameData.npcStats[id][10] == 0 &&
                            (levelData[stageIndex][objIndex][2] + GameData.npcStats[id][9] / 2) >= TileMap.scrollY) || (GameData.npcStats[id][10] == 1 && levelData[stageIndex][objIndex][2] - GameData.npcStats[id][9] / 2 >= TileMap.scrollY + 320)
                            || (GameData.npcStats[id][10] == 2 && (levelData[stageIndex][objIndex][2] + GameData.npcStats[id][9] / 2) >= TileMap.scrollY + 160)
            )
            )
            {
                // An occupied slot is skipped while the same object waits; a free slot takes it
                // and both walks advance. When all 30 slots are busy, the remaining objects wait
                // for a later tick.
                if (sprites[slot] == null)
                {
                    spawnSprite(objIndex, slot, -1, -1);
                    spriteSlots[objIndex] = (byte) slot;
                    slot++;

                    objIndex++;
                }
                else
                {
                    slot++;
                }
                continue;
            }
            objIndex++;
        }
        return isPass;
    }

    public static final void drawSprites(Graphics appGraphics, int layer)
    {
        appGraphics.setClip(0, 0, 176, 320);

        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] != null)
            {
                // stats[14] is the draw layer. Layer 0 goes under the clouds and layer 2 over
                // them, as paintPlay draws it.
                if (sprites[i].stats[14] == layer)
                {
                    // Screen position is world position minus the view origin.
                    sprites[i].render(appGraphics, (sprites[i].stats[1] - TileMap.scrollX), (sprites[i].stats[2] - TileMap.scrollY));

                    appGraphics.setColor(16773120);
                }
            }
        }


    }

    public final void releaseSprites()
    {
        sprites = null;
        spriteSlots = null;

    }

    public final void initBullets()
    {

        if (bullets == null)
        {
            // 150 slots; fireBullets drops any bullet that finds no free slot.
            bullets = new int[150 ][];

        }
    }


    /**
     * Builds one bullet per row of GameData.ammo[ammoIndex] around (dX, dY), then copies them into
     * free slots. owner becomes field 15, and anchor is used only for rows whose field 13 is
     * 1.
     */
    public static final void fireBullets(int dX, int dY, int ammoIndex, int owner, int anchor)
    {
        // One row per ammo row, each 21 ints laid out as in bullets.
        int[][] tmpBullet = new int[GameData.ammo[ammoIndex].length][21];
        for (int i = 0; i < tmpBullet.length; i++)
        {
            tmpBullet[i][0] = GameData.ammo[ammoIndex][i][0];
            // -100 places the bullet at the screen edge, -200 at a random position
            if (GameData.ammo[ammoIndex][i][10] == -100)
            {
                tmpBullet[i][2] = (TileMap.scrollY + 320);
            }
            else if (GameData.ammo[ammoIndex][i][10] == -200)
            {
                tmpBullet[i][2] = (TileMap.scrollY + Math.abs(rng.nextInt() % 320));
            }
            else
                tmpBullet[i][2] = dY + GameData.ammo[ammoIndex][i][10];

            // Column 9 uses the same codes for x: -100 is the right edge, scrollX + 176, and -200
            // a random x across the view.
            if (GameData.ammo[ammoIndex][i][9] == -100)
            {
                tmpBullet[i][1] = TileMap.scrollX + 176;
            }
            else if (GameData.ammo[ammoIndex][i][9] == -200)
            {
                tmpBullet[i][1] = TileMap.scrollX + ((Math.abs(rng.nextInt() % 176)));
            }
            else
                tmpBullet[i][1] = (dX + GameData.ammo[ammoIndex][i][9]);

            tmpBullet[i][3] = 0;
            tmpBullet[i][4] = 0;
            tmpBullet[i][5] = 0;
            tmpBullet[i][6] = 0;

            // Ammo columns 1 to 8 become bullet fields 7 to 14.
            tmpBullet[i][7] = GameData.ammo[ammoIndex][i][1];
            tmpBullet[i][8] = GameData.ammo[ammoIndex][i][2];
            tmpBullet[i][9] = GameData.ammo[ammoIndex][i][3];
            tmpBullet[i][10] = GameData.ammo[ammoIndex][i][4];
            tmpBullet[i][11] = GameData.ammo[ammoIndex][i][5];
            // Speed gains difficulty − 1: a base of 6 becomes 8 at difficulty 3.
            tmpBullet[i][12] = GameData.ammo[ammoIndex][i][6] + (difficulty - 1);
            tmpBullet[i][13] = GameData.ammo[ammoIndex][i][7];
            tmpBullet[i][14] = GameData.ammo[ammoIndex][i][8];
            tmpBullet[i][15] = owner;
            // No target yet; updateBullets treats -1 as free to pick one.
            tmpBullet[i][18] = -1;
            // Ammo column 12 becomes field 19, the delay or lifetime counter.
            tmpBullet[i][19] = GameData.ammo[ammoIndex][i][12];
            if (GameData.ammo[ammoIndex][i][13] == 1)
                tmpBullet[i][20] = anchor;
            else
                tmpBullet[i][20] = -1;

            int[] velocity = null;
            // Type 1 uses the stored angle. Type 2 aims at the player only when fired by an enemy
            // (owner 1). Other types start with zero velocity, and updateBullets computes
            // their motion each tick.
            switch (tmpBullet[i][7])
            {
                case 1:
                    // velocityFromAngle returns whole pixels per tick for the speed and angle.
                    velocity = velocityFromAngle(tmpBullet[i][12], tmpBullet[i][10]);
                    tmpBullet[i][4] = directionFrame(tmpBullet[i][10]);
                    tmpBullet[i][16] = velocity[0];
                    tmpBullet[i][17] = velocity[1];
                    break;
                case 2:
                    // aimed at the player
                    if (owner == 1)
                    {
                        // Aims from the bullet's start point at the player's centre.
                        int angle = angleTo(dX + GameData.ammo[ammoIndex][i][9], dY + GameData.ammo[ammoIndex][i][10], player.stats[1], player.stats[2]);
                        velocity = velocityFromAngle(tmpBullet[i][12], angle);
                        tmpBullet[i][16] = velocity[0];
                        tmpBullet[i][17] = velocity[1];
                        tmpBullet[i][10] = angle;
                        tmpBullet[i][4] = directionFrame(angle);

                    }
                    break;

            }
        }

        // Rows fill free slots in order: i scans slots and j advances only when a row is placed,
        // so the loop ends when either runs out.
        for (int i = 0, j = 0; i < bullets.length && j < tmpBullet.length; i++)
        {
            if (bullets[i] == null)
            {
                bullets[i] = new int[tmpBullet[j].length];
                for (int k = 0; k < tmpBullet[j].length; k++)
                    bullets[i][k] = tmpBullet[j][k];

                j++;

            }
        }

    }

    // maps an angle in degrees to one of eight direction frames
    public static final int directionFrame(int angle)
    {
        int ret = 0;
        // Angles count anticlockwise from +x with screen y pointing down: up (90) gives 0, down
        // (270) 1, left (180) 2, right 3, up-left 4, down-left 5, up-right 6, down-right 7. Shared
        // edges such as 68 take the first matching range.
        if (angle >= 23 && angle <= 68)
            ret = 6;
        else if (angle >= 68 && angle <= 113)
            ret = 0;
        else if (angle >= 113 && angle <= 158)
            ret = 4;
        else if (angle >= 158 && angle <= 203)
            ret = 2;
        else if (angle >= 203 && angle <= 248)
            ret = 5;
        else if (angle >= 248 && angle <= 293)
            ret = 1;
        else if (angle >= 293 && angle <= 338)
            ret = 7;
        else
            ret = 3;

        return ret;
    }

    public static final int angleTo(int objX, int objY, int targetX, int targetY)
    {
        int diffY = targetY - objY;
        int diffX = targetX - objX;

        int angle = 0;
        if (diffX != 0 && diffY != 0)
        {

            // The 20-bit shift puts |dy/dx| into the fixed-point form of angleBounds; |diffY| must
            // stay under 2048 for the shift to fit in an int.
            int ratio = Math.abs((diffY << 20) / diffX);

            // First-quadrant angle 0 to 90; the sign tests below move it to the right quadrant.
            angle = atanDegrees(ratio);

            // Example: from (0, 0) to (10, −10) the ratio is 1048576, atanDegrees gives 45, and
            // since the target is up and right no branch changes it; to (−10, −10) it becomes 135,
            // to (−10, 10) 225, to (10, 10) 315.
            if (diffX < 0 && diffY < 0)
            {
                angle = 180 - angle;
            }
            else if (diffX < 0 && diffY > 0)
            {
                angle = 180 + angle;
            }
            else if (diffX > 0 && diffY > 0)
            {
                angle = 360 - angle;
            }
        }


        else if (diffX == 0)
        {
            // Straight below is 270 and straight above 90; equal points also give 90.
            if (diffY > 0)
            {
                angle = 270;
            }
            else
            {
                angle = 90;
            }
        }
        else if (diffY == 0)
        {
            // Level with the target: 0 to the right, 180 to the left.
            if (diffX > 0)
            {
                angle = 0;
            }
            else
            {
                angle = 180;
            }
        }

        return angle;
    }

    // values are fixed point with 20 fractional bits
    public static final int[] velocityFromAngle(int speed, int angle)
    {

        int sinVal = 0;
        int cosVal = 0;
        // The angle must be 0 to 360. Each branch folds it into 0 to 90 for the table, and the
        // signs are restored after scaling.
        if (angle == 180 || angle == 0)
        {
            sinVal = sinValue(0);
            cosVal = cosValue(0);
        }
        else if (angle == 270 || angle == 90)
        {
            sinVal = sinValue(90);
            cosVal = cosValue(90);
        }
        else if (angle > 0 && angle < 90)
        {
            sinVal = sinValue(angle);
            cosVal = cosValue(angle);
        }
        else if (angle > 90 && angle < 180)
        {
            sinVal = sinValue(180 - angle);
            cosVal = cosValue(180 - angle);
        }
        else if (angle > 180 && angle < 270)
        {
            sinVal = sinValue(angle - 180);
            cosVal = cosValue(angle - 180);
        }
        else
        {
            sinVal = sinValue(360 - angle);
            cosVal = cosValue(360 - angle);
        }

        // Example: speed 8 at 45 degrees gives 8 × 741455 >> 20 = 5 on each axis, then vY is
        // negated because screen y grows downward: {5, −5}.
        int vX = (speed * cosVal) >> 20;
        int vY = (speed * sinVal) >> 20;

        // Angles strictly between 0 and 180 point up, so vY turns negative; strictly between 90
        // and 270 point left, so vX turns negative.
        if (angle > 0 && angle < 180)
            vY = -vY;
        if (angle > 90 && angle < 270)
            vX = -vX;
        return new int[]{vX, vY};
    }

    public final void updateBullets()
    {
        for (int i = 0; i < bullets.length; i++)
        {
            if (bullets[i] != null)
            {
                // On scroll ticks (the same speedStep test updateScroll uses), while scrollY is
                // non-zero and targetY is under pixelHeight − 160, each bullet moves up by
                // scrollSpeed along with the view, so a bullet at rest keeps its place on screen.
                if (TileMap.scrollY != 0 && TileMap.targetY < TileMap.pixelHeight - 160 && (frameCounter % speedStep == 0))
                {
                    bullets[i][2] -= scrollSpeed;
                }

                // A bullet survives only on screen, and a spent one (field 3 = 1) only until its
                // animation frame returns to 0; field 19 equal to 1 also removes it.
                if (isOnScreen(bullets[i][1], bullets[i][2], 0, 0) && (bullets[i][3] != 1 || bullets[i][5] != 0))
                {
                    if (bullets[i][19] == 1)
                        bullets[i] = null;
                }
                else
                {
                    bullets[i] = null;
                }
            }

            if (bullets[i] != null)
            {

                // attached bullets follow the player (100) or their owner sprite
                if (bullets[i][20] != -1)
                {
                    if (bullets[i][20] == 100)
                    {
                        bullets[i][1] = player.stats[1];
                        bullets[i][2] = player.stats[2];
                    }
                    else if (bullets[i][19] == -1
                            && sprites[bullets[i][20]] != null)
                    {
                        // A sprite anchor is followed only while field 19 is -1 and that sprite
                        // still exists; otherwise the bullet keeps its own position.
                        bullets[i][1] = sprites[bullets[i][20]].stats[1];
                        bullets[i][2] = sprites[bullets[i][20]].stats[2];
                    }
                }

                // Delayed bullets (negative field 19) and spent ones neither accelerate, move nor
                // hit.
                if (bullets[i][19] >= 0 && bullets[i][3] != 1)
                {

                    // Field 11 changes speed each tick within about 4 to 20: speed 10 with −2 goes
                    // 10, 8, 6, 4 and stops; a positive change stops once speed reaches 20, so 18
                    // with +3 ends at 21.
                    if (bullets[i][12] > 4 && bullets[i][11] < 0)
                        bullets[i][12] += bullets[i][11];
                    if (bullets[i][12] < 20 && bullets[i][11] > 0)
                        bullets[i][12] += bullets[i][11];
                    int[] velocity;
                    switch (bullets[i][7])
                    {

                        case 0:

                            // Re-aims only player bullets (owner 0) with positive damage and speed
                            // above 6 when there is no live target; the hit test below runs only
                            // under the same conditions.
                            if (bullets[i][9] > 0 && bullets[i][3] != 1 && bullets[i][15] == 0
                                    && bullets[i][12] > 6
                                    && (bullets[i][18] == -1
                                    || sprites[bullets[i][18]] == null
                                    || sprites[bullets[i][18]].stats[3] == 1))
                            {
                                for (int k = 0; k < sprites.length; k++)
                                {
                                    if (sprites[k] != null
                                            && sprites[k].stats[7] != 0
                                            && sprites[k].stats[3] != 1
                                            && isOnScreen(sprites[k].stats[1], sprites[k].stats[2], 10, 10))
                                    {
                                        // The angle is measured from the bullet's position, and
                                        // the first on-screen enemy found is taken.
                                        int angle = angleTo(bullets[i][1], bullets[i][2], sprites[k].stats[1], sprites[k].stats[2]);
                                        bullets[i][10] = angle;
                                        bullets[i][4] = directionFrame(angle);

                                        break;
                                    }
                                }

                                // Hit boxes are rectangles centred on each position: bullet fields
                                // 13 and 14, sprite stats 11 and 12. The first overlap spends the
                                // bullet.
                                for (int k = 0; k < sprites.length; k++)
                                {
                                    if (sprites[k] != null
                                            && sprites[k].stats[3] != 1
                                            && sprites[k].stats[7] != 0)
                                    {
                                        int[] bA = {
                                                bullets[i][1] - bullets[i][13] / 2,
                                                bullets[i][2] - bullets[i][14] / 2,
                                                bullets[i][1] + bullets[i][13] / 2,
                                                bullets[i][2] + bullets[i][14] / 2
                                        };
                                        int[] bB = {
                                                sprites[k].stats[1] - sprites[k].stats[11] / 2,
                                                sprites[k].stats[2] - sprites[k].stats[12] / 2,
                                                sprites[k].stats[1] + sprites[k].stats[11] / 2,
                                                sprites[k].stats[2] + sprites[k].stats[12] / 2
                                        };
                                        if (GameData.intersects(bA, bB))
                                        {
                                            bullets[i][3] = 1;
                                            if (sprites[k].stats[3] != 1)
                                                sprites[k].takeDamage(bullets[i][9]);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Movement uses the angle and speed as updated above.
                            velocity = velocityFromAngle(bullets[i][12], bullets[i][10]);
                            bullets[i][16] = velocity[0];
                            bullets[i][17] = velocity[1];

                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];
                            break;
                        case 1:
                            // Moves first, then tests hits at the new position.
                            velocity = velocityFromAngle(bullets[i][12], bullets[i][10]);
                            bullets[i][16] = velocity[0];
                            bullets[i][17] = velocity[1];
                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];

                            if (bullets[i][9] != 0 && bullets[i][3] != 1)
                            {
                                if (bullets[i][15] == 0)
                                {
                                    for (int k = 0; k < sprites.length; k++)
                                    {
                                        if (sprites[k] != null
                                                && sprites[k].stats[3] != 1
                                                && sprites[k].stats[7] != 0
                                        )
                                        {
                                            int[] bA = {
                                                    bullets[i][1] - bullets[i][13] / 2,
                                                    bullets[i][2] - bullets[i][14] / 2,
                                                    bullets[i][1] + bullets[i][13] / 2,
                                                    bullets[i][2] + bullets[i][14] / 2
                                            };
                                            int[] bB = {
                                                    sprites[k].stats[1] - sprites[k].stats[11] / 2,
                                                    sprites[k].stats[2] - sprites[k].stats[12] / 2,
                                                    sprites[k].stats[1] + sprites[k].stats[11] / 2,
                                                    sprites[k].stats[2] + sprites[k].stats[12] / 2
                                            };


                                            // Damage is the absolute value of field 9, and units
                                            // in state 2 take none. A positive value spends the
                                            // bullet on its first hit; a negative one passes
                                            // through and hurts every enemy it overlaps on every
                                            // tick.
                                            if (GameData.intersects(bA, bB))
                                            {
                                                if (sprites[k].stats[3] != 1
                                                        && sprites[k].stats[3] != 2
                                                )
                                                    sprites[k].takeDamage(Math.abs(bullets[i][9]));
                                                if (bullets[i][9] > 0)
                                                {
                                                    bullets[i][3] = 1;

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // negative power also clears enemy bullets it touches
                                    if (bullets[i][9] < 0)
                                    {
                                        for (int k = 0; k < bullets.length; k++)
                                        {
                                            if (bullets[k] != null && bullets[k][15] == 1)
                                            {
                                                int[] bA = {
                                                        bullets[i][1] - bullets[i][13] / 2,
                                                        bullets[i][2] - bullets[i][14] / 2,
                                                        bullets[i][1] + bullets[i][13] / 2,
                                                        bullets[i][2] + bullets[i][14] / 2
                                                };
                                                int[] bB = {
                                                        bullets[k][1] - bullets[k][13] / 2,
                                                        bullets[k][2] - bullets[k][14] / 2,
                                                        bullets[k][1] + bullets[k][13] / 2,
                                                        bullets[k][2] + bullets[k][14] / 2
                                                };
                                                // Any enemy bullet overlapping it is removed.
                                                if (GameData.intersects(bA, bB))
                                                    bullets[k] = null;
                                            }
                                        }

                                    }

                                }
                                else
                                {
                                    // Enemy bullets of this type are not spent by a hit, so they
                                    // call player.takeDamage on every tick they overlap. The player is
                                    // hit only in states 2 and 3.
                                    int[] bA = {
                                            bullets[i][1] - bullets[i][13] / 2,
                                            bullets[i][2] - bullets[i][14] / 2,
                                            bullets[i][1] + bullets[i][13] / 2,
                                            bullets[i][2] + bullets[i][14] / 2
                                    };
                                    int[] bB = {
                                            player.stats[1] - player.stats[19] / 2,
                                            player.stats[2] - player.stats[20] / 2,
                                            player.stats[1] + player.stats[19] / 2,
                                            player.stats[2] + player.stats[20] / 2
                                    };
                                    if (GameData.intersects(bA, bB) && (player.stats[3] == 2 || player.stats[3] == 3))
                                        player.takeDamage(bullets[i][9]);
                                }

                            }
                            break;
                        case 2:
                            velocity = velocityFromAngle(bullets[i][12], bullets[i][10]);
                            bullets[i][16] = velocity[0];
                            bullets[i][17] = velocity[1];
                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];

                            // Aimed bullets hurt only the player, once, and are then spent.
                            if (bullets[i][9] > 0 && bullets[i][3] != 1 && bullets[i][15] != 0)
                            {
                                int[] bA = {
                                        bullets[i][1] - bullets[i][13] / 2,
                                        bullets[i][2] - bullets[i][14] / 2,
                                        bullets[i][1] + bullets[i][13] / 2,
                                        bullets[i][2] + bullets[i][14] / 2
                                };
                                int[] bB = {
                                        player.stats[1] - player.stats[19] / 2,
                                        player.stats[2] - player.stats[20] / 2,
                                        player.stats[1] + player.stats[19] / 2,
                                        player.stats[2] + player.stats[20] / 2
                                };
                                if (GameData.intersects(bA, bB) && (player.stats[3] == 2 || player.stats[3] == 3))
                                {
                                    player.takeDamage(bullets[i][9]);
                                    bullets[i][3] = 1;
                                }
                            }

                            break;

                    }

                }

                // Negative field 19 counts up to 0, when the bullet starts moving and drawing;
                // above 1 it counts down to 1, which the on-screen check of the next tick removes.
                // A value of 0 stays 0, so that bullet lives until it leaves the screen or is
                // spent.
                if (bullets[i][19] < 0)
                    bullets[i][19]++;
                if (bullets[i][19] > 1)
                    bullets[i][19]--;
            }
        }

    }



    public final void drawBullets(Graphics g)
    {
        for (int i = 0; i < bullets.length; i++)
        {
            if (bullets[i] != null && bullets[i][19] >= 0)
            {
                // drawAction draws the current frame and returns the next, kept in field 5;
                // updateBullets uses that frame to hold spent bullets until their animation
                // returns to 0.
                int actionId = GameData.actionFor(bullets[i][0], bullets[i][3], bullets[i][4]);
                bullets[i][5] = GameData.drawAction(g, bullets[i][0], actionId, bullets[i][1] - TileMap.scrollX, bullets[i][2] - TileMap.scrollY, bullets[i][5]);
            }

        }

    }

    public final void releaseBullets()
    {
        bullets = null;
    }

    public final boolean isOnScreen(int objX, int objY, int offsetX, int offsetY)
    {
        // The 176x320 view is widened by offsetX and offsetY on each side.
        boolean inside = false;
        if (GameData.contains(objX, objY, TileMap.scrollX - offsetX, TileMap.scrollY - offsetY,
                TileMap.scrollX + ((176)) + offsetX, TileMap.scrollY + 320 + offsetY))
            inside = true;
        return inside;
    }

    public final void updatePlay()
    {
        // A return of 1 from player.update opens dialog 1 and skips the rest of the tick.
        if (player.update(heldKeys) == 1)
        {
            showDialog(1);
            return;
        }
        // A stage clear calls endLevel, but the rest of this tick still runs once.
        if (updateSprites())
        {
            endLevel(true);
        }
        updateBullets();
        applyScrollEvents();
        applyMessageEvents();
        // Scroll goes last, so spawns and events this tick use the view from the previous tick.
        updateScroll();
    }

    public final void updateScroll()
    {
        // The view follows the player horizontally.
        TileMap.targetX = player.stats[1];
        // Example: with speedDelta 1 and speedPeriod 50, scrollSpeed would grow by 1 every 50
        // ticks; the stage tables set speedDelta 0.
        if (speedPeriod != 0 && frameCounter % speedPeriod == 0)
        {
            scrollSpeed += speedDelta;
        }
        // speedStep 2 moves the view on every other tick.
        if (frameCounter % speedStep == 0)
        {
            TileMap.targetY -= scrollSpeed;
        }
        if (flashTimer > 0)
        {
            blinkTimer++;
            blinkPhase++;
            if (blinkPhase == 4)
            {
                blinkPhase = 0;
            }
            // flashTimer 5 runs until blinkTimer reaches 16, then both reset to 0.
            if (blinkTimer > 3 * flashTimer)
            {
                flashTimer = 0;
                blinkTimer = 0;
            }
        }
    }

    public final void applyScrollEvents()
    {
        for (int i = 0; i < scrollEvents[stageIndex].length; i++)
        {
            // Fires at most one event per tick, the first unfired one whose threshold is above
            // scrollY; if the view passes several at once, they fire on following ticks in table
            // order. Stage 0: below 6100 speed 4, below 5280 speed 2, below 4060 speed 1.
            if (scrollEvents[stageIndex][i][5] == 0 && TileMap.scrollY < scrollEvents[stageIndex][i][0])
            {
                scrollEvents[stageIndex][i][5] = 1;
                // -1 keeps the current speed; speedStep, speedDelta and speedPeriod are replaced
                // by every event.
                if (scrollEvents[stageIndex][i][1] != -1)
                {
                    scrollSpeed = scrollEvents[stageIndex][i][1];
                }
                speedStep = scrollEvents[stageIndex][i][2];
                speedDelta = scrollEvents[stageIndex][i][3];
                speedPeriod = scrollEvents[stageIndex][i][4];
                return;
            }
        }
    }

    public final void resetScrollEvents()
    {
        for (int i = 0; i < scrollEvents.length; i++)
        {
            for (int j = 0; j < scrollEvents[i].length; j++)
            {
                scrollEvents[i][j][5] = 0;
            }
        }
    }

    public final void applyMessageEvents()
    {
        for (int i = 0; i < messageEvents[stageIndex].length; i++)
        {
            // Same one-per-tick rule as applyScrollEvents, each event firing once per stage.
            if (messageEvents[stageIndex][i][2] == 0 && TileMap.scrollY < messageEvents[stageIndex][i][0])
            {
                messageEvents[stageIndex][i][2] = 1;
                messageState = messageEvents[stageIndex][i][1];
                return;
            }
        }
    }

    public final void resetMessageEvents()
    {
        for (int i = 0; i < messageEvents.length; i++)
        {
            for (int j = 0; j < messageEvents[i].length; j++)
            {
                messageEvents[i][j][2] = 0;
            }
        }
    }

    public final void paintPlay(Graphics appGraphics)
    {
        appGraphics.setColor(0);
        appGraphics.setClip(0, 0, 176, 320);
        appGraphics.fillRect(0, 0, 176, 320);

        // Draw order: map, layer-0 sprites, clouds, layer-2 sprites, bullets, player, HUD, then
        // messages on top.
        gameMap.render(appGraphics, TileMap.targetX, TileMap.targetY, regionImages);
        drawSprites(appGraphics, 0);

        if (stageIndex == 0)
        {
            // Cloud motion happens here in paint, not in update.
            GameData.drawAction(appGraphics, 67, 0,
                    cloudX1 - TileMap.scrollX, (cloudTimer1 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer1 > 600)
            {
                cloudTimer1 = 0;
                cloudX1 = Math.abs(rng.nextInt() % 176);
            }

            GameData.drawAction(appGraphics, 68, 0, cloudX2 - TileMap.scrollX, (cloudTimer2 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer2 > 400)
            {
                cloudTimer2 = 0;
                cloudX2 = Math.abs(rng.nextInt() % 176);
            }
        }
        if (stageIndex == 2)
        {
            GameData.drawAction(appGraphics, 70, 0,
                    cloudX1 - TileMap.scrollX, (cloudTimer1 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer1 > 600)
            {
                cloudTimer1 = 0;
                cloudX1 = Math.abs(rng.nextInt() % 176);
            }

            GameData.drawAction(appGraphics, 71, 0, cloudX2 - TileMap.scrollX, (cloudTimer2 += scrollSpeed + scrollSpeed), 0);
            if (cloudTimer2 > 400)
            {
                cloudTimer2 = 0;
                cloudX2 = Math.abs(rng.nextInt() % 176);
            }
        }

        drawSprites(appGraphics, 2);

        int dX = (player.stats[1] - TileMap.scrollX);
        int dY = (player.stats[2] - TileMap.scrollY);

        drawBullets(appGraphics);
        player.render(appGraphics, dX, dY);

        paintHud(appGraphics);
        paintMessage(appGraphics);
    }

    public final void paintMessage(Graphics appGraphics)
    {
        // The white flash covers everything drawn so far.
        if (flashTimer > 4 && blinkTimer % 3 == 0)
        {
            appGraphics.setColor(16777215);
            appGraphics.setClip(0, 0, 176, 320);
            appGraphics.fillRect(0, 0, 176, 320);
        }
        switch (messageState)
        {
            case 0:
                return;
            case 1:
                appGraphics.setColor(527881);
                appGraphics.setClip(0, 0, 176, 320);
                // ARGB 0xAA000000, black at alpha 170 of 255, dims the scene behind the text box.
                fillAlphaRect(2, 28, 172, 104, appGraphics, -1442840576);
                appGraphics.setColor(12239023);
                appGraphics.drawRect(2, 28, 172, 104);
                appGraphics.setColor(2041889);
                appGraphics.drawRect(4, 30, 168, 100);
                // Splits the stage's dialogue, stageTexts[5 + stageIndex], only once per stage
                // because helpReady stays set until releasePages.
                paginate(GameData.stageTexts[5 + stageIndex], new int[]{0, 55, 30, 120, 110});
                // A page shorter than four characters makes substring throw, and the catch then
                // keeps the previous pilotIndex.
                try
                {
                    // pages spoken by the pilot show the player's avatar
                    if (((String) helpLines.elementAt(helpPage)).substring(0, 4).equals("飞行员:"))
                    {
                        pilotIndex = player.stats[0];
                    }
                    else
                    {
                        pilotIndex = 3;
                    }
                }
                catch (Exception e)
                {
                }
                // Each page cycle is 35 ticks: for the first 10 the portrait slides from x 160
                // (176 − 4²) to 7 (176 − 13²), then rests at 5; text appears from tick 11.
                if (frameCounter % 35 < 10)
                {
                    drawAvatar(appGraphics, pilotIndex, 176 - (frameCounter % 35 + 4) * (frameCounter % 35 + 4), 30);
                }
                else
                {
                    drawAvatar(appGraphics, pilotIndex, 5, 30);
                }
                if (frameCounter % 35 > 10)
                {
                    drawPage(appGraphics, new int[]{0, 55, 30, 120, 130}, 16777215, 16777215, false);
                }
                // At tick 35 frameCounter restarts and the next page is shown; pageKey clamps at
                // the last page, which stays until messageEvents changes messageState.
                if (frameCounter % 35 == 0)
                {
                    frameCounter = 0;
                    pageKey(-2);
                    return;
                }
                break;
            case 2:
                if (frameCounter % 3 != 0)
                {
                    // The warning image is shown on two of every three ticks.
                    appGraphics.drawImage(warningImage, 88, 160, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
        }
    }

    public final void paintHud(Graphics appGraphics)
    {
        appGraphics.drawImage(hpFrameImage, 0, 0, 0);
        appGraphics.drawImage(planeImage, 7, 2, 0);
        // HP bar width out of 59 px: 15 of 30 HP gives 29 px. At 12 px or less the fill blinks.
        int hpWidth = player.stats[15] * 59 / player.stats[16];
        appGraphics.setClip(22, 9, hpWidth, 320);
        if (hpWidth <= 12)
        {
            if (frameCounter % 2 == 0)
            {
                appGraphics.drawImage(hpFillImage, 22, 9, 0);
            }
        }
        else
        {
            appGraphics.drawImage(hpFillImage, 22, 9, 0);
        }
        // Charge bar width out of 42 px, stats[26] over player.holdTicks; it blinks when full.
        appGraphics.setClip(22, 0, player.stats[26] * 42 / player.holdTicks, 320);
        if (player.stats[26] == player.holdTicks)
        {
            if (frameCounter % 2 == 0)
            {
                appGraphics.drawImage(chargeBarImage, 22, 14, 0);
            }
        }
        else
        {
            appGraphics.drawImage(chargeBarImage, 22, 14, 0);
        }
        // The weapon icon alternates between two images every tick.
        appGraphics.setClip(126, 290, weaponImage1.getWidth(), weaponImage1.getHeight());
        if (frameCounter % 2 == 0)
        {
            appGraphics.drawImage(weaponImage1, 126, 290, 0);
        }
        else
        {
            appGraphics.drawImage(weaponImage2, 126, 290, 0);
        }
        // Score right-aligned to x 176.
        drawNumber(appGraphics, new StringBuffer().append("").append(player.stats[22]).toString(), new int[]{0, 76, 309, 100, 8}, 0, 0);
        appGraphics.setClip(0, 0, 176, 320);
        appGraphics.drawImage(supportIcon, 0, 310, 0);
        // "x" followed by stats[17], beside supportIcon.
        drawNumber(appGraphics, new StringBuffer().append("x").append(player.stats[17]).toString(), new int[]{0, 12, 309, 15, 8}, 0, 0);
        appGraphics.setClip(0, 0, 176, 320);
        // Difficulty and stage, such as "2-3" for the third stage at difficulty 2.
        drawNumber(appGraphics, new StringBuffer().append(difficulty).append("-").append(stageIndex + 1).toString(), new int[]{0, 74, 309, 30, 8}, 0, 0);
    }

    public final void hideNotify()
    {
        // Music stops when the canvas is hidden during play or the stage intro.
        if (screenState == 2 && (subState == 1 || subState == 2))
        {
            MusicPlayer.stop();
        }
    }

    public final void showNotify()
    {
        if (screenState == 2 && subState == 1 || subState == 2)
        {
            sound.play(1);
        }
        // Coming back during play opens the pause screen, which stops the music until the player
        // resumes.
        if (screenState == 2 && subState == 1)
        {
            pauseGame();
        }
        // Every key mask starts clear after the canvas returns.
        resetKeys();
    }

    public static final void fillArea(int x, int y, int width, int height, Graphics g, int color)
    {
        // The clip stays set to the filled rectangle afterwards.
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static final Image loadImage(String path)
    {
        Image image = null;
        try
        {
            // Appends ".png"; on any failure the error is printed and null is returned.
            image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
            System.out.println(new StringBuffer().append(path).append(".png").toString());
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append(e).append("  error in   image creat ").append(path)
                    .append(".png").toString());
        }
        return image;
    }

    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor)
    {
        // Four copies offset by one pixel in outlineColor form the outline, and the text in color
        // goes on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // fills a rectangle with an ARGB color through the Nokia API
    public static final void fillAlphaRect(int x, int y, int width, int height, Graphics g, int argb)
    {
        int[] xPoints = {x, x + width, x + width, x};
        int[] yPoints = {y, y, y + height, y + height};
        // The four corners make a polygon, since DirectGraphics fills polygons with an ARGB
        // colour.
        DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
    }

    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY,
            int anchor, int transform)
    {
        // Clip to the destination rectangle, then draw the whole image shifted so the source
        // region lands inside it. Example: region (10, 20) of 30x40 drawn to (100, 50) clips (100,
        // 50, 30, 40) and draws the image at (90, 30).
        if (transform == 0)
        {
            g.setClip(destX, destY, width, height);
            g.drawImage(image, destX - srcX, destY - srcY, anchor);
            // Each of the six paths resets the clip to the full 176x320 buffer.
            g.setClip(0, 0, 176, 320);
            return;
        }
        if (transform == 1)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            // Quarter turns swap width and height in the clip; the offsets locate the source
            // region inside the rotated image.
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - srcY, destY - (image.getWidth() - srcX - width), anchor, 90);
            g.setClip(0, 0, 176, 320);
            return;
        }
        if (transform == 2)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(destX, destY, width, height);
            directGraphics.drawImage(image, destX - (image.getWidth() - srcX - width), destY - (image.getHeight() - srcY - height), anchor,
                    180);
            g.setClip(0, 0, 176, 320);
            return;
        }
        if (transform == 3)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - (image.getHeight() - srcY - height), destY - srcX, anchor, 270);
            g.setClip(0, 0, 176, 320);
            return;
        }
        if (transform == 4)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(destX, destY, width, height);
            // 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL.
            directGraphics.drawImage(image, destX - (image.getWidth() - srcX - width), destY - srcY, anchor, 8192);
            g.setClip(0, 0, 176, 320);
            return;
        }
        // Codes above 5 draw nothing.
        if (transform == 5)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(destX, destY, width, height);
            directGraphics.drawImage(image, destX - srcX, destY - (image.getHeight() - srcY - height), anchor, 16384);
            g.setClip(0, 0, 176, 320);
        }
    }

    // draws text wrapped to the box width; '#' forces a line break
    public final void drawWrappedText(Graphics g, String text, int[] box, int color, int outlineColor, boolean outlined)
    {
        int start = 0;
        int end = 0;
        int height = currentFont.getHeight();
        int left = box[1];
        int width = box[3];
        int top = box[2];
        int textX = left + 2;
        // box holds x, y, width and height in elements 1 to 4; lines past the box height are cut
        // off by the clip.
        g.setClip(box[1], box[2], box[3], box[4]);
        g.setFont(currentFont);
        g.setColor(color);
        boolean done = false;
        boolean lineBreak = false;
        int line = 0;
        while (!done)
        {
            // Grows the line one character at a time while it is narrower than width − 4; the
            // character that crosses the limit is given back below.
            while (currentFont.stringWidth(text.substring(start, end)) < width - 4)
            {
                end++;
                if (end > text.length())
                {
                    done = true;
                    break;
                }
                // A '#' ends the line early; it is skipped rather than drawn.
                if (end < text.length() && text.charAt(end) == '#')
                {
                    lineBreak = true;
                    break;
                }
            }
            if (!lineBreak)
            {
                // Example: in a 160-wide box the line stops at the first prefix 156 px or wider
                // and drops its last character, so each line is under 156 px. At the end of the
                // text the step back leaves end at the text length.
                end--;
            }
            if (outlined)
            {
                drawOutlinedString(g, text.substring(start, end), textX, top + line * height + 2, color, outlineColor, 0);
            }
            else
            {
                // Each line sits one font height below the last, 2 px below the box top and 2 px
                // in from its left.
                g.drawString(text.substring(start, end), textX, top + line * height + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (lineBreak)
            {
                end++;
            }
            start = end;
            line++;
            lineBreak = false;
        }
    }

    public final void loadMapTiles()
    {
        // The pack concatenates the sheets with boundaries in GameData.resOffsets; every sheet is
        // read in order so the stream stays aligned, including those the stage skips.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/mapdata.spg"));
        sheetImages = new Image[GameData.resOffsets.length - 1];
        if (regionImages == null)
        {
            // One image per Midlet.resources row, cut below from the sheets this stage loads.
            regionImages = new Image[Midlet.resources.length];
        }
        try
        {
            for (int i = 0; i < sheetImages.length; i++)
            {
                byte[] data = new byte[GameData.resOffsets[i + 1] - GameData.resOffsets[i]];
                for (int j = 0; j < data.length; j++)
                {
                    data[j] = stream.readByte();
                }
                // Only sheets listed in stageResources for this stage are decoded.
                boolean needed = false;
                for (int j = 0; j < GameData.stageResources[stageIndex].length; j++)
                {
                    if (GameData.stageResources[stageIndex][j] == i)
                    {
                        needed = true;
                        break;
                    }
                }
                if (needed && sheetImages[i] == null)
                {
                    System.out.println(new StringBuffer().append("**********").append(i).toString());
                    sheetImages[i] = Image.createImage(data, 0, data.length);
                }
                for (int j = 0; j < regionImages.length; j++)
                {
                    // Resource rows whose column 0 matches this sheet's id in resIds are cut from
                    // it: columns 1 to 4 give the rectangle and optional column 5 the transform.
                    if (Midlet.resources[j][0] == GameData.resIds[i])
                    {
                        // Transform codes 1 to 5 are those of drawRegion, as MIDP Sprite
                        // transforms.
                        if (sheetImages[i] != null && regionImages[j] == null)
                        {
                            int transform = Midlet.resources[j].length > 5 ? new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
                                    Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR,
                                    Sprite.TRANS_MIRROR_ROT180}[Midlet.resources[j][5]] : Sprite.TRANS_NONE;
                            regionImages[j] = Image.createImage(sheetImages[i], Midlet.resources[j][1], Midlet.resources[j][2], Midlet.resources[j][3], Midlet.resources[j][4], transform);
                        }
                        // Each matching row counts toward loadedCount, cut or not, and requests a
                        // paint that serviceRepaints runs at once, so the loading screen advances
                        // while this method holds the game thread.
                        loadedCount++;
                        repaint();
                    }
                    serviceRepaints();
                }
            }
        }
        catch (IOException e)
        {
            // On a read error the sheets and regions made so far stay and the method returns
            // early; the stream is closed either way.
            System.out.println("loadAllRes error");
            return;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    // returns {action, cursor}: action -1 confirm, -2 back, 0 otherwise
    public final int[] moveCursor(int count, int columns, int keyCode)
    {
        int action = 0;
        switch (keyCode)
        {
            case -7:
                action = -2;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                action = -1;
                break;
            // Right and 6 step forward and wrap; left and 4 step back and wrap, whatever the
            // column count.
            case -4:
            case KEY_NUM6:
                cursorIndex++;
                if (cursorIndex >= count)
                {
                    cursorIndex = 0;
                }
                break;
            case -3:
            case KEY_NUM4:
                cursorIndex--;
                if (cursorIndex < 0)
                {
                    cursorIndex = count - 1;
                }
                break;
            case -2:
            case KEY_NUM8:
                // With one column, down and up repeat right and left.
                if (columns == 1)
                {
                    cursorIndex++;
                    if (cursorIndex >= count)
                    {
                        cursorIndex = 0;
                    }
                    break;
                }
                // With two columns, down moves two and wraps to the top of the same column: count
                // 5 from 3 gives 5, wrapped to 1.
                if (columns == 2)
                {
                    cursorIndex += 2;
                    if (cursorIndex >= count)
                    {
                        cursorIndex = 0 + cursorIndex % 2;
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if (columns == 1)
                {
                    cursorIndex--;
                    if (cursorIndex < 0)
                    {
                        cursorIndex = count - 1;
                    }
                    break;
                }
                if (columns == 2)
                {
                    // Up by two wraps to the bottom: with count 6, 1 goes to 5; with count 5, 0
                    // goes to 4 and 1 goes to 3.
                    cursorIndex -= 2;
                    if (cursorIndex < 0)
                    {
                        if (count % 2 == 0)
                        {
                            cursorIndex = count - 1 + cursorIndex / 2;
                            break;
                        }
                        cursorIndex = count - 1 + cursorIndex % 2;
                    }
                }
                break;
            default:
                break;
        }
        // cursorIndex is shared, so callers seed it with their own index before the first call.
        return new int[]{action, cursorIndex};
    }

    public final void paginate(String text, int[] box)
    {
        // Splits only while helpReady is false, so a new text needs releasePages first; the page
        // resets to 0 on each split.
        if (!helpReady)
        {
            helpLines = new Vector();
            helpPage = 0;
            splitPages(text, box);
            helpPageTotal = helpLines.size();
            helpReady = true;
        }
    }

    public final void pageKey(int keyCode)
    {
        switch (keyCode)
        {
            // Right and down go to the next page, left and up to the previous, clamped to the
            // first and last.
            case -4:
            case KEY_NUM6:
                helpPage++;
                if (helpPage >= helpPageTotal)
                {
                    helpPage = helpPageTotal - 1;
                }
                break;
            case -3:
            case KEY_NUM4:
                helpPage--;
                if (helpPage < 0)
                {
                    helpPage = 0;
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                helpPage++;
                if (helpPage >= helpPageTotal)
                {
                    helpPage = helpPageTotal - 1;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                helpPage--;
                if (helpPage < 0)
                {
                    helpPage = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void drawPage(Graphics g, int[] box, int color, int outlineColor, boolean outlined)
    {
        // Needs paginate to have run, since helpLines must hold the page.
        drawWrappedText(g, (String) helpLines.elementAt(helpPage), box, color, outlineColor, outlined);
    }

    public final void releasePages()
    {
        helpReady = false;
        helpLines = null;
    }

    // splits text into pages that fit the box; '#' forces a page break
    public final void splitPages(String text, int[] box)
    {
        int start = 0;
        int end = 0;
        int height = currentFont.getHeight();
        int width = box[3];
        int boxHeight = box[4];
        boolean done = false;
        boolean pageBreak = false;
        while (!done)
        {
            // The limit is the total text width one page can hold: lines = (boxHeight − 2 ×
            // (boxHeight / fontHeight)) / fontHeight, times width − 4. With a 16 px font and the
            // help box 160 wide and 150 high: 150 / 16 = 9, (150 − 18) / 16 = 8 lines, 8 × 156 =
            // 1248 px per page.
            while (currentFont.stringWidth(text.substring(start, end)) < (boxHeight - boxHeight / height * 2) / height * (width - 4))
            {
                end++;
                if (end > text.length())
                {
                    done = true;
                    break;
                }
                // '#' forces a page break and belongs to neither page.
                if (end < text.length() && text.charAt(end) == '#')
                {
                    pageBreak = true;
                    break;
                }
            }
            if (!pageBreak)
            {
                end--;
            }
            // At least one page is always added, so helpPageTotal is never 0.
            helpLines.addElement(text.substring(start, end));
            if (pageBreak)
            {
                end++;
            }
            start = end;
            pageBreak = false;
        }
    }

    public final void saveUnlocks()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planehero", false);
        }
        catch (Exception ex)
        {
        }
        if (recordStore == null)
        {
            try
            {
                recordStore = RecordStore.openRecordStore("planehero", true);
                // A new store gets a placeholder record 1, which setRecord below overwrites.
                recordStore.addRecord(new byte[]{0}, 0, 1);
            }
            catch (RecordStoreFullException recordstorefullexception)
            {
            }
            catch (RecordStoreNotFoundException recordstorenotfoundexception)
            {
            }
            catch (RecordStoreException recordstoreexception)
            {
            }
        }
        try
        {
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dest);
            try
            {
                // Three ints, the unlock column of each plane in row order.
                dos.writeInt(planeStats[0][27]);
                dos.writeInt(planeStats[1][27]);
                dos.writeInt(planeStats[2][27]);
            }
            catch (IOException e)
            {
            }
            dos.close();
            byte dataArray[] = dest.toByteArray();
            recordStore.setRecord(1, dataArray, 0, dataArray.length);
            recordStore.closeRecordStore();
            dest.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public final void loadUnlocks()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planehero", false);
        }
        catch (RecordStoreFullException recordstorefullexception)
        {
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch (RecordStoreException recordstoreexception)
        {
        }
        // Without a store the flags keep their defaults, plane 0 only.
        if (recordStore == null)
        {
            return;
        }
        try
        {
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Read in the order saveUnlocks wrote them.
            planeStats[0][27] = dis.readInt();
            planeStats[1][27] = dis.readInt();
            planeStats[2][27] = dis.readInt();
            dis.close();
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void saveProgress()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planelevel", false);
        }
        catch (Exception ex)
        {
        }
        if (recordStore == null)
        {
            try
            {
                recordStore = RecordStore.openRecordStore("planelevel", true);
                // A new store gets a placeholder record 1, which setRecord below overwrites.
                recordStore.addRecord(new byte[]{0}, 0, 1);
            }
            catch (RecordStoreFullException recordstorefullexception)
            {
            }
            catch (RecordStoreNotFoundException recordstorenotfoundexception)
            {
            }
            catch (RecordStoreException recordstoreexception)
            {
            }
        }
        try
        {
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dest);
            try
            {
                // Two bytes, difficulty then stage; loadProgress reads them as signed bytes, so
                // values must stay at or below 127 to read back unchanged.
                dos.writeByte(difficulty);
                dos.writeByte(stageIndex);
            }
            catch (IOException e)
            {
            }
            dos.close();
            byte dataArray[] = dest.toByteArray();
            recordStore.setRecord(1, dataArray, 0, dataArray.length);
            recordStore.closeRecordStore();
            dest.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public final void loadProgress()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planelevel", false);
        }
        catch (RecordStoreFullException recordstorefullexception)
        {
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch (RecordStoreException recordstoreexception)
        {
        }
        if (recordStore == null)
        {
            return;
        }
        try
        {
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Read back in the order saveProgress wrote them.
            difficulty = dis.readByte();
            stageIndex = dis.readByte();
            dis.close();
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void checkSave()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("planelevel", false);
        }
        catch (RecordStoreFullException recordstorefullexception)
        {
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch (RecordStoreException recordstoreexception)
        {
        }
        if (recordStore == null)
        {
            hasSave = false;
            return;
        }
        // Only the store's existence is checked, not its contents.
        hasSave = true;
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception)
        {
        }
    }

    public final void loadUiImages()
    {
        // Loaded once; later calls keep the existing array until releaseUiImages drops it.
        if (uiImages == null)
        {
            uiImages = new Image[uiPaths.length];
            for (int i = 0; i < uiImages.length; i++)
            {
                uiImages[i] = loadImage(uiPaths[i]);
            }
        }
    }

    public final void releaseUiImages()
    {
        if (uiImages != null)
        {
            for (int i = 0; i < uiImages.length; i++)
            {
                if (uiImages[i] != null)
                {
                    uiImages[i] = null;
                }
            }
            // Dropping the array lets the next loadUiImages reload every image.
            uiImages = null;
        }
    }

    // draws one frame of an animation and returns the next frame index
    public final int drawAnimation(Graphics g, int group, int anim, int frame, int x, int y)
    {
        int length = spriteFrames[group][anim].length;
        // Each part is a triple; a frame holding a single value draws that def with no offset.
        int parts = spriteFrames[group][anim][frame].length / 3;
        if (parts == 0)
        {
            parts = 1;
        }
        for (int i = 0; i < parts; i++)
        {
            short offsetY;
            short offsetX;
            if (spriteFrames[group][anim][frame].length == 1)
            {
                offsetY = 0;
                offsetX = 0;
            }
            else
            {
                offsetX = spriteFrames[group][anim][frame][i * 3 + 1];
                offsetY = spriteFrames[group][anim][frame][i * 3 + 2];
            }
            short def = spriteFrames[group][anim][frame][i * 3];
            short transform = 0;
            if (spriteDefs[def].length > 5)
            {
                transform = spriteDefs[def][5];
            }
            // Each part is centred on (x + offsetX, y + offsetY) by subtracting half its width and
            // height.
            drawRegion(g, uiImages[spriteDefs[def][0]], spriteDefs[def][1], spriteDefs[def][2], spriteDefs[def][3], spriteDefs[def][4], x + offsetX - spriteDefs[def][3] / 2,
                    y + offsetY - spriteDefs[def][4] / 2, Graphics.TOP | Graphics.LEFT, transform);
        }
        // Returns the following frame, wrapping after the last: a three-frame animation returns 1,
        // 2, 0 for frames 0, 1, 2. frame must be below the animation's length.
        if (frame >= length - 1)
        {
            frame = 0;
        }
        else
        {
            frame++;
        }
        return frame;
    }

    // draws digits from the number strip, right aligned in the box
    public static final void drawNumber(Graphics g, String text, int[] box, int color, int align)
    {
        int right = 0;
        int top = 0;
        switch (align)
        {
            // Align 0 ends the text at the box's right edge on its top, 1 ends it at the right
            // edge on the box's bottom, 2 ends it (length + 1) × 8 px past the box's left edge.
            case 0:
                right = box[1] + box[3];
                top = box[2];
                break;
            case 1:
                right = box[1] + box[3];
                top = box[2] + box[4] - 8;
                break;
            case 2:
                right = box[1] + (text.length() + 1) * 8;
                top = box[2] + box[4] - 8;
                break;
            default:
                break;
        }
        for (int i = text.length() - 1; i >= 0; i--)
        {
                int glyph;
            switch (text.charAt(i))
            {
                case ' ':
                    // A space leaves an 8 px gap.
                    continue;
                case '-':
                    glyph = 11;
                    break;
                case 'x':
                    glyph = 10;
                    break;
                default:
                    // Any other character is treated as a digit by subtracting '0'.
                    glyph = text.charAt(i) - 48;
                    break;
            }
            // Example: "120" ending at 176 places '0' at 169, '2' at 161 and '1' at 153.
            int charX = right - (text.length() - i) * 8 + 1;
            g.setClip(charX, top, 8, 8);
            // The clip shows one 8x8 cell; the strip is shifted left by glyph × 8 so that glyph
            // falls in it.
            g.drawImage(digitImage, charX - glyph * 8, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 320);
    }

    // draws letters from the font strip; '_' is the last glyph
    public final void drawLetters(Graphics g, String text, int[] box, int align)
    {
        int right = 0;
        int top = 0;
        switch (align)
        {
            case 0:
                right = box[1] + box[3];
                top = box[2];
                break;
            case 1:
                right = box[1] + box[3];
                top = box[2] + box[4] - 11;
                break;
            case 2:
                right = box[1] + (text.length() + 1) * 17;
                top = box[2] + box[4] - 11;
                break;
            default:
                break;
        }
        for (int i = text.length() - 1; i >= 0; i--)
        {
            // 'A' maps to glyph 0 and 'Z' to 25; '_' is code 95, so 95 − 65 = 30, which is moved
            // to 26.
            int glyph = text.charAt(i) - 65;
            if (glyph == 30)
            {
                glyph = 26;
            }
            // Glyphs are 17 px wide and right-aligned the same way as in drawNumber.
            int charX = right - (text.length() - i) * 17 + 1;
            g.setClip(charX, top, 17, 11);
            g.drawImage(fontImage, charX - glyph * 17, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 320);
    }

    public static final int sinValue(int angle)
    {
        // angle must be 0 to 90, the table's range.
        return sinTable[angle];
    }

    public static final int cosValue(int angle)
    {
        // cos a = sin(90 − a), read from the other end: cosValue(0) is 1048576 and cosValue(90) is
        // 0.
        return sinTable[sinTable.length - 1 - angle];
    }

    // looks up the angle whose tangent matches the fixed point ratio
    public static final int atanDegrees(int ratio)
    {
        // Searching from the top, the first pair that brackets the ratio gives the angle: 1048576
        // lies between 1048575 and 1085832 and returns 45.
        for (int i = angleBounds.length - 2; i >= 0; i--)
        {
            if (angleBounds[i] <= ratio && ratio <= angleBounds[i + 1])
            {
                return i;
            }
        }
        // Only a negative ratio falls through to 90.
        return 90;
    }

    public static final void readLevelData()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/leveldata.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Layout: one byte stage count; per stage a short object count; per object a byte
            // field count and that many shorts.
            levelData = new short[stream.read()][][];
            System.out.println(new StringBuffer().append("a=").append(levelData.length).toString());
            for (int i = 0; i < levelData.length; i++)
            {
                levelData[i] = new short[stream.readShort()][];
                System.out.println(new StringBuffer().append("b=").append(levelData[i].length).toString());
                for (int j = 0; j < levelData[i].length; j++)
                {
                    levelData[i][j] = new short[stream.read()];
                    System.out.println(new StringBuffer().append("c=").append(levelData[i][j].length).toString());
                    for (int k = 0; k < levelData[i][j].length; k++)
                    {
                        levelData[i][j][k] = stream.readShort();
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            // Any failure is swallowed, leaving levelData null or partly filled; a stream that
            // ends early makes read return -1 and the array allocation throw.
            return;
        }
    }

    public static final void readPlayTime()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/playtime.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Byte counts at each level and byte values; read returns 0 to 255 and the cast keeps
            // the low 8 bits, so values above 127 come out negative.
            GameData.playTimes = new byte[stream.read()][][];
            for (int i = 0; i < GameData.playTimes.length; i++)
            {
                GameData.playTimes[i] = new byte[stream.read()][];
                for (int j = 0; j < GameData.playTimes[i].length; j++)
                {
                    GameData.playTimes[i][j] = new byte[stream.read()];
                    for (int k = 0; k < GameData.playTimes[i][j].length; k++)
                    {
                        GameData.playTimes[i][j][k] = (byte) stream.read();
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final void readActionList()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/actionlist.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Same layout and byte handling as readPlayTime.
            GameData.actionLists = new byte[stream.read()][][];
            for (int i = 0; i < GameData.actionLists.length; i++)
            {
                GameData.actionLists[i] = new byte[stream.read()][];
                for (int j = 0; j < GameData.actionLists[i].length; j++)
                {
                    GameData.actionLists[i][j] = new byte[stream.read()];
                    for (int k = 0; k < GameData.actionLists[i][j].length; k++)
                    {
                        GameData.actionLists[i][j][k] = (byte) stream.read();
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final void readPaths()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/path.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Same layout and byte handling as readPlayTime.
            GameData.npcPaths = new byte[stream.read()][][];
            for (int i = 0; i < GameData.npcPaths.length; i++)
            {
                GameData.npcPaths[i] = new byte[stream.read()][];
                for (int j = 0; j < GameData.npcPaths[i].length; j++)
                {
                    GameData.npcPaths[i][j] = new byte[stream.read()];
                    for (int k = 0; k < GameData.npcPaths[i][j].length; k++)
                    {
                        GameData.npcPaths[i][j][k] = (byte) stream.read();
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final void readAmmo()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/ammo.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Byte counts at each level, short values at the bottom.
            GameData.ammo = new short[stream.read()][][];
            for (int i = 0; i < GameData.ammo.length; i++)
            {
                GameData.ammo[i] = new short[stream.read()][];
                for (int j = 0; j < GameData.ammo[i].length; j++)
                {
                    GameData.ammo[i][j] = new short[stream.read()];
                    for (int k = 0; k < GameData.ammo[i][j].length; k++)
                    {
                        GameData.ammo[i][j][k] = stream.readShort();
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            System.out.println("readAmmoError");
            return;
        }
    }

    public static final void readNpcItemIndex()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/npcitemindex.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // A short outer count, then per entry a byte count and that many shorts.
            GameData.npcItemIndex = new short[stream.readShort()][];
            for (int i = 0; i < GameData.npcItemIndex.length; i++)
            {
                GameData.npcItemIndex[i] = new short[stream.read()];
                for (int j = 0; j < GameData.npcItemIndex[i].length; j++)
                {
                    GameData.npcItemIndex[i][j] = stream.readShort();
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            System.out.println("readAmmoError");
            return;
        }
    }

    public static final void readNpcItems()
    {
        try
        {
            InputStream resourceAsStream = PlaneCanvas.class.getResourceAsStream("/res/npcitem.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Four levels of byte counts with short values at the bottom.
            GameData.npcItems = new short[stream.read()][][][];
            for (int i = 0; i < GameData.npcItems.length; i++)
            {
                GameData.npcItems[i] = new short[stream.read()][][];
                for (int j = 0; j < GameData.npcItems[i].length; j++)
                {
                    GameData.npcItems[i][j] = new short[stream.read()][];
                    for (int k = 0; k < GameData.npcItems[i][j].length; k++)
                    {
                        GameData.npcItems[i][j][k] = new short[stream.read()];
                        for (int m = 0; m < GameData.npcItems[i][j][k].length; m++)
                        {
                            GameData.npcItems[i][j][k][m] = stream.readShort();
                        }
                    }
                }
            }
            resourceAsStream.close();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void showDialog(int type)
    {
        dialogType = type;
        dialogCursor = 0;
        // The dialog background is reloaded every time and freed by releaseDialogImage.
        uiImage = loadImage("/res/ui1");
        if (screenState == 2)
        {
            // In play the player's plane icon marks the command-menu cursor.
            planeDisplayImage = loadImage(new StringBuffer().append("/res/plane").append(player.stats[0] + 1).toString());
        }
        switch (dialogType)
        {
            case 0:
                subState = 10;
                return;
            case 1:
                subState = 10;
                return;
            case 2:
                subState = 10;
                // The command menu seeds the shared cursor from dialogCursor, just reset to 0. The
                // screen left behind is not recorded; dialogKey sets the next subState itself.
                cursorIndex = dialogCursor;
                return;
            case 3:
                subState = 10;
                break;
            default:
                break;
        }
    }

    public final void releaseDialogImage()
    {
        uiImage = null;
    }

    public final void dialogKey(int keyCode)
    {
        switch (dialogType)
        {
            case 0:
                // Left soft sends the unlock message; any other key returns to plane select.
                if (keyCode == -6)
                {
                    if (sendSms(smsTexts[0], smsCounts[0]))
                    {
                        subState = 8;
                        // Success unlocks the plane in memory and starts the countdown;
                        // updatePlaneSelect then writes it with saveUnlocks.
                        planeStats[planeType][27] = 1;
                        countdown = 0;
                        return;
                    }
                    subState = 8;
                    return;
                }
                subState = 8;
                return;
            case 1:
                // Left soft sends the revive message; a failed send stays in the dialog.
                if (keyCode == -6)
                {
                    if (sendSms(smsTexts[1], smsCounts[1]))
                    {
                        subState = 1;
                        // A successful revive restores stats 15 and 13 from their maximums, sets
                        // state 1 and clears stats[25]. Keys are cleared so nothing held carries
                        // over.
                        player.stats[15] = player.stats[16];
                        player.stats[13] = player.stats[14];
                        player.stats[3] = 1;
                        player.stats[25] = 0;
                        resetKeys();
                        releaseDialogImage();
                        return;
                    }
                    break;
                }
                // Right soft ends the run as failed, which leads to name entry or the menu.
                if (lastKey == -7)
                {
                    endLevel(false);
                    releaseDialogImage();
                    return;
                }
                break;
            case 2:
            {
                // moveCursor treats left soft, select and 5 as confirm and right soft as back.
                int[] result = moveCursor(commandItems.length, 1, keyCode);
                dialogCursor = result[1];
                if (result[0] == -1)
                {
                    switch (dialogCursor)
                    {
                        case 0:
                            // Each command sends its own message and applies its effect only when
                            // sendSms returns true; play resumes either way.
                            if (sendSms(smsTexts[2], smsCounts[2]))
                            {
                                // Skipping the stage counts as a clear.
                                endLevel(true);
                                break;
                            }
                            subState = 1;
                            releaseDialogImage();
                            break;
                        case 1:
                            if (sendSms(smsTexts[3], smsCounts[3]))
                            {
                                // The repair passes -20000 to player.takeDamage.
                                player.takeDamage(-20000);
                                subState = 1;
                                break;
                            }
                            subState = 1;
                            releaseDialogImage();
                            break;
                        case 2:
                            if (sendSms(smsTexts[4], smsCounts[4]))
                            {
                                // Ten single steps of adjustFirepower.
                                for (int i = 0; i < 10; i++)
                                    player.adjustFirepower(1);
                                subState = 1;
                                break;
                            }
                            subState = 1;
                            releaseDialogImage();
                            break;
                        case 3:
                            if (sendSms(smsTexts[5], smsCounts[5]))
                            {
                                // Three recharges.
                                for (int i = 0; i < 3; i++)
                                    player.recharge();
                                subState = 1;
                                break;
                            }
                            subState = 1;
                            releaseDialogImage();
                            break;
                        default:
                            break;
                    }
                    // The dialog image is freed after any confirmed choice.
                    releaseDialogImage();
                    return;
                }
                if (result[0] == -2)
                {
                    subState = 1;
                    releaseDialogImage();
                    return;
                }
                break;
            }
            case 3:
                if (keyCode == -6)
                {
                    // Success loads the saved difficulty and stage and goes to plane select; a
                    // failed send returns to the main menu.
                    if (sendSms(smsTexts[6], smsCounts[6]))
                    {
                        restoreProgress();
                        showPlaneSelect();
                        return;
                    }
                    subState = -1;
                    return;
                }
                if (lastKey == -7)
                {
                    subState = -1;
                }
                break;
            default:
                break;
        }
    }

    public final void paintDialog(Graphics appGraphics, Graphics screenGraphics)
    {
        screenGraphics.drawImage(uiImage, 0, 0, 0);
        appGraphics.drawImage(uiImage, -32, 0, 0);
        // Soft-key labels: confirm on the left, back on the right.
        drawOutlinedString(appGraphics, "确认", 4, 316, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedString(appGraphics, "返回", 172, 316, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
        switch (dialogType)
        {
            case 0:
                appGraphics.setColor(16777215);
                drawOutlinedString(appGraphics, "友情提示", 88, 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                appGraphics.setFont(Actor.DEFAULT_FONT);
                drawWrappedText(appGraphics, dialogTexts[0], new int[]{0, 2, 40, 170, 180}, 7470406, 7470406, false);
                return;
            case 1:
                appGraphics.setColor(16777215);
                drawOutlinedString(appGraphics, "友情提示", 88, 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                appGraphics.setFont(Actor.DEFAULT_FONT);
                drawWrappedText(appGraphics, dialogTexts[1], new int[]{0, 2, 40, 170, 180}, 7470406, 7470406, false);
                return;
            case 2:
                drawOutlinedString(appGraphics, "指挥部", 88, 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                appGraphics.setFont(Actor.DEFAULT_FONT);
                // Rows 18 px apart from y 22; the selected one gets the plane icon at x 30 and a
                // frame.
                for (int i = 0; i < commandItems.length; i++)
                {
                    if (i == dialogCursor)
                    {
                        appGraphics.setColor(6419907);
                        appGraphics.drawImage(planeDisplayImage, 30, 22 + i * 18, 0);
                        appGraphics.drawRect(48, 22 + i * 18 - 2, 80, 20);
                    }
                    else
                    {
                        appGraphics.setColor(16777215);
                    }
                    appGraphics.drawString(commandItems[i], 88, 22 + i * 18, Graphics.TOP | Graphics.HCENTER);
                }
                // dialogTexts[2] to [5] describe the four commands in order.
                drawWrappedText(appGraphics, dialogTexts[2 + dialogCursor], new int[]{0, 2, 95, 170, 150}, 7470406, 7470406, false);
                return;
            case 3:
                appGraphics.setColor(16777215);
                drawOutlinedString(appGraphics, "友情提示", 88, 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                appGraphics.setFont(Actor.DEFAULT_FONT);
                drawWrappedText(appGraphics, dialogTexts[6], new int[]{0, 2, 40, 170, 180}, 7470406, 7470406, false);
                break;
            default:
                break;
        }
    }

    public final void loadConfig()
    {
        // /res/l1 layout: a UTF address, then int-counted lists of UTF message texts, int send
        // counts, UTF dialog texts, UTF about texts and UTF link texts, then a boolean.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/l1"));
        try
        {
            // The address is read first and passed through decodeNumber.
            smsNumber = decodeNumber(stream.readUTF());
            System.out.println(new StringBuffer().append("number=").append(smsNumber).toString());
            int contentCount = stream.readInt();
            smsTexts = new String[contentCount];
            System.out.println(new StringBuffer().append("contents len =").append(contentCount).toString());
            for (int i = 0; i < contentCount; i++)
            {
                smsTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("contents[").append(i).append("]=").append(smsTexts[i])
                        .toString());
            }
            int countCount = stream.readInt();
            smsCounts = new int[countCount];
            System.out.println(new StringBuffer().append("count len =").append(countCount).toString());
            for (int i = 0; i < countCount; i++)
            {
                smsCounts[i] = stream.readInt();
                System.out.println(new StringBuffer().append("count[").append(i).append("]=").append(smsCounts[i]).toString());
            }
            int textCount = stream.readInt();
            dialogTexts = new String[textCount];
            System.out.println(new StringBuffer().append("texts len =").append(textCount).toString());
            for (int i = 0; i < textCount; i++)
            {
                dialogTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(dialogTexts[i]).toString());
            }
            int aboutCount = stream.readInt();
            aboutTexts = new String[aboutCount];
            System.out.println(new StringBuffer().append("strAbout len =").append(aboutCount).toString());
            for (int i = 0; i < aboutCount; i++)
            {
                aboutTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutTexts[i])
                        .toString());
            }
            int urlCount = stream.readInt();
            urlTexts = new String[urlCount];
            System.out.println(new StringBuffer().append("strUrl len =").append(urlCount).toString());
            for (int i = 0; i < urlCount; i++)
            {
                urlTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("strUrl[").append(i).append("]=").append(urlTexts[i]).toString());
            }
            flagEnabled = stream.readBoolean();
            System.out.println(new StringBuffer().append("flag=").append(flagEnabled).toString());
            stream.close();
            return;
        }
        catch (Exception e)
        {
            // Reading stops at the first failure; arrays not yet reached stay null.
            e.printStackTrace();
            return;
        }
    }

    // the stored address is shifted by 7 per byte
    public final String decodeNumber(String encoded)
    {
        // getBytes and new String both use the platform's default encoding, so the shift works on
        // each byte of that encoding.
        byte[] bytes = encoded.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] -= 7;
        }
        return new String(bytes);
    }

    // sends the text message the given number of times
    public static final boolean sendSms(String text, int count)
    {
        try
        {
            String address = smsNumber;
            // Opens a message connection to smsNumber and builds one text message that every send
            // reuses.
            smsConnection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) smsConnection.newMessage("text");
            message.setPayloadText(text);
            // Called from key handlers, so the handler returns only after the sends finish or one
            // throws. An exception partway returns false even though earlier sends already went
            // out.
            for (int i = 0; i < count; i++)
            {
                smsConnection.send(message);
            }
            // true only when every send completed without an exception.
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
