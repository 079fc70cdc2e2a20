package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common contract for entity slice storage; AutoCloseable, so callers should close it after use.
 */
public abstract class AbstractEntityDAO implements AutoCloseable {
	/**
	 * The OAV code list is passed along so implementations can restrict which values they load.
	 */
	public abstract EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entitySliceDefinition,
			List<String> lstOavCodes, EntityOav id) throws Exception;

	public abstract Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes, List<EntityOav> ids) throws Exception;
	
	/**
	 * Returns an iterator, so implementations may stream results rather than load them all.
	 */
	public abstract Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes) throws Exception;
	
	/**
	 * Returns a slice, which may differ from the one passed in.
	 */
	public abstract EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntitySlice entitySlice) throws Exception;
	
	public abstract void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntitySlice entitySlice) throws Exception;
	
	public abstract void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntityOav id) throws Exception;
	
	/**
	 * Takes an id and returns nothing, so a failed check can only surface as an exception.
	 */
	public abstract void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntityOav id) throws Exception;

	/**
	 * One page of at most limit slices after the cursor, in the context's order (the cursor's sort
	 * OAV, then the key OAV). This reads the source through find and skips up to the cursor; a
	 * store that can seek (SQL) answers the page itself.
	 */
	public Iterator<EntitySlice> findByCursor(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes, CursorModel cursor, int limit) throws Exception {
		List<String> oavCodes = new ArrayList<>(lstOavCodes);
		for (OrderByModel orderBy : entityContext.getOrderByOavs()) {
			if (!oavCodes.contains(orderBy.getOav())) {
				oavCodes.add(orderBy.getOav());
			}
		}
		List<EntitySlice> page = new ArrayList<>();
		Iterator<EntitySlice> all = find(executionContext, entityContext, definition, oavCodes);
		while (all.hasNext() && page.size() < limit) {
			EntitySlice slice = all.next();
			if (cursor == null || isAfter(definition, slice, cursor)) {
				page.add(slice);
			}
		}
		return page.iterator();
	}

	/**
	 * Tells if a slice comes after the cursor: its sort value is past the cursor's one in the sort
	 * direction, or equal with a key past the cursor's key.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static boolean isAfter(EntitySliceDefinition definition, EntitySlice slice, CursorModel cursor) throws Exception {
		int sign = cursor.sortDirection() == OrderByModel.Order.DESC ? -1 : 1;
		Comparable sortValue = (Comparable) sortValue(definition, slice, cursor.sortOav());
		int bySort = compare(sortValue, (Comparable) cursor.sortOavValue());
		if (bySort != 0 || cursor.sortOav().equals(definition.getKeyOav())) {
			return sign * bySort > 0;
		}
		Comparable key = (Comparable) sortValue(definition, slice, definition.getKeyOav());
		return sign * compare(key, (Comparable) cursor.entityIdValue()) > 0;
	}

	private static Object sortValue(EntitySliceDefinition definition, EntitySlice slice, String oav) throws Exception {
		EntityOav value = slice.getOavs().get(oav);
		if (value == null || value.getValue() == null) {
			return null;
		}
		return EntityConverterManager.stringToValue(definition.getOavs().get(oav), value.getValue().toString());
	}

	/**
	 * Nulls sort first, as the cursor of a null sort value carries null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Comparable a, Comparable b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return Integer.signum(a.compareTo(b));
	}
}
