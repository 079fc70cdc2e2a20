/*
 * Serves an app's login endpoint. POST authenticates the credentials read from the request through
 * LoginService and returns the tokens in headers and cookies, with the app setup as the JSON body.
 * GET returns the app's configuration as a data table with a single row. handle picks the path by
 * HTTP method. On the GET path, each add* helper appends a column and a cell of the same name
 * through addColumnAndCell, so columns and cells follow the call order in
 * buildApplicationConfigTable. Failures in either path become error responses through
 * ApiErrorHandler, and apart from a missing login DTO both paths report the request as handled.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.LoginService;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.CookieUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.configuration.AppAuthenticationButton;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.AppNavigation;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

@SuppressWarnings("java:S1192")
public class WebupAuthenticationHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        final String httpMethod = request.getMethod();
        final boolean done;

        // Only POST and GET are dispatched. Any other method returns false, which leaves the
        // request unhandled here so the server can answer it.
        done = switch (httpMethod)
        {
            case "POST" -> handlePost(request, response, callback);
            case "GET" -> handleGet(request, response, callback);
            default -> false;
        };

        return done;
    }

    /**
     * Returns false only when createLoginDto yields null, which tells Jetty the request was not
     * handled here; every other outcome, success or failure, has written a response and returns
     * true.
     */
    private boolean handlePost(Request request, Response response, Callback callback) {

        try {

            TelbetixLogin dto = HandlerUtils.createLoginDto(request, response, callback);

            if (dto == null) {
                return false;
            }

            // The user is built from the submitted login fields before authentication, so the
            // app's configuration variables can be resolved for that user and app ahead of the
            // login call.
            KokosUser user = new KokosUser();
            user.setUsername(dto.getUserId());
            user.setApp(dto.getApp());
            user.setDevice(dto.getDevice());

            App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(dto.getApp(), user);
            // The application id taken from the URI scopes both cookies set below.
            String appId = HandlerUtils.extractApplicationIdFromURI(request);

            LoginService loginService = new LoginService();
            // Any failure from here on, including a rejected login, lands in the catch and is
            // answered as unauthorized.
            LoginResponse loginResponse = loginService.login(dto, app);

            // Setting the access and refresh tokens in the response's headers
            response.setStatus(200);
            // Headers and cookies must be added before the body write, because write with
            // last=true completes the response; the access token goes out both as a header and as
            // a JWT cookie, the refresh token only as a header.
            response.getHeaders().add("X-Telbetix-Access-Token", loginResponse.getAccessToken());
            response.getHeaders().add("X-Telbetix-Refresh-Token", loginResponse.getRefreshToken());
            Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));
            Response.addCookie(response, CookieUtils.createSessionCookie(appId, true));
            // The body is the serialized setup part of the login response.
            response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(loginResponse.getScpClo().getSetup())), callback);
        } catch (Exception e) {
            ApiErrorHandler.unauthorized(response, callback, e);
        }

        return true;
    }

    private boolean handleGet(Request request, Response response, Callback callback) {
        try {
            // application configuration table
            String applicationId = HandlerUtils.extractApplicationIdFromURI(request);

            // A missing or blank application id stops here with a bad request, before any
            // configuration lookup.
            if (applicationId == null || applicationId.isBlank()) {
                ApiErrorHandler.badRequest(response, callback, "Missing 'app' parameter");
                return true;
            }

            App app = KokosDispatcherConfiguration.getApp(applicationId);
            TelbetixDataTable table = buildApplicationConfigTable(app);
            writeResponse(response, callback, table);

        } catch (Exception e) {
            ApiErrorHandler.internalServerError(response, callback, e);
        }
        return true;
    }

    /**
     * Every helper appends to the same column list and cell map, and the LinkedHashMap keeps cells
     * in insertion order so they line up with the columns; a key repeated across sections, e.g. an
     * other-config named PUBLIC, adds a second column while put keeps only the later cell.
     */
    private TelbetixDataTable buildApplicationConfigTable(App app) {

        List<TelbetixDataColumn> columns = new ArrayList<>();
        LinkedHashMap<String, TelbetixDataCell> cells = new LinkedHashMap<>();

        addAuthenticationData(app, columns, cells);
        addOtherConfigs(app, columns, cells);
        addNavigationData(app, columns, cells);
        addCustomAuthenticationButtons(app, columns, cells);

        TelbetixDataTable table = new TelbetixDataTable();
        table.setColumns(columns);
        table.setRows(Collections.singletonList(
                TelbetixDataRowBuilder.builder()
                        .cells(cells)
                        .build()
        ));

        return table;
    }

    private void addAuthenticationData(App app, List<TelbetixDataColumn> columns, LinkedHashMap<String, TelbetixDataCell> cells) {
        // Authentication flags are written as "1" or "0", unlike the navigation flags below, which
        // use their String.valueOf text.
        String isPublic = app.getAuthentication().isPublic() ? "1" : "0";
        String isEnvKey = app.getAuthentication().isEnvKey() ? "1" : "0";

        addColumnAndCell("PUBLIC", new TelbetixDataObj("V2SI/NO", "", isPublic), isPublic, columns, cells);
        addColumnAndCell("ENV_KEY", new TelbetixDataObj("V2SI/NO", "", isEnvKey), isEnvKey, columns, cells);
    }

    private void addOtherConfigs(App app, List<TelbetixDataColumn> columns, LinkedHashMap<String, TelbetixDataCell> cells) {
        // Apps without extra configs add no columns; otherwise each map entry becomes a column
        // named after its key and holding its value, in the map's iteration order.
        if (app.getOtherConfigs() == null) {
            return;
        }

        app.getOtherConfigs().forEach((key, value) -> addColumnAndCell(key, new TelbetixDataObj("", "", value), value, columns, cells));
    }

    private void addNavigationData(App app, List<TelbetixDataColumn> columns, LinkedHashMap<String, TelbetixDataCell> cells) {

        AppNavigation navigation = app.getNavigation();

        // Without navigation settings the table has none of the three USE_* columns.
        if (navigation == null) {
            return;
        }

        String useTooltip = String.valueOf(navigation.useTooltip());
        String useToolbarState = String.valueOf(navigation.useToolbarState());
        String useAdditionalCols = String.valueOf(navigation.useAdditionalColumns());

        addColumnAndCell("USE_TOOLTIP", new TelbetixDataObj("", "", useTooltip), useTooltip, columns, cells);
        addColumnAndCell("USE_TOOLBARSTATE", new TelbetixDataObj("", "", useToolbarState), useToolbarState, columns, cells);
        addColumnAndCell("USE_ADDITIONAL_COLS", new TelbetixDataObj("", "", useAdditionalCols), useAdditionalCols, columns, cells);
    }

    private void addCustomAuthenticationButtons(App app, List<TelbetixDataColumn> columns, LinkedHashMap<String, TelbetixDataCell> cells) {

        // A missing custom authentication block and an empty button list both leave out the two
        // button columns.
        if (app.getAuthentication().getCustomAuthentication() == null) {
            return;
        }

        List<AppAuthenticationButton> buttons = app.getAuthentication().getCustomAuthentication().getButtons();

        if (buttons == null || buttons.isEmpty()) {
            return;
        }

        // Labels and exec values are joined in the same list order, so the i-th part of each
        // string belongs to the same button; e.g. buttons labelled A and B give "A$$B".
        String jlDelimiter = "$$";

        String buttonsLabels = buttons.stream().map(AppAuthenticationButton::getLabel).collect(Collectors.joining(jlDelimiter));
        String buttonsFuns = buttons.stream().map(AppAuthenticationButton::getExec).collect(Collectors.joining(jlDelimiter));

        addColumnAndCell("BUTTONS_LABELS", new TelbetixDataObj("JL", "", buttonsLabels), buttonsLabels, columns, cells);
        addColumnAndCell("BUTTONS_FUNS", new TelbetixDataObj("JL", "", buttonsFuns), buttonsFuns, columns, cells);
    }

    /**
     * The key serves as the column name, the column title and the cell key, which ties each cell
     * to its column.
     */
    private void addColumnAndCell(String columnName, TelbetixDataObj dataObj, String value, List<TelbetixDataColumn> columns, LinkedHashMap<String, TelbetixDataCell> cells) {
        columns.add(TelbetixDataColumnBuilder.builder().name(columnName).title(columnName).build());
        cells.put(columnName, TelbetixDataCellBuilder.builder().obj(dataObj).value(value).build());
    }

    /**
     * Status 200 is set before serialization, so a serialization failure still goes out as 200
     * with a small JSON error body.
     */
    private void writeResponse(Response response, Callback callback, TelbetixDataTable table) {
        response.setStatus(200);
        try {
            byte[] bytes = ObjectMapperWrapper.getWriter().writeValueAsBytes(table);
            response.write(true, ByteBuffer.wrap(bytes), callback);
        } catch (Exception e) {
            response.write(true, ByteBuffer.wrap("{\"error\": \"unable to serialize table\"}".getBytes()), callback);
        }
    }
}
