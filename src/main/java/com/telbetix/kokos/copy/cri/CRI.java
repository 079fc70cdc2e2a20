package com.telbetix.kokos.copy.cri;

/**
 * The CRI routines: B£CRI0 and B£CRI1, which the programs stand in for and which do nothing here.
 */
public interface CRI {
    /**
     * Takes no parameters; an implementation only marks that the routine was called.
     */
    void cri0Stub();

    void cri1Stub();
}
