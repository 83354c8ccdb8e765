import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Minigame rules in Settings, called directly: board generation, the Cover Up maps, moves and colour rules, the Meet Ups meter. */
public class SettingsRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    /** Spin Control regenerates its random 6x6 board until no row or column holds three equal tiles. */
    @Test
    public void freshSpinControlBoardHasNoRunOfThree() throws Exception {
        Settings s = new Settings(1, (short) -1, true, -1);
        for (int round = 0; round < 20; round++) {
            s.loadLevel();
            byte[][] b = s.playBoard;
            assertEquals(12, b.length);
            for (int r = 0; r < 12; r += 2)
                for (int c = 0; c < 12; c += 2) {
                    assertTrue("tile " + b[r][c], b[r][c] >= 1 && b[r][c] <= 5);
                    assertTrue("run down at " + r + "," + c, r > 6 || b[r][c] != b[r + 2][c] || b[r][c] != b[r + 4][c]);
                    assertTrue("run across at " + r + "," + c, c > 6 || b[r][c] != b[r][c + 2] || b[r][c] != b[r][c + 4]);
                }
        }
    }

    /** Every Cover Up map holds as many pieces as its N line says, the devil (type 3) among them. */
    @Test
    public void everyCoverUpMapHoldsItsPiecesAndTheDevil() throws Exception {
        Settings s = new Settings(0, (short) -1, true, -1);
        s.dataReader = new ResourceReader("minigames.dat", false);
        for (short map = 0; map < 4; map++) {
            Settings.levelIndex = map;
            s.updateStage();
            s.loadLevel();
            assertEquals("pieces of map " + map, s.pieceTypes.length - 1, s.pieceCount);
            int devils = 0;
            for (int i = 0; i < s.pieceCount; i++) if (s.pieceTypes[i] == 3) devils++;
            assertEquals("devils on map " + map, 1, devils);
        }
    }

    /** Meet Ups: a type 3 meet up towards the right-hand girl from 12 stops the marker exactly at the end, 14. */
    @Test
    public void meterStopsAtTheRightHandEnd() throws Exception {
        Settings s = new Settings(2, (short) -1, true, -1);
        s.meterPosition = 12;
        s.matchType = 3;
        s.rightQueue[0] = 2;
        java.lang.reflect.Method m = Settings.class.getDeclaredMethod("resolveMove", boolean.class);
        m.setAccessible(true);
        m.invoke(s, true);
        assertEquals(14, s.meterPosition + s.meterSteps);
    }

    /** Each of the seven Cover Up stages (levels 1-28) sets up colour rules that fit the rule table. */
    @Test
    public void everyCoverUpStageSetsUpItsColourRules() throws Exception {
        Settings s = new Settings(0, (short) -1, true, -1);
        int[] targets = {2, 2, 2, 3, 3, 4, 4};
        for (short stage = 0; stage < 7; stage++) {
            Settings.currentStage = stage;
            s.moveTableLength = 0;
            s.setupStage();
            assertEquals("rules of stage " + stage, s.moveTable.length, s.moveTableLength);
            assertEquals(targets[stage], s.targetTile);
        }
    }

    /** Cover Up moves: down and right are bounded by their own side of a board that is wider than high. */
    @Test
    public void movesKeepToTheBoardOfEachSide() throws Exception {
        Settings s = new Settings(0, (short) -1, true, -1);
        byte[][] board = new byte[6][10];
        assertTrue("along the long side", s.isMoveValid(board, new byte[] {0}, 5, new byte[] {1, 5}, 0));
        assertFalse("off the short side", s.isMoveValid(board, new byte[] {0}, 6, new byte[] {5, 1}, 0));
    }

    /** A piece with a single open way out finds it, even when that way is the last one picked. */
    @Test
    public void randomSearchTriesTheLastDirectionToo() throws Exception {
        Settings s = new Settings(0, (short) -1, true, -1);
        byte[][] board = new byte[10][10];
        board[1][2] = 1;   // wall right of the corner cell: only the way down is open
        for (int i = 0; i < 40; i++) {
            s.cursor = new byte[] {1, 1};
            assertTrue("try " + i, s.searchRandom(board, new byte[1][4], new byte[] {0}, 0, 0, false));
        }
    }
}
