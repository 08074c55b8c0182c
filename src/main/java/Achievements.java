/*
 * Tracks one figure's progress through a fixed table of unlockable rows, the row equipped in each
 * of five slots, its score and a set of tagged counters, and draws the figure from layered
 * sprites. Points given to addScore are charged against stepsToNext for the row at currentIndex.
 * Reaching that row raises pendingCount, and advanceIndex then picks the next row that has a cost
 * and a non-empty name; currentIndex becomes -1 after the last row. Each row carries a tier
 * compared with board.depth, a cost, and, for each generation, a name id, a sprite id and a slot
 * index, which draw, assignSlot and restoreState all read. State is stored in binary by save/load
 * and in keyed tables by saveState/restoreState plus collectCounts, and mergeCounts and syncScore
 * combine two instances. The validity cache, span and unlock flags are static and shared by every
 * instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Achievements
{
	// sprite ids per body layer, generation and variant
	private static final int[][][] BODY_SPRITES = {{{23, 25}, {74, 76}}, {{19, 21}, {70, 72}}, {{15, 17}, {66, 68}}};
	/**
	 * String ids read by getIdName; an index outside 0..4 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] TROPHIES = {61, 62, 59, 60, 63};
	/**
	 * Each row has ten ints. Column 0 is a tier compared with board.depth and column 1 is the step
	 * cost of reaching the row. For generation 0, columns 2, 3 and 4 hold a name string id, a
	 * sprite id and a slot index 0..4; columns 6, 7 and 8 hold the same for generation 1. A sprite
	 * id of -1 makes draw use a default sprite for that slot, and rows whose name string has
	 * length zero fail isRowValid.
	 */
	private static final int[][] ACHIEVEMENT = {{1, 0, 82, 0, 0, 1, 82, 0, 0, 2}, {1, 0, 72, 30, 1, 3, 92, 82, 1, 3},
			{1, 0, 64, 46, 2, 3, 83, 96, 2, 1}, {1, 0, 69, 40, 3, 1, 89, 90, 3, 3}, {1, 0, 76, 54, 4, 3, 96, 106, 4, 1},
			{1, 0, 79, 60, 0, 1, 79, 112, 0, 1}, {1, 315, 66, 50, 2, 1, 85, 100, 2, 1},
			{1, 315, 68, 38, 3, 2, 88, 88, 3, 1}, {1, 400, 75, 36, 1, 1, 95, 86, 1, 3},
			{1, 400, -2, -1, 4, 2, -2, -1, 4, 1}, {1, 400, -2, -1, 0, 1, -2, -1, 0, 1},
			{1, 400, -2, -1, 2, 3, -2, -1, 2, 3}, {1, 400, -2, -1, 3, 1, -2, -1, 3, 1},
			{2, 530, 73, 32, 1, 2, 93, 80, 1, 2}, {2, 530, 77, 56, 4, 1, 97, 108, 4, 3},
			{2, 673, -2, 44, 3, 2, -2, 94, 3, 3}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2},
			{2, 673, -2, -1, 2, 3, -2, -1, 2, 2}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2},
			{2, 673, -2, -1, 3, 3, -2, -1, 3, 2}, {3, 660, 80, 62, 0, 3, 80, 114, 0, 3},
			{3, 660, 74, 34, 1, 1, 94, 78, 1, 1}, {3, 842, -2, -1, 2, 2, 87, 104, 2, 1},
			{3, 842, -2, -1, 3, 2, -2, -1, 3, 2}, {3, 842, -2, -1, 0, 3, -2, -1, 0, 3},
			{3, 842, -2, -1, 2, 2, -2, -1, 2, 2}, {3, 842, -2, -1, 4, 3, -2, -1, 4, 3},
			{4, 1320, 71, 28, 1, 2, 91, 84, 1, 2}, {4, 1320, 81, 64, 0, 2, 81, 116, 0, 2},
			{4, 1685, 67, 52, 2, 2, 86, 102, 2, 3}, {4, 1685, -2, -1, 4, 2, -2, -1, 4, 2},
			{4, 1685, -2, -1, 3, 1, -2, -1, 3, 1}, {4, 1685, -2, 27, 1, 3, -2, -1, 1, 1},
			{4, 1685, -2, -1, 0, 2, -2, -1, 0, 2}, {5, 2640, 65, 48, 2, 1, 84, 98, 2, 3},
			{5, 2640, 78, 58, 4, 1, 98, 110, 4, 2}, {5, 3370, 70, 42, 3, 3, 90, 92, 3, 3},
			{5, 3370, -2, -1, 0, 1, -2, -1, 0, 1}, {5, 3370, -2, -1, 3, 3, -2, -1, 3, 2},
			{5, 3370, -2, -1, 2, 1, -2, -1, 2, 2}, {5, 3370, -2, -1, 0, 3, -2, -1, 0, 3}};
	// number of ints needed for one flag bit per row
	private static final int FLAG_WORDS = (Achievements.ACHIEVEMENT.length >> 5) + 1;

	/**
	 * Maps an Integer tag to its Integer count; filled by incrementCount, restoreState and
	 * mergeCounts and written out by save and collectCounts.
	 */
	private Hashtable counts;
	public int posX;
	public int posY;
	/**
	 * Step total recovered by countStepsBack; 0 means getPendingSteps computes the total itself.
	 */
	public int cachedStepCount;
	/**
	 * Steps still needed to reach the row at currentIndex; addScore subtracts from it and
	 * advanceIndex refills it.
	 */
	public int stepsToNext;
	/**
	 * Row that addScore is progressing toward, or -1 once every row has been passed; it starts at
	 * 0, so the constructor's advanceIndex begins looking at row 1.
	 */
	private int currentIndex;
	/**
	 * Cleared by restoreState on an unknown generation or a slot row that fails its checks, which
	 * makes draw return at once.
	 */
	private boolean valid = true;
	/**
	 * Snapshot of slots taken by commit and compared by hasChanges; null until the first commit.
	 */
	private int[] savedSlots;
	/**
	 * Added to the position in draw; set by loadOffsets and zeroed by resetOffsets.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * score, points and bonus are summed by getTotal; points grows in addScore, while score is
	 * replaced by restoreState and syncScore.
	 */
	public int score;
	public int points;
	public int bonus;
	private boolean disabled;
	/**
	 * Indexed by sprite id; the mirrored image of id k sits at k + 1, which draw uses when flipped
	 * and collectRegions marks alongside k.
	 */
	public Sprite[] sprites;
	/**
	 * Index 0 or 1 into the last dimension of BODY_SPRITES.
	 */
	public int variant;
	/**
	 * For each of the five slots, the ACHIEVEMENT row currently equipped there.
	 */
	private int[] slots;
	/**
	 * Shared by all instances; 0 means not yet computed.
	 */
	private static int cachedSpan;
	/**
	 * Time accumulated by tick(int) and divided by the sway and bob periods in draw.
	 */
	private long tick;
	private int swayPeriod;
	private int bobPeriod;
	private int bobOffset;
	private int swayDx;
	private int swayDy;
	/**
	 * Rows reached by addScore since the last clearPending; getPendingNames and markAvailable walk
	 * back this many rows from currentIndex.
	 */
	private int pendingCount;
	/**
	 * 0 or 1; selects column group 2..4 or 6..8 of each row and the middle index of BODY_SPRITES.
	 */
	public int generation;
	public String label;
	/**
	 * Day number (days since the epoch) of the last visit, for the welcome-back screen.
	 */
	public int lastDayStamp;
	/**
	 * Its depth is compared with each row's tier in addScore and getVisibleIndex, so it must be
	 * set before either runs.
	 */
	public Board board;
	private String graphicName;

	/**
	 * Only entries 5 through 24 are read, by getRecentString.
	 */
	private int[] highlightValues;
	/**
	 * One bit per row, shared by all instances; see isFlagged and setFlag.
	 */
	private static int[] flags;
	/**
	 * Per-row byte cache for isRowValid, allocated lazily and shared by all instances.
	 */
	private static byte[][] rowValidity;

	public Achievements(final String label, final int generation, final boolean locked)
	{
		this.label = label;
		this.generation = generation;
		this.slots = new int[5];
		this.disabled = locked;
		// Random values give each instance its own animation timing: for a non-negative random
		// value the sway period lies in 1500..2999 and the bob period in 200..2199, and bobOffset
		// is 0 or 2.
		this.swayPeriod = (GameBase.nextRandom() % 1500) + 1500;
		this.bobPeriod = (GameBase.nextRandom() % 2000) + 200;
		this.bobOffset = (GameBase.nextRandom() & 0x2);
		this.swayDx = GameBase.nextRandom() & 0x1;
		this.swayDy = GameBase.nextRandom() & 0x1;
		this.variant = 0;
		// Column holding the slot index for this generation.
		final int slotColumn = (this.generation == 0) ? 4 : 8;

		for (int i = 0; i < this.slots.length; ++i)
		{
			this.slots[i] = -1;
		}

		int row = 0;

		// each slot starts with the first row that belongs to it
		while (row < Achievements.ACHIEVEMENT.length)
		{
			final int slot = Achievements.ACHIEVEMENT[row][slotColumn];

			// For generation 0 the first five rows have slot indices 0..4, so slots starts as {0,
			// 1, 2, 3, 4}.
			if (this.slots[slot] == -1)
			{
				this.slots[slot] = row;
			}

			++row;
		}

		// currentIndex is still 0 here, so with this table rows 1..5 are passed for their zero
		// cost and row 6, costing 315, becomes the target if its name is non-empty.
		this.advanceIndex();
		this.counts = new Hashtable();
		this.highlightValues = new int[25];
		this.graphicName = Platform.getText(196631);
	}

	/**
	 * Creates a locked generation-0 instance with no label.
	 */
	public Achievements()
	{
		this(null, 0, true);
	}

	/**
	 * Writes fields in a fixed order that load reads back exactly, so any change here must be
	 * mirrored there. An IOException is swallowed, leaving a truncated record.
	 */
	public final void save(final DataOutputStream out)
	{
		try
		{
			out.writeInt(this.generation);
			out.writeInt(this.score);
			out.writeInt(this.points);
			out.writeInt(this.bonus);
			out.writeBoolean(this.disabled);
			out.writeInt(this.currentIndex);
			out.writeInt(this.stepsToNext);
			out.writeInt(this.cachedStepCount);
			out.writeUTF(this.label);
			out.writeInt(this.variant);
			int slot = 0;

			while (slot < 5)
			{
				out.writeInt(this.slots[slot]);
				++slot;
			}

			// The pair count comes first so load knows how many key/value ints follow; a null map
			// is written as zero pairs.
			if (this.counts != null)
			{
				out.writeInt(this.counts.size());
				final Enumeration keys = this.counts.keys();

				while (keys.hasMoreElements())
				{
					final Integer key = (Integer) keys.nextElement();
					out.writeInt(key.intValue());
					out.writeInt(((Integer) this.counts.get(key)).intValue());
				}
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (final IOException ex)
		{
		}
	}

	/**
	 * Reads the layout written by save and replaces counts with a new table; an IOException stops
	 * reading partway and keeps the fields already read.
	 */
	public final void load(final DataInputStream in)
	{
		try
		{
			this.generation = in.readInt();
			this.score = in.readInt();
			this.points = in.readInt();
			this.bonus = in.readInt();
			this.disabled = in.readBoolean();
			this.currentIndex = in.readInt();
			this.stepsToNext = in.readInt();
			this.cachedStepCount = in.readInt();
			this.label = in.readUTF();
			this.variant = in.readInt();

			for (int i = 0; i < 5; ++i)
			{
				this.slots[i] = in.readInt();
			}

			final int size = in.readInt();

			this.counts = new Hashtable(size);

			for (int j = 0; j < size; ++j)
			{
				final Integer key = new Integer(in.readInt());
				final Integer value = new Integer(in.readInt());
				this.counts.put(key, value);
			}
		}
		catch (final IOException ex)
		{
		}
	}

	/**
	 * Marks every sprite this class can draw together with its mirrored partner at id + 1. This
	 * covers both variants of all three body layers for both generations, and every row's sprite
	 * column for either generation whose value is not 0 or -1.
	 */
	public static void collectRegions(final ScreenController controller)
	{
		int i = 0;

		while (i < Achievements.BODY_SPRITES.length)
		{
			int j = 0;

			while (j < Achievements.BODY_SPRITES[i].length)
			{
				controller.markSpriteUsed(Achievements.BODY_SPRITES[i][j][1]);
				controller.markSpriteUsed(1 + Achievements.BODY_SPRITES[i][j][1]);
				controller.markSpriteUsed(Achievements.BODY_SPRITES[i][j][0]);
				controller.markSpriteUsed(Achievements.BODY_SPRITES[i][j][0] + 1);
				++j;
			}

			++i;
		}

		int k = 0;

		while (k < Achievements.ACHIEVEMENT.length)
		{

			if (Achievements.ACHIEVEMENT[k][3] != 0 && Achievements.ACHIEVEMENT[k][3] != -1)
			{
				controller.markSpriteUsed(Achievements.ACHIEVEMENT[k][3]);
				controller.markSpriteUsed(Achievements.ACHIEVEMENT[k][3] + 1);
			}

			if (Achievements.ACHIEVEMENT[k][7] != 0 && Achievements.ACHIEVEMENT[k][7] != -1)
			{
				controller.markSpriteUsed(Achievements.ACHIEVEMENT[k][7]);
				controller.markSpriteUsed(Achievements.ACHIEVEMENT[k][7] + 1);
			}

			++k;
		}
	}

	/**
	 * Restarts animation time; with bobOffset 0 the bob phase shows frame 0.
	 */
	public final void reset()
	{
		this.tick = 0L;
		this.bobOffset = 0;
	}

	/**
	 * Draws eight layers back to front at x, y plus the loaded offsets. The order is: layer 0
	 * body, 1 slot 4, 2 slot 3, 3 body, 4 slot 2, 5 body, 6 slot 1, 7 slot 0. A slot layer draws
	 * its equipped row's sprite, or a fixed default when that sprite is -1; an id of 0 draws
	 * nothing.
	 */
	public final void draw(final Graphics g, final int x, final int y, final boolean flipped)
	{
		if (!this.valid || this.sprites == null)
		{
			return;
		}

		final int width = Platform.getWidth();
		final int height = Platform.getHeight();
		int x2 = x + this.offsetX;
		int y2 = y + this.offsetY;

		// Sprite column for this generation.
		final int spriteColumn = (this.generation == 0) ? 3 : 7;
		int layer = 0;

		while (layer < 8)
		{
			int spriteId;

			switch (layer)
			{
				case 0:
				{
					spriteId = Achievements.BODY_SPRITES[0][this.generation][this.variant];
					break;
				}

				case 2:
				{
					spriteId = Achievements.ACHIEVEMENT[this.slots[3]][spriteColumn];

					if (spriteId == -1)
					{
						spriteId = ((this.generation == 0) ? 38 : 88);
					}

					break;
				}

				case 3:
				{
					spriteId = Achievements.BODY_SPRITES[1][this.generation][this.variant];
					break;
				}

				case 4:
				{
					spriteId = Achievements.ACHIEVEMENT[this.slots[2]][spriteColumn];

					if (spriteId == -1)
					{
						spriteId = ((this.generation == 0) ? 50 : 100);
					}

					break;
				}

				case 5:
				{
					spriteId = Achievements.BODY_SPRITES[2][this.generation][this.variant];
					break;
				}

				case 6:
				{
					spriteId = Achievements.ACHIEVEMENT[this.slots[1]][spriteColumn];

					if (spriteId == -1)
					{
						spriteId = ((this.generation == 0) ? 28 : 80);
					}

					break;
				}

				case 7:
				{
					spriteId = Achievements.ACHIEVEMENT[this.slots[0]][spriteColumn];

					if (spriteId == -1)
					{
						spriteId = ((this.generation == 0) ? 60 : 114);
					}

					break;
				}

				default:
				{
					spriteId = Achievements.ACHIEVEMENT[this.slots[4]][spriteColumn];

					if (spriteId == -1)
					{
						spriteId = ((this.generation == 0) ? 56 : 108);
					}

					break;
				}
			}

			if (spriteId != 0 && spriteId != -1)
			{
				// When slot 0 holds any row other than 0, these four slot-1 sprites are replaced
				// by sprite 30.
				if ((layer == 6 && (spriteId == 36 || spriteId == 32 || spriteId == 28 || spriteId == 34)) && this.slots[0] != 0)
				{
					spriteId = 30;
				}

				if (flipped)
				{
					++spriteId;
				}

				final Sprite sprite = this.sprites[spriteId];

				if (sprite != null)
				{
					// Only body layer 5 animates. The sway changes x2 and y2 themselves, so layers
					// 6 and 7 drawn after it move with it, and the x shift is mirrored when
					// flipped.
					if (layer == 5)
					{
						// Sway is active during even-numbered periods: with swayPeriod 2000, ticks
						// 0..1999 and 4000..5999 are shifted, while 2000..3999 are not.
						if ((this.tick / this.swayPeriod & 1L) == 0L)
						{
							y2 += this.swayDy;

							if (!flipped)
							{
								x2 += this.swayDx;
							}
							else
							{
								x2 -= this.swayDx;
							}
						}

						// One period in three shows bobOffset's frame. In the other two, each draw
						// call picks a new bob period and offset and shows frame 0, so the timing
						// moves to a random schedule.
						if (this.tick / this.bobPeriod % 3L == 0L)
						{
							sprite.setFrame(this.bobOffset);
						}
						else
						{
							this.bobPeriod = (GameBase.nextRandom() % 3000) + 1000;
							this.bobOffset = (GameBase.nextRandom() & 0x3);
							sprite.setFrame(0);
						}
					}

					// Skips sprites whose box, taken from the origin-adjusted position, lies fully
					// off screen.
					if (x2 - sprite.getOriginX() < width && y2 - sprite.getOriginY() < height && x2 - sprite.getOriginX() > -sprite.getWidth() && y2 - sprite.getOriginY() > -sprite.getHeight())
					{
						sprite.paint(g, x2, y2);
					}
				}
			}

			++layer;
		}
	}

	public final void tick(final int elapsed)
	{
		this.tick += elapsed;
	}

	/**
	 * Moves currentIndex to the next row with a non-zero cost and a valid name, adding every
	 * passed row's cost into stepsToNext. Example: from row 8, rows 9..12 each cost 400; if 9..11
	 * are invalid and 12 is valid, stepsToNext becomes 1600. Past the end, currentIndex becomes -1
	 * and stepsToNext 0, and later calls return at once.
	 */
	private void advanceIndex()
	{
		this.cachedStepCount = 0;

		if (this.currentIndex == -1)
		{
			return;
		}

		int cost = 0;

		do
		{
			++this.currentIndex;

			if (this.currentIndex < Achievements.ACHIEVEMENT.length)
			{
				cost += Achievements.ACHIEVEMENT[this.currentIndex][1];
			}
		}
		while (this.currentIndex < Achievements.ACHIEVEMENT.length && (Achievements.ACHIEVEMENT[this.currentIndex][1] == 0 || !this.isRowValid(this.currentIndex)));

		if (this.currentIndex < Achievements.ACHIEVEMENT.length)
		{
			this.stepsToNext = cost;
		}
		else
		{
			this.currentIndex = -1;
			this.stepsToNext = 0;
		}
	}

	/**
	 * Makes the current slot choice the baseline for hasChanges and forgets pending rows.
	 */
	public final void commit()
	{
		this.clearPending();

		if (this.savedSlots == null)
		{
			this.savedSlots = new int[5];
		}

		int slot = 0;

		while (slot < 5)
		{
			this.savedSlots[slot] = this.slots[slot];
			++slot;
		}
	}

	/**
	 * Requires commit to have run once, since savedSlots is allocated only there.
	 */
	public final boolean hasChanges()
	{
		int slot = 0;

		while (slot < 5)
		{
			if (this.savedSlots[slot] != this.slots[slot])
			{
				return true;
			}

			++slot;
		}

		return false;
	}

	/**
	 * Out-of-range slot numbers are ignored; the row index is stored without checks, and draw
	 * later reads it as an ACHIEVEMENT row.
	 */
	public final void setSlot(final int slot, final int row)
	{
		if (slot < 0 || slot >= 5)
		{
			return;
		}

		this.slots[slot] = row;
	}

	/**
	 * The value is cached statically on first use from this instance's generation and variant, so
	 * every later instance gets the same result. sprites must be set, and an origin of 0 is
	 * recomputed on each call.
	 */
	public final int getSpan()
	{
		if (Achievements.cachedSpan == 0)
		{
			final int spriteId = Achievements.BODY_SPRITES[2][this.generation][this.variant];
			Achievements.cachedSpan = this.sprites[spriteId].getOriginY();
		}

		return Achievements.cachedSpan;
	}

	public final int getSlot(final int slot)
	{
		return this.slots[slot];
	}

	/**
	 * Looks up the row's name string id for this generation.
	 */
	public final String getEntryName(final int row)
	{
		final int nameColumn = (this.generation == 0) ? 2 : 6;
		return Platform.getText(Achievements.ACHIEVEMENT[row][nameColumn]);
	}

	public static String getIdName(final int index)
	{
		return Platform.getText(Achievements.TROPHIES[index]);
	}

	/**
	 * Walks back from currentIndex, or from past the last row once all are reached, collecting the
	 * names of pendingCount valid rows, newest first and skipping invalid rows. It expects at
	 * least pendingCount valid rows below the start point.
	 */
	public final String[] getPendingNames()
	{
		final String[] names = new String[this.pendingCount];
		int pendingCount = names.length;
		int nameIndex = 0;
		int row = (this.currentIndex != -1) ? this.currentIndex : Achievements.ACHIEVEMENT.length;

		while (pendingCount > 0)
		{
			if (!this.isRowValid(row - 1) && row > 0)
			{
				--row;
			}
			else
			{
				names[nameIndex] = this.getEntryName(row - 1);
				++nameIndex;
				--pendingCount;
				--row;
			}
		}

		return names;
	}

	public final boolean hasPending()
	{
		return this.pendingCount > 0;
	}

	public final void clearPending()
	{
		this.pendingCount = 0;
	}

	public final int getTotal()
	{
		return this.points + this.bonus + this.score;
	}

	/**
	 * Spends amount points on progress toward currentIndex and adds exactly what it spends to points. A
	 * row whose tier is above board.depth absorbs nothing; at equal tier each point is one step,
	 * and below it each point is two steps. Reaching a row increments pendingCount and advances,
	 * and the remainder carries on. Example at equal tier: stepsToNext 315 and amount 400 give points
	 * +315, one pending row and 85 left for the next row.
	 */
	public final void addScore(int amount)
	{
		while (amount > 0)
		{
			if (this.currentIndex == -1 || this.stepsToNext <= 0 || Achievements.ACHIEVEMENT[this.currentIndex][0] > this.board.depth)
			{
				this.points += amount;
				amount = 0;
			}
			else if (Achievements.ACHIEVEMENT[this.currentIndex][0] == this.board.depth)
			{
				if (amount >= this.stepsToNext)
				{
					this.points += this.stepsToNext;
					amount -= this.stepsToNext;
					++this.pendingCount;
					this.advanceIndex();
				}
				else
				{
					this.stepsToNext -= amount;
					this.points += amount;
					amount = 0;
				}
			}
			else if (Achievements.ACHIEVEMENT[this.currentIndex][0] < this.board.depth)
			{
				// rows below the board depth progress twice as fast
				if (amount << 1 >= this.stepsToNext)
				{
					// Half the remaining steps are charged, rounded down: stepsToNext 315 with amount
					// 200 costs 157 points and leaves 43 to carry on.
					this.points += this.stepsToNext >> 1;
					amount -= this.stepsToNext >> 1;
					++this.pendingCount;
					this.advanceIndex();
				}
				else
				{
					this.stepsToNext -= amount << 1;
					this.points += amount;
					amount = 0;
				}
			}
			else
			{
				this.points += amount;
				amount = 0;
			}
		}
	}

	public final boolean isEnabled()
	{
		return !this.disabled;
	}

	public final void setEnabled(final boolean enabled)
	{
		this.disabled = !enabled;
	}

	/**
	 * Returns cachedStepCount when it is set. Otherwise it adds the current row's cost, if that
	 * row is valid, to the costs of the unbroken run of invalid rows just before it. Returns 0
	 * when currentIndex is -1.
	 */
	public final int getPendingSteps()
	{
		int steps = 0;

		if (this.currentIndex != -1)
		{
			if (this.cachedStepCount > 0)
			{
				return this.cachedStepCount;
			}

			if (this.isRowValid(this.currentIndex))
			{
				steps += Achievements.ACHIEVEMENT[this.currentIndex][1];
			}

			int back = 1;

			while (!this.isRowValid(this.currentIndex - back))
			{
				steps += Achievements.ACHIEVEMENT[this.currentIndex - back][1];
				++back;
			}
		}

		return steps;
	}

	/**
	 * Writes progress and the five slot rows under short keys that restoreState reads back; "gr"
	 * is written only when withGraphic is true. Slots 4 down to 0 go to "ss", "ps", "st", "hr" and "ht".
	 */
	public final void saveState(final Hashtable table, final boolean withGraphic)
	{
		table.put("gen", new Integer(this.generation));
		table.put("cig", new Integer(this.currentIndex));
		table.put("sfg", new Integer(this.stepsToNext));
		table.put("sc", new Integer(this.variant));
		if (withGraphic)
		{
			table.put("gr", this.graphicName);
		}
		table.put("ta", this.getRecentString());
		table.put("ss", new Integer(this.slots[4]));
		table.put("ps", new Integer(this.slots[3]));
		table.put("st", new Integer(this.slots[2]));
		table.put("hr", new Integer(this.slots[1]));
		table.put("ht", new Integer(this.slots[0]));
	}

	/**
	 * Appends one table per tag with a positive count, holding "tag", "count" and "used" = 1;
	 * restoreState reads back only "tag" and "count".
	 */
	public final void collectCounts(final Vector tables)
	{
		final Enumeration keys = this.counts.keys();

		while (keys.hasMoreElements())
		{
			final Integer tag = (Integer) keys.nextElement();
			final Integer count = (Integer) this.counts.get(tag);

			if (count.intValue() > 0)
			{
				final Hashtable table = new Hashtable();
				table.put("tag", tag);
				table.put("used", new Integer(1));
				table.put("count", count);
				tables.addElement(table);
			}
		}
	}

	/**
	 * Joins the decimal values of entries 5..24 with no separator, so twenty values become one
	 * string of at least twenty characters.
	 */
	private String getRecentString()
	{
		String s = "";

		for (int i = 5; i < this.highlightValues.length; ++i)
		{
			s = new StringBuffer().append(s).append(this.highlightValues[i]).toString();
		}

		return s;
	}

	/**
	 * Needs "cig", "sfg", "sc" and "scr" to be present, since they are unboxed without null
	 * checks. A missing or unknown "gen" leaves generation outside 0..1 and marks the instance
	 * invalid.
	 */
	public final void restoreState(final Hashtable table, final Vector countTables, final boolean withSlots)
	{
		this.generation = ((table.get("gen") != null) ? ((Integer) table.get("gen")).intValue() : -1);

		if ((this.generation != 0) && this.generation != 1)
		{
			this.valid = false;
		}

		this.currentIndex = ((Integer) table.get("cig")).intValue();
		this.stepsToNext = ((Integer) table.get("sfg")).intValue();
		this.variant = ((Integer) table.get("sc")).intValue();
		final int newScore = ((Integer) table.get("scr")).intValue();

		// When DCBlack.carryScore is set, the bonus is dropped if the incoming score rose by at
		// least the bonus, and is otherwise moved into points.
		if (DCBlack.carryScore)
		{
			int rise = newScore - this.score;

			if (rise >= this.bonus)
			{
				this.bonus = 0;
			}
			else
			{
				this.points += this.bonus;
				this.bonus = 0;
			}
		}

		this.score = newScore;

		// Each slot key is accepted only if its row's slot column names that slot and its sprite
		// id lies in 1..143, or is 0 for slot 0, whose row 0 draws nothing; otherwise valid is
		// cleared and the slot keeps its row. Example for generation 0: "ht" = 5 passes (slot 0,
		// sprite 60), while "ht" = 10 fails because its sprite is -1.
		if (withSlots)
		{
			final int slotColumn = (this.generation == 1) ? 8 : 4;
			final int spriteColumn = (this.generation == 1) ? 7 : 3;

			int row = (table.get("ss") != null) ? ((Integer) table.get("ss")).intValue() : -1;

			if (row > -1)
			{
				if (Achievements.ACHIEVEMENT[row][slotColumn] == 4 && Achievements.ACHIEVEMENT[row][spriteColumn] > 0 && Achievements.ACHIEVEMENT[row][spriteColumn] < 144)
				{
					this.setSlot(4, row);
				}
				else
				{
					this.valid = false;
				}
			}

			row = ((table.get("ps") != null) ? ((Integer) table.get("ps")).intValue() : -1);

			if (row > -1)
			{
				if (Achievements.ACHIEVEMENT[row][slotColumn] == 3 && Achievements.ACHIEVEMENT[row][spriteColumn] > 0 && Achievements.ACHIEVEMENT[row][spriteColumn] < 144)
				{
					this.setSlot(3, row);
				}
				else
				{
					this.valid = false;
				}
			}

			row = ((table.get("st") != null) ? ((Integer) table.get("st")).intValue() : -1);

			if (row > -1)
			{
				if (Achievements.ACHIEVEMENT[row][slotColumn] == 2 && Achievements.ACHIEVEMENT[row][spriteColumn] > 0 && Achievements.ACHIEVEMENT[row][spriteColumn] < 144)
				{
					this.setSlot(2, row);
				}
				else
				{
					this.valid = false;
				}
			}

			row = ((table.get("hr") != null) ? ((Integer) table.get("hr")).intValue() : -1);

			if (row > -1)
			{
				if (Achievements.ACHIEVEMENT[row][slotColumn] == 1 && Achievements.ACHIEVEMENT[row][spriteColumn] > 0 && Achievements.ACHIEVEMENT[row][spriteColumn] < 144)
				{
					this.setSlot(1, row);
				}
				else
				{
					this.valid = false;
				}
			}

			row = ((table.get("ht") != null) ? ((Integer) table.get("ht")).intValue() : -1);

			if (row > -1)
			{
				if (Achievements.ACHIEVEMENT[row][slotColumn] == 0 && Achievements.ACHIEVEMENT[row][spriteColumn] >= 0 && Achievements.ACHIEVEMENT[row][spriteColumn] < 144)
				{
					this.setSlot(0, row);
				}
				else
				{
					this.valid = false;
				}
			}
		}

		// Counts from countTables overwrite existing ones; null and empty tables are skipped.
		if (countTables != null)
		{
			int i = 0;

			while (i < countTables.size())
			{
				final Hashtable countTable = (Hashtable) countTables.elementAt(i);
				if (countTable != null && !countTable.isEmpty())
				{
					this.counts.put(countTable.get("tag"), countTable.get("count"));
				}

				++i;
			}
		}

		// A saved index whose name is not valid is moved forward before the step total is
		// recomputed.
		if (this.currentIndex != -1)
		{
			if (!this.isRowValid(this.currentIndex))
			{
				this.advanceIndex();
			}

			this.cachedStepCount = this.countStepsBack();
		}
	}

	public final String getBoardName()
	{
		if (this.board != null)
		{
			return this.board.name;
		}

		return null;
	}

	/**
	 * Returns -1 when nothing is left or the target's tier is beyond board.depth, the same case in
	 * which addScore makes no progress.
	 */
	public final int getVisibleIndex()
	{
		if (this.currentIndex == -1)
		{
			return -1;
		}

		if (Achievements.ACHIEVEMENT[this.currentIndex][0] > this.board.depth)
		{
			return -1;
		}

		return this.currentIndex;
	}

	public final int getEntryValue(final int row)
	{
		final int slotColumn = (this.generation == 0) ? 4 : 8;
		return Achievements.ACHIEVEMENT[row][slotColumn];
	}

	/**
	 * Sets slot to its choice-th matching row in table order, counting from 0. Example for
	 * generation 0, slot 1: the matching rows are 1, 8, 13, 21, 27 and 32, so choice 2 selects row
	 * 13. A choice past the last match leaves the slot unchanged.
	 */
	public final void assignSlot(final int slot, final int choice)
	{
		int matches = 0;
		final int slotColumn = (this.generation == 0) ? 4 : 8;

		// picks the choice-th row that belongs to slot
		for (int i = 0; i < Achievements.ACHIEVEMENT.length; ++i)
		{
			final int rowSlot = Achievements.ACHIEVEMENT[i][slotColumn];

			if (rowSlot == slot && matches == choice)
			{
				this.slots[slot] = i;
				return;
			}

			if (rowSlot == slot)
			{
				++matches;
			}
		}
	}

	/**
	 * The last row once everything has been reached, otherwise the row before the current target;
	 * gives -1 when currentIndex is 0.
	 */
	public final int getPrevIndex()
	{
		if (this.currentIndex == -1)
		{
			return Achievements.ACHIEVEMENT.length - 1;
		}

		return this.currentIndex - 1;
	}

	/**
	 * A row is valid when its name string for this generation has non-zero length. The answer is
	 * cached per row and per name column, so each string is fetched at most once, and indexes
	 * outside the table are invalid.
	 */
	private boolean isRowValid(final int row)
	{
		if (row < 0 || row >= Achievements.ACHIEVEMENT.length)
		{
			return false;
		}

		if (Achievements.rowValidity == null)
		{
			Achievements.rowValidity = new byte[Achievements.ACHIEVEMENT.length][];
		}

		if (Achievements.rowValidity[row] == null)
		{
			Achievements.rowValidity[row] = new byte[Achievements.ACHIEVEMENT[row].length];
		}

		final int nameColumn = (this.generation == 0) ? 2 : 6;

		// cached: 0 unchecked, 1 no name, 2 has a name
		if (Achievements.rowValidity[row][nameColumn] == 0)
		{
			Achievements.rowValidity[row][nameColumn] = 1;

			if (this.getEntryName(row).length() > 0)
			{
				Achievements.rowValidity[row][nameColumn] = 2;
			}
		}

		return Achievements.rowValidity[row][nameColumn] == 2;
	}

	/**
	 * data starts with a table of big-endian 16-bit pointers, where entry index is at bytes
	 * 2 * index and 2 * index + 1; index 3 reads bytes 6 and 7. The record pointed to begins with a marker byte, and only a
	 * marker of 0 sets offsetX and offsetY from the next four bytes as signed big-endian shorts.
	 * The pointer's high byte is not masked, so pointers must stay below 32768.
	 */
	public final void loadOffsets(final byte[] data, final int index)
	{
		if (index == -1)
		{
			return;
		}

		// a table of 16-bit pointers, each to a record holding the x and y offsets
		int pointer = index << 1;
		int pos = (data[pointer++] << 8) | (data[pointer] & 0xFF);

		if (data[pos++] == 0)
		{
			this.offsetX = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
			this.offsetY = (short) ((data[pos++] << 8) | (data[pos] & 0xFF));
		}
	}

	public final void resetOffsets()
	{
		this.offsetY = 0;
		this.offsetX = 0;
	}

	/**
	 * Adds one to the tag's count, starting from 0 when the tag is new.
	 */
	public final void incrementCount(final int tag)
	{
		Integer value = (Integer) this.counts.get(new Integer(tag));
		if (value == null)
		{
			value = 0;
		}

		++value;
		this.counts.put(new Integer(tag), value);
	}

	/**
	 * Sum of all counts; 0 when counts is null.
	 */
	public final int getTotalCount()
	{
		if (this.counts == null)
		{
			return 0;
		}

		final Enumeration keys = this.counts.keys();

		int total = 0;

		while (keys.hasMoreElements())
		{
			total += (Integer) this.counts.get(keys.nextElement());
		}

		return total;
	}

	public final int getCount(final int tag)
	{
		if (this.counts == null)
		{
			return 0;
		}

		final Integer count = (Integer) this.counts.get(new Integer(tag));
		if (count == null)
		{
			return 0;
		}

		return count;
	}

	public final void mergeFrom(final Achievements other)
	{
		this.mergeCounts(other);
	}

	/**
	 * Takes the other instance's total as this score and clears the bonus. If the other's score
	 * exceeds this score by less than the bonus, the bonus is first added to points. Example:
	 * bonus 50 and scores 100 here and 130 there: the gap of 30 is under 50, so points grows by
	 * 50.
	 */
	public final void syncScore(final Achievements other)
	{
		final int total = other.getTotal();

		if (other.score - this.score >= this.bonus)
		{
			this.bonus = 0;
			this.score = total;
			return;
		}

		this.points += this.bonus;
		this.bonus = 0;
		this.score = total;
	}

	/**
	 * Keeps whichever progress is further along: a larger currentIndex is copied with its
	 * stepsToNext, and if the other instance has finished, this one is marked finished too. For
	 * every key in DCBlack.statKeys the larger count is kept, so 3 here and 5 there keeps 5. A key
	 * missing here is added only when the other count is positive.
	 */
	public final void mergeCounts(final Achievements other)
	{
		if (this.currentIndex != -1 && other.currentIndex != -1)
		{
			if (this.currentIndex < other.currentIndex)
			{
				this.currentIndex = other.currentIndex;
				this.stepsToNext = other.stepsToNext;
				this.cachedStepCount = this.countStepsBack();
			}
		}
		else
		{
			if (this.currentIndex != -1 && other.currentIndex == -1)
			{
				this.currentIndex = -1;
				this.stepsToNext = 0;
				this.cachedStepCount = 0;
			}
		}

		final Enumeration keys = DCBlack.statKeys.keys();

		while (keys.hasMoreElements())
		{
			final Integer key = (Integer) keys.nextElement();
			final Integer otherCount = new Integer(other.getCount(key.intValue()));

			if (this.counts.containsKey(key))
			{
				if (this.getCount(key) < other.getCount(key))
				{
					this.counts.remove(key);
					this.counts.put(key, otherCount);
				}
			}
			else if (other.getCount(key) > 0 && otherCount > 0)
			{
				this.counts.put(key, otherCount);
			}
		}
	}

	public static int getRowCount()
	{
		return Achievements.ACHIEVEMENT.length;
	}

	/**
	 * A row's bit is bit row & 31 of word row >> 5, so row 37 is bit 5 of word 1.
	 */
	public static boolean isFlagged(final int row)
	{
		return (Achievements.flags[row >> 5] & 1 << (row & 0x1F)) != 0;
	}

	public static void setFlag(final int row, final boolean set)
	{
		if (set)
		{
			Achievements.flags[row >> 5] |= 1 << (row & 0x1F);
		}
		else
		{
			Achievements.flags[row >> 5] &= ~(1 << (row & 0x1F));
		}
	}

	public static void clearFlags()
	{
		int word = 0;

		while (word < Achievements.flags.length)
		{
			Achievements.flags[word] = 0;
			++word;
		}
	}

	/**
	 * Sets the unlock flag of the rows that getPendingNames names: walking back from currentIndex,
	 * or from past the last row once finished, the pendingCount valid rows, stepping over invalid
	 * rows.
	 */
	public final void markAvailable()
	{
		int pendingCount = this.pendingCount;
		int row = (this.currentIndex != -1) ? this.currentIndex : Achievements.ACHIEVEMENT.length;

		while (pendingCount > 0 && row > 0)
		{
			if (this.isRowValid(--row))
			{
				setFlag(row, true);
				--pendingCount;
			}
		}
	}

	public final int getBonusTotal()
	{
		return this.points + this.bonus;
	}

	/**
	 * When stepsToNext exceeds the current row's own cost, walks back from the current row adding
	 * costs until the sum reaches stepsToNext or row 0 is hit; otherwise returns 0. Example: at
	 * row 7, with cost 315 and stepsToNext 500, rows 7 and 6 give 630.
	 */
	private int countStepsBack()
	{
		int steps = 0;

		if (this.currentIndex != -1)
		{
			int row = this.currentIndex;

			if (this.stepsToNext > Achievements.ACHIEVEMENT[this.currentIndex][1])
			{
				while (this.stepsToNext > steps && row > 0)
				{
					steps += Achievements.ACHIEVEMENT[row][1];
					--row;
				}
			}
		}

		return steps;
	}

	/**
	 * Runs after FLAG_WORDS is set, since static initializers run in text order; with 41 rows that
	 * is (41 >> 5) + 1 = 2 ints.
	 */
	static
	{
		Achievements.flags = new int[Achievements.FLAG_WORDS];
	}
}
