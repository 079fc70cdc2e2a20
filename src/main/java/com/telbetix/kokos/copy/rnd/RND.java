package com.telbetix.kokos.copy.rnd;

/**
 * Random number generator.
 *
 * <ul>
 *   <li>{@code func} must be non-blank, otherwise the call is rejected.</li>
 *   <li>{@code method} selects the generation method: {@code "MT2"} uses MT2,
 *       anything else routes to MT1.</li>
 *   <li>{@code bottom} / {@code top} are the bounds; they are swapped when
 *       given in reverse order.</li>
 *   <li>The remaining numeric parameters are not used.</li>
 * </ul>
 */
public interface RND {

    /**
     * Generate a random number within the specified range.
     *
     * @param func     must be non-null and non-blank.
     * @param method   {@code "MT2"} selects MT2; any other value routes to MT1.
     * @param bottom   lower bound.
     * @param top      upper bound.
     * @param fldname  unused.
     * @param n04_04   unused.
     * @param n04_0202 unused.
     * @return a random value derived from the bounds.
     * @throws IllegalArgumentException if {@code func} is null or blank.
     */
    long generateRandomNumber(String func, String method, long bottom, long top,
                              long fldname, long n04_04, long n04_0202);
}
