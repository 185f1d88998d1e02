// Stand-in for Forge's ModContainer (written for this project).
package net.minecraftforge.fml;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final IModInfo info;
    private final IModFileInfo fileInfo;

    public ModContainer(String modId, String version, Path root) {
        DefaultArtifactVersion artifact = new DefaultArtifactVersion(version);
        // A null root makes findResource give null here, while Forge's mod files resolve a path
        // for any name.
        IModFile file = parts -> root == null ? null : root.resolve(String.join("/", parts));
        this.fileInfo = () -> file;
        this.info = new IModInfo() {
            @Override
            public String getModId() { return modId; }

            @Override
            public DefaultArtifactVersion getVersion() { return artifact; }
        };
    }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }

    IModFileInfo fileInfo() { return fileInfo; }
}
