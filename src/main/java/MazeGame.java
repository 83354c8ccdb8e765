/*
 * Drives moves and pathfinding on a maze grid whose odd indices are cells and whose even indices
 * hold the walls between them. searchRandom picks random directions and hands each to tryMove,
 * which asks isMoveValid before stepping the shared cursor two indices and writing the move into
 * the caller's gt row. setupStage fills gravityTable with (piece, old value, new value) triples
 * through addMoveEntry, and updateCell applies the first matching triple to the cell under the
 * cursor. findPath runs an A* search over wallGrid and stores the route in cellDirty or flagDirty,
 * with its move count in blockStates, which tryMove clears again when the player has no backtrack
 * piece.
 */
import javax.microedition.lcdui.Image;

public final class MazeGame extends GameBase {
    public int counter = 0;

	/**
	 * Holds the piece codes that tryMove understands: 1 and 6 change cursor[0] by -2 and +2, while
	 * 2 and 5 change cursor[1] by -2 and +2.
	 */
	public static byte[] directions = {1, 6, 2, 5};
	public int gameMode;
	public int baseBonus = 7;

	public byte[][] RBoard = null;
	public static short currentStage = 0;
	public byte boardWidth2, boardHeight2;
	
	public byte[][] wallGrid;
	public static final byte[] codes = {68, 76, 83, 86};
	/**
	 * Holds {row, column} in board indices; updateCell reads cell [cursor[0]-1][cursor[1]-1], so
	 * both values must be at least 1 before it is called.
	 */
	public byte[] cursor = {-1,-1};
	/**
	 * findPath reads this at previousCount: a value of 1 sends the path to cellDirty, and any
	 * other value sends it to flagDirty.
	 */
	public byte[] bonusTable;
	
	public Image[][] pieceImages;
	/**
	 * Packed triples of (piece, value to match, replacement value); alarm counts the bytes written
	 * so far and marks where the next triple goes.
	 */
	public byte[] gravityTable; 
	public byte alarm;
	public boolean flagL = false;
	public boolean flagM = true;
	public byte initialMode = -1;
	public byte nextPiece = -1;
	public boolean ended = false;
	/**
	 * Each row is a board-coordinate pair (2*cell+1) written by findPath, starting at the goal and
	 * walking back toward the start; tryMove sets both to null.
	 */
	public byte[][] cellDirty = null;
	public byte[][] flagDirty = null;
	public int[] blockStates = null;

	public char[] titleText;

    //helper functions
    public final void updateCell(byte[][] board, byte piece, boolean checkFlag){
        // With checkFlag set, piece 0 forces the cell to 2 and piece 3 forces it to 1. Otherwise
        // the method scans the triples written so far, and only the first triple whose piece and
        // current cell value both match rewrites the cell, so the order of entries decides ties.
        if(checkFlag){
            if(piece == 0){
                if(board[cursor[0]-1][cursor[1]-1] != 2) board[cursor[0]-1][cursor[1]-1]= 2;
                else return;
                }
            else if(piece == 3){
                if(board[cursor[0]-1][cursor[1]-1] != 1) board[cursor[0]-1][cursor[1]-1]= 1;
                else return;
            }
        }
        else {
            for(int i = 0; i < alarm; i+=3){
                if(piece == gravityTable[i]){
                    if(board[cursor[0]-1][cursor[1]-1] == gravityTable[i+1]){
                        board[cursor[0]-1][cursor[1]-1] = gravityTable[i+2];
                        return;
                    }
                }
            }
        }
    }

	public final boolean cellEquals(byte[][] board, int x, int y, byte hold){
	    // Coordinates off the board give false instead of throwing, so callers can probe two
	    // indices past the cursor.
	    if(x >= 0 && x < board.length && y >= 0 && y < board[0].length && board[x][y] == hold) return true;
	    else return false;
	}

	public final byte indexOf(byte[] piece, byte hold){
	    byte index = -1;
	    // Returns the first matching index, or -1 when the value does not occur.
	    for(byte i = 0; i < piece.length; i ++){
	        if(piece[i] == hold){
	            index = i;
	            break;
	        }
	    }
	    return index;
	}

