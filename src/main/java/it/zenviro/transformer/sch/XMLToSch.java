/*
 * Turns a page XML stream into a Sch in one forward pass over StAX events. Open elements are
 * tracked through a stack of layout nodes plus the current Sub, Dyn and object tree, so each child
 * element attaches to whatever encloses it. Setup, Variables and Styles are handed to their own
 * readers on the same stream. The rest of the class maps an element's attributes onto layout
 * nodes, objects and messages, with a missing attribute replaced by the default each caller gives.
 */
package it.zenviro.transformer.sch;

import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;
import com.telbetix.kokos.utils.xml.setup.XMLToSetup;
import com.telbetix.kokos.utils.xml.setup.XMLToSetupVariables;

import it.zenviro.loocup.connector.reader.Action;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.loocup.connector.reader.UIPopup;
import it.zenviro.transformer.dyn.Dyn;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.style.XMLToTelbetixStyle;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a page XML into a Sch:
 * <pre>
 * &lt;Sch Tit1="..." Tit2="..." Lay="row|column"&gt;
 *   &lt;Sez Name="A" Dim="50%" Lay="row"&gt;            sections nest; a leaf holds Subs
 *     &lt;Sub Tip="MAT" Id="L1" Tit="..."&gt;
 *       &lt;Dati Funzione="F(EXB;...)"/&gt;           or &lt;Dati&gt;&lt;Oggetto Tipo Parametro Codice Testo/&gt;&lt;/Dati&gt;
 *       &lt;Setup&gt;...&lt;/Setup&gt;
 *       &lt;Dyn Event="click" Exec="F(...)" Targets="A,B"&gt;&lt;Variables&gt;...&lt;/Variables&gt;&lt;/Dyn&gt;
 *   &lt;Messaggi&gt;&lt;Messaggio Tipo Livello Gravity Mode Testo FullText/&gt;&lt;/Messaggi&gt;
 *   &lt;Actions&gt;&lt;Action Type Exec/&gt;&lt;/Actions&gt;
 *   &lt;Styles&gt;&lt;Style Name="..." .../&gt;&lt;/Styles&gt;   &lt;Variables&gt;&lt;SetVar Sch.Var="..."/&gt;&lt;/Variables&gt;
 *   &lt;UIPopup&gt;&lt;Oggetto ... Exec Grp/&gt;&lt;/UIPopup&gt;
 * </pre>
 * Setup, Variables and Styles go through their own readers (XMLToSetup, XMLToSetupVariables,
 * XMLToTelbetixStyle).
 */
public class XMLToSch {

