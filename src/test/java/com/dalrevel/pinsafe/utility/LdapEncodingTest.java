package com.dalrevel.pinsafe.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LdapEncodingTest {

    @Test
    void distinguishedNameRoundTripsThroughItsLinkForm() {
        String dn = "CN=Smith\\, John #2,OU=Sales & Support;x,DC=example,DC=com";
        String link = LdapEncoding.encodeLdapString(dn);
        assertTrue(link.matches("[A-Za-z0-9,._\\-%#;]*"), link);
        assertTrue(link.startsWith("CN%3dSmith#5c;,%20John%20#23;2,OU%3dSales%20#26;%20Support#3b;x"), link);
        assertEquals(dn, LdapEncoding.decodeLdapString(link));
        // A literal "%3d" in a name survives the round trip.
        assertEquals("cn=a%3d", LdapEncoding.decodeLdapString(LdapEncoding.encodeLdapString("cn=a%3d")));
    }

    @Test
    void plainNameDecodesUnchanged() {
        assertEquals("cn=John Smith,ou=Users,dc=example", LdapEncoding.decodeLdapString("cn=John Smith,ou=Users,dc=example"));
        assertEquals("cn=a#b", LdapEncoding.decodeLdapString("cn=a#b"));
    }

    @Test
    void caseInsensitiveSetMatchesNamesInAnyCase() {
        CaseInsensitiveStringSet set = new CaseInsensitiveStringSet();
        set.addAll(Arrays.asList("bob", "Alice", "BOB", "carol"));
        assertEquals(3, set.size());
        assertTrue(set.contains("ALICE"));
        assertTrue(set.contains("Bob"));
        assertFalse(set.contains("dave"));
        List<String> names = new java.util.ArrayList<String>(set.getStringSet());
        assertEquals(Arrays.asList("Alice", "bob", "carol"), names);
    }
}
