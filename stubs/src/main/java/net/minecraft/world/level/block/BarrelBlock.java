// Stand-in for Minecraft's BarrelBlock (written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class BarrelBlock extends BaseEntityBlock {
    public static final DirectionProperty f_49042_ = new DirectionProperty("facing"); // FACING
    /**
     * Vanilla's open property is public; here it is private.
     */
    private static final BooleanProperty OPEN = new BooleanProperty("open");

    public BarrelBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_49042_, Direction.NORTH).m_61124_(OPEN, false));
    }
}
