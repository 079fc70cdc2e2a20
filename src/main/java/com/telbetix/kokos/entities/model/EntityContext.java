package com.telbetix.kokos.entities.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What one entity request carries besides the entity: the filters, order and projection asked
 * for (raw, as written, and resolved against the definition), an optional cache of entities
 * already read by type;parameter;code, and the definitions a failing check reports.
 */
public class EntityContext {

	private List<RawFilterModel> rawFilters = new ArrayList<>();

	private List<FilterModel> filters = new ArrayList<>();

	private List<RawOrderByModel> rawOrderByOavs = new ArrayList<>();

	private List<OrderByModel> orderByOavs = new ArrayList<>();

	private List<ProjectionModel> projectionOavs;

	private Map<String, Entity> cache;

	private EntityContextDebug debug = new EntityContextDebug();

	public List<RawFilterModel> getRawFilters() {
		return rawFilters;
	}

	public void setRawFilters(List<RawFilterModel> rawFilters) {
		this.rawFilters = rawFilters;
	}

	public List<FilterModel> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterModel> filters) {
		this.filters = filters;
	}

	public List<RawOrderByModel> getRawOrderByOavs() {
		return rawOrderByOavs;
	}

	public void setRawOrderByOavs(List<RawOrderByModel> rawOrderByOavs) {
		this.rawOrderByOavs = rawOrderByOavs;
	}

	public List<OrderByModel> getOrderByOavs() {
		return orderByOavs;
	}

	public void setOrderByOavs(List<OrderByModel> orderByOavs) {
		this.orderByOavs = orderByOavs;
	}

	public List<ProjectionModel> getProjectionOavs() {
		return projectionOavs;
	}

	public void setProjectionOavs(List<ProjectionModel> projectionOavs) {
		this.projectionOavs = projectionOavs;
	}

	public Map<String, Entity> getCache() {
		return cache;
	}

	public void setCache(Map<String, Entity> cache) {
		this.cache = cache;
	}

	public EntityContextDebug getDebug() {
		return debug;
	}

	public void setDebug(EntityContextDebug debug) {
		this.debug = debug;
	}
}
