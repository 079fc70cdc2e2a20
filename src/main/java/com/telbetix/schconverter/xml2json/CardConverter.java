/*
 * Parses an XML stream into an Sch model, then maps that model onto a tree of Card objects for the
 * client. The layout is walked recursively: inner nodes become nested section cards, and leaf
 * nodes carry component cards with options, inline data and dynamisms. Messages, actions, styles,
 * variables and popup buttons are then copied onto the root card. Variable expressions are
 * compiled into name and value pairs tagged with their scope. All methods are static and share no
 * state.
 */
package com.telbetix.schconverter.xml2json;

import com.telbetix.interpreter.assignments.AssigmentExecutor;
import com.telbetix.interpreter.assignments.AssignmentList;
import com.telbetix.interpreter.assignments.VariableAssignment;
import com.telbetix.schconverter.xml2json.dto.Card;
import com.telbetix.schconverter.xml2json.dto.CardAction;
import com.telbetix.schconverter.xml2json.dto.CardButton;
import com.telbetix.schconverter.xml2json.dto.CardDynamism;
import com.telbetix.schconverter.xml2json.dto.CardMessage;
import com.telbetix.schconverter.xml2json.dto.CardObj;
import com.telbetix.schconverter.xml2json.dto.CardStyle;
import com.telbetix.schconverter.xml2json.dto.CardVariable;

import it.zenviro.loocup.connector.reader.Action;
import com.telbetix.kokos.utils.xml.setup.Setup;
import com.telbetix.kokos.utils.xml.setup.SetupEntry;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import com.telbetix.kokos.utils.xml.setup.SetupKey;
import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;
import it.zenviro.transformer.dyn.Dyn;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.sch.Sch;
import it.zenviro.transformer.sch.Sez;
import it.zenviro.transformer.sch.Sub;
import it.zenviro.transformer.sch.SubType;
import it.zenviro.transformer.sch.XMLToSch;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

public class CardConverter
{

	/**
	 * The card is marked loaded before parsing; an exception from the reader or the transform
	 * propagates, so no card is returned. The info string is stored unchanged.
	 */
	public static Card getCardInstance(InputStream xml, String info) throws Exception
	{
		Card card = new Card();
		Sch sch = null;

		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Turns off external entity support so the reader does not resolve external entity
		// references in the document.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// The raw stream is given to the parser, so it decodes with the encoding the document declares.
		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(xml);

		card.setLoaded(true);
		sch = XMLToSch.transform(xmlEventReader);

		// Joins both titles with one space, e.g. Title1 " Orders " and Title2 "Open" give "Orders
		// Open"; an empty or blank Title1 leaves just the trimmed Title2.
		String title = sch.getTitle1().trim();
		if (title.isEmpty())
		{
			title = sch.getTitle2().trim();
		} else
		{
			title = title + " " + sch.getTitle2().trim();
		}

		card.setTitle(title);
		card.setType("EXD");

		// Without a layout the root card gets no sections at all; only its other attributes are
		// filled.
		if (null != sch.getLayout())
		{
			card.setLayout(sch.getLayout().isHorizontal() ? "row" : "column");
			for (NodeLayout<Sez> childNodeLayout : sch.getLayout().getChildren())
			{
				convertNodeLayout(card, childNodeLayout);
			}
		}

		/** setting messages */
		setMessages(card, sch);

		/** setting actions */
		setActions(card, sch);

		/** setting styles */
		setStyles(card, sch);
		
		/** setting vars */
		setVariables(card, sch);

		/** setting buttons for popup */
		setButtons(card, sch);

		card.setInfo(info);

		return card;

	}

