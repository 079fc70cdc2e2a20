/*
 * Serves files from the classpath: the request path is mapped under the "static" resource folder,
 * and the file is read whole into memory. It is then sent with a content type guessed from its
 * name, or a 404 is returned when no such resource exists.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class SwaggerHandler extends Handler.Abstract {

  private static final String SWAGGER_PATH = "static";

  @Override
  public boolean handle(Request request, Response response, Callback callback) {
    String resourcePath = getPageRelativePath(request);

    try (InputStream in =
        this.getClass().getClassLoader().getResourceAsStream(resourcePath)) {

      // No classpath resource exists at that path, so the reply is a 404 with an empty body and
      // the callback is completed directly.
      if (in == null) {
        response.setStatus(HttpStatus.NOT_FOUND_404);
        callback.succeeded();
        return true;
      }

      byte[] content = in.readAllBytes();

      // The guess uses only the file name: "index.html" gives "text/html", and unknown extensions
      // fall back to a generic binary type.
      String contentType =
          URLConnection.guessContentTypeFromName(resourcePath);
      if (contentType == null) {
        contentType = "application/octet-stream";
      }

      response.setStatus(HttpStatus.OK_200);
      response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
      response.write(false, ByteBuffer.wrap(content), callback);
    } catch (Exception e) {
      // Read or write failures give a 500 with a fixed plain-text message.
      response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
      byte[] errorMsg = "Internal server error".getBytes(StandardCharsets.UTF_8);
      response.write(
          false,
          ByteBuffer.wrap(errorMsg),
          callback);
    }
    return true;
  }

  private static String getPageRelativePath(Request request) {

    String path = request.getHttpURI().getPath();
    // A path ending in "/" gets its index page: "/docs/" becomes "static/docs/index.html", while
    // "/app.js" becomes "static/app.js".
    if (path.endsWith("/")) {
      path += "index.html";
    }
    return SWAGGER_PATH + path;
  }
}
