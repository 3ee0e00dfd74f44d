/*
 * Lists courier names from the database and opens the query screen for a tapped name. Two cached
 * fragments are kept: one built with the argument is_common_use set to 1, which lists only
 * common-use types, and one with no arguments, which lists all types. onCreateView reads the
 * database each time the view is built and fills an ExpAdapter with the names and a parallel array
 * of value indexes. A tap passes the tapped name as the "exp" extra to QueryActivity.
 */
package net.fenrerel.kdc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fenrerel.kdc.comp.ExpAdapter;
import net.fenrerel.kdc.model.ExpType;

public class ExpressAllFragment extends Fragment {
	/**
	 * Each static field holds one fragment for the life of the process, so repeated calls return
	 * the same object rather than a new one.
	 */
	private static ExpressAllFragment instance_all;
	private static ExpressAllFragment instance_common;

	public static ExpressAllFragment newInstance_all() {
		if (instance_all == null) {
			instance_all = new ExpressAllFragment();
		}
		return instance_all;
	}
	
	public static ExpressAllFragment newInstance_common() {
		if (instance_common == null) {
			instance_common = new ExpressAllFragment();
			// Arguments are set only on first creation; because the framework keeps a fragment's
			// argument bundle, the mode also survives recreation.
			Bundle args = new Bundle();
			args.putInt("is_common_use", 1);
			instance_common.setArguments(args);
		}
		return instance_common;
	}

	ExpAdapter<String> mAdapterExpTypes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.express_all_fragment, container,
				false);
		ListView lv = (ListView) fragmentView.findViewById(R.id.lvExpressAll);

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ExpAdapter<String> adapter = (ExpAdapter<String>) parent
						.getAdapter();
				// The item at the tapped position is the courier name, and it becomes the "exp"
				// extra read by QueryActivity.
				String exp = adapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(KdcApplication.mContext, QueryActivity.class);
				intent.putExtra("exp", exp);
				KdcApplication.mContext.startActivity(intent);
			}
		};
		lv.setOnItemClickListener(itemClickListener);
		Bundle bundle = getArguments();
		List<ExpType> listExpType = new ArrayList<ExpType>();
		if (bundle != null) {
			// A missing key reads as 0, so any value other than 1, and also a null bundle, both
			// lead to the full list.
			int is_common_use = bundle.getInt("is_common_use", 0);
			if (is_common_use == 1) {
				listExpType = KdcApplication.dbUtil.listExpTypeCommonUse();
			} else {
				listExpType = KdcApplication.dbUtil.listExpType();
			}
		} else {
			listExpType = KdcApplication.dbUtil.listExpType();
		}
		List<String> listExp = new ArrayList<String>();
		List<String> listExpValueIdx = new ArrayList<String>();
		// Both lists are filled in the same loop, so entry i of the names and entry i of the value
		// indexes always come from the same ExpType.
		for (ExpType et : listExpType) {
			listExp.add(et.getExp());
			listExpValueIdx.add(et.getExp_value_idx());
		}
		mAdapterExpTypes = new ExpAdapter<String>(KdcApplication.mContext,
				android.R.layout.simple_dropdown_item_1line, listExp
						.toArray(new String[0]), listExpValueIdx
						.toArray(new String[0]));
		lv.setAdapter(mAdapterExpTypes);
		return fragmentView;
	}
}
