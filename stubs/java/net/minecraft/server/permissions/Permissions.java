// Stand-in for the game's Permissions: the gamemaster (operator) permission that the mod's commands require.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {
    }
}
