/*
 * Stores a block identifier together with its property names mapped to string values.
 */
package one.dot.doorchestra

data class SavedBlockState(
    val blockId: String,
    val properties: Map<String, String>
)
