/*
 * Named templates for Fun strings, in the same F(...) n(...) P(...) INPUT(...) layout that
 * Fun.toString writes, holding Java format placeholders for the caller to fill; getFun returns the
 * raw template. The number of values differs between templates, e.g. one for READ_ENTITY and seven
 * for SEND_MAIL, so the arguments must match the chosen constant's placeholders in count and
 * order.
 */
package com.telbetix.kokos.sdk.fun;

public enum FunCatalogue {

    /**
     * 1(%s) takes a whole t;p;k triple such as getCanonicalForm returns, whereas templates with
     * 1(OG;;%s) fix the type, leave the parameter empty and take only the code.
     */
    READ_ENTITY("F(EXB;B£SER_63;RIS.OAV) 1(%s)"),
    READ_ENTITY_LIST_FUN("F(EXB;*LIS;) 1(OG;;%s) INPUT(FILTER(%s))"),
    DECODE_ENTITY_CLASS_FUN("F(EXB;B£SER_DE;DEC.OGG) 1(OG;;%s)"),
    DECODE_ENTITY_FUN("F(EXB;B£SER_DE;DEC.OGG) 1(%s;%s;%s)"),
    /**
     * Create and update share the same function and differ only in their P value; delete also uses
     * it but has no INPUT section.
     */
    CREATE_NEW_ENTITY_FUN("F(EXB;LOA40_SI;IMP.DAT) 1(%s;%s;%s) P(AziExe(01)) INPUT(DetExe(1) InzDat(%s))"),
    UPDATE_ENTITY_FUN("F(EXB;LOA40_SI;IMP.DAT) 1(%s;%s;%s) P(AziExe(02)) INPUT(DetExe(1) InzDat(%s))"),
    DELETE_ENTITY_FUN("F(EXB;LOA40_SI;IMP.DAT) 1(%s;%s;%s) P(AziExe(04))"),
    FORMULA_RESOLVER_FUN("F(EXB;D5_277_02;FRM.SOL) 1(OG;;%s) P(%s) INPUT(%s)"),
    K21_OBSERVER_PGM_FUN("F(FBK;%s;) INPUT(ENTRY(OBJ_CLASS(%s) OBJ_CODE(%s) USER(%s) DATA(%s) TIMESTAMP(%s)))"),
    K11_FUN("F(EXB;JA_00_52;SND.PAY) 1(SE;SUB.A38;%s) INPUT(MSGOUT(%s) PAYLOAD(%s))"),
    SERVICE_AUTHORIZATION_FUN("F(FBK;%s;AUTH) INPUT(USER(%s) SERVICE(%s) FUN(%s))"),
    ENTITY_AUTHORIZATION_FUN("F(FBK;%s;AUTH) INPUT(USER(%s) ENTITY(%s))"),
    APIKEY_CREATION_FUN("F(TRE;WE_110_03;CRT.API)"),
    GRAPHQL_QUERY_EXECUTION_FUN("F(*;WSREST_04;EXE.QRY) INPUT(%s)"),
    GRAPHQL_SCHEMA_CREATION_FUN("F(FBK;WSREST_04;CRT.SCH)"),
    ASSET_PATH_FUN("F(TRE;JASER_12W;GET.PATH) 1(%s)"),
    ASSET_PATH_LIST_FUN("F(TRE;JASER_12;IMG.LIS) 1(%s)"),
    FILE_GET_PATH_FUN("F(TRE;JA_00_55;GET) 1(%s)"),
    FILE_GET_CONTENT_FUN("F(EXB;JA_00_05;GET.B64) 1(%s)"),
    LOG_BASE64_FUN("F(FBK;B£LOGG_01;PRT) INPUT(MESSAGE(%s) LVL(%s))"),
    AUDIT_BASE64_FUN("F(FBK;B£_185_01;WRI.AUD) INPUT(EVENT(%s))"),
    EXECUTE_PROGRAM_FUN("F(EXB;MU_147_01;) 1(OJ;PGM;%s) INPUT(ENTRY(%s))"),
    EXECUTE_PROGRAM_AFTER_DELAY_FUN("F(FBK;B£WSYS_04;ONE.SHT) INPUT(FUN(%s) DLY(%s))"),
    SEND_MAIL("F(FBK;B£SER_85;SND.MAIL) INPUT(TO(%s) TO_FILE(%s) FROM(%s) SUBJECT(%s) BODY(%s) BODY_FILE(%s) ATTACHMENTS(%s))"),
    LIST_GPE_SCHEDULED_JOBS("F(EXB;B£WSYS_04;LST.GPE)"),
    /**
     * The delay is %d here, so when formatted with String.format it must be an integral number,
     * whereas EXECUTE_PROGRAM_AFTER_DELAY_FUN takes the same slot as %s.
     */
    SCHEDULE_ONE_SHOT("F(FBK;B£WSYS_04;ONE.SHT) INPUT(FUN(%s) DLY(%d))"),
    SET_CRON("F(FBK;B£WSYS_04;SET.CRN) INPUT(NAME(%s) CRON(%s) ENV(%s) FUN(%s) MIS(%s))"),
    DELETE_CRON("F(FBK;B£WSYS_04;DEL.CRN) INPUT(NAME(%s) ENV(%s))"),
    /**
     * Fills object slots 1, 2 and 4 and leaves slot 3 unset.
     */
    GET_SCHEDA("F(EXD;*SCO;) 1(%s) 2(MB;SCP_SCH;%s) 4(;;%s) P(%s) INPUT(%s)"),
    /**
     * Like FORMULA_RESOLVER_FUN over all the entity's instances, or those listed in INPUT; the
     * formula tool drops " INPUT()" when it lists none.
     */
    FORMULA_RESOLVER_FULL_FUN("F(EXB;D5_277_02;FRM.SOL.ALL) 1(OG;;%s) P(%s) INPUT(%s)"),
    FORMULA_RESOLVER_FULL_BATCH_FUN("F(EXB;D5_277_02;FRM.SOL.BAT) 1(OG;;%s) P(%s) INPUT(%s)"),
    /**
     * Three placeholders: the component (EXB or TRE), the SCP_SET script and its section.
     */
    GET_PROTOTYPE("F(%s;*SET;GET.PRT) 2(MB;SCP_SET;%s) 4(;;%s)");

    private String fun;

    FunCatalogue(String fun) {
        this.fun = fun;
    }

    public String getFun() {
        return fun;
    }
}
