package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosFallbackService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

/**
 * A fallback service the part 004 test calls through a started micro executor: every function comes
 * here; FAIL throws, the others answer an INFO message naming the function.
 */
public class SDK_TEST_FALLBACK extends KokosFallbackService {

    /**
     * Every function of the service arrives here. FAIL throws with object 1's code in the message;
     * every other function gets one INFO message, "ran <function>".
     */
    @Override
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        // The match is case-sensitive, and a null function takes the INFO path.
        if ("FAIL".equals(fun.getFunction())) {
            throw new IllegalStateException("no " + fun.getObj1().getK());
        }
        writeMessage(TelbetixMessageBuilder.builder().message("ran " + fun.getFunction())
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }
}
