/*
 * Saves, clears and restores a player's extra state from three optional mods: Curios accessories,
 * Palladium powers and Iron's Spells magic data. It reaches each mod only through reflection, and
 * only after ModList reports the mod id as loaded. Each public call builds a fresh Curios,
 * Palladium or IronSpells adapter that looks up the mod's classes and methods and the player's
 * live objects. Captured state goes into one compound tag with the keys "Version", "Curios",
 * "Palladium" and "IronSpells". validate and requireAvailable check such a tag; restore writes
 * back Curios and Palladium, and restoreAfterEffects writes back Iron's Spells on its own.
 * Reflective failures are rethrown through failure() as IllegalStateException.
 */
package dev.sollevan.round;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

/** Captures, clears and restores Curios, Palladium and Iron's Spells player state for rounds. */
public final class OptionalPlayerState {
    /**
     * Static-only holder; it is never instantiated.
     */
    private OptionalPlayerState() {
    }

    /** Checks that no spell is active and repairs invalid Curios stacks before a capture. */
    public static void prepareCapture(ServerPlayer player) {
        // requireIdle throws when a spell is casting or recasts are active, and then also runs the
        // Heartstop check, so a busy player stops the capture before Curios is touched.
        if (loaded("irons_spellbooks")) {
            ironSpells(player).requireIdle();
        }
        if (loaded("curios")) {
            // Move stacks out of invalid Curios slots.
            Curios curios = curios(player);
            invoke("Curios", curios.handleInvalidStacks, curios.inventory);
        }
    }

    /**
     * Builds a snapshot that has one section per loaded mod, so a server without a mod writes no
     * key for it; validate accepts any subset of the three sections. Version is always 1, the only
     * value validate allows. The IronSpells section runs requireIdle again, so capture can throw
     * after the other sections are built, and in that case nothing is returned.
     */
    public static CompoundTag capture(ServerPlayer player) {
        CompoundTag result = new CompoundTag();
        result.m_128405_("Version", 1);
        if (loaded("curios")) {
            // curios(player) resolves a new adapter on each call; nothing is cached between calls.
            result.m_128365_("Curios", curios(player).capture());
        }
        if (loaded("palladium")) {
            result.m_128365_("Palladium", palladium(player).capture());
        }
        if (loaded("irons_spellbooks")) {
            result.m_128365_("IronSpells", ironSpells(player).capture());
        }
        return result;
    }

    /** Captures Curios and Palladium state only, leaving out Iron's Spells data. */
    public static CompoundTag captureRespawnEquipment(ServerPlayer player) {
        CompoundTag result = new CompoundTag();
        result.m_128405_("Version", 1);
        if (loaded("curios")) {
            Curios curios = curios(player);
            // Invalid stacks are handled inline before writeTag, because this path has no separate
            // prepare step like prepareCapture.
            invoke("Curios", curios.handleInvalidStacks, curios.inventory);
            result.m_128365_("Curios", curios.capture());
        }
        if (loaded("palladium")) {
            result.m_128365_("Palladium", palladium(player).capture());
        }
        return result;
    }

    /**
     * Mirrors captureRespawnEquipment: Curios and Palladium are cleared and Iron's Spells state is
     * left as it is.
     */
    public static void clearRespawnEquipment(ServerPlayer player) {
        if (loaded("curios")) {
            curios(player).clear();
        }
        if (loaded("palladium")) {
            palladium(player).clear();
        }
    }

