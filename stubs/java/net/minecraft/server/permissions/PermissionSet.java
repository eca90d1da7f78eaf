// Stand-in for the game's PermissionSet: the permissions a command source has, from its permission level.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) {
        return permission -> level >= permission.level();
    }
}
