/*
 * Carries no properties of its own; unknown JSON properties are ignored when reading.
 */
package com.telbetix.kokos.sdk.model.data.cell;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCellData {
	
}
