/*
 * Keeps the app's SQLite data in three tables: courier types, tracking records and the results
 * fetched for each record. Every method opens a handle, does one job and closes it before
 * returning, so no handle outlives a call. Lookups such as getExpType and listQueryResult close
 * the helper's shared handle, so the list methods that call them inside a cursor loop read from a
 * separate read-only handle. Write methods catch exceptions and report them as false, and record
 * deletes remove the matching result rows by hand first.
 */
package net.fenrerel.kdc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenrerel.kdc.KdcApplication;
import net.fenrerel.kdc.model.ExpType;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;

public class DBUtil extends SQLiteOpenHelper
{
    /**
     * onUpgrade is empty, so opening with a higher version through the version constructors
     * reaches it and leaves the schema unchanged.
     */
    private static final int VERSION = 1;

    public DBUtil(Context context)
    {
        super(context, KdcApplication.DB_NAME, null, VERSION);
    }

    /**
     * The extra constructors let callers pick another database name or version; the read-only
     * handle in openOwnReadOnlyDatabase still resolves its file from getDatabaseName.
     */
    public DBUtil(Context context, int version)
    {
        super(context, KdcApplication.DB_NAME, null, version);
    }

    public DBUtil(Context context, String name)
    {
        super(context, name, null, VERSION);
    }

    public DBUtil(Context context, String name, int version)
    {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The date columns are read back with getLong and wrapped in Date, so readers treat stored
        // values as epoch milliseconds.
        String sql = "create table exp_types (_id integer primary key autoincrement, exp text,exp_short text,exp_value text, exp_value_idx text,corpId integer,api_url text,api_code_url text, phone text, website text, is_common_use integer, enabled integer, create_time date)";
        db.execSQL(sql);

        // exp_status 4, the idx of YQS, is what listQueryRecordIsAutoQuery skips and deleteSigned
        // removes.
        sql = "create table query_record (_id integer primary key autoincrement,exp text, exp_no text, remark text, exp_status integer, is_auto_query integer, push_notice integer, create_time date)";
        db.execSQL(sql);

        // record_id holds query_record._id with no declared foreign key, so deleteQueryRecord and
        // deleteSigned clear these rows themselves.
        sql = "create table query_result (_id integer primary key autoincrement, record_id integer,result text,result_time date, create_time date)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Returns false only when an exception escapes insert; the row id that insert returns is not
     * checked.
     */
    public boolean insertQueryRecord(QueryRecord qr)
    {
        boolean success = true;
        // 创建数据库
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.insert(QueryRecord.tableName, null, qr.toContentValues());

        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            // 关闭数据库
            db.close();
        }
        return success;
    }

