/**
 * Marks this package's parameters and return values non-null by default. Fields are not covered.
 */
@NonNullApi
package io.micrometer.jetty12.client;

import io.micrometer.common.lang.NonNullApi;
