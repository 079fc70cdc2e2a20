/**
 * Marks this package's parameters, return values and fields non-null by default.
 */
@NonNullApi
@NonNullFields
package io.micrometer.jetty12.server;

import io.micrometer.common.lang.NonNullApi;
import io.micrometer.common.lang.NonNullFields;
