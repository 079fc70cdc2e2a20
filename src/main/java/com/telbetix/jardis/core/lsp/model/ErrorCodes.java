/*
 * Collects integer error codes as public constants, each also returned by a static getter whose
 * name is the constant's name in lower case after the first letter. The constants form three
 * groups: five fixed codes from -32700 to -32600, a range bounded by -32099 and -32000, and a
 * second range bounded by -32899 and -32800.
 */
package com.telbetix.jardis.core.lsp.model;

public class ErrorCodes {
    public static final int ParseError = -32700;
    public static final int InvalidRequest = -32600;
    public static final int MethodNotFound = -32601;
    public static final int InvalidParams = -32602;
    public static final int InternalError = -32603;
    /**
     * This range runs from -32099 up to -32000, the start being the more negative;
     * serverErrorStart and serverErrorEnd repeat the same two bounds.
     */
    public static final int jsonrpcReservedErrorRangeStart = -32099;
    public static final int serverErrorStart = -32099;
    /**
     * Lies inside the -32099 to -32000 range, as does UnknownErrorCode at -32001.
     */
    public static final int ServerNotInitialized = -32002;
    public static final int UnknownErrorCode = -32001;
    public static final int jsonrpcReservedErrorRangeEnd = -32000;
    public static final int serverErrorEnd = -32000;
    /**
     * Bounds -32899 to -32800; ServerCancelled, ContentModified and RequestCancelled fall inside,
     * and RequestCancelled equals the end bound -32800.
     */
    public static final int lspReservedErrorRangeStart = -32899;
    public static final int ServerCancelled = -32802;
    public static final int ContentModified = -32801;
    public static final int RequestCancelled = -32800;
    public static final int lspReservedErrorRangeEnd = -32800;

    public static int getParseerror() {
        return ParseError;
    }

    public static int getInvalidrequest() {
        return InvalidRequest;
    }

    public static int getMethodnotfound() {
        return MethodNotFound;
    }

    public static int getInvalidparams() {
        return InvalidParams;
    }

    public static int getInternalerror() {
        return InternalError;
    }

    public static int getJsonrpcreservederrorrangestart() {
        return jsonrpcReservedErrorRangeStart;
    }

    public static int getServererrorstart() {
        return serverErrorStart;
    }

    public static int getServernotinitialized() {
        return ServerNotInitialized;
    }

    public static int getUnknownerrorcode() {
        return UnknownErrorCode;
    }

    public static int getJsonrpcreservederrorrangeend() {
        return jsonrpcReservedErrorRangeEnd;
    }

    public static int getServererrorend() {
        return serverErrorEnd;
    }

    public static int getLspreservederrorrangestart() {
        return lspReservedErrorRangeStart;
    }

    public static int getServercancelled() {
        return ServerCancelled;
    }

    public static int getContentmodified() {
        return ContentModified;
    }

    public static int getRequestcancelled() {
        return RequestCancelled;
    }

    public static int getLspreservederrorrangeend() {
        return lspReservedErrorRangeEnd;
    }
}
