// Stand-in for Minecraft's MobEffects (written for this project): the vanilla effects the project names.
package net.minecraft.world.effect;

import static net.minecraft.world.effect.MobEffectCategory.BENEFICIAL;
import static net.minecraft.world.effect.MobEffectCategory.HARMFUL;
import static net.minecraft.world.effect.MobEffectCategory.NEUTRAL;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class MobEffects {
    public static final MobEffect f_19591_ = register("slow_falling", BENEFICIAL);
    public static final MobEffect f_19596_ = register("speed", BENEFICIAL);
    public static final MobEffect f_19597_ = register("slowness", HARMFUL);
    public static final MobEffect f_19600_ = register("strength", BENEFICIAL);
    public static final MobEffect f_19603_ = register("jump_boost", BENEFICIAL);
    public static final MobEffect f_19605_ = register("regeneration", BENEFICIAL);
    public static final MobEffect f_19606_ = register("resistance", BENEFICIAL);
    public static final MobEffect f_19607_ = register("fire_resistance", BENEFICIAL);
    public static final MobEffect f_19614_ = register("poison", HARMFUL);
    public static final MobEffect f_19617_ = register("absorption", BENEFICIAL);
    public static final MobEffect f_19619_ = register("glowing", NEUTRAL);

    // Effects the project names only by id: "id category".
    static {
        // Registered with no field, unlike Minecraft's MobEffects, which has one per effect; a
        // letter other than H gives BENEFICIAL, so none here is NEUTRAL.
        for (String row : new String[] {"haste B", "night_vision B", "water_breathing B", "luck B", "instant_damage H",
                "wither H", "blindness H", "levitation H", "darkness H", "health_boost B", "invisibility B"}) {
            String[] cell = row.split(" ");
            register(cell[0], cell[1].equals("H") ? HARMFUL : BENEFICIAL);
        }
    }

    private MobEffects() {
    }

    private static MobEffect register(String id, MobEffectCategory category) {
        return ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation(id), new MobEffect(category));
    }
}
