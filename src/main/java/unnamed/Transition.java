/*
 * Runs one level of a tile-based platformer on a canvas: it loads the map, steps the game on a
 * fixed timer and paints each frame. loadMap reads a level file into originalMap and counts its
 * lift and enemy markers. resetLevel sizes the lift and enemy arrays from those counts, then calls
 * loadLevel, which copies the map into the live tileMap and turns markers into lifts, enemies, the
 * start and exit transporters and the key. After start, a java.util.Timer task runs every 67 ms on
 * its own thread. It turns the keyState bitmask into movement, moves the game through its phases
 * and requests a repaint; render then draws from the same public fields. exitGame cancels that
 * timer and hands control back to the listener passed to start.
 */
package unnamed;

import Game.gameentry;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level works in pixels with 8-pixel tiles, so tileX and tileY on sprites are pixel positions:
 * tileAt divides them by 8 to find a cell. fineX and fineY are always set to the pixel value
 * shifted left by 3. Most fields are public and are written by the timer thread, the key callbacks
 * and paint alike.
 */
public
class Transition extends BaseCanvas {
    /**
     * Loaded from resources in the constructor. offscreenImage is the exception: it is a blank
     * screen-wide, 9-pixel-high buffer that drawHud renders the score, time and health bar into.
     */
    public
    Image playerImage,
            tilesImage,
            backgroundImage,
            explosionImage,
            ufoImage,
            liftImage,
            barImage,
            numbersImage,
            frankenImage,
            grabImage,
            blobImage,
            keyImage,
            coinImage,
            transporterImage,
            offscreenImage,
            transporterActiveImage;
    /**
     * Write cursor for addPlatform. loadLevel resets it to 0 and advances it once per lift marker,
     * so it ends equal to platformCount.
     */
    public int platformIndex;
    public int score;
    /**
     * Milliseconds left. resetLevel sets 95000, each playing tick subtracts 67, and drawHud shows
     * timeLeft / 1000.
     */
    public int timeLeft;
    /**
     * The timeLeft value at the last HUD refresh. The tick redraws the HUD once timeLeft is more
     * than 100 below it; at 67 per tick that is every second tick, for example 95000 to 94933 (no
     * redraw) to 94866 (redraw).
     */
    public int timeLeftPeak;
    public int startOffset = 0;
    public Sprite player;
    /**
     * Ticks to wait before the next mirror flip while climbing. A flip happens when it is 0 and
     * sets it to 2, so the sprite flips on every third ladder step.
     */
    public int switchCooldown = 0;
    /**
     * Sized to enemyCount by resetLevel and filled with inactive placeholders, which spawnEnemy
     * then replaces.
     */
    public Walker[] enemies;
    public int startX, startY;
    public int exitX, exitY;
    /**
     * Defaults only: loadMap overwrites both from the first two bytes of the map file.
     */
    public int mapWidth = 16,
            mapHeight = 25;
    /**
     * Holds one of the STATE_IDLE to STATE_LIFT player states and decides which movement rules the
     * tick applies.
     */
    public int playerState;
    public int fallTimer;
    /**
     * Vertical step given to player.move. A jump starts at 28 and loses 2 per tick; a fall gains 1
     * per tick up to 40.
     */
    public int fallSpeed;
    public int skipFrame;
    /**
     * Records which animation is playing, so the tick does not restart it every frame. The tick
     * uses 1 for walking left, 3 for walking right, 100 for standing, 4 for falling and 25 for
     * climbing.
     */
    public int animFrame;
    /**
     * Keys that went down since the previous tick. The tick derives it from keyState and prevKeys,
     * so menu navigation moves once per press.
     */
    public int newKeys;
    public int prevKeys;
    /**
     * Ticks of immunity left after an enemy hit. It is set to 20, and while it is above zero enemy
     * collisions are not tested.
     */
    public int invulnerableTimer = 0;
    /**
     * Counts ticks while invulnerable. blinkOn flips every second tick, and render draws the
     * player only while blinkOn is true.
     */
    public int blinkTimer;
    public boolean blinkOn;
    /**
     * While true, render draws the two-entry pause box and the tick handles only menu keys.
     */
    public boolean menuOpen;
    /**
     * Frame index into the 31-pixel-wide transporterImage strip. It runs from 0 to 2: the start
     * transporter steps up to 2 at level start, and the player appears and can move only once it
     * reaches 2.
     */
    public int startTransporterState;
    /**
     * Same frame index for the exit. It climbs toward 2 once the key is taken and steps back to 0
     * while the level-complete phase runs.
     */
    public int exitTransporterState;
    /**
     * Cycles 0, 1, 2 during play, and transporter frames change only when it is 2. resetLevel sets
     * it to -10, so the first step waits 12 ticks.
     */
    public int tickCounter;
    /**
     * Set while the player stands in the exit zone without the key; render then shows a hint
     * message.
     */
    public boolean showHint;
    /**
     * Alternates between 0 and 1 on every paint of a transporter beam, choosing which 27-pixel
     * frame of transporterActiveImage is shown.
     */
    public int animToggle;
    /**
     * Asks the next tick to call drawHud. It is set by score, health and time changes, and drawHud
     * clears it.
     */
    public boolean needsRedraw;
    /**
     * Pause-menu row, 0 or 1. Row 0 resumes the game and row 1 calls exitGame.
     */
    public int menuSelection;
    /**
     * Zero-based level. loadMap reads map file levelNumber + 1, and reaching 8 ends the game.
     */
    public int levelNumber;
    public int lives;
    /**
     * -1 while start is loading, during which render shows only a text line and the tick does
     * nothing. After that it reuses constants from both groups: STATE_IDLE (0) is the lives
     * screen, STATE_JUMP (1) is play, STATE_FALL (2) is level complete, STATE_PAUSE (3) is the
     * death pause and STATE_OVER (4) is game over.
     */
    private int gameState;
    /**
     * Phase countdown in ticks, lowered by one each tick outside the menu and never below 0. It is
     * 50 for the lives screen and the death pause and 40 for level complete and game over; fades
     * start when it reaches 30.
     */
    private int counter;
    /**
     * Given to start and started by exitGame once the timer is cancelled.
     */
    private Startable listener;
    /**
     * Health-bar pixels per health point in 8.8 fixed point: bar width * 256 / 100. With a
     * 40-pixel bar it is 102, and full health clips the bar to 100 * 102 / 256 = 39 pixels.
     */
    public int barScale;
    public boolean timerRunning;
    /**
     * Set by loadMap and loadLevel and cleared at the end of loadLevel. While it is set, render
     * returns without drawing anything.
     */
    public boolean loading = false;
    /**
     * Whole tile rows that fit on screen. render draws one more row to cover a partly scrolled
     * row.
     */
    public int visibleRows;
    /**
     * Starts at 100. An enemy hit costs 15 and running out of time costs 100; at 0 or below the
     * tick takes a life.
     */
    public int health;
    /**
     * True while the level's key is still in place. keyX and keyY are its pixel position, 4 pixels
     * into its marker tile.
     */
    public boolean keyInLevel;
    public int keyX, keyY;
    /**
     * Index of the lift the player rides, or -1 after a failed platformAt probe. It is read only
     * while playerState is STATE_LIFT.
     */
    public int liftSlot;
    /**
     * 0 grows a black band from the left edge until it covers the screen; 1 shrinks a black band
     * from full width to nothing and then clears fading. Each paint moves the edge 8 pixels.
     */
    public int fadeDirection;
    public int fadeWidth;
    public boolean fading = false;
    /**
     * Bitmask of held keys: 1 left, 2 right, 4 up, 8 down, 16 fire. The tick also tests 32 for the
     * menu.
     */
    public int keyState;
    public
    Timer timer;
    /**
     * Of this group, gameState takes STATE_PAUSE and STATE_OVER; its other phases use the player
     * constants below.
     */
    public static int
            STATE_TITLE = 1,
            STATE_MENU = 2,
            STATE_PAUSE = 3,
            STATE_OVER = 4,
            STATE_WIN = 5;
    public static int
            STATE_IDLE = 0,
            STATE_JUMP = 1,
            STATE_FALL = 2,
            STATE_LADDER = 3,
            STATE_LIFT = 4;
    /**
     * Parallel per-lift arrays sized to platformCount. platformDir 1 moves up one pixel per tick
     * and 0 moves down; platformTimer counts ticks until it equals platformPeriod, when the
     * direction reverses.
     */
    public
    int platformX[],
            platformY[],
            platformDir[],
            platformTimer[],
            platformPeriod[];
    public int platformCount;
    public int enemyCount;
    /**
     * tileMap is the live map that coins are removed from. originalMap keeps the file's contents,
     * and loadLevel copies it back on every resetLevel, so collected coins return when a level
     * restarts.
     */
    public
    byte tileMap[],
            originalMap[];
    /**
     * Three slots for coins that float up after being collected. Their positions are in screen
     * pixels, not map pixels; pickupActive is 1 while a slot is in use.
     */
    public int
            pickupY[] = new int[3],
            pickupX[] = new int[3],
            pickupActive[] = new int[3];

