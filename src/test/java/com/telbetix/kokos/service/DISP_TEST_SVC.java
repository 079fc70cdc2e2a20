package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

/**
 * The custom login service of the dispatcher tests, run on the micro executor: *LOGIN_OAUTH2
 * answers the user of the e-mail in object 1 (its name, upper-cased) as the node USER; *LOGIN answers
 * the user of object 1 so, when the password in object 2 is "secret", and an error otherwise.
 */
public class DISP_TEST_SVC extends KokosService {

    @ServiceMethod("*LOGIN")
    public void login(Fun fun, ExecutionContext context) throws Exception {
        if (!"secret".equals(fun.getObj2().getK())) {
            writeMessage(TelbetixMessageBuilder.builder().message("wrong password").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).build());
        }
        node("USER", fun.getObj1().getK().toUpperCase());
    }

    @ServiceMethod("*LOGIN_OAUTH2")
    public void loginOAuth2(Fun fun, ExecutionContext context) throws Exception {
        node("USER", fun.getObj1().getK().split("@")[0].toUpperCase());
    }

    void node(String key, String value) throws Exception {
        TelbetixDataNode node = new TelbetixDataNode();
        node.setObj(new TelbetixDataObj("", "", key));
        node.setValue(value);
        writeDataNode(node, false);
    }
}
