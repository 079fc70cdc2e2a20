package com.telbetix.rpgparser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ProfilingParser}.
 */
public interface ProfilingParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link ProfilingParser#profilingLine}.
	 * @param ctx the parse tree
	 */
	void enterProfilingLine(ProfilingParser.ProfilingLineContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProfilingParser#profilingLine}.
	 * @param ctx the parse tree
	 */
	void exitProfilingLine(ProfilingParser.ProfilingLineContext ctx);

	/**
	 * Enter a parse tree produced by {@link ProfilingParser#attributeCapture}.
	 * @param ctx the parse tree
	 */
	void enterAttributeCapture(ProfilingParser.AttributeCaptureContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProfilingParser#attributeCapture}.
	 * @param ctx the parse tree
	 */
	void exitAttributeCapture(ProfilingParser.AttributeCaptureContext ctx);

	/**
	 * Enter a parse tree produced by {@link ProfilingParser#captureScope}.
	 * @param ctx the parse tree
	 */
	void enterCaptureScope(ProfilingParser.CaptureScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProfilingParser#captureScope}.
	 * @param ctx the parse tree
	 */
	void exitCaptureScope(ProfilingParser.CaptureScopeContext ctx);

	/**
	 * Enter a parse tree produced by {@link ProfilingParser#profilingSpanStartAnnotation}.
	 * @param ctx the parse tree
	 */
	void enterProfilingSpanStartAnnotation(ProfilingParser.ProfilingSpanStartAnnotationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProfilingParser#profilingSpanStartAnnotation}.
	 * @param ctx the parse tree
	 */
	void exitProfilingSpanStartAnnotation(ProfilingParser.ProfilingSpanStartAnnotationContext ctx);

	/**
	 * Enter a parse tree produced by {@link ProfilingParser#profilingSpanEndAnnotation}.
	 * @param ctx the parse tree
	 */
	void enterProfilingSpanEndAnnotation(ProfilingParser.ProfilingSpanEndAnnotationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProfilingParser#profilingSpanEndAnnotation}.
	 * @param ctx the parse tree
	 */
	void exitProfilingSpanEndAnnotation(ProfilingParser.ProfilingSpanEndAnnotationContext ctx);
}
