/*
 * Recognises groups of door-like blocks that should operate together: side-by-side pairs of doors,
 * trapdoors or fence gates, rows of three doors whose middle is a door or two open trapdoors, and
 * rows of four doors. Each finder starts from the clicked position and moves an upper door half
 * down to its lower half. It then checks the config toggle for that shape and tests neighbouring
 * states by their string property values (facing, hinge, half, open). findTriple and findQuad read
 * through an optional map of override states, so a caller can test states not yet placed in the
 * level; the quad's rear air checks always read the level itself.
 */
package one.dot.doorchestra

import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.DoorBlock
import net.minecraft.world.level.block.FenceGateBlock
import net.minecraft.world.level.block.TrapDoorBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property

object DoorGeometry {
    /**
     * One direction per horizontal axis; the other side of a row is reached through axis.opposite,
     * so rows on both x and z are covered.
     */
    private val rowAxes = listOf(Direction.EAST, Direction.SOUTH)

    /**
     * Returns the first horizontal neighbour of the base that passes every check, or null. A
     * failing candidate only skips to the next one, so a bad neighbour on one side does not hide a
     * valid one on the other.
     */
    fun findPair(level: Level, clicked: BlockPos, config: DoorchestraConfig): LinkedPair? {
        // Clicking a door's upper half is handled the same as clicking its lower half.
        val base = baseDoorPos(level, clicked)
        val state = level.getBlockState(base)
        // Each block kind has its own toggle; any other block yields false and so no pair.
        val enabled = when (state.block) {
            is DoorBlock -> config.doubleDoors
            is TrapDoorBlock -> config.doubleTrapdoors
            is FenceGateBlock -> config.doubleFenceGates
            else -> false
        }
        if (!enabled) return null

        for (horizontal in Direction.Plane.HORIZONTAL) {
            val neighbor = base.relative(horizontal)
            val neighborState = level.getBlockState(neighbor)
            if (!sameKind(state, neighborState)) continue
            // Two doors of different blocks, for example different materials, are accepted only
            // when mixed materials are allowed.
            if (!config.allowMixedMaterials && state.block != neighborState.block) continue
            if (config.requireMatchingFacing && property(state, "facing") != property(neighborState, "facing")) continue

            if (state.block is DoorBlock) {
                // Base is a lower half here when it is a door, so the partner must be the lower
                // half at the same height.
                if (!isLowerDoor(neighborState)) continue
                val facing = property(state, "facing") ?: continue
                // The partner must sit beside the door, not in front of or behind it: a door
                // facing north (z axis) only pairs with an east or west neighbour (x axis).
                if (axisName(horizontal) == axisNameFromFacing(facing)) continue
                if (config.requireOppositeDoorHinges && property(state, "hinge") == property(neighborState, "hinge")) continue
                // A left-hinged door's partner sits on its right, and a right-hinged door's on its left.
                val right = rightOf(direction(facing) ?: continue)
                // Worked case: facing north gives right = east, so a left-hinged door accepts only
                // its east neighbour and a right-hinged one only its west neighbour; any hinge
                // value other than left takes the opposite side.
                if (config.requireOppositeDoorHinges && horizontal != if (property(state, "hinge") == "left") right else right.opposite) continue
            } else {
                val facing = property(state, "facing") ?: continue
                if (axisName(horizontal) == axisNameFromFacing(facing)) continue
                // Trapdoors also need the same half; fence gates need nothing beyond the sideways
                // offset and the config checks above.
                if (state.block is TrapDoorBlock && property(state, "half") != property(neighborState, "half")) continue
            }
            // immutable() keeps the stored positions fixed even if a mutable position was passed
            // in.
            return LinkedPair(base.immutable(), neighbor.immutable())
        }
        return null
    }

