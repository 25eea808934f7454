/*
 * Syncs three kinds of app data with a cloud server through form-encoded HTTP POSTs: daily history
 * records, daily micro-activity arrays and the user's settings. Each public call writes its
 * request into shared static fields (action, date range, JSON payload, callback) and starts a new
 * thread that runs one of the worker Runnables. The worker reads those fields, posts the form and,
 * on a 200 reply, parses the body with Gson and merges it into the lists in Common, replaces them,
 * or compares timestamps to decide which side wins. Callbacks are then posted to the Handler.
 * initCloud must run before any other call, because it creates that Handler and the
 * today/dayAfterToday strings. The gen*JSON and convertFrom* helpers convert in both directions
 * between local byte/short arrays and the hex strings sent to the server.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CloudStorage {
    /**
     * Fallback server address, used by getBaseURL when the preferences hold no "cloudURL" entry.
     */
    private static final String baseURL = "https://cloud-sync.example/";

    // the server's address: the "cloudURL" setting of the app's preferences, else baseURL
    static String getBaseURL() {
        // Preferences are read on every call, so a changed "cloudURL" applies to the next request
        // without a restart; Common.mActivity must already be set.
        return Common.mActivity.getApplicationContext()
                .getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).getString("cloudURL", baseURL);
    }
    /**
     * The phone's MAC address with its separators removed, set by initCloud and passed to
     * Auth.getLid.
     */
    static String macAddress;
    static String curTable;
    private static String curAction;
    /**
     * History request parameters, read by postHistoryData when its worker thread runs; a null or
     * empty date is left out of the form.
     */
    static String historyStartDate;
    static String historyEndDate;
    static String historyAction;
    static String historyJSON;
    /**
     * Micro-activity request parameters, read the same way by postMicroActivityData.
     */
    static String microActivityStartDate;
    static String microActivityEndDate;
    static String microActivityAction;
    static String microActivityJSON;
    /**
     * Setting request parameters; the two dates are sent only when non-empty, and settingAction
     * selects the branch in postSettingData.
     */
    static String settingStartDate;
    static String settingEndDate;
    static String settingAction;
    static String settingJSON;
    static String curJSON;
    /**
     * Body of the latest "get" or "lastupdated" response; every worker thread writes it.
     */
    static String resultJSON;
    private static final String passphrase = "";
    private static final int LOAD_SETTING = 1;
    private static final int SAVE_SETTING = 2;
    /**
     * Created in initCloud on the calling thread, so posted callbacks run on that thread's Looper
     * rather than on the worker thread.
     */
    static Handler handler;
    /**
     * Both are formatted with Common.dateFormat once, in initCloud, and are not refreshed
     * afterwards, so they keep the day on which initCloud ran.
     */
    static String today;
    static String dayAfterToday;
    static String startDate;
    static String endDate;
    /**
     * Set by the setting timestamp comparison to SETTING_JUST_UPDATED_CLOUD or
     * SETTING_JUST_UPDATED_LOCAL; nothing in this class resets it to SETTING_NONE_UPDATED.
     */
    public static int settingUpdatedFlag = 0;
    public static final int SETTING_NONE_UPDATED = 0;
    public static final int SETTING_JUST_UPDATED_CLOUD = 1;
    public static final int SETTING_JUST_UPDATED_LOCAL = 2;
    /**
     * Filled from the integer body of a "count" reply for each table.
     */
    public static int netHistoryCount = 0;
    public static int netMicroActivityCount = 0;
    public static int netSettingCount = 0;
    /**
     * Callback of the most recent call for each table; the worker Runnable copies it when the
     * thread starts.
     */
    static Runnable historyCustomRunnable;
    static Runnable microActivityCustomRunnable;
    static Runnable settingCustomRunnable;


    // @public
    public static void initCloud() {
        // Same setup as initCloud(callback), with no callback to run once the lid is known.
        CloudStorage.initCloud(null);
    }

    /**
     * Asks Auth for the user id (lid) when a MAC address is stored, then creates the Handler and
     * the date strings that every later request relies on; the callback runs only through the lid
     * path.
     */
    public static void initCloud(final Runnable callback) {
        // With an empty stored MAC, no lid request is made and the callback is never run; the
        // Handler and the dates are still set up below.
        if (!Common.mPhoneSetting.macAddress.equals("")) {
            // generate user name (lid)
            final Runnable lidCallback = new Runnable() {
                @Override
                public void run() {
                    // Copies the lid that Auth produced into the phone settings and persists them,
                    // before the caller's callback is queued.
                    Common.mPhoneSetting.lid = Auth.lid;
                    LocalStorage.savePhoneSetting();
                    if (callback != null) {
                        // The callback goes through the Handler, so it runs on the thread that
                        // called initCloud.
                        handler.post(callback);
                    }
                }
            };

            // Keeps characters 0-1, 3-4, 6-7, 9-10, 12-13 and 15-16, which drops the five
            // separators of a colon form MAC: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". A stored
            // value shorter than 17 characters throws StringIndexOutOfBoundsException.
            macAddress = Common.mPhoneSetting.macAddress.substring(0, 2)
                    + Common.mPhoneSetting.macAddress.substring(3, 5)
                    + Common.mPhoneSetting.macAddress.substring(6, 8)
                    + Common.mPhoneSetting.macAddress.substring(9, 11)
                    + Common.mPhoneSetting.macAddress.substring(12, 14)
                    + Common.mPhoneSetting.macAddress.substring(15, 17);

            // Hands lidCallback to Auth together with the stripped MAC and the stored user name;
            // the callback reads Auth.lid when it runs.
            Auth.mAuth.getLid(macAddress, Common.mPhoneSetting.userName,
                    lidCallback);
        }

        // Assigned after the getLid call, and every post or postDelayed in this class goes through
        // this instance.
        handler = new Handler();

        Calendar cal = Calendar.getInstance();
        today = Common.dateFormat.format(cal.getTime());
        // dayAfterToday is one day past today, for example the day after D when today formats day
        // D; the purges use it as their lower date bound.
        dayAfterToday = Common.dateFormat.format(DateUtil.addDays(
                cal.getTime(), 1));
    }

    // @public
    public void loadSetting() {
        loadSetting(null);
    }

    // @public
    public void loadSetting(final Runnable runnable) {
        // settingAction is not set here, because postGetSettingData always sends "get" on its own.
        settingCustomRunnable = runnable;

        // The request runs on its own thread, so this returns at once; the result arrives only
        // through the callback or the shared fields.
        new Thread(postGetSettingDataRunnable).start();
    }

    // @public
    public void saveSetting() {
        saveSetting(null);
    }

    // @public
    public void saveSetting(final Runnable runnable) {
        // With "set", postSettingData sends the JSON payload in place of the lid and the dates.
        settingAction = "set";
        // The payload is a snapshot of Common.mSetting taken now, on the calling thread, before
        // the worker starts.
        settingJSON = genSettingJSON();
        settingCustomRunnable = runnable;

        new Thread(postSettingDataRunnable).start();
    }

    // @public
    public void loadNumHist() {
        loadNumHist(null);
    }

    // @public
    public void loadNumHist(final Runnable runnable) {
        // A "count" reply body is parsed as an integer into netHistoryCount before the callback is
        // posted.
        historyAction = "count";
        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void loadNumMicroActivity() {
        loadNumMicroActivity(null);
    }

    // @public
    public void loadNumMicroActivity(final Runnable runnable) {
        microActivityAction = "count";
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable).start();
    }

    // @public
    public void deleteHistory() {
        deleteHistory(null);
    }

    // @public
    public void deleteHistory(final Runnable runnable) {
        // The request keeps the history start and end dates left by the previous call, because
        // this method does not reset them.
        historyAction = "delete";
        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void deleteMicroActivity() {
        deleteMicroActivity(null);
    }

    // @public
    public void deleteMicroActivity(final Runnable runnable) {
        microActivityAction = "delete";
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable).start();
    }

    // @public
    public void deleteSetting() {
        deleteSetting(null);
    }

    // @public
    public void deleteSetting(final Runnable runnable) {
        // A setting "delete" sends only the action, the table and the lid; postSettingData adds
        // dates only for "get".
        settingAction = "delete";
        settingCustomRunnable = runnable;

        new Thread(postSettingDataRunnable)
                .start();
    }

    // @public
    public void loadHistory() {
        loadHistory(null);
    }

    // @public
    public void loadHistory(Runnable runnable) {
        // An end date of today with no start date asks for every record up to today.
        historyAction = "get";
        historyEndDate = today;
        historyStartDate = null;
        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void loadHistoryDelta(String date) {
        loadHistoryDelta(null, date);
    }

    public void loadHistoryDelta(Runnable runnable, String date) {
        historyAction = "get";
        historyEndDate = today;
        // Requests records from date through today, so only days from date onward are fetched.
        historyStartDate = date;
        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    // this removes records dated after today
    public void purgeHistoryInvalidDate() {
        // Start dayAfterToday with no end date: the delete covers every record dated after today.
        historyAction = "delete";
        historyStartDate = dayAfterToday;
        historyEndDate = null;
        historyCustomRunnable = null;

        new Thread(postHistoryDataRunnable).start();

        // second delete request after 100ms, with the same date limit
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the Handler thread 100 ms later with the same form, because an empty end
                // date is skipped just like null.
                historyAction = "delete";
                historyEndDate = "";
                historyStartDate = dayAfterToday;
                historyCustomRunnable = null;

                new Thread(postHistoryDataRunnable).start();
            }
        }, 100);
    }

    // @public
    // this removes records dated after today
    public void purgeMicroActivityInvalidDate() {
        // Same purge as purgeHistoryInvalidDate, applied to the "activity" table.
        microActivityAction = "delete";
        microActivityStartDate = dayAfterToday;
        microActivityEndDate = null;
        microActivityCustomRunnable = null;

        new Thread(postMicroActivityDataRunnable).start();

        // second delete request after 100ms, with the same date limit
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Identical second delete for micro-activity, queued 100 ms after the first.
                microActivityAction = "delete";
                microActivityEndDate = "";
                microActivityStartDate = dayAfterToday;
                microActivityCustomRunnable = null;


                new Thread(postMicroActivityDataRunnable).start();
            }
        }, 100);
    }

    /**
     * The history purge sends at 0 and 100 ms, and the micro-activity purge is queued at 200 ms,
     * so its two requests go at about 200 and 300 ms. The request fields are static, so each
     * worker has to read them before the next call overwrites them.
     */
    public void purgeInvalidDate() {
        purgeHistoryInvalidDate();
        // wait for first deleting done
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the Handler thread and relies on handler and dayAfterToday from
                // initCloud.
                purgeMicroActivityInvalidDate();
            }
        }, 200);
    }

    // @public
    public void saveHistoryFrom(final String date) {
        // Uploads local history from date onward, without a callback.
        saveHistoryFrom(null, date);
    }

    // @public
    public void saveHistory() {
        // Uploads the whole local history, without a callback.
        saveHistory(null);
    }

    // @public
    public void saveHistoryFrom(final Runnable runnable, final String date) {
        // genHistoryJSONFrom picks records whose date string compares greater than or equal to
        // date.
        historyAction = "set";
        // generate local Storage json string
        historyJSON = genHistoryJSONFrom(date);

        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void saveHistory(final Runnable runnable) {
        historyAction = "set";
        // generate local Storage json string
        historyJSON = genHistoryJSON();

        historyCustomRunnable = runnable;

        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void saveTodayHistory() {
        // A toast is shown before the request is even sent, so it does not confirm that the upload
        // succeeded.
        Common.printToast("Today History Data Synced to Cloud - saveTodayHistory()");
        historyAction = "set";

        // generate local Storage json string
        historyJSON = genTodayHistoryJSON();
        // Only records whose date equals the current day's formatted date go into historyJSON.
        historyCustomRunnable = null;
        new Thread(postHistoryDataRunnable).start();
    }

    // @public
    public void loadMicroActivity() {
        loadMicroActivity(null);
    }

    // @public
    public void loadMicroActivity(Runnable runnable) {
        // Fetches every micro-activity record up to today; the end date is the today string from
        // initCloud.
        microActivityAction = "get";
        microActivityEndDate = today;
        microActivityStartDate = null;
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable)
                .start();
    }

    // @public
    public void loadMicroActivityDelta(String date) {
        loadMicroActivityDelta(null, date);
    }

    public void loadMicroActivityDelta(Runnable runnable, String date) {
        microActivityAction = "get";
        microActivityEndDate = today;
        // Limits the fetch to records from date through today.
        microActivityStartDate = date;
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable).start();
    }

    // @public
    public void saveMicroActivityFrom(String date) {
        saveMicroActivityFrom(null, date);
    }

    // @public
    public void saveMicroActivity() {
        saveMicroActivity(null);
    }

    // @public
    public void saveMicroActivityFrom(final Runnable runnable,
                                      final String date) {
        // Only records from date onward are encoded into microActivityJSON.
        microActivityAction = "set";
        // generate local Storage json string
        microActivityJSON = genMicroActivityJSONFrom(date);
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable).start();
    }

    // @public
    public void saveMicroActivity(final Runnable runnable) {
        microActivityAction = "set";
        // generate local Storage json string
        microActivityJSON = genMicroActivityJSON();
        microActivityCustomRunnable = runnable;

        new Thread(postMicroActivityDataRunnable).start();
    }

    /**
     * Worker body for every history request; it reads the callback when the thread starts, so a
     * later call can still swap it in before that moment.
     */
    Runnable postHistoryDataRunnable = new Runnable() {
        @Override
        public void run() {
            Runnable runnable = historyCustomRunnable;

            postHistoryData(runnable);

        }
    };

    /**
     * Worker body for every micro-activity request; it copies the shared callback the same way.
     */
    Runnable postMicroActivityDataRunnable = new Runnable() {
        @Override
        public void run() {
            Runnable runnable = microActivityCustomRunnable;

            postMicroActivityData(runnable);

        }
    };

    /**
     * Worker body for "set" and "delete" setting requests; loadSetting uses
     * postGetSettingDataRunnable instead.
     */
    Runnable postSettingDataRunnable = new Runnable() {
        @Override
        public void run() {
            Runnable runnable = settingCustomRunnable;

            postSettingData(runnable);

        }
    };

    Runnable postGetSettingDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Passes the callback captured at thread start on to postGetSettingData.
            Runnable runnable = settingCustomRunnable;
            postGetSettingData(runnable);
        }
    };

    // @public
    public void postHistoryData(Runnable runnable) {
        // A fresh client is built for each request, so connections are not reused between calls.
        HttpClient httpclient = getNewHttpClient();
        // Every table and action goes to the same endpoint under the base address; the request
        // kind travels only in the form fields.
        HttpPost httppost = new HttpPost(getBaseURL() + "YOUR_API_KEY" + "/");
        // a later call may change historyAction while this request is under way
        final String action = historyAction;

        try {
            // Capacity 2 is only an initial size; the list grows to as many as five pairs.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("action", action));
            pairs.add(new BasicNameValuePair("table", "history"));
            // Non-"set" requests name the user by lid and may add a date range; a "set" request
            // sends only the JSON, whose records each carry LID.
            if (!action.equals("set")) {
                pairs.add(new BasicNameValuePair("", Auth.lid));
                if (action.equals("get") || action.equals("delete")) {
                    // Null and empty dates are both skipped, so a date field is sent only when it
                    // holds text.
                    if (historyStartDate != null && !historyStartDate.equals(""))
                        pairs.add(new BasicNameValuePair("start_date",
                                historyStartDate));
                    if (historyEndDate != null && !historyEndDate.equals(""))
                        pairs.add(new BasicNameValuePair("end_date",
                                historyEndDate));
                }
            } else {
                pairs.add(new BasicNameValuePair("json", historyJSON));
            }
            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            // Blocks this worker thread until the server replies or an IOException is thrown.
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (action == "get") {
                    // The body is read into the shared resultJSON before it is parsed.
                    resultJSON = EntityUtils.toString(entity);

                    if (resultJSON != null && !resultJSON.equals("")) // contains
                    // json
                    // string
                    {
                        // Without a callback the fetched rows are merged into local history by
                        // date; with one, local history is replaced by the fetched rows and then
                        // the callback is queued.
                        if (runnable == null)
                            mergeJSON("history", resultJSON);
                        else {
                            processNewJSON("history", resultJSON);
                            handler.post(runnable);

                        }
                    }
                } else if (action == "set") {
                    // The toast runs only after a 200 reply, unlike the one in saveTodayHistory.
                    Common.printToast("History Data Synced to Cloud: "
                            + Auth.lid);
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                } else if (action == "count") {
                    // The body must be a plain decimal integer; a NumberFormatException is not
                    // among the exceptions caught below.
                    netHistoryCount = Integer
                            .parseInt(EntityUtils.toString(entity));

                    if (runnable != null) {
                        handler.post(runnable);
                    }
                } else if (action == "delete") {
                    Common.printToast("CloudL: deleted history");
                    if (runnable != null) {
                        handler.post(runnable);
                    }

                }
            } else {
                // On any status other than 200 only a toast with the code is shown, and the
                // callback is not run.
                Common.printToast(Common.mActivity
                        .getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
                        + ":"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            // Transport and protocol failures end in a toast as well; no callback runs and no
            // retry is made.
            Common.printToast("Cloud: ClientProtocolException, " + e.getMessage());
        } catch (IOException e) {
            Common.printSysToast("Cloud: IOException, " + e.getMessage());
        }
    }

    // @public
    public void postMicroActivityData(Runnable runnable) {
        // Same request flow as postHistoryData, sent for the "activity" table with the
        // micro-activity fields.
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(getBaseURL() + "YOUR_API_KEY" + "/");
        // a later call may change microActivityAction while this request is under way
        final String action = microActivityAction;

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("action", action));
            pairs.add(new BasicNameValuePair("table", "activity"));
            if (!action.equals("set")) {
                pairs.add(new BasicNameValuePair("", Auth.lid));
                if (action.equals("get")
                        || action.equals("delete")) {
                    if (microActivityStartDate != null
                            && !microActivityStartDate.equals("")) {
                        pairs.add(new BasicNameValuePair("start_date",
                                microActivityStartDate));
                        // Each date that is actually sent is also shown as a toast.
                        Common.printToast("start_date: " + microActivityStartDate);
                    }
                    if (microActivityEndDate != null
                            && !microActivityEndDate.equals("")) {
                        pairs.add(new BasicNameValuePair("end_date",
                                microActivityEndDate));
                        Common.printToast("end_date: " + microActivityEndDate);
                    }
                }
            } else {
                pairs.add(new BasicNameValuePair("json", microActivityJSON));
            }
            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (action == "get") {
                    resultJSON = EntityUtils.toString(entity);

                    Common.printToast("sleep resultJSON:" + resultJSON);

                    if (resultJSON != null && !resultJSON.equals("")) // contains
                    // json
                    // string
                    {
                        // With no callback the records are merged by date; with one, local
                        // micro-activity is replaced before the callback is queued.
                        if (runnable == null)
                            mergeJSON("activity", resultJSON);
                        else {
                            processNewJSON("activity", resultJSON);
                            handler.post(runnable);

                        }
                    }
                } else if (action == "set") {
                    Common.printToast("Sleep Data Synced to Cloud: "
                            + Auth.lid);
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                } else if (action == "count") {
                    // A "count" reply must be a decimal integer, which is stored in
                    // netMicroActivityCount.
                    netMicroActivityCount = Integer.parseInt(EntityUtils
                            .toString(entity));

                    if (runnable != null) {
                        handler.post(runnable);
                    }
                } else if (action == "delete") {
                    // A delete posts the callback after a 200 reply without showing a toast.
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                }
            } else {
                Common.printToast(Common.mActivity
                        .getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
                        + ":"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            Common.printToast("Cloud: ClientProtocolException, " + e.getMessage());
        } catch (IOException e) {
            Common.printSysToast("Cloud: IOException, " + e.getMessage());
        }
    }

    // @public
    public void postSettingData(Runnable runnable) {
        // Same request flow for the "setting" table, but it reads the shared settingAction
        // directly each time instead of copying it first.
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(getBaseURL() + "YOUR_API_KEY" + "/");

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("action", settingAction));
            pairs.add(new BasicNameValuePair("table", "setting"));
            if (!settingAction.equals("set")) {
                pairs.add(new BasicNameValuePair("", Auth.lid));// id of this user
                // Only "get" adds the date range; "delete" and "count" send just the action, the
                // table and the lid.
                if (settingAction.equals("get")) {
                    if (settingStartDate != null && !settingStartDate.equals(""))
                        pairs.add(new BasicNameValuePair("start_date",
                                settingStartDate));
                    if (settingEndDate != null && !settingEndDate.equals(""))
                        pairs.add(new BasicNameValuePair("end_date",
                                settingEndDate));
                }
            } else {
                // The payload built by genSettingJSON is sent and also shown in a toast.
                pairs.add(new BasicNameValuePair("json", settingJSON));
                Common.printToast("" + settingJSON);
            }
            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (settingAction == "get") {
                    resultJSON = EntityUtils.toString(entity);

                    if (resultJSON != "" && resultJSON != null) // contains
                    // json
                    // string
                    {
                        // Both branches apply the same timestamp comparison for settings; the only
                        // difference is that the callback is queued after processNewJSON.
                        if (runnable == null) {
                            processNewJSONWithDateComparison("setting", resultJSON);
                        } else {
                            processNewJSON("setting", resultJSON);
                            handler.post(runnable);
                        }
                    }
                } else if (settingAction == "set") {
                    Common.printToast("Setting Data Synced to Cloud: "
                            + Auth.lid);
                    if (runnable != null) {
                        handler.post(runnable);
                    }

                } else if (settingAction == "count") {
                    // The integer body of a setting "count" reply goes into netSettingCount.
                    netSettingCount = Integer.parseInt(EntityUtils
                            .toString(entity));

                    if (runnable != null) {
                        handler.post(runnable);
                    }
                } else if (settingAction == "delete") {
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                }
            } else {
                Common.printToast(Common.mActivity
                        .getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
                        + ":"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            Common.printToast("Cloud: ClientProtocolException");
        } catch (IOException e) {
            Common.printSysToast("Cloud: IOException");
        }

    }

    // @public
    public void postGetSettingData(Runnable runnable) {
        // Always sends a "get" for the "setting" table, whatever settingAction holds, and adds the
        // setting dates when they are non-empty.
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(getBaseURL() + "YOUR_API_KEY" + "/");

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("action", "get"));
            pairs.add(new BasicNameValuePair("table", "setting"));
            pairs.add(new BasicNameValuePair("", Auth.lid));// id of this user
            Common.printToast("" + Auth.lid);

            if (settingStartDate != null && !settingStartDate.equals(""))
                pairs.add(new BasicNameValuePair("start_date",
                        settingStartDate));
            if (settingEndDate != null && !settingEndDate.equals(""))
                pairs.add(new BasicNameValuePair("end_date", settingEndDate));
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            Common.printToast("=======" + settingStartDate + ":" + settingEndDate);
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                // The body is stored in resultJSON and shown in a toast before it is checked.
                resultJSON = EntityUtils.toString(entity);
                Common.printToast("" + resultJSON);

                if (resultJSON != null && !resultJSON.equals("")) // contains json
                // string
                {
                    Common.printToast("" + runnable + ";resultJSON:"
                            + resultJSON);
                    // With a callback the reply goes through processNewJSON and the callback is
                    // queued; without one it goes through the timestamp comparison. Both paths
                    // apply the same rule to settings.
                    if (runnable != null) {
                        processNewJSON("setting", resultJSON);
                        handler.post(runnable);
                    } else {
                        processNewJSONWithDateComparison("setting", resultJSON);
                    }
                }
            } else {
                Common.printToast(Common.mActivity
                        .getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
                        + ":"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            Common.printToast("Cloud: ClientProtocolException, " + e.getMessage());
        } catch (IOException e) {
            Common.printSysToast("Cloud: IOException, " + e.getMessage());
        }
    }

    /**
     * Merges server rows into the local lists by date. Each server record replaces every local
     * record with the same date, and server dates missing locally are appended; the list is then
     * sorted and the visible fragments are refreshed on the UI thread. For example, local dates A
     * and B merged with server dates B and C give A, the server's B, and C. Only the "history" and
     * "activity" tables are handled.
     */
    static void mergeJSON(String table, String jsonStr) {
        Gson gson = new Gson();

        if (jsonStr != "" && jsonStr != null) {
            if (table == "history") {
                // Turns values like HEX(0a0b) into plain hex strings, 0a0b, before parsing; every
                // ")" in the body is removed, not only the ones that close a HEX(.
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");

                // The TypeToken keeps the ArrayList element type for Gson, which generic erasure
                // would otherwise lose.
                List<NetHistory> networkHistory = gson.fromJson(jsonStr,
                        new TypeToken<ArrayList<NetHistory>>() {
                        }.getType());

                // Gson yields null when the body parses to JSON null, in which case nothing is
                // merged and the UI is left unchanged.
                if (networkHistory == null) {
                    Common.printToast("Null networkHistory object");
                    return;
                }

                // merge history
                Common.networkHistory = convertFromNetHistory(networkHistory);

                // The network copy is also kept in Common.networkHistory, which other code can
                // read after the merge.
                for (int i = 0; i < Common.networkHistory.size(); i++) {
                    // loop through previous to see if there is any history
                    // changes on this day
                    boolean dateExist = false;
                    // The inner loop does not stop at the first match, so every local entry with
                    // that date is overwritten.
                    for (int j = 0; j < Common.history.size(); j++) {
                        if (Common.history.get(j).date
                                .equals(Common.networkHistory.get(i).date)) {
                            Common.history.set(j, Common.networkHistory.get(i));
                            dateExist = true;
                        }
                    }
                    // if this date is not in local storage, add the
                    // network record to it
                    if (!dateExist) {
                        // Appended at the end; the sort that follows restores date order.
                        Common.history.add(Common.networkHistory.get(i));
                    }
                }

                // keep records sorted by date
                BLE.sortHistory();

                // The display date string and the UI refresh are skipped when the merged history
                // is still empty.
                if (Common.history.size() > 0) // do not display selected day if
                // history is empty
                {
                    // set display date
                    Common.genHistoryDateString();

                    // The refresh is queued only when both the activity fragment's root view and
                    // the history fragment's view exist.
                    if (Common.getActivityFragment().rootView != null
                             && Common.getHistoryFragment().mView != null) {

                        // push the updates and keep the changes on the UI
                        // thread
                        Common.mActivity.runOnUiThread(new Runnable() {
                            // Views must be changed on the main thread, and this method runs on
                            // the worker thread, so the refresh is queued with runOnUiThread.
                            @Override
                            public void run() {

                                // update home fragment UI
                                Common.getActivityFragment()
                                        .setFragmentPageViewer(); // update
                                Common.getActivityFragment().rootView
                                        .invalidate(); // activate onDraw event

                                // update history fragment UI
                                HistoryGraphFragment
                                        .resetCurHistoryIndex();
                                HistoryListFragment
                                        .addHistoryRow();
                                HistoryDateWeekFragment.setContent();
                                HistoryDateMonthFragment.setContent();

                                // back to current index
                                HistoryGraphFragment
                                        .updateGraph();

                            }
                        });
                    }
                }
                // The toast runs even when no UI refresh was queued.
                Common.printToast("History Data loaded from Cloud: "
                        + Auth.lid);
            } else if (table == "activity")
            {
                // Same merge for micro-activity: the hex wrappers are stripped, the rows parsed,
                // and records matched by date.
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");

                List<NetMicroActivity> networkMicroActivity = gson.fromJson(
                        jsonStr, new TypeToken<ArrayList<NetMicroActivity>>() {
                        }.getType());

                if (networkMicroActivity == null) {
                    Common.printToast("Null networkSleep object");
                    return;
                }

                // merge sleep
                Common.networkMicroActivity = convertFromNetMicroActivity(networkMicroActivity);

                for (int i = 0; i < Common.networkMicroActivity.size(); i++) {
                    // loop through previous to see if there is any history
                    // changes on this day
                    boolean dateExist = false;
                    // All local entries with the matching date are replaced, just as in the
                    // history branch.
                    for (int j = 0; j < Common.microActivity.size(); j++) {
                        if (Common.microActivity.get(j).date
                                .equals(Common.networkMicroActivity.get(i).date)) {
                            Common.microActivity.set(j,
                                    Common.networkMicroActivity.get(i));
                            dateExist = true;
                        }
                    }
                    // if this date is not in local storage, add the
                    // network record to it
                    if (!dateExist) {
                        Common.microActivity
                                .add(Common.networkMicroActivity.get(i));
                    }
                }

                // keep records sorted by date
                BLE.sortMicroActivity();

                // The merged count is shown as a toast.
                Common.printToast("micro.size:" + Common.microActivity.size());

                // Derived sleep data and display strings are rebuilt only when at least one record
                // exists.
                if (Common.microActivity.size() > 0) // do not display selected
                // day if history is
                // empty
                {
                    // convert to sleep fragment's format
                    Common.preprocessMicroActivityData();
                    // The sleep list data is regenerated after preprocessing and before the day,
                    // week and month strings are built.
                    Common.genSleepListData2();
                    // set display date
                    Common.genSleepDayString();
                    Common.genSleepWeekMonthString();

                    // This branch checks that the sleep fragment exists before reading its root
                    // view.
                    if (Common.getSleepFragment() != null
                            && Common.getSleepFragment().rootView != null) {

                        // push the updates and keep the changes on the UI
                        // thread
                        Common.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // reset back to current day
                                SleepGraphFragment
                                        .resetCurSleepIndex();
                                SleepListFragment.addSleepRow();
                                SleepDateDayFragment.setContent();
                                SleepDateWeekFragment.setContent();
                                SleepDateMonthFragment.setContent();

                                SleepGraphFragment.updateGraph();

                            }
                        });
                    }
                }
                Common.printToast("Micro Activity loaded from Cloud: "
                        + Auth.lid);
            }

        }
    }

    /**
     * Decides which side wins as a whole instead of merging record by record. The last record of
     * each list is taken as its latest date: if the local one is later the whole local list is
     * uploaded, if the cloud one is later the local list is replaced and persisted, and if they
     * are equal nothing changes. The "setting" table compares lastUpdatedTime stamps the same way.
     */
    static void processNewJSONWithDateComparison(String table, String jsonStr) {
        Gson gson = new Gson();

        if (jsonStr != "" && jsonStr != null) {
            if (table == "history") {
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");

                List<NetHistory> networkHistory = gson.fromJson(jsonStr,
                        new TypeToken<ArrayList<NetHistory>>() {
                        }.getType());

                if (networkHistory == null) {
                    Common.printToast("Null networkHistory object");
                    return;
                }

                // merge history
                Common.networkHistory = convertFromNetHistory(networkHistory);

                // An empty list leaves "" here, and parsing "" throws ParseException.
                String networkHistoryLatestDate = "";
                if (Common.networkHistory.size() != 0)
                    networkHistoryLatestDate = Common.networkHistory.get(
                            Common.networkHistory.size() - 1).date;

                String historyLatestDate = "";
                if (Common.history.size() != 0)
                    historyLatestDate = Common.history.get(
                            Common.history.size() - 1).date;

                Date d1 = null;
                Date d2 = null;

                try {
                    // Worked case: local last day 10 and cloud last day 12 make d2 later, so local
                    // history is replaced. A ParseException on either side returns at once, and
                    // the UI refresh below is skipped.
                    d1 = Common.dateFormat.parse(historyLatestDate);
                    d2 = Common.dateFormat.parse(networkHistoryLatestDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                if (d1 != null && d2 != null) {
                    if (d1.after(d2)) {
                        Common.printToast("Local History Data["
                                + historyLatestDate
                                + "]\n is More Update Then Cloud["
                                + networkHistoryLatestDate
                                + "]!\n Updating Cloud.");
                        // Starts a separate upload thread, which overwrites the shared
                        // historyAction and historyJSON fields.
                        Common.mCloudStorage.saveHistory(null);
                    } else if (d2.after(d1)) {
                        Common.printToast("Cloud History Data["
                                + networkHistoryLatestDate
                                + "]\n is More Update Then Local["
                                + historyLatestDate + "]!\n Updating Local.");
                        // Both fields now point to the same list object, so later edits to one
                        // show up in the other.
                        Common.history = Common.networkHistory;
                        LocalStorage.saveHistory();
                    }
                }

                // The refresh below runs in every case that reaches here, whether or not either
                // side won.
                if (Common.history.size() > 0) // do not display selected day if
                // history is empty
                {
                    // set display date
                    Common.genHistoryDateString();

                    if (Common.getActivityFragment().rootView != null
                             && Common.getHistoryFragment().mView != null) {

                        // push the updates and keep the changes on the UI
                        // thread
                        Common.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // update home fragment UI
                                Common.getActivityFragment()
                                        .setFragmentPageViewer(); // update
                                Common.getActivityFragment().rootView
                                        .invalidate(); // activate onDraw event

                                // update history fragment UI
                                HistoryGraphFragment
                                        .resetCurHistoryIndex();
                                HistoryListFragment
                                        .addHistoryRow();
                                HistoryDateWeekFragment.setContent();
                                HistoryDateMonthFragment.setContent();

                                // back to current index
                                HistoryGraphFragment
                                        .updateGraph();

                            }
                        });
                    }
                }
                Common.printToast("History Data loaded from Cloud: "
                        + Auth.lid);
            } else if (table == "activity")
            {
                // The micro-activity branch uses the same last-date rule as the history branch
                // above.
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");

                List<NetMicroActivity> networkMicroActivity = gson.fromJson(
                        jsonStr, new TypeToken<ArrayList<NetMicroActivity>>() {
                        }.getType());

                if (networkMicroActivity == null) {
                    Common.printToast("Null networkSleep object");
                    return;
                }

                // merge sleep
                Common.networkMicroActivity = convertFromNetMicroActivity(networkMicroActivity);

                String networkMicroActivityLatestDate = "";
                if (Common.networkMicroActivity.size() != 0)
                    networkMicroActivityLatestDate = Common.networkMicroActivity
                            .get(Common.networkMicroActivity.size() - 1).date;

                String microActivityLatestDate = "";
                if (Common.microActivity.size() != 0)
                    microActivityLatestDate = Common.microActivity
                            .get(Common.microActivity.size() - 1).date;

                Date d1 = null;
                Date d2 = null;

                try {
                    d1 = Common.dateFormat.parse(microActivityLatestDate);
                    d2 = Common.dateFormat.parse(networkMicroActivityLatestDate);
                } catch (ParseException e) {
                    // Unlike the history branch, a parse failure does not return: the dates stay
                    // null, the comparison is skipped, and the UI refresh still runs.
                    e.printStackTrace();
                }

                if (d1 != null && d2 != null) {
                    if (d1.after(d2)) {
                        Common.printToast("Local Micro Activity Data["
                                + microActivityLatestDate
                                + "]\n is More Update Then Cloud["
                                + networkMicroActivityLatestDate
                                + "]!\n Updating Cloud.");
                        // The whole local micro-activity list is sent through a new upload thread.
                        Common.mCloudStorage.saveMicroActivity(null);
                    } else if (d2.after(d1)) {
                        Common.printToast("Cloud Micro Activity Data["
                                + networkMicroActivityLatestDate
                                + "]\n is More Update Then Local["
                                + microActivityLatestDate + "]!\n Updating Local.");
                        // The local list becomes the cloud list and is saved at once.
                        Common.microActivity = Common.networkMicroActivity;
                        LocalStorage.saveMicroActivity();
                    }
                }

                Common.printToast("micro.size:" + Common.microActivity.size());

                if (Common.microActivity.size() > 0) // do not display selected
                // day if history is
                // empty
                {
                    // convert to sleep fragment's format
                    Common.preprocessMicroActivityData();
                    Common.genSleepListData2();
                    // set display date
                    Common.genSleepDayString();
                    Common.genSleepWeekMonthString();

                    if (Common.getSleepFragment() != null
                            && Common.getSleepFragment().rootView != null) {

                        // push the updates and keep the changes on the UI
                        // thread
                        Common.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // reset back to current day
                                SleepGraphFragment
                                        .resetCurSleepIndex();
                                SleepListFragment.addSleepRow();
                                SleepDateDayFragment.setContent();
                                SleepDateWeekFragment.setContent();
                                SleepDateMonthFragment.setContent();

                                SleepGraphFragment.updateGraph();

                            }
                        });
                    }
                }
                Common.printToast("Micro Activity loaded from Cloud: "
                        + Auth.lid);
            } else if (table == "setting") {
                // Drops the first and last characters, for example the brackets around a
                // one-element array, so that a single object remains for Gson.
                jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");
                NetSetting netSetting = gson.fromJson(jsonStr,
                        NetSetting.class);

                if (netSetting != null) {
                    // compare last updated time
                    Common.networkSetting = convertFromNetSetting(netSetting);

                    // An empty cloud timestamp leaves "" in place, its parse fails, and neither
                    // side is changed.
                    String networkSettingLastUpdatedTime = "";
                    if (!Common.networkSetting.lastUpdatedTime.equals(""))
                        networkSettingLastUpdatedTime = Common.networkSetting.lastUpdatedTime;

                    // a setting never saved on this phone is older than the cloud's
                    String settingLastUpdatedTime = "1970-01-01 00:00:00";
                    // With no local setting, or an empty timestamp, the fallback stamp makes any
                    // parsable cloud time the later one.
                    if (Common.mSetting != null)
                        if (!Common.mSetting.lastUpdatedTime.equals(""))
                            settingLastUpdatedTime = Common.mSetting.lastUpdatedTime;

                    if (Common.networkSetting != null) {
                        Date d1 = null;
                        Date d2 = null;

                        try {
                            d1 = Common.dateTimeFormat
                                    .parse(settingLastUpdatedTime);
                            d2 = Common.dateTimeFormat
                                    .parse(networkSettingLastUpdatedTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Equal timestamps match neither branch, so nothing is saved and
                        // settingUpdatedFlag keeps its value.
                        if (d1 != null && d2 != null) {
                            if (d1.after(d2)) // local setting wins
                            {
                                Common.printToast("Local Setting is More Update Then Cloud! Updating Cloud.");
                                // Uploads Common.mSetting on a new thread; genSettingJSON runs at
                                // once on the current thread.
                                Common.mCloudStorage.saveSetting(null);
                                settingUpdatedFlag = CloudStorage.SETTING_JUST_UPDATED_CLOUD;
                            } else if (d2.after(d1)) // cloud setting wins
                            {
                                Common.printToast("Cloud Setting is More Update Then Local! Updating Local.");
                                // The converted cloud setting becomes the local one and is
                                // persisted through LocalStorage.
                                Common.mSetting = Common.networkSetting;
                                LocalStorage.saveSetting();
                                settingUpdatedFlag = CloudStorage.SETTING_JUST_UPDATED_LOCAL;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For "history" and "activity" the local list is replaced outright by the server rows, with no
     * merge, no save to LocalStorage and no UI refresh; the caller's callback is queued
     * afterwards. For "setting" it applies the same timestamp rule as
     * processNewJSONWithDateComparison.
     */
    static void processNewJSON(String table, String jsonStr) {
        Gson gson = new Gson();

        if (jsonStr != "" && jsonStr != null) {
            if (table == "history") {
                // The HEX( wrappers and every ")" are removed before parsing, as in mergeJSON.
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");

                List<NetHistory> networkHistory = gson.fromJson(jsonStr,
                        new TypeToken<ArrayList<NetHistory>>() {
                        }.getType());

                // replace local history
                Common.history = convertFromNetHistory(networkHistory);

                Common.printToast("History Data loaded from Cloud: "
                        + Auth.lid);
            } else if (table == "activity")
            {
                // The wrappers are stripped inline, so the jsonStr logged below still contains
                // them.
                List<NetMicroActivity> networkMicroActivity = gson.fromJson(
                        jsonStr.replace("HEX(", "").replace(")", ""),
                        new TypeToken<ArrayList<NetMicroActivity>>() {
                        }.getType());

                Log.d("", "processNewJSON>sleep: " + jsonStr);

                // replace local sleep data
                Common.microActivity = convertFromNetMicroActivity(networkMicroActivity);

                Common.printToast("Sleep Data loaded from Cloud: "
                        + Auth.lid);
            } else if (table == "setting") {
                // The setting reply is unwrapped to a single object, as in the comparison method.
                jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
                jsonStr = jsonStr.replace("HEX(", "");
                jsonStr = jsonStr.replace(")", "");
                NetSetting netSetting = gson.fromJson(jsonStr,
                        NetSetting.class);

                if (netSetting != null) {
                    // compare last updated time
                    Common.networkSetting = convertFromNetSetting(netSetting);

                    // a setting never saved on this phone is older than the cloud's
                    String networkSettingLastUpdatedTime = "", settingLastUpdatedTime = "1970-01-01 00:00:00";
                    // An empty cloud timestamp stays "", its parse fails, and both settings are
                    // left as they are.
                    if (!Common.networkSetting.lastUpdatedTime.equals("")) {
                        networkSettingLastUpdatedTime = Common.networkSetting.lastUpdatedTime;
                    }
                    if (Common.mSetting != null)
                        if (!Common.mSetting.lastUpdatedTime.equals("")) {
                            settingLastUpdatedTime = Common.mSetting.lastUpdatedTime;
                        }

                    if (Common.networkSetting != null) {
                        Date d1 = null;
                        Date d2 = null;

                        try {
                            d1 = Common.dateTimeFormat
                                    .parse(settingLastUpdatedTime);
                            d2 = Common.dateTimeFormat
                                    .parse(networkSettingLastUpdatedTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The later timestamp wins; when they are equal nothing happens.
                        if (d1 != null && d2 != null) {
                            if (d1.after(d2)) // local setting wins
                            {
                                Common.printToast("Local Setting is More Update Then Cloud! Updating Cloud.");
                                Common.mCloudStorage.saveSetting(null);
                                settingUpdatedFlag = CloudStorage.SETTING_JUST_UPDATED_CLOUD;
                            } else if (d2.after(d1)) // cloud setting wins
                            {
                                Common.printToast("Cloud Setting is More Update Then Local! Updating Local.");
                                Common.mSetting = Common.networkSetting;
                                LocalStorage.saveSetting();
                                settingUpdatedFlag = CloudStorage.SETTING_JUST_UPDATED_LOCAL;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a Setting from the server's string fields, parsing each one on its own so that one
     * bad value does not discard the rest. A field that fails to parse, including a missing (null)
     * one, since parseInt(null) throws NumberFormatException, takes the value from the current
     * Common.mSetting, which must then be non-null. Flag fields are hex and counts are decimal.
     */
    static Setting convertFromNetSetting(NetSetting netSetting) {
        Setting ret = new Setting();

        try {
            // Read as hex and kept to 8 bits: "01" gives 1, and "ff" gives 255, which becomes -1
            // as a byte.
            ret.gender = (byte) (Integer.parseInt(netSetting.GENDER, 16) & 0xff);
        } catch (NumberFormatException e) {
            ret.gender = Common.mSetting.gender;
        }
        try {
            // Decimal string, for example "30" gives 30.
            ret.age = Integer.parseInt(netSetting.AGE);
        } catch (NumberFormatException e) {
            ret.age = Common.mSetting.age;
        }
        try {
            ret.height = Integer.parseInt(netSetting.HEIGHT);
        } catch (NumberFormatException e) {
            ret.height = Common.mSetting.height;
        }
        try {
            ret.weight = Integer.parseInt(netSetting.WEIGHT);
        } catch (NumberFormatException e) {
            ret.weight = Common.mSetting.weight;
        }
        try {
            ret.sLength = Integer.parseInt(netSetting.SLENGTH);
        } catch (NumberFormatException e) {
            ret.sLength = Common.mSetting.sLength;
        }

        try {
            // Hex and masked to one byte, as gender is.
            ret.hr24 = (byte) (Integer.parseInt(netSetting.HR24, 16) & 0xff);
        } catch (NumberFormatException e) {
            ret.hr24 = Common.mSetting.hr24;
        }

        try {
            ret.goalAlert = (byte) (Integer.parseInt(netSetting.GOALALERT,
                    16) & 0xff);
        } catch (NumberFormatException e) {
            ret.goalAlert = Common.mSetting.goalAlert;
        }
        try {
            // Decimal, not hex, because genSettingJSON writes goal with plain string
            // concatenation.
            ret.goal = Integer.parseInt(netSetting.GOAL);
        } catch (NumberFormatException e) {
            ret.goal = Common.mSetting.goal;
        }

        try {
            ret.goalUnit = (byte) (Integer.parseInt(netSetting.GOALUNIT,
                    16) & 0xff);
        } catch (NumberFormatException e) {
            ret.goalUnit = Common.mSetting.goalUnit;
        }
        try {
            ret.distUnit = (byte) (Integer.parseInt(netSetting.DISTUNIT, 16) & 0xff);
        } catch (NumberFormatException e) {
            ret.distUnit = Common.mSetting.distUnit;
        }
        try {
            ret.alarmOn = (byte) (Integer.parseInt(netSetting.ALARMON, 16) & 0xff);
        } catch (NumberFormatException e) {
            ret.alarmOn = Common.mSetting.alarmOn;
        }
        try {
            // Hex kept to 16 bits: "51e" gives 1310, matching Integer.toHexString in
            // genSettingJSON.
            ret.alarmTime = Integer.parseInt(netSetting.ALARMTIME, 16) & 0xffff;
        } catch (NumberFormatException e) {
            ret.alarmTime = Common.mSetting.alarmTime;
        }

        try {
            // Decimal, masked to the low 24 bits.
            ret.hrm = Integer.parseInt(netSetting.HRM) & 0xffffff;
        } catch (NumberFormatException e) {
            ret.hrm = Common.mSetting.hrm;
        }

        // time interval; left unset if not parsable
        try {
            ret.it = Integer.parseInt(netSetting.IT) & 0xffffffff;
        } catch (NumberFormatException e) {
        }
        // Google Fit on
        try {
            // Hex, masked to 24 bits; a failed parse keeps the local value.
            ret.googleFitOn = Integer.parseInt(netSetting.GFITON, 16) & 0xffffff;
        } catch (NumberFormatException e) {
            ret.googleFitOn = Common.mSetting.googleFitOn;
        }

        // language
        try {
            // Decimal language code.
            ret.language = Integer.parseInt(netSetting.LANG);
        } catch (NumberFormatException e) {
            ret.language = Common.mSetting.language;
        }

        try {
            // Hex, masked to 16 bits, then stored as a short.
            ret.modeOn = (short) (Integer.parseInt(netSetting.MODEON, 16) & 0xffff);
        } catch (NumberFormatException e) {
            ret.modeOn = Common.mSetting.modeOn;
        }
        try {
            // Hex, but only the low 8 bits are kept before the value becomes a short.
            ret.reminderOn = (short) (Integer.parseInt(netSetting.REMION, 16) & 0xff);
        } catch (NumberFormatException e) {
            ret.reminderOn = Common.mSetting.reminderOn;
        }

        try {
            // Hex, masked to 16 bits.
            ret.notificationOn = (short) (Integer
                    .parseInt(netSetting.NOTION, 16) & 0xffff);
        } catch (NumberFormatException e) {
            ret.notificationOn = Common.mSetting.notificationOn;
        }
        try {
            // The move, pill and hydrate values are decimal longs.
            ret.move = Long.parseLong(netSetting.MOVE);
        } catch (NumberFormatException e) {
            ret.move = Common.mSetting.move;
        }
        try {
            ret.pill = Long.parseLong(netSetting.PILL);
        } catch (NumberFormatException e) {
            ret.pill = Common.mSetting.pill;
        }
        try {
            ret.hydrate = Long.parseLong(netSetting.HYDRATE);
        } catch (NumberFormatException e) {
            ret.hydrate = Common.mSetting.hydrate;
        }
        try {
            // A plain copy; a missing field leaves null in the result.
            ret.lastSyncTime = netSetting.SYNCED;
        } catch (NumberFormatException e) {
            ret.lastSyncTime = Common.mSetting.lastSyncTime;
        }
        try {
            // This timestamp is what the comparison methods parse with Common.dateTimeFormat.
            ret.lastUpdatedTime = netSetting.UPDATED;
        } catch (NumberFormatException e) {
            ret.lastUpdatedTime = Common.mSetting.lastUpdatedTime;
        }
        return ret;
    }

    /**
     * Turns each server row into a History with the same date, decoding HDATA from hex into bytes;
     * LID is dropped.
     */
    static List<History> convertFromNetHistory(List<NetHistory> netHistory) {
        List<History> ret = new ArrayList<History>();

        // The loop needs a non-null list; the result keeps the server's order.
        for (int i = 0; i < netHistory.size(); i++) {
            ret.add(new History(netHistory.get(i).DATE, Common.hexStringToByteArray(netHistory.get(i).HDATA) // HEX
                    // string
                    // to
                    // byte
                    // array
                    // conversion
            ));
        }
        return ret;
    }

    /**
     * Rebuilds MicroActivity records from server rows: ADATA is hex for 144 little-endian 16-bit
     * values, so hex "0a00" decodes to bytes 0a 00 and then to the short 10.
     */
    static List<MicroActivity> convertFromNetMicroActivity(
            List<NetMicroActivity> netMicroActivity) {
        List<MicroActivity> ret = new ArrayList<MicroActivity>();

        for (int i = 0; i < netMicroActivity.size(); i++) {
            // Each record holds exactly 144 values; the decoded data needs at least 288 bytes or
            // get throws BufferUnderflowException, and any extra bytes are ignored.
            short[] shortArray = new short[144];
            byte[] byteArray;
            byteArray = Common.hexStringToByteArray(netMicroActivity.get(i).ADATA); // HEX
            // string
            // to
            // byte
            // array
            // conversion

            ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(shortArray);

            ret.add(new MicroActivity(
                    netMicroActivity.get(i).DATE, // date
                    shortArray));
        }
        return ret;
    }

    /**
     * Encodes the history records dated on or after date as NetHistory rows with hex HDATA. Dates
     * are compared as strings with compareTo, so the selection follows the text order of
     * Common.dateFormat's output, and a record dated exactly date is included.
     */
    static String genHistoryJSONFrom(String date) {
        Gson gson = new Gson();
        List<NetHistory> netHistory = new ArrayList<NetHistory>();

        for (int i = 0; i < Common.history.size(); i++) {
            History curHistory = Common.history.get(i);

            if (curHistory.date.compareTo(date) >= 0) {
                netHistory.add(new NetHistory(Auth.lid,
                        curHistory.date,
                        "" + new String(Hex.encodeHex(curHistory.hData))));
            }
        }

        // Gson writes a JSON array; all double quotes are then turned into single quotes,
        // including any inside values, though hex and date strings contain none.
        String json = gson.toJson(netHistory);
        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    /**
     * Same encoding as genHistoryJSONFrom, applied to every record.
     */
    static String genHistoryJSON() {
        Gson gson = new Gson();
        NetHistory[] netHistory = new NetHistory[Common.history.size()];

        for (int i = 0; i < Common.history.size(); i++) {
            History curHistory = Common.history.get(i);

            netHistory[i] = new NetHistory(Auth.lid,
                    curHistory.date,
                    "" + new String(Hex.encodeHex(curHistory.hData)));

        }

        String json = gson.toJson(netHistory);
        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    /**
     * Uploads only records whose date equals the current day, formatted at call time rather than
     * taken from the today field.
     */
    static String genTodayHistoryJSON() {
        Gson gson = new Gson();
        List<NetHistory> netHistory = new ArrayList<NetHistory>();

        for (int i = 0; i < Common.history.size(); i++) {
            // A new Calendar is formatted on each loop pass, so a run that spans midnight can
            // compare against two different days.
            if (Common.history.get(i).date.equals(Common.dateFormat
                    .format(Calendar.getInstance().getTime()))) {
                History curHistory = Common.history.get(i);

                netHistory.add(new NetHistory(
                        Auth.lid,
                        Common.history.get(i).date, "" + new String(
                        Hex.encodeHex(curHistory.hData))));
            }
        }

        String json = gson.toJson(netHistory);
        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    /**
     * Encodes micro-activity records dated on or after date. Each short array becomes
     * little-endian bytes, two per value, which is the reverse of convertFromNetMicroActivity: the
     * short 10 becomes bytes 0a 00 and then hex "0a00", and 144 values give 288 bytes and 576 hex
     * characters.
     */
    static String genMicroActivityJSONFrom(String date) {
        Gson gson = new Gson();
        List<NetMicroActivity> netMicroActivity = new ArrayList<NetMicroActivity>();

        for (int i = 0; i < Common.microActivity.size(); i++) {
            MicroActivity curMicroActivity = Common.microActivity.get(i);

            if (curMicroActivity.date.compareTo(date) >= 0) {
                // short array to byte array conversion
                byte[] bData = new byte[curMicroActivity.mData.length * 2];
                // The byte order must stay LITTLE_ENDIAN to match the decoding side.
                ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().put(curMicroActivity.mData);

                netMicroActivity.add(new NetMicroActivity(Auth.lid,
                        curMicroActivity.date,
                        "" + new String(Hex.encodeHex(bData)))); // HEX
                // string
                // conversion
            }
        }

        String json = gson.toJson(netMicroActivity);
        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    /**
     * Same encoding as genMicroActivityJSONFrom, for every local record.
     */
    static String genMicroActivityJSON() {
        Gson gson = new Gson();
        NetMicroActivity[] netMicroActivity = new NetMicroActivity[Common.microActivity
                .size()];

        for (int i = 0; i < Common.microActivity.size(); i++) {
            MicroActivity curMicroActivity = Common.microActivity.get(i);
            // short array to byte array conversion
            byte[] bData = new byte[curMicroActivity.mData.length * 2];
            ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    .put(curMicroActivity.mData);

            netMicroActivity[i] = new NetMicroActivity(Auth.lid,
                    curMicroActivity.date, "" + new String(Hex.encodeHex(bData))); // HEX
        }

        String json = gson.toJson(netMicroActivity);
        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    /**
     * Builds the setting payload from Common.mSetting. Byte flags become two hex digits each, so
     * gender 1 gives "01"; alarmTime uses Integer.toHexString with no padding, so 1310 gives
     * "51e"; the counts are decimal strings. The argument order must match the NetSetting
     * constructor, since the fields are assigned by position.
     */
    static String genSettingJSON() {
        Gson gson = new Gson();

        Setting setting = Common.mSetting;
        // The field encodings here must match what convertFromNetSetting parses, hex or decimal,
        // or the loaded values fall back to the local ones.
        NetSetting netSetting = new NetSetting(Auth.lid, // id
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.gender & 0xff)})), // gender
                "" + setting.age, // age
                "" + setting.height, // height
                "" + setting.weight, // weight
                "" + setting.sLength, // steplength
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.hr24 & 0xff)})), // 24hr
                // format
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.goalAlert & 0xff)})), // goal
                // alert
                "" + setting.goal, // goal
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.goalUnit & 0xff)})), // goal
                // unit
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.distUnit & 0xff)})), // distance
                // unit
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.alarmOn & 0xff)})), // alarm
                // on/off
                "" + Integer.toHexString(setting.alarmTime), // alarm time
                "" + setting.hrm,
                "" + setting.it,
                ""
                        + new String(Hex.encodeHex(new byte[]{})), // Google Fit on/off
                "" + setting.language, // language
                ""
                        + new String(Hex.encodeHex(new byte[]{})), // modeon
                ""
                        + new String(Hex.encodeHex(new byte[]{(byte) (setting.reminderOn & 0xff)})), // reminderon

                ""
                        + new String(Hex.encodeHex(new byte[]{})), // notificationon

                "" + setting.move,
                "" + setting.pill,
                "" + setting.hydrate,
                setting.lastSyncTime,
                setting.lastUpdatedTime
        );

        // Gson serialises the instance fields only; the static gson and mNetSetting fields are
        // excluded by Gson's default rules.
        String json = gson.toJson(netSetting);

        // replace " with '
        json = json.replaceAll("\"", "'");
        return json;
    }

    // @public
    public static boolean haveInternet() {
        // Returns true only when an active network exists, is connected, and is not roaming.
        ConnectivityManager connectivityManager = (ConnectivityManager) Common.mActivity
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!networkInfo.isRoaming()) {
                return true;
            }
        }
        return false;
    }

    // @public
    public static boolean isWIFIConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Common.mActivity
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi state of CONNECTING also counts as connected here.
        State wifi = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState();
        if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
            return true;
        }
        return false;
    }

    // @public
    public static boolean isMobileConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Common.mActivity
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // Mobile data counts as connected while it is still CONNECTING.
        State mobile = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE).getState();
        if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
            return true;
        }
        return false;
    }

    /**
     * Worker body that runs the lastupdated request off the calling thread.
     */
    Runnable postCheckLastUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            postCheckLastUpdate();
        }
    };

    /**
     * The ready flag is cleared before the thread starts, and postCheckLastUpdate sets it again
     * only after a 200 reply, so a failed request leaves it false.
     */
    void checkLastUpdate() {
        Common.netLastUpdatedReady = false;
        new Thread(postCheckLastUpdateRunnable).start();
    }

    void postCheckLastUpdate() {
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(getBaseURL() + "YOUR_API_KEY" + "/");

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            // This request sends no "table" field, only the action and the lid.
            pairs.add(new BasicNameValuePair("action", "lastupdated"));
            pairs.add(new BasicNameValuePair("", Auth.lid));

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                resultJSON = EntityUtils.toString(entity);

                if (resultJSON != "" && resultJSON != null) // contains json
                // string
                {
                    // The raw body is stored as is, without any parsing.
                    Common.netLastUpdated = resultJSON;
                }
                Common.netLastUpdatedReady = true;
            } else {
                Common.printToast(Common.mActivity
                        .getString(R.string.CS_CANNOT_ACCESS_CLOUD_SERVICE)
                        + ":"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            Common.printToast("Cloud: ClientProtocolException, " + e.getMessage());
        } catch (IOException e) {
            Common.printSysToast("Cloud: IOException, " + e.getMessage());
        }
    }

    // HTTP 1.1 client with http and https schemes; falls back to a default client
    public HttpClient getNewHttpClient() {
        try {
            // Uses the default SSL socket factory with strict hostname checking for https.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            // Requests use HTTP/1.1, and content is encoded as UTF-8 by default.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // Every call builds its own connection manager and client, so nothing is shared
            // between requests.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any exception while building the client falls back to a default client with its own
            // scheme setup.
            return new DefaultHttpClient();
        }
    }

    /**
     * Wire form of a setting row: each field name is serialised by Gson as written, and every
     * value is a string, either hex or decimal as genSettingJSON encodes it. CREATED is never
     * assigned in this class, so it only carries what a parsed reply holds.
     */
    static class NetSetting {

        // static attribute
        private static final com.google.gson.Gson gson = new com.google.gson.Gson();
        /**
         * Set to the most recently constructed instance; toJson serialises that one, which may be
         * a different instance from the one it is called on.
         */
        public static NetSetting mNetSetting;

        // instance properties
        String CREATED;
        String LID;
        String GENDER;
        String AGE;
        String HEIGHT;

        String WEIGHT;
        String SLENGTH;
        String HR24;
        String GOALALERT;
        String GOAL;
        String GOALUNIT;
        String DISTUNIT;
        String ALARMON;
        String ALARMTIME;
        String HRM;

        String IT;
        String GFITON;

        String LANG;

        String MODEON;
        String REMION;
        String NOTION;

        String MOVE;
        String PILL;
        String HYDRATE;

        /* Others */
        String SYNCED;
        String UPDATED; // time

        public NetSetting(String lid, String gender, String age, String height,
                          String weight, String sLength, String hr24, String goalAlert,
                          String goal, String goalUnit, String distUnit, String alarmOn,
                          String alarmTime, String hrm, String it, String gfitOn,
                          String lang, String modeOn, String reminderOn,
                          String notificationOn, String move, String pill, String hydrate,
                          String synced, String updated) {
            // Every construction overwrites the shared mNetSetting with the new instance.
            mNetSetting = this;

            LID = lid;
            GENDER = gender;
            AGE = age;
            HEIGHT = height;
            WEIGHT = weight;
            SLENGTH = sLength;
            HR24 = hr24;
            GOALALERT = goalAlert;
            GOAL = goal;
            GOALUNIT = goalUnit;
            DISTUNIT = distUnit;
            ALARMON = alarmOn;
            ALARMTIME = alarmTime;
            HRM = hrm;
            IT = it;
            GFITON = gfitOn;
            LANG = lang;
            MODEON = modeOn;
            REMION = reminderOn;
            NOTION = notificationOn;

            MOVE = move;
            PILL = pill;
            HYDRATE = hydrate;

            SYNCED = synced;
            UPDATED = updated;
        }

        public String toJson() {
            return gson.toJson(mNetSetting);
        }
    }

    /**
     * Wire form of one day of micro-activity: the lid, the date and ADATA, a hex string of
     * little-endian 16-bit values.
     */
    static class NetMicroActivity {

        String LID;
        String DATE;
        String ADATA;

        public NetMicroActivity(String lid, String date, String aData) {
            LID = lid;
            DATE = date;
            ADATA = aData;
        }
    }

    /**
     * Wire form of one day of history: the lid, the date and HDATA, the record's bytes as a hex
     * string.
     */
    static class NetHistory {
        String LID;
        String DATE;
        String HDATA;

        public NetHistory(String lid, String date, String hData) {
            LID = lid;
            DATE = date;
            HDATA = hData;
        }
    }
}
