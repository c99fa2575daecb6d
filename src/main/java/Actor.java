/*
 * Models one world object of a numbered kind, and each tick it advances, collides and draws that
 * object; kind 0 gets the player's controls, lives and panel. updateBehaviour dispatches on kind
 * and state[10], and for kind 0 it hands over to updateState, which ends by passing the key to
 * handleKey. Most movement runs through tryMove. tryMove clips against tiles through the world's
 * floor and wall finders, settles overlaps with other actors on the dominant axis, and returns a
 * bit set of contacts. It then commits the move through setPosition, which keeps the tile indices,
 * the world's layer-2 occupancy cell and the view or visibility in step. setAction sets the
 * animation and hit box only when frames have been assigned by spawn, and actors refer to each
 * other by slot in state[11], state[12] and state[13]. Drawing is split between drawSprite and
 * draw for the body, drawEffect for floating text and drawHud for the panel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each actor reads and writes shared world state (cell layers 0 and 2, counters, dirtyFlags,
 * heroSprite) rather than owning it. kind and state[10] together select the behaviour in
 * setAction, updateBehaviour, draw, handleCollision and handleTouch, so a new kind needs cases in
 * each of them.
 */
public class Actor {
    /**
     * coords[2] has no single meaning. Kinds 5 and 10 keep the floor Y below them there. Kind 13
     * in state 3 counts its age up to 160 in it. The player uses it as a run-up counter that lets
     * a jump keep horizontal speed. In state 14 it is the roll speed added to coords[5]. For kinds
     * 5, 10 and 11, coords[3] is a countdown rather than a velocity.
     */
    protected short[] coords; // [0]=x, [1]=y (1/16 pixels), [2]=accumulated motion, [3]=dx, [4]=dy, [5]=roll cycle (0-1023)
    /**
     * Unpacked from bits 24-31 of the sprite data times 16. tryMove lands an actor at floorY -
     * halfHeight, and probeTile and applyHorizontalMove use it the same way to get stand
     * positions.
     */
    protected short halfHeight; // offset from the actor's origin down to the floor it stands on, in 1/16 pixels
    /**
     * Bits 16-23 of the sprite data times 16, written by spawn.
     */
    protected short extra;
    /**
     * setAction fills it from the first frame of the chosen animation in pixels and then
     * multiplies by 16 so it can be added to coords directly. Trigger actors without frames
     * instead get a symmetric box of half the tileInfo[6] and tileInfo[8] values from spawn.
     */
    protected short[] hitBox; // bounds relative to the actor's origin: [left, top, right, bottom]
    /**
     * Indexed by state[9]. Callers multiply speeds and tile offsets by it, so facing 1 with speed
     * 32 gives a step of -32.
     */
    static final byte[] directionSigns = new byte[] { 1, -1, -1, 1 }; // sign of motion for directions right, left, up, down
    /**
     * state[10] below zero means hidden: updateBehaviour, draw and drawEffect return early, and
     * isInactive reports true. state[4] is a general counter whose meaning changes with state[10]:
     * cooldowns, fall phase, or the rise height of score text.
     */
    protected byte[] state; // [0]=tile x, [1]=tile y, [2]=respawn tile x, [3]=respawn tile y, [4]=timer, [5]=frame timer, [6]=frame index, [7]=animation index, [8]=level link index, [9]=direction, [10]=state
                              // [11]=linked actor slot, [12]=slot of the actor stood on, [13]=slot of the actor standing on this one, [14]=health (0-100), [15]=hurt blink timer, [16]=flash timer
    protected byte kind; // actor kind
    /**
     * Bits 10-15 of the sprite data times 16, so it is already a step in 1/16-pixel units; code
     * that needs whole pixels uses speed >> 4.
     */
    protected byte speed; // movement speed
    /**
     * Low four bits of the sprite data. advanceAnimation changes frame once every frameDelay
     * calls, and values 0 and 1 both step on every call.
     */
    protected byte frameDelay; // ticks between animation frames
    /**
     * The world's cell layer 2 stores slot + 1, so 0 there means no actor. readState and
     * writeState carry lives, hasBonus and carried only for slot 127.
     */
    protected byte slot; // slot of this actor in the world (127 marks the player)
    /**
     * Shared world holding the cell grid, tile sizes, viewport, counters and sprite list; every
     * positional lookup goes through it.
     */
    protected GameWorld world;
    /**
     * Changed only by spawn's reset and by checkOnScreen, which raises dirtyFlags bit 4 on each
     * change.
     */
    protected boolean onScreen; // whether the actor is currently visible
    /**
     * frames[state[7]] is the current animation, an array of frame groups indexed by state[6]. The
     * last three entries are special: length-3 is the overlay drawn by drawSprite, length-2 the
     * hit flash and length-1 the bonus effect, both of which draw uses for the player.
     */
    protected int[][] frames; // animation frame definitions for this actor
    /**
     * Set when a kind-13 actor in state 6 touches a player not in state 14. Cleared on respawn and
     * when a kind-14 actor is killed. While it is set, draw shows the last frame group.
     */
    protected boolean hasBonus = false;
    /**
     * Only spawn sets it back to true; kind 1 clears it when it fires in state 1 with a non-zero
     * speed.
     */
    private boolean stepping = true; // false while the animation is frozen and state[4] counts down
    /**
     * lives[0] drops in death state 17 and rises with kind-24 pickups, which clamp it to lives[2].
     */
    protected byte[] lives = new byte[] { 3, 3, 9 }; // [0]=lives, [2]=max lives
    /**
     * Read and flipped only by kind 23's back-and-forth stepping in advanceAnimation.
     */
    private boolean forward = true; // ping-pong animation direction
    /**
     * While true, tryMove reports contacts but does not commit the position, and handleKey ignores
     * every key except the fire keys.
     */
    protected boolean carried = false; // whether held by a kind-23 actor
    /**
     * Cleared at the start of each player draw and set by drawSprite when it shows the overlay
     * instead of the body. handleTouch lets no actor act on a player while this is set.
     */
    protected boolean rendered = false; // set when drawn with the overlay frames

    /**
     * Allocates the fixed-size arrays. state[10] = -1 keeps the actor hidden until spawn or
     * setAction gives it a state, and health starts full at 100.
     */
    public Actor(GameWorld world, byte slot) {
        this.world = world;
        this.slot = slot;
        this.coords = new short[6];
        this.state = new byte[17];
        this.state[7] = 0;
        this.state[14] = 100;
        this.state[10] = -1;
        this.hitBox = new short[4];
    }

    /**
     * Also true for kinds 1, 2, 14, 15, 16 and 20 in state 2, which handleCollision sets when it
     * kills them while their score text rises. tryMove only blocks against actors that are not
     * inactive, and updateMovement uses this test to choose between passing through and bouncing.
     */
    boolean isInactive() {
        if (this.isJumpState() && this.state[10] == 2) {
            return true;
        }
        return this.state[10] <= -1 || this.state[10] == 17;
    }

    /**
     * State 14 is the state updateMovement drives. draw hides a state-14 actor standing on tile 14
     * or tiles 17-21, and kind 5 lifts only a player in this state.
     */
    boolean isHanging() {
        return this.state[10] == 14;
    }

