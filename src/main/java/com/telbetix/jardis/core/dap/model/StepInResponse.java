package com.telbetix.jardis.core.dap.model;

/** 5.5 STEPIN (R)*/
public class StepInResponse extends Response {
// This class contains no additional members.
}
