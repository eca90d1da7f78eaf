// Stand-in for the game's Item: an item without a use of its own.
package net.minecraft.world.item;

public class Item {
}
