// Stand-in for Forge's FMLEnvironment (written for this project).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    // The side this process runs as; a host starting a local client sets CLIENT.
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
