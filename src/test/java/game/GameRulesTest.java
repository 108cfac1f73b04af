/*
 * Checks the game's rules one method at a time by calling the running MIDlet's private methods on
 * its own game, menu and player objects. map swaps in a small hand-made tile grid so tile lookups,
 * blocking, coins and enemy moves can be probed at chosen pixel positions, with tiles 8 pixels
 * square. Tests overwrite shared fields such as the map, score, key and pickup arrays, so each one
 * sets what it then reads. Sprite and Walker objects are built fresh through the MIDlet's class
 * loader.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the MIDlet's own objects. */
public class GameRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	/**
	 * Builds a row-major byte map. The height is ids.length / width, so ids must fill whole rows.
	 */
	static void map(int width, int... ids) throws Exception {
		byte[] tiles = new byte[ids.length];
		for (int n = 0; n != ids.length; n++)
			tiles[n] = (byte) ids[n];
		set(game, "mapWidth", width);
		set(game, "mapHeight", ids.length / width);
		set(game, "tileMap", tiles);
	}

	static int rule(String name, int x, int y) throws Exception {
		return (Integer) call(game, name, x, y);
	}

	@Test
	public void stringsFileFormat() throws Exception {
		byte[] raw = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes/Game/Strings.txt"));
		// Strings.txt holds entries separated by "#\n", with the count first. ISO-8859-1 maps each
		// byte to one char.
		String[] lines = new String(raw, "ISO-8859-1").split("#\n");
		assertEquals(Integer.parseInt(lines[0]), strings().length);
		for (int n = 0; n != strings().length; n++)
			assertEquals(lines[n + 1], strings()[n]);
	}

	@Test
	public void tilesClampBlockAndCountLadders() throws Exception {
		// 3 by 2 map: row 0 is 1, 9, 70 and row 1 is 0, 12, 0.
		map(3, 1, 9, 70, 0, 12, 0);
		// x 100 lies past the right edge and reads as column 2 (70), while x -7 reads as column 0
		// (1). Above the map, y -8 gives 0 rather than row 0.
		assertEquals(70, rule("tileAt", 100, 0));
		assertEquals(1, rule("tileAt", -7, 0));
		assertEquals(0, rule("tileAt", 0, -8));
		assertEquals(12, rule("tileAt", 8, 15));
		// Tiles 1 and 12 block, while 9 and 70 do not. isSolidAt also counts tile 9, but not coin
		// tile 70.
		assertEquals(1, rule("isBlockedAt", 0, 0));
		assertEquals(0, rule("isBlockedAt", 8, 0));
		assertEquals(0, rule("isBlockedAt", 16, 0));
		assertEquals(1, rule("isBlockedAt", 8, 8));
		assertEquals(1, rule("isSolidAt", 8, 0));
		assertEquals(0, rule("isSolidAt", 16, 0));
	}

	@Test
	public void paintsAMapShorterThanTheScreen() throws Exception {
		// 16 by 2 map, only 16 pixels tall, with tile 1 at row 1, column 0 and nothing else.
		int[] ids = new int[32];
		ids[16] = 1;
		map(16, ids);
		Object screen = type("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class).invoke(null,
				i(game, "screenWidth"), i(game, "screenHeight"));
		call(game, "render", call(screen, "getGraphics"));
		assertEquals(0, i(game, "cameraY"));
		int[] painted = new int[1], tile = new int[1];
		// Map point (4, 12) lies inside tile 1, and once painted it must match pixel (4, 4) of the
		// tile sheet. cameraY stays 0 because the map is shorter than the screen.
		call(screen, "getRGB", painted, 0, 1, 4 - i(game, "cameraX"), 12, 1, 1);
		call(get(game, "tilesImage"), "getRGB", tile, 0, 1, 4, 4, 1, 1);
		assertEquals(tile[0], painted[0]);
	}

	@Test
	public void ladderDirections() throws Exception {
		// One column: empty, two ladder tiles (y 8 to 23) and a block at y 24 to 31. Each pair is
		// {player y, expected direction}.
		map(1, 0, 9, 9, 1);
		int[][] up = {{20, 1}, {10, 1}, {7, 2}, {28, 0}};
		for (int[] c : up) {
			at(player, 4, c[0]);
			assertEquals("up from y " + c[0], c[1], call(game, "ladderUpDirection"));
		}
		int[][] down = {{10, 1}, {0, 1}, {20, 0}, {-20, 2}};
		for (int[] c : down) {
			at(player, 4, c[0]);
			assertEquals("down from y " + c[0], c[1], call(game, "ladderDownDirection"));
		}
	}

	@Test
	public void keyAndExitBounds() throws Exception {
		set(game, "keyX", 100);
		set(game, "keyY", 100);
		set(game, "keyInLevel", true);
		// Key at (100, 100): x 94 touches but 93 does not, and y 90 touches but 89 does not.
		int[][] key = {{94, 95, 1}, {93, 95, 0}, {100, 90, 1}, {100, 89, 0}};
		for (int[] c : key) {
			at(player, c[0], c[1]);
			assertEquals("key from " + c[0] + "," + c[1], c[2] == 1, call(game, "keyTouched"));
		}
		set(game, "keyInLevel", false);
		at(player, 100, 100);
		assertFalse((Boolean) call(game, "keyTouched"));

		set(game, "exitX", 100);
		set(game, "exitY", 200);
		// Exit at (100, 200): x from 88 to 115 and y from 184 to 206 count as at the exit.
		int[][] exit = {{88, 190, 1}, {87, 190, 0}, {115, 190, 1}, {116, 190, 0}, {100, 184, 1}, {100, 183, 0}, {100, 206, 1}, {100, 207, 0}};
		for (int[] c : exit) {
			at(player, c[0], c[1]);
			assertEquals("exit from " + c[0] + "," + c[1], c[2] == 1, call(game, "atExit"));
		}
	}

	@Test
	public void liftUnderFoot() throws Exception {
		set(game, "platformCount", 1);
		set(game, "platformX", new int[] {40});
		set(game, "platformY", new int[] {100});
		// Lift 0 at (40, 100). Each triple is {x, y, expected index}, with -1 for none. Hits fall
		// in x 36 to 68 and y 101 to 104.
		int[][] probes = {{50, 101, 0}, {36, 101, 0}, {35, 101, -1}, {68, 104, 0}, {69, 102, -1}, {50, 100, -1}, {50, 105, -1}};
		for (int[] c : probes)
			assertEquals("lift at " + c[0] + "," + c[1], c[2], call(game, "platformAt", c[0], c[1], 0));
	}

	@Test
	public void coinsScoreAndFlyInThreeSlots() throws Exception {
		map(5, 70, 70, 70, 70, 0);
		set(game, "score", 0);
		set(game, "cameraX", 0);
		set(game, "cameraY", 0);
		set(game, "pickupActive", new int[3]);
		set(game, "pickupY", new int[3]);
		set(game, "pickupX", new int[3]);
		for (int x = 0; x != 40; x += 8)
			call(game, "collectCoinAt", x, 0);
		// Four coins of 100 each make 400, but only three pickup slots exist, so the fourth coin
		// scores without flying. Its tile at x 24 still becomes 0.
		assertEquals(400, i(game, "score"));
		assertArrayEquals(new int[] {1, 1, 1}, (int[]) get(game, "pickupActive"));
		assertArrayEquals(new int[] {0, 8, 16}, (int[]) get(game, "pickupX"));
		assertEquals(0, rule("tileAt", 24, 0));
		assertEquals(-1, call(game, "findFreePickupSlot"));
		// In this setup slot 0 frees only after the second updatePickups call.
		call(game, "updatePickups");
		assertEquals(-1, call(game, "findFreePickupSlot"));
		call(game, "updatePickups");
		assertEquals(0, call(game, "findFreePickupSlot"));
	}

	static int[] frames(Object sprite, int steps) throws Exception {
		int[] seen = new int[steps];
		for (int n = 0; n != steps; n++) {
			call(sprite, "advance");
			seen[n] = i(sprite, "frame");
		}
		return seen;
	}

	@Test
	public void spritePlayModes() throws Exception {
		// The trailing 176, 220 passed to the constructor match the phone's screen size.
		Object s = type("unnamed.Sprite").getConstructors()[0].newInstance(get(game, "playerImage"), 24, 19, 0, 0, 176, 220);
		call(s, "play", 0, 2, 0);
		// play(0, 2, 0) loops 1, 2, 0. playMode 1 stops on the last frame and hides the sprite,
		// while mode 2 bounces back and forth.
		assertArrayEquals(new int[] {1, 2, 0, 1}, frames(s, 4));
		call(s, "playMode", 0, 2, 0, 1);
		assertArrayEquals(new int[] {1, 2, 2}, frames(s, 3));
		assertFalse(b(s, "visible"));
		call(s, "playMode", 0, 2, 0, 2);
		assertArrayEquals(new int[] {1, 2, 2, 1, 0, 0, 1}, frames(s, 7));
		call(s, "playMode", 0, 2, 0, 3);
		assertArrayEquals(new int[] {1, 2, 2, 2}, frames(s, 4));
		call(s, "play", 0, 2, 2);
		// A third argument of 2 shows each frame for three advances, and the first change comes
		// after two.
		assertArrayEquals(new int[] {0, 0, 1, 1, 1, 2}, frames(s, 6));
		call(s, "play", 0, 0, 0);
		set(s, "sequence", new byte[] {5, 7, 9});
		set(s, "playing", 1);
		// With sequence set, frame takes its values from the sequence and loops 7, 9, 5.
		assertArrayEquals(new int[] {7, 9, 5}, frames(s, 3));
	}

	static Object walker(int mode, int x, int y) throws Exception {
		// A 14 by 14 Walker with the game as its map. falling is cleared so it starts on the
		// ground.
		Object w = type("unnamed.Walker").getConstructors()[0].newInstance(get(game, "ufoImage"), 14, 14, 0, 0, game);
		set(w, "mode", mode);
		set(w, "falling", false);
		at(w, x, y);
		return w;
	}

	static int walkUntilTurn(Object w) throws Exception {
		int dir = i(w, "walkDirection");
		// Updates until walkDirection flips, at most 200 steps, and returns the x where that
		// happened.
		for (int n = 0; n != 200 && i(w, "walkDirection") == dir; n++)
			call(w, "update");
		return i(w, "tileX");
	}

	@Test
	public void patrolsTurnAtWallsGapsAndEdge() throws Exception {
		// 16 by 4 map: row 2 holds a block at column 8 (x 64), and row 3 is floor from column 3 (x
		// 24) to the edge.
		int[] row2 = new int[16], row3 = new int[16];
		row2[8] = 1;
		for (int c = 3; c != 16; c++)
			row3[c] = 1;
		int[] ids = new int[64];
		System.arraycopy(row2, 0, ids, 32, 16);
		System.arraycopy(row3, 0, ids, 48, 16);
		map(16, ids);
		Object w = walker(2, 40, 24);
		// Mode 2 turns at 58 before the block and at 23 at the floor's gap. Mode 4 runs on to 119
		// near the right edge.
		assertEquals(58, walkUntilTurn(w));
		w = walker(2, 40, 24);
		set(w, "walkDirection", 0);
		assertEquals(23, walkUntilTurn(w));
		w = walker(4, 70, 24);
		assertEquals(119, walkUntilTurn(w));
		w = walker(2, 100, 10);
		set(w, "falling", true);
		for (int n = 0; n != 100 && b(w, "falling"); n++)
			call(w, "update");
		// A falling walker lands on the floor at y 24.
		assertEquals(24, i(w, "tileY"));
	}

	@Test
	public void flyerBouncesOffFloorAndWalls() throws Exception {
		// 16 by 10 map with a floor on row 9 (y 72) and a wall in column 12 (x 96).
		int[] ids = new int[160];
		for (int c = 0; c != 16; c++)
			ids[144 + c] = 1;
		for (int r = 0; r != 10; r++)
			ids[r * 16 + 12] = 1;
		map(16, ids);
		Object w = walker(1, 60, 60);
		int lowest = 0, rightmost = 0;
		for (int n = 0; n != 300; n++) {
			call(w, "update");
			lowest = Math.max(lowest, i(w, "tileY"));
			rightmost = Math.max(rightmost, i(w, "tileX"));
		}
		assertTrue("stays above the floor: " + lowest, lowest < 72);
		assertTrue("stays left of the wall: " + rightmost, rightmost + 6 < 96);
		// Within 300 updates the flyer still moves below y 60 and right of x 80, so it really
		// flies.
		assertTrue(lowest > 60 && rightmost > 80);
	}

	@Test
	public void wrapsTextAtSpacesDollarsAndNewlines() throws Exception {
		String[] lines = wrap("AAA BBB$CCC");
		assertArrayEquals(new String[] {"AAA BBB", "CCC"}, lines);
		assertArrayEquals(new String[] {"AAA", "BBB"}, wrap("AAA\nBBB"));
		// $ breaks a line like a newline does, and a trailing $ adds no empty line.
		assertArrayEquals(new String[] {"AAA"}, wrap("AAA$"));
		StringBuilder text = new StringBuilder("WORD");
		for (int n = 0; n != 60; n++)
			text.append(" WORD");
		Object font = get(menu, "font");
		int words = 0;
		for (String line : wrap(text.toString())) {
			assertTrue(line, (Integer) call(font, "stringWidth", line) <= i(menu, "screenWidth"));
			for (String word : line.trim().split(" ")) {
				assertEquals("WORD", word);
				words++;
			}
		}
		// Lines of 61 words each fit the screen width, and no word is split, lost or duplicated.
		assertEquals(61, words);
	}

	static String[] wrap(String text) throws Exception {
		// wrapLines fills lineStarts, lineLengths and lineCount, which are rebuilt here into
		// substrings.
		call(menu, "wrapLines", text, 0);
		int[] starts = (int[]) get(menu, "lineStarts"), lengths = (int[]) get(menu, "lineLengths");
		String[] lines = new String[i(menu, "lineCount")];
		for (int n = 0; n != lines.length; n++)
			lines[n] = text.substring(starts[n], starts[n] + lengths[n]);
		return lines;
	}
}
