/*
 * Handles the Rights element of a user function. processAttributes records each attribute as a
 * wanted on or off state for one right, and action applies those states to the user's current
 * rights before saving them with setRights. read reports, as attributes set to "true", which of
 * the five named rights the user holds. ADMIN and RADIUS have no attribute name here.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class RightsActuator extends AbstractUserFunctionActuator
{
   private static final HashMap<String, PINsafeUser.UserRight> STRING_RIGHT;

   static
   {
      EnumSet<PINsafeUser.UserRight> enumSet = EnumSet.of(PINsafeUser.UserRight.ADMIN,
            PINsafeUser.UserRight.RADIUS);

      // The complement of ADMIN and RADIUS only sizes the map; the five put calls below decide
      // which names exist.
      enumSet = EnumSet.complementOf(enumSet);

      STRING_RIGHT = new HashMap<String, PINsafeUser.UserRight>(enumSet.size());

      STRING_RIGHT.put("dual", PINsafeUser.UserRight.DUAL);
      STRING_RIGHT.put("helpdesk", PINsafeUser.UserRight.HELPDESK);
      STRING_RIGHT.put("pinless", PINsafeUser.UserRight.PINLESS);
      STRING_RIGHT.put("single", PINsafeUser.UserRight.SINGLE);
      STRING_RIGHT.put("swivlet", PINsafeUser.UserRight.SWIVLET);
   }

   /**
    * Maps each right to its wanted state; rights not named in the request are left as they are.
    */
   private Map<PINsafeUser.UserRight, Boolean> delta;

   public RightsActuator()
   {
      super("Rights", STRING_RIGHT.keySet());

      delta = new HashMap<PINsafeUser.UserRight, Boolean>(STRING_RIGHT.size());
   }

   /**
    * Action the admin command.
    * @param repositoryId The ID of the Repository.
    * @return The Element. The Element object.
    */
   @Override
   Element action(int repositoryId)
   {
      PINsafeUser user = this.user.getUser();

      Set<PINsafeUser.UserRight> rightSet = user.getRights();

      for (Map.Entry<PINsafeUser.UserRight, Boolean> entry : delta.entrySet())
      {
         // Boolean.parseBoolean gave true only for "true" in any case, so "yes" removes the right.
         // Example: dual="true" helpdesk="false" on {SINGLE, HELPDESK} gives {SINGLE, DUAL}.
         if (entry.getValue())
         {
            rightSet.add(entry.getKey());
         }
         else
         {
            rightSet.remove(entry.getKey());
         }
      }

      // A failed save yields a FAIL element; success yields null unless required was set, for
      // example by read.
      return tag(user.setRights(rightSet));
   }

   /**
    * Check and retrieve for each of the xml tags attributes.
    * @param attributes The Attributes to use to populte the content of the rights.
    */
   @Override
   void processAttributes(Attributes attributes)
   {
      for (int index = attributes.getLength(); index-- > 0;)
      {
         delta.put(STRING_RIGHT.get(attributes.getQName(index)), Boolean.parseBoolean(attributes
               .getValue(index)));
      }
   }

   @SuppressWarnings("boxing")
   @Override
   public Element read(PINsafeUser user)
   {
      // Forces tag(true) to return an empty Rights element instead of null; the flag stays set on
      // this instance.
      required = true;

      Element reply = tag(true);

      Set<PINsafeUser.UserRight> rights = user.getRights();

      // Rights the user lacks are left out rather than written as "false".
      for (Map.Entry<String, PINsafeUser.UserRight> entry : STRING_RIGHT.entrySet())
      {
         if (rights.contains(entry.getValue()))
         {
            reply.addAttribute(new String[] { entry.getKey(), "true" });
         }
      }

      return reply;
   }
}
