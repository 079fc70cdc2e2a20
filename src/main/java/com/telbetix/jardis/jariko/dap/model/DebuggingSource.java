package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

/**
 * A program, procedure or copy as the debugger sees it: its statements, its breakpoints, the line
 * it runs and, while it runs, its variables and indicators. Its unique reference id is also the id
 * of its stack frame and the variables reference of its variables.
 */
public abstract class DebuggingSource {
    private final Source source;
    private final String name;
    /**
     * Drawn once. It serves as both frame id and variables reference, so ids must not repeat among
     * live sources.
     */
    private final int uniqueReferenceId;
    /**
     * Copy-on-write, so readers iterate a snapshot while another thread edits. The list is
     * returned live, and callers change it directly.
     */
    private final List<SourceReference> breakpoints = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a line set by the debuggee thread is seen by the threads reading it.
     */
    private volatile SourceReference currentLine;
    protected ISymbolTable symbolTable;
    protected InterpreterCore interpreterCore;

    protected DebuggingSource(Source source, String name, IntSupplier idSupplier) {
        this.source = source;
        this.name = name;
        this.uniqueReferenceId = idSupplier.getAsInt();
    }

    public abstract List<SourceReference> getStatements();

    public Source getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public int getUniqueReferenceId() {
        return uniqueReferenceId;
    }

    public int getStackFrameId() {
        return uniqueReferenceId;
    }

    public List<SourceReference> getBreakpoints() {
        return breakpoints;
    }

    public boolean canBreak(SourceReference sourceReference) {
        // Membership relies on SourceReference equality.
        return getStatements().contains(sourceReference);
    }

    /**
     * The statement about to run, or null before the first one.
     */
    public SourceReference getSourceReference() {
        return currentLine;
    }

    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    public void setInterpreterCore(InterpreterCore interpreterCore) {
        this.interpreterCore = interpreterCore;
    }

    /**
     * The variables by variables reference: those of the symbol table under the frame id.
     */
    public Map<Integer, List<JarikoVariable>> getVariables() {
        Map<Integer, List<JarikoVariable>> variables = new HashMap<>();
        // Without a symbol table the map is empty, so the frame shows no variables.
        if (symbolTable != null) {
            // A single entry under the frame id, with every value shown as text.
            variables.put(getStackFrameId(), symbolTable.getValues().entrySet().stream()
                    .map(entry -> new JarikoVariable(entry.getKey().getName(), entry.getValue().asString().getValue(), entry.getKey().getType()))
                    .collect(Collectors.toList()));
        }
        return variables;
    }

    /**
     * Sets the variable to the value the client typed, read as a number for numeric variables and
     * as text, quotes removed, for the others; returns the value now held.
     */
    public String setVariable(SetVariableArguments arguments) {
        // A missing symbol table counts as an unknown variable and throws the same error.
        DataDefinition data = symbolTable == null ? null : symbolTable.dataDefinitionByName(arguments.getName());
        if (data == null) {
            throw new IllegalArgumentException("Variable " + arguments.getName() + " not found in " + name);
        }
        String text = arguments.getValue().trim();
        Value value;
        if (data.getType() instanceof NumberType) {
            // Text that is not a number, such as "abc", throws NumberFormatException before
            // anything is set. "12.5" is accepted.
            value = new DecimalValue(new BigDecimal(text));
        } else {
            // Quotes are removed only when they enclose the text: "'AB'" gives AB, while a lone
            // "'" stays as it is.
            value = new StringValue(text.length() >= 2 && text.startsWith("'") && text.endsWith("'") ? text.substring(1, text.length() - 1) : text);
        }
        symbolTable.set(data, value);
        return value.asString().getValue();
    }

    /**
     * The indicator named by *INxx or INxx, "1" when on and "0" when off; null when the source does
     * not run.
     */
    public JarikoVariable getIndicator(String expression) {
        // "*in03" and "IN03" both give "03". Text without the prefix, such as "03", is taken as
        // is.
        String key = expression.toUpperCase().replaceFirst("^\\*?IN", "");
        // Any key that is not two characters, such as "*IN3", yields null.
        if (interpreterCore == null || key.length() != 2) {
            return null;
        }
        // An indicator the core does not hold reads as "0".
        return new JarikoVariable(expression, interpreterCore.getIndicators().getOrDefault(key, false) ? "1" : "0", null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", id=" + uniqueReferenceId + '}';
    }
}
