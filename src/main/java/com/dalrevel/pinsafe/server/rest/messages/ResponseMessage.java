package com.dalrevel.pinsafe.server.rest.messages;

/**
 * Base for all response message classes
 */
public abstract class ResponseMessage {
    /**
     * Seed and multiplier for subclass hashCode methods: start from 17, then multiply by 31 before
     * adding each field's hash.
     */
    protected static final int HASHCODE_ODD_NUMBER1 = 17;
    protected static final int HASHCODE_ODD_NUMBER2 = 31;
}
