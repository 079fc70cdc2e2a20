/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the platform service that answers F(HTM;XML;) INPUT(&lt;fun&gt;) with the print XML that the FUN in
 * INPUT gives (me-java-h53's GET.PDF asks it): the file &lt;object 1 code of that FUN&gt;.xml of the folder that the
 * system property kokos.printXml.dir names (default: the working folder), answered as raw data; empty when absent.
 */
public class XML extends KokosService {

    @ServiceMethod("")
    public void xml(Fun fun, ExecutionContext context) throws Exception {
        String name = Fun.fromString(fun.getINPUT()).getObj1().getK();
        Path file = Path.of(System.getProperty("kokos.printXml.dir", "."), name + ".xml");
        writeRawData(Files.exists(file) ? Files.readString(file) : "");
    }
}
