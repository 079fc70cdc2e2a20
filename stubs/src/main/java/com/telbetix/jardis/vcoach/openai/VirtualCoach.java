/* Stand-in for the VirtualCoach AI completion service, an outside service not reachable from this build. */
package com.telbetix.jardis.vcoach.openai;

import com.telbetix.jardis.core.JardisSession;

import java.util.function.Consumer;

/** Client of the AI completion service; without the service it completes nothing. */
public class VirtualCoach {
    private final JardisSession jardisSession;

    public VirtualCoach(JardisSession jardisSession) {
        this.jardisSession = jardisSession;
    }

    /** Passes the completion of the prompt, piece by piece, to the consumer: here no piece at all. */
    public void complete(LanguageCompletion languageCompletion, String prompt, Consumer<String> completionConsumer) {
    }
}
