// Stand-in for Minecraft's ResourceManager (written for this project): server data files and the pack each came from.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final Map<ResourceLocation, Resource> resources = new HashMap<>();

    public void register(ResourceLocation id, Resource resource) { resources.put(id, resource); }

    public Optional<Resource> m_213713_(ResourceLocation id) { return Optional.ofNullable(resources.get(id)); } // getResource
}
