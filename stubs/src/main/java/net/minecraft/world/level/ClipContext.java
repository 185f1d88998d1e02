// Stand-in for Minecraft's ClipContext (written for this project).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
    }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo

    // Whether the ray stops at this block: solid blocks always, water only when fluids are clipped.
    boolean hits(BlockState state) {
        if (state.m_60795_()) return false;
        return FluidState.of(state).m_76178_() || fluid != Fluid.NONE;
    }
}
