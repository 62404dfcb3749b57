/*
 * Wraps the app's SQLite store behind one object that reads and writes locations, devices,
 * scenarios and their device links, alarms, scheduled tasks, cameras, floor-plan sketches, gateway
 * links, menu entries and key/value parameters. Public methods obtain a connection from
 * DatabaseHelper, run one or a few queries, and turn each row into a model object through a
 * private to* mapper. Failures inside the try blocks are logged, stored in lastException and
 * turned into a default return (empty list, blank object, null or -1) instead of being thrown.
 * Most save methods update when the object carries a positive id and insert otherwise. Schema
 * additions (OrderNo columns, the device_order table) are applied lazily behind static flags
 * shared by every instance, so each attempt runs once per process until resetFlags clears them.
 */
package tr.bradetec.smarthome.database;

import knx.model.ChannelInfo;
import knx.model.ComponentConfig;
import knx.model.DeviceSettings;
import knx.model.DeviceSlot;
import knx.model.FloorPlanItem;
import knx.model.FunctionCategory;
import knx.model.GatewayInfo;
import knx.model.ImageEntry;
import knx.model.LocationNode;
import knx.model.ObjectDetails;
import knx.model.SceneItem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;

public class DatabaseManager {

    /**
     * One logger shared by all instances; every caught exception is reported through it, while
     * expected schema-migration failures go to debug level.
     */
    private static final PrefixedLogger LOG = new PrefixedLogger("DatabaseManager");

    /**
     * Source of every readable and writable connection used below; each method obtains its own
     * connection rather than holding one open between calls.
     */
    private DatabaseHelper helper;
    /**
     * Kept for the settings lookup in getMainMenus, which decides whether the intercom menu entry
     * is included.
     */
    private Context context;

    /**
     * Static, so the checks are shared across all DatabaseManager instances in the process: once
     * one instance has tried a migration, new instances skip it until resetFlags runs.
     */
    private static boolean scenarioOrderChecked = false;
    private static boolean deviceLocationOrderChecked = false;
    private static boolean deviceOrderTableChecked = false;
    private static boolean locationOrderChecked = false;

    /**
     * Holds only the most recent exception caught by any method here; each new failure overwrites
     * it and successful calls do not clear it.
     */
    private Exception lastException = null;

