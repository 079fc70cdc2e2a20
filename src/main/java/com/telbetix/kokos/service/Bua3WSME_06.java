/*
 * Answers the GET.BAR and GET.DRW FUNs by writing a component's props as a data table: columns,
 * then rows, and for the side bar also the table setup. The table is parsed with Jackson from a
 * JSON file. Any failure while loading is logged and turned into an error message instead of data,
 * so the output holds one or the other. The app bar branch always throws, so GET.BAR always yields
 * the error message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "B\u00a3WSME_06", description = "Exposes FUNs to retrieve WebupJS UI components' props")
public class Bua3WSME_06 extends KokosService {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3WSME_06.class.getName());
    private static final String DAM_FUN_TEMPLATE = "F(EXB;JA_00_05;GET.B64) 1(J1;PATHFILE;public/%s/%s%s.json)";
    private static final String BASE64_COLUMN = "B64C05";
    private static final String WEB_DEVICE = "W";
    private static final String WEB_SUFFIX = "Web";
    private static final String MOBILE_SUFFIX = "Mobile";
    private static final String APP_BAR_COMPONENT = "appBar";
    private static final String SIDE_BAR_COMPONENT = "sideBar";
    private static final ObjectMapper MAPPER = createObjectMapper();

    @DocsServiceMethod(component = "EXB", function = "GET.BAR", description = "Retrieves AppBar props.")
    @ServiceMethod("GET.BAR")
    public void getAppBarProps(Fun fun, ExecutionContext context) throws Exception {
        handleComponentProps(APP_BAR_COMPONENT, context);
    }

    @DocsServiceMethod(component = "EXB", function = "GET.DRW", description = " Retrieves SideBar props.")
    @ServiceMethod("GET.DRW")
    public void getDrawerProps(Fun fun, ExecutionContext context) throws Exception {
        handleComponentProps(SIDE_BAR_COMPONENT, context);
    }

    private void handleComponentProps(String component, ExecutionContext context) throws Exception {
        // Device and app come from the user in the context and are used only to build the path
        // shown in the error message.
        String device = context.getUser().getDevice();
        String app = context.getUser().getApp();
        TelbetixDataTable dataTable = null;
        try {
            dataTable = loadStaticComponentProps(component, context);
        } catch (Exception e) {
            // For example, app X, component sideBar and device W give
            // J1;PATHFILE;public/X/sideBarWeb.json. The file actually read by
            // loadStaticComponentProps is fixed and does not depend on these values.
            String pathString = String.format("J1;PATHFILE;public/%s/%s%s.json", app, component,getDeviceSuffix(device));
            LOGGER.error("B\u00a3WSME_06 exception:", e);
            writeMessage("Unable to retrieve " + pathString, TelbetixMessage.TelbetixMessageGravity.ERROR, TelbetixMessage.TelbetixMessageMode.HH);
        }

        if (dataTable != null) {
            // Only the side bar gets its setup written; the app bar would get columns and rows
            // alone.
            writeComponentData(dataTable, component.equals(SIDE_BAR_COMPONENT));
        }
    }

    /**
     * Writes the columns first, then every row in table order, then the setup when includeSetup is
     * true.
     */
    private void writeComponentData(TelbetixDataTable dataTable, boolean includeSetup) throws Exception {
        writeDataColumns(dataTable.getColumns());

        for (TelbetixDataRow row : dataTable.getRows()) {
            writeDataRow(row);
        }

        if (includeSetup) {
            writeSetup(dataTable.getSetup());
        }
    }

    private void writeMessage(String message, TelbetixMessage.TelbetixMessageGravity gravity, TelbetixMessage.TelbetixMessageMode mode) throws Exception {
        TelbetixMessage telbetixMessage = new TelbetixMessage();
        telbetixMessage.setMessage(message);
        telbetixMessage.setGravity(gravity);
        telbetixMessage.setMode(mode);
        writeMessage(telbetixMessage);
    }

    private TelbetixDataTable loadStaticComponentProps(String component, ExecutionContext context) throws Exception {

        // Both checks use the literal names, matching APP_BAR_COMPONENT and SIDE_BAR_COMPONENT;
        // any other name reaches the final throw.
        if (component.equals("appBar")) {
            throw new Exception ("Appbar non esiste!");
        }


        if(component.equals("sideBar")) {
            // The user's etc/kokos folder (C:\Users\<user>\etc\kokos on the machine it was written on)
            String filePath = Path.of(System.getProperty("user.home"), "etc", "kokos", "sideBarWeb.json").toString();
            String json = null;
            try {
                Path path = Path.of(filePath);
                json = Files.readString(path);
            } catch (IOException e) {
                // On a read failure, json stays null and the problem is only printed to standard
                // error. Any exception from the mapping call below reaches handleComponentProps,
                // which reports it as an error message.
                System.err.println("Error reading the file at path: " + filePath);
            }
            return MAPPER.readValue(json, TelbetixDataTable.class);
        }

        throw new Exception("Component non riconosciuto!");

    }


    /**
     * The match ignores case: "W" or "w" give Web, and any other value, null included, gives
     * Mobile.
     */
    private String getDeviceSuffix(String device) {
        return WEB_DEVICE.equalsIgnoreCase(device) ? WEB_SUFFIX : MOBILE_SUFFIX;
    }

    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // JSON fields with no match in TelbetixDataTable make readValue throw instead of being
        // skipped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }
}
