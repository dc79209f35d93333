/*
 * Persists devices and their folders in two SQLite tables, and mirrors them to and from the
 * ICatchStructData singleton. The per-row methods insert, update or delete single rows by id.
 * syncAllZenvoRixDataToDB empties both tables, rewrites every folder and device, and stores each
 * new row id back into the in-memory structs. syncAllZenvoRixDataFromDB clears the in-memory data
 * and loads folders first, so that each device's stored folder index can be matched against them;
 * it then rebuilds the core, additional and event data for every device. A device's folder is
 * saved as its position in the folder list, not as a folder row id.
 */
package zenvorix.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite store for devices (ZenvoRix) and their folders (ZenvoRix_Folder).
 */
public class ICatchDBProvider extends SQLiteOpenHelper 
{
	/**
	 * Raising this number runs onUpgrade on existing installs, which drops both tables and every
	 * stored row.
	 */
	private static final int DATABASE_VERSION = 3;
	 
    // Database Name
    private static final String DATABASE_AURACARE = "ICatchZenvoRix.db";
 
    // Table Names
    private static final String TABLE_ZENVORIX = "ZenvoRix";
    private static final String TABLE_FOLDER = "ZenvoRix_Folder";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_CUSTNAME = "custname";
    private static final String KEY_CUSTCELL = "custcell";
    private static final String KEY_CUSTTEL = "custtel";
    private static final String KEY_CUSTADD = "custadd";
    private static final String KEY_CUSTEMAIL = "custemail";
    private static final String KEY_CUSTMEMO = "custmemo";
    private static final String KEY_FWLOG = "fwlog";
    private static final String KEY_EXTIP = "extip";
    /**
     * Holds the folder's position in the in-memory folder list (nGroupPos), not a row id from the
     * folder table.
     */
    private static final String KEY_FOLDERID = "folderid";
    private static final String KEY_OEM = "oem";
    private static final String KEY_KEY = "key";
    private static final String KEY_HWMDL = "hwmdl";
    private static final String KEY_FWVER = "fwver";
    private static final String KEY_DEVBOARD = "devboard";
    private static final String KEY_DEVSN = "devsn";
    private static final String KEY_DEVTYPE = "devtype";
    private static final String KEY_DEVPROT = "devprot";
    /**
     * Both date columns hold epoch milliseconds, and -1 means no date.
     */
    private static final String KEY_LASTUPDT = "lastupdt";
    private static final String KEY_CHNUM = "chnum";
    private static final String KEY_HDNUM = "hdnum";
    private static final String KEY_VLOSS = "vloss";
    /**
     * Holds the dot-separated flags written by boolListToString.
     */
    private static final String KEY_PLUGGED = "plugged";
    private static final String KEY_HDERR = "hderr";
    private static final String KEY_NETERR = "neterr";
    /**
     * The three error columns store the ordinal of an ICatchEnumDVRBoolean value.
     */
    private static final String KEY_OEMKEYERR = "oemkeyerr";
    private static final String KEY_LASTERR = "lasterr";
    private static final String KEY_FOLDERNAME = "foldername";
 
    // Table Create Statements
    private static final String CREATE_TABLE_ZENVORIX = "CREATE TABLE " + TABLE_ZENVORIX
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
            + KEY_HOST + " TEXT," + KEY_PORT + " INTEGER," + KEY_CUSTNAME + " TEXT," 
            + KEY_CUSTCELL + " TEXT," + KEY_CUSTTEL + " TEXT," + KEY_CUSTADD + " TEXT," 
            + KEY_CUSTEMAIL + " TEXT," + KEY_CUSTMEMO + " TEXT," + KEY_FWLOG + " TEXT," + KEY_EXTIP + " TEXT,"
            + KEY_FOLDERID + " INTEGER," + KEY_OEM + " TEXT," + KEY_KEY + " TEXT," + KEY_HWMDL + " TEXT," 
            + KEY_FWVER + " TEXT," + KEY_DEVBOARD + " TEXT," + KEY_DEVSN + " TEXT," + KEY_DEVTYPE + " TEXT," 
            + KEY_DEVPROT + " TEXT," + KEY_LASTUPDT + " INTEGER," + KEY_CHNUM + " INTEGER," + KEY_HDNUM + " INTEGER,"
            + KEY_VLOSS + " INTEGER," + KEY_PLUGGED + " TEXT," + KEY_HDERR + " INTEGER," + KEY_NETERR + " INTEGER,"
            + KEY_OEMKEYERR + " INTEGER," + KEY_LASTERR + " INTEGER)"
            ;