    /**
     * Runs the locations OrderNo migration at construction, so getLocationsByParent can sort by
     * OrderNo on the very first query; after the first instance the static flag makes this a
     * no-op.
     */
    public DatabaseManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
        ensureLocationOrderColumn();
    }

    /**
     * Clears all four migration flags so the next calls to the ensure/reset methods attempt their
     * ALTER or CREATE statements again, for example after the database file has been replaced.
     */
    public static void resetFlags() {
        scenarioOrderChecked = false;
        deviceLocationOrderChecked = false;
        deviceOrderTableChecked = false;
        locationOrderChecked = false;
    }

    /**
     * Returns the direct children of one location, sorted by OrderNo; an unknown parent or a query
     * failure yields an empty list, never null.
     */
    public List<LocationNode> getLocationsByParent(int parentId) {
        Cursor c = null;
        SQLiteDatabase db = null;
        List<LocationNode> objects = new ArrayList<LocationNode>();
        try {
            String filter[] = {Integer.toString(parentId)};
            db = helper.getReadableDatabase();
            // OrderNo exists only because the constructor's ensureLocationOrderColumn added it;
            // without that column this query fails and the method returns an empty list.
            c = db.query("locations", DbSchema.LocationTable.columns, "ParentID= ?", filter, null, null, "OrderNo ASC");
            if (c.moveToFirst()) {
                do {
                    LocationNode obj = toLocation(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Looks up one location by id; when no row matches, or the query fails, the caller receives a
     * freshly constructed LocationNode rather than null, so callers must check its id instead of
     * testing for null.
     */
    public LocationNode getLocation(int id) {
        Cursor c = null;
        SQLiteDatabase db = null;
        LocationNode object = new LocationNode();
        try {
            String args[] = {String.valueOf(id)};
            db = helper.getReadableDatabase();
            c = db.query("locations", DbSchema.LocationTable.columns, "LocationID= ?", args, null, null, null);
            object = c.moveToFirst() ? toLocation(c) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return object;
    }

    /**
     * Upserts a gateway link: a positive id updates that row and returns the number of rows
     * changed (0 if the id no longer exists), otherwise a new row is inserted and its row id
     * returned; -1 means the insert or the surrounding code failed.
     */
    public int saveKnxLink(GatewayInfo object) {
        int result = -1;

        try {
            ContentValues cv = new ContentValues();
            cv.put("Type", object.getLinkType());
            cv.put("Description", object.getName());
            // The host and port getters are called with null arguments; whatever they return is
            // stored verbatim in the Host and HostPort columns that toKnxLink reads back.
            cv.put("Host", object.getIpAddress(null));
            cv.put("HostPort", object.getPort(null));
            cv.put("Parameters", object.getSettings());

            SQLiteDatabase db = helper.getWritableDatabase();

            if (object.getId() > 0) {
                String w = "KnxLinkID=" + object.getId();

                result = db.update("knx_link", cv, w, null);
            } else {
                // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, so the
                // same -1 convention as the catch path holds; the cast to int assumes rowids stay
                // within int range.
                long rid = db.insert("knx_link", null, cv);
                result = (int) rid;
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Only renames an existing device: Description and, when present, DescriptionLower are written
     * for the row matching getId, and the return is the count of updated rows (0 if no match, -1
     * on error); no insert path exists.
     */
    public int saveDevice(ComponentConfig object) {
        // columnExists opens and closes its own connection before the write connection is taken,
        // so the schema check and the update do not share a handle.
        boolean isExist = columnExists("devices", "DescriptionLower");
        int result = -1;
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            // The stored Description comes from getDataPoint, matching toDevice, which fills
            // setDataPoint from the Description column.
            cv.put("Description", object.getDataPoint());

            if (isExist) {
                // DescriptionLower holds the normalized name that getDeviceByName matches against,
                // so it is written together with Description to keep name lookups in step with
                // renames.
                cv.put("DescriptionLower", SmartHomeUtils.normalizeText(object.getDataPoint()));
            }

            db = helper.getWritableDatabase();
            String w = "DeviceID=" + object.getId();

            result = db.update("devices", cv, w, null);
        } catch (Exception e) {
            lastException = e;

            LOG.logException("Error on saveDevice function. " + e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return result;
    }

    /**
     * Upserts a scenario the same way as saveKnxLink: update by positive id returning the row
     * count, otherwise insert returning the new id or -1.
     */
    public int saveScenario(SceneItem object) {
        // Checked before writing because older databases may lack DescriptionLower; rows saved
        // without it can be filled later by saveAllLowercaseScenarioDescriptions.
        boolean isExist = columnExists("scenarios", "DescriptionLower");
        int result = -1;

        try {
            ContentValues cv = new ContentValues();
            cv.put("ScenarioIndex", object.getOrder());
            cv.put("Description", object.getName());
            cv.put("GroupAddress", object.getPath());

            if (isExist) {
                cv.put("DescriptionLower", SmartHomeUtils.normalizeText(object.getName()));
            }

            SQLiteDatabase db = helper.getWritableDatabase();

            if (object.getId() > 0) {
                String w = "ScenarioID=" + object.getId();

                result = db.update("scenarios", cv, w, null);
            } else {
                long rid = db.insert("scenarios", null, cv);
                result = (int) rid;
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Upserts one scenario-to-device link keyed by _ID taken from getRow; the getter-to-column
     * pairing here must mirror toScenarioDevice so a saved link reads back into the same fields.
     */
    public int saveScenarioDevice(DeviceSlot device) {
        int result = -1;

        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // getColumn carries the scenario id and getCount the device id, the same pairing
            // toScenarioDevice uses with setColumn and setCount.
            cv.put("ScenarioID", device.getColumn());
            cv.put("DeviceID", device.getCount());
            cv.put("ValueParam", device.getLabel());
            cv.put("IsVirtual", device.getKind());

            if (device.getRow() > 0) {
                String w = "_ID=" + device.getRow();

                result = db.update("scenario_device", cv, w, null);
            } else {
                long rid = db.insert("scenario_device", null, cv);
                result = (int) rid;
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Upserts an alarm whose id travels in getChannel; the field-to-column pairing mirrors
     * toAlarm, and the return follows the update-count or new-rowid convention, with -1 on
     * failure.
     */
    public int saveAlarm(DeviceSettings object) {
        int result = -1;
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("Description", object.getGroupAddress());
            cv.put("Condition", object.getSettings());
            cv.put("Parameters", object.getFlags());
            cv.put("IsEnable", object.getPriority());

            db = helper.getWritableDatabase();

            if (object.getChannel() > 0) {
                String w = "AlarmID=" + object.getChannel();

                result = db.update("alarms", cv, w, null);
            } else {
                long rid = db.insert("alarms", null, cv);
                result = (int) rid;
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return result;
    }

    /**
     * Upserts a scheduled task keyed by TaskID; each getter feeds the column that toScheduledTask
     * reads back into the matching setter, so both methods must change together.
     */
    public int saveScheduledTask(ObjectDetails object) {
        int result = -1;
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("Description", object.getName());
            cv.put("TaskType", object.getGroupAddress());
            cv.put("TaskParams", object.getDatapoint());
            cv.put("StartTime", object.getUnit());
            cv.put("PeriodType", object.getFormat());
            cv.put("PeriodAmount", object.getCount());
            cv.put("PeriodDays", object.getIcon());
            cv.put("IsEnable", object.getOrder());

            db = helper.getWritableDatabase();

            if (object.getId() > 0) {
                String w = "TaskID=" + object.getId();

                result = db.update("scheduled_task", cv, w, null);
            } else {
                long rid = db.insert("scheduled_task", null, cv);
                result = (int) rid;
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return result;
    }

    /**
     * Deletes a scenario and every scenario_device link that points at it; the two deletes run as
     * separate statements, so a failure after the first leaves orphaned links. The method always
     * returns -1, whatever happens.
     */
    public int deleteScenario(int id) {
        SQLiteDatabase db = null;

        try {
            String args[] = {"" + id};

            db = helper.getWritableDatabase();
            db.delete("scenarios", "ScenarioID=?", args);
            // Links are removed by their ScenarioID column, so the same id argument serves both
            // statements.
            db.delete("scenario_device", "ScenarioID=?", args);
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

            lastException = e;

            LOG.logException(e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Removes the alarm row with this AlarmID; returns -1 in every case, so callers cannot learn
     * from the result whether a row was deleted.
     */
    public int deleteAlarm(int id) {
        SQLiteDatabase db = null;

        try {
            String args[] = {"" + id};

            db = helper.getWritableDatabase();
            db.delete("alarms", "AlarmID=?", args);
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return -1;
    }

    /**
     * Removes one scenario_device link by its _ID (the value DeviceSlot carries in getRow); the
     * connection is closed on both the success and the failure path, and the return is always -1.
     */
    public int deleteScenarioDevice(int id) {
        SQLiteDatabase db = null;

        try {
            String args[] = {"" + id};

            db = helper.getWritableDatabase();
            db.delete("scenario_device", "_ID=?", args);
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

            lastException = e;

            LOG.logException(e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Removes the scheduled task with this TaskID; like the other delete methods it returns -1
     * regardless of outcome.
     */
    public int deleteScheduledTask(int id) {
        SQLiteDatabase db = null;

        try {
            String args[] = {"" + id};

            db = helper.getWritableDatabase();
            db.delete("scheduled_task", "TaskID=?", args);
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return -1;
    }

    /**
     * Stores a key/value pair in the params table: an existing key is updated and the number of
     * changed rows returned, a new key is inserted and its rowid returned, and -1 signals failure.
     */
    public int setParam(String key, String value) {
        int result = -1;
        Cursor c = null;
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);

            db = helper.getWritableDatabase();
            String args[] = {key};

            // The lookup only decides between update and insert; any matching row counts, so
            // duplicate keys are all updated together by the update below.
            c = db.query("params", DbSchema.ParamsTable.columns,
                    "key= ?", args, null, null,
                    DbSchema.ParamsTable.value);

            boolean isExist = false;

            if (c.moveToFirst()) {
                isExist = true;
                c.close();
            }

            if (isExist) {
                result = db.update("params", cv, "key= ?", args);
            } else {
                // The key column is added only for inserts, because the update path identifies the
                // row through the where clause and must not rewrite the key.
                cv.put("key", key);
                result = (int) db.insert("params", null, cv);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }

            // The isOpen check lets this finally run after any earlier close without closing the
            // connection a second time.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Returns the stored value for a key, or null when the key is absent, the connection is null
     * or the query fails.
     */
    public String getParam(String key) {
        String result = null;
        Cursor c = null;
        SQLiteDatabase db = null;

        try {
            String args[] = {key};

            db = helper.getReadableDatabase();

            if (db != null) {
                c = db.query("params", DbSchema.ParamsTable.columns,
                        "key= ?", args, null, null,
                        DbSchema.ParamsTable.value);

                // The loop keeps overwriting result, so the last row wins; with rows ordered by
                // value ascending and a key stored twice, as "a" and "b", the method returns "b".
                if (c.moveToFirst()) {
                    do {
                        result = c.getString(c.getColumnIndex("value"));
                    }
                    while (c.moveToNext());
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Reads one gateway link by id; no match or a failure returns a new empty GatewayInfo, not
     * null.
     */
    public GatewayInfo getKnxLink(int id) {
        Cursor c = null;
        SQLiteDatabase db = null;
        GatewayInfo object = new GatewayInfo();
        try {
            String args[] = {String.valueOf(id)};
            db = helper.getReadableDatabase();
            c = db.query("knx_link", DbSchema.KnxLinkTable.columns, "KnxLinkID= ?", args, null, null, null);
            object = c.moveToFirst() ? toKnxLink(c) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return object;
    }

    /**
     * Lists devices whose Type is any of the given strings, ordered by their device_order
     * position; each array element becomes one bound parameter, so callers need not escape the
     * values.
     */
    public List<ComponentConfig> getDevicesByTypes(String types[]) {
        Cursor c = null;
        // Makes sure device_order exists before the LEFT JOIN below references it; on databases
        // without the table the query would otherwise fail and return an empty list.
        resetDeviceOrderTable();
        List<ComponentConfig> objects = new ArrayList<ComponentConfig>();

        String placeHolders = "";

        // Builds one placeholder per type, comma separated: for {"LIGHT","DIMMER","BLIND"} the
        // loop yields "?,?,?", matching the three strings passed to rawQuery.
        for (int i = 0; i < types.length; i++) {
            placeHolders += "?";

            if (i < (types.length - 1)) {
                placeHolders += ",";
            }
        }

        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();
            // LEFT JOIN keeps devices that have no device_order row; their OrderNo is NULL, which
            // SQLite sorts before any number in ascending order, so unordered devices come first.
            String sql = "SELECT dev.* FROM devices dev LEFT JOIN device_order devOr " +
                    "ON dev.DeviceID=devOr.DeviceID " +
                    "WHERE dev.Type IN(" + placeHolders + ") " +
                    "ORDER BY devOr.OrderNo";
            c = db.rawQuery(sql, types);

            if (c.moveToFirst()) {
                do {
                    ComponentConfig obj = toDevice(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Lists the devices assigned to one location, ordered by their per-location OrderNo and then
     * by DeviceID; only positive location ids are queried, and for any other id the list comes
     * back empty.
     */
    public List<ComponentConfig> getDevicesByLocation(int locationId) {
        Cursor c = null;
        // Adds OrderNo to device_location on first use, since the ORDER BY below refers to it.
        ensureDeviceLocationOrderColumn();
        List<ComponentConfig> objects = new ArrayList<ComponentConfig>();

        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();

            // The location id is bound twice: once in the join condition, so dloc carries the
            // OrderNo of this location only, and once in the subquery that limits the result to
            // devices linked to it. For id 5 the args are {"5","5"}; DeviceID breaks ties between
            // equal OrderNo values.
            String sql = "SELECT dev.* FROM devices dev " +
                    "LEFT JOIN device_location dloc " +
                    "ON dev.DeviceID=dloc.DeviceID" +
                    " and dloc.LocationID=? " +
                    "WHERE dev.DeviceID IN(SELECT DeviceID FROM device_location WHERE LocationID=?) " +
                    "ORDER BY dloc.OrderNo, dev.DeviceID";
            if (locationId > 0) {
                c = db.rawQuery(sql, new String[]{Integer.toString(locationId),
                        Integer.toString(locationId)});
            }

            if (c.moveToFirst()) {
                do {
                    ComponentConfig obj = toDevice(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Fetches one device row by DeviceID; a missing row or a failure gives a new empty
     * ComponentConfig instead of null.
     */
    public ComponentConfig getDevice(int id) {
        Cursor c = null;
        SQLiteDatabase db = null;
        ComponentConfig object = new ComponentConfig();
        try {
            String args[] = {String.valueOf(id)};
            db = helper.getReadableDatabase();
            c = db.query("devices", DbSchema.DeviceTable.columns, "DeviceID= ?", args, null, null, null);
            object = c.moveToFirst() ? toDevice(c) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return object;
    }

    /**
     * Returns the links that tie one device to one scenario, oldest _ID first; each row also
     * triggers a getDevice lookup through toScenarioDevice, so the cost grows with the number of
     * matching rows.
     */
    public List<DeviceSlot> getScenarioDevices(int deviceId, int scenarioId) {
        Cursor c = null;
        List<DeviceSlot> objects = new ArrayList<DeviceSlot>();
        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();

            String filter[] = {Integer.toString(deviceId), Integer.toString(scenarioId)};
            c = db.query("scenario_device", DbSchema.ScenarioDeviceTable.columns, "DeviceID= ? AND ScenarioID= ? ", filter, null, null, "_ID ASC");

            if (c.moveToFirst()) {
                do {
                    DeviceSlot obj = toScenarioDevice(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return objects;
    }

    /**
     * Returns every device link of a scenario in _ID order; each DeviceSlot is completed with its
     * device through a separate getDevice query per row.
     */
    public List<DeviceSlot> getScenarioDevicesByScenario(int scenarioId) {
        Cursor c = null;
        List<DeviceSlot> objects = new ArrayList<DeviceSlot>();

        try {
            String filter[] = {Integer.toString(scenarioId)};
            SQLiteDatabase db = helper.getReadableDatabase();
            c = db.query("scenario_device", DbSchema.ScenarioDeviceTable.columns, "ScenarioID= ?", filter, null, null, "_ID ASC");

            if (c.moveToFirst()) {
                do {
                    DeviceSlot obj = toScenarioDevice(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return objects;
    }

    /**
     * Reads one scheduled task by TaskID; no match or a failure returns an empty ObjectDetails
     * rather than null.
     */
    public ObjectDetails getScheduledTask(int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ObjectDetails object = new ObjectDetails();

        try {
            String args[] = {id + ""};
            db = helper.getReadableDatabase();
            cursor = db.query("scheduled_task", DbSchema.ScheduledTaskTable.columns, "TaskID=?", args, null, null, null);

            object = cursor.moveToFirst() ? toScheduledTask(cursor) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return object;
    }

    /**
     * Reads one alarm by AlarmID; no match or a failure returns an empty DeviceSettings rather
     * than null.
     */
    public DeviceSettings getAlarm(int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        DeviceSettings object = new DeviceSettings();

        try {
            String args[] = {id + ""};
            db = helper.getReadableDatabase();
            cursor = db.query("alarms", DbSchema.AlarmTable.columns, "AlarmID=?", args, null, null, null);

            object = cursor.moveToFirst() ? toAlarm(cursor) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return object;
    }

    /**
     * Returns every camera row in whatever order SQLite yields, since no ORDER BY is given; an
     * empty table gives an empty list.
     */
    public List<ChannelInfo> getAllCameras() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<ChannelInfo> objects = new ArrayList<ChannelInfo>();

        try {
            db = helper.getReadableDatabase();
            cursor = db.query("cameras", DbSchema.CameraTable.columns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ChannelInfo object = toCamera(cursor);
                    objects.add(object);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return objects;
    }

    /**
     * Returns all alarms with the highest IsEnable values first and AlarmID ascending within each
     * group, so enabled alarms lead the list when IsEnable holds 1 and 0.
     */
    public List<DeviceSettings> getAllAlarms() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<DeviceSettings> objects = new ArrayList<DeviceSettings>();

        try {
            db = helper.getReadableDatabase();
            if (db != null) {
                cursor = db.query("alarms", DbSchema.AlarmTable.columns, null, null, null, null, "IsEnable DESC, AlarmID ASC");
                if (cursor.moveToFirst()) {
                    do {
                        DeviceSettings object = toAlarm(cursor);
                        objects.add(object);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return objects;
    }

    /**
     * Returns all scheduled tasks, ordered by IsEnable descending and then by StartTime ascending,
     * so enabled tasks come first and run in start order.
     */
    public List<ObjectDetails> getAllScheduledTasks() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<ObjectDetails> objects = new ArrayList<ObjectDetails>();

        try {
            db = helper.getReadableDatabase();
            cursor = db.query("scheduled_task", DbSchema.ScheduledTaskTable.columns, null, null, null, null, "IsEnable DESC, StartTime ASC");
            if (cursor.moveToFirst()) {
                do {
                    ObjectDetails object = toScheduledTask(cursor);
                    objects.add(object);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return objects;
    }

    /**
     * Returns every scenario sorted by Description; saveAllLowercaseScenarioDescriptions also
     * relies on it as its source list.
     */
    public List<SceneItem> getAllScenarios() {
        Cursor c = null;
        List<SceneItem> objects = new ArrayList<SceneItem>();
        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();
            c = db.query("scenarios", DbSchema.ScenarioTable.columns, null, null, null, null, "Description ASC");

            if (c.moveToFirst()) {
                do {
                    SceneItem obj = toScenario(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Reads one scenario by ScenarioID; when none matches the caller receives the new empty
     * SceneItem created up front.
     */
    public SceneItem getScenario(int id) {
        Cursor c = null;
        SQLiteDatabase db = null;
        SceneItem object = new SceneItem();

        try {
            String args[] = {"" + id};
            db = helper.getReadableDatabase();
            c = db.query("scenarios", DbSchema.ScenarioTable.columns, "ScenarioID=?", args, null, null, null);

            if (c.moveToFirst()) {
                object = toScenario(c);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return object;
    }

    /**
     * Finds a scenario whose normalized name equals any of the candidate names; only the first
     * matching row is returned and null means none matched, unlike getScenario, which returns an
     * empty object.
     */
    public SceneItem getScenarioByName(List<String> names) {
        SQLiteDatabase db = null;
        Cursor c = null;
        SceneItem object = null;

        try {
            // Each name is normalized with the same SmartHomeUtils.normalizeText used when
            // DescriptionLower is written, so both sides compare in one form; for two names the
            // clause becomes "DescriptionLower COLLATE NOCASE IN(?,?)".
            String args[] = new String[names.size()];
            String where = "DescriptionLower COLLATE NOCASE IN(";

            for (int i = 0; i < names.size(); i++) {
                args[i] = SmartHomeUtils.normalizeText(names.get(i));
                where += "?";

                if (i < (names.size() - 1)) {
                    where += ",";
                }
            }

            where += ")";
            db = helper.getReadableDatabase();
            c = db.query("scenarios", DbSchema.ScenarioTable.columns, where, args, null, null, null);

            // With several matches the row SQLite returns first is taken; no ORDER BY fixes which
            // one that is.
            if (c.moveToFirst()) {
                object = toScenario(c);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return object;
    }

    /**
     * Device counterpart of getScenarioByName: it normalizes each candidate name, matches it
     * case-insensitively against DescriptionLower, and returns the first device found or null.
     */
    public ComponentConfig getDeviceByName(List<String> names) {
        SQLiteDatabase db = null;
        Cursor c = null;
        ComponentConfig object = null;

        try {
            String args[] = new String[names.size()];
            String where = "DescriptionLower COLLATE NOCASE IN(";

            for (int i = 0; i < names.size(); i++) {
                args[i] = SmartHomeUtils.normalizeText(names.get(i));
                where += "?";

                if (i < (names.size() - 1)) {
                    where += ",";
                }
            }

            where += ")";
            db = helper.getReadableDatabase();
            c = db.query("devices", DbSchema.DeviceTable.columns, where, args, null, null, null);

            if (c.moveToFirst()) {
                object = toDevice(c);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException("Error on getDeviceByName function. " + e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return object;
    }

    /**
     * Loads one floor-plan sketch, including its image bytes, by SketchID; no match or a failure
     * returns an empty ImageEntry.
     */
    public ImageEntry getSketch(int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ImageEntry object = new ImageEntry();

        try {
            String args[] = {id + ""};
            db = helper.getReadableDatabase();
            cursor = db.query("sketches", DbSchema.SketchTable.columns, "SketchID=?", args, null, null, null);
            object = cursor.moveToFirst() ? toSketch(cursor) : object;
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return object;
    }

    /**
     * Returns every sketch in SketchID order; each entry carries its full image blob, so memory
     * use grows with the number and size of the images.
     */
    public List<ImageEntry> getAllSketches() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<ImageEntry> objects = new ArrayList<ImageEntry>();

        try {
            db = helper.getReadableDatabase();

            if (db != null) {
                cursor = db.query("sketches", DbSchema.SketchTable.columns, null, null, null, null, "SketchID ASC");
                if (cursor.moveToFirst()) {
                    do {
                        ImageEntry object = toSketch(cursor);
                        objects.add(object);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return objects;
    }

    /**
     * Collects everything placed on one sketch: first the device placements, each joined to its
     * device row, then the location placements, each joined to its location row. The list keeps
     * that order, devices before locations.
     */
    public List<FloorPlanItem> getSketchDevices(int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<FloorPlanItem> objects = new ArrayList<FloorPlanItem>();

        try {
            db = helper.getReadableDatabase();

            if (db == null) {
                return objects;
            }

            String filter[] = {"" + id};
            // The select names SD.LocationID while D.* supplies DeviceID, so the row holds both
            // ids that toSketchDevice reads; DeviceID>0 keeps only placements that point at a
            // device.
            String sql = "SELECT SD.SketchID," +
                    "SD.LocationID," +
                    "SD.CoorX," +
                    "SD.CoorY," +
                    "SD.Width," +
                    "SD.Height," +
                    "SD.Params1," +
                    "SD.Params2, " +
                    "D.* " +
                    "FROM sketch_device SD, " +
                    "devices D " +
                    "WHERE SD.DeviceID=D.DeviceID " +
                    "AND SD.DeviceID>0 " +
                    "AND SD.SketchID=?";

            cursor = db.rawQuery(sql, filter);

            if (cursor.moveToFirst()) {
                do {
                    FloorPlanItem object = toSketchDevice(cursor);
                    object.component = toDevice(cursor);
                    objects.add(object);
                }
                while (cursor.moveToNext());
            }
            // Closed before the variable is reused for the second query; otherwise the first
            // cursor would stay open, since the finally block closes only the cursor held at that
            // point.
            cursor.close();

            // Mirror of the first query: SD.DeviceID is selected explicitly and L.* supplies
            // LocationID, and LocationID>0 keeps only placements that point at a location.
            sql = "SELECT SD.SketchID," +
                    "SD.DeviceID," +
                    "SD.CoorX," +
                    "SD.CoorY," +
                    "SD.Width," +
                    "SD.Height," +
                    "SD.Params1," +
                    "SD.Params2, " +
                    "L.* " +
                    "FROM sketch_device SD, " +
                    "locations L " +
                    "WHERE SD.LocationID=L.LocationID AND SD.LocationID>0 AND SD.SketchID=?";

            cursor = db.rawQuery(sql, filter);

            if (cursor.moveToFirst()) {
                do {
                    FloorPlanItem object = toSketchDevice(cursor);
                    object.location = toLocation(cursor);
                    objects.add(object);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(cursor, db);
        }

        return objects;
    }

    /**
     * Backfills DescriptionLower for every scenario from its Description, for databases where the
     * column was added after rows existed; getAllScenarios finishes and closes its own connection
     * before this one opens.
     */
    public void saveAllLowercaseScenarioDescriptions() {
        List<SceneItem> allScenarios = getAllScenarios();
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            db = helper.getWritableDatabase();

            // One ContentValues is reused because each pass overwrites its only key; updates are
            // not wrapped in a transaction, so an exception partway leaves earlier rows updated
            // and later ones untouched.
            for (int i = 0; i < allScenarios.size(); i++) {
                SceneItem obj = allScenarios.get(i);
                cv.put("DescriptionLower", SmartHomeUtils.normalizeText(obj.getName()));
                db.update("scenarios", cv, "ScenarioID=" + obj.getId(), null);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException("Exception in saveAllLowercaseDescriptionsForScenarios function: " + e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }
    }

    /**
     * Same backfill for devices, keyed by getId as DeviceID.
     */
    public void saveAllLowercaseDeviceDescriptions() {
        // Reads every device first through getAllDevices, which closes its connection before the
        // write connection below is opened.
        List<ComponentConfig> allDevices = getAllDevices();
        SQLiteDatabase db = null;

        try {
            ContentValues cv = new ContentValues();
            db = helper.getWritableDatabase();

            for (int i = 0; i < allDevices.size(); i++) {
                ComponentConfig obj = allDevices.get(i);
                cv.put("DescriptionLower", SmartHomeUtils.normalizeText(obj.getDataPoint()));
                db.update("devices", cv, "DeviceID=" + obj.getId(), null);
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException("Exception in saveAllLowercaseDescriptionsForDevices function: " + e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }
    }

    /**
     * Returns all devices ordered by DeviceID, ignoring location and device_order positions.
     */
    public List<ComponentConfig> getAllDevices() {
        Cursor c = null;
        List<ComponentConfig> objects = new ArrayList<ComponentConfig>();
        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM devices ORDER BY DeviceID", null);

            if (c.moveToFirst()) {
                do {
                    ComponentConfig obj = toDevice(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Returns every gateway link sorted by Description; a null connection short-circuits to the
     * empty list.
     */
    public List<GatewayInfo> getAllKnxLinks() {
        Cursor c = null;
        List<GatewayInfo> objects = new ArrayList<GatewayInfo>();
        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();

            if (db == null) {
                return objects;
            }

            c = db.query("knx_link", DbSchema.KnxLinkTable.columns, null, null, null, null, "Description ASC");

            if (c.moveToFirst()) {
                do {
                    GatewayInfo obj = toKnxLink(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Returns only links whose Type is MINI_SERVER, sorted by Description, optionally narrowed to
     * those whose version number meets the threshold checked below.
     */
    public List<GatewayInfo> getKnxLinks(boolean filterForPasswordSupport) {
        Cursor c = null;
        List<GatewayInfo> objects = new ArrayList<GatewayInfo>();
        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();

            if (db == null) {
                return objects;
            }

            // The type is bound as a parameter, so only rows whose Type exactly equals this string
            // are read.
            String args[] = {"MINI_SERVER"};

            c = db.query(
                    "knx_link",
                    DbSchema.KnxLinkTable.columns,
                    "Type=?",
                    args, null, null, "Description ASC");

            if (c.moveToFirst()) {
                do {
                    GatewayInfo obj = toKnxLink(c);
                    boolean allowAddingToList = true;

                    // when filtering, only links with version 4.4 or newer are kept
                    if (filterForPasswordSupport) {
                        if (!(obj.getVersionNumber() >= 4.4)) {
                            allowAddingToList = false;
                        }
                    }

                    if (allowAddingToList) {
                        objects.add(obj);
                    }
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Returns the main menu entries in Position order; normally only rows with IsEnable equal to
     * "1" are listed.
     */
    public List<FunctionCategory> getMainMenus() {
        Cursor c = null;
        List<FunctionCategory> objects = new ArrayList<FunctionCategory>();

        String where = "IsEnable=?";
        String filter[] = {"1"};

        // With the intercom setting on, the entry whose MenuKey is INTERCOM is included even when
        // its IsEnable is not 1, because the OR accepts either condition.
        if (AppSettings.isUseMultitek(context)) {
            where = "IsEnable=?" + " OR MenuKey=?";
            filter = new String[]{"1", "INTERCOM"};
        }

        SQLiteDatabase db = null;

        try {
            db = helper.getReadableDatabase();

            if (db == null) {
                return objects;
            }

            c = db.query("main_menu", DbSchema.MainMenuTable.columns, where, filter, null, null, "Position ASC");

            if (c.moveToFirst()) {
                do {
                    FunctionCategory obj = toMainMenu(c);
                    objects.add(obj);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            lastException = e;

            LOG.logException(e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return objects;
    }

    /**
     * Maps a locations row, or any joined row that carries these columns, to a LocationNode; a
     * null cursor yields null. getSketchDevices relies on this to read the L.* part of its join.
     */
    private LocationNode toLocation(Cursor c) {
        LocationNode o = c == null ? null : new LocationNode();

        if (c != null) {
            o.setId(c.getInt(c.getColumnIndex("LocationID")));
            o.setParentId(c.getInt(c.getColumnIndex("ParentID")));
            o.setName(c.getString(c.getColumnIndex("Description")));
            o.setType(c.getString(c.getColumnIndex("Type")));
        }

        return o;
    }

    /**
     * Maps a main_menu row; MenuKey becomes the name, Position the order and IsEnable is stored
     * through setCount.
     */
    private FunctionCategory toMainMenu(Cursor c) {
        FunctionCategory o = c == null ? null : new FunctionCategory();

        if (c != null) {
            o.setId(c.getInt(c.getColumnIndex("MainMenuID")));
            o.setName(c.getString(c.getColumnIndex("MenuKey")));
            o.setOrder(c.getInt(c.getColumnIndex("Position")));
            o.setCount(c.getInt(c.getColumnIndex("IsEnable")));
        }

        return o;
    }

    /**
     * Maps a devices row to ComponentConfig; it is also applied to joined rows in
     * getDevicesByTypes, getDevicesByLocation and getSketchDevices, which therefore must expose
     * every column named here.
     */
    private ComponentConfig toDevice(Cursor c) {
        ComponentConfig o = c == null ? null : new ComponentConfig();

        if (c != null) {
            o.setId(c.getInt(c.getColumnIndex("DeviceID")));
            o.setKnxLinkId(c.getInt(c.getColumnIndex("KnxLinkID")));
            o.setDataPoint(c.getString(c.getColumnIndex("Description")));
            o.setName(c.getString(c.getColumnIndex("Type")));
            o.setDatapointType(c.getString(c.getColumnIndex("DatapointType")));
            o.setDefaultValue(c.getString(c.getColumnIndex("ReadAddress")));
            o.setFallbackValue(c.getString(c.getColumnIndex("WriteAddress")));
            o.setDescription(c.getString(c.getColumnIndex("CurrentValue")));
            o.setParameters(c.getString(c.getColumnIndex("Parameters")));
        }

        return o;
    }

    /**
     * Maps a knx_link row, pairing each column with the setter whose getter saveKnxLink writes
     * back into the same column.
     */
    private GatewayInfo toKnxLink(Cursor c) {
        GatewayInfo o = c == null ? null : new GatewayInfo();

        if (c != null) {
            o.setId(c.getInt(c.getColumnIndex("KnxLinkID")));
            o.setName(c.getString(c.getColumnIndex("Description")));
            o.setLinkType(c.getString(c.getColumnIndex("Type")));
            o.setIpAddress(c.getString(c.getColumnIndex("Host")));
            o.setPort(c.getString(c.getColumnIndex("HostPort")));
            o.setSettings(c.getString(c.getColumnIndex("Parameters")));
        }

        return o;
    }

    /**
     * Maps a scenarios row; KnxLinkID is read into setType, although saveScenario never writes
     * that column.
     */
    private SceneItem toScenario(Cursor c) {

        SceneItem o = c == null ? null : new SceneItem();

        if (c != null) {
            o.setId(c.getInt(c.getColumnIndex("ScenarioID")));
            o.setOrder(c.getInt(c.getColumnIndex("ScenarioIndex")));
            o.setName(c.getString(c.getColumnIndex("Description")));
            o.setPath(c.getString(c.getColumnIndex("GroupAddress")));
            o.setType(c.getInt(c.getColumnIndex("KnxLinkID")));
        }

        return o;
    }

    /**
     * Maps a scenario_device row and then loads the referenced device, so each call costs one
     * extra getDevice query with its own connection.
     */
    private DeviceSlot toScenarioDevice(Cursor c) {
        DeviceSlot o = c == null ? null : new DeviceSlot();

        if (c != null) {
            o.setRow(c.getInt(c.getColumnIndex("_ID")));
            o.setColumn(c.getInt(c.getColumnIndex("ScenarioID")));
            o.setCount(c.getInt(c.getColumnIndex("DeviceID")));
            o.setLabel(c.getString(c.getColumnIndex("ValueParam")));
            o.setKind(c.getInt(c.getColumnIndex("IsVirtual")));
            // The device id was just stored through setCount, so it is read back from getCount to
            // look the device up; a missing device yields an empty ComponentConfig, not null.
            o.setConfig(getDevice(o.getCount()));
        }

        return o;
    }

    /**
     * Maps a cameras row; Path and ExternalPath land in setAddress and setStatus, and Parameters
     * in setUnit.
     */
    private ChannelInfo toCamera(Cursor cursor) {
        ChannelInfo o = cursor == null ? null : new ChannelInfo();

        if (cursor != null) {
            o.setNumber(cursor.getInt(cursor.getColumnIndex("CameraID")));
            o.setLabel(cursor.getString(cursor.getColumnIndex("Description")));
            o.setAddress(cursor.getString(cursor.getColumnIndex("Path")));
            o.setStatus(cursor.getString(cursor.getColumnIndex("ExternalPath")));
            o.setUnit(cursor.getString(cursor.getColumnIndex("Parameters")));
        }

        return o;
    }

    /**
     * Maps a scheduled_task row; the column-to-setter pairing must match the puts in
     * saveScheduledTask, for example PeriodAmount into setCount and IsEnable into setOrder.
     */
    private ObjectDetails toScheduledTask(Cursor cursor) {
        ObjectDetails object = null;

        if (cursor != null) {
            object = new ObjectDetails();
            object.setId(cursor.getInt(cursor.getColumnIndex("TaskID")));
            object.setName(cursor.getString(cursor.getColumnIndex("Description")));
            object.setGroupAddress(cursor.getString(cursor.getColumnIndex("TaskType")));
            object.setDatapoint(cursor.getString(cursor.getColumnIndex("TaskParams")));
            object.setUnit(cursor.getString(cursor.getColumnIndex("StartTime")));
            object.setFormat(cursor.getString(cursor.getColumnIndex("PeriodType")));
            object.setCount(cursor.getInt(cursor.getColumnIndex("PeriodAmount")));
            object.setIcon(cursor.getString(cursor.getColumnIndex("PeriodDays")));
            object.setOrder(cursor.getInt(cursor.getColumnIndex("IsEnable")));
        }

        return object;
    }

    /**
     * Maps an alarms row; AlarmID goes into setChannel, the field saveAlarm uses to decide between
     * update and insert.
     */
    private DeviceSettings toAlarm(Cursor cursor) {
        DeviceSettings object = null;

        if (cursor != null) {
            object = new DeviceSettings();
            object.setChannel(cursor.getInt(cursor.getColumnIndex("AlarmID")));
            object.setGroupAddress(cursor.getString(cursor.getColumnIndex("Description")));
            object.setSettings(cursor.getString(cursor.getColumnIndex("Condition")));
            object.setFlags(cursor.getString(cursor.getColumnIndex("Parameters")));
            object.setPriority(cursor.getInt(cursor.getColumnIndex("IsEnable")));
        }

        return object;
    }

    /**
     * Maps a sketches row to an ImageEntry, copying the raw Image blob and the original width and
     * height into originX and originY.
     */
    private ImageEntry toSketch(Cursor c) {
        ImageEntry o = c == null ? null : new ImageEntry();

        if (c != null) {
            o.id = c.getInt(c.getColumnIndex("SketchID"));
            o.name = c.getString(c.getColumnIndex("Description"));
            o.type = c.getInt(c.getColumnIndex("OrderNo"));
            o.state = c.getInt(c.getColumnIndex("IsMain"));
            o.data = c.getBlob(c.getColumnIndex("Image"));
            o.originX = c.getInt(c.getColumnIndex("OrjImgWidth"));
            o.originY = c.getInt(c.getColumnIndex("OrjImgHeight"));
            o.properties = c.getString(c.getColumnIndex("Params1"));
            o.template = c.getString(c.getColumnIndex("Params2"));
            // Runs after every field is filled, so it sees the complete row, including properties
            // and template.
            o.parseImageRef();
        }

        return o;
    }

    /**
     * Maps the sketch_device part of a joined row; both DeviceID and LocationID must be present,
     * which is why each query in getSketchDevices names the id its joined table does not supply.
     */
    private FloorPlanItem toSketchDevice(Cursor c) {
        FloorPlanItem o = c == null ? null : new FloorPlanItem();

        if (c != null) {
            o.id = c.getInt(c.getColumnIndex("SketchID"));
            o.deviceId = c.getInt(c.getColumnIndex("DeviceID"));
            o.locationId = c.getInt(c.getColumnIndex("LocationID"));
            o.x = c.getInt(c.getColumnIndex("CoorX"));
            o.y = c.getInt(c.getColumnIndex("CoorY"));
            o.width = c.getInt(c.getColumnIndex("Width"));
            o.height = c.getInt(c.getColumnIndex("Height"));
            o.properties = c.getString(c.getColumnIndex("Params1"));
            o.label = c.getString(c.getColumnIndex("Params2"));
        }

        return o;
    }

    /**
     * Adds a TEXT column and returns true only when the ALTER succeeds; any failure is logged as
     * an existing column and returns false. Table and column names are concatenated into the SQL,
     * so they must be plain identifiers.
     */
    public boolean addColumn(String tblName, String colName) {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = helper.getWritableDatabase();
            db.execSQL("ALTER TABLE " + tblName + " ADD COLUMN " + colName + " TEXT");
            result = true;
        } catch (Exception e) {
            lastException = e;

            LOG.debug("Column already exists! " + tblName + "/" + colName);
        } finally {
            DatabaseHelper.closeQuietly(null, db);
        }

        return result;
    }

    /**
     * Reports whether a column exists by selecting it directly: SQLite rejects an unknown column
     * when the query is prepared, which lands in the catch and leaves false.
     */
    private boolean columnExists(String tblName, String colName) {
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = helper.getReadableDatabase();
            // LIMIT 0,1 reads at most one row; the check needs only the cursor's column list,
            // which is present even when the table is empty.
            String query = "SELECT " + colName + " FROM " + tblName + " LIMIT 0,1";
            c = db.rawQuery(query, null);

            if (c.getColumnIndex(colName) != -1) {
                result = true;
            }
        } catch (Exception e) {
            lastException = e;
            LOG.logException("Error in isColumnExist. " + e.getMessage(), e);
        } finally {
            DatabaseHelper.closeQuietly(c, db);
        }

        return result;
    }

    /**
     * Returns SQLite's schema version as text, for example version 7 becomes "7"; exceptions from
     * opening the database propagate to the caller, because this method has no try block.
     */
    public String getDatabaseVersion() {
        String result = helper.getReadableDatabase().getVersion() + "";

        return result;
    }

    /**
     * Adds OrderNo to locations with default 0, so existing rows sort together until they are
     * given positions.
     */
    public void ensureLocationOrderColumn() {
        if (!locationOrderChecked) {
            // The flag is set before the attempt, so a failing ALTER is not retried in this
            // process until resetFlags clears it.
            locationOrderChecked = true;
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                db.execSQL("ALTER TABLE locations ADD COLUMN OrderNo INTEGER NOT NULL DEFAULT 0");
            } catch (Exception e) {
                LOG.debug("Column already exists for locations/OrderNo");
            } finally {
                DatabaseHelper.closeQuietly(null, db);
            }
        }
    }

    /**
     * Adds OrderNo to device_location at most once per process; when the column already exists the
     * ALTER fails and only a debug line is logged.
     */
    public void ensureDeviceLocationOrderColumn() {
        if (!deviceLocationOrderChecked) {
            deviceLocationOrderChecked = true;
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                db.execSQL("ALTER TABLE device_location ADD COLUMN OrderNo INTEGER NOT NULL DEFAULT 0");
            } catch (Exception e) {
                LOG.debug("Column already exists for device_location/OrderNo");
            } finally {
                DatabaseHelper.closeQuietly(null, db);
            }
        }
    }

    /**
     * Creates the device_order table on first call in the process; when the table already exists
     * the CREATE fails and is logged at debug level, so existing order rows are kept.
     */
    public void resetDeviceOrderTable() {
        if (!deviceOrderTableChecked) {
            deviceOrderTableChecked = true;
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // Each row orders one DeviceID under one MainMenuKey, with OrderNo defaulting to
                // 0; getDevicesByTypes joins on DeviceID and sorts by OrderNo.
                String sql = "CREATE TABLE `device_order` ( " +
                        "`MainMenuKey` TEXT NOT NULL, " +
                        "`DeviceID` INTEGER NOT NULL, " +
                        "`OrderNo` INTEGER NOT NULL DEFAULT 0, " +
                        "`Parameters` TEXT);";

                db.execSQL(sql);
            } catch (Exception e) {
                LOG.debug("device_order table already exists!");
            } finally {
                DatabaseHelper.closeQuietly(null, db);
            }
        }
    }

}
