package com.telbetix.kokos.utils.xml.tree;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

import java.util.function.Function;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * Transforms the start element at the current reader position into a {@link TelbetixObject}
 * and then into the output type.
 *
 * @param <T> Output data type
 */
public abstract class AbstractTelbetixTreeTransformer<T> implements Function<XMLEventReader, T> {

    private final XMLToTelbetixObject xmlToTelbetixObject = new XMLToTelbetixObject();

    @Override
    public T apply(XMLEventReader reader) {
        TelbetixObject telbetixObject = null;
        try {
            // peek leaves the start element unconsumed, so the reader stays on it after transform;
            // asStartElement throws ClassCastException if the current event is not a start
            // element.
            StartElement startElement = reader.peek().asStartElement();
            telbetixObject = xmlToTelbetixObject.apply(startElement);
        } catch (XMLStreamException e) {
            // XMLStreamException is checked and Function.apply cannot declare it, so it is wrapped
            // unchecked.
            throw new RuntimeException(e);
        }
        return transform(telbetixObject);
    }

    public abstract T transform(TelbetixObject telbetixObject);

}
