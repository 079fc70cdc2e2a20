/*
 * Represents an EXCEPT statement as a serializable AST node holding only an optional source
 * position.
 */
package com.telbetix.rpgparser.parsing.ast

import com.telbetix.rpgparser.interpreter.InterpreterCore
import com.strumenta.kolasu.model.Position
import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode this node, including its position.
 */
@Serializable
data class ExceptStmt(override val position: Position? = null) : Statement(position) {

    override val loggableEntityName: String
        get() = "EXCEPT"

    override fun execute(interpreter: InterpreterCore) {
        throw NotImplementedError("EXCEPT statement is not implemented yet")
    }
}
