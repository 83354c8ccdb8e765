/*
 * Draws a tile puzzle board and a walking-piece board onto MIDP Graphics, and snapshots the
 * running mode's flags before moving to state 3. Boards are byte grids twice the cell size: even
 * row and column pairs hold a tile, the odd slot to the right and the one below hold edge flags,
 * and the diagonal odd slot holds the cell's state or a piece code. renderBoard caches the tile
 * board in backgroundImage, which paintIntro blits each frame. paintPlay draws straight to the
 * screen and builds the tray image only once. Both paint methods rebuild their hint dialog only
 * when movedThisTick is set, then clear it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings extends GameScreen
{
	public byte defaultLevel = -1;
	public int tickCount = 0;
	public byte state;
	/**
	 * Static bit mask shared by every instance, with one bit per game mode; saveSlotState sets bit
	 * gameMode.
	 */
	public static byte clearFlag = 0;
	public int gameMode;
	public long idleTime;
	public int elapsed;
	public int levelLimit = 7;
	public int tutorialStep = 0;
	public boolean movedThisTick = true;
	public String hintText = null;
	public boolean savedChargingC = false;
	public boolean savedChargingB = false;
	public boolean savedChargingA = false;
	public boolean savedLastLifeFlashing = false;
	public boolean savedInputEnabled = false;
	public boolean savedLevelStarted = false;
	public boolean savedCaughtShown = false;
	public boolean savedDevilActive = false;
	/**
	 * The saved* fields hold the copies that saveSlotState makes; which group is filled depends on
	 * gameMode.
	 */
	public int savedTargetX = -1;
	public int savedTargetY = -1;
	public int savedLeftBound = -1;
	public int savedBottomEdge = -1;
	public int savedCenterX = -1;
	public int savedBottomBound = -1;
	public int chargeC = -1;
	public boolean savedSpinning = false;
	public boolean savedMatching = false;
	public boolean savedClearing = false;
	public int savedSpinRow = -1;
	public byte savedSpinStep = -1;
	public int savedSpinColumn = -1;
	public boolean savedComboActive = false;
	public boolean savedChainActive = false;
	public boolean savedBonusActive = false;
	public byte savedComboCount = 0;
	public boolean savedDropping = false;
	public boolean savedRefilling = false;
	public boolean savedSettled = false;
	public byte savedLastColor = -1;
	public byte savedColorCount = 2;
	public boolean savedHintShown = false;
	public boolean savedBoardLocked = false;
	public boolean savedMessageVisible = false;
	public boolean savedPromptVisible = false;
	public boolean savedBonusRound = false;
	public boolean savedLevelComplete = false;
	public boolean savedTimerRunning = false;
	/**
	 * Cached tile-board picture built by renderBoard, 4 pixels wider and taller than the cells to
	 * leave a 2-pixel border.
	 */
	public Image backgroundImage = null;
	public Image overlayImage = null;
	public boolean needsRedraw = false;
	public MenuDialog altButton;
	public byte[][] wallGrid;
	public Image[] tileImages;
	/**
	 * Grid row and column of the area to redraw in renderBoard; -1 in the row slot asks for a full
	 * redraw instead.
	 */
	public byte[] selectedCell = { -1, -1 };
	public Image[][] pieceImages;
	/**
	 * Animation frames per piece step: row 1 is used for direction 9 and row 0 for all others, and
	 * pieces[p][2] picks the column.
	 */
	public final byte[][] frameTable = { { 0, 1, 2, 1, 0, 1, 2 }, { 0, 2, 0, 1, 3, 0, 2 } };
	public boolean messageVisible;
	public boolean promptVisible;
	public int bounceOffset = 0;
	public int dropOffset = 0;
	public int alertLevel = 0;
	public boolean timerRunning = false;
	public boolean bonusRound = false;
	public boolean levelComplete = false;
	public byte savedCount = 0;
	public boolean levelStarted = false;
	public boolean inputEnabled = true;
	public boolean caughtShown = false;
	public int targetX = -1;
	public int targetY = -1;
	public int leftBound = -1;
	public int bottomEdge = -1;
	public int centerX = -1;
	public int bottomBound = -1;
	public int attemptsLeft = 3;
	public boolean lastLifeFlashing = false;
	public int cursorFrameA = 0;
	public int cursorFrameB = 0;
	public int cursorFrameC = 0;
	public boolean chargingA = false;
	public boolean chargingB = false;
	public boolean chargingC = false;
	public boolean devilActive = false;
	public boolean boardLocked = false;
	public int boardLeft = -1;
	public int boardTop = -1;
	public byte spinStep = 0;
	public int spinRow = -1;
	public int spinColumn = defaultColumn;
	public boolean spinning = false;
	public boolean matching = false;
	public boolean clearing = false;
	public byte colorCount;
	public boolean comboActive;
	public boolean chainActive;
	public boolean hintShown;
	public boolean bonusActive;
	public boolean dropping;
	public boolean refilling;
	public boolean settled;
	public byte lastColor;
	public byte comboCount;
	public Image barImage;
	public Image boxImage;
	public Image cursorImage;
	public Image flagImage;
	public Image markerImage;
	public Image dimImage;
	public Image gameOverImage;
	public char[] titleText;
	public char[] footerText;
	public final char[] levelLabel;
	public int titleWidth;
	public int footerOffset;
	public final int levelLabelWidth;
	public int footerWidth;
	public char[] bufferA;
	public char[] bufferB;
	public char[] bufferC;
	public char[] aboutText;
	public int levelDigitsWidth;
	public int aboutWidth;
	public int labelLength;
	public int frameTicks;
	public int levelDigitCount;
	public int aboutLength;
	public boolean aboutHidden;
	private String soundLabel;

	/**
	 * With a null Graphics the board is drawn into backgroundImage, which is created on first use.
	 * Creating it also resets selectedCell, so a fresh image always gets a full redraw.
	 */
	private void renderBoard(Graphics graphics, byte[][] board)
	{
		int cellIndex = 0;
		// Each tile pair in the grid is 20 pixels, so a 14-wide grid gives 7 cells and 140 pixels.
		int boardPixelWidth = board[0].length / 2 * 20;
		int boardPixelHeight = board.length / 2 * 20;
		int imageWidth = boardPixelWidth + 4;
		int imageHeight = boardPixelHeight + 4;
		int originX = 0;
		int originY = 0;
		if (graphics == null)
		{
			if (backgroundImage == null)
			{
				backgroundImage = Display.createImageChecked(imageWidth, imageHeight);
				selectedCell[0] = -1;
				selectedCell[1] = -1;
			}

			graphics = backgroundImage.getGraphics();
		}

		// only the cells around the selected cell are redrawn
		if (selectedCell[0] != -1)
		{
			byte selectedRow = selectedCell[0];
			byte selectedColumn = selectedCell[1];
			int areaX = boardLeft + selectedColumn / 2 * 20;
			int areaY = boardTop + selectedRow / 2 * 20;
			// Walks up to three cell rows from the selected row, stepping 2 per cell. For example,
			// with selectedCell {2, 4} and 12 rows, lastRow is 6 and rows 2, 4 and 6 are drawn;
			// near the bottom only two rows are drawn.
			int lastRow = selectedCell[0] + 4 < board.length ? selectedCell[0] + 4 : selectedCell[0] + 2;
			int lastColumn = selectedCell[1] + 4 < board.length ? selectedCell[1] + 4 : selectedCell[1] + 2;
			graphics.setColor(5442866);
			// Clears the area under the selection first, so the redrawn tiles do not pile onto old
			// pixels.
			graphics.fillRect(areaX + 3, areaY + 3, 40, 40 + Display.offset);

			for (int row = selectedCell[0]; row <= lastRow; row += 2)
			{
				for (int column = selectedCell[1]; column <= lastColumn; column += 2)
				{
					byte tile = board[row][column];
					// States 5 to 8 shift the tile by bounceOffset: left, right, down or up. The
					// clip keeps the shifted tile inside its own 20-pixel square.
					switch (board[row + 1][column + 1])
					{
						case 5:
							graphics.setClip(2 + (column / 2) * 20 - bounceOffset, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20 - bounceOffset, 2 + (row / 2) * 20, 20);
							break;
						case 6:
							graphics.setClip(2 + (column / 2) * 20 + bounceOffset, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20 + bounceOffset, 2 + (row / 2) * 20, 20);
							break;
						case 7:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 + bounceOffset, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 + bounceOffset, 20);
							break;
						case 8:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 - bounceOffset, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 - bounceOffset, 20);
					}

					// The clip is reset before the edges are drawn, because they lie on the cell
					// border and would be cut off by the tile clip.
					graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
					byte edge;
					// The slot right of a tile flags a bar, anchored bottom-left (36) one pixel
					// below the cell's top.
					if ((edge = board[row][column + 1]) == 1)
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1, 36);
					}

					// The slot below a tile flags a box on the cell's lower edge, one pixel left
					// of the cell.
					if ((edge = board[row + 1][column]) == 1)
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20, 36);
					}

					graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
				}
			}

			return;
		}

		// Full redraw: black fill, a 1-pixel outline around the whole image, then the inner
		// 2-pixel-inset area filled before any tile is drawn.
		graphics.setColor(0);
		graphics.fillRect(0, 0, imageWidth, imageHeight + Display.offset);
		graphics.setColor(8334434);
		graphics.drawRect(0, 0, boardPixelWidth + 3, boardPixelHeight + 3);
		graphics.setColor(5442866);
		graphics.fillRect(2, 2, boardPixelWidth, boardPixelHeight + Display.offset);

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				byte tile;
				// A tile value of 0 draws no tile, but the edges of that cell are still checked
				// below.
				if ((tile = board[row][column]) > 0)
				{
					switch (board[row + 1][column + 1])
					{
						// State 4 drops the tile by dropOffset pixels within its clip.
						case 4:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 + dropOffset, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 + dropOffset, 20);
							break;
						case 10:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20, 20, 20);
							// State 10 shows a frame of flagImage instead of the tile. Shifting
							// the strip left by 20 per step shows frame alertLevel through the
							// 20-pixel clip, so alertLevel 2 draws it 40 pixels left.
							graphics.drawImage(flagImage, 2 + (column / 2) * 20 - 20 * alertLevel, 2 + (row / 2) * 20, 20);
							break;
						default:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20, 20);
					}

					graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
				}

				byte edge;
				if ((edge = board[row][column + 1]) == 1)
				{
					// A bar on a dropping cell moves with the tile only when the same edge slot in
					// the next cell row is empty.
					if (board[row + 1][column + 1] == 4 && row + 2 < board.length && board[row + 2][column + 1] == 0)
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1 + dropOffset, 36);
					}
					else
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1, 36);
					}
				}

				if ((edge = board[row + 1][column]) == 1)
				{
					// This check reads wallGrid rather than board, at three rows down in the same
					// column.
					if (board[row + 1][column + 1] == 4 && row + 3 < board.length && wallGrid[row + 3][column] == 0)
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20 + dropOffset, 36);
					}
					else
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20, 36);
					}
				}

				graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			}
		}
	}

	/**
	 * Always returns true. needsRedraw or a missing cache triggers a full renderBoard into
	 * backgroundImage before the blit.
	 */
	public final boolean paintIntro(Graphics graphics, int cursorX, int cursorY, byte[][] board, boolean tutorial)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight + Display.offset);
		if (needsRedraw || backgroundImage == null)
		{
			renderBoard(null, board);
		}

		int width = backgroundImage.getWidth();
		int height = backgroundImage.getHeight();
		// The board is centered horizontally. In tutorial mode its top sits 20 pixels below
		// MenuDialog.panelMargin so the hint dialog fits underneath; otherwise it is centered
		// vertically.
		int left = (Display.screenWidth - width) / 2;
		int top = tutorial ? MenuDialog.panelMargin + 20 : (Display.screenHeight - height) / 2;
		graphics.drawImage(backgroundImage, left, top, 20);
		drawCursor(graphics, board, cursorX, cursorY, 1, left, top);

		if (tutorial)
		{
			// The dialog is built only on a frame where movedThisTick is set and is reused
			// afterwards. A tutorialStep above 4 keeps the previous hintText.
			if (movedThisTick)
			{
				switch (tutorialStep)
				{
					case 0:
						hintText = "All of Danny's lies have stacked up! Spin them to get rid of them!";
						break;
					case 1:
						hintText = "Control the cursor by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left. Press 5 or OK to spin the lies.";
						break;
					case 2:
						hintText = "Groups of three or more lies cancel each other out.";
						break;
					case 3:
						hintText = "You can't spin slivers of truth.";
						break;
					case 4:
						hintText = "... but you CAN lie around them!!!";
				}

				int dialogTop = top + height;
				// The dialog starts at the board's bottom edge and fills the space down to
				// panelMargin above the screen's bottom.
				altButton = MenuDialog.create(dialogTop, Display.screenHeight - dialogTop - MenuDialog.panelMargin, (byte) 0, (byte) 2, hintText, false, false, false);
				altButton.visible = false;
				movedThisTick = false;
			}

			altButton.draw(graphics);
		}
		else
		{
			MenuDialog.drawText(graphics, titleText, 0, titleText.length, 2, 0, 16777215, false, false);
			MenuDialog.drawText(graphics, bufferA, 0, labelLength, 2 + titleWidth, 0, 16777215, false, false);
			// The footer label and bufferB sit at the right edge: the label is footerOffset to the
			// left of where bufferB begins.
			int right = Display.screenWidth - footerWidth - 2;
			MenuDialog.drawText(graphics, footerText, 0, footerText.length, right - footerOffset, 0, 16777215, false, true);
			MenuDialog.drawText(graphics, bufferB, 0, frameTicks, right, 0, 16777215, false, true);
			if (!aboutHidden)
			{
				// The about text is centered horizontally and placed halfway down the gap above
				// the board.
				MenuDialog.drawText(graphics, aboutText, 0, aboutLength, (Display.screenWidth >> 1) - (aboutWidth >> 1), top >> 1, 16777215, false, false);
			}
		}

		return true;
	}

	/**
	 * Always returns true. Tiles go straight to the screen; then edges and pieces are drawn in a
	 * second pass so pieces and bars lie over every tile. Charge markers, the cached tray, life
	 * icons and either the hint dialog or the level header follow.
	 */
	public final boolean paintPlay(Graphics graphics, byte[][] board, byte[] pieceColors, byte[][] pieces, boolean tutorial)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight + Display.offset);
		// In tutorial mode the icon count comes from chargeC instead of attemptsLeft.
		int lives = tutorial ? chargeC : attemptsLeft;
		int boardPixelWidth = board[0].length / 2 * 20;
		int boardPixelHeight = board.length / 2 * 20;
		int areaWidth = boardPixelWidth;
		int areaHeight = boardPixelHeight;
		int left = (Display.screenWidth - areaWidth) / 2;
		int top = tutorial ? MenuDialog.panelMargin + 20 : (Display.screenHeight - areaHeight) / 2;

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				byte tile;
				if ((tile = board[row][column]) > 0)
				{
					graphics.drawImage(tileImages[tile], left + (column / 2) * 20, top + (row / 2) * 20, 20);
				}
			}
		}

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				byte edge;
				if ((edge = board[row][column + 1]) == 1)
				{
					graphics.drawImage(barImage, left + (column / 2) * 20, top + (row / 2) * 20 + 1, 36);
				}

				if ((edge = board[row + 1][column]) == 1)
				{
					graphics.drawImage(boxImage, left + (column / 2) * 20 - 1, top + (row / 2 + 1) * 20, 36);
				}

				byte cell;
				// A state code of 3 or more is a piece index plus 3, so code 4 means piece 1. Each
				// pieces row holds a moving flag, a direction 5 to 9, a frame index and a pixel
				// offset.
				if ((cell = board[row + 1][column + 1]) >= 3)
				{
					byte piece = (byte) (cell - 3);
					byte color = pieceColors[piece];
					byte moving = pieces[piece][0];
					int frameRow = 0;
					byte frameIndex = pieces[piece][2];
					byte offset = 0;
					if (pieces[piece][1] == 9)
					{
						frameRow = 1;
					}

					byte frame = frameTable[frameRow][frameIndex];
					byte direction = pieces[piece][1];
					// Sprite strips are indexed by color and by direction minus 5, so direction 5
					// uses strip 0.
					Image image = pieceImages[color][direction - 5];
					// Once caughtShown is set, a piece of color 0 shows frame 0 of gameOverImage
					// instead of its own strip.
					if (caughtShown && pieceColors[piece] == 0)
					{
						image = gameOverImage;
						frame = 0;
					}

					// The step offset applies only while the piece's moving flag is non-zero;
					// otherwise it stays at 0.
					if (moving != 0)
					{
						offset = pieces[piece][3];
					}

					// Directions 5 and 6 slide the piece along x with opposite signs, and 7 and 8
					// along y; 9 stays in place. The clip moves with the piece, so the chosen
					// frame stays framed while it slides.
					switch (direction)
					{
						case 5:
							graphics.setClip(left + (column / 2) * 20 + offset, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 + offset - 20 * frame, top + (row / 2) * 20, 20);
							break;
						case 6:
							graphics.setClip(left + (column / 2) * 20 - offset, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - offset - 20 * frame, top + (row / 2) * 20, 20);
							break;
						case 7:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20 - offset, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20 - offset, 20);
							break;
						case 8:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20 + offset, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20 + offset, 20);
							break;
						case 9:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20, 20);
					}

					graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
				}
			}
		}

		// Each charge marker is drawn only while its flag is on and both grid coordinates are at
		// least 0. The coordinates are grid indexes, halved to cells like the tiles.
		if (chargingA && targetX >= 0 && targetY >= 0)
		{
			graphics.setClip(left + (targetX / 2) * 20, top + (targetY / 2) * 20, 20, 20);
			graphics.drawImage(cursorImage, left + (targetX / 2) * 20 - 20 * cursorFrameA, top + (targetY / 2) * 20, 20);
		}

		if (chargingB && leftBound >= 0 && bottomEdge >= 0)
		{
			graphics.setClip(left + (leftBound / 2) * 20, top + (bottomEdge / 2) * 20, 20, 20);
			graphics.drawImage(dimImage, left + (leftBound / 2) * 20 - 20 * cursorFrameB, top + (bottomEdge / 2) * 20, 20);
		}

		if (chargingC && centerX >= 0 && bottomBound >= 0)
		{
			graphics.setClip(left + (centerX / 2) * 20, top + (bottomBound / 2) * 20, 20, 20);
			graphics.drawImage(cursorImage, left + (centerX / 2) * 20 - 20 * cursorFrameC, top + (bottomBound / 2) * 20, 20);
		}

		graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		// The tray image is built once and then reused, so a change of tutorial mode does not
		// rebuild it.
		if (overlayImage == null)
		{
			overlayImage = buildTray(tutorial);
		}

		// The tray sits 4 pixels under the board; anchor 0 is treated as top-left.
		graphics.drawImage(overlayImage, left, top + areaHeight + 4, 0);

		// Life icons fill leftward from the board's right end, in the strip just above the board.
		// With 3 lives they start 60, 40 and 20 pixels left of that end; more than 3 would start
		// beyond it.
		for (int life = 0; life < lives; ++life)
		{
			// Only the last icon flashes, by showing frame alertLevel of flagImage through a
			// 20-pixel clip.
			if (lastLifeFlashing && life + 1 == lives)
			{
				graphics.setClip(left + areaWidth - 20 * (3 - life), top - 20 - 3, 20, 20);
				graphics.drawImage(flagImage, left + areaWidth - 20 * (3 - life) - 20 * alertLevel, top - 20 - 3, 0);
			}
			else
			{
				graphics.drawImage(markerImage, left + areaWidth - 20 * (3 - life), top - 20 - 3, 0);
			}
		}

		graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		if (tutorial)
		{
			if (movedThisTick)
			{
				switch (tutorialStep)
				{
					case 0:
						hintText = "Danny must cover his tracks by turning tiles to the target color.";
						break;
					case 1:
						hintText = "Control Danny by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left.";
						break;
					case 2:
						hintText = "If you run into one of your girlfriends, you\'re caught red handed!";
						break;
					case 3:
						hintText = "Your devil buddy will undo your work. \nStomp him!";
						break;
					case 4:
						hintText = "Press 5 to taunt the girls and lure them away from unchanged tiles.";
						break;
					case 5:
						hintText = "Get caught three times and it\'s game over.";
				}

				// The tutorial dialog starts 8 pixels under the tray and fills down to panelMargin
				// above the screen's bottom.
				int dialogTop = top + areaHeight + overlayImage.getHeight() + 8;
				altButton = MenuDialog.create(dialogTop, Display.screenHeight - dialogTop - MenuDialog.panelMargin, (byte) 0, (byte) 2, hintText, false, false, false);
				altButton.visible = false;
				movedThisTick = false;
			}

			altButton.draw(graphics);
		}
		else
		{
			MenuDialog.drawText(graphics, levelLabel, 0, levelLabel.length, 0, 0, 16777215, false, false);
			MenuDialog.drawText(graphics, bufferC, 0, levelDigitCount, levelLabelWidth, 0, 16777215, false, false);

			// One icon per savedCount, placed after the level digits and spaced by
			// Popup.iconSizes[6], with a 5-pixel gap.
			for (int icon = 0; icon < savedCount; ++icon)
			{
				Popup.drawIcon(graphics, levelLabelWidth + levelDigitsWidth + icon * Popup.iconSizes[6] + 5, Popup.iconSizes[6] >> 1, 3);
			}
		}

		return true;
	}

	// keeps a copy of the current mode's state before switching to state 3
	private void saveSlotState()
	{
		// Records that gameMode has been saved: mode 2 sets bit value 4. The current state is kept
		// in defaultLevel before setState replaces it.
		clearFlag |= 1 << gameMode;
		defaultLevel = state;
		tutorialStep = 0;
		// Mode 0 keeps the charge and target fields, mode 2 the spin, match and drop fields, and
		// any other mode only the bonus, timer and message flags. timerRunning, levelComplete and
		// the message flags are copied in both of the last two groups.
		if (gameMode == 0)
		{
			savedLastLifeFlashing = lastLifeFlashing;
			savedChargingB = chargingB;
			savedChargingC = chargingC;
			savedChargingA = chargingA;
			savedTargetX = targetX;
			savedTargetY = targetY;
			savedLeftBound = leftBound;
			savedBottomEdge = bottomEdge;
			savedCenterX = centerX;
			savedBottomBound = bottomBound;
			savedInputEnabled = inputEnabled;
			savedLevelStarted = levelStarted;
			savedCaughtShown = caughtShown;
			savedDevilActive = devilActive;
		}
		else if (gameMode == 2)
		{
			savedSpinning = spinning;
			savedMatching = matching;
			savedClearing = clearing;
			savedSpinRow = spinRow;
			savedSpinStep = spinStep;
			savedSpinColumn = spinColumn;
			savedComboActive = comboActive;
			savedChainActive = chainActive;
			savedBonusActive = bonusActive;
			savedComboCount = comboCount;
			savedDropping = dropping;
			savedRefilling = refilling;
			savedSettled = settled;
			savedLastColor = lastColor;
			savedColorCount = colorCount;
			savedTimerRunning = timerRunning;
			savedHintShown = hintShown;
			savedLevelComplete = levelComplete;
			savedBoardLocked = boardLocked;
			savedMessageVisible = messageVisible;
			savedPromptVisible = promptVisible;
		}
		else
		{
			savedBonusRound = bonusRound;
			savedTimerRunning = timerRunning;
			savedLevelComplete = levelComplete;
			savedMessageVisible = messageVisible;
			savedPromptVisible = promptVisible;
		}

		// The switch to state 3 comes after all copies, so the snapshot holds the values from
		// before it; idleTime then starts again from 0.
		setState((byte) 3);
		idleTime = 0L;
	}

	private void refreshSoundLabel()
	{
		// The label follows the shared sound flag each time this runs; nothing here tracks later
		// changes to it.
		soundLabel = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
	}
}
