package com.telbetix.rpgparser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link MuteParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class MuteParserBaseListener implements MuteParserListener {
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteLine(MuteParser.MuteLineContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteLine(MuteParser.MuteLineContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterIntNumber(MuteParser.IntNumberContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitIntNumber(MuteParser.IntNumberContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteComparisonAnnotation(MuteParser.MuteComparisonAnnotationContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteComparisonAnnotation(MuteParser.MuteComparisonAnnotationContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteTypeAnnotation(MuteParser.MuteTypeAnnotationContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteTypeAnnotation(MuteParser.MuteTypeAnnotationContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteTimeout(MuteParser.MuteTimeoutContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteTimeout(MuteParser.MuteTimeoutContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteFailAnnotation(MuteParser.MuteFailAnnotationContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteFailAnnotation(MuteParser.MuteFailAnnotationContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterMuteComparisonOperator(MuteParser.MuteComparisonOperatorContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitMuteComparisonOperator(MuteParser.MuteComparisonOperatorContext ctx) { }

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
