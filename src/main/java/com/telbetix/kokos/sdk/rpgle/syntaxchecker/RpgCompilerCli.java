/*
 * Runs the RPG syntax checker from the command line. It reads flag/value pairs from an argument
 * list and validates them. It then resolves the source directories, a log file path and an
 * optional file filter, and runs RpgSyntaxChecker with options built by a chosen factory. Messages
 * and errors go to an RpgSyntaxCheckerCallback, and each failure path stops after reporting. main
 * sends the callback's output to standard output and standard error and exits with the configured
 * code when any error was reported.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpgCompilerCli {

    private final static Logger LOGGER = LoggerFactory.getLogger(RpgCompilerCli.class.getName());
    private final List<String> args;

    /**
     * Each option is known by a short and a long flag. mandatory decides the help grouping and
     * which options are reported when no arguments are given.
     */
    public enum CliOption {
        SourceDirs(true, "-d", "--dirs"),
        LogPath(true, "-l", "--logPath"),
        InclusionFilterRegexp(false, "-fr", "--filterIncludeRegexp"),
        InclusionFilterPath(false, "-fp", "--filterConfigPath"),
        OptionsFactoryImpl(false, "-o", "--optionsFactory"),
        ExitCodeOnError(false, "-e", "--exitCodeOnError"),
        InclSameCopyErr(false, "-isce", "--inclSameCopyErr"),
        Help(false, "-h", "--help");

        private final boolean mandatory;
        private final String[] flags;

        CliOption(boolean mandatory, String... flags) {
            this.mandatory = mandatory;
            this.flags = flags;
        }

        /**
         * String.matches requires a whole match, so an argument must equal one flag exactly, such
         * as '-d' or '--dirs'.
         */
        private String getRegexp() {
            return String.join("|", flags);
        }
    }

    public enum CliMessage {
        MissingSourceDirs(CliOption.SourceDirs,
                "Missing source_dirs option:",
                "<source_dirs>: where source_dirs is a list of the rpgle paths separated by " + File.pathSeparator),
        MissingLogPath(CliOption.LogPath,
                "Missing logs path option:",
                "<logs_path>: where logs_path is path of log file containing errors"),
        InclusionFilterRegexp(CliOption.InclusionFilterRegexp,
                "",
                "<regexp>: where regexp is a file name inclusion regular expression"),
        InclusionFilterPath(CliOption.InclusionFilterPath,
                "",
                "<path>: where path is a text file containing the source's list (name.rpgle) that will be included in the syntax checking"),
        ExitCodeOnError(CliOption.ExitCodeOnError,
                "",
                "<code>: where code is the exit code in case of not handled error occurring during syntax checking, default 1"),
        InclSameCopyErr(CliOption.InclSameCopyErr,
                "",
                "true|false: if true the tsv created will contain also the errors related the same copy, default false"),
        Help(CliOption.Help,
                "",
                "this help");

        private final CliOption cliOption;
        private final String error;

        private final String help;

        CliMessage(CliOption cliOption, String error, String help) {
            this.cliOption = cliOption;
            this.error = error;
            // Each help line starts with the short flag, for example '-d <source_dirs>: ...'.
            this.help = cliOption.flags[0] + " " + help;
        }

        /**
         * Lists mandatory options first and optional ones after, each group in declaration order.
         */
        static List<String> help() {
            List<String> help = new ArrayList<>();
            Arrays.stream(values()).
                    filter(cliMessage -> cliMessage.cliOption.mandatory)
                    .forEach(cliMessage -> help.add(cliMessage.help + " (mandatory)"));
            Arrays.stream(values()).
                    filter(cliMessage -> !cliMessage.cliOption.mandatory)
                    .forEach(cliMessage -> help.add(cliMessage.help + " (optional)"));
            return help;
        }
    }

    public RpgCompilerCli(List<String> args) {
        this.args = args;
    }

    /**
     * Rebuilds an argument list so that the map goes through the same parsing as command-line
     * input.
     */
    public RpgCompilerCli(Map<CliOption, String> cliOptions) {
        this(toArgs(cliOptions));
    }

    /**
     * Help takes priority: if -h or --help is present, help is printed and nothing is validated or
     * run, and onEnd is not called on this path. Otherwise each step stops at its first failure
     * after reporting it; validateArgs calls onEnd itself, and every later failure path calls
     * onEnd before returning.
     */
    public void exec(RpgSyntaxCheckerCallback callback) {
        if (isHelp()) {
            CliMessage.help().forEach(callback::onMessage);
            return;
        }
        if (!validateArgs(callback)) {
            return;
        }
        List<File> sourceDirs = getSourceDirs(callback);
        if (sourceDirs == null) { callback.onEnd(); return; }
        File logPath = getLogPath(callback);
        if (logPath == null) { callback.onEnd(); return; }
        String filter;
        try {
            filter = getFilter();
        } catch (Exception e) {
            LOGGER.error("getFilter error", e);
            callback.onError(e.getMessage());
            callback.onEnd();
            return;
        }
        try {
            RpgSyntaxCheckerOptionsFactory factory = RpgSyntaxCheckerOptionsFactory.getFactory(getOptionsFactory());
            RpgSyntaxCheckerOptions options = factory.createInstance(null);
            // The command-line same-copy setting is written after the factory has built the
            // options.
            options.setInclSameCopyErr(isInclSameCopyErr());
            RpgSyntaxChecker rpgSyntaxChecker = new RpgSyntaxChecker(options);
            if (filter == null) {

                rpgSyntaxChecker.checkAllSources(sourceDirs,
                        logPath,
                        callback);
            } else {
                Pattern pattern = Pattern.compile(filter);
                rpgSyntaxChecker.checkAllSources(sourceDirs,
                        logPath,
                        (dir, name) -> {
                            // A filter that contains '/' is matched against the full path with
                            // backslashes turned into slashes, so the pattern sees one separator
                            // style. Otherwise only the file name is matched. Both matches are
                            // whole-string.
                            if (filter.contains("/")) {
                                return pattern.matcher(
                                        Paths.get(dir.toURI()).resolve(name).toString().replaceAll("\\\\", "/")
                                ).matches();
                            } else {
                                return pattern.matcher(name).matches();
                            }
                        },
                        callback);
            }
        } catch (Exception e) {
            LOGGER.error("Not handled error", e);
            callback.onError(e.getMessage());
            callback.onEnd();
        }
    }

    /**
     * Finds the first argument equal to one of the option's flags and returns the argument after
     * it as is, even if that is another flag. Returns an empty string when the flag is last and
     * null when it is absent. For example, '-l out.log -e' gives 'out.log' for LogPath, '' for
     * ExitCodeOnError and null for Help.
     */
    private String getOptionValue(CliOption option) {
        OptionalInt indexOpt = IntStream.range(0, args.size())
                .filter(i -> args.get(i).matches(option.getRegexp()))
                .findFirst();

        if (indexOpt.isPresent() && args.size() > indexOpt.getAsInt() + 1) {
            return args.get(indexOpt.getAsInt() + 1);
        } else if (indexOpt.isPresent()) {
            return "";
        } else
            return null;
    }

    /**
     * With no arguments at all, reports every mandatory option's error and help. Otherwise every
     * argument that begins with '-', values included, must equal a known flag; each other one is
     * reported, and after all are checked the supported options are listed. Both failure paths
     * call onEnd before returning false.
     */
    private boolean validateArgs(RpgSyntaxCheckerCallback callback) {
        if (args.isEmpty()) {
            Arrays.stream(CliMessage.values())
                    .filter(cliMessage -> cliMessage.cliOption.mandatory)
                    .forEach(cliMessage -> {
                        callback.onError(cliMessage.error);
                        callback.onError(cliMessage.help);
                    });
            callback.onEnd();
            return false;
        }

        List<String> expectedFlags = Arrays.stream(CliOption.values()).
                flatMap(cliOption -> Arrays.stream(cliOption.flags))
                .collect(Collectors.toList());

        AtomicBoolean validated = new AtomicBoolean(true);
        args.stream().filter(arg -> arg.startsWith("-")).forEach(flag -> {
            if (!expectedFlags.contains(flag)) {
                callback.onError(flag + " is not supported");
                validated.set(false);
            }
        });

        if (!validated.get()) {
            callback.onError("Supported options:");
            CliMessage.help().forEach(callback::onMessage);
            callback.onEnd();
        }

        return validated.get();
    }

    private List<File> getSourceDirs(RpgSyntaxCheckerCallback callback) {
        String value = getOptionValue(CliOption.SourceDirs);
        if (value != null) {
            // Splits on the platform path separator, ':' on Unix-like systems and ';' on Windows,
            // so there 'a:b' gives two directories.
            return Arrays.stream(value.split(File.pathSeparator)).map(File::new).collect(Collectors.toUnmodifiableList());
        } else {
            callback.onError(CliMessage.MissingSourceDirs.error);
            callback.onError(CliMessage.MissingSourceDirs.help);
            return null;
        }

    }

    private File getLogPath(RpgSyntaxCheckerCallback callback) {
        String value = getOptionValue(CliOption.LogPath);
        if (value != null) {
            //example of name accepted with timestamp pattern: /rpg/logs/report_${yyyyMMddHHmmss}.log
            Pattern p = Pattern.compile(".+(\\$\\{(\\w+)}).+");
            Matcher m = p.matcher(value.trim());
            if (m.matches()) {
                //apply the timestamp
                String timeStamp = new SimpleDateFormat(m.group(2)).format(new Date());
                return Paths.get(value.replace(m.group(1), timeStamp)).toFile();
            } else {
                return Paths.get(value).toFile();
            }
        } else {
            callback.onError(CliMessage.MissingLogPath.error);
            callback.onError(CliMessage.MissingLogPath.help);
            return null;
        }
    }

    /**
     * Returns a regular expression for selecting files, or null when neither inclusion option is
     * given, in which case all sources are checked. Giving both options throws.
     */
    private String getFilter() throws Exception {
        String inclusionRegexp = getOptionValue(CliOption.InclusionFilterRegexp);
        String inclusionFilterPath = getOptionValue(CliOption.InclusionFilterPath);

        if (inclusionRegexp != null && inclusionFilterPath != null) {
            throw new IllegalArgumentException("You cannot specify both flags: " + CliOption.InclusionFilterPath.flags[0] + " and " +
                    CliOption.InclusionFilterRegexp.flags[0]);
        } else if (inclusionRegexp != null) {
            // A regexp containing '/' is matched against whole paths in exec; one that also
            // contains a backslash is rejected here.
            if (inclusionRegexp.contains("/") && inclusionRegexp.contains("\\")) {
                throw new IllegalArgumentException(CliOption.InclusionFilterRegexp.flags[0] + " cannot contain both / and \\ char. I remember yoy that " +
                        "if you pass / you are filtering also for folder");
            } else {
                return inclusionRegexp;
            }
        } else if (inclusionFilterPath != null) {
            // Each line is a file name with its dots escaped, so 'PGM.rpgle' matches only that
            // literal name; the lines are joined into one alternation.
            List<String> sources = Files.readAllLines(Paths.get(inclusionFilterPath)).
                    stream().
                    map(s -> s.replaceAll("\\.", "\\\\.")).
                    collect(Collectors.toList());

            //produce e.g.: PH04CSV_T\.pgmrpgl|PH70801A\.pgmrpgl|PH90420A\.pgmrpgl
            return String.join("|", sources);
        }

        return null;
    }

    private String getOptionsFactory() {
        String optionFactory = getOptionValue(CliOption.OptionsFactoryImpl);
        // Without -o, the default is the class name of EnrichedWithErrorTypeOptionsFactory, which
        // exec passes to getFactory.
        return Objects.requireNonNullElseGet(optionFactory, () -> EnrichedWithErrorTypeOptionsFactory.class.getName());
    }

    private boolean isHelp() {
        return getOptionValue(CliOption.Help) != null;
    }

    private boolean isInclSameCopyErr() {
        // Returns true only for the value 'true' in any case; a flag with no value, or any other
        // text, gives false.
        return getOptionValue(CliOption.InclSameCopyErr) != null &&
                getOptionValue(CliOption.InclSameCopyErr).equalsIgnoreCase("true");
    }

    private int getExitCodeOnError() {
        String opt = getOptionValue(CliOption.ExitCodeOnError);
        // Defaults to 1 when the flag is absent or has no value; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (opt != null && !opt.isEmpty()) {
            return Integer.parseInt(opt);
        } else {
            return 1;
        }
    }

    private static List<String> toArgs(Map<CliOption, String> cliOptions) {
        // Each entry becomes its short flag followed by the value, in the map's iteration order;
        // the order does not matter because lookup is by flag.
        List<String> args = new ArrayList<>();
        cliOptions.forEach((key, value) -> {
            args.add(key.flags[0]);
            args.add(value);
        });
        return args;
    }

    public static void main(String[] args) {
        RpgCompilerCli cli = new RpgCompilerCli(Arrays.asList(args));

        // errorVerified records that at least one error was reported, so onEnd exits the JVM with
        // the configured code; otherwise main returns normally.
        RpgSyntaxCheckerCallback callback = new RpgSyntaxCheckerCallback() {
            boolean errorVerified = false;

            @Override
            public void onError(String error) {
                RpgSyntaxCheckerCallback.super.onEnd();
                errorVerified = true;
                System.err.println(error);
            }

            @Override
            public void onMessage(String message) {
                RpgSyntaxCheckerCallback.super.onMessage(message);
                System.out.println(message);
            }

            @Override
            public void onEnd() {
                RpgSyntaxCheckerCallback.super.onEnd();

                if (errorVerified) {
                    // The exit code is read only at this point, so a non-numeric -e value throws
                    // here instead of exiting.
                    System.exit(cli.getExitCodeOnError());
                }
            }
        };

        cli.exec(callback);
    }
}
