package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

import java.util.Map;

/**
 * Utility class to convert TelbeTix column configurations from legacy format to
 * KoProx format. This class handles the conversion of column attributes,
 * including title, visibility, size, key status, and grouping options.
 */
public class LegacyTelbetixColumnConverter {

	/**
	 * Enumeration of legacy TelbeTix column attributes defining column properties and
	 * behavior.
	 */
	public enum COLUMN_ATTRIBUTE {
		/** Column code identifier */
		Cod,
		/** Column title/text */
		Txt,
		/** Data object associated with the column */
		Ogg,
		/** Grouping fill type (ASSE, SERIE) or key marker (K01) */
		Fill,
		/** Input/Output type (H,G,M,P,I,B,C,E,O) */
		IO,
		/** Component type */
		Cmp,
		/** External property */
		Ext,
		/** Display mode (R for hide repetitions) */
		Dpy,
		/** Column length */
		Lun,
		/** Column formula */
		Formula,
		/**
		 * The attributes below have no description; they are read by name in createArgs.
		 */
		TfK,
		PfK,
		SfK,
		Fmt,
		Tooltip

	}

	/**
	 * Enumeration of legacy column input/output types with their corresponding
	 * visibility, editability and shape settings. Values are used to configure
	 * column properties based on the IO attribute.
	 */
	public enum LegacyTelbetixColumnIO {
		/** Hidden column */
		H(false, null, null),
		/** Grouping/style column */
		G(false, null, null),
		/** Marker column */
		M(false, null, null),
		/** Not visible column */
		P(false, null, null),
		/** Input enabled column */
		I(true, true, null),
		/** Input enabled column */
		B(true, true, null),
		/** Combo box column */
		C(true, true, "CMB"),
		/** Autocomplete column */
		E(true, true, "ACP"),
		/** Output only column */
		O(true, false, null);

		private final Boolean visible;
		private final Boolean editable;
		private final String shape;

		/**
		 * A null visible, editable or shape means the IO code sets nothing for that property.
		 */
		LegacyTelbetixColumnIO(Boolean visible, Boolean editable, String shape) {
			this.visible = visible;
			this.editable = editable;
			this.shape = shape;
		}

		public static LegacyTelbetixColumnIO fromLegacyCode(String legacyIo) {
			if (legacyIo != null) {
				for (LegacyTelbetixColumnIO io : values()) {
					// Matching is case-sensitive on the trimmed code, so "i" gives null while " I
					// " gives I.
					if (io.name().equals(legacyIo.trim())) {
						return io;
					}
				}
			}
			// Null input or an unknown code gives null, and convert then leaves visible and
			// editable unset.
			return null;
		}

		public Boolean isVisible() {
			return visible;
		}

		public Boolean isEditable() {
			return editable;
		}

		public String getShape() {
			return shape;
		}
	}

	/**
	 * Creates column conversion arguments from column attributes.
	 * 
	 * @param attributesMap Map containing column attributes
	 * @return LegacyTelbetixCellConverterArgs with configured conversion parameters
	 */

	public static LegacyTelbetixCellConverterArgs createArgs(Map<String, String> attributesMap) {
		// Attributes are looked up by the exact enum constant name, so map keys must match that
		// case, e.g. "TfK" and not "TFK".
		LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
		args.setOgg(attributesMap.get(COLUMN_ATTRIBUTE.Ogg.name()));
		args.setCmp(attributesMap.get(COLUMN_ATTRIBUTE.Cmp.name()));
		args.setIo(attributesMap.get(COLUMN_ATTRIBUTE.IO.name()));
		args.setExt(attributesMap.get(COLUMN_ATTRIBUTE.Ext.name()));
		args.setLun(attributesMap.get(COLUMN_ATTRIBUTE.Lun.name()));
		args.setTfk(attributesMap.get(COLUMN_ATTRIBUTE.TfK.name()));
		args.setPfk(attributesMap.get(COLUMN_ATTRIBUTE.PfK.name()));
		args.setSfk(attributesMap.get(COLUMN_ATTRIBUTE.SfK.name()));
		args.setFmt(attributesMap.get(COLUMN_ATTRIBUTE.Fmt.name()));
		args.setTooltip(attributesMap.get(COLUMN_ATTRIBUTE.Tooltip.name()));
		args.setFill(attributesMap.get(COLUMN_ATTRIBUTE.Fill.name()));
		args.setFormula(attributesMap.get(COLUMN_ATTRIBUTE.Formula.name()));
		args.setDpy(attributesMap.get(COLUMN_ATTRIBUTE.Dpy.name()));

		return args;
	}

