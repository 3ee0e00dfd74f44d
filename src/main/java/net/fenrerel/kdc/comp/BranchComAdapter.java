/*
 * Feeds a ListView with BranchComInfo rows. The adapter works on the list reference it was given,
 * reports size and items by position, and builds a fresh row view on every getView call. The
 * branch name, work area and refuse area are rendered from HTML. The getExpName value, address,
 * telephone and update date are set as plain text.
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

import java.util.List;

import net.fenrerel.kdc.R;
import net.fenrerel.kdc.model.BranchComInfo;

public class BranchComAdapter extends BaseAdapter{
	
	/**
	 * The caller's list is stored by reference, so removeItem shrinks the caller's list as well.
	 */
	private List<BranchComInfo> mItemList;
	private Context mContext;
	private LayoutInflater mInflater;  
	/**
	 * Overwritten on each getView call; it only carries the view references from the lookups to
	 * the bind within that same call.
	 */
	private ViewHolder holder;
	
	public BranchComAdapter(Context context, List<BranchComInfo> itemList){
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
		// The id is the position itself, so every row after a removed one gets a new id.
		return position;
	}
	
	/**
	 * Removes by index from the shared list, then notifyDataSetChanged makes the attached list
	 * view redraw with one row fewer.
	 */
	public void removeItem(int position){
		mItemList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每次都重新加载条目布局
		convertView = mInflater.inflate(R.layout.express_detail_list_view_item, null);
		// The incoming convertView has just been replaced by a new inflation, so the holder stored
		// as its tag is never read back here.
		holder = new ViewHolder();
		holder.tvExpName = (TextView) convertView.findViewById(R.id.tvExpName);
		holder.tvBranchComName = (TextView) convertView.findViewById(R.id.tvBranchComName);
		holder.tvBranchComAddress = (TextView) convertView.findViewById(R.id.tvBranchComAddress);
		holder.tvBranchComTel = (TextView) convertView.findViewById(R.id.tvBranchComTel);
		holder.tvBranchComWorkArea = (TextView) convertView.findViewById(R.id.tvBranchComWorkArea);
		holder.tvBranchComRefuseArea = (TextView) convertView.findViewById(R.id.tvBranchComRefuseArea);
		holder.tvBranchComUpdateDate = (TextView) convertView.findViewById(R.id.tvBranchComUpdateDate);
		convertView.setTag(holder);
		
		BranchComInfo bci = mItemList.get(position);
		// A null entry still returns the freshly inflated row, left with the layout's default
		// texts.
		if(bci != null){
			holder.tvExpName.setText(bci.getExpName());
			// Html.fromHtml renders any markup in the branch name; the same is done for the work
			// and refuse areas below.
			Spanned span = Html.fromHtml(bci.getBranchComName());
			holder.tvBranchComName.setText(span);
			holder.tvBranchComAddress.setText(bci.getBranchComAddress());
			holder.tvBranchComTel.setText(bci.getBranchComTel());
			span = Html.fromHtml(bci.getBranchComWorkArea());
			holder.tvBranchComWorkArea.setText(span);
			span = Html.fromHtml(bci.getBranchComRefuseArea());
			holder.tvBranchComRefuseArea.setText(span);
			// 显示数据的更新日期
			holder.tvBranchComUpdateDate.setText(bci.getUpdateDate());
		}
		
		
		return convertView;
	}
	
	/**
	 * 条目中各控件的引用
	 */
	private class ViewHolder{
		TextView tvExpName;
		TextView tvBranchComName;
		TextView tvBranchComAddress;
		TextView tvBranchComTel;
		TextView tvBranchComWorkArea;
		TextView tvBranchComRefuseArea; 
		TextView tvBranchComUpdateDate; 
	}
}
