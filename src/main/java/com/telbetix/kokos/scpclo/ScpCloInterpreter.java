package com.telbetix.kokos.scpclo;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.scpclo.model.ScpClo;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the session variables of an app's user from its libraries' SCP_CLO folder: the user's own
 * script S_&lt;USER&gt;.clo, else S_ALL.clo, the first found in library order. A script is the YAML
 * form of {@link ScpClo} (setup.variables: cod, txt, t, p, value). No script gives no variables.
 */
public class ScpCloInterpreter {

    private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ScpClo loadScpClo(App app, String username) throws Exception {
        // The user name is upper-cased, so user "abc" looks for S_ABC.clo; a null user looks only
        // for S_ALL.clo.
        String[] names = username == null ? new String[]{"S_ALL"} : new String[]{"S_" + username.toUpperCase(), "S_ALL"};
        // Names are the outer loop, so the user's script in any library wins over S_ALL.clo in an
        // earlier one.
        for (String name : names) {
            for (SourceLibrary library : app.getLibraries().values()) {
                Path script = library.getPath().resolve("SCP_CLO").resolve(name + ".clo");
                if (Files.exists(script)) {
                    ScpClo scpClo = MAPPER.readValue(script.toFile(), ScpClo.class);
                    // A script whose setup is null gives an empty ScpClo, so callers always get a
                    // setup.
                    return scpClo.getSetup() == null ? new ScpClo() : scpClo;
                }
            }
        }
        return new ScpClo();
    }
}
