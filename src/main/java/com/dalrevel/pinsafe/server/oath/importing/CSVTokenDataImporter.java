/*
 * Reads token data as text, one token per line, and builds a HOTP or TOTP token for each line that
 * holds a serial and a seed. The token kind and the tokens' settings come from an OATH manager,
 * either one set through the setter or the shared instance. The file variant only opens a reader
 * and passes it to importData.
 */
package com.dalrevel.pinsafe.server.oath.importing;

import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.OathConfig;
import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.TotpToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

class CSVTokenDataImporter implements TokenDataImporter {

    ConfigXmlOathManager configXmlOathManager;

    public void setConfigXmlOathManager(ConfigXmlOathManager configXmlOathManager) {
        this.configXmlOathManager = configXmlOathManager;
    }

    private ConfigXmlOathManager getConfigXmlOathManager() {
        if (null == configXmlOathManager) {
            return ConfigXmlOathManager.getInstance();
        }
        return configXmlOathManager;
    }

    @Override
    public List<OathToken> importData(final Readable source) {
        final Scanner scanner = new Scanner(source);
        try {
            final List<OathToken> tokens = new LinkedList<OathToken>();
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();

                // fields are separated by comma or whitespace.
                final String[] fields = line.split("[,\\s]");

                // only the first two non-empty fields (serial and seed) are used.
                String serialId = null;
                String seed = null;
                // Every imported token starts at event count 0.
                int eventCount = 0;

                for (String field : fields) {
                    // Adjacent separators leave empty strings in the split result, and these are
                    // skipped; for example "S1, K1" splits into ["S1", "", "K1"], giving serial S1
                    // and seed K1.
                    if (field == null || "".equals(field)) {
                        continue;
                    }
                    if (serialId == null) {
                        serialId = field;
                        continue;
                    }
                    if (seed == null) {
                        seed = field;
                        break;
                    }
                }

                // A line with fewer than two non-empty fields, a blank line included, produces no
                // token and no error.
                if (seed != null) {
                    final OathToken token;

                    // Any type other than TOTP, null included, gives a HOTP token.
                    if (OathConfig.TOTP.equals(getConfigXmlOathManager().getTokenType())) {
                        token = new TotpToken(getConfigXmlOathManager());
                    } else {
                        token = new HotpToken(getConfigXmlOathManager());
                    }
                    // The time of import becomes the token's timestamp.
                    token.initialise(seed, serialId, eventCount, new Timestamp(new Date().getTime()));
                    tokens.add(token);
                }
            }

            return tokens;
        } finally {
            // Closing the Scanner also closes the source when it is Closeable, such as the
            // FileReader from importDataFromFile. Scanner also swallows read errors, so a failing
            // read ends the loop as end of input would.
            scanner.close();
        }
    }

    @Override
    public List<OathToken> importDataFromFile(final String source) throws IOException {
        final File file = new File(source);

        return importData(new FileReader(file));
    }
}
