package com.telbetix.jardis.core.dap.model;

/**
 * This optional request indicates that the client has finished initialization of the debug adapter.
 * So it is the last request in the sequence of configuration requests (which was started by the 'initialized' event).
 * Clients should only call this request if the 'supportsConfigurationDoneRequest' capability is true.
 */
public class ConfigurationDoneRequest extends Request<ConfigurationDoneArguments> {

    /**
     * Only narrows the generic type to ConfigurationDoneArguments.
     */
    @Override
    public void setArguments(ConfigurationDoneArguments arguments) {
        super.setArguments(arguments);
    }

    /**
     * Returns the arguments as set. This may be null, since the request has no meaningful payload.
     */
    @Override
    public ConfigurationDoneArguments getArguments() {
        return super.getArguments();
    }

}
