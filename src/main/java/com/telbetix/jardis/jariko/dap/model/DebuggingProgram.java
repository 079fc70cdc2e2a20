/*
 * Represents a program frame. Its compilation unit comes once from the provider, by program name,
 * and is cached. Statement queries filter that unit's statements by source type and source id.
 * When execution enters a copy, onEnterCopy builds a copy object holding the copy's statements,
 * passes it to the creation callback and returns it. The id supplier is kept so that copies take
 * their ids from the same sequence as the program.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

/**
 * A program under debug; its compilation unit is loaded on first need.
 */
public class DebuggingProgram extends DebuggingSource {
    private final IntSupplier idSupplier;
    private final Function<String, CompilationUnit> compilationUnitProvider;
    private final Function<String, Source> sourceSupplier;
    private final Consumer<DebuggingCopyInProgram> onCopyCreation;
    private CompilationUnit compilationUnit;

    public DebuggingProgram(Source source, String name, IntSupplier idSupplier, SystemInterface systemInterface,
                            Function<String, CompilationUnit> compilationUnitProvider, Function<String, Source> sourceSupplier,
                            Consumer<DebuggingCopyInProgram> onCopyCreation) {
        super(source, name, idSupplier);
        this.idSupplier = idSupplier;
        this.compilationUnitProvider = compilationUnitProvider;
        this.sourceSupplier = sourceSupplier;
        this.onCopyCreation = onCopyCreation;
    }

    /**
     * Synchronized so that the provider runs once even when several callers ask at the same time.
     * A null result is not cached, so the provider is called again on the next request.
     */
    public synchronized CompilationUnit getCompilationUnit() {
        if (compilationUnit == null) {
            compilationUnit = compilationUnitProvider.apply(getName());
        }
        return compilationUnit;
    }

    /**
     * The statements of the program's own lines; those of its copies belong to the copies.
     */
    @Override
    public List<SourceReference> getStatements() {
        // For a program named ORDERS, this keeps only statements of type Program whose source id
        // is ORDERS.
        return statementsOf(SourceReferenceType.Program, getName());
    }

    /**
     * Copies take the table in their constructor, so those created before this call keep the old
     * table.
     */
    public void setSymbolTable(ISymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    /**
     * The copy the program enters, sharing the program's variables.
     */
    public DebuggingCopyInProgram onEnterCopy(CopyId copyId) {
        // The copy id's text serves as the copy name, the source lookup key and the statement
        // source id, so all three must match the parser's ids.
        String copyName = copyId.toString();
        DebuggingCopyInProgram copy = new DebuggingCopyInProgram(sourceSupplier.apply(copyName), copyName, idSupplier, this,
                statementsOf(SourceReferenceType.Copy, copyName));
        // Runs before the copy is returned, so the callback sees each copy before the caller uses
        // it.
        onCopyCreation.accept(copy);
        return copy;
    }

    private List<SourceReference> statementsOf(SourceReferenceType type, String sourceId) {
        // Recomputes the full statement list on every call and then filters it; nothing is cached
        // at this level.
        return JarikoUtils.getStatements(getCompilationUnit(), getName()).stream()
                .filter(statement -> statement.getSourceReferenceType() == type && statement.getSourceId().equals(sourceId))
                .collect(Collectors.toList());
    }
}
