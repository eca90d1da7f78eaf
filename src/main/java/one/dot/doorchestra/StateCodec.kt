package one.dot.doorchestra

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property

/**
 * Turns block states into SavedBlockState and back: the block id and each property's value by
 * name.
 */
object StateCodec {
    fun encode(state: BlockState): SavedBlockState = SavedBlockState(
        BuiltInRegistries.BLOCK.getKey(state.block).toString(),
        state.properties.associate { it.name to DoorGeometry.property(state, it.name).orEmpty() }
    )

    /**
     * Starts from the block's default state; a property the block lacks is skipped.
     */
    fun decode(saved: SavedBlockState): BlockState =
        saved.properties.entries.fold(BuiltInRegistries.BLOCK.getValue(Identifier.parse(saved.blockId)).defaultBlockState()) {
            state, (name, value) -> withProperty(state, name, value)
        }

    /**
     * Returns the state unchanged when it has no such property or the value name is unknown.
     */
    fun withProperty(state: BlockState, name: String, value: String): BlockState {
        val property = state.properties.firstOrNull { it.name == name } ?: return state
        return withValue(state, property, value)
    }

    private fun <T : Comparable<T>> withValue(state: BlockState, property: Property<T>, value: String): BlockState =
        property.getValue(value).map { state.setValue(property, it) }.orElse(state)
}
