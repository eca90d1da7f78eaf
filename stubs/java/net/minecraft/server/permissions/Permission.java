// Stand-in for the game's Permission: here, the command permission level it takes.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
