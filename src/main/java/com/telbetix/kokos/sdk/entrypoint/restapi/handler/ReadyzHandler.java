package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

/**
 * GET /readyz: answers 200 {"status":"UP"} while the server runs, as LivezHandler does.
 */
public class ReadyzHandler extends LivezHandler {
}
