package com.dalrevel.pinsafe.server.oath.importing;

import com.dalrevel.pinsafe.server.oath.token.OathToken;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * Interface to a class which can import token configuration data.
 * </p>
 *
 */
public interface TokenDataImporter {

    /**
     * <p>
     * Import the token data from a readable source
     * </p>
     *
     * @param source the data source to be read.
     * @return a list of {@link OathToken tokens}
     */
    List<OathToken> importData(final Readable source) throws IOException;

    /**
     * <p>
     * Import the token data from the file which has the name <code>source</code>
     * </p>
     *
     * @param source name of the file to be imported.
     * @return a list of {@link OathToken tokens}
     */
    List<OathToken> importDataFromFile(final String source) throws IOException;
}
