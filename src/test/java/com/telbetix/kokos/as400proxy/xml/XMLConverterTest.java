/*
 * Runs small host XML documents through the StAX-based converters and checks the resulting data
 * structures. The table test streams a document through XMLConverter into JSON bytes and reads
 * them back as a TelbetixDataTable. The DSL test calls XMLDSLHandler directly. The EXU tests
 * produce a Griglia from a FIELDS definition and fill a form table by giving
 * XMLTelbetixUpdateServiceSetupConsumer a reader already positioned on the Setup start tag.
 */
package com.telbetix.kokos.as400proxy.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.as400proxy.model.ExuSetupPayload;
import com.telbetix.kokos.as400proxy.xml.exu.XMLTelbetixUpdateServiceSetupConsumer;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;

/**
 * Host XML to data structures: a table with its setup and messages, the DSL content, the EXU form
 * setup out and back.
 */
class XMLConverterTest {

	/**
	 * Each call makes a new factory and reader over the string, so no parser state is shared
	 * between tests.
	 */
	private static XMLEventReader reader(String xml) throws Exception {
		return XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml));
	}

	@Test
	void tableWithSetupAndMessages() throws Exception {
		// DSep "," and TSep "." are the host's decimal and thousands separators: the NR column's
		// 1.234,5 is expected back as 1234.5, while COD, with an empty Ogg, keeps A01 as is. Each
		// Riga's Fld holds its cells separated by pipes, in Colonna order.
		String xml = "<UITelbetix><Service DSep=\",\" TSep=\".\"/><Griglia><Colonna Cod=\"COD\" Txt=\"Code\" Lun=\"10\" IO=\"O\" Ogg=\"\"/>"
				+ "<Colonna Cod=\"QTY\" Txt=\"Quantity\" Lun=\"9\" IO=\"O\" Ogg=\"NR\"/></Griglia>"
				+ "<Righe><Riga Fld=\"A01|1.234,5\"/><Riga Fld=\"A02|7\"/></Righe>"
				+ "<Setup><Program Title=\"Articles\"/><EXB><Setup Columns=\"COD|QTY\"/></EXB></Setup>"
				+ "<Messaggi><Messaggio Gravity=\"50\" Testo=\"Stock low\"/></Messaggi></UITelbetix>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Try-with-resources closes the converter once parsing returns or throws.
		try (XMLConverter converter = new XMLConverter(reader(xml), new TelbetixDataStructurePrinter(), null)) {
			// parseDocument writes the table to out as JSON through the printer;
			// ObjectMapperWrapper's reader turns those bytes back into a TelbetixDataTable.
			converter.parseDocument(out, Fun.fromString("F(EXB;ART;LIS)"));
		}
		TelbetixDataTable table = ObjectMapperWrapper.getReader().readValue(out.toByteArray(), TelbetixDataTable.class);
		assertEquals(2, table.getColumns().size());
		assertEquals(2, table.getRows().size());
		assertEquals("A01", table.getRows().getFirst().getCells().get("COD").getValue());
		assertEquals("1234.5", table.getRows().getFirst().getCells().get("QTY").getValue());
		assertEquals("Articles", table.getSetup().getTitle());
		// Attributes under a component tag such as EXB become a list of attribute maps, keyed by
		// that tag's name in the setup options.
		assertEquals("COD|QTY", table.getSetup().getOptions().get("EXB").getFirst().get("Columns"));
		assertEquals("Stock low", table.getMessages().getFirst().getMessage());
	}

	@Test
	void rowsBeforeColumnsAreAnError() throws Exception {
		// A Riga with no Griglia before it has no columns to map its Fld onto, so parsing must
		// throw, and with a message.
		try (XMLConverter converter = new XMLConverter(reader("<UITelbetix><Riga Fld=\"A\"/></UITelbetix>"),
				new TelbetixDataStructurePrinter(), null)) {
			Exception error = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
					() -> converter.parseDocument(new ByteArrayOutputStream(), Fun.fromString("F(EXB;ART;LIS)")));
			assertTrue(error.getMessage() != null);
		}
	}

	@Test
	void dslContentAndControl() throws Exception {
		// The CDATA of Contenuto comes back with each <br> turned into a newline, and the EDT
		// element's Control attribute is returned beside it.
		XMLDSLHandler.DslXmlResult result = XMLDSLHandler.handle(
				"<UITelbetix><EDT Control=\"RO\"/><Contenuto><![CDATA[line 1<br>line 2]]></Contenuto></UITelbetix>");
		assertEquals("line 1\nline 2", result.cdataContent());
		assertEquals("RO", result.edtControl());
	}

	@Test
	void exuSetupOutAndBack() throws Exception {
		// In the expected Griglia, EDITABLE(true) gives IO I, a SHAPE gives IO C with a Cmp
		// attribute, and VISIBLE(false) gives IO H; OBJ and LENGTH fill Ogg and Lun, which stay
		// empty when absent.
		String grid = new XMLTelbetixUpdateExuSetupProducer().generateXML(new ExuSetupPayload(
				"FIELDS(NAME(EDITABLE(true) OBJ(CN) LENGTH(30)) KIND(SHAPE(CMB)) SECRET(VISIBLE(false)))"));
		assertEquals("<Griglia><Colonna Cod=\"NAME\" Lun=\"30\" IO=\"I\" Ogg=\"CN\" /><Colonna Cod=\"KIND\" Lun=\"\" IO=\"C\" Ogg=\"\" Cmp=\"CMB\" />"
				+ "<Colonna Cod=\"SECRET\" Lun=\"\" IO=\"H\" Ogg=\"\" /></Griglia>", grid);

		String setup = "<Setup><Field Name=\"NAME\" IO=\"I\" Obb=\"1\" Fmt=\"UC\"/><Field Name=\"KIND\" IO=\"O\"/>"
				+ "<Combo><Field Name=\"KIND\" Val=\"A\" Des=\"Alpha\"></Field></Combo>"
				+ "<Actions Insert=\"Yes\"/><Oggetto Codice=\"SAVE\" Testo=\"Save\"/></Setup>";
		// The consumer is handed the Setup start element itself, so the reader is advanced past
		// the start-document event to the first start tag.
		XMLEventReader reader = reader(setup);
		XMLEvent start;
		do {
			start = reader.nextEvent();
		} while (!start.isStartElement());
		TelbetixDataTable form = new TelbetixDataTable();
		new XMLTelbetixUpdateServiceSetupConsumer(Map.of(), null, ".", ",").handleStartElement(form, reader, start.asStartElement());
		// Field elements fill the form's first row: Obb 1 makes the cell mandatory, Fmt UC sets
		// forceUppercase, and a Combo Field with the same Name adds its Val and Des as an option
		// of that cell.
		TelbetixDataCell name = form.getRows().getFirst().getCells().get("NAME");
		assertEquals(Boolean.TRUE, name.isMandatory());
		assertEquals(Boolean.TRUE, name.getInputSettings().get("forceUppercase"));
		assertEquals("Alpha", form.getRows().getFirst().getCells().get("KIND").getOptions().getFirst().getDecode());
		// Actions Insert="Yes" becomes the insert operation, and the Oggetto becomes a command
		// whose shape is BTN.
		assertEquals(Boolean.TRUE, form.getSetup().getOperations().getInsert());
		assertEquals("BTN", form.getSetup().getCommands().getFirst().getShape());
	}

	@Test
	void exuSetupKeepsWhatComesBeforeAndAfterAComponentSetup() throws Exception {
		// The EXD component setup sits between the fields and command before it and the Actions
		// and Program after it; all four kinds must survive it.
		String setup = "<Setup><Field Name=\"NAME\" IO=\"I\"/><Oggetto Codice=\"SAVE\" Testo=\"Save\"/>"
				+ "<EXD><Setup Rows=\"5\"/></EXD><Actions Insert=\"Yes\"/><Program Title=\"Customer\"/></Setup>";
		XMLEventReader reader = reader(setup);
		XMLEvent start;
		do {
			start = reader.nextEvent();
		} while (!start.isStartElement());
		TelbetixDataTable form = new TelbetixDataTable();
		new XMLTelbetixUpdateServiceSetupConsumer(Map.of(), null, ".", ",").handleStartElement(form, reader, start.asStartElement());
		assertEquals("5", form.getSetup().getOptions().get("EXD").getFirst().get("Rows"));
		assertEquals("BTN", form.getSetup().getCommands().getFirst().getShape());
		assertEquals(Boolean.TRUE, form.getSetup().getOperations().getInsert());
		assertEquals("Customer", form.getSetup().getTitle());
	}
}