    /**
     * Empties every Curios slot, cosmetic slots included, and returns copies of the removed stacks.
     */
    public static List<ItemStack> takeRemainingDeathAccessories(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>();
        if (!loaded("curios")) {
            return result;
        }
        try {
            Curios curios = curios(player);
            // The Curios interfaces are found by name so this class has no compile-time link to
            // the mod.
            Class<?> handlerType = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> stacksType = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            // The map's values are the per-slot-type stacks handlers; the keys are not used.
            Map<?, ?> slots = (Map<?, ?>) handlerType.getMethod("getCurios")
                    .invoke(curios.inventory);
            for (Object value : slots.values()) {
                // Both the regular and the cosmetic handler of each slot type are walked, so
                // cosmetic items are taken too.
                for (String method : List.of("getStacks", "getCosmeticStacks")) {
                    IItemHandlerModifiable stacks = (IItemHandlerModifiable) stacksType.getMethod(method).invoke(value);
                    for (int index = 0; index < stacks.getSlots(); index++) {
                        ItemStack stack = stacks.getStackInSlot(index);
                        if (stack.m_41619_()) {
                            continue;
                        }
                        // The copy goes into the result before the slot is overwritten, so the
                        // returned stacks stay apart from the cleared slots.
                        result.add(stack.m_41777_());
                        stacks.setStackInSlot(index, ItemStack.f_41583_);
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException exception) {
            throw failure("Curios", exception);
        }
    }

    /**
     * Removes Curios items whose registry id is rejected and returns the removed ids.
     */
    public static List<String> removeAccessories(ServerPlayer player, Predicate<String> rejected) {
        // Walks the same regular and cosmetic handlers as takeRemainingDeathAccessories, but
        // decides per stack by its item registry id. For example, with rejected = id ->
        // id.startsWith("examplemod:"), a stack of "examplemod:ring" in a cosmetic slot is
        // overwritten and "examplemod:ring" is added to the list. The list has one entry per
        // removed stack, so the same id appears twice if it sat in two slots. The removed stacks
        // themselves are not returned.
        List<String> removed = new ArrayList<>();
        if (!loaded("curios")) {
            return removed;
        }
        try {
            Curios curios = curios(player);
            Class<?> handlerType = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> stacksType = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            Map<?, ?> slots = (Map<?, ?>) handlerType.getMethod("getCurios").invoke(curios.inventory);
            for (Object value : slots.values()) {
                for (String method : List.of("getStacks", "getCosmeticStacks")) {
                    IItemHandlerModifiable stacks = (IItemHandlerModifiable) stacksType.getMethod(method).invoke(value);
                    for (int index = 0; index < stacks.getSlots(); index++) {
                        ItemStack stack = stacks.getStackInSlot(index);
                        if (stack.m_41619_()) {
                            continue;
                        }
                        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        // An item with no registry key is never tested and stays in its slot.
                        if (id != null && rejected.test(id.toString())) {
                            stacks.setStackInSlot(index, ItemStack.f_41583_);
                            removed.add(id.toString());
                        }
                    }
                }
            }
            return removed;
        } catch (ReflectiveOperationException exception) {
            throw failure("Curios", exception);
        }
    }

    /**
     * Checks a snapshot's shape without touching any player, so requireAvailable can reject bad
     * data before restore changes anything.
     */
    public static void validate(CompoundTag state) {
        if (state.m_128451_("Version") != 1) {
            throw new IllegalArgumentException("Unknown optional-player-state version.");
        }
        // Any top-level key besides the four known ones fails, so a tag holding an unknown section
        // is refused as a whole.
        for (String key : state.m_128431_()) {
            if (!List.of("Version", "Curios", "Palladium", "IronSpells").contains(key)) {
                throw new IllegalArgumentException("Unknown player-state adapter: " + key);
            }
        }
        // The Curios section must hold its own nested "Curios" list; the cast on the next steps
        // relies on this check.
        if (state.m_128441_("Curios")
                && (!state.m_128425_("Curios", 10) || !state.m_128469_("Curios").m_128425_("Curios", 9))) {
            throw new IllegalArgumentException("Incomplete Curios recovery snapshot.");
        }
        if (state.m_128441_("Curios")) {
            ListTag slots = (ListTag) state.m_128469_("Curios").m_128423_("Curios");
            // An empty list passes whatever element type it reports; a non-empty one must match
            // the expected element type so the casts to CompoundTag below hold.
            if (!slots.isEmpty() && slots.m_7264_() != 10) {
                throw new IllegalArgumentException("Invalid Curios slot snapshot.");
            }
            for (Tag value : slots) {
                CompoundTag slot = (CompoundTag) value;
                // Each slot needs a non-empty Identifier and a StacksHandler entry; one bad slot
                // rejects the whole snapshot.
                if (!slot.m_128425_("Identifier", 8) || slot.m_128461_("Identifier").isEmpty()
                        || !slot.m_128425_("StacksHandler", 10)) {
                    throw new IllegalArgumentException("Incomplete Curios slot snapshot.");
                }
            }
        }
        if (state.m_128441_("Palladium")) {
            CompoundTag snapshot = state.m_128469_("Palladium");
            if (!snapshot.m_128425_("Ids", 9) || !snapshot.m_128425_("PowerData", 10)) {
                throw new IllegalArgumentException("Incomplete Palladium recovery snapshot.");
            }
            ListTag ids = (ListTag) snapshot.m_128423_("Ids");
            if (!ids.isEmpty() && ids.m_7264_() != 8) {
                throw new IllegalArgumentException("Invalid Palladium power IDs.");
            }
            for (Tag id : ids) {
                // The ResourceLocation is built only so that a malformed id throws here, before
                // Palladium.restore rebuilds the same ids.
                new ResourceLocation(id.m_7916_());
            }
        }
        if (state.m_128441_("IronSpells")) {
            CompoundTag snapshot = state.m_128469_("IronSpells");
            // Mana must also be finite, so a stored NaN or infinity is rejected even when the
            // entry itself is present.
            if (!snapshot.m_128425_("Mana", 5)
                    || !Float.isFinite(snapshot.m_128457_("Mana"))
                    || !snapshot.m_128425_("Cooldowns", 9)
                    || !snapshot.m_128425_("Heartstop", 5)
                    || !snapshot.m_128425_("Evasion", 3)) {
                throw new IllegalArgumentException("Incomplete Iron's Spells recovery snapshot.");
            }
            ListTag cooldowns = (ListTag) snapshot.m_128423_("Cooldowns");
            // Same empty-list rule as for Curios slots: only a non-empty cooldown list is checked
            // for its element type.
            if (!cooldowns.isEmpty() && cooldowns.m_7264_() != 10) {
                throw new IllegalArgumentException("Invalid Iron's Spells cooldown snapshot.");
            }
        }
    }

    /**
     * Iron's Spells is cleared first, and its clear starts with the Heartstop check, so a blocked
     * player throws before Curios or Palladium are changed.
     */
    public static void clear(ServerPlayer player) {
        if (loaded("irons_spellbooks")) {
            ironSpells(player).clear();
        }
        if (loaded("curios")) {
            curios(player).clear();
        }
        if (loaded("palladium")) {
            palladium(player).clear();
        }
    }

    /**
     * Runs validate, then requires each mod only for the sections the snapshot actually holds; a
     * tag without a Palladium key restores on a server without Palladium.
     */
    public static void requireAvailable(CompoundTag state) {
        validate(state);
        if (state.m_128441_("Curios") && !loaded("curios")) {
            throw new IllegalStateException("Reinstall the pinned Curios version to restore this player's accessories.");
        }
        if (state.m_128441_("Palladium") && !loaded("palladium")) {
            throw new IllegalStateException("Reinstall the pinned Palladium version to restore this player's powers.");
        }
        if (state.m_128441_("IronSpells") && !loaded("irons_spellbooks")) {
            throw new IllegalStateException("Reinstall the pinned Iron's Spells version to restore this player's magic state.");
        }
    }

    /**
     * Writes back Curios first and then Palladium. An IronSpells section is validated here but is
     * not written; that happens in restoreAfterEffects.
     */
    public static void restore(ServerPlayer player, CompoundTag state) {
        requireAvailable(state);
        if (state.m_128441_("Curios")) {
            curios(player).restore(state.m_128469_("Curios"));
        }
        if (state.m_128441_("Palladium")) {
            palladium(player).restore(state.m_128469_("Palladium"));
        }
    }

    /** Restores the Iron's Spells part of the state, kept apart from {@link #restore}. */
    public static void restoreAfterEffects(ServerPlayer player, CompoundTag state) {
        // No validation happens here, so this relies on the same state having passed restore or
        // requireAvailable first. If the section exists but the mod is absent, building the
        // adapter fails and is wrapped by ironSpells().
        if (state.m_128441_("IronSpells")) {
            ironSpells(player).restore(state.m_128469_("IronSpells"));
        }
    }

    /** Fails when Iron's Spells effects cannot be removed safely yet. */
    public static void prepareRestore(ServerPlayer player) {
        // Lets a caller run the Heartstop check before any restore step changes the player.
        if (loaded("irons_spellbooks")) {
            ironSpells(player).requireSafeEffectRemoval();
        }
    }

    /**
     * Every adapter call in the public methods is guarded by this check on the mod id.
     */
    private static boolean loaded(String id) {
        return ModList.get().isLoaded(id);
    }

    /**
     * Class or method lookups that fail while the adapter is built surface here as
     * IllegalStateException naming Curios.
     */
    private static Curios curios(ServerPlayer player) {
        try {
            return new Curios(player);
        } catch (ReflectiveOperationException exception) {
            throw failure("Curios", exception);
        }
    }

    private static Palladium palladium(ServerPlayer player) {
        try {
            return new Palladium(player);
        } catch (ReflectiveOperationException exception) {
            throw failure("Palladium", exception);
        }
    }

    private static IronSpells ironSpells(ServerPlayer player) {
        try {
            return new IronSpells(player);
        } catch (ReflectiveOperationException exception) {
            throw failure("Iron's Spells", exception);
        }
    }

    /**
     * An InvocationTargetException is unwrapped so the mod's own exception becomes the cause. For
     * example, if setMana throws IllegalArgumentException inside Iron's Spells, the cause is that
     * IllegalArgumentException and not the reflective wrapper. The message names the adapter and
     * says the original state stays in the recovery journal.
     */
    private static IllegalStateException failure(String adapter, Exception exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getCause()
                : exception;
        return new IllegalStateException(adapter
                + " round-state adapter failed; original state remains in the recovery journal.", cause);
    }

    /**
     * Static methods are called with a null owner. RuntimeException is caught as well, so argument
     * mismatches and exceptions thrown inside the mod leave through failure().
     */
    private static Object invoke(String adapter, Method method, Object owner, Object... arguments) {
        try {
            return method.invoke(owner, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw failure(adapter, exception);
        }
    }

    /**
     * Holds the player's Curios inventory and the method handles resolved for it; one instance
     * serves a single public call.
     */
    private static final class Curios {
        final ServerPlayer player;
        final Object inventory;
        final Object eventHandler;
        final Method writeTag;
        final Method readTag;
        final Method saveInventory;
        final Method reset;
        final Method tick;
        final Method handleInvalidStacks;

        Curios(ServerPlayer player) throws ReflectiveOperationException {
            this.player = player;
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> itemHandler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> eventHandler = Class.forName("top.theillusivec4.curios.common.event.CuriosEventHandler");
            // getCuriosInventory returns a LazyOptional; when it resolves empty, construction
            // throws instead of keeping a null inventory.
            LazyOptional<?> optional = (LazyOptional<?>) api.getMethod("getCuriosInventory", LivingEntity.class)
                    .invoke(null, player);
            this.inventory = optional.resolve()
                    .orElseThrow(() -> new IllegalStateException("Curios inventory is unavailable for this player."));
            this.writeTag = itemHandler.getMethod("writeTag");
            this.readTag = itemHandler.getMethod("readTag", Tag.class);
            this.saveInventory = itemHandler.getMethod("saveInventory", boolean.class);
            this.reset = itemHandler.getMethod("reset");
            this.handleInvalidStacks = itemHandler.getMethod("handleInvalidStacks");
            // A new CuriosEventHandler is created so its tick can be called directly with an event
            // built for this player.
            this.eventHandler = eventHandler.getConstructor().newInstance();
            this.tick = eventHandler.getMethod("tick", LivingEvent.LivingTickEvent.class);
        }

        CompoundTag capture() {
            Tag tag = (Tag) invoke("Curios", writeTag, inventory);
            // Only a compound holding a "Curios" entry of the expected type is accepted, which
            // matches what validate later requires of the section.
            if (tag instanceof CompoundTag compound && compound.m_128425_("Curios", 9)) {
                return compound.m_6426_();
            }
            throw new IllegalStateException("Curios returned an unknown inventory format.");
        }

        /**
         * Order matters: saveInventory runs with true, then one handler tick, then reset, so the
         * tick sees the inventory before it is reset.
         */
        void clear() {
            invoke("Curios", saveInventory, inventory, true);
            transitionTick();
            invoke("Curios", reset, inventory);
        }

        /**
         * After readTag, handleInvalidStacks moves stacks that no longer fit their slots, and the
         * tick then runs on the restored inventory.
         */
        void restore(CompoundTag state) {
            invoke("Curios", readTag, inventory, state.m_6426_());
            invoke("Curios", handleInvalidStacks, inventory);
            transitionTick();
        }

        void transitionTick() {
            invoke("Curios", tick, eventHandler, new LivingEvent.LivingTickEvent(player));
        }
    }

    /**
     * Holds the player's Palladium power handler and the static SuperpowerUtil methods that read
     * and write power ids.
     */
    private static final class Palladium {
        final ServerPlayer player;
        final Object handler;
        final Method getIds;
        final Method setIds;
        final Method toNbt;
        final Method fromNbt;
        final Method tick;

        Palladium(ServerPlayer player) throws ReflectiveOperationException {
            this.player = player;
            Class<?> superpowers = Class.forName("net.threetag.palladium.power.SuperpowerUtil");
            Class<?> extension = Class.forName("net.threetag.palladium.entity.PalladiumLivingEntityExtension");
            Class<?> powerHandler = Class.forName("net.threetag.palladium.power.IPowerHandler");
            // getIds and setIds are static and are later invoked with a null owner and the player
            // as their first argument.
            this.getIds = superpowers.getMethod("getSuperpowerIds", LivingEntity.class);
            this.setIds = superpowers.getMethod("setSuperpowerIds", LivingEntity.class, List.class);
            // The player object itself is invoked through the extension interface to obtain its
            // power handler.
            this.handler = extension.getMethod("palladium$getPowerHandler").invoke(player);
            this.toNbt = powerHandler.getMethod("toNBT");
            this.fromNbt = powerHandler.getMethod("fromNBT", CompoundTag.class);
            this.tick = powerHandler.getMethod("tick");
        }

        CompoundTag capture() {
            CompoundTag result = new CompoundTag();
            ListTag ids = new ListTag();
            // Each id is stored in its toString form, which Palladium.restore parses back into a
            // ResourceLocation.
            for (Object id : (Collection<?>) invoke("Palladium", getIds, null, player)) {
                ids.add(StringTag.m_129297_(id.toString()));
            }
            result.m_128365_("Ids", ids);
            result.m_128365_("PowerData", ((CompoundTag) invoke("Palladium", toNbt, handler)).m_6426_());
            return result;
        }

        /**
         * Empties the id list and ticks the handler before its power data is replaced with an
         * empty compound.
         */
        void clear() {
            invoke("Palladium", setIds, null, player, new ArrayList<>());
            invoke("Palladium", tick, handler);
            invoke("Palladium", fromNbt, handler, new CompoundTag());
        }

        /**
         * Power data is loaded before the ids are set, and the tick runs last, after both are in
         * place.
         */
        void restore(CompoundTag state) {
            invoke("Palladium", fromNbt, handler, state.m_128469_("PowerData").m_6426_());
            List<ResourceLocation> ids = new ArrayList<>();
            for (Tag id : state.m_128437_("Ids", 8)) {
                ids.add(new ResourceLocation(id.m_7916_()));
            }
            invoke("Palladium", setIds, null, player, ids);
            invoke("Palladium", tick, handler);
        }
    }

    /**
     * Holds the player's Iron's Spells magic data with its cooldowns, recasts and synced data,
     * plus the handles for cancelling casts and syncing mana.
     */
    private static final class IronSpells {
        final ServerPlayer player;
        final Object magic;
        final Object cooldowns;
        final Object recasts;
        final Object synced;
        final Object cancelReason;
        final Class<?> magicType;
        final Class<?> cooldownType;
        final Class<?> recastType;
        final Class<?> syncedType;
        final Method cancelCast;
        final Method removeRecasts;
        final Method syncPacket;
        final Constructor<?> manaPacket;
        final Attribute maxMana;

        IronSpells(ServerPlayer player) throws ReflectiveOperationException {
            this.player = player;
            this.magicType = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            this.cooldownType = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns");
            this.recastType = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts");
            this.syncedType = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData");
            this.magic = magicType.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, player);
            this.cooldowns = magicType.getMethod("getPlayerCooldowns").invoke(magic);
            this.recasts = magicType.getMethod("getPlayerRecasts").invoke(magic);
            this.synced = magicType.getMethod("getSyncedData").invoke(magic);
            Class<?> reasonType = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.RecastResult");
            // USER_CANCEL is passed as the reason whenever clear removes the active recasts.
            this.cancelReason = reasonType.getField("USER_CANCEL").get(null);
            this.removeRecasts = recastType.getMethod("removeAll", reasonType);
            this.cancelCast = Class.forName("io.redspace.ironsspellbooks.network.casting.CancelCastPacket")
                    .getMethod("cancelCast", ServerPlayer.class, boolean.class);
            this.manaPacket = Class.forName("io.redspace.ironsspellbooks.network.SyncManaPacket")
                    .getConstructor(magicType);
            this.syncPacket = Class.forName("io.redspace.ironsspellbooks.setup.Messages")
                    .getMethod("sendToPlayer", Object.class, ServerPlayer.class);
            // MAX_MANA is a Supplier field; calling get resolves the registered Attribute used
            // when clear refills mana.
            Supplier<?> attribute = (Supplier<?>) Class.forName("io.redspace.ironsspellbooks.api.registry.AttributeRegistry")
                    .getField("MAX_MANA").get(null);
            this.maxMana = (Attribute) attribute.get();
        }

        /**
         * Looks up the method by name and parameter types on every call, and wraps lookup failures
         * under the Iron's Spells label.
         */
        Object call(Class<?> type, Object owner, String name, Class<?>[] parameterTypes, Object... values) {
            try {
                return invoke("Iron's Spells", type.getMethod(name, parameterTypes), owner, values);
            } catch (ReflectiveOperationException exception) {
                throw failure("Iron's Spells", exception);
            }
        }

        /**
         * Also used for void methods such as resetCastingState; their null result is ignored.
         */
        Object get(Class<?> type, Object owner, String name) {
            return call(type, owner, name, new Class<?>[0]);
        }

        /**
         * Throws when either isCasting or hasRecastsActive returns true, then applies the
         * Heartstop check as well.
         */
        void requireIdle() {
            if ((Boolean) get(magicType, magic, "isCasting")
                    || (Boolean) get(recastType, recasts, "hasRecastsActive")) {
                throw new IllegalStateException(player.m_36316_().getName()
                        + " must finish or cancel their active spell before starting a round.");
            }
            requireSafeEffectRemoval();
        }

        void requireSafeEffectRemoval() {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("irons_spellbooks:heartstop"));
            // Blocks only while the effect is registered, the player check on it passes and
            // f_19797_ is at most 60; at 61 or more, or when the registry yields null, it never
            // throws.
            if (effect != null && player.m_21023_(effect) && player.f_19797_ <= 60) {
                throw new IllegalStateException("Wait a moment for Heartstop recovery after login; original state remains protected.");
            }
        }

        /**
         * requireIdle runs here too, so capture enforces the idle rule even without
         * prepareCapture.
         */
        CompoundTag capture() {
            requireIdle();
            CompoundTag state = new CompoundTag();
            state.m_128350_("Mana", (Float) get(magicType, magic, "getMana"));
            state.m_128365_("Cooldowns", ((ListTag) get(cooldownType, cooldowns, "saveNBTData")).m_6426_());
            state.m_128350_("Heartstop", (Float) get(syncedType, synced, "getHeartstopAccumulatedDamage"));
            state.m_128405_("Evasion", (Integer) get(syncedType, synced, "getEvasionHitsRemaining"));
            return state;
        }

        /**
         * The Heartstop check comes first so nothing is changed when it throws. Mana is then set
         * to the player's current max-mana attribute value, and sync sends the result to the
         * client.
         */
        void clear() {
            requireSafeEffectRemoval();
            call(syncedType, synced, "setHeartstopAccumulatedDamage", new Class<?>[] {float.class}, 0.0F);
            call(syncedType, synced, "setEvasionHitsRemaining", new Class<?>[] {int.class}, 0);
            invoke("Iron's Spells", cancelCast, null, player, false);
            invoke("Iron's Spells", removeRecasts, recasts, cancelReason);
            get(magicType, magic, "resetCastingState");
            get(magicType, magic, "resetAdditionalCastData");
            get(magicType, magic, "popMarkedPoison");
            get(cooldownType, cooldowns, "clearCooldowns");
            // The attribute lookup can return null; that case throws instead of setting mana.
            AttributeInstance attribute = player.m_21051_(maxMana);
            if (attribute == null) {
                throw new IllegalStateException("Iron's Spells maximum mana attribute is unavailable.");
            }
            call(magicType, magic, "setMana", new Class<?>[] {float.class}, (float) attribute.m_22115_());
            sync();
        }

        /**
         * Cooldowns are cleared before loading, so a cooldown missing from the snapshot does not
         * survive the restore.
         */
        void restore(CompoundTag state) {
            get(cooldownType, cooldowns, "clearCooldowns");
            call(cooldownType, cooldowns, "loadNBTData", new Class<?>[] {ListTag.class},
                    state.m_128437_("Cooldowns", 10).m_6426_());
            call(syncedType, synced, "setHeartstopAccumulatedDamage", new Class<?>[] {float.class},
                    state.m_128457_("Heartstop"));
            call(syncedType, synced, "setEvasionHitsRemaining", new Class<?>[] {int.class}, state.m_128451_("Evasion"));
            call(magicType, magic, "setMana", new Class<?>[] {float.class}, state.m_128457_("Mana"));
            // Mana is read back and compared exactly with Float.compare. For example, stored 150.0
            // read back as 100.0 throws before sync, and Float.compare also tells 0.0 and -0.0
            // apart.
            if (Float.compare((Float) get(magicType, magic, "getMana"), state.m_128457_("Mana")) != 0) {
                throw new IllegalStateException("Original mana restoration is waiting for equipment attributes; the recovery journal remains protected.");
            }
            sync();
        }

        /**
         * Sends the cooldowns and then a new SyncManaPacket built from the current magic data to
         * this player only.
         */
        void sync() {
            call(cooldownType, cooldowns, "syncToPlayer", new Class<?>[] {ServerPlayer.class}, player);
            try {
                invoke("Iron's Spells", syncPacket, null, manaPacket.newInstance(magic), player);
            } catch (ReflectiveOperationException exception) {
                throw failure("Iron's Spells", exception);
            }
        }
    }
}