    private static final String CREATE_TABLE_FOLDER = "CREATE TABLE " + TABLE_FOLDER
    		+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FOLDERNAME + " TEXT)"
    		;
	
    public ICatchDBProvider(Context context) {
        super(context, DATABASE_AURACARE, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_ZENVORIX);
        db.execSQL(CREATE_TABLE_FOLDER);
	}

	/**
	 * Both version numbers are ignored: any upgrade discards all data and recreates empty tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZENVORIX);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER);

        // create new tables
        onCreate(db);

	}

	
	/**
	 * Encodes each flag as "1." or "0."; for example, [true, false, true] becomes "1.0.1.". An
	 * empty list becomes "." so the column still gets a value.
	 */
	private String boolListToString(List<Boolean> boolValue)
	{
		StringBuilder sb=new StringBuilder();
		
		for (int count = 0; count < boolValue.size(); count++)
		{
			if (boolValue.get(count))
				sb.append("1.");
			else
				sb.append("0.");
		}
		
		if (!sb.toString().equals(""))
			return sb.toString();
		else
			return ".";
	}

	/**
	 * Reverses boolListToString. Java's split drops trailing empty strings, so "1.0.1." yields
	 * [true, false, true] and "." yields an empty list. Any token other than "1" reads as false,
	 * and sValue must be non-null.
	 */
	private List<Boolean> StringToboolList(String sValue)
	{
		List<Boolean> lbResult = new ArrayList<Boolean>();
		
		String[] sEachPlugged = sValue.split("\\.");
		
		for (int count = 0; count < sEachPlugged.length; count++)
		{
			if (sEachPlugged[count].equals("1"))
				lbResult.add(true);
			else
				lbResult.add(false);
		}
		
		return lbResult;
	}
	
	/**
	 * Device rows whose folderid points at this folder are left unchanged.
	 */
	public void deleteARowOfFolder(long lID)
	{
        // get reference of the Folder DB
        SQLiteDatabase db = this.getWritableDatabase();
 
        // delete a row of Folder Data by ID
        db.delete(TABLE_FOLDER, KEY_ID + " = ?",
                new String[] { String.valueOf(lID) });
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no folder has this id.
	 */
	public int updateARowOfFolder(long dbID, String fName) 
	{
        // get reference of the Folder DB
        SQLiteDatabase db = this.getWritableDatabase();
 
        // update a row of Folder Data by ID
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDERNAME, fName);
 
        // updating row
        return db.update(TABLE_FOLDER, values, KEY_ID + " = ?",
                new String[] { String.valueOf(dbID) });
	}

	/**
	 * Returns the new row id, or -1 if SQLite could not insert the row.
	 */
	public long insertARowOfFolder(String fName) 
	{
        // get reference of the DB
        SQLiteDatabase db = this.getWritableDatabase();
        
        // insert a row of Folder Data
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDERNAME, fName);
        long lRowID = db.insert(TABLE_FOLDER, null, values);
        
