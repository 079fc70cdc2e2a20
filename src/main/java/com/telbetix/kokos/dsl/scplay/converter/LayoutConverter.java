/*
 * Turns layout script lines into a TelbetixLayout: ::Fmt lines open a new layout node, ::Sez lines
 * add sections nested by id prefix, and ::Fld lines add fields to the latest section. The section
 * and field converter args are recorded in the LayoutContext as each line is parsed.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.DataStructureUtil;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LayoutConverter {

  private static final String SECTION_STMT = "::Sez";
  private static final String FIELD_STMT = "::Fld";
  private static final String FORMAT_STMT = "::Fmt";

  /**
   * Kept across parseLayout calls; entries are only added or replaced, never cleared.
   */
  private final LayoutContext context;

  public LayoutConverter() {
    this.context = new LayoutContext();
  }

  /**
   * This method parses the lines of the Layout.
   *
   * @param lines the lines of the Layout
   */
  public TelbetixLayout parseLayout(List<String> lines, Fun fun) throws Exception {
    TelbetixLayout lay = new TelbetixLayout();
    // Id of the latest ::Sez line; each ::Fld line is attached to that section.
    String lastSectionId = null;

    // Format
    List<LayoutNode> layoutList = new ArrayList<>();

    for (var line : lines) {
      line = line.trim();

      if (line.startsWith(FORMAT_STMT)) {
        // Each ::Fmt starts a fresh layout that later lines fill; lines parsed before the first
        // ::Fmt go into the initial layout, which is not among the nodes that get merged.
        lay = new TelbetixLayout();
        LayoutNode node = new LayoutNode();

        Map<String, String> layoutAttributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(5));

        node.setLayout(lay);

        layoutAttributes.forEach(
            (key, value) -> {
              // Keys match in any letter case; keys other than nam, txt and tabicon are ignored.
              switch (key.toLowerCase()) {
                case "nam" -> node.setName(value);
                case "txt" -> node.setTitle(value);
                case "tabicon" -> node.setIcon(value);
                default -> {}
              }
            });
        layoutList.add(node);
      }

      if (line.startsWith(SECTION_STMT)) {

        var sectionConverter = new SectionConverter();

        TelbetixLayoutSection section = sectionConverter.parseSection(line);

        context
            .getSectionContextMap()
            .put(section.getId(), new LayoutSectionContext(sectionConverter.getSectionArgs()));

        lastSectionId = section.getId();

        boolean horizontal = false;

        // In case of not numeric section we assume that is a horizontal multiple section.
        try {
          // A trailing digit leaves horizontal false, e.g. id 12; a trailing letter, e.g. 1A, sets
          // it true.
          Integer.parseInt(String.valueOf(section.getId().charAt(section.getId().length() - 1)));
        } catch (NumberFormatException e) {
          horizontal = true;
        }

        // One-character ids are top level and set the layout's orientation, so the last top-level
        // section decides it; a longer id drops its last character to find its parent, e.g. 12
        // goes under 1, which must already exist.
        if (section.getId().length() == 1) {
          lay.setHorizontal(horizontal);
          lay.getSections().add(section);
        } else {
          var parentId = lastSectionId.substring(0, lastSectionId.length() - 1);
          var parentSection = getSectionById(lay.getSections(), parentId);
          parentSection.setHorizontal(horizontal);
          parentSection.getSections().add(section);
        }
      } else if (line.startsWith(FIELD_STMT)) {
        var fieldConverter = new FieldConverter();
        TelbetixLayoutField field = fieldConverter.parseField(line);

        // With no ::Sez line before this one, the lookup finds no entry and throws.
        context
            .getSectionContextMap()
            .get(lastSectionId)
            .getFieldConverterArgsMap()
            .put(field.getId(), fieldConverter.getLayoutFieldArgs());

        getSectionById(lay.getSections(), lastSectionId).getContent().add(field);
      }
    }

    if (layoutList.isEmpty()) {
      return lay;
    } else {
      return DataStructureUtil.mergeLayouts(layoutList);
    }
  }

  /**
   * Descends into the first child whose id is a prefix of sectionId, e.g. 123 goes through 1 and
   * then 12; it throws when no child's id is a prefix.
   */
  private static TelbetixLayoutSection getSectionById(
      List<TelbetixLayoutSection> sections, String sectionId) throws Exception {

    for (var child : sections) {

      if (sectionId.startsWith(child.getId())) {

        if (child.getId().equals(sectionId)) {
          return child;
        } else {
          return getSectionById(child.getSections(), sectionId);
        }
      }
    }

    throw new Exception(sectionId + " not found");
  }

  public LayoutContext getLayoutContext() {
    return context;
  }
}
