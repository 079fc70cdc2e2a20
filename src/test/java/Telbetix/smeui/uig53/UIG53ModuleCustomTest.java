/*
 * Tests that run print scripts end to end and check the output file. `main` or `work` reads an XML
 * script and writes a PDF or HTML file into the temporary folder. That folder is published as the
 * variable G53.OUT before any test runs, because the XML names its folder as [G53.OUT] in PathDir.
 * PDFs are read back with PdfReader and matched against their raw page content. The remaining
 * tests cover the script-line parser, a generator given a script that does not exist, the session
 * index of standard images and the fun string parser.
 */
package Telbetix.smeui.uig53;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smedg.UIPDFGenerator;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The G53 command-line tool: a print XML in, a PDF out. */
class UIG53ModuleCustomTest {

	/**
	 * One folder is shared by every test in the class, so the tests write to distinct file names
	 * and never read each other's output.
	 */
	@TempDir
	static Path OUT;

	@BeforeAll
	static void headless() {
		// Set before any output is rendered, so the AWT rendering used by the generators needs no
		// display.
		System.setProperty("java.awt.headless", "true");
		// Puts the temporary folder into the variable that [G53.OUT] resolves to, so output lands
		// in OUT, where the assertions look for it.
		UIVariableManager.setVarValue("G53.OUT", OUT.toString());
	}

	private static String script(String aName) throws Exception {
		// Turns a resource under /g53 into a file path; `Paths.get` on the URI only works while
		// the test resources sit on disk rather than inside a jar.
		return Paths.get(UIG53ModuleCustomTest.class.getResource("/g53/" + aName).toURI()).toString();
	}

