/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Point;
import com.strumenta.kolasu.model.Position;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.interpreter.ArrayType;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.BooleanType;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.ValuesKt;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the small free-form subset the stand-in runs, one statement a line:
 * {@code dcl-s NAME char(n)|varchar(n)|packed(n:d)|zoned(n:d)|int(n)|ind [inz(VALUE)];},
 * {@code dcl-ds NAME [qualified];} with one {@code FIELD type [inz(VALUE)];} a line up to {@code end-ds;},
 * {@code *entry plist;} and {@code call 'PROGRAM';}, each followed by its {@code parm NAME;} lines,
 * {@code [eval] NAME|DS.FIELD|*INxx = EXPR;}, {@code dsply EXPR;} and {@code return;}, where EXPR joins
 * literals, variables, fields, *ON/*OFF and indicators with '+'. Blank lines, // comments, ** and
 * /copy directives are skipped. {@code dcl-s NAME type dim(n) ctdata;} declares an array whose elements are
 * the lines after {@code **ctdata NAME}, one a line, up to the next {@code **} line or the end.
 */
public final class SourceParser {
    private static final String NAME = "[^\\s;=()+'.]+";
    private static final String TYPE = "(?:(?<kind>char|varchar|packed|zoned|int)\\((?<size>[\\d:\\s]+)\\)|(?<ind>ind))";
    private static final Pattern DCL = Pattern.compile("(?i)dcl-s\\s+(?<name>" + NAME + ")\\s+" + TYPE
            + "(\\s+dim\\((?<dim>\\d+)\\))?(?<ctdata>\\s+ctdata)?(\\s+inz\\((?<inz>.+)\\))?");
    private static final Pattern DCL_DS = Pattern.compile("(?i)dcl-ds\\s+(" + NAME + ")(\\s+qualified)?");
    private static final Pattern FIELD = Pattern.compile("(?i)(?<name>" + NAME + ")\\s+" + TYPE + "(\\s+inz\\((?<inz>.+)\\))?");
    private static final Pattern CTDATA = Pattern.compile("(?i)\\*\\*\\s*ctdata\\s+(" + NAME + ")\\s*");
    private static final Pattern CALL = Pattern.compile("(?i)call\\s+'([^']+)'");
    private static final Pattern PARM = Pattern.compile("(?i)parm\\s+(" + NAME + "(?:\\." + NAME + ")?)");
    private static final Pattern EVAL = Pattern.compile("(?i)(eval\\s+)?(\\*IN\\w\\w|" + NAME + "(?:\\." + NAME + ")?)\\s*=\\s*(.+)");
    private static final Pattern DSPLY = Pattern.compile("(?i)dsply\\s+(.+)");
    private static final Pattern TERM = Pattern.compile("'(?:[^']|'')*'|\\+|[^+\\s]+");

    private SourceParser() {
    }

