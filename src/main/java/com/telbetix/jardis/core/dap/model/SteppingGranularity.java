package com.telbetix.jardis.core.dap.model;

/**
 * The constant names are sent as protocol strings, so they must stay lowercase.
 */
public enum SteppingGranularity {
    /** The step should allow the program to run until the current statement has finished executing.
       The meaning of a statement is determined by the adapter and it may be considered equivalent to a line.
       For example 'for(int i = 0; i < 10; i++) could be considered to have 3 statements 'int i = 0', 'i < 10', and 'i++'.*/
    statement,
    
    /** The step should allow the program to run until the current source line has executed. */
    line,
    
    /** Refers to the machine instruction pointer. E.g., if present, it can be set to the instructionPointerReference property of a stack frame. */
    instruction}
