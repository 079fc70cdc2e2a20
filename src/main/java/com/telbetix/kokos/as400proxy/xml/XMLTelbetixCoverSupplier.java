package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixCover;

import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Cover: the attributes of every cover element read, merged into one cover (a later value wins);
 * null until one is read.
 */
public class XMLTelbetixCoverSupplier implements XMLTelbetixDataSupplier<TelbetixCover> {

	private TelbetixCover cover;

	public TelbetixCover getCover() {
		return cover;
	}

	@Override
	public TelbetixCover handleStartElement(XMLEventReader reader, StartElement xmlEvent) throws Exception {
		// Created lazily so that getCover stays null until a cover is read. The handler relies on
		// that to skip handleCover.
		if (cover == null)
			cover = new TelbetixCover();
		Map<String, String> attributes = XMLDataStructureUtil.attributesToMap(xmlEvent.getAttributes());
		attributes.forEach(cover::setDynamicAttribute);
		// Only the start tag's attributes count. Any content is skipped.
		XMLDataStructureUtil.skipElement(reader, xmlEvent.getName().getLocalPart());
		return cover;
	}
}
