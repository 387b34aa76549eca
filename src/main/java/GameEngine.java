import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    GameState game;
    byte nextScreen = 102;
    byte screen = 102;
    boolean initialized;
    final byte[] tileFlags = LevelTables.tileFlags;
    final byte[] tileKinds = LevelTables.tileKinds;
    final short[] tileOffsets = LevelTables.tileOffsets;
    final byte[] tileWidths = LevelTables.tileWidths;
    final byte[] tileHeights = LevelTables.tileHeights;
    final byte[] tileFrames = LevelTables.tileFrames;

    boolean soundEnabled = true;
    boolean vibrationEnabled = true;
    boolean fullRedraw;

    String message = "";
    String separator = " ";
    byte menuIndex;
    Image backBuffer;
    Graphics backGraphics;
    Image overlayImage;
    Graphics overlayGraphics;
    /**
     * Font.getFont(64, 1, 8) is a proportional, bold, small MIDP font. Both fonts start out the
     * same.
     */
    Font titleFont = Font.getFont(64, 1, 8);
    Font textFont = Font.getFont(64, 1, 8);
    final StringBuffer textBuffer = new StringBuffer(300);
    String title;
    String[] texts = new String[98];
    byte textCount;
    String priceText = "88.50 \u0440\u0443\u0431";

    byte[][] menuItems = {
        {20, 1, 4, 6},
        {2, 0, 21},
        {21, 22},
        {14, 16, 17},
        {23, 24, 25, 26, 27, 28},
        {7, 8, 9, 10, 4, 12, 13},
        {0, 21},
        {30, 31}
    };

    final byte[][] menuValues = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 3, 0, 2},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0},
        {0, 0}
    };

    final boolean[][] cellVisible = new boolean[10][7];
    final int[][] cellColors = new int[10][7];

    final byte[][] menuDefaults = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 2, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0}
    };

    final short[] spriteX = SpriteTables.spriteX;
    final short[] spriteY = SpriteTables.spriteY;
    final short[] spriteWidth = SpriteTables.spriteWidth;
    final short[] spriteHeight = SpriteTables.spriteHeight;
    final short[] spriteAnchorX = SpriteTables.spriteAnchorX;
    final short[] spriteAnchorY = SpriteTables.spriteAnchorY;
    final short[] spriteImage = SpriteTables.spriteImage;

    final byte[] spriteFlags = SpriteTables.spriteFlags;
    final byte[] spriteFrames = SpriteTables.spriteFrames;

    byte level;
    byte stage;
    short score;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;

    final int[] skyColors = {
        7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720, 5791324, 3685434 };

    final byte[] floorTiles = {
        0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
    final byte[] wallTiles = {
        0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] roofTiles = {
        93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    final byte[] edgeTiles = {
        0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    final byte[] tileLayers = {
        1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};

    final byte ti[] = {0,1,0,0,126,2,125};
    final byte ty[] = {0,1,0,0,0,0,0};
    final byte ttr[] = {2,1,1,1,1,0,0};
    final byte tdmg[] = {2,1,1,127,127,127,127};
    final byte tcd[] = {2,10,1,10,10,1,11};

    short viewX;
    short viewY;
    short targetViewX;
    short targetViewY;
    short scrollX;
    short scrollY;
    byte moveX;
    byte moveY;
    byte heading;
    byte animFrame;
    byte animDelay;
    boolean moving;
    int playerPosX;
    int playerPosY;
    byte lives;
    byte bombs;
    byte power;

    final byte[] enemyTypes = LevelTables.enemyTypes;
    final byte[] enemyFrames = LevelTables.enemyFrames;
    final byte[] enemyWidths = LevelTables.enemyWidths;
    final byte[] enemyHeights = LevelTables.enemyHeights;
    final short[] enemyHealth = LevelTables.enemyHealth;
    final byte[] enemySpeeds = LevelTables.enemySpeeds;
    final byte[] enemyPoints = LevelTables.enemyPoints;
    final byte[] enemyAttacks = LevelTables.enemyAttacks;
    final short[] enemyRanges = LevelTables.enemyRanges;
    final byte[] enemySprites = LevelTables.enemySprites;
    final short[] enemyDelays = LevelTables.enemyDelays;
    final byte[] enemyFlags = LevelTables.enemyFlags;
    final short[] enemyOffsets = LevelTables.enemyOffsets;
    final byte[] enemyLayers = LevelTables.enemyLayers;

    final int[] fireColors = {
        16767237, 16776197, 16645261, 16748544, 15246336, 14483336 };
    byte flameFrame;
    byte flameSpeed = 5;
    final short[] pathX = LevelTables.pathX;
    final short[] pathY = LevelTables.pathY;
    final short[] pathSpeeds = LevelTables.pathSpeeds;
    final short[] pathLengths = LevelTables.pathLengths;

    final int[] itemColors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509 };

    final byte[] itemTypes = LevelTables.itemTypes;
    final byte[] itemFrames = LevelTables.itemFrames;
    final byte[] itemWidths = LevelTables.itemWidths;
    final byte[] itemHeights = LevelTables.itemHeights;
    final short[] itemValues = LevelTables.itemValues;
    final byte[] itemSprites = LevelTables.itemSprites;

    int frameCount;
    int lastFrameTime = 0;
    int framesPerSecond = 0;
    final short[][] levelLayouts = LevelTables.levelLayouts;
    byte loadStep;
    String loadText;
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    int mapOffsetX;
    int mapOffsetY;
    int loadProgress = 0;
    int loadTotal = 1;
    int loadIndex = 0;
    byte keyCode;
    boolean keyPressed;
    boolean keyReleased;
    boolean keyRepeat = false;
    int pointerX;
    int pointerY;
    int dragX;
    int dragY;
    int pressTime;
    int releaseTime;
    int holdTime;
    byte playerCount = 0;
    final byte[][] trailX = new byte[1][70];
    final byte[][] trailY = new byte[1][70];
    final int[] playerX = new int[1];
    final int[] playerY = new int[1];
    final int[] playerVelX = new int[1];
    final int[] playerVelY = new int[1];
    final int[] playerHealth = new int[1];
    final int[] playerScore = new int[1];
    final int[] playerShield = new int[1];
    final int[] playerWeapon = new int[1];
    final byte[] playerState = new byte[1];
    final boolean[] playerAlive = new boolean[1];
    final boolean[] playerFiring = new boolean[1];
    byte[] inputBuffer;
    short weaponX;
    short weaponY;
    short weaponTargetX;
    short weaponTargetY;
    short[] weaponPath;
    short bulletX;
    short bulletY;
    short bulletSpeedX;
    short bulletSpeedY;
    short bulletRange;
    short bulletDamage;
    short bulletTimer;
    byte bulletType;
    byte bulletCount;
    boolean gameOver = false;
    boolean victory;
    boolean bossActive = false;
    boolean bossDefeated = false;
    int bossX;
    int bossY;
    int bossHealth;
    int bossTimer;
    int bossPhase;
    byte bossPattern;
    byte[] bossMoves;
    byte[][] bossWaves;
    byte[] upgradeCosts = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
    byte[] upgradeLevels = new byte[18];
    byte upgradeSlots = 5;
    byte[] upgradeIcons = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * This indexes sequenceSpeeds, trackSpeeds and the difficulty tables, so it must stay 0 to 2.
     */
    byte difficulty = 0;
    // delay multipliers per difficulty for the main sequence and the tracks
    final byte[] sequenceSpeeds = {14, 12, 10};
    final byte[] trackSpeeds = {18, 14, 10};
    byte sequenceIndex = 0;
    byte sequenceStep = 0;
    /**
     * 2147000000 is used throughout as a far-future time meaning not scheduled.
     */
    int nextSequenceTime = 2147000000;
    byte[] repeatValues = {0, 0, 0};
    byte[] repeatCounts = {0, 0, 0};
    byte nextSlot = 0;
    byte beatCounter = 0;
    /**
     * -1 marks an idle track.
     */
    byte[] trackPatterns = {-1, -1, -1};
    byte[] trackModes = {0, 0, 0};
    byte[] trackColumns = {-1, -1, -1};
    byte[] trackRows = {-1, -1, -1};
    byte[] trackSteps = {0, 0, 0};
    int[] trackNextTimes = {2147000000, 2147000000, 2147000000};
    byte[] repeatLimits = {-1, -1, -1};
    byte[] spawnerKinds = {0, 0, 0};
    byte[] spawnerCounts = {0, 0, 0};
    int[] spawnerNextTimes = {2147000000, 2147000000, 2147000000};
    int[] timerIntervals = {2147000000, 2147000000, 2147000000};
    int[] timerNextTimes = {2147000000, 2147000000, 2147000000};
    boolean[] timerActive = {false, false, false};
    byte[] objectStates;
    byte[] objectTypeIds;
    byte[] objectLives;
    byte[] objectColumns;
    byte[] objectRows;
    byte[] objectFrames;
    byte[] objectDirections;
    int[] objectXs;
    int[] objectYs;
    byte[] objectSpeedX;
    byte[] objectSpeedY;
    byte[] objectTimers;
    byte[] objectHits;
    byte[] objectOwners;
    byte[] objectValues;
    byte[] spawnColumns = {10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15, 3, 2, 2, 16, 3, 11, 4, 6, 19, 11, 9, 13, 5, 2, 6, 6, 7, 15,
            2, 4, 15, 7, 9, -1, -1, -2, -1, 4, 5, 13, 15, 21, 20, 20, 21, 16, 14, 6, 4, 4, 3, 9, 9, 12, 13, 15, 7, 6};
    byte[] spawnRows = {10, 6, 10, 4, 12, 15, 15, 5, 8, 3, 13, 2, 16, 8, 3, 17, 4, 16, 17, 1, 10, 8, 12, 16, 17, 12, 3, 7, 8,
            5, 14, 17, 7, 3, 17, 3, 5, 13, 14, 20, 21, 21, 20, 13, 15, 4, 6, -1, -1, -2, -1, 8, 13, 8, 13, 8, 12, 6, 3,
            17};
    byte spawnCursor = 0;
    byte[] menuOrder = {0, 1, 3, 4, 5, 6, 7};
    byte[][] levelEnemySets = {{1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10}, {27, 20, 19, 14, 8},
            {5, 0, 13, 6, 7, 4}};
    byte[][] levelWaves = {{36, 0, 37, 25, 22, 0}, {9, 50, 38, 9, 56, 28},
            {24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
            {65, 42, 99, 44, 100, 6}, {62, 73}, {47, 25, 88, 20, 69, 105}};
    byte[][] levelBosses = {{9, 23}, {9, 52}, {5, 65}, {10, 7}, {10, 24}, {63, 111}};
    byte[][] difficultyWeapons = {{1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4}, {1, 5, 6, 2, 3, 4, 7}};
    byte[][] difficultyBonuses = {new byte[0], {2, 3}, {2, 3, 5}};
    boolean pendingPrimaryEffect = false;
    boolean pendingSecondaryEffect = false;
    byte primaryEffectId;
    byte secondaryEffectId;
    boolean soundQueued = false;
    boolean musicQueued = false;
    byte[][] sequenceHeaders = new byte[18][4];
    final byte[][] sequenceScripts = new byte[18][];
    final byte[][] sequences = new byte[18][];
    final byte[][] patterns = new byte[2][];
    byte spawnKindBase;
    byte spawnKindRange;
    final byte[][] waveScripts = new byte[9][];
    /**
     * These are forward and reverse index orders over six entries.
     */
    byte[][] drawOrder = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] updateOrder = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    /**
     * The second row mirrors the first horizontally.
     */
    final byte[][] directionDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] directionDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
    /**
     * There is one bit per direction, and -128 is bit 7 as a signed byte. The second row lists the
     * same bits in reverse turning order after direction 0.
     */
    final byte[][] directionMasks = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
    final byte[][] directionTables = new byte[6][];
    int currentIndex;
    int rowIndex;
    int columnIndex;
    int scriptOffset;
    int scriptLength;
    int commandValue;
    int commandX;
    int commandY;
    int cellX;
    int cellY;
    byte command;
    byte commandArg;
    byte commandDelay;
    byte commandExtra;
    byte updateParity;
    byte loopStart = -1;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int otherX;
    int otherY;
    int otherWidth;
    int otherHeight;
    int distance;
    boolean[] laneBlocked = {false, false, false};
    int laneX;
    int laneY;
    byte[] laneEnemies = {0, 0, 0};
    byte[] laneTimers = {0, 0, 0};
    final byte[][] formations = {{0, 2, 1, 2}, {0, 1, 1, 2, 2, 1}, {1, 4}, {3, 2, 4, 2}, {3, 3, 4, 1}, {2, 3, 3, 1, 4, 1},
            {1, 1, 2, 1, 3, 2}, {0, 1, 3, 1, 4, 2}, {0, 3, 3, 2}};
    byte spawnColumn;
    byte spawnRow;
    byte spawnSlot;
    byte spawnArg;
    byte spawnCount;
    byte spawnKind;
    byte spawnFrame;
    byte spawnSpeed;
    byte spawnDirection;
    byte spawnHealth;
    byte spawnFlags;
    boolean shaking = false;
    byte shakeTimer;
    int shakeOffset;
    boolean objectPassPrepared;
    byte flashTimer;
    int flashColor;
    boolean objectHit;
    byte targetTrack;
    byte targetStep;
    byte targetResult;
    byte targetAction;
    int targetValue;
    boolean targetFirstPass;
    boolean facingForward = true;
    byte hudLives;
    byte hudBombs;
    byte hudPower;
    byte hudLevel;
    byte hudBlink;
    int spawnCommand;
    int spawnRowValue;
    int spawnColumnValue;
    boolean spawnFound;
    byte explosionFrame;
    byte explosionTimer;
    byte explosionType;
    byte bonusType;
    byte bonusTimer;
    byte bonusFrame;
    byte warningTimer;
    byte warningFrame;
    byte messageTimer;
    byte delayBase;
    int delay;
    int delayRemainder;
    byte popupType;
    byte popupTimer;
    byte popupFrame;
    byte popupX;
    byte popupY;
    byte cursorX;
    byte cursorY;
    byte cursorBlink;
    byte selectedItem;
    byte selectedOption;
    byte confirmChoice;
    byte dialogStep;
    byte[] dialogLines;
    short panelX;
    short panelY;
    short panelWidth;
    short panelHeight;
    byte transitionFrom;
    byte transitionTo;
    byte transitionStep = 0;
    byte transitionDelay = 0;
    int fadeLevel;
    int fadeSpeed;
    int fadeColor;
    int fadeTarget;
    int fadeTimer;
    byte scrollStep = 0;
    byte scrollDelay = 0;
    short scrollOffset;
    short scrollLimit;
    short listTop;
    short listHeight;
    short listSize;
    int comboCount = 0;
    int comboTimer = 0;
    byte bonusMultiplier;
    int killCount = 0;
    int shotCount = 0;
    int hitCount = 0;
    int itemCount = 0;
    int bonusScore = 0;
    int totalScore = 0;
    int recordScore;
    int recordLevel;
    int recordKills;
    int recordTime;
    short levelTime;
    byte levelResult;
    byte resultStep = 0;
    byte resultLines = 7;
    byte resultCursor = 0;
    byte resultDelay;
    int starX;
    int starY;
    int starSpeed;
    int starColor;
    long startTime;
    long pauseTime;
    long lastTickTime;
    int elapsedTime;
    int tickDelta;
    int sleepTime;
    int targetFrameTime;
    byte softKeyLeft;
    byte softKeyRight;
    byte pressedSoftKey = -1;
    int repeatTimer = 0;
    int repeatDelay = 0;
    byte bonusX;
    byte bonusY;
    byte bonusKind;
    boolean bonusVisible;
    byte weaponLevel;
    byte weaponHeat;
    byte weaponCooldown;
    byte shieldTimer;
    byte shieldLevel;
    byte magnetTimer;
    byte speedBoost;
    byte invincibleTimer = 0;
    byte hitFlash;
    byte deathTimer;
    byte respawnTimer;
    int deathX;
    int deathY;
    int backgroundX = 0;
    int backgroundY = 0;
    int parallaxX = 0;
    int parallaxY = 0;
    byte cloudFrame;
    byte cloudSpeed;
    int cloudX;
    int cloudY;
    byte tutorialStep;
    byte tutorialTimer;
    int hintX;
    int hintY;
    int introTimer = 0;
    int introStep = 0;
    int introOffset = 0;
    byte introPage;
    int creditsOffset;
    int creditsSpeed;
    int creditsLength;
    byte languageIndex;
    byte volumeLevel;
    short settingsMask;
    int progressWidth;
    int progressValue;
    byte saveSlot;
    byte saveStatus;
    int highScore;
    int highLevel;
    byte nameLength = 0;
    byte nameCursor;
    byte letterIndex;
    char currentLetter;
    byte blinkTimer;
    byte blinkState;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int lineHeight;
    int lineCount;
    int scrollPosition;
    boolean textWrapped;
    int textStart = 0;
    int textColor = 6710886;
    int shadowColor;

    /**
     * Order matters. Effects queued by the sequence this frame wait for a later tickBeat. Tracks
     * and objects see the spawners and timers that runSequence has just set.
     */
    final void update() {
        try {
            tickBeat();
            runSequence();
            updateTracks();
            updateEntities();
            updateObjects();
        } catch (Exception e_) {
            // a frame that fails is skipped
        }
    }

    /**
     * Queued effects are applied only on calls where beatCounter is 0, which is once every 5
     * calls. An effect queued just after that waits up to 4 more calls.
     */
    final void tickBeat() {
        if (beatCounter == 0) {
            if (pendingPrimaryEffect) {
                processPrimaryEffect();
            }
            if (pendingSecondaryEffect) {
                processSecondaryEffect();
            }
        }

        beatCounter++;
        if (beatCounter >= 5) {
            beatCounter = 0;
        }
    }

    // runs the next command of the current sequence once its time has come
    final void runSequence() {
        // The strict < makes a time of 2147000000 act as never, and 0 act as due as soon as the
        // clock is past 0.
        if (nextSequenceTime < game.clock) {
            // Each command takes three bytes: command, argument, delay. A trailing partial triple
            // is dropped by the integer division.
            scriptLength = sequences[sequenceIndex].length / 3;
            // Without a loop point the sequence stops for good once its last command has run,
            // since the step never drops back.
            if (sequenceStep < scriptLength) {
                scriptOffset = sequenceStep * 3;
                command = sequences[sequenceIndex][scriptOffset];
                commandArg = sequences[sequenceIndex][scriptOffset + 1];
                commandDelay = sequences[sequenceIndex][scriptOffset + 2];
                // Each handler tests only its own command ids, so at most one of them acts.
                // Unknown ids do nothing.
                handleFacingCommand();
                handleSpawnerCommand();
                handleTimerCommand();
                handleControlCommand();
                delayBase = 20;
                // Example: a delay byte of 4 at difficulty 0 gives 4 * 14 = 56 before adjustDelay.
                delay = commandDelay * sequenceSpeeds[difficulty];
                adjustDelay();
                nextSequenceTime = game.clock + delay;
                sequenceStep++;
                // loopStart is the step of the command-10 entry itself, so each loop runs it again
                // and sets the same point.
                if (sequenceStep >= scriptLength && loopStart != -1) {
                    sequenceStep = loopStart;
                }
            }
        }
    }

    final void handleFacingCommand() {
        if (command == 1) {
            facingForward = true;
            applyFacing();
        }
        if (command == 2) {
            facingForward = false;
            applyFacing();
        }
    }

    /**
     * Commands 3, 4 and 5 start spawner commandArg at once, with a kind from 0-2, 3-5 or 6-8.
     * Command 6 parks it. commandArg must be 0 to 2.
     */
    final void handleSpawnerCommand() {
        if (command == 3) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 0;
            spawnKindRange = 3;
            // nextInt() & 0xf gives 0 to 15, so % 3 gives 0 to 2. 0 is drawn 6 times in 16, and 1
            // and 2 five times each.
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 4) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 3;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 5) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 6;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 6) {
            // A far-future time parks the spawner; its kind is still rerolled.
            spawnerNextTimes[commandArg] = 2147000000;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 6;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
    }

    /**
     * Commands 7 and 8 start timer commandArg at once with an interval of 60 or 110. Command 9
     * parks it.
     */
    final void handleTimerCommand() {
        if (command == 7) {
            timerNextTimes[commandArg] = 0;
            timerIntervals[commandArg] = 60;
        }
        if (command == 8) {
            timerNextTimes[commandArg] = 0;
            timerIntervals[commandArg] = 110;
        }
        if (command == 9) {
            timerNextTimes[commandArg] = 2147000000;
            timerIntervals[commandArg] = 60;
        }
        // Command 11 ignores commandArg and activates the timers round-robin through slots 0, 1
        // and 2.
        if (command == 11) {
            timerNextTimes[nextSlot] = 0;
            timerActive[nextSlot] = true;
            nextSlot++;
            if (nextSlot >= 3) {
                nextSlot = 0;
            }
        }
    }

    final void handleControlCommand() {
        if (command == 10) {
            // This is recorded before runSequence advances the step, so looping returns to this
            // command.
            loopStart = sequenceStep;
        }
        if (command == 20) {
            runCommand((byte) 20, commandArg);
        }
        if (command == 21) {
            runCommand((byte) 21, commandArg);
        }
        if (command == 12) {
            secondaryEffectId = commandArg;
            pendingSecondaryEffect = true;
        }
        if (command == 13) {
            primaryEffectId = commandArg;
            pendingPrimaryEffect = true;
        }
        // Any id of 32 or more is a spawn request, and as a byte it can be at most 127. The unit
        // takes the current round-robin slot, which command 11 also advances.
        if (command >= 32) {
            spawnCommand = command;
            resolveSpawn();
            if (spawnFound) {
                spawnColumn = (byte) spawnColumnValue;
                spawnRow = (byte) spawnRowValue;
                spawnSlot = nextSlot;
                spawnCount = 1;
                spawnArg = commandArg;
                spawnUnit();
            }
        }
    }

    /**
     * A track whose pattern is -1 is idle, and its spawner is skipped too, even when due.
     * currentIndex serves as the track number for advanceTrack and runSpawner.
     */
    final void updateTracks() {
        currentIndex = 0;
        while (currentIndex < 3) {
            if (trackPatterns[currentIndex] != -1) {
                if (trackNextTimes[currentIndex] < game.clock) {
                    advanceTrack();
                }
                if (spawnerNextTimes[currentIndex] < game.clock) {
                    runSpawner();
                }
            }
            currentIndex++;
        }
    }

    final void updateObjects() {
        objectPassPrepared = false;
        objectHit = false;
        // even and odd slots are updated on alternate frames
        if (updateParity == 0) {
            updateParity = 1;
        } else {
            updateParity = 0;
        }
        // The parity has already flipped when this returns early, so alternation holds across
        // frames where both stats are zero or less.
        if (game.stats[5] <= 0 && game.stats[4] <= 0) {
            return;
        }
        // Slots 0 to 9 are walked two at a time from the parity, so each slot is updated every
        // second frame.
        currentIndex = updateParity;
        while (currentIndex < 10) {
            if (objectStates[currentIndex] > 0) {
                // The shared pass setup runs at most once per frame, and only when a visited slot
                // is active.
                if (!objectPassPrepared) {
                    prepareObjectPass();
                }
                if (objectStates[currentIndex] == 1) {
                    updateMovingObject();
                }
                // This is checked after the moving update, so an object that lost its last life
                // there is cleared before the falling and exploding checks. A state set to 2 or 3
                // earlier in the pass is handled right away.
                if (objectLives[currentIndex] == 0) {
                    objectStates[currentIndex] = 0;
                }
                if (objectStates[currentIndex] == 2) {
                    updateFallingObject();
                }
                if (objectStates[currentIndex] == 3) {
                    updateExplodingObject();
                }
            }
            currentIndex += 2;
        }
    }

    // plays the due steps of the track's pattern
    final void advanceTrack() {
        // The first lookup uses actionIds[0] to ask whether the track still has a target. If it
        // has none, the track is parked unless its mode is 1.
        targetTrack = (byte) currentIndex;
        targetAction = GameState.actionIds[0];
        targetFirstPass = true;
        resolveTrackTarget();
        if (targetResult == -1 && trackModes[currentIndex] != 1) {
            trackNextTimes[currentIndex] = 2147000000;
            return;
        }
        scriptLength = patterns[trackPatterns[currentIndex]].length / 3;
        // Steps run back to back without waiting. The loop goes on while a target is found and the
        // pattern has not wrapped to step 0. Only the delay of the last step run decides when the
        // track is next due.
        do {
            scriptOffset = trackSteps[currentIndex] * 3;
            command = patterns[trackPatterns[currentIndex]][scriptOffset];
            commandArg = patterns[trackPatterns[currentIndex]][scriptOffset + 1];
            commandDelay = patterns[trackPatterns[currentIndex]][scriptOffset + 2];
            // Steps whose action is actionIds[5] or actionIds[6] use 25; all others use 35.
            if (commandArg != GameState.actionIds[5] && commandArg != GameState.actionIds[6]) {
                commandValue = 35;
            } else {
                commandValue = 25;
            }
            // Track cells are 20 units apart, e.g. column 3 gives x = 60.
            commandX = 20 * trackColumns[currentIndex];
            commandY = 20 * trackRows[currentIndex];
            targetTrack = (byte) currentIndex;
            targetStep = trackSteps[currentIndex];
            targetAction = commandArg;
            targetFirstPass = false;
            resolveTrackTarget();
            handleRepeatCommand();
            // A step with no target is left to handleMissingTarget and is not advanced here.
            if (targetResult == -1) {
                handleMissingTarget();
            } else {
                trackSteps[currentIndex]++;
            }
            delayBase = 20;
            // Example: a delay byte of 2 at difficulty 2 gives 2 * 10 = 20 before adjustDelay.
            delay = commandDelay * trackSpeeds[difficulty];
            adjustDelay();
            trackNextTimes[currentIndex] = game.clock + delay;
            // Wrapping also resets the repeat count, so each pass through the pattern gets the
            // full repeat allowance.
            if (trackSteps[currentIndex] >= scriptLength) {
                trackSteps[currentIndex] = 0;
                repeatCounts[currentIndex] = 0;
            }
        } while (targetResult != -1 && trackSteps[currentIndex] != 0);
    }

    /**
     * For the repeat action, the stored value replaces commandValue until the count reaches the
     * track's limit. After that, targetResult is forced to 1 so the step advances instead of
     * counting as missing. With the default limit of -1 the stored value is never used.
     */
    final void handleRepeatCommand() {
        if (commandArg == GameState.actionIds[1]) {
            if (repeatCounts[currentIndex] < repeatLimits[currentIndex]) {
                commandValue = repeatValues[currentIndex];
            } else {
                targetResult = 1;
            }
            repeatCounts[currentIndex]++;
        }
    }
}
