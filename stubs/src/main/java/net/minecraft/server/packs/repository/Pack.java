// Stand-in for Minecraft's Pack (written for this project).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    public record Info(Component description, int format) { }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String id); // open
    }

    public enum Position { TOP, BOTTOM }

    private final String id;
    private final Component title;
    private final boolean required, fixedPosition;
    private final ResourcesSupplier resources;
    private final Info info;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, Info info, PackType type,
            Position position, boolean fixedPosition, PackSource source) {
        this.id = id; this.title = title; this.required = required; this.resources = resources; this.info = info;
        this.type = type; this.position = position; this.fixedPosition = fixedPosition; this.source = source;
    }

    // readPackInfo: the "pack" section of pack.mcmeta, or null when it is missing or unreadable.
    public static Info m_246334_(String id, ResourcesSupplier resources) {
        try (PackResources pack = resources.m_247679_(id)) {
            IoSupplier<InputStream> meta = pack.m_8017_("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream input = meta.m_247737_()) {
                JsonObject section = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("pack");
                // The description is read as a plain string here, so a JSON text object, which the
                // game accepts, throws and gives null.
                return new Info(Component.m_237113_(section.get("description").getAsString()), section.get("pack_format").getAsInt());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
            PackType type, Position position, boolean fixedPosition, PackSource source) { // create
        return new Pack(id, title, required, resources, info, type, position, fixedPosition, source);
    }

    public String m_10446_() { return id; } // getId
    public boolean m_10449_() { return required; } // isRequired
    public boolean m_10450_() { return fixedPosition; } // isFixedPosition
    public Position m_10451_() { return position; } // getDefaultPosition
}
