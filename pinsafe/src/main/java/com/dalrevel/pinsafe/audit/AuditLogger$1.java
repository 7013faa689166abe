/*
 * Empty class in the audit package, with no fields or methods.
 */
package com.dalrevel.pinsafe.audit;

class AuditLogger$1
{
}
