// Stand-in for Minecraft's Screen (written for this project).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen implements Renderable {
    protected final Component f_96539_; // title
    protected Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    public int f_96543_; // width
    public int f_96544_; // height
    public final List<Renderable> f_169369_ = new ArrayList<>(); // renderables
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // init(Minecraft, width, height): lays the screen out, posting Forge's init events around it
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    // rebuildWidgets
    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
        // Only Init.Post is posted in this stub; Forge also posts ScreenEvent.Init.Pre before init
        // runs, with the same listener list and add and remove callbacks.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, Collections.unmodifiableList(children),
                this::addListener, this::removeListener));
    }

    protected void m_7856_() {} // init

    // addRenderableWidget
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    private void addListener(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) f_169369_.add(renderable);
        children.add(listener);
    }

    private void removeListener(GuiEventListener listener) {
        f_169369_.remove(listener);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    // clearWidgets
    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    // setFocused
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); } // setInitialFocus

    // mouseClicked: the first child that takes the click gets the focus
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    // keyPressed: escape closes, other keys go to the focused child
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Escape always closes the screen here, whereas Minecraft first asks shouldCloseOnEsc and
        // also handles tab and arrow focus navigation.
        if (key == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    public void m_7379_() { f_96541_.m_91152_(null); } // onClose

    public void m_7861_() {} // removed

    public void m_86600_() {} // tick

    public boolean m_7043_() { return true; } // isPauseScreen

    public Component m_142562_() { return f_96539_; } // getNarrationMessage

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
