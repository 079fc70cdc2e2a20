/**
 * Marks this package's parameters, return values and fields non-null by default.
 */
@NonNullApi
@NonNullFields
package io.micrometer.java21.instrument.binder.jdk;

import io.micrometer.common.lang.NonNullApi;
import io.micrometer.common.lang.NonNullFields;
