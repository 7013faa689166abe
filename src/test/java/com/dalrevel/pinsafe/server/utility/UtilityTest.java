package com.dalrevel.pinsafe.server.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class UtilityTest {

    @Test
    void sixBitEncodingsRoundTripEveryLength() {
        Random random = new Random(1);
        for (int length = 0; length <= 70; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            byte[] stored = Utility.to6Bit(data);
            byte[] xml = Utility.to6BitXML(data);
            assertArrayEquals(data, Utility.to8Bit(stored));
            assertArrayEquals(data, Utility.to8BitXML(xml));
            // What is stored is read back through a String, as the callers do.
            assertArrayEquals(data, Utility.to8Bit(new String(stored).getBytes()));
            assertTrue(new String(xml, StandardCharsets.US_ASCII).matches("[A-Za-z0-9+/]*"));
        }
    }

    @Test
    void paddedCredentialsSplitBackIntoTheirFields() {
        String credentials = "1234\n1700000000000\npass\nalice";
        String padded = Utility.pad(credentials, 48);
        assertEquals(48, padded.length());
        String[] fields = padded.split("\n");
        assertEquals("alice", fields[3]);
        assertEquals(credentials + "\nlonger", Utility.pad(credentials + "\nlonger", 10));
    }

    @Test
    void sequencesAreFoundUpDownAndAcrossNine() {
        assertTrue(Utility.isSequence("1234"));
        assertTrue(Utility.isSequence("4321"));
        assertTrue(Utility.isSequence("7890"));
        assertFalse(Utility.isSequence("1243"));
        assertFalse(Utility.isSequence("1111"));
    }

    @Test
    void compliantPinHasTheSizeAndRepeatLimit() {
        for (int i = 0; i < 200; i++) {
            String pin = Utility.getCompliantPIN(10, 0, false);
            assertEquals(10, pin.length());
            assertEquals(10, pin.chars().distinct().count(), pin);
            assertFalse(Utility.isSequence(pin));
        }
    }

    @Test
    void textContentJoinsTextAndCdataOfChildren() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<option>My<![CDATA[SQL <5>]]><b>!</b></option>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("MySQL <5>!", Utility.getTextContent(doc.getDocumentElement()));
    }
}
