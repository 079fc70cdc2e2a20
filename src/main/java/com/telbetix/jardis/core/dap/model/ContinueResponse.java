package com.telbetix.jardis.core.dap.model;

/**
 * Response to 'continue' request.
 * If not all threads were resumed, the 'allThreadsContinued' attribute of the response should be set to false.
 */
public class ContinueResponse extends Response<ContinueResponseBody>{

    /**
     * Starts with a body whose allThreadsContinued is null. A caller must set it for the value to
     * be sent.
     */
    public ContinueResponse() {
        super();
        this.body = new ContinueResponseBody();
    }

    /**
     * Delegates to the base Response. Passing null drops the pre-built body.
     */
    @Override
    public void setBody(ContinueResponseBody body) {
        super.setBody(body);
    }

    @Override
    public ContinueResponseBody getBody() {
        return super.getBody();
    }

}
