/*
 * Builds a block-by-block description of a square arena for one of several constructed layouts,
 * plus a fixed spawn point for each player. The constructor validates the request, places team
 * spawns from the seed and team numbers, optionally snaps them onto a set of pads (from a saved
 * blueprint or a reserved ring of eight), and checks that the pads fit. Afterwards at() answers
 * any cell query: walls and ceiling first, then spawn pads and approach paths drawn in real
 * coordinates, then the layout's own geometry drawn in coordinates rescaled to a 64-block design.
 * Fields are final and set once in the constructor.
 */
package dev.sollevan.round;

import dev.sollevan.arena.ArenaBlueprint;
import dev.sollevan.arena.GeneratedBattlefield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Deterministic multi-team spawn placement and arena block grammar. */
public final class ArenaLayout {
    public static final int DEFAULT_RADIUS = 40;
    /**
     * Equal to DESIGN_RADIUS, so a group of more than sixteen players always ends up at exactly
     * 64.
     */
    public static final int MAX_RADIUS = 64;
    /**
     * Every layout method is authored against this radius; at() multiplies coordinates by
     * DESIGN_RADIUS / radius, so in a radius-40 arena real x = 25 reads design x = 40 (25 × 1.6).
     */
    private static final int DESIGN_RADIUS = 64;
    /**
     * With MAX_Y these bound the 29 vertical layers (−4 to 24 inclusive) that contains() accepts
     * and totalCells() counts.
     */
    public static final int MIN_Y = -4;
    public static final int MAX_Y = 24;
    /**
     * π(3 − √5), about 2.4 radians or 137.5°; stepping each team by it spreads large groups around
     * a spiral without lining them up on spokes.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private final ArenaKind kind;
    private final int radius;
    private final long seed;
    /**
     * Maps each player to the pad they stand on, in team order and then UUID string order; the map
     * is unmodifiable.
     */
    private final Map<UUID, Point> spawns;
    /**
     * All pads drawn into the terrain, including unoccupied ones from a blueprint or the reserved
     * ring of eight, so the floor and paths do not depend on who joined.
     */
    private final List<Point> spawnPads;
    /**
     * Non-null only for GENERATED, the one kind whose at() branch reads it.
     */
    private final GeneratedBattlefield generated;

    public enum Material {
        AIR, BARRIER, STONE, TILE, BRICK, CRACKED, CALCITE, QUARTZ, AMETHYST, OBSIDIAN, LAMP, PURPUR,
        BLACKSTONE, IRON, MAGMA, BLUE_ICE, PACKED_ICE, SNOW, PRISMARINE, WATER, MOSS, MOSSY_BRICK,
        LEAVES, LOG
    }

    public record Point(int x, int y, int z) {
        /**
         * Ignores height and skips the square root, so callers compare it against squared
         * thresholds such as 16 for four blocks.
         */
        public long horizontalDistanceSquared(Point other) {
            long dx = x - other.x, dz = z - other.z;
            return dx * dx + dz * dz;
        }
    }

    /** Selects one of the deterministic constructed battlefields and assigns fixed team pads. */
    public ArenaLayout(ArenaKind kind, long seed, Map<UUID, Integer> players) {
        this(kind, seed, players, DEFAULT_RADIUS);
    }

    public ArenaLayout(ArenaKind kind, long seed, Map<UUID, Integer> players, int radius) {
        this(kind, seed, players, radius, null);
    }

    /** Rebuilds a retained favorite with its original pads, matching the current players onto them. */
    public ArenaLayout(ArenaBlueprint blueprint, Map<UUID, Integer> players) {
        this(blueprint.kind(), blueprint.seed(), players, blueprint.radius(), blueprint);
    }

