/*
 * Parses a formula string into an entity class, a set of instance ids and an ordered list of OAVs
 * to retrieve. fromString validates the whole string against FORMULA_PATTERN before splitting it,
 * so the split steps can rely on its shape.
 */
package com.telbetix.kokos.entities.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class OAVFormulaModel {

    /**
     * The pattern requires uppercase letters, then one or more dot-separated uppercase or digit
     * ids, then one or more segments each started by % or ;.
     */
    public static final String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;][A-Z0-9/§$]+)+$";
    /**
     * Matches any string that contains at least one % or ; anywhere.
     */
    public static final String SIMPLE_FORMULA_PATTERN = ".*[%;].*";

    private String entityClass;
    
    private Set<String> instanceIdSet;

    private List<String> oavsToRetrieve;

    public OAVFormulaModel(String entityClass, Set<String> instanceIdSet, List<String> oavsToRetrieve) {
        this.entityClass = entityClass;
        this.instanceIdSet = instanceIdSet;
        this.oavsToRetrieve = oavsToRetrieve;
    }

    public static OAVFormulaModel fromString(String formula) throws IllegalArgumentException {

        if(!validateRawFormula(formula)) {
            throw new IllegalArgumentException("Invalid formula format");
        }

        // Splitting ORDER.A1.B2%G/12;G/40 gives ORDER.A1.B2, then G/12, then G/40.
        String[] parts = formula.split("[%;]");
        
        String entityClassAndInstanceIds = parts[0];
        String[] entityParts = entityClassAndInstanceIds.split("\\.");
        String entityClass = entityParts[0];
        // The ids go into a HashSet, so duplicates collapse and their order is lost. In the
        // example above the set is {A1, B2}.
        Set<String> instanceIdSet = new HashSet<>();
        for(int i = 1; i < entityParts.length; i++) {
            instanceIdSet.add(entityParts[i]);
        }

        List<String> oavsToRetrieve = new ArrayList<>();
        // The OAVs keep their order and duplicates, giving [G/12, G/40] in the example.
        for(int i = 1; i < parts.length; i++) {
            oavsToRetrieve.add(parts[i]);
        }

        return new OAVFormulaModel(entityClass, instanceIdSet, oavsToRetrieve);

    }

    public static boolean validateRawFormula(String formula) {
        return Pattern.matches(FORMULA_PATTERN, formula);
    }

    @Override
    public String toString() {
        return "OAVFormulaModel [startingEntity=" + entityClass + ", instanceIdSet=" + instanceIdSet
                + ", oavsToRetrieve=" + oavsToRetrieve + "]";
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public Set<String> getInstanceIdSet() {
        return instanceIdSet;
    }

    public void setInstanceIdSet(Set<String> instanceIdSet) {
        this.instanceIdSet = instanceIdSet;
    }

    public List<String> getOavsToRetrieve() {
        return oavsToRetrieve;
    }

    public void setOavsToRetrieve(List<String> oavsToRetrieve) {
        this.oavsToRetrieve = oavsToRetrieve;
    }

}
