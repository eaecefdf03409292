/*
 * Keeps a deferred draw list for a 240x320 view, along with the images it draws. The add methods
 * cull each entry against LevelScreen's camera through isInView, write it into the parallel
 * per-slot arrays at nextSlot, and let recordSlot append that slot to slotQueue. drawEntry later
 * replays one slot on a Graphics, dispatching on shapeType to primitive calls, drawText or
 * drawImage. Images come from two caches: imageNames indices are loaded lazily from
 * /images/<name>.png by getImage, and map images are loaded in groups by loadMapImages and
 * addressed by ids of 200 and above. All state is static, so every caller shares one slot pool and
 * one image cache.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	public static final int maxImages = 200;
	/**
	 * Entry i names the file /images/<name>.png that getImage loads for index i. The length of
	 * this table also sizes imageCache and spareImages in the static block.
	 */
	public static final String[] imageNames = { "country", "cp", "deadeff",
			"dizzy", "door", "ehf", "enemy_0", "enemy_1", "enemy_2", "enemy_3",
			"enemy_4", "frame", "full", "hiteffect", "house", "icon",
			"interface", "interlude", "item", "itemIcon", "light", "lion",
			"loading", "menu", "menu_shadow", "menubg", "midmenu", "money",
			"monternet", "music", "npc", "npc1", "npc2", "npc3", "num", "num1",
			"pet", "role", "rolebg", "rotate", "select", "sell", "sp",
			"statusIcon", "tent", "tiger", "to", "tree", "box", "roleshot",
			"sigil", "fire", "firehit", "char", "scroll", "loadingbg",
			"trap0", "trap1", "trap2", "key", "menuchar", "lamp", "stone",
			"water", "needfire", "bubble", "roleIcon" };
	/**
	 * The typeNN constants run from 0 to 66 and match the 67 positions of imageNames one for one,
	 * so a typeNN value can be passed as an image index.
	 */
	public static final byte type00 = 0;
	public static final byte type01 = 1;
	public static final byte type02 = 2;
	public static final byte type03 = 3;
	public static final byte type04 = 4;
	public static final byte type05 = 5;
	public static final byte type06 = 6;
	public static final byte type07 = 7;
	public static final byte type08 = 8;
	public static final byte type09 = 9;
	public static final byte type10 = 10;
	public static final byte type11 = 11;
	public static final byte type12 = 12;
	public static final byte type13 = 13;
	public static final byte type14 = 14;
	public static final byte type15 = 15;
	public static final byte type16 = 16;
	public static final byte type17 = 17;
	public static final byte type18 = 18;
	public static final byte type19 = 19;
	public static final byte type20 = 20;
	public static final byte type21 = 21;
	public static final byte type22 = 22;
	public static final byte type23 = 23;
	public static final byte type24 = 24;
	public static final byte type25 = 25;
	public static final byte type26 = 26;
	public static final byte type27 = 27;
	public static final byte type28 = 28;
	public static final byte type29 = 29;
	public static final byte type30 = 30;
	public static final byte type31 = 31;
	public static final byte type32 = 32;
	public static final byte type33 = 33;
	public static final byte type34 = 34;
	public static final byte type35 = 35;
	public static final byte type36 = 36;
	public static final byte type37 = 37;
	public static final byte type38 = 38;
	public static final byte type39 = 39;
	public static final byte type40 = 40;
	public static final byte type41 = 41;
	public static final byte type42 = 42;
	public static final byte type43 = 43;
	public static final byte type44 = 44;
	public static final byte type45 = 45;
	public static final byte type46 = 46;
	public static final byte type47 = 47;
	public static final byte type48 = 48;
	public static final byte type49 = 49;
	public static final byte type50 = 50;
	public static final byte type51 = 51;
	public static final byte type52 = 52;
	public static final byte type53 = 53;
	public static final byte type54 = 54;
	public static final byte type55 = 55;
	public static final byte type56 = 56;
	public static final byte type57 = 57;
	public static final byte type58 = 58;
	public static final byte type59 = 59;
	public static final byte type60 = 60;
	public static final byte type61 = 61;
	public static final byte type62 = 62;
	public static final byte type63 = 63;
	public static final byte type64 = 64;
	public static final byte type65 = 65;
	public static final byte type66 = 66;
	/**
	 * Filled lazily by getImage. A null entry means the image is not loaded yet or its load
	 * failed; clearImage sets an entry back to null.
	 */
	private static Image[] imageCache;
	/**
	 * Holds at most one transformed copy per image index, created and returned by
	 * getTransformedImage.
	 */
	private static Image[] spareImages;
	/**
	 * Graphics.TOP | Graphics.LEFT, which is 20.
	 */
	public static final int modeAnchorTopLeft = (0x10 | 4);
	/**
	 * Graphics.BOTTOM | Graphics.LEFT, which is 36. isInView culls this anchor by the bottom edge,
	 * and drawEntry lifts shapes with any anchor other than 20 by their height.
	 */
	public static final int modeBottomEdge = (0x20 | 4);
	/**
	 * Ten groups of map images, each array created by loadMapImages. getMapImage picks the group
	 * as id / 200.
	 */
	private static Image[][] mapImages = new Image[10][];
	public static final byte layer0 = 0;
	public static final byte layer1 = 1;
	public static final byte layer2 = 2;
	public static final byte layer3 = 3;
	public static final byte phase0 = 0;
	public static final byte phase1 = 1;
	public static final byte phase2 = 2;
	public static final byte phase3 = 3;
	public static final byte phase4 = 4;
	public static final byte phase5 = 5;
	public static final int poolSize = 200;
	/**
	 * Slot the next add call writes into. recordSlot advances it and wraps it from 199 back to 0,
	 * so after 200 entries the oldest slots are written over.
	 */
	static int nextSlot = 0;
	/**
	 * Slot numbers in the order their entries were added, each stored at position queueHead.
	 */
	public static int[] slotQueue = new int[200];
	/**
	 * Count of entries recorded in slotQueue. recordSlot raises it by one, and nothing in this
	 * class lowers it.
	 */
	public static short queueHead = 0;
	/**
	 * srcX, srcY, srcWidth and srcHeight hold the source rectangle inside the image for image
	 * entries (shapeType 5).
	 */
	static short[] srcX = new short[200];
	static short[] srcY = new short[200];
	static short[] srcWidth = new short[200];
	static short[] srcHeight = new short[200];
	/**
	 * Destination point of each entry. It is stored as a short, so a coordinate outside
	 * -32768..32767 keeps only its low 16 bits.
	 */
	static short[] posX = new short[200];
	static short[] posY = new short[200];
	/**
	 * Box size of each entry. For a line (shapeType 3) these two fields hold the end point
	 * instead, because drawEntry passes them to drawLine as x2 and y2.
	 */
	static short[] boxWidth = new short[200];
	static short[] boxHeight = new short[200];
	/**
	 * Corner arc size for round rectangles (shapeType 0). For arcs (shapeType 2) they are the
	 * start and sweep angles, since drawEntry hands them to fillArc or drawArc.
	 */
	static short[] arcWidth = new short[200];
	static short[] arcHeight = new short[200];
	static long[] sortKeys = new long[200];
	static short[] imageIndex = new short[200];
	static int[] anchorMode = new int[200];
	static byte[] transformMode = new byte[200];
	static boolean[] filled = new boolean[200];
	static int[] color = new int[200];
	static String[] text = new String[200];
	/**
	 * Selects the branch in drawEntry: 0 round rectangle, 1 rectangle, 2 arc, 3 line, 4 text, 5
	 * image. Any other value draws nothing.
	 */
	static byte[] shapeType = new byte[200];
	public static final byte shape15 = 15;
	public static final byte shape14 = 14;
	public static final byte shape13 = 13;
	public static final byte shape12 = 12;
	public static final byte shape11 = 11;
	public static final byte shape10 = 10;
	public static final byte shape9 = 9;
	public static final byte shape8 = 8;
	public static final byte shape7 = 7;
	public static final byte shape6 = 6;
	public static final byte shape5 = 5;
	public static final byte shape4 = 4;
	public static final byte shape3 = 3;
	public static final byte shape2 = 2;
	public static final byte shape1 = 1;
	public static final byte shape0 = 0;
	static {
		// Both caches are sized from imageNames, so every typeNN index fits in them.
		imageCache = new Image[SpriteRenderer.imageNames.length];
		spareImages = new Image[SpriteRenderer.imageNames.length];
	}

	/**
	 * Returns the cached image for an imageNames index and loads it on first use. When loading
	 * fails, null is stored and the load is retried on the next call. Ids of 200 and above do not
	 * fit this cache.
	 */
	public static Image getImage(int index) {
		Image image = SpriteRenderer.imageCache[index];
		if (image == null) {
			SpriteRenderer.imageCache[index] = loadImage(imageNames[index]);
			image = SpriteRenderer.imageCache[index];
		}
		return image;
	}

	/**
	 * Transform 2 is Sprite.TRANS_MIRROR, which mirrors the whole image left to right.
	 */
	public static Image mirrorImage(Image img) {
		return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
	}

	/**
	 * Transform 1 is Sprite.TRANS_MIRROR_ROT180, which turns the image upside down.
	 */
	public static Image flipImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 1);
	}

	/**
	 * Transform 3 is Sprite.TRANS_ROT180, a half turn.
	 */
	public static Image rotateImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 3);
	}

	/**
	 * While nothing is cached for the index, transform 0 returns the plain image, and 1, 2 or 3
	 * builds and keeps a mirrored, flipped or rotated copy. Only one copy is kept per index, so
	 * once it exists every later call returns that copy whatever transform is passed. Any other
	 * transform with nothing cached yields null.
	 */
	public static Image getTransformedImage(int imageIndex, int transform) {
		Image spriteImage = getImage(imageIndex);
		if (SpriteRenderer.spareImages[imageIndex] == null) {
			switch (transform) {
			case 0:
				return spriteImage;
			case 1:
				SpriteRenderer.spareImages[imageIndex] = mirrorImage(spriteImage);
				break;
			case 2:
				SpriteRenderer.spareImages[imageIndex] = flipImage(spriteImage);
				break;
			case 3:
				SpriteRenderer.spareImages[imageIndex] = rotateImage(spriteImage);
				break;
			default:
				break;
			}
		}
		return SpriteRenderer.spareImages[imageIndex];
	}

	// Map image ids encode the group (id / 200) and the slot in it (id % 200)
	public static Image getMapImage(int id) {
		// Example: id 413 gives group 2 and slot 13. A group above 9 throws
		// ArrayIndexOutOfBoundsException.
		int group = id / 200;
		int slot = id % 200;
		return SpriteRenderer.mapImages[group][slot];
	}

	/**
	 * Replaces the group's array with one image per name, read from /images/map/<name>.png. Map id
	 * group*200+i then reaches names[i], so only the first 200 names can be addressed. A name that
	 * fails to load stays null without any report. The return value is always null, so read images
	 * back through getMapImage.
	 */
	public static Image[] loadMapImages(String[] names, int group) {
		SpriteRenderer.mapImages[group] = null;
		SpriteRenderer.mapImages[group] = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				SpriteRenderer.mapImages[group][i] = Image
						.createImage(new StringBuffer().append("/images/map/")
								.append(names[i]).append(".png").toString());
			} catch (IOException ex) {
			}
		}
		return null;
	}

	/**
	 * Image.createImage(width, height) gives a mutable image that can be drawn into through its
	 * getGraphics.
	 */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Any exception, not only a missing file, is printed and turned into a null result.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/images/")
					.append(name).append(".png").toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Example: byte -1 gives 255, while byte 127 stays 127.
	 */
	public static int unsignedByte(byte val) {
		int v = val;
		if (val < 0) {
			v += 256;
		}
		return v;
	}

	public static void clearImage(int id) {
		SpriteRenderer.imageCache[id] = null;
	}

	/**
	 * Drops every named image and all ten map groups. The transformed copies in spareImages stay
	 * in place.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < SpriteRenderer.imageCache.length; i++) {
			clearImage(i);
		}
		SpriteRenderer.mapImages = null;
		SpriteRenderer.mapImages = new Image[10][];
	}

	/**
	 * Text entries skip isInView, so they are queued wherever they are. The string reference stays
	 * in the slot until drawEntry draws it and clears it.
	 */
	public static void addTextEntry(byte shapeType, String text, int x, int y,
			int anchor, int color, long sortKey) {
		SpriteRenderer.text[SpriteRenderer.nextSlot] = text;
		SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = shapeType;
		SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
		SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
		SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
		SpriteRenderer.color[SpriteRenderer.nextSlot] = color;
		SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
		recordSlot();
	}

	/**
	 * Culled first: an entry that isInView rejects, including one whose anchor isInView does not
	 * list, is not queued and uses no slot.
	 */
	public static void addFilledShape(byte shapeType, int x, int y, int width,
			int height, boolean filled, int anchor, int color, long sortKey) {
		if (isInView(x, y, width, height, anchor)) {
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = shapeType;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.boxWidth[SpriteRenderer.nextSlot] = (short) width;
			SpriteRenderer.boxHeight[SpriteRenderer.nextSlot] = (short) height;
			SpriteRenderer.filled[SpriteRenderer.nextSlot] = filled;
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.color[SpriteRenderer.nextSlot] = color;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			recordSlot();
		}
	}

	/**
	 * Works like addFilledShape but also stores arcW and arcH. drawEntry uses them as corner sizes
	 * for shapeType 0 and as start and sweep angles for shapeType 2.
	 */
	public static void addArcShape(byte shapeType, int x, int y, int width,
			int height, int arcW, int arcH, boolean filled, int anchor,
			int color, long sortKey) {
		if (isInView(x, y, width, height, anchor)) {
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = shapeType;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.boxWidth[SpriteRenderer.nextSlot] = (short) width;
			SpriteRenderer.boxHeight[SpriteRenderer.nextSlot] = (short) height;
			SpriteRenderer.arcWidth[SpriteRenderer.nextSlot] = (short) arcW;
			SpriteRenderer.arcHeight[SpriteRenderer.nextSlot] = (short) arcH;
			SpriteRenderer.filled[SpriteRenderer.nextSlot] = filled;
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.color[SpriteRenderer.nextSlot] = color;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			recordSlot();
		}
	}

	/**
	 * Stores no filled flag and no arc sizes. For a line (shapeType 3), width and height are the
	 * end point that drawEntry hands to drawLine.
	 */
	public static void addShape(byte shapeType, int x, int y, int width,
			int height, int anchor, int color, long sortKey) {
		if (isInView(x, y, width, height, anchor)) {
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = shapeType;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.boxWidth[SpriteRenderer.nextSlot] = (short) width;
			SpriteRenderer.boxHeight[SpriteRenderer.nextSlot] = (short) height;
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.color[SpriteRenderer.nextSlot] = color;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			recordSlot();
		}
	}

	/**
	 * Culls and sets the source rectangle using the whole image's size, read through getImage, so
	 * the index must be an imageNames index. The getImage call also loads the image before it is
	 * drawn.
	 */
	public static void addImage(int imageIndex, int x, int y, int anchor,
			byte transformMode, long sortKey) {
		if (isInView(x, y, getImage(imageIndex).getWidth(),
				getImage(imageIndex).getHeight(), anchor)) {
			SpriteRenderer.imageIndex[SpriteRenderer.nextSlot] = (short) imageIndex;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.srcX[SpriteRenderer.nextSlot] = (short) 0;
			SpriteRenderer.srcY[SpriteRenderer.nextSlot] = (short) 0;
			SpriteRenderer.srcWidth[SpriteRenderer.nextSlot] = (short) getImage(
					imageIndex).getWidth();
			SpriteRenderer.srcHeight[SpriteRenderer.nextSlot] = (short) getImage(
					imageIndex).getHeight();
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.transformMode[SpriteRenderer.nextSlot] = transformMode;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = 5;
			recordSlot();
		}
	}

	/**
	 * Culls with the region's size and never reads the image. Map ids of 200 and above can
	 * therefore be queued here, and drawImage resolves them later.
	 */
	public static void addImageRegion(int imageIndex, int x, int y, int cX,
			int cY, int width, int height, int anchor, byte transformMode,
			long sortKey) {
		if (isInView(x, y, width, height, anchor)) {
			SpriteRenderer.imageIndex[SpriteRenderer.nextSlot] = (short) imageIndex;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.srcX[SpriteRenderer.nextSlot] = (short) cX;
			SpriteRenderer.srcY[SpriteRenderer.nextSlot] = (short) cY;
			SpriteRenderer.srcWidth[SpriteRenderer.nextSlot] = (short) width;
			SpriteRenderer.srcHeight[SpriteRenderer.nextSlot] = (short) height;
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.transformMode[SpriteRenderer.nextSlot] = transformMode;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = 5;
			recordSlot();
		}
	}

	/**
	 * region is laid out as {x, y, width, height}. Byte entries are sign-extended when widened, so
	 * a value stored as (byte) 200 reads back as -56.
	 */
	public static void addByteRegion(int imageIndex, int x, int y,
			byte[] region, int anchor, byte transformMode, long sortKey) {
		if (isInView(x, y, region[2], region[3], anchor)) {
			SpriteRenderer.imageIndex[SpriteRenderer.nextSlot] = (short) imageIndex;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.srcX[SpriteRenderer.nextSlot] = (short) region[0];
			SpriteRenderer.srcY[SpriteRenderer.nextSlot] = (short) region[1];
			SpriteRenderer.srcWidth[SpriteRenderer.nextSlot] = (short) region[2];
			SpriteRenderer.srcHeight[SpriteRenderer.nextSlot] = (short) region[3];
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.transformMode[SpriteRenderer.nextSlot] = transformMode;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = 5;
			recordSlot();
		}
	}

	/**
	 * Same region layout, held in shorts and copied without conversion.
	 */
	public static void addShortRegion(int imageIndex, int x, int y,
			short[] region, int anchor, byte transformMode, long sortKey) {
		if (isInView(x, y, region[2], region[3], anchor)) {
			SpriteRenderer.imageIndex[SpriteRenderer.nextSlot] = (short) imageIndex;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.srcX[SpriteRenderer.nextSlot] = region[0];
			SpriteRenderer.srcY[SpriteRenderer.nextSlot] = region[1];
			SpriteRenderer.srcWidth[SpriteRenderer.nextSlot] = region[2];
			SpriteRenderer.srcHeight[SpriteRenderer.nextSlot] = region[3];
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.transformMode[SpriteRenderer.nextSlot] = transformMode;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = 5;
			recordSlot();
		}
	}

	/**
	 * Int region entries are narrowed to short, which keeps only their low 16 bits.
	 */
	public static void addIntRegion(int imageIndex, int x, int y, int[] region,
			int anchor, byte transformMode, long sortKey) {
		if (isInView(x, y, region[2], region[3], anchor)) {
			SpriteRenderer.imageIndex[SpriteRenderer.nextSlot] = (short) imageIndex;
			SpriteRenderer.posX[SpriteRenderer.nextSlot] = (short) x;
			SpriteRenderer.posY[SpriteRenderer.nextSlot] = (short) y;
			SpriteRenderer.srcX[SpriteRenderer.nextSlot] = (short) region[0];
			SpriteRenderer.srcY[SpriteRenderer.nextSlot] = (short) region[1];
			SpriteRenderer.srcWidth[SpriteRenderer.nextSlot] = (short) region[2];
			SpriteRenderer.srcHeight[SpriteRenderer.nextSlot] = (short) region[3];
			SpriteRenderer.anchorMode[SpriteRenderer.nextSlot] = anchor;
			SpriteRenderer.transformMode[SpriteRenderer.nextSlot] = transformMode;
			SpriteRenderer.sortKeys[SpriteRenderer.nextSlot] = sortKey;
			SpriteRenderer.shapeType[SpriteRenderer.nextSlot] = 5;
			recordSlot();
		}
	}

	/**
	 * Ids of 200 and above name map images, and lower ids name imageNames entries. The stored
	 * transform 1, 2 or 3 becomes Sprite.TRANS_MIRROR, TRANS_MIRROR_ROT180 or TRANS_ROT180 for
	 * drawRegion, matching the copies getTransformedImage builds. Any other value draws
	 * untransformed.
	 */
	public static void drawImage(Graphics graphics, int imageIndex, int x,
			int y, int cX, int cY, int width, int height, int anchor,
			int transformMode) {
		Image image = null;
		if (imageIndex >= 200) {
			image = getMapImage(imageIndex);
		} else {
			image = getImage(imageIndex);
		}
		int transform = 0;
		switch (transformMode) {
		case 1:
			transform = 2;
			break;
		case 2:
			transform = 1;
			break;
		case 3:
			transform = 3;
			break;
		default:
			break;
		}
		// Crops the source rectangle to the image. With an image width of 64, cX 48 and width 32,
		// the width becomes 16. A region ending exactly at the edge is set to the same size.
		if (cX + width >= image.getWidth()) {
			width = image.getWidth() - cX;
		}
		if (cY + height >= image.getHeight()) {
			height = image.getHeight() - cY;
		}
		// drawRegion throws IllegalArgumentException for a source region outside the image, so
		// empty or negative regions return here without drawing.
		if (width <= 0 || height <= 0 || cX < 0 || cY < 0) {
			return;
		}
		graphics.drawRegion(image, cX, cY, width, height, transform, x, y,
				anchor);
	}

	/**
	 * type is the anchor. Anchors 3 (HCENTER|VCENTER), 24 (TOP|RIGHT), 33 (BOTTOM|HCENTER) and 40
	 * (BOTTOM|RIGHT) are never culled. Anchors 20 and 36 are tested against the 240x320 view at
	 * LevelScreen.cameraX and cameraY. Every other anchor returns false, so that entry is dropped.
	 */
	public static final boolean isInView(int x, int y, int width, int height,
			int type) {
		switch (type) {
		case 3:
		case 24:
		case 33:
		case 40:
			return true;
		// With a top-left anchor the box is kept while part of it lies inside the view. Example:
		// cameraX 100, x 90 and width 16 give -10 > -16, so the box is kept.
		case 20:
			if ((x - LevelScreen.cameraX > -width && x - LevelScreen.cameraX < 240)
					&& (y - LevelScreen.cameraY > -height && y
							- LevelScreen.cameraY < 320)) {
				return true;
			}
			break;
		// With a bottom-left anchor y is the bottom edge, so y - cameraY must be above 0 and below
		// 320 + height.
		case 36:
			if ((x - LevelScreen.cameraX > -width && x - LevelScreen.cameraX < 240)
					&& (y - LevelScreen.cameraY > 0 && y - LevelScreen.cameraY < 320
							+ height)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Edges are compared with <=, so on the x axis boxes that only touch count as overlapping, for
	 * example x1 0 with w1 10 and x2 10.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h1 && y2 <= y1 + h2;
	}

	// The color 0xFFFF00 draws the text in two shades, split by clipping
	public static void drawText(Graphics graphics, String text, int x, int y,
			int anchor, int color) {
		// 16776960 is 0xFFFF00. Any other color is drawn once, exactly as given.
		if (color != 16776960) {
			graphics.setColor(color);
			graphics.drawString(text, x, y, anchor);
		} else {
			// The first pass shows rows y to y+19 in the lighter shade. The second pass, clipped
			// from y+8, draws over the rows from y+8 down in the darker shade, so only the top 8
			// rows keep the light shade.
			graphics.setClip(LevelScreen.cameraX, y, 240, 20);
			graphics.setColor(255, 180, 21);
			graphics.drawString(text, x, y, anchor);
			graphics.setClip(LevelScreen.cameraX, y + 8, 240, 20);
			graphics.setColor(217, 128, 0);
			graphics.drawString(text, x, y, anchor);
			// Resets the clip to the 240x320 view at the camera, replacing whatever clip was set
			// before the call.
			graphics.setClip(LevelScreen.cameraX, LevelScreen.cameraY, 240, 320);
		}
	}

	/**
	 * Must run after the slot's fields are written: it publishes nextSlot to slotQueue and only
	 * then advances nextSlot. slotQueue holds 200 entries, so a 201st call before queueHead is
	 * lowered throws ArrayIndexOutOfBoundsException.
	 */
	private static void recordSlot() {
		SpriteRenderer.slotQueue[SpriteRenderer.queueHead++] = SpriteRenderer.nextSlot;
		if (++SpriteRenderer.nextSlot == 200) {
			SpriteRenderer.nextSlot = 0;
		}
	}

	/**
	 * queueIndex indexes the per-slot arrays directly, so callers pass a slot number, such as a
	 * value read from slotQueue, rather than a position in slotQueue.
	 */
	public static void drawEntry(Graphics graphics, int queueIndex) {
		switch (shapeType[queueIndex]) {
		case 0:
			// Shapes anchored at 20 use y as their top edge. Any other anchor takes y as the
			// bottom edge, so y 100 with height 30 draws from 70.
			int y1 = SpriteRenderer.posY[queueIndex];
			if (SpriteRenderer.anchorMode[queueIndex] != (0x10 | 4)) {
				y1 -= SpriteRenderer.boxHeight[queueIndex];
			}
			graphics.setColor(SpriteRenderer.color[queueIndex]);
			if (SpriteRenderer.filled[queueIndex]) {
				graphics.fillRoundRect(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex],
						SpriteRenderer.arcWidth[queueIndex],
						SpriteRenderer.arcHeight[queueIndex]);
			} else {
				graphics.drawRoundRect(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex],
						SpriteRenderer.arcWidth[queueIndex],
						SpriteRenderer.arcHeight[queueIndex]);
			}
			break;
		case 1:
			y1 = SpriteRenderer.posY[queueIndex];
			if (SpriteRenderer.anchorMode[queueIndex] != (0x10 | 4)) {
				y1 -= SpriteRenderer.boxHeight[queueIndex];
			}
			graphics.setColor(SpriteRenderer.color[queueIndex]);
			if (SpriteRenderer.filled[queueIndex]) {
				graphics.fillRect(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex]);
			} else {
				graphics.drawRect(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex]);
			}
			break;
		case 2:
			y1 = SpriteRenderer.posY[queueIndex];
			if (SpriteRenderer.anchorMode[queueIndex] != 20) {
				y1 -= SpriteRenderer.boxHeight[queueIndex];
			}
			graphics.setColor(SpriteRenderer.color[queueIndex]);
			if (SpriteRenderer.filled[queueIndex]) {
				graphics.fillArc(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex],
						SpriteRenderer.arcWidth[queueIndex],
						SpriteRenderer.arcHeight[queueIndex]);
			} else {
				graphics.drawArc(SpriteRenderer.posX[queueIndex], y1,
						SpriteRenderer.boxWidth[queueIndex],
						SpriteRenderer.boxHeight[queueIndex],
						SpriteRenderer.arcWidth[queueIndex],
						SpriteRenderer.arcHeight[queueIndex]);
			}
			break;
		case 3:
			graphics.setColor(SpriteRenderer.color[queueIndex]);
			// posX and posY are the line's start, and boxWidth and boxHeight are its end. The
			// anchor plays no part in drawing a line.
			graphics.drawLine(SpriteRenderer.posX[queueIndex],
					SpriteRenderer.posY[queueIndex],
					SpriteRenderer.boxWidth[queueIndex],
					SpriteRenderer.boxHeight[queueIndex]);
			break;
		case 4:
			drawText(graphics, text[queueIndex],
					SpriteRenderer.posX[queueIndex],
					SpriteRenderer.posY[queueIndex],
					SpriteRenderer.anchorMode[queueIndex],
					SpriteRenderer.color[queueIndex]);
			// Clears the string so the slot holds no reference to it once drawn.
			text[queueIndex] = null;
			break;
		case 5:
			// The source rectangle was set by one of the image add methods, and drawImage crops it
			// to the image before drawing.
			drawImage(graphics, SpriteRenderer.imageIndex[queueIndex],
					SpriteRenderer.posX[queueIndex],
					SpriteRenderer.posY[queueIndex],
					SpriteRenderer.srcX[queueIndex],
					SpriteRenderer.srcY[queueIndex],
					SpriteRenderer.srcWidth[queueIndex],
					SpriteRenderer.srcHeight[queueIndex],
					SpriteRenderer.anchorMode[queueIndex],
					SpriteRenderer.transformMode[queueIndex]);
			break;
		default:
			break;
		}
	}

	/**
	 * Example: value 6 with bit 1 gives 6 >> 1 = 3, whose low bit is 1, so true. Bit 0 gives
	 * false.
	 */
	public static boolean getBit(short value, byte bit) {
		return (value >> bit & 1) == 1;
	}
}
