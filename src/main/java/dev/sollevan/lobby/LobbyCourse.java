package dev.sollevan.lobby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed geometry of the lobby parkour course.
 *
 * <p>49 pads run along two sides of the plaza, rising and falling in height, with three
 * checkpoints between the start and the finish.
 */
public final class LobbyCourse {
	public static final int BASE_Y = 101;
	/** Height of the lower of the two steps leading up to the start pad. */
	public static final int FLOOR_STAND_Y = BASE_Y - 2;
	public static final int PAD_COUNT = 49;

	/** The role of a cell in the course. */
	public enum Kind {
		PAD,
		START,
		CHECKPOINT,
		FINISH,
		STEP
	}

	public record Cell(int x, int y, int z, Kind kind) {
	}

	/** A landing pad and the spot a player stands on it. */
	public record Pad(int index, int x, int y, int z, Kind kind) {
		public double standX() {
			return x + 0.5;
		}

		public double standY() {
			return y + 1.0;
		}

		public double standZ() {
			return z + 0.5;
		}
	}

	public static final int[] CHECKPOINTS = {12, 24, 36};
	private static final List<Pad> PADS = buildPads();
	private static final List<Cell> CELLS = buildCells();
	private static final Map<Long, Kind> INDEX = index();

	private LobbyCourse() {
	}

	public static List<Pad> pads() {
		return PADS;
	}

	public static List<Cell> cells() {
		return CELLS;
	}

	public static Pad start() {
		return PADS.get(0);
	}

	public static Pad finish() {
		return PADS.get(PAD_COUNT - 1);
	}

	public static int checkpointCount() {
		return CHECKPOINTS.length;
	}

	/** Checkpoint zero is the start pad. */
	public static Pad checkpoint(int number) {
		return number == 0 ? start() : PADS.get(CHECKPOINTS[number - 1]);
	}

	public static Kind kindAt(int x, int y, int z) {
		return INDEX.get(key(x, y, z));
	}

	/** Packs a block position into a single long for the cell index. */
	private static long key(int x, int y, int z) {
		return ((long) (x & 0x3ffffffL) << 38) | ((long) (z & 0x3ffffffL) << 12) | (y & 0xfffL);
	}

	private static Map<Long, Kind> index() {
		Map<Long, Kind> map = new HashMap<>();
		for (Cell cell : CELLS) {
			map.put(key(cell.x(), cell.y(), cell.z()), cell.kind());
		}
		return Map.copyOf(map);
	}

	/** The pad whose surface covers the given block, or null. */
	public static Pad platformAt(int x, int y, int z) {
		for (Pad pad : PADS) {
			if (pad.y() != y) {
				continue;
			}
			int reach = pad.kind() == Kind.PAD ? 0 : 1;
			if (Math.abs(pad.x() - x) <= reach && Math.abs(pad.z() - z) <= reach) {
				return pad;
			}
		}
		return null;
	}

	static int height(int index) {
		int phase = index % 12;
		return phase <= 6 ? phase : 12 - phase;
	}

	private static List<Pad> buildPads() {
		List<Pad> pads = new ArrayList<>();
		for (int i = 0; i < PAD_COUNT; i++) {
			int x;
			int z;
			if (i <= 24) {
				x = -36 + 3 * i; z = -38;
			} else {
				x = 36; z = -38 + 3 * (i - 24);
			}
			Kind kind = i == 0 ? Kind.START : i == PAD_COUNT - 1 ? Kind.FINISH
					: (isCheckpoint(i) ? Kind.CHECKPOINT : Kind.PAD);
			pads.add(new Pad(i, x, BASE_Y + height(i), z, kind));
		}
		return List.copyOf(pads);
	}

	private static boolean isCheckpoint(int index) {
		for (int checkpoint : CHECKPOINTS) {
			if (checkpoint == index) {
				return true;
			}
		}
		return false;
	}

	/** Expands the 49 gameplay pads into fully walkable landing cells. */
	private static List<Cell> buildCells() {
		List<Cell> cells = new ArrayList<>();
		for (Pad pad : PADS) {
			int reach = pad.kind() == Kind.PAD ? 0 : 1;
			for (int dx = -reach; dx <= reach; dx++) {
				for (int dz = -reach; dz <= reach; dz++) {
					cells.add(new Cell(pad.x() + dx, pad.y(), pad.z() + dz, pad.kind()));
				}
			}
		}
		// Two steps leading up to the start pad.
		Pad start = PADS.get(0);
		cells.add(new Cell(start.x() - 4, FLOOR_STAND_Y, start.z(), Kind.STEP));
		cells.add(new Cell(start.x() - 3, FLOOR_STAND_Y + 1, start.z(), Kind.STEP));
		return List.copyOf(cells);
	}
}
