package bomber;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class Player {
	Sound sound2 = new Sound(600, 80L);
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_UP = 2;
    public static final byte FACE_RIGHT = 3;
    public static final int STEPS[] = {
        0, 1, 2, 1, 0, 3, 4, 3
    };
    public static final int NONE = 0;
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_DYING = 1;
    public static final byte MODE_DEAD = 2;
    GameScreen gameScreen;
    int x;
    int y;
    int fx;
    int fy;
    int face;
    int step;
    int startX;
    int startY;
    int lastFX;
    int lastFY;
    int lives;
    int bombs;
    int flames;
    int speed;
    int points;
    int bonus;
    int invinc;
    byte mode;
    byte extra;
    byte exCnt;
    boolean moveUp;
    boolean moveDown;
    boolean moveLeft;
    boolean moveRight;
    boolean fire;
    boolean fireExtra;
    boolean powerUp;
    boolean moveUpOnce;
    boolean moveDownOnce;
    boolean moveLeftOnce;
    boolean moveRightOnce;
    boolean fireOnce;
    boolean fireExtraOnce;
    public Playfield playfield;
    Image images;


    public boolean encode(OutputStream outputstream) {
        try {
            DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
            dataoutputstream.writeInt(x);
            dataoutputstream.writeInt(y);
            dataoutputstream.writeInt(fx);
            dataoutputstream.writeInt(fy);
            dataoutputstream.writeInt(face);
            dataoutputstream.writeInt(step);
            dataoutputstream.writeInt(startX);
            dataoutputstream.writeInt(startY);
            dataoutputstream.writeInt(lastFX);
            dataoutputstream.writeInt(lastFY);
            dataoutputstream.writeInt(lives);
            dataoutputstream.writeInt(bombs);
            dataoutputstream.writeInt(flames);
            dataoutputstream.writeInt(speed);
            dataoutputstream.writeInt(points);
            dataoutputstream.writeInt(bonus);
            dataoutputstream.writeInt(invinc);
            dataoutputstream.writeByte(mode);
            dataoutputstream.writeByte(extra);
            dataoutputstream.writeByte(exCnt);
            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    public boolean decode(InputStream inputstream) {
        try {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            x = datainputstream.readInt();
            y = datainputstream.readInt();
            fx = datainputstream.readInt();
            fy = datainputstream.readInt();
            face = datainputstream.readInt();
            step = datainputstream.readInt();
            startX = datainputstream.readInt();
            startY = datainputstream.readInt();
            lastFX = datainputstream.readInt();
            lastFY = datainputstream.readInt();
            lives = datainputstream.readInt();
            bombs = datainputstream.readInt();
            flames = datainputstream.readInt();
            speed = datainputstream.readInt();
            points = datainputstream.readInt();
            bonus = datainputstream.readInt();
            invinc = datainputstream.readInt();
            mode = datainputstream.readByte();
            extra = datainputstream.readByte();
            exCnt = datainputstream.readByte();
            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    public Player(GameScreen _gm) {
        gameScreen = _gm;
        images = Bomber.getImage("player00");
    }

    public Image getImage() {
        return images;
    }

    public void givePoints(int pnt) {
        bonus = 20;
        points += pnt;
    }

    public void reset() {
        startX = 0;
        startY = 0;
        lives = 3;
        bombs = 3;
        flames = 2;
        speed = 6;
        extra = 106;
        exCnt = 5;
        points = 0;
        resetPos();
    }

    public void resetPos() {
        x = startX;
        y = startY;
        fx = lastFX = playfield.getGridX(x);
        fy = lastFY = playfield.getGridY(y);
        face = 0;
        step = 0;
        speed = 6;
        mode = 0;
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

    public void kill() {
        if (invinc > 0) {
            return;
        } else {
        	sound2.play(1);
            mode = 1;
            step = 0;
            return;
        }
    }

    public void update() {
    	int px;
        int py;
        boolean flag = false;
        if (mode == 2) {
            gameScreen.showGameOver(points);
            return;
        }
        if (mode == 1) {
            step++;
            if (step == 28) {
                lives--;
                if (lives > 0) {
                    extra = 0;
                    exCnt = 0;
                    playfield.trace[fy][fx] = -1;
                    resetPos();
                    invinc = 40;
                } else {
                    mode = 2;
                    GameScreen.instance.mode = 5;
                }
            }
            return;
        }
        if (invinc > 0) {
            invinc--;
        }
        fx = playfield.getGridX(x + 8);
        fy = playfield.getGridY(y + 8);
        px = (x + 8) % 16;
        py = (y + 8) % 16;
        byte byte0 = playfield.passThrough(fx, fy, true);
        if (byte0 == 2 && flames < 7) {
            flames++;
        } else if (byte0 == 1 && bombs < 7) {
            bombs++;
        } else if (byte0 == 11) {
            GameScreen.instance.levelClear();
        } else if (byte0 == 10) {
            kill();
        } else if (byte0 == 8) {
            givePoints(50);
        } else if (byte0 >= 4 && byte0 <= 7) {
            if (extra == byte0 + 100) {
                exCnt += 5;
            } else {
                exCnt = 5;
                extra = (byte)(byte0 + 100);
            }
        }
        if (powerUp) {
            bombs++;
            flames++;
            powerUp = false;
        }
        if (moveDown || moveDownOnce) {
            face = 0;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (px == 8 && py < 8) {
                y += Math.min(speed, 8 - py);
                flag = true;
            } else if (playfield.isPassable(fx, fy + 1, -2)) {
                if (px == 8) {
                    y += speed;
                } else if (px > 8) {
                    x -= Math.min(speed, px - 8);
                } else {
                    x += Math.min(speed, 8 - px);
                }
                flag = true;
            }
        }
        if ((moveUp || moveUpOnce) && !flag) {
            face = 2;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (px == 8 && py > 8) {
                y -= Math.min(speed, py - 8);
                flag = true;
            } else if (playfield.isPassable(fx, fy - 1, -2)) {
                if (px == 8) {
                    y -= speed;
                } else if (px > 8) {
                    x -= Math.min(speed, px - 8);
                } else {
                    x += Math.min(speed, 8 - px);
                }
                flag = true;
            }
        }
        if ((moveRight || moveRightOnce) && !flag) {
            face = 3;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (py == 8 && px < 8) {
                x += Math.min(speed, 8 - px);
                flag = true;
            } else if (playfield.isPassable(fx + 1, fy, -2)) {
                if (py == 8) {
                    x += speed;
                } else if (py > 8) {
                    y -= Math.min(speed, py - 8);
                } else {
                    y += Math.min(speed, 8 - py);
                }
                flag = true;
            }
        }
        if ((moveLeft || moveLeftOnce) && !flag) {
            face = 1;
            moveUpOnce = moveDownOnce = moveLeftOnce = moveRightOnce = false;
            if (py == 8 && px > 8) {
                x -= Math.min(speed, px - 8);
                flag = true;
            } else if (playfield.isPassable(fx - 1, fy, -2)) {
                if (py == 8) {
                    x -= speed;
                } else if (py > 8) {
                    y -= Math.min(speed, py - 8);
                } else {
                    y += Math.min(speed, 8 - py);
                }
                flag = true;
            }
        }
        if (flag) {
            step++;
            if (step == 8) {
                step = 0;
            }
        }
        if (fire || fireOnce) {
            playfield.setBomb((byte)101, fx, fy, 32);
            fireOnce = false;
        }
        if (fireExtra || fireExtraOnce) {
            if (extra == 105 || extra == 104 || extra == 106 || extra == 107) {
                if (playfield.setBomb(extra, fx, fy, 32)) {
                    exCnt--;
                }
                if (exCnt == 0) {
                    extra = 0;
                }
            }
            fireExtraOnce = false;
        }
        fx = playfield.getGridX(x + 8);
        fy = playfield.getGridY(y + 8);
        if (fx != lastFX) {
            playfield.trace[lastFY][lastFX] = (byte)(lastFX >= fx ? 1 : 3);
        }
        if (fy != lastFY) {
            playfield.trace[lastFY][lastFX] = (byte)(lastFY >= fy ? 2 : 0);
        }
        lastFX = fx;
        lastFY = fy;
    }
}
