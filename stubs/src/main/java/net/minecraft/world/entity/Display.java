// Stand-in for Minecraft's Display (written for this project).
package net.minecraft.world.entity;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private float viewRange = 1.0F;

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER;

        public static final Codec<BillboardConstraints> f_268505_ = Codec.STRING.flatXmap(name -> {
            BillboardConstraints value = byName(name);
            return value == null ? DataResult.error(() -> "Unknown billboard: " + name) : DataResult.success(value);
        }, value -> DataResult.success(value.name().toLowerCase(Locale.ROOT))); // CODEC

        static BillboardConstraints byName(String name) {
            for (BillboardConstraints value : values()) {
                if (value.name().toLowerCase(Locale.ROOT).equals(name)) return value;
            }
            return null;
        }
    }

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only billboard and view_range are written here; the game also saves transformation,
        // brightness, interpolation and shadow fields.
        tag.m_128359_("billboard", billboard.name().toLowerCase(Locale.ROOT));
        tag.m_128350_("view_range", viewRange);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        BillboardConstraints read = BillboardConstraints.byName(tag.m_128461_("billboard"));
        if (read != null) billboard = read;
        if (tag.m_128441_("view_range")) viewRange = tag.m_128457_("view_range");
    }

    public static class TextDisplay extends Display {
        private String text = "{\"text\":\"\"}";
        private int lineWidth = 200;
        private int background = 0x40000000;
        private boolean shadow;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            // The game's text display also saves text_opacity, see_through, default_background and
            // alignment, which are missing here.
            tag.m_128359_("text", text);
            tag.m_128405_("line_width", lineWidth);
            tag.m_128405_("background", background);
            tag.m_128379_("shadow", shadow);
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("text")) text = tag.m_128461_("text");
            if (tag.m_128441_("line_width")) lineWidth = tag.m_128451_("line_width");
            if (tag.m_128441_("background")) background = tag.m_128451_("background");
            if (tag.m_128441_("shadow")) shadow = tag.m_128471_("shadow");
        }
    }
}