    /**
     * The checks run on the requested radius before requiredRadius may enlarge it, so a radius
     * that is too small for the group is rejected rather than silently raised.
     */
    private ArenaLayout(ArenaKind kind, long seed, Map<UUID, Integer> players, int radius,
                        ArenaBlueprint fixedBlueprint) {
        if (!kind.constructed()) throw new IllegalArgumentException("Natural/random arenas do not have a constructed layout.");
        if (radius < 12 || radius > MAX_RADIUS) throw new IllegalArgumentException("Invalid arena radius.");
        // Team numbers may repeat, which is how players share a team, but none may be null;
        // createSpawns later caps each team at four players.
        if (players.isEmpty() || players.size() > 64 || players.values().stream().anyMatch(java.util.Objects::isNull))
            throw new IllegalArgumentException("An arena requires between one and 64 assigned players.");
        if (radius < 32 && players.size() > 4)
            throw new IllegalArgumentException("Small construction fixtures support at most four players.");
        this.kind = kind;
        this.seed = seed;
        // Must be assigned before createSpawns, which reads this.radius to size the spawn circle.
        this.radius = requiredRadius(radius, players.size());
        this.generated = kind == ArenaKind.GENERATED ? new GeneratedBattlefield(seed) : null;
        Map<UUID, Point> desiredSpawns = createSpawns(players);
        if (fixedBlueprint != null) {
            // this.radius is compared after requiredRadius, so with more than sixteen players a
            // blueprint saved below 64 is refused.
            if (this.radius != fixedBlueprint.radius() || players.size() > fixedBlueprint.capacity()) {
                throw new IllegalArgumentException("This favorite supports at most " + fixedBlueprint.capacity() + " players. Choose a fresh battlefield for this group.");
            }
            // Blueprint pads replace the computed spawns; the computed positions only decide which
            // pad each player gets.
            spawnPads = fixedBlueprint.spawnPads();
            spawns = assignToPads(desiredSpawns, spawnPads);
        } else if (kind == ArenaKind.GENERATED && radius >= 32 && players.size() < 8) {
            // Small groups on generated maps still get the full ring of eight pads and are matched onto them.
            LinkedHashMap<UUID, Integer> reserved = new LinkedHashMap<>();
            // Eight placeholder UUIDs on teams 0 to 7 make createSpawns lay out the evenly spaced
            // eight-team ring at the current radius and rotation; only the pad positions are kept.
            for (int team = 0; team < 8; team++) reserved.put(new UUID(0, team + 1), team);
            spawnPads = List.copyOf(createSpawns(reserved).values());
            // Each real player then takes the nearest free ring pad to where its own team layout
            // put it.
            spawns = assignToPads(desiredSpawns, spawnPads);
        } else {
            // Otherwise (no blueprint, and a non-generated kind, a radius under 32 or eight or
            // more players) the pads are exactly the players' computed spawns.
            spawns = desiredSpawns;
            spawnPads = List.copyOf(spawns.values());
        }
        // A pad's 7×7 footprint (nearSpawn with distance 3) must stay strictly inside the barrier
        // at ±radius, so a centre needs |x| and |z| at most radius − 4, for example 36 for radius
        // 40.
        for (Point spawn : spawnPads)
            if (Math.abs(spawn.x) + 3 >= this.radius || Math.abs(spawn.z) + 3 >= this.radius)
                throw new IllegalArgumentException("A spawn footprint exceeds the arena boundary.");
        // Rejects any pair of pads closer than four blocks horizontally (squared distance under
        // 16).
        for (int i = 0; i < spawnPads.size(); i++)
            for (int j = i + 1; j < spawnPads.size(); j++)
                if (spawnPads.get(i).horizontalDistanceSquared(spawnPads.get(j)) < 16L)
                    throw new IllegalArgumentException("Arena spawn footprints overlap.");
    }
    public ArenaKind kind() { return kind; }
    /**
     * Saves the effective radius and the pads actually in use, so the blueprint constructor can
     * recreate the same ground for another group.
     */
    public ArenaBlueprint blueprint() { return new ArenaBlueprint(1, kind, seed, radius, spawnPads); }
    /** Groups of more than sixteen players always use at least the full design radius. */
    public static int requiredRadius(int requested, int players) {
        // For example a request of 40 with 20 players becomes 64, while with 16 players it stays
        // 40.
        return players > 16 ? Math.max(requested, DESIGN_RADIUS) : requested;
    }
    public int radius() { return radius; }
    public int width() { return radius * 2 + 1; }
    /**
     * 29 is the number of layers from MIN_Y to MAX_Y; radius 40 gives 81 × 81 × 29 = 190,269
     * cells.
     */
    public long totalCells() { return (long) width() * width() * 29L; }
    public Map<UUID, Point> spawns() { return spawns; }

