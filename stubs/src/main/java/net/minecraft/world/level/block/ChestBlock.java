// Stand-in for Minecraft's ChestBlock (written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends BaseEntityBlock {
    private static final DirectionProperty FACING = new DirectionProperty("facing");
    public static final EnumProperty<ChestType> f_51479_ = new EnumProperty<>("type"); // TYPE

    public ChestBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE));
    }

    // getConnectedDirection: where the other half of a double chest lies
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        // a quarter turn about the vertical axis, clockwise seen from above for a left half
        int sign = state.m_61143_(f_51479_) == ChestType.LEFT ? 1 : -1;
        int dx = -facing.m_122431_() * sign, dz = facing.m_122429_() * sign;
        for (Direction direction : Direction.values()) {
            if (direction.m_122429_() == dx && direction.m_122430_() == 0 && direction.m_122431_() == dz) return direction;
        }
        // A vertical facing gives itself back here, where vanilla's quarter turn throws for it.
        return facing;
    }
}
