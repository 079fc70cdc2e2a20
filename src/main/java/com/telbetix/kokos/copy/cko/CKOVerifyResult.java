/*
 * Holds a lookup outcome: whether it was found, the library, the member and the finder used.
 */
package com.telbetix.kokos.copy.cko;

import com.telbetix.kokos.util.LibraryFinder;

public record CKOVerifyResult(boolean found, String library, String member, LibraryFinder finder) {
    static CKOVerifyResult notFound() {
        return notFound(null);
    }
    static CKOVerifyResult notFound(LibraryFinder finder) {
        return new CKOVerifyResult(false, "", "", finder);
    }
}
