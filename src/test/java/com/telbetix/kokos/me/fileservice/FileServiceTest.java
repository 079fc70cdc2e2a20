/*
 * Starts the file-service micro executor once for the class, in a new home whose config declares
 * one share: a temporary folder with the alias "docs". Every test drives it through run, which
 * builds an executeFun JSON body and posts it over HTTP, asking for the telbetix JSON form. The
 * helpers message and cell then pull the first message text, or one table cell value, out of the
 * answer. The tests share this folder and the single session "s-1", so each one mostly works in
 * its own subfolder. Assertions check both the answer and the files left on disk.
 */
package com.telbetix.kokos.me.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file-service micro executor started through its Main, with a share "docs" on a temporary
 * folder: JA_00_05 (local) and JA_00_55 (shared folders) through /api/v2/executeFun.
 */
class FileServiceTest {

    /**
     * One mapper is used both to build request bodies and to parse every answer.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Real location of the share on disk: FUN objects reach it through the alias prefix "docs/",
     * while the tests read it directly through this Path to check effects.
     */
    private static Path docs;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        docs = Files.createDirectories(home.resolve("share-docs"));
        port = MicroExecutorTestSupport.freePort();
        // The YAML names the share by the folder's absolute path and gives it the single alias
        // docs, so an object key such as docs/rw/t.txt lands in this folder's rw/t.txt, as the
        // file checks in the tests confirm.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port,
                "shares:\n  - name: " + docs + "\n    alias: [docs]\n");
        // Main runs with no arguments, on the port written into the config above.
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /** Runs a FUN: objects as "T;P;K" (null for none), P and INPUT as given. */
    static JsonNode run(String service, String function, String obj1, String obj2, String p, String input) throws Exception {
        // The component is always EXB here; only the service and function vary between calls.
        ObjectNode fun = MAPPER.createObjectNode().put("component", "EXB").put("service", service).put("function", function);
        if (obj1 != null) {
            // A limit of 3 keeps any further semicolons inside K, so "J1;PATHDIR;docs/lis" gives
            // t=J1, p=PATHDIR and k=docs/lis. A string with fewer than two semicolons would throw
            // ArrayIndexOutOfBoundsException.
            String[] o = obj1.split(";", 3);
            fun.putObject("obj1").put("t", o[0]).put("p", o[1]).put("k", o[2]);
        }
        if (obj2 != null) {
            String[] o = obj2.split(";", 3);
            fun.putObject("obj2").put("t", o[0]).put("p", o[1]).put("k", o[2]);
        }
        // When P or INPUT is null the key is left out of the FUN altogether, rather than being
        // sent empty.
        if (p != null) fun.put("P", p);
        if (input != null) fun.put("INPUT", input);
        ObjectNode body = MAPPER.createObjectNode().set("fun", fun);
        // The context is fixed: locale en and user JOHN in session s-1 of app standard. The
        // path-validation test saves variables under this same session, and the refusal messages
        // name this app.
        body.putObject("context").put("locale", "en").putObject("user").put("sessionId", "s-1").put("username", "JOHN").put("app", "standard");
        // The HTTP status is never checked, so failures are only seen as messages inside the
        // parsed body.
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", body.toString(), "Accept", "application/telbetix-json").body());
    }

    /**
     * Reads only the first message. It throws NullPointerException when the answer has no messages
     * array.
     */
    static String message(JsonNode answer) {
        return answer.get("messages").get(0).get("message").asText();
    }

    /**
     * Reads the plain "value" of a cell. Tests that need a cell's object read its "obj" node
     * directly instead.
     */
    static String cell(JsonNode table, int row, String column) {
        return table.get("rows").get(row).get("cells").get(column).get("value").asText();
    }

    @Test
    void listsAFolderInEachForm() throws Exception {
        // The folder holds two files and one subfolder, so full listings have three entries.
        Path dir = Files.createDirectories(docs.resolve("lis"));
        Files.writeString(dir.resolve("b.txt"), "bb");
        Files.writeString(dir.resolve("a.png"), "a");
        Files.createDirectories(dir.resolve("sub"));
        // DET(SI) gives four columns. Row 2 is the subfolder, after the two files, and its PATH
        // cell carries an object of type PATHDIR.
        JsonNode all = run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs/lis", null, "DET(SI)", null);
        assertEquals(4, all.get("columns").size());
        assertEquals("docs/lis/sub", cell(all, 2, "PATH"));
        assertEquals("PATHDIR", all.get("rows").get(2).get("cells").get("PATH").get("obj").get("p").asText());
        // Filt keeps b.txt and may keep a.png; EXCL(a*) then drops a.png, which leaves b.txt as
        // the single row.
        JsonNode files = run("JA_00_05", "LIS.FIL", "J1;PATHDIR;docs/lis", null, "Filt(*.txt;*.PNG) EXCL(a*)", null);
        assertEquals(1, files.get("rows").size());
        assertEquals("b.txt", cell(files, 0, "NAME"));
        // With no P, LIS.NAM returns two of the three entries.
        assertEquals(2, run("JA_00_05", "LIS.NAM", "J1;PATHDIR;docs/lis", null, null, null).get("rows").size());
        // LIS.TIP gives the extensions in upper case, with PNG before TXT.
        JsonNode types = run("JA_00_05", "LIS.TIP", "J1;PATHDIR;docs/lis", null, null, null);
        assertEquals("PNG", cell(types, 0, "TYPE"));
        assertEquals("TXT", cell(types, 1, "TYPE"));
        // The tree's one top node is the listed folder itself. Below it, the default lists only
        // subfolders.
        JsonNode tree = run("JA_00_05", "LIS.RIC", "J1;PATHDIR;docs/lis", null, null, null).get("children").get(0);
        assertEquals("docs/lis", tree.get("value").asText());
        assertEquals("docs/lis/sub", tree.get("children").get(0).get("value").asText());
        assertEquals(1, tree.get("children").size(), "without GetFi(1) only folders");
        // GetFi(1) adds the two files to the subfolder, giving 3 children.
        assertEquals(3, run("JA_00_05", "LIS.RIC", "J1;PATHDIR;docs/lis", null, "GetFi(1)", null).get("children").get(0).get("children").size());
        // LIS.TRE with Filt(*.txt) returns a single node, flagged forcedLeaf.
        JsonNode leaves = run("JA_00_05", "LIS.TRE", "J1;PATHDIR;docs/lis", null, "Filt(*.txt)", null).get("children");
        assertEquals(1, leaves.size());
        assertTrue(leaves.get(0).get("forcedLeaf").asBoolean());
    }

    @Test
    void listsAFolderNamedAsTheShareAlias() throws Exception {
        // The key docs/rep/docs repeats the alias as an inner folder name. Only the leading
        // segment may be mapped to the share, or c.txt would not be found.
        Files.writeString(Files.createDirectories(docs.resolve("rep/docs")).resolve("c.txt"), "c");
        JsonNode files = run("JA_00_05", "LIS.FIL", "J1;PATHDIR;docs/rep/docs", null, null, null);
        assertEquals(1, files.get("rows").size());
        assertEquals("c.txt", cell(files, 0, "NAME"));
    }

    @Test
    void writesReadsAndMovesContent() throws Exception {
        // The text contains è and is written in ISO-8859-1. Reading it back with Encod(ISO-8859-1)
        // returns the same string.
        assertEquals("File t.txt has been correctly written.",
                message(run("JA_00_05", "WRI", "J1;PATHFILE;docs/rw/t.txt", null, null, "TXT(caffè (1)) ENC(ISO-8859-1)")));
        assertEquals("caffè (1)", run("JA_00_05", "REA", "J1;PATHFILE;docs/rw/t.txt", null, "Encod(ISO-8859-1)", null).get("data").asText());
        // OVERW(NO) refuses to touch an existing file, and the answer says it already exists.
        assertTrue(run("JA_00_05", "WRI", "J1;PATHFILE;docs/rw/t.txt", null, "OVERW(NO)", "TXT(x)").toString().contains("already exists"));
        // OVERW(ASK) answers with a confirming button whose FUN repeats the TXT(more) input, so
        // pressing it re-runs the same write.
        JsonNode ask = run("JA_00_05", "WRI", "J1;PATHFILE;docs/rw/t.txt", null, "OVERW(ASK)", "TXT(more)");
        assertTrue(ask.get("messages").get(0).get("buttons").get(0).get("fun").asText().contains("TXT(more)"));
        // With no P the write replaces the existing content, as the read of "new" that follows
        // shows.
        run("JA_00_05", "WRI", "J1;PATHFILE;docs/rw/t.txt", null, null, "TXT(new)");
        assertEquals("new", run("JA_00_05", "REA", "J1;PATHFILE;docs/rw/t.txt", null, null, null).get("data").asText());

        // PUT.B64 takes no object: the destination comes from FILEDES inside INPUT.
        String b64 = java.util.Base64.getEncoder().encodeToString("binary".getBytes());
        run("JA_00_05", "PUT.B64", null, null, null, "FILECONTENT(" + b64 + ") FILEDES(docs/rw/b.bin)");
        assertEquals("binary", Files.readString(docs.resolve("rw/b.bin")));
        // With OVERW(NO) on an existing file, PUT.B64 answers with a button carrying the same
        // FILECONTENT.
        JsonNode again = run("JA_00_05", "PUT.B64", null, null, "OVERW(NO)", "FILECONTENT(" + b64 + ") FILEDES(docs/rw/b.bin)");
        assertTrue(again.get("messages").get(0).get("buttons").get(0).get("fun").asText().contains("FILECONTENT(" + b64 + ")"));
        // APPEND adds to the existing file, so "binary" plus "binary" reads "binarybinary".
        run("JA_00_05", "PUT.B64", null, null, "OVERW(APPEND)", "FILECONTENT(" + b64 + ") FILEDES(docs/rw/b.bin)");
        assertEquals("binarybinary", Files.readString(docs.resolve("rw/b.bin")));
        // GET.B64 returns the file base64-encoded in the CONTENT cell of row 0.
        JsonNode get = run("JA_00_05", "GET.B64", "J1;PATHFILE;docs/rw/b.bin", null, null, null);
        assertEquals("binarybinary", new String(java.util.Base64.getDecoder().decode(cell(get, 0, "CONTENT"))));

        // Copying a file into a folder keeps its name. Repeating the copy without OVERW is refused
        // with "already exists".
        run("JA_00_05", "CPY", "J1;PATHFILE;docs/rw/b.bin", "J1;PATHDIR;docs/cp", null, null);
        assertTrue(Files.exists(docs.resolve("cp/b.bin")));
        assertTrue(run("JA_00_05", "CPY", "J1;PATHFILE;docs/rw/b.bin", "J1;PATHDIR;docs/cp", null, null).toString().contains("already exists"));
        // CPYROOT(YES) copies the folder rw itself under cp, hence cp/rw/t.txt. OVERW(YES) lets
        // that copy proceed where the earlier one was refused.
        run("JA_00_05", "CPY", "J1;PATHDIR;docs/rw", "J1;PATHDIR;docs/cp", "OVERW(YES) CPYROOT(YES)", null);
        assertTrue(Files.exists(docs.resolve("cp/rw/t.txt")));
        // MOV's second object is the full target file path, in a folder mv that did not exist
        // before; the source is gone afterwards.
        run("JA_00_05", "MOV", "J1;PATHFILE;docs/cp/b.bin", "J1;PATHFILE;docs/mv/c.bin", null, null);
        assertTrue(Files.exists(docs.resolve("mv/c.bin")) && !Files.exists(docs.resolve("cp/b.bin")));
        // REN's second object is only the new name, so the file stays in mv.
        run("JA_00_05", "REN", "J1;PATHFILE;docs/mv/c.bin", "J1;PATHFILE;d.bin", null, null);
        assertTrue(Files.exists(docs.resolve("mv/d.bin")));
    }

    @Test
    void createsFindsChecksAndDeletesAfterConfirmation() throws Exception {
        // NEW.DIR creates both nested folders. NEW then creates an empty regular file, even though
        // the object is typed PATHDIR.
        run("JA_00_05", "NEW.DIR", "J1;PATHDIR;docs/new/dir", null, null, null);
        run("JA_00_05", "NEW", "J1;PATHDIR;docs/new/dir/empty.txt", null, null, null);
        assertTrue(Files.isRegularFile(docs.resolve("new/dir/empty.txt")));
        // FND answers "1" for key EMPTY, which matches empty.txt, and "0" for the key other.
        assertEquals("1", run("JA_00_05", "FND", "J1;PATHDIR;docs/new/dir", "J1;KEY;EMPTY", null, null).get("children").get(0).get("value").asText());
        assertEquals("0", run("JA_00_05", "FND", "J1;PATHDIR;docs/new/dir", "J1;KEY;other", null, null).get("children").get(0).get("value").asText());
        // CHK on a PATHFILE object that names a folder answers "0".
        assertEquals("0", run("JA_00_05", "CHK", "J1;PATHFILE;docs/new/dir", null, null, null).get("children").get(0).get("value").asText());

        // DEL without CONFDEL only asks for confirmation. Its button repeats the call with
        // P(CONFDEL(0)), and the file stays until that call is made.
        JsonNode ask = run("JA_00_05", "DEL", "J1;PATHFILE;docs/new/dir/empty.txt", null, null, null);
        assertEquals("F(EXB;JA_00_05;DEL) 1(J1;PATHFILE;docs/new/dir/empty.txt) P(CONFDEL(0))",
                ask.get("messages").get(0).get("buttons").get(0).get("fun").asText());
        assertTrue(Files.exists(docs.resolve("new/dir/empty.txt")));
        run("JA_00_05", "DEL", "J1;PATHFILE;docs/new/dir/empty.txt", null, "CONFDEL(0)", null);
        assertFalse(Files.exists(docs.resolve("new/dir/empty.txt")));
        // DEL.ALL with CONFDEL(2) removes the folder together with its contents.
        run("JA_00_05", "DEL.ALL", "J1;PATHDIR;docs/new", null, "CONFDEL(2)", null);
        assertFalse(Files.exists(docs.resolve("new")));
    }

    @Test
    void pathValidationResolvesVariablesAndRefusesWhatIsNotAuthorizedOrImplemented() throws Exception {
        // var/x is the only entry of var, so the resolved listing has it at row 0.
        Files.createDirectories(docs.resolve("var/x"));
        KokosUser user = new KokosUser();
        user.setSessionId("s-1");
        user.setApp("standard");
        // Stores FOLDER=var for session s-1 of app standard, the same session that run sends, so
        // ${FOLDER} in a key resolves to var.
        new SessionDAO(user).saveVariables(Map.of("FOLDER", "var"), 60);
        assertEquals("docs/var/x", cell(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs/${FOLDER}", null, null, null), 0, "PATH"));

        // Climbing out with .., naming an undeclared public path, and using a name that merely
        // starts with the alias (docs-old) are each refused. The last case shows the alias must
        // match a whole path segment.
        assertEquals("Path docs/../.. is not authorized for app standard",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs/../..", null, null, null)));
        assertEquals("Path public/other/x is not authorized for app standard",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;public/other/x", null, null, null)));
        assertEquals("Path docs-old/x is not authorized for app standard",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs-old/x", null, null, null)));
        // An unknown parameter, a bad value for a known parameter, and an object of the wrong type
        // each produce a message of their own.
        assertEquals("Parameter COLOR is not implemented for LIS.ALL method",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs", null, "COLOR(red)", null)));
        assertEquals("Value 5 of parameter DEPTH is not valid for LIS.ALL method",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHDIR;docs", null, "DEPTH(5)", null)));
        assertEquals("Object J1;PATHFILE;docs is not valid for LIS.ALL method",
                message(run("JA_00_05", "LIS.ALL", "J1;PATHFILE;docs", null, null, null)));
        // DEL on a missing path reports that it doesn't exist, instead of asking for confirmation.
        assertEquals("Path docs/none doesn't exist", message(run("JA_00_05", "DEL", "J1;PATHFILE;docs/none", null, null, null)));
    }

    @Test
    void sharedFoldersListCreateCopyRenameAndDelete() throws Exception {
        // On a folder that does not exist yet, POPCRE(1) answers with a FUN proposing NEW. The
        // greedy regex keeps the last "fun" value found in the JSON text.
        JsonNode propose = run("JA_00_55", "LST", "J8;DIR;docs/remote", null, "POPCRE(1)", null);
        assertEquals("F(FBK;JA_00_55;NEW) 1(J8;DIR;docs/remote) NOTIFY(*SUB)", propose.toString().replaceAll(".*\"fun\":\"([^\"]*)\".*", "$1"));
        run("JA_00_55", "NEW", "J8;DIR;docs/remote", null, null, null);
        Files.writeString(docs.resolve("local.txt"), "l");
        // PUT copies a local J1 file into the J8 folder, replacing any file already there.
        run("JA_00_55", "PUT", "J1;PATHFILE;docs/local.txt", "J8;DIR;docs/remote", "OVERWRITE(YES)", null);
        JsonNode list = run("JA_00_55", "LST", "J8;DIR;docs/remote", null, null, null);
        assertEquals("docs/remote/local.txt", cell(list, 0, "PATH"));
        // LST marks the rows' objects as FILE.
        assertEquals("FILE", list.get("rows").get(0).get("cells").get("PATH").get("obj").get("p").asText());
        run("JA_00_55", "REN", "J8;FILE;docs/remote/local.txt", "J8;FILE;r.txt", null, null);
        assertEquals("1", run("JA_00_55", "CHK", "J8;FILE;docs/remote/r.txt", null, null, null).get("children").get(0).get("value").asText());
        // GET answers with the absolute local path of the file inside the share.
        assertEquals(docs.resolve("remote/r.txt").toString(),
                run("JA_00_55", "GET", "J8;FILE;docs/remote/r.txt", null, null, null).get("children").get(0).get("value").asText());
        run("JA_00_55", "DEL", "J8;FILE;docs/remote/r.txt", null, null, null);
        assertFalse(Files.exists(docs.resolve("remote/r.txt")));
        // FLR.LIS lists the shared folders, with docs first and public/standard second.
        JsonNode folders = run("JA_00_55", "FLR.LIS", null, null, null, null).get("children");
        assertEquals("docs", folders.get(0).get("value").asText());
        assertEquals("public/standard", folders.get(1).get("value").asText());
    }
}
