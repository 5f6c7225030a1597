/*
 * Runs the background network work of an Android dictation client: patient search (local table
 * first, then the server), periodic lookup-table sync, and resumable upload of recorded dictation
 * audio followed by the job record. SearchPatient and SyncTablesAndUploadJobs each start a worker
 * thread and guard it with an atomic running flag. The sync path runs in this order: online probe,
 * SyncLookupTables, CheckJobsForReloadWorktypeDept, then SyncJobs, which calls uploadJob, which
 * calls isItValidUploadPCMJob and then uploadPCMAudioFile. Workers report back by posting the
 * owner's Runnable callbacks through a Handler. allowAllSSL separately replaces the process-wide
 * HTTPS socket factory.
 */
package com.lorvavo.wsandroidmd;

import android.os.Handler;
import android.util.Log;

import com.lorvavo.wsandroidmd.audio.WsPCMSegmentFile;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.JobUploadPercentage;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.database.WsTableTableUpdating;
import com.lorvavo.wsandroidmd.util.WsConvert;
import com.lorvavo.wsandroidmd.webservice.AudioUploadInfo;
import com.lorvavo.wsandroidmd.webservice.FileUploadInfo;
import com.lorvavo.wsandroidmd.webservice.WsMobService;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class WsSyncWithServer
{
    public static AtomicBoolean m_isSupportEncryptedPassword = new AtomicBoolean(false);
    public static AtomicBoolean m_isSupportHash = new AtomicBoolean(false);
    public static AtomicBoolean m_isDeviceSupportHash = new AtomicBoolean(true);
    public static String m_isDeviceHashFotalErrorMessage = null;
    /**
     * Set through compareAndSet inside the sync worker, so only one SyncTablesAndUploadJobs body
     * runs at a time; that body's finally block clears it.
     */
    private final AtomicBoolean m_isThreadRunning = new AtomicBoolean(false);
    /**
     * Callbacks supplied by the owner and always posted through m_handler, never run on a worker
     * thread: m_updateResults after DB loads, lookup sync and each upload progress step,
     * m_updateNetworkResults only from UpdateNetworkResults, m_updateSearchResults whenever a
     * search thread ends.
     */
    public Runnable m_updateResults = null;
    public Runnable m_updateNetworkResults = null;
    public Runnable m_updateSearchResults = null;
    /**
     * Written by SearchPatient and read by the search thread; trimmed before the thread starts.
     */
    private String m_searchText = null;
    /**
     * True from SearchPatient until the search thread ends, so repeated calls do not start a
     * second search.
     */
    private final AtomicBoolean m_isSearchThreadRunning = new AtomicBoolean(false);
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so posted
     * callbacks run on that thread and the constructor must run on a thread that has a Looper.
     */
    private final Handler m_handler = new Handler();
    /**
     * 1024 * 256 = 262144 bytes, the largest chunk read from the audio file and sent in one
     * UploadFile call.
     */
    private final static int bufferSize = 1024 * 256;
    /**
     * Reused for every chunk; only uploadPCMAudioFile touches it, and that is reached only from
     * the sync worker, which the compareAndSet gate keeps to one at a time.
     */
    private final byte[] m_data = new byte[bufferSize];

    /**
     * Cleared by SyncTablesAndUploadJobs once the last sync is more than 15 minutes old, which
     * makes SyncLookupTables run again.
     */
    private final AtomicBoolean m_syncLookupTableDone = new AtomicBoolean(false);
    /**
     * Milliseconds since the epoch of the last completed lookup sync; 0 when never synced or
     * reset.
     */
    private final AtomicLong m_lastLookupTableSyncedDate = new AtomicLong(0);

    public WsSyncWithServer()
    {

    }

    /**
     * Returns false for null, empty or whitespace-only text, and true when a search starts or one
     * is already running. In the running case the new text still replaces m_searchText, but no new
     * thread starts. An exception while starting the thread gives false.
     */
    public boolean SearchPatient(String searchText)
    {
        try
        {
            m_searchText = searchText;
            if (m_searchText == null)
            {
                return false;
            }
            m_searchText = m_searchText.trim();
            if (m_searchText == null)
            {
                return false;
            }
            if (m_searchText.length() < 1)
            {
                return false;
            }
            if (IsSearchThreadRunning())
            {
                return true;
            }
            // Set before the thread starts, so a call arriving right after this one already sees a
            // search in progress.
            SetSearchThreadRunningState(true);
            Runnable r = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        SetSearchThreadRunningState(true);
                        // The network-busy flag covers both the local and the remote lookup and is
                        // cleared in finally even when the search throws.
                        WsAndroidMDApplication.SetNetworkIsBusy(true);
                        SearchPatientFromDB();

                        SetSearchThreadRunningState(false);
                        // On normal completion m_updateResults is posted here and
                        // m_updateSearchResults in finally, so the UI gets both; if the search
                        // throws, only the search callback fires.
                        if (m_updateResults != null)
                        {
                            m_handler.post(m_updateResults);
                        }
                    } catch (Exception e)
                    {
                    } finally
                    {
                        SetSearchThreadRunningState(false);
                        if (m_updateSearchResults != null)
                        {
                            m_handler.post(m_updateSearchResults);
                        }
                        WsAndroidMDApplication.SetNetworkIsBusy(false);
                    }
                }
            };
            Thread t = new Thread(r, "SearchJobRecords");
            t.start();
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds a prefix LIKE query from comma-separated text in the order last name, first name,
     * subject id. It loads the matches from the local patient table, then asks the server for as
     * many more as fit under the max-search setting; 25 is the fallback passed to
     * WsConvert.parseInt. Errors are swallowed, so the caller's finally still notifies the UI.
     */
    private void SearchPatientFromDB()
    {
        String sqlSubject = "select rowid from patient where";
        int maxItems = WsConvert.parseInt(WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue, 25);

        try
        {
            String findLastName = null;
            String findFirstName = null;
            String findSubjectId = null;
            // Example: "Smith, Jo" gives last "Smith" and first "Jo". A part that is empty after
            // trim stays null, and every part after the third overwrites the subject id, so
            // "a,b,c,d" searches subject id "d".
            String[] parts = m_searchText.split(",");
            if (parts != null)
            {
                int len = parts.length;
                for (int i = 0; i < len; i++)
                {
                    String name = parts[i];
                    if (name != null)
                    {
                        name = name.trim();
                    }
                    if (name != null)
                    {
                        if (name.length() == 0)
                        {
                            name = null;
                        }
                    }
                    if (i == 0)
                    {
                        findLastName = name;
                    } else if (i == 1)
                    {
                        findFirstName = name;
                    } else
                    {
                        findSubjectId = name;
                    }
                }
            }

            // Single quotes are doubled so the search text stays inside the SQL literal
            boolean conditionAdded = false;
            if (findLastName != null)
            {
                conditionAdded = true;
                sqlSubject = String.format("%s LastName like '%s%s'", sqlSubject, findLastName.replace("'", "''"), "%");
            }
            if (findFirstName != null)
            {
                if (conditionAdded)
                {
                    sqlSubject = String.format("%s and FirstName like '%s%s'", sqlSubject, findFirstName.replace("'", "''"), "%");
                } else
                {
                    sqlSubject = String.format("%s FirstName like '%s%s'", sqlSubject, findFirstName.replace("'", "''"), "%");
                }
                conditionAdded = true;
            }
            if (findSubjectId != null)
            {
                if (conditionAdded)
                {
                    sqlSubject = String.format("%s and SUBJECTID like '%s%s'", sqlSubject, findSubjectId.replace("'", "''"), "%");
                } else
                {
                    sqlSubject = String.format("%s SUBJECTID like '%s%s'", sqlSubject, findSubjectId.replace("'", "''"), "%");
                }
            }
            // With no usable part, e.g. ", ,", the WHERE clause is dropped and the first maxItems
            // patients are listed.
            if (findLastName == null && findFirstName == null && findSubjectId == null)
            {
                sqlSubject = "select rowid from patient";
            }
            // Example: "Smith, Jo" with maxItems 25 becomes select rowid from patient where
            // LastName like 'Smith%' and FirstName like 'Jo%' order by LastName,FirstName Limit
            // 25.
            sqlSubject = String.format("%s order by LastName,FirstName Limit %d", sqlSubject, maxItems);
            StringBuilder where = new StringBuilder(300);
            // LoadSearchPatient fills the shared patient search list and writes text into where,
            // which is passed on to the server call.
            WsAndroidMDDbAdapter.LoadSearchPatient(sqlSubject, where);


            // Local hits fill the result first. For example, 10 local rows with maxItems 25
            // request 15 more from the server, and 25 or more local rows skip the server.
            int len = WsAndroidMDDbAdapter.getPatientSearch().size();
            if (len >= maxItems)
            {
                return;
            }
            WsMobService.GetPatients3(maxItems - len, findFirstName, findLastName, findSubjectId, where.toString(), false);

        } catch (Exception e)
        {
        }
    }

    /**
     * Never returns null; a cleared timestamp comes back as the epoch (time 0).
     */
    public Date LastLookupTableSyncedDate()
    {
        long time = m_lastLookupTableSyncedDate.get();
        return new Date(time);
    }

    /**
     * Passing null resets the timestamp to 0 and also clears the done flag, which forces a full
     * lookup sync on the next cycle.
     */
    public void SetLastLookupTableSyncedDate(Date d)
    {
        if (d != null)
        {
            m_lastLookupTableSyncedDate.set(d.getTime());
        } else
        {
            m_lastLookupTableSyncedDate.set(0);
            SetSyncLookupTableDone(false);
        }
    }

    public boolean SyncLookupTableDone()
    {
        return m_syncLookupTableDone.get();
    }

    public void SetSyncLookupTableDone(boolean done)
    {
        m_syncLookupTableDone.set(done);
    }

    public boolean IsSearchThreadRunning()
    {
        return m_isSearchThreadRunning.get();
    }

    public void SetSearchThreadRunningState(boolean running)
    {
        m_isSearchThreadRunning.set(running);
    }

    public boolean IsThreadRunning()
    {
        boolean running = m_isThreadRunning.get();
        return running;
    }

    public void SetThreadRunningState(boolean running)
    {
        m_isThreadRunning.set(running);
    }

    /**
     * Forwards every certificate check to the platform's default X509 trust manager. Each instance
     * looks that manager up once, from a TrustManagerFactory initialized with a null KeyStore,
     * which selects the system trust store.
     */
    public static class DelegatingX509TrustManager implements javax.net.ssl.X509TrustManager
    {
        private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};
        private final javax.net.ssl.X509TrustManager m_defaultTrustManager = getDefaultTrustManager();

        /**
         * Returns the first X509TrustManager the factory offers, or null (after logging) when the
         * algorithm or key store cannot be loaded.
         */
        private static javax.net.ssl.X509TrustManager getDefaultTrustManager()
        {
            try
            {
                javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (javax.net.ssl.TrustManager tm : factory.getTrustManagers())
                {
                    if (tm instanceof javax.net.ssl.X509TrustManager)
                    {
                        return (javax.net.ssl.X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException e)
            {
                Log.e("allowAllSSL", e.toString());
            } catch (KeyStoreException e)
            {
                Log.e("allowAllSSL", e.toString());
            }
            return null;
        }

        /**
         * Turns a missing default manager into a CertificateException, so checks fail rather than
         * pass when no default was found.
         */
        private javax.net.ssl.X509TrustManager requireDefaultTrustManager() throws CertificateException
        {
            if (m_defaultTrustManager == null)
            {
                throw new CertificateException("No default X509TrustManager available");
            }
            return m_defaultTrustManager;
        }

        /**
         * Supplies the authType for isClientTrusted and isServerTrusted: the public key algorithm
         * of the first certificate, e.g. "RSA" or "EC", or "RSA" when the chain is null, empty or
         * starts with null.
         */
        private static String keyAlgorithm(X509Certificate[] chain)
        {
            if (chain == null || chain.length == 0 || chain[0] == null)
            {
                return "RSA";
            }
            return chain[0].getPublicKey().getAlgorithm();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            requireDefaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            requireDefaultTrustManager().checkServerTrusted(chain, authType);
        }

        /**
         * Boolean form of checkClientTrusted: any exception, including a missing default manager,
         * yields false.
         */
        public boolean isClientTrusted(X509Certificate[] chain)
        {
            try
            {
                checkClientTrusted(chain, keyAlgorithm(chain));
                return true;
            } catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Boolean form of checkServerTrusted with the same rule: any exception yields false.
         */
        public boolean isServerTrusted(X509Certificate[] chain)
        {
            try
            {
                checkServerTrusted(chain, keyAlgorithm(chain));
                return true;
            } catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Returns an empty array rather than null when no default manager exists.
         */
        public X509Certificate[] getAcceptedIssuers()
        {
            if (m_defaultTrustManager != null)
            {
                return m_defaultTrustManager.getAcceptedIssuers();
            }
            return _AcceptedIssuers;
        }
    }

    /**
     * Built on the first allowAllSSL call and reused afterwards; each call still creates a new
     * SSLContext around it.
     */
    private static javax.net.ssl.TrustManager[] trustManagers;

    /**
     * Sets, for every HttpsURLConnection opened afterwards in the process, a default socket
     * factory from a TLS context whose only trust manager is DelegatingX509TrustManager.
     */
    public static void allowAllSSL()
    {

        javax.net.ssl.SSLContext context = null;

        if (trustManagers == null)
        {
            trustManagers = new javax.net.ssl.TrustManager[]{new DelegatingX509TrustManager()};
        }

        try
        {
            context = javax.net.ssl.SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e)
        {
            Log.e("allowAllSSL", e.toString());
        } catch (KeyManagementException e)
        {
            Log.e("allowAllSSL", e.toString());
        }
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Starts one background cycle: load local records once, probe the server, and when online sync
     * lookup tables, check jobs and upload outbox jobs. The early m_isThreadRunning read only
     * avoids creating a thread in the common case; the compareAndSet inside run is what keeps two
     * cycles from overlapping.
     */
    public void SyncTablesAndUploadJobs()
    {
        try
        {
            if (m_isThreadRunning.get())
            {
                return;
            }
            if (SyncLookupTableDone())
            {
                Date startDate = LastLookupTableSyncedDate();
                Date toDate = Calendar.getInstance().getTime();
                if (startDate != null)
                {
                    // Example: last sync at 10:00 and a call at 10:16 give 960000 ms, above
                    // 900000, so the done flag is cleared and this cycle runs SyncLookupTables
                    // again; a call at 10:10 keeps it skipped.
                    long timeDeltaMillisecond = toDate.getTime() - startDate.getTime();
                    // Lookup tables are re-synced after 15 minutes
                    if (timeDeltaMillisecond > 15 * 60 * 1000L)
                    {
                        SetSyncLookupTableDone(false);
                    }
                }
            }
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // Only the thread that flips the flag from false to true proceeds; a second
                    // thread started meanwhile returns here without touching shared state.
                    if (!m_isThreadRunning.compareAndSet(false, true))
                    {
                        return;
                    }

                    try
                    {
                        WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_undetermined);
                        // Local records are loaded on the first cycle only; mLoadingDBRecords is
                        // set after the load so later cycles skip it.
                        if (!WsAndroidMDApplication.mLoadingDBRecords)
                        {
                            WsAndroidMDDbAdapter.LoadDBRecordsOthers();
                            WsAndroidMDApplication.mLoadingDBRecords = true;
                            if (m_updateResults != null)
                            {
                                m_handler.post(m_updateResults);
                            }
                        }
                        WsAndroidMDApplication.SetNetworkIsBusy(true);
                        // The online state stays undetermined while the service version is fetched
                        // and the connection probed, then becomes on or off from CheckIsOnLine.
                        WsMobService.GetWebServiceVersion(null);
                        WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_undetermined);
                        boolean online = WsMobService.CheckIsOnLine();
                        if (online)
                        {
                            WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_on);
                        } else
                        {
                            WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
                        }
                        if (online)
                        {
                            // Lookup tables are refreshed before CheckJobsForReloadWorktypeDept
                            // and SyncJobs in the same cycle, and all three are skipped when
                            // offline.
                            SyncLookupTables();
                            WsAndroidMDDbAdapter.CheckJobsForReloadWorktypeDept();
                            SyncJobs();
                        }
                    } catch (Exception e)
                    {
                    } finally
                    {
                        // Probes again so the online indicator reflects the state after the work,
                        // including when an exception ended it; only then are the running and
                        // network-busy flags released.
                        if (WsMobService.CheckIsOnLine())
                        {
                            WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_on);
                        } else
                        {
                            WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
                        }
                        SetThreadRunningState(false);
                        WsAndroidMDApplication.SetNetworkIsBusy(false);
                    }
                }
            };
            Thread t = new Thread(r, "SyncTablesAndUploadJobs");
            t.start();
        } catch (Exception e)
        {
        }
    }

    /**
     * DeleteOldSentJobsFromArray runs on every call. The schedule and table-updating deletions run
     * only when today's day of year differs from the stored SETTING_ID_DAYOFYEAR value. Example:
     * stored 41 and today 42 runs them and stores 42 through Dehydrate, so later calls on day 42
     * skip them.
     */
    private void CleanUpTables(Date startDate)
    {
        try
        {
            WsAndroidMDDbAdapter.DeleteOldSentJobsFromArray();
            WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYOFYEAR);
            int lastDayOfYear = WsConvert.parseInt(setting.mSettingValue, 0);
            int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            if (lastDayOfYear != currentDayOfYear)
            {
                WsTableSchedule.DeleteOldScheduleRecords(startDate);
                setting.mSettingValue = String.valueOf(currentDayOfYear);
                setting.Dehydrate();
                WsTableTableUpdating.DeleteScheduleRecordsBeforeAndEqual(startDate, true);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Skipped while the done flag holds. Otherwise it computes a cache window from the days-back
     * and days-forward settings, fetches table updates, lookup tables and client settings for that
     * window, marks the sync done, and runs CleanUpTables with the window start.
     */
    private void SyncLookupTables()
    {
        if (SyncLookupTableDone())
        {
            return;
        }
        WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD);
        int daysBack = WsConvert.parseInt(setting.mSettingValue, 0);
        setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD);
        int daysAhead = WsConvert.parseInt(setting.mSettingValue, 0);
        // The back count is negated before and after AdjustCacheDaysForWeekEnd, so the method
        // receives a backward offset as a negative number while daysBack itself stays positive.
        daysBack = -WsAndroidMDDbAdapter.AdjustCacheDaysForWeekEnd(-daysBack);
        daysAhead = WsAndroidMDDbAdapter.AdjustCacheDaysForWeekEnd(daysAhead);

        Date current = Calendar.getInstance().getTime();
        // Truncates to local midnight with the deprecated Date fields. Example: daysBack 3 and
        // daysAhead 2 start the window 72 hours before today's midnight and give totalDays 5.
        current = new Date(current.getYear(), current.getMonth(), current.getDate());
        Calendar c = Calendar.getInstance();
        c.setTime(current);
        c.add(Calendar.HOUR_OF_DAY, -daysBack * 24);
        current = c.getTime();
        int totalDays = daysBack + daysAhead;

        WsMobService.GetTableUpdating(current, totalDays);
        WsMobService.GetLookupTables3(current, totalDays);
        WsMobService.GetClientSettings();

        // Reached only when the three service calls return without throwing; an exception from
        // them propagates to run and leaves the done flag false, so the next cycle retries.
        SetLastLookupTableSyncedDate(Calendar.getInstance().getTime());
        SetSyncLookupTableDone(true);
        // The UI is refreshed once after the download and again after the cleanup.
        if (m_updateResults != null)
        {
            m_handler.post(m_updateResults);
        }
        CleanUpTables(current);
        if (m_updateResults != null)
        {
            m_handler.post(m_updateResults);
        }
    }

    /**
     * Works in two phases: it first uploads the pending outbox jobs, then calls
     * updateServerJobInfo for each sent job. Each phase swallows its own exceptions, so an upload
     * error still lets the second phase run, but going offline during uploads returns early and
     * skips it.
     */
    private void SyncJobs()
    {
        try
        {
            // Clearing tryUploaded first gives every outbox job one attempt in this cycle; a
            // failed job waits for the next cycle.
            ArrayList<WsTableDictation> dicArray = WsAndroidMDDbAdapter.getDictationOutbox();
            for (int i = 0; i < dicArray.size(); i++)
            {
                WsTableDictation dic = dicArray.get(i);
                dic.tryUploaded = false;
            }
            while (true)
            {
                if (!WsMobService.CheckIsOnLine())
                {
                    WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
                    return;
                }
                int arraySize = dicArray.size();
                if (arraySize < 1)
                {
                    break;
                }
                WsTableDictation dic = null;
                // Picks the last untried job whose rowid is not the empty marker, scanning from
                // the end; with an unchanged list [A,B,C], jobs are attempted C, then B, then A.
                // The size is read again on each pass.
                for (int i = arraySize - 1; i >= 0; i--)
                {
                    WsTableDictation d = dicArray.get(i);
                    if (d.mRowid != WsGlobal.WS_JOB_EMPTY_ROWID)
                    {
                        if (!d.tryUploaded)
                        {
                            dic = d;
                            break;
                        }
                    }
                }
                if (dic != null)
                {
                    dic.tryUploaded = true;
                    uploadJob(dic);
                    // A job with no server id after the attempt is treated as not uploaded: its
                    // uploading flag is cleared and its percentage recomputed for display.
                    if (dic.mSERVERDICTID < 1)
                    {
                        dic.mUploading.set(false);
                        dic.mJobUploadPercentage.CalculatePercentage();
                        dic.SetUploadPercentage(dic.mJobUploadPercentage.m_percentage);
                    }
                    if (m_updateResults != null)
                    {
                        m_handler.post(m_updateResults);
                    }
                } else
                {
                    // The loop ends once every job has been tried or carries the empty rowid.
                    break;
                }
            }

        } catch (Exception e)
        {
        }
        try
        {
            ArrayList<WsTableDictation> dicArray = WsAndroidMDDbAdapter.getDictationSent();
            int arraySize = dicArray.size();
            // The size is read again on each iteration and the loop stops once i passes the end,
            // so a list that shrinks during the loop does not cause an index error.
            for (int i = 0; i < arraySize; i++)
            {
                arraySize = dicArray.size();
                if (i > arraySize - 1)
                {
                    break;
                }
                WsTableDictation dic = dicArray.get(i);
                updateServerJobInfo(dic);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Posts the network callback to the handler thread, so worker threads can use it to reach the
     * UI.
     */
    public void UpdateNetworkResults()
    {
        if (m_updateNetworkResults != null)
        {
            m_handler.post(m_updateNetworkResults);
        }
    }

    /**
     * updateResultsInUi and JustUpdateResultsInUi both post m_updateResults to the handler thread
     * and do nothing when it is unset.
     */
    public void updateResultsInUi()
    {
        if (m_updateResults != null)
        {
            m_handler.post(m_updateResults);
        }
    }

    public void JustUpdateResultsInUi()
    {
        if (m_updateResults != null)
        {
            m_handler.post(m_updateResults);
        }
    }

    /**
     * Uploads one job in this order: progress setup, validity check, audio upload, then the job
     * record with the server audio file name that the audio upload returned. mUploadRetCode
     * records the step that failed; an invalid job returns false without changing it. On success
     * the job moves to sent status and DeleteJobUploadInfoFiles runs. The finally block clears
     * mUploadJobNo and the uploading flag on every path.
     */
    private boolean uploadJob(WsTableDictation dic)
    {
        boolean success = false;
        try
        {
            // Holds the rowid of the job in progress until finally resets it to 0.
            WsAndroidMDApplication.mApp.mUploadJobNo.set((int) dic.mRowid);
            if (dic.mJobUploadPercentage == null)
            {
                dic.mJobUploadPercentage = new JobUploadPercentage();
            }
            // Progress is seeded from LoadUploadedInfo before any network work, so the UI shows
            // the starting percentage.
            dic.mJobUploadPercentage.LoadUploadedInfo(dic);
            dic.SetUploadPercentage(dic.mJobUploadPercentage.m_percentage);
            dic.mUploading.set(true);
            WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();

            if (!isItValidUploadPCMJob(dic))
            {
                return false;
            }
            dic.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD;
            String audioFileName = uploadPCMAudioFile(dic);
            if (audioFileName == null)
            {
                dic.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_AUDIOFILE_FAILED;
                return false;
            }
            dic.mJobUploadPercentage.CalculatePercentage();
            dic.SetUploadPercentage(dic.mJobUploadPercentage.m_percentage);
            WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();
            success = WsMobService.UploadJobRecordWithCensus3(dic, audioFileName);
            if (success)
            {
                dic.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
                WsAndroidMDDbAdapter.UpdateJobStatusQueue(dic, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
            } else
            {
                dic.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD4_FAILED;
            }
            if (success)
            {
                WsAndroidMDDbAdapter.DeleteJobUploadInfoFiles((int) dic.mRowid);
            }
        } catch (Exception e)
        {
            dic.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED;
            return false;
        } finally
        {
            WsAndroidMDApplication.mApp.mUploadJobNo.set(0);
            dic.mUploading.set(false);
            WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();
        }
        return success;
    }

    /**
     * Uploads the job's audio as a WAV stream in chunks of up to 262144 bytes, resuming from the
     * progress saved by FileUploadInfo. Returns the server's temporary audio file name on
     * completion, or null on any failure or exception.
     */
    private String uploadPCMAudioFile(WsTableDictation dic)
    {
        try
        {
            AudioUploadInfo info = new AudioUploadInfo();
            FileUploadInfo fileInfo = new FileUploadInfo((int) dic.mRowid, true);
            fileInfo.LoadUploadInfo();
            int previouslyUploadedBytes = 0;
            // A saved partial upload is checked with the server. -8888 returns the saved name
            // without sending anything, -6666 restarts from byte 0, and any other value becomes
            // the resume offset.
            if (fileInfo.mUploadedServerBytes > 0 && fileInfo.mUploadedServerTempAudioFileName != null)
            {
                previouslyUploadedBytes = WsMobService.CheckUploadingAudioFileLength(fileInfo.mUploadedServerTempAudioFileName);
                if (previouslyUploadedBytes == -8888)
                {
                    return fileInfo.mUploadedServerTempAudioFileName;
                } else
                    if (previouslyUploadedBytes == -6666)
                    {
                        previouslyUploadedBytes = 0;
                    }
            }
            // Restarting also drops the old server name, so info starts with no file name.
            if (previouslyUploadedBytes == 0)
            {

                fileInfo.mUploadedServerTempAudioFileName = null;
                fileInfo.mUploadedServerBytes = 0;
            }
            info.mAudioFileName = fileInfo.mUploadedServerTempAudioFileName;
            long totalUploadedBytes = previouslyUploadedBytes;
            WsPCMSegmentFile pcmFile = new WsPCMSegmentFile();
            pcmFile.LoadAudioSegInfo(dic);


            // Stream length is the PCM byte count plus WAV_HEADER_SIZE; if the server already
            // holds exactly that many bytes, the saved name is returned without reading audio.
            long totalLen = pcmFile.mTotalBytes.get() + WsGlobal.WAV_HEADER_SIZE;
            if (totalUploadedBytes == totalLen && totalLen > 0)
            {
                return info.mAudioFileName;
            }
            pcmFile.startPlaying();
            int bytesReadFromAudioFile = previouslyUploadedBytes;
            dic.mJobUploadPercentage.m_totalUploadedAudioBytes = totalUploadedBytes;
            dic.mJobUploadPercentage.CalculatePercentage();
            dic.SetUploadPercentage(dic.mJobUploadPercentage.m_percentage);
            WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();
            // Each pass reads from offset bytesReadFromAudioFile, sends the chunk, and requires
            // the server-reported length to equal offset plus chunk size. Example: offset 262144
            // and a full 262144-byte chunk must come back as 524288; that progress is then saved,
            // so a later call resumes there.
            while (bytesReadFromAudioFile < totalLen)
            {
                int readLength = pcmFile.getAudioFilePCMData(m_data, bytesReadFromAudioFile);
                // A zero-length read ends the loop early and the current server name is returned.
                if (readLength == 0)
                {
                    break;
                }
                if (!WsMobService.UploadFile(info, m_data, 0, readLength))
                {
                    return null;
                }
                if (info.mAudioFileName.length() < 1)
                {
                    return null;
                }
                totalUploadedBytes = info.mAudioLength;
                if (totalUploadedBytes == bytesReadFromAudioFile + readLength)
                {
                    fileInfo.mUploadedServerTempAudioFileName = info.mAudioFileName;
                    fileInfo.mUploadedServerBytes = bytesReadFromAudioFile + readLength;
                    fileInfo.SaveUploadInfo();
                    dic.mJobUploadPercentage.m_totalUploadedAudioBytes = fileInfo.mUploadedServerBytes;
                    dic.mJobUploadPercentage.CalculatePercentage();
                    dic.SetUploadPercentage(dic.mJobUploadPercentage.m_percentage);
                    WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();

                    bytesReadFromAudioFile += readLength;
                } else
                {
                    // A length mismatch discards the saved progress, so the next attempt restarts
                    // at byte 0.
                    fileInfo.mUploadedServerTempAudioFileName = null;
                    fileInfo.mUploadedServerBytes = 0;
                    fileInfo.SaveUploadInfo();
                    return null;
                }

            }
            return info.mAudioFileName;

        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * A job is valid when its recording lasts at least WS_JOB_MINIMUM_JOB_LENGTH, as measured by
     * BytesToMillionSeconds, and its WAV file exists as a regular file. A too-short job keeps its
     * measured length in mTIME_MS and a missing file sets mTIME_MS to 0; in both cases the job
     * returns to draft status. An exception returns false without changing the status.
     */
    private boolean isItValidUploadPCMJob(WsTableDictation dic)
    {
        try
        {
            WsPCMSegmentFile pcmFile = new WsPCMSegmentFile();
            pcmFile.LoadAudioSegInfo(dic);
            pcmFile.OpenAudioFile();
            pcmFile.CloseAudioFile();
            long millionSeconds = pcmFile.BytesToMillionSeconds(pcmFile.mTotalBytes.get());
            if (millionSeconds < WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH)
            {
                dic.mTIME_MS = (int) millionSeconds;
                WsAndroidMDDbAdapter.UpdateJobStatusQueue(dic, WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT);
                return false;
            }
            boolean bret = false;
            File audioFile = WsAndroidMDApplication.mWsStorage.getJobWavFile((int) dic.mRowid);
            if (audioFile != null)
            {
                if (audioFile.isFile())
                {
                    bret = true;
                }
            }
            if (bret)
            {
                return true;
            }
            dic.mTIME_MS = 0;
            WsAndroidMDDbAdapter.UpdateJobStatusQueue(dic, WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT);
        } catch (Exception e)
        {
        }
        return false;
    }

    private void updateServerJobInfo(WsTableDictation dic)
    {

    }
}
