/*
 * Maps entity type codes to graphic shapes, trying the type joined with its parameter first, then
 * the type alone, and falling back to the shape stored under "OG".
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.program.GraphicShapeEntityDAO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manages the graphic rules for the entities.
 */
public class EntityGraphicSetupManager {

	/**
	 * Public and mutable; the LinkedHashMap keeps insertion order.
	 */
	public static final Map<String, GraphicShapeEntityDAO.GraphicShape> entityGraphicShapeMap = new LinkedHashMap<>();

	static {
		entityGraphicShapeMap.put("V2SI/NO", GraphicShapeEntityDAO.GraphicShape.Swt);
		entityGraphicShapeMap.put("J1COL", GraphicShapeEntityDAO.GraphicShape.Clp);
		entityGraphicShapeMap.put("D8*YYMD", GraphicShapeEntityDAO.GraphicShape.Cal);
		entityGraphicShapeMap.put("JL", GraphicShapeEntityDAO.GraphicShape.Aml);
		entityGraphicShapeMap.put("NR", GraphicShapeEntityDAO.GraphicShape.Inr);
		entityGraphicShapeMap.put("CF", GraphicShapeEntityDAO.GraphicShape.Cmb);
		entityGraphicShapeMap.put("OG", GraphicShapeEntityDAO.GraphicShape.Itx);
	}

	/**
	 * For type "JL" with parameter "X", "JLX" is absent, so "JL" gives Aml; an unknown type gets
	 * Itx.
	 */
	public static GraphicShapeEntityDAO.GraphicShape getEntityGraphicShape(String entityType, String entityParameter) {
		if (entityGraphicShapeMap.containsKey(entityType + entityParameter)) {
			return entityGraphicShapeMap.get(entityType + entityParameter);
		} else if (entityGraphicShapeMap.containsKey(entityType)) {
			return entityGraphicShapeMap.get(entityType);
		} else {
			return entityGraphicShapeMap.get("OG");
		}
	}

}