    public boolean contains(int x, int y, int z) {
        // Inclusive on all sides, so the barrier ring at exactly ±radius and the ceiling at MAX_Y
        // count as inside.
        return Math.abs(x) <= radius && Math.abs(z) <= radius && y >= MIN_Y && y <= MAX_Y;
    }

    public Material at(int x, int y, int z) {
        if (!contains(x, y, z)) throw new IllegalArgumentException("Placement outside arena bounds.");
        // The outermost ring and the top layer are barrier in every layout.
        if (Math.abs(x) == radius || Math.abs(z) == radius || y == MAX_Y) return Material.BARRIER;
        // Pads are handled before layout geometry so every layout gets the same 7×7 pad: a 3×3
        // quartz centre on a calcite square at y 0, tile and obsidian below, and four clear layers
        // above.
        boolean pad = nearSpawn(x, z, 3);
        if (pad) {
            if (y == 0) return nearSpawn(x, z, 1) ? Material.QUARTZ : Material.CALCITE;
            if (y < 0) return y == -1 ? Material.TILE : Material.OBSIDIAN;
            if (y <= 4) return Material.AIR;
        }
        // Paths are 3-block-wide tile strips with three clear layers above, running straight from
        // the centre to each pad; Sky Isles skips them because skyisles() builds its own bridges
        // to the pads.
        if (kind != ArenaKind.SKYISLES && y >= 0 && y <= 3 && onSpawnPath(x, z))
            return y == 0 ? Material.TILE : Material.AIR;
        // Pads and paths above use real coordinates; only layout geometry is rescaled, so at
        // radius 32 the scale is 2, real x = 10 reads design x = 20, and odd design columns are
        // skipped.
        double scale = (double) DESIGN_RADIUS / radius;
        int sx = (int) Math.round(x * scale), sz = (int) Math.round(z * scale);
        return switch (kind) {
            case GENERATED -> generated.at(sx, y, sz);
            case COLOSSEUM -> colosseum(sx, y, sz);
            case CROSSROADS -> crossroads(sx, y, sz);
            // Sky Isles also receives raw coordinates so its pad bridges line up with the real pad
            // positions.
            case SKYISLES -> skyisles(x, y, z, sx, sz);
            case EMBERFORGE -> emberforge(sx, y, sz);
            case FROSTKEEP -> frostkeep(sx, y, sz);
            case SUNKENRUINS -> sunkenruins(sx, y, sz);
            case OVERGROWTH -> overgrowth(sx, y, sz);
            case RIFTBRIDGES -> riftbridges(sx, y, sz);
            default -> throw new IllegalStateException("No custom geometry for " + kind);
        };
    }

