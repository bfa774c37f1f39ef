/*
 * Loads beacons and beacon alerts from database rows, decrypts each payload into JSON and maps it
 * onto IBeacon and IBeaconAlert objects, then turns the beacons into altbeacon Regions for
 * monitoring. getAllBeacons and getAllBeaconAlerts fill static caches on first use. initRegions
 * builds the region list and the region-to-beacon map from the beacon cache, and resetBeaconAlerts
 * stops monitoring and clears all four so the next call reloads. Region entry and exit events run
 * on AsyncTasks that look the region up in the map, and entry then fires the alerts tied to the
 * beacon's server id and group. It also records triggered and read alerts in the user database and
 * decides whether the device and settings allow monitoring.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper that reads beacons and alerts from encrypted database rows. The parsed lists and
 * region tables are cached for the whole process until resetBeaconAlerts clears them.
 */
public class IBeaconManger {
    /**
     * Minimum API level for beacon support; getIncompatibilityReason and beaconApiLevelCheck pass
     * the same version code to Utils.apiLevelCheck directly instead of reading this field.
     */
    public static final int BEACON_MIN_SDK = Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Labels returned by getRange; these fields are not final, so getRange returns whatever values
     * they hold at call time.
     */
    public static String IMMEDIATE_RANGE = "Immediate", NEAR_RANGE = "Near", FAR_RANGE = "Far";

    /**
     * Cache of parsed beacons; null means not loaded yet or cleared by resetBeaconAlerts, and
     * getAllBeacons fills it on its next call.
     */
    private static ArrayList<IBeacon> allBeaconsList;
    /**
     * Cache of non-deleted alerts filled by getAllBeaconAlerts and cleared by resetBeaconAlerts;
     * getBeaconAlert(Context, String) searches it.
     */
    private static ArrayList<IBeaconAlert> allbeaconAlerts;

    /**
     * Set by getRegionsListSync and read by GetRegionsTask when it finishes; only one is held, so
     * a second call before the first task completes makes both tasks report to the newer listener.
     */
    private static IBeaconRegionsListener getRegionsListener;
    /**
     * Built together with regionsMap by initRegions, in beacon order; null until first requested
     * or after a reset.
     */
    private static ArrayList<Region> regionsList;
    /**
     * Maps each beacon's Region back to its IBeacon so region events can find the beacon; lookups
     * depend on Region equality and hashing.
     */
    private static HashMap<Region,IBeacon> regionsMap;
    /**
     * Context used by GetRegionsTask on its background thread, set alongside getRegionsListener.
     */
    private static Context getRegionsContext;
    /**
     * Created lazily by getDateFormat and shared by every alert parse.
     */
    private static SimpleDateFormat format;

