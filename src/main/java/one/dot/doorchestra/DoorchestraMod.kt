/*
 * Connects a door-handling mod to the server lifecycle by keeping one DoorManager per running
 * server in a weak map keyed by that server. The manager receives end-of-tick calls, block use and
 * break events, redstone neighbor changes from Java callers, and admin commands, and every handler
 * does nothing or passes when no manager is registered. Settings are read once at initialization
 * from the Fabric config directory and handed to each manager created at server start, and reload
 * swaps them for the current server's manager. Managers are removed and saved when the server
 * starts stopping. The /doorchestra commands need gamemaster permission and report status, reload
 * settings, repair every opening, or list, inspect, repair and unlock recovery records by ID.
 */
package one.dot.doorchestra

import com.mojang.brigadier.arguments.StringArgumentType
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.permissions.Permissions
import net.minecraft.world.InteractionResult
import net.minecraft.world.level.block.state.BlockState
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Path
import java.util.WeakHashMap

object DoorchestraMod : ModInitializer {
    const val MOD_ID = "doorchestra"

    private val logger: Logger = LoggerFactory.getLogger("Doorchestra")
    /**
     * Every event and command looks up its manager here by server, and a missing entry means
     * "inactive", so handlers fall back to passing or to an inactive message. Weak keys let an
     * entry go once its server object is no longer otherwise referenced.
     */
    private val managers = WeakHashMap<MinecraftServer, DoorManager>()

    /**
     * Assigned at the start of onInitialize, before any command that reads it is registered, so
     * reload always has a path.
     */
    private lateinit var configPath: Path
    /**
     * Holds defaults until onInitialize loads the file, and is replaced again by a successful
     * reload. New managers receive whatever value is here when their server starts.
     */
    private var config = DoorchestraConfig()

    override fun onInitialize() {
        configPath = FabricLoader.getInstance().configDir.resolve("doorchestra.json")
        // A null result from load falls back to defaults, so startup goes on even when the file
        // cannot be read.
        config = DoorchestraConfig.load(configPath, logger) ?: DoorchestraConfig()

        // The manager keeps the config value current at this moment. Later reloads reach it only
        // through the assignment in the reload command.
        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            managers[server] = DoorManager(server, config, logger)
            logger.info("Doorchestra is ready")
        }
        // Removing before saving means any tick or event arriving after this point finds no
        // manager and does nothing.
        ServerLifecycleEvents.SERVER_STOPPING.register { server ->
            managers.remove(server)?.save()
        }
        // Runs once at the end of each server tick. Queued interactions and redstone updates are
        // handed to the manager and are not applied inside the event handlers.
        ServerTickEvents.END_SERVER_TICK.register { server ->
            managers[server]?.tick()
        }

        // This callback also fires for client-side levels, which are passed through untouched so
        // that only the server copy is managed.
        UseBlockCallback.EVENT.register { player, level, hand, hit ->
            if (level !is ServerLevel) {
                return@register InteractionResult.PASS
            }

            val manager = managers[level.server] ?: return@register InteractionResult.PASS
            // FAIL cancels the block use outright, and the interaction is then not queued.
            if (manager.blocksPlacement(player, hand, hit)) {
                return@register InteractionResult.FAIL
            }

            // The use is only queued for the manager. Returning PASS lets the normal interaction
            // go ahead in the same call.
            manager.queueInteraction(player, hand, hit)
            InteractionResult.PASS
        }

        // For this event, returning true lets the break go ahead and false cancels it.
        PlayerBlockBreakEvents.BEFORE.register { level, _, pos, _, _ ->
            if (level !is ServerLevel) {
                return@register true
            }
            // Inverts blocksBreaking. With no manager the elvis yields false, so the break is
            // allowed; for example, a protected position gives true, which becomes false and
            // cancels the break.
            !(managers[level.server]?.blocksBreaking(level, pos) ?: false)
        }

