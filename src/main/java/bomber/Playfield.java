/*
 * Holds one level's tile grid and runs it frame by frame: loadLevel parses a level string into
 * tiles, per-tile counters, enemies and switch links, and update advances every tile timer, moves
 * the flame heads of exploding bombs, draws the part of the map around the player plus a status
 * bar, and decides when the level is cleared. Bombs are placed with setBomb and burn outward
 * through setFlame, which both the grid pass and the fire pool call. passThrough and isPassable
 * report what a tile does to something entering it. The cnt array means something different for
 * each tile type, so any code reading it must check the tile first. encode and decode write and
 * read the whole state, including fires, enemies and player, in one fixed order that must stay
 * matched.
 */
package bomber;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Playfield {
	/**
	 * Read cursor into lev; readNext advances it one character at a time and openStr puts it back
	 * to 0.
	 */
	int levPtr;	
	String lev; 
	
	/**
	 * Played once for each normal, branch, power or huge bomb that goes off in update; ring bombs
	 * make no sound.
	 */
	Sound explosionSound = new Sound(1000, 50); 
	
	// Level format: "width;height;" + one letter per tile ('A' + tile id),
	// then enemies between 'M' markers and triggers between 'T' markers.
	String[] levels = {
	"10;9;ACAAAAAACAABABBABABAAAACAACAAACBABABBABCAAACAGCAAACBABBABABCAAACAACAAAABABABBABAACAAAAAACAM4,4,6;7,6,8;7,2,8;2,2,8;2,6,8;M",
	
	"10;15;AAAAAAAACAABABABBABAACAAAACAAAABABBBBABAAAACAAAACAABABBABABAACAAAAAAAABBCBBBBCBBAAAAAABAAAABABBABABAABAAAABAAAAAAABABBBCABBABABAAAAAAAAABAGABBBBBACAAAM3,2,6;5,8,4;0,11,8;0,6,8;1,0,8;6,0,8;9,6,8;5,12,7;2,11,7;9,4,8;M",
	
	"18;9;AABAAAAABAABABABAAAAAABBBAAAABAAABAABAABAAABAAABCBACAABABAAAAABABBAAABBABACAABAACAACABAACGBABAAAAABABBAAABBABAABAAABAAABCBACAAAAAABBBAAAABAAABAAAABAAAAABAABABABAAM9,0,1;8,6,1;10,6,1;6,0,1;3,7,1;6,4,4;4,3,4;5,3,8;5,5,8;4,5,8;6,3,8;17,5,5;17,3,5;14,1,5;14,7,5;0,0,6;M",
	
	"16;20;AAABAAABBAAABAAAAAACABAAAABACAOAAAABAAAAAAAABAAABBBBBBBAABBBBBBBAAAAAABAABAAAAAABBBBBBBSSBBBBBBBAAAAQAAAAAAQAAAAABABBAAAAAABBABAAAABACBAABCABAAAABBBACAAAACABBBAABAAABAAAABCBABAABAAABAAAABAAABAAQABBBBBBBBABAQAABAAAABAAAAACABAABAABABABABABABAABAAAABAAACAAABAABBBABBBBBBABBBAAAABOBAAAABOBAAAABABBBAAAABBBABAAAAAAAABBAAAAAAAM1,1,6;15,16,7;9,17,7;6,17,7;5,13,5;3,13,5;9,13,5;7,13,5;9,10,4;6,10,4;11,2,5;11,1,5;11,0,5;15,9,3;0,9,3;0,16,7;8,9,5;MTs14,1:8,5,7,5;s11,17:14,12,1,12;s4,17:11,6,4,6;T",
	
	"12;12;AABBAABBBAAAAAAAAAAACABABBAABBABCAOAAABBAAAACBBCAAACABABBAAAABACAAAACABAAABBBBAACAAAAAACAABABBNBBAACAAAABAAGBSBBABBABAAGAAABAAAABBNBUAUBBBAACAAAM0,0,6;9,0,1;11,0,1;11,2,1;4,3,8;7,5,8;7,8,8;0,6,8;11,5,8;6,10,7;1,8,7;7,11,1;MTc0,11:2;c2,11:8;s10,2:1,9;T",
	
	"11;20;AAAAAAAAAAABCBBOBBBBBAAAABABUAABAAAABABUAANAAUUBABOAABCCBBBSBBBBBAABAAAAABAAAABABAAABABAABAAABABAAAABOBAAABABBABAAABABAAAAKAAAAIBABABBBBKBBBAAAAAAAAAAQAAAABBCBBBBBBBABAAABABAAAABAAAKAKAHAABAAABABAAAABBBBBCBBABAAAAAQAAAAAM0,3,3;4,15,5;4,17,5;2,17,5;2,15,5;8,11,1;10,11,1;10,7,1;8,7,1;3,8,4;5,9,4;1,3,7;2,3,3;7,2,7;7,3,3;7,4,7;MTs4,1:4,5;s6,4:5,19;c1,4:8;c2,4:1;c6,2:6;c6,3:8;s2,9:7,13;T"};
	
	/**
	 * Tile ids stored in grid; loadLevel maps the letter 'A' + id to each, and passableTiles is
	 * indexed by them, so a new id needs a matching entry there.
	 */
	public static final byte EMPTY = 0; 
	public static final byte WALL = 1; 
	public static final byte BRICK = 2; 
	public static final byte BRICK_BREAK = 3; 
	public static final byte FLAME = 4; 
	public static final byte POWERUP = 5;
	
	public static final byte CLOSED_DOOR = 6;
	public static final byte OPEN_DOOR = 7;
	public static final byte SPAWNER = 8;
	public static final byte SPAWNER_BREAK = 9;
	public static final byte ROCK = 10;
	public static final byte ROCK_BREAK = 11;
	public static final byte GATE_OPEN = 12;
	public static final byte GATE_CLOSED = 13;
	public static final byte SWITCH_OFF = 14;
	public static final byte SWITCH_ON = 15;
	public static final byte SGATEV_CLOSED = 16;
	public static final byte SGATEV_OPEN = 17;
	public static final byte SGATEH_CLOSED = 18;
	public static final byte SGATEH_OPEN = 19;
	public static final byte CHEST = 20;
	public static final byte TREASURE = 21;
	
	
	/**
	 * Walkability per tile id, from EMPTY at index 0 to TREASURE at 21; isPassable rejects bomb
	 * ids before indexing, so this covers only the ids below 100.
	 */
	boolean[] passableTiles = {
			true,
			false,
			false,
			false,
			true,
			true,
			true,
			true,
			false,
			false,
			false,
			false,
			true,
			false,
			true,
			true,
			false,
			true,
			false,
			true,
			false,
			true,
	};
 
	/**
	 * Bomb tile ids sit above 100 so isPassable and setFlame can spot any bomb with one
	 * comparison; they still fit in a signed byte.
	 */
	public static final byte BOMB = (byte) 101; 
	public static final byte RINGBOMB = (byte) 104; 
	public static final byte POWERBOMB = (byte) 105; 
	public static final byte BRANCHBOMB = (byte) 106; 
	public static final byte HUGEBOMB = (byte) 107; 
	/**
	 * Pixels per tile; converts between grid and pixel coordinates and is also the height of the
	 * status bar row above the map.
	 */
	public static final int TILESIZE = 16; 	
	
	
	/**
	 * Power ids live in the counter of a POWERUP tile or a chest and are returned by passThrough;
	 * id n is drawn with powerItemIm[n - 1], so they run from 1 to 7.
	 */
	public static final byte POWER_BOMB = 1; 
	public static final byte POWER_FLAME = 2; 
	public static final byte POWER_FOOT = 3; 
	public static final byte POWER_RINGBOMB = 4; 
	public static final byte POWER_POWERBOMB = 5; 
	public static final byte POWER_BRANCHBOMB = 6; 
	public static final byte POWER_HUGEBOMB = 7; 
	/**
	 * Chest content that becomes TREASURE instead of a power-up when burnt; passThrough also
	 * returns it when treasure is picked up.
	 */
	public static final byte GOLD = 8; 
	/**
	 * passThrough results share one number space with power ids, so the effect codes other than
	 * EFF_NONE stay above 8.
	 */
	public static final byte EFF_NONE = 0; 
	public static final byte EFF_BURN = 10; 
	public static final byte EFF_EXIT = 11; 
	
	/**
	 * Updates a spawner counts before trying to release an enemy.
	 */
	private static final int SPAWNRATE = 120; 
	
	
	/**
	 * Kinds of flame head in the fire pool; update handles STRAIGHT, BRANCH and POWER, and any
	 * other kind besides NONE only moves and counts down.
	 */
	public static final byte FIRE_NONE = 0;
	public static final byte FIRE_STRAIGHT = 1;
	public static final byte FIRE_FLAMECAST = 2;
	public static final byte FIRE_POWER = 3;
	public static final byte FIRE_BRANCH = 4;	
	
	/**
	 * One slot of the fire pool: a flame head at pixel x, y moving xsp, ysp pixels per update with
	 * c steps left; type FIRE_NONE marks the slot free.
	 */
	public class Fire {
		/**
		 * Bytes encode writes: two single bytes plus four 4-byte ints, 2 + 16 = 18.
		 */
		public static final int DATA_LENGTH = 18;
		byte type; 
		byte c; 
		int x, y, xsp, ysp;
		
		/**
		 * Writes type, c, x, y, xsp, ysp in that order, which decodeFire reads back; returns false
		 * only if the stream throws.
		 */
		public boolean encode(OutputStream out) {
			try {
				DataOutputStream dos = new DataOutputStream(out);
				dos.writeByte(type);
				dos.writeByte(c);
				dos.writeInt(x);
				dos.writeInt(y);
				dos.writeInt(xsp);
				dos.writeInt(ysp);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
	
	/**
	 * Fixed pool size; addFire returns -1 and drops the flame head when every slot is busy.
	 */
	private static final int numFires = 28;
	private Fire[] fires;
	/**
	 * Lowest slot that may be free: every slot below it is in use, which lets addFire start its
	 * search here, and removeFire keeps this true by lowering it.
	 */
	int firstEmpty;
	
	/**
	 * Reads one fire in the Fire.encode order and places it through addFire, so it may land in a
	 * different slot than it was saved from; returns the slot, or -1 on a read error or a full
	 * pool.
	 */
	public int decodeFire(InputStream in) {
		DataInputStream di = new DataInputStream(in);
		try {
			byte t = di.readByte();
			byte c = di.readByte();
			int x = di.readInt();
			int y = di.readInt();
			int xsp = di.readInt();
			int ysp = di.readInt();
			
			return addFire(t, x, y, xsp, ysp, c);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Writes the number of live fires first, then each live fire, so decodeAllFires knows how many
	 * records follow; each Fire.encode writes to the same stream right after the count.
	 */
	public boolean encodeAllFires(OutputStream out) {
		try {
			DataOutputStream dos = new DataOutputStream(out);
			int count = 0;
			for (int i = 0; i < numFires; i++) {
				if (fires[i].type != FIRE_NONE) count++;
			}
			dos.writeInt(count);
			for (int i = 0; i < numFires; i++) {
				if (fires[i].type != FIRE_NONE) {
					fires[i].encode(out);
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Clears the pool before reading so loaded fires replace the current ones; stops and returns
	 * false at the first record that fails.
	 */
	public boolean decodeAllFires(InputStream in) {
		try {
			resetFires();
			int n = new DataInputStream(in).readInt();
			for (int i = 0; i < n; i++) {
				if (decodeFire(in) == -1) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Scans from firstEmpty to the first free slot, fills it and makes it the new firstEmpty; the
	 * next call skips it because its type is no longer FIRE_NONE. Example: slots 0 to 2 busy and
	 * firstEmpty 0 gives j = 3.
	 */
	public int addFire(byte f, int x, int y, int xsp, int ysp, byte c) {
		int j;
		for (j = firstEmpty; j < numFires && fires[j].type != FIRE_NONE; j++) {
		}
		if (j == numFires) {
			return -1;
		}
		fires[j].type = f;
		fires[j].x = x;
		fires[j].y = y;
		fires[j].xsp = xsp;
		fires[j].ysp = ysp;
		fires[j].c = c;
		firstEmpty = j;
		return j;
	}
	
	/**
	 * Frees a slot and pulls firstEmpty down to it if it lies lower, so a later addFire reuses it.
	 */
	private void removeFire(int j) {
		fires[j].type = FIRE_NONE;
		if (firstEmpty > j) {
			firstEmpty = j;
		}
	}
	
	private void resetFires() {
		for (int j = 0; j < numFires; j++) {
			fires[j].type = FIRE_NONE;
		}
		firstEmpty = 0;
	}
	
	/**
	 * Map size in tiles; pwidth and pheight are the same in pixels.
	 */
	int width; 
	int height; 
	int pwidth; 
	int pheight; 
	
	/**
	 * Visible map area in pixels without the status bar row, as set by setDrawDimensions.
	 */
	int drawWidth; 
	int drawHeight; 
	
	/**
	 * Frame counter cycling from 0 to 119 in update.
	 */
	int pAnim;	
	
	/**
	 * Bombs currently ticking on the field, checked against player.bombs by setBomb and lowered
	 * when one goes off.
	 */
	int bombs; 
	
	/**
	 * Tile ids indexed [y][x]; cnt holds the matching per-tile number: fuse for bombs, age for
	 * flames, timer for gates and spawners, hits for rocks, switch bits, chest contents or a
	 * wall's neighbour mask.
	 */
	byte[][] grid;
	byte[][] cnt;
	/**
	 * Occupancy marks set to 2 by occupy and lowered by one each update.
	 */
	byte[][] occ;
	/**
	 * Filled with -1 for every tile by loadLevel and reset, and saved with the grid.
	 */
	byte[][] trace;
	boolean levelClear;
	/**
	 * Win rule; only OBJECTIVE_CLEAN is checked, at the end of update, where it sets levelClear
	 * once no enemies or spawners are left.
	 */
	byte levelObjective;
	/**
	 * Switch bits hit during the previous update; gates test this while setFlame gathers new hits
	 * in nextSwitchActivationId, and update moves one into the other at its start.
	 */
	int switchActivationId;
	int nextSwitchActivationId;
	
	public Player player;
	public Enemies enemies;
	
	/**
	 * Writes size, view, counters, then per row grid, cnt, occ and trace, followed by fires,
	 * enemies and player; decode reads the same order, so both must change together. Returns null
	 * if writing throws.
	 */
	public byte[] encode() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(width);
			out.writeInt(height);
			out.writeInt(pwidth);
			out.writeInt(pheight);
			out.writeInt(drawWidth);
			out.writeInt(drawHeight);
			out.writeInt(pAnim);
			out.writeInt(bombs);
			out.writeBoolean(levelClear);
			out.writeByte(levelObjective);
			for (int i = 0; i < height; i++) {
				out.write(grid[i]);
				out.write(cnt[i]);
				out.write(occ[i]);
				out.write(trace[i]);
			}
			encodeAllFires(out);
			enemies.encodeAllEnemies(out);
			player.encode(out);
			
			out.close();
			bout.close();
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Rebuilds state from encode's bytes. newGrid runs right after the size is read so the row
	 * arrays exist with the saved dimensions; it also zeroes the switch ids, which are not saved.
	 * Returns false on a read error.
	 */
	public boolean decode(byte[] b) {
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(b);
			DataInputStream in = new DataInputStream(bin);
			
			width = in.readInt();
			height = in.readInt();
			newGrid(width, height);
			pwidth = in.readInt();
			pheight = in.readInt();
			drawWidth = in.readInt();
			drawHeight = in.readInt();
			pAnim = in.readInt();
			bombs = in.readInt();
			levelClear = in.readBoolean();
			levelObjective = in.readByte();
			for (int i = 0; i < height; i++) {
				// Each row is width bytes per array, in the same grid, cnt, occ, trace order
				// encode wrote.
				in.read(grid[i], 0, width);
				in.read(cnt[i], 0, width);
				in.read(occ[i], 0, width);
				in.read(trace[i], 0, width);
			}
			
			decodeAllFires(in);
			enemies.decodeAllEnemies(in);
			player.decode(in);
			
			in.close();
			bin.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Points the parser at a level string from its start.
	 */
	private void openStr(String s) {
		lev = s;
		levPtr = 0;
	}
	
	/**
	 * Returns the next character code, or -1 once the string is used up.
	 */
	private int readNext() {
		if (levPtr >= lev.length()) {
			return -1;
		}
		return lev.charAt(levPtr++);
	}
	
	/**
	 * Builds level n, counted from 1; numbers past the last level load the last one. Any parse or
	 * index error prints the trace and quits the app.
	 */
	public void loadLevel(int n) {
		try {
		n--;
		
		if (n >= levels.length) {
			n = levels.length - 1;
		}
		
		openStr(levels[n]);
		// Width and height come first as decimal text, each ended by ';'.
		StringBuffer numberBuffer = new StringBuffer();
		int i;
		while ((i = readNext()) != ';') {
			numberBuffer.append((char) i);
		}
		
		width = Integer.parseInt(numberBuffer.toString());
		
		numberBuffer = new StringBuffer();
		while ((i = readNext()) != ';') {
			numberBuffer.append((char) i);
		}
		
		height = Integer.parseInt(numberBuffer.toString());
		// Fresh arrays leave cnt and occ at 0 for every tile until the triggers and the wall pass
		// below fill them.
		newGrid(width, height);
		pwidth = width * TILESIZE;
		pheight = height * TILESIZE;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// One letter per tile, row by row, with id = letter - 'A'.
				grid[y][x] = (byte) (readNext() - 'A');
				trace[y][x] = -1;
			}
		}
		
		// Enemies are cleared first so each load starts with only the listed ones.
		enemies.reset();
		
		byte marker = (byte) 'M';
		// Optional enemy section: entries are split at ';' and each is handed to enemies.decode;
		// the next 'M' ends it.
		byte c = (byte) readNext();
		if (c == marker) {
			boolean cont = true;
			while (cont) {
				StringBuffer sb = new StringBuffer();
				while ((i = readNext()) != ';') {
					// A marker ends the section; text gathered before it is dropped because cont
					// is now false.
					if ((byte) i == marker) {
						cont = false;
						break;
					}
					sb.append((char) i);
				}
				if (cont) {
					enemies.decode(sb.toString());
				}
			}
			
			// Reads the character after the closing 'M' so the trigger check below sees it.
			c = (byte) readNext();
		}
		
		
		// Optional trigger section, same layout with 'T' markers.
		marker = (byte) 'T';
		if (c == marker) {
			boolean cont = true;
			// each switch gets its own bit, shared with the gates it toggles
			byte flag = 1;
			while (cont) {
				StringBuffer sb = new StringBuffer();
				while ((i = readNext()) != ';') {
					if ((byte) i == marker) {
						cont = false;
						break;
					}
					sb.append((char) i);
				}
				if (cont) {
					
					String s = sb.toString();
					try {
						// "sX,Y:gx,gy,gx,gy..." switch at X,Y toggling the listed gates
						if (s.charAt(0) == 's') {
							s = s.substring(1);
							// Example "s3,4:1,2,5,6": after the 's' is cut, the switch is at
							// (3,4); the loop reads gate (1,2), moves cf to the comma after it,
							// then reads gate (5,6), where end reaches the string length and stops
							// the loop.
							int cx = 0, cy = 0, x = 0, y = 0;
							int end = 0;
							int ci = s.indexOf(','), cf = s.indexOf(':');
							cx = Integer.parseInt(s.substring(0, ci));
							cy = Integer.parseInt(s.substring(ci + 1, cf));
							while (end != s.length()) {
								ci = s.indexOf(',', cf + 1);
								end = s.indexOf(',', ci + 1);
								if (end == -1) {
									end = s.length();
								}
								x = Integer.parseInt(s.substring(cf + 1, ci));
								y = Integer.parseInt(s.substring(ci + 1, end));
								cf = end;
								// Adds this switch's bit to the gate's counter, so a gate listed
								// by the first and the second switch gets 1 + 2 = 3 and toggles
								// when either is hit.
								cnt[y][x] += flag;
							}
							// The switch's own counter holds only its bit, which setFlame ORs into
							// nextSwitchActivationId.
							cnt[cy][cx] = flag;
							// The next switch gets the next bit: 1, 2, 4, 8 and so on.
							flag *= 2;
						} else if (s.charAt(0) == 'c') {
							// "cX,Y:V" sets the counter of a tile, e.g. a chest's content
							int ci = s.indexOf(','), cf = s.indexOf(':');
							int x = Integer.parseInt(s.substring(1, ci));
							int y = Integer.parseInt(s.substring(ci + 1, cf));
							int val = Integer.parseInt(s.substring(cf + 1));
							// setFlame reads this back when the chest burns: GOLD leaves treasure,
							// any other value a power-up of that id.
							cnt[y][x] = (byte) val;
						}					
					} catch (Exception e) {
						e.printStackTrace();
						Bomber.quitApp();
					}
				}
			}
		}
		
		// store the neighbouring-wall bitmask of each wall tile in its counter
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (grid[y][x] == WALL) {
					byte wNum = 0;
					if (y < height - 1 && grid[y + 1][x] == WALL) {
						wNum += 1;
					}
					if (x > 0 && grid[y][x - 1] == WALL) {
						wNum += 2;
					}
					if (y > 0 && grid[y - 1][x] == WALL) {
						wNum += 4;
					}
					if (x < width - 1 && grid[y][x + 1] == WALL) {
						wNum += 8;
					}
					// Bits: 1 below, 2 left, 4 above, 8 right; a wall with walls below and to its
					// right gets 1 + 8 = 9. This runs after the triggers, so it replaces any
					// counter a trigger gave a wall tile.
					cnt[y][x] = wNum;
				}
			}
		}
		
		// Player position and objective are set last, once the grid is complete.
		player.resetPos();
		
		levelObjective = OBJECTIVE_CLEAN;
		levelClear = false;
		} catch (Exception e) {
			e.printStackTrace();
			Bomber.quitApp();
		}
	}
	
	/**
	 * Allocates all four per-tile arrays as [height][width] and clears the switch ids, which refer
	 * to the old map.
	 */
	private void newGrid(int width, int height) {
		grid = new byte[height][width];
		cnt = new byte[height][width];
		occ = new byte[height][width];
		trace = new byte[height][width];
		switchActivationId = 0;
		nextSwitchActivationId = 0;
	}
	
	public static final byte OBJECTIVE_NONE = 0;
	public static final byte OBJECTIVE_COLLECT = 1;
	public static final byte OBJECTIVE_CLEAN = 2;
	
	Image floorIm, brickIm, closedDoorIm, openDoorIm, chestIm, treasureIm, wallIm, bombIm, flameIm, powerIm, rockIm, spawnerIm;
	Image[] gateIm, icons, switchIm, powerItemIm, sgateIm;
	
	/**
	 * Creates an empty field of the given size with a cleared fire pool, then loads the tile, item
	 * and status icons through Bomber.getImage.
	 */
	public Playfield(int width, int height) {
		this.width = width;
		this.height = height;
		pwidth = width * TILESIZE;
		pheight = height * TILESIZE;
		newGrid(width, height);
		
		fires = new Fire[numFires];
		for (int i = 0; i < numFires; i++) {
			fires[i] = new Fire();
		}
		resetFires();
		
		floorIm = Bomber.getImage("set1/floor");
		brickIm = Bomber.getImage("set1/brick");
		closedDoorIm = Bomber.getImage("set1/doorClosed");
		openDoorIm = Bomber.getImage("set1/doorOpen");
		chestIm = Bomber.getImage("set1/chest");
		treasureIm = Bomber.getImage("set1/treasure");
		
		powerItemIm = new Image[7];
		gateIm = new Image[2];
		icons = new Image[3];
		switchIm = new Image[2];
		sgateIm = new Image[4];
		
		bombIm = Bomber.getImage("bomb0");
		flameIm = Bomber.getImage("flame5");
		powerIm = Bomber.getImage("power0");
		wallIm = Bomber.getImage("set1/wall0");
		spawnerIm = Bomber.getImage("set1/spawner0");
		rockIm = Bomber.getImage("set1/rock0");
		
		// One loop fills every image array, each only up to its own length, so the bound 12 just
		// has to cover the longest array, which has 7.
		for (int i = 0; i < 12; i++) {
			if (i < powerItemIm.length)
				powerItemIm[i] = Bomber.getImage("powerI" + i);
			if (i < gateIm.length)
				gateIm[i] = Bomber.getImage("set1/gate" + i);
			if (i < icons.length)
				icons[i] = Bomber.getImage("icon" + i);
			if (i < switchIm.length)
				switchIm[i] = Bomber.getImage("set1/switch" + i);
			if (i < sgateIm.length) {
				sgateIm[i] = Bomber.getImage("set1/sgate" + i);
			}
		}
		
		pAnim = 0;
	}
	
	/**
	 * Blanks tiles, counters and the bomb count without resizing; occ and the fire pool are left
	 * as they are.
	 */
	public void reset() {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				grid[y][x] = EMPTY;
				cnt[y][x] = 0;
				trace[y][x] = -1;
			}
		}
		
		bombs = 0;
	}
	
	/**
	 * Pixel to tile column by integer division, so 16 to 31 map to 1.
	 */
	int getGridX(int px) {
		return px / TILESIZE;
	}
	
	int getGridY(int py) {
		return py / TILESIZE;
	}
	
	/**
	 * Puts a bomb with fuse charge on an empty or burning tile if fewer than player.bombs are on
	 * the field; otherwise returns false and changes nothing. update counts the fuse down to the
	 * blast.
	 */
	public boolean setBomb(byte bomb, int x, int y, int charge) {
		if (bombs >= player.bombs) {
			return false;
		}
		if (grid[y][x] != EMPTY && grid[y][x] != FLAME) {
			return false;
		}
		grid[y][x] = bomb;
		cnt[y][x] = (byte) charge;
		bombs++;
		return true;
	}
	
	// returns true when the flame is stopped by this tile
	public boolean setFlame(int x, int y, int depth, boolean pierce) {
		// Cells off the map stop the flame.
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return true;
		}
		
		byte e = grid[y][x];
		
		// Open ground, old flames and power-ups become flame; the counter starts at -depth and
		// counts up in update, and the tile burns and shows only from 0 until it clears at 9.
		// Example: depth 1 gives -1, which the next increment turns to 0.
		if (e == EMPTY || e == FLAME || e == POWERUP) {
			grid[y][x] = FLAME;
			cnt[y][x] = (byte) -depth;
			return false;
		}
		
		// Bricks break for 1 point and BRICK_BREAK lasts one update before turning EMPTY; a
		// piercing flame carries on, otherwise the brick stops it.
		if (e == BRICK) {
			player.givePoints(1);
			grid[y][x] = BRICK_BREAK;
			cnt[y][x] = (byte) -depth;
			if (pierce) {
				return false;
			}
		} else if (e == CHEST) {
			player.givePoints(1);
			if (cnt[y][x] == GOLD) {
				grid[y][x] = TREASURE;
			} else {
				grid[y][x] = POWERUP;
			}
			if (pierce) {
				return false;
			}
		} else if (e == ROCK) {
			// Rocks take three normal hits: counter 0 to 1, 1 to 2, then break at 2 for 2 points;
			// a piercing flame breaks them at once.
			if (cnt[y][x] == 2 || pierce) {
				player.givePoints(2);
				grid[y][x] = ROCK_BREAK;
				cnt[y][x] = (byte) -depth;
				if (pierce) {
					return false;
				}
			} else {
				cnt[y][x]++;
			}
		}
		
		// A bomb hit by flame has its fuse cut to at most depth + 1, so with depth 1 it goes off
		// within two updates, which chains explosions.
		if (e >= 100) {
			cnt[y][x] = (byte) Math.min(cnt[y][x], (byte) (depth + 1));
			if (pierce) {
				return false;
			}
		}
		
		// Any value over 50 makes update open the gate on its next pass; with depth 1 this is 99.
		if (e == GATE_CLOSED) {
			cnt[y][x] = (byte) (100 - depth);
		}
		
		// Spawners give 10 points and stop counting toward the enemy total once broken.
		if (e == SPAWNER) {
			player.givePoints(10);
			grid[y][x] = SPAWNER_BREAK;
			cnt[y][x] = (byte) -depth;
			if (pierce) {
				return false;
			}
		}
		
		// Open gates let the flame through without turning into flame tiles.
		if (e == GATE_OPEN || e == SGATEV_OPEN || e == SGATEH_OPEN) {
			return false;
		}
		
		// Toggles the switch and queues its bit; gates sharing that bit change on the next update,
		// when the bit moves to switchActivationId.
		if (e == SWITCH_OFF || e == SWITCH_ON) {
			nextSwitchActivationId |= cnt[y][x];
			if (e == SWITCH_OFF) {
				grid[y][x] = SWITCH_ON;
			} else {
				grid[y][x] = SWITCH_OFF;
			}
		}
		
		// Every tile reaching this point, such as walls, doors, chests, rocks and closed gates,
		// stops the flame.
		return true;
	}
	
	/**
	 * False off the map and on any bomb tile; otherwise the passableTiles entry for the tile id.
	 */
	boolean isPassable(int x, int y, int facing) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return false;
		}
		
		byte tile = grid[y][x];
		if (tile > 100) {
			return false;
		}
		return passableTiles[tile];
	}
	
	boolean isBomb(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return false;
		}
		
		return grid[y][x] == BOMB;
	}
	
	/**
	 * No bounds check here, so callers must pass a tile on the map.
	 */
	boolean isOccupied(int x, int y) {
		return occ[y][x] != 0;
	}
	
	/**
	 * Marks a tile as taken; update lowers the mark each pass, and a spawner skips its spawn while
	 * the mark is above 0.
	 */
	void occupy(int x, int y) {
		occ[y][x] = 2;
	}
	
	/**
	 * Quits the app if the view is larger than the map; the top TILESIZE pixels of height are kept
	 * for the status bar.
	 */
	void setDrawDimensions(int width, int height) {
		if (width > pwidth || height > pheight) {
			Bomber.quitApp();
		}
		drawWidth = width;
		drawHeight = height - TILESIZE;
	}
	
	/**
	 * Reports what entering a tile does. With conclusive false, power-ups and treasure are only
	 * looked at and EFF_NONE comes back; with true they are taken off the tile and their id or
	 * GOLD is returned. Flames burn only once their counter has reached 0.
	 */
	public byte passThrough(int x, int y, boolean conclusive) {
		switch (grid[y][x]) {
		case FLAME:
			if (cnt[y][x] >= 0) {
				return EFF_BURN;
			}
			break;
		case POWERUP:
			if (!conclusive) {
				return EFF_NONE;
			}
			
			byte power = cnt[y][x];
			grid[y][x] = EMPTY;
			return power;
		case OPEN_DOOR:
			return EFF_EXIT;
		case TREASURE:
			if (!conclusive) {
				return EFF_NONE;
			}
			grid[y][x] = EMPTY;
			return GOLD;
		default:
		}
		return EFF_NONE;
	}
	
	/**
	 * Runs one frame: advances every tile timer, draws the map around the player, moves the fire
	 * pool, draws enemies, player and status bar, then checks the clear condition. Tiles are drawn
	 * before fires move, so flames set by fires first show on a later frame.
	 */
	public void update(Graphics g) {
		int numEnemies = 0;
		// Hits gathered during the last frame take effect now, and a new gathering starts.
		switchActivationId = nextSwitchActivationId;
		nextSwitchActivationId = 0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (occ[y][x] > 0) {
					occ[y][x]--;
				}
				byte e = grid[y][x];
				// Normal, branch, power and huge bombs burn their fuse; at 0 the bomb tile itself
				// becomes flame.
				if (e == BOMB || e == BRANCHBOMB || e == POWERBOMB || e == HUGEBOMB) {
					cnt[y][x]--;
					if (cnt[y][x] == 0) {
						
						explosionSound.play(1);
						
						bombs--;
						grid[y][x] = FLAME;
						cnt[y][x] = 0;
						if (e == HUGEBOMB) {
							setFlame(x, y, 1, false);
							continue;
						} else {
							// Other bombs send four heads, one per direction, each moving one tile
							// per update; c = flames + 1 gives a reach of player.flames tiles,
							// e.g. flames 2 burns two tiles and the head is removed on its third
							// step.
							byte fireType = (e == BOMB ? FIRE_STRAIGHT : e == BRANCHBOMB ? FIRE_BRANCH : FIRE_POWER);
							addFire(fireType, x * TILESIZE, y * TILESIZE, -TILESIZE, 0, (byte) (player.flames + 1));
							addFire(fireType, x * TILESIZE, y * TILESIZE, TILESIZE, 0, (byte) (player.flames + 1));
							addFire(fireType, x * TILESIZE, y * TILESIZE, 0, -TILESIZE, (byte) (player.flames + 1));
							addFire(fireType, x * TILESIZE, y * TILESIZE, 0, TILESIZE, (byte) (player.flames + 1));
						}
					}
				} else if (e == RINGBOMB) {
					// Ring bombs burn the outline of the square two tiles from the centre, 16
					// tiles, without moving fire, and the centre becomes EMPTY.
					cnt[y][x]--;
					if (cnt[y][x] == 0) {
						bombs--;
						for (int i = -2; i <= 2; i++) {
							setFlame(x - 2, y + i, 1, false);
							setFlame(x + 2, y + i, 1, false);
							setFlame(x + i, y - 2, 1, false);
							setFlame(x + i, y + 2, 1, false);
						}
						grid[y][x] = EMPTY;
						cnt[y][x] = 0;
					}
				} else if (e == FLAME) {
					// Flame age counts up from 0 or from a negative delay, and the tile clears at
					// 9.
					cnt[y][x]++;
					if (cnt[y][x] == 9) {
						grid[y][x] = EMPTY;
					}
				} else if (e == BRICK_BREAK) {
					grid[y][x] = EMPTY;
				} else if (e == ROCK_BREAK) {
					grid[y][x] = EMPTY;
				} else if (e == GATE_OPEN) {
					// An open gate stays 24 updates, then closes with a 9-update counter that
					// decays to 0.
					cnt[y][x]--;
					if (cnt[y][x] == 0) {
						grid[y][x] = GATE_CLOSED;
						cnt[y][x] = 9;
					}
				} else if (e == GATE_CLOSED) {
					// A hit from setFlame leaves a value over 50 here, which opens the gate.
					if (cnt[y][x] > 50) {
						grid[y][x] = GATE_OPEN;
						cnt[y][x] = 24;
					} else if (cnt[y][x] > 0) {
						cnt[y][x]--;
					}
				} else if (e == CLOSED_DOOR) {
					// levelClear is set at the end of update, so doors open on the following
					// update.
					if (levelClear) {
						grid[y][x] = OPEN_DOOR;
					}
				} else if (e >= SGATEV_CLOSED && e <= SGATEH_OPEN) {
					// switch gates toggle when one of their switches was hit last frame
					if ((cnt[y][x] & switchActivationId) != 0) {
						switch (e) {
						case SGATEV_CLOSED:
						grid[y][x] = SGATEV_OPEN;
						break;
						case SGATEV_OPEN:
						grid[y][x] = SGATEV_CLOSED;
						break;
						case SGATEH_CLOSED:
						grid[y][x] = SGATEH_OPEN;
						break;
						case SGATEH_OPEN:
						grid[y][x] = SGATEH_CLOSED;
						break;
						}
					}
				} else if (e == SPAWNER_BREAK) {
					grid[y][x] = EMPTY;
				} else if (e == SPAWNER) {
					// Each spawner counts as an enemy left, and every SPAWNRATE updates it
					// releases a BLOB unless its tile is occupied; the timer restarts either way.
					numEnemies++;
					cnt[y][x]++;
					
					if (cnt[y][x] == SPAWNRATE) {
						cnt[y][x] = 0;
						if (!isOccupied(x, y)) {
							enemies.addEnemy(Enemies.BLOB, x, y, Enemies.FACE_DOWN, Enemies.THINKING, 0);
						}
					}
				}
			}
		}
		
		// The view centres on the middle of the player's tile; its edge is clamped to -1 and
		// pwidth - drawWidth + 1 so a one-pixel border can show at the map edges.
		int cx = player.x + 8;
		int cy = player.y + 8;
		int startx = cx - drawWidth / 2;
		int starty = cy - drawHeight / 2;
		
		if (startx < -1) {
			startx = -1;
		} else if (startx > pwidth - drawWidth + 1) {
			startx = pwidth - drawWidth + 1;
		}
		if (starty < -1) {
			starty = -1;
		} else if (starty > pheight - drawHeight + 1) {
			starty = pheight - drawHeight + 1;
		}
		
		// Example, pwidth 160 and drawWidth 128 with the view at its right limit: startx 33,
		// offsetx -1, first column 2; (128 + 1 + 15) / 16 = 9 columns would reach column 10, past
		// the 10-column map, so one is dropped below.
		int offsetx = -(startx % TILESIZE);
		int offsety = -(starty % TILESIZE);
		// At startx -1, Java's -1 % 16 is -1, so offsetx is 1 and tiles shift right one pixel,
		// while -1 / 16 is 0.
		int startGridx = Math.max(startx / TILESIZE, 0);
		int startGridy = Math.max(starty / TILESIZE, 0);
		int gridWidth = ((drawWidth - offsetx + TILESIZE - 1) / TILESIZE);
		int gridHeight = ((drawHeight - offsety + TILESIZE - 1) / TILESIZE);
		if (startx == pwidth - drawWidth + 1) {
			gridWidth--;
		}
		if (starty == pheight - drawHeight + 1) {
			gridHeight--;
		}
		int c = 0, f = 0;
		// The map area sits below the TILESIZE-high status bar.
		g.setClip(0, TILESIZE, drawWidth, drawHeight + TILESIZE);
		for (int x = 0; x < gridWidth; x++) {
			for (int y = 0; y < gridHeight; y++) {
				Image drawIm = floorIm;
				byte type = grid[startGridy + y][startGridx + x];
				byte gCnt = cnt[startGridy + y][startGridx + x];
				switch (type) {
				case WALL:
				drawIm = wallIm;
				break;
				case BRICK:
				drawIm = brickIm;
				break;
				case FLAME:
				if (gCnt >= 0) {
					drawIm = flameIm;
				}
				break;
				case POWERUP:
				drawIm = powerIm;
				break;
				case CLOSED_DOOR:
				drawIm = closedDoorIm;
				break;
				case OPEN_DOOR:
				drawIm = openDoorIm;
				break;
				case SPAWNER:
				drawIm = spawnerIm;
				break;
				case ROCK:
				drawIm = rockIm;
				break;
				case GATE_OPEN:
				drawIm = gateIm[1];
				break;
				case GATE_CLOSED:
				drawIm = gateIm[0];
				break;
				case SWITCH_OFF:
				drawIm = switchIm[1];
				break;
				case SWITCH_ON:
				drawIm = switchIm[0];
				break;
				case CHEST:
				drawIm = chestIm;
				break;
				case TREASURE:
				drawIm = treasureIm;
				break;
				case SGATEV_CLOSED:
				drawIm = sgateIm[0];
				break;
				case SGATEV_OPEN:
				drawIm = sgateIm[1];
				break;
				case SGATEH_CLOSED:
				drawIm = sgateIm[2];
				break;
				case SGATEH_OPEN:
				drawIm = sgateIm[3];
				break;
				case BOMB:
				case POWERBOMB:
				case BRANCHBOMB:
				case HUGEBOMB:
				case RINGBOMB:
				drawIm = bombIm;
				break;
				}
				
				g.drawImage(drawIm, x * TILESIZE + offsetx, TILESIZE + y * TILESIZE + offsety, Graphics.TOP | Graphics.LEFT);
				if (type == POWERUP) {
					// Power id n draws powerItemIm[n - 1], inset 3 pixels on the tile.
					g.drawImage(powerItemIm[gCnt - 1], x * TILESIZE + offsetx + 3, TILESIZE + y * TILESIZE + offsety + 3, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setColor(120, 120, 120);
		// Grey lines mark each map edge the view reaches.
		if (startx == -1) {
			g.drawLine(0, TILESIZE, 0, TILESIZE + drawHeight - 1);
		}
		if (starty == -1) {
			g.drawLine(0, TILESIZE, drawWidth - 1, TILESIZE);
		}
		if (startx == pwidth - drawWidth + 1) {
			g.drawLine(drawWidth - 1, TILESIZE, drawWidth - 1, TILESIZE + drawHeight - 1);
		}
		if (starty == pheight - drawHeight + 1) {
			g.drawLine(0, TILESIZE + drawHeight - 1, drawWidth - 1, TILESIZE + drawHeight - 1);
		}
		
		// Each live head moves one tile and spends one step; at 0 it is removed without burning,
		// otherwise it burns the tile it reaches.
		for (int i = 0; i < numFires; i++) {
			if (fires[i].type != FIRE_NONE) {
				Fire fire = fires[i];
				fire.x += fire.xsp;
				fire.y += fire.ysp;
				fire.c--;
				if (fire.c == 0) {
					removeFire(i);
				} else {
					int tx = getGridX(fire.x);
					int ty = getGridY(fire.y);
					if (fire.type == FIRE_STRAIGHT && setFlame(tx, ty, 1, false)) {
						removeFire(i);
					} else {
						// Branch heads, while more than one step is left, start straight heads
						// sideways into passable neighbours with two fewer steps, then burn their
						// own tile like a straight head.
						if (fire.type == FIRE_BRANCH) {
							if (fire.c > 1) {
								if (fire.xsp != 0) {
									if (isPassable(tx, ty + 1, -1)) {
										addFire(FIRE_STRAIGHT, fire.x, fire.y, 0, TILESIZE, (byte) (fire.c - 2));
									}
									if (isPassable(tx, ty - 1, -1)) {
										addFire(FIRE_STRAIGHT, fire.x, fire.y, 0, -TILESIZE, (byte) (fire.c - 2));
									}
								}
								if (fire.ysp != 0) {
									if (isPassable(tx + 1, ty, -1)) {
										addFire(FIRE_STRAIGHT, fire.x, fire.y, TILESIZE, 0, (byte) (fire.c - 2));
									}
									if (isPassable(tx - 1, ty, -1)) {
										addFire(FIRE_STRAIGHT, fire.x, fire.y, -TILESIZE, 0, (byte) (fire.c - 2));
									}
								}
							}
							if (setFlame(tx, ty, 1, false)) {
								removeFire(i);
							}
						} else if (fire.type == FIRE_POWER && setFlame(tx, ty, 1, true)) {
							removeFire(i);
						}
					}
				}
			}
		}
		
		g.setClip(0, TILESIZE, drawWidth, drawHeight + TILESIZE);
		// Enemies get the same screen offset as the player, and their returned count joins the
		// spawner count.
		numEnemies += (enemies.update(-startx + 8, TILESIZE + -starty + 8, drawWidth, drawHeight + TILESIZE, g));
		// The player is skipped when invinc % 3 is 2, so it flickers while invincible, and while
		// dying it blinks on even steps after step 8.
		if (player.invinc % 3 < 2 && (player.mode != Player.MODE_DYING || player.step <= 8 || player.step % 2 != 0)) {
			g.drawImage(player.getImage(), player.x - startx + 8, TILESIZE + player.y - starty + 8, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setClip(0, 0, drawWidth, TILESIZE + drawHeight);
		
		// Status bar: three icons with lives minus one, bomb capacity and flame range beside them,
		// the extra bomb slot with its count, points at the right and the enemy count.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, drawWidth, TILESIZE);
		g.setColor(200, 180, 160);
		g.drawImage(icons[0], 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(icons[1], 26, 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(icons[2], 50, 2, Graphics.TOP | Graphics.LEFT);
		if (player.extra != 0) {
			Image ie = floorIm;
			switch (player.extra) {
			case RINGBOMB:
			case POWERBOMB:
			case BRANCHBOMB:
			case HUGEBOMB:
			ie = bombIm;
			break;
			}
			
			g.drawImage(ie, 74, 0, Graphics.TOP | Graphics.LEFT);
			if (player.exCnt > 0) {
				g.drawString(Integer.toString(player.exCnt), 90, 12, Graphics.BASELINE | Graphics.LEFT);
			}
		}
		g.drawString(Integer.toString(player.lives - 1), 14, 12, Graphics.BASELINE | Graphics.LEFT);
		g.drawString(Integer.toString(player.bombs), 38, 12, Graphics.BASELINE | Graphics.LEFT);
		g.drawString(Integer.toString(player.flames), 62, 12, Graphics.BASELINE | Graphics.LEFT);
		
		g.drawString(Integer.toString(player.points), drawWidth - 2, 12, Graphics.BASELINE | Graphics.RIGHT);
		g.setColor(255, 80, 0);
		g.drawString(Integer.toString(numEnemies), 128, 12, Graphics.BASELINE | Graphics.LEFT);
		
		
		pAnim++;
		if (pAnim == 120) {
			pAnim = 0;
		}
		
		// Under the clean objective the level is clear once no enemy or spawner remains.
		if (levelObjective == OBJECTIVE_CLEAN && numEnemies == 0) {
			levelClear = true;
		}
	}
}
