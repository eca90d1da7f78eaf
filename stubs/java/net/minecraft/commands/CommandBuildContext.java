// Stand-in for the game's CommandBuildContext; no command of the mod reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
