/*
 * Pairs a nullable entity id with an integer status code.
 */
package app.purchase

data class PlayStatus(val entityId: String?, val status: Int)
