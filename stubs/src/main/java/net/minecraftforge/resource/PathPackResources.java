// Stand-in for Forge's PathPackResources (written for this project).
package net.minecraftforge.resource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

// Pack files read from a folder.
public class PathPackResources implements PackResources {
    private final String packId;
    private final boolean isBuiltin;
    private final Path source;

    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.isBuiltin = isBuiltin;
        this.source = source;
    }

    public String packId() { return packId; }

    public boolean isBuiltin() { return isBuiltin; }

    public Path getSource() { return source; }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) { // getRootResource
        Path file = source.resolve(String.join("/", path));
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }
}
