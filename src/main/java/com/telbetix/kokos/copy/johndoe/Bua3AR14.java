package com.telbetix.kokos.copy.johndoe;

/**
 * The wired tables of B£AR14: sectors whose elements stand in the program itself instead of a
 * database table.
 */
public interface Bua3AR14 {

    /** CTR: whether the sector is a wired table (tableExists "S" or "N"). */
    Bua3AR14Result checkTable(String sector);

    /** GES, method C: the element of the sector; in35 on when it is not there. */
    Bua3AR14Result manageTableRead(String sector, String element);
}
