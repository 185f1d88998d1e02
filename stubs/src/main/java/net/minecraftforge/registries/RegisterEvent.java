// Stand-in for Forge's RegisterEvent (written for this project): fired on the mod bus once per registry during loading.
package net.minecraftforge.registries;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    // What mod loading does: one event per registry, blocks before items.
    public static void postAll(IEventBus modBus) {
        for (IForgeRegistry<?> registry : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.MOB_EFFECTS,
                ForgeRegistries.POTIONS, ForgeRegistries.ENCHANTMENTS, ForgeRegistries.ENTITY_TYPES,
                ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get())) {
            modBus.post(new RegisterEvent(registry));
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.getRegistryKey();
    }

    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return (IForgeRegistry<T>) registry;
    }

    // Registers into this event's registry when the key matches it; otherwise does nothing.
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> value) {
        if (registryKey.equals(getRegistryKey())) this.<T>getForgeRegistry().register(name, value.get());
    }
}