    private Material colosseum(int x, int y, int z) {
        // Distance is measured in design coordinates; the rules below are tried in order and the
        // first match wins.
        double distance = Math.sqrt((long) x * x + (long) z * z);
        if (y < 0) return y == -1 ? Material.TILE : Material.OBSIDIAN;
        // Floor is calcite outside radius 49 and along two 5-wide cross strips, otherwise an 8×8
        // checkerboard of tile and stone.
        if (y == 0) return distance > 49 || Math.abs(x) < 3 || Math.abs(z) < 3 ? Material.CALCITE
                : ((Math.floorDiv(x, 8) + Math.floorDiv(z, 8)) % 2 == 0 ? Material.TILE : Material.STONE);
        // Within four blocks of either axis the outer wall is open up to y 5 and the stands are
        // left out, forming four gates.
        boolean gate = Math.abs(x) <= 4 || Math.abs(z) <= 4;
        // Outer wall ring between distances 56 and 61, up to y 8, with calcite bands at y 4 and 8.
        if (distance >= 56 && distance <= 61 && y <= 8 && (!gate || y > 5))
            return y == 8 || y == 4 ? Material.CALCITE : Material.BRICK;
        // Stands rise one step per three blocks of distance: at distance 54 the height is (54 −
        // 48)/3 + 1 = 3, stone at y 1–2 and quartz on top at y 3.
        if (distance >= 48 && distance < 56 && y <= (int) ((distance - 48) / 3) + 1 && !gate)
            return y == (int) ((distance - 48) / 3) + 1 ? Material.QUARTZ : Material.STONE;
        // Eight 5×5 pillars at 45° steps on a radius-38 circle, the first centred at (38, 0).
        for (int i = 0; i < 8; i++) {
            int px = (int) Math.round(Math.cos(i * Math.PI / 4) * 38), pz = (int) Math.round(Math.sin(i * Math.PI / 4) * 38);
            if (Math.abs(x - px) <= 2 && Math.abs(z - pz) <= 2 && y <= 7)
                return y == 7 ? Material.AMETHYST : y == 6 ? Material.LAMP : Material.CALCITE;
        }
        // Central stepped pyramid: half-width 6 at y 1, shrinking by one every two layers down to
        // 1 at y 10–11, with an obsidian base up to y 2.
        if (Math.abs(x) + Math.abs(z) <= Math.max(0, 6 - y / 2) && y <= 11)
            return y <= 2 ? Material.OBSIDIAN : Material.AMETHYST;
        return Material.AIR;
    }

    private Material crossroads(int x, int y, int z) {
        if (y < 0) return y == -1 ? Material.BRICK : Material.OBSIDIAN;
        // Outside the central cross, about one floor cell in seven is cracked, chosen by the
        // seeded hash when mix % 7 == 0.
        if (y == 0) return Math.abs(x) >= 6 && Math.abs(z) >= 6
                ? (mix(x, z) % 7 == 0 ? Material.CRACKED : Material.STONE)
                : (Math.abs(x) == 1 || Math.abs(z) == 1 ? Material.QUARTZ : Material.TILE);
        int ax = Math.abs(x), az = Math.abs(z);
        // Each quadrant holds a 30×30 building from 17 to 46 whose walls are three blocks thick on
        // every side.
        boolean building = ax >= 17 && ax <= 46 && az >= 17 && az <= 46;
        boolean wall = building && (ax <= 19 || ax >= 44 || az <= 19 || az >= 44);
        boolean door = (ax >= 29 && ax <= 34) || (az >= 29 && az <= 34);
        // Doors six blocks wide at 29–34 on each wall face, open for y 1–3.
        if (wall && y <= 3 && door) return Material.AIR;
        // Window gaps at y 3–4 repeat every 12 blocks along the sum ax + az.
        if (wall && y >= 3 && y <= 4 && ((ax + az) % 12) >= 4 && ((ax + az) % 12) <= 7) return Material.AIR;
        // Wall tops vary between y 4 and y 8 (4 plus 0 to 4) in 3×3 chunks of the hash, and a
        // quarter of wall blocks are cracked.
        if (wall && y <= 4 + (mix(x / 3, z / 3) % 5)) return mix(x, z) % 4 == 0 ? Material.CRACKED : Material.BRICK;
        // Rubble inside buildings where both coordinates fall in the first three of every eleven.
        if (building && (ax % 11) <= 2 && (az % 11) <= 2 && y <= 2) return Material.CRACKED;
        // One 3×3 lamp post at 9–11 in each quadrant: calcite to y 3, lamp at 4 and amethyst at 5.
        if (ax >= 9 && ax <= 11 && az >= 9 && az <= 11 && y <= 5) return y == 5 ? Material.AMETHYST : y == 4 ? Material.LAMP : Material.CALCITE;
        return Material.AIR;
    }

