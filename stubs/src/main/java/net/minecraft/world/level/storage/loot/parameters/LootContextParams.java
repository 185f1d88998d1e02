// Stand-in for Minecraft's LootContextParams (written for this project).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Only seven of Minecraft's parameters exist here; others, such as the killer entity or last
 * damaging player, are absent.
 */
public class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("this_entity"); // THIS_ENTITY
    public static final LootContextParam<DamageSource> f_81457_ = new LootContextParam<>("damage_source"); // DAMAGE_SOURCE
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin"); // ORIGIN
    public static final LootContextParam<BlockState> f_81461_ = new LootContextParam<>("block_state"); // BLOCK_STATE
    public static final LootContextParam<BlockEntity> f_81462_ = new LootContextParam<>("block_entity"); // BLOCK_ENTITY
    public static final LootContextParam<ItemStack> f_81463_ = new LootContextParam<>("tool"); // TOOL
    public static final LootContextParam<Float> f_81464_ = new LootContextParam<>("explosion_radius"); // EXPLOSION_RADIUS
}
