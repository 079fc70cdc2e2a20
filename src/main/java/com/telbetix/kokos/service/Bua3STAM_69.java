/*
 * Handles a GET.PDF service call by running a G53 module on the call's input to produce a PDF
 * file, then writing that file back as Base64 raw data. Per-request helpers and a locale are first
 * placed in static thread-local fields of the XML, image, PDF and format utilities, so that
 * generation runs with this request's connector and locale. The finally block removes them,
 * together with the session's registered files, so a reused thread does not carry this request's
 * state into the next one.
 */
package com.telbetix.kokos.service;

import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smedg.PDFGenerator;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uig53.UIG53ModuleCustom;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;

import com.telbetix.kokos.h53.me.connectors.FUNConnector;
import com.telbetix.kokos.h53.me.connectors.FilesDownloader;
import com.telbetix.kokos.h53.me.connectors.URLProvider;
import com.telbetix.kokos.h53.me.model.ServiceConfig;
import com.telbetix.kokos.h53.me.utils.Commons;
import com.telbetix.kokos.h53.me.utils.LoocupSessionProvider;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "B\u00a3STAM_69")
public class Bua3STAM_69 extends KokosService {

	private static final Logger LOGGER = LoggerFactory.getLogger(Bua3STAM_69.class);

	@DocsServiceMethod(component = "G53", function = "GET.PDF", description = "Generate PDF by using G53 script")
	@ServiceMethod("GET.PDF")
	public void getPDF(Fun fun, ExecutionContext context) throws Exception {

		try (LoocupSessionProvider sessionProvider = new LoocupSessionProvider(context)) {

			assignThreadLocal(getLocale(context), context);

			File outputFile = getGeneratedFile(fun);

			// A module that produced no file fails here with a NullPointerException, before
			// anything is registered or sent.
			Objects.requireNonNull(outputFile,
					"Output file is null, some error occurred during the generation of the PDF");

			// This is a substring test on canonical paths, so only files whose path contains the
			// TMP directory are registered for session cleanup. Files elsewhere are left in place.
			if (outputFile.getCanonicalFile().toString()
					.contains(new File(ServiceConfig.TMP).getCanonicalFile().toString())) {

				Commons.addTmpFileToSession(context.getUser().getSessionId(), outputFile);
			}

			sendToRequester(context, outputFile);
		} finally {
			// This runs on success and on failure, deleting whatever was registered for the
			// session, including the file added above.
			Commons.removeCreatedFiles(context.getUser().getSessionId());
			removeThreadLocal();
		}
	}

	private static Locale getLocale(ExecutionContext context) {
		// This is the fallback when the context locale is blank or parses to no preferred locale.
		// For example, a blank value yields Locale.ITALY, while a non-empty list uses only its
		// first entry.
		Locale locale = Locale.ITALY;

		LOGGER.info("Get local from context");

		if (!context.getLocale().isBlank()) {
			String acceptLanguage = context.getLocale();

			LOGGER.info("AcceptLanguage: {}", acceptLanguage);

			Locale[] preferredLocales = Commons.getPreferredLocales(acceptLanguage);

			if (preferredLocales.length > 0) {
				locale = preferredLocales[0];
			}
		}

		LOGGER.info("Locale for request: {}", locale);

		return locale;
	}

	private void assignThreadLocal(Locale locale, ExecutionContext context) throws Exception {

		// A single connector instance is shared by both XML thread-locals.
		FUNConnector funConnector = new FUNConnector(context);

		UIXmlService.funConnector.set(funConnector);

		UIXmlProvider.funConnector.set(funConnector);

		TelbetixImageUtility.telbetixImagesDownloader.set(URLProvider.createInstance(ServiceConfig.getInstance(), context));

		PDFGenerator.telbetixFilesDownloader.set(FilesDownloader.createInstance(ServiceConfig.getInstance()));

		TelbetixFormatUtility.requestLocale.set(locale);

	}

	/**
	 * Generate the PDF by using the G53 script.
	 *
	 * @param fun fun
	 * @return generated file pointer
	 */
	private static File getGeneratedFile(Fun fun) {

		UIFunInputStructure iStructure = UIFunInputStructure.getFunInputStructure(fun.toString(), false);

		UIG53ModuleCustom vModule = new UIG53ModuleCustom(null, iStructure, null, false, true);

		vModule.setSerialExecution(true);

		vModule.work();

		return vModule.getOutputFile();
	}

	private void sendToRequester(ExecutionContext context, File outputFile) throws Exception {

		Path path = Paths.get(outputFile.getPath());
		// The whole file becomes one Base64 string in memory. The stream is closed once encoding
		// finishes.
		try (InputStream in = Files.newInputStream(path)) {

			String base64 = Commons.toBase64(in);

			writeRawData(base64);
		}

	}

	/**
	 * Clears exactly the five slots set in assignThreadLocal.
	 */
	private void removeThreadLocal() throws Exception {

		UIXmlService.funConnector.remove();

		UIXmlProvider.funConnector.remove();

		TelbetixImageUtility.telbetixImagesDownloader.remove();

		PDFGenerator.telbetixFilesDownloader.remove();

		TelbetixFormatUtility.requestLocale.remove();

	}
}
