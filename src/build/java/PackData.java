/*
 * Builds every data file the game loads and writes them into the directory named by the first
 * argument. Static helpers append image slots, frames, groups and animation sets to shared lists
 * and return their indices, so later calls can refer to what earlier calls made. An image slot
 * must therefore exist before any frame that uses it, and a frame before any member, group or set
 * built on it. Levels are assembled from character maps through a legend. main then serialises the
 * lists and levels into one body, prefixes offset tables, and writes the solid-colour PNGs and
 * silent sounds.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the class output (run by the Maven build before compiling):
 * res.png (packed tables, texts, frames, groups, animation sets, stages and levels, in the layout
 * that GameScreen reads), resimg.png (the image slots), the splash, logo, menu and store images,
 * and the sounds. The art is missing, so every image is a flat placeholder in its own colour and
 * every sound is silent.
 */
public class PackData {

    // ---- image slots of resimg.png: {width, height, colour} ----
    static final List<int[]> slots = new ArrayList<>();
    // ---- frames: two words each ----
    static final List<int[]> frames = new ArrayList<>();
    /**
     * Each entry holds the member words of one group; its index, with bit 31 set, is the entry
     * word that group() hands back.
     */
    static final List<int[]> groups = new ArrayList<>();
    /**
     * One packed id word per animation set, parallel to animations: the same index in both lists
     * describes one set.
     */
    static final List<Integer> animIds = new ArrayList<>();
    /**
     * The frame lists of each set, in the order they were passed to anim.
     */
    static final List<int[][]> animations = new ArrayList<>();

    /** A new image slot. Slots 1 and 26 are emptied by every level load, so they stay blank. */
    static int slot(int w, int h, int rgb) {
        // Index 1 and index 26 receive a 1x1 black blank before the new slot is added. For
        // example, the second call ever finds size 1, adds the blank at 1 and returns 2.
        while (slots.size() == 1 || slots.size() == 26) {
            slots.add(new int[] {1, 1, 0});
        }
        slots.add(new int[] {w, h, rgb});
        return slots.size() - 1;
    }

    /** A frame covering the top-left w x h window of an image slot. */
    static int frame(int slot, int w, int h) {
        // Word 0 holds the slot in bits 24-31, so only slots up to 255 fit, and 2048 in each of
        // the two 12-bit fields below. Word 1 holds the width from bit 12 and the height in the
        // low 12 bits.
        frames.add(new int[] {slot << 24 | 2048 << 12 | 2048, w << 12 | h});
        return frames.size() - 1;
    }

