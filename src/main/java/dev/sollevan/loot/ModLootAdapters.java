/*
 * Builds a list of loot entries from the items of other installed mods, sorted by key. The code
 * looks up those mods' types and members by name at runtime through reflection or method handles.
 * build passes one factory per mod to buildOne, which runs it only when that mod is loaded.
 * buildOne merges each batch by key, so the first adapter to claim a key wins, and it turns any
 * failure into a warning instead of stopping the build. Public helpers classify items, prepare
 * Draconic stacks for each roll, and expose the flight item set that heroSuits fills as a side
 * effect.
 */
package dev.sollevan.loot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Holds only static members; heroSuits writes its one mutable field, flightItems, and
 * poweredFlightItems reads it.
 */
public final class ModLootAdapters {

    private ModLootAdapters() {}

    /**
     * build fills both lists as unmodifiable copies, with entries already sorted by key.
     */
    public record Result(List<LootEntry> entries, List<String> warnings) {}

    /**
     * Lets adapter methods throw checked exceptions; buildOne catches them and reports each one as
     * a warning.
     */
    @FunctionalInterface
    private interface Factory { List<LootEntry> build() throws Exception; }

    /**
     * The order of the buildOne calls matters, because a key claimed by an earlier adapter is
     * skipped later. For example, if heroSuits also produces
     * "arrzenhanced:soundwave_gauntlets@powered", the entry from soundwaveGauntlets has already
     * taken that key. The sollevan branch still goes through buildOne's own loaded check for the
     * mod id "sollevan".
     */
    public static Result build() {
        List<LootEntry> entries = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        if (ModList.get().isLoaded("moretotems"))
            buildOne("moretotems", ModLootAdapters::moreTotems, entries, warnings);
        else buildOne("sollevan", ModLootAdapters::chaosTotems, entries, warnings);
        buildOne("artifacts", ModLootAdapters::totems, entries, warnings);
        buildOne("irons_spellbooks", ModLootAdapters::spells, entries, warnings);
        buildOne("draconicevolution", ModLootAdapters::draconic, entries, warnings);
        buildOne("powerborne", ModLootAdapters::heroes, entries, warnings);
        buildOne("arrzenhanced", ModLootAdapters::soundwaveGauntlets, entries, warnings);
        buildOne("palladium", ModLootAdapters::heroSuits, entries, warnings);
        // Sorting makes the result order depend only on keys, not on adapter order or registry
        // iteration order.
        entries.sort(java.util.Comparator.comparing(LootEntry::key));
        // List.copyOf returns unmodifiable lists and rejects null elements.
        return new Result(List.copyOf(entries), List.copyOf(warnings));
    }

    /**
     * Builds a fresh stack from the registered item's m_7968_ and rejects it if m_41619_ is true
     * or its item differs. It also rejects the item unless its runtime class has exactly the
     * expected name, so a subclass or a renamed class fails. The thrown exception reaches buildOne
     * as an "unavailable" warning.
     */
    private static List<LootEntry> totems() {
        ItemStack registered = item("artifacts:chorus_totem");
        ItemStack stack = registered.m_41720_().m_7968_();
        if (stack.m_41619_() || stack.m_41720_() != registered.m_41720_()
                || !stack.m_41720_().getClass().getName().equals("artifacts.item.wearable.belt.ChorusTotemItem"))
            throw new IllegalStateException("Installed Chorus Totem no longer matches the audited native implementation");
        // Yields exactly one entry, with a fixed tier and a score of 190.
        return List.of(new LootEntry("artifacts:chorus_totem", stack, 1, 1,
                Tier.LEGENDARY, 190, "artifacts_native_consumable_chorus_totem"));
    }