    public GameMenu menu;

    public int screenWidth, screenHeight;
    public int centerX, centerY;
    /**
     * Map pixel shown at the screen's top-left. render recomputes it each frame, and collectCoinAt
     * uses it to place the floating coin.
     */
    public int cameraX, cameraY;

    /**
     * Paints one frame. It returns at once while loadMap and loadLevel rebuild the map. render,
     * drawHud, loadMap and resetLevel share the canvas's lock, so the timer thread rebuilds neither
     * the HUD image nor the level during a paint.
     */
    @Override
    public synchronized
    void render(Graphics g) {
        // Stops painting while the map arrays are being rebuilt.
        if (loading)
            return;

        g.setFont(font);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (gameState == -1) {
            g.setColor(0xffffff);

            g.drawString(gameentry.strings[22],
                         centerX - font.stringWidth(gameentry.strings[22]) / 2,
                         getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            return;
        }

        // The camera assumes a 128-pixel-wide playfield. Wider screens centre it with a negative
        // camera: a 176-pixel screen has centerX 88, so cameraX is -24. Narrower screens follow
        // the player, clamped between 0 and 128 - screenWidth.
        if (this.screenWidth > 128)
            cameraX = -((centerX) - 64);
        else {
            cameraX = player.tileX - centerX;
            if (cameraX < 0)
                cameraX = 0;

            if (cameraX > 128 - this.screenWidth)
                cameraX = 128 - this.screenWidth;
        }

        // The upper clamp is applied before the lower one, so a map shorter than the screen ends
        // with cameraY 0.
        cameraY = player.tileY - centerY;
        if (cameraY > mapHeight * 8 - this.screenHeight)
            cameraY = mapHeight * 8 - this.screenHeight;

        if (cameraY < 0)
            cameraY = 0;

        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // start is the first visible tile row, and offset is how many of its pixels are scrolled
        // above the screen. One extra row covers the partly shown bottom row; no row past the map is
        // drawn.
        int start = cameraY / 8;
        int offset = cameraY % 8;
        int y2 = 0;
        int end = start + visibleRows + 1;

        if (end > mapHeight) {
            end = mapHeight;
        }

        for (int y = start; y != end; y++) {
            for (int x = 0; x != mapWidth; x++) {
                byte id = tileMap[x + y * mapWidth];

                if (id == 0)
                    continue;

                // Tile 70 is a coin, drawn from coinImage rather than the tile strip.
                if (id == 70) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(coinImage, (x * 8) - cameraX,
                                (y2) - offset, 0);
                }

                // Tiles up to 17 come from tilesImage, one 8-pixel cell per id. The image is
                // shifted left by (id - 1) * 8 and clipped to the cell; id 3, for example, shows
                // strip pixels 16 to 23.
                if (id <= 17) {
                    g.setClip(x * 8 - cameraX, y2 - offset, 8, 8);
                    g.drawImage(tilesImage,
                                x * 8 - (id - 1) * 8 - cameraX,
                                y2 - offset, Graphics.TOP | Graphics.LEFT);
                }
            }

            y2 += 8;
        }

        // Each transporter is a 31x41 frame placed 15 pixels left of and 33 pixels above its
        // marker cell. The state value picks the frame.
        g.setClip(startX - 15 - cameraX, startY - 33 - cameraY, 31,
                  41);
        g.drawImage(transporterImage, startX - 15 - cameraX - 31 *
                        startTransporterState,
                    startY - 33 - cameraY, 0);

        g.setClip(exitX - 15 - cameraX, exitY - 33 - cameraY, 31, 41);
        g.drawImage(transporterImage, exitX - 15 - cameraX - 31 *
                        exitTransporterState,
                    exitY - 33 - cameraY, 0);

        // Beam over the closed start transporter, shown once the lives screen has ended.
        if (startTransporterState == 0 && gameState != STATE_IDLE) {
            g.setClip(startX - 13 - cameraX, startY - 33 - cameraY, 27, 11);
            g.drawImage(transporterActiveImage, startX - 13 - cameraX -
                                animToggle * 27, startY - 33
                                - cameraY, 0);
            animToggle = 1 - animToggle;
        }

        // Beam over the exit while the level-complete phase closes it.
        if (exitTransporterState == 0 && gameState == STATE_FALL) {
            g.setClip(exitX - 13 - cameraX, exitY - 33 - cameraY, 27, 11);
            g.drawImage(transporterActiveImage,
                        exitX - 13 - cameraX - animToggle * 27,
                        exitY - 33 - cameraY, 0);
            animToggle = 1 - animToggle;
        }

        // The player is drawn only once the start transporter is fully open, on visible blink
        // ticks and outside level complete, so the player vanishes into the exit.
        if (blinkOn && startTransporterState == 2 &&
                gameState != STATE_FALL) {
            player.draw(g, cameraX, cameraY);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        if (keyInLevel)
            g.drawImage(keyImage, keyX - cameraX, keyY - cameraY, 0);

        for (int i = 0; i != platformCount; i++) {
            g.drawImage(liftImage, platformX[i] - cameraX,
                        platformY[i] - cameraY, 0);
        }

        for (int i = 0; i != enemyCount; i++) {
            enemies[i].draw(g, cameraX, cameraY);
        }

        // The HUD strip goes on last of the world layers, covering the top 9 rows.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(offscreenImage, 0, 0, 0);

        // Floating coins are already in screen coordinates, so no camera offset is applied.
        for (int i = 0; i != 3; i++) {
            if (pickupActive[i] == 1) {
                g.drawImage(coinImage, pickupX[i], pickupY[i], 0);
            }
        }

        // The edge moves 8 pixels per paint. Direction 0 holds at full width, and the covered
        // screen is cleared when resetLevel starts an opening fade.
        if (fading) {
            fadeWidth += 8;
            if (fadeDirection == 0) {
                g.setColor(0);
                g.fillRect(0, 0, fadeWidth, this.screenHeight);

                if (fadeWidth > this.screenWidth) {
                    fadeWidth = this.screenWidth;
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth - fadeWidth,
                           this.screenHeight);

                if (fadeWidth > this.screenWidth) {
                    fading = false;
                }
            }
        }

        // Lives screen: a white box sized from the width of string 11, a 24x19 region of
        // playerImage starting 150 pixels in, and the lives count.
        if (gameState == STATE_IDLE) {
            g.setClip(0, 0, this.screenWidth, this.getHeight());
            g.setColor(0xffffff);
            int width = font.stringWidth(gameentry.strings[11]) +
                    10;
            int alertY = (this.getHeight() - 43) / 2;
            g.fillRect(centerX - width / 2, alertY, width, 43);
            g.setColor(0x000000);
            g.drawRect(centerX - width / 2, alertY, width, 43);
            g.setClip(centerX - 24, centerY - 8, 24, 19);
            g.drawImage(playerImage, centerX - 24 - 150, centerY - 8,
                        0);
            menu.drawFont(g, "X " + lives, centerX, centerY - 4);
        }

        if (showHint) {
            menu.drawFont(g, gameentry.strings[12], 255, centerY - 4);
        }

        // Shown during level complete once the exit is fully closed.
        if (gameState == STATE_FALL && exitTransporterState == 0)
            menu.drawFont(g, gameentry.strings[13], 255, centerY - 4);

        if (gameState == STATE_OVER)
            menu.drawFont(g, gameentry.strings[14], 255, centerY - 4);

        // Shown while the clock stays at zero after running out.
        if (timeLeft == 0) {
            menu.drawFont(g, gameentry.strings[15], 255, centerY - 4);
        }

        // Pause box with two rows; the selected row is drawn red.
        if (menuOpen) {
            g.setClip(0, 0, this.screenWidth, this.getHeight());
            g.setFont(font);
            g.setColor(0xffffff);
            int msgWidth =
                    font.stringWidth(gameentry.strings[11]) + 10;
            int msgY = (this.getHeight() - 43) / 2;
            g.fillRect(centerX - msgWidth / 2, msgY, msgWidth,
                       43);
            g.setColor(0x000000);
            g.drawRect(centerX - msgWidth / 2, msgY, msgWidth,
                       43);

            if (menuSelection == 0)
                g.setColor(0xff0000);
            else
                g.setColor(0x000000);

            g.drawString(gameentry.strings[16],
                         centerX -
                                 font.stringWidth(gameentry.strings[16]) /
                                         2, msgY + 10, 0);

            if (menuSelection == 1)
                g.setColor(0xff0000);
            else
                g.setColor(0x000000);

            g.drawString(gameentry.strings[11], centerX -
                                 font.stringWidth(gameentry.strings[11]) /
                                         2,
                         msgY + 25, 0);
        }
    }

    /**
     * Sets bits in keyState for the tick to read. Key code -7 toggles the menu directly, whatever
     * game action it maps to.
     */
    public
    void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);

