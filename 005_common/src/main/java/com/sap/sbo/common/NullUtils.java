/*
 * Lets callers loop over a possibly null Iterable by substituting an empty list.
 */
package com.sap.sbo.common;

import java.util.Collections;

public class NullUtils {
    public static <T> Iterable<T> safe(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
      }
}
