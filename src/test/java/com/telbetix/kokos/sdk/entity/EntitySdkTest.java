/*
 * Checks the entity SDK without a server. A shared registry resolves an entity class by an exact
 * rule first and a wildcard second. A one-time startup binds annotated entity classes to
 * repositories for both the class-keyed and the name-keyed manager APIs. A converter turns typed
 * values into single cell strings and back. The registry and the manager are process-wide
 * singletons, so the init test resets the manager before and after its run; the converter tests
 * build their definitions with the local oav helper and share no state.
 */
package com.telbetix.kokos.sdk.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbetix.kokos.entity.OktestRecord;
import com.telbetix.kokos.entity.OktestRecordRepository;
import com.telbetix.kokos.entity.TestNote;
import com.telbetix.kokos.entity.TestNoteRepository;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.exception.EntityManagerInitException;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryNotFoundException;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules of the one entity SDK: registry rules, the startup registration of annotated
 * entities, and the nested value conversions.
 */
class EntitySdkTest {

    @Test
    void theRegistryMatchesExactRulesBeforeWildcards() {
        // The repository is kept so the wildcard lookup below can be checked by identity, not only
        // by type.
        TestNoteRepository notes = new TestNoteRepository();
        EntityRegistry.getInstance().register("OK*", new TestNote(), notes);
        // Registered after the wildcard, so an exact match wins because of its kind of rule, not
        // because of registration order.
        EntityRegistry.getInstance().register("OKNOTE", new TestNote(), new TestNoteRepository());
        // OKXYZ has no exact rule, so it falls to OK*, whose repository is the instance kept
        // above.
        assertSame(notes, EntityRegistry.getInstance().getRegistryEntry("OKXYZ").getEntityRepository());
        // OKNOTE matches both rules; the definition the manager gets carries the exact class name.
        assertEquals("OKNOTE", new EntityManager<>("OKNOTE").getDefinition().getEntityClass());
        // CNCLI matches neither rule registered here, so the lookup throws instead of returning an
        // entry.
        assertThrows(EntityNotFoundException.class, () -> EntityRegistry.getInstance().getRegistryEntry("CNCLI"));
    }

    @Test
    void initRegistersTheAnnotatedEntitiesOnceForBothApis() throws Exception {
        // Clears any manager left by an earlier test, since init refuses to run a second time, as
        // checked below.
        EntityManager.reset();
        OktestRecordRepository repository = new OktestRecordRepository();
        EntityManager.init(new EntityManagerConfig().register(OktestRecord.class, repository));
        assertSame(repository, EntityManager.getInstance().getRepository(OktestRecord.class));
        // Only OktestRecord was registered, so asking for another class throws.
        assertThrows(RepositoryNotFoundException.class, () -> EntityManager.getInstance().getRepository(TestNote.class));
        // A second init on a live manager throws, even with an empty config.
        assertThrows(EntityManagerInitException.class, () -> EntityManager.init(new EntityManagerConfig()));

        // The same registration is reached by the entity name OKTST; try-with-resources closes the
        // manager.
        try (EntityManager<EntityInterface> manager = new EntityManager<>("OKTST", null)) {
            EntityDefinition definition = manager.getDefinition();
            assertEquals("I/05", definition.getIdOav());
            assertEquals("J1STR", definition.getOavs().get("I/01").getEntityClass(), "an OAV's class is its type and parameter");
            // findById goes through the repository registered above, and the OAV value comes back
            // as an Optional.
            assertEquals("Entity manager init", manager.findById("TST001").getOavValue("I/01").orElseThrow());
            assertInstanceOf(OktestRecord.class, manager.newInstance());
        }
        // Reset again so that later tests can init their own manager.
        EntityManager.reset();
    }

    @Test
    void nestedStructuresAndListsConvertBothWays() {
        EntityOavDefinition flag = oav("V2SI/NO", DataTypeDefinition.BOOLEAN);
        EntityOavDefinition name = oav("J1STR", DataTypeDefinition.STRING);
        EntityOavDefinition structure = oav("KS", DataTypeDefinition.OBJECT);
        // Map.of is immutable, so it is copied into a LinkedHashMap that accepts the put below and
        // keeps NAM before ACT; the cell string follows this definition order, not the order of
        // the value maps.
        structure.setOavs(new java.util.LinkedHashMap<>(Map.of("NAM", name)));
        structure.getOavs().put("ACT", flag);
        EntityOavDefinition list = oav("KL", DataTypeDefinition.OBJECT_ARRAY);
        // Every item of the list shares this one structure definition.
        list.setItems(structure);

        List<Map<String, Object>> value = List.of(Map.of("NAM", "a", "ACT", true), Map.of("NAM", "b", "ACT", false));
        String cell = EntityConverterManager.valueToCellValue(list, value);
        // Each item is written as its index followed by its fields in brackets, so the first map
        // becomes 0(NAM(a)ACT(1)); false is written as a blank, giving ACT( ) in the second item.
        assertEquals("0(NAM(a)ACT(1)) 1(NAM(b)ACT( ))", cell);
        // Reading the cell back gives maps equal to the input, so 1 and the blank turn back into
        // true and false.
        assertEquals(value, EntityConverterManager.cellValueToValue(list, cell));

        EntityOavDefinition dates = oav("JLD8", DataTypeDefinition.DATE_ARRAY);
        // A date array needs an item definition that says how each element is written.
        dates.setItems(oav("D8", DataTypeDefinition.DATE));
        List<Date> days = List.of(new GregorianCalendar(2024, Calendar.DECEMBER, 31).getTime());
        assertEquals(days, EntityConverterManager.cellValueToValue(dates, EntityConverterManager.valueToCellValue(dates, days)));
    }

    @Test
    void theDefaultConverterReadsBackItsOwnDatesAndStringLists() {
        EntityOavDefinition day = oav("J1DAT", DataTypeDefinition.DATE);
        Date date = new GregorianCalendar(2024, Calendar.DECEMBER, 31).getTime();
        // The date written by valueToCellValue with no custom format must parse back to the same
        // millisecond value.
        assertEquals(date, EntityConverterManager.cellValueToValue(day, EntityConverterManager.valueToCellValue(day, date)));
        EntityOavDefinition tags = oav("J1TAG", DataTypeDefinition.STRING_ARRAY);
        List<String> values = List.of("a", "b");
        // A two-item string list must come back as the same two items in the same order.
        assertEquals(values, EntityConverterManager.cellValueToValue(tags, EntityConverterManager.valueToCellValue(tags, values)));
    }

    /**
     * Builds a bare OAV definition with only its class and data type set; structures and lists add
     * their children afterwards.
     */
    private static EntityOavDefinition oav(String entityClass, DataTypeDefinition dataType) {
        EntityOavDefinition definition = new EntityOavDefinition();
        definition.setEntityClass(entityClass);
        definition.setDataType(dataType);
        return definition;
    }
}
