// Stand-in for Minecraft's server Main (written for this project): a console host that plays what a Forge 1.20.1 server with
// one local client does. It loads the mod and its data pack, starts the server, ticks it 20 times a second and reads lines:
// a command (run as the console), join NAME, leave NAME, as NAME COMMAND, screen, click LABEL, press KEY, stop.
// What the mod sends a player is printed as "[to NAME] ...". Tests drive the same class through start(), run() and tick().
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

public class Main {
    public final MinecraftServer server;
    public final CommandSourceStack console;
    /** Every line the host printed, oldest first. */
    public final List<String> output = new ArrayList<>();
    private final boolean client;
    private final Map<ServerPlayer, Integer> shown = new HashMap<>();
    private int clientCommandsRun;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private boolean stopped;

    private Main(MinecraftServer server, boolean client) {
        this.server = server;
        this.client = client;
        CommandSource printer = new CommandSource() {
            @Override public void m_213846_(Component message) { print(message.getString()); }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return true; }
        };
        ServerLevel overworld = server.m_129783_();
        // The console stands at the origin here, whereas Minecraft's server command source stands
        // at the overworld's shared spawn position.
        console = new CommandSourceStack(printer, Vec3.f_82478_, overworld, 4, "Server", server, null);
    }

    public static void main(String[] args) throws Exception {
        Main host = start(Path.of(args.length > 0 ? args[0] : "run"), true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!host.stopped) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                host.run(line);
                continue;
            }
            host.tick();
            next += 50_000_000L;
        }
        System.exit(0);
    }

    /** Loads the mod and its data pack, creates the server in DIR/world (config in DIR/config) and starts it. */
    public static Main start(Path dir, boolean client) throws IOException {
        FMLPaths.setGameDir(dir);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        if (client) Minecraft.m_91087_();
        ModLoader.load();
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        ModLoader.loadDataPack(server);
        Main host = new Main(server, client);
        host.registerVanillaCommands(server.m_129892_().m_82094_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(host.clientCommands));
        if (client) Minecraft.m_91087_().m_91152_(new TitleScreen());
        host.print("Done! The server is ready; " + (client ? "the local client shows " + host.screenName() : "no client runs"));
        return host;
    }

    public void run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty()) return;
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> join(words[1]);
            case "leave" -> leave(player(words[1]));
            case "respawn" -> respawn(player(words[1]));
            case "as" -> {
                ServerPlayer player = player(words[1]);
                // The local player's typed command runs on the client first when the client knows it (Forge's client commands).
                if (player != null && player == NetworkRegistry.localPlayer()
                        && clientCommands.getRoot().getChild(words[2].split(" ")[0]) != null) {
                    try {
                        clientCommands.execute(words[2], player.m_20203_());
                    } catch (CommandSyntaxException error) {
                        print("[to " + words[1] + "] " + error.getMessage());
                    }
                } else if (player != null) server.m_129892_().m_230957_(player.m_20203_(), words[2]);
            }
            case "screen" -> printScreen();
            case "click" -> click(line.trim().substring(5).trim());
            case "press" -> press(words[1]);
            default -> server.m_129892_().m_230957_(console, line.trim());
        }
        flush();
    }

    public void tick() {
        List<ServerPlayer> players = List.copyOf(server.m_6846_().m_11314_());
        // Forge's server posts ServerTickEvent START, then each level's LevelTickEvent START and
        // END around that level's own tick, then ServerTickEvent END. Here every START event comes
        // before server.tick(), and ServerTickEvent END is posted before the LevelTickEvent ENDs.
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
            for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(phase, level));
            for (ServerPlayer player : players) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
            if (phase == TickEvent.Phase.START) server.tick();
        }
        if (client) {
            syncLocalPlayer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            useKey();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            if (local != null) {
                List<String> sent = local.f_108617_.sentCommands();
                for (; clientCommandsRun < sent.size(); clientCommandsRun++) {
                    ServerPlayer player = NetworkRegistry.localPlayer();
                    if (player != null) server.m_129892_().m_230957_(player.m_20203_(), sent.get(clientCommandsRun));
                }
            }
            // The client ticks its open screen.
            if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().f_91080_.m_86600_();
        }
        flush();
    }

    // What the server's slot and game-mode packets tell the local client: its player's inventory and game mode.
    private void syncLocalPlayer() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        ServerPlayer linked = NetworkRegistry.localPlayer();
        if (local == null || linked == null) return;
        for (int slot = 0; slot < linked.m_150109_().m_6643_(); slot++)
            local.m_150109_().m_6836_(slot, linked.m_150109_().m_8020_(slot).m_41777_());
        local.setGameMode(linked.f_8941_.m_9290_());
    }

    // The use key: Forge's input event first; unless it is cancelled, a non-spectator uses the held item on the server.
    private void useKey() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the main hand is tried here, and nothing is aimed at. Vanilla's use key aims at
        // blocks and entities first and then tries the off hand, and it uses the item after an
        // uncancelled RightClickItem. Here that event is posted alone.
        while (minecraft.f_91066_.f_92095_.m_90859_()) {
            if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) continue;
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(minecraft.f_91066_.f_92095_, InteractionHand.MAIN_HAND))) continue;
            ServerPlayer player = NetworkRegistry.localPlayer();
            if (player != null && !minecraft.f_91074_.m_5833_())
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        }
    }

    // press KEY: one press of the named key mapping (e.g. key.use), handled in the next client tick.
    private void press(String name) {
        if (!client) return;
        for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (key.m_90860_().equals(name)) {
                key.setClickCount(1);
                tick();
                print("Pressed " + name + "; the client shows " + screenName());
                return;
            }
        }
        print("No key mapping " + name);
    }

    public ServerPlayer join(String name) {
        if (player(name) != null) {
            print(name + " is already online");
            return null;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // A new player is placed at x 0.5, z 0.5 on top of the motion-blocking heightmap, whereas
        // vanilla places them near the world's shared spawn point.
        player.m_7678_(0.5, overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        server.m_6846_().addPlayer(player);
        if (client && NetworkRegistry.localPlayer() == null) {
            Connection connection = new Connection();
            NetworkRegistry.setLocalClient(player, connection);
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.f_91073_ = new ClientLevel(player.m_9236_().m_46472_());
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, new ClientPacketListener(connection), profile);
            clientCommandsRun = 0;
            minecraft.m_91152_(null);
        }
        // The join line is only printed to the console; vanilla also broadcasts it as a chat
        // message to every player.
        print(name + " joined the game");
        // Forge posts this while the player's save is read (there is none or one in playerdata), before the login.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player,
                server.m_129843_(LevelResource.f_78176_).toFile(), player.m_20148_().toString()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        flush();
        return player;
    }

    public void leave(ServerPlayer player) {
        if (player == null) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().removePlayer(player);
        if (player == NetworkRegistry.localPlayer()) {
            NetworkRegistry.setLocalClient(null, null);
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.f_91074_ = null;
            minecraft.f_91073_ = null;
            minecraft.m_91152_(new TitleScreen());
        }
        // As with joining, vanilla would also broadcast this line to the remaining players.
        print(player.m_36316_().getName() + " left the game");
    }

    /** What the death screen's Respawn button does: back at the respawn point (else the world spawn), healed and fed. */
    public void respawn(ServerPlayer player) {
        if (player == null || player.m_6084_()) return;
        ServerLevel level = server.m_129880_(player.m_8963_());
        BlockPos pos = player.m_8961_();
        if (level == null || pos == null) {
            level = server.m_129783_();
            pos = level.m_220360_();
        }
        // The same ServerPlayer is healed and moved here. Vanilla's respawn builds a new
        // ServerPlayer, and Forge posts PlayerEvent.Clone while copying the old player into it;
        // that event is not posted here.
        player.m_21219_();
        player.resetAttributes();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_8962_(), 0.0F);
        print(player.m_36316_().getName() + " respawned");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    public void stop() {
        if (stopped) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) leave(player);
        server.save();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        stopped = true;
        print("Stopped; the world is saved");
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** Delivers the network messages in flight, then prints what was sent to each player since the last flush. */
    public void flush() {
        SimpleChannel.deliverQueued();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Packet<?>> sent = player.f_8906_.f_9742_.sent;
            int from = shown.getOrDefault(player, 0);
            for (Packet<?> packet : sent.subList(Math.min(from, sent.size()), sent.size()))
                print("[to " + player.m_36316_().getName() + "] " + describe(packet));
            shown.put(player, sent.size());
        }
    }

    private static String describe(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) return (chat.overlay() ? "(action bar) " : "") + chat.content().getString();
        if (packet instanceof ClientboundSetTitleTextPacket title) return "(title) " + title.text().getString();
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) return "(subtitle) " + subtitle.text().getString();
        if (packet instanceof ClientboundOpenScreenPacket open) return "(menu) " + open.title().getString();
        return packet.toString();
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private String screenName() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen == null ? "no screen" : screen.getClass().getSimpleName() + " \"" + screen.m_142562_().getString() + "\"";
    }

    private void printScreen() {
        if (!client) return;
        print("Screen: " + screenName());
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;
        for (Renderable renderable : screen.f_169369_)
            if (renderable instanceof AbstractWidget widget && widget.f_93624_)
                print("  [" + widget.m_6035_().getString() + "]" + (widget.f_93623_ ? "" : " (inactive)"));
    }

    private void click(String label) {
        Screen screen = client ? Minecraft.m_91087_().f_91080_ : null;
        if (screen != null) {
            for (Renderable renderable : List.copyOf(screen.f_169369_)) {
                if (renderable instanceof AbstractWidget widget && widget.f_93624_ && widget.m_6035_().getString().equals(label)) {
                    screen.m_6375_(widget.m_252754_() + widget.f_93618_ / 2.0, widget.m_252907_() + widget.f_93619_ / 2.0, 0);
                    print("Clicked [" + label + "]; the client shows " + screenName());
                    return;
                }
            }
        }
        print("No widget [" + label + "] on " + (screen == null ? "no screen" : screenName()));
    }

    // Vanilla's op, kill, damage and give, so deaths, kills and items can be made from the console.
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("op").requires(source -> source.m_6761_(3))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_()).executes(context -> {
                    ServerPlayer target = EntityArgument.m_91474_(context, "target");
                    server.m_6846_().m_11253_(target.m_36316_());
                    context.getSource().m_288197_(() -> Component.m_237113_("Made " + target.m_36316_().getName() + " a server operator"), true);
                    return 1;
                })));
        // kill takes exactly one player here. Vanilla's kill takes any entities and, with no
        // argument, kills the source.
        dispatcher.register(Commands.m_82127_("kill").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_()).executes(context -> {
                    ServerPlayer target = EntityArgument.m_91474_(context, "target");
                    target.m_6469_(new DamageSource(new DamageType("genericKill", "minecraft:bypasses_armor",
                            "minecraft:bypasses_invulnerability"), null), Float.MAX_VALUE);
                    context.getSource().m_288197_(() -> Component.m_237113_("Killed " + target.m_36316_().getName()), true);
                    return 1;
                })));
        // damage takes a whole number and only an optional "by ATTACKER" here. Vanilla's takes a
        // decimal amount, an optional damage type, and "at" or "by ... from" forms.
        dispatcher.register(Commands.m_82127_("damage").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0)).executes(context -> damage(context.getSource(),
                                        EntityArgument.m_91474_(context, "target"), IntegerArgumentType.getInteger(context, "amount"), null))
                                .then(Commands.m_82127_("by").then(Commands.m_82129_("attacker", EntityArgument.m_91466_())
                                        .executes(context -> damage(context.getSource(), EntityArgument.m_91474_(context, "target"),
                                                IntegerArgumentType.getInteger(context, "amount"), EntityArgument.m_91474_(context, "attacker"))))))));
        // Reads a bare id only; vanilla's item argument also parses NBT in braces.
        ArgumentType<String> itemId = reader -> { // an item id such as minecraft:arrow, read up to the next space
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return reader.getString().substring(start, reader.getCursor());
        };
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("item", itemId).executes(context -> give(context.getSource(),
                                        EntityArgument.m_91474_(context, "target"), StringArgumentType.getString(context, "item"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 6400)).executes(context -> give(context.getSource(),
                                        EntityArgument.m_91474_(context, "target"), StringArgumentType.getString(context, "item"),
                                        IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int damage(CommandSourceStack source, LivingEntity target, float amount, Entity attacker) {
        boolean hurt = target.m_6469_(new DamageSource(new DamageType(attacker instanceof ServerPlayer ? "player" : "generic"), attacker), amount);
        source.m_288197_(() -> Component.m_237113_(hurt ? "Applied " + amount + " damage to " + target.m_7755_().getString()
                : target.m_7755_().getString() + " took no damage"), true);
        return hurt ? 1 : 0;
    }

    private static int give(CommandSourceStack source, ServerPlayer target, String id, int count) {
        ResourceLocation key = ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        if (item == null) {
            source.m_81352_(Component.m_237113_("Unknown item '" + id + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!target.m_150109_().m_36054_(stack)) target.m_36176_(stack, false);
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + key + "] to " + target.m_36316_().getName()), true);
        return 1;
    }
}
