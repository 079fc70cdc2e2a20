/* Stand-in for the VirtualCoach AI completion service, an outside service not reachable from this build. */
package com.telbetix.jardis.vcoach.openai;

/** The languages the completion service is asked to complete. */
public enum LanguageCompletion {
    rpgle
}
