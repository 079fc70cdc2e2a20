/*
 * Resolves a physical table name from an optional prefix and hands it, with the default name, to
 * TempTableManager.ensureTemporaryTable when executed.
 */
package com.telbetix.kokos.copy.wk12cl;

import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.util.TempTableManager;

import java.sql.SQLException;

public class WK12CLImpl implements WK12CL {

	private final TempTableManager tempTableManager;
	private final String physicalName;

	public WK12CLImpl(SQLDBMManager manager, String wk12clappend) throws SQLException {
		tempTableManager = new TempTableManager(manager);
		// A non-empty prefix gets APPEND_PHYSICAL appended, e.g. "XY" gives "XY0F"; a null prefix
		// throws.
		if (!wk12clappend.isEmpty()) {
			physicalName = wk12clappend + WK12CL.APPEND_PHYSICAL;
		} else {
			physicalName = WK12CL.DEFAULT_PHYSICAL;
		}
	}

	@Override
	public void execute() throws SQLException {
		tempTableManager.ensureTemporaryTable(WK12CL.DEFAULT_PHYSICAL, physicalName);
	}
}