    /** A member word: frame drawn dx, dy from the point. */
    static int member(int frame, int dx, int dy) {
        // dx and dy are biased by 512 into 10-bit fields, so each must lie in -512..511. The frame
        // index starts at bit 20 and keeps bit 31, the group marker, clear only while it is below
        // 2048. Example: member(3, 5, -5) packs 3, 517 and 507.
        return frame << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /**
     * Both offsets are 0, which pack as 512 each.
     */
    static int member(int frame) {
        return member(frame, 0, 0);
    }

    /** A group entry that draws all the members. */
    static int group(int... members) {
        // The members array is stored by reference as passed, so it must not be changed
        // afterwards.
        groups.add(members);
        // Bit 31 marks a group entry, which makes the word negative; the low bits are the group's
        // index, so the first group returns 0x80000000.
        return 0x80000000 | (groups.size() - 1);
    }

    /** n copies of one entry: a frame list of n frames. */
    static int[] times(int entry, int n) {
        int[] list = new int[n];
        // Every position gets the same entry word; n of 0 gives an empty list.
        java.util.Arrays.fill(list, entry);
        return list;
    }

    /** An animation set; spriteData as Actor.spawn unpacks it. */
    static int anim(int kind, int frameDelay, int speed, int halfHeight, int[]... lists) {
        // frameDelay takes the low 4 bits, kind bits 4-9, speed from bit 10 and halfHeight from
        // bit 24, so a frameDelay above 15 or a kind above 63 spills into the next field.
        // halfHeight is mostly half the frame height here, e.g. 12 for the 24-pixel hero.
        animIds.add(halfHeight << 24 | speed << 10 | kind << 4 | frameDelay);
        animations.add(lists);
        // The returned index is what level actor lists store. The set count is later written as
        // one byte, and actors as bytes, so the set count must stay small.
        return animIds.size() - 1;
    }

    // ---- cell fields (tileInfo shifts and tileFlags masks) ----
    static final byte[] TILE_INFO = {0, 0, 6, 10, 17, 0, 24, 0, 24, 0, 24, 24};
    static final int[] TILE_FLAGS = {63, 15, 127, 63, 0};

    static int cell(int tile, int actor, int link) {
        // Values are ORed without masking, so each must fit its field: tile below 1024, actor
        // below 128. Example: P is cell(0, 9, 3) = 9 << 10 | 3 << 17.
        return tile | actor << 10 | link << 17;
    }

    /** One level record, in the order GameScreen.loadLevel reads it. */
    static class Level {
        String title;
        List<Integer> images = new ArrayList<>();
        String[] texts = {};
        int[] flags = {};
        /**
         * Two shorts per layer-0 tile value, starting at value 1: a frame index, then an offset
         * word.
         */
        short[] tileImages = {};
        byte[] objects = {};
        /**
         * Animation set indices. The legend's actor numbers line up with this list counted from 1,
         * so '@' (1) is the hero set at position 0.
         */
        byte[] actors = {};
        /**
         * Parallel to linkFlags: link row k is linkTexts[k] with linkFlags[k].
         */
        List<String[]> linkTexts = new ArrayList<>();
        List<int[]> linkFlags = new ArrayList<>();
        /**
         * Indexed grid[row][column], so grid[0].length is the width; the default is one cell of
         * value 0.
         */
        int[][] grid = {{0}};

        /** Adds a link row (1-based index returned). */
        int link(String text, int... flags) {
            // A null text stores no strings rather than one, so the record writes a count of 0.
            linkTexts.add(text == null ? new String[0] : new String[] {text});
            linkFlags.add(flags);
            // The index is read after adding, so the first link is 1 and 0 stays free for cells
            // with no link.
            return linkTexts.size();
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            // Fields go out in a fixed order with no tags, so any change must match the reader
            // field for field. writeUTF throws on a null title or on a string over 65535 encoded
            // bytes.
            out.writeUTF(title);
            out.writeShort(images.size());
            for (int s : images) out.writeShort(s);
            writeStrings(out, texts);
            writeInts(out, flags);
            out.write(TILE_INFO);
            for (int f : TILE_FLAGS) out.writeInt(f);
            // This counts tiles, not shorts: the 70 shorts of the play tiles give 35.
            out.writeShort(tileImages.length / 2);
            for (short s : tileImages) out.writeShort(s);
            out.writeShort(objects.length);
            out.write(objects);
            out.writeShort(actors.length);
            out.write(actors);
            out.writeShort(linkTexts.size());
            for (int k = 0; k < linkTexts.size(); k++) {
                // Each link writes its texts, then its flag words.
                writeStrings(out, linkTexts.get(k));
                writeInts(out, linkFlags.get(k));
            }
            // Width, then height, one byte each, so a map wider or taller than 255 cells loses its
            // high bits. The cells then follow row by row from the top, one int each.
            out.writeByte(grid[0].length);
            out.writeByte(grid.length);
            for (int[] row : grid) for (int c : row) out.writeInt(c);
            return bo.toByteArray();
        }
    }

    static void writeStrings(DataOutputStream out, String[] s) throws IOException {
        // A short count, then each string in modified UTF-8 with its own length prefix.
        out.writeShort(s.length);
        for (String t : s) out.writeUTF(t);
    }

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        // A short count, then the values as big-endian ints, the same framing used for every int
        // list in both files.
        out.writeShort(a.length);
        for (int v : a) out.writeInt(v);
    }

    /** Parses a map: one character a cell, legend maps characters to cell words. */
    static int[][] grid(String[] rows, java.util.Map<Character, Integer> legend) {
        // The width comes from the first row. A longer later row throws
        // ArrayIndexOutOfBoundsException, while a shorter one leaves zeros, the '.' value, at its
        // end. An empty rows array fails on rows[0].
        int[][] g = new int[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                Integer v = legend.get(rows[r].charAt(c));
                // An unmapped character stops the build and names the character, so a typo in a
                // map cannot pass as an empty cell.
                if (v == null) throw new IllegalArgumentException("no legend for " + rows[r].charAt(c));
                g[r][c] = v;
            }
        }
        return g;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        // The whole w x h area is filled with one colour and PNG-encoded in memory.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // try-with-resources closes the file even if the write fails; an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // This is set before any image is made, so BufferedImage and ImageIO run without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // args[0] is the output directory; mkdirs creates it with any missing parents.
        File out = new File(args[0]);
        out.mkdirs();

