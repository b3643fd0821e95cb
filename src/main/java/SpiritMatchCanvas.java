/*
 * Runs a 5×5 rotate-and-match puzzle on a full-screen MIDP canvas, with the pause menu, help,
 * about and rankings screens drawn on the same canvas. A background thread calls repaint about
 * every 100 ms, and each paint first handles the one key that keyPressed left in pendingKey and
 * then advances the game by one frame, so input, animations and the draining time bar all move at
 * that rate. During play, shiftSelectedLine rotates a row or column and resolveMatches marks full
 * lines and awards score, time and buildings. drawBoard then steps the flash, clear and refill
 * animation and looks for further matches. Level settings, score, pause state and rankings are
 * shared through PocketMID.instance, and releaseImages stops the thread before control passes back
 * to PocketMID.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpiritMatchCanvas extends Canvas implements Runnable {
   private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Thread thread;
   private boolean running;
   /**
    * 48 means no key is waiting; handleInput and handleMenuKey reset to it after acting on a key.
    * 48 is also KEY_NUM0's code, and keyPressed passes it through unchanged, so pressing 0 looks
    * the same as no key.
    */
   private int pendingKey = 48;
   /**
    * Top-left corner of the board in pixels; cells are 24 px wide on a 28 px pitch.
    */
   private int boardX = 8;
   private int boardY = 50;
   private Image blackImage;
   private Image npcImage;
   private Image roleImage;
   private Image buildingImage;
   private Image textImage;
   private Image numberImage;
   private Image gameOverImage;
   private Image logoLeftImage;
   private int cursorRow;
   private int cursorCol;
   private int blinkFrame;
   /**
    * Cell values: 0 is empty, 1 to spiritKinds is a spirit kind, kind+20 is a matched cell still
    * flashing, and kind+10 is a cell waiting to be emptied. drawBoard moves cells through these
    * states.
    */
   private int[][] board = new int[5][5];
   /**
    * Width in pixels of the time bar, from 0 to 91. Matches add progressStep, the frame timer in
    * drawGame takes it away, and going below 0 loses the game.
    */
   private int progressWidth;
   /**
    * Buildings earned this level, drawn as a stack in drawHud; reaching 12 clears the level.
    */
   private int bonusCount;
   /**
    * When true, direction keys rotate the cursor's row or column instead of moving the cursor.
    */
   private boolean selectMode;
   private boolean arrowBlink;
   /**
    * True from a match until the refill settles. While it is set, consumeInput rejects keys and no
    * new matches are looked for.
    */
   private boolean animating;
   private boolean flashToggle;
   /**
    * Counts frames since the latest match: cells flash while it is 4 or less, and at 5 drawBoard
    * starts emptying them.
    */
   private int animTimer;
   /**
    * Set while drawBoard refills empty cells; clearTimer then counts five settling frames before
    * animating ends.
    */
   private boolean clearing;
   private int clearTimer;
   private boolean levelCleared;
   private boolean gameLost;
   /**
    * Frames between one-pixel drops of the time bar; lower levels get larger values.
    */
   private int fallInterval;
   private int progressStep;
   /**
    * Matched lines counted toward the next building; it resets to 0 when it reaches
    * linesPerBuilding.
    */
   private int lineCounter;
   private int linesPerBuilding;
   private int spiritKinds;
   private int fallTimer;
   private int level;
   private int score;
   private int scoreGain;
   private boolean menuRequested;
   private boolean nextLevelRequested;
   private Random random = new Random();
   /**
    * Frame counter for drawCurtain. It is never reset to 0, and after frame 46 it loops back to
    * 34.
    */
   private int curtainFrame;
   /**
    * Sprite columns of npcImage shown in the two curtain corners; they step in opposite directions
    * through 0 to 6.
    */
   private int[] scrollOffsets = new int[]{0, 6};
   private Image logoImage;
   private Image titleTextImage;
   private Image arrowImage;
   private Image backImage;
   private Image titleImage;
   private String[][] aboutTexts = new String[][]{{"示例工作室:"}, {"www.studio.example"}, {"客服电话及邮箱："}, {"000-00000000"}, {"service@studio.example"}};
   private String[] helpLines = new String[]{"按键设置:", "上/2: 上移动", "下/8: 下移动", "左/4: 左移动", "右/6: 右移动", "中间键/5:确定和取消", "位置", "右软键:确定/调出菜单", "左软键:返回", "游戏玩法:", "玩家开始游戏，用上下", "左右按2，4，6，8键可", "以控制标志在游戏中的", "4个方向的行动，", "在可以移动标志状态下", "按确定键，此时标志变", "为不能移动,但是可以", "按照此标志为中心移动", "同行或者同列的其它精", "灵按照玩家选择方向按", "顺序转动，当每行或者", "每列有5个同样精灵时", "候此行消失，会从外", "滚入新精灵充满。", "此状态下再次按确定", "可以恢复到继续移动标", "志行动。", "游戏共有99关限制，每", "过5关时间进度会加快并", "且过关需要消失数量", "增加，可以挑战个人", "的极限。"};
   private boolean helpOpen;
   private boolean aboutOpen;
   private boolean rankOpen;
   private int aboutLine;
   /**
    * First help line on screen; helpEnd is one past the last line shown.
    */
   private int helpScroll;
   private int helpEnd;
   private boolean helpScrollDown = true;
   /**
    * Main-menu entry: 0 resume, 1 help, 2 about, 4 rankings, 5 exit. handleMenuKey skips 3, and
    * drawMainMenu wraps the index.
    */
   private int menuIndex;
   /**
    * Set for one drawn frame after an arrow key, so the matching arrow is nudged 2 px outward.
    */
   private boolean rightArrowPressed;
   private boolean leftArrowPressed;

   public SpiritMatchCanvas() {
      // Must be true before the thread starts, or run's loop would end at once.
      this.running = true;
      // Deals the board and level settings before the first frame is painted.
      this.loadImages();
      this.setFullScreenMode(true);
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void paint(Graphics g) {
      // A repaint can still come after releaseImages, before the display shows the next screen.
      if(!this.running) {
         return;
      }

      // The fill starts at -1 and uses the canvas size, so it clears the visible area before each
      // frame.
      g.setColor(0);
      g.fillRect(-1, -1, this.getWidth(), this.getHeight());
      g.setFont(font);
      // Only one of the menu or the game advances per frame, so the time bar stops while the menu
      // is open.
      if(PocketMID.instance.gamePaused) {
         this.handleMenuKey(this.pendingKey);
         this.drawMenu(g);
         this.drawCurtain(g);
      } else {
         this.handleInput(this.pendingKey);
         this.drawGame(g);
         // Checked after drawGame so that the frame where the key was pressed is still drawn
         // before the images are dropped.
         if(this.menuRequested) {
            this.releaseImages();
            PocketMID.instance.showMenu();
         } else if(this.nextLevelRequested) {
            this.releaseImages();
            PocketMID.instance.startLevel();
         }
      }

   }

   // Maps number keys and device-specific soft key codes onto the codes used by the game logic.
   public void keyPressed(int keyCode) {
      // Number keys 2, 8, 4, 6 and 5 become up (-1), down (-2), left (-3), right (-4) and select
      // (-5).
      if(keyCode == KEY_NUM2) {
         keyCode = -1;
      } else if(keyCode == KEY_NUM8) {
         keyCode = -2;
      } else if(keyCode == KEY_NUM4) {
         keyCode = -3;
      } else if(keyCode == KEY_NUM6) {
         keyCode = -4;
      } else if(keyCode == KEY_NUM5) {
         keyCode = -5;
      } else if(keyCode != 1 && keyCode != -1) {
         if(keyCode == 6 || keyCode == -6) {
            keyCode = -2;
         } else if(keyCode == 2 || keyCode == -2) {
            keyCode = -3;
         } else if(keyCode == 5 || keyCode == -5) {
            keyCode = -4;
         } else if(keyCode == 20 || keyCode == -20) {
            keyCode = -5;
         } else if(keyCode != 21 && keyCode != -21) {
            if(keyCode == 22 || keyCode == -22) {
               keyCode = -6;
            }
         } else {
            keyCode = -7;
         }
      } else {
         keyCode = -1;
      }

      // Only the latest press is kept; a second press before the next frame replaces the first.
      this.pendingKey = keyCode;
   }

   public void handleInput(int key) {
      // If the key is rejected, pendingKey is not reset, so it takes effect on a later frame. A
      // rotation pressed during an animation runs once the animation ends.
      if(this.consumeInput(key)) {
         // Without select mode, the cursor wraps around the edges: up from row 0 goes to row 4.
         if(key == -1) {
            if(this.selectMode) {
               this.shiftSelectedLine(key);
            } else if(--this.cursorRow < 0) {
               this.cursorRow = 4;
            }
         } else if(key == -2) {
            if(this.selectMode) {
               this.shiftSelectedLine(key);
            } else if(++this.cursorRow > 4) {
               this.cursorRow = 0;
            }
         } else if(key == -3) {
            if(this.selectMode) {
               this.shiftSelectedLine(key);
            } else if(--this.cursorCol < 0) {
               this.cursorCol = 4;
            }
         } else if(key == -4) {
            if(this.selectMode) {
               this.shiftSelectedLine(key);
            } else if(++this.cursorCol > 4) {
               this.cursorCol = 0;
            }
         } else if(key == -5) {
            // Select toggles between moving the cursor and rotating through it; drawBoard also
            // turns select mode off once a match has settled.
            this.selectMode = !this.selectMode;
         } else if(key == -6) {
            // During play, -6 opens the menu, which paint shows while gamePaused is true. After
            // a win it raises selectedLevel, kept at most 99.
            if(this.levelCleared) {
               ++PocketMID.instance.selectedLevel;
               if(PocketMID.instance.selectedLevel > 99) {
                  PocketMID.instance.selectedLevel = 99;
               }

               this.nextLevelRequested = true;
            } else if(this.gameLost) {
               this.menuRequested = true;
            } else {
               PocketMID.instance.gamePaused = true;
            }
         } else if(key == -7) {
            // On a lost game, -7 exits; on a cleared level, it sends the player back to the menu.
            if(this.gameLost) {
               PocketMID.exitApp();
            }

            if(this.levelCleared) {
               this.menuRequested = true;
            }
         }

         // Resetting here makes each press act only once, even though handleInput runs every
         // frame.
         this.pendingKey = 48;
      }

   }

   /**
    * Also advances the flash animation. handleInput calls it every frame, so animTimer counts
    * frames while animating is true.
    */
   public boolean consumeInput(int key) {
      boolean accept = true;
      // No key waiting means no action, but the animation step below still runs.
      if(this.pendingKey == 48) {
         accept = false;
      }

      // flashToggle alternates each frame for the first four frames, then stays false while
      // drawBoard empties the cells.
      if(this.animating) {
         ++this.animTimer;
         if(this.animTimer > 4) {
            this.flashToggle = false;
         } else {
            this.flashToggle = !this.flashToggle;
         }

         return false;
      } else {
         // After a level clear or a lost game, only -6 and -7 are accepted. Other keys stay
         // pending until another press replaces them.
         if((this.levelCleared || this.gameLost) && key != -6 && key != -7) {
            accept = false;
         }

         return accept;
      }
   }

   // Rotates the cursor's column (up/down) or row (left/right) by one cell.
   public void shiftSelectedLine(int key) {
      // wrapped holds the cell overwritten first. For example, up on a column reading 1,2,3,4,5 from
      // the top gives 2,3,4,5,1.
      int wrapped = 0;
      // Up and left copy forward from index 0, and down and right copy backward from index 4, so
      // each cell is read before it is overwritten.
      int n;
      int j;
      if(key == -1) {
         wrapped = this.board[0][this.cursorCol];

         for(n = 0; n < 5; ++n) {
            if(n == 4) {
               this.board[n][this.cursorCol] = wrapped;
            } else {
               this.board[n][this.cursorCol] = this.board[n + 1][this.cursorCol];
            }
         }
      } else if(key == -2) {
         wrapped = this.board[4][this.cursorCol];

         for(j = 4; j >= 0; --j) {
            if(j == 0) {
               this.board[j][this.cursorCol] = wrapped;
            } else {
               this.board[j][this.cursorCol] = this.board[j - 1][this.cursorCol];
            }
         }
      } else if(key == -3) {
         wrapped = this.board[this.cursorRow][0];

         for(n = 0; n < 5; ++n) {
            if(n == 4) {
               this.board[this.cursorRow][n] = wrapped;
            } else {
               this.board[this.cursorRow][n] = this.board[this.cursorRow][n + 1];
            }
         }
      } else if(key == -4) {
         wrapped = this.board[this.cursorRow][4];

         for(j = 4; j >= 0; --j) {
            if(j == 0) {
               this.board[this.cursorRow][j] = wrapped;
            } else {
               this.board[this.cursorRow][j] = this.board[this.cursorRow][j - 1];
            }
         }
      }

      // A rotation that completes a line starts the match animation immediately.
      if(!this.animating) {
         this.resolveMatches();
      }

   }

   // Marks every row and column made of one kind of spirit as matched and awards score and time.
   public void resolveMatches() {
      // Counts cells that differ from the line's first cell; it is reset after each row and each
      // column check.
      int mismatches = 0;

      for(int line = 0; line < 5; ++line) {
         int k;
         for(k = 0; k < 5; ++k) {
            // A line matches when every cell holds the spirit of its first cell. A cell shared with
            // a line matched earlier in this same pass is already raised by 20, so both are
            // compared modulo 20.
            if(this.board[line][0] % 20 != this.board[line][k] % 20) {
               ++mismatches;
            }
         }

         // Row matched. If its first cell is already marked from this pass, all cells copy that
         // marked value; otherwise each cell gets 20 added. For example, a row of 3s becomes all
         // 23s.
         if(mismatches == 0) {
            if(this.board[line][0] > 20) {
               for(k = 0; k < 5; ++k) {
                  this.board[line][k] = this.board[line][0];
               }
            } else {
               for(k = 0; k < 5; ++k) {
                  this.board[line][k] = this.board[line][k] % 20 + 20;
               }
            }

            // Each matched line earns scoreGain and progressStep on its own, so a crossing row and
            // column score twice.
            this.animating = true;
            this.animTimer = 0;
            this.score += this.scoreGain;
            PocketMID.instance.currentScore += this.scoreGain;
            ++this.lineCounter;
            // Every linesPerBuilding matched lines earn one building, and twelve buildings clear the
            // level in drawBoard.
            if(this.lineCounter >= this.linesPerBuilding) {
               this.lineCounter = 0;
               ++this.bonusCount;
            }

            // The bar is capped at 91 px, its full width.
            this.progressWidth += this.progressStep;
            if(this.progressWidth > 91) {
               this.progressWidth = 91;
            }
         }

         mismatches = 0;

         // Same test for column line, run after row line in the same pass, so a cell where they
         // cross may already be marked.
         for(k = 0; k < 5; ++k) {
            if(this.board[0][line] % 20 != this.board[k][line] % 20) {
               ++mismatches;
            }
         }

         if(mismatches == 0) {
            if(this.board[0][line] > 20) {
               for(k = 0; k < 5; ++k) {
                  this.board[k][line] = this.board[0][line];
               }
            } else {
               for(k = 0; k < 5; ++k) {
                  this.board[k][line] = this.board[k][line] % 20 + 20;
               }
            }

            this.animating = true;
            this.animTimer = 0;
            this.score += this.scoreGain;
            PocketMID.instance.currentScore += this.scoreGain;
            ++this.lineCounter;
            if(this.lineCounter >= this.linesPerBuilding) {
               this.lineCounter = 0;
               ++this.bonusCount;
            }

            this.progressWidth += this.progressStep;
            if(this.progressWidth > 91) {
               this.progressWidth = 91;
            }
         }

         mismatches = 0;
      }

   }

   /**
    * Draws one game frame and, while the level is still in play, advances the time bar.
    */
   public void drawGame(Graphics g) {
      this.drawHud(g);
      this.drawBoard(g);
      this.drawCursor(g);
      if(this.levelCleared) {
         this.drawWinMenu(g);
         this.drawCurtain(g);
      } else if(this.gameLost) {
         this.drawLoseMenu(g);
         this.drawCurtain(g);
      } else {
         // fallTimer counts frames up to fallInterval. At levels up to 5 (interval 8), the full 91
         // px bar needs 92 drops, which is 736 frames or at least 73.6 s without matches.
         ++this.fallTimer;
         if(this.fallTimer == this.fallInterval) {
            this.fallTimer = 0;
            --this.progressWidth;
            if(this.progressWidth < 0) {
               this.gameLost = true;
            }
         }

      }
   }

   /**
    * Draws the background, the time bar, the building stack and the score and level counters.
    */
   public void drawHud(Graphics g) {
      g.drawImage(this.blackImage, 0, 40, 4 | 16);
      int n;
      // The bar changes color in steps from green above 60 px to red at 1 to 15 px, and nothing is
      // drawn at 0. Each step is three rectangles 7, 5 and 3 px high.
      if(this.progressWidth > 60) {
         g.setColor(11, 154, 12);
         g.fillRect(25, 194, this.progressWidth, 7);
         g.setColor(42, 216, 41);
         g.fillRect(25, 195, this.progressWidth, 5);
         g.setColor(56, 251, 56);
         g.fillRect(25, 196, this.progressWidth, 3);
      } else if(this.progressWidth > 45) {
         g.setColor(136, 180, 9);
         g.fillRect(25, 194, this.progressWidth, 7);
         g.setColor(162, 221, 7);
         g.fillRect(25, 195, this.progressWidth, 5);
         g.setColor(188, 255, 2);
         g.fillRect(25, 196, this.progressWidth, 3);
      } else if(this.progressWidth > 30) {
         g.setColor(180, 180, 6);
         g.fillRect(25, 194, this.progressWidth, 7);
         g.setColor(210, 209, 3);
         g.fillRect(25, 195, this.progressWidth, 5);
         g.setColor(255, 255, 1);
         g.fillRect(25, 196, this.progressWidth, 3);
      } else if(this.progressWidth > 15) {
         g.setColor(174, 129, 2);
         g.fillRect(25, 194, this.progressWidth, 7);
         g.setColor(210, 155, 0);
         g.fillRect(25, 195, this.progressWidth, 5);
         g.setColor(251, 182, 0);
         g.fillRect(25, 196, this.progressWidth, 3);
      } else if(this.progressWidth > 0) {
         g.setColor(180, 8, 8);
         g.fillRect(25, 194, this.progressWidth, 7);
         g.setColor(221, 5, 6);
         g.fillRect(25, 195, this.progressWidth, 5);
         g.setColor(254, 0, 0);
         g.fillRect(25, 196, this.progressWidth, 3);
      }

      // Buildings stack upward 12 px apart from y 182, so the twelfth one sits at y 50.
      for(n = 0; n < this.bonusCount; ++n) {
         g.drawImage(this.buildingImage, 152, 182 - n * 12, 4 | 16);
      }

      // Each clip window shows one label from textImage, which is offset so the right part of the
      // strip falls inside the window.
      g.setClip(2, 6, 35, 17);
      g.drawImage(this.textImage, -18, -119, 4 | 16);
      g.setClip(101, 6, 35, 17);
      g.drawImage(this.textImage, 81, -137, 4 | 16);
      // numberImage holds the digits 0 to 9 in 12 px columns. Each digit is shifted left by
      // digit×12 inside its clip. A score of 1230 is drawn right to left as 0,3,2,1,0, showing
      // 01230; only the last five digits fit.
      n = this.score;

      int k;
      for(k = 4; k >= 0; --k) {
         g.setClip(39 + k * 12, 6, 12, 16);
         g.drawImage(this.numberImage, 39 + k * 12 - n % 10 * 12, 6, 4 | 16);
         n /= 10;
      }

      // Level uses three digit slots in the same way.
      n = this.level;

      for(k = 2; k >= 0; --k) {
         g.setClip(136 + k * 12, 6, 12, 16);
         g.drawImage(this.numberImage, 136 + k * 12 - n % 10 * 12, 6, 4 | 16);
         n /= 10;
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   // Cells above 20 flash after a match; cells from 10 to 20 are emptied one per frame, then empty cells refill one per frame.
   public void drawBoard(Graphics g) {
      // pendingCells counts cells still waiting to be emptied, and firstClearingCell limits
      // emptying to one cell per frame.
      int pendingCells = 0;
      boolean firstClearingCell = true;

      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 5; ++col) {
            // Cell pitch is 28 px: 27 plus the column index adds one more px per column, leaving a
            // 4 px gap between 24 px cells.
            int x = this.boardX + col * 27 + col;
            int y = this.boardY + row * 27 + row;
            g.setClip(x, y, 24, 24);
            // Kind k is column k-1 of npcImage. An empty cell (0) is shifted one column to the
            // right of kind 1.
            if(this.board[row][col] < 10) {
               g.drawImage(this.npcImage, x - (this.board[row][col] - 1) * 24, y, 4 | 16);
            } else if(this.board[row][col] > 20) {
               if(this.animTimer > 4) {
                  this.board[row][col] -= 10;
               } else if(this.flashToggle) {
                  g.drawImage(this.npcImage, x - (this.board[row][col] - 1 - 20) * 24, y, 4 | 16);
               }
            } else {
               // Cells waiting to be emptied are drawn from npcImage's second row, 24 px lower.
               // Emptying goes in row-major order.
               g.drawImage(this.npcImage, x - (this.board[row][col] - 1 - 10) * 24, y - 24, 4 | 16);
               if(firstClearingCell) {
                  this.board[row][col] = 0;
                  firstClearingCell = false;
               }

               ++pendingCells;
            }
         }
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());

      // Nothing refills until every cell has been emptied. Refilling then fills one empty cell per
      // frame, starting from the bottom-right.
      for(int row = 4; row >= 0; --row) {
         for(int col = 4; col >= 0; --col) {
            // The return leaves drawBoard before the settle count and the match check.
            if(pendingCells != 0) {
               return;
            }

            if(this.board[row][col] == 0) {
               this.clearing = true;
               this.board[row][col] = this.randomSpirit();
               return;
            }
         }
      }

      // Once no empty cells remain, five more frames pass before play resumes. For a single row of
      // five, that is five frames emptying, five refilling and five settling.
      if(this.clearing) {
         ++this.clearTimer;
         if(this.clearTimer == 5) {
            this.animating = false;
            this.selectMode = false;
            this.clearing = false;
            this.clearTimer = 0;
            // The level is cleared only after an animation settles, and the building count is then
            // held at 12.
            if(this.bonusCount >= 12) {
               this.levelCleared = true;
               this.bonusCount = 12;
            }
         }
      }

      // Refilled cells can form new lines, which start another animation without any key press.
      if(!this.animating) {
         this.resolveMatches();
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   public void drawCursor(Graphics g) {
      // The 12 px cursor sits 6 px inside its 24 px cell, so it is centered.
      int cursorX = this.boardX + this.cursorCol * 27 + this.cursorCol + 6;
      int cursorY = this.boardY + this.cursorRow * 27 + this.cursorRow + 6;
      g.setClip(cursorX, cursorY, 12, 12);
      g.drawImage(this.roleImage, cursorX - this.blinkFrame * 12, cursorY, 4 | 16);
      ++this.blinkFrame;
      if(this.blinkFrame > 2) {
         this.blinkFrame = 0;
      }

      // Horizontal arrow marks go in every other cell of the cursor's row, and vertical ones in
      // every other cell of its column. These are the cells a rotation moves.
      if(this.selectMode) {
         for(int i = 0; i < 5; ++i) {
            if(i != this.cursorCol) {
               int x = this.boardX + i * 27 + i + 4;
               int y = this.boardY + this.cursorRow * 27 + this.cursorRow + 10;
               g.setClip(x, y, 16, 4);
               if(this.arrowBlink) {
                  g.drawImage(this.roleImage, x - 36, y, 4 | 16);
               } else {
                  g.drawImage(this.roleImage, x - 52, y, 4 | 16);
               }
            }

            if(i != this.cursorRow) {
               int x = this.boardX + this.cursorCol * 27 + this.cursorCol + 10;
               int y = this.boardY + i * 27 + i + 4;
               g.setClip(x, y, 4, 16);
               if(this.arrowBlink) {
                  g.drawImage(this.roleImage, x - 68, y, 4 | 16);
               } else {
                  g.drawImage(this.roleImage, x - 72, y, 4 | 16);
               }
            }
         }

         // Switching each frame alternates the two arrow sprite frames.
         this.arrowBlink = !this.arrowBlink;
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Draws the level-cleared banner over the board, with soft-key labels for back to menu (-7) and
    * next level (-6).
    */
   public void drawWinMenu(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(2, 182, 174, 24);
      g.setColor(0);
      g.fillRect(0, 77, this.getWidth(), 53);
      g.setClip(23, 82, 130, 43);
      // gameOverImage holds two 43 px banners stacked; drawing it at y 39 inside the clip from y
      // 82 shows the lower one, rows 43 to 85.
      g.drawImage(this.gameOverImage, 23, 39, 4 | 16);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.drawString("回主菜单", 4, 184, 4 | 16);
      g.drawString("继续闯关", 172, 184, 8 | 16);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Lost-game banner from the top of gameOverImage. The left label is exit (-7) and the right is
    * back to menu (-6), matching handleInput.
    */
   public void drawLoseMenu(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(2, 182, 174, 24);
      g.setColor(0);
      g.fillRect(0, 77, this.getWidth(), 53);
      g.setClip(23, 82, 130, 43);
      g.drawImage(this.gameOverImage, 23, 82, 4 | 16);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.drawString("退出游戏", 4, 184, 4 | 16);
      g.drawString("回主菜单", 172, 184, 8 | 16);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * A gray band grows 4 px per frame to 24 px. An icon then slides left 6 px per frame from x 176
    * until it stops at x 48, and after frame 34 two spirit pictures slide into the corners.
    */
   public void drawCurtain(Graphics g) {
      g.setColor(70, 70, 70);
      ++this.curtainFrame;
      int iconX;
      if(this.curtainFrame <= 6) {
         g.fillRect(0, 0, this.getWidth(), 4 * this.curtainFrame);
      } else {
         g.fillRect(0, 0, this.getWidth(), 24);
         iconX = 176 - (this.curtainFrame - 6) * 6;
         if(iconX < 48) {
            iconX = 48;
         }

         int pos;
         // On odd frames the icon shows the 16 px-offset frame of logoLeftImage, so it flickers
         // between two frames.
         if(this.curtainFrame % 2 == 1) {
            g.setClip(iconX, 4, 14, 16);
            pos = iconX - this.curtainFrame % 2 * 16;
            g.drawImage(this.logoLeftImage, pos, 4, 4 | 16);
         } else {
            g.setClip(iconX, 4, 16, 16);
            g.drawImage(this.logoLeftImage, iconX, 4, 4 | 16);
         }

         // By frame 26 the computed y is already past 4, so this part appears at y 4 at once.
         if(this.curtainFrame > 25) {
            pos = (this.curtainFrame - 21) * 4 - 16;
            if(pos > 4) {
               pos = 4;
            }

            g.setClip(64, pos, 64, 16);
            g.drawImage(this.logoLeftImage, 34, pos, 4 | 16);
         }

         // The left spirit slides down and the right one slides up, 2 px per frame; both reach y 0
         // at frame 38.
         if(this.curtainFrame > 34) {
            pos = 8 - this.scrollOffsets[0] * 24;
            int spriteY = (this.curtainFrame - 26) * 2 - 24;
            if(spriteY > 0) {
               spriteY = 0;
            }

            g.setClip(8, spriteY, 24, 24);
            g.drawImage(this.npcImage, pos, spriteY, 4 | 16);
            pos = 144 - this.scrollOffsets[1] * 24;
            spriteY = 24 - (this.curtainFrame - 26) * 2;
            if(spriteY < 0) {
               spriteY = 0;
            }

            g.setClip(144, 0, 24, 24);
            g.drawImage(this.npcImage, pos, spriteY, 4 | 16);
            // After frame 46 each corner steps to another spirit, and the counter returns to 34,
            // so frames 35 to 47 repeat.
            if(this.curtainFrame > 46) {
               ++this.scrollOffsets[0];
               --this.scrollOffsets[1];
               if(this.scrollOffsets[0] > 6) {
                  this.scrollOffsets[0] = 0;
               }

               if(this.scrollOffsets[1] < 0) {
                  this.scrollOffsets[1] = 6;
               }

               this.curtainFrame = 34;
            }
         }
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Loads the images, then sets the level's rules and deals the board.
    */
   public void loadImages() {
      // If a load fails, the exception is printed and the remaining images in the list stay null.
      try {
         this.blackImage = Image.createImage("/black.png");
         this.npcImage = Image.createImage("/npc.png");
         this.roleImage = Image.createImage("/role.png");
         this.buildingImage = Image.createImage("/buld.png");
         this.textImage = Image.createImage("/text.png");
         this.numberImage = Image.createImage("/number.png");
         this.gameOverImage = Image.createImage("/over.png");
         this.logoLeftImage = Image.createImage("/logoL.png");
         this.logoImage = Image.createImage("/logo.png");
         this.titleTextImage = Image.createImage("/text1.png");
         this.arrowImage = Image.createImage("/jiantou.png");
         this.titleImage = Image.createImage("/title.png");
         this.backImage = Image.createImage("/back.png");
      } catch (Exception e) {
         System.out.println(e);
      }

      // Each level starts with a full time bar and the cursor on the center cell. Score carries
      // over from PocketMID.instance.
      this.progressWidth = 91;
      this.cursorCol = this.cursorRow = 2;
      this.score = PocketMID.instance.currentScore;
      this.level = PocketMID.instance.selectedLevel;
      // The rules get harder every five levels. Level 12, for example, gets a bar drop every 6
      // frames, +12 px and 30 points per line, a building per 3 lines and 6 spirit kinds. Levels
      // below 1 use the first tier.
      if(this.level < 6) {
         this.fallInterval = 8;
         this.progressStep = 18;
         this.linesPerBuilding = 1;
         this.spiritKinds = 5;
         this.scoreGain = 10;
      } else if(this.level > 5 && this.level < 11) {
         this.fallInterval = 7;
         this.progressStep = 15;
         this.linesPerBuilding = 2;
         this.spiritKinds = 5;
         this.scoreGain = 20;
      } else if(this.level > 10 && this.level < 16) {
         this.fallInterval = 6;
         this.progressStep = 12;
         this.linesPerBuilding = 3;
         this.spiritKinds = 6;
         this.scoreGain = 30;
      } else if(this.level > 15 && this.level < 21) {
         this.fallInterval = 5;
         this.progressStep = 9;
         this.linesPerBuilding = 4;
         this.spiritKinds = 6;
         this.scoreGain = 40;
      } else if(this.level > 20 && this.level < 26) {
         this.fallInterval = 4;
         this.progressStep = 6;
         this.linesPerBuilding = 5;
         this.spiritKinds = 6;
         this.scoreGain = 50;
      } else if(this.level > 25 && this.level < 31) {
         this.fallInterval = 3;
         this.progressStep = 3;
         this.linesPerBuilding = 7;
         this.spiritKinds = 7;
         this.scoreGain = 70;
      } else {
         this.fallInterval = 1;
         this.progressStep = 3;
         this.linesPerBuilding = 10;
         this.spiritKinds = 7;
         this.scoreGain = 100;
      }

      // The board is dealt without checking for lines.
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 5; ++col) {
            this.board[row][col] = this.randomSpirit();
         }
      }

      // Any full line in the fresh deal is scored and animated like a played match.
      this.resolveMatches();
   }

   /**
    * Kinds are numbered from 1 so that 0 can mean an empty cell.
    */
   public int randomSpirit() {
      return Math.abs(this.random.nextInt()) % this.spiritKinds + 1;
   }

   /**
    * Setting running to false ends run's loop and makes any later paint return at once, so the
    * nulled images are never drawn.
    */
   public void releaseImages() {
      this.running = false;
      this.blackImage = null;
      this.npcImage = null;
      this.roleImage = null;
      this.buildingImage = null;
      this.textImage = null;
      this.numberImage = null;
      this.gameOverImage = null;
      this.logoLeftImage = null;
      this.logoImage = null;
      this.titleTextImage = null;
      this.arrowImage = null;
      this.titleImage = null;
      this.backImage = null;
      System.gc();
   }

   /**
    * Each pass yields until at least 100 ms have passed and then asks for one repaint; the frame
    * rate is at most about ten per second.
    */
   public void run() {
      while(this.running) {
         long startTime = System.currentTimeMillis();
         long frameTime = 100L;

         while(System.currentTimeMillis() - startTime < frameTime) {
            Thread.yield();
         }

         this.repaint();
      }

   }

   /**
    * Pauses when the canvas is hidden, unless the level is already won or lost; those screens keep
    * waiting for their own keys.
    */
   public void hideNotify() {
      if(!this.gameLost && !this.levelCleared) {
         PocketMID.instance.gamePaused = true;
      }
   }

   /**
    * Runs once per paint while paused. Every call resets pendingKey, so a key acts once.
    */
   public void handleMenuKey(int key) {
      if(this.aboutOpen) {
         if(key == -7) {
            this.aboutOpen = false;
         }
      } else if(this.helpOpen) {
         // In help, confirm keys move one line in the current direction.
         if(key == -6 || key == KEY_NUM5 || key == -5) {
            if(this.helpScrollDown) {
               ++this.helpScroll;
               // Confirm or select scrolls one line and turns back at either end. The largest start
               // is length - 4, which leaves four lines on screen.
               if(this.helpScroll > this.helpLines.length - 4) {
                  this.helpScrollDown = false;
                  this.helpScroll = this.helpLines.length - 4;
               }
            } else {
               --this.helpScroll;
               if(this.helpScroll < 0) {
                  this.helpScrollDown = true;
                  this.helpScroll = 0;
               }
            }
         }

         if(key == -7) {
            this.helpOpen = false;
         }
      } else if(this.rankOpen) {
         if(key == -7) {
            this.rankOpen = false;
         }
      } else {
         // menu entry 3 is skipped in both directions
         if(key == -3 || key == KEY_NUM4) {
            --this.menuIndex;
            this.leftArrowPressed = true;
            if(this.menuIndex == 3) {
               this.menuIndex = 2;
            }
         } else if(key == -4 || key == KEY_NUM6) {
            ++this.menuIndex;
            this.rightArrowPressed = true;
            if(this.menuIndex == 3) {
               this.menuIndex = 4;
            }
         } else if(key == -6 || key == KEY_NUM5 || key == -5) {
            if(this.menuIndex == 0) {
               PocketMID.instance.gamePaused = false;
            } else if(this.menuIndex == 1) {
               this.helpOpen = true;
               this.helpScroll = 0;
               this.helpScrollDown = true;
            } else if(this.menuIndex == 2) {
               this.aboutOpen = true;
            } else if(this.menuIndex != 3) {
               if(this.menuIndex == 4) {
                  this.rankOpen = true;
               } else if(this.menuIndex == 5) {
                  PocketMID.exitApp();
               }
            }
         }

         // On the main menu, -7 also resumes the game.
         if(key == -7) {
            PocketMID.instance.gamePaused = false;
         }
      }

      this.pendingKey = 48;
   }

   /**
    * Only one screen is drawn: help, about, rankings or the main menu, checked in that order.
    */
   public void drawMenu(Graphics g) {
      if(this.helpOpen) {
         this.drawHelp(g);
      } else if(this.aboutOpen) {
         this.drawAbout(g);
      } else if(this.rankOpen) {
         this.drawRankings(g);
      } else {
         this.drawMainMenu(g);
      }

   }

   /**
    * Draws the menu background, logo, left and right arrows and the label for the current entry.
    */
   public void drawMainMenu(Graphics g) {
      g.drawImage(this.backImage, 0, 0, 4 | 16);
      // Wraps the index in both directions, so left from 0 reaches 5 and right from 5 reaches 0.
      if(this.menuIndex > 5) {
         this.menuIndex = 0;
      }

      if(this.menuIndex < 0) {
         this.menuIndex = 5;
      }

      g.drawImage(this.logoImage, 5, 47, 4 | 16);
      g.drawImage(this.titleImage, 39, 167, 4 | 16);
      int arrowOffset = 0;
      // The nudge lasts one frame because the flag is cleared as soon as it is drawn.
      if(this.leftArrowPressed) {
         arrowOffset = 2;
         this.leftArrowPressed = false;
      }

      g.setClip(9 - arrowOffset, 171, 19, 17);
      g.drawImage(this.arrowImage, 9 - arrowOffset, 171, 4 | 16);
      arrowOffset = 0;
      if(this.rightArrowPressed) {
         arrowOffset = 2;
         this.rightArrowPressed = false;
      }

      // arrowImage holds both arrows side by side, 19 px each; drawing it at x 132 in a clip from
      // x 151 shows the right-hand one.
      g.setClip(151 + arrowOffset, 171, 19, 17);
      g.drawImage(this.arrowImage, 132 + arrowOffset, 171, 4 | 16);
      g.setClip(51, 169, 75, 18);
      // Entry 0's label comes from titleTextImage; the others come from 18 px rows of textImage
      // chosen by menuIndex.
      if(this.menuIndex == 0) {
         g.drawImage(this.titleTextImage, 51, 169, 4 | 16);
      } else {
         g.drawImage(this.textImage, 51, 169 - this.menuIndex * 18, 4 | 16);
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Shows five ranking rows 20 px apart, read from topScores and topLevels in PocketMID.instance.
    */
   public void drawRankings(Graphics g) {
      g.setColor(255, 255, 255);
      g.drawString("排名", 8, 30, 4 | 16);
      g.drawString("分数", 48, 30, 4 | 16);
      g.drawString("级别", 90, 30, 4 | 16);
      g.drawString("1", 18, 50, 4 | 16);
      g.drawString("2", 18, 70, 4 | 16);
      g.drawString("3", 18, 90, 4 | 16);
      g.drawString("4", 18, 110, 4 | 16);
      g.drawString("5", 18, 130, 4 | 16);

      for(int i = 0; i < 5; ++i) {
         g.drawString(String.valueOf(PocketMID.instance.topScores[i]), 45, 50 + 20 * i, 4 | 16);
         g.drawString(String.valueOf(PocketMID.instance.topLevels[i]), 90, 50 + 20 * i, 4 | 16);
      }

   }

   /**
    * Shows at most seven help lines starting at helpScroll.
    */
   public void drawHelp(Graphics g) {
      if(this.helpScroll + 7 > this.helpLines.length) {
         this.helpEnd = this.helpLines.length;
      } else {
         this.helpEnd = this.helpScroll + 7;
      }

      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(255, 255, 255);
      int lineOffset = 0;

      for(int i = this.helpScroll; i < this.helpEnd; ++i) {
         // section headings are drawn further left with extra space above
         int textX = 8;
         if(i == 0 || i == 9 || i == 27) {
            textX = 5;
            lineOffset += 8;
         }

         // lineOffset builds up for each heading on screen, so the lines below a heading move down
         // with it.
         g.drawString(this.helpLines[i], textX, (i - this.helpScroll) * 16 + 42 + lineOffset, 4 | 16);
      }

      g.drawString("帮助", this.getWidth() / 2, 25, 1 | 16);
      // The right label shows which way the next confirm key scrolls.
      if(this.helpScrollDown) {
         g.drawString("下一行", 172, 184, 8 | 16);
      } else {
         g.drawString("上一行", 172, 184, 8 | 16);
      }

      g.drawString("返回", 4, 184, 4 | 16);
   }

   /**
    * Shows the about text in five rows, 25 px apart, with a back label.
    */
   public void drawAbout(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(255, 255, 255);
      g.drawString("返回", 4, 184, 4 | 16);

      for(int i = 0; i < 5; ++i) {
         g.drawString(this.aboutTexts[i][this.aboutLine], 4, 23 + i * 25, 4 | 16);
      }

   }
}
