// Stand-in for Minecraft's PackSource (written for this project).
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10528_ = new PackSource() { }; // BUILT_IN
}