        // ---------------- UI (stage 2) ----------------
        int softKey = frame(slot(10, 10, 0xc0c0c0), 10, 10);
        // softKey took slot 0 and slot 1 is blanked, so this and the later UI images occupy slots
        // 2 to 15.
        int okBack = frame(slot(10, 10, 0x30c030), 10, 10);
        int backKey = frame(slot(10, 10, 0xc03030), 10, 10);
        int arrow = frame(slot(6, 8, 0xffff40), 6, 8);
        int digit = frame(slot(13 * 8, 9, 0xffffff), 8, 9);
        int meterEnd = frame(slot(3, 7, 0x606060), 3, 7);
        int meterEmpty = frame(slot(2, 7, 0x303030), 2, 7);
        int meterFull = frame(slot(2, 7, 0xe02020), 2, 7);
        int livesIcon = frame(slot(13, 7, 0xff9020), 13, 7);
        int panelSlot = slot(80, 24, 0x203060);
        // Three frames share one 80 x 24 image and differ only in height: 24, 23 and 22.
        int[] panel = {frame(panelSlot, 80, 24), frame(panelSlot, 80, 23), frame(panelSlot, 80, 22)};
        int borderSlot = slot(15, 15, 0x805020);
        int corner = frame(borderSlot, 5, 5);
        int edgeH = frame(borderSlot, 15, 3);
        int edgeV = frame(borderSlot, 3, 8);
        int barEnd = frame(slot(17, 12, 0x909090), 17, 12);
        int barOff = frame(slot(5, 12, 0x202020), 5, 12);
        int barOn = frame(slot(5, 12, 0x20e0e0), 5, 12);
        int ornamentSlot = slot(8, 8, 0xffd700);
        // The stage 2 list mixes single member words with group entries; the negative words are
        // the groups.
        int[] ui = {
            member(softKey),
            group(member(softKey, 5, -5), member(okBack, 5, -5), member(backKey, -5, -5), member(softKey, -5, -5)),
            group(member(arrow), member(arrow)),
            member(digit, 4, -4),
            group(member(meterEnd), member(meterEnd), member(meterEmpty), member(meterFull), member(livesIcon)),
            member(panel[0], 40, 12), member(panel[1], 40, 12), member(panel[2], 40, 12),
            group(member(corner), member(corner), member(corner), member(corner),
                  member(edgeH), member(edgeV), member(edgeH, 0, -16), member(edgeV, -6, 0)),
            group(member(barEnd), member(barEnd), member(barOff), member(barOn)),
            member(frame(ornamentSlot, 8, 8)), member(frame(ornamentSlot, 7, 7)),
            member(frame(ornamentSlot, 6, 6)), member(frame(ornamentSlot, 7, 7)),
        };
        // This is made while only UI slots exist: 16 slots (0, the blank 1, then 2..15) give 15
        // entries. Mapping k to k + 1 except at 0 lists 0, 2, 3 ... 15 and skips the blank.
        int[] uiSlots = new int[slots.size() - 1];
        for (int k = 0; k < uiSlots.length; k++) uiSlots[k] = k == 0 ? 0 : k + 1;

        // ---------------- backgrounds (stage 3) ----------------
        int[] backgrounds = new int[4];
        int[] bgColours = {0x101830, 0x102818, 0x281030, 0x102828};
        int[] bgSlots = new int[4];
        for (int k = 0; k < 4; k++) {
            bgSlots[k] = slot(64, 64, bgColours[k]);
            // Each background is its whole 64 x 64 slot, drawn offset by 32, 32; the slot is
            // collected for stage 3.
            backgrounds[k] = member(frame(bgSlots[k], 64, 64), 32, 32);
        }

        // ---------------- the hero (kind 0) ----------------
        int heroSlot = slot(16, 24, 0x3070ff);
        int ballSlot = slot(16, 16, 0x80c0ff);
        int hitSlot = slot(16, 24, 0xff4040);
        int bonusSlot = slot(16, 24, 0xffff00);
        int stand = member(frame(heroSlot, 16, 24));
        int ball = member(frame(ballSlot, 16, 16));
        // 41 lists: two per action for actions 0..18 at index dir + 2 * action (0..37), then 38,
        // 39 and 40 for the lone ball, the hit and the bonus frames.
        int[][] hero = new int[41][];
        // frames per action 0..18 (run, push, shoot, hang and rail move need several)
        int[] counts = {4, 4, 2, 4, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 8, 2, 2, 6, 4};
        for (int action = 0; action <= 18; action++) {
            // Actions 13 to 15 use the ball frame instead of the standing one; for example, action
            // 14 fills lists 28 and 29 with 8 ball entries each.
            boolean round = action >= 13 && action <= 15;
            for (int dir = 0; dir < 2; dir++) hero[dir + 2 * action] = times(round ? ball : stand, counts[action]);
        }
        hero[38] = new int[] {ball};
        hero[39] = times(member(frame(hitSlot, 16, 24)), 2);
        hero[40] = new int[] {member(frame(bonusSlot, 16, 24))};
        // Kind 0, frame delay 2, speed 4 and half-height 12, which is half the 24-pixel hero slot.
        int heroSet = anim(0, 2, 4, 12, hero);

        // ---------------- the bomb (kind 9) and the projectile template (kind 13) ----------------
        int bombSlot = slot(12, 12, 0x404040);
        int blastSlot = slot(80, 80, 0xff8000);
        int bomb = member(frame(bombSlot, 12, 12));
        int blast = member(frame(blastSlot, 80, 80));
        // Three lists: one bomb frame, 24 repeats of it, and the 80 x 80 blast.
        int bombSet = anim(9, 1, 0, 6, new int[] {bomb}, times(bomb, 24), new int[] {blast});
        int shotSlot = slot(8, 8, 0xff60ff);
        int[][] shots = new int[10][];
        // k % 3 shrinks the window in an 8, 7, 6 cycle, so lists 0, 3, 6 and 9 use the full 8 x 8
        // square.
        for (int k = 0; k < 10; k++) shots[k] = times(member(frame(shotSlot, 8 - (k % 3), 8 - (k % 3))), 3);
        int shotSet = anim(13, 2, 0, 4, shots);

