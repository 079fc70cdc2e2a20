package com.telbetix.kokos.copy.t01.operation;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.T01;
import com.telbetix.kokos.copy.t01.T01BaseOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;
import com.telbetix.kokos.copy.t01.NumeratorConfig;
import com.telbetix.kokos.repository.TabelRecord;

import java.util.Optional;

/**
 * Sets the progressive of the numerator back to zero.
 */
public class ResetOperation extends T01BaseOperation {

    public ResetOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix) throws Exception {
        Optional<TabelRecord> found = repository.findByKeyLocked(buildTtsett(type), tablePrefix);
        if (found.isEmpty()) {
            repository.rollbackAndUnlock();
            return errorResult(T01.ERR_NOT_FOUND);
        }
        NumeratorConfig config = deserializeTtlibe(found.get().getTtlibe());
        config.progressiveCounter = 0;
        found.get().setTtlibe(serializeTtlibe(config));
        repository.update(found.get());
        repository.commitAndUnlock();
        return successResult("", config.commitMode);
    }
}
