// Stand-in for the game's DoorHingeSide: a door's hinge side.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoorHingeSide implements StringRepresentable {
    LEFT,
    RIGHT;

    @Override
    public String getSerializedName() { return name().toLowerCase(); }
}
