/*
 * Runs a tile-map role-playing game on one full-screen canvas. The constructor starts a thread
 * whose run loop repaints about every 139 ms, and paint calls renderFrame, which dispatches on
 * screenState (splash, main menu, world, battle, trade) and then on each screen's subState.
 * keyPressed leaves one key code in pendingKey; the next screen drawn reads it and resets it to
 * 8888, the no-key value. All state lives in shared fields, including scratch counters such as
 * loopIndexA and tempValue that many methods overwrite. Maps, backdrops and images come from
 * packed resources, and progress is kept in one record store record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

  //-- Display resolution (set once in the constructor)
  public static int screenWidth;
  /**
   * The screen size is fixed at 128 by 128 in the constructor rather than read from the canvas,
   * and much layout elsewhere uses literal coordinates for that size, such as drawFrame's border
   * at 127.
   */
  public static int screenHeight;
  //-- View size in tiles / camera scroll limits
  public static int viewTilesX;
  /**
   * viewTilesX is screenWidth / 16 = 8 columns and viewTilesY is screenHeight / 8 - 3 = 13 rows,
   * because map tiles are 16 by 8 pixels; drawPlayerLayer draws two more columns and rows than
   * these counts.
   */
  public static int viewTilesY;
  /**
   * How many tiles the camera's top-left corner stays behind the player: enterMap sets cameraX =
   * playerX - stopDistanceX - 1, and updateCameraLock compares the player-to-camera distance with
   * these values to decide whether the camera follows a step.
   */
  public static int stopDistanceX;
  public static int stopDistanceY;
  //-- Main loop flag
  public static boolean running;
  //-- Shared loop counters and scratch values
  public int loopIndexA;
  /**
   * Scratch loop counters and temporaries shared by most methods. findOwnedItem, drawOutlinedText,
   * checkBattleEnd and others overwrite them, which is why some loops count with menuIndex,
   * slotIndex or auxIndex instead.
   */
  public int loopIndexB;
  public int menuIndex;
  public int tempValue;
  /**
   * Holds a byte count while loadMap reads event text, and in applyAttack marks that an item's
   * target had zero hp before the item was used.
   */
  public int scratchValue;
  /**
   * Bit 1 set means the camera is pinned horizontally and bit 2 vertically for the current step;
   * updateCameraLock recomputes it from facing, camera and player each time it is called.
   */
  public int cameraLockFlags;
  //-- Images
  public Image tileImage;
  /**
   * loadImages fills these from the /c.d pack by file name, except tileImage, which loadTileset
   * swaps per tile set, and logoImage, which drawLogo loads and drops.
   */
  public Image monsterImage;
  public Image roleImage;
  public Image tilesetImage;
  public Image logoImage;
  public Image mainImage;
  public Image headImage;
  public Image magicImage;
  //-- Global game state
  public int screenState;
  /**
   * Selects the step within the current screenState. Each screen's draw method switches on it, so
   * code that changes screenState also sets subState to pick the step the new screen starts at.
   */
  public int subState;
  /**
   * an event script is running
   */
  public boolean eventActive = false;
  /**
   * a message popup is shown
   */
  public boolean hasMessage = false;
  /**
   * last pressed key, 8888 when none
   */
  public int pendingKey = 0;
  /**
   * Screen ids used as case labels in renderFrame; the trade screen uses the literal 4 because it
   * has no constant.
   */
  public final byte STATE_SPLASH = 0;
  public final byte STATE_MENU = 1;
  public final byte STATE_WORLD = 2;
  public final byte STATE_BATTLE = 3;
  /**
   * Markup read by drawPagedText and drawTextBlock: a newline ends a line, and '&' is not drawn
   * but restarts the per-line character count, so a run with '&' every few characters can put more
   * than six characters on one line.
   */
  public String helpText = "\u6e38\u620f\u7b80\u4ecb\n\u6e38\u620f\u4e3a\u89d2\u8272\u626e\u6f14\u7c7b\u6e38\u620f\uff0c\u6e38\u620f\u4e2d\u6709\u7740\u4e30\u5bcc\u7684\u5267\u60c5\u548c\u5e9e\u5927\u7684\u5730\u56fe\u3002\n\u6218\u6597\u8bf4\u660e\n\u653b\u51fb\uff1a\u9009\u62e9\u9700\u8981\u653b\u51fb\u7684\u654c\u4eba\n\u9b54\u6cd5\uff1a\u4f7f\u7528\u5f53\u524d\u88c5\u5907\u7684\u9b54\u6cd5\u5bf9\u654c\u4eba\u8fdb\u884c\u653b\u51fb\n\u7269\u54c1\uff1a\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u7269\u54c1\n\u9003\u8dd1\uff1a\u9003\u79bb\u6218\u6597\n\u9053\u5177\u4ecb\u7ecd\n\u666e\u901a\u7269\u54c1\uff1a\u53ef\u76f4\u63a5\u4f7f\u7528\uff0c\u4e3b\u8981\u529f\u80fd\u7c7b\u522b\u5206\u4e3a\u6062\u590d\u4f53\u529b\u3001\u6cd5\u529b\u3001\u590d\u6d3b\u7b49\n\u6b66\u5668\uff1a\u88c5\u5907\u540e\u63d0\u5347\u653b\u51fb\u529b\uff0c\u4e0d\u540c\u7684\u6b66\u5668\u5c5e\u6027\u4e0d\u540c\uff0c\u5bf9\u4e0d\u540c\u5c5e\u6027\u7684\u602a\u7269\u9020\u6210\u7684\u4f24\u5bb3\u4e5f\u4e0d\u540c\uff0c\u627e\u5230\u602a\u7269\u7684\u5c5e\u6027\u5f31\u70b9\u53d1\u8d77\u653b\u51fb\u624d\u662f\u660e\u667a\u4e4b\u4e3e\n\u9632\u5177\uff1a\u88c5\u5907\u540e\u63d0\u5347\u9632\u5fa1\u529b\uff0c\u540c\u6837\u6709\u5c5e\u6027\u4e4b\u5206\uff0c\u6839\u636e\u602a\u7269\u7684\u653b\u51fb\u5c5e\u6027\u914d\u5907\u4e0d\u540c\u7684\u9632\u5177\u53ef\u5c06\u4f24\u5bb3\u503c\u964d\u81f3\u6700\u5c0f\n\u978b\u5b50\uff1a\u88c5\u5907\u540e\u63d0\u5347\u654f\u6377\n\u9b54\u6cd5\u4e66\uff1a\u88c5\u5907\u540e\u5728\u6218\u6597\u4e2d\u53ef\u4f7f\u7528\u9b54\u6cd5\uff0c\u6bcf\u6b21\u53ea\u80fd\u88c5\u5907\u4e00\u672c\uff0c\u9b54\u6cd5\u540c\u6837\u5177\u6709\u5404\u79cd\u5c5e\u6027\uff0c\u540c\u65f6\u8fd8\u5206\u4e3a\u5355\u4f53\u653b\u51fb\u548c\u5168\u4f53\u653b\u51fb\n\u5378\u8f7d\u88c5\u5907\uff1a\u7528\u4e8e\u5378\u8f7d\u5f53\u524d\u73a9\u5bb6\u8eab\u4e0a\u7684\u88c5\u5907\n\u7279\u6b8a\u7269\u54c1\uff1a\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528\u6216\u88c5\u5907\n\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u6309\u952e/&\u6570\u5b57\u952e2&/4/6/8\uff1a\n\u63a7\u5236\u4eba\u7269\u79fb\u52a8/\u63a7\u5236\u83dc\u5355\u9009\u9879\n\u5de6\u8f6f\u5065\uff1a\u786e\u5b9a/\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u5065\uff1a\u8fd4\u56de/\u6e38\u620f\u83dc\u5355\n\u6570\u5b57\u952e5\uff1a\u786e\u5b9a/&\u5bf9\u8bdd\n\u5ba2\u670d\u7535\u8bdd\uff1a\n13&500&000&000\n13&50&000&000&1\n010&-00&000&000\n\u5ba2\u670dE&-MA&IL\uff1a\nsup&port@&mail.exa&mple";
  /**
   * Shown from the main menu's fourth entry through drawPagedText, with the same '&' markup.
   */
  public String aboutText = "\u516c\u53f8\u540d\u79f0\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u516c\u53f8\u7f51\u5740\uff1a\nwww&.stu&dio.exa&mple\n\u5ba2\u670d\u7535\u8bdd\uff1a\n135&000&0000&0\n135&000&000&01\n010-&000&0000&0\n\u5ba2\u670dE&-MAI&L\uff1a\nsup&port@&mail.exa&mple\n\u7248\u672c\u53f7\uff1a&1.1.0";
  /**
   * Shown before a new game starts (main menu subState 10); closing it runs resetGameState and
   * enters map 1.
   */
  public String storyText = "\u5341\u4e00\u5e74\u524d\n\u201c\u7f57\u6770\uff0c\u4f60\u7684\u7236\u4eb2\u4e0d\u662f\u574f\u4eba\uff0c\u4ed6\u7ed9\u4e86\u6211\u7231\u60c5\uff0c\u7ed9\u4e86\u4f60\u751f\u547d\u2026\u201d\u8fd9\u662f\u6bcd\u4eb2\u7559\u4e0b\u7684\u6700\u540e\u7684\u8bdd\u3002\n\u4e4b\u540e\u5341\u5e74\n\u6df7\u8840\u7684\u6211\u906d\u53d7\u7740\u5438\u8840\u9b3c\u7684\u9119\u89c6\u548c\u4eba\u7c7b\u7684\u4e0d\u4fe1\u4efb\u5728\u8205\u7236\u6bcd\u5bb6\u957f\u5927\uff0c\u53ea\u6709\u4f0a\u83b1\u624e\u59d0\u59d0\u80fd\u7ed9\u4e88\u6211\u5173\u7231\uff0c\u5979\uff0c\u662f\u6211\u552f\u4e00\u7684\u4eb2\u4eba\u3002\n\u4e00\u5e74\u524d\n\u6211\u79bb\u5f00\u4e86\u8205\u7236\u6bcd\u5bb6\u6210\u4e3a\u8d4f\u91d1\u730e\u4eba\uff0c\u6211\u53ea\u5e0c\u671b\u5c06\u6765\u80fd\u7528\u80fd\u81ea\u5df1\u6323\u6765\u7684\u94b1\u8ba9\u4f0a\u83b1\u624e\u59d0\u59d0\u5e78\u798f\u3002";

  //-- Map / tile data
  public int currentMap;
  /**
   * battle backdrop size in tiles
   */
  public byte backdropWidth = 0;
  /**
   * A backdrop of backdropWidth columns by backdropHeight rows, read by loadBackdrop and drawn by
   * drawBackdrop as the battle background starting at y 27.
   */
  public byte backdropHeight = 0;
  /**
   * Indexed [column][row] like the map arrays; backdropTiles index tileImage, and a non-negative
   * backdropDecor entry indexes tilesetImage.
   */
  public byte[][] backdropTiles;
  public byte[][] backdropDecor;
  /**
   * current map width / height in tiles
   */
  public short mapWidth = 0;
  /**
   * loadMap reads both as signed bytes, so a map is at most 127 tiles on a side; isWalkable and
   * the draw loops check coordinates against these bounds before indexing the map arrays.
   */
  public short mapHeight = 0;
  /**
   * per-tile data [x][y]: ground tile, flags (1 = blocked, 2 = decor drawn over the player), decor tile
   */
  public byte[][] mapTiles = null;
  public byte[][] mapFlags = null;
  /**
   * A negative decor entry means no decor, and a negative ground tile is drawn as a black cell.
   */
  public byte[][] mapDecor = null;
  /**
   * enemy ids that can appear on the current map
   */
  public byte[] encounterPool = new byte[5];
  /**
   * Number of encounterPool entries holding a monster id (3 or more), counted by loadMap.
   */
  public byte poolEnemyCount;
  /**
   * encounter chance in 1/1000 per roll
   */
  public short encounterChance = 0;
  /**
   * How many leading encounterPool entries stepMove picks from; it is read from the map file
   * before the five pool ids.
   */
  public byte encounterPoolSize;
  /**
   * tiles per row in the tile image
   */
  public int tileCols;
  /**
   * Events of the current map, built by loadMap and dropped by clearMapData; activeEventIndex is
   * the one being run (-1 for none) and mapEventCount the array length.
   */
  public GameEvent[] mapEvents = null;
  public byte activeEventIndex = -1;
  public byte mapEventCount = 0;
  /**
   * monster sprite cells {drawX, drawY, clipX, clipY, clipW, clipH}
   */
  public byte[][] enemySpriteData = {new byte[0], new byte[0], new byte[0], {0, 0, 0, 0, 33, 27}, {-33, 0, 0, 0, 17, 27},
    {0, 0, 0, 0, 33, 27}, {-33, 0, 0, 0, 17, 27}, {-50, 0, 0, 0, 24, 27}, {-74, 0, 0, 0, 32, 27},
    {-106, 0, 0, 0, 34, 27}, {0, -27, 0, 0, 17, 35}, {-17, -31, 0, 0, 21, 31}, {-38, -27, 0, 0, 24, 35},
    {-62, -27, 0, 0, 29, 35}, {-91, -28, 0, 0, 30, 34}, {-122, -27, 0, 0, 18, 35}};
  /**
   * Per pose, drawUnit reads column 0 as the hero's width to center the target marker.
   */
  public byte[][] heroPoseInfo = {{19, 6}, {26, 7}, {19, 6}, {26, 7}};
  /**
   * hero sprite cells {drawX, drawY, clipX, clipY, clipW, clipH}; row 9 is the fallen pose
   */
  public byte[][] heroSprites = {{0, -16, 0, 0, 23, 26}, {-28, -43, 0, 0, 16, 21}, {-23, -16, 0, 0, 23, 27},
    {-46, -14, 0, 0, 25, 29}, {0, -42, 0, 0, 28, 22}, {-71, -14, 0, 0, 25, 29}, {0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {-113, -16, 0, 0, 14, 17}};
  //-- Player position / map movement
  public short playerX;
  /**
   * Tile coordinates of the player. stepOffsetX/Y are the pixel offset within a step, which
   * stepMove moves by 4 and 2 per frame and clears when the step completes.
   */
  public short playerY;
  public byte stepOffsetX;
  public byte stepOffsetY;
  /**
   * 1 = standing, 2 = walking
   */
  public byte moveState;
  /**
   * Direction 1 to 4 as stepMove uses it: 1 moves x-1, y+1 (down key), 2 moves x+1, y-1 (up), 3
   * moves x+1, y+1 (right), 4 moves x-1, y-1 (left). drawPlayerSprite uses facing - 1 as the
   * sprite column group.
   */
  public byte facing;
  /**
   * Frame within the current step, 0 to 3; stepMove reads new input only when it is 0.
   */
  public byte moveStep;
  //-- Game data
  public int[] expTable;
  /**
   * Play time saved before this session. saveGame writes now - playStartTime + savedPlayTime, and
   * loadGame restores that sum and restarts playStartTime.
   */
  public long savedPlayTime;
  public long playStartTime;
  public int gold;
  /**
   * 200 story flag bytes, cleared by resetGameState and saved whole by saveGame.
   */
  public byte[] flagBytes;
  /**
   * hero rows: 0 state 1 level 2 hp 3 mp 4 max hp 5 max mp 6 attack 7 defense 8 agility 9 magic,
   * 10-15 level-up gains for columns 4-9, 20-23 equipment ids
   */
  public short[][] heroStats;
  /**
   * Total experience per hero, compared with expTable by showBattleRewards and drawPartyMenu.
   */
  public int[] heroExp;
  public String[] heroNames;
  /**
   * item rows: 0 amount owned 1 value 2 element 3 price
   */
  public short[][] itemStats;
  /**
   * [id][0] is the display name and [id][1] the description or effect text shown in the shop and
   * on the item detail screen.
   */
  public String[][] itemNames;
  /**
   * enemy rows: 0 hp 1 attack 2 defense 3 agility 4 experience 5 gold 6 gold chance 7 drop item
   * 8 drop chance 9 damage factor 10 extra turn chance 11 element
   */
  public short[][] enemyStats;
  /**
   * Indexed by element code minus 1, as drawItemDetail reads itemStats[id][2] - 1.
   */
  public String[] elementNames;
  /**
   * Start time of the current frame, used by run to sleep at a fixed rate; frameDelay is the
   * computed sleep.
   */
  public long frameStartTime;
  public long frameDelay;
  /**
   * Holds the key taken from pendingKey while a message is shown, so the screen drawn under the
   * message sees no key; 8888 when none.
   */
  public int savedKey;
  public long logoStartTime;
  /**
   * 0 means the current logo image is not loaded yet, 1 means it is shown and being timed.
   */
  public byte logoPhase;
  public byte mainMenuCursor;
  public String[] mainMenuItems;
  public String menuText;
  public String[] shopMenuItems;
  /**
   * Item ids offered by the shop, read at listScroll + listCursor; a negative entry ends the list.
   */
  public short[] shopStock;
  /**
   * 0 while the trade list takes keys; above 0, the amount dialog of drawTradeCount is open with
   * this amount.
   */
  public int tradeCount;
  /**
   * pageIndex selects a starting page and pageAnim is the scroll offset in pixels for
   * drawPagedText; both return to 0 when the page closes.
   */
  public int pageIndex;
  public int pageAnim;
  /**
   * Party screen step: 0 stats, 1 item list, 2 item detail and use. The battle item menu uses 1
   * and 2 as well.
   */
  public byte itemSubState;
  /**
   * Frame count, 0 to 10, of the curtain that opens after a map load.
   */
  public byte transitionStep;
  /**
   * Indexed by currentMap - 1 in drawFrame style 0.
   */
  public String[] mapNames;
  /**
   * Cursor of the five-entry pause menu.
   */
  public byte menuCursor;
  public String[] pauseMenuItems;
  /**
   * camera position in tiles
   */
  public int cameraX;
  /**
   * Top-left tile of the view. It can be -1 when enterMap clamps near a map edge, or lower when a
   * small map is centered; the draw loops paint black for tiles outside the map.
   */
  public int cameraY;
  /**
   * Scratch tile and pixel cursors for the map and backdrop draw loops; drawPlayerSprite reuses
   * drawStartX/Y as drawMapTiles left them in the same frame.
   */
  public short tileCol;
  public short tileRow;
  public short drawX;
  public short drawY;
  /**
   * Column and row of a tile inside its source image, computed for each cell before it is drawn.
   */
  public int srcCol;
  public int srcRow;
  /**
   * Visible tile range of this frame, set by drawPlayerLayer: from the camera position to two
   * tiles past the view size.
   */
  public short viewStartX;
  public short viewStartY;
  public short viewEndX;
  public short viewEndY;
  /**
   * Pixel position of the first tile: -16 and -8 minus the step offset, unless the camera is
   * pinned on that axis.
   */
  public short drawStartX;
  public short drawStartY;
  /**
   * Hero shown on the party screen, or the hero choosing or taking an action in battle.
   */
  public short heroIndex;
  /**
   * 0 shows the stats page of drawPartyMenu, 1 the equipment page.
   */
  public byte statsView;
  /**
   * Toggles between 0 and 1 to bob cursor icons by two pixels; messageBlink does the same for the
   * message arrow.
   */
  public byte blinkPhase;
  public byte messageBlink;
  /**
   * The highlighted entry is listScroll + listCursor in the filtered list, and listCursor is its
   * row on screen.
   */
  public byte listScroll;
  public byte listCursor;
  /**
   * Item id picked in a list, or -1 after a refused choice.
   */
  public byte selectedItem;
  /**
   * Hero picked as the target of an item on the detail screen.
   */
  public int selectedHero;
  /**
   * selected equipment slot while unequipping (0 = none)
   */
  public byte equipMode;
  /**
   * steps since the last encounter
   */
  public byte encounterCounter;
  //-- Battle state
  /**
   * turn order: hero index 0-2 or 10 + enemy slot
   */
  public byte[] turnOrder;
  /**
   * per hero: [0] target, [1] action (-1 attack, item id or magic id)
   */
  public byte[][] battleTargets;
  /**
   * Number of valid turnOrder entries, set when sortTurnOrder builds the list.
   */
  public byte battleUnitCount;
  /**
   * Next turnOrder entry that drawTurnAnim plays; reaching battleUnitCount ends the round.
   */
  public byte actionIndex;
  /**
   * 1 while a flee attempt is still allowed this round. drawCommandMenu clears it on an attempt,
   * and drawTurnAnim and startBattle set it again.
   */
  public byte canFlee;
  /**
   * enemy slots: 0 enemy id 1 hp 2 attack 3 defense 4 agility
   */
  public short[][] battleSlots;
  /**
   * Screen spots as {x, y}: rows 0-2 for the heroes, rows 3-5 for enemy slots 0-2.
   */
  public short[][] battleSpots;
  /**
   * 1 = won, 2 = lost
   */
  public byte battleResult;
  /**
   * Slide-in frame, 0 to 6, of the battle intro. It stays at 6 for later rounds, so subState 0
   * goes straight to the next round.
   */
  public byte introFrame;
  /**
   * 10 + enemy slot for attacks and single-target spells; -1 while an all-enemy spell is being
   * confirmed, which is queued as 13 so drawTurnAnim reads slot 3 as all enemies.
   */
  public byte targetIndex;
  /**
   * 0 attack, 2 magic
   */
  public byte actionMode;
  /**
   * Frame counter of the current action in drawTurnAnim; applyAttack resets it to 0, and the
   * defeat animation ends at 4.
   */
  public byte animStep;
  /**
   * Result of the last damage or heal roll, shared between the frame that computes it and the
   * frames that draw and apply it; a revive in battle also reads it as the restored hp.
   */
  public int damageValue;
  /**
   * Hero an enemy is attacking, -1 for none; drawTurnAnim leaves that hero out of its general
   * drawing pass.
   */
  public byte targetHero;
  /**
   * 1 until an action has advanced actionIndex. applyAttack advances only while it is 1, so a
   * spell that hits several enemies advances once.
   */
  public byte advanceFlag;
  /**
   * Enemy slot counter for loops inside drawTurnAnim, kept apart from loopIndexA/B, which the
   * surrounding code is using.
   */
  public byte slotIndex;
  /**
   * 1 while the defeat animation of a fallen unit plays; drawTurnAnim then skips the action logic.
   */
  public byte defeatPhase;
  /**
   * Index into magicFrames last chosen by drawEffect.
   */
  public int effectFrame;
  /**
   * Cells {drawX, drawY, clipX, clipY, clipW, clipH} for spell frames, five per spell type,
   * relative to the effect position.
   */
  public short[][] magicFrames;
  /**
   * Shared by all random rolls; Math.abs(nextInt()) % n gives 0 to n-1.
   */
  public static Random random = new Random();
  /**
   * Counts 0 to 5, one step per battle frame.
   */
  public int animTick;
  public int auxIndex;
  public byte commandCursor;
  /**
   * Icon index for each battle command: attack, magic, item, flee.
   */
  public byte[] commandIcons;
  /**
   * Screen position of the player sprite; spriteSrcX is the x of its facing group in roleImage.
   */
  public int spriteX;
  public int spriteY;
  public int spriteSrcX;
  /**
   * 1 when enterMap is called for the map already loaded, so the second phase skips loadMap.
   */
  public byte mapUnchanged;
  /**
   * 0 before enterMap's first call, 1 between the loading screen and the actual load.
   */
  public short mapLoadPhase;
  /**
   * Last decoded cell (tile, flag, decor); a run-length repeat copies it into the following cells.
   */
  public byte[] tileBuffer;
  /**
   * Tile set now held in tileImage, -1 before any; loadTileset returns early when asked for the
   * same set.
   */
  public byte loadedTileset;
  /**
   * Pending message text. showMessage appends, so messages shown before the box closes join into
   * one.
   */
  public String messageText;
  /**
   * Number of message lines already read; drawMessage skips that many.
   */
  public int messageLine;
  /**
   * Column of headImage shown beside the message, 0 to 11, or -1 for none.
   */
  public int messagePortrait;
  /**
   * Characters per message line before drawTextBlock wraps.
   */
  public static int lineWidth = 7;

  /**
   * Fills the fixed tables: hero names, item names and stats, enemy stats and the experience
   * table. Ids not written keep null names and zero stats. run calls it once before the first
   * frame.
   */
  public final void initGameData() {
    heroNames[0] = "\u7f57\u6770";
    heroNames[1] = "\u6b27\u7075";
    heroNames[2] = "\u4e3d\u838e";
    // Item rows set column 1 (effect amount), 2 (element code) and 3 (price). Ids 0-9 are
    // consumables, and their column 1 is the hp, mp or stat gain that useItem applies.
    itemNames[0][0] = "\u8089\u5e72";
    itemNames[0][1] = "\u4f53\u529b+15";
    itemStats[0][1] = 15;
    itemStats[0][3] = 10;
    itemNames[1][0] = "\u8089\u6392";
    itemNames[1][1] = "\u4f53\u529b+40";
    itemStats[1][1] = 40;
    itemStats[1][3] = 20;
    itemNames[2][0] = "\u810a\u8089";
    itemNames[2][1] = "\u4f53\u529b+99";
    itemStats[2][1] = 99;
    itemStats[2][3] = 50;
    itemNames[3][0] = "\u661f\u5c18";
    itemNames[3][1] = "\u6cd5\u529b+10";
    itemStats[3][1] = 10;
    itemStats[3][3] = 20;
    itemNames[4][0] = "\u6708\u5c18";
    itemNames[4][1] = "\u6cd5\u529b+40";
    itemStats[4][1] = 40;
    itemStats[4][3] = 40;
    itemNames[5][0] = "\u51e4\u51f0\u86cb";
    itemNames[5][1] = "\u590d\u6d3b";
    itemStats[5][1] = 1;
    itemStats[5][3] = 35;
    itemNames[6][0] = "\u706b\u7130\u5408\u5242";
    itemNames[6][1] = "\u653b\u51fb\u529b+2";
    itemStats[6][1] = 2;
    itemStats[6][3] = 1500;
    itemNames[7][0] = "\u5bd2\u51b0\u5408\u5242";
    itemNames[7][1] = "\u9632\u5fa1\u529b+2";
    itemStats[7][1] = 2;
    itemStats[7][3] = 1300;
    itemNames[8][0] = "\u66b4\u98ce\u5408\u5242";
    itemNames[8][1] = "\u654f\u6377+2";
    itemStats[8][1] = 2;
    itemStats[8][3] = 500;
    itemNames[9][0] = "\u6c34\u6676\u5408\u5242";
    itemNames[9][1] = "\u9b54\u6cd5+2";
    itemStats[9][1] = 2;
    itemStats[9][3] = 1400;
    // Ids 10-19 are weapons, 20-29 armor and 30-39 boots; applyEquipStats adds column 1 times 10
    // to attack, defense or agility.
    itemNames[10][0] = "\u94dc\u5251";
    itemNames[10][1] = "\u653b\u51fb\u529b2";
    itemStats[10][1] = 2;
    itemStats[10][2] = 2;
    itemStats[10][3] = 25;
    itemNames[11][0] = "\u6c34\u6676\u5251";
    itemNames[11][1] = "\u653b\u51fb\u529b5";
    itemStats[11][1] = 5;
    itemStats[11][2] = 2;
    itemStats[11][3] = 155;
    itemNames[13][0] = "\u5bd2\u51b0\u5251";
    itemNames[13][1] = "\u653b\u51fb\u529b8";
    itemStats[13][1] = 8;
    itemStats[13][2] = 5;
    itemStats[13][3] = 555;
    itemNames[14][0] = "\u706b\u9f99\u5251";
    itemNames[14][1] = "\u653b\u51fb\u529b8";
    itemStats[14][1] = 8;
    itemStats[14][2] = 4;
    itemStats[14][3] = 555;
    itemNames[15][0] = "\u66b4\u98ce\u5251";
    itemNames[15][1] = "\u653b\u51fb\u529b8";
    itemStats[15][1] = 8;
    itemStats[15][2] = 3;
    itemStats[15][3] = 555;
    itemNames[16][0] = "\u82f1\u96c4\u5251";
    itemNames[16][1] = "\u653b\u51fb\u529b12";
    itemStats[16][1] = 12;
    itemStats[16][2] = 2;
    itemStats[16][3] = 5000;
    itemNames[19][0] = "\u55dc\u8840\u5251";
    itemNames[19][1] = "\u653b\u51fb\u529b10";
    itemStats[19][1] = 10;
    itemStats[19][2] = 1;
    itemStats[19][3] = 7000;
    itemNames[20][0] = "\u52c7\u58eb\u94e0\u7532";
    itemNames[20][1] = "\u9632\u5fa1\u529b4";
    itemStats[20][1] = 4;
    itemStats[20][2] = 2;
    itemStats[20][3] = 35;
    itemNames[23][0] = "\u706b\u9f99\u94e0\u7532";
    itemNames[23][1] = "\u9632\u5fa1\u529b10";
    itemStats[23][1] = 10;
    itemStats[23][2] = 4;
    itemStats[23][3] = 165;
    itemNames[24][0] = "\u5bd2\u51b0\u94e0\u7532";
    itemNames[24][1] = "\u9632\u5fa1\u529b10";
    itemStats[24][1] = 10;
    itemStats[24][2] = 5;
    itemStats[24][3] = 600;
    itemNames[25][0] = "\u66b4\u98ce\u94e0\u7532";
    itemNames[25][1] = "\u9632\u5fa1\u529b10";
    itemStats[25][1] = 10;
    itemStats[25][2] = 3;
    itemStats[25][3] = 600;
    itemNames[26][0] = "\u82f1\u96c4\u94e0\u7532";
    itemNames[26][1] = "\u9632\u5fa1\u529b18";
    itemStats[26][1] = 18;
    itemStats[26][2] = 2;
    itemStats[26][3] = 600;
    itemNames[29][0] = "\u5929\u4f7f\u94e0\u7532";
    itemNames[29][1] = "\u9632\u5fa1\u529b15";
    itemStats[29][1] = 15;
    itemStats[29][2] = 1;
    itemStats[29][3] = 600;
    itemNames[30][0] = "\u52c7\u58eb\u4e4b\u9774";
    itemNames[30][1] = "\u654f\u63773";
    itemStats[30][1] = 3;
    itemStats[30][2] = 2;
    itemStats[30][3] = 25;
    itemNames[36][0] = "\u82f1\u96c4\u4e4b\u9774";
    itemNames[36][1] = "\u654f\u63778";
    itemStats[36][1] = 8;
    itemStats[36][2] = 2;
    itemStats[36][3] = 250;
    itemNames[39][0] = "\u5929\u4f7f\u4e4b\u9774";
    itemNames[39][1] = "\u654f\u637716";
    itemStats[39][1] = 16;
    itemStats[39][2] = 2;
    itemStats[39][3] = 1500;
    // Id 40 is a magic book: column 1 is spell power for computeMagicDamage, column 2 its element,
    // and column 3 is the mp cost that drawCommandMenu checks and applyAttack subtracts. Its id is
    // even, so it targets one enemy.
    itemNames[40][0] = "\u706b\u7130\u672f";
    itemNames[40][1] = "\u706b\u7130\u653b\u51fb\u654c\u4eba";
    itemStats[40][1] = 12;
    itemStats[40][2] = 3;
    itemStats[40][3] = 5;
    // Id 46 is the unequip entry; ids 47 and up are special items that drawItemMenu refuses to
    // use.
    itemNames[46][0] = "\u5378\u8f7d\u88c5\u5907";
    itemNames[46][1] = itemNames[46][0];
    itemNames[47][0] = "\u706b\u7cfb\u9b54\u6cd5\u7403";
    itemNames[47][1] = "\u63d0\u53d6\u9b54\u6cd5\u529b\u91cf";
    itemNames[48][0] = "\u795e\u9524";
    itemNames[48][1] = "\u53ef\u51fb\u788e\u9b54\u6cd5\u5c4f\u969c";
    // Enemy rows start at id 3 because battle slots treat an id below 3 as empty. Columns follow
    // the enemyStats layout, with the chances in per mille for rollChance.
    enemyStats[3][0] = 3;
    enemyStats[3][1] = 3;
    enemyStats[3][2] = 0;
    enemyStats[3][3] = 0;
    enemyStats[3][4] = 1;
    enemyStats[3][5] = 2;
    enemyStats[3][6] = 600;
    enemyStats[3][7] = 3;
    enemyStats[3][8] = 300;
    enemyStats[3][9] = 1;
    enemyStats[3][10] = 0;
    enemyStats[3][11] = 2;
    enemyStats[4][0] = 3;
    enemyStats[4][1] = 3;
    enemyStats[4][2] = 0;
    enemyStats[4][3] = 0;
    enemyStats[4][4] = 1;
    enemyStats[4][5] = 2;
    enemyStats[4][6] = 600;
    enemyStats[4][7] = 3;
    enemyStats[4][8] = 300;
    enemyStats[4][9] = 1;
    enemyStats[4][10] = 0;
    enemyStats[4][11] = 2;
    enemyStats[5][0] = 8;
    enemyStats[5][1] = 5;
    enemyStats[5][2] = 4;
    enemyStats[5][3] = 4;
    enemyStats[5][4] = 3;
    enemyStats[5][5] = 2;
    enemyStats[5][6] = 600;
    enemyStats[5][7] = 1;
    enemyStats[5][8] = 500;
    enemyStats[5][9] = 2;
    enemyStats[5][10] = 0;
    enemyStats[5][11] = 3;
    enemyStats[6][0] = 6;
    enemyStats[6][1] = 4;
    enemyStats[6][2] = 4;
    enemyStats[6][3] = 7;
    enemyStats[6][4] = 3;
    enemyStats[6][5] = 2;
    enemyStats[6][6] = 600;
    enemyStats[6][7] = 3;
    enemyStats[6][8] = 300;
    enemyStats[6][9] = 2;
    enemyStats[6][10] = 0;
    enemyStats[6][11] = 3;
    enemyStats[7][0] = 18;
    enemyStats[7][1] = 9;
    enemyStats[7][2] = 6;
    enemyStats[7][3] = 7;
    enemyStats[7][4] = 4;
    enemyStats[7][5] = 2;
    enemyStats[7][6] = 600;
    enemyStats[7][7] = 3;
    enemyStats[7][8] = 300;
    enemyStats[7][9] = 3;
    enemyStats[7][10] = 0;
    enemyStats[7][11] = 2;
    enemyStats[8][0] = 25;
    enemyStats[8][1] = 10;
    enemyStats[8][2] = 8;
    enemyStats[8][3] = 11;
    enemyStats[8][4] = 5;
    enemyStats[8][5] = 2;
    enemyStats[8][6] = 600;
    enemyStats[8][7] = 3;
    enemyStats[8][8] = 300;
    enemyStats[8][9] = 3;
    enemyStats[8][10] = 0;
    enemyStats[8][11] = 3;
    enemyStats[9][0] = 49;
    enemyStats[9][1] = 16;
    enemyStats[9][2] = 10;
    enemyStats[9][3] = 16;
    enemyStats[9][4] = 6;
    enemyStats[9][5] = 3;
    enemyStats[9][6] = 450;
    enemyStats[9][7] = 1;
    enemyStats[9][8] = 250;
    enemyStats[9][9] = 4;
    enemyStats[9][10] = 0;
    enemyStats[9][11] = 4;
    enemyStats[10][0] = 70;
    enemyStats[10][1] = 17;
    enemyStats[10][2] = 8;
    enemyStats[10][3] = 22;
    enemyStats[10][4] = 20;
    enemyStats[10][5] = 3;
    enemyStats[10][6] = 500;
    enemyStats[10][7] = 4;
    enemyStats[10][8] = 500;
    enemyStats[10][9] = 4;
    enemyStats[10][10] = 0;
    enemyStats[10][11] = 4;
    enemyStats[11][0] = 78;
    enemyStats[11][1] = 23;
    enemyStats[11][2] = 14;
    enemyStats[11][3] = 26;
    enemyStats[11][4] = 7;
    enemyStats[11][5] = 3;
    enemyStats[11][6] = 450;
    enemyStats[11][7] = 1;
    enemyStats[11][8] = 250;
    enemyStats[11][9] = 4;
    enemyStats[11][10] = 0;
    enemyStats[11][11] = 3;
    enemyStats[12][0] = 85;
    enemyStats[12][1] = 24;
    enemyStats[12][2] = 12;
    enemyStats[12][3] = 34;
    enemyStats[12][4] = 7;
    enemyStats[12][5] = 3;
    enemyStats[12][6] = 450;
    enemyStats[12][7] = 4;
    enemyStats[12][8] = 250;
    enemyStats[12][9] = 4;
    enemyStats[12][10] = 0;
    enemyStats[12][11] = 5;
    enemyStats[13][0] = 105;
    enemyStats[13][1] = 29;
    enemyStats[13][2] = 16;
    enemyStats[13][3] = 36;
    enemyStats[13][4] = 8;
    enemyStats[13][5] = 3;
    enemyStats[13][6] = 450;
    enemyStats[13][7] = 5;
    enemyStats[13][8] = 250;
    enemyStats[13][9] = 4;
    enemyStats[13][10] = 0;
    enemyStats[13][11] = 3;
    enemyStats[14][0] = 114;
    enemyStats[14][1] = 30;
    enemyStats[14][2] = 16;
    enemyStats[14][3] = 45;
    enemyStats[14][4] = 30;
    enemyStats[14][5] = 4;
    enemyStats[14][6] = 350;
    enemyStats[14][7] = 5;
    enemyStats[14][8] = 350;
    enemyStats[14][9] = 4;
    enemyStats[14][10] = 0;
    enemyStats[14][11] = 4;
    // Id 15 has 9999 hp and a gold and drop chance of 0, so rollChance never pays out for it.
    enemyStats[15][0] = 9999;
    enemyStats[15][1] = 34;
    enemyStats[15][2] = 22;
    enemyStats[15][3] = 55;
    enemyStats[15][4] = 100;
    enemyStats[15][5] = 1;
    enemyStats[15][6] = 0;
    enemyStats[15][7] = 4;
    enemyStats[15][8] = 0;
    enemyStats[15][9] = 5;
    enemyStats[15][10] = 0;
    enemyStats[15][11] = 5;
    // expTable[i] is the total experience a hero at level i + 1 needs to rise. Each step grows by
    // a fifth in integer math: 16, then 16 + 19 = 35, then 35 + 22 = 57.
    expTable[0] = 16;
    tempValue = expTable[0];
    loopIndexA = 1;
    while (loopIndexA < 50) {
      // tempValue * 2 / 10 truncates, so 16 grows by 3 to 19, 19 by 3 to 22, and 22 by 4 to 26.
      tempValue += tempValue * 2 / 10;
      expTable[loopIndexA] = expTable[loopIndexA - 1] + tempValue;
      loopIndexA++;
    }
  }

  /**
   * Sets up a new game: hero 0 joins at level 1 while heroes 1 and 2 stay out of the party (state
   * 0), experience, gold and flags go to zero, and the starting items are granted. The play-time
   * clock restarts.
   */
  public final void resetGameState() {
    heroStats[0][0] = 1;
    heroStats[0][1] = 1;
    heroStats[0][2] = 10;
    heroStats[0][3] = 40;
    heroStats[0][4] = 10;
    heroStats[0][5] = 40;
    // Attack, defense, agility and magic are stored times 10, so 30 shows as 3 on the party
    // screen; columns 10-15 are the gains added to columns 4-9 at each level-up.
    heroStats[0][6] = 30;
    heroStats[0][7] = 30;
    heroStats[0][8] = 20;
    heroStats[0][9] = 10;
    heroStats[0][10] = 6;
    heroStats[0][11] = 2;
    heroStats[0][12] = 12;
    heroStats[0][13] = 10;
    heroStats[0][14] = 7;
    heroStats[0][15] = 3;
    heroStats[0][16] = 0;
    heroStats[0][17] = 0;
    heroStats[0][18] = 0;
    heroStats[0][19] = 0;
    // Columns 20-23 are the equipment slots, and 0 means empty.
    heroStats[0][20] = 0;
    heroStats[0][21] = 0;
    heroStats[0][22] = 0;
    heroStats[0][23] = 0;
    heroStats[0][24] = 0;
    heroStats[0][25] = 0;
    heroStats[0][26] = 6;
    heroStats[0][27] = 10;
    heroStats[0][28] = 18;
    heroStats[0][29] = 25;
    heroStats[0][30] = 40;
    heroStats[0][31] = 60;
    heroStats[1][0] = 0;
    heroStats[1][1] = 1;
    heroStats[1][2] = 8;
    heroStats[1][3] = 6;
    heroStats[1][4] = 8;
    heroStats[1][5] = 6;
    heroStats[1][6] = 20;
    heroStats[1][7] = 10;
    heroStats[1][8] = 20;
    heroStats[1][9] = 35;
    heroStats[1][10] = 4;
    heroStats[1][11] = 4;
    heroStats[1][12] = 5;
    heroStats[1][13] = 6;
    heroStats[1][14] = 7;
    heroStats[1][15] = 22;
    heroStats[1][16] = 0;
    heroStats[1][17] = 0;
    heroStats[1][18] = 0;
    heroStats[1][19] = 0;
    heroStats[1][20] = 0;
    heroStats[1][21] = 0;
    heroStats[1][22] = 0;
    heroStats[1][23] = 0;
    heroStats[1][24] = 0;
    heroStats[1][25] = 0;
    heroStats[1][26] = 6;
    heroStats[1][27] = 10;
    heroStats[1][28] = 18;
    heroStats[1][29] = 25;
    heroStats[1][30] = 40;
    heroStats[1][31] = 60;
    heroStats[2][0] = 0;
    heroStats[2][1] = 1;
    heroStats[2][2] = 9;
    heroStats[2][3] = 5;
    heroStats[2][4] = 9;
    heroStats[2][5] = 5;
    heroStats[2][6] = 20;
    heroStats[2][7] = 20;
    heroStats[2][8] = 20;
    heroStats[2][9] = 20;
    heroStats[2][10] = 5;
    heroStats[2][11] = 3;
    heroStats[2][12] = 6;
    heroStats[2][13] = 7;
    heroStats[2][14] = 10;
    heroStats[2][15] = 12;
    heroStats[2][16] = 0;
    heroStats[2][17] = 0;
    heroStats[2][18] = 0;
    heroStats[2][19] = 0;
    heroStats[2][20] = 0;
    heroStats[2][21] = 0;
    heroStats[2][22] = 0;
    heroStats[2][23] = 0;
    heroStats[2][24] = 0;
    heroStats[2][25] = 0;
    heroStats[2][26] = 6;
    heroStats[2][27] = 10;
    heroStats[2][28] = 18;
    heroStats[2][29] = 25;
    heroStats[2][30] = 40;
    heroStats[2][31] = 60;
    heroExp[0] = 0;
    heroExp[1] = 0;
    heroExp[2] = 0;
    savedPlayTime = 0L;
    playStartTime = System.currentTimeMillis();
    gold = 0;
    loopIndexA = 0;
    // Clears every owned count; the item values and prices set by initGameData stay.
    while (loopIndexA < itemStats.length) {
      itemStats[loopIndexA][0] = 0;
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 200) {
      flagBytes[loopIndexA] = 0;
      loopIndexA++;
    }
    // Item 46 needs a count of 1 to appear in item lists, since findOwnedItem lists only counts
    // above 0; its number is never drawn.
    itemStats[46][0] = 1;
    itemStats[0][0] = 15;
    itemStats[5][0] = 5;
    itemStats[40][0] = 0;
  }

  /**
   * Allocates the tables and sets the default menus, labels, battle layout and screen geometry,
   * then starts the game thread; initGameData runs later on that thread.
   */
  public GameCanvas() {
    short[][] startSprites = {
      {2, -29, 2, -29, 16, 24}, {-13, -28, 3, -28, 16, 26}, {-30, -29, 2, -29, 16, 20},
      new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]
    };
    playerX = 0;
    playerY = 0;
    stepOffsetX = 0;
    stepOffsetY = 0;
    moveState = 1;
    facing = 4;
    moveStep = 0;
    expTable = new int[50];
    savedPlayTime = 0L;
    playStartTime = 0L;
    gold = 0;
    flagBytes = new byte[200];
    heroStats = new short[3][32];
    heroExp = new int[3];
    heroNames = new String[3];
    itemStats = new short[51][5];
    itemNames = new String[51][2];
    enemyStats = new short[21][12];
    elementNames = new String[]{"\u5168\u5c5e\u6027", "\u65e0\u5c5e\u6027", "\u98ce\u5c5e\u6027", "\u706b\u5c5e\u6027",
      "\u51b0\u5c5e\u6027"};
    frameDelay = 0L;
    logoPhase = 0;
    mainMenuCursor = 0;
    mainMenuItems = new String[]{"\u65b0\u7684\u5192\u9669", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
      "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    shopMenuItems = new String[]{"\u8d2d\u4e70", "\u5356\u51fa", "\u79bb\u5f00"};
    pageIndex = 0;
    pageAnim = 0;
    transitionStep = 0;
    mapNames = new String[]{"\u55dc\u8840\u68ee\u6797", "\u5e73\u9759\u6cbc\u6cfd", "\u5e84\u56ed",
      "\u9634\u68ee\u5bc6\u6d1e", "\u65e0\u5c3d\u8352\u6f20", "\u8ff7\u96fe\u4e4b\u57ce",
      "\u8ff7\u96fe\u4e4b\u58541", "\u8ff7\u96fe\u4e4b\u58542", "\u9053\u6797\u683c\u9547",
      "\u8ff7\u96fe\u4e4b\u58543", "\u5730\u4e0b\u5bc6\u9053", "\u7194\u5ca9\u5730\u72f1"};
    menuCursor = 0;
    pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6",
      "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    cameraX = 0;
    cameraY = 0;
    drawX = 0;
    drawY = 0;
    heroIndex = 0;
    statsView = 0;
    blinkPhase = 0;
    messageBlink = 0;
    listScroll = 0;
    listCursor = 0;
    selectedItem = 0;
    selectedHero = 0;
    equipMode = 0;
    encounterCounter = 0;
    turnOrder = new byte[6];
    battleTargets = new byte[3][2];
    battleUnitCount = 0;
    actionIndex = 0;
    canFlee = 1;
    battleSlots = new short[4][6];
    // Spots for heroes 0-2, then for enemy slots 0-2, in pixels.
    battleSpots = new short[][]{{41, 85}, {66, 85}, {85, 82}, {7, 45}, {41, 37}, {79, 39}};
    battleResult = 0;
    targetIndex = 0;
    actionMode = 0;
    targetHero = -1;
    advanceFlag = 1;
    defeatPhase = 0;
    magicFrames = new short[][]{{-44, -44, 0, 0, 22, 20}, {-44, -43, 0, 0, 22, 21}, {-44, -42, 0, 0, 22, 22},
      {-44, -43, 0, 0, 22, 21}, {-44, -44, 0, 0, 22, 20}};
    animTick = 0;
    commandCursor = 0;
    // Icons for attack, magic, item and flee, as drawIcon indexes.
    commandIcons = new byte[]{7, 0, 6, 11};
    mapUnchanged = 0;
    mapLoadPhase = 0;
    tileBuffer = new byte[3];
    loadedTileset = -1;
    messageText = "";
    running = true;
    // 8888 is the no-key value that every screen checks and writes back after consuming a key.
    pendingKey = 8888;
    mapWidth = 0;
    mapHeight = 0;
    currentMap = -1;
    playerX = 3;
    playerY = 3;
    stepOffsetX = 0;
    stepOffsetY = 0;
    moveState = 1;
    moveStep = 0;
    screenHeight = 128;
    screenWidth = 128;
    viewTilesY = screenHeight / 8 - 3;
    viewTilesX = screenWidth / 16;
    stopDistanceX = 4;
    stopDistanceY = 9;
    // Starting the thread last lets run see every field set above.
    new Thread(this).start();
  }

  public final void paint(Graphics graphics) {
    renderFrame(graphics);
  }

  /**
   * Game loop on its own thread: it initializes the tables, repaints until running turns false,
   * and then asks the midlet to destroy itself.
   */
  public final void run() {
    initGameData();
    screenState = STATE_SPLASH;
    subState = 0;
    while (running) {
      // Any exception from a frame is swallowed, and the loop goes on with the next frame.
      try {
        repaint();
        serviceRepaints();
        // Aims at 139 ms per frame. If 40 ms passed since the last frame start, it sleeps 99 ms;
        // at 150 ms the difference is -11, so it sleeps the minimum of 20 ms. The first frame sees
        // frameStartTime 0 and also sleeps 20 ms.
        frameDelay = 139L - (System.currentTimeMillis() - frameStartTime);
        if (frameDelay <= 0L) {
          frameDelay = 20L;
        }
        Thread.sleep(frameDelay);
        frameStartTime = System.currentTimeMillis();
      } catch (Exception e) {
      }
    }
    // destroyApp runs only when the midlet instance is set.
    if (GameMidlet.instance != null) {
      GameMidlet.instance.destroyApp(true);
    }
  }

  /**
   * Draws one frame: the current screen, then the running event, then the message box on top, so
   * the message covers both.
   */
  private void renderFrame(Graphics graphics) {
    setFont(graphics);
    // While a message is open, the key is hidden from the screen and the event (both see 8888) and
    // restored just before updateDialog, so the key scrolls or closes the message and nothing
    // underneath reacts.
    if (hasMessage) {
      // keys go to the message popup while it is shown
      savedKey = pendingKey;
      pendingKey = 8888;
    }
    switch (screenState) {
      case STATE_SPLASH:
        drawLogo(graphics);
        break;
      case STATE_MENU:
        drawMainMenu(graphics);
        break;
      case STATE_WORLD:
        drawGameScreen(graphics);
        break;
      case STATE_BATTLE:
        drawBattle(graphics);
        break;
      case 4:
        drawTrade(graphics);
        break;
      default:
        break;
    }
    // An active event draws and advances in the same pass, after the screen.
    if (eventActive) {
      mapEvents[activeEventIndex].update(this, graphics);
    }
    if (hasMessage) {
      if (savedKey != 8888) {
        pendingKey = savedKey;
      }
      updateDialog();
      drawMessage(graphics);
      // savedKey is cleared so a key is handed to the message only once.
      savedKey = 8888;
    }
  }

  /**
   * Splash sequence on subState: 0 and 1 show /logo1.png and /logo2.png, 2 draws the loading text,
   * 3 loads the images, and 4 shows the title picture until a key is pressed.
   */
  private void drawLogo(Graphics graphics) {
    switch (subState) {
      case 0:
      case 1:
        try {
          // logoPhase makes each logo load once; it goes back to 0 when the next logo is due.
          if (logoPhase == 0) {
            logoImage = Image.createImage("/logo" + (subState + 1) + ".png");
            logoStartTime = System.currentTimeMillis();
            logoPhase = 1;
          }
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
          // A logo advances after 1000 ms or at any key, and the key is consumed so it does not
          // skip the next logo too.
          if (1000L - (System.currentTimeMillis() - logoStartTime) <= 0L || pendingKey != 8888) {
            subState++;
            logoPhase = 0;
            pendingKey = 8888;
          }
        } catch (Exception e) {
        }
        break;
      case 2:
        // Cases 2 and 3 increment subState first, so each runs once: the loading text is painted
        // in this frame, and the slow image load happens in the next.
        subState++;
        try {
          logoImage = null;
          System.gc();
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(16777215);
          graphics.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
        break;
      case 3:
        subState++;
        try {
          loadImages();
          pendingKey = 8888;
        } catch (Exception e) {
        }
        break;
      case 4:
        graphics.setColor(15981476);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(14861710);
        graphics.drawRect(8, 3, 110, 123);
        graphics.drawRect(9, 4, 108, 121);
        graphics.drawRect(10, 5, 106, 119);
        graphics.drawImage(mainImage, 23, 19, Graphics.TOP | Graphics.LEFT);
        // Any key opens the main menu with the cursor on the first entry.
        if (pendingKey != 8888) {
          screenState = STATE_MENU;
          subState = 0;
          mainMenuCursor = 0;
          pendingKey = 8888;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Drops any pending key when the canvas is hidden, so a press made before hiding is not acted on
   * after the canvas returns.
   */
  public final void hideNotify() {
    pendingKey = 8888;
  }

  /**
   * Main menu. subState 0 draws five entries and takes keys; confirming sets subState to cursor +
   * 1, whose cases start a new game through the story page (10), load a save, show the help or
   * about page, or end the run loop.
   */
  private void drawMainMenu(Graphics graphics) {
    switch (subState) {
      case 0:
        graphics.setColor(15981476);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(14861710);
        graphics.drawRect(8, 3, 110, 123);
        graphics.drawRect(9, 4, 108, 121);
        graphics.drawRect(10, 5, 106, 119);
        menuIndex = 0;
        // Counts with menuIndex because drawOutlinedText overwrites loopIndexA and loopIndexB.
        while (menuIndex < 5) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(14801087);
          menuText = mainMenuItems[menuIndex];
          if (mainMenuCursor == menuIndex) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawOutlinedText(graphics, menuText, screenWidth >> 1, 12 + menuIndex * 22, 16772042, 6969153);
          } else {
            drawOutlinedText(graphics, menuText, screenWidth >> 1, 12 + menuIndex * 22, 13415306, 6969153);
          }
          menuIndex++;
        }
        switch (pendingKey) {
          case -6:
          case KEY_NUM5:
            // Cursor 0 leads to subState 1 (new game), 1 to 2 (load), 2 to 3 (help), 3 to 4
            // (about) and 4 to 5 (exit).
            subState = mainMenuCursor + 1;
            pendingKey = 8888;
            break;
          case -2:
            // Down wraps from the last entry (4) to the first, and up wraps the other way.
            if (mainMenuCursor < 4) {
              mainMenuCursor++;
            } else {
              mainMenuCursor = 0;
            }
            pendingKey = 8888;
            break;
          case -1:
            if (mainMenuCursor > 0) {
              mainMenuCursor--;
            } else {
              mainMenuCursor = 4;
            }
            pendingKey = 8888;
            break;
          default:
            break;
        }
        return;
      case 1:
        subState = 10;
        return;
      case 2:
        // loadGame returns 0 when no save exists, so the menu comes back; otherwise it has already
        // called enterMap, which switches screenState to the world.
        if (loadGame() == 0) {
          subState = 0;
          return;
        }
        break;
      case 3:
        if (drawPagedText(graphics, helpText, "\u6e38\u620f\u5e2e\u52a9") != 0) {
          subState = 0;
          return;
        }
        break;
      case 4:
        if (drawPagedText(graphics, aboutText, "\u5173\u4e8e\u6e38\u620f") != 0) {
          subState = 0;
          return;
        }
        break;
      case 5:
        // Ends run's loop, which then destroys the midlet.
        running = false;
        return;
      case 6:
        return;
      case 10:
        if (drawPagedText(graphics, storyText, "\u5438\u8840\u730e\u4eba") != 0) {
          // With currentMap -1 and mapLoadPhase 0, enterMap treats map 1 as new and starts with
          // its loading-screen phase.
          resetGameState();
          playerX = 2;
          playerY = 10;
          currentMap = -1;
          mapLoadPhase = 0;
          enterMap(1);
          facing = 4;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Shop screen (screenState 4). subState 0 offers buy, sell and leave; 1 and 4 run drawShop, and
   * 2 and 5 run drawInventory. Leaving or -7 returns to the world with the list state reset.
   */
  public final void drawTrade(Graphics graphics) {
    switch (subState) {
      case 0: {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 3, 0, 0);
        drawOutlinedText(graphics, "\u7269\u54c1\u4ea4\u6613", screenWidth >> 1, 6, 16771438, 0);
        // Rows are 19 pixels apart starting at y 47, and the blinking cursor icon sits left of the
        // highlighted row.
        short rowY = 47;
        loopIndexA = 0;
        while (loopIndexA < 3) {
          if (loopIndexA == listCursor) {
            drawIcon(graphics, 26 - 2 * blinkPhase, rowY, 6);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            blinkPhase = (byte) ((blinkPhase + 1) % 2);
          }
          graphics.setColor(15195071);
          graphics.drawString(shopMenuItems[loopIndexA], 48, rowY, Graphics.TOP | Graphics.LEFT);
          loopIndexA++;
          rowY += 19;
        }
        switch (pendingKey) {
          case -7:
            tradeCount = 0;
            listScroll = 0;
            listCursor = 0;
            screenState = STATE_WORLD;
            subState = 0;
            break;
          case -6:
          case KEY_NUM5:
            // Entry 0 leads to subState 1 (buy) and 1 to subState 2 (sell); entry 2 gives 3, which
            // is turned straight into a return to the world.
            subState = listCursor + 1;
            tradeCount = 0;
            listScroll = 0;
            listCursor = 0;
            if (subState == 3) {
              screenState = STATE_WORLD;
              subState = 0;
            }
            break;
          case -2:
            if (listCursor < 2) {
              listCursor++;
            }
            break;
          case -1:
            if (listCursor > 0) {
              listCursor--;
            }
            break;
          default:
            break;
        }
        // Every key is consumed here, including keys no case handles.
        pendingKey = 8888;
        return;
      }
      case 1:
      case 4:
        drawShop(graphics);
        return;
      case 2:
      case 5:
        drawInventory(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Sell list: shows owned items with ids 0 to 39 (consumables and gear, not books or special
   * items) three rows at a time, with the sale price of the highlighted one. Confirming opens
   * drawTradeCount in sell mode.
   */
  public final void drawInventory(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(5130823);
    graphics.fillRect(13, 140, 150, 45);
    drawFrame(graphics, 3, 0, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(14138404);
    graphics.drawString("\u6301\u6709\u7269\u54c1", screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(16777215);
    drawOutlinedText(graphics, gold + "\u91d1\u5e01", screenWidth >> 1, 28, 16771438, 0);
    short rowY = 48;
    loopIndexA = 0;
    while (loopIndexA < 3) {
      // The first position past the last owned item stops the loop, so short lists draw fewer
      // rows.
      tempValue = findOwnedItem(listScroll + loopIndexA, 0, 39);
      if (tempValue < 0) {
        break;
      }
      graphics.setColor(15195071);
      if (loopIndexA == listCursor) {
        drawIcon(graphics, 3 - 2 * blinkPhase, rowY, 6);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        blinkPhase = (byte) ((blinkPhase + 1) % 2);
        // The sale price is half the buy price rounded up, (price + 1) >> 1, so price 25 sells for
        // 13 and price 10 for 5.
        graphics.drawString("\u6536\u8d2d\u4ef7\u683c " + (itemStats[tempValue][3] + 1 >> 1), screenWidth >> 1, 106, Graphics.TOP | Graphics.HCENTER);
      }
      graphics.drawString(itemNames[tempValue][0], 22, rowY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(String.valueOf(itemStats[tempValue][0]), 122, rowY, Graphics.TOP | Graphics.RIGHT);
      loopIndexA++;
      rowY += 19;
    }
    // While an amount is being chosen, keys go to the dialog and the list ignores them.
    if (tradeCount > 0) {
      drawTradeCount(graphics, -1);
    } else {
      switch (pendingKey) {
        case -7:
          listScroll = 0;
          listCursor = 0;
          subState = 0;
          break;
        case -6:
        case KEY_NUM5:
          selectedItem = (byte) findOwnedItem(listScroll + listCursor, 0, 39);
          if (selectedItem < 0) {
            pendingKey = 8888;
            return;
          }
          tradeCount = 1;
          break;
        case -2:
          // Down moves the cursor within the three visible rows and then scrolls the list, in both
          // cases only while an owned item exists below.
          if (listCursor < 2 && findOwnedItem(listScroll + listCursor + 1, 0, 39) >= 0) {
            listCursor++;
          } else if (findOwnedItem(listScroll + listCursor + 1, 0, 39) >= 0) {
            listScroll++;
          }
          break;
        case -1:
          if (listCursor > 0) {
            listCursor--;
          } else if (findOwnedItem(listScroll - 1, 0, 50) >= 0) {
            listScroll--;
          }
          break;
        default:
          break;
      }
    }
    // The key is consumed even after the dialog has handled it.
    pendingKey = 8888;
  }

  /**
   * amount dialog; direction 1 buys, -1 sells
   */
  public final void drawTradeCount(Graphics graphics, int direction) {
    graphics.setColor(0);
    graphics.drawRoundRect(0, 20, 127, 73, 15, 15);
    graphics.setColor(206, 207, 74);
    graphics.fillRoundRect(1, 21, 126, 71, 15, 15);
    graphics.setColor(7631215);
    graphics.drawString("\u4e0a\u4e0b\u9009\u62e9\u6570\u91cf", screenWidth >> 1, 28, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u6570\u91cf " + tradeCount, screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
    // The total uses the sale price for direction -1 and the full price for 1: selling 3 of an
    // item priced 10 shows 3 * 5 = 15.
    graphics.drawString("\u603b\u989d " + (tradeCount * (direction == -1 ? itemStats[selectedItem][3] + 1 >> 1 : itemStats[selectedItem][3])), screenWidth >> 1, 71, Graphics.TOP | Graphics.HCENTER);
    switch (pendingKey) {
      case -7:
        tradeCount = 0;
        break;
      case -6:
      case KEY_NUM5:
        // -direction makes a purchase subtract and a sale add: buying 2 at 20 takes 40 gold and
        // adds 2 to stock, and selling 3 at 10 adds 15 gold and removes 3.
        gold += -direction * tradeCount * (direction == -1 ? itemStats[selectedItem][3] + 1 >> 1 : itemStats[selectedItem][3]);
        itemStats[selectedItem][0] += direction * tradeCount;
        tradeCount = 0;
        showMessage("\u4ea4\u6613\u6210\u529f", -1);
        break;
      case -2:
        // Down lowers the amount, never below 1; up, handled below, raises it.
        if (tradeCount > 1) {
          tradeCount--;
        }
        break;
      case -1:
        switch (direction) {
          case -1:
            // A sale can include at most the owned count.
            if (tradeCount + 1 <= itemStats[selectedItem][0]) {
              tradeCount++;
            }
            pendingKey = 8888;
            return;
          case 1:
            // The amount rises only while the total stays within current gold.
            if ((tradeCount + 1) * itemStats[selectedItem][3] <= gold) {
              tradeCount++;
              pendingKey = 8888;
              return;
            }
            // At the gold limit the amount stays the same and a notice shows.
            showMessage("\u91d1\u5e01\u4e0d\u8db3", -1);
            pendingKey = 8888;
            return;
          default:
            pendingKey = 8888;
            return;
        }
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * Buy list: draws shopStock entries with their prices three rows at a time and shows the
   * description of the highlighted one. Confirming opens drawTradeCount in buy mode when at least
   * one unit can be paid for.
   */
  public final void drawShop(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(5130823);
    graphics.fillRect(13, 140, 150, 50);
    drawOutlinedText(graphics, gold + "\u91d1\u5e01", screenWidth >> 1, 28, 16771438, 0);
    drawOutlinedText(graphics, "\u5546\u5e97\u7269\u54c1", screenWidth >> 1, 6, 16771438, 0);
    short rowY = 48;
    loopIndexA = 0;
    // Stops at the end of shopStock or at a negative entry.
    while (loopIndexA < 3 && listScroll + loopIndexA < shopStock.length) {
      tempValue = shopStock[listScroll + loopIndexA];
      if (tempValue < 0) {
        break;
      }
      graphics.setColor(15195071);
      if (loopIndexA == listCursor) {
        drawIcon(graphics, 3 - 2 * blinkPhase, rowY, 6);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        blinkPhase = (byte) ((blinkPhase + 1) % 2);
        graphics.drawString(itemNames[tempValue][1], screenWidth >> 1, 106, Graphics.TOP | Graphics.HCENTER);
      }
      graphics.drawString(itemNames[tempValue][0], 22, rowY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(String.valueOf(itemStats[tempValue][3]), 122, rowY, Graphics.TOP | Graphics.RIGHT);
      loopIndexA++;
      rowY += 19;
    }
    if (tradeCount > 0) {
      drawTradeCount(graphics, 1);
    } else {
      switch (pendingKey) {
        case -7:
          listScroll = 0;
          listCursor = 0;
          subState = 0;
          break;
        case -6:
        case KEY_NUM5:
          selectedItem = (byte) shopStock[listScroll + listCursor];
          if (selectedItem < 0) {
            break;
          }
          // With less gold than one unit costs, the dialog stays closed and a notice shows
          // instead.
          if (gold < itemStats[selectedItem][3]) {
            showMessage("\u60a8\u7684\u91d1\u5e01\u4e0d\u591f", -1);
            break;
          }
          tradeCount = 1;
          break;
        case -2:
          // Down moves the cursor within three rows and then scrolls, as long as shopStock has a
          // further entry.
          if (listCursor < 2 && listScroll + listCursor + 1 < shopStock.length) {
            listCursor++;
          } else if (listScroll + listCursor + 1 < shopStock.length) {
            listScroll++;
          }
          break;
        case -1:
          if (listCursor > 0) {
            listCursor--;
          } else if (listScroll - 1 >= 0) {
            listScroll--;
          }
          break;
        default:
          break;
      }
    }
    pendingKey = 8888;
  }

  /**
   * scrolling text page; returns 1 when closed
   */
  public final byte drawPagedText(Graphics graphics, String text, String title) {
    // The text starts at y 107 and moves up by pageAnim pixels. pageAnim grows by 2 per frame, by
    // 10 more per confirm or down key, and drops by 40 per up key, so after 20 idle frames the
    // first line sits 40 pixels higher.
    int textY = 107 - pageAnim;
    graphics.setColor(15981476);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(14861710);
    graphics.drawRect(8, 3, 110, 123);
    graphics.drawRect(9, 4, 108, 121);
    graphics.drawRect(10, 5, 106, 119);
    int lineCount = 0;
    int column = 0;
    int start;
    // Skips to the start of page pageIndex by counting six-character lines. The test lineCount /
    // 1000 < pageIndex is false from the start when pageIndex is 0, so drawing then starts at the
    // first character.
    for (start = 0; start < text.length() && lineCount / 1000 < pageIndex; start++) {
      if (text.charAt(start) == '&') {
        column = 0;
      }
      if (++column >= 6 || text.charAt(start) == '\n') {
        lineCount++;
        column = 0;
      }
    }
    if (start < text.length()) {
      graphics.setColor(7810339);
      // The clip confines the scrolled text to the inside of the border; drawTextBlock may draw up
      // to 1000 rows, and the clip hides those outside.
      graphics.setClip(11, 13, 105, 103);
      drawTextBlock(graphics, text, 15, textY, start, 1000, 6);
    }
    pageAnim += 2;
    // pageAnim stays even, so pageAnim % 4 alternates between 0 and 2 and the arrow bobs between x
    // 107 and 105.
    drawIcon(graphics, 107 - (pageAnim % 4 == 0 ? 0 : 2), 112, 5);
    switch (pendingKey) {
      // Only -7 closes the page, and the offset resets so the next page opens at the top.
      case -7:
        pendingKey = 8888;
        pageIndex = 0;
        pageAnim = 0;
        return 1;
      case -6:
      case -5:
      case -2:
      case KEY_NUM5:
        pageAnim += 10;
        break;
      case -1:
        pageAnim -= 40;
        break;
      default:
        break;
    }
    pendingKey = 8888;
    return 0;
  }

  /**
   * draws a 16x16 icon from the UI tile image
   */
  public final void drawIcon(Graphics graphics, int x, int y, int iconIndex) {
    // Icons are 16 by 16 in rows of 8. Icon 11 is column 3, row 1, so the image shifts by (48,
    // 16). The column formula fits icons 0-15.
    graphics.setClip(x, y, 16, 16);
    graphics.drawImage(
            tilesetImage,
            x - ((iconIndex >= 8 ? iconIndex - 8 : iconIndex) << 4),
            y - (iconIndex >> 3 << 4),
            Graphics.TOP | Graphics.LEFT);
  }

  /**
   * World screen on subState: 0 walking, 1 party screen, 2 pause menu, 3 one frame of loading
   * text, 4 the map load and opening curtain, 5 help opened from the pause menu.
   */
  private void drawGameScreen(Graphics graphics) {
    switch (subState) {
      case 0:
        // No walking or menu keys while a message or an event runs; the map is still drawn.
        if (!hasMessage && !eventActive) {
          stepMove();
          // stepMove can start a battle in this frame, which changes screenState, and the menu
          // keys are then left alone. moveState 1 keeps the menus from opening mid-step.
          if (moveState == 1 && screenState != STATE_BATTLE) {
            switch (pendingKey) {
              case -7:
                subState = 1;
                itemSubState = 0;
                pendingKey = 8888;
                heroIndex = 0;
                break;
              case -6:
                subState = 2;
                itemSubState = 0;
                pendingKey = 8888;
                break;
              default:
                break;
            }
          }
        }
        drawPlayerLayer(graphics);
        drawFrame(graphics, 0, 0, 0);
        return;
      case 1:
        drawPartyScreen(graphics);
        return;
      case 2:
        drawPauseMenu(graphics);
        return;
      // Drawn for one frame so the text shows before case 4 blocks on the load.
      case 3:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("\u8bfb\u5165\u5730\u56fe\u4e2d", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
        subState = 4;
        transitionStep = 0;
        return;
      case 4:
        // This second enterMap call loads the map and places the camera, since the first call left
        // mapLoadPhase at 1.
        if (transitionStep == 0) {
          enterMap(currentMap);
        }
        drawPlayerLayer(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // Two black halves slide apart by screenWidth / 20 = 6 pixels per frame; at frame 5 the
        // left half spans x -30 to 34 and the right half starts at 94.
        graphics.fillRect(-screenWidth / 20 * transitionStep, 0, screenWidth >> 1, screenHeight);
        graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * transitionStep, 0, screenWidth >> 1, screenHeight);
        transitionStep++;
        // After 10 frames the world takes input again and automatic events are checked.
        if (transitionStep >= 10) {
          subState = 0;
          // start the events that run automatically on map entry
          loopIndexA = 0;
          while (loopIndexA < mapEventCount) {
            if (mapEvents[loopIndexA] != null) {
              loopIndexB = 0;
              while (loopIndexB < mapEvents[loopIndexA].conditions.length) {
                // An event with a condition whose first value is 188 runs on map entry if
                // meetsConditions accepts it. If several qualify, each is started in turn and
                // activeEventIndex ends on the last.
                if (mapEvents[loopIndexA].conditions[loopIndexB][0] == 188 && mapEvents[loopIndexA].meetsConditions(this)) {
                  activeEventIndex = (byte) loopIndexA;
                  mapEvents[activeEventIndex].update(this, null);
                }
                loopIndexB++;
              }
            }
            loopIndexA++;
          }
        }
        drawFrame(graphics, 0, 0, 0);
        return;
      case 5:
        if (drawPagedText(graphics, helpText, "\u6e38\u620f\u5e2e\u52a9") != 0) {
          subState = 2;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Pause menu: resume, save, load, help (world subState 5), and return to the main menu, which
   * drops the map data first. Save and load show their result as a message; a successful load
   * leaves the menu through enterMap.
   */
  public final void drawPauseMenu(Graphics graphics) {
    graphics.setColor(15981476);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(14861710);
    graphics.drawRect(8, 3, 110, 123);
    graphics.drawRect(9, 4, 108, 121);
    graphics.drawRect(10, 5, 106, 119);
    menuIndex = 0;
    // Counts with menuIndex instead of loopIndexA, which drawOutlinedText overwrites.
    while (menuIndex < 5) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(14801087);
      menuText = pauseMenuItems[menuIndex];
      if (menuCursor == menuIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, menuText, screenWidth >> 1, 12 + menuIndex * 22, 16772042, 6969153);
      } else {
        drawOutlinedText(graphics, menuText, screenWidth >> 1, 12 + menuIndex * 22, 13415306, 6969153);
      }
      menuIndex++;
    }
    switch (pendingKey) {
      case -7:
        subState = 0;
        break;
      case -6:
      case KEY_NUM5:
        switch (menuCursor) {
          case 0:
            subState = 0;
            break;
          case 1:
            saveGame();
            break;
          case 2:
            loadGame();
            break;
          case 3:
            subState = 5;
            break;
          case 4:
            clearMapData();
            screenState = STATE_MENU;
            subState = 0;
            break;
          default:
            break;
        }
        break;
      case -2:
        // Down and up wrap through the five entries.
        menuCursor = (byte) ((menuCursor + 1) % 5);
        break;
      case -1:
        menuCursor = menuCursor == 0 ? 4 : (byte) (menuCursor - 1);
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * Sets the visible tile range and the start offset for this frame, then draws the ground and
   * decor, and finally the player together with the decor that covers the player.
   */
  public final void drawPlayerLayer(Graphics graphics) {
    // The map starts one tile left of and above the screen and moves against the step offset:
    // halfway through a step with facing 3 (offset 8, 4), the first tile is drawn at (-24, -12),
    // unless drawMapTiles pins an axis.
    drawX = (short) (-stepOffsetX - 16);
    drawY = (short) (-stepOffsetY - 8);
    drawStartX = drawX;
    drawStartY = drawY;
    viewStartX = (short) cameraX;
    viewStartY = (short) cameraY;
    viewEndX = (short) (viewStartX + viewTilesX + 2);
    viewEndY = (short) (viewStartY + viewTilesY + 2);
    drawMapTiles(graphics);
    drawPlayerSprite(graphics);
  }

  /**
   * Dispatches the party screen on itemSubState.
   */
  public final void drawPartyScreen(Graphics graphics) {
    switch (itemSubState) {
      case 0:
        drawPartyMenu(graphics);
        return;
      case 1:
        drawItemMenu(graphics);
        return;
      case 2:
        drawItemDetail(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Party screen page for heroIndex: stats with portrait and experience bar (statsView 0), or the
   * four equipment slots (1). Left and right step through party members and continue into the item
   * list past either end.
   */
  public final void drawPartyMenu(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(10589319);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawFrame(graphics, 2, 0, 0);
    if (statsView == 0) {
      // Maps each hero to a portrait column in headImage: hero 0 to 0, hero 1 to 2, hero 2 to 1.
      switch (heroIndex) {
        case 0:
          loopIndexA = 0;
          break;
        case 1:
          loopIndexA = 2;
          break;
        case 2:
          loopIndexA = 1;
          break;
        default:
          break;
      }
      graphics.setColor(0);
      graphics.drawRect(4, 33, 25, 25);
      drawImageClip(graphics, headImage, 5, 34, 24, 39, 5 - 24 * loopIndexA, 34);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // experience progress within the current level
      if (heroStats[heroIndex][1] > 1) {
        // The bar shows progress within the level. At level 2 with 20 experience it is (20 -
        // expTable[0]) / (expTable[1] - expTable[0]) = 4 / 19, drawn as 4 * 30 / 19 = 6 of 30
        // pixels. Level 1 uses exp / expTable[0], and level 49 and up draws a full bar.
        if (heroStats[heroIndex][1] < 49) {
          tempValue = heroExp[heroIndex] - expTable[heroStats[heroIndex][1] - 2];
          auxIndex = expTable[heroStats[heroIndex][1] - 1] - expTable[heroStats[heroIndex][1] - 2];
        } else {
          tempValue = 31;
          auxIndex = 31;
        }
      } else {
        tempValue = heroExp[heroIndex];
        auxIndex = expTable[0];
      }
      graphics.setColor(8937510);
      graphics.drawRect(4, 62, 31, 3);
      graphics.setColor(8937510);
      graphics.fillRect(5, 63, tempValue * 30 / auxIndex, 2);
      graphics.drawString("\u4f53\u529b " + heroStats[heroIndex][2] + "/" + heroStats[heroIndex][4], 37, 26, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u6cd5\u529b " + heroStats[heroIndex][3] + "/" + heroStats[heroIndex][5], 37, 46, Graphics.TOP | Graphics.LEFT);
      // Stats are stored times 10 and shown divided by 10.
      graphics.drawString("\u653b\u51fb " + heroStats[heroIndex][6] / 10, 6, 68, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u9632\u5fa1 " + heroStats[heroIndex][7] / 10, 68, 68, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u9b54\u6cd5 " + heroStats[heroIndex][9] / 10, 6, 88, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u654f\u6377 " + heroStats[heroIndex][8] / 10, 68, 88, Graphics.TOP | Graphics.LEFT);
    } else {
      drawIcon(graphics, 21, 28, 7);
      drawIcon(graphics, 21, 47, 9);
      drawIcon(graphics, 21, 66, 10);
      drawIcon(graphics, 21, 85, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(8937510);
      loopIndexA = 0;
      while (loopIndexA < 4) {
        // A slot value above 9 is an item id; otherwise a placeholder word is drawn.
        graphics.drawString(heroStats[heroIndex][20 + loopIndexA] > 9 ? itemNames[heroStats[heroIndex][20 + loopIndexA]][0] : "\u6682\u65e0", 47, 28 + 19 * loopIndexA, Graphics.TOP | Graphics.LEFT);
        loopIndexA++;
      }
    }
    graphics.drawString(heroNames[heroIndex] + " " + heroStats[heroIndex][1] + "\u7ea7", screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
    blinkPhase = (byte) ((blinkPhase + 1) % 2);
    drawIcon(graphics, 53, 110 - blinkPhase * 2, 5);
    drawIcon(graphics, 2 - blinkPhase * 2, 110, 11);
    drawIcon(graphics, 111 + blinkPhase * 2, 110, 12);
    switch (pendingKey) {
      case -7:
        subState = 0;
        itemSubState = 0;
        heroIndex = 0;
        break;
      // Right moves to the next party member (a hero is in the party when column 0 is not 0); past
      // the last one it opens the item list.
      case -4:
        switch (heroIndex) {
          case 0:
            if (heroStats[1][0] == 0) {
              if (heroStats[2][0] == 0) {
                itemSubState = 1;
              } else {
                heroIndex = 2;
              }
            } else {
              heroIndex = 1;
            }
            break;
          case 1:
            if (heroStats[2][0] == 0) {
              itemSubState = 1;
            } else {
              heroIndex = 2;
            }
            break;
          case 2:
            itemSubState = 1;
            break;
          default:
            break;
        }
        break;
      // Left moves to the previous party member; from hero 0 it opens the item list.
      case -3:
        switch (heroIndex) {
          case 0:
            itemSubState = 1;
            break;
          case 1:
            heroIndex = 0;
            break;
          case 2:
            heroIndex = (short) (heroStats[1][0] > 0 ? 1 : 0);
            break;
          default:
            break;
        }
        break;
      case -2:
      case -1:
      case KEY_NUM5:
        // Up, down and 5 switch between the stats and equipment pages.
        statsView = (byte) ((statsView + 1) % 2);
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * adds (delta 1) or removes (delta -1) an equipment's bonus: weapons 10-19, armor 20-29, boots 30-39
   */
  public final void applyEquipStats(byte heroId, byte itemId, byte delta) {
    if (itemId >= 10 && itemId <= 19) {
      // Bonuses are stored times 10 like the stats: item 11 (value 5) adds 50 attack, shown as +5,
      // and delta -1 takes the same 50 off. Books (ids 40-45) change no stat here.
      heroStats[heroId][6] += itemStats[itemId][1] * delta * 10;
    }
    if (itemId >= 20 && itemId <= 29) {
      heroStats[heroId][7] += itemStats[itemId][1] * delta * 10;
    }
    if (itemId >= 30 && itemId <= 39) {
      heroStats[heroId][8] += itemStats[itemId][1] * delta * 10;
    }
  }

  /**
   * Item list for the world party screen and for battle: all owned ids 0-50, four rows, with
   * counts for ids below 46. In the world, right jumps to hero 0's stats and left to the last
   * party member's; in battle the arrows are hidden, left and right do nothing, and -7 returns to
   * the command menu.
   */
  public final void drawItemMenu(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawFrame(graphics, 3, 0, 0);
    if (screenState != STATE_BATTLE) {
      drawIcon(graphics, 2 - blinkPhase * 2, 110, 11);
      drawIcon(graphics, 111 + blinkPhase * 2, 110, 12);
      blinkPhase = (byte) ((blinkPhase + 1) % 2);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(8937510);
    graphics.drawString("\u6301\u6709\u7269\u54c1", screenWidth >> 1, 7, Graphics.TOP | Graphics.HCENTER);
    short rowY = 30;
    loopIndexA = 0;
    while (loopIndexA < 4) {
      tempValue = findOwnedItem(listScroll + loopIndexA, 0, 50);
      if (tempValue < 0) {
        break;
      }
      if (loopIndexA == listCursor) {
        drawIcon(graphics, 6 - 2 * blinkPhase, rowY, 6);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      graphics.setColor(8937510);
      graphics.drawString(itemNames[tempValue][0], 28, rowY, Graphics.TOP | Graphics.LEFT);
      // Ids 46 and up (unequip and special items) show no count.
      if (tempValue < 46) {
        graphics.drawString(String.valueOf(itemStats[tempValue][0]), 118, rowY, Graphics.TOP | Graphics.RIGHT);
      }
      loopIndexA++;
      rowY += 19;
    }
    switch (pendingKey) {
      case -7:
        if (screenState == STATE_WORLD) {
          subState = 0;
          itemSubState = 0;
          heroIndex = 0;
        } else {
          subState = 1;
        }
        listScroll = 0;
        listCursor = 0;
        break;
      case -6:
      case KEY_NUM5:
        selectedItem = (byte) findOwnedItem(listScroll + listCursor, 0, 50);
        // In battle, equipment and the unequip entry (10-46) are refused, and anywhere special
        // items (above 46) are. After a refusal selectedItem is -1, and the key is consumed
        // without leaving the list.
        if (screenState == STATE_BATTLE && selectedItem >= 10 && selectedItem <= 46) {
          selectedItem = -1;
          showMessage("\u6218\u6597\u4e2d\u4e0d\u80fd\u66f4\u6539\u88c5\u5907", -1);
        }
        if (selectedItem > 46) {
          selectedItem = -1;
          showMessage("\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", -1);
        }
        if (selectedItem < 0) {
          pendingKey = 8888;
          return;
        }
        itemSubState = 2;
        selectedHero = 0;
        break;
      case -4:
        if (screenState == STATE_BATTLE) {
          break;
        }
        heroIndex = 0;
        itemSubState = 0;
        break;
      case -3:
        if (screenState == STATE_BATTLE) {
          break;
        }
        // Left goes to the stats page of the last party member, checking hero 2, then 1, then 0.
        if (heroStats[2][0] == 0) {
          if (heroStats[1][0] == 0) {
            heroIndex = 0;
          } else {
            heroIndex = 1;
          }
        } else {
          heroIndex = 2;
        }
        itemSubState = 0;
        break;
      case -2:
        if (listCursor < 3 && findOwnedItem(listScroll + listCursor + 1, 0, 50) >= 0) {
          listCursor++;
        } else if (findOwnedItem(listScroll + listCursor + 1, 0, 50) >= 0) {
          listScroll++;
        }
        break;
      case -1:
        if (listCursor > 0) {
          listCursor--;
        } else if (findOwnedItem(listScroll - 1, 0, 50) >= 0) {
          listScroll--;
        }
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * Item detail: shows the item, the party portraits with a cursor on selectedHero, and for gear
   * the hero's current item in that slot. Confirming uses a consumable, queues it in battle,
   * equips gear, or with item 46 opens the unequip list (equipMode 1-4).
   */
  public final void drawItemDetail(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawFrame(graphics, 3, 0, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(8937510);
    if (selectedHero < 3 && selectedItem > 9 && selectedItem != 46) {
      graphics.drawString("\u5f53\u524d", 6, 7, Graphics.TOP | Graphics.LEFT);
      // The slot column is 19 + id / 10: weapons (10-19) use 20, armor 21, boots 22, and books
      // (40-45) 23.
      tempValue = heroStats[selectedHero][19 + selectedItem / 10];
      if (tempValue > 9) {
        graphics.drawString(itemNames[tempValue][0], 44, 7, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawString("\u6682\u65e0", 44, 7, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (selectedItem < 10 || selectedItem == 46) {
      graphics.drawString("\u7269\u54c1", screenWidth >> 1, 7, Graphics.TOP | Graphics.HCENTER);
    }
    graphics.drawString(itemNames[selectedItem][0], screenWidth >> 1, 67, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(itemNames[selectedItem][1], 8, 89, Graphics.TOP | Graphics.LEFT);
    if (selectedItem >= 10 && selectedItem < 46) {
      // Gear shows its element name; element codes start at 1.
      graphics.drawString(elementNames[itemStats[selectedItem][2] - 1], 8, 107, Graphics.TOP | Graphics.LEFT);
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0) {
        // Portrait column 0 for hero 0 and 3 - index for the others, so hero 1 uses column 2 and
        // hero 2 column 1.
        drawImageClip(graphics, headImage, 10 + loopIndexA * 39, 35, 24, 39, 10 + loopIndexA * 39 - 24 * (loopIndexA == 0 ? loopIndexA : 3 - loopIndexA), 35);
      }
      loopIndexA++;
    }
    drawIcon(graphics, 11 + selectedHero * 39, 14 - blinkPhase * 2, 6);
    blinkPhase = (byte) ((blinkPhase + 1) % 2);
    if (equipMode > 0) {
      menuIndex = 0;
      while (menuIndex < 4) {
        drawFrame(graphics, 1, 0, 1 + menuIndex * 31);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The selected slot gets an icon, and its text moves right to x 27.
        if (equipMode - 1 == menuIndex) {
          drawIcon(graphics, 8, 10 + menuIndex * 31, 9);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          loopIndexA = 27;
        } else {
          loopIndexA = 10;
        }
        graphics.setColor(16777215);
        if (heroStats[selectedHero][20 + menuIndex] > 0) {
          graphics.drawString(itemNames[heroStats[selectedHero][20 + menuIndex]][0], loopIndexA, 5 + menuIndex * 31, Graphics.TOP | Graphics.LEFT);
        } else {
          graphics.drawString("\u65e0", loopIndexA, 5 + menuIndex * 31, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(8937510);
        menuIndex++;
      }
    }
    switch (pendingKey) {
      case -7:
        // -7 first closes the unequip list; a second press returns to the item list.
        if (equipMode > 0) {
          equipMode = 0;
          break;
        }
        equipMode = 0;
        itemSubState = 1;
        break;
      case -6:
      case KEY_NUM5:
        if (selectedItem < 10) {
          // Only item 5 (revive) works on a hero with no hp, and it works only on such a hero.
          if (heroStats[selectedHero][2] <= 0 && selectedItem != 5) {
            showMessage("\u4e0d\u80fd\u4f7f\u7528\uff01" + heroNames[selectedHero] + "\u5df2\u6b7b\u4ea1", -1);
            break;
          }
          if (heroStats[selectedHero][2] > 0 && selectedItem == 5) {
            showMessage("\u4e0d\u80fd\u4f7f\u7528\uff01" + heroNames[selectedHero] + "\u672a\u6b7b\u4ea1", -1);
            break;
          }
          // Outside battle the item takes effect at once and one is removed; at zero the list
          // resets and reopens, since the item is no longer listed.
          if (screenState == STATE_WORLD) {
            useItem(selectedItem, (byte) selectedHero);
            itemStats[selectedItem][0]--;
            showMessage(heroNames[selectedHero] + "\u4f7f\u7528\u4e86\u4e00\u4e2a" + itemNames[selectedItem][0], -1);
            if (itemStats[selectedItem][0] <= 0) {
              listScroll = 0;
              listCursor = 0;
              itemSubState = 1;
            }
            break;
          }
          // In battle the item is queued for the hero whose turn is being chosen (heroIndex), with
          // selectedHero as the target; queueAction takes one from stock and moves on to the next
          // hero.
          queueAction((byte) heroIndex, selectedItem, (byte) selectedHero);
          if (itemStats[selectedItem][0] <= 0) {
            listScroll = 0;
            listCursor = 0;
          }
          break;
        }
        if (selectedItem < 47) {
          if (equipMode == 0 && selectedItem == 46) {
            equipMode = 1;
            break;
          }
          String text = heroNames[selectedHero];
          // When equipping, tempValue is what the slot holds now and menuIndex is the new item.
          // When unequipping, the slot comes from equipMode (1 gives column 20) and menuIndex -1
          // means nothing goes in.
          if (equipMode == 0) {
            tempValue = heroStats[selectedHero][19 + selectedItem / 10];
            menuIndex = selectedItem;
          } else {
            tempValue = heroStats[selectedHero][19 + equipMode];
            menuIndex = -1;
          }
          // The old item loses its bonus, goes back to stock and leaves the slot empty before the
          // new one is put in, so a swap does not add both bonuses.
          if (tempValue >= 10) {
            applyEquipStats((byte) selectedHero, (byte) tempValue, (byte) -1);
            itemStats[tempValue][0]++;
            text = text + "\u5378\u4e0b" + itemNames[tempValue][0] + "\n";
            heroStats[selectedHero][19 + tempValue / 10] = 0;
          }
          if (menuIndex >= 10) {
            applyEquipStats((byte) selectedHero, (byte) menuIndex, (byte) 1);
            itemStats[menuIndex][0]--;
            heroStats[selectedHero][19 + selectedItem / 10] = (short) menuIndex;
            text = text + "\u88c5\u5907\u4e0a" + itemNames[menuIndex][0];
          }
          // The text starts as the two-character hero name and grows only when something was taken
          // off or put on, so a length above 4 means a change; otherwise, as for an empty slot in
          // unequip mode, the screen stays.
          if (text.length() > 4) {
            showMessage(text, -1);
            equipMode = 0;
            listScroll = 0;
            listCursor = 0;
            itemSubState = 1;
          }
        }
        break;
      case -4:
        if (equipMode > 0) {
          break;
        }
        // Right moves to the next hero in the party, skipping absent ones, and stays put at the
        // end.
        tempValue = selectedHero + 1;
        while (tempValue < 3 && heroStats[tempValue][0] == 0) {
          tempValue++;
        }
        if (tempValue < 3) {
          selectedHero = tempValue;
        }
        break;
      case -3:
        if (equipMode > 0) {
          break;
        }
        // Left goes from hero 1 to hero 0, and from hero 2 to hero 1 if in the party, otherwise to
        // 0.
        switch (selectedHero) {
          case 1:
            selectedHero = 0;
            break;
          case 2:
            selectedHero = heroStats[1][0] > 0 ? 1 : 0;
            break;
          case 3:
            if (heroStats[2][0] > 0) {
              selectedHero = 2;
              break;
            }
            selectedHero = heroStats[1][0] > 0 ? 1 : 0;
            break;
          default:
            break;
        }
        break;
      case -2:
        // Up and down move among the four slots while unequipping.
        if (equipMode > 0 && equipMode < 4) {
          equipMode++;
        }
        break;
      case -1:
        if (equipMode > 1) {
          equipMode--;
        }
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * Lowers a value by a random amount from 0 up to a tenth of it: 25 becomes 23, 24 or 25, and
   * anything below 10 stays unchanged, since the modulus is then 1.
   */
  public final int randomizeValue(int baseDamage) {
    return baseDamage - Math.abs(random.nextInt()) % (baseDamage / 10 + 1);
  }

  /**
   * Scales damage by the attacker's element against the defender's. Element 1 doubles against
   * types above 2; 3 doubles against 2 and divides by 3 against 1 and 3; 4 doubles against 5 and
   * divides by 3 against 1 and 4; 5 doubles against 4 and divides by 3 against 1 and 5. Element 2
   * and other codes leave it. Example: 10 from element 3 becomes 20 against type 2 and 3 against
   * type 3.
   */
  public final int adjustByElement(int element, int damageType, int baseDamage) {
    switch (element) {
      case 1:
        if (damageType > 2) {
          baseDamage *= 2;
        }
        break;
      case 3:
        switch (damageType) {
          case 1:
          case 3:
            baseDamage /= 3;
            break;
          case 2:
            baseDamage *= 2;
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (damageType) {
          case 1:
          case 4:
            baseDamage /= 3;
            break;
          case 5:
            baseDamage *= 2;
            break;
          default:
            break;
        }
        break;
      case 5:
        switch (damageType) {
          case 1:
          case 5:
            baseDamage /= 3;
            break;
          case 4:
            baseDamage *= 2;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    return baseDamage;
  }

  /**
   * applies a consumable item (0-9) to a hero
   */
  public final void useItem(byte itemId, byte heroId) {
    if (itemId != 5 && heroStats[heroId][2] <= 0) {
      return;
    }
    // A revive sets hp before the heal rules run: in battle to the amount drawTurnAnim rolled into
    // damageValue, elsewhere to 1 up to maxHp / 2, so a hero with max hp 10 comes back with 1 to
    // 5.
    if (itemId == 5) {
      if (screenState == STATE_BATTLE) {
        heroStats[heroId][2] = (short) damageValue;
      } else {
        heroStats[heroId][2] = (short) (Math.abs(random.nextInt()) % (heroStats[heroId][4] / 2) + 1);
      }
    }
    if (itemId >= 0 && itemId <= 2) {
      heroStats[heroId][2] += itemStats[itemId][1];
    }
    if (itemId >= 3 && itemId < 5) {
      heroStats[heroId][3] += itemStats[itemId][1];
    }
    // Both are capped at their maximums after healing: 8 of 10 hp plus 15 ends at 10.
    if (heroStats[heroId][2] > heroStats[heroId][4]) {
      heroStats[heroId][2] = heroStats[heroId][4];
    }
    if (heroStats[heroId][3] > heroStats[heroId][5]) {
      heroStats[heroId][3] = heroStats[heroId][5];
    }
    // The item id doubles as the stat column: 6 attack, 7 defense, 8 agility, 9 magic, each raised
    // by value times 10 (2 shown points).
    if (itemId >= 6 && itemId < 10) {
      heroStats[heroId][itemId] += itemStats[itemId][1] * 10;
    }
  }

  /**
   * returns the id of the position-th owned item with an id in [first, last], or -1
   */
  public final int findOwnedItem(int position, int first, int last) {
    int count = 0;
    if (position < 0) {
      return -1;
    }
    // Counts with loopIndexB so callers can loop on loopIndexA. Example with owned ids 0, 5 and 46
    // in range 0-50: position 0 gives 0, 1 gives 5, 2 gives 46, and 3 gives -1.
    loopIndexB = first;
    while (loopIndexB <= last) {
      if (count == position && itemStats[loopIndexB][0] > 0) {
        return loopIndexB;
      }
      if (itemStats[loopIndexB][0] > 0) {
        count++;
      }
      loopIndexB++;
    }
    return -1;
  }

  /**
   * sets bit 1 when the camera cannot scroll in x and bit 2 when it cannot scroll in y
   */
  public final void updateCameraLock() {
    // Decided per facing before the step moves the camera; a pinned axis means the camera stays
    // and the player sprite crosses the screen instead. Facing 4 (x-1, y-1) pins x when the camera
    // is left of the map or the player is more than stopDistanceX + 1 = 5 tiles right of it, so
    // with cameraX 0 and playerX 7 the camera holds until the distance is 5.
    cameraLockFlags = 0;
    switch (facing) {
      case 1:
        // Facing 1 (y+1) pins y when the view already reaches past the map bottom, or when the
        // camera is above the map and the player is still closer than stopDistanceY to its top.
        if (viewEndY > mapHeight || cameraY < 0 && playerY - cameraY < stopDistanceY) {
          cameraLockFlags |= 2;
        }
        if (cameraX >= 0 && playerX - cameraX <= stopDistanceX + 1) {
          break;
        }
        cameraLockFlags |= 1;
        return;
      case 2:
        if (cameraY < 0 || playerY - cameraY > stopDistanceY + 1) {
          cameraLockFlags |= 2;
        }
        if (cameraX < 0 && playerX - cameraX < stopDistanceX + 1 || viewEndX > mapWidth) {
          cameraLockFlags |= 1;
          return;
        }
        break;
      case 3:
        if (cameraX < 0 && playerX - cameraX < stopDistanceX + 1 || viewEndX > mapWidth) {
          cameraLockFlags |= 1;
        }
        if (viewEndY <= mapHeight && (cameraY >= 0 || playerY - cameraY >= stopDistanceY)) {
          break;
        }
        cameraLockFlags |= 2;
        break;
      case 4:
        if (cameraX < 0 || playerX - cameraX > stopDistanceX + 1) {
          cameraLockFlags |= 1;
        }
        if (cameraY >= 0 && playerY - cameraY <= stopDistanceY + 1) {
          break;
        }
        cameraLockFlags |= 2;
        return;
      default:
        break;
    }
  }

  /**
   * Draws the ground and decor of the visible range, 16 by 8 pixels per tile. A pinned axis draws
   * from the fixed offset (-16 or -8), so the map does not slide with the step and
   * drawPlayerSprite moves the sprite instead.
   */
  public final void drawMapTiles(Graphics graphics) {
    updateCameraLock();
    if ((cameraLockFlags & 1) > 0) {
      drawStartX = -16;
    }
    if ((cameraLockFlags & 2) > 0) {
      drawStartY = -8;
    }
    drawX = drawStartX;
    drawY = drawStartY;
    tileRow = viewStartY;
    while (tileRow < viewEndY) {
      tileCol = viewStartX;
      while (tileCol < viewEndX) {
        graphics.setClip(drawX, drawY, 16, 8);
        if (tileCol >= 0 && tileRow >= 0 && tileCol < mapWidth && tileRow < mapHeight) {
          // Tile ids index the tile image row by row: with tileCols 8, id 19 is row 2, column 3,
          // so the image is drawn shifted by (-48, -16) under a 16 by 8 clip.
          srcRow = mapTiles[tileCol][tileRow] / tileCols;
          srcCol = mapTiles[tileCol][tileRow] - srcRow * tileCols;
          if (mapTiles[tileCol][tileRow] >= 0) {
            graphics.drawImage(tileImage, drawX - (srcCol << 4), drawY - (srcRow << 3), Graphics.TOP | Graphics.LEFT);
          } else {
            graphics.setColor(0);
            graphics.fillRect(drawX, drawY, 16, 8);
          }
          // Decor flagged 2 is skipped here and drawn after the player by drawPlayerSprite.
          if (mapDecor[tileCol][tileRow] >= 0 && mapFlags[tileCol][tileRow] != 2) {
            srcRow = mapDecor[tileCol][tileRow] / tileCols;
            srcCol = mapDecor[tileCol][tileRow] - srcRow * tileCols;
            graphics.drawImage(tilesetImage, drawX - (srcCol << 4), drawY - (srcRow << 3), Graphics.TOP | Graphics.LEFT);
          }
          drawX += 16;
        } else {
          // Cells outside the map are painted black.
          graphics.setColor(0);
          graphics.fillRect(drawX, drawY, 16, 8);
          drawX += 16;
        }
        tileCol++;
      }
      drawX = drawStartX;
      drawY += 8;
      tileRow++;
    }
  }

  /**
   * Advances a step in progress and, when idle, reads movement keys. A step lasts four frames of 4
   * pixels across and 2 up or down, one 16 by 8 tile diagonally. On its last frame the tile
   * position and camera update, then a step-on event (trigger 1) runs or an encounter may start.
   */
  public final void stepMove() {
    if (moveState == 2) {
      moveStep++;
      switch (facing) {
        case 1:
          stepOffsetY += 2;
          stepOffsetX -= 4;
          break;
        case 2:
          stepOffsetY -= 2;
          stepOffsetX += 4;
          break;
        case 3:
          stepOffsetX += 4;
          stepOffsetY += 2;
          break;
        case 4:
          stepOffsetX -= 4;
          stepOffsetY -= 2;
          break;
        default:
          break;
      }
      // The step completes here and moveStep is 0 again, so the key check below can start the next
      // step in the same frame.
      if (moveStep >= 4) {
        moveStep = 0;
        moveState = 1;
        // The lock is judged before the coordinates change, so the camera moves with this step
        // unless it is pinned.
        updateCameraLock();
        switch (facing) {
          case 1:
            if ((cameraLockFlags & 2) == 0) {
              cameraY++;
            }
            if ((cameraLockFlags & 1) == 0) {
              cameraX--;
            }
            playerY++;
            playerX--;
            break;
          case 2:
            if ((cameraLockFlags & 2) == 0) {
              cameraY--;
            }
            if ((cameraLockFlags & 1) == 0) {
              cameraX++;
            }
            playerY--;
            playerX++;
            break;
          case 3:
            if ((cameraLockFlags & 2) == 0) {
              cameraY++;
            }
            if ((cameraLockFlags & 1) == 0) {
              cameraX++;
            }
            playerY++;
            playerX++;
            break;
          case 4:
            if ((cameraLockFlags & 2) == 0) {
              cameraY--;
            }
            if ((cameraLockFlags & 1) == 0) {
              cameraX--;
            }
            playerY--;
            playerX--;
            break;
          default:
            break;
        }
        stepOffsetX = 0;
        stepOffsetY = 0;
        // A step-on event takes precedence; encounters are counted only when no event fires.
        activeEventIndex = findMapEvent(playerX, playerY, 1);
        if (activeEventIndex != -1) {
          mapEvents[activeEventIndex].update(this, null);
        } else if (encounterCounter >= (25 - encounterChance / 10) / 3) {
          if (rollChance(encounterChance)) {
            encounterCounter = 0;
            // One or two enemies while hero 1 is out of the party, one to three once hero 1 has
            // joined; each is drawn from the first encounterPoolSize pool entries.
            menuIndex = Math.abs(random.nextInt()) % (heroStats[1][0] == 0 ? 2 : 3) + 1;
            resetBattleSlots();
            loopIndexA = 0;
            while (loopIndexA < menuIndex) {
              tempValue = Math.abs(random.nextInt()) % encounterPoolSize;
              addEnemy(encounterPool[tempValue]);
              loopIndexA++;
            }
            startBattle();
            return;
          }
        } else {
          encounterCounter++;
        }
      }
    }
    // Direction keys are not cleared, so a held key keeps starting steps until keyReleased clears
    // it. facing changes even when the target tile is blocked, so the player turns in place.
    if (moveStep == 0) {
      switch (pendingKey) {
        case -4:
          if (isWalkable(playerX + 1, playerY + 1)) {
            stepOffsetX = 0;
            moveState = 2;
          }
          facing = 3;
          return;
        case -3:
          if (isWalkable(playerX - 1, playerY - 1)) {
            stepOffsetX = 0;
            moveState = 2;
          }
          facing = 4;
          return;
        case -2:
          if (isWalkable(playerX - 1, playerY + 1)) {
            stepOffsetY = 0;
            moveState = 2;
          }
          facing = 1;
          return;
        case -1:
          if (isWalkable(playerX + 1, playerY - 1)) {
            stepOffsetY = 0;
            moveState = 2;
          }
          facing = 2;
          return;
        case KEY_NUM5: {
          // talk to / inspect the tile in front of the player
          short targetX = playerX;
          short targetY = playerY;
          switch (facing) {
            case 1:
              targetX--;
              targetY++;
              break;
            case 2:
              targetY--;
              targetX++;
              break;
            case 3:
              targetX++;
              targetY++;
              break;
            case 4:
              targetX--;
              targetY--;
              break;
            default:
              break;
          }
          // Runs the last matching trigger-0 event at the tile in front; the key is consumed
          // either way.
          activeEventIndex = findMapEvent(targetX, targetY, 0);
          if (activeEventIndex != -1) {
            mapEvents[activeEventIndex].update(this, null);
          }
          pendingKey = 8888;
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Clears the turn order and queued actions and empties the three enemy slots: id 0, which
   * addEnemy reads as free, and hp -1, which the battle loops skip because it is not above 0.
   */
  public final void resetBattleSlots() {
    loopIndexA = 0;
    while (loopIndexA < 6) {
      turnOrder[loopIndexA] = 0;
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      loopIndexB = 0;
      while (loopIndexB < 2) {
        battleTargets[loopIndexA][loopIndexB] = 0;
        loopIndexB++;
      }
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      loopIndexB = 0;
      while (loopIndexB < 6) {
        if (loopIndexB == 1) {
          battleSlots[loopIndexA][loopIndexB] = -1;
        } else {
          battleSlots[loopIndexA][loopIndexB] = 0;
        }
        loopIndexB++;
      }
      loopIndexA++;
    }
    battleSlots[3][0] = -1;
  }

  /**
   * Puts a monster in the first free slot (id below 3) and copies its hp, attack, defense and
   * agility into slot columns 1-4: enemy 5 gets hp 8, attack 5, defense 4, agility 4. With all
   * three slots taken, the call does nothing.
   */
  public final void addEnemy(int enemyId) {
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (battleSlots[loopIndexA][0] < 3) {
        battleSlots[loopIndexA][0] = (short) enemyId;
        loopIndexB = 1;
        while (loopIndexB < 5) {
          battleSlots[loopIndexA][loopIndexB] = enemyStats[enemyId][loopIndexB - 1];
          loopIndexB++;
        }
        return;
      }
      loopIndexA++;
    }
  }

  /**
   * builds the turn order when start is 0, then orders the entries from start on by agility
   */
  public final void sortTurnOrder(int start) {
    if (start == 0) {
      loopIndexA = 0;
      loopIndexB = 0;
      while (loopIndexA < 3) {
        // Party members go in even with no hp, and drawTurnAnim skips them when their turn comes;
        // enemies go in only with hp above 0, as 10 + slot.
        if (heroStats[loopIndexA][0] > 0) {
          turnOrder[loopIndexB++] = (byte) loopIndexA;
        }
        loopIndexA++;
      }
      loopIndexA = 0;
      while (loopIndexA < 3) {
        if (battleSlots[loopIndexA][1] > 0) {
          turnOrder[loopIndexB++] = (byte) (loopIndexA + 10);
        }
        loopIndexA++;
      }
      battleUnitCount = (byte) loopIndexB;
    }
    // Compares each position with every position from start on and swaps when the other one is
    // slower, which ends in descending agility: [1, 2] becomes [2, 1]. Heroes compare by agility /
    // 10 and enemies by raw agility, so hero 0 (20 gives 2) acts after enemy 5 (agility 4).
    loopIndexA = start;
    while (loopIndexA < battleUnitCount) {
      loopIndexB = start;
      while (loopIndexB < battleUnitCount) {
        short agilityA;
        if (turnOrder[loopIndexA] < 3) {
          agilityA = (short) (heroStats[turnOrder[loopIndexA]][8] / 10);
        } else {
          agilityA = battleSlots[turnOrder[loopIndexA] - 10][4];
        }
        short agilityB;
        if (turnOrder[loopIndexB] < 3) {
          agilityB = (short) (heroStats[turnOrder[loopIndexB]][8] / 10);
        } else {
          agilityB = battleSlots[turnOrder[loopIndexB] - 10][4];
        }
        if (agilityB < agilityA) {
          byte swapUnit = turnOrder[loopIndexA];
          turnOrder[loopIndexA] = turnOrder[loopIndexB];
          turnOrder[loopIndexB] = swapUnit;
        }
        loopIndexB++;
      }
      loopIndexA++;
    }
  }

  /**
   * Builds the turn order from the filled slots and opens the battle at its slide-in (subState 0,
   * introFrame 0) with fleeing allowed; the slots are filled first with resetBattleSlots and
   * addEnemy, as stepMove does.
   */
  public final void startBattle() {
    sortTurnOrder(0);
    heroIndex = 0;
    screenState = STATE_BATTLE;
    subState = 0;
    introFrame = 0;
    canFlee = 1;
  }

  /**
   * Battle screen on subState: 0 slide-in, then the start of a round; 1 command menu; 2 item menu
   * and detail; 4 target choice; 5 playing the round; 6 rewards; 7 fade-out and exit.
   */
  private void drawBattle(Graphics graphics) {
    animTick = (animTick + 1) % 6;
    switch (subState) {
      case 0:
        if (introFrame < 6) {
          // units slide in
          drawBackdrop(graphics, -(5 - introFrame) * 5);
          loopIndexA = 0;
          while (loopIndexA < 3) {
            if (heroStats[loopIndexA][0] > 0) {
              drawUnit(graphics, battleSpots[loopIndexA][0] - battleSpots[0][0] * (5 - introFrame) / 5, battleSpots[loopIndexA][1], loopIndexA, 0, 0, 0);
            }
            if (battleSlots[loopIndexA][1] > 0) {
              drawUnit(graphics, battleSpots[loopIndexA + 3][0] - (5 - introFrame) * 5, battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, 0);
            }
            loopIndexA++;
          }
          introFrame++;
          drawHeroBars(graphics);
          return;
        }
        // Hero -1 records no action and only selects the first hero able to act, which opens the
        // command menu for the new round.
        queueAction((byte) -1, (byte) -1, (byte) 0);
        subState = 1;
        pendingKey = 8888;
        return;
      case 1:
        drawCommandMenu(graphics);
        return;
      case 2:
        switch (itemSubState) {
          case 1:
            drawItemMenu(graphics);
            break;
          case 2:
            drawItemDetail(graphics);
            break;
          default:
            break;
        }
        return;
      case 4:
        drawTargetSelect(graphics);
        return;
      case 5:
        drawTurnAnim(graphics);
        drawHeroBars(graphics);
        return;
      case 6:
        showBattleRewards(graphics);
        return;
      case 7:
        drawBattleEnd(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Command menu for heroIndex: attack and magic go to target choice (subState 4), item opens the
   * item list, and flee rolls an escape. Left and right move the cursor through the four commands
   * with wrap-around.
   */
  public final void drawCommandMenu(Graphics graphics) {
    drawBackdrop(graphics, 0);
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0) {
        drawUnit(graphics, battleSpots[loopIndexA][0], battleSpots[loopIndexA][1], loopIndexA, 0, 0, loopIndexA == heroIndex ? 1 : 0);
      }
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (battleSlots[loopIndexA][1] > 0) {
        drawUnit(graphics, battleSpots[loopIndexA + 3][0], battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, 0);
      }
      loopIndexA++;
    }
    drawHeroBars(graphics);
    drawCommandBar(graphics, 0);
    switch (pendingKey) {
      case -6:
      case KEY_NUM5:
        switch (commandCursor) {
          case 0:
            subState = 4;
            actionMode = 0;
            // The default target is the first enemy slot still standing, as 10 + slot.
            targetIndex = 10;
            loopIndexA = 0;
            while (loopIndexA < 3) {
              if (battleSlots[loopIndexA][1] > 0) {
                targetIndex = (byte) (loopIndexA + 10);
                break;
              }
              loopIndexA++;
            }
            break;
          case 1:
            // Magic needs a book in slot 23 and at least its column 3 cost in mp; an even book id
            // targets one enemy, an odd one targets all (-1).
            tempValue = heroStats[heroIndex][23];
            if (tempValue <= 0) {
              showMessage("\u6ca1\u6709\u88c5\u5907\u9b54\u6cd5\u4e66", -1);
              break;
            }
            if (heroStats[heroIndex][3] < itemStats[tempValue][3]) {
              showMessage("\u6cd5\u529b\u4e0d\u8db3", -1);
              break;
            }
            if (tempValue % 2 == 0) {
              targetIndex = 10;
              loopIndexA = 0;
              while (loopIndexA < 3) {
                if (battleSlots[loopIndexA][1] > 0) {
                  targetIndex = (byte) (loopIndexA + 10);
                  break;
                }
                loopIndexA++;
              }
            } else {
              targetIndex = -1;
            }
            actionMode = 2;
            subState = 4;
            break;
          case 2:
            itemSubState = 1;
            subState = 2;
            break;
          case 3:
            // One flee attempt per round; it succeeds 250 in 1000 times and never while an event
            // runs.
            if (canFlee == 1) {
              canFlee = 0;
              if (!eventActive && rollChance(250)) {
                showMessage("\u9003\u8dd1\u6210\u529f", -1);
                screenState = STATE_WORLD;
                subState = 0;
                break;
              }
              showMessage("\u9003\u8dd1\u5931\u8d25", -1);
              break;
            }
            showMessage("\u6bcf\u56de\u5408\u53ea\u80fd\u9003\u8dd1\u4e00\u6b21", -1);
            break;
          case 4:
            tempValue = heroIndex;
            switch (heroIndex) {
              case 1:
                if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
                  heroIndex--;
                }
                break;
              case 2:
                if (heroStats[1][0] > 0 && heroStats[1][2] > 0) {
                  heroIndex--;
                  break;
                }
                if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
                  heroIndex -= 2;
                }
                break;
              default:
                break;
            }
            if (tempValue != heroIndex && battleTargets[heroIndex][1] >= 0 && heroIndex < 20) {
              itemStats[battleTargets[heroIndex][1]][0]++;
            }
            break;
          default:
            break;
        }
        break;
      case -4:
        commandCursor++;
        if (commandCursor > 3) {
          commandCursor = 0;
        }
        break;
      case -3:
        commandCursor--;
        if (commandCursor < 0) {
          commandCursor = 3;
        }
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  /**
   * Target choice for an attack or spell: marks the acting hero and the target; confirm queues the
   * action through queueAction, and -7 returns to the command menu.
   */
  public final void drawTargetSelect(Graphics graphics) {
    drawBackdrop(graphics, 0);
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0) {
        switch (actionMode) {
          case 0:
          case 2:
            drawUnit(graphics, battleSpots[loopIndexA][0], battleSpots[loopIndexA][1], loopIndexA, 0, 0, loopIndexA == heroIndex ? 1 : 0);
            break;
          case 1:
            drawUnit(graphics, battleSpots[loopIndexA][0], battleSpots[loopIndexA][1], loopIndexA, 0, 0, loopIndexA == targetIndex ? 3 : 0);
            break;
          default:
            break;
        }
      }
      loopIndexA++;
    }
    // targetIndex - 10 is the slot, and only slots holding a monster with hp are drawn.
    if (targetIndex >= 0) {
      loopIndexA = 0;
      while (loopIndexA < 3) {
        if (battleSlots[loopIndexA][0] > 0 && battleSlots[loopIndexA][1] > 0) {
          switch (actionMode) {
            case 0:
            case 2:
              drawUnit(graphics, battleSpots[loopIndexA + 3][0], battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, loopIndexA == targetIndex - 10 ? 2 : 0);
              break;
            case 1:
              drawUnit(graphics, battleSpots[loopIndexA + 3][0], battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, 0);
              break;
            default:
              break;
          }
        }
        loopIndexA++;
      }
    } else {
      // spell hits every enemy: mark them all
      drawEnemyTargets(graphics, 3, 0, 0, 2);
    }
    blinkPhase = (byte) ((blinkPhase + 1) % 2);
    drawHeroBars(graphics);
    drawCommandBar(graphics, 1);
    // With an all-enemy spell (targetIndex -1), only confirm and cancel are handled, so left and
    // right cannot pick a single target.
    if (targetIndex != -1 || pendingKey == KEY_NUM5 || pendingKey == -6 || pendingKey == -7) {
      switch (pendingKey) {
        case -7:
          subState = 1;
          break;
        case -6:
        case KEY_NUM5:
          switch (actionMode) {
            case 0:
              // Action -1 marks a melee attack. A spell stores the book id, and the all-enemy
              // target becomes 13, which drawTurnAnim reads as slot 3.
              tempValue = -1;
              break;
            case 2:
              tempValue = heroStats[heroIndex][23];
              if (targetIndex == -1) {
                targetIndex = 13;
              }
              break;
            default:
              break;
          }
          queueAction((byte) heroIndex, (byte) tempValue, targetIndex);
          break;
        case -4:
          // Right moves to the next standing slot, jumping over a fallen middle one; left mirrors
          // it.
          switch (targetIndex) {
            case 10:
              if (battleSlots[1][1] > 0) {
                targetIndex++;
                break;
              }
              if (battleSlots[2][1] > 0) {
                targetIndex += 2;
              }
              break;
            case 11:
              if (battleSlots[2][1] > 0) {
                targetIndex++;
              }
              break;
            default:
              break;
          }
          break;
        case -3:
          switch (targetIndex) {
            case 11:
              if (battleSlots[0][1] > 0) {
                targetIndex--;
              }
              break;
            case 12:
              if (battleSlots[1][1] > 0) {
                targetIndex--;
                break;
              }
              if (battleSlots[0][1] > 0) {
                targetIndex -= 2;
              }
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
    pendingKey = 8888;
  }

  /**
   * plays the action of the unit at actionIndex in the turn order, one step per frame
   */
  public final void drawTurnAnim(Graphics graphics) {
    // Each action starts with advanceFlag 1, so applyAttack moves actionIndex forward once.
    if (animStep == 0) {
      advanceFlag = 1;
    }
    // Round over: revived heroes (state 2) become normal, and the battle either ends (subState 6)
    // or returns to subState 0, where the finished intro opens a new round.
    if (actionIndex >= battleUnitCount) {
      loopIndexA = 0;
      while (loopIndexA < 3) {
        if (heroStats[loopIndexA][0] == 2) {
          heroStats[loopIndexA][0] = 1;
        }
        loopIndexA++;
      }
      pendingKey = 8888;
      actionIndex = 0;
      subState = 0;
      heroIndex = 0;
      battleResult = checkBattleEnd();
      if (battleResult != 1 && battleResult != 2) {
        canFlee = 1;
        return;
      }
      subState = 6;
      return;
    }
    tempValue = turnOrder[actionIndex];
    if (tempValue < 3) {
      // For hero actions the target becomes a slot index: 10-12 give 0-2 and 13 gives 3 (all
      // enemies), while an item's hero target gives a negative value, which skips the retarget
      // check.
      loopIndexB = battleTargets[tempValue][0] - 10;
      // A hero with no hp, or one revived during this turn (state 2), loses the action, and an item
      // queueAction took for it goes back to stock.
      if (heroStats[tempValue][2] <= 0 || heroStats[tempValue][0] == 2) {
        if (battleTargets[tempValue][1] >= 0 && battleTargets[tempValue][1] < 10) {
          itemStats[battleTargets[tempValue][1]][0]++;
        }
        actionIndex++;
        return;
      }
      if (battleTargets[tempValue][1] >= 0 && battleTargets[tempValue][1] < 10) {
        // An item is not used once the battle is decided; it goes back to stock if its animation
        // had not begun.
        battleResult = checkBattleEnd();
        if (battleResult == 1 || battleResult == 2) {
          actionIndex++;
          if (animStep == 0) {
            itemStats[battleTargets[tempValue][1]][0]++;
          }
          return;
        }
      }
      if (defeatPhase == 0 && loopIndexB >= 0) {
        menuIndex = loopIndexB;
        if (battleSlots[loopIndexB][1] <= 0) {
          // target already down: retarget the first enemy still standing
          loopIndexA = 0;
          // When slot 3 (all enemies) enters this loop, it only checks that some enemy stands and
          // breaks without retargeting, and loopIndexB is set back to 3 below. With no enemy
          // standing, the action is dropped.
          loopIndexB = -1;
          while (loopIndexA < 3) {
            if (battleSlots[loopIndexA][1] > 0) {
              loopIndexB = loopIndexA;
              if (menuIndex == 3) {
                break;
              }
              battleTargets[tempValue][0] = (byte) (loopIndexB + 10);
              break;
            }
            loopIndexA++;
          }
        }
        if (loopIndexB == -1) {
          animStep = 0;
          actionIndex++;
          return;
        }
        if (menuIndex == 3) {
          loopIndexB = menuIndex;
        }
      }
    } else {
      loopIndexB = -1;
      if (defeatPhase == 0) {
        battleResult = checkBattleEnd();
        // An enemy acts only while the battle is open and it still has hp.
        if (battleResult == 1 || battleResult == 2 || battleSlots[tempValue - 10][1] <= 0) {
          actionIndex++;
          return;
        }
      }
    }
    drawBackdrop(graphics, 0);
    loopIndexA = 0;
    while (loopIndexA < 3) {
      // The actor and the attacked hero are left out here and drawn by the animation below.
      if (heroStats[loopIndexA][0] > 0 && tempValue != loopIndexA && targetHero != loopIndexA) {
        drawUnit(graphics, battleSpots[loopIndexA][0], battleSpots[loopIndexA][1], loopIndexA, 0, 0, 0);
      }
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      // During an all-enemy spell no enemy is drawn here; drawEnemyTargets draws them with the
      // spell.
      if (battleSlots[loopIndexA][1] > 0 && loopIndexA != loopIndexB && tempValue - 10 != loopIndexA && loopIndexB != 3) {
        drawUnit(graphics, battleSpots[loopIndexA + 3][0], battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, 0);
      }
      loopIndexA++;
    }
    // The defeat animation runs four frames; fallen enemy slots (hp 0) are marked empty (-1) on
    // the last one, and then the next turnOrder entry begins.
    if (defeatPhase == 1) {
      animStep++;
      if (loopIndexB == -1) {
        drawDefeat(tempValue, targetHero, graphics);
      } else {
        slotIndex = 0;
        while (slotIndex < 3) {
          if ((loopIndexB == slotIndex || loopIndexB == 3) && battleSlots[slotIndex][1] == 0) {
            drawDefeat(tempValue, slotIndex, graphics);
            if (animStep == 4) {
              battleSlots[slotIndex][1] = -1;
            }
          }
          slotIndex++;
        }
      }
      if (animStep == 4) {
        defeatPhase = 0;
        animStep = 0;
        actionIndex++;
        targetHero = -1;
      }
      return;
    }
    if (tempValue < 3) {
      animStep++;
      if (battleTargets[tempValue][1] == -1) {
        // melee attack
        switch (animStep) {
          // Melee damage: attack / 10 + 1 - enemy defense, at least 1, times level / 3 + 1,
          // adjusted by the weapon's element against the enemy's, then randomized. Hero 0 at the
          // start deals 3 + 1 - 0 = 4 against enemy 3, times 1, which stays 4 and takes that 3-hp
          // enemy down.
          case 1:
            damageValue = heroStats[tempValue][6] / 10 + 1 - battleSlots[loopIndexB][3];
            if (damageValue <= 0) {
              damageValue = 1;
            }
            damageValue *= heroStats[tempValue][1] / 3 + 1;
            if (heroStats[tempValue][20] >= 10) {
              damageValue = adjustByElement(itemStats[heroStats[tempValue][20]][2], enemyStats[battleSlots[loopIndexB][0]][11], damageValue);
            }
            damageValue = randomizeValue(damageValue);
            heroIndex = (short) tempValue;
            drawUnit(graphics, battleSpots[loopIndexB + 3][0], battleSpots[loopIndexB + 3][1], battleSlots[loopIndexB][0], 0, 0, 0);
            drawUnit(graphics, battleSpots[loopIndexB + 3][0] + 10, battleSpots[loopIndexB + 3][1], tempValue, 1, 0, 0);
            break;
          // Frame 2 knocks the target back 7 pixels, frames 2 to 4 raise the number one pixel per
          // frame, and frame 4 applies the damage through applyAttack.
          case 2:
            drawUnit(graphics, battleSpots[loopIndexB + 3][0] - 7, battleSpots[loopIndexB + 3][1], battleSlots[loopIndexB][0], 0, 0, 0);
            drawUnit(graphics, battleSpots[loopIndexB + 3][0] + 10, battleSpots[loopIndexB + 3][1], tempValue, 1, 0, 0);
            graphics.setColor(16711680);
            drawDamageNumber(graphics, damageValue, battleSpots[loopIndexB + 3][0] + 4, battleSpots[loopIndexB + 3][1] - 8);
            break;
          case 3:
            drawUnit(graphics, battleSpots[loopIndexB + 3][0], battleSpots[loopIndexB + 3][1], battleSlots[loopIndexB][0], 0, 0, 0);
            drawUnit(graphics, battleSpots[tempValue][0], battleSpots[tempValue][1], tempValue, 0, 0, 0);
            graphics.setColor(16711680);
            drawDamageNumber(graphics, damageValue, battleSpots[loopIndexB + 3][0] + 4, battleSpots[loopIndexB + 3][1] - 9);
            break;
          case 4:
            drawUnit(graphics, battleSpots[loopIndexB + 3][0], battleSpots[loopIndexB + 3][1], battleSlots[loopIndexB][0], 0, 0, 0);
            drawUnit(graphics, battleSpots[tempValue][0], battleSpots[tempValue][1], tempValue, 0, 0, 0);
            graphics.setColor(16711680);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawDamageNumber(graphics, damageValue, battleSpots[loopIndexB + 3][0] + 4, battleSpots[loopIndexB + 3][1] - 10);
            applyAttack(tempValue, loopIndexB, -1);
            break;
          default:
            break;
        }
      }
      if (battleTargets[tempValue][1] >= 0 && battleTargets[tempValue][1] < 10) {
        // item use
        drawUnit(graphics, battleSpots[tempValue][0], battleSpots[tempValue][1], tempValue, 2, 0, 1);
        // Frame 1 fixes the amount: the item's value, or for item 5 a revive of 1 up to half the
        // target's max hp. Frames 1-7 draw the effect at the target hero, numbers rise from frame
        // 5, and frame 7 applies the item.
        switch (animStep) {
          case 1:
            damageValue = itemStats[battleTargets[tempValue][1]][1];
            if (battleTargets[tempValue][1] == 5) {
              damageValue = Math.abs(random.nextInt()) % (heroStats[battleTargets[tempValue][0]][4] / 2) + 1;
            }
            drawEffect(graphics, 1, battleSpots[battleTargets[tempValue][0]][0] - 7 + heroSprites[battleTargets[tempValue][0]][4], battleSpots[battleTargets[tempValue][0]][1] + 8, 0);
            break;
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            drawEffect(graphics, animStep, battleSpots[battleTargets[tempValue][0]][0] - 7 + heroSprites[battleTargets[tempValue][0]][4], battleSpots[battleTargets[tempValue][0]][1] + 8, 0);
            break;
          default:
            break;
        }
        if (animStep > 4) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawDamageNumber(graphics, damageValue, battleSpots[battleTargets[tempValue][0]][0] + 10, battleSpots[battleTargets[tempValue][0]][1] - 12 - (animStep - 4 << 1));
          if (animStep >= 7) {
            applyAttack(tempValue, battleTargets[tempValue][0], battleTargets[tempValue][1]);
          }
        }
      }
      if (battleTargets[tempValue][1] >= 40) {
        // magic
        drawUnit(graphics, battleSpots[tempValue][0], battleSpots[tempValue][1], tempValue, 2, 0, 1);
        // Spell frames 1-4 draw the effect on each target and frame 5 knocks them back; numbers
        // appear from frame 5 and rise a pixel per frame, and frame 7 applies the damage to every
        // target still standing.
        if (animStep == 5) {
          drawEnemyTargets(graphics, loopIndexB, -7, 0, 0);
        } else {
          drawEnemyTargets(graphics, loopIndexB, 0, 0, 0);
        }
        if (animStep >= 5) {
          slotIndex = 0;
          while (slotIndex < 3) {
            if (battleSlots[slotIndex][1] > 0 && (loopIndexB == slotIndex || loopIndexB == 3)) {
              // computeMagicDamage runs every frame only to show the number; frame 7 applies the
              // same value.
              computeMagicDamage(tempValue, slotIndex);
              drawDamageNumber(graphics, damageValue, battleSpots[slotIndex + 3][0] + 10, battleSpots[slotIndex + 3][1] - 8 - (animStep - 4));
            }
            slotIndex++;
          }
        }
        if (animStep < 5) {
          slotIndex = 0;
          while (slotIndex < 3) {
            if (battleSlots[slotIndex][1] > 0 && (loopIndexB == slotIndex || loopIndexB == 3)) {
              drawEffect(graphics, animStep, battleSpots[slotIndex + 3][0] - 1, battleSpots[slotIndex + 3][1] - 3, battleTargets[tempValue][1] - 40 + 3);
            }
            slotIndex++;
          }
        }
        if (animStep >= 7) {
          slotIndex = 0;
          while (slotIndex < 3) {
            if (battleSlots[slotIndex][1] > 0 && (loopIndexB == slotIndex || loopIndexB == 3)) {
              computeMagicDamage(tempValue, slotIndex);
              // applyAttack is called once per target and resets animStep, while advanceFlag keeps
              // actionIndex to one step.
              applyAttack(tempValue, slotIndex, battleTargets[tempValue][1]);
            }
            slotIndex++;
          }
        }
      }
    } else {
      // enemy attacks a random standing hero
      tempValue -= 10;
      // Enemy attack on a random hero who is in the party and has hp. With heroes 0 and 2 standing
      // and a roll of 1, the loop stops after passing hero 2, and targetHero = 3 - 1 = 2.
      animStep++;
      switch (animStep) {
        case 1:
          loopIndexA = 0;
          menuIndex = 0;
          while (loopIndexA < 3) {
            if (heroStats[loopIndexA][0] > 0 && heroStats[loopIndexA][2] > 0) {
              menuIndex++;
            }
            loopIndexA++;
          }
          if (menuIndex == 0) {
            targetHero = -1;
            animStep = 0;
            actionIndex++;
            return;
          }
          loopIndexA = 0;
          menuIndex = Math.abs(random.nextInt()) % menuIndex;
          targetHero = -1;
          while (targetHero < menuIndex) {
            if (heroStats[loopIndexA][0] > 0 && heroStats[loopIndexA][2] > 0) {
              targetHero++;
            }
            loopIndexA++;
          }
          targetHero = (byte) (loopIndexA - 1);
          // Damage: enemy attack - hero defense / 10, at least 1, times the enemy's damage factor
          // (column 9), adjusted by the enemy's element against the armor's, then randomized.
          // Enemy 3 (attack 3) against hero 0 (defense 30) gives 3 - 3 = 0, raised to 1.
          damageValue = battleSlots[tempValue][2] - heroStats[targetHero][7] / 10;
          if (damageValue <= 0) {
            damageValue = 1;
          }
          damageValue *= enemyStats[battleSlots[tempValue][0]][9];
          if (heroStats[targetHero][21] >= 10) {
            damageValue = adjustByElement(enemyStats[battleSlots[tempValue][0]][11], itemStats[heroStats[targetHero][21]][2], damageValue);
          }
          damageValue = randomizeValue(damageValue);
          heroIndex = targetHero;
          drawUnit(graphics, battleSpots[tempValue + 3][0] + 1, battleSpots[tempValue + 3][1] + 1, battleSlots[tempValue][0], 0, 0, 0);
          // A projectile from magicImage is drawn a third of the way toward the hero at frame 1
          // and near the hero at frame 2.
          drawImageClip(graphics, magicImage, battleSpots[tempValue + 3][0] + 2 + (battleSpots[targetHero][0] - battleSpots[tempValue + 3][0]) / 3, battleSpots[tempValue + 3][1] + 15, 28, 11,
                  battleSpots[tempValue + 3][0] + 2 + (battleSpots[targetHero][0] - battleSpots[tempValue + 3][0]) / 3 - 50, battleSpots[tempValue + 3][1] + 15);
          drawUnit(graphics, battleSpots[targetHero][0], battleSpots[targetHero][1], targetHero, 0, 0, 0);
          return;
        case 2:
          drawUnit(graphics, battleSpots[tempValue + 3][0], battleSpots[tempValue + 3][1], battleSlots[tempValue][0], 0, 0, 0);
          drawImageClip(graphics, magicImage, battleSpots[tempValue + 3][0] + battleSpots[targetHero][0] - battleSpots[tempValue + 3][0] - 5, battleSpots[tempValue + 3][1] + 19, 28, 11,
                  battleSpots[tempValue + 3][0] + battleSpots[targetHero][0] - battleSpots[tempValue + 3][0] - 5 - 50, battleSpots[tempValue + 3][1] + 19);
          drawUnit(graphics, battleSpots[targetHero][0] + 7, battleSpots[targetHero][1], targetHero, 0, 0, 0);
          drawDamageNumber(graphics, damageValue, battleSpots[targetHero][0] + 7, battleSpots[targetHero][1] - 10);
          return;
        case 3:
          drawUnit(graphics, battleSpots[tempValue + 3][0], battleSpots[tempValue + 3][1], battleSlots[tempValue][0], 0, 0, 0);
          drawUnit(graphics, battleSpots[targetHero][0], battleSpots[targetHero][1], targetHero, 0, 0, 0);
          drawDamageNumber(graphics, damageValue, battleSpots[targetHero][0] + 7, battleSpots[targetHero][1] - 34);
          return;
        case 4:
          drawUnit(graphics, battleSpots[tempValue + 3][0], battleSpots[tempValue + 3][1], battleSlots[tempValue][0], 0, 0, 0);
          drawUnit(graphics, battleSpots[targetHero][0], battleSpots[targetHero][1], targetHero, 0, 0, 0);
          drawDamageNumber(graphics, damageValue, battleSpots[targetHero][0] + 7, battleSpots[targetHero][1] - 38);
          // Action -2 marks an enemy attack for applyAttack.
          applyAttack(tempValue, targetHero, -2);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Spell damage for one enemy slot, left in damageValue: magic / 10 + book power - enemy defense,
   * at least 1, times level / 2 + 1, then element-adjusted, with no random spread. Hero 1 at the
   * start with book 40 against enemy 3: 3 + 12 - 0 = 15, times 1, then element 3 against type 2
   * doubles it to 30.
   */
  public final void computeMagicDamage(int hero, int slot) {
    damageValue = heroStats[hero][9] / 10 + itemStats[battleTargets[hero][1]][1] - battleSlots[slot][3];
    if (damageValue <= 0) {
      damageValue = 1;
    }
    damageValue *= heroStats[hero][1] / 2 + 1;
    damageValue = adjustByElement(itemStats[battleTargets[hero][1]][2], enemyStats[battleSlots[slot][0]][11], damageValue);
  }

  /**
   * Draws the number four times, offset by one pixel, in the outline color, then once on top in
   * the center color.
   */
  public final void drawDamageNumber(Graphics graphics, int value, int x, int y) {
    String text = String.valueOf(value);
    graphics.setColor(16725504);
    graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(16711619);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * draws the targeted enemy slot, or all enemies when slot is 3
   */
  public final void drawEnemyTargets(Graphics graphics, int slot, int offsetX, int offsetY, int marker) {
    slotIndex = 0;
    while (slotIndex < 3) {
      if (battleSlots[slotIndex][1] > 0 && (slot == slotIndex || slot == 3)) {
        drawUnit(graphics, battleSpots[slotIndex + 3][0] + offsetX, battleSpots[slotIndex + 3][1] + offsetY, battleSlots[slotIndex][0], 0, 0, marker);
      }
      slotIndex++;
    }
  }

  /**
   * applies damageValue; action -1 melee, 0-9 item, 40+ magic, below -1 an enemy attack
   */
  public final void applyAttack(int actor, int target, int action) {
    // Hero actions (-1 and up) hit an enemy slot or, for items, heal a hero; enemy actions (below
    // -1) hit a hero.
    if (action >= -1) {
      if (action == -1) {
        battleSlots[target][1] -= damageValue;
      }
      if (action >= 40) {
        battleSlots[target][1] -= damageValue;
        // A spell's mp cost is its book's column 3, and mp is floored at 0.
        heroStats[actor][3] -= itemStats[action][3];
        if (heroStats[actor][3] < 0) {
          heroStats[actor][3] = 0;
        }
      }
      if (action >= 0 && action < 10) {
        scratchValue = 0;
        // A hero who was at 0 hp and has hp after the item was revived. State 2 makes drawTurnAnim
        // skip that hero's own action later in the round, and the round's end sets it back to 1.
        if (heroStats[target][2] == 0) {
          scratchValue = 1;
        }
        useItem((byte) action, (byte) target);
        if (heroStats[target][2] > 0 && scratchValue == 1) {
          heroStats[target][0] = 2;
        }
      }
      // Item actions (0-9) never count as a defeat. A slot brought to 0 or below is set to exactly
      // 0 and starts the defeat animation instead of advancing; otherwise the turn moves on once.
      if (battleSlots[target][1] <= 0 && (action < 0 || action > 19)) {
        battleSlots[target][1] = 0;
        defeatPhase = 1;
        advanceFlag = 0;
      } else if (advanceFlag == 1) {
        actionIndex++;
        advanceFlag = 0;
      }
    } else {
      // A hero at 0 or below is set to 0 and plays the defeat animation. A hit that leaves the
      // hero standing can let the enemy act again, with the chance in column 10, by not advancing
      // actionIndex.
      heroStats[target][2] -= damageValue;
      if (heroStats[target][2] <= 0) {
        heroStats[target][2] = 0;
        defeatPhase = 1;
      } else {
        if (!rollChance(enemyStats[battleSlots[actor][0]][10]) && advanceFlag == 1) {
          actionIndex++;
          advanceFlag = 0;
        }
        targetHero = -1;
      }
    }
    // The next action, or the repeat, starts from frame 0.
    animStep = 0;
  }

  /**
   * Draws the attacker and the fall effect at the defeated unit. A hero's target is an enemy slot,
   * which becomes its spot by adding 3; an enemy's target is a hero index, whose spot has the same
   * index.
   */
  public final void drawDefeat(int actor, int target, Graphics graphics) {
    if (actor < 3) {
      drawUnit(graphics, battleSpots[actor][0], battleSpots[actor][1], tempValue, 0, 0, 0);
      target += 3;
    } else {
      int spot = actor - 10 + 3;
      drawUnit(graphics, battleSpots[spot][0], battleSpots[spot][1], battleSlots[spot - 3][0], 0, 0, 0);
      if (animStep == 0) {
        drawUnit(graphics, battleSpots[target][0], battleSpots[target][1], target, 0, 0, -1);
      }
    }
    switch (animStep) {
      case 1:
        drawEffect(graphics, 1, battleSpots[target][0] + 7, battleSpots[target][1], 2);
        return;
      case 2:
        drawEffect(graphics, 2, battleSpots[target][0] + 7, battleSpots[target][1], 2);
        return;
      case 3:
        drawEffect(graphics, 3, battleSpots[target][0] + 7, battleSpots[target][1], 2);
        break;
      default:
        break;
    }
  }

  /**
   * Draws one frame of a battle effect at (x, y). Types 3-10 pick magicFrames rows by (type - 3) *
   * 5 + frame % 5, so book 40 (type 3) uses rows 0-4; type 2 takes 16 by 16 cells from magicImage,
   * frame 1 at column 0.
   */
  public final void drawEffect(Graphics graphics, int frame, int x, int y, int type) {
    if (type == 0) {
      drawImageClip(graphics, magicImage, x - 13, y - 14, 14, 21, x - 13 - 66 + effectFrame, y - 14 - 43);
    }
    if (type >= 3 && type <= 10) {
      frame %= 5;
      effectFrame = (type - 3) * 5 + frame;
      drawImageClip(graphics, magicImage, x + magicFrames[effectFrame][2], y + magicFrames[effectFrame][3], magicFrames[effectFrame][4], magicFrames[effectFrame][5], x + magicFrames[effectFrame][0],
              y + magicFrames[effectFrame][1]);
    }
    if (type == 2) {
      drawImageClip(graphics, magicImage, x - 7, y + 2, 16, 16, x - 7 - 16 * (frame - 1), y + 2);
    }
  }

  /**
   * 0 = battle goes on, 1 = all enemies down, 2 = all heroes down
   */
  public final byte checkBattleEnd() {
    // Heroes are checked first, so if both sides are down the result is 2; this overwrites
    // loopIndexA and menuIndex.
    loopIndexA = 0;
    menuIndex = -1;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0 && heroStats[loopIndexA][2] > 0) {
        menuIndex = loopIndexA;
        break;
      }
      loopIndexA++;
    }
    if (menuIndex == -1) {
      return 2;
    }
    loopIndexA = 0;
    menuIndex = -1;
    while (loopIndexA < 3) {
      if (battleSlots[loopIndexA][1] > 0) {
        menuIndex = loopIndexA;
        break;
      }
      loopIndexA++;
    }
    if (menuIndex == -1) {
      return 1;
    }
    return 0;
  }

  /**
   * true with a chance of perMille / 1000
   */
  public static final boolean rollChance(int perMille) {
    // The roll is 0 to 999, so 0 never succeeds, 1000 always does, and 250 succeeds a quarter of
    // the time.
    if (Math.abs(random.nextInt()) % 1000 < perMille) {
      return true;
    }
    return false;
  }

  /**
   * Settles a finished battle, hands the summary to showMessage and moves to subState 7 in the
   * same call. A win adds experience from every slot that held a monster, rolls gold and drops per
   * monster, and levels up heroes who are standing; a loss only sets the closing text.
   */
  public final void showBattleRewards(Graphics graphics) {
    String text = "";
    switch (battleResult) {
      case 1: {
        String reward = "\u6218\u6597\u83b7\u80dc\uff01";
        tempValue = 0;
        loopIndexB = 0;
        loopIndexA = 0;
        while (loopIndexA < 3) {
          // Fallen slots keep their monster id, so every defeated enemy counts; hp is not checked.
          if (battleSlots[loopIndexA][0] > 0) {
            tempValue += enemyStats[battleSlots[loopIndexA][0]][4];
            if (rollChance(enemyStats[battleSlots[loopIndexA][0]][6])) {
              loopIndexB += enemyStats[battleSlots[loopIndexA][0]][5];
            }
            if (rollChance(enemyStats[battleSlots[loopIndexA][0]][8])) {
              reward = reward + "\u83b7\u5f97" + itemNames[enemyStats[battleSlots[loopIndexA][0]][7]][0] + "\uff0c";
              itemStats[enemyStats[battleSlots[loopIndexA][0]][7]][0]++;
            }
          }
          loopIndexA++;
        }
        if (loopIndexB > 0) {
          reward = reward + "\u5f97\u5230" + loopIndexB + "\u91d1\u5e01\uff01";
          gold += loopIndexB;
        }
        text = reward + "\u5f97\u5230" + tempValue + "\u70b9\u7ecf\u9a8c\u503c\uff01";
        loopIndexA = 0;
        while (loopIndexA < 3) {
          if (heroStats[loopIndexA][0] > 0 && heroStats[loopIndexA][2] > 0) {
            // Standing party members are set back to state 1, which ends any revived state 2.
            heroStats[loopIndexA][0] = 1;
            heroExp[loopIndexA] += tempValue;
            // One level at most per battle: level L needs expTable[L - 1] in total, so a level 1
            // hero with 16 or more rises to 2, adds columns 10-15 to columns 4-9, and is fully
            // healed.
            if (heroStats[loopIndexA][1] < 50 && heroExp[loopIndexA] >= expTable[heroStats[loopIndexA][1] - 1]) {
              heroStats[loopIndexA][1]++;
              loopIndexB = 4;
              while (loopIndexB < 10) {
                heroStats[loopIndexA][loopIndexB] += heroStats[loopIndexA][loopIndexB + 6];
                loopIndexB++;
              }
              heroStats[loopIndexA][2] = heroStats[loopIndexA][4];
              heroStats[loopIndexA][3] = heroStats[loopIndexA][5];
              text = text + heroNames[loopIndexA] + "\u7b49\u7ea7\u4e0a\u5347\u81f3" + heroStats[loopIndexA][1] + "\u7ea7\uff01";
            }
          }
          loopIndexA++;
        }
        break;
      }
      case 2:
        text = "\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u3002";
        break;
      default:
        break;
    }
    subState = 7;
    showMessage(text, -1);
  }

  /**
   * Draws the last battle scene under a gray gradient and, once the reward message is closed,
   * leaves: a win returns to the map, and a loss drops the map, stops any event and returns to the
   * main menu.
   */
  public final void drawBattleEnd(Graphics graphics) {
    drawBackdrop(graphics, 0);
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0) {
        drawUnit(graphics, battleSpots[loopIndexA][0], battleSpots[loopIndexA][1], loopIndexA, 0, 0, loopIndexA == heroIndex ? 1 : 0);
      }
      loopIndexA++;
    }
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (battleSlots[loopIndexA][1] > 0) {
        drawUnit(graphics, battleSpots[loopIndexA + 3][0], battleSpots[loopIndexA + 3][1], battleSlots[loopIndexA][0], 0, 0, 0);
      }
      loopIndexA++;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    loopIndexA = 0;
    // Every second line from y 0 to 126 is drawn in gray level 2i, from black to (126, 126, 126).
    while (loopIndexA < screenHeight >> 1) {
      graphics.setColor(loopIndexA << 1, loopIndexA << 1, loopIndexA << 1);
      graphics.drawLine(0, loopIndexA << 1, screenWidth, loopIndexA << 1);
      loopIndexA++;
    }
    if (!hasMessage) {
      switch (battleResult) {
        case 1:
          screenState = STATE_WORLD;
          subState = 0;
          break;
        case 2:
          clearMapData();
          screenState = STATE_MENU;
          subState = 0;
          eventActive = false;
          break;
        default:
          break;
      }
    }
    drawHeroBars(graphics);
  }

  /**
   * stores the action of a hero (hero -1 only picks the first hero) and moves to the next hero
   * who can act; after the last one the turn starts
   */
  public final void queueAction(byte hero, byte action, byte target) {
    if (hero >= 0) {
      subState = 1;
      // The hero's target and action are stored for drawTurnAnim, and subState 1 returns to the
      // command menu for the next hero.
      battleTargets[hero][0] = target;
      battleTargets[hero][1] = action;
    } else {
      hero = -1;
    }
    byte next;
    // Skips heroes who are not in the party or have no hp, and clears their action from an earlier
    // round. When none remain, the turn starts and subState 5 plays the actions in turnOrder.
    for (next = (byte) (hero + 1); next < 3 && (heroStats[next][0] <= 0 || heroStats[next][2] <= 0); next++) {
      battleTargets[next][1] = -1;
    }
    heroIndex = next;
    // After the last hero the round starts: playback state is reset, and subState 5 plays
    // turnOrder.
    if (heroIndex >= 3) {
      heroIndex = 0;
      subState = 5;
      actionIndex = 0;
      animStep = 0;
      targetHero = -1;
      defeatPhase = 0;
    }
    // A chosen item (ids 0-19) is taken from stock at once, and drawTurnAnim returns it if the
    // hero loses the action. Attacks (-1) and spells (40 and up) are not counted.
    if (action >= 0 && action < 20) {
      itemStats[action][0]--;
    }
  }

  /**
   * Draws the top bar with each party member's portrait and hp and mp bars 20 pixels wide: 5 of 10
   * hp gives 10 pixels.
   */
  public final void drawHeroBars(Graphics graphics) {
    // The frame style is 4 plus the count from partyFrameIndex.
    drawFrame(graphics, 4 + partyFrameIndex(), 0, 0);
    loopIndexA = 0;
    while (loopIndexA < 3) {
      if (heroStats[loopIndexA][0] > 0) {
        switch (loopIndexA) {
          case 0:
            loopIndexB = 0;
            break;
          case 1:
            loopIndexB = 2;
            break;
          case 2:
            loopIndexB = 1;
            break;
          default:
            break;
        }
        drawImageClip(graphics, headImage, 19 + loopIndexA * 35, 3, 24, 22, 19 + loopIndexA * 35 - loopIndexB * 24, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(19 + loopIndexA * 35 + 2, 20, 20, 5);
        graphics.setColor(16711680);
        graphics.fillRect(19 + loopIndexA * 35 + 2, 21, heroStats[loopIndexA][2] * 20 / heroStats[loopIndexA][4], 1);
        graphics.setColor(5095657);
        graphics.fillRect(19 + loopIndexA * 35 + 2, 23, heroStats[loopIndexA][3] * 20 / heroStats[loopIndexA][5], 1);
      }
      loopIndexA++;
    }
  }

  /**
   * Counts heroes 1 and 2 in the party, stopping at the first absent one: only hero 0 gives 0,
   * heroes 0 and 1 give 1, all three give 2. It uses menuIndex.
   */
  public final int partyFrameIndex() {
    menuIndex = 1;
    while (menuIndex < 3 && heroStats[menuIndex][0] != 0) {
      menuIndex++;
    }
    return menuIndex - 1;
  }

  /**
   * Draws the loaded battle backdrop row by row from y 27, shifted by offsetX for the slide-in,
   * with the same tile math as drawMapTiles.
   */
  public final void drawBackdrop(Graphics graphics, int offsetX) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    drawX = (short) offsetX;
    drawY = 27;
    tileRow = 0;
    while (tileRow < backdropHeight) {
      tileCol = 0;
      while (tileCol < backdropWidth) {
        graphics.setClip(drawX, drawY, 16, 8);
        srcRow = backdropTiles[tileCol][tileRow] / tileCols;
        srcCol = backdropTiles[tileCol][tileRow] - srcRow * tileCols;
        graphics.drawImage(tileImage, drawX - (srcCol << 4), drawY - (srcRow << 3), Graphics.TOP | Graphics.LEFT);
        if (backdropDecor[tileCol][tileRow] >= 0) {
          srcRow = backdropDecor[tileCol][tileRow] / tileCols;
          srcCol = backdropDecor[tileCol][tileRow] - srcRow * tileCols;
          graphics.drawImage(tilesetImage, drawX - (srcCol << 4), drawY - (srcRow << 3), Graphics.TOP | Graphics.LEFT);
        }
        drawX += 16;
        tileCol++;
      }
      drawX = (short) offsetX;
      drawY += 8;
      tileRow++;
    }
  }

  /**
   * Draws screen chrome by style: 0 the world border and map-name panel (mapNames[currentMap -
   * 1]), 4-6 the battle layout with top and bottom bars, and 1 a 128 by 24 band at (x, y) used by
   * the message box and slot list. Other styles draw nothing, and the clip is reset to the full
   * screen in every case.
   */
  public final void drawFrame(Graphics graphics, int style, int x, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    switch (style) {
      case 0:
      case 4:
      case 5:
      case 6:
        graphics.setColor(0);
        graphics.drawRect(0, 0, 127, 127);
        graphics.setColor(10589319);
        graphics.fillRect(1, 1, 126, 2);
        graphics.fillRect(1, 3, 2, 106);
        graphics.fillRect(125, 3, 2, 106);
        if (style == 0) {
          graphics.fillRect(1, 101, 126, 26);
          graphics.setColor(0);
          graphics.drawRect(3, 3, 122, 98);
          graphics.fillRect(24, 103, 77, 21);
          graphics.setColor(14138404);
          graphics.drawString(mapNames[currentMap - 1], screenWidth >> 1, 105, Graphics.TOP | Graphics.HCENTER);
          break;
        }
        graphics.fillRect(3, 25, 122, 2);
        graphics.fillRect(1, 109, 126, 18);
        graphics.setColor(0);
        graphics.drawRect(3, 27, 121, 81);
        graphics.fillRect(3, 3, 122, 22);
        break;
      case 1:
        graphics.fillRect(x, y, 128, 24);
        graphics.setColor(8617067);
        graphics.fillRect(x, y + 2, 128, 2);
        graphics.fillRect(x, y + 22, 128, 2);
        break;
      default:
        break;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shows one cell of a sprite sheet: the clip is the cell's screen rectangle, and the image is
   * placed so the cell lands in it, as with x = clipX - 24 * column for portraits.
   */
  public final void drawImageClip(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * draws a hero (unit 0-2) or a monster (unit = enemy id)
   */
  public final void drawUnit(Graphics graphics, int x, int y, int unit, int pose, int mode, int marker) {
    byte width;
    if (unit < 3) {
      // The width centers the target marker: heroes by pose, monsters by the clip width of their
      // sprite.
      width = heroPoseInfo[pose][0];
    } else {
      width = enemySpriteData[unit][4];
    }
    if (unit == -1) {
      drawUnitMarker(graphics, x, y + 7, unit, mode, marker, width);
    } else {
      drawUnitMarker(graphics, x, y, unit, mode, marker, width);
    }
    if (unit < 3) {
      // A hero with no hp is drawn in the fallen pose from tilesetImage unless marker is -1.
      if (heroStats[unit][2] <= 0 && marker != -1) {
        drawSpriteFrames(graphics, tilesetImage, heroSprites[9], x, y);
      } else {
        switch (pose) {
          case 0:
          case 2:
            // Poses 0 and 2 draw the hero's own row, 3 pixels higher when marked active (1) and 3
            // lower otherwise; pose 1 uses rows 3-5, the pose shown while attacking in melee.
            if (marker == 1) {
              drawSpriteFrames(graphics, magicImage, heroSprites[unit], x, y - 3);
              break;
            }
            drawSpriteFrames(graphics, magicImage, heroSprites[unit], x, y + 3);
            break;
          case 1:
            drawSpriteFrames(graphics, magicImage, heroSprites[pose * 3 + unit], x, y);
            break;
          default:
            break;
        }
      }
    } else {
      drawSpriteFrames(graphics, monsterImage, enemySpriteData[unit], x, y);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * draws each 6-byte cell {drawX, drawY, clipX, clipY, clipW, clipH} of a sprite
   */
  public final void drawSpriteFrames(Graphics graphics, Image image, byte[] frames, int x, int y) {
    if (frames != null) {
      auxIndex = 0;
      // Cells are read in groups of six, so an empty array, as for monster ids 0-2, draws nothing.
      while (auxIndex + 6 <= frames.length) {
        graphics.setClip(x + frames[auxIndex + 2], y + frames[auxIndex + 3], frames[auxIndex + 4], frames[auxIndex + 5]);
        graphics.drawImage(image, x + frames[auxIndex], y + frames[auxIndex + 1], Graphics.TOP | Graphics.LEFT);
        auxIndex += 6;
      }
    }
  }

  /**
   * Only marker 2 draws here: a bobbing arrow icon centered over a unit of the given width, at x -
   * 18 + width / 2.
   */
  public final void drawUnitMarker(Graphics graphics, int x, int y, int unit, int mode, int marker, int width) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    switch (marker) {
      case 2:
        drawIcon(graphics, x - 15 - 3 + width / 2, y - 15 - blinkPhase * 2, 5);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the four command icons on black circles 20 pixels apart; mode 0 adds a bobbing arrow
   * above the chosen one unless a message is open, and mode 1 draws a ring around it.
   */
  public final void drawCommandBar(Graphics graphics, int mode) {
    loopIndexB = commandCursor * 22;
    loopIndexA = 0;
    while (loopIndexA < 4) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillArc(26 + loopIndexA * 20, 110, 16, 16, 0, 360);
      drawIcon(graphics, 26 + loopIndexA * 20, 110, commandIcons[loopIndexA]);
      loopIndexA++;
    }
    switch (mode) {
      case 0:
        if (!hasMessage) {
          drawIcon(graphics, 18 + loopIndexB, 92 - blinkPhase * 2, 5);
          blinkPhase = (byte) ((blinkPhase + 1) % 2);
          return;
        }
        break;
      case 1:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16759192);
        graphics.drawArc(24 + commandCursor * 20, 108, 19, 19, 0, 360);
        break;
      default:
        break;
    }
  }

  /**
   * returns the last event at (x, y) with the given trigger whose conditions hold, or -1
   */
  public final byte findMapEvent(int x, int y, int trigger) {
    // Keeps scanning after a match, so the last matching event in map order wins.
    byte found = -1;
    loopIndexA = 0;
    while (loopIndexA < mapEventCount) {
      if (mapEvents[loopIndexA] != null && mapEvents[loopIndexA].x == x && mapEvents[loopIndexA].y == y && mapEvents[loopIndexA].trigger == trigger && mapEvents[loopIndexA].meetsConditions(this)) {
        found = (byte) loopIndexA;
      }
      loopIndexA++;
    }
    return found;
  }

  /**
   * Only flag 1 blocks; tiles outside the map are never walkable.
   */
  public final boolean isWalkable(int x, int y) {
    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
      if (mapFlags[x][y] == 1) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Draws the player 16 by 30 from roleImage, then redraws decor flagged 2 over it so scenery can
   * hide the player.
   */
  public final void drawPlayerSprite(Graphics graphics) {
    // Screen position comes from the tile offset to the view: playerX 5 with viewStartX 0 gives (5
    // - 0 - 1) * 16 - 1 = 63, and playerY 10 with viewStartY 0 gives 9 * 8 - 19 = 53.
    spriteX = ((playerX - viewStartX - 1) << 4) - 1;
    spriteY = ((playerY - viewStartY - 1) << 3) - 19;
    updateCameraLock();
    // On a pinned axis the map stays still, so the sprite carries the step offset instead.
    if ((cameraLockFlags & 1) > 0) {
      spriteX += stepOffsetX;
    }
    if ((cameraLockFlags & 2) > 0) {
      spriteY += stepOffsetY;
    }
    graphics.setClip(spriteX, spriteY, 16, 30);
    // Each facing has three 16-pixel frames, 48 pixels per facing; step frames 1 and 3 use frames
    // 1 and 2 and the others frame 0, so facing 3 at step 1 draws from x 112.
    spriteSrcX = (facing - 1) * 48;
    switch (moveState) {
      case 1:
        graphics.drawImage(roleImage, spriteX - spriteSrcX, spriteY, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        switch (moveStep) {
          case 0:
            graphics.drawImage(roleImage, spriteX - spriteSrcX, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
          case 1:
            graphics.drawImage(roleImage, spriteX - spriteSrcX - 16, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            graphics.drawImage(roleImage, spriteX - spriteSrcX, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            graphics.drawImage(roleImage, spriteX - spriteSrcX - 32, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // decor flagged 2 is drawn over the player
    drawX = drawStartX;
    drawY = drawStartY;
    tileRow = viewStartY;
    while (tileRow < viewEndY) {
      tileCol = viewStartX;
      while (tileCol < viewEndX) {
        if (tileCol >= 0 && tileRow >= 0 && tileCol < mapWidth && tileRow < mapHeight) {
          if (mapDecor[tileCol][tileRow] >= 0 && mapFlags[tileCol][tileRow] == 2) {
            graphics.setClip(drawX, drawY, 16, 8);
            // Decor is indexed with 8 columns per row here: id 19 is row 2, column 3.
            srcRow = mapDecor[tileCol][tileRow] >> 3;
            srcCol = mapDecor[tileCol][tileRow] - (srcRow << 3);
            graphics.drawImage(tilesetImage, drawX - (srcCol << 4), drawY - (srcRow << 3), Graphics.TOP | Graphics.LEFT);
          }
          drawX += 16;
        } else {
          drawX += 16;
        }
        tileCol++;
      }
      drawX = drawStartX;
      drawY += 8;
      tileRow++;
    }
  }

  /**
   * Drops the map and its events so enterMap reloads them and the old arrays can be collected.
   */
  public final void clearMapData() {
    mapTiles = null;
    mapFlags = null;
    mapDecor = null;
    drawX = 0;
    drawY = 0;
    mapEvents = null;
  }

  /**
   * Reads the current map from its pack: maps 1-3 from /m.1, 4-6 from /m.2, others from /m.3. The
   * entry named by the map number holds its size, run-length coded cells, encounter data and
   * events; afterwards the map's tile set is loaded. Any read error is swallowed, leaving what was
   * read so far.
   */
  public final void loadMap() {
    try {
      String path = "/m.";
      String fileName;
      if (currentMap < 4) {
        fileName = path + "1";
      } else if (currentMap < 7) {
        fileName = path + "2";
      } else {
        fileName = path + "3";
      }
      InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream(fileName);
      DataInputStream stream = new DataInputStream(resourceStream);
      // Pack layout: 4 skipped bytes, an entry count, then per entry a name length, the name in
      // ISO8859_1, an int size and that many bytes of data; entries that do not match are skipped.
      stream.skipBytes(4);
      byte entryCount = stream.readByte();
      for (int entry = 0; entry < entryCount; entry++) {
        byte nameLength = stream.readByte();
        byte[] nameBytes = new byte[nameLength];
        stream.readFully(nameBytes, 0, nameLength);
        String name = new String(nameBytes, "ISO8859_1");
        int size = stream.readInt();
        if (name.equals(String.valueOf(currentMap))) {
          break;
        }
        stream.skipBytes(size);
      }
      mapWidth = stream.readByte();
      mapHeight = stream.readByte();
      mapTiles = new byte[mapWidth][mapHeight];
      mapFlags = new byte[mapWidth][mapHeight];
      mapDecor = new byte[mapWidth][mapHeight];
      // run-length coded: -2 followed by a count repeats the previous tile
      short repeat = 0;
      // Cells are stored column by column, three bytes each. After -2 and a count of 5, the
      // current cell and the next four copy the last cell: repeat is set to 4 and counts down.
      loopIndexA = 0;
      while (loopIndexA < mapWidth) {
        loopIndexB = 0;
        while (loopIndexB < mapHeight) {
          if (repeat > 0) {
            repeat--;
          } else {
            byte value = stream.readByte();
            if (value == -2) {
              repeat = (short) (stream.readShort() - 1);
            } else {
              tileBuffer[0] = value;
              tileBuffer[1] = stream.readByte();
              tileBuffer[2] = stream.readByte();
            }
          }
          mapTiles[loopIndexA][loopIndexB] = tileBuffer[0];
          mapFlags[loopIndexA][loopIndexB] = tileBuffer[1];
          mapDecor[loopIndexA][loopIndexB] = tileBuffer[2];
          loopIndexB++;
        }
        loopIndexA++;
      }
      encounterPoolSize = stream.readByte();
      // The encounter byte is scaled by 10 into per mille, so 10 becomes 100, a 10% roll.
      encounterChance = (short) (stream.readByte() * 10);
      loopIndexA = 0;
      poolEnemyCount = 0;
      while (loopIndexA < 5) {
        encounterPool[loopIndexA] = stream.readByte();
        if (encounterPool[loopIndexA] >= 3) {
          poolEnemyCount++;
        }
        loopIndexA++;
      }
      mapEventCount = stream.readByte();
      mapEvents = new GameEvent[mapEventCount];
      loopIndexA = 0;
      while (loopIndexA < mapEventCount) {
        // Each event record holds a trigger byte, the id, x and y as ints, then byte-counted lists
        // of condition pairs, flag pairs, messages (int length, UTF-8 text, int type), actions and
        // five-int tile changes, three map ints, enemies when the following byte is 1, and the
        // next event id.
        GameEvent event = new GameEvent();
        event.trigger = stream.readByte();
        event.eventId = stream.readInt();
        event.x = stream.readInt();
        event.y = stream.readInt();
        menuIndex = stream.readByte();
        event.conditions = new short[menuIndex][2];
        loopIndexB = 0;
        while (loopIndexB < menuIndex) {
          event.addCondition(stream.readInt(), stream.readInt());
          loopIndexB++;
        }
        menuIndex = stream.readByte();
        event.flagValues = new short[menuIndex][2];
        loopIndexB = 0;
        while (loopIndexB < menuIndex) {
          event.addFlagValue(stream.readInt(), stream.readInt());
          loopIndexB++;
        }
        menuIndex = stream.readByte();
        event.messages = new String[menuIndex];
        event.messageTypes = new byte[menuIndex];
        loopIndexB = 0;
        while (loopIndexB < menuIndex) {
          scratchValue = stream.readInt();
          byte[] textBytes = new byte[scratchValue];
          stream.readFully(textBytes, 0, scratchValue);
          event.addMessage(new String(textBytes, "UTF-8"), stream.readInt());
          loopIndexB++;
        }
        menuIndex = stream.readByte();
        event.actionIds = new short[menuIndex];
        event.actionValues = new short[menuIndex];
        loopIndexB = 0;
        while (loopIndexB < menuIndex) {
          event.addAction(stream.readInt(), stream.readInt());
          loopIndexB++;
        }
        menuIndex = stream.readByte();
        event.tileChanges = new byte[menuIndex][5];
        loopIndexB = 0;
        while (loopIndexB < menuIndex) {
          event.addTileChange(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
          loopIndexB++;
        }
        event.setMap(stream.readInt(), stream.readInt(), stream.readInt());
        menuIndex = stream.readByte();
        if (menuIndex == 1) {
          event.setEnemies(stream.readInt(), stream.readInt(), stream.readInt());
        }
        event.nextEventId = stream.readInt();
        event.applyTileChanges(this);
        mapEvents[loopIndexA] = event;
        loopIndexA++;
      }
      stream.close();
    } catch (Exception e) {
    }
    // Tile set 1 serves maps 1-3, set 3 maps 4, 7, 8 and 10, and set 2 maps 5, 6 and 9; other maps
    // keep the set already loaded.
    switch (currentMap) {
      case 1:
      case 2:
      case 3:
        loadTileset((byte) 1);
        return;
      case 4:
      case 7:
      case 8:
      case 10:
        loadTileset((byte) 3);
        break;
      case 5:
      case 6:
      case 9:
        loadTileset((byte) 2);
        return;
      default:
        break;
    }
  }

  /**
   * first call shows the loading screen, the second (from drawGameScreen) loads the map and places the camera
   */
  public final void enterMap(int mapId) {
    if (mapLoadPhase == 0) {
      // Re-entering the same map keeps its data and skips the reload in the second phase.
      if (currentMap != mapId) {
        clearMapData();
        currentMap = mapId;
        mapUnchanged = 0;
      } else {
        mapUnchanged = 1;
      }
      // subState 3 draws the loading text in the next frame, and subState 4 then calls back here
      // with mapLoadPhase 1; callers start from phase 0, as the menu and loadGame do.
      screenState = STATE_WORLD;
      subState = 3;
      mapLoadPhase = 1;
      return;
    }
    if (mapUnchanged == 0) {
      loadMap();
    }
    System.gc();
    stepOffsetX = 0;
    stepOffsetY = 0;
    moveState = 1;
    moveStep = 0;
    pendingKey = 8888;
    mapLoadPhase = 0;
    // The camera goes stopDistance + 1 tiles behind the player, clamped at -1, and is pulled back
    // so the view ends at the map edge.
    cameraX = playerX - stopDistanceX - 1;
    cameraY = playerY - stopDistanceY - 1;
    loopIndexA = 0;
    if (cameraX <= -1) {
      cameraX = -1;
      loopIndexA = 1;
    }
    if (cameraX + viewTilesX + 2 > mapWidth - 1) {
      if (loopIndexA == 1) {
        // A map narrower than the view is centered: with cameraX clamped to -1, a 10-tile view (8
        // + 2) and a 6-tile map, cameraX moves by (10 - 6) / 2 = 2, to -3.
        cameraX -= (viewTilesX + 2 - mapWidth) / 2;
      } else {
        // Otherwise the view's right edge is placed at the map's last column: width 20 gives
        // cameraX 20 - 9 = 11.
        cameraX = mapWidth - (viewTilesX + 1);
      }
    }
    loopIndexA = 0;
    if (cameraY <= -1) {
      cameraY = -1;
      loopIndexA = 1;
    }
    if (cameraY + viewTilesY + 2 >= mapHeight - 1) {
      if (loopIndexA == 1) {
        cameraY -= (viewTilesY + 2 - mapHeight) / 2;
        return;
      }
      cameraY = mapHeight - (viewTilesY + 1);
    }
  }

  /**
   * Loads the battle backdrop with the given id from /f.d, in the same pack and run-length format
   * as loadMap; only ground and decor are kept, and the flag byte is read and dropped.
   */
  public final void loadBackdrop(int backdropId) {
    backdropTiles = null;
    try {
      InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream("/f.d");
      DataInputStream stream = new DataInputStream(resourceStream);
      stream.skipBytes(4);
      byte entryCount = stream.readByte();
      for (int entry = 0; entry < entryCount; entry++) {
        System.gc();
        byte nameLength = stream.readByte();
        byte[] nameBytes = new byte[nameLength];
        stream.readFully(nameBytes, 0, nameLength);
        String name = new String(nameBytes, "ISO8859_1");
        int size = stream.readInt();
        if (name.equals(String.valueOf(backdropId))) {
          break;
        }
        stream.skipBytes(size);
      }
      backdropWidth = stream.readByte();
      backdropHeight = stream.readByte();
      System.gc();
      backdropTiles = new byte[backdropWidth][backdropHeight];
      backdropDecor = new byte[backdropWidth][backdropHeight];
      short repeat = 0;
      loopIndexA = 0;
      while (loopIndexA < backdropWidth) {
        loopIndexB = 0;
        while (loopIndexB < backdropHeight) {
          if (repeat > 0) {
            repeat--;
          } else {
            byte value = stream.readByte();
            if (value == -2) {
              repeat = (short) (stream.readShort() - 1);
            } else {
              tileBuffer[0] = value;
              tileBuffer[1] = stream.readByte();
              tileBuffer[2] = stream.readByte();
            }
          }
          backdropTiles[loopIndexA][loopIndexB] = tileBuffer[0];
          backdropDecor[loopIndexA][loopIndexB] = tileBuffer[2];
          loopIndexB++;
        }
        loopIndexA++;
      }
      stream.close();
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Loads tile image N.png from /b.d for set N, derives tileCols from its width at 16 pixels per
   * tile, and loads backdrop N with it; a repeated request does nothing.
   */
  public final void loadTileset(byte tileset) {
    if (loadedTileset == tileset) {
      return;
    }
    loadedTileset = tileset;
    tileImage = null;
    tileImage = loadPackedImage(tileset + ".png", "/b.d");
    tileCols = tileImage.getWidth() / 16;
    loadBackdrop(tileset);
  }

  /**
   * Decodes every entry of /c.d into an Image and keeps those whose names match the six image
   * fields; other entries are decoded and dropped.
   */
  public final void loadImages() {
    try {
      InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream("/c.d");
      DataInputStream stream = new DataInputStream(resourceStream);
      stream.skipBytes(4);
      byte entryCount = stream.readByte();
      for (int entry = 0; entry < entryCount; entry++) {
        byte nameLength = stream.readByte();
        byte[] nameBytes = new byte[nameLength];
        stream.readFully(nameBytes, 0, nameLength);
        String name = new String(nameBytes, "ISO8859_1");
        int size = stream.readInt();
        byte[] imageBytes = new byte[size];
        stream.readFully(imageBytes, 0, size);
        Image image = Image.createImage(imageBytes, 0, imageBytes.length);
        if (name.equals("head.png")) {
          headImage = image;
        }
        if (name.equals("magic.png")) {
          magicImage = image;
        }
        if (name.equals("role.png")) {
          roleImage = image;
        }
        if (name.equals("bk3.png")) {
          tilesetImage = image;
        }
        if (name.equals("main.png")) {
          mainImage = image;
        }
        if (name.equals("1.png")) {
          monsterImage = image;
        }
      }
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Queues text for the message box. Because it appends, messages shown before the box closes join
   * into one and the last portrait wins; saveGame and loadGame clear messageText first so only
   * their own notice shows.
   */
  public final void showMessage(String text, int portrait) {
    messageText = messageText + text;
    messagePortrait = portrait;
    hasMessage = true;
    messageLine = 0;
  }

  /**
   * Confirm, down and both soft keys move to the next line, and up goes back one; drawMessage
   * closes the box after the last line.
   */
  public final void updateDialog() {
    switch (pendingKey) {
      case -7:
      case -6:
      case -2:
      case KEY_NUM5:
        messageLine++;
        break;
      case -1:
        if (messageLine > 0) {
          messageLine--;
        }
        break;
      default:
        break;
    }
    pendingKey = 8888;
  }

  public final void drawMessage(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    drawFrame(graphics, 1, 0, 73);
    if (messagePortrait >= 0 && messagePortrait <= 11) {
      graphics.setColor(0);
      graphics.drawRect(8, 47, 25, 25);
      drawImageClip(graphics, headImage, 9, 48, 24, 24, 9 - 24 * messagePortrait, 48);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int line = 0;
    int column = 0;
    int start;
    for (start = 0; start < messageText.length() && line < messageLine; start++) {
      column++;
      if (column >= lineWidth || messageText.charAt(start) == '\n') {
        line++;
        column = 0;
      }
    }
    if (start < messageText.length()) {
      graphics.setColor(15195071);
      drawTextBlock(graphics, messageText, 6, 77, start, 1, lineWidth);
      drawIcon(graphics, 106, 96 - messageBlink * 2, 5);
      messageBlink = (byte) ((messageBlink + 1) % 2);
      return;
    }
    messageLine = 0;
    messageText = "";
    hasMessage = false;
  }

  /**
   * Every frame uses the medium plain system font.
   */
  public final void setFont(Graphics graphics) {
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
  }

  /**
   * draws up to maxRows lines of lineLength characters from start; '&' resets the line length count
   */
  public final void drawTextBlock(Graphics graphics, String text, int x, int y, int start, int maxRows, int lineLength) {
    String line = "";
    int row = 0;
    int column = 0;
    for (; start < text.length() && row < maxRows; start++) {
      if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
        line = line + text.charAt(start);
      }
      // A row is flushed when the count reaches lineLength, at a newline, or at the last
      // character, with rows 18 pixels apart. With lineLength 6, "abcdefgh" gives "abcdef" and
      // "gh", while "ab&cdefg" stays one row of seven letters because '&' restarts the count after
      // 3.
      if (++column >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
        graphics.drawString(line, x, y + row * 18, 0);
        row++;
        column = 0;
        line = "";
      }
      if (text.charAt(start) == '&') {
        column = 0;
      }
    }
  }

  /**
   * Saves the game to one record. The layout is the map id, x and y as bytes, total play time as a
   * long, gold, per hero 32 shorts and an int of experience, per item a short count (ids 46-50
   * also their value), then the 200 flag bytes; loadGame reads the same order, so both change
   * together.
   */
  public final void saveGame() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The map id and position go into single bytes and come back through readByte, so they
      // round-trip only within -128 to 127.
      out.writeByte(currentMap);
      out.writeByte(playerX);
      out.writeByte(playerY);
      out.writeLong(System.currentTimeMillis() - playStartTime + savedPlayTime);
      out.writeInt(gold);
      loopIndexA = 0;
      while (loopIndexA < heroStats.length) {
        loopIndexB = 0;
        while (loopIndexB < heroStats[0].length) {
          out.writeShort(heroStats[loopIndexA][loopIndexB]);
          loopIndexB++;
        }
        out.writeInt(heroExp[loopIndexA]);
        loopIndexA++;
      }
      loopIndexA = 0;
      while (loopIndexA < itemStats.length) {
        out.writeShort(itemStats[loopIndexA][0]);
        if (loopIndexA > 45) {
          out.writeShort(itemStats[loopIndexA][1]);
        }
        loopIndexA++;
      }
      loopIndexA = 0;
      while (loopIndexA < flagBytes.length) {
        out.writeByte(flagBytes[loopIndexA]);
        loopIndexA++;
      }
      byte[] data = bytes.toByteArray();
      out.close();
      bytes.close();
      RecordStore store = RecordStore.openRecordStore("sunx_ht", true);
      // The first save adds record 1, and later saves overwrite it. The store is closed even when
      // writing fails.
      try {
        if (store.getNumRecords() <= 0) {
          // The first save adds a record, which the record store numbers 1, so later saves and
          // loadGame address it as record 1.
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
      System.gc();
      // Pending text is cleared so only the save notice shows.
      messageText = "";
      showMessage("\u4fdd\u5b58\u6210\u529f", -1);
    } catch (Exception e) {
      messageText = "";
      showMessage("\u4fdd\u5b58\u5931\u8d25", -1);
    }
  }

  /**
   * returns 0 when there is no saved game
   */
  public final byte loadGame() {
    try {
      RecordStore store = RecordStore.openRecordStore("sunx_ht", true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        tempValue = in.readByte();
        playerX = in.readByte();
        playerY = in.readByte();
        savedPlayTime = in.readLong();
        // The saved play time becomes the base, and the session clock restarts now.
        playStartTime = System.currentTimeMillis();
        gold = in.readInt();
        loopIndexA = 0;
        while (loopIndexA < heroStats.length) {
          loopIndexB = 0;
          while (loopIndexB < heroStats[0].length) {
            heroStats[loopIndexA][loopIndexB] = in.readShort();
            loopIndexB++;
          }
          heroExp[loopIndexA] = in.readInt();
          loopIndexA++;
        }
        loopIndexA = 0;
        while (loopIndexA < itemStats.length) {
          itemStats[loopIndexA][0] = in.readShort();
          if (loopIndexA > 45) {
            itemStats[loopIndexA][1] = in.readShort();
          }
          loopIndexA++;
        }
        loopIndexA = 0;
        while (loopIndexA < flagBytes.length) {
          flagBytes[loopIndexA] = in.readByte();
          loopIndexA++;
        }
        in.close();
        bytes.close();
        System.gc();
        // currentMap -1 makes enterMap reload even the same map, starting at its loading-screen
        // phase.
        currentMap = -1;
        mapLoadPhase = 0;
        enterMap(tempValue);
        return 1;
      }
      store.closeRecordStore();
      // Clears pending text so only the no-save notice shows.
      messageText = "";
      showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
      return 0;
    } catch (Exception e) {
      return 1;
    }
  }

  /**
   * reads the named image out of a packed resource file
   */
  public final Image loadPackedImage(String imageName, String packPath) {
    try {
      InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream(packPath);
      DataInputStream stream = new DataInputStream(resourceStream);
      stream.skipBytes(4);
      byte entryCount = stream.readByte();
      int entry = 0;
      while (entry < entryCount) {
        byte nameLength = stream.readByte();
        byte[] nameBytes = new byte[nameLength];
        stream.readFully(nameBytes, 0, nameLength);
        String name = new String(nameBytes, "ISO8859_1");
        int size = stream.readInt();
        // Entries before the match are skipped by size; the method returns null when the name is
        // absent.
        if (!name.equals(imageName)) {
          stream.skipBytes(size);
          entry++;
          continue;
        }
        byte[] imageBytes = new byte[size];
        stream.readFully(imageBytes, 0, size);
        Image image = Image.createImage(imageBytes, 0, imageBytes.length);
        stream.close();
        return image;
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Draws the text nine times at offsets -1 to 1 in the outline color, then once centered in the
   * main color; loopIndexA and loopIndexB are overwritten.
   */
  public final void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor) {
    graphics.setColor(outlineColor);
    loopIndexA = -1;
    while (loopIndexA <= 1) {
      loopIndexB = -1;
      while (loopIndexB <= 1) {
        graphics.drawString(text, x + loopIndexA, y + loopIndexB, Graphics.TOP | Graphics.HCENTER);
        loopIndexB++;
      }
      loopIndexA++;
    }
    graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Stores the latest key for the next frame, replacing any unread one. Number keys 2, 4, 6 and 8
   * become up (-1), left (-3), right (-4) and down (-2), and the select key -5 becomes KEY_NUM5,
   * so screens test one code for each; the soft keys -6 and -7 pass through.
   */
  public final void keyPressed(int keyCode) {
    // number keys 2/4/6/8 act as the direction keys
    switch (keyCode) {
      case KEY_NUM2:
        keyCode = -1;
        break;
      case KEY_NUM4:
        keyCode = -3;
        break;
      case KEY_NUM6:
        keyCode = -4;
        break;
      case KEY_NUM8:
        keyCode = -2;
        break;
      default:
        break;
    }
    pendingKey = keyCode;
    if (keyCode == -5) {
      pendingKey = KEY_NUM5;
    }
  }

  /**
   * Releasing a direction while walking clears the pending key, so the player stops after the
   * current step; on other screens, and for other keys, the press stays until a screen consumes
   * it.
   */
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case KEY_NUM2:
        keyCode = -1;
        break;
      case KEY_NUM4:
        keyCode = -3;
        break;
      case KEY_NUM6:
        keyCode = -4;
        break;
      case KEY_NUM8:
        keyCode = -2;
        break;
      default:
        break;
    }
    if (screenState == STATE_WORLD && subState == 0 && !hasMessage) {
      switch (keyCode) {
        case -4:
        case -3:
        case -2:
        case -1:
          pendingKey = 8888;
          break;
        default:
          break;
      }
    }
  }
}
