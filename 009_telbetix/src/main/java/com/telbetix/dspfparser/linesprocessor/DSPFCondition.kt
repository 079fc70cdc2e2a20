/*
 * Turns one fixed-width condition text into an operator and its indicators: the first character
 * picks the BooleanNAryOperator by value, and the next nine characters form three 3-character
 * indicator slots.
 */
package com.telbetix.dspfparser.linesprocessor

import com.telbetix.dspfparser.positionals.BooleanNAryOperator
import kotlinx.serialization.Serializable

/**
 * Represents a DSPF condition: a boolean operator applied to up to three indicators.
 */
@Serializable
data class DSPFCondition(
    val op: BooleanNAryOperator,
    val indicators: List<DSPFIndicator> = mutableListOf()
) {
    companion object {
        fun fromString(text: String): DSPFCondition =
            DSPFCondition(
                op = getOp(text),
                indicators = getIndicators(text)
            )

        /**
         * first throws NoSuchElementException when no operator value matches, and text[0] throws
         * on empty text.
         */
        private fun getOp(text: String): BooleanNAryOperator =
            BooleanNAryOperator.entries.first { it.value == text[0] }

        private fun getIndicators(text: String): List<DSPFIndicator> {
            val indicators = mutableListOf<DSPFIndicator>()

            // Text shorter than 10 characters throws StringIndexOutOfBoundsException here.
            val indicator1: String = text.substring(1, 4)
            val indicator2: String = text.substring(4, 7)
            val indicator3: String = text.substring(7, 10)

            // Blank slots are skipped, so the list holds zero to three indicators in slot order; a
            // blank middle slot keeps the first and third.
            if (indicator1 != " ".repeat(3)) {
                indicators.add(DSPFIndicator.fromString(indicator1))
            }
            if (indicator2 != " ".repeat(3)) {
                indicators.add(DSPFIndicator.fromString(indicator2))
            }
            if (indicator3 != " ".repeat(3)) {
                indicators.add(DSPFIndicator.fromString(indicator3))
            }

            return indicators
        }
    }
}
