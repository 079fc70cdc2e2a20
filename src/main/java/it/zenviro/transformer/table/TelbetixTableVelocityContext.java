/*
 * Velocity context that forwards each get, put, containsKey, key listing and remove to an inner
 * VelocityContext, which starts with the given table under "table" and a new RowHelper under
 * "rowHelper".
 */
package it.zenviro.transformer.table;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.AbstractContext;

public class TelbetixTableVelocityContext extends AbstractContext {

	/**
	 * Keys that templates use to reach these objects, as $table and $rowHelper.
	 */
	public static final String TABLE = "table";
	public static final String ROWHELPER = "rowHelper";
	
	private VelocityContext myContext;
	
	private TelbetixTableVelocityContext(TelbetixTable table) {
		super();
		
		myContext = new VelocityContext();
		
		initContext(table);
	}
	
	/**
	 * The only way to build an instance; each call makes a fresh inner context and RowHelper, so
	 * separate contexts share no entries.
	 */
	public static TelbetixTableVelocityContext createTelbetixTableVelocityContext(TelbetixTable table) {
		return new TelbetixTableVelocityContext(table);
	}
	
	private void initContext(TelbetixTable table) {
		myContext.put(TABLE, table);
		myContext.put(ROWHELPER, new RowHelper());
	}
	
	@Override
	public Object internalGet(String key) {
		return myContext.get(key);
	}

	@Override
	public Object internalPut(String key, Object value) {
		return myContext.put(key, value);
	}

	@Override
	public boolean internalContainsKey(Object key) {
		return myContext.containsKey(key);
	}

	@Override
	public Object[] internalGetKeys() {
		return myContext.getKeys();
	}

	@Override
	public Object internalRemove(Object key) {
		return myContext.internalRemove(key);
	}

}