    /**
     * Each row is a name fragment, a tier and a score. Ids missing from the registry are skipped
     * silently, so a partial install gives fewer entries, and none at all makes buildOne report
     * "no initialized variants".
     */
    private static List<LootEntry> moreTotems() {
        List<LootEntry> entries = new ArrayList<>();
        Object[][] totems = {
                {"explosive", Tier.EPIC, 160}, {"skeletal", Tier.EPIC, 165},
                {"teleporting", Tier.LEGENDARY, 180}, {"ghastly", Tier.LEGENDARY, 185},
                {"tentacled", Tier.LEGENDARY, 190}, {"stinging", Tier.MYTHIC, 205},
                {"rotting", Tier.MYTHIC, 210}
        };
        for (Object[] totem : totems) {
            // For example, "explosive" becomes "moretotems:explosive_totem_of_undying".
            String id = "moretotems:" + totem[0] + "_totem_of_undying";
            if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation(id))) continue;
            ItemStack stack = item(id).m_41720_().m_7968_();
            // A present totem that fails the m_41619_ check or has an m_41741_ value other than 1
            // throws, and that fails the whole batch, not just this row.
            if (stack.m_41619_() || stack.m_41741_() != 1)
                throw new IllegalStateException("Invalid single-use totem: " + id);
            // The casts depend on the table's column order; the boxed Integer unboxes to the
            // score.
            entries.add(new LootEntry(id, stack, 1, 1, (Tier) totem[1], (int) totem[2],
                    "moretotems_native_consumable_totem"));
        }
        return entries;
    }

    /**
     * names and tiers are parallel arrays indexed together. Unlike moreTotems, an unregistered id
     * throws from item() and fails the whole batch.
     */
    private static List<LootEntry> chaosTotems() {
        List<LootEntry> entries = new ArrayList<>();
        String[] names = {"ember_totem", "gale_totem", "guardian_totem"};
        Tier[] tiers = {Tier.EPIC, Tier.LEGENDARY, Tier.MYTHIC};
        for (int i = 0; i < names.length; i++) {
            String id = "sollevan:" + names[i];
            ItemStack stack = item(id).m_41720_().m_7968_();
            if (stack.m_41619_() || stack.m_41741_() != 1)
                throw new IllegalStateException("Invalid single-use totem: " + id);
            // The score rises by 50 per index: ember 150, gale 200, guardian 250.
            entries.add(new LootEntry(id, stack, 1, 1, tiers[i], 150 + i * 50,
                    "sollevan_native_consumable_totem"));
        }
        return entries;
    }

    /**
     * Returns with no warning when the mod is absent. It catches LinkageError as well, because a
     * class that is missing or mismatched in another mod can surface as NoClassDefFoundError
     * rather than as an Exception.
     */
    private static void buildOne(String mod, Factory factory, List<LootEntry> entries, List<String> warnings) {
        if (!ModList.get().isLoaded(mod)) return;
        try {
            List<LootEntry> batch = factory.build();
            // A loaded mod that yields nothing usable is reported as a failure instead of being
            // silently ignored.
            if (batch.isEmpty()) throw new IllegalStateException("loaded mod produced no initialized variants");
            Set<String> taken = new HashSet<>();
            // The set is seeded from every earlier entry, and the loop below also adds this
            // batch's own keys, so a key repeated within one batch is kept only once.
            for (LootEntry existing : entries) taken.add(existing.key());
            int skipped = 0;
            for (LootEntry candidate : batch) {
                // HashSet.add returns false for a key that is already present, which counts the
                // candidate as skipped.
                if (taken.add(candidate.key())) entries.add(candidate);
                else skipped++;
            }
            if (skipped > 0)
                warnings.add("Built-in " + mod + " adapter: " + skipped
                        + " entries skipped because an audited adapter already placed them");
        } catch (Exception | LinkageError error) {
            // Unwraps reflective and static-initializer wrappers so the warning names the real
            // cause. For example, an ExceptionInInitializerError caused by a NullPointerException
            // is reported as "NullPointerException: ...". A wrapper that has no cause is reported
            // as itself.
            Throwable cause = error;
            while ((cause instanceof InvocationTargetException || cause instanceof ExceptionInInitializerError)
                    && cause.getCause() != null) cause = cause.getCause();
            warnings.add("Built-in " + mod + " adapter unavailable: "
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    // ---- Generic initialization requirements declared by installed items ----
    public static boolean requiresInitialization(ResourceLocation id, Item item) {
        // Class names are compared as strings, so the check needs no compile-time dependency on
        // either mod. Irons items qualify either by the exact path "scroll" or by a SpellBook type
        // anywhere in their hierarchy.
        if (id.m_135827_().equals("draconicevolution")
                && isType(item.getClass(), "com.brandon3055.draconicevolution.items.equipment.IModularItem"))
            return true;
        return id.m_135827_().equals("irons_spellbooks")
                && (id.m_135815_().equals("scroll")
                || isType(item.getClass(), "io.redspace.ironsspellbooks.item.SpellBook"));
    }

    /**
     * Walks depth-first: the class itself, then each interface recursively, including
     * superinterfaces, then the superclass. A null argument, such as the superclass of Object or
     * of an interface, ends that branch.
     */
    private static boolean isType(Class<?> type, String name) {
        if (type == null) return false;
        if (type.getName().equals(name)) return true;
        for (Class<?> iface : type.getInterfaces()) if (isType(iface, name)) return true;
        return isType(type.getSuperclass(), name);
    }

    public static boolean requiresProgressionAdapter(ResourceLocation id, Item item) {
        // Three different rules apply here: a bindable type in any namespace, any non-block item
        // in the mahoutsukai namespace, or an Ars Nouveau Glyph or SpellBook subtype.
        if (isType(item.getClass(), "wayoftime.bloodmagic.common.item.IBindable")) return true;
        if (id.m_135827_().equals("mahoutsukai") && !(item instanceof net.minecraft.world.item.BlockItem)) return true;
        return isType(item.getClass(), "com.hollingsworth.arsnouveau.common.items.Glyph")
                || isType(item.getClass(), "com.hollingsworth.arsnouveau.common.items.SpellBook");
    }

    public static boolean requiresCompanionAdapter(Item item) {
        // Checks only the item's class hierarchy against three rod class names; the namespace
        // plays no part.
        return isType(item.getClass(), "vazkii.botania.common.item.rod.MoltenCoreRodItem")
                || isType(item.getClass(), "vazkii.botania.common.item.rod.TerraFirmaRodItem")
                || isType(item.getClass(), "vazkii.botania.common.item.rod.UnstableReservoirRodItem");
    }

    // ---- Iron's Spellbooks: use the mod's spell-container API for each enabled,
    // collectible spell, then persist and independently verify the stored container ----
    private static List<LootEntry> spells() throws Exception {
        // Any failure for a single spell propagates out of this method and drops the whole irons
        // batch.
        List<LootEntry> result = new ArrayList<>();
        Class<?> containerType = type("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
        Class<?> spellType = type("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
        // REGISTRY is a static field holding a Supplier, so get(null) reads it; calling get() on
        // it yields the Forge registry of spells.
        Supplier<?> registrySupplier = (Supplier<?>) type("io.redspace.ironsspellbooks.api.registry.SpellRegistry")
                .getField("REGISTRY").get(null);
        IForgeRegistry<?> registry = (IForgeRegistry<?>) registrySupplier.get();
        for (Object spell : registry.getValues()) {
            // A spell is used only if it is enabled, allows looting and does not require learning.
            if (!(boolean) virtualCall(spellType, spell, "isEnabled", boolean.class, new Class<?>[0])
                    || !(boolean) virtualCall(spellType, spell, "allowLooting", boolean.class, new Class<?>[0])
                    || (boolean) virtualCall(spellType, spell, "requiresLearning", boolean.class, new Class<?>[0])) continue;
            // Chooses the level: start from the maximum, capped at 5, and step down while the mana
            // cost exceeds 80 and the level is still above the minimum, which is at least 1. For
            // example, with minimum 1, maximum 7 and costs of 120, 95 and 70 at levels 5, 4 and 3,
            // the chosen level is 3.
            int minimum = Math.max(1, (int) virtualCall(spellType, spell, "getMinLevel", int.class, new Class<?>[0]));
            int level = Math.min(5, (int) virtualCall(spellType, spell, "getMaxLevel", int.class, new Class<?>[0]));
            while (level > minimum && (int) virtualCall(spellType, spell, "getManaCost", int.class, new Class<?>[]{int.class}, level) > 80) level--;
            // Skips the spell when its maximum is below its minimum, or when even the lowest
            // allowed level costs over 100. For example, minimum 2 and maximum 2 at cost 90 is
            // kept, because the loop never runs.
            if (level < minimum
                    || (int) virtualCall(spellType, spell, "getManaCost", int.class, new Class<?>[]{int.class}, level) > 100) continue;
            // Each spell gets a new book stack, so every entry carries its own container.
            ItemStack book = item("irons_spellbooks:iron_spell_book");
            Object container = staticCall(containerType.getName(), "getOrCreate", containerType,
                    new Class<?>[]{ItemStack.class}, book);
            boolean added = (boolean) virtualCall(containerType, container, "addSpell", boolean.class,
                    new Class<?>[]{spellType, int.class, boolean.class, ItemStack.class}, spell, level, false, book);
            if (!added) throw new IllegalStateException("Spell container rejected "
                    + virtualCall(spellType, spell, "getSpellId", String.class, new Class<?>[0]));
            // Reads the container back from the stack and requires exactly one active spell,
            // proving that addSpell's data is stored on the book.
            Object reread = staticCall(containerType.getName(), "get", containerType, new Class<?>[]{ItemStack.class}, book);
            if ((int) virtualCall(containerType, reread, "getActiveSpellCount", int.class, new Class<?>[0]) != 1)
                throw new IllegalStateException("Spell factory did not persist its spell");
            String id = virtualCall(spellType, spell, "getSpellResource", ResourceLocation.class, new Class<?>[0]).toString();
            // The rarity enum's ordinal drives both the tier and the score. For example, ordinal 3
            // gives an EPIC book with score 70 + 3 * 22 = 136.
            int rarity = ((Enum<?>) virtualCall(spellType, spell, "getRarity", type("io.redspace.ironsspellbooks.api.spells.SpellRarity"),
                    new Class<?>[]{int.class}, level)).ordinal();
            Tier tier = rarity >= 4 ? Tier.LEGENDARY : rarity >= 2 ? Tier.EPIC : Tier.RARE;
            result.add(new LootEntry(itemId(book) + "@" + id, book, 1, 1, tier, 70 + rarity * 22,
                    "irons_factory_learned_accessible_spellbook"));

            // createScrollContainer writes onto the scroll stack; its returned container is not
            // used here. The scroll is RARE from ordinal 3 upward, so ordinal 3 scores 35 + 45 =
            // 80.
            ItemStack scroll = item("irons_spellbooks:scroll");
            staticCall(containerType.getName(), "createScrollContainer", containerType,
                    new Class<?>[]{spellType, int.class, ItemStack.class}, spell, level, scroll);
            result.add(new LootEntry(itemId(scroll) + "@" + id, scroll, 1, 1,
                    rarity >= 3 ? Tier.RARE : Tier.UNCOMMON, 35 + rarity * 15,
                    "irons_factory_single_use_spell_scroll"));
        }
        return result;
    }

    // ---- Draconic Evolution: each registered modular item gets its matching
    // energy module inserted through the module-host API and must retain charge after a copy ----
    private static List<LootEntry> draconic() throws Exception {
        // Modular items are recognized by runtime instance checks against this interface, loaded
        // by name.
        Class<?> modular = type("com.brandon3055.draconicevolution.items.equipment.IModularItem");
        List<LootEntry> result = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (var registered : ForgeRegistries.ITEMS.getEntries()) {
            ResourceLocation id = registered.getKey().m_135782_();
            // Only items in the draconicevolution namespace that implement the modular interface
            // get an entry.
            if (!id.m_135827_().equals("draconicevolution") || !modular.isInstance(registered.getValue())) continue;
            String material = materialOf(id.m_135815_());
            // Paths without a known material prefix are recorded as skipped instead of failing the
            // batch.
            if (material == null) {
                skipped.add(id + " (unknown material)");
                continue;
            }
            // Each item has its own try block, so one bad item is skipped with its reason and the
            // others continue. Checked exceptions that are not reflective, such as a plain
            // Exception from staticCall, escape the loop and fail the batch.
            try {
                ItemStack stack = item(id.toString());
                installEnergyModule(stack, material);
                Object storage = draconicStorage(stack);
                // Reads the capacity after the module is installed; a capacity of zero or less
                // means the module added none.
                long max = ((Number) call(storage, "getMaxOPStored")).longValue();
                if (max <= 0) throw new IllegalStateException("no installed energy capacity");
                call(storage, "modifyEnergyStored", max);
                // Fills storage to its capacity, copies the stack with m_41777_, and requires the
                // copy to report the same charge, so a rolled copy stays charged.
                if (((Number) call(draconicStorage(stack.m_41777_()), "getOPStored")).longValue() != max)
                    throw new IllegalStateException("loses charged capability when copied");
                // chaotic gives CHAOS with score 300, draconic gives MYTHIC with 220, and wyvern
                // falls to LEGENDARY with 170.
                Tier tier = switch (material) {
                    case "chaotic" -> Tier.CHAOS; case "draconic" -> Tier.MYTHIC; default -> Tier.LEGENDARY;
                };
                result.add(new LootEntry(id + "@charged", stack, 1, 1, tier,
                        tier == Tier.CHAOS ? 300 : tier == Tier.MYTHIC ? 220 : 170,
                        "draconic_api_charged_modular_equipment"));
            } catch (RuntimeException | ReflectiveOperationException failure) {
                skipped.add(id + " (" + failure.getMessage() + ")");
            }
        }
        // Skipped items are only logged. If every item is skipped, the empty result makes buildOne
        // add a warning.
        if (!skipped.isEmpty())
            com.mojang.logging.LogUtils.getLogger().warn("Draconic modular equipment skipped: {}", skipped);
        return result;
    }

    /**
     * Prefixes are tested in list order, and each includes the underscore. For example,
     * "wyvern_sword" gives "wyvern", while "wyvernsword" gives null.
     */
    private static String materialOf(String path) {
        for (String material : List.of("chaotic", "draconic", "wyvern"))
            if (path.startsWith(material + "_")) return material;
        return null;
    }

    /**
     * Reads the OP_STORAGE capability from a static field and resolves it on this stack. A stack
     * without the capability throws IllegalStateException instead of returning null.
     */
    public static Object draconicStorage(ItemStack stack) throws Exception {
        Class<?> capabilities = type("com.brandon3055.draconicevolution.api.capability.DECapabilities");
        @SuppressWarnings("unchecked")
        Capability<Object> energy = (Capability<Object>) capabilities.getField("OP_STORAGE").get(null);
        return stack.getCapability(energy).resolve()
                .orElseThrow(() -> new IllegalStateException("Missing Draconic energy capability"));
    }

    /**
     * Leaves the stack unchanged when the item is unregistered, outside the draconicevolution
     * namespace, or not modular by requiresInitialization.
     */
    public static void prepareIndependentRoll(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("draconicevolution")
                || !requiresInitialization(id, stack.m_41720_())) return;
        try {
            // Give this stack's module host a new provider id so it is not shared with other rolls.
            Class<?> capabilities = type("com.brandon3055.draconicevolution.api.capability.DECapabilities");
            @SuppressWarnings("unchecked")
            Capability<Object> hosts = (Capability<Object>) capabilities.getField("MODULE_HOST_CAPABILITY").get(null);
            // orElseThrow with no supplier throws NoSuchElementException; the catch below wraps it
            // like every other failure, as an unchecked exception with the cause attached.
            Object host = stack.getCapability(hosts).resolve().orElseThrow();
            call(host, "regenProviderID");
        } catch (Exception error) {
            throw new IllegalStateException("Cannot give Draconic loot an independent provider identity", error);
        }
    }

    /**
     * Installs the energy module whose item id comes from the material, for example
     * "draconicevolution:item_wyvern_energy". The module must pass checkAddModule, and its entity
     * must fit the host grid at position 0,0 and be supported, before addModule runs. Each failure
     * throws, so draconic skips only that item.
     */
    private static void installEnergyModule(ItemStack stack, String material) throws Exception {
        Class<?> moduleType = type("com.brandon3055.draconicevolution.api.modules.Module");
        Class<?> hostType = type("com.brandon3055.draconicevolution.api.capability.ModuleHost");
        Class<?> entityType = type("com.brandon3055.draconicevolution.api.modules.lib.ModuleEntity");
        Class<?> contextType = type("com.brandon3055.draconicevolution.api.modules.lib.ModuleContext");
        Class<?> capabilities = type("com.brandon3055.draconicevolution.api.capability.DECapabilities");
        @SuppressWarnings("unchecked")
        Capability<Object> hosts = (Capability<Object>) capabilities.getField("MODULE_HOST_CAPABILITY").get(null);
        Object host = stack.getCapability(hosts).resolve().orElseThrow();
        Object module = staticCall("com.brandon3055.draconicevolution.api.modules.items.ModuleItem", "getModule", moduleType,
                new Class<?>[]{ItemStack.class}, item("draconicevolution:item_" + material + "_energy"));
        Object check = staticCall(hostType.getName(), "checkAddModule",
                type("com.brandon3055.draconicevolution.api.modules.lib.InstallResult"),
                new Class<?>[]{hostType, moduleType}, host, module);
        // resultType is read as a public field of the result's runtime class and compared through
        // toString, so only the value named YES is accepted.
        if (!check.getClass().getField("resultType").get(check).toString().equals("YES"))
            throw new IllegalStateException("Draconic energy module is incompatible with " + itemId(stack));
        Object entity = virtualCall(moduleType, module, "createEntity", entityType, new Class<?>[0]);
        virtualCall(entityType, entity, "setHost", void.class, new Class<?>[]{hostType}, host);
        virtualCall(entityType, entity, "setPos", void.class, new Class<?>[]{int.class, int.class}, 0, 0);
        int width = (int) virtualCall(hostType, host, "getGridWidth", int.class, new Class<?>[0]);
        int height = (int) virtualCall(hostType, host, "getGridHeight", int.class, new Class<?>[0]);
        if (!(boolean) virtualCall(entityType, entity, "isPosValid", boolean.class,
                new Class<?>[]{int.class, int.class}, width, height)
                || !(boolean) virtualCall(hostType, host, "isModuleSupported", boolean.class,
                new Class<?>[]{entityType}, entity))
            throw new IllegalStateException("Draconic module does not fit its supported grid");
        // The context is built for this stack with a null living entity and the main-hand slot,
        // since no entity holds the stack.
        Object context = type("com.brandon3055.draconicevolution.api.modules.lib.StackModuleContext")
                .getConstructor(ItemStack.class, net.minecraft.world.entity.LivingEntity.class, net.minecraft.world.entity.EquipmentSlot.class)
                .newInstance(stack, null, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        virtualCall(hostType, host, "addModule", void.class, new Class<?>[]{entityType, contextType}, entity, context);
    }

    // ---- Powerborne: the vibranium shield only counts when it has a registered Palladium power ----
    private static List<LootEntry> heroes() throws Exception {
        // The power manager is reached through its static getInstance. call picks getPowerForItem
        // by name and runtime argument types, here a slot string and the shield's item.
        ItemStack shield = item("powerborne:vibranium_shield");
        Object manager = staticCall("net.threetag.palladium.power.ItemPowerManager", "getInstance",
                type("net.threetag.palladium.power.ItemPowerManager"));
        List<?> powers = (List<?>) call(manager, "getPowerForItem", "mainhand", shield.m_41720_());
        // The shield yields an entry only when at least one power is bound to it in the "mainhand"
        // slot.
        if (powers.isEmpty()) throw new IllegalStateException("Vibranium shield has no loaded Palladium item powers");
        return List.of(new LootEntry(itemId(shield) + "@powered", shield, 1, 1, Tier.EPIC,
                130, "palladium_registered_vibranium_shield"));
    }

    /**
     * Only the "curios:bracelet" slot is queried. The gauntlets qualify only if one of their
     * powers has exactly the id "arrzenhanced:soundwave_gauntlets" and at least 5 abilities, so a
     * matching power with 4 abilities fails.
     */
    private static List<LootEntry> soundwaveGauntlets() throws Exception {
        ItemStack gauntlets = item("arrzenhanced:soundwave_gauntlets");
        Object manager = staticCall("net.threetag.palladium.power.ItemPowerManager", "getInstance",
                type("net.threetag.palladium.power.ItemPowerManager"));
        List<?> powers = (List<?>) call(manager, "getPowerForItem", "curios:bracelet", gauntlets.m_41720_());
        boolean found = false; Class<?> powerType = type("net.threetag.palladium.power.Power");
        for (Object power : powers) {
            ResourceLocation id = (ResourceLocation) virtualCall(powerType, power, "getId", ResourceLocation.class, new Class<?>[0]);
            List<?> abilities = (List<?>) virtualCall(powerType, power, "getAbilities", List.class, new Class<?>[0]);
            // The |= keeps any earlier match while the loop still reads every power.
            found |= id.toString().equals("arrzenhanced:soundwave_gauntlets") && abilities.size() >= 5;
        }
        if (!found) throw new IllegalStateException("Soundwave gauntlets have no complete registered power");
        return List.of(new LootEntry(itemId(gauntlets) + "@powered", gauntlets, 1, 1,
                Tier.LEGENDARY, 190, "palladium_registered_soundwave_gauntlets"));
    }

    // ---- Generic hero gear via the Palladium API: every non-block item in the hero
    // namespaces whose Palladium item powers carry enough abilities. ----
    private static final List<String> HERO_NAMESPACES = List.of("palladium", "arrzenhanced", "powerborne");
    /**
     * Each slot key is queried separately in heroSuits, so a power bound in two slots counts its
     * abilities twice.
     */
    private static final List<String> POWER_SLOTS = List.of(
            "head", "chest", "legs", "feet", "mainhand", "offhand",
            "curios:head", "curios:necklace", "curios:back", "curios:body",
            "curios:bracelet", "curios:hands", "curios:ring", "curios:belt",
            "curios:charm", "curios:cosmetic");

    // Minimum registered Palladium abilities for an item to count as hero gear.
    private static final int MIN_SUIT_ABILITIES = 2;

    // Items whose powers include flight, collected by heroSuits.
    private static volatile Set<String> flightItems = Set.of();
    /**
     * Holds an empty set until heroSuits succeeds. The volatile field is replaced as a whole by an
     * immutable copy, so readers see either the old set or the new one, never a partly built set.
     */
    public static Set<String> poweredFlightItems() { return flightItems; }

    /**
     * Keys are visited in sorted order, so the recorded first failure and the flight set do not
     * depend on registry iteration order.
     */
    private static List<LootEntry> heroSuits() throws Exception {
        Object manager = staticCall("net.threetag.palladium.power.ItemPowerManager", "getInstance",
                type("net.threetag.palladium.power.ItemPowerManager"));
        Class<?> powerType = type("net.threetag.palladium.power.Power");
        List<LootEntry> entries = new ArrayList<>();
        Set<String> flight = new java.util.TreeSet<>();
        Throwable lookupFailure = null;
        for (ResourceLocation id : new java.util.TreeSet<>(ForgeRegistries.ITEMS.getKeys())) {
            if (!HERO_NAMESPACES.contains(id.m_135827_())) continue;
            Item item = ForgeRegistries.ITEMS.getValue(id);
            // Items that are null, equal to f_41852_, or block items are left out before any power
            // lookup.
            if (item == null || item == net.minecraft.world.item.Items.f_41852_
                    || item instanceof net.minecraft.world.item.BlockItem) continue;
            try {
                // Sum the abilities of every power bound to the item in any slot.
                ItemStack stack = item.m_7968_();
                // Only stacks that pass the m_41619_ check and have an m_41741_ value of 1 are
                // considered.
                if (stack.m_41619_() || stack.m_41741_() != 1) continue;
                int abilities = 0; boolean flies = false;
                for (String slot : POWER_SLOTS) {
                    List<?> powers = (List<?>) call(manager, "getPowerForItem", slot, item);
                    // A null power list is treated the same as no powers for that slot.
                    if (powers == null) continue;
                    for (Object power : powers) {
                        List<?> registered = (List<?>) virtualCall(powerType, power, "getAbilities", List.class, new Class<?>[0]);
                        abilities += registered.size();
                        for (Object ability : registered) flies |= grantsFlight(ability);
                    }
                }
                // Flight is recorded before the ability threshold is checked, so flight items can
                // include gear that gets no entry.
                if (flies) flight.add(id.toString());
                if (abilities < MIN_SUIT_ABILITIES) continue;
                // LootScoring.tier derives the tier from the same score that is stored in the
                // entry.
                double score = suitScore(stack, abilities);
                entries.add(new LootEntry(id + "@powered", stack, 1, 1, LootScoring.tier(score), score,
                        "palladium_registered_suit"));
            } catch (Exception | LinkageError failure) {
                // Any failure here can only exclude one item; the rest proceed.
                if (lookupFailure == null) lookupFailure = failure;
            }
        }
        // Failures for single items stay silent unless no entry is produced at all. In that case
        // the first failure is named in the message and attached as the cause.
        if (entries.isEmpty()) throw new IllegalStateException("No Palladium item powers are registered for any hero gear"
                + (lookupFailure == null ? "" : "; first power lookup failure: " + lookupFailure), lookupFailure);
        // The flight set is published only after at least one entry exists; a failed run leaves
        // the previous set in place.
        flightItems = Set.copyOf(flight);
        return entries;
    }

    // True when the class name of the ability, or of the ability it wraps,
    // suggests flight.
    private static boolean grantsFlight(Object ability) {
        // Joins the lowercased class names of the ability and of whatever its public getAbility
        // returns. A missing method, or a null result whose getClass throws, leaves only the first
        // name.
        StringBuilder text = new StringBuilder(ability.getClass().getName().toLowerCase(Locale.ROOT));
        try {
            text.append(' ').append(call(ability, "getAbility").getClass().getName().toLowerCase(Locale.ROOT));
        } catch (Exception | LinkageError ignored) {
            // Not every ability exposes a hook; the class name above suffices.
        }
        String value = text.toString();
        // This is a plain substring test: "com.x.LevitationAbility" matches through "levitat", and
        // any name containing "fly" matches as well.
        return value.contains("flight") || value.contains("fly")
                || value.contains("levitat") || value.contains("hover");
    }

    /**
     * For each of the two attributes, keeps the largest m_22218_ value found across all equipment
     * slots. Abilities above 6 add nothing: 3 abilities with armour 8 and damage 0 give 30 + 54 +
     * 48 = 132.
     */
    private static double suitScore(ItemStack stack, int abilities) {
        double armour = 0, damage = 0;
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            for (var entry : stack.m_41638_(slot).entries()) {
                if (entry.getKey() == net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                    armour = Math.max(armour, entry.getValue().m_22218_());
                if (entry.getKey() == net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)
                    damage = Math.max(damage, entry.getValue().m_22218_());
            }
        }
        return 30 + Math.min(6, abilities) * 18 + armour * 6 + damage * 5;
    }

    /**
     * Each call returns a new stack. A malformed id makes the ResourceLocation constructor throw,
     * and an unregistered id or f_41852_ throws IllegalStateException.
     */
    private static ItemStack item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null || item == net.minecraft.world.item.Items.f_41852_)
            throw new IllegalStateException("Missing adapter item " + id);
        return new ItemStack(item);
    }
    private static String itemId(ItemStack stack) {
        // Throws NullPointerException when the stack's item has no registry key.
        return java.util.Objects.requireNonNull(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).toString();
    }
    /**
     * Class.forName also initializes the class, so a failing static initializer surfaces as
     * ExceptionInInitializerError, which buildOne unwraps.
     */
    private static Class<?> type(String name) throws ClassNotFoundException { return Class.forName(name); }
    private static Object staticCall(String owner, String name, Class<?> result) throws Exception {
        return staticCall(owner, name, result, new Class<?>[0]);
    }
    /**
     * publicLookup reaches only public members of public classes, with an exact signature built
     * from the result and parameter types. The target's own exceptions and errors pass through
     * unwrapped; only other Throwables are wrapped.
     */
    private static Object staticCall(String owner, String name, Class<?> result,
                                     Class<?>[] parameters, Object... args) throws Exception {
        try {
            return MethodHandles.publicLookup().findStatic(type(owner), name,
                    MethodType.methodType(result, parameters)).invokeWithArguments(args);
        } catch (Exception error) { throw error;
        } catch (Error error) { throw error;
        } catch (Throwable error) { throw new ReflectiveOperationException(owner + "." + name, error); }
    }
    /**
     * Resolves the method on the declared owner type, so interface methods work whatever the
     * runtime class is. bindTo throws ClassCastException when the target is not an instance of
     * owner.
     */
    private static Object virtualCall(Class<?> owner, Object target, String name, Class<?> result,
                                      Class<?>[] parameters, Object... args) throws Exception {
        try {
            return MethodHandles.publicLookup().findVirtual(owner, name,
                    MethodType.methodType(result, parameters)).bindTo(target).invokeWithArguments(args);
        } catch (Exception error) { throw error;
        } catch (Error error) { throw error;
        } catch (Throwable error) { throw new ReflectiveOperationException(owner.getName() + "." + name, error); }
    }
    /**
     * Picks a public method, inherited ones included, by name, argument count and runtime argument
     * types. int, long and boolean parameters accept their boxed values; other primitive
     * parameters never match a non-null argument. A null argument matches any parameter.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        outer:
        for (var method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                Class<?> parameter = params[i] == int.class ? Integer.class
                        : params[i] == long.class ? Long.class : params[i] == boolean.class ? Boolean.class : params[i];
                // When several overloads accept the arguments, the first one getMethods lists is
                // used, and that order is unspecified.
                if (args[i] != null && !parameter.isInstance(args[i])) continue outer;
            }
            // Method.invoke wraps the target's exceptions in InvocationTargetException, which
            // buildOne unwraps before reporting.
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