	private static String page(PdfReader aReader, int aPage) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so raw content-stream operators such as
		// "(text)" and "/F1 12 Tf" can be matched with `contains` without decoding errors.
		return new String(aReader.getPageContent(aPage), "ISO-8859-1");
	}

	@Test
	void printsTheRowsOnPagesAndNeedsNoPassword() throws Exception {
		UIG53ModuleCustom.main(new String[] {script("invoice.xml")});

		PdfReader vReader = new PdfReader(OUT.resolve("invoice.pdf").toString());
		assertFalse(vReader.isEncrypted());
		// row 2 after row 6 starts a new page
		assertEquals(2, vReader.getNumberOfPages());
		assertTrue(page(vReader, 1).contains("(INVOICE 2024/001)"));
		// "/F1 12 Tf" is the PDF operator that selects font resource F1 at 12 points.
		assertTrue(page(vReader, 1).contains("/F1 12 Tf"), "ROW12B prints in 12 points bold");
		assertTrue(page(vReader, 2).contains("(Page two: terms and conditions)"));
	}

	@Test
	void putsTheCoverFirstAndProtectsWithTheMasterPassword() throws Exception {
		UIG53ModuleCustom.main(new String[] {script("letter.xml")});

		// Opening the file only works when the reader is given the password bytes, because this
		// script produces an encrypted file.
		PdfReader vReader = new PdfReader(OUT.resolve("letter.pdf").toString(), "secret".getBytes());
		assertTrue(vReader.isEncrypted());
		assertEquals(2, vReader.getNumberOfPages());
		assertTrue(page(vReader, 1).contains("(Quarterly report)"));
		assertTrue(page(vReader, 2).contains("(Dear customer,)"), "BDY lines flow in the continuous generator");
		// A4 is 595 by 842 points, so a width of 842 on page 2 means that page lies in landscape.
		assertEquals(842f, vReader.getPageSizeWithRotation(2).width(), "Orientation O is landscape");
	}

	@Test
	void anInvitationWithoutContentPrintsNothing() {
		// The XML holds only the Setup element and no content, so there is nothing to print.
		UIG53ModuleCustom vModule = new UIG53ModuleCustom(null, null, UIXmlUtilities.buildDocumentFromXmlString(
				"<UiSmeup><Setup><Program Show=\"No\"><G53 NameFile=\"none\" PathDir=\"[G53.OUT]\" OpenDoc=\"No\"/></Program></Setup></UiSmeup>"),
				false, true);
		vModule.work();

		// With no content, no output file is recorded and none.pdf is never written.
		assertNull(vModule.getOutputFile());
		assertFalse(Files.exists(OUT.resolve("none.pdf")));
	}

	@Test
	void writesHtmlWhenTheFileNameAsksForIt() throws Exception {
		// Only the NameFile attribute changes; its .html extension selects HTML output instead of
		// a PDF.
		String vXml = new String(Files.readAllBytes(Paths.get(script("invoice.xml")))).replace("NameFile=\"invoice\"", "NameFile=\"invoice.html\"");
		new UIG53ModuleCustom(null, null, UIXmlUtilities.buildDocumentFromXmlString(vXml), false, true).work();

		String vHtml = new String(Files.readAllBytes(OUT.resolve("invoice.html")));
		assertTrue(vHtml.contains("Customer: ACME S.p.A.                  Date: 12/12/2026"), "columns are kept");
		// Splitting on "<pre>" and subtracting one counts its occurrences; for example,
		// "a<pre>b<pre>c" splits into 3 parts, which gives 2, one block for each page the PDF test
		// expects.
		assertEquals(2, vHtml.split("<pre>").length - 1);
	}

	@Test
	void readsTheHeadCoordinatesAndTextOfAScriptLine() {
		// In this line, three letters give the operation, the dots pad the parameter field, `^`
		// separates the coordinates, and the semicolons after the last `^` stay inside the text.
		UIPDFGenerator.G53Line vLine = parse("BDYTITLE................12^3^text; with; separators");
		assertEquals("BDY", vLine.iOperation);
		assertEquals("TITLE", vLine.iParameters);
		assertEquals(java.util.List.of(12, 3), vLine.iCoordinates);
		assertEquals("text; with; separators", vLine.iText);
	}

	@Test
	void aScriptThatCannotBeReadGivesNoFile() throws Exception {
		UIPDFGenerator vGenerator = new UIPDFGenerator("V", "A4", false);
		// missing.inv is never created, so `pdfIt` returns without throwing and records no
		// generated path.
		vGenerator.pdfIt(OUT.resolve("missing.inv").toFile(), OUT.resolve("missing.pdf").toFile(), "--upw*NONE");

		assertNull(vGenerator.getGeneratedFilePath());
	}

	private static UIPDFGenerator.G53Line parse(String aLine) {
		try {
			// Writes the single line into a fresh .inv file and keeps the first parsed line; any
			// checked exception is wrapped, so test methods can call this helper without a throws
			// clause.
			File vScript = File.createTempFile("g53", ".inv");
			Files.writeString(vScript.toPath(), aLine);
			return UIPDFGenerator.readScript(vScript).get(0);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	void refreshingTheStandardImagesIndexesItsFolderInTheSession() {
		// The session is fetched before the refresh, and the assertion reads the index from this
		// same object.
		LoocupSession vSession = SessionManager.getInstance().getTransaction();
		UIVariableManager.setVarValue("IMG.STD", OUT.toString());
		TelbetixImageUtility.refreshIMGSTD();

		// The index is expected to hold the absolute form of the folder that IMG.STD names.
		assertEquals(OUT.toFile().getAbsoluteFile(), vSession.getDefaultImagePathIdx().getValue());
	}

	@Test
	void parsesAndWritesAFun() {
		UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(TRE;JASER_12W;GET.PATH) 1(VO;COD_SEL;SFO_000) INPUT(F(HTM;XML;) P(A(1)))", true);
		assertEquals("JASER_12W", vFun.getFunzione());
		assertEquals("SFO_000", vFun.getCodiceOggetto1());
		assertEquals("F(HTM;XML;) P(A(1))", vFun.getInput());
		// `toString` must rebuild the exact input string, so parsing and writing make a lossless
		// round trip.
		assertEquals("F(TRE;JASER_12W;GET.PATH) 1(VO;COD_SEL;SFO_000) INPUT(F(HTM;XML;) P(A(1)))", vFun.toString());
		// Text with no fun syntax gives null instead of throwing.
		assertNull(UIFunInputStructure.getFunInputStructure("no fun here", true));
	}
}