    private Material skyisles(int x, int y, int z, int sx, int sz) {
        // Nine circular islands of radius 13 sit on a 3×3 grid 39 design blocks apart; 1000 starts
        // both minimum searches above any distance these coordinates produce.
        double nearest = 1000; double crystalDistance = 1000;
        for (int ix = -1; ix <= 1; ix++)
            for (int iz = -1; iz <= 1; iz++) {
                double dx = sx - ix * 39, dz = sz - iz * 39;
                nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
                // Each island has a crystal cluster centred 7 and 4 design blocks off its centre.
                crystalDistance = Math.min(crystalDistance, Math.hypot(sx - (ix * 39 + 7), sz - (iz * 39 + 4)));
            }
        // Diagonal bridges are 5 wide and stop 42 design blocks from the centre; axis bridges are
        // 7 wide and run to the wall.
        boolean diagonal = (Math.abs(sx - sz) <= 2 || Math.abs(sx + sz) <= 2) && Math.max(Math.abs(sx), Math.abs(sz)) <= 42;
        boolean bridge = Math.abs(sx) <= 3 || Math.abs(sz) <= 3 || diagonal;
        // In real coordinates, a 3-wide strip runs along each pad's z from the centre column out
        // to the pad's x, joining every pad to the middle.
        for (Point spawn : spawnPads) if (Math.abs(z - spawn.z) <= 1 && x >= Math.min(0, spawn.x) - 1 && x <= Math.max(0, spawn.x) + 1) bridge = true;
        boolean surface = nearest <= 13 || bridge;
        if (y == 0 && surface) return bridge ? Material.PURPUR : nearest > 10 ? Material.CALCITE : Material.STONE;
        // Islands taper downward as inverted cones of radius 13 + 2y, 11 at y −1 down to 5 at y
        // −4, while bridges are only the single layer at y −1.
        if (y < 0 && (nearest <= 13 + y * 2 || (bridge && y == -1))) return y == -1 ? Material.CALCITE : Material.AMETHYST;
        // Crystals are 5-wide columns up to y 6 with a lamp at y 5, kept off bridges.
        if (y > 0 && crystalDistance <= 2 && y <= 6 && !bridge) return y == 5 ? Material.LAMP : Material.AMETHYST;
        return Material.AIR;
    }

    private Material emberforge(int x, int y, int z) {
        // ring is the larger of |x| and |z|, so ring-based features form squares.
        int ax = Math.abs(x), az = Math.abs(z), ring = Math.max(ax, az);
        if (y < 0) return Material.BLACKSTONE;
        // Magma floor in 4-wide bands at 8–11 along both axes.
        if (y == 0) return (ax >= 8 && ax <= 11) || (az >= 8 && az <= 11) ? Material.MAGMA : Material.BLACKSTONE;
        // Central 17×17 keep up to y 9, with 7-wide tunnels along both axes open through y 3 and
        // iron layers at y 5 and 9.
        if (ax <= 8 && az <= 8 && y <= 9) return (ax <= 3 || az <= 3) && y <= 3 ? Material.AIR
                : (y == 5 || y == 9 ? Material.IRON : Material.BRICK);
        // Square walkway at y 4 between rings 29 and 34, held up by posts at rings 31–32 where a
        // coordinate falls in the first three of every sixteen.
        if (ring >= 29 && ring <= 34 && y == 4) return Material.IRON;
        if (ring >= 31 && ring <= 32 && y < 4 && (ax % 16 <= 2 || az % 16 <= 2)) return Material.BLACKSTONE;
        // Ramps along the axes rise one block per three rings, from 1 at ring 17 to the walkway
        // height 4 at ring 26.
        if ((ax <= 3 || az <= 3) && ring >= 17 && ring <= 29 && y <= Math.min(4, (ring - 17) / 3 + 1)) return Material.IRON;
        // Corner towers 5×5 at 43–47, blackstone up to y 13 with a lamp layer at y 12.
        if (ax >= 43 && ax <= 47 && az >= 43 && az <= 47 && y <= 13) return y == 12 ? Material.LAMP : Material.BLACKSTONE;
        return Material.AIR;
    }

