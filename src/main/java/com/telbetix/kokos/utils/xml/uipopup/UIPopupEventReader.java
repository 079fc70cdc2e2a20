package com.telbetix.kokos.utils.xml.uipopup;

import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

/**
 * Delegated {@link XMLEventReader XMLEventReader} which catches UIPopup elements 
 * and exposes them through the {@link UIPopupEventReader#getUIPopup()}
 */
public class UIPopupEventReader extends EventReaderDelegate {

	private TelbetixUIPopup uiPopup;
	
	public UIPopupEventReader(XMLEventReader reader) {
		super(reader);
	}
	
	/**
	 * Peeks rather than reads, so the popup is parsed from the parent reader before the UIPopup
	 * start element is consumed; the later super.nextEvent then returns whatever event follows the
	 * parse.
	 */
	private XMLEvent checkEvent() throws XMLStreamException {
		XMLEvent event = super.peek();
		if (null != event && event.isStartElement()) {
			StartElement startElement = event.asStartElement();
			String eventName = startElement.getName().getLocalPart();
			if (XMLToUIPopup.UIPOPUP_TAG_NAME.equalsIgnoreCase(eventName)) {
				// Parsing uses the parent reader so this wrapper's nextEvent override is not
				// re-entered; a later UIPopup replaces the earlier one.
				TelbetixUIPopup popup = XMLToUIPopup.transform(this.getParent());
				setUIPopup(popup);
			}
		}
		return event;
	}
	
	/**
	 * Flushes the event reader
	 * @throws XMLStreamException
	 */
	public void flush() throws XMLStreamException {
		// Reads every remaining event so any UIPopup still ahead is caught; only nextEvent is
		// checked, so peek alone never captures one.
		while(hasNext()) {
			nextEvent();
		}
	}
	
	/**
	 * @return the uiPopup
	 */
	public TelbetixUIPopup getUIPopup() {
		return uiPopup;
	}
	
	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		checkEvent();
		return super.nextEvent();
	}
	
	/**
	 * @param uiPopup the uiPopup to set
	 */
	public void setUIPopup(TelbetixUIPopup uiPopup) {
		this.uiPopup = uiPopup;
	}
	
}
