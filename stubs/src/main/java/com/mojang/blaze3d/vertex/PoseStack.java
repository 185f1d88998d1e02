// Stand-in for Mojang's PoseStack (written for this project).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Matrix4f()); }

    public void m_85836_() { poses.push(new Matrix4f(poses.peek())); } // pushPose

    public void m_85849_() { poses.pop(); } // popPose

    public void m_252880_(float x, float y, float z) { poses.peek().translate(x, y, z); } // translate

    public void m_85841_(float x, float y, float z) { poses.peek().scale(x, y, z); } // scale
}
