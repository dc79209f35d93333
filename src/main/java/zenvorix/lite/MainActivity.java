/*
 * Shows devices grouped in folders in an expandable list, read from the ICatchStructData
 * singleton, and offers folder and device menus, status updates, a startup expiry check and Google
 * Drive import and export of the device list. Dialog callbacks, background threads and Drive
 * callbacks mostly reach the screen by sending message codes to m_UIhandler, which opens the
 * confirmations and does folder work on the main thread. View tags encode folder and data index so
 * click handlers find their device. A runnable posted every five seconds redraws when the data is
 * dirty and saves it to the database once an update run ends.
 */
package zenvorix.lite;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own Drive connection listener, so InitGDrive can register it directly with
 * the client builder.
 */
public class MainActivity extends ExpandableListActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<DriveFolder.DriveFileResult>{
    /**
     * Message codes for m_UIhandler. ALERT_* codes only open a confirmation dialog, while
     * FOLDER_DELETING, FOLDER_CONCATING and DEVICES_MOVING carry out a confirmed change, with the
     * destination folder in arg1 and, for a move, the selection array in obj. The values only need
     * to differ from each other.
     */
    public final static int UPDATE_LIST = 10;
    public final static int ALERT_UPDATING = 11;
    public final static int ALERT_DELETING = 12;
    public final static int IMPORT_GDRIVE = 13;
    public final static int EXPORT_GDRIVE = 14;
    public final static int SHOW_GDRIVE_ALERT = 15;
    public final static int EXCEED_DEVICE = 16;
    public final static int EXCEED_GDRIVE_DEVICE = 17;
    public final static int LICENSE_VALID = 18;
    public final static int LICENSE_INVALID = 19;
    public final static int ALERT_FOLDER_DELETING = 32;
    public final static int ALERT_FOLDER_CONCATENATING = 33;
    public final static int FOLDER_DELETING = 34;
    public final static int FOLDER_CONCATING = 35;
    public final static int ALERT_DEVICES_MOVE_TO_OTHER_FOLDER = 36;
    public final static int DEVICES_MOVING = 37;
    /**
     * Pool sizes scale with the core count. On a four-core device the pool keeps 8 threads, grows
     * toward 12 only once its 128-slot queue is full, and lets idle extra threads go after 4
     * seconds.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT * 2;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 3;
    private static final int KEEP_ALIVE = CPU_COUNT;
    /**
     * Base for view tags. A device row is tagged g_nStartTag*(folder+1) + (data index+1) and a
     * folder header g_nStartTag*(folder+1). Decoding divides by the base and subtracts one to get
     * the folder, then takes the remainder minus one as the index, so an index stays decodable
     * while it is below 34129.
     */
    private final int g_nStartTag = 34130;
    ExpandableListView g_DVRlist = null;
    /**
     * Period of the status refresh in milliseconds.
     */
    private final int m_ninterval = 5000;
    /**
     * Created on the main thread, so the refresh runnable and the Drive connect poll posted to it
     * both run there.
     */
    private Handler m_handler = new Handler();
    /**
     * Set in onPause and cleared in onResume. While it is set, the refresh leaves the dirty flag
     * in place, so the first tick after resuming applies the pending change.
     */
    private boolean m_bPaused = false;
    /**
     * Folder and data index of the device whose menu or dialog was opened last. Dialog callbacks
     * run after the handler that opened them has returned, so they read their target from these
     * fields.
     */
    private int m_nGroupPos = 0;
    private int m_nPos = 0;
    /**
     * Folder the folder-settings menu or folder dialog was opened on. The folder move, merge and
     * delete steps, the single-device move and the rename dialog act on it, and -1 stands for a
     * new folder in DoAddEditFolderName.
     */
    private int m_nFolderPos = 0;
    /**
     * Device total shown after the slash in the title while an update runs.
     */
    private int m_nCurrentAllDevice = 0;
    /**
     * Status icon whose long press opened the clear dialog, kept so the confirm button can switch
     * that icon to the green mark.
     */
    private View m_vRImg = null;
    /**
     * Drive id of the newest export file found by CheckFileCallback or created by AddFileCallback.
     * When it is null, export creates a new file and import ends with an error.
     */
    DriveId m_idFile = null;
    /**
     * Full text of the last file read from Drive, with its lines joined by newlines.
     */
    String m_sGDriveReturnedString = new String();
    /**
     * Title that is searched for on Drive and given to a new export file; onCreate sets it from
     * resources.
     */
    String m_sFileName = new String();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The expiry check runs before the layout is set. Its dialog cannot be cancelled, so the
        // screen stays blocked until LICENSE_VALID dismisses it or LICENSE_INVALID replaces it
        // with an error that closes the screen.
        if (ICatchStructStaticData.m_bNeedToCheckExpiry) {
            String sTitle = getResources().getString(R.string.checklicense);
            AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
            ProgressBar progressUI = new ProgressBar(this);
            progressUI.setPadding(5, 5, 5, 5);
            loadingPopup.setView(progressUI);
            loadingPopup.setTitle(sTitle);
            loadingPopup.setCancelable(false);
            m_waitDialog = loadingPopup.create();
            m_waitDialog.setCanceledOnTouchOutside(false);
            m_waitDialog.show();
            // Runs on a background thread and answers only through m_UIhandler messages.
            new ICatchThreadCheckLicense().execute();
        }
        
        m_sFileName = getResources().getString(R.string.gdrivefilename);
        setContentView(R.layout.activity_main);

        // The data singleton is loaded from the database, except in test mode, where it is filled
        // below with generated devices.
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (!ICatchStructStaticData.m_bIsTesting) {
            ICData.InitDB(this);
        }
        
        if (ICatchStructStaticData.m_bIsTesting) { // for testing
            // Without the database no folder is loaded, and the generated devices need one to show.
            if (ICData.GetFolderData().isEmpty()) {
                ICatchStructFolderCore aFolderCore = new ICatchStructFolderCore();
                aFolderCore.m_sName = getResources().getString(R.string.folderdefaultname);
                ICData.SetFolderData(0, aFolderCore);
            }
            // Devices are only generated when none exist, so returning to this screen does not add
            // them again. With m_nTestDevice 6, counts 0 to 2 become NeiHu-1 to NeiHu-3 and counts
            // 3 to 5 become Second-1 to Second-3, all in folder 0.
            if (ICData.GetDeviceSize() <= 0) {
                for (int count = 0; count < ICatchStructStaticData.m_nTestDevice; count++) {
                    ICatchStructDVRCore tmp_struct = new ICatchStructDVRCore();
                    if (count < (ICatchStructStaticData.m_nTestDevice/2)) {
                        tmp_struct.m_sAlias = "NeiHu-" + (count + 1);
                        tmp_struct.m_sHost = "203.0.113.49";
                    } else {
                        tmp_struct.m_sAlias = "Second-" + (count - ((ICatchStructStaticData.m_nTestDevice/2)) + 1);
                        tmp_struct.m_sHost = "192.168.3.22";
                    }
                    // Every generated device gets the shared default account and password and port
                    // 80.
                    tmp_struct.m_sAcc = ICatchStructStaticData.m_sAcc;
                    tmp_struct.m_sPass = ICatchStructStaticData.m_sPass;
                    tmp_struct.m_nPort = 80;
                    ICData.SetData(0, count, tmp_struct);
                    ICatchStructDVRAdditional additional_struct = new ICatchStructDVRAdditional();
                    // Channel number -1 matches no case in changeLeftImage, so the row shows the
                    // unknown-device icon until a real channel count is known.
                    additional_struct.m_nChannelNumber = -1;
                    // The core, additional and event lists are filled at the same index, because
                    // the adapter reads all three by one data index.
                    ICData.SetAdditionalData(0, count, additional_struct);
                    ICatchStructDVREvent ev_struct = new ICatchStructDVREvent();
                    ICData.SetEventData(0, count, ev_struct);
                }
            }
        }

        // The adapter keeps no copy of the data, so the list shows changes after invalidateViews
        // or after a folder is collapsed and expanded again.
        g_DVRlist = getExpandableListView();
        m_NewAdapter = new ICatchTreeAdapter(this);
        g_DVRlist.setAdapter(m_NewAdapter);

        g_DVRlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Only device rows get this menu. A long press on a folder header returns false,
                // so the list handles it in its usual way.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int nGroupPos = ExpandableListView.getPackedPositionGroup(id);
                    // The packed child position is the visible row. GetRealIndex turns it into the
                    // data index, which is what the editor, the delete and the folder move use.
                    int nPos = GetRealIndex(nGroupPos, ExpandableListView.getPackedPositionChild(id));

