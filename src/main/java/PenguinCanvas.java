/*
 * Runs a side-scrolling platform game on a fixed 128 by 128 full-screen canvas, from the sound
 * prompt and splash through the main menu, options, instructions, levels, tally and ending
 * screens. Almost all state is in static fields, and gameState picks what the run loop, the three
 * key handlers and the three paint helpers do. The game thread ticks every 40 ms. In play (state
 * 5) each tick updates the player, shots, enemies, items and objects, then checks for the end of
 * the level. Key callbacks move between states, and paint draws the current state with the fade on
 * top. Enemies, shots, items and objects live in parallel fixed-size arrays where -1979 marks a
 * free slot. Images come from resources or are built as in-memory PNGs from a palette, and
 * settings and progress go to the record stores "A", "B" and "C".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PenguinCanvas extends FullCanvas implements Runnable {

  /**
   * Background picture for the splash, the loading screen and the menus; unloadMenuSprites drops
   * it before play begins.
   */
  public static Image splashImage;

  /**
   * Shared scratch buffer. drawDigits callers, readTextResource and drawTextLines all overwrite
   * it, so setupTextBox must read the loaded text before anything else draws.
   */
  public static final StringBuffer textBuffer = new StringBuffer();

  /**
   * Images indexed by resource id (35 slots). loadTileImages fills them from resources named "/"
   * plus the id, and the player and enemy strips fill ids 3 to 6 and 11 to 21.
   */
  public static Image[] tileImages = new Image[35];
  /**
   * Created by loadTileSprites during loadAssets. setSpritesOffset and the player and enemy
   * loaders write into it, so assets must be loaded before any of them run.
   */
  public static Sprite[] tileSprites = null;
  public static Sprite loadingBar = null;
  public static int loadingBarWidth;
  public static int loadingBarHeight;
  public static Image illustrationImage = null;

  public static Sprite itemSprite = null;
  public static Sprite itemSelectedSprite = null;

  public static int itemSpriteWidth;
  public static int itemSpriteHeight;
  public static Sprite optionSprite = null;
  public static int optionSpriteWidth;
  public static int optionSpriteHeight;
  public static Sprite sideSprite = null;
  public static int sideSpriteWidth;
  public static int sideSpriteHeight;
  public static Image frameImage = null;
  public static int frameImageWidth;
  public static Image endingImage = null;
  public static int endingImageHeight;

  /**
   * Mirrored copies of the strip images, built with orientation 1 (each row reversed). Sprites
   * facing left (facing or npcDirection 0) are taken from the matching tileAltSprites sheet.
   */
  public static Image[] tileAltImages = new Image[35];
  public static Sprite[] tileAltSprites = null;

  /**
   * Progress of loadTileImages, read by the state 16 painter to size the loading bar.
   */
  public static int loadTotal = 0;
  public static int loadIndex = 0;

  /**
   * Size of one glyph in tile image 7, a strip of 12 equal glyphs in the order "1234567890x/".
   */
  public static int digitWidth;
  public static int digitHeight;
  public static int iconHeight;
  public static int iconWidth;

  /**
   * Memo for getString, so each key is looked up in /s.b only once.
   */
  public Hashtable stringCache = new Hashtable();

  /**
   * Sound data for id 0, given to the Nokia Sound API as format 1 by playSound.
   */
  private static final byte[] sfxDataA = {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
  private static final byte[] sfxDataB;

  public static Font font;
  public static int fontLineHeight;

  /**
   * Screen state: 19 sound prompt, 1 splash, 16 loading, 3 main menu, 8 and 18 options, 11
   * instructions, 0 while the form or exit has taken over, 5 play, 6 level tally, 12 life lost, 13
   * waiting for fire before play, 14 ending, 15 game over.
   */
  public static int gameState;
  public static int splashTimer;
  private static long lastTime;
  /**
   * The run loop keeps going only while this field holds the thread that runs it. release sets it
   * to null to stop the loop.
   */
  public Thread gameThread;

  /**
   * 9999 stands for "no action", a value that matches no game action or key constant.
   */
  public static int lastGameAction;
  /**
   * Direction and fire bits held while play keys are down, set in onGameKey, cleared in
   * keyReleased and read at each tick by updatePlayer.
   */
  public static int keyFlags;

  public static boolean keyHeld;
  public static int lastKeyCode;

  public static boolean softLeftPressed;
  public static boolean softRightPressed;
  public static boolean firePressed;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean upPressed;
  public static boolean downPressed;

  /**
   * Cycles from -3 to 3; drawFrameSprite uses its absolute value to push the side sprites
   * outwards.
   */
  public static int shakeOffset;

  public int initialTimer = 120;

  /**
   * Five colours for the layers of the timer bar in drawHealthBar: outline fill, top strip, filled
   * part, its highlight and its bottom line.
   */
  public int[] hudColours = {16098769, 14703267, 8706045, 15399166, 1471663};
  public int[] hurtColours = {16098769, 14703267, 8706045, 15399166, 1471663};

  /**
   * 0 no fade, 1 closing (fadeCounter rising to 10), 2 opening (fadeCounter falling to 0).
   * drawFade moves it on one step per paint.
   */
  public static int fadeState;
  public static int fadeCounter;

  public static RecordStore saveStore;
  public static RecordStore tempStore;

  /**
   * Lookup table for the standard reflected CRC-32 that PNG chunks need; crc32 uses one entry per
   * byte.
   */
  public static int[] crcTable;
  /**
   * Write cursor into pngBuffer, shared by buildPng and writeInt32.
   */
  public static int writePos;
  /**
   * Start of the current chunk's type field, since a PNG CRC covers the chunk type and data but
   * not the length.
   */
  public static int chunkStart;
  public static int pngSize;
  public static byte[] pngBuffer;
  public static byte[] pngHeader;
  public static byte[] pngTrailer;

  public static final Random random;

  public static boolean soundEnabled;
  public static byte volume;

  private Sound sound = null;

  public MenuForm menu = null;

  /**
   * Size of the collision map in 20-pixel cells. Cell values used: 1 solid, 2 a platform that only
   * holds from above within the top 5 pixels, 3 water.
   */
  public static int mapWidthTiles;
  public static int mapHeightTiles;
  public static byte[][] mapCells;
  /**
   * Graphic tile numbers per cell, indexed [column][row]. 0 is empty, and other values pick a
   * 20-pixel column of tileImages[0] in drawTileMap.
   */
  public byte[][] levelTiles;
  /**
   * Wrapped lines of the open text, paged by linesPerPage, pageIndex and pageCount.
   */
  public static Vector textLines;
  public static int linesPerPage;
  public static int pageIndex;
  public static int pageCount;
  public static boolean dialogOpen;
  /**
   * Layout derived once in computeLayout; boxX, boxRight, boxY and boxBottom give the text box
   * edges that the text, page number and menu sprites are placed against.
   */
  public static int tileSize;
  public static int menuWidth;
  public static int textBoxHeight;
  public static int boxX;
  public static int boxRight;
  public static int boxY;
  public static int boxBottom;

  public static boolean onGround;
  public static byte playerState;
  public static byte facing;
  public static byte turnCount;
  /**
   * Player position in 1/16 pixel. velX and velY use the same unit per tick, so 52 is 3.25 pixels
   * per tick.
   */
  public static int playerFineX;
  public static int playerFineY;
  public static int velX;
  public static int velY;
  /**
   * Player position in whole pixels, the feet point: x is the sprite's centre and y its bottom.
   */
  public static int playerX;
  public static int playerY;
  public static int animFrame;
  public static int frameCount;
  public static boolean inWater;
  /**
   * Ticks of invulnerability after a hit, 40 per hit; drawPlayer hides the player on odd values so
   * it blinks.
   */
  public static int invulnerableTimer;
  /**
   * Hearts picked up since the last health change; the third one restores one health in addHealth.
   */
  public static int heartCount;
  public static int health;
  public static int score;
  public static int lives;
  public static int attackCooldown;
  public static int waitCounter;

  /**
   * Per kind counts (8 kinds) for the tally screen: enemies knocked out and spawned, items taken
   * and spawned.
   */
  public static int[] enemiesKnockedOut;
  public static int[] itemsTaken;
  public static int[] enemiesSpawned;
  public static int[] itemsSpawned;
  public static int selectedEnemy;

  /**
   * Sprite sheet for the current playerState and facing, with the sizes derived from it below.
   */
  public static Sprite currentSprite;
  public static int playerWidth;
  public static int playerHeight;
  public static int playerHalfWidth;
  /**
   * Reduced player box for hits: half the sprite width and two thirds of its height (see
   * setPlayerState).
   */
  public static int stompWidth;
  public static int stompHeight;
  public static int stompHalfWidth;
  public static int hitPadding;

  /**
   * Enemy slots (30). npcPixelX is in 1/16 pixel and -1979 marks a free slot; npcTileX and npcY
   * are whole pixels. npcState is 0 patrolling or waiting, 1 acting and 2 knocked out.
   */
  public static int[] npcPixelX;
  public static int[] npcY;
  public static int[] npcLeftLimit;
  public static int[] npcRightLimit;
  public static int[] npcTargetY;
  public static int[] npcTileX;
  public static int[] npcFrame;
  public static byte[] npcDirection;
  public static byte[] npcType;
  public static byte[] npcState;
  public static int[] npcIcon;
  public static int[] npcOffsetY;
  public static byte[] npcDelay;
  public static byte[] npcHealth;
  public static byte[] npcItemsLeft;
  public static byte[] npcGroup;
  public static byte[] npcSpawnCount;
  public static byte[] npcSpeed;
  public static byte[] npcAccel;
  public static byte[] npcWidth;
  public static byte[] npcHeight;
  public static Sprite[] npcSprites;
  /**
   * Waypoints and spawn points from level section 2. A spawnX of -1979 marks an unused spawn
   * point.
   */
  public static int[] waypointX;
  public static int[] waypointY;
  public static int[] spawnX;
  public static int[] spawnY;
  public static byte[] spawnFlags;
  public static int blinkCounter;
  /**
   * Shot slots (30). shotX and shotY are in quarter pixels with -1979 marking a free slot;
   * shotTileX and shotTileY are the same position in whole pixels.
   */
  public static int[] shotTileX;
  public static int[] shotTileY;
  public static int[] shotX;
  public static int[] shotY;
  public static byte[] shotSpeed;
  public static byte[] shotAccel;
  public static byte[] shotDirection;
  public static byte[] shotOwner;
  public static byte[] shotLife;
  public static Image[] shotImages;
  public static byte[] shotWidth;
  public static byte[] shotHeight;
  /**
   * Item slots (100), in whole pixels with -1979 in itemX marking a free slot. itemTimer -1979
   * means no expiry.
   */
  public static int[] itemX;
  public static int[] itemY;
  public static byte[] itemVelX;
  public static byte[] itemVelY;
  public static int[] itemTimer;
  public static byte[] itemFlying;
  public static byte[] itemType;
  public static byte[] itemFrame;
  public static Image[] itemImages;
  public static byte[] itemWidths;
  public static byte[] itemHeights;
  /**
   * Item slot numbers of extra lives already collected in this level, -1979 where unused.
   */
  public static int[] takenLives;
  public static boolean keyItemInPlay;
  /**
   * Level object slots (80): platforms, hazards, signs and the exit. objectPhase is a bob phase or
   * a "shown" flag, and objectLife is wear or damage strength.
   */
  public static int[] objectX;
  public static int[] objectY;
  public static byte[] objectType;
  public static byte[] objectPhase;
  public static byte[] objectLife;
  public static byte[] dialogIds;
  public static Sprite[] objectSprites;
  public static byte[] objectWidth;
  public static byte[] objectHeight;
  /**
   * Index of the sign the player is at in the current check, or -1979 when none.
   */
  public static int pendingDialog;
  /**
   * Object slots of signs whose text has already opened, so it only opens by itself once.
   */
  public static int[] readSigns;

  public static boolean assetsLoaded;
  public static boolean hasSave;

  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean upHeld;
  public static boolean downHeld;
  public static boolean fireHeld;
  public static boolean attacking;

  public static int level;
  public static int mapCols;
  public static int mapRows;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Time left in milliseconds on timed levels, lowered 40 per tick by checkLevelEnd.
   */
  public static int timeRemaining;
  public static int hurtFlash;
  /**
   * The HUD strip is only repainted while this is set, so anything that changes health, lives or
   * score sets it.
   */
  public static boolean redrawNeeded;
  /**
   * Top-left of the view in world pixels, clamped to the map in movePlayer.
   */
  public static int cameraX;
  public static int cameraY;
  public static int backgroundColor;
  /**
   * Height of the HUD strip above the playfield; the constructor sets it to 22 and all playfield
   * drawing is shifted down by it.
   */
  public static int hudHeight;
  public static int tilesAcross;
  public static int lineHeight;
  /**
   * Main menu item: 0 continue from save "B", 1 new game, 2 the form, 3 options, 4 instructions, 5
   * exit.
   */
  public static int menuIndex;
  public static int subIndex;
  /**
   * 5 here, and the constructor adds one, so items 0 to 5 are shown.
   */
  public static int menuItemCount;
  public int tallyTimer;

  static {
    sfxDataB = new byte[]{2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
    // The line height is the baseline plus 2.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontLineHeight = font.getBaselinePosition() + 2;
    // Splash time in milliseconds, counted down 40 per tick by the run loop.
    splashTimer = 3000;
    lastTime = 0L;
    lastGameAction = 9999;
    keyFlags = 0;
    keyHeld = false;
    lastKeyCode = 0;
    shakeOffset = 0;
    fadeState = 0;
    fadeCounter = 0;
    saveStore = null;
    tempStore = null;
    // PNG signature and IHDR chunk start (8 bit depth, indexed colour)
    pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
        3, 0, 0, 0};
    // empty IEND chunk
    pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    // Each entry is the CRC-32 of one byte value, with the reflected polynomial 0xEDB88320 applied
    // over eight bit shifts.
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      int k = 8;
      while (--k >= 0) {
        if ((c & 1) != 0) {
          c = 0xedb88320 ^ c >>> 1;
          continue;
        }
        c >>>= 1;
      }
      crcTable[n] = c;
    }
    random = new Random();
    mapCells = null;
    dialogOpen = false;
    tileSize = 0;
    menuWidth = 0;
    textBoxHeight = 0;
    boxX = 0;
    boxRight = 0;
    boxY = 0;
    boxBottom = 0;
    enemiesKnockedOut = new int[8];
    itemsTaken = new int[8];
    enemiesSpawned = new int[8];
    itemsSpawned = new int[8];
    npcPixelX = new int[30];
    npcY = new int[30];
    npcLeftLimit = new int[30];
    npcRightLimit = new int[30];
    npcTargetY = new int[30];
    npcTileX = new int[30];
    npcFrame = new int[30];
    npcDirection = new byte[30];
    npcType = new byte[30];
    npcState = new byte[30];
    npcIcon = new int[30];
    npcOffsetY = new int[30];
    npcDelay = new byte[30];
    npcHealth = new byte[30];
    npcItemsLeft = new byte[30];
    npcGroup = new byte[30];
    npcSpawnCount = new byte[30];
    npcSpeed = new byte[30];
    npcAccel = new byte[30];
    npcWidth = new byte[30];
    npcHeight = new byte[30];
    npcSprites = new Sprite[30];
    waypointX = new int[45];
    waypointY = new int[45];
    spawnX = new int[10];
    spawnY = new int[10];
    spawnFlags = new byte[10];
    shotTileX = new int[30];
    shotTileY = new int[30];
    shotX = new int[30];
    shotY = new int[30];
    shotSpeed = new byte[30];
    shotAccel = new byte[30];
    shotDirection = new byte[30];
    shotOwner = new byte[30];
    shotLife = new byte[30];
    shotImages = new Image[30];
    shotWidth = new byte[30];
    shotHeight = new byte[30];
    itemX = new int[100];
    itemY = new int[100];
    itemVelX = new byte[100];
    itemVelY = new byte[100];
    itemTimer = new int[100];
    itemFlying = new byte[100];
    itemType = new byte[100];
    itemFrame = new byte[100];
    itemImages = new Image[100];
    itemWidths = new byte[100];
    itemHeights = new byte[100];
    takenLives = new int[5];
    keyItemInPlay = false;
    objectX = new int[80];
    objectY = new int[80];
    objectType = new byte[80];
    objectPhase = new byte[80];
    objectLife = new byte[80];
    dialogIds = new byte[80];
    objectSprites = new Sprite[80];
    objectWidth = new byte[80];
    objectHeight = new byte[80];
    // -1979 is the "none" marker used across every slot array and index in this class.
    pendingDialog = -1979;
    readSigns = new int[10];
    assetsLoaded = false;
    hudHeight = 0;
    // With 10 across, computeLayout gives tileSize 12, menuWidth 120, boxX 4 and boxRight 124.
    tilesAcross = 10;
    lineHeight = 10;
    menuItemCount = 5;
  }

  /**
   * Loads each listed tile image in turn. Before each load it repaints and calls serviceRepaints
   * so the loading bar, which reads loadIndex and loadTotal, is drawn at once on the calling
   * thread.
   */
  private void loadTileImages(byte[] indices) {

    int count;
    loadTotal = count = indices.length;

    for (int j = 0; j < count; j++) {
      loadIndex = j;
      repaint();
      serviceRepaints();
      collectGarbage();
      tileImages[indices[j]] = loadImage(new StringBuffer().append("/").append(indices[j]).toString());
    }

  }

  /**
   * Fills the given ids from a strip file whose first half is the normal images and whose second
   * half is the mirrored copies. If the first id is already loaded the strip is not read again; if
   * the strip cannot be read the slots stay as they were.
   */
  private void loadSpriteSet(int[] indices, String path, byte[] palette) {

    int count = indices.length;

    if (tileImages[indices[0]] != null) {
      return;
    }

    Image[] images;
    if ((images = loadImageStrip(path, palette)) != null) {
      for (int j = 0; j < count; j++) {
        tileImages[indices[j]] = images[j];
        tileAltImages[indices[j]] = images[count + j];
      }
    }

  }

  /**
   * Loads only the menu sheets that are missing. The item sheets are one column of six rows, so a
   * frame number equals a menu index.
   */
  private static void loadMenuSprites() {

    if (itemSprite == null) {
      itemSprite = loadSpriteSheet("/smi.png", 1, 6);
    }
    if (itemSelectedSprite == null) {
      itemSelectedSprite = loadSpriteSheet("/smis.png", 1, 6);
    }
    if (optionSprite == null) {
      optionSprite = loadSpriteSheet("/soi.png", 5, 2);
    }

    itemSpriteWidth = itemSprite.width;
    itemSpriteHeight = itemSprite.height;

    optionSpriteWidth = optionSprite.width;
    optionSpriteHeight = optionSprite.height;

  }

  /**
   * Drops the menu images before a level so their memory can be reclaimed.
   */
  private static void unloadMenuSprites() {

    splashImage = null;
    itemSprite = null;
    itemSelectedSprite = null;
    optionSprite = null;
    collectGarbage();

  }

  /**
   * Tile image 0 is the level tile sheet drawn by drawTileMap.
   */
  private void loadBaseImages() {

    tileImages[0] = loadImage("/0");
    loadPlayerSprites();
    loadEnemySprites();

  }

  /**
   * Frees the level tile sheet and the player and enemy images, in both directions.
   */
  private void clearAllSprites() {

    gcQuick();

    tileImages[0] = null;
    collectGarbage();

    unloadPlayerSprites();
    unloadEnemySprites();

  }

  /**
   * Sets yOffset to hudHeight on every loaded sprite in both sets; the player and enemy loaders
   * call it after filling their slots.
   */
  private static void setSpritesOffset() {

    for (int j = tileSprites.length - 1; j >= 0; j--) {
      if (tileSprites[j] != null) {
        tileSprites[j].yOffset = hudHeight;
      }
    }

    for (int j = tileAltSprites.length - 1; j >= 0; j--) {
      if (tileAltSprites[j] != null) {
        tileAltSprites[j].yOffset = hudHeight;
      }
    }

  }

  /**
   * Loads the player strip with a 768-byte palette (256 RGB entries, matching numColors 256 in
   * buildPng). The frame counts per sheet (6, 2, 5 and 4) must match the animation lengths that
   * updatePlayer and drawPlayer use.
   */
  private void loadPlayerSprites() {

    byte[] palette = readResourceBytes("pal.b", 0, 768);

    int[] imageIds = {3, 5, 6, 4};
    loadSpriteSet(imageIds, "/p.p", palette);

    tileSprites[3] = makeSpriteSheet(tileImages[3], 6, 1);
    tileSprites[5] = makeSpriteSheet(tileImages[5], 2, 1);
    tileSprites[6] = makeSpriteSheet(tileImages[6], 5, 1);
    tileSprites[4] = makeSpriteSheet(tileImages[4], 4, 1);

    tileAltSprites[3] = makeSpriteSheet(tileAltImages[3], 6, 1);
    tileAltSprites[5] = makeSpriteSheet(tileAltImages[5], 2, 1);
    tileAltSprites[6] = makeSpriteSheet(tileAltImages[6], 5, 1);
    tileAltSprites[4] = makeSpriteSheet(tileAltImages[4], 4, 1);

    setSpritesOffset();

  }

  /**
   * Same as loadPlayerSprites for the enemy sheets that loadNpcSprite chooses from.
   */
  private void loadEnemySprites() {

    byte[] palette = readResourceBytes("pal.b", 0, 768);

    int[] imageIds = {11, 13, 15, 19, 21};
    loadSpriteSet(imageIds, "/e.p", palette);

    tileSprites[11] = makeSpriteSheet(tileImages[11], 2, 1);
    tileSprites[13] = makeSpriteSheet(tileImages[13], 4, 1);
    tileSprites[15] = makeSpriteSheet(tileImages[15], 4, 1);
    tileSprites[19] = makeSpriteSheet(tileImages[19], 4, 1);
    tileSprites[21] = makeSpriteSheet(tileImages[21], 1, 1);

    tileAltSprites[11] = makeSpriteSheet(tileAltImages[11], 2, 1);
    tileAltSprites[13] = makeSpriteSheet(tileAltImages[13], 4, 1);
    tileAltSprites[15] = makeSpriteSheet(tileAltImages[15], 4, 1);
    tileAltSprites[19] = makeSpriteSheet(tileAltImages[19], 4, 1);
    tileAltSprites[21] = makeSpriteSheet(tileAltImages[21], 1, 1);

    setSpritesOffset();

  }

  /**
   * Clears the player sheets and images in both directions, then runs the garbage collector.
   */
  private static void unloadPlayerSprites() {

    tileSprites[3] = null;
    tileSprites[5] = null;
    tileSprites[6] = null;
    tileSprites[4] = null;

    tileAltSprites[3] = null;
    tileAltSprites[5] = null;
    tileAltSprites[6] = null;
    tileAltSprites[4] = null;

    tileImages[3] = null;
    tileImages[5] = null;
    tileImages[6] = null;
    tileImages[4] = null;

    tileAltImages[3] = null;
    tileAltImages[5] = null;
    tileAltImages[6] = null;
    tileAltImages[4] = null;

    collectGarbage();

  }

  /**
   * Clears the enemy sheets and images in both directions, then runs the garbage collector.
   */
  private static void unloadEnemySprites() {

    tileSprites[11] = null;
    tileSprites[13] = null;
    tileSprites[15] = null;
    tileSprites[17] = null;
    tileSprites[19] = null;
    tileSprites[21] = null;
    tileSprites[23] = null;

    tileAltSprites[11] = null;
    tileAltSprites[13] = null;
    tileAltSprites[15] = null;
    tileAltSprites[17] = null;
    tileAltSprites[19] = null;
    tileAltSprites[21] = null;
    tileAltSprites[23] = null;

    tileImages[11] = null;
    tileImages[13] = null;
    tileImages[15] = null;
    tileImages[17] = null;
    tileImages[19] = null;
    tileImages[21] = null;
    tileImages[23] = null;

    tileAltImages[11] = null;
    tileAltImages[13] = null;
    tileAltImages[15] = null;
    tileAltImages[17] = null;
    tileAltImages[19] = null;
    tileAltImages[21] = null;
    tileAltImages[23] = null;

    collectGarbage();

  }

  /**
   * Runs once on the game thread in state 16. It loads the 20 listed images with progress shown,
   * builds their sprite sheets, and loads the sheets used by the frames and text boxes.
   * assetsLoaded stops a second load.
   */
  private void loadAssets() {

    byte[] tileIds = {7, 16, 18, 2, 1, 9, 28, 31, 34, 33, 32, 20, 30, 29, 27, 26, 22, 14, 25, 24};

    loadTileImages(tileIds);

    loadTileSprites();

    // Tile 7 is the digit strip, so one glyph is a twelfth of its width.
    digitWidth = tileImages[7].getWidth() / 12;
    digitHeight = tileImages[7].getHeight();

    sideSprite = loadSpriteSheet("/sma.png", 2, 1);
    sideSpriteWidth = sideSprite.width;
    sideSpriteHeight = sideSprite.height;

    frameImage = loadImage("/imf.png");
    frameImageWidth = frameImage.getWidth();

    assetsLoaded = true;

  }

  /**
   * Creates both sprite arrays, so it has to run before any player or enemy loading. Tile 18 is 7
   * by 2 frames; the tally screen uses frames 0 to 6 as enemy icons.
   */
  private static void loadTileSprites() {

    tileSprites = new Sprite[35];
    tileAltSprites = new Sprite[35];
    tileSprites[30] = makeSpriteSheet(tileImages[30], 3, 1);
    tileSprites[29] = makeSpriteSheet(tileImages[29], 1, 1);
    tileSprites[27] = makeSpriteSheet(tileImages[27], 1, 1);
    tileSprites[26] = makeSpriteSheet(tileImages[26], 1, 1);
    tileSprites[22] = makeSpriteSheet(tileImages[22], 1, 1);
    tileSprites[14] = makeSpriteSheet(tileImages[14], 1, 1);
    tileSprites[18] = makeSpriteSheet(tileImages[18], 7, 2);

    setSpritesOffset();

    // Tile 33 is the heart icon repeated across the HUD and tile 32 the lives icon; their sizes
    // place the HUD counters.
    iconHeight = tileImages[33].getHeight();
    iconWidth = tileImages[32].getWidth();

  }

  /**
   * Scans /s.b, laid out as a count followed by pairs of UTF key and value, and returns the
   * trimmed value for the first matching key. It returns null when the key is missing or the file
   * cannot be read, and it rereads the file on every call.
   */
  private String readStringResource(String key) {

    InputStream stream = null;
    DataInputStream dis = null;

    try {

      stream = getClass().getResourceAsStream("/s.b");
      dis = new DataInputStream(stream);

      for (int i = dis.readInt(); i > 0; i--) {

        String currentKey = dis.readUTF();

        String value = dis.readUTF();
        if (currentKey.equals(key)) {
          return value.trim();
        }
      }

      return null;

    } catch (Throwable e) {
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Throwable e) {
        }
      }
    }

    return null;

  }

  /**
   * Returns the cached value for id if there is one, otherwise reads it once with
   * readStringResource and keeps it.
   */
  private String getString(String id) {

    if (stringCache.containsKey(id)) {
      return (String) stringCache.get(id);
    }

    String value = readStringResource(id);
    stringCache.put(id, value);

    return value;

  }

  /**
   * Only ids 0 and 1 have data; any other id gives null.
   */
  private static byte[] getSoundBytes(int id) {

    if (id == 0) {
      return sfxDataA;
    }
    if (id == 1) {
      return sfxDataB;
    }

    return null;

  }

  /**
   * Tap, hit and alert sounds map onto the two sound datas: tap and hit both use id 0.
   */
  private void playTapSound() {
    playSound(0);
  }

  private void playHitSound() {
    playSound(0);
  }

  private void playAlertSound() {
    playSound(1);
  }

  /**
   * Centres within the current clip, so callers set the clip to the area they want the text
   * centred in.
   */
  private static void drawCenteredText(String text, int y, Graphics g) {

    g.drawString(text,
        g.getClipX() + ((g.getClipWidth() - font.stringWidth(text)) / 2), y,
        (Graphics.TOP | Graphics.LEFT));

  }

  /**
   * Draws with tile image 7 by clipping to one glyph cell and shifting the strip left. For '0' the
   * index is 9, so the strip is drawn 9 glyph widths to the left. Other characters only advance 3
   * pixels. The clip is left on the last glyph, so callers reset it.
   */
  private static void drawDigits(String text, int x, int y, Graphics g) {

    Image clipImg = tileImages[7];
    int digitW = (tileImages[7].getWidth() / 12);
    int digitH = tileImages[7].getHeight();

    for (int i = 0; i < text.length(); i++) {

      int idx = "1234567890x/".indexOf(text.charAt(i));

      if (idx < 0) {
        x += 3;
      } else {
        g.setClip(x, y, digitW, digitH);
        g.drawImage(clipImg, x - (digitW * idx), y, (Graphics.TOP | Graphics.LEFT));
        x += digitW + 1;
      }

    }

  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences. Example: bytes C3 A9 give ((0xC3 & 0x1F) <<
   * 6) | (0xA9 & 0x3F) = 0xE9. The output is sized to the byte count, which is enough because
   * every character uses at least one byte.
   */
  private static String decodeUtf8(byte[] rawBytes) {
    char[] outChars = new char[rawBytes.length];
    int outIndex = 0;

    for (int i = 0, c; i < rawBytes.length; i++) {

      c = rawBytes[i] & 0xFF;

      if (c >= 0x80) {
        if (c < 0xE0) {
          c = ((c & 0x1F) << 6) | (rawBytes[++i] & 0x3F);
        } else {
          c = ((c & 0x0F) << 12) | ((rawBytes[++i] & 0x3F) << 6) | (rawBytes[++i] & 0x3F);

          // skip the byte order mark
          if (c == 0xFEFF) {
            continue;
          }
        }
      }

      outChars[outIndex++] = (char) c;
    }

    return new String(outChars, 0, outIndex);
  }

  /**
   * Game loop on gameThread. It yields while busy and does one 40 ms tick only while the canvas is
   * the current displayable, so nothing moves while the form is shown.
   */
  public final void run() {

    while (gameThread == Thread.currentThread()) {

      Thread.yield();

      if (System.currentTimeMillis() - lastTime < 40L
          || Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
        continue;
      }

      // State 1 counts the splash down, state 16 loads assets and then opens the menu, state 5
      // updates and repaints play, and the screens in the next group only repaint.
      switch (gameState) {
        case 1:
          if (splashTimer > 0) {
            splashTimer -= 40;
            break;
          }

          // Moves from splash to loading and swaps in the menu background. splashTimer is set to
          // 0, so once loadAssets returns, state 16 goes straight to the menu.
          gameState = 16;
          splashImage = null;
          collectGarbage();
          splashImage = loadImage("/s.png");
          splashTimer = 0;
          repaint();
          break;
        case 5:
          // Play stands still while a fade runs: the key handler that started it goes on to save
          // and to free the level and sprites, which an update on this thread would then read.
          if (fadeState == 0) {
            updateGame();
          }
          repaint();
          break;
        case 6:
        case 12:
        case 13:
        case 14:
        case 15:
          repaint();
          break;
        case 16:
          if (!assetsLoaded) {
            loadAssets();
          }

          if (splashTimer > 0) {
            splashTimer -= 40;
            break;
          }

          // continue skips updating lastTime, so the next pass runs the menu state at once.
          loadingBar = null;
          collectGarbage();
          showMainMenu();
          continue;
        default:
          break;
      }

      lastTime = System.currentTimeMillis();

    }

  }

  /**
   * Turns the current key into one-shot flags for the menu and screen handlers. With keyHeld false
   * every flag is false, which is how a release clears them; 9999 matches no key.
   */
  private static void setKeyStates(int keyCode) {

    // soft keys: -6 left, -7 right
    softLeftPressed = keyHeld && (keyCode == -6);
    softRightPressed = keyHeld && (keyCode == -7);

    // number keys or the matching game actions
    firePressed = keyHeld && ((keyCode == KEY_NUM5) || (lastGameAction == FIRE));
    leftPressed = keyHeld && ((keyCode == KEY_NUM4) || (lastGameAction == LEFT));
    rightPressed = keyHeld && ((keyCode == KEY_NUM6) || (lastGameAction == RIGHT));
    upPressed = keyHeld && ((keyCode == KEY_NUM2) || (lastGameAction == UP));
    downPressed = keyHeld && ((keyCode == KEY_NUM8) || (lastGameAction == DOWN));

  }

  private static void clearKeyInput() {

    lastKeyCode = 9999;
    lastGameAction = 9999;

    setKeyStates(9999);

  }

  private void clearAndRepaint() {
    clearKeyInput();
    repaint();
  }

  /**
   * keyPressed calls onStateKey, onMenuKey and then this handler with the same key, so a state set
   * by an earlier handler is seen here in the same key press.
   */
  private void onGameKey(int keyCode) {

    setKeyStates(keyCode);

    switch (gameState) {

      case 5:

        // While a text box is open, keys only page through it or close it; movement bits are not
        // changed.
        if (dialogOpen) {
          if (downPressed) {
            if (pageIndex < pageCount - 1) {
              pageIndex++;
              clearAndRepaint();
              return;
            }
          } else if (upPressed) {
            if (pageIndex > 0) {
              pageIndex--;
              clearAndRepaint();
              return;
            }
          } else if (firePressed) {
            dialogOpen = false;
            redrawNeeded = true;
          }
          return;
        }

        // key bits: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 fire
        if (keyCode == KEY_NUM9) {

          // Diagonal number keys set two direction bits and clear the opposite ones, for example 9
          // sets right and down and clears up and left.
          keyFlags = keyFlags | 0x40 | 0x20;
          keyFlags &= ~6;

        } else if (keyCode == KEY_NUM3) {

          keyFlags = keyFlags | 2 | 0x20;
          keyFlags &= ~0x44;

        } else if (keyCode == KEY_NUM7) {

          keyFlags = keyFlags | 0x40 | 4;
          keyFlags &= ~0x22;

        } else if (keyCode == KEY_NUM1) {

          keyFlags = keyFlags | 2 | 4;
          keyFlags &= ~0x60;

        } else if ((keyCode == KEY_NUM8) || (lastGameAction == DOWN)) {

          keyFlags |= 0x40;

        } else if ((keyCode == KEY_NUM2) || (lastGameAction == UP)) {

          keyFlags |= 2;

        } else if ((keyCode == KEY_NUM4) || (lastGameAction == LEFT)) {

          keyFlags |= 4;
          keyFlags &= ~0x20;

        } else if ((keyCode == KEY_NUM6) || (lastGameAction == RIGHT)) {

          keyFlags |= 0x20;
          keyFlags &= ~4;

        } else if ((keyCode == KEY_NUM5) || (lastGameAction == FIRE)) {

          // Fire adds 0x100; keyReleased clears it and updatePlayer resets keyFlags when an attack
          // starts.
          keyFlags += 256;

        }

        if (!softLeftPressed && !softRightPressed) {
          break;
        }

        // A soft key with no health left costs a life at once; otherwise it fades out, saves the
        // game to "B" and opens the menu.
        if (health <= 0) {
          loseLife();
          return;
        }

        fadeOut();
        saveGame("B");
        showMainMenu();
        return;

      case 6:

        if (!softRightPressed && !firePressed) {
          break;
        }

        // Tally screen: checkLevelEnd has already raised level, so this loads the next level and
        // goes to state 13.
        loadStartState();
        repaint();
        return;

      case 12:

        if (firePressed) {
          // After a lost life the level restarts with score and lives kept. removeTakenLives
          // removes extra lives already taken so they cannot be collected twice.
          startLevel();
          removeTakenLives();
          // State 13 waits for fire before play; the fire in state 13 below starts play and saves
          // the level start to "B".
          gameState = 13;
          clearAndRepaint();
          return;
        }

        break;

      case 13:

        if (firePressed) {
          gameState = 5;
          saveGame("B");
          clearAndRepaint();
          return;
        }

        break;

      case 14:

        if (downPressed) {
          if (pageIndex < pageCount - 1) {
            pageIndex++;
            clearAndRepaint();
          }
        } else if (upPressed && pageIndex > 0) {
          pageIndex--;
          clearAndRepaint();
        }

        if (!softRightPressed && !firePressed) {
          break;
        }

        // Leaving the ending frees level and game images and loads the menu ones. If MenuForm
        // accepts the score, the form is shown with it before the menu screen is set up
        // underneath.
        endingImage = null;
        collectGarbage();
        clearLevelTiles();
        clearAllSprites();
        loadMenuSprites();
        initMenu();

        if (menu.qualifiesForEntry(score)) {
          menu.setScore(score);
          Display.getDisplay(GameMidlet.instance).setCurrent(menu);
          menu.open();
          Thread.yield();
        } else {
          menu = null;
          collectGarbage();
        }

        showMainMenu();

        // The menu cursor starts on "continue" only if showMainMenu found a save.
        menuIndex = hasSave ? 0 : 1;
        return;

      case 15:

        if (firePressed) {

          clearLevelTiles();
          clearAllSprites();
          loadMenuSprites();
          initMenu();

          if (menu.qualifiesForEntry(score)) {
            menu.setScore(score);
            Display.getDisplay(GameMidlet.instance).setCurrent(menu);
            menu.open();
            Thread.yield();
          } else {
            menu = null;
            collectGarbage();
          }

          showMainMenu();

          menuIndex = hasSave ? 0 : 1;
          return;

        }

        break;

      default:
        break;

    }

  }

  private static void notifyKeyState(int keyCode) {

    setKeyStates(keyCode);

  }

  /**
   * Records the key and its game action, then runs the three handlers. Soft keys (-6, -7) are kept
   * out of getGameAction so they never count as a direction or fire.
   */
  public final void keyPressed(int keyCode) {

    keyHeld = true;

    lastKeyCode = keyCode;
    lastGameAction = 9999;

    if ((lastKeyCode != -6) && (lastKeyCode != -7)) {
      lastGameAction = getGameAction(lastKeyCode);
    }

    onStateKey(lastKeyCode);
    onMenuKey(lastKeyCode);
    onGameKey(lastKeyCode);

  }

  /**
   * Handles the sound prompt, splash and loading states. Fire skips the splash wait.
   */
  private void onStateKey(int keyCode) {

    switch (gameState) {
      case 1:
      case 16:
        setKeyStates(keyCode);
        if (firePressed) {
          splashTimer = 0;
          return;
        }
        break;

      case 19:
        // Left soft turns sound on and right soft turns it off. Either one saves settings and
        // starts the splash, and the game thread is started here, not in the constructor.
        if (keyCode == -6) {
          soundEnabled = true;
          saveSettings();
          gameState = 1;
          splashTimer = 3000;
        }

        if (keyCode == -7) {
          soundEnabled = false;
          saveSettings();
          gameState = 1;
          splashTimer = 3000;
        }

        clearAndRepaint();

        if (gameState == 1) {
          gameThread = new Thread(this);
          gameThread.start();
          return;
        }
        break;

      default:
        break;
    }

  }

  /**
   * Runs the selected main menu item. Continue and new game fade out, swap menu images for game
   * images, then either load save "B" (restoring state 13 when a level was saved) or delete the
   * saves and start level 0.
   */
  private void activateMenuItem() {

    if (menuIndex == 0) {

      fadeOut();

      unloadMenuSprites();
      loadBaseImages();

      loadGame("B");

    }

    if (menuIndex == 1) {

      fadeOut();

      unloadMenuSprites();
      loadBaseImages();

      deleteSaves();

      return;

    }

    // Instructions load /ins.d into a box 96 pixels high and page in state 11.
    if (menuIndex == 4) {
      showDialog("/ins.d", 96);
      gameState = 11;
      return;
    }

    if (menuIndex == 3) {
      gameState = 8;
      return;
    }

    // Form and exit set gameState 0, which tells onMenuKey not to repaint and makes run idle.
    if (menuIndex == 2) {
      gameState = 0;
      initMenu();
      Display.getDisplay(GameMidlet.instance).setCurrent(menu);
      menu.open();
      Thread.yield();
      return;
    }

    if (menuIndex == 5) {
      gameState = 0;
      GameMidlet.shutdown();
    }

  }

  /**
   * Menu, options and instructions key handling. Every branch that changes the screen ends in
   * clearAndRepaint; the other branches return without a repaint.
   */
  private void onMenuKey(int keyCode) {

    setKeyStates(keyCode);

    switch (gameState) {

      case 3:
        if (upPressed) {
          // The first item is 0 with a save and 1 without. Moving up from it wraps to the last
          // item; for example without a save, up from 1 goes to 5.
          if (menuIndex > (hasSave ? 0 : 1)) {
            menuIndex--;
          } else {
            menuIndex = menuItemCount - 1;
          }
          clearAndRepaint();
          return;
        }

        if (downPressed) {
          // Down past the last item wraps back to the first allowed item.
          menuIndex = (menuIndex < (menuItemCount - 1)) ? (menuIndex + 1) : (hasSave ? 0 : 1);
          clearAndRepaint();
          return;
        }

        if (firePressed) {
          activateMenuItem();
          // gameState 0 means the form was opened or the game is exiting, so nothing more is
          // drawn.
          if (gameState != 0) {
            break;
          }
        }
        return;

      case 8:
      case 18:
        if (upPressed) {
          // The options screen has one row, so subIndex stays 0 whichever way the cursor moves.
          if (subIndex > 0) {
            subIndex--;
          } else {
            subIndex = 0;
          }

          clearAndRepaint();
        }

        if (downPressed) {
          if (subIndex < 0) {
            subIndex++;
          } else {
            subIndex = 0;
          }

          clearAndRepaint();
        }

        if (rightPressed) {
          if (subIndex == 0) {
            // Volume moves in steps of 20 between 0 and 100, with a tap sound as feedback.
            if (volume < 100) {
              volume += 20;
            }

            playTapSound();
          }

          clearAndRepaint();
        }

        if (leftPressed) {
          if (subIndex == 0) {
            if (volume > 0) {
              volume -= 20;
            }

            playTapSound();
          }

          clearAndRepaint();
        }

        if (firePressed) {
          if (subIndex == 0) {
            soundEnabled = !soundEnabled;
          }
          clearAndRepaint();
        }

        // Left soft keeps the changes and right soft reloads the stored settings, dropping them;
        // in state 8 both go back to the menu on the options item.
        if (softLeftPressed) {
          saveSettings();

          if (gameState == 8) {
            menuIndex = 3;
            showMainMenu();
          }
        }

        if (softRightPressed) {
          loadSettings();

          if (gameState == 8) {
            menuIndex = 3;
            showMainMenu();
          }

          break;
        }
        return;

      // Up and down page the instructions; fire or left soft returns to the menu on the
      // instructions item.
      case 11:
        if (downPressed) {
          if (pageIndex < pageCount - 1) {
            pageIndex++;
            break;
          }
          return;
        }

        if (upPressed) {
          if (pageIndex > 0) {
            pageIndex--;
            break;
          }
          return;
        }

        if (!firePressed && !softLeftPressed) {
          return;
        }

        menuIndex = 4;
        showMainMenu();
        break;

      default:
        return;

    }

    clearAndRepaint();

  }

  /**
   * Clears the direction bits a key set, including both bits of a diagonal, then clears the
   * one-shot flags because keyHeld is now false.
   */
  public final void keyReleased(int keyCode) {

    lastGameAction = 9999;
    if ((keyCode != -6) && (keyCode != -7)) {
      lastGameAction = getGameAction(keyCode);
    }

    if (keyCode == KEY_NUM9) {
      keyFlags &= ~0x60;
    } else if (keyCode == KEY_NUM3) {
      keyFlags &= ~0x22;
    } else if (keyCode == KEY_NUM7) {
      keyFlags &= ~0x44;
    } else if (keyCode == KEY_NUM1) {
      keyFlags &= ~6;
    } else if ((keyCode == KEY_NUM8) || (lastGameAction == DOWN)) {
      keyFlags &= ~0x40;
    } else if ((keyCode == KEY_NUM2) || (lastGameAction == UP)) {
      keyFlags &= ~2;
    } else if ((keyCode == KEY_NUM4) || (lastGameAction == LEFT)) {
      keyFlags &= ~4;
    } else if ((keyCode == KEY_NUM6) || (lastGameAction == RIGHT)) {
      keyFlags &= ~0x20;
    } else if ((keyCode == KEY_NUM5) || (lastGameAction == FIRE)) {
      keyFlags &= ~0x100;
    }

    keyHeld = false;
    notifyKeyState(keyCode);

  }

  /**
   * Paints splash, loading and sound prompt screens; other states draw nothing here.
   */
  private void paintState(Graphics g) {

    switch (gameState) {
      case 1:
        g.setColor(47871);
        g.fillRect(0, 0, 128, 128);
        if (splashImage != null) {
          g.drawImage(splashImage, 64, 64, (Graphics.HCENTER | Graphics.VCENTER));
          return;
        }
        break;

      case 2:
        g.setColor(47871);
        g.fillRect(0, 0, 128, 128);
        if (splashImage != null) {
          g.drawImage(splashImage, 128, 0, (Graphics.TOP | Graphics.RIGHT));
          return;
        }
        break;

      case 16: {
        g.setColor(47871);
        g.fillRect(0, 0, 128, 128);

        if (splashImage != null) {
          g.drawImage(splashImage, 128, 0, (Graphics.TOP | Graphics.RIGHT));
        }

        // The bar is made of whole segments that fit the 128 pixels, centred by startX.
        int numParts = 128 / loadingBarWidth;
        int startX = (128 - numParts * loadingBarWidth) / 2;

        if (loadTotal > 0 && loadIndex < loadTotal - 1) {

          // 16.16 fixed point share of the bar that is loaded
          int loadWidth = (loadIndex << 8 << 8) / (loadTotal - 1 << 8) * (numParts << 8) >> 8 >> 8;

          // Example with a 8-pixel segment: numParts is 16. At loadIndex 10 of 21, (10 << 16) /
          // (20 << 8) = 128, times 16 << 8 = 524288, >> 16 = 8 segments: a start piece, 6 middle
          // pieces and an end piece.
          int currentX = startX;

          loadingBar.frame = 0;
          loadingBar.setPosition(currentX, 128 - loadingBarHeight - 5);
          loadingBar.paint(g);

          currentX += loadingBarWidth;

          loadingBar.frame = 1;

          for (int i = 0; i < loadWidth - 2; i++) {
            loadingBar.setPosition(currentX, 128 - loadingBarHeight - 5);
            loadingBar.paint(g);

            currentX += loadingBarWidth;
          }

          loadingBar.frame = 2;

          loadingBar.setPosition(currentX, 128 - loadingBarHeight - 5);
          loadingBar.paint(g);

        }

        g.setClip(0, 0, 128, 128);

        g.drawImage(illustrationImage, 64, 128 - loadingBarHeight, (Graphics.BOTTOM | Graphics.HCENTER));

        break;
      }

      case 19:
        g.setColor(47871);
        g.fillRect(0, 0, 128, 128);

        g.setColor(999303);
        // Reads the prompt text directly, not through getString, so /s.b is scanned on every paint
        // of this screen.
        drawCenteredText(readStringResource("27"), (128 - fontLineHeight) / 2, g);
        drawOptionLeft(g);
        drawOptionRight(g);
        return;

      default:
        break;

    }
  }

  /**
   * Paints the main menu, options and instructions screens over the background.
   */
  private void paintMenuState(Graphics g) {

    switch (gameState) {

      case 3:
        clearToBackground(g);
        drawMenuItems(g);
        return;

      case 8:
        clearToBackground(g);
        drawOptionsMenu(g);
        break;

      case 11:
        clearToBackground(g);
        drawInstructions(g);
        return;

      default:
        break;

    }
  }

  /**
   * Centres a soft key label in the left 54 pixels of the bottom strip; drawRightText does the
   * same for the right 54 pixels.
   */
  private static void drawLeftText(Graphics g, String text) {

    int menuHeight = fontLineHeight + 2;
    int menuItemHeight = lineHeight + menuHeight;

    g.setClip(0, 0, 128, 128);
    int y = 128 - menuItemHeight;

    int w = font.stringWidth(text);

    g.setColor(999303);
    g.drawString(text, (54 - w) / 2, y + lineHeight - 1, (Graphics.TOP | Graphics.LEFT));

  }

  private static void drawRightText(Graphics g, String text) {

    int menuHeight = fontLineHeight + 2;
    int menuItemHeight = lineHeight + menuHeight;

    g.setClip(0, 0, 128, 128);
    int y = 128 - menuItemHeight;

    int w = font.stringWidth(text);

    g.setColor(999303);
    g.drawString(text, 128 - (54 + w) / 2, y + lineHeight - 1, (Graphics.TOP | Graphics.LEFT));

  }

  /**
   * Steps through -3 to 3 and wraps, so the absolute value runs 3, 2, 1, 0, 1, 2, 3.
   */
  private static void updateShake() {

    if (shakeOffset < 3) {
      shakeOffset++;
    } else {
      shakeOffset = -3;
    }

  }

  private static void drawSideIcon(Graphics g) {

    sideSprite.frame = 1;
    sideSprite.setPosition(sideSpriteWidth, 128 - sideSpriteHeight - 3);
    sideSprite.paint(g);

  }

  private static void drawOptionRight(Graphics g) {

    optionSprite.frame = 1;
    optionSprite.setPosition(128 - optionSpriteWidth, 128 - optionSpriteHeight);
    optionSprite.paint(g);

  }

  private static void drawOptionLeft(Graphics g) {

    optionSprite.frame = 0;
    optionSprite.setPosition(0, 128 - optionSpriteHeight);
    optionSprite.paint(g);

  }

  /**
   * Draws the frame image 3 pixels left of xOffset, with side sprites on each side pushed outwards
   * by the shake. Each call advances the shake by one step.
   */
  private static void drawFrameSprite(Graphics g, int xOffset, int yOffset) {

    g.setClip(0, hudHeight, 128, 128);
    updateShake();

    int x = xOffset - (sideSpriteWidth + 3);

    // left side sprite, shaking outwards
    sideSprite.frame = 0;
    sideSprite.setPosition(x - 3 - Math.abs(shakeOffset), yOffset);
    sideSprite.paint(g);

    // right side sprite, shaking outwards
    sideSprite.frame = 1;
    sideSprite.setPosition(x + 3 + Math.abs(shakeOffset) + sideSpriteWidth + frameImageWidth, yOffset);
    sideSprite.paint(g);

    g.setClip(0, 0, 128, 128);

    g.drawImage(frameImage, x + sideSpriteWidth, yOffset, (Graphics.TOP | Graphics.LEFT));

  }

  /**
   * Resets the clip, fills the background colour and draws the background picture against the top
   * right corner if it is loaded.
   */
  private static void clearToBackground(Graphics g) {

    g.setClip(0, 0, 128, 128);
    g.setColor(47871);
    g.fillRect(0, 0, 128, 128);
    if (splashImage != null) {
      g.drawImage(splashImage, 128, 0, (Graphics.TOP | Graphics.RIGHT));
    }
  }

  /**
   * One row per item from y 50 down. The item sheet frame equals the item index, and item 0 is
   * skipped when there is no save.
   */
  private static void drawMenuItems(Graphics g) {
    int yPos = 50;

    g.setClip(0, 0, 128, 128);

    for (int index = 0; index < menuItemCount; index++) {

      if (index < (hasSave ? 0 : 1)) {
        continue;
      }

      Sprite menuSprite = itemSprite;

      if (index == menuIndex) {
        menuSprite = itemSelectedSprite;
      }

      menuSprite.frame = index;
      menuSprite.setPosition(118 - itemSpriteWidth, yPos);
      menuSprite.paint(g);

      yPos += itemSpriteHeight;

    }
  }

  private void drawInstructions(Graphics g) {

    drawDialog(g);

    g.setClip(0, 0, 128, 128);
    itemSprite.setPosition(boxRight - itemSpriteWidth, boxY - lineHeight - itemSpriteHeight / 2);
    itemSprite.frame = 4;
    itemSprite.paint(g);

    drawSideIcon(g);

  }

  /**
   * Fills the body (orange when filled, blue when not), draws an inner outline that is highlighted
   * when selected, then a dark outer outline.
   */
  private static void drawButton(Graphics g, boolean selected, boolean filled, int x, int y, int w, int h) {

    if (filled) {
      g.setColor(16551986);
    } else {
      g.setColor(306668);
    }

    g.fillRect(x, y, w, h);

    if (selected) {
      g.setColor(16563545);
    } else {
      g.setColor(16777215);
    }

    g.drawRect(x + 1, y + 1, w - 2, h - 2);

    g.setColor(24994);
    g.drawRect(x, y, w, h);

  }

  /**
   * The sound toggle and volume bars. Adding 5 to a frame uses the second row of the 5 by 2 option
   * sheet for the highlighted row.
   */
  private void drawOptionsMenu(Graphics g) {

    int menuItemHeight = optionSpriteHeight + 1;

    drawOptionRight(g);
    drawOptionLeft(g);

    g.setClip(0, 0, 128, 128);

    int gapX = 126 - optionSpriteWidth * 2 - 60;

    int vWidth = gapX / 5;

    int vHeight = (menuItemHeight - 4) / 5;

    g.setColor(61440);

    optionSprite.frame = 3 + (subIndex == 0 ? 5 : 0);
    optionSprite.setPosition(60, 50);
    optionSprite.paint(g);

    if (soundEnabled) {
      optionSprite.frame = 0 + (subIndex == 0 ? 5 : 0);
    } else {
      optionSprite.frame = 1 + (subIndex == 0 ? 5 : 0);
    }

    optionSprite.setPosition(128 - optionSpriteWidth - 2, 50);
    optionSprite.paint(g);

    g.setClip(0, 0, 128, 128);

    // Example: volume 60 gives 3 filled bars.
    int filledBars = volume / 20;

    int barX = 60 + optionSpriteWidth + 2;

    // volume bars of growing height
    for (int j = 0; j < 5; j++) {
      // Bar j starts at 46 + vHeight * (6 - j) and is vHeight * (j + 1) high, so every bar ends at
      // 46 + 7 * vHeight and they grow from a shared base.
      drawButton(g, subIndex == 0, j < filledBars, barX, 46 + vHeight * (6 - j), vWidth,
          vHeight * (j + 1));
      barX += vWidth;
    }

  }

  /**
   * Paints play and the screens over it. Life lost, waiting for fire and game over all draw the
   * frozen playfield underneath.
   */
  private void paintGameState(Graphics g) {

    switch (gameState) {

      case 5:
        drawPlayfield(g);
        return;
      case 6:
        drawCountsScreen(g);
        drawPlayer(g);
        return;
      case 12:
        drawPlayfield(g);
        drawLifeLost(g);
        return;
      case 13:
        drawPlayfield(g);
        g.setClip(0, hudHeight, 128, 128);
        drawFrameSprite(g, 64, 128 - sideSpriteHeight - 2);
        return;
      case 14:
        drawEndScreen(g);
        break;
      case 15:
        drawPlayfield(g);
        drawGameOver(g);
        return;
      default:
        break;
    }

  }

  /**
   * Rough view test in world pixels against a 128 by 128 area, inclusive at the edges, so sprites
   * partly on screen are still drawn.
   */
  private static boolean intersectsView(int wPxX, int wPxY, int wPxW, int wPxH) {

    if (wPxX > (cameraX + 128))
      return false;
    if ((wPxX + wPxW) < cameraX)
      return false;
    if (wPxY > (cameraY + 128))
      return false;
    if ((wPxY + wPxH) < cameraY)
      return false;
    return true;

  }

  private void drawScore(Graphics g, int y) {
    textBuffer.setLength(0);
    textBuffer.append(score);
    // Right-aligns the score: each glyph takes digitWidth + 1, so 250 with 5-pixel glyphs starts
    // at 128 - 3 * 6 = 110.
    int x = 128 - (textBuffer.length() * (digitWidth + 1));
    drawDigits(textBuffer.toString(), x, y, g);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * HUD for timed levels: a bar of the time left against the level's full time, plus tile 16 at
   * the top left.
   */
  private void drawPlayerHud(Graphics g) {

    int[] hudActiveColours = hudColours;

    // After a timed-level hit the bar uses hurtColours for six HUD draws.
    if (hurtFlash > 0) {
      // hurtFlash is lowered on each HUD draw, so the hurt colours show for six frames.
      hudActiveColours = hurtColours;
      hurtFlash--;
    }

    drawHealthBar(g, hudActiveColours, 8, 6, 96, timeRemaining, getLevelTimer());

    g.drawImage(tileImages[16], 2, 2, (Graphics.TOP | Graphics.LEFT));
  }

  /**
   * Draws the 20-pixel tiles that overlap the view. Seven columns and rows are enough unless the
   * offset is over 10. Example: cameraX 135 gives tile column 6 and offset 15, so 8 columns are
   * drawn starting at x = -15.
   */
  private static void drawTileMap(Graphics g, int cameraX, int cameraY,
      byte tiles[][], int sprite_id) {

    int tileX = cameraX / 20;
    int tileY = cameraY / 20;
    int offsetX = cameraX % 20;
    int offsetY = cameraY % 20;
    int numHorizontal = 7;
    int numVertical = 7;

    if (offsetX > 10)
      numHorizontal += 1;
    if (offsetY > 10)
      numVertical += 1;

    int width = tiles.length;
    int height = tiles[0].length;

    for (int i = 0; i < numHorizontal; i++) {

      for (int j = 0; j < numVertical; j++) {

        if ((i + tileX) < 0 || (j + tileY) < 0)
          continue;
        if ((j + tileY) >= height || (i + tileX) >= width)
          continue;

        // tiles is indexed [column][row], matching how loadLevel fills levelTiles.
        int t = tiles[i + tileX][j + tileY];

        if (t == 0) {
          continue;
        }

        int x = (i * 20) - offsetX;
        int y = (j * 20) - offsetY;

        if (y + 20 < hudHeight)
          continue;

        // clip away the part of the tile under the HUD
        int clipY = y;
        if (y < hudHeight) {
          clipY = hudHeight;
        }
        g.setClip(x, clipY, 20, 20);
        // Tile value t picks column (t - 1) % 6 of the sheet: the sheet is drawn shifted left so
        // that column lands in the clip.
        t = t - 1;

        x -= (t % 6) * 20;

        g.drawImage(tileImages[sprite_id], x, y,
            (Graphics.TOP | Graphics.LEFT));

      }

    }

  }

  /**
   * Draws the play screen: map, then objects, enemies, items, shots and the player on top, then
   * the HUD when needed and any open text box.
   */
  private void drawPlayfield(Graphics g) {

    g.setClip(0, hudHeight, 128, 128);
    g.setColor(backgroundColor);
    g.fillRect(0, hudHeight, 128, 128);
    // Subtracting hudHeight from the camera y draws the map hudHeight lower, matching the
    // entities, which add hudHeight to their screen y.
    drawTileMap(g, cameraX, cameraY - hudHeight, levelTiles, 0);

    drawObjects(g);
    drawEnemies(g);
    drawItems(g);
    drawShots(g);
    drawPlayer(g);

    g.setClip(0, hudHeight, 128, 128);

    if (redrawNeeded) {

      // During a fade the HUD stays marked dirty, so it is still redrawn on every frame of the
      // fade.
      if (fadeState == 0) {
        redrawNeeded = false;
      }

      g.setClip(0, 0, 128, hudHeight);
      g.setColor(5422583);
      g.fillRect(0, 0, 128, hudHeight);
      g.setColor(1998774);
      g.fillRect(0, hudHeight - 1, 128, 1);

      int iconX = -iconHeight;

      if (level < 10) {

        // Levels below 10 show one heart per health point, the lives count as "x" plus lives, and
        // the score.
        for (int i = 0; i < health; i++) {
          g.drawImage(tileImages[33], iconX += iconHeight, 0, (Graphics.TOP | Graphics.LEFT));
        }

        g.drawImage(tileImages[32], 0, iconHeight, (Graphics.TOP | Graphics.LEFT));
        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(lives);
        drawDigits(textBuffer.toString(), iconWidth, iconHeight + 2, g);
        drawScore(g, 0);

      } else {

        drawPlayerHud(g);
        drawScore(g, 4);
        // Timed levels redraw the HUD every frame because the time bar moves.
        redrawNeeded = true;

      }

    }

    if (dialogOpen) {
      drawDialog(g);
      drawFrameSprite(g, 64, 128 - sideSpriteHeight - 2);
    }

  }

  private static void drawHealthBar(Graphics g, int[] colors, int x, int y, int width, int current, int max) {

    // 16.16 fixed point share of the bar to fill
    int filled = (current / 1000 << 8 << 8) / (max / 1000 << 8) * (width << 8) >> 8 >> 8;

    // Filled width is computed in whole seconds. Example: current 15000, max 30000, width 96 gives
    // (15 << 16) / (30 << 8) = 128, times 96 << 8, >> 16 = 48 pixels. max must be at least 1000;
    // getLevelTimer never returns less than 25000.
    g.setColor(colors[0]);
    g.fillRect(x, y, width, 5);

    g.setColor(colors[1]);
    g.fillRect(x, y, width, 2);

    g.setColor(colors[2]);
    g.fillRect(x, y, filled, 4);

    g.setColor(colors[3]);
    g.fillRect(x, y, filled, 2);

    g.setColor(colors[4]);
    g.fillRect(x, y + 4, filled, 1);

    g.setColor(0);
    g.drawRect(x, y, width - 1, 5);

  }

  /**
   * The tally screen between levels, with the background fading and then the rows appearing one by
   * one. The left column holds item counts, the right enemy counts.
   */
  private void drawCountsScreen(Graphics g) {

    int grey = 0;

    g.setClip(0, 0, 128, 128);
    // grey level fading from white to black while the timer runs down
    grey = ((tallyTimer - 2000) / 10 << 3 << 3) / 800 * 2040 >> 3 >> 3;

    // Example: tallyTimer 3000 gives (100 << 6) / 800 = 8, times 2040, then >> 6 = 255. 2500 gives
    // 127, and from 2000 down the value is negative and clamped to 0.
    if (grey < 0) {
      grey = 0;
    }

    // One grey value copied into the red, green and blue bytes.
    int color = grey + (grey << 8) + (grey << 16);

    g.setColor(color);
    g.fillRect(0, 0, 128, 128);

    g.setColor(16777215);

    textBuffer.setLength(0);
    textBuffer.append(getString("23"));
    textBuffer.append(" ");
    textBuffer.append(level);
    textBuffer.append(" ");
    textBuffer.append(getString("22"));

    drawCenteredText(textBuffer.toString(), 10, g);

    drawPlayer(g);

    // Example with 5-pixel digits: columnWidth 85 and columnLeft (128 - 85) / 3 = 14.
    int columnWidth = 25 + 12 * digitWidth;
    int columnLeft = (128 - columnWidth) / 3;
    if (columnLeft < 0) {
      columnLeft = 0;
    }

    int rowY = 10 + (fontLineHeight + 1) / 2 * 3;
    int columnX = columnLeft;

    for (int i = 0; i < 8; i++) {

      // Row i appears once tallyTimer drops below 3000 - 200 * i, so rows show one after another,
      // five 40 ms paints apart. Only kinds with itemsSpawned above zero get a row.
      if (tallyTimer < (3000 - (i * 200)) && itemsSpawned[i] > 0) {

        g.setClip(0, 0, 128, 128);

        // selectedEnemy marks one row: item kinds use 0 to 7 and enemy kinds 11 to 17. It is green
        // when every one was taken or knocked out and red otherwise.
        if (selectedEnemy == i) {

          if (itemsTaken[i] == itemsSpawned[i]) {
            g.setColor(65280);
          } else {
            g.setColor(16711680);
          }

          g.fillRect(2, rowY - (11 - digitHeight) / 2, columnWidth / 2 + columnLeft, 13);

        }

        g.drawImage(getItemImage(i), columnX, rowY + digitHeight / 2, (Graphics.VCENTER | Graphics.LEFT));
        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(itemsTaken[i]);
        textBuffer.append("/");
        textBuffer.append(itemsSpawned[i]);
        drawDigits(textBuffer.toString(), columnX + 11 + 2, rowY, g);
        rowY += 13;

      }

    }

    int rowY2 = 10 + (fontLineHeight + 1) / 2 * 3;
    int columnX2 = 2 * columnLeft + 6 * digitWidth + 11;

    for (int i = 1; i <= 7; i++) {

      // The second column continues the same stagger after the eighth step, for kinds 1 to 7 of
      // enemiesKnockedOut against enemiesSpawned.
      if (tallyTimer < (3000 - (8 + i) * 200) && enemiesSpawned[i] > 0) {

        g.setClip(0, 0, 128, 128);

        if (selectedEnemy == i + 10) {

          if (enemiesKnockedOut[i] == enemiesSpawned[i]) {
            g.setColor(65280);
          } else {
            g.setColor(16711680);
          }

          g.fillRect(columnX2 - columnLeft + 2, rowY2 - (11 - digitHeight) / 2,
              columnWidth / 2 + columnLeft, 13);

        }

        tileSprites[18].frame = i - 1;
        tileSprites[18].setPosition(columnX2, rowY2 - (14 - digitHeight) / 2);
        tileSprites[18].paint(g);

        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(enemiesKnockedOut[i]);
        textBuffer.append("/");
        textBuffer.append(enemiesSpawned[i]);
        drawDigits(textBuffer.toString(), columnX2 + 14 + 4, rowY2, g);

        rowY2 += 13;

      }

    }

    // tallyTimer runs down in paint, 40 per call, not in run; state 6 only repaints.
    tallyTimer -= 40;

  }

  /**
   * Ending screen: a text box tall enough for the ending picture plus 8 pixels and 50 for text,
   * with the picture at its top and the text below it.
   */
  private void drawEndScreen(Graphics g) {

    clearToBackground(g);

    drawTextBox(g, 50 + endingImageHeight + 8);

    g.setClip(0, 0, 128, 128);

    g.drawImage(endingImage, 64, boxY + 4, (Graphics.TOP | Graphics.HCENTER));

    drawTextLines(g, endingImageHeight + 8);

    drawPageNumber(g);

    drawFrameSprite(g, 64, 128 - sideSpriteHeight - 2);

  }

  /**
   * Life-lost box: string "24" centred over the frozen playfield. drawGameOver does the same with
   * string "25".
   */
  private void drawLifeLost(Graphics g) {

    int lineH = fontLineHeight + 1;

    drawTextBox(g, 2 * lineH);
    g.setClip(0, 0, 128, 128);

    String msg = getString("24");

    g.drawString(msg, (128 - font.stringWidth(msg)) / 2, (128 - lineH) / 2, (Graphics.TOP | Graphics.LEFT));

    drawFrameSprite(g, 64, 128 - sideSpriteHeight - 2);

  }

  private void drawGameOver(Graphics g) {

    int lineH = fontLineHeight + 1;

    drawTextBox(g, 2 * lineH);
    g.setClip(0, 0, 128, 128);

    String msg = getString("25");

    g.drawString(msg, (128 - font.stringWidth(msg)) / 2, (128 - lineH) / 2, (Graphics.TOP | Graphics.LEFT));

    drawFrameSprite(g, 64, 128 - sideSpriteHeight - 2);

  }

  private static void startFade() {

    fadeState = 1;
    fadeCounter = 0;

  }

  /**
   * Blocks the caller, repainting until drawFade has closed the border (about 11 paints) and set
   * fadeState to 2. The caller can then swap screens under a covered display.
   */
  private void fadeOut() {

    startFade();

    do {

      repaint();
      serviceRepaints();

    } while (fadeState == 1);

  }

  /**
   * After a fadeOut, keeps repainting until the border has opened again; it returns at once if no
   * fade is waiting to open.
   */
  private void waitFade() {

    if (fadeState != 2) {
      return;
    }

    do {

      repaint();
      serviceRepaints();

    } while (fadeState != 0);

  }

  /**
   * Moves the fade one step and draws the closing border. Example: fadeCounter 5 gives (5 << 16) /
   * 2560 = 128, times 16384, >> 16 = 32 pixels on each side; at 10 it reaches 64 and covers the
   * screen.
   */
  private static void drawFade(Graphics g) {

    if (fadeState == 0) {
      return;
    }

    if (fadeState == 1) {

      if (fadeCounter < 10) {
        fadeCounter++;
      } else {
        fadeState = 2;
      }

    } else if (fadeCounter > 0) {
      fadeCounter--;
    } else {
      fadeState = 0;
    }

    g.setClip(0, 0, 128, 128);
    g.setColor(47871);

    // fixed point: counter / 10 * 64, the border closing in from each side
    int halfWidth = (fadeCounter << 8 << 8) / 2560 * 16384 >> 8 >> 8;
    int halfHeight = (fadeCounter << 8 << 8) / 2560 * 16384 >> 8 >> 8;

    g.fillRect(0, 0, 128, halfHeight);
    g.fillRect(0, 128 - halfHeight, 128, halfHeight);

    g.fillRect(0, 0, halfWidth, 128);
    g.fillRect(128 - halfWidth, 0, halfWidth, 128);

    g.drawImage(illustrationImage, 64, 128 - loadingBarHeight, (Graphics.HCENTER | Graphics.VCENTER));

  }

  /**
   * All three painters run on every frame, but each only draws its own states; the fade goes last
   * so it covers everything.
   */
  public final void paint(Graphics g) {
    g.setFont(font);
    paintGameState(g);
    paintMenuState(g);
    paintState(g);
    drawFade(g);
  }

  /**
   * Defaults: sound on at volume 20.
   */
  private static void resetSettings() {

    soundEnabled = true;
    volume = 20;

  }

  /**
   * Creates store "A" with one settings record if it is empty. In a new record store the first
   * record gets id 1, which saveSettings overwrites.
   */
  private static void initSaveRecord() {

    try {

      saveStore = RecordStore.openRecordStore("A", true);

      if (saveStore.getNumRecords() == 0) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeBoolean(soundEnabled);
        dos.writeByte(volume);

        saveStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);

      }

      saveStore.closeRecordStore();

    } catch (Exception ex) {
    }

  }

  /**
   * Reads the first record of store "A". Any failure, such as the store not existing yet, falls
   * back to the defaults and creates the store.
   */
  private void loadSettings() {
    boolean failed = false;

    try {

      saveStore = RecordStore.openRecordStore("A", false);

      RecordEnumeration enumerator = saveStore.enumerateRecords(null, null, false);

      int recordId = enumerator.nextRecordId();

      byte[] data = saveStore.getRecord(recordId);

      ByteArrayInputStream bis = new ByteArrayInputStream(data);

      DataInputStream dis = new DataInputStream(bis);

      soundEnabled = dis.readBoolean();
      volume = dis.readByte();

      saveStore.closeRecordStore();

    } catch (Exception ex) {
      failed = true;
    }

    if (failed) {
      resetSettings();
      initSaveRecord();
    }

  }

  /**
   * Overwrites record 1 of store "A" with the sound flag and volume; errors are ignored.
   */
  private static void saveSettings() {

    try {

      saveStore = RecordStore.openRecordStore("A", false);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(bos);

      dos.writeBoolean(soundEnabled);
      dos.writeByte(volume);

      saveStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);

      saveStore.closeRecordStore();

    } catch (Exception exception) {
    }

  }

  /**
   * Field order here must match readGameState exactly. Beyond gameState, level and timeRemaining,
   * everything is written only during play (state 5). takenLives and readSigns are written from
   * the last element down and read back the same way.
   */
  private static void writeGameState(DataOutputStream dos) throws IOException {

    // The header is always written. The body is only written during play, so a save made in
    // another state restores just the state, level and time.
    dos.writeByte(gameState);
    dos.writeByte(level);
    dos.writeInt(timeRemaining);

    if (gameState == 5) {

      for (int i = takenLives.length - 1; i >= 0; i--) {
        dos.writeInt(takenLives[i]);
      }

      dos.writeByte(selectedEnemy);
      dos.writeInt(playerFineX);
      dos.writeInt(playerFineY);
      dos.writeInt(velX);
      dos.writeInt(velY);
      dos.writeInt(playerX);
      dos.writeInt(playerY);
      dos.writeBoolean(inWater);
      dos.writeBoolean(keyItemInPlay);
      dos.writeInt(invulnerableTimer);
      dos.writeByte(heartCount);
      dos.writeByte(health);
      dos.writeInt(score);
      dos.writeByte(lives);

      for (int i = 0; i < 8; i++) {
        dos.writeByte(enemiesKnockedOut[i]);
        dos.writeByte(enemiesSpawned[i]);
        dos.writeByte(itemsTaken[i]);
        dos.writeByte(itemsSpawned[i]);
      }

      writeEnemies(dos);
      writeItems(dos);
      writeObjects(dos);

    }

  }

  /**
   * Deletes the store first, so each save holds exactly one record with the whole state.
   */
  private void saveGame(String saveName) {

    deleteStore(saveName);

    try {

      tempStore = RecordStore.openRecordStore(saveName, true);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      writeGameState(dos);

      tempStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);

      tempStore.closeRecordStore();

    } catch (Exception ex) {
    } finally {
      if (tempStore != null) {
        try {
          tempStore.closeRecordStore();
        } catch (Exception ex) {
        }
      }
    }

  }

  private static void deleteStore(String storeName) {

    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception ex) {
    }

  }

  private void readGameState(DataInputStream dis) throws IOException {

    // gameState is read first because it decides whether a body follows.
    gameState = dis.readByte();
    level = dis.readByte();
    timeRemaining = dis.readInt();

    if (gameState == 5) {

      // startLevel reloads the level file first. Npc types, limits and sizes and the object
      // sprites are not saved and come from that file; the saved arrays then overwrite the freshly
      // spawned state.
      startLevel();

      // takenLives lists the extra lives already taken. After it is read, removeTakenLives
      // removes them from the reloaded level.
      clearSlots(takenLives);
      clearSlots(readSigns);
      for (int i = takenLives.length - 1; i >= 0; i--) {
        takenLives[i] = dis.readInt();
      }

      removeTakenLives();

      selectedEnemy = dis.readByte();

      // Loaded play resumes in state 13, waiting for fire.
      gameState = 13;

      playerFineX = dis.readInt();
      playerFineY = dis.readInt();
      // halt false places the player and camera without collision tests.
      movePlayer(playerFineX, playerFineY, false);

      velX = dis.readInt();
      velY = dis.readInt();
      playerX = dis.readInt();
      playerY = dis.readInt();
      inWater = dis.readBoolean();
      keyItemInPlay = dis.readBoolean();
      invulnerableTimer = dis.readInt();
      heartCount = dis.readByte();
      health = dis.readByte();
      score = dis.readInt();
      lives = dis.readByte();

      for (int i = 0; i < 8; i++) {
        enemiesKnockedOut[i] = dis.readByte();
        enemiesSpawned[i] = dis.readByte();
        itemsTaken[i] = dis.readByte();
        itemsSpawned[i] = dis.readByte();
      }

      readEnemies(dis);
      readItems(dis);
      readObjects(dis);

    }

  }

  /**
   * Reads the first record of the named store into the game state; errors are swallowed and the
   * store is closed in finally.
   */
  private void loadGame(String saveName) {

    try {

      tempStore = RecordStore.openRecordStore(saveName, false);
      RecordEnumeration enumerator = tempStore.enumerateRecords(null, null, false);
      int recordId = enumerator.nextRecordId();
      byte[] data = tempStore.getRecord(recordId);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      readGameState(dis);

      tempStore.closeRecordStore();

    } catch (Exception ex) {
    } finally {
      if (tempStore != null) {
        try {
          tempStore.closeRecordStore();
        } catch (Exception ex) {
        }
      }
    }

  }

  /**
   * True only if the store opens and holds at least one record.
   */
  private static boolean storeExists(String storeName) {

    boolean exists;

    try {

      tempStore = RecordStore.openRecordStore(storeName, false);

      exists = tempStore.enumerateRecords(null, null, false).numRecords() > 0;
      tempStore.closeRecordStore();

      tempStore = null;

      collectGarbage();

    } catch (Exception ex) {

      exists = false;

    }

    if (tempStore != null) {
      try {
        tempStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }

    tempStore = null;
    collectGarbage();

    return exists;

  }

  private static void collectGarbage() {

    System.gc();

  }

  /**
   * Returns null on any failure. The collections before and after free memory for decoding on
   * small heaps.
   */
  private static Image loadImage(String path) {

    Image img = null;

    collectGarbage();

    try {
      img = Image.createImage(path);
    } catch (Throwable ex) {
    }

    collectGarbage();

    return img;

  }

  /**
   * Splits an image into a numX by numY grid of frames. It gives null if the image fails to load,
   * because the null image throws inside the try.
   */
  private static Sprite loadSpriteSheet(String path, int numX, int numY) {

    Sprite sprite;

    try {
      Image img = loadImage(path);
      int sw = img.getWidth() / numX;
      int sh = img.getHeight() / numY;
      sprite = new Sprite(img, sw, sh);
    } catch (Exception ex) {
      sprite = null;
    }

    collectGarbage();

    return sprite;

  }

  private static Sprite makeSpriteSheet(Image image, int numX, int numY) {

    Sprite sprite;

    try {
      int sw = image.getWidth() / numX;
      int sh = image.getHeight() / numY;
      sprite = new Sprite(image, sw, sh);
    } catch (Exception ex) {
      sprite = null;
    }

    return sprite;

  }

  /**
   * Greedy word wrap. Each word costs its width plus 7 pixels for the space. A token that is
   * exactly "\n", set off by spaces, forces a break. Lines keep their trailing space, and blank
   * lines are dropped.
   */
  private static Vector wrapText(String text, int maxW) {

    Vector lines = new Vector();

    int j = 0;
    int k = 0;

    int lineStart = 0;

    int wordStart = 0;
    text = text + " ";

    while ((k = text.indexOf(" ", wordStart)) != -1) {

      int charW = font.stringWidth(text.substring(wordStart, k));

      if (((j + charW) > maxW) || (text.substring(wordStart, k).equals("\n"))) {

        if (!text.substring(lineStart, wordStart).trim().equals("")) {
          lines.addElement(text.substring(lineStart, wordStart));
        }
        if (text.substring(wordStart, k).equals("\n")) {
          lineStart = k;
        } else {
          lineStart = wordStart;
        }
        j = 0;

      }

      wordStart = k + 1;
      j += charW + 7;
    }

    if (!text.substring(lineStart, wordStart).trim().equals("")) {
      lines.addElement(text.substring(lineStart, wordStart));
    }

    return lines;

  }

  /**
   * Reads the whole resource into textBuffer one char at a time, converts it back to bytes with
   * the default encoding and decodes those as UTF-8. textBuffer ends up holding the decoded text,
   * empty if reading failed; the result tells whether reading worked.
   */
  private boolean readTextResource(String resourcePath) {

    boolean successFlag = false;

    textBuffer.setLength(0);

    try {
      InputStream stream = getClass().getResourceAsStream(resourcePath);

      InputStreamReader reader = new InputStreamReader(stream);

      int ch = reader.read();

      while (ch != -1) {
        textBuffer.append((char) ch);
        ch = reader.read();
      }

      reader.close();

      successFlag = true;

      collectGarbage();

    } catch (Exception ex) {
    }

    String result = decodeUtf8(textBuffer.toString().getBytes());

    textBuffer.setLength(0);
    textBuffer.append(result);

    collectGarbage();

    return successFlag;

  }

  // Builds an indexed PNG in memory (stored, uncompressed zlib block) from raw pixel indices.
  private static Image buildPng(int width, int height, int numColors, byte[] pixelData, byte[] palette,
      int trnsChunkSize, int orientation, int dataOffset, int paletteOffset) {

    // Orientations 4 and 5 turn the picture a quarter turn, so the output width and height swap.
    if (orientation > 3) {
      int tmp = width;
      width = height;
      height = tmp;
    }

    // 80 bytes cover everything but palette and pixels: signature and IHDR 33, PLTE framing 12,
    // IDAT framing with zlib header, stored block header and Adler-32 23, IEND 12. A tRNS chunk
    // adds 12 bytes of framing plus its 1 + trnsChunkSize entries.
    pngSize = numColors * 3 + (width + 1) * height + 80;

    if (trnsChunkSize > -1) {
      pngSize += 13 + trnsChunkSize;
    }

    pngBuffer = new byte[pngSize];

    for (int i = 0; i < pngHeader.length; i++) {
      pngBuffer[i] = pngHeader[i];
    }

    // Only the low byte of width and height is written into the zero-filled IHDR, so both must be
    // below 256.
    pngBuffer[19] = (byte) width;
    pngBuffer[23] = (byte) height;
    writePos = 29;
    // IHDR CRC over its type and 13 data bytes, 17 bytes from offset 12.
    writeInt32(crc32(pngBuffer, 12, 17));

    writeInt32(numColors * 3);
    chunkStart = writePos;

    // "PLTE"
    writeInt32(1347179589L);
    for (int i = 0; i < numColors * 3; i++) {
      pngBuffer[writePos++] = palette[i + paletteOffset * 3];
    }

    writeInt32(crc32(pngBuffer, chunkStart, writePos - chunkStart));

    // Writes trnsChunkSize opaque entries and then one 0, so palette index trnsChunkSize is fully
    // transparent; loadImageStrip passes 0, which makes index 0 transparent.
    if (trnsChunkSize > -1) {
      writeInt32(trnsChunkSize + 1);
      chunkStart = writePos;

      // "tRNS"
      writeInt32(1951551059L);
      for (int i = 0; i < trnsChunkSize; i++) {
        pngBuffer[writePos++] = -1;
      }
      pngBuffer[writePos++] = 0;
      writeInt32(crc32(pngBuffer, chunkStart, writePos - chunkStart));
    }

    // One filter byte per row plus the pixels. A single stored block holds at most 65535 bytes, so
    // (width + 1) * height must fit in 16 bits.
    int dataSize = (width + 1) * height;
    writeInt32(dataSize + 11);
    chunkStart = writePos;

    // "IDAT"
    writeInt32(1229209940L);

    // zlib header and a single stored block with LEN and NLEN
    pngBuffer[writePos++] = 120;
    // zlib header 0x78 0xDA, then a stored block marked final, its 16-bit length low byte first,
    // and the one's complement of that length.
    pngBuffer[writePos++] = -38;
    pngBuffer[writePos++] = 1;
    pngBuffer[writePos++] = (byte) (dataSize & 0xff);
    pngBuffer[writePos++] = (byte) (dataSize >>> 8 & 0xff);
    pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
    writePos++;
    pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
    writePos++;

    int dataStart = writePos;

    // Writes each output row as filter type 0 followed by pixels. 0 copies as is, 1 mirrors each
    // row, 2 flips top to bottom, 3 does both, 4 turns a quarter turn clockwise and 5 a quarter
    // turn anticlockwise.
    switch (orientation) {

      case 0: {
        int sourceIndex = dataOffset;
        for (int i = 0; i < height; i++) {
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[sourceIndex++];
          }
        }
        break;
      }

      case 1:
        for (int i = 0; i < height; i++) {
          int pixelIndex = (i + 1) * width - 1 + dataOffset;
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[pixelIndex--];
          }
        }
        break;

      case 2:
        for (int i = 0; i < height; i++) {
          int pixelIndex = (height - i - 1) * width + dataOffset;
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[pixelIndex++];
          }
        }
        break;

      case 3:
        for (int i = 0; i < height; i++) {
          int pixelIndex = (height - i) * width - 1 + dataOffset;
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[pixelIndex--];
          }
        }
        break;

      case 4: {
        int sourceIndex = (width - 1) * height + dataOffset;
        for (int i = 0; i < height; i++) {
          int pixelIndex = sourceIndex + i;
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[pixelIndex];
            pixelIndex -= height;
          }
        }
        break;
      }

      case 5: {
        int sourceIndex = height + dataOffset - 1;
        for (int i = 0; i < height; i++) {
          int pixelIndex = sourceIndex - i;
          pngBuffer[writePos++] = 0;
          for (int j = 0; j < width; j++) {
            pngBuffer[writePos++] = pixelData[pixelIndex];
            pixelIndex += height;
          }
        }
        break;
      }

      default:
        break;

    }

    // Adler-32 of the stored data
    int s1 = 1;
    // Adler-32 over the stored data; taking both sums mod 65521 at every byte keeps them in int
    // range.
    int s2 = 0;

    for (int i = 0; i < dataSize; i++) {
      s1 += pngBuffer[dataStart + i] & 0xFF;
      s2 += s1;
      s1 %= 65521;
      s2 %= 65521;
    }

    // The Adler checksum goes inside IDAT, so the CRC after it covers it too.
    writeInt32((s2 << 16) | s1);
    writeInt32(crc32(pngBuffer, chunkStart, writePos - chunkStart));

    for (int i = 0; i < pngTrailer.length; i++) {
      pngBuffer[writePos++] = pngTrailer[i];
    }

    collectGarbage();

    Image img = Image.createImage(pngBuffer, 0, writePos);

    collectGarbage();

    // The PNG bytes are dropped once the image exists, freeing the largest buffer.
    pngBuffer = null;

    collectGarbage();

    return img;

  }

  /**
   * Writes the low 32 bits big-endian at writePos and advances it by 4.
   */
  private static void writeInt32(long value) {

    pngBuffer[writePos++] = (byte) (value >>> 24 & 0xFFL);
    pngBuffer[writePos++] = (byte) (value >>> 16 & 0xFFL);
    pngBuffer[writePos++] = (byte) (value >>> 8 & 0xFFL);
    pngBuffer[writePos++] = (byte) (value & 0xFFL);

  }

  /**
   * Standard CRC-32 (start all ones, final inversion), returned unsigned in a long for writeInt32.
   */
  private static long crc32(byte[] b, int off, int len) {

    int crc = -1;
    while (--len >= 0) {
      crc = crcTable[(crc ^ b[off++]) & 0xff] ^ (crc >>> 8);
    }
    return ~crc & 0xffffffffL;

  }

  /**
   * Reads length bytes from offset in a resource. With length 0 the first 4 bytes after the offset
   * give the length, big-endian. Returns null on failure.
   */
  private byte[] readResourceBytes(String path, int offset, int length) {

    try {

      InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());

      stream.skip(offset);

      if (length == 0) {
        length = ((stream.read() & 255) << 24) | ((stream.read() & 255) << 16) | ((stream.read() & 255) << 8)
            | (stream.read() & 255);
      }

      byte[] data = new byte[length];

      stream.read(data, 0, data.length);
      stream.close();
      collectGarbage();

      return data;

    } catch (Exception ex) {

      ex.printStackTrace();
      collectGarbage();

    }

    return null;

  }

  /**
   * Strip format: one count byte, then for each image a width byte, a height byte and width *
   * height palette indices. Each image is built twice, normal and mirrored. A failure building a
   * normal image leaves its slot null, but a failure on the mirrored copy returns null for the
   * whole strip.
   */
  private Image[] loadImageStrip(String path, byte[] paletteColors) {

    try {

      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

      char count = (char) dis.readUnsignedByte();

      // normal images first, mirrored copies after them
      Image[] imgs = new Image[count + count];

      for (int j = 0; j < count; j++) {

        char w = (char) dis.readUnsignedByte();
        char h = (char) dis.readUnsignedByte();

        byte[] buff = new byte[w * h];

        dis.read(buff, 0, buff.length);

        Image img = null;

        try {
          img = buildPng(w, h, 256, buff, paletteColors, 0, 0, 0, 0);
        } catch (Exception ex) {
        }

        imgs[j] = img;

        imgs[count + j] = buildPng(w, h, 256, buff, paletteColors, 0, 1, 0, 0);
        collectGarbage();
      }

      dis.close();

      return imgs;

    } catch (Exception ex) {
      return null;
    }

  }

  /**
   * Result runs from -(num - 1) to num - 1 because nextInt can be negative; randomPositive and
   * randomByte take the absolute value, giving 0 to num - 1.
   */
  private static int randomInt(int num) {

    return (random.nextInt() % num);
  }

  private static int randomPositive(int num) {

    return (Math.abs(random.nextInt() % num));
  }

  private static byte randomByte(int num) {
    return (byte) Math.abs(randomInt(num));
  }

  /**
   * Stops and releases any sound still held before making the new one. Gain is volume / 10 * 25
   * with integer division, so volume 20 gives 50 and 100 gives 250.
   */
  private void playSound(int id) {
    if (!soundEnabled) {
      return;
    }

    byte[] soundData = getSoundBytes(id);

    try {
      if (sound != null) {
        sound.stop();
        sound.release();
        sound = null;
      }
      sound = new Sound(soundData, 1);
      sound.init(soundData, 1);
      sound.setGain(volume / 10 * 25);
      sound.play(1);

    } catch (Exception ex) {
    }
  }

  private void initMenu() {

    // The form height is rounded down to whole lines, for example 65 with 13-pixel lines.
    int menuFormHeight = 74 / fontLineHeight * fontLineHeight;

    menu = new MenuForm("AliThePenguin", this, font, -6, -7, 1, boxX + 5, (128 - menuFormHeight) / 2, menuWidth - 10,
        menuFormHeight);

    // The inner area is adjusted after construction: moved right 5 and widened 5, moved up 10 and
    // shortened 10.
    menu.innerX += 5;
    menu.innerY -= 10;
    menu.innerWidth += 5;
    menu.innerHeight -= 10;

    menu.setTop(menu.baseY + (getPadding() << 1) + font.getHeight());

    menu.backColor = 999303;

  }

  /**
   * Background for the form: the menu background, an 84-pixel text box and item frame 2 set into
   * its top right.
   */
  public final void drawMenuBackground(Graphics g) {
    clearToBackground(g);
    drawTextBox(g, 84);
    itemSprite.setPosition(boxRight - itemSpriteWidth, boxY - lineHeight - itemSpriteHeight / 2);
    itemSprite.frame = 2;
    itemSprite.paint(g);
    g.setClip(0, 0, 128, 128);
  }

  public final void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(9097710);
    g.fillRect(x + 2, y + 2, w - 3, h - 3);
    g.setColor(999303);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(999303);
  }

  public final void drawLeftLabel(Graphics g, String text) {
    drawLeftText(g, text);
  }

  public final void drawRightLabel(Graphics g, String text) {
    drawRightText(g, text);
  }

  public final void drawSelectableBox(Graphics g, int x, int y, int w, int h, boolean selected, boolean pressed) {
    if (pressed) {
      g.setColor(4368080);
    } else if (selected) {
      g.setColor(9097710);
    } else {
      g.setColor(16777215);
    }

    g.fillRect(x + 2, y + 2, w - 4, h - 4);

    if (selected) {
      g.setColor(1388373);
      return;
    }

    g.setColor(999303);
  }

  public final int getPadding() {
    return 3;
  }

  public final int getSpacing() {
    return 3;
  }

  public final int getInset() {
    return 3;
  }

  /**
   * Maps label indexes to string ids in /s.b; indexes outside 0 to 12 give null.
   */
  public final String getMenuLabel(int index) {
    String retVal = null;

    switch (index) {
      case 0:
        retVal = getString("10");
        break;

      case 1:
        retVal = getString("9");
        break;

      case 2:
        retVal = getString("11");
        break;

      case 3:
        retVal = getString("12");
        break;

      case 4:
        retVal = getString("8");
        break;

      case 5:
        retVal = getString("13");
        break;

      case 6:
        retVal = getString("14");
        break;

      case 7:
        retVal = getString("15");
        break;

      case 8:
        retVal = getString("16");
        break;

      case 9:
        retVal = getString("17");
        break;

      case 10:
        retVal = getString("6");
        break;

      case 11:
        retVal = getString("18");
        break;

      case 12:
        retVal = getString("19");
        break;

      default:
        retVal = null;
    }

    return retVal;
  }

  /**
   * Makes the canvas current again, drops the form and reopens the menu on the form's item.
   */
  public final void returnToMenu() {

    Display.getDisplay(GameMidlet.instance).setCurrent(this);

    menu = null;
    collectGarbage();

    menuIndex = 2;
    showMainMenu();

  }

  private static void gcQuick() {

    collectGarbage();

  }

  /**
   * Cell counts round to the nearest cell; loadLevel passes whole cells, so they equal mapCols and
   * mapRows.
   */
  private static void setMapSize(int w, int h) {

    mapPixelWidth = w;
    mapPixelHeight = h;
    mapWidthTiles = (mapPixelWidth + 10) / 20;
    mapHeightTiles = (mapPixelHeight + 10) / 20;

    gcQuick();

    mapCells = new byte[mapWidthTiles][mapHeightTiles];

  }

  /**
   * Writes outside the map are ignored.
   */
  private static void setMapCell(int col, int row, byte value) {

    if (col < 0)
      return;
    if (row < 0)
      return;
    if (col >= mapWidthTiles)
      return;
    if (row >= mapHeightTiles)
      return;

    mapCells[col][row] = value;

  }

  private static byte getMapCell(int col, int row) {

    // outside the map counts as solid
    if (col < 0)
      return 1;
    if (row < 0)
      return 1;
    if (col >= mapWidthTiles)
      return 1;
    if (row >= mapHeightTiles)
      return 1;

    return mapCells[col][row];

  }

  private void clearLevelTiles() {

    levelTiles = null;
    collectGarbage();

  }

  /**
   * Loads "/<level>.b": section count, columns and rows as chars, then each section after a
   * leading char. Section 0 holds graphic tiles column by column, section 1 collision cells row by
   * row, section 2 spawn points, waypoints, enemies, items and objects. The player start follows,
   * in pixels. Read errors end loading silently.
   */
  private void loadLevel(int levelId) {

    try {

      clearLevelTiles();

      InputStream stream = getClass()
          .getResourceAsStream(new StringBuffer().append("/").append(levelId).append(".b").toString());
      DataInputStream dis = new DataInputStream(stream);

      char sectionCount = dis.readChar();
      mapCols = dis.readChar();
      mapRows = dis.readChar();

      setMapSize(mapCols * 20, mapRows * 20);

      for (int section = 0; section < sectionCount; section++) {

        dis.readChar();

        switch (section) {

          case 0:

            // A char in section 0 before the tiles is read and not used.
            dis.readChar();
            levelTiles = new byte[mapCols][mapRows];

            for (int i = 0; i < mapCols; i++) {
              for (int k = 0; k < mapRows; k++) {
                levelTiles[i][k] = (byte) dis.readChar();
              }
            }

            break;

          case 1: {

            for (int i = 0; i < mapRows; i++) {
              for (int k = 0; k < mapCols; k++) {
                setMapCell(k, i, dis.readByte());
              }
            }

            break;
          }

          case 2: {

            short numEntries = dis.readShort();

            for (int i = 0; i < numEntries; i++) {

              char entryIndex = dis.readChar();

              spawnFlags[entryIndex] = (byte) dis.readChar();
              spawnX[entryIndex] = dis.readInt();
              spawnY[entryIndex] = dis.readInt();

            }

            numEntries = dis.readShort();

            for (int i = 0; i < numEntries; i++) {

              char entryIndex = dis.readChar();

              waypointX[entryIndex] = dis.readInt();
              waypointY[entryIndex] = dis.readInt();

            }

            numEntries = dis.readShort();

            for (int i = 0; i < numEntries; i++) {

              byte type = (byte) dis.readChar();

              int x = dis.readInt();
              int y = dis.readInt();

              char npcIndex = dis.readChar();

              spawnNpc(npcIndex, x, y, type);

              npcFrame[npcIndex] = 0;
              npcState[npcIndex] = 0;
              npcGroup[npcIndex] = (byte) dis.readChar();
              npcSpawnCount[npcIndex] = (byte) dis.readChar();
              // The first waypoint gives the left limit. The second gives the right limit and,
              // through its y, npcTargetY, which type 3 uses as the height to drop to.
              npcLeftLimit[npcIndex] = waypointX[dis.readChar()];

              char entryIndex = dis.readChar();

              npcRightLimit[npcIndex] = waypointX[entryIndex];
              npcTargetY[npcIndex] = waypointY[entryIndex];

            }

            numEntries = dis.readShort();

            for (int i = 0; i < numEntries; i++) {

              char entryIndex = dis.readChar();

              spawnItem(dis.readInt(), dis.readInt(), entryIndex);

            }

            numEntries = dis.readShort();

            for (int i = 0; i < numEntries; i++) {

              char type = dis.readChar();

              int x = dis.readInt();
              int y = dis.readInt();

              char lifetime = 30;
              int dialogId = -1;

              // Signs (type 6) store a dialog id and keep lifetime 30; other objects store a
              // lifetime.
              if (type == 6) {
                dialogId = dis.readChar();
              } else {
                lifetime = dis.readChar();
              }

              int objectIndex = spawnObject(x, y, type, lifetime);

              dialogIds[objectIndex] = (byte) dialogId;

            }

            break;
          }

          default:
            break;

        }

      }

      movePlayer(dis.readInt() << 4, dis.readInt() << 4, false);

      dis.close();

    } catch (Exception ex) {
    }

  }

  /**
   * Runs once; a non-zero tileSize means the layout is already set.
   */
  private static void computeLayout() {

    if (tileSize != 0) {
      return;
    }

    tileSize = 128 / tilesAcross;
    menuWidth = tileSize * tilesAcross;
    boxX = (128 - menuWidth) / 2;
    boxRight = boxX + menuWidth;

  }

  /**
   * Wraps textBuffer for the text box. Example: h 75 with 14-pixel lines gives 75 / 14 - 1 = 4
   * lines per page, and 10 lines then need 3 pages. Wrap width is 122 - (128 - menuWidth), 114
   * with the default layout.
   */
  private static void setupTextBox(int h) {

    textLines = null;
    collectGarbage();

    int lineH = (fontLineHeight + 1);
    int rem = (128 - menuWidth);

    linesPerPage = (h / lineH) - 1;

    textLines = wrapText(textBuffer.toString(), 122 - rem);

    pageCount = textLines.size() / linesPerPage + ((textLines.size() % linesPerPage > 0) ? 1 : 0);

    pageIndex = 0;

  }

  private void showDialog(String resourcePath, int boxHeight) {

    readTextResource(resourcePath);

    setupTextBox(boxHeight);

  }

  /**
   * Centres the box 3 pixels above the middle and records boxY and boxBottom, which drawTextLines,
   * drawPageNumber and the menu sprites read, so it must be drawn first.
   */
  private static void drawTextBox(Graphics g, int h) {

    textBoxHeight = h;
    boxY = (128 - textBoxHeight) / 2;
    boxY = boxY - 3;
    boxBottom = boxY + textBoxHeight;

    g.setClip(0, 0, 128, 128);
    g.setColor(16777215);
    g.fillRect(boxX, boxY, menuWidth, textBoxHeight);

    g.setColor(476851);
    g.drawRect(boxX, boxY - 1, menuWidth - 1, textBoxHeight + 2);

  }

  /**
   * Draws the current page centred in the box; startY is measured from boxY plus 3.
   */
  private static void drawTextLines(Graphics g, int startY) {

    int firstLine = pageIndex * linesPerPage;
    int totalLines = textLines.size();
    int lineHeight = (fontLineHeight + 1);
    startY += 3;

    g.setClip(0, 0, 128, 128);
    g.setColor(999303);

    for (int j = firstLine; (j < totalLines) && (j < firstLine + linesPerPage); j++) {

      textBuffer.setLength(0);
      textBuffer.append(((String) textLines.elementAt(j)));

      int textW = font.stringWidth(textBuffer.toString());

      g.drawString(textBuffer.toString(), boxX + ((menuWidth - textW) / 2),
          boxY + startY + ((j - firstLine) * lineHeight), (Graphics.TOP | Graphics.LEFT));

    }

  }

  /**
   * Shows "page/pages" under the right edge of the box, only when there is more than one page.
   */
  private void drawPageNumber(Graphics g) {

    if (pageCount > 1) {

      textBuffer.setLength(0);
      textBuffer.append((pageIndex + 1));
      textBuffer.append("/");
      textBuffer.append(pageCount);

      int topY = (boxBottom - digitHeight) + 2 + 2;

      drawDigits(textBuffer.toString(), boxRight - (3 * digitWidth) - 3, topY, g);
    }

  }

  /**
   * Box height fits one page of lines plus a half line and 2 pixels.
   */
  private void drawDialog(Graphics g) {

    int lineH = (fontLineHeight + 1);

    int textboxHeight = (linesPerPage * lineH) + 2 + (lineH / 2);

    drawTextBox(g, textboxHeight);

    drawTextLines(g, 0);
    drawPageNumber(g);

  }

  /**
   * Resets the player and the per-kind counters for a level start. setPlayerState needs the player
   * sheets loaded.
   */
  private void resetGame() {

    facing = 1;
    health = 4;
    heartCount = 0;
    velX = 0;
    velY = 10;
    animFrame = 0;
    invulnerableTimer = 0;
    attackCooldown = 0;
    waitCounter = 10;

    setPlayerState(0);

    for (int j = enemiesKnockedOut.length - 1; j >= 0; j--) {
      enemiesKnockedOut[j] = 0;
    }

    for (int j = itemsTaken.length - 1; j >= 0; j--) {
      itemsTaken[j] = 0;
    }

    for (int j = enemiesSpawned.length - 1; j >= 0; j--) {
      enemiesSpawned[j] = 0;
    }

    for (int j = itemsSpawned.length - 1; j >= 0; j--) {
      itemsSpawned[j] = 0;
    }

  }

  /**
   * With lives left this shows the life-lost screen; otherwise it shows game over and deletes both
   * saves.
   */
  private void loseLife() {

    lives--;

    if (lives > 0) {
      gameState = 12;
    } else {
      gameState = 15;
      deleteStore("B");
      deleteStore("C");
    }

    repaint();

  }

  private void movePlayer(int toX, int toY, boolean halt) {

    // toX and toY are in 1/16 pixel, while destX and destY are whole-pixel x and y. playerX and
    // playerY hold the current position in whole pixels, and map cells are 20 pixels square.
    int destX = toX >> 4;
    // The x probe uses the new x with the old y and the y probe the old x with the new y, so each
    // axis is blocked separately. A destination at or left of 0 probes column -1, which counts as
    // solid.
    int destY = toY >> 4;

    onGround = false;

    byte xCell = getMapCell(destX > 0 ? destX / 20 : -1, playerY / 20);
    byte yCell = getMapCell(playerX / 20, destY > 0 ? destY / 20 : -1);

    // Collision only applies with halt set and health left. Placement calls skip it, and a player
    // with no health falls through everything.
    if ((health > 0) && halt) {

      if ((yCell == 1) || ((yCell == 2) && (attackCooldown == 0) && ((destY % 20) <= 5) && (velY > 0))) {

        velY = 0;

        if (toY > playerFineY) {

          onGround = true;

          // Landing snaps the feet onto the last row above the tile: playerY 205 has fraction 5 and
          // becomes 199, making playerFineY 3184. Feet more than 10 pixels into the tile are left
          // where they are.
          int fraction = playerY % 20;

          // Example: playerY 205 is 5 pixels into cell 10, so it becomes 199 and playerFineY 3184.
          if (fraction < 10) {
            playerY -= fraction + 1;
            playerFineY = playerY << 4;
          }

        }

        toY = playerFineY;

      }

      if (xCell == 1) {
        velX = 0;
        toX = playerFineX;
      }

      // Level objects can also block. A hit on the vertical test counts as standing on them.
      if (checkObjectHits(playerX, destY)) {

        // Also runs each object's effect through checkObjectHits, such as hazard damage or opening
        // a sign.
        velY = 0;
        toY = playerFineY;
        onGround = true;

      }

      if (checkObjectHits(destX, playerY)) {

        velX = 0;
        toX = playerFineX;

      }

    }

    playerFineX = toX;
    playerFineY = toY;
    playerX = toX >> 4;
    playerY = toY >> 4;

    boolean wasInWater = inWater;
    inWater = getMapCell(playerX / 20, playerY / 20) == 3;

    if (wasInWater && !inWater) {

      // Leaving water gives an upward push of 40 and switches to the moving animation; entering it
      // halves both speeds.
      velY -= 40;

      setPlayerState(1);
      animFrame = 0;
      turnCount = 0;

    }

    if (!wasInWater && inWater) {

      velX /= 2;
      velY /= 2;

      setPlayerState(5);

      attacking = false;

    }

    if (health > 0) {
      checkPlayerCollisions(playerX, playerY);
    } else {

      // With no health the player falls until off the map left, right or below, and only then is
      // the life lost.
      int outOfBounds = 0;

      if ((playerX + playerWidth) < 0) {

        outOfBounds = 1;

      } else if (playerX > (mapPixelWidth + playerWidth)) {

        outOfBounds = 1;

      } else if (playerY > (mapPixelHeight + playerHeight)) {

        outOfBounds = 1;
      }

      if (outOfBounds != 0) {
        loseLife();
        return;
      }

    }

    // The camera keeps the player centred across the 128-pixel view and two thirds down the play
    // area below the HUD. With hudHeight 22 the view is 106 high and cameraY = playerY - 71.
    cameraX = playerX - 64;
    // Example: playerX 300 on a 400-pixel-wide map gives cameraX 236, then the clamp makes it 400
    // - 128 = 272.
    if (cameraX < 0) {
      cameraX = 0;
    }

    if ((cameraX + 128) > mapPixelWidth) {
      cameraX = mapPixelWidth - 128;
    }

    int viewHeight = 128 - hudHeight;

    cameraY = playerY - (viewHeight - viewHeight / 3);
    if (cameraY < 0) {
      cameraY = 0;
    }

    if ((cameraY + viewHeight) > mapPixelHeight) {
      cameraY = mapPixelHeight - viewHeight;
    }

  }

  private void moveTo(int toX, int toY) {

    movePlayer(toX, toY, true);

  }

  /**
   * Throws a heart (item 8) from 60 pixels above the player: x speed 4 or 6 either way, y speed
   * -8, -12 or -16 pixels per tick.
   */
  private static void scatterHeart() {

    int i = spawnItem(playerX, playerY - 60, 8);

    if (i != -1) {

      itemVelX[i] = (byte) ((2 + randomPositive(2)) * 2 * ((randomPositive(100) % 2) == 0 ? -1 : 1));
      itemVelY[i] = (byte) (-(randomPositive(3) + 2) * 4);

      itemFlying[i] = 1;

    }

  }

  private static void addScore(int amount) {

    score += amount;
    redrawNeeded = true;
  }

  /**
   * Health is capped at 4. heartCount restarts even when health is already full.
   */
  private static void addHealth() {

    if (health < 4) {
      health++;
      redrawNeeded = true;
    }

    heartCount = 0;

  }

  /**
   * While invulnerable nothing happens. From level 8 on a hit costs 5 seconds instead of health.
   * Otherwise health drops and 40 ticks of invulnerability start. Out of water 3 hearts scatter
   * per damage point, to be picked up again.
   */
  private static void takeDamage(int amount) {

    if (invulnerableTimer > 0) {
      return;
    }

    if (level >= 8) {

      timeRemaining -= 5000;
      hurtFlash = 6;
      invulnerableTimer = 40;
      return;
    }

    if (health > 0) {

      health -= amount;

      if (health < 0) {
        health = 0;
      }

      heartCount = 0;
      invulnerableTimer = 40;
      redrawNeeded = true;

    }

    if (inWater) {
      return;
    }

    for (int i = (3 * amount) - 1; i >= 0; i--) {

      scatterHeart();

    }

  }

  private static void takeHit() {

    takeDamage(1);

  }

  /**
   * Picks the sheet for the state in the current facing: 0 standing (sheet 5), 1 moving (3), 2, 4
   * and 5 turning, attacking from a turn and swimming (4), 3 attacking (6). It then derives the
   * hit sizes. Example: a 24 by 27 sprite gives stompWidth 12 and stompHeight 18.
   */
  private static void setPlayerState(int state) {

    playerState = (byte) state;

    Sprite[] sprites = tileSprites;

    if (facing == 0) {
      sprites = tileAltSprites;
    }

    switch (playerState) {
      case 0:
        currentSprite = sprites[5];
        break;

      case 1:
        currentSprite = sprites[3];
        break;

      case 2:
      case 4:
      case 5:
        currentSprite = sprites[4];
        break;

      case 3:
        currentSprite = sprites[6];
        break;

      default:
        break;
    }

    playerWidth = currentSprite.width;
    playerHalfWidth = playerWidth / 2;

    playerHeight = currentSprite.height;

    stompWidth = (playerWidth << 4) / 6 * 3 >> 4;
    stompHeight = (playerHeight << 4) / 9 * 6 >> 4;
    stompHalfWidth = stompWidth / 2;

  }

  /**
   * One play tick for the player. It reads keyFlags, counts timers down, applies input, gravity
   * and movement, advances the animation and handles attacks. Speeds are in 1/16 pixel per tick.
   */
  private void updatePlayer() {

    if (gameState != 5) {
      return;
    }

    leftHeld = (keyFlags & 4) != 0;
    rightHeld = (keyFlags & 0x20) != 0;
    upHeld = (keyFlags & 2) != 0;
    downHeld = (keyFlags & 0x40) != 0;
    fireHeld = (keyFlags & 0x100) != 0;

    if (invulnerableTimer > 0) {
      invulnerableTimer--;
    }

    if (attackCooldown > 0) {
      attackCooldown--;
    }

    int maxVelX = 52;
    int maxVelY = 52;
    int accel = 10;

    // A player with no health falls at up to 104; water halves acceleration and slows swimming.
    if (health <= 0) {

      maxVelY = 104;

    } else if (inWater) {

      accel = 5;
      maxVelX = 26;
      maxVelY = 13;

    }

    if ((health > 0) && !attacking) {

      if (inWater) {

        if (leftHeld) {

          facing = 0;
          setPlayerState(5);

          if (velX > -maxVelX) {
            velX -= accel;
          }

        } else if (rightHeld) {

          facing = 1;
          setPlayerState(5);

          if (velX < maxVelX) {
            velX += accel;
          }

        }

      } else if (leftHeld) {

        if (facing == 1) {

          // turning around takes a few frames
          if (turnCount < 5) {

            // Turning takes 5 ticks in state 2 before facing flips; pressing fire during the turn
            // gives the upward attack.
            turnCount++;
            setPlayerState(2);

          } else {

            facing = 0;
            turnCount = 0;
            setPlayerState(1);

          }

        } else if (facing == 0) {

          if (velX > -maxVelX) {
            velX -= accel;
          }

          turnCount = 0;
          setPlayerState(1);

        }

      } else if (rightHeld) {

        if (facing == 0) {

          if (turnCount < 5) {
            turnCount++;
            setPlayerState(2);
          } else {
            facing = 1;
            turnCount = 0;
            setPlayerState(1);
          }

        } else if (facing == 1) {

          if (velX < maxVelX) {
            velX += accel;
          }

          turnCount = 0;
          setPlayerState(1);

        }

      } else if (velX < 0) {

        // No direction held: speed falls by accel towards 0 and stops there.
        velX += accel;

        if (velX > 0) {
          velX = 0;
        }

      } else if (velX > 0) {

        velX -= accel;

        if (velX < 0) {
          velX = 0;
        }

      }

      if (upHeld) {

        if (inWater) {

          if (velY > -maxVelY) {
            velY -= 20;
          }

        } else if (onGround) {

          // Jumping needs onGround, which movePlayer sets only when a fall is stopped, so there is
          // no jump in mid air.
          velY = -104;

          if (playerState == 0) {
            setPlayerState(1);
            animFrame = 0;
          }

        }

      }

      if (downHeld) {

        if (inWater) {

          if (velY < maxVelY) {
            velY += 20;
          }

        } else {

          // checkObjectHits sets pendingDialog while the player is at a sign, so pressing down
          // reopens its text.
          if (pendingDialog != -1979) {
            // dialogIds of the sign picks the text file, such as "/3.d".
            showDialog(new StringBuffer().append("/").append(dialogIds[pendingDialog]).append(".d")
                .toString(), 75);
            dialogOpen = true;
          }

          if (attackCooldown == 0) {

            // Down on land also starts a 5-tick cooldown. While it runs, movePlayer does not land
            // on platform cells (2), so the player drops through them.
            attackCooldown = 5;

            if (playerState == 0) {
              setPlayerState(1);
              animFrame = 0;
            }

          }

        }

      }

    }

    // Gravity adds 10 per tick up to the maximum; in water 3 per tick up to a third of it.
    if (inWater) {

      if (velY < maxVelY / 3) {
        velY += 3;
      }

    } else if (velY < maxVelY) {
      velY += 10;
    }

    moveTo(playerFineX + velX, playerFineY + velY);

    frameCount = 1;

    switch (playerState) {
      case 0:
        frameCount = 6;
        break;

      case 1:
        frameCount = 12;
        break;

      case 3:
        frameCount = 10;
        break;

      case 4:
        frameCount = 8;
        break;

      case 5:
        frameCount = 8;
        break;

      default:
        break;
    }

    // Walking frames only advance while the player is moving sideways, so a standing jump holds
    // its frame.
    if (animFrame < (frameCount - 1)) {

      if ((playerState != 1) || (velX != 0)) {
        animFrame++;
      }

    } else {

      animFrame = 0;

    }

    if (inWater) {
      return;
    }

    if (attacking) {

      // The player's shot leaves on frame 6 of the attack, 11 pixels ahead and 9 up, or upwards
      // from 4 ahead and 25 up after a turn.
      if (animFrame == 6) {

        int attackX = 11;
        int attackY = 9;
        byte attackDir = facing;

        if (playerState == 4) {

          attackDir = 2;
          attackX = 4;
          attackY = 25;

        }

        int shotIndex = allocShot(playerX + attackX * (facing == 0 ? -1 : 1), playerY - attackY, attackDir, 0);
        setShotImage(shotIndex, tileImages[25]);

        playHitSound();

      }

      // The attack ends when the animation wraps to 0.
      if (animFrame == 0) {

        attacking = false;

        if (playerState == 4) {
          playerState = 2;
        }

        if (playerState == 3) {
          setPlayerState(0);
        }

      }

    } else if (fireHeld) {

      if (playerState == 2) {

        setPlayerState(4);
        attacking = true;
        animFrame = 0;
        // keyFlags is cleared so fire, and any held direction, must be pressed again.
        keyFlags = 0;

      } else {

        setPlayerState(3);
        attacking = true;
        animFrame = 0;
        keyFlags = 0;

      }

    }

    // Back to standing once stopped on the ground, not turning and not attacking.
    if ((playerState != 0) && (velX == 0) && onGround && (turnCount == 0) && !attacking) {
      setPlayerState(0);
      animFrame = 0;
    }

  }

  private static void drawPlayer(Graphics g) {

    // blink while invulnerable
    if ((invulnerableTimer % 2) == 1) {
      // Picks the sheet frame from animFrame: standing 6 ticks over 2 frames, moving 12 over 6,
      // attacking 10 over 5, turn attack and swimming 8 over 4, which matches the sheet sizes.
      return;
    }

    int frame = 0;

    switch (playerState) {
      case 0:
        frame = animFrame / 3;
        break;

      case 1:
      case 3:
      case 4:
      case 5:
        frame = animFrame / 2;
        break;

      default:
        break;
    }

    if (facing != 1) {
      // The mirrored strip also reverses frame order, so frame k is frameCount - 1 - k; for the
      // 6-frame sheet, frame 1 becomes 4.
      frame = currentSprite.frameCount - 1 - frame;
    }

    // The sprite is centred on playerX with its feet on playerY, drawn 2 pixels lower and shifted
    // below the HUD.
    int drawX = playerX - cameraX - playerHalfWidth;
    int drawY = playerY - cameraY - playerHeight + 2;

    drawY += hudHeight;

    currentSprite.frame = frame;
    currentSprite.setPosition(drawX, drawY);
    currentSprite.paint(g);

  }

  /**
   * Patrol speed in 1/16 pixel per tick; 15 for every type, just under a pixel.
   */
  private static byte getEnemySpeed(byte type) {

    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        return 15;
      default:
        return 15;
    }

  }

  /**
   * Score added for each player hit on an enemy of this type, not only for the knockout.
   */
  private static byte getEnemyScore(byte type) {

    switch (type) {
      case 1:
        return 20;
      case 2:
      case 7:
        return 40;
      case 3:
        return 50;
      case 5:
      case 6:
        return 10;
      default:
        return 10;
    }

  }

  /**
   * Health per type; player shots take 10, so 10 means one hit and 20 two.
   */
  private static byte getEnemyHealth(byte type) {

    switch (type) {
      case 1:
      case 5:
      case 6:
        return 10;
      case 2:
        return 20;
      case 3:
      case 4:
      case 7:
        return 20;
      default:
        return 10;
    }

  }

  /**
   * Picks the enemy's sheet by type, mirrored when npcDirection is 0. Types 4 and 7 have no case
   * here and keep whatever sprite the slot held. The return value is always -1.
   */
  private static int loadNpcSprite(int index) {

    Sprite[] sprites = tileSprites;

    if (npcDirection[index] == 0) {
      sprites = tileAltSprites;
    }

    switch (npcType[index]) {
      case 1:
        npcSprites[index] = sprites[11];
        break;

      case 2:
        npcSprites[index] = sprites[13];
        break;

      case 3:
        npcSprites[index] = sprites[15];
        break;

      case 5:
        npcSprites[index] = sprites[19];
        break;

      case 6:
        npcSprites[index] = sprites[21];
        break;

      default:
        break;
    }

    return -1;

  }

  /**
   * Places an enemy at x, y in whole pixels, facing left, with 1 to 4 items to drop when stomped.
   * Type 1 waits 40 to 69 ticks before acting and type 6 does not move. Its size comes from the
   * chosen sheet.
   */
  private static void spawnNpc(int index, int x, int y, byte type) {

    npcPixelX[index] = x << 4;
    npcTileX[index] = x;
    npcY[index] = y;

    npcSpeed[index] = getEnemySpeed(type);
    npcAccel[index] = 0;
    npcType[index] = type;
    npcIcon[index] = -1979;
    npcOffsetY[index] = 0;
    npcDelay[index] = 0;
    npcDirection[index] = 0;
    npcItemsLeft[index] = (byte) (randomByte(4) + 1);
    npcGroup[index] = 0;
    npcSpawnCount[index] = 0;

    switch (type) {
      case 1:
        npcDelay[index] = (byte) (40 + randomByte(30));
        break;
      case 6:
        npcSpeed[index] = 0;
        break;
      default:
        break;
    }

    loadNpcSprite(index);

    npcHealth[index] = getEnemyHealth(type);
    npcWidth[index] = (byte) npcSprites[index].width;
    npcHeight[index] = (byte) npcSprites[index].height;

    enemiesSpawned[type]++;

  }

  /**
   * A free slot with respawns left waits out npcDelay, then comes back at its group's spawn point
   * standing on it, with full health and its group, type and limits kept.
   */
  private static void updateSpawner(int index) {

    if (npcSpawnCount[index] > 0) {

      byte group = npcGroup[index];

      if (spawnX[group] != -1979) {

        if (npcDelay[index] > 0) {
          npcDelay[index]--;
          return;
        }

        npcSpawnCount[index]--;

        byte height = npcHeight[index];

        npcPixelX[index] = spawnX[group] << 4;
        npcTileX[index] = spawnX[group];
        npcY[index] = spawnY[group] - height;
        npcHealth[index] = getEnemyHealth(npcType[index]);
        npcState[index] = 0;
        npcItemsLeft[index] = (byte) (randomPositive(4) + 1);
        npcSpeed[index] = getEnemySpeed(npcType[index]);
        npcAccel[index] = 0;

        // As at its first spawn, type 1 waits long enough to pick an item before it throws.
        if (npcType[index] == 1) {
          npcDelay[index] = (byte) (40 + randomByte(30));
        }

        enemiesSpawned[npcType[index]]++;

      }

    }

  }

  /**
   * Writes all 30 slots and the 10 spawn flags in a fixed order that readEnemies must match.
   */
  private static void writeEnemies(DataOutputStream dos) {

    try {

      for (int i = 0; i < 30; i++) {
        dos.writeInt(npcPixelX[i]);
        dos.writeInt(npcY[i]);
        dos.writeInt(npcTileX[i]);
        dos.writeByte(npcFrame[i]);
        dos.writeByte(npcDirection[i]);
        dos.writeByte(npcState[i]);
        dos.writeInt(npcIcon[i]);
        dos.writeInt(npcOffsetY[i]);
        dos.writeByte(npcDelay[i]);
        dos.writeByte(npcHealth[i]);
        dos.writeByte(npcItemsLeft[i]);
        dos.writeByte(npcSpawnCount[i]);
        dos.writeByte(npcSpeed[i]);
        dos.writeByte(npcAccel[i]);
      }

      for (int i = 0; i < 10; i++) {
        dos.writeByte(spawnFlags[i]);
      }

    } catch (Exception ex) {
    }

  }

  /**
   * Reads back what writeEnemies wrote; sheets are chosen again from type and direction.
   */
  private static void readEnemies(DataInputStream dis) {

    try {

      for (int i = 0; i < 30; i++) {

        npcPixelX[i] = dis.readInt();
        npcY[i] = dis.readInt();
        npcTileX[i] = dis.readInt();
        npcFrame[i] = dis.readByte();
        npcDirection[i] = dis.readByte();
        npcState[i] = dis.readByte();
        npcIcon[i] = dis.readInt();
        npcOffsetY[i] = dis.readInt();
        npcDelay[i] = dis.readByte();
        npcHealth[i] = dis.readByte();
        npcItemsLeft[i] = dis.readByte();
        npcSpawnCount[i] = dis.readByte();
        npcSpeed[i] = dis.readByte();
        npcAccel[i] = dis.readByte();
        loadNpcSprite(i);

      }

      for (int j = 0; j < 10; j++) {
        spawnFlags[j] = dis.readByte();
      }

    } catch (Exception ex) {
    }

  }

  /**
   * One tick for every enemy slot: respawning free slots, moving knocked-out ones off screen,
   * patrolling, counting down and running each type's action.
   */
  private void updateEnemies() {

    for (int j = npcPixelX.length - 1; j >= 0; j--) {

      if (npcPixelX[j] == -1979) {
        updateSpawner(j);
        continue;
      }

      if (npcState[j] == 2) {

        // knocked out: falls and is removed once off screen
        if (npcAccel[j] < 20) {
          // Knocked out: the vertical speed starts at -10 and rises by 2 up to 20, so the enemy
          // pops up and falls. It keeps the sideways speed of ±48 from the shot that hit it.
          npcAccel[j] += 2;
        }

        npcPixelX[j] += npcSpeed[j];
        npcY[j] += npcAccel[j];

        npcTileX[j] = npcPixelX[j] >> 4;
        int screenX = npcTileX[j] - cameraX;

        if ((screenX < -npcWidth[j]) || (screenX > (128 + npcWidth[j]))) {

          // Once off screen the slot is freed, and its respawn waits 10 to 29 ticks.
          npcPixelX[j] = -1979;
          npcDelay[j] = (byte) (10 + randomPositive(20));
          continue;
        }

        int screenY = npcY[j] - cameraY;

        if ((screenY < -npcHeight[j]) || (screenY > 128)) {

          npcPixelX[j] = -1979;
          npcDelay[j] = (byte) (10 + randomPositive(20));
        }

        continue;
      }

      byte type = npcType[j];
      int frames = 0;

      switch (type) {
        case 1:
          frames = 6;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
          frames = 12;
          break;
        default:
          break;
      }

      // frames is 0 for type 6, so its frame stays 0.
      if (npcFrame[j] < (frames - 1)) {
        npcFrame[j]++;
      } else {
        npcFrame[j] = 0;
      }

      // Patrols between the waypoint limits, turning round and changing to the mirrored sheet at
      // each end.
      if (npcDirection[j] == 1) {

        if ((npcTileX[j] + npcWidth[j]) < npcRightLimit[j]) {
          npcPixelX[j] += npcSpeed[j];
        } else {
          npcDirection[j] = 0;
          loadNpcSprite(j);
        }

      } else if (npcTileX[j] > npcLeftLimit[j]) {
        npcPixelX[j] -= npcSpeed[j];
      } else {
        npcDirection[j] = 1;
        loadNpcSprite(j);
      }

      npcTileX[j] = npcPixelX[j] >> 4;

      if (npcState[j] == 1) {

        int dist = (playerX + playerHalfWidth) - (npcTileX[j] + npcWidth[j] / 2);

        int distY = playerY - npcY[j];
        boolean facingPlayer;

        if (npcDirection[j] == 0) {
          facingPlayer = dist < 0;
        } else {
          facingPlayer = dist > 0;
        }

        switch (type) {
          case 1: {
            // Type 1 throws its held item only at a player ahead of it, within 40 pixels across
            // and 1 to 79 pixels below. The item falls with a sideways drift of 2 quarter pixels
            // per tick. Until then it stays in state 1 and checks again each tick.
            boolean playerInRange = facingPlayer && (Math.abs(dist) < 40) && (distY > 0) && (distY < 80);

            int offsetX = 12;

            if (npcDirection[j] == 1) {
              offsetX = 8;
            }

            if (playerInRange) {

              int idx = allocShot(npcTileX[j] + offsetX, npcY[j] + 12, 3, 1);
              setShotImage(idx, tileImages[npcIcon[j]]);
              shotAccel[idx] = (byte) ((npcDirection[j] == 0) ? -2 : 2);
              npcDelay[j] = 60;
              npcIcon[j] = -1979;
              npcState[j] = 0;

              playHitSound();

            }
            break;
          }

          case 2: {
            // Types 2 and 5 fire sideways at a player ahead within 80 pixels and near the same
            // height. They go back to waiting (30 and 20 ticks) whether or not they fired.
            boolean playerInRange = facingPlayer && (Math.abs(dist) < 80)
                && (Math.abs(distY) < (playerWidth + playerHalfWidth));
            int offsetX = npcWidth[j] / 2 * (npcDirection[j] == 0 ? -1 : 1);
            npcDelay[j] = 30;
            npcState[j] = 0;
            if (playerInRange) {
              setShotImage(allocShot(npcTileX[j] + offsetX, npcY[j] + 15, npcDirection[j], 1), tileImages[24]);
              playHitSound();
            }
            break;
          }

          case 3: {
            boolean playerInRange = facingPlayer && (Math.abs(dist) < 40) && (distY > 0) && (distY < 80);
            if (playerInRange) {
              // drop towards the target height, slowing down near it
              int drop = npcTargetY[j] - (npcY[j] + npcOffsetY[j]);
              if (drop > 0) {
                if (drop > 20) {
                  if (npcAccel[j] < 8) {
                    npcAccel[j]++;
                  }
                } else if (npcAccel[j] > 1) {
                  npcAccel[j]--;
                }
                npcOffsetY[j] += npcAccel[j];
                npcFrame[j] = 3;
              }
              break;
            }
            // Type 3 with the player out of range rises back by npcOffsetY, then returns to
            // patrolling.
            npcSpeed[j] = 32;
            if (npcOffsetY[j] > 0) {
              if (npcAccel[j] > 2) {
                npcAccel[j]--;
              }
              npcOffsetY[j] -= npcAccel[j];
              break;
            }
            npcState[j] = 0;
            npcAccel[j] = 0;
            break;
          }

          case 5: {
            boolean playerInRange = facingPlayer && (Math.abs(dist) < 80)
                && (Math.abs(distY) < (playerWidth + playerHalfWidth));
            int offsetX = npcWidth[j] / 2 * (npcDirection[j] == 0 ? -1 : 1);
            npcDelay[j] = 20;
            npcState[j] = 0;
            if (playerInRange) {
              setShotImage(allocShot(npcTileX[j] + offsetX, npcY[j] + 10, npcDirection[j], 1), tileImages[24]);
              playHitSound();
            }
            break;
          }

          case 6: {
            // Type 6 drops a shot when the player is within 40 pixels across and less than 160
            // below, then waits 20 to 29 ticks.
            boolean playerInRange = (Math.abs(dist) < 40) && (distY < 160);
            npcDelay[j] = (byte) (20 + randomPositive(10));
            npcState[j] = 0;
            if (playerInRange) {
              setShotImage(allocShot(npcTileX[j] + 6, npcY[j] + 14, 3, 1), tileImages[24]);
              playHitSound();
            }
            break;
          }

          default:
            break;
        }

      } else if (npcDelay[j] > 0) {

        npcDelay[j]--;

        // pick the item this enemy will throw
        if ((npcType[j] == 1) && (npcDelay[j] == 30)) {

          // At delay 30 type 1 picks tile 2, 1 or 9 as the item it will throw; drawEnemies shows
          // it held.
          npcIcon[j] = randomPositive(30) % 3;

          switch (npcIcon[j]) {
            case 0:
              npcIcon[j] = 2;
              break;

            case 1:
              npcIcon[j] = 1;
              break;

            case 2:
              npcIcon[j] = 9;
              break;

            default:
              break;
          }

        }

      } else {
        npcState[j] = 1;
      }

    }

  }

  private static void dropEnemyItem(int x, int y) {

    // Types 1 to 6 are mapped by spawnItem to items 2, 4 and 6, so about half the drops are item
    // 2, a third item 4 and a sixth item 6.
    int i = spawnItem(x, y, randomPositive(6) + 1);

    // A full item table means no drop.
    if (i == -1) {
      return;
    }

    itemVelX[i] = (byte) ((2 + randomPositive(2)) * 2 * ((randomPositive(100) % 2) == 0 ? -1 : 1));
    itemVelY[i] = (byte) (-(randomPositive(3) + 2) * 4);

    itemFlying[i] = 1;

  }

  private static void checkPlayerCollisions(int feetX, int feetY) {

    for (int i = npcPixelX.length - 1; i >= 0; i--) {

      if (npcPixelX[i] == -1979) {
        continue;
      }

      if (npcState[i] == 2) {
        continue;
      }

      // Overlap test against the player's feet at (feetX, feetY). Across, it runs from
      // -stompWidth to npcWidth from the enemy's left edge; down, from the enemy's top to its
      // height plus hitPadding.
      int diffX = feetX - npcTileX[i] - stompHalfWidth;

      // Skips enemies whose box does not reach the player's feet.
      if (diffX < -stompWidth) {
        continue;
      }

      if (diffX > npcWidth[i]) {
        continue;
      }

      int diffY = feetY - (npcY[i] + npcOffsetY[i]);

      if (diffY < 0) {
        continue;
      }

      if (diffY > (npcHeight[i] + hitPadding)) {
        continue;
      }

      // landing on the upper half bounces off the enemy
      if (!inWater && (diffY < npcHeight[i] / 2)) {

        // A stomp bounces the player up at speed -104 and, while the enemy has items left, throws
        // one out. It does not harm the enemy.
        velY = -104;

        if (npcItemsLeft[i] > 0) {

          npcItemsLeft[i]--;
          dropEnemyItem(npcTileX[i] + npcWidth[i] / 2, npcY[i] + npcHeight[i] / 2);
        }

        continue;

      }

      if (!inWater) {
        velY = -104;
      }

      // Touching the lower half bounces the player out of water too, and costs one health through
      // takeHit unless invulnerable.
      takeHit();

    }

  }

  /**
   * Draws every enemy slot in view; type 3's drop offset moves it down, and a held item bobs with
   * the enemy by |npcFrame - 3| pixels.
   */
  private static void drawEnemies(Graphics g) {

    g.setColor(16711680);

    for (int i = npcPixelX.length - 1; i >= 0; i--) {

      if (npcPixelX[i] == -1979) {
        continue;
      }

      int wPxX = npcTileX[i];
      int wPxY = npcY[i];

      if (npcOffsetY[i] > 0) {
        wPxY += npcOffsetY[i];
      }

      if (!intersectsView(wPxX, wPxY, npcWidth[i], npcHeight[i])) {
        continue;
      }

      int drawX = wPxX - cameraX;
      int drawY = wPxY - cameraY;

      drawY += hudHeight;

      if (npcIcon[i] != -1979) {
        drawY += Math.abs(npcFrame[i] - 3);
      }

      // Three ticks per sheet frame, so 12 ticks show frames 0 to 3.
      npcSprites[i].frame = npcFrame[i] / 3;
      npcSprites[i].setPosition(drawX, drawY);
      npcSprites[i].paint(g);

      g.setClip(0, 0, 128, 128);

      if (npcIcon[i] == -1979) {
        continue;
      }

      int iconOffset = 12;

      if (npcDirection[i] == 1) {
        iconOffset = 8;
      }

      g.drawImage(tileImages[npcIcon[i]], drawX + iconOffset, drawY + 12, (Graphics.HCENTER | Graphics.VCENTER));

    }

    if (blinkCounter < 6) {
      blinkCounter++;
    } else {
      blinkCounter = -6;
    }

  }

  /**
   * Takes the first free shot slot from the end. Positions are stored in quarter pixels, speed 16
   * is 4 pixels per tick, and a shot lasts 30 ticks. Returns -1 when all 30 are in use.
   */
  private static int allocShot(int x, int y, int direction, int owner) {

    for (int i = shotX.length - 1; i >= 0; i--) {

      if (shotX[i] != -1979) {
        continue;
      }

      shotX[i] = x << 2;
      shotY[i] = y << 2;
      shotTileX[i] = x;
      shotTileY[i] = y;
      shotSpeed[i] = 16;
      shotAccel[i] = 0;
      shotDirection[i] = (byte) direction;
      shotOwner[i] = (byte) owner;
      shotLife[i] = 30;
      shotImages[i] = null;

      return i;

    }

    return -1;

  }

  private static void setShotImage(int idx, Image image) {

    shotImages[idx] = image;

    shotWidth[idx] = (byte) image.getWidth();
    shotHeight[idx] = (byte) image.getHeight();

  }

  /**
   * Moves each shot, removes it on solid cells, platform tops or at the end of its life, and
   * applies hits. Directions are 0 left, 1 right, 2 up and 3 down; shotAccel adds a fixed sideways
   * drift every tick.
   */
  private static void updateShots() {

    shots:
    for (int i = shotX.length - 1; i >= 0; i--) {

      if (shotX[i] == -1979) {
        continue;
      }

      shotLife[i]--;

      if (shotDirection[i] == 2) {
        shotY[i] -= shotSpeed[i];
      }

      if (shotDirection[i] == 3) {
        shotY[i] += shotSpeed[i];
      }

      if (shotDirection[i] == 0) {
        shotX[i] -= shotSpeed[i];
      }

      if (shotDirection[i] == 1) {
        shotX[i] += shotSpeed[i];
      }

      shotX[i] += shotAccel[i];

      shotTileX[i] = shotX[i] >> 2;
      shotTileY[i] = shotY[i] >> 2;

      byte owner = shotOwner[i];
      boolean toRemove = false;
      byte cell = getMapCell(shotTileX[i] / 20, shotTileY[i] / 20);

      if ((cell == 1) || ((cell == 2) && ((shotTileY[i] % 20) <= 5))) {

        toRemove = true;

      } else if (cell == 3) {

        // slowed down in water
        if (shotSpeed[i] == 16) {
          // Water cuts speed 16 to 5, once, because the test only passes while the speed is still
          // 16.
          shotSpeed[i] /= 3;
        }

      } else if (shotLife[i] == 0) {

        toRemove = true;

      }

      if (toRemove) {
        shotX[i] = -1979;

      } else {

        // Player shots (owner 0) take 10 health per hit, so an enemy with 10 falls in one hit and
        // one with 20 in two. The score added is getEnemyScore for the enemy's type.
        if (owner == 0) {

          // A player shot hits the first enemy whose box contains the shot point, then the shot is
          // removed.
          for (int j = npcPixelX.length - 1; j >= 0; j--) {

            if (npcPixelX[j] == -1979) {
              continue;
            }

            if (npcState[j] == 2) {
              continue;
            }

            int diff = shotTileY[i] - (npcY[j] + npcOffsetY[j]);

            if (diff < 0) {
              continue;
            }

            if (diff > npcHeight[j]) {
              continue;
            }

            int dist = shotTileX[i] - npcTileX[j];

            if (dist < 0) {
              continue;
            }

            if (dist > npcWidth[j]) {
              continue;
            }

            npcHealth[j] -= 10;
            addScore(getEnemyScore(npcType[j]));

            if (npcHealth[j] <= 0) {

              enemiesKnockedOut[npcType[j]]++;

              npcState[j] = 2;
              npcAccel[j] = -10;
              // The knocked-out enemy flies off the way the shot was going: left for a left-moving
              // shot, right otherwise.
              npcSpeed[j] = (byte) (48 * (shotDirection[i] == 0 ? -1 : 1));

            }

            shotX[i] = -1979;

            continue shots;

          }

        }

        if (owner == 1) {

          // An enemy shot hits when it is within stompHeight above the player's feet and
          // stompHalfWidth to either side.
          int dist = playerY - shotTileY[i];

          if (dist < 0) {
            continue;
          }

          if (dist > stompHeight) {
            continue;
          }

          dist = Math.abs(shotTileX[i] - playerX);

          if (dist > stompHalfWidth) {
            continue;
          }

          takeHit();

          shotX[i] = -1979;

        }

      }

    }

  }

  /**
   * Draws each live shot in view, centred on its position and moved below the HUD.
   */
  private static void drawShots(Graphics g) {

    g.setClip(0, 0, 128, 128);

    g.setColor(16777215);

    for (int i = shotX.length - 1; i >= 0; i--) {

      if (shotX[i] == -1979) {
        continue;
      }

      byte width = shotWidth[i];
      byte height = shotHeight[i];

      int wPxX = shotTileX[i];
      int wPxY = shotTileY[i];

      if (!intersectsView(wPxX - width / 2, wPxY - height / 2, width, height)) {
        continue;
      }

      int drawX = wPxX - cameraX;
      int drawY = wPxY - cameraY;

      drawY += hudHeight;

      g.drawImage(shotImages[i], drawX, drawY, (Graphics.HCENTER | Graphics.VCENTER));

    }

  }

  /**
   * Item kinds to images: 2, 4 and 6 collectables, 8 heart, 9 extra life, 10 key; other kinds give
   * null.
   */
  private static Image getItemImage(int type) {

    switch (type) {
      case 2:
        return tileImages[28];
      case 4:
        return tileImages[31];
      case 6:
        return tileImages[34];
      case 8:
        return tileImages[33];
      case 9:
        return tileImages[32];
      case 10:
        return tileImages[20];
      default:
        return null;
    }

  }

  private static void loadItemImage(int index) {

    if (itemX[index] == -1979) {
      return;
    }

    itemImages[index] = getItemImage(itemType[index]);
    itemWidths[index] = (byte) itemImages[index].getWidth();
    itemHeights[index] = (byte) itemImages[index].getHeight();

  }

  /**
   * Kinds 1 and 3 become 2, 5 becomes 4 and 7 becomes 6. Only kinds below 8 count towards the
   * tally, so hearts, lives and the key do not. Returns -1 when all 100 slots are taken.
   */
  private static int spawnItem(int x, int y, int type) {

    switch (type) {
      case 1:
      case 3:
        type = 2;
        break;
      case 5:
        type = 4;
        break;
      case 7:
        type = 6;
        break;
      default:
        break;
    }

    for (int i = itemX.length - 1; i >= 0; i--) {

      if (itemX[i] != -1979) {
        continue;
      }

      itemX[i] = x;
      itemY[i] = y;
      itemVelX[i] = 0;
      itemVelY[i] = 0;
      itemType[i] = (byte) type;
      itemFlying[i] = 0;
      // -1979 in itemTimer means the item never expires.
      itemTimer[i] = -1979;
      // A random start phase so items do not bob in step.
      itemFrame[i] = randomByte(6);

      loadItemImage(i);

      if (type == 10) {
        keyItemInPlay = true;
      }

      if (type < 8) {
        itemsSpawned[type]++;
      }

      return i;

    }

    return -1;

  }

  /**
   * Writes all 100 item slots in a fixed order that readItems must match; images are not saved.
   */
  private static void writeItems(DataOutputStream dos) {

    try {

      for (int i = 0; i < 100; i++) {
        dos.writeInt(itemX[i]);
        dos.writeInt(itemY[i]);
        dos.writeByte(itemVelX[i]);
        dos.writeByte(itemVelY[i]);
        dos.writeInt(itemTimer[i]);
        dos.writeByte(itemFlying[i]);
        dos.writeByte(itemType[i]);
        dos.writeByte(itemFrame[i]);
      }

    } catch (Exception ex) {
    }

  }

  /**
   * Reads back what writeItems wrote and picks each image again from its kind.
   */
  private static void readItems(DataInputStream dis) {

    try {

      for (int i = 0; i < 100; i++) {

        itemX[i] = dis.readInt();
        itemY[i] = dis.readInt();
        itemVelX[i] = dis.readByte();
        itemVelY[i] = dis.readByte();
        itemTimer[i] = dis.readInt();
        itemFlying[i] = dis.readByte();
        itemType[i] = dis.readByte();
        itemFrame[i] = dis.readByte();

        loadItemImage(i);

      }

    } catch (Exception ex) {
    }

  }

  /**
   * Removes the items listed in takenLives from the level.
   */
  private static void removeTakenLives() {

    for (int j = takenLives.length - 1; j >= 0; j--) {

      if (takenLives[j] == -1979) {
        continue;
      }

      itemX[takenLives[j]] = -1979;

    }

  }

  /**
   * One tick for every item: expiry, flight and landing, bobbing, and pickup by the player.
   * Positions and speeds here are whole pixels per tick.
   */
  private void updateItems() {

    for (int j = itemX.length - 1; j >= 0; j--) {

      if (itemX[j] == -1979) {
        continue;
      }

      expire: {

        if (itemTimer[j] != -1979) {
          itemTimer[j]--;
          if (itemTimer[j] <= 0) {
            break expire;
          }
        }

        if (itemFlying[j] == 1) {

          // flying item: moves until it lands
          int nextX = itemX[j] + itemVelX[j];
          // A flying item falls with gravity of 1 up to 9 and stops when falling onto a solid cell
          // or a platform top; a wall only stops its sideways movement. It cannot be picked up
          // while flying.
          int nextY = itemY[j] + itemVelY[j];

          byte tileSide = getMapCell(nextX / 20, itemY[j] / 20);
          byte tileBelow = getMapCell(itemX[j] / 20, nextY / 20);

          if (((tileBelow == 1) && (itemVelY[j] > 0))
              || ((tileBelow == 2) && ((nextY % 20) <= 5) && (itemVelY[j] > 0))) {

            if (nextY < 0) {
              itemVelY[j] = (byte) -itemVelY[j];
              continue;
            }

            itemFlying[j] = 0;
            continue;

          }

          if (itemVelY[j] < 9) {
            itemVelY[j]++;
          }

          itemY[j] = nextY;

          if (tileSide == 1) {
            itemVelX[j] = 0;
            continue;
          }

          itemX[j] = nextX;

          if (itemX[j] < 0) {
            itemX[j] = 0;
          }

          continue;

        }

        // itemFrame cycles from -6 to 6, and drawItems bobs the item by |itemFrame| / 2,
        // which is 0 to 3 pixels.
        if (itemFrame[j] < 6) {
          itemFrame[j]++;
        } else {
          itemFrame[j] = -6;
        }

        // Pickup needs health left, the item between the player's feet and playerHeight above
        // them, and across within the item width.
        int diffY = playerY - itemY[j];

        if ((health <= 0) || (diffY < 0) || (diffY > playerHeight)
            || Math.abs(itemX[j] - playerX) > itemWidths[j]) {
          continue;
        }

        playAlertSound();

        if (itemType[j] == 8) {

          heartCount++;

          // The third heart gives one health back.
          if (heartCount == 3) {
            addHealth();
          }

          itemX[j] = -1979;

          return;

        }

        if (itemType[j] == 9) {

          lives++;
          redrawNeeded = true;
          itemX[j] = -1979;
          // Taken extra lives are kept in takenLives so removeTakenLives can remove them after a
          // reload or restart. Only one type 8 or type 9 pickup is handled per frame.
          addUnique(takenLives, j);

          return;

        }

        if (itemType[j] == 10) {
          keyItemInPlay = false;
        }

        // Score is ten times the kind, so kind 4 gives 40.
        addScore(itemType[j] * 10);

        if (itemType[j] < 8) {
          itemsTaken[itemType[j]]++;
        }

      }

      itemX[j] = -1979;

    }

  }

  /**
   * Draws each live item in view, centred and moved down by its bob; items with under 20 ticks
   * left skip odd ticks so they blink.
   */
  private static void drawItems(Graphics g) {

    g.setClip(0, hudHeight, 128, 128);

    for (int j = itemX.length - 1; j >= 0; j--) {

      // items about to expire blink
      if ((itemX[j] == -1979)
          || ((itemTimer[j] != -1979) && (itemTimer[j] < 20) && ((itemTimer[j] % 2) == 1))) {
        continue;
      }

      int bob = Math.abs(itemFrame[j]) / 2;

      int wPxX = itemX[j];
      int wPxY = itemY[j] + bob;

      if (!intersectsView(wPxX, wPxY, itemWidths[j], itemHeights[j])) {
        continue;
      }

      int drawX = wPxX - cameraX;
      int drawY = wPxY - cameraY + hudHeight;

      g.drawImage(itemImages[j], drawX, drawY, (Graphics.HCENTER | Graphics.VCENTER));

    }

  }

  /**
   * Takes the first free object slot from the end and sets the sheet by type: 0 platform, 3 to 5
   * hazards, 6 sign, 7 exit. A lifetime of 0 becomes 30. Returns -1 when all 80 are taken.
   */
  private static int spawnObject(int x, int y, int type, int life) {

    if (life == 0) {
      life = 30;
    }

    for (int i = objectX.length - 1; i >= 0; i--) {

      if (objectX[i] != -1979) {
        continue;
      }

      objectX[i] = x;
      objectY[i] = y;
      objectType[i] = (byte) type;
      objectLife[i] = (byte) life;
      objectPhase[i] = 0;

      switch (type) {
        case 0:
          objectSprites[i] = tileSprites[30];
          break;
        case 3:
          objectSprites[i] = tileSprites[29];
          break;
        case 4:
          objectSprites[i] = tileSprites[27];
          break;
        case 5:
          objectSprites[i] = tileSprites[26];
          break;
        case 6:
          objectSprites[i] = tileSprites[14];
          break;
        case 7:
          objectSprites[i] = tileSprites[22];
          break;
        default:
          break;
      }

      objectWidth[i] = (byte) objectSprites[i].width;
      objectHeight[i] = (byte) objectSprites[i].height;

      return i;

    }

    return -1;

  }

  /**
   * Writes the 80 object slots, then readSigns from the last element down, an order readObjects
   * must match.
   */
  private static void writeObjects(DataOutputStream dos) {

    try {

      for (int i = 0; i < 80; i++) {
        dos.writeInt(objectX[i]);
        dos.writeInt(objectY[i]);
        dos.writeByte(objectType[i]);
        dos.writeByte(objectPhase[i]);
        dos.writeByte(objectLife[i]);
      }

      for (int j = readSigns.length - 1; j >= 0; j--) {
        dos.writeInt(readSigns[j]);
      }

    } catch (Exception ex) {
    }

  }

  private static void readObjects(DataInputStream dis) {

    try {

      for (int i = 0; i < 80; i++) {

        objectX[i] = dis.readInt();
        objectY[i] = dis.readInt();
        objectType[i] = dis.readByte();
        objectPhase[i] = dis.readByte();
        objectLife[i] = dis.readByte();

      }

      for (int j = readSigns.length - 1; j >= 0; j--) {
        readSigns[j] = dis.readInt();
      }

    } catch (Exception ex) {
    }

  }

  /**
   * Tests the player's feet against every live object and applies its effect. It returns true only
   * when the top half of a platform holds the player, which movePlayer treats as blocking. It is
   * called twice per move, once per axis.
   */
  private boolean checkObjectHits(int feetX, int feetY) {

    pendingDialog = -1979;

    for (int j = objectX.length - 1; j >= 0; j--) {

      if (objectX[j] == -1979)
        continue;

      if (objectLife[j] <= 0)
        continue;

      // The object's box is widened by half the player's stomp width on the left and the full
      // stomp height below.
      int diffX = feetX - objectX[j] + stompHalfWidth;

      if (diffX < 0)
        continue;

      if (diffX > (objectWidth[j] + stompHalfWidth))
        continue;

      int diffY = feetY - (objectY[j] + Math.abs(objectPhase[j]));

      if (diffY < 0)
        continue;

      if (diffY > (objectHeight[j] + stompHeight))
        continue;

      switch (objectType[j]) {

        case 0:
          // solid platform that wears down when stood on
          if (diffY < objectHeight[j] / 2 && objectLife[j] > 0) {
            // Each check while standing on the platform costs 2 life. It holds until life runs
            // out; see updateObjects.
            objectLife[j] -= 2;
            // Example: a platform with life 30 holds for 15 checks before it gives way.
            return true;
          }
          break;

        case 3:
        case 4:
        case 5:
          if (invulnerableTimer > 0) {
            break;
          }
          velY = -104;
          // A hazard with life 100 takes 5 health, others 1, and it knocks the player up with
          // speed -104.
          takeDamage((objectLife[j] == 100) ? 5 : 1);
          break;

        case 6:
          pendingDialog = j;

          // A sign opens its text only the first time the player is at it with onGround set.
          // readSigns remembers the sign, and pendingDialog lets down reopen it.
          if (objectPhase[j] == 0 && onGround) {
            // A sign that is in readSigns, for example after a reload, is marked shown without
            // opening again.
            if (containsInt(readSigns, j)) {
              objectPhase[j] = 1;
              break;
            }
            addUnique(readSigns, j);

            objectPhase[j] = 1;
            showDialog(new StringBuffer().append("/").append(dialogIds[j]).append(".d").toString(), 75);
            dialogOpen = true;
          }
          break;

        case 7:
          if (keyItemInPlay) {
            if (objectPhase[j] == 0) {
              objectPhase[j] = 1;
              showDialog("/11.d", 75);
              dialogOpen = true;
            }

            return false;
          }

          // With no key item in play, each check at the exit lowers waitCounter; checkLevelEnd
          // ends the level when it reaches 0. A check that does not reach the exit sets it back to
          // 10 below, so the player has to stay there.
          if (waitCounter > 0) {
            waitCounter--;
          }

          return false;

        default:
          break;

      }

    }

    waitCounter = 10;

    return false;

  }

  /**
   * Ages used-up objects and bobs type 2. A used-up platform counts down to -5 and a type 1 object
   * to -11 before its slot is freed; other types are freed as soon as life reaches 0.
   */
  private static void updateObjects() {

    for (int i = objectX.length - 1; i >= 0; i--) {

      if (objectX[i] == -1979)
        continue;

      int limit = 0;

      switch (objectType[i]) {

        case 0:
          limit = -5;
          break;
        case 1:
          limit = -11;
          // Type 2 bobs with objectPhase running -12 to 12, which drawObjects halves into a 0 to 6
          // pixel offset.
          break;
        case 2:
          if (objectPhase[i] < 12) {
            objectPhase[i]++;
            break;
          }
          objectPhase[i] = -12;
          break;
        default:
          break;

      }

      if (objectLife[i] <= 0) {
        if (objectLife[i] > limit)
          objectLife[i]--;
        else
          objectX[i] = -1979;
      }

    }

  }

  private static void drawObjects(Graphics g) {
    for (int i = objectX.length - 1; i >= 0; i--) {
      if (objectX[i] == -1979)
        continue;

      int bob = Math.abs(objectPhase[i]) / 2;

      int wPxX = objectX[i];
      int wPxY = objectY[i] + bob;

      wPxY += hudHeight;

      if (!intersectsView(wPxX, wPxY, objectWidth[i], objectHeight[i]))
        continue;

      objectSprites[i].setPosition(wPxX - cameraX, wPxY - cameraY);

      if (objectType[i] == 0) {
        // A used-up platform shows frame |life / 2|, so life -4 shows frame 2, the last of its 3
        // frames.
        int frame = 0;
        if (objectLife[i] <= 0)
          frame = Math.abs(objectLife[i] / 2);
        objectSprites[i].frame = frame;
      } else if (objectType[i] == 1) {
        int frame = 0;
        if (objectLife[i] <= 0)
          frame = Math.abs(objectLife[i] / 3);
        objectSprites[i].frame = frame;
      }

      objectSprites[i].paint(g);
    }
  }

  /**
   * Loads settings and the loading and menu images, then waits in state 19 for the sound choice;
   * onStateKey starts the game thread after it.
   */
  public PenguinCanvas() {

    menuIndex = 1;
    subIndex = 0;
    resetSettings();
    loadSettings();
    // Brings menuItemCount to 6 so the exit item (5) is shown.
    menuItemCount++;

    loadingBar = loadSpriteSheet("/sls.png", 3, 1);
    loadingBarWidth = loadingBar.width;
    loadingBarHeight = loadingBar.height;
    illustrationImage = loadImage("/ill.png");

    loadMenuSprites();
    computeLayout();

    hudHeight = 22;
    gameState = 1;
    gameState = 19;

    if (gameState == 1) {
      gameThread = new Thread(this);
      gameThread.start();
    }

  }

  public final void showNotify() {

    repaint();

    // MicroEmulator calls showNotify before it makes the canvas current, and serviceRepaints
    // then throws on a null current displayable; the repaint above is still served once the
    // canvas is shown.
    try {
      serviceRepaints();
    } catch (NullPointerException ex) {
    }

  }

  /**
   * Ends the game loop and releases the sound.
   */
  public final void release() {

    gameThread = null;

    if (sound != null) {
      sound.stop();
      sound.release();
      sound = null;
    }

  }

  /**
   * Leaving the screen during play saves the game to "B" and opens the menu, so play resumes
   * through continue.
   */
  public final void hideNotify() {

    if (gameState == 5) {

      redrawNeeded = true;

      saveGame("B");

      showMainMenu();

    }

  }

  private void deleteSaves() {

    deleteStore("B");
    deleteStore("C");

    // Starts a fresh game at level 0 with score 0 and 3 lives.
    beginNewGame();

  }

  private void beginNewGame() {

    level = 0;
    score = 0;
    lives = 3;
    redrawNeeded = true;

    loadStartState();

  }

  /**
   * Starts the current level, brings back every extra life and unread sign, and waits for fire in
   * state 13.
   */
  private void loadStartState() {

    startLevel();

    clearSlots(takenLives);
    clearSlots(readSigns);

    gameState = 13;

  }

  /**
   * Frees level and game images, loads the menu ones, finds out whether save "B" exists and shows
   * the menu. It waits for any fade to open and paints at once.
   */
  private void showMainMenu() {

    clearLevelTiles();
    clearAllSprites();
    loadMenuSprites();

    if (splashImage == null) {
      splashImage = loadImage("/s.png");
    }

    hasSave = storeExists("B");

    // The caller's item is kept, so options, instructions and the form return to their own item.
    if ((menuIndex == 0) && !hasSave) {
      menuIndex = 1;
    }

    gameState = 3;

    waitFade();

    repaint();

    serviceRepaints();

  }

  /**
   * Marks every slot free with -1979.
   */
  private static void clearSlots(int[] array) {

    int length = array.length;

    for (int i = 0; i < length; i++) {
      array[i] = -1979;
    }

  }

  /**
   * Puts value in the first free slot; a full array is left unchanged.
   */
  private static void addToArray(int[] array, int value) {

    int length = array.length;

    for (int i = 0; i < length; i++) {
      if (array[i] != -1979) {
        continue;
      }

      array[i] = value;
      return;
    }

  }

  private static boolean containsInt(int[] array, int value) {

    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) {
        return true;
      }
    }
    return false;

  }

  /**
   * Adds value only if it is not already present.
   */
  private static void addUnique(int[] array, int value) {

    if (!containsInt(array, value)) {
      addToArray(array, value);
    }

  }

  /**
   * Full time in milliseconds for the timed levels 10 to 14 while in play or waiting; anything
   * else gives 25000.
   */
  private static int getLevelTimer() {

    if ((gameState == 5) || (gameState == 13)) {

      if (level == 10) {
        return 30000;
      }
      if (level == 11) {
        return 35000;
      }
      if (level == 12) {
        return 45000;
      }
      if (level == 13) {
        return 60000;
      }
      if (level == 14) {
        return 45000;
      }

    }

    return 25000;

  }

  /**
   * Frees every shot, enemy, spawn point, item and object slot before loadLevel fills them, then
   * sets the background colour by level. The closing moveTo takes one step with collision,
   * applying the starting fall speed.
   */
  private void resetLevel() {

    clearSlots(shotX);
    clearSlots(npcPixelX);
    clearSlots(npcIcon);
    clearSlots(spawnX);
    clearSlots(itemX);
    clearSlots(objectX);

    backgroundColor = 7522543;

    switch (level) {
      case 0:
      case 1:
      case 2:
      case 7:
      case 8:
      case 9:
        backgroundColor = 12509940;
        break;
      default:
        break;
    }

    loadLevel(level);

    moveTo(playerFineX, playerFineY + velY);

  }

  private void startLevel() {

    resetGame();
    resetLevel();

    redrawNeeded = true;

  }

  /**
   * Timed levels reload save "C" when time runs out, keeping the current score, and wait in state
   * 13. A finished level goes to the tally screen, except that reaching level 8 shows the ending
   * and deletes both saves.
   */
  private void checkLevelEnd() {

    if (gameState != 5) {
      return;
    }

    if (level >= 10) {
      if (timeRemaining <= 0) {

        int savedScore = score;

        loadGame("C");

        score = savedScore;
        invulnerableTimer = 0;
        gameState = 13;

        return;

      }

      timeRemaining -= 40;
    }

    if (waitCounter <= 0) {
      level++;
      if (level == 8) {
        showDialog("/cng.d", 50);
        endingImage = loadImage("/ie.png");
        endingImageHeight = endingImage.getHeight();
        gameState = 14;

        deleteStore("B");
        deleteStore("C");
      } else {
        gameState = 6;
        tallyTimer = 3000;
      }

      repaint();
    }

  }

  /**
   * Order of one play tick: the player moves first so shots, enemies and items are tested against
   * the new position, and the level end is checked last. An open text box freezes everything.
   */
  private void updateGame() {

    if (dialogOpen) {
      return;
    }

    updatePlayer();

    updateShots();

    updateEnemies();

    updateItems();
    updateObjects();

    checkLevelEnd();

  }

}
