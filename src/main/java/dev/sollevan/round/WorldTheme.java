/*
 * Lists the round world themes, each tying a lowercase id and display title to a pair of dimension
 * keys in the sollevan namespace, a day key and one with "_night" appended, plus an optional fixed
 * biome. FRONTIER, for example, gives sollevan:rounds_frontier and sollevan:rounds_frontier_night.
 * dimensions and owns work over both keys of every theme, and parse turns user input into a theme.
 */
package dev.sollevan.round;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public enum WorldTheme {
	/**
	 * TEMPERATE has no fixed biome, so fixedBiome returns empty for it.
	 */
	TEMPERATE("temperate", "Temperate", "rounds", null),
	FRONTIER("frontier", "Desert Frontier", "rounds_frontier", Biomes.f_48203_),
	SNOWY("snowy", "Snowy Plains", "rounds_snowy", Biomes.f_186761_);

	private final String id;
	private final String title;
	private final ResourceKey<Level> day;
	private final ResourceKey<Level> night;
	private final ResourceKey<Biome> fixedBiome;

	WorldTheme(String id, String title, String dimensionPath, ResourceKey<Biome> fixedBiome) {
		this.id = id;
		this.title = title;
		this.day = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("sollevan", dimensionPath));
		this.night = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("sollevan", dimensionPath + "_night"));
		this.fixedBiome = fixedBiome;
	}

	public String id() {
		return id;
	}

	public String title() {
		return title;
	}

	/**
	 * True selects the night key, false the day key.
	 */
	public ResourceKey<Level> dimension(boolean fixedNight) {
		return fixedNight ? night : day;
	}

	public Optional<ResourceKey<Biome>> fixedBiome() {
		return Optional.ofNullable(fixedBiome);
	}

	public static List<ResourceKey<Level>> dimensions() {
		// Keys follow declaration order, day before night, giving six keys for the three themes.
		return Arrays.stream(values()).flatMap(theme -> Stream.of(theme.day, theme.night)).toList();
	}

	public static boolean owns(ResourceKey<Level> dimension) {
		return Arrays.stream(values()).anyMatch(theme -> theme.day.equals(dimension) || theme.night.equals(dimension));
	}

	public static WorldTheme parse(String id) {
		// Locale.ROOT makes "SNOWY" match snowy whatever the default locale; any other id throws
		// IllegalArgumentException.
		String normalized = id.toLowerCase(Locale.ROOT);
		return Arrays.stream(values()).filter(theme -> theme.id.equals(normalized)).findFirst().orElseThrow(() -> new IllegalArgumentException("World must be temperate, frontier, or snowy."));
	}
}
