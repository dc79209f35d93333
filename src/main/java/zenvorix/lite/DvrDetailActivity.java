/*
 * Shows the detailed status of one DVR, chosen by a group index and a position read from the
 * starting Intent, using data held by the ICatchStructData singleton. onCreate draws every panel
 * through FillUI and then starts a Handler poll. The poll runs every three seconds and redraws
 * whenever the shared data is marked dirty and the screen is not paused. The HD and video-loss
 * spinners pick which disk or channel log is drawn into numbered TextView slots by the Replace*
 * methods. onDeviceUpdate starts a background refresh of this one device behind a wait dialog, and
 * the poll closes that dialog once fresh data arrives.
 */
package zenvorix.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DvrDetailActivity extends Activity{
    /**
     * Polling period in milliseconds, used for the first delay in onCreate and for every re-post
     * inside the runnable.
     */
    private final int m_ninterval = 3000;		//3 seconds
    private Handler m_handler = new Handler();
    /**
     * Set in onPause and cleared in onResume. While it is true the poll does not touch the dirty
     * flag, so a change that arrives while the screen is hidden is drawn on the first tick after
     * the screen returns.
     */
    private boolean m_bPaused = false;
    /**
     * Group index passed to every ICData list getter; it is read once from the Intent and never
     * changes afterwards.
     */
    private int m_nGroupDVR = 0;
    /**
     * Position of the shown DVR inside its group, used as the index into the core, event and
     * additional lists. The poll can replace it after a data change.
     */
    private int m_nNowDVR = 0;
    /**
     * Created by onDeviceUpdate and closed by the poll. It is null until the first manual update,
     * which is why both places check for null before calling isShowing.
     */
    AlertDialog m_waitDialog = null;
    public static final int UPDATE_UI = 15;

    /**
     * Poll body. It runs on the main thread through m_handler, so it may touch views directly.
     */
    private Runnable runnable = new Runnable()
    {
        public void run()
        {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            if(ICData != null)
            {
                if(ICData.GetDirty() && !m_bPaused)
                {
                    // The flag is cleared before redrawing so the same change is not handled again
                    // on the next tick.
                    ICData.SetDirty(false);
                    String sFloatString = getResources().getString(R.string.dvrupdatefloat);
                    Toast.makeText(DvrDetailActivity.this, sFloatString, Toast.LENGTH_SHORT).show();
                    // The call returns the position to use for the shown device from now on.
                    // Storing it before FillUI makes every later get(m_nNowDVR) read that
                    // position.
                    m_nNowDVR = ICData.SortSingularErrorToTheTop(m_nGroupDVR, m_nNowDVR);

                    // Closes the dialog opened by onDeviceUpdate now that new data has arrived. If
                    // no manual update is pending, this step does nothing.
                    if(m_waitDialog != null && m_waitDialog.isShowing())
                    {
                        m_waitDialog.dismiss();
                        m_waitDialog.cancel();
                    }

                    // Redraws every panel, which also rebuilds both spinners.
                    FillUI();
                }
            }
            // The runnable always reschedules itself, even when nothing changed or the data is
            // missing, so polling continues every m_ninterval ms (3 s) until onDestroy.
            m_handler.postDelayed(this, m_ninterval);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvrdetail);
        Bundle data = getIntent().getExtras();
        m_nNowDVR = data.getInt("position");
        m_nGroupDVR = data.getInt("groupposition");
        // The first draw happens at once; poll ticks begin only after m_ninterval.
        FillUI();
        m_handler.postAtTime(runnable, System.currentTimeMillis()+m_ninterval);
        m_handler.postDelayed(runnable, m_ninterval);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_bPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_bPaused = false;
    }

    @Override
    public void onDestroy()
    {
        // The refresh ends with the screen, both its posts included.
        m_handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Draws the panels in a fixed order: summary fields, video-loss channels, HD disks, then the
     * two network logs. It does nothing if the singleton is absent.
     */
    private void FillUI()
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            UpdateInfoUI();
            UpdateVLossUI();
            UpdateHDUI();
            UpdateNetworkCableLogUI();
            UpdateNetworkStatusLogUI();
        }
    }
    /**
     * Colours each disk label "hdch1", "hdch2" and so on, and refills the disk spinner with the
     * numbers 1 to the count of HD logs. The last entry of a disk's log decides its colour.
     * IC_TRUE on a disk within the current HD count shows green. IC_FLAG1 shows the normal text
     * colour. An empty log, or a disk past the current count, shows grey. Anything else shows red.
     * For example, with an HD count of 2, disk 3 ending in IC_TRUE is not green; it falls to grey.
     */
    private void UpdateHDUI()
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            List<List<ICatchStructLog>> HDLog = ic_AddData.GetHDLogs();
            List<String> dropdownList = new ArrayList<String>();
            // Number of disks the event data currently reports. It can be lower than the number of
            // HD logs, and disks above it are never coloured green.
            int nCurrentHDNum = ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_nHDNumber;

            for(int count = 1;count<=HDLog.size();count++)
            {
                dropdownList.add(Integer.toString(count));
                List<ICatchStructLog> aHDLog = HDLog.get(count-1);

                // getIdentifier returns 0 when no view of that name exists, so disks with no label
                // in the layout give a null TextView. The null checks below skip them.
                int resId =  getResources().getIdentifier("hdch"+count, "id", getPackageName());
                TextView text_hd = (TextView) findViewById(resId);
                //IC_TRUE means success
                if(aHDLog.size()>=1 && ICatchEnumDVRBoolean.IC_TRUE == aHDLog.get(aHDLog.size()-1).m_Status &&
                        count<=nCurrentHDNum)
                    {
                        if(text_hd != null)
                            text_hd.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                    }
                else if(aHDLog.size()>=1 && ICatchEnumDVRBoolean.IC_FLAG1 == aHDLog.get(aHDLog.size()-1).m_Status)
                {
                    if(text_hd != null)
                        text_hd.setTextColor(getResources().getColor(R.color.main_text_colour));
                }
                else if(aHDLog.size() == 0 || count > nCurrentHDNum)
                {
                    if(text_hd != null)
                        text_hd.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
                }
                else
                {
                    if(text_hd != null)
                        text_hd.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
            }

            // Greys any disk labels past the logged count, up to m_nMaxHD, so labels coloured by
            // earlier, larger data do not keep their old colour.
            for(int count = (HDLog.size()+1);count<=ICatchStructStaticData.m_nMaxHD;count++) {
                int resId = getResources().getIdentifier("hdch" + count, "id", getPackageName());
                TextView text_hd = (TextView) findViewById(resId);

                if (text_hd != null)
                    text_hd.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
            }

            Spinner spinner = (Spinner) findViewById(R.id.hdchdropdown);
            // A fresh adapter is set on every redraw. Setting an adapter puts the spinner back on
            // its first item, so each poll refresh returns the disk log view to disk 1.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int nPos, long lid) {
                    // nPos is zero-based, which matches the index into the HD log list that
                    // UpdateHDLogUI expects.
                    UpdateHDLogUI(nPos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Colours the channel labels "vlossch1" onwards from two bit masks and refills the channel
     * spinner. Bit (count-1) of m_nVideoLoss marks lost video, and the same bit of m_nVideoOK
     * marks working video. For example, m_nVideoLoss = 5 (binary 101) marks channels 1 and 3 as
     * lost.
     */
    private void UpdateVLossUI() {

        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            ICatchStructDVREvent ic_Ev = ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR);
            // nOffset is the mask bit for the current channel: 1, 2, 4 and so on, doubled at the
            // end of each pass. The temporary copies have each tested bit subtracted as it is
            // found.
            int nOffset = 1, nTempVideoLoss = ic_Ev.m_nVideoLoss, nTempVideoOK = ic_AddData.m_nVideoOK;

            List<String> dropdownList = new ArrayList<String>();

            for(int count=1;count<=ic_AddData.m_nChannelNumber;count++)
            {

                dropdownList.add(Integer.toString(count));
                boolean bIsVLoss = false, bIsVOK = false;
                if((nTempVideoLoss&nOffset) > 0)
                {
                    bIsVLoss = true;
                    nTempVideoLoss -= nOffset;
                }

                if((nTempVideoOK&nOffset) > 0)
                {
                    bIsVOK = true;
                    nTempVideoOK -= nOffset;
                }


                // Red needs three things: the ever-plugged list reaches this channel, the channel
                // has ever been plugged, and its loss bit is set. A lost channel that was never
                // plugged falls to the else branch and is not shown red.
                if(ic_AddData.m_lbEverPlugged != null &&
                  count<=ic_AddData.m_lbEverPlugged.size() &&
                  ic_AddData.m_lbEverPlugged.get(count-1) == true &&
                  bIsVLoss)
                {
                    int resId =  getResources().getIdentifier("vlossch"+count, "id", getPackageName());
                    TextView text_vLoss = (TextView) findViewById(resId);

                    if(text_vLoss != null)
                        text_vLoss.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
                else
                {
                    int resId = getResources().getIdentifier("vlossch" + count, "id", getPackageName());
                    TextView text_vLoss = (TextView) findViewById(resId);

                    // Channels not shown red are green when their OK bit is set, and in the main
                    // text colour otherwise.
                    if(bIsVOK)
                    {
                        if (text_vLoss != null)
                            text_vLoss.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                    }
                    else
                    {
                        if (text_vLoss != null)
                            text_vLoss.setTextColor(getResources().getColor(R.color.main_text_colour));
                    }
                }

                nOffset *= 2;
            }

            // Channels past m_nChannelNumber, up to m_nMaxDevices, are greyed for the same reason
            // as the extra disks in UpdateHDUI.
            for(int count = (ic_AddData.m_nChannelNumber+1);count<=ICatchStructStaticData.m_nMaxDevices;count++) {
                int resId = getResources().getIdentifier("vlossch" + count, "id", getPackageName());
                TextView text_vLoss = (TextView) findViewById(resId);

                if (text_vLoss != null)
                    text_vLoss.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
            }

            Spinner spinner = (Spinner) findViewById(R.id.vlosschdropdown);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int nPos, long lid) {
                    // nPos is the zero-based channel index. The reboot log drawn alongside it is
                    // the same whichever channel is picked.
                    UpdateVLossAndRebooLogUI(nPos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Fills the summary fields: video loss, HD error, network error, folder, external IP, name,
     * model and firmware, serial, board, type and last update time. When the event entry is
     * missing, most fields show "unknown" instead.
     */
    private void UpdateInfoUI()
    {
        String sYes = getResources().getString(R.string.yes);
        String sNo = getResources().getString(R.string.no);
        String sUnknown = getResources().getString(R.string.unknown);
        String sAuthErr = getResources().getString(R.string.autherr);
        String sFWNotSupported = getResources().getString(R.string.fwnotsupport);
        List<Boolean> lbVLoss;

        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            List<ICatchStructDVRCore> ICDataCore = ICData.GetData(m_nGroupDVR);
            List<ICatchStructDVREvent> ICDataEv = ICData.GetEventData(m_nGroupDVR);
            List<ICatchStructDVRAdditional> ICDataAdd = ICData.GetAdditionalData(m_nGroupDVR);

            // The ever-plugged list feeds the video-loss check below. If the additional list is
            // too short, an empty list is used instead of reading past its end.
            if(m_nNowDVR < ICData.GetAdditionalData(m_nGroupDVR).size())
                lbVLoss = ICDataAdd.get(m_nNowDVR).m_lbEverPlugged;
            else
                lbVLoss = new ArrayList<Boolean>();


            // Only the event list is bounds-checked. The core and additional lists are then read
            // at the same position, so they must be at least as long as the event list.
            if(m_nNowDVR < ICDataEv.size() && ICDataEv.get(m_nNowDVR) != null)
            {
                TextView text_vLoss = (TextView) findViewById(R.id.edvloss);

                // Any video-loss error takes priority over the unknown state. Only when neither
                // holds is "no" shown in green.
                if(ICDataEv.get(m_nNowDVR).IsVError(lbVLoss))
                {
                    text_vLoss.setText(sYes);
                    text_vLoss.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
                //Is unknown video loss
                else if(ICDataEv.get(m_nNowDVR).IsVUnknown())
                {
                    text_vLoss.setText(sUnknown);
                    text_vLoss.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                }
                //No video loss
                else
                {
                    text_vLoss.setText(sNo);
                    text_vLoss.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                }

                TextView text_hdError = (TextView) findViewById(R.id.edhderror);

                if(ICatchEnumDVRBoolean.IC_TRUE == ICDataEv.get(m_nNowDVR).m_bHDError)
                {
                    text_hdError.setText(sYes);
                    text_hdError.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
                else if(ICatchEnumDVRBoolean.IC_UNKNOWN == ICDataEv.get(m_nNowDVR).m_bHDError)
                {
                    text_hdError.setText(sUnknown);
                    text_hdError.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                }
                else
                {
                    text_hdError.setText(sNo);
                    text_hdError.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                }

                TextView text_netError = (TextView) findViewById(R.id.edneterror);

                // The branches are checked in this order: network error, firmware not supported,
                // unknown, authentication error, then "no". The first match wins, and each text
                // ends with host:port from the core data.
                if(ICatchEnumDVRBoolean.IC_TRUE == ICDataEv.get(m_nNowDVR).m_bNetworkError)
                {
                    text_netError.setText(sYes + " - " + ICDataCore.get(m_nNowDVR).m_sHost +
                            ":" + ICDataCore.get(m_nNowDVR).m_nPort);
                    text_netError.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
                else  if(ICatchEnumDVRBoolean.IC_TRUE == ICDataEv.get(m_nNowDVR).m_bFWProhibit)
                    {
                        text_netError.setText(sFWNotSupported + " - " + ICDataCore.get(m_nNowDVR).m_sHost +
                                ":" + ICDataCore.get(m_nNowDVR).m_nPort);
                        text_netError.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                    }
                    else if(ICatchEnumDVRBoolean.IC_UNKNOWN == ICDataEv.get(m_nNowDVR).m_bNetworkError)
                    {
                        text_netError.setText(sUnknown + " - " + ICDataCore.get(m_nNowDVR).m_sHost +
                                ":" + ICDataCore.get(m_nNowDVR).m_nPort);
                        text_netError.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    }
                    else if(ICatchEnumDVRBoolean.IC_FLAG1 == ICDataEv.get(m_nNowDVR).m_bNetworkError)
                    {
                        text_netError.setText(sAuthErr + " - " + ICDataCore.get(m_nNowDVR).m_sHost +
                                ":" + ICDataCore.get(m_nNowDVR).m_nPort);
                        text_netError.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    }
                    else
                    {
                    text_netError.setText(sNo + " - " + ICDataCore.get(m_nNowDVR).m_sHost +
                            ":" + ICDataCore.get(m_nNowDVR).m_nPort);
                    text_netError.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                }

                // The folder name is looked up in the folder list by group index, not by device
                // position.
                TextView text_folder = (TextView) findViewById(R.id.edfolder);
                text_folder.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_folder.setText(ICData.GetFolderData().get(m_nGroupDVR).m_sName);

                TextView text_extIP = (TextView) findViewById(R.id.edextip);
                text_extIP.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_extIP.setText(ICDataCore.get(m_nNowDVR).m_sRealIP);

                TextView text_devname = (TextView) findViewById(R.id.eddevname);
                text_devname.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                // An empty alias leaves the field blank. m_sAlias must not be null here, because
                // equals is called on it directly.
                if (!ICDataCore.get(m_nNowDVR).m_sAlias.equals(""))
                    text_devname.setText(ICDataCore.get(m_nNowDVR).m_sAlias);
                else
                    text_devname.setText("");

                TextView text_devinfo = (TextView) findViewById(R.id.eddevinfo);
                text_devinfo.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                // The model and firmware are shown together only when a model is present;
                // otherwise the field is blank. The protocol and type field below follows the same
                // rule.
                if (ICDataAdd.get(m_nNowDVR).m_sHWModel != null && !ICDataAdd.get(m_nNowDVR).m_sHWModel.equals(""))
                    text_devinfo.setText(ICDataAdd.get(m_nNowDVR).m_sHWModel + " - " + ICDataAdd.get(m_nNowDVR).m_sFWVersion);
                else
                    text_devinfo.setText("");

                TextView text_devsn = (TextView) findViewById(R.id.eddevsn);
                text_devsn.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devsn.setText(ICDataAdd.get(m_nNowDVR).m_sUUID);

                TextView text_devboard = (TextView) findViewById(R.id.eddevboard);
                text_devboard.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devboard.setText(ICDataAdd.get(m_nNowDVR).m_sBoardModel);

                TextView text_devtype = (TextView) findViewById(R.id.eddevtype);
                text_devtype.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                if (ICDataAdd.get(m_nNowDVR).m_sProtocol != null && !ICDataAdd.get(m_nNowDVR).m_sProtocol.equals(""))
                    text_devtype.setText(ICDataAdd.get(m_nNowDVR).m_sProtocol + " - " + ICDataAdd.get(m_nNowDVR).m_sDevType);
                else
                    text_devtype.setText("");

                TextView text_lastupdatetime = (TextView) findViewById(R.id.edlastupdadetime);
                text_lastupdatetime.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                // Uses the default toString of the stored value, not the log date format used by
                // the Replace* methods.
                if (ICDataAdd.get(m_nNowDVR).m_dLastUpdate != null)
                    text_lastupdatetime.setText(ICDataAdd.get(m_nNowDVR).m_dLastUpdate.toString());
                else
                    text_lastupdatetime.setText("");
            }
            else
            {
                // With no event entry, nine fields show "unknown". The folder and last-update
                // fields are not written here and keep their previous text.
                TextView text_vLoss = (TextView) findViewById(R.id.edvloss);
                text_vLoss.setText(sUnknown);
                text_vLoss.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));

                TextView text_hdError = (TextView) findViewById(R.id.edhderror);
                text_hdError.setText(sUnknown);
                text_hdError.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));

                TextView text_netError = (TextView) findViewById(R.id.edneterror);
                text_netError.setText(sUnknown);
                text_netError.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));

                TextView text_extIP = (TextView) findViewById(R.id.edextip);
                text_extIP.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_extIP.setText(sUnknown);

                TextView text_devname = (TextView) findViewById(R.id.eddevname);
                text_devname.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devname.setText(sUnknown);

                TextView text_devinfo = (TextView) findViewById(R.id.eddevinfo);
                text_devinfo.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devinfo.setText(sUnknown);

                TextView text_devsn = (TextView) findViewById(R.id.eddevsn);
                text_devsn.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devsn.setText(sUnknown);

                TextView text_devboard = (TextView) findViewById(R.id.eddevboard);
                text_devboard.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devboard.setText(sUnknown);

                TextView text_devtype = (TextView) findViewById(R.id.eddevtype);
                text_devtype.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                text_devtype.setText(sUnknown);
            }
        }
    }

    /**
     * Draws the log of one disk into the slots "hdlogstat"/"hdlogdate" 1 to m_nMaxLog. An index
     * past the HD log list is only logged and leaves the slots as they were.
     */
    private void UpdateHDLogUI(int nHDNum)
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            List<List<ICatchStructLog>> HDLog = ic_AddData.GetHDLogs();
            if(nHDNum < HDLog.size())
            {
                List<ICatchStructLog> aHDLog = HDLog.get(nHDNum);
                String sHDError = getResources().getString(R.string.hderror);
                String sHDOkay = getResources().getString(R.string.hdrecord);
                String sHDIdle = getResources().getString(R.string.hdidle);
                // Through ReplaceLogUI, IC_FALSE shows the error text in red, IC_TRUE shows the
                // recording text in green, and any other status shows the idle text in grey.
                ReplaceLogUI(aHDLog, "hdlog", sHDError, sHDOkay, sHDIdle);
            }
            else
            {
                Log.e("DVR_DETAIL", "Position > HD number");
            }
        }
    }

    /**
     * Draws the device's network log into the "networkstatuslog" slots. The empty sOthers makes
     * ReplaceNetworkStatusUI skip entries that are neither a usable success nor a failure.
     */
    private void UpdateNetworkStatusLogUI()
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            List<ICatchStructLog> NetworkStatusLog = ic_AddData.GetNetworkLogs();
            String sNetworkStatusError = getResources().getString(R.string.networkstatuserror);
            String sNetworkStatusOkay = getResources().getString(R.string.networkstatusok);
            ReplaceNetworkStatusUI(NetworkStatusLog, "networkstatuslog", sNetworkStatusError,
                    sNetworkStatusOkay, "");
        }
    }

    /**
     * Reads the same GetNetworkLogs list as the status panel but draws it into the
     * "networkcablelog" slots, using the cable rules in ReplaceNetworkCableUI.
     */
    private void UpdateNetworkCableLogUI()
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            List<ICatchStructLog> NetworkCableLog = ic_AddData.GetNetworkLogs();
            String sNetworkCableError = getResources().getString(R.string.networkcableerror);
            String sNetworkCableOkay = getResources().getString(R.string.networkcableok);
            ReplaceNetworkCableUI(NetworkCableLog, "networkcablelog", sNetworkCableError,
                    sNetworkCableOkay, "");
        }
    }

    /**
     * Draws the chosen channel's video-loss log and the device reboot log. An index at or past
     * m_nChannelNumber is only logged.
     */
    private void UpdateVLossAndRebooLogUI(int nChannelNum)
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            ICatchStructDVRAdditional ic_AddData = ICData.GetAdditionalData(m_nGroupDVR).get(m_nNowDVR);
            if(nChannelNum < ic_AddData.m_nChannelNumber)
            {
                List<ICatchStructLog> aVLossLog = null;
                // When the device has fewer video-loss logs than channels, aVLossLog stays null,
                // and ReplaceLogUI then blanks every slot.
                if(nChannelNum < ic_AddData.GetVLossLogs().size())
                    aVLossLog = ic_AddData.GetVLossLogs().get(nChannelNum);

                String sError = getResources().getString(R.string.error);
                String sOkay = getResources().getString(R.string.okay);
                ReplaceLogUI(aVLossLog, "vlosslog", sError, sOkay, "");

                List<ICatchStructLog> rebootLog = ic_AddData.GetRebootLogs();
                String sPowerOn = getResources().getString(R.string.powon);
                String sPowerOff = getResources().getString(R.string.powoff);
                // The power-off text is passed as the "high" string, so IC_FALSE entries read as
                // power off in red and IC_TRUE entries as power on in green.
                ReplaceLogUI(rebootLog, "rebootlog", sPowerOff, sPowerOn, "");
            }
            else
            {
                Log.e("DVR_DETAIL", "Position > channel number");
            }
        }
    }

    /**
     * As in ReplaceLogUI, slots past the log are blanked.
     */
    private void ReplaceNetworkStatusUI(List<ICatchStructLog> Log, String sToChange,
                                        String sHigh, String sLow, String sOthers) {
        // count walks the display slots from m_nMaxLog down to 1, and nMaxLog walks the log from
        // its newest entry down. Each slot therefore shows the entry at nMaxLog-1.
        ICatchStructData ICData = ICatchStructData.GetInstance();
        int nMaxLog = 0;
        if (Log != null)
            nMaxLog = Log.size();
        for (int count = ICatchStructStaticData.m_nMaxLog;
             count > 0; count--, nMaxLog--) {
            int resIdStat = getResources().getIdentifier(sToChange + "stat" + count,
                    "id", getPackageName());

            int resIdDate = getResources().getIdentifier(sToChange + "date" + count,
                    "id", getPackageName());

            TextView text_Stat = (TextView) findViewById(resIdStat);
            TextView text_Date = (TextView) findViewById(resIdDate);

            // A slot is blanked when the log has run out, or when the device has an authentication
            // error (IC_FLAG1) or a firmware block. In those two device states every slot is
            // blank.
            if (Log == null || nMaxLog - 1 >= Log.size() || nMaxLog <= 0 ||
                    ICatchEnumDVRBoolean.IC_FLAG1 ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bNetworkError ||
                    ICatchEnumDVRBoolean.IC_TRUE ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bFWProhibit) {
                text_Stat.setText("");
                text_Date.setText("");
            }

            else {
                // Green needs both IC_TRUE and non-empty content. IC_TRUE with empty or no content, or
                // any status other than IC_FALSE, counts as "other". Only IC_FALSE is shown in
                // red.
                if (Log.get(nMaxLog - 1).m_Status == ICatchEnumDVRBoolean.IC_TRUE &&
                        !TextUtils.isEmpty(Log.get(nMaxLog - 1).m_content)) {
                    text_Stat.setText(sLow);
                    text_Stat.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                } else if (Log.get(nMaxLog - 1).m_Status != ICatchEnumDVRBoolean.IC_FALSE &&
                        (Log.get(nMaxLog - 1).m_Status != ICatchEnumDVRBoolean.IC_TRUE ||
                                TextUtils.isEmpty(Log.get(nMaxLog - 1).m_content))) {
                    // If sOthers is empty, the entry is skipped but its slot is kept. The count++
                    // cancels the loop's count-- while nMaxLog still decreases, so the next older
                    // entry is drawn into the same slot. For example, if the newest entry is
                    // skipped, slot m_nMaxLog shows the second-newest entry.
                    if (!sOthers.equals("")) {
                        text_Stat.setText(sOthers);
                        text_Stat.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    } else {
                        // Skip this entry but keep the current display slot
                        count++;
                        continue;
                    }
                } else {
                    text_Stat.setText(sHigh);
                    text_Stat.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }

                // Dates use the default locale with a time-zone suffix. An entry with no time
                // shows an empty date next to its status.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.getDefault());
                String sReportDate = Log.get(nMaxLog - 1).m_Time == null ? "" : sdf.format(Log.get(nMaxLog - 1).m_Time);
                text_Date.setText(sReportDate);
            }
        }
    }

    /**
     * Same slot walk and blanking as ReplaceNetworkStatusUI. Here IC_TRUE alone is enough for
     * green, whatever the entry's content.
     */
    private void ReplaceNetworkCableUI(List<ICatchStructLog> Log, String sToChange,
                                        String sHigh, String sLow, String sOthers) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        int nMaxLog = 0;
        if (Log != null)
            nMaxLog = Log.size();
        for (int count = ICatchStructStaticData.m_nMaxLog;
             count > 0; count--, nMaxLog--) {
            int resIdStat = getResources().getIdentifier(sToChange + "stat" + count,
                    "id", getPackageName());

            int resIdDate = getResources().getIdentifier(sToChange + "date" + count,
                    "id", getPackageName());

            TextView text_Stat = (TextView) findViewById(resIdStat);
            TextView text_Date = (TextView) findViewById(resIdDate);

            if (Log == null || nMaxLog - 1 >= Log.size() || nMaxLog <= 0 ||
                    ICatchEnumDVRBoolean.IC_FLAG1 ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bNetworkError ||
                    ICatchEnumDVRBoolean.IC_TRUE ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bFWProhibit) {
                text_Stat.setText("");
                text_Date.setText("");
            }

            else {
                // IC_TRUE shows sLow in green and IC_FALSE shows sHigh in red. Every other status
                // goes to the sOthers branch.
                if (Log.get(nMaxLog - 1).m_Status == ICatchEnumDVRBoolean.IC_TRUE) {
                    text_Stat.setText(sLow);
                    text_Stat.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                } else if (Log.get(nMaxLog - 1).m_Status == ICatchEnumDVRBoolean.IC_FALSE) {
                    text_Stat.setText(sHigh);
                    text_Stat.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                } else {
                    // With an empty sOthers, the same skip as in ReplaceNetworkStatusUI applies:
                    // count++ keeps the slot and moves on to the next older entry.
                    if (!sOthers.equals("")) {
                        text_Stat.setText(sOthers);
                        text_Stat.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    } else {
                        // Skip this entry but keep the current display slot
                        count++;
                        continue;
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.getDefault());
                String sReportDate = Log.get(nMaxLog - 1).m_Time == null ? "" : sdf.format(Log.get(nMaxLog - 1).m_Time);
                text_Date.setText(sReportDate);
            }
        }
    }

    /**
     * Draws up to m_nMaxLog newest entries, newest in the highest-numbered slot. For example, with
     * five slots and a three-entry log, slot 5 gets entry 2, slot 4 entry 1 and slot 3 entry 0.
     * Slots 2 and 1 reach nMaxLog 0 and -1 and are blanked. Entries older than the slot count are
     * not shown.
     */
    private void ReplaceLogUI(List<ICatchStructLog> Log, String sToChange, String sHigh, String sLow, String sOthers)
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        int nMaxLog = 0;
        if(Log != null)
            nMaxLog = Log.size();
        for(int count = ICatchStructStaticData.m_nMaxLog; count>0; count--, nMaxLog--)
        {
            int resIdStat =  getResources().getIdentifier(sToChange+"stat"+count, "id", getPackageName());
            int resIdDate =  getResources().getIdentifier(sToChange+"date"+count, "id", getPackageName());

            TextView text_Stat = (TextView) findViewById(resIdStat);
            TextView text_Date = (TextView) findViewById(resIdDate);

            // A null list, a used-up log, an authentication error (IC_FLAG1) or a firmware block
            // blanks the slot, as in the network variants.
            if(Log == null || nMaxLog-1 >= Log.size() || nMaxLog <=0 ||
                    ICatchEnumDVRBoolean.IC_FLAG1 ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bNetworkError ||
                    ICatchEnumDVRBoolean.IC_TRUE ==
                            ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).m_bFWProhibit)
            {
                text_Stat.setText("");
                text_Date.setText("");
            }
            else
            {
                if(Log.get(nMaxLog-1).m_Status == ICatchEnumDVRBoolean.IC_TRUE)
                {
                    text_Stat.setText(sLow);
                    text_Stat.setTextColor(getResources().getColor(R.color.green_highlight_channel_colour));
                }
                else if(Log.get(nMaxLog-1).m_Status == ICatchEnumDVRBoolean.IC_FALSE)
                {
                    text_Stat.setText(sHigh);
                    text_Stat.setTextColor(getResources().getColor(R.color.red_highlight_channel_colour));
                }
                else
                {
                    // Unlike the network variants, an empty sOthers is still written here. The
                    // slot shows blank status text with the entry's date beside it.
                    text_Stat.setText(sOthers);
                    text_Stat.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                }

                // The date format matches the network log panels.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.getDefault());
                String sReportDate = Log.get(nMaxLog-1).m_Time == null ? "" : sdf.format(Log.get(nMaxLog-1).m_Time);
                text_Date.setText(sReportDate);
            }
        }
    }

    /**
     * A non-cancelable dialog, so it closes only through its single button.
     */
    private void AlertWithOneButton(String sMessage, String sYes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    /**
     * Closes the screen through ClosePage.
     */
    public void onDeviceCancel(View view){
        ClosePage();
    }

    private void ClosePage() {
        finish();
    }

    /**
     * Opens the settings screen for the same device, passing the same two extras that onCreate
     * reads. When the device reports an authentication error, an alert is shown instead.
     */
    public void onSettingsClicked(View view)
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if(ICData != null)
        {
            // The event list must contain m_nNowDVR here, because it is indexed without a bounds
            // check.
            if(!ICData.GetEventData(m_nGroupDVR).get(m_nNowDVR).IsAuthError())
            {
                Intent intent = new Intent(this, DvrSettingsActivity.class);
                intent.putExtra("position", m_nNowDVR);
                intent.putExtra("groupposition", m_nGroupDVR);
                startActivity(intent);
            }
            else
            {
                String sMess = getResources().getString(R.string.autherr);
                String sYes = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            }
        }
    }

    /**
     * Starts a one-device refresh unless a wait dialog is already showing or new data is already
     * pending. The dialog stays open until the poll sees the dirty flag. The back key can close it
     * earlier, because it is cancelable, but a touch outside cannot.
     */
    public void onDeviceUpdate(View view)
    {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        // Blocks a second tap while the first update's dialog is still up.
        if(m_waitDialog == null || !m_waitDialog.isShowing()) {
            if (ICData != null && !ICData.GetDirty()) {
                //Show a progress dialog while updating
                String sTitle = getResources().getString(R.string.updating);
                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
                ProgressBar progressUI = new ProgressBar(this);
                progressUI.setPadding(5, 5, 5, 5);
                loadingPopup.setView(progressUI);
                loadingPopup.setTitle(sTitle);
                loadingPopup.setCancelable(true);
                m_waitDialog = loadingPopup.create();
                m_waitDialog.setCanceledOnTouchOutside(false);
                m_waitDialog.show();

                // The conditions are checked again off the main thread. The data may have become
                // dirty, locked or busy between the tap and this thread starting, and in that case
                // nothing is started.
                Thread tbackground = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ICatchStructData ICData = ICatchStructData.GetInstance();
                        if (ICData != null) {
                            //If still unlock then get new data
                            if (ICData.IsUpdateUnLocked() && !ICData.GetDirty() && !ICData.IsUpdating()
                                    && ICData.GetDeviceSize() > 0) {
                                // SetLock marks the update as taken so that another caller's
                                // IsUpdateUnLocked check fails while the flags and the update task
                                // are being set up.
                                ICData.SetLock();

                                ICData.SetUpdate(true);
                                // Marks an update of one device in this group, and sets the
                                // loading icon for the shown device.
                                ICData.SetUpdateDevices(1);
                                ICData.SetUpdateGroup(m_nGroupDVR);
                                //update loading icon
                                ICData.SetLoadingIcon(m_nGroupDVR, m_nNowDVR);
                                ICatchThreadUpdateDevices ict = new ICatchThreadUpdateDevices();
                                // The task gets the group and device indices as strings. It runs
                                // apart from this thread, and its results reach the screen through
                                // the dirty flag that the poll reads.
                                ict.execute(Integer.toString(m_nGroupDVR), Integer.toString(m_nNowDVR));

                                // The lock is released as soon as the task has been started, not
                                // when it finishes. The IsUpdating check above is what guards
                                // against a second start while the task runs.
                                ICData.SetUnLock();
                            }
                        }
                    }
                });
                tbackground.start();
            }
        }
    }
}
