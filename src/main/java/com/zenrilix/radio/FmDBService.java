/*
 * Wraps FmDbAdapter with channel operations on one table that holds both plain channels (favorite
 * 0) and favorites (favorite 1). The constructor opens the database, so close must be called when
 * done. Frequencies are stored as text and double as the default name. addToFavorite checks for an
 * existing favorite row before inserting, and returns a user message string for each outcome.
 */
package com.zenrilix.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class FmDBService {

	private FmDbAdapter mFmDbAdapter;
	private Context mContext;
	public FmDBService(Context context){
		mFmDbAdapter = new FmDbAdapter(context);
		mContext = context;
		mFmDbAdapter.open();
	}

    public long addFmData( float freq) {
    	ContentValues cv = new ContentValues();    	
    	// Frequency and default name are the same text, e.g. 98.5 gives frequence "98.5" and name
    	// "98.5".
    	cv.put(FmDbAdapter.CHANNEL_NUM, Float.toString(freq));
    	cv.put(FmDbAdapter.CHANNEL_NAME, Float.toString(freq));
    	cv.put(FmDbAdapter.IS_FAV,0);
    	return mFmDbAdapter.insert(FmDbAdapter.TABLE_NAME, null, cv);
	}
    
    public boolean deleteAllFmData() {
    	// Clears only non-favorite rows; favorites stay.
    	return mFmDbAdapter.delete(FmDbAdapter.TABLE_NAME, "favorite= 0", null) > 0;
	}
    
    public boolean deleteFmData( int cid ) {
    	return mFmDbAdapter.delete(FmDbAdapter.TABLE_NAME, FmDbAdapter.TABLE_ID + "=" + cid, null) > 0;
	}
    
 // query all channel data
	public Cursor getAllFmData() {
		// Only non-favorite rows, ordered by _id, so list order follows insertion order.
		return mFmDbAdapter.query(FmDbAdapter.TABLE_NAME, new String[] {
				FmDbAdapter.TABLE_ID, FmDbAdapter.CHANNEL_NUM,
				FmDbAdapter.CHANNEL_NAME }, "favorite= 0", null, null, null,
				FmDbAdapter.TABLE_ID);
	}
	
	public boolean addFavoriteData(float freq) {
		ContentValues cv = new ContentValues();
		cv.put(FmDbAdapter.CHANNEL_NUM, Float.toString(freq));
		cv.put(FmDbAdapter.CHANNEL_NAME, Float.toString(freq));
		cv.put(FmDbAdapter.IS_FAV, 1);
		// SQLite insert gives -1 on failure, so true means a row was added.
		return mFmDbAdapter.insert(FmDbAdapter.TABLE_NAME, null, cv) != -1;
	}

	// query all favarite channel data
	public Cursor getALLFavoriteChannel() {
		return mFmDbAdapter.query(FmDbAdapter.TABLE_NAME, new String[] {
				FmDbAdapter.TABLE_ID, FmDbAdapter.CHANNEL_NUM,
				FmDbAdapter.CHANNEL_NAME }, "favorite= 1", null, null, null,
				null);

	}

	//check whether the specific channel data existed.
	public Cursor queryFavoriteByFreq(float freq) {
		// String.valueOf(freq) yields the same text Float.toString stored, e.g. 98.5 matches
		// "98.5"; only favorite rows are matched.
		return mFmDbAdapter.query(FmDbAdapter.TABLE_NAME, new String[]{
				FmDbAdapter.TABLE_ID, FmDbAdapter.CHANNEL_NUM},
				FmDbAdapter.CHANNEL_NUM + " = ?  and " + FmDbAdapter.IS_FAV +" =? ",
				new String[] { String.valueOf(freq), "1"}, null, null, null);
	}
    
    public boolean updateFmName( long cid, String name){
    	ContentValues cv = new ContentValues();    	
    	cv.put(FmDbAdapter.CHANNEL_NAME, name);
    	return mFmDbAdapter.update(FmDbAdapter.TABLE_NAME, cv, FmDbAdapter.TABLE_ID + "=" + cid, null) > 0;
    } 
    
    public String addToFavorite(float freq) {
		String favoriteTip;
		// Favoriting adds a separate row with favorite 1, so the plain channel row stays in the
		// list.
		Cursor cursor = queryFavoriteByFreq(freq);
		// check the frequency has been existing or not if not, add it to tht
		// favorite database,if yes , do nothing.
		if (cursor.getCount() > 0) {
			favoriteTip = mContext.getResources().getString(
					R.string.fm_favorite_existed);
		} else {
			if (addFavoriteData(freq)) {
				favoriteTip = mContext.getResources().getString(
						R.string.fm_favorite_add_success);
			} else {
				favoriteTip = mContext.getResources().getString(
						R.string.fm_favorite_add_failure);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return favoriteTip;
	}
    
    public void close() {
    	mFmDbAdapter.close();
    }
}
