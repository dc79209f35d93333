/*
 * Exercises the main device list. Folders and devices stored beforehand with storeFolder and
 * storeDevice are loaded by startMain. Long presses on rows and the folder menu then open dialogs
 * that delete, move, merge and rename. After restart, restartExpanded shows what was kept in the
 * database. The Drive tests export the list, import it back and import bad files, counting and
 * creating files through Drive.DriveApi. The last test checks that no refresh stays posted once
 * the detail and main screens close.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * Positive button of a dialog, used to confirm.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    /**
     * Folder 0, Default, holds Gate and Yard, and folder 1, Shop, holds Till, with both folders
     * expanded so their titles can be read.
     */
    private MainActivity startWithTwoFolders() {
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(0, "Gate", "localhost", 8001);
        storeDevice(0, "Yard", "localhost", 8002);
        storeDevice(1, "Till", "localhost", 8003);
        MainActivity main = startMain();
        expand(main, 0);
        expand(main, 1);
        return main;
    }

    private MainActivity restartExpanded() {
        MainActivity main = restartMain();
        // Every folder is expanded so the titles of each can be read after the restart.
        for (int count = 0; count < data().GetFolderData().size(); count++)
            expand(main, count);
        return main;
    }

    /**
     * The name dialogs use an EditText as their whole view.
     */
    private static void type(AlertDialog dialog, String sText) {
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(sText);
    }

    @Test
    public void firstStartMakesTheDefaultFolderAndLaterStartsLoadTheDatabase() {
        MainActivity main = startMain();
        assertEquals("Default", data().GetFolderData().get(0).m_sName);
        // On a first start with nothing stored, the New button counts 0 devices.
        assertEquals("New : 0", ((Button) main.findViewById(R.id.button_new)).getText().toString());

        storeFolder("Shop");
        storeDevice(1, "Till", "localhost", 8081);
        main = restartMain();
        expand(main, 1);
        assertEquals(Arrays.asList("1. Till"), titles(main, 1));
        // The button counts the one stored device after restart.
        assertEquals("New : 1", ((Button) main.findViewById(R.id.button_new)).getText().toString());
    }

    @Test
    public void licenceCheckThatGetsNoAnswerEndsTheApp() throws Exception {
        // The licence check is forced on and pointed at a closed local port, so it gets no answer.
        // The static URL is put back in finally so later tests see the usual value.
        ICatchStructStaticData.m_bNeedToCheckExpiry = true;
        String sURL = ICatchStructStaticData.m_sExpiryURL;
        ICatchStructStaticData.m_sExpiryURL = "http://127.0.0.1:" + closedPort() + "/get.php?type=D";
        try {
            MainActivity main = startMain();
            // The licence error dialog may appear after start, so the test polls for it before
            // pressing OK.
            waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                    && message(latestDialog()).equals(main.getString(R.string.licenseerr)));
            click(latestDialog(), OK);
            assertTrue(main.isFinishing());
        } finally {
            ICatchStructStaticData.m_sExpiryURL = sURL;
        }
    }

    @Test
    public void testingModeListsGeneratedDevicesWithoutDatabase() {
        ICatchStructStaticData.m_bIsTesting = true;
        MainActivity main = startMain();
        expand(main, 0);
        // Testing mode fills folder 0 with m_nTestDevice generated devices instead of reading the
        // database.
        assertEquals(ICatchStructStaticData.m_nTestDevice, data().GetDataSize(0));
        assertEquals("1. NeiHu-1", titles(main, 0).get(0));
        int nHalf = ICatchStructStaticData.m_nTestDevice / 2;
        // The generated names change at index m_nTestDevice / 2, where Second-1 and then Second-2
        // begin.
        assertEquals("Second-1", data().GetData(0).get(nHalf).m_sAlias);
        assertEquals("Second-2", data().GetData(0).get(nHalf + 1).m_sAlias);
        m_main.pause().stop().destroy();
    }

    @Test
    public void deleteADevice() {
        MainActivity main = startWithTwoFolders();
        // Long press on Gate, menu item 1 deletes it, and OK confirms.
        longPressRow(main, 0, 0);
        chooseItem(latestDialog(), 1);
        click(latestDialog(), OK);
        assertEquals(Arrays.asList("1. Yard"), titles(main, 0));
        assertEquals(Arrays.asList("1. Yard"), titles(restartExpanded(), 0));
    }

    @Test
    public void moveOneDeviceToAnotherFolder() {
        MainActivity main = startWithTwoFolders();
        longPressRow(main, 0, 0);
        // Menu item 2 moves the device, and the dialog's spinner picks folder 1 as the target.
        chooseItem(latestDialog(), 2);
        AlertDialog dialog = latestDialog();
        ((Spinner) org.robolectric.Shadows.shadowOf(dialog).getView()).setSelection(1);
        click(dialog, OK);
        // On screen the moved device is added after the rows already in the target folder.
        assertEquals(Arrays.asList("1. Yard"), titles(main, 0));
        assertEquals(Arrays.asList("1. Till", "2. Gate"), titles(main, 1));
        // The moved row now lies between rows of the other folder in the table.
        main = restartExpanded();
        assertEquals(Arrays.asList("1. Yard"), titles(main, 0));
        assertEquals(Arrays.asList("1. Gate", "2. Till"), titles(main, 1));
    }

    @Test
    public void addAndRenameFolders() {
        MainActivity main = startMain();
        // The folder button asks for a name, and the new folder is added after Default at index 1.
        main.findViewById(R.id.button_folder).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog, "Office");
        click(dialog, OK);
        assertEquals("Office", data().GetFolderData().get(1).m_sName);

        main = restartMain();
        openFolderMenu(main, 1);
        // Folder menu item 1 renames, with the dialog prefilled with the current name.
        chooseItem(latestDialog(), 1);
        dialog = latestDialog();
        assertEquals("Office", ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).getText().toString());
        type(dialog, "Branch");
        click(dialog, OK);
        restartMain();
        assertEquals("Branch", data().GetFolderData().get(1).m_sName);
    }

    @Test
    public void deleteAFolderButNotTheLastOne() {
        MainActivity main = startWithTwoFolders();
        openFolderMenu(main, 0);
        // Folder menu item 2 deletes the folder after confirmation, so Default goes and Shop
        // becomes folder 0 with Till.
        chooseItem(latestDialog(), 2);
        click(latestDialog(), OK);
        assertEquals(1, data().GetFolderData().size());
        main = restartExpanded();
        assertEquals("Shop", data().GetFolderData().get(0).m_sName);
        assertEquals(Arrays.asList("1. Till"), titles(main, 0));

        openFolderMenu(main, 0);
        chooseItem(latestDialog(), 2);
        click(latestDialog(), OK);
        // Deleting the only folder left is refused, and the folder stays.
        assertEquals(main.getString(R.string.deletelastfolderpreventation), message(latestDialog()));
        assertEquals(1, data().GetFolderData().size());
    }

    @Test
    public void mergeAFolderIntoAnotherButNotIntoItself() {
        MainActivity main = startWithTwoFolders();
        openFolderMenu(main, 1);
        // Folder menu item 3 merges, and confirming with the spinner untouched is refused with
        // concatfolderpreventation.
        chooseItem(latestDialog(), 3);
        click(latestDialog(), OK);
        assertEquals(main.getString(R.string.concatfolderpreventation), message(latestDialog()));

        openFolderMenu(main, 1);
        chooseItem(latestDialog(), 3);
        AlertDialog dialog = latestDialog();
        ((Spinner) org.robolectric.Shadows.shadowOf(dialog).getView()).setSelection(0);
        click(dialog, OK);
        main = restartExpanded();
        assertEquals(1, data().GetFolderData().size());
        // Shop's device follows Default's devices, leaving a single folder.
        assertEquals(Arrays.asList("1. Gate", "2. Yard", "3. Till"), titles(main, 0));
    }

    @Test
    public void moveSeveralDevicesButNotIntoTheSameFolder() throws Exception {
        MainActivity main = startWithTwoFolders();
        openFolderMenu(main, 0);
        // Folder menu item 4 moves several devices, chosen with the all checkbox in the dialog's
        // custom title.
        chooseItem(latestDialog(), 4);
        AlertDialog dialog = latestDialog();
        View title = org.robolectric.Shadows.shadowOf(dialog).getCustomTitleView();
        ((CheckBox) title.findViewById(R.id.allcheck)).setChecked(true);
        click(dialog, OK);
        // With the folder spinner untouched the move is refused, and the refusal is a new dialog,
        // so the wait compares against the old one.
        waitFor(() -> latestDialog() != dialog && message(latestDialog()).equals(main.getString(R.string.movedevicespreventation)));

        openFolderMenu(main, 0);
        chooseItem(latestDialog(), 4);
        AlertDialog moving = latestDialog();
        View movingTitle = org.robolectric.Shadows.shadowOf(moving).getCustomTitleView();
        ((CheckBox) movingTitle.findViewById(R.id.allcheck)).setChecked(true);
        ((Spinner) movingTitle.findViewById(R.id.folderspinner)).setSelection(1);
        click(moving, OK);
        // The move is polled for, as the test waits until folder 0 is empty before restarting.
        waitFor(() -> data().GetDataSize(0) == 0);
        MainActivity restarted = restartExpanded();
        assertEquals(Collections.emptyList(), titles(restarted, 0));
        assertEquals(3, titles(restarted, 1).size());
    }

    @Test
    public void versionDialogShowsTheVersion() {
        MainActivity main = startMain();
        main.findViewById(R.id.button_version).performClick();
        TextView text = (TextView) org.robolectric.Shadows.shadowOf(latestDialog()).getView();
        assertEquals("Version : 1.0", text.getText().toString());
    }

    /**
     * Presses the Drive button, idles the main looper for a second so delayed work runs, then
     * waits for the list dialog. It picks item nItem and confirms; the tests use item 1 to export
     * and item 0 to import.
     */
    private void openDrive(MainActivity main, int nItem) throws InterruptedException {
        main.findViewById(R.id.button_gdrive).performClick();
        settle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> latestDialog() != null && org.robolectric.Shadows.shadowOf(latestDialog()).getItems() != null);
        chooseItem(latestDialog(), nItem);
        click(latestDialog(), OK);
    }

    private static int driveFiles() {
        // Counts the files in the Drive root folder.
        return Drive.DriveApi.getRootFolder(null).listChildren(null).await().getMetadataBuffer().getCount();
    }

    @Test
    public void exportToDriveThenImportItBack() throws Exception {
        MainActivity main = startWithTwoFolders();
        int nFiles = driveFiles();
        // The first export adds a file (successaddinglist) and the second updates it
        // (successupdatelist), so the count rises by exactly one.
        openDrive(main, 1);
        waitFor(() -> main.getString(R.string.successaddinglist).equals(ShadowToast.getTextOfLatestToast()));
        openDrive(main, 1);
        waitFor(() -> main.getString(R.string.successupdatelist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(nFiles + 1, driveFiles());

        // Gate is deleted before the import, which brings folder 0 back to two devices and keeps
        // Shop as folder 1.
        longPressRow(main, 0, 0);
        chooseItem(latestDialog(), 1);
        click(latestDialog(), OK);
        openDrive(main, 0);
        waitFor(() -> data().GetDataSize(0) == 2);
        MainActivity restarted = restartExpanded();
        assertEquals(Arrays.asList("1. Gate", "2. Yard"), titles(restarted, 0));
        assertEquals(Arrays.asList("1. Till"), titles(restarted, 1));
        assertEquals("Shop", data().GetFolderData().get(1).m_sName);
    }

    /** A file on Drive with the title that import looks for, made later than any before it. */
    private static void putDriveFile(MainActivity main, String sText) throws Exception {
        DriveApi.DriveContentsResult contents = Drive.DriveApi.newDriveContents(null).await();
        contents.getDriveContents().getOutputStream().write(sText.getBytes(StandardCharsets.UTF_8));
        Drive.DriveApi.getRootFolder(null).createFile(null, new MetadataChangeSet.Builder()
                .setTitle(main.getString(R.string.gdrivefilename)).build(), contents.getDriveContents());
    }

    @Test
    public void importCollapsesTheFoldersItRemoves() throws Exception {
        MainActivity main = startWithTwoFolders();
        // Fields are split by "||", each device ends in "@@", and "|@|@" starts the folder names.
        // The number before "@@" is the device's folder index, so this file has one device in
        // folder 0 and one folder, Default.
        putDriveFile(main, "Gate||localhost||81||||||||||||0@@|@|@Default@@");
        openDrive(main, 0);
        waitFor(() -> data().GetFolderData().size() == 1);
        // The list shows one group once the import has removed the second folder.
        assertEquals(1, list(main).getCount());
    }

    @Test
    public void importThatFailsPartWayKeepsTheListFromBefore() throws Exception {
        MainActivity main = startWithTwoFolders();
        // The second device's port is "eighty", which is not a number, so the import fails.
        putDriveFile(main, "Dock||localhost||81||||||||||||2@@Pier||localhost||eighty||||||||||||0@@|@|@One@@Two@@Three@@");
        openDrive(main, 0);
        waitFor(() -> main.getString(R.string.importerr).equals(ShadowToast.getTextOfLatestToast()));
        expand(main, 0);
        // The list from before the import, two folders with Gate and Yard in the first, is kept.
        assertEquals(Arrays.asList("1. Gate", "2. Yard"), titles(main, 0));
        assertEquals(2, data().GetFolderData().size());

        // Adding a folder after the failed import and restarting shows that the database still
        // holds the old folders and all three devices, plus Office.
        main.findViewById(R.id.button_folder).performClick();
        type(latestDialog(), "Office");
        click(latestDialog(), OK);
        restartExpanded();
        assertEquals(Arrays.asList("Default", "Shop", "Office"), Arrays.asList(data().GetFolderData().get(0).m_sName,
                data().GetFolderData().get(1).m_sName, data().GetFolderData().get(2).m_sName));
        assertEquals(3, data().GetDeviceSize());
    }

    @Test
    public void refreshesEndWhenTheirScreensClose() throws Exception {
        storeDevice(0, "Gate", "localhost", 8001);
        MainActivity main = startMain();
        expand(main, 0);
        clickRow(main, 0, 0);
        DvrDetailActivity detail = follow(main, DvrDetailActivity.class);
        back();
        // Once the detail screen is left, it has no refresh posted.
        assertFalse(refreshPosted(detail));
        m_main.pause().stop().destroy();
        // After the main activity is destroyed, it has no refresh posted either.
        assertFalse(refreshPosted(main));
    }
}
