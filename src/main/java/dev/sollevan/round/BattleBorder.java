package dev.sollevan.round;

import com.mojang.logging.LogUtils;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shrinks the battlefield's world border toward a safe anchor near its
 * centre.
 *
 * <p>The stage ladder lives in {@link BorderSchedule}; this class only
 * converts it into chat timing, titles, action-bar countdowns and border
 * resizes.
 */
final class BattleBorder {

    private static final int UPDATE_TICKS = 5;

    private ServerLevel world;
    private BorderSchedule schedule;
    private BlockPos anchor;
    private double preparedSize;
    private boolean shrinking;
    // The last tick handled, so the same tick is never handled twice.
    private int lastElapsed = -1;

    /**
     * Sizes the border to cover the battlefield around the anchor and
     * records the point everything tightens toward.
     */
    void prepare(ServerLevel world, RegionAllocation.Region ground,
                 ArenaConstruction construction) {
        cancel();
        this.world = world;
        anchor = findAnchor(world, ground, construction);
        int anchorOffset = anchor == null ? 0 : Math.max(
            Math.abs(anchor.m_123341_() - ground.centerX()),
            Math.abs(anchor.m_123343_() - ground.centerZ()));
        // Widened by the anchor's offset so the whole battlefield stays inside.
        preparedSize = (ground.radius() + anchorOffset) * 2.0;
        // Without an anchor the border is centred on the battlefield.
        WorldBorder border = world.m_6857_();
        border.m_61949_(
            anchor == null ? ground.centerX() : anchor.m_123341_() + 0.5,
            anchor == null ? ground.centerZ() : anchor.m_123343_() + 0.5);
        border.m_61917_(preparedSize);
        if (anchor == null) {
            LogUtils.getLogger().warn(
                "No safe standing column near the battlefield centre; the battle border stays fixed.");
        }
    }

    /**
     * Arms the shrink: builds the stage ladder for {@code totalTicks}
     * and tells everyone, once, how long they get.
     */
    void begin(int totalTicks, boolean enabled, Announcer announcer) {
        schedule = null;
        shrinking = false;
        lastElapsed = -1;
        if (world == null || !enabled || anchor == null || totalTicks < 20) {
            return;
        }
        schedule = new BorderSchedule(totalTicks, preparedSize);
        int first = schedule.startTick(0);
        announcer.chat("The battle border will tighten in " + BorderSchedule.stageCount()
            + " stages, first in " + RoundRules.formatTime((first + 19) / 20)
            + ". Final ring: " + (int) schedule.finalSize() + " blocks across.");
    }

    /**
     * Drives the countdown, the stage titles and the border resizes.
     */
    void tick(int elapsed, Announcer announcer) {
        if (schedule == null || world == null || elapsed == lastElapsed) {
            return;
        }
        lastElapsed = elapsed;
        OptionalInt upcoming = schedule.nextStage(elapsed);
        if (upcoming.isPresent()) {
            int until = schedule.startTick(upcoming.getAsInt()) - elapsed;
            if (until > 0 && until <= schedule.warningTicks() && until % 20 == 0) {
                int seconds = until / 20;
                announcer.actionBar("Border shrinks in " + seconds + "s - move toward the centre ("
                    + anchor.m_123341_() + ", " + anchor.m_123343_() + ")");
                if (until == schedule.warningTicks() - schedule.warningTicks() % 20) {
                    announcer.chat("Border stage " + (upcoming.getAsInt() + 1) + " in "
                        + seconds + " seconds: shrinking to "
                        + (int) schedule.targetSize(upcoming.getAsInt())
                        + " blocks around " + anchor.m_123341_() + ", " + anchor.m_123343_() + ".");
                }
            }
        }

        OptionalInt shrinkingStage = schedule.shrinkingStage(elapsed);
        WorldBorder border = world.m_6857_();
        if (shrinkingStage.isPresent()) {
            if (!shrinking || elapsed == schedule.startTick(shrinkingStage.getAsInt())) {
                shrinking = true;
                announcer.title("Border shrinking!", "Stage "
                    + (shrinkingStage.getAsInt() + 1) + " of " + BorderSchedule.stageCount()
                    + " - stay inside the ring");
            }
            // Resize in short lerps of a few ticks each rather than every tick.
            if (elapsed % UPDATE_TICKS == 0 || elapsed == schedule.startTick(shrinkingStage.getAsInt())) {
                double from = schedule.sizeAt(elapsed);
                double to = schedule.sizeAt(elapsed + UPDATE_TICKS);
                border.m_61919_(from, to, UPDATE_TICKS * 50L);
            }
        } else if (shrinking) {
            // Between stages, pin the size rather than inheriting a lerp.
            shrinking = false;
            border.m_61917_(schedule.sizeAt(elapsed));
        }
    }

    /**
     * Stops the shrink and pins the border at its current size.
     */
    void freeze() {
        if (world != null && schedule != null) {
            world.m_6857_().m_61917_(world.m_6857_().m_61959_());
        }
        schedule = null;
        shrinking = false;
    }

    boolean active() {
        return schedule != null;
    }

    BlockPos anchor() {
        return anchor;
    }

    BorderSchedule schedule() {
        return schedule;
    }

    /** Copies the overworld border's centre and size back onto the battle world. */
    void reset(MinecraftServer server) {
        if (world != null) {
            WorldBorder base = server.m_129783_().m_6857_();
            WorldBorder border = world.m_6857_();
            border.m_61949_(base.m_6347_(), base.m_6345_());
            border.m_61917_(base.m_61959_());
        }
        cancel();
    }

    private void cancel() {
        world = null;
        schedule = null;
        anchor = null;
        shrinking = false;
        lastElapsed = -1;
        preparedSize = 0;
    }

    /**
     * The safe standing position closest to the battlefield centre, searched
     * in square rings through loaded chunks; inside the arena's combat area
     * when there is an arena.
     */
    static BlockPos findAnchor(ServerLevel world, RegionAllocation.Region ground,
                               ArenaConstruction construction) {
        // Keep the search away from the battlefield's edge.
        int innerRadius = Math.max(0,
            ground.radius() - 12 - 2);
        int centerX = ground.centerX();
        int centerZ = ground.centerZ();
        for (int ring = 0; ring <= innerRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    LevelChunk chunk = world.m_7726_().m_7131_(x >> 4, z >> 4);
                    if (chunk == null) {
                        continue;
                    }
                    if (construction != null) {
                        for (int y = construction.origin().m_123342_() - 2;
                             y <= construction.origin().m_123342_() + 8; y++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            if (construction.containsCombatPosition(x + 0.5, y, z + 0.5)
                                && SpawnPreparation.safeSpawn(world, pos)) {
                                return pos;
                            }
                        }
                    } else {
                        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            x & 15, z & 15) + 1;
                        BlockPos pos = new BlockPos(x, y, z);
                        if (SpawnPreparation.safeSpawn(world, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    interface Announcer {
        void chat(String message);
        void title(String title, String subtitle);
        void actionBar(String message);
    }
}
