/*
 * Checks the record settings screen against a DvrStandIn that holds the sample device files.
 * openRecord starts the device, opens the settings screen and presses the record settings entry.
 * It then follows to the record screen and waits until the channel page dropdown has entries. Each
 * test reads and types into fields by view id, switches pages with page and presses update. It
 * then checks the dialog message and the schemes.xml the device now holds. m_dvr keeps the device
 * of the running test so later checks can read its files and change its state.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import dvr.DvrStandIn;

import java.util.Properties;

import org.junit.Test;

/** The record settings screen, against a DVR stand-in with the 8-channel sample. */
public class DvrSettingsRecordActivityTest extends AppTestBase {
    private DvrStandIn m_dvr;

    private DvrSettingsRecordActivity openRecord() throws Exception {
        return openRecord(startDvr());
    }

    private DvrSettingsRecordActivity openRecord(DvrStandIn dvr) throws Exception {
        m_dvr = dvr;
        DvrSettingsActivity settings = openSettings(m_dvr);
        press(settings, R.string.recordsettings);
        DvrSettingsRecordActivity record = follow(settings, DvrSettingsRecordActivity.class);
        // The fields are read only once the page dropdown has at least one entry, so they hold the
        // values loaded from the device.
        waitFor(() -> ((Spinner) record.findViewById(R.id.ch_dropdown)).getCount() > 0);
        settle();
        return record;
    }

    private static String field(DvrSettingsRecordActivity record, int nId) {
        return ((TextView) record.findViewById(nId)).getText().toString();
    }

    private static void page(DvrSettingsRecordActivity record, int nPage) {
        ((Spinner) record.findViewById(R.id.ch_dropdown)).setSelection(nPage);
        settle();
    }

    @Test
    public void channelsFourToAPageWithTheirSettingsAndEditsKept() throws Exception {
        DvrSettingsRecordActivity record = openRecord();
        Spinner pages = (Spinner) record.findViewById(R.id.ch_dropdown);
        // Eight channels at four to a page give 8 / 4 = 2 pages.
        assertEquals(2, pages.getCount());
        assertEquals("CH1-CH4", pages.getItemAtPosition(0));
        assertEquals("CH5-CH8", pages.getItemAtPosition(1));
        assertEquals("CH1", field(record, R.id.ch_num1));
        assertEquals("15", field(record, R.id.edrecordfps1));
        assertEquals("5", field(record, R.id.edrecordquality1));
        assertEquals("30", field(record, R.id.edeventrecordfps1));
        assertEquals("10", field(record, R.id.edeventrecordpostalarm1));
        assertTrue(((CheckBox) record.findViewById(R.id.checkrecord1)).isChecked());
        assertTrue(!((CheckBox) record.findViewById(R.id.checkaudio1)).isChecked());
        assertEquals("1920x1080", ((Spinner) record.findViewById(R.id.sprecordresolution1)).getSelectedItem());
        assertEquals("1280x720", ((Spinner) record.findViewById(R.id.speventrecordresolution1)).getSelectedItem());

        ((EditText) record.findViewById(R.id.edrecordfps2)).setText("7");
        // The 7 typed into the second row of the first page must still be there after leaving that
        // page and coming back.
        page(record, 1);
        assertEquals("CH5", field(record, R.id.ch_num1));
        assertEquals("CH8", field(record, R.id.ch_num4));
        page(record, 0);
        assertEquals("7", field(record, R.id.edrecordfps2));
    }

    @Test
    public void lastPageWithFewerChannelsSavesOnlyItsOwn() throws Exception {
        // With 10 channels the pages hold 4, 4 and 2 channels, so the third page, at index 2, is
        // CH9-CH10.
        DvrStandIn dvr = startDvr(state -> state.setProperty("channels", "10"));
        // Two more Source entries go before the closing Video tag of profile.xml, alongside the
        // channel count of 10.
        changeFile(dvr, "profile.xml", "</Video>", "<Source Camera='AHD' /><Source Camera='AHD' /></Video>");
        DvrSettingsRecordActivity record = openRecord(dvr);
        assertEquals("CH9-CH10", ((Spinner) record.findViewById(R.id.ch_dropdown)).getItemAtPosition(2));
        page(record, 2);
        ((EditText) record.findViewById(R.id.edrecordfps1)).setText("7");
        ((EditText) record.findViewById(R.id.edrecordfps2)).setText("8");
        // The dialog shown before the press is kept so waitForAnswer waits for a newer one.
        AlertDialog before = latestDialog();
        press(record, R.string.update);
        assertEquals(record.getString(R.string.successupdaterecordsettings), message(waitForAnswer(before)));
        String sSchemes = m_dvr.readFile("schemes.xml");
        // Channel IDs count from 0, so the first row of the third page is ID 2 * 4 + 0 = 8 and its
        // second row is ID 9.
        assertTrue(sSchemes, sSchemes.matches("(?s).*<Channel ID='8'><Conti [^/]* FPS='7'.*<Channel ID='9'><Conti [^/]* FPS='8'.*"));
    }

    @Test
    public void updateSendsValuesClampedToTheCameraLimits() throws Exception {
        DvrSettingsRecordActivity record = openRecord();
        ((EditText) record.findViewById(R.id.edrecordfps1)).setText("60");
        ((EditText) record.findViewById(R.id.edrecordquality1)).setText("0");
        ((EditText) record.findViewById(R.id.edeventrecordquality2)).setText("8");
        AlertDialog before = latestDialog();
        press(record, R.string.update);
        assertEquals(record.getString(R.string.successupdaterecordsettings), message(waitForAnswer(before)));
        String sSchemes = m_dvr.readFile("schemes.xml");
        // The typed FPS of 60 is sent as 30 and quality 0 is sent as 1, while the event quality of
        // 8 on the second channel is sent unchanged.
        assertTrue(sSchemes, sSchemes.contains("<Channel ID='0'><Conti Enable='True' Width='1920' Height='1080' Quality='1' FPS='30'"));
        assertTrue(sSchemes, sSchemes.contains("<Channel ID='1'><Conti Enable='True' Width='1920' Height='1080' Quality='5' FPS='15' Audio='False'/><Event Enable='True' Width='1280' Height='720' Quality='8'"));
        // The screen shows the clamped 30, not the 60 that was typed.
        assertEquals("30", field(record, R.id.edrecordfps1));

        // Once the device's password no longer matches the app's, the next update is answered with
        // the login error.
        Properties state = m_dvr.load();
        state.setProperty("password", "changed");
        m_dvr.save(state);
        before = latestDialog();
        press(record, R.string.update);
        assertEquals(record.getString(R.string.loginerr), message(waitForAnswer(before)));
    }

    @Test
    public void readErrorsEndEachResponse() throws Exception {
        // The activity is only constructed, because the inner reader thread classes need an outer
        // instance.
        DvrSettingsRecordActivity record = new DvrSettingsRecordActivity();
        assertReadErrorEndsTheResponse(record.new ICatchThreadGetRecordData());
        assertReadErrorEndsTheResponse(record.new ICatchThreadGetSchemesData());
    }
}
