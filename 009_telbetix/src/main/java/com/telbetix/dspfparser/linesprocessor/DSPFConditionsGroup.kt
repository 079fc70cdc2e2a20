/*
 * Cuts text into consecutive 10-character chunks, parses each as a DSPFCondition and keeps them in
 * order as one group.
 */
package com.telbetix.dspfparser.linesprocessor

import kotlinx.serialization.Serializable

@Serializable
data class DSPFConditionsGroup(
    val group: List<DSPFCondition> = mutableListOf()
) {
    companion object{
        fun fromString(text: String): DSPFConditionsGroup =
            DSPFConditionsGroup(
                group = getConditions(text)
            )

        // Reads consecutive 10-character conditions until the text runs out
        private fun getConditions(text: String): List<DSPFCondition> {
            val group = mutableListOf<DSPFCondition>()
            // Any exception ends the loop, so an unmatched operator in a middle chunk drops it and
            // all later chunks.
            try {
                var i = 0
                do {
                    // For 25 characters, offsets 0 and 10 parse, then substring(20, 30) throws,
                    // giving two conditions.
                    val conditionText = text.substring(i, i + 10)
                    group.add(DSPFCondition.fromString(conditionText))
                    i += 10
                }
                while (true)
            } catch (exception: Exception) {
                return group
            }
        }
    }
}