        return lRowID;
	}
	
	/**
	 * nGroupPos is stored as the folder index. The returned row id is what updateARowOfZenvoRix
	 * later matches through addStruct.m_lDBID.
	 */
	public long insertARowOfZenvoRix(
			int nGroupPos, 
			ICatchStructDVRCore coreStruct,
			ICatchStructDVREvent evStruct,
			ICatchStructDVRAdditional addStruct
			) 
	{
        // get reference of the DB
        SQLiteDatabase db = this.getWritableDatabase();
        
        // insert a row of ZenvoRix Data
        ContentValues values = new ContentValues();
    	values.put(KEY_NAME, coreStruct.m_sAlias);
    	values.put(KEY_HOST, coreStruct.m_sHost);
    	values.put(KEY_PORT, coreStruct.m_nPort);
    	values.put(KEY_CUSTNAME, coreStruct.m_sCustName);
    	values.put(KEY_CUSTCELL, coreStruct.m_sCustCell);
    	values.put(KEY_CUSTTEL, coreStruct.m_sCustTel);
    	values.put(KEY_CUSTADD, coreStruct.m_sCustAddress);
    	values.put(KEY_CUSTEMAIL, coreStruct.m_sCustEmail);
    	values.put(KEY_CUSTMEMO, coreStruct.m_sCustMemo);
    	values.put(KEY_FWLOG, addStruct.m_sAllLog);
    	values.put(KEY_EXTIP, coreStruct.m_sRealIP);
    	values.put(KEY_FOLDERID, nGroupPos);
    	values.put(KEY_OEM, addStruct.m_sOem);
    	values.put(KEY_KEY, addStruct.m_sKey);
    	values.put(KEY_HWMDL, addStruct.m_sHWModel);
    	values.put(KEY_FWVER, addStruct.m_sFWVersion);
    	values.put(KEY_DEVBOARD, addStruct.m_sBoardModel);
    	values.put(KEY_DEVSN, addStruct.m_sUUID);
    	values.put(KEY_DEVTYPE, addStruct.m_sDevType);
    	values.put(KEY_DEVPROT, addStruct.m_sProtocol);
    	// A null date is stored as -1 and comes back as a null date when loaded.
    	values.put(KEY_LASTUPDT, (addStruct.m_dLastUpdate != null ? addStruct.m_dLastUpdate.getTime() : -1));
    	values.put(KEY_CHNUM, addStruct.m_nChannelNumber);
    	values.put(KEY_HDNUM, evStruct.m_nHDNumber);
    	values.put(KEY_VLOSS, evStruct.m_nVideoLoss);
    	values.put(KEY_PLUGGED, boolListToString(addStruct.m_lbEverPlugged));
    	// The ordinal is stored; loading maps it back through ICatchEnumDVRBoolean.values().
    	values.put(KEY_HDERR, evStruct.m_bHDError.ordinal());
    	values.put(KEY_NETERR, evStruct.m_bNetworkError.ordinal());
    	values.put(KEY_OEMKEYERR, evStruct.m_bFWProhibit.ordinal());
    	values.put(KEY_LASTERR, (evStruct.m_dLastError != null ? evStruct.m_dLastError.getTime() : -1));
        long lRowID = db.insert(TABLE_ZENVORIX, null, values);
        
        return lRowID;
	}
	
	/**
	 * Same column mapping as insertARowOfZenvoRix. The row is matched by addStruct.m_lDBID, and the
	 * return value is the number of rows changed.
	 */
	public int updateARowOfZenvoRix(
			int nGroupPos, 
			ICatchStructDVRCore coreStruct,
			ICatchStructDVREvent evStruct,
			ICatchStructDVRAdditional addStruct
			) 
	{
        // get reference of the DB
        SQLiteDatabase db = this.getWritableDatabase();
 
        // update a row of ZenvoRix Data by ID
        ContentValues values = new ContentValues();
    	values.put(KEY_NAME, coreStruct.m_sAlias);
    	values.put(KEY_HOST, coreStruct.m_sHost);
    	values.put(KEY_PORT, coreStruct.m_nPort);
    	values.put(KEY_CUSTNAME, coreStruct.m_sCustName);
    	values.put(KEY_CUSTCELL, coreStruct.m_sCustCell);
    	values.put(KEY_CUSTTEL, coreStruct.m_sCustTel);
    	values.put(KEY_CUSTADD, coreStruct.m_sCustAddress);
    	values.put(KEY_CUSTEMAIL, coreStruct.m_sCustEmail);
    	values.put(KEY_CUSTMEMO, coreStruct.m_sCustMemo);
    	values.put(KEY_FWLOG, addStruct.m_sAllLog);
    	values.put(KEY_EXTIP, coreStruct.m_sRealIP);
    	values.put(KEY_FOLDERID, nGroupPos);
    	values.put(KEY_OEM, addStruct.m_sOem);
    	values.put(KEY_KEY, addStruct.m_sKey);
    	values.put(KEY_HWMDL, addStruct.m_sHWModel);
    	values.put(KEY_FWVER, addStruct.m_sFWVersion);
    	values.put(KEY_DEVBOARD, addStruct.m_sBoardModel);
    	values.put(KEY_DEVSN, addStruct.m_sUUID);
    	values.put(KEY_DEVTYPE, addStruct.m_sDevType);
    	values.put(KEY_DEVPROT, addStruct.m_sProtocol);
    	values.put(KEY_LASTUPDT, (addStruct.m_dLastUpdate != null ? addStruct.m_dLastUpdate.getTime() : -1));
    	values.put(KEY_CHNUM, addStruct.m_nChannelNumber);
    	values.put(KEY_HDNUM, evStruct.m_nHDNumber);
    	values.put(KEY_VLOSS, evStruct.m_nVideoLoss);
    	values.put(KEY_PLUGGED, boolListToString(addStruct.m_lbEverPlugged));
    	values.put(KEY_HDERR, evStruct.m_bHDError.ordinal());
    	values.put(KEY_NETERR, evStruct.m_bNetworkError.ordinal());
    	values.put(KEY_OEMKEYERR, evStruct.m_bFWProhibit.ordinal());
    	values.put(KEY_LASTERR, (evStruct.m_dLastError != null ? evStruct.m_dLastError.getTime() : -1));
 
        // updating row
        return db.update(TABLE_ZENVORIX, values, KEY_ID + " = ?",
                new String[] { String.valueOf(addStruct.m_lDBID) });
	}
	
	public void deleteARowOfZenvoRix(long lID)
	{
        // get reference of the DB
        SQLiteDatabase db = this.getWritableDatabase();
 
        // delete a row of ZenvoRix Data by ID
        db.delete(TABLE_ZENVORIX, KEY_ID + " = ?",
                new String[] { String.valueOf(lID) });
	}
	
	/**
	 * Empties both tables but keeps their schema.
	 */
	public void deleteAllRows()
	{
        // get reference of the DB
        SQLiteDatabase db = this.getReadableDatabase();
 
        // delete all
        db.delete(TABLE_ZENVORIX, null, null);
        db.delete(TABLE_FOLDER, null, null);
	}
	
	public int getZenvoRixRowNumber() 
	{
        // Counts rows by loading every row into a cursor and reading its size.
        String countQuery = "SELECT  * FROM " + TABLE_ZENVORIX;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
     
        // return count
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
	
	/**
	 * Because every row is deleted first, each folder and device receives a new row id here. The
	 * devices of folder N are saved with folderid N, so the current folder order defines the
	 * folder mapping on the next load. The core, event and additional lists of each folder must
	 * hold at least GetDataSize entries.
	 */
	public void syncAllZenvoRixDataToDB()
	{
		deleteAllRows();
		ICatchStructData ICData = ICatchStructData.GetInstance();
		
		if (ICData != null)
		{
			List<ICatchStructFolderCore> folderStruct = ICData.GetFolderData();
			for (int countGroup = 0; countGroup < folderStruct.size(); countGroup++)
			{
				// The new id is written back so later updates and deletes target the new row.
				folderStruct.get(countGroup).m_lDBID = insertARowOfFolder(folderStruct.get(countGroup).m_sName);
				List<ICatchStructDVRCore> coreStruct = ICData.GetData(countGroup);
				List<ICatchStructDVREvent> evStruct = ICData.GetEventData(countGroup);
				List<ICatchStructDVRAdditional> addStruct = ICData.GetAdditionalData(countGroup);
				for (int count = 0; count < ICData.GetDataSize(countGroup); count++)
				{
					// The returned id replaces the device's old m_lDBID, which no longer matches a
					// row after deleteAllRows.
					addStruct.get(count).m_lDBID = insertARowOfZenvoRix(countGroup, coreStruct.get(count), evStruct.get(count), addStruct.get(count));
				}
			}
		}
	}
	
	/**
	 * sDefaultName is used only when the folder table is empty, to create the one folder that
	 * devices can fall back to.
	 */
	public void syncAllZenvoRixDataFromDB(String sDefaultName)
	{
		ICatchStructData ICData = ICatchStructData.GetInstance();
		
		// In-memory data is cleared before reading, so the singleton then holds only what the
		// database returns.
		ICData.DeleteAllDatas();
		ICData.GetFolderData().clear();
		
		SQLiteDatabase db = this.getReadableDatabase();
		
        // Getting Folder Data
        String selectFolderQuery = "SELECT * FROM " + TABLE_FOLDER;
        Cursor cFolder = db.rawQuery(selectFolderQuery, null);
 
        // looping through all rows and adding to list
        int count = 0;
        // Folders get consecutive positions in cursor order, and these positions are what the
        // device folderid values refer to.
        if (cFolder.moveToFirst())
        {
            do 
            {
            	ICatchStructFolderCore tmp_folder = new ICatchStructFolderCore();
            	
            	tmp_folder.m_bOpened = false;
            	tmp_folder.m_sName = cFolder.getString(cFolder.getColumnIndex(KEY_FOLDERNAME));
            	// getInt reads the id into a long field, so ids beyond the int range would not
            	// survive this read.
            	tmp_folder.m_lDBID = cFolder.getInt(cFolder.getColumnIndex(KEY_ID));
            	
                //Adding folder to list
                ICData.SetFolderData(count, tmp_folder);
                count++;
            } while (cFolder.moveToNext());
        }
        
        
        // Getting Data
        String selectQuery = "SELECT  * FROM " + TABLE_ZENVORIX;
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst())
        {
            do 
            {
            	ICatchStructDVRCore tmp_struct = new ICatchStructDVRCore();
            	
    			tmp_struct.m_sAlias = c.getString(c.getColumnIndex(KEY_NAME));
    			tmp_struct.m_sHost = c.getString(c.getColumnIndex(KEY_HOST));
    			// Account and password are not columns in the table, so every loaded device takes
    			// the shared values from ICatchStructStaticData.
    			tmp_struct.m_sAcc = ICatchStructStaticData.m_sAcc;
    			tmp_struct.m_sPass = ICatchStructStaticData.m_sPass;
    			tmp_struct.m_nPort = c.getInt(c.getColumnIndex(KEY_PORT));
    			tmp_struct.m_sCustName = c.getString(c.getColumnIndex(KEY_CUSTNAME));
    			tmp_struct.m_sCustCell = c.getString(c.getColumnIndex(KEY_CUSTCELL));
    			tmp_struct.m_sCustTel = c.getString(c.getColumnIndex(KEY_CUSTTEL));
    			tmp_struct.m_sCustAddress = c.getString(c.getColumnIndex(KEY_CUSTADD));
    			tmp_struct.m_sCustEmail = c.getString(c.getColumnIndex(KEY_CUSTEMAIL));
    			tmp_struct.m_sCustMemo = c.getString(c.getColumnIndex(KEY_CUSTMEMO));
    			tmp_struct.m_sRealIP = c.getString(c.getColumnIndex(KEY_EXTIP));
    			
    			int nGroupPos = c.getInt(c.getColumnIndex(KEY_FOLDERID));
    			
    			// Any folder index beyond the loaded folders falls back to folder 0. For example,
    			// with 3 folders a folderid of 5 becomes 0. With no folders at all, every device
    			// goes to 0.
    			if (nGroupPos >= ICData.GetFolderData().size())
    				nGroupPos = 0;
    			
    			// Rows of different folders can interleave, so each device goes after those already
    			// loaded into its folder.
    			count = ICData.GetDataSize(nGroupPos);
    			
    			// The core, additional and event data are all stored at the same (nGroupPos,
    			// count) slot, which keeps the three lists aligned. For example, if folder 1
    			// already holds two devices, this device goes to slot 2 in each list.
    			ICData.SetData(nGroupPos, count, tmp_struct);
    			
    			ICatchStructDVRAdditional additional_struct = new ICatchStructDVRAdditional();
    			
    			// Keeps the row id so later updates and deletes address this row.
    			additional_struct.m_lDBID = c.getInt(c.getColumnIndex(KEY_ID));
    			additional_struct.m_nChannelNumber = c.getInt(c.getColumnIndex(KEY_CHNUM));
    			additional_struct.m_lbEverPlugged = StringToboolList(c.getString(c.getColumnIndex(KEY_PLUGGED)));
    			additional_struct.m_sAllLog = c.getString(c.getColumnIndex(KEY_FWLOG));
    			additional_struct.m_sOem = c.getString(c.getColumnIndex(KEY_OEM));
    			additional_struct.m_sKey = c.getString(c.getColumnIndex(KEY_KEY));
    			additional_struct.m_sHWModel = c.getString(c.getColumnIndex(KEY_HWMDL));
    			additional_struct.m_sFWVersion = c.getString(c.getColumnIndex(KEY_FWVER));
    			additional_struct.m_sBoardModel = c.getString(c.getColumnIndex(KEY_DEVBOARD));
    			additional_struct.m_sUUID = c.getString(c.getColumnIndex(KEY_DEVSN));
    			additional_struct.m_sDevType = c.getString(c.getColumnIndex(KEY_DEVTYPE));
    			additional_struct.m_sProtocol = c.getString(c.getColumnIndex(KEY_DEVPROT));
    			long lLastUpdt = c.getLong(c.getColumnIndex(KEY_LASTUPDT));
    			
                // The additional struct is newly created, so m_dLastUpdate starts null and a new
                // Date is built. A value of -1 leaves the date null.
                if (lLastUpdt != -1)
                {
                	if (additional_struct.m_dLastUpdate == null)
                		additional_struct.m_dLastUpdate = new Date(lLastUpdt);
                	else
                		additional_struct.m_dLastUpdate.setTime(lLastUpdt);
                }
                
                ICData.SetAdditionalData(nGroupPos, count, additional_struct);
                
                // The history is parsed only after the additional data is stored in its slot,
                // using the log text read from the row.
                ICatchStructStaticData.DoHistoryParse(nGroupPos, count, additional_struct.m_sAllLog);
                
    			ICatchStructDVREvent ev_struct = new ICatchStructDVREvent();
    			ev_struct.m_nHDNumber = c.getInt(c.getColumnIndex(KEY_HDNUM));
    			ev_struct.m_nVideoLoss = c.getInt(c.getColumnIndex(KEY_VLOSS));
    			// A stored ordinal of 1 maps back to IC_FALSE. A value outside the enum's range
    			// would throw ArrayIndexOutOfBoundsException.
    			ev_struct.m_bHDError = ICatchEnumDVRBoolean.values()[c.getInt(c.getColumnIndex(KEY_HDERR))];
    			ev_struct.m_bNetworkError = ICatchEnumDVRBoolean.values()[c.getInt(c.getColumnIndex(KEY_NETERR))];
    			ev_struct.m_bFWProhibit = ICatchEnumDVRBoolean.values()[c.getInt(c.getColumnIndex(KEY_OEMKEYERR))];
    			
    			long lDate = c.getLong(c.getColumnIndex(KEY_LASTERR));
    			
                if (lDate != -1)
                {
                	if (ev_struct.m_dLastError == null)
                		ev_struct.m_dLastError = new Date(lDate);
                	else
                		ev_struct.m_dLastError.setTime(lDate);
                }
                
                ICData.SetEventData(nGroupPos, count, ev_struct);
                
            } while (c.moveToNext());
        }
        
        List<ICatchStructFolderCore> folderData = ICData.GetFolderData();
        // Ensures at least one folder exists, both in memory and in the table, so devices that
        // fell back to index 0 have a folder. The new folder's row id is recorded so it can later
        // be renamed or deleted.
        if (folderData.isEmpty())
        {
        	ICatchStructFolderCore aFolderData = new ICatchStructFolderCore();
        	aFolderData.m_sName = sDefaultName;
        	folderData.add(aFolderData);
        	aFolderData.m_lDBID = this.insertARowOfFolder(sDefaultName);
        }
	}
	
	/**
	 * Fetches the helper's database, which opens it if needed, then closes it when it is open.
	 */
	public void closeDB()
	{
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
        	db.close();
	}
}
