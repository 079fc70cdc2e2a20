/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Point;
import com.strumenta.kolasu.model.Position;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the small free-form subset the stand-in runs, one statement a line:
 * {@code dcl-s NAME char(n)|varchar(n)|packed(n:d)|zoned(n:d)|int(n) [inz(VALUE)];},
 * {@code [eval] NAME|*INxx = EXPR;}, {@code dsply EXPR;} and {@code return;}, where EXPR joins
 * literals, variables, *ON/*OFF and indicators with '+'. Blank lines, // comments, ** and /copy
 * directives are skipped.
 */
public final class SourceParser {
    private static final Pattern DCL = Pattern.compile("(?i)dcl-s\\s+(\\w+)\\s+(char|varchar|packed|zoned|int)\\([\\d:\\s]+\\)(\\s+inz\\((.+)\\))?");
    private static final Pattern EVAL = Pattern.compile("(?i)(eval\\s+)?(\\*IN\\w\\w|\\w+)\\s*=\\s*(.+)");
    private static final Pattern DSPLY = Pattern.compile("(?i)dsply\\s+(.+)");
    private static final Pattern TERM = Pattern.compile("'(?:[^']|'')*'|\\+|[^+\\s]+");

    private SourceParser() {
    }

    public static CompilationUnit parse(String source, String name, Consumer<ErrorEvent> onError) {
        List<DataDefinition> definitions = new ArrayList<>();
        List<Statement> statements = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        String[] lines = source.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].trim();
            int line = i + 1;
            if (text.isEmpty() || text.startsWith("//") || text.startsWith("**") || text.toLowerCase().startsWith("/copy") || text.toLowerCase().startsWith("/include")) {
                continue;
            }
            Position position = new Position(new Point(line, lines[i].indexOf(text)), new Point(line, lines[i].length()));
            try {
                if (!text.endsWith(";")) {
                    throw new IllegalArgumentException("';' expected");
                }
                text = text.substring(0, text.length() - 1).trim();
                Matcher m;
                if ((m = DCL.matcher(text)).matches()) {
                    String type = m.group(2).toLowerCase();
                    Type dataType = type.endsWith("char") ? new StringType() : new NumberType();
                    Value initial = m.group(4) == null ? blank(dataType) : constant(m.group(4).trim(), dataType);
                    definitions.add(new DataDefinition(m.group(1).toUpperCase(), dataType, initial));
                } else if (text.equalsIgnoreCase("return")) {
                    statements.add(new Return(position));
                } else if ((m = DSPLY.matcher(text)).matches()) {
                    statements.add(new Dsply(position, terms(m.group(1), definitions)));
                } else if ((m = EVAL.matcher(text)).matches()) {
                    String target = m.group(2).toUpperCase();
                    if (!target.startsWith("*IN")) {
                        checkDefined(target, definitions);
                    }
                    statements.add(new Eval(position, target, terms(m.group(3), definitions)));
                } else {
                    throw new IllegalArgumentException("Unknown statement: " + text);
                }
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
                SourceReference reference = new SourceReference(SourceReferenceType.Program, name, line, position);
                onError.accept(new ErrorEvent(new IllegalArgumentException(e.getMessage() + " at: " + position), ErrorEventSource.Parser, line, reference));
            }
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Program " + name + " has " + errors.size() + " errors: " + errors);
        }
        return new CompilationUnit(definitions, statements, source);
    }

    private static Value blank(Type type) {
        return type instanceof NumberType ? new DecimalValue(BigDecimal.ZERO) : new StringValue("");
    }

    private static Value constant(String text, Type type) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            if (type instanceof NumberType) {
                throw new IllegalArgumentException("A number was expected: " + text);
            }
            return new StringValue(text.substring(1, text.length() - 1).replace("''", "'"));
        }
        try {
            return new DecimalValue(new BigDecimal(text));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a constant: " + text);
        }
    }

    private static void checkDefined(String name, List<DataDefinition> definitions) {
        if (definitions.stream().noneMatch(data -> data.getName().equals(name))) {
            throw new IllegalArgumentException(name + " is not defined");
        }
    }

    private static List<String> terms(String expression, List<DataDefinition> definitions) {
        List<String> terms = new ArrayList<>();
        Matcher m = TERM.matcher(expression);
        while (m.find()) {
            String term = m.group();
            boolean operand = terms.size() % 2 == 0;
            if (operand != !term.equals("+")) {
                throw new IllegalArgumentException("Wrong expression: " + expression);
            }
            if (operand && Character.isLetter(term.charAt(0))) {
                checkDefined(term.toUpperCase(), definitions);
            }
            terms.add(term);
        }
        if (terms.size() % 2 == 0) {
            throw new IllegalArgumentException("Wrong expression: " + expression);
        }
        return terms;
    }

    private static Value evaluate(List<String> terms, InterpreterCore interpreter) {
        Value result = null;
        for (int i = 0; i < terms.size(); i += 2) {
            Value value = term(terms.get(i), interpreter);
            if (result == null) {
                result = value;
            } else if (result instanceof DecimalValue a && value instanceof DecimalValue b) {
                result = new DecimalValue(a.getValue().add(b.getValue()));
            } else {
                result = new StringValue(result.asString() + value.asString());
            }
        }
        return result;
    }

    private static Value term(String term, InterpreterCore interpreter) {
        String upper = term.toUpperCase();
        if (upper.equals("*ON") || upper.equals("*OFF")) {
            return new StringValue(upper.equals("*ON") ? "1" : "0");
        }
        if (upper.startsWith("*IN")) {
            return new StringValue(interpreter.getIndicators().getOrDefault(upper.substring(3), false) ? "1" : "0");
        }
        if (Character.isLetter(term.charAt(0))) {
            return interpreter.getSymbolTable().getValues().get(interpreter.getSymbolTable().dataDefinitionByName(upper));
        }
        return constant(term, term.startsWith("'") ? new StringType() : new NumberType());
    }

    private static class Eval extends Statement {
        private final String target;
        private final List<String> expression;

        Eval(Position position, String target, List<String> expression) {
            super(position);
            this.target = target;
            this.expression = expression;
        }

        @Override
        public void execute(InterpreterCore interpreter) {
            Value value = evaluate(expression, interpreter);
            if (target.startsWith("*IN")) {
                interpreter.getIndicators().put(target.substring(3), value.asString().equals("1"));
                return;
            }
            DataDefinition data = interpreter.getSymbolTable().dataDefinitionByName(target);
            if (data.getType() instanceof NumberType && !(value instanceof DecimalValue)) {
                throw new IllegalStateException("Cannot assign '" + value.asString() + "' to the numeric variable " + target);
            }
            interpreter.getSymbolTable().set(data, data.getType() instanceof StringType ? new StringValue(value.asString()) : value);
        }
    }

    private static class Dsply extends Statement {
        private final List<String> expression;

        Dsply(Position position, List<String> expression) {
            super(position);
            this.expression = expression;
        }

        @Override
        public void execute(InterpreterCore interpreter) {
            interpreter.getSystemInterface().display(evaluate(expression, interpreter).asString());
        }
    }

    private static class Return extends Statement {

        Return(Position position) {
            super(position);
        }

        @Override
        public void execute(InterpreterCore interpreter) {
            interpreter.returnFromProgram();
        }
    }
}
