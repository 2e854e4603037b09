/*
 * Shows a title canvas whose soft-key commands lead to the game screen and to forms for settings,
 * instructions, high scores and high-score name entry. jbInit creates the GameScreen with this
 * menu as its owner, loads the high scores once and builds every form. commandAction dispatches on
 * which Command object arrived and, for Back and Ok, on which form sent it. The game comes back
 * here through showMenu. It also reaches the public nameForm, and after the name is confirmed, the
 * score stored in gameScreen.lastScore is recorded and the list is shown.
 */
package bomber;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Canvas implements CommandListener {
	public static final byte MODE_MENU = 1;

	private byte mode;

	private Command quitComm;
	private Command backComm;
	private Command okComm;
	private Command continueGameComm;
	private Command newGameComm;
	private Command instructionsComm;
	private Command highScoresComm;
	private Command settingsComm;

	private Form highScoresForm;
	private Form instructionsForm;
	private Form settingsForm;
	public Form nameForm;
	
	private TextField nameField;

	public ChoiceGroup balls;
	public ChoiceGroup difficulty;

	public HighScores hs;

	private String ballStrings[] = {"2", "3"};
	private String difficultyStrings[] = {"Beginner", "Intermediate", "Game Addict", "Guru", "God"};

	public GameScreen gameScreen;
	
	private Image splashScreen;

	public MenuScreen() {
		this.setCommandListener(this);

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		try {
			// The GameScreen is built first, and its constructor already starts a new game and its
			// repaint timer.
			gameScreen = new GameScreen(this);

			splashScreen = Bomber.getImage("splash");

			quitComm = new Command("Quit", Command.STOP, 1);
			backComm = new Command("Back", Command.BACK, 1);
			okComm = new Command("Ok", Command.OK, 1);
			continueGameComm = new Command("Continue", Command.SCREEN, 2);
			newGameComm = new Command("Play Game", Command.SCREEN, 3);
			settingsComm = new Command("Settings", Command.SCREEN, 4);
			instructionsComm = new Command("Instructions", Command.SCREEN, 5);
			highScoresComm = new Command("High Scores", Command.SCREEN, 6);

			highScoresForm = new Form("High Scores");
			highScoresForm.addCommand(backComm);
			highScoresForm.setCommandListener(this);
			// Loaded once here. setHighScore later saves changes back from this same object.
			hs = HighScores.loadHighScores();

			settingsForm = new Form("Settings");
			
			balls = new ChoiceGroup("Balls", ChoiceGroup.EXCLUSIVE, ballStrings, null);
			difficulty = new ChoiceGroup("Difficulty", ChoiceGroup.EXCLUSIVE, difficultyStrings, null);
			settingsForm.append(balls);
			settingsForm.append(difficulty);
			
			settingsForm.addCommand(backComm);
			settingsForm.setCommandListener(this);

			nameForm = new Form("New high score!");
			// The field accepts at most 10 characters, which matches the 10-character cut applied
			// when names are loaded.
			nameField = new TextField("Your name:", "", 10, TextField.ANY);
			nameForm.append(nameField);
			nameForm.addCommand(okComm);
			nameForm.setCommandListener(this);

			instructionsForm = new Form("Instructions");
			instructionsForm.append("The objective of the game is to find your way through the mazes and caves to the exit door of each level. In most levels, you also need to clear the monsters from the area.\n");
			instructionsForm.append("Your character is equipped with bombs. You can place a bomb on any floor tile. After you place a bomb, it will explode after a short period of time. The explosion will spread flames in the four main directions. You can destroy monsters by hitting them with flames. Some monsters will take several hits to destroy.\n");
			instructionsForm.append("There is a limit to how many bombs you can place at a time. If you have the maximum number of bombs placed you cannot place more until some of them have exploded. You have an unlimited supply of standard bombs. \n");
			instructionsForm.append("Most of the walls and other stationary objects can be broken or otherwise manipulated. Hit different objects with explosions to see how they react. You will need to manipulate objects to make it to the door in some levels.\n");
			instructionsForm.addCommand(backComm);
			instructionsForm.setCommandListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void commandAction(Command comm, Displayable disp) {
		try {
			// Quit is matched by its STOP type rather than by identity, so it is checked before
			// all the other commands.
			if (comm.getCommandType() == Command.STOP) {
				//Quit the app
				Bomber.quitApp();
			} else if (comm == continueGameComm) {
				this.continueGame();
			} else if (comm == newGameComm) {
				//Start a new game
				this.newGame();
			} else if (comm == instructionsComm) {
				//Show the instructions
				this.showInstructions();
			} else if (comm == settingsComm) {
				//Show the settings
				this.showSettings();
			} else if (comm == highScoresComm) {
				//Show the high scores
				this.showHighScores();
			} else if (comm == backComm) {
				//Show the menu
				if (disp == highScoresForm ||
					disp == instructionsForm ||
					disp == settingsForm) {
					this.showMenu();
				}
			} else if (comm == okComm) {
				//ok button was pressed
				if (disp == nameForm) {
					//Enter the player's name
					hs.setHighScore(gameScreen.lastScore, nameField.getString());
					showHighScores();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show the menu.
	 */
	public void showMenu() {
		try {
			// Removing Ok and Back first keeps commands from other screens off the menu canvas.
			this.removeCommand(okComm);
			this.removeCommand(backComm);
			this.addCommand(quitComm);
			this.addCommand(continueGameComm);
			this.addCommand(newGameComm);
			this.addCommand(settingsComm);
			this.addCommand(instructionsComm);
			this.addCommand(highScoresComm);
			mode = MODE_MENU;
			Bomber.instance.setDisplayable(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInstructions() {
		Bomber.instance.setDisplayable(instructionsForm);
	}

	public void showSettings() {
		Bomber.instance.setDisplayable(settingsForm);
	}

	public void showHighScores() {
		try {
			// Items are deleted at index 0 once per item, because each deletion shifts the
			// remaining items down.
			int n = highScoresForm.size();
			while (n > 0) {
				highScoresForm.delete(0);
				n--;
			}
			
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < HighScores.NUM_SCORES; i++) {
				// Each rank becomes its own form item. A rank of 0 with score 500 and name "Bob"
				// gives "1. 500 Bob".
				sb = new StringBuffer("");
				
				sb.append(i + 1).append(". ");
				sb.append(hs.getScore(i)).append(" ").append(hs.getName(i));
				sb.append('\n');
				
				highScoresForm.append(sb.toString());
			}
	
			Bomber.instance.setDisplayable(highScoresForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start a new game.
	 */
	public void newGame() {
		// A fresh game starts only after game over, or when the first level's start screen shows
		// with no points yet. Otherwise the current game is resumed, the same as Continue.
		if (gameScreen.mode==GameScreen.MODE_GAMEOVER ||
			(gameScreen.mode == GameScreen.MODE_LEVELSTART &&
			gameScreen.level == 1 && gameScreen.player.points == 0)) {
			gameScreen.newGame();
		}
		Bomber.instance.setDisplayable(gameScreen);
	}

	/**
	 * Continue the game.
	 */
	public void continueGame() {
		Bomber.instance.setDisplayable(gameScreen);
	}

	public void update(Graphics g) {
		paint(g);
	}

	protected void paint(Graphics g) {
		renderMenuMode(g);
	}

	/**
	 * Draws only a white title centred on black, covering the whole canvas.
	 */
	private void renderMenuMode(Graphics g) {
		try {
			int w = this.getWidth();
			int h = this.getHeight();

			//Clear the screen
			g.setColor(0x00, 0x00, 0x00);
			g.fillRect(0, 0, w, h);
			g.setColor(0xff, 0xff, 0xff);
			g.drawString("B-Man", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cleanUp() {
	}
}
