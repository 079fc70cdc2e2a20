/*
 * Collects what the statement interpreters produce: section records, SchSection objects keyed by
 * name, variables, styles and buttons. It also holds cursor state such as the current prefix,
 * section name and sub id. At the end it turns the flat section records into a tree. The getters
 * hand out the live collections, so interpreters change them in place, and getTelbetixSch later
 * reads the same objects.
 */
package com.telbetix.kokos.dsl.scpsch.model;

import com.telbetix.kokos.dsl.variable.TelbetixVariableManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SchStyle;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable state shared by the interpreters while one script is read; getTelbetixSch assembles the
 * final result from it.
 */
public class InterpretationContext {

    /**
     * Names decide nesting: a one-character name is a root, and a longer name is linked under the
     * name in its father attribute. The list is sorted in place when the result is assembled.
     */
    private final ArrayList<Sez> sectionList;
    /**
     * Insertion order matters because, with a single section record, buildLayout takes the first
     * value of this map.
     */
    private final Map<String, SchSection> sectionsMap;
    private final ArrayList<TelbetixVariable> variables;
    private final ArrayList<SchStyle> styles;
    private ArrayList<TelbetixDataNode> buttons;
    private TelbetixSch telbetixSch;
    private List<String> remainingLines;
    private final List<String> newLines;
    private SchStatementInterpreter.Prefix currentPrefix;
    /**
     * Starts at "1", which is a one-character root name by the rule buildLayout applies.
     */
    private String currentSectionName;
    private int currentSubId;
    private TelbetixVariableManager variableManager;
    private App executionApp;
    private ScpSch scpsch;

    public InterpretationContext() {
        sectionList = new ArrayList<>();
        sectionsMap = new LinkedHashMap<>();
        variables = new ArrayList<>();
        styles = new ArrayList<>();
        newLines = new ArrayList<>();
        currentSectionName = "1";
        currentSubId = -1;
        buttons = new ArrayList<>();
        telbetixSch = new TelbetixSch();
    }

    public TelbetixSch getTelbetixSch(){
        //assembles the new SchObjects
        ArrayList<SchSection> sectionArray = new ArrayList<>();

        if (!sectionList.isEmpty()) {
            sort(sectionList);
            sectionArray = buildLayout(sectionsMap, sectionList);
            // After sorting, the last record has a shortest name, and it is the alphabetically
            // last among those. For example, "2", "11" and "1" sort to "11", "1", "2", so the
            // layout comes from "2".
            telbetixSch.setLayout(sectionList.getLast().getLayout());
        }

        telbetixSch.setSections(sectionArray);
        telbetixSch.setStyles(styles);
        telbetixSch.setVariables(variables);
        telbetixSch.setButtons(buttons);
        return telbetixSch;
    }

    /**
     * Sections are linked by reference, so attaching a son to its father also carries the son's
     * own subsections. Processing longer names first means that, provided a child's name is longer
     * than its father's, a father is checked for emptiness only after its children were added.
     * Otherwise its list could already be null when a child is appended.
     */
    private ArrayList<SchSection> buildLayout(Map<String, SchSection> sections, ArrayList<Sez> sectionList) {
        ArrayList<SchSection> firstNode;

        //initial case with only one section in the map (no linkage of sections)
        firstNode = new ArrayList<>();

        if (sectionList.size() == 1) {
            // The single-record case takes the first map value without looking it up by the
            // record's name.
            SchSection sez = (SchSection) sections.values().toArray()[0];
            if (sez.getSections() != null) {
                //an empty list of subsections becomes null
                if (sez.getSections().isEmpty()) {
                    sez.setSections(null);
                }
            }

            firstNode.add(sez);
        } else {
            for (int i = 0; i < sectionList.size(); i++) {
                //1 char -> primary section without fathers
                if (sectionList.get(i).getName().length() == 1) {
                    SchSection sez = sections.get(sectionList.get(i).getName());

                    //an empty list of subsections becomes null
                    if (sez.getSections().isEmpty()) {
                        sez.setSections(null);
                    }

                    firstNode.add(sez);
                } else {
                    //has a father, need to build all the tree structure
                    //check that the father exists before start building the tree structure
                    if (findSection(sectionList.get(i).getFatherAtt(), sectionList)) {
                        SchSection sez = sections.get(sectionList.get(i).getName());

                        //an empty list of subsections becomes null
                        if (sez.getSections().isEmpty()) {
                            sez.setSections(null);
                            sections.put(sez.getId(), sez);
                        }

                        String keyFather = sectionList.get(i).getFatherAtt();
                        String keySon = sectionList.get(i).getName();

                        SchSection father = sections.get(keyFather);
                        SchSection son = sections.get(keySon);


                        List<SchSection> newSectionsArray = father.getSections();
                        // This appends to the father's own list object, so the son appears among
                        // the father's subsections.
                        newSectionsArray.add(son);

                        // Each child overwrites the father's layout, so the child processed last
                        // in the sorted order decides it. For example, for sons "12" and "13" of
                        // "1", the layout comes from "13".
                        father.setLayout(sectionList.get(i).getLayout());
                        father.setSections(newSectionsArray);
                    } else{
                        throw new RuntimeException("Error on G.SEZ P(..) sintax");
                    }
                }
            }
        }

        // Only roots are returned; deeper sections are reachable only through their fathers'
        // lists.
        return firstNode;
    }