    fun findTriple(
        level: Level,
        clicked: BlockPos,
        config: DoorchestraConfig,
        stateOverrides: Map<BlockPos, BlockState> = emptyMap(),
    ): TripleLayout? {
        if (!config.tripleDoors) return null

        // Trying the block below as well lets a click on an upper half find the row; the linked
        // set keeps the clicked position first.
        val bases = linkedSetOf(clicked, clicked.below())
        for (base in bases) {
            for (axis in rowAxes) {
                // The clicked block may be the center or either outer door of the row
                val candidateBases = listOf(
                    base,
                    base.relative(axis),
                    base.relative(axis.opposite),
                )
                // left and right are always the outer doors: with axis east and center at x=5 they
                // are at x=4 and x=6.
                for (center in candidateBases) {
                    val left = center.relative(axis.opposite)
                    val right = center.relative(axis)
                    val leftState = stateAt(level, left, stateOverrides)
                    val rightState = stateAt(level, right, stateOverrides)
                    if (leftState.block !is DoorBlock || rightState.block !is DoorBlock) continue
                    // isOpen(...) != false also rejects a state with no open property, because
                    // null is not false.
                    if (!isLowerDoor(leftState) || !isLowerDoor(rightState) || isOpen(leftState) != false || isOpen(rightState) != false) continue

                    val facing = property(leftState, "facing") ?: continue
                    if (property(rightState, "facing") != facing) continue
                    // The row must run across the doors' facing, as in findPair.
                    if (axisName(axis) == axisNameFromFacing(facing)) continue
                    if (config.requireOppositeDoorHinges && property(leftState, "hinge") == property(rightState, "hinge")) continue
                    if (!config.allowMixedMaterials && leftState.block != rightState.block) continue

                    val leftTop = stateAt(level, left.above(), stateOverrides)
                    val rightTop = stateAt(level, right.above(), stateOverrides)
                    // Both outer doors need a closed upper half of the same block, facing and
                    // hinge.
                    if (!isMatchingUpperHalf(leftState, leftTop) || !isMatchingUpperHalf(rightState, rightTop)) continue

                    val centerState = stateAt(level, center, stateOverrides)
                    val centerTop = stateAt(level, center.above(), stateOverrides)

                    // The center column is either a closed door or a pair of open trapdoors flush with the outer doors
                    val centerColumn = when {
                        centerState.block is DoorBlock &&
                            centerTop.block is DoorBlock &&
                            isLowerDoor(centerState) &&
                            !isLowerDoor(centerTop) &&
                            isOpen(centerState) == false &&
                            isOpen(centerTop) == false &&
                            property(centerState, "facing") == facing &&
                            property(centerTop, "facing") == facing &&
                            centerState.block == centerTop.block &&
                            (config.allowMixedMaterials || centerState.block == leftState.block) -> {
                            listOf(centerState, centerTop)
                        }
                        // Both trapdoors must be open and must line up with the left door at the
                        // same height on the facing axis. With mixed materials off, only the two
                        // trapdoors are compared to each other.
                        centerState.block is TrapDoorBlock &&
                            centerTop.block is TrapDoorBlock &&
                            isOpen(centerState) == true &&
                            isOpen(centerTop) == true &&
                            hasSameDoorPlane(level, left, leftState, center, centerState, facing) &&
                            hasSameDoorPlane(level, left.above(), leftTop, center.above(), centerTop, facing) &&
                            (config.allowMixedMaterials || centerState.block == centerTop.block) -> {
                            listOf(centerState, centerTop)
                        }
                        else -> continue
                    }

                    val layout = TripleLayout(left, right, center, centerColumn)
                    // A layout reached from the lower base or a shifted center may not contain the
                    // clicked block; such a layout is skipped and the search goes on.
                    if (clicked in layout.allPositions()) {
                        return layout
                    }
                }
            }
        }

        return null
    }

