/*
 * Gives a guide book to players on their first join, split across two events. The load handler
 * records a player in FRESH_LOADS together with the server's playerdata directory, but only when
 * no earlier player, stats or advancement file exists. The login handler takes that entry out,
 * runs the same checks again, then writes the book into slot 0, selects it and sets a persistent
 * marker, rolling all three back if any step throws. FRESH_LOADS is the only state the two
 * handlers share; it is synchronized, weak-keyed, and emptied on logout and server stop. A `/chaos
 * guidebook` command gives a replacement copy when the player carries none.
 */
package dev.sollevan.onboarding;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.RoundManager;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Delivers the free Guide Book once to genuine first-time joins. */
@Mod.EventBusSubscriber(modid = "sollevan", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WelcomeGuide {
    /**
     * Boolean key stored in the player's persisted compound; once it is true, received() returns
     * true, so protectedPlayer blocks any later first-join delivery.
     */
    public static final String WELCOME_MARKER = "SolleVanWelcomeReceived";
    /**
     * Written into each book by createBook; isGuide depends on it, so a written book without this
     * key never counts as the guide.
     */
    public static final String BOOK_MARKER = "SolleVanWelcomeGuide";

    /** Players whose load found no earlier save, kept until they log in. */
    private static final Map<ServerPlayer, Path> FRESH_LOADS = Collections.synchronizedMap(new WeakHashMap<>());

    private WelcomeGuide() {}

    /**
     * Runs at LOWEST priority, after other handlers of the load event; the entry it stores is only
     * a candidate, and login checks everything again before acting on it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void loaded(PlayerEvent.LoadFromFile e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp instanceof FakePlayer) return;
        // Events can be duplicated; never carry a stale proof from a delivery
        // whose login we have not yet observed.
        FRESH_LOADS.remove(sp);
        // The event's UUID string must equal this entity's UUID, so a load reported for a
        // different identity stores nothing.
        if (!e.getPlayerUUID().equals(sp.m_20148_().toString()) || protectedPlayer(sp)) return;
        // Only the server's own playerdata directory is trusted.
        Path eventDirectory = e.getPlayerDirectory().toPath().toAbsolutePath().normalize();
        // Both sides are made absolute and normalized first, so two spellings of the same path,
        // such as one with a "./" segment, compare equal.
        Path actualDirectory = sp.m_20194_().m_129843_(LevelResource.f_78176_)
                .toAbsolutePath().normalize();
        if (!eventDirectory.equals(actualDirectory) || !hasNoPriorSave(sp, eventDirectory)) return;
        // The proof is consumed only if this same session logs in.
        FRESH_LOADS.put(sp, actualDirectory);
    }

    /**
     * The only code that writes the marker and changes the inventory, and only for a player the
     * load handler recorded during this session.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // The entry is removed before any check, so it can be used once: if a check fails or the
        // login event repeats, nothing is delivered.
        Path trustedDirectory = FRESH_LOADS.remove(sp);
        // Re-read current state before mutating anything.
        if (trustedDirectory == null || sp.f_8906_ == null || protectedPlayer(sp)
                || !hasNoPriorSave(sp, trustedDirectory)) return;
        ItemStack book = createBook();
        Inventory inv = sp.m_150109_();
        // The saved inventory and selected slot are kept for the catch block, which writes them
        // back if any later step fails.
        ListTag originalInventory = inv.m_36026_(new ListTag());
        int originalSlot = inv.f_35977_;
        try {
            inv.m_6211_();
            inv.m_6836_(0, book);
            inv.f_35977_ = 0;
            // The marker is set inside the try, so a delivery that fails part-way never leaves the
            // player marked as having received the book.
            persisted(sp).m_128379_(WELCOME_MARKER, true);
            inv.m_6596_();
        } catch (RuntimeException failure) {
            inv.m_36035_(originalInventory);
            inv.f_35977_ = originalSlot;
            persisted(sp).m_128473_(WELCOME_MARKER);
            // Rethrown after the rollback, so the failure still reaches the event bus rather than
            // being hidden.
            throw failure;
        }
        sp.f_36095_.m_38946_();
        sp.m_213846_(Component.m_237113_(
                "Welcome to Crystal Chaos! Read your guide, press Right Shift, or use /chaosgui."));
    }

    /** Never treat a live round, retained state or pending recovery as a first join. */
    private static boolean protectedPlayer(ServerPlayer sp) {
        RoundManager rounds = SolleVanMod.rounds();
        // Order matters: the fake-player and null checks run before any RoundManager call, and a
        // missing manager or unready recovery storage counts as protected, so no marker is
        // written.
        return sp instanceof FakePlayer
                // Never write the marker while recovery storage is not ready.
                || rounds == null || !rounds.recoveryStorageReady()
                || received(sp) || rounds.hasRecovery(sp)
                || rounds.isParticipant(sp) || rounds.isRoundSpectator(sp) || rounds.isRespawning(sp)
                || RoundManager.isRoundDimension(sp.m_9236_().m_46472_());
    }

    /** True only when no saved player, stats or advancement file exists for this player. */
    private static boolean hasNoPriorSave(ServerPlayer sp, Path actualDirectory) {
        // Any single existing file means the player has played before; each check below can only
        // make the result false.
        MinecraftServer server = sp.m_20194_();
        // The singleplayer owner's data may already be stored in level.dat.
        if (server.m_7779_(sp.m_36316_()) && server.m_129910_().m_6614_() != null) {
            return false;
        }
        // actualDirectory is restricted to the server-owned playerdata directory by the caller.
        String uuid = sp.m_20148_().toString();
        Path root = server.m_129843_(LevelResource.f_78182_);
        // NOFOLLOW_LINKS makes a symbolic link count as existing even when its target is missing;
        // Files.notExists also returns false when existence cannot be determined, so an unreadable
        // path blocks delivery.
        return Files.notExists(actualDirectory.resolve(uuid + ".dat"), LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(actualDirectory.resolve(uuid + ".dat_old"), LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(root.resolve("stats").resolve(uuid + ".json"), LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(root.resolve("advancements").resolve(uuid + ".json"), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * True only once login has stored the marker; the rollback in login removes it again if
     * delivery fails.
     */
    public static boolean received(ServerPlayer sp) {
        return sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128471_(WELCOME_MARKER);
    }

    /**
     * Creates the persisted compound when the check fails, so a marker written through the
     * returned tag is stored in the player's data.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        if (!data.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Builds a new stack on each call with a title, generation 0, BOOK_MARKER and five pages; the
     * first page has a clickable part that runs /chaosgui.
     */
    public static ItemStack createBook() {
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", "Crystal Chaos Guide");
        tag.m_128359_("author", "pixelwright");
        tag.m_128405_("generation", 0);
        tag.m_128379_(BOOK_MARKER, true);
        ListTag pages = new ListTag();
        pages.add(page(Component.m_237113_("CRYSTAL CHAOS\n\n")
                .m_7220_(Component.m_237113_("OPEN DASHBOARD").m_130938_(s -> s
                        .m_131140_(ChatFormatting.DARK_BLUE)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/chaosgui"))))
                .m_130946_("\n\nRight Shift or /chaosgui\n\nCreated by pixelwright\nDiscord: @pixelwright")));
        pages.add(page(Component.m_237113_(
                "CHOOSE A MODE\n\nChests: loot structures.\n\nRandom Blocks: break anything for its mystery item; place what you get to find more.\n\nLucky Chaos: lucky blocks.")));
        pages.add(page(Component.m_237113_(
                "LOOT & BATTLE\n\nStart: diamond pickaxe. Bows bring 5 arrows. Looting deaths keep gear.\n\nBattle: Strength adds Slowness; the border shrinks. Die or leave: spectate.")));
        pages.add(page(Component.m_237113_(
                "WHILE YOU WAIT\n\n/lobby games: Crystal Run parkour and Crystal Smash.\n\nHost: dashboard edits teams, timers, world, arena and border.\n\nNew copy: /chaos guidebook")));
        pages.add(page(Component.m_237113_(
                "STRONGER BATTLES\n\n30 hearts. PvP hits: 200%.\n\nArmor, shields and totems work.\n\nHost: Rules > Battle damage (100-300%).")));
        tag.m_128365_("pages", pages);
        return book;
    }

    /**
     * Stores each page as serialized JSON text in a string tag, which keeps styling and click
     * events on the page.
     */
    private static StringTag page(Component component) {
        return StringTag.m_129297_(Component.Serializer.m_130703_(component));
    }

    /**
     * Needs both the matching item and the marker; the tag's presence is checked before it is
     * read.
     */
    public static boolean isGuide(ItemStack stack) {
        return stack.m_150930_(Items.f_42615_) && stack.m_41782_()
                && stack.m_41783_().m_128471_(BOOK_MARKER);
    }

    /**
     * Returns true without adding anything when any slot already holds a guide. For example, a
     * guide in slot 7 means no second copy. A negative index from the slot search means there is
     * no free slot, so it returns false.
     */
    public static boolean giveReplacement(ServerPlayer sp) {
        for (int i = 0; i < sp.m_150109_().m_6643_(); i++) {
            if (isGuide(sp.m_150109_().m_8020_(i))) return true;
        }
        int empty = sp.m_150109_().m_36062_();
        if (empty < 0) return false;
        sp.m_150109_().m_6836_(empty, createBook());
        sp.m_150109_().m_6596_();
        sp.f_36095_.m_38946_();
        return true;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // The command returns 1 when a book is given or already held, and 0 with an error message
        // when there is no room.
        e.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("guidebook").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    if (!giveReplacement(player)) {
                        c.getSource().m_81352_(Component.m_237113_(
                                "Make one empty inventory slot for your guide. Right Shift or /chaosgui also opens the dashboard."));
                        return 0;
                    }
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Your Crystal Chaos guide is in your inventory."), false);
                    return 1;
                })));
    }

    /** Removes abandoned proof without waiting for GC. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) FRESH_LOADS.remove(sp);
    }

    /**
     * Empties the map so no entry carries over to a later server instance.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) { FRESH_LOADS.clear(); }
}
