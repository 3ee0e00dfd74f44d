/*
 * Converts the data array of a tracking response into QueryResult items by normalizing each
 * entry's "time" to "yyyy-MM-dd HH:mm:ss". Three time layouts are tried in turn: numeric date and
 * time, a Chinese weekday and month form, and an English month form with AM/PM. The first match
 * builds the item from "context" and the loop moves on; entries matching none are left out, so the
 * list can be shorter than the input.
 */
package net.fenrerel.kdc.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenrerel.kdc.model.QueryResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResultImpl implements IQueryResult {

	@Override
	public List<QueryResult> dealQueryResult(JSONArray result) throws Exception {
		int resultItemLength = result.length();
		List<QueryResult>  resultItems = new ArrayList<QueryResult>();
		String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
		// Accepts a date and a time with any whitespace, or none, between them.
		Pattern patternTime = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s*(\\d{2}:\\d{2}:\\d{2})$",Pattern.DOTALL);
		// The month word is captured whole, such as 十一, and mapped by monthUpToLower; seconds are
		// set to :00.
		Pattern patternTime1 = Pattern.compile("^星期., (.*)月 (\\d{2}), (\\d{4}) (\\d{2}:\\d{2})$",Pattern.DOTALL);
		// Takes a three- or four-letter month name, a two-digit day and a 12-hour time; the name
		// must match monthUpToLower_en's keys exactly.
		Pattern patternTime2 = Pattern.compile("^([a-z|A-Z]{3,4}) (\\d{2}), (\\d{4}) (\\d{1,2}):(\\d{2}) ([A|P]M)$",Pattern.DOTALL);
		for(int i=0; i<resultItemLength; i++)
		{
			// getString throws JSONException when "time" or "context" is missing, and that aborts
			// the whole array.
			JSONObject item = (JSONObject)result.opt(i);
			String txtTime = item.getString("time");
			
			Matcher matcherTime = patternTime.matcher(txtTime.trim());
			// Each branch ends with continue, so an entry is added at most once.
			if(matcherTime.matches()) {
				String txtContext = item.getString("context");
				txtTime = matcherTime.group(1) + " " + matcherTime.group(2);
				Date time = sdf.parse(txtTime);
				QueryResult qrs = new QueryResult(txtContext, time);
				resultItems.add(qrs);
				continue;
			} 
			
			matcherTime = patternTime1.matcher(txtTime.trim());
			if(matcherTime.matches()) {
				String txtContext = item.getString("context");
				// An unmapped month makes the string contain "null", and parse then throws
				// ParseException out of this method.
				txtTime = matcherTime.group(3) + "-" + monthUpToLower(matcherTime.group(1)) + "-" + matcherTime.group(2) + 
				" " + matcherTime.group(4) + ":00";
				Date time = sdf.parse(txtTime);
				QueryResult qrs = new QueryResult(txtContext, time);
				resultItems.add(qrs);
				continue;
			}
			
			matcherTime = patternTime2.matcher(txtTime.trim());
			if(matcherTime.matches()) {
				String txtContext = item.getString("context");
				String hh = matcherTime.group(4);
				String apm = matcherTime.group(6);
				/* 12小时制转24小时制 */
				if("PM".equalsIgnoreCase(apm)) {
					// Hours go through % 12 first, so 12 PM gives 12, 3 PM gives 15 and 12 AM
					// gives 0.
					hh = String.valueOf(Integer.parseInt(hh) % 12 + 12);
				} else {
					hh = String.valueOf(Integer.parseInt(hh) % 12);
				}
				// Pads one-digit hours, turning 0 into "00" to fit the HH field.
				if(hh.length()==1) {
					hh = "0"+hh;
				}
				
				txtTime = matcherTime.group(3) + "-" + monthUpToLower_en(matcherTime.group(1)) + "-" + matcherTime.group(2) + 
				" " + hh + ":" + matcherTime.group(5) + ":00";
				Date time = sdf.parse(txtTime);
				QueryResult qrs = new QueryResult(txtContext, time);
				resultItems.add(qrs);
				continue;
			}
		}
		return resultItems;
	}
	
	/**
	 * Maps Chinese month numerals to two-digit months; other text gives null. A new map is built
	 * per call.
	 */
	private String monthUpToLower(String upcase) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("一", "01");
		map.put("二", "02");
		map.put("三", "03");
		map.put("四", "04");
		map.put("五", "05");
		map.put("六", "06");
		map.put("七", "07");
		map.put("八", "08");
		map.put("九", "09");
		map.put("十", "10");
		map.put("十一", "11");
		map.put("十二", "12");
		return map.get(upcase);
	}
	
	/**
	 * Keys are case-sensitive; June, July and Sept use four letters, which the pattern's {3,4}
	 * allows.
	 */
	private String monthUpToLower_en(String upcase) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Jan", "01");
		map.put("Feb", "02");
		map.put("Mar", "03");
		map.put("Apr", "04");
		map.put("May", "05");
		map.put("June", "06");
		map.put("July", "07");
		map.put("Aug", "08");
		map.put("Sept", "09");
		map.put("Oct", "10");
		map.put("Nov", "11");
		map.put("Dec", "12");
		return map.get(upcase);
	}
}
