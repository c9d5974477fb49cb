/*
 * Renders a household as PlantUML object-diagram source. Reading sourceString wraps the package
 * block from buildTorravexHhPackage in @startuml/@enduml markers. The builder emits a map node for
 * the household, each partner, the buffer investment, both cash holdings, the holdings list, every
 * holding and every compo, tied together with composition arrows. Holdings with an owner also get
 * a dotted link to that partner. Aliases come from partner tags and 1-based list positions, so the
 * output is deterministic for a given household.
 */
package io.torravex.reporting.report.impl

import io.torravex.compo.FinancialCompo
import io.torravex.holding.Holding
import io.torravex.household.Household
import io.torravex.reporting.report.PlantUmlReportPart
import io.torravex.reporting.report.XlsxReportPart
import java.util.Locale

class ProjectionReportPartObjectDiagramImpl(
    private val household: Household,
) : XlsxReportPart, PlantUmlReportPart {

    /**
     * Nothing is cached: every read rebuilds the text from the household's current state.
     */
    override val sourceString: String get() = buildSourceString(household)

    private fun buildSourceString(household: Household): String {
        val diagram = StringBuilder()
        diagram.appendLine("@startuml")
        diagram.appendLine("  'copy&paste the whole sheet to: https://www.plantuml.com/plantuml/uml")
        diagram.appendLine("")
        diagram.appendLine(buildTorravexHhPackage(household))
        diagram.appendLine("@enduml")
        return diagram.toString()
    }

    companion object {
        private fun getCaption(holding: Holding): String {
            // For a tag "a#b" on a holding of class CashAccount, this yields
            // a**#**b\n//cashAccount//, with the '#' in bold and the class name in italics on a
            // second line.
            return holding.tag.replace("#", "**#**") + "\\n//${holding::class.simpleName?.replaceFirstChar { it.lowercase(Locale.getDefault()) }}//"
        }

        fun buildTorravexHhPackage(household: Household): String {
            val diagram = StringBuilder()
            diagram.appendLine("""  package "Torravex" as fc {""")
            diagram.appendLine("")
            diagram.appendLine("""    map "Household" as fchh {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    map "partner1" as fchh_p${household.partner1.tag} {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    fchh *-- fchh_p${household.partner1.tag}""")
            // The second partner's node and arrow appear only when partner2 is present. Owner
            // links below expect the owner's tag to match one of these fchh_p aliases.
            if (household.partner2 != null) {
                diagram.appendLine("""    map "partner2" as fchh_p${household.partner2!!.tag} {""")
                diagram.appendLine("""    }""")
                diagram.appendLine("""    fchh *-- fchh_p${household.partner2!!.tag}""")
            }
            diagram.appendLine("""    map "${getCaption(household.bufferInvestment)}" as fchh_bi {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    fchh *-- fchh_bi""")
            diagram.appendLine("""    map "${getCaption(household.externalCash)}" as fchh_ec {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    fchh *-- fchh_ec""")
            diagram.appendLine("""    map "${getCaption(household.internalCash)}" as fchh_ic {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    fchh *-- fchh_ic""")
            diagram.appendLine("""    map "holdings" as fchl {""")
            diagram.appendLine("""    }""")
            diagram.appendLine("""    fchh *-- fchl""")
            diagram.appendLine("")
            // Aliases are 1-based. The third holding becomes fchh_h3, its compo container
            // fchh_h3c, and its second compo fchh_h3_c2.
            household.holdings
                .forEachIndexed { index, holding ->
                    diagram.appendLine("""    map "${getCaption(holding)}" as fchh_h${index + 1} {""")
                    diagram.appendLine("""    }""")
                    diagram.appendLine("""    fchl *-- fchh_h${index + 1}""")
                    // Unowned holdings hang only off the holdings list.
                    if (holding.owner != null) {
                        diagram.appendLine("""    fchh_p${holding.owner!!.tag} .. fchh_h${index + 1}""")
                    }
                    diagram.appendLine("""    map "compos" as fchh_h${index + 1}c {""")
                    diagram.appendLine("""    }""")
                    diagram.appendLine("""    fchh_h${index + 1} *-- fchh_h${index + 1}c""")
                    holding.compos
                        .forEachIndexed { compoIndex, compo: FinancialCompo ->
                            diagram.appendLine("""      map "${compo.tag}\n//${compo::class.simpleName?.replaceFirstChar { it.lowercase(Locale.getDefault()) }}//" as fchh_h${index + 1}_c${compoIndex + 1} {""")
                            diagram.appendLine("""      }""")
                            diagram.appendLine("""      fchh_h${index + 1}c *-- fchh_h${index + 1}_c${compoIndex + 1}""")
                        }
                    diagram.appendLine("")
                }
            // Closes the package brace opened for "Torravex".
            diagram.appendLine("  }")
            return diagram.toString()
        }
    }
}
