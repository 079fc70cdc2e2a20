package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCellShapes;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellOption;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

import java.util.List;

/**
 * Classe astratta (di una specifica struttura di dati) che gestisce la creazione di una generica cella dei dati definita.<br>
 * <h6>Note</h6>
 * Il costruttore e il metodo {@code build()} devono essere definiti nelle classi specifiche che si occupano di gestire caratteristiche
 * tipiche della struttura dati di una cella. <br>
 * Per ogni tipologia di cella sono state implementate specifiche classi che estendono la classe astratta {@code AbstractTelbetixDataCellBuilder}<br>
 * Si consiglia di utilizzare le sequenti classi:
 * <ul>
 *  <li><code>TelbetixDataLayoutFieldBuilder: </code>utilizzata per creare specifici campi {@code TelbetixDataLayoutField} di un layout.</li>
 *  <li><code>TelbetixDataCellBooleanBuilder: </code>utilizzata per creare celle da associare ad un campo di tipo {@code boolean}.</li>
 *  <li><code>TelbetixDataCellButtonBuilder: </code>utilizzata per creare celle da associare ad un campo di tipo {@code button}.</li>
 *  <li><code>TelbetixDataCellBuilder: </code>utilizzata per creare celle generiche da associare ad un campo.</li>
 * </ul>
 * È definito un metodo statico {@code builder} nelle classi specifiche, da utilizzare per creare una nuova cella.<br>
 * Un esempio di utilizzo potrebbe essere:<br>
 * <pre>
 *  {@code
    String meteoField = "meteo";

    TelbetixDataCell<TelbetixDataCellDataButton> btnMeteo = TelbetixDataCellButtonBuilder.builder()
            .buttonLabel("Meteo previsto")
            .build();

    ...

    TelbetixDataLayoutField<? extends TelbetixDataCellData> btnMeteoTelbetixDataLayout = TelbetixDataLayoutFieldBuilder.builder()
            .id(meteoField)
            .rowStart(5)
            .colStart(1)
            .colEnd(5)
            .rowEnd(5)
            .build();
    miaSection.getContent().add(btnMeteoTelbetixDataLayout);
 * }
 * </pre>
 * @param <T> Rappresenta la specifica classe che rappresenta la cella dei dati, estesa dalla classe astratta {@code AbstractTelbetixDataCellBuilder}.
 * @param <S> Rappresenta il tipo di contenuto della cella dati, estesa da <code>TelbetixDataCellData</code>.
 * @see com.telbetix.kokos.sdk.model.data.TelbetixDataCell
 * @see com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData
 * @see com.telbetix.kokos.sdk.util.TelbetixDataLayoutFieldBuilder
 * @see com.telbetix.kokos.sdk.util.TelbetixDataCellBooleanBuilder
 * @see com.telbetix.kokos.sdk.util.TelbetixDataCellButtonBuilder
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T, S>, S extends TelbetixDataCellData> {
    /**
     * There is one cell per builder. The build() methods shown return this same object, so setters
     * called after build still change the returned cell.
     */
    private final TelbetixDataCell<S> cell = new TelbetixDataCell<>();

    /**
     * Gives subclasses access to the cell, for example to set its data in their constructors.
     */
    protected TelbetixDataCell<S> instance() {
        return cell;
    }

    /**
     * Subclasses return this. The self-bounded T lets every setter here return the concrete
     * builder, so the subclass's own methods can follow in the same chain.
     */
    public abstract T self();

    public abstract TelbetixDataCell<S> build();

    public T value(String value) {
        cell.setValue(value);
        return self();
    }

    public T obj(TelbetixDataObj value) {
        cell.setObj(value);
        return self();
    }

    /**
     * Always creates a new TelbetixDataObj and replaces any object set before. The type goes to T,
     * the parameter to P and the code to K.
     */
    public T obj(String type, String parameter, String code) {
        TelbetixDataObj obj = new TelbetixDataObj();
        obj.setT(type);
        obj.setP(parameter);
        obj.setK(code);
        cell.setObj(obj);
        return self();
    }

    public T obj(String type, String parameter) {
        // The code is set to an empty string, not left null.
        return this.obj(type, parameter, "");
    }

    public T editable(boolean isEditable) {
        cell.setEditable(isEditable);
        return self();
    }

    public T mandatory(boolean mandatory) {
        cell.setMandatory(mandatory);
        return self();
    }

    public T shape(TelbetixCellShapes shape) {
        cell.setShape(shape);
        return self();
    }

    public T fun(String fun) {
        cell.setFun(fun);
        return self();
    }

    public T options(List<TelbetixDataCellOption> options) {
        // Appends to the options already present instead of replacing them. Together with
        // option(), options accumulate across calls.
        cell.getOptions().addAll(options);
        return self();
    }

    public T option(TelbetixDataCellOption option) {
        cell.getOptions().add(option);
        return self();
    }

    public T icon(String icon) {
        cell.setIcon(icon);
        return self();
    }

}
