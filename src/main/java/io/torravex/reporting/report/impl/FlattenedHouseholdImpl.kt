/*
 * Flattens one household into an ordered list of report records. The order is an overview record,
 * the household's own attributes, a partners list header with each partner, and a holdings list
 * header with the buffer investment, internal cash, external cash and each numbered holding. The
 * inherited buildFlatRepresentation does the per-object work. This class supplies the parent path,
 * the excluded attributes, the type and item labels, the nesting level and the 1-based index for
 * each call. toObjectReferenceOrNull gives households, persons and holdings a type label plus a
 * reference built from tag, birth date or zip and partner birth dates.
 */
package io.torravex.reporting.report.impl

import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.holding.Holding
import io.torravex.reporting.report.FieldGroup
import io.torravex.reporting.report.FlatRepresentationRecord
import io.torravex.reporting.report.ParentRepresentation

class FlattenedHouseholdImpl(private val entity: Household) :
    FlattenedObjectImpl() {

    /**
     * Every record starts from this root path, and each section appends one ParentRepresentation
     * for its item.
     */
    private val rootParents: List<ParentRepresentation> = listOf(
        ParentRepresentation("torravex")
    )
    /**
     * Header records sit at this level, and each flattened object goes one level deeper.
     */
    private var rootLevel = 0

    private object Types {
        const val HOUSEHOLD = "Household"
        const val HOLDING = "Holding"
        const val PERSON = "Person"
    }

    private object Items {
        const val OVERVIEW = "overview"
        const val HOUSEHOLD = "household"
        const val PARTNERS = "partners"
        const val HOLDINGS = "holdings"

        const val BUFFER_INVESTMENT = "bufferInvestment"
        const val INTERNAL_CASH = "internalCash"
        const val EXTERNAL_CASH = "externalCash"

    }

    /**
     * The household set names exactly the attributes that getRepresentation emits in their own
     * sections, so they are left out of the household's record. The holding set names paths that
     * lead from a holding to a household or holding.
     */
    private object ExcludeAttributes {
        val household = setOf(
            "holdings",
            "partner1",
            "partner2",
            "bufferInvestment",
            "internalCash",
            "externalCash"
        )
        val person = setOf<String>()
        val holding =
            setOf("household", "compos.compo.household", "compos.compo.holding")
    }

    override fun getRepresentation(): List<FlatRepresentationRecord> {

        val representation: MutableList<FlatRepresentationRecord> =
            ArrayList<FlatRepresentationRecord>()

        representation.add(
            FlatRepresentationRecord(
                rootParents, rootLevel,
                "..",
                null, Items.OVERVIEW, FieldGroup.COMPOUND, "...", "{...}"
            )
        )

        representation.addAll(
            buildFlatRepresentation(
                entity, rootParents + ParentRepresentation(Items.HOUSEHOLD),
                ExcludeAttributes.household,
                Types.HOUSEHOLD, Items.HOUSEHOLD, Types.HOUSEHOLD, "{...}",
                rootLevel + 1
            )
        )

        representation.add(
            FlatRepresentationRecord(
                rootParents, rootLevel,
                Types.PERSON,
                null, Items.PARTNERS, FieldGroup.LIST, Types.PERSON, "[...]"
            )
        )

        // partner1 is always flattened as item 1. partner2 is added as item 2 only when present,
        // so a one-partner household yields a single partner.
        representation.addAll(
            buildFlatRepresentation(
                entity.partner1,
                rootParents + ParentRepresentation(Items.PARTNERS),
                ExcludeAttributes.person, Types.PERSON, Items.PARTNERS,
                Types.PERSON, "{...}", rootLevel + 1, 1
            )
        )
        if (entity.partner2 != null) {
            representation.addAll(
                buildFlatRepresentation(
                    entity.partner2,
                    rootParents + ParentRepresentation(Items.PARTNERS),
                    ExcludeAttributes.person, Types.PERSON, Items.PARTNERS,
                    Types.PERSON, "{...}", rootLevel + 1, 2
                )
            )
        }

        representation.add(
            FlatRepresentationRecord(
                rootParents, rootLevel,
                Types.HOLDING,
                null, Items.HOLDINGS, FieldGroup.LIST, Types.HOLDING, "[...]"
            )
        )

        val holdingItemRepresentation = rootParents + ParentRepresentation(
            Items.HOLDINGS
        )

        // These three holdings pass their own attribute name as the item label and no index, which
        // sets them apart from the numbered entries of the holdings list. They are emitted in the
        // order buffer investment, internal cash, external cash.
        representation.addAll(
            buildFlatRepresentation(
                entity.bufferInvestment,
                holdingItemRepresentation,
                ExcludeAttributes.holding, Types.HOLDING,
                "bufferInvestment", Types.HOLDING, "{...}", rootLevel + 1
            ) +
                    buildFlatRepresentation(
                        entity.internalCash,
                        holdingItemRepresentation, ExcludeAttributes.holding,
                        Types.HOLDING,
                        "internalCash", Types.HOLDING, "{...}", rootLevel + 1
                    ) +
                    buildFlatRepresentation(
                        entity.externalCash,
                        holdingItemRepresentation, ExcludeAttributes.holding,
                        Types.HOLDING,
                        "externalCash", Types.HOLDING, "{...}", rootLevel + 1
                    )
        )

        // Indexes start at 1, so with three holdings the items are numbered 1, 2 and 3, matching
        // the partner numbering.
        entity.holdings.forEachIndexed { idx: Int, holding: Holding ->
            representation.addAll(
                buildFlatRepresentation(
                    holding,
                    holdingItemRepresentation, ExcludeAttributes.holding,
                    Types.HOLDING, Items.HOLDINGS, Types.HOLDING, "{...}",
                    rootLevel + 1, idx + 1
                )
            )
        }

        return representation
    }

    /**
     * A holding's reference comes from its tag and a person's from its birth date. A household
     * with zip Z and partners born A and B gets Z/A/B, or Z/A without a second partner. Any other
     * value returns null.
     */
    override fun Any.toObjectReferenceOrNull(): Pair<String, String>? {
        return if (this is Holding) {
            Pair(Types.HOLDING, createObjectReference(Types.HOLDING,
                this.tag))
        } else if (this is Person) {
            Pair(Types.PERSON, createObjectReference(Types.PERSON,
                this.birthDate))
        } else if (this is Household) {
            Pair(Types.HOUSEHOLD, createObjectReference(Types.HOUSEHOLD,
                "${this.zip}/${this.partner1.birthDate}" +
                (if (this.partner2 != null)
                    "/" + this.partner2!!.birthDate
                 else "")))
        } else null
    }
}
