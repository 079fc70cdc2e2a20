package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;

public class ExecutionContext {
	private KokosUser user;
	private App app;
	private BatchContext batchContext;
	private VariableContext variableContext;
	private Language language;
	private String locale;
	private boolean debug;
	private String version;
	private IServiceCaller serviceCaller;

	/**
	 * Empty user, app and batch context, so the getters never return null until a setter puts null there.
	 */
	public ExecutionContext(){
		this.user = new KokosUser();
		this.app = new App();
		this.batchContext = new BatchContext();
		this.variableContext = new VariableContext();
	}

	/**
	 * Runs another FUN with this context's service caller and reads its answer as the given data
	 * structure; an ERROR message in the answer is thrown.
	 */
	public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
		T response = ObjectMapperWrapper.getReader().readValue(executeFun(fun), responseType);
		if (response != null && response.getMessages() != null) {
			for (TelbetixMessage msg : response.getMessages()) {
				if (TelbetixMessage.TelbetixMessageGravity.ERROR.equals(msg.getGravity())) {
					throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
				}
			}
		}
		return response;
	}

	/**
	 * Runs another FUN with this context's service caller and returns its answer as it was written.
	 */
	public byte[] executeFun(Fun fun) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		serviceCaller.dispatch(fun, this, stream, false);
		return stream.toByteArray();
	}

	public KokosUser getUser() {
		return user;
	}

	public void setUser(KokosUser user) {
		this.user = user;
	}

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public BatchContext getBatchContext() {
		return batchContext;
	}

	public void setBatchContext(BatchContext batchContext) {
		this.batchContext = batchContext;
	}

	public VariableContext getVariableContext() {
		return variableContext;
	}

	public void setVariableContext(VariableContext variableContext) {
		this.variableContext = variableContext;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean getDebug() {
		return debug;
	}

	/**
	 * A debug flag that was not sent (null) counts as false.
	 */
	public void setDebug(Boolean debug) {
		this.debug = Boolean.TRUE.equals(debug);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public IServiceCaller getServiceCaller() {
		return serviceCaller;
	}

	public void setServiceCaller(IServiceCaller serviceCaller) {
		this.serviceCaller = serviceCaller;
	}

	/**
	 * The flow this context runs in; an empty one (no id) outside a flow.
	 */
	private FlowContext flowContext = new FlowContext();

	public FlowContext getFlowContext() {
		return flowContext;
	}

	public void setFlowContext(FlowContext flowContext) {
		this.flowContext = flowContext;
	}

	/**
	 * Runs another FUN with this context's service caller as a batch call: a FUN of another micro
	 * executor goes to its executeBatchFun, which answers at once; the answer is not read.
	 */
	public void executeFunAsync(Fun fun) throws Exception {
		serviceCaller.dispatchAsync(fun, this, new ByteArrayOutputStream(), false);
	}
}
