import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Main game logic controller.
 */
public class GameWorld {

	protected GameScreen canvas;
	public int           levelCount = 1;
	
	private String       recordName = "game";
		
	protected short[]    tileSet;
	protected String     title;
	/**
	 * Index data + 1 holds the bit shift of cell field 'data' (0..4). Indices 6 and 8 are the cell
	 * width and height in pixels. Half of 10 and 11 is the cell-center offset, and both also
	 * divide the visible cell range.
	 */
	protected byte[]     tileInfo;
	/**
	 * Bit mask of each cell field 0..4 after shifting; a mask of 0 means the field does not exist.
	 */
	protected int[]      tileFlags;
	/**
	 * Two entries per tile type: the frame at the even index and an info word at the odd one. If
	 * bit 15 of the info word is set, its low seven bits minus 32 are a vertical offset.
	 */
	protected short[]    tileImages;
	/**
	 * Index 0 lists animation indices for the object layer (cell field 1), index 1 those for
	 * sprites. The first sprite entry is used for the hero, and the last for the graphic drawn at
	 * arrowPos.
	 */
	protected byte[][]   objectRefs;
	protected String[][] textLines;
	protected int[][]    levelFlags;
	protected int[][]    cellGrid;
	/**
	 * [0..1] scratch pixel position written by tileToPixel and pixelToTile. [2..5] visible cells:
	 * left, top, right and bottom, with right and bottom exclusive. [6..7] screen position of map
	 * pixel 0. [8..9] map width and height in pixels. [10..11] upper limits for [4] and [5].
	 * [12..13] inspection cursor cell.
	 */
	protected short[]    viewport;
	/**
	 * Bits 0 and 1 request a map redraw in paintGame; 0x7F marks everything.
	 */
	protected byte       dirtyFlags = 0x7F;
	/**
	 * Left, top, right and bottom, not width and height.
	 */
	protected short[]    clipRect;
	
	private boolean      paused = true;
	
	/** Game counters.  Index 0: frame counter; 1: packed byte counters (see counter());
	 * 2: score; 3: level time counter; 4: bonus count. */
	protected int[]    counters = new int[5];
	
	protected Actor    heroSprite;    /* level hero instance */
	protected Actor    shotSprite;    /* controlled projectile instance */
	protected Vector   sprites;       /* level sprite instances */
	protected Vector   collisionList;
	protected Vector   extraSprites;
	
	protected Vector   backgroundImages = new Vector();
	
	/** Random number generator instance */
	private Random     random = new Random();
	
	/**
	 * While set, paint draws nothing and the next runFrame wipes the screen once.
	 */
	private boolean    needsReset = false;
	
	/**
	 * Slot numbers, as strings, of type 4 sprites; drawMap draws them beneath the tiles.
	 */
	private Vector     markers = new Vector();
	
	boolean            ready = false;
	
	/** Sine and cosine samples for 0..45 degrees with amplitude 100000, used as a
	 * lookup table for the sinScaled() and cosScaled() methods. */
	private static final int[][] SIN_COS_TABLE =
	{
		{ 0, 100000 }, { 1745, 99985 }, { 3490, 99939 }, { 5234, 99863 }, { 6976, 99756 }, 
		{ 8716, 99619 }, { 10453, 99452 }, { 12187, 99255 }, { 13917, 99027 }, { 15643, 98769 }, 
		{ 17365, 98481 }, { 19081, 98163 }, { 20791, 97815 }, { 22495, 97437 }, { 24192, 97030 }, 
		{ 25882, 96593 }, { 27564, 96126 }, { 29237, 95630 }, { 30902, 95106 }, { 32557, 94552 }, 
		{ 34202, 93969 }, { 35837, 93358 }, { 37461, 92718 }, { 39073, 92050 }, { 40674, 91355 }, 
		{ 42262, 90631 }, { 43837, 89879 }, { 45399, 89101 }, { 46947, 88295 }, { 48481, 87462 }, 
		{ 50000, 86603 }, { 51504, 85717 }, { 52992, 84805 }, { 54464, 83867 }, { 55919, 82904 }, 
		{ 57358, 81915 }, { 58779, 80902 }, { 60182, 79864 }, { 61566, 78801 }, { 62932, 77715 }, 
		{ 64279, 76604 }, { 65606, 75471 }, { 66913, 74314 }, { 68200, 73135 }, { 69466, 71934 }, 
		{ 70711, 70711 }
	};
	
