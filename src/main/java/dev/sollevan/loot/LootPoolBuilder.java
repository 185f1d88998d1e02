/*
 * Builds the tiered combat loot pools, the Random Blocks pools and the ammunition companions from
 * the item registry and a JSON loot configuration. build validates the top-level options, then
 * walks every registered item in sorted id order: it applies hard rules and configured denies,
 * takes anchors, vanilla variants or automatically eligible items, and records one Audit row per
 * item id. Built-in and configured adapters are then layered on, family retiering and the
 * mining-only split follow, and everything is frozen into a Result. buildOrFallback wraps build,
 * and any RuntimeException leads to a second build from curatedDefaults.
 */
package dev.sollevan.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loot configuration transform. A rejected configuration falls back to the
 * curated defaults and is reported as a fallback result.
 */
public final class LootPoolBuilder {
    /**
     * Full namespace:path ids that both hardExclusion and broadExclusion reject as
     * admin_or_technical_item, whatever their item class.
     */
    private static final Set<String> TECHNICAL = Set.of(
            "minecraft:air", "minecraft:barrier", "minecraft:bedrock", "minecraft:light",
            "minecraft:structure_void", "minecraft:debug_stick", "minecraft:knowledge_book",
            "minecraft:command_block_minecart", "minecraft:spawner", "minecraft:end_portal_frame",
            "minecraft:reinforced_deepslate",
            "minecraft:infested_stone", "minecraft:infested_cobblestone",
            "minecraft:infested_stone_bricks");
    /**
     * Ids for which requiresAdapter is true, so they never enter the automatic or random pools,
     * and parseEntry accepts them only from an adapter that carries NBT.
     */
    private static final Set<String> VARIANT_SHELLS = Set.of(
            "minecraft:filled_map", "minecraft:written_book", "minecraft:suspicious_stew",
            "minecraft:goat_horn");
    /**
     * Matched by exact id in hardExclusion and broadExclusion, so these are refused even when
     * named by a curated entry or an adapter, because parseEntry also runs hardExclusion.
     */
    private static final Set<String> PERSISTENT_PROGRESSION = Set.of(
            "enigmaticlegacy:forbidden_fruit", "enigmaticlegacy:redemption_potion",
            "enigmaticlegacy:astral_fruit", "enigmaticlegacy:ichor_bottle",
            "the_bumblezone:essence_of_the_bees");
    /**
     * Whole namespaces whose items requiresAdapter flags; any item in them needs an explicit
     * adapter entry with NBT.
     */
    private static final Set<String> ADAPTER_NAMESPACES = Set.of(
            "tacz", "palladium", "arrzenhanced", "powerborne");
    /**
     * Exact ids that automaticEligibility accepts as combat_utility, but only after the hard
     * exclusions and the food branch have let them through.
     */
    private static final Set<String> UTILITY = Set.of(
            "minecraft:egg", "minecraft:snowball", "minecraft:ender_pearl",
            "minecraft:firework_rocket", "minecraft:milk_bucket", "minecraft:water_bucket",
            "minecraft:lava_bucket", "minecraft:flint_and_steel", "minecraft:arrow",
            "minecraft:spectral_arrow");
    private static final Set<String> COMBAT_UTILITY = Set.of(
            "aether:cold_parachute", "aether:golden_parachute", "alexsmobs:pocket_sand",
            "alexsmobs:squid_grapple", "alexsmobs:shield_of_the_deep", "grapplemod:grapplinghook",
            "iceandfire:cockatrice_scepter", "iceandfire:gorgon_head", "iceandfire:cyclops_eye",
            "mowziesmobs:ice_crystal", "mutantmonsters:creeper_shard",
            "mutantmonsters:endersoul_hand", "twilightforest:block_and_chain",
            "twilightforest:fortification_scepter", "twilightforest:lifedrain_scepter",
            "twilightforest:twilight_scepter", "twilightforest:zombie_scepter");
    /**
     * Matches a whole path segment bounded by the start, end, '/' or '_', used with find():
     * "hand_cannon" matches, but "cannonball" does not, because the letter after "cannon" is not a
     * delimiter.
     */
    private static final Pattern FIREARM_NAME = Pattern.compile(
            "(^|[/_])(gun|guns|ammo|ammunition|bullet|bullets|rifle|pistol|revolver|shotgun|minigun|blowgun|blaster|cannon|gatling)([/_]|$)");
    /**
     * Same segment rule as FIREARM_NAME: "test_sword" matches, while "contest" does not, since the
     * "test" inside it follows a letter.
     */
    private static final Pattern TECHNICAL_NAME = Pattern.compile(
            "(^|[/_])(debug|admin|creative|dummy|placeholder|icon|test|technical)([/_]|$)");
    /**
     * Stack size of each ammunition companion; ammunitionCandidates drops items whose stack limit
     * is below it, so a companion stack never exceeds its item's limit.
     */
    public static final int COMPANION_ARROWS = 5;

    /**
     * Starter configuration for registry mode; it carries no "pools" object because registry mode
     * takes its anchors from curatedDefaults, and every key matches one that build reads.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 2);
        root.addProperty("mode", "registry");
        root.addProperty("includeBuildingBlocks", false);
        // Random-block loot is enabled by default.
        root.addProperty("randomBlocksBroadPool", true);
        root.addProperty("familyTiers", true);
        root.addProperty("miningToolsInChests", false);
        root.add("denyItems", new JsonArray());
        root.add("denyTags", new JsonArray());
        root.add("tierOverrides", new JsonObject());
        root.add("adapters", new JsonArray());
        root.add("extraStructureLootTables", new JsonArray());
        return root;
    }

    /**
     * Any RuntimeException from build, such as a bad schema, an unknown item, a duplicate key or
     * an empty tier, triggers a rebuild from curatedDefaults, which is schema 1 and therefore
     * curated mode. The returned Result keeps the fallback pools but sets fallback to true,
     * replaces all warnings with the single rejection message and reports mode as
     * curated-fallback. An exception thrown by the fallback build itself is not caught here.
     */
    public Result buildOrFallback(JsonObject config) {
        try {
            return build(config);
        } catch (RuntimeException error) {
            Result fallback = build(curatedDefaults());
            return new Result(fallback.pools(), fallback.audit(), fallback.extraStructureLootTables(),
                    true, List.of("Configuration rejected; curated fallback active: " + error.getMessage()),
                    fallback.buildMillis(), "curated-fallback", fallback.randomPools(),
                    fallback.ammunition(), fallback.familyNotes());
        }
    }

