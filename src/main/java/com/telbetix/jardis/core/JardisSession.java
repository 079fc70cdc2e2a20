/*
 * Holds one client session: credentials, environment, session type, OS user, indexing and
 * syntax-check flags, and the workspace folders. JardisUtils builds it from a JSON object with
 * Gson, then sets the session type and the workspace folders. Gson never fills the folders because
 * that field is transient. Folder URIs are turned into paths and names on every call; nothing is
 * cached.
 */
package com.telbetix.jardis.core;

import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class JardisSession {

    public enum SessionType {
        dapRun, dapAttach, lsp
    }

    /**
     * Gson goes through the public no-arg constructor, so these empty-string defaults stay in
     * place when the JSON omits user, password or env.
     */
    private String user = "";
    private String password = "";
    private String env = "";
    /**
     * Gson skips this transient field, so it must be set through setUserWorkspaceFolders before
     * any folder getter is called.
     */
    private transient List<WorkspaceFolder> userWorkspaceFolders;
    private SessionType sessionType;
    private String osUser;
    private boolean enableBackgroundIndexing;
    private String backgroundIndexingFilePattern;
    private boolean checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    private String openAiKey;

    /**
     * Transient, so Gson leaves this default mapping from JardisConsts in place.
     */
    private transient Function<JardisConsts.LanguageId, String> pathByLanguageId = JardisConsts.PATH_BY_LANGUAGE_ID;

    public JardisSession() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }


    public void setUserWorkspaceFolders(List<WorkspaceFolder> userWorkspaceFolders) {
        this.userWorkspaceFolders = userWorkspaceFolders;
    }

    public List<WorkspaceFolder> getUserWorkspaceFolders() {
        // Throws NullPointerException if the folders were never set.
        return Objects.requireNonNull(userWorkspaceFolders);
    }

    public List<Path> getUserWorkspaceFoldersPaths() {
        return getUserWorkspaceFolders().stream().map(workspaceFolder -> Paths.get(URI.create(workspaceFolder.getUri()))).collect(Collectors.toList());
    }

    public List<String> getUserWorkspaceNames() {
        // Takes the last path element of each folder; for example, /home/u/proj gives proj.
        return getUserWorkspaceFoldersPaths().stream().map(path -> path.getFileName().toString()).collect(Collectors.toList());
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public String getOsUser() {
        // osUser must carry the expected prefix, which is stripped before returning
        if (osUser != null) {
            // A non-null value that lacks the prefix throws IllegalArgumentException instead of
            // returning anything.
            if (!osUser.startsWith("you-dont-must-fuck-me:")) {
                throw new IllegalArgumentException("osUser hacked, restore default value");
            }
            // replace removes every occurrence of the prefix, not only the leading one.
            return osUser.replace("you-dont-must-fuck-me:", "");
        }
        // An unset osUser reads as an empty string.
        return "";
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public boolean isEnableBackgroundIndexing() {
        return enableBackgroundIndexing;
    }

    public void setEnableBackgroundIndexing(boolean enableBackgroundIndexing) {
        this.enableBackgroundIndexing = enableBackgroundIndexing;
    }

    public String getBackgroundIndexingFilePattern() {
        return backgroundIndexingFilePattern;
    }

    public void setBackgroundIndexingFilePattern(String backgroundIndexingFilePattern) {
        this.backgroundIndexingFilePattern = backgroundIndexingFilePattern;
    }

    public boolean isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged() {
        return checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    }

    public void setCheckSyntaxOfProgramsIncludingCopyOnCopyChanged(boolean checkSyntaxOfProgramsIncludingCopyOnCopyChanged) {
        this.checkSyntaxOfProgramsIncludingCopyOnCopyChanged = checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    }

    public String getOpenAiKey() {
        return openAiKey;
    }

    public void setOpenAiKey(String openAiKey) {
        this.openAiKey = openAiKey;
    }

    public Function<JardisConsts.LanguageId, String> getPathByLanguageId() {
        return pathByLanguageId;
    }

    public void setPathByLanguageId(Function<JardisConsts.LanguageId, String> pathByLanguageId) {
        // Null is rejected here, so getPathByLanguageId never returns null.
        this.pathByLanguageId = Objects.requireNonNull(pathByLanguageId, "pathByLanguageId is mandatory");
    }

    @Override
    public String toString() {
        // The password is printed as a fixed mask, and the API key and the language-path function
        // are left out.
        return "JardisSession{" +
                "user='" + user + '\'' +
                ", password='**********" + '\'' +
                ", env='" + env + '\'' +
                ", userWorkspaceFolders=" + userWorkspaceFolders +
                ", sessionType=" + sessionType +
                ", osUser='" + osUser + '\'' +
                ", enableBackgroundIndexing=" + enableBackgroundIndexing +
                ", backgroundIndexingFilePattern='" + backgroundIndexingFilePattern + '\'' +
                ", checkSyntaxOfProgramsIncludingCopyOnCopyChanged=" + checkSyntaxOfProgramsIncludingCopyOnCopyChanged +
                '}';
    }

}
