/*
 * Sends mail by filling the send-mail template from FunCatalogue with recipients, sender, subject,
 * body and attachments. It then strips the clauses that do not apply and runs the resulting Fun
 * through the ExecutionContext, which returns a TelbetixFeedback.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.List;

/**
 * Implements the Mail tool.
 */
@SdkTool(
        name = "Mail",
        description = "Mail tool allows email sending in Kokos."
)
public class MailDataToolManager extends DataToolManager {

    /**
     * Executes the Fun built by FunFactory.send.
     */
    private final ExecutionContext context;

    public MailDataToolManager(ExecutionContext context) {
        this.context = context;
    }

    protected static class FunFactory {

        protected static Fun send(List<String> to, String toFile, String from,
                                  String subject, String body, String bodyFile, String attachments) {
            // A null list is treated as empty, which makes tos an empty string; [a, b] gives a;b.
            String tos = String.join(";", to == null ? List.of() : to);
            // All seven values are formatted in template order, and any null among them is written
            // as the text null.
            String fun = String.format(FunCatalogue.SEND_MAIL.getFun(), tos, toFile, from, subject, body, bodyFile, attachments);
            // body takes precedence over bodyFile. When body is set, the BODY_FILE clause is
            // removed; otherwise the BODY clause, written as BODY(null), is removed. These
            // patterns match only where the template puts a space on each side of the clause.
            if(body != null)
                fun = fun.replace(String.format(" BODY_FILE(%s) ", bodyFile), " ");
            else
                fun = fun.replace(String.format(" BODY(%s) ", body), " ");
            // A non-empty to list takes precedence, so the TO_FILE clause is removed. Otherwise
            // "TO() " is removed and the TO_FILE clause stays.
            if(to != null && !to.isEmpty()) {
                fun = fun.replace(String.format(" TO_FILE(%s) ", toFile), " ");
            } else
                fun = fun.replace(String.format("TO(%s) ", tos), "");
            return Fun.fromString(fun);
        }
    }


    @SdkToolMethod(
            description = "Send a mail with the specified fields.",
            params = {
                    @SdkToolMethod.Param(name = "to", description = "A list of addresses to which email will be sent.",
                            type = "java.util.List<String>"),
                    @SdkToolMethod.Param(name = "toFile", description = "The path of the file containing a list of addresses to which" +
                            " email will be sent. The content of the file must be a list of addresses separated by ';'. This parameter" +
                            " will be considered if 'to' is empty or null."),
                    @SdkToolMethod.Param(name = "from", description = "The 'sent from' address that will be shown for the sender."),
                    @SdkToolMethod.Param(name = "body", description = "The body of the email."),
                    @SdkToolMethod.Param(name = "bodyFile", description = "The path of a file containing the body of the email. This parameter" +
                            " will be considered if 'body' is null."),
                    @SdkToolMethod.Param(name = "attachments", description = "A list of the desired attachments paths for the email separated by ';'.",
                            type = "java.util.List<String>")
            }
    )
    public TelbetixFeedback send(List<String> to, String toFile, String from, String subject, String body, String bodyFile, String attachments) throws Exception {
        Fun fun = FunFactory.send(to, toFile, from, subject, body, bodyFile, attachments);
        return this.context.executeFun(fun, TelbetixFeedback.class);
    }
}
