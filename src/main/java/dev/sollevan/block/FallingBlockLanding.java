/*
 * Decides whether a falling-block entity's result can be recorded: the entity must count as
 * landed, and the chunk source must return a chunk for its current position's section coordinates.
 */
package dev.sollevan.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Landing criteria for a concrete falling-block result. */
public final class FallingBlockLanding {
    private FallingBlockLanding() {
    }

    public static boolean landed(Entity entity) {
        // A null removal reason means the entity is still present; any reason other than DISCARDED
        // or KILLED counts as not landed.
        Entity.RemovalReason removalReason = entity.m_146911_();
        return removalReason == null
            || removalReason == Entity.RemovalReason.DISCARDED
            || removalReason == Entity.RemovalReason.KILLED;
    }

    public static boolean readableInPlace(ServerLevel level, BlockPos landingPos) {
        return level.m_7726_().m_7131_(
            SectionPos.m_123171_(landingPos.m_123341_()),
            SectionPos.m_123171_(landingPos.m_123343_())) != null;
    }

    public static boolean recordable(ServerLevel level, Entity entity) {
        return landed(entity) && readableInPlace(level, entity.m_20183_());
    }
}
