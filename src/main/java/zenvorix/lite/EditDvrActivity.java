/*
 * Shows a form for one device of a folder and, on submit, writes it to the ICatchStructData store
 * and the database. onCreate compares the intent's "position" with the folder's device count to
 * decide whether the form is new. It then fills the fields from either a blank core with port 80
 * or the stored core. onDeviceSubmit reads the fields back and either inserts a new core with
 * fresh event and additional entries, or updates the existing row, then closes the screen. An
 * empty host keeps the screen open behind an alert.
 */
package zenvorix.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Adds a device to a folder, or edits the one at "position" in "groupposition" when that position
 * holds a device. Account and password are not on the form: every device gets the default ones.
 */
public class EditDvrActivity extends Activity {
    private int m_nGroupDVR = 0;
    private int m_nNowDVR = 0;
    /**
     * True when "position" is at or past the folder's device count: with 3 devices, position 3 is
     * a new device and position 1 edits the second one.
     */
    private boolean m_bIsNew = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editdvr);
        Bundle data = getIntent().getExtras();
        m_nNowDVR = data.getInt("position");
        m_nGroupDVR = data.getInt("groupposition");

        ICatchStructData ICData = ICatchStructData.GetInstance();
        m_bIsNew = m_nNowDVR >= ICData.GetDataSize(m_nGroupDVR);
        ICatchStructDVRCore core = new ICatchStructDVRCore();
        // Only the blank core gets a preset port; a stored core shows its own.
        core.m_nPort = 80;
        if(!m_bIsNew)
            core = ICData.GetData(m_nGroupDVR).get(m_nNowDVR);

        SetField(R.id.edalias, core.m_sAlias);
        SetField(R.id.edhost, core.m_sHost);
        SetField(R.id.edport, Integer.toString(core.m_nPort));
        SetField(R.id.edcustname, core.m_sCustName);
        SetField(R.id.edcustcell, core.m_sCustCell);
        SetField(R.id.edcusttel, core.m_sCustTel);
        SetField(R.id.edcustaddress, core.m_sCustAddress);
        SetField(R.id.edcustemail, core.m_sCustEmail);
        SetField(R.id.edcustmemo, core.m_sCustMemo);
    }

    private void SetField(int nID, String sValue)
    {
        ((EditText) findViewById(nID)).setText(sValue);
    }

    private String GetField(int nID)
    {
        return ((EditText) findViewById(nID)).getText().toString();
    }

    public void onDeviceSubmit(View view)
    {
        // Only the host is required, and whitespace alone counts as empty; the alert leaves the
        // screen and its fields as they are.
        if(GetField(R.id.edhost).trim().equals(""))
        {
            AlertWithOneButton(getResources().getString(R.string.hostempty), getResources().getString(R.string.ok));
            return;
        }

        ICatchStructData ICData = ICatchStructData.GetInstance();
        // For an edit the fields are written onto the core taken from the store, and
        // updateARowOfZenvoRix is then handed that same object.
        ICatchStructDVRCore core = m_bIsNew ? new ICatchStructDVRCore() : ICData.GetData(m_nGroupDVR).get(m_nNowDVR);
        core.m_sAlias = GetField(R.id.edalias);
        core.m_sHost = GetField(R.id.edhost).trim();
        // An empty port falls back to 80, the same value the blank form shows; "8080" is stored as
        // 8080.
        core.m_nPort = GetField(R.id.edport).equals("") ? 80 : Integer.parseInt(GetField(R.id.edport));
        core.m_sCustName = GetField(R.id.edcustname);
        core.m_sCustCell = GetField(R.id.edcustcell);
        core.m_sCustTel = GetField(R.id.edcusttel);
        core.m_sCustAddress = GetField(R.id.edcustaddress);
        core.m_sCustEmail = GetField(R.id.edcustemail);
        core.m_sCustMemo = GetField(R.id.edcustmemo);
        core.m_sAcc = ICatchStructStaticData.m_sAcc;
        core.m_sPass = ICatchStructStaticData.m_sPass;

        if(m_bIsNew)
        {
            // Stored at the same place in the three lists, as an import does.
            ICData.SetData(m_nGroupDVR, m_nNowDVR, core);
            ICatchStructDVRAdditional additional_struct = new ICatchStructDVRAdditional();
            additional_struct.m_nChannelNumber = -1;
            ICData.SetAdditionalData(m_nGroupDVR, m_nNowDVR, additional_struct);
            ICatchStructDVREvent ev_struct = new ICatchStructDVREvent();
            ICData.SetEventData(m_nGroupDVR, m_nNowDVR, ev_struct);
            // The row id returned by the insert goes into additional_struct, the object handed to
            // SetAdditionalData just above.
            additional_struct.m_lDBID = ICData.insertARowOfZenvoRix(m_nGroupDVR, core, ev_struct, additional_struct);
        }
        else
        {
            ICData.updateARowOfZenvoRix(m_nGroupDVR, core, ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR),
                    ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR));
        }
        finish();
    }

    public void onDeviceCancel(View view)
    {
        finish();
    }

    private void AlertWithOneButton(String sMessage, String sYes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the button closes the alert.
        builder.setMessage(sMessage).setCancelable(false).setPositiveButton(sYes, new
                DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
