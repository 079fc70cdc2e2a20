package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exemple use case:
 * <p>
 * CLASSE USR
 * 1 DA_CLASSE=USR
 * 2 NOME=STR[1..15]
 * 3 MYGROUP=STR[1..10]|GRP
 * 4 STUDY=STR'1..2]|STD
 * <p>
 * OAV#3+OAV#4 di USR
 * <p>
 * FRM #USR.STD.LVL_STUDI
 * <p>
 * => Livello studi di uno studente
 * ================================================================================================================
 * <p>
 * CLASSE STD
 * 1 DA_CLASSE=STD
 * 2 CODICE_STUDIO=STR[1..2]
 * 3 LVL_STUDI=STR[1..2]
 * <p>
 * <p>
 * FORMULA SINTEXT: #EntityClass ; Id1 , Id2 ... IdN #EntityClass; Id1 , Id2 ... IdN . (Oav1 . Oav2 . ... . OavM)
 * -----------------------------------------------------------------------------------------------------------------
 * <p>
 * Engine to calculate an OAV value following one or more Entity links
 * in order to retrieve the OAV value in the last entity.
 * In order to follow every link, a Formula entity is needed to find
 * the next entity instance and Oav code to be queried.
 * <p>
 * [USR][#STD#GEN#OGN:CITY|TOWN]
 * <p>
 * [EntityClass IdOAV Values][;...][EntityClass IdOAV Values].[OAV],[OAV]...
 */
public class OAVFormulaResolver {
    private final static Logger LOGGER = LoggerFactory.getLogger(OAVFormulaResolver.class.getName());
    private final ExecutionContext context;
    private final EntityManagerFactory<Entity> entityManagerFactory;

    public OAVFormulaResolver(ExecutionContext context, EntityManagerFactory<Entity> entityManagerFactory) {
        this.context = context;
        this.entityManagerFactory = entityManagerFactory;
    }

    /**
     * Parses raw string into an OAVFormulaModel which can be resolved
     */
    public OAVFormulaModel parse(String rawFormula) {
        return OAVFormulaModel.fromString(rawFormula);
    }

    /**
     * Resolve a raw formula string
     *
     * @throws IllegalArgumentException
     */
    public Iterator<Object> resolve(String rawFormula) throws IllegalArgumentException {
        return resolve(parse(rawFormula));
    }

    /**
     * Resolve each instance expressed in the formula
     */
    public Iterator<Object> resolve(OAVFormulaModel formula) {
        List<Object> result = new ArrayList<>();
        LOGGER.info("Starting Formula Resolution for {}", formula.toString());
        try (TelbetixSpan telbetixSpan = new TelbetixSpan()) {
            telbetixSpan.startSpan("Formula Resolution");

            String startingEntityClass = formula.getEntityClass();

            for (String instanceId : formula.getInstanceIdSet()) {
                // Reset for each instance so a value from the previous id cannot leak into this
                // result.
                Object currentEntityOav = null;
                String currentEntityClass = startingEntityClass;
                String currentInstanceId = instanceId;

                for (String oavCode : formula.getOavsToRetrieve()) {
                    try (EntityManager<Entity> eManager = entityManagerFactory.createEntityManager(context,
                            currentEntityClass)) {
                        String idOavCode = eManager.getDefinition().getIdOav();

                        EntityRepositoryContext ec = new EntityRepositoryContext();
                        // Looks up only by the id OAV and reads just the id and the target OAV,
                        // keeping each hop's query narrow.
                        ec.setFilters(List.of(new FilterModel(idOavCode, Operator.equals, currentInstanceId)));
                        ec.setProjections(
                                List.of(new ProjectionModel(idOavCode, true), new ProjectionModel(oavCode, true)));
                        Iterator<Entity> foundEntitiesIt = eManager.find(ec).iterator();
                        // find entity with id equals to instanceId
                        if (!foundEntitiesIt.hasNext()) {
                            LOGGER.warn("No results found for instanceID {}. Stopped at type {}.",
                                    instanceId,
                                    eManager.getDefinition().getEntityClass());
                            currentEntityOav = null;
                            break;
                        }

                        // Only the first match is used, even if the id filter returns several
                        // entities.
                        Entity currentEntity = foundEntitiesIt.next();

                        currentEntityOav = currentEntity.getOavs().get(oavCode);

                        // Get next entity class
                        currentEntityClass = ((EntityOavDefinition) eManager.getDefinition().getOavs().get(oavCode)).getEntityClass();
                        // Get next instance id
                        currentInstanceId = currentEntityOav.toString();
                    } catch (Exception e) {
                        // Errors are logged and not rethrown, so a failed hop never fails the
                        // whole resolution; it stops this instance's chain, like a missing link.
                        LOGGER.error(e.getMessage(), e);
                        currentEntityOav = null;
                        break;
                    }
                }
                if (currentEntityOav != null) {
                    result.add(currentEntityOav);
                }
            }
        }
        return result.iterator();
    }
}