	/**
	 * Turns one layout node into a section card and adds it to the parent. A horizontal node gives
	 * "row", any other gives "column". A leaf node with no Sez content returns before addSection,
	 * so that section is dropped.
	 */
	private static void convertNodeLayout(Card card, NodeLayout<Sez> nodeLayout)
	{
		Card section = null;

		section = new Card();

		section.setId(nodeLayout.getId());
		section.setLayout(nodeLayout.isHorizontal() ? "row" : "column");
		section.setLoaded(true);

		// Dim is copied only when non-empty, so blank dimensions stay unset on the section.
		if ((nodeLayout.getDim() != null) && !nodeLayout.getDim().isEmpty())
		{
			section.setDim(nodeLayout.getDim());
		}

		if (nodeLayout.getHasChildren())
		{
			for (NodeLayout<Sez> childNodeLayout : nodeLayout.getChildren())
			{
				convertNodeLayout(section, childNodeLayout);
			}
		} else // leaf: components of the section
		{
			Sez sez = nodeLayout.getContent();
			if (sez == null)
			{
				return;
			}
			for (Sub childComponent : sez.getSubs())
			{
				Card component = initComponent(childComponent);
				component.setOptions(convertSetup(childComponent.getSetup()));
				setDynamisms(component, childComponent);
				section.addComponent(component);
			}
		}

		card.addSection(section);
	}

	/**
	 * A component uses its fun when one is given; otherwise its data is built inline from the data
	 * tree by convertDOGG. The id is set only when non-empty.
	 */
	private static Card initComponent(Sub telbetixUiComponent)
	{
		Card component = new Card();
		component.setTitle(telbetixUiComponent.getOTitle());
		component.setType(telbetixUiComponent.getSubType().getXmlTagName());
		if ((telbetixUiComponent.getOId() != null) && !telbetixUiComponent.getOId().isEmpty())
		{
			component.setId(telbetixUiComponent.getOId());
		}
		if ((telbetixUiComponent.getDati().getFun() != null) && !telbetixUiComponent.getDati().getFun().isEmpty())
		{
			component.setFun(telbetixUiComponent.getDati().getFun());
		} else
		{
			convertDOGG(telbetixUiComponent, component);
		}
		component.setLoaded(true);

		return component;
	}

	private static void convertDOGG(Sub telbetixUiComponent, Card component)
	{
		Map<String, Object> data = new HashMap<>();
		List<HashMap<String, String>> rows = new ArrayList<>();
		// Each direct child of the data tree becomes one row holding its type, parameter, code and
		// text; deeper descendants are not read.
		for (TelbetixTreeNode node : telbetixUiComponent.getDati().getTelbetixTreeNode().getChildren())
		{
			HashMap<String, String> obj = new HashMap<>();
			obj.put("type", node.getUserObject().getTipo());
			obj.put("parameter", node.getUserObject().getParametro());
			obj.put("code", node.getUserObject().getCodice());
			obj.put("value", node.getUserObject().getTesto());
			rows.add(obj);
		}
		// Data is set only when there is at least one row, so a component with an empty tree ends
		// up with neither fun nor data.
		if (!rows.isEmpty())
		{
			data.put("rows", rows);
			component.setData(data);
		}
	}

