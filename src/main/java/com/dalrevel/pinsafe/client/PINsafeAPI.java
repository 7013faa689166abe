/*
 * Holds only compile-time string constants, parameter names under PARAM_ and path names under
 * PATH_, with no methods.
 */
package com.dalrevel.pinsafe.client;

/**
 * Common constants for the PINsafe server API.
 */
public final class PINsafeAPI {
    /**
     * Java inlines these constants into the code that uses them, so that code must be recompiled
     * whenever one of these values changes.
     */
    public final static String PARAM_SESSION_ID = "sessionid";
    public final static String PARAM_USERNAME = "username";
    public final static String PATH_DCINDEX_IMAGE = "DCIndexImage";
    public final static String PATH_DCINDEX_TEXT = "DCIndex";
    public final static String PATH_DC_MESSAGE = "DCMessage";
    public final static String PATH_DCP_MESSAGE = "DCPMessage";
    public final static String PATH_PEER_XML = "PeerXML";
    public final static String PATH_SC_IMAGE = "SCImage";
    public final static String PATH_SC_TEXT = "SCText";
}
