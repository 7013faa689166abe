/*
 * Implements the radserver3 access factory so each createAccessImpl call returns a new
 * RadiusAccess instance.
 */
package com.dalrevel.pinsafe.radius;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessImplFactory;

public class RadiusAccessFactory implements AccessImplFactory
{
   public AccessImpl createAccessImpl()
   {
      return new RadiusAccess();
   }
}
