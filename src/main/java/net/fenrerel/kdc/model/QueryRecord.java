/*
 * Row model for query_record, one tracking number the user follows with a company code, remark and
 * status flags. It also carries two values that toContentValues does not store: the resolved
 * ExpType, which QueryManager needs for its URLs, and the latest QueryResult for display.
 * QueryManager.updateQueryResult rewrites expStatus from fresh results and saves the record again.
 */
package net.fenrerel.kdc.model;

import android.content.ContentValues;

import java.util.Date;

/**
 * 查询记录
 */
public class QueryRecord {

	public static String tableName = "query_record";
    
	private Integer _id;
    private String exp;
    private String exp_no;
    private String remark;
    /**
     * These three start at 0, so a new record is stored with all flags off.
     */
    private Integer expStatus = 0;
    private Integer isAutoQuery = 0;
    private Integer pushNotice = 0;
    private Date create_time = new Date();
    
    /**
     * Not stored by toContentValues; it must be set before QueryManager.query, which reads its
     * URLs without a null check.
     */
    private ExpType et;
    
    /**
     * Only held in memory; results are stored through their own table with record_id.
     */
    private QueryResult lastResult;
    
	public QueryRecord() {
	}
	public QueryRecord(String exp, String exp_no) {
		this.exp = exp;
		this.exp_no = exp_no;
	}
	public QueryRecord(String exp, String exp_no, String remark) {
		this.exp = exp;
		this.exp_no = exp_no;
		this.remark = remark;
	}
	
	public Integer get_id() {
		return _id;
	}
	public void set_id(Integer _id) {
		this._id = _id;
	}
	public String getExp() {
		return exp;
	}
	public void setExp(String exp) {
		this.exp = exp;
	}
	public String getExp_no() {
		return exp_no;
	}
	public void setExp_no(String exp_no) {
		this.exp_no = exp_no;
	}
	
	public Date getCreate_time() {
		return create_time;
	}
	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Integer getIsAutoQuery() {
		return isAutoQuery;
	}
	public void setIsAutoQuery(Integer isAutoQuery) {
		this.isAutoQuery = isAutoQuery;
	}
	public QueryResult getLastResult() {
		return lastResult;
	}
	public void setLastResult(QueryResult lastResult) {
		this.lastResult = lastResult;
	}
	/**
	 * Field names are mapped to snake_case columns (expStatus to exp_status and so on); _id is
	 * omitted and create_time goes in as epoch milliseconds.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("exp", exp);
		cv.put("exp_no", exp_no);
		cv.put("remark", remark);
		cv.put("exp_status", expStatus);
		cv.put("is_auto_query", isAutoQuery);
		cv.put("push_notice", pushNotice);
		cv.put("create_time", create_time.getTime());
		return cv;
	}
	public ExpType getEt() {
		return et;
	}
	public void setEt(ExpType et) {
		this.et = et;
	}
	public Integer getExpStatus() {
		return expStatus;
	}
	public void setExpStatus(Integer expStatus) {
		this.expStatus = expStatus;
	}
	public Integer getPushNotice() {
		return pushNotice;
	}
	public void setPushNotice(Integer pushNotice) {
		this.pushNotice = pushNotice;
	}
	
}
