/*
 * Checks the device detail screen against a DvrStandIn on loopback. Each test stores a device
 * pointing at it, polls it from the main screen, opens the detail row, and compares the shown
 * texts and colours with the state the DvrStandIn was given. Fields are looked up by resource name
 * through shown and colour. Several tests change the DvrStandIn's state or files after the first
 * poll, press update, wait for the new poll and let the screen catch up before checking.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import dvr.DvrStandIn;

import java.time.Duration;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.Test;

/** The device detail screen, against DVR stand-ins. */
public class DvrDetailActivityTest extends AppTestBase {
    /**
     * Set by the Consumer form of openDetail so a test can load and save the DvrStandIn's state
     * later.
     */
    private DvrStandIn m_dvr;

    private DvrDetailActivity openDetail(Consumer<Properties> change) throws Exception {
        return openDetail(m_dvr = startDvr(change));
    }

    private DvrDetailActivity openDetail(DvrStandIn dvr) throws Exception {
        // The device is written to the database before startMain, so the main screen loads it as
        // folder 0, row 0, and it is polled before the row is clicked, so the detail opens with
        // the DvrStandIn's answers.
        storeDevice(0, "Gate", "127.0.0.1", dvr.getPort());
        MainActivity main = startMain();
        expand(main, 0);
        updateAll(main);
        clickRow(main, 0, 0);
        return follow(main, DvrDetailActivity.class);
    }

    private static String shown(DvrDetailActivity detail, String sId) {
        View root = detail.getWindow().getDecorView();
        // getIdentifier turns a layout id's name into its resource id, letting the tests name the
        // many numbered views such as "vlosslogstat5" as strings.
        return ((TextView) root.findViewById(detail.getResources().getIdentifier(sId, "id", detail.getPackageName()))).getText().toString();
    }

    private static int colour(DvrDetailActivity detail, String sId) {
        View root = detail.getWindow().getDecorView();
        return ((TextView) root.findViewById(detail.getResources().getIdentifier(sId, "id", detail.getPackageName()))).getCurrentTextColor();
    }

    @Test
    public void showsWhatTheDvrReported() throws Exception {
        DvrDetailActivity detail = openDetail(state -> state.setProperty("vloss", "4"));
        int nRed = detail.getColor(R.color.red_highlight_channel_colour);
        int nGreen = detail.getColor(R.color.green_highlight_channel_colour);
        assertEquals("DVR-8CH - 1.2.3", shown(detail, "eddevinfo"));
        assertEquals("0011223344556677", shown(detail, "eddevsn"));
        assertEquals("Maya-1 - 3531D", shown(detail, "eddevtype"));
        assertEquals("127.0.0.1", shown(detail, "edextip"));
        assertEquals("Default", shown(detail, "edfolder"));
        // With vloss set to "4", the report reads yes and channel 3 is red while channel 1 stays
        // green.
        assertEquals(detail.getString(R.string.yes), shown(detail, "edvloss"));
        assertEquals(nGreen, colour(detail, "vlossch1"));
        assertEquals(nRed, colour(detail, "vlossch3"));
        assertEquals(nGreen, colour(detail, "hdch1"));
        // A channel given neither highlight keeps the theme's secondary text colour.
        assertEquals(detail.getColor(android.R.color.secondary_text_light), colour(detail, "hdch2"));

        // History of channel 1: the newest entry goes to the last slot.
        assertEquals(detail.getString(R.string.error), shown(detail, "vlosslogstat5"));
        assertEquals(detail.getString(R.string.okay), shown(detail, "vlosslogstat4"));
        // Slot 3 is blank, so this log holds only two entries.
        assertEquals("", shown(detail, "vlosslogstat3"));
        assertEquals(detail.getString(R.string.powon), shown(detail, "rebootlogstat5"));
        assertEquals(detail.getString(R.string.hdrecord), shown(detail, "hdlogstat5"));
        assertEquals(detail.getString(R.string.hdidle), shown(detail, "hdlogstat4"));
        assertEquals(detail.getString(R.string.networkcableok), shown(detail, "networkcablelogstat5"));
        assertEquals(detail.getString(R.string.networkcableerror), shown(detail, "networkcablelogstat4"));
        assertEquals(detail.getString(R.string.networkstatusok), shown(detail, "networkstatuslogstat5"));
        assertTrue(shown(detail, "vlosslogdate5").startsWith("2025/12/06"));
    }

