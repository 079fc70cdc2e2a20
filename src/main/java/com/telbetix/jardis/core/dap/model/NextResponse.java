package com.telbetix.jardis.core.dap.model;

/** 5.3 NEXT (R)*/
public class NextResponse extends Response {
    // This class contains no additional members.
}
