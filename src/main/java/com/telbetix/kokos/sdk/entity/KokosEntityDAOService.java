/*
 * Exposes generic entity operations (find one, find all, find many, delete, insert, update) as
 * service methods tagged with short codes, leaving the storage work to subclasses through six
 * abstract methods. Each handler builds an EntityContext from the JSON in the fun's P field, calls
 * the matching abstract operation, and reports the outcome. Read and insert handlers write a
 * table: the OBJ identifier column first, then one column per attribute name, followed by the
 * rows. Delete and update handlers write only an INFO message, and insert writes its row and then
 * a message. Column definitions are always written before the row that uses them.
 */
package com.telbetix.kokos.sdk.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class KokosEntityDAOService extends KokosService {

	/**
	 * Column name under which every table written here puts the entity's identifier cell.
	 */
	public static final String ID_COLUMN_CODE = "OBJ";

	@ServiceMethod("FND.BID")
	public void fndBid(Fun fun, ExecutionContext ctx) throws Exception {
		String type = fun.getObj1().getT();
		String parameter = fun.getObj1().getP();
		String code = fun.getObj1().getK();
		// The requested key comes from obj1's K. The returned slice's code is then overwritten
		// with that same K, so the ID cell shows the key that was asked for, whatever code the
		// implementation set.
		EntitySlice slice = findById(ctx, buildEntityContext(fun), code);
		slice.setCode(fun.getObj1().getK());
		TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
		//set id column
		this.writeDataColumn(
				TelbetixDataColumnBuilder
						.builder()
						.name(ID_COLUMN_CODE)
						.title("ID")
						.length(15)
						.obj(type + parameter)
						.build()
		);
		rowBuilder.cell(ID_COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
		// Writes one column and one cell per attribute, in the iteration order of the slice's map;
		// a null value becomes an empty cell.
		for (String oavName : slice.getOavs().keySet()) {
			EntityOav oav = slice.getOavs().get(oavName);
			this.writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
			rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
		}
		this.writeDataRow(rowBuilder.build());
	}

	@ServiceMethod("FND.ALL")
	public void fndAll(Fun fun, ExecutionContext ctx) throws Exception {
		// Unlike fndBid, type and parameter come from K rather than T and P. The first two
		// characters are the type and the rest is the parameter, so K "ABCDE" gives "AB" and
		// "CDE", while a K of two characters or fewer gives the whole K as type and an empty
		// parameter.
		String type = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
		String parameter = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";
		Iterator<EntitySlice> iterator = find(ctx, buildEntityContext(fun));
		// Counts rows written. Columns are defined only for the first slice (i == 0), so the
		// column set follows the first entity's attribute names. An empty iterator writes no
		// columns and no rows.
		int i = 0;
		while (iterator.hasNext()) {
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			EntitySlice slice = iterator.next();
			if(i==0) {
				//set id column
				this.writeDataColumn(
						TelbetixDataColumnBuilder
								.builder()
								.name(ID_COLUMN_CODE)
								.title("ID")
								.length(15)
								.obj(type + parameter)
								.build()
				);
			}
			rowBuilder.cell(ID_COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
			for (String oavName : slice.getOavs().keySet()) {
				EntityOav oav = slice.getOavs().get(oavName);
				// Later slices add cells under their own attribute names, but no new columns are
				// defined for them.
				if(i==0) {
					this.writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
				}
				rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
			}
			this.writeDataRow(rowBuilder.build());
			i++;
		}
	}

	@ServiceMethod("FND.MNY")
	public void fndMny(Fun fun, ExecutionContext ctx) throws Exception {
		String type = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
		String parameter = fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";
		// The IDS entry in the input is split on semicolons, so "A1;B2" becomes [A1, B2]. With no
		// IDS entry, findMany receives an empty list.
		Map<String, String> variables =  RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		List<String> ids = variables.get("IDS") != null ? Arrays.asList(variables.get("IDS").split(";")) : new ArrayList<>();
		Iterator<EntitySlice> iterator = findMany(ctx, buildEntityContext(fun), ids);
		int i = 0;
		while (iterator.hasNext()) {
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			EntitySlice slice = iterator.next();
			// Same first-row column logic as fndAll, except that this ID column is written without
			// a length.
			if(i==0) {
				//set id column
				this.writeDataColumn(
						TelbetixDataColumnBuilder
								.builder()
								.name(ID_COLUMN_CODE)
								.title("ID")
								.obj(type + parameter)
								.build()
				);
			}
			rowBuilder.cell(ID_COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
			for (String oavName : slice.getOavs().keySet()) {
				EntityOav oav = slice.getOavs().get(oavName);
				if(i==0) {
					this.writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
				}
				rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
			}
			this.writeDataRow(rowBuilder.build());
			i++;
		}
	}

	@ServiceMethod("DEL.BID")
	public void delBid(Fun fun, ExecutionContext ctx) throws Exception {
		// Deletes by obj1's K, and the message repeats T+P and K as given, not anything returned
		// by delete.
		delete(ctx, buildEntityContext(fun), fun.getObj1().getK());
		this.writeMessage(
				TelbetixMessageBuilder
						.builder()
						.message(fun.getObj1().getT() + fun.getObj1().getP() + " " + fun.getObj1().getK() +  " deleted")
						.gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
						.build()
		);
	}

	@ServiceMethod("INS.NEW")
	public void insNew(Fun fun, ExecutionContext ctx) throws Exception {
		String type =fun.getObj1().getT();
		String parameter = fun.getObj1().getP();
		// The OAVS entry holds its own nested key-value text, which is parsed a second time into
		// attribute name/value pairs. The LinkedHashMap keeps the parsed map's iteration order.
		String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
		Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
		LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
		oavMap.forEach((oavName, oavValue) -> {
			EntityOav oav = new EntityOav();
			oav.setValue(oavValue);
			oavs.put(oavName, oav);
		});
		EntitySlice entity = new EntitySlice();
		entity.setCode(fun.getObj1().getK());
		entity.setOavs(oavs);

		// The table is built from the slice that create returns, not from the one passed in, so
		// the code shown is the one the implementation assigned.
		EntitySlice slice = create(ctx, buildEntityContext(fun), entity);
		TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
		//set id column
		this.writeDataColumn(
				TelbetixDataColumnBuilder
						.builder()
						.name(ID_COLUMN_CODE)
						.title("ID")
						.obj(type + parameter)
						.build()
		);
		rowBuilder.cell(ID_COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
		for (String oavName : slice.getOavs().keySet()) {
			EntityOav oav = slice.getOavs().get(oavName);
			this.writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
			rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
		}
		this.writeDataRow(rowBuilder.build());
		this.writeMessage(
				TelbetixMessageBuilder
						.builder()
						.message(type + parameter + " " + slice.getCode() + " created")
						.gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
						.build()
		);
	}

	@ServiceMethod("UPD.BID")
	public void updBid(Fun fun, ExecutionContext ctx) throws Exception {
		String type = fun.getObj1().getT();
		String parameter = fun.getObj1().getP();
		String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
		Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
		LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
		oavMap.forEach((oavName, oavValue) -> {
			EntityOav oav = new EntityOav();
			oav.setValue(oavValue);
			oavs.put(oavName, oav);
		});
		EntitySlice entity = new EntitySlice();
		entity.setCode(fun.getObj1().getK());
		entity.setOavs(oavs);
		// Only the message is written afterwards, using the code from the request, since update
		// returns nothing.
		update(ctx, buildEntityContext(fun), entity);
		this.writeMessage(
				TelbetixMessageBuilder
						.builder()
						.message(type + parameter + " " + entity.getCode() + " updated")
						.gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
						.build()
		);
	}

	/**
	 * Parses the fun's P field as a JSON object. Any exception during parsing yields an empty map,
	 * which leaves every entity context field null and the attribute code list empty.
	 */
	private static LinkedHashMap extractEntityParams(Fun fun) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(fun.getP(), LinkedHashMap.class);
		} catch (Exception e) {
			return new LinkedHashMap<>();
		}
	}


	private EntityContext buildEntityContext(Fun fun) {
		EntityContext entityContext = new EntityContext();
		Map<String, String> params = extractEntityParams(fun);
		entityContext.setType(params.get("ENTITY_TYPE"));
		entityContext.setParameter(params.get("ENTITY_PARAMETER"));
		entityContext.setKey(params.get("ENTITY_KEY"));
		// A semicolon-separated list, so "NAME;AGE" gives [NAME, AGE]. Null or empty text gives an
		// empty immutable list.
		String oavCodesStr = params.get("ENTITY_OAV_CODES");
		List<String> oavCodes = (oavCodesStr != null && !oavCodesStr.isEmpty())
				? List.of(oavCodesStr.split(";"))
				: List.of();
		entityContext.setOavCodes(oavCodes);
		// P is parsed a second time here, so the service parameters map is a separate instance
		// holding every key, including the four read above.
		entityContext.setServiceParameters(extractEntityParams(fun));
		return entityContext;
	}

	/**
	 * Storage hooks that subclasses implement. The handlers above pass the context built from P,
	 * together with ids or slices taken from obj1 and the input.
	 */
	public abstract EntitySlice findById(ExecutionContext ctx, EntityContext context, String Id) throws Exception;

	public abstract Iterator<EntitySlice> findMany(ExecutionContext ctx, EntityContext context, List<String> Ids) throws Exception;

	public abstract Iterator<EntitySlice> find(ExecutionContext ctx, EntityContext context) throws Exception;

	public abstract EntitySlice create(ExecutionContext ctx, EntityContext context, EntitySlice slice) throws Exception;

	public abstract void update(ExecutionContext ctx, EntityContext context, EntitySlice slice) throws Exception;

	public abstract void delete(ExecutionContext ctx,  EntityContext context, String Id) throws Exception;
}
