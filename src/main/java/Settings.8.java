/*
 * Holds the board state of a grid game screen and advances it one turn at a time. markRuns scores
 * runs of equal values and marks them for removal, and drawPieceFrame cuts single tiles out of
 * image strips. takeTurn first advances timers, then, once the animFrame countdown reaches zero,
 * settles pending captures and endings, moves the computer-driven or scripted pieces, and resolves
 * collisions. Most state lives in public fields that these methods share, and board cells hold 0
 * or 3 plus a piece index. A capture plays out over several calls: a 600-unit animation, a
 * 600-unit alert, then a lost life and the catcher's return to the board.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings extends GameScreen {
   public byte hoverState = -1;
   public int counter = 0;
   public int gameMode;
   public String levelName;
   public long elapsedTime;
   public int score;
   public int baseBonus = 7;
   public int comboCount = 0;
   public boolean movedThisTick = true;
   public boolean autoPlaying = false;
   public boolean firstPass = true;
   public int focusIndex = -1;
   public int lastIndex = -1;
   /**
    * Demo script read by takeTurn: each entry holds a piece type, a direction passed to tryMove,
    * and a flag that is 1 where replay pauses until direction 8 arrives; lastIndex is the next
    * entry.
    */
   public int[][] gridScores = (int[][])null;
   /**
    * Countdown between demo steps; it is reset to 600 each time it runs out and set to 0 to make
    * the next step happen at once.
    */
   public long lastSeed = -1L;
   /**
    * Lives counter used in demo mode in place of attemptsLeft.
    */
   public int cols = -1;
   public boolean needsRedraw = false;
   public MenuDialog dialog;
   /**
    * Compared with piece indexes in takeTurn: the piece with this index moves by the direction
    * argument, and boardD at this index is the path target for pieces that follow paths.
    */
   public int cellSize;
   /**
    * Countdown that gates takeTurn: while it is above zero, only timers advance and the rest of
    * the turn is skipped; matches, captures and endings set it to 200, 600, 2000 or 2500.
    */
   public int animFrame;
   /**
    * Working coordinates of the piece being moved in takeTurn, row in [0] and column in [1], the
    * reverse of the positions arrays.
    */
   public byte[] cursor = new byte[]{-1, -1};
   /**
    * Used as the piece count when takeTurn idles the other pieces after the board is fully
    * controlled.
    */
   public byte bonusType;
   /**
    * Per-piece selector: 1 makes a piece follow cellDirty, 2 makes it follow flagDirty, and 3
    * keeps its path when the piece is put back after a capture.
    */
   public byte[] bonusTable;
   /**
    * Row cellSize supplies the column [0] and row [1] passed to findPath as the target.
    */
   public byte[][] boardD;
   /**
    * Per-piece move timers for the computer-driven pieces; a piece moves only on the turn its
    * timer runs out.
    */
   public int[] cooldowns;
   public Image[][] pieceImages;
   /**
    * Above zero, a move in play mode also calls updateCell and the control checks.
    */
   public byte alarm;
   public boolean matched;
   /**
    * Raised by run bonuses in markRuns while aboutHidden is set, and capped at 999000.
    */
   public long timeLeft;
   public int alertLevel = 0;
   public boolean flagI = false;
   public byte difficulty = 0;
   public boolean flagL = false;
   public boolean flagM = true;
   public boolean flagN = false;
   public byte initialMode = -1;
   public int boardWidth = -1;
   public int boardHeight = -1;
   public int leftBound = -1;
   public int bottomEdge = -1;
   /**
    * Index of the piece that made the last capture; it is put back on the board once the alert
    * phase ends.
    */
   public byte movingPiece = -1;
   public int centerX = -1;
   public int bottomBound = -1;
   /**
    * Lives in play mode; each capture takes one, and reaching zero ends the game.
    */
   public int attemptsLeft = 3;
   public boolean flagP = false;
   /**
    * Set when percentControlled reaches 100; the next finished turn shows the success message or
    * changes state.
    */
   public boolean cornered = false;
   public int chargeA = 0;
   public int chargeB = 0;
   public int chargeC = 0;
   /**
    * Each chargeTimer holds the time until its charge level next rises; levels step up at most
    * once per 100 units and stop at 4.
    */
   public int chargeTimerA = 0;
   public int chargeTimerC = 0;
   public int chargeTimerB = 0;
   public int hitCount = 0;
   public boolean chargingA = false;
   public boolean chargingB = false;
   public boolean chargingC = false;
   public boolean ended = false;
   /**
    * Paths cached for pieces whose bonusTable entry is 1 (cellDirty) or 2 (flagDirty); each entry
    * is a column and a row, and null means findPath must build it again.
    */
   public byte[][] cellDirty = (byte[][])null;
   public byte[][] flagDirty = (byte[][])null;
   /**
    * Per-piece index into the cached path of the next step; it counts down, and -1 means there is
    * no path yet.
    */
   public int[] blockStates = null;
   public char[] titleText;
   public boolean aboutHidden;

   // Finds runs of three or more equal cells along rows and columns, scores them and marks them for removal.
   private void markRuns(byte[][] grid, boolean demo) {
      // Counts every run found in either scan, so later runs earn more: a run of 4 found second
      // adds 9 * 2 = 18 points and 3000 time.
      int combo = 0;

      // Values sit at even row and column indexes, and the odd row and column after each hold
      // markers, so the grid needs an odd index after every even one it scans.
      for(int row = 0; row < grid.length; row += 2) {
         for(int col = 0; col < grid[0].length; col += 2) {
            byte value = grid[row][col];
            int runLength = 0;

            // Counts equal values from col rightward in steps of 2; the starting cell always
            // counts, so runLength is at least 1.
            for(int next = col; next < grid[0].length && grid[row][next] == value; next += 2) {
               ++runLength;
            }

            if (runLength >= 3) {
               int pos = col;
               ++combo;
               int points = 0;
               int bonus = 0;
               // Runs longer than 6 fall to default and score nothing; the first run of a call, if
               // its length is 3, gets no time bonus, while later length-3 runs get 1000.
               switch(runLength) {
               case 3:
                  points = 3;
                  bonus = combo == 1 ? 0 : 1000;
                  break;
               case 4:
                  points = 9;
                  bonus = 3000;
                  break;
               case 5:
                  points = 30;
                  bonus = 5000;
                  break;
               case 6:
                  points = 60;
                  bonus = 7000;
                  break;
               default:
                  break;
               }

               if (!demo) {
                  this.score += points * combo;
               }

               if (!demo && this.aboutHidden) {
                  this.timeLeft += (long)bonus;
               }

               // Writes 10 into the marker below each run cell and 0 into the marker between
               // neighbours, leaving the first cell's left marker alone.
               for(int step = 0; step < runLength; ++step) {
                  grid[row + 1][pos + 1] = 10;
                  this.matched = true;
                  if (step > 0) {
                     grid[row + 1][pos] = 0;
                  }

                  pos += 2;
               }

               // Puts col on the last run cell, so the loop's += 2 resumes just past the run and
               // its cells are not counted again.
               col = pos - 2;
            }
         }
      }

      // Same pass down each column: markers go in the column to the right, 10 beside each cell and
      // 0 between neighbours.
      for(int col = 0; col < grid[0].length; col += 2) {
         for(int row = 0; row < grid.length; row += 2) {
            byte value = grid[row][col];
            int runLength = 0;

            for(int next = row; next < grid.length && grid[next][col] == value; next += 2) {
               ++runLength;
            }

            if (runLength >= 3) {
               int pos = row;
               ++combo;
               int points = 0;
               int bonus = 0;
               switch(runLength) {
               case 3:
                  points = 3;
                  bonus = combo == 1 ? 0 : 1000;
                  break;
               case 4:
                  points = 9;
                  bonus = 3000;
                  break;
               case 5:
                  points = 30;
                  bonus = 5000;
                  break;
               case 6:
                  points = 60;
                  bonus = 7000;
                  break;
               default:
                  break;
               }

               if (!demo) {
                  this.score += points * combo;
               }

               if (!demo && this.aboutHidden) {
                  this.timeLeft += (long)bonus;
               }

               for(int step = 0; step < runLength; ++step) {
                  grid[pos + 1][col + 1] = 10;
                  this.matched = true;
                  if (step > 0) {
                     grid[pos][col + 1] = 0;
                  }

                  pos += 2;
               }

               row = pos - 2;
            }
         }
      }

      // Caps accumulated time at 999000 after both scans, so no bonus total pushes it past the
      // limit.
      if (!demo && this.aboutHidden && this.timeLeft > 999000L) {
         this.timeLeft = 999000L;
      }

      // matched is set but never cleared in this method, so a true value left by an earlier call
      // also starts the 200-unit animation.
      if (this.matched) {
         if (!demo) {
            this.refreshDisplays(true, false, true, false, false);
         }

         this.animFrame = 200;
         this.flagI = true;
         if (this.gameMode == 1) {
            SoundPlayer.playSound(this.levelName, false);
         }
      }

   }

   /**
    * Draws frame 7, tile column 1 of a piece.
    */
   public final void drawPiece(Graphics graphics, byte piece, int x, int y, int anchor) {
      this.drawPieceFrame(graphics, piece, x, y, anchor, 7, 1);
   }

   /**
    * Shows one 20-by-20 tile of the strip pieceImages[piece][frame - 5] by clipping to a square
    * and shifting the strip left by column * 20: for frame 7 and column 1 the strip is drawn at x
    * - 20, so its second tile lands in the clip. Anchor 3 (HCENTER | VCENTER) moves the clip up
    * and left by 10 to center it on (x, y) and shifts the strip right by 40.
    */
   public final void drawPieceFrame(Graphics graphics, byte piece, int x, int y, int anchor, int frame, int column) {
      int offsetX = 0;
      int clipOffset = 0;
      if (anchor == 3) {
         offsetX = 40;
         clipOffset = 10;
      }

      graphics.setClip(x - clipOffset, y - clipOffset, 20, 20);
      graphics.drawImage(this.pieceImages[piece][frame - 5], x + offsetX - column * 20, y, anchor);
      // Restores a full-screen clip so later drawing is not cut to the tile.
      graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
   }

   /**
    * positions holds a column then a row per piece, and board cells hold 0 or 3 plus a piece
    * index. states holds per piece a busy flag [0], a frame [2] cycling 0 to 6 and a fade value
    * [3]. In types, 0 is the piece caught on meeting type 1 or 2, and 3 is the bonus piece.
    */
   public final void takeTurn(int keyCode, int direction, byte[][] board, byte[][] positions, byte[][] states, byte[] types, int count, boolean demo) {
      this.needsRedraw = false;
      // Fade speed scales with frame time: elapsedTime 50 gives 20 * 50 / 100 = 10, and any result
      // of 0 falls back to 1 below.
      int fadeStep = 20 * (int)this.elapsedTime / 100;

      for(byte piece = 0; piece < count; ++piece) {
         // Pieces whose state [0] is 1 fade and cycle their frame every turn, even during
         // animations.
         if (states[piece][0] == 1) {
            states[piece][3] = (byte)(states[piece][3] - (fadeStep > 0 ? fadeStep : 1));
            if (states[piece][3] <= 0) {
               states[piece][3] = 0;
            }

            ++states[piece][2];
            if (states[piece][2] >= 7) {
               states[piece][2] = 0;
            }
         }
      }

      // Charge A rises once its timer reaches 0 and then waits 100 again; with elapsedTime 300 the
      // step is 4 * 300 / 600 = 2, so it reaches the cap of 4 in two rises.
      if (this.chargingA) {
         if (this.chargeTimerA <= 0) {
            int step = 4 * (int)this.elapsedTime / 600;
            this.chargeA += step > 0 ? step : 1;
            if (this.chargeA > 4) {
               this.chargeA = 4;
            }

            this.chargeTimerA = 100;
         } else {
            this.chargeTimerA = (int)((long)this.chargeTimerA - this.elapsedTime);
         }
      }

      if (this.chargingC) {
         if (this.chargeTimerC <= 0) {
            int step = 4 * (int)this.elapsedTime / 600;
            this.chargeC += step > 0 ? step : 1;
            if (this.chargeC > 4) {
               this.chargeC = 4;
            }

            this.chargeTimerC = 100;
         } else {
            this.chargeTimerC = (int)((long)this.chargeTimerC - this.elapsedTime);
         }
      }

      // After the board is fully controlled, the type-0 piece's frame advances every 150 units.
      if (this.ended) {
         byte player = indexOf(types, (byte)0);
         if (this.hitCount <= 0) {
            int step = 7 * (int)this.elapsedTime / 8000;
            states[player][2] += step > 0 ? step : 1;
            if (states[player][2] >= 7) {
               states[player][2] = 0;
            }

            this.hitCount = 150;
         } else {
            this.hitCount = (int)((long)this.hitCount - this.elapsedTime);
         }
      }

      // While an animation runs, only timers advance; returning here leaves all moves, lives and
      // state changes for the turn after animFrame reaches 0.
      if (this.animFrame > 0) {
         if (this.chargingB) {
            if (this.chargeTimerB <= 0) {
               int step = 4 * (int)this.elapsedTime / 600;
               this.chargeB += step > 0 ? step : 1;
               if (this.chargeB > 4) {
                  this.chargeB = 4;
               }

               this.chargeTimerB = 100;
            } else {
               this.chargeTimerB = (int)((long)this.chargeTimerB - this.elapsedTime);
            }
         }

         if (this.flagP) {
            // alertLevel rises fast, by 4 * elapsedTime / 200 per turn, during the 600 units after
            // a capture.
            int step = 4 * (int)this.elapsedTime / 200;
            this.alertLevel += step > 0 ? step : 1;
            if (this.alertLevel > 4) {
               this.alertLevel = 4;
            }
         }

         this.animFrame = (int)((long)this.animFrame - this.elapsedTime);
         return;
      }

      // Animation finished: busy pieces go back to idle with fade reset to 20.
      for(byte piece = 0; piece < count; ++piece) {
         if (states[piece][0] == 1) {
            states[piece][0] = 0;
            states[piece][3] = 20;
         }
      }

      if (this.chargingA && this.chargeA == 4) {
         this.chargeA = 0;
         this.chargingA = false;
         this.boardWidth = -1;
         this.boardHeight = -1;
      }

      // Second stage of a capture: the first 600-unit animation is over, so the alert phase starts
      // with another 600 and the turn ends.
      if (this.chargingB) {
         this.chargingB = false;
         this.chargeB = 0;
         this.leftBound = -1;
         this.bottomEdge = -1;
         this.flagP = true;
         this.animFrame = 600;
         return;
      }

      if (this.chargingC && this.chargeC == 4) {
         this.chargeC = 0;
         this.chargingC = false;
         this.centerX = -1;
         this.bottomBound = -1;
      }

      // Third stage: after the alert, one life is spent; if lives remain, the catching piece is
      // written onto the board at the corner it was sent to and charge C starts.
      if (this.flagP) {
         this.alertLevel = 0;
         this.flagP = false;
         if (demo) {
            --this.cols;
         } else {
            --this.attemptsLeft;
         }

         // No lives left: wait 2000 more before the game-over branch below runs.
         if ((demo ? this.cols : this.attemptsLeft) == 0) {
            this.animFrame = 2000;
            return;
         }

         this.centerX = positions[this.movingPiece][0];
         this.bottomBound = positions[this.movingPiece][1];
         board[this.bottomBound][this.centerX] = (byte)(this.movingPiece + 3);
         // Drops the catcher's cached path unless its bonusTable entry is 3, so it plans again
         // from its new spot.
         if (this.bonusTable != null && this.bonusTable[this.movingPiece] != 3) {
            this.blockStates[this.movingPiece] = -1;
            if (this.bonusTable[this.movingPiece] == 1) {
               this.cellDirty = (byte[][])null;
            } else {
               this.flagDirty = (byte[][])null;
            }
         }

         this.chargingC = true;
      }

      int livesLeft = demo ? this.cols : this.attemptsLeft;
      // Two-step ending: the first pass shows the message and waits 2000, and the next finished
      // turn, with dialog set, clears it and changes state. Without aboutHidden the state changes
      // at once.
      if (!demo && livesLeft == 0) {
         if (!this.aboutHidden) {
            this.setState((byte)12);
            return;
         }

         if (this.dialog == null) {
            this.showMessage("Sorry, but you got caught in the act!!!", (byte)2, false);
            this.animFrame = 2000;
            return;
         }

         this.dialog = null;
         this.setState((byte)7);
         return;
      }

      // Success ending works the same way, ending in state 6 instead of 7.
      if (!demo && this.cornered) {
         if (!this.aboutHidden) {
            this.setState((byte)12);
            return;
         }

         if (this.dialog == null) {
            this.showMessage("Great job!", (byte)2, false);
            this.animFrame = 2000;
            return;
         }

         this.dialog = null;
         this.setState((byte)6);
         return;
      }

      // A timer that has run out is refilled here before the moves below are checked, so each
      // piece moves only on the turn its timer drops to 0 or below and refills on the next. Type 3
      // refills to 500, others to 400 plus randomRange(100, 600), and difficulty 1 halves it, e.g.
      // 500 >> 1 = 250.
      if (!demo) {
         for(byte piece = 0; piece < count; ++piece) {
            byte type = types[piece];
            if (this.cooldowns[piece] <= 0) {
               this.cooldowns[piece] = type == 3 ? 500 : 400 + GameState.randomRange(100, 600);
               this.cooldowns[piece] >>= this.difficulty;
            } else {
               this.cooldowns[piece] = (int)((long)this.cooldowns[piece] - this.elapsedTime);
            }
         }
      }

      // Cleared when the demo script makes a move, so at most one scripted move happens per turn.
      boolean keepGoing = true;

      for(byte piece = 0; piece < count && keepGoing; ++piece) {
         byte type = types[piece];
         byte col = positions[piece][0];
         byte row = positions[piece][1];
         // Pieces taken off the board have position -1 and are skipped.
         if (col >= 0 && row >= 0) {
            // tryMove and searchRandom work on cursor; a changed cursor after the branches means
            // the piece moved.
            this.cursor[1] = col;
            this.cursor[0] = row;
            if (!demo) {
               // Only the piece numbered cellSize follows the direction argument.
               if (piece == this.cellSize) {
                  this.tryMove(board, states, types, count, direction, piece, demo);
               } else if (type == 3 && this.cooldowns[piece] <= 0) {
                  // Tries directions 1, 6, 2 and 5 in order, skipping a direction whose checked
                  // cell holds initialMode; the first tryMove that succeeds ends the chain, and
                  // searchRandom runs only when none did.
                  if ((cellEquals(board, this.cursor[0] - 3, this.cursor[1] - 1, this.initialMode) || !this.tryMove(board, states, types, count, 1, piece, demo))
                     && (cellEquals(board, this.cursor[0] + 1, this.cursor[1] - 1, this.initialMode) || !this.tryMove(board, states, types, count, 6, piece, demo))
                     && (cellEquals(board, this.cursor[0] - 1, this.cursor[1] - 3, this.initialMode) || !this.tryMove(board, states, types, count, 2, piece, demo))
                     && (cellEquals(board, this.cursor[0] - 1, this.cursor[1] + 1, this.initialMode) || !this.tryMove(board, states, types, count, 5, piece, demo))) {
                     this.searchRandom(board, states, types, count, piece, demo);
                  }
               } else if (this.cooldowns[piece] <= 0) {
                  // Board code of the type-0 piece, which a piece two cells away in a straight
                  // line moves onto first. Direction 1 decreases the row, 6 increases it, 2
                  // decreases the column and 5 increases it.
                  byte target = (byte)(indexOf(types, (byte)0) + 3);
                  if ((!cellEquals(board, this.cursor[0] - 2, this.cursor[1], target) || !this.tryMove(board, states, types, count, 1, piece, demo))
                     && (!cellEquals(board, this.cursor[0] + 2, this.cursor[1], target) || !this.tryMove(board, states, types, count, 6, piece, demo))
                     && (!cellEquals(board, this.cursor[0], this.cursor[1] - 2, target) || !this.tryMove(board, states, types, count, 2, piece, demo))
                     && (!cellEquals(board, this.cursor[0], this.cursor[1] + 2, target) || !this.tryMove(board, states, types, count, 5, piece, demo))) {
                     // Without an adjacent target, pieces follow a path to boardD[cellSize] once
                     // ended is set and wander otherwise.
                     if (this.ended) {
                        // A negative index means no path, so findPath is asked for one from the
                        // current column and row.
                        if (this.blockStates[piece] < 0) {
                           this.findPath(
                              this.cursor[1],
                              this.cursor[0],
                              this.boardD[this.cellSize][0],
                              this.boardD[this.cellSize][1],
                              piece
                           );
                        }

                        byte[][] path = (byte[][])null;
                        boolean moved = false;
                        if (this.bonusTable[piece] == 1) {
                           path = this.cellDirty;
                        } else if (this.bonusTable[piece] == 2) {
                           path = this.flagDirty;
                        }

                        // Steps toward the path entry, fixing the column before the row; an entry
                        // equal to the cursor makes no move.
                        if (this.cursor[1] < path[this.blockStates[piece]][0]) {
                           moved = this.tryMove(board, states, types, count, 5, piece, demo);
                        } else if (this.cursor[1] > path[this.blockStates[piece]][0]) {
                           moved = this.tryMove(board, states, types, count, 2, piece, demo);
                        } else if (this.cursor[0] < path[this.blockStates[piece]][1]) {
                           moved = this.tryMove(board, states, types, count, 6, piece, demo);
                        } else if (this.cursor[0] > path[this.blockStates[piece]][1]) {
                           moved = this.tryMove(board, states, types, count, 1, piece, demo);
                        }

                        // Only a successful step advances the index; after the last entry the
                        // shared path is cleared so the next turn plans again.
                        if (moved) {
                           this.blockStates[piece]--;
                           if (this.blockStates[piece] < 0) {
                              if (this.bonusTable[piece] == 1) {
                                 this.cellDirty = (byte[][])null;
                              } else {
                                 this.flagDirty = (byte[][])null;
                              }
                           }
                        }
                     } else {
                        this.searchRandom(board, states, types, count, piece, demo);
                     }
                  }
               }
            } else {
               // Demo replay: when the script is used up it restarts at entry 0 and the state
               // changes to 3.
               if (this.lastIndex >= this.gridScores.length) {
                  this.lastIndex = 0;
                  this.setState((byte)3);
                  return;
               }

               // First call starts replay paused at entry 0.
               if (this.lastIndex < 0) {
                  this.autoPlaying = true;
                  ++this.lastIndex;
               } else if (this.gridScores[this.lastIndex][0] == type) {
                  // Direction 8 releases a pause; with firstPass cleared and lastSeed 0, the
                  // flagged entry runs below on this same turn instead of pausing again.
                  if (this.autoPlaying && direction == 8) {
                     this.autoPlaying = false;
                     this.firstPass = false;
                     this.lastSeed = 0L;
                  }

                  if (!this.autoPlaying) {
                     // Steps are spaced 600 apart; on a first pass, an entry whose flag [2] is 1
                     // pauses replay instead of moving.
                     if (this.lastSeed <= 0L) {
                        this.lastSeed = 600L;
                        this.movedThisTick = false;
                        if (this.firstPass) {
                           this.autoPlaying = this.gridScores[this.lastIndex][2] == 1;
                        }

                        if (!this.autoPlaying) {
                           direction = this.gridScores[this.lastIndex][1];
                           this.tryMove(board, states, types, count, direction, piece, demo);
                           ++this.lastIndex;
                           this.firstPass = true;
                           keepGoing = false;
                        } else if (this.lastIndex >= 0 && this.gridScores[this.lastIndex][2] == 1) {
                           ++this.comboCount;
                           if (this.comboCount == this.focusIndex) {
                              this.comboCount = -1;
                              this.setState((byte)3);
                           }

                           this.movedThisTick = true;
                        }
                     } else {
                        this.lastSeed -= this.elapsedTime;
                     }
                  }
               }
            }

            // The piece moved: its old cell is cleared and its new spot recorded, which the piece
            // claims on the board only if the cell was empty.
            if (this.cursor[1] != col || this.cursor[0] != row) {
               board[row][col] = 0;
               positions[piece][0] = this.cursor[1];
               positions[piece][1] = this.cursor[0];
               byte occupant;
               if ((occupant = board[this.cursor[0]][this.cursor[1]]) == 0) {
                  board[this.cursor[0]][this.cursor[1]] = (byte)(3 + piece);
               }

               if (occupant >= 3) {
                  byte otherType = types[occupant - 3];
                  // Type 0 meeting type 1 or 2 is a capture: the type-0 piece takes the cell,
                  // leftBound and bottomEdge keep its spot, and the catching piece is sent to the
                  // corner from oppositeCorner, read as a row then a column.
                  if (type == 0 && (otherType == 1 || otherType == 2) || otherType == 0 && (type == 1 || type == 2)) {
                     byte player = indexOf(types, (byte)0);
                     positions[player][0] = this.cursor[1];
                     positions[player][1] = this.cursor[0];
                     this.leftBound = this.cursor[1];
                     this.bottomEdge = this.cursor[0];
                     states[player][0] = 0;
                     board[this.cursor[0]][this.cursor[1]] = (byte)(player + 3);
                     byte[] corner = this.oppositeCorner(board, this.cursor[0], this.cursor[1]);
                     int catcherType = 2;
                     // The catcher is type 1 if either piece is type 1, else type 2; if the corner
                     // holds the other chasing type, it moves 2 columns left, or 2 right when the
                     // column is 1 or less.
                     if (type != 1 && otherType != 1) {
                        byte other;
                        if ((other = indexOf(types, (byte)1)) != -1 && cellEquals(board, (int)corner[0], (int)corner[1], (byte)(other + 3))) {
                           if (corner[1] > 1) {
                              corner[1] = (byte)(corner[1] - 2);
                           } else {
                              corner[1] = (byte)(corner[1] + 2);
                           }
                        }
                     } else {
                        catcherType = 1;
                        byte other;
                        if ((other = indexOf(types, (byte)2)) != -1 && cellEquals(board, (int)corner[0], (int)corner[1], (byte)(other + 3))) {
                           if (corner[1] > 1) {
                              corner[1] = (byte)(corner[1] - 2);
                           } else {
                              corner[1] = (byte)(corner[1] + 2);
                           }
                        }
                     }

                     byte bonusPiece;
                     // The bonus piece is avoided the same way, so a corner column of 0 becomes 2
                     // and a column of 4 becomes 2.
                     if ((bonusPiece = indexOf(types, (byte)3)) != -1 && cellEquals(board, (int)corner[0], (int)corner[1], (byte)(bonusPiece + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     // The catcher's board cell is not written here; the alert stage writes it
                     // after two 600-unit animations.
                     byte catcher = indexOf(types, (byte)catcherType);
                     this.movingPiece = catcher;
                     positions[this.movingPiece][1] = corner[0];
                     positions[this.movingPiece][0] = corner[1];
                     states[catcher][0] = 0;
                     this.chargingB = true;
                     // flagN marks that this capture uses the last life.
                     if (livesLeft - 1 <= 0) {
                        this.flagN = true;
                     }

                     this.animFrame = 600;
                     SoundPlayer.playSound(this.levelName, false);
                     return;
                  }

                  // Type 0 meeting the bonus piece takes its cell, removes it from play with
                  // position -1 and starts charge A at that spot.
                  if (type == 0 && otherType == 3 || otherType == 0 && type == 3) {
                     board[this.cursor[0]][this.cursor[1]] = (byte)(indexOf(types, (byte)0) + 3);
                     byte bonusPiece = indexOf(types, (byte)3);
                     positions[bonusPiece][0] = -1;
                     positions[bonusPiece][1] = -1;
                     this.chargingA = true;
                     this.chargeA = 0;
                     this.boardWidth = this.cursor[1];
                     this.boardHeight = this.cursor[0];
                  }
               }

               // Control checks always run in demo, and in play only while alarm is above zero.
               if (demo || this.alarm > 0) {
                  this.updateCell(board, type, demo);
                  // Full control ends the round: the type-0 piece gets state [1] 9, the other
                  // pieces below bonusType go idle, and after 2500 the success branch above runs.
                  if (this.percentControlled(board, demo) == 100) {
                     this.cornered = true;
                     byte player = indexOf(types, (byte)0);
                     this.ended = true;
                     states[player][0] = 0;
                     states[player][1] = 9;
                     states[player][2] = 0;

                     for(int other = 0; other < this.bonusType; ++other) {
                        if (other != player) {
                           states[other][0] = 0;
                        }
                     }

                     this.animFrame = 2500;
                     return;
                  }

                  // Once per round, reaching 60 percent control puts the bonus piece at the corner
                  // opposite the type-0 piece, shifted 2 columns past any type-1 and then type-2
                  // piece there; flagM and flagL keep it from happening again.
                  if (this.flagM
                     && !this.flagL
                     && this.percentControlled(board, demo) >= 60) {
                     byte player = indexOf(types, (byte)0);
                     byte[] corner = this.oppositeCorner(board, positions[player][1], positions[player][0]);
                     byte other;
                     if ((other = indexOf(types, (byte)1)) != -1
                        && cellEquals(board, (int)corner[0], (int)corner[1], (byte)(other + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     if ((other = indexOf(types, (byte)2)) != -1
                        && cellEquals(board, (int)corner[0], (int)corner[1], (byte)(other + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     byte bonusPiece = indexOf(types, (byte)3);
                     positions[bonusPiece][0] = corner[1];
                     positions[bonusPiece][1] = corner[0];
                     states[bonusPiece][0] = 0;
                     // Unlike a catcher after a capture, the bonus piece's board cell is written
                     // at once.
                     board[corner[0]][corner[1]] = (byte)(3 + bonusPiece);
                     this.boardWidth = corner[1];
                     this.boardHeight = corner[0];
                     this.chargingA = true;
                     this.flagM = false;
                     this.flagL = true;
                  }
               }
            }
         }
      }
   }
}
