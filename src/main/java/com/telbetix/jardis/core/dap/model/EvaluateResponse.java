/*
 * Response whose body starts as a fresh EvaluateResponseBody, so handlers can fill it without a
 * null check; setBody replaces it outright.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * The response to an {@link EvaluateRequest} request.
 */
public class EvaluateResponse extends Response<EvaluateResponseBody> {

    public EvaluateResponse() {
        super();
        this.body = new EvaluateResponseBody();
    }

    @Override
    public EvaluateResponseBody getBody() {
        return body;
    }

    @Override
    public void setBody(EvaluateResponseBody body) {
        this.body = body;
    }

}
