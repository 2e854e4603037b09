/*
 * Holds one player's state: pixel position, current and previous grid cell, stats, mode, and the
 * input flags that another part of the program sets. The game calls update once per tick; it
 * either runs the dying countdown, or applies the effect of the cell under the player, moves,
 * drops bombs and marks the trace grid. The playfield field must be assigned before reset or
 * resetPos, because both call playfield.getGridX. encode and decode save and restore the numeric
 * state in one fixed order; the input flags, image and playfield are not included.
 */
package bomber;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class Player {
	Sound deathSound = new Sound(600, 80L);
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_UP = 2;
    public static final byte FACE_RIGHT = 3;
    /**
     * Eight entries, matching step, which wraps from 8 back to 0 in update while the player moves.
     */
    public static final int STEPS[] = {
        0, 1, 2, 1, 0, 3, 4, 3
    };
    public static final int NONE = 0;
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_DYING = 1;
    public static final byte MODE_DEAD = 2;
    GameScreen gameScreen;
    /**
     * Pixel position; update uses x + 8, y + 8 to pick the grid cell, and treats 8 pixels into a
     * 16-pixel cell as the cell centre.
     */
    int x;
    int y;
    int fx;
    int fy;
    int face;
    int step;
    int startX;
    int startY;
    /**
     * The cell at the end of the previous update, used to write a trace mark into the cell being
     * left.
     */
    int lastFX;
    int lastFY;
    int lives;
    int bombs;
    int flames;
    int speed;
    int points;
    int bonus;
    /**
     * Ticks of protection left; kill does nothing while this is above zero, and update lowers it
     * by one each tick.
     */
    int invinc;
    byte mode;
    /**
     * A picked-up special bomb is stored as its pass-through effect plus 100, with exCnt holding
     * its remaining charges.
     */
    byte extra;
    byte exCnt;
    boolean moveUp;
    boolean moveDown;
    boolean moveLeft;
    boolean moveRight;
    boolean fire;
    boolean fireExtra;
    boolean powerUp;
    /**
     * One-shot requests: any handled direction clears all four, and each fire request is cleared
     * after it is handled, while the plain flags above stay set.
     */
    boolean moveUpOnce;
    boolean moveDownOnce;
    boolean moveLeftOnce;
    boolean moveRightOnce;
    boolean fireOnce;
    boolean fireExtraOnce;
    public Playfield playfield;
    Image image;


    /**
     * Writes 17 ints then 3 bytes (71 bytes) in the same order that decode reads them; any change
     * here must be mirrored there.
     */
    public boolean encode(OutputStream ostream) {
        try {
            DataOutputStream dos = new DataOutputStream(ostream);
            dos.writeInt(x);
            dos.writeInt(y);
            dos.writeInt(fx);
            dos.writeInt(fy);
            dos.writeInt(face);
            dos.writeInt(step);
            dos.writeInt(startX);
            dos.writeInt(startY);
            dos.writeInt(lastFX);
            dos.writeInt(lastFY);
            dos.writeInt(lives);
            dos.writeInt(bombs);
            dos.writeInt(flames);
            dos.writeInt(speed);
            dos.writeInt(points);
            dos.writeInt(bonus);
            dos.writeInt(invinc);
            dos.writeByte(mode);
            dos.writeByte(extra);
            dos.writeByte(exCnt);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fields read before an IOException keep their new values, so a false result can leave the
     * player partly overwritten.
     */
    public boolean decode(InputStream istream) {
        try {
            DataInputStream dis = new DataInputStream(istream);
            x = dis.readInt();
            y = dis.readInt();
            fx = dis.readInt();
            fy = dis.readInt();
            face = dis.readInt();
            step = dis.readInt();
            startX = dis.readInt();
            startY = dis.readInt();
            lastFX = dis.readInt();
            lastFY = dis.readInt();
            lives = dis.readInt();
            bombs = dis.readInt();
            flames = dis.readInt();
            speed = dis.readInt();
            points = dis.readInt();
            bonus = dis.readInt();
            invinc = dis.readInt();
            mode = dis.readByte();
            extra = dis.readByte();
            exCnt = dis.readByte();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Player(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        image = Bomber.getImage("player00");
    }

    public Image getImage() {
        return image;
    }

    public void givePoints(int pnt) {
        // Always restarts bonus at 20, whatever the size of the award.
        bonus = 20;
        points += pnt;
    }

    /**
     * Sets the values for a new game: three lives, three bombs, two flames, and five branch-bomb
     * charges.
     */
    public void reset() {
        startX = 0;
        startY = 0;
        lives = 3;
        bombs = 3;
        flames = 2;
        speed = 6;
        extra = Playfield.BRANCHBOMB;
        exCnt = 5;
        points = 0;
        resetPos();
    }

    /**
     * Moves the player back to the start and clears every input flag, so a key held at the moment
     * of death is not carried over to the respawn.
     */
    public void resetPos() {
        x = startX;
        y = startY;
        fx = lastFX = playfield.getGridX(x);
        fy = lastFY = playfield.getGridY(y);
        face = FACE_DOWN;
        step = 0;
        speed = 6;
        mode = MODE_NORMAL;
        powerUp = false;
        fireExtra = false;
        fire = false;
        moveRight = false;
        moveLeft = false;
        moveDown = false;
        moveUp = false;
        fireExtraOnce = false;
        fireOnce = false;
        moveRightOnce = false;
        moveLeftOnce = false;
        moveDownOnce = false;
        moveUpOnce = false;
    }

    /**
     * Only starts the dying sequence; update then counts step up to 28 before a life is taken.
     */
    public void kill() {
        if (invinc > 0) {
            return;
        } else {
        	deathSound.play(1);
            mode = MODE_DYING;
            step = 0;
            return;
        }
    }

    /**
     * Each tick, at most one direction is handled, in the order down, up, right, left, because
     * each later branch requires that nothing has moved yet.
     */
    public void update() {
    	int px;
        int py;
        boolean moved = false;
        // Once dead, every later call shows the game-over screen again with the final points.
        if (mode == MODE_DEAD) {
            gameScreen.showGameOver(points);
            return;
        }
        if (mode == MODE_DYING) {
            step++;
            // After 28 ticks: with lives left, the extra bomb is lost, the trace at the cell of
            // death is cleared, and 40 ticks of protection begin; otherwise the game is over.
            if (step == 28) {
                lives--;
                if (lives > 0) {
                    extra = 0;
                    exCnt = 0;
                    playfield.trace[fy][fx] = -1;
                    resetPos();
                    invinc = 40;
                } else {
                    mode = MODE_DEAD;
                    GameScreen.instance.mode = GameScreen.MODE_GAMEOVER;
                }
            }
            return;
        }
        if (invinc > 0) {
            invinc--;
        }
        fx = playfield.getGridX(x + 8);
        fy = playfield.getGridY(y + 8);
        // Offset of the centre point inside its 16-pixel cell; 8 means centred on that axis.
        px = (x + 8) % 16;
        py = (y + 8) % 16;
        byte effect = playfield.passThrough(fx, fy, true);
        // At most one effect applies per tick; flame and bomb counts stop at 7, and a capped
        // pickup is not passed to the later branches.
        if (effect == Playfield.POWER_FLAME && flames < 7) {
            flames++;
        } else if (effect == Playfield.POWER_BOMB && bombs < 7) {
            bombs++;
        } else if (effect == Playfield.EFF_EXIT) {
            GameScreen.instance.levelClear();
        } else if (effect == Playfield.EFF_BURN) {
            kill();
        } else if (effect == Playfield.GOLD) {
            givePoints(50);
        } else if (effect >= Playfield.POWER_RINGBOMB && effect <= Playfield.POWER_HUGEBOMB) {
            // Picking up the same special again adds 5 charges; a different one replaces the old
            // one with 5 charges.
            if (extra == effect + 100) {
                exCnt += 5;
            } else {
                exCnt = 5;
                extra = (byte)(effect + 100);
            }
        }
        // This flag adds one bomb and one flame without the cap of 7 used for pickups.
        if (powerUp) {
            bombs++;
            flames++;
            powerUp = false;
        }
        if (moveDown || moveDownOnce) {
            face = FACE_DOWN;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            // Before the centre, the player moves only as far as the centre. Example: py = 3,
            // speed 6 gives y += min(6, 5) = 5, so the player stops at the centre.
            if (px == 8 && py < 8) {
                y += Math.min(speed, 8 - py);
                moved = true;
            } else if (playfield.isPassable(fx, fy + 1, -2)) {
                // When the next cell is open but the player is off-centre across the path, the
                // player first slides toward the centre. Example: px = 11 gives x -= min(6, 3) =
                // 3.
                if (px == 8) {
                    y += speed;
                } else if (px > 8) {
                    x -= Math.min(speed, px - 8);
                } else {
                    x += Math.min(speed, 8 - px);
                }
                moved = true;
            }
        }
        if ((moveUp || moveUpOnce) && !moved) {
            face = FACE_UP;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (px == 8 && py > 8) {
                y -= Math.min(speed, py - 8);
                moved = true;
            } else if (playfield.isPassable(fx, fy - 1, -2)) {
                if (px == 8) {
                    y -= speed;
                } else if (px > 8) {
                    x -= Math.min(speed, px - 8);
                } else {
                    x += Math.min(speed, 8 - px);
                }
                moved = true;
            }
        }
        if ((moveRight || moveRightOnce) && !moved) {
            face = FACE_RIGHT;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            // Horizontal moves repeat the vertical rule with the axes swapped: reach the centre
            // first, then enter the next cell only if it is passable.
            if (py == 8 && px < 8) {
                x += Math.min(speed, 8 - px);
                moved = true;
            } else if (playfield.isPassable(fx + 1, fy, -2)) {
                if (py == 8) {
                    x += speed;
                } else if (py > 8) {
                    y -= Math.min(speed, py - 8);
                } else {
                    y += Math.min(speed, 8 - py);
                }
                moved = true;
            }
        }
        if ((moveLeft || moveLeftOnce) && !moved) {
            face = FACE_LEFT;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (py == 8 && px > 8) {
                x -= Math.min(speed, px - 8);
                moved = true;
            } else if (playfield.isPassable(fx - 1, fy, -2)) {
                if (py == 8) {
                    x -= speed;
                } else if (py > 8) {
                    y -= Math.min(speed, py - 8);
                } else {
                    y += Math.min(speed, 8 - py);
                }
                moved = true;
            }
        }
        if (moved) {
            step++;
            if (step == 8) {
                step = 0;
            }
        }
        if (fire || fireOnce) {
            // Held fire tries to place a bomb every tick; only fireOnce is cleared here.
            playfield.setBomb(Playfield.BOMB, fx, fy, 32);
            fireOnce = false;
        }
        if (fireExtra || fireExtraOnce) {
            if (extra == Playfield.POWERBOMB || extra == Playfield.RINGBOMB || extra == Playfield.BRANCHBOMB || extra == Playfield.HUGEBOMB) {
                // A charge is used only when setBomb reports success; when the charges reach zero,
                // the special is dropped.
                if (playfield.setBomb(extra, fx, fy, 32)) {
                    exCnt--;
                }
                if (exCnt == 0) {
                    extra = 0;
                }
            }
            fireExtraOnce = false;
        }
        // The cell is computed again after movement, so that a cell change can be marked in the
        // trace.
        fx = playfield.getGridX(x + 8);
        fy = playfield.getGridY(y + 8);
        if (fx != lastFX) {
            // The cell being left gets the direction of travel; if both axes changed, the vertical
            // mark below overwrites this one.
            playfield.trace[lastFY][lastFX] = lastFX >= fx ? FACE_LEFT : FACE_RIGHT;
        }
        if (fy != lastFY) {
            playfield.trace[lastFY][lastFX] = lastFY >= fy ? FACE_UP : FACE_DOWN;
        }
        lastFX = fx;
        lastFY = fy;
    }
}
