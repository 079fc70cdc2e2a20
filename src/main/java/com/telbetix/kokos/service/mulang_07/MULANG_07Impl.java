/*
 * Implements the service by delegation: copyCall forwards to CopyCaller.call unchanged, and both
 * lookups reuse DocsDopedCopyFinder's cached scan. isCopyDoped is true exactly when a copy of that
 * name was found, and listDopedCopies returns the cache list itself.
 */
package com.telbetix.kokos.service.mulang_07;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Map;

public class MULANG_07Impl implements MULANG_07 {

    @Override
    public Map<String, String> copyCall(String copyName, Fun fun, Map<String, String> paramsIn, ExecutionContext context) throws Exception {
        return CopyCaller.call(copyName, fun, paramsIn, context);
    }

    @Override
    public boolean isCopyDoped(String copyName) {
        return DocsDopedCopyFinder.findByCopyName(copyName).isPresent();
    }

    @Override
    public List<Copy> listDopedCopies() {
        return DocsDopedCopyFinder.findAll();
    }
}