                    ICatchStructData ICData = ICatchStructData.GetInstance();
                    // The menu is withheld while devices are updating, and the alert below is
                    // shown instead.
                    if (parent != null && ICData != null && !ICData.IsUpdating()) {
                        m_nGroupPos = nGroupPos;
                        m_nPos = nPos;
                        // The dialog title falls back to DVR when the index lies beyond the
                        // folder's device list.
                        String s = (nPos < ICData.GetData(nGroupPos).size())?ICData.GetData(nGroupPos).get(nPos).m_sAlias:"DVR";
                        String sEditDVR = getResources().getString(R.string.editdvr);
                        String sDeleteDVR = getResources().getString(R.string.deletedvr);
                        String sUpdateFolder = getResources().getString(R.string.folderlocation);
                        String sCancel = getResources().getString(R.string.cancel);
                        Dialog dlg = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK).setTitle(s)
                                .setNegativeButton(sCancel, null)
                                .setItems(new String[] { sEditDVR, sDeleteDVR, sUpdateFolder }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (id == 0) {
                                            Intent intent = new Intent(MainActivity.this, EditDvrActivity.class);
                                            // m_nPos is already the data index behind the row.
                                            intent.putExtra("position", m_nPos);
                                            intent.putExtra("groupposition", m_nGroupPos);
                                            startActivity(intent);
                                            dialog.cancel();
                                        } else if (id == 1) {
                                            // Delete goes through the handler, so the confirmation
                                            // dialog opens once this click handler has returned.
                                            // The confirm button reads m_nGroupPos and m_nPos,
                                            // which were set above.
                                            Message msg = m_UIhandler.obtainMessage();
                                            msg.what = ALERT_DELETING;
                                            m_UIhandler.sendMessage(msg);
                                        } else if (id == 2) {
                                            DoAddEditFolder(m_nGroupPos, m_nPos); // folder update
                                        }
                                    }
                                }).create();
                        dlg.show();
                    }
                    
                    if (ICData.IsUpdating()) {
                        AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
                    }
                    
                    return true;
                }
                return false;
            }
        });

        // The expand and collapse listeners keep each folder's m_bOpened in step with the list,
        // and the header buttons and onResume read that flag to decide whether to expand or
        // collapse. Any collapseGroup call on an expanded folder, as in DoCollapseAllFolders,
        // therefore clears the flag as well.
        g_DVRlist.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                ICatchStructData ICData = ICatchStructData.GetInstance();
                ICData.GetFolderData().get(groupPosition).m_bOpened = true;
            }
        });

        g_DVRlist.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                ICatchStructData ICData = ICatchStructData.GetInstance();
                ICData.GetFolderData().get(groupPosition).m_bOpened = false;
            }
        });

        g_DVRlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    final int position, long id) {
                // getChildId returns the child position, so the id here is the visible row
                // position; details open on the data index behind it.
                final int nPos = (int) id;
                if (parent != null) {
                    DoChildClick(groupPosition, GetRealIndex(groupPosition, nPos));
                }
                // Returning false leaves the row to the list's own click handling.
                return false;
            }
        });

        m_handler.postAtTime(runnable, System.currentTimeMillis() + m_ninterval);
        m_handler.postDelayed(runnable, m_ninterval);
    }

    @Override
    protected void onDestroy() {
        // The refresh ends with the screen, both its posts included.
        m_handler.removeCallbacks(runnable);
        ICatchStructData ICData = ICatchStructData.GetInstance();
        ICData.CloseDB();
        super.onDestroy();
    }

    /**
     * Fills the screen-wide error counters. With bNeedUpdate set, each folder's counts are
     * recomputed first; the periodic refresh passes false because it only shows the current
     * counts. The getters receive -1 here, where getGroupView passes a folder index.
     */
    private void UpdateErrorDevNum(boolean bNeedUpdate) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null) {
            if (bNeedUpdate) {
                for (int countFolder = 0; countFolder < ICData.GetFolderData().size(); countFolder++) {
                    ICData.ComputeErrNum(countFolder);
                }
            }
            
            TextView text_numberHVDVRs = (TextView)findViewById(R.id.hvnumberdvrs);
            TextView text_numberHDDDVRs = (TextView)findViewById(R.id.hddnumberdvrs);
            TextView text_numberVDVRs = (TextView)findViewById(R.id.vnumberdvrs);
            TextView text_numberNDVRs = (TextView)findViewById(R.id.nnumberdvrs);
            TextView text_numberAuthDVRs = (TextView)findViewById(R.id.authnumberdvrs);
            TextView text_numberNoDVRs = (TextView)findViewById(R.id.nonumberdvrs);
            text_numberHVDVRs.setText(Integer.toString(ICData.GetHVErrNum(-1)));
            text_numberHDDDVRs.setText(Integer.toString(ICData.GetHDDErrNum(-1)));
            text_numberVDVRs.setText(Integer.toString(ICData.GetVErrNum(-1)));
            text_numberNDVRs.setText(Integer.toString(ICData.GetNErrNum(-1)));
            text_numberAuthDVRs.setText(Integer.toString(ICData.GetAuthErrNum(-1)));
            text_numberNoDVRs.setText(Integer.toString(ICData.GetNoErrNum(-1)));
        }
    }
    
    /**
     * Refreshes the header. The add button shows its label and the device count over all folders,
     * as "<label> : 12", and the error counters are recomputed.
     */
    private void FillUI() {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null) {
            Button but_addDvr = (Button)findViewById(R.id.button_new);
            but_addDvr.setText(getResources().getString(R.string.newdvr) + " : " + Integer.toString(ICData.GetDeviceSize()));
            
            UpdateErrorDevNum(true);
        }
    }
    
    ICatchTreeAdapter m_NewAdapter;
    AlertDialog m_waitDialog;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * Background threads and Drive callbacks send it codes to reach dialogs and views. Each code
     * maps to one branch, and every message is also passed on to the base handler.
     */
    private Handler m_UIhandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("New Thread", "Proccess Complete.");
            // UPDATE_LIST only redraws the visible rows; it does not change which rows exist.
            if (msg.what == UPDATE_LIST) {
                try {
                    g_DVRlist.invalidateViews();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == ALERT_UPDATING) {
                AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
            } else if (msg.what == ALERT_DELETING) {
                AlertWhenDeviceWantToBeDeleted();
            } else if (msg.what == ALERT_FOLDER_DELETING) {
                AlertWhenFolderWantToBeDeleted();
            } else if (msg.what == ALERT_FOLDER_CONCATENATING) {
                AlertWhenFolderWantToBeConcated();
            } else if (msg.what == ALERT_DEVICES_MOVE_TO_OTHER_FOLDER) {
                AlertWhenFolderWantToBeMoved();
            } else if (msg.what == FOLDER_DELETING) {
                DoFolderDelete();
            } else if (msg.what == FOLDER_CONCATING) {
                DoFolderConcat(msg.arg1);
            } else if (msg.what == DEVICES_MOVING) {
                DoFolderMoving(msg.arg1, msg.obj);
            } else if (msg.what == IMPORT_GDRIVE) {
                AlertWhenDeviceWantToBeImported();
            } else if (msg.what == EXPORT_GDRIVE) {
                AlertWhenDeviceWantToBeExported();
            } else if (msg.what == SHOW_GDRIVE_ALERT) {
                ShowGDriveAlert();
            } else if (msg.what == EXCEED_DEVICE) {
                AlertWithOneButton(getResources().getString(R.string.deviceslimitreached), getResources().getString(R.string.ok));
            } else if (msg.what == EXCEED_GDRIVE_DEVICE) {
                AlertWithOneButton(getResources().getString(R.string.notalldevicesimported), getResources().getString(R.string.ok));
            } else if (msg.what == LICENSE_VALID) {
                SystemClock.sleep(1000);
                // m_waitDialog is shared by several flows, so whichever wait dialog it holds at
                // this point is the one dismissed.
                if (m_waitDialog.isShowing()) {
                    m_waitDialog.dismiss();
                }
            } else if (msg.what == LICENSE_INVALID) {
                SystemClock.sleep(1000);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getString(R.string.licenseerr))
                       .setCancelable(false)
                       .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                                // Confirming the licence error closes this screen.
                                MainActivity.this.finish();
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Fetches the expiry time from ICatchStructStaticData.m_sExpiryURL and compares it with the
     * device clock. The task's own result is always null; the outcome reaches the UI only as a
     * LICENSE_VALID or LICENSE_INVALID message.
     */
    class ICatchThreadCheckLicense extends AsyncTask<String,Void,Boolean> {
        /**
         * Connect and read timeout in milliseconds.
         */
        public final int m_nTimeout = 10000;
        ICatchThreadCheckLicense() {
        }
        
        /**
         * Joins the body's lines with no separator until the end of the stream or a line equal to
         * --myboundary, which is not included. For a body of one line holding a number, the result
         * is that number as text.
         */
        private String GetResponseInString(InputStream content) throws Exception {
            BufferedReader in =  new BufferedReader(new InputStreamReader(content));
            StringBuilder sbEverything = new StringBuilder();
            String line = in.readLine();
            while (line != null && line != null && 
                    !line.equals("--myboundary")) {
                try {
                    sbEverything.append(line);
                    line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    {
                        if (line.equals("--myboundary")) {
                            break;
                        }
                    }
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
            
            content.close();
            in.close();
            return sbEverything.toString();
        }

        @Override
        protected Boolean doInBackground(String... sIndex) {
            try {
                URL url2 = new URL(ICatchStructStaticData.m_sExpiryURL);
                HttpURLConnection connection2 = (HttpURLConnection)url2.openConnection();
                // Redirects are followed for this connection and, through the static setter, also
                // by default for HttpURLConnection instances created later in the process.
                connection2.setInstanceFollowRedirects(true); 
                HttpURLConnection.setFollowRedirects(true); 
                connection2.setConnectTimeout(m_nTimeout);
                connection2.setReadTimeout(m_nTimeout);
                connection2.setRequestMethod("GET");
                connection2.connect();
                int result2 = connection2.getResponseCode();
                if(HttpURLConnection.HTTP_OK == result2) {
                    String sAllMessage = GetResponseInString(connection2.getInputStream());
                    connection2.disconnect();
                    Date currentTime = new Date(); 
                    // The body is read as seconds since the epoch and widened to milliseconds by
                    // the long multiply, so a body of 1000 gives a licence time 1000000 ms after
                    // the epoch. A body that does not parse as an int throws and is handled by the
                    // catch below.
                    Date licenseTime = new Date(Integer.parseInt(sAllMessage)*1000L);
                    // The licence holds only while the current time is strictly before the stored
                    // time.
                    if (currentTime.before(licenseTime)) {
                        Message msg = new Message();
                        msg.what = LICENSE_VALID;
                        m_UIhandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = LICENSE_INVALID;
                        m_UIhandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = LICENSE_INVALID;
                m_UIhandler.sendMessage(msg);
                Log.e("Connection", "socket error2");
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Shows a message with one button that only closes it. Because the dialog is not cancelable,
     * neither back nor an outside tap dismisses it.
     */
    private void AlertWithOneButton(String sAlert, String sYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Asks the user to confirm an import. On OK a cancelable connecting dialog replaces
     * m_waitDialog and the Drive import starts; the import callbacks close that dialog when they
     * finish or fail.
     */
    private void AlertWhenDeviceWantToBeImported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAlert = getResources().getString(R.string.importverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        String sTitle = getResources().getString(R.string.connecting);
                        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                        ProgressBar progressUI = new ProgressBar(MainActivity.this);
                        progressUI.setPadding(5, 5, 5, 5);
                        loadingPopup.setView(progressUI);
                        loadingPopup.setTitle(sTitle);
                        loadingPopup.setCancelable(true);
                        m_waitDialog = loadingPopup.create();
                        m_waitDialog.setCanceledOnTouchOutside(false);
                        m_waitDialog.show();
                        ImportFromGDrive();
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Asks the user to confirm an export. On OK a connecting dialog replaces m_waitDialog and the
     * Drive export starts; the export callbacks close it when the file is written or creating it
     * fails.
     */
    private void AlertWhenDeviceWantToBeExported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAlert = getResources().getString(R.string.exportverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        String sTitle = getResources().getString(R.string.connecting);
                        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                        ProgressBar progressUI = new ProgressBar(MainActivity.this);
                        progressUI.setPadding(5, 5, 5, 5);
                        loadingPopup.setView(progressUI);
                        loadingPopup.setTitle(sTitle);
                        loadingPopup.setCancelable(true);
                        m_waitDialog = loadingPopup.create();
                        m_waitDialog.setCanceledOnTouchOutside(false);
                        m_waitDialog.show();
                        ExportToGDrive();
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Confirms removing the device at m_nGroupPos and m_nPos, which the menus store as a data
     * index. The folder is collapsed and expanded again so its child rows are rebuilt for the
     * shorter list, then the list is redrawn and the header counts are refreshed.
     */
    private void AlertWhenDeviceWantToBeDeleted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAlert = getResources().getString(R.string.deleteverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        ICatchStructData ICData = ICatchStructData.GetInstance();
                        if (ICData != null) {
                            ICData.DeleteAData(m_nGroupPos, m_nPos);
                            
                            DoCollapseAFolder(m_nGroupPos);
                            DoExpandAFolder(m_nGroupPos);
                            
                            Message msg = m_UIhandler.obtainMessage();
                            msg.what = UPDATE_LIST;
                            m_UIhandler.sendMessage(msg);
                            
                            FillUI();
                        }
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Lets the user pick devices of folder m_nFolderPos and a destination folder. Checkbox
     * positions follow the folder's data order from GetData, so bSelected[i] refers to data index
     * i, and the array is passed unchanged in the DEVICES_MOVING message.
     */
    private void AlertWhenFolderWantToBeMoved() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        ICatchStructData ICData = ICatchStructData.GetInstance();
        final List<ICatchStructDVRCore> listCore = ICData.GetData(m_nFolderPos);
        // A missing device list gives empty arrays and so an empty checklist.
        final String[] sDevices = new String[(listCore != null)?listCore.size():0];
        final boolean[] bSelected = new boolean[(listCore != null)?listCore.size():0];
        for (int count = 0; listCore != null && count < listCore.size(); count++) {
            sDevices[count] = listCore.get(count).m_sAlias;
            bSelected[count] = false;
        }
        
        // for the spinner folder list
        View vDialogTitle = getLayoutInflater().inflate(R.layout.move_dvr_dialog_title, null);
        List<String> dropdownFolderList = new ArrayList<String>();
        final Spinner spinnerfolderMoved = (Spinner)vDialogTitle.findViewById(R.id.folderspinner);
        
        List<ICatchStructFolderCore> folderStruct = ICData.GetFolderData();
        for (int count = 0; count < folderStruct.size(); count++) {
            dropdownFolderList.add(folderStruct.get(count).m_sName);
        }
        ArrayAdapter<String> dataFolderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownFolderList);
        dataFolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerfolderMoved.setAdapter(dataFolderAdapter);
        // The spinner starts on the source folder; DoFolderMoving refuses a confirm that leaves it
        // there.
        spinnerfolderMoved.setSelection(m_nFolderPos);
        
        builder.setCustomTitle(vDialogTitle)
               .setCancelable(false)
               .setMultiChoiceItems(sDevices, bSelected, new DialogInterface.OnMultiChoiceClickListener() {
                   public void onClick(DialogInterface dialog, int nSelectedIndex, boolean bChecked) {
                       bSelected[nSelectedIndex] = bChecked;
                   }
               })
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                    // The background task only builds and sends the message, so DoFolderMoving
                    // itself still runs on the main thread through m_UIhandler.
                    new AsyncTask<Void,Void,Void>() {
                        protected Void doInBackground(Void... params) {
                                Message msg = m_UIhandler.obtainMessage();
                                msg.what = DEVICES_MOVING;
                                msg.arg1 = spinnerfolderMoved.getSelectedItemPosition();
                                // This is the same array the checkboxes write into, so the choices
                                // made up to the tap on OK are the ones moved.
                                msg.obj = bSelected;
                                m_UIhandler.sendMessage(msg);
                        return null;
                    }
                }.execute();
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                       // Cancel also closes the wait dialog opened by the folder settings menu. On
                       // OK that dialog stays up until DoFolderMoving ends.
                       DissmissWaitingDialog();
                   }
               });
        final AlertDialog moveAlert = builder.create();
        CheckBox checkAll = (CheckBox) vDialogTitle.findViewById(R.id.allcheck);
        // Check all writes every entry both to bSelected and to the dialog's list view, so the
        // visible checkmarks and the array sent on OK agree.
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int count = 0; count < bSelected.length; count++) {
                    bSelected[count] = isChecked;
                    ListView v = moveAlert.getListView();
                    v.setItemChecked(count, isChecked);
                }
            }
        });
        moveAlert.show();
    }
    
    /**
     * Asks which folder to merge folder m_nFolderPos with. The spinner starts on that folder, and
     * the chosen position reaches DoFolderConcat in arg1.
     */
    private void AlertWhenFolderWantToBeConcated() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAlert = getResources().getString(R.string.concatfolderverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        final Spinner spinnerfolder = new Spinner(this);
        List<String> dropdownFolderList = new ArrayList<String>();
        ICatchStructData ICData = ICatchStructData.GetInstance();

        List<ICatchStructFolderCore> folderStruct = ICData.GetFolderData();
        for (int count = 0; count < folderStruct.size(); count++) {
            dropdownFolderList.add(folderStruct.get(count).m_sName);
        }
        
        ArrayAdapter<String> dataFolderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownFolderList);
        dataFolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerfolder.setAdapter(dataFolderAdapter);
        spinnerfolder.setSelection(m_nFolderPos);
        builder.setView(spinnerfolder);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = FOLDER_CONCATING;
                        msg.arg1 = spinnerfolder.getSelectedItemPosition();
                        m_UIhandler.sendMessage(msg);
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                       DissmissWaitingDialog();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Confirms deleting folder m_nFolderPos. The deletion itself happens in DoFolderDelete,
     * through the FOLDER_DELETING message.
     */
    private void AlertWhenFolderWantToBeDeleted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAlert = getResources().getString(R.string.deletefolderverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = FOLDER_DELETING;
                        m_UIhandler.sendMessage(msg);
                   }
               })
               .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                       DissmissWaitingDialog();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Moves the selected devices from m_nFolderPos to nDestFolder. All folders are collapsed first
     * so no child rows for the old lists remain, and only when the move reports success is the
     * data written to the database and the list redrawn. Both folders are expanded afterwards
     * either way, and the wait dialog is closed on every path.
     */
    private void DoFolderMoving(int nDestFolder, Object selectedDevices) {
        boolean[] bSelected = (boolean[]) selectedDevices;
        ICatchStructData ICData = ICatchStructData.GetInstance();
        // Moving into the same folder is refused with an alert, and nothing changes.
        if (nDestFolder == m_nFolderPos) {
            AlertWithOneButton(getResources().getString(R.string.movedevicespreventation), getResources().getString(R.string.ok));
        } else if (ICData != null && m_nFolderPos < ICData.GetFolderData().size()) {
            DoCollapseAllFolders();
            if (ICData.MoveDevicesToOtherFolder(m_nFolderPos, nDestFolder, bSelected)) {
                ICData.syncAllZenvoRixDataToDB();
                Message msg = m_UIhandler.obtainMessage();
                msg.what = UPDATE_LIST;
                m_UIhandler.sendMessage(msg);
                FillUI();
            }
            g_DVRlist.expandGroup(m_nFolderPos);
            g_DVRlist.expandGroup(nDestFolder);
        }
        DissmissWaitingDialog();
    }
    
    /**
     * Merges folder m_nFolderPos with folder nPos through ConcatenateFolder. A lone folder and a
     * merge of a folder with itself are each refused with an alert. Otherwise the folders are
     * collapsed, the merge is saved with syncAllZenvoRixDataToDB, and the list and counters are
     * refreshed.
     */
    private void DoFolderConcat(int nPos) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData.GetFolderData().size() == 1) {
            // The single-folder case reuses the message shown when the last folder would be
            // deleted.
            AlertWithOneButton(getResources().getString(R.string.deletelastfolderpreventation), getResources().getString(R.string.ok));
        } else if (nPos == m_nFolderPos) {
            AlertWithOneButton(getResources().getString(R.string.concatfolderpreventation), getResources().getString(R.string.ok));
        } else if (ICData != null && m_nFolderPos < ICData.GetFolderData().size()) {
            DoCollapseAllFolders();
            ICData.ConcatenateFolder(m_nFolderPos, nPos);
            ICData.syncAllZenvoRixDataToDB();
            
            Message msg = m_UIhandler.obtainMessage();
            msg.what = UPDATE_LIST;
            m_UIhandler.sendMessage(msg);
            FillUI();
        }
        DissmissWaitingDialog();
    }
    
    /**
     * Deletes folder m_nFolderPos. The last remaining folder cannot be deleted, so this path never
     * leaves the list without a folder. Folders are collapsed before the group count shrinks, and
     * everything is then synced to the database.
     */
    private void DoFolderDelete() {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData.GetFolderData().size() == 1) {
            AlertWithOneButton(getResources().getString(R.string.deletelastfolderpreventation), getResources().getString(R.string.ok));
        } else if (ICData != null && m_nFolderPos < ICData.GetFolderData().size()) {
            DoCollapseAllFolders();
            ICData.DeleteAFolder(m_nFolderPos);
            ICData.syncAllZenvoRixDataToDB();
            
            Message msg = m_UIhandler.obtainMessage();
            msg.what = UPDATE_LIST;
            m_UIhandler.sendMessage(msg);
            FillUI();
        }
        DissmissWaitingDialog();
    }
    
    /**
     * Adapter over the singleton, with folders as groups and devices as child rows. It holds no
     * data of its own, so counts and views follow the singleton as soon as the list is redrawn.
     */
    public class ICatchTreeAdapter extends BaseExpandableListAdapter {
        /**
         * Last measured width of the folder arrow plus the settings button, used to size the title
         * before those buttons are laid out. It stays 0 until they are first measured.
         */
        int m_nIndicatorAndSettingButtonWidth = 0;
        private Context _context;
        public ICatchTreeAdapter(Context context) {
            _context = context;
        }

        /**
         * The child position is used directly as the data index here, without GetRealIndex.
         */
        public Object getChild(int groupPosition, int childPosititon) {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            return (ICData != null)?ICData.GetData(groupPosition).get(childPosititon):null;
        }

        /**
         * Ids are just positions, so they change when rows move; hasStableIds reports false to
         * match.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        
        /**
         * Clears the foreground image so the animation set as background is visible, then starts
         * it. The resource must be an animation list, or the cast fails.
         */
        public void startLoadingAnimation(ImageView vView, int nImageID) {
            vView.setImageResource(0);
            vView.setBackgroundResource(nImageID);
            AnimationDrawable frameAnimation = (AnimationDrawable) vView.getBackground();
            frameAnimation.start();
        }
        
        /**
         * Sets the static icon and removes the background, which also takes any running animation
         * drawable off the view.
         */
        public void stopLoadingAnimation(ImageView vView, int nImageID) {
            vView.setImageResource(nImageID);
            vView.setBackgroundResource(0);
            AnimationDrawable frameAnimation = (AnimationDrawable) vView.getBackground();
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
        }
        
        /**
         * Picks the left icon from the channel count. Only 4, 8, 9, 10, 16, 20 and 32 have their
         * own icons; any other value, such as the -1 given to new devices, shows the unknown icon.
         */
        public void changeLeftImage(ImageView vView, int nChNum) {
            switch (nChNum) {
                case 4:
                    vView.setImageResource(R.drawable.dvricon_04);
                    break;
                case 8:
                    vView.setImageResource(R.drawable.dvricon_08);
                    break;
                case 9:
                    vView.setImageResource(R.drawable.dvricon_09);
                    break;
                case 10:
                    vView.setImageResource(R.drawable.dvricon_10);
                    break;
                case 16:
                    vView.setImageResource(R.drawable.dvricon_16);
                    break;
                case 20:
                    vView.setImageResource(R.drawable.dvricon_20);
                    break;
                case 32:
                    vView.setImageResource(R.drawable.dvricon_32);
                    break;
                default:
                    vView.setImageResource(R.drawable.dvricon_unknown);
                    break;
            }
        }
        /**
         * Builds one device row. nPos is the visible row and is used only for the number shown;
         * the data index from GetRealIndex picks the device, its icons and the tag. If that index
         * lies beyond the device list, or the singleton is missing, null is returned.
         */
        public View getChildView(final int nGroupPos, final int nPos, boolean isLastChild, View convertView, ViewGroup parent) {
            if (ICatchStructData.GetInstance() != null) {
                ICatchStructData ICData = ICatchStructData.GetInstance();
                ICatchUiDvrListCore rowUI = null;
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                // Recycled rows keep their holder in the tag, but the view lookups below are still
                // repeated on each call.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dvrlist_row, parent, false);
                    rowUI = new ICatchUiDvrListCore();
                    convertView.setTag(rowUI);
                } else {
                    rowUI = (ICatchUiDvrListCore) convertView.getTag();
                }
                rowUI.m_tTitleTextView = (TextView)convertView.findViewById(R.id.title);
                rowUI.m_tDescTextView = (TextView)convertView.findViewById(R.id.description);
                rowUI.m_ivLeftImage = (ImageView)convertView.findViewById(R.id.leftimage);
                rowUI.m_ivRightImage = (ImageView)convertView.findViewById(R.id.rightimage);
                
                final int nRealIndex = GetRealIndex(nGroupPos, nPos);
                List<ICatchStructDVRCore> AllCoreData =  ICData.GetData(nGroupPos);
                if (nRealIndex < AllCoreData.size()) {
                    // Tag example: folder 1 and data index 4 give 34130*2 + 5 = 68265, which
                    // decodes to 68265/34130 - 1 = 1 and 68265 - 68260 - 1 = 4. The title and the
                    // status icon carry the same tag, so their handlers decode the data index, not
                    // the row.
                    final int nRealTag = g_nStartTag*(1+nGroupPos) + (nRealIndex + 1);
                    // The number shown follows the visible row, so a sorted folder still counts 1,
                    // 2, 3 in display order, while the alias and address come from the device
                    // behind the row.
                    rowUI.m_tTitleTextView.setText(Integer.toString(nPos + 1) + ". " + AllCoreData.get(nRealIndex).m_sAlias);
                    rowUI.m_tDescTextView.setText(AllCoreData.get(nRealIndex).m_sHost + ":" + AllCoreData.get(nRealIndex).m_nPort);
                    rowUI.m_tTitleTextView.setTag(nRealTag);
                    rowUI.m_ivRightImage.setTag(nRealTag);
                    rowUI.m_ivRightImage.setLongClickable(true);
                    // set the lefeImage image
                    if (nRealIndex < ICData.GetAdditionalData(nGroupPos).size() && ICData.GetAdditionalData(nGroupPos).get(nRealIndex) != null) {
                        int nChNum = ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_nChannelNumber;
                        changeLeftImage(rowUI.m_ivLeftImage, nChNum);
                    } else {
                        rowUI.m_ivLeftImage.setImageResource(R.drawable.dvricon_unknown);
                    }

                    // set the rightImage image
                    if ((nRealIndex < ICData.GetAdditionalData(nGroupPos).size()) &&
                            (ICatchEnumDVRMarker.IC_NONE != ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_Marker)) {
                        if ((ICatchEnumDVRMarker.IC_RED_MARK ==  ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_Marker)) {
                            stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.red_mark);
                            ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_bInloading = false;
                        } else {
                            stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.green_mark);
                            ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_bInloading = false;
                        }
                    } else {
                        // The device's plugged history, or an empty list when there is no
                        // additional data; the error checks below take it as input.
                        List<Boolean> lbVLoss = (nRealIndex < ICData.GetAdditionalData(nGroupPos).size())?ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_lbEverPlugged:new ArrayList<Boolean>();
                        if ((nRealIndex < ICData.GetEventData(nGroupPos).size() && ICData.GetEventData(nGroupPos).get(nRealIndex) != null) ||
                                ICData.GetEventData(nGroupPos).get(nRealIndex).m_bFWProhibit == ICatchEnumDVRBoolean.IC_TRUE) {
                            // Errors pick the icon in a fixed order. While loading, an
                            // authentication error animates orange and any other error red. After
                            // loading the order is gray, then orange for authentication, then the
                            // hv, hdd, v and n icons, with a red circle when none matches. The
                            // first test that passes wins, so an HV error hides an HDD error on
                            // the same device.
                            if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsError(lbVLoss)) {
                                if ((nRealIndex < ICData.GetAdditionalData(nGroupPos).size()) && (ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_bInloading)) {
                                    if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsAuthError()) {
                                        startLoadingAnimation(rowUI.m_ivRightImage, R.drawable.animation_load_orange);
                                    } else {
                                        startLoadingAnimation(rowUI.m_ivRightImage, R.drawable.animation_load_red);
                                    }
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsGray()) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.gray_circle);
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsAuthError()) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.orange_circle);
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsHVError(lbVLoss)) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.hv);
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsHDError()) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.hdd);
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsVError(lbVLoss)) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.v);
                                } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsNError()) {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.n);
                                } else {
                                    stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.red_circle);
                                }
                            } else if ((nRealIndex < ICData.GetAdditionalData(nGroupPos).size()) && (ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_bInloading)) {
                                if (ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_nChannelNumber <= 0) {
                                    startLoadingAnimation(rowUI.m_ivRightImage, R.drawable.animation_load_gray);
                                } else {
                                    startLoadingAnimation(rowUI.m_ivRightImage, R.drawable.animation_load_green);
                                }
                            } else if (ICData.GetEventData(nGroupPos).get(nRealIndex).IsGray()) {
                                stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.gray_circle);
                            } else {
                                stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.green_circle);
                            }
                        } else {
                            if ((nRealIndex < ICData.GetAdditionalData(nGroupPos).size()) && (ICData.GetAdditionalData(nGroupPos).get(nRealIndex).m_bInloading)) {
                                startLoadingAnimation(rowUI.m_ivRightImage, R.drawable.animation_load_gray);
                            } else {
                                stopLoadingAnimation(rowUI.m_ivRightImage, R.drawable.gray_circle);
                            }
                        }
                    }

                    // Tapping the status icon toggles a red marker on a device whose error is
                    // neither authentication nor N and that is not loading. A device with no
                    // marker gets the red mark, and a red-marked one returns to its status icon
                    // and loses the marker. A green-marked device is left unchanged.
                    rowUI.m_ivRightImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg) {
                            int nTag = Integer.parseInt(arg.getTag().toString());
                            int nGroupPos = nTag/g_nStartTag - 1;
                            int nPos = nTag - g_nStartTag * (nGroupPos + 1) - 1;
                            ICatchStructData ICData = ICatchStructData.GetInstance();
                            if (ICData != null) {
                                List<Boolean> lbVLoss = (nPos < ICData.GetAdditionalData(nGroupPos).size())?ICData.GetAdditionalData(nGroupPos).get(nPos).m_lbEverPlugged:new ArrayList<Boolean>();
                                if ((nPos < ICData.GetEventData(nGroupPos).size()) && (ICData.GetEventData(nGroupPos).get(nPos).IsError(lbVLoss)) &&
                                        !ICData.GetEventData(nGroupPos).get(nPos).IsAuthError() && 
                                        !ICData.GetEventData(nGroupPos).get(nPos).IsNError() &&
                                        (nPos < ICData.GetAdditionalData(nGroupPos).size()) && (!ICData.GetAdditionalData(nGroupPos).get(nPos).m_bInloading)) { // if the DVR had video loss
                                    ((ImageView) arg).setBackgroundResource(0);
                                    AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) arg).getBackground();
                                    if (frameAnimation != null) {
                                        frameAnimation.stop();
                                    }
                                    if (ICatchEnumDVRMarker.IC_NONE == ICData.GetAdditionalData(nGroupPos).get(nPos).m_Marker) {
                                        ((ImageView) arg).setImageResource(R.drawable.red_mark);
                                        ICData.GetAdditionalData(nGroupPos).get(nPos).m_Marker = ICatchEnumDVRMarker.IC_RED_MARK;
                                    } else if (ICatchEnumDVRMarker.IC_RED_MARK == ICData.GetAdditionalData(nGroupPos).get(nPos).m_Marker) {
                                        // The icon restored here follows the row builder's order
                                        // from authentication through v, with a red circle as the
                                        // fallback.
                                        if (ICData.GetEventData(nGroupPos).get(nPos).IsAuthError()) {
                                            stopLoadingAnimation((ImageView) arg, R.drawable.orange_circle);
                                        } else if (ICData.GetEventData(nGroupPos).get(nPos).IsHVError(lbVLoss)) {
                                            ((ImageView) arg).setImageResource(R.drawable.hv);
                                        } else if (ICData.GetEventData(nGroupPos).get(nPos).IsHDError()) {
                                            ((ImageView) arg).setImageResource(R.drawable.hdd);
                                        } else if (ICData.GetEventData(nGroupPos).get(nPos).IsVError(lbVLoss)) {
                                            ((ImageView) arg).setImageResource(R.drawable.v);
                                        } else {
                                            ((ImageView) arg).setImageResource(R.drawable.red_circle);
                                        }
                                        ICData.GetAdditionalData(nGroupPos).get(nPos).m_Marker = ICatchEnumDVRMarker.IC_NONE;
                                    }
                                }
                            }
                        }
                    });

                    // A long press on a red-marked icon offers to clear video loss. The target is
                    // kept in m_nGroupPos, m_nPos and m_vRImg because the confirm button runs
                    // later. On confirm a clear task starts and the marker turns green at once,
                    // without waiting for the task. Returning true consumes the press in every
                    // case.
                    rowUI.m_ivRightImage.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View arg) {
                            
                            int nTag = Integer.parseInt(arg.getTag().toString());
                            int nGroupPos = nTag/g_nStartTag - 1;
                            int nPos = nTag - g_nStartTag * (nGroupPos + 1) - 1;
                            m_nGroupPos = nGroupPos;
                            m_nPos = nPos;
                            m_vRImg = arg;
                            ICatchStructData ICData = ICatchStructData.GetInstance();
                            if (ICData != null && ICatchEnumDVRMarker.IC_RED_MARK == ICData.GetAdditionalData(nGroupPos).get(nPos).m_Marker) { // if the DVR had video loss
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                String sAlert = getResources().getString(R.string.clearvideoloss);
                                String sYes = getResources().getString(R.string.ok);
                                String sNo = getResources().getString(R.string.cancel);
                                builder.setMessage(sAlert)
                                       .setCancelable(false)
                                       .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                                           public void onClick(final DialogInterface dialog, final int id) {
                                               new ICatchThreadClearVLoss().execute(Integer.toString(m_nGroupPos), Integer.toString(m_nPos));
                                               ((ImageView) m_vRImg).setImageResource(R.drawable.green_mark);
                                               ICatchStructData ICData = ICatchStructData.GetInstance();
                                               ICData.GetAdditionalData(m_nGroupPos).get(m_nPos).m_Marker = ICatchEnumDVRMarker.IC_GREEN_MARK;
                                           }
                                       })
                                       .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                                           public void onClick(final DialogInterface dialog, final int id) {
                                               dialog.cancel();
                                           }
                                       });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            return true;
                        }
                    });

                    // Tapping the title opens the device's details. The tag already holds the data
                    // index, so GetRealIndex is not needed here.
                    rowUI.m_tTitleTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ICatchStructData ICData = ICatchStructData.GetInstance();// move to DVR detail
                            if (!ICData.IsUpdating()) {
                                if (view.getTag() != null) {
                                    int nTag = Integer.parseInt(view.getTag().toString());
                                    int nGroupPos = nTag/g_nStartTag - 1;
                                    int nPos = nTag - g_nStartTag * (nGroupPos + 1) - 1;
                                    DoChildClick(nGroupPos, nPos);
                                }
                            } else {
                                AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
                            }
                        }
                    });

                    // Long-pressing the title opens the same edit, delete and folder menu as a
                    // long press on the row, with the target taken from the tag.
                    rowUI.m_tTitleTextView.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View arg) {
                            ICatchStructData ICData = ICatchStructData.GetInstance();
                            if (!ICData.IsUpdating()) {
                                int nTag = Integer.parseInt(arg.getTag().toString());
                                int nGroupPos = nTag/g_nStartTag - 1;
                                int nPos = nTag - g_nStartTag * (nGroupPos + 1) - 1;
                                m_nGroupPos = nGroupPos;
                                m_nPos = nPos;
                                String s = nPos < ICData.GetData(nGroupPos).size()?ICData.GetData(nGroupPos).get(nPos).m_sAlias:"DVR";
                                String sEditDVR = getResources().getString(R.string.editdvr);
                                String sDeleteDVR = getResources().getString(R.string.deletedvr);
                                String sUpdateFolder = getResources().getString(R.string.folderlocation);
                                String sCancel = getResources().getString(R.string.cancel);
                                Dialog dlg = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK).setTitle(s)
                                        .setNegativeButton(sCancel, null)
                                        .setItems(new String[] { sEditDVR, sDeleteDVR, sUpdateFolder }, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (id == 0) {
                                                    Intent intent = new Intent(MainActivity.this, EditDvrActivity.class);
                                                    intent.putExtra("position", m_nPos);
                                                    intent.putExtra("groupposition", m_nGroupPos);
                                                    startActivity(intent);
                                                    dialog.cancel();
                                                } else if (id == 1) {
                                                    Message msg = m_UIhandler.obtainMessage();
                                                    msg.what = ALERT_DELETING;
                                                    m_UIhandler.sendMessage(msg);
                                                } else if (id == 2) {
                                                    DoAddEditFolder(m_nGroupPos, m_nPos); // folder update
                                                }
                                            }
                                        }).create();
                                dlg.show();
                            } else {
                                AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
                            }
                            return true;
                        }
                    });
                    
                    return convertView;
                }
            }
            return null;
        }

        /**
         * The child count is the folder's full device list, so every device gets a row whether or
         * not it has a ranking entry.
         */
        public int getChildrenCount(int nGroupPos) {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            return (ICData != null)?ICData.GetDataSize(nGroupPos):0;
        }

        public Object getGroup(int nGroupPos) {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            return (ICData != null)?ICData.GetData(nGroupPos):null;
        }

        public int getGroupCount() {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            return (ICData != null)?ICData.GetFolderData().size():0;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        
        /**
         * Reads the m_bOpened flag kept by the expand and collapse listeners, rather than asking
         * the list view.
         */
        private boolean isFolderOpened(int nPos) {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            return ICData.GetFolderData().get(nPos).m_bOpened;
        }

        /**
         * Builds a folder header with its title, arrow, settings button and the folder's own error
         * counters. All three controls carry the folder tag, so their listeners decode the folder
         * from the tag rather than from this call's parameters.
         */
        public View getGroupView(final int nGroupPos, final boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.dvrlist_group_row, parent, false);
            }

            ICatchStructData ICData = ICatchStructData.GetInstance();

            if (ICData != null && nGroupPos < ICData.GetFolderData().size()) {
                ImageButton indicator = (ImageButton) convertView.findViewById(R.id.imgIndicator);
                indicator.setSelected(isExpanded);
                // A header tag has no row part: for folder 2 it is 34130*3 = 102390, which decodes
                // to folder 2 and index -1.
                int nTag = g_nStartTag*(nGroupPos+1);
                indicator.setTag(nTag);

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setText(ICData.GetFolderData().get(nGroupPos).m_sName);
                tvTitle.setTag(nTag);

                ImageButton ibSettings = (ImageButton) convertView.findViewById(R.id.button_folder_settings);
                ibSettings.setTag(nTag);

                // The title gets the width of the add button minus the two header buttons and 2
                // pixels. Before layout the arrow reports width 0, so the last measured sum is
                // used, or 80 if none exists yet. With an add button 720 wide and buttons of 60
                // and 60, the title is 720 - 120 - 2 = 598.
                int nOffset = 2;
                if (indicator.getWidth() == 0) {
                    int i = (m_nIndicatorAndSettingButtonWidth == 0)?80:m_nIndicatorAndSettingButtonWidth;
                    tvTitle.setWidth(findViewById(R.id.button_new).getWidth() - i - nOffset);
                } else {
                    tvTitle.setWidth(findViewById(R.id.button_new).getWidth() - indicator.getWidth() - ibSettings.getWidth() - nOffset);
                }

                // Caches the sum once real widths exist, for headers built before their own
                // layout.
                if (indicator.getWidth() != 0) {
                    m_nIndicatorAndSettingButtonWidth = indicator.getWidth() + ibSettings.getWidth();
                }

                TextView text_numberHVDVRs = (TextView) convertView.findViewById(R.id.hvnumberdvrs);
                TextView text_numberHDDDVRs = (TextView) convertView.findViewById(R.id.hddnumberdvrs);
                TextView text_numberVDVRs = (TextView) convertView.findViewById(R.id.vnumberdvrs);
                TextView text_numberNDVRs = (TextView) convertView.findViewById(R.id.nnumberdvrs);
                TextView text_numberAuthDVRs = (TextView) convertView.findViewById(R.id.authnumberdvrs);
                TextView text_numberNoDVRs = (TextView) convertView.findViewById(R.id.nonumberdvrs);

                text_numberHVDVRs.setText(Integer.toString(ICData.GetHVErrNum(nGroupPos)));
                text_numberHDDDVRs.setText(Integer.toString(ICData.GetHDDErrNum(nGroupPos)));
                text_numberVDVRs.setText(Integer.toString(ICData.GetVErrNum(nGroupPos)));
                text_numberNDVRs.setText(Integer.toString(ICData.GetNErrNum(nGroupPos)));
                text_numberAuthDVRs.setText(Integer.toString(ICData.GetAuthErrNum(nGroupPos)));
                text_numberNoDVRs.setText(Integer.toString(ICData.GetNoErrNum(nGroupPos)));

                // The arrow and the title both toggle the folder based on its stored open flag.
                indicator.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Integer nTag = (Integer) view.getTag();
                        int nGroupPos = nTag.intValue()/g_nStartTag - 1;
                        if (!isFolderOpened(nGroupPos)) {
                            g_DVRlist.expandGroup(nGroupPos);
                        } else {
                            g_DVRlist.collapseGroup(nGroupPos);
                        }
                    }
                });

                tvTitle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Integer nTag = (Integer) view.getTag();
                        int nGroupPos = nTag.intValue()/g_nStartTag - 1;
                        if (!isFolderOpened(nGroupPos)) {
                            g_DVRlist.expandGroup(nGroupPos);
                        } else {
                            g_DVRlist.collapseGroup(nGroupPos);
                        }
                    }
                });

                // The folder menu is withheld while devices update. Its actions act on the folder
                // in m_nGroupPos. Delete, merge and partial move also copy it to m_nFolderPos,
                // open a wait dialog that cannot be cancelled and post the matching ALERT_* code,
                // so the confirmation opens over the wait dialog.
                ibSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ICatchStructData ICData = ICatchStructData.GetInstance();
                        if (!ICData.IsUpdating()) {
                            Integer nTag = (Integer) view.getTag();
                            int nGroupPos = nTag.intValue()/g_nStartTag - 1;
                            // For a header tag this decodes to -1, which is below any list size,
                            // so the dialog title always uses the folder's name.
                            int nPos = nTag.intValue() - g_nStartTag * (nGroupPos + 1) - 1;
                            m_nGroupPos = nGroupPos;
                            m_nPos = nPos;
                            String s = nPos < ICData.GetFolderData().size()?ICData.GetFolderData().get(m_nGroupPos).m_sName:"DVR";
                            String sUpdateFolder = getResources().getString(R.string.updatedvronfolder);
                            String sRenameFolder = getResources().getString(R.string.renamefolder);
                            String sDeleteFolder = getResources().getString(R.string.deletefolder);
                            String sConcatFolder = getResources().getString(R.string.concatenatefolder);
                            String sPartialMove = getResources().getString(R.string.partialmove);
                            String sCancel = getResources().getString(R.string.cancel);
                            Dialog dlg = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK).setTitle(s)
                                    .setNegativeButton(sCancel, null)
                                    .setItems(new String[] { sUpdateFolder, sRenameFolder, sDeleteFolder, sConcatFolder, sPartialMove }, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (id == 0) {
                                                // A folder update opens no wait dialog; the row
                                                // icons switch to loading instead.
                                                DoUpdateAllDVRsOnAFolder(m_nGroupPos);
                                            } else if (id == 1) {
                                                DoAddEditFolderName(m_nGroupPos);
                                            } else if (id == 2) {
                                                String sTitle = getResources().getString(R.string.waiting);
                                                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                                                ProgressBar progressUI = new ProgressBar(MainActivity.this);
                                                progressUI.setPadding(5, 5, 5, 5);
                                                loadingPopup.setView(progressUI);
                                                loadingPopup.setTitle(sTitle);
                                                loadingPopup.setCancelable(false);
                                                m_waitDialog = loadingPopup.create();
                                                m_waitDialog.setCanceledOnTouchOutside(false);
                                                m_waitDialog.show();
                                                m_nFolderPos = m_nGroupPos;
                                                Message msg = m_UIhandler.obtainMessage();
                                                msg.what = ALERT_FOLDER_DELETING;
                                                m_UIhandler.sendMessage(msg);
                                            } else if (id == 3) {
                                                String sTitle = getResources().getString(R.string.waiting);
                                                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                                                ProgressBar progressUI = new ProgressBar(MainActivity.this);
                                                progressUI.setPadding(5, 5, 5, 5);
                                                loadingPopup.setView(progressUI);
                                                loadingPopup.setTitle(sTitle);
                                                loadingPopup.setCancelable(false);
                                                m_waitDialog = loadingPopup.create();
                                                m_waitDialog.setCanceledOnTouchOutside(false);
                                                m_waitDialog.show();
                                                m_nFolderPos = m_nGroupPos;
                                                Message msg = m_UIhandler.obtainMessage();
                                                msg.what = ALERT_FOLDER_CONCATENATING;
                                                m_UIhandler.sendMessage(msg);
                                            } else if (id == 4) {
                                                String sTitle = getResources().getString(R.string.waiting);
                                                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                                                ProgressBar progressUI = new ProgressBar(MainActivity.this);
                                                progressUI.setPadding(5, 5, 5, 5);
                                                loadingPopup.setView(progressUI);
                                                loadingPopup.setTitle(sTitle);
                                                loadingPopup.setCancelable(false);
                                                m_waitDialog = loadingPopup.create();
                                                m_waitDialog.setCanceledOnTouchOutside(false);
                                                m_waitDialog.show();
                                                m_nFolderPos = m_nGroupPos;
                                                Message msg = m_UIhandler.obtainMessage();
                                                msg.what = ALERT_DEVICES_MOVE_TO_OTHER_FOLDER;
                                                m_UIhandler.sendMessage(msg);
                                            }
                                        }
                                    }).create();
                            dlg.show();
                        } else {
                            AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
                        }
                    }
                });
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }


        /**
         * Every row is selectable, so child clicks reach onChildClick.
         */
        public boolean isChildSelectable(int nGroupPos, int nPos) {
            return true;
        }
    }

    /**
     * The data index behind a visible row: while a folder has a ranking its rows follow it, and
     * rows past the ranking show the device at their own position.
     */
    private int GetRealIndex(int nGroupPos, int nRow) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        return (ICData.GetIndexData(nGroupPos) != null && 
                nRow < ICData.GetIndexData(nGroupPos).size())?ICData.GetIndexData(nGroupPos).get(nRow).intValue():nRow;
    }

    /**
     * nPos is the data index of the device, not its row.
     */
    public void DoChildClick(int nGroupPos, int nPos) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (!ICData.IsUpdating()) {
            Intent intent = new Intent(this, DvrDetailActivity.class);
            intent.putExtra("position", nPos);
            intent.putExtra("groupposition", nGroupPos);
            startActivity(intent);
        } else {
            AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
        }
    }

    /**
     * Periodic refresh on the main thread. When the data is dirty and the screen is not paused, it
     * clears the flag, moves devices with errors to the top of each non-empty folder, shows the
     * updated/total counter in the title and the current error counts, and redraws. The title text
     * also serves as the sign that an update run is in progress.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            ICatchStructData ICData = ICatchStructData.GetInstance();
            if (ICData != null && ICData.GetDirty() && !m_bPaused) {
                // The flag is cleared before the work, so a change reported during the redraw is
                // picked up on the next tick.
                ICData.SetDirty(false);
                String sFloatString = getResources().getString(R.string.dvrupdatefloat);
                Toast.makeText(MainActivity.this, sFloatString, Toast.LENGTH_SHORT).show();
                
                for (int count = 0; count < ICData.GetFolderData().size(); count++) {
                    if (ICData.GetDataSize(count) > 0) {
                        ICData.SortTheErrorToTheTop(count);
                    }
                }
                
                TextView text_DVRTitle = (TextView)findViewById(R.id.text_dvrTitle);
                // With 3 of 10 devices updated, the title reads 3/10.
                text_DVRTitle.setText(Integer.toString(ICData.GetCurrentUpdatedDevicesNum()) + "/" + Integer.toString(m_nCurrentAllDevice));
                
                // The counts are shown without being recomputed; FillUI is what recomputes them.
                UpdateErrorDevNum(false);

                g_DVRlist.invalidateViews();
            }
            // Reschedules itself unconditionally, so the poll runs until onDestroy.
            m_handler.postDelayed(runnable, m_ninterval);

            TextView text_DVRTitle = (TextView)findViewById(R.id.text_dvrTitle);
            // The title differs from the plain title only while a counter such as 3/10 is shown,
            // so this branch runs once after each update run ends. It restores the title first,
            // which keeps the next tick from repeating the sync, then saves the data in a
            // background task behind a dialog that cannot be cancelled and is handed to
            // DoSyncDataToDB.
            if (!ICData.IsUpdating() && !text_DVRTitle.getText().equals(getResources().getString(R.string.dvrtitle))) {
                text_DVRTitle.setText(getResources().getString(R.string.dvrtitle));
                
                String sTitle = getResources().getString(R.string.updatingdatabase);
                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                ProgressBar progressUI = new ProgressBar(MainActivity.this);
                progressUI.setPadding(5, 5, 5, 5);
                loadingPopup.setView(progressUI);
                loadingPopup.setTitle(sTitle);
                loadingPopup.setCancelable(false);
                m_waitDialog = loadingPopup.create();
                m_waitDialog.setCanceledOnTouchOutside(false);
                m_waitDialog.show();
                
                new AsyncTask<Void,Void,Void>() {
                    protected Void doInBackground(Void... params) {
                        ICatchStructData ICData = ICatchStructData.GetInstance();
                        ICData.DoSyncDataToDB(m_waitDialog);
                        return null;
                    }
                }.execute();
            }
        }
    };
    
    /**
     * Android calls this only for changes the activity handles itself, without being recreated;
     * the redraw lets rows pick up new widths.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        g_DVRlist.invalidateViews();
    };

    @Override
    public void onPause() {
        super.onPause();
        m_bPaused = true;
    }

    /**
     * Re-applies each folder's stored open state. An open folder is collapsed and expanded again
     * so its rows are rebuilt from data edited in other screens. The flag is read before
     * collapseGroup, whose listener clears it, and expandGroup sets it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        m_bPaused = false;
        ICatchStructData ICData = ICatchStructData.GetInstance();
        for (int count = 0; count < ICData.GetFolderData().size(); count++) {
            if (ICData != null && count < ICData.GetFolderData().size()) {
                if (ICData.GetFolderData().get(count).m_bOpened) {
                    g_DVRlist.collapseGroup(count);
                    g_DVRlist.expandGroup(count);
                } else {
                    g_DVRlist.collapseGroup(count);
                }
            }
        }
        g_DVRlist.invalidateViews();
        FillUI();
    }
    
    /**
     * Collapses every folder. Through the collapse listener this also clears the open flag of each
     * folder that was expanded.
     */
    private void DoCollapseAllFolders() {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null && ICData.GetFolderData() != null) {
            for (int count = 0; count < ICData.GetFolderData().size(); count++) {
                g_DVRlist.collapseGroup(count);
            }
        }
    }
    
    /**
     * A folder position past the end of the folder list is ignored.
     */
    private void DoCollapseAFolder(int nGroupPos) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null && nGroupPos < ICData.GetFolderData().size()) {
            g_DVRlist.collapseGroup(nGroupPos);
        }
    }
    
    private void DoExpandAFolder(int nGroupPos) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null && nGroupPos < ICData.GetFolderData().size()) {
            g_DVRlist.expandGroup(nGroupPos);
        }
    }
    
    /**
     * Moves one device to the folder chosen in the spinner. Its core, event and additional data
     * are appended at the end of the destination lists, the destination row is updated in the
     * database, and the source copies are removed with DeleteCacheData. nPos is the data index.
     */
    private void DoAddEditFolder(final int nGroupPos, final int nPos) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        AlertDialog.Builder updateFolderPopup = new AlertDialog.Builder(this);
        String sTitle = getResources().getString(R.string.folderlocation);
        updateFolderPopup.setTitle(sTitle);
        updateFolderPopup.setCancelable(false);
        
        final Spinner spinnerfolder = new Spinner(this);
        List<String> dropdownFolderList = new ArrayList<String>();
        
        List<ICatchStructFolderCore> folderStruct = ICData.GetFolderData();
        for (int count = 0; count < folderStruct.size(); count++) {
            dropdownFolderList.add(folderStruct.get(count).m_sName);
        }
        ArrayAdapter<String> dataFolderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropdownFolderList);
        dataFolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerfolder.setAdapter(dataFolderAdapter);
        spinnerfolder.setSelection(nGroupPos);
        
        m_nFolderPos = nGroupPos;
        m_nPos = nPos;
        updateFolderPopup.setView(spinnerfolder);

        String sOk = getResources().getString(R.string.submit);
        String sCancel = getResources().getString(R.string.cancel);
        updateFolderPopup.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int nNewGroupPos = spinnerfolder.getSelectedItemPosition();
                ICatchStructData ICData = ICatchStructData.GetInstance();
                // Choosing the current folder does nothing. Because the folders differ, appending
                // to the destination cannot shift the source index read afterwards.
                if (nNewGroupPos != m_nFolderPos) {
                    // move the ICatchStructDVRCore data from m_nFolderPos to nNewGroupPos
                    ICatchStructDVRCore coreData;
                    // An index beyond the source list gives empty records, so the destination
                    // still receives one complete entry.
                    if (m_nPos < ICData.GetData(m_nFolderPos).size()) {
                        coreData = ICData.GetData(m_nFolderPos).get(m_nPos);
                    } else {
                        coreData = new ICatchStructDVRCore();
                    }
                    // The new entry goes after the destination's last device, for example at index
                    // 5 when it holds five.
                    int nSize = (ICData.GetData(nNewGroupPos) != null)?ICData.GetData(nNewGroupPos).size():0;
                    ICData.SetData(nNewGroupPos, nSize, coreData);
                    
                    // move the ICatchStructDVREvent data from m_nFolderPos to nNewGroupPos
                    ICatchStructDVREvent evData;
                    if (m_nPos < ICData.GetEventData(m_nFolderPos).size()) {
                        evData = ICData.GetEventData(m_nFolderPos).get(m_nPos);
                    } else {
                        evData = new ICatchStructDVREvent();
                    }
                    
                    // move the ICatchStructDVRAdditional data from m_nFolderPos to nNewGroupPos
                    ICatchStructDVRAdditional additional;
                    if (m_nPos < ICData.GetAdditionalData(m_nFolderPos).size()) {
                        additional = ICData.GetAdditionalData(m_nFolderPos).get(m_nPos);
                    } else {
                        additional = new ICatchStructDVRAdditional();
                    }
                    
                    // All three lists get the entry at the same index nSize, which keeps them
                    // aligned for the adapter.
                    ICData.SetEventData(nNewGroupPos, nSize, evData);
                    ICData.SetAdditionalData(nNewGroupPos, nSize, additional);
                    ICData.updateARowOfZenvoRix(nNewGroupPos, coreData, evData, additional);
                    
                    // The source copies are dropped only after the destination holds all three
                    // records.
                    ICData.DeleteCacheData(m_nFolderPos, m_nPos);
                    
                    // Collapsing and expanding both folders rebuilds their rows for the new sizes,
                    // and leaves both folders open.
                    DoCollapseAFolder(m_nGroupPos);
                    DoExpandAFolder(m_nGroupPos);
                    DoCollapseAFolder(nNewGroupPos);
                    DoExpandAFolder(nNewGroupPos);
                    
                    Message msg = m_UIhandler.obtainMessage();
                    msg.what = UPDATE_LIST;
                    m_UIhandler.sendMessage(msg);
                }
            }
        });
        
        updateFolderPopup.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        updateFolderPopup.show();
    }
    
    /**
     * Adds a folder when nGroupPos is -1 and otherwise renames folder nGroupPos. The text field
     * starts empty for a new folder and holds the current name for a rename. The target is kept in
     * m_nFolderPos for the submit handler.
     */
    private void DoAddEditFolderName(int nGroupPos) {
        AlertDialog.Builder addFolderPopup = new AlertDialog.Builder(this);
        String sTitle = (nGroupPos != -1)?getResources().getString(R.string.editfolder):getResources().getString(R.string.addfolder);
        addFolderPopup.setTitle(sTitle);
        addFolderPopup.setCancelable(false);
        final EditText EtName = new EditText(this);
        EtName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String sAccHint = getResources().getString(R.string.addfolderhint);
        EtName.setHint(sAccHint);

        ICatchStructData ICData = ICatchStructData.GetInstance();
        m_nFolderPos = nGroupPos;
        EtName.setText((nGroupPos != -1 && nGroupPos < ICData.GetFolderData().size())?ICData.GetFolderData().get(nGroupPos).m_sName:"");
        
        addFolderPopup.setView(EtName);

        String sOk = getResources().getString(R.string.submit);
        String sCancel = getResources().getString(R.string.cancel);
        addFolderPopup.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable EdName = EtName.getText();
                ICatchStructData ICData = ICatchStructData.GetInstance();
                if (ICData != null && m_nFolderPos == -1) {
                    ICatchStructFolderCore aFolderCore = new ICatchStructFolderCore();
                    aFolderCore.m_bOpened = false;
                    aFolderCore.m_sName = EdName.toString();
                    // The new folder goes at the end of the list. The database row id returned by
                    // insertAFolderToDB is stored on it so later renames can address that row.
                    ICData.SetFolderData(ICData.GetFolderData().size(), aFolderCore);
                    aFolderCore.m_lDBID = ICData.insertAFolderToDB(aFolderCore.m_sName);
                    g_DVRlist.invalidateViews();
                } else if (m_nFolderPos != -1) {
                    // A rename changes the folder object in place and writes the new name to the
                    // database row with its stored id.
                    ICatchStructFolderCore aFolderCore = ICData.GetFolderData().get(m_nFolderPos);
                    aFolderCore.m_sName = EdName.toString();
                    ICData.SetFolderData(m_nFolderPos, aFolderCore);
                    ICData.updateAFolderToDB(aFolderCore.m_lDBID, aFolderCore.m_sName);
                    g_DVRlist.invalidateViews();
                }
            }
        });
        
        addFolderPopup.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        addFolderPopup.show();
    }
    
    /**
     * Button handler; -1 tells DoAddEditFolderName to create a new folder.
     */
    public void onFolderButtonClicked(View view) {
        DoAddEditFolderName(-1);
    }

    /**
     * Opens the editor for a new device unless an update is running or the device limit is
     * reached. An m_nMaximalDevice of -1 means no limit; with a limit of 16 and 16 devices,
     * EXCEED_DEVICE is posted instead. The new device's position is the total device count, and
     * its folder is 0.
     */
    public void onDeviceNew(View view) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null && !ICData.IsUpdating()) {
            if (ICData.GetDeviceSize() >= ICData.m_nMaximalDevice && ICData.m_nMaximalDevice != -1) {
                Message msg = m_UIhandler.obtainMessage();
                msg.what = EXCEED_DEVICE;
                m_UIhandler.sendMessage(msg);
            } else {
                Intent intent = new Intent(this, EditDvrActivity.class);
                intent.putExtra("position", ICData.GetDeviceSize());
                intent.putExtra("groupposition", 0);
                startActivity(intent);
            }
        } else {
            AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
        }
    }

    /**
     * Shows the app name and version number in a dialog that back or an outside tap closes.
     */
    public void onDeviceVersion(View view) {
        String sTitle = getResources().getString(R.string.version);
        String sVNumber = getResources().getString(R.string.vnumber);
        String sappName = getResources().getString(R.string.app_name);
        AlertDialog.Builder versionPopup = new AlertDialog.Builder(this);

        TextView vMsg = new TextView(this);
        vMsg.setText(sTitle + " : " + sVNumber);
        vMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        vMsg.setPadding(5, 5, 5, 5);
        versionPopup.setView(vMsg);
        versionPopup.setTitle(sappName);
        versionPopup.setCancelable(true);

        AlertDialog vDialog = versionPopup.create();
        vDialog.setCanceledOnTouchOutside(true);
        vDialog.show();
    }
    
    /**
     * Starts an update of every device in one folder on a new thread, so the loops and retries
     * below never block the main thread. It begins only when the folder has devices, nothing is
     * updating, the update lock is free and no refresh is pending. If an update is already
     * running, the user gets an alert instead.
     */
    private void DoUpdateAllDVRsOnAFolder(int nGroupPos) {
        m_nGroupPos = nGroupPos;
        Thread tbackground = new Thread(new Runnable() {
            @Override
            public void run() {
                ICatchStructData ICData = ICatchStructData.GetInstance();
                if (ICData != null && ICData.GetDataSize(m_nGroupPos) > 0) {
                    if (ICData.IsUpdating()) {
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = ALERT_UPDATING;
                        m_UIhandler.sendMessage(msg);
                    } else if (ICData.IsUpdateUnLocked() && !ICData.GetDirty() && !ICData.IsUpdating() && ICData.GetDeviceSize() > 0) {
                        // The lock is taken before the update flag and the counters are set.
                        ICData.SetLock();
                        ICData.SetUpdate(true);
                        m_nCurrentAllDevice = ICData.GetDataSize(m_nGroupPos);
                        ICData.SetUpdateDevices(m_nCurrentAllDevice);
                        ICData.SetUpdateGroup(m_nGroupPos);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TextView text_DVRTitle = (TextView)findViewById(R.id.text_dvrTitle);
                                // The title becomes 0/total, and on each dirty tick the refresh
                                // replaces the first number with GetCurrentUpdatedDevicesNum.
                                text_DVRTitle.setText("0/" + Integer.toString(m_nCurrentAllDevice));
                            }
                        });

                        // Every row is switched to its loading icon and redrawn before any task
                        // starts.
                        for (int count = 0; count < ICData.GetDataSize(m_nGroupPos); count++) {
                            ICData.SetLoadingIcon(m_nGroupPos, count);
                        }
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = UPDATE_LIST;
                        m_UIhandler.sendMessage(msg);

                        for (int count = 0; count < ICData.GetDataSize(m_nGroupPos); count++) {
                            // On Honeycomb and later, each device gets its own task on
                            // ICTHREAD_POOL_EXECUTOR. When the pool and its queue are full,
                            // executeOnExecutor throws; the loop then asks for a redraw, waits 10
                            // ms and tries the same device again, so no device is skipped. On a
                            // four-core device, 12 running and 128 queued tasks fit before this
                            // happens.
                            if (ICatchStructStaticData.m_nCurrentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                while (true) {
                                    try {
                                        new ICatchThreadUpdateDevices().executeOnExecutor(ICTHREAD_POOL_EXECUTOR, Integer.toString(m_nGroupPos), Integer.toString(count));
                                        break;
                                    } catch (Exception e) {
                                        Message msg2 = m_UIhandler.obtainMessage();
                                        msg2.what = UPDATE_LIST;
                                        m_UIhandler.sendMessage(msg2);
                                        SystemClock.sleep(10);
                                    }
                                }
                            } else {
                                // Older versions use the default execute, which passes only the
                                // device index and no folder.
                                new ICatchThreadUpdateDevices().execute(Integer.toString(count));
                            }
                        }
                        
                        // The lock only covers handing out the tasks, so they may still be running
                        // when it is released.
                        ICData.SetUnLock();
                    }
                }
            }
        });
        tbackground.start();
    }
    
    /**
     * Button handler that updates every device in every folder on a new thread, under the same
     * conditions and lock as the folder update. Each folder's rows are set to loading and its
     * tasks handed to the pool before the next folder starts.
     */
    public void onDeviceUpdate(View view) {
        Thread tbackground = new Thread(new Runnable() {
            @Override
            public void run() {
                ICatchStructData ICData = ICatchStructData.GetInstance();
                if (ICData != null) {
                    if (ICData.IsUpdating()) {
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = ALERT_UPDATING;
                        m_UIhandler.sendMessage(msg);
                    } else if (ICData.IsUpdateUnLocked() && !ICData.GetDirty() && !ICData.IsUpdating() && ICData.GetDeviceSize() > 0) {
                        ICData.SetLock();
                        // The title below shows this total, so it is known before the title is set.
                        m_nCurrentAllDevice = ICData.GetDeviceSize();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TextView text_DVRTitle = (TextView)findViewById(R.id.text_dvrTitle);
                                text_DVRTitle.setText("0/" + Integer.toString(m_nCurrentAllDevice));
                            }
                        });
                        ICData.SetUpdateAll(true);
                        for (int countFolder = 0; countFolder < ICData.GetFolderData().size(); countFolder++) {
                            ICData.SetUpdate(true);
                            // The total here is the device count over all folders, and it is the
                            // same for each folder pass.
                            m_nCurrentAllDevice = ICData.GetDeviceSize();
                            ICData.SetUpdateDevices(m_nCurrentAllDevice);
                            for (int count = 0; count < ICData.GetDataSize(countFolder); count++) {
                                ICData.SetLoadingIcon(countFolder, count);
                            }
                            Message msg = m_UIhandler.obtainMessage();
                            msg.what = UPDATE_LIST;
                            m_UIhandler.sendMessage(msg);
    
                            
                            for (int count = 0; count < ICData.GetDataSize(countFolder); count++) {
                                if (ICatchStructStaticData.m_nCurrentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    while (true) {
                                        try {
                                            new ICatchThreadUpdateDevices().executeOnExecutor(
                                                    ICTHREAD_POOL_EXECUTOR, Integer.toString(countFolder), Integer.toString(count));
                                            break;
                                        } catch (Exception e) {
                                            Message msg2 = m_UIhandler.obtainMessage();
                                            msg2.what = UPDATE_LIST;
                                            m_UIhandler.sendMessage(msg2);
                                            SystemClock.sleep(10);
                                        }
                                    }
                                } else {
                                    new ICatchThreadUpdateDevices().execute(Integer.toString(count));
                                }
                            }
                        }
                        ICData.SetUnLock();
                    }
                }
            }
        });
        tbackground.start();
    }
    
    /**
     * Each worker thread is named UpdateDeviceThread, asks for a stack of 256000 bytes and gets a
     * thread group of its own.
     */
    private static final ThreadFactory ZenvoRixFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            ThreadGroup group = new ThreadGroup("threadGroup");
            return new Thread(group, r, "UpdateDeviceThread", 256000L);
        }
    };

    /**
     * Bounded queue. Tasks wait here once all core threads are busy, and only when its 128 slots
     * are full does the pool start extra threads, up to the maximum; past that, a task is
     * rejected.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    
    /**
     * Static, so every caller in the process shares one pool.
     */
    public static final Executor ICTHREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, ZenvoRixFactory);
    
    // For Google Drive
    GoogleApiClient m_GoogleApiClient;
    /**
     * Built once in InitGDrive; onActivityResult sets the account chosen during connection
     * resolution on it.
     */
    GoogleAccountCredential m_credential;
    /**
     * Request code that routes the result of connection resolution to onActivityResult.
     */
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 4106;
    /**
     * Last step of an import. It reads the opened file as UTF-8 lines joined with newlines,
     * replaces the device list from that text and saves the result to the database.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> ReadFileCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            final DriveContents driveContents = result.getDriveContents();
            if (!result.getStatus().isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.importerr);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        DissmissWaitingDialog();
                    }
                });
            } else {
                InputStream inputStream = driveContents.getInputStream();
                try {
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader in =  new BufferedReader(reader);
                    StringBuilder sbEverything = new StringBuilder();
                    String line = new String();
                    // Reading stops at the end of the stream, and each line gets its newline back,
                    // so the text ends with one.
                    while (line != null) {
                        line = in.readLine();
                        if (line != null) {
                            sbEverything.append(line + "\n");
                        }
                    }
                    m_sGDriveReturnedString = sbEverything.toString();
                    // SetImportedDeviceList clears the current devices before parsing, so the
                    // database sync below writes only what was imported.
                    SetImportedDeviceList(m_sGDriveReturnedString);
                    ICatchStructData ICData = ICatchStructData.GetInstance();
                    if (ICData != null) {
                        ICData.syncAllZenvoRixDataToDB();
                    }
                    in.close();
                    reader.close();
                    inputStream.close();
                    DissmissWaitingDialog();
                } catch (Exception e) {
                    // The database still holds the list from before the import.
                    ICatchStructData ICData = ICatchStructData.GetInstance();
                    // Closing and reopening the database loads the list saved before the import
                    // back into the singleton.
                    ICData.CloseDB();
                    ICData.InitDB(MainActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FillUI();
                            g_DVRlist.invalidateViews();
                            String sFailed = getResources().getString(R.string.importerr);
                            Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                            DissmissWaitingDialog();
                        }
                    });
                    Log.e("GAPI",e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Result of creating the export file. On success its id is kept in m_idFile, so a following
     * export can open that file instead of creating another.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> AddFileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.failedaddinglist);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        DissmissWaitingDialog();
                    }
                });
            } else {
                m_idFile = result.getDriveFile().getDriveId();
                Log.i("GAPI", "EXPORT Success File created with ID = "+result.getDriveFile().getDriveId());
                DissmissWaitingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sSuccess = getResources().getString(R.string.successaddinglist);
                        Toast.makeText(MainActivity.this, sSuccess, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * Writes the export into the existing file opened for writing, then commits it.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> UpdateFileCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            final DriveContents driveContents = result.getDriveContents();
            // When the existing file cannot be opened, it is forgotten and a new file is created
            // instead, from new contents.
            if (!result.getStatus().isSuccess()) {
                m_idFile = null;
                ExportToGDrive();
            } else {
                // commit().await() blocks, so the write and the commit run on their own thread and
                // report back through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        OutputStream outputStream = driveContents.getOutputStream();
                        Writer writer = new OutputStreamWriter(outputStream);
                        try {
                            writer.write(GetExportedDeviceList());
                            writer.close();
                        } catch (IOException e) {
                            Log.e("GAPI",e.getMessage());
                        }
            
                        com.google.android.gms.common.api.Status status = driveContents.commit(m_GoogleApiClient, null).await();
                        if (status.getStatus().isSuccess()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String sSuccess = getResources().getString(R.string.successupdatelist);
                                    Toast.makeText(MainActivity.this, sSuccess, Toast.LENGTH_SHORT).show();
                                    DissmissWaitingDialog();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String sFailed = getResources().getString(R.string.failedupdatelist);
                                    Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                                    DissmissWaitingDialog();
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    };
    /**
     * A successful request for new contents is only the signal to go on; those contents are not
     * read, and the file at m_idFile is opened instead. Without a known file the import ends with
     * an error.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> importFileCallbak = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "import error");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.importerr);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        DissmissWaitingDialog();
                    }
                });
                return;
            }
            // now perform read of the file
            final DriveContents driveContents = result.getDriveContents();
            if (m_idFile != null) {
                PerformReadFile(driveContents);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.importerr);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        DissmissWaitingDialog();
                    }
                });
            }
        }
    };
    /**
     * Export picks its path from m_idFile. A known file is opened write-only and overwritten
     * through UpdateFileCallback; otherwise the new contents are written and created as a new
     * file.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> exportFileCallbak = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "export error");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.exporterr);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // now perform write of the file
            final DriveContents driveContents = result.getDriveContents();
            if (m_idFile != null) {
                DriveFile file = Drive.DriveApi.getFile(m_GoogleApiClient, m_idFile);
                file.open(m_GoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).setResultCallback(UpdateFileCallback);
            } else {
                PerformWriteFile(driveContents);
            }
        }
    };
    /**
     * Searches the root folder listing for files titled m_sFileName that are valid and not
     * trashed, and keeps the id of the one created last. With two such files created at t1 and t2,
     * t2 being later, m_idFile ends on the second. With no match, m_idFile keeps its earlier
     * value.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> CheckFileCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "Problem while retrieving files");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.retrieveerr);
                        Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        DissmissWaitingDialog();
                    }
                });
            }
            MetadataBuffer metaResult = result.getMetadataBuffer();
            Date dateCompared = null;
            for (int i = 0; i < metaResult.getCount(); i++) {
                Metadata m = metaResult.get(i);
                Log.i("GAPI", m.getTitle());
                if (m_sFileName.equals(m.getTitle()) && m.isDataValid() && !m.isTrashed()) {
                    if (dateCompared == null) {
                        dateCompared = m.getCreatedDate();
                        m_idFile = m.getDriveId();
                    } else if (dateCompared.before(m.getCreatedDate())) {
                        dateCompared = m.getCreatedDate();
                        m_idFile = m.getDriveId();
                    }
                }
            }
            metaResult.close();
        }
    };
    /**
     * Connection state: true until onConnected runs, and set again by a connection failure.
     * onGDriveClicked and the Drive menu both check it.
     */
    boolean m_bErrOccurred = true;
    /**
     * Number of failed connect checks allowed before polling stops, and the period in milliseconds
     * between checks.
     */
    int m_nConnectFailedThreshold = 6;
    int m_nConnectInterval = 1000;
    /**
     * Counts down the checks that remain; it is reset to the threshold whenever polling ends.
     */
    int m_nGDriveFailedCounter = m_nConnectFailedThreshold;
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * A failure that Play services can resolve starts the resolution activity, whose result comes
     * back through onActivityResult. Otherwise the Play services error dialog is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                m_bErrOccurred = true;
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
            m_bErrOccurred = true;
        }
    }
    /**
     * Only clears the flag; runnableGDrive and the Drive menu see the change the next time they
     * check it.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        m_bErrOccurred = false;
    }
    /**
     * A suspended connection is reconnected at once.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        DoReconnectIfNeeded();
    }
    /**
     * After resolution, the chosen account, if there is one, is set on the credential, and the
     * client connects again whether or not the user accepted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        m_credential.setSelectedAccountName(accountName);
                        new com.google.api.services.drive.Drive.Builder(
                                AndroidHttp.newCompatibleTransport(), new GsonFactory(), m_credential)
                                .build();
                    }
                }
                DoReconnectIfNeeded();
                break;
        }
    }
    /**
     * Required by the ResultCallback interface the class declares; the Drive file results used
     * here go to the callback fields instead.
     */
    @Override
    public void onResult(DriveFolder.DriveFileResult result) {
    }
    /**
     * Drive button handler. It sets up the client and connects. If the client is not yet
     * connected, a wait dialog is shown and runnableGDrive checks at intervals until it connects
     * or the attempts run out; if it is already connected, the import and export menu opens at
     * once. The button is refused while devices update.
     */
    public void onGDriveClicked(View view) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null && !ICData.IsUpdating()) {
            InitGDrive();
            if (m_bErrOccurred) {
                String sTitle = getResources().getString(R.string.connectinggdrive);
                AlertDialog.Builder loadingPopup = new AlertDialog.Builder(MainActivity.this);
                ProgressBar progressUI = new ProgressBar(MainActivity.this);
                progressUI.setPadding(5, 5, 5, 5);
                loadingPopup.setView(progressUI);
                loadingPopup.setTitle(sTitle);
                loadingPopup.setCancelable(true);
                m_waitDialog = loadingPopup.create();
                m_waitDialog.setCanceledOnTouchOutside(false);
                m_waitDialog.show();
                m_handler.postAtTime(runnableGDrive, System.currentTimeMillis() + m_nConnectInterval);
                m_handler.postDelayed(runnableGDrive, m_nConnectInterval);
            } else {
                ShowGDriveAlert();
            }
        } else {
            AlertWithOneButton(getResources().getString(R.string.changepagepreventation), getResources().getString(R.string.ok));
        }
    }
    /**
     * Offers import or export. Choosing one starts the search for the newest export file and then
     * posts the matching confirmation. The search result arrives in m_idFile while the
     * confirmation is open, and both flows read m_idFile only after OK.
     */
    private void ShowGDriveAlert() {
        String sGdrive = getResources().getString(R.string.gdrive);
        String sImportGDrive = getResources().getString(R.string.importgdrive);
        String sExportGDrive = getResources().getString(R.string.exportgdrive);
        String sCancel = getResources().getString(R.string.cancel);
        Dialog dlg = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK).setTitle(sGdrive)
                .setNegativeButton(sCancel, null)
                .setItems(new String[] { sImportGDrive, sExportGDrive }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!m_bErrOccurred) {
                            DoReconnectIfNeeded();
                            CheckIsFileExist();
                            if (id == 0) {
                                Message msg = m_UIhandler.obtainMessage();
                                msg.what = IMPORT_GDRIVE;
                                m_UIhandler.sendMessage(msg);
                            } else if (id == 1) {
                                Message msg = m_UIhandler.obtainMessage();
                                msg.what = EXPORT_GDRIVE;
                                m_UIhandler.sendMessage(msg);
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String sFailed = getResources().getString(R.string.retrieveerr);
                                    Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).create();
        dlg.show();        
    }
    /**
     * Cancels whichever wait dialog m_waitDialog holds while it is showing, and does nothing when
     * there is none or it is already closed.
     */
    private void DissmissWaitingDialog() {
        if (m_waitDialog != null && m_waitDialog.isShowing()) {
            m_waitDialog.cancel();
        }
    }
    /**
     * Connect poll. Once connected, it closes the wait dialog and posts SHOW_GDRIVE_ALERT.
     * Otherwise it counts down and either checks again after m_nConnectInterval or, at zero,
     * closes the dialog and shows a connection error. The counter is reset in both ending cases,
     * so the next attempt gets the full count.
     */
    private Runnable runnableGDrive = new Runnable() {
        
        public void run() {
            if (!m_bErrOccurred) {
                Message msg = m_UIhandler.obtainMessage();
                msg.what = SHOW_GDRIVE_ALERT;
                m_UIhandler.sendMessage(msg);
                m_nGDriveFailedCounter = m_nConnectFailedThreshold;
                m_waitDialog.cancel();
            } else {
                --m_nGDriveFailedCounter;
                if (m_nGDriveFailedCounter > 0) {
                    m_handler.postDelayed(runnableGDrive, m_nConnectInterval);
                } else {
                    m_nGDriveFailedCounter = m_nConnectFailedThreshold;
                    m_waitDialog.cancel();
                    String sFailed = getResources().getString(R.string.connectingerr);
                    Toast.makeText(MainActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Creates the Drive client and the credential once each, then connects. Any exception is
     * logged and leaves m_bErrOccurred as it was.
     */
    private void InitGDrive() {
        try {
            if (m_GoogleApiClient == null) {
                m_GoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            }
            if (m_credential == null) {
                m_credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
            }
            DoReconnectIfNeeded();
        } catch (Exception e) {
            Log.e("GAPI", "Doesn't have any G_API");
        }
    }
    /**
     * Connects when both the client and the credential exist and the client is either not in the
     * middle of connecting or the credential has no account selected. It synchronises on the
     * activity because the read and write threads call it as well as the main thread.
     */
    private void DoReconnectIfNeeded() {
        synchronized (this) {
            if (m_GoogleApiClient != null && m_credential != null &&
                    (!m_GoogleApiClient.isConnecting() || m_credential.getSelectedAccount() == null)) {
                m_GoogleApiClient.connect();
            } else {
                Log.e("GAPI", "CANNOT connect");
            }
        }
    }
    /**
     * Lists the root folder asynchronously, and CheckFileCallback receives the listing. A throw
     * from these Drive calls shows a connect error toast instead.
     */
    private void CheckIsFileExist() {
        DoReconnectIfNeeded();
        try {
            DriveFolder folder = Drive.DriveApi.getFolder(m_GoogleApiClient, Drive.DriveApi.getRootFolder(m_GoogleApiClient).getDriveId());
            folder.listChildren(m_GoogleApiClient).setResultCallback(CheckFileCallback);
        } catch (Exception e1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String sFloatString = getResources().getString(R.string.connecteerr);
                    Toast.makeText(MainActivity.this, sFloatString, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Opens the known file read-only on a new thread, and ReadFileCallback receives its contents.
     * The contents passed in are not used.
     */
    private void PerformReadFile(final DriveContents driveContents) {
        new Thread() {
            @Override
            public void run() {
                DoReconnectIfNeeded();
                DriveFile file = Drive.DriveApi.getFile(m_GoogleApiClient, m_idFile);
                file.open(m_GoogleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(ReadFileCallback);
            }
        }.start();
    }
    /**
     * On a new thread, writes the device list into the new contents and creates a starred
     * text/plain file titled m_sFileName in the root folder; AddFileCallback records its id.
     */
    private void PerformWriteFile(final DriveContents driveContents) {
        new Thread() {
            @Override
            public void run() {
                DoReconnectIfNeeded();
                OutputStream outputStream = driveContents.getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                try {
                    writer.write(GetExportedDeviceList());
                    writer.close();
                } catch (IOException e) {
                    Log.e("GAPI",e.getMessage());
                }
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(m_sFileName)
                    .setMimeType("text/plain")
                    .setStarred(true).build();
                Drive.DriveApi.getRootFolder(m_GoogleApiClient).createFile(m_GoogleApiClient, changeSet, driveContents).setResultCallback(AddFileCallback);
            }
        }.start();
    }
    /**
     * Both flows begin by requesting new contents, and their callbacks decide what happens to the
     * file.
     */
    private void ExportToGDrive() {
        Drive.DriveApi.newDriveContents(m_GoogleApiClient).setResultCallback(exportFileCallbak);
    }
    private void ImportFromGDrive() {
        Drive.DriveApi.newDriveContents(m_GoogleApiClient).setResultCallback(importFileCallbak);
    }
    
    public String GetExportedDeviceList() {
        String sResult = new String();
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null) {
            for (int countGroup = 0; countGroup < ICData.GetFolderData().size(); countGroup++) {
                List<ICatchStructDVRCore> coreStruct = ICData.GetData(countGroup);
                for (int count = 0; coreStruct != null && count < coreStruct.size(); count++) {
                    sResult += coreStruct.get(count).m_sAlias + "||" + coreStruct.get(count).m_sHost + "||" + Integer.toString(coreStruct.get(count).m_nPort) + "||" + 
                            coreStruct.get(count).m_sCustName + "||" + coreStruct.get(count).m_sCustCell + "||" + coreStruct.get(count).m_sCustTel + "||" + 
                            coreStruct.get(count).m_sCustAddress + "||" + coreStruct.get(count).m_sCustEmail + "||" + coreStruct.get(count).m_sCustMemo + "||" + countGroup + "@@";
                }
            }
            // The separator is written even when there are no devices, so SetImportedDeviceList
            // can still find the folder list.
            sResult += "|@|@";
            for (int countGroup = 0; countGroup < ICData.GetFolderData().size(); countGroup++) {
                sResult += ICData.GetFolderData().get(countGroup).m_sName + "@@";
            }
            return sResult;
        } else {
            return sResult;
        }
    }
    
    /**
     * Replaces the device list with text in the layout made by GetExportedDeviceList.
     */
    public void SetImportedDeviceList(String sAllDevices) {
        ICatchStructData ICData = ICatchStructData.GetInstance();
        if (ICData != null) {
            // Collapsing drops the child views built for the old device list, so the folders
            // shown now are collapsed while they still exist.
            DoCollapseAllFolders();
            // All current devices are cleared before the text is parsed. An exception part-way,
            // such as a non-numeric port, leaves only what was already read; the caller then
            // reloads the list from the database and reports an import error.
            ICData.DeleteAllDatas();
            // Splitting on |@|@ gives the device part and, when present, the folder part. Text
            // without the separator has no folder section, and the current folders are then kept.
            String[] sEachType = sAllDevices.split("\\|@\\|@");
            boolean bNewVersion = false;
            if (sEachType.length > 1) {
                String[] sEachFolder = sEachType[1].split("@@");
                // With a folder section, the current folders are dropped and replaced by the names
                // read from the text.
                ICData.GetFolderData().clear();
                for (int count = 0; count < sEachFolder.length - 1; count++) {
                    ICatchStructFolderCore aFolderCore = new ICatchStructFolderCore();
                    aFolderCore.m_bOpened = false;
                    aFolderCore.m_sName = sEachFolder[count];
                    ICData.SetFolderData(ICData.GetFolderData().size(), aFolderCore);
                }
                bNewVersion = true;
            }
            
            boolean bExceedDeviceLimit = false;
            // Java's split drops trailing empty strings, so the final @@ of the device part adds
            // no empty record.
            String[] sEachDevice = (sEachType.length > 0)?sEachType[0].split("@@"):null;
            int nMax = (bNewVersion)?sEachDevice.length:(sEachDevice.length - 1);
            for (int count = 0; count < nMax; count++) {
                // A limit of -1 means no limit. With a limit of 16 and 20 records, records 0 to 15
                // are taken and the loop stops at 16 with the exceed flag set.
                if (count < ICData.m_nMaximalDevice || ICData.m_nMaximalDevice == -1) {
                    String[] sEachElement = sEachDevice[count].split("\\|\\|");
                    // Records with fewer than three fields (alias, host and port) are skipped.
                    if (sEachElement.length >= 3) {
                        ICatchStructDVRCore coreData = new ICatchStructDVRCore();
                        coreData.m_sAlias = sEachElement[0];
                        coreData.m_sHost = sEachElement[1];
                        coreData.m_nPort = Integer.parseInt(sEachElement[2]);
                        if (sEachElement.length > 3 && sEachElement[3] != null) {
                            coreData.m_sCustName = sEachElement[3];
                        }
                        if (sEachElement.length > 4 && sEachElement[4] != null) {
                            coreData.m_sCustCell = sEachElement[4];
                        }
                        if (sEachElement.length > 5 && sEachElement[5] != null) {
                            coreData.m_sCustTel = sEachElement[5];
                        }
                        if (sEachElement.length > 6 && sEachElement[6] != null) {
                            coreData.m_sCustAddress = sEachElement[6];
                        }
                        if (sEachElement.length > 7 && sEachElement[7] != null) {
                            coreData.m_sCustEmail = sEachElement[7];
                        }
                        if (sEachElement.length > 8 && sEachElement[8] != null) {
                            coreData.m_sCustMemo = sEachElement[8];
                        }
                        // A missing folder index, or one at or past the folder count, sends the
                        // device to folder 0.
                        int nGroupPos = (sEachElement.length > 9 && sEachElement[9] != null)?Integer.parseInt(sEachElement[9]):0; 
                        if (nGroupPos >= ICData.GetFolderData().size()) {
                            nGroupPos = 0;
                        }
                        // Accounts and passwords are not part of the text, so imported devices get
                        // the shared defaults.
                        coreData.m_sAcc = ICatchStructStaticData.m_sAcc;
                        coreData.m_sPass = ICatchStructStaticData.m_sPass;
                        ICData.SetData(nGroupPos, count, coreData);
                        // for additional data
                        ICatchStructDVRAdditional additional_struct = new ICatchStructDVRAdditional();
                        // As with new devices, channel -1 shows the unknown icon until the device
                        // reports its channel count.
                        additional_struct.m_nChannelNumber = -1;
                        ICData.SetAdditionalData(nGroupPos, count, additional_struct);
                        // for event data
                        ICatchStructDVREvent ev_struct = new ICatchStructDVREvent();
                        ICData.SetEventData(nGroupPos, count, ev_struct);
                    }
                } else {
                    bExceedDeviceLimit = true;
                    break;
                }
            }
            // The alert and the refresh below are posted with runOnUiThread, so they reach the
            // main thread from whichever thread runs this import.
            if (bExceedDeviceLimit) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = m_UIhandler.obtainMessage();
                        msg.what = EXCEED_GDRIVE_DEVICE;
                        m_UIhandler.sendMessage(msg);
                    }
                });
            }
            // After parsing, the header counts are recomputed, the list is redrawn and the update
            // toast is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FillUI();
                    Message msg = m_UIhandler.obtainMessage();
                    msg.what = UPDATE_LIST;
                    m_UIhandler.sendMessage(msg);
                    String sFloatString = getResources().getString(R.string.dvrupdatefloat);
                    Toast.makeText(MainActivity.this, sFloatString, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
