/*
 * Runs the game on a full-screen Nokia canvas. A java.util.Timer asks for a repaint every 100 ms,
 * and each paint both advances and draws the current mode. Drawing goes into an off-screen buffer
 * of at most 162x162 pixels, which is then drawn centred on the screen. Key events either switch
 * modes or set movement and fire flags on the Player. The counter cnt drops by one per paint and
 * times the level-start and level-end screens. Player, Playfield and Enemies hold references to
 * one another, which are set once in jbInit.
 */
package bomber;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameScreen extends FullCanvas {
	public static final int MODE_PLAY = 0;
	public static final int MODE_PAUSE = 1;
	public static final int MODE_LEVELSTART = 2;
	public static final int MODE_LEVELEND = 3;
	public static final int MODE_DEAD = 4;
	public static final int MODE_GAMEOVER = 5;
	public static final int MODE_MENU = 6;

	private MenuScreen menuScreen;

	Player player;
	Playfield playfield;
	Enemies enemies;

	Image buffer;
	Graphics bufG;

	public int mode;
	public int cnt;

	private int drawWidth;
	private int drawHeight;

	public int level;

	private int menuItemFocus;
	private int menuItems;
	private int menuImageY = 32;

	int lastScore = 0;

	Timer frameUpdateTimer;

	/**
	 * Set in the constructor before jbInit, because jbInit builds the Player from this static
	 * field rather than from this.
	 */
	static GameScreen instance;

	private HighScores hs;

	private Form instructionsForm;
	private Form highScoresForm;
	private Form nameForm;

	private TextField nameField;

	private Command newGameComm;
	private Command quitComm;
	private Command highScoresComm;
	private Command instructionsComm;
	private Command backComm;
	private Command okComm;

	/**
	 * The screen is capped at 162 in each direction, so a 176x208 display gets a 162x162 buffer.
	 * Any exception is only printed, which can leave the game partly built.
	 */
	public GameScreen(MenuScreen menuScreen) {
		this.menuScreen = menuScreen;
		try {
			this.drawWidth = Math.min(this.getWidth(), 162);
			this.drawHeight = Math.min(this.getHeight(), 162);

			instance = this;
			
			jbInit();
			
			newGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The timer starts at once with no delay and a 100 ms period, so repaints are requested before
	 * newGame runs.
	 */
	private void jbInit() throws Exception {
		player = new Player(instance);
		playfield = new Playfield(28, 28);
		enemies = new Enemies(25);

		player.playfield = playfield;
		playfield.player = player;
		playfield.setDrawDimensions(drawWidth, drawHeight);

		playfield.enemies = enemies;
		enemies.playfield = playfield;
		enemies.player = player;

		//Start the update timer
		frameUpdateTimer = new Timer();
		frameUpdateTimer.schedule(new FrameUpdateTask(this), 0, 100);
	}

	/**
	 * Each tick only requests a repaint. The game work happens later, when the platform calls
	 * paint.
	 */
	static class FrameUpdateTask extends TimerTask {
		private final GameScreen gameScreen;

		public FrameUpdateTask(GameScreen gameScreen) {
			this.gameScreen = gameScreen;
		}

		public void run() {
			this.gameScreen.updateAll();
		}
	}

	/** Start a new game. */
	public void newGame() {
		//Reset the player
		player.reset();

		//Reset the level
		level = 0;
		nextLevel();
	}

	/** Start the next level. */
	public void nextLevel() {
		// Levels count from 1, because newGame resets level to 0 first.
		level++;
		playfield.reset();
		playfield.loadLevel(level);
		player.resetPos();
		mode = MODE_LEVELSTART;
		// The "Press any key" prompt ignores keys until ten paints have lowered cnt to 0.
		cnt = 10;
	}
	
	public void levelClear() {
		mode = MODE_LEVELEND;
		// paint starts the next level once twenty paints have brought cnt to 0.
		cnt = 20;
	}

	public void showMenu() {
		menuScreen.showMenu();
	}
	
	/** Show the game over mode. */
	public void showGameOver(int points) {
		// Kept so that MenuScreen can store this score when the name form's Ok command arrives.
		this.lastScore = points;
		if (menuScreen.hs.isHighScore(points)) {
			//Ask user to enter name
			Bomber.instance.setDisplayable(menuScreen.nameForm);
		} else {
			this.showMenu();
		}
	}

	//You must implement keyPressed yourself.  Use it
	//to get keys and store state.
	public void keyPressed(int keyCode) {
		switch (mode) {
		case MODE_PLAY: {
			keyPressedPlayMode(keyCode);
			break;
		}
		case MODE_PAUSE: {
			mode = MODE_PLAY;
			break;
		}
		case MODE_LEVELSTART: {
			// Keys pressed before the countdown ends are dropped, so a held key cannot skip the
			// level screen.
			if (cnt==0) {
				mode = MODE_PLAY;
			}
			break;
		}
		case MODE_GAMEOVER: {
			//Enter a high score or show the menu
			this.showGameOver(player.points);
			break;
		}
		default: {
			//Does nothing.
		}
		}
	}

	private void keyPressedPlayMode(int keyCode) {
		// Each direction sets its held flag, clears the opposite flag and sets a ...Once flag. A
		// key release clears only the held flag, so the ...Once flags stay set here. Keys that map
		// to a game action return early, so the number-key checks below only see other keys.
		switch (this.getGameAction(keyCode)) {
		case Canvas.UP: {
			player.moveUp = true;
			player.moveDown = false;
			player.moveUpOnce = true;
			return;
		}
		case Canvas.DOWN: {
			player.moveDown = true;
			player.moveUp = false;
			player.moveDownOnce = true;
			return;
		}
		case Canvas.LEFT: {
			player.moveLeft = true;
			player.moveRight = false;
			player.moveLeftOnce = true;
			return;
		}
		case Canvas.RIGHT: {
			player.moveRight = true;
			player.moveLeft = false;
			player.moveRightOnce = true;
			return;
		}
		case Canvas.FIRE: {
			player.fire = true;
			player.fireOnce = true;
			return;
		}
		default: break;
		}
		//Other keys
		if (keyCode == KEY_NUM0) {
			//Pause the game
			mode = MODE_PAUSE;
		} else if (keyCode == KEY_NUM3) {
			//Output playfield
			System.out.println("Game dump : " + new String(playfield.encode()));
		} else if (keyCode == KEY_NUM7) {
			//Set off an extra bomb
			player.fireExtra = true;
			player.fireExtraOnce = true;
		} else {
			// Any key that is not a game action and not 0, 3 or 7 leaves the game for the menu.
			menuScreen.showMenu();
		}
	}
	
	/**
	 * Handles various key events when the playfield is being played.
	 */
	private void keyReleasedPlayMode(int keyCode) {
		switch (this.getGameAction(keyCode)) {
		case Canvas.UP: {
			player.moveUp = false;
			break;
		}
		case Canvas.DOWN: {
			player.moveDown = false;
			break;
		}
		case Canvas.LEFT: {
			player.moveLeft = false;
			break;
		}
		case Canvas.RIGHT: {
			player.moveRight = false;
			break;
		}
		case Canvas.FIRE: {
			player.fire = false;
			break;
		}
		default: break;
		}
		// Checked after the switch, because a device may map KEY_NUM7 to a game action as well.
		if (keyCode == KEY_NUM7) {
			//Stop firing an extra bomb
			player.fireExtra = false;
		}
	}

	//You must implement keyReleased yourself.  Use it
	//to get keys and store state.
	public void keyReleased(int keyCode) {
		// Releases in other modes are ignored. A key let go during a pause therefore keeps its
		// held flag set when play resumes.
		switch (mode) {
		case MODE_PLAY: {
			keyReleasedPlayMode(keyCode);
			break;
		}
		default: break;
		}
	}

	protected void paint(Graphics g) {
		// This is the centre of the real screen. On a 176x208 screen the buffer is centred at
		// (88,104).
		int drawXOfs = this.getWidth() / 2;
		int drawYOfs = this.getHeight() / 2;

		// The buffer is created on the first paint. The whole screen is filled once so that the
		// area around the buffer is cleared.
		if (buffer==null) {
			buffer = Image.createImage(drawWidth, drawHeight);
			bufG = buffer.getGraphics();
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		switch (mode) {
		case MODE_MENU: {
			break;
		}
		case MODE_PLAY: {
			renderPlayMode(bufG);
			g.drawImage(buffer, drawXOfs, drawYOfs, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		case MODE_PAUSE: {
			// A paused game redraws the last buffer without calling renderPlayMode, so neither the
			// player nor the playfield updates.
			g.drawImage(buffer, drawXOfs, drawYOfs, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0x00, 0x00, 0x00);
			g.fillRect(drawXOfs - 40, drawYOfs - 10, 80, 20);
			g.setColor(0x64, 0xc8, 0xfa);
			g.drawString("Paused", drawXOfs, drawYOfs, Graphics.BASELINE | Graphics.HCENTER);
			break;
		}
		case MODE_LEVELSTART: {
			renderLevelStartMode(bufG);
			g.drawImage(buffer, drawXOfs, drawYOfs, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		case MODE_LEVELEND: {
			renderLevelEndMode(bufG);
			g.drawImage(buffer, drawXOfs, drawYOfs, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		case MODE_GAMEOVER: {
			renderGameOverMode(bufG);
			g.drawImage(buffer, drawXOfs, drawYOfs, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		default: {
			break;
		}
		}
		
		// The counter drops after drawing, so the screen that set cnt shows for cnt paints before
		// it expires.
		if (cnt>0) {
			cnt--;
		}
		if (mode==MODE_LEVELEND && cnt==0) {
			//Start the next level
			this.nextLevel();
		}
	}

	/**
	 * Game state advances here, once per paint in play mode. The timer's rate therefore sets the
	 * game speed.
	 */
	private void renderPlayMode(Graphics g) {
		player.update();
		playfield.update(g);
	}

	public void renderLevelStartMode(Graphics g) {
		//Fill the entire screen with a black background
		g.setColor(0x00, 0x00, 0x00);
		g.fillRect(0, 0, this.drawWidth, this.drawHeight);
		g.setColor(0xc8, 0xb4, 0xa0);
		g.drawString("Level " + level, drawWidth / 2, drawHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Press any key", drawWidth / 2, drawHeight / 2 + 16, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void renderGameOverMode(Graphics g) {
		g.setColor(0x00, 0x00, 0x00);
		// The clip is reset to the whole buffer before the full-size fill.
		g.setClip(0, 0, drawWidth, drawHeight);
		g.fillRect(0, 0, this.drawWidth, this.drawHeight);
		g.setColor(0xc8, 0xb4, 0xa0);
		g.drawString("G A M E   O V E R", drawWidth / 2, drawHeight / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0x64, 0xb4, 0xc8);
		g.drawString("Score: " + player.points, drawWidth / 2, drawHeight / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void renderLevelEndMode(Graphics g) {
		g.setColor(0x00, 0x00, 0x00);
		g.fillRect(0, 0, this.drawWidth, this.drawHeight);
		g.setColor(0x64, 0xc8, 0xfa);
		g.drawString("Level Clear!", drawWidth / 2, drawHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Score: " + Integer.toString(player.points), drawWidth / 2, drawHeight / 2 + 16, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void updateAll() {
		this.repaint();
	}
}
