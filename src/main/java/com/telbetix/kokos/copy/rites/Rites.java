package com.telbetix.kokos.copy.rites;

import com.telbetix.dbnative.sql.SQLDBMManager;

import java.io.Closeable;

/**
 * The RITES routines: reading the elements of a sector (structure) of the tables, whose table is
 * given by the structure file. A missing element raises the indicator (TurnOnIndicatorException).
 */
public interface Rites extends Closeable {

    /** The descriptor of the structure, read from the structure file. */
    RitesTabelDescriptor getDescriptor(SQLDBMManager manager, String structureFile, String structure) throws Exception;

    /** C: the element. */
    RitesTabelRecord read(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                          RitesCustomization customization) throws Exception;

    /** L: the first element after the given one. */
    RitesTabelRecord readNext(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                              RitesCustomization customization) throws Exception;

    /** P: the first element from the given one on. */
    RitesTabelRecord positionAndRead(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                                     RitesCustomization customization) throws Exception;

    /** S: whether an element from the given one on exists. */
    boolean position(SQLDBMManager manager, RitesTabelDescriptor descriptor, String structure, String element,
                     RitesCustomization customization) throws Exception;
}