	/**
	 * Expects Sez, Sub and their children to appear inside a Sch element and elements such as
	 * Dati, Setup and Dyn inside a Sub; before the Sch start the section stack is empty and peek
	 * returns null. Reading stops only when the reader has no more events.
	 */
	public static Sch transform(XMLEventReader reader) throws XMLStreamException {
		Sch sch = new Sch();
		// Stack of open layout nodes: the top is the innermost open Sez, or the root when none is
		// open.
		Deque<NodeLayout<Sez>> sections = new ArrayDeque<>();
		Sub sub = null;
		Dyn dyn = null;
		TelbetixTreeNode objects = null;

		while (reader.hasNext()) {
			// Peeking instead of taking the event leaves the start element in the stream, so the
			// nested readers called for Setup, Variables and Styles receive the reader positioned
			// at their own start element.
			XMLEvent event = reader.peek();
			if (event.isStartElement()) {
				StartElement element = event.asStartElement();
				switch (element.getName().getLocalPart()) {
				case "Sch" -> {
					sch.setTitle1(attribute(element, "Tit1", ""));
					sch.setTitle2(attribute(element, "Tit2", ""));
					// The root node reads Name, Dim and Lay from the Sch element itself and stays
					// on the stack to the end, as no end case pops it.
					NodeLayout<Sez> root = node(element);
					sch.setLayout(root);
					sections.push(root);
				}
				case "Sez" -> {
					NodeLayout<Sez> section = node(element);
					section.setContent(new Sez());
					// Each section becomes a child of the node on top of the stack; for Sch > Sez
					// A > Sez B, B lands under A and A under the root.
					sections.peek().getChildren().add(section);
					sections.push(section);
				}
				case "Sub" -> {
					sub = new Sub();
					sub.setSubType(SubType.of(attribute(element, "Tip", "")));
					sub.setOId(attribute(element, "Id", null));
					sub.setOTitle(attribute(element, "Tit", ""));
					// A Sub goes into the content of the innermost open node, which must be a Sez,
					// since the root's content is null.
					sections.peek().getContent().getSubs().add(sub);
					// Oggetto elements that follow are added to this Sub's data tree until a later
					// Sub or a UIPopup points the variable elsewhere; it is not cleared at the
					// Sub's end.
					objects = sub.getDati().getTelbetixTreeNode();
				}
				case "Dati" -> sub.getDati().setFun(attribute(element, "Funzione", null));
				case "Oggetto" -> objects.add(new TelbetixTreeNode(object(element)));
				case "Setup" -> sub.setSetup(XMLToSetup.transform(reader));
				case "Dyn" -> {
					dyn = new Dyn();
					dyn.setEvent(attribute(element, "Event", null));
					dyn.setExec(attribute(element, "Exec", null));
					String targets = attribute(element, "Targets", "");
					if (!targets.isBlank()) {
						// Split on commas with no trimming: Targets="A, B" gives "A" and " B". A
						// blank or missing attribute leaves setTargets uncalled.
						dyn.setTargets(Arrays.asList(targets.split(",")));
					}
					sub.getDyns().add(dyn);
				}
				case "Variables" -> {
					TelbetixVariables variables = new XMLToSetupVariables().apply(reader);
					// A Variables element read while a Dyn is open belongs to that Dyn; once the
					// Dyn's end tag clears the field, the next one is taken as the page's
					// variables.
					if (dyn != null) {
						dyn.setVariables(variables);
					} else {
						sch.setVariables(variables);
					}
				}
				case "Styles" -> sch.setStyles(XMLToTelbetixStyle.transform(reader));
				// Messages and actions are appended wherever they occur; their Messaggi and
				// Actions parents fall through to the empty default case.
				case "Messaggio" -> sch.getMessages().add(message(element));
				case "Action" -> {
					Action action = new Action();
					action.setType(attribute(element, "Type", null));
					action.setExec(attribute(element, "Exec", null));
					sch.getActions().add(action);
				}
				case "UIPopup" -> {
					UIPopup popup = new UIPopup();
					popup.setTelbetixTreeNode(new TelbetixTreeNode());
					sch.setUiPopup(popup);
					// From here on Oggetto elements fill the popup's tree instead of a Sub's data.
					objects = popup.getTelbetixTreeNode();
				}
				default -> {
				}
				}
			} else if (event.isEndElement()) {
				switch (event.asEndElement().getName().getLocalPart()) {
				// Closing a Sez pops it so later siblings attach to its parent; end tags of other
				// elements change no state except Sub and Dyn.
				case "Sez" -> sections.pop();
				case "Sub" -> sub = null;
				case "Dyn" -> dyn = null;
				default -> {
				}
				}
			}
			// Consumes one event per turn, after any nested reader has had the stream.
			reader.nextEvent();
		}
		return sch;
	}

	private static NodeLayout<Sez> node(StartElement element) {
		NodeLayout<Sez> node = new NodeLayout<>();
		node.setId(attribute(element, "Name", null));
		node.setDim(attribute(element, "Dim", null));
		// Horizontal only when Lay equals "row" ignoring case; "column", a missing attribute or
		// any other value yields a vertical node.
		node.setHorizontal("row".equalsIgnoreCase(attribute(element, "Lay", "")));
		return node;
	}

	/**
	 * Tipo, Parametro and Codice fall back to "", while Testo, Exec and Grp stay null when absent.
	 */
	private static TelbetixObject object(StartElement element) {
		TelbetixObject object = new TelbetixObject(attribute(element, "Tipo", ""), attribute(element, "Parametro", ""),
				attribute(element, "Codice", ""));
		object.setTesto(attribute(element, "Testo", null));
		object.setExec(attribute(element, "Exec", null));
		object.setGrp(attribute(element, "Grp", null));
		return object;
	}

	private static TelbeTixMessage message(StartElement element) {
		TelbeTixMessage message = new TelbeTixMessage();
		message.setTipo(attribute(element, "Tipo", null));
		message.setLivello(attribute(element, "Livello", null));
		message.setGravity(attribute(element, "Gravity", null));
		message.setMode(attribute(element, "Mode", null));
		message.setMessage(attribute(element, "Testo", null));
		message.setFullMessage(attribute(element, "FullText", null));
		return message;
	}

	/**
	 * Looks the attribute up by local name with no namespace; the default is returned only when
	 * the attribute is absent, so Tit="" still gives "".
	 */
	private static String attribute(StartElement element, String name, String defaultValue) {
		Attribute attribute = element.getAttributeByName(new QName(name));
		return attribute == null ? defaultValue : attribute.getValue();
	}
}
