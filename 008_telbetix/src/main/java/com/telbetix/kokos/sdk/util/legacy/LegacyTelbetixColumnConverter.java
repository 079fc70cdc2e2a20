/*
 * Turns a map of legacy column attributes into a TelbetixDataColumn. createArgs or createCellArgs
 * first picks values from the map by the names of COLUMN_ATTRIBUTE. convert then feeds those
 * values into a TelbetixDataColumnBuilder. On the way it maps the IO code through
 * LegacyTelbetixColumnIO to visibility, editability and a default shape, Lun to lengths or digit
 * counts, and TfK/PfK through parseTFK to a fun string. The Ext attribute is resolved into extra
 * data attributes last.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.FunBuilder;
import com.telbetix.kokos.sdk.util.FunHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

import java.util.Map;

public class LegacyTelbetixColumnConverter {

	/**
	 * Each constant's name is the exact, case-sensitive key read from the legacy attribute map.
	 */
	public static enum COLUMN_ATTRIBUTE {
		Cod, Txt, Ogg, Fill, IO, Cmp, Ext, Dpy, Lun, Formula, TfK, PfK, SfK, Fmt, Tooltip, SrcFun, Map
	}

	public static enum LegacyTelbetixColumnIO {

		H(false, null, null), G(false, null, null), M(false, null, null), P(false, null, null), I(true, true, null),
		B(true, true, null), C(true, true, "CMB"), E(true, true, "ACP"), O(true, false, null);

		private final Boolean visible;
		private final Boolean editable;
		private final String shape;

		private LegacyTelbetixColumnIO(Boolean visible, Boolean editable, String shape) {
			this.visible = visible;
			this.editable = editable;
			this.shape = shape;
		}

		/**
		 * Matches the trimmed code against constant names exactly; null, unknown or decorated
		 * codes such as "I[x]" give null.
		 */
		public static LegacyTelbetixColumnIO fromLegacyCode(String legacyIo) {
			if (legacyIo != null) {
				for (var io : LegacyTelbetixColumnIO.values()) {
					if (io.name().equals(legacyIo.trim())) {
						return io;
					}
				}
			}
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
	 * Absent keys simply set null on the args; the map itself must be non-null.
	 */
	public static LegacyTelbetixColumnConverterArgs createArgs(Map<String, String> attributes) {
		var args = new LegacyTelbetixColumnConverterArgs();
		args.setOgg(attributes.get(COLUMN_ATTRIBUTE.Ogg.name()));
		args.setCmp(attributes.get(COLUMN_ATTRIBUTE.Cmp.name()));
		args.setIo(attributes.get(COLUMN_ATTRIBUTE.IO.name()));
		args.setExt(attributes.get(COLUMN_ATTRIBUTE.Ext.name()));
		args.setLun(attributes.get(COLUMN_ATTRIBUTE.Lun.name()));
		args.setTfk(attributes.get(COLUMN_ATTRIBUTE.TfK.name()));
		args.setPfk(attributes.get(COLUMN_ATTRIBUTE.PfK.name()));
		args.setSfk(attributes.get(COLUMN_ATTRIBUTE.SfK.name()));
		args.setTooltip(attributes.get(COLUMN_ATTRIBUTE.Tooltip.name()));
		args.setFill(attributes.get(COLUMN_ATTRIBUTE.Fill.name()));
		args.setFormula(attributes.get(COLUMN_ATTRIBUTE.Formula.name()));
		args.setDpy(attributes.get(COLUMN_ATTRIBUTE.Dpy.name()));
		args.setSrcFun(attributes.get(COLUMN_ATTRIBUTE.SrcFun.name()));
		args.setMap(attributes.get(COLUMN_ATTRIBUTE.Map.name()));

		return args;
	}

	/**
	 * Copies only the five attributes a single cell uses.
	 */
	public static LegacyTelbetixCellConverterArgs createCellArgs(Map<String, String> attributes) {
		var args = new LegacyTelbetixCellConverterArgs();
		args.setOgg(attributes.get(COLUMN_ATTRIBUTE.Ogg.name()));
		args.setCmp(attributes.get(COLUMN_ATTRIBUTE.Cmp.name()));
		args.setIo(attributes.get(COLUMN_ATTRIBUTE.IO.name()));
		args.setFormula(attributes.get(COLUMN_ATTRIBUTE.Formula.name()));
		args.setExt(attributes.get(COLUMN_ATTRIBUTE.Ext.name()));

		return args;
	}

	public static TelbetixDataColumn convert(String id, String title, LegacyTelbetixColumnConverterArgs args) {
		var column = TelbetixDataColumnBuilder.builder();
		var io = LegacyTelbetixColumnIO.fromLegacyCode(args.getIo());
		// An unknown or missing IO code leaves visible and editable null rather than false.
		column.visible(io != null ? io.isVisible() : null);
		column.editable(io != null ? io.isEditable() : null);
		// Any IO value containing "[" forces editable true; for example "H[x]" matches no
		// constant, so visible stays null while editable becomes true.
		if (args.getIo() != null && args.getIo().contains("[")) {
			column.editable(true);
		}

		Integer integers = null;
		Integer decimals = null;

		// Lun is either "integers;decimals" or one integer: "10;2" gives 10 and 2, "8" gives 8 and
		// null, and "10;" gives 10 and null because split drops trailing empties; non-numeric
		// parts throw NumberFormatException.
		if (args.getLun() != null && !args.getLun().isBlank()) {
			if (args.getLun().contains(";")) {
				var t = args.getLun().split(";");
				integers = Integer.parseInt(t[0]);
				if (t.length > 1) {
					decimals = Integer.parseInt(t[1]);
				}
			} else {
				integers = Integer.parseInt(args.getLun());
			}
		}

		// Only the text before the first "|" is used; its first two characters become the type and
		// the rest the parameter, so "NRS|x" yields "NR" and "S".
		if (args.getOgg() != null && !args.getOgg().isBlank()) {
			String ogg = args.getOgg();
			if (args.getOgg().contains("|")) {
				ogg = args.getOgg().split("\\|")[0];
			}
			column.obj(new TelbetixDataObj(ogg.length() > 1 ? ogg.substring(0, 2) : ogg, ogg.length() > 2 ? ogg.substring(2) : ""));
			// Numeric objects take Lun as integer and decimal digits, while all other columns take
			// it as length and max length.
			if (ogg.startsWith("NR")) {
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

		// Fill is compared case-insensitively and unrecognised values are ignored.
		if (args.getFill() != null) {
			if (args.getFill().equalsIgnoreCase("ASSE")) {
				column.fill("AXIS");
			} else if (args.getFill().equalsIgnoreCase("SERIE")) {
				column.fill("SERIES");
			} else if (args.getFill().equalsIgnoreCase("K01")) {
				column.key(true);
			}
		}

		if (title != null) {
			// Each "|" in the title becomes a line break.
			column.title(title.replaceAll("\\|", "\n"));
		}

		if (args.getDpy() != null && args.getDpy().equalsIgnoreCase("R")) {
			column.hideValuesRepetitions(true);
		}

		column.name(id);
		column.formula(args.getFormula());

		if (args.getTooltip() != null && args.getTooltip().equalsIgnoreCase("no")) {
			column.tooltip(false);
		}

		var fun = parseTFK(args.getTfk(), args.getPfk());
		if (fun != null) {
			column.fun(fun);
		}
		// An explicit Cmp wins, upper-cased; otherwise the IO code's default shape is used, if it
		// has one.
		if (args.getCmp() != null && !args.getCmp().isBlank()) {
			column.shape(args.getCmp().toUpperCase());
		} else if (io != null && io.getShape() != null) {
			column.shape(io.getShape());
		}

		column.srcFun(args.getSrcFun());

		column.map(args.getMap());
		
		// Ext is handled last, so its resolved data attributes are added after every other
		// setting.
		if (args.getExt() != null) {
			var result = LegacyTelbetixCellConverterExtension.resolveExtension(args.getExt());
			result.forEach(column::dataAttribute);
		}
		return column.build();
	}

	/**
	 * A tfk of "FUN" means pfk already holds the function string; any other tfk builds an
	 * auto-complete dynamic search with tfk and pfk as arguments; null if either is missing.
	 */
	public static String parseTFK(String tfk, String pfk) {
		if (tfk != null && pfk != null && tfk.equalsIgnoreCase("FUN")) {
			return pfk;
		} else if (tfk != null && pfk != null) {
			return FunBuilder.buildAsString(FunHelper.AUTOC_DYN_SEARCH, String.join(";", "OG", "", "[T1][P1]"), tfk, pfk, "[K1]");
		} else {
			return null;
		}
	}

}
