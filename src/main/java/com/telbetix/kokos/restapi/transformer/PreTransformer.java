/*
 * Contract for deriving a string from the request body and per-action variables.
 */
package com.telbetix.kokos.restapi.transformer;

public interface PreTransformer {
  String pre(PreTransformerContext context);
}
