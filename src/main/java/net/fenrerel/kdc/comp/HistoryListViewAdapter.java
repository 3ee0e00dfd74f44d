/*
 * Binds QueryRecord entries to history rows. Each row shows a logo chosen by the record's exp
 * value, the number, the remark and the latest result text, plus a status icon when the status is
 * non-zero. Rows are inflated anew on every getView call, and the adapter works on the list
 * reference it holds. setItemList swaps that reference without notifying the view, so a refresh
 * needs a separate notifyDataSetChanged call.
 */
package net.fenrerel.kdc.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fenrerel.kdc.KdcApplication;
import net.fenrerel.kdc.R;
import net.fenrerel.kdc.model.QueryRecord;

//提供给HistoryListView的数据管理
public class HistoryListViewAdapter extends BaseAdapter {
	/**
	 * Same reference the caller passed in; removeItem edits it in place.
	 */
	private List<QueryRecord> mItemList;
	private Context mContext;
	private LayoutInflater mInflater;  
	private ViewHolder holder;
	
	public HistoryListViewAdapter(Context context, List<QueryRecord> itemList){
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
		// Position doubles as id, so ids move when earlier rows are removed.
		return position;
	}
	
	public void removeItem(int position){
		mItemList.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Only replaces the reference; the list view is not told, so the caller has to call
	 * notifyDataSetChanged for the new rows to appear.
	 */
	public void setItemList(List<QueryRecord> list){
		this.mItemList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每次都重新加载条目布局
		convertView = mInflater.inflate(R.layout.history_list_view_item, null);
		holder = new ViewHolder();
		holder.ivExp = (ImageView) convertView.findViewById(R.id.ivExp);
		holder.tvExpNo = (TextView) convertView.findViewById(R.id.tvExpNo);
		holder.tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
		holder.tvLastResult = (TextView) convertView.findViewById(R.id.tvLastResult);
		convertView.setTag(holder);
		
		QueryRecord qr = mItemList.get(position);
		// A null record leaves the new row with its layout defaults.
		if(qr != null){
			// The logo is looked up by name, so exp_value shunfeng loads drawable exp_logo_shunfeng.
			holder.ivExp.setImageResource(KdcApplication.mContext.getResources().getIdentifier("exp_logo_" + qr.getEt().getExp_value(), "drawable", KdcApplication.mContext.getPackageName()));
	        
	        // 显示快递的状态
			if(qr.getExpStatus() != 0){
		        // Status icons are also looked up by name, so status 3 resolves drawable
		        // exp_status_3; getIdentifier yields 0 when no drawable has that name.
		        int drawableId = KdcApplication.mContext.getResources().getIdentifier("exp_status_"+qr.getExpStatus(), "drawable", KdcApplication.mContext.getPackageName());
		        Drawable d = KdcApplication.mContext.getResources().getDrawable(drawableId);
		        // setCompoundDrawables uses the drawable's current bounds rather than its
		        // intrinsic size, so the icon is given a 32 by 32 pixel box here.
		        d.setBounds(0, 0, 32, 32);
		        holder.tvLastResult.setCompoundDrawables(d, null, null, null);
			}
	        
			holder.tvExpNo.setText(qr.getExp_no());
			holder.tvRemark.setText(qr.getRemark());
			// Without a last result the text view keeps whatever the layout sets.
			if(qr.getLastResult() != null)
				holder.tvLastResult.setText(qr.getLastResult().getResultItem());
		}
		return convertView;
	}
	
	/**
	 * 条目中各控件的引用
	 */
	private class ViewHolder{
		ImageView ivExp;
		TextView tvExpNo;
		TextView tvRemark;
		TextView tvLastResult;
	}
}
