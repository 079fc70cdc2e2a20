/*
 * Models the *ISO figurative constant as a serializable AST node, with an optional source
 * position, that hands its evaluation back to the evaluator.
 */
package com.telbetix.rpgparser.parsing.ast

import com.telbetix.rpgparser.interpreter.Evaluator
import com.telbetix.rpgparser.interpreter.Value
import com.strumenta.kolasu.model.Position
import kotlinx.serialization.Serializable

/**
 * Represents a call on *ISO figurative constant
 */
@Serializable
data class IsoFormatExpr(override val position: Position? = null) :
    FigurativeConstantRef(position) {
    /**
     * Passing this node lets the evaluator's eval overload that best matches IsoFormatExpr produce
     * the value.
     */
    override fun evalWith(evaluator: Evaluator) = evaluator.eval(this)
}
