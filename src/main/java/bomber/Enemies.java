/*
 * Holds a fixed pool of enemy slots and runs their behaviour each tick. Slots are reused: type
 * NONE marks a free slot, addEnemy fills the first free slot found from firstEmpty, and
 * removeEnemy frees it again. update damages, steers, moves and draws every occupied slot through
 * the shared playfield and player fields, which must be assigned before update or decode runs.
 * Enemies come in from "x,y,type" level strings through decode, and are saved or restored as
 * binary records through encodeAllEnemies and decodeAllEnemies.
 */
package bomber;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemies
 *
 * Implements a set of enemies
 */

public class Enemies {
	/**
	 * Enemy type codes, which double as indexes into enemySpeeds, enemyHits and enemyPoints. A
	 * PLAYER entry sets the player start instead of adding an enemy.
	 */
	public final static byte NONE   = 0;
	public final static byte GHOST  = 1;
	public final static byte BLOB   = 2;
	public final static byte TROLL  = 3;
    public final static byte BUG    = 4;
    public final static byte MAGE   = 5;
    public final static byte PLAYER = 6;
	public final static byte YETI   = 7;
	public final static byte BLUE_BUG  = 8;

	/**
	 * Faces run in the cycle down, left, up, right, so turn can rotate by adding an offset modulo
	 * 4. NO_FACE means no direction was found.
	 */
	public final static byte NO_FACE    = -1;
	public final static byte FACE_DOWN  = 0;
	public final static byte FACE_LEFT  = 1;
	public final static byte FACE_UP    = 2;
	public final static byte FACE_RIGHT = 3;


    /**
     * The state field takes MOVING, THINKING or DYING, and the mode field takes NORMAL, CASTING or
     * FROZEN. An enemy only moves while its mode is NORMAL.
     */
    public final static byte MOVING    = 0;
	public final static byte IMMOBILE  = 1;
	public final static byte THINKING  = 2;
	public final static byte DYING     = 3;
	public final static byte CASTING   = 4;
	public final static byte FROZEN    = 5;
	public final static byte NORMAL    = 6;

	public final static int STEPS[] = {
		0, 1, 2, 1, 0, 3, 4, 3
	};

	/**
	 * Indexed by type code. For example, TROLL (3) starts at speed 3, takes 3 hits and is worth 30
	 * points. Speed is the number of pixels moved per tick, capped by the remaining span.
	 */
	public final static byte enemySpeeds[] = {
		0, 4, 2, 3, 1, 2, 0, 3, 2
	};

	public final static byte enemyHits[] = {
		0, 1, 1, 3, 3, 1, 0, 3, 1
	};

	public final static int enemyPoints[] = {
		0, 7, 5, 30, 8, 20, 0, 20, 10
	};

    /**
     * One reusable slot. x and y are pixel coordinates and span is the pixel distance left in the
     * current move. step is an animation counter or timer depending on type, invinc counts down
     * ticks of immunity after a fire hit, and power is the mage's charge.
     */
    public class Enemy {
		/**
		 * Byte size of one record written by encodeAllData: eight bytes, four ints and one
		 * boolean, so 8 + 16 + 1 = 25.
		 */
		public final static int DATA_LENGTH = 25;
		byte type;
		int  x;
		int  y;
		byte face;
		byte state;
		byte speed;
		byte step;
		byte mode;
		byte hits;
		int  span;
		byte invinc;
		int  power;
		boolean immaterial;

		public Enemy() {
			type = NONE;
		}