        // ---------------- tiles of the play levels ----------------
        int blockSlot = slot(24, 24, 0x8a7a5a);
        int exitSlot = slot(24, 24, 0x20c060);
        int blockFrame = frame(blockSlot, 24, 24);
        int exitFrame = frame(exitSlot, 24, 24);
        int railSlot = slot(24, 6, 0xd0d0d0);
        int railFrame = frame(railSlot, 24, 6);
        int burrowSlot = slot(24, 24, 0x6a5a3a);
        int burrowFrame = frame(burrowSlot, 24, 24);
        int pipeSlot = slot(24, 24, 0x5070a0);
        int slopeSlot = slot(24, 24, 0x9a8a6a);
        int postSlot = slot(6, 24, 0xb0b0b0);
        int pipeFrame = frame(pipeSlot, 24, 24);
        int slopeFrame = frame(slopeSlot, 24, 24);
        int postFrame = frame(postSlot, 6, 24);
        // layer-0 values 1..35: blocks, rails (4..6), the creature's row (8), the exit (12), pipes
        // (13..22), slopes (23..30) and posts (31..35)
        short[] playTiles = new short[2 * 35];
        for (int v = 1; v <= 35; v++) {
            boolean rail = v >= 4 && v <= 6;
            // Tests run in this order: 12, then 4..6, then 8, then 31 and up, 23 and up, 13 and
            // up. What remains (1..3, 7, 9..11) is a block. Example: v = 14 lands on pipeFrame, v
            // = 10 on blockFrame.
            int f = v == 12 ? exitFrame : rail ? railFrame : v == 8 ? burrowFrame
                : v >= 31 ? postFrame : v >= 23 ? slopeFrame : v >= 13 ? pipeFrame : blockFrame;
            // Frame indices go into a short, which holds while fewer than 32768 frames exist.
            playTiles[2 * (v - 1)] = (short) f;
            // a rail is a bar at the top of its cell: drawn 9 px up
            playTiles[2 * (v - 1) + 1] = (short) (rail ? 0x8000 | 23 : 0);
        }

