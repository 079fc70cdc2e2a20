package com.telbetix.kokos.utils.xml.setup;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *      <Variables>
 *          <SetVar Name="EM$" Loo.Var="EM$1=$1<>'0'|EM$2=$2<10" Com.Var='M1="Data="+$1' Ssc.Var="$3=DEPLIR:(""PRO"","$1";"";"";"")"/>
 *          <SetVar Name="EM$3" Com.Var='M2="Data="+$1'/>
 *          <SetVar Name="EM$6" Sec.Var="$2='PRODEF'" Sch.Var="$3='1#A'" Com.Var='M3="Ente="+$2'/>
 *          <SetVar Name="EM$7" Sec.Var="$2='000001A'" Sch.Var="$3='T1'" Com.Var='M4="Codice="+$2'/>
 *          <SetVar Name="EM$9" Loo.Var="EM$9_1=$1<$2" Ssc.Var='$3=""("_STS",$2,"")"' Com.Var='M6="Stato="+_STS(RC)+" - "+_STS(DSC)'/>
 *          <SetVar Name="EM$99" Com.Var="$1='X'"/>
 *      </Variables>
 */
public class VariablesEventReader extends EventReaderDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariablesEventReader.class);

    private static final String VARIABLES_TAG_NAME = "Variables";

    /**
     * Stays null until a Variables start tag has been peeked during nextEvent; the last block seen
     * wins.
     */
    private TelbetixVariables variables;

    public VariablesEventReader(XMLEventReader reader) {
        super(reader);
    }

    /**
     * Peeks rather than consumes, so the parser sees the Variables start first and can read the
     * whole block itself.
     */
    private XMLEvent checkEvent() throws XMLStreamException {
        XMLEvent event = super.peek();
        if ((null != event) && event.isStartElement()) {
            //check if is the Variables tag name, then read it and sets the object in memory
            StartElement startElement = event.asStartElement();
            String eventName = startElement.getName().getLocalPart();
            if (VARIABLES_TAG_NAME.equalsIgnoreCase(eventName)) {
                LOGGER.debug("Reading variables...");
                // Parses the parent reader directly, so the Variables block events are consumed
                // there and never returned through this delegate.
                setSetupVariables(new XMLToSetupVariables().apply(this.getParent()));
            }
        }
        return event;
    }

    @Override
    public void close() throws XMLStreamException {
        getParent().close();
    }

    /**
     * Drains the stream so any Variables block still ahead gets captured before getSetupVariables
     * is called.
     */
    public void flush() throws XMLStreamException {
        while (hasNext()) {
            nextEvent();
        }
    }

    public TelbetixVariables getSetupVariables() {
        return variables;
    }

    @Override
    public XMLEvent nextEvent() throws XMLStreamException {
        // Must run before super.nextEvent so a Variables start tag is spotted before it is
        // consumed.
        checkEvent();
        return super.nextEvent();
    }

    private void setSetupVariables(TelbetixVariables var) {
        this.variables = var;
    }

}
