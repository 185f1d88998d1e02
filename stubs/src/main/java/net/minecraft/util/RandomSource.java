// Stand-in for Minecraft's RandomSource (written for this project), backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { // create
        Random random = new Random();
        return new RandomSource() {
            public double m_188500_() { return random.nextDouble(); }

            public int m_188503_(int bound) { return random.nextInt(bound); }

            public long m_188505_() { return random.nextLong(); }
        };
    }

    double m_188500_(); // nextDouble

    int m_188503_(int bound); // nextInt(bound)

    long m_188505_(); // nextLong
}
