/*
 * Plays one running copy of the MIDlet through a player's jobs in order, sending key events
 * through Phone and reading the game's and menu's private fields by reflection. The tests run in
 * name order because each one starts on the screen the previous one left: job03 leaves a level in
 * play for job04, and job06 ends back in the menu. choose, play and awaitPlay move the menu
 * cursor, enter the game and wait until the player can move. The game advances on its own timer,
 * so the tests poll with await instead of sleeping for a fixed time.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of ../shared/jobs.md, in a player's order, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	/**
	 * Presses DOWN until menuIndex equals index, at most five times and only while the menu is in
	 * state 0. The assert then fails if the cursor never got there.
	 */
	static void choose(int index) throws Exception {
		for (int n = 0; n != 5 && i(menu, "state") == 0 && i(menu, "menuIndex") != index; n++)
			press(DOWN);
		assertEquals(index, i(menu, "menuIndex"));
	}

	/**
	 * KEY5 picks the highlighted entry, which callers leave on the play entry. The wait then
	 * confirms the game canvas is shown.
	 */
	static void play() throws Exception {
		press(KEY5);
		await("the game canvas", () -> current() == game);
	}

	static void awaitPlay() throws Exception {
		// gameState 1 together with startTransporterState 2 marks the point where input moves the
		// player. gameState 0 is the level's start, as job03 asserts before this wait.
		await("play starts", () -> i(game, "gameState") == 1 && i(game, "startTransporterState") == 2);
	}

	static int barPixel(int x) throws Exception {
		int[] rgb = new int[1];
		// getRGB(rgb, offset 0, scanlength 1, x, y 2, width 1, height 1) reads a single pixel on
		// row 2 of the game's offscreen image. The mask drops alpha so the value compares with
		// plain 0xRRGGBB colours.
		call(get(game, "offscreenImage"), "getRGB", rgb, 0, 1, x, 2, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void job01StartAndIntro() throws Exception {
		assertEquals("Loading...", strings()[22]);
		await("the menu canvas", () -> current() == menu);
		// State 6 is the intro in which the logo rises. Key '1' ends it, switching to state 0 and
		// starting the music.
		assertEquals(6, i(menu, "state"));
		await("the logo rises to the middle", () -> i(menu, "logoY") <= i(menu, "centerY"));
		assertFalse(musicPlaying());
		press('1');
		assertEquals(0, i(menu, "state"));
		assertTrue(musicPlaying());
	}

	@Test
	public void job02MainMenu() throws Exception {
		assertEquals(0, i(menu, "menuIndex"));
		press(UP);
		// UP from entry 0 wraps to entry 4, so the main menu has entries 0 to 4.
		assertEquals(4, i(menu, "menuIndex"));
		press(DOWN);
		assertEquals(0, i(menu, "menuIndex"));
		press(DOWN);
		assertEquals(1, i(menu, "menuIndex"));
		// While an entry stays highlighted, selected alternates between 10 and 1.
		await("selected entry blinks off", () -> i(menu, "selected") == 10);
		await("and on", () -> i(menu, "selected") == 1);
		// Puts the cursor back on entry 0 so that play() in the next test starts a game.
		press(UP);
	}

	@Test
	public void job03PlayALevel() throws Exception {
		play();
		assertFalse(musicPlaying());
		assertEquals(3, i(game, "lives"));
		assertEquals(0, i(game, "gameState"));
		awaitPlay();
		int x = i(player, "tileX");
		// keyPressed and keyReleased are sent separately so the key stays held across several game
		// ticks while the test waits.
		display.keyPressed(RIGHT);
		// Walking right takes a coin: the score reaches 100 and pickup slot 0 becomes active.
		await("a coin", () -> i(game, "score") == 100 && ((int[]) get(game, "pickupActive"))[0] == 1);
		int coinY = ((int[]) get(game, "pickupY"))[0];
		await("the coin flies up", () -> ((int[]) get(game, "pickupY"))[0] < coinY);
		display.keyReleased(RIGHT);
		assertTrue(i(player, "tileX") > x);
		await("standing", () -> i(game, "playerState") == 0);
		int y = i(player, "tileY");
		display.keyPressed(UP);
		// y grows downward, so a drop of more than 15 pixels in tileY counts as a jump.
		await("a jump", () -> i(player, "tileY") < y - 15);
		display.keyReleased(UP);
		await("landing", () -> i(game, "playerState") == 0 && i(player, "tileY") == y);
		// Each level starts with 95000 on the clock, as job06 asserts, so any lower value shows
		// time has run.
		assertTrue(i(game, "timeLeft") < 95000);
		assertEquals(0xdc1e1e, barPixel(136));
	}

	@Test
	public void job04KeyExitAndNextLevel() throws Exception {
		assertTrue(b(game, "keyInLevel"));
		// Places the player one pixel above the exit's y, which shows the hint. Holding LEFT then
		// takes the key, and RIGHT brings the player back to the exit.
		at(player, i(game, "exitX"), i(game, "exitY") - 1);
		await("the hint at the exit", () -> b(game, "showHint"));
		display.keyPressed(LEFT);
		await("the key", () -> !b(game, "keyInLevel"));
		display.keyReleased(LEFT);
		display.keyPressed(RIGHT);
		await("the exit sequence", () -> i(game, "gameState") == 2);
		display.keyReleased(RIGHT);
		// levelNumber counts from 0, so map 2 is 1. startY 11 * 8 is row 11 in 8-pixel tiles.
		await("map 2", () -> i(game, "levelNumber") == 1 && i(game, "startY") == 11 * 8);

		set(game, "levelNumber", 7);
		// With levelNumber forced to 7, finishing this level records highLevel 8 and hands over to
		// the menu's end text (state 5).
		awaitPlay();
		at(player, i(game, "keyX"), i(game, "exitY") - 1);
		display.keyPressed(RIGHT);
		await("the end text", () -> current() == menu && i(menu, "state") == 5 && b(menu, "rightVisible"));
		display.keyReleased(RIGHT);
		int score = i(game, "score");
		assertTrue(score > 0);
		assertEquals(score, i(menu, "highScore"));
		assertEquals(8, i(menu, "highLevel"));
		int[] starts = (int[]) get(menu, "lineStarts");
		// lineStarts indexes into string 1, the wrapped end text, whose first line begins "Well
		// done!".
		assertTrue(strings()[1].substring(starts[0]).startsWith("Well done!"));
		press(DOWN);
		assertTrue(i(menu, "creditsIndex") > 0);
		press(SOFT_RIGHT);
		assertEquals(0, i(menu, "state"));
	}

	@Test
	public void job05Enemies() throws Exception {
		play();
		awaitPlay();
		// A new game begins with two enemies: mode 1, which GameRulesTest drives as a flyer, and
		// mode 2, a patrol.
		Object[] enemies = (Object[]) get(game, "enemies");
		assertEquals(2, enemies.length);
		assertEquals(1, i(enemies[0], "mode"));
		assertEquals(2, i(enemies[1], "mode"));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.err to catch the "vibra" line that DeviceControl prints. The finally
		// block restores the stream even if a wait times out.
		System.setErr(new PrintStream(log, true));
		try {
			display.keyPressed(RIGHT);
			await("a touch", () -> i(game, "health") < 100 && i(game, "invulnerableTimer") > 0);
			display.keyReleased(RIGHT);
			// One touch costs 15 health, taking it from 100 to 85.
			assertEquals(85, i(game, "health"));
			await("the player blinks", () -> !b(game, "blinkOn"));
			await("the blinking ends", () -> i(game, "invulnerableTimer") == 0 && b(game, "blinkOn"));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("vibra"));
		// At 85 health the red fill still covers x 168 but no longer x 170, so the bar has shrunk
		// from its full width.
		assertEquals(0xdc1e1e, barPixel(136 + 32));
		assertNotEquals(0xdc1e1e, barPixel(136 + 34));
	}

	@Test
	public void job06DeathAndGameOver() throws Exception {
		set(game, "timeLeft", 100);
		// With only 100 left on the clock, time soon runs out, which costs a life (3 to 2). The
		// level then restarts with full health and 95000.
		await("time runs out", () -> i(game, "lives") == 2);
		await("the level restarts", () -> i(game, "gameState") == 0 && i(game, "health") == 100 && i(game, "timeLeft") == 95000);
		awaitPlay();
		set(game, "health", 0);
		// Health 0 also costs a life and puts the game in state 3.
		await("a life lost", () -> i(game, "lives") == 1 && i(game, "gameState") == 3);
		awaitPlay();
		// Sets the score above the stored best so that game over must replace it.
		int score = i(menu, "highScore") + 1000;
		set(game, "score", score);
		set(game, "health", -5);
		// Negative health with one life left ends the game (state 4), which returns to the menu.
		await("game over", () -> i(game, "gameState") == 4);
		await("back in the menu and its music", () -> current() == menu && musicPlaying());
		assertEquals(score, i(menu, "highScore"));
	}

	@Test
	public void job07InGameMenu() throws Exception {
		play();
		awaitPlay();
		// SOFT_RIGHT opens the in-game menu, and the clock stays frozen while it is open.
		press(SOFT_RIGHT);
		assertTrue(b(game, "menuOpen"));
		int time = i(game, "timeLeft");
		display.keyPressed(DOWN);
		// DOWN is held for 300 ms after the tick has seen bit 8, yet menuSelection moves only one
		// step, so a held key counts once.
		await("tick reads the key", () -> (i(game, "prevKeys") & 8) != 0);
		Thread.sleep(300);
		display.keyReleased(DOWN);
		assertEquals(1, i(game, "menuSelection"));
		assertEquals(time, i(game, "timeLeft"));
		// The bit passed to tap is the key's bit in prevKeys: 4 for UP, 16 for FIRE and 8 for
		// DOWN.
		tap(UP, 4);
		assertEquals(0, i(game, "menuSelection"));
		tap(FIRE, 16);
		assertFalse(b(game, "menuOpen"));
		await("the game goes on", () -> i(game, "timeLeft") < time);
		press(SOFT_RIGHT);
		// Entry 1 of the in-game menu quits to the main menu, which clears the game's timer field.
		tap(DOWN, 8);
		display.keyPressed(FIRE);
		await("back in the menu and its music", () -> current() == menu && musicPlaying());
		display.keyReleased(FIRE);
		assertNull(get(game, "timer"));
		assertEquals(0, i(menu, "state"));
	}

	@Test
	public void job08Instructions() throws Exception {
		choose(1);
		press(KEY5);
		assertEquals(1, i(menu, "state"));
		Object font = get(menu, "font");
		int line = (Integer) call(font, "getHeight");
		// The instructions text is taller than the screen, so it scrolls. Each DOWN moves it one
		// font line, and UP stops at 0.
		assertTrue(i(menu, "lineCount") * line > i(menu, "screenHeight"));
		press(DOWN);
		assertEquals(line, i(menu, "creditsIndex"));
		press(UP);
		press(UP);
		assertEquals(0, i(menu, "creditsIndex"));
		press(SOFT_RIGHT);
		assertEquals(0, i(menu, "state"));
	}

	@Test
	public void job09HighScore() throws Exception {
		choose(2);
		press(KEY5);
		assertEquals(2, i(menu, "state"));
		press(SOFT_RIGHT);
		assertEquals(0, i(menu, "state"));
	}

	@Test
	public void job10Options() throws Exception {
		// Entry 3 opens options (state 3). KEY5 on its first line toggles music, and its second
		// line toggles sound.
		choose(3);
		press(KEY5);
		assertEquals(3, i(menu, "state"));
		press(KEY5);
		assertEquals(0, i(menu, "musicOn"));
		assertFalse(musicPlaying());
		press(KEY5);
		assertEquals(1, i(menu, "musicOn"));
		assertTrue(musicPlaying());
		press(DOWN);
		press(KEY5);
		assertEquals(0, i(menu, "soundOn"));
		press(SOFT_RIGHT);
		assertEquals(0, i(menu, "state"));
		// A fresh GameMenu reads back the changed settings and the high score, so they outlast the
		// menu object.
		Object next = type("unnamed.GameMenu").newInstance();
		assertEquals(0, i(next, "soundOn"));
		assertEquals(1, i(next, "musicOn"));
		assertEquals(i(menu, "highScore"), i(next, "highScore"));
	}

	@Test
	public void job11Credits() throws Exception {
		choose(3);
		press(KEY5);
		press(DOWN);
		press(DOWN);
		press(KEY5);
		assertEquals(4, i(menu, "state"));
		await("the credits roll", () -> i(menu, "creditsOffset") > 2);
		press(SOFT_RIGHT);
		assertEquals(3, i(menu, "state"));
		press(SOFT_RIGHT);
		assertEquals(0, i(menu, "state"));
	}

	@Test
	public void job12Exit() throws Exception {
		// KEY5 on entry 4 ends the MIDlet, which sets its static instance field to null.
		choose(4);
		display.keyPressed(KEY5);
		await("the MIDlet ends", () -> get(midlet, "instance") == null);
	}
}