    /** The text of a source, read as UTF-8. */
    public static String read(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompilationUnit parse(String source, String name, Consumer<ErrorEvent> onError) {
        List<DataDefinition> definitions = new ArrayList<>();
        List<Statement> statements = new ArrayList<>();
        List<String> entryParams = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        String[] lines = source.split("\\r?\\n", -1);
        List<FieldDefinition> openDs = null;
        String openDsName = null;
        boolean openDsQualified = false;
        List<String> openParms = null;
        LinkedHashMap<String, List<Value>> ctdata = new LinkedHashMap<>();
        List<String> ctdataArrays = new ArrayList<>();
        List<Value> openCtdata = null;
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].trim();
            int line = i + 1;
            Matcher ct = CTDATA.matcher(text);
            if (ct.matches()) {
                openCtdata = new ArrayList<>();
                ctdata.put(ct.group(1).toUpperCase(), openCtdata);
                continue;
            } else if (text.startsWith("**")) {
                openCtdata = null;
            } else if (openCtdata != null) {
                if (!text.isEmpty()) {
                    openCtdata.add(new StringValue(lines[i], false));
                }
                continue;
            }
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
                if (openDs != null) {
                    if (text.equalsIgnoreCase("end-ds")) {
                        definitions.add(new DataDefinition(openDsName, new DataStructureType(openDs, openDsQualified), null));
                        openDs = null;
                    } else if ((m = FIELD.matcher(text)).matches()) {
                        Type type = type(m);
                        openDs.add(new FieldDefinition(m.group("name"), type, m.group("inz") == null ? ValuesKt.blank(type) : constant(m.group("inz").trim(), type)));
                    } else {
                        throw new IllegalArgumentException("Field or end-ds expected: " + text);
                    }
                    continue;
                }
                if ((m = PARM.matcher(text)).matches()) {
                    if (openParms == null) {
                        throw new IllegalArgumentException("parm without call or *entry plist");
                    }
                    String parm = m.group(1);
                    ref(parm, definitions);
                    openParms.add(parm);
                    continue;
                }
                openParms = null;
                if ((m = DCL.matcher(text)).matches()) {
                    Type type = type(m);
                    if (m.group("dim") != null) {
                        type = new ArrayType(type, Integer.parseInt(m.group("dim")));
                        if (m.group("ctdata") != null) {
                            ctdataArrays.add(m.group("name"));
                        }
                    }
                    definitions.add(new DataDefinition(m.group("name"), type, m.group("inz") == null ? ValuesKt.blank(type) : constant(m.group("inz").trim(), type)));
                } else if ((m = DCL_DS.matcher(text)).matches()) {
                    openDs = new ArrayList<>();
                    openDsName = m.group(1);
                    openDsQualified = m.group(2) != null;
                } else if (text.equalsIgnoreCase("*entry plist")) {
                    openParms = entryParams;
                } else if ((m = CALL.matcher(text)).matches()) {
                    Call call = new Call(position, m.group(1));
                    statements.add(call);
                    openParms = call.parms;
                } else if (text.equalsIgnoreCase("return")) {
                    statements.add(new Return(position));
                } else if ((m = DSPLY.matcher(text)).matches()) {
                    statements.add(new Dsply(position, terms(m.group(1), definitions)));
                } else if ((m = EVAL.matcher(text)).matches()) {
                    String target = m.group(2);
                    if (!target.toUpperCase().startsWith("*IN")) {
                        ref(target, definitions);
                    }
                    statements.add(new Eval(position, target, terms(m.group(3), definitions)));
                } else {
                    throw new IllegalArgumentException("Unknown statement: " + text);
                }
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
                SourceReference reference = new SourceReference(SourceReferenceType.Program, name, line, position);
                onError.accept(new ErrorEvent(new IllegalArgumentException(e.getMessage() + " at: " + position), ErrorEventSource.Parser, line, reference, lines[i]));
            }
        }
        if (openDs != null) {
            errors.add("end-ds expected for " + openDsName);
            Position end = new Position(new Point(lines.length, 0), new Point(lines.length, 0));
            onError.accept(new ErrorEvent(new IllegalArgumentException("end-ds expected for " + openDsName + " at: " + end), ErrorEventSource.Parser, lines.length,
                    new SourceReference(SourceReferenceType.Program, name, lines.length, end), ""));
        }
        for (int d = 0; d < definitions.size(); d++) {
            DataDefinition data = definitions.get(d);
            if (ctdataArrays.contains(data.getName())) {
                ArrayType array = (ArrayType) data.getType();
                List<Value> elements = new ArrayList<>(ctdata.getOrDefault(data.getName().toUpperCase(), List.of()));
                if (elements.size() > array.getNElements()) {
                    errors.add("Too many ctdata lines for " + data.getName());
                }
                while (elements.size() < array.getNElements()) {
                    elements.add(ValuesKt.blank(array.getElement()));
                }
                definitions.set(d, new DataDefinition(data.getName(), array, new ArrayValue(elements, array.getElement())));
            }
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Program " + name + " has " + errors.size() + " errors: " + errors);
        }
        return new CompilationUnit(definitions, statements, source, entryParams);
    }

    private static Type type(Matcher m) {
        if (m.group("ind") != null) {
            return new BooleanType();
        }
        String kind = m.group("kind").toLowerCase();
        String[] size = m.group("size").replace(" ", "").split(":");
        int length = Integer.parseInt(size[0]);
        if (kind.endsWith("char")) {
            return new StringType(length, kind.equals("varchar"));
        }
        return new NumberType(kind.equals("int") ? 10 : length, size.length > 1 ? Integer.parseInt(size[1]) : 0);
    }

    private static Value constant(String text, Type type) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            if (type instanceof NumberType) {
                throw new IllegalArgumentException("A number was expected: " + text);
            }
            return new StringValue(text.substring(1, text.length() - 1).replace("''", "'"));
        }
        if (text.equalsIgnoreCase("*ON") || text.equalsIgnoreCase("*OFF")) {
            return text.equalsIgnoreCase("*ON") ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE();
        }
        try {
            return new DecimalValue(new BigDecimal(text));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a constant: " + text);
        }
    }

    /** A variable (NAME), or a field: DS.FIELD, or the bare name of a field of an unqualified data structure. */
    private record Ref(DataDefinition data, FieldDefinition field) {
    }

    private static Ref ref(String name, List<DataDefinition> definitions) {
        int dot = name.indexOf('.');
        String dataName = dot < 0 ? name : name.substring(0, dot);
        for (DataDefinition data : definitions) {
            if (dot < 0 && data.getName().equalsIgnoreCase(name)) {
                return new Ref(data, null);
            }
            if (data.getType() instanceof DataStructureType ds && (dot >= 0 ? data.getName().equalsIgnoreCase(dataName) : !ds.isQualified())) {
                for (FieldDefinition field : ds.getFieldDefinitions()) {
                    if (field.getName().equalsIgnoreCase(dot < 0 ? name : name.substring(dot + 1))) {
                        return new Ref(data, field);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name + " is not defined");
    }

    private static Ref ref(String name, InterpreterCore interpreter) {
        return ref(name, new ArrayList<>(interpreter.getSymbolTable().getValues().keySet()));
    }

    private static Value read(String name, InterpreterCore interpreter) {
        Ref ref = ref(name, interpreter);
        Value value = interpreter.getSymbolTable().getValues().get(ref.data());
        return ref.field() == null ? value : ((DataStructValue) value).get(ref.field());
    }

    private static void write(String name, Value value, InterpreterCore interpreter) {
        Ref ref = ref(name, interpreter);
        Type type = ref.field() == null ? ref.data().getType() : ref.field().getType();
        if (type instanceof NumberType && !(value instanceof DecimalValue || value instanceof IntValue)) {
            throw new IllegalStateException("Cannot assign '" + value.asString().getValue() + "' to the numeric variable " + name);
        }
        Value coerced = CoercingKt.coerce(value, type);
        if (ref.field() == null) {
            interpreter.getSymbolTable().set(ref.data(), coerced);
        } else {
            ((DataStructValue) interpreter.getSymbolTable().getValues().get(ref.data())).set(ref.field(), coerced);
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
            if (operand && !term.startsWith("'") && !term.startsWith("*") && !Character.isDigit(term.charAt(0)) && term.charAt(0) != '-') {
                ref(term, definitions);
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
            } else if (number(result) != null && number(value) != null) {
                result = new DecimalValue(number(result).add(number(value)));
            } else {
                result = new StringValue(result.asString().getValue() + value.asString().getValue());
            }
        }
        return result;
    }

    private static BigDecimal number(Value value) {
        return value instanceof DecimalValue d ? d.getValue() : value instanceof IntValue i ? BigDecimal.valueOf(i.getValue()) : null;
    }

    private static Value term(String term, InterpreterCore interpreter) {
        String upper = term.toUpperCase();
        if (upper.equals("*ON") || upper.equals("*OFF")) {
            return new StringValue(upper.equals("*ON") ? "1" : "0");
        }
        if (upper.startsWith("*IN")) {
            return new StringValue(interpreter.getIndicators().getOrDefault(upper.substring(3), false) ? "1" : "0");
        }
        if (term.startsWith("'") || Character.isDigit(term.charAt(0)) || term.charAt(0) == '-') {
            return constant(term, term.startsWith("'") ? new StringType() : new NumberType());
        }
        return read(term, interpreter);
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
            if (target.toUpperCase().startsWith("*IN")) {
                interpreter.getIndicators().put(target.substring(3).toUpperCase(), value.asString().getValue().equals("1"));
                return;
            }
            write(target, value, interpreter);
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
            interpreter.getSystemInterface().display(evaluate(expression, interpreter).asString().getValue());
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

    /** Calls a program with the variables of its parm lines, which get the values the program leaves in them. */
    private static class Call extends Statement {
        private final String program;
        private final List<String> parms = new ArrayList<>();

        Call(Position position, String program) {
            super(position);
            this.program = program;
        }

        @Override
        public void execute(InterpreterCore interpreter) {
            LinkedHashMap<String, Value> args = new LinkedHashMap<>();
            parms.forEach(parm -> args.put(parm, read(parm, interpreter)));
            List<Value> result = interpreter.callProgram(program, args);
            for (int i = 0; i < parms.size() && i < result.size(); i++) {
                write(parms.get(i), result.get(i), interpreter);
            }
        }
    }
}
