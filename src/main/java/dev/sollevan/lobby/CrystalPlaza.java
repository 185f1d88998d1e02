/*
 * Computes the block state of any plaza position from its coordinates alone, so the layout is
 * resolved per cell with no stored data. cell first rejects columns beyond HALF on either axis and
 * heights outside FLOOR - 2 to FLOOR + 16. It then fills the two sub-floor layers and the floor
 * layer through floor. Above the floor it walks a priority chain in which LobbyGames, the podium
 * and LobbyArcade come before the fountain, canopy, spires, lamp posts, curb, steps and garden
 * plants. Radii are measured from the grid corner (0,0) to each cell's centre.
 */
package dev.sollevan.lobby;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block layout of the lobby plaza, resolved one cell at a time.
 */
public final class CrystalPlaza {
	public static final int FLOOR = 98;
	public static final int HALF = 47;
	public static final int DAIS = 6;
	public static final int POOL_INNER = 8;
	public static final int POOL_OUTER = 9;
	public static final int CURB = 44;
	public static final int SPIRE = 24;

	private CrystalPlaza() {
	}

	public static BlockState cell(int x, int y, int z) {
		int ax = Math.abs(x);
		int az = Math.abs(z);
		int edge = Math.max(ax, az);
		if (edge > HALF || y < FLOOR - 2 || y > FLOOR + 16) {
			return Blocks.f_50016_.m_49966_();
		}
		// Cell centres sit at +0.5, so the four middle cells share r ≈ 0.71 and every ring is
		// symmetric about the corner point.
		double r = Math.sqrt((x + 0.5) * (x + 0.5) + (z + 0.5) * (z + 0.5));
		boolean onPath = ax <= 2 || az <= 2;
		// Cells within one block of the diagonals, kept clear of the fountain by the edge test.
		boolean onDiagonal = Math.abs(ax - az) <= 1 && edge > POOL_INNER - 1;
		if (y == FLOOR - 2) {
			return Blocks.f_152559_.m_49966_();
		}
		if (y == FLOOR - 1) {
			return (r <= 2.5 || r >= POOL_INNER && r <= POOL_OUTER + 0.5 && !onPath)
					? Blocks.f_50386_.m_49966_()
					: Blocks.f_50472_.m_49966_();
		}
		// Looked up once because it overrides the floor pattern and, higher up, is only used after
		// the games and podium.
		BlockState arcade = LobbyArcade.cell(x, y, z);
		if (y == FLOOR) {
			return arcade != null ? arcade : floor(x, z, ax, az, edge, r, onPath, onDiagonal);
		}
		BlockState games = LobbyGames.cell(x, y, z);
		if (games != null) {
			return games;
		}
		if (LobbyPodium.occupies(x, y, z)) {
			return podium(x, y, z);
		}
		if (arcade != null) {
			return arcade;
		}
		// Both tests must pass, so this is a ring: (6,1) has 37 > 36 and r ≈ 6.67 ≤ 7.5, while
		// (5,2) has 29 and stays empty.
		if (y == FLOOR + 1 && x * x + z * z > 36 && r <= 7.5 && !onPath) {
			return Blocks.f_50650_.m_49966_();
		}
		if (y >= FLOOR + 12 && y <= FLOOR + 14 && r >= 5.0 && r <= 7.5) {
			// A negative odd sum gives -1 here, which still falls to the second block, so the
			// checkerboard holds on every side.
			return (((x + z + y) % 2 == 0) ? Blocks.f_152490_ : Blocks.f_152498_).m_49966_();
		}
		if (y == FLOOR + 15 && r <= 2.5) {
			return Blocks.f_50386_.m_49966_();
		}
		if (y >= FLOOR + 10 && y <= FLOOR + 11 && r <= 1.5) {
			return Blocks.f_152490_.m_49966_();
		}
		BlockState spire = spire(x, y, z);
		if (spire != null) {
			return spire;
		}
		if (isLampPost(x, z, edge)) {
			if (y >= FLOOR + 1 && y <= FLOOR + 3) {
				return Blocks.f_50483_.m_49966_();
			}
			if (y == FLOOR + 4) {
				return Blocks.f_50681_.m_49966_();
			}
		}
		if (edge == CURB && y == FLOOR + 1) {
			return Blocks.f_152557_.m_49966_();
		}
		// Pairs of columns every six blocks on the lines z = ±31, rising one level per pair and
		// cycling every four: x = 13 gives x / 6 = 2, so y = FLOOR + 3.
		if (az == CURB - 13 && x >= -30 && x <= 30 && Math.floorMod(x, 6) < 2 && y == FLOOR + 1 + Math.floorMod(x / 6, 4)) {
			return Blocks.f_50492_.m_49966_();
		}
		if (y == FLOOR + 1 && isGarden(ax, az, edge, r, onPath, onDiagonal)) {
			// Scatter plants over the garden using a fixed hash of the position.
			int hash = Math.floorMod(x * 31 + z * 17, 47);
			if (hash == 0) {
				return Blocks.f_152542_.m_49966_();
			}
			if (hash == 11) {
				return Blocks.f_152541_.m_49966_();
			}
			if (hash == 23) {
				return Blocks.f_152543_.m_49966_();
			}
		}
		return Blocks.f_50016_.m_49966_();
	}

