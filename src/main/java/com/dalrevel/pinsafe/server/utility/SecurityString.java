package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;

/**
 * Class to generate security strings.
 */
public class SecurityString implements SecurityStringGenerator {

  protected static final PINsafeLogger logger = PINsafeLogger.getLogger(SecurityString.class);

  private static ConfigurationChoice nonExistentChoice;

  private static ConfigurationChoice securityStringChoice;

  private static final String[] securityStringOptions = {
    CharacterType.alpha_numeric.toString(),
    CharacterType.lowercase_letters.toString(),
    CharacterType.mixedcase_letters.toString(),
    CharacterType.numbers.toString(),
    CharacterType.uppercase_letters.toString()
  };

  /***
   * Create a unique security string of the default length (10).
   *
   * @return String created.
   */
  public String create() {
    return create(10L);
  }

  /***
   * Create a unique security string matching the length set for OTCs if
   * specified.
   *
   * @param isPinless flag to decide whether OTC length or default length applicable.
   * @return String created.
   */
  public String create(boolean isPinless) {
    return create(isPinless ? ConfigurationStore
        .getSection("policy").getGroup("pin")
        .getLong("otclength") : 10L);
  }

  /**
   * Create * unique security strings of the specified length.
   *
   * @param count of unique SecurityStrings.
   * @param length of chars in SecurityStrings
   * @return String [] array created.
   */
  public String[] create(int count, long length) {
    return createStrings(count, length, CharacterType.valueOf(securityStringChoice
            .getValue()));
  }

  /**
   * Create * unique security strings of the length appropriate for the user
   * type.
   *
   * @param count of unique SecurityStrings.
   * @param user to create the SecurityString for.
   * @return String [] array created.
   */
  public String[] create(int count, PINsafeUser user) {
    return create(count,
            (user
                .getRights()
                .contains(UserRight.PINLESS)) ? ConfigurationStore
                .getSection("policy").getGroup("pin")
                .getLong("otclength") : 10L);
  }

  /**
   * Create the Security String.
   *
   * @param length (number of characters).
   * @return String created unique security string.
   */
  public String create(long length) {
    String[] securityStrings = create(1, length);
    return securityStrings[0];
  }

  /**
   * Create a security string of the ten digits, each once, for the pinpad.
   *
   * @return String created.
   */
  public String createNumeric() {
    return createString(10L, CharacterType.numbers);
  }

  /**
   * Create's the security string.
   *
   * @param length (number of characters).
   * @param type set of CharacterType options to create the security string.
   * @return String created unique security string.
   */
  protected String createString(long length, CharacterType type) {
    StringBuffer buf = new StringBuffer(10);
    boolean[] charactersUsed = new boolean[256];
    char c = 0;
    for (int n = 0; (length--) > 0; n++) {
      do {
        c = type.getCharacter();
      } while (charactersUsed[c]);
      buf.append(c);
      charactersUsed[c] = true;
    }
    return buf.toString();
  }

  private String[] createStrings(int count, long length, CharacterType type) {
    String[] strings = new String[count];
    for (int c = 0; c < count; c++) {
      strings[c] = createString(length, type);
    }
    return strings;
  }

  /**
   * Register the relevant choice configuration items.
   */
  public static void registerConfiguration() {
    securityStringChoice =
        ConfigurationStore.getSection("policy").registerGroup("general")
        .getChoice("security_string_type");
    securityStringChoice.registerOptions(securityStringOptions);
    nonExistentChoice =
        ConfigurationStore.getSection("policy").registerGroup("general")
        .getChoice("faketype");
    nonExistentChoice.registerOptions(new String[] {"mixed", "pinless", "pinned"});
    nonExistentChoice.setDefault("pinned");
  }

  protected static enum CharacterType {
    alpha_numeric {
      @Override
      public char getCharacter() {
        return Utility.getRandomAlphaNumeric();
      }
    },
    lowercase_letters {
      @Override
      public char getCharacter() {
        return Utility.getRandomLowerAlpha();
      }
    },
    mixedcase_letters {
      @Override
      public char getCharacter() {
        return Utility.getRandomMixedAlpha();
      }
    },
    numbers {
      @Override
      public char getCharacter() {
        return Utility.getRandomDigit();
      }
    },
    uppercase_letters {
      @Override
      public char getCharacter() {
        return Utility.getRandomUpperAlpha();
      }
    };
    public abstract char getCharacter();
  }
}
