/*
 * Drives the main screen against local DvrStandIn servers and checks what an update does. While it
 * runs, the title counts polled devices. Afterwards each folder is reordered with failing devices
 * first, the per-kind counters and row icons follow the poll, and the order and polled data
 * survive a restart. Per-device behaviour comes from the properties handed to startDvr, which
 * reach the app through each server's status, brief and authorization replies. The tests also
 * check that taps, long presses, moves and deletes after an update act on the device each row now
 * shows, and how unreachable, wrong-password and unsupported-firmware devices are reported.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import dvr.DvrStandIn;

import java.util.Arrays;

import org.junit.Test;

/** Polling the DVRs from the main screen, against DVR stand-ins. */
public class UpdateTest extends AppTestBase {
    /**
     * Returns the shown text of any TextView by id; the tests use it for the title and the three
     * count fields as well.
     */
    private static String header(MainActivity main, int nId) {
        return ((TextView) main.findViewById(nId)).getText().toString();
    }

    @Test
    public void updateAllShowsEachDeviceAndPutsErrorsFirst() throws Exception {
        DvrStandIn ok = startDvr();
        // The vloss and writeerr properties reach the app through the VLOSS and WriteErr triggers
        // of the server's status reply. This gives one device with video loss and one with a disk
        // write error, next to one with neither.
        DvrStandIn vloss = startDvr(state -> state.setProperty("vloss", "4"));
        DvrStandIn disk = startDvr(state -> state.setProperty("writeerr", "true"));
        storeDevice(0, "Ok", "127.0.0.1", ok.getPort());
        storeDevice(0, "Loss", "127.0.0.1", vloss.getPort());
        storeDevice(0, "Disk", "127.0.0.1", disk.getPort());
        MainActivity main = startMain();
        expand(main, 0);

        // Taken before the click so the wait can look for polls made after it. The second argument
        // follows what is updated: -1 here, where every folder is, and 1 in the tests that update
        // only folder 1.
        long lSince = System.currentTimeMillis();
        main.findViewById(R.id.button_update).performClick();
        waitForPoll(lSince, -1);
        // Between the poll and finishUpdate, the title shows done devices over the three stored,
        // still 0 here. Only after finishing does it go back to the plain title string.
        assertEquals("0/3", header(main, R.id.text_dvrTitle));
        finishUpdate();

        assertEquals(main.getString(R.string.dvrtitle), header(main, R.id.text_dvrTitle));
        // The devices were stored as Ok, Loss, Disk and come back as Disk, Loss, Ok. The disk
        // error sorts ahead of the video loss, and both sort ahead of the healthy device, so row 2
        // is Ok.
        assertEquals(Arrays.asList("1. Disk", "2. Loss", "3. Ok"), titles(main, 0));
        View okRow = rows(main, 0).get(2);
        // The left icon and the stored channel number checked after the restart both reflect eight
        // channels.
        assertEquals(R.drawable.dvricon_08, image(okRow, R.id.leftimage));
        assertEquals(R.drawable.green_circle, image(okRow, R.id.rightimage));
        assertEquals(R.drawable.v, image(rows(main, 0).get(1), R.id.rightimage));
        assertEquals(R.drawable.hdd, image(rows(main, 0).get(0), R.id.rightimage));
        // Each counter shows 1, one for each of the three devices polled.
        assertEquals("1", header(main, R.id.hddnumberdvrs));
        assertEquals("1", header(main, R.id.vnumberdvrs));
        assertEquals("1", header(main, R.id.nonumberdvrs));

        // A fresh activity must show the same order and data, so both were stored and not only
        // drawn.
        main = restartMain();
        expand(main, 0);
        assertEquals(Arrays.asList("1. Disk", "2. Loss", "3. Ok"), titles(main, 0));
        assertEquals(8, data().GetAdditionalData(0).get(2).m_nChannelNumber);
        // Index 0 is now Disk, the first device after the reorder.
        assertEquals(ICatchEnumDVRBoolean.IC_TRUE, data().GetEventData(0).get(0).m_bHDError);
        assertEquals("DVR-8CH", data().GetAdditionalData(0).get(2).m_sHWModel);
    }

    @Test
    public void updateAllStoresErrorsFirstInEveryFolder() throws Exception {
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(0, "Gate", "127.0.0.1", startDvr().getPort());
        storeDevice(0, "Locked", "127.0.0.1", startDvr(state -> state.setProperty("password", "other")).getPort());
        storeDevice(1, "Till", "127.0.0.1", startDvr().getPort());
        storeDevice(1, "Disk", "127.0.0.1", startDvr(state -> state.setProperty("writeerr", "true")).getPort());
        updateAll(startMain());

        MainActivity main = restartMain();
        expand(main, 0);
        expand(main, 1);
        // A device whose password does not match gets 401 from its server. That failure counts as
        // an error, so Locked moves ahead of Gate in the same way Disk moves ahead of Till.
        assertEquals(Arrays.asList("1. Locked", "2. Gate"), titles(main, 0));
        assertEquals(Arrays.asList("1. Disk", "2. Till"), titles(main, 1));
    }

