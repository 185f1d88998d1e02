// Stand-in for Minecraft's RegistryAccess (written for this project): the registries of a server, by key.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess f_243945_ = new RegistryAccess(Map.of()); // EMPTY
    private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries;

    public RegistryAccess(Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries) {
        this.registries = Map.copyOf(registries);
    }

    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { // registryOrThrow
        @SuppressWarnings("unchecked") Registry<E> registry = (Registry<E>) registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}
