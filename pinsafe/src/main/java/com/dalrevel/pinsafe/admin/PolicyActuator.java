package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class PolicyActuator extends AbstractUserFunctionActuator
{
   private static final HashMap<String, PINsafeUser.PolicyFlag> STRING_FLAG = new HashMap<String, PINsafeUser.PolicyFlag>(
         PINsafeUser.PolicyFlag.values().length);

   static
   {
      STRING_FLAG.put("changePin", PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN);
      STRING_FLAG.put("disabled", PINsafeUser.PolicyFlag.DISABLED);
      STRING_FLAG.put("locked", PINsafeUser.PolicyFlag.LOCKED);
      STRING_FLAG.put("pinNeverExpires", PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES);
   }

   private Map<PINsafeUser.PolicyFlag, Boolean> flags;

   public PolicyActuator()
   {
      super("Policy", STRING_FLAG.keySet());

      flags = new HashMap<PINsafeUser.PolicyFlag, Boolean>(STRING_FLAG.size());
   }

   /**
    * Action the admin command.
    * @param repositoryId The ID of the repository.
    * @return The Element. The Element object.
    */
   @Override
   Element action(int repositoryId)
   {
      boolean result = true;

      PINsafeUser user = this.user.getUser();

      for (Map.Entry<PINsafeUser.PolicyFlag, Boolean> entry : flags.entrySet())
      {
         result &= user.setPolicyFlag(entry.getKey(), entry.getValue());
      }

      return tag(result);
   }

   /**
    * Check and retrieve for each of the xml tags attributes.
    * @param attributes The Attributes to use to populte the content of the flags.
    */
   @Override
   void processAttributes(Attributes attributes)
   {
      for (int index = attributes.getLength(); index-- > 0;)
      {
         flags.put(STRING_FLAG.get(attributes.getQName(index)), Boolean.parseBoolean(attributes
               .getValue(index)));
      }
   }

   /**
    * Populate the Element object for the users policy.
    * @param user The user to have the policy associated with.
    * @return The Element. The Element object with the users policy information.
    */
   @SuppressWarnings("boxing")
   @Override
   public Element read(PINsafeUser user)
   {
      required = true;

      Element reply = tag(true);

      Set<PINsafeUser.PolicyFlag> policy = user.getPolicyFlags();

      for (Map.Entry<String, PINsafeUser.PolicyFlag> entry : STRING_FLAG.entrySet())
      {
         if (policy.contains(entry.getValue()))
         {
            reply.addAttribute(new String[] { entry.getKey(), "true" });
         }
      }

      return reply;
   }
}