        // ---------------- the cast of the play levels ----------------
        int pickupSlot = slot(12, 12, 0xffe040);
        int lifeSlot = slot(12, 12, 0x40ff40);
        int healthSlot = slot(12, 12, 0xff40a0);
        int checkpointSlot = slot(16, 24, 0x40e0e0);
        int walkerSlot = slot(16, 24, 0xc04000);
        int pickup = member(frame(pickupSlot, 12, 12));
        int pickupSet = anim(7, 3, 0, 6, times(pickup, 4));
        int lifeSet = anim(24, 3, 0, 6, times(member(frame(lifeSlot, 12, 12)), 4));
        int healthSet = anim(25, 3, 0, 6, times(member(frame(healthSlot, 12, 12)), 4));
        int checkpointSet = anim(3, 3, 0, 12, times(member(frame(checkpointSlot, 16, 24)), 2));
        int walker = member(frame(walkerSlot, 16, 24));
        int walkerSet = anim(2, 3, 1, 12, times(walker, 2), times(walker, 2), times(walker, 3), times(walker, 3));
        int platformSlot = slot(24, 8, 0xa0a0ff);
        int switchSlot = slot(12, 16, 0xff2080);
        int springSlot = slot(24, 12, 0x80ff20);
        int platformSet = anim(6, 3, 0, 4, new int[] {member(frame(platformSlot, 24, 8))});
        int switchFrame = member(frame(switchSlot, 12, 16));
        int switchSet = anim(8, 3, 0, 8, new int[] {switchFrame}, times(switchFrame, 2));
        // The spring is drawn 6 px below its point and its set has half-height 0.
        int spring = member(frame(springSlot, 24, 12), 0, 6);
        int springSet = anim(21, 2, 0, 0, times(spring, 2), times(spring, 2), times(spring, 3));
        // enemies: directions right and left, then the attack (kind 20: right, left, up per action)
        int[] enemyColours = {0xe06000, 0xe0a000, 0x9040ff, 0x40a0ff, 0xff4040, 0x808000, 0x008080};
        int[] enemySlots = new int[enemyColours.length];
        int[] enemy = new int[enemyColours.length];
        for (int k = 0; k < enemyColours.length; k++) {
            // Enemies 2..4 are 24 pixels tall and the rest 16, matching the half-heights of their
            // sets: 12 for the three shooters, 8 otherwise.
            boolean tall = k >= 2 && k <= 4;
            enemySlots[k] = slot(16, tall ? 24 : 16, enemyColours[k]);
            enemy[k] = member(frame(enemySlots[k], 16, tall ? 24 : 16));
        }
        int throwerSet = anim(1, 3, 0, 8, times(enemy[0], 2), times(enemy[0], 2), times(enemy[0], 3), times(enemy[0], 3));
        int gunnerSet = anim(1, 3, 1, 8, times(enemy[1], 2), times(enemy[1], 2), times(enemy[1], 3), times(enemy[1], 3));
        int[] shooterSets = new int[3];
        for (int k = 0; k < 3; k++) {
            int e = enemy[2 + k];
            // Kinds 14, 15 and 16, one per tall enemy.
            shooterSets[k] = anim(14 + k, 3, 0, 12, times(e, 2), times(e, 2), times(e, 3), times(e, 3));
        }
        // Seven lists: four of 2 frames, then three of 3.
        int turretSet = anim(20, 3, 0, 8, times(enemy[5], 2), times(enemy[5], 2), times(enemy[5], 2), times(enemy[5], 2),
            times(enemy[5], 3), times(enemy[5], 3), times(enemy[5], 3));
        int spitterSet = anim(11, 3, 0, 8, times(enemy[6], 2), times(enemy[6], 3));
        // Reuses the walker frame under kind 2 with speed 3 instead of 1.
        int chargerSet = anim(2, 3, 3, 12, times(walker, 2), times(walker, 2), times(walker, 3), times(walker, 3));
        // hazards: a laser (beam down to the floor), a trap (idle, strike, disarmed), a creature
        int laserSlot = slot(12, 12, 0xffffff);
        int trapSlot = slot(40, 24, 0xa00000);
        int creatureSlot = slot(16, 16, 0x704000);
        int laser = member(frame(laserSlot, 12, 12));
        int laserSet = anim(10, 3, 0, 6, times(laser, 2), times(laser, 2));
        // All three lists are windows of one 40 x 24 image: 16 x 16, the full size three times,
        // then 16 x 8.
        int trapSet = anim(22, 3, 0, 8, new int[] {member(frame(trapSlot, 16, 16))}, times(member(frame(trapSlot, 40, 24)), 3),
            new int[] {member(frame(trapSlot, 16, 8))});
        int creatureSet = anim(12, 3, 1, 8, times(member(frame(creatureSlot, 16, 16)), 2));
        // helpers for the rolling ball: the catapult (a swing of five angles, then the launch) and
        // the air stream (idle, blowing)
        int catapultSlot = slot(24, 16, 0x00c0c0);
        int streamSlot = slot(16, 12, 0xc0ffff);
        int catapult = member(frame(catapultSlot, 24, 16));
        int catapultSet = anim(23, 3, 0, 8, times(catapult, 5), times(catapult, 3));
        int crateSlot = slot(24, 24, 0xc08040);
        int crateSet = anim(4, 3, 0, 12, new int[] {member(frame(crateSlot, 24, 24))});
        int stream = member(frame(streamSlot, 16, 12));
        int streamSet = anim(5, 3, 0, 6, times(stream, 2), times(stream, 2));

        // ---------------- the scenes: followers, pointer, stripes ----------------
        int[] followerColours = {0xff8080, 0x80ff80, 0x8080ff, 0xffff80, 0xff80ff};
        int[] followerSets = new int[5];
        int[] followerSlots = new int[5];
        for (int k = 0; k < 5; k++) {
            followerSlots[k] = slot(16, 24, followerColours[k]);
            // Each follower is a one-frame set of kind 3 with half-height 12.
            followerSets[k] = anim(3, 3, 0, 12, new int[] {member(frame(followerSlots[k], 16, 24))});
        }
        int pointerSlot = slot(160, 16, 0xc0c0ff);
        int pointerSet = anim(7, 3, 0, 8, new int[] {member(frame(pointerSlot, 160, 16))});
        // The stripe slots are not kept in variables, so the scenes recover them through
        // frameSlot.
        int stripeA = frame(slot(24, 24, 0x606080), 24, 24);
        int stripeB = frame(slot(24, 24, 0x8080a0), 24, 24);

