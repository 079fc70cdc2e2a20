/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.jvminterop;

import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.RpgFunction;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgSystem;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** A system interface that finds RPG programs through its finders, then Java programs in the interop packages. */
public class JavaSystemInterface implements SystemInterface {
    private final RpgSystem rpgSystem = new RpgSystem();
    private final Configuration configuration;
    private Properties loggingConfiguration = new Properties();
    private final List<String> javaInteropPackages = new ArrayList<>();
    private Function2<String, PrintStream, Unit> onDisplay = (message, printStream) -> {
        printStream.println(message);
        return Unit.INSTANCE;
    };

    public JavaSystemInterface() {
        this(null);
    }

    public JavaSystemInterface(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    /** The interpreter's own log channels; the stand-in writes no channel logs. */
    public void setLoggingConfiguration(Properties loggingConfiguration) {
        this.loggingConfiguration = loggingConfiguration;
    }

    public RpgSystem getRpgSystem() {
        return rpgSystem;
    }

    public void addJavaInteropPackage(String packageName) {
        javaInteropPackages.add(packageName);
    }

    public void setOnDisplay(Function2<String, PrintStream, Unit> onDisplay) {
        this.onDisplay = onDisplay;
    }

    @Override
    public Program findProgram(String name) {
        Program program = rpgSystem.findProgram(name);
        if (program != null) {
            return program;
        }
        for (String packageName : javaInteropPackages) {
            try {
                Class<?> type = Class.forName(packageName + "." + name);
                if (Program.class.isAssignableFrom(type)) {
                    return (Program) type.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        return null;
    }

    @Override
    public RpgFunction findFunction(ISymbolTable symbolTable, String name) {
        return null;
    }

    @Override
    public void display(String message) {
        onDisplay.invoke(message, System.out);
    }
}
