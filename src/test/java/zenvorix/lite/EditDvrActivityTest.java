/*
 * Adds and edits devices through the edit screen reached from the main list. Each test checks the
 * list's row titles and descriptions, then restarts the main activity and checks again what was
 * stored. addDevice presses New and follows to the edit screen. There it checks the default port
 * of 80, fills alias, host, port and customer name, submits and goes back. Row titles number the
 * devices of a folder from 1, and the description shows host:port.
 */
package zenvorix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;

public class EditDvrActivityTest extends AppTestBase {
    private static void fill(EditDvrActivity edit, int nId, String sText) {
        ((EditText) edit.findViewById(nId)).setText(sText);
    }

    private void addDevice(MainActivity main, String sAlias, String sHost, String sPort) {
        main.findViewById(R.id.button_new).performClick();
        EditDvrActivity edit = follow(main, EditDvrActivity.class);
        assertEquals("80", ((EditText) edit.findViewById(R.id.edport)).getText().toString());
        fill(edit, R.id.edalias, sAlias);
        fill(edit, R.id.edhost, sHost);
        fill(edit, R.id.edport, sPort);
        fill(edit, R.id.edcustname, "Owner of " + sAlias);
        press(edit, R.string.submit);
        // A successful submit finishes the edit screen.
        assertTrue(edit.isFinishing());
        back();
    }

    @Test
    public void addTwoDevicesToTheFirstFolder() {
        storeFolder("Default");
        storeFolder("Shop");
        storeDevice(1, "Till", "localhost", 8003);
        MainActivity main = startMain();
        expand(main, 0);
        // New devices go to folder 0 and are numbered after its rows, while Till stays in folder
        // 1.
        addDevice(main, "Gate", "gate.local", "8001");
        addDevice(main, "Yard", "yard.local", "8002");
        assertEquals(Arrays.asList("1. Gate", "2. Yard"), titles(main, 0));
        assertEquals("yard.local:8002", text(rows(main, 0).get(1), R.id.description));

        main = restartMain();
        expand(main, 0);
        expand(main, 1);
        assertEquals(Arrays.asList("1. Gate", "2. Yard"), titles(main, 0));
        assertEquals(Arrays.asList("1. Till"), titles(main, 1));
        assertEquals("Owner of Gate", data().GetData(0).get(0).m_sCustName);
        // The form has no password field, so the stored device takes the default password from
        // ICatchStructStaticData.
        assertEquals(ICatchStructStaticData.m_sPass, data().GetData(0).get(0).m_sPass);
    }

    @Test
    public void aDeviceWithoutHostIsRefused() {
        MainActivity main = startMain();
        main.findViewById(R.id.button_new).performClick();
        EditDvrActivity edit = follow(main, EditDvrActivity.class);
        // Only the alias is filled, leaving the host empty.
        fill(edit, R.id.edalias, "Nowhere");
        press(edit, R.string.submit);
        assertEquals(edit.getString(R.string.hostempty), message(latestDialog()));
        // A refused device keeps the edit screen open and stores nothing.
        assertTrue(!edit.isFinishing());
        assertEquals(0, data().GetDeviceSize());
    }

    @Test
    public void noNewDeviceOnceTheLimitIsReached() {
        storeDevice(0, "Gate", "localhost", 8001);
        MainActivity main = startMain();
        // The limit is lowered after start to 1, and one device is already stored, so New is
        // refused.
        data().m_nMaximalDevice = 1;
        main.findViewById(R.id.button_new).performClick();
        assertEquals(main.getString(R.string.deviceslimitreached), message(latestDialog()));
        // No edit screen is started after the refusal.
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editADevicesNameAndPort() {
        storeDevice(0, "Gate", "localhost", 8001);
        storeDevice(0, "Yard", "localhost", 8002);
        MainActivity main = startMain();
        expand(main, 0);
        // A long press on the second row of folder 0 (Yard) opens its menu, whose first item edits
        // the device.
        longPressRow(main, 0, 1);
        chooseItem(latestDialog(), 0);
        EditDvrActivity edit = follow(main, EditDvrActivity.class);
        assertEquals("Yard", ((EditText) edit.findViewById(R.id.edalias)).getText().toString());
        fill(edit, R.id.edalias, "Back yard");
        fill(edit, R.id.edport, "9002");
        press(edit, R.string.submit);
        back();
        assertEquals("2. Back yard", titles(main, 0).get(1));
        assertEquals("localhost:9002", text(rows(main, 0).get(1), R.id.description));

        main = restartMain();
        expand(main, 0);
        assertEquals(Arrays.asList("1. Gate", "2. Back yard"), titles(main, 0));
        // The port typed as text is stored as the number 9002.
        assertEquals(9002, (int) data().GetData(0).get(1).m_nPort);
    }
}
