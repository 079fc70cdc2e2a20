/*
 * Resolves an object named by the t, p and k query parameters to its image path and answers with a
 * 301 redirect to the app's static resource URI for that path. The path comes from running the
 * asset-path fun for the object through FunService and reading the first node of the returned
 * tree. An empty result gives a 404 and a failure gives a server error. Both the redirect and the
 * 404 carry a one-day public cache header.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam;

import com.telbetix.kokos.dispatcher.caller.FunService;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Redirects to the static resource of an object in the D.A.M. or returns a 404 error</p>
 */
@SuppressWarnings({"java:S1192","java:S2629","java:S2177"})
public class DynamicAssetHandler extends Handler.Abstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicAssetHandler.class.getName());

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The user attribute drives both logging and fun execution; the MDC call below tags later
        // log lines with its session, app and username.
        KokosUser user = (KokosUser) request.getAttribute("__kokos_user");

        final FunObject fobj = extractFunObject(request);

        LoggerManager.setMDCArgument(user.getSessionId(), user.getApp(), user.getUsername(), "");

        // Only t is required; p and k may be empty.
        if (fobj.getT().isBlank())
        {
            ApiErrorHandler.badRequest(response, callback, "Missing t field in query for obj "+fobj.getCanonicalForm());
            return true;
        }

        LOGGER.debug("extracted fun object {} from querystring",fobj.getCanonicalForm());

        String imgURI;

        try {
            imgURI = getObjectImagePath(fobj, user);

            if (imgURI.isBlank())
            {
                // max-age is 1 * 60 * 60 * 24 = 86400 seconds, one day, so caches also keep the
                // not-found answer.
                response.getHeaders().put(HttpHeader.CACHE_CONTROL, "public, max-age="+(1 ) * (60 * 60 * 24));
                ApiErrorHandler.notFound(response, callback, "object not found: "+fobj.getCanonicalForm());
                return true;
            }

        } catch (Exception e) {
            ApiErrorHandler.internalServerError(response, callback, e);
            return true;
        }

        // encode path components, slashes are not encoded
        imgURI = imgURI.replace("\\", "/");
        // Backslashes become slashes first, so each segment is encoded on its own and the slashes
        // survive. URLEncoder writes a space as '+' and a literal '+' as %2B, so the replace below
        // only turns encoded spaces into %20; e.g. dir\a b.png becomes dir/a%20b.png.
        imgURI =
                Arrays.stream(imgURI.split("/"))
                        .map(segment -> URLEncoder.encode(segment, StandardCharsets.UTF_8))
                        .collect(Collectors.joining("/"));
        imgURI = imgURI.replace("+", "%20");

        // redirect to static resource uri
        final String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
        final String redirectURI = String.format("/api/%s/v2/resources/static/%s", applicationId, imgURI);
        // toRedirectURI turns the relative redirect path into an absolute one based on the current
        // request.
        final String location = Response.toRedirectURI(request, redirectURI);

        LOGGER.debug("redirecting to {}", redirectURI);

        response.getHeaders().put(HttpHeader.CACHE_CONTROL, "public, max-age="+(1 ) * (60 * 60 * 24));
        Response.sendRedirect(request, response, callback, 301, location, false);

        return true;
    }

    // The fun's output is written to a buffer and parsed as a data tree; only the first child's
    // value is used, and a tree with no children means not found.
    private String getObjectImagePath(FunObject fobj, KokosUser user) throws Exception {
        Fun fun = Fun.fromString(String.format(FunCatalogue.ASSET_PATH_FUN.getFun(), fobj.getCanonicalForm()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ExecutionContext context = new ExecutionContext();
        context.setUser(user);
        context.setApp(KokosDispatcherConfiguration.resolveVariablesAndGetApp(user.getApp(), user));

        FunService service = new FunService();
        service.executeFun(fun, context, out, false);

        TelbetixDataTree response = ObjectMapperWrapper.getReader().readValue(out.toByteArray(), TelbetixDataTree.class);
        List<TelbetixDataNode> children = response.getChildren();

        if (children.size() == 0) {
            return "";
        }

        return children.get(0).getValue();
    }

    // Missing parameters become empty strings and present ones are upper-cased, e.g. t=img becomes
    // IMG.
    private FunObject extractFunObject(Request req) {
        Fields fields = Request.extractQueryParameters(req);

        String t = fields.get("t") != null ? fields.get("t").getValue().toUpperCase() : "";
        String p = fields.get("p") != null ? fields.get("p").getValue().toUpperCase() : "";
        String k = fields.get("k") != null ? fields.get("k").getValue().toUpperCase() : "";

        return new FunObject().tpk(t, p, k);
    }
}
