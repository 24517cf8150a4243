/*
 * Adapter for the pattern list. The pattern numbers are the adapter's items, and the names,
 * picture URLs and paid flags come from parallel arrays read at the same position. Each row shows
 * the name, a paid marker when the flag is "1", and the picture with rounded corners.
 */
package com.dravelia.crochetpatterns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class PatternListAdapter extends ArrayAdapter<String> {
	private final String[] tarifAdi, resim, ucretli;

	/**
	 * The row count comes from no, and getView indexes the other three arrays by the same
	 * position, so each of them must be at least as long as no.
	 */
	public PatternListAdapter(Context context, String[] tarifAdi, String[] resim, String[] no, String[] ucretli) {
		super(context, R.layout.pattern_row, no);
		this.tarifAdi = tarifAdi;
		this.resim = resim;
		this.ucretli = ucretli;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View satir = LayoutInflater.from(getContext()).inflate(R.layout.pattern_row, parent, false);
		((TextView) satir.findViewById(R.id.satirAdi)).setText(tarifAdi[position]);
		// "1".equals also accepts a null flag, which hides the marker. Any value other than "1",
		// such as "0", hides it as well.
		satir.findViewById(R.id.satirUcretli).setVisibility("1".equals(ucretli[position]) ? View.VISIBLE : View.GONE);
		ImageTransform.load(getContext(), resim[position], satir.findViewById(R.id.satirResim));
		return satir;
	}
}
