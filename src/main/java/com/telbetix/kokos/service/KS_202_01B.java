package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.repository.OavDescriptor;
import com.telbetix.kokos.sdk.exception.KokosBadRequestException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.PaginationMeta;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureMeta;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.utils.EntityServiceSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.NonNull;

@DocsService(name = "KS_202_01B")
public class KS_202_01B extends EntityKokosService {

	// ======================================================================
	// ENTITY.LST
	// ======================================================================
	@DocsServiceMethod(
		component = "EXB",
		function = "",
		obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
		description = "Returns the list of entities for the given type+parameter combination")
	@ServiceMethod("")
	public void list(Fun fun, ExecutionContext context) throws Exception {
		// Only the OG form is accepted, because the entity class is read from the code part (K),
		// not from type and parameter; any other T is rejected with the received triple echoed
		// back.
		if (!"OG".equals(fun.getObj1().getT())) {
			throw new KokosBadRequestException("KS_202_01B requires obj1 in OG form: 1(OG;;TYPE+PARAMETER). Received: 1("
					+ fun.getObj1().getT() + ";" + fun.getObj1().getP() + ";" + fun.getObj1().getK() + ")");
		}
		final String entityClass = fun.getObj1().getK();

		try (EntityManager<EntityInterface> entityManager = new EntityManager<>(entityClass, context)) {
			// Query conversion
			final EntityQuery requested = EntityQuery.fromFun(fun);
			// Filter values arrive as raw strings; they are converted to the OAV data types before
			// the query reaches the repository, so a filter on an unknown OAV fails here with an
			// exception.
			final EntityQuery converted = requested.withFilters(convertFilters(entityManager.getDefinition(), requested.getFilters()));
			// Safely increase the limit by 1, see explanation below
			final EntityQuery query = converted.getPagination() == null
					? converted // No limit when querying without pagination
					: converted.withPagination(converted.getPagination().withLimit(converted.getPagination().getLimit() + 1));

			// Load entity list iterator
			FindResult<EntityInterface> findResult = entityManager.find(query);
			Iterator<EntityInterface> it = findResult.iterator();

			Integer totalItems = findResult.getMetadata() != null && findResult.getMetadata().getPagination() != null
					? findResult.getMetadata().getPagination().getTotalItems()
					: null;
			
			// If the repository doesn't provide total items when using offset pagination,
			// we compute it manually.
			// This approach might impact performance, as it results in executing the query twice.
			// Therefore, it's advisable for repository implementations to supply total item count information
			// directly when using offset pagination.
			if (query.getPagination() != null && query.getPagination().usesOffsetPagination() && totalItems == null) {
				// This runs the filtered query a second time without pagination and counts every
				// result, so its cost grows with the full result size. It only happens for offset
				// pagination when the repository gave no total.
				totalItems = countEntities(entityManager.find(converted.withoutPagination()));
			}

			// If no projection is specified, all the OAVs are returned
			// OAVs are NOT sorted alphabetically
			Set<String> allOavs = entityManager.getDefinition().getOavs().keySet();
			// An empty projection list means all OAVs. If any projection includes an OAV, only the
			// included ones are kept, in projection order. If none includes, the projections act
			// as exclusions from the full set.
			List<String> projectedOavs = query.getProjections().isEmpty()
					? allOavs.stream().toList()
					: query.getProjections().stream().anyMatch(ProjectionModel::isOavIncluded)
							? query.getProjections().stream()
									.filter(ProjectionModel::isOavIncluded)
									.map(ProjectionModel::getOav)
									.toList()
							: allOavs.stream()
									.filter(oav -> query.getProjections().stream().noneMatch(p -> p.getOav().equals(oav)))
									.toList();

			// Columns
			emitColumns(entityManager.getDefinition(), projectedOavs);

			// Data rows
			EntityInterface lastEntity = null;
			// Here we do safe pagination
			// Since we don't know if there is a "next" page until we actually perform the query,
			// we optimistically increase the limit by 1 item, and then semantically "remove"
			// the extra item from the response. That lets us know if the query should return an offset pointer.
			// For simplicity, this snippet uses an iterator, and does everything in a single stage.
			int limit = query.getPagination() != null
					? query.getPagination().getLimit() - 1
					: Integer.MAX_VALUE;
			// The limit was raised by one, so the loop stops one short of it. If the iterator
			// still has an element after a row is emitted, a next page exists. Example: a page
			// limit of 10 queries 11, emits at most 10, and an 11th element sets the flag.
			boolean hasNextPage = false; // The "+1" above helps us understand if there is a next page
			// Without pagination the limit is Integer.MAX_VALUE, so every result is emitted.
			for (int count = 0; it.hasNext() && count < limit; count++) {
				EntityInterface entity = it.next();
				emitRow(entityManager.getDefinition(), projectedOavs, entity);
				lastEntity = entity;
				// The flag is overwritten on every row, so only the check after the last emitted
				// row counts.
				hasNextPage = it.hasNext();
			}

			// Pagination
			// We need to instruct Cozy to display the "Next page" button.
			// We can rely on the "pager meta" for that.
			if (query.getPagination() != null) {
				/**
				 * If the pagination is offset based, then we return the total item count.
				 */
				if (query.getPagination().usesOffsetPagination()) {
					// When you rely on the offset pagination provided by the repository,
					// the total count of items
					// should be provided by the repository.
					// This value then can be used by the client to show the pagination.
					PaginationMeta paginationMeta = new PaginationMeta();
					// Total items may still be null here when the pagination is not offset based;
					// this branch only runs for offset pagination, where it was computed above.
					paginationMeta.setTotalItems(totalItems);
					TelbetixDataStructureMeta meta = new TelbetixDataStructureMeta();
					meta.setPagination(paginationMeta);

					writeMeta(meta);

				} else if (lastEntity != null) {
					/**
					 * If the pagination is cursor based, then we set the token.
					 */
					String idOav = entityManager.getDefinition().getIdOav();
					// The cursor holds the id of the last emitted row, not of the extra lookahead
					// element, so the next page starts right after what the client saw. If the
					// last entity has no id, no pagination meta is written at all.
					Optional<Object> id = lastEntity.getOavValue(idOav);
					if (id.isPresent()) {
						String cursor = PaginationModel
								.encode(Map.of(idOav, id.get()));

						PaginationMeta paginationMeta = new PaginationMeta();
						paginationMeta.setToken(cursor);
						paginationMeta.setHasNext(hasNextPage); // Here we return our assessment above
						TelbetixDataStructureMeta meta = new TelbetixDataStructureMeta();
						meta.setPagination(paginationMeta);

						writeMeta(meta);

						// if pagination is cursor based, I need to explicitly craft the "Next" button
						if (hasNextPage) {
							// Because we like to not loose context, we are trying to replace the input.
							// of the original fun with the updated version containing the cursor
							Fun nextPageFun = Fun.fromString(fun.toString());

							// The cursor is applied to the requested query, not the one with the
							// limit already raised by one. That keeps the next request's page size
							// unchanged, since list adds the +1 again.
							nextPageFun.setINPUT(requested
									.withPagination(requested.getPagination().withCursor(cursor))
									.toFunSyntax());

							final List<TelbetixDataNode> buttons = List.of(
									TelbetixDataNodeBuilder.builder().obj("J1", "KEY")
											.value("*NEXT")
											.fun(nextPageFun.toString())
											.build());
							writeButtons(buttons);
						}

					}
				}
			}
		}
	}

