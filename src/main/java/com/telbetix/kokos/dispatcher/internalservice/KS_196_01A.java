package com.telbetix.kokos.dispatcher.internalservice;

import com.telbetix.kokos.auth.TelbetixAuthManager;
import com.telbetix.kokos.auth.exception.EncryptionException;
import com.telbetix.kokos.auth.exception.KokosAuthenticationException;
import com.telbetix.kokos.auth.model.Credentials;
import com.telbetix.kokos.auth.model.ExternalAuthInfo;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal user-administration service: input panels, user listing and detail, user creation,
 * password change and external Identity Provider association, all delegated to TelbetixAuthManager.
 */
public class KS_196_01A extends KokosService {
  private static final Logger LOGGER = LoggerFactory.getLogger(KS_196_01A.class.getName());
  /**
   * Root under which every user gets a workspace folder named after the lower-cased username;
   * createUser refuses any path that escapes it.
   */
  private static final Path USER_WORKSPACE_BASE_PATH =
      Paths.get(System.getProperty("user.home"), "users-workspace");

  /**
   * Handles the "INS.INP" service method. Writes the input panel used to insert a new user.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "INS.INP")
  public void insertInputPanel(Fun fun, ExecutionContext context) throws Exception {
    // Column names must match the cell keys of the row below; the row is keyed by name, so
    // renaming one side leaves the cell unmatched.
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("USR").title("User").visible(true).build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("PSW").title("Password").visible(true).build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("CON_PSW")
            .title("Confirm password")
            .visible(true)
            .build());
    // One empty editable row forms the form; the three values come back to CRT.USR as obj1, obj2
    // and obj3 in this column order.
    writeDataRow(
        TelbetixDataRowBuilder.builder()
            .cell("USR", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .cell("PSW", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .cell("CON_PSW", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .build());
  }

  /**
   * Handles the "CHG.INP" service method. Writes the input panel used to change the password.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "CHG.INP")
  public void changePasswordInputPanel(Fun fun, ExecutionContext context) throws Exception {
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("OLD_PSW").title("Password").visible(true).build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("PSW")
            .title("New password")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("CON_PSW")
            .title("Confirm new password")
            .visible(true)
            .build());
    // Cell order OLD_PSW, PSW, CON_PSW mirrors CHG.PSW, which reads old password, new password and
    // confirmation from obj1, obj2 and obj3.
    writeDataRow(
        TelbetixDataRowBuilder.builder()
            .cell("OLD_PSW", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .cell("PSW", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .cell("CON_PSW", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .build());
  }

  /**
   * Handles the "IDP.INP" service method. Writes the input panel used to associate a user id of an
   * external Identity Provider.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "IDP.INP")
  public void identityProviderAssociationInputPanel(Fun fun, ExecutionContext context)
      throws Exception {
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("USER_ID").title("User id").visible(true).build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("IDP")
            .title("Identity Provider")
            .visible(true)
            .build());
    // USER_ID and IDP come back to EXT.AUT as obj1 and obj2 in this column order.
    writeDataRow(
        TelbetixDataRowBuilder.builder()
            .cell("USER_ID", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .cell("IDP", TelbetixDataCellBuilder.builder().objK("").editable(true).build())
            .build());
  }

  /**
   * Handles the "USR.LST" service method. Retrieves a summarized list of all users.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "USR.LST")
  public void telbetixUserList(Fun fun, ExecutionContext context) throws Exception {
    writeDataColumn(TelbetixDataColumnBuilder.builder().name("USERNAME").title("Username").build());
    writeDataColumn(TelbetixDataColumnBuilder.builder().name("STATUS").title("Status").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("FAIL_ATT").title("Failed authentications").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("LAST_AUTH").title("Last authentication").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("EXP_PSW").title("Expiration password date").build());

    // Every stored user is listed, one row each; an empty list yields the header columns with no
    // rows.
    List<Credentials> users = new TelbetixAuthManager().getAllUsers();
    for (Credentials user : users) {
      writeDataRow(
          TelbetixDataRowBuilder.builder()
              .cell("USERNAME", TelbetixDataCellBuilder.builder().objK(user.getUser()).build())
              .cell(
                  "STATUS", TelbetixDataCellBuilder.builder().objK(user.getAuthInfo().getStatus()).build())
              .cell(
                  "FAIL_ATT",
                  TelbetixDataCellBuilder.builder()
                      .objK("" + user.getAuthInfo().getFailedAttempts())
                      .build())
              .cell(
                  "LAST_AUTH",
                  TelbetixDataCellBuilder.builder()
                      .objK("" + user.getAuthInfo().getLastAuthenticationDate())
                      .build())
              .cell(
                  "EXP_PSW",
                  TelbetixDataCellBuilder.builder()
                      .objK("" + user.getAuthInfo().getPasswordExpirationDate())
                      .build())
              .build());
    }
  }

  /**
   * Handles the "USR.INF" service method. Retrieves detailed information for the current user.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "USR.INF")
  public void userInformation(Fun fun, ExecutionContext context) throws Exception {
    TelbetixAuthManager manager = new TelbetixAuthManager();
    // Detail is always for the caller's own account, taken from the execution context, never from
    // a request parameter.
    Credentials user = manager.getAuthenticationUserInfo(context.getUser().getUsername());
    
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("USERNAME").title("Username").build());
    writeDataColumn(TelbetixDataColumnBuilder.builder().name("STATUS").title("Status").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("FAIL_ATT").title("Failed authentications").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("LAST_AUTH").title("Last authentication").build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder().name("EXP_PSW").title("Expiration password date").build());
    
    // Same five cells as USR.LST, so both tables render with identical columns.
    writeDataRow(
        TelbetixDataRowBuilder.builder()
            .cell("USERNAME", TelbetixDataCellBuilder.builder().objK(user.getUser()).build())
            .cell(
                "STATUS", TelbetixDataCellBuilder.builder().objK(user.getAuthInfo().getStatus()).build())
            .cell(
                "FAIL_ATT",
                TelbetixDataCellBuilder.builder()
                    .objK("" + user.getAuthInfo().getFailedAttempts())
                    .build())
            .cell(
                "LAST_AUTH",
                TelbetixDataCellBuilder.builder()
                    .objK("" + user.getAuthInfo().getLastAuthenticationDate())
                    .build())
            .cell(
                "EXP_PSW",
                TelbetixDataCellBuilder.builder()
                    .objK("" + user.getAuthInfo().getPasswordExpirationDate())
                    .build())
            .build());
    
  }

  /**
   * Handles the "CRT.USR" service method. Creates a new user and their workspace directory.
   *
   * @param fun The Fun object containing user and password information.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during user or directory creation.
   */
  @ServiceMethod(value = "CRT.USR")
  public void createUser(Fun fun, ExecutionContext context) throws Exception {
    final String username = fun.getObj1().getK();
    final String password = fun.getObj2().getK();
    final String confirmedPassword = fun.getObj3().getK();
    final TelbetixAuthManager manager = new TelbetixAuthManager();

    // The match check runs before any path or account work, so a mismatch creates nothing.
    if (password.equals(confirmedPassword)) {
      final Path basePath = USER_WORKSPACE_BASE_PATH.normalize();
      // Lower-casing makes "Bob" and "bob" share one workspace folder; normalize collapses "." and
      // ".." segments before the containment test.
      final Path userPath = basePath.resolve(username.toLowerCase()).normalize();
      // Rejects names that resolve outside the base (e.g. "../x") or to the base itself (e.g. ""
      // or "."), so each user's folder is a real child of the base.
      if (!userPath.startsWith(basePath) || userPath.equals(basePath)) {
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("Invalid username")
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .build());
        return;
      }
      try {
        // The account is created first; if directory creation then throws IOException it is not
        // caught here, and the account remains without a workspace.
        manager.createUser(username, password);
        // Creates the user's workspace directories after the user is created.
        Path workspacePath = userPath.resolve("libs");
        // createDirectories also creates missing parents and does nothing when the folder exists,
        // so reusing a name's folder is not an error.
        Files.createDirectories(workspacePath);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("User " + fun.getObj1().getK() + " created")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
      } catch (EncryptionException | KokosAuthenticationException e) {
        // Only auth and encryption failures become user messages; any other exception propagates
        // to the caller.
        LOGGER.error("Unable to create user {}", username, e);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message(e.getMessage())
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .build());
      }
    } else {
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message("Passwords don't match")
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
              .build());
    }
  }

  /**
   * Handles the "CHG.PSW" service method. Allows a user to change their own password.
   *
   * @param fun The Fun object containing password fields.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during password change.
   */
  @ServiceMethod(value = "CHG.PSW")
  public void changePassword(Fun fun, ExecutionContext context) throws Exception {
    final String oldPassword = fun.getObj1().getK();
    final String password = fun.getObj2().getK();
    final String confirmedPassword = fun.getObj3().getK();
    final TelbetixAuthManager manager = new TelbetixAuthManager();
    try {
      // Old-password check and the new/confirm comparison are left to the manager, which reports
      // failures through KokosAuthenticationException.
      manager.changePassword(context.getUser().getUsername(), oldPassword, password, confirmedPassword);
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message("Successfully changed password")
              .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
              .build());
    } catch (KokosAuthenticationException e) {
      LOGGER.error("Change password failed", e);
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message(e.getMessage())
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
              .build());
    }
  }

  /**
   * Handles the "EXT.AUT" service method. Allows a user to authenticate through an external
   * Identity Provider.
   *
   * @param fun The Fun object containing the Identity Provider and user ID.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during the authentication process.
   */
  @ServiceMethod(value = "EXT.AUT")
  public void allowExternalAuth(Fun fun, ExecutionContext context) throws Exception {
    // valueOf throws IllegalArgumentException for a name that is not an enum constant, and it
    // escapes this method uncaught.
    ExternalAuthInfo.IdentityProviders id =
        ExternalAuthInfo.IdentityProviders.valueOf(fun.getObj2().getK());
    String userId = fun.getObj1().getK();
    // A blank or missing user id is rejected before any manager call.
    if (userId != null && !userId.isBlank()) {
      TelbetixAuthManager manager = new TelbetixAuthManager();
      try {
        manager.allowExternalAuth(context.getUser().getUsername(), userId, id);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message(
                    "User "
                        + context.getUser().getUsername()
                        + " is allowed to authenticate with as400 with userId = "
                        + userId)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
      } catch (KokosAuthenticationException e) {
        LOGGER.error("Unable to allow user to external authentication", e);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message(e.getMessage())
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .build());
      }
    } else {
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message("Username located into Fun object 1 not found")
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
              .build());
    }
  }

  /**
   * Handles the "IDP.LST" service method. Writes a list of available Identity Provider types.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an error occurs during request processing.
   */
  @ServiceMethod(value = "IDP.LST")
  public void identityProvidersList(Fun fun, ExecutionContext context) throws Exception {
    // One tree node per enum constant, in declaration order; the constant name is the node key
    // used by EXT.AUT's valueOf.
    for (ExternalAuthInfo.IdentityProviders id : ExternalAuthInfo.IdentityProviders.values()) {
      writeDataNode(
          TelbetixDataNodeBuilder.builder().obj("", "", id.name()).value(id.getDescription(id)).build(),
          false);
    }
  }
}
