/*
 * Implements TXX by delegating to BigDecimal add and subtract, so results stay exact; null
 * operands throw.
 */
package com.telbetix.kokos.copy.txx;

import java.math.BigDecimal;

/**
 * Course of action implementation.
 */
public class TXXImpl implements TXX {

	@Override
	public BigDecimal add(BigDecimal a, BigDecimal b) {
		return a.add(b);
	}

	@Override
	public BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return a.subtract(b);
	}

}
