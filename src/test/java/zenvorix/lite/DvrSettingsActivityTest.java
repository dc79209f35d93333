/*
 * Drives the device settings screen against DvrStandIns. It covers the hard drive popup with its
 * arc, temperature and recorded-day count, the monitor resolution dialog, reboot behind a login,
 * the record settings link, and screens left before a slow device answers. openSettings polls a
 * device from the main screen, then opens its detail and then settings. Helpers reach into dialog
 * views by child index, so they follow the popup layouts. Answers arrive off the main thread, so
 * results are awaited with waitFor or waitForAnswer.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dvr.DvrStandIn;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

import com.github.lzyzsd.circleprogress.ArcProgress;

/** The device settings screen, against DVR stand-ins. */
public class DvrSettingsActivityTest extends AppTestBase {
    /**
     * Kept so the disk can be put back into the DvrStandIn's state after the first check.
     */
    private DvrStandIn m_dvr;

    private static View popup(AlertDialog dialog) {
        return shadowOf(dialog).getView();
    }

    @Test
    public void hardDrivePopupShowsUseAndTemperatureThenCountsRecordedDays() throws Exception {
        // Day counting follows the default zone, which is set to UTC here.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DvrSettingsActivity settings = openSettings(startDvr());
        press(settings, R.string.hddtitle);
        LinearLayout content = (LinearLayout) ((ViewGroup) popup(latestDialog())).getChildAt(0);
        ArcProgress arc = (ArcProgress) content.getChildAt(0);
        // The disk is half used, so the arc reads 50 and its bottom text 1TB/2TB.
        assertEquals(50, arc.getProgress());
        assertEquals("1TB/2TB", arc.getBottomText());
        // The used part stands apart from the free part and the popup; the line under the arc lies inside it.
        int nBackground = colour(latestDialog().getContext(), android.R.attr.colorBackground);
        assertTrue(contrast(arc.getFinishedStrokeColor(), nBackground) > 1.5);
        assertTrue(contrast(arc.getFinishedStrokeColor(), arc.getUnfinishedStrokeColor()) > 1.5);
        float[] fBaseline = {Float.NaN};
        // A Canvas that draws nothing but records the y of the bottom text, so its baseline can be
        // checked against the arc's height.
        arc.draw(new Canvas() {
            @Override
            public void drawText(String sText, float fX, float fY, Paint paint) {
                if (sText.equals(arc.getBottomText())) fBaseline[0] = fY;
            }
        });
        assertTrue(fBaseline[0] + " of " + arc.getHeight(), fBaseline[0] < arc.getHeight());
        TextView temperature = (TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals(" 35°C / 95°F", temperature.getText().toString());

        // The sample has recorded from five days ago until three days ago.
        TextView days = countRecordedDays(settings);
        waitFor(() -> days.getText().toString().equals(" 3"));
    }

    private static int colour(Context context, int nAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(nAttr, value, true);
        return value.data;
    }

    /**
     * Ratio of the two relative luminances, each raised by 0.05, larger over smaller: black
     * against white gives 1.05 / 0.05 = 21, and equal colours give 1; the tests ask for more than
     * 1.5.
     */
    private static double contrast(int nColour1, int nColour2) {
        double dL1 = Color.luminance(nColour1) + 0.05, dL2 = Color.luminance(nColour2) + 0.05;
        return Math.max(dL1, dL2) / Math.min(dL1, dL2);
    }

    /**
     * Presses the popup's days-recorded button and returns the view that will hold the count; it
     * fills in later, so callers wait on its text.
     */
    private static TextView countRecordedDays(DvrSettingsActivity settings) {
        LinearLayout content = (LinearLayout) ((ViewGroup) popup(latestDialog())).getChildAt(0);
        press(popup(latestDialog()), settings.getString(R.string.daysrecorded));
        return (TextView) ((ViewGroup) content.getChildAt(2)).getChildAt(2);
    }

    @Test
    public void daysRecordedAreCountedInThePhonesZone() throws Exception {
        // 20:00 to 22:00 UTC five days ago: one day in Tokyo too.
        long lDay = System.currentTimeMillis() / 86400000 * 86400 - 5 * 86400;
        // The clock divided by 86400000 gives whole days, and times 86400 gives their start in
        // seconds, so lDay is a UTC midnight. Adding 72000 and 79200 gives 20:00 and 22:00, which
        // at UTC+9 is 05:00 to 07:00 of the next day.
        DvrSettingsActivity settings = openSettings(startDvr(state -> state.setProperty("recorded", (lDay + 72000) + "~" + (lDay + 79200))));
        TimeZone zone = TimeZone.getDefault();
        // The zone changes after the poll and is put back in finally, since the default zone is
        // shared by the whole JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            press(settings, R.string.hddtitle);
            TextView days = countRecordedDays(settings);
            waitFor(() -> days.getText().toString().equals(" 1"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void hardDrivePopupWithoutDisksOrBeforeAnUpdate() throws Exception {
        m_dvr = startDvr(state -> state.remove("disk.1"));
        DvrSettingsActivity settings = openSettings(m_dvr);
        press(settings, R.string.hddtitle);
        // With disk.1 removed the DVR reports no disk, and the popup says so.
        assertEquals(settings.getString(R.string.nohdd), message(latestDialog()));

        // Disk sizes are not stored: after a restart the disk count is known, the sizes are not.
        Properties state = m_dvr.load();
        state.setProperty("disk.1", "2199023255552,1099511627776,Record");
        m_dvr.save(state);
        // Closes settings and detail so the main screen can poll again with the disk restored.
        back();
        back();
        updateAll(m_main.get());
        MainActivity main = restartMain();
        expand(main, 0);
        settings = settingsOfFirstRow(main);
        press(settings, R.string.hddtitle);
        assertEquals(settings.getString(R.string.pleaseupdatedevice), message(latestDialog()));
    }

    private AlertDialog openResolution(DvrSettingsActivity settings) throws InterruptedException {
        // Remembered so waitForAnswer skips it and any progress dialog, returning the resolution
        // dialog.
        AlertDialog before = latestDialog();
        press(settings, R.string.settingtitle);
        return waitForAnswer(before);
    }

    private static Spinner resolutions(AlertDialog dialog) {
        ViewGroup content = (ViewGroup) ((ViewGroup) popup(dialog)).getChildAt(0);
        // The spinner is the second child of the dialog content's first row.
        return (Spinner) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void monitorResolutionIsReadAndChanged() throws Exception {
        DvrStandIn dvr = startDvr();
        DvrSettingsActivity settings = openSettings(dvr);
        AlertDialog dialog = openResolution(settings);
        Spinner spinner = resolutions(dialog);
        assertEquals(3, spinner.getCount());
        assertEquals("1920x1080", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        settle();
        assertEquals("1280x1024", spinner.getSelectedItem());
        press(popup(dialog), settings.getString(R.string.submit));
        assertEquals(settings.getString(R.string.successupdateresolution), message(waitForAnswer(dialog)));
        // The DvrStandIn's own file holds the submitted size, so the change reached the device.
        assertTrue(dvr.readFile("extended.xml").contains("<Screen ID=\"0\" Width=\"1280\" Height=\"1024\" />"));

        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After dismissing the success alert, reopening lists the new resolution first.
        assertEquals("1280x1024", resolutions(openResolution(settings)).getItemAtPosition(0));
    }

    @Test
    public void resolutionsThatShareTheCurrentWidthCanBePicked() throws Exception {
        DvrStandIn dvr = startDvr();
        // The current mode is made 1280x720 in both of the DvrStandIn's files.
        changeFile(dvr, "profile.xml", "<Resolution Width='1920' Height='1080' />", "<Resolution Width='1280' Height='720' />");
        changeFile(dvr, "extended.xml", "Width=\"1920\" Height=\"1080\"", "Width=\"1280\" Height=\"720\"");
        Spinner spinner = resolutions(openResolution(openSettings(dvr)));
        assertEquals(3, spinner.getCount());
        assertEquals("1280x720", spinner.getItemAtPosition(0));
        // 1280x1024 shares the current width yet stays in the list next to it.
        assertEquals("1280x1024", spinner.getItemAtPosition(1));
    }

    private AlertDialog reboot(DvrSettingsActivity settings, String sAccount, String sPassword) throws InterruptedException {
        press(settings, R.string.reboot);
        AlertDialog login = latestDialog();
        ViewGroup fields = (ViewGroup) popup(login);
        ((EditText) fields.getChildAt(0)).setText(sAccount);
        ((EditText) fields.getChildAt(1)).setText(sPassword);
        click(login, DialogInterface.BUTTON_POSITIVE);
        return waitForAnswer(login);
    }

    @Test
    public void rebootWithTheRightAccountOnly() throws Exception {
        DvrStandIn dvr = startDvr();
        DvrSettingsActivity settings = openSettings(dvr);
        assertEquals(settings.getString(R.string.successreboot), message(reboot(settings, "report", "YOUR_PASSWORD")));
        assertEquals(settings.getString(R.string.loginerr), message(reboot(settings, "report", "guess")));
        // Once the DvrStandIn stops, the same correct login fails with the network error.
        dvr.stop();
        assertEquals(settings.getString(R.string.networkerr), message(reboot(settings, "report", "YOUR_PASSWORD")));
    }

    @Test
    public void recordSettingsOpen() throws Exception {
        DvrSettingsActivity settings = openSettings(startDvr());
        press(settings, R.string.recordsettings);
        assertEquals(DvrSettingsRecordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readErrorsEndEachResponse() throws Exception {
        // Built with new and never started: it serves only as the outer instance for the three
        // inner request threads.
        DvrSettingsActivity settings = new DvrSettingsActivity();
        assertReadErrorEndsTheResponse(settings.new ICatchThreadGetScreenResolutionsOptions());
        assertReadErrorEndsTheResponse(settings.new ICatchThreadGetSetCurrent());
        assertReadErrorEndsTheResponse(settings.new ICatchThreadCheckPlaybackVideo());
    }

    /** Reads a request whose screen is gone, answers it with 401, and lets the app take the answer. */
    private static void answerUnauthorized(Socket request) throws Exception {
        request.setSoTimeout(20000);
        InputStream in = request.getInputStream();
        StringBuilder sbRequest = new StringBuilder();
        // Reads until the request closes its DVR element or the stream ends, so the reply goes out
        // only after the whole request arrived.
        for (int nByte; !sbRequest.toString().endsWith("</DVR>") && (nByte = in.read()) != -1; )
            sbRequest.append((char) nByte);
        request.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
        // Drains until the app closes its side, then waits and runs the main looper so any
        // callback from the 401 has happened before the caller checks dialogs.
        while (in.read() != -1) { }
        request.close();
        Thread.sleep(300);
        settle();
    }

    @Test
    public void screensLeftBeforeTheDeviceAnswersShowNothing() throws Exception {
        DvrSettingsActivity settings = openSettings(startDvr());
        try (ServerSocket slow = new ServerSocket(0)) {
            // Points the stored device at a socket that accepts but never answers on its own, so
            // each request waits until the test replies.
            data().GetData(0).get(0).m_nPort = slow.getLocalPort();
            press(settings, R.string.recordsettings);
            follow(settings, DvrSettingsRecordActivity.class);
            Socket request = slow.accept();
            // The record settings screen closes while its request is pending; the late 401 must
            // not open an alert.
            back();
            AlertDialog before = latestDialog();
            answerUnauthorized(request);
            assertSame(before, latestDialog());

            press(settings, R.string.reboot);
            // Confirms the reboot login dialog as it stands, sending the request to the slow
            // socket.
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            request = slow.accept();
            // This time back closes the settings screen itself, as the record screen is already
            // gone.
            back();
            before = latestDialog();
            answerUnauthorized(request);
            assertSame(before, latestDialog());
        }
    }
}
