package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.util.LinkedHashMap;

/**
 * Abstract base class for XMLTelbetix supplier classes.
 * Provides common properties and utility methods shared by
 * {@link XMLTelbetixDataNodeSupplier} and {@link XMLTelbetixRowSupplier}.
 */
public abstract class AbstractXMLTelbetixCellSupplier {
	protected final LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap;
	protected final String decimalSeparator;
	protected final String groupingSeparator;

	protected AbstractXMLTelbetixCellSupplier(LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgsMap,
			String decimalSeparator, String groupingSeparator) {
		// A null map is replaced by an empty one, so subclasses can iterate cellArgsMap without a
		// null check.
		this.cellArgsMap = cellArgsMap != null ? cellArgsMap : new LinkedHashMap<>();
		this.decimalSeparator = decimalSeparator;
		this.groupingSeparator = groupingSeparator;
	}

	/**
	 * Applies the stored decimal/grouping separators to all LegacyTelbetixCellConverterArgs
	 * in the cellArgsMap.
	 */
	protected void applySeparatorsToCellArgs() {
		// Mutates the shared args objects in place, so every holder of this map sees the new
		// separators; a null separator is written through as null.
		for (LegacyTelbetixCellConverterArgs args : cellArgsMap.values()) {
			args.setDecimalSeparator(decimalSeparator);
			args.setGroupingSeparator(groupingSeparator);
		}
	}
}
