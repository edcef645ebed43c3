/*
 * Runs a tile-scrolling side-view game on an MIDP Canvas. run() is a frame loop that reads the
 * input fields set by keyPressed, keyReleased and commandAction, advances the numeric gameState
 * machine and then repaints. paint() draws either the playing field or the one screen that
 * gameState selects. Level data is read from resources into fixed tables (two tile maps, pickups,
 * enemies, objects and per-row index lists), and paint() and run() both read and change these
 * tables every frame. Progress and options are kept in two record stores, and text is drawn from a
 * bitmap font described by glyphTable.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the Runnable that drives the frame loop and as the CommandListener for its own soft
 * keys. The constructor only loads resources and settings, so nothing moves until some caller
 * starts a thread on this object.
 */
public class GEngine extends Canvas implements Runnable, CommandListener {
   /**
    * 1 while okCommand is attached and 0 while menuCommand is. run() swaps the two commands
    * whenever gameState enters or leaves 0, so play shows Menu and every other screen shows Ok.
    */
   byte softKeyState = 1;
   private Command okCommand = new Command("Ok", Command.OK, 1);
   private Command menuCommand = new Command("Menu", Command.BACK, 1);
   Image titleImage;
   /**
    * Chooses which image loadTitleImage reads and how drawTitleScreen lays it out. The startup
    * states 95 to 97 step it through -2, -1 and 0.
    */
   byte titleMode;
   Image layerOneImage;
   Image layerTwoImage;
   Image fontImage;
   Image spriteImage;
   /**
    * Line advance for drawString text in pixels. Dialog, HUD and menu layout add small gaps of 1
    * to 10 pixels to it.
    */
   byte lineHeight = 10;
   CH player;
   Weapon weapon;
   public static Druid midlet;
   /**
    * 0 is active play, where paint redraws the whole field every frame. Any other value is a
    * screen that is drawn only while needsRepaint is 1. Pairs such as 10/11, 20/21, 80/81 and
    * 90/91 split the work: paint draws the even state and moves to the odd one, and run() then
    * waits in it for the action key. Play begins from 95, the first startup screen.
    */
   byte gameState = 95;
   /**
    * Frame counter reused by whichever state is current. It serves as the debounce before a
    * dismiss is accepted, as the repeat delay in updateMenuCursor and as the startup screen timer.
    * resetInput zeroes it on state changes.
    */
   byte stateTimer = 0;
   /**
    * Set to 1 to request a redraw. Outside play, paint draws the current screen only then and
    * clears the flag. During play it makes paint redraw the whole HUD through drawHudPanel.
    */
   byte needsRepaint = 0;
   /**
    * Index into messageTexts for the main line of drawMessageBox. messageSubIndex picks an
    * optional second line, and 0 means there is none.
    */
   byte messageIndex = 0;
   byte messageSubIndex = 0;
   /**
    * 1 plays queued sounds and 0 drops them. Both soundEnabled and hudSize are saved by
    * saveSettings and read back by loadSettings.
    */
   byte soundEnabled = 1;
   /**
    * 0, 1 or 2. computeLayout turns it into hudTop: a 30-pixel strip, the bottom third of the
    * screen, or the bottom half.
    */
   byte hudSize = 0;
   /**
    * Bar geometry in screen pixels. computeLayout sets the x positions and barWidth. The End
    * fields are recomputed on each bar draw from the current value.
    */
   int staminaBarX;
   int healthBarX;
   int staminaBarEnd;
   int healthBarEnd;
   int barWidth;
   /**
    * loadStrings fills these four arrays in order from one resource, 17 + 8 + 17 + 22 = 64 strings
    * in all.
    */
   static String[] menuLabels = new String[17];
   static String[] popupLabels = new String[8];
   static String[] hudLabels = new String[17];
   static String[] messageTexts = new String[22];
   static String dialogResourcePath = "/i7.txt";
   /**
    * Resource names that loadLevel opens by levelIndex. State 81 treats the last index as the
    * final level.
    */
   static String[] levelFiles = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
   byte levelIndex = 0;
   static String emptyString = "";
   byte menuCursor = 0;
   /**
    * scrollX and scrollY are the camera's world pixel position. tileX and tileY are the first
    * visible map column and row, and offsetX and offsetY count how many pixels of that first tile
    * are scrolled off. scrollCamera keeps scrollX equal to tileX * tileWidth + offsetX, and the
    * same holds vertically.
    */
   int scrollX = 0;
   int scrollY = 0;
   int tileX = 0;
   int tileY = 0;
   int offsetX = 0;
   int offsetY = 0;
   /**
    * Vertical offset that the row tables were last built for. loadLevel sets it to -50 so that the
    * first paint always rebuilds them.
    */
   int lastOffsetY = 0;
   /**
    * Running pixel remainders inside the first tile. scrollCamera carries whole tiles out of them
    * into tileX and tileY, then copies them to offsetX and offsetY.
    */
   int subOffsetX = 0;
   int subOffsetY = 0;
   /**
    * Keypad direction, -1, 0 or 1 on each axis, set on press and cleared on release. run() may set
    * moveX to 5 for one player.update while slot 0 is being used.
    */
   int moveX = 0;
   int moveY = 0;
   /**
    * 1 while the action key (5, the star key on the stats panel, or Ok) is held or pending. Most
    * states clear it through resetInput once they act on it.
    */
   byte actionPressed = 0;
   int screenWidth;
   /**
    * Screen y where the HUD strip starts. The playing field, sprites and tiles are all clipped to
    * the area above it.
    */
   int hudTop;
   int screenHeight;
   /**
    * Map size in tiles. baseMap, overlayMap and the per-row index tables are sized from these
    * values when the object is created.
    */
   int mapCols = 60;
   int mapRows = 60;
   byte tileWidth = 21;
   byte tileHeight = 25;
   /**
    * Largest camera position on each axis. loadLevel and scrollCamera clamp to it.
    */
   int maxScrollX;
   int maxScrollY;
   /**
    * Number of columns the attack scans examine before they stop, screenWidth / tileWidth.
    */
   byte lookAheadTiles;
   /**
    * Indexed by how many pixels of the first tile are scrolled off (0 to tileWidth-1). Each entry
    * is the number of columns needed to cover the screen width. rowHeights does the same for the
    * field height above hudTop.
    */
   byte[] columnWidths = new byte[this.tileWidth];
   byte[] rowHeights = new byte[this.tileHeight];
   /**
    * X position of each tile id in the horizontal tile strip images. Id i starts at
    * (i-1)*tileWidth, so id 3 is at 42.
    */
   int[] tileOffsets = new int[50];
   /**
    * Both maps are indexed [column][row], and 0 means empty. baseMap is drawn under the sprites
    * and holds the cells that attack scans hand to collectItem (10, 12) or showLevelDone (35).
    * overlayMap is drawn over the sprites, and its ids decide which cells stop scans.
    */
   byte[][] baseMap = new byte[this.mapCols][this.mapRows];
   byte[][] overlayMap = new byte[this.mapCols][this.mapRows];
   int clipLeft;
   int clipTop;
   /**
    * Number of map columns and rows drawn this frame, taken from columnWidths and rowHeights.
    */
   int visibleCols;
   int visibleRows;
   /**
    * Player screen coordinates that start a camera ease in that direction. computeLayout places
    * them about a quarter of the way in from each edge of the field.
    */
   int scrollRightLimit;
   int scrollLeftLimit;
   int scrollBottomLimit;
   int scrollTopLimit;
   /**
    * Lengths of the step tables. scrollXIndex and scrollYIndex are the next entry to use,
    * scroll*State is the direction of the ease in progress (-1, 0 or 1), and scrollDX and scrollDY
    * are the last applied step.
    */
   int scrollXLength;
   int scrollYLength;
   int scrollXIndex = 0;
   int scrollYIndex = 0;
   byte scrollXState = 0;
   byte scrollYState = 0;
   int scrollDX = 0;
   int scrollDY = 0;
   byte[] scrollXTable;
   byte[] scrollYTable;
   /**
    * Screen y and clip height for each visible row, rebuilt in paint when offsetY changes. They
    * are sized by computeRowTables to the most rows any offset can need.
    */
   int[] rowScreenY;
   int[] rowClipHeight;
   long frameStartTime;
   long lastTickTime;
   long lastSleepTime;
   /**
    * Draw text used elsewhere in the game state; the loop in this file resets frameCount and reads
    * frameStartTime to hold each frame to its minimum length.
    */
   String pendingText = "";
   int frameCount;
   int idleDelay = 499;
   long lastUpdateTime = 0L;
   Image enemyImage;
   /**
    * Source rectangles {x, y, width, height} in enemyImage. Rows 0-3 and 4-7 belong to the two
    * enemy variants. paint picks a row as base 0 or 4, plus 2 when the enemy is not moving left,
    * plus 1 on alternate frames.
    */
   static int[][] animFrameRects = new int[][]{{0, 0, 18, 25}, {18, 0, 18, 25}, {36, 0, 18, 25}, {54, 0, 18, 25}, {0, 25, 16, 23}, {16, 25, 16, 23}, {32, 25, 16, 23}, {48, 25, 16, 23}};
   /**
    * Maps an object's type (objectTable[i][0]) and state (objectTable[i][3]), both 1-based, to a
    * row of spriteFrameData. Type 2 has nine states, type 6 has seven, and types 3, 4 and 5 have
    * one each.
    */
   static byte[][] frameLookup = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7, 8, 9, 10, 11, 12}, {13}, {14}, {15}, {16, 17, 18, 18, 19, 20, 21}};
   /**
    * Each row is {source x, source y, width, height, x offset in the tile, y offset in the row,
    * layer}. Layer-2 frames are held back and drawn after the overlay tiles, so they appear on top
    * of them.
    */
   static byte[][] spriteFrameData = new byte[][]{{0, 0, 17, 5, 2, 20, 1}, {0, 5, 17, 5, 2, 20, 1}, {0, 10, 21, 9, 0, 26, 1}, {0, 10, 21, 9, 0, 14, 1}, {0, 19, 16, 1, 3, 9, 1}, {0, 24, 17, 3, 3, 10, 1}, {0, 22, 17, 5, 3, 10, 1}, {0, 20, 17, 7, 3, 10, 1}, {0, 22, 17, 5, 3, 10, 1}, {0, 24, 17, 3, 3, 10, 1}, {0, 20, 17, 3, 3, 9, 1}, {0, 23, 17, 4, 4, 12, 2}, {0, 23, 17, 4, 2, 12, 2}, {18, 0, 9, 11, 6, 8, 1}, {27, 0, 9, 12, 6, 5, 1}, {0, 0, 0, 0, 0, 0, 0}, {17, 22, 17, 5, 2, 20, 1}, {21, 15, 14, 7, 3, 17, 1}, {21, 15, 14, 7, 3, 17, 2}, {17, 23, 17, 4, 2, 22, 1}, {17, 23, 17, 3, 2, 22, 1}, {17, 23, 17, 2, 2, 22, 1}};
   /**
    * One row per pickup: {column, row, in-use flag, kind}, read from the level file. collectItem
    * matches on the cell and uses the kind to choose the effect and the message.
    */
   byte[][] pickupTable = new byte[50][4];
   /**
    * One row per enemy: {column, row, left limit column, right limit column, shot damage, hit
    * points, variant, direction (1 left, 2 right), pixel offset inside the column, animation
    * toggle}. The first eight bytes come from the level file, and [8] and [9] are reset on load.
    */
   byte[][] enemyTable = new byte[256][10];
   /**
    * Pixel x of the nearest stopping overlay tile to the left ([0]) and to the right ([1]) of each
    * enemy's start cell. paint uses them to decide whether the player can be shot.
    */
   int[][] enemyBounds = new int[256][2];
   /**
    * [row][0] is how many enemies the row lists, and [row][1..count] are their ids. paint only
    * visits the rows on screen.
    */
   byte[][] rowEnemyIndex = new byte[this.mapRows][16];
   /**
    * One row per object: {type, column, row, state}. Type 0 ends the list in run(), and -1 marks
    * an object that has been removed.
    */
   byte[][] objectTable = new byte[64][4];
   /**
    * Per-row object lists laid out like rowEnemyIndex. There are 13 slots, and advanceObject adds
    * to a row only while it holds fewer than 12 ids.
    */
   byte[][] rowObjectIndex = new byte[this.mapRows][13];
   /**
    * Per-object extras: a general counter, a vertical pixel offset while falling, a target value
    * (a fall distance or a switch weight), and world pixel coordinates of the object's cell.
    */
   byte[] objectCounter = new byte[64];
   int[] objectOffsetY = new int[64];
   int[] objectTarget = new int[64];
   int[] objectWorldX = new int[64];
   int[] objectWorldY = new int[64];
   /**
    * Set by touchObject when the player touches a falling type 6 object. paint turns it into a
    * 7-point stamina loss and clears it.
    */
   byte trapHit = 0;
   /**
    * Scratch values shared by the draw loops: the current map id or object/enemy id, and the frame
    * row it uses.
    */
   byte curSpriteId;
   byte curFrameIndex;
   int clipHeight;
   int spriteScreenY;
   /**
    * Damage returned by weapon.checkHit for the sprite being processed. For the player it is
    * reduced by defense before use.
    */
   byte damageAmount;
   /**
    * Number of layer-2 object frames found by the first object pass. The deferred pass counts it
    * down and ends once it reaches 0.
    */
   byte pendingFxCount;
   /**
    * Attack probe in world pixels, computed when the player fires. attackStartY stays in screen
    * space for the shot itself.
    */
   int attackX;
   int attackEndY;
   int attackStartY;
   byte prevPlayerState;
   /**
    * Running y while drawActionBar and drawHudPanel lay out their rows.
    */
   int hudY;
   String hudLine;
   String hudLineTwo;
   /**
    * Background colour of the HUD and of idle buttons; colorHighlight outlines the selected slot
    * button.
    */
   static int colorDark = 2631734;
   static int colorHighlight = 4313599;
   byte button1Width;
   byte button2Width;
   byte button3Width;
   byte button4Width;
   /**
    * Frames until the next slot-0 drain. 0 means the drain is off, and any other value is counted
    * down by paint.
    */
   byte healTimer;
   /**
    * Frames left for slots 1, 2 and 3. While slot1Timer runs, damage dealt to enemies is converted
    * into stamina. While slot2Timer runs, enemies freeze. While slot3Timer runs, every visible
    * enemy fires a shot.
    */
   int slot1Timer;
   int slot2Timer;
   byte slot3Timer;
   /**
    * Health cost of using slots 1, 2 and 3. Slot cycling skips any slot whose cost exceeds current
    * health.
    */
   static byte slot1Cost = 40;
   static byte slot2Cost = 30;
   static byte slot3Cost = 70;
   /**
    * Running x for drawing the HUD buttons, advanced by each button's width plus buttonGap.
    */
   int drawX;
   byte buttonGap;
   /**
    * Selected HUD slot, 0 to 3. It is briefly 5 after a use, so that the next cycle step wraps it
    * back to 0.
    */
   byte selectedSlot = 0;
   /**
    * 0 idle, 1 when the '#' key asks to move the selection, 2 when run() has moved it and paint
    * must redraw the button frames.
    */
   byte slotCycleState = 0;
   /**
    * 0 idle, 1 when the '0' key asks to use the selected slot, 2 when run() has applied it and
    * paint must redraw.
    */
   byte slotUseState = 0;
   int barY;
   /**
    * Overlay cell remembered by useItemOnTile for the key prompt in state 40.
    */
   int targetTileX;
   int targetTileY;
   /**
    * Scratch index used by touchObject when it searches the object table and when it moves an
    * object to another row.
    */
   byte neighborIndex;
   int textWidth;
   /**
    * Box geometry left by drawDialogBox. boxX and boxY end at the content position, so callers
    * continue drawing from there.
    */
   int boxHeight;
   int boxX;
   int boxY;
   int boxWidth;
   /**
    * Results of the last right and left attack scans. last*X and last*Y remember the probe point,
    * and -1 means the last scan fired nothing. The stop values are where a shot should end.
    */
   int rightStopX = -1;
   int lastRightX = -1;
   int lastRightY = -1;
   int leftStopX = -1;
   int lastLeftX = -1;
   int lastLeftY = -1;
   /**
    * Scroll state of the text dialog: the first visible line, the number of lines loaded, and how
    * many lines fit on the page.
    */
   int scrollOffset = 0;
   int scrollItemCount = 0;
   byte linesPerPage = 0;
   String dialogTitle;
   String[] dialogLines;
   String dialogFooter;
   int dialogX;
   static int dialogWidth = 128;
   int dialogCenterX = 0;
   byte dialogNextState = 100;
   boolean hasSavedGame = false;
   /**
    * Each row is {source x, source y, width, height, character code, y offset}. drawString and
    * measureText search it linearly by code and fall back to the last row for any code that is not
    * listed.
    */
   static int[][] glyphTable = new int[][]{{0, 0, 5, 7, 48, 1}, {5, 0, 5, 7, 49, 1}, {10, 0, 5, 7, 50, 1}, {15, 0, 5, 7, 51, 1}, {20, 0, 5, 7, 52, 1}, {25, 0, 5, 7, 53, 1}, {30, 0, 5, 7, 54, 1}, {35, 0, 5, 7, 55, 1}, {40, 0, 5, 7, 56, 1}, {45, 0, 5, 7, 57, 1}, {50, 0, 8, 7, 65, 1}, {58, 0, 6, 7, 66, 1}, {64, 0, 6, 7, 67, 1}, {70, 0, 8, 7, 68, 1}, {0, 7, 7, 8, 69, 0}, {7, 7, 6, 8, 70, 0}, {13, 7, 7, 8, 71, 0}, {20, 7, 8, 8, 72, 0}, {28, 7, 3, 8, 73, 0}, {31, 7, 4, 10, 74, 0}, {35, 7, 9, 8, 75, 0}, {44, 7, 5, 8, 76, 0}, {49, 7, 12, 8, 77, 0}, {61, 7, 8, 8, 78, 0}, {69, 7, 6, 8, 79, 0}, {75, 7, 7, 8, 80, 0}, {0, 16, 7, 8, 81, 1}, {7, 16, 7, 8, 82, 1}, {14, 16, 5, 8, 83, 1}, {19, 16, 7, 8, 84, 1}, {26, 16, 9, 8, 85, 1}, {35, 16, 7, 8, 86, 1}, {42, 16, 13, 8, 87, 1}, {55, 16, 10, 8, 88, 1}, {65, 16, 7, 9, 89, 1}, {72, 16, 7, 8, 90, 1}, {0, 25, 5, 8, 43, 0}, {5, 25, 5, 8, 45, 0}, {10, 25, 3, 8, 46, 0}, {13, 25, 3, 8, 44, 0}, {16, 25, 4, 8, 34, 0}, {20, 25, 4, 8, 58, 0}, {24, 25, 6, 8, 63, 0}, {30, 25, 3, 8, 33, 0}, {33, 25, 5, 8, 47, 0}, {38, 25, 6, 8, 102, -2}, {44, 25, 6, 8, 97, -1}, {50, 25, 4, 8, 101, 0}, {54, 25, 4, 8, 98, -1}, {58, 25, 5, 8, 42, -1}, {64, 25, 5, 8, 35, -1}, {71, 25, 2, 2, 99, 0}, {74, 25, 7, 8, 100, 2}, {55, 25, 2, 8, 39, 1}, {44, 7, 3, 8, 124, 0}, {0, 0, 4, 0, 32, 0}};
   int glyphCount = 56;
   int charIndex;
   int glyphIndex;
   int charSpacing;
   /**
    * Eight clips loaded by loadSounds. pendingSound is the index to play at the start of the next
    * frame, and -1 means none.
    */
   AudioClip[] soundClips;
   byte pendingSound = -1;

   /**
    * Adds Ok first because gameState starts at 95, which is not play. loadSettings runs last and
    * may replace soundEnabled and hudSize before computeLayout first reads hudSize.
    */
   public GEngine(Druid midlet) {
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
      this.loadSounds();
      GEngine.midlet = midlet;

      try {
         this.fontImage = Image.createImage("/font5.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.loadStrings();
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.loadSettings();
   }

   /**
    * During play (state 0), redraws the whole field every frame in layers: base tiles, objects,
    * the player, enemies, projectiles, overlay tiles and then the held-back object frames. HUD
    * parts are redrawn only when a flag or timer asks for it. Several game rules run here as well
    * (slot timers, contact damage, enemy patrols and shots), so they advance once per painted
    * frame. Every other state draws its screen only once per needsRepaint.
    */
   protected void paint(Graphics g) {
      if(this.gameState == 0) {
         // How many columns are needed depends on how far the first tile is scrolled. On a
         // 128-pixel screen, offset 0 needs 7 columns and offset 20 needs 8.
         this.visibleCols = this.columnWidths[this.offsetX];
         if(this.needsRepaint == 1) {
            this.drawHudPanel(g);
         }

         // run() sets this to 2 after the '#' key moved the selection. Only the button frames
         // (part 1) are redrawn, so the highlight follows the selection.
         if(this.slotCycleState == 2) {
            this.slotCycleState = 0;
            this.drawActionBar(g, (byte)1);
         }

         // run() has applied a slot use, so this repaints that slot's button and the health bar
         // the cost was taken from. It then sets selectedSlot to 5 with a cycle pending. On the
         // next frame run() sees 5 is above 3, wraps the selection back to slot 0 and asks for the
         // frames to be redrawn.
         if(this.slotUseState == 2) {
            this.drawActionBar(g, (byte)(5 + this.selectedSlot));
            this.drawHealthBar(g);
            this.slotUseState = 0;
            this.slotCycleState = 1;
            this.selectedSlot = 5;
         }

         // While running, takes 5 health every ninth frame: the counter goes down from 10 to 1 and
         // is then reset to 10. Once health runs out the drain moves to stamina. A negative
         // remainder is subtracted from stamina, and at 0 health each tick costs 2 stamina.
         if(this.healTimer > 0) {
            --this.healTimer;
            if(this.healTimer == 1) {
               if(this.player.health > 0) {
                  this.player.health -= 5;
                  if(this.player.health < 0) {
                     this.changeStamina(g, this.player.health);
                     this.player.health = 0;
                  }

                  this.drawHealthBar(g);
               } else {
                  this.changeStamina(g, -2);
               }

               this.healTimer = 10;
            }
         }

         // Slot timers count frames. On the frame a timer reaches 0, its button is repainted in
         // the idle colour.
         if(this.slot1Timer > 0) {
            --this.slot1Timer;
            if(this.slot1Timer == 0) {
               this.drawActionBar(g, (byte)6);
            }
         }

         if(this.slot2Timer > 0) {
            --this.slot2Timer;
            if(this.slot2Timer == 0) {
               this.drawActionBar(g, (byte)7);
            }
         }

         if(this.slot3Timer > 0) {
            --this.slot3Timer;
            if(this.slot3Timer == 0) {
               this.drawActionBar(g, (byte)8);
            }
         }

         // Row positions are rebuilt only when the vertical offset changes. A row that crosses
         // hudTop gets a shorter clip, so tiles never draw into the HUD. For example, with hudTop
         // 130 and offsetY 0, row 5 starts at 125 and is clipped to 5 pixels.
         if(this.lastOffsetY != this.offsetY) {
            this.visibleRows = this.rowHeights[this.offsetY];
            this.lastOffsetY = this.offsetY;

            for(int row = 0; row < this.visibleRows; ++row) {
               this.rowScreenY[row] = row * this.tileHeight - this.offsetY;
               this.rowClipHeight[row] = this.tileHeight;
               if(this.rowScreenY[row] + this.tileHeight > this.hudTop) {
                  this.rowClipHeight[row] = this.hudTop - this.rowScreenY[row];
               }
            }
         }

         for(int col = 0; col < this.visibleCols; ++col) {
            int mapX = col + this.tileX;
            int screenX = col * this.tileWidth - this.offsetX;

            for(int row = 0; row < this.visibleRows; ++row) {
               int mapY = row + this.tileY;
               this.curSpriteId = this.baseMap[mapX][mapY];
               if(this.curSpriteId != 0) {
                  if(this.curSpriteId > 12 || this.curSpriteId < 19) {
                     // animated tiles cycle through 13-15 and 16-18
                     if(this.curSpriteId > 12 && this.curSpriteId < 16) {
                        ++this.curSpriteId;
                        if(this.curSpriteId == 16) {
                           this.curSpriteId = 13;
                        }
                     } else if(this.curSpriteId > 15 && this.curSpriteId < 19) {
                        ++this.curSpriteId;
                        if(this.curSpriteId == 19) {
                           this.curSpriteId = 16;
                        }
                     }

                     // The advanced id is written back into baseMap. Animated tiles therefore only
                     // advance while they are on screen, and they keep their phase when scrolled
                     // away.
                     this.baseMap[mapX][mapY] = this.curSpriteId;
                  }

                  // Clips to one tile cell and draws the whole strip shifted left by the tile's
                  // strip offset, so only that tile's pixels appear.
                  g.setClip(screenX, this.rowScreenY[row], this.tileWidth, this.rowClipHeight[row]);
                  g.drawImage(this.layerOneImage, screenX - this.tileOffsets[this.curSpriteId], this.rowScreenY[row], 0);
               }
            }
         }

         // First object pass. It draws layer-1 frames under the player and only counts layer-2
         // frames, which are drawn after the overlay tiles.
         this.pendingFxCount = 0;
         int colLimit = this.visibleCols + this.tileX;
         int mapRow = this.tileY - 1;

         for(int row = 0; row < this.visibleRows; ++row) {
            ++mapRow;
            if(this.rowObjectIndex[mapRow][0] != 0) {
               // Walks the row's slots from the last one down and skips entries of -1.
               for(int slot = this.rowObjectIndex[mapRow][0]; slot > 0; --slot) {
                  this.curSpriteId = this.rowObjectIndex[mapRow][slot];
                  if(this.curSpriteId == -1) {
                     continue;
                  }

                  // Type and state are both 1-based, hence the -1 on each index.
                  this.curFrameIndex = frameLookup[this.objectTable[this.curSpriteId][0] - 1][this.objectTable[this.curSpriteId][3] - 1];
                  // Objects one column to the left of the view are still processed, because their
                  // frame can reach into the first visible column.
                  if(this.objectTable[this.curSpriteId][1] >= this.tileX - 1 && this.objectTable[this.curSpriteId][1] < colLimit) {
                     if(spriteFrameData[this.curFrameIndex][6] == 2) {
                        // drawn after the overlay layer
                        ++this.pendingFxCount;
                     } else {
                        int screenX = (this.objectTable[this.curSpriteId][1] - this.tileX) * this.tileWidth - this.offsetX + spriteFrameData[this.curFrameIndex][4];
                        // A type 2 object in state 7 is drawn here and is also switched to state
                        // 8, so that the deferred pass draws its layer-2 frame on top. That pass
                        // then sets it back to 7.
                        if(this.objectTable[this.curSpriteId][0] == 2 && this.objectTable[this.curSpriteId][3] == 7) {
                           ++this.pendingFxCount;
                           this.objectTable[this.curSpriteId][3] = 8;
                        }

                        this.spriteScreenY = this.rowScreenY[row] + spriteFrameData[this.curFrameIndex][5] + this.objectOffsetY[this.curSpriteId];
                        // A frame that starts below hudTop is skipped, and one that crosses hudTop
                        // is clipped to the part above it.
                        if(this.spriteScreenY < this.hudTop) {
                           if(this.spriteScreenY + spriteFrameData[this.curFrameIndex][3] > this.hudTop) {
                              this.clipHeight = this.hudTop - this.spriteScreenY;
                           } else {
                              this.clipHeight = spriteFrameData[this.curFrameIndex][3];
                           }

                           g.setClip(screenX, this.spriteScreenY, spriteFrameData[this.curFrameIndex][2], this.clipHeight);
                           g.drawImage(this.spriteImage, screenX - spriteFrameData[this.curFrameIndex][0], this.spriteScreenY - spriteFrameData[this.curFrameIndex][1], 0);
                        }
                     }
                  }
               }
            }
         }

         // Stamina loss from contact. A set trapHit or player mode 6 costs 7 per frame, mode 5
         // costs 3 per frame, and in mode 0 a kind-2 hit on the player's box costs its damage
         // minus defense. For example, damage 9 against defense 5 costs 4, while damage of 5 or
         // less costs nothing but still plays the hit sound.
         if(this.player.mode != 6 && this.trapHit != 1) {
            if(this.player.mode == 5) {
               this.changeStamina(g, -3);
            } else if(this.player.mode == 0) {
               this.damageAmount = this.weapon.checkHit(this.player.posX, this.player.posX + CH.margin, this.player.posY + 2, this.player.posY + CH.headroom, (byte)2);
               if(this.damageAmount > 0) {
                  this.queueSound((byte)3);
                  this.damageAmount -= this.player.defense;
                  if(this.damageAmount > 0) {
                     this.changeStamina(g, -this.damageAmount);
                  }
               }
            }
         } else {
            this.trapHit = 0;
            this.changeStamina(g, -7);
         }

         this.player.paint(g);
         colLimit = this.visibleCols + this.tileX;
         mapRow = this.tileY - 1;

         // Enemy pass. Patrol movement, the animation toggle and enemy shots all stop while
         // slot2Timer runs.
         for(int row = 0; row < this.visibleRows; ++row) {
            ++mapRow;
            if(this.rowEnemyIndex[mapRow][0] != 0) {
               for(int slot = this.rowEnemyIndex[mapRow][0]; slot > 0; --slot) {
                  this.curSpriteId = this.rowEnemyIndex[mapRow][slot];
                  if(this.slot2Timer == 0 && this.enemyTable[this.curSpriteId][5] > 0 && (this.enemyTable[this.curSpriteId][2] >= this.tileX - 1 || this.enemyTable[this.curSpriteId][3] <= colLimit)) {
                     // Moving left (direction 1): [8] counts pixels down inside the column and
                     // borrows a column when it passes -1. At the left limit column the enemy
                     // turns once the offset is back to 0. If it has moved past the limit, it
                     // steps back one column and turns.
                     if(this.enemyTable[this.curSpriteId][7] == 1 && this.enemyTable[this.curSpriteId][2] <= this.enemyTable[this.curSpriteId][0]) {
                        this.enemyTable[this.curSpriteId][8] = (byte)(this.enemyTable[this.curSpriteId][8] - 1);
                        if(this.enemyTable[this.curSpriteId][8] < 0) {
                           this.enemyTable[this.curSpriteId][8] = (byte)(this.tileWidth - 1);
                           this.enemyTable[this.curSpriteId][0] = (byte)(this.enemyTable[this.curSpriteId][0] - 1);
                        }

                        if(this.enemyTable[this.curSpriteId][0] <= this.enemyTable[this.curSpriteId][2]) {
                           if(this.enemyTable[this.curSpriteId][0] < this.enemyTable[this.curSpriteId][2]) {
                              this.enemyTable[this.curSpriteId][7] = 2;
                              this.enemyTable[this.curSpriteId][8] = 0;
                              this.enemyTable[this.curSpriteId][0] = (byte)(this.enemyTable[this.curSpriteId][0] + 1);
                           } else if(this.enemyTable[this.curSpriteId][0] == this.enemyTable[this.curSpriteId][2] && this.enemyTable[this.curSpriteId][8] <= 0) {
                              this.enemyTable[this.curSpriteId][7] = 2;
                           }
                        }
                     } else if(this.enemyTable[this.curSpriteId][7] == 2 && this.enemyTable[this.curSpriteId][3] >= this.enemyTable[this.curSpriteId][0]) {
                        this.enemyTable[this.curSpriteId][8] = (byte)(this.enemyTable[this.curSpriteId][8] + 1);
                        if(this.enemyTable[this.curSpriteId][8] >= this.tileWidth) {
                           this.enemyTable[this.curSpriteId][8] = 0;
                           this.enemyTable[this.curSpriteId][0] = (byte)(this.enemyTable[this.curSpriteId][0] + 1);
                        }

                        if(this.enemyTable[this.curSpriteId][0] >= this.enemyTable[this.curSpriteId][3]) {
                           if(this.enemyTable[this.curSpriteId][0] > this.enemyTable[this.curSpriteId][3]) {
                              this.enemyTable[this.curSpriteId][7] = 1;
                              this.enemyTable[this.curSpriteId][8] = (byte)(this.tileWidth - 18);
                              this.enemyTable[this.curSpriteId][0] = (byte)(this.enemyTable[this.curSpriteId][0] - 1);
                           } else if(this.enemyTable[this.curSpriteId][0] == this.enemyTable[this.curSpriteId][3] && this.enemyTable[this.curSpriteId][8] >= this.tileWidth - 18) {
                              this.enemyTable[this.curSpriteId][7] = 1;
                           }
                        }
                     }
                  }

                  // Only living enemies (hit points [5] above 0) that are on screen, or one column
                  // to its left, are drawn and can hit or be hit.
                  if(this.enemyTable[this.curSpriteId][5] > 0 && this.enemyTable[this.curSpriteId][0] >= this.tileX - 1 && this.enemyTable[this.curSpriteId][0] < colLimit) {
                     // Screen x is built from the column and the pixel offset. Column 12 with
                     // tileX 10, offsetX 4 and [8] of 7 gives (12-10)*21 - 4 + 7 = 45.
                     int screenX = (this.enemyTable[this.curSpriteId][0] - this.tileX) * this.tileWidth - this.offsetX + this.enemyTable[this.curSpriteId][8];
                     // slot3Timer is set to 2, and paint has already lowered it to 1 above. Each
                     // visible enemy therefore launches one kind-1 shot worth twice the player's
                     // attack, in exactly one frame.
                     if(this.slot3Timer > 0) {
                        this.weapon.fire(screenX + CH.margin, (byte)1, this.enemyBounds[this.curSpriteId][1], this.rowScreenY[row] + CH.probeOffset, (byte)1, (byte)(this.player.attack + this.player.attack));
                     }

                     // Kind-1 hits are tested against the enemy's 18x25 box. While slot1Timer
                     // runs, the damage dealt is also added to the player's stamina.
                     this.damageAmount = this.weapon.checkHit(screenX, screenX + 18, this.rowScreenY[row], this.rowScreenY[row] + 25, (byte)1);
                     if(this.damageAmount > 0) {
                        this.queueSound((byte)3);
                        this.enemyTable[this.curSpriteId][5] = (byte)(this.enemyTable[this.curSpriteId][5] - this.damageAmount);
                        if(this.slot1Timer > 0) {
                           this.gainStamina(g, this.damageAmount);
                        }
                     }

                     // An enemy fires only when its row lines up with the player (its screen y
                     // equals posY + 2), the enemy cooldown is clear, it is walking toward the
                     // player, and its stopping bound in that direction lies past the player's
                     // world x. An enemy with a wall between itself and the player does not shoot.
                     if(this.slot2Timer == 0 && this.rowScreenY[row] == this.player.posY + 2 && this.weapon.enemyCooldown == 0) {
                        if(this.enemyTable[this.curSpriteId][7] == 2 && screenX < this.player.posX && this.enemyBounds[this.curSpriteId][1] > this.player.offsetX + this.player.posX) {
                           this.queueSound((byte)0);
                           this.weapon.fire(screenX + CH.margin, (byte)1, this.enemyBounds[this.curSpriteId][1], this.rowScreenY[row] + CH.probeOffset, (byte)2, this.enemyTable[this.curSpriteId][4]);
                        } else if(this.enemyTable[this.curSpriteId][7] == 1 && screenX > this.player.posX && this.enemyBounds[this.curSpriteId][0] < this.player.offsetX + this.player.posX) {
                           this.queueSound((byte)0);
                           this.weapon.fire(screenX, (byte)-1, this.enemyBounds[this.curSpriteId][0], this.rowScreenY[row] + CH.probeOffset, (byte)2, this.enemyTable[this.curSpriteId][4]);
                        }
                     }

                     // Frame row: base 0 or 4 from the variant in [6], plus 2 when the enemy is
                     // not moving left, plus 1 on the alternate frames given by the [9] toggle.
                     if(this.enemyTable[this.curSpriteId][6] == 1) {
                        this.curFrameIndex = 0;
                     } else {
                        this.curFrameIndex = 4;
                     }

                     if(this.enemyTable[this.curSpriteId][7] != 1) {
                        this.curFrameIndex += 2;
                     }

                     if(this.slot2Timer == 0) {
                        if(this.enemyTable[this.curSpriteId][9] == 1) {
                           this.enemyTable[this.curSpriteId][9] = 0;
                        } else {
                           this.enemyTable[this.curSpriteId][9] = 1;
                           ++this.curFrameIndex;
                        }
                     }

                     if(this.rowScreenY[row] + animFrameRects[this.curFrameIndex][3] > this.hudTop) {
                        this.clipHeight = this.hudTop - this.rowScreenY[row];
                     } else {
                        this.clipHeight = animFrameRects[this.curFrameIndex][3];
                     }

                     g.setClip(screenX, this.rowScreenY[row], animFrameRects[this.curFrameIndex][2], this.clipHeight);
                     g.drawImage(this.enemyImage, screenX - animFrameRects[this.curFrameIndex][0], this.rowScreenY[row] - animFrameRects[this.curFrameIndex][1], 0);
                  }
               }
            }
         }

         // Projectiles are drawn after the enemies and before the overlay tiles, so overlay tiles
         // cover them.
         this.weapon.render(g);

         // Overlay tiles are drawn over every sprite drawn so far, using the same clip and strip
         // method as the base tiles.
         for(int col = 0; col < this.visibleCols; ++col) {
            int mapX = col + this.tileX;
            int screenX = col * this.tileWidth - this.offsetX;

            for(int row = 0; row < this.visibleRows; ++row) {
               int mapY = row + this.tileY;
               if(this.overlayMap[mapX][mapY] != 0) {
                  g.setClip(screenX, this.rowScreenY[row], this.tileWidth, this.rowClipHeight[row]);
                  g.drawImage(this.layerTwoImage, screenX - this.tileOffsets[this.overlayMap[mapX][mapY]], this.rowScreenY[row], 0);
               }
            }
         }

         // Deferred pass for layer-2 object frames. As soon as the count drops to 0 the loops
         // stop, and paint returns because nothing follows in this branch.
         if(this.pendingFxCount > 0) {
            colLimit = this.visibleCols + this.tileX;
            mapRow = this.tileY - 1;

            for(int row = 0; row < this.visibleRows; ++row) {
               ++mapRow;
               if(this.rowObjectIndex[mapRow][0] != 0) {
                  for(int slot = this.rowObjectIndex[mapRow][0]; slot > 0; --slot) {
                     this.curSpriteId = this.rowObjectIndex[mapRow][slot];
                     if(this.curSpriteId == -1) {
                        continue;
                     }

                     this.curFrameIndex = frameLookup[this.objectTable[this.curSpriteId][0] - 1][this.objectTable[this.curSpriteId][3] - 1];
                     if(spriteFrameData[this.curFrameIndex][6] == 2 && this.objectTable[this.curSpriteId][1] >= this.tileX - 1 && this.objectTable[this.curSpriteId][1] < colLimit) {
                        // A type 2 object in state 8 (set by the first pass) goes back to state 7.
                        // objectCounter toggles on each frame, and every second frame draws the
                        // next spriteFrameData row, which animates the effect.
                        if(this.objectTable[this.curSpriteId][0] == 2 && this.objectTable[this.curSpriteId][3] == 8) {
                           this.objectTable[this.curSpriteId][3] = 7;
                           if(this.objectCounter[this.curSpriteId] == 1) {
                              this.objectCounter[this.curSpriteId] = 0;
                              ++this.curFrameIndex;
                           } else {
                              this.objectCounter[this.curSpriteId] = (byte)(this.objectCounter[this.curSpriteId] + 1);
                           }
                        }

                        int screenX = (this.objectTable[this.curSpriteId][1] - this.tileX) * this.tileWidth - this.offsetX + spriteFrameData[this.curFrameIndex][4];
                        this.spriteScreenY = this.rowScreenY[row] + spriteFrameData[this.curFrameIndex][5] + this.objectOffsetY[this.curSpriteId];
                        if(this.spriteScreenY + spriteFrameData[this.curFrameIndex][3] > this.hudTop) {
                           this.clipHeight = this.hudTop - this.spriteScreenY;
                        } else {
                           this.clipHeight = spriteFrameData[this.curFrameIndex][3];
                        }

                        g.setClip(screenX, this.spriteScreenY, spriteFrameData[this.curFrameIndex][2], this.clipHeight);
                        g.drawImage(this.spriteImage, screenX - spriteFrameData[this.curFrameIndex][0], this.spriteScreenY - spriteFrameData[this.curFrameIndex][1], 0);
                        --this.pendingFxCount;
                        if(this.pendingFxCount == 0) {
                           break;
                        }
                     }
                  }

                  if(this.pendingFxCount == 0) {
                     return;
                  }
               }
            }
         }
      } else if(this.needsRepaint == 1) {
         if(this.gameState == 10) {
            this.drawStatsPanel(g);
            this.gameState = 11;
         } else if(this.gameState == 20) {
            this.drawMessageBox(g);
            this.gameState = 21;
         } else if(this.gameState == 30) {
            // States 30, 40 and 105 share the two-choice popup and differ only in title and
            // subtitle. They stay in place, because cursor moves need a redraw.
            this.drawPopupMenu(g, popupLabels[0], emptyString);
         } else if(this.gameState == 40) {
            this.drawPopupMenu(g, popupLabels[3], popupLabels[4]);
         } else if(this.gameState == 80) {
            this.drawMessageBox(g);
            this.gameState = 81;
         } else if(this.gameState == 90) {
            this.drawMessageBox(g);
            this.gameState = 91;
         } else if(this.gameState == 96) {
            this.drawTitleScreen(g);
            this.gameState = 97;
         } else if(this.gameState == 100) {
            this.drawMainMenu(g);
         } else if(this.gameState == 105) {
            this.drawPopupMenu(g, popupLabels[5], popupLabels[6]);
         } else if(this.gameState == 106 || this.gameState == 107) {
            this.drawTitleScreen(g);
            this.drawString(g, popupLabels[7], this.screenWidth / 2 - this.measureText(popupLabels[7]) / 2, this.screenHeight / 2 - this.lineHeight / 2);
            if(this.gameState == 106) {
               this.gameState = 108;
            } else {
               this.gameState = 109;
            }
         } else if(this.gameState == 110) {
            this.drawOptionsMenu(g);
         } else if(this.gameState == 115) {
            this.drawDialog(g);
         }

         this.needsRepaint = 0;
      }

   }

   /**
    * Eases the camera toward the player once the player passes one of the limits, taking one step
    * per call from scrollXTable or scrollYTable. An ease ends at the end of its table or at the
    * map edge. scrollX and scrollY are camera positions, so each applied step is also subtracted
    * from the player's and weapon's screen coordinates, leaving their world positions unchanged.
    * forceUpdate applies the step logic even when no ease is active.
    */
   public void scrollCamera(boolean forceUpdate) {
      // A new ease starts only when none is running on that axis, and it begins at index 0, the
      // smallest step.
      if(this.scrollXState == 0) {
         if(this.player.posX > this.scrollRightLimit) {
            this.scrollXState = 1;
            this.scrollXIndex = 0;
         }

         if(this.player.posX < this.scrollLeftLimit) {
            this.scrollXState = -1;
            this.scrollXIndex = 0;
         }
      }

      if(this.scrollYState == 0) {
         if(this.player.posY > this.scrollBottomLimit) {
            this.scrollYState = 1;
            this.scrollYIndex = 0;
         }

         if(this.player.posY < this.scrollTopLimit) {
            this.scrollYState = -1;
            this.scrollYIndex = 0;
         }
      }

      if(this.scrollXState != 0 || this.scrollYState != 0 || forceUpdate) {
         if(this.scrollXState == 1 || this.scrollXState == -1) {
            if(this.scrollXIndex < this.scrollXLength) {
               if(this.scrollXState == 1) {
                  this.scrollDX = this.scrollXTable[this.scrollXIndex];
               } else {
                  this.scrollDX = -this.scrollXTable[this.scrollXIndex];
               }

               ++this.scrollXIndex;
            } else {
               this.scrollDX = 0;
               this.scrollXState = 0;
               this.scrollXIndex = 0;
            }
         }

         if(this.scrollYState == 1 || this.scrollYState == -1) {
            if(this.scrollYIndex < this.scrollYLength) {
               if(this.scrollYState == 1) {
                  // Scrolling down while the player is still below the limit and the table has
                  // entered its slowing tail: the index steps back one entry, so the camera keeps
                  // its current speed for as long as the player stays past the limit.
                  if(this.player.posY > this.scrollBottomLimit && this.scrollYIndex > 0 && this.scrollYTable[this.scrollYIndex] < this.scrollYTable[this.scrollYIndex - 1]) {
                     --this.scrollYIndex;
                  }

                  this.scrollDY = this.scrollYTable[this.scrollYIndex];
               } else {
                  this.scrollDY = -this.scrollYTable[this.scrollYIndex];
               }

               ++this.scrollYIndex;
            } else {
               this.scrollDY = 0;
               this.scrollYState = 0;
               this.scrollYIndex = 0;
            }
         }

         // Clamps the step so scrollX stays within 0..maxScrollX. Reaching an edge ends the ease
         // early.
         if(this.scrollDX < 0 && this.scrollX + this.scrollDX <= 0) {
            this.scrollDX = -this.scrollX;
            this.scrollXState = 0;
         } else if(this.scrollDX > 0 && this.scrollX + this.scrollDX >= this.maxScrollX) {
            this.scrollDX = this.maxScrollX - this.scrollX;
            this.scrollXState = 0;
         }

         this.scrollX += this.scrollDX;
         this.subOffsetX += this.scrollDX;
         this.player.offsetX = this.scrollX;
         // Carries whole tiles from the pixel remainder into tileX. No table step is larger than a
         // tile, so each loop runs at most once per call.
         if(this.scrollDX > 0) {
            while(this.subOffsetX >= this.tileWidth) {
               this.subOffsetX -= this.tileWidth;
               ++this.tileX;
            }
         } else if(this.scrollDX < 0) {
            while(this.subOffsetX < 0) {
               this.subOffsetX += this.tileWidth;
               --this.tileX;
            }
         }

         this.offsetX = this.subOffsetX;
         // The vertical clamp and carry repeat the horizontal ones with maxScrollY and tileHeight.
         if(this.scrollDY < 0 && this.scrollY + this.scrollDY <= 0) {
            this.scrollDY = -this.scrollY;
            this.scrollYState = 0;
         } else if(this.scrollDY > 0 && this.scrollY + this.scrollDY >= this.maxScrollY) {
            this.scrollDY = this.maxScrollY - this.scrollY;
            this.scrollYState = 0;
         }

         this.scrollY += this.scrollDY;
         this.player.offsetY = this.scrollY;
         this.subOffsetY += this.scrollDY;
         if(this.scrollDY > 0) {
            while(this.subOffsetY >= this.tileHeight) {
               this.subOffsetY -= this.tileHeight;
               ++this.tileY;
            }
         } else if(this.scrollDY < 0) {
            while(this.subOffsetY < 0) {
               this.subOffsetY += this.tileHeight;
               --this.tileY;
            }
         }

         this.offsetY = this.subOffsetY;
         // A zero step ends the ease on that axis. Otherwise the player's position and its
         // movement bounds, and the projectiles, shift by the same amount in screen space.
         if(this.scrollDX == 0) {
            this.scrollXState = 0;
         } else {
            this.player.posX -= this.scrollDX;
            this.player.maxX -= this.scrollDX;
            this.player.minX -= this.scrollDX;
            this.weapon.scrollX(this.scrollDX);
         }

         if(this.scrollDY == 0) {
            this.scrollYState = 0;
         } else {
            this.player.posY -= this.scrollDY;
            this.player.maxY -= this.scrollDY;
            this.player.minY -= this.scrollDY;
            this.weapon.scrollY(this.scrollDY);
         }

      }
   }

   /**
    * One pass per frame: play the sound queued last frame, swap soft keys, advance the current
    * state, then repaint. serviceRepaints makes paint finish before the next update. The busy-wait
    * with Thread.yield at the end holds each frame to at least 100 ms, so timers counted in frames
    * run at about 10 per second.
    */
   public void run() {
      this.frameCount = 0;

      while(true) {
         this.frameStartTime = System.currentTimeMillis();
         if(this.pendingSound != -1 && this.soundEnabled == 1) {
            this.playPendingSound();
         }

         if(this.softKeyState == 1 && this.gameState == 0) {
            this.removeCommand(this.okCommand);
            this.addCommand(this.menuCommand);
            this.softKeyState = 0;
         }

         if(this.softKeyState == 0 && this.gameState != 0) {
            this.removeCommand(this.menuCommand);
            this.addCommand(this.okCommand);
            this.softKeyState = 1;
         }

         if(this.gameState == 0) {
            // Probe point in world pixels: the player's screen x plus the camera x and
            // CH.probeOffset, and posY plus the camera y plus 2. An object counts as touched when
            // its row top equals probeY and its tile span contains probeX.
            int probeX = this.player.offsetX + this.player.posX + CH.probeOffset;
            int probeY = this.player.posY + this.player.offsetY + 2;

            // Objects fill the table from index 0, and the first entry of type 0 ends the loop.
            for(int index = 0; index < 64 && this.objectTable[index][0] != 0; ++index) {
               // Type 2 objects animate every frame. Types 1 and 6 advance only after a touch has
               // moved them past state 1. Other types are static here.
               if(this.objectTable[index][0] != 1 && this.objectTable[index][0] != 6 || this.objectTable[index][3] <= 1) {
                  if(this.objectTable[index][0] == 2) {
                     this.advanceObject((byte)index, this.objectTable[index][2]);
                  }
               } else {
                  this.advanceObject((byte)index, this.objectTable[index][2]);
               }

               // Touches count only while player.mode is below 4.
               if(this.player.mode < 4 && this.objectWorldY[index] == probeY && this.objectWorldX[index] <= probeX && this.objectWorldX[index] + this.tileWidth >= probeX) {
                  this.touchObject((byte)index, probeX);
               }
            }

            // Using slot 0 passes moveX 5 into player.update for this frame. The value is cleared
            // after the update unless a key press has replaced it in the meantime.
            if(this.slotUseState == 1 && this.selectedSlot == 0 && this.moveX != 5) {
               this.moveX = 5;
            }

            this.prevPlayerState = this.player.mode;
            this.player.update(this.moveX, this.moveY);
            this.player.firePressed = this.actionPressed;
            // slotUseState 1 means the '0' key was pressed, so the selected slot is applied once.
            // Slot 0 starts the healTimer drain if the update left the player in mode 4, and stops
            // it otherwise. Slots 1-3 take their health cost and start a timer counted in frames:
            // slot1Level 5 gives 5*10+1 = 51 frames, about 5 seconds.
            if(this.slotUseState == 1) {
               if(this.selectedSlot == 0) {
                  if(this.prevPlayerState != this.player.mode) {
                     this.queueSound((byte)7);
                  }

                  if(this.moveX == 5) {
                     this.moveX = 0;
                  }

                  if(this.player.mode == 4) {
                     this.healTimer = 10;
                  } else {
                     this.healTimer = 0;
                  }
               }

               if(this.selectedSlot > 0) {
                  this.queueSound((byte)7);
               }

               if(this.selectedSlot == 1) {
                  this.slot1Timer = this.player.slot1Level * 10 + 1;
                  this.player.health -= slot1Cost;
               } else if(this.selectedSlot == 2) {
                  this.slot2Timer = this.player.slot2Level * 10 + 1;
                  this.player.health -= slot2Cost;
               } else if(this.selectedSlot == 3) {
                  this.slot3Timer = 2;
                  this.player.health -= slot3Cost;
               }

               this.slotUseState = 2;
            }

            // The '#' key moves the selection forward, skipping any slot whose cost exceeds
            // current health and wrapping to 0. At health 35, moving from 0 skips slot 1 (cost 40)
            // and stops at slot 2 (cost 30). Moving from 2 skips slot 3 (cost 70) and wraps to 0.
            if(this.slotCycleState == 1) {
               if(this.selectedSlot < 3) {
                  ++this.selectedSlot;
                  if(this.selectedSlot == 1 && this.player.health < slot1Cost) {
                     ++this.selectedSlot;
                  }

                  if(this.selectedSlot == 2 && this.player.health < slot2Cost) {
                     ++this.selectedSlot;
                  }

                  if(this.selectedSlot == 3 && this.player.health < slot3Cost) {
                     ++this.selectedSlot;
                  }

                  if(this.selectedSlot > 3) {
                     this.selectedSlot = 0;
                  }
               } else {
                  this.selectedSlot = 0;
               }

               this.slotCycleState = 2;
            }

            // Player attack: scan in the facing direction from the probe point. A scan that
            // handled base tile 35, 10 or 12, or overlay tile 5, leaves lastLeftX or lastRightX at
            // -1, so no shot is fired. An unchanged probe point reuses the previous scan's stop x
            // without scanning again.
            if(this.player.mode == 0 && this.player.firePressed == 1 && this.weapon.playerCooldown == 0) {
               this.attackX = this.player.offsetX + this.player.posX + CH.probeOffset;
               this.attackStartY = this.player.posY + CH.probeOffset;
               this.attackEndY = this.player.offsetY + this.attackStartY;
               if(this.player.facing == -1) {
                  this.scanLeftCollision(this.attackX, this.attackEndY);
                  if(this.lastLeftX != -1) {
                     this.queueSound((byte)1);
                     this.weapon.fire(this.player.posX - 4, this.player.facing, this.leftStopX, this.attackStartY, (byte)1, this.player.attack);
                  }
               } else {
                  this.scanRightCollision(this.attackX, this.attackEndY);
                  if(this.lastRightX != -1) {
                     this.queueSound((byte)1);
                     this.weapon.fire(this.player.posX + CH.margin - 6, this.player.facing, this.rightStopX, this.attackStartY, (byte)1, this.player.attack);
                  }
               }
            }

            // Projectiles advance using the current scrollX, and then the camera takes its step
            // toward the player.
            this.weapon.moveProjectiles(this.scrollX);
            this.scrollCamera(false);
         } else if(this.gameState == 10) {
            this.resetInput();
         } else if(this.gameState == 11) {
            // The stats panel stays up until action arrives, either from key 5, the Ok command or
            // the star key.
            if(this.actionPressed == 1) {
               this.resetInput();
               this.gameState = 0;
            }
         } else if(this.gameState == 20) {
            this.resetInput();
         } else if(this.gameState == 21) {
            // Action is ignored until stateTimer passes 10, the eleventh frame in this state, so a
            // key still held from play cannot dismiss the message at once.
            if(this.stateTimer < 15) {
               ++this.stateTimer;
            }

            if(this.actionPressed == 1 && this.stateTimer > 10) {
               this.gameState = 0;
               this.resetInput();
            }
         } else if(this.gameState == 30) {
            // Pause popup: option 0 resumes play, and option 1 releases the level without saving
            // and returns to the main menu.
            this.updateMenuCursor((byte)1);
            if(this.actionPressed == 1) {
               if(this.menuCursor == 0) {
                  this.resetInput();
                  this.gameState = 0;
               } else if(this.menuCursor == 1) {
                  this.releaseLevel(false);
                  this.loadTitleImage();
                  this.resetInput();
                  this.gameState = 100;
               }
            }
         } else if(this.gameState == 40) {
            // Key prompt: option 1 spends a key, clears the overlay cell that useItemOnTile
            // stored, and makes the player recompute its bounds against the changed map, which it
            // received in its constructor.
            this.updateMenuCursor((byte)1);
            if(this.actionPressed == 1) {
               if(this.menuCursor == 1) {
                  this.player.keyCount = (byte)(this.player.keyCount - 1);
                  this.overlayMap[this.targetTileX][this.targetTileY] = 0;
                  this.player.computeBounds();
                  this.queueSound((byte)4);
               }

               this.resetInput();
               this.gameState = 0;
            }
         } else if(this.gameState == 80) {
            this.resetInput();
         } else if(this.gameState == 81) {
            if(this.stateTimer < 15) {
               ++this.stateTimer;
            }

            // After a level ends: on the last level, the level is released without saving and the
            // closing dialog (state 103) leads back to the menu. On any other level, progress is
            // saved unless titleMode is 1, and state 107 then loads the level stored in that save.
            if(this.actionPressed == 1 && this.stateTimer > 2) {
               if(this.levelIndex == levelFiles.length - 1) {
                  this.releaseLevel(false);
                  this.loadTitleImage();
                  this.resetInput();
                  this.gameState = 103;
               } else {
                  if(this.titleMode != 1) {
                     this.releaseLevel(true);
                  }

                  this.loadTitleImage();
                  this.needsRepaint = 1;
                  this.gameState = 107;
               }
            }
         } else if(this.gameState == 90) {
            this.resetInput();
         } else if(this.gameState == 91) {
            if(this.stateTimer < 15) {
               ++this.stateTimer;
            }

            // After message 20, the level is released without saving and the game returns to the
            // main menu.
            if(this.actionPressed == 1 && this.stateTimer > 2) {
               this.releaseLevel(false);
               this.loadTitleImage();
               this.resetInput();
               this.gameState = 100;
            }
         } else if(this.gameState == 95) {
            // Startup sequence: the titleMode -2 image shows for 20 frames, then the -1 and 0
            // images for 40 frames each. After 10 frames the action key skips ahead. The last
            // image checks for a save before the main menu opens.
            this.titleMode = -2;
            this.loadTitleImage();
            this.needsRepaint = 1;
            this.gameState = 96;
         } else if(this.gameState == 97) {
            if(this.titleMode == -2 && (this.stateTimer == 20 || this.actionPressed == 1 && this.stateTimer > 10)) {
               this.titleMode = -1;
               this.loadTitleImage();
               this.resetInput();
               this.gameState = 96;
            } else if(this.stateTimer == 40 || this.actionPressed == 1 && this.stateTimer > 10) {
               if(this.titleMode == -1) {
                  this.titleMode = 0;
                  this.loadTitleImage();
                  this.resetInput();
                  this.gameState = 96;
               } else {
                  this.resetInput();
                  this.checkSaveExists();
                  this.gameState = 100;
               }
            }

            if(this.stateTimer < 50) {
               ++this.stateTimer;
            }
         } else if(this.gameState == 100) {
            // Main menu with entries 0 to 4. Without a save, entry 1 cannot be selected: landing
            // on it runs the cursor update again at once, which moves one more step in the same
            // direction (0→1→2 going down, 2→1→0 going up).
            this.updateMenuCursor((byte)4);
            if(!this.hasSavedGame && this.menuCursor == 1) {
               this.stateTimer = 0;
               this.updateMenuCursor((byte)4);
            }

            if(this.actionPressed == 1) {
               // Entry 0 starts a fresh game through dialog sections 1 and 2. When a save exists,
               // state 105 asks for confirmation first.
               if(this.menuCursor == 0) {
                  if(this.hasSavedGame) {
                     this.resetInput();
                     this.gameState = 105;
                  } else {
                     this.loadTitleImage();
                     this.needsRepaint = 1;
                     this.gameState = 101;
                  }
               } else if(this.menuCursor == 1) {
                  this.loadTitleImage();
                  this.needsRepaint = 1;
                  this.gameState = 107;
               } else if(this.menuCursor == 2) {
                  this.resetInput();
                  this.gameState = 110;
               } else if(this.menuCursor == 3) {
                  this.resetInput();
                  this.openDialog((byte)0, menuLabels[3], menuLabels[12], (byte)100);
                  this.gameState = 115;
               } else if(this.menuCursor == 4) {
                  midlet.destroyApp(true);
                  midlet.notifyDestroyed();
               }
            }
         } else if(this.gameState == 101) {
            // States 101, 102 and 103 each open a text dialog section and name the state that
            // follows it. 101 and 102 lead into a new game (106), and 103 leads back to the menu.
            this.resetInput();
            this.openDialog((byte)1, menuLabels[13], menuLabels[14], (byte)102);
            this.gameState = 115;
         } else if(this.gameState == 102) {
            this.resetInput();
            this.openDialog((byte)2, menuLabels[15], menuLabels[14], (byte)106);
            this.gameState = 115;
         } else if(this.gameState == 103) {
            this.resetInput();
            this.openDialog((byte)3, menuLabels[16], menuLabels[14], (byte)100);
            this.gameState = 115;
         } else if(this.gameState == 105) {
            this.updateMenuCursor((byte)1);
            if(this.actionPressed == 1) {
               if(this.menuCursor == 0) {
                  this.resetInput();
                  this.gameState = 100;
               } else if(this.menuCursor == 1) {
                  this.loadTitleImage();
                  this.needsRepaint = 1;
                  this.gameState = 101;
               }
            }
         } else if(this.gameState == 108) {
            this.resetInput();
            // computeLayout must run before loadLevel. loadLevel clamps the camera with maxScrollX
            // and maxScrollY and passes hudTop to the player and the weapon.
            this.computeLayout();
            this.loadLevel(true);
            this.gameState = 0;
         } else if(this.gameState == 109) {
            this.resetInput();
            this.computeLayout();
            this.loadLevel(false);
            this.gameState = 0;
         } else if(this.gameState == 110) {
            // Options: entry 0 toggles sound, and turning it on drops any sound queued while it
            // was off. Entry 1 cycles hudSize 0→1→2→0, which takes effect at the next
            // computeLayout. Entry 2 saves and returns to the menu.
            this.updateMenuCursor((byte)2);
            if(this.actionPressed == 1) {
               this.needsRepaint = 1;
               this.actionPressed = 0;
               if(this.menuCursor == 0) {
                  if(this.soundEnabled == 1) {
                     this.soundEnabled = 0;
                  } else {
                     this.pendingSound = -1;
                     this.soundEnabled = 1;
                  }
               } else if(this.menuCursor == 1) {
                  if(this.hudSize < 2) {
                     ++this.hudSize;
                  } else {
                     this.hudSize = 0;
                  }
               } else if(this.menuCursor == 2) {
                  this.saveSettings();
                  this.resetInput();
                  this.gameState = 100;
               }
            }
         } else if(this.gameState == 115) {
            // Up and down scroll one line per frame while held. Action closes the dialog, frees
            // its lines and moves to the state that was given to openDialog.
            if(this.moveY == 1) {
               this.needsRepaint = 1;
               this.scrollDialogDown();
            } else if(this.moveY == -1) {
               this.needsRepaint = 1;
               this.scrollDialogUp();
            }

            if(this.actionPressed == 1) {
               this.needsRepaint = 1;
               this.actionPressed = 0;
               this.resetInput();
               this.dialogLines = null;
               this.gameState = this.dialogNextState;
            }
         }

         this.repaint();
         this.serviceRepaints();

         while(System.currentTimeMillis() - this.frameStartTime < 100L) {
            Thread.yield();
         }
      }
   }

   /**
    * Stats screen drawn over the paused field. The box is sized from hudLabels[0] for 9 text lines
    * plus 13 extra pixels, which leaves room for the three 3-pixel gaps between the groups below.
    */
   protected void drawStatsPanel(Graphics g) {
      this.drawDialogBox(g, hudLabels[1] + " " + String.valueOf(this.levelIndex + 1), hudLabels[0], 9, 13, emptyString);
      this.drawString(g, "+" + String.valueOf(this.player.attack) + hudLabels[3], this.boxX, this.boxY);
      this.boxY += this.lineHeight;
      this.drawString(g, "+" + String.valueOf(this.player.defense) + hudLabels[2], this.boxX, this.boxY);
      this.boxY += this.lineHeight;
      this.drawString(g, "+" + String.valueOf(this.player.vitality) + hudLabels[4], this.boxX, this.boxY);
      this.boxY += this.lineHeight + 3;
      this.drawString(g, String.valueOf(this.player.stamina) + "/" + String.valueOf(this.player.maxStamina) + hudLabels[5], this.boxX, this.boxY);
      this.boxY += this.lineHeight;
      this.drawString(g, String.valueOf(this.player.health) + "/" + String.valueOf(this.player.maxHealth) + hudLabels[6], this.boxX, this.boxY);
      this.boxY += this.lineHeight + 3;
      this.drawString(g, "+" + String.valueOf(this.player.slot2Level) + hudLabels[7], this.boxX, this.boxY);
      this.boxY += this.lineHeight;
      this.drawString(g, "+" + String.valueOf(this.player.slot1Level) + hudLabels[8], this.boxX, this.boxY);
      this.boxY += this.lineHeight + 3;
      this.drawString(g, hudLabels[9] + String.valueOf(this.player.keyCount), this.boxX, this.boxY);
   }

   /**
    * Full HUD redraw: clears the strip below hudTop and draws both bars and all buttons. The stat
    * line and the key line are added only if each fits above the screen bottom. With hudSize 0 the
    * stat line would need hudTop + 41 pixels against a strip of 30, so only the bars and buttons
    * appear.
    */
   protected void drawHudPanel(Graphics g) {
      this.needsRepaint = 0;
      g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
      g.setColor(colorDark);
      g.fillRect(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
      this.drawStaminaBar(g);
      this.drawHealthBar(g);
      this.drawActionBar(g, (byte)0);
      this.hudY = this.hudTop + 17;
      this.hudY += this.lineHeight + 4;
      if(this.hudY + this.lineHeight < this.screenHeight) {
         this.hudLine = "+" + String.valueOf(this.player.defense) + " " + hudLabels[14] + "  " + "+" + String.valueOf(this.player.attack) + " " + hudLabels[15] + "  " + "+" + String.valueOf(this.player.vitality) + " " + hudLabels[16];
         this.drawString(g, this.hudLine, this.screenWidth / 2 - this.measureText(this.hudLine) / 2, this.hudY);
         this.hudY += this.lineHeight + 7;
         if(this.hudY + this.lineHeight < this.screenHeight) {
            g.setClip(0, this.hudY - 5, this.screenWidth, 2);
            g.setColor(8887763);
            g.drawLine(10, this.hudY - 5, this.screenWidth - 10, this.hudY - 5);
            this.hudLineTwo = hudLabels[9] + String.valueOf(this.player.keyCount);
            this.drawString(g, this.hudLineTwo, this.screenWidth / 2 - this.measureText(this.hudLineTwo) / 2, this.hudY);
         }
      }

   }

   /**
    * Draws the four slot buttons in a row separated by buttonGap. Part 0 draws everything, part 1
    * only the outline frames with selectedSlot highlighted, and parts 5-8 only the fill and label
    * of button 0-3. A fill uses a separate colour while its timer runs and colorDark otherwise.
    */
   protected void drawActionBar(Graphics g, byte part) {
      this.hudY = this.hudTop + 17;
      if(part == 0 || part == 1) {
         g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
         this.drawX = this.buttonGap - 1;
         --this.hudY;
         if(this.selectedSlot == 0) {
            g.setColor(colorHighlight);
         } else {
            g.setColor(colorDark);
         }

         g.drawRect(this.drawX, this.hudY, this.button1Width + 1, this.lineHeight);
         // For the selected button, dark lines drawn over the middle of the top and bottom edges
         // leave only the corners of the highlight frame visible.
         if(this.selectedSlot == 0) {
            g.setColor(colorDark);
            g.drawLine(this.drawX + 4, this.hudY, this.drawX + this.button1Width - 3, this.hudY);
            g.drawLine(this.drawX + 4, this.hudY + this.lineHeight, this.drawX + this.button1Width - 3, this.hudY + this.lineHeight);
         }

         this.drawX += this.button1Width + this.buttonGap;
         if(this.selectedSlot == 1) {
            g.setColor(colorHighlight);
         } else {
            g.setColor(colorDark);
         }

         g.drawRect(this.drawX - 1, this.hudY, this.button2Width + 2, this.lineHeight);
         if(this.selectedSlot == 1) {
            g.setColor(colorDark);
            g.drawLine(this.drawX + 3, this.hudY, this.drawX + this.button2Width - 3, this.hudY);
            g.drawLine(this.drawX + 3, this.hudY + this.lineHeight, this.drawX + this.button2Width - 3, this.hudY + this.lineHeight);
         }

         this.drawX += this.button2Width + this.buttonGap;
         if(this.selectedSlot == 2) {
            g.setColor(colorHighlight);
         } else {
            g.setColor(colorDark);
         }

         g.drawRect(this.drawX - 1, this.hudY, this.button3Width + 4, this.lineHeight);
         if(this.selectedSlot == 2) {
            g.setColor(colorDark);
            g.drawLine(this.drawX + 3, this.hudY, this.drawX + this.button3Width - 4, this.hudY);
            g.drawLine(this.drawX + 3, this.hudY + this.lineHeight, this.drawX + this.button3Width - 4, this.hudY + this.lineHeight);
         }

         this.drawX += this.button3Width + this.buttonGap;
         if(this.selectedSlot == 3) {
            g.setColor(colorHighlight);
         } else {
            g.setColor(colorDark);
         }

         g.drawRect(this.drawX + 1, this.hudY, this.button4Width + 1, this.lineHeight);
         if(this.selectedSlot == 3) {
            g.setColor(colorDark);
            g.drawLine(this.drawX + 5, this.hudY, this.drawX + this.button4Width - 2, this.hudY);
            g.drawLine(this.drawX + 5, this.hudY + this.lineHeight, this.drawX + this.button4Width - 2, this.hudY + this.lineHeight);
         }

         ++this.hudY;
      }

      this.drawX = this.buttonGap;
      if(part == 0 || part == 5) {
         if(this.healTimer > 0) {
            g.setColor(2378856);
         } else {
            g.setColor(colorDark);
         }

         g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
         g.fillRect(this.drawX, this.hudY, this.button1Width, this.lineHeight - 1);
         this.drawString(g, hudLabels[10], this.drawX, this.hudY);
      }

      this.drawX += this.button1Width + this.buttonGap;
      if(part == 0 || part == 6) {
         if(this.slot1Timer > 0) {
            g.setColor(2378856);
         } else {
            g.setColor(colorDark);
         }

         g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
         g.fillRect(this.drawX - 1, this.hudY, this.button2Width + 1, this.lineHeight - 1);
         this.drawString(g, hudLabels[11], this.drawX, this.hudY);
      }

      this.drawX += this.button2Width + this.buttonGap;
      if(part == 0 || part == 7) {
         if(this.slot2Timer > 0) {
            g.setColor(2378856);
         } else {
            g.setColor(colorDark);
         }

         g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
         g.fillRect(this.drawX - 1, this.hudY, this.button3Width + 3, this.lineHeight - 1);
         this.drawString(g, hudLabels[12], this.drawX + 1, this.hudY);
      }

      this.drawX += this.button3Width + this.buttonGap;
      if(part == 0 || part == 8) {
         if(this.slot3Timer > 0) {
            g.setColor(2378856);
         } else {
            g.setColor(colorDark);
         }

         g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
         g.fillRect(this.drawX + 1, this.hudY, this.button4Width, this.lineHeight - 1);
         this.drawString(g, hudLabels[13], this.drawX + 1, this.hudY);
      }

   }

   /**
    * Underlines buttons 1-3 in a separate colour when their cost exceeds current health, and in
    * colorDark otherwise. drawHealthBar calls it, so the marks follow every on-screen health
    * change.
    */
   protected void drawSlotCostMarks(Graphics g) {
      this.hudY = this.hudTop + 17;
      g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
      this.drawX = this.buttonGap + this.button1Width + this.buttonGap - 1;
      if(slot1Cost > this.player.health) {
         g.setColor(13762610);
      } else {
         g.setColor(colorDark);
      }

      g.drawLine(this.drawX + 4, this.hudY + this.lineHeight, this.drawX + this.button2Width - 3, this.hudY + this.lineHeight);
      this.drawX += this.button2Width + this.buttonGap;
      if(slot2Cost > this.player.health) {
         g.setColor(13762610);
      } else {
         g.setColor(colorDark);
      }

      g.drawLine(this.drawX + 4, this.hudY + this.lineHeight, this.drawX + this.button3Width - 4, this.hudY + this.lineHeight);
      this.drawX += this.button3Width + this.buttonGap;
      if(slot3Cost > this.player.health) {
         g.setColor(13762610);
      } else {
         g.setColor(colorDark);
      }

      g.drawLine(this.drawX + 5, this.hudY + this.lineHeight, this.drawX + this.button4Width - 3, this.hudY + this.lineHeight);
   }

   /**
    * The filled length is proportional to stamina. With barWidth 56 and 50 of 100 stamina, the end
    * is staminaBarX + 28. Nothing is filled at 0 or below, and the outline is always drawn.
    */
   protected void drawStaminaBar(Graphics g) {
      this.staminaBarEnd = this.staminaBarX + this.player.stamina * this.barWidth / this.player.maxStamina;
      g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
      g.setColor(colorDark);
      g.fillRect(this.staminaBarX, this.barY, this.barWidth, 7);
      if(this.player.stamina > 0) {
         g.setColor(13762610);
         g.drawLine(this.staminaBarX + 1, this.barY + 1, this.staminaBarEnd, this.barY + 1);
         g.drawLine(this.staminaBarX + 1, this.barY + 3, this.staminaBarEnd, this.barY + 3);
         g.drawLine(this.staminaBarX + 1, this.barY + 4, this.staminaBarEnd, this.barY + 4);
         g.setColor(15532109);
         g.drawLine(this.staminaBarX + 1, this.barY + 2, this.staminaBarEnd, this.barY + 2);
         g.setColor(11993138);
         g.drawLine(this.staminaBarX + 1, this.barY + 5, this.staminaBarEnd, this.barY + 5);
         g.setColor(10420249);
         g.drawLine(this.staminaBarX + 1, this.barY + 6, this.staminaBarEnd, this.barY + 6);
      }

      g.setColor(4224148);
      g.drawRect(this.staminaBarX, this.barY, this.barWidth, 7);
   }

   protected void drawHealthBar(Graphics g) {
      this.healthBarEnd = this.healthBarX + this.player.health * this.barWidth / this.player.maxHealth;
      g.setClip(0, this.hudTop, this.screenWidth, this.screenHeight - this.hudTop);
      g.setColor(colorDark);
      g.fillRect(this.healthBarX, this.barY, this.barWidth, 7);
      if(this.player.health > 0) {
         g.setColor(4313599);
         g.drawLine(this.healthBarX + 1, this.barY + 1, this.healthBarEnd, this.barY + 1);
         g.drawLine(this.healthBarX + 1, this.barY + 3, this.healthBarEnd, this.barY + 3);
         g.drawLine(this.healthBarX + 1, this.barY + 4, this.healthBarEnd, this.barY + 4);
         g.setColor(3598079);
         g.drawLine(this.healthBarX + 1, this.barY + 2, this.healthBarEnd, this.barY + 2);
         g.setColor(3584255);
         g.drawLine(this.healthBarX + 1, this.barY + 5, this.healthBarEnd, this.barY + 5);
         g.setColor(3119871);
         g.drawLine(this.healthBarX + 1, this.barY + 6, this.healthBarEnd, this.barY + 6);
      }

      g.setColor(4224148);
      g.drawRect(this.healthBarX, this.barY, this.barWidth, 7);
      this.drawSlotCostMarks(g);
   }

   /**
    * The box width comes from the longer of the two texts, and the second line is drawn as the
    * footer.
    */
   protected void drawMessageBox(Graphics g) {
      if(this.messageSubIndex == 0) {
         this.drawDialogBox(g, messageTexts[this.messageIndex], messageTexts[this.messageIndex], 1, 0, emptyString);
      } else if(messageTexts[this.messageIndex].length() > messageTexts[this.messageSubIndex].length()) {
         this.drawDialogBox(g, messageTexts[this.messageIndex], messageTexts[this.messageIndex], 1, 0, messageTexts[this.messageSubIndex]);
      } else {
         this.drawDialogBox(g, messageTexts[this.messageIndex], messageTexts[this.messageSubIndex], 1, 0, messageTexts[this.messageSubIndex]);
      }

   }

   /**
    * Ends the level: message 21 is shown, and state 81 then decides whether to save or finish the
    * game.
    */
   protected void showLevelDone() {
      this.queueSound((byte)5);
      this.gameState = 80;
      this.messageIndex = 21;
      this.messageSubIndex = 0;
   }

   /**
    * Applies the change and redraws the bar at once. Dropping below 1 switches to state 90 with
    * message 20. The current paint finishes, and the next run() frame leaves play.
    */
   protected void changeStamina(Graphics g, int delta) {
      this.player.stamina += delta;
      this.drawStaminaBar(g);
      if(this.player.stamina < 1) {
         this.queueSound((byte)6);
         this.gameState = 90;
         this.messageIndex = 20;
         this.messageSubIndex = 0;
      }

   }

   /**
    * Looks up the pickup record for a map cell. The scan stops at the first unused entry (flag [2]
    * is 0) or at the cell's match. Base tile 10 becomes 11, applies kind effects 1-14 and shows
    * message kind-1. Base tile 12 becomes 1 and restores 10, 20 or 30 percent stamina for kinds
    * 1-3, showing message 14+kind. Either way the state switches to the message box.
    */
   protected void collectItem(int tileCol, int tileRow) {
      int idx;
      for(idx = 0; idx < 49 && this.pickupTable[idx][2] != 0 && (this.pickupTable[idx][0] != tileCol || this.pickupTable[idx][1] != tileRow); ++idx) {
      }

      if(idx == 50) {
         return;
      }

      if(this.baseMap[tileCol][tileRow] == 10) {
         this.baseMap[tileCol][tileRow] = 11;
         this.messageIndex = (byte)(this.pickupTable[idx][3] - 1);
         this.messageSubIndex = 0;
         switch(this.pickupTable[idx][3]) {
         case 1:
            this.player.keyCount = (byte)(this.player.keyCount + 1);
            break;
         case 2:
            this.player.keyCount = (byte)(this.player.keyCount + 2);
            break;
         case 3:
            this.player.keyCount = (byte)(this.player.keyCount + 5);
            break;
         case 4:
            this.player.slot2Level = (byte)(this.player.slot2Level + 3);
            break;
         case 5:
            this.player.slot1Level = (byte)(this.player.slot1Level + 3);
            break;
         case 6:
            this.player.slot2Level = (byte)(this.player.slot2Level + 6);
            break;
         case 7:
            this.player.slot1Level = (byte)(this.player.slot1Level + 6);
            break;
         case 8:
            // Kinds 8 and 10 restore half the maximum and are capped at it. For example, maxHealth
            // 110 at 80 health gives 80 + 55 = 135, which is capped to 110.
            this.player.health += this.player.maxHealth / 2;
            if(this.player.health > this.player.maxHealth) {
               this.player.health = this.player.maxHealth;
            }
            break;
         case 9:
            this.player.health = this.player.maxHealth;
            break;
         case 10:
            this.player.stamina += this.player.maxStamina / 2;
            if(this.player.stamina > this.player.maxStamina) {
               this.player.stamina = this.player.maxStamina;
            }
            break;
         case 11:
            this.player.stamina = this.player.maxStamina;
            break;
         case 12:
            this.player.defense = (byte)(this.player.defense + 1);
            break;
         case 13:
            this.player.attack = (byte)(this.player.attack + 1);
            break;
         case 14:
            this.player.vitality = (byte)(this.player.vitality + 1);
            this.player.maxHealth += 10;
         }

         this.queueSound((byte)2);
      } else if(this.baseMap[tileCol][tileRow] == 12) {
         this.baseMap[tileCol][tileRow] = 1;
         this.messageIndex = (byte)(14 + this.pickupTable[idx][3]);
         this.messageSubIndex = 0;
         switch(this.pickupTable[idx][3]) {
         case 1:
            this.restoreStamina(10);
            break;
         case 2:
            this.restoreStamina(20);
            break;
         case 3:
            this.restoreStamina(30);
         }

         this.queueSound((byte)4);
      }

      this.gameState = 20;
   }

   /**
    * The division runs first, so only whole hundreds of maxStamina count: with maxStamina 150 a 20
    * percent restore adds 20. Any overflow is converted to a percentage of maxStamina and added as
    * that percentage of maxHealth. For example, with maxStamina 100 at 95 stamina, +20 gives 115,
    * so an overflow of 15 percent adds 15 health when maxHealth is 100.
    */
   protected void restoreStamina(int percent) {
      this.player.stamina += this.player.maxStamina / 100 * percent;
      if(this.player.stamina > this.player.maxStamina) {
         int overflow = (this.player.stamina - this.player.maxStamina) * 100 / this.player.maxStamina;
         this.player.stamina = this.player.maxStamina;
         this.player.health += this.player.maxHealth / 100 * overflow;
         if(this.player.health > this.player.maxHealth) {
            this.player.health = this.player.maxHealth;
         }
      }

   }

   /**
    * Gains above maxStamina spill into health, capped at maxHealth. The health bar is redrawn only
    * when that happens.
    */
   protected void gainStamina(Graphics g, byte amount) {
      this.player.stamina += amount;
      if(this.player.stamina > this.player.maxStamina) {
         byte excess = (byte)(this.player.stamina - this.player.maxStamina);
         this.player.stamina = this.player.maxStamina;
         this.player.health += excess;
         if(this.player.health > this.player.maxHealth) {
            this.player.health = this.player.maxHealth;
         }

         this.drawHealthBar(g);
      }

      this.drawStaminaBar(g);
   }

   /**
    * With keys left, opens the state 40 prompt for the stored cell. actionPressed is cleared so
    * that the attack press which triggered the scan is not taken as the answer. With no keys,
    * shows messages 18 and 19 instead.
    */
   protected void useItemOnTile(int tileCol, int tileRow) {
      this.needsRepaint = 1;
      if(this.player.keyCount > 0) {
         this.actionPressed = 0;
         this.targetTileX = tileCol;
         this.targetTileY = tileRow;
         this.stateTimer = 5;
         this.gameState = 40;
      } else {
         this.messageIndex = 18;
         this.messageSubIndex = 19;
         this.gameState = 20;
      }

   }

   /**
    * Handles the player's probe touching object objIndex during play. The effect depends on the
    * type: type 1 counts up to a fall, types 3 and 4 toggle and feed a switch total into the next
    * type 2 or 5 object, type 2 locks the player in mode 6, and type 6 is raised and then dropped.
    */
   protected void touchObject(byte objIndex, int probeX) {
      // Type 1 in states 1-3: each touched frame in state 1 counts up, and on the fourth the
      // object moves to state 2, where advanceObject takes over. Touching it in state 3 makes the
      // player fall.
      if(this.objectTable[objIndex][0] == 1 && this.objectTable[objIndex][3] < 4) {
         if(this.objectTable[objIndex][3] == 1) {
            ++this.objectCounter[objIndex];
         }

         if(this.objectCounter[objIndex] == 4) {
            ++this.objectTable[objIndex][3];
         }

         if(this.objectTable[objIndex][3] == 3) {
            this.player.startFalling();
         }

         return;
      }

      // Pressing up in mode 0 flips a type 3 object to type 4, and the branch below flips it back.
      // moveY is cleared so that a held key does not flip it again on the next frame.
      if(this.moveY == -1 && this.player.mode == 0) {
         if(this.objectTable[objIndex][0] == 3) {
            this.queueSound((byte)4);
            this.objectTable[objIndex][0] = 4;
            this.moveY = 0;
            this.neighborIndex = (byte)(objIndex + 1);

            // find the next object of type 2 or 5 that this switch controls
            while(this.objectTable[this.neighborIndex][0] != 2 && this.objectTable[this.neighborIndex][0] != 5) {
               if(this.neighborIndex == 63 || this.objectTable[this.neighborIndex][0] == -1) {
                  return;
               }

               ++this.neighborIndex;
            }

            // Adds this switch's weight to the target's running total. When the total reaches
            // exactly 10, the target is taken out of its row list and marked -1. A type 5 target
            // also clears its cell in both maps (base tile 1, overlay 0).
            this.objectTarget[this.neighborIndex] = (byte)(this.objectTarget[this.neighborIndex] + this.objectTarget[objIndex]);
            if(this.objectTarget[this.neighborIndex] == 10) {
               byte slot = 1;

               while(slot <= this.rowObjectIndex[this.objectTable[this.neighborIndex][2]][0]) {
                  if(this.rowObjectIndex[this.objectTable[this.neighborIndex][2]][slot] != this.neighborIndex) {
                     ++slot;
                     continue;
                  }

                  this.removeFromRowIndex(this.objectTable[this.neighborIndex][2], this.neighborIndex);
                  this.queueSound((byte)2);
                  if(this.objectTable[this.neighborIndex][0] == 5) {
                     this.baseMap[this.objectTable[this.neighborIndex][1]][this.objectTable[this.neighborIndex][2]] = 1;
                     this.overlayMap[this.objectTable[this.neighborIndex][1]][this.objectTable[this.neighborIndex][2]] = 0;
                     this.player.computeBounds();
                  }
                  break;
               }

               this.objectTable[this.neighborIndex][0] = -1;
               return;
            }

            return;
         }

         if(this.objectTable[objIndex][0] == 4) {
            this.queueSound((byte)4);
            this.objectTable[objIndex][0] = 3;
            this.moveY = 0;
            this.neighborIndex = (byte)(objIndex + 1);

            while(this.objectTable[this.neighborIndex][0] != 2 && this.objectTable[this.neighborIndex][0] != 5) {
               if(this.neighborIndex == 63 || this.objectTable[this.neighborIndex][0] == -1) {
                  return;
               }

               ++this.neighborIndex;
            }

            // Turning the switch back subtracts its weight again. The same exact-10 test applies,
            // so a total can also reach 10 from above.
            this.objectTarget[this.neighborIndex] = (byte)(this.objectTarget[this.neighborIndex] - this.objectTarget[objIndex]);
            if(this.objectTarget[this.neighborIndex] == 10) {
               byte slot = 1;

               while(slot <= this.rowObjectIndex[this.objectTable[this.neighborIndex][2]][0]) {
                  if(this.rowObjectIndex[this.objectTable[this.neighborIndex][2]][slot] != this.neighborIndex) {
                     ++slot;
                     continue;
                  }

                  this.removeFromRowIndex(this.objectTable[this.neighborIndex][2], this.neighborIndex);
                  this.queueSound((byte)2);
                  if(this.objectTable[this.neighborIndex][0] == 5) {
                     this.baseMap[this.objectTable[this.neighborIndex][1]][this.objectTable[this.neighborIndex][2]] = 1;
                     this.overlayMap[this.objectTable[this.neighborIndex][1]][this.objectTable[this.neighborIndex][2]] = 0;
                     this.player.computeBounds();
                  }
                  break;
               }

               this.objectTable[this.neighborIndex][0] = -1;
               return;
            }

            return;
         }
      }

      // Type 2 in its cycling states 1-6: a probe within pixels 5-16 of the tile locks the object
      // at state 7 and puts the player in mode 6, which paint charges 7 stamina per frame.
      if(this.objectTable[objIndex][0] == 2 && this.objectTable[objIndex][3] < 7) {
         if(this.objectWorldX[objIndex] + 5 <= probeX && this.objectWorldX[objIndex] + 16 >= probeX) {
            this.objectTable[objIndex][3] = 7;
            this.objectCounter[objIndex] = 0;
            this.player.mode = 6;
         }

         return;
      }

      // Type 6: a touch in state 1 jumps to state 5, and states 5 and 6 step forward once per
      // touched frame. At state 7 the object is lifted. Touching it while it falls in state 3 sets
      // trapHit.
      if(this.objectTable[objIndex][0] == 6) {
         if(this.objectTable[objIndex][3] == 1) {
            this.objectTable[objIndex][3] = 5;
         } else if(this.objectTable[objIndex][3] > 4 && this.objectTable[objIndex][3] < 7) {
            ++this.objectTable[objIndex][3];
         } else {
            if(this.objectTable[objIndex][3] == 7) {
               this.objectTable[objIndex][3] = 2;
               this.removeFromRowIndex(this.objectTable[objIndex][2], objIndex);
               // Lifts the object by objectTarget pixels in whole rows. With tileHeight 25 and a
               // 50-pixel span, row 20 becomes row 18. The object joins that row's list, and
               // objectCounter 12 makes advanceObject start the drop on the next frame.
               this.neighborIndex = (byte)(this.objectTable[objIndex][2] - this.objectTarget[objIndex] / this.tileHeight);
               this.objectWorldY[objIndex] = this.neighborIndex * this.tileHeight;
               this.rowObjectIndex[this.neighborIndex][0] = (byte)(this.rowObjectIndex[this.neighborIndex][0] + 1);
               this.rowObjectIndex[this.neighborIndex][this.rowObjectIndex[this.neighborIndex][0]] = objIndex;
               this.objectTable[objIndex][2] = this.neighborIndex;
               this.objectCounter[objIndex] = 12;
               return;
            }

            if(this.objectTable[objIndex][3] == 3) {
               this.trapHit = 1;
            }
         }
      }

   }

   /**
    * Advances one object's timed animation each frame. Type 2 cycles states 1-6. Types 1 and 6
    * wait in state 2 for 12 frames and then fall in state 3 at 6 or 5 pixels per frame until they
    * have moved objectTarget pixels. A falling object moves down the row lists one row at a time.
    * If the player is in mode 5, the player is shifted along with the fall.
    */
   protected void advanceObject(byte objIndex, int tileRow) {
      if(this.objectTable[objIndex][0] == 2 && this.objectTable[objIndex][3] < 7) {
         if(this.objectTable[objIndex][3] == 6) {
            this.objectTable[objIndex][3] = 1;
         } else {
            ++this.objectTable[objIndex][3];
         }
      } else if((this.objectTable[objIndex][0] == 1 || this.objectTable[objIndex][0] == 6) && this.objectTable[objIndex][3] > 1) {
         if(this.objectTable[objIndex][3] == 2) {
            if(this.objectCounter[objIndex] < 12) {
               ++this.objectCounter[objIndex];
            } else {
               ++this.objectTable[objIndex][3];
               if(this.objectTable[objIndex][0] == 1) {
                  // On entering the fall, a type 1 object extends its drop by
                  // spriteFrameData[3][5] - 1 = 13 pixels, turns its own cell into base tile 4 and
                  // clears the overlay tile below it.
                  this.objectTarget[objIndex] = this.objectTarget[objIndex] + spriteFrameData[3][5] - 1;
                  byte tileCol = this.objectTable[objIndex][1];
                  byte tileRowB = this.objectTable[objIndex][2];
                  this.baseMap[tileCol][tileRowB] = 4;
                  this.overlayMap[tileCol][tileRowB + 1] = 0;
               }

               this.queueSound((byte)3);
            }
         } else if(this.objectTable[objIndex][3] == 3) {
            // On the first falling frame only, the counter moves from 12 to 13. A player in mode 5
            // is nudged down 3 pixels, and any other mode except 4 recomputes bounds against the
            // changed map.
            if(this.objectCounter[objIndex] == 12) {
               ++this.objectCounter[objIndex];
               if(this.player.mode != 5) {
                  if(this.player.mode != 4) {
                     this.player.computeBounds();
                  }
               } else {
                  this.player.shiftY(3);
               }
            }

            if(this.objectOffsetY[objIndex] < this.objectTarget[objIndex]) {
               if(this.objectTable[objIndex][0] == 1) {
                  this.objectOffsetY[objIndex] += 6;
               } else {
                  this.objectOffsetY[objIndex] += 5;
               }

               if(this.player.mode == 5) {
                  this.player.shiftY(6);
               }

               // Overshoot correction: the player, already moved 6 pixels, is moved back by the
               // overshoot. An object at 20 with a target of 24 steps to 26, so the player is
               // shifted -2 and moves 4 in total, like the object.
               if(this.objectOffsetY[objIndex] > this.objectTarget[objIndex]) {
                  if(this.player.mode == 5) {
                     this.player.shiftY(-6 + (6 - (this.objectOffsetY[objIndex] - this.objectTarget[objIndex])));
                  }

                  this.objectOffsetY[objIndex] = this.objectTarget[objIndex];
               }

               // object crossed into the next tile row
               if(this.objectOffsetY[objIndex] + spriteFrameData[frameLookup[this.objectTable[objIndex][0] - 1][this.objectTable[objIndex][3] - 1]][5] > this.tileHeight) {
                  // Offsets are rebased by one tile so that objectOffsetY stays relative to the
                  // object's current row. The object then leaves the old row's list and, when
                  // there is room, joins the next one.
                  this.objectOffsetY[objIndex] -= this.tileHeight;
                  this.objectTarget[objIndex] -= this.tileHeight;
                  this.objectWorldY[objIndex] += this.tileHeight;
                  this.removeFromRowIndex(tileRow, objIndex);
                  ++tileRow;
                  this.objectTable[objIndex][2] = (byte)(this.objectTable[objIndex][2] + 1);
                  if(this.rowObjectIndex[tileRow][0] < 12) {
                     this.rowObjectIndex[tileRow][0] = (byte)(this.rowObjectIndex[tileRow][0] + 1);
                     this.rowObjectIndex[tileRow][this.rowObjectIndex[tileRow][0]] = objIndex;
                  }
               }
            } else {
               // Landed: state 4, offset cleared. A player in mode 5 is moved down 25 - 14 - 2 = 9
               // pixels and reset.
               this.objectTable[objIndex][3] = 4;
               this.objectOffsetY[objIndex] = 0;
               if(this.player.mode == 5) {
                  this.player.shiftY(this.tileHeight - spriteFrameData[3][5] - 2);
                  this.player.reset();
               }
            }
         }
      }

   }

   /**
    * Removes the first occurrence by shifting later ids down one slot, zeroing the freed last slot
    * and lowering the count. An id that is not in the list leaves it unchanged.
    */
   protected void removeFromRowIndex(int row, int objIndex) {
      for(int i = 1; i <= this.rowObjectIndex[row][0]; ++i) {
         if(this.rowObjectIndex[row][i] == objIndex) {
            for(byte i2 = (byte)i; i2 < this.rowObjectIndex[row][0]; ++i2) {
               this.rowObjectIndex[row][i2] = this.rowObjectIndex[row][i2 + 1];
            }

            this.rowObjectIndex[row][this.rowObjectIndex[row][0]] = 0;
            this.rowObjectIndex[row][0] = (byte)(this.rowObjectIndex[row][0] - 1);
            break;
         }
      }

   }

   /**
    * Two-choice popup: popupLabels[2] is option 0 and popupLabels[1] is option 1, both placed
    * below the title and the optional subtitle. The box is sized for 4 lines plus 10 pixels.
    */
   protected void drawPopupMenu(Graphics g, String title, String subtitle) {
      this.drawDialogBox(g, title, title, 4, 10, subtitle);
      this.boxY = this.boxY + this.lineHeight + 3;
      this.drawCenteredOption(g, popupLabels[2], this.boxY, 0);
      this.boxY = this.boxY + this.lineHeight + 3;
      this.drawCenteredOption(g, popupLabels[1], this.boxY, 1);
   }

   /**
    * Centres the text on the screen and adds selection arrows 4 pixels outside each end when the
    * menu cursor is on this option.
    */
   private void drawCenteredOption(Graphics g, String text, int y, int option) {
      int halfWidth = this.measureText(text) / 2;
      int x = this.screenWidth / 2 - halfWidth;
      this.drawString(g, text, x, y);
      if(this.menuCursor == option) {
         this.drawSelectionArrows(g, x - 4, this.screenWidth / 2 + halfWidth + 4, y);
      }

   }

   private void drawCenteredLabel(Graphics g, String text, int y, int option, int boxLeft, int boxWidth) {
      int halfWidth = this.measureText(text) / 2;
      this.drawString(g, text, this.screenWidth / 2 - halfWidth, y);
   }

   /**
    * Draws three horizontal strokes of 4, 7 and 2 pixels on each side, 2 pixels apart, as a marker
    * beside the chosen text.
    */
   private void drawSelectionArrows(Graphics g, int leftX, int rightX, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(13358574);
      int row1 = y + 3;
      g.drawLine(leftX - 4, row1, leftX, row1);
      g.drawLine(rightX, row1, rightX + 4, row1);
      int row2 = row1 + 2;
      g.drawLine(leftX - 7, row2, leftX, row2);
      g.drawLine(rightX, row2, rightX + 7, row2);
      int row3 = row2 + 2;
      g.drawLine(leftX - 2, row3, leftX, row3);
      g.drawLine(rightX, row3, rightX + 2, row3);
   }

   /**
    * Draws a centred black box with three nested frames and a centred title, plus a footer line
    * when one is given. The box is textWidth + 20 wide and lineCount*lineHeight + extraHeight + 20
    * high. It leaves boxX and boxY at the content start: with one line and no footer, content
    * begins 10 pixels in from the left and 25 pixels down, below the title underline.
    */
   protected void drawDialogBox(Graphics g, String title, String widthText, int lineCount, int extraHeight, String footer) {
      this.textWidth = this.measureText(widthText);
      this.boxWidth = this.textWidth + 20;
      this.boxHeight = lineCount * this.lineHeight + extraHeight + 20;
      if(footer.length() > 0) {
         this.boxHeight = this.boxHeight + this.lineHeight + 3;
      }

      this.boxX = (this.screenWidth - this.boxWidth) / 2;
      this.boxY = (this.screenHeight - this.boxHeight) / 2;
      g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
      g.setColor(0);
      g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
      g.setColor(8887763);
      g.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
      g.setColor(13358574);
      g.drawRect(this.boxX + 1, this.boxY + 1, this.boxWidth - 3, this.boxHeight - 3);
      g.setColor(8887763);
      g.drawRect(this.boxX + 2, this.boxY + 2, this.boxWidth - 5, this.boxHeight - 5);
      this.boxX += 10;
      this.boxY += 10;
      this.drawString(g, title, this.screenWidth / 2 - this.measureText(title) / 2, this.boxY);
      if(footer.length() > 0) {
         this.drawString(g, footer, this.screenWidth / 2 - this.measureText(footer) / 2, this.boxY + this.lineHeight + 3);
         // A footer pushes the content and the underline down by one more text line.
         this.boxY = this.boxY + this.lineHeight + 2;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.boxY = this.boxY + this.lineHeight + 1;
      g.drawLine(this.boxX, this.boxY, this.boxX + this.textWidth, this.boxY);
      this.boxY += 4;
   }

   /**
    * Standard reset on a state change: asks for a redraw, drops any pending action, restarts
    * stateTimer and puts the cursor back on option 0.
    */
   protected void resetInput() {
      this.needsRepaint = 1;
      this.actionPressed = 0;
      this.stateTimer = 0;
      this.menuCursor = 0;
   }

   /**
    * Moves the cursor with wrap-around over 0..maxIndex. A new press moves it at once and sets
    * stateTimer to 1. While the key is held, the next frame only counts the timer down, so the
    * cursor moves every second frame. Releasing the key clears the delay.
    */
   protected void updateMenuCursor(byte maxIndex) {
      if(this.moveY == 0) {
         this.stateTimer = 0;
      }

      if(this.stateTimer > 0) {
         --this.stateTimer;
      } else if(this.moveY != 0) {
         this.stateTimer = 1;
         this.needsRepaint = 1;
         if(this.moveY == 1) {
            ++this.menuCursor;
            if(this.menuCursor > maxIndex) {
               this.menuCursor = 0;
            }
         }

         if(this.moveY == -1) {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = maxIndex;
            }
         }
      }

   }

   /**
    * Each record is one ignored byte, one length byte and that many bytes of text. The first 17
    * records go to menuLabels, the next 8 to popupLabels, the next 17 to hudLabels and the last 22
    * to messageTexts. A read error stops the loop, and the remaining entries keep their previous
    * values.
    */
   protected void loadStrings() {
      byte idx = 0;

      try (DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/ntQ.txt"))) {

         for(int i = 0; i < menuLabels.length + popupLabels.length + hudLabels.length + messageTexts.length; ++i) {
            in.readByte();
            byte strLen = in.readByte();
            byte[] strData = new byte[strLen];

            for(idx = 0; idx < strLen; ++idx) {
               strData[idx] = in.readByte();
            }

            String str = new String(strData);
            if(i < menuLabels.length) {
               menuLabels[i] = str;
            } else if(i < menuLabels.length + popupLabels.length) {
               popupLabels[i - menuLabels.length] = str;
            } else if(i < menuLabels.length + popupLabels.length + hudLabels.length) {
               hudLabels[i - (menuLabels.length + popupLabels.length)] = str;
            } else if(i < menuLabels.length + popupLabels.length + hudLabels.length + messageTexts.length) {
               messageTexts[i - (menuLabels.length + popupLabels.length + hudLabels.length)] = str;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Derives all layout values from the screen size and hudSize. It must run before loadLevel,
    * because the camera limits, row tables and scroll tables all come from here.
    */
   protected void computeLayout() {
      if(this.hudSize == 0) {
         this.hudTop = this.screenHeight - 30;
      } else if(this.hudSize == 1) {
         this.hudTop = this.screenHeight - this.screenHeight / 3;
      } else if(this.hudSize == 2) {
         this.hudTop = this.screenHeight / 2;
      }

      this.barY = this.hudTop + 4;
      this.button1Width = (byte)this.measureText(hudLabels[10]);
      this.button2Width = (byte)this.measureText(hudLabels[11]);
      this.button3Width = (byte)this.measureText(hudLabels[12]);
      this.button4Width = (byte)this.measureText(hudLabels[13]);
      // Four buttons leave five gaps, so the free width is split by 5.
      this.buttonGap = (byte)((this.screenWidth - (this.button1Width + this.button2Width + this.button3Width + this.button4Width)) / 5);
      // For a 128-pixel screen, barWidth is 56, the stamina bar spans x 5-61 and the health bar x
      // 66-122.
      this.barWidth = this.screenWidth / 2 - 8;
      this.staminaBarX = 5;
      this.healthBarX = this.barWidth + 10;
      // The formula uses mapCols-1 columns, so the last map column never enters the view. For
      // width 128 this gives 59*21 - 128 - 1 = 1110.
      this.maxScrollX = (this.mapCols - 1) * this.tileWidth - this.screenWidth - 1;
      this.maxScrollY = (this.mapRows - 1) * this.tileHeight - this.hudTop - 1;
      this.lookAheadTiles = (byte)(this.screenWidth / this.tileWidth);
      this.computeRowTables();
      // For width 128, the right limit is 96 - 13 = 83 and the left limit is 32 - 13 = 19.
      this.scrollRightLimit = this.screenWidth / 4 * 3 - 13;
      this.scrollLeftLimit = this.screenWidth / 4 - 13;
      this.scrollBottomLimit = this.hudTop / 4 * 3 - 10;
      this.scrollTopLimit = this.hudTop / 4 - 10;
      // For width 128, the table has (64-30)/5 + 12 = 18 steps: 1, 2, 3, 4, then 5 seven more
      // times after the first 5, then 3, 2, 2, 1, 1, 1. One full ease moves 60 pixels.
      this.scrollXLength = (this.screenWidth / 2 - 30) / 5 + 12;
      this.scrollXTable = new byte[this.scrollXLength];

      // ease-in / ease-out step tables for camera scrolling
      for(int i = 5; i < this.scrollXLength - 7; ++i) {
         this.scrollXTable[i] = 5;
      }

      this.scrollXTable[0] = 1;
      this.scrollXTable[1] = 2;
      this.scrollXTable[2] = 3;
      this.scrollXTable[3] = 4;
      this.scrollXTable[4] = 5;
      this.scrollXTable[this.scrollXLength - 7] = 5;
      this.scrollXTable[this.scrollXLength - 6] = 3;
      this.scrollXTable[this.scrollXLength - 5] = 2;
      this.scrollXTable[this.scrollXLength - 4] = 2;
      this.scrollXTable[this.scrollXLength - 3] = 1;
      this.scrollXTable[this.scrollXLength - 2] = 1;
      this.scrollXTable[this.scrollXLength - 1] = 1;
      // The vertical table is built the same way from half of hudTop, with 6-pixel middle steps.
      this.scrollYLength = (this.hudTop / 2 - 30) / 6 + 12;
      this.scrollYTable = new byte[this.scrollYLength];

      for(int i = 5; i < this.scrollYLength - 7; ++i) {
         this.scrollYTable[i] = 6;
      }

      this.scrollYTable[0] = 1;
      this.scrollYTable[1] = 2;
      this.scrollYTable[2] = 3;
      this.scrollYTable[3] = 4;
      this.scrollYTable[4] = 5;
      this.scrollYTable[this.scrollYLength - 7] = 5;
      this.scrollYTable[this.scrollYLength - 6] = 3;
      this.scrollYTable[this.scrollYLength - 5] = 2;
      this.scrollYTable[this.scrollYLength - 4] = 2;
      this.scrollYTable[this.scrollYLength - 3] = 1;
      this.scrollYTable[this.scrollYLength - 2] = 1;
      this.scrollYTable[this.scrollYLength - 1] = 1;
   }

   /**
    * Loads a level into the tables. It starts from default player stats, optionally replaces them
    * and levelIndex from the save record, then reads the level resource in a fixed order: pickups,
    * spawn cell, facing, enemies, enemy row lists, objects, object row lists, base map and overlay
    * map. It derives enemy bounds, object spans and the camera, and finally creates a new player
    * and weapon.
    */
   protected void loadLevel(boolean newGame) {
      int spawnX = 0;
      int spawnY = 0;
      byte facingCode = 1;
      int maxStamina = 100;
      int maxHealth = 100;
      int stamina = 100;
      int health = 100;
      byte defense = 5;
      byte attack = 7;
      byte vitality = 10;
      byte slot2Level = 3;
      byte slot1Level = 5;
      byte keyCount = 0;
      byte weaponType = 0;
      this.scrollDX = 0;
      this.scrollXState = 0;
      this.scrollXIndex = 0;
      this.scrollDY = 0;
      this.scrollYState = 0;
      this.scrollYIndex = 0;
      this.pendingSound = -1;
      this.levelIndex = 0;
      if(!newGame) {
         // The save record is 24 bytes: a level byte, four ints (maxStamina, maxHealth, stamina,
         // health) and seven bytes of stats. Any failure keeps the defaults and level 0.
         try {
            RecordStore levelStore = RecordStore.openRecordStore("GERMSlevel", true);
            if(levelStore.getNumRecords() == 1) {
               ByteArrayInputStream bais = new ByteArrayInputStream(levelStore.getRecord(1));
               DataInputStream dis = new DataInputStream(bais);
               this.levelIndex = dis.readByte();
               maxStamina = dis.readInt();
               maxHealth = dis.readInt();
               stamina = dis.readInt();
               health = dis.readInt();
               defense = dis.readByte();
               attack = dis.readByte();
               vitality = dis.readByte();
               slot2Level = dis.readByte();
               slot1Level = dis.readByte();
               keyCount = dis.readByte();
               weaponType = dis.readByte();
               dis.close();
               bais.close();
               bais = null;
               dis = null;
            }

            levelStore.closeRecordStore();
            levelStore = null;
         } catch (Exception e) {
         }
      }

      try {
         InputStream is = this.getClass().getResourceAsStream(levelFiles[this.levelIndex]);
         DataInputStream dis = new DataInputStream(is);

         for(int i = 0; i < 50; ++i) {
            for(int i2 = 0; i2 < 4; ++i2) {
               this.pickupTable[i][i2] = dis.readByte();
            }
         }

         // The spawn cell is converted to world pixels. The next five bytes are skipped, and the
         // byte after them sets facing.
         spawnX = dis.readByte() * this.tileWidth;
         spawnY = dis.readByte() * this.tileHeight;
         dis.readByte();
         dis.readByte();
         dis.readByte();
         dis.readByte();
         dis.readByte();
         facingCode = dis.readByte();

         // Enemy records are 8 bytes each, and [6] is stored one higher than it is used here. The
         // patrol offset [8] and animation toggle [9] start at 0. Rows 0 to 254 are read.
         for(int i = 0; i < 255; ++i) {
            for(int i2 = 0; i2 < 8; ++i2) {
               this.enemyTable[i][i2] = dis.readByte();
            }

            --this.enemyTable[i][6];
            this.enemyTable[i][8] = 0;
            this.enemyTable[i][9] = 0;
         }

         for(int i = 0; i < this.mapRows; ++i) {
            // Row enemy ids are stored 1-based in the file, so each is decremented, and a stored 0
            // becomes -1.
            this.rowEnemyIndex[i][0] = dis.readByte();

            for(int i2 = 1; i2 < 16; ++i2) {
               this.rowEnemyIndex[i][i2] = dis.readByte();
               this.rowEnemyIndex[i][i2]--;
            }
         }

         for(int i = 0; i < 64; ++i) {
            for(int i2 = 0; i2 < 4; ++i2) {
               this.objectTable[i][i2] = dis.readByte();
            }

            // The fourth object byte is a parameter and is moved into objectTarget, and the
            // object's state starts at 1. Types 1 and 6 get objectTarget replaced below by a span
            // measured from the map.
            if(this.objectTable[i][3] > 0) {
               this.objectTarget[i] = this.objectTable[i][3];
               this.objectTable[i][3] = 1;
            }
         }

         for(int i = 0; i < this.mapRows; ++i) {
            this.rowObjectIndex[i][0] = dis.readByte();

            // Ten ids are read for each row. The array's remaining slots leave room for objects
            // that change rows during play.
            for(int i2 = 1; i2 < 11; ++i2) {
               this.rowObjectIndex[i][i2] = dis.readByte();
            }
         }

         for(int i = 0; i < this.mapCols; ++i) {
            for(int i2 = 0; i2 < this.mapRows; ++i2) {
               this.baseMap[i][i2] = dis.readByte();
            }
         }

         for(int i = 0; i < this.mapCols; ++i) {
            for(int i2 = 0; i2 < this.mapRows; ++i2) {
               this.overlayMap[i][i2] = dis.readByte();
            }
         }

         // Only enemies whose adjusted [6] is above 0 get bounds. The bounds are the nearest
         // stopping overlay tiles to the left and to the right in the enemy's start row.
         for(int i = 0; i < 255; ++i) {
            if(this.enemyTable[i][6] > 0) {
               this.enemyBounds[i][0] = this.findSolidAbove(this.enemyTable[i][0], this.enemyTable[i][1]);
               this.enemyBounds[i][1] = this.findSolidBelow(this.enemyTable[i][0], this.enemyTable[i][1]);
            }
         }

         for(byte i = 0; i < 64; ++i) {
            this.objectOffsetY[i] = 0;
            this.objectCounter[i] = 0;
            this.objectWorldX[i] = this.objectTable[i][1] * this.tileWidth;
            this.objectWorldY[i] = this.objectTable[i][2] * this.tileHeight;
            if(this.objectTable[i][0] == 1) {
               // Type 1 measures downward from two rows below its cell, and type 6 measures upward
               // from its cell.
               this.objectTarget[i] = this.findPlatformSpan(this.objectTable[i][1], this.objectTable[i][2], 0);
            } else if(this.objectTable[i][0] == 6) {
               this.objectTarget[i] = this.findPlatformSpan(this.objectTable[i][1], this.objectTable[i][2], 1);
            }
         }

         is.close();
         dis.close();
         is = null;
         dis = null;
      } catch (Exception e) {
      }

      this.loadTileImages();
      // Centres the camera on the spawn point and clamps it. For width 128, a spawn in column 30
      // gives 630 - 64 = 566.
      this.scrollX = spawnX - this.screenWidth / 2;
      if(this.scrollX > this.maxScrollX) {
         this.scrollX = this.maxScrollX;
      }

      if(this.scrollX < 0) {
         this.scrollX = 0;
      }

      this.scrollY = spawnY - this.hudTop / 2;
      if(this.scrollY > this.maxScrollY) {
         this.scrollY = this.maxScrollY;
      }

      if(this.scrollY < 0) {
         this.scrollY = 0;
      }

      // Splits the camera position into a tile and a remainder: 566 / 21 is tile 26 with an offset
      // of 20.
      this.tileX = this.scrollX / this.tileWidth;
      if(this.tileX * this.tileWidth == this.scrollX) {
         this.offsetX = 0;
      } else {
         this.offsetX = this.scrollX - this.tileX * this.tileWidth;
      }

      this.tileY = this.scrollY / this.tileHeight;
      if(this.tileY * this.tileHeight == this.scrollY) {
         this.offsetY = 0;
      } else {
         this.offsetY = this.scrollY - this.tileY * this.tileHeight;
      }

      this.subOffsetX = this.offsetX;
      this.subOffsetY = this.offsetY;
      this.lastOffsetY = -50;
      int facing;
      if(facingCode == 1) {
         facing = -1;
      } else {
         facing = 1;
      }

      // The player receives screen coordinates (world minus camera) and references to both maps.
      // Its y is 2 pixels above the tile top, so the run() probe at posY plus the camera y plus 2
      // lands on the spawn row's top edge.
      this.player = new CH((byte)facing, this.scrollX, this.scrollY, spawnX - this.scrollX, spawnY - this.scrollY - 2, this.baseMap, this.overlayMap, this.tileWidth, this.tileHeight, this.mapRows, this.mapCols, this.hudTop);
      if(facing == -1) {
         this.player.frameIndex = 6;
      } else {
         this.player.frameIndex = 2;
      }

      this.player.maxStamina = maxStamina;
      this.player.maxHealth = maxHealth;
      this.player.stamina = stamina;
      this.player.health = health;
      this.player.defense = defense;
      this.player.attack = attack;
      this.player.vitality = vitality;
      this.player.slot2Level = slot2Level;
      this.player.slot1Level = slot1Level;
      this.player.keyCount = keyCount;
      this.player.weaponType = weaponType;
      // A new weapon is created for each level, sized to the screen width and the field height.
      this.weapon = new Weapon(this.screenWidth, this.hudTop);
      this.weapon.weaponType = this.player.weaponType;
      this.healTimer = 0;
      this.slot1Timer = 0;
      this.slot2Timer = 0;
      this.slot3Timer = 0;
      this.selectedSlot = 0;
      this.slotCycleState = 0;
      this.slotUseState = 0;
      this.needsRepaint = 1;
   }

   /**
    * Drops the title image reference, then loads the two tile strips, the object sprites and the
    * enemy sprites used by paint.
    */
   protected void loadTileImages() {
      try {
         this.titleImage = null;
         Thread.yield();
         this.layerOneImage = Image.createImage("/layer_01p.png");
         this.layerTwoImage = Image.createImage("/layer_02i.png");
         this.spriteImage = Image.createImage("/as1.png");
         this.enemyImage = Image.createImage("/emzakD.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      Thread.yield();
   }

   /**
    * Builds the per-offset column and row counts as a ceiling division. For width 128, offset 0
    * gives ceil(128/21) = 7 and offset 20 gives ceil(148/21) = 8. The row arrays are sized to the
    * largest row count, and the strip offsets are filled for ids 1 to 49.
    */
   protected void computeRowTables() {
      byte maxRowHeight = 0;

      for(int i = 0; i < this.tileWidth; ++i) {
         this.columnWidths[i] = (byte)((this.screenWidth + i) / this.tileWidth);
         if((this.screenWidth + i) % this.tileWidth > 0) {
            this.columnWidths[i] = (byte)(this.columnWidths[i] + 1);
         }
      }

      for(int i = 0; i < this.tileHeight; ++i) {
         this.rowHeights[i] = (byte)((this.hudTop + i) / this.tileHeight);
         if((this.hudTop + i) % this.tileHeight > 0) {
            this.rowHeights[i] = (byte)(this.rowHeights[i] + 1);
         }

         if(maxRowHeight < this.rowHeights[i]) {
            maxRowHeight = this.rowHeights[i];
         }
      }

      this.rowScreenY = new int[maxRowHeight];
      this.rowClipHeight = new int[maxRowHeight];

      for(int i = 1; i < 50; ++i) {
         this.tileOffsets[i] = (i - 1) * this.tileWidth;
      }

   }

   /**
    * Loads the image for the current titleMode. Any other titleMode keeps the previous image.
    */
   protected void loadTitleImage() {
      try {
         if(this.titleMode == -2) {
            this.titleImage = Image.createImage("/op.png");
         } else if(this.titleMode == -1) {
            this.titleImage = Image.createImage("/logo.png");
         } else if(this.titleMode == 0) {
            this.titleImage = Image.createImage("/S.png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Fills the screen, then centres the title image. In titleMode -1 the image is split: its top
    * half is drawn at the centred position and its bottom half is anchored to the bottom of the
    * screen.
    */
   protected void drawTitleScreen(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.titleMode == -2) {
         g.setColor(16777215);
      } else {
         g.setColor(colorDark);
      }

      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int x = (this.screenWidth - this.titleImage.getWidth()) / 2;
      int y = (this.screenHeight - this.titleImage.getHeight()) / 2;
      if(this.titleMode == -1) {
         g.setClip(0, y, this.screenWidth, this.titleImage.getHeight() / 2);
         g.drawImage(this.titleImage, x, y, 0);
         g.setClip(0, this.screenHeight - this.titleImage.getHeight() / 2, this.screenWidth, this.screenHeight);
         g.drawImage(this.titleImage, x, this.screenHeight - this.titleImage.getHeight(), 0);
      } else {
         g.drawImage(this.titleImage, x, y, 0);
      }

   }

   /**
    * Handles the player's attack toward the right. Base tile 35 ends the level, and base tiles 10
    * and 12 go to collectItem. Overlay tile 5 in the next column goes to useItemOnTile. Otherwise
    * the scan walks right and records rightStopX as the left edge of the first stopping column. A
    * repeat of the previous probe point returns at once and keeps the earlier result.
    */
   public void scanRightCollision(int probeX, int probeY) {
      if(probeX == this.lastRightX && probeY == this.lastRightY) {
         return;
      }

      this.lastRightX = -1;
      int col = probeX / this.tileWidth;
      int row = probeY / this.tileHeight;
      if(this.baseMap[col][row] == 35) {
         this.showLevelDone();
         return;
      }

      if(this.baseMap[col][row] != 10 && this.baseMap[col][row] != 12) {
         if(this.overlayMap[col + 1][row] == 5) {
            this.useItemOnTile(col + 1, row);
            return;
         }

         this.lastRightX = probeX;
         this.lastRightY = probeY;
         int steps = 0;

         while(col < this.mapCols) {
            byte tile = this.overlayMap[col][row];
            ++steps;
            // After lookAheadTiles columns, counting the starting one, the scan stops at the last
            // column it examined. For a 128-pixel screen that is 6 columns, so a shot ends at most
            // 5 columns past the player's.
            if(this.lookAheadTiles == steps) {
               this.rightStopX = col * this.tileWidth;
               break;
            }

            if(tile == 0) {
               ++col;
               continue;
            }

            // Overlay ids 1-8, 11-13 and 16 and up stop the scan. Ids 9, 10, 14 and 15 let it
            // pass, as empty cells do.
            if(tile > 0 && tile < 6 || tile > 18) {
               this.rightStopX = col * this.tileWidth;
               break;
            }

            if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
               this.rightStopX = col * this.tileWidth;
               break;
            }

            ++col;
         }

         return;
      }

      this.collectItem(col, row);
   }

   /**
    * Mirror of scanRightCollision toward the left. The stop x is the blocking column's right edge
    * minus 4: column 10 gives 10*21 + 21 - 4 = 227.
    */
   public void scanLeftCollision(int probeX, int probeY) {
      if(probeX == this.lastLeftX && probeY == this.lastLeftY) {
         return;
      }

      this.lastLeftX = -1;
      int col = probeX / this.tileWidth;
      int row = probeY / this.tileHeight;
      if(this.baseMap[col][row] == 35) {
         this.showLevelDone();
         return;
      }

      if(this.baseMap[col][row] != 10 && this.baseMap[col][row] != 12) {
         if(this.overlayMap[col - 1][row] == 5) {
            this.useItemOnTile(col - 1, row);
            return;
         }

         this.lastLeftX = probeX;
         this.lastLeftY = probeY;
         int steps = 0;

         while(col >= 0) {
            byte tile = this.overlayMap[col][row];
            ++steps;
            if(this.lookAheadTiles == steps) {
               this.leftStopX = col * this.tileWidth + this.tileWidth - 4;
               break;
            }

            if(tile == 0) {
               --col;
               continue;
            }

            if(tile > 0 && tile < 6 || tile > 18) {
               this.leftStopX = col * this.tileWidth + this.tileWidth - 4;
               break;
            }

            if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
               this.leftStopX = col * this.tileWidth + this.tileWidth - 4;
               break;
            }

            --col;
         }

         return;
      }

      this.collectItem(col, row);
   }

   /**
    * Scans the row leftward from col for the first stopping overlay tile and returns that column's
    * left edge in pixels. If there is none, it returns the loop's final col, -1.
    */
   public int findSolidAbove(int col, int row) {
      while(col >= 0) {
         byte tile = this.overlayMap[col][row];
         if(tile == 0) {
            --col;
            continue;
         }

         if(tile > 0 && tile < 6 || tile > 18) {
            return col * this.tileWidth;
         }

         if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
            return col * this.tileWidth;
         }

         --col;
      }

      return col;
   }

   /**
    * Scans the row rightward from col for the first stopping overlay tile and returns that
    * column's left edge in pixels. If there is none, it returns the loop's final col, mapCols.
    */
   public int findSolidBelow(int col, int row) {
      while(col < this.mapCols) {
         byte tile = this.overlayMap[col][row];
         if(tile == 0) {
            ++col;
            continue;
         }

         if(tile > 0 && tile < 6 || tile > 18) {
            return col * this.tileWidth;
         }

         if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
            return col * this.tileWidth;
         }

         ++col;
      }

      return col;
   }

   /**
    * Measures in pixels how far a column stays clear of stopping overlay tiles. Direction 0 scans
    * downward from two rows below row: with row 10 and a stopping tile at row 15, the result is
    * (15-12)*25 = 75. Direction 1 scans upward from row-1: with row 20 and a stopping tile at row
    * 17, the result is 75. Returns 0 if none is found.
    */
   public int findPlatformSpan(int col, int row, int direction) {
      if(direction == 0) {
         int scanRow = row + 2;
         int startRow = scanRow;

         while(scanRow < this.mapRows) {
            byte tile = this.overlayMap[col][scanRow];
            if(tile == 0) {
               ++scanRow;
               continue;
            }

            if(tile > 0 && tile < 6 || tile > 18) {
               return (scanRow - startRow) * this.tileHeight;
            }

            if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
               return (scanRow - startRow) * this.tileHeight;
            }

            ++scanRow;
         }
      } else {
         int startRow = row;
         int scanRow = row - 1;

         while(scanRow >= 0) {
            byte tile = this.overlayMap[col][scanRow];
            if(tile == 0) {
               --scanRow;
               continue;
            }

            if(tile > 0 && tile < 6 || tile > 18) {
               return (startRow - scanRow) * this.tileHeight;
            }

            if(tile > 5 && tile < 9 || tile > 10 && tile < 14 || tile > 15 && tile < 19) {
               return (startRow - scanRow) * this.tileHeight;
            }

            --scanRow;
         }
      }

      return 0;
   }

   /**
    * Title screen with five centred entries starting at y 30, spaced lineHeight + 3 pixels apart,
    * and arrows beside the entry under the cursor.
    */
   protected void drawMainMenu(Graphics g) {
      this.drawTitleScreen(g);
      int centerX = this.screenWidth / 2;

      for(int i = 0; i < 5; ++i) {
         int y = 30 + (this.lineHeight + 3) * i;
         int halfWidth = this.measureText(menuLabels[i]) / 2;
         int x = centerX - halfWidth;
         this.drawString(g, menuLabels[i], x, y);
         if(this.menuCursor == i) {
            this.drawSelectionArrows(g, x - 4, centerX + halfWidth + 4, y);
         }
      }

   }

   /**
    * The box width is measured on the title padded with spaces. The lines under each option show
    * its current value: menuLabels[6] when sound is on and [7] when it is off, and menuLabels[9 +
    * hudSize] for the HUD size.
    */
   protected void drawOptionsMenu(Graphics g) {
      this.drawDialogBox(g, menuLabels[2], "  " + menuLabels[2] + "  ", 7, 31, emptyString);
      this.boxY += 5;
      this.drawCenteredOption(g, menuLabels[5], this.boxY, 0);
      this.boxY = this.boxY + this.lineHeight + 3;
      this.drawCenteredLabel(g, menuLabels[7 - this.soundEnabled], this.boxY, 0, this.boxX, this.boxWidth);
      this.boxY = this.boxY + this.lineHeight + 7;
      this.drawCenteredOption(g, menuLabels[8], this.boxY, 1);
      this.boxY = this.boxY + this.lineHeight + 3;
      this.drawCenteredLabel(g, menuLabels[9 + this.hudSize], this.boxY, 0, this.boxX, this.boxWidth);
      this.boxY = this.boxY + this.lineHeight + 10;
      this.drawCenteredOption(g, menuLabels[12], this.boxY, 2);
   }

   /**
    * During play, the Menu command opens the pause popup (state 30). On any other screen, Ok works
    * like the action key.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(this.gameState == 0 && command == this.menuCommand) {
         this.needsRepaint = 1;
         this.gameState = 30;
      }

      if(this.gameState == 120 && command == this.menuCommand) {
         this.needsRepaint = 1;
         this.resetInput();
         this.gameState = 125;
      }

      if(this.gameState != 0 && command == this.okCommand) {
         this.actionPressed = 1;
      }

   }

   /**
    * Digits and game actions set the direction fields, and 1, 3, 7 and 9 set both axes. '0' and
    * '#' register only when their flag is idle, so each press is applied once. 5 is the action
    * key. The star key opens the stats panel during play and closes it on state 11.
    */
   protected void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if(keyCode == KEY_NUM6 || gameAction == RIGHT) {
         this.moveX = 1;
      } else if(keyCode == KEY_NUM4 || gameAction == LEFT) {
         this.moveX = -1;
      } else if(keyCode == KEY_NUM2 || gameAction == UP) {
         this.moveY = -1;
      } else if(keyCode == KEY_NUM8 || gameAction == DOWN) {
         this.moveY = 1;
      } else if(keyCode == KEY_NUM1) {
         this.moveX = -1;
         this.moveY = -1;
      } else if(keyCode == KEY_NUM3) {
         this.moveX = 1;
         this.moveY = -1;
      } else if(keyCode == KEY_NUM7) {
         this.moveX = -1;
         this.moveY = 1;
      } else if(keyCode == KEY_NUM9) {
         this.moveX = 1;
         this.moveY = 1;
      } else if(keyCode == KEY_NUM0 && this.slotUseState == 0) {
         this.slotUseState = 1;
      } else if(keyCode == KEY_POUND && this.slotCycleState == 0) {
         this.slotCycleState = 1;
      } else if(keyCode == KEY_NUM5) {
         this.actionPressed = 1;
      } else if(keyCode == KEY_STAR) {
         if(this.gameState == 0) {
            this.gameState = 10;
         } else if(this.gameState == 11) {
            this.actionPressed = 1;
         }
      }

   }

   /**
    * Releasing a direction clears its axis, and releasing a diagonal clears both axes.
    */
   protected void keyReleased(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if(keyCode == KEY_NUM6 || gameAction == RIGHT) {
         this.moveX = 0;
      }

      if(keyCode == KEY_NUM4 || gameAction == LEFT) {
         this.moveX = 0;
      }

      if(keyCode == KEY_NUM2 || gameAction == UP) {
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM8 || gameAction == DOWN) {
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM1) {
         this.moveX = 0;
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM3) {
         this.moveX = 0;
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM7) {
         this.moveX = 0;
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM9) {
         this.moveX = 0;
         this.moveY = 0;
      }

      if(keyCode == KEY_NUM5) {
         this.actionPressed = 0;
      }

   }

   /**
    * Stores sound and HUD size as a two-byte record 1, adding the record on first use. Errors are
    * ignored.
    */
   protected void saveSettings() {
      byte[] savedSettings = new byte[2];
      savedSettings[0] = this.soundEnabled;
      savedSettings[1] = this.hudSize;

      try {
         RecordStore settingsStore = RecordStore.openRecordStore("GERMSsetting", true);
         if(settingsStore.getNumRecords() < 1) {
            settingsStore.addRecord(savedSettings, 0, savedSettings.length);
         } else {
            settingsStore.setRecord(1, savedSettings, 0, savedSettings.length);
         }

         settingsStore.closeRecordStore();
         settingsStore = null;
      } catch (Exception e) {
      }

   }

   /**
    * Reads the two-byte settings record if there is one. When the store is empty, or opening it
    * fails, the current defaults are written back through saveSettings.
    */
   protected void loadSettings() {
      byte[] savedSettings = new byte[2];
      int recordCount = 0;

      try {
         RecordStore settingsStore = RecordStore.openRecordStore("GERMSsetting", true);
         recordCount = settingsStore.getNumRecords();
         if(recordCount > 0) {
            savedSettings = settingsStore.getRecord(1);
            this.soundEnabled = savedSettings[0];
            this.hudSize = savedSettings[1];
         }

         settingsStore.closeRecordStore();
         settingsStore = null;
      } catch (Exception e) {
      }

      if(recordCount == 0) {
         this.saveSettings();
      }

   }

   /**
    * Opens a scrolling text dialog on section section of the dialog resource, with the given
    * title, footer and following state. linesPerPage is set again after loading from the space
    * between header and footer: a 160-pixel screen with lineHeight 10 fits (160 - 46) / 11 = 10
    * lines.
    */
   public void openDialog(byte section, String title, String footer, byte nextState) {
      this.dialogTitle = title;
      this.scrollOffset = 0;
      this.dialogNextState = nextState;
      this.linesPerPage = (byte)(128 / (this.lineHeight + 2));
      this.dialogFooter = footer;
      this.dialogX = (this.screenWidth - dialogWidth) / 2;
      this.dialogCenterX = this.dialogX + dialogWidth / 2;
      this.loadDialogLines(section);
      this.linesPerPage = (byte)((this.screenHeight - (8 + this.lineHeight + 1 + 8 + (this.lineHeight + 9))) / (this.lineHeight + 1));
   }

   /**
    * A full-height panel dialogWidth pixels wide, centred on the screen: title, separator, the
    * visible slice of lines, an up or down arrow when more lines exist in that direction, and the
    * footer shown as a selected option.
    */
   public void drawDialog(Graphics g) {
      g.setClip(this.dialogX, 0, dialogWidth, this.screenHeight);
      g.setColor(0);
      g.fillRect(this.dialogX, 0, dialogWidth, this.screenHeight);
      g.setColor(8887763);
      g.drawRect(this.dialogX, 0, dialogWidth - 1, this.screenHeight - 1);
      g.setColor(13358574);
      g.drawRect(this.dialogX + 1, 1, dialogWidth - 3, this.screenHeight - 3);
      g.setColor(8887763);
      g.drawRect(this.dialogX + 2, 2, dialogWidth - 5, this.screenHeight - 5);
      int titleY = 8;
      this.drawString(g, this.dialogTitle, this.dialogCenterX - this.measureText(this.dialogTitle) / 2, titleY);
      g.setClip(this.dialogX, 0, dialogWidth, this.screenHeight);
      int lineY = titleY + this.lineHeight + 1;
      g.drawLine(this.dialogX + 5, lineY, this.dialogX + dialogWidth - 5, lineY);
      int textY = lineY + 8;

      for(int i = 0; i < this.linesPerPage && i + this.scrollOffset < this.scrollItemCount; ++i) {
         this.drawString(g, this.dialogLines[i + this.scrollOffset], this.dialogX + 7, textY);
         textY = textY + this.lineHeight + 1;
      }

      int arrowX = this.dialogX + dialogWidth - 12;
      if(this.scrollOffset > 0) {
         int arrowY = 8 + this.lineHeight + 8;
         g.setClip(this.dialogX, 0, dialogWidth, this.screenHeight);
         g.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
         g.drawLine(arrowX, arrowY, arrowX + 3, arrowY - 3);
         g.drawLine(arrowX + 6, arrowY, arrowX + 3, arrowY - 3);
      }

      if(this.scrollOffset + this.linesPerPage < this.scrollItemCount) {
         int arrowY = this.screenHeight - this.lineHeight - 15;
         g.setClip(this.dialogX, 0, dialogWidth, this.screenHeight);
         g.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
         g.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
         g.drawLine(arrowX + 6, arrowY, arrowX + 3, arrowY + 3);
      }

      int separatorY = this.screenHeight - this.lineHeight - 9;
      g.drawLine(this.dialogX + 5, separatorY, this.dialogX + dialogWidth - 5, separatorY);
      this.drawCenteredOption(g, this.dialogFooter, separatorY + 3, 0);
   }

   /**
    * Reads one section of the dialog resource, whose records use the same layout as loadStrings. A
    * first pass counts the lines of the wanted section and the bytes before it (2 + length per
    * record). A second stream skips those bytes and reads exactly that many lines. For section 1,
    * the lines and the first 'z' record of section 0 are skipped, and the lines up to the second
    * 'z' are read.
    */
   protected void loadDialogLines(byte section) {
      int skipBytes = 0;
      int sectionBytes = 0;

      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(dialogResourcePath));
         this.scrollItemCount = 0;
         byte markers = 0;

         // sections are separated by a line holding only 'z'
         while(markers - 1 < section) {
            in.readByte();
            byte length = in.readByte();
            byte[] data = new byte[length];
            sectionBytes = sectionBytes + 2 + length;

            for(int i = 0; i < length; ++i) {
               data[i] = in.readByte();
            }

            ++this.scrollItemCount;
            if(length != 1 || data[0] != 'z') {
               continue;
            }

            ++markers;
            if(markers - 1 == section) {
               --this.scrollItemCount;
               break;
            }

            this.scrollItemCount = 0;
            skipBytes += sectionBytes;
            sectionBytes = 0;
         }

         in.close();
         DataInputStream sectionIn = new DataInputStream(this.getClass().getResourceAsStream(dialogResourcePath));
         sectionIn.skipBytes(skipBytes);
         this.dialogLines = new String[this.scrollItemCount];

         for(int line = 0; line < this.scrollItemCount; ++line) {
            sectionIn.readByte();
            byte length = sectionIn.readByte();
            byte[] data = new byte[length];

            for(int i = 0; i < length; ++i) {
               data[i] = sectionIn.readByte();
            }

            this.dialogLines[line] = new String(data);
         }

         sectionIn.close();
      } catch (Exception e) {
      }

   }

   /**
    * Stops when the last line is at the bottom of the page. For 25 lines and 10 per page, the
    * largest offset is 15.
    */
   public void scrollDialogDown() {
      if(this.scrollOffset < this.scrollItemCount - this.linesPerPage) {
         ++this.scrollOffset;
      }

   }

   public void scrollDialogUp() {
      if(this.scrollOffset > 0) {
         --this.scrollOffset;
      }

   }

   /**
    * A save counts as present whenever the level store has any record.
    */
   protected void checkSaveExists() {
      this.hasSavedGame = false;

      try {
         RecordStore levelStore = RecordStore.openRecordStore("GERMSlevel", true);
         if(levelStore.getNumRecords() > 0) {
            this.hasSavedGame = true;
         }

         levelStore.closeRecordStore();
         levelStore = null;
      } catch (Exception e) {
      }

   }

   /**
    * Writes the 24-byte progress record that loadLevel reads. levelIndex is advanced first, so the
    * save points at the next level. Record 1 is added on first use and overwritten after that.
    * Errors are ignored.
    */
   protected void saveGame() {
      try {
         RecordStore levelStore = RecordStore.openRecordStore("GERMSlevel", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         if(this.levelIndex < levelFiles.length) {
            ++this.levelIndex;
         }

         this.hasSavedGame = true;
         dos.writeByte(this.levelIndex);
         dos.writeInt(this.player.maxStamina);
         dos.writeInt(this.player.maxHealth);
         dos.writeInt(this.player.stamina);
         dos.writeInt(this.player.health);
         dos.writeByte(this.player.defense);
         dos.writeByte(this.player.attack);
         dos.writeByte(this.player.vitality);
         dos.writeByte(this.player.slot2Level);
         dos.writeByte(this.player.slot1Level);
         dos.writeByte(this.player.keyCount);
         dos.writeByte(this.player.weaponType);
         dos.close();
         baos.close();
         byte[] gameData = baos.toByteArray();
         if(levelStore.getNumRecords() == 0) {
            levelStore.addRecord(gameData, 0, gameData.length);
         } else {
            levelStore.setRecord(1, gameData, 0, gameData.length);
         }

         levelStore.closeRecordStore();
         levelStore = null;
         baos = null;
         dos = null;
         gameData = null;
         this.hasSavedGame = true;
      } catch (Exception e) {
      }

   }

   /**
    * Drops level images, the weapon and the player. The save, when requested, must happen before
    * the player is cleared, because saveGame reads its stats.
    */
   protected void releaseLevel(boolean saveProgress) {
      this.layerOneImage = null;
      this.layerTwoImage = null;
      this.weapon = null;
      this.spriteImage = null;
      this.enemyImage = null;
      if(saveProgress) {
         this.saveGame();
      }

      this.player = null;
      Thread.yield();
   }

   /**
    * Draws text glyph by glyph from fontImage. Each glyph is clipped to its cell, lowered by its y
    * offset, and then x advances by its width plus 1. Characters missing from glyphTable use its
    * last entry.
    */
   public void drawString(Graphics g, String text, int x, int y) {
      this.charIndex = 0;

      while(this.charIndex < text.length()) {
         char c = text.charAt(this.charIndex);
         this.glyphIndex = 0;

         while(this.glyphIndex < this.glyphCount && glyphTable[this.glyphIndex][4] != c) {
            ++this.glyphIndex;
         }

         if(this.glyphIndex == this.glyphCount) {
            this.glyphIndex = this.glyphCount - 1;
         }

         // 'a'..'f' are accent glyphs drawn over the previous character
         this.charSpacing = 0;
         if(c == 'b') {
            this.charSpacing = -4;
         } else if(c == 'a' || c == 'e') {
            this.charSpacing = -7;
         } else if(c == 'c') {
            this.charSpacing = -6;
         } else if(c == 'f') {
            this.charSpacing = -8;
         }

         g.setClip(x + this.charSpacing, y + glyphTable[this.glyphIndex][5], glyphTable[this.glyphIndex][2], glyphTable[this.glyphIndex][3]);
         g.drawImage(this.fontImage, x + this.charSpacing - glyphTable[this.glyphIndex][0], y - glyphTable[this.glyphIndex][1] + glyphTable[this.glyphIndex][5], 0);
         if(c != 'a' && c != 'b' && c != 'c' && c != 'e' && c != 'f') {
            x = x + glyphTable[this.glyphIndex][2] + 1;
         }

         ++this.charIndex;
      }

   }

   /**
    * Returns the width drawString would advance: the glyph widths plus 1 each, with the overlay
    * characters a, b, c, e and f counting 0. Two 5-pixel glyphs measure 12.
    */
   public int measureText(String text) {
      int width = 0;
      this.charIndex = 0;

      while(this.charIndex < text.length()) {
         char c = text.charAt(this.charIndex);
         this.glyphIndex = 0;

         while(this.glyphIndex < this.glyphCount && glyphTable[this.glyphIndex][4] != c) {
            ++this.glyphIndex;
         }

         if(this.glyphIndex == this.glyphCount) {
            this.glyphIndex = this.glyphCount - 1;
         }

         this.charSpacing = 0;
         if(c != 'a' && c != 'b' && c != 'c' && c != 'e' && c != 'f') {
            width = width + this.charSpacing + glyphTable[this.glyphIndex][2] + 1;
         }

         ++this.charIndex;
      }

      return width;
   }

   /**
    * Clears held input so nothing stays pressed across a pause, then calls the midlet's pauseApp.
    */
   protected final void hideNotify() {
      this.actionPressed = 0;
      this.moveX = 0;
      this.moveY = 0;
      midlet.pauseApp();
   }

   /**
    * Clears held input again and asks for a redraw, because a non-play screen would otherwise stay
    * blank until the next flagged change.
    */
   protected final void showNotify() {
      this.actionPressed = 0;
      this.moveX = 0;
      this.moveY = 0;
      this.needsRepaint = 1;
   }

   /**
    * Loads clips from resources "/0.mmf" to "/7.mmf" in order. An IOException stops the loop and
    * leaves the remaining slots null.
    */
   protected void loadSounds() {
      this.soundClips = new AudioClip[8];
      int index = 0;

      try {
         while(index < 8) {
            this.soundClips[index] = new AudioClip(1, "/" + String.valueOf(index) + ".mmf");
            ++index;
         }
      } catch (IOException e) {
      }

   }

   /**
    * Stops all eight clips before playing the queued one, so at most one sound plays at a time,
    * and then clears the queue.
    */
   protected void playPendingSound() {
      for(int i = 0; i < 8; ++i) {
         this.soundClips[i].stop();
      }

      this.soundClips[this.pendingSound].play(1, 5);
      this.pendingSound = -1;
   }

   /**
    * Only the last sound queued in a frame plays: a hit (3) followed by a slot use (7) in the same
    * frame plays only 7.
    */
   protected void queueSound(byte sound) {
      this.pendingSound = sound;
   }
}