	/**
	 * Converts a legacy TelbeTix column to a TelbetixDataColumn instance.
	 * 
	 * @param fieldName  Name of the column field
	 * @param columnName Display name of the column
	 * @param cellArgs   Conversion arguments
	 * @return TelbetixDataColumn instance with converted properties
	 */
	public static TelbetixDataColumn convert(String fieldName, String columnName, LegacyTelbetixCellConverterArgs cellArgs) {

		TelbetixDataColumnBuilder column = TelbetixDataColumnBuilder.builder();

		// The IO code may carry extra text in brackets; then the exact lookup fails and gives
		// null.
		LegacyTelbetixColumnIO enumIO = LegacyTelbetixColumnIO.fromLegacyCode(cellArgs.getIo());

		// ----- VISIBLE & EDITABLE

		column.visible(enumIO != null ? enumIO.isVisible() : null);
		column.editable(enumIO != null ? enumIO.isEditable() : null);
		// Any IO value containing "[" forces the column editable, overriding the enum lookup
		// above.
		if (cellArgs.getIo() != null && cellArgs.getIo().contains("[")) {
			column.editable(true);
		}

		// ----- INTEGERS & DECIMALS & MAXLENGTH

		Integer integers = null;
		Integer decimals = null;
		if (cellArgs.getLun() != null && !cellArgs.getLun().isBlank()) {

			if (cellArgs.getLun().contains(";")) {
				// "Lun" is either "integers" or "integers;decimals", e.g. "7;2" gives 7 integers
				// and 2 decimals. A non-numeric part throws NumberFormatException.
				String[] t = cellArgs.getLun().split(";");
				integers = Integer.parseInt(t[0]);
				if (t.length > 1) {
					decimals = Integer.parseInt(t[1]);
				}
			} else {
				integers = Integer.parseInt(cellArgs.getLun());
			}

		}

		// ----- OBJ

		if (cellArgs.getOgg() != null && !cellArgs.getOgg().isBlank()) {

			TelbetixDataObj telbetixDataObj = new TelbetixDataObj();

			telbetixDataObj.setT(cellArgs.getObjType());
			telbetixDataObj.setP(cellArgs.getObjParameter());

			column.obj(telbetixDataObj);

			// Objects of type "NR" take Lun as integer and decimal digits; every other column uses
			// the integer part as both length and maxLength, and the decimals are dropped.
			if (cellArgs.getOgg().startsWith("NR")) {

				column.integers(integers);
				column.decimals(decimals);

			} else {

				column.maxLength(integers);
				column.length(integers);

			}

		} else {

			column.maxLength(integers);
			column.length(integers);

		}

		// ----- FILL

		if (cellArgs.getFill() != null) {

			// Fill is matched case-insensitively; "K01" marks the column as a key instead of
			// setting a fill.
			if (cellArgs.getFill().equalsIgnoreCase("ASSE")) {

				column.fill("AXIS");

			} else if (cellArgs.getFill().equalsIgnoreCase("SERIE")) {

				column.fill("SERIES");

			} else if (cellArgs.getFill().equalsIgnoreCase("K01")) {

				column.key(true);

			}

		}

		// ----- TITLE

		if (columnName != null) {
			// A "|" in the legacy title becomes a line break, e.g. "Qty|Ord" shows on two lines.
			column.title(columnName.replaceAll("\\|", "\n"));
		}

		// ----- REPEATED VALUES

		if (cellArgs.getDpy() != null && cellArgs.getDpy().equalsIgnoreCase("R")) {
			column.hideValuesRepetitions(true);
		}

		// ----- REST

		column.name(fieldName);
		column.formula(cellArgs.getFormula());
		if (cellArgs.getCmp() != null)
			column.shape(cellArgs.getCmp().toUpperCase());
		else if (enumIO != null && enumIO.getShape() != null)
			column.shape(enumIO.getShape());

		return column.build();

	}

}
