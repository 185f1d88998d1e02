// Stand-in for Minecraft's EntityType (written for this project): a registered kind of entity and how to make one.
// Mobs are made as plain Mob instances; the stand-in has no per-species entity classes.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Mob> f_20479_ = register("spider", Mob::new); // SPIDER
    public static final EntityType<Mob> f_20481_ = register("stray", Mob::new); // STRAY
    public static final EntityType<Mob> f_20501_ = register("zombie", Mob::new); // ZOMBIE
    public static final EntityType<Mob> f_20524_ = register("skeleton", Mob::new); // SKELETON
    public static final EntityType<Display.TextDisplay> f_268607_ = register("text_display", Display.TextDisplay::new); // TEXT_DISPLAY

    // Animals the project names only by id.
    static {
        for (String id : new String[] {"pig", "cow", "sheep", "chicken", "rabbit", "horse", "llama", "fox", "goat", "mooshroom",
                "turtle", "panda", "parrot", "bee", "axolotl", "cat", "wolf", "donkey", "ocelot", "frog"}) {
            register(id, Mob::new);
        }
    }

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory) {
        return ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), new EntityType<>(factory));
    }

    public T m_20615_(Level level) { // create
        return factory.apply(this, level);
    }

    // spawn: made at the block's centre and added to the level; null when the level refuses it
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        return level.m_7967_(entity) ? entity : null;
    }

    public T m_141992_(Entity entity) { // tryCast
        @SuppressWarnings("unchecked") T typed = entity.m_6095_() == this ? (T) entity : null;
        return typed;
    }

    public String toString() {
        return "EntityType[" + ForgeRegistries.ENTITY_TYPES.getKey(this) + "]";
    }
}
