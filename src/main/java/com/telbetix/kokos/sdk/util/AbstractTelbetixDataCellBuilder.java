package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * T is the concrete builder type, so chained calls on subclasses keep returning the subclass.
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T>> {

  private final TelbetixDataCell cell;

  /**
   * init a builder instance
   */
  public AbstractTelbetixDataCellBuilder() {
    this.cell = new TelbetixDataCell();
  }

  // returns the cell being built
  protected TelbetixDataCell instance() {
    return cell;
  }

  /**
   * @return - builder instance
   */
  public abstract T self();

  /**
   * build the cell
   *
   * @return
   */
  public abstract TelbetixDataCell build();

  /**
   * set the cell value
   *
   * @param value
   * @return
   */
  public T value(String value) {
    cell.setValue(value);
    return self();
  }

  /**
   * set the cell object; the value defaults to the object key when not set
   *
   * @param obj
   * @return
   */
  public T obj(TelbetixDataObj obj) {
    cell.setObj(obj);
    
    // An explicit value always wins: when value() runs before obj(), the value is kept; when it
    // runs after, it replaces the object key.
    if (cell.getValue() == null && obj != null) {
    	cell.setValue(obj.getK());
    }
    
    return self();
  }

  /**
   * set the cell object from type, parameter and code
   *
   * @param type
   * @param parameter
   * @param code
   * @return
   */
  public T obj(String type, String parameter, String code) {
    final TelbetixDataObj obj = new TelbetixDataObj();
    obj.setT(type);
    obj.setP(parameter);
    obj.setK(code);
    return obj(obj);
  }

  /**
   * set the cell object from type and parameter with an empty code
   *
   * @param type
   * @param parameter
   * @return
   */
  public T obj(String type, String parameter) {
    return obj(type, parameter, "");
  }

  /**
   * set the code of the cell object, keeping its type and parameter
   *
   * @param k
   * @return
   */
  public T objK(String k) {
    if (cell.getObj() == null) {
      // With no object yet, type and parameter start as empty strings.
      return obj("", "", k);
    }
    // A value that still equals the previous object key follows the new key.
    if (Objects.equals(cell.getValue(), cell.getObj().getK())) {
      cell.setValue(k);
    }
    // A new TelbetixDataObj is built each time, so any other fields on the previous object are not
    // carried over.
    return obj(cell.getObj().getT(), cell.getObj().getP(), k);
  }

  public T editable(Boolean isEditable) {
		cell.setEditable(isEditable);
		return self();
	}

	public T hasMCell(Boolean hasCellMFlag) {
		cell.setHasMCell(hasCellMFlag);
		return self();
	}

	public T mandatory(Boolean mandatory) {
		cell.setMandatory(mandatory);
		return self();
	}

	public T shape(String shape) {
		cell.setShape(shape);
		return self();
	}

	public T fun(String fun) {
		cell.setFun(fun);
		return self();
	}

	public T fmt(String fmt) throws Exception {
		// Only "UC" has an effect; other formats are ignored, and a null fmt throws
		// NullPointerException.
		if (fmt.equalsIgnoreCase("UC")) {
			cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
		}
		return self();
	}

	public T options(List<TelbetixDataCell> options) {
		// When options already exist the list is appended to the current one; otherwise the list
		// passed in becomes the cell's own list.
		if (cell.getOptions() != null)
			cell.getOptions().addAll(options);
		else
			cell.setOptions(options);

		return self();
	}
	public T option(TelbetixDataCell option) {
		if (cell.getOptions() == null) {
			cell.setOptions(new ArrayList<>());
		}
		cell.getOptions().add(option);
		return self();
	}

	public T icon(String icon) {
		cell.setIcon(icon);
		return self();
	}

	public T tooltip(Boolean tooltip) {
		cell.setTooltip(tooltip);
		return self();
	}

	public T data(Map<String, Object> data) {
		cell.setData(data);
		return self();
	}
	
	public T dataAttribute(String key, Object value) {
		// The data map is created lazily, so attributes added here merge with any map set earlier
		// through data().
		if (cell.getData() == null) {
			cell.setData(new HashMap<>());
		}
		
		cell.getData().put(key, value);
		return self();
	}

	@Deprecated
	public T shapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys key, Object value) throws Exception {
		cell.setShapeSettingsAttribute(key, value);
		return self();
	}

	public T inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
		cell.setInputSettingsAttribute(key, value);
		return self();
	}

	public T disabled(Boolean disabled) {
		cell.setDisabled(disabled);
		return self();
	}

	public T styleName(String styleName) {
		cell.setStyleName(styleName);
		return self();
	}

	public T styleAttributes(Map<String, String> styleAttributes) {
		cell.setStyleAttributes(styleAttributes);
		return self();
	}

	public T state(String state) {
		cell.setState(state);
		return self();
	}

	public T srcFun(String srcFun) {
		cell.setSrcFun(srcFun);
		return self();
	}

	public T map(String map) {
		cell.setMap(map);
		return self();
	}

  /**
   * set the value as given: a text, or the nested rows of a KS or KL OAV
   *
   * @param value
   * @return
   */
  public T value(Object value) {
    cell.setValue(value);
    return self();
  }

  /**
   * set the cell object from its class, split as the other builders do: "CNCLI01" gives T "CN",
   * P "CLI01"
   *
   * @param obj
   * @return
   */
  public T obj(String obj) {
    return obj(TelbetixDataObj.fromTp(obj));
  }
	public T decode(String decode) {
		cell.setDecode(decode);
		return self();
	}
}
