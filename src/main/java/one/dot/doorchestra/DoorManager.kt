/*
 * Links neighbouring doors so that they open and close together, and keeps the block changes
 * needed for three-door and four-door openings reversible. Player clicks and redstone changes are
 * only queued when they arrive; tick() drains the click queue, merges the redstone changes by
 * dimension and position, checks every saved opening, and autosaves when something changed. A
 * triple opening replaces its center door column with air while the two outer doors stand open. A
 * quad opening moves its two inner doors into rear columns. Each opening is saved as a record
 * keyed by dimension and anchor position, so the blocks can be put back. The same records drive
 * placement and breaking protection and the recovery commands, which all share the two opening
 * maps and the dirty flag.
 */
package one.dot.doorchestra

import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.DoorBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

import org.slf4j.Logger

/**
 * Built with the running server, whose levels are later looked up by dimension id string. Loading
 * through OpeningStore happens during construction, so both opening maps are filled before any
 * queue, tick or recovery call reads them.
 */
class DoorManager(
    private val server: MinecraftServer,
    initialConfig: DoorchestraConfig,
    private val logger: Logger
) {
    /**
     * Marked volatile so that another thread can assign a new config. Each method reads this field
     * again on every call, so a reload takes effect on the next click, redstone change or tick.
     */
    @Volatile
    var config: DoorchestraConfig = initialConfig

    /**
     * Loaded once at construction. The same data object is reused by save(), which clears and
     * refills its lists rather than creating a new one.
     */
    private val store = OpeningStore(server, logger)
    private val data = store.load()
    /**
     * Keyed by key(dimension, centerBottom). The LinkedHashMap keeps insertion order, so save()
     * writes records in the order they were loaded or created.
     */
    private val tripleOpenings: MutableMap<String, SavedTripleOpening> = LinkedHashMap()
    /**
     * Keyed by key(dimension, innerLeftSource). activateQuad builds the same key from
     * layout.innerLeftDoor, the position that becomes innerLeftSource.
     */
    private val quadOpenings: MutableMap<String, SavedQuadOpening> = LinkedHashMap()
    /**
     * A concurrent queue, so callers can add to it at any time. It is emptied completely by
     * processInteractions on each tick.
     */
    private val pendingInteractions = ConcurrentLinkedQueue<PendingInteraction>()
    private val pendingRedstone = ConcurrentLinkedQueue<RedstoneChange>()
    /**
     * Counts calls to tick(). The interval checks compare it modulo the configured tick counts.
     */
    private var ticks = 0L
    /**
     * Set by markDirty and cleared by save(). The autosave in tick() only writes when this is
     * true.
     */
    private var dirty = false

    init {
        // Rebuilds the maps from the saved lists. Two records with the same dimension and anchor
        // map to one key, so the later one replaces the earlier.
        data.openings.forEach { opening ->
            tripleOpenings[key(opening.dimension, opening.centerBottom)] = opening
        }
        data.quadOpenings.forEach { opening ->
            quadOpenings[key(opening.dimension, opening.innerLeftSource)] = opening
        }
        val total = tripleOpenings.size + quadOpenings.size
        // The load message is logged only when at least one opening was restored.
        if (total > 0) {
            logger.info(
                "Loaded {} protected opening(s): {} triple, {} quad",
                total,
                tripleOpenings.size,
                quadOpenings.size
            )
        }
    }

    /**
     * Records what a main-hand click by a non-spectator hit, before the click changes the world.
     * It also captures the door's open state, so tick() can later see whether the click really
     * toggled it. Classification is tried in a fixed order: a door of an existing opening, then a
     * new quad, then a new triple, then a plain pair. A click inside a saved opening is therefore
     * never detected again as a new layout.
     */
    fun queueInteraction(player: Player, hand: InteractionHand, hit: BlockHitResult) {
        val level = player.level()
        if (level !is ServerLevel || hand != InteractionHand.MAIN_HAND || player.isSpectator) {
            return
        }
        if (config.sneakBypassesLinking && player.isShiftKeyDown) {
            return
        }

        // immutable() is used because the queued entry outlives this call and the hit position may
        // be a mutable BlockPos.
        val clicked = hit.blockPos.immutable()
        findActiveOpening(level, clicked)?.let {
            pendingInteractions.add(PendingInteraction.Active(level, clicked, it))
            return
        }
        // If isOpen returns null (the block has no open state), the state is recorded as closed.
        DoorGeometry.findQuad(level, clicked, config)?.let { layout ->
            val open = DoorGeometry.isOpen(level.getBlockState(clicked)) ?: false
            pendingInteractions.add(PendingInteraction.Quad(level, clicked, layout, open))
            return
        }
        DoorGeometry.findTriple(level, clicked, config)?.let { layout ->
            val open = DoorGeometry.isOpen(level.getBlockState(clicked)) ?: false
            pendingInteractions.add(PendingInteraction.Triple(level, clicked, layout, open))
            return
        }
        // The plain-pair fallback is skipped when either door belongs to a saved opening.
        // Otherwise a protected door could be toggled on its own through its pair.
        val pair = DoorGeometry.findPair(level, clicked, config) ?: return
        if (isProtectedPosition(level, pair.first) || isProtectedPosition(level, pair.second)) {
            return
        }
        val open = DoorGeometry.isOpen(level.getBlockState(clicked)) ?: false
        pendingInteractions.add(PendingInteraction.Pair(level, clicked, pair, open))
    }

    /**
     * Returns true to refuse placing a block into the reserved cells of a saved opening. It
     * applies only when at least one protection flag is on and the held item is a BlockItem. A
     * click on a door of an active opening is let through, so the door interaction itself still
     * happens.
     */
    fun blocksPlacement(player: Player, hand: InteractionHand, hit: BlockHitResult): Boolean {
        if (!config.protectTripleOpening && !config.protectQuadOpening || player.level() !is ServerLevel) {
            return false
        }
        if (player.getItemInHand(hand).item !is BlockItem) {
            return false
        }
        val level = player.level() as ServerLevel
        val clicked = hit.blockPos
        val clickedState = level.getBlockState(clicked)
        if (clickedState.block is DoorBlock && findActiveOpening(level, clicked) != null) {
            return false
        }
        // A replaceable clicked block is where the new block goes; otherwise the block goes into
        // the neighbouring cell on the clicked face. For example, clicking the top face of stone
        // at y=64 targets y=65.
        val target = if (clickedState.canBeReplaced()) clicked else clicked.relative(hit.direction)
        return isReserved(level, target)
    }

    /**
     * Inside an opening, breaking is refused according to that opening kind's protect flag.
     * Anywhere else, it is refused only if the position sits directly below one of a saved
     * opening's door columns.
     */
    fun blocksBreaking(level: ServerLevel, pos: BlockPos): Boolean {
        return when (findActiveOpening(level, pos)) {
            is ActiveOpening.Triple -> config.protectTripleOpening
            is ActiveOpening.Quad -> config.protectQuadOpening
            null -> isProtectedSupport(level, pos)
        }
    }

    /**
     * previousState is the state before the change. The dimension is stored as an id string, so
     * the level is looked up again when the change is handled.
     */
    fun queueRedstone(level: ServerLevel, pos: BlockPos, previousState: BlockState) {
        if (!config.redstoneLinking) {
            return
        }
        pendingRedstone.add(RedstoneChange(dimensionId(level), pos.immutable(), previousState))
    }

    /**
     * Runs once per server tick, and the order matters: clicks are applied first, then redstone,
     * then validation, which checks the combined result. Both intervals must be positive, because
     * % by zero throws ArithmeticException. With a protection interval of 20, forced clearing runs
     * only on ticks 20, 40, 60 and so on.
     */
    fun tick() {
        ticks++
        processInteractions()
        processRedstone()
        validateOpenings(ticks % config.protectionCheckIntervalTicks == 0L)
        if (dirty && ticks % config.autosaveIntervalTicks == 0L) {
            save()
        }
    }

    /**
     * Rewrites the data lists from the current maps and marks the data as format 2 before writing
     * through the store. The activate methods call this before they change any blocks, so the
     * record exists even if the world edit that follows is cut short.
     */
    fun save() {
        data.format = 2
        data.openings.clear()
        data.openings.addAll(tripleOpenings.values)
        data.quadOpenings.clear()
        data.quadOpenings.addAll(quadOpenings.values)
        store.save(data)
        dirty = false
    }

    /**
     * A snapshot of the counts. The queue sizes come from ConcurrentLinkedQueue.size, which walks
     * the queue and may be out of date by the time it returns.
     */
    fun status(): ManagerStatus = ManagerStatus(
        tripleOpenings.size + quadOpenings.size,
        tripleOpenings.size,
        quadOpenings.size,
        pendingInteractions.size,
        pendingRedstone.size
    )

    /**
     * Gives one entry per saved opening, in the sorted order from recoveryTargets. Each entry
     * carries a status read from the live world: "active", "recoverable", "blocked", "dimension
     * unavailable" or "invalid record".
     */
    fun recoveryEntries(): List<RecoveryEntry> {
        return recoveryTargets().map { target ->
            val level = level(target.dimension)
            RecoveryEntry(
                target.id,
                target.type,
                target.dimension,
                BlockPos.of(target.anchor),
                when {
                    level == null -> "dimension unavailable"
                    target.triple != null -> tripleRecoveryStatus(level, target.triple)
                    target.quad != null -> quadRecoveryStatus(level, target.quad)
                    else -> "invalid record"
                }
            )
        }
    }

    /**
     * Returns null for an unknown id. If the dimension is not loaded, it returns two lines;
     * otherwise it returns a header followed by the live state of each column next to the saved
     * states.
     */
    fun inspectRecovery(id: String): List<String>? {
        val target = recoveryTarget(id) ?: return null
        val level = level(target.dimension) ?: return listOf(
            "${target.id} [${target.type}] ${target.dimension}",
            "Dimension is not currently available."
        )
        return buildList {
            val anchor = BlockPos.of(target.anchor)
            add("${target.id} [${target.type}] ${target.dimension} ${formatPos(anchor)}")
            // For triples, the "safe repair" line reports the same column check that
            // closeAndRestore applies before it restores anything.
            target.triple?.let { opening ->
                add("mode=${if (opening.redstoneControlled) "redstone" else "manual"}, powered=${hasSignal(level, opening)}")
                add("left outer: ${describeColumn(level, BlockPos.of(opening.leftDoor))}")
                add("right outer: ${describeColumn(level, BlockPos.of(opening.rightDoor))}")
                add("center: ${describeColumn(level, BlockPos.of(opening.centerBottom))}")
                add("expected center: ${describeSavedStates(opening.centerStates)}")
                add("safe repair=${columnContainsOnlyAirOrSavedDoor(level, BlockPos.of(opening.centerBottom), opening.centerStates)}")
            }
            target.quad?.let { opening ->
                add("mode=${if (opening.redstoneControlled) "redstone" else "manual"}, powered=${hasSignal(level, opening)}")
                add("outer left: ${describeColumn(level, BlockPos.of(opening.outerLeftDoor))}")
                add("inner left source: ${describeColumn(level, BlockPos.of(opening.innerLeftSource))}")
                add("inner left rear: ${describeColumn(level, BlockPos.of(opening.innerLeftRear))}")
                add("inner right source: ${describeColumn(level, BlockPos.of(opening.innerRightSource))}")
                add("inner right rear: ${describeColumn(level, BlockPos.of(opening.innerRightRear))}")
                add("outer right: ${describeColumn(level, BlockPos.of(opening.outerRightDoor))}")
                add("expected inner left: ${describeSavedStates(opening.innerLeftStates)}")
                add("expected inner right: ${describeSavedStates(opening.innerRightStates)}")
                // For quads, this is the same check that closeQuadAndRestore runs before it writes
                // any block.
                add("safe repair=${quadCellsAreRecoverable(level, opening)}")
            }
        }
    }

    fun hasRecovery(id: String): Boolean = recoveryTarget(id) != null

    /**
     * Restores the saved blocks and drops the record, or reports a refusal without touching the
     * world. On success it saves at once, because the restore methods only mark the data dirty.
     */
    fun repairRecovery(id: String): RecoveryActionResult {
        val target = recoveryTarget(id)
            ?: return RecoveryActionResult(false, "No linked-door recovery record has ID '$id'.")
        val level = level(target.dimension)
            ?: return RecoveryActionResult(false, "Dimension '${target.dimension}' is not currently available.")
        val repaired = when {
            target.triple != null -> closeAndRestore(level, target.triple, true)
            target.quad != null -> closeQuadAndRestore(level, target.quad, true)
            else -> false
        }
        if (!repaired) {
            return RecoveryActionResult(
                false,
                "Safe repair of '${target.id}' was refused because a required cell is occupied or the record is malformed. Run recover inspect ${target.id}."
            )
        }
        // Reached only when the record has already been removed from its map by the restore
        // method.
        save()
        return RecoveryActionResult(true, "Safely restored and removed recovery record '${target.id}'.")
    }

    /**
     * Drops the record from its map and saves, leaving all blocks exactly as they are. An id that
     * has neither a triple nor a quad is still saved and reported as unlocked.
     */
    fun unlockRecovery(id: String): RecoveryActionResult {
        val target = recoveryTarget(id)
            ?: return RecoveryActionResult(false, "No linked-door recovery record has ID '$id'.")
        if (target.triple != null) {
            tripleOpenings.remove(key(target.dimension, target.triple.centerBottom))
        } else if (target.quad != null) {
            quadOpenings.remove(key(target.dimension, target.quad.innerLeftSource))
        }
        save()
        logger.warn("Administrator unlocked linked-door recovery record {} in {} without changing world blocks", target.id, target.dimension)
        return RecoveryActionResult(
            true,
            "Unlocked '${target.id}' and removed only its recovery record. No world blocks were changed."
        )
    }

    /**
     * Tries to restore every saved opening, closing the doors of each one. It loops over copies of
     * the map values because each successful restore removes its record during the loop. Openings
     * in dimensions that are not loaded are skipped and not counted.
     */
    fun repairAll(): Int {
        var count = 0
        tripleOpenings.values.toList().forEach {
            level(it.dimension)?.let { level ->
                if (closeAndRestore(level, it, true)) count++
            }
        }
        quadOpenings.values.toList().forEach {
            level(it.dimension)?.let { level ->
                if (closeQuadAndRestore(level, it, true)) count++
            }
        }
        if (count > 0) {
            save()
        }
        return count
    }

    /**
     * Handles every queued click, reading the world after the click has been applied. For a door
     * of an existing opening, an open door makes the outer (or all four) doors open together, and
     * a closed door restores the opening's blocks.
     */
    private fun processInteractions() {
        while (true) {
            when (val interaction = pendingInteractions.poll() ?: return) {
                is PendingInteraction.Active -> {
                    val open = DoorGeometry.isOpen(interaction.level.getBlockState(interaction.clicked)) ?: false
                    when (val opening = interaction.opening) {
                        is ActiveOpening.Triple -> if (open) {
                            setOuterDoors(interaction.level, opening.value, true)
                        } else {
                            closeAndRestore(interaction.level, opening.value, true)
                        }
                        is ActiveOpening.Quad -> if (open) {
                            setQuadDoors(interaction.level, opening.value, true)
                        } else {
                            closeQuadAndRestore(interaction.level, opening.value, true)
                        }
                    }
                }
                is PendingInteraction.Quad -> {
                    // If isOpen is now null, the clicked block no longer has an open state and is
                    // treated as toggled. For example, wasOpen=false gives open=true, so
                    // activation is attempted.
                    val state = interaction.level.getBlockState(interaction.clicked)
                    val open = DoorGeometry.isOpen(state) ?: !interaction.wasOpen
                    // Activation happens only when the door's state actually changed since the
                    // click was queued, in either direction. A click that changed nothing queues
                    // no work.
                    if (open != interaction.wasOpen) {
                        activateQuad(interaction.level, interaction.layout, false)
                    }
                }
                is PendingInteraction.Triple -> {
                    val state = interaction.level.getBlockState(interaction.clicked)
                    val open = DoorGeometry.isOpen(state) ?: !interaction.wasOpen
                    if (open != interaction.wasOpen) {
                        activateTriple(interaction.level, interaction.layout, false)
                    }
                }
                is PendingInteraction.Pair -> {
                    val state = interaction.level.getBlockState(interaction.clicked)
                    val open = DoorGeometry.isOpen(state) ?: !interaction.wasOpen
                    // Both doors of a plain pair are forced to the clicked door's new state, which
                    // also repairs a pair that had fallen out of step.
                    setOpen(interaction.level, interaction.pair.first, open)
                    setOpen(interaction.level, interaction.pair.second, open)
                }
            }
        }
    }

    /**
     * Merges the queued changes. Within a dimension, putIfAbsent keeps the first change queued for
     * each packed position, so its previousState is the oldest one seen this tick. Dimensions are
     * processed in the order they first appear, and those without a loaded level are dropped.
     */
    private fun processRedstone() {
        val changesByDimension = LinkedHashMap<String, LinkedHashMap<Long, RedstoneChange>>()
        while (true) {
            val change = pendingRedstone.poll() ?: break
            changesByDimension.getOrPut(change.dimension) { LinkedHashMap() }
                .putIfAbsent(change.pos.asLong(), change)
        }
        for ((dimension, changes) in changesByDimension) {
            val level = level(dimension) ?: continue
            val changeList = changes.values
            // The overrides let geometry detection see the door states as they were before this
            // tick's changes.
            val stateOverrides = redstoneStateOverrides(level, changeList)
            for (change in changeList) {
                processRedstoneChange(level, change, stateOverrides)
            }
        }
    }

    private fun processRedstoneChange(
        level: ServerLevel,
        change: RedstoneChange,
        stateOverrides: Map<BlockPos, BlockState>
    ) {
        // vanillaChangedOpen is true when this door's open state already differs from the state it
        // had before the change. Each call below asks for a sound only when this is false.
        val currentState = level.getBlockState(change.pos)
        val vanillaChangedOpen =
            DoorGeometry.isOpen(change.previousState) != DoorGeometry.isOpen(currentState)

        findActiveOpening(level, change.pos)?.let { active ->
            when (active) {
                is ActiveOpening.Triple -> {
                    // Any redstone change on an opening makes it redstone-controlled. The doors
                    // then stay open while a signal is present and are restored when it is gone.
                    active.value.redstoneControlled = true
                    if (hasSignal(level, active.value)) {
                        setOuterDoors(level, active.value, true, !vanillaChangedOpen)
                        // markDirty is needed here because only the redstoneControlled flag
                        // changed. closeAndRestore marks the data dirty itself.
                        markDirty()
                    } else {
                        closeAndRestore(level, active.value, true, !vanillaChangedOpen)
                    }
                }
                is ActiveOpening.Quad -> {
                    active.value.redstoneControlled = true
                    if (hasSignal(level, active.value)) {
                        setQuadDoors(level, active.value, true, !vanillaChangedOpen)
                        markDirty()
                    } else {
                        closeQuadAndRestore(level, active.value, true, !vanillaChangedOpen)
                    }
                }
            }
            return
        }

        // A new quad activates only when there is a signal. Without one, the return still prevents
        // the triple and pair checks from running on the same position.
        DoorGeometry.findQuad(level, change.pos, config, stateOverrides)?.let { layout ->
            if (hasSignal(level, layout)) {
                activateQuad(level, layout, true, !vanillaChangedOpen)
            }
            return
        }

        DoorGeometry.findTriple(level, change.pos, config, stateOverrides)?.let { layout ->
            if (hasSignal(level, layout)) {
                activateTriple(level, layout, true, !vanillaChangedOpen)
            }
            return
        }

        // Plain pairs are detected without overrides and without any dimension check, and they are
        // skipped when either door belongs to a saved opening.
        DoorGeometry.findPair(level, change.pos, config)?.let { pair ->
            if (!isProtectedPosition(level, pair.first) && !isProtectedPosition(level, pair.second)) {
                // Either door seeing a signal opens both. A door sees one at either half.
                val hasSignal = listOf(pair.first, pair.second).any {
                    level.hasNeighborSignal(it) || (level.getBlockState(it).block is DoorBlock && level.hasNeighborSignal(it.above()))
                }
                // Only the first door may play a sound, so the pair makes at most one.
                setOpen(level, pair.first, hasSignal, !vanillaChangedOpen)
                setOpen(level, pair.second, hasSignal, false)
            }
        }
    }

    /**
     * Creates a quad opening in a fixed order: skip an existing or overlapping opening, check the
     * rear destinations, save the record, open the outer doors, and clear both inner source
     * columns. The rear columns are then checked again. If they are not empty, the record restores
     * itself; otherwise the inner doors are placed open in the rear columns.
     */
    private fun activateQuad(
        level: ServerLevel,
        layout: QuadLayout,
        redstoneControlled: Boolean,
        playDoorSound: Boolean = false
    ) {
        val dimension = dimensionId(level)
        val id = key(dimension, layout.innerLeftDoor.asLong())
        if (quadOpenings.containsKey(id)) {
            return
        }
        if (layout.allPositions().any { isProtectedPosition(level, it) }) {
            return
        }
        if (!DoorGeometry.hasSafeQuadDestinations(level, layout)) {
            return
        }

        val saved = SavedQuadOpening(
            dimension = dimension,
            outerLeftDoor = layout.outerLeftDoor.asLong(),
            outerRightDoor = layout.outerRightDoor.asLong(),
            innerLeftSource = layout.innerLeftDoor.asLong(),
            innerRightSource = layout.innerRightDoor.asLong(),
            innerLeftRear = layout.innerLeftRear.asLong(),
            innerRightRear = layout.innerRightRear.asLong(),
            innerLeftStates = layout.innerLeftStates.map(StateCodec::encode),
            innerRightStates = layout.innerRightStates.map(StateCodec::encode),
            redstoneControlled = redstoneControlled
        )

        quadOpenings[id] = saved
        // Saved before any block is written, so the record exists for recovery even if the world
        // edit is interrupted.
        save()
        setQuadOuterDoors(level, saved, true, playDoorSound)

        replaceCenterColumn(level, layout.innerLeftDoor, Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState())
        replaceCenterColumn(level, layout.innerRightDoor, Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState())
        // On failure, closeQuadAndRestore puts the inner doors back at their sources, closes the
        // outer doors and removes the record.
        if (!rearColumnsAreEmpty(level, saved)) {
            closeQuadAndRestore(level, saved, true)
            return
        }
        // The hinge strings are passed to restoredState, which reverses the facing of any door
        // whose saved hinge differs from the one requested.
        placeMovedDoor(level, BlockPos.of(saved.innerLeftRear), saved.innerLeftStates, true, "left")
        placeMovedDoor(level, BlockPos.of(saved.innerRightRear), saved.innerRightStates, true, "right")
    }

    /**
     * Creates a triple opening: save the record, open both outer doors, then replace the center
     * door column with air. No destination check is needed, because nothing is moved anywhere.
     */
    private fun activateTriple(
        level: ServerLevel,
        layout: TripleLayout,
        redstoneControlled: Boolean,
        playOuterSound: Boolean = false
    ) {
        val dimension = dimensionId(level)
        val id = key(dimension, layout.centerBottom.asLong())
        if (tripleOpenings.containsKey(id)) {
            return
        }
        if (layout.allPositions().any { isProtectedPosition(level, it) }) {
            return
        }

        val saved = SavedTripleOpening(
            dimension = dimension,
            leftDoor = layout.leftDoor.asLong(),
            rightDoor = layout.rightDoor.asLong(),
            centerBottom = layout.centerBottom.asLong(),
            centerStates = layout.centerStates.map(StateCodec::encode),
            redstoneControlled = redstoneControlled
        )

        tripleOpenings[id] = saved
        save()
        setOuterDoors(level, saved, true, playOuterSound)
        replaceCenterColumn(level, layout.centerBottom, Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState())
    }

    /**
     * Returns false and logs when the center column holds anything other than air or the saved
     * door, ignoring open and powered. Otherwise it optionally closes the outer doors, writes the
     * saved center halves back, removes the record and marks the data dirty. Fewer than two saved
     * states already fail the column check, so the restore below always has two states.
     */
    private fun closeAndRestore(
        level: ServerLevel,
        opening: SavedTripleOpening,
        closeOuterDoors: Boolean,
        playOuterSound: Boolean = false
    ): Boolean {
        val center = BlockPos.of(opening.centerBottom)
        if (!columnContainsOnlyAirOrSavedDoor(level, center, opening.centerStates)) {
            logger.warn(
                "Cannot safely restore triple door at {} in {} because its reserved opening is occupied",
                center,
                opening.dimension
            )
            return false
        }
        if (closeOuterDoors) {
            setOuterDoors(level, opening, false, playOuterSound)
        }
        opening.centerStates.map(StateCodec::decode).let { states ->
            if (states.size >= 2) {
                replaceCenterColumn(level, center, states[0], states[1])
            }
        }
        tripleOpenings.remove(key(opening.dimension, opening.centerBottom))
        markDirty()
        return true
    }

    /**
     * Refuses malformed records that have fewer than two states per inner door, and refuses any
     * source or rear cell holding an unexpected block. Otherwise it clears both rear columns, puts
     * the inner doors back closed at their sources with their saved facing, and optionally closes
     * the outer doors. The record is then removed and the data marked dirty.
     */
    private fun closeQuadAndRestore(
        level: ServerLevel,
        opening: SavedQuadOpening,
        closeDoors: Boolean,
        playDoorSound: Boolean = false
    ): Boolean {
        if (opening.innerLeftStates.size < 2 || opening.innerRightStates.size < 2) {
            logger.error("Cannot restore malformed quad-door record in {}", opening.dimension)
            return false
        }

        val leftSource = BlockPos.of(opening.innerLeftSource)
        val rightSource = BlockPos.of(opening.innerRightSource)
        val leftRear = BlockPos.of(opening.innerLeftRear)
        val rightRear = BlockPos.of(opening.innerRightRear)
        if (!quadCellsAreRecoverable(level, opening)) {
            logger.warn(
                "Cannot safely restore quad doors at {} and {} in {} because a source or rear cell contains an unknown block",
                leftSource,
                rightSource,
                opening.dimension
            )
            return false
        }
        replaceCenterColumn(level, leftRear, Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState())
        replaceCenterColumn(level, rightRear, Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState())
        placeMovedDoor(level, leftSource, opening.innerLeftStates, false)
        placeMovedDoor(level, rightSource, opening.innerRightStates, false)
        if (closeDoors) {
            setQuadOuterDoors(level, opening, false, playDoorSound)
        }
        quadOpenings.remove(key(opening.dimension, opening.innerLeftSource))
        markDirty()
        return true
    }

    /**
     * Reads the old block of each half before writing, then notifies the neighbours of each cell
     * using that old block as the source. The lower half is always written before the upper half.
     */
    private fun replaceCenterColumn(
        level: ServerLevel,
        centerBottom: BlockPos,
        lower: BlockState,
        upper: BlockState
    ) {
        val top = centerBottom.above()
        val lowerNeighbor = level.getBlockState(centerBottom).block
        val upperNeighbor = level.getBlockState(top).block
        // Swap both halves without drops or shape updates; neighbours are notified explicitly below.
        val flags = 50
        level.setBlock(centerBottom, lower, flags)
        level.setBlock(top, upper, flags)
        level.updateNeighborsAt(centerBottom, lowerNeighbor)
        level.updateNeighborsAt(top, upperNeighbor)
    }

    /**
     * Does nothing when fewer than two states are saved, so a short record never leaves half a
     * door behind.
     */
    private fun placeMovedDoor(
        level: ServerLevel,
        lowerSource: BlockPos,
        states: List<SavedBlockState>,
        open: Boolean,
        requestedHinge: String? = null
    ) {
        if (states.size < 2) {
            return
        }
        replaceCenterColumn(
            level,
            lowerSource,
            restoredState(states, requestedHinge, open, 0),
            restoredState(states, requestedHinge, open, 1)
        )
    }

    /**
     * Decodes one saved half and sets its open value. When a hinge is requested that differs from
     * the saved one, only the facing is reversed; for example, a saved hinge=right, facing=north
     * with "left" requested gives facing=south with hinge=right.
     */
    private fun restoredState(
        states: List<SavedBlockState>,
        requestedHinge: String?,
        open: Boolean,
        index: Int
    ): BlockState {
        var state = StateCodec.decode(states[index])
        if (requestedHinge != null && DoorGeometry.property(state, "hinge") != requestedHinge) {
            oppositeHorizontalDirection(DoorGeometry.property(state, "facing"))?.let { facing ->
                state = StateCodec.withProperty(state, "facing", facing)
            }
        }
        return DoorGeometry.withOpen(state, open)
    }

    /**
     * Any value other than the four horizontal names gives null, which leaves the facing
     * unchanged.
     */
    private fun oppositeHorizontalDirection(direction: String?): String? = when (direction) {
        "east" -> "west"
        "west" -> "east"
        "north" -> "south"
        "south" -> "north"
        else -> null
    }

    /**
     * True only when each half is either air or the same block as its saved state with matching
     * properties. requiredProperties replaces saved values, so a rear column can be compared
     * against the facing it was given on activation.
     */
    private fun columnContainsOnlyAirOrSavedDoor(
        level: ServerLevel,
        lower: BlockPos,
        states: List<SavedBlockState>,
        requiredProperties: Map<String, String> = emptyMap()
    ): Boolean {
        if (states.size < 2) {
            return false
        }
        val actualLower = level.getBlockState(lower)
        val actualUpper = level.getBlockState(lower.above())
        return (actualLower.isAir || isCompatibleSavedBlock(actualLower, states[0], requiredProperties)) &&
            (actualUpper.isAir || isCompatibleSavedBlock(actualUpper, states[1], requiredProperties))
    }

    /**
     * Compares blocks by identity. It then checks every saved property except open and powered,
     * which are skipped because toggling the door changes them.
     */
    private fun isCompatibleSavedBlock(
        actual: BlockState,
        saved: SavedBlockState,
        requiredProperties: Map<String, String> = emptyMap()
    ): Boolean {
        val expected = StateCodec.decode(saved)
        if (actual.block !== expected.block) {
            return false
        }
        return saved.properties.all { (name, savedValue) ->
            if (name == "open" || name == "powered") {
                return@all true
            }
            DoorGeometry.property(actual, name) == (requiredProperties[name] ?: savedValue)
        }
    }

    /**
     * All four rear cells must be air. Any non-air block aborts the move in activateQuad.
     */
    private fun rearColumnsAreEmpty(level: ServerLevel, opening: SavedQuadOpening): Boolean {
        val leftRear = BlockPos.of(opening.innerLeftRear)
        val rightRear = BlockPos.of(opening.innerRightRear)
        return level.getBlockState(leftRear).isAir &&
            level.getBlockState(leftRear.above()).isAir &&
            level.getBlockState(rightRear).isAir &&
            level.getBlockState(rightRear.above()).isAir
    }

    /**
     * The right door is asked for a sound only if the left door did not play one, so the two doors
     * make at most one sound.
     */
    private fun setOuterDoors(
        level: ServerLevel,
        opening: SavedTripleOpening,
        open: Boolean,
        playSound: Boolean = false
    ) {
        val leftChanged = setOpen(level, BlockPos.of(opening.leftDoor), open, playSound)
        setOpen(level, BlockPos.of(opening.rightDoor), open, playSound && !leftChanged)
    }

    private fun setQuadOuterDoors(
        level: ServerLevel,
        opening: SavedQuadOpening,
        open: Boolean,
        playSound: Boolean = false
    ) {
        val leftChanged = setOpen(level, BlockPos.of(opening.outerLeftDoor), open, playSound)
        setOpen(level, BlockPos.of(opening.outerRightDoor), open, playSound && !leftChanged)
    }

    /**
     * Uses the rear positions because the inner doors live there while the opening is active. The
     * chained flag allows at most one of the four doors to play a sound.
     */
    private fun setQuadDoors(
        level: ServerLevel,
        opening: SavedQuadOpening,
        open: Boolean,
        playSound: Boolean = false
    ) {
        var soundPlayed = setOpen(level, BlockPos.of(opening.outerLeftDoor), open, playSound)
        soundPlayed = setOpen(level, BlockPos.of(opening.innerLeftRear), open, playSound && !soundPlayed) || soundPlayed
        soundPlayed = setOpen(level, BlockPos.of(opening.innerRightRear), open, playSound && !soundPlayed) || soundPlayed
        setOpen(level, BlockPos.of(opening.outerRightDoor), open, playSound && !soundPlayed)
    }

    /**
     * Moves to the door's lower half through baseDoorPos. When a sound is wanted and the state
     * changes, it uses DoorBlock.setOpen with no entity; otherwise it writes the new open value
     * with UPDATE_ALL if the block has an open state. It then brings the upper half into line and
     * returns true only when the sound path was taken.
     */
    private fun setOpen(
        level: ServerLevel,
        rawPos: BlockPos,
        open: Boolean,
        playSound: Boolean = false
    ): Boolean {
        val pos = DoorGeometry.baseDoorPos(level, rawPos)
        var state = level.getBlockState(pos)
        val door = state.block as? DoorBlock
        var soundPlayed = false
        if (door != null && DoorGeometry.isOpen(state) != open && playSound) {
            door.setOpen(null, level, state, pos, open)
            soundPlayed = true
        } else if (DoorGeometry.isOpen(state) != null && DoorGeometry.isOpen(state) != open) {
            level.setBlock(pos, DoorGeometry.withOpen(state, open), Block.UPDATE_ALL)
        }
        // Read again because the write above may have changed the lower half.
        state = level.getBlockState(pos)
        if (state.block is DoorBlock) {
            val upperPos = pos.above()
            val upperState = level.getBlockState(upperPos)
            if (upperState.block is DoorBlock && DoorGeometry.isOpen(upperState) != open) {
                level.setBlock(upperPos, DoorGeometry.withOpen(upperState, open), Block.UPDATE_ALL)
            }
        }
        return soundPlayed
    }

    /**
     * Runs on every tick. When checkProtection is false, blocks that have entered an opening are
     * not cleared by force; the opening is only restored when the restore is possible.
     */
    private fun validateOpenings(checkProtection: Boolean) {
        for (opening in tripleOpenings.values.toList()) {
            val level = level(opening.dimension) ?: continue
            val center = BlockPos.of(opening.centerBottom)
            // A non-air center means the opening is treated as closed. The restore is tried first,
            // and only if it is refused on a protection tick are the intruding blocks destroyed
            // with drops, after which the checks go on.
            if (!level.getBlockState(center).isAir || !level.getBlockState(center.above()).isAir) {
                if (closeAndRestore(level, opening, true) || !checkProtection || !config.protectTripleOpening) {
                    continue
                }
                enforceAir(level, center)
                enforceAir(level, center.above())
            }
            val left = level.getBlockState(BlockPos.of(opening.leftDoor))
            val right = level.getBlockState(BlockPos.of(opening.rightDoor))
            // A missing outer door restores the center without touching whatever is left at the
            // door positions.
            if (left.block !is DoorBlock || right.block !is DoorBlock) {
                closeAndRestore(level, opening, false)
                continue
            }
            val leftOpen = DoorGeometry.isOpen(left) == true
            val rightOpen = DoorGeometry.isOpen(right) == true
            // Both outer doors closed counts as the opening being closed, so the center door comes
            // back.
            if (!leftOpen && !rightOpen) {
                closeAndRestore(level, opening, false)
                continue
            }
            // Exactly one outer door open means the pair fell out of step, so both are opened.
            if (leftOpen != rightOpen) {
                setOuterDoors(level, opening, true)
            }
            val hasSignal = hasSignal(level, opening)
            // A manual opening that gains a signal becomes redstone-controlled. A
            // redstone-controlled opening that loses its signal closes with a sound.
            if (hasSignal && !opening.redstoneControlled) {
                opening.redstoneControlled = true
                setOuterDoors(level, opening, true)
                markDirty()
            } else if (opening.redstoneControlled && !hasSignal) {
                closeAndRestore(level, opening, true, true)
            }
        }

        // A quad is considered intact only when all four active door columns are complete doors
        // and both inner source columns are air.
        for (opening in quadOpenings.values.toList()) {
            val level = level(opening.dimension) ?: continue
            val innerLeft = BlockPos.of(opening.innerLeftSource)
            val innerRight = BlockPos.of(opening.innerRightSource)
            val doors = quadActiveDoorPositions(opening)
            val hasAllDoors = doors.all { isCompleteDoorColumn(level, it) }
            val innerSourcesClear = level.getBlockState(innerLeft).isAir &&
                level.getBlockState(innerLeft.above()).isAir &&
                level.getBlockState(innerRight).isAir &&
                level.getBlockState(innerRight.above()).isAir
            if (!hasAllDoors || !innerSourcesClear) {
                val repaired = closeQuadAndRestore(level, opening, true)
                // If the first restore is refused on a protection tick, only the source cells are
                // cleared before retrying. The retry is still refused if a rear cell holds an
                // unexpected block.
                if (!repaired && checkProtection && config.protectQuadOpening) {
                    enforceAir(level, innerLeft)
                    enforceAir(level, innerLeft.above())
                    enforceAir(level, innerRight)
                    enforceAir(level, innerRight.above())
                    closeQuadAndRestore(level, opening, true)
                }
                continue
            }
            // Read from the four active positions: the outer doors and the two inner doors in
            // their rear columns.
            val openStates = doors.map { DoorGeometry.isOpen(level.getBlockState(it)) == true }
            if (openStates.none { it }) {
                closeQuadAndRestore(level, opening, false)
                continue
            }
            if (!openStates.all { it }) {
                setQuadDoors(level, opening, true)
            }
            val hasSignal = hasSignal(level, opening)
            if (hasSignal && !opening.redstoneControlled) {
                opening.redstoneControlled = true
                setQuadDoors(level, opening, true)
                markDirty()
            } else if (opening.redstoneControlled && !hasSignal) {
                closeQuadAndRestore(level, opening, true, true)
            }
        }
    }

    /**
     * The four columns that hold doors while a quad opening is active.
     */
    private fun quadActiveDoorPositions(opening: SavedQuadOpening): List<BlockPos> = listOf(
        BlockPos.of(opening.outerLeftDoor),
        BlockPos.of(opening.innerLeftRear),
        BlockPos.of(opening.innerRightRear),
        BlockPos.of(opening.outerRightDoor)
    )

    /**
     * True when the lower cell is a lower door half, the upper cell is not a lower half, and both
     * are the same door block.
     */
    private fun isCompleteDoorColumn(level: ServerLevel, lower: BlockPos): Boolean {
        val bottom = level.getBlockState(lower)
        val upper = level.getBlockState(lower.above())
        return bottom.block is DoorBlock &&
            upper.block is DoorBlock &&
            DoorGeometry.isLowerDoor(bottom) &&
            !DoorGeometry.isLowerDoor(upper) &&
            bottom.block === upper.block
    }

    /**
     * "active" checks that the outer positions hold door blocks, not whether they are open.
     * Anything that is not active but passes the restore check is "recoverable".
     */
    private fun tripleRecoveryStatus(level: ServerLevel, opening: SavedTripleOpening): String {
        val center = BlockPos.of(opening.centerBottom)
        val active = level.getBlockState(center).isAir &&
            level.getBlockState(center.above()).isAir &&
            level.getBlockState(BlockPos.of(opening.leftDoor)).block is DoorBlock &&
            level.getBlockState(BlockPos.of(opening.rightDoor)).block is DoorBlock
        return when {
            active -> "active"
            columnContainsOnlyAirOrSavedDoor(level, center, opening.centerStates) -> "recoverable"
            else -> "blocked"
        }
    }

    private fun quadRecoveryStatus(level: ServerLevel, opening: SavedQuadOpening): String {
        val active = quadActiveDoorPositions(opening).all { isCompleteDoorColumn(level, it) } &&
            level.getBlockState(BlockPos.of(opening.innerLeftSource)).isAir &&
            level.getBlockState(BlockPos.of(opening.innerLeftSource).above()).isAir &&
            level.getBlockState(BlockPos.of(opening.innerRightSource)).isAir &&
            level.getBlockState(BlockPos.of(opening.innerRightSource).above()).isAir
        return when {
            active -> "active"
            quadCellsAreRecoverable(level, opening) -> "recoverable"
            else -> "blocked"
        }
    }

    /**
     * Source columns must match the saved states as they are. Rear columns must match the states
     * that activateQuad placed there, where the facing may have been reversed for the requested
     * hinge.
     */
    private fun quadCellsAreRecoverable(level: ServerLevel, opening: SavedQuadOpening): Boolean {
        val leftSource = BlockPos.of(opening.innerLeftSource)
        val rightSource = BlockPos.of(opening.innerRightSource)
        val leftRear = BlockPos.of(opening.innerLeftRear)
        val rightRear = BlockPos.of(opening.innerRightRear)
        return columnContainsOnlyAirOrSavedDoor(level, leftSource, opening.innerLeftStates) &&
            columnContainsOnlyAirOrSavedDoor(level, rightSource, opening.innerRightStates) &&
            columnContainsOnlyAirOrSavedDoor(
                level,
                leftRear,
                opening.innerLeftStates,
                temporaryDoorExpectedProperties(opening.innerLeftStates, "left")
            ) &&
            columnContainsOnlyAirOrSavedDoor(
                level,
                rightRear,
                opening.innerRightStates,
                temporaryDoorExpectedProperties(opening.innerRightStates, "right")
            )
    }

    /**
     * For example, a saved lower half with hinge=right and facing=east checked against "left"
     * gives {facing=west}. A matching hinge, an empty list, or a facing with no horizontal
     * opposite gives an empty map, meaning the saved values are used.
     */
    private fun temporaryDoorExpectedProperties(
        states: List<SavedBlockState>,
        temporaryHinge: String
    ): Map<String, String> {
        val lower = states.firstOrNull() ?: return emptyMap()
        if (lower.properties["hinge"] == temporaryHinge) return emptyMap()
        val oppositeFacing = oppositeHorizontalDirection(lower.properties["facing"]) ?: return emptyMap()
        return mapOf("facing" to oppositeFacing)
    }

    private fun describeColumn(level: ServerLevel, lower: BlockPos): String {
        val lowerState = describeState(level.getBlockState(lower))
        val upperState = describeState(level.getBlockState(lower.above()))
        return "${formatPos(lower)} $lowerState; ${formatPos(lower.above())} $upperState"
    }

    /**
     * Uses the block's registry key. ",open=" is added only for states that have an open value.
     */
    private fun describeState(state: BlockState): String {
        val id = BuiltInRegistries.BLOCK.getKey(state.block)
        val open = DoorGeometry.isOpen(state)?.let { ",open=$it" } ?: ""
        return "$id$open"
    }

    private fun describeSavedStates(states: List<SavedBlockState>): String {
        if (states.isEmpty()) {
            return "<missing>"
        }
        return states.joinToString(" | ") { state ->
            val properties = state.properties.entries.joinToString(",") {
                "${it.key}=${it.value}"
            }
            "${state.blockId}{$properties}"
        }
    }

    private fun formatPos(pos: BlockPos): String = "(${pos.x}, ${pos.y}, ${pos.z})"

    /**
     * The first pass maps each changed position to its oldest previous state. The second pass also
     * covers the other half of each changed door, if that half was not itself queued and is still
     * a door, by taking its current state with the changed half's old open and powered values. For
     * example, a lower half at y=64 that was closed gives y=65 the current upper half with
     * open=false.
     */
    private fun redstoneStateOverrides(
        level: ServerLevel,
        changes: Collection<RedstoneChange>
    ): Map<BlockPos, BlockState> {
        val overrides = LinkedHashMap<BlockPos, BlockState>()
        for (change in changes) {
            overrides.putIfAbsent(change.pos, change.previousState)
        }
        for (change in changes) {
            val changedState = change.previousState
            if (changedState.block !is DoorBlock) {
                continue
            }
            val neighbor = if (DoorGeometry.isLowerDoor(changedState)) {
                change.pos.above()
            } else {
                change.pos.below()
            }
            if (overrides.containsKey(neighbor)) {
                continue
            }
            val open = DoorGeometry.isOpen(changedState) ?: false
            val powered = DoorGeometry.booleanProperty(changedState, "powered")
            val currentNeighbor = level.getBlockState(neighbor)
            if (currentNeighbor.block !is DoorBlock) {
                continue
            }
            var restored = DoorGeometry.withOpen(currentNeighbor, open)
            if (powered != null) {
                restored = DoorGeometry.withBoolean(restored, "powered", powered)
            }
            overrides[neighbor] = restored
        }
        return overrides
    }

    /**
     * Destroys the block with drops, then sets air with UPDATE_ALL. Each cell it actually clears
     * is logged; cells that are already air are left alone.
     */
    private fun enforceAir(level: ServerLevel, pos: BlockPos) {
        if (level.getBlockState(pos).isAir) {
            return
        }
        level.destroyBlock(pos, true)
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
        logger.warn("Removed a block that entered a protected linked-door opening at {} in {}", pos, dimensionId(level))
    }

    /**
     * A linear scan that checks triples before quads and returns the first record covering the
     * position. The protected position set is rebuilt for every record on every call, so the cost
     * grows with the number of openings.
     */
    private fun findActiveOpening(level: ServerLevel, pos: BlockPos): ActiveOpening? {
        val dimension = dimensionId(level)
        tripleOpenings.values.firstOrNull {
            it.dimension == dimension && protectedPositions(it).contains(pos.asLong())
        }?.let { return ActiveOpening.Triple(it) }
        quadOpenings.values.firstOrNull {
            it.dimension == dimension && protectedPositions(it).contains(pos.asLong())
        }?.let { return ActiveOpening.Quad(it) }
        return null
    }

    /**
     * Only the air cells are reserved here: the center column of a triple and the two inner source
     * columns of a quad. Door cells are covered by the active-opening check in blocksPlacement
     * instead.
     */
    private fun isReserved(level: ServerLevel, pos: BlockPos): Boolean {
        val dimension = dimensionId(level)
        if (config.protectTripleOpening && tripleOpenings.values.any {
                it.dimension == dimension &&
                    (pos.asLong() == it.centerBottom || pos.asLong() == BlockPos.of(it.centerBottom).above().asLong())
            }) {
            return true
        }
        if (config.protectQuadOpening && quadOpenings.values.any { opening ->
                if (opening.dimension != dimension) {
                    return@any false
                }
                val leftSource = BlockPos.of(opening.innerLeftSource)
                val rightSource = BlockPos.of(opening.innerRightSource)
                pos == leftSource || pos == leftSource.above() || pos == rightSource || pos == rightSource.above()
            }) {
            return true
        }
        return false
    }

    private fun isProtectedPosition(level: ServerLevel, pos: BlockPos): Boolean =
        findActiveOpening(level, pos) != null

    /**
     * The support of a column is the cell directly below its lower half; for example, a leftDoor
     * at (10, 64, 5) gives (10, 63, 5). Triples cover three columns, including the center, and
     * quads cover all six.
     */
    private fun isProtectedSupport(level: ServerLevel, pos: BlockPos): Boolean {
        val dimension = dimensionId(level)
        if (config.protectTripleOpening && tripleOpenings.values.any { opening ->
                opening.dimension == dimension &&
                    listOf(opening.leftDoor, opening.rightDoor, opening.centerBottom).any {
                        BlockPos.of(it).below() == pos
                    }
            }) {
            return true
        }
        return config.protectQuadOpening && quadOpenings.values.any { opening ->
            opening.dimension == dimension &&
                listOf(
                    opening.outerLeftDoor,
                    opening.innerLeftSource,
                    opening.innerRightSource,
                    opening.outerRightDoor,
                    opening.innerLeftRear,
                    opening.innerRightRear
                ).any { BlockPos.of(it).below() == pos }
        }
    }

    /**
     * Six cells: the lower and upper cells of the left, right and center columns.
     */
    private fun protectedPositions(opening: SavedTripleOpening): Set<Long> {
        val left = BlockPos.of(opening.leftDoor)
        val right = BlockPos.of(opening.rightDoor)
        val center = BlockPos.of(opening.centerBottom)
        return setOf(
            left.asLong(),
            left.above().asLong(),
            right.asLong(),
            right.above().asLong(),
            center.asLong(),
            center.above().asLong()
        )
    }

    /**
     * Twelve cells, covering both halves of all six quad columns, including the rear ones.
     */
    private fun protectedPositions(opening: SavedQuadOpening): Set<Long> = buildSet {
        listOf(
            opening.outerLeftDoor,
            opening.innerLeftSource,
            opening.innerRightSource,
            opening.outerRightDoor,
            opening.innerLeftRear,
            opening.innerRightRear
        ).map(BlockPos::of).forEach { lower ->
            add(lower.asLong())
            add(lower.above().asLong())
        }
    }

    private fun hasSignal(level: ServerLevel, opening: SavedTripleOpening): Boolean {
        val center = BlockPos.of(opening.centerBottom)
        return level.hasNeighborSignal(BlockPos.of(opening.leftDoor)) ||
            level.hasNeighborSignal(BlockPos.of(opening.leftDoor).above()) ||
            level.hasNeighborSignal(BlockPos.of(opening.rightDoor)) ||
            level.hasNeighborSignal(BlockPos.of(opening.rightDoor).above()) ||
            level.hasNeighborSignal(center) ||
            level.hasNeighborSignal(center.above())
    }

    private fun hasSignal(level: ServerLevel, layout: TripleLayout): Boolean =
        level.hasNeighborSignal(layout.leftDoor) ||
            level.hasNeighborSignal(layout.leftDoor.above()) ||
            level.hasNeighborSignal(layout.rightDoor) ||
            level.hasNeighborSignal(layout.rightDoor.above()) ||
            level.hasNeighborSignal(layout.centerBottom) ||
            level.hasNeighborSignal(layout.centerBottom.above())

    /**
     * A saved quad checks all six columns, including the rears that hold doors while active. The
     * layout version below checks only the four columns that hold doors before activation.
     */
    private fun hasSignal(level: ServerLevel, opening: SavedQuadOpening): Boolean =
        listOf(
            opening.outerLeftDoor,
            opening.innerLeftSource,
            opening.innerRightSource,
            opening.outerRightDoor,
            opening.innerLeftRear,
            opening.innerRightRear
        ).map(BlockPos::of).any {
            level.hasNeighborSignal(it) || level.hasNeighborSignal(it.above())
        }

    private fun hasSignal(level: ServerLevel, layout: QuadLayout): Boolean =
        listOf(
            layout.outerLeftDoor,
            layout.innerLeftDoor,
            layout.innerRightDoor,
            layout.outerRightDoor
        ).any { level.hasNeighborSignal(it) || level.hasNeighborSignal(it.above()) }

    /**
     * Searches the loaded levels one by one and returns null when none has this dimension id.
     */
    private fun level(dimension: String): ServerLevel? =
        server.allLevels.firstOrNull { dimensionId(it) == dimension }

    private fun dimensionId(level: ServerLevel): String =
        level.dimension().identifier().toString()

    private fun markDirty() {
        dirty = true
    }

    /**
     * The anchor is a packed BlockPos long. For example, key("minecraft:overworld", 36) gives
     * "minecraft:overworld@36".
     */
    private fun key(dimension: String, anchor: Long): String = "$dimension@$anchor"

    /**
     * Rebuilt on every call, sorted by dimension string and then by the signed anchor value. An id
     * stays stable for as long as its record exists.
     */
    private fun recoveryTargets(): List<RecoveryTarget> =
        buildList {
            tripleOpenings.values.forEach {
                add(RecoveryTarget(
                    recoveryId("t", it.dimension, it.centerBottom),
                    "triple",
                    it.dimension,
                    it.centerBottom,
                    triple = it
                ))
            }
            quadOpenings.values.forEach {
                add(RecoveryTarget(
                    recoveryId("q", it.dimension, it.innerLeftSource),
                    "quad",
                    it.dimension,
                    it.innerLeftSource,
                    quad = it
                ))
            }
        }.sortedWith(compareBy<RecoveryTarget> { it.dimension }.thenBy { it.anchor })

    private fun recoveryTarget(id: String): RecoveryTarget? =
        recoveryTargets().firstOrNull { it.id == id }

    /**
     * Made of a type letter, the dimension in unpadded URL-safe Base64, and the anchor as an
     * unsigned base-36 number; for example, an anchor of 36 becomes "10". Negative packed
     * positions therefore produce digits with no minus sign.
     */
    private fun recoveryId(type: String, dimension: String, anchor: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val encodedDimension = encoder.encodeToString(dimension.toByteArray(Charsets.UTF_8))
        return "$type-$encodedDimension-${java.lang.Long.toUnsignedString(anchor, 36)}"
    }

    /**
     * Records which map the match came from, so each caller can apply the right restore or open
     * logic.
     */
    private sealed interface ActiveOpening {
        data class Triple(val value: SavedTripleOpening) : ActiveOpening
        data class Quad(val value: SavedQuadOpening) : ActiveOpening
    }

    /**
     * recoveryTargets sets exactly one of triple or quad. A target with neither is reported as an
     * invalid record.
     */
    data class RecoveryTarget(
        val id: String,
        val type: String,
        val dimension: String,
        val anchor: Long,
        val triple: SavedTripleOpening? = null,
        val quad: SavedQuadOpening? = null
    )

    /**
     * A click captured when it arrives and applied on the next tick, together with the level and
     * clicked position it was read from.
     */
    private sealed interface PendingInteraction {
        val level: ServerLevel
        val clicked: BlockPos

        data class Active(
            override val level: ServerLevel,
            override val clicked: BlockPos,
            val opening: ActiveOpening
        ) : PendingInteraction

        /**
         * wasOpen holds the door state read before the click was applied, and is compared against
         * the state on the next tick.
         */
        data class Quad(
            override val level: ServerLevel,
            override val clicked: BlockPos,
            val layout: QuadLayout,
            val wasOpen: Boolean
        ) : PendingInteraction

        data class Triple(
            override val level: ServerLevel,
            override val clicked: BlockPos,
            val layout: TripleLayout,
            val wasOpen: Boolean
        ) : PendingInteraction

        data class Pair(
            override val level: ServerLevel,
            override val clicked: BlockPos,
            val pair: LinkedPair,
            val wasOpen: Boolean
        ) : PendingInteraction
    }

    /**
     * One redstone-triggered change, storing the dimension id, an immutable position and the block
     * state from before the change.
     */
    private data class RedstoneChange(
        val dimension: String,
        val pos: BlockPos,
        val previousState: BlockState
    )
}
