/*
 * Resolves a physical table name from an optional prefix and passes it, with the default physical
 * name, to TempTableManager.ensureTemporaryTable on execute.
 */
package com.telbetix.kokos.copy.wk20cl;

import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.util.TempTableManager;

import java.sql.SQLException;

public class WK20CLImpl implements WK20CL {
	private final TempTableManager tempTableManager;
	private final String physicalName;

	public WK20CLImpl(SQLDBMManager manager, String wk20clappend) throws SQLException {
		tempTableManager = new TempTableManager(manager);
		// A non-empty prefix gets APPEND_PHYSICAL appended, e.g. "XY" gives "XY0F"; a null prefix
		// throws.
		if (!wk20clappend.isEmpty()) {
			physicalName = wk20clappend + WK20CL.APPEND_PHYSICAL;
		} else {
			physicalName = WK20CL.DEFAULT_PHYSICAL;
		}
	}

	@Override
	public void execute() throws SQLException {
		tempTableManager.ensureTemporaryTable(WK20CL.DEFAULT_PHYSICAL, physicalName);
	}
}