    private Material frostkeep(int x, int y, int z) {
        int ax = Math.abs(x), az = Math.abs(z), edge = Math.max(ax, az);
        if (y < 0) return y == -1 ? Material.PACKED_ICE : Material.OBSIDIAN;
        // Blue ice within a 51×51 centre square; outside it, snow on diagonal stripes where (ax +
        // az) % 11 is below 3.
        if (y == 0) return edge <= 25 ? Material.BLUE_ICE : ((ax + az) % 11 < 3 ? Material.SNOW : Material.STONE);
        // Four corner towers 11×11 up to y 9 with a hollow 5×5 core open to the sky, a gap at y 4
        // on the faces at 38, and snow on the roof at y 9.
        if (ax >= 38 && ax <= 48 && az >= 38 && az <= 48 && y <= 9) return (ax >= 41 && ax <= 45 && az >= 41 && az <= 45)
                ? Material.AIR : ((y == 4 && (ax == 38 || az == 38)) ? Material.AIR : (y == 9 ? Material.SNOW : Material.BRICK));
        // Outer wall ring 50–53 up to y 4 with snow on top, broken by openings where either
        // coordinate is within five of an axis.
        if (edge >= 50 && edge <= 53 && y <= 4 && ax > 5 && az > 5) return y == 4 ? Material.SNOW : Material.PACKED_ICE;
        // Ice walls at 16–20 and brick walls at 19–23 form inner barricades, each left open near
        // the axes.
        if (ax >= 16 && ax <= 20 && az <= 22 && y <= 5 && az > 4) return Material.PACKED_ICE;
        if (az >= 19 && az <= 23 && ax <= 19 && y <= 5 && ax > 5) return Material.BRICK;
        // Snow ramps along the x axis rise from 1 at ax 33 to 4 at ax 26, since (33 − 26)/2 + 1 =
        // 4.
        if (ax >= 26 && ax <= 33 && az <= 4 && y <= (33 - ax) / 2 + 1) return Material.SNOW;
        return Material.AIR;
    }

    private Material sunkenruins(int x, int y, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        // Water channels 9 wide at 9–17 cross the floor along both axes.
        boolean channel = (ax >= 9 && ax <= 17) || (az >= 9 && az <= 17);
        if (y < 0) return Material.PRISMARINE;
        if (y == 0) return channel ? Material.WATER : Material.PRISMARINE;
        // A raised calcite causeway at y 2 along the axes out to 35 carries players across the
        // channels.
        if (y == 2 && (ax <= 3 || az <= 3) && Math.max(ax, az) <= 35) return Material.CALCITE;
        // Steps at the causeway ends have height max(1, (38 − m)/3), so 2 at m = 32 and 1 from 33
        // to 38.
        if ((ax <= 3 || az <= 3) && Math.max(ax, az) >= 32 && Math.max(ax, az) <= 38
                && y <= Math.max(1, (38 - Math.max(ax, az)) / 3)) return Material.PRISMARINE;
        // Corner pillars 5×5 at 26–30 reach y 4 to 8 by the hash of 4×4 chunks; since every height
        // is at least 4, each has a lamp layer at y 4.
        if (ax >= 26 && ax <= 30 && az >= 26 && az <= 30 && y <= 4 + (mix(x / 4, z / 4) % 5))
            return y == 4 ? Material.LAMP : Material.PRISMARINE;
        // Cracked ruin walls at 42–45 up to y 3, with openings near the axes.
        if (((ax >= 42 && ax <= 45 && az <= 43) || (az >= 42 && az <= 45 && ax <= 43)) && y <= 3 && ax > 5 && az > 5)
            return Material.CRACKED;
        return Material.AIR;
    }

