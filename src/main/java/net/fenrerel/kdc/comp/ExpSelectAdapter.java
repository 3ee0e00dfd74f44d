package net.fenrerel.kdc.comp;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Courier names for an AutoCompleteTextView. A courier is offered when the typed text is part of
 * its name or starts its pinyin letters, case ignored.
 */
public class ExpSelectAdapter<T> extends ExpAdapter<T> {
	private List<T> mMatches;

	public ExpSelectAdapter(Context context, int textViewResourceId, T[] exps, String[] expValueIdx) {
		super(context, textViewResourceId, exps, expValueIdx);
		mMatches = Arrays.asList(exps);
	}

	@Override
	public int getCount() {
		return mMatches.size();
	}

	@Override
	public T getItem(int position) {
		return mMatches.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<T> matches = new ArrayList<T>();
				String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
				for (int i = 0; i < mExps.length; i++) {
					if (mExps[i].toString().toLowerCase(Locale.ROOT).contains(typed)
							|| mExpValueIdx[i].toLowerCase(Locale.ROOT).startsWith(typed)) {
						matches.add(mExps[i]);
					}
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mMatches = (List<T>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
