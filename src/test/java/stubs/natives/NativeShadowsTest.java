/*
 * Checks that a PrinterProfile loaded from raw replies stored in SharedPreferences gets its values
 * through the shadows in this package. The print capability supplies the formats, datetime, one
 * paper size and one media type, with a map for paper type 2. The device capability supplies pdrID
 * and bininfo_settable, and the print configuration supplies the requested settings.
 */
package stubs.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrintMediaMap;

@RunWith(RobolectricTestRunner.class)
public class NativeShadowsTest {
    /**
     * Wraps params in the envelope CapabilityXml checks: an operation text and a param_set whose
     * servicetype names the service. Tags carry the ivec prefix, which is ignored when matching.
     */
    private static String reply(String operation, String service, String params) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"urn:x\"><ivec:contents>"
                + "<ivec:operation>" + operation + "</ivec:operation><ivec:param_set servicetype=\""
                + service + "\">" + params + "</ivec:param_set></ivec:contents></cmd>";
    }

    @Test
    public void storedCapabilityGivesTheImageSettings() throws Exception {
        // jpeg and jpegpage are format types 2 and 3 in the print shadow's table. The mediatype
        // sets borderless 0 and border 1. The mediamap sends paper type 2 to front 2 and back 7.
        String capPrint = reply("GetCapabilityResponse", "print", "<ivec:format>jpeg</ivec:format>"
                + "<ivec:format>jpegpage</ivec:format><ivec:datetime>2</ivec:datetime><ivec:papersize>"
                + "<ivec:id>4</ivec:id><ivec:width>21000</ivec:width><ivec:height>29700</ivec:height>"
                + "<ivec:top>300</ivec:top><ivec:left>340</ivec:left><ivec:right>340</ivec:right>"
                + "<ivec:bottom>500</ivec:bottom></ivec:papersize><ivec:mediatype><ivec:id>2</ivec:id>"
                + "<ivec:borderless>0</ivec:borderless><ivec:border>1</ivec:border>"
                + "<ivec:colormode>1</ivec:colormode><ivec:duplex>1</ivec:duplex></ivec:mediatype>"
                + "<ivec:mediamap><ivec:papertype>2</ivec:papertype><ivec:front>2</ivec:front>"
                + "<ivec:back>7</ivec:back></ivec:mediamap>");
        // The file and keys below are the ones this test stores for loadFromPreferences to read.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("common_printer1", Context.MODE_PRIVATE);
        // raw replies stored without a version are parsed again on load
        String capDevice = reply("GetCapabilityResponse", "device", "<ivec:pdrID>9</ivec:pdrID>"
                + "<ivec:bininfo_settable>1</ivec:bininfo_settable>");
        String confPrint = reply("GetConfigurationResponse", "print",
                "<ivec:papersize>65535</ivec:papersize><ivec:mediatype>65535</ivec:mediatype>"
                + "<ivec:borderlessprint>2</ivec:borderlessprint><ivec:colormode>1</ivec:colormode>"
                + "<ivec:duplexprint>1</ivec:duplexprint>");
        prefs.edit().putString("cap_print", capPrint).putString("cap_device", capDevice)
                .putString("conf_print", confPrint).commit();

        PrinterProfile profile = new PrinterProfile();
        profile.loadFromPreferences(prefs);
        assertEquals(0, profile.detectFormat());
        // 3 matches jpegpage, the highest format type the capability lists.
        assertEquals(3, profile.getFormat());
        // Taken from the datetime element. Without it the shadow would give 0xFFFF.
        assertEquals(2, profile.getSupportDatetime());
        assertEquals(2, profile.getBinInfoMode());
        assertTrue(profile.isSpecialPdr());
        assertEquals(0, profile.validateSettings());
        PrintSettings img = profile.getImgSettings();
        assertEquals(4, img.getPaperSize());
        assertEquals(2, img.getMediaType());
        // images ask for borderless, which this media does not offer
        assertEquals(1, img.getBorderType());
        // The mediamap shadow picks the mediamap whose papertype is 2 and copies its back value,
        // 7. With no back child it would set 0xFFFF.
        assertEquals(7, new CLSSCapabilityResponsePrintMediaMap(capPrint).get(2).papertypeID_back);
    }
}
