// Stand-in for the game's CommandSourceStack: who runs a command, with its permissions and where its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, PermissionSet permissions, Consumer<String> output) {
        this.server = server;
        this.permissions = permissions;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public PermissionSet permissions() { return permissions; }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }

    /** A failure is marked with a leading "! ". */
    public void sendFailure(Component message) {
        output.accept("! " + message.getString());
    }
}