    /**
     * Finds a closed row of exactly four doors holding the clicked one, with left and right hinges
     * on its outer doors and two air blocks one step along the facing from each outer door.
     */
    fun findQuad(
        level: Level,
        clicked: BlockPos,
        config: DoorchestraConfig,
        stateOverrides: Map<BlockPos, BlockState> = emptyMap(),
    ): QuadLayout? {
        if (!config.quadDoors) return null

        val clickedState = stateAt(level, clicked, stateOverrides)
        val base = if (clickedState.block is DoorBlock && !isLowerDoor(clickedState)) clicked.below() else clicked
        val baseState = stateAt(level, base, stateOverrides)
        if (baseState.block !is DoorBlock || !isLowerDoor(baseState)) return null
        val facing = direction(property(baseState, "facing")) ?: return null
        // The row runs along rightOf(facing); for a door facing north that is east, so positions
        // grow eastward.
        val axis = rightOf(facing)

        // Try each of the four slots the clicked door could occupy in the row
        for (start in 0..3) {
            // start is the clicked door's slot: with base at x=10 facing north and start = 1, the
            // row covers x=9 to x=12.
            val leftBase = base.relative(axis.opposite, start)
            val positions = listOf(
                leftBase,
                leftBase.relative(axis),
                leftBase.relative(axis, 2),
                leftBase.relative(axis, 3),
            )
            val bottomStates = positions.map { stateAt(level, it, stateOverrides) }
            val topStates = positions.map { stateAt(level, it.above(), stateOverrides) }
            val allClosed = bottomStates.all { it.block is DoorBlock && isLowerDoor(it) && isOpen(it) == false }
            val sameFacing = bottomStates.all { direction(property(it, "facing")) == facing }
            val hinges = bottomStates.map { property(it, "hinge") }
            // Only the outer hinges are checked; the two middle doors may have either hinge.
            val validHinges = hinges.first() == "left" && hinges.last() == "right"
            val materialsFine = config.allowMixedMaterials || bottomStates.all { it.block == bottomStates.first().block }
            val topsMatch = positions.indices.all { isMatchingUpperHalf(bottomStates[it], topStates[it]) }
            if (!allClosed || !sameFacing || !validHinges || !materialsFine || !topsMatch) continue
            // A same-facing lower door just beyond either end would make the row longer than four,
            // so this offset is rejected.
            if (isMatchingRowDoor(level, positions.first().relative(axis.opposite), facing, stateOverrides)) continue
            if (isMatchingRowDoor(level, positions.last().relative(axis), facing, stateOverrides)) continue

            // These columns are read from the level even when overrides are given.
            val innerLeftRear = positions[0].relative(facing)
            val innerRightRear = positions[3].relative(facing)
            if (!isEmptyColumn(level, innerLeftRear) || !isEmptyColumn(level, innerRightRear)) continue

            // The middle doors' bottom and top states are kept alongside the six positions.
            return QuadLayout(
                positions[0].immutable(),
                positions[1].immutable(),
                positions[2].immutable(),
                positions[3].immutable(),
                innerLeftRear.immutable(),
                innerRightRear.immutable(),
                listOf(bottomStates[1], topStates[1]),
                listOf(bottomStates[2], topStates[2]),
            )
        }

        return null
    }

    /**
     * Re-reads the level to check that both rear columns of a found layout are still air.
     */
    fun hasSafeQuadDestinations(level: Level, layout: QuadLayout): Boolean =
        isEmptyColumn(level, layout.innerLeftRear) && isEmptyColumn(level, layout.innerRightRear)

    /**
     * Only a door's upper half moves down one block; every other position is returned unchanged.
     */
    fun baseDoorPos(level: Level, pos: BlockPos): BlockPos {
        val state = level.getBlockState(pos)
        return if (state.block is DoorBlock && !isLowerDoor(state)) pos.below() else pos
    }

    /**
     * Null when the state has no property named open; otherwise the value is cast to Boolean.
     */
    fun isOpen(state: BlockState): Boolean? =
        state.properties.firstOrNull { it.name == "open" }?.let { state.getValue(it) as Boolean }

    fun withOpen(state: BlockState, open: Boolean): BlockState = withBoolean(state, "open", open)

    fun booleanProperty(state: BlockState, name: String): Boolean? =
        state.properties.firstOrNull { it.name == name }?.let { state.getValue(it) as Boolean }

    /**
     * Looks the property up by name and returns the state unchanged when it is missing.
     */
    fun withBoolean(state: BlockState, name: String, value: Boolean): BlockState {
        val prop = state.properties.firstOrNull { it.name == name } ?: return state
        @Suppress("UNCHECKED_CAST")
        return state.setValue(prop as Property<Boolean>, value)
    }

    /**
     * Compares the serialised half value, so trapdoor halves and blocks without a half count as
     * not lower.
     */
    fun isLowerDoor(state: BlockState): Boolean = property(state, "half")?.lowercase() == "lower"

    /**
     * Gives the property's serialised value name, or null when the state has no property of that
     * name; every facing and hinge comparison in this object uses these strings.
     */
    fun property(state: BlockState, name: String): String? {
        val found = state.properties.firstOrNull { it.name == name } ?: return null
        return valueName(state, found)
    }

