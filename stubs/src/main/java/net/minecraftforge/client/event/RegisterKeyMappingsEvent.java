// Stand-in for Forge's RegisterKeyMappingsEvent (written for this project).
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

// A mod-bus event: each registered mapping joins the options' key mappings.
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] mappings = Arrays.copyOf(options.f_92059_, options.f_92059_.length + 1);
        mappings[mappings.length - 1] = key;
        options.f_92059_ = mappings;
    }
}
