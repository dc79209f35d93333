/*
 * Shows the settings screen for one DVR, picked from the shared ICatchStructData store by the
 * group and item indexes in the starting intent, and runs the device commands behind its buttons.
 * Each command is an AsyncTask that POSTs a small XML document with HTTP Basic credentials to the
 * device's /dvr/cmd path, parses the XML reply into this activity's fields, and sends a message
 * code to m_UIhandler. The handler runs on the UI thread and closes the wait dialog, then shows an
 * alert or fills a popup from those fields. The resolution flow needs a fixed order: read the
 * option lists (profile.xml), then read the current values (extended.xml), which also builds the
 * payload that a later "set" sends back. The HDD popup is built from cached event data and shows
 * the recorded-days total once the playback scan has computed it.
 */
package zenvorix.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.github.lzyzsd.circleprogress.ArcProgress;

/**
 * Implements OnItemSelectedListener so the resolution spinner built in InitSettingDialog can
 * report the user's pick straight into m_sCurWidth0 and m_sCurHeight0.
 */
public class DvrSettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Root of the most recent HDD popup. The recorded-days branch of the handler walks into it to
     * find the day-count text view, so it refers to whatever popup onDeviceHarddriveSettings
     * inflated last.
     */
    public LinearLayout m_linLayout;
    /**
     * Group index of the DVR, read from the intent in onCreate. Every lookup in ICatchStructData
     * uses GetData(m_nGroupDVR).get(m_nNowDVR).
     */
    private int m_nGroupDVR = 0;
    /**
     * Item index of the DVR inside its group, also read in onCreate and passed as text to every
     * task.
     */
    private int m_nNowDVR = 0;
    /**
     * The progress dialog shown while a task runs. Each starter replaces it and the handler
     * cancels whichever one it holds, so only the latest dialog is closed.
     */
    AlertDialog m_waitDialog;

    /**
     * Parallel lists filled by DoProfileParse: the width at index i pairs with the height at the
     * same index. Screen 0 goes into the first pair of lists and any other screen ID into the
     * second.
     */
    public  List<String> m_sResolutionWidthScreen0 = new ArrayList<String>();
    public  List<String> m_sResolutionHeightScreen0 = new ArrayList<String>();
    public  List<String> m_sResolutionWidthScreen1 = new ArrayList<String>();
    public  List<String> m_sResolutionHeightScreen1= new ArrayList<String>();
    /**
     * Current resolution per screen as read from extended.xml. The screen-0 pair is also
     * overwritten by the spinner and then written into the "set" payload.
     */
    public  String  m_sCurWidth0 = new String();
    public  String  m_sCurHeight0 = new String();
    public  String  m_sCurWidth1 = new String();
    public  String  m_sCurHeight1 = new String();
    /**
     * Full SetConfiguration request built from the last successful "get". SetResolutionMonitor
     * only swaps the screen-0 tag in it, so a set needs an earlier get.
     */
    public  String  m_sSetResolutionData = new String();
    /**
     * Total recorded days from the last playback scan. -1 means no scan has finished yet, and the
     * HDD popup skips the day count while it stays -1.
     */
    public  int     m_nTotalDays = -1;

    /**
     * Message codes carried in Message.what from the background tasks to m_UIhandler. Only their
     * distinctness matters, since the handler compares them one by one.
     */
    public static final int SUCCESS_EXTIP = 10;
    public static final int FAILED_EXTIP = 11;
    public static final int SUCCESS_REBOOT = 12;
    public static final int FAILED_NETWORKERR_REBOOT = 13;
    public static final int FAILED_LOGINERR_REBOOT = 14;
    public static final int UPDATE_UI = 15;
    public static final int SUCCESS_GETDATA = 26;
    public static final int FAILED_GETDATA = 27;
    public static final int SUCCESS_GETDATACURRENT = 28;
    public static final int FAILED_LOGINERR = 30;
    public static final int SUCCESS_WRITEDATA = 31;
    public static final int FAILED_WRITEDATA = 32;
    public static final int UPDATE_RECORDS_DAY = 48;


    /**
     * Created on the UI thread while the activity is constructed, so it runs on the main looper.
     * Background tasks only send codes and leave all dialog and view work to this handler; the
     * results themselves travel through activity fields written before the message is sent.
     */
    private Handler m_UIhandler = new Handler() {
        public void handleMessage(Message msg) {
            String sMess;
            String sYes;
            Log.d("New Thread","Proccess Complete.");
            // A screen that was left shows no answer: its window is gone.
            if (isFinishing() || isDestroyed())
                return;
            // The first chain handles address and reboot results. The second chain below is
            // separate, so each code is tested against both chains but matches at most one branch
            // overall.
            if(msg.what == SUCCESS_EXTIP){
                m_waitDialog.cancel();
                ICatchStructData ICDataAll = ICatchStructData.GetInstance();
                if(ICDataAll != null) {
                    sMess = getResources().getString(R.string.successextip);
                    sYes  = getResources().getString(R.string.ok);
                    // Appends the stored real IP of the current DVR to the success text, using the
                    // same group and item indexes as every task.
                    ICatchStructDVRCore ICData = ICDataAll.GetData(m_nGroupDVR).get(m_nNowDVR);
                    sMess += (' ' + ICData.m_sRealIP);
                    AlertWithOneButton(sMess, sYes);
                }
            } else if(msg.what == FAILED_EXTIP){
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.failedextip);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == SUCCESS_REBOOT){
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.successreboot);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == FAILED_NETWORKERR_REBOOT){
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.networkerr);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == FAILED_LOGINERR_REBOOT){
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.loginerr);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == UPDATE_UI){
                // Uses dismiss rather than cancel, so no cancel listener would fire; no other
                // effect differs here.
                m_waitDialog.dismiss();
            }

            // SUCCESS_GETDATA from the options task has no branch, so reading profile.xml alone
            // leaves the wait dialog open. The dialog closes and the popup opens only when the
            // current-values task reports SUCCESS_GETDATACURRENT or a failure code arrives.
            if(msg.what == SUCCESS_GETDATACURRENT){
                m_waitDialog.cancel();
                InitSettingDialog();
            } else if(msg.what == FAILED_GETDATA) {
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.networkerr);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == FAILED_LOGINERR) {
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.loginerr);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == SUCCESS_WRITEDATA) {
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.successupdateresolution);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == FAILED_WRITEDATA) {
                m_waitDialog.cancel();
                sMess = getResources().getString(R.string.failedupdateresolution);
                sYes  = getResources().getString(R.string.ok);
                AlertWithOneButton(sMess, sYes);
            } else if(msg.what == UPDATE_RECORDS_DAY) {
                // arg1 is the number of windows scanned (nTotalMonths + 1, that is 7), so only a
                // full scan result is shown.
                if (msg.arg1 == 7) {
                m_waitDialog.cancel();
                // Child indexes follow popup_hdd: the outer layout is at 0, the days row at index
                // 2, and the text view at index 2 of that row. onDeviceHarddriveSettings uses the
                // same path.
                LinearLayout linLayoutOutside = (LinearLayout) m_linLayout.getChildAt(0);
                LinearLayout linLayoutInside = (LinearLayout) linLayoutOutside.getChildAt(2);
                TextView tvLastMonth = (TextView) linLayoutInside.getChildAt(2);

                // Keeping the total in the field lets a HDD popup opened later show it without a
                // new scan.
                m_nTotalDays = msg.arg2;
                if (tvLastMonth != null) {
                    tvLastMonth.setText(" "+ Integer.toString(m_nTotalDays));
                }
            }
            }
        }
    };

    /**
     * Expects the starting intent to carry "position" and "groupposition" extras. getExtras()
     * returns null for an intent without extras, and onCreate would then throw.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvrsettings);
        m_nNowDVR = getIntent().getExtras().getInt("position");
        m_nGroupDVR = getIntent().getExtras().getInt("groupposition");
        FillUI();
    }

    private void FillUI(){
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int nPos, long lid) {

        // Called for the spinner in the settings popup, including its initial selection of item 0
        // once the adapter is set; that first call writes the current value back unchanged.
        Spinner spinner = (Spinner) parent;
        String sText = spinner.getSelectedItem().toString();
        Log.i("DvrSettingsActivity", sText);
        // Entries are built as width + "x" + height, so "1920x1080" splits into "1920" and "1080".
        // Only the screen-0 fields are updated.
        String[] resArr = sText.split("x");
        m_sCurWidth0 = resArr[0];
        m_sCurHeight0 = resArr[1];
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {


    }

    /**
     * Modal alert whose single button just closes it. setCancelable(false) keeps back presses from
     * dismissing it, so the user must press the button.
     */
    private void AlertWithOneButton(String sMessage, String sYes){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(sYes,
                        new DialogInterface.OnClickListener() {
                            // Cancelling only closes the alert; no state changes.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Opens the record settings screen for the same DVR by forwarding both indexes under the same
     * extra keys that onCreate reads.
     */
    public void onDeviceRecordSettings(View view) {
        Intent intent = new Intent(this, DvrSettingsRecordActivity.class);
        intent.putExtra("position", m_nNowDVR);
        intent.putExtra("groupposition", m_nGroupDVR);
        startActivity(intent);
    }

    public void onDeviceEventSettings(View view) {
    }

    public void onDeviceCameraSettings(View view) {
    }

    public void onDeviceAccountsSettings(View view) {
    }

    public void onDeviceNetworkSettings(View view) {
    }

    /**
     * Shows a wait dialog, then scans seven time windows of recordings in the background. The
     * result arrives as UPDATE_RECORDS_DAY and is written into the HDD popup and m_nTotalDays.
     */
    public void onDaysRecordedCalculation (View v) {
        Log.i("DvrSettingsActivity","onDaysRecordedCalculation");
        String sTitle = getResources().getString(R.string.connectingreboot);

        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
        ProgressBar progressUI = new ProgressBar(this);
        progressUI.setPadding(5, 5, 5, 5);
        loadingPopup.setView(progressUI);
        loadingPopup.setTitle(sTitle);
        loadingPopup.setCancelable(true);
        // Stored so the handler can cancel it. A back press may cancel it, but touching outside
        // cannot.
        m_waitDialog = loadingPopup.create();
        m_waitDialog.setCanceledOnTouchOutside(false);
        m_waitDialog.show();

        // Device times are Unix seconds, so milliseconds are divided by 1000. For
        // 1,700,000,000,123 ms this gives 1700000000, which is passed as text because the task
        // takes strings.
        Long tsLong = System.currentTimeMillis()/1000;
        String sTime = tsLong.toString();
        new ICatchThreadCheckPlaybackVideo().execute(Integer.toString(m_nNowDVR), sTime);
    }

    /**
     * Sends m_sSetResolutionData with the screen-0 width and height picked in the spinner. No wait
     * dialog is shown here, so the result's cancel acts on whatever m_waitDialog last held.
     */
    public void onSettingResolution (View v) {
        Log.i("DvrSettingsActivity","onSettingResolution");

        // The second argument "set" sends the task down SetResolutionMonitor.
        new ICatchThreadGetSetCurrent().execute(Integer.toString(m_nNowDVR), "set");
    }

    /**
     * Builds the resolution popup from the lists and current values that the two reading tasks
     * stored. Runs on the UI thread from the SUCCESS_GETDATACURRENT branch.
     */
    private void  InitSettingDialog() {
        LayoutInflater li = LayoutInflater.from (this);
        View vDialog = li.inflate(R.layout.popup_settings, null);
        LinearLayout linLayout = (LinearLayout)vDialog;
        // Indexes follow popup_settings: the outer layout is at 0, the row at 0, and the spinner
        // at child 1 of that row.
        LinearLayout linLayoutOutside = (LinearLayout)linLayout.getChildAt(0);
        LinearLayout linLayoutInside = (LinearLayout)linLayoutOutside.getChildAt(0);
        Spinner sResDropdown = (Spinner) linLayoutInside.getChildAt(1);
        sResDropdown.setOnItemSelectedListener(this);
        List<String> dropdownList = new ArrayList<String>();
        // The current resolution is entry 0 so the spinner opens on it. For example, current
        // 1280x720 with options 1920x1080 and 1280x720 gives the list 1280x720, 1920x1080.
        dropdownList.add(m_sCurWidth0 + "x" + m_sCurHeight0 );
        for (int count = 0; count < m_sResolutionWidthScreen0.size(); count++) {
            // Skips the option equal to the current pair so it is not listed twice. Both width and
            // height must match for an option to be skipped.
            if (! (m_sResolutionWidthScreen0.get(count).equals(m_sCurWidth0) && m_sResolutionHeightScreen0.get(count).equals(m_sCurHeight0))) {
                dropdownList.add(
                        m_sResolutionWidthScreen0.get(count) + "x" +m_sResolutionHeightScreen0.get(count));
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Drop-down rows use the platform's standard drop-down layout, while the closed spinner
        // shows the plain item layout.
        sResDropdown.setAdapter(dataAdapter);

        String sSettingTit = getResources().getString(R.string.settingtitle);
        AlertDialog.Builder settingPopUp = new AlertDialog.Builder(this);
        settingPopUp.setView(vDialog);
        settingPopUp.setTitle(sSettingTit);
        settingPopUp.setCancelable(true);

        AlertDialog vPopUp = settingPopUp.create();
        vPopUp.setCanceledOnTouchOutside(true);
        vPopUp.show();
    }

    /**
     * Shows drive usage and temperature for the current DVR from cached event data, with no
     * network call. Any exception in the block, from a missing store entry to an unparsable
     * capacity string, ends in the "please update device" alert.
     */
    public void onDeviceHarddriveSettings(View view) {
        String sIUnderstand = getResources().getString(R.string.iunderstand);
        try {
            ICatchStructDVREvent ICDataEvent = ICatchStructData.GetInstance().GetEventData(m_nGroupDVR).get(m_nNowDVR);
            String sNoHdd = getResources().getString(R.string.nohdd);
            String sHddTit = getResources().getString(R.string.hddtitle);

            // A drive count of zero shows the no-drive alert instead of the popup.
            if(ICDataEvent.m_nHDNumber != 0) {
                //Get Information From Event
                float fTotCap = 0;
                float fTotAvail = 0;
                // Sums capacity and free space over the first m_nHDNumber entries of the two
                // string lists; each entry must parse as a float.
                for (int count = 0; count < ICDataEvent.m_nHDNumber; count++) {
                    fTotCap += Float.parseFloat(ICDataEvent.m_sHDCapacity.get(count));
                    fTotAvail += Float.parseFloat(ICDataEvent.m_sHDAvail.get(count));
                }
                float fMegaByte = (1024 * 1024);
                // Dividing twice by 1024*1024 divides by 2^40, which the label calls TB. For
                // example, capacity 2199023255552 and free space 1099511627776 give fCap 2.0 and
                // fUsed 1.0.
                float fUsed = ((fTotCap - fTotAvail) / fMegaByte) / fMegaByte;
                float fCap = (fTotCap / fMegaByte) / fMegaByte;
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);

                //Initial HDD Popup
                LayoutInflater li = LayoutInflater.from (this);
                // Stored in m_linLayout so a recorded-days result arriving later updates this
                // popup's text.
                m_linLayout = (LinearLayout)li.inflate(R.layout.popup_hdd, null);
                LinearLayout linLayoutOutside = (LinearLayout)m_linLayout.getChildAt(0);
                // The arc is the first child of the outer layout, and its progress is an int
                // percent.
                ArcProgress arcProgress = (ArcProgress)linLayoutOutside.getChildAt(0);

                // Used share as a whole percent rounded up. With fUsed 1.0 and fCap 2.0 this is
                // 50; 1.001 of 2.0 gives 50.05, shown as 51.
                arcProgress.setProgress((int)Math.ceil((fUsed / fCap) * 100));
                arcProgress.setTextSize(84.0f);
                arcProgress.setBottomText(df.format(fUsed) + "TB" + "/" + df.format(fCap) + "TB");
                arcProgress.setBottomTextSize(40.0f);
                //ArcProgress sizes the room under its arc from its last width: measure it again once it has one
                arcProgress.post(arcProgress::requestLayout);

                // The day-count text is filled only after a scan has finished; otherwise the
                // layout's own text stays.
                if (-1 != m_nTotalDays) {
                    //Update UI
                    LinearLayout linLayoutInside = (LinearLayout) linLayoutOutside.getChildAt(2);
                    TextView tvLastMonth = (TextView) linLayoutInside.getChildAt(2);

                    if (tvLastMonth != null) {
                        tvLastMonth.setText(" " + Integer.toString(m_nTotalDays));
                    }
                }

                // The temperature row sits at child 1 of the outer layout, with its text view at
                // child 0.
                LinearLayout linLayoutInside = (LinearLayout)linLayoutOutside.getChildAt(1);
                TextView tvHDTemperature = (TextView) linLayoutInside.getChildAt(0);
                if (tvHDTemperature != null) {
                    // Fahrenheit is C * 1.8 + 32 cut to an int: 40 gives 104, and 37 gives 98
                    // (98.6 truncated).
                    tvHDTemperature.setText(" " + Integer.toString(ICDataEvent.m_nHDTemperature) + "°C" + " / " + (int) ((ICDataEvent.m_nHDTemperature * 1.8) + 32) + "°F");
                }


                AlertDialog.Builder hddPopup = new AlertDialog.Builder(this);
                hddPopup.setView(m_linLayout);
                hddPopup.setTitle(sHddTit);
                hddPopup.setCancelable(true);
                hddPopup.create();

                // Back press and touches outside both close this popup.
                AlertDialog vPopUp = hddPopup.create();
                vPopUp.setCanceledOnTouchOutside(true);
                vPopUp.show();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(sNoHdd)
                        .setCancelable(false)
                        .setPositiveButton(sIUnderstand,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch( Exception e ) {
            // Catches every exception from the block above, so data errors are shown as a request
            // to update the device instead of ending the screen.
            String sUpdateDevice = getResources().getString(R.string.pleaseupdatedevice);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(sUpdateDevice)
                    .setCancelable(false)
                    .setPositiveButton(sIUnderstand,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Starts the resolution settings flow: shows a wait dialog, then queues the option-list read
     * and the current-value read for this DVR.
     */
    public void onDeviceSettingsSettings(View view) {
        String sTitle = getResources().getString(R.string.connectingreboot);
        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
        ProgressBar progressUI = new ProgressBar(this);
        progressUI.setPadding(5, 5, 5, 5);
        loadingPopup.setView(progressUI);
        loadingPopup.setTitle(sTitle);
        loadingPopup.setCancelable(true);
        m_waitDialog = loadingPopup.create();
        m_waitDialog.setCanceledOnTouchOutside(false);
        m_waitDialog.show();

        // AsyncTask.execute uses the default serial executor, so the options task finishes before
        // the "get" task starts. The option lists are therefore filled by the time
        // SUCCESS_GETDATACURRENT builds the dropdown.
        new ICatchThreadGetScreenResolutionsOptions().execute(Integer.toString(m_nNowDVR));
        new ICatchThreadGetSetCurrent().execute(Integer.toString(m_nNowDVR), "get");
    }

    public void onDeviceAboutSettings(View view) {
    }

    /**
     * Reads profile.xml from the device and fills the screen-0 and other-screen option lists.
     * Reports SUCCESS_GETDATA, FAILED_LOGINERR or FAILED_GETDATA to the handler.
     */
    class ICatchThreadGetScreenResolutionsOptions extends AsyncTask<String, Void, Boolean> {

        /**
         * Used for both the connect and read timeouts, in milliseconds, so a silent device fails
         * after about ten seconds per phase.
         */
        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";

        /**
         * Returns null in every case; the outcome travels only through the handler message.
         */
        @Override
        protected Boolean doInBackground(String... sIndex) {
            int nIndex;
            ICatchStructDVRCore ICData;
            // When the shared store is absent no message is sent, so the wait dialog stays up
            // until the user backs out.
            if(ICatchStructData.GetInstance() != null) {
                nIndex = Integer.parseInt(sIndex[0]);
                ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);
                try {
                    // Request body asking the device for its profile.xml configuration.
                    String urlParameters = 	"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                            "<DVR Platform='Hi3520'> " +
                            "<GetConfiguration File='profile.xml' />" +
                            " </DVR>";
                    // Host and port come from the stored DVR entry; the path is fixed.
                    URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
                    // HTTP Basic credentials: account and password joined by a colon, Base64
                    // encoded and sent as "Basic <encoded>".
                    String sURL = new StringBuilder().append(ICData.m_sAcc).append(":").append(ICData.m_sPass).toString();
                    byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
                    String encoding = new String(encodedBytes);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    // The static call changes the default for connections opened later in the
                    // process. For this connection the later setInstanceFollowRedirects(false)
                    // wins, so redirects are not followed.
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setConnectTimeout(m_nTimeout);
                    connection.setReadTimeout(m_nTimeout);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Authorization", "Basic " + encoding);
                    connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
                    connection.setRequestProperty("Content-Type", "text/xml" );
                    // The length is counted with getBytes(), while writeBytes sends one byte per
                    // char, so the two agree only while the body is ASCII.
                    connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                    //send request and get response
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();
                    // getOutputStream above already opened the connection, and connect() on an
                    // open connection does nothing.
                    connection.connect(); //send
                    // getResponseCode blocks until the status line arrives or the read timeout
                    // fires.
                    int result = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == result) {
                        // The parse runs on this background thread and writes the activity's lists
                        // before the message is sent, so the handler sees them filled.
                        String sAllMessage = GetResponseInString(connection.getInputStream());
                        DoProfileParse(m_nNowDVR, sAllMessage);
                        Log.i("profile.xml", sAllMessage);
                        Message msg = new Message();
                        msg.what = SUCCESS_GETDATA;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();

                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == result){
                        // 401 means the device rejected the stored account or password.
                        Message msg = new Message();
                        msg.what = FAILED_LOGINERR;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    } else {
                        Message msg = new Message();
                        msg.what = FAILED_GETDATA;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    }
                } catch (EOFException eofe) {
                    // An EOFException while talking to the device is reported the same way as
                    // success.
                    Message msg = new Message();
                    msg.what = SUCCESS_GETDATA;
                    m_UIhandler.sendMessage(msg);
                }  catch (Exception e) {
                    // Any other failure, including timeouts, unknown hosts and bad responses, is
                    // reported as FAILED_GETDATA.
                    Message msg = new Message();
                    msg.what = FAILED_GETDATA;
                    m_UIhandler.sendMessage(msg);
                    Log.e("Connection", "socket error2");
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Reads and drops the first line, then keeps each later line with a newline until end of
         * stream or a line equal to "--myboundary". For lines A, B, --myboundary, C it returns
         * "B\n".
         */
        private String GetResponseInString(InputStream content) throws Exception{
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            StringBuilder sbEverything = new StringBuilder();
            String line = in.readLine();

            while (line != null) {
                try {
                    line = in.readLine();
                    // A boundary line ends the read without being kept.
                    if ((line == null) || (line.equals("--myboundary"))) break;
                    sbEverything.append(line + "\n");
                    if ((line == null) || (line.equals("--myboundary"))) break;
                } catch (IOException exception) {
                    exception.printStackTrace();
                    throw exception;
                }
            }
            // Both are closed only on the normal path; an IOException rethrown from the loop skips
            // these closes.
            content.close();
            in.close();
            return sbEverything.toString();
        }

        /**
         * Fills the four option lists from the XML inside the reply's CDATA section; nIndex is not
         * read here.
         */
        private void DoProfileParse(int nIndex, String sDVRProfile) {
            ICatchStructData ICDataAll = ICatchStructData.GetInstance();
            try {
                if(ICDataAll != null ) {
                    int nID = 0;
                    // Cleared first so a repeated read replaces the lists rather than appending to
                    // them. If parsing later throws, the lists keep only what was read up to that
                    // point.
                    m_sResolutionWidthScreen0.clear();
                    m_sResolutionHeightScreen0.clear();
                    m_sResolutionWidthScreen1.clear();
                    m_sResolutionHeightScreen1.clear();
                    XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
                    xmlparser.setNamespaceAware(true);
                    XmlPullParser xpp = xmlparser.newPullParser();
                    // Parsing starts right after "CDATA[" (6 chars). If that marker is absent,
                    // indexOf gives -1 and parsing starts at index 5 of the whole reply.
                    String s = sDVRProfile.substring(sDVRProfile.indexOf("CDATA[") + 6);
                    xpp.setInput(new StringReader( s ));
                    int eventType = xpp.getEventType();

                    String sNowStatus = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_DOCUMENT) {
                            Log.i("Start document " , "start");
                        } else if(eventType == XmlPullParser.END_DOCUMENT) {
                            Log.i("End document " , "end");
                        } else if(eventType == XmlPullParser.START_TAG) {
                            Log.i("Start tag " , xpp.getName());
                            String sToken = xpp.getName();
                            // Each Screen tag sets the screen ID for the Resolution tags that
                            // follow. A missing or non-numeric ID attribute throws and ends the
                            // parse.
                            if (sToken.compareTo("Screen") == 0){
                                nID = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
                                sNowStatus = "Screen";
                            } else if (sNowStatus.equals("Screen") &&(sToken.compareTo("Resolution") == 0)){
                                if (nID ==0) {
                                    m_sResolutionWidthScreen0.add(xpp.getAttributeValue(null, "Width"));
                                    m_sResolutionHeightScreen0.add(xpp.getAttributeValue(null, "Height"));
                                } else {
                                    m_sResolutionWidthScreen1.add(xpp.getAttributeValue(null, "Width"));
                                    m_sResolutionHeightScreen1.add(xpp.getAttributeValue(null, "Height"));
                                }
                            }
                        } else if(eventType == XmlPullParser.END_TAG) {
                            Log.i("End tag " , xpp.getName());
                            // Stops at the closing DVR tag, so anything after the embedded
                            // document is not parsed.
                            if(xpp.getName().equals("DVR"))
                                break;
                        } else if(eventType == XmlPullParser.TEXT) {
                            Log.i("Content " , xpp.getText());
                        }
                        eventType = xpp.next();
                    }
                }
            } catch (Exception e) {
                // A parse failure only prints; the caller still reports SUCCESS_GETDATA with
                // whatever the lists hold.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs either the "get" of extended.xml, which stores the current resolutions and builds the
     * set payload, or the "set" that posts that payload back. The second argument picks which.
     */
    class ICatchThreadGetSetCurrent extends AsyncTask<String, Void, Boolean> {

        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";

        @Override
        protected Boolean doInBackground(String... sIndex) {
            int nIndex = Integer.parseInt(sIndex[0]);
            // Any second argument other than "get" runs the set path.
            if (sIndex[1].equals("get")) {
                GetResolutionMonitor(nIndex);
            } else {
                SetResolutionMonitor(nIndex);
            }
            return null;
        }

        /**
         * Reads extended.xml for the DVR at nIndex. On 200 it stores the current width and height
         * per screen and m_sSetResolutionData, then reports SUCCESS_GETDATACURRENT.
         */
        void GetResolutionMonitor(int nIndex) {
            ICatchStructDVRCore ICData;
            if(ICatchStructData.GetInstance() != null) {
                ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);
                try {
                    String urlParameters = 	"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                            "<DVR Platform='Hi3520'> " +
                            "<GetConfiguration File='extended.xml' />" +
                            " </DVR>";
                    URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
                    String sURL = new StringBuilder().append(ICData.m_sAcc).append(":").append(ICData.m_sPass).toString();
                    byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
                    String encoding = new String(encodedBytes);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setConnectTimeout(m_nTimeout);
                    connection.setReadTimeout(m_nTimeout);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Authorization", "Basic " + encoding);
                    connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
                    connection.setRequestProperty("Content-Type", "text/xml" );
                    connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                    //send request and get response
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();
                    connection.connect();         //send
                    int result = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == result) {
                        String sAllMessage = GetResponseInString(connection.getInputStream());
                        // Parsed before the payload is built, so the current values are set even
                        // if building the payload throws below.
                        DoExtendedParse(m_nNowDVR, sAllMessage);
                        // Takes the text from the start of the CDATA block to the end of the
                        // reply. If that marker is missing, substring(-1) throws and the catch
                        // reports FAILED_GETDATA, although the current values were already parsed.
                        String sCData = sAllMessage.substring(sAllMessage.indexOf("<![CDATA[<?xml"));
                        // Turns the reply into a request: a SetConfiguration header for
                        // extended.xml is prepended, and every "GetConfigurationResponse" in the
                        // copied text becomes "SetConfiguration".
                        m_sSetResolutionData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?> <DVR Platform=\"Hi3520\"> <SetConfiguration File=\"extended.xml\">" +
                                sCData.replace("GetConfigurationResponse", "SetConfiguration");
                        Log.i("extended.xml", sAllMessage);
                        Message msg = new Message();
                        msg.what = SUCCESS_GETDATACURRENT;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();

                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == result){
                        Message msg = new Message();
                        msg.what = FAILED_LOGINERR;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    } else {
                        Message msg = new Message();
                        msg.what = FAILED_GETDATA;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    }
                }  catch (Exception e) {
                    Message msg = new Message();
                    msg.what = FAILED_GETDATA;
                    m_UIhandler.sendMessage(msg);
                    Log.e("Connection", "socket error2");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Posts m_sSetResolutionData with the screen-0 tag replaced by the chosen size. Reports
         * SUCCESS_WRITEDATA, FAILED_LOGINERR or FAILED_WRITEDATA.
         */
        void SetResolutionMonitor(int nIndex) {
            ICatchStructDVRCore ICData;
            if(ICatchStructData.GetInstance() != null) {
               ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);
               try {
                    // Every tag starting with <Screen ID="0 is replaced, up to its first '>', by a
                    // self-closing tag with only ID, Width and Height. For example, <Screen ID="0"
                    // Width="1280" Height="720" Mode="2"> becomes <Screen ID="0" Width="1920"
                    // Height="1080" /> and the Mode attribute is dropped.
                    String urlParameters = m_sSetResolutionData.replaceAll("<Screen ID=\"[0][^>]*>", "<Screen ID=\"0\" Width=\""+ m_sCurWidth0 + "\" Height=\"" + m_sCurHeight0 +"\" />");
                    URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
                    String sURL = new StringBuilder().append(ICData.m_sAcc).append(":").append(ICData.m_sPass).toString();
                    byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
                    String encoding = new String(encodedBytes);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setConnectTimeout(m_nTimeout);
                    connection.setReadTimeout(m_nTimeout);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Authorization", "Basic " + encoding);
                    connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
                    connection.setRequestProperty("Content-Type", "text/xml" );
                    connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                    //send request and get response
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();
                    connection.connect();         //send
                    int result = connection.getResponseCode();
                   // Only the status code is checked; the reply body is not read.
                   if (HttpURLConnection.HTTP_OK == result) {
                        Message msg = new Message();
                        msg.what = SUCCESS_WRITEDATA;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();

                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == result){
                        Message msg = new Message();
                        msg.what = FAILED_LOGINERR;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    } else {
                        Message msg = new Message();
                        msg.what = FAILED_WRITEDATA;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    }
                }  catch (Exception e) {
                    Message msg = new Message();
                    msg.what = FAILED_WRITEDATA;
                    m_UIhandler.sendMessage(msg);
                    Log.e("Connection", "socket error2");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets the current width and height per screen from the Screen tags in the CDATA document.
         * Screen 0 goes to the first pair and any other ID to the second, so the last such tag
         * wins.
         */
        private void DoExtendedParse(int nIndex, String sDVRProfile) {
            ICatchStructData ICDataAll = ICatchStructData.GetInstance();
            try {
                if(ICDataAll != null ) {
                    // Reset first, so a reply without a Screen ID 0 tag leaves these fields empty
                    // rather than holding values from an earlier read.
                    m_sCurWidth0 = "";
                    m_sCurHeight0 = "";
                    m_sCurWidth1 = "";
                    m_sCurHeight1 = "";
                    XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
                    xmlparser.setNamespaceAware(true);
                    XmlPullParser xpp = xmlparser.newPullParser();
                    String s = sDVRProfile.substring(sDVRProfile.indexOf("CDATA[") + 6);
                    xpp.setInput(new StringReader( s ));
                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_DOCUMENT) {
                            Log.i("Start document " , "start");
                        } else if(eventType == XmlPullParser.END_DOCUMENT) {
                            Log.i("End document " , "end");
                        } else if(eventType == XmlPullParser.START_TAG) {
                            Log.i("Start tag " , xpp.getName());
                            if (xpp.getName().compareTo("Screen") == 0) {
                                 // Here the Screen tag itself carries Width and Height, whereas in
                                 // profile.xml the sizes sit in child Resolution tags.
                                 if (Integer.parseInt(xpp.getAttributeValue(null, "ID")) == 0) {
                                     m_sCurWidth0 = xpp.getAttributeValue(null, "Width");
                                     m_sCurHeight0= xpp.getAttributeValue(null, "Height");
                                 } else {
                                     m_sCurWidth1 = xpp.getAttributeValue(null, "Width");
                                     m_sCurHeight1= xpp.getAttributeValue(null, "Height");
                                 }
                            }
                        } else if(eventType == XmlPullParser.END_TAG) {
                            Log.i("End tag " , xpp.getName());
                            // As in the profile parse, the closing DVR tag ends the loop.
                            if(xpp.getName().equals("DVR"))
                                break;
                        } else if(eventType == XmlPullParser.TEXT) {
                            Log.i("Content " , xpp.getText());
                        }
                        eventType = xpp.next();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Same reader as in the options task: it drops the first line and stops at "--myboundary".
         */
        private String GetResponseInString(InputStream content) throws Exception{
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            StringBuilder sbEverything = new StringBuilder();
            String line = in.readLine();

            while (line != null) {
                try {
                    line = in.readLine();
                    if ((line == null) || (line.equals("--myboundary"))) break;
                    sbEverything.append(line + "\n");
                    if ((line == null) || (line.equals("--myboundary"))) break;
                    } catch (IOException exception) {
                    exception.printStackTrace();
                    throw exception;
                }
            }
            content.close();
            in.close();
            return sbEverything.toString();
        }

    }

    /**
     * Counts the days that have recordings over seven windows reaching back about seven months,
     * one request per window, and sends the total as UPDATE_RECORDS_DAY.
     */
    class ICatchThreadCheckPlaybackVideo extends AsyncTask<String, Void, Boolean> {

        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";

        /**
         * Window length and step in seconds: 30 days, 7 days and 1 day.
         */
        public final long laMonth = 2592000;       //24*3600*30
        public final long laWeek =  604800;     //7*24*3600
        public final long laDays =   86400;     //24*3600

        /**
         * Number of extra windows after the first, so 7 requests in all.
         */
        public final int nTotalMonths = 6;

        /**
         * Requests run one after another on this thread. A failed window adds 0, so the total is
         * still sent, just lower.
         */
        @Override
        protected Boolean doInBackground(String... sIndex) {
            int nIndex;
            if (ICatchStructData.GetInstance() != null) {
                    nIndex = Integer.parseInt(sIndex[0]);
                    int nTotalDays = 0;
                    long lEndTime = Long.parseLong(sIndex[1]);  //now, in seconds
                    // The first window is the last 30 days: with now at T it is [T - 2592000, T].
                    long lBeginTime = lEndTime - laMonth;

                    nTotalDays += doComputeDaysRecordinaMonth(nIndex, lEndTime, lBeginTime);

                    // Later windows are 29 days long, and each ends one day before the previous
                    // one begins: the second is [T - 5184000, T - 2678400], the third [T -
                    // 7776000, T - 5270400].
                    lEndTime = lEndTime - laDays;
                for (int count = 0; count < nTotalMonths; count++) {
                    lEndTime = lEndTime - laMonth;
                    lBeginTime = lBeginTime - laMonth;
                    nTotalDays += doComputeDaysRecordinaMonth(nIndex, lEndTime, lBeginTime);
                    }

                    Message msg = new Message();
                    msg.what = UPDATE_RECORDS_DAY;
                    // 6 + 1 = 7, the value the handler checks before showing the count.
                    msg.arg1 = nTotalMonths + 1;
                    msg.arg2 = nTotalDays;
                    m_UIhandler.sendMessage(msg);
            }


            return null;
        }

        /**
         * Asks for the hour record list between lBeginTime and lEndTime and returns how many
         * distinct days it covers. Any non-200 status or exception returns 0.
         */
        private int doComputeDaysRecordinaMonth(int nIndex, long lEndTime, long lBeginTime) {
            ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);
            try {
                // Begin and End are Unix seconds placed straight into the XML attributes.
                String urlParameters = 	"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                        "<DVR Platform='Hi3520'> " +
                        "<GetRecordList Type='Hour' Begin='"+ lBeginTime +"' End='"+ lEndTime +"'/>" +
                        " </DVR>";
                URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
                String sURL = new StringBuilder().append(ICData.m_sAcc).append(":").append(ICData.m_sPass).toString();
                byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
                String encoding = new String(encodedBytes);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // No later override follows here, so this request follows redirects.
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                connection.setConnectTimeout(m_nTimeout);
                connection.setReadTimeout(m_nTimeout);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Basic " + encoding);
                connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
                connection.setRequestProperty("Content-Type", "text/xml" );
                connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                //send request and get response
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
                connection.connect(); //send
                int result = connection.getResponseCode();
                // Disconnects before parsing, since the whole body is already in the string.
                if (HttpURLConnection.HTTP_OK == result) {
                    String sAllMessage = GetResponseInString(connection.getInputStream());
                    connection.disconnect();
                     return DoPlaybackVideoParse(sAllMessage);

                } else {
                    // Logs the status and host only; the caller just gets 0 for this window.
                    Log.e( "Connection", "ICatchThreadCheckPlaybackVideo Result is not 200, Result code is " + result + " host = " + ICData.m_sHost);
                }
            } catch (Exception e) {
                Log.e("Connection", "ICatchThreadCheckPlaybackVideo socket error2");
                e.printStackTrace();

            }
             // Reached on non-200 replies and after any caught exception.
             return 0;
        }

        // Unlike the other readers, this one keeps the first line of the response
        private String GetResponseInString(InputStream content) throws Exception{
            // Keeps every line until end of stream or "--myboundary"; for lines A, B, --myboundary
            // it returns "A\nB\n". The parser reads that text as is, with no CDATA cut.
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            StringBuilder sbEverything = new StringBuilder();
            String line = in.readLine();

            while ((line != null) && !(line.equals("--myboundary"))) {
                try {
                    sbEverything.append(line + "\n");
                    line = in.readLine();
                } catch (IOException exception) {
                    exception.printStackTrace();
                    throw exception;
                }
            }
            content.close();
            in.close();
            return sbEverything.toString();
        }


        /**
         * Marks each day of the month covered by an Item's Begin-to-End span in a 31-slot array,
         * then counts the marked days. The result is the count after the last Item.
         */
        private int DoPlaybackVideoParse (String sPlaybackVid) {
            int nResult = 0;
            try {
                XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
                xmlparser.setNamespaceAware(true);
                XmlPullParser xpp = xmlparser.newPullParser();

                xpp.setInput(new StringReader(sPlaybackVid));
                int eventType = xpp.getEventType();

                // One slot per day of the month, at index day - 1. Days are keyed by day number
                // only, so the 5th of two different months fills the same slot and counts once.
                int nArrDay[] = new int[31];
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        Log.i("Start document ", "start");
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        Log.i("End document ", "end");
                    } else if (eventType == XmlPullParser.START_TAG) {
                        Log.i("Start tag ", xpp.getName());
                        String sToken = xpp.getName();
                        if (sToken.compareTo("Item") == 0) {
                            // Item times are Unix seconds. A missing or non-numeric attribute
                            // throws, and the catch returns the count from the items read so far.
                            long lBegin = Long.parseLong(xpp.getAttributeValue(null, "Begin"));
                            long lEnd  = Long.parseLong(xpp.getAttributeValue(null, "End"));

                            // The time zone is switched to the device default, so day and month
                            // are local-calendar fields.
                            Calendar cBegin = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            cBegin.setTimeZone(TimeZone.getDefault());
                            cBegin.setTimeInMillis(lBegin * 1000);
                            int nBeginDay = cBegin.get(Calendar.DAY_OF_MONTH);
                            int nBeginMonth = cBegin.get(Calendar.MONTH);
                            // Length of the begin month (28 to 31); ComputeDays counts only this
                            // many slots.
                            int nBeginMaxDays = cBegin.getActualMaximum(Calendar.DAY_OF_MONTH);

                            Calendar cEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            cEnd.setTimeZone(TimeZone.getDefault());
                            cEnd.setTimeInMillis(lEnd * 1000);
                            int nEndDay = cEnd.get(Calendar.DAY_OF_MONTH);
                            int nEndMonth = cEnd.get(Calendar.MONTH);

                            // For example, 30 Jan to 2 Feb: begin day 30 >= end day 2 and the
                            // months differ, so slots 29 to 30 and 0 to 1 are marked, giving days
                            // 30, 31, 1 and 2.
                            if (nBeginDay >= nEndDay) {
                                // Runs into the next month, December into January included.
                                if (nEndMonth != nBeginMonth) {
                                    for (int count = nBeginDay - 1; count < 31; count++) {
                                        nArrDay[count] = 1;
                                    }
                                    for (int count = 0; count < nEndDay; count++) {
                                        nArrDay[count] = 1;
                                    }
                                } else {
                                    // In the same month, begin day >= end day marks something only
                                    // when the two are equal: 14 to 14 marks slot 13. If begin is
                                    // greater, the loop runs zero times.
                                    for (int count = nBeginDay - 1; count < nEndDay; count++) {
                                        nArrDay[count] = 1;
                                    }
                                }
                            } else {
                                // When the begin day is before the end day, this marks the begin
                                // day to the end day inclusive; for example, 3 to 6 marks slots 2
                                // to 5.
                                for (int count = nBeginDay - 1; count < nEndDay; count++) {
                                    nArrDay[count] = 1;
                                }
                            }
                            // Recounted after each Item, so the returned value uses the month
                            // length of the last Item's begin. With a February begin in a non-leap
                            // year, slots 28 to 30 are not counted.
                            nResult = ComputeDays(nArrDay, nBeginMaxDays);
                        }
                    } else if(eventType == XmlPullParser.END_TAG) {
                        Log.i("End tag " , xpp.getName());
                    } else if(eventType == XmlPullParser.TEXT) {
                        Log.i("Content " , xpp.getText());
                    }
                    eventType = xpp.next();
                }
                // A reply with no Item tags returns 0.
                return nResult;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return(nResult);
        }

        /**
         * Counts slots set to 1 among the first nBeginMaxDays. The length check keeps the index
         * inside the array if a count above 31 is passed.
         */
        private int ComputeDays(int nArrayDay[] , int nBeginMaxDays) {
            int nRes = 0;
            for (int count = 0; count < nBeginMaxDays; count++) {
                if (nArrayDay.length > count) {
                    if (nArrayDay[count] == 1){
                        nRes++;
                    }
                }
            }
            return nRes;
        }
    }


    /**
     * Asks for an account and password, then sends the reboot command with those credentials
     * rather than the stored ones. Results arrive as SUCCESS_REBOOT, FAILED_LOGINERR_REBOOT or
     * FAILED_NETWORKERR_REBOOT.
     */
    public void onDeviceReboot(View view) {
        AlertDialog.Builder loginpopup = new AlertDialog.Builder(this);
        String sLogin = getResources().getString(R.string.rebootlogin);

        loginpopup.setTitle(sLogin);
        loginpopup.setCancelable(false);
        // Typed values are read only when OK is pressed; they are not stored in the DVR entry.
        final EditText EtAcc = new  EditText(this);
        final EditText EtPass = new EditText(this);
        EtAcc.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EtPass.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Masks the typed password on screen.
        EtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        String sAccHint = getResources().getString(R.string.loginacchint);
        String sPassHint = getResources().getString(R.string.loginpasshint);
        EtAcc.setHint(sAccHint);
        EtPass.setHint(sPassHint);

        // A plain vertical stack of the two fields, used as the dialog body.
        LinearLayout layout = new  LinearLayout(getBaseContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(EtAcc);
        layout.addView(EtPass);

        loginpopup.setView(layout);
        String sOk = getResources().getString(R.string.ok);
        String sCancel = getResources().getString(R.string.cancel);
        loginpopup.setPositiveButton(sOk, new DialogInterface.OnClickListener() {

            // The task starts before the wait dialog is assigned. This works because the handler
            // runs on this same UI thread and cannot process the result until onClick returns.
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable EdAcc = EtAcc.getText();
                Editable EdPass = EtPass.getText();
                // The credentials are passed as the second and third task arguments, after the DVR
                // index.
                new ICatchThreadReboot().execute(Integer.toString(m_nNowDVR), EdAcc.toString(), EdPass.toString());

                String sTitle = getResources().getString(R.string.connectingreboot);
                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(DvrSettingsActivity.this);
                ProgressBar progressUI = new ProgressBar(DvrSettingsActivity.this);
                progressUI.setPadding(5, 5, 5, 5);
                loadingPopup.setView(progressUI);
                loadingPopup.setTitle(sTitle);
                loadingPopup.setCancelable(true);
                m_waitDialog = loadingPopup.create();
                m_waitDialog.setCanceledOnTouchOutside(false);
                m_waitDialog.show();
            }
        });

        loginpopup.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Canceled.
            }
        });

        // setCancelable(false) at the top means only OK or Cancel closes the login dialog.
        loginpopup.show();
    }

    /**
     * Closes this screen and returns to the previous activity.
     */
    public void onDeviceCancel(View view) {
        ClosePage();
    }

    private void ClosePage() {
        finish();
    }

    /**
     * Posts the reboot command to the device with the credentials typed in onDeviceReboot.
     */
    class ICatchThreadReboot extends AsyncTask<String, Void, Boolean> {

        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";

        /**
         * Arguments are the DVR index, account and password. Returns null and reports through the
         * handler.
         */
        @Override
        protected Boolean doInBackground(String... sIndex) {
            int nIndex;
            String SAcc;
            String SPass;
            ICatchStructDVRCore ICData;
            if(ICatchStructData.GetInstance() != null) {
                nIndex = Integer.parseInt(sIndex[0]);
                SAcc = sIndex[1];
                SPass = sIndex[2];
                // Host and port still come from the stored entry; only the credentials differ.
                ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);
                try {
                    String urlParameters = 	"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                            "<DVR Platform='Hi3520'>" +
                            "   <Reboot />" +
                            "</DVR>";

                    URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
                    // Basic credentials are built from the typed account and password.
                    String sURL = new StringBuilder().append(SAcc).append(":").append(SPass).toString();
                    byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
                    String encoding = new String(encodedBytes);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setConnectTimeout(m_nTimeout);
                    connection.setReadTimeout(m_nTimeout);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Authorization", "Basic " + encoding);
                    connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
                    connection.setRequestProperty("Content-Type", "text/xml" );
                    connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));

                    //send request and get response
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();
                    connection.connect();         //send
                    int result = connection.getResponseCode();
                    // Only the status code decides the result; the body is not read.
                    if (HttpURLConnection.HTTP_OK == result) {
                        Message msg = new Message();
                        msg.what = SUCCESS_REBOOT;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();

                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == result){
                        Message msg = new Message();
                        msg.what = FAILED_LOGINERR_REBOOT;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    } else {
                        Message msg = new Message();
                        msg.what = FAILED_NETWORKERR_REBOOT;
                        m_UIhandler.sendMessage(msg);
                        connection.disconnect();
                    }
                } catch (EOFException eofe) {
                    // An EOFException is reported as a successful reboot rather than a network
                    // error.
                    Message msg = new Message();
                    msg.what = SUCCESS_REBOOT;
                    m_UIhandler.sendMessage(msg);
                } catch (Exception e) {
                    // Any other exception, such as a timeout or an unreachable host, is reported
                    // as a network error.
                    Message msg = new Message();
                    msg.what = FAILED_NETWORKERR_REBOOT;
                    m_UIhandler.sendMessage(msg);
                    Log.e("Connection", "socket error2");
                    e.printStackTrace();
                }
            }
            return null;
        }
    }



}
