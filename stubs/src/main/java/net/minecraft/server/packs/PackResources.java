// Stand-in for Minecraft's PackResources (written for this project).
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> m_8017_(String... path); // getRootResource: null when the file is absent

    @Override default void close() { }
}