	//corner of the board opposite to (x, y)
    public final byte[] oppositeCorner(byte[][] board, int x, int y){
        // Each axis is judged against its midpoint and sent to the far edge, using 1 as the low
        // edge. For a 9x9 board (q1 = q2 = 8), the point (6, 2) gives {1, 8}.
        byte[] values = new byte[2];
        int q1 = (board.length-1);
        int q2 = (board[0].length-1);
        if(x > q1/2){
            values[0] = 1;
            if(y > q2/2){values[1] = 1;}
            else {values[1] = (byte)q2;}
        }
        else {
            values[0] = (byte)q1;
            if(y > q2/2){values[1] = 1;}
            else {values[1] = (byte) q2;}
        }
        return values;
    }

    //in percentages
    private int percentControlled(byte[][] board, boolean endangered){
        // Only even-index cells are sampled and counted against (width/2)*(height/2). On a 10x10
        // board, 25 cells are sampled, and 5 matches give 5*100/25 = 20. A dimension below 2 makes
        // the divisor zero.
        int cts = 0;
        int boardSize = (board[0].length/2)*(board.length/2);
        byte piece2 = nextPiece;
        if(endangered) piece2 = 2;
        for(int i = 0; i < board.length; i+=2) {
            for (int j = 0; j < board[0].length; j+=2) {
        	   if(board[i][j] == piece2) cts++;
            }
		}
        cts = (cts*100)/(boardSize);
        return cts;
    }

	/**
	 * Writes from alarm onward with no bounds check, so gravityTable needs room for three more
	 * bytes.
	 */
	public final void addMoveEntry(byte piece, int index, int times){
		gravityTable[alarm] = piece;
		alarm++;
		gravityTable[alarm] = (byte)index;
		alarm++;
		gravityTable[alarm] = (byte)times;
		alarm++;
	}

