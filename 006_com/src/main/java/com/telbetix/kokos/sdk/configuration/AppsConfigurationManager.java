package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.AppAuthentication;
import com.telbetix.kokos.sdk.model.AppCustomAuthentication;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.LibraryVersionDumpMgr;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsConfigurationManager {

	
	/**
	 * Resolved against MicroExecutorBaseConfiguration.BASE_DIR; the file is read if it exists and
	 * is created with defaults otherwise.
	 */
	public static final String APPS_CONFIG_FILE = "apps.yaml";

	public static Map<String, App> load() throws Exception {

		// createDirectories does nothing when the libs directory already exists, so this is safe
		// to repeat on every load.
		Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));

		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Keys in apps.yaml that AppsConfiguration does not declare are ignored instead of failing
        // the load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Path appsConfigurationPath = MicroExecutorBaseConfiguration.BASE_DIR.resolve(APPS_CONFIG_FILE);

        AppsConfiguration appsConfiguration = null;
        // On first run the default object is written to disk and used directly, so the file is not
        // read back in that pass.
        if (!Files.exists(appsConfigurationPath)) {
            appsConfiguration = new AppsConfiguration();
            mapper.writeValue(appsConfigurationPath.toFile(), appsConfiguration);
        } else {
            appsConfiguration = mapper.readValue(appsConfigurationPath.toUri().toURL(), AppsConfiguration.class);
        }

        Map<String, SourceLibrary> libraryMap = new HashMap<>();
        // Only the path and repo are carried over. The path is resolved once here, so the later
        // code works with concrete paths.
        appsConfiguration.getLibs().forEach((key, l) -> {
        	SourceLibrary l1 = new SourceLibrary();
        	l1.setPath(Paths.get(VariableManager.resolve(l.getPath())));
        	l1.setRepo(l.getRepo());
        	libraryMap.put(key, l1);
        });

        // Initialize LibraryDump manager
        LibraryVersionDumpMgr.newInstance(libraryMap);

        // Calculate libraries for each app
        Map<String, App> appMap = new HashMap<>();
        for (String key:appsConfiguration.getApps().keySet())
        {
        	AppConfiguration appConf = appsConfiguration.getApps().get(key);
			App app = new App();

			// Handle case when there is a wildcard on the lib path (es. /app1/*)
			for (String libKey : appConf.getLibs()) {
				// A key that is not declared under libs yields null here, and the else branch
				// stores that null under libKey.
				SourceLibrary lib = libraryMap.get(libKey);

				// The wildcard is checked on the resolved path string, and the directory that gets
				// listed is its parent. Plain files in that directory are skipped.
				if (lib != null && lib.getPath().toString().endsWith("/*")) {
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(lib.getPath().getParent())) {

						// list the subdirectories, in reverse order
						List<SourceLibrary> subDirectories = new ArrayList<>();
						for (Path path : stream) {
							if (Files.isDirectory(path)) {
								SourceLibrary subLib = new SourceLibrary();
								subLib.setPath(path);
								subDirectories.add(subLib);
							}
						}
						// Directory stream order is unspecified, so the subdirectories are sorted
						// by name before reversing.
						subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
						// Reversing the name order puts the highest name first. With
						// subdirectories v1 and v2 the app gets "lib/v2" then "lib/v1", so v2's
						// data sources override v1's. Names compare as text, so "v10" sorts before
						// "v2".
						Collections.reverse(subDirectories);
						for (SourceLibrary subLib : subDirectories) {
							// The sub-library gets no repo, and its key is libKey + "/" + the
							// directory name.
							app.getLibraries().put(libKey + "/" + subLib.getPath().getFileName(), subLib);
						}
					}
				} else {
					app.getLibraries().put(libKey, lib);
				}
			}

			app.setDevelop(appConf.isDevelop());
			// This entry is added after the app's own libraries, so its data sources have the
			// lowest precedence. If the app already listed this key, put replaces the value but
			// keeps the earlier position.
			app.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
			app.setRpgle(appConf.getRpgle());
			// The data sources are read from the libraries in the order built above, with a null
			// user.
			app.setDataSources(DataSourceConfigurationManager.load(app.getLibraries()));

			if (appConf.getAuthentication() != null) {
				AppAuthentication authentication = getAppAuthentication(appConf);
				app.setAuthentication(authentication);
			}
			app.setOtherConfigs(appConf.getOtherConfigs());

			appMap.put(key, app);
        }

        // Create sandbox env
        SourceLibrary sandboxLibrary = new SourceLibrary();
        // "${RUNTIME.USER}" stays a literal path segment here. Unlike the configured library
        // paths, this path is not passed through VariableManager.resolve.
        sandboxLibrary.setPath(Paths.get(System.getProperty("user.home"), "/users-workspace",
        		"${RUNTIME.USER}", "libs", "sandbox"));
        sandboxLibrary.setRepo("-");

        App sandboxApp = new App();
        sandboxApp.setDevelop(true);
        sandboxApp.getLibraries().put("sandbox", sandboxLibrary);
        sandboxApp.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
        sandboxApp.setDataSources(DataSourceConfigurationManager.load(sandboxApp.getLibraries()));

        // This put comes after the loop, so it replaces any app keyed "sandbox" in apps.yaml.
        appMap.put("sandbox", sandboxApp);

		return appMap;
		
	}

	/**
	 * Copies the authentication section into the model type field by field. The custom
	 * authentication part is built only when the section has one; otherwise it stays unset.
	 */
	private static AppAuthentication getAppAuthentication(AppConfiguration appConf) {
		AppAuthentication authentication = new AppAuthentication();
		authentication.setPublic(appConf.getAuthentication().isPublic());
		authentication.setEnvKey(appConf.getAuthentication().isEnvKey());
		authentication.setUser(appConf.getAuthentication().getUser());
		authentication.setPassword(appConf.getAuthentication().getPassword());

		if (appConf.getAuthentication().getCustomAuthentication() != null) {
			AppCustomAuthentication customAuth = new AppCustomAuthentication();
			customAuth.setEnabled(appConf.getAuthentication().getCustomAuthentication().isEnabled());
			customAuth.setServiceName(appConf.getAuthentication().getCustomAuthentication().getServiceName());
			customAuth.setServiceParams(appConf.getAuthentication().getCustomAuthentication().getServiceParams());

			authentication.setCustomAuthentication(customAuth);

		}
		return authentication;
	}

}
