// Stand-in for Minecraft's FormattedCharSequence (written for this project): one laid-out line of text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = () -> ""; // EMPTY

    static FormattedCharSequence forward(String text) { return () -> text; }

    String text();
}