	/** Index 0: main state (0 intro, 1 play, 2 menu); index 1: sub state. */
	private byte[] stateCodes = { 0, 0 };
	
	
	/**
	 * Constructs a new GameWorld object to be run by a given
	 * GameScreen instance.
	 */
	public GameWorld(GameScreen canvas, int numLevels) {
		/* set mandatory fields */
		this.canvas = canvas;
		levelCount = numLevels;
		
		/* pre-allocate commonly used arrays */
		viewport = new short[14];
		
		/* level objects */
		objectRefs = new byte[2][];
		
		/* initialize clip rectangle */
		clipRect = new short[4];
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = GameScreen.screenWidth;
		clipRect[3] = GameScreen.screenHeight;
		
		/* initialize sprite instances */
		sprites = new Vector();
		collisionList = new Vector();
		extraSprites = new Vector();
		// Slots 127 and 126 are reserved in getSprite; level sprites use their list index as slot.
		heroSprite = new Actor(this, (byte)127);
		shotSprite = new Actor(this, (byte)126);
		
		random.setSeed(System.currentTimeMillis());
		
		lineHeight = (byte)(canvas.font.getHeight() + 8);
		// Main state -1 makes the first enterLevel(0) run the intro instead of a level.
		setState(0, -1, false);
	}
	
	
	/**
	 * Retrieves one of the sprite instance objects for this GameWorld.
	 * A value of 126 means the shot Actor instance; a value of 127,
	 * the hero sprite object; other values are interpreted as indices
	 * in the level sprite list.
	 */
	Actor getSprite(int slot) {
		if (slot < 0) {
			return null;
		} else {
			// Slots 126 and 127 never reach the sprite list, so it must stay below 126 entries for
			// each index to be addressable.
			switch (slot) {
			case 126: return shotSprite;
			case 127: return heroSprite;
			}
		}
		if (slot >= sprites.size()) {
			return null;
		} else {
			return (Actor)sprites.elementAt(slot);
		}
	}
	
	
	/**
	 * Resets the game world and loads level data for the given level.
	 */
	private boolean loadLevel(int number, boolean full) {
		/* load level data and graphics */
		if (!canvas.loadLevel(number, this, true)) {
			// A failed load pauses the world, so the next runFrame releases all level data.
			paused = true;
			return false;
		}
		// Byte 2 of the packed counters is the level index. 0..levelCount-1 are play levels;
		// higher values are the intro, menu and closing scenes.
		counter(2, number, true);
		
		/* set up the shot sprite and the projectile sprites */
		byte j;
		// Bits 4..9 of an animation id give the sprite type. Type 9 configures the shot sprite;
		// type 13 is the projectile template, whose index spawnProjectile reads from
		// shotSprite.coords[2].
		for (int p = 0; p < objectRefs[1].length; p++) {
			j = objectRefs[1][p];
			switch ((canvas.animIds[j] >> 4) & 63) {
			case 9 :
				shotSprite.spawn(0, 0, canvas.animations[j], canvas.animIds[j], 0, full);
				break;
			case 13:
				shotSprite.coords[2] = j;
				for (int k = 0; k < extraSprites.size(); k++) {
					((Actor)extraSprites.elementAt(k)).spawn(0, 0,
						canvas.animations[j], canvas.animIds[j], 0, full);
				}
				break;
			}
		}
		
		/* outside of the play levels the hero is placed at the origin */
		if (objectRefs[1].length > 0 && number >= levelCount) {
			j = objectRefs[1][0];
			heroSprite.spawn(0, 0,
				canvas.animations[j], canvas.animIds[j], 0, full);
			if (!full) heroSprite.setAction(0, 0);
			heroSprite.onScreen = true;
		}
		
		// With 'full' set, the sprites were just read from a save and are reused below; otherwise
		// the list is rebuilt from the grid. The markers are listed again either way.
		markers.removeAllElements();
		if (!full) {
			sprites.removeAllElements();
		}
		// Command state 1 makes the next runFrame repaint and show the level number.
		counter(0, 1, true);
		/* end of non-level */
		if (number >= levelCount) return true;
		
		/* set up the sprite instances from the object layer of the cell grid */
		int p = 0;
		Actor actor;
		int kind, objId, pw;
		int[][] anim;
		for (int row = 0; row < cellGrid.length; row++) {
			for (int col = 0; col < cellGrid[row].length; col++) {
				// Field 2 is read here and cleared right after, so no spawn data stays in the
				// grid; the read must come first.
				kind = (cellGrid[row][col] >> tileInfo[3]) & tileFlags[2];
				setCell(col, row, 2, 0);
				pw = (cellGrid[row][col] >> tileInfo[4]) & tileFlags[3];
				
				// Kind 1 is the hero start; any kind is a 1-based index into objectRefs[1].
				if (kind == 1) { 
					/* hero start */
					heroSprite.spawn(col, row,
						canvas.animations[objectRefs[1][kind - 1]],
						canvas.animIds[objectRefs[1][kind - 1]], 0, full);
					if (!full) heroSprite.setAction(0, 0);
					heroSprite.onScreen = true;
				} else if (kind > 0 || pw > 0) {
					/* other level object */
					actor = full ? ((Actor)sprites.elementAt(p)) : new Actor(this, (byte)sprites.size());
					objId = 0;
					anim = null;
					if (kind > 0) {
						kind = objectRefs[1][kind - 1];
						objId = canvas.animIds[kind];
						anim = canvas.animations[kind];
					}
					actor.spawn(col, row, anim, objId, pw, full);
					if (!full) {
						actor.setAction(randomBelow(2), 0);
						sprites.addElement(actor);
					} else p++;
					// Type 4 sprites are also listed as markers so drawMap draws them under the
					// tiles.
					if (((objId >> 4) & 63) == 4) {
						markers.addElement(String.valueOf(actor.slot));
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Sets one bit field of a level cell.  The field index is given
	 * as 'data', the new value as 'value'.
	 */		
	boolean setCell(int col, int row, int data, int value) {
		int f, p;
		
		/* check index */
		if (data < 0 || data > 4) {
			return false;
		}
		/* check whether this member is valid */
		if ((f = tileFlags[data]) == 0) {
			return false;
		}
		p = tileInfo[data + 1];
		
		/* check indices */
		if (row < 0 || col < 0 || row >= cellGrid.length || col >= cellGrid[row].length) {
			return false;
		}
		
		/* set value */
		value &= f;
		cellGrid[row][col] &= ~(f << p);
		cellGrid[row][col] |= (value << p);
		
		return true;
	}
	
	
	/**
	 * Draws the background and the visible part of the level map.
	 */
	private void drawMap(Graphics g) {
		if (tileInfo == null) return;
		
		/* background tiles */
		int dim = 64;
		// The background scrolls at half the map speed. Stepping back by 64 puts the first tile at
		// or left of the clip edge; the vertical offset also subtracts four cell heights.
		int x = clipRect[0] + (viewport[6] / 2) % dim;
		while (x > 0) x -= dim;
		int y = clipRect[1] + ((viewport[7] - (tileInfo[8] << 2)) / 2) % dim;
		while (y > 0) y -= dim;
		
		int i, j;
		for (j = y; j < clipRect[3]; j += dim) {
			for (i = x; i < clipRect[2]; i += dim) {
				canvas.drawSpriteSet(
					g, backgroundImages, i, j, counter(2, 0, false), -1);
			}
		}
		
		if (cellGrid == null) return;
		int delta;
		
		/* compute the pixel coordinates of the top left visible cell */
		tileToPixel(viewport[2], viewport[3], viewport, false);
		x = viewport[0] + viewport[6];
		// y starts at the bottom visible row, since the rows are drawn upward.
		y = viewport[1] + viewport[7]
			+ ((viewport[5] - 1 - viewport[3]) * tileInfo[8]);
		
		Actor actor;
		int objId;
		/* the rows are drawn from bottom to top; in each cell the markers come
		 * first, followed by the tile and the object graphic */
		for (j = viewport[5] - 1; j >= viewport[3]; j--) {
			i = x;
			for (int p = viewport[2]; p < viewport[4]; p++) {
				/* draw any markers at this cell position */
				for (int b = 0; b < markers.size(); b++) {
					actor = getSprite(Integer.parseInt((String)markers.elementAt(b)));
					if (actor.state[0] == p && actor.state[1] == j) {
						actor.draw(g, clipRect, true);
					}
				}
				
				/* draw the tile graphic at this position */
				if ((objId = (((cellGrid[j][p] >> tileInfo[1]) & tileFlags[0]) * 2)) > 0 && objId <= tileImages.length) {
					if ((tileImages[objId - 1] & 32768) == 0) {
						canvas.drawFrame(
							g, tileImages[objId - 2], i, y, clipRect, 0);
					} else {
						// An info word of 0x8028 gives 40 - 32 = 8 px downward; values below 32
						// move the tile up.
						delta = (tileImages[objId - 1] & 127) - 32;
						canvas.drawFrame(
							g, tileImages[objId - 2], i, y + delta, clipRect, 0);
					}
				}
				
				/* draw object graphic at this position */
				if ((objId = ((cellGrid[j][p] >> tileInfo[2]) & tileFlags[1])) > 0) {
					// Field 1 is the object layer; its value is a 1-based index into
					// objectRefs[0].
					canvas.drawSpriteGroup(g,
						canvas.animations[objectRefs[0][objId - 1]][0], i, y,
						counters[0], -1, clipRect);
				}
				
				i += tileInfo[6];
			}
			y -= tileInfo[8];
		}
	}
	
	
	/**
	 * Returns one bit field of a level cell, or 0 if the field or the
	 * cell does not exist.
	 */
	int getCell(int col, int row, int data) {
		// 'data' must index tileFlags; unlike setCell, it is not range-checked here. Cells outside
		// the grid read as 0.
		int f = tileFlags[data];
		if (f == 0) {
			return 0;
		}
		int p = tileInfo[data + 1];
		if (col >= 0 && row >= 0 && row < cellGrid.length && col < cellGrid[row].length) {
			return (cellGrid[row][col] >> p) & f;
		}
		return 0;
	}
	
	
	/**
	 * Translates the given cell indices into absolute pixel coordinates
	 * of the cell center.  The result is stored in 'out' (or the
	 * viewport array if 'out' is null) with the X coordinate at index 0
	 * and the Y coordinate at index 1.
	 */
	short[] tileToPixel(int x, int y, short[] out, boolean wave) {
		// A null 'out' writes into viewport[0..1], which drawMap and the inspection cursor read
		// back.
		if (out == null) out = viewport;
		// With a cell width of 24 and tileInfo[10] of 24, column 3 gives 72 + 12 = 84 px, or 1344
		// with 'wave' set.
		out[0] = (short)(tileInfo[6] * x);
		out[1] = (short)(tileInfo[8] * y);
		
		out[0] += tileInfo[10] >> 1;
		out[1] += tileInfo[11] >> 1;
		
		/* scale to 1/16 pixel units */
		if (wave) {
			out[0] <<= 4;
			out[1] <<= 4;
		}
		return out;
	}
	
	
	/**
	 * Returns the cell coordinates of the cell that contains the given
	 * pixel position.  The result is stored in 'out' (or the viewport
	 * array if 'out' is null) with the column at index 0 and the row at
	 * index 1.
	 */
	short[] pixelToTile(int x, int y, short[] out) {
		// Before level data exists, the viewport array is returned unchanged.
		if (tileInfo == null) return viewport;
		if (out == null) out = viewport;
		
		if (y < 0) {
			out[1] = (short)(-1 - (-1 - y) / tileInfo[8]);
		} else {
			out[1] = (short)(y / tileInfo[8]);
		}
		
		out[0] = (short)(x / tileInfo[6]);
		
		return out;
	}
	
	
	/**
	 * Moves the viewport to center on the given position.  If 'pixels'
	 * is set, x and y are cell indices; otherwise they are coordinates in
	 * 1/16 pixel units.
	 */
	boolean centerViewOn(int x, int y, boolean pixels, boolean force) {
		int dx, dy;
		if (pixels) {
			tileToPixel(x, y, viewport, false);
			dx = viewport[0];
			dy = viewport[1];
		} else {
			dx = Actor.toPixels(x);
			dy = Actor.toPixels(y);
		}
		int vx = viewport[6];
		int vy = viewport[7];
		
		
		// viewport[6] is the screen x of map pixel 0; centering puts dx in the middle of the clip.
		viewport[6] = (short)(((clipRect[2] + clipRect[0]) >> 1) - dx);
		
		// Never scroll past the left edge of the map.
		if (viewport[6] > clipRect[0]) {
			viewport[6] = clipRect[0];
		}
		
		// This clamp runs last, so a map narrower than the clip is aligned to its right edge. A
		// clip of 0..240 and a map width of 200 give an offset of 40.
		if (clipRect[2] - viewport[6] > viewport[8]) {
			viewport[6] = (short)(clipRect[2] - viewport[8]);
		}
		
		viewport[7] = (short)(((clipRect[3] + clipRect[1]) >> 1) - dy);
		
		// Up to two cell heights of space may show above the top of the map.
		if (viewport[7] > clipRect[1] + (tileInfo[8] << 1)) { 
			viewport[7] = (short)(clipRect[1] + (tileInfo[8] << 1));
		}
		
		if (clipRect[3] - viewport[7] > viewport[9]) {
			viewport[7] = (short)(clipRect[3] - viewport[9]);
		}
		
		/* check for differences */
		if (force || vx != viewport[6] || vy != viewport[7]) {
			/* update visible cell range */
			viewport[2] = (short)((clipRect[0] - viewport[6]) / tileInfo[10]);
			// Rounded up so a partly visible cell is included. For a 240 px clip, cells 24 wide
			// and an offset of -10, (250 + 23) / 24 = 11.
			viewport[4] = (short)((clipRect[2] - viewport[6] + tileInfo[10] - 1) / tileInfo[10]);
			viewport[3] = (short)((clipRect[1] - viewport[7]) / tileInfo[11]);
			viewport[5] = (short)((clipRect[3] - viewport[7] + tileInfo[11] - 1) / tileInfo[11]);
			
			/* perform final clipping */
			if (viewport[2] < 0) {
				viewport[2] = 0;
			}
			if (viewport[3] < 0) {
				viewport[3] = 0;
			}
			if (viewport[5] > viewport[11]) {
				viewport[5] = viewport[11];
			}
			if (viewport[4] > viewport[10]) {
				viewport[4] = viewport[10];
			}
			
			/* mark level view for repainting */
			applyClip();
			dirtyFlags |= 1;
			
			return true;
		}
		return false;
	}
	
	
	/**
	 * Dispatches a key event to all sprites, starting with the hero.
	 */
	private void dispatchHit(int page) {
		/* let the hero Actor handle the event first */
		if (heroSprite.updateBehaviour(page)) {
			return;
		}
		/* notify the shot sprite */
		shotSprite.updateBehaviour(page);
		
		/* notify all level sprite actors */
		for (int j = 0; j < sprites.size(); j++) {
			if (((Actor)sprites.elementAt(j)).updateBehaviour(page)) {
				return;
			}
		}
		
		Actor actor;
		// Runs backward so removing a finished projectile does not skip the next one.
		for (int j = extraSprites.size() - 1; j >= 0; j--) {
			actor = (Actor)extraSprites.elementAt(j);
			actor.updateBehaviour(page);
			if (actor.isInactive()) {
				/* the effect has finished its run */
				extraSprites.removeElementAt(j);
			}
		}
	}
	
	
	/**
	 * Default key event handler; does nothing.
	 */
	void onKeyEvent(int keyCode) {}
	
	
	/**
	 * Runs one logical cycle of this game world. 
	 */
	boolean runFrame(int keyCode) {
		// While paused, every frame releases level data; this is the only path that returns true.
		if (paused) {
			sprites.removeAllElements();
			canvas.unloadLevel(this);
			canvas.releaseQueue(backgroundImages);
			return true;
		}
		
		/* advance general counters */
		counters[0]++;
		counters[3]++;

		/* the current command state */
		int cmd = counter(0, 0, false);
		
		// The flag is cleared between the two wipes; paint skips drawing while it is set.
		if (needsReset) {
			canvas.wipeScreen(-1);
			needsReset = false;
			canvas.wipeScreen(1);
			canvas.resetInput();
		}
		
		switch (cmd) {
		case 1:
			// Bits 0 and 1 force paintGame to redraw the map.
			dirtyFlags |= 3;
			/* fall through */
		case 3:
			/* Switch back to standby command state */
			counter(0, 4, true);
			
			if (counter(2, 0, false) < levelCount) {
				// Shows the level 1-based, so index 0 appears as 1.
				String args[] = { counter(2, 0, false) + 1 + "" };
				showMessage(canvas.formatText( canvas.getText(5, 6), args ),
								GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 40, false);
			}
			break;
		case 4:
			switch (stateCodes[0]) {
			case 0:
				updateIntro(keyCode);
				break;
			case 1:
				updateGame(keyCode);
				break;
			case 2: 
				updateMenu( keyCode );
				break;
			}
			break;
		}
		
		if (dirtyFlags != 0) {
			canvas.flushScreen();
		}
		return false;
	}
	
	
	/**
	 * Returns whether the world is not in the standby state.
	 */
	protected boolean canProceed() {
		if (counter(0, 0, false)!= 4) return true;
		return false;
	}
	
	
	/**
	 * Starts a given game level.
	 */
	boolean enterLevel(int levelNum) {
		needsReset = true;
		
		canvas.loadStage(3, backgroundImages, false);
		
		// Clears every counter, including the score and the level index.
		for (int b = 0; b < counters.length; b++) counters[b] = 0;
		
		paused = false;
		counter(0, 4, true);//standby
		/* fresh game */
		if (levelNum == 0 && stateCodes[0] < 0) {
			loadLevel(levelCount, false);
			setState(0, 0, false);
			return true;
		}
		setState(0, 1, false);
		counter(2, levelNum, true);
		heroSprite.lives[0] = heroSprite.lives[1];
		heroSprite.carried = false;
		heroSprite.hasBonus = false;
		restartLevel();
		return true;
	}
	
	
	/**
	 * Reloads the current level and saves the game.
	 */
	void restartLevel() {
		/* reset level counters */
		counters[3] = 0;
		counters[4] = 0;
		// Byte 3 of the packed counters is the base of the time bonus in finishLevel.
		counter(3, 0, true);
		
		needsReset = true;
		loadLevel(counter(2,0,false), false);
		centerViewOn(heroSprite.coords[0], heroSprite.coords[1], false, true);
		for (int k = 0; k < sprites.size(); k++) {
			((Actor)sprites.elementAt(k)).markCell();
		}
		applyClip();
		// Saving after the rebuild makes the record hold the level's start state.
		saveGame(0);
		dirtyFlags = 0x7F;
	}
	
	
	/**
	 * Clears all level data.
	 */
	boolean resetWorld(boolean onTimer) {
		
		/* reset and clear level data */
		sprites.removeAllElements();
		canvas.unloadLevel(this);

		canvas.releaseQueue(backgroundImages);
		
		return true;
	}
	
	/**
	 * Writes the game state into the record store.
	 */
	boolean saveGame(int slot) {
		/* only play levels are saved */
		if (cellGrid == null || counter(2, 0, false) >= levelCount) return false;
		
		// Record layout, read by loadGame in the same order: counters, state codes, hero, shot,
		// projectile count and states, then sprite count and states.
		boolean ok = false;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream brw = new DataOutputStream(bo);
		try {
			try {
				canvas.writeArray(brw, counters, 1);
				canvas.writeArray(brw, stateCodes, 3);
				
				heroSprite.writeState(brw);
				shotSprite.writeState(brw);
				brw.writeInt( extraSprites.size() );
				for (int k = 0; k < extraSprites.size(); k++) {
					((Actor)extraSprites.elementAt(k)).writeState(brw);
				}
				brw.writeInt( sprites.size() );
				for (int k = 0; k < sprites.size(); k++) {
					((Actor)sprites.elementAt(k)).writeState(brw);
				}
				/* finish writing */
				brw.close();
				
				// Deleting the old store keeps a single record. On the first save the store does
				// not exist yet; that exception is swallowed here, so the record is still written.
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception err) {
				/* ignore this */
			}
			byte[] bChunk = bo.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				recordStore.addRecord(
					bChunk, 0, bChunk.length);
				ok = true;
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception err) {
			System.out.println("save: " + err);
		}
		return ok;
	}
	
	
	private String formatDuration(int deciSecs) {
		// Splits by 60. For example, 135 gives "2" plus text (5, 8), followed by "15" plus text
		// (5, 7).
		String time = "";
		if (deciSecs >= 60) {
			time += (deciSecs / 60) + canvas.getText(5,8);
		}
		if (deciSecs % 60 != 0) {
			time += (deciSecs % 60) + canvas.getText(5,7);
		}
		return time;
	}
	
	/**
	 * Finalizes calculations and displays the post-level report.
	 */
	void finishLevel() {
		GameScreen.playSound(this, 4, 1, true);
		
		int level = counter(2, 0, false);
		
		/* estimated time bonus */
		int bonus = 4000 / (counter(3, 0, false) + 1);
		
		// d is 1 plus the bit length of counters[3] / 10. 250 frames give 25, which is five bits,
		// so d = 6 and the time bonus is 4000 / 6 = 666.
		int d = 1, deciTime = counters[3] / 10;
		while (deciTime > 0) {
			deciTime >>= 1;
			d++;
		}
		bonus /= d;
		// Each bonus counted in counters[4] adds 5; three bonuses give 666 + 15 = 681.
		int finalBonus = bonus + counters[4] * 5;
		counters[2] += finalBonus;
		String args[] = {
			formatDuration(counters[3] / 10), 
			bonus + "", finalBonus + "",
			formatDuration(counters[0] / 10), counters[2] + "" };
		
		showMessage( canvas.formatText(
				canvas.getText(6,-1), args), GameScreen.screenWidth / 2, ( canvas.lineHeight+12 ), 100, false);

		heroSprite.state[10] = 0;

		// Advancing records the next level as unlocked and restarts, which also saves. After the
		// last level, the scene at levelCount + 1 is loaded with main state 2.
		if (level + 1 < levelCount) {
			level++;
			if (canvas.unlockedLevels < (level + 1) ) {
				canvas.unlockedLevels = level+1;
				canvas.saveRecords();
			}
			counter(2, level, true);
			restartLevel();
		} else {
			loadLevel(levelCount + 1, false);
			setState(0, 2, false);
		}
	}
	
	
	/**
	 * Restores the game state from the record store.
	 */
	boolean loadGame(boolean onTimer) {
		canvas.unloadLevel(this);
		
		canvas.loadStage(3, backgroundImages, false);
		
		boolean found = false;
		try {
			needsReset = true;
			RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
			// RMS record IDs start at 1. Only the first non-empty record is used, since the loop
			// breaks after it whether or not it parsed.
			for( int b = 1; b < recordStore.getNextRecordID(); b++ ) {
				if (recordStore.getRecordSize(b) <= 0) continue;
				
				byte[] bData = recordStore.getRecord(b);
			
				if (bData == null) continue;
				
				ByteArrayInputStream bi = new ByteArrayInputStream(bData, 0, bData.length);
				DataInputStream brs = new DataInputStream(bi);
				int k;
				try {
					// Read in the order saveGame wrote them. The sprites must be restored before
					// loadLevel, which reuses them when 'full' is set.
					counters = (int[])canvas.readArray(brs, 0, 1);
					stateCodes = (byte[])canvas.readArray(brs, 0, 3);
					
					heroSprite.readState(brs);
					shotSprite.readState(brs);
					
					int len = brs.readInt();
					Actor actor;
					extraSprites.removeAllElements();
					for (k = 0; k < len; k++) {
						actor = new Actor(this, (byte)k);
						actor.readState(brs);
						extraSprites.addElement(actor);
					}
					len = brs.readInt();
					sprites.removeAllElements();
					for (k = 0; k < len; k++) {
						actor = new Actor(this, (byte)k);
						actor.readState(brs);
						sprites.addElement(actor);
					}
					brs.close();
	
					if (loadLevel(counter(2,0, false), true)) {
						centerViewOn(heroSprite.coords[0], heroSprite.coords[1], false, true);
						// Command state 3 makes runFrame show the level number before standby.
						counter(0, 3, true);
						found = true;
						paused = false;
					}
				} catch (Exception err) {
					/* ignore any errors */
				}
				for (k = 0; k < sprites.size(); k++) {
					((Actor)sprites.elementAt(k)).markCell();
				}
				break;
			}
			recordStore.closeRecordStore();
			return found;
		} catch (Exception err) {
			/* ignore any errors */
		}
		return found;
	}
	
	
	/**
	 * Convenience method to generate a random number in the range
	 * 0..limit - 1 (any non-negative number if limit is not positive).
	 */
	protected int randomBelow(int limit) {
		int n = Math.abs(random.nextInt());
		if (limit > 0) n %= limit;
		return n;
	}
			
	
	/**
	 * Redraws the world according to the current state.
	 */
	void paint(Graphics g) {
		if (!needsReset && !paused) {
			// In command state 6, the map is drawn with the message lines scrolling from y =
			// messageTick, and the state painters are skipped.
			if (counter(0, 0, false) == 6) {
				drawMap(g);
				
				/* scrolling text lines over the map */
				int dx = GameScreen.screenWidth - 12;
				// The text column is at most 160 px wide and centered.
				if (dx > 160) dx = 160;
				int x = (GameScreen.screenWidth - dx) / 2;
				int l = messageTick;
				int y, dy;
				for (int i = 0; i < messageLines.length; i++) {
					if (l + canvas.lineHeight > 0) {
						/* fade the lines in and out near the screen borders */
						y = l + (canvas.lineHeight / 2);
						if (y < 0) {
							dy = 0;
						} else if (y >= GameScreen.screenHeight) {
							dy = 0;
						} else if (y < canvas.lineHeight * 2) { 
							dy = y;
						} else if (y > GameScreen.screenHeight - (canvas.lineHeight * 2)) {
							dy = GameScreen.screenHeight - y;
						} else {
							dy = canvas.lineHeight * 2;
						}
						int r = 0xFF * dy / (canvas.lineHeight * 2);
						int gr = 0xC0 * dy / (canvas.lineHeight * 2);
						GameScreen.drawOutlinedText(messageLines[i], x, l, g,
							(r << 16) | (r << 8) | gr, 0x000000);
					}
					if (l >= GameScreen.screenHeight) break;
					l += canvas.lineHeight;
				}
				return;
			}
			
			switch (stateCodes[0]) {
			case 0:
				paintIntro(g);
				break;
			case 1:
				paintGame(g);
				break;
			case 2:
				paintMenu(g);
				break;
			}
			// Only this path clears the flags; command state 6 returns before it.
			dirtyFlags = 0;
		}
	}
	
	
	/**
	 * Returns or sets one of the packed game counters.  Indices 0 to 3
	 * address the bytes of counters[1]; higher indices address 16-bit
	 * parts of counters[2].
	 */
	int counter(int counterId, int value, boolean set) {
		// Indices 0..3 are bytes of counters[1], so counter(2, 5, true) clears bits 16..23 and
		// stores 5 there. The value is not masked, so anything above 255 also changes the next
		// byte up.
		if (set) {
			if ( counterId < 4 ) {
				counterId *= 8;
				counters[1] &= ~(255 << counterId);
				counters[1] |= (value << counterId);
			} else {
				counterId *= 16;
				counters[2] &= ~(65535 << counterId);
				counters[2] |= (value << counterId);
			}
		} else {
			if (counterId < 4) {
				return (counters[1] >> (counterId * 8)) & 255;
			} else {
				return (counters[2] >> (counterId * 16)) & 65535;
			}
		}
		return 0;
	}
	
	
	/**
	 * Ensures that 'current'  lies in range
	 * 'start' ...  'end'.
	 */
	int clamp(int current, int start, int end) {
		if (current < start)
			current = start;
		if (current > end)
			current = end;
		return current;
	}
	
	
	/**
	 * Returns the nearest wall position beyond 'limit' found by
	 * scanning the cell rows covered by startRow..endRow from column 'col'
	 * (all positions in 1/16 pixel units).
	 */
	int findLeftLimit(int limit, int col, int startRow, int endRow,
		int distance, boolean isRiding) {

		// distance is converted to pixels and rounded up to whole cells, plus one: 50 px with 24 px
		// cells scans 4 cells.
		distance = Actor.toPixels(distance);
		int toX = viewport[8] << 4;
		int step = ((distance + tileInfo[6] - 1) / tileInfo[6]) + 1;
		int leftLimit = toX;
		
		if (col < cellGrid[0].length) {
			/* compute the topmost and bottommost cell row to test */
			int topCell   = Actor.toPixels(startRow) / tileInfo[8];
			int bottomCell  = Actor.toPixels(endRow) / tileInfo[8];
			
			int cellY = topCell * tileInfo[8];
			for (int i = topCell; i <= bottomCell; i++) {
				// Rows above the map are skipped; the first row below it ends the scan.
				if (i < 0) continue;
				if (i >= cellGrid.length) return leftLimit;
				
				toX = findWallLeft(col, i,
					(i == topCell)? startRow : cellY << 4, step, limit, isRiding);
				if (leftLimit > toX) leftLimit = toX;
				
				/* check the scan line at the bottom */
				if (i == bottomCell) {
					toX = findWallLeft(col, i, endRow, step, limit, isRiding);
					if (leftLimit > toX) leftLimit = toX;
				}
				cellY += tileInfo[8];
			}
		}
		return leftLimit;
	}
	
	
	/**
	 * Returns the nearest wall position before 'limit' found by
	 * scanning the cell rows covered by startRow..endRow from column 'col'
	 * (all positions in 1/16 pixel units).
	 */
	int findRightLimit(int limit, int col, int startRow, int endRow,
		int distance, boolean isRiding) {

		// 0 means no wall; the largest edge found wins.
		int rightLimit = 0;
		if (col >= 0) {
			distance = Actor.toPixels(distance);
			/* compute the topmost and bottommost cell row to test */
			int topCell   = Actor.toPixels(startRow) / tileInfo[8];
			int bottomCell  = Actor.toPixels(endRow) / tileInfo[8];
			
			int cellY = topCell * tileInfo[8];
			
			int toX;
			int step = ((distance + tileInfo[6] - 1) / tileInfo[6]) + 1;
			
			for (int i = topCell; i <= bottomCell; i++) {
				if (i < 0) continue;
				if (i >= cellGrid.length) return rightLimit;
				
				toX = findWallRight(col, i,
					(i == topCell)? startRow : cellY << 4, step, limit, isRiding);
				if (rightLimit < toX) rightLimit = toX;
				
				if (i == bottomCell) {
					toX = findWallRight(col, i, endRow, step, limit, isRiding);
					if (rightLimit < toX) rightLimit = toX;
				}
				cellY += tileInfo[8];
			}
		}
		return rightLimit;
	}
	
	
	/**
	 * Returns the floor height (in 1/16 pixel units) of the given cell at
	 * the horizontal position x.
	 */
	int checkFloorTile(int col, int row, int x, boolean up, int slopePush) {
		// Results are in 1/16 px, and viewport[9], the map height, means no floor. Rows outside
		// the map and empty cells (type -1) have no floor, while an x outside the map width leaves
		// 0, the top of the map.
		int baseY = 0;
		if (row >= cellGrid.length || row < 0) {
			baseY = viewport[9];
		} else if (x >= 0 && x < (viewport[8] << 4)) {
			/* tile type (empty cells have no floor) */
			int tileType = ((cellGrid[row][col] >> tileInfo[1])
				& tileFlags[0]) - 1;
			
			if (tileType < 0) {
				baseY = viewport[9];
			} else {
				x = Actor.toPixels(x);
				baseY = (short)(row * tileInfo[8]);
				int diff;
				
				switch (tileType) {
				case 11 :
					baseY = viewport[9];
					break;
				case 12 :
				case 13 :
				case 14 :
					baseY += 2;
					break;
				// With 'up' set, types 15 and 17 give no floor (17 only while the hero is
				// rendered), and type 16 gives none when |slopePush| is at most 240.
				case 15 : 
				case 17 :
					if (up && (tileType != 17 || heroSprite.rendered)) {
						baseY = viewport[9];
					}
					break;
				case 16 :
					if (Math.abs(slopePush) <= 240 && up) {
						baseY = viewport[9];
					}
					break;
				case 19 :
				case 21 :
					if (up) {
						baseY += tileInfo[8] - 2;
					} else {
						baseY += 2;
					}
					break;
				case 22 :
					diff = x - (col * tileInfo[6] + 12);
					if (diff < 0) {
						baseY += (-diff >> 1);
					}
					break;
				case 23 :
					diff = x - (col * tileInfo[6] + 10);
					if (diff > 0) {
						baseY += (diff >> 1);
					}
					break;
				case 24 :
					// At the cell's left edge the floor is 17 px below the cell top; 20 px to the
					// right it is 7 px below.
					baseY += 17 - ((x - col * tileInfo[6]) >> 1);
					break;
				case 25 :
					baseY += 7 - ((x - col * tileInfo[6]) >> 1);
					break;
				case 26 :
					diff = x - (col * tileInfo[6] + 14);
					if (diff > 0) {
						baseY -= (diff >> 1);
					}
					break;
				case 27 :
					diff = x - (col * tileInfo[6] + 10);
					if (diff < 0) {
						baseY += (diff >> 1);
					}
					break;
				case 29 :
					baseY -= 12;
					/* fall through */
				case 28 :
					baseY += 7 + ((x - col * tileInfo[6]) >> 1);
					break;
				case 30 :
				case 31 :
				case 32 :
				case 33 :
				case 34 :
					// Types 30..34 have a floor only within 7 px of x offset 12 in the cell.
					diff = x - (col * tileInfo[6] + 12);
					if (diff < -7 || diff > 7) {
						baseY = viewport[9];
					} else if (tileType == 30) {
						baseY -= 10;
					} else {
						baseY -= 4;
					}
					break;
				}
			}
		}
		return baseY << 4;
	}
	
	
	/**
	 * Finds the nearest floor below 'yCurrent' by scanning the cells of
	 * the given column downwards from 'row'.
	 */
	int findFloor(int col, int row, int x, int rowCount, int yCurrent, boolean up, int slopePush) {

		// row + b scans downward. A non-positive rowCount sets the count to cellGrid.length - row,
		// the rows from 'row' to the last.
		if (rowCount <= 0) rowCount = cellGrid.length - row;
		
		/* the lowest possible floor position */
		int nextLimit = viewport[9] << 4;
		int distance = nextLimit;
		
		nextLimit = checkFloorTile(col, row, x, up, slopePush);
		
		// Only a floor strictly below yCurrent and above the no-floor value is accepted; otherwise
		// the map height in 1/16 px is returned.
		if (nextLimit >= distance || nextLimit < yCurrent) {
			/* check the cells below */
			for (int b = 1; b < rowCount; b++) {
				nextLimit = checkFloorTile(col, row + b, x, up, slopePush);
				if (nextLimit < distance && nextLimit > yCurrent) {
					break;
				}
			}
		}
		return (nextLimit > yCurrent)? nextLimit : distance;
	}
	
	
	/**
	 * Finds the nearest wall edge beyond 'limit' by scanning the cells of
	 * the given row from column 'col' towards higher columns.
	 */
	int findWallLeft(int col, int row, int y, int count, int limit, boolean up) {
		// The map width in 1/16 px means no wall. Returns the first edge beyond 'limit', scanning
		// at most 'count' cells toward higher columns.
		if (count <= 0) count = cellGrid[0].length - col;
		int maxX = viewport[8] << 4;
		int edge = getLeftEdge(col, row, y, up);
		if (edge >= maxX || edge < limit) {
			for (int k = 1; k < count; k++) {
				edge = getLeftEdge(col + k, row, y, up);
				if (edge < maxX && edge > limit) {
					break;
				}
			}
		}
		return (edge > limit)? edge : maxX;
	}
	
	
	/**
	 * Finds the nearest wall edge before 'limit' by scanning the cells of
	 * the given row from column 'col' towards lower columns.
	 */
	int findWallRight(int col, int row, int y, int count, int limit, boolean up) {
		// 0 means no wall; the scan runs toward column 0.
		if (count <= 0) count = col;
		int edge = getRightEdge(col, row, y, up);
		if (edge <= 0 || edge > limit) {
			for (int k = 1; k < count; k++) {
				edge = getRightEdge(col - k, row, y, up);
				if (edge > 0 && edge < limit) {
					break;
				}
			}
		}
		return (edge < limit)? edge : 0;
	}
	
	
	/**
	 * Returns the left wall edge (in 1/16 pixel units) of the given cell at
	 * the vertical position y.
	 */
	int getLeftEdge(int col, int row, int y, boolean up) {
		int baseX;
		// Columns beyond the grid and negative y have no wall; 'row' is not range-checked and must
		// lie in the grid.
		if (col < cellGrid[0].length && y >= 0) {
			int tileType = ((cellGrid[row][col] >> tileInfo[1]) & tileFlags[0]) - 1;
			
			y = Actor.toPixels(y);
			baseX = (short)(col * tileInfo[6]);
			int diff;
			
			switch (tileType) {
			case -1:
			case 23 :
			case 26 :
				baseX = viewport[8];
				break;
			case 11 :
				baseX = viewport[8];
				break;
			case 12 :
			case 13 :
			case 14 :
				if (up) baseX = viewport[8];
				break;
			case 15 :
			case 16 :
			case 17 :
				baseX -= 4;
				break;
			case 18 :
			case 19 :
				if (up) baseX += tileInfo[6];
				break;
			case 20 :
			case 21 :
				break;
			case 22 :
				if (up) { baseX = viewport[8]; break; }
				diff = y - row * tileInfo[8];
				if (diff > 14) baseX = viewport[8];
				else baseX += (-diff << 1) + 10;
				break;
			case 24 :
				if (up) { baseX = viewport[8]; break; }
				diff = y - row * tileInfo[8];
				if (diff < 5) baseX = viewport[8];
				else baseX += 35 - (diff << 1);
				break;
			case 25 :
				if (up) { baseX = viewport[8]; break; }
				baseX += 12 - ((y - row * tileInfo[8]) << 1);
				break;
			case 27 :
				if (up) { baseX = viewport[8]; break; }
				diff = y - (row * tileInfo[8] + 10);
				if (diff < 14) {
					baseX += (diff << 1);
				} else {
					baseX = viewport[8];
				}
				break;
			case 28 :
				if (up) { baseX = viewport[8]; break; }
				diff = y - row * tileInfo[8];
				if (diff < 5) baseX = viewport[8];
				else baseX += (diff << 1) - 14;
				break;
			case 29 :
				if (up) { baseX = viewport[8]; break; }
				diff = y - row * tileInfo[8];
				if (diff > 12) baseX = viewport[8];
				else baseX += (diff << 1);
				break;
			case 30 :
			case 31 :
			case 32 :
			case 33 :
			case 34 :
				baseX += 5;
				break;
			// Other types are walls only in the top 14 px of the cell.
			default :
				if (y - (row * tileInfo[8] + 14) > 0) baseX = viewport[8];
				break;
			}
		} else {
			baseX = viewport[8];
		}
		return baseX << 4;
	}
	
	
	/**
	 * Returns the right wall edge (in 1/16 pixel units) of the given cell at
	 * the vertical position y.
	 */
	int getRightEdge(int col, int row, int y, boolean up) {
		int baseX = 0;
		// 'y' is a vertical position in 1/16 px, as in getLeftEdge; 0 means no wall.
		if (col >= 0 && y >= 0) {
			int tileType = ((cellGrid[row][col] >> tileInfo[1]) & tileFlags[0]) - 1;
			
			y = Actor.toPixels(y);
			baseX = (short)((col + 1) * tileInfo[6]);
			int diff;
			
			switch (tileType) {
			case -1:
			case 22 :
			case 27 :
				baseX = 0;
				break;
			case 11 :
				baseX = 0;
				break;
			case 12 :
			case 13 :
			case 14 :
				if (up) baseX = 0;
				break;
			case 15 :
			case 16 :
			case 17 :
				baseX -= 2;
				break;
			case 18 :
			case 19 :
				break;
			case 20 :
			case 21 :
				if (up) baseX -= tileInfo[6];
				break;
			case 23 :
				if (up) { baseX = 0; break; }
				diff = y - row * tileInfo[8];
				if (diff > 14) baseX = 0;
				else baseX -= 10 - (diff << 1);
				break;
			case 24 :
				if (up) { baseX = 0; break; }
				diff = y - row * tileInfo[8];
				if (diff < 5) baseX = 0;
				else baseX += 24 - (diff << 1);
				break;
			case 25 :
			case 26 :
				if (up) { baseX = 0; break; }
				diff = y - row * tileInfo[8];
				if (diff > 14) baseX = 0;
				else baseX += -(diff << 1);
				break;
			case 28 :
				if (up) { baseX = 0; break; }
				diff = y - row * tileInfo[8];
				if (diff > 12) baseX = 0;
				else baseX += (diff << 1) - 36;
				break;
			case 29 :
				if (up) { baseX = 0; break; }
				diff = y - row * tileInfo[8];
				if (diff < 6) baseX = 0;
				else baseX += (diff << 1) - 12;
				break;
			case 30 :
			case 31 :
			case 32 :
			case 33 :
			case 34 :
				baseX -= 5;
				break;
			default :
				if (y - (row * tileInfo[8] + 14) > 0) baseX = 0;
				break;
			}
		}
		return baseX << 4;
	}

	
	/**
	 * Finds the nearest ceiling above 'yCurrent' by scanning the cells of
	 * the given column upwards from 'row'.
	 */
	int findTopLimit(int col, int row, int x, int rowCount, int yCurrent, boolean up) {
		// A non-positive rowCount scans up to row 0. Returns the first ceiling above yCurrent,
		// else -768.
		if (rowCount <= 0) rowCount = row;
		
		int distance = -768;
		
		int nextLimit = getCeilingY(col, row, x, up);
		if (nextLimit <= distance || nextLimit > yCurrent) {
			/* check the cells above */
			for (int b = 1; b < rowCount; b++) {
				nextLimit = getCeilingY(col, row - b, x, up);
				if (nextLimit >= distance && nextLimit < yCurrent) {
					break;
				}
			}
		}
		return (nextLimit < yCurrent)? nextLimit : -768;
	}

	
	/**
	 * Returns the ceiling height (in 1/16 pixel units) of the given cell at
	 * the horizontal position x.
	 */
	int getCeilingY(int col, int row, int x, boolean up) {
		// Cells outside the grid and empty cells report a ceiling two cell heights above the map
		// top, in 1/16 px. An x outside the map width returns 0.
		int upperBound = 0;
		if (row >= 0 && row < cellGrid.length) {
			if (col >= 0 && col < cellGrid[row].length) {
				if (x >= 0 && x < viewport[8] << 4) {
					int tileType = ((cellGrid[row][col] >> tileInfo[1]) & tileFlags[0]) - 1;
					
					if (tileType < 0) {
						upperBound = -(tileInfo[8] << 1);
					} else {
						x = Actor.toPixels(x);
						upperBound = (short)((row + 1) * tileInfo[8]);
						int diff;
						
						switch (tileType) {
						case 11 :
							upperBound = -(tileInfo[8] << 1);
							break;
						case 12 :
						case 13 :
						case 14 :
							upperBound -= 2;
							break;
						case 15 : 
						case 16 :
						case 17 :
							if (up) upperBound = -(tileInfo[8] << 1);
							break;
						case 18 :
						case 20 :
							if (up) upperBound -= tileInfo[8] - 2;
							break;
						case 19 :
						case 21 :
							break;
						case 24 :
							upperBound -= (x - col * tileInfo[6]) >> 1;
							break;
						case 25 :
						case 26 :
							upperBound -= 12 + ((x - col * tileInfo[6]) >> 1);
							break;
						case 27 :
						case 29 :
							upperBound += ((x - col * tileInfo[6]) >> 1) - 24;
							break;
						case 28 :
							upperBound += ((x - col * tileInfo[6]) >> 1) - 12;
							break;
						case 30 :
						case 31 :
						case 32 :
						case 33 :
						case 34 :
							diff = x - (col * tileInfo[6] + 12);
							if (diff >= -7 && diff <= 7) {
								if (tileType != 30) {
									upperBound -= 6;
								}
							} else {
								upperBound = -24;
							}
							break;
						default :
							upperBound -= 14;
							break;
						}
					}
				}
			} else {
				upperBound = -(tileInfo[8] << 1);
			}
		} else {
			upperBound = -(tileInfo[8] << 1);
		}
		return upperBound << 4;
	}

	
	/**
	 * Returns the sprites (including the hero) that report a touch with the
	 * given sprite for the given direction and distance.
	 */
	Vector collectOverlapping(Actor actor, int direction, int dist) {
		// Every call reuses and returns this same Vector, so a caller that keeps it across calls
		// must copy it. Only the hero and the level sprites are tested.
		collisionList.removeAllElements();
		
		if (actor != heroSprite && heroSprite.handleTouch(actor, direction, dist))
			collisionList.addElement(heroSprite);
		
		Actor tested;
		for (int i = 0; i < sprites.size(); i++) {
			tested = (Actor)sprites.elementAt(i);
			if (actor != tested && tested.handleTouch(actor, direction, dist))
				collisionList.addElement(tested);
		}
		return collisionList;
	}
	
	/**
	 * Fires the shot sprite if it is currently not in play and returns
	 * <code>true</code> if the shot could start moving.
	 */
	boolean fireShot(int originX, int originY, int orientation, boolean auto) {
		// Only one shot can be in play at a time.
		if ( !shotSprite.isInactive() )
			return false;
		
		/* prepare the shot sprite */
		shotSprite.setPosition(originX, originY);
		shotSprite.state[4] = 1;
		shotSprite.onScreen = true;
		
		shotSprite.coords[4] = shotSprite.coords[3] = 0;
		
		shotSprite.setAction(0, 5);
		
		/* move in desired direction initially to see whether the
		 * shot can start moving successfully */
		boolean moving = shotSprite.tryMove(
			Actor.directionSigns[orientation] * 64, 0, 0) == 0;
		
		if ( !auto ) {
			shotSprite.state[10] = -1;
		}
		
		return moving;
	}

	/**
	 * Creates a projectile sprite at the given position with fixed
	 * movement values.
	 */
	void spawnProjectile(int x, int y, int style, int moveX, int moveY) {
		Actor actor = new Actor(this, (byte)extraSprites.size());
		// The template index is set by loadLevel (type 13), so this must run after a level load.
		short kind = shotSprite.coords[2];
		actor.spawn(0, 0, canvas.animations[kind],
			canvas.animIds[kind], 0, false);
		actor.setPosition(x, y);
		actor.onScreen = false;
		actor.setAction(style, style);

		/* initialize fixed projectile movement values */
		actor.coords[3] = (short)moveX;
		actor.coords[4] = (short)moveY;
		
		actor.checkOnScreen(clipRect);
		
		extraSprites.addElement(actor);
	}
	

	/**
	 * Checks all sprites for whether they overlap the currently
	 * visible screen clip.
	 */
	private void applyClip() {
		int j;
		for (j = 0; j < sprites.size(); j++) {
			((Actor)sprites.elementAt(j)).checkOnScreen(clipRect);
		}
		shotSprite.checkOnScreen(clipRect);

		for (j = 0; j < extraSprites.size(); j++) {
			((Actor)extraSprites.elementAt(j)).checkOnScreen(clipRect);
		}
	}

	/**
	 * Scrolls the view stepwise from one position to another.
	 */
	void animateScrollTo(int fromX, int fromY, int centerPx, int centerPy) {
		// The first step moves half the distance, and each later step halves again, down to ±1.
		// From 0 to 2048 this gives half 1024 and two steps (to 1024, then 1536), then a snap to
		// 2048.
		int dx1 = (centerPx - fromX) >> 1;
		int dy1 = (centerPy - fromY) >> 1;
		
		int l = Math.max(Math.abs(dx1), Math.abs(dy1));
		int len = 0;
		while (l > 256) {
			l >>= 1;
			len++;
		}
		
		for (int b = 0; b < len; b++) {
			fromX += dx1;
			fromY += dy1;
			if (dx1 >> 1 != 0) dx1 >>= 1;
			if (dy1 >> 1 != 0) dy1 >>= 1;
			centerViewOn(fromX, fromY, false, true);
			// Blocks the caller for about 30 ms per step.
			canvas.sleep(30);
			canvas.flushScreen();
		}
		centerViewOn(centerPx, centerPy, false, true);
		canvas.flushScreen();
	}

	/**
	 * Returns the current player's score.
	 */
	int getScore() {
		return counters[2];
	}
	
	private int     messageX;
	private int     messageY;
	/* message timer variable; used for the positioning */
	int messageTick;
	private int     messageTop;
	private int     messageWidth;
	
	/* Message split into lines fitting the message box. */
	private String[] messageLines;
	
	
	/**
	 * Draws the current message.  If there is no message pending
	 * nothing is done.
	 */
	private void drawMessage(Graphics g) {
		if (messageLines == null) return;
		
		/* blinking pointer */
		if (messageTick % 2 == 0) {
			canvas.drawSpriteSet(
				g, canvas.uiSprites, messageX + 5, messageY, 1, 3);
		}
		
		/* message box */
		int textY = canvas.font.getHeight();
		int i = textY * messageLines.length + 2;
		int dx = (GameScreen.screenWidth - messageWidth) / 2;
		g.setColor(0x000000);
		g.fillRect(dx, messageTop, messageWidth, i);
		
		int l = messageTop + 1;
		for (i = 0; i < messageLines.length; i++) {
			GameScreen.drawOutlinedText(
				messageLines[i], dx + 2, l, g, 0xFFFFFF, 0x000000);
			l += textY;
		}
	}
	
	
	/**
	 * Shows the given message near the given position and waits until a
	 * key is pressed or the duration (in 50 ms steps, unlimited if not
	 * positive) has run out.  If 'abs' is set, the position is given in
	 * 1/16 pixel map units.
	 */
	void showMessage(String message, int x, int y, int duration, boolean abs) {
		if (abs) {
			messageX = Actor.toPixels(x) + viewport[6];
			messageY = Actor.toPixels(y) + viewport[7];
		} else {
			messageX = x;
			messageY = y;
		}
		messageTick = 0;
		
		messageWidth = GameScreen.screenWidth - 12;
		// The width is capped at 140 px, then shrunk to the longest line plus 2 px of padding on
		// each side.
		if (messageWidth > 140) messageWidth = 140;
		
		messageLines = canvas.wrapText(message, messageWidth - 4);

		/* optimize message width */
		int maxWidth = 0;
		for (int i = 0; i < messageLines.length; i++) {
			int w = canvas.font.stringWidth( messageLines[i] );
			if (maxWidth < w) maxWidth = w;
		}
		if (messageWidth > maxWidth + 4) messageWidth = maxWidth + 4;
		
		/* compute final message position */
		int d = canvas.font.getHeight();
		int h = (messageLines.length * d) + 16;
		// The box goes above the anchor if it fits, else 12 px below it, else it is pinned to the
		// bottom.
		if (messageY - h > 0) {
			messageTop = messageY - h;
		} else if (messageY + h <= GameScreen.screenHeight) {
			messageTop = messageY + 12;
		} else {
			messageTop = GameScreen.screenHeight - h;
		}
		
		canvas.resetInput();
		canvas.flushScreen();
		
		// Modal on the calling thread: a duration of 40 waits about 2 s unless a key arrives.
		while (canvas.pollKey() == 0) {
			if (duration > 0 && --duration <= 0) break;
			messageTick++;
			canvas.sleep(50);
			dirtyFlags = 0x7F;
			canvas.flushScreen();
		}
		/* remove message from display */
		messageLines = null;
		canvas.flushScreen();
	}
	
	
	/**
	 * Returns the sine for the provided angle in degrees, scaled by 100000.
	 */
	public int sinScaled(int angle) {
			int result = 1414250;  
			int deg = angle;
			// Any angle is reduced to 0..359, and every angle in that range hits a branch, so the
			// start value is never returned. sin 120 resolves via sin 60 to cos 30 = 86603.
			while (deg < 0 || deg >= 360) {
				if (deg < 0) deg += 360; else if (deg >= 360) deg -= 360;
			}
			
			/* use precomputed values */
			if (deg <= 45) 
					result = SIN_COS_TABLE[deg][0];
			else if (deg <= 90) 
					result = cosScaled(90 - deg);
			else if (deg <= 180) 
				result = sinScaled(180 - deg);
			else if (deg <= 270) 
				result = -cosScaled(270 - deg);
			else if (deg < 360)
				result = -sinScaled(360 - deg);
			return result;
	}

	
	/**
	 * Returns the cosine for the provided angle in degrees, scaled by 100000.
	 */
	public int cosScaled(int angle) {
			int result = 1414250;
			int deg = angle;

			// cos 200 resolves to -sin 70 = -cos 20 = -93969.
			while (deg < 0 || deg >= 360) {
				if (deg < 0) deg += 360; else if (deg >= 360) deg -= 360;
			}
			
			/* use precomputed values */
			if (deg <= 45) 
				result = SIN_COS_TABLE[deg][1]; 
			else if (deg <= 90)
				result = sinScaled(90 - deg);
			else if (deg <= 180)
				result = -cosScaled(180 - deg);
			else if (deg <= 270)
				result = -sinScaled(270 - deg);
			else if (deg < 360)
				result = cosScaled(360 - deg);
			return result;
	}

	/** Distance of the bubbles from their center. */
	private byte  bandRadius;
	/** Maximal width of the lead bubble. */
	private byte  maxRadius;
	/** Angle of the lead bubble. */
	private int   frameCounter = 0;
	private IntPair[] bubbles = null;
	/** Width and height of each bubble. */
	private short[][] bubbleSizes = null;
	private short  centerX;
	private short  centerY;
	private boolean clipped;
	
	/**
	 * Creates the bubbles circling around the given center.  A bubble
	 * count that is not positive selects a random count.
	 */
	private void initBubbles(int centerX, int centerY, int scanningBar,
		int frame, int bubbles) {

		clipped = false;
		
		this.centerX = (short)centerX;
		this.centerY = (short)centerY;
		this.bandRadius = (byte)scanningBar;
		frameCounter = frame;
		
		// A non-positive count picks 1..5 bubbles.
		if (bubbles <= 0) {
			bubbles = randomRange(1, 5);
		}
		
		this.bubbles = new IntPair[bubbles];
		bubbleSizes = new short[bubbles][2];
		// All bubbles start at the same angle, and updateBubbles spreads them. Sizes shrink along
		// the trail: with 10 bubbles the lead is 22 px and the last is 4 px.
		for (byte i = 0; i < this.bubbles.length; i++) {
			int[] pos = computeBubblePos(this.centerX, this.centerY,
				bandRadius, frameCounter);
			this.bubbles[i] = new IntPair(pos[0], pos[1]);
			this.bubbleSizes[i][0] = (short)((this.bubbles.length - i + 1) << 1);
			this.bubbleSizes[i][1] = this.bubbleSizes[i][0];
		}
	}
	
	
	/**
	 * Returns the absolute coordinate position for a bubble at the given
	 * angle measured from the given center position.
	 */
	private int[] computeBubblePos(int xCenter, int yCenter, int distance, int angle) {
		angle = normalizeAngle(angle);
		int x, y;
		int[] signs = { 1, 1 };
		// The signs come from the quadrant and the magnitudes from the table. y is negated for
		// 0..180 because screen y grows downward, so angle 90 at distance 50 lies 50 px above the
		// center.
		if (angle > 90 && angle < 270) {
			signs[0] = -1;
		}
		if (angle > 0 && angle < 180) {
			signs[1] = -1;
		}
		
		// Scaling the center by 100000 allows a single division; distance * 100000 fits an int for
		// |distance| up to 21474.
		x = (xCenter * 100000 + signs[0] * Math.abs(distance * cosScaled(angle))) / 100000;
		y = (yCenter * 100000 + signs[1] * Math.abs(distance * sinScaled(angle))) / 100000;
		
		return new int[] { x, y };
	}
	
	
	private int normalizeAngle(int angle) {
		if (angle > 360) {
			angle %= 360;
		} else while (angle < 0) angle += 360;
		return angle;
	}
	
	
	/**
	 * Advances the bubble animation.  Returns false when there are no
	 * bubbles or the lead bubble has reached the hero.
	 */
	private boolean updateBubbles(int refreshPeriod, int delta, int bubbleDist) {
		if (bubbles == null) return false;
		
		// While the radius stays within 0..screenWidth/2, bubble b trails the lead by b *
		// bubbleDist degrees and stays at angle 0 until the lead is far enough ahead.
		if (bandRadius >= 0 && bandRadius <= (GameScreen.screenWidth / 2)) {
			/* move all bubbles along the circle, each one trailing the previous */
			for (byte b = 0; b < bubbles.length; b++) {
				int[] computed = computeBubblePos(centerX, centerY,
					bandRadius, Math.max(0, frameCounter - (b * bubbleDist)));
				bubbles[b].first = computed[0];
				bubbles[b].second = computed[1];
			}

			// The radius changes only on frames divisible by refreshPeriod; the intro passes 2 and
			// -2, shrinking it 2 px every other frame.
			if (refreshPeriod > 0 && delta != 0
				&& counters[0] % refreshPeriod == 0) {
				bandRadius += delta;
			}
			frameCounter += bubbleDist;

		} else {
			// Outside that range only the lead bubble is drawn. It widens by |delta| up to
			// maxRadius, and its height, a quarter of the width, never shrinks. It then slides
			// left until it reaches the hero's x.
			clipped = true;
			if (bubbleSizes[0][0] < maxRadius) {
				bubbleSizes[0][0] += Math.abs(delta);
				short size = (short)(bubbleSizes[0][0] / 4);
				if (size >= bubbleSizes[0][1]) {
					bubbleSizes[0][1] = size;
				}
			} else {
				bubbleSizes[0][0] = maxRadius;
				if (bubbles[0].first > heroSprite.coords[0]) {
					bubbles[0].first -= Math.abs(delta);
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Draws the bubbles.
	 */
	private void paintBubbles(Graphics g) {
		if (bubbles == null) return;
		
		if (bandRadius < 0 || bandRadius > (GameScreen.screenWidth / 2)) {
			paintAimTriangle(g);
		}
		
		g.setColor(0xC3D9E8);
		for (byte b = 0; b < bubbles.length; b++) {
			/* after the bubbles have collapsed only the lead bubble is drawn */
			if ((clipped && b > 0)) return;
			g.fillArc(bubbles[b].first - bubbleSizes[b][0] / 2, bubbles[b].second - bubbleSizes[b][1] / 2,
				bubbleSizes[b][0], bubbleSizes[b][1], 0, 360);
		}
	}
	
	
	/**
	 * Draws the triangle from the top screen center to the lead bubble.
	 */
	private void paintAimTriangle(Graphics g) {
		drawTriangle(g, 0xFFFFFF, true, (GameScreen.screenWidth / 2), 0,
			bubbles[0].first - (bubbleSizes[0][0] / 2),
			bubbles[0].second, bubbles[0].first + (bubbleSizes[0][0] / 2),
			bubbles[0].second);
	}
	
	
	/**
	 * Draws a triangle with the vertex (ca, cb) and the points (cc, cd)
	 * and (ce, cf), either filled or as outline.
	 */
	private void drawTriangle(Graphics g, int color, boolean fill,
		int ca, int cb, int cc, int cd, int ce, int cf) {

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(color);
		if (fill) {
			// The base endpoints are swapped as pairs so cc <= ce and each x keeps its y.
			if (ce < cc) {
				cc ^= ce;
				ce ^= cc;
				cc ^= ce;
				
				cd ^= cf;
				cf ^= cd;
				cd ^= cf;
			}
			if (cd != cf) {
				// The filled base is flattened to the lower of the two y values.
				cf = cd = Math.max(cd, cf);
			}
			for (int l = cc; l <= ce; l++) {
				g.drawLine(ca, cb, l, cf);
			}
		} else {
			g.drawLine(ca, cb, cc, cd);
			g.drawLine(ca, cb, ce, cf);
			g.drawLine(cc, cd, ce, cf);
		}
	}
	/**
	 * The lines of the currently displayed menu page.
	 */
	private String[]   menuLines = null;
	/**
	 * Horizontal and vertical position of the scrolled text.
	 */
	private short[]    textPos = { 0, 0 };
	/** Height of each text line in pixels. */
	private byte lineHeight = 0;
	/**
	 * Lines of the scrolled intro text.
	 */
	private String[] scrollLines = null;
	
	/** The menu pages, each an array of lines. */
	private String[][] menuItems = null;
	/** The widths of the lines of the current menu page. */
	private short[] menuWidths = null;
	/** Index 0: current menu page; index 1: scroll direction of the page
	 * (0 left to right, 1 right to left, 2 bottom to top, 3 top to bottom). */
	public byte[] menuIndex = { 0, 0, 0 };
	/**
	 * Left, top, right and bottom of the pointer graphic; its width sets the text wrap width and
	 * its height the top of the text clip.
	 */
	private short[] textBounds = { 0, 0, 0, 0 };
	/**
	 * Position of the glider graphic.
	 */
	private int[] arrowPos = { 0, 0 };
	/** Clip of the menu text pane. */
	private short[] menuClip = null;
	/** Clip of the animation pane in the menu. */
	private short[] animClip = null;

	
	/**
	 * Updates the menu state.
	 */
	private void updateMenu(int keyCode) {
		/* run faster while a key is pressed */
		int fw = 1;
		if (keyCode != 0) {
			fw *= 2;
		}
		
		GameScreen.playSound(this, 0, 1, true);
		
		byte objId;
		// Each step advances the sub state by one through setState(1, 1, true) when it finishes.
		switch (stateCodes[1]) {
		case 0 :
			objId = objectRefs[1][objectRefs[1].length - 1];
			canvas.computeGroupBounds(0, 0,
				canvas.animations[objId][0][0], textBounds, -1);
			
			arrowPos[0] = (short)(GameScreen.screenWidth / 2);
			arrowPos[1] = 0;
			
			scrollLines = canvas.wrapText(
				textLines[0][0], textBounds[2] - textBounds[0]);
			textPos[0] = (short)(GameScreen.screenWidth / 2);
			textPos[1] = GameScreen.screenHeight;
			
			/* the animation runs in the right half of the screen */
			animClip = new short[4];
			animClip[0] = (short)(GameScreen.screenWidth / 2);
			animClip[1] = 0;
			animClip[2] = GameScreen.screenWidth;
			animClip[3] = GameScreen.screenHeight;
			
			cameraPos[0] = (short)(animClip[0] - tileInfo[10] / 2);
			cameraPos[2] = cameraPos[0];
			cameraPos[3] = (byte)randomBelow(4);

			needsReset = true;
			setState(1, 1, true);
			break;
		
		case 1 :
			textPos[1] -= speeds[2] * fw;
			if (textPos[1] + (scrollLines.length * lineHeight) < textBounds[3] - textBounds[1]) {
				setState(1, 1, true);
			}
			break;
		case 2: {
			/* the text is shown in the left half of the screen */
			menuClip = new short[4];
			menuClip[0] = 0;
			menuClip[1] = 0;
			menuClip[2] = (short)(GameScreen.screenWidth / 2);
			menuClip[3] = GameScreen.screenHeight;

			/* split the menu text into pages at lines starting with '*' */
			int marker = '*';
			scrollLines = canvas.splitLines(textLines[0][1]);
			Vector pageSizes = new Vector();
			byte idx = 0;
			for (int j = 0; j < scrollLines.length; j++) {
				char ch = scrollLines[j].charAt(0);
				if (j == scrollLines.length - 1 || ch == marker) {
					if (idx > 0) {
						if (j == scrollLines.length - 1) idx++;
						pageSizes.addElement( String.valueOf(idx) );
						idx = 1;
					} else idx++;
				} else idx++;
			}

			menuItems = new String[pageSizes.size()][];
			int k = 0;
			// One pass of the inner loops uses up all lines, since the page counts sum to the line
			// count.
			while (k < scrollLines.length) {
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = new String[Integer.parseInt( (String)pageSizes.elementAt(i) )];
					for (int j = 0; j < menuItems[i].length; j++) {
						String Sub = scrollLines[k];
						if (scrollLines[k].charAt(0) == marker) {
							Sub = Sub.substring( 1, Sub.length() );
						}
						menuItems[i][j] = Sub;
						k++;
					}
				}
			}
			menuIndex[0] = 0;

			heroSprite.setAction(0, 2);
			// Converts the hero's hit box from 1/16 units to pixels for the screen-space layout
			// below.
			for (int i = 0; i < heroSprite.hitBox.length; i++) {
				heroSprite.hitBox[i] >>= 4;
			}
			maxRadius = (byte)((heroSprite.hitBox[2] - heroSprite.hitBox[0]) * 2);

			heroSprite.coords[1] = (short)(GameScreen.screenHeight * 2 / 3);
			heroSprite.coords[0] = (short)(-maxRadius / 2 + 8 + animClip[0]);
			cameraPos[1] = (short)(heroSprite.coords[1]
				+ ((heroSprite.hitBox[3] - heroSprite.hitBox[1]) / 2));
			
			selectedIndex = 0;

			/* line up the followers behind the hero */
			arrowSprites = new Vector();
			int first = 1;
			int count = 5;
			// Followers are placed to the left of the hero, each one to two maxRadius behind the
			// previous one.
			short x = (short)(heroSprite.coords[0] - randomRange(maxRadius, maxRadius * 2));
			for (int i = 0; i < count; i++) {
				objId = objectRefs[1][i + first];
				Actor actor = new Actor(this, (byte)(i + first));

				actor.spawn(0, 0, canvas.animations[objId], canvas.animIds[objId], 0, false);
				actor.setAction(0, 0);
				actor.coords[1] = heroSprite.coords[1];
				actor.coords[0] = x;
				if (i == count - 1) {
					objId = objectRefs[1][objectRefs[1].length - 1];
					canvas.computeGroupBounds(0, 0,
						canvas.animations[objId][0][0], textBounds, -1);
					arrowPos[0] = x - tileInfo[10] - ((textBounds[2] - textBounds[0]) / 2);
					arrowPos[1] = 0;
				}
				x -= randomRange(maxRadius, maxRadius * 2);

				arrowSprites.addElement(actor);
			}

			setState(1, 1, true);
			break;
		}
		case 3 :
			moveArrows(fw);
			if (menuIndex[0] < menuItems.length) {
				maxMenuWidth = 0;
				menuLines = new String[menuItems[menuIndex[0]].length];
				menuWidths = new short[menuLines.length];
				
				for (int j = 0; j < menuLines.length; j++) {
					menuLines[j] = menuItems[menuIndex[0]][j];
					menuWidths[j] = (short)canvas.font.stringWidth( menuLines[j] );
					if (maxMenuWidth < menuWidths[j]) {
						maxMenuWidth = menuWidths[j];
					}
				}
				
				menuIndex[1] = 2;
				
				/* start position of the page outside of the text pane */
				if (menuIndex[1] < 2) {
					textPos[1] = (short)((GameScreen.screenHeight / 2) - ((menuLines.length * lineHeight) / 2));
					
					if (menuIndex[1] == 1) {
						textPos[0] = (short)((GameScreen.screenWidth / 2)
							+ ((maxMenuWidth + heroSprite.hitBox[2] - heroSprite.hitBox[0]) / 2));
					} else if (menuIndex[1] == 0) {
						textPos[0] = (short)(-(maxMenuWidth + heroSprite.hitBox[2] - heroSprite.hitBox[0]) / 2);
					}
				} else {
					textPos[0] = (short)(GameScreen.screenWidth / 4);
					if (menuIndex[1] == 2) {
						textPos[1] = (short)((GameScreen.screenHeight) + (lineHeight / 2));
					} else if (menuIndex[1] == 3) {
						textPos[1] = (short)(-(menuLines.length * lineHeight) - (heroSprite.hitBox[3] - heroSprite.hitBox[1]));
					}
				}
				
				setState(1, 1, true);
				break;
			}
			setState(1, 6, false);
			break;
		case 4 : {
			moveArrows(fw);
			boolean done = false;
			
			/* scroll the current text page in its direction */
			switch(menuIndex[1]) {
			case 0 :
				textPos[0] += speeds[2] * fw;
				if (textPos[0] - (maxMenuWidth / 2) > GameScreen.screenWidth / 2) {
					done = true;
				}
				break;
			case 1:
				textPos[0] -= speeds[2] * fw;
				if (textPos[0] + (maxMenuWidth / 2) < 0) {
					done = true;
				}
				break;
			case 2 :
				textPos[1] -= speeds[2] * fw;
				if (textPos[1] + (menuLines.length * lineHeight) < 0) {
					done = true;
				}
				break;
			case 3 :
				textPos[1] += speeds[2] * fw;
				if (textPos[1] - (lineHeight / 2) > GameScreen.screenHeight) {
					done = true;
				}
				break;
			}
				
			// Subtracting 1 returns to sub state 3, which prepares the next page.
			if ( done ) {
				/* continue with the next page */
				setState(1, -1, true);
				menuIndex[0]++;
			}
			break;
		}
		case 6:
			// Pausing makes the next runFrame release the level data.
			paused = true;
			break;
		}

		/* animate characters */
		heroSprite.advanceAnimation();
		
		if (arrowSprites != null) {
			for (int j = 0; j < arrowSprites.size(); j++) {
				((Actor)arrowSprites.elementAt(j)).advanceAnimation();
			}
		}       

		dirtyFlags = 0x7F;
	}
	
	
	/**
	 * Updates the intro state.
	 */
	private void updateIntro(int keyCode) {
		/* run faster while a key is pressed */
		int fw = 1;
		if (keyCode != 0) {
			fw *= 2;
		}
		
		byte objId;
		switch (stateCodes[1]) {
		case 0 : {
			heroSprite.coords[0] = (short)(GameScreen.screenWidth / 2);
			heroSprite.coords[1] = (short)(GameScreen.screenHeight * 2 / 3);
			heroSprite.setAction(0, 2);
			// Same pixel conversion of the hit box as in updateMenu.
			for (int i = 0; i < heroSprite.hitBox.length; i++) {
				heroSprite.hitBox[i] >>= 4;
			}
			maxRadius = (byte)((heroSprite.hitBox[2] - heroSprite.hitBox[0]) * 2);
			// The circle is centered a third of the hero's height below its position, with a
			// radius of a third of the screen width; the hero then moves to the left edge.
			initBubbles(heroSprite.coords[0],
				heroSprite.coords[1] + (heroSprite.hitBox[3] - heroSprite.hitBox[1]) / 3,
				GameScreen.screenWidth / 3, 0, 10);
			heroSprite.coords[0] = (short)(maxRadius / 2 + 8);
			selectedIndex = 0;
			cameraPos[0] = (short)(-tileInfo[10] / 2);
			cameraPos[1] = (short)(heroSprite.coords[1]
				+ (heroSprite.hitBox[3] - heroSprite.hitBox[1]) / 2);
			cameraPos[2] = cameraPos[0];
			cameraPos[3] = (byte)randomBelow(4);
			
			/* line up the followers behind the hero */
			arrowSprites = new Vector();
			int first = 1;
			int count = 5;
			short x = (short)(heroSprite.coords[0] - randomRange(maxRadius, maxRadius * 2));
			for (int i = 0; i < count; i++) {
				objId = objectRefs[1][i + first];
				Actor actor = new Actor(this, (byte)(i + first));
				actor.spawn(0, 0, canvas.animations[objId], canvas.animIds[objId], 0, false);
				actor.setAction(0, 0);
				actor.coords[1] = heroSprite.coords[1];
				actor.coords[0] = x;
				if (i == count - 1) {
					objId = objectRefs[1][objectRefs[1].length - 1];
					canvas.computeGroupBounds(0, 0,
						canvas.animations[objId][0][0], textBounds, -1);
					arrowPos[0] = x - tileInfo[10] - ((textBounds[2] - textBounds[0]) / 2);
					arrowPos[1] = 0;
				}
				x -= randomRange(maxRadius, maxRadius * 2);
				arrowSprites.addElement(actor);
			}
			setState(1, 1, true);
			break;
		}
		case 1 :
			/* the bubbles run until they reach the hero or a key skips them */
			if (bubbles != null && !updateBubbles(2, -2, 20)
				|| keyCode == 53 || keyCode == -6 || keyCode == -7 || keyCode == -5) {
				bandRadius = -2;
				maxRadius = 42;
				bubbleSizes[0][0] = 42;
				bubbles[0].first = 28;
				bubbles[0].second = 223;
				heroSprite.coords[0] = 29;
				updateBubbles(2, -2, 20);
				setState(1, 1, true);
			}
			break;
		case 2 :
			/* highlight the followers one after another */
			if (counters[0] % 30 == 0) {
				selectedIndex++;
				if (selectedIndex > arrowSprites.size()) {
					selectedIndex = 0;
					highlightSprite = null;
					setState(1, 1, true);
				} else if (selectedIndex > 0) {
					highlightSprite = (Actor)arrowSprites.elementAt(selectedIndex - 1);
				}
			}
			// The stripes move at speeds[0] and the background at half of it.
			cameraPos[0] -= speeds[0] * fw;
			cameraPos[2] -= speeds[0] * fw / 2;
			break;
		case 3 :
			cameraPos[0] -= speeds[0] * fw;
			cameraPos[2] -= speeds[0] * fw / 2;
			heroSprite.coords[0] += speeds[1] * fw;
			for (int b = 0; b < arrowSprites.size(); b++) {
				Actor actor = (Actor)arrowSprites.elementAt(b);
				actor.coords[0] += speeds[1] * fw;
				// The step ends once the last follower is a cell width past the right edge.
				if (b == arrowSprites.size() - 1 && actor.coords[0] >= GameScreen.screenWidth + tileInfo[10]) {
					setState(1, 1, true);
				}
			}
			arrowPos[0] += speeds[1] * fw;
			break;
		case 4 :
			cameraPos[0] -= speeds[0] * fw;
			cameraPos[2] -= speeds[0] * fw / 2;
			scrollLines = canvas.wrapText(
				textLines[0][0], textBounds[2] - textBounds[0]);
			textPos[0] = (short)(GameScreen.screenWidth / 2);
			textPos[1] = GameScreen.screenHeight;
			arrowPos[0] = textPos[0];
			setState(1, 1, true);
			break;
		case 5 :
			textPos[1] -= speeds[2] * fw;
			if (textPos[1] + (scrollLines.length * lineHeight) < textBounds[3] - textBounds[1]) {
				setState(1, 1, true);
			}
			break;
		case 6 :
			scrollLines = null;
			arrowSprites = null;
			bubbleSizes = null;
			bubbles = null;
			// Main state is 0 here, so enterLevel starts level 0 rather than the intro.
			enterLevel(0);
			break;
		}
		
		/* animate characters */
		heroSprite.advanceAnimation();
		if (arrowSprites != null) {
			for (int j = 0; j < arrowSprites.size(); j++) {
				((Actor)arrowSprites.elementAt(j)).advanceAnimation();
			}
		}
		
		dirtyFlags = 0x7F;
	}
	
	
	private void paintMenu(Graphics g) {
		switch(stateCodes[1]) {

		case 1 :
		case 2 : 
			// Sub state 2 draws the background scrolled by cameraPos[2]; sub state 1 draws it at
			// 0.
			paintBackground(g, (stateCodes[1] == 2)? cameraPos[2] : 0, cameraPos[3], 0);
			// Text is clipped below the height of the pointer graphic.
			g.setClip(0, textBounds[3] - textBounds[1], GameScreen.screenWidth,
				GameScreen.screenHeight - (textBounds[3] - textBounds[1]));
			
			for (int i = 0; i < scrollLines.length; i++) {
				canvas.drawShadowText(g, scrollLines[i], 0xFFFF00, 0x000000,
					textPos[0], textPos[1] + (i * lineHeight), Graphics.HCENTER | Graphics.TOP);
			}
			canvas.drawSpriteGroup(g,
				canvas.animations[objectRefs[1][objectRefs[1].length - 1]][0],
				arrowPos[0], arrowPos[1], 0, -1, clipRect);
			break;
		case 3 :
			paintArrows(g);
			paintText(g);
			break;
		case 4 :
			paintArrows(g);
			paintText(g);
			break;
		}
	}
	
	
	/**
	 * Draws the menu animation pane.
	 */
	private void paintArrows(Graphics g) {
		paintBackground(g, cameraPos[2], cameraPos[3], animClip[0]);
		paintStripes(g, true, cameraPos[0], cameraPos[1],
			animClip[0] - tileInfo[10] / 2, animClip);
		heroSprite.drawAt(g, animClip, heroSprite.coords[0], heroSprite.coords[1]);
		for (int b = 0; b < arrowSprites.size(); b++) {
			Actor actor = (Actor)arrowSprites.elementAt(b);
			actor.drawAt(g, animClip, actor.coords[0], actor.coords[1]);
		}
	}
	
	
	/**
	 * Moves the background, the hero and the followers of the menu
	 * animation; the group starts over once it has left the screen.
	 */
	private void moveArrows(int fw) {
		cameraPos[0] -= speeds[0] * fw;
		cameraPos[2] -= speeds[0] * fw / 2;
		heroSprite.coords[0] += speeds[1] * fw;
		boolean wrapped = false;
		for (int b = 0; b < arrowSprites.size(); b++) {
			Actor actor = (Actor)arrowSprites.elementAt(b);
			actor.coords[0] += speeds[1] * fw;
			if (b == arrowSprites.size() - 1 && actor.coords[0] >= GameScreen.screenWidth + tileInfo[10]) {
				wrapped = true;
			}
		}
		// When the last follower leaves the screen, the hero restarts at the pane's left edge and
		// the followers get new random spacing.
		if (wrapped) {
			heroSprite.coords[0] = (short)(-maxRadius / 2 + 8 + animClip[0]);
			short x = (short)(heroSprite.coords[0] - randomRange(maxRadius, maxRadius * 2));
			for (int b = 0; b < arrowSprites.size(); b++) {
				((Actor)arrowSprites.elementAt(b)).coords[0] = x;
				x -= randomRange(maxRadius, maxRadius * 2);
			}
		}
		arrowPos[0] += speeds[1] * fw;
	}
	
	
	private void paintIntro(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		switch (stateCodes[1]) {
		case 1 :
			paintBubbles(g);
			break;
		case 2 :
			paintBubbles(g);
			paintStripes(g, true, cameraPos[0], cameraPos[1],
				-tileInfo[10] / 2, clipRect);
			/* the highlighted follower is drawn in place of the hero */
			if (highlightSprite != null) {
				highlightSprite.drawAt(
					g, clipRect, heroSprite.coords[0], heroSprite.coords[1]);
			} else {
				heroSprite.drawAt(g, clipRect, heroSprite.coords[0], heroSprite.coords[1]);
			}
			break;
		case 3 :
			paintBackground(g, cameraPos[2], cameraPos[3], 0);
			paintStripes(g, true, cameraPos[0], cameraPos[1],
				-tileInfo[10] / 2, clipRect);
			heroSprite.drawAt(
					g, clipRect, heroSprite.coords[0], heroSprite.coords[1]);
			for (int b = 0; b < arrowSprites.size(); b++) {
				Actor actor = ((Actor)arrowSprites.elementAt(b));
				actor.drawAt(g, clipRect, actor.coords[0], actor.coords[1]);
			}
			canvas.drawSpriteGroup(g,
				canvas.animations[objectRefs[1][objectRefs[1].length - 1]][0],
				arrowPos[0], arrowPos[1], 0, -1, clipRect);
			break;
		case 4 :
			paintBackground(g, cameraPos[2], cameraPos[3], 0);
			canvas.drawSpriteGroup(g,
				canvas.animations[objectRefs[1][objectRefs[1].length - 1]][0],
				arrowPos[0], arrowPos[1], 0, -1, clipRect);
			break;
		case 5 :
			paintBackground(g, cameraPos[2], cameraPos[3], 0);
			
			g.setClip(0, textBounds[3] - textBounds[1], GameScreen.screenWidth,
				GameScreen.screenHeight - (textBounds[3] - textBounds[1]));
			
			for (int b = 0; b < scrollLines.length; b++) {
				canvas.drawShadowText(g, scrollLines[b], 0xFFFF00, 0x000000,
					textPos[0], textPos[1] + (b * lineHeight), Graphics.HCENTER | Graphics.TOP);
			}
			
			canvas.drawSpriteGroup(g,
				canvas.animations[objectRefs[1][objectRefs[1].length - 1]][0],
				arrowPos[0], arrowPos[1], 0, -1, clipRect);
			break;
		}
	}

	/**
	 * Draws the background tiles from the given horizontal start, skipping
	 * tiles left of 'left'.
	 */
	private void paintBackground(Graphics g, int fromX, int stripeId, int left) {
		int width = 64;
		int x, y;
		for (y = 0; y < GameScreen.screenHeight; y += width) {
			for (x = fromX; x < GameScreen.screenWidth; x += width) {
				// Skips tiles that end before 'left', that is x + width < left.
				if (x < (left - width)) continue;
				canvas.drawSpriteSet(g, backgroundImages, x, y, stripeId, -1);
			}
		}
	}
	
	
	/**
	 * Draws a row of alternating tiles at the given height, starting at
	 * 'fromX' and skipping tiles left of 'left'.
	 */
	private void paintStripes(Graphics g, boolean alternate, int fromX, int toX, int left, short[] clip) {
		int x, y = toX;
		for (x = fromX; x < GameScreen.screenWidth + tileInfo[10] / 2;
			x += tileInfo[10]) {

			// The flag is toggled before drawing, so with 'alternate' true the first tile uses
			// tileImages[2], the next tileImages[0], and so on.
			alternate = !alternate;
			if (x >= left) {
				canvas.drawFrame(g, tileImages[alternate? 0 : 2], x, y, clip, 0);
			}
		}
	}
	
	private void paintText(Graphics g) {
		g.setClip(menuClip[0], menuClip[1], menuClip[2], menuClip[3]);
		g.setColor(0x000000);
		g.fillRect(menuClip[0], menuClip[1], menuClip[2], menuClip[3]);
		if (menuLines == null)
			return;
		
		short x = textPos[0];
		int y = textPos[1];
		int color = 0xFFFF00;
		
		int backgroundColor = 0x000000;
		String actual;
		for (int j = 0; j < menuLines.length; j++) {
			actual = menuLines[j];
			/* header lines are marked with '#' */
			if ( actual.charAt(0) == '#' ) {
				actual = actual.substring( 1, actual.length() );
				canvas.drawShadowText(
					g, actual, color, backgroundColor,
					x, y, Graphics.HCENTER | Graphics.TOP);
			} else {
				canvas.drawShadowText(
					g, actual, 0x15946A, 0xFFFFFF, x, y, Graphics.HCENTER | Graphics.TOP);
			}
			y += lineHeight;
		}
	}
	
	private short         maxMenuWidth = 0;
	private Vector        arrowSprites = null;

	private byte[]        speeds = { 4, 2, 1 };
	private int[] cameraPos = { 0, 0, 0, 0 };
	/** Index of the highlighted follower in the intro (1-based, 0 for none). */
	private byte selectedIndex = 0;
	private Actor highlightSprite = null;
	
	/**
	 * Key '1' starts the map inspection mode, in which the view can be
	 * moved with the direction keys until another key is pressed.  The key
	 * is then dispatched to the sprites.
	 */
	private void updateGame(int keyCode)
	{
		if (keyCode == 49) {
			// Command state 5 makes paintGame draw the cursor; viewport[12..13] hold its cell.
			counter(0, 5, true);
			viewport[12] = heroSprite.state[0];
			viewport[13] = heroSprite.state[1];
			
			canvas.resetInput();
			
			messageTick = 0;
			boolean hasMoved = true;
			canvas.flushScreen();
			while ( hasMoved ) {
				// messageTick drives the cursor bobbing through messageTick % 3.
				if (messageTick < 1000) messageTick++;
				else messageTick = 0;
	
				int key = canvas.pollKey();
				if (key != 0) {
					switch (key) {
					case -1000:
						break;
					case -4:
						if (viewport[12] + 1 < cellGrid[0].length) {
							viewport[12]++;
						}
						break;
					case -3:
						if (viewport[12] > 0) {
							viewport[12]--;
						}
						break;
					case -2:
						if (viewport[13] + 1 < cellGrid.length) {
							viewport[13]++;
						}
						break;
					case -1:
						if (viewport[13] > 0) {
							viewport[13]--;
						}
						break;
					default: // terminate inspection mode
						canvas.resetInput();
						hasMoved = false;
					}
					// Recenters on the cursor cell after each key; 'true' means cell indices.
					centerViewOn(viewport[12], viewport[13], true, false);
				}
				dirtyFlags = 0x7F;
				canvas.flushScreen();
				canvas.sleep(100);
			}
			
			/* Reset game state to standby. */
			counter(0, 4, true);
			centerViewOn(heroSprite.state[0], heroSprite.state[1], true, false);
		}
		// The triggering key is still dispatched to the sprites after inspection ends.
		dispatchHit(keyCode);
	}
	
	
	private void paintGame(Graphics g) {
		/* Draw the map area only if any change is flagged. */
		if ((dirtyFlags & 3) != 0) {
			drawMap(g);
			
			for (int j = 0; j < sprites.size(); j++) {
				Actor actor = (Actor)sprites.elementAt(j);
				if (!actor.isHanging()) actor.draw(g, clipRect, false);
			}
			
			if (!heroSprite.isHanging()) {
				heroSprite.draw(g, clipRect, false);
			} else {
				heroSprite.drawSprite(g, clipRect);
			}
			shotSprite.draw(g, clipRect, false);
			
			for (int j = 0; j < extraSprites.size(); j++) {
				Actor actor = (Actor)extraSprites.elementAt(j);
				actor.draw(g, clipRect, false);
			}
			
			for (int b = 0; b < sprites.size(); b++) {
				Actor actor = (Actor)sprites.elementAt(b);
				if (!actor.isHanging()) actor.drawEffect(g, clipRect);
			}
			drawMessage(g);
		}
		
		heroSprite.drawHud(g, clipRect);
		
		if (counter(0, 0, false) == 5) {
			/* cursor of the map inspection mode */
			short[] curPos = tileToPixel(viewport[12], viewport[13], null, false);
			curPos[0] += viewport[6];
			curPos[1] += viewport[7];
			// The arrows bob 0..2 px toward and away from the cell.
			int move = messageTick % 3;
			canvas.drawSpriteSet(g, canvas.uiSprites, curPos[0] - 4, curPos[1] - 7 + move, 1, 0);
			canvas.drawSpriteSet(g, canvas.uiSprites, curPos[0] + 5, curPos[1] + 13 - move, 1, 3);
			canvas.drawSpriteSet(g, canvas.uiSprites, curPos[0] - 7 + move, curPos[1], 2, 0);
			canvas.drawSpriteSet(g, canvas.uiSprites, curPos[0] + 8 - move, curPos[1], 2, 1);
		}
	}
	
	
	/**
	 * Sets or adds to one of the state codes.  Setting the main state
	 * (index 0) resets the sub state.
	 */
	public void setState(int index, int delta, boolean add)
	{
		if (index < 0 || index >= stateCodes.length) return;
		if (add) {
			stateCodes[index] += delta;
		} else {
			stateCodes[index] = (byte)delta;
			// Setting the main state resets the sub state to 0; adding does not.
			if (index == 0) setState(1, 0, false);
		}
	}

	/**
	 * Returns a random number in the range min..max (inclusive).
	 */
	public int randomRange(int min, int max) {
		int tmp = 0;
		if (max < min) {
			tmp = max;
			max = min;
			min = tmp;
		}
		// Inclusive: randomRange(3, 5) returns 3 + randomBelow(3), so 3..5. Swapped bounds are
		// reordered first.
		return (min + (randomBelow((max - min) + 1)));
	}
}
