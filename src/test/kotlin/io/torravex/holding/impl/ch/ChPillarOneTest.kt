package io.torravex.holding.impl.ch

import io.torravex.engine.SimDate
import io.torravex.enums.Gender
import io.torravex.household.Person
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChPillarOneTest {

    /**
     * The tag is the owner's tag plus "P1". With no start the pension follows the statutory age or
     * the owner's retirement date.
     */
    private fun pillarOne(owner: Person, base: Double, missing: Int = 0, start: SimDate? = null) =
        ChPillarOne("${owner.tag}P1", owner, pensionStartDate = start, annualPension44 = base, missingContributionYears = missing)

    @Test
    fun `a single person's pension is paid monthly from the month after retirement`() {
        // a man born 1961.03 reaches the statutory age of 65 in 2026.03
        val ben = Person.build("ben", d(1961, 3), Gender.MALE)
        // The projection ends in 2026.12, so April to December makes nine payments.
        val periods = project(ben, null, listOf(pillarOne(ben, 24_000.0)), d(2026, 12))

        // Nothing is paid in the retirement month itself.
        assertEquals(0.0, periods.cash("benP1", d(2026, 3)))
        assertEquals(2_000.0, periods.cash("benP1", d(2026, 4)))
        assertEquals(9 * 2_000.0, periods.booked("#internalCash", "benP1"))
    }

    @Test
    fun `single pension is capped, cut for early retirement and missing years, raised for delay, ends at death`() {
        // 12 months early (statutory 2025.06, retired 2024.06): 29,400 cap * (1 - 6.8 %) * (1 - 2 * 2.27 %)
        // = 26,156.80 a year, 2,179.73 a month
        val early = Person.build("early", d(1960, 6), Gender.MALE, retirementDate = d(2024, 6))
        // The booked amount is rounded to a whole number: 2,179.73 becomes 2,180.
        assertEquals(2_180.0, project(early, null, listOf(pillarOne(early, 35_000.0, missing = 2)), d(2026, 1))
            .cash("earlyP1", d(2026, 1)))

        // statutory 2027.03, retired 2028.03: pension from 2028.04, four quarters late, +5.2 %:
        // 24,000 * 1.052 / 12 = 2,104; paid up to the month of death
        val late = Person.build("late", d(1962, 3), Gender.MALE, retirementDate = d(2028, 3), deathDate = d(2029, 5))
        // The projection runs past the death in 2029.05 so the payments can be seen to stop.
        val latePeriods = project(late, null, listOf(pillarOne(late, 24_000.0)), d(2029, 12))
        assertEquals(0.0, latePeriods.cash("lateP1", d(2028, 3)))
        assertEquals(2_104.0, latePeriods.cash("lateP1", d(2028, 4)))
        assertEquals(2_104.0, latePeriods.cash("lateP1", d(2029, 5)))
        assertEquals(0.0, latePeriods.cash("lateP1", d(2029, 6)))

        // own start date: statutory 2029.01 (65 for a woman born 1964), pension from 2031.08 is
        // ten quarters late, +13.9 %: 24,000 * 1.139 / 12 = 2,278
        val own = Person.build("own", d(1964, 1), Gender.FEMALE)
        // The projection ends in the month of the own start date, which replaces the month after
        // retirement.
        val ownPeriods = project(own, null, listOf(pillarOne(own, 24_000.0, start = d(2031, 8))), d(2031, 8))
        assertEquals(0.0, ownPeriods.cash("ownP1", d(2031, 7)))
        assertEquals(2_278.0, ownPeriods.cash("ownP1", d(2031, 8)))
    }

    // anna: statutory 2026.07 (64 and a half for a woman born 1962), pension from 2026.08;
    // ben: statutory 2027.06, pension from 2027.07; one missing year makes his single pension
    // 20,000 * (1 - 2.27 %) = 19,546.
    private fun couple(annaDeath: SimDate? = null, benDeath: SimDate? = null): (String, SimDate) -> Double {
        val anna = Person.build("anna", d(1962, 1), Gender.FEMALE, deathDate = annaDeath)
        val ben = Person.build("ben", d(1962, 6), Gender.MALE, deathDate = benDeath)
        val periods = project(anna, ben, listOf(pillarOne(anna, 30_000.0), pillarOne(ben, 20_000.0, missing = 1)), d(2028, 12))
        // One projection for the couple; the returned lookup reads single months out of it by tag.
        return { tag, date -> periods.cash(tag, date) }
    }

    @Test
    fun `a couple is paid a single pension while the partner works, then capped couple shares`() {
        val paid = couple()
        // Ben still works, so Anna's 30,000 is paid as a single pension, capped at 29,400 (2,450 a
        // month).
        assertEquals(29_400.0 / 12, paid("annaP1", d(2026, 8)))
        assertEquals(29_400.0 / 12, paid("annaP1", d(2027, 6)))
        // Ben's pension only starts in 2027.07, the month after his statutory date.
        assertEquals(0.0, paid("benP1", d(2027, 6)))
        // 30,000 + 20,000 = 50,000 is capped at 44,100: each base pension scaled by 0.882
        assertEquals(26_460.0 / 12, paid("annaP1", d(2027, 7)))
        // 20,000 * 0.882 = 17,640.
        assertEquals(17_640.0 / 12, paid("benP1", d(2027, 7)))
    }

    @Test
    fun `after a death the survivor gets the widow pension where it is higher than the own pension`() {
        // anna dies with both retired: her widow pension 0.8 * 30,000 = 24,000 beats ben's 19,546,
        // so her pillar one pays it from the month after her death and his stops
        val annaDies = couple(annaDeath = d(2028, 3))
        // The couple share is 26,460 / 12 = 2,205 a month.
        assertEquals(2_205.0, annaDies("annaP1", d(2027, 7)))
        assertEquals(2_205.0, annaDies("annaP1", d(2028, 3)))
        // The month of death still pays both couple shares: 17,640 / 12 = 1,470 for Ben.
        assertEquals(1_470.0, annaDies("benP1", d(2028, 3)))
        // The widow pension is 24,000 / 12 = 2,000.
        assertEquals(2_000.0, annaDies("annaP1", d(2028, 4)))
        // Ben's own pension stops because the widow pension now replaces it.
        assertEquals(0.0, annaDies("benP1", d(2028, 4)))

        // ben dies: his widow pension 16,000 is below anna's own 29,400, which she keeps
        val benDies = couple(benDeath = d(2028, 3))
        assertEquals(2_205.0, benDies("annaP1", d(2028, 3)))
        // After Ben's death Anna is back on her capped single pension: 29,400 / 12 = 2,450.
        assertEquals(2_450.0, benDies("annaP1", d(2028, 4)))
        assertEquals(0.0, benDies("benP1", d(2028, 4)))

        // anna dies while ben still works: the widow pension runs on through his retirement
        val early = couple(annaDeath = d(2026, 10))
        // Anna has been retired since 2026.08 and Ben is not yet, so she is still on her single
        // pension in her death month.
        assertEquals(2_450.0, early("annaP1", d(2026, 10)))
        assertEquals(2_000.0, early("annaP1", d(2026, 11)))
        assertEquals(2_000.0, early("annaP1", d(2027, 7)))
        // Ben's own 19,546 stays below the widow pension, so his pillar one never pays.
        assertEquals(0.0, early("benP1", d(2027, 7)))
    }

    @Test
    fun `a couple's pillar one ends at the later death, open while a partner has no death date`() {
        val anna = Person.build("anna", d(1962, 1), Gender.FEMALE, deathDate = d(2040, 1))
        val ben = Person.build("ben", d(1962, 6), Gender.MALE, deathDate = d(2030, 1))
        val benP1 = pillarOne(ben, 20_000.0)
        // endDate is only set by the projection, so the projection must run before it is read.
        project(anna, ben, listOf(pillarOne(anna, 30_000.0), benP1), d(2026, 1))
        // The couple's pillar one ends at the later of the two deaths, here Anna's.
        assertEquals(d(2040, 1), benP1.endDate)

        val dora = Person.build("dora", d(1962, 1), Gender.FEMALE, deathDate = d(2030, 1))
        val carl = Person.build("carl", d(1962, 6), Gender.MALE)
        val doraP1 = pillarOne(dora, 30_000.0)
        project(dora, carl, listOf(doraP1, pillarOne(carl, 20_000.0)), d(2026, 1))
        // Carl has no death date, so no end date can be set.
        assertEquals(null, doraP1.endDate)
    }

    @Test
    fun `a one-month interval before the partner's pension starts is paid`() {
        // eve's pension starts 2027.05, dan's 2027.06: eve's single pension is paid for 2027.05
        val eve = Person.build("eve", d(1962, 10), Gender.FEMALE)
        val dan = Person.build("dan", d(1962, 5), Gender.MALE)
        val both = project(eve, dan, listOf(pillarOne(eve, 30_000.0), pillarOne(dan, 20_000.0)), d(2027, 6))
        // In the single month before Dan's pension starts, Eve gets her capped single pension:
        // 29,400 / 12.
        assertEquals(2_450.0, both.cash("eveP1", d(2027, 5)))
        // Once both are retired, the couple share is 26,460 / 12.
        assertEquals(2_205.0, both.cash("eveP1", d(2027, 6)))

        // anna dies 2032.02, fred's own pension starts 2032.04: her widow pension is paid for 2032.03
        val anna = Person.build("anna", d(1962, 1), Gender.FEMALE, deathDate = d(2032, 2))
        val fred = Person.build("fred", d(1967, 3), Gender.MALE)
        val widow = project(anna, fred, listOf(pillarOne(anna, 30_000.0), pillarOne(fred, 20_000.0)), d(2032, 4))
        // Fred's own pension only starts in 2032.04, so the month between pays Anna's widow
        // pension: 24,000 / 12.
        assertEquals(2_000.0, widow.cash("annaP1", d(2032, 3)))
    }
}
