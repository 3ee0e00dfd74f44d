/*
 * Shows saved query records from the database and switches between the list and an empty-state
 * message. One cached fragment is reused. LoadData builds the adapter in onCreateView, and
 * RefreshData later reruns the same database query into that adapter, so it needs onCreateView to
 * have run first. Tapping the empty message starts QueryActivity for a result, and any result then
 * triggers RefreshData. Tapping a record opens QueryDetailActivity through the Kdc activity held
 * by the application.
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
import android.widget.TextView;

import java.util.List;

import net.fenrerel.kdc.comp.HistoryListViewAdapter;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.query.QueryManager;

public class HistoryFragment extends Fragment {
	/**
	 * This static field keeps one fragment for the life of the process; newInstance returns it on
	 * every later call.
	 */
	private static HistoryFragment instance;
	
	private ListView lvHistory;
	private TextView tvEmptyMsg;
	HistoryListViewAdapter listitemAdapter;

    public static HistoryFragment newInstance() {
    	if (instance == null) {
    		instance = new HistoryFragment();
    	}
        return instance;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.history_fragment, container,
				false);
		tvEmptyMsg = (TextView) fragmentView.findViewById(R.id.tvEmptyMsg);
		tvEmptyMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(KdcApplication.mContext, QueryActivity.class);
				// Starting it from the fragment routes the result back to this fragment's
				// onActivityResult.
				startActivityForResult(intent, Kdc.REQUEST_CODE_QUERY);
			}
		});
		this.lvHistory = (ListView) fragmentView.findViewById(R.id.lvHistory);
		this.lvHistory.setOnItemClickListener(onItemClickListener);
		LoadData();
		return fragmentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refresh runs for every request code and result code, including a cancelled query.
		RefreshData();
	}

	public void RefreshData() {
		// This is the same call as in LoadData, so a refresh shows exactly what a fresh load
		// would.
		List<QueryRecord> list = KdcApplication.dbUtil
				.listQueryRecord(QueryManager.history_offset, 0);
		// setItemList replaces the rows of the adapter that LoadData created.
		listitemAdapter.setItemList(list);
		listitemAdapter.notifyDataSetChanged();
		// Exactly one of the list and the empty message is visible: the list for one or more
		// records, the message for none.
		if (list.size() > 0) {
			this.lvHistory.setVisibility(View.VISIBLE);
			this.tvEmptyMsg.setVisibility(View.GONE);
		} else {
			this.lvHistory.setVisibility(View.GONE);
			this.tvEmptyMsg.setVisibility(View.VISIBLE);
		}
	}

	private void LoadData() {
		List<QueryRecord> list = KdcApplication.dbUtil
				.listQueryRecord(QueryManager.history_offset, 0);
		listitemAdapter = new HistoryListViewAdapter(KdcApplication.mContext,
				list);
		this.lvHistory.setAdapter(listitemAdapter);
		if (list.size() > 0) {
			this.lvHistory.setVisibility(View.VISIBLE);
			this.tvEmptyMsg.setVisibility(View.GONE);
		} else {
			this.lvHistory.setVisibility(View.GONE);
			this.tvEmptyMsg.setVisibility(View.VISIBLE);
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The record comes from the adapter field rather than the parent, which is the same
			// adapter LoadData set on the list.
			QueryRecord qr = (QueryRecord) listitemAdapter.getItem(position);
			Intent intent = new Intent();
			intent.setClass(KdcApplication.mContext, QueryDetailActivity.class);
			intent.putExtra("exp", qr.getExp());
			// The cast assumes the application context holds the Kdc activity. Its
			// startActivityForResult sends the result to that activity under
			// REQUEST_CODE_QUERY_DETAIL, not to this fragment's onActivityResult.
			intent.putExtra("exp_no", qr.getExp_no());
			((Kdc) KdcApplication.mContext).startActivityForResult(intent,
					Kdc.REQUEST_CODE_QUERY_DETAIL);
		}
	};
}