    @Test
    public void updateOneFolderLeavesTheOthers() throws Exception {
        DvrStandIn first = startDvr();
        DvrStandIn second = startDvr();
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(0, "Gate", "127.0.0.1", first.getPort());
        storeDevice(1, "Till", "127.0.0.1", second.getPort());
        storeDevice(1, "Disk", "127.0.0.1", startDvr(state -> state.setProperty("writeerr", "true")).getPort());
        MainActivity main = startMain();
        expand(main, 0);
        expand(main, 1);

        long lSince = System.currentTimeMillis();
        openFolderMenu(main, 1);
        // Item 0 of a folder's menu updates only that folder.
        chooseItem(latestDialog(), 0);
        waitForPoll(lSince, 1);
        finishUpdate();
        // In folder 1 Disk sorted first, so Till is row 1. Folder 0's Gate was never polled, so it
        // keeps the gray icon and a null last-update time.
        assertEquals(R.drawable.green_circle, image(rows(main, 1).get(1), R.id.rightimage));
        assertEquals(R.drawable.gray_circle, image(rows(main, 0).get(0), R.id.rightimage));
        assertEquals(null, data().GetAdditionalData(0).get(0).m_dLastUpdate);
        // Only Till is counted here; the unpolled Gate is not.
        assertEquals("1", header(main, R.id.nonumberdvrs));

        // The updated folder's order is the one stored.
        main = restartMain();
        expand(main, 1);
        assertEquals(Arrays.asList("1. Disk", "2. Till"), titles(main, 1));
    }

    @Test
    public void headerTotalsCountOnlyTheFoldersShown() throws Exception {
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(1, "Disk", "127.0.0.1", startDvr(state -> state.setProperty("writeerr", "true")).getPort());
        MainActivity main = startMain();
        updateAll(main);
        openFolderMenu(main, 0);
        // Item 2 of the first folder's menu, once confirmed, changes the folders shown. The disk
        // count must still read 1 from Disk in the second folder.
        chooseItem(latestDialog(), 2);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", header(main, R.id.hddnumberdvrs));
    }

