/*
 * Value object for one block: a color plus three float parameters, with value-based equality,
 * hashing and a readable string form.
 */
package com.soltavio.wsl.sdk.core;

/**
 * 方块定义
 */
public final class BlockSpec {

    public int color;

    public float phaseOffset;

    public float dropHeightPx;

    public float bounceHeightPx;

    /**
     * Convenience constructor; the three float parameters all default to 0.
     */
    public BlockSpec(int color) {
        this(color, 0f, 0f, 0f);
    }

    public BlockSpec(int color, float phaseOffset, float dropHeightPx, float bounceHeightPx) {
        this.color = color;
        this.phaseOffset = phaseOffset;
        this.dropHeightPx = dropHeightPx;
        this.bounceHeightPx = bounceHeightPx;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BlockSpec)) return false;
        BlockSpec spec = (BlockSpec) other;
        if (color != spec.color) return false;
        // Float.compare is used instead of == so NaN equals NaN and 0.0f differs from -0.0f, which
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(phaseOffset, spec.phaseOffset) != 0) return false;
        if (Float.compare(dropHeightPx, spec.dropHeightPx) != 0) return false;
        return Float.compare(bounceHeightPx, spec.bounceHeightPx) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the usual multiplier of 31, so
        // equal specs always hash alike.
        int h = Integer.hashCode(color);
        h = h * 31 + Float.hashCode(phaseOffset);
        h = h * 31 + Float.hashCode(dropHeightPx);
        h = h * 31 + Float.hashCode(bounceHeightPx);
        return h;
    }

    @Override
    public String toString() {
        return "BlockSpec(color=" + color + ", phaseOffset=" + phaseOffset
                + ", dropHeightPx=" + dropHeightPx
                + ", bounceHeightPx=" + bounceHeightPx + ")";
    }
}
