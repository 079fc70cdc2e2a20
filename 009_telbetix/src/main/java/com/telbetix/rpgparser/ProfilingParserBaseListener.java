package com.telbetix.rpgparser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link ProfilingParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class ProfilingParserBaseListener implements ProfilingParserListener {
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterProfilingLine(ProfilingParser.ProfilingLineContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitProfilingLine(ProfilingParser.ProfilingLineContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAttributeCapture(ProfilingParser.AttributeCaptureContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAttributeCapture(ProfilingParser.AttributeCaptureContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterCaptureScope(ProfilingParser.CaptureScopeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitCaptureScope(ProfilingParser.CaptureScopeContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterProfilingSpanStartAnnotation(ProfilingParser.ProfilingSpanStartAnnotationContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitProfilingSpanStartAnnotation(ProfilingParser.ProfilingSpanStartAnnotationContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterProfilingSpanEndAnnotation(ProfilingParser.ProfilingSpanEndAnnotationContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitProfilingSpanEndAnnotation(ProfilingParser.ProfilingSpanEndAnnotationContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void visitTerminal(TerminalNode node) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void visitErrorNode(ErrorNode node) { }
}
