/*
 * Builds the Crystal Chaos reward pools once per server from config/sollevan/loot-pools.json,
 * falling back to curated defaults when that fails, and turns picks from them into tagged reward
 * stacks. The constructor runs loadPools first and then derives the structure, lucky-weapon and
 * Random Blocks pickers from the audited result. Every roll method ends in createReward, which
 * sets the count, writes the STACK_TAG compound, adds lore and reports the find to the round
 * manager. discover later reads that compound back and records the discovery in per-world saved
 * data. The static helpers read the same compound, so other code can recognise rewards without a
 * service instance.
 */
package dev.sollevan.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.sollevan.SolleVanMod;
import dev.sollevan.block.PhaseBlockMapping;
import dev.sollevan.guide.ItemExplainer;
import dev.sollevan.presentation.FindCelebration;
import dev.sollevan.round.BattleBans;
import dev.sollevan.round.RoundManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/** Loads, weights, creates and records every Crystal Chaos reward. */
public final class LootService {
    /**
     * Key of the compound inside the stack's NBT that holds tier, entry, source and the roll
     * identity. isChaosLoot, markSource, getSource and discover all read it back, so stacks
     * written under a different key would no longer be recognised.
     */
    public static final String STACK_TAG = "SolleVan";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty-printing Gson, used both for the default loot-pools.json and for loot-report.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    /**
     * Stored in the overworld's data storage under "sollevan_discoveries", loaded through
     * DiscoverySavedData::load or created fresh with its no-argument constructor.
     */
    private final DiscoverySavedData discoveries;
    private final WeightedTierPicker<LootEntry> structurePicker;
    /**
     * Null when LuckyWeaponPool finds no weapons in any tier that profile draws; rollLuckyWeapon
     * checks for this before drawing.
     */
    private final WeightedTierPicker<LootEntry> luckyWeaponPicker;
    private final CategoryTierPicker<LootEntry> randomBlockPicker;
    /**
     * The build result after loadPools has narrowed its extra structure tables to those the server
     * actually loaded.
     */
    private final LootPoolBuilder.Result audit;
    private final int configuredItems;
    /**
     * Highest entry score across all tier pools, passed to ItemExplainer as the yardstick; it
     * stays 0.0 when the pools are empty.
     */
    private final double referencePower;
    /**
     * Bans built from the powered-flight item list and handed to ItemExplainer with each
     * explanation.
     */
    private final BattleBans battleRules;
    /**
     * Maps a group key plus a prefixed block or mob id to an entry; see rollMapped.
     */
    private final PhaseBlockMapping<LootEntry> phaseMapping = new PhaseBlockMapping<>();
    private final FindCelebration celebration = new FindCelebration();

    public LootService(MinecraftServer server) {
        // audit must be assigned before the pickers below, because each of them is built from
        // audit.pools() or audit.randomPools().
        this.server = server; discoveries = server.m_129783_().m_8895_().m_164861_(DiscoverySavedData::load, DiscoverySavedData::new, "sollevan_discoveries"); audit = loadPools();
        structurePicker = new WeightedTierPicker<>(audit.pools(), WeightProfile.STRUCTURE);
        Map<Tier, List<LootEntry>> luckyWeapons = LuckyWeaponPool.build(audit.pools());
        // An empty weapon map leaves the picker null instead of building one that has nothing to
        // draw.
        luckyWeaponPicker = luckyWeapons.isEmpty() ? null : new WeightedTierPicker<>(luckyWeapons, WeightProfile.LUCKY_WEAPON);
        randomBlockPicker = new CategoryTierPicker<>(audit.randomPools(), WeightProfile.RANDOM_BLOCK);
        configuredItems = audit.entryCount();
        double strongest = 0.0;
        // Scans every entry of every tier, so scores of 2.5, 8.0 and 4.0 give a reference power of
        // 8.0.
        for (List<LootEntry> pool : audit.pools().values()) for (LootEntry entry : pool) strongest = Math.max(strongest, entry.score());
        referencePower = strongest; battleRules = new BattleBans().ban(ModLootAdapters.poweredFlightItems().toArray(new String[0]));
    }
    public double referencePower() { return referencePower; }

