// Stand-in for Minecraft's AbstractWidget (written for this project).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public int f_93618_; // width
    public int f_93619_; // height
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    protected boolean f_93622_; // isHovered
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick); // renderWidget

    protected abstract void m_168797_(NarrationElementOutput output); // updateWidgetNarration

    public void m_5716_(double mouseX, double mouseY) {} // onClick

    // playDownSound
    public void m_7435_(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // mouseClicked: a left click inside an active, visible widget clicks it
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    // isMouseOver
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    public boolean m_198029_() { return f_93622_ || focused; } // isHoveredOrFocused

    @Override public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    @Override public boolean m_93696_() { return focused; } // isFocused

    public Component m_6035_() { return message; } // getMessage

    public void m_93666_(Component message) { this.message = message; } // setMessage

    /**
     * The tooltip is only stored; nothing in this stub draws it, whereas Minecraft shows it while
     * the widget is hovered or focused.
     */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; } // setTooltip

    public int m_252754_() { return x; } // getX

    public int m_252907_() { return y; } // getY
}
