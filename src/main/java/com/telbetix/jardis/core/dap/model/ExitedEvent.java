package com.telbetix.jardis.core.dap.model;

/**
 * The <em><b>Exited</b></em> event indicates that the debuggee has exited and returns its exit code.
 */
public class ExitedEvent extends Event<ExitEventBody> {
    /**
     * Sets the event name to "exited" and creates an empty body, ready for the exit code to be
     * filled in.
     */
    public ExitedEvent() {
        super();
        this.event = "exited";
        this.body = new ExitEventBody();
    }
    
    /**
     * Delegates to the base Event. Null replaces the pre-built body.
     */
    @Override
    public void setBody(ExitEventBody body) {
    	super.setBody(body);
    }

	@Override
	public ExitEventBody getBody() {
		return super.getBody();
	}
}