        if (keyCode == -7) {
            toggleMenu();
        }

        // bits: 1 left, 2 right, 4 up, 8 down, 16 fire
        switch (ga) {
            case UP:
                keyState |= 4;
                break;
            case LEFT:
                keyState |= 1;
                break;
            case RIGHT:
                keyState |= 2;
                break;
            case DOWN:
                keyState |= 8;
                break;
            case FIRE:
                keyState |= 16;
                break;
        }
    }

    /**
     * Clears the bits keyPressed set. Because keyState is rebuilt from these events, the tick sees
     * a key as held from press to release.
     */
    public
    void keyReleased(int keyCode) {
        int ga = getGameAction(keyCode);

        if (keyCode == -7)
            keyState &= 0xdf;

        // Each mask clears the bit keyPressed set for that action, and keyCode -7 clears bit 32.
        switch (ga) {
            case UP:
                keyState &= 0xfb;
                break;
            case LEFT:
                keyState &= 0xfe;
                break;
            case RIGHT:
                keyState &= 0xfd;
                break;
            case DOWN:
                keyState &= 0xf7;
                break;
            case FIRE:
                keyState &= 0xef;
                break;
        }
    }

    /**
     * Makes this canvas the current display, then sets the right-hand message from string 17.
     */
    public
    void showGameScreen() {
        display.setCurrent(this);
        setRightMessage(gameentry.strings[17]);
        onReset();
        showRight();
    }

    public
    void toggleMenu() {
        menuOpen = !menuOpen;
    }

    /**
     * Reads map<levelNumber+1>.bin: a width byte, a height byte, then one tile id per cell, row by
     * row. Only originalMap is filled here; tileMap is just allocated, and loadLevel copies into
     * it. Lift and enemy markers are counted so resetLevel can size their arrays. loading stays set
     * until loadLevel has filled tileMap.
     */
    public synchronized
    void loadMap() {
        // Level 0 reads map1.bin.
        int m = levelNumber + 1;
        loading = true;

        // Repeated collection requests run before the two map-sized arrays are allocated.
        System.gc();
        System.gc();
        System.gc();

        DataInputStream map =
                new DataInputStream(getClass().getResourceAsStream(
                        "/Game/map" + m + ".bin"));

        try {
            mapWidth = map.readByte();
            mapHeight = map.readByte();
            enemyCount = 0;
            platformCount = 0;
            tileMap = new byte[mapWidth * mapHeight];
            originalMap = new byte[mapWidth * mapHeight];

            for (int i = 0; i != mapWidth * mapHeight; i++) {
                byte id = map.readByte();

                // These ranges match the markers loadLevel turns into lifts and enemies. The
                // counts size the arrays resetLevel creates.
                if (id >= 40 && id <= 44)
                    platformCount++;

                if (id >= 50 && id <= 59)
                    enemyCount++;

                originalMap[i] = id;
            }

            map.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first free pickup slot, or -1 when all three are busy. collectCoinAt still
     * scores the coin then but shows no floating coin.
     */
    public
    int findFreePickupSlot() {
        int idx = -1;

        for (int i = 0; i != 3; i++) {
            if (pickupActive[i] == 0) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    /**
     * Called each playing tick: every active coin rises 9 pixels and frees its slot once it is
     * above y = -10.
     */
    public
    void updatePickups() {
        for (int i = 0; i != 3; i++) {
            if (pickupActive[i] == 1) {
                pickupY[i] -= 9;

                if (pickupY[i] < -10)
                    pickupActive[i] = 0;
            }
        }
    }

    /**
     * Restarts the current level from originalMap without rereading the file. It is used both for
     * a new level after loadMap and after losing a life, and score and lives are left as they are.
     * The arrays must be allocated before loadLevel, because addPlatform and spawnEnemy write into
     * them.
     */
    public synchronized
    void resetLevel() {
        // Dropping held keys means a key still down from before the restart does not act in the
        // new level.
        keyState = 0;

        for (int i = 0; i != 3; i++) {
            pickupY[i] = 0;
            pickupX[i] = 0;
            pickupActive[i] = 0;
        }

        keyInLevel = false;
        startTransporterState = 0;
        exitTransporterState = 0;
        tickCounter = -10;
        blinkOn = true;
        showHint = false;
        animFrame = 2;
        player.play(6, 6, 2);
        skipFrame = 0;
        invulnerableTimer = 0;
        playerState = STATE_IDLE;
        fallSpeed = 0;
        health = 100;
        gameState = STATE_IDLE;
        // 50 ticks of the lives screen, about 3.35 seconds at 67 ms per tick.
        counter = 50;
        timeLeft = 95000;
        timeLeftPeak = timeLeft;
        timerRunning = true;
        // Every slot starts as an inactive, invisible placeholder, so spawnEnemy can find free
        // slots while loadLevel walks the map.
        enemies = new Walker[enemyCount];

        for (int i = 0; i != enemyCount; i++) {
            enemies[i] = new Walker(ufoImage, 14, 14, 50, 50, this);
            enemies[i].mode = 1;
            enemies[i].playMode(0, 3, 2, 2);
            enemies[i].active = false;
            enemies[i].visible = false;
        }

        platformX = new int[platformCount];
        platformY = new int[platformCount];
        platformDir = new int[platformCount];
        platformTimer = new int[platformCount];
        platformPeriod = new int[platformCount];
        loadLevel();
        // Redraws the HUD with full health and time, then opens the screen with a fade from black.
        drawHud();
        startFade(1);
    }

    /**
     * Returns 1 for tiles 1 to 19 except 9 to 11, which the player can pass through. For example,
     * tile 5 blocks, while tile 10, 70 or 99 does not.
     */
    public
    int isBlockedAt(int targetX, int targetY) {
        int id = tileAt(targetX, targetY);

        if (id == 0)
            return 0;

        if (id >= 9 && id <= 11)
            return 0;

        if (id >= 1 && id < 20)
            return 1;

        return 0;
    }

    /**
     * Like isBlockedAt but without the 9 to 11 exception, so those tiles also count as solid here.
     */
    public
    int isSolidAt(int targetX, int targetY) {
        int id = tileAt(targetX, targetY);

        if (id == 0)
            return 0;

        if (id >= 1 && id < 20)
            return 1;

        return 0;
    }

    /**
     * Removes a coin tile under the point, adds 100 to the score and marks the HUD for redraw. The
     * floating coin starts at the tile's top-left in screen coordinates: a point at (37, 50) with
     * camera (0, 40) starts it at (32, 8).
     */
    public
    void collectCoinAt(int x, int y) {
        int id = tileAt(x, y);

        if (id == 70) {
            int idx = findFreePickupSlot();
            score += 100;
            needsRedraw = true;
            setTileAt(x, y, (byte) 0);

            if (idx != -1) {
                pickupY[idx] = (y / 8) * 8 - cameraY;
                pickupX[idx] = (x / 8) * 8 - cameraX;
                pickupActive[idx] = 1;
            }
        }
    }

    /**
     * Box overlap between the player and the key image. The player box is inset 3 pixels
     * horizontally. An axis counts as overlapping when either edge of the key lies within the
     * player's span or the player's span lies inside the key. For example, a player span of 10..28
     * and a key from 25 to 33 overlap because 25 lies inside it. Only when both axes overlap is a
     * touch reported.
     */
    public
    boolean keyTouched() {
        if (!keyInLevel)
            return false;

        int x1 = 3,
                y1 = 0;

        int width = player.frameWidth - 6;
        int height = player.frameHeight;

        int x = x1 + (player.tileX - player.anchorX),
                w = width + (player.tileX - player.anchorX),
                y = y1 + (player.tileY - player.anchorY),
                h = height + (player.tileY - player.anchorY);

        int x2 = keyX,
                y2 = keyY,
                width2 = x2 + keyImage.getWidth(),
                height2 = y2 + keyImage.getHeight();

        int hx = 0, hy = 0;

        if (x <= x2 && w >= x2)
            hx = 1;

        if (x <= width2 && w >= width2)
            hx = 1;

        if (x >= x2 && w <= width2)
            hx = 1;

        if (y <= y2 && h >= y2)
            hy = 1;

        if (y <= height2 && h >= height2)
            hy = 1;

        if (y >= y2 && h <= height2)
            hy = 1;

        if ((hx & hy) != 0)
            return true;

        return false;
    }

    /**
     * The exit zone is the open interval 2 to 31 pixels right of the transporter frame's left
     * side, and 16 to 40 pixels below its top. With exitX 80 that means tileX from 68 to 95.
     */
    public
    boolean atExit() {
        int x = exitX - 15 + 2,
                y = exitY - 33 + 16;

        if (player.tileX > x && player.tileX < x + 29) {
            if (player.tileY > y && player.tileY < y + 24) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts a pixel point to a cell id. Columns past the right edge clamp to the last column,
     * and rows with y at -8 or less read as empty. Java's truncating division maps y = -5 to row
     * 0, not -1.
     */
    public
    int tileAt(int x, int y) {
        int cx, cy;
        cx = x / 8;
        cy = y / 8;

        if (cx > (mapWidth - 1))
            cx = mapWidth - 1;

        if (cy < 0)
            return 0;

        int ptr = cy * mapWidth + cx;
        return tileMap[ptr];
    }

    /**
     * Writes a cell without clamping and returns the id it replaced.
     */
    public
    int setTileAt(int x, int y, byte value) {
        int cx, cy;
        cx = x / 8;
        cy = y / 8;

        int ptr = cy * mapWidth + cx;
        byte old = tileMap[ptr];
        tileMap[ptr] = value;

        return old;
    }

    /**
     * Cancels the timer before starting the listener, so no tick runs after the game has been
     * left. The tick callers return at once after calling it.
     */
    public
    void exitGame() {
        hideRight();

        timer.cancel();
        timer = null;

        listener.start();
    }

    /**
     * Used during the death pause to play animation 9 while the countdown runs.
     */
    public
    void updatePlayerAnimation() {
        player.play(9, 9, 0);
        player.advance();
    }

    /**
     * Returns the first lift whose image rectangle strictly contains (x, y), (x + 5, y) or (x - 5,
     * y), or -1 when none does. The three probes let a player standing partly over a lift's edge
     * still count as on it.
     */
    public
    int platformAt(int x, int y, int gravity) {
        for (int i = 0; i != platformCount; i++) {
            if (x > platformX[i] &&
                    x < platformX[i] + liftImage.getWidth()) {
                if (y > platformY[i] &&
                        y < platformY[i] + liftImage.getHeight())
                    return i;
            }

            if ((x + 5) > platformX[i] &&
                    (x + 5) < platformX[i] + liftImage.getWidth()) {
                if (y > platformY[i] &&
                        y < platformY[i] + liftImage.getHeight())
                    return i;
            }

            if ((x - 5) > platformX[i] &&
                    (x - 5) < platformX[i] + liftImage.getWidth()) {
                if (y > platformY[i] &&
                        y < platformY[i] + liftImage.getHeight())
                    return i;
            }
        }

        return -1;
    }

    /**
     * Probes above the anchor (-7), at it and below it (+10) for ladder tiles 9 to 11.
     */
    public
    boolean onLadder() {
        int id = tileAt(player.tileX, player.tileY - 7);

        if (id >= 9 && id <= 11)
            return true;

        id = tileAt(player.tileX, player.tileY);

        if (id >= 9 && id <= 11)
            return true;

        id = tileAt(player.tileX, player.tileY + 10);

        if (id >= 9 && id <= 11)
            return true;

        return false;
    }

    /**
     * Scores the head probe (-7) and body probe (0): 1 for a ladder tile, 2 for an empty one. Both
     * empty (4) returns 2, and the caller leaves the ladder into a jump. A score of 2 or 3, such
     * as ladder plus ladder or empty plus ladder, returns 1 to keep climbing. A solid head tile
     * next to a ladder scores 1 and returns 0, which blocks the climb.
     */
    public
    int ladderUpDirection() {
        int count = 0;

        int id = tileAt(player.tileX, player.tileY - 7);

        if (id >= 9 && id <= 11)
            count++;

        if (id == 0)
            count += 2;

        id = tileAt(player.tileX, player.tileY);

        if (id >= 9 && id <= 11)
            count++;

        if (id == 0)
            count += 2;

        if (count == 4)
            return 2;
        else if (count >= 2 && count != 4)
            return 1;
        else
            return 0;
    }

    /**
     * The same scoring for the body probe and the feet probe (+10). Both empty returns 2, which
     * drops the player into a fall.
     */
    public
    int ladderDownDirection() {
        int count = 0;

        int id = tileAt(player.tileX, player.tileY);

        if (id >= 9 && id <= 11)
            count++;

        if (id == 0)
            count += 2;

        id = tileAt(player.tileX, player.tileY + 10);

        if (id >= 9 && id <= 11)
            count++;

        if (id == 0)
            count += 2;

        if (count == 4)
            return 2;
        else if (count >= 2 && count != 4)
            return 1;
        else
            return 0;
    }

    /**
     * Enemies not on screen never collide. With per-frame data, bytes 4 to 7 of the frame's 8-byte
     * record give the hitbox, and an all-zero record means that frame cannot hit. The enemy box is
     * always inset 3 pixels on each side, and the overlap rule is the one keyTouched uses.
     */
    public
    boolean playerHitsSprite(Sprite player, Sprite enemy) {
        if (!enemy.onScreen)
            return false;

        byte x1, y1;
        int width, height;

        if (player.frameData == null) {
            x1 = 3;
            y1 = 0;
            width = player.frameWidth - 6;
            height = player.frameHeight;
        } else {
            x1 = player.frameData[(player.frame * 8) + 4];
            y1 = player.frameData[(player.frame * 8) + 6];
            width = player.frameData[(player.frame * 8) + 5];
            height = player.frameData[(player.frame * 8) + 7];

            if (x1 + y1 + width + height == 0)
                return false;
        }

        int x = x1 + (player.tileX - player.anchorX),
                w = width + (player.tileX - player.anchorX),
                y = y1 + (player.tileY - player.anchorY),
                h = height + (player.tileY - player.anchorY);

        int x2 = enemy.tileX + 3 - enemy.anchorX,
                y2 = enemy.tileY - enemy.anchorY,
                width2 = x2 + enemy.frameWidth - 6,
                height2 = y2 + enemy.frameHeight;

        int hx = 0, hy = 0;

        if (x <= x2 && w >= x2)
            hx = 1;

        if (x <= width2 && w >= width2)
            hx = 1;

        if (x >= x2 && w <= width2)
            hx = 1;

        if (y <= y2 && h >= y2)
            hy = 1;

        if (y <= height2 && h >= height2)
            hy = 1;

        if (y >= y2 && h <= height2)
            hy = 1;

        if ((hx & hy) != 0)
            return true;

        return false;
    }

    /**
     * Rebuilds tileMap from originalMap. Lift and enemy markers are cleared from tileMap. Start
     * (99), exit (98) and key (60) markers stay in it; render does not draw them, and isBlockedAt
     * treats them as passable.
     */
    public
    void loadLevel() {
        loading = true;
        System.gc();
        System.gc();
        platformIndex = 0;

        for (int y = 0; y != mapHeight; y++) {
            for (int x = 0; x != mapWidth; x++) {
                byte id = originalMap[x + y * mapWidth];

                tileMap[x + y * mapWidth] = id;

                if (id == 0)
                    continue;

                if (id >= 40 && id <= 44) {
                    // Lift type is marker minus 40, giving 0 to 4.
                    addPlatform(x * 8, y * 8, id - 40);
                    id = 0;
                    tileMap[x + y * mapWidth] = 0;
                    platformIndex++;
                }

                // Enemy type is marker minus 50, and the spawn position is the cell's top-left
                // pixel.
                if (id >= 50 && id < 59) {
                    tileMap[x + y * mapWidth] = 0;
                    spawnEnemy(x * 8, y * 8, id - 50);
                    id = 0;
                }

                // Puts the player on the start marker and updates the fine position.
                if (id == 99) {
                    startX = x * 8;
                    startY = y * 8;
                    player.tileX = startX;
                    player.tileY = startY;
                    player.updateFine();
                }

                if (id == 98) {
                    exitX = x * 8;
                    exitY = y * 8;
                }

                if (id == 60) {
                    keyX = x * 8 + 4;
                    keyY = y * 8 + 4;
                    keyInLevel = true;
                }
            }
        }

        loading = false;
    }

    /**
     * Lift types 2 and above start moving down, and types 0 and 1 start moving up. Types 0 and 2
     * reverse every 50 ticks and the rest every 150; at one pixel per tick that is also their
     * travel in pixels.
     */
    public
    void addPlatform(int x, int y, int id) {
        platformX[platformIndex] = x;
        platformY[platformIndex] = y;

        if (id >= 2)
            platformDir[platformIndex] = 0;
        else
            platformDir[platformIndex] = 1;

        platformTimer[platformIndex] = 0;

        if (id == 0 || id == 2)
            platformPeriod[platformIndex] = 50;
        else
            platformPeriod[platformIndex] = 150;
    }

    /**
     * Fills only the first inactive slot and then stops, so each marker makes one enemy. Speeds
     * grow with the level: 10 + levelNumber / 2 gives 12 on level 5. mode keeps the type, which
     * the hit test reads.
     */
    public
    void spawnEnemy(int x, int y, int type) {
        int i = 0;

        // take the first inactive slot
        while (i != enemyCount) {
            if (enemies[i].active) {
                i++;
                continue;
            }

            enemies[i] = null;

            if (type == 1) {
                enemies[i] = new Walker(ufoImage, 19, 20, 50, 50, this);
                enemies[i].playMode(0, 4, 2, 0);
            }

            if (type == 2) {
                enemies[i] = new Walker(frankenImage, 24, 20, 50, 50, this);
                enemies[i].playMode(0, 5, 2, 0);
            }

            if (type == 3) {
                // Type 3 is placed 8 pixels lower than its marker.
                y += 8;
                enemies[i] = new Walker(grabImage, 14, 19, 50, 50, this);
                enemies[i].playMode(0, 7, 2, 2);
            }

            if (type == 4) {
                enemies[i] = new Walker(blobImage, 15, 18, 50, 50, this);
                enemies[i].playMode(0, 2, 2, 0);
            }

            enemies[i].active = true;
            enemies[i].visible = true;
            enemies[i].tileX = x;
            enemies[i].tileY = y;
            enemies[i].updateFine();
            enemies[i].speed = 10 + levelNumber / 2;
            enemies[i].baseSpeed = 10 + levelNumber / 2;
            enemies[i].maxSpeed = 10 + levelNumber / 2;
            enemies[i].mode = type;
            break;
        }
    }

    /**
     * Only sets up the fade; each render call widens it by 8 pixels.
     */
    public
    void startFade(int direction) {
        fadeDirection = direction;
        fadeWidth = 0;
        fading = true;
    }

    /**
     * Renders into the 9-pixel-high offscreenImage. It holds the canvas's lock, because render
     * draws this image.
     */
    public synchronized
    void drawHud() {
        // Copying the background first wipes the previous strip.
        int s, v;

        int x = 21, y = 1;
        Graphics g2 = offscreenImage.getGraphics();
        g2.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The clip width shows the part of the bar for the current health; see barScale for the
        // scaling.
        g2.setClip(this.screenWidth - barImage.getWidth(), 1, health * barScale / 256, 8);
        g2.drawImage(barImage, this.screenWidth - barImage.getWidth(), 1, 0);
        int d = 10000;

        s = score;

        // Five score digits, from ten-thousands down. Each digit is a 3-pixel window into
        // numbersImage, placed 4 pixels apart; a score of 1230 draws 0, 1, 2, 3, 0.
        for (int i = 0; i != 5; i++) {
            g2.setClip(x, y, 3, 7);
            v = (s / d);
            s = s - (d * v);
            g2.drawImage(numbersImage, x - (v * 3), y, 0);
            x += 4;
            d /= 10;
        }

        x = 68;
        // Whole seconds are shown as two digits, with a leading zero drawn from the strip's first
        // cell: 95000 shows 95, and 7400 shows 07.
        s = timeLeft / 1000;

        if (s < 10) {
            g2.setClip(x, 1, 3, 7);
            g2.drawImage(numbersImage, x, 1, 0);
            x += 4;
            g2.setClip(x, 1, 3, 7);
            g2.drawImage(numbersImage, x - (s * 3), 1, 0);
        } else {
            g2.setClip(x, 1, 3, 7);
            g2.drawImage(numbersImage, x - ((s / 10) * 3), 1, 0);
            x += 4;
            g2.setClip(x, 1, 3, 7);
            g2.drawImage(numbersImage, x - (s % 10) * 3, 1, 0);
        }

        needsRedraw = false;
    }

    /**
     * Screen size and derived values are read once here and never updated. Images load in one try
     * block, so a failed load skips every image after it.
     */
    public
    Transition(GameMenu menu) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        visibleRows = this.screenHeight / 8;
        this.menu = menu;

        try {

            backgroundImage = Image.createImage("/Game/background.png");
            playerImage = Image.createImage("/Game/man.png");
            tilesImage = Image.createImage("/Game/tiles.png");
            explosionImage = Image.createImage("/Game/explosion.png");
            ufoImage = Image.createImage("/Game/ufo.png");
            frankenImage = Image.createImage("/Game/franken.png");
            liftImage = Image.createImage("/Game/lift.png");
            barImage = Image.createImage("/Game/bar.png");
            // Needs barImage's width, so it must come after the bar loads.
            barScale = barImage.getWidth() * 256 / 100;
            numbersImage = Image.createImage("/Game/numbers.png");
            grabImage = Image.createImage("/Game/grab.png");
            blobImage = Image.createImage("/Game/blob.png");
            keyImage = Image.createImage("/Game/key.png");
            coinImage = Image.createImage("/Game/coin.png");
            transporterImage = Image.createImage("/Game/transporter.png");
            transporterActiveImage = Image.createImage("/Game/transporteractive.png");
            offscreenImage = Image.createImage(this.screenWidth, 9);
            System.gc();
        } catch (IOException ex) {
            System.err.println("Failed to load Image");
        }

        player = new Sprite(playerImage, 24, 19, 50, 50, this.screenWidth, this.screenHeight);

        player.anchorFlags = 8 | 4;
        player.applyAnchor();
    }

    /**
     * Starts a new game at level 0 with 3 lives and a zero score. gameState -1 together with
     * serviceRepaints gets the loading text on screen before the map loads. The timer is created
     * only after loadMap and resetLevel, so the first tick sees a finished level.
     */
    public
    void start(Display display, Startable listener) {
        this.listener = listener;
        score = 0;
        this.display = display;
        levelNumber = 0;
        lives = 3;
        menuOpen = false;
        startOffset = -96;
        timerRunning = false;

        gameState = -1;

        repaint();
        serviceRepaints();

        System.gc();
        loadMap();
        resetLevel();
        gameState = 0;
        menuSelection = 0;
        needsRedraw = true;
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           public
                           void run() {
                               // Stays idle while start is still loading.
                               if (gameState == -1)
                                   return;

                               onTick();

                               // keys pressed since the previous tick
                               newKeys = keyState & (keyState ^ prevKeys);
                               prevKeys = keyState;

                               // While the menu is open, only menu keys are handled. Up from row 0
                               // first jumps to 2 and then decrements to 1, and down from row 1
                               // wraps to 0.
                               if (menuOpen) {
                                   if ((newKeys & 32) != 0 || (newKeys & 16) != 0) {
                                       if (menuSelection == 0) {
                                           menuOpen = false;
                                       }

                                       if (menuSelection == 1) {
                                           exitGame();
                                           return;
                                       }
                                   }

                                   if ((newKeys & 4) != 0) {
                                       if (menuSelection == 0) {
                                           menuSelection = 2;
                                       }

                                       menuSelection--;
                                   }

                                   if ((newKeys & 8) != 0) {
                                       menuSelection++;

                                       if (menuSelection == 2) {
                                           menuSelection = 0;
                                       }
                                   }

                                   repaint();
                                   return;
                               }

                               if ((newKeys & 32) != 0) {
                                   menuOpen = true;
                               }

                               // Every phase below counts down from this shared value.
                               if (counter != 0) {
                                   counter--;
                               }

                               // The HUD image is rebuilt on the timer thread; drawHud's lock
                               // keeps this from overlapping a paint.
                               if (needsRedraw) drawHud();

                               // Lives screen: once the countdown ends, play begins on the next
                               // tick.
                               if (gameState == STATE_IDLE) {
                                   if (counter == 0) {
                                       gameState = STATE_JUMP;
                                   }
                                   repaint();
                                   return;
                               }

                               tickCounter += 1;

                               if (tickCounter == 3) {
                                   tickCounter = 0;
                               }

                               // Opens the start transporter one frame every third tick, until it
                               // reaches 2.
                               if (startTransporterState != 2 && tickCounter == 2) {
                                   startTransporterState++;
                               }

                               updatePickups();

                               // The exit transporter opens only after the key is taken.
                               if (!keyInLevel && gameState !=
                                       STATE_FALL && exitTransporterState != 2) {
                                   if (tickCounter == 2) {
                                       exitTransporterState++;
                                   }
                               }

                               if (gameState == STATE_FALL && exitTransporterState != 0) {
                                   if (tickCounter == 2) {
                                       exitTransporterState--;
                                   }
                               }

                               // Level complete: the fade to black starts at 30, and at 0 the next
                               // level loads. After the last level, the score is submitted before
                               // exitGame and the credits text is passed to the menu.
                               if (gameState == STATE_FALL) {
                                   if (counter == 30) {
                                       startFade(0);
                                   }

                                   if (counter == 0) {
                                       gameState = STATE_IDLE;
                                       levelNumber++;

                                       if (levelNumber == 8) {
                                           menu.submitScore(score, levelNumber);
                                           exitGame();
                                           menu.state = 5;
                                           menu.creditsIndex = 0;
                                           menu.wrapLines(gameentry.strings[1], 0);
                                           menu.showRight();
                                           return;
                                       }

                                       loadMap();
                                       resetLevel();
                                       needsRedraw = true;
                                   }

                                   repaint();
                                   return;
                               }

                               // Game over holds for 40 ticks, then submits the score and leaves.
                               if (gameState == STATE_OVER) {
                                   if (counter == 0) {
                                       menu.submitScore(score, levelNumber);
                                       exitGame();
                                       return;
                                   }

                                   repaint();
                                   return;
                               }

                               // Death pause: with no lives left it moves to 40 ticks of game
                               // over; otherwise the same level restarts through resetLevel.
                               if (gameState == STATE_PAUSE) {
                                   updatePlayerAnimation();

                                   if (counter == 30) {
                                       startFade(0);
                                   }

                                   if (counter == 0) {
                                       if (lives == 0) {
                                           gameState = STATE_OVER;
                                           counter = 40;
                                       } else {
                                           gameState = STATE_IDLE;
                                           resetLevel();
                                       }
                                   }

                                   repaint();
                                   return;
                               }

                               // keyTouched reports only while the key is present, so clearing
                               // keyInLevel takes the key exactly once.
                               if (keyTouched()) {
                                   keyInLevel = false;
                               }

                               // At the exit without the key only the hint shows. With the key,
                               // the level-complete phase starts with a 40-tick countdown.
                               if (atExit()) {
                                   if (keyInLevel) {
                                       showHint = true;
                                   } else {
                                       gameState = STATE_FALL;
                                       counter = 40;
                                   }
                               } else {
                                   showHint = false;
                               }

                               // Coins are collected at the player's point and one tile to either
                               // side.
                               collectCoinAt(player.tileX, player.tileY);
                               collectCoinAt(player.tileX - 8, player.tileY);
                               collectCoinAt(player.tileX + 8, player.tileY);

                               if (timeLeft != 0 && timerRunning) {
                                   timeLeft -= 67;
                               }

                               // The clock runs out after 1418 ticks: 95000 - 1418 * 67 = -6,
                               // which clamps to 0 and takes 100 health once. The clock then stays
                               // at 0, so this cost is not repeated.
                               if (timeLeft < 0) {
                                   timeLeft = 0;
                                   health -= 100;
                                   needsRedraw = true;
                               }

                               if (timeLeft < timeLeftPeak - 100) {
                                   timeLeftPeak = timeLeft;
                                   needsRedraw = true;
                               }

                               // Kept so a horizontal move into a wall can be undone below.
                               int oldX = player.tileX;

                               // Each lift moves one pixel per tick. A rider is held 9 pixels
                               // above the top of its lift.
                               for (int i = 0; i != platformCount; i++) {
                                   if (platformDir[i] == 1) {
                                       platformY[i]--;
                                   } else {
                                       platformY[i]++;
                                   }

                                   platformTimer[i]++;

                                   if (platformTimer[i] == platformPeriod[i]) {
                                       platformDir[i] = 1 - platformDir[i];
                                       platformTimer[i] = 0;
                                   }

                                   if (playerState == STATE_LIFT) {
                                       player.tileY = platformY[liftSlot] - 9;
                                       player.fineY = player.tileY << 3;
                                   }
                               }

                               for (int i = 0; i != enemyCount; i++) {
                                   if (enemies[i].visible)
                                       enemies[i].update();
                               }

                               // The player stays frozen, with no input or physics, until the
                               // start transporter is fully open.
                               if (startTransporterState != 2) {
                                   repaint();
                                   return;
                               }

                               player.advance();

                               // Moving down. On a ladder it steps down 18 and flips the sprite
                               // every third step, and it falls once both lower probes are empty.
                               // When standing on a ladder tile, it steps 15 down into the ladder.
                               if ((keyState & 8) != 0) {
                                   if (playerState == STATE_LADDER) {
                                       int ld = ladderDownDirection();

                                       if (ld == 1) {
                                           player.move(0, 18);
                                           animFrame = 25;

                                           if (switchCooldown == 0) {
                                               player.mirrored =
                                                       1 - player.mirrored;

                                               switchCooldown = 2;
                                           } else
                                               switchCooldown--;

                                           player.play(8, 8, 2);
                                       }

                                       if (ld == 2) {
                                           playerState = STATE_FALL;
                                       }
                                   }

                                   if (playerState == STATE_IDLE) {
                                       int id = tileAt(player.tileX,
                                                       player.tileY + 10);

                                       if (id >= 9 && id <= 11) {
                                           playerState = STATE_LADDER;
                                           player.move(0, 15);
                                           animFrame = 25;

                                           if (switchCooldown == 0) {
                                               player.mirrored =
                                                       1 - player.mirrored;

                                               switchCooldown = 2;
                                           } else
                                               switchCooldown--;
                                       }

                                       id = tileAt(player.tileX,
                                                   player.tileY + 7);

                                       // A ladder tile 10 or 11 just below the feet also switches
                                       // to climbing.
                                       if (id == 10 || id == 11) {
                                           playerState = STATE_LADDER;
                                       }
                                   }
                               }

                               // Moving up. On a ladder it climbs 18 per step, and it leaves the
                               // top as a jump. Standing or riding, up climbs when on a ladder
                               // tile and otherwise starts a jump at speed 28.
                               if ((keyState & 4) != 0) {
                                   if (playerState == STATE_LADDER) {
                                       int ld = ladderUpDirection();

                                       if (ld == 1) {
                                           player.move(0, -18);
                                           animFrame = 25;

                                           if (switchCooldown == 0) {
                                               player.mirrored =
                                                       1 - player.mirrored;

                                               switchCooldown = 2;
                                           } else
                                               switchCooldown--;

                                           player.play(8, 8, 2);
                                       }

                                       if (ld == 2) {
                                           playerState = STATE_JUMP;
                                       }
                                   }

                                   if (playerState == STATE_IDLE ||
                                           playerState == STATE_LIFT) {
                                       int id = tileAt(player.tileX,
                                                       player.tileY);

                                       if (id >= 9 && id <= 11) {
                                           playerState = STATE_LADDER;
                                       } else {
                                           playerState = STATE_JUMP;
                                           fallSpeed = 28;
                                           fallTimer = 0;
                                           animFrame = 2;
                                           player.play(4, 4, 2);
                                       }
                                   }
                               }

                               // Left sets mirrored to 1, and the wall probes below use that
                               // facing. Walking off a lift, or off a ladder column, starts a
                               // fall.
                               if ((keyState & 1) != 0) {
                                   player.move(-20, 0);
                                   player.mirrored = 1;

                                   if ((playerState == STATE_IDLE ||
                                           playerState == STATE_LIFT) &&
                                           animFrame != 1) {
                                       animFrame = 1;
                                       player.play(0, 5, 2);
                                   }

                                   if (playerState == STATE_LIFT) {
                                       if (platformAt(player.tileX,
                                                      player.tileY + 10, 0) ==
                                               -1) {
                                           playerState = STATE_FALL;
                                       }
                                   }

                                   if (playerState == STATE_LADDER &&
                                           !onLadder()) {
                                       playerState = STATE_FALL;
                                   }
                               }

                               if ((keyState & 2) != 0) {
                                   player.mirrored = 0;
                                   player.move(20, 0);

                                   if ((playerState == STATE_IDLE ||
                                           playerState == STATE_LIFT) &&
                                           animFrame != 3) {
                                       animFrame = 3;
                                       player.play(0, 5, 2);
                                   }

                                   if (playerState == STATE_LIFT) {
                                       if (platformAt(player.tileX,
                                                      player.tileY + 10, 0) ==
                                               -1) {
                                           playerState = STATE_FALL;
                                       }
                                   }

                                   if (playerState == STATE_LADDER &&
                                           !onLadder()) {
                                       playerState = STATE_FALL;
                                   }
                               }

                               // With no keys held, a standing or riding player shows the idle
                               // frame.
                               if (keyState == 0 && (playerState == STATE_IDLE ||
                                       playerState == STATE_LIFT)) {
                                   animFrame = 100;
                                   player.play(6, 6, 0);
                               }

                               int hit = 0;

                               // Upward speed drops by 2 each tick (28, 26 and so on down to 2);
                               // once it is 1 or less the player falls. Three ceiling probes sit 7
                               // pixels above the anchor.
                               if (playerState == STATE_JUMP) {
                                   if (fallSpeed > 1) {
                                       player.move(0, -fallSpeed);
                                       fallSpeed -= 2;

                                       hit += isBlockedAt(player.tileX,
                                                          player.tileY - 7);

                                       hit += isBlockedAt(player.tileX - 5,
                                                          player.tileY - 7);

                                       hit += isBlockedAt(player.tileX + 5,
                                                          player.tileY - 7);

                                       // Hitting a ceiling snaps tileY to the last pixel of its
                                       // tile row: tileY 83 becomes 10*8+7 = 87. fineY always
                                       // holds tileY shifted left by 3 and is kept in step.
                                       if (hit != 0) {
                                           playerState = STATE_FALL;
                                           fallSpeed = 3;
                                           int dy = player.tileY / 8;
                                           player.tileY = dy * 8 + 7;
                                           player.fineY = player.tileY << 3;
                                       }

                                       // Stops a jump from leaving the top of the map.
                                       if (player.tileY < 10) {
                                           playerState = STATE_FALL;
                                           fallSpeed = 3;
                                           player.tileY = 7;
                                           player.fineY = player.tileY << 3;
                                       }
                                   } else {
                                       playerState = STATE_FALL;
                                       fallSpeed = 3;
                                   }
                               }

                               // Falling speed grows by one per tick to a cap of 40, and the
                               // animation changes once it reaches 25.
                               if (playerState == STATE_FALL) {
                                   player.move(0, fallSpeed);

                                   if (fallSpeed < 40) {
                                       fallSpeed++;
                                   }

                                   animFrame = 4;

                                   if (fallSpeed < 25) {
                                       player.play(4, 4, 2);
                                   } else {
                                       player.play(7, 7, 2);
                                   }
                               }

                               // Keeps the player between 8 and 120, one tile in from each side of
                               // a 128-pixel playfield.
                               if (player.tileX < 8) {
                                   player.tileX = 8;
                                   player.updateFine();
                               }

                               if (player.tileX > 120) {
                                   player.tileX = 120;
                                   player.updateFine();
                               }

                               // Probes the anchor point and three heights on the facing side. Any
                               // blocked cell puts the player back at the x from before this tick.
                               // The count also includes any ceiling hits from this tick's jump.
                               hit += isBlockedAt(player.tileX, player.tileY);

                               if (player.mirrored == 0) {
                                   hit += isBlockedAt(player.tileX + 5,
                                                      player.tileY);

                                   hit += isBlockedAt(player.tileX + 5,
                                                      player.tileY - 5);

                                   hit += isBlockedAt(player.tileX + 5,
                                                      player.tileY + 5);
                               } else {
                                   hit += isBlockedAt(player.tileX - 5,
                                                      player.tileY);

                                   hit += isBlockedAt(player.tileX - 5,
                                                      player.tileY - 5);

                                   hit += isBlockedAt(player.tileX - 5,
                                                      player.tileY + 5);
                               }

                               if (hit != 0) {
                                   player.tileX = oldX;
                                   player.fineX = player.tileX << 3;
                               }

                               // A player not yet riding boards any lift found 9 pixels below, and
                               // snaps to 9 pixels above its top.
                               if (playerState != STATE_LIFT) {
                                   liftSlot = platformAt(player.tileX,
                                                         player.tileY + 9, 0);

                                   if (liftSlot != -1) {
                                       playerState = STATE_LIFT;
                                       player.tileY = platformY[liftSlot] - 9;
                                       player.fineY = player.tileY << 3;
                                   }
                               } else {
                                   player.tileY = platformY[liftSlot] - 9;
                                   player.fineY = player.tileY << 3;
                               }

                               hit = 0;

                               // Floor probes 9 pixels below at three x positions. A landing snaps
                               // to 9 pixels above the floor row: tileY 70 gives 79, which rounds
                               // down to 72, so tileY becomes 63. Losing the floor while standing
                               // starts a fall at speed 16.
                               if (playerState != STATE_LIFT) {
                                   hit += isBlockedAt(player.tileX,
                                                      player.tileY + 9);

                                   hit += isBlockedAt(player.tileX - 5,
                                                      player.tileY + 9);

                                   hit += isBlockedAt(player.tileX + 5,
                                                      player.tileY + 9);

                                   if (hit != 0) {
                                       if (playerState != STATE_IDLE &&
                                               playerState != STATE_LADDER) {
                                           playerState = STATE_IDLE;
                                           int dy = player.tileY + 9;
                                           player.tileY = (dy / 8) * 8 - 9;
                                           player.fineY = player.tileY << 3;
                                       }
                                   } else {
                                       if (playerState == STATE_IDLE) {
                                           playerState = STATE_FALL;
                                           fallSpeed = 16;
                                       }
                                   }
                               }

                               // Tests active enemies until the first hit. A type-3 enemy on a
                               // frame below 4 ends the check without damage, and the enemies
                               // after it go untested this tick. A hit costs 15 health and gives
                               // 20 ticks of immunity.
                               if (invulnerableTimer == 0) {
                                   blinkOn = true;

                                   for (int i = 0; i != enemyCount; i++) {
                                       if (enemies[i].active) {
                                           if (playerHitsSprite(player, enemies[i]) == true) {
                                               if (enemies[i].mode == 3 &&
                                                       enemies[i].frame < 4) {
                                                   break;
                                               }

                                               health -= 15;

                                               needsRedraw = true;

                                               // Vibrates only when the menu's sound flag is 1.
                                               if (menu.soundOn == 1) {
                                                   vibrate(500);
                                               }

                                               invulnerableTimer = 20;
                                               break;
                                           }
                                       }
                                   }
                               } else {
                                   if (blinkTimer == 1) {
                                       blinkTimer = 0;

                                       if (blinkOn)
                                           blinkOn = false;
                                       else
                                           blinkOn = true;
                                   } else
                                       blinkTimer++;

                                   invulnerableTimer--;
                               }

                               // Losing all health costs a life and starts the 50-tick death
                               // pause.
                               if (health <= 0) {
                                   lives--;
                                   gameState = STATE_PAUSE;
                                   counter = 50;
                               }

                               repaint();
                           }

                       },
                0, 67);

        showGameScreen();
    }
}
