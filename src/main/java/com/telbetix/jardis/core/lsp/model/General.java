/*
 * Groups three client capability objects, for stale request support, regular expressions and
 * markdown, each null until its setter runs.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * The fields are independent; the class neither builds defaults nor checks that any field is set,
 * so each getter can return null.
 */
public class General {
  private StaleRequestSupport staleRequestSupport;
  private RegularExpressionsClientCapabilities regularExpressions;
  private MarkdownClientCapabilities markdown;

  public General() { }

  public StaleRequestSupport getStaleRequestSupport() {
    return staleRequestSupport;
  }

  public void setStaleRequestSupport(StaleRequestSupport staleRequestSupport) {
    this.staleRequestSupport = staleRequestSupport;
  }

  public RegularExpressionsClientCapabilities getRegularExpressions() {
    return regularExpressions;
  }

  public void setRegularExpressions(RegularExpressionsClientCapabilities regularExpressions) {
    this.regularExpressions = regularExpressions;
  }

  public MarkdownClientCapabilities getMarkdown() {
    return markdown;
  }

  public void setMarkdown(MarkdownClientCapabilities markdown) {
    this.markdown = markdown;
  }
}
