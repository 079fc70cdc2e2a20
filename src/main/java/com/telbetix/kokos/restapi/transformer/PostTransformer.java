/*
 * Contract for reshaping a raw response string, with per-action variables in vars.
 */
package com.telbetix.kokos.restapi.transformer;

import java.util.Map;

public interface PostTransformer {

  String post(String rawResponse, Map<String, String> vars);
}