    public ItemStack roll(boolean randomBlocks) {
        RandomSource random = server.m_129783_().m_213780_();
        // Random Blocks draws use the category picker with four uniform doubles, and the result is
        // re-tiered to the drawn tier.
        if (randomBlocks) return createReward(pickRandomBlockEntry(), "random_block"); // category-weighted Random Blocks pool.
        // Two uniform doubles drive the weighted draw, and the entry is re-tiered to the drawn
        // tier, so the tag, lore and colour show the draw rather than the entry's own tier.
        WeightedTierPicker.Choice<LootEntry> choice = structurePicker.pick(random.m_188500_(), random.m_188500_()); return createReward(choice.value().withTier(choice.tier()), "structure");
    }

    /** Rerolls until the chest's rules accept an entry, then scans that tier's pool, and finally takes the last pick anyway. */
    public ItemStack rollForContainer(ContainerLootRules rules) {
        // last keeps the most recent pick for the fallback steps; with REROLLS at 0 or more the
        // loop runs at least once, so last is set afterwards.
        RandomSource random = server.m_129783_().m_213780_(); LootEntry last = null;
        // The bound is inclusive, so REROLLS = 3 gives four picks.
        for (int attempt = 0; attempt <= ContainerLootRules.REROLLS; attempt++) {
            WeightedTierPicker.Choice<LootEntry> choice = structurePicker.pick(random.m_188500_(), random.m_188500_());
            // The entry is re-tiered only when the drawn tier differs from its own.
            last = choice.value().tier() == choice.tier() ? choice.value() : choice.value().withTier(choice.tier());
            // Rules judge by entry key and registry item id, and the first accepted pick is
            // returned at once.
            if (rules.accept(last.key(), entryItemId(last))) return createReward(last, "structure");
        }
        // Looks up the pool of the last pick's tier after re-tiering; an absent tier gives an
        // empty list and skips the scan.
        List<LootEntry> pool = pools().getOrDefault(last.tier(), List.of());
        // Starts at a random index and wraps with modulo, so each entry is tested once; with size
        // 5 and start 3 the order is 3, 4, 0, 1, 2. Entries found here keep their own tier.
        if (!pool.isEmpty()) { int start = random.m_188503_(pool.size()); for (int i = 0; i < pool.size(); i++) { LootEntry candidate = pool.get((start + i) % pool.size()); if (rules.accept(candidate.key(), entryItemId(candidate))) return createReward(candidate, "structure"); } }
        // Only this last-resort path calls rules.take, telling the rules about a pick they
        // rejected before it is handed out anyway.
        rules.take(last.key(), entryItemId(last)); return createReward(last, "structure");
    }

    /** Reward from an already chosen tier for a Lucky Block. */
    public ItemStack rollFromTier(Tier tier) {
        // An absent or empty tier yields the empty stack instead of a draw.
        List<LootEntry> pool = pools().getOrDefault(tier, List.of()); if (pool.isEmpty()) return ItemStack.f_41583_;
        // A uniform pick within the tier, not weighted; the entry keeps its pool tier.
        LootEntry entry = pool.get(server.m_129783_().m_213780_().m_188503_(pool.size())); return createReward(entry, "lucky_block");
    }

    /** A random reward whose entry matches `predicate`, or empty when nothing qualifies. */
    public ItemStack rollMatching(Predicate<LootEntry> predicate) {
        List<LootEntry> candidates = new ArrayList<>();
        // Matches are gathered from every tier, so the draw below is uniform over all matching
        // entries whatever their tier.
        for (List<LootEntry> pool : pools().values()) for (LootEntry entry : pool) if (predicate.test(entry)) candidates.add(entry);
        if (candidates.isEmpty()) return ItemStack.f_41583_;
        LootEntry entry = candidates.get(server.m_129783_().m_213780_().m_188503_(candidates.size()));
        return createReward(entry, "lucky_block");
    }

    /** A weighted draw from the weapon subset of the pools, or empty when there is none. */
    public ItemStack rollLuckyWeapon() {
        // Unlike roll, the drawn tier is not applied to the entry, so the reward carries the
        // entry's own tier.
        if (luckyWeaponPicker == null) return ItemStack.f_41583_; RandomSource random = server.m_129783_().m_213780_(); WeightedTierPicker.Choice<LootEntry> choice = luckyWeaponPicker.pick(random.m_188500_(), random.m_188500_()); return createReward(choice.value(), "lucky_block");
    }