    public boolean insertQueryResult(QueryResult qr)
    {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.insert(QueryResult.tableName, null, qr.toContentValues());
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * Results go first through deleteQueryResults(int), which opens and closes its own handle; the
     * two deletes share no transaction, so a failure on the record delete leaves its results
     * already gone.
     */
    public boolean deleteQueryRecord(QueryRecord qr)
    {
        boolean success = true;

        // 删除查询结果
        deleteQueryResults(qr.get_id());

        // 删除记录
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.delete(QueryRecord.tableName, "_id = ?", new String[]
            { String.valueOf(qr.get_id()) });
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * If no record matches, deleteQueryResults returns false and the record delete below then
     * matches nothing, but this method still returns true unless delete throws.
     */
    public boolean deleteQueryRecord(String exp, String exp_no)
    {
        boolean success = true;

        // 删除查询结果
        deleteQueryResults(exp, exp_no);

        // 删除记录
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.delete(QueryRecord.tableName, "exp = ? and exp_no = ?",
                    new String[]
                    { exp, exp_no });
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * Matches the row by _id and rewrites every column except create_time, so the original
     * creation time is kept.
     */
    public boolean updateQueryRecord(QueryRecord qr)
    {
        boolean success = true;
        // 创建数据库
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("exp", qr.getExp());
            cv.put("exp_no", qr.getExp_no());
            cv.put("remark", qr.getRemark());
            cv.put("exp_status", qr.getExpStatus());
            cv.put("is_auto_query", qr.getIsAutoQuery());
            cv.put("push_notice", qr.getPushNotice());
            db.update(QueryRecord.tableName, cv, "_id = ?",
                    new String[]
                    { String.valueOf(qr.get_id()) });

        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            // 关闭数据库
            db.close();
        }

        return success;
    }

    /**
     * getQueryRecord returns null when no record matches; the dereference then throws inside the
     * try, so that case returns false.
     */
    public boolean deleteQueryResults(String exp, String exp_no)
    {
        boolean success = true;

        QueryRecord qr = getQueryRecord(exp, exp_no);
        try
        {
            deleteQueryResults(qr.get_id());
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * No try here: exceptions reach the caller, which the String overload turns into false.
     */
    public void deleteQueryResults(int record_id)
    {

        SQLiteDatabase db = getWritableDatabase();
        db.delete(QueryResult.tableName, "record_id = ?",
            new String[]
            { String.valueOf(record_id) });

        // 关闭数据库
        db.close();
    }

    /**
     * A read-only handle of the caller's own, for a cursor whose loop calls lookups that close the
     * shared handle.
     */
    private SQLiteDatabase openOwnReadOnlyDatabase()
    {
        // Opens the file behind getDatabaseName through KdcApplication.mContext; OPEN_READONLY
        // needs the file to exist already and, unlike getReadableDatabase, never runs onCreate.
        return SQLiteDatabase.openDatabase(KdcApplication.mContext
                .getDatabasePath(getDatabaseName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns null when nothing matches; if several rows share exp and exp_no, each pass
     * overwrites qr and the last row wins.
     */
    public QueryRecord getQueryRecord(String exp, String exp_no)
    {
        QueryRecord qr = null;
        SQLiteDatabase db = openOwnReadOnlyDatabase();
        Cursor cursor = db.query(QueryRecord.tableName, null,
            "exp = ? and exp_no = ?", new String[]
            { exp, exp_no }, null, null, null);
        while (cursor.moveToNext())
        {
            qr = new QueryRecord(exp, exp_no);
            qr.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            qr.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            qr.setExpStatus(cursor.getInt(cursor.getColumnIndex("exp_status")));
            qr.setIsAutoQuery(cursor.getInt(cursor
                    .getColumnIndex("is_auto_query")));
            qr.setPushNotice(cursor.getInt(cursor.getColumnIndex("push_notice")));
            qr.setCreate_time(new Date(cursor.getLong(cursor
                    .getColumnIndex("create_time"))));
            // Both lookups open and then close the helper's shared handle, which is why this
            // cursor lives on the handle from openOwnReadOnlyDatabase.
            qr.setEt(getExpType(exp));
            qr.setLastResult(getLastResult(qr.get_id()));
        }
        cursor.close();
        db.close();
        return qr;
    }

    public List<QueryRecord> listQueryRecord()
    {
        return listQueryRecord(0, 0);
    }

    /**
     * A zero limit or offset leaves that clause out; limit 10 and offset 20 give the order string
     * create_time desc limit 10 offset 20, newest records first.
     */
    public List<QueryRecord> listQueryRecord(int limit, int offset)
    {
        List<QueryRecord> list = new ArrayList<QueryRecord>();
        SQLiteDatabase db = openOwnReadOnlyDatabase();

        String order = "create_time desc";
        if (limit != 0)
        {
            order = order.concat(" limit " + limit);
        }

        if (offset != 0)
        {
            order = order.concat(" offset " + offset);
        }

        Cursor cursor = db.query(QueryRecord.tableName, null, null, null,
                null, null, order);
        while (cursor.moveToNext())
        {
            QueryRecord qr = new QueryRecord();
            qr.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            qr.setExp(cursor.getString(cursor.getColumnIndex("exp")));
            qr.setExp_no(cursor.getString(cursor.getColumnIndex("exp_no")));
            qr.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            qr.setExpStatus(cursor.getInt(cursor.getColumnIndex("exp_status")));
            qr.setIsAutoQuery(cursor.getInt(cursor
                    .getColumnIndex("is_auto_query")));
            qr.setPushNotice(cursor.getInt(cursor.getColumnIndex("push_notice")));
            qr.setCreate_time(new Date(cursor.getLong(cursor
                    .getColumnIndex("create_time"))));
            qr.setLastResult(getLastResult(qr.get_id()));
            qr.setEt(getExpType(qr.getExp()));
            list.add(qr);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Picks records with is_auto_query 1 whose exp_status is not 4, oldest created first;
     * QueryTask polls this list.
     */
    public List<QueryRecord> listQueryRecordIsAutoQuery()
    {
        List<QueryRecord> list = new ArrayList<QueryRecord>();
        
        // 创建或打开数据库
        SQLiteDatabase db = openOwnReadOnlyDatabase();
        Cursor cursor = db.query(QueryRecord.tableName, null,
            "is_auto_query = ? and exp_status != 4", new String[]
            { "1" }, null, null, "create_time");
        while (cursor.moveToNext())
        {
            QueryRecord qr = new QueryRecord();
            qr.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            qr.setExp(cursor.getString(cursor.getColumnIndex("exp")));
            qr.setExp_no(cursor.getString(cursor.getColumnIndex("exp_no")));
            qr.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            qr.setExpStatus(cursor.getInt(cursor.getColumnIndex("exp_status")));
            qr.setIsAutoQuery(cursor.getInt(cursor.getColumnIndex("is_auto_query")));
            qr.setPushNotice(cursor.getInt(cursor.getColumnIndex("push_notice")));
            qr.setCreate_time(new Date(cursor.getLong(cursor.getColumnIndex("create_time"))));
            // getLastResult and getExpType close the shared handle on each pass, so this loop
            // needs the separate read-only handle.
            qr.setLastResult(getLastResult(qr.get_id()));
            qr.setEt(getExpType(qr.getExp()));
            list.add(qr);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Sorted newest result_time first, so getLastResult can take index 0; no matching rows give an
     * empty list, never null.
     */
    public List<QueryResult> listQueryResult(int record_id)
    {
        List<QueryResult> list = new ArrayList<QueryResult>();
        // 创建或打开数据库
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(QueryResult.tableName, null,
            "record_id = ?", new String[]
            { String.valueOf(record_id) }, null, null,
            "result_time desc");
        while (cursor.moveToNext())
        {
            QueryResult qr = new QueryResult();
            qr.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            qr.setRecord_id(cursor.getInt(cursor.getColumnIndex("record_id")));
            qr.setResult(cursor.getString(cursor.getColumnIndex("result")));
            qr.setResult_time(new Date(cursor.getLong(cursor
                    .getColumnIndex("result_time"))));
            qr.setCreate_time(new Date(cursor.getLong(cursor
                    .getColumnIndex("create_time"))));
            list.add(qr);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns null when the record has no results yet.
     */
    public QueryResult getLastResult(int record_id)
    {
        QueryResult qr = null;
        List<QueryResult> list = listQueryResult(record_id);
        if (list.size() > 0)
        {
            qr = list.get(0);
        }
        return qr;
    }
    
    /**
     * Sets the flag on existing exp_types rows rather than inserting a row; an unknown exp updates
     * nothing and still returns true.
     */
    public boolean insertCUE(String exp)
    {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("is_common_use", 1);
            db.update(ExpType.tableName, cv, "exp = ?",
                new String[]
                { exp });
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * Clears the common-use flag; as with insertCUE, an unknown exp updates nothing and returns
     * true.
     */
    public boolean deleteCUE(String exp)
    {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("is_common_use", 0);
            db.update(ExpType.tableName, cv, "exp = ?",
                new String[]
                { exp });
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * True when at least one row has this exp and is_common_use 1; one moveToNext is enough to
     * decide.
     */
    public boolean existCUE(String exp)
    {
        boolean success = true;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ExpType.tableName, null,
            "exp = ? and is_common_use = ?", new String[]
            { exp, "1" }, null, null, null);

        if (!cursor.moveToNext())
        {
            success = false;
        }
        cursor.close();
        db.close();
        return success;
    }

    /**
     * Returns names of common-use types sorted by exp, with duplicates kept if several rows share
     * a name.
     */
    public List<String> listCUE()
    {
        List<String> list = new ArrayList<String>();
        // 创建或打开数据库
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ExpType.tableName, null, "is_common_use = ?",
                new String[]
                { "1" }, null, null, "exp");
        while (cursor.moveToNext())
        {
            list.add(cursor.getString(cursor.getColumnIndex("exp")));
        }
        cursor.close();
        db.close();
        return list;
    }
    
    public boolean insertExpType(ExpType et)
    {
        boolean success = true;
        // 创建数据库
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.insert(ExpType.tableName, null, et.toContentValues());

        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            // 关闭数据库
            db.close();
        }
        return success;
    }

    /**
     * A null where clause removes every row in exp_types.
     */
    public boolean deleteExpType()
    {
        boolean success = true;
        // 创建数据库
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            db.delete(ExpType.tableName, null, null);

        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            // 关闭数据库
            db.close();
        }
        return success;
    }

    /**
     * Null when no row matches; duplicates leave the last row read.
     */
    public ExpType getExpType(String exp)
    {
        ExpType et = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ExpType.tableName, null, "exp = ?",
                new String[]
                { exp }, null, null, null);
        while (cursor.moveToNext())
        {
            et = new ExpType();
            et.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            et.setExp(cursor.getString(cursor.getColumnIndex("exp")));
            et.setExp_short(cursor.getString(cursor.getColumnIndex("exp_short")));
            et.setExp_value(cursor.getString(cursor.getColumnIndex("exp_value")));
            et.setExp_value_idx(cursor.getString(cursor.getColumnIndex("exp_value_idx")));
            et.setCorpId(cursor.getInt(cursor.getColumnIndex("corpId")));
            et.setApi_url(cursor.getString(cursor.getColumnIndex("api_url")));
            et.setApi_code_url(cursor.getString(cursor.getColumnIndex("api_code_url")));
            et.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            et.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
            et.setIs_common_use(cursor.getInt(cursor.getColumnIndex("is_common_use")));
            et.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
            et.setCreate_time(new Date(cursor.getLong(cursor.getColumnIndex("create_time"))));
        }
        cursor.close();
        db.close();
        return et;
    }
    
    /**
     * phone and website are not read here, so the returned object keeps whatever defaults ExpType
     * gives them.
     */
    public ExpType getExpTypeByShortName(String exp_short)
    {
        ExpType et = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ExpType.tableName, null, "exp_short = ?",
                new String[]
                { exp_short }, null, null, null);
        while (cursor.moveToNext())
        {
            et = new ExpType();
            et.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            et.setExp(cursor.getString(cursor.getColumnIndex("exp")));
            et.setExp_short(cursor.getString(cursor.getColumnIndex("exp_short")));
            et.setExp_value(cursor.getString(cursor.getColumnIndex("exp_value")));
            et.setExp_value_idx(cursor.getString(cursor.getColumnIndex("exp_value_idx")));
            et.setCorpId(cursor.getInt(cursor.getColumnIndex("corpId")));
            et.setApi_url(cursor.getString(cursor.getColumnIndex("api_url")));
            et.setApi_code_url(cursor.getString(cursor.getColumnIndex("api_code_url")));
            et.setIs_common_use(cursor.getInt(cursor.getColumnIndex("is_common_use")));
            et.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
            et.setCreate_time(new Date(cursor.getLong(cursor.getColumnIndex("create_time"))));
        }
        cursor.close();
        db.close();
        return et;
    }

    public List<ExpType> listExpType()
    {
        return listExpType(null, null);
    }
    
    public List<ExpType> listExpTypeCommonUse()
    {
        return listExpType("is_common_use = ?",
                new String[]
                { "1" });
    }

    /**
     * A null selection returns all rows; results are always ordered by _id.
     */
    public List<ExpType> listExpType(String selection, String[] selectArgs)
    {
        List<ExpType> list = new ArrayList<ExpType>();
        // 创建或打开数据库
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ExpType.tableName, null, selection, selectArgs,
                null, null, "_id");
        while (cursor.moveToNext())
        {
            ExpType et = new ExpType();
            et.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            et.setExp(cursor.getString(cursor.getColumnIndex("exp")));
            et.setExp_short(cursor.getString(cursor.getColumnIndex("exp_short")));
            et.setExp_value(cursor.getString(cursor.getColumnIndex("exp_value")));
            et.setExp_value_idx(cursor.getString(cursor.getColumnIndex("exp_value_idx")));
            et.setCorpId(cursor.getInt(cursor.getColumnIndex("corpId")));
            et.setApi_url(cursor.getString(cursor.getColumnIndex("api_url")));
            et.setApi_code_url(cursor.getString(cursor.getColumnIndex("api_code_url")));
            et.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            et.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
            et.setIs_common_use(cursor.getInt(cursor.getColumnIndex("is_common_use")));
            et.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
            et.setCreate_time(new Date(cursor.getLong(cursor.getColumnIndex("create_time"))));
            list.add(et);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    /**
     * Results are deleted first because their subquery looks up the exp_status 4 records, which
     * must still exist; without a transaction, a failure on the second statement leaves those
     * records without results.
     */
    public boolean deleteSigned()
    {
        String sql;
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            sql = "delete from query_result where record_id in (select _id from query_record where exp_status = 4)";
            db.execSQL(sql);
            sql = "delete from query_record where exp_status = 4";
            db.execSQL(sql);
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        } finally
        {
            // 关闭数据库
            db.close();
        }
        return success;
    }
}
