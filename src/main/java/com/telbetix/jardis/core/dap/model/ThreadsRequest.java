package com.telbetix.jardis.core.dap.model;

/** 5.7 THREADS (RA)*/
public class ThreadsRequest extends Request {
// This class contains no additional members.
}