    /**
     * True only when both are doors, both trapdoors or both fence gates.
     */
    private fun sameKind(first: BlockState, second: BlockState): Boolean = when (first.block) {
        is DoorBlock -> second.block is DoorBlock
        is TrapDoorBlock -> second.block is TrapDoorBlock
        is FenceGateBlock -> second.block is FenceGateBlock
        else -> false
    }

    /**
     * An override for a position replaces the level's state there.
     */
    private fun stateAt(level: Level, pos: BlockPos, stateOverrides: Map<BlockPos, BlockState>): BlockState =
        stateOverrides[pos] ?: level.getBlockState(pos)

    /**
     * The lower half's own open state is not read here, only the upper half's.
     */
    private fun isMatchingUpperHalf(lower: BlockState, upper: BlockState): Boolean =
        upper.block is DoorBlock &&
            !isLowerDoor(upper) &&
            upper.block == lower.block &&
            isOpen(upper) == false &&
            property(upper, "facing") == property(lower, "facing") &&
            property(upper, "hinge") == property(lower, "hinge")

    /**
     * True for any lower door half with this facing, whatever its open state, hinge or material.
     */
    private fun isMatchingRowDoor(
        level: Level,
        pos: BlockPos,
        facing: Direction,
        stateOverrides: Map<BlockPos, BlockState>,
    ): Boolean {
        val state = stateAt(level, pos, stateOverrides)
        return state.block is DoorBlock && isLowerDoor(state) && direction(property(state, "facing")) == facing
    }

    // Compares the door and trapdoor extents along the door's thickness axis
    private fun hasSameDoorPlane(
        level: Level,
        doorPos: BlockPos,
        doorState: BlockState,
        trapdoorPos: BlockPos,
        trapdoorState: BlockState,
        doorFacing: String,
    ): Boolean {
        val doorShape = doorState.getShape(level, doorPos).bounds()
        val trapdoorShape = trapdoorState.getShape(level, trapdoorPos).bounds()
        // Extents are compared on the facing's axis, x for east or west and z otherwise: a door
        // box spanning z 0.8125 to 1.0 matches only a trapdoor box spanning the same z range
        // within 1.0E-6.
        val usesXAxis = axisNameFromFacing(doorFacing) == "x"
        val doorMin = if (usesXAxis) doorShape.minX else doorShape.minZ
        val doorMax = if (usesXAxis) doorShape.maxX else doorShape.maxZ
        val trapdoorMin = if (usesXAxis) trapdoorShape.minX else trapdoorShape.minZ
        val trapdoorMax = if (usesXAxis) trapdoorShape.maxX else trapdoorShape.maxZ
        return abs(doorMin - trapdoorMin) < 1.0E-6 && abs(doorMax - trapdoorMax) < 1.0E-6
    }

    /**
     * The type parameter ties getValue's result to the same Property<T>, so getName accepts it.
     */
    private fun <T : Comparable<T>> valueName(state: BlockState, property: Property<T>): String =
        property.getName(state.getValue(property))

    /**
     * Both the given block and the one above must be air.
     */
    private fun isEmptyColumn(level: Level, bottom: BlockPos): Boolean =
        level.getBlockState(bottom).isAir && level.getBlockState(bottom.above()).isAir

    private fun axisName(direction: Direction): String = direction.axis.name.lowercase()
    /**
     * Any facing string other than east or west maps to z.
     */
    private fun axisNameFromFacing(facing: String): String = if (facing == "east" || facing == "west") "x" else "z"
    /**
     * Only the four horizontal names map to a Direction; anything else, including null, gives
     * null.
     */
    private fun direction(name: String?): Direction? = when (name) {
        "north" -> Direction.NORTH
        "south" -> Direction.SOUTH
        "east" -> Direction.EAST
        "west" -> Direction.WEST
        else -> null
    }

    /**
     * Turns a horizontal facing a quarter turn clockwise seen from above. findPair and findQuad
     * pass only results of direction(), so the error branch is not reached from them.
     */
    private fun rightOf(facing: Direction): Direction = when (facing) {
        Direction.NORTH -> Direction.EAST
        Direction.EAST -> Direction.SOUTH
        Direction.SOUTH -> Direction.WEST
        Direction.WEST -> Direction.NORTH
        else -> error("Door facing must be horizontal")
    }
}
