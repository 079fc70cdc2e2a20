/*
 * Serves one request by parsing the JSON body into a K11PayloadRequest, building an execution
 * context from it, and reading a K11Config from the script found for the section id. It then loads
 * the client class named in that config and calls its execute method by reflection. The client
 * gets a response wrapper that supplies the Jetty request callback to any write made without one,
 * so the client's last write is what completes the request.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.k11.K11Client;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;
import com.telbetix.kokos.sdk.util.K11Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class K11Handler extends Handler.Abstract {

  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {
    K11PayloadRequest k11RequestBody = BodyParser.getJsonBodyAsPOJO(request, K11PayloadRequest.class);

    String idSez = k11RequestBody.getSectionId();
    String idConfig = k11RequestBody.getConfigId();
    ExecutionContextDTO contextDTO = k11RequestBody.getContext();
    // A new ServiceCaller is created for each request, so nothing from it is shared between
    // requests.
    ExecutionContext context = ExecutionContextManager.createContext(contextDTO, new ServiceCaller());
    
    // The script is looked up from the section id together with the context, and the config is
    // read from that file.
    File loa38File = K11Utils.getLoa38Script(idSez, context);
    K11Config k11Config = K11Utils.getK11ConfigFromScript(loa38File);

    // Invoke the execute method of the class indicated in the configuration
    @SuppressWarnings("unchecked")
    Class<K11Client> k11ClientClass = (Class<K11Client>) Class.forName(k11Config.getSez().getClassName());
    // getMethod finds only a public execute with exactly these five parameter types, which
    // K11Client.execute declares.
    Method method = k11ClientClass.getMethod("execute", Response.class, K11Config.class, String.class ,Map.class, String.class);

    // The named class must have a no-argument constructor; each request gets a fresh instance.
    Object instance = k11ClientClass.getDeclaredConstructor().newInstance();

    // The client writes the body as the last write, with no callback of its own: the request is
    // complete when that write is (a further last write would never complete).
    Response clientResponse = new Response.Wrapper(request, response) {
      @Override
      public void write(boolean last, ByteBuffer content, Callback writeCallback) {
        super.write(last, content, writeCallback != null ? writeCallback : callback);
      }
    };
    // Anything execute throws arrives wrapped in an InvocationTargetException and leaves handle
    // uncaught.
    method.invoke(instance, clientResponse, k11Config, idConfig, k11RequestBody.getVariables(), k11RequestBody.getPayload());

    // Returning true tells Jetty this handler has taken the request and that the callback will be
    // completed.
    return true;
  }
}
