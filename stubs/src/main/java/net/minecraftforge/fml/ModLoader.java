// Stand-in for Forge's ModLoader (written for this project): loads the mod found beside META-INF/mods.toml on the class path
// as Forge 1.20.1 does, and reads its data pack (dimensions, global loot modifiers) into a server.
package net.minecraftforge.fml;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static Path root;
    private static List<String> files;

    private ModLoader() {}

    /** Constructs the @Mod class, registers the @Mod.EventBusSubscriber classes and fires the mod-bus loading events.
     *  Once per game: a later server in the same game (an integrated server opened again) keeps the loaded mod. */
    public static void load() throws IOException {
        if (files != null) return;
        URL toml = ModLoader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IOException("No META-INF/mods.toml on the class path");
        root = root(toml);
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).map(path -> root.relativize(path).toString().replace('\\', '/')).sorted().toList();
        }
        // Only the first modId is read, and its version only when the next line holds it (else
        // "0"); Forge parses the whole TOML.
        Matcher mod = Pattern.compile("(?m)^modId\\s*=\\s*\"([^\"]+)\"(?:\\s*\\n\\s*version\\s*=\\s*\"([^\"]+)\")?")
                .matcher(Files.readString(root.resolve("META-INF/mods.toml")));
        if (!mod.find()) throw new IOException("mods.toml names no mod");
        String modId = mod.group(1);
        ModList.get().add(modId, mod.group(2) == null ? "0" : mod.group(2), root);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Class<?> main = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String file : files) {
            // Classes under net/, com/, org/ or cpw/ are never scanned, so an @Mod class or
            // subscriber there is missed; Forge scans every class in the mod file.
            if (!file.endsWith(".class") || file.startsWith("net/") || file.startsWith("com/") || file.startsWith("org/")
                    || file.startsWith("cpw/") || file.endsWith("module-info.class")) continue;
            Class<?> type;
            try {
                type = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, ModLoader.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(modId)) main = type;
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(type);
        }
        if (main == null) throw new IOException("No @Mod(\"" + modId + "\") class");
        try {
            main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + main.getName(), e.getCause() == null ? e : e.getCause());
        }
        // The annotation's modid is not checked here; Forge registers a subscriber only when that
        // modid matches the loading mod and the side is listed.
        for (Class<?> subscriber : subscribers) {
            Mod.EventBusSubscriber info = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (!List.of(info.value()).contains(FMLEnvironment.dist)) continue;
            (info.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
        // Besides the registry events, only key mappings on a client are posted; Forge's loading
        // also fires setup events such as FMLCommonSetupEvent, which no listener receives here.
        RegisterEvent.postAll(modBus);
        if (FMLEnvironment.dist == Dist.CLIENT) modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        LOGGER.info("Loaded mod {} ({}) with {} event subscriber classes", modId, main.getName(), subscribers.size());
    }

    /** Gives the server the pack finders, the dimensions of data/NS/dimension/NAME.json and the global loot modifiers. */
    public static void loadDataPack(MinecraftServer server) throws IOException {
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.SERVER_DATA, server.m_129891_()::addPackFinder));
        server.m_129891_().m_10506_();
        Pattern dimension = Pattern.compile("data/([^/]+)/dimension/([^/]+)\\.json");
        for (String file : files) {
            Matcher match = dimension.matcher(file);
            if (!match.matches()) continue;
            JsonObject generator;
            try (InputStream in = Files.newInputStream(root.resolve(file))) {
                generator = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("generator");
            }
            boolean empty = generator.get("type").getAsString().equals("minecraft:flat")
                    && generator.getAsJsonObject("settings").getAsJsonArray("layers").isEmpty();
            server.addLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(match.group(1), match.group(2))))
                    .m_7726_().m_8481_().empty = empty;
        }
        LOGGER.info("Global loot modifiers: {}", LootModifierManager.load(ModLoader.class.getClassLoader()));
    }

    private static Path root(URL toml) throws IOException {
        try {
            if (toml.getProtocol().equals("jar")) {
                String jar = toml.toString().substring(0, toml.toString().indexOf("!/"));
                FileSystem system;
                try {
                    system = FileSystems.newFileSystem(new java.net.URI(jar), Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    system = FileSystems.getFileSystem(new java.net.URI(jar));
                }
                return system.getPath("/");
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new UncheckedIOException(new IOException(e));
        }
    }
}
