// Stand-in for the game's VoxelShape: here one box, which is all that blocks of this stand-in need.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final AABB bounds;

    public VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public AABB bounds() { return bounds; }
}