	/**
	 * Each stage allocates a new gravityTable and appends its entries, which updateCell later
	 * tries in the same order. The values 000 to 006 are octal literals that equal decimal 0 to 6.
	 * Any other stage changes nothing.
	 */
	public final void setupStage() {
		switch (currentStage) {
		case 000:
			gravityTable = new byte[3];
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			nextPiece = 2;
			break;
		case 001:
			gravityTable = new byte[6];
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 1);
			nextPiece = 2;
			break;
		case 002:
			gravityTable = new byte[9];
			addMoveEntry(codes[3], (byte)11, (byte)1);
			flagM = true; flagL = false;
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 1);
			nextPiece = 2;
			break;
		case 003:
			gravityTable = new byte[12];
			addMoveEntry(codes[3], (byte)11, (byte)1);
			flagM = true; flagL = false;
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			nextPiece = 3;
			break;
		case 004:
			gravityTable = new byte[15];
			addMoveEntry(codes[3], (byte)11, (byte)1);
			flagM = true; flagL = false;
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 2);
			nextPiece = 3;
			break;
		case 005:
			gravityTable = new byte[18];
			addMoveEntry(codes[3], (byte)11, (byte)1);
			flagM = true; flagL = false;
			addMoveEntry((byte) 3, 4, 3);
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 4);
			nextPiece = 4;
			break;
		case 006:
			gravityTable = new byte[21];
			addMoveEntry(codes[3], (byte)11, (byte)1);
			flagM = true; flagL = false;
			addMoveEntry((byte) 3, 4, 3);
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 4);
			addMoveEntry((byte) 0, 4, 3);
			nextPiece = 4;
			break;
		}
	}
	
	//tries random directions until a move succeeds or all four have been picked
	public final boolean searchRandom(byte[][] moves, byte[][] gt, byte[] backtrackMoves, int iters, int player, boolean byPass) {
		// Each pick sets bit rn in bcg, and picks may repeat. The loop stops once a tryMove
		// succeeds or the mask reaches 0x0F, and returns false in the second case. For example,
		// picks 2, 0, 2 leave the mask at 0b0101.
		byte bcg = 0;
		byte dir = 0;
		boolean complete = false;
		while (!complete) {
			int rn = GameState.randomRange(0, directions.length - 1);
			dir = directions[rn];
			bcg = (byte)(bcg | (1<<rn));//marks the directions already picked
			if(bcg==0x000F) break; //all four directions picked
			complete = tryMove(moves, gt, backtrackMoves, iters, dir, player, byPass);
		}
		return complete;
	}

	/**
	 * The temporaries are swapped on purpose: y holds cursor[0] and x holds cursor[1]. Each step
	 * moves two indices so that it jumps over the wall slot onto the next cell.
	 */
	public final boolean tryMove(byte[][] moves, byte[][] gt, byte[] backtrackMoves, int iters, int piece, int player, boolean byPass){
		boolean dummy = true;
		byte x = cursor[1], y = cursor[0];
		int i = -1;
		if(isMoveValid(moves, backtrackMoves, piece, cursor, player)){
			if(piece == 1){y-=2; i = 8;}
			if(piece == 2){x-=2; i = 5;}
			if(piece == 5){x+=2; i = 6;}
			if(piece == 6){y+=2; i = 7;}
            // Piece 8 skips the wall checks in isMoveValid. It ends the game and writes {0, 9, 0}
            // into the player's gt row without moving the cursor.
            if(piece == 8){
                ended = true;
                gt[player][0] = 0;
                gt[player][1] = 9;
                gt[player][2] = 0;
                return dummy;
            }
			// A piece code that is not a direction leaves the cursor where it was, so the call
			// reports failure.
			if(cursor[1] == x && cursor[0] == y) return false;
			cursor[1] = x; cursor[0] = y;
			// A player with no backtrack piece starts a fresh walk: the recorded paths are dropped
			// and the first iters move counts reset to -1, unless byPass keeps them.
			if(backtrackMoves[player] == 0) {
			    ended = false;
			    if(!byPass){
			        cellDirty = null;
			        flagDirty = null;
                    for(int k=0;k<iters;k++){
                        blockStates[k] = -1;
                    }
			    }
			}
			// Each row of gt needs at least four entries; index 1 receives the code 5 to 8 that
			// matches the direction.
			gt[player][1] = (byte) i;
			gt[player][0] = 1;
			gt[player][3] = 20;
		}
		else return false;
		return dummy;
	}
	
	public final boolean isMoveValid(byte[][] moves, byte[] backtrackMoves, int i, byte[] position, int player){ 
		byte y = position[1];
		byte x = position[0];
		// For an 11-long array, halfWidth is 5, so case 5 allows y up to 8, which keeps y+2 at the
		// last index, 10.
		int halfWidth = moves.length/2;
		int halfHeight = moves[0].length/2;
		boolean canPass = true; boolean noCollision = true;
		if(x<0 || x>= moves.length ||y < 0 || y>= moves[0].length) return false;
		//check wall collisions
		switch(i){
		//remember, the even numbers represent the space between
		case 1:
				// The odd index between two cells is the wall slot, and a value of 1 there blocks
				// the step; the extra bounds check keeps the target two indices away inside the
				// array.
				if(x >= 2 && moves[x-1][y] != 1) canPass = true;
				else canPass = false;
			break;
		case 2: 
				if(y>=2 && moves[x][y-1] != 1) canPass = true;
				else canPass = false;
			break;
		case 5: 
				if(y <= (2*halfWidth) -2 && moves[x][y+1] != 1) canPass = true;
				else canPass = false;
			break;
		case 6: 
				if(x<=(2*halfHeight) -2 && moves[x+1][y] != 1) canPass =true;
				else canPass = false;
			break;
		}
		byte tempPiece = backtrackMoves[player];
		// The occupancy checks below read x±2 or y±2 without their own bounds checks, because
		// canPass already guarantees those indices.
		if(gameMode == 0 && canPass){
			if(tempPiece != 0){
				if (tempPiece == 3){
					switch(i){
					case 1: noCollision = moves[x-2][y]<3; break;
					case 2: noCollision = moves[x][y-2]<3; break;
					case 5: noCollision = moves[x][y+2]<3; break;
					case 6: noCollision = moves[x+2][y]<3; break;
					}
				}
				else {
					// The allowed occupant is the index of the first zero in backtrackMoves plus
					// 3. For example, {4, 0} gives 4, so the target may hold 4 or any value below
					// 3. With no zero present the result is 2, which the below-3 test already
					// covers.
					tempPiece = (byte)(indexOf(backtrackMoves, (byte)0) + 3);
					switch(i){
					case 1: noCollision = cellEquals(moves, x-2, y, tempPiece) || moves[x-2][y] < 3; break;
					case 2: noCollision = cellEquals(moves, x, y-2, tempPiece) || moves[x][y-2] < 3; break;
					case 5: noCollision = cellEquals(moves, x, y+2, tempPiece) || moves[x][y+2] < 3; break;
					case 6: noCollision = cellEquals(moves, x+2, y, tempPiece) || moves[x+2][y] < 3; break; }
				}
				
			}
		}
		if(canPass && noCollision) return true;
		else return false;
	}

	//A* search over the maze cells; the path is recorded from the second point back to the first
	private void findPath(int moves2Go, int fromNode, int toNode, int toNodeY, byte previousCount){
		// The first two coordinates are the start and the last two are the goal, all in odd board
		// indices. The search uses boardWidth2 by boardHeight2 cells, and nothing is recorded when
		// no route exists.
		byte sizeX = boardWidth2;
		byte sizeY = boardHeight2;
		int i, j, k, temp, nodeNo=0, openCount, xDest, yDest, xNext, yNext, xi, yi, pathLength=0;
		int[] open = new int[((sizeX)*(sizeY))+2];							// binary heap of node numbers, root at index 1
		int[][] onOpenNodesList = new int[sizeX+1][sizeY+1];				// 9 = on the open list, 10 = closed
		int[] openX = new int[((sizeX)*(sizeY))+2];
		int[] openY = new int[((sizeX)*(sizeY))+2]; 					//X and Y coordinate arrays
		int[][] parentX = new int[(sizeX)+1][(sizeY)+1];
		int[][] parentY = new int[(sizeX)+1][(sizeY)+1];
		int[] fn = new int[((sizeX)*(sizeY))+2];							// F(x,y)=G(x,y)+H(x,y)
		int[][] gn = new int[(sizeX)+1][(sizeY)+1];									// The G-cost: From start to this point
		int[] hn = new int[((sizeX)*(sizeY))+2];
		boolean foundPath;

		// board coordinates to cell coordinates
		xDest = (moves2Go - 1)/2; yDest = (fromNode - 1)/2; 
		// Board index 7 maps to cell (7-1)/2 = 3.
		xNext = (toNode - 1)/2;
		yNext = (toNodeY - 1)/2;
		openCount = 1;
		open[1] = 1;
		openX[1] = xDest; openY[1] = yDest;
		gn[xDest][yDest] = 0;
		while(true){
			if(openCount == 0){
				foundPath = false; break;
			}
			xi = openX[open[1]]; yi = openY[open[1]];	// take the node with the lowest fn
			onOpenNodesList[xi][yi] = 10;
			openCount--;
			// Removing the root moves the last heap entry to the top; the loop below sinks it
			// until its fn is no larger than both children's.
			open[1] = open[openCount+1];
			j = 1;
			while(true){				// sink the new root to restore the heap
				k = j;
				if(((2*k)+1)<=openCount)
					{
					if(fn[open[k]]>=fn[open[2*k]])j = 2*k;
					if(fn[open[j]]>=fn[open[(2*k)+1]])j=(2*k)+1;
					}
				else if((2*k)<=openCount && fn[open[k]]>=fn[open[2*k]]) j=2*k;
				if(k == j) break;
				temp = open[k];
				open[k] = open[j];
				open[j] = temp;
				}
			// expand the neighbours of (xi,yi), no diagonals
			for(int y=yi-1;y<=yi+1;y++) {
				for(int x=xi-1;x<=xi+1;x++){
					if(x==-1 || y==-1) continue;
					if(x==sizeX || y==sizeY) continue;
					if(x==xi-1){
						if(y==yi-1) continue;
						else if(y==yi+1) continue; 
					}
					else if(x==(xi+1)){
						if(y==yi-1) continue;
						else if(y==yi+1) continue; 
					}
					if(onOpenNodesList[x][y]==10) continue;

					// check for a wall between the two cells
					boolean passable = true;
					// wallGrid is indexed [row][column] with y first. The slot between two
					// neighbouring cells sits one index from the neighbour's centre, toward the
					// current cell.
					byte wx = (byte)(2*x+1);
					byte wy = (byte)(2*y+1);
					if(x==xi-1){
						if(wallGrid[wy][wx+1]==1) passable=false;
					}
					else if(x==xi+1){
						if(wallGrid[wy][wx-1]==1) passable=false;
					}
					else if(y==yi-1){
						if(wallGrid[wy+1][wx]==1) passable=false;
					}
					else if(y==yi+1 && wallGrid[wy-1][wx]==1) passable=false;
					if(passable){
						if(onOpenNodesList[x][y]!=9){
							nodeNo++;
							i = openCount+1;
							open[i] = nodeNo;
							openX[nodeNo] = x; openY[nodeNo] = y;
							// Every step costs 10, and the heuristic is 10 times the Manhattan
							// distance to the goal, so it never overestimates on this four-way
							// grid.
							gn[x][y]=gn[xi][yi]+10;
							//estimated distance of this node from the end point
							hn[open[i]] = 10 * (Math.abs(x-xNext) + Math.abs(y-yNext));
							fn[open[i]] = gn[x][y] + hn[open[i]];
							parentX[x][y]=xi;
							parentY[x][y]=yi;
							for(; i!=1 && fn[open[i]]<=fn[open[i/2]]; i/=2){			//Bubble
								temp = open[i/2];
								open[i/2] = open[i];
								open[i] = temp;
							}
							openCount++;
							onOpenNodesList[x][y]=9;
						}
						else{
							// A node already on the open list is re-parented only if the route
							// through the current cell is cheaper. Its heap slot is then found by
							// a linear scan and bubbled up.
							temp = gn[xi][yi] + 10;
							if(temp<gn[x][y]){
								//Found Shorter path than original parent, reassign parVals
								parentX[x][y]=xi;
								parentY[x][y]=yi;
								gn[x][y]=temp;
								//need to update openList fn values
								for(int t = 1;t<=openCount;t++){
									if(openX[open[t]] == x){
										if(openY[open[t]] == y){
											fn[open[t]] = gn[x][y] + hn[open[t]];
											while(true){			//Bubble
												if(t==1) break;
												if(fn[open[t]]<fn[open[t/2]]){
													temp = open[t/2];
													open[t/2] = open[t];
													open[t] = temp;
													t /=2;
												}						
												else break;
											}
											break;
										}
									}	
								}
							}
						}
					}
				}
			}
			// The search stops as soon as the goal enters the open list, without waiting for it to
			// be expanded.
			if(onOpenNodesList[xNext][yNext] == 9){
				foundPath = true; break;
			}
		}
		if(!foundPath) return;
		xi = xNext; yi = yNext;					
		// Counts parent links from the goal back to the start. A goal two cells away, reached
		// through one middle cell, gives pathLength 2.
		while(true){	// backtrack to find length of path
			j = parentX[xi][yi];	yi = parentY[xi][yi]; xi = j;
			pathLength++;
			if(xi==xDest && yi==yDest) break;
		}
		if(bonusTable[previousCount] == 1){cellDirty = new byte[pathLength][2];}
		else {flagDirty = new byte[pathLength][2];}
		//Number of moves allowed
		blockStates[previousCount] = pathLength-1;
		//path recording
		xi = xNext; yi = yNext; k=0;
		// Records pathLength entries, goal first, and never stores the start. Going from cell
		// (0,0) to cell (2,0) through (1,0) stores (5,1) and then (3,1), and sets
		// blockStates[previousCount] to 1.
		while(true){
			byte cellX = (byte)(2*xi+1); byte cellY = (byte)(2*yi+1);
			if(bonusTable[previousCount] == 1) {cellDirty[k][0] = cellX; cellDirty[k][1] = cellY;}
			else {flagDirty[k][0] = cellX; flagDirty[k][1] = cellY;}
			j = parentX[xi][yi];
			yi = parentY[xi][yi]; xi = j;
			k++;
			if(xi==xDest && yi==yDest) break;
		}
	}
}
