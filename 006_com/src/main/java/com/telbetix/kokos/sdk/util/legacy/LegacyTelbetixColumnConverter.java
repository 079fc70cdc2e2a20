/*
 * Maps legacy column definitions to TelbetixDataColumn and back. The forward convert reads the
 * one-letter io code into visibility, editability and a default shape, and splits the lun length
 * spec into integer and decimal digits. It sends those digits to numeric precision or to text
 * length, depending on whether ogg starts with NR. The deprecated overload copies a TelbetixColumn
 * into a LegacyTelbetixCellConverterArgs and delegates to the args-based convert. convertBack
 * keeps only name, title, a reduced io code and fill, so a round trip loses length, shape and
 * object data.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.TelbetixColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

public class LegacyTelbetixColumnConverter {
		
	/**
	 * Each constant holds visibility, editability and an optional default shape. H, G, M and P are
	 * hidden with null editability; O is visible but read-only; C and E default to the CMB and ACP
	 * shapes.
	 */
	public enum LegacyTelbetixColumnIO {
		 H(false, null, null),
		 G(false, null, null),
		 M(false, null, null),
		 P(false, null, null),
		 I(true, true, null),
		 B(true, true, null),
		 C(true, true, "CMB"),
		 E(true, true, "ACP"),
		 O(true, false, null);
		
		private final Boolean visible;
		private final Boolean editable;
		private final String shape;
		
		private LegacyTelbetixColumnIO(Boolean visible, Boolean editable, String shape) {
			this.visible = visible;
			this.editable = editable;
			this.shape = shape;
		}
		
		public static LegacyTelbetixColumnIO fromLegacyCode(String legacyIo) {
			if(legacyIo != null) {
				for(LegacyTelbetixColumnIO io : LegacyTelbetixColumnIO.values()) {
					// The code is trimmed but compared with case, so i, an unknown letter or null
					// input all give null.
					if(io.name().equals(legacyIo.trim())) {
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
	
	// | CONVERTERS |
	@Deprecated
	public static TelbetixDataColumn convert(TelbetixColumn column) {
		// Only cmp, lun, ogg, fill, io, ext and txt are copied here; dpy, formula and the object
		// type and parameter are not set.
		LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
		args.setCmp(column.getCmp());
		args.setLun(column.getLun());
		args.setOgg(column.getOgg());
		args.setFill(column.getFill());
		args.setIo(column.getIo());
		args.setExt(column.getExtension());
		args.setTxt(column.getText());
		
		
		return convert(column.getCode(), column.getText(), args);
	}
	
	public static TelbetixDataColumn convert(String id, String title, LegacyTelbetixCellConverterArgs args) { 
		TelbetixDataColumnBuilder column = TelbetixDataColumnBuilder.builder();
		
		// VISIBILITY & EDIT
		LegacyTelbetixColumnIO io = LegacyTelbetixColumnIO.fromLegacyCode(args.getIo());
		column.visible(io != null ? io.isVisible() : null);
		column.editable(io != null ? io.isEditable() : null);
		// An io containing [ forces editability. Such a value matches no enum name, so visibility
		// stays null.
		if (args.getIo() != null && (args.getIo().contains("["))) {
			column.editable(true);
		}
		
		// DATA LENGTH AND DECIMALS
		Integer integers = null;
		Integer decimals = null;
		// lun is either integers;decimals or just integers. 10;2 gives 10 and 2; 10 and 10; both
		// give 10 with null decimals. ;2 makes parseInt fail on its empty first part.
		if(args.getLun() != null && !args.getLun().isBlank()) {
			if(args.getLun().contains(";")) {
				String[] t = args.getLun().split(";");
				integers = Integer.parseInt(t[0]);
				if(t.length > 1) {
					decimals = Integer.parseInt(t[1]);
				}
			} else {
				integers = Integer.parseInt(args.getLun());
			}
		}

		// TIPO DATO
		if(args.getOgg() != null && !args.getOgg().isBlank()) {
			TelbetixDataObj obj = new TelbetixDataObj();
			obj.setT(args.getObjType());
			obj.setP(args.getObjParameter());
			column.obj(obj);
			// Numeric objects (ogg starting with NR) get the digits as precision. Every other
			// case, including no ogg at all, uses the integer count as both maximum and display
			// length.
			if (args.getOgg().startsWith("NR")) {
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
		
		// FILL
		if(args.getFill() != null) {
			// Fill codes are matched ignoring case. K01 marks the column as a key instead of
			// setting fill, and any other value is dropped.
			if(args.getFill().equalsIgnoreCase("ASSE")) {
				column.fill("AXIS");
			} else if(args.getFill().equalsIgnoreCase("SERIE")) {
				column.fill("SERIES");
			} else if(args.getFill().equalsIgnoreCase("K01")) {
				column.key(true);
			}
		}
		
		// HEADER TEXT
		if(title != null)
			column.title(title.replaceAll("\\|", "\n")); // FIXME riferirsi a constante
	
		// HIDE VALUE REPETITION
		if(args.getDpy() != null && args.getDpy().equalsIgnoreCase("R")) {
			column.hideValuesRepetitions(true);
		}
		
		column.name(id);
		column.formula(args.getFormula());
		
		// An explicit cmp, uppercased, wins over the default shape that comes from io.
		if(args.getCmp() != null) {
			column.shape(args.getCmp().toUpperCase());
		} else if(io != null && io.getShape() != null) {
			column.shape(io.getShape());
		}
		
		return column.build();
	}
	
	public static TelbetixColumn convertBack(TelbetixDataColumn column) {
		// Hidden columns map back to H and editable ones to I; everything else, including null
		// flags, becomes O. Codes such as C, E or M are therefore not restored.
		String io = "O";
		if(column.isVisible() != null && !column.isVisible()) {
			io = "H";
		} else if(column.isEditable() != null && column.isEditable()) {
			io = "I";
		}
		
		String fill = null;
		// Only AXIS and SERIES are mapped back; a key column or any other fill returns a null
		// fill.
		if(column.getFill() != null) {
			if(column.getFill().equals("AXIS"))
				fill = "ASSE";
			if(column.getFill().equals("SERIES"))
				fill = "SERIE";
		}
		
		return TelbetixColumnBuilder.builder()
					.code(column.getName())
					.text(column.getTitle())
					.io(io)
					.fill(fill)
					.build();
	}
	
}
