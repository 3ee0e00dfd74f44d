/*
 * Turns the data array of a tracking response into QueryResult items.
 */
package net.fenrerel.kdc.query;

import java.util.List;

import net.fenrerel.kdc.model.QueryResult;

import org.json.JSONArray;

public interface IQueryResult {
	
	List<QueryResult> dealQueryResult(JSONArray array) throws Exception;
}
