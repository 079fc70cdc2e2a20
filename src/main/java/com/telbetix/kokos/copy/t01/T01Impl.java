/*
 * Every numerator call is answered by constructing a new operation object from the three
 * dependencies stored here and handing it the caller's arguments unchanged. The operation's result
 * goes back to the caller as returned, and its exceptions propagate because nothing here catches
 * them. The dependency references are the only state, so nothing carries over between calls inside
 * this class.
 */
package com.telbetix.kokos.copy.t01;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.operation.DecrementOperation;
import com.telbetix.kokos.copy.t01.operation.FormatNumberOperation;
import com.telbetix.kokos.copy.t01.operation.IncrementOperation;
import com.telbetix.kokos.copy.t01.operation.PeekNextOperation;
import com.telbetix.kokos.copy.t01.operation.ReadOperation;
import com.telbetix.kokos.copy.t01.operation.ReleaseCommitLockOperation;
import com.telbetix.kokos.copy.t01.operation.ResetOperation;
import com.telbetix.kokos.copy.t01.operation.VerifyFormatOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;

/**
 * Implementation of {@link T01}.
 *
 * <p>Each public method is delegated to its own operation class, created per call:
 * <ul>
 *   <li>{@link IncrementOperation}</li>
 *   <li>{@link DecrementOperation}</li>
 *   <li>{@link ReadOperation}</li>
 *   <li>{@link ReleaseCommitLockOperation}</li>
 *   <li>{@link VerifyFormatOperation}</li>
 *   <li>{@link PeekNextOperation}</li>
 *   <li>{@link FormatNumberOperation}</li>
 *   <li>{@link ResetOperation}</li>
 * </ul>
 */
public class T01Impl implements T01 {

    /**
     * These references are never used directly here. They are passed, always in the order
     * repository, g54, da8, to each operation's constructor.
     */
    private final TABELY1LRepository repository;
    private final G54 g54;
    private final DA8 da8;

    /**
     * There are no null checks, so a missing dependency is not detected at construction time.
     */
    public T01Impl(TABELY1LRepository repository, G54 g54, DA8 da8) {
        this.repository = repository;
        this.g54 = g54;
        this.da8 = da8;
    }

    @Override
    public T01Result increment(String type, String tablePrefix, long date) throws Exception {
        // The date goes through untouched, so zero or any other value is interpreted by the
        // operation, not here.
        return new IncrementOperation(repository, g54, da8).execute(type, tablePrefix, date);
    }

    @Override
    public T01Result decrement(String type, String tablePrefix, long date, String numerator) throws Exception {
        return new DecrementOperation(repository, g54, da8).execute(type, tablePrefix, date, numerator);
    }

    @Override
    public T01Result read(String type, String tablePrefix, long date) throws Exception {
        return new ReadOperation(repository, g54, da8).execute(type, tablePrefix, date);
    }

    @Override
    public T01Result releaseCommitLock(String type, String tablePrefix) throws Exception {
        // Unlike the dated operations, this one receives only type and tablePrefix.
        return new ReleaseCommitLockOperation(repository, g54, da8).execute(type, tablePrefix);
    }

    @Override
    public T01Result verifyFormat(String type, String tablePrefix, long date, String numerator) throws Exception {
        return new VerifyFormatOperation(repository, g54, da8).execute(type, tablePrefix, date, numerator);
    }

    @Override
    public T01Result peekNext(String type, String tablePrefix, long date) throws Exception {
        return new PeekNextOperation(repository, g54, da8).execute(type, tablePrefix, date);
    }

    @Override
    public T01Result formatNumber(String type, String tablePrefix, long date, String numberInput) throws Exception {
        // The parameter is named numberInput while the interface says numerator. Java binds by
        // position, so it is the same fourth argument.
        return new FormatNumberOperation(repository, g54, da8).execute(type, tablePrefix, date, numberInput);
    }

    @Override
    public T01Result reset(String type, String tablePrefix) throws Exception {
        // Like releaseCommitLock, reset receives only type and tablePrefix.
        return new ResetOperation(repository, g54, da8).execute(type, tablePrefix);
    }

}
