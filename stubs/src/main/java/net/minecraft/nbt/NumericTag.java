// Stand-in for Minecraft's NumericTag (written for this project).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number value();

    public long longValue() { return value().longValue(); }

    public int intValue() { return value().intValue(); }

    public double doubleValue() { return value().doubleValue(); }

    public float floatValue() { return value().floatValue(); }

    public byte byteValue() { return value().byteValue(); }

    public Tag m_6426_() { return this; }

    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).value().equals(value()); }

    public int hashCode() { return value().hashCode(); }
}
