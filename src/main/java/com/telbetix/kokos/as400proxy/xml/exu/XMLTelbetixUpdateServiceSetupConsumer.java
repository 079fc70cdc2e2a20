/*
 * Turns the streamed XML of a legacy form setup into a single-row TelbetixDataTable, filling its
 * cells, columns, buttons, allowed operations and setup blocks. The public handleStartElement
 * reads events until the closing Setup tag and sends each recognised start element to a private
 * handler or to another supplier, and all of them change the same table in place. Field elements
 * create the row cells and their columns, and Combo elements then look those cells up by name. So
 * a Field must be read before any Combo that refers to it. A three-letter tag sets the component
 * name that a later nested Setup element is filed under.
 */
package com.telbetix.kokos.as400proxy.xml.exu;

import com.telbetix.kokos.as400proxy.xml.XMLDataStructureUtil;
import com.telbetix.kokos.as400proxy.xml.XMLFormatConfig;
import com.telbetix.kokos.as400proxy.xml.XMLTelbetixDataConsumer;
import com.telbetix.kokos.as400proxy.xml.XMLTelbetixDataNodeSupplier;
import com.telbetix.kokos.as400proxy.xml.XMLTelbetixGridSupplier;
import com.telbetix.kokos.as400proxy.xml.XMLTelbetixRowSupplier;
import com.telbetix.kokos.as400proxy.xml.XMLTelbetixSetupSupplier;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixSetupOperation;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.model.lang.SdkMessage;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLTelbetixUpdateServiceSetupConsumer implements XMLTelbetixDataConsumer<TelbetixDataTable> {
    /**
     * Converter arguments keyed by field name, used only to build the first version of a cell the
     * first time its Field is seen; may be null, in which case plain empty cells are created.
     */
    private final Map<String, LegacyTelbetixCellConverterArgs> columnAttributes;
    /**
     * Used only to translate the error for a combo whose cell is missing; when null the message
     * text is empty.
     */
    private final Language language;
    /**
     * These two separators are passed only to the row supplier for combo grid rows; buttons use
     * the global XMLFormatConfig separators instead.
     */
    private final String decimalSeparator;
    private final String groupingSeparator;

    // Classe per gli attributi di riga della form
    private enum XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE {
        /**
         * The constant names are read through name() as XML attribute keys, so renaming one
         * changes which attribute is read; the whole enum is also passed to the
         * unmanaged-attribute step at the end of handleField.
         */
        Name,
        Fmt,
        IO,
        Ctl,
        AutoEnter,
        Obb,
        UseAs
    }

    // Classe per gli attributi di combo della form
    private enum XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE {
        /**
         * As with the line attributes, these names are the literal attribute keys of a Field
         * element nested inside Combo.
         */
        Name,
        Funzione,
        Val,
        Des
    }

    public XMLTelbetixUpdateServiceSetupConsumer(Map<String, LegacyTelbetixCellConverterArgs> columnAttributes, Language language, String decimalSeparator, String groupingSeparator) {
        this.columnAttributes = columnAttributes;
        this.language = language;
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
    }

    /**
     * Each event is tested against every branch in turn rather than with else-if, so one tag can
     * match more than one branch; nested handlers and suppliers take events from the same reader,
     * so the elements they consume never reach this loop.
     */
    @Override
    public void handleStartElement(TelbetixDataTable dataTable, XMLEventReader reader, StartElement xmlEvent) throws Exception {
        // Qui popoliamo celle, comandi e setup della form
        String currentComponent = null;

        // Setting up the setup here means the Program, UserSetups and MDV branches below can call
        // getSetup() without a null check.
        if (dataTable.getSetup() == null) dataTable.setSetup(new TelbetixSetup());

        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();

            // The loop ends at the first closing Setup tag it sees; nested Setup elements have
            // their own end tag consumed by the inner skip loop below, so they do not end the form
            // early.
            if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Setup")) break;

            // Costruiamo una cella della form
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Field")) {
                handleField(dataTable, event.asStartElement());
            }

            // Combo costruiamo lista valori
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Combo")) {
                handleCombo(dataTable, reader);
            }

            // Definizione pulsanti della form
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Oggetto")) {
                if (dataTable.getSetup() == null) dataTable.setSetup(new TelbetixSetup());
                if (dataTable.getSetup().getCommands() == null)
                    dataTable.getSetup().setCommands(new ArrayList<TelbetixDataNode>());
                // The button node is parsed with a fresh, empty column-argument map and the global
                // separators, not this consumer's own separators.
                TelbetixDataNode node = new XMLTelbetixDataNodeSupplier(new LinkedHashMap<>(), XMLFormatConfig.getDecimalSeparator(), XMLFormatConfig.getGroupingSeparator()).handleStartElement(reader, event.asStartElement());
                // Buttons are appended to the commands in the order their Oggetto elements appear,
                // and every one is forced editable.
                node.setShape("BTN"); // le forme utilizzano i bottoni per il setup
                node.setEditable(true);
                dataTable.getSetup().getCommands().add(node);
            }

            // Logica dell'azione insert, update, delete check
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Actions")) {
                handleActions(dataTable, event.asStartElement());
            }

            // Setup di default (DFT)
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Config")) {
                handleConfig(dataTable, event.asStartElement());
            }

            // Setup dei singoli componenti
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Setup")) {
                // The component name comes from the last three-letter tag seen before this one,
                // because the branch that updates currentComponent runs after this one; if no such
                // tag came first, the name is null.
                handleSetup(dataTable, event.asStartElement(), currentComponent);
                // Any children of this nested Setup are thrown away, since only its own attributes
                // are stored.
                while (reader.hasNext()) {
                    XMLEvent inner = reader.nextEvent();
                    if (inner.isEndElement() && inner.asEndElement().getName().getLocalPart().equalsIgnoreCase("Setup")) break;
                }
            }

            // I tag di tre caratteri identificano il componente corrente
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().length() == 3) {
                // MDV is also three letters long, so an MDV tag both becomes the current component
                // here and is handled by the MDV branch below.
                currentComponent = event.asStartElement().getName().getLocalPart();
            }

            // Program block
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Program")){
                Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(event.asStartElement().getAttributes());

                // Title and Context are read with the attribute names declared by
                // XMLTelbetixSetupSupplier, so both suppliers read the Program element the same
                // way.
                dataTable.getSetup().setTitle(attributes.get(XMLTelbetixSetupSupplier.XML_SETUP_PROGRAM_ATTRIBUTES.Title.name()));
                dataTable.getSetup().setContext(attributes.get(XMLTelbetixSetupSupplier.XML_SETUP_PROGRAM_ATTRIBUTES.Context.name()));
            }
            // UserSetups block
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("UserSetups")) {
                dataTable.getSetup().setUserSetups(XMLTelbetixSetupSupplier.handleUserSetups(event.asStartElement()));
            }
            // MDV block
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("MDV")) {
                dataTable.getSetup().setMdv(XMLTelbetixSetupSupplier.handleMDV(event.asStartElement()));
            }
        }
    }

    private void handleSetup(TelbetixDataTable table, StartElement element, String currentComponent) {
        // The "_Type" attribute is removed so that only real settings end up in the component
        // setup map.
        Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(element.getAttributes());
        attributes.remove("_Type");
        // The component setup is added to the existing table setup, keeping commands, operations,
        // title and any DFT setup gathered so far.
        table.getSetup().setComponentSetup(currentComponent, attributes);
    }

    /**
     * Each call builds a new operations object and replaces the one already on the setup, so the
     * last Actions element decides the result.
     */
    private void handleActions(TelbetixDataTable dataTable, StartElement element) {
        Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(element.getAttributes());
        if (dataTable.getSetup() == null) dataTable.setSetup(new TelbetixSetup());

        TelbetixSetupOperation setupOperations = new TelbetixSetupOperation();

        // A flag is set only when its attribute equals "Yes", ignoring case; a missing attribute
        // or any other value such as "No" or "1" leaves the default of TelbetixSetupOperation.
        if (attributes.containsKey("Insert") && attributes.get("Insert").equalsIgnoreCase("Yes"))
            setupOperations.setInsert(true);
        if (attributes.containsKey("Update") && attributes.get("Update").equalsIgnoreCase("Yes"))
            setupOperations.setUpdate(true);
        if (attributes.containsKey("Delete") && attributes.get("Delete").equalsIgnoreCase("Yes"))
            setupOperations.setDelete(true);
        if (attributes.containsKey("Check") && attributes.get("Check").equalsIgnoreCase("Yes"))
            setupOperations.setCheck(true);

        dataTable.getSetup().setOperations(setupOperations);
    }

    private void handleConfig(TelbetixDataTable dataTable, StartElement element) {
        Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(element.getAttributes());
        if (dataTable.getSetup() == null) dataTable.setSetup(new TelbetixSetup());
        // Config attributes are stored as the component setup named "DFT", which is the default
        // setup, next to the per-component ones from handleSetup.
        dataTable.getSetup().setComponentSetup("DFT", attributes);
    }

    /**
     * Reads the reader up to the closing Combo tag, and each Field inside it adds list values or
     * an embedded grid to a cell that an earlier Field element created.
     */
    private void handleCombo(TelbetixDataTable dataTable, XMLEventReader reader) throws Exception {
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();

            if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase("Combo")) {
                break;
            }
            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Field")) {
                StartElement fieldElement = event.asStartElement();
                Map<String, String> fieldAttributes = XMLDataStructureUtil.attributesToMap(fieldElement.getAttributes());

                // A missing Name becomes "", so the lookup searches for a cell with an empty name
                // and usually fails into the error branch.
                String nameCbo = fieldAttributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Name.name(), "").trim();

                // The cell is looked up in the first row only, because this form layout has a
                // single row built by handleField.
                TelbetixDataCell cell = dataTable.getRows().getFirst().getCells().get(nameCbo);
                if (cell == null) {
                    // La cella non è presente, aggiungiamo un messaggio di errore
                    if (dataTable.getMessages() == null) dataTable.setMessages(new ArrayList<>());
                    // A missing cell does not stop parsing; an ERROR message is added to the table
                    // and the loop goes on with the next event.
                    dataTable.getMessages().add(TelbetixMessageBuilder.builder()
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .message(language != null ? language.translate(SdkMessage.COMBO_CELL_NOTFOUND, nameCbo) : "")
                            .build());
                } else {
                    if (fieldAttributes.containsKey(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Funzione.name())) {
                        cell.setFun(fieldAttributes.get(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Funzione.name()).trim());
                    }
                    if (fieldAttributes.containsKey(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Val.name())) {

                        // The option takes the object type and parameter of its target cell, or ""
                        // when they are absent. For example Val="A" and Des="Alpha" on a cell
                        // typed T="X" give an option with obj (X, ""), value "A" and decode
                        // "Alpha".
                        String t = cell.getObj() != null && cell.getObj().getT() != null ? cell.getObj().getT() : "";
                        String p = cell.getObj() != null && cell.getObj().getP() != null ? cell.getObj().getP() : "";
                        String k = fieldAttributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Val.name(), "");
                        String d = fieldAttributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_COMBO_ATTRIBUTE.Des.name(), "");

                        TelbetixDataCell option = new TelbetixDataCellBuilder()
                                .obj(t, p).value(k).decode(d)
                                .build();

                        // Options accumulate: each combo Field with a Val for the same name
                        // appends one more entry to that cell's list.
                        if (cell.getOptions() == null) {
                            cell.setOptions(new ArrayList<>());
                        }
                        cell.getOptions().add(option);
                    }

                    // A new table and argument map are made for each combo Field, so grids from
                    // different Fields never share columns or rows.
                    LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap = new LinkedHashMap<>();
                    TelbetixDataTable table = new TelbetixDataTable();
                    List<TelbetixDataRow> rows = new ArrayList<>();

                    // Reads the children of this one Field up to its closing tag; StAX reports an
                    // end event even for an empty element, so the loop still ends for self-closing
                    // Fields.
                    while (reader.hasNext()) {
                        XMLEvent nestedEvent = reader.nextEvent();

                        if (nestedEvent.isEndElement() && nestedEvent.asEndElement().getName().getLocalPart().equalsIgnoreCase("Field"))
                            break;

                        // Costruiamo una tabella Combo
                        XMLTelbetixGridSupplier gridSupplier = new XMLTelbetixGridSupplier();
                        if (nestedEvent.isStartElement() && nestedEvent.asStartElement().getName().getLocalPart().equalsIgnoreCase("Griglia")) {
                            List<TelbetixDataColumn> columns = gridSupplier.handleStartElement(reader, nestedEvent.asStartElement());
                            // Rows read later are parsed with the cell arguments of this grid; a
                            // Riga that comes before its Griglia is parsed with the empty starting
                            // map.
                            cellArgsMap = gridSupplier.getCellArgsMap();
                            table.setColumns(columns);
                        }
                        if (nestedEvent.isStartElement() && nestedEvent.asStartElement().getName().getLocalPart().equalsIgnoreCase("Riga")) {
                            TelbetixDataRow row = new XMLTelbetixRowSupplier(cellArgsMap, decimalSeparator, groupingSeparator).handleStartElement(reader, nestedEvent.asStartElement());
                            if (row != null)
                                rows.add(row);
                        }

                        if (nestedEvent.isStartElement() && nestedEvent.asStartElement().getName().getLocalPart().equalsIgnoreCase("Setup")) {
                            TelbetixSetup setup = (new XMLTelbetixSetupSupplier()).handleStartElement(reader, nestedEvent.asStartElement());
                            table.setSetup(setup);
                        }
                    }
                    table.setRows(rows);
                    // Aggiungiamo la tabella al value della cella
                    if (!table.getColumns().isEmpty()) {
                        // The whole table, with its columns, rows and any nested setup, is written
                        // into the cell value as one serialized string.
                        cell.setValue(ObjectMapperWrapper.getWriter().writeValueAsString(table));
                        cell.setShape("TBL");
                    }
                    if (dataTable.getRows().isEmpty()) {
                        throw new Exception("There aren't any rows to apply combo attributes");
                    }
                }
            }
        }
    }

    /**
     * Creates or updates the cell and column named by a Field element and maps its legacy
     * attributes onto input settings.
     */
    private void handleField(TelbetixDataTable dataTable, StartElement element) throws Exception {

        Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(element.getAttributes());
        // Name is trimmed, so " CODE " and "CODE" address the same cell and column.
        String fieldName = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.Name.name(), "").trim();
        String fieldIO = attributes.get(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.IO.name());
        String autoEnter = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.AutoEnter.name(), "").trim();
        String fmt = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.Fmt.name(), "").trim();
        String ctl = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.Ctl.name(), "").trim();
        String obb = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.Obb.name(), "").trim();
        String useAs = attributes.getOrDefault(XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.UseAs.name(), "").trim();

        // Legacy setups have only one row
        if (dataTable.getRows().isEmpty()) {
            TelbetixDataRow newRow = new TelbetixDataRow();
            dataTable.getRows().add(newRow);
        }
        // A repeated Field name reuses the existing cell, so its settings are merged with the
        // earlier ones and not replaced.
        TelbetixDataCell cell = dataTable.getRows().getFirst().getCells().computeIfAbsent(fieldName,
                k -> {
                    try {
                        // The converter is called with null value arguments, so a cell built from
                        // column arguments starts as a typed but empty template.
                        if (columnAttributes != null && columnAttributes.containsKey(k)) {
                            return LegacyTelbetixCellConverter.convert(null, null, columnAttributes.get(k));
                        } else {
                            return new TelbetixDataCell();
                        }
                    } catch (Exception e) {
                        // The wrapping is needed because computeIfAbsent takes a function that
                        // cannot throw checked exceptions; a converter failure reaches the caller
                        // as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                });

        // The IO code sets editability and an optional shape; when it maps to nothing, io is null
        // and the cell and column keep their current values.
        LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO io = LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.fromLegacyCode(fieldIO);
        if (io != null) {
            cell.setEditable(io.isEditable());

            if (io.getShape() != null && !io.getShape().isBlank())
                cell.setShape(io.getShape());
        }

        // Each of these flags can only be switched on: a value other than the one checked leaves
        // any setting from an earlier Field with the same name in place.
        if (autoEnter.trim().equalsIgnoreCase("1"))
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_VALUE_ON_EXIT, true);

        if (fmt.equalsIgnoreCase("UC"))
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);

        if (ctl.equalsIgnoreCase("2"))
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_OBJECT, true);

        // A mandatory field is marked twice, on the cell itself and in its input settings, so both
        // readers of this state agree.
        if (obb.equalsIgnoreCase("1")) {
            cell.setMandatory(true);
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.MANDATORY, true);
        }

        // Aggiungiamo la colonna di riferimento
        TelbetixDataColumn column = dataTable.getColumns().stream().filter(col -> col.getName().equals(fieldName)).findFirst().orElse(null);
        if (column == null) {
            column = new TelbetixDataColumn();
            column.setName(fieldName);
            dataTable.getColumns().add(column);
        }

        // Visibilità e modificabilità della colonna derivano dal codice IO; la shape solo se non già impostata
        if (io != null) {
            column.setVisible(io.isVisible());
            column.setEditable(io.isEditable());

            // A shape already on the column wins over the IO shape, unlike the cell, which takes
            // the IO shape whenever it is non-blank.
            if(column.getShape() == null)
                column.setShape(io.getShape());
        }

        // UseAs is always written, so a Field without it clears an earlier value to "".
        column.setUseAs(useAs);

        // Gives the cell every remaining attribute together with the enum of the ones handled
        // above, so that attributes outside the enum can still be added to the cell.
        XMLDataStructureUtil.completesDataStructureWithUnmanagedAttributes(cell, attributes, XML_UPDATE_SERVICE_SETUP_LINE_ATTRIBUTE.class);

    }
}
