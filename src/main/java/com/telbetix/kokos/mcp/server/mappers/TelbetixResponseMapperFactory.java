package com.telbetix.kokos.mcp.server.mappers;

import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory responsible for selecting the appropriate {@link TelbetixResponseMapper}
 * based on the TELBETIX response data structure type.
 * 
 * <p>
 * This factory dynamically extracts the data type (EXB, TRE, FBK, ...) from the
 * FUN template and returns the mapper corresponding to that data structure
 * type. If the type has no dedicated mapper, it falls back to
 * {@link TelbetixDataTreeMapper}.
 */
public class TelbetixResponseMapperFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixResponseMapperFactory.class);

	// Extracts the value inside F(...)
	private static final Pattern FUN_TYPE_PATTERN = Pattern.compile("F\\((\\w+)");

	// Cached Instances
	private static final TelbetixDataTableMapper TABLE_MAPPER = new TelbetixDataTableMapper();
	private static final TelbetixDataTreeMapper TREE_MAPPER = new TelbetixDataTreeMapper();
	private static final TelbetixFeedbackMapper FEEDBACK_MAPPER = new TelbetixFeedbackMapper();

	private TelbetixResponseMapperFactory() {
	}

	/**
	 * Returns the appropriate mapper for the given tool and FUN template.
	 *
	 * @param tool        the MCP tool configuration
	 * @param funTemplate the TELBETIX FUN template
	 * @return mapper instance
	 */
	public static TelbetixResponseMapper getMapper(McpTool tool, String funTemplate) {
		// Null, blank or unmatched templates become "RAW", which has no dedicated mapper and goes
		// to the tree mapper.
		String funTypeCode = extractFunTypeCode(funTemplate);
		TelbetixDataStructureType structureType = TelbetixDataStructureType.getFromCode(funTypeCode);
		LOGGER.debug("FUN type code='{}' resolved to {}", funTypeCode, structureType);

		TelbetixResponseMapper mapper;
		// Mappers are shared static instances, so they must keep no per-call state.
		switch (structureType) {
		case EXB:
			mapper = TABLE_MAPPER;
			break;
		case TRE:
			mapper = TREE_MAPPER;
			break;
		case FBK:
			mapper = FEEDBACK_MAPPER;
			break;
		// Every unhandled type, including RAW, is parsed as a tree; a non-tree response then ends
		// as the tree mapper's error text.
		default:
			LOGGER.warn("No dedicated mapper for {}, falling back to TelbetixDataTreeMapper", structureType);
			mapper = TREE_MAPPER;
			break;
		}
		return mapper;
	}

	/**
	 * Extract FUN type inside F(...) If it cannot be extracted, default to RAW.
	 */
	private static String extractFunTypeCode(String funTemplate) {
		if (funTemplate == null || funTemplate.isBlank()) {
			return "RAW";
		}

		Matcher matcher = FUN_TYPE_PATTERN.matcher(funTemplate);
		// find() takes the first F( anywhere in the template; \w+ stops at the first non-word
		// character, so "F(EXB;X)" gives "EXB".
		if (matcher.find()) {
			return matcher.group(1); // e.g. "EXB", "TRE"
		}

		LOGGER.warn("Could not extract FUN type from template: {}", funTemplate);
		return "RAW";
	}
}
