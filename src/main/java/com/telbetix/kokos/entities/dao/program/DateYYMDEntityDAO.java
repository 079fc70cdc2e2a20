package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.GeneralOav;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Read-only DAO for dates, with the id given as yyyy-MM-dd and the description as a long English
 * text.
 */
public class DateYYMDEntityDAO extends AbstractProgramEntityDAO
{
	/**
	 * SimpleDateFormat is not thread-safe, and these shared static instances are used by every
	 * caller.
	 */
	public static final SimpleDateFormat ISODateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Pattern output has the form "Monday 05 January 2015 / set 02": the full weekday, day, full
	 * month, year, a literal "set" and the week of the year. The week number depends on the
	 * default calendar rules for the US locale.
	 */
	public static final SimpleDateFormat DateDescriptionFormatter = new SimpleDateFormat("EEEEE dd MMMMM yyyy / 'set' ww", Locale.US);
	
	/**
	 * Find a slice of entity given its id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavId the id (YYMD)
	 * @return a slice (never null)
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception 
	{
		// The id value must be non-null, since toString is called directly. The raw id becomes the
		// code, and only the description is formatted.
		return createEntitySlice(def, oavId.getValue().toString(), formatYYMDDate(oavId.getValue().toString()));
	}
	
	/**
	 * Find slices of entity given a list of id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavIds the ids (YYMD)
	 * @return an empty iterator
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception 
	{
		// Returns nothing for batch or full listing, because dates are unbounded and only single
		// lookups are resolved.
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * Find slices of entity.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @return an empty iterator
	 */
	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList) throws Exception 
	{
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * Create a slice of entity
	 * @param def the class definition
	 * @param code the parameter value
	 * @param description the description
	 * @return an entity slice instance
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition def, String code, String description)
	{
		EntitySlice slice = new EntitySlice();
		slice.setCode(code);
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(def.getType(), def.getParameter(), code));
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(description));
		return slice;
	}
	
	/**
	 * Format a YYMD string given in input as follow:
	 * - yyyy-MM-dd (ISO format for date)
	 * Return: a string with format: weekday dd month yyyy / set week of year
	 * @param value the date iso formatted
	 * @return the string as described, or an empty string for a blank value
	 * @throws Exception
	 */
	private String formatYYMDDate(String value) throws Exception
	{
		// A blank or whitespace-only id gives an empty description instead of a parse error.
		if (value.trim().equals("") == true) return "";
		// A string that does not match the pattern throws ParseException, which propagates out of
		// findById. The parser is lenient by default, so for example "2015-13-01" rolls over into
		// the next year.
		Date d;
		synchronized (ISODateFormatter) { d = ISODateFormatter.parse(value); }
		if (d == null) return value;
		synchronized (DateDescriptionFormatter) { return DateDescriptionFormatter.format(d); }
	}

	@Override
	public void close() throws Exception
	{
		// Nothing to do
	}
	
	/**
	 * Create, update and delete always throw, since dates are computed values.
	 */
	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception 
	{
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception 
	{
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception 
	{
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception 
	{
		// Nothing to do
	}
}
