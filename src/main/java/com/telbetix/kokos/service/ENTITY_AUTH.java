/*
 * Answers the AUTH FUN by deciding whether the current user may open the entity named in the FUN
 * input, and reports the outcome as text. ADMIN and VMADMIN pass at once. Other users are checked
 * in three steps against the strike_db2_web datasource: user to profile, entity to groups, then
 * profile and group pairs. Every outcome, refusals and errors included, is written with INFO
 * gravity and PM mode, so only the text tells an OK apart from a refusal.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.utils.QueryUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENTITY_AUTH extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ENTITY_AUTH.class);
    private static final String DATASOURCE_STRIKE_DB2_WEB = "strike_db2_web";

    @ServiceMethod("AUTH")
    public void authorize(Fun fun, ExecutionContext context) throws Exception {
        // The input is parsed into key/value pairs and only ENTITY is used; if that key is absent,
        // entity is null.
        Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        String entity = inputList.get("ENTITY");
        // Trimmed and upper-cased so that, for example, " admin " matches the ADMIN check and the
        // UTENTE lookup uses the upper-case form.
        String username = context.getUser().getUsername().trim().toUpperCase();
        LOGGER.info("Autorizzazione utente: " + username + " e entity: " + entity);

        // Utenti ADMIN e VMADMIN sempre autorizzati
        if (username.equals("ADMIN") || username.equals("VMADMIN")) {
            LOGGER.info("Utente" + username + " autorizzato a entity " + entity);
            writeMessage("OK");
            return;
        }

        // Autorizzazione su DB
        try(Connection connection = QueryUtils.getConnection(context, DATASOURCE_STRIKE_DB2_WEB)) {

            String query1 = "SELECT PROFILO FROM XVM.FFUT WHERE UTENTE = ? ";
            PreparedStatement stmt1 = connection.prepareStatement(query1);
            stmt1.setString(1, username);
            ResultSet res1 = stmt1.executeQuery();

            // Only the user's first profile row is used; no row means the user is refused with a
            // message of its own.
            if(res1 != null && res1.next()) {

                String profilo = res1.getString("PROFILO").trim();

                String query2 = "SELECT GRUPPO FROM XVM.DATA_ENTITY_GROUP WHERE ENTITY = ? ";
                PreparedStatement stmt2 = connection.prepareStatement(query2);
                stmt2.setString(1, entity);
                ResultSet res2 = stmt2.executeQuery();
                // An entity with no group rows is open to everyone; otherwise the user needs a
                // profile linked to at least one of its groups.
                if(res2 != null && res2.next()) {
                    do {
                        String gruppo = res2.getString("GRUPPO").trim();

                        String query3 = "SELECT PROFILO, GRUPPO FROM XVM.DATA_PROFILE_GROUP WHERE PROFILO = ? AND GRUPPO = ? ";
                        PreparedStatement stmt3 = connection.prepareStatement(query3);
                        stmt3.setString(1, profilo);
                        stmt3.setString(2, gruppo);
                        ResultSet res3 = stmt3.executeQuery();

                        // The first group that matches the user's profile authorizes and returns.
                        // If none matches, the loop ends and control falls through to the refusal
                        // message at the end.
                        if(res3!= null && res3.next()) {
                            LOGGER.info("Utente " + username + ", profilo " + profilo + " autorizzato a entity " + entity);
                            writeMessage("OK");
                            return;
                        }
                    } while(res2.next());

                } else {
                    // Se la gestione ad accessi di gruppo non viene utilizzata per l'entity
                    // allora la scheda è visibile a tutti gli utenti
                    LOGGER.info("Nessun gruppo trovato per l'entity " + entity + ". Utente " + username + ", profilo " + profilo + " autorizzato a entity "  + entity );
                    writeMessage("OK");
                    return;
                }

            } else {
                String errMsg = "Nessun profilo trovato per l'utente " + username;
                LOGGER.error(errMsg);
                writeMessage(errMsg);
                return;
            }
        } catch (Exception e) {
            // Any failure lands here, including a null PROFILO or GRUPPO value. Execution then
            // continues to the refusal message, so both messages are written.
            LOGGER.error("Errore imprevisto autorizzazione scheda: " + e.getMessage());
            writeMessage("Errore imprevisto autorizzazione scheda: " + e.getMessage());
        }

        LOGGER.info("Utente " + username + " non autorizzato a entity " + entity);
        writeMessage("Utente " + username + " non autorizzato a entity " + entity);

    }

    /**
     * Wraps every reply of this service in a message with fixed INFO gravity and PM mode.
     */
    private void writeMessage(String msg) throws Exception {
        writeMessage(TelbetixMessageBuilder.builder()
                .message(msg)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.PM)
                .build());
    }


}