    @Test
    public void markAVideoLossAndClearItOnTheDvr() throws Exception {
        DvrStandIn vloss = startDvr(state -> state.setProperty("vloss", "1"));
        storeDevice(0, "Loss", "127.0.0.1", vloss.getPort());
        MainActivity main = startMain();
        expand(main, 0);
        updateAll(main);

        View icon = rows(main, 0).get(0).findViewById(R.id.rightimage);
        // Taps switch the right icon between red_mark and v, as the two asserts show.
        icon.performClick();
        assertEquals(R.drawable.red_mark, image(rows(main, 0).get(0), R.id.rightimage));
        icon.performClick();
        assertEquals(R.drawable.v, image(rows(main, 0).get(0), R.id.rightimage));
        icon.performClick();
        icon.performLongClick();
        settle();
        // Confirming the long-press dialog marks the row green_mark and makes the app send
        // ClearTriggerStatus to the server.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.green_mark, image(rows(main, 0).get(0), R.id.rightimage));
        // The server writes vloss=0 to its device.properties on its own thread, so the file is
        // polled until it changes rather than read once.
        waitFor(() -> {
            try {
                return vloss.load().getProperty("vloss").equals("0");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });

        // The next poll reads vloss 0, so the device shows green and the video-loss count drops to
        // 0.
        updateAll(main);
        assertEquals(R.drawable.green_circle, image(rows(main, 0).get(0), R.id.rightimage));
        assertEquals("0", header(main, R.id.vnumberdvrs));
    }

    /**
     * Opens the detail screen either by tapping the row or by tapping its title view, and returns
     * the device name shown there. Both ways must reach the device in that row.
     */
    private String openedFromRow(MainActivity main, int nGroup, boolean bTitle) {
        if (bTitle)
            rows(main, nGroup).get(0).findViewById(R.id.title).performClick();
        else
            clickRow(main, nGroup, 0);
        DvrDetailActivity detail = follow(main, DvrDetailActivity.class);
        String sName = text(detail.getWindow().getDecorView(), R.id.eddevname);
        back();
        return sName;
    }

    /**
     * Long-press menu item 0 opens the edit screen. The alias is read, then the edit is cancelled
     * and the screen left, so nothing is changed.
     */
    private String editedFromRow(MainActivity main, int nGroup, boolean bTitle) {
        if (bTitle)
            rows(main, nGroup).get(0).findViewById(R.id.title).performLongClick();
        else
            longPressRow(main, nGroup, 0);
        chooseItem(latestDialog(), 0);
        EditDvrActivity edit = follow(main, EditDvrActivity.class);
        String sName = ((android.widget.EditText) edit.findViewById(R.id.edalias)).getText().toString();
        press(edit, R.string.cancel);
        back();
        return sName;
    }

    @Test
    public void rowsAfterAnUpdateActOnTheDeviceTheyShow() throws Exception {
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(0, "Gate", "127.0.0.1", startDvr().getPort());
        storeDevice(0, "Loss", "127.0.0.1", startDvr(state -> state.setProperty("vloss", "1")).getPort());
        storeDevice(1, "Till", "127.0.0.1", startDvr().getPort());
        storeDevice(1, "Door", "127.0.0.1", startDvr().getPort());
        storeDevice(1, "Disk", "127.0.0.1", startDvr(state -> state.setProperty("writeerr", "true")).getPort());
        MainActivity main = startMain();
        expand(main, 0);
        expand(main, 1);

        updateAll(main);
        assertEquals(Arrays.asList("1. Loss", "2. Gate"), titles(main, 0));
        assertEquals(Arrays.asList("1. Disk", "2. Till", "3. Door"), titles(main, 1));
        for (int nGroup = 0; nGroup < 2; nGroup++) {
            // substring(3) drops the numbering, e.g. "1. Loss" gives "Loss". The name shown in row
            // 0 must match the device each of the four actions reaches.
            String sShown = titles(main, nGroup).get(0).substring(3);
            assertEquals(sShown, openedFromRow(main, nGroup, false));
            assertEquals(sShown, openedFromRow(main, nGroup, true));
            assertEquals(sShown, editedFromRow(main, nGroup, false));
            assertEquals(sShown, editedFromRow(main, nGroup, true));
        }

        // After one folder's update: its error device, shown first, goes to the other folder,
        // then the next first row is deleted.
        long lSince = System.currentTimeMillis();
        openFolderMenu(main, 1);
        chooseItem(latestDialog(), 0);
        waitForPoll(lSince, 1);
        finishUpdate();
        assertEquals(Arrays.asList("1. Disk", "2. Till", "3. Door"), titles(main, 1));
        rows(main, 1).get(0).findViewById(R.id.title).performLongClick();
        settle();
        // Item 2 of the long-press menu opens a dialog holding a folder Spinner. Selecting 0 and
        // confirming moves Disk into the first folder.
        chooseItem(latestDialog(), 2);
        android.app.AlertDialog move = latestDialog();
        ((android.widget.Spinner) org.robolectric.Shadows.shadowOf(move).getView()).setSelection(0);
        click(move, DialogInterface.BUTTON_POSITIVE);
        // The moved device leaves folder 1 and is appended after the rows already in folder 0, as
        // the later check shows.
        assertEquals(Arrays.asList("1. Till", "2. Door"), titles(main, 1));
        longPressRow(main, 1, 0);
        // Item 1 plus confirmation deletes the device now in row 0, which is Till.
        chooseItem(latestDialog(), 1);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1. Door"), titles(main, 1));
        assertEquals(Arrays.asList("1. Loss", "2. Gate", "3. Disk"), titles(main, 0));

        main = restartMain();
        expand(main, 0);
        expand(main, 1);
        assertEquals(Arrays.asList("1. Door"), titles(main, 1));
        // The move was stored: folder 0 keeps three devices after the restart.
        assertEquals(3, data().GetDataSize(0));
    }

    @Test
    public void unreachableWrongPasswordAndProhibitedFirmwareDevices() throws Exception {
        int nClosed = closedPort();
        storeDevice(0, "Gone", "127.0.0.1", nClosed);
        storeDevice(0, "Locked", "127.0.0.1", startDvr(state -> state.setProperty("password", "other")).getPort());
        // The firmware key is given to the server as its oem value, which it returns in its brief
        // reply. The app then reports fwnotsupport.
        storeDevice(0, "Foreign", "127.0.0.1", startDvr(state -> state.setProperty("oem", ICatchStructStaticData.m_sFWKey[0])).getPort());
        MainActivity main = startMain();
        expand(main, 0);
        updateAll(main);

        java.util.Map<String, String> netError = new java.util.HashMap<>();
        java.util.Map<String, Integer> icon = new java.util.HashMap<>();
        // Icons and error texts are collected by device name, so the checks do not rely on the
        // order the update left.
        for (int nRow = 0; nRow < 3; nRow++) {
            String sName = titles(main, 0).get(nRow).substring(3);
            icon.put(sName, image(rows(main, 0).get(nRow), R.id.rightimage));
            clickRow(main, 0, nRow);
            DvrDetailActivity detail = follow(main, DvrDetailActivity.class);
            netError.put(sName, text(detail.getWindow().getDecorView(), R.id.edneterror));
            back();
        }
        assertEquals(R.drawable.n, (int) icon.get("Gone"));
        assertEquals("Yes - 127.0.0.1:" + nClosed, netError.get("Gone"));
        assertEquals(R.drawable.orange_circle, (int) icon.get("Locked"));
        // Only the message before the " - " separator is compared.
        assertEquals(main.getString(R.string.autherr), netError.get("Locked").split(" - ")[0]);
        assertEquals(R.drawable.orange_circle, (int) icon.get("Foreign"));
        assertEquals(main.getString(R.string.fwnotsupport), netError.get("Foreign").split(" - ")[0]);
    }

    @Test
    public void readErrorEndsTheDevicesResponse() throws Exception {
        // The check shared with other update threads runs here against ICatchThreadUpdateDevices.
        assertReadErrorEndsTheResponse(new ICatchThreadUpdateDevices());
    }
}