	// "LIS" is an alias of the default method
	@ServiceMethod("LIS")
	public void listOld(Fun fun, ExecutionContext context) throws Exception {
		// This delegates to list, so the same OG check and pagination rules apply.
		this.list(fun, context);
	}

	// ======================================================================
	// ENTITY.DET
	// ======================================================================
	@DocsServiceMethod(
		component = "EXB",
		function = "DET",
		obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
		description = "Returns the detail of the entity")
	@ServiceMethod("DET")
	public void details(@NonNull Fun fun, ExecutionContext context) throws Exception {
		final String entityType = fun.getObj1().getT();
		final String entityParameter = fun.getObj1().getP();
		final String entityCode = fun.getObj1().getK();

		// The entity class is the type and parameter joined, e.g. T "AB" and P "CD" give "ABCD".
		try (EntityManager<EntityInterface> entityManager = new EntityManager<>(entityType + entityParameter, context)) {
			// The code string from obj1 is converted to the id OAV's data type before the lookup.
			Object id = EntityConverterManager.cellValueToValue(entityManager.getDefinition()
					.getOavs().get(entityManager.getDefinition().getIdOav()), entityCode);
			EntityInterface entity = entityManager.findById(id);
			if (entity == null) {
				writeObjectNotFoundMessage(entityType, entityParameter, entityCode);
				return;
			}

			// Columns
			List<String> projectedOavs = entityManager.getDefinition().getOavs().keySet()
					.stream().toList();
			emitColumns(entityManager.getDefinition(), projectedOavs);

			// Data row
			emitRow(entityManager.getDefinition(), projectedOavs, entity);
		}
	}

