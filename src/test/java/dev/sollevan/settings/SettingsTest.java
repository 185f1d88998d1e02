/*
 * Unit tests for HostSettings values, the HostSettingsStore that keeps current settings and named
 * presets in a JSON file, and the PartyPresets table. Tests that need a file work under a fresh
 * temp directory per test, and inMemory stores are used where the file does not matter. Besides
 * the round trip through reopening, they check that refused input and failed reads or writes leave
 * the earlier state in place.
 */
package dev.sollevan.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir Path dir;

    private Path file() { return dir.resolve("world/sollevan/host-settings.json"); }

    /**
     * Changes seven keys, so the round-trip tests compare more than the defaults.
     */
    private static HostSettings custom() {
        return HostSettings.defaults().withValue("loot", "20").withValue("teams", "random").withValue("arena", "frostkeep")
                .withValue("drops", "off").withValue("border", "fixed").withValue("world", "snowy").withValue("damage", "150");
    }

    @Test void withValueRefusesBadInput() {
        HostSettings base = HostSettings.defaults();
        // Each case throws IllegalArgumentException: a loot of 0, an unknown arena, a drops value
        // of maybe, a number beyond the int range (2147483647), and an unknown key.
        assertThrows(IllegalArgumentException.class, () -> base.withValue("loot", "0"));
        assertThrows(IllegalArgumentException.class, () -> base.withValue("arena", "moon"));
        assertThrows(IllegalArgumentException.class, () -> base.withValue("drops", "maybe"));
        assertThrows(IllegalArgumentException.class, () -> base.withValue("loot", "99999999999"));
        assertThrows(IllegalArgumentException.class, () -> base.withValue("colour", "red"));
    }

    @Test void fieldsReadBackThroughWithValue() {
        HostSettings original = custom();
        HostSettings copy = HostSettings.defaults();
        // Feeding every entry of fields() back through withValue must rebuild an equal object, so
        // each field's text must parse back. The keys must also come out in the order of
        // HostSettings.KEYS.
        for (Map.Entry<String, String> field : original.fields().entrySet()) copy = copy.withValue(field.getKey(), field.getValue());
        assertEquals(original, copy);
        assertEquals(HostSettings.KEYS, List.copyOf(original.fields().keySet()));
    }

    @Test void missingFileGivesDefaultsAndBuiltInsFirst() throws IOException {
        // open on a missing file gives defaults and a persistent store without creating the file.
        // The five built-in presets come first, in this order.
        HostSettingsStore store = HostSettingsStore.open(file());
        assertEquals(HostSettings.defaults(), store.settings());
        assertTrue(store.isPersistent());
        assertEquals(List.of("classic", "quickplay", "duos", "mayhem", "speedrun"), List.copyOf(store.presets().keySet()));
        assertFalse(Files.exists(file()));
    }

    @Test void settingsAndPresetsSurviveReopening() throws IOException {
        HostSettingsStore store = HostSettingsStore.open(file());
        // set and savePreset write to disk. Reopening sees the defaults set last, the saved
        // preset, and that preset at index 5, right after the built-ins. Deleting through the
        // reopened store and then reloading the first shows both use the same file.
        store.set(custom());
        store.savePreset("my_night");
        store.set(HostSettings.defaults());
        HostSettingsStore reopened = HostSettingsStore.open(file());
        assertEquals(HostSettings.defaults(), reopened.settings());
        assertEquals(custom(), reopened.preset("my_night"));
        assertEquals("my_night", List.copyOf(reopened.presets().keySet()).get(5));
        reopened.deletePreset("my_night");
        store.reload();
        assertFalse(store.presets().containsKey("my_night"));
    }

    @Test void presetRulesRefuseBuiltInAndBadNames() throws IOException {
        // Built-in names cannot be saved over or deleted. Names with capitals, a leading digit or
        // 25 characters are refused, while 24 lowercase letters are accepted. Unknown names fail
        // for both deletePreset and preset.
        HostSettingsStore store = HostSettingsStore.inMemory();
        assertThrows(IllegalArgumentException.class, () -> store.savePreset("classic"));
        assertThrows(IllegalArgumentException.class, () -> store.savePreset("My_Night"));
        assertThrows(IllegalArgumentException.class, () -> store.savePreset("9lives"));
        assertThrows(IllegalArgumentException.class, () -> store.savePreset("a".repeat(25)));
        assertThrows(IllegalArgumentException.class, () -> store.deletePreset("speedrun"));
        assertThrows(IllegalArgumentException.class, () -> store.deletePreset("nothing"));
        assertThrows(IllegalArgumentException.class, () -> store.preset("nothing"));
        store.savePreset("a".repeat(24));
        assertTrue(HostSettingsStore.isBuiltIn("mayhem"));
        assertFalse(HostSettingsStore.isBuiltIn("a".repeat(24)));
    }

    @Test void builtInPresetsFitTheirNames() {
        HostSettingsStore store = HostSettingsStore.inMemory();
        // classic equals the defaults, quickplay has less loot time than classic, and speedrun has
        // less than quickplay.
        assertEquals(HostSettings.defaults(), store.preset("classic"));
        assertEquals(2, store.preset("duos").teamSize());
        assertEquals("chaos", store.preset("mayhem").mode());
        assertTrue(store.preset("quickplay").lootMinutes() < store.preset("classic").lootMinutes());
        assertTrue(store.preset("speedrun").lootMinutes() < store.preset("quickplay").lootMinutes());
    }

    @Test void badFileIsReportedAndReloadKeepsTheOldState() throws IOException {
        Files.createDirectories(file().getParent());
        // A loot of 500 and a file that redefines the built-in classic both make open throw
        // IOException. After a good open, reloading broken JSON throws and keeps loot at 30.
        Files.writeString(file(), "{\"settings\": {\"loot\": \"500\"}}");
        assertThrows(IOException.class, () -> HostSettingsStore.open(file()));
        Files.writeString(file(), "{\"presets\": {\"classic\": {}}}");
        assertThrows(IOException.class, () -> HostSettingsStore.open(file()));
        Files.writeString(file(), "{\"settings\": {\"loot\": \"30\"}}");
        HostSettingsStore store = HostSettingsStore.open(file());
        Files.writeString(file(), "{not json");
        assertThrows(IOException.class, store::reload);
        assertEquals(30, store.settings().lootMinutes());
    }

    @Test void failedWriteKeepsTheOldValue() throws IOException {
        HostSettingsStore store = HostSettingsStore.open(file());
        // A plain file where the sollevan folder should be makes every write fail. set and
        // savePreset then throw IOException, and the store keeps its defaults and gains no preset.
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/sollevan"), "not a folder");
        assertThrows(IOException.class, () -> store.set(custom()));
        assertThrows(IOException.class, () -> store.savePreset("mine"));
        assertEquals(HostSettings.defaults(), store.settings());
        assertFalse(store.presets().containsKey("mine"));
    }

    @Test void partyPresetsMatchTheirLabels() {
        // Each party preset is checked on the fields its name points to: team size 2 for the duos,
        // loot 10 and structures for chestduos, loot 5 and roll multiplier 2 for speedduos, chaos
        // mode for chaosduos, and team size 1 for freeforall. NAMES keeps this order, and classic
        // is not a party preset.
        HostSettings chest = PartyPresets.settings("chestduos");
        assertEquals(List.of(2, 10, "structures"), List.of(chest.teamSize(), chest.lootMinutes(), chest.mode()));
        HostSettings speed = PartyPresets.settings("speedduos");
        assertEquals(List.of(2, 5, 2), List.of(speed.teamSize(), speed.lootMinutes(), speed.lootRollMultiplier()));
        HostSettings chaos = PartyPresets.settings("chaosduos");
        assertEquals(List.of(2, "chaos"), List.of(chaos.teamSize(), chaos.mode()));
        assertEquals(1, PartyPresets.settings("freeforall").teamSize());
        assertEquals(List.of("chestduos", "speedduos", "chaosduos", "freeforall"), PartyPresets.NAMES);
        assertThrows(IllegalArgumentException.class, () -> PartyPresets.settings("classic"));
    }
}
