package io.torravex.portfolio

import io.torravex.util.SimDate

/**
 *  Aggregate data for the cash flows of a position
 */
data class PositionAggregate(val position: Position,
                             val date: SimDate,
                             val balance: Double,      /* position balance */
                             val yield: Double,        /* yield due on this balance */
                             val inflows: Double,      /* inflows to this position */
                             val outflows: Double,     /* outflows from this position */
                             val gain: Double) {       /* net accumulation of position */

    /**
     * Inflows are shown arriving and outflows leaving, which is why the arrows sit on opposite
     * sides.
     */
    override fun toString(): String {
        // Renders as "date: tag [balance, yield] {->inflows, outflows->, gain}", each amount
        // rounded to a whole number with no decimals; e.g. balance 1234.56 prints as 1235.
        return "$date: ${position.tag} [${"%.0f".format(balance)}, ${
            "%.0f".format(yield)
        }] {->${
            "%.0f".format(inflows)
        }, ${
            "%.0f".format(outflows)
        }->, ${
            "%.0f".format(gain)
        }}"
    }
}
