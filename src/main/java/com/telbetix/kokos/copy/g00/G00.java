package com.telbetix.kokos.copy.g00;

/**
 * The G00 routines (the local data area).
 */
public interface G00 {

    /** The RE field of the data area read by function FU, method ME, of the data area TE. */
    String getMockedDaRe(String function, String method, String dataArea);
}
