package com.dalrevel.pinsafe.server.oath.importing;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * Manager interface to the available
 * {@link com.dalrevel.pinsafe.server.oath.importing.TokenDataImporter
 * TokenDataImporter} implementations.
 * </p>
 *
 * <p>
 * This manager uses factory methods to hide the actual implementation classes.
 * </p>
 *
 * <p>
 * There is currently no database look-up of available token importers.
 * </p>
 *
 */
public class OathTokenDataImportManager {

    /**
     * Each constant makes its own importer. UNKNOWN yields null, which the import and delete
     * methods report as "no importer".
     */
    public enum ImporterType {

        UNKNOWN {
            @Override
            TokenDataImporter getImporter() {
                return null;
            }

        },
        CSV {
            @Override
            TokenDataImporter getImporter() {
                return new CSVTokenDataImporter();
            }

        };

        abstract TokenDataImporter getImporter();
    }

    private static PINsafeLogger logger = PINsafeLogger.getLogger(OathTokenDataImportManager.class);

    private static OathTokenDataImportManager instance;

    /**
     * Lazily creates one shared instance. There is no synchronisation here.
     */
    public static OathTokenDataImportManager getInstance() {
        if (instance == null) {
            instance = new OathTokenDataImportManager();
        }

        return instance;
    }

    private OathTokenDataImportManager() {
    }

    /**
     * <p>
     * Delete tokens using the specified importer defined by "type".
     * </p>
     *
     * @param source the data source to be read.
     * @param type as per {@link ImporterType}.
     * @param errors if an importer is not found for the "type" or reading
     * fails then an error message is added to this list.
     * @return the number of tokens deleted, 0 if no importer was found, -1 on
     * a read error.
     */
    public int deleteTokenData(final Readable source, final ImporterType type, final List<String> errors) {
        // The type must not be null, because getImporterForType calls a method on it.
        final TokenDataImporter importer = getImporterForType(type);

        if (importer == null) {
            logger.error("OATH_NO_IMPORTER");
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("OATH_NO_IMPORTER"));
            }
            // An empty source also returns 0. Only the errors list tells that case apart from a
            // missing importer.
            return 0;
        }

        try {
            final List<OathToken> tokens = importer.importData(source);

            final Mode mode = ModeManager.getMode();
            int count = 0;

            for (final OathToken token : tokens) {
                // Tokens are matched by serial number only. The seed read from the source is not
                // used for deletion.
                if (mode.deleteOathToken(token.getSerialNumber())) {
                    count++;
                } else {
                    // Failed deletions are logged and left out of the count, so the result can be
                    // lower than the number of lines read.
                    logger.error("OATH_DELETE_FAILED", token.getSerialNumber());
                }
            }
            
            return count;
        } catch (final IOException e) {
            logger.error("OATH_ERROR_IMPORTING", e);

            if (errors != null) {
                errors.add(LanguageStore.getPhrase("OATH_ERROR_IMPORTING"));
            }
        }

        return -1;
    }

    /**
     * <p>
     * Delete tokens using the specified importer defined by "type".
     * </p>
     *
     * @param source the name of a file to be read.
     * @param type as per {@link ImporterType}
     * @param errors if an importer is not found for the "type" or the file
     * cannot be read then an error message is added to this list.
     * @return the number of tokens deleted, 0 if no importer was found, -1 on
     * a read error.
     */
    public int deleteTokenDataFromFile(final String source, final ImporterType type, final List<String> errors) {
        final File file = new File(source);
        FileReader reader = null;

        try {
            // The FileReader is opened before the importer is looked up. A missing file gives -1
            // whatever the type.
            reader = new FileReader(file);
            return deleteTokenData(reader, type, errors);
        } catch (final FileNotFoundException e) {
            logger.error("OATH_ERROR_FILE_NOT_FOUND", source);

            if (errors != null) {
                errors.add(LanguageStore.getPhrase("OATH_ERROR_FILE_NOT_FOUND", source));
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return -1;
    }

    private TokenDataImporter getImporterForType(final ImporterType type) {
        return type.getImporter();
    }

    /**
     * <p>
     * Import tokens using the specified importer defined by "type".
     * </p>
     *
     * @param source the data source to be read.
     * @param type as per {@link ImporterType}.
     * @param errors if an importer is not found for the "type" or reading
     * fails then an error message is added to this list.
     * @return the number of tokens imported, 0 if no importer was found, -1 on
     * a read error.
     */
    public int importTokenData(final Readable source, final ImporterType type, final List<String> errors) {
        final TokenDataImporter importer = getImporterForType(type);

        if (importer == null) {
            logger.error("OATH_NO_IMPORTER");
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("OATH_NO_IMPORTER"));
            }

            // An empty source also returns 0. Only the errors list tells that case apart from a
            // missing importer.
            return 0;
        }

        try {
            final List<OathToken> tokens = importer.importData(source);

            final Mode mode = ModeManager.getMode();
            int count = 0;
            // create with default type
            final String tokenType = ConfigXmlOathManager.getInstance().getTokenType();

            for (final OathToken token : tokens) {
                // A null result from addOathToken counts as a failure. That failure is logged and
                // left out of the count.
                if (mode.addOathToken(token.getSerialNumber(), token.getSeed(), token.getEventNumber(), tokenType) != null) {
                    count++;
                } else {
                    logger.error("OATH_IMPORT_FAILED", token.getSerialNumber());
                }
            }

            return count;
        } catch (final IOException e) {
            logger.error("OATH_ERROR_IMPORTING", e);

            if (errors != null) {
                // Unlike deleteTokenData, the exception message is passed into the phrase here.
                errors.add(LanguageStore.getPhrase("OATH_ERROR_IMPORTING", e.getMessage()));
            }
        }

        return -1;
    }

    /**
     * <p>
     * Import tokens using the specified importer defined by "type".
     * </p>
     *
     * @param source the name of a file to be read.
     * @param type as per {@link ImporterType}
     * @param errors if an importer is not found for the "type" or the file
     * cannot be read then an error message is added to this list.
     * @return the number of tokens imported, 0 if no importer was found, -1 on
     * a read error.
     */
    public int importTokenDataFromFile(final String source, final ImporterType type, final List<String> errors) {
        final File file = new File(source);
        FileReader reader = null;

        try {
            // The FileReader is opened before the importer is looked up. A missing file gives -1
            // whatever the type.
            reader = new FileReader(file);
            return importTokenData(reader, type, errors);
        } catch (final FileNotFoundException e) {
            logger.error("OATH_ERROR_FILE_NOT_FOUND", source);

            if (errors != null) {
                errors.add(LanguageStore.getPhrase("OATH_ERROR_FILE_NOT_FOUND", source));
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return -1;
    }
}