	// ======================================================================
	// ENTITY.SCHEMA
	// ======================================================================
	@DocsServiceMethod(
		component = "EXB",
		function = "OAV.GRI",
		obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
		description = "Returns the schema of the entity")
	@ServiceMethod("OAV.GRI")
	public void schema(@NonNull Fun fun, ExecutionContext context) throws Exception {
		String entityClass = fun.getObj1().getK();

		try (EntityManager<EntityInterface> entityManager = new EntityManager<>(entityClass, context)) {
			// Columns
			List<String> projectedOavs = entityManager.getDefinition().getOavs().keySet().stream().toList();
			// Schema uses a fresh instance, so the row shows default values for every OAV.
			emitColumns(entityManager.getDefinition(), projectedOavs);

			// Data row of a new, empty instance
			emitRow(entityManager.getDefinition(), projectedOavs, entityManager.newInstance());
		}
	}

	@ServiceMethod("DEC")
	public void decode(Fun fun, ExecutionContext context) throws Exception {

		String entityType = fun.getObj1().getT();
		String entityParameter = fun.getObj1().getP();
		String entityCode = fun.getObj1().getK();

		try (EntityManager<EntityInterface> entityManager = new EntityManager<>(entityType + entityParameter, context)) {
			String description = "";
			try {
				// Unlike details, the raw code string is passed as the id without type conversion.
				EntityInterface entity = entityManager.findById(entityCode);
				if (entity != null) {
					Optional<Object> decodeValue = entity.getOavValue(entityManager.getDefinition().getDescriptionOav());
					if (decodeValue.isPresent()) {
						description = decodeValue.get().toString();
					}
				} else {
					// A null description marks a missing entity. A found entity without a
					// description keeps "" and still counts as existing.
					description = null;
				}
			} catch (UnsupportedOperationException | RepositoryException e) {
				// Repositories that do not support lookup by id, or that fail, are reported as
				// "not existing" instead of failing the whole decode.
				description = null;
			}

			//Columns
			writeDataColumns(Arrays.asList(
					TelbetixDataColumnBuilder.builder().name("COD").title("Code").obj("[OGG]").build(),
					TelbetixDataColumnBuilder.builder().name("ESI").title("Existence").obj("V2SI/NO").build(),
					TelbetixDataColumnBuilder.builder().name("DEC").title("Description").build(),
					TelbetixDataColumnBuilder.builder().name("OGG").title("Object").obj("OG").build()));

			//Data row
			writeDataRow(TelbetixDataRowBuilder.builder()
					.cell("COD", TelbetixDataCellBuilder.builder().obj(entityType, entityParameter).value(entityCode).build())
					.cell("ESI", TelbetixDataCellBuilder.builder().value(description == null ? " " : "1").build())
					.cell("DEC", TelbetixDataCellBuilder.builder().value(description != null ? description : "").build())
					.cell("OGG", TelbetixDataCellBuilder.builder().value(entityType + entityParameter).build()).build());
		}
	}

	/**
	 * This service is invoked when the user fetches the auto-completion list and returns the
	 * list of entities whose code or description contains the value entered by the user.
	 *
	 * @param fun     the fun contains the value to search for
	 * @param context execution context
	 * @throws Exception if something went wrong
	 */
	@DocsServiceMethod(
		component = "TRE",
		function = "ACP",
		obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
		description = "Returns the list of entities for the given type+parameter combination filtered by code and description")
	@ServiceMethod("ACP")
	public void comboList(Fun fun, ExecutionContext context) throws Exception {
		// Same OG-form requirement as list.
		if (!"OG".equals(fun.getObj1().getT())) {
			throw new KokosBadRequestException("KS_202_01B requires obj1 in OG form: 1(OG;;TYPE+PARAMETER). Received: 1("
					+ fun.getObj1().getT() + ";" + fun.getObj1().getP() + ";" + fun.getObj1().getK() + ")");
		}
		final String entityClass = fun.getObj1().getK();

		try (EntityManager<EntityInterface> entityManager = new EntityManager<>(entityClass, context)) {
			final EntityDefinition def = entityManager.getDefinition();

			EntityQuery parsed = prepareAutocompleteQuery(fun, entityManager);
			EntityQuery query = parsed.withFilters(convertFilters(def, parsed.getFilters()));

			Iterable<EntityInterface> entityList = entityManager.find(query);

			for (EntityInterface entity : entityList) {
				// An entity without an id cannot be rendered as a node, so the whole listing
				// aborts.
				Object idValue = entity.getOavValue(def.getIdOav())
						.orElseThrow(() -> new RepositoryException("Entity with class " + entityClass + " does not have a value for the ID OAV: " + def.getIdOav()));
				Object descriptionValue = entity.getOavValue(def.getDescriptionOav()).orElse("");
				// The cast requires the description OAV value to be a String, otherwise it throws
				// ClassCastException.
				writeDataNode(TelbetixDataNodeBuilder.builder()
						.obj(entityClass)
						.value(EntityConverterManager.valueToCellValue(
								def.getOavs().get(def.getIdOav()), idValue))
						.decode((String) descriptionValue)
						.build(), false);
			}
		}
	}

