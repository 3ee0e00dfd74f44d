package net.fenrerel.kdc.comp;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists courier names. The second array runs in step with the names: index i holds the pinyin
 * letters (exp_value_idx) of name i.
 */
public class ExpAdapter<T> extends ArrayAdapter<T> {
	protected final T[] mExps;
	protected final String[] mExpValueIdx;

	public ExpAdapter(Context context, int textViewResourceId, T[] exps, String[] expValueIdx) {
		super(context, textViewResourceId, exps);
		mExps = exps;
		mExpValueIdx = expValueIdx;
	}
}
