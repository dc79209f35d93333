/*
 * Checks the rules under the device list by building entries directly in data(), without the list
 * screen for the ranking part. addDevice appends a device at the next index of a folder. It sets
 * its core data, its event and the per-channel list of whether a camera was ever plugged in. The
 * tests cover error classification, the ranking order and per-class counts, and how
 * SetImportedDeviceList reads both file layouts.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The rules the device list rests on: error classes, their order, and the import format. */
public class RulesTest extends AppTestBase {
    private static void addDevice(int nGroup, String sAlias, ICatchStructDVREvent event, List<Boolean> plugged) {
        int nIndex = data().GetDataSize(nGroup);
        ICatchStructDVRCore core = new ICatchStructDVRCore();
        core.m_sAlias = sAlias;
        ICatchStructDVRAdditional additional = new ICatchStructDVRAdditional();
        additional.m_lbEverPlugged = plugged;
        data().SetData(nGroup, nIndex, core);
        data().SetEventData(nGroup, nIndex, event);
        data().SetAdditionalData(nGroup, nIndex, additional);
    }

    private static ICatchStructDVREvent event(ICatchEnumDVRBoolean hd, ICatchEnumDVRBoolean net, int nVideoLoss, long lErrorTime) {
        ICatchStructDVREvent event = new ICatchStructDVREvent();
        event.m_bHDError = hd;
        event.m_bNetworkError = net;
        event.m_nVideoLoss = nVideoLoss;
        event.m_dLastError = new Date(lErrorTime);
        return event;
    }

    @Test
    public void videoLossCountsOnlyOnChannelsThatEverHadACamera() {
        // A video loss of 2 is binary 10, so only the bit of channel index 1 is set.
        ICatchStructDVREvent event = event(ICatchEnumDVRBoolean.IC_FALSE, ICatchEnumDVRBoolean.IC_FALSE, 2, 0);
        assertFalse(event.IsError(Arrays.asList(false, false)));
        // Channel 1 had a camera and its bit is set, so this is an error.
        assertTrue(event.IsError(Arrays.asList(false, true)));
        // Channel 1 had a camera but its bit is clear: no loss.
        assertFalse(event.IsError(Arrays.asList(true, false)));
        assertFalse(event.IsVError(Arrays.asList(true, false)));
        // Without the plugged list, the same event is not an error.
        assertFalse(event.IsError());
        event.m_bFWProhibit = ICatchEnumDVRBoolean.IC_TRUE;
        // Setting m_bFWProhibit makes the event an auth error.
        assertTrue(event.IsAuthError());
    }

    @Test
    public void rankingPutsErrorClassesInOrderAndNewestErrorsFirstWithinOne() {
        ICatchEnumDVRBoolean yes = ICatchEnumDVRBoolean.IC_TRUE, no = ICatchEnumDVRBoolean.IC_FALSE;
        List<Boolean> plugged = Arrays.asList(true);
        addDevice(0, "fine", event(no, no, 0, 1000), plugged);
        // IC_FLAG1 as the network value makes a different class from IC_TRUE in the next device.
        addDevice(0, "auth", event(no, ICatchEnumDVRBoolean.IC_FLAG1, -1, 1000), plugged);
        addDevice(0, "net", event(no, yes, -1, 1000), plugged);
        addDevice(0, "video old", event(no, no, 1, 1000), plugged);
        addDevice(0, "video new", event(no, no, 1, 2000), plugged);
        addDevice(0, "disk", event(yes, no, 0, 1000), plugged);
        addDevice(0, "disk and video", event(yes, no, 1, 1000), plugged);
        data().UpdateRankingIndex(0);
        // Indexes into the rows as added, best ranked first. Disk and video comes first, then
        // disk, then video loss with the 2000 error time before the one at 1000. Net, auth and
        // fine follow.
        assertEquals(Arrays.asList(6, 5, 4, 3, 2, 1, 0), data().GetIndexData(0));
        // One device has both disk and video errors, two have video loss only, and one each are
        // auth and fine.
        assertEquals(1, data().GetHVErrNum(0));
        assertEquals(2, data().GetVErrNum(-1));
        assertEquals(1, data().GetAuthErrNum(0));
        assertEquals(1, data().GetNoErrNum(0));

        addDevice(1, "other folder", event(no, no, 0, 1000), plugged);
        data().UpdateRankingIndex(1);
        // Applying folder 0's ranking reorders its rows and empties its index list.
        data().CopyTempRankingToRealData(0);
        assertEquals("disk and video", data().GetData(0).get(0).m_sAlias);
        assertEquals("fine", data().GetData(0).get(6).m_sAlias);
        assertEquals(Arrays.asList(), data().GetIndexData(0));
        // Applying one folder's order leaves the other folders' rows as shown.
        assertEquals(Arrays.asList(0), data().GetIndexData(1));
    }

    @Test
    public void importReadsBothLayoutsAndPutsUnknownFoldersIntoTheFirst() {
        MainActivity main = startMain();
        // The empty fields after the port, with the folder index following them.
        String sNoCustomer = "||||||||||||||";
        // As read back from a file: every line ends in a line break.
        main.SetImportedDeviceList("A||a.local||81" + sNoCustomer + "1@@B||b.local||82" + sNoCustomer + "7@@C||c.local@@|@|@One@@Two@@\n");
        // The folder names after "|@|@" replace the folders.
        assertEquals(Arrays.asList("One", "Two"), Arrays.asList(data().GetFolderData().get(0).m_sName, data().GetFolderData().get(1).m_sName));
        // B's folder index 7 is past the two folders, so B goes to the first folder, while A's
        // index 1 puts it in Two.
        assertEquals("B", data().GetData(0).get(0).m_sAlias);
        assertEquals("A", data().GetData(1).get(0).m_sAlias);
        // C has only alias and host, and only A and B are counted, 2 devices in all.
        assertEquals(2, data().GetDeviceSize());

        // The older layout has no folder part: every device goes to the first folder.
        main.SetImportedDeviceList("D||d.local||83@@E||e.local||84@@\n");
        // The newer import replaces the earlier devices, leaving D and E in folder 0.
        assertEquals(2, data().GetDataSize(0));
        assertEquals(84, (int) data().GetData(0).get(1).m_nPort);
        // The account field, absent from this layout, takes the default account.
        assertEquals(ICatchStructStaticData.m_sAcc, data().GetData(0).get(0).m_sAcc);
    }
}
