/*
 * Generic contract turning a formula string into a result of type T.
 */
package com.telbetix.kokos.sdk.variable;

public interface Resolver<T> {
    T resolve(String formula);
}