    /**
     * List.sort is stable, so the second pass keeps alphabetical order among names of equal
     * length. For example, "2", "11", "1", "12" become "11", "12", "1", "2".
     */
    private void sort(ArrayList<Sez> s) {
        //sort first the array in alphabetical order
        s.sort(Comparator.comparing(Sez::getName));
        //sort by lenght (longer to shorter)
        s.sort((s1, s2) -> Integer.compare(s2.getName().length(), s1.getName().length()));
    }

    private boolean findSection(String att, ArrayList<Sez> sections) {
        return sections.stream().anyMatch(section -> att.equals(section.getName()));
    }

    public void setTelbetixSch(TelbetixSch telbetixSch) {
        this.telbetixSch = telbetixSch;
    }

    public List<String> getNewLines() {
        return newLines;
    }

    /**
     * Inserts at the front. For example, adding [a, b] and then [c] gives [c, a, b].
     */
    public void addNewLines(List<String> lines) {
        newLines.addAll(0, lines);
    }

    public ArrayList<Sez> getSectionList() {
        return sectionList;
    }

    public SchStatementInterpreter.Prefix getCurrentPrefix() {
        return currentPrefix;
    }

    public void setCurrentPrefix(SchStatementInterpreter.Prefix prefix) {
        currentPrefix = prefix;
    }

    public Map<String, SchSection> getSectionsMap() {
        return sectionsMap;
    }

    public ArrayList<TelbetixVariable> getVariables() {
        return variables;
    }

    public ArrayList<SchStyle> getStyles() {
        return styles;
    }

    public ArrayList<TelbetixDataNode> getButtons() {
        return buttons;
    }

    /**
     * This replaces the list rather than adding to it; getTelbetixSch stores whichever list is set
     * last.
     */
    public void setButtons(ArrayList<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }

    public String getCurrentSectionName() {
        return currentSectionName;
    }

    public void setCurrentSectionName(String currentSectionName) {
        this.currentSectionName = currentSectionName;
    }

    public int getCurrentSubId() {
        return currentSubId;
    }

    public void setCurrentSubId(int currentSubId) {
        this.currentSubId = currentSubId;
    }

    public void setVariableManager(TelbetixVariableManager variableManager) {
        this.variableManager = variableManager;
    }

    public TelbetixVariableManager getVariableManager() {
        return variableManager;
    }

    public void setRemainingLines(List<String> lines) {
        this.remainingLines = lines;
    }

    public List<String> getRemainingLines() {
        return remainingLines;
    }

    public ScpSch getScpsch() {
        return scpsch;
    }

    public void setScpsch(ScpSch scpsch) {
        this.scpsch = scpsch;
    }

    public App getExecutionApp() {
        return executionApp;
    }

    public void setExecutionApp(App executionEnv) {
        this.executionApp = executionEnv;
    }
}
