/*
 * Loads a DVR's record settings over HTTP, lets the user edit them four channels per page, and
 * writes them back. onCreate shows a wait dialog and starts ICatchThreadGetRecordData, which posts
 * a request for profile.xml, fills the camera resolution lists and the channel list, then starts
 * ICatchThreadGetSchemesData to read scheme 0 of schemes.xml into the channel entries. Each
 * background task reports only through m_UIhandler, which closes the dialog and, once schemes are
 * read, builds the page dropdown. Changing page copies the visible widgets into m_ChannelData
 * before redrawing, and the update button saves the page and starts ICatchThreadWriteRecordData,
 * which clamps the values to each camera's limits and sends scheme 0 back.
 */
package zenvorix.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the selection listener both for the page dropdown and for every per-slot resolution
 * spinner; onItemSelected tells them apart by view id.
 */
public class DvrSettingsRecordActivity extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Group and position of the DVR, read from the launching intent; each task finds its device
	 * with GetData(m_nGroupDVR).get(position).
	 */
	private int m_nGroupDVR = 0;
	private int m_nNowDVR = 0;

	/**
	 * One entry per Camera element of profile.xml, holding its Type, its HQ resolutions and its
	 * record limits; cleared and rebuilt by DoProfileParse.
	 */
	List<ICatchStructCameraData> m_CameraCore = new ArrayList<ICatchStructCameraData>();
	/**
	 * One entry per video Source of profile.xml, in document order, so index i is the channel
	 * shown as CH(i+1); DoSchemesParse fills the settings and the page widgets edit the entries in
	 * place.
	 */
	List<ICatchStructRecordChannelData> m_ChannelData = new ArrayList<ICatchStructRecordChannelData>();
	/**
	 * Number of Source entries counted during the profile parse; it bounds every page loop and the
	 * channels written back.
	 */
	int m_nCameraNum = 0;
	/**
	 * Slots per page. The layout ids end in 1 to 4 (checkrecord1 up to sprecordresolution4 and so
	 * on), so this must match the slot rows in the layout; FillUI also steps by a literal 4.
	 */
	int m_nPerPage = 4;
	/**
	 * Page index last shown, -1 until the first page selection so that the first callback saves
	 * nothing. A channel index is page * m_nPerPage + slot.
	 */
	int m_nLastSelectedIndex = -1;
	/**
	 * Name attribute of scheme 0 read from schemes.xml; sent back unchanged in the write request.
	 */
	String m_sSchemesName = new String();
    /**
     * Progress dialog shared by loading and writing; every handler branch except SUCCESS_GETDATA
     * cancels it.
     */
    AlertDialog m_waitDialog;
    /**
     * Codes carried in Message.what from the background tasks to m_UIhandler.
     */
    public static final int SUCCESS_GETDATA = 10;
    public static final int FAILED_GETDATA = 11;
    public static final int SUCCESS_GETSCHEMES = 12;
    public static final int FAILED_GETSCHEMES = 13;
    public static final int FAILED_LOGINERR = 14;
    public static final int SUCCESS_WRITEDATA = 15;
    public static final int FAILED_WRITEDATA = 16;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dvrsettingsrecord);
		
		//receive the data
        Bundle bn = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so the launcher must always
		// supply position and groupposition.
		m_nNowDVR = bn.getInt("position");
		m_nGroupDVR = bn.getInt("groupposition");
        
		String sTitle = this.getResources().getString(R.string.connecting);
        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
		ProgressBar progressUI = new ProgressBar(this);
		progressUI.setPadding(5, 5, 5, 5);
		loadingPopup.setView(progressUI);				
		loadingPopup.setTitle(sTitle);
		// Back can dismiss the dialog while a task still runs; a touch outside cannot.
		loadingPopup.setCancelable(true);	
		m_waitDialog = loadingPopup.create();
		m_waitDialog.setCanceledOnTouchOutside(false);
		m_waitDialog.show();  
		
		// The position is passed as a string because the task takes String parameters;
		// doInBackground parses it back.
		new ICatchThreadGetRecordData().execute(Integer.toString(m_nNowDVR));
	}
	
	// Spinner action
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int nPos, 
	  long id) {
		// Both the page dropdown and the eight resolution spinners arrive here, so the view id
		// decides which branch runs.
		Spinner spinner = (Spinner) parent;
		int id_dropdown = R.id.ch_dropdown;
		
		// Page dropdown: the slot widgets still show the previous page, so they are written into
		// m_ChannelData before being refilled, or the user's edits would be lost. Example: moving
		// from page 0 to page 1 saves channels 0 to 3, then shows channels 4 to 7 as CH5 to CH8.
		if (spinner.getId() == id_dropdown) {
			//Do the save work
			if(m_nLastSelectedIndex >= 0)
				SaveCurrentPageRecordSetting(m_nLastSelectedIndex);
			
			// Set before the redraw because the resolution callbacks that follow use it to compute
			// the channel index.
			m_nLastSelectedIndex = nPos;
			UpdateConti_EventUI(nPos);
		}
		else {
			//change resolution
			for(int count = 0; count < m_nPerPage; count++) {
		    	// Resolution spinner: the slot is found by resolving sprecordresolutionN and
		    	// speventrecordresolutionN for N = 1 to m_nPerPage and comparing each id with the
		    	// spinner's.
		    	int resContiID = getResources().getIdentifier("sprecordresolution" + (count+1) , "id", getPackageName());
		    	if(spinner.getId() == resContiID) {
		    		UpdateContiResolution(count, spinner);
		    		break;
		    	}
		    	
		    	int resEventID = getResources().getIdentifier("speventrecordresolution" + (count+1) , "id", getPackageName());
		    	if(spinner.getId() == resEventID) {
		    		UpdateEvResolution(count, spinner);
		    		break;
		    	}
		    }
		}
	  }	 
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	// Update the resolution in ChannelData
	private void UpdateContiResolution(int nPos, Spinner spinner) {
    	// Page offset plus slot gives the channel: page 2, slot 1 gives 2 * 4 + 1 = 9, shown as
    	// CH10.
    	int nRealIndex = m_nLastSelectedIndex * m_nPerPage + nPos;
    	ICatchStructRecordChannelData aRecordChannel = m_ChannelData.get(nRealIndex);
    	// The spinner's items were built in UpdateConti_EventUI from the resolution list of the
    	// same camera type, so this position indexes m_CameraDesc of the matching type.
    	int nSelected = spinner.getSelectedItemPosition();
    	    	
    	//Search the camera support resolution list
    	for(int count = 0; count < m_CameraCore.size(); count++) {
    		if(m_ChannelData.get(nRealIndex).m_sType.equals(m_CameraCore.get(count).m_sCameraType)) {
    			// Stores the real Width and Height of the chosen entry, not the DispWidth and
    			// DispHeight shown in the list.
    			aRecordChannel.m_nContiHeight = m_CameraCore.get(count).m_CameraDesc.get(nSelected).m_nHeight;
    			aRecordChannel.m_nContiWidth = m_CameraCore.get(count).m_CameraDesc.get(nSelected).m_nWidth;
    			break;
    		}
    	}
	}
	/**
	 * Same lookup as UpdateContiResolution, but writes the event-record size.
	 */
	private void UpdateEvResolution(int nPos, Spinner spinner) {
    	int nRealIndex = m_nLastSelectedIndex * m_nPerPage + nPos;
    	ICatchStructRecordChannelData aRecordChannel = m_ChannelData.get(nRealIndex);
    	int nSelected = spinner.getSelectedItemPosition();
    	    	
    	//Search the camera support resolution list
    	for(int count = 0; count < m_CameraCore.size(); count++) {
    		if(m_ChannelData.get(nRealIndex).m_sType.equals(m_CameraCore.get(count).m_sCameraType)) {
    			aRecordChannel.m_nEvHeight = m_CameraCore.get(count).m_CameraDesc.get(nSelected).m_nHeight;
    			aRecordChannel.m_nEvWidth = m_CameraCore.get(count).m_CameraDesc.get(nSelected).m_nWidth;
    		}
    	}
	}
	/**
	 * Copies the slot rows of page nLastIndex into m_ChannelData. The loop also stops at
	 * m_nCameraNum, so hidden slots on a short last page are never read: with 10 channels, page 2
	 * covers indexes 8 and 9 only.
	 */
	private void SaveCurrentPageRecordSetting(int nLastIndex) {
		int nRealIndex = nLastIndex * m_nPerPage;
		for (int count = 0; count < m_nPerPage && nRealIndex < m_nCameraNum; count++, nRealIndex++) {
			//Get ContiData
	    	int resContiRecordEnable = getResources().getIdentifier("checkrecord" + (count+1), "id", getPackageName());
	    	int resContiRecordFPS = getResources().getIdentifier("edrecordfps" + (count+1), "id", getPackageName());
	    	int resContiRecordQuality = getResources().getIdentifier("edrecordquality" + (count+1), "id", getPackageName());
	    	int resContiRecordAudio = getResources().getIdentifier("checkaudio" + (count+1), "id", getPackageName());
	    	
	    	//Get EventData
	    	int resEvRecordEnable = getResources().getIdentifier("checkeventrecord" + (count+1), "id", getPackageName());
	    	int resEvRecordFPS = getResources().getIdentifier("edeventrecordfps" + (count+1), "id", getPackageName());
	    	int resEvRecordQuality = getResources().getIdentifier("edeventrecordquality" + (count+1), "id", getPackageName());
	    	int resEvRecordPre = getResources().getIdentifier("edeventrecordprealarm" + (count+1), "id", getPackageName());
	    	int resEvRecordPost = getResources().getIdentifier("edeventrecordpostalarm" + (count+1), "id", getPackageName());
	    	int resEvRecordAudio = getResources().getIdentifier("checkeventaudio" + (count+1), "id", getPackageName());
		    
	        CheckBox check_ContiRecEnable = (CheckBox) findViewById(resContiRecordEnable);
	    	EditText ed_ContiRecordFPS = (EditText) findViewById(resContiRecordFPS);
	    	EditText ed_ContiRecordQuality = (EditText) findViewById(resContiRecordQuality);
	    	CheckBox check_ContiRecAudio = (CheckBox) findViewById(resContiRecordAudio);
	    	
	        CheckBox check_EvRecEnable = (CheckBox) findViewById(resEvRecordEnable);
	    	EditText ed_EvRecordFPS = (EditText) findViewById(resEvRecordFPS);
	    	EditText ed_EvRecordQuality = (EditText) findViewById(resEvRecordQuality);
	    	EditText ed_EvRecordPre = (EditText) findViewById(resEvRecordPre);
	    	EditText ed_EvRecordPost = (EditText) findViewById(resEvRecordPost);
	    	CheckBox check_EvRecAudio = (CheckBox) findViewById(resEvRecordAudio);
	    	
			ICatchStructRecordChannelData aRecordChannel = m_ChannelData.get(nRealIndex);
	    	
			// Enable and audio flags are kept as the strings "True" and "False", the form the
			// write request sends and the redraw tests.
			if(check_ContiRecEnable.isChecked()) {
				aRecordChannel.m_sContiEnable = "True";
			}
			else {
				aRecordChannel.m_sContiEnable = "False";
			}
			// An empty field counts as 0; text that is not a whole number makes Integer.parseInt
			// throw NumberFormatException. Range limits are applied later, when the write request
			// is built.
			aRecordChannel.m_nContiFPS = Integer.parseInt(ed_ContiRecordFPS.getText().toString().equals("") ? 
					"0" :ed_ContiRecordFPS.getText().toString());
			aRecordChannel.m_nContiQuality = Integer.parseInt(ed_ContiRecordQuality.getText().toString().equals("") ? 
					"0" :ed_ContiRecordQuality.getText().toString());
			if(check_ContiRecAudio.isChecked()) {
				aRecordChannel.m_sContiAudio = "True";
			}
			else {
				aRecordChannel.m_sContiAudio = "False";
			}
			
			if(check_EvRecEnable.isChecked()) {
				aRecordChannel.m_sEvEnable = "True";
			}
			else {
				aRecordChannel.m_sEvEnable = "False";
			}
			aRecordChannel.m_nEvFPS = Integer.parseInt(ed_EvRecordFPS.getText().toString().equals("") ? 
					"0" :ed_EvRecordFPS.getText().toString());
			aRecordChannel.m_nEvQuality = Integer.parseInt(ed_EvRecordQuality.getText().toString().equals("") ? 
					"0" :ed_EvRecordQuality.getText().toString());
			aRecordChannel.m_nEvPre = Integer.parseInt(ed_EvRecordPre.getText().toString().equals("") ? 
					"0" :ed_EvRecordPre.getText().toString());
			aRecordChannel.m_nEvPost = Integer.parseInt(ed_EvRecordPost.getText().toString().equals("") ? 
					"0" :ed_EvRecordPost.getText().toString());
			if(check_EvRecAudio.isChecked()) {
				aRecordChannel.m_sEvAudio = "True";
			}
			else {
				aRecordChannel.m_sEvAudio = "False";
			}
			
			// Stores the entry back in its slot; aRecordChannel is the same object taken from the
			// list above.
			m_ChannelData.set(nRealIndex, aRecordChannel);
		}
	}
	
	/**
	 * Redraws the slot rows for page nPos. Slots whose channel index reaches m_nCameraNum are made
	 * invisible, so a short last page shows only its own rows: with 10 channels, page 2 shows CH9
	 * and CH10 and hides slots 3 and 4.
	 */
	private void UpdateConti_EventUI(int nPos) {
		int nRealIndex = nPos * m_nPerPage; 
		for (int count = 0; count < m_nPerPage; count++, nRealIndex++) {
			int resCHNum = getResources().getIdentifier("ch_num" + (count+1), "id", getPackageName());
			
			//Get ContiData
	    	int resContiRecordEnable = getResources().getIdentifier("checkrecord" + (count+1), "id", getPackageName());
	    	int resContiRecordResolution = getResources().getIdentifier("sprecordresolution" + (count+1), "id", getPackageName());
	    	int resContiRecordFPS = getResources().getIdentifier("edrecordfps" + (count+1), "id", getPackageName());
	    	int resContiRecordQuality = getResources().getIdentifier("edrecordquality" + (count+1), "id", getPackageName());
	    	int resContiRecordAudio = getResources().getIdentifier("checkaudio" + (count+1), "id", getPackageName());
	    	
	    	//Get EventData
	    	int resEvRecordEnable = getResources().getIdentifier("checkeventrecord" + (count+1), "id", getPackageName());
	    	int resEvRecordResolution = getResources().getIdentifier("speventrecordresolution" + (count+1), "id", getPackageName());
	    	int resEvRecordFPS = getResources().getIdentifier("edeventrecordfps" + (count+1), "id", getPackageName());
	    	int resEvRecordQuality = getResources().getIdentifier("edeventrecordquality" + (count+1), "id", getPackageName());
	    	int resEvRecordPre = getResources().getIdentifier("edeventrecordprealarm" + (count+1), "id", getPackageName());
	    	int resEvRecordPost = getResources().getIdentifier("edeventrecordpostalarm" + (count+1), "id", getPackageName());
	    	int resEvRecordAudio = getResources().getIdentifier("checkeventaudio" + (count+1), "id", getPackageName());
	    		    
    		final TextView tv_CHNum = (TextView) findViewById(resCHNum);
    		
	        CheckBox check_ContiRecEnable = (CheckBox) findViewById(resContiRecordEnable);
	        final Spinner sp_ContiRecordRes = (Spinner) findViewById(resContiRecordResolution);
	    	EditText ed_ContiRecordFPS = (EditText) findViewById(resContiRecordFPS);
	    	EditText ed_ContiRecordQuality = (EditText) findViewById(resContiRecordQuality);
	    	CheckBox check_ContiRecAudio = (CheckBox) findViewById(resContiRecordAudio);
	    	
	        CheckBox check_EvRecEnable = (CheckBox) findViewById(resEvRecordEnable);
	        final Spinner sp_EvRecordRes = (Spinner) findViewById(resEvRecordResolution);
	    	EditText ed_EvRecordFPS = (EditText) findViewById(resEvRecordFPS);
	    	EditText ed_EvRecordQuality = (EditText) findViewById(resEvRecordQuality);
	    	EditText ed_EvRecordPre = (EditText) findViewById(resEvRecordPre);
	    	EditText ed_EvRecordPost = (EditText) findViewById(resEvRecordPost);
	    	CheckBox check_EvRecAudio = (CheckBox) findViewById(resEvRecordAudio);

	    	if(nRealIndex < m_nCameraNum) {
	    		//Show UI
				tv_CHNum.setVisibility(View.VISIBLE);
		        check_ContiRecEnable.setVisibility(View.VISIBLE);
		        sp_ContiRecordRes.setVisibility(View.VISIBLE);
		    	ed_ContiRecordFPS.setVisibility(View.VISIBLE);
		    	ed_ContiRecordQuality.setVisibility(View.VISIBLE);
		    	check_ContiRecAudio.setVisibility(View.VISIBLE);
		        check_EvRecEnable.setVisibility(View.VISIBLE);
		        sp_EvRecordRes.setVisibility(View.VISIBLE);
		    	ed_EvRecordFPS.setVisibility(View.VISIBLE);
		    	ed_EvRecordQuality.setVisibility(View.VISIBLE);
		    	ed_EvRecordPre.setVisibility(View.VISIBLE);
		    	ed_EvRecordPost.setVisibility(View.VISIBLE);
		    	check_EvRecAudio.setVisibility(View.VISIBLE);
		    	
				//Get Data
		        tv_CHNum.setText("CH" + (nRealIndex+1));
		        
		        // Only the exact string "True" checks a box; any other value, including lowercase
		        // "true", leaves it unchecked.
		        if(m_ChannelData.get(nRealIndex).m_sContiEnable.equals("True")) {
		        	check_ContiRecEnable.setChecked(true);
		        }
		        else {
		        	check_ContiRecEnable.setChecked(false);
		        }
		        			        		        
		        ed_ContiRecordFPS.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nContiFPS));
		        ed_ContiRecordQuality.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nContiQuality));
		        
		        if(m_ChannelData.get(nRealIndex).m_sContiAudio.equals("True")) {
		        	check_ContiRecAudio.setChecked(true);
		        }
		        else {
		        	check_ContiRecAudio.setChecked(false);
		        }
		        
		        if(m_ChannelData.get(nRealIndex).m_sEvEnable.equals("True")) {
		        	check_EvRecEnable.setChecked(true);
		        }
		        else {
		        	check_EvRecEnable.setChecked(false);
		        }
		        
		        ed_EvRecordFPS.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nEvFPS));
		        ed_EvRecordQuality.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nEvQuality));
		        ed_EvRecordPre.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nEvPre));
		        ed_EvRecordPost.setText(Integer.toString(m_ChannelData.get(nRealIndex).m_nEvPost));
		        
		        if(m_ChannelData.get(nRealIndex).m_sEvAudio.equals("True")) {
		        	check_EvRecAudio.setChecked(true);
		        }
		        else {
		        	check_EvRecAudio.setChecked(false);
		        }
		        
		        // Both resolution spinners report to onItemSelected, which maps them back to this
		        // slot by id.
		        sp_ContiRecordRes.setOnItemSelectedListener(this);
		        sp_EvRecordRes.setOnItemSelectedListener(this);
		        
				// Resolution
				List<String> dropdownList = new ArrayList<String>();
				// Stays 0, the first entry, when no listed resolution matches the channel's stored
				// size.
				int nContiSelected = 0, nEvSelected = 0;
				
				// Builds the list from the resolutions of the camera type whose m_sCameraType
				// equals the channel's m_sType. Items show DispWidth x DispHeight, while the match
				// against the stored size uses Width and Height; a later match overwrites an
				// earlier one. If no type matches, the list is empty.
				for(int count2 = 0; count2 < m_CameraCore.size(); count2++) {
					if(m_ChannelData.get(nRealIndex).m_sType.equals(m_CameraCore.get(count2).m_sCameraType)) {
						for(int countRes = 0; countRes < m_CameraCore.get(count2).m_CameraDesc.size(); countRes++) {
							dropdownList.add(m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nDispWidth + 
									"x" + m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nDispHeight);
							
							if(m_ChannelData.get(nRealIndex).m_nContiWidth.intValue() == m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nWidth.intValue() &&
								   m_ChannelData.get(nRealIndex).m_nContiHeight.intValue() == m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nHeight.intValue()) {
									nContiSelected = countRes;
							}
								
							if(m_ChannelData.get(nRealIndex).m_nEvWidth.intValue() == m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nWidth.intValue() &&
								   m_ChannelData.get(nRealIndex).m_nEvHeight.intValue() == m_CameraCore.get(count2).m_CameraDesc.get(countRes).m_nHeight.intValue()) {
									nEvSelected = countRes;	
							}	
							
						}
					}
				}
				
				// One adapter serves both spinners because continuous and event recording choose
				// from the same list.
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (
						this, android.R.layout.simple_spinner_item, dropdownList);
			  
				dataAdapter.setDropDownViewResource(android.R.layout.
						simple_spinner_dropdown_item);
			  
			   //attaching data adapter to spinner
				sp_ContiRecordRes.setAdapter(dataAdapter);
				sp_EvRecordRes.setAdapter(dataAdapter);
	    		// The list positions chosen here are the ones UpdateContiResolution and
	    		// UpdateEvResolution later map back to Width and Height.
	    		sp_ContiRecordRes.setSelection(nContiSelected);
	    		sp_EvRecordRes.setSelection(nEvSelected);
	    	}
	    	else {
	    		//Hide UI
				tv_CHNum.setVisibility(View.INVISIBLE);
		        check_ContiRecEnable.setVisibility(View.INVISIBLE);
		        sp_ContiRecordRes.setVisibility(View.INVISIBLE);
		    	ed_ContiRecordFPS.setVisibility(View.INVISIBLE);
		    	ed_ContiRecordQuality.setVisibility(View.INVISIBLE);
		    	check_ContiRecAudio.setVisibility(View.INVISIBLE);
		        check_EvRecEnable.setVisibility(View.INVISIBLE);
		        sp_EvRecordRes.setVisibility(View.INVISIBLE);
		    	ed_EvRecordFPS.setVisibility(View.INVISIBLE);
		    	ed_EvRecordQuality.setVisibility(View.INVISIBLE);
		    	ed_EvRecordPre.setVisibility(View.INVISIBLE);
		    	ed_EvRecordPost.setVisibility(View.INVISIBLE);
		    	check_EvRecAudio.setVisibility(View.INVISIBLE);	    		
	    	}			
		}
	}
	
	/**
	 * Called once schemes have been read; entry i of the dropdown is page i, which onItemSelected
	 * passes to UpdateConti_EventUI.
	 */
	private void FillUI() {
		Spinner sCHDropdown = (Spinner) findViewById(R.id.ch_dropdown);
	      
		// Set before the adapter so the dropdown's selections reach onItemSelected, where pages
		// are saved and drawn.
		sCHDropdown.setOnItemSelectedListener(this);
	
		// CH dropdown list
		int count;
		List<String> dropdownList = new ArrayList<String>();
		// Adds every full page except the last. With 10 channels the loop adds CH1-CH4 (0 < 6) and
		// CH5-CH8 (4 < 6) and stops at 8; with 8 channels it adds only CH1-CH4 (0 < 4); with no
		// channels it adds nothing.
		for(count=0; count<m_nCameraNum-m_nPerPage; count+=4) {
			dropdownList.add("CH" + (count+1) + "-CH" + (count+4));
		}
		// The last page takes the remaining one to four channels: 10 channels give CH9-CH10, 9
		// give just CH9, 8 give CH5-CH8, and 0 leave the list empty.
		if( m_nCameraNum-count>0 ) {
			dropdownList.add("CH" + (count+1) + (m_nCameraNum-count>1? "-CH"+m_nCameraNum: ""));
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (
			this, android.R.layout.simple_spinner_item, dropdownList);
	  
		dataAdapter.setDropDownViewResource(android.R.layout.
			simple_spinner_dropdown_item);
	  
	   //attaching data adapter to spinner
		sCHDropdown.setAdapter(dataAdapter);
	}
			
	/**
	 * Button handler for cancel; closes the screen without writing anything.
	 */
	public void onDeviceCancel(View view) {
		ClosePage();
	 }
	
	private void ClosePage() {
		this.finish();
	}
	
	/**
	 * Button handler for update: shows the wait dialog, saves the visible page, then starts the
	 * write task.
	 */
	public void onSettingsUpdateRecord(View view) {
        String sTitle = this.getResources().getString(R.string.connecting);
        AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
		ProgressBar progressUI = new ProgressBar(this);
		progressUI.setPadding(5, 5, 5, 5);
		loadingPopup.setView(progressUI);				
		loadingPopup.setTitle(sTitle);
		loadingPopup.setCancelable(true);	
		m_waitDialog = loadingPopup.create();
		m_waitDialog.setCanceledOnTouchOutside(false);
		m_waitDialog.show();  
		
		//Save current page
		if(m_nLastSelectedIndex >= 0)
			SaveCurrentPageRecordSetting(m_nLastSelectedIndex);		
		// The save must come before the task starts, because GetAllChannelData reads m_ChannelData
		// on the background thread; edits on the visible page would otherwise not be sent.
		new ICatchThreadWriteRecordData().execute(Integer.toString(m_nNowDVR));	
	}

	/**
	 * Shows a message that can only be closed with its one button; used for every task result that
	 * reaches the user.
	 */
	private void AlertWithOneButton(String sMessage, String sYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sMessage)
		       .setCancelable(false)
		       .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
    /**
     * Created as a field initializer, so it binds to the looper of the thread building the
     * activity, the main thread; the tasks post here so dialog and widget work runs on that
     * thread.
     */
    private Handler m_UIhandler = new Handler () {
        public void handleMessage(Message msg) {
        	Log.d("New Thread", "Proccess Complete.");
        	// A screen that was left shows no answer: its window is gone.
        	if (isFinishing() || isDestroyed())
        		return;
            // No action: the profile task has already started the schemes task, and the dialog
            // stays up until that task reports.
            if (msg.what == SUCCESS_GETDATA) {
            }
            else if (msg.what == FAILED_GETDATA) {
            	m_waitDialog.cancel();
            	
            	String sMess = getResources().getString(R.string.networkerr);
    	        String sYes = getResources().getString(R.string.ok);
    			AlertWithOneButton(sMess, sYes);
            }
            else if (msg.what == SUCCESS_GETSCHEMES) {
            	m_waitDialog.cancel();
    			// Normally reached after the schemes parse, so the lists both parses fill are in
    			// place when the dropdown is built.
    			FillUI();
            }
            else if (msg.what == FAILED_GETSCHEMES) {
            	m_waitDialog.cancel();
            	
            	String sMess = getResources().getString(R.string.networkerr);
    	        String sYes = getResources().getString(R.string.ok);
    			AlertWithOneButton(sMess, sYes);
            }
            else if (msg.what == SUCCESS_WRITEDATA) {
            	m_waitDialog.cancel();
            	String sMess = getResources().getString(R.string.successupdaterecordsettings);
    	        String sYes = getResources().getString(R.string.ok);
    			AlertWithOneButton(sMess, sYes);
    			
    			// Redraws the current page so the values clamped by GetAllChannelData appear in
    			// the fields.
    			UpdateConti_EventUI(m_nLastSelectedIndex);
            }
            else if (msg.what == FAILED_WRITEDATA) {
            	m_waitDialog.cancel();
            	
            	String sMess = getResources().getString(R.string.failedupdaterecordsettings);
    	        String sYes = getResources().getString(R.string.ok);
    			AlertWithOneButton(sMess, sYes);
            }
            else if (msg.what == FAILED_LOGINERR) {
            	m_waitDialog.cancel();
            	
            	// Sent by any of the three tasks when the DVR answers HTTP 401.
            	String sMess = getResources().getString(R.string.loginerr);
    	        String sYes = getResources().getString(R.string.ok);
    			AlertWithOneButton(sMess, sYes);
            }
       }
    };

    /**
     * Posts a GetConfiguration request for profile.xml to the DVR's /dvr/cmd endpoint, parses the
     * reply and, on success, chains to ICatchThreadGetSchemesData.
     */
    class ICatchThreadGetRecordData extends AsyncTask<String, Void, Boolean> {
        /**
         * Milliseconds, used for both the connect timeout and the read timeout.
         */
        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";
 
        /**
         * Reads the reply line by line into one string, stopping at end of stream or at a line
         * exactly "--myboundary"; each kept line gets a trailing newline. An IOException is logged
         * and rethrown to doInBackground's catch.
         */
        private String GetResponseInString(InputStream content) throws Exception {   
    	   	  BufferedReader in = new BufferedReader(new InputStreamReader(content));
    		  StringBuilder sbEverything = new StringBuilder();
    		  String line = in.readLine();
    		  while (line != null) {
    			  try {
    			  	line = in.readLine();
    		  		if (line == null || line.equals("--myboundary"))
    		  			break;
    		  		sbEverything.append(line + "\n");
    		  		if (line == null || line.equals("--myboundary"))
    		  			break;
    			  }
    			  catch (IOException e) {
    				  e.printStackTrace();
    				  throw e;
    			  }
    		  }
    		  content.close();
    		  in.close();
    		  return sbEverything.toString();
        }
       
        @Override
        protected Boolean doInBackground(String... sIndex) {
	        // When the shared store is absent, no request is made and no message is posted, so the
	        // wait dialog stays open.
	        if(ICatchStructData.GetInstance() != null) {
	        	int nIndex = Integer.parseInt(sIndex[0]);
	        	// Looks up the host, port and credentials of the device at this group and
	        	// position.
	        	ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);

                try {
                    // The command is a small XML document naming the file to fetch; the reply
                    // carries the file inside a CDATA section, which DoProfileParse cuts out.
                    String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><DVR Platform='Hi3520'> " +
                    		"<GetConfiguration File='profile.xml' /> " +
                    		"</DVR>";
                    //Create URL object.  
                    URL url = new URL("http://" + ICData.m_sHost +
    						":" + ICData.m_nPort + m_sURLCommand);
                                  
			        // HTTP Basic authentication: "account:password" encoded in Base64 goes into
			        // the Authorization header.
			        String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			        byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			        String encoding = new String(encodedBytes);
			        	
       	        	//Open connection and add authentication    
       	    	 	//Establish connection    	
        	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
       	        	connection.setInstanceFollowRedirects(true);
   	    			// This static call changes the default for connections created later in the
   	    			// process; for this connection the later setInstanceFollowRedirects(false) is
   	    			// the setting that holds.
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
   	    			connection.setRequestProperty("Content-Disposition",  "form-data; name='datafile'; filename='command.xml'");
   	    			connection.setRequestProperty("Content-Type", "text/xml");
    	    		connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
   	    			// With setDoOutput(true), getOutputStream opens the connection itself, so the
   	    			// body is sent before getResponseCode reads the status.
   	    			DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
   	    			wr.writeBytes(urlParameters);
   	    			wr.flush();
   	    			wr.close();
        	    	
    	    		connection.connect();
	                int result = connection.getResponseCode();
	                 
	                if (HttpURLConnection.HTTP_OK == result) {
						// Response message
						String sAllMessage = GetResponseInString(connection.getInputStream());
						
						//Parse the profile
						DoProfileParse(m_nNowDVR, sAllMessage);	
						// Started only after DoProfileParse returns normally, since the schemes
						// parse indexes m_ChannelData by channel ID; a parse failure throws to the
						// catch below and posts FAILED_GETDATA instead.
						new ICatchThreadGetSchemesData().execute(Integer.toString(m_nNowDVR));				
					    Log.i("profile.xml", sAllMessage);		
					    
					    Message msg = new Message();
			            msg.what = SUCCESS_GETDATA;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
	                else if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
					    Message msg = new Message();
			            msg.what = FAILED_LOGINERR;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }  
	                else {
					    Message msg = new Message();
			            msg.what = FAILED_GETDATA;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
            	}
            	catch(EOFException e) {
            		// An EOFException while talking to the DVR is reported as SUCCESS_GETDATA, on
            		// which the handler takes no action.
            		Message msg = new Message();
		            msg.what = SUCCESS_GETDATA;
		            m_UIhandler.sendMessage(msg);            		
            	}
            	catch (Exception e) {
            		// Any other failure, including a RuntimeException from DoProfileParse or a
            		// malformed URL, is reported as FAILED_GETDATA.
            		Message msg = new Message();
		            msg.what = FAILED_GETDATA;
		            m_UIhandler.sendMessage(msg);
            		
 					Log.e("Connection", "socket error2");      
 					e.printStackTrace();
				}
		    }

            return null;
        }

        //
        // Function: DoProfileParse()
        // Purpose:  Fill the camera resolutions, record limits and channel list from profile.xml
        //
        private void DoProfileParse(int nIndex, String sDVRProfile) {
            ICatchStructData ICDataAll = ICatchStructData.GetInstance();
            try {
                if (ICDataAll != null) {
                	// The lists are cleared first so a repeated parse does not append to old
                	// entries.
                	m_CameraCore.clear();
                	m_ChannelData.clear();
                	m_nCameraNum = 0;
                	    
                	XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
	                xmlparser.setNamespaceAware(true);
	                XmlPullParser xpp = xmlparser.newPullParser();
                    //Remove header
	                String s = sDVRProfile.substring(sDVRProfile.indexOf("CDATA[")+6);

                    xpp.setInput( new StringReader( s ) );                                           
 	                int eventType = xpp.getEventType();

 	                // sNowStatus records the context: the Type of the latest Encoding element, or
 	                // "Video" once a Video element opens; Resolution and Source elements count
 	                // only in the matching context.
 	                String sToken ="";
 	                String sNowStatus = "";
 	                
 	                // ic_camData and ic_camCore collect one Camera element; its end tag commits
 	                // them to m_CameraCore and starts fresh ones.
 	                ICatchStructCameraData ic_camData = new ICatchStructCameraData();
 	               	List<ICatchStructCameraCore> ic_camCore = new ArrayList<ICatchStructCameraCore>();
 	                while( eventType != XmlPullParser.END_DOCUMENT ){                	
	                	if(eventType == XmlPullParser.START_DOCUMENT){
	                		Log.i("Start document ","start");
	                	}
	                	else if(eventType == XmlPullParser.END_DOCUMENT){
	                		Log.i("End document ","end");
	                	}
	                	else if(eventType == XmlPullParser.START_TAG){
	                		Log.i("Start tag ", xpp.getName());
	                		sToken = xpp.getName();
	                		if(sToken.compareTo("Camera")==0){
	                			// getAttributeValue(null, ...) matches attributes that have no
	                			// namespace, which is how plain attributes are reported with
	                			// namespace awareness on.
	                			ic_camData.m_sCameraType = xpp.getAttributeValue(null,"Type");
	                		}
	                		else if(sToken.compareTo("Encoding")==0){
	                			sNowStatus = xpp.getAttributeValue(null,"Type");
	                		}
	                		else if(sNowStatus.equals("HQ") && sToken.compareTo("Resolution")==0){
	                			//Output the resolution
	                			ICatchStructCameraCore aCamCore = new ICatchStructCameraCore();
	                			// Only resolutions under an HQ Encoding are kept. A missing
	                			// attribute gives null and Integer.parseInt throws, ending the
	                			// whole parse.
	                			aCamCore.m_nDispWidth = Integer.parseInt(xpp.getAttributeValue(null,"DispWidth"));
	                			aCamCore.m_nDispHeight = Integer.parseInt(xpp.getAttributeValue(null,"DispHeight"));
	                			aCamCore.m_nWidth = Integer.parseInt(xpp.getAttributeValue(null,"Width"));
	                			aCamCore.m_nHeight = Integer.parseInt(xpp.getAttributeValue(null,"Height"));
	                			aCamCore.m_nWeight = Integer.parseInt(xpp.getAttributeValue(null,"Weight"));
	                			aCamCore.m_nFrameRate = Integer.parseInt(xpp.getAttributeValue(null,"FrameRate"));	                			
	                			ic_camCore.add(aCamCore);
	                		}
	                		else if(sToken.compareTo("Function")==0){
	                			// Only the Record function carries the limits later enforced by
	                			// GetAllChannelData; other Function elements are skipped. There is
	                			// no limit read for post-alarm.
	                			if(xpp.getAttributeValue(null,"Name").equals("Record")) {
	                				ic_camData.m_nMaxFPS = Integer.parseInt(xpp.getAttributeValue(null,"MaxFrameRate"));
	                				ic_camData.m_nMinQuality = Integer.parseInt(xpp.getAttributeValue(null,"MinQuality"));
	                				ic_camData.m_nMaxQuality = Integer.parseInt(xpp.getAttributeValue(null,"MaxQuality"));
	                				ic_camData.m_nMinPreAlarm = Integer.parseInt(xpp.getAttributeValue(null,"MinPreAlarm"));
	                				ic_camData.m_nMaxPreAlarm = Integer.parseInt(xpp.getAttributeValue(null,"MaxPreAlarm"));
	                			}
	                		}
	                		else if(sToken.compareTo("Video")==0){
	                			// Stays "Video" until another Encoding element changes it, so
	                			// every Source that follows becomes a channel.
	                			sNowStatus = "Video";
	                		}
	                		else if(sNowStatus.equals("Video") && sToken.compareTo("Source")==0){
	                			ICatchStructRecordChannelData aChannelData = new ICatchStructRecordChannelData();
	                			// The Camera attribute names the camera type; it is matched
	                			// against m_sCameraType to find the channel's resolutions and
	                			// limits.
	                			aChannelData.m_sType = xpp.getAttributeValue(null,"Camera");
	                			
	                			m_ChannelData.add(aChannelData);
	                			
	                			m_nCameraNum++;
	                		}
	                	}
	                	else if(eventType == XmlPullParser.END_TAG){
	                		Log.i("End tag ", xpp.getName());
	                		if(xpp.getName().equals("Camera")) {
	                			// The list object itself is handed over, so a new one is made
	                			// below instead of clearing this one.
	                			ic_camData.m_CameraDesc = ic_camCore;
	                			m_CameraCore.add(ic_camData);
	                			
	                			ic_camCore = new ArrayList<ICatchStructCameraCore>();
	                			ic_camData = new ICatchStructCameraData();
	                		}
	                		else if(xpp.getName().equals("DVR")) {
	                			// Stops at the first closing DVR tag, ignoring anything after it.
	                			break;
	                		}
	                	}
	                	else if(eventType == XmlPullParser.TEXT){
	                		Log.i("Content ",xpp.getText());
	                	}
                	
	                	eventType = xpp.next();
                	}
                }   
            }

            catch (Exception e) {
				e.printStackTrace();
				// Fails the task: no schemes are read onto partial lists.
				throw new RuntimeException(e);
            }
        }       
    }
    
    /**
     * Fetches schemes.xml with the same request shape as the profile task, fills the channel
     * entries from scheme 0, then posts SUCCESS_GETSCHEMES so the page dropdown is built.
     */
    class ICatchThreadGetSchemesData extends AsyncTask<String, Void, Boolean> {
        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";
 
        /**
         * Same line reader as the profile task: stops at end of stream or at a "--myboundary"
         * line.
         */
        private String GetResponseInString(InputStream content) throws Exception {   
    	   	  BufferedReader in = new BufferedReader(new InputStreamReader(content));
    		  StringBuilder sbEverything = new StringBuilder();
    		  String line = in.readLine();
    		  while (line != null) {
    			  try {
    			  	line = in.readLine();
    		  		if (line == null || line.equals("--myboundary"))
    		  			break;
    		  		sbEverything.append(line + "\n");
    		  		if (line == null || line.equals("--myboundary"))
    		  			break;
    			  }
    			  catch (IOException e) {
    				  e.printStackTrace();
    				  throw e;
    			  }
    		  }
    		  content.close();
    		  in.close();
    		  return sbEverything.toString();
        }
       
        @Override
        protected Boolean doInBackground(String... sIndex) {
	        if(ICatchStructData.GetInstance() != null) {
	        	int nIndex = Integer.parseInt(sIndex[0]);
	        	ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);

                try {
                    // Same GetConfiguration command, naming schemes.xml.
                    String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><DVR Platform='Hi3520'> " +
                    		"<GetConfiguration File='schemes.xml' /> " +
                    		"</DVR>";
                    //Create URL object.  
                    URL url = new URL("http://" + ICData.m_sHost +
    						":" + ICData.m_nPort + m_sURLCommand);
                                  
			        String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			        byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			        String encoding = new String(encodedBytes);
			        	
       	        	//Open connection and add authentication    
       	    	 	//Establish connection    	
        	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
   	    			connection.setRequestProperty("Content-Disposition",  "form-data; name='datafile'; filename='command.xml'");
   	    			connection.setRequestProperty("Content-Type", "text/xml");
    	    		connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
   	    			DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
   	    			wr.writeBytes(urlParameters);
   	    			wr.flush();
   	    			wr.close();
        	    	
    	    		connection.connect();
	                int result = connection.getResponseCode();
	                 
	                if (HttpURLConnection.HTTP_OK == result) {
						// Response message
						String sAllMessage = GetResponseInString(connection.getInputStream());
						
						//Parse the schemes
						DoSchemesParse(m_nNowDVR, sAllMessage);	
					    Log.i("schemes.xml", sAllMessage);	
					    
					    // Posted even when DoSchemesParse met bad data, since that method only
					    // logs its exceptions; the dropdown then shows whatever was filled before
					    // the failure.
					    Message msg = new Message();
			            msg.what = SUCCESS_GETSCHEMES;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
	                else if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
					    Message msg = new Message();
			            msg.what = FAILED_LOGINERR;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }    
	                else {
					    Message msg = new Message();
			            msg.what = FAILED_GETSCHEMES;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
              
            	}
            	catch(EOFException e) {
            		// An EOFException is treated as success here too, so FillUI runs on the
            		// channel list the profile parse produced.
            		Message msg = new Message();
		            msg.what = SUCCESS_GETSCHEMES;
		            m_UIhandler.sendMessage(msg);     
            	}
            	catch (Exception e) {
            		Message msg = new Message();
		            msg.what = FAILED_GETSCHEMES;
		            m_UIhandler.sendMessage(msg);
            		
 					Log.e("Connection", "socket error2");      
 					e.printStackTrace();
				}
            }
            
            return null;
        }

        //
        // Function: DoSchemesParse()
        // Purpose:  Fill the channel record settings from scheme 0 of schemes.xml
        //
        private void DoSchemesParse(int nIndex, String sDVRSchemes) {
            // Only elements inside the Scheme with ID 0 change data. A Channel's ID is used
            // directly as the index into m_ChannelData, so IDs must run from 0 and stay below
            // m_nCameraNum; an out-of-range ID, or a Conti or Event before any Channel, throws,
            // and the catch below only logs it, leaving later channels unfilled.
            ICatchStructData ICDataAll = ICatchStructData.GetInstance();
            try {
                if (ICDataAll != null) {
                	XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
	                xmlparser.setNamespaceAware(true);
	                XmlPullParser xpp = xmlparser.newPullParser();
                    //Remove header
	                String s = sDVRSchemes.substring(sDVRSchemes.indexOf("CDATA[")+6);

                    xpp.setInput( new StringReader( s ) );                                           
 	                int eventType = xpp.getEventType();
 	                
 	                String sToken ="";
 	                // -1 until a Scheme opens, so Channel, Conti and Event elements outside any
 	                // scheme are ignored.
 	                int nSchemeID = -1, nDevNum = 0;
 	                ICatchStructRecordChannelData ic_recChanData = null;
 	               
 	                while( eventType != XmlPullParser.END_DOCUMENT ){  
	                	if(eventType == XmlPullParser.START_DOCUMENT){
	                		Log.i("Start document ","start");
	                	}
	                	else if(eventType == XmlPullParser.END_DOCUMENT){
	                		Log.i("End document ","end");
	                	}
	                	else if(eventType == XmlPullParser.START_TAG){
	                		Log.i("Start tag ", xpp.getName());
	                		sToken = xpp.getName();
	                		if(sToken.compareTo("Scheme")==0){
	                			nSchemeID = Integer.parseInt(xpp.getAttributeValue(null,"ID"));
	                			
	                			// Only scheme 0's name is kept, because only scheme 0 is written
	                			// back.
	                			if(nSchemeID == 0) {
	                				m_sSchemesName = xpp.getAttributeValue(null,"Name");
	                			}
	                		}
	                		else if(nSchemeID == 0 && sToken.compareTo("Channel")==0){
	                			// Example: Channel ID='3' fills m_ChannelData.get(3), shown as
	                			// CH4.
	                			nDevNum = Integer.parseInt(xpp.getAttributeValue(null,"ID"));
	                			ic_recChanData = m_ChannelData.get(nDevNum);
	                		}
	                		else if(nSchemeID == 0 && sToken.compareTo("Conti")==0){
	                			// Enable and Audio are stored as the raw attribute text; the UI
	                			// checks a box only for "True".
	                			ic_recChanData.m_sContiEnable = xpp.getAttributeValue(null,"Enable");
	                			// Width and Height are real sizes, later matched against a
	                			// camera's Width and Height to choose the spinner item.
	                			ic_recChanData.m_nContiWidth= Integer.parseInt(xpp.getAttributeValue(null,"Width"));
	                			ic_recChanData.m_nContiHeight = Integer.parseInt(xpp.getAttributeValue(null,"Height"));
	                			ic_recChanData.m_nContiQuality = Integer.parseInt(xpp.getAttributeValue(null,"Quality"));
	                			ic_recChanData.m_nContiFPS = Integer.parseInt(xpp.getAttributeValue(null,"FPS"));
	                			ic_recChanData.m_sContiAudio = xpp.getAttributeValue(null,"Audio");
	                		}
	                		else if(nSchemeID == 0 && sToken.compareTo("Event")==0){
	                			ic_recChanData.m_sEvEnable = xpp.getAttributeValue(null,"Enable");
	                			ic_recChanData.m_nEvWidth = Integer.parseInt(xpp.getAttributeValue(null,"Width"));
	                			ic_recChanData.m_nEvHeight = Integer.parseInt(xpp.getAttributeValue(null,"Height"));
	                			ic_recChanData.m_nEvQuality = Integer.parseInt(xpp.getAttributeValue(null,"Quality"));
	                			ic_recChanData.m_nEvFPS = Integer.parseInt(xpp.getAttributeValue(null,"FPS"));
	                			ic_recChanData.m_sEvAudio = xpp.getAttributeValue(null,"Audio");
	                			// Only the Event element carries the pre-alarm and post-alarm
	                			// times.
	                			ic_recChanData.m_nEvPre = Integer.parseInt(xpp.getAttributeValue(null,"PreAlarm"));
	                			ic_recChanData.m_nEvPost = Integer.parseInt(xpp.getAttributeValue(null,"PostAlarm"));
	                			
	                			m_ChannelData.set(nDevNum, ic_recChanData);
	                		}
	                	}
	                	else if(eventType == XmlPullParser.END_TAG){
	                		Log.i("End tag ", xpp.getName());
	                		if(xpp.getName().equals("DVR")) {
	                			break;
	                		}
	                	}
	                	else if(eventType == XmlPullParser.TEXT){
	                		Log.i("Content ",xpp.getText());
	                	}
                	
	                	eventType = xpp.next();
                	}
                }   
            }

            catch (Exception e) {
				e.printStackTrace();
            }
        }

    }
    
    /**
     * Builds the whole of scheme 0 from m_ChannelData and sends it as a SetConfiguration of
     * schemes.xml; the reply's status code decides which message is posted.
     */
    class ICatchThreadWriteRecordData extends AsyncTask<String, Void, Boolean> {
        public final int m_nTimeout = 10000;
        public final String m_sURLCommand = "/dvr/cmd";
 
        /**
         * Returns one Channel element per channel, IDs 0 to m_nCameraNum - 1, after clamping each
         * entry in place. An empty m_CameraCore makes get(0) throw, which doInBackground reports
         * as FAILED_WRITEDATA.
         */
        private String GetAllChannelData() {
        	String sResult = new String();
        	
        	for(int count = 0; count < m_nCameraNum; count++) {
        		ICatchStructRecordChannelData aChannelData = m_ChannelData.get(count);
        		// The limits are those of the camera type this channel records from.
        		ICatchStructCameraData aCameraData = m_CameraCore.get(0);
        		for(int countCam = 0; countCam < m_CameraCore.size(); countCam++) {
        			if(aChannelData.m_sType.equals(m_CameraCore.get(countCam).m_sCameraType))
        				aCameraData = m_CameraCore.get(countCam);
        		}
        		
        		//Fill the right data
        		aChannelData.m_nContiQuality = aChannelData.m_nContiQuality < aCameraData.m_nMaxQuality ? aChannelData.m_nContiQuality : aCameraData.m_nMaxQuality;
        		// Quality is clamped to the range MinQuality to MaxQuality in two steps, capping
        		// first and raising second. With limits 1 to 10: 15 becomes 10; 0 passes the cap
        		// and is then raised to 1.
        		aChannelData.m_nContiQuality = aChannelData.m_nContiQuality > aCameraData.m_nMinQuality ? aChannelData.m_nContiQuality : aCameraData.m_nMinQuality;
        		// Frame rates are only capped at MaxFPS, so 0 or a negative value is sent as
        		// entered.
        		aChannelData.m_nContiFPS = aChannelData.m_nContiFPS < aCameraData.m_nMaxFPS ? aChannelData.m_nContiFPS : aCameraData.m_nMaxFPS;
        		// Pre-alarm is clamped to the range MinPreAlarm to MaxPreAlarm; post-alarm is sent
        		// as entered.
        		aChannelData.m_nEvPre = aChannelData.m_nEvPre < aCameraData.m_nMaxPreAlarm ? aChannelData.m_nEvPre : aCameraData.m_nMaxPreAlarm;        
        		aChannelData.m_nEvPre = aChannelData.m_nEvPre > aCameraData.m_nMinPreAlarm ? aChannelData.m_nEvPre : aCameraData.m_nMinPreAlarm;        
        		aChannelData.m_nEvQuality = aChannelData.m_nEvQuality < aCameraData.m_nMaxQuality ? aChannelData.m_nEvQuality : aCameraData.m_nMaxQuality;
        		aChannelData.m_nEvQuality = aChannelData.m_nEvQuality > aCameraData.m_nMinQuality ? aChannelData.m_nEvQuality : aCameraData.m_nMinQuality;
        		aChannelData.m_nEvFPS = aChannelData.m_nEvFPS < aCameraData.m_nMaxFPS ? aChannelData.m_nEvFPS : aCameraData.m_nMaxFPS;
        		
        		// Channel IDs follow list order, matching how DoSchemesParse used the ID as an
        		// index.
        		sResult += "<Channel ID='" + count + "'>";
    			sResult += "<Conti Enable='" + aChannelData.m_sContiEnable + "' Width='" + 
    					aChannelData.m_nContiWidth.toString() + "' Height='" + aChannelData.m_nContiHeight.toString() + 
    					"' Quality='" + aChannelData.m_nContiQuality.toString() + "' FPS='" + 
    					aChannelData.m_nContiFPS.toString() + "' Audio='" + aChannelData.m_sContiAudio + "'/>";
    			
    			sResult += "<Event Enable='" + aChannelData.m_sEvEnable + "' Width='" + 
    					aChannelData.m_nEvWidth.toString() + "' Height='" + aChannelData.m_nEvHeight.toString() + 
    					"' Quality='" + aChannelData.m_nEvQuality.toString() + "' FPS='" + 
    					aChannelData.m_nEvFPS.toString() + "' Audio='" + aChannelData.m_sEvAudio + "' PreAlarm='" + aChannelData.m_nEvPre.toString() + 
    					"' PostAlarm='" + aChannelData.m_nEvPost.toString() + "'/>";
    			
        		sResult += "</Channel>";
        		
        		// The clamped values stay in m_ChannelData even if the request then fails; the
        		// handler's success branch redraws them.
        		m_ChannelData.set(count, aChannelData);
        	}
        	return sResult;
        }
        
        @Override
        protected Boolean doInBackground(String... sIndex) {
	        if(ICatchStructData.GetInstance() != null) {
	        	int nIndex = Integer.parseInt(sIndex[0]);
	        	ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(m_nGroupDVR).get(nIndex);

                try {
                    // The new schemes.xml is a complete document wrapped in CDATA inside the
                    // SetConfiguration command, so the DVR receives one Schemes element holding
                    // only scheme 0, under the name read earlier.
                    String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?> <DVR Platform='Hi3520'> " +
                    		"<SetConfiguration File='schemes.xml'><![CDATA[" +
                    		"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                    		"<DVR Platform='Hi3520'> <Schemes> <Scheme ID='0' Name='" + m_sSchemesName + "'>" +
                    		GetAllChannelData() +
                    		"</Scheme></Schemes></DVR>" + 
                    		"]]></SetConfiguration></DVR>";

                    URL url = new URL("http://" + ICData.m_sHost +
    						":" + ICData.m_nPort + m_sURLCommand);
                                  
			        String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			        byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			        String encoding = new String(encodedBytes);
			        	
       	        	//Open connection and add authentication    
       	    	 	//Establish connection    	
        	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
   	    			connection.setRequestProperty("Content-Disposition",  "form-data; name='datafile'; filename='command.xml'");
   	    			connection.setRequestProperty("Content-Type", "text/xml");
    	    		connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
   	    			DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
   	    			// Written as getBytes(), the same bytes whose length went into Content-Length.
   	    			wr.write(urlParameters.getBytes());
   	    			wr.flush();
   	    			wr.close();
        	    	
    	    		connection.connect();
	                int result = connection.getResponseCode();
	                 
	                // Only the status code is checked; the reply body is not read.
	                if (HttpURLConnection.HTTP_OK == result) {
					    Message msg = new Message();
			            msg.what = SUCCESS_WRITEDATA;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
	                else if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
					    Message msg = new Message();
			            msg.what = FAILED_LOGINERR;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }  
	                else {
					    Message msg = new Message();
			            msg.what = FAILED_WRITEDATA;
			            m_UIhandler.sendMessage(msg);
	                    connection.disconnect();
	                }
            	}
            	catch (Exception e) {
            		// Any exception, including one thrown while building the body, becomes
            		// FAILED_WRITEDATA.
            		Message msg = new Message();
		            msg.what = FAILED_WRITEDATA;
		            m_UIhandler.sendMessage(msg);
            		
 					Log.e("Connection", "socket error2");      
 					e.printStackTrace();
				}
		    }

            return null;
        }
    }

}
