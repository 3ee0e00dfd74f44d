/*
 * Row model for query_result, one tracking event: its text, when it happened, and the record it
 * belongs to. QueryResultImpl builds these without a record id; QueryManager.updateQueryResult
 * fills it in before each insert.
 */
package net.fenrerel.kdc.model;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 查询结果
 */
public class QueryResult {

	public static String tableName = "query_result";
    
	private Integer _id;
    private Integer record_id;
    private String result;
    private Date result_time;
    private Date create_time = new Date();
    
	public QueryResult() {
	}

	/**
	 * The int is boxed into record_id, so this form always has a record set.
	 */
	public QueryResult(int record_id, String result, Date result_time) {
		this.record_id = record_id;
		this.result = result;
		this.result_time = result_time;
	}
	
	/**
	 * Leaves record_id null until updateQueryResult assigns the owning record's _id.
	 */
	public QueryResult(String result, Date result_time) {
		this.result = result;
		this.result_time = result_time;
	}
	
	public Integer get_id() {
		return _id;
	}
	public void set_id(Integer _id) {
		this._id = _id;
	}
	public Integer getRecord_id() {
		return record_id;
	}
	public void setRecord_id(Integer record_id) {
		this.record_id = record_id;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public Date getResult_time() {
		return result_time;
	}
	public void setResult_time(Date result_time) {
		this.result_time = result_time;
	}
	public Date getCreate_time() {
		return create_time;
	}
	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("record_id", record_id);
		cv.put("result", result);
		// result_time must be set before this call, or getTime() throws NullPointerException.
		cv.put("result_time", result_time.getTime());
		cv.put("create_time", create_time.getTime());
		return cv;
	}
	
	/**
	 * Gives the event time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone, a space,
	 * then the text; a new formatter is built on each call.
	 */
	public String getResultItem() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(result_time) + " " + result;
	}
}
