package dev.sollevan.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The player's menu and comfort choices, kept on this computer. Loaded on first
 * use and written back on every change; a missing or unreadable file means the
 * defaults (everything on, no remembered address).
 */
public final class MenuPreferences {
    private static final String FILE = "menu-preferences.properties";

    private static volatile boolean loaded;
    private static boolean motion = true;
    private static boolean chestGlow = true;
    private static boolean lowFire = true;
    private static boolean custom = true;
    private static String address = "";

    private MenuPreferences() {}

    /** Animated menus, eased hovers and shifting rarity colours. */
    public static boolean motion() {
        load();
        return motion;
    }

    public static void toggleMotion() {
        load();
        motion = !motion;
        save();
    }

    /** Tier outlines around chaos loot in container screens. */
    public static boolean chestGlow() {
        load();
        return chestGlow;
    }

    public static void toggleChestGlow() {
        load();
        chestGlow = !chestGlow;
        save();
    }

    /** Keeps the burning overlay below the main view. */
    public static boolean lowFire() {
        load();
        return lowFire;
    }

    public static void toggleLowFire() {
        load();
        lowFire = !lowFire;
        save();
    }

    /** Whether the Crystal Chaos title screen replaces the standard one. */
    public static boolean custom() {
        load();
        return custom;
    }

    public static void setCustom(boolean value) {
        load();
        custom = value;
        save();
    }

    /** The last server address used with Join friends; empty when none. */
    public static String address() {
        load();
        return address;
    }

    public static void setAddress(String value) {
        load();
        address = value == null ? "" : value;
        save();
    }

    private static void load() {
        if (!loaded) {
            read();
        }
    }

    private static synchronized void read() {
        if (loaded) {
            return;
        }
        try {
            Path file = file();
            if (Files.notExists(file)) {
                return;
            }
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            motion = flag(properties, "motion", motion);
            chestGlow = flag(properties, "chestGlow", chestGlow);
            lowFire = flag(properties, "lowFire", lowFire);
            custom = flag(properties, "custom", custom);
            address = properties.getProperty("address", address).trim();
        } catch (IOException | RuntimeException error) {
            motion = true;
            chestGlow = true;
            lowFire = true;
            custom = true;
            address = "";
            LogUtils.getLogger().warn("Cannot read Crystal Chaos menu preferences; using the defaults: {}", error.getMessage());
        } finally {
            loaded = true;
        }
    }

    private static synchronized void save() {
        Properties properties = new Properties();
        properties.setProperty("motion", Boolean.toString(motion));
        properties.setProperty("chestGlow", Boolean.toString(chestGlow));
        properties.setProperty("lowFire", Boolean.toString(lowFire));
        properties.setProperty("custom", Boolean.toString(custom));
        properties.setProperty("address", address);
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Crystal Chaos menu preferences");
            }
        } catch (IOException | RuntimeException error) {
            LogUtils.getLogger().warn("Cannot save Crystal Chaos menu preferences: {}", error.getMessage());
        }
    }

    /** Only an explicit true or false counts; anything else keeps the default. */
    private static boolean flag(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key, "").trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("sollevan").resolve(FILE);
    }
}