        // ---------------- levels ----------------
        List<Level> levels = new ArrayList<>();
        java.util.Map<Character, Integer> legend = new java.util.HashMap<>();
        legend.put('.', 0);
        // Tile 1 draws a block, and tile 12 the exit.
        legend.put('#', cell(1, 0, 0));
        legend.put('E', cell(12, 0, 0));
        legend.put('@', cell(0, 1, 0));
        // level 1 places the cast: pickups 7, 24 and 25, the checkpoint, a respawn trigger (link 1),
        // a camera tour trigger (link 2), walkers, platforms, a switch and a springboard above; the
        // enemies in the corridor below, reached by two short drops (a longer fall kills), and the
        // exit at its end. Positions are shorts in 1/16 px, so no map is wider or taller than 85
        // cells.
        legend.put('7', cell(0, 4, 0));
        // Actor numbers count from 1 in level 1's list below: 4 is pickupSet, 5 lifeSet, 6
        // healthSet, 7 checkpointSet and 8 walkerSet.
        legend.put('L', cell(0, 5, 0));
        legend.put('H', cell(0, 6, 0));
        legend.put('C', cell(0, 7, 0));
        legend.put('R', cell(0, 0, 1));
        legend.put('T', cell(0, 0, 2));
        legend.put('W', cell(0, 8, 0));
        // platforms on paths: P starts by itself (link 3), Q waits for the switch S (links 4, 5)
        legend.put('P', cell(0, 9, 3));
        // Both platforms use actor 9, platformSet; only their links differ. The switch is actor 10
        // and the spring J actor 11.
        legend.put('Q', cell(0, 9, 4));
        legend.put('S', cell(0, 10, 5));
        legend.put('J', cell(0, 11, 0));
        // level 2: the laser Z, the traps D and K, the creature M in its row of value 8, a rail
        // (values 4, 5, 6) over a pit, and the crate B beside it: the pit is deep enough that it breaks
        legend.put('Z', cell(0, 4, 0));
        // Level 2's list differs, so the same numbers mean other sets: 4 is laserSet, 5 trapSet
        // and 6 creatureSet. Z and 7 therefore share one cell word.
        legend.put('D', cell(0, 5, 0));
        legend.put('K', cell(0, 5, 0));
        legend.put('8', cell(8, 0, 0));
        // Tile 8 with actor 6 puts the creature on its own row value.
        legend.put('M', cell(8, 6, 0));
        legend.put('<', cell(4, 0, 0));
        legend.put('=', cell(5, 0, 0));
        legend.put('>', cell(6, 0, 0));
        // and the rolling: a slope down (values 30, 29) into a pipe (13, 14, 15), the catapult U,
        // a post (32) and the air stream A
        legend.put('(', cell(30, 0, 0));
        legend.put(')', cell(29, 0, 0));
        legend.put('[', cell(13, 0, 0));
        legend.put('-', cell(14, 0, 0));
        legend.put(']', cell(15, 0, 0));
        legend.put('|', cell(32, 0, 0));
        // U, A and B take 7, 8 and 9, which in level 2's list are catapultSet, streamSet and
        // crateSet.
        legend.put('U', cell(0, 7, 0));
        legend.put('A', cell(0, 8, 0));
        legend.put('B', cell(0, 9, 0));
        // a vertical pipe (16) down to a corner (22) that turns the ball right
        legend.put('!', cell(16, 0, 0));
        legend.put('%', cell(22, 0, 0));
        String enemies = "afxyztsw";
        // Letters a, f, x, y, z, t, s, w take actor numbers 12..19, the thrower through the
        // charger in level 1's list.
        for (int k = 0; k < enemies.length(); k++) legend.put(enemies.charAt(k), cell(0, 12 + k, 0));
        // All rows of a map must match the first row's width. The 85-cell limit comes from 85
        // cells of 24 px in sixteenths: 85 * 24 * 16 = 32640, inside a short's 32767, while 86
        // would give 33024.
        String[][] maps = {
            {
                "############################################################",
                "#..........................................................#",
                "#..........................................................#",
                "#..........................................................#",
                "#..........................................................#",
                "#..........................................................#",
                "#.......................................P..................#",
                "#.......###......................................Q.........#",
                "#.@.....###..7.L.H..C..R..T.....W...w..........S......J....#",
                "#########################################################.##",
                "#..........................................................#",
                "#.........s................................................#",
                "#..................#.....................................#.#",
                "#..........................................................#",
                "#E................t.......z.....y.....x.....f.....a........#",
                "############################################################",
            },
            {
                "################################################################################",
                "#..................#############################################################",
                "#..................#############################################################",
                "#..................#############################################################",
                "#..................#############################################################",
                "#..................#############################################################",
                "#..........#.......#############################################################",
                "#.........##.......#############################################################",
                "#.@......###......E#############################################################",
                "##############.#################################################################",
                "#.................Z...................................................A........#",
                "#.#!...........................................................................#",
                "#..!..........#................................................................#",
                "#..!.................<=====>...................................................#",
                "#..%................B..........D....K...###()....E[---].....U.....|............#",
                "########88M88#########.....#####################################################",
                "######################.....#####################################################",
                "######################.....#####################################################",
                "######################.....#####################################################",
                "######################.....#####################################################",
                "######################.....#####################################################",
                "######################.....#####################################################",
            },
        };
        // One actor list per play level, indexed from 1 by the map's actor numbers.
        int[][] cast = {
            {heroSet, bombSet, shotSet, pickupSet, lifeSet, healthSet, checkpointSet, walkerSet, platformSet, switchSet, springSet,
                throwerSet, gunnerSet, shooterSets[0], shooterSets[1], shooterSets[2], turretSet, spitterSet, chargerSet},
            {heroSet, bombSet, shotSet, laserSet, trapSet, creatureSet, catapultSet, streamSet, crateSet},
        };
        // Level 1's cast images. Level 2 loads its own hazard slots instead.
        int[] castSlots = {pickupSlot, lifeSlot, healthSlot, checkpointSlot, walkerSlot, platformSlot, switchSlot, springSlot,
            enemySlots[0], enemySlots[1], enemySlots[2], enemySlots[3], enemySlots[4], enemySlots[5], enemySlots[6]};
        String[] titles = {"第一关", "第二关"};
        for (int k = 0; k < maps.length; k++) {
            Level level = new Level();
            level.title = titles[k];
            // Slots every play level loads: the hero's four images, block, exit, shot, bomb and
            // blast.
            for (int s : new int[] {heroSlot, ballSlot, hitSlot, bonusSlot, blockSlot, exitSlot, shotSlot, bombSlot, blastSlot}) {
                level.images.add(s);
            }
            for (int slot : new int[] {railSlot, burrowSlot, pipeSlot, slopeSlot, postSlot}) level.images.add(slot);
            if (k == 1) {
                for (int slot : new int[] {laserSlot, trapSlot, creatureSlot, catapultSlot, streamSlot, crateSlot}) level.images.add(slot);
            }
            if (k == 0) {
                for (int slot : castSlots) level.images.add(slot);
                // Added in the order that gives R, T, P, Q and S their link numbers 1 to 5. The
                // flag words pack fields with shifts of 24 and 8 and go out unchanged. Level 2
                // adds no links, and its map uses none of those letters.
                level.link(null, 11 << 24);
                level.link("小心前方的敌人", 10 << 24 | 45 << 8 | 5);
                level.link(null, 0, 44 << 8 | 6, 40 << 8 | 6);
                level.link(null, 1 << 24 | 49 << 8 | 7, 49 << 8 | 3, 49 << 8 | 7);
                level.link(null, 4);
            }
            // Both play levels share one tile table.
            level.tileImages = playTiles;
            level.actors = new byte[cast[k].length];
            // All set indices here are below 128, so the byte cast keeps them positive.
            for (int a = 0; a < cast[k].length; a++) level.actors[a] = (byte) cast[k][a];
            level.grid = grid(maps[k], legend);
            levels.add(level);
        }
        // the intro scene, then the closing scene
        for (int k = 0; k < 2; k++) {
            Level scene = new Level();
            scene.title = k == 0 ? "序幕" : "尾声";
            for (int s : new int[] {heroSlot, ballSlot, pointerSlot, frameSlot(stripeA), frameSlot(stripeB)}) {
                scene.images.add(s);
            }
            for (int s : followerSlots) scene.images.add(s);
            // Two tiles, values 1 and 2, each with a zero offset word; the scenes keep the default
            // 1x1 grid.
            scene.tileImages = new short[] {(short) stripeA, 0, (short) stripeB, 0};
            scene.actors = new byte[] {(byte) heroSet, (byte) followerSets[0], (byte) followerSets[1],
                (byte) followerSets[2], (byte) followerSets[3], (byte) followerSets[4], (byte) pointerSet};
            scene.texts = k == 0
                ? new String[] {"机器人被关进了地下迷宫。找到出口！"}
                : new String[] {"机器人终于逃出了迷宫，回到了地面。", "*#恭喜过关\n你走出了迷宫\n*#谢谢游玩\n下次再见"};
            // Scenes come after the play levels, so level records 0 and 1 are the play levels and
            // 2 and 3 the intro and closing scenes.
            levels.add(scene);
        }

