/*
 * Models a tax calculation result as nested, mostly nullable data classes covering metadata,
 * inputs, multipliers, per-authority results, diagnostics and income, wealth and capital
 * assemblies. Most types only carry values, and TaxResults and ChTaxTaxableIncomeAssembly add
 * computed getters that recompute on every call. TaxResults stores amounts per governance body and
 * pivots them into per-tax-type views whose totals treat missing amounts as zero. The income
 * assembly sums six income fields and six deductions separately for canton and federal levels,
 * then derives differences and net taxable income from them.
 */
package io.torravex.spi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every property defaults to null, so a partially filled result can be built. rawResponse is the
 * only var here, so it can be set after construction.
 */
data class ChTaxResult(
        val meta: TaxMeta? = null,
        val inputs: TaxInputs? = null,
        val taxableIncomeAssembly: ChTaxTaxableIncomeAssembly? = null,
        val taxableWealthAssembly: ChTaxTaxableWealthAssembly? = null,
        val taxableCapitalAssembly: ChTaxTaxableCapitalAssembly? = null,
        val multipliers: TaxMultipliers? = null,
        val results: TaxResults? = null,
        val diagnostics: TaxDiagnostics? = null,
        var rawResponse:Any? = null
) {

    data class TaxMeta(
            var timingTotal: Int? = null,
            val timingMethod: Int? = null,
            val timingExternal: Int? = null
    )

    data class TaxInputs(
            val canton: String? = null,
            val city: String? = null,
            val zip: Int? = null
    )

    data class TaxMultipliers(
            val simpleIncomeTaxCanton: Double? = null,
            val simpleIncomeTaxCommune: Double? = null,
            val simpleIncomeTaxFederal: Double? = null,
            val simpleWealthTaxCanton: Double? = null,
            val income: TaxMultiplierDetails? = null,
            val wealth: TaxMultiplierDetails? = null
    ) {
        data class TaxMultiplierDetails(
                val canton: Double? = null,
                val commune: Double? = null,
                val churchRomanCatholic: Double? = null,
                val churchRomanProtestant: Double? = null
        )
    }

    /**
     * Amounts are stored per governance body, each split by tax type. personalTax is not part of
     * any computed total below.
     */
    data class TaxResults(
            val cantonalTax: TaxResultDetails? = null,
            val communalTax: TaxResultDetails? = null,
            val churchTax: TaxResultDetails? = null,
            val personalTax: Double? = null,
            val federalTax: TaxResultDetails? = null
    ) {
        data class TaxResultDetails(
                val incomeTax: Double? = null,
                val wealthTax: Double? = null,
                val capitalTax: Double? = null
        ) {
            /**
             * Missing parts count as 0.0, so this is never null: incomeTax 100.0, wealthTax null
             * and capitalTax 20.0 give 120.0.
             */
            val totalTax: Double
                get() = (incomeTax ?: 0.0) + (wealthTax ?: 0.0) + (capitalTax ?: 0.0)
        }

        /**
         * Holds one tax type split across the four bodies, the transpose of TaxResultDetails. The
         * pivot getters below build it fresh on each access.
         */
        data class TaxResultDetailsByGovernanceBody(
                val cantonalTax: Double? = null,
                val communalTax: Double? = null,
                val churchTax: Double? = null,
                val federalTax: Double? = null
        ) {
            val totalTax: Double
                get() {
                    // A null body adds 0.0, which covers the null federal part that wealthTax
                    // passes in.
                    return (cantonalTax ?: 0.0) + (communalTax ?: 0.0) + (churchTax ?: 0.0) + (federalTax ?: 0.0)
                }
        }

        val incomeTax: TaxResultDetailsByGovernanceBody
            get() {
                // An absent body or an absent income amount becomes 0.0 here rather than null.
                return TaxResultDetailsByGovernanceBody(
                        cantonalTax?.incomeTax ?: 0.0,
                        communalTax?.incomeTax ?: 0.0,
                        churchTax?.incomeTax ?: 0.0,
                        federalTax?.incomeTax ?: 0.0)
            }

        // no federal wealth tax, so the federal part stays null
        val wealthTax: TaxResultDetailsByGovernanceBody
            get() {
                return TaxResultDetailsByGovernanceBody(
                        cantonalTax?.wealthTax ?: 0.0,
                        communalTax?.wealthTax ?: 0.0,
                        churchTax?.wealthTax ?: 0.0,
                        null)
            }

        val capitalTax: TaxResultDetailsByGovernanceBody
            get() {
                // Unlike wealthTax, this includes the federal capital amount.
                return TaxResultDetailsByGovernanceBody(
                        cantonalTax?.capitalTax ?: 0.0,
                        communalTax?.capitalTax ?: 0.0,
                        churchTax?.capitalTax ?: 0.0,
                        federalTax?.capitalTax ?: 0.0)
            }

        val totalIncomeTax: Double
            get() = incomeTax.totalTax

        /**
         * The federal wealth amount is never read, so it is not in this total even when
         * federalTax.wealthTax is set.
         */
        val totalWealthTax: Double
            get() = wealthTax.totalTax

        val totalCapitalTax: Double
            get() = capitalTax.totalTax

        /**
         * Example: cantonal income 1000, federal income 300 and cantonal wealth 200 give 1500. A
         * federal wealth amount of 50 would not change that result.
         */
        val totalTax: Double
            get() = totalIncomeTax + totalWealthTax + totalCapitalTax
    }

    data class TaxDiagnostics(
            val incomeMarginalTaxRate: Double? = null,
            val wealthMarginalTaxRate: Double? = null
    )

    /**
     * The JsonProperty annotations on the constructor parameters map capitalized JSON keys to
     * these fields. The 0.0 defaults let ChTaxDeduction() stand for a zero deduction in the
     * assembly below.
     */
    data class ChTaxDeduction(
            @param:JsonProperty("ReferenceAmount")
            var referenceAmount: Double = 0.0,

            @param:JsonProperty("CantonDeductionAmount")
            var cantonDeductionAmount: Double = 0.0,

            @param:JsonProperty("FederalDeductionAmount")
            var federalDeductionAmount: Double = 0.0
    )

    /**
     * Deductions default to zero-valued instances, so the sums below never meet null.
     */
    data class ChTaxTaxableIncomeAssembly(
            val primaryNetIncomeP1: Double = 0.0,
            val secondaryNetIncomeP1: Double = 0.0,
            val primaryNetIncomeP2: Double = 0.0,
            val secondaryNetIncomeP2: Double = 0.0,
            val investmentIncome: Double = 0.0,
            val otherIncome: Double = 0.0,
            val deductionOccupationP1Main: ChTaxDeduction = ChTaxDeduction(),
            val deductionOccupationP1Second: ChTaxDeduction = ChTaxDeduction(),
            val deductionOccupationP2Main: ChTaxDeduction = ChTaxDeduction(),
            val deductionOccupationP2Second: ChTaxDeduction = ChTaxDeduction(),
            val deductionInsuranceSavingsInterests: ChTaxDeduction = ChTaxDeduction(),
            val deductionOthers: ChTaxDeduction = ChTaxDeduction(),
            val taxableIncomeCanton: Double = 0.0,
            val taxableIncomeFederal: Double = 0.0
    ) {

        val totalIncome: Double
            get() {
                // Sums the primary and secondary net incomes of both persons plus investment and
                // other income.
                return primaryNetIncomeP1 + secondaryNetIncomeP1 + primaryNetIncomeP2 + secondaryNetIncomeP2 + investmentIncome + otherIncome
            }

        val totalDeductionsCanton: Double
            get() {
                return deductionOccupationP1Main.cantonDeductionAmount +
                        deductionOccupationP1Second.cantonDeductionAmount +
                        deductionOccupationP2Main.cantonDeductionAmount +
                        deductionOccupationP2Second.cantonDeductionAmount +
                        deductionInsuranceSavingsInterests.cantonDeductionAmount +
                        deductionOthers.cantonDeductionAmount
            }

        val differenceDeductionsCanton: Double
            get() {
                // This equals taxableIncomeCanton minus totalIncome minus totalDeductionsCanton
                // after the sign flip. For example, income 100000, taxable 80000 and deductions
                // 15000 give -35000.
                val difference = totalIncome - taxableIncomeCanton + totalDeductionsCanton
                return -difference
            }

        val totalDeductionsFederal: Double
            get() {
                return deductionOccupationP1Main.federalDeductionAmount +
                        deductionOccupationP1Second.federalDeductionAmount +
                        deductionOccupationP2Main.federalDeductionAmount +
                        deductionOccupationP2Second.federalDeductionAmount +
                        deductionInsuranceSavingsInterests.federalDeductionAmount +
                        deductionOthers.federalDeductionAmount
            }

        val differenceDeductionsFederal: Double
            get() {
                // This uses the same formula as the cantonal difference, with the federal taxable
                // income and federal deduction amounts.
                val difference = totalIncome - taxableIncomeFederal + totalDeductionsFederal
                return -difference
            }

        /**
         * This subtracts the deductions again from the stored taxable income, for example 80000 -
         * 15000 = 65000. The federal variant below does the same with federal amounts.
         */
        fun getTaxableNetIncomeCanton(): Double = taxableIncomeCanton - totalDeductionsCanton
        fun getTaxableNetIncomeFederal(): Double = taxableIncomeFederal - totalDeductionsFederal
    }


    /**
     * Plain values with zero defaults; nothing in this file derives anything from them.
     */
    data class ChTaxTaxableWealthAssembly(
            val netWealth: Double = 0.0,
            val taxableWealthCanton: Double = 0.0
    )

    data class ChTaxTaxableCapitalAssembly(
            val taxableCapital: Double = 0.0
    )


}
