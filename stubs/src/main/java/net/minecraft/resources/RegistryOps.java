// Stand-in for Minecraft's RegistryOps (written for this project): wraps another format's ops; the stand-in codecs
// need no registry look-ups.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, RegistryAccess registries) { // create(ops, registries)
        return new RegistryOps<>(delegate);
    }

    public JsonElement toJson(T input) { return delegate.toJson(input); }

    public T fromJson(JsonElement json) { return delegate.fromJson(json); }
}
