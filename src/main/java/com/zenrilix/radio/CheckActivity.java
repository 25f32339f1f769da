/*
 * Lists the stored non-favorite FM channels from FmDBService and lets the user pick, rename,
 * delete or favorite one. Tapping a row returns its _id and frequency to the caller with RESULT_OK
 * and closes the screen. A long-press first records that row's id, name and frequency, then the
 * chosen menu action works on those fields, through dialogs for edit and delete. A single cursor,
 * replaced on each refresh in updateListView, backs both the list and these lookups. A
 * "com.zenrilix.FM.finished" broadcast also closes the screen.
 */
package com.zenrilix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class CheckActivity extends Activity {

	private FmDBService mFmDBService;
	private ListView lv;
	/**
	 * Current list rows; the click listener and the context menu both move it to a row and read
	 * _id, name and frequence, so it must be the same cursor the adapter was built from.
	 */
	private Cursor cursor;
	private SimpleCursorAdapter sca;
	/**
	 * Set by the last long-press and read later by the edit, delete and favorite actions.
	 */
	private int selectChannelId;
	private String selectfmName;
	private float selectFreq;
	private String mFavoriteTip;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mFmDBService = new FmDBService(this);
		lv = new ListView(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View v, int position,
					long id) {
				int channelId;
				float freq;
                // The adapter is built on this same cursor, so the clicked position is the cursor
                // row index.
                cursor.moveToPosition(position);
				channelId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				freq = cursor.getFloat(cursor.getColumnIndexOrThrow("frequence"));
				Log.i("CHANNEL_ID", channelId + "    " + freq);
				
				//save the selected channel
				Bundle bundle = new Bundle();
				bundle.putInt("_id", channelId);
				bundle.putFloat("frequence", freq);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// The caller reads the row id and frequency from the extras, e.g. _id 3 and
				// frequence 98.5.
				setResult(RESULT_OK, intent);
				CheckActivity.this.finish();
			}
		});

		// Any "com.zenrilix.FM.finished" broadcast closes this screen. The receiver is unregistered
		// in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenrilix.FM.finished");
		registerReceiver(mReceiver, filter);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Ids 2, 3 and 4 are the items added in onCreateContextMenu; edit and delete open dialogs
		// 5 and 6, while favorite runs at once on selectFreq.
		switch (item.getItemId()) {
		case 2:
			showDialog(5);
			break;
		case 3:
			showDialog(6);
			break;
		case 4:
			mFavoriteTip = mFmDBService.addToFavorite(selectFreq);
			Toast.makeText(getBaseContext(), mFavoriteTip,
					Toast.LENGTH_LONG).show();	
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle(R.string.operation_title);
		menu.add(0, 2, 0, getResources().getString(R.string.operation_edit));
		menu.add(0, 3, 0, getResources().getString(R.string.operation_delete));
		menu.add(0, 4, 0, getResources().getString(R.string.operation_favorite));
		// move to the long-pressed row before reading its data
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		}
		// These three fields are what the later menu actions use, so they are filled here, before
		// any item can be chosen.
		selectChannelId = cursor.getInt(cursor
				.getColumnIndexOrThrow("_id"));
		selectfmName = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		selectFreq = cursor.getFloat(cursor
				.getColumnIndexOrThrow("frequence"));
		Log.d("CheckActivity", "selectChannelId======" + selectChannelId
				+ ",,,,,,,selectfmName===" + selectfmName+",,,,,selectFreq====" 
				+ selectFreq);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids 5 and 6 match the showDialog calls in onContextItemSelected.
		switch (id) {
		case 5:
			dialog = createEditDialog(this);
			break;
		case 6:
			dialog = createDeleteDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * showDialog caches dialogs by id. Both buttons, and cancelling it, call removeDialog(5) so the
	 * next edit is rebuilt with the newly selected name.
	 */
	private Dialog createEditDialog(Context context) {
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.edit_frequence, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(R.string.dialog_edit_name);
		builder.setView(textEntryView);
		final EditText et = textEntryView.findViewById(R.id.username_edit);
		// The field starts with the long-pressed row's current name.
		et.setText(selectfmName);
		builder.setPositiveButton(R.string.dialog_confirm_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = et.getText().toString();
				// Renames the row picked on long-press, then refreshes the list so the new name
				// shows.
				mFmDBService.updateFmName(selectChannelId, newName);
				//update the list view
				updateListView();
				removeDialog(5);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("cancel", "edit cancel");
				removeDialog(5);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				removeDialog(5);
			}
		});
		return builder.create();
	}

	private Dialog createDeleteDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(R.string.dialog_delete_name);
		builder.setPositiveButton(R.string.dialog_confirm_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removes the long-pressed row by its _id, then refreshes so the list, or the
				// empty screen, reflects the change.
				mFmDBService.deleteFmData(selectChannelId);
				Log.i("ok", "delele ok");
        	    //update the list view
            	updateListView();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("cancel", "delete cancel");
			}
		});
		return builder.create();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.zenrilix.FM.finished"))
				CheckActivity.this.finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up rows changed while the screen was hidden; registering the list
		// lets a long-press open the context menu.
		updateListView();
		registerForContextMenu(lv);
	}

	private void updateListView() {
		// Each call fetches a new cursor, and closes the one before. startManagingCursor ties it to
		// the activity lifecycle.
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = mFmDBService.getAllFmData();
		startManagingCursor(cursor);
		// With rows, only the name column is shown, in text1; with none, the empty layout replaces
		// the list, so deleting the last row switches to it.
		if (cursor.getCount() > 0) {
			Log.i("len", cursor.getCount() + "");
			String[] from = new String[1];

			from[0] = FmDbAdapter.CHANNEL_NAME;

			int[] to = { android.R.id.text1 };
			sca = new ListViewSimpleCursorAdapter(this,
					android.R.layout.simple_list_item_2, cursor, from, to);
			lv.setAdapter(sca);

			this.setContentView(lv);
		}else {
	        setContentView(R.layout.list_empty);
	        TextView tv = findViewById(R.id.emptyText);
	        tv.setText(R.string.fmlist_empty);
	    }
	}

	@Override
	protected void onDestroy() {
		// Undoes the register from onCreate; the service is closed next, so no query may run after
		// this.
		unregisterReceiver(mReceiver);
		mFmDBService.close();
		super.onDestroy();
	}

}
