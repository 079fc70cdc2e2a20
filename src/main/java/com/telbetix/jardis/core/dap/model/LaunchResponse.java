package com.telbetix.jardis.core.dap.model;

/** 5.4 LAUNCH (R)*/
public class LaunchResponse extends Response {
    // This class contains no additional members.
}