        // ---------------- texts ----------------
        String[] texts = {
            "", "", "", "",
            "加载中\n请稍候",
            "开\n升降台启动了\n关\n玩家\n分数\n无名\n第%0关\n秒\n分",
            "本关用时 %0\n时间奖励 %1\n本关奖励 %2\n总用时 %3\n总分 %4",
            "输入名字\n得分：\n名字\n确定\n取消",
        };

        // ---------------- res.png ----------------
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("");
        writeStrings(body, texts);
        body.writeShort(0); // sprite offsets: none
        // Frames go out in creation order as their two words, so the indices returned by frame
        // stay valid.
        body.writeShort(frames.size());
        for (int[] f : frames) {
            body.writeInt(f[0]);
            body.writeInt(f[1]);
        }
        body.writeShort(groups.size());
        for (int[] g : groups) writeInts(body, g);
        // One byte for the set count; each set is its id word, a byte list count, then each list
        // with a short count.
        body.writeByte(animIds.size());
        for (int k = 0; k < animIds.size(); k++) {
            body.writeInt(animIds.get(k));
            body.writeByte(animations.get(k).length);
            for (int[] list : animations.get(k)) writeInts(body, list);
        }
        // Each stage record is a short slot count, the slots as shorts, then its int list. Offsets
        // are body positions for now.
        int[] stageOffsets = new int[4];
        int[][] stageSlots = {{}, {}, uiSlots, bgSlots};
        // Stages 0 and 1 carry no slots, one zero and ten zeros respectively.
        int[][] stageData = {{0}, new int[10], ui, backgrounds};
        for (int k = 0; k < 4; k++) {
            stageOffsets[k] = body.size();
            body.writeShort(stageSlots[k].length);
            for (int s : stageSlots[k]) body.writeShort(s);
            writeInts(body, stageData[k]);
        }
        int[] levelOffsets = new int[levels.size()];
        for (int k = 0; k < levels.size(); k++) {
            // Each level record starts where the previous one ended; the offset is recorded before
            // writing.
            levelOffsets[k] = body.size();
            body.write(levels.get(k).bytes());
        }

