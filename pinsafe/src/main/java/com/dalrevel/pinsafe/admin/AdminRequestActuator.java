/*
 * Declares the top-level admin request actuator: its response element is named AdminResponse, and
 * it hands its superclass a table that ties each of six request element names to the actuator
 * class for that operation.
 */
package com.dalrevel.pinsafe.admin;

import java.util.HashMap;

public final class AdminRequestActuator extends AbstractRequestActuator
{
   private static final HashMap<String, Class<? extends AbstractActuator>> STRING_ACTION;

   static
   {
      STRING_ACTION = new HashMap<String, Class<? extends AbstractActuator>>();

      // Keys are looked up by exact, case-sensitive HashMap match, so "create" would not find
      // AdminCreateActuator.
      STRING_ACTION.put("Create", AdminCreateActuator.class);
      STRING_ACTION.put("Delete", AdminDeleteActuator.class);
      STRING_ACTION.put("Read", AdminReadActuator.class);
      STRING_ACTION.put("Report", ReportActuator.class);
      STRING_ACTION.put("Reset", AdminResetActuator.class);
      STRING_ACTION.put("Update", AdminUpdateActuator.class);
   }

   public AdminRequestActuator()
   {
      super("AdminResponse", STRING_ACTION);
   }
}