    /**
     * Sets direction and state and, when frames exist, picks the animation index state[7] for the
     * kind and rebuilds hitBox from that animation's first frame. The frame timer always restarts,
     * and the frame index restarts except for kind 23. A player at zero health accepts only state
     * 17, so input cannot pull it out of dying.
     */
    void setAction(int direction, int actionState) {
        if (this.kind == 0 && this.state[14] <= 0 && actionState != 17) {
            return;
        }
        this.state[9] = (byte) direction;
        this.state[10] = (byte) actionState;
        this.state[5] = 0;
        // Negative states hide the actor; its animation index and hit box keep their old values.
        if (actionState <= -1) {
            return;
        }
        if (this.frames != null) {
            this.world.dirtyFlags |= 1;
            // Kind 23 keeps its frame, so its back-and-forth position survives the change;
            // handleTouch reads that frame to decide a catch.
            if (this.kind != 23) {
                this.state[6] = 0;
            }
            this.state[7] = 0;
            switch (this.kind) {
                case 0:
                    // Two animations per state, one per facing: direction 1 in state 7 gives index
                    // 15.
                    this.state[7] = (byte) (direction + (actionState << 1));
                    // Entering death drops any standing link through tryAttach(null).
                    if (actionState == 17) {
                        this.tryAttach((Actor) null);
                        break;
                    }
                    if (actionState == 14) {
                        GameScreen.playSound(this, 9, 1, true);
                    }
                    break;
                case 1:
                case 2:
                case 14:
                case 15:
                case 16:
                    this.state[7] = (byte) (direction + (actionState << 1));
                    break;
                // Kinds 13 and 22 also zero coords[2], which is kind 13's age counter. They then
                // fall through, like the kinds below, to use the state number itself as the
                // animation index and reset state[4].
                case 13:
                case 22:
                    this.coords[2] = 0;
                case 5:
                case 8:
                case 10:
                case 11:
                case 23:
                    this.state[7] = (byte) actionState;
                    this.state[4] = 0;
                    break;
                // Kind 9 has its own animation only for states 0 and 6; any other state keeps
                // index 0 from the reset above.
                case 9:
                    switch (actionState) {
                        case 0:
                            this.state[4] = 0;
                            this.state[7] = 1;
                            break;
                        case 6:
                            this.state[7] = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    // Four facings per state: direction 2 in state 1 gives index 6.
                    this.state[7] = (byte) (direction + (actionState << 2));
                    break;
                case 21:
                    this.state[7] = (byte) direction;
                    break;
                default:
                    break;
            }
            // Writes the bounds of frame group 0 of the new animation into hitBox, in pixels
            // relative to the origin.
            this.world.canvas.computeGroupBounds(0, 0, this.frames[this.state[7]][0], this.hitBox, -1);
            // Kinds 4 and 6 lower their top edge by 4 pixels, and that edge is where tryMove,
            // probeTile and groundY place anything standing on them.
            if (this.kind == 4 || this.kind == 6) {
                this.hitBox[1] += 4;
            }
            // Scales pixels to the 1/16 units of coords, so a left edge of -12 pixels becomes
            // -192.
            for (int i = 0; i < this.hitBox.length; i++) {
                this.hitBox[i] <<= 4;
            }
        }
    }

    /**
     * Rounds a 1/16-pixel value to the nearest whole pixel: 24 gives 2, 23 gives 1 and -9 gives
     * -1.
     */
    static int toPixels(int pixel) {
        return (pixel + 8) >> 4;
    }

    /**
     * Writes slot + 1 into cell layer 2 for kinds 1-6, 14 and 15, skipping kind 3 and actors in
     * state -1. After that, setPosition keeps the cell current for the kinds isTracking lists.
     */
    void markCell() {
        if (this.state[10] == -1) {
            return;
        }
        if (this.kind == 3) {
            return;
        }
        if (this.isSolidKind()) {
            this.world.setCell(this.state[0], this.state[1], 2, this.slot + 1);
        }
    }

    private boolean isSolidKind() {
        return this.kind >= 1 && this.kind <= 6 || this.kind == 14 || this.kind == 15;
    }

    /**
     * Places the actor on its home tile and unpacks its sprite data. With preserveState false
     * every position, timer, link and health field is reset, and the home tile also becomes the
     * respawn tile. With preserveState true only the kind data below is refreshed.
     */
    void spawn(int homeX, int homeY, int[][] frames, int spriteData, int levelIndex, boolean preserveState) {
        this.stepping = true;
        if (!preserveState) {
            this.state[15] = 0;
            this.state[0] = (byte) homeX;
            this.state[2] = (byte) homeX;
            this.state[1] = (byte) homeY;
            this.state[3] = (byte) homeY;
            this.state[16] = 0;
            this.onScreen = false;
            this.world.tileToPixel(this.state[2], this.state[3], this.coords, true);
            this.state[7] = 0;
            // Frame-less actors are trigger tiles: they are active at once in state 0. Actors with
            // frames stay hidden at -1 until setAction gives them a state.
            if (frames == null) {
                this.state[10] = 0;
                this.hitBox[0] = (short) (-(this.world.tileInfo[6] >> 1));
                this.hitBox[1] = (short) (-(this.world.tileInfo[8] >> 1));
                this.hitBox[3] = (short) (-this.hitBox[1]);
                this.hitBox[2] = (short) (-this.hitBox[0]);
            } else {
                this.state[10] = -1;
            }
            this.coords[2] = 0;
            this.state[13] = -1;
            this.state[12] = -1;
            this.state[11] = -1;
            this.state[5] = 0;
            this.state[14] = 100;
            this.state[8] = (byte) levelIndex;
        }
        // Sprite data bit fields are 0-3 frameDelay, 4-9 kind, 10-15 speed, 16-23 extra and 24-31
        // halfHeight; the last three are multiplied by 16. For 0x0A000415 that gives delay 5, kind
        // 1, speed 16, extra 0 and halfHeight 160.
        if (frames != null) {
            this.kind = (byte) ((spriteData >> 4) & 63);
            this.speed = (byte) (((spriteData >> 10) & 63) << 4);
            this.halfHeight = (short) (((spriteData >> 24) & 255) << 4);
            this.extra = (short) (((spriteData >> 16) & 255) << 4);
            this.frameDelay = (byte) (spriteData & 15);
            this.frames = frames;
            switch (this.kind) {
                // Kinds 5 and 10 store the floor Y below their start in coords[2], for drawing and
                // visibility. They seed their coords[3] countdown from the tile column so that
                // neighbours run out of step: at column 5, kind 5 starts at 12 and kind 10 at 28.
                case 5:
                    this.coords[2] = (short) this.world.findFloor(this.state[0], this.state[1], this.coords[0], 0, this.coords[1], false, 0);
                    this.setVelocity((this.state[0] * 12) % 48, this.coords[4]);
                    break;
                case 10:
                    this.coords[2] = (short) this.world.findFloor(this.state[0], this.state[1], this.coords[0], 0, this.coords[1], false, 0);
                    this.setVelocity((this.state[0] * 28) % 56, this.coords[4]);
                    break;
                case 11:
                    this.setVelocity((this.state[0] * 12) % 48, this.coords[4]);
                    break;
                case 12:
                    // Kind 12 keeps the whole-pixel distance to the floor below it, plus one, in
                    // coords[4]; checkOnScreen extends its bottom edge by that much.
                    this.setVelocity(this.coords[3], toPixels(this.world.findFloor(this.state[0], this.state[1], this.coords[0], 0, this.coords[1], false, 0) - this.coords[1]) + 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recomputes visibility against screenExtent, given as left, top, right and bottom in pixels,
     * and returns true only when visibility changed. Hidden actors with frames count as not
     * visible. For the rest, the hit box is shifted by the viewport offset, rounded to pixels, and
     * must overlap the extent strictly on both axes.
     */
    boolean checkOnScreen(short[] screenExtent) {
        boolean visible = this.state[10] > -1 || this.frames == null;
        if (visible) {
            // viewport[6] and viewport[7] are pixel offsets, so they are scaled by 16 before being
            // added to the 1/16 coordinates.
            int worldX = (this.world.viewport[6] << 4) + this.coords[0];
            int worldY = (this.world.viewport[7] << 4) + this.coords[1];
            int top = worldY + this.hitBox[1];
            int bottom = worldY + this.hitBox[3];
            // Kinds 5 and 10 stay visible while the column drawn down to their floor is on screen;
            // kind 12 uses its stored floor distance instead.
            switch (this.kind) {
                case 5:
                case 10:
                    bottom = this.coords[2] + (this.world.viewport[7] << 4);
                    break;
                case 12:
                    bottom = ((this.coords[4] + this.world.viewport[7]) << 4) + this.coords[1];
                    break;
                default:
                    break;
            }
            visible = toPixels(worldX + this.hitBox[0]) < screenExtent[2] && toPixels(top) < screenExtent[3] && toPixels(worldX + this.hitBox[2]) > screenExtent[0] && toPixels(bottom) > screenExtent[1];
        }
        // dirtyFlags bit 4 tells the world the set of visible actors changed.
        if (this.onScreen != visible) {
            this.world.dirtyFlags |= 4;
            this.onScreen = visible;
            return true;
        }
        return false;
    }

    /**
     * True on cell tiles 12-21, the range updateMovement treats as pipes. A homing kind-13 actor
     * does not hit a player on these tiles.
     */
    private boolean isOnTile() {
        int tileIndex = this.world.getCell(this.state[0], this.state[1], 0) - 1;
        if (tileIndex >= 12 && tileIndex <= 21) {
            return true;
        }
        return false;
    }

    /**
     * Tile 11 always draws the body normally. An empty cell or tiles 22-29 also draw it normally,
     * unless the actor is carried. Tiles 12-21, or any tile other than 11 while carried, show only
     * the overlay animation. Tiles 0-10 and those above 29 draw nothing.
     */
    void drawSprite(Graphics g, short[] screenExtent) {
        // Nothing is drawn while the actor is above the top of the world.
        if (this.coords[1] < 0) {
            return;
        }
        int tileIndex = this.world.getCell(this.state[0], this.state[1], 0) - 1;
        if (tileIndex != 11 && (this.carried || tileIndex >= 0 && (tileIndex < 22 || tileIndex > 29))) {
            if (tileIndex >= 12 && tileIndex <= 21 || this.carried) {
                this.rendered = true;
                int screenX = toPixels(this.coords[0]) + this.world.viewport[6];
                int screenY = toPixels(this.coords[1]) + this.world.viewport[7];
                // The overlay frame follows state[4], which updateMovement cycles from 0 to 99 in
                // state 14.
                int[] overlays = this.frames[this.frames.length - 3];
                int overlayIndex = this.state[4] % overlays.length;
                this.world.canvas.drawSpriteGroup(g, overlays, screenX, screenY, overlayIndex, -1, screenExtent);
            }
            return;
        }
        this.draw(g, screenExtent, false);
    }

    /**
     * Draws what draw leaves out: the floating score of a defeated actor and the rising image of a
     * collected pickup. Each is lifted one pixel per tick of state[4].
     */
    void drawEffect(Graphics g, short[] screenExtent) {
        if (!this.onScreen || this.frames == null) {
            return;
        }
        if (this.state[10] <= -1) {
            return;
        }
        int screenX = toPixels(this.coords[0]) + this.world.viewport[6];
        int screenY = toPixels(this.coords[1]) + this.world.viewport[7];
        switch (this.kind) {
            case 1:
            case 2:
            case 14:
            case 15:
            case 16:
            case 20:
                if (this.state[10] == 2) {
                    // The score shown equals what handleCollision adds to counters[4], (20 - kind)
                    // * 5: +30 for kind 14 and +95 for kind 1.
                    this.world.canvas.drawScoreNumber(g, screenX - 9, screenY - this.state[4], "+" + ((20 - this.kind) * 5), false, screenExtent);
                    return;
                }
                break;
            case 7:
                if (this.state[10] == 1) {
                    // Kind 7 shows the same 10 points that handleTouch adds when it is collected.
                    this.world.canvas.drawScoreNumber(g, screenX - 9, screenY - this.state[4], "+10", false, screenExtent);
                    return;
                }
                break;
            case 24:
            case 25:
                if (this.state[10] == 1) {
                    this.world.canvas.drawSpriteGroup(g, this.frames[this.state[7]], screenX, screenY - this.state[4], this.state[6], -1, screenExtent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the player's panel from uiSprites: an animated background frame, a ten-segment health
     * meter and the lives count. dimensions holds the panel height in [1] and the x offsets of the
     * meter [0] and of the lives [2]. iconSizes holds the meter cap width, its height and the
     * width of one segment.
     */
    public void drawHud(Graphics g, short[] screenExtent) {
        if (this.kind != 0) {
            return;
        }
        byte[] dimensions = {20, 24, 28};
        int panelLeft = 0;
        short panelTop = 0;
        // the panel moves to the bottom when the player is in the upper half of the screen
        if (toPixels(this.coords[1]) + this.world.viewport[7] < GameScreen.screenHeight / 2) {
            panelTop = (short) (GameScreen.screenHeight - dimensions[1]);
        }
        // counters[0] % 10 values 5, 6 and 7 pick those frames and every other value shows frame
        // 5, so the background changes picture on three of every ten counts.
        int animFrame = this.world.counters[0] % 10;
        if (animFrame < 5 || animFrame > 7) {
            animFrame = 5;
        }
        this.world.canvas.drawSpriteSet(g, this.world.canvas.uiSprites, panelLeft, panelTop, animFrame, -1);
        short meterX = (short) (panelLeft + dimensions[0]);
        byte[] iconSizes = {7, 7, 2};
        short meterY = (short) (panelTop + (dimensions[1] - iconSizes[1]));
        this.world.canvas.drawSpriteSet(g, this.world.canvas.uiSprites, meterX, meterY, 4, 0);
        short fillX = (short) (meterX + iconSizes[0]);
        int segmentCount = 10;
        // Segment i uses frame 3 once health reaches (i + 1) * 10 and frame 2 below that. With
        // health 45 the first four segments use frame 3 and the other six use frame 2.
        for (byte i = 0; i < segmentCount; i++) {
            int segmentFill = 3;
            if (this.state[14] < (i + 1) * 100 / segmentCount) {
                segmentFill = 2;
            }
            this.world.canvas.drawSpriteSet(g, this.world.canvas.uiSprites, fillX, meterY, 4, segmentFill);
            fillX += iconSizes[2];
        }
        // The end cap lands 7 + 10 * 2 = 27 pixels right of the meter start.
        this.world.canvas.drawSpriteSet(g, this.world.canvas.uiSprites, fillX, meterY, 4, 1);
        byte[] livesIconSize = {13, 7};
        short livesX = (short) (panelLeft + dimensions[2] + 2);
        // The lives icon sits 2 pixels above the meter row, and its number is drawn 2 pixels to
        // the right of the icon.
        short livesY = (short) (meterY - (livesIconSize[1] + 2));
        this.world.canvas.drawSpriteSet(g, this.world.canvas.uiSprites, livesX, livesY, 4, 4);
        short livesTextX = (short) (livesX + (livesIconSize[0] + 2));
        this.world.canvas.drawScoreNumber(g, livesTextX, livesY, String.valueOf(this.lives[0]), false, screenExtent);
    }

    /**
     * Draws the body at its rounded pixel position plus the viewport offset, adding any
     * kind-specific extras first. drawSprite passes immediate as false, so kind 4 never appears
     * through that path.
     */
    void draw(Graphics g, short[] screenExtent, boolean immediate) {
        if (this.onScreen && this.frames != null) {
            if (this.state[10] <= -1) {
                return;
            }
            // A state-14 actor on tile 14 or tiles 17-21 is left to drawSprite's overlay.
            if (this.isHanging()) {
                int tileBelow = this.world.getCell(this.state[0], this.state[1], 0) - 1;
                if (tileBelow == 14 || (tileBelow >= 17 && tileBelow <= 21)) {
                    return;
                }
            }
            int screenX = toPixels(this.coords[0]) + this.world.viewport[6];
            int screenY = toPixels(this.coords[1]) + this.world.viewport[7];
            switch (this.kind) {
                case 0:
                    this.rendered = false;
                    // state[16] is read as an unsigned byte, so the -96 and -128 stored elsewhere
                    // give 160 and 128 ticks of flash; updateState counts them down.
                    if ((this.state[16] & 255) > 0 && this.state[10] != 17) {
                        int[] hitFrames = this.frames[this.frames.length - 2];
                        int hitIndex = (this.state[16] & 255) % hitFrames.length;
                        // In states 8, 9 and 16 the body frame sits away from the origin, so the
                        // flash is centred on the current frame's bounds and lowered 2 pixels.
                        if (this.state[10] == 9 || this.state[10] == 16 || this.state[10] == 8) {
                            short[] bombBounds = {0, 0, 0, 0};
                            this.world.canvas.computeGroupBounds(screenX, screenY, this.frames[this.state[7]][this.state[6]], bombBounds, -1);
                            this.world.canvas.drawSpriteGroup(g, hitFrames, (bombBounds[0] + bombBounds[2]) / 2, ((bombBounds[1] + bombBounds[3]) / 2) + 2, hitIndex, -1, screenExtent);
                        } else {
                            this.world.canvas.drawSpriteGroup(g, hitFrames, screenX, screenY, hitIndex, -1, screenExtent);
                        }
                    }
                    else if (this.state[10] != 17 && this.hasBonus) {
                        // The bonus effect cycles with the world counter rather than the actor's
                        // own frame.
                        int[] bonusFrames = this.frames[this.frames.length - 1];
                        int bonusIndex = this.world.counters[0] % bonusFrames.length;
                        this.world.canvas.drawSpriteGroup(g, bonusFrames, screenX, screenY, bonusIndex, -1, screenExtent);
                        break;
                    } else {
                        break;
                    }
                    break;
                case 1:
                case 2:
                case 14:
                case 15:
                case 16:
                case 20:
                    // Defeated scoring kinds show only the score text drawn by drawEffect.
                    if (this.state[10] == 2) {
                        return;
                    }
                    break;
                case 4:
                    if (!immediate) {
                        return;
                    }
                    break;
                case 5:
                    if (this.coords[3] < 9) {
                        int lineBottom = toPixels(this.coords[2]) + this.world.viewport[7];
                        g.setColor(6553480);
                        for (int offset = -8; offset <= 8; offset += 4) {
                            g.drawLine(screenX + offset, screenY, screenX + offset, lineBottom);
                        }
                        break;
                    }
                    break;
                case 7:
                case 24:
                case 25:
                    if (this.state[10] == 1) {
                        return;
                    }
                    break;
                case 10:
                    // While its countdown is below 18, kind 10 draws a three-pixel column down to
                    // its stored floor, matching the window in which updateBehaviour kills a
                    // player inside it.
                    if (this.coords[3] < 18) {
                        g.setColor(16777215);
                        int lineBottom = toPixels(this.coords[2]) + this.world.viewport[7];
                        g.drawLine(screenX, screenY, screenX, lineBottom);
                        g.setColor(21689);
                        g.drawLine(screenX - 1, screenY, screenX - 1, lineBottom);
                        g.drawLine(screenX + 1, screenY, screenX + 1, lineBottom);
                        break;
                    }
                    break;
                case 12:
                    if (this.state[10] != 5 && this.state[10] != 13 && this.state[10] == 15) {
                        break;
                    }
                    break;
            }
            // while hurt, the sprite blinks
            if (this.state[15] <= 0 || (this.state[15] % 3) != 1) {
                this.world.canvas.drawSpriteGroup(g, this.frames[this.state[7]], screenX, screenY, this.state[6], -1, screenExtent);
            }
        }
    }

    /**
     * Reads the fields in exactly the order writeState writes them, and only slot 127 carries
     * lives, hasBonus and carried. The coords, hitBox and lives arrays are replaced by whatever
     * readArray returns.
     */
    void readState(DataInputStream is) throws IOException {
        this.coords = (short[]) this.world.canvas.readArray(is, 0, 2);
        this.hitBox = (short[]) this.world.canvas.readArray(is, 0, 2);
        is.read(this.state);
        this.slot = is.readByte();
        if (this.slot == Byte.MAX_VALUE) {
            this.lives = (byte[]) this.world.canvas.readArray(is, 0, 3);
            this.hasBonus = is.readBoolean();
            this.carried = is.readBoolean();
        }
    }

    /**
     * Any change to this write order must be mirrored in readState.
     */
    void writeState(DataOutputStream os) throws IOException {
        this.world.canvas.writeArray(os, this.coords, 2);
        this.world.canvas.writeArray(os, this.hitBox, 2);
        os.write(this.state);
        os.writeByte(this.slot);
        if (this.slot == Byte.MAX_VALUE) {
            this.world.canvas.writeArray(os, this.lives, 3);
            os.writeBoolean(this.hasBonus);
            os.writeBoolean(this.carried);
        }
    }

    /**
     * Adds half of distance to the velocity on the axis of direction, using handleCollision's
     * direction codes: 0 and 2 subtract, 1 and 3 add. A hit of 100 from the right therefore
     * changes dx by -50.
     */
    private void nudge(int direction, int distance) {
        int halfDistance = distance >> 1;
        if (halfDistance > 48 && this.kind == 0) {
        }
        switch (direction) {
            case 0:
                this.setVelocity(this.coords[3] - halfDistance, this.coords[4]);
                break;
            case 1:
                this.setVelocity(this.coords[3] + halfDistance, this.coords[4]);
                break;
            case 2:
                this.setVelocity(this.coords[3], this.coords[4] - halfDistance);
                break;
            case 3:
                this.setVelocity(this.coords[3], this.coords[4] + halfDistance);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a hit of strength damage from attacker. Returns 0 when the hit is ignored, -1 when
     * this kind refuses it, 1 when it only pushes, and 2 when health was reduced. updateMovement
     * reacts to each code differently, so a new return value needs handling there.
     */
    int handleCollision(int damage, Actor attacker) {
        if ((this.kind >= 5 && this.kind < 14) || this.kind == 21 || this.kind == 24 || this.kind == 25 || this.isInactive()) {
            return 0;
        }
        if (this.kind == 22 && (attacker.kind != 0 || attacker.state[10] == 14)) {
            return -1;
        }
        if (this.kind == 23) {
            if (attacker.carried) {
                return -1;
            }
            return 0;
        }
        // For the player, state 14 turns a hit of 500 or less into a push instead of damage.
        boolean hasObstacle = this.state[10] == 14;
        int deltaX = attacker.coords[0] - this.coords[0];
        int deltaY = attacker.coords[1] - this.coords[1];
        // Direction of the attacker on its dominant axis: 0 to the right, 1 to the left, 2 below
        // and 3 above, since gravity makes y grow downward.
        int direction = 0;
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) {
                direction = 0;
            } else {
                direction = 1;
            }
        } else if (deltaY > 0) {
            direction = 2;
        } else {
            direction = 3;
        }
        switch (this.kind) {
            case 0:
                if (hasObstacle && damage <= 500) {
                    this.nudge(direction, damage);
                    return 1;
                }
                break;
            case 4:
                // Kind 4 takes no damage. A sideways hit starts it sliding in state 2, unless it
                // is already sliding or falling, and turns it to face along the new dx. Hits from
                // above or below do nothing but still return 1.
                if (direction < 2) {
                    if (this.state[10] != 2 && this.state[10] != 5) {
                        this.setAction(direction, 2);
                    }
                    this.nudge(direction, damage);
                    this.state[9] = (byte) (this.coords[3] > 0 ? 0 : 1);
                }
                return 1;
            default:
                break;
        }
        // Damage is capped at the remaining health, so health never drops below 0: 30 health hit
        // for 100 leaves 0.
        if (damage > this.state[14]) {
            damage = this.state[14];
        }
        this.state[14] -= damage;
        if (this.state[14] <= 0) {
            // At zero health the player enters state 17. Other kinds free their grid cell and
            // leave a type-1 projectile at their position. Scoring kinds then show their score in
            // state 2; the rest vanish with state[4] = 8.
            if (this.kind == 0) {
                this.setAction(this.state[9], 17);
            } else {
                GameScreen.playSound(this, 7, 1, true);
                this.world.setCell(this.state[0], this.state[1], 2, 0);
                this.world.spawnProjectile(this.coords[0], this.coords[1], 1, 0, 0);
                if (this.isJumpState()) {
                    this.state[10] = 2;
                    this.state[4] = 0;
                    this.world.counters[4] += (20 - this.kind) * 5;
                    if (this.kind == 14) {
                        this.world.heroSprite.hasBonus = false;
                    }
                } else {
                    this.state[10] = -1;
                    this.state[4] = 8;
                }
            }
        } else if (this.state[15] <= 0) {
            // A surviving actor starts an 8-tick blink only if no blink is already running.
            this.state[15] = 8;
        }
        return 2;
    }

    /**
     * The kinds that show a floating score when defeated; isInactive and drawEffect use the same
     * list.
     */
    private boolean isJumpState() {
        return this.kind == 1 || this.kind == 2 || this.kind == 14 || this.kind == 15 || this.kind == 16 || this.kind == 20;
    }

    /**
     * Steps the animation and reports the result: 1 means no frame change, 2 a step to a middle
     * frame, 3 the last frame reached, and 4 a wrap to frame 0 (for kind 23, a turn). With
     * frameDelay 3 and four frames, every third call steps and returns 2, 2, 3, 4 in turn.
     */
    protected int advanceAnimation() {
        // A frozen actor only counts state[4] down and never changes frame.
        if (!this.stepping) {
            this.state[4]--;
            return 1;
        }
        if (this.state[5] + 1 < this.frameDelay) {
            this.state[5]++;
            return 1;
        }
        if (this.onScreen) {
            this.world.dirtyFlags |= 1;
        }
        this.state[5] = 0;
        int frameCount = this.frames[this.state[7]].length;
        // Kind 23 runs back and forth, showing each end frame for one extra step at the turn, and
        // never reports 3.
        if (this.kind == 23) {
            if (this.forward) {
                this.state[6]++;
                if (this.state[6] >= frameCount) {
                    this.state[6]--;
                    this.forward = false;
                    return 4;
                }
            } else {
                this.state[6]--;
                if (this.state[6] < 0) {
                    this.state[6]++;
                    this.forward = true;
                    return 4;
                }
            }
            return 2;
        }
        if (this.state[6] + 1 < frameCount) {
            this.state[6]++;
            return this.state[6] == frameCount - 1 ? 3 : 2;
        }
        this.state[6] = 0;
        return 4;
    }

    /**
     * Runs the attack animation. On each tick while facing direction 0 it damages every actor that
     * overlaps the current frame's bounds. The state ends at -1 when the animation wraps.
     */
    private void updateSwing() {
        int animResult = this.advanceAnimation();
        if (this.state[9] == 0) {
            // Unlike setAction, this uses the current frame, so the reach follows the animation.
            // Kind 9 trims 2 pixels from each side and 4 from top and bottom before the scaling.
            this.world.canvas.computeGroupBounds(0, 0, this.frames[this.state[7]][this.state[6]], this.hitBox, -1);
            if (this.kind == 9) {
                this.hitBox[0] += 2;
                this.hitBox[1] += 4;
                this.hitBox[2] -= 2;
                this.hitBox[3] -= 4;
            }
            for (int i = 0; i < this.hitBox.length; i++) {
                this.hitBox[i] <<= 4;
            }
            Vector overlapping = this.world.collectOverlapping(this, 0, 0);
            for (int i = 0; i < overlapping.size(); i++) {
                Actor hitActor = (Actor) overlapping.elementAt(i);
                // Kind 13's damage depends on its animation index: 2 gives 50; 3, 5 and 6 give 0;
                // 7 gives 10; 8 gives 40; 9 gives 20; any other index gives 50.
                if (this.kind == 13) {
                    int damage = 50;
                    switch (this.state[7]) {
                        case 2:
                            damage = 50;
                            break;
                        case 3:
                        case 5:
                        case 6:
                            damage = 0;
                            break;
                        case 7:
                            damage = 10;
                            break;
                        case 8:
                            damage = 40;
                            break;
                        case 9:
                            damage = 20;
                            break;
                    }
                    hitActor.handleCollision(damage, this);
                } else {
                    // Other kinds lose strength with horizontal distance d in pixels, using 200w /
                    // (d + w) with w = tileInfo[6]. For w = 24: d = 0 gives 200, d = 24 gives 100
                    // and d = 72 gives 50.
                    int distance = toPixels(Math.abs(hitActor.coords[0] - this.coords[0]));
                    hitActor.handleCollision((100 * (this.world.tileInfo[6] << 1)) / (distance + this.world.tileInfo[6]), this);
                }
            }
        }
        if (animResult == 4) {
            this.state[10] = -1;
        }
    }

    /**
     * Moves another actor by this actor's displacement. If the other actor now sits on a non-empty
     * layer-0 tile other than 11, it takes 1000, which is more than full health and more than the
     * 500 push limit of state 14.
     */
    private void nudgeOther(Actor other, int dx, int dy) {
        other.setPosition(other.coords[0] + dx, other.coords[1] + dy);
        int tileBelow = this.world.getCell(other.state[0], other.state[1], 0) - 1;
        if (tileBelow >= 0 && tileBelow != 11) {
            other.handleCollision(1000, this);
        }
    }

    /**
     * Per-tick update for every actor, and every path returns false. Nothing runs without a cell
     * grid or for frame-less triggers. The blink timer counts down before the hidden check, then
     * each kind runs its own state machine. Kinds 2 and 14-16 can break out to the floor-walking
     * code at the end.
     */
    boolean updateBehaviour(int input) {
        if (this.world.cellGrid == null) {
            return false;
        }
        if (this.frames != null) {
            if (this.state[15] > 0) {
                this.state[15]--;
                this.world.dirtyFlags |= 1;
            }
            if (this.state[10] <= -1) {
                return false;
            }
            switch (this.kind) {
                case 0:
                    return this.updateState(input);
                case 1:
                    // Kind 1 in state 0 waits out its cooldown, then turns to face a player within
                    // 108 pixels horizontally and 60 vertically. If the cell ahead is empty it
                    // starts its attack animation in state 1.
                    switch (this.state[10]) {
                        case 0:
                            if (this.state[4] > 0) {
                                this.state[4]--;
                                this.coords[2] += this.coords[3];
                                return false;
                            }
                            if (this.world.heroSprite.state[10] != 17) {
                                int dx = this.world.heroSprite.coords[0] - this.coords[0];
                                int dy = this.world.heroSprite.coords[1] - this.coords[1];
                                if (Math.abs(dx) < 1728 && Math.abs(dy) < 960) {
                                    int direction = dx > 0 ? 0 : 1;
                                    if (direction != this.state[9]) {
                                        this.setAction(direction, 0);
                                        return false;
                                    }
                                    if (this.world.getCell(this.state[0] + directionSigns[direction], this.state[1], 0) <= 0) {
                                        // Speed 0 lobs only when the estimated range is within
                                        // 192. Other speeds fire only when the player is within 24
                                        // pixels vertically, and store the box top plus 60 in
                                        // coords[2].
                                        switch (this.speed) {
                                            case 0: {
                                                // aim ahead of a running player
                                                if (this.world.heroSprite.state[10] == 2) {
                                                    dx += this.world.heroSprite.speed * directionSigns[this.world.heroSprite.state[9]] * 10;
                                                }
                                                // The range estimate is isqrt(|dx| * 2) plus
                                                // randomBelow(32) - 16; for |dx| = 1728 the
                                                // square-root part is 58.
                                                int distance = isqrt(Math.abs(dx) * 16 / 8) + this.world.randomBelow(32) - 16;
                                                if (distance > 192) {
                                                    return false;
                                                }
                                                this.setAction(direction, 1);
                                                return false;
                                            }
                                            default:
                                                if (Math.abs(dy) > 384) {
                                                    return false;
                                                }
                                                this.setAction(direction, 1);
                                                this.coords[2] = (short) (this.coords[1] + this.hitBox[1] + 60);
                                                return false;
                                        }
                                    }
                                    return false;
                                }
                            }
                            return false;
                        case 1:
                            // Fires when the animation wraps or, for a frozen shooter, when its
                            // countdown reaches zero, so a frozen shooter repeats every 22 ticks.
                            if (this.advanceAnimation() == 4 || !this.stepping && this.state[4] <= 0) {
                                int dx2 = this.world.heroSprite.coords[0] - this.coords[0];
                                int clearDirection = dx2 > 0 ? 0 : 1;
                                switch (this.speed) {
                                    case 0: {
                                        GameScreen.playSound(this, 8, 1, true);
                                        if (this.world.heroSprite.state[10] == 2) {
                                            dx2 += this.world.heroSprite.speed * directionSigns[this.world.heroSprite.state[9]] * 10;
                                        }
                                        int distance = isqrt(Math.abs(dx2) * 16 / 8) + this.world.randomBelow(32) - 16;
                                        if (distance > 192) {
                                            break;
                                        }
                                        if (distance < 24) {
                                            distance = 24;
                                        }
                                        // Lobs from the box edge on the player's side with equal
                                        // horizontal and upward speed, which is a 45-degree
                                        // launch. The range is raised to at least 24, and the
                                        // shooter then rests 44 ticks.
                                        this.world.spawnProjectile(this.coords[0] + this.hitBox[2 - clearDirection * 2], this.coords[1] + this.hitBox[1], 0, directionSigns[clearDirection] * distance, -distance);
                                        this.setAction(this.state[9], 0);
                                        this.state[4] = 44;
                                        break;
                                    }
                                    default:
                                        // Other speeds freeze on the last frame and fire a level
                                        // type-2 shot at 72, starting 6 pixels above the box top,
                                        // then wait 22 ticks. They return to idle only once the
                                        // player is in state 17.
                                        this.stepping = false;
                                        this.state[6] = (byte) (this.frames[this.state[7]].length - 1);
                                        this.world.spawnProjectile(this.coords[0] + this.hitBox[2 - clearDirection * 2], this.coords[1] + this.hitBox[1] - 96, 2, directionSigns[clearDirection] * 72, 0);
                                        this.state[4] = 22;
                                        if (this.world.heroSprite.state[10] == 17) {
                                            this.setAction(this.state[9], 0);
                                        }
                                        break;
                                }
                            }
                            this.coords[2] += this.coords[3];
                            return false;
                        case 2:
                            // A defeated kind 1 shows its score for 36 ticks, then hides.
                            if (this.state[4] < 36) {
                                this.state[4]++;
                                return false;
                            }
                            this.state[10] = -1;
                            return false;
                        default:
                            return false;
                    }
                case 2:
                    break;
                case 3:
                    this.advanceAnimation();
                    return false;
                case 4:
                case 9:
                    // In state 0, kind 4 starts falling if its ground has dropped away, and kind 9
                    // idles until its animation wraps and then attacks in state 6.
                    switch (this.state[10]) {
                        case 0:
                            switch (this.kind) {
                                case 2:
                                case 4:
                                case 14:
                                case 15:
                                case 16:
                                    this.fallIfAirborne();
                                    return false;
                                case 9:
                                    if (this.advanceAnimation() == 4) {
                                        this.setAction(this.state[9], 6);
                                    }
                                    return false;
                                default:
                                    return false;
                            }
                        case 2:
                            // While sliding after a push, a blocked move ends the slide. Otherwise
                            // the speed decays to 9/10 each tick and stops below 8, which from 100
                            // takes about twenty ticks.
                            if (this.applyHorizontalMove(this.coords[3], true) == 0) {
                                this.setAction(this.state[9], 0);
                                this.world.dirtyFlags |= 1;
                            }
                            if (this.state[10] == 2) {
                                this.setVelocity((this.coords[3] * 9) / 10, this.coords[4]);
                                if (Math.abs(this.coords[3]) < 8) {
                                    this.setAction(this.state[9], 0);
                                    return false;
                                }
                            }
                            return false;
                        case 5:
                            this.updateCharge();
                            return false;
                        case 6:
                            this.updateSwing();
                            return false;
                        default:
                            return false;
                    }
                // Kinds 5, 10 and 11 count coords[3] down and restart it at 56 (240 for kind 11)
                // once it reaches 0. They switch animation at fixed values: kind 5 at 8, kind 10
                // at 30 and 19, kind 11 at 8. Kind 11 also emits a randomly aimed type-3
                // projectile at 1.
                case 5:
                case 10:
                case 11:
                    this.advanceAnimation();
                    if (this.coords[3] > 0) {
                        switch (this.kind) {
                            case 5:
                                if (this.coords[3] == 8) {
                                    this.setAction(0, 1);
                                }
                                break;
                            case 10:
                                if (this.coords[3] == 30) {
                                    this.setAction(0, 1);
                                    break;
                                }
                                if (this.coords[3] == 19) {
                                    this.setAction(0, 0);
                                }
                                break;
                            case 11:
                                if (this.coords[3] == 8) {
                                    this.setAction(0, 1);
                                    break;
                                }
                                if (this.coords[3] == 1) {
                                    this.world.spawnProjectile(this.coords[0], this.coords[1], 3, this.world.randomBelow(20) - 10, this.world.randomBelow(20) - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        // The harmful window covers countdown values 1-8 for kind 5 and 1-17 for
                        // the others.
                        int activeLimit = this.kind == 5 ? 9 : 18;
                        if (this.coords[3] < activeLimit) {
                            if (this.kind == 10) {
                                // Kind 10 kills a player whose x is within the player's own box
                                // width of the column. The player's y must also lie between this
                                // actor's top and its stored floor, both widened by the player's
                                // halfHeight.
                                Actor hero = this.world.heroSprite;
                                int diffX = this.coords[0] - hero.coords[0];
                                if (diffX < hero.hitBox[2] && diffX > hero.hitBox[0]) {
                                    short heroY = hero.coords[1];
                                    if (heroY > this.coords[1] - hero.halfHeight && heroY < this.coords[2] + hero.halfHeight) {
                                        hero.handleCollision(1000, this);
                                    }
                                }
                            } else if (this.world.heroSprite.isHanging()) {
                                int diffX = this.world.heroSprite.coords[0] - this.coords[0];
                                short heroY = this.world.heroSprite.coords[1];
                                if (diffX > this.hitBox[0] - this.world.heroSprite.hitBox[2] && diffX < this.hitBox[2] - this.world.heroSprite.hitBox[0]) {
                                    switch (this.kind) {
                                        case 5:
                                            if (heroY > this.coords[1] && heroY < this.coords[2]) {
                                                this.world.heroSprite.setVelocity(this.world.heroSprite.coords[3], this.world.heroSprite.coords[4] - 32);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        this.setVelocity(this.coords[3] - 1, this.coords[4]);
                        return false;
                    }
                    this.setVelocity(this.kind == 11 ? 240 : 56, this.coords[4]);
                    this.setAction(0, 0);
                    return false;
                // Kind 6 follows waypoints from its levelFlags row. State 0 waits until that row's
                // header has a zero top byte. State 1 pauses while state[6] counts down (used here
                // as a pause counter, not a frame), then steps toward entry state[4] + 1.
                case 6:
                    switch (this.state[10]) {
                        case 0: {
                            byte lvl = this.state[8];
                            if (lvl < 0 || this.world.levelFlags[lvl][0] >> 24 != 0) {
                                return false;
                            }
                            this.setAction(0, 1);
                            this.state[6] = 12;
                            this.state[4] = 0;
                            return false;
                        }
                        case 1: {
                            if (this.state[6] > 0) {
                                this.state[6]--;
                                return false;
                            }
                            byte lvl = this.state[8];
                            if (lvl >= 0 && lvl < this.world.levelFlags.length) {
                                int pathIndex = this.state[4] + 1;
                                if (pathIndex >= 0 && pathIndex < this.world.levelFlags[lvl].length) {
                                    // Each waypoint packs a tile x in bits 8-15 and a tile y in
                                    // bits 0-7. The platform moves at most 32 units, 2 pixels, per
                                    // axis per tick.
                                    int tx = (this.world.levelFlags[lvl][pathIndex] >> 8) & 255;
                                    int ty = this.world.levelFlags[lvl][pathIndex] & 255;
                                    short[] pixelDest = this.world.tileToPixel(tx, ty, null, true);
                                    int destX = this.coords[0];
                                    int destY = this.coords[1];
                                    if (pixelDest[0] > destX) {
                                        destX += 32;
                                        if (destX > pixelDest[0]) {
                                            destX = pixelDest[0];
                                        }
                                    } else if (pixelDest[0] < destX) {
                                        destX -= 32;
                                        if (destX < pixelDest[0]) {
                                            destX = pixelDest[0];
                                        }
                                    }
                                    if (pixelDest[1] > destY) {
                                        destY += 32;
                                        if (destY > pixelDest[1]) {
                                            destY = pixelDest[1];
                                        }
                                    } else if (pixelDest[1] < destY) {
                                        destY -= 32;
                                        if (destY < pixelDest[1]) {
                                            destY = pixelDest[1];
                                        }
                                    }
                                    if (destX == pixelDest[0] && destY == pixelDest[1]) {
                                        // waypoint reached: pause, then head for the next one (wrapping to the first)
                                        pathIndex++;
                                        if (pathIndex >= this.world.levelFlags[lvl].length) {
                                            pathIndex = 1;
                                        }
                                        // state[4] stores the index minus one, so entry 1 is the
                                        // first waypoint and entry 0 is only the header. A 16-tick
                                        // pause follows each arrival.
                                        this.state[4] = (byte) (pathIndex - 1);
                                        this.state[6] = 16;
                                        return false;
                                    }
                                    // Carries the player when the player's state[12] is this slot,
                                    // and carries the actor in state[13], through nudgeOther,
                                    // which can crush either of them into a tile.
                                    int moveX = destX - this.coords[0];
                                    int moveY = destY - this.coords[1];
                                    this.setPosition(destX, destY);
                                    if (this.world.heroSprite.state[12] == this.slot) {
                                        this.nudgeOther(this.world.heroSprite, moveX, moveY);
                                    }
                                    if (this.state[13] >= 0) {
                                        Actor carrier = this.world.getSprite(this.state[13]);
                                        if (carrier != this.world.heroSprite) {
                                            this.nudgeOther(carrier, moveX, moveY);
                                        }
                                    }
                                    if (this.onScreen) {
                                        this.world.dirtyFlags |= 1;
                                    }
                                    return false;
                                }
                            }
                            return false;
                        }
                        default:
                            return false;
                    }
                // Collected pickups in state 1 rise for 24 ticks, redrawing each tick, then hide.
                case 7:
                case 24:
                case 25:
                    switch (this.state[10]) {
                        case 0:
                            if (this.advanceAnimation() != 0 && this.onScreen) {
                                this.world.dirtyFlags |= 1;
                            }
                            return false;
                        case 1:
                            if (this.state[4] < 24) {
                                this.state[4]++;
                            } else {
                                this.state[10] = -1;
                            }
                            if (this.onScreen) {
                                this.world.dirtyFlags |= 1;
                            }
                            return false;
                        default:
                            return false;
                    }
                // Kind 12 runs only while on screen. Idle (state 0) waits out state[4]; then, if
                // randomBelow(3) returns 1, it goes to state 13 with 63, otherwise it walks in
                // state 2. Walking moves speed per animation step and turns back with an 18-tick
                // wait when the next cell on its row is not tile 8.
                case 12:
                    if (!this.onScreen) {
                        return false;
                    }
                    switch (this.state[10]) {
                        case 0:
                            if (this.state[4] > 0) {
                                this.state[4]--;
                                return false;
                            }
                            if (this.world.randomBelow(3) == 1) {
                                this.state[10] = 13;
                                this.state[4] = 63;
                                this.world.dirtyFlags |= 1;
                                return false;
                            }
                            this.state[10] = 2;
                            return false;
                        case 2:
                            if (this.advanceAnimation() != 1) {
                                this.world.dirtyFlags |= 1;
                                int nextX = this.coords[0] + directionSigns[this.state[9]] * this.speed;
                                int tx = toPixels(nextX) / this.world.tileInfo[6];
                                if (this.world.getCell(tx, this.state[1], 0) != 8) {
                                    this.state[4] = 18;
                                    this.setAction(1 - this.state[9], 0);
                                    return false;
                                }
                                this.setPosition(nextX, this.coords[1]);
                            }
                            return false;
                        case 5:
                            if (this.state[4] > 0) {
                                this.state[4]--;
                                return false;
                            }
                            this.state[10] = 15;
                            return false;
                        // The rest cycle: state 13 counts down by 4 from 63, state 5 counts 31
                        // down by 1, and state 15 counts up by 3 from 31 to 61. It then returns to
                        // idle with a 31-tick wait.
                        case 13:
                            if (this.state[4] - 4 > 0) {
                                this.state[4] -= 4;
                                return false;
                            }
                            this.state[10] = 5;
                            this.state[4] = 31;
                            return false;
                        case 15:
                            if (this.state[4] + 3 < 63) {
                                this.state[4] += 3;
                                return false;
                            }
                            this.state[4] = 31;
                            this.state[10] = 0;
                            return false;
                        default:
                            return false;
                    }
                // Kind 13 in state 0 falls with gravity 8 per tick. It switches to state 1 when a
                // tile stops it sideways or from below (the low three flag bits) while falling
                // faster than 32.
                case 13:
                    switch (this.state[10]) {
                        case 0:
                            if ((this.tryMove(this.coords[3], this.coords[4], 0) & 7) != 0 && this.coords[4] > 32) {
                                this.setAction(0, 1);
                                return false;
                            }
                            this.setVelocity(this.coords[3], this.coords[4] + 8);
                            return false;
                        case 1:
                            this.updateSwing();
                            return false;
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            this.advanceAnimation();
                            // States 2 and 6-9 fly straight with contact strength 40 and burst
                            // into state 4 on the first contact or after 16 ticks.
                            if (this.tryMove(this.coords[3], this.coords[4], 40) != 0) {
                                this.setAction(0, 4);
                                return false;
                            }
                            if (this.state[4] < 16) {
                                this.state[4]++;
                                return false;
                            }
                            this.setAction(0, 4);
                            return false;
                        case 3:
                            // State 3 homes for 160 ticks, with coords[2] as its age, and hides if
                            // it leaves the grid.
                            if (this.coords[2] < 160) {
                                this.coords[2]++;
                                int x = this.coords[0] + this.coords[3];
                                int y = this.coords[1] + this.coords[4];
                                this.setPosition(x, y);
                                if (this.state[0] < 0 || this.state[0] >= this.world.cellGrid[0].length) {
                                    this.state[10] = -1;
                                }
                                if (this.state[1] < 0 || this.state[1] >= this.world.cellGrid.length) {
                                    this.state[10] = -1;
                                }
                                this.world.dirtyFlags |= 1;
                                int diffX = this.world.heroSprite.coords[0] - x;
                                int diffY = this.world.heroSprite.coords[1] - y;
                                // A hit means being within 192 units, 12 pixels, of the player
                                // (36864 is 192 squared) while the player is off pipe tiles. It
                                // starts the player's 160-tick flash and bursts.
                                if (diffX * diffX + diffY * diffY < 36864 && !this.world.heroSprite.isOnTile()) {
                                    this.world.heroSprite.state[16] = -96;
                                    this.setAction(0, 5);
                                    return false;
                                }
                                // home in on the player with some random wobble
                                int dirX = diffX != 0 ? diffX / Math.abs(diffX) : 1;
                                int dirY = diffY != 0 ? diffY / Math.abs(diffY) : 1;
                                // Each axis steps 2 toward the player when randomBelow(24) is
                                // below 16 and 2 away otherwise. Speeds beyond ±24 are then pulled
                                // back by 4.
                                if (this.world.randomBelow(24) < 16) {
                                    this.setVelocity(this.coords[3] + (2 * dirX), this.coords[4]);
                                } else {
                                    this.setVelocity(this.coords[3] - (2 * dirX), this.coords[4]);
                                }
                                if (this.coords[3] > 24) {
                                    this.setVelocity(this.coords[3] - 4, this.coords[4]);
                                } else if (this.coords[3] < -24) {
                                    this.setVelocity(this.coords[3] + 4, this.coords[4]);
                                }
                                if (this.world.randomBelow(24) < 16) {
                                    this.setVelocity(this.coords[3], this.coords[4] + (2 * dirY));
                                } else {
                                    this.setVelocity(this.coords[3], this.coords[4] - (2 * dirY));
                                }
                                if (this.coords[4] > 24) {
                                    this.setVelocity(this.coords[3], this.coords[4] - 4);
                                    return false;
                                }
                                if (this.coords[4] < -24) {
                                    this.setVelocity(this.coords[3], this.coords[4] + 4);
                                }
                                return false;
                            }
                            this.state[10] = -1;
                            return false;
                        case 4:
                        case 5:
                            if (this.advanceAnimation() == 4) {
                                this.state[10] = -1;
                            }
                            return false;
                        default:
                            return false;
                    }
                // Kinds 14-16: state 1 shoots and then rests 44 ticks, and state 2 shows the score
                // for 24 ticks. State 0 waits out its cooldown, and while waiting, or when the
                // player is out of range, it walks using the code at the end.
                case 14:
                case 15:
                case 16: {
                    if (this.state[10] == 1) {
                        if (this.advanceAnimation() == 4) {
                            this.setAction(this.state[9], 0);
                            this.state[4] = 44;
                        }
                        return false;
                    }
                    if (this.state[10] == 2) {
                        if (this.state[4] < 24) {
                            this.state[4]++;
                            return false;
                        }
                        this.state[10] = -1;
                        break;
                    }
                    if (this.state[4] > 0) {
                        this.state[4]--;
                        break;
                    }
                    int dx = this.world.heroSprite.coords[0] - this.coords[0];
                    int dy2 = this.world.heroSprite.coords[1] - this.coords[1];
                    // Range is 108 pixels across and 24 up or down. With an empty cell ahead the
                    // actor shoots at 72 per tick and recoils with dx -32.
                    if (Math.abs(dx) < 1728 && Math.abs(dy2) < 384) {
                        int direction = dx > 0 ? 0 : 1;
                        if (direction != this.state[9]) {
                            this.setAction(direction, 0);
                            return false;
                        }
                        if (this.world.getCell(this.state[0] + directionSigns[direction], this.state[1], 0) <= 0) {
                            this.setAction(direction, 1);
                            this.coords[2] = (short) (this.coords[1] + this.hitBox[1] + 60);
                            this.setVelocity(-32, this.coords[4]);
                            // Projectile type is 6, 7 or 8 for kinds 14, 15 and 16.
                            byte b = (byte) (6 + this.kind - 14);
                            this.world.spawnProjectile(this.coords[0] + this.hitBox[2 - (2 * direction)], (this.coords[1] + this.hitBox[1]) + 96, b, directionSigns[direction] * 72, 0);
                        }
                        return false;
                    }
                    break;
                }
                // Kind 20 aims along four directions. It shoots sideways when the player is
                // further away across than vertically, within 108 by 60 pixels, and upward when
                // the player is above and within 60 pixels across. It fires only when lined up
                // within 24 pixels and its neighbour-cell test passes. During cooldown and firing,
                // coords[3] recovers from the -32 recoil by 16 per tick.
                case 20:
                    switch (this.state[10]) {
                        case 0:
                            if (this.state[4] > 0) {
                                this.state[4]--;
                                this.coords[2] += this.coords[3];
                                this.setVelocity(this.coords[3] + 16, this.coords[4]);
                                return false;
                            }
                            if (this.world.heroSprite.state[10] != 17) {
                                int dx = this.world.heroSprite.coords[0] - this.coords[0];
                                int dy = this.world.heroSprite.coords[1] - this.coords[1];
                                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) < 1728 && Math.abs(dy) < 960) {
                                    int direction = dx > 0 ? 0 : 1;
                                    if (direction != this.state[9]) {
                                        this.setAction(direction, 0);
                                        return false;
                                    }
                                    if (this.world.getCell(this.state[0] + directionSigns[direction], this.state[1], 0) <= 0 && Math.abs(dy) <= 384) {
                                        this.setAction(direction, 1);
                                        this.coords[2] = (short) (this.coords[1] + this.hitBox[1] + 60);
                                        this.setVelocity(-32, this.coords[4]);
                                        this.world.spawnProjectile(this.coords[0] + this.hitBox[2 - (2 * direction)], (this.coords[1] + this.hitBox[1]) + 96, 9, directionSigns[direction] * 72, 0);
                                    }
                                    return false;
                                }
                                if (Math.abs(dx) < 960 && dy < 0 && dy < 1728) {
                                    int direction = 2;
                                    if (direction != this.state[9]) {
                                        this.setAction(direction, 0);
                                        return false;
                                    }
                                    if (this.world.getCell(this.state[0] + directionSigns[direction], this.state[1], 0) <= 0 && Math.abs(dx) <= 384) {
                                        this.setAction(direction, 1);
                                        this.coords[2] = (short) (this.coords[1] + this.hitBox[1] + 60);
                                        this.setVelocity(-32, this.coords[4]);
                                        this.world.spawnProjectile(this.coords[0], (this.coords[1] + this.hitBox[1]) + 96, 9, 0, directionSigns[direction] * 72);
                                    }
                                    return false;
                                }
                            }
                            return false;
                        case 1:
                            if (this.advanceAnimation() == 4) {
                                this.setAction(this.state[9], 0);
                                this.state[4] = 44;
                            }
                            this.coords[2] += this.coords[3];
                            this.setVelocity(this.coords[3] + 16, this.coords[4]);
                            return false;
                        case 2:
                            if (this.state[4] < 24) {
                                this.state[4]++;
                                return false;
                            }
                            this.state[10] = -1;
                            return false;
                        default:
                            return false;
                    }
                // Kind 21 plays its animation once after tryMove's bounce sets it to state 1.
                case 21:
                    if (this.state[10] == 1 && this.advanceAnimation() == 4) {
                        this.setAction(this.state[9], 0);
                    }
                    return false;
                // Kind 22 arms itself (state 1) when the player is on the same row within two
                // columns; handleTouch and handleBlock then decide the harm from its frame.
                case 22:
                    switch (this.state[10]) {
                        case 0:
                            if (Math.abs(this.state[0] - this.world.heroSprite.state[0]) < 3 && Math.abs(this.state[1] - this.world.heroSprite.state[1]) < 1) {
                                this.setAction(this.state[9], 1);
                            }
                            return false;
                        case 1:
                        case 2:
                            this.advanceAnimation();
                            if (this.state[10] == 2) {
                                return false;
                            }
                            return false;
                        default:
                            return false;
                    }
                // Kind 23 swings back and forth, and state 1 returns to 0 on its first mid-swing
                // step.
                case 23:
                    switch (this.state[10]) {
                        case 0:
                            this.advanceAnimation();
                            return false;
                        case 1:
                            if (this.advanceAnimation() == 2) {
                                this.setAction(this.state[9], 0);
                            }
                            return false;
                        default:
                            return false;
                    }
                default:
                    return false;
            }
            // walking enemies: follow the player along the floor
            if (this.onScreen) {
                // Defeated walkers show their score for 24 ticks. Otherwise a walker facing away
                // turns toward the player when randomBelow(20) returns 1.
                if (this.state[10] == 2) {
                    if (this.state[4] < 24) {
                        this.state[4]++;
                    } else {
                        this.state[10] = -1;
                    }
                } else {
                    this.advanceAnimation();
                    if (this.world.heroSprite.state[10] != 17) {
                        int dx = this.world.heroSprite.coords[0] - this.coords[0];
                        int dy = this.world.heroSprite.coords[1] - this.coords[1];
                        int direction = dx > 0 ? 0 : 1;
                        if (direction != this.state[9] && this.world.randomBelow(20) == 1) {
                            this.setAction(direction, 0);
                        } else if (Math.abs(dy) < 1024) {
                            byte facing = this.state[9];
                            int nextX = this.coords[0] + directionSigns[facing] * this.speed;
                            // sy is the height of the floor under the next step, measured from the
                            // box bottom; a step of 8 pixels (128) or more up or down stops the
                            // walker.
                            int sy = this.world.findFloor(toPixels(nextX) / this.world.tileInfo[6], this.state[1], nextX, 2, this.coords[1], false, 0) - this.coords[1] - this.hitBox[3];
                            int pixelSpeed = this.speed >> 4;
                            int tileDx = Math.abs(this.state[0] - this.world.heroSprite.state[0]);
                            // Walkers with at least 2 pixels of speed lunge when within two
                            // columns of the player, entering state 1 and moving 12 * pixelSpeed
                            // with strike strength 4. Others plod 12 units with strength 2.
                            if (pixelSpeed >= 2 && tileDx < 2) {
                                if (tileDx < 2) {
                                    if (this.state[10] == 0) {
                                        this.setAction(this.state[9], 1);
                                    }
                                    if (Math.abs(sy) < 128) {
                                        this.tryMove(directionSigns[facing] * 12 * pixelSpeed, sy, 4);
                                    }
                                }
                            } else if (Math.abs(sy) < 128) {
                                this.tryMove(directionSigns[facing] * 12, sy, 2);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drives fall state 5 through phases held in state[4]: 0 plays the step-off animation, 1
     * falls, and 2 returns to idle when the animation ends. Leaving phase 0 shifts the actor by
     * its box extent in the facing direction so it clears the edge, then zeroes its speed and
     * drops any standing link.
     */
    private void updateCharge() {
        if (this.state[4] != 1) {
            // A result of 3 or 4 means the last frame was reached or the animation wrapped.
            if (this.advanceAnimation() >= 3) {
                if (this.state[4] == 2) {
                    this.setAction(this.state[9], 0);
                } else {
                    this.state[4] = 1;
                    if (this.state[9] == 0) {
                        this.setPosition(this.coords[0] - this.hitBox[0], this.coords[1]);
                    } else {
                        this.setPosition(this.coords[0] - this.hitBox[2], this.coords[1]);
                    }
                    this.setVelocity(0, 0);
                    this.tryAttach((Actor) null);
                    if (this.onScreen) {
                        this.world.dirtyFlags |= 1;
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // Phase 1 adds gravity 16 per tick, and walking kinds strike whatever they land on with
        // strength 100.
        this.setVelocity(this.coords[3], this.coords[4] + 16);
        int collision = this.tryMove(this.coords[3], this.coords[4], this.isWalkingKind() ? 100 : 0);
        if (this.onScreen) {
            this.world.dirtyFlags |= 1;
        }
        // On landing, kind 4 breaks apart if falling faster than 248. The player dies if landing
        // at 216 or more or on the bottom row. Anything else returns to idle.
        if (this.testFlag(collision, 1)) {
            if (this.kind == 4 && this.coords[4] > 248) {
                this.state[10] = -1;
                this.world.spawnProjectile(this.coords[0], this.coords[1], 1, 0, 0);
                this.world.setCell(this.state[0], this.state[1], 2, 0);
            } else if (this.kind != 0 || (this.coords[4] < 216 && this.state[1] < this.world.cellGrid.length - 1)) {
                this.setAction(this.state[9], 0);
            } else {
                this.setAction(this.state[9], 17);
            }
        }
    }

    private boolean isWalkingKind() {
        return this.kind < 5 || this.kind == 14 || this.kind == 15 || this.kind == 16;
    }

    /**
     * Links this actor as standing on act; the old support always loses its back link first, and a
     * null act just detaches. Returns checkEntry's code: 0 links both ways (state[12] here,
     * state[13] there), 1 means act cannot be stood on, 2 means off its edge or unavailable, 21
     * means a springboard.
     */
    private int tryAttach(Actor act) {
        byte oldSlot = this.state[12];
        if (oldSlot >= 0) {
            ((Actor) this.world.sprites.elementAt(oldSlot)).state[13] = -1;
        }
        if (act == null) {
            this.state[12] = -1;
            return -1;
        }
        // A support other than the current one is tested with the wider allowBlock span. A player
        // that is neither running (2) nor in state 8 is always tested narrowly.
        boolean deferred = oldSlot != act.slot;
        if (this.kind == 0 && this.state[10] != 2 && this.state[10] != 8) {
            deferred = false;
        }
        int result = act.checkEntry(this, deferred);
        switch (result) {
            case 0:
                this.state[12] = act.slot;
                act.state[13] = this.slot;
                return 0;
            default:
                return result;
        }
    }

    /**
     * Moves by (dx, dy) with collision and returns contact flags. Tile flags are 1 wall right, 2
     * floor, 4 wall left and 8 ceiling. Actor flags are 16 right and 64 left, with the slot in
     * bits 24-31, and 32 below (stood on) and 128 above, with the slot in bits 16-23. A positive
     * mode is the strength used to strike actors the move runs into.
     */
    int tryMove(int dx, int dy, int mode) {
        int targetX = this.coords[0] + dx;
        int targetY = this.coords[1] + dy;
        boolean squash = this.state[10] == 14;
        int[] bounds = {targetX + this.hitBox[0], targetY + this.hitBox[1], targetX + this.hitBox[2], targetY + this.hitBox[3]};
        int collisionFlags = 0;
        if (this.world.tileInfo == null) {
            return collisionFlags;
        }
        // Vertical tile clipping comes first so the horizontal test uses the corrected height. The
        // scan covers the rows the move crosses plus two, so with 24-pixel tiles a 25-pixel drop
        // scans 3 rows.
        if (dy != 0) {
            int tx = toPixels(targetX) / this.world.tileInfo[6];
            int tileSpan = Math.abs(toPixels(dy)) / this.world.tileInfo[8] + 2;
            if (dy > 0) {
                // In state 14 the landing offset is hitBox[2] instead of halfHeight, and findFloor
                // receives the horizontal speed while a player rolls with dy under 48.
                int floorY = this.world.findFloor(tx, this.state[1], targetX, tileSpan, this.coords[1], squash, squash && this.kind == 0 && this.coords[4] < 48 ? this.coords[3] : 0);
                if (floorY < bounds[3]) {
                    targetY = (short) (floorY - (squash ? this.hitBox[2] : this.halfHeight));
                    collisionFlags |= 2;
                }
            } else {
                int ceilingY = this.world.findTopLimit(tx, this.state[1], targetX, tileSpan, this.coords[1], squash);
                if (ceilingY > bounds[1]) {
                    targetY = (short) (ceilingY - this.hitBox[1]);
                    collisionFlags |= 8;
                }
            }
        }
        if (dx != 0) {
            int vertTile = toPixels(targetY) / this.world.tileInfo[8];
            int hSpan = 2 + Math.abs(toPixels(dx)) / this.world.tileInfo[6];
            if (dx > 0) {
                // In state 14 the wall test uses the limit finders over a window 96 units above
                // and below the target.
                int wallX = squash ? this.world.findLeftLimit(this.coords[0], this.state[0], targetY - 96, targetY + 96, dx, squash) : this.world.findWallLeft(this.state[0], vertTile, targetY, hSpan, this.coords[0], squash);
                if (wallX < bounds[2]) {
                    targetX = (short) (wallX - this.hitBox[2]);
                    collisionFlags |= 1;
                }
            } else {
                int wallX = squash ? this.world.findRightLimit(this.coords[0], this.state[0], targetY - 96, targetY + 96, -dx, squash) : this.world.findWallRight(this.state[0], vertTile, targetY, hSpan, this.coords[0], squash);
                if (wallX > bounds[0]) {
                    targetX = (short) (wallX - this.hitBox[0]);
                    collisionFlags |= 4;
                }
            }
        }
        // The standing link is dropped before actors are resolved and is remade only if an actor
        // below accepts this one during this move.
        this.tryAttach((Actor) null);
        Vector collisions = this.world.collectOverlapping(this, targetX - this.coords[0], targetY - this.coords[1]);
        for (int i = 0; i < collisions.size(); i++) {
            Actor other = (Actor) collisions.elementAt(i);
            // Skips an actor already accepted as support earlier in this loop.
            if (this.state[12] != other.slot) {
                projectile: {
                    // kind-13 projectiles act on what they hit instead of being blocked by it
                    if (this.kind == 13) {
                        // In state 0 every actor is passed through. In state 2 other actors are
                        // passed through, while the player is struck with mode and the move ends
                        // with 1 before the position is committed. States 6 and 7 end the move on
                        // touching the player: for a player not in state 14, state 6 gives the
                        // bonus and state 7 starts a 160-tick flash. Other actors block states 6
                        // and 7 normally.
                        switch (this.state[10]) {
                            case 0:
                                if (this.isSafeTile(other.kind)) {
                                    continue;
                                }
                                break;
                            case 2:
                                break;
                            case 6:
                                if (other.kind == 0 && other.state[10] != 14) {
                                    other.hasBonus = true;
                                    return 1;
                                }
                            case 7:
                                if (other.kind == 0) {
                                    if (other.kind == 0 && other.state[10] != 14) {
                                        other.state[16] = -96;
                                    }
                                    return 1;
                                }
                                break projectile;
                            default:
                                break projectile;
                        }
                        if (other.kind != 0) {
                            continue;
                        }
                        other.handleCollision(mode, this);
                        return 1;
                    }
                }
                // Otherwise the contact is resolved on the dominant axis of the other actor's
                // offset from the target position.
                int dy2 = other.coords[1] - targetY;
                int dx2 = other.coords[0] - targetX;
                if (Math.abs(dx2) > Math.abs(dy2)) {
                    if (dx >= 0 && dx2 > 0) {
                        // Strikes only when this move actually changes the position, so an actor
                        // pressed against another does not keep hitting it.
                        if (dx != 0 && mode > 0 && (targetX != this.coords[0] || targetY != this.coords[1])) {
                            other.handleCollision(mode, this);
                        }
                        // Blocks only if the other actor is active and not more than halfHeight
                        // below the target, then stops flush with its near edge.
                        if (!other.isInactive() && dy2 < this.halfHeight) {
                            collisionFlags |= 16 | (other.slot << 24);
                            targetX = (other.coords[0] + other.hitBox[0]) - this.hitBox[2];
                        }
                    } else if (dx < 0 && dx2 < 0) {
                        if (dx != 0 && mode > 0 && (targetX != this.coords[0] || targetY != this.coords[1])) {
                            other.handleCollision(mode, this);
                        }
                        if (!other.isInactive() && dy2 < this.halfHeight) {
                            collisionFlags |= 64 | (other.slot << 24);
                            targetX = (other.coords[0] + other.hitBox[2]) - this.hitBox[0];
                        }
                    }
                } else if (dy >= 0 && dy2 > 0) {
                    if (dy != 0 && mode > 0 && (targetX != this.coords[0] || targetY != this.coords[1])) {
                        other.handleCollision(mode, this);
                    }
                    // Landing on an actor: code 0 stands on it at its top minus halfHeight. Code 1
                    // places this actor beside it, on its left when facing right and its right
                    // when facing left. Code 21 bounces.
                    if (!other.isInactive()) {
                        switch (this.tryAttach(other)) {
                            case 0:
                                collisionFlags |= 32 | (other.slot << 16);
                                targetY = (other.coords[1] + other.hitBox[1]) - this.halfHeight;
                                break;
                            case 1:
                                if (this.state[9] == 0) {
                                    targetX = (other.coords[0] + other.hitBox[0]) - this.hitBox[2];
                                    break;
                                }
                                targetX = (other.coords[0] + other.hitBox[2]) - this.hitBox[0];
                                break;
                            case 21: {
                                // landed on a springboard
                                if (this.state[4] < 0) {
                                    // A negative state[4], set after a state-18 message, disables
                                    // the bounce.
                                    break;
                                }
                                // The push is facing sign times speed, with a lift of 108. States
                                // 5, 7 and 10 double both values; state 14 multiplies them by 2.5
                                // while falling or 1.5 otherwise; running keeps them; other states
                                // lift straight up. For speed 32 facing left in state 7 this gives
                                // push -64 and lift 216.
                                int pushSpeed = directionSigns[this.state[9]] * this.speed;
                                int duration = 108;
                                switch (this.state[10]) {
                                    case 2:
                                        break;
                                    case 5:
                                    case 7:
                                    case 10:
                                        pushSpeed *= 2;
                                        duration *= 2;
                                        break;
                                    case 14:
                                        if (this.coords[4] > 0) {
                                            pushSpeed = (pushSpeed * 5) / 2;
                                            duration = (duration * 5) / 2;
                                            break;
                                        }
                                        pushSpeed = (pushSpeed * 3) / 2;
                                        duration = (duration * 3) / 2;
                                        break;
                                    default:
                                        pushSpeed = 0;
                                        break;
                                }
                                // The springboard animates toward the push: 0 right, 1 left, 2
                                // straight up.
                                int direction = 2;
                                if (pushSpeed > 0) {
                                    direction = 0;
                                } else if (pushSpeed < 0) {
                                    direction = 1;
                                }
                                GameScreen.playSound(this, 10, 1, true);
                                other.setAction(direction, 1);
                                // A rolling actor stays in state 14 instead of switching to the
                                // airborne state.
                                this.jump(pushSpeed, duration, this.state[10] != 14);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (dy < 0 && dy2 < 0) {
                    // Moving up into an actor stops the move under its bottom edge.
                    if (mode > 0 && (targetX != this.coords[0] || targetY != this.coords[1])) {
                        other.handleCollision(mode, this);
                    }
                    if (!other.isInactive()) {
                        collisionFlags |= 128 | (other.slot << 16);
                        targetY = (other.coords[1] + other.hitBox[3]) - this.hitBox[1];
                    }
                }
            }
        }
        // A carried actor reports its contacts but stays where its holder placed it.
        if (!this.carried) {
            this.setPosition(targetX, targetY);
        }
        return collisionFlags;
    }

    /**
     * Takes an actor kind, not a tile: true for kinds 0-3, 14, 15, 16 and 20, which a kind-13
     * actor in state 0 passes over.
     */
    private boolean isSafeTile(byte tileType) {
        return tileType < 4 || tileType == 14 || tileType == 15 || tileType == 16 || tileType == 20;
    }

    /**
     * Moves horizontally by dx without striking, then keeps the actor on the ground, and returns
     * the x distance actually travelled. Unless force is set, an actor with another standing on it
     * does not move.
     */
    private int applyHorizontalMove(int dx, boolean force) {
        if (!force && this.state[13] >= 0) {
            return 0;
        }
        if (this.kind == 4 && !force) {
            // a crate with another crate on top of it stays put
            int aboveSlot = this.world.getCell(this.state[0], this.state[1] - 1, 2);
            if (aboveSlot != 0) {
                Actor above = this.world.getSprite(aboveSlot - 1);
                if (above != null && above.kind == 4) {
                    return 0;
                }
            }
        }
        short originalX = this.coords[0];
        int collision = this.tryMove(dx, 0, 0);
        // For the player, a tile wall starts state 3 with state[4] = 0. An idle kind-3 or kind-4
        // actor met sideways, while the player is less than 192 faster, becomes the push target in
        // state[11], and state[4] = 1 makes updateState start pushing.
        if (this.kind == 0) {
            if ((collision & 1) != 0 || (collision & 4) != 0) {
                this.state[4] = 0;
                this.setAction(this.state[9], 3);
            }
            if ((collision & 16) != 0 || (collision & 64) != 0) {
                Actor pushed = this.world.getSprite((collision >> 24) & 255);
                if (pushed != null && (pushed.kind == 3 || pushed.kind == 4) && this.coords[3] - pushed.coords[3] < 192 && pushed.state[10] == 0) {
                    pushed.state[9] = this.state[9];
                    this.state[4] = 1;
                    this.setAction(this.state[9], 3);
                    this.state[11] = pushed.slot;
                }
            }
        }
        // A surface more than half a tile away starts a fall; that is tileInfo[8] * 8 units, 12
        // pixels for 24-pixel tiles. A smaller gap snaps the actor onto the surface, except that
        // kind 4 undoes its horizontal step instead.
        int baseline = this.groundY() - this.halfHeight;
        int gap = baseline - this.coords[1];
        if (Math.abs(gap) > (this.world.tileInfo[8] << 3)) {
            this.state[4] = 0;
            this.setAction(this.state[9], 5);
        } else if (gap != 0) {
            if (this.kind == 4) {
                this.setPosition(originalX, this.coords[1]);
            } else {
                this.setPosition(this.coords[0], baseline);
            }
        }
        return this.coords[0] - originalX;
    }

    /**
     * Tests a cell for a ledge. With resultBuffer null it only answers whether the cell is solid.
     * With a buffer it also writes the stand Y in [0] and, in [1], the x that puts this actor's
     * near box edge against the cell's near side. Tiles above 17 and tile 10 are open for ledges
     * but count as solid in the plain test.
     */
    private boolean probeTile(int tileX, int tileY, int[] resultBuffer) {
        int tileType = this.world.getCell(tileX, tileY, 0);
        if (tileType > 17 || tileType == 10) {
            return resultBuffer == null;
        }
        // An empty tile can still hold an actor in layer 2. Only kinds 4 and 6 offer a ledge;
        // other non-player actors count as solid only.
        if (tileType == 0) {
            int actorSlot = this.world.getCell(tileX, tileY, 2);
            if (actorSlot == 0) {
                return false;
            }
            Actor platform = this.world.getSprite(actorSlot - 1);
            if (platform == null || platform.kind == 0) {
                return false;
            }
            if (resultBuffer == null) {
                return true;
            }
            if (platform.kind != 4 && platform.kind != 6) {
                return false;
            }
            resultBuffer[0] = platform.coords[1] + platform.hitBox[1] + this.halfHeight;
            resultBuffer[1] = this.state[9] == 0 ? platform.coords[0] + platform.hitBox[0] - this.hitBox[2] : platform.coords[0] + platform.hitBox[2] - this.hitBox[0];
            return true;
        }
        // Any other tile gives its top edge in 1/16 units plus halfHeight: row 3 of 24-pixel tiles
        // gives 1152 + halfHeight.
        if (resultBuffer != null) {
            resultBuffer[0] = (tileY * this.world.tileInfo[8] << 4) + this.halfHeight;
            resultBuffer[1] = this.state[9] == 0 ? (this.world.tileInfo[6] * tileX << 4) - this.hitBox[2] : (this.world.tileInfo[6] * (tileX + 1) << 4) - this.hitBox[0];
        }
        return true;
    }

    /**
     * Sets the position and keeps dependent state in step. Tile indices come from the rounded
     * pixels, and an axis's index is recomputed only when that axis changed. For isTracking kinds
     * the layer-2 cell is cleared at the old tile before the move and written at the new one. The
     * player's move recentres the view; other actors recheck visibility.
     */
    void setPosition(int x, int y) {
        short[] tileCoords = this.world.pixelToTile(toPixels(x), toPixels(y), (short[]) null);
        if (this.isTracking()) {
            this.world.setCell(this.state[0], this.state[1], 2, 0);
        }
        if (x != this.coords[0]) {
            this.coords[0] = (short) x;
            this.state[0] = (byte) tileCoords[0];
        }
        if (y != this.coords[1]) {
            this.coords[1] = (short) y;
            this.state[1] = (byte) tileCoords[1];
        }
        if (this.isTracking()) {
            this.world.setCell(this.state[0], this.state[1], 2, this.slot + 1);
        }
        if (this.kind == 0) {
            this.world.centerViewOn(this.coords[0], this.coords[1], false, false);
        } else {
            this.checkOnScreen(this.world.clipRect);
        }
    }

    /**
     * A different set from isSolidKind: kinds 7, 8 and 23 are tracked here but are not solid
     * there, and kind 1 is the reverse.
     */
    private boolean isTracking() {
        return (this.kind >= 2 && this.kind <= 8) || this.kind == 14 || this.kind == 15 || this.kind == 23;
    }

    /**
     * Scans the column beside the actor on side direction, from row offset minYOffset to
     * maxYOffset. Returns the first offset whose probe succeeds, maxYOffset + 1 if none does, or
     * -10 if the column is off the grid. Rows above the actor are only tested for solidity; rows
     * at or below it fill resultBuffer.
     */
    private int findLedge(int direction, int[] resultBuffer, int minYOffset, int maxYOffset) {
        int tx = this.state[0] + directionSigns[direction];
        if (tx < 0 || tx >= this.world.cellGrid[0].length) {
            return -10;
        }
        for (int yOffset = minYOffset; yOffset <= maxYOffset; yOffset++) {
            if (this.probeTile(tx, this.state[1] + yOffset, yOffset < 0 ? (int[]) null : resultBuffer)) {
                return yOffset;
            }
        }
        return maxYOffset + 1;
    }

    /**
     * Grabs a ledge. This needs a row above, vertical speed under 320, an empty own cell, and an
     * open cell above the actor. It also needs a solid cell directly beside at the actor's row
     * with an open cell above that one, which is the only case where findLedge returns 0. The
     * actor then snaps to the ledge, enters state 8, and stands on any actor in the neighbouring
     * cell.
     */
    private boolean tryClimb() {
        if (this.state[1] <= 0 || this.coords[4] >= 320) {
            return false;
        }
        if (this.world.getCell(this.state[0], this.state[1], 0) <= 0) {
            int[] ledge = {0, 0};
            if (this.findLedge(this.state[9], ledge, -1, 0) == 0 && !this.probeTile(this.state[0], this.state[1] - 1, (int[]) null)) {
                this.setPosition(ledge[1], ledge[0]);
                this.state[4] = 0;
                this.setAction(this.state[9], 8);
                int tx = this.state[0] + directionSigns[this.state[9]];
                byte ty = this.state[1];
                int slot = this.world.getCell(tx, ty, 2);
                if (slot > 0) {
                    this.tryAttach(this.world.getSprite(slot - 1));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts a fall (state 5, phase 1, zero speed) when the ground is below the actor's feet, and
     * returns true only in that case.
     */
    private boolean fallIfAirborne() {
        if (this.groundY() - this.halfHeight - this.coords[1] > 0) {
            this.state[4] = 1;
            this.setVelocity(0, 0);
            this.setAction(this.state[9], 5);
            return true;
        }
        if (this.kind == 3) {
            this.setAction(this.state[9], 14);
            return false;
        }
        return false;
    }

    /**
     * Player state machine, run once per tick before handleKey. It counts the flash timer down as
     * an unsigned byte, advances the current state, and then lets input react to the animation
     * result. Being on the bottom row over an empty cell in states 0, 2, 5, 7, 10 or 14 means
     * death (state 17).
     */
    boolean updateState(int input) {
        int animResult = 0;
        if ((this.state[16] & 255) > 0) {
            this.state[16] = (byte) ((this.state[16] & 255) - 1);
        }
        switch (this.state[10]) {
            case 0:
                // coords[2] is the run-up: it decays while idle and grows to 3 while running, and
                // a jump from state 0 or 1 keeps horizontal speed only while it is above 0.
                if (this.coords[2] > 0) {
                    this.coords[2]--;
                }
                if (this.fallIfAirborne()) {
                    break;
                }
                // Standing on tile 11 starts state 13, which ends the level if the player is still
                // there when that animation wraps.
                if (this.world.getCell(this.state[0], this.state[1], 0) - 1 == 11) {
                    this.setAction(this.state[9], 13);
                    break;
                }
                animResult = this.advanceAnimation();
                // Each time the idle animation wraps, a randomBelow(8) result of 1 plays the
                // state-1 animation once.
                if (animResult == 4 && this.world.randomBelow(8) == 1) {
                    this.setAction(this.state[9], 1);
                }
                if (this.state[1] >= this.world.cellGrid.length - 1 && this.world.getCell(this.state[0], this.state[1], 0) == 0) {
                    this.setAction(this.state[9], 17);
                }
                break;
            case 1:
                if (this.fallIfAirborne()) {
                    break;
                }
                animResult = this.advanceAnimation();
                if (animResult == 4) {
                    this.setAction(this.state[9], 0);
                }
                break;
            case 2:
                if (this.coords[2] < 3) {
                    this.coords[2]++;
                }
                animResult = this.advanceAnimation();
                if (this.applyHorizontalMove(directionSigns[this.state[9]] * this.speed, false) != 0) {
                    this.world.dirtyFlags |= 1;
                }
                if (this.state[1] >= this.world.cellGrid.length - 1 && this.world.getCell(this.state[0], this.state[1], 0) == 0) {
                    this.setAction(this.state[9], 17);
                }
                break;
            case 3:
                animResult = this.advanceAnimation();
                if (this.state[6] > 2 && this.state[4] == 1) {
                    this.setAction(this.state[9], 4);
                }
                break;
            case 4:
                // Pushing moves the target in state[11] at half the player's speed, and the player
                // follows by the same amount while staying on the floor. When the target leaves
                // state 0, for example by starting to fall, the player steps 3 pixels forward,
                // unlinks and idles.
                if (this.state[11] < 0) {
                    this.setAction(this.state[9], 0);
                } else {
                    Actor pushed = this.world.getSprite(this.state[11]);
                    int horizontalMove = pushed.applyHorizontalMove(directionSigns[this.state[9]] * (this.speed >> 1), false);
                    if (horizontalMove != 0) {
                        this.advanceAnimation();
                        byte tileX = (byte) (toPixels(horizontalMove + this.coords[0]) / this.world.tileInfo[6]);
                        int floorY = this.world.findFloor(tileX, this.state[1], horizontalMove + this.coords[0], 2, this.coords[1], false, 0) - this.halfHeight;
                        this.setPosition(horizontalMove + this.coords[0], Math.min(floorY, this.coords[1]));
                    }
                    if (pushed.state[10] != 0) {
                        this.setPosition(this.coords[0] + (directionSigns[this.state[9]] * 48), this.coords[1]);
                        this.state[11] = -1;
                        this.setAction(this.state[9], 0);
                        this.world.canvas.resetInput();
                    }
                }
                this.world.dirtyFlags |= 1;
                break;
            case 5:
                this.updateCharge();
                if (this.state[1] >= this.world.cellGrid.length - 1 && this.world.getCell(this.state[0], this.state[1], 0) == 0) {
                    this.setAction(this.state[9], 17);
                }
                break;
            case 6:
                if (this.advanceAnimation() == 3) {
                    // The shot leaves 2 pixels inside the front edge of the box when the animation
                    // reaches its last frame.
                    this.world.fireShot(this.state[9] == 0 ? this.coords[0] + this.hitBox[2] - 32 : this.coords[0] + this.hitBox[0] + 32, this.coords[1], this.state[9], true);
                    this.setAction(this.state[9], 0);
                    this.world.canvas.resetInput();
                }
                break;
            // State 10 animates and then shares state 7's airborne handling.
            case 10:
                this.advanceAnimation();
            case 7:
                if (this.state[1] >= this.world.cellGrid.length - 1 && this.world.getCell(this.state[0], this.state[1], 0) == 0) {
                    this.setAction(this.state[9], 17);
                } else {
                    int drag = 0;
                    // Falling straight down strikes whatever is landed on with strength 100.
                    if (this.coords[4] > 0 && this.coords[3] == 0) {
                        drag = 100;
                    }
                    int collision = this.tryMove(this.coords[3], this.coords[4], drag);
                    this.setVelocity(this.coords[3], this.coords[4] + 16);
                    this.world.dirtyFlags |= 1;
                    // A non-zero state[4] counts to 5 and back to 0 before the rail and climb
                    // checks resume; releasing a ledge sets it to 1.
                    if (this.state[4] != 0) {
                        this.state[4]++;
                        if (this.state[4] > 5) {
                            this.state[4] = 0;
                        }
                    } else {
                        if (this.coords[4] < 0) {
                            // grab a ceiling rail when jumping into it
                            int clearance = this.world.findTopLimit(this.state[0], this.state[1], this.coords[0], 2, this.coords[1], false) - this.hitBox[1] - this.coords[1];
                            int tileAbove = this.world.getCell(this.state[0], this.state[1] - 1, 0);
                            // Tiles 4-6 above, with a clearance of at least -64 (4 pixels into the
                            // rail), snap Y to the cell and start state 11.
                            if (tileAbove >= 4 && tileAbove <= 6 && clearance >= -64) {
                                short[] snap = this.world.tileToPixel(this.state[0], this.state[1], null, true);
                                this.setPosition(this.coords[0], snap[1]);
                                this.setAction(this.state[9], 11);
                                break;
                            }
                        }
                        // A rising player does not try to climb. If the player is rising or the
                        // climb fails, walls stop dx, and a floor lands it when slower than 216
                        // and above the bottom row. A ceiling stops dy and starts state 10 with a
                        // 128-tick flash.
                        if (this.coords[4] < 0 || !this.tryClimb()) {
                            if (this.testFlag(collision, 0) || this.testFlag(collision, 2)) {
                                this.setVelocity(0, this.coords[4]);
                            }
                            if (this.testFlag(collision, 1)) {
                                if (this.coords[4] < 216 && this.state[1] < this.world.cellGrid.length - 1) {
                                    if (this.coords[4] >= 0) {
                                        this.setAction(this.state[9], 0);
                                    }
                                } else {
                                    this.setAction(this.state[9], 17);
                                }
                            }
                            if (this.testFlag(collision, 3)) {
                                this.setVelocity(this.coords[3], 0);
                                this.setAction(this.state[9], 10);
                                this.state[16] = -128;
                            }
                        }
                    }
                }
                break;
            case 8:
                animResult = this.advanceAnimation();
                // Finishes the pull-up when the animation wraps in phase 1, or in phase 2 once the
                // frame is not 0. The player then moves 24 pixels forward and 24 up and plays
                // state 9.
                if (animResult == 4 && this.state[4] == 1 || this.state[4] == 2 && this.state[6] != 0) {
                    this.setPosition(this.coords[0] + (directionSigns[this.state[9]] * 384), this.coords[1] - 384);
                    this.setAction(this.state[9], 9);
                }
                break;
            case 9:
                if (this.advanceAnimation() == 4) {
                    this.tryAttach((Actor) null);
                    this.setAction(this.state[9], 0);
                    // A one-unit downward move settles the player onto whatever is below and
                    // relinks it.
                    this.tryMove(0, 1, 0);
                }
                break;
            case 11:
                this.advanceAnimation();
                break;
            case 12: {
                animResult = this.advanceAnimation();
                // On a rail (state 12) the player keeps moving while the cell above its next step
                // is a rail tile 4-6. Otherwise it returns to state 11 and input is reset.
                int tileX = toPixels(this.coords[0] + directionSigns[this.state[9]] * this.speed) / this.world.tileInfo[6];
                int forwardTile = this.world.getCell(tileX, this.state[1] - 1, 0);
                if (forwardTile >= 4 && forwardTile <= 6) {
                    if (this.tryMove(directionSigns[this.state[9]] * this.speed, 0, 0) != 0) {
                        this.world.dirtyFlags |= 1;
                    }
                    break;
                }
                this.setAction(this.state[9], 11);
                this.world.canvas.resetInput();
                break;
            }
            case 13:
                if (this.advanceAnimation() == 4) {
                    if (this.world.getCell(this.state[0], this.state[1], 0) - 1 == 11) {
                        this.state[10] = -1;
                        this.world.finishLevel();
                        break;
                    }
                    // Leaving state 13 resets the roll phase and roll speed before rolling starts
                    // in state 14.
                    this.coords[5] = 0;
                    this.coords[2] = 0;
                    this.state[4] = 0;
                    this.setAction(this.state[9], 14);
                }
                break;
            case 14:
                this.updateMovement();
                if (this.state[1] >= this.world.cellGrid.length - 1 && this.world.getCell(this.state[0], this.state[1], 0) == 0) {
                    this.setAction(this.state[9], 17);
                }
                break;
            case 15:
                if (this.advanceAnimation() == 4) {
                    this.setAction(this.state[9], 0);
                }
                break;
            case 16:
                if (this.advanceAnimation() == 4) {
                    this.setPosition(this.coords[0] - (directionSigns[this.state[9]] * 384), this.coords[1] + 384);
                    this.setAction(this.state[9], 8);
                    this.world.collectOverlapping(this, 0, 0);
                }
                break;
            case 17:
                // When the dying animation wraps, a life is lost, and with none left the game
                // restarts. Otherwise the view scrolls to the respawn tile and the player returns
                // idle with full health, while world counter 3 rises by one up to 255. Until the
                // wrap, the body drops 2 pixels a tick toward the ground.
                if (this.advanceAnimation() == 4) {
                    this.lives[0]--;
                    if (this.lives[0] <= 0) {
                        this.world.canvas.startGame();
                        break;
                    }
                    short[] respawn = this.world.tileToPixel(this.state[2], this.state[3], null, true);
                    this.tryAttach((Actor) null);
                    short respawnX = respawn[0];
                    short respawnY = respawn[1];
                    this.state[10] = -1;
                    this.world.animateScrollTo(this.coords[0], this.coords[1], respawnX, respawnY);
                    this.setPosition(respawnX, respawnY);
                    this.state[14] = 100;
                    this.setAction(this.state[9], 0);
                    this.state[15] = 0;
                    this.state[16] = 0;
                    int collected = this.world.counter(3, 0, false);
                    if (collected < 255) {
                        collected++;
                    }
                    this.hasBonus = false;
                    this.carried = false;
                    this.world.counter(3, collected, true);
                    break;
                }
                if (this.groundY() > this.coords[1] + this.hitBox[2] + 64) {
                    this.tryMove(0, 32, 0);
                }
                break;
            case 18:
                // With no linked actor the player idles, or dies at zero health. Otherwise the
                // view scrolls to the linked actor, shows text 5 with index 0 if that actor is in
                // state 1 and 2 otherwise, and scrolls back. state[4] = -1 disables springboard
                // bounces until some state resets it.
                if (this.advanceAnimation() == 4) {
                    Actor linked = this.world.getSprite(this.state[11]);
                    if (linked == null) {
                        this.setAction(this.state[9], this.state[14] <= 0 ? 17 : 0);
                        break;
                    }
                    this.setAction(this.state[9], 0);
                    this.state[4] = -1;
                    this.world.animateScrollTo(this.coords[0], this.coords[1], linked.coords[0], linked.coords[1]);
                    this.world.showMessage(this.world.canvas.getText(5, linked.state[10] == 1 ? 0 : 2), linked.coords[0], linked.coords[1] - 192, 50, true);
                    this.world.animateScrollTo(linked.coords[0], linked.coords[1], this.coords[0], this.coords[1]);
                }
                break;
            default:
                break;
        }
        // Input is handled after the state update so it sees this tick's animation result; a frame
        // step (result 2 or more) requests a redraw.
        this.handleKey(input, animResult);
        if (animResult > 1) {
            this.world.dirtyFlags |= 1;
        }
        return false;
    }

    /**
     * Resolves contact between this actor and other, which is moving by (dx, dy), and returns true
     * when the contact should block other. Frame-less triggers never block, and pickups return
     * false so the player walks through them.
     */
    boolean handleTouch(Actor other, int dx, int dy) {
        if (this.frames == null) {
            // invisible trigger tiles
            if (other.kind == 0 && this.state[8] >= 0 && this.state[10] == 0 && Math.abs(this.state[0] - other.state[0]) < 1 && Math.abs(this.state[1] - other.state[1]) < 1) {
                // The trigger type is the top byte of the trigger's levelFlags header. Type 10
                // scrolls to the tile in the header's low two bytes, shows this trigger's text
                // line and scrolls back. Type 11 makes the trigger's tile the player's respawn
                // point. Either type fires once.
                switch ((this.world.levelFlags[this.state[8]][0] >> 24) & 255) {
                    case 10: {
                        int tileX = (this.world.levelFlags[this.state[8]][0] >> 8) & 255;
                        int tileY = this.world.levelFlags[this.state[8]][0] & 255;
                        short[] coords = this.world.tileToPixel(tileX, tileY, null, true);
                        short pixelX = coords[0];
                        short pixelY = coords[1];
                        this.world.animateScrollTo(other.coords[0], other.coords[1], coords[0], coords[1]);
                        this.world.showMessage(this.world.textLines[this.state[8]][0], pixelX, pixelY - 128, 50, true);
                        this.world.animateScrollTo(pixelX, pixelY, other.coords[0], other.coords[1]);
                        this.state[10] = -1;
                        break;
                    }
                    case 11:
                        if (this.state[10] == 0) {
                            other.state[2] = this.state[0];
                            other.state[3] = this.state[1];
                            this.state[10] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        // Hidden actors and kinds 9-13 never register a touch here.
        if (this.state[10] <= -1 || (this.kind > 8 && this.kind < 14)) {
            return false;
        }
        if (other.isHanging() && this.kind == 8) {
            return false;
        }
        // Overlap is tested on the open range between the two boxes' combined extents, widened on
        // one side by the move so a fast move cannot skip past. Boxes of ±192 and ±128 at rest
        // need an x offset strictly between -320 and 320.
        int offsetX = other.coords[0] - this.coords[0];
        int minX = this.hitBox[2] - other.hitBox[0];
        int maxX = this.hitBox[0] - other.hitBox[2];
        if (dx > 0) {
            maxX -= dx;
        } else {
            minX -= dx;
        }
        if (offsetX >= minX || offsetX <= maxX) {
            return false;
        }
        int offsetY = other.coords[1] - this.coords[1];
        int maxY = this.hitBox[3] - other.hitBox[1];
        int minY = this.hitBox[1] - other.hitBox[3];
        // A kind-13 actor in state 1 must reach 6 pixels further down before it touches the
        // player.
        if (this.kind == 0 && other.kind == 13 && other.state[10] == 1) {
            minY += 96;
        }
        if (dy > 0) {
            minY -= dy;
        } else {
            maxY -= dy;
        }
        if (offsetY > maxY || offsetY < minY) {
            return false;
        }
        if (other.kind != 0) {
            return true;
        }
        // While the player shows only its overlay, no actor acts on it.
        if (other.rendered) {
            return false;
        }
        switch (this.kind) {
            // Kind 3 makes its tile the player's respawn tile and disappears.
            case 3:
                other.state[2] = this.state[0];
                other.state[3] = this.state[1];
                this.state[10] = -1;
                this.setAction(0, -1);
                break;
            case 7:
            case 24:
            case 25:
                if (this.state[10] == 0) {
                    switch (this.kind) {
                        case 7:
                            GameScreen.playSound(this, 5, 1, true);
                            this.world.counters[4] += 10;
                            break;
                        case 24:
                            GameScreen.playSound(this, 3, 1, true);
                            other.lives[0]++;
                            // Lives stay between 0 and lives[2].
                            other.lives[0] = (byte) this.world.clamp(other.lives[0], 0, other.lives[2]);
                            break;
                        case 25:
                            GameScreen.playSound(this, 1, 1, true);
                            // Health 90 becomes 140, which wraps to -116 and is then set to 100;
                            // health 60 becomes 110, which the clamp brings down to 100.
                            other.state[14] += 50;
                            // the byte wraps when health is high
                            if (other.state[14] <= 0) {
                                other.state[14] = 100;
                            }
                            other.state[14] = (byte) this.world.clamp(other.state[14], 0, 100);
                            break;
                        default:
                            break;
                    }
                    this.state[10] = 1;
                    this.state[4] = 0;
                }
                return false;
            case 22:
                if (this.state[10] == 2) {
                    return false;
                }
                // Kind 22 harms a living player from its third frame on, unless it is already in
                // state 2.
                if (this.state[6] >= 2 && other.state[14] > 0) {
                    other.handleCollision(1000, this);
                }
                break;
            case 23:
                // A kind-23 actor catches a state-14 player only at an end of its swing. At frame
                // 0 it catches a player to its right facing left; at the last frame, a player to
                // its left facing right. The caught player is linked through state[11], snapped to
                // the catcher's origin and stopped.
                if (!other.carried && other.state[10] == 14) {
                    other.carried = false;
                    if (this.state[6] == 0) {
                        if (other.state[9] == 1 && other.coords[0] > this.coords[0]) {
                            other.carried = true;
                        }
                    } else if (this.state[6] == this.frames[this.state[7]].length - 1 && other.coords[0] < this.coords[0] && other.state[9] == 0) {
                        other.carried = true;
                    }
                    if (other.carried) {
                        other.state[11] = this.slot;
                        other.setPosition(this.coords[0], this.coords[1]);
                        other.setVelocity(0, 0);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the Y of the surface under the actor in 1/16 units. On a supporting actor that is
     * the support's top while x is within its box. Off the support's edge, unless running, the
     * floor is probed one speed step further out.
     */
    private int groundY() {
        short minX = this.coords[0];
        boolean squash = this.state[10] == 14;
        if (this.state[12] >= 0) {
            Actor parent = this.world.getSprite(this.state[12]);
            if (minX > parent.coords[0] + parent.hitBox[0] && minX < parent.coords[0] + parent.hitBox[2]) {
                return parent.coords[1] + parent.hitBox[1];
            }
            if (this.state[10] != 2) {
                int offset = minX - parent.coords[0];
                int probeX = minX + this.speed * offset / Math.abs(offset);
                return this.world.findFloor(toPixels(probeX) / this.world.tileInfo[6], this.state[1], probeX, 2, this.coords[1], squash, 0);
            }
        }
        // In state 14, pipe tiles 12, 13, 14, 19 and 21 give the bottom of the cell minus 2
        // pixels.
        if (squash) {
            switch (this.world.getCell(this.state[0], this.state[1], 0) - 1) {
                case 12:
                case 13:
                case 14:
                case 19:
                case 21:
                    return ((this.state[1] + 1) * this.world.tileInfo[8] - 2) << 4;
                default:
                    break;
            }
        }
        // A running player over a kind-4 or kind-6 actor in the cell below uses that actor's top,
        // so it can run across without falling.
        if (this.kind == 0 && this.state[10] == 2) {
            int underTile = this.world.getCell(this.state[0], this.state[1] + 1, 2) - 1;
            if (underTile >= 0) {
                Actor under = this.world.getSprite(underTile);
                if (under != null && (under.kind == 4 || under.kind == 6)) {
                    return under.coords[1] + under.hitBox[1];
                }
            }
        }
        return this.world.findFloor(this.state[0], this.state[1], minX, 2, this.coords[1], squash, 0);
    }

    /**
     * Toggles a waypoint actor whose state[8] equals cmd. A stopped one starts toward waypoint 1
     * after a 12-tick pause, and a moving one stops. Returns whether it matched.
     */
    private boolean isTargeted(int cmd) {
        if (this.state[8] != cmd) {
            return false;
        }
        if (this.state[10] != 1) {
            int startIndex = 0;
            if (startIndex >= 0) {
                this.state[4] = (byte) startIndex;
            }
            this.setAction(0, 1);
            this.state[6] = 12;
        } else {
            this.setAction(0, 0);
        }
        return true;
    }

    /**
     * Reacts to the player using this actor, and returns true when the player should enter state
     * 18.
     */
    private boolean handleBlock(Actor other) {
        // Kind 8 toggles every actor whose state[8] equals its header value and points the
        // player's state[11] at each one, so the last match wins. It then flips itself between
        // states 0 and 1.
        if (this.kind == 8) {
            byte caption = this.state[8];
            if (caption >= 0) {
                int flags = this.world.levelFlags[caption][0];
                for (int i = 0; i < this.world.sprites.size(); i++) {
                    Actor act = (Actor) this.world.sprites.elementAt(i);
                    if (act.isTargeted(flags)) {
                        other.state[11] = act.slot;
                        other.setAction(other.state[9], 18);
                    }
                }
                this.setAction(0, 1 - this.state[10]);
            }
            return true;
        }
        if (other.kind != 0 || this.kind != 22) {
            return false;
        }
        // A kind-22 actor is disarmed (state 2) only when it is in state 1, before its third
        // frame, and the player is alive. Otherwise the player takes 1000.
        if (this.state[10] != 1 || other.state[10] == 17 || this.state[6] >= 2) {
            other.handleCollision(1000, this);
            return true;
        }
        this.setAction(this.state[9], 2);
        return true;
    }

    /**
     * Key 0 means nothing is held. Running stops only on a frame step and pushing ends. During the
     * edge drop, letting go steps back and sets phase 2, which returns to idle. Rail movement
     * stops only on a frame step. While carried, only the fire keys (3, -7, -5) act.
     */
    void handleKey(int key, int animResult) {
        if (key == 0) {
            // no key held
            switch (this.state[10]) {
                case 2:
                    if (animResult != 2 && animResult != 3) {
                        break;
                    }
                    GameScreen.playSound(this, -1, 0, true);
                    this.setAction(this.state[9], 0);
                    break;
                case 3:
                    this.state[11] = -1;
                    this.setAction(this.state[9], 0);
                    break;
                case 4:
                    this.state[11] = -1;
                    this.setAction(this.state[9], 0);
                    break;
                case 5:
                    if (this.state[4] <= 0) {
                        this.setPosition(this.coords[0] - directionSigns[this.state[9]] * this.speed, this.coords[1]);
                        this.state[4] = 2;
                    }
                    break;
                case 12:
                    if (animResult != 2 && animResult != 3) {
                        break;
                    }
                    this.setAction(this.state[9], 11);
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.carried && key != Canvas.KEY_NUM3 && key != -7 && key != -5) {
            return;
        }
        switch (this.state[10]) {
            case 0:
            case 1:
                switch (key) {
                    case -7:
                    case -5:
                    case Canvas.KEY_NUM3:
                        // The world's fireShot decides whether a shot is possible. If not, the
                        // first actor within four speed steps ahead whose handleBlock returns true
                        // starts state 18; failing that, the player plays state 1.
                        if (this.world.fireShot(this.state[9] == 0 ? this.coords[0] + this.hitBox[2] - 32 : this.coords[0] + this.hitBox[0] + 32, this.coords[1], this.state[9], false)) {
                            this.setAction(this.state[9], 6);
                        } else {
                            Vector sprites = this.world.collectOverlapping(this, directionSigns[this.state[9]] * this.speed * 4, 0);
                            for (int i = 0; i < sprites.size(); i++) {
                                if (((Actor) sprites.elementAt(i)).handleBlock(this)) {
                                    this.world.canvas.resetInput();
                                    this.setAction(this.state[9], 18);
                                    return;
                                }
                            }
                            this.setAction(this.state[9], 1);
                        }
                        return;
                    case -2:
                        // If none of rows 0-2 in the column on the opposite side is solid, the
                        // player centres on its tile (or its platform's x) and drops to hang in
                        // state 16. Otherwise, unless a flash is running, it stops and enters
                        // state 13.
                        if (this.findLedge(1 - this.state[9], null, 0, 2) > 2) {
                            short[] target = this.world.tileToPixel(this.state[0], this.state[1], null, true);
                            if (this.state[12] >= 0) {
                                Actor platform = this.world.getSprite(this.state[12]);
                                if (this.state[9] > 0) {
                                    target[0] = platform.coords[0];
                                } else {
                                    target[0] = platform.coords[0];
                                }
                            }
                            this.setPosition(target[0], this.coords[1]);
                            this.setAction(this.state[9], 16);
                            this.state[4] = 0;
                        } else if (this.state[16] == 0) {
                            this.setVelocity(0, 0);
                            this.setAction(this.state[9], 13);
                        }
                        this.world.canvas.resetInput();
                        break;
                    case -1:
                        // Jumps with lift 108, keeping horizontal speed only after a run-up.
                        this.jump(this.coords[2] > 0 ? this.speed * directionSigns[this.state[9]] : 0, 108, true);
                        this.coords[2] = 0;
                        return;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
                break;
            case 7:
                // In the air the direction keys only turn the player, restarting the airborne
                // animation for the new facing.
                switch (key) {
                    case -4:
                        if (this.state[9] != 0) {
                            this.setAction(0, 7);
                        }
                        return;
                    case -3:
                        if (this.state[9] != 1) {
                            this.setAction(1, 7);
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                switch (key) {
                    // Letting go falls with state[4] = 1 so the climb checks pause briefly; key -1
                    // pulls up 24 pixels forward and 24 up.
                    case -2:
                        this.setAction(this.state[9], 7);
                        this.state[4] = 1;
                        this.setVelocity(0, 0);
                        break;
                    case -1:
                        this.setPosition(this.coords[0] + directionSigns[this.state[9]] * 384, this.coords[1] - 384);
                        this.setAction(this.state[9], 9);
                        break;
                    default:
                        break;
                }
                this.world.canvas.resetInput();
                return;
            case 14: {
                // Inside pipe tiles 12-21 every key is ignored.
                int cell = this.world.getCell(this.state[0], this.state[1], 0) - 1;
                if (cell >= 12 && cell <= 21) {
                    return;
                }
                switch (key) {
                    case -7:
                    case -5:
                    case Canvas.KEY_NUM3:
                        if (this.carried) {
                            // launched at the angle of the holder's current frame
                            GameScreen.playSound(this, 6, 1, true);
                            Actor launcher = this.world.getSprite(this.state[11]);
                            int frameCount = launcher.frames[launcher.state[7]].length;
                            launcher.setAction(launcher.state[9], 1);
                            // Spreads the holder's frames evenly over 0 to 180, so with 5 frames,
                            // frame 1 gives 45. The launch velocity is 216 times cosScaled or
                            // sinScaled divided by 100000, with a positive sine going upward.
                            int angle = 180 / (frameCount - 1) * launcher.state[6];
                            this.coords[3] = (short) (216 * this.world.cosScaled(angle) / 100000);
                            this.coords[4] = (short) (-216 * this.world.sinScaled(angle) / 100000);
                            this.state[11] = -1;
                            this.carried = false;
                        }
                        return;
                    case -1: {
                        // Key -1 ends rolling. If the stand position is level with or above the
                        // current y, the player snaps onto it and plays state 15; otherwise it
                        // becomes airborne.
                        int standY = this.groundY() - this.hitBox[3];
                        if (standY <= this.coords[1]) {
                            this.setPosition(this.coords[0], standY);
                            this.setAction(this.state[9], 15);
                        } else {
                            this.setAction(this.state[9], 7);
                        }
                        this.world.canvas.resetInput();
                        this.coords[2] = 0;
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                return;
        }
        // Reached from states 0-4, 11 and 12. Keys -4 and -3 map to facings 0 and 1.
        int direction = -1;
        switch (key) {
            case -4:
                direction = 0;
                break;
            case -3:
                direction = 1;
                break;
            case -2:
                // Key -2 drops off a rail into the airborne state.
                switch (this.state[10]) {
                    case 11:
                    case 12:
                        this.setAction(this.state[9], 7);
                        this.setVelocity(0, 0);
                        this.state[4] = 0;
                        this.world.canvas.resetInput();
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                // Key -1 here jumps only while running, carrying the running speed.
                if (this.state[10] != 2) {
                    break;
                }
                this.jump(this.state[10] == 2 ? directionSigns[this.state[9]] * this.speed : 0, 108, true);
                break;
            default:
                break;
        }
        if (direction >= 0) {
            // Turning ends pushing (states 3 and 4) in idle; any other state restarts in the new
            // facing.
            if (this.state[9] != direction) {
                switch (this.state[10]) {
                    case 3:
                    case 4:
                        this.state[11] = -1;
                        this.setAction(direction, 0);
                        break;
                    default:
                        this.setAction(direction, this.state[10]);
                        break;
                }
            } else {
                // Pressing toward the current facing starts a run from idle at frame 1 with no
                // run-up, or moves along a rail from state 11.
                switch (this.state[10]) {
                    case 2:
                    case 3:
                    case 4:
                    case 12:
                        break;
                    case 11:
                        this.setAction(direction, 12);
                        this.world.dirtyFlags |= 1;
                        break;
                    default:
                        this.coords[2] = 0;
                        this.setAction(direction, 2);
                        this.state[6] = 1;
                        this.world.dirtyFlags |= 1;
                        break;
                }
            }
        }
    }

    /**
     * Resets input, then grabs a ledge if tryClimb can, setting phase 2 so state 8 finishes early.
     * Otherwise it sets velocity (horizontal, -vertical), optionally enters state 7, and clears
     * state[4].
     */
    private void jump(int horizontal, int vertical, boolean animate) {
        this.world.canvas.resetInput();
        if (this.tryClimb()) {
            this.state[4] = 2;
            return;
        }
        this.setVelocity(horizontal, -vertical);
        if (animate) {
            this.setAction(this.state[9], 7);
        }
        this.state[4] = 0;
    }

    // true if bit "flag" or bit "flag + 4" is set
    private boolean testFlag(int value, int flag) {
        // Flags 32 (actor below) and 2 (tile floor) both satisfy testFlag(flags, 1).
        if (((value >> flag) & 1) == 0 && ((value >> (flag + 4)) & 1) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether other may stand on this actor. Returns 21 for a kind-21 actor under the
     * player, and 0 when other can stand on a kind 4-6 actor. Returns 2 when that actor is in
     * state 6, hidden, or other's x is outside its span, and 1 for every other kind.
     */
    private int checkEntry(Actor other, boolean allowBlock) {
        if (this.kind == 21 && other.kind == 0) {
            return 21;
        }
        if (this.kind >= 4 && this.kind <= 6) {
            if (this.state[10] == 6 || this.state[10] <= -1) {
                return 2;
            }
            short otherX = other.coords[0];
            // With allowBlock the span grows by other's box on both sides, so any overlap counts;
            // without it, other's origin must lie inside this box.
            if (otherX <= this.coords[0] + this.hitBox[0] - (allowBlock ? other.hitBox[2] : 0) || otherX >= this.coords[0] + this.hitBox[2] - (allowBlock ? other.hitBox[0] : 0)) {
                return 2;
            }
            // When the player stands on an idle kind-6 actor with a header, the view scrolls to
            // the header's tile, shows text 5/1 and returns. The actor then moves to state 2, so
            // this happens once.
            if (this.kind == 6 && other.kind == 0 && this.state[10] == 0) {
                byte caption = this.state[8];
                if (caption >= 0) {
                    int tileX = (this.world.levelFlags[caption][0] >> 8) & 255;
                    int tileY = this.world.levelFlags[caption][0] & 255;
                    short[] coords = this.world.tileToPixel(tileX, tileY, null, true);
                    short pixelX = coords[0];
                    short pixelY = coords[1];
                    this.world.animateScrollTo(other.coords[0], other.coords[1], pixelX, pixelY);
                    this.world.showMessage(this.world.canvas.getText(5, 1), pixelX, pixelY - 128, 50, true);
                    this.world.animateScrollTo(pixelX, pixelY, other.coords[0], other.coords[1]);
                    this.setAction(0, 2);
                }
            }
            return 0;
        }
        return 1;
    }

    /**
     * Rolling physics for state 14: moves by the velocity, centres in pipes, turns or bounces on
     * walls and actors, follows slopes, applies gravity off the ground, and advances the roll
     * animation by the distance rolled. A running flash timer first feeds key -1, which may stand
     * the actor up and end the update.
     */
    private void updateMovement() {
        // slope is 10 * |dx / dy|, or 100 without vertical motion; small values mean mostly
        // vertical movement, so dx 16 with dy 64 gives 2.
        int slope = this.coords[4] != 0 ? Math.abs(this.coords[3] * 10 / this.coords[4]) : 100;
        if ((this.state[16] & 255) > 0) {
            this.handleKey(-1, 0);
        }
        if (this.state[10] != 14) {
            return;
        }
        int collision = 0;
        if (this.coords[3] != 0 || this.coords[4] != 0) {
            collision = this.tryMove(this.coords[3], this.coords[4], 0);
        }
        int cell = this.world.getCell(this.state[0], this.state[1], 0) - 1;
        // state[4] cycles from 0 to 99 and drives drawSprite's overlay frame.
        if (this.state[4] + 1 < 100) {
            this.state[4]++;
        } else {
            this.state[4] = 0;
        }
        // keep the actor centred in pipe tiles
        switch (cell) {
            case 12:
            case 13:
            case 14:
                this.setVelocity(this.coords[3], 0);
                // Pipe centring uses 24-pixel cells: row 3 gives (3 * 24 + 12) * 16 = 1344.
                this.setPosition(this.coords[0], (this.state[1] * 24 + 12) << 4);
                break;
            case 15:
            case 16:
            case 17:
                this.setVelocity(0, this.coords[4]);
                this.setPosition((this.state[0] * 24 + 12) << 4, this.coords[1]);
                break;
            case 18:
            case 19:
            case 20:
            case 21:
                // Tiles 18-21 recentre x only on a fast, nearly vertical drop.
                if (this.coords[4] > 16 && Math.abs(this.coords[3]) < 16) {
                    this.coords[0] = (short) ((this.state[0] * 24 + 12) << 4);
                }
                break;
            default:
                break;
        }
        if ((collision & 1) != 0 || (collision & 4) != 0) {
            // A wall hit on tiles 18 and 20 turns horizontal speed into downward speed, and on 19
            // and 21 into upward speed.
            switch (cell) {
                case 18:
                case 20:
                    this.setVelocity(this.coords[3], Math.abs(this.coords[3]));
                    this.setVelocity(0, this.coords[4]);
                    break;
                case 19:
                case 21:
                    this.setVelocity(this.coords[3], -Math.abs(this.coords[3]));
                    this.setVelocity(0, this.coords[4]);
                    break;
                default:
                    // A wall beside slope tiles (codes 1 or 2) deflects a move with slope 24 or
                    // more: dy becomes -0.446 and dx 0.895 of the old dx, so dx 100 gives dy -44
                    // and dx 89. A player against a plain wall bounces back at half speed.
                    switch (this.probeSide(this.coords[3] > 0 ? 0 : 1)) {
                        case 1:
                        case 2:
                            if (slope < 24) {
                                break;
                            }
                            this.setVelocity(this.coords[3], (((-this.coords[3]) * 446) / 1000));
                            this.setVelocity((this.coords[3] * 895) / 1000, this.coords[4]);
                            break;
                        default:
                            if (this.kind != 0) {
                                break;
                            }
                            this.setVelocity((-this.coords[3]) >> 1, this.coords[4]);
                            break;
                    }
                    break;
            }
        }
        if ((collision & 2) != 0 || (collision & 8) != 0) {
            // Floor or ceiling hits on tiles 18-21 turn vertical speed into horizontal speed.
            // Elsewhere the player stops vertically and other kinds take 100 damage themselves.
            switch (cell) {
                case 18:
                case 19:
                    this.setVelocity(-Math.abs(this.coords[4]), 0);
                    break;
                case 20:
                case 21:
                    this.setVelocity(Math.abs(this.coords[4]), 0);
                    break;
                default:
                    if (this.kind != 0) {
                        this.handleCollision(100, this);
                        break;
                    }
                    this.setVelocity(this.coords[3], 0);
                    break;
            }
        }
        // A side contact strikes the other actor with the horizontal speed, and the reply decides
        // the reaction. 0 reflects, 1 rebounds at 16, and 2 slows to a quarter through an actor
        // that is now inactive or bounces back at half speed. -1 ends the whole update.
        // Non-players then take 100 themselves.
        if ((collision & 16) != 0 || (collision & 64) != 0) {
            Actor actor = this.world.getSprite((collision >> 24) & 255);
            switch (actor.handleCollision(Math.abs(this.coords[3]), this)) {
                case 0:
                    this.setVelocity(-this.coords[3], this.coords[4]);
                    break;
                case 1:
                    this.setVelocity(this.coords[3] > 0 ? -16 : 16, this.coords[4]);
                    break;
                case 2:
                    if (actor.isInactive()) {
                        this.setVelocity(this.coords[3] >> 2, this.coords[4]);
                        break;
                    }
                    this.setVelocity((-this.coords[3]) >> 1, this.coords[4]);
                    break;
                default:
                    return;
            }
            if (this.kind != 0) {
                this.handleCollision(100, this);
            }
        }
        // Vertical contacts with actors are handled only outside pipe tiles.
        if (((collision & 32) != 0 || (collision & 128) != 0) && cell < 0) {
            Actor ceilingActor = this.world.getSprite((collision >> 16) & 255);
            switch (ceilingActor.handleCollision(Math.abs(this.coords[4]), this)) {
                case 0:
                    this.setVelocity(this.coords[3], -this.coords[4]);
                    break;
                case 1:
                    this.setVelocity(this.coords[3], 0);
                    break;
                case 2:
                    if (ceilingActor.isInactive()) {
                        this.setVelocity(this.coords[3], this.coords[4] >> 2);
                        break;
                    }
                    this.setVelocity(this.coords[3], (-this.coords[4]) >> 1);
                    break;
                default:
                    break;
            }
            if (this.kind != 0) {
                this.handleCollision(100, this);
            }
        }
        // More than 1 pixel above the ground, within 3 pixels, on a gentle approach (slope under
        // 21) with a slope tile below, the actor snaps down and keeps rolling along the slope.
        // Otherwise gravity applies outside tiles 12-14.
        int distFromGround = this.groundY() - this.hitBox[2] - this.coords[1];
        if (distFromGround > 16) {
            int side = this.probeSide(2);
            if (distFromGround <= 48 && slope < 21 && (side == 1 || side == 2)) {
                // follow a slope down instead of falling off it
                this.setPosition(this.coords[0], this.coords[1] + distFromGround - 16);
                if (side == 1) {
                    // Slope code 1 adds 9 to dx and code 2 subtracts 9. Each then sets dy to
                    // descend at half the horizontal speed, and the roll speed in coords[2]
                    // follows |dx|.
                    this.setVelocity(this.coords[3] + 9, this.coords[4]);
                    this.setVelocity(this.coords[3], this.coords[3] >> 1);
                } else {
                    this.setVelocity(this.coords[3] - 9, this.coords[4]);
                    this.setVelocity(this.coords[3], -(this.coords[3] >> 1));
                }
                this.coords[2] = (short) Math.abs(this.coords[3]);
            } else if (cell < 12 || cell > 14) {
                this.setVelocity(this.coords[3], this.coords[4] + 16);
            }
        } else {
            switch (this.probeSide(2)) {
                case 1:
                    this.setVelocity(this.coords[3] + 9, this.coords[4]);
                    this.setVelocity(this.coords[3], this.coords[3] >> 1);
                    this.coords[2] = (short) Math.abs(this.coords[3]);
                    break;
                case 2:
                    this.setVelocity(this.coords[3] - 9, this.coords[4]);
                    this.setVelocity(this.coords[3], -(this.coords[3] >> 1));
                    this.coords[2] = (short) Math.abs(this.coords[3]);
                    break;
                default:
                    // On flat ground vertical speed is dropped unless the actor is in pipe tiles
                    // or moving upward.
                    if (cell >= 12 && cell <= 21 || this.coords[4] < 0) {
                        break;
                    }
                    this.setVelocity(this.coords[3], 0);
                    this.coords[2] = (short) Math.abs(this.coords[3]);
                    break;
            }
        }
        if (this.coords[3] != 0) {
            // Reversing mirrors the roll phase, from p to 1023 - p, so the frames keep turning the
            // visible way.
            int direction = this.coords[3] > 0 ? 0 : 1;
            if (direction != this.state[9]) {
                this.setAction(direction, 14);
                this.coords[5] = (short) (1023 - this.coords[5]);
            }
        }
        if (this.coords[2] != 0) {
            // The roll phase advances by roll speed modulo 1024 and selects the frame
            // proportionally: phase 600 with 8 frames shows frame 4.
            this.coords[5] = (short) ((this.coords[5] + this.coords[2]) % 1024);
            int frameCount = this.frames[this.state[7]].length;
            this.state[6] = (byte) ((this.coords[5] * frameCount) / 1024);
        }
        this.world.dirtyFlags |= 1;
    }

    /**
     * Classifies the actor's own cell or, if that gives 0, a neighbour: for side 0 the cell to the
     * right then down-right, for 1 left then down-left, for 2 below, and for any other side above.
     */
    private int probeSide(int side) {
        byte bx = this.state[0];
        byte by = this.state[1];
        int direct = classifyTile(bx, by);
        if (direct != 0) {
            return direct;
        }
        switch (side) {
            case 0: {
                direct = classifyTile(bx + 1, by);
                if (direct == 0) {
                    direct = classifyTile(bx + 1, by + 1);
                }
                break;
            }
            case 1: {
                direct = classifyTile(bx - 1, by);
                if (direct == 0) {
                    direct = classifyTile(bx - 1, by + 1);
                }
                break;
            }
            case 2: {
                direct = classifyTile(bx, by + 1);
                break;
            }
            default: {
                direct = classifyTile(bx, by - 1);
                break;
            }
        }
        return direct;
    }

    /**
     * Groups layer-0 tiles as updateMovement uses them: 4 for tiles 12-14 (Y locked), 5 for 15-17
     * (X locked), 3 for 18-21, and 2 and 1 for the two slope directions; anything else gives 0.
     */
    private int classifyTile(int tx, int ty) {
        switch (this.world.getCell(tx, ty, 0) - 1) {
            case 12:
            case 13:
            case 14:
                return 4;
            case 15:
            case 16:
            case 17:
                return 5;
            case 18:
            case 19:
            case 20:
            case 21:
                return 3;
            case 22:
            case 24:
            case 25:
            case 26:
                return 2;
            case 23:
            case 27:
            case 28:
            case 29:
                return 1;
            default:
                return 0;
        }
    }

    // integer square root by bisection
    private int isqrt(int i) {
        // Keeps low squared at or below i and high squared above it, halving the gap each step,
        // and returns floor(sqrt(i)) for i of 2 or more: 3456 gives 58.
        int low = 0;
        int high = i;
        int mid = i >> 1;
        while (high - low > 1) {
            if (mid * mid > i) {
                high = mid;
                mid = (low + high) >> 1;
                continue;
            }
            low = mid;
            mid = (low + high) >> 1;
        }
        return mid;
    }

    /**
     * Both values are cast to short, so anything beyond ±32767 wraps.
     */
    public void setVelocity(int dx, int dy) {
        this.coords[3] = (short) dx;
        this.coords[4] = (short) dy;
    }

    /**
     * Draws the current frame at the given screen position, without draw's on-screen, state and
     * blink checks.
     */
    void drawAt(Graphics g, short[] screenExtent, int drawX, int drawY) {
        this.world.canvas.drawSpriteGroup(g, this.frames[this.state[7]], drawX, drawY, this.state[6], -1, screenExtent);
    }
}
