package com.telbetix.jardis.core.dap.model;

/** 5.10 VARIABLES (RA) */
public class VariablesRequest extends Request<VariablesArguments> {
}
