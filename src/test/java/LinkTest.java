/*
 * A MicroEmulator message listener collects every message text. Selecting menu entry 2 must
 * produce a message ending with aboutTexts[1], the configured address, while the menu stays shown
 * in subState -1.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinkTest {

    @Test
    public void linkEntryRequestsTheConfiguredAddress() throws Exception {
        List<String> messages = new ArrayList<>();
        // The list is locked both where the listener adds and where the wait reads, since these
        // can run on different threads.
        Message.addListener((level, title, text, throwable) -> {
            synchronized (messages) {
                messages.add(text);
            }
        });
        Phone.startAtMenu();
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("menuIndex"));
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> {
            synchronized (messages) {
                return messages.stream().anyMatch(m -> m != null && m.endsWith(PlaneCanvas.aboutTexts[1]));
            }
        }, 5000);
        assertEquals("http://localhost/", PlaneCanvas.aboutTexts[1]);
        assertEquals(-1, PlaneCanvas.subState);
    }
}