	/**
	 * Builds a map from component type to option name to attributes. It returns null when the
	 * setup or its keys are null, or when no entry produced anything.
	 */
	private static Map<String, Map<String, Map<String, String>>> convertSetup(Setup setup)
	{
		Map<String, Map<String, Map<String, String>>> setupDto;
		Map<String, Map<String, String>> setupMap;
		Map<String, String> attMap;

		if (setup == null)
		{
			return null;
		}

		if (setup.getSetupKeys() == null)
		{
			return null;
		}

		setupDto = new HashMap<>();
		// Each key gets its own setupMap; within a key, an entry with the same Name overwrites an
		// earlier one.

		for (SetupKey key : setup.getSetupKeys())
		{
			setupMap = new HashMap<>(); // contiene gli ID e attributi
			// Type is reset per key, not per entry, so the last entry that has attributes decides
			// under which type the whole setupMap is stored. Two keys that resolve to the same
			// type overwrite each other in setupDto.
			String name = "";
			String type = "";
			for (SetupEntry se : setup.getAllSetupEntries(key))
			{

				attMap = new HashMap<>(); // contiene gli attributi di ogni
				// ID
				name = se.getAttributes().get("Name");
				if ((name == null) || name.isEmpty())
				{
					name = "default";
				}
				// Entries without attributes are skipped entirely and leave type unchanged; if
				// every entry of a key is skipped, type stays empty and the key is left out.
				if (se.getAttributes().isEmpty())
				{
					continue;
				}
				// Without an explicit _Type, the type comes from the SubType whose fun component
				// name equals the key's name, using its lowercased XML tag. A key with no match
				// gets "unk".
				if (se.getAttributes().get("_Type") == null)
				{
					for (SubType typeS : SubType.values())
					{
						if (typeS.getFunComponentName().equals(key.name()))
						{
							type = typeS.getXmlTagName().toLowerCase();
							break;
						}
					}
					if (type.isEmpty())
					{
						type = "unk";
					}
				} else
				{
					type = se.getAttributes().get("_Type");
				}
				// Map attributi
				for (Map.Entry<String, String> at : se.getAttributes().entrySet())
				{
					// Name and _Type are left out of the attribute map because they already act as
					// the keys of the two outer maps.
					if (at.getKey().equals("Name") || at.getKey().equals("_Type"))
					{
						continue;
					}

					attMap.put(at.getKey(), at.getValue());
				}
				setupMap.put(name, attMap);
			}
			if (!type.isEmpty())
			{
				setupDto.put(type, setupMap);
			}
		}
		if (setupDto.isEmpty())
		{
			return null;
		}
		return setupDto;
	}

	/**
	 * Null gravity or mode become empty strings. When the list is null or empty, the card's
	 * messages are not touched at all.
	 */
	private static void setMessages(Card card, Sch sch)
	{
		if ((sch.getMessages() != null) && !sch.getMessages().isEmpty())
		{
			List<CardMessage> out = new ArrayList<>();
			CardMessage m;
			for (TelbeTixMessage sm : sch.getMessages())
			{
				m = new CardMessage();
				m.setFullText(sm.getFullMessage());
				m.setGravity(sm.getGravity() == null ? "" : sm.getGravity().toString());
				m.setLevel(sm.getLivello());
				m.setMode(sm.getMode() == null ? "" : sm.getMode().toString());
				m.setText(sm.getMessage());
				m.setType(sm.getTipo());
				out.add(m);
			}
			card.setMessages(out);
		}
	}

	/**
	 * Each action's exec string becomes the card action's fun, and its type is copied as is.
	 */
	private static void setActions(Card card, Sch sch)
	{
		if ((sch.getActions() != null) && !sch.getActions().isEmpty())
		{
			List<CardAction> actions = new ArrayList<>();

			CardAction action;
			for (Action act : sch.getActions())
			{
				action = new CardAction();
				action.setFun(act.getExec());
				action.setType(act.getType());
				actions.add(action);
			}
			card.setActions(actions);
		}
	}

	/**
	 * One style record per entry of the style map, in that map's iteration order.
	 */
	private static void setStyles(Card card, Sch sch)
	{
		if ((sch.getStyles() != null) && !sch.getStyles().isEmpty())
		{
			List<CardStyle> listStyles = new ArrayList<>();
			CardStyle styleDTO;
			for (Map.Entry<String, Map<String, String>> style : sch.getStyles().entrySet())
			{
				styleDTO = new CardStyle();
				styleDTO.setName(style.getKey());
				styleDTO.setValue(style.getValue());
				listStyles.add(styleDTO);
			}
			card.setStyles(listStyles);
		}
	}

