/*
 * Pairs a success flag with a message describing one action's outcome.
 */
package one.dot.doorchestra

data class RecoveryActionResult(val success: Boolean, val message: String)
