package com.telbetix.kokos.dispatcher.model;

/**
 * Plain holder of one fun to run, with the alias it is known by and whether it runs
 * asynchronously.
 */
public class Action {
	private String alias;
	private String fun;
	private Boolean async;
	
	/**
	 * ActionExecuted Id
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * ActionExecuted Id
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/*
	 * Fun to execute in this format
	 * 
	 * [Service name]_[execution parameter]
	 * 
	 * < parm 1 del servizio >;...;<parm n del servizio>
	 */
	public String getFun() {
		return fun;
	}
	
	/*
	 * Fun to execute in this format
	 * 
	 * [Service name]_[execution parameter]
	 * 
	 * < parm 1 del servizio >;...;<parm n del servizio>
	 */
	public void setFun(String fun) {
		this.fun = fun;
	}
	
	/**
	 * Indicates whether execution is asynchronous or not 
	 */
	public Boolean isAsync() {
		return async;
	}
	
	/**
	 * Same field as isAsync(); both return the boxed value, so either may be null when async was
	 * never set.
	 */
	public Boolean getAsync() {
		return async;
	}
	
	/**
	 * Set the execution asynchronous or not 
	 */
	public void setAsync(Boolean async) {
		this.async = async;
	}
	
	@Override
	public String toString() {
		// Unset fields print as the text null inside the quotes.
		return "{ alias='" + getAlias() + "', fun='" + getFun() + "', async='" + isAsync() + "'}";
	}	
}