        /**
         * Writes the fields in exactly the order decodeAllData reads them back, and returns false
         * if the stream throws.
         */
        public boolean encodeAllData(OutputStream ostream) {
			DataOutputStream dos = new DataOutputStream(ostream);
			try {
				dos.writeByte(type);
				dos.writeInt(x);
				dos.writeInt(y);
				dos.writeByte(face);
				dos.writeByte(state);
				dos.writeByte(speed);
				dos.writeByte(step);
				dos.writeByte(mode);
				dos.writeByte(hits);
				dos.writeInt(span);
				dos.writeByte(invinc);
				dos.writeInt(power);
				dos.writeBoolean(immaterial);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	int numEnemies;
	int activeEnemies;
	int firstEmpty;
	private Enemy[] enemies;

	public Playfield playfield;
	public Player   player;

	Image ghostIm, ghostDIm;
	Image blobIm, blobDIm;
	Image trollDIm;
	Image bugIm, bugbIm, yetiDIm;
	Image trollIm, mageIm, yetiIm;


	public int decodeAllData(InputStream istream) {
		// Decodes one enemy's data and adds it, returns its index
		// -1 means error
		DataInputStream dis = new DataInputStream(istream);
	    try {
			byte _type   = dis.readByte();
			int  _x      = dis.readInt();
			int  _y      = dis.readInt();
			byte _face   = dis.readByte();
			byte _state  = dis.readByte();
			byte _speed  = dis.readByte();
			byte _step   = dis.readByte();
			byte _mode   = dis.readByte();
			byte _hits   = dis.readByte();
			int  _span   = dis.readInt();
			byte _invinc = dis.readByte();
			int  _power  = dis.readInt();
            boolean _immaterial = dis.readBoolean();
            // The record lands in the first free slot, not necessarily its saved index. addEnemy
            // returns -1 when the pool is full, which decodeAllEnemies treats like a read error.
            return addEnemy(_type,_x,_y,_face,_state,_speed,_step,_mode,_hits,_span,_invinc,_power,_immaterial);
		} catch (IOException e) {
			return -1;
		}
	}

    public boolean encodeAllEnemies(OutputStream ostream) {
		// Writes all enemies to the stream
		DataOutputStream dos = new DataOutputStream(ostream);
		try {
			// Only active enemies are written, so the count must match them
			int count = 0;
			for (int i = 0; i < numEnemies; i++) {
				if (enemies[i].type != NONE) count++;
			}
			// The count comes before the records so decodeAllEnemies knows how many to read.
			dos.writeInt(count);
			for (int i = 0; i < numEnemies; i++) {
				if (enemies[i].type != NONE) {
					if (!enemies[i].encodeAllData(ostream)) return false;
				}
			}
			return true;
		} catch (IOException ioe) {
            return false;
        }
	}

    public boolean decodeAllEnemies(InputStream istream) {
		// Decodes all enemies and their data and sets up their internal indices
	    try {
			// Clears the pool first, so restored enemies fill slots from index 0.
			reset();
			DataInputStream dis = new DataInputStream(istream);
			int _numEnemies = dis.readInt();
			for (int i = 0; i < _numEnemies; i++) {
				int res = decodeAllData(istream);
				if (res == -1) {
					return false;
				}
			}
			return true;
	    } catch (IOException e) {
			return false;
		}
	}

	/**
	 * Allocates every Enemy object once; later adds and removals only change their fields. Images
	 * are loaded here, and any missing image is left null.
	 */
	public Enemies(int maxEnemies) {
		numEnemies = maxEnemies;
		enemies = new Enemy[numEnemies];
		for(int i = 0; i < numEnemies; i++) enemies[i] = new Enemy();
		reset();

		blobIm   = Bomber.getImage("set1/blob0");
		ghostIm  = Bomber.getImage("set1/ghost0");
		bugIm    = Bomber.getImage("set1/bug0");
		bugbIm   = Bomber.getImage("set1/bugb0");
		mageIm   = Bomber.getImage("set1/mage00");
		trollIm  = Bomber.getImage("set1/troll00");
        yetiIm   = Bomber.getImage("set1/yeti00");
		yetiDIm  = Bomber.getImage("set1/yetiD0");


	}

	/**
	 * Frees every slot by setting its type to NONE and restarts the free-slot search at 0. The
	 * Enemy objects themselves are kept.
	 */
	public void reset() {
		for (int i = 0; i < numEnemies; i++) {
			enemies[i].type = NONE;
		}
		activeEnemies = 0;
		firstEmpty = 0;
	}

	/**
	 * Steps back one place in the facing cycle with wrap-around, so FACE_DOWN (0) becomes
	 * FACE_RIGHT (3). faceRight steps forward instead, wrapping FACE_RIGHT to FACE_DOWN.
	 */
	private byte faceLeft(byte face) {
		if (face == FACE_DOWN) return FACE_RIGHT;
		else return (byte)(face - 1);
	}

	private byte faceRight(byte face) {
		if (face == FACE_RIGHT) return FACE_DOWN;
		else return (byte)(face + 1);
	}

	/**
	 * Level-loading form. It converts grid coordinates to pixels by TILESIZE and takes speed and
	 * hits from the per-type tables. It starts the enemy with step 0, mode NORMAL, and no span,
	 * immunity or power.
	 */
	public int addEnemy(byte type, int gridx, int gridy, byte face, byte state, int relspeed) {
			return addEnemy(type, Playfield.TILESIZE*gridx, Playfield.TILESIZE*gridy,
			                face, state, enemySpeeds[type],
			                (byte)0, NORMAL, enemyHits[type],
			                0, (byte)0, 0, false);
    }


	public int addEnemy(byte type, int x, int y,
		                byte face, byte state, byte speed,
		                byte step, byte mode, byte hits, int span, byte invinc, int power,
		                boolean immaterial) {
		int index = -1;
		// First, find an empty slot
		int i;
	    // Scans from firstEmpty and skips occupied slots. firstEmpty is then set to the slot just
	    // filled, so the next scan starts there and steps past it.
	    for(i = firstEmpty; (i < numEnemies) && (enemies[i].type != NONE) ; i++);

	    // The pool is full, so nothing is changed and -1 is returned.
	    if (i == numEnemies) {
			// no empty slot -> return
			index = -1;
		} else {
			// Initialize the enemy
			enemies[i].type = type;
			enemies[i].x = x;
			enemies[i].y = y;
			enemies[i].face = face;
			enemies[i].state = state;
			enemies[i].speed = speed;
			enemies[i].step  = step;
			enemies[i].mode  = mode;
			enemies[i].hits  = hits;
			enemies[i].span  = span;
			enemies[i].invinc  = invinc;
			enemies[i].power = power;
			enemies[i].immaterial = immaterial;
			firstEmpty = i;
			index = i;
		}
		return index;
	}

	/**
	 * Moves firstEmpty down when a lower slot is freed, keeping it at or below every free slot.
	 */
	private void removeEnemy(int index) {
		enemies[index].type = NONE;
		if (firstEmpty > index) firstEmpty = index;
	}

	/**
	 * Parses one level entry "x,y,type" in grid units. For example, "3,5,1" adds a GHOST at grid
	 * (3,5), facing down and THINKING. A PLAYER entry instead sets the player start in pixels. A
	 * malformed entry prints the exception and calls Bomber.quitApp.
	 */
	public void decode(String encoded) {
		int  x = 0, y = 0;
		byte type = 0;
		try {
			int i = encoded.indexOf(',');
			int j = encoded.indexOf(',', i+1);
			x    = Integer.parseInt(encoded.substring(0, i));
			y    = Integer.parseInt(encoded.substring(i+1, j));
			type = (byte)Integer.parseInt(encoded.substring(j+1));
		} catch (Exception e) {
			e.printStackTrace();
			Bomber.quitApp();
		}

		if (type == PLAYER) {
			player.startX = x * Playfield.TILESIZE;
			player.startY = y * Playfield.TILESIZE;
		} else {
			// The enemy gets its type, grid-position, face and state from decode()
			addEnemy(type, x, y, FACE_DOWN, THINKING, 0);
		}
	}

	/**
	 * Runs one tick for every occupied slot: fire and player contact, type-specific AI, movement,
	 * then drawing at the screen offset (xOff, yOff). It returns how many slots were occupied
	 * during the tick, including enemies removed in it.
	 */
	public int update(int xOff, int yOff, int width, int height, Graphics graphics) {
	    int active = 0;
	    // Grid position and in-tile offset are both measured at x+8, y+8, so an enemy belongs to
	    // the tile holding that point.
	    int midX = 8, midY = 8;
	    // Move all enemies

        for (int i = 0; i < numEnemies; i++) {
		// Construct drawing parameters of the enemy
	    if (enemies[i].type != NONE) {
			    active++;
				Image enemyImage = ghostIm;
				Enemy enemy = enemies[i];
				// What are our gridcoordinates?
				int gridX = playfield.getGridX(enemy.x + midX);
				int gridY = playfield.getGridY(enemy.y + midY);
				// What are the coordinates inside the grid?
				int fieldX = (enemy.x + midX) % Playfield.TILESIZE;
				int fieldY = (enemy.y + midY) % Playfield.TILESIZE;
				// Immunity counts down every tick. The 15-tick grant after a hit stops the same
				// fire from hurting again on the following ticks.
				if (enemy.invinc > 0) enemy.invinc--;
				// A player on the enemy's tile is killed unless already dying or dead. Fire on
				// that tile can damage the enemy.
				if (enemy.state != DYING) {
				    // Check interaction with player
					if ((gridX == player.fx) && (gridY == player.fy) &&
						(player.mode != Player.MODE_DYING) && (player.mode != Player.MODE_DEAD)) player.kill();
					// Check interaction with fire
					if (playfield.passThrough(gridX, gridY, false) == Playfield.EFF_BURN) {
						// Only an enemy with no immunity is hurt. Most types lose one hit. A yeti
						// instead freezes for 70 ticks on its first burn and dies only when burned
						// again while frozen, so its hit count never drops.
						if (enemy.invinc == 0) {
						    if (enemy.type != YETI) {
								enemy.hits--; // ouchy :)
						    } else {
								if (enemy.mode == FROZEN) {
								    // Kill the Yeti!
								    enemy.state = DYING;
								    enemy.mode  = NORMAL;
								    player.givePoints(enemyPoints[enemy.type]);
								    enemy.span  = 1;
							    } else {
								    enemy.mode  = FROZEN;
								    enemy.step  = 70;
	                            }
						    }
	                        enemy.invinc = 15;
							// At zero hits the enemy is marked DYING and its points are awarded;
							// it is freed later in this same tick.
							if (enemy.hits == 0) {
								enemy.state = DYING;
								player.givePoints(enemyPoints[enemy.type]);
								enemy.span  = 0;
	                        }
	                    }
                    }
				}
				// first, process the AI
				// ghostAI
				if (enemy.type == GHOST) {
					// The ghost's step cycles 0..7 every tick, even while it stands still.
					enemy.step++;
                    if (enemy.step == 8) enemy.step = 0;
                    // A thinking ghost keeps its face while the next tile is free. Otherwise it
                    // only turns and tries again next tick.
                    if (enemy.state == THINKING) {
						if (canMove(gridX, gridY, enemy.face, i)) {
							enemy.state = MOVING;
							enemy.span  = Playfield.TILESIZE;
						} else {
							// change the face
							enemy.face = getRandomStrollDirection(gridX, gridY, enemy.face, true);
                        }
					}
					enemyImage = ghostIm;
                }
				// trollAI
				if (enemy.type == TROLL) {
					if (enemy.state == THINKING) {
						// Trolls speed up as they are damaged: 3 hits left gives speed 3, and 1
						// hit left gives 5.
						enemy.speed = (byte)(6 - enemy.hits);
						byte face = getRandomStrollDirection(gridX, gridY, enemy.face, true);
						if (face != NO_FACE) {
							enemy.face  = face;
							enemy.state = MOVING;
							enemy.span  = Playfield.TILESIZE;
						}
						// If the player is in a straight, clear line, the troll faces them and
						// runs at speed 5 for the whole distance; 4 tiles away gives span
						// 4*TILESIZE. This overrides the stroll choice made just above.
						face = canISeeThePlayer(gridX, gridY);
						if (face != NO_FACE) {
							enemy.speed = 5;
							enemy.face  = face;
							enemy.span  = (face == FACE_DOWN || face == FACE_UP) ? Math.abs(player.fy - gridY) : Math.abs(player.fx - gridX);
							enemy.span *= Playfield.TILESIZE;
						}
                    }
                    // Walking animation: step cycles 0..7 while moving and rests at 0 otherwise.
                    if (enemy.state != MOVING) {
						enemy.step = 0;
	                } else {
						enemy.step++;
						if (enemy.step == 8) enemy.step = 0;
					}
					enemyImage = trollIm;
                }
                // bugAI
				if (enemy.type == BUG || enemy.type == BLUE_BUG) {
	                if (enemy.state == THINKING) {
						byte face = getRandomStrollDirection(gridX, gridY, enemy.face, true);
						if (face != NO_FACE) {
							enemy.face  = face;
							enemy.state = MOVING;
							enemy.span  = Playfield.TILESIZE;
						}
                    }
					enemyImage = (enemy.type == BUG) ? bugIm : bugbIm;
                }
                // yetiAI
                if (enemy.type == YETI) {
					// A frozen yeti counts step down from 70 and unfreezes at 0. Once step is
					// below 15, even values show the normal image, so the sprite flickers before
					// thawing.
					if (enemy.mode == FROZEN) {
						System.out.println(enemy.step);
	                    enemy.step--;
						if (enemy.step == 0) {
	                        enemy.mode = NORMAL;
	                    }
	                    enemyImage = (enemy.step < 15 && enemy.step % 2 == 0) ? yetiIm : yetiDIm;
	                } else {
	                    if (enemy.state == THINKING) {
							// Follows the direction stored in playfield.trace for its tile when
							// that way is open. With no trace it strolls randomly, and with a
							// blocked trace it stays THINKING this tick.
							byte face = playfield.trace[gridY][gridX];
							if (face == NO_FACE) {
								face = getRandomStrollDirection(gridX, gridY, enemy.face, true);
							} else if (!canMove(gridX, gridY, face, i)) {
								face = NO_FACE;
							}
							if (face != NO_FACE) {
								enemy.face  = face;
								enemy.state = MOVING;
								enemy.span  = Playfield.TILESIZE;
	                        }
	                    }
						if (enemy.state != MOVING) {
							enemy.step = 0;
						} else {
							enemy.step++;
	                        // The yeti's walking step cycles 0..15.
	                        if (enemy.step == 16) enemy.step = 0;
						}
					    enemyImage = yetiIm;
					}
                }
                // mageAI
				if (enemy.type == MAGE) {
	                // Power recharges by one per tick up to 30. Casting starts only at full power,
	                // while facing the player along a clear line, and never while dying or already
	                // casting.
	                if (enemy.power < 30) enemy.power++;
	                // Check if we can see the player
	                if ((enemy.state != DYING) && (enemy.face == canISeeThePlayer(gridX, gridY)) && (enemy.mode != CASTING) && (enemy.power == 30)) {
	                    enemy.mode = CASTING;
						// Casting lasts 15 ticks: the fire is placed when step reaches 10, five
						// ticks in, and mode returns to NORMAL at 0. The mage does not walk
						// meanwhile, because movement requires mode NORMAL.
						enemy.step = 15;
                    }
	                if (enemy.mode == CASTING) {
						enemy.step--;
						if (enemy.step == 10) {
						    // Insert fire here
		                    int dfx = (enemy.face == FACE_LEFT) ? -1 : (enemy.face == FACE_RIGHT) ? 1 : 0;
				            int dfy = (enemy.face == FACE_UP)   ? -1 : (enemy.face == FACE_DOWN)  ? 1 : 0;
				            // The fire starts on the mage's own tile in pixels and steps one tile
				            // per unit in the facing direction. Emptying power means the next cast
				            // needs 30 more ticks.
				            playfield.addFire(Playfield.FIRE_STRAIGHT, gridX * Playfield.TILESIZE, gridY * Playfield.TILESIZE, dfx * Playfield.TILESIZE, dfy * Playfield.TILESIZE, (byte)4);
	                        enemy.power = 0;
		                } else if (enemy.step == 0) {
							enemy.mode = NORMAL;
						}
						enemyImage = mageIm;
	                } else {
						enemyImage = mageIm;
						if (enemy.state == THINKING) {
						    byte face = getRandomStrollDirection(gridX, gridY, enemy.face, true);
	                        if (face != NO_FACE) {
		                        enemy.face  = face;
		                        enemy.state = MOVING;
		                        enemy.span  = Playfield.TILESIZE;
	                        }
						}
						if (enemy.state != MOVING) {
							enemy.step = 0;
						} else {
							enemy.step++;
		                        if (enemy.step == 8) enemy.step = 0;
						}
                    }
                }
                // blobAI
                if (enemy.type == BLOB) {
                    enemy.step++;
                    if (enemy.step == 8) enemy.step = 0;
                    // Blob speed is re-rolled every tick as 1 plus a random value modulo 3.
                    enemy.speed = (byte)(1 + RandomNumbers.next() % 3);
                    if (enemy.state == THINKING) {
						// Blobs chase the player, trying the axis with the larger distance first,
						// or x on a tie. For example, dfx 2 and dfy -5 try FACE_UP, then
						// FACE_RIGHT. If both are blocked, or both distances are zero, the blob
						// stays THINKING.
						int dfx = player.fx - gridX;
						int dfy = player.fy - gridY;
						int xface = dfx == 0 ? NO_FACE : (dfx > 0) ? FACE_RIGHT : FACE_LEFT;
						int yface = dfy == 0 ? NO_FACE : (dfy > 0) ? FACE_DOWN  : FACE_UP;
						int tmpface = xface;
						if (Math.abs(dfx) < Math.abs(dfy)) {
							// preference to y-direction
							xface = yface;
							yface = tmpface;
                        }
                        // first choice tried
                        if (canMove(gridX, gridY, xface, i)) {
	                        enemy.state = MOVING;
	                        enemy.face  = (byte)xface;
	                        enemy.span  = Playfield.TILESIZE;
	                    } else if (canMove(gridX, gridY, yface, i)) {
			                // second choice
	                        enemy.state = MOVING;
	                        enemy.face  = (byte)yface;
	                        enemy.span  = Playfield.TILESIZE;
			            }
			        }

					enemyImage = blobIm;
				}
				// Dying enemies are freed in the tick they die and are neither moved nor drawn.
				if (enemy.state == DYING) {
					removeEnemy(i);
				} else {
				    // Moves by at most the remaining span, so a step never overshoots the target.
				    // Reaching zero span returns the enemy to THINKING.
				    if ((enemy.state == MOVING) && (enemy.mode == NORMAL)) {
						// move enemy
						int span = Math.min(enemy.speed, enemy.span);
						switch(enemy.face) {
							case FACE_DOWN :
								// Probes the tile just past the leading edge. If it is blocked,
								// the enemy reverses and its span becomes the distance back to
								// in-tile offset 8; for example, fieldY 12 gives span 4.
								if (!playfield.isPassable(playfield.getGridX(enemy.x + 8), playfield.getGridY(enemy.y + Playfield.TILESIZE), i)) {
									enemy.face  = FACE_UP;
				                    enemy.span  = (fieldY > 8) ? fieldY - 8 : fieldY + 8;
								} else {
						            enemy.y += span;
		                            enemy.span -= span;
		                            if (enemy.span <= 0)
			                            enemy.state = THINKING;
	                            }
				                break;
							case FACE_UP :
				                if (!playfield.isPassable(playfield.getGridX(enemy.x + 8), playfield.getGridY(enemy.y - 1), i)) {
									enemy.face = FACE_DOWN;
									// Reversing from an upward move works the same way: fieldY 5
									// gives a span of 3 downward, back to offset 8.
									enemy.span = (fieldY < 8) ? 8 - fieldY : 24 - fieldY;
								} else {
	                                enemy.y -= span;
                                    enemy.span -= span;
			                        if (enemy.span <= 0)
				                        enemy.state = THINKING;
                                }
	                            break;
							case FACE_LEFT :
								if (!playfield.isPassable(playfield.getGridX(enemy.x - 1), playfield.getGridY(enemy.y + 8), i)) {
									enemy.face = FACE_RIGHT;
				                    enemy.span = (fieldX < 8) ? 8 - fieldX : 24 - fieldX;
								} else {
			                        enemy.x -= span;
				                    enemy.span -= span;
			                        if (enemy.span <= 0)
				                        enemy.state = THINKING;
			                    }
			                    break;
							case FACE_RIGHT :
				                if (!playfield.isPassable(playfield.getGridX(enemy.x + Playfield.TILESIZE), playfield.getGridY(enemy.y + 8), i)) {
									enemy.face = FACE_LEFT;
									enemy.span = (fieldX > 8) ? fieldX - 8 : fieldX + 8;
								} else {
	                                enemy.x += span;
                                    enemy.span -= span;
			                        if (enemy.span <= 0)
				                        enemy.state = THINKING;
			                    }
			                    break;
	                    }
	                }
	                // Marks the tile the blob's centre was on at the start of the tick. canMove
	                // rejects tiles for which playfield.isOccupied is true.
	                if (enemy.type == BLOB) {
						// blobs occupy the square they are on
						playfield.occupy(gridX, gridY);
	                }

					int screenX = enemy.x + xOff;
					int screenY = enemy.y + yOff;

	                // An enemy is drawn only when it lies within 8 pixels beyond the visible area.
	                // While immune, it is drawn on even invinc values only, so it blinks after a
	                // hit.
	                if ((screenX > -8) && (screenX < width  + 8) &&
		                (screenY > -8) && (screenY < height + 8)) {
						// Draw enemy
						if ((enemy.invinc % 2 == 0) || (enemy.state == DYING)) // - if enemy is actually visible
							graphics.drawImage(enemyImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
	                }
		    }
		    }
		}
	return active;
	}

	// For all enemies

	byte getRandomStrollDirection(int gridx, int gridy, byte face, boolean smart) {
		// Tries the current face first, then a randomly chosen side, then the other side, and
		// finally reversing. It returns NO_FACE only when all four neighbours are blocked. If the
		// current face is open and smart is set, it still turns to an open side whenever
		// RandomNumbers.next() % 4 is 0 for that side.
		boolean move[] = new boolean[4];
		int randomDir = (RandomNumbers.next() % 2 == 0) ? 1 : -1;
		move[0] = canMove(gridx, gridy, face, -1);
		move[1] = canMove(gridx, gridy, turn(face,  randomDir), -1);
		move[2] = canMove(gridx, gridy, turn(face, -randomDir), -1);
		move[3] = canMove(gridx, gridy, turn(face,  2), -1);
		if (!move[0]) {
			if (!move[1]) {
				if (!move[2]) {
					if (!move[3]) return NO_FACE;
					else return turn(face, 2);
	            } else return turn(face, -randomDir);
            } else return turn(face, randomDir);
        }
		// First choice is the same direction
        if (smart) {
	        if ( (move[1]) && (RandomNumbers.next() % 4 == 0))
		        face = turn(face,  randomDir);
	        else if ( (move[2]) && (RandomNumbers.next() % 4 == 0))
		        face = turn(face, -randomDir);
	    }
		return face;
	}

	/**
	 * Rotates through the facing cycle with wrap-around. For example, turn(FACE_DOWN, -1) gives
	 * FACE_RIGHT, and turn(FACE_RIGHT, 2) gives FACE_LEFT.
	 */
	byte turn(byte face, int direction) {
		byte newface = (byte)(face + direction);
		if (newface > 3) newface -= 4;
		if (newface < 0) newface += 4;
		return newface;
	}

	byte getRandomSafeDirection(int gridx, int gridy, int index) {
		return NO_FACE;
	}

	/**
	 * Checks the starting tile and the next six tiles in the facing direction for a bomb, seven
	 * tiles in all, without stopping at walls.
	 */
	boolean bombAhead(int gridx, int gridy, byte face) {
		int dfx = (face == FACE_LEFT) ? -1 : (face == FACE_RIGHT) ? 1 : 0;
		int dfy = (face == FACE_UP)   ? -1 : (face == FACE_DOWN)  ? 1 : 0;

		for(int i = 0; i < 7; i++) {
			if (playfield.isBomb(gridx, gridy)) {
				return true;
			}
			gridx += dfx;
			gridy += dfy;
	    }
		return false;
	}

	/**
	 * Returns the face pointing from the enemy toward the player when they share a row or column
	 * and every tile between them, both ends included, is passable. Otherwise it returns NO_FACE,
	 * which also covers a dead player or one on the enemy's own tile. For example, an enemy at row
	 * 5 and a player at row 2 in the same column scans rows 2..5 and returns FACE_UP.
	 */
	byte canISeeThePlayer(int gridx, int gridy) {
		if (player.mode == Player.MODE_DEAD) return NO_FACE;
		if (player.fx == gridx) { // same column
			if (player.fy == gridy) {
				return NO_FACE;
			}
			int startY = player.fy;
			int endY   = gridy;
			byte face  = FACE_UP;
			if (player.fy > gridy) {
				startY = gridy;
				endY   = player.fy;
				face   = FACE_DOWN;
			}
			for(int y = startY; y <= endY; y++)
				if (!playfield.isPassable(gridx, y, -1))
					return NO_FACE;
			return face;
		} else if (player.fy == gridy) { // same row
			int startX = player.fx;
			int endX   = gridx;
			byte face  = FACE_LEFT;
			if (player.fx > gridx) {
				startX = gridx;
				endX   = player.fx;
				face   = FACE_RIGHT;
			}
			for(int x = startX; x <= endX; x++)
				if (!playfield.isPassable(x, gridy, -1))
					return NO_FACE;
			return face;
		} else {
			return NO_FACE;
		}
	}

	/**
	 * True when dir is a real face and the neighbouring tile that way is passable for this slot
	 * and not occupied.
	 */
	boolean canMove(int gridx, int gridy, int dir, int index) {
		if (dir == NO_FACE) return false;
		int dfx = (dir == FACE_LEFT) ? -1 : (dir == FACE_RIGHT) ? 1 : 0;
		int dfy = (dir == FACE_UP)   ? -1 : (dir == FACE_DOWN)  ? 1 : 0;
		return (playfield.isPassable(gridx + dfx, gridy + dfy, index) && (!playfield.isOccupied(gridx + dfx, gridy + dfy)));
	}

}
