/*
 * Lists the actions available for one entity: obj1's type and parameter together name the entity
 * class, obj1's code is looked up by id, and each action node that the entity manager resolves for
 * that entity is written out as a tree node.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;

public class KS_202_01C extends KokosService {
  @ServiceMethod("")
  @DocsServiceMethod(
      component = "TRE",
      function = "",
      description = "Returns the list of Entity actions",
      obj1 = @DocsServiceParam(param = "[T1];[P1];[K1]", description = "The entity t,p,k"))
  public void getActions(Fun fun, ExecutionContext context) throws Exception {
    String type = fun.getObj1().getT();
    String parameter = fun.getObj1().getP();
    String code = fun.getObj1().getK();

    // Type and parameter are joined with no separator to form the class name, and
    // try-with-resources closes the manager once all actions are written.
    try (EntityManager<EntityInterface> em = new EntityManager<>(type + parameter, context)) {
      EntityInterface entity = em.findById(code);
      for (TelbetixDataNode action : em.resolveActions(entity)) {
        writeDataNode(action, false);
      }
    }
  }
}
