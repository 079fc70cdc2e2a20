package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.j7.J7CodeUtils;
import com.telbetix.kokos.service.j7.J7OperationsServiceFactory;
import com.telbetix.kokos.ufr.model.J7Object;

/**
 * The files of the J9 repositories, as J9 ("J9;&lt;repository type&gt;;&lt;J9 code&gt;") or J7 objects
 * ("J7;&lt;file type&gt;;&lt;J9 code&gt;"), the J9 code being "&lt;repository code&gt;/&lt;path&gt;".
 */
public class KS_199_03F extends KokosService {

    /**
     * PUT: writes obj1 with the content of obj2, turned from obj2's file type into obj1's by the J7 rule that fits
     * (a plain copy when none does). P holds the rule's parameters, NAME(value) pairs.
     */
    @ServiceMethod("PUT")
    public void put(Fun fun, ExecutionContext context) throws Exception {
        J7Object target = j7Object(fun.getObj1());
        J7Object source = j7Object(fun.getObj2());
        byte[] content = J7OperationsServiceFactory.get().transform(context, source, target,
                RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
        writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .message(source.getJ9Code() + " has been written to " + target.getJ9Code() + " (" + content.length + " bytes).")
                .build());
    }

    private static J7Object j7Object(FunObject obj) {
        return J7CodeUtils.fromFunObj(obj.getT(), obj.getP(), obj.getK());
    }
}
