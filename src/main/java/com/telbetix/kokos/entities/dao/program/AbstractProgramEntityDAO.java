/*
 * Adds nothing to AbstractEntityDAO; the sibling DAO classes in this package extend it as their
 * common base.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;

public abstract class AbstractProgramEntityDAO extends AbstractEntityDAO
{
}
