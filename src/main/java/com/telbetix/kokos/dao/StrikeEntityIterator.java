package com.telbetix.kokos.dao;

import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.EntityOav;
import com.telbetix.kokos.sdk.entity.EntitySlice;
import com.telbetix.kokos.utils.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of a Strike table as entity slices, as StrikeSvc.findById reads one: the code is
 * the table's key columns joined, each filled to its width (so that DBUtils.getWhereCondition
 * splits it back), the key OAV holds the code and every other OAV the trimmed value of its column.
 */
public class StrikeEntityIterator implements java.util.Iterator<EntitySlice> {

	private final EntitySliceDefinition sliceDef;
	private final List<String> oavList;
	private final ResultSet rs;
	private final String tabella;
	/**
	 * Null until the next row is checked. hasNext advances the cursor only then and keeps the
	 * answer until next clears it.
	 */
	private Boolean hasNext;

	public StrikeEntityIterator(EntitySliceDefinition sliceDef, List<String> oavList, ResultSet rs, String tabella) {
		this.sliceDef = sliceDef;
		this.oavList = oavList;
		this.rs = rs;
		this.tabella = tabella;
	}

	@Override
	public boolean hasNext() {
		try {
			if (hasNext == null) {
				hasNext = rs.next();
			}
			return hasNext;
		} catch (SQLException e) {
			// Iterator methods cannot throw checked exceptions, so SQL errors are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public EntitySlice next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		hasNext = null;
		try {
			StringBuilder code = new StringBuilder();
			for (Map.Entry<String, Integer> idColumn : DBUtils.getIdColumns(tabella).entrySet()) {
				String part = rs.getString(idColumn.getKey());
				// Each part is left-aligned and space-padded to its column width, so "A" at width
				// 3 becomes "A  ". A longer value is not cut.
				code.append(String.format("%-" + idColumn.getValue() + "s", part == null ? "" : part.trim()));
			}
			// Only trailing padding is dropped. Inner padding stays so the widths can split the
			// code.
			String id = code.toString().stripTrailing();
			EntitySlice slice = new EntitySlice(id);
			LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
			for (String oav : oavList) {
				if (oav.equals(sliceDef.getKeyOav())) {
					oavs.put(oav, new EntityOav(id));
				} else {
					String value = rs.getString(sliceDef.getOavs().get(oav).getMappings().get(0).asColumnField().getColumnName());
					oavs.put(oav, new EntityOav(value == null ? "" : value.trim()));
				}
			}
			slice.setOavs(oavs);
			return slice;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
