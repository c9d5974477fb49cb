/*
 * Gives a portfolio's reconciliation date, its positions, a lookup of positions by tag, and two
 * money positions.
 */
package io.torravex.pos.model

interface Portfolio {
    fun getReconDate(): SimDate
    fun getPositions(): List<Position>
    fun getPositions(tag: String): List<Position>
    fun getPocketMoney(): Position
    fun getExternalMoney(): Position
}