        registerCommands()
    }

    /**
     * JvmStatic exposes this as a static method for Java callers. No Kotlin code calls
     * it, hence the suppression.
     */
    @JvmStatic
    @Suppress("unused")
    fun onRedstoneNeighborChanged(
        level: ServerLevel,
        pos: BlockPos,
        previousState: BlockState
    ) {
        // Passes the state from before the change so the manager can compare it with the current
        // block. Nothing is queued when the server has no manager.
        managers[level.server]?.queueRedstone(level, pos, previousState)
    }

    private fun registerCommands() {
        // Registered once and rebuilt by the game whenever it asks for commands. Each executes
        // block returns a Brigadier result, where 0 is treated as failure.
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(
                Commands.literal("doorchestra")
                    .requires { it.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) }
                    .then(Commands.literal("status").executes { context ->
                        val status = managers[context.source.server]?.status()
                        context.source.sendSuccess({
                            Component.literal(
                                if (status == null) {
                                    "Doorchestra is not active."
                                } else {
                                    "Doorchestra: ${status.protectedOpenings} protected opening(s) (${status.protectedTripleOpenings} triple, ${status.protectedQuadOpenings} quad), ${status.pendingInteractions} pending interaction(s), ${status.pendingRedstoneUpdates} pending redstone update(s)."
                                }
                            )
                        }, false)
                        // A fixed result of 1 marks the command as successful even when inactive.
                        1
                    })
                    .then(Commands.literal("reload").executes { context ->
                        // A file that can't be read leaves the running settings as they are.
                        config = DoorchestraConfig.load(configPath, logger) ?: run {
                            // Returns before the manager is touched, so both the stored config and
                            // the manager keep their previous values.
                            context.source.sendFailure(Component.literal("Could not load $configPath; the configuration is unchanged."))
                            return@executes 0
                        }
                        // Only the manager of the server running the command gets the new
                        // settings. Other servers in the map keep their old ones until they start
                        // again.
                        managers[context.source.server]?.config = config
                        // The true flag also broadcasts the message to other operators.
                        context.source.sendSuccess({ Component.literal("Doorchestra configuration reloaded.") }, true)
                        1
                    })
                    .then(Commands.literal("repair").executes { context ->
                        val repaired = managers[context.source.server]?.repairAll() ?: 0
                        context.source.sendSuccess({ Component.literal("Restored $repaired linked opening(s).") }, true)
                        // Raising the result to at least 1 keeps the command successful when
                        // nothing needed repair: 0 repairs returns 1, while 3 repairs returns 3.
                        repaired.coerceAtLeast(1)
                    })
                    .then(
                        Commands.literal("recover")
                            .then(
                                Commands.literal("list").executes { context ->
                                    val entries = managers[context.source.server]
                                        ?.recoveryEntries()
                                        .orEmpty()
                                    if (entries.isEmpty()) {
                                        context.source.sendSuccess(
                                            { Component.literal("No active linked-door recovery records.") },
                                            false
                                        )
                                    } else {
                                        // The header goes out first, then one line per record
                                        // below it.
                                        context.source.sendSuccess(
                                            { Component.literal("${entries.size} active linked-door recovery record(s):") },
                                            false
                                        )
                                        entries.forEach { entry ->
                                            context.source.sendSuccess(
                                                {
                                                    // Each line shows ID, type, dimension, anchor
                                                    // coordinates and status, so the ID can be copied
                                                    // into inspect, repair or unlock.
                                                    Component.literal(
                                                        "${entry.id} [${entry.type}] ${entry.dimension} " +
                                                            "(${entry.anchor.x}, ${entry.anchor.y}, ${entry.anchor.z}) " +
                                                            "status=${entry.status}"
                                                    )
                                                },
                                                false
                                            )
                                        }
                                    }
                                    // Same floor as repair: an empty list returns 1, and five
                                    // records return 5.
                                    entries.size.coerceAtLeast(1)
                                }
                            )
                            .then(
                                Commands.literal("inspect").then(
                                    Commands.argument("id", StringArgumentType.word())
                                        .suggests { context, builder ->
                                            managers[context.source.server]
                                                ?.recoveryEntries()
                                                ?.forEach { builder.suggest(it.id) }
                                            // Suggestions come from the records present when the
                                            // player types. An inactive server suggests nothing
                                            // but still completes the future.
                                            builder.buildFuture()
                                        }
                                        .executes { context ->
                                            val id = StringArgumentType.getString(context, "id")
                                            // Null covers both an unknown ID and a missing
                                            // manager, so both report that no record has this ID.
                                            val lines = managers[context.source.server]?.inspectRecovery(id)
                                            if (lines == null) {
                                                context.source.sendFailure(
                                                    Component.literal("No linked-door recovery record has ID '$id'.")
                                                )
                                                0
                                            } else {
                                                // Each line returned by the manager becomes its own
                                                // chat message, in order.
                                                lines.forEach { line ->
                                                    context.source.sendSuccess({ Component.literal(line) }, false)
                                                }
                                                1
                                            }
                                        }
                                )
                            )
                            .then(
                                Commands.literal("repair").then(
                                    Commands.argument("id", StringArgumentType.word())
                                        .suggests { context, builder ->
                                            managers[context.source.server]
                                                ?.recoveryEntries()
                                                ?.forEach { builder.suggest(it.id) }
                                            builder.buildFuture()
                                        }
                                        .executes { context ->
                                            val id = StringArgumentType.getString(context, "id")
                                            // Without a manager, an explicit failure result is
                                            // built so the branch below handles both cases the
                                            // same way.
                                            val result = managers[context.source.server]?.repairRecovery(id)
                                                ?: RecoveryActionResult(
                                                    false,
                                                    "Doorchestra is not active."
                                                )
                                            // The manager's message is shown either way. Only the
                                            // success flag decides between a broadcast success
                                            // message with result 1 and a failure message with
                                            // result 0.
                                            if (result.success) {
                                                context.source.sendSuccess(
                                                    { Component.literal(result.message) },
                                                    true
                                                )
                                                1
                                            } else {
                                                context.source.sendFailure(Component.literal(result.message))
                                                0
                                            }
                                        }
                                )
                            )
                            .then(
                                Commands.literal("unlock").then(
                                    Commands.argument("id", StringArgumentType.word())
                                        .suggests { context, builder ->
                                            managers[context.source.server]
                                                ?.recoveryEntries()
                                                ?.forEach { builder.suggest(it.id) }
                                            builder.buildFuture()
                                        }
                                        .executes { context ->
                                            val id = StringArgumentType.getString(context, "id")
                                            // Comparing with true turns a missing manager into
                                            // false, so an inactive server reports the ID as
                                            // unknown.
                                            val exists =
                                                managers[context.source.server]?.hasRecovery(id) == true
                                            if (!exists) {
                                                context.source.sendFailure(
                                                    Component.literal("No linked-door recovery record has ID '$id'.")
                                                )
                                                0
                                            } else {
                                                // Without "confirm" only a warning is shown; nothing is unlocked
                                                context.source.sendFailure(
                                                    Component.literal(
                                                        "This removes only the recovery record and protection; " +
                                                            "it does not change world blocks. Confirm with: " +
                                                            "/doorchestra recover unlock $id confirm"
                                                    )
                                                )
                                                // The ID exists, so the result is 1 even though the
                                                // warning goes out through the failure channel.
                                                1
                                            }
                                        }
                                        .then(
                                            Commands.literal("confirm").executes { context ->
                                                val id = StringArgumentType.getString(context, "id")
                                                val result = managers[context.source.server]?.unlockRecovery(id)
                                                    ?: RecoveryActionResult(
                                                        false,
                                                        "Doorchestra is not active."
                                                    )
                                                // Mirrors the repair branch: a broadcast success
                                                // message with result 1, or a failure message with
                                                // result 0.
                                                if (result.success) {
                                                    context.source.sendSuccess(
                                                        { Component.literal(result.message) },
                                                        true
                                                    )
                                                    1
                                                } else {
                                                    context.source.sendFailure(Component.literal(result.message))
                                                    0
                                                }
                                            }
                                        )
                                )
                            )
                    )
            )
        }
    }
}
