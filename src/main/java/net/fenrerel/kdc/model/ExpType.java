/*
 * Row model for the exp_types table, which holds one delivery company and how to query it.
 * QueryManager reads api_url and api_code_url as String.format templates, checks enabled before a
 * query, and uses exp_value as the company code sent to the remote API. toContentValues turns an
 * instance into the column map for database writes.
 */
package net.fenrerel.kdc.model;

import android.content.ContentValues;

import java.util.Date;

/**
 * 快递类型(物流公司)
 *
 */
public class ExpType
{
	/**
	 * Table name for this model; it is static but not final.
	 */
	public static String tableName = "exp_types";
    
	private Integer _id;
    private String exp;
    private String exp_short;
    private String exp_value;
    private String exp_value_idx;
    /**
     * Defaults to 0 so toContentValues never writes a null corpId unless it is set to one.
     */
    private Integer corpId = 0;
    private String api_url;
    /**
     * An empty string here makes QueryManager.query skip the verify-code image step; null would
     * throw there on length().
     */
    private String api_code_url;
    private String phone;
    private String website;
    private Integer is_common_use;
    /**
     * Compared with 0 in QueryManager.checkExp, so it must be non-null once loaded or the unboxing
     * throws.
     */
    private Integer enabled;
    /**
     * Defaults to the moment the object is built.
     */
    private Date   create_time = new Date();
     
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
	public String getExp_short() {
		return exp_short;
	}
	public void setExp_short(String exp_short) {
		this.exp_short = exp_short;
	}
	public String getExp_value() {
		return exp_value;
	}
	public void setExp_value(String exp_value) {
		this.exp_value = exp_value;
	}
	public String getExp_value_idx() {
		return exp_value_idx;
	}
	public void setExp_value_idx(String exp_value_idx) {
		this.exp_value_idx = exp_value_idx;
	}
	public Integer getCorpId() {
		return corpId;
	}
	public void setCorpId(Integer corpId) {
		this.corpId = corpId;
	}
	public String getApi_url() {
		return api_url;
	}
	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}
	public String getApi_code_url() {
		return api_code_url;
	}
	public void setApi_code_url(String api_code_url) {
		this.api_code_url = api_code_url;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public Integer getIs_common_use() {
		return is_common_use;
	}
	public void setIs_common_use(Integer is_common_use) {
		this.is_common_use = is_common_use;
	}
	public Integer getEnabled() {
		return enabled;
	}
	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}
	public Date getCreate_time() {
		return create_time;
	}
	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}
	/**
	 * Keys match the table's column names; _id is left out, so the map carries no key value.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("exp", exp);
		cv.put("exp_short", exp_short);
		cv.put("exp_value", exp_value);
		cv.put("exp_value_idx", exp_value_idx);
		cv.put("corpId", corpId);
		cv.put("api_url", api_url);
		cv.put("api_code_url", api_code_url);
		cv.put("phone", phone);
		cv.put("website", website);
		cv.put("is_common_use", is_common_use);
		cv.put("enabled", enabled);
		// Stored as epoch milliseconds; setting create_time to null makes this throw
		// NullPointerException.
		cv.put("create_time", create_time.getTime());
		return cv;
	}
}