    public Result build(JsonObject config) {
        long started = System.nanoTime();
        // A missing schemaVersion yields -1 and is rejected by the next check.
        int schema = integer(config, "schemaVersion", -1);
        if (schema != 1 && schema != 2) {
            throw new IllegalArgumentException("Supported loot schemaVersion values are 1 and 2");
        }
        // Schema 1 always means curated mode and never reads "mode"; schema 2 defaults to
        // registry.
        String mode = schema == 1 ? "curated" : string(config, "mode", "registry");
        if (!mode.equals("registry") && !mode.equals("curated")) {
            throw new IllegalArgumentException("mode must be registry or curated");
        }
        boolean building = bool(config, "includeBuildingBlocks", false);
        // Curated mode never collects broad candidates, so its Random Blocks pools hold only the
        // combat entries.
        boolean broadRandom = mode.equals("registry") && bool(config, "randomBlocksBroadPool", true);
        // A TreeMap keyed by item id keeps the random-pool merge order stable between builds.
        Map<String, LootEntry> broadCandidates = new TreeMap<>();
        List<Pattern> denyItems = patterns(array(config, "denyItems"));
        Set<String> denyTags = ids(array(config, "denyTags"));
        // The bundled table list is always included and configured ids are only added to it; a
        // missing bundled resource throws IllegalStateException.
        Set<String> extraTables = new TreeSet<>(bundledStructureTables());
        extraTables.addAll(ids(array(config, "extraStructureLootTables")));
        Map<String, Tier> overrides = new HashMap<>();
        JsonObject tierConfig = object(config, "tierOverrides");
        // Keys may be entry keys or item ids, since applyOverride looks up both. Values must match
        // a Tier name exactly, because Tier.valueOf throws for anything else, e.g. "rare".
        for (Map.Entry<String, JsonElement> entry : tierConfig.entrySet()) {
            if (entry.getKey().isBlank()) throw new IllegalArgumentException("Empty tier override key");
            overrides.put(entry.getKey(), Tier.valueOf(entry.getValue().getAsString()));
        }
        Map<String, LootEntry> chosen = new TreeMap<>();
        // Keys of entries placed by hand through anchors or adapters; family retiering pins these
        // so their tier is kept.
        Set<String> handPlaced = new TreeSet<>();
        Map<String, Audit> audit = new TreeMap<>();
        List<String> warnings = new ArrayList<>();

        // Curated mode takes its anchors from the configuration; registry mode
        // uses the built-in curated defaults as anchors.
        JsonObject curated = mode.equals("registry") ? curatedDefaults() : config;
        // parseCurated throws unless every tier has at least one entry, so a curated-mode
        // configuration needs a complete "pools" object.
        Map<String, LootEntry> anchors = parseCurated(curated);

        // Sorting by the id string keeps the audit, the warnings and the tie order identical from
        // run to run.
        List<ResourceLocation> registry = ForgeRegistries.ITEMS.getKeys().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString)).toList();
        for (ResourceLocation id : registry) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null) continue;
            String key = id.toString();
            // The hard rule is checked first and the configured denies run only while rejected is
            // still null, so an item caught by both keeps the hard reason in its audit row.
            String rejected = hardExclusion(id, item);
            try {
                ItemStack stack = new ItemStack(item);
                Set<String> tags = stack.m_204131_()
                        .map(tag -> tag.f_203868_().toString()).collect(Collectors.toSet());
                if (rejected == null && denyItems.stream().anyMatch(pattern -> pattern.matcher(key).matches())) {
                    rejected = "config_deny_item";
                }
                if (rejected == null && tags.stream().anyMatch(denyTags::contains)) {
                    rejected = "config_deny_tag";
                }
                // config denies are absolute — even for the random pool
                boolean denied = rejected != null && rejected.startsWith("config_deny");
                // A hard rejection does not stop a broad candidate, because broadCandidate applies
                // broadExclusion, which allows block items. Only a configured deny keeps an item
                // out of the random pool entirely.
                if (broadRandom && !denied) {
                    LootEntry broad = broadCandidate(id, item, stack, tags);
                    if (broad != null) broadCandidates.put(key, applyOverride(broad, key, overrides));
                }
                // The rejection row written here may later be rewritten by the random-pool merge,
                // which keeps this reason as its prefix.
                if (rejected != null) {
                    audit.put(key, new Audit(key, false, rejected, 0, List.of(), false));
                    continue;
                }
                List<LootEntry> entries = new ArrayList<>();
                // An anchor replaces automatic discovery for its item, and in curated mode anchors
                // are the only source of entries.
                if (anchors.containsKey(key)) {
                    entries.add(anchors.get(key));
                    handPlaced.add(anchors.get(key).key());
                } else if (mode.equals("registry")) {
                    // vanillaVariants returns one entry per enchantment or potion; when it yields
                    // any, the automatic path is skipped for this item.
                    entries.addAll(vanillaVariants(id, item));
                    if (entries.isEmpty()) {
                        // When no eligibility reason is found, exclusionReason supplies the audit
                        // text explaining why the item was left out.
                        String reason = automaticEligibility(id, item, stack, tags, building);
                        if (reason == null) {
                            audit.put(key, new Audit(key, false,
                                    exclusionReason(id, item, building), 0, List.of(), false));
                            continue;
                        }
                        double score = score(stack, tags, 0);
                        // Give fireworks a flight duration.
                        if (item == Items.f_42688_) stack.m_41698_("Fireworks").m_128344_("Flight", (byte) 1);
                        // The quantity cap is the smaller of the stack limit and the type cap: a
                        // block item caps at 16, an item with m_41472_() true caps at 6, and
                        // anything else at 1. A 16-stacking item with m_41472_() true therefore
                        // gives max 6, and a sword gives 1.
                        int max = Math.min(stack.m_41741_(), item instanceof BlockItem ? 16 : item.m_41472_() ? 6 : 1);
                        // Automatic entries always start at minimum 1, and their tier comes only
                        // from the score.
                        entries.add(new LootEntry(key, stack, 1, max, LootScoring.tier(score), score, reason));
                    }
                }
                // This branch is reached only in curated mode, for an allowed item that is not an
                // anchor; in registry mode every path above either adds an entry or continues.
                if (entries.isEmpty()) {
                    audit.put(key, new Audit(key, false, "curated_mode_not_selected", 0, List.of(), false));
                }
                // Overrides are applied as entries go in: an override on the entry key first, then
                // one on the item id.
                for (LootEntry entry : entries) chosen.put(entry.key(), applyOverride(entry, key, overrides));
            } catch (RuntimeException error) {
                audit.put(key, new Audit(key, false, "item_inspection_error: " + error.getClass().getSimpleName(),
                        0, List.of(), false));
                warnings.add(key + " could not be inspected: " + error.getClass().getSimpleName());
            }
        }
        // Puts anchors again after the walk, skipping any whose item was config-denied or
        // hard-excluded. Because && binds tighter than ||, the audit test and the hardExclusion
        // test are two separate reasons to skip.
        for (LootEntry entry : anchors.values()) {
            String id = itemId(entry.template());
            if (audit.containsKey(id) && audit.get(id).reason().startsWith("config_deny")
                    || hardExclusion(new ResourceLocation(id), entry.template().m_41720_()) != null) continue;
            chosen.put(entry.key(), applyOverride(entry, id, overrides));
            handPlaced.add(entry.key());
        }
        // Built-in adapters run only in registry mode. Each one first removes the entry keyed by
        // its plain item id, so it replaces automatic discovery, but variant entries with other
        // keys stay.
        if (mode.equals("registry")) {
            ModLootAdapters.Result builtIn = ModLootAdapters.build();
            warnings.addAll(builtIn.warnings());
            for (LootEntry entry : builtIn.entries()) {
                String id = itemId(entry.template());
                // Built-in adapter entries replace default discovery for their item.
                if (hardExclusion(new ResourceLocation(id), entry.template().m_41720_()) != null
                        || denyItems.stream().anyMatch(pattern -> pattern.matcher(id).matches())
                        || entry.template().m_204131_().anyMatch(tag ->
                                denyTags.contains(tag.f_203868_().toString()))) continue;
                chosen.remove(id);
                handPlaced.remove(id);
                chosen.put(entry.key(), applyOverride(entry, id, overrides));
                handPlaced.add(entry.key());
            }
        }
        // Configured adapters apply in both modes. "enabled" defaults to true, "tier" defaults to
        // RARE, and an adapter whose required mods are not all loaded is skipped with a warning.
        for (JsonElement value : array(config, "adapters")) {
            JsonObject adapter = value.getAsJsonObject();
            if (!bool(adapter, "enabled", true)) continue;
            Set<String> requiredMods = strings(array(adapter, "requiredMods"));
            if (requiredMods.stream().anyMatch(mod -> !ModList.get().isLoaded(mod))) {
                warnings.add("Adapter skipped because required mod is absent: "
                        + string(adapter, "key", "unnamed"));
                continue;
            }
            LootEntry entry = parseEntry(adapter, Tier.valueOf(string(adapter, "tier", "RARE")),
                    "explicit_adapter_unverified_mod_behavior", true);
            String id = itemId(entry.template());
            if (hardExclusion(new ResourceLocation(id), entry.template().m_41720_()) != null) {
                // Unlike a deny, a technical item in an adapter rejects the whole configuration
                // and so leads to the curated fallback.
                throw new IllegalArgumentException("Adapter cannot include technical item: " + id);
            }
            if (audit.containsKey(id) && audit.get(id).reason().startsWith("config_deny")) continue;
            // The check runs against every entry already chosen. An adapter without "key" whose
            // item was discovered automatically collides on the item id, throws, and sends the
            // build into the fallback.
            if (chosen.containsKey(entry.key())) throw new IllegalArgumentException("Duplicate adapter key: " + entry.key());
            chosen.put(entry.key(), applyOverride(entry, id, overrides));
            handPlaced.add(entry.key());
            warnings.add("Adapter needs gameplay validation: " + entry.key());
        }

        // Family retiering; overridden and hand-placed entries are pinned.
        List<String> familyNotes = List.of();
        Set<String> familyDropped = Set.of();
        // familyTiers defaults to true, so retiering runs unless the configuration turns it off.
        if (bool(config, "familyTiers", true)) {
            List<FamilyRetier.Entry> rows = new ArrayList<>();
            Set<String> pinned = new TreeSet<>();
            for (LootEntry entry : chosen.values()) {
                String id = itemId(entry.template());
                rows.add(new FamilyRetier.Entry(entry.key(), id, entry.score(),
                        entry.reason(), entry.tier()));
                // An entry is pinned if an override names its key or its item id, or if it was
                // placed by hand, so FamilyRetier keeps its tier.
                if (overrides.containsKey(entry.key()) || overrides.containsKey(id)
                        || handPlaced.contains(entry.key())) pinned.add(entry.key());
            }
            // FamilyRetier returns new tiers by entry key, explanatory notes, and the keys dropped
            // from full gear lines.
            FamilyRetier.Result retier = FamilyRetier.retier(rows, pinned);
            familyNotes = retier.notes();
            familyDropped = retier.dropped();
            Map<String, LootEntry> retiered = new TreeMap<>();
            chosen.forEach((chosenKey, chosenEntry) -> {
                Tier newTier = retier.tiers().get(chosenEntry.key());
                // Only an actual tier change produces a retiered copy with reason family_tier;
                // otherwise the existing entry object is kept.
                retiered.put(chosenKey, newTier != null && newTier != chosenEntry.tier()
                        ? chosenEntry.retier(newTier, "family_tier") : chosenEntry);
            });
            chosen.clear();
            chosen.putAll(retiered);
        }

        // Snapshot taken before the mining split, so the Random Blocks pools still receive entries
        // removed from the combat pools.
        Map<String, LootEntry> everything = new TreeMap<>(chosen);
        Map<String, LootEntry> miningOnly = new TreeMap<>();
        // The split runs only in registry mode while miningToolsInChests is false, its default.
        if (mode.equals("registry") && !bool(config, "miningToolsInChests", false)) {
            Iterator<Map.Entry<String, LootEntry>> iterator = chosen.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LootEntry> entry = iterator.next();
                // Dropped gear-line entries and combat-excluded items leave the
                // combat pools unless a tier override names them.
                boolean capped = familyDropped.contains(entry.getKey());
                // An entry leaves the combat pools if family retiering dropped it or FamilyRetier
                // flags its item, unless an override names its key or its item id.
                if ((capped || FamilyRetier.combatPoolExcluded(itemId(entry.getValue().template())))
                        && !overrides.containsKey(entry.getKey())
                        && !overrides.containsKey(itemId(entry.getValue().template()))) {
                    miningOnly.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }
            if (!miningOnly.isEmpty()) {
                warnings.add("Mining tools, ammunition and over-full gear lines kept out of combat chests: "
                        + miningOnly.size() + " entries (Random Blocks still uses them; "
                        + "bows still bring their arrows)");
            }
        }
        // An EnumMap iterates in Tier declaration order, which the report and the empty-tier check
        // follow.
        EnumMap<Tier, List<LootEntry>> pools = new EnumMap<>(Tier.class);
        for (Tier tier : Tier.values()) pools.put(tier, new ArrayList<>());
        Map<String, List<LootEntry>> byItem = new TreeMap<>();
        for (LootEntry entry : chosen.values()) {
            pools.get(entry.tier()).add(entry);
            byItem.computeIfAbsent(itemId(entry.template()), unused -> new ArrayList<>()).add(entry);
        }
        // Every tier must end with at least one entry; denies or the mining split that empty one
        // throw here and so trigger the curated fallback.
        for (Tier tier : Tier.values()) {
            if (pools.get(tier).isEmpty()) {
                throw new IllegalArgumentException("Configuration leaves " + tier + " empty; give an allowed item a tier override");
            }
            pools.put(tier, List.copyOf(pools.get(tier)));
        }
        // One included row per item id replaces any earlier row for it. A potion item with three
        // variants gives one row whose reason is the distinct sorted reasons joined by "; ", whose
        // score is the highest variant score, and which lists all three keys.
        byItem.forEach((itemName, itemEntries) -> audit.put(itemName, new Audit(itemName, true,
                itemEntries.stream().map(LootEntry::reason).distinct().sorted().collect(Collectors.joining("; ")),
                itemEntries.stream().mapToDouble(LootEntry::score).max().orElse(0), itemEntries.stream()
                .map(LootEntry::key).toList(), true)));
        Set<String> capped = familyDropped;
        // Mining-only rows are written only for items that have no entry left in the combat pools.
        miningOnly.forEach((entryKey, miningEntry) -> {
            // An item that reached the combat pools through another entry is
            // not exclusive to the random pool and must not be audited as such.
            String itemName = itemId(miningEntry.template());
            if (byItem.containsKey(itemName)) return;
            String why = capped.contains(entryKey)
                    ? "; gear_line_full_random_blocks_only"
                    : "; mining_tool_random_blocks_only";
            audit.put(itemName, new Audit(itemName, false,
                    miningEntry.reason() + why, miningEntry.score(), List.of(entryKey), true));
        });

        // Random Blocks: every combat entry plus the broad candidates the
        // combat pools do not already hold.
        Map<String, LootEntry> randomEntries = new TreeMap<>(everything);
        for (Map.Entry<String, LootEntry> candidate : broadCandidates.entrySet()) {
            // Broad candidates are keyed by item id and added only when that item has no combat
            // entry and no key among the combat entries. The audit row keeps the earlier combat
            // reason, or not_combat_loot if there was none.
            if (byItem.containsKey(candidate.getKey()) || randomEntries.containsKey(candidate.getKey())) continue;
            randomEntries.put(candidate.getKey(), candidate.getValue());
            Audit previous = audit.get(candidate.getKey());
            String combatReason = previous == null ? "not_combat_loot" : previous.reason();
            audit.put(candidate.getKey(), new Audit(candidate.getKey(), false,
                    combatReason + "; random_blocks_only: " + candidate.getValue().reason(),
                    candidate.getValue().score(), List.of(candidate.getKey()), true));
        }
        // Group random entries by tier, category and mod namespace.
        Map<Tier, Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>>> randomPools = new EnumMap<>(Tier.class);
        // Every tier gets an inner map even when nothing lands in it, so freeze and the picker can
        // look up any tier.
        for (Tier tier : Tier.values()) randomPools.put(tier, new EnumMap<>(CategoryTierPicker.Category.class));
        for (LootEntry entry : randomEntries.values()) {
            String item = itemId(entry.template());
            randomPools.get(entry.tier()).computeIfAbsent(category(entry), unused -> new TreeMap<>())
                    .computeIfAbsent(new ResourceLocation(item).m_135827_(), unused -> new ArrayList<>())
                    .add(entry);
        }
        // Ammunition companions for the projectile weapons in the random pool.
        Map<String, ItemStack> ammunition = new TreeMap<>();
        // The ammunition scan walks the whole registry, so it runs once, and only when a
        // projectile weapon is actually found.
        List<Item> ammoCandidates = null;
        Set<String> weapons = new TreeSet<>();
        // A set of item ids, so an item with several variant entries is checked once.
        for (LootEntry entry : randomEntries.values()) weapons.add(itemId(entry.template()));
        for (String weaponId : weapons) {
            Item weapon = ForgeRegistries.ITEMS.getValue(new ResourceLocation(weaponId));
            // Only ProjectileWeaponItem instances get a companion; items that merely look like
            // bows get a warning and no ammunition.
            if (weapon instanceof ProjectileWeaponItem projectileWeapon) {
                if (ammoCandidates == null) ammoCandidates = ammunitionCandidates();
                ItemStack companion = companionFor(projectileWeapon, ammoCandidates);
                if (companion.m_41619_()) {
                    warnings.add("No compatible non-firearm ammunition found for " + weaponId
                            + "; no companion granted");
                    continue;
                }
                ammunition.put(weaponId, companion);
            } else if (weapon != null && looksLikeBow(new ResourceLocation(weaponId), weapon)) {
                warnings.add("Bow-like item has no native ammunition contract; no arrow companion: "
                        + weaponId);
            }
        }
        // An override is reported as unmatched when its key is not a combat entry key, a combat
        // item id or a random entry key.
        for (String override : overrides.keySet()) {
            if (!chosen.containsKey(override) && !byItem.containsKey(override) && !randomEntries.containsKey(override)) {
                warnings.add("Tier override matched no eligible item/variant: " + override);
            }
        }
        // The returned maps are unmodifiable views, buildMillis truncates to whole milliseconds,
        // and the random pools are deep-frozen by freeze.
        return new Result(Collections.unmodifiableMap(pools), Collections.unmodifiableMap(audit),
                Set.copyOf(extraTables), false, List.copyOf(warnings), (System.nanoTime() - started) / 1_000_000L,
                mode, freeze(randomPools), Collections.unmodifiableMap(ammunition), familyNotes);
    }

    /** Ammunition companion for a non-firearm projectile weapon, or an empty stack. */
    public static ItemStack nativeArrowCompanion(Item item) {
        // Unregistered items and firearms get the empty stack. Each call rescans the registry
        // through ammunitionCandidates.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id == null || isFirearm(id, item)) return ItemStack.f_41583_;
        if (item instanceof ProjectileWeaponItem weapon) {
            return companionFor(weapon, ammunitionCandidates());
        }
        return ItemStack.f_41583_;
    }

    /**
     * Copies each level into a new map and each innermost list with List.copyOf, then wraps every
     * level as unmodifiable; the namespace maps stay TreeMaps, so group order is alphabetical.
     */
    private static Map<Tier, Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>>> freeze(
            Map<Tier, Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>>> source) {
        Map<Tier, Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>>> frozen =
                new EnumMap<>(Tier.class);
        source.forEach((tier, categories) -> {
            Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>> byCategory =
                    new EnumMap<>(CategoryTierPicker.Category.class);
            categories.forEach((category, groups) -> {
                Map<String, List<LootEntry>> byGroup = new TreeMap<>();
                groups.forEach((group, entries) -> byGroup.put(group, List.copyOf(entries)));
                byCategory.put(category, Collections.unmodifiableMap(byGroup));
            });
            frozen.put(tier, Collections.unmodifiableMap(byCategory));
        });
        return Collections.unmodifiableMap(frozen);
    }

    /** Random-pool entry for an item, or null when it does not qualify. */
    private static LootEntry broadCandidate(ResourceLocation id, Item item, ItemStack stack, Set<String> tags) {
        // Items needing an adapter, the book and potion items that vanillaVariants expands, and
        // those refused by broadExclusion are left out of the random pool.
        if (broadExclusion(id, item) != null || requiresAdapter(id, item)) return null;
        if (item == Items.f_42690_ || item instanceof PotionItem || item == Items.f_42738_) return null;
        // The first block-state check is the same one that exclusionReason reports as
        // machine_or_block_entity_needs_adapter.
        if (item instanceof BlockItem block && (block.m_40614_().m_49966_().m_155947_()
                || block.m_40614_().m_49966_().m_60795_())) return null;
        ItemStack template = stack.m_41777_();
        if (item == Items.f_42688_) template.m_41698_("Fireworks").m_128344_("Flight", (byte) 1);
        // The material bonus raises plain materials above their bare score; a netherite storage
        // block gets 22 + 40 = 62 on top of its score.
        double score = score(template, tags, 0) + materialBonus(id, tags);
        // Food is detected with the same m_41614_ test that category uses to return FOOD.
        String reason = item instanceof BlockItem ? "random_blocks_block"
                : template.m_41614_() ? "random_blocks_food" : "random_blocks_material";
        // Random entries always give exactly one item and use the item id as their key.
        return new LootEntry(id.toString(), template, 1, 1, LootScoring.tier(score), score, reason);
    }

    /** The hard exclusions, except that block items are allowed. */
    public static String broadExclusion(ResourceLocation id, Item item) {
        // Runs the hard rules first and returns their verdict unless it is the block-item reason.
        // In that case the remaining rules run again without the block check: a plain stone block
        // returns null and is allowed, while a block whose path contains a "debug" segment still
        // returns technical_item_name.
        String combat = hardExclusion(id, item);
        if (!"block_items_disabled_for_combat_loot".equals(combat)) return combat;
        if (item == Items.f_41852_ || TECHNICAL.contains(id.toString())
                || item instanceof GameMasterBlockItem) return "admin_or_technical_item";
        if (isFirearm(id, item)) return "guns_and_ammunition_disabled";
        if (item instanceof SpawnEggItem || id.m_135815_().endsWith("spawn_egg")) return "spawn_egg";
        if (TECHNICAL_NAME.matcher(id.m_135815_()).find()) return "technical_item_name";
        if (PERSISTENT_PROGRESSION.contains(id.toString()) || ModLootAdapters.requiresProgressionAdapter(id, item)) {
            return "persistent_player_progression_needs_adapter";
        }
        if (ModLootAdapters.requiresCompanionAdapter(item)) return "mana_companion_needs_adapter";
        return null;
    }

    /**
     * Each tag family counts once, by prefix. An iron ingot tagged forge:ingots/iron gets 8; a
     * diamond tagged forge:gems/diamond gets 14 + 14 = 28.
     */
    private static double materialBonus(ResourceLocation id, Set<String> tags) {
        double bonus = 0;
        if (tags.stream().anyMatch(tag -> tag.startsWith("forge:ingots"))) bonus += 8;
        if (tags.stream().anyMatch(tag -> tag.startsWith("forge:gems"))) bonus += 14;
        if (tags.stream().anyMatch(tag -> tag.startsWith("forge:storage_blocks"))) bonus += 22;
        String path = id.m_135815_();
        // The two path branches exclude each other, so a path containing both "dragon" and
        // "diamond" gets 40, not 54.
        if (path.contains("netherite") || path.contains("nether_star") || path.contains("dragon")) bonus += 40;
        else if (path.contains("diamond") || path.contains("emerald")) bonus += 14;
        return bonus;
    }

    /**
     * The checks run in order and the first match wins. An edible weapon is FOOD; a block item
     * with reason random_blocks_block is BUILDING before the MATERIAL test; a curated totem anchor
     * with reason curated_anchor falls through to UTILITY.
     */
    public static CategoryTierPicker.Category category(LootEntry entry) {
        ItemStack stack = entry.template();
        Item item = stack.m_41720_();
        if (stack.m_41614_()) return CategoryTierPicker.Category.FOOD;
        if (item instanceof ArmorItem || item instanceof TieredItem
                || item instanceof ProjectileWeaponItem || item instanceof ShieldItem
                || item instanceof TridentItem || item instanceof ElytraItem
                || entry.reason().contains("equipment") || entry.reason().contains("combat_attributes")
                || entry.reason().contains("throwing_weapon")) return CategoryTierPicker.Category.EQUIPMENT;
        if (item instanceof BlockItem) return CategoryTierPicker.Category.BUILDING;
        if (entry.reason().startsWith("random_blocks_")) return CategoryTierPicker.Category.MATERIAL;
        return CategoryTierPicker.Category.UTILITY;
    }

    /** Bow-like by name and by bow or crossbow use animation. */
    private static boolean looksLikeBow(ResourceLocation id, Item item) {
        // The name and the use animation must both match: "rainbow" fails the name test, and a
        // "_bow" item with another use animation also fails.
        String path = id.m_135815_();
        boolean named = path.equals("bow") || path.endsWith("_bow") || path.startsWith("bow_")
                || path.contains("longbow") || path.contains("crossbow") || path.contains("shortbow");
        return named && (item.m_6164_(new ItemStack(item)) == UseAnim.BOW
                || item.m_6164_(new ItemStack(item)) == UseAnim.CROSSBOW);
    }

    /** Vanilla arrows first, then other allowed arrow-like items that stack to a full companion. */
    private static List<Item> ammunitionCandidates() {
        // The first candidate is listed ahead of the rest, which follow in sorted id order. An
        // item counts as arrow-like by class or by tag, and hard-excluded ones such as firearm
        // ammunition are skipped.
        List<Item> candidates = new ArrayList<>();
        candidates.add(Items.f_42412_);
        ForgeRegistries.ITEMS.getKeys().stream().sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(key -> {
                    Item item = ForgeRegistries.ITEMS.getValue(key);
                    if (item == null || item == Items.f_42412_ || item == Items.f_42738_) return;
                    boolean arrowLike = item instanceof ArrowItem
                            || new ItemStack(item).m_204117_(ItemTags.f_13161_);
                    if (!arrowLike) return;
                    if (hardExclusion(key, item) != null) return;
                    // Items that cannot stack to COMPANION_ARROWS are dropped, so the five-item
                    // companion stack stays within their limit.
                    if (new ItemStack(item).m_41741_() < COMPANION_ARROWS) return;
                    candidates.add(item);
                });
        return candidates;
    }

    private static ItemStack companionFor(ProjectileWeaponItem weapon, List<Item> candidates) {
        // Tries the candidates in list order and returns the first one the weapon's predicate
        // accepts, so the first candidate wins whenever a weapon supports it; if none pass, the
        // result is the empty stack.
        java.util.function.Predicate<ItemStack> supported = weapon.m_6437_();
        for (Item candidate : candidates) {
            ItemStack stack = new ItemStack(candidate, COMPANION_ARROWS);
            try {
                if (supported.test(stack)) return stack;
            } catch (RuntimeException ignored) {
                // a mod predicate that chokes on foreign stacks is unsupported
            }
        }
        return ItemStack.f_41583_;
    }

    private static LootEntry applyOverride(LootEntry entry, String itemId, Map<String, Tier> overrides) {
        // An override on the entry key beats one on the item id: with the item id set to EPIC and
        // one variant key set to RARE, that variant becomes RARE and the other variants become
        // EPIC.
        Tier tier = overrides.getOrDefault(entry.key(), overrides.get(itemId));
        return tier == null ? entry : entry.withTier(tier);
    }

    /** Hard deny rules; null when the item is allowed. */
    public static String hardExclusion(ResourceLocation id, Item item) {
        if (item == Items.f_41852_ || TECHNICAL.contains(id.toString()) || item instanceof GameMasterBlockItem) {
            return "admin_or_technical_item";
        }
        if (id.m_135827_().equals("halloween_luckyblock")
                || id.m_135827_().equals("lucky_block_christmas_byctoilcha")) {
            return "unreviewed_lucky_mod_item";
        }
        if (item instanceof BlockItem) return "block_items_disabled_for_combat_loot";
        if (isFirearm(id, item)) return "guns_and_ammunition_disabled";
        if (item instanceof SpawnEggItem || id.m_135815_().endsWith("spawn_egg")) return "spawn_egg";
        if (TECHNICAL_NAME.matcher(id.m_135815_()).find()) return "technical_item_name";
        if (PERSISTENT_PROGRESSION.contains(id.toString()) || ModLootAdapters.requiresProgressionAdapter(id, item)) {
            return "persistent_player_progression_needs_adapter";
        }
        if (ModLootAdapters.requiresCompanionAdapter(item)) return "mana_companion_needs_adapter";
        return null;
    }

    /**
     * Matches on the namespace, on a path segment, on four fixed ids, and finally on the simple
     * name of every class from the item's class up to Object. The class-name test is a plain
     * substring test, so any class name containing "ammo" anywhere counts.
     */
    public static boolean isFirearm(ResourceLocation id, Item item) {
        if (id.m_135827_().equals("tacz") || FIREARM_NAME.matcher(id.m_135815_()).find()) return true;
        if (Set.of("cataclysm:the_annihilator", "cataclysm:the_immolator",
                "cataclysm:void_assault_shoulder_weapon", "cataclysm:wither_assault_shoulder_weapon").contains(id.toString())) {
            return true;
        }
        for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
            String name = type.getSimpleName().toLowerCase(Locale.ROOT);
            if (name.contains("gun") || name.contains("rifle") || name.contains("pistol")
                    || name.contains("bullet") || name.contains("ammo")) return true;
        }
        return false;
    }

    private static boolean requiresAdapter(ResourceLocation id, Item item) {
        // True for adapter namespaces, for item classes whose full name contains "palladium", for
        // the variant shells, and wherever ModLootAdapters asks for initialization.
        return ADAPTER_NAMESPACES.contains(id.m_135827_()) || item.getClass().getName().toLowerCase(Locale.ROOT).contains("palladium")
                || VARIANT_SHELLS.contains(id.toString()) || ModLootAdapters.requiresInitialization(id, item);
    }

    /** Reason an item qualifies for combat loot on its own, or null. */
    private static String automaticEligibility(ResourceLocation id, Item item, ItemStack stack,
                                               Set<String> tags, boolean building) {
        // Checks run in order and the first reason returned wins; items that need an adapter, and
        // the book and potion items handled by vanillaVariants, are never eligible on their own.
        if (requiresAdapter(id, item)) return null;
        if (item == Items.f_42690_ || item instanceof PotionItem || item == Items.f_42738_) return null;
        if (stack.m_41614_()) {
            // Food needs real nutrition, no harmful effect and a safe verdict.
            FoodProperties food = stack.getFoodProperties(null);
            // The value from m_38744_ must be at least 2, and any harmful effect rules the food
            // out before FoodSafety is asked.
            if (food == null || food.m_38744_() < 2) return null;
            if (food.m_38749_().stream().anyMatch(effect -> effect.getFirst().m_19544_().m_19483_()
                    == MobEffectCategory.HARMFUL)) return null;
            return FoodSafety.isSafeFood(id.toString(), item.getClass(), Item.class) ? "combat_food" : null;
        }
        if (item instanceof ArmorItem || item instanceof TieredItem || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem || item instanceof TridentItem || item instanceof ElytraItem) {
            return "equipment";
        }
        if (UTILITY.contains(id.toString()) || COMBAT_UTILITY.contains(id.toString())) return "combat_utility";
        // Curio and forge armor tags count as equipment, except for paths starting with
        // "cosmetic_" or containing "_trophy".
        if (!id.m_135815_().startsWith("cosmetic_") && !id.m_135815_().contains("_trophy")
                && tags.stream().anyMatch(tag -> tag.startsWith("curios:") || tag.startsWith("forge:armors"))) {
            return "equipment_tag";
        }
        // Any positive attack or armor value from attribute, taken from the best equipment slot,
        // makes an item combat gear.
        if (attribute(stack, Attributes.f_22281_) > 0 || attribute(stack, Attributes.f_22284_) > 0) {
            return "combat_attributes";
        }
        if (id.m_135827_().equals("spartanweaponry") && (id.m_135815_().endsWith("_boomerang")
                || id.m_135815_().endsWith("_javelin") || id.m_135815_().endsWith("_throwing_knife")
                || id.m_135815_().endsWith("_tomahawk"))) return "throwing_weapon";
        // Only drinkable Iron's Spellbooks items.
        if (id.m_135827_().equals("irons_spellbooks") && stack.m_41780_() == UseAnim.DRINK) {
            return "combat_elixir";
        }
        return null;
    }

    private static String exclusionReason(ResourceLocation id, Item item, boolean building) {
        // Called only after automaticEligibility returned null; it checks adapters first, then
        // unsafe food, shells, block entities and disabled building blocks, and falls back to a
        // generic craft-component reason.
        if (requiresAdapter(id, item)) return "requires_explicit_variant_adapter";
        String unsafeFood = new ItemStack(item).m_41614_()
                ? FoodSafety.unsafeReason(id.toString(), item.getClass(), Item.class) : null;
        if (unsafeFood != null) return unsafeFood;
        if (item instanceof PotionItem || item == Items.f_42690_ || item == Items.f_42738_) {
            return "empty_or_unusable_variant_shell";
        }
        if (item instanceof BlockItem block && block.m_40614_().m_49966_().m_155947_()) return "machine_or_block_entity_needs_adapter";
        if (item instanceof BlockItem && !building) return "building_blocks_disabled";
        return "craft_component_or_no_detected_gameplay_use";
    }

    /**
     * Gathers the stack's features for LootScoring.score. tagPower is 30 for a curios tag plus 5
     * for a forge tools or armors tag, so it ranges from 0 to 35.
     */
    private static double score(ItemStack stack, Set<String> tags, double effectPower) {
        double attack = attribute(stack, Attributes.f_22281_);
        double armor = attribute(stack, Attributes.f_22284_);
        double toughness = attribute(stack, Attributes.f_22285_);
        double health = attribute(stack, Attributes.f_22276_);
        FoodProperties food = stack.getFoodProperties(null);
        double tagPower = tags.stream().anyMatch(tag -> tag.startsWith("curios:")) ? 30 : 0;
        if (tags.stream().anyMatch(tag -> tag.startsWith("forge:tools") || tag.startsWith("forge:armors"))) tagPower += 5;
        return LootScoring.score(new LootScoring.Features(attack, armor, toughness, health, stack.m_41776_(),
                stack.m_41791_().ordinal(), food == null ? 0 : food.m_38744_(), effectPower, tagPower));
    }

    /**
     * Sums the matching modifiers in each slot and keeps the best slot total. Non-ADDITION
     * modifiers count ten times their amount, so +6 addition plus 0.1 of another operation gives 7
     * in that slot, which beats a slot totalling 3.
     */
    private static double attribute(ItemStack stack, net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        double best = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            double total = 0;
            for (AttributeModifier modifier : stack.m_41638_(slot).get(attribute)) {
                total += modifier.m_22217_() == AttributeModifier.Operation.ADDITION
                        ? modifier.m_22218_() : modifier.m_22218_() * 10;
            }
            best = Math.max(best, total);
        }
        return best;
    }

    /** Initialized enchanted book and potion variants. */
    private static List<LootEntry> vanillaVariants(ResourceLocation itemId, Item item) {
        List<LootEntry> entries = new ArrayList<>();
        if (item == Items.f_42690_) {
            ForgeRegistries.ENCHANTMENTS.getEntries().stream()
                    .sorted(Comparator.comparing(entry -> entry.getKey().m_135782_().toString()))
                    .forEach(entry -> {
                        Enchantment enchantment = entry.getValue();
                        // Enchantments that fail the flag checks or report a level below 1 are
                        // skipped, and the book level is capped at 10. Level 5 with m_6591_() true
                        // and m_44699_() ordinal 2 scores 30 + 60 + 30 + 10 = 130.
                        if (!enchantment.m_6592_() || enchantment.m_6589_() || enchantment.m_6586_() < 1) return;
                        int level = Math.min(10, enchantment.m_6586_());
                        ItemStack stack = EnchantedBookItem.m_41161_(new EnchantmentInstance(enchantment, level));
                        double score = 30 + level * 12 + (enchantment.m_6591_() ? 30 : 0)
                                + enchantment.m_44699_().ordinal() * 5;
                        entries.add(new LootEntry(itemId + "@" + entry.getKey().m_135782_(), stack, 1, 1,
                                LootScoring.tier(score), score, "initialized_enchanted_book"));
                    });
        } else if (item == Items.f_42589_ || item == Items.f_42736_ || item == Items.f_42739_
                || item == Items.f_42738_) {
            ForgeRegistries.POTIONS.getEntries().stream()
                    .sorted(Comparator.comparing(entry -> entry.getKey().m_135782_().toString()))
                    .forEach(entry -> {
                        List<MobEffectInstance> effects = entry.getValue().m_43488_();
                        if (effects.isEmpty()) return;
                        // Harmful effects exclude a variant only for Items.f_42589_; the other
                        // potion items keep harmful variants.
                        if (item == Items.f_42589_ && effects.stream().anyMatch(instance ->
                                instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)) return;
                        ItemStack stack = PotionUtils.m_43549_(new ItemStack(item), entry.getValue());
                        // Each effect adds 24 + 15 × (m_19564_() + 1) plus m_19557_() / 1200
                        // capped at 20: for 1 and 3600 that is 24 + 30 + 3 = 57, and these sums
                        // feed score as effectPower.
                        double power = effects.stream().mapToDouble(instance -> 24 + 15 * (instance.m_19564_() + 1)
                                + Math.min(20, instance.m_19557_() / 1200.0)).sum();
                        double score = score(stack, Set.of(), power);
                        // Variants of Items.f_42738_ may give up to 12; every other variant gives
                        // exactly 1.
                        int max = item == Items.f_42738_ ? 12 : 1;
                        entries.add(new LootEntry(itemId + "@" + entry.getKey().m_135782_(), stack, 1, max,
                                LootScoring.tier(score), score, "initialized_potion_variant"));
                    });
        }
        return entries;
    }

    /**
     * Each entry takes the tier of the array it sits in. A tier that is missing or empty throws,
     * and a key repeated anywhere across tiers throws.
     */
    private static Map<String, LootEntry> parseCurated(JsonObject root) {
        JsonObject groups = object(root, "pools");
        Map<String, LootEntry> entries = new TreeMap<>();
        for (Tier tier : Tier.values()) {
            JsonArray values = groups.has(tier.name()) ? groups.getAsJsonArray(tier.name()) : new JsonArray();
            if (values.isEmpty()) throw new IllegalArgumentException("Curated pool is empty: " + tier);
            for (JsonElement value : values) {
                LootEntry entry = parseEntry(value.getAsJsonObject(), tier, "curated_anchor", false);
                if (entries.put(entry.key(), entry) != null) {
                    throw new IllegalArgumentException("Duplicate curated key: " + entry.key());
                }
            }
        }
        return entries;
    }

    /**
     * Validates in order: the item is known and not hard-excluded, the NBT parses without reserved
     * keys, adapter and variant rules hold, and requiredNbt paths exist. Every failure is an
     * IllegalArgumentException, so a single bad entry rejects the whole configuration.
     */
    private static LootEntry parseEntry(JsonObject value, Tier tier, String reason, boolean adapter) {
        String name = string(value, "item", "");
        ResourceLocation id = ResourceLocation.m_135820_(name);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown configured item: " + name);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (hardExclusion(id, item) != null) throw new IllegalArgumentException("Forbidden configured item: " + name);
        ItemStack stack = new ItemStack(item);
        if (value.has("nbt")) {
            try {
                CompoundTag tag = TagParser.m_129359_(value.get("nbt").getAsString());
                // Only top-level keys are checked; the three reserved names are refused even when
                // their values are empty.
                for (String forbidden : List.of("SolleVan", "BlockEntityTag", "EntityTag")) {
                    if (tag.m_128441_(forbidden)) throw new IllegalArgumentException("Reserved/technical adapter NBT: " + forbidden);
                }
                stack.m_41751_(tag);
            } catch (CommandSyntaxException error) {
                throw new IllegalArgumentException("Invalid NBT for " + name);
            }
        }
        // Items that need an adapter must come from an adapter whose stack has m_41782_() true,
        // the value the report exports as initializedNbt.
        if (requiresAdapter(id, item) && (!adapter || !stack.m_41782_())) {
            throw new IllegalArgumentException("Item requires an explicit initialized adapter: " + name);
        }
        if ((item instanceof PotionItem || item == Items.f_42738_)
                && PotionUtils.m_43579_(stack).m_43488_().isEmpty()) {
            throw new IllegalArgumentException("Configured potion has no effects: " + name);
        }
        if (item == Items.f_42690_ && EnchantedBookItem.m_41163_(stack).isEmpty()) {
            throw new IllegalArgumentException("Configured enchanted book has no enchantment");
        }
        for (String required : strings(array(value, "requiredNbt"))) {
            if (!hasNbtPath(stack.m_41783_(), required)) {
                throw new IllegalArgumentException("Adapter missing required NBT: " + required);
            }
        }
        // Even with NBT present, an adapter for such an item must also name at least one
        // requiredNbt path to prove that the NBT is complete.
        if (adapter && requiresAdapter(id, item) && array(value, "requiredNbt").isEmpty()) {
            throw new IllegalArgumentException("Data-driven mod adapters must declare requiredNbt paths");
        }
        // "max" defaults to "min": an entry with only "min": 3 gives exactly 3, and one with
        // neither gives 1.
        int min = integer(value, "min", 1);
        int max = integer(value, "max", min);
        // The key defaults to the item string, so two entries for the same item without keys
        // collide as duplicates.
        String key = string(value, "key", name);
        if (key.isBlank()) throw new IllegalArgumentException("Empty adapter key");
        double score = score(stack, Set.of(), 0);
        return new LootEntry(key, stack, min, max, tier, score, reason);
    }

    /**
     * The path is split on dots; each segment before the last must pass m_128425_ with type 10 and
     * is then entered as a compound. "Display.Name" needs a Display compound holding Name, and
     * because split drops trailing empty strings, "a." checks key "a".
     */
    private static boolean hasNbtPath(CompoundTag root, String path) {
        if (root == null || path.isBlank()) return false;
        String[] parts = path.split("\\.");
        CompoundTag current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!current.m_128425_(parts[i], 10)) return false;
            current = current.m_128469_(parts[i]);
        }
        Tag value = current.m_128423_(parts[parts.length - 1]);
        // A string value must be non-blank; a value of any other tag type only has to be present.
        return value != null && (!(value instanceof StringTag) || !value.m_7916_().isBlank());
    }

    /**
     * Schema 1 with every tier filled, so parseCurated always accepts it; it serves both as the
     * registry-mode anchor set and as the fallback configuration.
     */
    public static JsonObject curatedDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        JsonObject pools = new JsonObject();
        add(pools, Tier.COMMON, "bread:3:6", "stone_sword", "arrow:8:16", "cooked_beef:3:6", "leather_chestplate", "snowball:4:8");
        add(pools, Tier.UNCOMMON, "iron_sword", "iron_pickaxe", "iron_helmet", "bow", "shield", "golden_carrot:3:6", "golden_apple:1:2");
        add(pools, Tier.RARE, "diamond_sword", "diamond_pickaxe", "diamond_chestplate", "ender_pearl:2:4", "crossbow");
        add(pools, Tier.EPIC, "netherite_sword", "netherite_chestplate", "trident", "netherite_leggings");
        add(pools, Tier.LEGENDARY, "totem_of_undying", "netherite_axe");
        add(pools, Tier.MYTHIC, "elytra", "enchanted_golden_apple");
        add(pools, Tier.CHAOS, "end_crystal:1:2");
        root.add("pools", pools);
        return root;
    }

    /**
     * Each definition is "path[:min[:max]]" in the minecraft namespace: "bread:3:6" gives min 3
     * and max 6, and "stone_sword" gives 1 to 1. A missing max becomes 1 here, not min.
     */
    private static void add(JsonObject pools, Tier tier, String... definitions) {
        JsonArray entries = new JsonArray();
        for (String definition : definitions) {
            String[] parts = definition.split(":");
            JsonObject entry = new JsonObject();
            entry.addProperty("item", "minecraft:" + parts[0]);
            entry.addProperty("min", parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            entry.addProperty("max", parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
            entries.add(entry);
        }
        pools.add(tier.name(), entries);
    }

    private static String itemId(ItemStack stack) {
        // requireNonNull turns an unregistered item into a NullPointerException, which the
        // per-item catch or buildOrFallback handles as a RuntimeException.
        return Objects.requireNonNull(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).toString();
    }

    private static JsonObject object(JsonObject root, String key) {
        // A missing key yields an empty object; a present value of another JSON type makes Gson
        // throw.
        return root.has(key) ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        // A missing key yields an empty array, so absent lists act as empty ones.
        return root.has(key) ? root.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject root, String key, String fallback) {
        return root.has(key) ? root.get(key).getAsString() : fallback;
    }

    /**
     * Strict: the string "true" or the number 1 is rejected rather than coerced.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        if (!root.has(key)) return fallback;
        if (!root.get(key).isJsonPrimitive() || !root.getAsJsonPrimitive(key).isBoolean()) {
            throw new IllegalArgumentException(key + " must be boolean");
        }
        return root.get(key).getAsBoolean();
    }

    private static int integer(JsonObject root, String key, int fallback) {
        if (!root.has(key)) return fallback;
        // intValueExact rejects fractions and values outside int: 2.0 gives 2, 2.5 throws
        // ArithmeticException, and a non-numeric string throws NumberFormatException, each
        // rethrown as IllegalArgumentException.
        try { return root.get(key).getAsBigDecimal().intValueExact(); }
        catch (ArithmeticException | NumberFormatException error) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
    }

    private static Set<String> strings(JsonArray array) {
        // A LinkedHashSet drops duplicates while keeping first-seen order; a blank value rejects
        // the whole list.
        Set<String> values = new LinkedHashSet<>();
        for (JsonElement entry : array) {
            String value = entry.getAsString();
            if (value.isBlank()) throw new IllegalArgumentException("Empty configuration list value");
            values.add(value);
        }
        return values;
    }

    /**
     * Every value must parse as a resource id, otherwise the configuration is rejected.
     */
    private static Set<String> ids(JsonArray array) {
        Set<String> values = strings(array);
        for (String value : values) {
            if (ResourceLocation.m_135820_(value) == null) {
                throw new IllegalArgumentException("Invalid resource ID: " + value);
            }
        }
        return values;
    }

    private static List<Pattern> patterns(JsonArray array) {
        List<Pattern> patterns = new ArrayList<>();
        for (String value : strings(array)) {
            if (!value.contains(":")) throw new IllegalArgumentException("denyItems entries require namespace:item or namespace:*");
            // A glob where '*' becomes ".*" and every other part is quoted. Split with -1 keeps
            // trailing empty parts, so "mod:*" becomes the quoted "mod:" plus ".*". Callers use
            // matches(), so "minecraft:*_sword" matches "minecraft:iron_sword" but not
            // "minecraft:iron_sword_x".
            patterns.add(Pattern.compile(Arrays.stream(value.split("\\*", -1))
                    .map(Pattern::quote).collect(Collectors.joining(".*"))));
        }
        return patterns;
    }

    /**
     * Reads the bundled "tables" array from the jar's resources and validates it with ids; a
     * missing resource or a read error becomes an IllegalStateException.
     */
    private static Set<String> bundledStructureTables() {
        try (InputStream input = LootPoolBuilder.class.getResourceAsStream(
                "/data/sollevan/loot_modifiers/structure-container-tables.json")) {
            if (input == null) throw new IllegalStateException("Missing bundled structure container audit");
            return ids(JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("tables"));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read bundled structure container audit", error);
        }
    }

    /**
     * included is true only for items with an entry in the combat pools; randomBlocks marks rows
     * whose item reaches the Random Blocks pools.
     */
    public record Audit(String item, boolean included, String reason, double score, List<String> variants, boolean randomBlocks) {}

    /**
     * pools holds only the combat tiers, while randomPools groups random entries by tier, category
     * and namespace; ammunition maps weapon ids to their companion stacks.
     */
    public record Result(Map<Tier, List<LootEntry>> pools, Map<String, Audit> audit,
                         Set<String> extraStructureLootTables, boolean fallback, List<String> warnings,
                         long buildMillis, String mode,
                         Map<Tier, Map<CategoryTierPicker.Category, Map<String, List<LootEntry>>>> randomPools,
                         Map<String, ItemStack> ammunition, List<String> familyNotes) {
        /**
         * Counts entries, not items, so a potion with several variants counts once per variant.
         */
        public int entryCount() { return pools.values().stream().mapToInt(List::size).sum(); }
        public int randomEntryCount() {
            return randomPools.values().stream().flatMap(categories -> categories.values().stream())
                    .flatMap(groups -> groups.values().stream()).mapToInt(List::size).sum();
        }
        /**
         * Replaces only the table set and the warnings and keeps every other field, including the
         * fallback flag.
         */
        public Result withTables(Set<String> tables, List<String> nextWarnings) {
            return new Result(pools, audit, tables, fallback, nextWarnings, buildMillis, mode,
                    randomPools, ammunition, familyNotes);
        }
        /**
         * Counts audit rows marked included, which is one per item id present in the combat pools.
         */
        public long includedItems() { return audit.values().stream().filter(Audit::included).count(); }

        public JsonObject report() {
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", 1);
            root.addProperty("mode", mode);
            root.addProperty("fallback", fallback);
            root.addProperty("registryItems", audit.size());
            root.addProperty("includedItemIds", includedItems());
            root.addProperty("initializedEntries", entryCount());
            // Everything audited but not included, including random-only and mining-only items.
            root.addProperty("excludedItemIds", audit.size() - includedItems());
            root.addProperty("buildMillis", buildMillis);
            JsonArray family = new JsonArray();
            familyNotes.forEach(family::add);
            root.add("familyTiering", family);
            JsonObject counts = new JsonObject();
            JsonArray variants = new JsonArray();
            for (Tier tier : Tier.values()) {
                counts.addProperty(tier.name(), pools.get(tier).size());
                // Per-entry trace: score, reason and whether NBT was initialized.
                for (LootEntry entry : pools.get(tier)) {
                    JsonObject value = new JsonObject();
                    value.addProperty("key", entry.key());
                    value.addProperty("item", itemId(entry.template()));
                    value.addProperty("tier", tier.name());
                    value.addProperty("score", entry.score());
                    value.addProperty("reason", entry.reason());
                    value.addProperty("min", entry.min());
                    value.addProperty("max", entry.max());
                    value.addProperty("initializedNbt", entry.template().m_41782_());
                    variants.add(value);
                }
            }
            root.add("tierEntries", counts);
            root.add("entries", variants);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Gson serializes each Audit and the other collections into the report through its
            // default reflection.
            root.add("registryAudit", gson.toJsonTree(audit.values()));
            root.add("warnings", gson.toJsonTree(warnings));
            root.add("extraStructureLootTables", gson.toJsonTree(extraStructureLootTables.stream().sorted().toList()));
            root.add("randomBlocks", randomBlocksReport());
            return root;
        }

        /** The Random Blocks section of the report, computed on demand. */
        public JsonObject randomBlocksReport() {
            JsonObject random = new JsonObject();
            random.addProperty("entries", randomEntryCount());
            random.addProperty("method",
                    "tier (65/20/9/4/1.5/0.45/0.05%) -> category weight -> mod namespace (sqrt of size) -> entry");
            CategoryTierPicker<LootEntry> picker = new CategoryTierPicker<>(randomPools, WeightProfile.RANDOM_BLOCK);
            JsonObject weights = new JsonObject();
            for (CategoryTierPicker.Category category : CategoryTierPicker.Category.values()) {
                weights.addProperty(category.name(), category.weight());
            }
            random.add("categoryWeights", weights);
            JsonObject shares = new JsonObject();
            picker.categoryShares().forEach((categoryKey, share) -> shares.addProperty(categoryKey.name(),
                    Math.round(share * 1_000_000) / 10000.0));
            random.add("categorySharePercent", shares);
            JsonObject tiers = new JsonObject();
            picker.entryCounts().forEach((tier, counts) -> {
                JsonObject value = new JsonObject();
                counts.forEach((categoryKey, count) -> value.addProperty(categoryKey.name(), count));
                tiers.add(tier.name(), value);
            });
            random.add("entriesByTierAndCategory", tiers);
            JsonObject ammo = new JsonObject();
            // Each companion is written as its count, "x ", and the item id, e.g. "5x" followed by
            // the arrow's id.
            ammunition.forEach((weapon, stack) -> ammo.addProperty(weapon, stack.m_41613_() + "x "
                    + ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
            random.add("bowCompanions", ammo);
            return random;
        }
    }
}