	/**
	 * Order matters: the border ring and centre come first, and paths are tested before the pool
	 * band so they cross it.
	 */
	private static BlockState floor(int x, int z, int ax, int az, int edge, double r, boolean onPath, boolean onDiagonal) {
		if (edge == HALF) {
			return Blocks.f_152593_.m_49966_();
		}
		if (r <= 1.5) {
			return Blocks.f_50386_.m_49966_();
		}
		if (r <= DAIS + 0.5) {
			return (((ax + az) % 3 == 0) ? Blocks.f_50714_ : Blocks.f_50472_).m_49966_();
		}
		if (onPath) {
			// Marks one block every five along the centre line of each path.
			boolean centre = (ax <= 2 && az > 2 && az % 5 == 0 && x == 0) || (az <= 2 && ax > 2 && ax % 5 == 0 && z == 0);
			return (centre ? Blocks.f_50386_ : Blocks.f_50281_).m_49966_();
		}
		if (r >= POOL_INNER && r <= POOL_OUTER + 0.5) {
			return Blocks.f_49990_.m_49966_();
		}
		if (r <= POOL_OUTER + 1.5) {
			return Blocks.f_152555_.m_49966_();
		}
		if (onDiagonal) {
			return Blocks.f_50387_.m_49966_();
		}
		if (edge >= CURB) {
			return Blocks.f_152559_.m_49966_();
		}
		// Corners outside the circle get the same stone as the curb.
		if (r > HALF - 2) {
			return Blocks.f_152559_.m_49966_();
		}
		return Blocks.f_152544_.m_49966_();
	}

	private static boolean isGarden(int ax, int az, int edge, double r, boolean onPath, boolean onDiagonal) {
		return !onPath && !onDiagonal && r > POOL_OUTER + 1.5 && r <= CURB && edge < CURB && !nearSpire(ax, az);
	}

	/**
	 * Clears a 5x5 area around each 3x3 spire at (±24, ±24).
	 */
	private static boolean nearSpire(int ax, int az) {
		return Math.abs(ax - SPIRE) <= 2 && Math.abs(az - SPIRE) <= 2;
	}

	private static boolean isLampPost(int x, int z, int edge) {
		int ax = Math.abs(x);
		int az = Math.abs(z);
		if ((ax == 15 && az == 10) || (ax == 10 && az == 15)) {
			return true;
		}
		if (edge != CURB) {
			return false;
		}
		// With az > 2 this gives posts at z = ±11, ±22, ±33 and ±44, the last being a corner.
		return (ax == CURB && az > 2 && Math.floorMod(z, 11) == 0)
				|| (az == CURB && ax > 2 && Math.floorMod(x, 11) == 0);
	}

	private static BlockState spire(int x, int y, int z) {
		int ax = Math.abs(x);
		int az = Math.abs(z);
		int dx = Math.abs(ax - SPIRE);
		int dz = Math.abs(az - SPIRE);
		// Null means no spire here, letting cell fall through to later features.
		if (dx > 1 || dz > 1) {
			return null;
		}
		int ring = Math.max(dx, dz);
		if (y >= FLOOR + 1 && y <= FLOOR + 2) {
			return Blocks.f_152593_.m_49966_();
		}
		if (y == FLOOR + 3) {
			return ring == 0 ? Blocks.f_152555_.m_49966_() : Blocks.f_152557_.m_49966_();
		}
		if (y >= FLOOR + 4 && y <= FLOOR + 8) {
			return (ring == 0 || dx + dz == 1) ? Blocks.f_152490_.m_49966_()
					: (y <= FLOOR + 6 ? Blocks.f_152498_.m_49966_() : null);
		}
		if (y >= FLOOR + 9 && y <= FLOOR + 13 && ring == 0) {
			return (y % 2 == 0 ? Blocks.f_152490_ : Blocks.f_152498_).m_49966_();
		}
		return y == FLOOR + 14 && ring == 0 ? Blocks.f_50386_.m_49966_() : null;
	}

	/**
	 * Scans the podium layout for this column: above its top it is empty, the top block depends on
	 * rank, and lower blocks share one body block.
	 */
	private static BlockState podium(int x, int y, int z) {
		for (LobbyPodium.Place place : LobbyPodium.layout(LobbyPodium.PLACES)) {
			if (x == place.x() && z == place.z()) {
				int top = place.y() + place.height() - 1;
				if (y > top) {
					return Blocks.f_50016_.m_49966_();
				}
				if (y == top) {
					return switch (place.rank()) {
						case 1 -> Blocks.f_50074_.m_49966_();
						case 2, 3 -> Blocks.f_50075_.m_49966_();
						default -> Blocks.f_152510_.m_49966_();
					};
				}
				return Blocks.f_50283_.m_49966_();
			}
		}
		return Blocks.f_50016_.m_49966_();
	}
}
