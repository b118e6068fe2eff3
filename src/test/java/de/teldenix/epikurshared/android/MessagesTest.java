/*
 * Checks two shared message types by their outputs: the full info text of AndroidCommunication and
 * the delivered flag of the two numbered delivery report forms.
 */
package de.teldenix.epikurshared.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void fullInfoNamesChildrenAndAdultsAndKeepsAFreeText() {
        assertEquals("Bitte warten", new AndroidCommunication(1, "Bitte warten").getFullInfo(true));

        AndroidCommunication call = new AndroidCommunication(2, "Frau", "Anna", "Meier");
        call.setRoomName("3");
        // For an adult, the title and last name come first, and true puts a line separator before
        // the room line.
        assertEquals("Frau Meier" + System.lineSeparator() + "Bitte im Raum 3", call.getFullInfo(true));
        call.setChild(true);
        // A child is named by first and last name; with false the room line follows with no
        // separator.
        assertEquals("Anna MeierBitte im Raum 3", call.getFullInfo(false));
    }

    @Test
    public void smsCountsAsDeliveredOnlyAboveZero() {
        // A count above zero means delivered; 0 and null both give false, in both report forms.
        assertTrue(new SMSDeliveryReport2("1", 2).isSmsDelivered());
        assertFalse(new SMSDeliveryReport2("1", 0).isSmsDelivered());
        assertFalse(new SMSDeliveryReport2("1", null).isSmsDelivered());
        assertTrue(new SMSDeliveryReport3(UUID.randomUUID(), "1", 1).isSmsDelivered());
        assertFalse(new SMSDeliveryReport3(UUID.randomUUID(), "1", 0).isSmsDelivered());
        assertFalse(new SMSDeliveryReport3(UUID.randomUUID(), "1", null).isSmsDelivered());
    }
}
