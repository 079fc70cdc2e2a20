/*
 * Answers every request it handles with status 501 and a body serialized from a response DTO whose
 * status is NOT_IMPLEMENTED, without reading the request.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.model.dto.workz.WorkzResponseDto;
import com.telbetix.kokos.sdk.model.dto.workz.WorkzStatus;

import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * This Jetty Handler acts as a placeholder for each WORKZ endpoint.
 * It will return a 501 Not Implemented response.
 */
public class WorkzHandler extends Handler.Abstract.NonBlocking {
    /**
     * Extends Jetty's NonBlocking base, since all it does is set a status and make one buffered
     * write.
     */
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        response.setStatus(HttpStatus.NOT_IMPLEMENTED_501);
        WorkzResponseDto responseDto = WorkzResponseDto.builder()
                .status(WorkzStatus.NOT_IMPLEMENTED)
                .build();

        // Jetty completes the callback once the body bytes are written.
        response.write(false, ByteBuffer.wrap(responseDto.toJsonBytes()), callback);
        return true;
    }
}
