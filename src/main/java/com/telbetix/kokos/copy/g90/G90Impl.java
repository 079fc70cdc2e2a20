/*
 * Reads source members row by row. Rows ending in "+" are joined, and blank or non-tag rows can be
 * skipped. With importInclude, a "::I.INC.MBR" tag row descends into the member it names.
 * executeLetSetll resolves and loads the member named in the mode string and returns row 0.
 * executeLetRead returns each next row, and when an included member ends it reloads the parent and
 * carries on; executeLetFine closes the current member. stackMembersPath holds the chain of open
 * members with each member's position, while libraryReader holds only the current member's rows.
 * For that reason, leaving an include means loading the parent again.
 */
package com.telbetix.kokos.copy.g90;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.LibraryFinder;
import com.telbetix.kokos.util.LibraryReader;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class G90Impl implements G90 {

    public static final String GENERIC_LIB = "*LIBL";

    /**
     * Formats the reader's last edit date as yyMMdd in read results that are not FINE.
     */
    public static final SimpleDateFormat LAST_EDIT_DATE_FORMATTER = new SimpleDateFormat("yyMMdd");

    public static final String FILE_SEPARATOR = FileSystems.getDefault().getSeparator();

    // A tag line: "::TAG" followed by whitespace and the tag content.
    private static final Pattern REGEX_LINE = Pattern.compile("^(::\\S+)\\s([\\S\\s]+)$");

    /**
     * A row whose tag is exactly this and whose body holds Fil(...) and Mem(...) pulls in another
     * member, for example "::I.INC.MBR Fil(QCPY)Mem(INC1)".
     */
    private static final String TAG_INCLUDE = "::I.INC.MBR";

    private final LibraryFinder libraryFinder;
    private final LibraryReader libraryReader;

    private String libraryFound = "";
    private String fileFound = "";
    private String memberFound = "";
    /**
     * Counts the rows consumed in the current member, including joined and skipped rows. It is
     * reset to 0 when a member is first loaded, and set to the stored position plus 1 when a
     * member is reloaded.
     */
    private int currentSequence = 0;
    /**
     * Counts rows across members and calls, and skipped rows count too; only executeLetFine sets
     * it back to 0, when no member was ever loaded.
     */
    private int totalSequence = 0;

    // Key: library, file and member joined by the file separator; value: current read position in that member.
    private final Map<String, Integer> stackMembersPath = new LinkedHashMap<>();
    /**
     * Key of the member the reader holds, whose stored position is the one that advances.
     */
    private String actualMemberPath = "";

    private String content = "";

    /**
     * Null until the first executeLetSetll; executeLetRead compares it with FINE to detect that
     * all reading is done.
     */
    private G90Message message;

    public G90Impl(ExecutionContext context) {

        this.libraryFinder = new LibraryFinder(context);
        this.libraryReader = new LibraryReader(context);
    }

    @Override
    public G90Result executeLetSetll(String mode, G90Options options) {

        // The assertions run only when the JVM has assertions enabled; otherwise unsupported keys
        // in mode are ignored.
        assertNotImplemented(mode);

        // A missing key gives "", and an empty library makes loadMember search for one, as with
        // "Fil(QSRC)Mem(M1)".
        this.libraryFound = extractValue(mode, G90ModeSourceConsts.MODE_LIB);
        this.fileFound = extractValue(mode, G90ModeSourceConsts.MODE_FILE);
        this.memberFound = extractValue(mode, G90ModeSourceConsts.MODE_MEMBER);
        // Starting over drops any member chain left from an earlier read.
        this.stackMembersPath.clear();
        try {

            this.loadMember(this.libraryFound, this.fileFound, this.memberFound);

            this.content = this.getContent(0, options);
            this.message = this.getMessage();
            // An include of an empty member on the first row ends at once, so reading goes on with
            // its parent.
            if (this.message == G90Message.FINE && this.stackMembersPath.size() > 1) {

                return this.executeLetRead(options);
            }

            return this.buildLetReadSuccessResult();
        }
        catch (IOException e) {

            // The stack is already empty and the message is FINE, so a following executeLetRead
            // returns an empty row. fileFound and memberFound keep the names taken from mode.
            this.libraryFound = "";
            this.content = "";
            this.message = G90Message.FINE;

            return this.buildFailedResult();
        }
    }

    @Override
    public G90Result executeLetRead(G90Options options) throws IOException {

        // When the outermost member ends, buildLetReadSuccessResult removes it, so from then on
        // the stack is empty and every call returns an empty row.
        if (this.message.equals(G90Message.FINE) && this.stackMembersPath.isEmpty()) {

            this.content = "";

            return this.buildLetReadSuccessResult();
        }

        // The stored position advances before the read, so on return from an include the parent
        // moves past its include row.
        this.stackMembersPath.put(this.actualMemberPath, this.stackMembersPath.get(this.actualMemberPath) + 1);

        this.content = this.getContent(this.stackMembersPath.get(this.actualMemberPath), options);
        this.message = this.getMessage();
        if (this.message == G90Message.FINE) {

            // The included member has ended, so it is dropped and its parent, now last in
            // insertion order, is reloaded. The recursive call then reads the parent's next row;
            // this repeats when several nested levels end together.
            if (this.stackMembersPath.size() > 1 && this.getLastFromStack().equals(this.actualMemberPath)) {

                this.stackMembersPath.remove(actualMemberPath);

                actualMemberPath = this.stackMembersPath.keySet().stream().toList().get(this.stackMembersPath.size() - 1);

                List<String> key = splitKey(actualMemberPath);
                // The key parts are library, file and member. loadMember finds the key already
                // present and sets currentSequence to the parent's position plus 1.
                this.loadMember(key.getFirst(), key.get(1), key.getLast());
                this.fileFound = key.get(1);
                this.memberFound = key.getLast();

                return this.executeLetRead(options);
            }
        }

        return this.buildLetReadSuccessResult();
    }

    @Override
    public G90Result executeLetFine(String mode, G90Options options) throws IOException {

        assertNotImplemented(mode);

        // Only a successful loadMember sets actualMemberPath, so a blank value means no member was
        // ever loaded; in that case mode is echoed back as content.
        if (this.actualMemberPath.isBlank()) {

            this.content = mode;
            this.message = G90Message.NONE;
            this.totalSequence = 0;
            this.currentSequence = 0;

            return this.buildFailedResult();
        }

        // Closing an included member returns to its parent with CONT, and the parent's stored
        // position is left for the next executeLetRead to advance.
        if (this.stackMembersPath.size() > 1 && this.getLastFromStack().equals(this.actualMemberPath)) {

            this.stackMembersPath.remove(this.actualMemberPath);

            this.actualMemberPath = this.stackMembersPath.keySet().stream().toList().get(this.stackMembersPath.size() - 1);

            List<String> key = splitKey(this.actualMemberPath);
            this.loadMember(key.getFirst(), key.get(1), key.getLast());

            this.fileFound = key.get(1);
            this.memberFound = key.getLast();
            this.content = "";
            this.message = G90Message.CONT;
        }
        else {

            // Removing the outermost member empties the stack, so the next executeLetRead reports
            // the end.
            if (this.stackMembersPath.size() == 1 && this.getLastFromStack().equals(this.actualMemberPath)) {
                this.stackMembersPath.remove(this.actualMemberPath);
            }

            this.content = "";
            this.message = G90Message.FINE;
            this.totalSequence++;
            this.currentSequence = 0;
        }

        // buildLetFineSuccessResult and buildFailedResult pass the same fields and differ only in
        // the tenth argument, false or true. Either filter option therefore makes that argument
        // true.
        if (!options.ignoreBlank() && !options.onlyTag()) {

            return this.buildLetFineSuccessResult();
        }

        return this.buildFailedResult();
    }

    /**
     * Builds a NONE result that carries only content, with empty names and zero sequences.
     */
    public G90Result makeBlankResult(String content, G90Options options) {

        return new G90Result("",content, "", "", "", "", G90Message.NONE, 0, 0, false, false);
    }

    private void loadMember(String library, String file, String member) throws IOException {

        // Names are trimmed, so padded fixed-width values such as "QSRC  " resolve the same way as
        // "QSRC".
        library = library.trim();
        file = file.trim();
        member = member.trim();
        // An empty or *LIBL library is searched for by file and member, while an explicit library
        // is only checked to contain them. Either miss throws IOException before any field
        // changes.
        if (library.isEmpty() || library.equals(GENERIC_LIB)) {

            Optional<String> foundLibrary = this.libraryFinder.searchLibraryByFileMemberWithoutExtension(file, member);
            if (foundLibrary.isPresent()) {

                library = foundLibrary.get();
            }
            else {

                throw new IOException("Library not found for file %s and member %s".formatted(file, member));
            }
        }
        else {

            Optional<String> foundLibrary = this.libraryFinder.searchFileMemberWithoutExtensionInLibrary(library, file, member);
            if (foundLibrary.isEmpty()) {

                throw new IOException("File %s and member %s not found in %s library".formatted(file, member, library));
            }
        }

        String key = makeKey(library, file, member);
        // LinkedHashMap keeps the first insertion order when a key is put again. A new key
        // therefore goes last and marks the innermost open member, while an existing key keeps
        // both its place and its position.
        if (!this.stackMembersPath.containsKey(key)) {

            this.stackMembersPath.put(key, 0);
            this.currentSequence = 0;
        }
        else {

            this.currentSequence = this.stackMembersPath.get(key) + 1;
        }
        this.libraryFound = library;
        this.actualMemberPath = key;
        // The third argument comes from the finder's last search, not from member.
        this.libraryReader.loadMember(library, file, this.libraryFinder.getFileFound(), "");
    }

    public static String extractValue(String formattedString, String key) {

        // key is used as regex text and matched anywhere, and the value ends at the first ")". For
        // example, extractValue("Lib(L1)Fil(QSRC)Mem(M1)", "Fil") gives "QSRC", and an absent key
        // gives "".
        String pattern = key + "\\(([^)]*)\\)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(formattedString);

        if (m.find()) {

            return m.group(1);
        }
        else {
            return "";
        }
    }

    // region content utils
    private String getContent(int position, G90Options options) throws IOException {

        // A position past the end returns "" without counting a row.
        if (position >= this.libraryReader.getSize()) {

            return "";
        }

        // Counted before filtering, so skipped rows also add to totalSequence.
        this.totalSequence++;

        String content = this.getContentRecursive(position);
        Matcher contentMatched = REGEX_LINE.matcher(content);

        // A skipped row advances both the stored position and currentSequence, then the next row
        // is tried. With ignoreBlank and blank rows 1 and 2, a read at 1 returns row 3 with stored
        // position 3.
        if (options.ignoreBlank() && content.isEmpty()) {

            this.currentSequence++;
            this.stackMembersPath.put(this.actualMemberPath, this.stackMembersPath.get(actualMemberPath) + 1);

            return this.getContent(position + 1, options);
        }
        else if (options.onlyTag() && !contentMatched.matches()) {

            this.currentSequence++;
            this.stackMembersPath.put(this.actualMemberPath, this.stackMembersPath.get(actualMemberPath) + 1);

            return this.getContent(position + 1, options);
        }
        else if (options.importInclude() && contentMatched.matches()) {

            String tag = contentMatched.group(1);
            if (tag.equals(TAG_INCLUDE)) {

                // The tag body serves as the mode string for the include, and the library stays
                // libraryFound, the one resolved for the current member.
                String mode = contentMatched.group(2);
                String file = extractValue(mode, G90ModeSourceConsts.MODE_FILE);
                String member = extractValue(mode, G90ModeSourceConsts.MODE_MEMBER);

                try {

                    String oldPath = this.actualMemberPath;

                    this.loadMember(this.libraryFound, file, member);
                    this.fileFound = file;
                    this.memberFound = member;

                    // Writes back the parent's own value, so its stored position stays on the
                    // include row until executeLetRead resumes it.
                    this.stackMembersPath.put(oldPath, this.stackMembersPath.get(oldPath));

                    // The included member's first row replaces the include row, and the same
                    // filters apply to it.
                    return this.getContent(0, options);
                }
                catch (IOException e) {

                    // When the include cannot be loaded, the current member stays loaded and the
                    // include body is returned with a marker appended.
                    content = contentMatched.group(2) + " // Non trovato";
                }
            }
        }

        this.currentSequence++;
        return content;
    }

    private String getContentRecursive(int position) {

        String content = this.libraryReader.getAt(position);

        // A trailing "+" joins the next row. Rows "A+", "B+" and "C" at positions 0 to 2, read at
        // 0, give "ABC" and advance both the stored position and currentSequence by 2.
        if (content.endsWith("+") && (position + 1) < this.libraryReader.getSize()) {

            this.stackMembersPath.put(this.actualMemberPath, this.stackMembersPath.get(this.actualMemberPath) + 1);
            this.currentSequence++;
            content = content.substring(0, content.length() - 1);
            content += this.getContentRecursive(position + 1);
        }
        else if (content.endsWith("+") && (position + 1) >= this.libraryReader.getSize()) {

            // A "+" on the last row is dropped and the stored position moves past the end, so
            // getMessage gives FINE together with this row's text.
            this.totalSequence--;
            this.stackMembersPath.put(this.actualMemberPath, this.stackMembersPath.get(this.actualMemberPath) + 1);
            content = content.substring(0, content.length() - 1);
        }

        return content;
    }
    // endregion

    private G90Message getMessage() {

        // Gives CONT while the stored position still indexes a row: a 3-row member gives CONT at
        // positions 0 to 2 and FINE at 3.
        return (this.libraryReader.getSize() > this.stackMembersPath.get(this.actualMemberPath))
                ? G90Message.CONT
                : G90Message.FINE;
    }

    @NotNull
    private G90Result buildLetReadSuccessResult() {

        Matcher contentMatched = REGEX_LINE.matcher(this.content);

        // matches() must run before hasMatch(), which reports whether the last match attempt
        // succeeded.
        contentMatched.matches();
        String tag;
        String string;

        if (contentMatched.hasMatch()) {

            tag = contentMatched.group(1);
            string = contentMatched.group(2);
        } else {

            tag = "";
            string = this.content;
        }

        // A FINE read closes the current member. currentSequence is kept only when the final read
        // still returned text, as after a trailing "+" on the last row.
        if (this.message == G90Message.FINE) {

            this.stackMembersPath.remove(this.actualMemberPath);
            this.currentSequence = (!string.isBlank()) ? this.currentSequence : 0;
        }

        // The edit date is taken from the member the reader holds, so after an include it is the
        // included member's date.
        return new G90Result(
            tag,
            string,
            this.message == G90Message.FINE ? ""  : LAST_EDIT_DATE_FORMATTER.format(this.libraryReader.getLastEditDate()),
            this.libraryFound,
            this.fileFound,
            this.memberFound,
            this.message,
            this.totalSequence,
            this.currentSequence,
            this.message == G90Message.FINE,
            false);
    }

    @NotNull
    private G90Result buildLetFineSuccessResult() {

        return new G90Result(
                "",
                this.content,
                "",
                this.libraryFound,
                this.fileFound,
                this.memberFound,
                this.message,
                this.totalSequence,
                this.currentSequence,
                false,
                false);
    }

    private G90Result buildFailedResult() {

        return new G90Result(
                "",
                this.content,
                "",
                this.libraryFound,
                this.fileFound,
                this.memberFound,
                this.message,
                this.totalSequence,
                this.currentSequence,
                true,
                false);
    }

    /**
     * Returns the last key in insertion order, the most recently opened member; callers check that
     * the stack is not empty first.
     */
    private String getLastFromStack() {

        return this.stackMembersPath.keySet().stream().toList().get(this.stackMembersPath.size() - 1);
    }

    private static String makeKey(String library, String file, String member) {

        return library + FILE_SEPARATOR + file + FILE_SEPARATOR + member;
    }

    /**
     * Inverse of makeKey, returning library, file and member in that order as long as no name
     * contains the separator.
     */
    private static List<String> splitKey(String key) {

        return Arrays.stream(key.split(Pattern.quote(FILE_SEPARATOR))).toList();
    }

    /**
     * Checks nine mode keys, every key except Lib, Fil, Mem and AftImg, and fails on a non-blank
     * value only when assertions are enabled.
     */
    private static void assertNotImplemented(String mode) {

        String section = extractValue(mode, G90ModeSourceConsts.MODE_SECTION);
        assert section.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_SECTION);

        String attribute = extractValue(mode, G90ModeSourceConsts.MODE_ATTRIBUTE);
        assert attribute.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_ATTRIBUTE);

        String endAttribute = extractValue(mode, G90ModeSourceConsts.MODE_END_ATTRIBUTE);
        assert endAttribute.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_END_ATTRIBUTE);

        String uppercaseConversion = extractValue(mode, G90ModeSourceConsts.MODE_UPPERCASE_CONVERSION);
        assert uppercaseConversion.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_UPPERCASE_CONVERSION);

        String memberType = extractValue(mode, G90ModeSourceConsts.MODE_MEMBER_TYPE);
        assert memberType.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_MEMBER_TYPE);

        String memberDescription = extractValue(mode, G90ModeSourceConsts.MODE_MEMBER_DESCRIPTION);
        assert memberDescription.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_MEMBER_DESCRIPTION);

        String originalTag = extractValue(mode, G90ModeSourceConsts.MODE_ORIGINAL_TAG);
        assert originalTag.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_ORIGINAL_TAG);

        String originalParagraph = extractValue(mode, G90ModeSourceConsts.MODE_ORIGINAL_PARAGRAPH);
        assert originalParagraph.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_ORIGINAL_PARAGRAPH);

        String newTag = extractValue(mode, G90ModeSourceConsts.MODE_NEW_TAG);
        assert newTag.isBlank() : "%s is not implemented yet.".formatted(G90ModeSourceConsts.MODE_NEW_TAG);
    }
}
