// Stand-in for Forge's PistonEvent (written for this project).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos)); // getBlockState
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }

    public PistonMoveType getPistonMoveType() { return moveType; }

    // A fresh resolver for this move; null where the level is not a real Level.
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level
                ? new PistonStructureResolver(level, getPos(), direction, moveType.isExtend) : null;
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