	/**
	 * During auto-completion, the client sends a request with the value to search for (K).
	 * <p>
	 * Here we add auto-completion dynamic filters due to the value entered by the user.
	 */
	private static @NonNull EntityQuery prepareAutocompleteQuery(Fun fun, EntityManager<EntityInterface> entityManager)
			throws Exception {
		EntityQuery query = EntityQuery.fromFun(fun);

		String idOav = entityManager.getDefinition().getIdOav();
		String descriptionOav = entityManager.getDefinition().getDescriptionOav();

		// With no K key in the input, the query from the fun is used unchanged.
		String queryValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "K");

		if (queryValue == null) {
			return query;
		}

		// These filters replace any filters parsed from the fun. Id contains OR description
		// contains the typed text: both carry OR, as a data source reads the first filter's
		// operator and the in-memory filter each later one's.
		return query.withFilters(
				List.of(
						new FilterModel(idOav, Operator.contains, queryValue, LogicalOperator.OR),
						new FilterModel(descriptionOav, Operator.contains, queryValue, LogicalOperator.OR)));
	}

	/**
	 * Converts raw filters to proper OAV data type
	 */
	private List<FilterModel> convertFilters(EntityDefinition def, List<FilterModel> rawFilters) throws Exception {
		List<FilterModel> converted = new ArrayList<>();
		for (FilterModel rawFilter : rawFilters) {
			converted.add(new FilterModel(
					rawFilter.getOav(),
					rawFilter.getOperator(),
					convertFilterValue(def, rawFilter),
					rawFilter.getLogicalOperator()));
		}
		return converted;
	}

	/**
	 * Convert filters raw values to value data type.
	 */
	private Object convertFilterValue(EntityDefinition def, FilterModel rawFilter) throws Exception {
		// Null and empty values are passed through unconverted, so they skip the OAV lookup and
		// never throw.
		if (rawFilter.getValue() == null || rawFilter.getValue().toString().isEmpty()) {
			return rawFilter.getValue();
		}
		// The OAV name may be dotted, so it is resolved through nested definitions.
		EntityOavDefinition oavDefinition = EntityConverterManager.resolveDottedDefinition(def.getOavs(), rawFilter.getOav());
		if (oavDefinition == null) {
			throw new Exception("Unable to find OAV: " + rawFilter.getOav());
		}
		if (rawFilter.getOperator().equals(Operator.inlist) || rawFilter.getOperator().equals(Operator.outOfList)) {
			// If the operator is inlist or outOfList, we need to split the values by semicolon or comma
			List<Object> list = new ArrayList<>();
			// A semicolon takes priority: "a;b,c" splits into "a" and "b,c". Only without a
			// semicolon is the comma the separator.
			String[] values = rawFilter.getValue().toString().contains(";") ? rawFilter.getValue().toString().split(";")
					: rawFilter.getValue().toString().split(",");
			for (String value : values) {
				list.add(EntityConverterManager.cellValueToValue(oavDefinition, value));
			}
			return list;
		} else {
			// For other operators the value must already be a String, otherwise the cast throws.
			return EntityConverterManager.cellValueToValue(oavDefinition, (String) rawFilter.getValue());
		}
	}

	private void emitColumns(EntityDefinition definition, List<String> oavs) throws Exception {
		for (String oav : oavs) {
			EntityOavDefinition oavDefinition = definition.getOavs().get(oav);
			// Projected names that are not top-level OAVs, such as unknown projections, are
			// skipped silently in both columns and rows.
			if (oavDefinition != null) {
				final TelbetixDataColumn column = buildNestedAwareColumn(oav, oavDefinition);
				// Only the id column gets the fill marker.
				column.setFill(definition.getIdOav().equals(oav) ? "K01" : null);
				column.setTooltip(oavDefinition.isTooltipEnabled());
				writeDataColumn(column);
			}
		}
	}

	private void emitRow(EntityDefinition definition, List<String> oavs, EntityInterface entity) throws Exception {
		final TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
		for (String oav : oavs) {
			EntityOavDefinition oavDefinition = definition.getOavs().get(oav);
			if (oavDefinition != null) {
				row.cell(oav, TelbetixDataCellBuilder.builder()
						.value(nestedAwareCellValueOrFallback(oavDefinition, entity.getOavValue(oav).orElse(null)))
						.build());
			}
		}
		writeDataRow(row.build());
	}

	private int countEntities(Iterable<? extends EntityInterface> entities) {
		int total = 0;
		// The full iteration is only to count; entities are discarded.
		for (EntityInterface ignored : entities) {
			total++;
		}
		return total;
	}

	// ======================================================================
	// OAV.ROW, RIS.OAV (the annotated entities of EntityManager.init)
	// ======================================================================
	/**
	 * Matched against the keys of the bracketed INPUT arguments without regard to case, so "NK01(1)"
	 * and "nk01(1)" both count.
	 */
	private static final String NK01_ARGUMENT = "Nk01";
	private static final String OAV_ROW = "OAV.ROW";
	private static final String RIS_OAV = "RIS.OAV";

	@DocsServiceMethod(
		component = "EXB",
		function = OAV_ROW,
		obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
		description = "Return a table containing the entity OAV"
	)
	@ServiceMethod(OAV_ROW)
	public void getObjectDetails(final Fun fun, ExecutionContext context) throws Exception {

		// Obj1 carries type, parameter and code; type and parameter pick the entity class, and the
		// code decides below whether one entity is read or only the OAV layout is described.
		final EntityServiceSupport.ResolvedObj resolved = EntityServiceSupport.resolveTypeParameterCode(fun.getObj1());
		final String entityType = resolved.type();
		final String entityParameter = resolved.parameter();
		final String entityCode = resolved.code();
		final Class<? extends AbstractEntity> entityClass = EntityServiceSupport.resolveEntityClass(entityType, entityParameter);
		EntityRepository<?> repository = EntityManager.getInstance().getRepository(entityClass);

		// An empty code means no particular entity was asked for, so the answer is the list of OAV
		// descriptors of the class rather than an entity row.
		if (entityCode.isEmpty()) {
			describeEntityOavs(repository, entityClass);
		} else {
			getEntityById(entityType, entityParameter, entityCode, repository, entityClass, fun);
		}
	}

	private void describeEntityOavs(final EntityRepository<?> repository, final Class<? extends AbstractEntity> entityClass) throws Exception {
		final List<OavDescriptor> descriptors = repository.describeOavs(entityClass);

		// Column titles are the attribute names with only the first letter raised, so an attribute
		// "type" gets the title "Type".
		for (String attr : TelbetixOav.ATTRS) {
			writeDataColumn(TelbetixDataColumnBuilder.builder()
				.name(attr)
				.title(Character.toUpperCase(attr.charAt(0)) + attr.substring(1))
				.build()
			);
		}

		// Every row has one cell per attribute in TelbetixOav.ATTRS, in the same order as the columns
		// written above.
		for (final OavDescriptor oav : descriptors) {
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			for (String attr : TelbetixOav.ATTRS) {
				rowBuilder.cell(attr, TelbetixDataCellBuilder.builder().value(oav.get(attr)).build());
			}
			writeDataRow(rowBuilder.build());
		}
	}

	private void getEntityById(final String entityType, final String entityParameter,
														 final String entityCode, final EntityRepository<?> repository,
														 final Class<? extends AbstractEntity> entityClass, final Fun fun) throws Exception {
		// The Nk01 flag is read before the lookup, but it only matters when the entity is found and
		// the columns are written.
		boolean unsetK01 = isUnsetK01(fun);
		final AbstractEntity entity = findById(repository, entityCode);
		// A missing entity yields only a warning message, with no columns and no rows.
		if (entity == null) {
			writeObjectNotFoundMessage(entityType, entityParameter, entityCode);
			return;
		}

		// The OBJ column must be written before the OAV columns so that the row cells line up with the
		// column order.
		List<Field> oavFields = EntityServiceSupport.getOavFields(entityClass, true);
		String idOav = EntityServiceSupport.getIdOav(oavFields);
		writeEntityColumns(entityType, entityParameter, oavFields, idOav, unsetK01);
		writeEntityRow(entityType, entityParameter, entity, oavFields);
	}

	private void writeObjectNotFoundMessage(final String entityType, final String entityParameter,
																					final String entityCode) throws Exception {
		writeMessage(TelbetixMessageBuilder.builder()
			.gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
			.mode(TelbetixMessage.TelbetixMessageMode.TN)
			.message("Object not found: " + entityType + entityParameter + " " + entityCode)
			.build());
	}

	private void writeEntityColumns(final String entityType, final String entityParameter,
																	final List<Field> oavFields, final String idOav, final boolean unsetK01) throws Exception {
		// With Nk01(1) the OBJ column gets no fill, so the id OAV is not copied into it.
		writeDataColumn(TelbetixDataColumnBuilder.builder()
			.name("OBJ")
			.fill(unsetK01 ? null : idOav)
			.title("ID")
			.obj(entityType + entityParameter)
			.build()
		);

		for (Field field: oavFields) {
			TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
			boolean isId = EntityServiceSupport.isIdField(field, telbetixOav, idOav);
			boolean isDescription = field.isAnnotationPresent(Description.class);
			// A field marked with Description is typed as the entity itself, so its cell opens the
			// entity rather than the OAV's own type.
			String columnObj = isDescription ? entityType + entityParameter : telbetixOav.type() + telbetixOav.parameter();

			writeDataColumn(TelbetixDataColumnBuilder.builder()
				.name(telbetixOav.id())
				.title(telbetixOav.description().isBlank() ?  telbetixOav.id() : telbetixOav.description())
				.obj(columnObj)
				.visible(!isId)
				.fill(telbetixOav.id())
				.build()
			);
		}
	}

	private void writeEntityRow(final String entityType, final String entityParameter,
															final AbstractEntity entity, final List<Field> oavFields) throws Exception {
		TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
		rowBuilder.cell("OBJ",
			TelbetixDataCellBuilder.builder()
				.obj(entityType, entityParameter, entity.getId())
				.tooltip(true)
				.build());

		for (Field field : oavFields) {
			TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
			String value = EntityServiceSupport.readFieldValue(field, entity);
			boolean isDescription = field.isAnnotationPresent(Description.class);

			// The description cell points at the entity, using its id as the code, while every other
			// cell points at an object of the OAV's type whose code is the field value.
			if (isDescription) {
				rowBuilder.cell(telbetixOav.id(),
					TelbetixDataCellBuilder.builder()
						.obj(entityType, entityParameter, entity.getId())
						.value(value)
						.tooltip(true)
						.build());
			} else {
				rowBuilder.cell(telbetixOav.id(),
					TelbetixDataCellBuilder.builder()
						.obj(telbetixOav.type(), telbetixOav.parameter(), value)
						.value(value)
						.tooltip(true)
						.build());
			}
		}

		writeDataRow(rowBuilder.build());
	}

	/**
	 * Old alias of {@link #OAV_ROW}; also warns the caller to use {@link #OAV_ROW}.
	 */
	@ServiceMethod(RIS_OAV)
	public void getObjectDetailsDeprecated(final Fun fun, ExecutionContext context) throws Exception {
		// The data is written before the deprecation notice, so callers get the same table followed by
		// one extra message.
		getObjectDetails(fun, context);
		writeMessage(TelbetixMessageBuilder.builder()
			.gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
			.mode(TelbetixMessage.TelbetixMessageMode.PM)
			.message(RIS_OAV + " is deprecated. You should use " + OAV_ROW + " instead").build()
		);
	}

	private boolean isUnsetK01(Fun fun) {
		// A null or blank INPUT means the flag is unset.
		if (fun.getINPUT() == null || fun.getINPUT().isBlank()) {
			return false;
		}

		TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
		// The flag is set only when the value is exactly "1"; any other value, or no value, leaves it
		// unset.
		return args.containsKey(NK01_ARGUMENT) &&
			"1".equals(args.get(NK01_ARGUMENT));
	}

	private AbstractEntity findById(EntityRepository<?> repository, String id) throws Exception {
		return (AbstractEntity) repository.findById(EntityRepositoryContext.builder().build(), id);
	}
}