    private Material overgrowth(int x, int y, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        if (y < 0) return Material.MOSSY_BRICK;
        // Moss floor with 9-wide mossy brick paths along both axes.
        if (y == 0) return ax > 4 && az > 4 ? Material.MOSS : Material.MOSSY_BRICK;
        // Trunks are tested before the canopy so they pass through the leaves; 5×5 trunks at 37–41
        // reach y 12.
        if (ax >= 37 && ax <= 41 && az >= 37 && az <= 41 && y <= 12) return Material.LOG;
        // Canopy layers y 9–13 over 30–48, with the far corner trimmed where ax + az exceeds 88.
        if (ax >= 30 && ax <= 48 && az >= 30 && az <= 48 && y >= 9 && y <= 13 && ax + az <= 88) return Material.LEAVES;
        boolean hedge = (ax >= 15 && ax <= 19 && az >= 9 && az <= 40) || (az >= 31 && az <= 35 && ax >= 18 && ax <= 42);
        // Hedges are 5 thick and 3 high; the gap needs the signed value (z for positive x, −z
        // otherwise) in 17–23, which puts gaps only in quadrants x > 0, z > 0 and x ≤ 0, z < 0, so
        // the layout is point-symmetric.
        if (hedge && y <= 3 && ((x > 0 ? z : -z) < 17 || (x > 0 ? z : -z) > 23)) return Material.LEAVES;
        // Ruined walls 4 thick at 24–27 up to y 6, about one block in five cracked.
        if (ax >= 24 && ax <= 27 && az <= 24 && az >= 6 && y <= 6) return mix(x, z) % 5 == 0 ? Material.CRACKED : Material.MOSSY_BRICK;
        // Small shrines beside the axes, mossy brick up to y 6 and capped with amethyst at y 7.
        if (az >= 8 && az <= 11 && ax >= 6 && ax <= 10 && y <= 7) return y == 7 ? Material.AMETHYST : Material.MOSSY_BRICK;
        return Material.AIR;
    }

    private Material riftbridges(int x, int y, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        // Four corner landmasses where both coordinates are at least 12, joined to a centre
        // diamond of radius 10 by 7-wide diagonal bridges.
        boolean land = ax >= 12 && az >= 12;
        boolean diagonal = Math.abs(x - z) <= 3 || Math.abs(x + z) <= 3;
        boolean center = ax + az <= 10;
        if (y == 0 && (land || diagonal || center)) return land ? Material.TILE : Material.PURPUR;
        // Land steps inward one block per layer going down (at y −1 it needs ax and az of at least
        // 13), while bridges and centre are one layer thick.
        if (y < 0 && ((land && ax + y >= 12 && az + y >= 12) || ((diagonal || center) && y == -1))) return Material.OBSIDIAN;
        // Elevated purpur walkways at y 5 along both axes out to 36.
        if ((ax <= 3 || az <= 3) && Math.max(ax, az) <= 36 && y == 5) return Material.PURPUR;
        // Ramps along the axes from 45 inward have height (45 − m)/3 + 1: 1 at 45 and 5 at 33,
        // meeting the walkway.
        if ((ax <= 3 || az <= 3) && Math.max(ax, az) >= 30 && Math.max(ax, az) <= 45 && y <= (45 - Math.max(ax, az)) / 3 + 1)
            return Material.TILE;
        // A 5×5 block at ax 34–38, az 22–26 on each landmass, up to y 5 with amethyst on top.
        if (land && ax >= 34 && ax <= 38 && az >= 22 && az <= 26 && y <= 5) return y == 5 ? Material.AMETHYST : Material.TILE;
        return Material.AIR;
    }

    private boolean nearSpawn(int x, int z, int distance) {
        // True inside the (2d + 1)-wide square around any pad, so distance 3 gives 7×7.
        for (Point point : spawnPads) if (Math.abs(x - point.x) <= distance && Math.abs(z - point.z) <= distance) return true;
        return false;
    }

    private boolean onSpawnPath(int x, int z) {
        for (Point spawn : spawnPads) {
            // Projects the cell onto the segment from the origin to the pad, with t the fraction
            // along it; the cell is on the path when within 1.5 blocks of that point. For pad (24,
            // 0) and cell (10, 1), t = 240/576 ≈ 0.42, the nearest point is (10, 0) and the
            // squared distance is 1 ≤ 2.25.
            double length = (long) spawn.x * spawn.x + (long) spawn.z * spawn.z;
            // A pad at the centre has no segment to follow.
            if (length == 0) continue;
            double t = ((long) x * spawn.x + (long) z * spawn.z) / length;
            if (t < 0 || t > 1) continue;
            double dx = x - t * spawn.x, dz = z - t * spawn.z;
            if (dx * dx + dz * dz <= 2.25) return true;
        }
        return false;
    }

