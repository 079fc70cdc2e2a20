/*
 * Declares two-operand BigDecimal addition and subtraction.
 */
package com.telbetix.kokos.copy.txx;

import java.math.BigDecimal;

/**
 * Course of action definition.
 */
public interface TXX {
	BigDecimal add(BigDecimal a, BigDecimal b);
	BigDecimal subtract(BigDecimal a, BigDecimal b);
}