    /**
     * An unregistered item gives an empty string, so the rules always receive a non-null id.
     */
    private static String entryItemId(LootEntry entry) { ResourceLocation location = ForgeRegistries.ITEMS.getKey(entry.template().m_41720_()); return location == null ? "" : location.toString(); }

    /**
     * Four uniform doubles feed the category picker; re-tiering follows the same rule as
     * rollForContainer.
     */
    private LootEntry pickRandomBlockEntry() { RandomSource random = server.m_129783_().m_213780_(); CategoryTierPicker.Choice<LootEntry> choice = randomBlockPicker.pick(random.m_188500_(), random.m_188500_(), random.m_188500_(), random.m_188500_()); return choice.value().tier() == choice.tier() ? choice.value() : choice.value().withTier(choice.tier()); }

    /** Companion stacks (ammunition and placement blocks) for a reward. */
    public List<ItemStack> companions(ItemStack primary) { return companions(primary, true); }
    /** Companions, with placement blocks only when `placementAllowed` permits them. */
    public List<ItemStack> companions(ItemStack primary, boolean placementAllowed) {
        // Empty or unregistered primaries have no companions; the working list is copied to an
        // immutable one on return.
        if (primary.m_41619_()) return List.of(); ResourceLocation id = ForgeRegistries.ITEMS.getKey(primary.m_41720_()); if (id == null) return List.of(); List<ItemStack> result = new ArrayList<>();
        // Ammunition is keyed by the weapon's registry id, and the stored stack is copied so the
        // map's own stack is never handed out.
        ItemStack ammo = audit.ammunition().get(id.toString()); if (ammo != null && !ammo.m_41619_()) result.add(ammo.m_41777_());
        // CompanionRules chooses the block and its count from the id, the primary's count and
        // placementAllowed; a block is added only when it is named, the amount is positive and the
        // registry returns an item.
        String block = CompanionRules.placementCompanion(id.toString(), placementAllowed); int amount = CompanionRules.placementCompanionCount(id.toString(), primary.m_41613_(), placementAllowed); if (block != null && amount > 0) { Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(block)); if (item != null) result.add(new ItemStack(item, amount)); } return List.copyOf(result);
    }
    public List<ItemStack> withCompanions(ItemStack primary) { return withCompanions(primary, true); }
    /**
     * The primary always comes first, followed by its companions, in a mutable list.
     */
    public List<ItemStack> withCompanions(ItemStack primary, boolean placementAllowed) { List<ItemStack> all = new ArrayList<>(); all.add(primary); all.addAll(companions(primary, placementAllowed)); return all; }

    /**
     * The "block/" and "entity/" prefixes keep block and mob ids apart in the shared mapping, for
     * example "block/minecraft:stone".
     */
    public ItemStack rollBlock(String groupKey, ResourceLocation block) { return rollMapped(groupKey, "block/" + block, "random_block"); }
    public ItemStack rollMob(String groupKey, ResourceLocation mob) { return rollMapped(groupKey, "entity/" + mob, "random_mob"); }
    private ItemStack rollMapped(String groupKey, String id, String source) {
        // The third argument draws a fresh Random Blocks entry; the mapping decides when it is
        // used.
        LootEntry entry = phaseMapping.get(groupKey, id, ignored -> pickRandomBlockEntry());
        // Mapped rewards always have a count of 1, unlike the public createReward, which draws a
        // count within min..max.
        return createReward(entry, source, 1);
    }

    public ItemStack createReward(LootEntry entry, String source) {
        // The count is uniform over min..max inclusive: with min 2 and max 5, nextInt(4) gives
        // 0..3 and so a count of 2..5. This assumes max is at least min.
        RandomSource random = server.m_129783_().m_213780_(); int count = entry.min() + random.m_188503_(entry.max() - entry.min() + 1); return createReward(entry, source, count);
    }
    private ItemStack createReward(LootEntry entry, String source, int count) {
        // Adapter preparation and energy charging run on the stack before the count is set and
        // before any tag is written.
        ItemStack stack = entry.template(); ModLootAdapters.prepareIndependentRoll(stack); EnergyCharge.fill(stack); stack.m_41764_(count);
        CompoundTag crystal = stack.m_41698_(STACK_TAG);
        // Stackable items get a shared flag instead of a UUID, so identical rewards can still
        // merge. Unstackable ones get a fresh roll_id, which discover uses as their identity.
        if (stack.m_41741_() > 1) crystal.m_128379_("stackable_variant", true); else crystal.m_128362_("roll_id", UUID.randomUUID());
        // Stackable rewards always store "combat_loot" as their source, whatever was passed in;
        // the round manager below still gets the passed source.
        crystal.m_128359_("tier", entry.tier().name()); crystal.m_128359_("entry", entry.key()); crystal.m_128359_("source", stack.m_41741_() > 1 ? "combat_loot" : source);
        // Gets the existing lore list of string tags, or an empty one; each line is stored as a
        // JSON-serialized component.
        ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
        // The tier line uses the tier's colour with italics turned off.
        Component tierLine = Component.m_237113_("Crystal Chaos • " + entry.tier().name()).m_130938_(style -> style.m_131140_(color(entry.tier())).m_131155_(false));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(tierLine)));
        // Stackable rewards get the compact explanation.
        appendExplanation(lore, entry, stack.m_41741_() > 1);
        RoundManager rounds = SolleVanMod.rounds();
        // Skipped when no round manager is active or the item has no registry id.
        if (rounds != null) { ResourceLocation handedOver = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); if (handedOver != null) rounds.recordLootFound(handedOver.toString(), entry.tier().name(), source); }
        // The lore list is put back explicitly, so a list that was just created also ends up in
        // the display tag.
        stack.m_41698_("display").m_128365_("Lore", lore); return stack;
    }
    /** Adds the item explanation to the lore; compact lore keeps only the role and the warning. */
    private void appendExplanation(ListTag lore, LootEntry entry, boolean compact) {
        // Any RuntimeException while explaining is logged and swallowed, so the reward is still
        // created; any lines added before the failure remain.
        try {
            ItemExplainer.Explanation explanation = ItemExplainer.explain(entry.key(), entry.tier(), entry.score(), entry.reason(), referencePower, battleRules);
            // Compact mode keeps only the role and the warning and drops whichever is blank; full
            // mode uses every explanation line.
            String warning = explanation.warning(); List<String> lines = compact ? Stream.of(explanation.role(), warning).filter(text -> !text.isBlank()).toList() : explanation.lines();
            for (String line : lines) {
                // A line is drawn red whenever its text equals the warning text.
                boolean warningLine = line.equals(warning);
                Component component = Component.m_237113_(line).m_130938_(style -> style.m_131140_(warningLine ? ChatFormatting.RED : ChatFormatting.GRAY).m_131155_(false));
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(component)));
            }
        }
        catch (RuntimeException exception) { LogUtils.getLogger().warn("Could not explain {}", entry.key(), exception); }
    }

    /** Untagged placement blocks and arrows, as handed out next to a reward. */
    public static boolean isCompanionStack(ItemStack stack) {
        // Stacks with any NBT never count, which excludes tagged rewards.
        if (stack.m_41619_() || stack.m_41782_()) return false; ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // && binds tighter than ||, so an untagged item in the arrows tag qualifies even without a
        // registry id.
        return id != null && CompanionRules.isPlacementCompanion(id.toString()) || stack.m_204117_(ItemTags.f_13161_);
    }

    /** Overwrites the source of a non-stackable Crystal Chaos reward. */
    public static void markSource(ItemStack stack, String source) { if (stack.m_41782_() && stack.m_41783_().m_128425_(STACK_TAG, 10) && !stack.m_41783_().m_128469_(STACK_TAG).m_128471_("stackable_variant")) stack.m_41698_(STACK_TAG).m_128359_("source", source); }
    /**
     * Needs the compound and a string "tier", plus either a roll_id or the stackable flag with a
     * non-blank entry.
     */
    public static boolean isChaosLoot(ItemStack stack) { if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128425_(STACK_TAG, 10)) return false; CompoundTag tag = stack.m_41783_().m_128469_(STACK_TAG); return (tag.m_128403_("roll_id") || tag.m_128471_("stackable_variant") && !tag.m_128461_("entry").isBlank()) && tag.m_128425_("tier", 8); }
    /**
     * Returns an empty string for anything that is not Crystal Chaos loot.
     */
    public static String getSource(ItemStack stack) { return isChaosLoot(stack) ? stack.m_41783_().m_128469_(STACK_TAG).m_128461_("source") : ""; }

    public void discover(ServerPlayer player, ItemStack stack, String source) {
        // Only stacks carrying the compound tag are considered.
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128425_(STACK_TAG, 10)) return;
        CompoundTag crystal = stack.m_41783_().m_128469_(STACK_TAG); boolean stackable = crystal.m_128471_("stackable_variant");
        // Unstackable rewards count once: an already discovered flag or a missing roll_id stops
        // here. Stackable ones always continue.
        if (!stackable && (crystal.m_128471_("discovered") || !crystal.m_128403_("roll_id"))) return;
        // An unknown or blank tier name quietly ends the discovery.
        Tier tier; try { tier = Tier.valueOf(crystal.m_128461_("tier")); } catch (IllegalArgumentException ignored) { return; }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); if (itemId == null) return;
        // The source stored in the tag wins; the caller's source is used only when that is blank,
        // and "unknown" when both are missing.
        String discoverySource = crystal.m_128461_("source"); if (discoverySource.isBlank()) discoverySource = source == null ? "unknown" : source; String entryKey = crystal.m_128461_("entry");
        // Stackable rewards get an identity derived from the player's UUID and the entry key, so
        // repeat finds of one entry by one player share it.
        if (entryKey.isBlank()) entryKey = itemId.toString(); UUID rollId = stackable ? DiscoverySavedData.stackableIdentity(player.m_20148_(), entryKey) : crystal.m_128342_("roll_id");
        // record returns whether the discovery is new; the timestamp is an ISO-8601 instant
        // string.
        boolean added = discoveries.record(rollId, player.m_20148_(), player.m_36316_().getName(), entryKey, tier, discoverySource, Instant.now().toString());
        // The discovered flag is set even when record returns false, and the inventory is marked
        // changed after the edit.
        if (!stackable) { crystal.m_128379_("discovered", true); player.m_150109_().m_6596_(); }
        // Celebration, logging and the broadcast happen only for new discoveries.
        if (added) {
            celebration.acquired(player, tier); LOGGER.info("Crystal Chaos discovery: player={} uuid={} item={} tier={} source={}", player.m_36316_().getName(), player.m_20148_(), itemId, tier, discoverySource);
            if (tier == Tier.CHAOS) server.m_6846_().m_240416_(Component.m_237113_("☠ " + player.m_36316_().getName() + " FOUND A CHAOS ITEM ☠").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
        }
    }

    public Component collection(ServerPlayer player) {
        UUID uuid = player.m_20148_(); MutableComponent message = Component.m_237113_("Crystal Chaos collection: " + discoveries.uniqueItems(uuid) + " unique items • " + discoveries.total(uuid) + " discoveries\n").m_130940_(ChatFormatting.AQUA);
        message.m_7220_(Component.m_237113_("World discoveries: " + discoveries.globalUniqueItems() + " • Current pool: " + configuredItems + " item variants\n").m_130940_(ChatFormatting.GRAY));
        // Tiers appear in declaration order, each in its own colour, with " | " after every tier
        // except CHAOS.
        for (Tier tier : Tier.values()) message.m_7220_(Component.m_237113_(tier.name() + ": " + discoveries.tierTotal(uuid, tier) + (tier == Tier.CHAOS ? "" : " | ")).m_130940_(color(tier))); return message;
    }
    /** The pool build result, including its audit rows and warnings. */
    public LootPoolBuilder.Result audit() { return audit; }

    /** One operator-facing loot summary; the complete row audit remains a JSON file. */
    public Component lootReport() {
        // Shares are printed with one decimal in Locale.ROOT, so 0.125 becomes "12.5%".
        StringBuilder categories = new StringBuilder(); randomBlockPicker.categoryShares().forEach((category, share) -> { if (categories.length() > 0) categories.append(", "); categories.append(category.title()).append(' ').append(String.format(Locale.ROOT, "%.1f%%", share * 100.0)); });
        // The summary is red when the curated fallback is in use.
        return Component.m_237113_("Crystal Chaos loot: " + audit.includedItems() + "/" + audit.audit().size() + " registered item IDs; " + audit.entryCount() + " chest/combat variants; " + audit.buildMillis() + " ms build. Mode: " + audit.mode() + (audit.fallback() ? " (CONFIGURATION FALLBACK)" : "") + "\nRandom Blocks pool: " + audit.randomEntryCount() + " entries; " + categories + "\nBows/crossbows with 5-arrow companions: " + audit.ammunition().size() + "; End Crystals bring obsidian out of chests, not out of Random Blocks\nAudit: config/sollevan/loot-report.json; " + audit.warnings().size() + " warnings.").m_130940_(audit.fallback() ? ChatFormatting.RED : ChatFormatting.AQUA);
    }
    public Map<CategoryTierPicker.Category, Double> randomBlockCategoryShares() { return randomBlockPicker.categoryShares(); }
    public Map<Tier, List<LootEntry>> pools() { return audit.pools(); }

    /** Every item-family decision made while building the pools. */
    public List<String> familyNotes() { return audit.familyNotes(); }
    /**
     * Checks against the extra tables that loadPools kept as actually loaded.
     */
    public boolean isStructureLootTable(ResourceLocation table) { return StructureLootModifier.isStructureTable(table, audit.extraStructureLootTables()); }

    private LootPoolBuilder.Result loadPools() {
        // Both the pool config and the report live in config/sollevan.
        Path directory = FMLPaths.CONFIGDIR.get().resolve("sollevan"); Path file = directory.resolve("loot-pools.json"); LootPoolBuilder builder = new LootPoolBuilder(); LootPoolBuilder.Result result;
        // Any IO or parse failure, including a root that is not a JSON object, switches to the
        // curated defaults, marked as fallback with mode "curated-fallback" and one warning
        // holding the exception message.
        try {
            // The default file is written only when none exists; an existing file is never
            // overwritten.
            if (Files.notExists(file)) { Files.createDirectories(directory); Files.writeString(file, GSON.toJson(LootPoolBuilder.defaults()) + System.lineSeparator(), StandardCharsets.UTF_8); }
            result = builder.buildOrFallback(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException exception) { LootPoolBuilder.Result fallback = builder.build(LootPoolBuilder.curatedDefaults()); result = new LootPoolBuilder.Result(fallback.pools(), fallback.audit(), fallback.extraStructureLootTables(), true, List.of("Cannot read loot configuration: " + exception.getMessage()), fallback.buildMillis(), "curated-fallback", fallback.randomPools(), fallback.ammunition(), fallback.familyNotes()); }

        Set<String> active = new TreeSet<>(); List<String> missing = new ArrayList<>();
        // A table id the server resolves to the empty loot table counts as missing.
        for (String table : result.extraStructureLootTables()) if (server.m_278653_().m_278676_(new ResourceLocation(table)) == LootTable.f_79105_) missing.add(table); else active.add(table);
        // All missing tables go into one sorted warning, and the result is rebuilt with only the
        // active tables.
        List<String> warnings = new ArrayList<>(result.warnings()); if (!missing.isEmpty()) warnings.add("Optional/audited container tables not loaded and not active: " + missing.stream().sorted().collect(Collectors.joining(", "))); result = result.withTables(Set.copyOf(active), List.copyOf(warnings));
        // A failed report write is only logged; the result is still returned.
        try { Files.createDirectories(directory); Files.writeString(directory.resolve("loot-report.json"), GSON.toJson(result.report()) + System.lineSeparator(), StandardCharsets.UTF_8); } catch (IOException exception) { LOGGER.warn("Cannot write Crystal Chaos loot report: {}", exception.getMessage()); }
        LOGGER.info("Crystal Chaos loot pool: {} / {} registry IDs, {} combat variants, {} Random Blocks entries, {} ms, mode={}", result.includedItems(), result.audit().size(), result.entryCount(), result.randomEntryCount(), result.buildMillis(), result.mode()); for (String warning : result.warnings()) LOGGER.warn("Crystal Chaos loot: {}", warning); return result;
    }

    /**
     * The switch expression has no default, so adding a Tier constant without a case here stops
     * compilation.
     */
    private static ChatFormatting color(Tier tier) { return switch (tier) { case COMMON -> ChatFormatting.WHITE; case UNCOMMON -> ChatFormatting.GREEN; case RARE -> ChatFormatting.BLUE; case EPIC -> ChatFormatting.DARK_PURPLE; case LEGENDARY -> ChatFormatting.GOLD; case MYTHIC -> ChatFormatting.RED; case CHAOS -> ChatFormatting.LIGHT_PURPLE; }; }
}