    private int mix(int x, int z) {
        // Java precedence makes this seed ^ (x · c1) ^ (z · c2); the shifts and multiply then
        // scramble the bits, and masking the sign bit keeps the result non-negative so callers' %
        // n gives 0 to n − 1.
        long value = seed ^ x * 341873128712L ^ z * 132897987541L;
        value ^= value >>> 33; value *= 0xFF51AFD7ED558CCDL; value ^= value >>> 33;
        return (int) (value & Integer.MAX_VALUE);
    }

    private Map<UUID, Point> createSpawns(Map<UUID, Integer> players) {
        Map<UUID, Point> result = new LinkedHashMap<>();
        // Teams are processed in ascending team number, so the same players and seed always give
        // the same layout.
        List<Integer> teams = players.values().stream().distinct().sorted().toList();
        // Rotates the whole layout by a seed-chosen multiple of 90°.
        double rotation = Math.floorMod(seed, 4) * Math.PI / 2;
        // Team centres sit at most radius − 12 from the middle (never below 3), for example 28 for
        // radius 40.
        int span = Math.max(3, radius - 12);
        for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
            int team = teams.get(teamIndex);
            List<UUID> members = players.entrySet().stream().filter(entry -> entry.getValue() == team)
                    .map(Map.Entry::getKey).sorted(Comparator.comparing(UUID::toString)).toList();
            if (members.size() > 4) throw new IllegalArgumentException("Arena teams support at most four players.");
            // Two to eight teams stand evenly on a ring at 0.85 of the span; one team or more than
            // eight follow a golden-angle spiral whose radius grows with the square root of the
            // index, spreading centres over the disc. For example four teams at radius 40 with
            // seed 0 sit 23.8 out, rounded to (24, 0), (0, 24), (−24, 0) and (0, −24).
            boolean smallGroup = teams.size() >= 2 && teams.size() <= 8;
            double angle = (smallGroup ? teamIndex * 2 * Math.PI / teams.size() : teamIndex * GOLDEN_ANGLE) + rotation;
            double distance = smallGroup ? span * 0.85 : Math.sqrt((teamIndex + 0.5) / teams.size()) * span;
            int cx = (int) Math.round(Math.cos(angle) * distance), cz = (int) Math.round(Math.sin(angle) * distance);
            for (int member = 0; member < members.size(); member++) {
                // Members stand 6 apart around the centre: one at the centre, two at ±3 in x, four
                // on a 2×2 grid at (±3, ±3), and three in a triangle at (−3, −2), (3, −2) and (0,
                // 4).
                int dx = members.size() == 1 ? 0 : (member % 2 == 0 ? -3 : 3);
                int dz = members.size() <= 2 ? 0 : (member < 2 ? -3 : 3);
                if (members.size() == 3) { dz = member == 2 ? 4 : -2; dx = member == 2 ? 0 : dx; }
                // y 1 is the first clear layer above the pad floor at y 0.
                result.put(members.get(member), new Point(cx + dx, 1, cz + dz));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** Greedily gives each player the closest still-free pad to its desired spawn. */
    private static Map<UUID, Point> assignToPads(Map<UUID, Point> desired, List<Point> pads) {
        // Players are processed in the desired map's order, so earlier players get first choice;
        // orElseThrow fails when there are more players than pads.
        ArrayList<Point> available = new ArrayList<>(pads);
        LinkedHashMap<UUID, Point> result = new LinkedHashMap<>();
        desired.forEach((id, point) -> {
            Point chosen = available.stream().min(Comparator.comparingLong(point::horizontalDistanceSquared)).orElseThrow();
            // Removing the chosen pad keeps two players from sharing one.
            available.remove(chosen);
            result.put(id, chosen);
        });
        return Collections.unmodifiableMap(result);
    }
}
