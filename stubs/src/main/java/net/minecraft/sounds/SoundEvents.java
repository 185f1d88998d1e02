// Stand-in for Minecraft's SoundEvents (written for this project): the vanilla sounds the project names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");
    public static final SoundEvent f_11928_ = register("entity.firework_rocket.blast");
    public static final Holder.Reference<SoundEvent> f_12211_ = new Holder.Reference<>(register("block.note_block.chime"));
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final Holder.Reference<SoundEvent> f_12490_ = new Holder.Reference<>(register("ui.button.click"));
    public static final SoundEvent f_12496_ = register("ui.toast.challenge_complete");
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");

    // Sounds the project names only by id.
    static {
        for (String id : new String[] {"block.note_block.hat", "entity.ender_dragon.flap", "block.note_block.pling",
                "entity.wither.spawn", "block.note_block.bass", "block.beacon.power_select", "entity.ender_dragon.growl",
                "entity.player.big_fall", "entity.item.pickup", "block.note_block.bell",
                "entity.villager.yes", "entity.villager.no", "block.anvil.land"}) {
            register(id);
        }
    }

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return BuiltInRegistries.f_256894_.register(location, SoundEvent.m_262824_(location));
    }
}
