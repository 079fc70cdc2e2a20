package com.telbetix.kokos.copy.g91;

/**
 * The G91 routines (variable management): B£G91G hands its parameters back as it gets them.
 */
public interface G91 {
}
