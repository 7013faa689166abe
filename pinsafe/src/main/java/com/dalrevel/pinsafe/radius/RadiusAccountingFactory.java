/*
 * Implements the radserver3 accounting factory so each createAccountingImpl call builds and
 * returns a new RadiusAccounting instance.
 */
package com.dalrevel.pinsafe.radius;

import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingImplFactory;

public class RadiusAccountingFactory implements AccountingImplFactory
{
   public AccountingImpl createAccountingImpl()
   {
      return new RadiusAccounting();
   }
}
