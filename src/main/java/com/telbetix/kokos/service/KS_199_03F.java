package com.telbetix.kokos.service;

import com.telbetix.kokos.me.fileservice.builder.Base64ContentTelbetixTableBuilder;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.j7.J7CodeUtils;
import com.telbetix.kokos.service.j7.J7OperationsServiceFactory;
import com.telbetix.kokos.ufr.model.J7Object;

import java.util.Base64;
import java.util.Map;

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
        // obj1 is always the file written to. obj2, when present, is only read.
        J7Object target = j7Object(fun.getObj1());
        Map<String, String> params = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        if (fun.getObj2().getK().isEmpty()) {
            // No obj2: the content comes in INPUT as FILECONTENT(<Base64>), as JA_00_05 PUT.B64 takes it; P's
            // FORMAT(<file type>) names its type, turned into obj1's by the rule of the two types.
            J7OperationsServiceFactory.get().uploadWithAutoTransform(context, target, Base64.getDecoder().decode(
                    RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "FILECONTENT")), params);
            written("FILECONTENT has been written to " + target.getJ9Code() + ".");
            return;
        }
        J7Object source = j7Object(fun.getObj2());
        // The returned bytes are used only for their length in the message.
        byte[] content = J7OperationsServiceFactory.get().transform(context, source, target, params);
        written(source.getJ9Code() + " has been written to " + target.getJ9Code() + " (" + content.length + " bytes).");
    }

    /**
     * Both PUT branches report through this INFO message in TN mode.
     */
    private void written(String message) throws Exception {
        writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .message(message)
                .build());
    }

    /** GET: obj1's file in Base64, answered as JA_00_05 GET.B64 answers (one row: NAME, CONTENT). */
    @ServiceMethod("GET")
    public void get(Fun fun, ExecutionContext context) throws Exception {
        // P's NAME(value) pairs go to the download, as they go to the transform in PUT.
        J7Object file = j7Object(fun.getObj1());
        byte[] content = J7OperationsServiceFactory.get().downloadWithAutoTransform(context, file,
                RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
        // The columns go out before the single row, and the row's cell names NAME and CONTENT must
        // match them.
        writeDataColumns(Base64ContentTelbetixTableBuilder.buildColumns(false));
        writeDataRow(TelbetixDataRowBuilder.builder().cell("NAME", TelbetixDataCellBuilder.builder().value(file.getName()).build())
                .cell("CONTENT", TelbetixDataCellBuilder.builder().value(Base64.getEncoder().encodeToString(content)).build()).build());
    }

    /**
     * The fun object's T, P and K map in that order onto the J7 code's parts.
     */
    private static J7Object j7Object(FunObject obj) {
        return J7CodeUtils.fromFunObj(obj.getT(), obj.getP(), obj.getK());
    }
}
