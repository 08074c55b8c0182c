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
	private static final int FLAG_WORDS = (((Achievements) null).ACHIEVEMENT.length >> 5) + 1;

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
	private static byte[][] conditions;

	public Achievements(final String itemStr, final int generation, final boolean locked)
	{
		this.label = itemStr;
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
		final int n = (this.generation == 0) ? 4 : 8;

		for (int i = 0; i < this.slots.length; ++i)
		{
			this.slots[i] = -1;
		}

		int n2 = 0;

		// each slot starts with the first row that belongs to it
		while (n2 < Achievements.ACHIEVEMENT.length)
		{
			final int idx = Achievements.ACHIEVEMENT[n2][n];

			// For generation 0 the first five rows have slot indices 0..4, so slots starts as {0,
			// 1, 2, 3, 4}.
			if (this.slots[idx] == -1)
			{
				this.slots[idx] = n2;
			}

			++n2;
		}

		// currentIndex is still 0 here, so with this table rows 1..5 are passed for their zero
		// cost and row 6, costing 315, becomes the target if its name is non-empty.
		this.advanceIndex();
		this.counts = new Hashtable();
		this.highlightValues = new int[25];
		this.graphicName = Platform.getString(196631);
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
			int n = 0;

			while (n < 5)
			{
				out.writeInt(this.slots[n]);
				++n;
			}

			// The pair count comes first so load knows how many key/value ints follow; a null map
			// is written as zero pairs.
			if (this.counts != null)
			{
				out.writeInt(this.counts.size());
				final Enumeration keys = this.counts.keys();

				while (keys.hasMoreElements())
				{
					final Integer n2;
					final Integer n3;
					out.writeInt((n2 = (Integer) keys.nextElement()).intValue());
					out.writeInt((n3 = (Integer) this.counts.get(n2)).intValue());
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

			final int int1;

			this.counts = new Hashtable(int1 = in.readInt());

			for (int j = 0; j < int1; ++j)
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
	public static void collectRegions(final ScreenController list)
	{
		int i = 0;

		while (i < Achievements.BODY_SPRITES.length)
		{
			int j = 0;

			while (j < Achievements.BODY_SPRITES[i].length)
			{
				list.markSpriteUsed(Achievements.BODY_SPRITES[i][j][1]);
				list.markSpriteUsed(1 + Achievements.BODY_SPRITES[i][j][1]);
				final ScreenController list2 = list;
				final int sx = Achievements.BODY_SPRITES[i][j][0];
				list2.markSpriteUsed(sx);
				final ScreenController list3 = list;
				final int sx2 = Achievements.BODY_SPRITES[i][j][0];
				list3.markSpriteUsed(sx2 + 1);
				++j;
			}

			++i;
		}

		int k = 0;

		while (k < Achievements.ACHIEVEMENT.length)
		{

			if (Achievements.ACHIEVEMENT[k][3] != 0 && Achievements.ACHIEVEMENT[k][3] != -1)
			{
				final ScreenController list4 = list;
				final int sx3 = Achievements.ACHIEVEMENT[k][3];
				list4.markSpriteUsed(sx3);
				final ScreenController list5 = list;
				final int sx4 = Achievements.ACHIEVEMENT[k][3];
				list5.markSpriteUsed(sx4 + 1);
			}

			if (Achievements.ACHIEVEMENT[k][7] != 0 && Achievements.ACHIEVEMENT[k][7] != -1)
			{
				final ScreenController list6 = list;
				final int sx5 = Achievements.ACHIEVEMENT[k][7];
				list6.markSpriteUsed(sx5);
				final ScreenController list7 = list;
				final int sx6 = Achievements.ACHIEVEMENT[k][7];
				list7.markSpriteUsed(sx6 + 1);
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
		final int n = (this.generation == 0) ? 3 : 7;
		int layer = 0;

		while (layer < 8)
		{
			int n2;

			switch (layer)
			{
				case 0:
				{
					n2 = Achievements.BODY_SPRITES[0][this.generation][this.variant];
					break;
				}

				case 2:
				{
					n2 = Achievements.ACHIEVEMENT[this.slots[3]][n];

					if (n2 == -1)
					{
						n2 = ((this.generation == 0) ? 38 : 88);
					}

					break;
				}

				case 3:
				{
					n2 = Achievements.BODY_SPRITES[1][this.generation][this.variant];
					break;
				}

				case 4:
				{
					n2 = Achievements.ACHIEVEMENT[this.slots[2]][n];

					if (n2 == -1)
					{
						n2 = ((this.generation == 0) ? 50 : 100);
					}

					break;
				}

				case 5:
				{
					n2 = Achievements.BODY_SPRITES[2][this.generation][this.variant];
					break;
				}

				case 6:
				{
					n2 = Achievements.ACHIEVEMENT[this.slots[1]][n];

					if (n2 == -1)
					{
						n2 = ((this.generation == 0) ? 28 : 80);
					}

					break;
				}

				case 7:
				{
					n2 = Achievements.ACHIEVEMENT[this.slots[0]][n];

					if (n2 == -1)
					{
						n2 = ((this.generation == 0) ? 60 : 114);
					}

					break;
				}

				default:
				{
					n2 = Achievements.ACHIEVEMENT[this.slots[4]][n];

					if (n2 == -1)
					{
						n2 = ((this.generation == 0) ? 56 : 108);
					}

					break;
				}
			}

			if (n2 != 0 && n2 != -1)
			{
				// When slot 0 holds any row other than 0, these four slot-1 sprites are replaced
				// by sprite 30.
				if ((layer == 6 && (n2 == 36 || n2 == 32 || n2 == 28 || n2 == 34)) && this.slots[0] != 0)
				{
					n2 = 30;
				}

				if (flipped)
				{
					++n2;
				}

				final Sprite sprite;

				if ((sprite = this.sprites[n2]) != null)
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
					if (x2 - sprite.getOriginX() < width && y2 - sprite.getOriginY() < height && x2 - sprite.getOriginX() > -sprite.getExtentX() && y2 - sprite.getOriginY() > -sprite.getExtentY())
					{
						sprite.draw(g, x2, y2);
					}
				}
			}

			++layer;
		}
	}

	public final void tick(final int n)
	{
		this.tick += n;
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

		int n = 0;

		do
		{
			++this.currentIndex;

			if (this.currentIndex < Achievements.ACHIEVEMENT.length)
			{
				n += Achievements.ACHIEVEMENT[this.currentIndex][1];
			}
		}
		while (this.currentIndex < Achievements.ACHIEVEMENT.length && (Achievements.ACHIEVEMENT[this.currentIndex][1] == 0 || !this.isRowValid(this.currentIndex)));

		if (this.currentIndex < Achievements.ACHIEVEMENT.length)
		{
			this.stepsToNext = n;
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

		int n = 0;

		while (n < 5)
		{
			this.savedSlots[n] = this.slots[n];
			++n;
		}
	}

	/**
	 * Requires commit to have run once, since savedSlots is allocated only there.
	 */
	public final boolean hasChanges()
	{
		int n = 0;

		while (n < 5)
		{
			if (this.savedSlots[n] != this.slots[n])
			{
				return true;
			}

			++n;
		}

		return false;
	}

	/**
	 * Out-of-range slot numbers are ignored; the row index is stored without checks, and draw
	 * later reads it as an ACHIEVEMENT row.
	 */
	public final void setSlot(final int n, final int n2)
	{
		if (n < 0 || n >= 5)
		{
			return;
		}

		this.slots[n] = n2;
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
			final int n = Achievements.BODY_SPRITES[2][this.generation][this.variant];
			Achievements.cachedSpan = this.sprites[n].getOriginY();
		}

		return Achievements.cachedSpan;
	}

	public final int getSlot(final int n)
	{
		return this.slots[n];
	}

	/**
	 * Looks up the row's name string id for this generation.
	 */
	public final String getEntryName(final int n)
	{
		final int n2 = (this.generation == 0) ? 2 : 6;
		return Platform.getString(Achievements.ACHIEVEMENT[n][n2]);
	}

	public static String getIdName(final int n)
	{
		return Platform.getString(Achievements.TROPHIES[n]);
	}

	/**
	 * Walks back from currentIndex, or from past the last row once all are reached, collecting the
	 * names of pendingCount valid rows, newest first and skipping invalid rows. It expects at
	 * least pendingCount valid rows below the start point.
	 */
	public final String[] getPendingNames()
	{
		final String[] array;
		int pendingCount = (array = new String[this.pendingCount]).length;
		int appliedIndex = 0;
		int n2 = (this.currentIndex != -1) ? this.currentIndex : Achievements.ACHIEVEMENT.length;

		while (pendingCount > 0)
		{
			if (!this.isRowValid(n2 - 1) && n2 > 0)
			{
				--n2;
			}
			else
			{
				array[appliedIndex] = this.getEntryName(n2 - 1);
				++appliedIndex;
				--pendingCount;
				--n2;
			}
		}

		return array;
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
	 * Spends n points on progress toward currentIndex and adds exactly what it spends to points. A
	 * row whose tier is above board.depth absorbs nothing; at equal tier each point is one step,
	 * and below it each point is two steps. Reaching a row increments pendingCount and advances,
	 * and the remainder carries on. Example at equal tier: stepsToNext 315 and n 400 give points
	 * +315, one pending row and 85 left for the next row.
	 */
	public final void addScore(int n)
	{
		while (n > 0)
		{
			if (this.currentIndex == -1 || this.stepsToNext <= 0 || Achievements.ACHIEVEMENT[this.currentIndex][0] > this.board.depth)
			{
				this.points += n;
				n = 0;
			}
			else if (Achievements.ACHIEVEMENT[this.currentIndex][0] == this.board.depth)
			{
				if (n >= this.stepsToNext)
				{
					this.points += this.stepsToNext;
					n -= this.stepsToNext;
					++this.pendingCount;
					this.advanceIndex();
				}
				else
				{
					this.stepsToNext -= n;
					this.points += n;
					n = 0;
				}
			}
			else if (Achievements.ACHIEVEMENT[this.currentIndex][0] < this.board.depth)
			{
				// rows below the board depth progress twice as fast
				if (n << 1 >= this.stepsToNext)
				{
					// Half the remaining steps are charged, rounded down: stepsToNext 315 with n
					// 200 costs 157 points and leaves 43 to carry on.
					this.points += this.stepsToNext >> 1;
					n -= this.stepsToNext >> 1;
					++this.pendingCount;
					this.advanceIndex();
				}
				else
				{
					this.stepsToNext -= n << 1;
					this.points += n;
					n = 0;
				}
			}
			else
			{
				this.points += n;
				n = 0;
			}
		}
	}

	public final boolean isEnabled()
	{
		return !this.disabled;
	}

	public final void setEnabled(final boolean b)
	{
		this.disabled = !b;
	}

	/**
	 * Returns cachedStepCount when it is set. Otherwise it adds the current row's cost, if that
	 * row is valid, to the costs of the unbroken run of invalid rows just before it. Returns 0
	 * when currentIndex is -1.
	 */
	public final int getPendingSteps()
	{
		int n = 0;

		if (this.currentIndex != -1)
		{
			if (this.cachedStepCount > 0)
			{
				return this.cachedStepCount;
			}

			if (this.isRowValid(this.currentIndex))
			{
				n += Achievements.ACHIEVEMENT[this.currentIndex][1];
			}

			int n2 = 1;

			while (!this.isRowValid(this.currentIndex - n2))
			{
				n += Achievements.ACHIEVEMENT[this.currentIndex - n2][1];
				++n2;
			}
		}

		return n;
	}

	/**
	 * Writes progress and the five slot rows under short keys that restoreState reads back; "gr"
	 * is written only when b is true. Slots 4 down to 0 go to "ss", "ps", "st", "hr" and "ht".
	 */
	public final void saveState(final Hashtable hashtable, final boolean b)
	{
		hashtable.put("gen", new Integer(this.generation));
		hashtable.put("cig", new Integer(this.currentIndex));
		hashtable.put("sfg", new Integer(this.stepsToNext));
		hashtable.put("sc", new Integer(this.variant));
		if (b)
		{
			hashtable.put("gr", this.graphicName);
		}
		hashtable.put("ta", this.getRecentString());
		hashtable.put("ss", new Integer(this.slots[4]));
		hashtable.put("ps", new Integer(this.slots[3]));
		hashtable.put("st", new Integer(this.slots[2]));
		hashtable.put("hr", new Integer(this.slots[1]));
		hashtable.put("ht", new Integer(this.slots[0]));
	}

	/**
	 * Appends one table per tag with a positive count, holding "tag", "count" and "used" = 1;
	 * restoreState reads back only "tag" and "count".
	 */
	public final void collectCounts(final Vector vector)
	{
		final Enumeration keys = this.counts.keys();

		while (keys.hasMoreElements())
		{
			final Integer n = (Integer) keys.nextElement();
			final Integer n2;

			if ((n2 = (Integer) this.counts.get(n)).intValue() > 0)
			{
				Hashtable<String, Integer> hashtable;
				(hashtable = new Hashtable<String, Integer>()).put("tag", n);
				hashtable.put("used", new Integer(1));
				hashtable.put("count", n2);
				vector.addElement(hashtable);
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
	public final void restoreState(final Hashtable hashtable, final Vector vector, final boolean b)
	{
		this.generation = ((hashtable.get("gen") != null) ? ((Integer) hashtable.get("gen")).intValue() : -1);

		if ((this.generation != 0) && this.generation != 1)
		{
			this.valid = false;
		}

		this.currentIndex = ((Integer) hashtable.get("cig")).intValue();
		this.stepsToNext = ((Integer) hashtable.get("sfg")).intValue();
		this.variant = ((Integer) hashtable.get("sc")).intValue();
		final int intValue = ((Integer) hashtable.get("scr")).intValue();

		// When DCBlack.carryScore is set, the bonus is dropped if the incoming score rose by at
		// least the bonus, and is otherwise moved into points.
		if (DCBlack.carryScore)
		{
			int del = intValue - this.score;

			if (del >= this.bonus)
			{
				this.bonus = 0;
			}
			else
			{
				this.points += this.bonus;
				this.bonus = 0;
			}
		}

		this.score = intValue;

		// Each slot key is accepted only if its row's slot column names that slot and its sprite
		// id lies in 1..143, or is 0 for slot 0, whose row 0 draws nothing; otherwise valid is
		// cleared and the slot keeps its row. Example for generation 0: "ht" = 5 passes (slot 0,
		// sprite 60), while "ht" = 10 fails because its sprite is -1.
		if (b)
		{
			final int n = (this.generation == 1) ? 8 : 4;
			final int n2 = (this.generation == 1) ? 7 : 3;

			int n3 = (hashtable.get("ss") != null) ? ((Integer) hashtable.get("ss")).intValue() : -1;

			if (n3 > -1)
			{
				if (Achievements.ACHIEVEMENT[n3][n] == 4 && Achievements.ACHIEVEMENT[n3][n2] > 0 && Achievements.ACHIEVEMENT[n3][n2] < 144)
				{
					this.setSlot(4, n3);
				}
				else
				{
					this.valid = false;
				}
			}

			n3 = ((hashtable.get("ps") != null) ? ((Integer) hashtable.get("ps")).intValue() : -1);

			if (n3 > -1)
			{
				if (Achievements.ACHIEVEMENT[n3][n] == 3 && Achievements.ACHIEVEMENT[n3][n2] > 0 && Achievements.ACHIEVEMENT[n3][n2] < 144)
				{
					this.setSlot(3, n3);
				}
				else
				{
					this.valid = false;
				}
			}

			n3 = ((hashtable.get("st") != null) ? ((Integer) hashtable.get("st")).intValue() : -1);

			if (n3 > -1)
			{
				if (Achievements.ACHIEVEMENT[n3][n] == 2 && Achievements.ACHIEVEMENT[n3][n2] > 0 && Achievements.ACHIEVEMENT[n3][n2] < 144)
				{
					this.setSlot(2, n3);
				}
				else
				{
					this.valid = false;
				}
			}

			n3 = ((hashtable.get("hr") != null) ? ((Integer) hashtable.get("hr")).intValue() : -1);

			if (n3 > -1)
			{
				if (Achievements.ACHIEVEMENT[n3][n] == 1 && Achievements.ACHIEVEMENT[n3][n2] > 0 && Achievements.ACHIEVEMENT[n3][n2] < 144)
				{
					this.setSlot(1, n3);
				}
				else
				{
					this.valid = false;
				}
			}

			n3 = ((hashtable.get("ht") != null) ? ((Integer) hashtable.get("ht")).intValue() : -1);

			if (n3 > -1)
			{
				if (Achievements.ACHIEVEMENT[n3][n] == 0 && Achievements.ACHIEVEMENT[n3][n2] >= 0 && Achievements.ACHIEVEMENT[n3][n2] < 144)
				{
					this.setSlot(0, n3);
				}
				else
				{
					this.valid = false;
				}
			}
		}

		// Counts from the vector overwrite existing ones; null and empty tables are skipped.
		if (vector != null)
		{
			int i = 0;

			while (i < vector.size())
			{
				final Hashtable hashtable2;
				if ((hashtable2 = (Hashtable) vector.elementAt(i)) != null && !hashtable2.isEmpty())
				{
					final Integer n4 = (Integer) hashtable2.get("tag");
					final Integer n5 = (Integer) hashtable2.get("count");
					this.counts.put(n4, n5);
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

	public final int getEntryValue(final int n)
	{
		final int n2 = (this.generation == 0) ? 4 : 8;
		return Achievements.ACHIEVEMENT[n][n2];
	}

	/**
	 * Sets slot n to its n2-th matching row in table order, counting from 0. Example for
	 * generation 0, slot 1: the matching rows are 1, 8, 13, 21, 27 and 32, so n2 = 2 selects row
	 * 13. An n2 past the last match leaves the slot unchanged.
	 */
	public final void assignSlot(final int n, final int n2)
	{
		int n3 = 0;
		final int n4 = (this.generation == 0) ? 4 : 8;

		// picks the n2-th row that belongs to slot n
		for (int i = 0; i < Achievements.ACHIEVEMENT.length; ++i)
		{
			final int n5 = Achievements.ACHIEVEMENT[i][n4];

			if (n5 == n && n3 == n2)
			{
				this.slots[n] = i;
				return;
			}

			if (n5 == n)
			{
				++n3;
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
	private boolean isRowValid(final int n)
	{
		if (n < 0 || n >= Achievements.ACHIEVEMENT.length)
		{
			return false;
		}

		if (Achievements.conditions == null)
		{
			Achievements.conditions = new byte[Achievements.ACHIEVEMENT.length][];
		}

		if (Achievements.conditions[n] == null)
		{
			Achievements.conditions[n] = new byte[Achievements.ACHIEVEMENT[n].length];
		}

		final int n2 = (this.generation == 0) ? 2 : 6;

		// cached: 0 unchecked, 1 no name, 2 has a name
		if (Achievements.conditions[n][n2] == 0)
		{
			Achievements.conditions[n][n2] = 1;

			if (this.getEntryName(n).length() > 0)
			{
				Achievements.conditions[n][n2] = 2;
			}
		}

		return Achievements.conditions[n][n2] == 2;
	}

	/**
	 * array starts with a table of big-endian 16-bit pointers, where entry n is at bytes 2n and
	 * 2n+1; n = 3 reads bytes 6 and 7. The record pointed to begins with a marker byte, and only a
	 * marker of 0 sets offsetX and offsetY from the next four bytes as signed big-endian shorts.
	 * The pointer's high byte is not masked, so pointers must stay below 32768.
	 */
	public final void loadOffsets(final byte[] array, final int n)
	{
		if (n == -1)
		{
			return;
		}

		// a table of 16-bit pointers, each to a record holding the x and y offsets
		int n2 = n << 1;
		int pos = (array[n2++] << 8) | (array[n2] & 0xFF);

		if (array[pos++] == 0)
		{
			this.offsetX = (short) ((array[pos++] << 8) | (array[pos++] & 0xFF));
			this.offsetY = (short) ((array[pos++] << 8) | (array[pos] & 0xFF));
		}
	}

	public final void resetOffsets()
	{
		final short n = 0;
		this.offsetY = n;
		this.offsetX = n;
	}

	/**
	 * Adds one to the tag's count, starting from 0 when the tag is new.
	 */
	public final void incrementCount(final int n)
	{
		Integer value;
		if ((value = (Integer) this.counts.get(new Integer(n))) == null)
		{
			value = 0;
		}

		++value;
		this.counts.put(new Integer(n), new Integer(value));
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

		int n = 0;

		while (keys.hasMoreElements())
		{
			n += (Integer) this.counts.get(keys.nextElement());
		}

		return n;
	}

	public final int getCount(final int n)
	{
		if (this.counts == null)
		{
			return 0;
		}

		final Integer n2;
		if ((n2 = (Integer) this.counts.get(new Integer(n))) == null)
		{
			return 0;
		}

		return n2;
	}

	public final void mergeFrom(final Achievements achievements)
	{
		this.mergeCounts(achievements);
	}

	/**
	 * Takes the other instance's total as this score and clears the bonus. If the other's score
	 * exceeds this score by less than the bonus, the bonus is first added to points. Example:
	 * bonus 50 and scores 100 here and 130 there: the gap of 30 is under 50, so points grows by
	 * 50.
	 */
	public final void syncScore(final Achievements achievements)
	{
		final int total = achievements.getTotal();
		final int n;

		if ((n = (achievements.score - this.score)) >= this.bonus)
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
	public final void mergeCounts(final Achievements achievements)
	{
		if (this.currentIndex != -1 && achievements.currentIndex != -1)
		{
			if (this.currentIndex < achievements.currentIndex)
			{
				this.currentIndex = achievements.currentIndex;
				this.stepsToNext = achievements.stepsToNext;
				this.cachedStepCount = this.countStepsBack();
			}
		}
		else
		{
			if (this.currentIndex != -1 && achievements.currentIndex == -1)
			{
				this.currentIndex = -1;
				this.stepsToNext = 0;
				this.cachedStepCount = 0;
			}
		}

		final Enumeration keys = DCBlack.statKeys.keys();

		while (keys.hasMoreElements())
		{
			final Integer n;
			final Integer n2 = new Integer(achievements.getCount((n = (Integer) keys.nextElement()).intValue()));

			if (this.counts.containsKey(n))
			{
				if (this.getCount(n) < achievements.getCount(n))
				{
					this.counts.remove(n);
					this.counts.put(n, n2);
				}
			}
			else if (achievements.getCount(n) > 0 && n2 > 0)
			{
				this.counts.put(n, n2);
			}
		}
	}

	public static int getRowCount()
	{
		return Achievements.ACHIEVEMENT.length;
	}

	/**
	 * Row n's bit is bit n & 31 of word n >> 5, so row 37 is bit 5 of word 1.
	 */
	public static boolean isFlagged(final int n)
	{
		return (Achievements.flags[n >> 5] & 1 << (n & 0x1F)) != 0x0;
	}

	public static void setFlag(final int n, final boolean b)
	{
		if (b)
		{
			final int[] flags;
			(flags = Achievements.flags)[n >> 5] |= 1 << (n & 0x1F);
		}
		else
		{
			final int[] flags2;
			(flags2 = Achievements.flags)[n >> 5] &= ~(1 << (n & 0x1F));
		}
	}

	public static void clearFlags()
	{
		int n = 0;

		while (n < Achievements.flags.length)
		{
			Achievements.flags[n] = 0;
			++n;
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
		int n2 = (this.currentIndex != -1) ? this.currentIndex : Achievements.ACHIEVEMENT.length;

		while (pendingCount > 0 && n2 > 0)
		{
			if (this.isRowValid(--n2))
			{
				setFlag(n2, true);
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
		int n = 0;

		if (this.currentIndex != -1)
		{
			int n2 = this.currentIndex;

			if (this.stepsToNext > Achievements.ACHIEVEMENT[this.currentIndex][1])
			{
				while (this.stepsToNext > n && n2 > 0)
				{
					n += Achievements.ACHIEVEMENT[n2][1];
					--n2;
				}
			}
		}

		return n;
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
