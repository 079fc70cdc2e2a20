package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.fun.FUN;

/**
 * One FUN sent to a session: its text and parsed form, the queue id, and for the logger the start
 * time, duration and response.
 */
public class Request {

	/**
	 * Set by the caller; QueueHandler fills in the other fields.
	 */
	private String fun;
	/**
	 * Null until writeToQueue parses the text, and readFromQueue fails without it.
	 */
	private FUN funAsObject;
	private String queueId;
	/**
	 * Milliseconds since the epoch, set by writeToQueue; the duration is in milliseconds too.
	 */
	private long startTime;
	private long duration;
	private String response;

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public FUN getFunAsObject() {
		return funAsObject;
	}

	public void setFunAsObject(FUN funAsObject) {
		this.funAsObject = funAsObject;
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
