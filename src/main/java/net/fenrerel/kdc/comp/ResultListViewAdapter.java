/*
 * Lists QueryResult tracking entries. Each row holds a formatted time and a result text, both
 * passed through Html.fromHtml. The entry at position 0 is wrapped in an orange font tag so the
 * first row stands out from the rest. Rows are inflated anew on each getView call from the list
 * reference given to the constructor.
 */
package net.fenrerel.kdc.comp;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.fenrerel.kdc.R;
import net.fenrerel.kdc.model.QueryResult;

//实现点进去查询历史跟踪的时候。。
public class ResultListViewAdapter extends BaseAdapter{

	private List<QueryResult> mItemList;
	private Context mContext;
	private LayoutInflater mInflater;  
	private ViewHolder holder;
	
	public ResultListViewAdapter(Context context, List<QueryResult> itemList){
		mItemList = itemList;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position and shifts after removeItem.
		return position;
	}
	
	public void removeItem(int position){
		mItemList.remove(position);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每次都重新加载条目布局
		convertView = mInflater.inflate(R.layout.result_list_view_item, null);
		holder = new ViewHolder();
		holder.tvResultItem_time = (TextView) convertView.findViewById(R.id.tvResultItem_time);
		holder.tvResultItem_result = (TextView) convertView.findViewById(R.id.tvResultItem_result);
		convertView.setTag(holder);
		
		QueryResult rs = mItemList.get(position);
		// For a null entry the inflated row is returned without any text set.
		if(rs != null){
			// A new formatter is made per row; the pattern gives year-month-day then 24-hour
			// hours, minutes and seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Spanned spanR_time = Html.fromHtml(sdf.format(rs.getResult_time()));
			// Only the top row is highlighted: the plain span built above is replaced by the same
			// time wrapped in font color FF6600.
			if(position == 0)
				spanR_time = Html.fromHtml("<font color=\"#FF6600\">" + sdf.format(rs.getResult_time()) + "</font>");
			holder.tvResultItem_time.setText(spanR_time);
			
			// The result is parsed as HTML, so tags inside it render instead of showing literally,
			// and position 0 gets the same orange wrapper as its time.
			Spanned spanR_result = Html.fromHtml(rs.getResult());
			if(position == 0)
				spanR_result = Html.fromHtml("<font color=\"#FF6600\">" + rs.getResult() + "</font>");
			holder.tvResultItem_result.setText(spanR_result);
		}
		
		return convertView;
	}
	
	/**
	 * 条目中各控件的引用
	 */
	private class ViewHolder{
		TextView tvResultItem_time;
		TextView tvResultItem_result;
	}
	
}
