/*
 * Keeps an app-wide, in-memory store of device records grouped by folder, and mirrors it to a
 * database through ICatchDBProvider. Each device is split across three parallel per-group lists
 * (core, event and additional) that share the same group and device indices. Alongside them sit a
 * folder descriptor list, a per-group ranking and per-group error counters. Callers set the
 * expected device count and increment the update index; SortTheErrorToTheTop ranks a group by
 * error class and, once the count reaches that total, rewrites the group's lists in ranked order.
 * InitDB must run before any database call unless the static testing flag is set, in which case
 * the database wrappers are skipped.
 */
package zenvorix.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ICatchStructData
{
    /**
     * The one shared instance, created when the class loads. The private constructor keeps it the
     * only one, so every caller of GetInstance reads and writes the same lists.
     */
    private static ICatchStructData m_Instance = new ICatchStructData();
    /**
     * The outer index is the group (folder) position and the inner index is the device position.
     * m_EventStruct and m_AdditionalStruct use the same two indices, so the three lists must be
     * changed together to stay aligned.
     */
    private List<List<ICatchStructDVRCore> > m_CoreStruct = new ArrayList<>();
    private List<List<ICatchStructDVREvent> > m_EventStruct = new ArrayList<>();
    private List<List<ICatchStructDVRAdditional> > m_AdditionalStruct = new ArrayList<>();
    /**
     * Per group, the device indices in display order. UpdateRankingIndex builds them, and
     * CopyTempRankingToRealData consumes and then clears them.
     */
    private List<List<Integer> > m_RankingIndex = new ArrayList<>();
    private List<ICatchStructFolderCore> m_FolderDescriptor = new ArrayList<>();
    private boolean m_bDirty = false;
    private boolean m_bIsUpdating = false;
    private boolean m_bIsUpdateAll = false;
    /**
     * Number of updates counted by IncrementUpdateIndex. It is compared with m_nCurrentAllDevices
     * to decide when the ranking is applied, and DoRealUpdateDataRanking resets it to 0.
     */
    private int m_nTotalUpdateIndex = 0;
    private int m_nCurrentAllDevices = 0;
    private int m_nUpdateGroup = 0;
    /**
     * Plain flag read by IsUpdateUnLocked; setting it neither blocks nor waits.
     */
    private boolean m_bUpdateMutex = false;
    /**
     * Cap on the index at which the Set*Data methods may append a new entry; -1 means there is no
     * cap.
     */
    public int m_nMaximalDevice = -1;
    /**
     * Per-group error counters, one entry per group position. UpdateRankingIndex or ComputeErrNum
     * fills them, and the Get*ErrNum methods read them.
     */
    private List<Integer> m_nHVErr = new ArrayList<>();
    private List<Integer> m_nHDDErr = new ArrayList<>();
    private List<Integer> m_nVErr = new ArrayList<>();
    private List<Integer> m_nNErr = new ArrayList<>();
    private List<Integer> m_nAuthErr = new ArrayList<>();
    private List<Integer> m_nNoErr = new ArrayList<>();
    /**
     * Null until InitDB runs; every database call outside test mode goes through it.
     */
    private ICatchDBProvider m_db;
    Context m_context;

    private ICatchStructData()
    {
    }
    public static ICatchStructData GetInstance()
    {
        return m_Instance;
    }
    /**
     * Builds the provider and asks it to sync data from the database, passing the localized
     * default folder name. It must precede the other database wrappers outside test mode.
     */
    public void InitDB(final Context context)
    {
        m_db = new ICatchDBProvider(context);
        m_db.syncAllZenvoRixDataFromDB(context.getResources().getString(R.string.folderdefaultname));
        m_context = context;
    }
    public void CloseDB()
    {
        if (!ICatchStructStaticData.m_bIsTesting)
            m_db.closeDB();
    }
    public long insertAFolderToDB(final String fName)
    {
        // Test mode returns 1 without touching the database; otherwise the provider's result is
        // passed back unchanged. The three wrappers below follow the same pattern.
        return ICatchStructStaticData.m_bIsTesting ? 1 : m_db.insertARowOfFolder(fName);
    }
    public int updateAFolderToDB(final long lDBID, final String fName)
    {
        return ICatchStructStaticData.m_bIsTesting ? 1 : m_db.updateARowOfFolder(lDBID, fName);
    }
    public long insertARowOfZenvoRix(int nGroupPos, final ICatchStructDVRCore coreStruct,
                                   final ICatchStructDVREvent evStruct, final ICatchStructDVRAdditional addStruct)
    {
        return ICatchStructStaticData.m_bIsTesting ? 1 : m_db.insertARowOfZenvoRix(nGroupPos, coreStruct, evStruct, addStruct);
    }
    public int updateARowOfZenvoRix(int nGroupPos, final ICatchStructDVRCore coreStruct, final ICatchStructDVREvent evStruct,
                                  final ICatchStructDVRAdditional addStruct)
    {
        return ICatchStructStaticData.m_bIsTesting ? 1 : m_db.updateARowOfZenvoRix(nGroupPos, coreStruct, evStruct, addStruct);
    }
    public void syncAllZenvoRixDataToDB()
    {
        if (!ICatchStructStaticData.m_bIsTesting)
            m_db.syncAllZenvoRixDataToDB();
    }
    /**
     * Folder descriptors are kept.
     */
    public void DeleteAllDatas()
    {
        // Only the in-memory device lists, rankings and error counters are emptied. Database rows,
        // update flags and the cap stay as they are.
        m_CoreStruct.clear();
        m_EventStruct.clear();
        m_AdditionalStruct.clear();
        m_RankingIndex.clear();
        for (List<Integer> counter : Arrays.asList(m_nHVErr, m_nHDDErr, m_nVErr, m_nNErr, m_nAuthErr, m_nNoErr))
            counter.clear();
    }
    /**
     * Removes one device from memory only. Out-of-range positions are skipped list by list instead
     * of throwing.
     */
    public void DeleteCacheData(int nGroupPos, int nLoc)
    {
        // Each of the three parallel lists is trimmed on its own. If their lengths differ, the same
        // nLoc no longer refers to the same device in all of them afterwards.
        if (nGroupPos < m_CoreStruct.size() && nLoc < m_CoreStruct.get(nGroupPos).size())
            m_CoreStruct.get(nGroupPos).remove(nLoc);
        if (nGroupPos < m_EventStruct.size() && nLoc < m_EventStruct.get(nGroupPos).size())
            m_EventStruct.get(nGroupPos).remove(nLoc);
        if (nGroupPos < m_AdditionalStruct.size() && nLoc < m_AdditionalStruct.get(nGroupPos).size())
            m_AdditionalStruct.get(nGroupPos).remove(nLoc);
        // The ranking holds data indices by row: the removed device's entry goes, and the devices
        // after it move up one.
        if (nGroupPos < m_RankingIndex.size())
        {
            // Integer.valueOf makes this remove the element equal to nLoc rather than the element
            // at position nLoc. For example, ranking [3,1,2] with nLoc 1 becomes [3,2], and then
            // [2,1] after the loop below.
            m_RankingIndex.get(nGroupPos).remove(Integer.valueOf(nLoc));
            for (int count = 0; count < m_RankingIndex.get(nGroupPos).size(); count++)
                if (m_RankingIndex.get(nGroupPos).get(count) > nLoc)
                    m_RankingIndex.get(nGroupPos).set(count, m_RankingIndex.get(nGroupPos).get(count) - 1);
        }
    }
    public void DeleteAData(int nGroupPos, int nLoc)
    {
        // The database row id is read from the additional entry before the cache removal below,
        // which would discard it. Outside test mode the group and device must exist in
        // m_AdditionalStruct, or get throws.
        if (!ICatchStructStaticData.m_bIsTesting)
            m_db.deleteARowOfZenvoRix(m_AdditionalStruct.get(nGroupPos).get(nLoc).m_lDBID);
        DeleteCacheData(nGroupPos, nLoc);
    }
    /**
     * Total device count across all groups, counted from the core lists only.
     */
    public int GetDeviceSize()
    {
        int nTot = 0;
        for (int count = 0; count < m_CoreStruct.size(); count++)
            nTot += m_CoreStruct.get(count).size();
        return nTot;
    }
    public int GetDataSize(int nGroupPos)
    {
        // A group that has no list yet counts as 0 devices.
        return (nGroupPos < m_CoreStruct.size()) ? m_CoreStruct.get(nGroupPos).size() : 0;
    }
    public boolean IsUpdateUnLocked()
    {
        // True when SetLock has not been called since the last SetUnLock.
        return !m_bUpdateMutex;
    }
    /**
     * Grows the outer list with empty groups up to nGroupPos. A new entry is appended at the end
     * rather than placed at nIndex, so an nIndex past the end only logs: a new group with nIndex 3
     * stores data at position 0. The m_nMaximalDevice cap is checked only when the group had to be
     * created; an existing group appends without it. The method returns false only when the cap
     * rejects the entry.
     */
    public boolean SetData(int nGroupPos, int nIndex, final ICatchStructDVRCore data)
    {
        if (nGroupPos >= m_CoreStruct.size())
        {
            while (nGroupPos >= m_CoreStruct.size())
            {
                List<ICatchStructDVRCore> aCore = new ArrayList<>();
                m_CoreStruct.add(aCore);
            }
            if (nIndex >= m_CoreStruct.get(nGroupPos).size())
            {
                if (nIndex > m_CoreStruct.get(nGroupPos).size())
                {
                    Log.e("ICATCHDATA", "Core data size Incorrect, re-arrange size");
                }
                if (nIndex >= m_nMaximalDevice && m_nMaximalDevice != -1)
                    return false;
                m_CoreStruct.get(nGroupPos).add(data);
            }
            else
                m_CoreStruct.get(nGroupPos).set(nIndex, data);
        }
        else if (nIndex >= m_CoreStruct.get(nGroupPos).size())
            m_CoreStruct.get(nGroupPos).add(data);
        else
            m_CoreStruct.get(nGroupPos).set(nIndex, data);
        return true;
    }
    /**
     * Same rules as SetData, applied to the event lists.
     */
    public boolean SetEventData(int nGroupPos, int nIndex, final ICatchStructDVREvent data)
    {
        if (nGroupPos >= m_EventStruct.size())
        {
            while (nGroupPos >= m_EventStruct.size())
            {
                List<ICatchStructDVREvent> aEvent = new ArrayList<>();
                m_EventStruct.add(aEvent);
            }
            if (nIndex >= m_EventStruct.get(nGroupPos).size())
            {
                if (nIndex > m_EventStruct.get(nGroupPos).size())
                {
                    Log.e("ICATCHDATA", "Core data size Incorrect, re-arrange size");
                }
                if (nIndex >= m_nMaximalDevice && m_nMaximalDevice != -1)
                    return false;
                m_EventStruct.get(nGroupPos).add(data);
            }
            else
                m_EventStruct.get(nGroupPos).set(nIndex, data);
        }
        else if (nIndex >= m_EventStruct.get(nGroupPos).size())
            m_EventStruct.get(nGroupPos).add(data);
        else
            m_EventStruct.get(nGroupPos).set(nIndex, data);
        return true;
    }
    /**
     * Same rules as SetData, applied to the additional lists. SetLoadingIcon relies on it to
     * create missing groups and entries.
     */
    public boolean SetAdditionalData(int nGroupPos, int nIndex, final ICatchStructDVRAdditional data)
    {
        if (nGroupPos >= m_AdditionalStruct.size())
        {
            while (nGroupPos >= m_AdditionalStruct.size())
            {
                List<ICatchStructDVRAdditional> aAdd = new ArrayList<>();
                m_AdditionalStruct.add(aAdd);
            }
            if (nIndex >= m_AdditionalStruct.get(nGroupPos).size())
            {
                if (nIndex > m_AdditionalStruct.get(nGroupPos).size())
                {
                    Log.e("ICATCHDATA", "Core data size Incorrect, re-arrange size");
                }
                if (nIndex >= m_nMaximalDevice && m_nMaximalDevice != -1)
                    return false;
                m_AdditionalStruct.get(nGroupPos).add(data);
            }
            else
                m_AdditionalStruct.get(nGroupPos).set(nIndex, data);
        }
        else if (nIndex >= m_AdditionalStruct.get(nGroupPos).size())
            m_AdditionalStruct.get(nGroupPos).add(data);
        else
            m_AdditionalStruct.get(nGroupPos).set(nIndex, data);
        return true;
    }
    /**
     * Folders follow the same append-or-replace rule, except that the cap is checked on every
     * append.
     */
    public boolean SetFolderData(int nIndex, final ICatchStructFolderCore data)
    {
        if (nIndex >= m_FolderDescriptor.size())
        {
            if (nIndex > m_FolderDescriptor.size())
                Log.e("ICATCHDATA", "Folder data Size Incorrect, re-arrange size");
            if (nIndex >= m_nMaximalDevice && m_nMaximalDevice != -1)
                return false;
            m_FolderDescriptor.add(data);
        }
        else
            m_FolderDescriptor.set(nIndex, data);
        return true;
    }
    public void SetChannelNumber(int nGroupPos, int nIndex, int nNumber)
    {
        // This setter and the two below change a field of an existing additional entry only. When
        // the position is missing they log instead of creating an entry.
        if (nGroupPos < m_AdditionalStruct.size() && nIndex < m_AdditionalStruct.get(nGroupPos).size())
            m_AdditionalStruct.get(nGroupPos).get(nIndex).m_nChannelNumber = nNumber;
        else
            Log.e("ICATCHDATA", "Additional data out of index, failed when update channel number");
    }
    public void SetLoadingStatus(int nGroupPos, int nIndex, boolean bLoadingStat)
    {
        if (nGroupPos < m_AdditionalStruct.size() && nIndex < m_AdditionalStruct.get(nGroupPos).size())
            m_AdditionalStruct.get(nGroupPos).get(nIndex).m_bInloading = bLoadingStat;
        else
            Log.e("ICATCHDATA", "Additional data out of index, failed when update loading status");
    }
    public void SetEverPlugStatus(int nGroupPos, int nIndex, List<Boolean> lbPlugStat)
    {
        // Stores the caller's list object itself, so later changes to that list are seen here.
        if (nGroupPos < m_AdditionalStruct.size() && nIndex < m_AdditionalStruct.get(nGroupPos).size())
            m_AdditionalStruct.get(nGroupPos).get(nIndex).m_lbEverPlugged = lbPlugStat;
        else
            Log.e("ICATCHDATA", "Additional data out of index, failed when update plug status");
    }
    public void SetUpdate(boolean bUpdate)
    {
        m_bIsUpdating = bUpdate;
    }
    public void SetUpdateAll(boolean bUpdate)
    {
        m_bIsUpdateAll = bUpdate;
    }
    public void SetUpdateDevices(int nUpdateDevices)
    {
        // Expected number of counted updates before SortTheErrorToTheTop applies the ranking.
        m_nCurrentAllDevices = nUpdateDevices;
    }
    /**
     * The group that a single-folder or single-device update covers.
     */
    public void SetUpdateGroup(int nGroupPos)
    {
        m_nUpdateGroup = nGroupPos;
    }
    public void SetDirty(boolean bDirty)
    {
        m_bDirty = bDirty;
    }
    public void IncrementUpdateIndex()
    {
        // Only this counter change locks on this instance. The flags, and the comparison in
        // SortTheErrorToTheTop, are read without the lock.
        synchronized(this)
        {
            ++m_nTotalUpdateIndex;
        }
    }
    public void SetLock()
    {
        m_bUpdateMutex = true;
    }
    public void SetUnLock()
    {
        m_bUpdateMutex = false;
    }
    /**
     * Marks a device as loading with no marker. A missing entry is created through
     * SetAdditionalData. This method adds at most one group list itself, and SetAdditionalData's
     * loop adds any further groups needed. The new entry is appended, so it can land before
     * nIndex, and the boolean SetAdditionalData returns is not checked.
     */
    public void SetLoadingIcon(int nGroupPos, int nIndex)
    {
        if (m_AdditionalStruct.size() <= nGroupPos || m_AdditionalStruct.get(nGroupPos).size() <= nIndex)
        {
            if (m_AdditionalStruct.size() <= nGroupPos)
            {
                List<ICatchStructDVRAdditional> aAdd = new ArrayList<>();
                m_AdditionalStruct.add(aAdd);
            }
            ICatchStructDVRAdditional icAddStruct = new ICatchStructDVRAdditional();
            icAddStruct.m_bInloading = true;
            icAddStruct.m_Marker = ICatchEnumDVRMarker.IC_NONE;
            SetAdditionalData(nGroupPos, nIndex, icAddStruct);
        }
        else
        {
            m_AdditionalStruct.get(nGroupPos).get(nIndex).m_bInloading = true;
            m_AdditionalStruct.get(nGroupPos).get(nIndex).m_Marker = ICatchEnumDVRMarker.IC_NONE;
        }
    }
    public List<ICatchStructDVRCore> GetData(int nGroupPos)
    {
        // Returns the stored list itself, so callers' edits change the store, or null when the
        // group does not exist. The three getters below behave the same way.
        return (nGroupPos < m_CoreStruct.size()) ? m_CoreStruct.get(nGroupPos) : null;
    }
    public List<ICatchStructDVREvent> GetEventData(int nGroupPos)
    {
        return (nGroupPos < m_EventStruct.size()) ? m_EventStruct.get(nGroupPos) : null;
    }
    public List<ICatchStructDVRAdditional> GetAdditionalData(int nGroupPos)
    {
        return (nGroupPos < m_AdditionalStruct.size()) ? m_AdditionalStruct.get(nGroupPos) : null;
    }
    public List<Integer> GetIndexData(int nGroupPos)
    {
        return (nGroupPos < m_RankingIndex.size()) ? m_RankingIndex.get(nGroupPos) : null;
    }
    public List<ICatchStructFolderCore> GetFolderData()
    {
        // Returns the live descriptor list, not a copy.
        return m_FolderDescriptor;
    }
    public boolean GetDirty()
    {
        return m_bDirty;
    }
    /**
     * Removes group nSrc from every per-group list, so every later group shifts down one position.
     * Only the descriptor removal has no bound check, so nSrc must name an existing folder or it
     * throws.
     */
    public void DeleteAFolder(int nSrc)
    {
        if (nSrc < m_CoreStruct.size())
            m_CoreStruct.remove(nSrc);
        if (nSrc < m_EventStruct.size())
            m_EventStruct.remove(nSrc);
        if (nSrc < m_AdditionalStruct.size())
            m_AdditionalStruct.remove(nSrc);
        if (nSrc < m_RankingIndex.size())
            m_RankingIndex.remove(nSrc);
        for (List<Integer> counter : Arrays.asList(m_nHVErr, m_nHDDErr, m_nVErr, m_nNErr, m_nAuthErr, m_nNoErr))
            if (nSrc < counter.size())
                counter.remove(nSrc);
        m_FolderDescriptor.remove(nSrc);
    }
    public boolean MoveDevicesToOtherFolder(int nSrc, int nDst, boolean[] bSelected)
    {
        // Pads all four per-group lists so that both positions exist before any get call below.
        while (nDst >= m_CoreStruct.size() || nSrc >= m_CoreStruct.size())
        {
            List<ICatchStructDVRCore> aCore = new ArrayList<>();
            m_CoreStruct.add(aCore);
        }
        while (nDst >= m_EventStruct.size() || nSrc >= m_EventStruct.size())
        {
            List<ICatchStructDVREvent> aEvent = new ArrayList<>();
            m_EventStruct.add(aEvent);
        }
        while (nDst >= m_AdditionalStruct.size() || nSrc >= m_AdditionalStruct.size())
        {
            List<ICatchStructDVRAdditional> aAdd = new ArrayList<>();
            m_AdditionalStruct.add(aAdd);
        }
        while (nDst >= m_RankingIndex.size() || nSrc >= m_RankingIndex.size())
        {
            List<Integer> aRanking = new ArrayList<>();
            m_RankingIndex.add(aRanking);
        }
        boolean bIsNotEmpty = false;
        // Walking from the end means each DeleteCacheData removal only shifts devices already
        // visited. Selected devices are appended to nDst in reverse order: selecting 1 and 3 gives
        // old device 3, then old device 1. The destination's ranking and counters are not rebuilt
        // here.
        for (int count = bSelected.length - 1; count >= 0; count--)
        {
            if (bSelected[count] == true)
            {
                if (count < m_CoreStruct.get(nSrc).size())
                    m_CoreStruct.get(nDst).add(m_CoreStruct.get(nSrc).get(count));
                if (count < m_EventStruct.get(nSrc).size())
                    m_EventStruct.get(nDst).add(m_EventStruct.get(nSrc).get(count));
                if (count < m_AdditionalStruct.get(nSrc).size())
                    m_AdditionalStruct.get(nDst).add(m_AdditionalStruct.get(nSrc).get(count));
                // Runs even when count lies beyond some of the lists, because DeleteCacheData
                // checks each list's bounds itself.
                DeleteCacheData(nSrc, count);
                bIsNotEmpty = true;
            }
        }
        // True when any flag in bSelected was set, whether or not a device existed at that
        // position.
        return bIsNotEmpty;
    }
    /**
     * Appends all of nSrc's devices to nDst, then removes nSrc as a whole folder, descriptor
     * included. DeleteAFolder shifts later groups, so when nDst is greater than nSrc the merged
     * folder ends up at nDst - 1: for nSrc 1 and nDst 3 it is at 2 afterwards. Only the three data
     * lists are merged; nDst's ranking is left as it was.
     */
    public void ConcatenateFolder(int nSrc, int nDst)
    {
        while (nDst >= m_CoreStruct.size() || nSrc >= m_CoreStruct.size())
        {
            List<ICatchStructDVRCore> aCore = new ArrayList<>();
            m_CoreStruct.add(aCore);
        }
        while (nDst >= m_EventStruct.size() || nSrc >= m_EventStruct.size())
        {
            List<ICatchStructDVREvent> aEvent = new ArrayList<>();
            m_EventStruct.add(aEvent);
        }
        while (nDst >= m_AdditionalStruct.size() || nSrc >= m_AdditionalStruct.size())
        {
            List<ICatchStructDVRAdditional> aAdd = new ArrayList<>();
            m_AdditionalStruct.add(aAdd);
        }
        while (nDst >= m_RankingIndex.size() || nSrc >= m_RankingIndex.size())
        {
            List<Integer> aRanking = new ArrayList<>();
            m_RankingIndex.add(aRanking);
        }
        m_CoreStruct.get(nDst).addAll(m_CoreStruct.get(nSrc));
        m_EventStruct.get(nDst).addAll(m_EventStruct.get(nSrc));
        m_AdditionalStruct.get(nDst).addAll(m_AdditionalStruct.get(nSrc));
        // Must come after the addAll calls, which read the source lists this removes.
        DeleteAFolder(nSrc);
    }
    public boolean IsUpdating()
    {
        return m_bIsUpdating;
    }
    /**
     * Rebuilds one group's display order and recounts its error counters. A device with core,
     * event and additional entries goes into a bucket by the first matching check. Auth errors
     * come first; then, if the error time is set, HV, HD or N, with V for anything else.
     * Everything else goes to the green/gray list, including errors with no error time. The
     * written order is HV, HD, V, N, auth, then green/gray.
     */
    public void UpdateRankingIndex(int nGroupPos)
    {
        ICatchLinkedListStruct RedHVDeque = new ICatchLinkedListStruct();
        ICatchLinkedListStruct RedHDDeque = new ICatchLinkedListStruct();
        ICatchLinkedListStruct RedVDeque = new ICatchLinkedListStruct();
        ICatchLinkedListStruct RedNDeque = new ICatchLinkedListStruct();
        ICatchLinkedListStruct OrangeDeque = new ICatchLinkedListStruct();
        List<Integer> GreenGrayQueue = new ArrayList<>();
        // Grows all six counter lists together, keeping them the same length.
        while (nGroupPos >= m_nHVErr.size())
        {
            m_nHVErr.add(0);
            m_nHDDErr.add(0);
            m_nVErr.add(0);
            m_nNErr.add(0);
            m_nAuthErr.add(0);
            m_nNoErr.add(0);
        }
        m_nHVErr.set(nGroupPos, 0);
        m_nHDDErr.set(nGroupPos, 0);
        m_nVErr.set(nGroupPos, 0);
        m_nNErr.set(nGroupPos, 0);
        m_nAuthErr.set(nGroupPos, 0);
        m_nNoErr.set(nGroupPos, 0);
        // The loop bound checks the group first, so a group with no core list yields an empty
        // ranking.
        for (int count = 0; nGroupPos < m_CoreStruct.size() && count < m_CoreStruct.get(nGroupPos).size(); count++)
        {
            if (count < m_EventStruct.get(nGroupPos).size())
            {
                if (count < m_AdditionalStruct.get(nGroupPos).size())
                {
                    List<Boolean> lbVLoss = m_AdditionalStruct.get(nGroupPos).get(count).m_lbEverPlugged;
                    if (m_EventStruct.get(nGroupPos).get(count).IsError(lbVLoss))
                    {
                        if (m_EventStruct.get(nGroupPos).get(count).IsAuthError())
                        {
                            ICatchLinkedListSortDeviceStruct tempStruct = new ICatchLinkedListSortDeviceStruct(count, m_EventStruct.get(nGroupPos).get(count).m_dLastError);
                            OrangeDeque.add(tempStruct);
                            // Devices still loading are ranked but not counted; the same rule
                            // holds for every counter in this branch.
                            if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading)
                                m_nAuthErr.set(nGroupPos, m_nAuthErr.get(nGroupPos) + 1);
                        }
                        else if (m_EventStruct.get(nGroupPos).get(count).m_dLastError != null)
                        {
                            ICatchLinkedListSortDeviceStruct tempStruct = new ICatchLinkedListSortDeviceStruct(count, m_EventStruct.get(nGroupPos).get(count).m_dLastError);
                            if (m_EventStruct.get(nGroupPos).get(count).IsHVError(lbVLoss))
                            {
                                RedHVDeque.add(tempStruct);
                                if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading)
                                    m_nHVErr.set(nGroupPos, m_nHVErr.get(nGroupPos) + 1);
                            }
                            else if (m_EventStruct.get(nGroupPos).get(count).IsHDError())
                            {
                                RedHDDeque.add(tempStruct);
                                if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading)
                                    m_nHDDErr.set(nGroupPos, m_nHDDErr.get(nGroupPos) + 1);
                            }
                            else if (m_EventStruct.get(nGroupPos).get(count).IsNError())
                            {
                                RedNDeque.add(tempStruct);
                                if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading)
                                    m_nNErr.set(nGroupPos, m_nNErr.get(nGroupPos) + 1);
                            }
                            else
                            {
                                RedVDeque.add(tempStruct);
                                if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading)
                                    m_nVErr.set(nGroupPos, m_nVErr.get(nGroupPos) + 1);
                            }
                        }
                        else
                        {
                            GreenGrayQueue.add(count);
                            // Gray devices are ranked here but never counted as error-free.
                            if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading && !m_EventStruct.get(nGroupPos).get(count).IsGray())
                                m_nNoErr.set(nGroupPos, m_nNoErr.get(nGroupPos) + 1);
                        }
                    }
                    else
                    {
                        GreenGrayQueue.add(count);
                        if (!m_AdditionalStruct.get(nGroupPos).get(count).m_bInloading && !m_EventStruct.get(nGroupPos).get(count).IsGray())
                            m_nNoErr.set(nGroupPos, m_nNoErr.get(nGroupPos) + 1);
                    }
                }
                else
                {
                    // Without an additional entry there is no plug list. So the no-argument
                    // IsError is used, the HV check and error-time check are skipped, and nothing
                    // is counted.
                    if (m_EventStruct.get(nGroupPos).get(count).IsAuthError())
                    {
                        ICatchLinkedListSortDeviceStruct tempStruct = new ICatchLinkedListSortDeviceStruct(count, m_EventStruct.get(nGroupPos).get(count).m_dLastError);
                        OrangeDeque.add(tempStruct);
                    }
                    else if (m_EventStruct.get(nGroupPos).get(count).IsError())
                    {
                        ICatchLinkedListSortDeviceStruct tempStruct = new ICatchLinkedListSortDeviceStruct(count, m_EventStruct.get(nGroupPos).get(count).m_dLastError);
                        if (m_EventStruct.get(nGroupPos).get(count).IsHDError())
                        {
                            RedHDDeque.add(tempStruct);
                        }
                        else if (m_EventStruct.get(nGroupPos).get(count).IsNError())
                            RedNDeque.add(tempStruct);
                        else RedVDeque.add(tempStruct);
                    }
                    else
                    {
                        GreenGrayQueue.add(count);
                    }
                }
            }
            else
            {
                // Devices with no event entry always rank with the green/gray ones.
                GreenGrayQueue.add(count);
            }
        }
        while (nGroupPos >= m_RankingIndex.size())
        {
            List<Integer> aRanking = new ArrayList<>();
            m_RankingIndex.add(aRanking);
        }
        // Cleared before refilling, so any earlier ranking for the group is replaced rather than
        // extended.
        m_RankingIndex.get(nGroupPos).clear();
        // The linked lists are read with get(count + 1), so positions run from 1 to size(). Order
        // inside each bucket is whatever those lists return.
        for (int count = 0; count < RedHVDeque.size(); count++)
            m_RankingIndex.get(nGroupPos).add(((ICatchLinkedListSortDeviceStruct) RedHVDeque.get(count + 1)).m_nDeviceIndex);
        for (int count = 0; count < RedHDDeque.size(); count++)
            m_RankingIndex.get(nGroupPos).add(((ICatchLinkedListSortDeviceStruct) RedHDDeque.get(count + 1)).m_nDeviceIndex);
        for (int count = 0; count < RedVDeque.size(); count++)
            m_RankingIndex.get(nGroupPos).add(((ICatchLinkedListSortDeviceStruct) RedVDeque.get(count + 1)).m_nDeviceIndex);
        for (int count = 0; count < RedNDeque.size(); count++)
            m_RankingIndex.get(nGroupPos).add(((ICatchLinkedListSortDeviceStruct) RedNDeque.get(count + 1)).m_nDeviceIndex);
        for (int count = 0; count < OrangeDeque.size(); count++)
            m_RankingIndex.get(nGroupPos).add(((ICatchLinkedListSortDeviceStruct) OrangeDeque.get(count + 1)).m_nDeviceIndex);
        for (int count = 0; count < GreenGrayQueue.size(); count++)
            m_RankingIndex.get(nGroupPos).add(GreenGrayQueue.get(count));
    }
    /**
     * Snapshots the group's three lists first, because set overwrites positions that later ranking
     * entries still read from. With ranking [2,0,1], position 0 takes old device 2, position 1
     * takes old device 0 and position 2 takes old device 1. The group must exist in all three
     * lists, and the ranking must not be longer than them.
     */
    public void CopyTempRankingToRealData(int nGroupPos)
    {
        List<ICatchStructDVRCore> coreTemp = new ArrayList<ICatchStructDVRCore>(m_CoreStruct.get(nGroupPos));
        List<ICatchStructDVREvent> eventTemp = new ArrayList<ICatchStructDVREvent>(m_EventStruct.get(nGroupPos));
        List<ICatchStructDVRAdditional> additionalTemp = new ArrayList<ICatchStructDVRAdditional>(m_AdditionalStruct.get(nGroupPos));
        while (nGroupPos >= m_RankingIndex.size())
        {
            List<Integer> aRanking = new ArrayList<>();
            m_RankingIndex.add(aRanking);
        }
        for (int count = 0; count < m_RankingIndex.get(nGroupPos).size(); count++)
        {
            int nRealRank = m_RankingIndex.get(nGroupPos).get(count);
            m_CoreStruct.get(nGroupPos).set(count, coreTemp.get(nRealRank));
            m_EventStruct.get(nGroupPos).set(count, eventTemp.get(nRealRank));
            m_AdditionalStruct.get(nGroupPos).set(count, additionalTemp.get(nRealRank));
        }
        // Only this group's ranking is spent; it must be ranked again before its next reorder.
        m_RankingIndex.get(nGroupPos).clear();
    }
    /**
     * The ranking is always rebuilt, but it is only applied once the counted updates equal the
     * expected device count. In update-all mode every group is ranked and reordered, otherwise
     * only the updated group.
     */
    public void SortTheErrorToTheTop(int nGroupPos)
    {
        UpdateRankingIndex(nGroupPos);
        if (m_nTotalUpdateIndex == m_nCurrentAllDevices)
        {
            if (!m_bIsUpdateAll)
            {
                // In single mode, a call for a group other than m_nUpdateGroup only refreshes that
                // group's ranking and counters.
                if (nGroupPos == m_nUpdateGroup)
                    DoRealUpdateDataRanking(nGroupPos);
            }
            else
                for (int count = 0; count < m_CoreStruct.size(); count++)
                {
                    // Every group is ranked again here, including nGroupPos, because a group's
                    // ranking is cleared once it has been applied.
                    UpdateRankingIndex(count);
                    DoRealUpdateDataRanking(count);
                }
        }
    }
    /**
     * Reorders one group at once, regardless of the update count, and saves all data to the
     * database outside test mode. It returns the new position of the device that was at
     * nCurrentIndex. Outside update-all mode this also clears the updating flag and the update
     * count.
     */
    public int SortSingularErrorToTheTop(int nGroupPos, int nCurrentIndex)
    {
        ICatchStructDVRCore nCurrentCore = m_CoreStruct.get(nGroupPos).get(nCurrentIndex);
        UpdateRankingIndex(nGroupPos);
        DoRealUpdateDataRanking(nGroupPos);
        if (!ICatchStructStaticData.m_bIsTesting)
            m_db.syncAllZenvoRixDataToDB();
        // Found again by comparing fields, so duplicates resolve to the first match, and no match
        // returns 0.
        return CheckPosition(nGroupPos, nCurrentCore);
    }
    /**
     * Matches on port, account, alias, host, password and real IP. The string fields on core must
     * be non-null, because equals is called on them.
     */
    private int CheckPosition(int nGroupPos, final ICatchStructDVRCore core)
    {
        List<ICatchStructDVRCore> coreDVR = m_CoreStruct.get(nGroupPos);
        for (int count = 0; count < coreDVR.size(); count++)
        {
            if ((core.m_nPort == coreDVR.get(count).m_nPort) && core.m_sAcc.equals(coreDVR.get(count).m_sAcc)
                    && core.m_sAlias.equals(coreDVR.get(count).m_sAlias) && core.m_sHost.equals(coreDVR.get(count).m_sHost)
                    && core.m_sPass.equals(coreDVR.get(count).m_sPass) && core.m_sRealIP.equals(coreDVR.get(count).m_sRealIP))
            {
                return count;
            }
        }
        return 0;
    }
    /**
     * Holds the updating flag while the synchronous save runs, then closes the dialog if it is
     * showing and clears both update flags. In test mode nothing runs, flags and dialog included.
     */
    public void DoSyncDataToDB(AlertDialog WaitingDialog)
    {
        if (!ICatchStructStaticData.m_bIsTesting)
        {
            m_bIsUpdating = true;
            m_db.syncAllZenvoRixDataToDB();
            if (WaitingDialog != null && WaitingDialog.isShowing())
            {
                WaitingDialog.cancel();
                WaitingDialog.dismiss();
            }
            m_bIsUpdating = false;
            m_bIsUpdateAll = false;
        }
    }
    /**
     * Applies the ranking and ends the update round. In single mode this happens at once; in
     * update-all mode only for the last group, so the loop in SortTheErrorToTheTop resets once.
     * With three groups, the reset comes at group 2.
     */
    private void DoRealUpdateDataRanking(int nGroupPos)
    {
        CopyTempRankingToRealData(nGroupPos);
        if (!m_bIsUpdateAll)
        {
            m_bIsUpdating = false;
            m_nTotalUpdateIndex = 0;
        }
        else if (nGroupPos == m_CoreStruct.size() - 1)
        {
            m_bIsUpdating = false;
            m_nTotalUpdateIndex = 0;
        }
    }
    /**
     * Recounts one group's counters without touching the ranking. Unlike UpdateRankingIndex, it
     * counts devices still loading. It also counts devices that lack an additional entry, using
     * the no-argument IsError.
     */
    public void ComputeErrNum(int nGroupPos)
    {
        while (nGroupPos >= m_nHVErr.size())
        {
            m_nHVErr.add(0);
            m_nHDDErr.add(0);
            m_nVErr.add(0);
            m_nNErr.add(0);
            m_nAuthErr.add(0);
            m_nNoErr.add(0);
        }
        m_nHVErr.set(nGroupPos, 0);
        m_nHDDErr.set(nGroupPos, 0);
        m_nVErr.set(nGroupPos, 0);
        m_nNErr.set(nGroupPos, 0);
        m_nAuthErr.set(nGroupPos, 0);
        m_nNoErr.set(nGroupPos, 0);
        for (int count = 0; nGroupPos < m_CoreStruct.size() && count < m_CoreStruct.get(nGroupPos).size(); count++)
        {
            // A device with no event entry adds to no counter.
            if (nGroupPos >= m_EventStruct.size() || count >= m_EventStruct.get(nGroupPos).size())
                continue;
            if (nGroupPos < m_AdditionalStruct.size() && count < m_AdditionalStruct.get(nGroupPos).size())
            {
                List<Boolean> lbVLoss = m_AdditionalStruct.get(nGroupPos).get(count).m_lbEverPlugged;
                if (m_EventStruct.get(nGroupPos).get(count).IsError(lbVLoss))
                {
                    if (m_EventStruct.get(nGroupPos).get(count).IsAuthError())
                        m_nAuthErr.set(nGroupPos, m_nAuthErr.get(nGroupPos) + 1);
                    else if (m_EventStruct.get(nGroupPos).get(count).m_dLastError != null)
                    {
                        if (m_EventStruct.get(nGroupPos).get(count).IsHVError(lbVLoss))
                            m_nHVErr.set(nGroupPos, m_nHVErr.get(nGroupPos) + 1);
                        else if (m_EventStruct.get(nGroupPos).get(count).IsHDError())
                            m_nHDDErr.set(nGroupPos, m_nHDDErr.get(nGroupPos) + 1);
                        else if (m_EventStruct.get(nGroupPos).get(count).IsNError())
                            m_nNErr.set(nGroupPos, m_nNErr.get(nGroupPos) + 1);
                        else
                            m_nVErr.set(nGroupPos, m_nVErr.get(nGroupPos) + 1);
                    }
                    else
                    {
                        if (!m_EventStruct.get(nGroupPos).get(count).IsGray())
                            m_nNoErr.set(nGroupPos, m_nNoErr.get(nGroupPos) + 1);
                    }
                }
                else
                {
                    if (!m_EventStruct.get(nGroupPos).get(count).IsGray())
                        m_nNoErr.set(nGroupPos, m_nNoErr.get(nGroupPos) + 1);
                }
            }
            else
            {
                // Here an auth error, or an error of any time, is counted, but a non-error device
                // is never counted as error-free.
                if (m_EventStruct.get(nGroupPos).get(count).IsAuthError())
                    m_nAuthErr.set(nGroupPos, m_nAuthErr.get(nGroupPos) + 1);
                else if (m_EventStruct.get(nGroupPos).get(count).IsError())
                {
                    if (m_EventStruct.get(nGroupPos).get(count).IsHDError())
                        m_nHDDErr.set(nGroupPos, m_nHDDErr.get(nGroupPos) + 1);
                    else if (m_EventStruct.get(nGroupPos).get(count).IsNError())
                        m_nNErr.set(nGroupPos, m_nNErr.get(nGroupPos) + 1);
                    else
                        m_nVErr.set(nGroupPos, m_nVErr.get(nGroupPos) + 1);
                }
            }
        }
    }
    public int GetCurrentUpdatedDevicesNum()
    {
        // Counts updates since the last reset in DoRealUpdateDataRanking.
        return m_nTotalUpdateIndex;
    }
    public int GetHVErrNum(int nGroupPos)
    {
        // Passing -1 sums the counter over all groups, and a group with no counter yet gives 0.
        // The five getters below follow the same rule.
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nHVErr.size(); count++)
                i += m_nHVErr.get(count);
            return i;
        }
        return (nGroupPos < m_nHVErr.size() && m_nHVErr.get(nGroupPos) != null) ? m_nHVErr.get(nGroupPos) : 0;
    }
    public int GetHDDErrNum(int nGroupPos)
    {
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nHDDErr.size(); count++)
                i += m_nHDDErr.get(count);
            return i;
        }
        return (nGroupPos < m_nHDDErr.size() && m_nHDDErr.get(nGroupPos) != null) ? m_nHDDErr.get(nGroupPos) : 0;
    }
    public int GetVErrNum(int nGroupPos)
    {
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nVErr.size(); count++)
                i += m_nVErr.get(count);
            return i;
        }
        return (nGroupPos < m_nVErr.size() && m_nVErr.get(nGroupPos) != null) ? m_nVErr.get(nGroupPos) : 0;
    }
    public int GetNErrNum(int nGroupPos)
    {
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nNErr.size(); count++)
                i += m_nNErr.get(count);
            return i;
        }
        return (nGroupPos < m_nNErr.size() && m_nNErr.get(nGroupPos) != null) ? m_nNErr.get(nGroupPos) : 0;
    }
    public int GetAuthErrNum(int nGroupPos)
    {
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nAuthErr.size(); count++)
                i += m_nAuthErr.get(count);
            return i;
        }
        return (nGroupPos < m_nAuthErr.size() && m_nAuthErr.get(nGroupPos) != null) ? m_nAuthErr.get(nGroupPos) : 0;
    }
    public int GetNoErrNum(int nGroupPos)
    {
        if (nGroupPos == -1)
        {
            int i = 0;
            for (int count = 0; count < m_nNoErr.size(); count++)
                i += m_nNoErr.get(count);
            return i;
        }
        return (nGroupPos < m_nNoErr.size() && m_nNoErr.get(nGroupPos) != null) ? m_nNoErr.get(nGroupPos) : 0;
    }
}
