/*
 * Serves login by POST and application settings by GET. POST builds a login request from the body,
 * resolves the app and calls LoginService; it then returns the tokens as headers, sets JWT and
 * session cookies, and writes the session setup as JSON. GET loads the app named in the URI and
 * returns a one-row table whose columns the add helpers fill in a fixed order: authentication
 * flags, other configs, navigation flags and custom button lists. Every other method gets 405.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.LoginService;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.CookieUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.configuration.AppAuthenticationButton;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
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

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler for authentication request. It handles POST request for login and GET request for fetching
 * Application configuration data.
 * Application Config Data request returns a table with a single row, whose columns hold the
 * authentication configuration of the application.
 */
public class WebupAuthenticationHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        final String httpMethod = request.getMethod();
        final boolean handled;

        // Matching is exact and case-sensitive, so only the upper-case method names reach the two
        // handlers.
        switch (httpMethod) {
            case "POST":
                handled = handlePost(request, response, callback);
                break;
            case "GET":
                handled = handleGet(request, response, callback);
                break;
            default:
                // Other methods are answered with 405 Method Not Allowed.
                Response.writeError(request, response, callback, HttpStatus.METHOD_NOT_ALLOWED_405);
                handled = true;
                break;
        }

        return handled;
    }

    private boolean handlePost(final Request request, final Response response, final Callback callback) {
        try {
            // A null result makes handlePost, and so handle, return false, which reports the
            // request as not handled.
            final TelbetixLogin dto = HandlerUtils.createLoginDto(request, response, callback);

            if (dto == null) {
                return false;
            }

            // Get the App
            final KokosUser user = new KokosUser();
            // The user built from the DTO is used only to resolve the app's variables.
            user.setUsername(dto.getUserId());
            user.setApp(dto.getApp());
            user.setDevice(dto.getDevice());

            final App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(dto.getApp(), user);
            // The cookies are scoped by the app id taken from the URI, while the app itself is
            // resolved from the id in the login body; the two ids are not compared.
            final String appId = HandlerUtils.extractApplicationIdFromURI(request);

            final LoginService loginService = new LoginService();
            // Any failure from here on, including a rejected login, is caught below and answered
            // as unauthorized.
            final LoginResponse loginResponse = loginService.login(dto, app);
            response.setStatus(HttpStatus.OK_200);
            response.getHeaders().add("X-Telbetix-Access-Token", loginResponse.getAccessToken());
            response.getHeaders().add("X-Telbetix-Refresh-Token", loginResponse.getRefreshToken());

            Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));
            Response.addCookie(response, CookieUtils.createSessionCookie(appId));
            // The body is the ScpClo setup returned by the login, serialized as JSON.
            response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(loginResponse.getScpClo().getSetup())), callback);
        } catch (Exception e) {
            // Every exception in this method, including a serialization error, is reported as
            // unauthorized.
            ApiErrorHandler.unauthorized(response, callback, e);
        }

        return true;
    }

    private boolean handleGet(final Request request, final Response response, final Callback callback) {
        try {
            final String applicationId = HandlerUtils.extractApplicationIdFromURI(request);

            // Null and blank ids both get a 400 before any lookup.
            if (applicationId == null || applicationId.isBlank()) {
                ApiErrorHandler.badRequest(response, callback, "Missing 'app' parameter");
                return true;
            }

            // Unlike the POST path, the app is read directly from configuration, without resolving
            // variables for a user.
            final App app = MicroExecutorBaseConfiguration.getInstance().getApp(applicationId);

            final TelbetixDataTable table = buildApplicationConfigTable(app);

            writeResponse(response, callback, table);
        } catch (Exception e) {
            // Errors from the lookup or from building the table are answered with 500.
            ApiErrorHandler.internalServerError(response, callback, e);
        }

        return true;
    }

    /**
     * Columns and cells share names and are filled in call order, which the LinkedHashMap keeps.
     * For example, an app with one other config THEME and navigation set yields PUBLIC, ENV_KEY,
     * THEME, USE_TOOLTIP, USE_TOOLBARSTATE, USE_ADDITIONAL_COLS.
     */
    private TelbetixDataTable buildApplicationConfigTable(final App app) {
        final List<TelbetixDataColumn> columns = new ArrayList<>();
        final LinkedHashMap<String, TelbetixDataCell> cells = new LinkedHashMap<>();

        addAuthenticationData(app, columns, cells);
        addOtherConfigs(app, columns, cells);
        addNavigationData(app, columns, cells);
        addCustomAuthenticationButtons(app, columns, cells);

        final TelbetixDataTable table = new TelbetixDataTable();
        table.setColumns(columns);
        table.setRows(Collections.singletonList(TelbetixDataRowBuilder.builder().cells(cells).build()));

        return table;
    }

    private void addAuthenticationData(
            final App app,
            final List<TelbetixDataColumn> columns,
            final LinkedHashMap<String, TelbetixDataCell> cells) {
        // These flags are encoded as "1" or "0" with the V2SI/NO object type.
        final String isPublic = app.getAuthentication().isPublic() ? "1" : "0";
        final String isEnvKey = app.getAuthentication().isEnvKey() ? "1" : "0";
        addColumnAndCell("PUBLIC", new TelbetixDataObj("V2SI/NO", ""), isPublic, columns, cells);
        addColumnAndCell("ENV_KEY", new TelbetixDataObj("V2SI/NO", ""), isEnvKey, columns, cells);
    }

    private void addOtherConfigs(
            final App app,
            final List<TelbetixDataColumn> columns,
            final LinkedHashMap<String, TelbetixDataCell> cells) {
        if (app.getOtherConfigs() == null) {
            return;
        }

        // Each entry becomes its own column with an empty object type, in the map's iteration
        // order.
        app.getOtherConfigs().forEach((key, value) ->
            addColumnAndCell(key, new TelbetixDataObj("", ""), value, columns, cells)
        );
    }

    private void addNavigationData(
            final App app,
            final List<TelbetixDataColumn> columns,
            final LinkedHashMap<String, TelbetixDataCell> cells) {
        final AppNavigation navigation = app.getNavigation();
        if (navigation == null) {
            return;
        }

        // Navigation flags are written as "true" or "false", not as "1"/"0" like the
        // authentication flags.
        final String useTooltip = String.valueOf(navigation.useTooltip());
        final String useToolbarState = String.valueOf(navigation.useToolbarState());
        final String useAdditionalCols = String.valueOf(navigation.useAdditionalColumns());

        addColumnAndCell("USE_TOOLTIP", new TelbetixDataObj("", ""), useTooltip, columns, cells);
        addColumnAndCell("USE_TOOLBARSTATE", new TelbetixDataObj("", ""), useToolbarState, columns, cells);
        addColumnAndCell("USE_ADDITIONAL_COLS", new TelbetixDataObj("", ""), useAdditionalCols, columns, cells);
    }

    private void addCustomAuthenticationButtons(
            final App app,
            final List<TelbetixDataColumn> columns,
            final LinkedHashMap<String, TelbetixDataCell> cells) {

        // Without custom authentication, or with no buttons, neither button column is added.
        if (app.getAuthentication().getCustomAuthentication() == null) {
            return;
        }

        final List<AppAuthenticationButton> buttons = app.getAuthentication().getCustomAuthentication().getButtons();

        if (buttons == null || buttons.isEmpty()) {
            return;
        }

        // Labels and execs are joined in the same order, so position i in both lists describes one
        // button; for example, buttons labelled Google and SSO give "Google$$SSO".
        final String jlDelimiter = "$$";
        final String buttonsLabels = buttons.stream()
                .map(AppAuthenticationButton::getLabel)
                .collect(Collectors.joining(jlDelimiter));
        final String buttonsFuns = buttons.stream()
                .map(AppAuthenticationButton::getExec)
                .collect(Collectors.joining(jlDelimiter));

        addColumnAndCell("BUTTONS_LABELS", new TelbetixDataObj("JL", ""), buttonsLabels, columns, cells);
        addColumnAndCell("BUTTONS_FUNS", new TelbetixDataObj("JL", ""), buttonsFuns, columns, cells);
    }

    private void addColumnAndCell(
            final String columnName,
            final TelbetixDataObj dataObj,
            final String value,
            final List<TelbetixDataColumn> columns,
            final LinkedHashMap<String, TelbetixDataCell> cells) {
        // A name used twice adds a second column, while the cell map keeps a single entry holding
        // the later value.
        columns.add(TelbetixDataColumnBuilder.builder().name(columnName).title(columnName).build());
        cells.put(columnName, TelbetixDataCellBuilder.builder().obj(dataObj).value(value).build());
    }

    private void writeResponse(final Response response, final Callback callback, final TelbetixDataTable table) {
        // The status is set before serializing, so the fallback error body below is also sent with
        // 200.
        response.setStatus(HttpStatus.OK_200);
        try {
            final byte[] bytes = ObjectMapperWrapper.getWriter().writeValueAsBytes(table);
            response.write(true, ByteBuffer.wrap(bytes), callback);
        }  catch (Exception e) {
            // This fallback body is written when the table cannot be serialized.
            response.write(true, ByteBuffer.wrap("{\"error\": \"unable to serialize table\"}".getBytes()), callback);
        }
    }
}