    /**
     * Reads alerts straight from the database on each call rather than from the cached list, so
     * rows added since the cache was filled are included.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context ctx, String beaconServerId) {

        // database query for beaconAlerts rows where beaconServerId == beaconServerId
        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        Cursor beaconAlertsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconServerId = ?", new String[] {beaconServerId});

        while (beaconAlertsCursor.moveToNext()) {

            // create thisIBeaconAlert from cursor
            String encryptedAsJson = beaconAlertsCursor.getString(0);
            String decryptKey = beaconAlertsCursor.getString(1);

            // The row's own serverId (column 2) goes into the decryption key; the beaconServerId
            // argument only filters the query.
            JSONObject rawData = decryptBeacon(ctx, beaconAlertsCursor.getString(2), decryptKey, encryptedAsJson);
            IBeaconAlert beaconAlert = getBeaconAlert(rawData);

            // Deleted alerts are filtered here as well as in the cached list; a row that fails to
            // decrypt or parse gives null and is skipped.
            if (beaconAlert != null && !beaconAlert.deleted)
                beaconAlerts.add(beaconAlert);
        }

        beaconAlertsCursor.close();

        return beaconAlerts;
    }

    /**
     * Works like getBeaconAlertsById but matches on beaconGroupName, and the alert's serverId and
     * groupName are then taken from the row's columns, overriding whatever the JSON held.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertByGroupName(Context ctx, String groupName) {

        // database query for beaconAlerts rows where beaconGroupName == groupName
        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        Cursor beaconAlertsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ?", new String[] {groupName});

        while (beaconAlertsCursor.moveToNext()) {

            // create thisIBeaconAlert from cursor
            String encryptedAsJson = beaconAlertsCursor.getString(0);
            String decryptKey = beaconAlertsCursor.getString(1);

            JSONObject rawData = decryptBeacon(ctx, beaconAlertsCursor.getString(2), decryptKey, encryptedAsJson);
            IBeaconAlert beaconAlert = getBeaconAlert(rawData);

            if (beaconAlert != null && !beaconAlert.deleted)
            {
                // Column 2 is serverId and column 3 is beaconGroupName, in the order of the SELECT
                // above.
                beaconAlert.serverId = beaconAlertsCursor.getString(2);
                beaconAlert.groupName = beaconAlertsCursor.getString(3);

                beaconAlerts.add(beaconAlert);
            }
        }

        beaconAlertsCursor.close();

        return beaconAlerts;
    }

    /**
     * Loads every beacon row once and caches the list; later calls return the cache without
     * touching the database until resetBeaconAlerts clears it.
     */
    public static ArrayList<IBeacon> getAllBeacons(Context ctx) {
        if (allBeaconsList == null) {
            try
            {
                ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();

                // There is no deleted filter here: a beacon whose JSON has deleted true still
                // enters the list, and only rows that fail to decrypt or parse are left out.
                Cursor beaconsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beacons", null);

                while (beaconsCursor.moveToNext()) {

                    // A per-row try, so one bad row is logged and skipped while the rest still
                    // load.
                    try
                    {
                        // create thisIBeacon from cursor
                        String beaconServerId = beaconsCursor.getString(2);
                        String encryptedAsJson = beaconsCursor.getString(0);
                        String decryptKey = beaconsCursor.getString(1);

                        IBeacon thisBeacon = null;
                        JSONObject rawData = decryptBeacon(ctx, beaconServerId, decryptKey, encryptedAsJson);
                        if (rawData != null) {
                            thisBeacon = getBeacon(rawData);
                        }
                        else {
                            Log.d("debug", "Error parsing beacon rawData");
                        }

                        if (thisBeacon != null)
                            beaconsList.add(thisBeacon);
                        else {
                            Log.d("debug", "Beacon is null, skipping.");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.d("debug", "Exception: " + e.getMessage());
                    }
                }

                beaconsCursor.close();

                // Assigned only after the loop completes; if the query itself throws, the cache
                // stays null and the next call tries again.
                allBeaconsList = beaconsList;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return allBeaconsList;
    }

    /**
     * Queries the database directly, bypassing the cache, and uses only the first matching row;
     * returns null when no row matches or the payload cannot be decrypted or parsed.
     */
    public static IBeacon getBeacon(Context ctx, String beaconServerId) {
        IBeacon beacon = null;
        Cursor beaconCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beacons WHERE serverId = ?", new String[] {beaconServerId});

        if (beaconCursor.moveToFirst()) {

            // create thisIBeacon from cursor
            String encryptedAsJson = beaconCursor.getString(0);
            String decryptKey = beaconCursor.getString(1);

            // Here the argument feeds the key, which equals the serverId column because the query
            // filters on it.
            JSONObject rawData = decryptBeacon(ctx, beaconServerId, decryptKey, encryptedAsJson);

            if (rawData != null)
                beacon = getBeacon(rawData);
        }

        beaconCursor.close();

        return beacon;
    }

    /**
     * Copies each present, non-null JSON field onto a new IBeacon, and absent keys leave the
     * IBeacon's defaults. Any JSONException from a getter discards the whole beacon and returns
     * null.
     */
    private static IBeacon getBeacon(JSONObject rawData) {
        IBeacon thisBeacon = null;

        try
        {
            thisBeacon = new IBeacon();

            if (!rawData.isNull("group_name"))
                thisBeacon.groupName = rawData.getString("group_name");

            if (!rawData.isNull("physical_label"))
                thisBeacon.physicalLabel = rawData.getString("physical_label");

            if (!rawData.isNull("external_id"))
                thisBeacon.externalId = rawData.getString("external_id");

            // getString turns a JSON boolean true into "true", so both a boolean and the string
            // "true" set the flag; any other value leaves it unset.
            if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true"))
                thisBeacon.deleted = true;

            if (!rawData.isNull("version"))
                thisBeacon.version = rawData.getLong("version");

            if (!rawData.isNull("_rev"))
                thisBeacon.rev = rawData.getString("_rev");

            if (!rawData.isNull("guid"))
                thisBeacon.guid = rawData.getString("guid");

            // The length check skips an empty string, which getInt would reject, dropping the
            // whole beacon.
            if (!rawData.isNull("minor_version") && rawData.getString("minor_version").length() > 0)
                thisBeacon.minorVersion = rawData.getInt("minor_version");

            // The Date(String) constructor throws IllegalArgumentException rather than
            // JSONException on an unparseable value; that is not caught here and propagates to the
            // caller.
            if (!rawData.isNull("updated_at"))
                thisBeacon.updated = new Date(rawData.getString("updated_at"));

            if (!rawData.isNull("_id"))
                thisBeacon.serverId = rawData.getString("_id");

            if (!rawData.isNull("activated") && rawData.getString("activated").equals("true"))
                thisBeacon.activated = true;

            if (!rawData.isNull("major_version") && rawData.getString("major_version").length() > 0)
                thisBeacon.majorVersion = rawData.getInt("major_version");

            if (!rawData.isNull("name"))
                thisBeacon.name = rawData.getString("name");

            if (!rawData.isNull("extended_attributes"))
                thisBeacon.extendedAttributes = rawData.getString("extended_attributes");

            if (!rawData.isNull("created_at"))
                thisBeacon.created = new Date(rawData.getString("created_at"));

        } catch (JSONException je) {
            je.printStackTrace();
            Log.d("debug", "Error parsing beacon json. Exception: " + je.getMessage());
            thisBeacon = null;
        }

        return thisBeacon;
    }

    /**
     * Linear search of the cached alerts, loading the cache first if needed, comparing ids
     * case-insensitively; the first match wins and null is returned when none matches.
     */
    public static IBeaconAlert getBeaconAlert(Context ctx, String beaconAlertServerId) {
        IBeaconAlert beaconAlert = null;

        ArrayList<IBeaconAlert> beaconAlerts = IBeaconManger.getAllBeaconAlerts(ctx);

        for (IBeaconAlert b : beaconAlerts) {
            if (b.serverId.equalsIgnoreCase(beaconAlertServerId)) {
                beaconAlert = b;
                break;
            }
        }

        return beaconAlert;
    }

    public static void resetBeaconAlerts(Context ctx) {
        // Monitoring is stopped before the caches are cleared, so no region event reads a list
        // being rebuilt. The regions are rebuilt too, from the new beacons.
        FMApplication.stopMonitoringBeacons(ctx);

        // Each getter rebuilds its cache from the database on its next call.
        allbeaconAlerts = null;
        allBeaconsList = null;
        regionsList = null;
        regionsMap = null;
    }

    /**
     * Returns at once; the region list is built on a background thread and handed to the listener
     * on the main thread through GetRegionsTask.
     */
    public static void getRegionsListSync(Context ctx, IBeaconManger.IBeaconRegionsListener listener) {
        getRegionsContext = ctx;
        getRegionsListener = listener;

        new GetRegionsTask().execute();
    }

    /**
     * Builds regions on first use and returns the cached list instance itself, so every caller
     * shares it.
     */
    public static ArrayList<Region> getRegionsList(Context ctx) {
        if (regionsList == null)
        {
            initRegions(ctx);
        }

        return regionsList;
    }

    /**
     * Same lazy build as getRegionsList; one initRegions call fills both fields, so either getter
     * fills both.
     */
    public static HashMap<Region,IBeacon> getRegionsMap(Context ctx) {
        if (regionsMap == null)
        {
            initRegions(ctx);
        }

        return regionsMap;
    }

    /**
     * Fresh containers are assigned before filling, so if getAllBeacons returns null or a
     * getRegion call throws, the fields keep an empty or partial set until the next reset.
     */
    private static void initRegions(Context ctx)
    {
        try
        {
            regionsList = new ArrayList<Region>();
            regionsMap = new HashMap<Region, IBeacon>();

            ArrayList<IBeacon> beaconsList = getAllBeacons(ctx);
            if (beaconsList != null) {
                for (IBeacon b : beaconsList) {
                    Region r = b.getRegion();

                    regionsList.add(r);
                    // A beacon whose Region equals an earlier one replaces it in the map, while
                    // both stay in the list.
                    regionsMap.put(r, b);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Created once and reused; parses alert times as UTC wall-clock values in the pattern below.
     */
    private static SimpleDateFormat getDateFormat() {
        if (format == null) {
            // Four-digit year, month and day, then 24-hour time to the second, with a space
            // between date and time.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return format;
    }

    /**
     * Loads every alert row once and caches the non-deleted ones; rows that throw while decrypting
     * or parsing are logged and skipped, and later calls return the cache until resetBeaconAlerts.
     */
    public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx) {
        if (allbeaconAlerts == null) {
            Cursor beaconAlertsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, serverId, beaconServerId, beaconGroupName FROM beaconAlerts", null);

            ArrayList<IBeaconAlert> beaconAlertsList = new ArrayList<IBeaconAlert>();
            while (beaconAlertsCursor.moveToNext()) {
                try
                {
                    // create thisIBeaconAlert from cursor
                    String beaconServerId = beaconAlertsCursor.getString(2);
                    String encryptedAsJson = beaconAlertsCursor.getString(0);
                    String decryptKey = beaconAlertsCursor.getString(1);

                    JSONObject rawData = decryptBeacon(ctx, beaconServerId, decryptKey, encryptedAsJson);
                    IBeaconAlert thisIBeaconAlert = getBeaconAlert(rawData);

                    // If getBeaconAlert returned null, this dereference throws into the catch
                    // below, so that row is dropped. Otherwise the database columns override the
                    // JSON for group name and beacon id, but only when they are not NULL.
                    if (!beaconAlertsCursor.isNull(4))
                        thisIBeaconAlert.groupName = beaconAlertsCursor.getString(4);

                    if (!beaconAlertsCursor.isNull(3))
                        thisIBeaconAlert.beaconServerId = beaconAlertsCursor.getString(3);

                    if (!thisIBeaconAlert.deleted)
                        beaconAlertsList.add(thisIBeaconAlert);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("debug", "Exception parsing beacon alert");
                }
            }

            beaconAlertsCursor.close();

            allbeaconAlerts = beaconAlertsList;
        }

        return allbeaconAlerts;
    }

    /**
     * Like the beacon parser, but it catches every exception, so a bad number or an unparseable
     * start or end time drops the alert and returns null.
     */
    private static IBeaconAlert getBeaconAlert(JSONObject rawData) {
        IBeaconAlert thisIBeaconAlert = null;

        try
        {
            thisIBeaconAlert = new IBeaconAlert();

            if (!rawData.isNull("repeat_duration"))
                thisIBeaconAlert.repeatDuration = rawData.getInt("repeat_duration");

            if (!rawData.isNull("external_id"))
                thisIBeaconAlert.externalId = rawData.getString("external_id");

            if (!rawData.isNull("exhibitor_id"))
                thisIBeaconAlert.exhibitorId = rawData.getString("exhibitor_id");

            if (!rawData.isNull("subject"))
                thisIBeaconAlert.title = rawData.getString("subject");

            if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true"))
                thisIBeaconAlert.deleted = true;

            if (!rawData.isNull("trigger_distance"))
                thisIBeaconAlert.triggerDistance = rawData.getString("trigger_distance");

            if (!rawData.isNull("_id"))
                thisIBeaconAlert.serverId = rawData.getString("_id");

            if (!rawData.isNull("extended_attributes"))
                thisIBeaconAlert.extendedAttributes = rawData.getString("extended_attributes");

            if (!rawData.isNull("action_url"))
                thisIBeaconAlert.actionUrl = rawData.getString("action_url");

            if (!rawData.isNull("minutes_long"))
                thisIBeaconAlert.minutesLong = rawData.getInt("minutes_long");

            if (!rawData.isNull("start_time"))
            {
                // A string that does not match the shared UTC pattern throws ParseException, which
                // the catch below handles.
                thisIBeaconAlert.startTime = getDateFormat().parse(rawData.getString("start_time"));
            }

            if (!rawData.isNull("end_time"))
            {
                thisIBeaconAlert.endTime = getDateFormat().parse(rawData.getString("end_time"));
            }

            if (!rawData.isNull("message"))
                thisIBeaconAlert.description = rawData.getString("message");

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "Error parsing alert");
            thisIBeaconAlert = null;
        }

        return thisIBeaconAlert;
    }

    /**
     * Derives the key, Base64-decodes the stored payload, decrypts it and parses the clear text as
     * a JSON object; any failure returns null, which callers treat as a row to skip.
     */
    private static JSONObject decryptBeacon(Context ctx, String beaconServerId, String decryptKey, String encryptedAsJson)
    {
        JSONObject jsonObj = null;
        try
        {
            // Concatenates the server id, the app abbreviation with each hyphen turned into an
            // underscore, and the row's decryptKey, in that order, hashes the result with SHA-1
            // and keeps only the first 32 characters.
            String computedKey = Utils.computeSHA1(beaconServerId + SyncEngine.abbreviation(ctx).replace("-", "_") + decryptKey).substring(0, 32);
            byte[] encrypted = Base64.decode(encryptedAsJson);
            // getBytes with no charset uses the platform default encoding, and new String below
            // does the same for the clear text.
            byte[] key = computedKey.getBytes();

            byte[] clear = SecurityUtils.decrypt(key, encrypted);

            jsonObj = new JSONObject(new String(clear));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("debug", "Failed to decode");
        }

        return jsonObj;
    }

    /**
     * Records one trigger in triggeredBeaconAlerts, keyed by alert id and the current time, logs
     * it and refreshes the dashboard; the returned Date is the same instant that was stored.
     */
    public static Date triggerBeaconAlert(Context ctx, String beaconAlertServerId) {
        ContentValues values = new ContentValues();
        values.put("serverId", beaconAlertServerId);

        Date triggerDate = new Date();
        // Stored as epoch milliseconds; markBeaconAlertRead later matches on this exact number.
        values.put("triggerDate", triggerDate.getTime());

        UserDatabase.getDatabase(ctx).insert("triggeredBeaconAlerts", null, values);

        UserDatabase.logAction(ctx, "iBeacon Alert Triggered", beaconAlertServerId);

        ScreenRenderer.reloadDashboard(ctx);

        return triggerDate;
    }

    /**
     * Expects "ibeaconalertid" to hold the alert id and the trigger milliseconds joined by an
     * underscore, so "abc_1234" gives id "abc" and triggerDate "1234". A missing key throws
     * NullPointerException, a value with no underscore throws ArrayIndexOutOfBoundsException, and
     * parts after the second are ignored.
     */
    public static void markBeaconAlertRead(Context ctx, HashMap<String, String> parameters) {
        String[] parts = parameters.get("ibeaconalertid").split("_");
        String beaconAlertServerId = parts[0];
        String triggerDate = parts[1];

        UserDatabase.logAction(ctx, "iBeacon Alert Opened", parts[0]);

        // Marks only the row for that exact trigger, so other triggers of the same alert stay
        // unread.
        UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts set read = 1 WHERE serverId = ? AND triggerDate = ?", new String[] {beaconAlertServerId, triggerDate});

        ScreenRenderer.reloadDashboard(ctx);
    }

    /**
     * Callback for getRegionsListSync; it receives the cached list, which may be empty.
     */
    public static interface IBeaconRegionsListener {
        public void gotRegionsList(final ArrayList<Region> regionsList);
    }

    /**
     * Runs the region build off the main thread; AsyncTask delivers onPostExecute on the main
     * thread.
     */
    private static class GetRegionsTask extends AsyncTask<Void, Void, ArrayList<Region>> {

        @Override
        protected ArrayList<Region> doInBackground(Void... params) {
            return getRegionsList(getRegionsContext);
        }

        @Override
        public void onPostExecute(final ArrayList<Region> regionsList) {
            getRegionsListener.gotRegionsList(regionsList);
        }
    }

    /**
     * Buckets an accuracy value by two thresholds: 0.3 gives Immediate, 0.5 and 9.99 give Near,
     * and 10 or more gives Far. Negative values fall below 0.5 and give Immediate, while NaN fails
     * both comparisons and gives Far.
     */
    public static String getRange(double accuracy) {

        String proximity = "";
        if(accuracy < 0.5) {
            proximity =  IMMEDIATE_RANGE;
        }
        else if(accuracy < 10) {
            proximity = NEAR_RANGE;
        }
        else {
            proximity =  FAR_RANGE;
        }

        return proximity;
    }

    /**
     * Returns null when beacons are supported, otherwise a short reason; the API check comes
     * first, so the Bluetooth LE reason only appears on Android 4.3 or newer.
     */
    public static String getIncompatibilityReason(Context context) {
        String ret = null;

        // check API level
        if(!(Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN_MR2))) {
            ret = "requires Android 4.3";
        }
        else if(!(hasBluetoothLE(context))) {
            ret = "requires Bluetooth LE";
        }

        return ret;
    }

    /**
     * Asks the package manager whether the device declares the Bluetooth LE feature; whether the
     * radio is on is a separate check in isBluetoothEnabled.
     */
    public static boolean hasBluetoothLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean beaconApiLevelCheck() {
        return Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * The && chain short-circuits in the order written, so the database query runs first and later
     * checks are skipped once one fails; the preference counts as enabled when it was never set.
     */
    public static boolean shouldStartBeaconMonitoring(Context context) {
        // only start if have beacons
        return hasBeacons(context) &&
                // and check bluetooth on
                isBluetoothEnabled() &&
                // and ignore on unsupported devices
                getIncompatibilityReason(context) == null &&
                // and that the user hasn't turned off proximity alerts
                ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true);
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * True when the beacons table has at least one row, whether or not that row decrypts or is
     * marked deleted.
     */
    public static boolean hasBeacons(Context context) {
        Cursor cursor = FMDatabase.getDatabase(context).rawQuery("SELECT rowId FROM beacons limit 1", null);
        boolean ret = cursor.moveToFirst();
        cursor.close();

        return ret;
    }

    /**
     * Returns immediately; the region lookup and alert firing run on a background thread.
     */
    public static void handleRegionEntrySync(Context ctx, Activity activity, Region region) {
        new HandleRegionEntryTask(ctx, activity).execute(region);
    }

    public static void handleRegionExitSync(Context ctx, Activity activity, Region region) {
        new HandleRegionExitTask(ctx, activity).execute(region);
    }

    /**
     * Works from the cached beacon list rather than the region map, and calls didExitRegion only
     * on beacons that report being in a region.
     */
    public static void exitAllRegionsSync(Context ctx) {
        new ExitAllRegionsTask(ctx).execute();
    }

    private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void> {
        private Context ctx;

        public ExitAllRegionsTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // One try wraps the whole loop, so an exception from one beacon stops the exits for
            // the beacons after it.
            try {
                ArrayList<IBeacon> beaconList = IBeaconManger.getAllBeacons(ctx);

                if (beaconList != null) {
                    for (IBeacon b : beaconList) {
                        if (b != null && b.isInRegion())
                            b.didExitRegion(ctx);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Looks up the beacon for the reported region and calls didExitRegion with the context; unlike
     * entry, no alerts are read or fired.
     */
    private static class HandleRegionExitTask extends AsyncTask<Region, Void, IBeacon> {
        private Context ctx;
        private Activity activity;

        public HandleRegionExitTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... params) {
            Region r = params[0];

            HashMap<Region,IBeacon> regionsMap = IBeaconManger.getRegionsMap(ctx);
            // The Region must equal one built by initRegions to find its beacon; an unknown one is
            // left alone.
            IBeacon beacon = regionsMap.get(r);
            if (beacon != null)
                beacon.didExitRegion(ctx);

            return beacon;
        }

        @Override
        public void onPostExecute(final IBeacon beacon) {
            if (activity != null)
            {
            }
        }
    }

    /**
     * On entry it notifies the beacon with the region, then fires every alert linked to the
     * beacon's server id and, if the beacon has a group name, every alert linked to that group.
     * Alerts are read from the database on each entry, not from the cache.
     */
    private static class HandleRegionEntryTask extends AsyncTask<Region, Void, IBeacon> {
        private Context ctx;
        private Activity activity;

        public HandleRegionEntryTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... params) {
            Region r = params[0];

            HashMap<Region,IBeacon> regionsMap = IBeaconManger.getRegionsMap(ctx);
            // A region that initRegions did not build maps to null, and nothing happens.
            IBeacon beacon = regionsMap.get(r);

            if (beacon != null)
            {
                // Called before any alert fires.
                beacon.didEnterRegion(r);

                ArrayList<IBeaconAlert> beaconAlerts = getBeaconAlertsById(ctx, beacon.serverId);

                for (IBeaconAlert a : beaconAlerts) {
                    if (a != null)
                        a.triggerAlert(ctx);
                }

                if (beacon.groupName != null)
                {
                    ArrayList<IBeaconAlert> beaconGroupAlerts = getBeaconAlertByGroupName(ctx, beacon.groupName);

                    for (IBeaconAlert a : beaconGroupAlerts) {
                        if (a != null)
                            a.triggerAlert(ctx);
                    }
                }
            }
            else {
                beacon = null;
            }

            return beacon;
        }

        @Override
        public void onPostExecute(final IBeacon beacon) {
            if (beacon != null && activity != null && !activity.isFinishing())
            {
            }
        }
    }
}
