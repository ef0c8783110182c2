/*
 * Stand-in for a network printer's NFC tag (a device these machines lack) and for the phone's NDEF tag technology,
 * which Robolectric leaves to the NFC service: its Ndef shadow has no getNdefMessage or writeNdefMessage (connect and
 * close come from Robolectric's ShadowBasicTagTechnology, extended here). touch(flags, transport) builds the tag of
 * the running StandInPrinter as the phone reads it: an NDEF tag holding one IJ_APP record made from the printer's
 * settings (wired MAC, wireless MAC, its own access point's SSID and passphrase, model) with the given flags and
 * transport. Reads get the message the tag holds; a write replaces it and is kept (written()). pullAway() takes the
 * tag off the phone: connecting, reading and writing then fail as with a lost tag.
 * Registered by the tests that use it (@Config(shadows = NfcTag.class)).
 */
package stubs.printer;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class NfcTag extends ShadowBasicTagTechnology {

    private static NdefMessage held;
    private static boolean away;
    private static final List<NdefMessage> written = new ArrayList<>();

    /** The running printer's tag, touched to the phone. */
    public static synchronized Tag touch(int flags, int transport) {
        Settings s = StandInPrinter.get().settings;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(1);
        payload.write(0);
        field(payload, 0, s.mac("mac.wired"));
        field(payload, 1, s.mac("mac"));
        field(payload, 2, s.get("direct.ssid").getBytes(StandardCharsets.UTF_8));
        field(payload, 3, s.get("direct.password").getBytes(StandardCharsets.UTF_8));
        field(payload, 5, new byte[] {(byte) flags});
        field(payload, 7, new byte[] {(byte) transport});
        field(payload, 9, s.get("model").getBytes(StandardCharsets.UTF_8));
        held = new NdefMessage(new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0],
                "IJ_APP".getBytes(StandardCharsets.US_ASCII), payload.toByteArray()));
        away = false;
        written.clear();
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, held);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(s.mac("mac"), new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
    }

    /** Takes the tag away from the phone. */
    public static synchronized void pullAway() {
        away = true;
    }

    /** What the app wrote to the tag, oldest first. */
    public static synchronized List<NdefMessage> written() {
        return new ArrayList<>(written);
    }

    private static void field(ByteArrayOutputStream out, int code, byte[] value) {
        out.write(code);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        synchronized (NfcTag.class) {
            if (away) {
                throw new TagLostException();
            }
        }
        super.connect();
    }

    @Implementation
    protected NdefMessage getNdefMessage() throws TagLostException {
        synchronized (NfcTag.class) {
            if (away) {
                throw new TagLostException();
            }
            return held;
        }
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws TagLostException {
        synchronized (NfcTag.class) {
            if (away) {
                throw new TagLostException();
            }
            held = message;
            written.add(message);
        }
    }
}