        // resimg.png and table 3
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        DataOutputStream images = new DataOutputStream(imageBytes);
        int[] imageOffsets = new int[slots.size()];
        for (int k = 0; k < slots.size(); k++) {
            // Each offset points at a short length followed by that many PNG bytes. These offsets
            // are positions in resimg.png and are never shifted.
            imageOffsets[k] = images.size();
            byte[] p = png(slots.get(k)[0], slots.get(k)[1], slots.get(k)[2]);
            images.writeShort(p.length);
            images.write(p);
        }
        write(out, "resimg.png", imageBytes.toByteArray());

        // Six tables in this order; the first three are empty.
        int[][] tables = {{}, {}, {}, imageOffsets, stageOffsets, levelOffsets};
        int tablesSize = 0;
        // Each table costs its short count plus four bytes per offset. With the 64 slots made
        // here, start = 4 + 2 + 2 + 2 + 258 + 18 + 18 = 304.
        for (int[] t : tables) tablesSize += 2 + 4 * t.length;
        int start = 4 + tablesSize;
        // Adding start turns body positions into positions in the whole res.png, past the 4-byte
        // header and the tables.
        for (int k = 0; k < 4; k++) stageOffsets[k] += start;
        for (int k = 0; k < levelOffsets.length; k++) levelOffsets[k] += start;
        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resBytes);
        // The header packs the table count in the top byte and the total file length below it: 6
        // << 24 | (start + body size).
        res.writeInt(tables.length << 24 | (start + body.size()));
        for (int[] t : tables) writeInts(res, t);
        res.write(bodyBytes.toByteArray());
        write(out, "res.png", resBytes.toByteArray());

        // ---------------- loose images ----------------
        for (int k = 0; k < 8; k++) write(out, "splogo" + k + ".png", k == 0 ? png(176, 60, 0x2040a0) : png(40, 40, 0x4060c0 + k * 0x101000));
        int[][] splash = {{200, 80, 0x406080}, {160, 40, 0x608040}, {40, 16, 0xc04040}, {40, 16, 0x40c040}, {120, 14, 0xc0c0c0}, {120, 14, 0xa0a0a0}};
        // Width, height and colour of sp0..sp5 come from each row of splash.
        for (int k = 0; k < 6; k++) write(out, "sp" + k + ".png", png(splash[k][0], splash[k][1], splash[k][2]));
        write(out, "splast.png", png(200, 240, 0x603060));
        write(out, "spmore.png", png(200, 240, 0x306060));
        write(out, "bg.png", png(240, 320, 0x182030));

        // ---------------- sounds: silent ----------------
        for (String name : new String[] {"end.mid", "hp.mid", "info.mid", "life.mid", "pass.mid", "score.mid", "spmusic.mid"}) {
            // A minimal standard MIDI file spelled out byte by byte: a header chunk and one track
            // chunk, both carrying no notes.
            write(out, name, new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
        }
        for (String name : new String[] {"cannon.wav", "dead.wav", "gun.wav", "roll.wav", "spring.wav"}) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // 800 samples at 8000 Hz last 0.1 s.
            int samples = 800;
            bo.write(new byte[] {'R', 'I', 'F', 'F'});
            // The RIFF size counts everything after this field: 4 for WAVE, 24 for the fmt chunk,
            // 8 for the data header, plus the samples, so 36 + 800 = 836.
            le(bo, 36 + samples, 4);
            bo.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            // The fmt fields: chunk size 16, format 1 (PCM), one channel, 8000 samples a second,
            // 8000 bytes a second, 1-byte blocks, 8 bits a sample.
            le(bo, 16, 4); le(bo, 1, 2); le(bo, 1, 2); le(bo, 8000, 4); le(bo, 8000, 4); le(bo, 1, 2); le(bo, 8, 2);
            bo.write(new byte[] {'d', 'a', 't', 'a'});
            le(bo, samples, 4);
            // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            for (int k = 0; k < samples; k++) bo.write(128);
            write(out, name, bo.toByteArray());
        }
    }

    static void le(ByteArrayOutputStream bo, int v, int n) {
        // Little-endian: byte k holds bits 8k to 8k + 7, so le(bo, 836, 4) writes 0x44, 0x03, 0,
        // 0.
        for (int k = 0; k < n; k++) bo.write(v >> (8 * k) & 255);
    }

    static int frameSlot(int frame) {
        // The unsigned shift returns the slot from bits 24-31 of the frame's first word, so slots
        // 128..255 come back positive.
        return frames.get(frame)[0] >>> 24;
    }
}
