package com.dalrevel.pinsafe.utility;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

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
    logger.debugEntering();
    String string = create(10L);
    logger.debugLeaving(string);
    return string;
  }

  /***
   * Create a unique security string matching the length set for OTCs if
   * specified.
   *
   * @param isPinless flag to decide whether OTC length or default length applicable.
   * @return String created.
   */
  public String create(boolean isPinless) {
    logger.debugEntering();
    String string = create(isPinless ? ConfigurationStore
        .getSection("policy").getGroup("pin")
        .getLong("otclength") : 10L);
    logger.debugLeaving(string);
    return string;
  }

  /**
   * Create * unique security strings of the specified length.
   *
   * @param count of unique SecurityStrings.
   * @param length of chars in SecurityStrings
   * @return String [] array created.
   */
  public String[] create(int count, long length) {
    logger.debugEntering(count);
    String[] strings =
        createStrings(count, length, CharacterType.valueOf(securityStringChoice
            .getValue()));
    logger.debugLeaving(strings);
    return strings;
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
    logger.debugEntering();
    String[] strings =
        create(count,
            (user
                .getGroups()
                .contains(PINsafeUser.UserFunction.PINLESS)) ? ConfigurationStore
                .getSection("policy").getGroup("pin")
                .getLong("otclength") : 10L);
    logger.debugLeaving(strings);
    return strings;
  }

  /**
   * Create the Security String.
   *
   * @param length (number of characters).
   * @return String created unique security string.
   */
  public String create(long length) {
    logger.debugEntering();
    String[] securityStrings = create(1, length);
    logger.debugLeaving(securityStrings[0]);
    return securityStrings[0];
  }

  /**
   * Create's the security string.
   *
   * @param length (number of characters).
   * @param type set of CharacterType options to create the security string.
   * @return String created unique security string.
   */
  protected String createString(long length, CharacterType type) {
    logger.debugEntering();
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
    logger.debugLeaving();
    return buf.toString();
  }

  private String[] createStrings(int count, long length, CharacterType type) {
    logger.debugEntering(count);
    String[] strings = new String[count];
    for (int c = 0; c < count; c++) {
      strings[c] = createString(length, type);
    }
    logger.debugLeaving(strings);
    return strings;
  }

  /**
   * Register the relevant choice configuration items.
   */
  public static void registerConfiguraton() {
    logger.debugEntering();
    securityStringChoice =
        ConfigurationStore.getSection("policy").getGroup("general")
        .getChoice("security_string_type");
    securityStringChoice.registerOptions(securityStringOptions);
    nonExistentChoice =
        ConfigurationStore.getSection("policy").getGroup("general")
        .getChoice("faketype");
    nonExistentChoice.registerOptions(new String[] {"mixed", "pinless", "pinned"});
    nonExistentChoice.setDefault("pinned");
    logger.debugLeaving();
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
