/*
 * Represents a procedure frame named PROGRAM.PROCEDURE, split at the first dot. Its statements are
 * built on first request from the compilation unit that the provider makes for the procedure name
 * and this procedure's symbol table. They are then cached for later calls.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;

/**
 * A procedure of a program under debug, named PROGRAM.PROCEDURE, with its own variables.
 */
public class DebuggingFunction extends DebuggingSource {
    private final DebuggingProgram program;
    private final BiFunction<String, ISymbolTable, CompilationUnit> compilationUnitProvider;
    private List<SourceReference> statements;

    public DebuggingFunction(Source source, DebuggingProgram program, String name, IntSupplier idSupplier, SystemInterface systemInterface,
                             ISymbolTable symbolTable, BiFunction<String, ISymbolTable, CompilationUnit> compilationUnitProvider) {
        super(source, name, idSupplier);
        this.program = program;
        this.symbolTable = symbolTable;
        this.compilationUnitProvider = compilationUnitProvider;
    }

    public DebuggingProgram getProgram() {
        return program;
    }

    public String getProgramName() {
        // Gives the text before the first dot, so "ORDERS.CALC" gives "ORDERS". The name must
        // contain a dot, or indexOf returns -1 and substring throws.
        return getName().substring(0, getName().indexOf('.'));
    }

    @Override
    public synchronized List<SourceReference> getStatements() {
        if (statements == null) {
            // Gives the text after the first dot, so "ORDERS.CALC" gives "CALC".
            String functionName = getName().substring(getName().indexOf('.') + 1);
            statements = JarikoUtils.getStatements(compilationUnitProvider.apply(functionName, symbolTable), getProgramName());
        }
        return statements;
    }
}
