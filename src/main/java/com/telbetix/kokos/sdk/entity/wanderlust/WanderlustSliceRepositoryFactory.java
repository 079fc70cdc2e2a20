/*
 * Keeps a process-wide registry that maps DataSourceDefinition types to WanderlustSliceRepository
 * implementations, and builds a new repository for a given definition. registerRepository looks up
 * the no-argument constructor once and appends a descriptor. create walks the descriptors in
 * registration order and instantiates the first one whose definition type is the definition's
 * class or a supertype of it. Lookups iterate a snapshot of the copy-on-write list without
 * locking. Registrations take a lock, so the duplicate check and the add happen together.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class WanderlustSliceRepositoryFactory {
  /**
   * Static, so it is shared by every factory instance. Order matters because create returns the
   * first match. A descriptor registered earlier for a superclass wins over a later one for its
   * subclass, since duplicates are rejected only on exact class equality.
   */
  private static final List<RepositoryDescriptor> REPOSITORIES = new CopyOnWriteArrayList<>();

  public WanderlustSliceRepository create(DataSourceDefinition dataSourceDefinition)
      throws Exception {
    // Runs before the null check, so it happens on every call, including calls that then fail.
    WanderlustBootstrap.initialize();

    if (dataSourceDefinition == null) {
      throw new Exception("EntityDefinition not found");
    }

    for (RepositoryDescriptor repository : REPOSITORIES) {
      // isAssignableFrom also matches subclasses. For example, a descriptor registered for
      // DataSourceDefinition itself would match any definition.
      if (repository.dataSourceDefinitionClass().isAssignableFrom(dataSourceDefinition.getClass())) {
        // Every call returns a new instance. An exception thrown by the constructor reaches the
        // caller wrapped in an InvocationTargetException.
        return repository.constructor().newInstance();
      }
    }

    // The message lists the registered definition class names, sorted, to show what would have
    // matched.
    throw new Exception(
        "No WanderlustSliceRepository registered for datasource definition class: "
            + dataSourceDefinition.getClass().getName()
            + ". Registered datasource definition classes: "
            + getRegisteredDataSourceDefinitionClasses());
  }

  /**
   * Registering the same definition class with the same repository class again returns quietly. A
   * different repository class for an already-registered definition class throws
   * IllegalStateException.
   */
  public static void registerRepository(
      Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
      Class<? extends WanderlustSliceRepository> repositoryClass) {
    Objects.requireNonNull(dataSourceDefinitionClass, "dataSourceDefinitionClass cannot be null");
    Objects.requireNonNull(repositoryClass, "repositoryClass cannot be null");

    Constructor<? extends WanderlustSliceRepository> constructor;
    try {
      // getDeclaredConstructor also finds non-public constructors, but newInstance in create needs
      // one that is accessible from this class, because setAccessible is never called.
      constructor = repositoryClass.getDeclaredConstructor();
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(
          "WanderlustSliceRepository "
              + repositoryClass.getName()
              + " must declare an empty constructor",
          e);
    }

    // Without this lock, two threads could both pass the duplicate scan and add conflicting
    // descriptors for one definition class.
    synchronized (REPOSITORIES) {
      for (RepositoryDescriptor repository : REPOSITORIES) {
        if (repository.dataSourceDefinitionClass().equals(dataSourceDefinitionClass)) {
          if (repository.repositoryClass().equals(repositoryClass)) {
            return;
          }
          throw new IllegalStateException(
              "Multiple WanderlustSliceRepository implementations registered for"
                  + " datasource definition class "
                  + dataSourceDefinitionClass.getName()
                  + ": "
                  + repository.repositoryClass().getName()
                  + ", "
                  + repositoryClass.getName());
        }
      }
      REPOSITORIES.add(
          new RepositoryDescriptor(dataSourceDefinitionClass, constructor, repositoryClass));
    }
  }

  private static List<String> getRegisteredDataSourceDefinitionClasses() {
    // The TreeSet sorts the names alphabetically, so the error message is stable whatever the
    // registration order.
    TreeSet<String> classes = new TreeSet<>();
    for (RepositoryDescriptor repository : REPOSITORIES) {
      classes.add(repository.dataSourceDefinitionClass().getName());
    }
    return Collections.unmodifiableList(new ArrayList<>(classes));
  }

  /**
   * repositoryClass is kept beside the constructor for the duplicate check and for error messages.
   */
  private record RepositoryDescriptor(
      Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
      Constructor<? extends WanderlustSliceRepository> constructor,
      Class<? extends WanderlustSliceRepository> repositoryClass) {}
}
