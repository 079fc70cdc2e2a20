/*
 * Reads the elements of one sector from an SQL table whose name is looked up in the structure
 * file. getDescriptor must run first: it turns a structure code into a table name and a subsector
 * mode, and every read takes that descriptor back. The four reads differ only in the comparison
 * operator they hand to find. find queries each candidate subsector in turn and returns the lowest
 * matching element code of the first subsector that has one. When none matches it throws the
 * indicator exception, which position turns into false. Connections come from the manager and are
 * never closed here.
 */
package com.telbetix.kokos.copy.rites;

import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.util.exceptions.TurnOnIndicatorException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * RITES over SQL. The structure file has TDSETT (structure), TDFILE (table) and TDSUBS (subsector
 * mode); a table has TTSETT, TTSUBS, TTELEM, TTDESC, TTLIBE, TTUSER and TTANNU (cancelled).
 * Codes are compared trimmed.
 */
public class RitesImpl implements Rites {
    /**
     * Column order fixes the positions read back in find: 1 description, 2 standard field, 3 user,
     * 4 cancelled flag, 5 element code, the same order as the RitesTabelRecord constructor.
     */
    private static final String COLUMNS = "TTDESC, TTLIBE, TTUSER, TTANNU, TTELEM";

    @Override
    public RitesTabelDescriptor getDescriptor(SQLDBMManager manager, String structureFile, String structure) throws Exception {
        // The structure file name is joined into the SQL text, so identifier first checks that it
        // holds word characters only; the structure code itself goes through a bind parameter.
        try (PreparedStatement statement = manager.getConnection().prepareStatement(
                "SELECT TDFILE, TDSUBS FROM " + identifier(structureFile) + " WHERE TDSETT = ?")) {
            statement.setString(1, structure.trim());
            try (ResultSet result = statement.executeQuery()) {
                // A structure missing from the structure file raises IllegalStateException, not
                // the indicator exception, so position lets it propagate instead of returning
                // false.
                if (!result.next()) {
                    throw new IllegalStateException("Structure '%s' is not in %s".formatted(structure.trim(), structureFile));
                }
                // The table name read from the row is trimmed and passed through identifier before
                // it is stored, because find joins it into SQL unchanged; a null or unknown TDSUBS
                // becomes None through fromCode.
                return new RitesTabelDescriptor(identifier(result.getString(1).trim()), RitesSubsectorMode.fromCode(result.getString(2)));
            }
        }
    }

    @Override
    public RitesTabelRecord read(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                                 RitesCustomization customization) throws Exception {
        // "=" finds only the element itself.
        return find(manager, descriptor, structure, element, customization, "=");
    }

    @Override
    public RitesTabelRecord readNext(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                                     RitesCustomization customization) throws Exception {
        // ">" with ORDER BY TTELEM and one row gives the next code in database order, e.g. "A02"
        // gives "A03" when that exists, and never "A02" itself.
        return find(manager, descriptor, structure, element, customization, ">");
    }

    @Override
    public RitesTabelRecord positionAndRead(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                                            RitesCustomization customization) throws Exception {
        // ">=" gives the element itself when it exists, otherwise the next code after it.
        return find(manager, descriptor, structure, element, customization, ">=");
    }

    @Override
    public boolean position(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                            RitesCustomization customization) throws Exception {
        // Runs the same query as positionAndRead and discards the record; only the indicator
        // exception becomes false, while SQL errors still propagate.
        try {
            find(manager, descriptor, structure, element, customization, ">=");
            return true;
        } catch (TurnOnIndicatorException e) {
            return false;
        }
    }

    @Override
    public void close() {
        // the managers belong to the program that opened them
    }

    /** The first element (by code) compared to the given one, trying the subsectors in order. */
    private RitesTabelRecord find(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                                  RitesCustomization customization, String comparison) throws SQLException {
        // The table name was already checked by identifier and comparison is one of three fixed
        // operators, so only structure, subsector and element are bound as parameters.
        String sql = "SELECT " + COLUMNS + " FROM " + descriptor.getTableName()
                + " WHERE TTSETT = ? AND TTSUBS = ? AND TTELEM " + comparison + " ? ORDER BY TTELEM";
        // The first subsector with any matching row wins, even if a later subsector holds a lower
        // element code; each subsector gets its own statement.
        for (String subsector : subsectors(descriptor, customization)) {
            try (PreparedStatement statement = manager.getConnection().prepareStatement(sql)) {
                // With ORDER BY TTELEM, one row is the lowest code that satisfies the comparison.
                statement.setMaxRows(1);
                // Structure and element are trimmed here, while subsectors already come trimmed
                // from subsectors.
                statement.setString(1, structure.trim());
                statement.setString(2, subsector);
                statement.setString(3, element.trim());
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        return new RitesTabelRecord(text(result, 1), text(result, 2), text(result, 3), text(result, 4), text(result, 5));
                    }
                }
            }
        }
        // Reached only after every subsector returned no row.
        throw new TurnOnIndicatorException("No element %s '%s' in structure '%s'".formatted(comparison, element.trim(), structure.trim()));
    }

    /**
     * For AssumeObjectFallbackBlank with a customization, the order is company, then nation, then
     * blank; e.g. company "C1 " and nation "IT" give ["C1", "IT", ""]. A blank company or nation
     * is skipped, and equal codes are tried once because the set drops duplicates.
     */
    private static Set<String> subsectors(RitesTabelDescriptor descriptor, RitesCustomization customization) {
        Set<String> subsectors = new LinkedHashSet<>();
        if (customization != null && descriptor.getSubsectorMode() == RitesSubsectorMode.AssumeObjectFallbackBlank) {
            if (!customization.company().isBlank()) {
                subsectors.add(customization.company().trim());
            }
            if (!customization.nation().isBlank()) {
                subsectors.add(customization.nation().trim());
            }
        }
        // Blank is added in every mode and always last, so mode None or a null customization tries
        // only [""].
        subsectors.add("");
        return subsectors;
    }

    /**
     * Null columns become "" so records never carry null.
     */
    private static String text(ResultSet result, int column) throws SQLException {
        String value = result.getString(column);
        return value == null ? "" : value;
    }

    /** Table names come from the structure file: plain names only. */
    private static String identifier(String name) {
        // \w+ allows only letters, digits and underscore, so a qualified name such as "LIB.TAB" or
        // one with spaces is rejected.
        if (!name.matches("\\w+")) {
            throw new IllegalStateException("Not a table name: " + name);
        }
        return name;
    }
}