	/**
	 * Always sets a dynamism list, which may be empty. Targets and variables are set on a dynamism
	 * only when there is at least one of them.
	 */
	private static void setDynamisms(Card component, Sub comp)
	{
		List<CardDynamism> dynamisms = new ArrayList<>();
		for (Dyn dyn : comp.getDyns())
		{
			CardDynamism dynamism = new CardDynamism();
			dynamism.setEvent(dyn.getEvent());
			dynamism.setExec(dyn.getExec());
			if ((dyn.getTargets() != null) && (dyn.getTargets().size() > 0))
			{
				dynamism.setTargets(dyn.getTargets());
			}

			if (dyn.getVariables() != null)
			{
				List<CardVariable> variables = new ArrayList<>();
				TelbetixVariables vars = dyn.getVariables();
				// Variables are gathered in a fixed scope order: com, loo, sch, sec, then ssc.
				variables.addAll(getVars("com", vars.getComExpressions()));
				variables.addAll(getVars("loo", vars.getLooExpressions()));
				variables.addAll(getVars("sch", vars.getSchExpressions()));
				variables.addAll(getVars("sec", vars.getSecExpressions()));
				variables.addAll(getVars("ssc", vars.getSscExpressions()));

				if (variables.size() > 0)
				{
					dynamism.setVariables(variables);
				}
			}
			dynamisms.add(dynamism);
		}
		component.setDynamisms(dynamisms);
	}

	/**
	 * Each direct child of the popup tree becomes a button with its text, group and object. It
	 * gets a single click dynamism that runs the object's exec. The button is added to the list
	 * first and filled in afterwards through the same reference.
	 */
	private static void setButtons(Card component, Sch comp)
	{
		if (comp.getUiPopup() != null)
		{
			List<CardButton> buttons = new ArrayList<>();
			Iterator<TelbetixTreeNode> telbetixTreeNode = comp.getUiPopup().getTelbetixTreeNode().getChildren().iterator();
			while (telbetixTreeNode.hasNext())
			{
				TelbetixObject so = telbetixTreeNode.next().getUserObject();
				CardButton button = new CardButton();
				buttons.add(button);
				CardObj obj = new CardObj(so);
				button.setObj(obj);
				button.setGrp(so.getGrp());
				obj.setValue(so.getTesto());
				button.setText(so.getTesto());
				List<CardDynamism> dyns = new ArrayList<>();
				button.setDynamisms(dyns);
				CardDynamism dyn = new CardDynamism();
				dyns.add(dyn);
				dyn.setExec(so.getExec());
				dyn.setEvent("click");
			}
			component.setButtons(buttons);
		}
	}

	private static void setVariables(Card component, Sch comp)
	{
		if (comp.getVariables() != null)
		{
			List<CardVariable> variables = new ArrayList<>();
			TelbetixVariables vars = comp.getVariables();
			variables.addAll(getVars("com", vars.getComExpressions()));
			variables.addAll(getVars("loo", vars.getLooExpressions()));
			variables.addAll(getVars("sch", vars.getSchExpressions()));
			variables.addAll(getVars("sec", vars.getSecExpressions()));
			variables.addAll(getVars("ssc", vars.getSscExpressions()));

			if (variables.size() > 0)
			{
				component.setVariables(variables);
			}
		}
	}

	/**
	 * Compiles each expression, which must not be null, and turns every assignment it yields into
	 * one variable tagged with the given scope. An expression with two assignments gives two
	 * variables, and an empty list gives an empty result.
	 */
	private static List<CardVariable> getVars(String type, List<String> expressions)
	{
		List<CardVariable> variables = new ArrayList<>();
		AssignmentList listAssignment;
		for (String expression : expressions)
		{
			listAssignment = AssigmentExecutor.compile(expression);
			for (VariableAssignment assignment : listAssignment.getAssignments())
			{
				CardVariable variable = new CardVariable();
				variable.setType(type);
				variable.setName(assignment.getVariableName().getValue());
				variable.setValue(assignment.getVariableValue().getValue());
				variables.add(variable);
			}

		}
		return variables;
	}
}
