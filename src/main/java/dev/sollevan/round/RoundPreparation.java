package dev.sollevan.round;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Round setup work that is advanced one tick at a time. */
public interface RoundPreparation extends AutoCloseable {
    void retainPlayers(Set<UUID> survivors);
    void tick();
    boolean complete();
    String failure();
    Map<UUID, BlockPos> spawns();
    float progress();
    @Override
    void close();
}
