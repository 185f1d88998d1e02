/*
 * Validates and holds the saved recipe of a constructed battlefield: generator version, kind,
 * seed, radius and spawn pad positions. The compact constructor rejects any values outside the
 * current generator's rules and stores an unmodifiable copy of the pads, so every instance
 * reaching title() or id() is already checked. id() hashes the fields in a fixed order into a
 * short hex string, so equal recipes give equal IDs.
 */
package dev.sollevan.arena;

import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

public record ArenaBlueprint(int generatorVersion, ArenaKind kind, long seed,
                             int radius, List<ArenaLayout.Point> spawnPads) {
    public static final int CURRENT_VERSION = 1;

    public ArenaBlueprint {
        if (generatorVersion != CURRENT_VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported battlefield generator version.");
        }
        if (kind == null || !kind.constructed()) {
            throw new IllegalArgumentException(
                    "Only constructed battlefields can be saved.");
        }
        if (radius < 12 || radius > ArenaLayout.MAX_RADIUS) {
            throw new IllegalArgumentException("Invalid battlefield radius.");
        }
        // Copying before the size check means later changes to the caller's list cannot affect
        // this record.
        spawnPads = List.copyOf(spawnPads);
        if (spawnPads.isEmpty() || spawnPads.size() > 64) {
            throw new IllegalArgumentException("Invalid battlefield capacity.");
        }
        for (int i = 0; i < spawnPads.size(); i++) {
            ArenaLayout.Point point = spawnPads.get(i);
            // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE; with radius 12,
            // each pad needs |x| and |z| at most 8.
            if (point.y() != 1
                    || Math.abs((long) point.x()) + 3 >= radius
                    || Math.abs((long) point.z()) + 3 >= radius) {
                throw new IllegalArgumentException(
                        "Battlefield spawn exceeds its bounds.");
            }
            for (int j = 0; j < i; j++) {
                // Each pad is compared only with earlier ones; a squared distance under 16 means
                // closer than 4 blocks.
                if (point.horizontalDistanceSquared(spawnPads.get(j)) < 16L) {
                    throw new IllegalArgumentException(
                            "Battlefield spawn pads overlap.");
                }
            }
        }
    }

    public int capacity() { return spawnPads.size(); }

    public String title() {
        return kind == ArenaKind.GENERATED
                ? GeneratedBattlefield.title(seed) : kind.title();
    }

    /** Stable recipe ID derived only from canonical generation data. */
    public String id() {
        StringBuilder text = new StringBuilder()
                .append(generatorVersion).append(':').append(kind.id())
                .append(':').append(seed).append(':').append(radius);
        // Pad order changes the text, so the same pads in a different order give a different ID.
        for (ArenaLayout.Point point : spawnPads) {
            text.append(':').append(point.x()).append(',')
                    .append(point.y()).append(',').append(point.z());
        }
        try {
            // Keeps the first 24 hex characters, which is 96 bits of the digest.
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)))
                    .substring(0, 24);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
