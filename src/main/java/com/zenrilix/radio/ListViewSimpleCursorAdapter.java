package com.zenrilix.radio;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The station list's adapter: binds the given cursor columns to the given views of each row.
 */
public class ListViewSimpleCursorAdapter extends SimpleCursorAdapter {

	public ListViewSimpleCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