    @Test
    public void updateButtonShowsTheDvrsNewState() throws Exception {
        DvrDetailActivity detail = openDetail(state -> { });
        assertEquals(detail.getString(R.string.no), shown(detail, "edvloss"));
        Properties state = m_dvr.load();
        state.setProperty("vloss", "2");
        m_dvr.save(state);

        long lSince = System.currentTimeMillis();
        press(detail, R.string.update);
        waitForPoll(lSince, 0);
        // The poll finishes off the main thread; idling the main looper three more seconds gives
        // the screen time to show the new values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(detail.getString(R.string.yes), shown(detail, "edvloss"));
        assertEquals(detail.getColor(R.color.red_highlight_channel_colour), colour(detail, "vlossch2"));
        // No dialog is left open after the update.
        assertTrue(!latestDialog().isShowing());
    }

    @Test
    public void logEntriesWithoutATimeOrAnAddressShow() throws Exception {
        DvrStandIn dvr = startDvr();
        // A TimeStamp of -1 leaves the reboot entry's date blank while its status still shows.
        changeFile(dvr, "history.xml", "PowerOn='1' TimeStamp='1764990300'", "PowerOn='1' TimeStamp='-1'");
        changeFile(dvr, "history.xml", "IP='127.0.0.1' ", "");
        DvrDetailActivity detail = openDetail(dvr);
        assertEquals(detail.getString(R.string.powon), shown(detail, "rebootlogstat5"));
        assertEquals("", shown(detail, "rebootlogdate5"));
        // The newest status has no address, so it is skipped and the older one shows.
        assertEquals(detail.getString(R.string.networkstatuserror), shown(detail, "networkstatuslogstat5"));
        assertEquals(detail.getString(R.string.networkcableok), shown(detail, "networkcablelogstat5"));
    }

    @Test
    public void updateBlanksNetworkLogSlotsPastTheLog() throws Exception {
        DvrDetailActivity detail = openDetail(state -> { });
        assertEquals(detail.getString(R.string.networkcableerror), shown(detail, "networkcablelogstat4"));
        // Dropping one status entry shortens the cable log, so the update must clear slot 4 rather
        // than keep the text it showed before.
        changeFile(m_dvr, "history.xml", "<Status LinkOn='0' IP='' TimeStamp='1764995000' />", "");

        long lSince = System.currentTimeMillis();
        press(detail, R.string.update);
        waitForPoll(lSince, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(detail.getString(R.string.networkcableok), shown(detail, "networkcablelogstat5"));
        assertEquals("", shown(detail, "networkcablelogstat4"));
        assertEquals("", shown(detail, "networkcablelogdate4"));
    }

    @Test
    public void leavingDuringItsUpdateFreesTheMainScreen() throws Exception {
        // closedPort refuses connections, so the update started from the detail fails. Leaving
        // mid-update must still let the main screen finish the update and put its title back.
        storeDevice(0, "Gone", "127.0.0.1", closedPort());
        MainActivity main = startMain();
        expand(main, 0);
        clickRow(main, 0, 0);
        DvrDetailActivity detail = follow(main, DvrDetailActivity.class);
        press(detail, R.string.update);
        back();
        // GetDirty turning true is taken as the sign that the abandoned poll has ended.
        waitFor(() -> data().GetDirty());
        finishUpdate();
        assertEquals(main.getString(R.string.dvrtitle), text(main.getWindow().getDecorView(), R.id.text_dvrTitle));
    }

    @Test
    public void settingsOpenOnlyWithoutAnAuthError() throws Exception {
        DvrDetailActivity detail = openDetail(state -> { });
        press(detail, R.string.settings);
        follow(detail, DvrSettingsActivity.class);
        // Cancel on the detail finishes it, even after settings opened.
        press(detail, R.string.cancel);
        assertTrue(detail.isFinishing());

        // A fresh store before opening a second DvrStandIn in the same test.
        resetStore();
        // With a different password on the DVR the app's default account is refused, so settings
        // shows the auth error and starts nothing.
        detail = openDetail(state -> state.setProperty("password", "other"));
        press(detail, R.string.settings);
        assertEquals(detail.getString(R.string.autherr), message(latestDialog()));
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }
}
