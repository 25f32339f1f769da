/*
 * Tests the station list screen, CheckActivity, against a database seeded in setUp with two
 * stations and one favourite. Each test opens the screen through RadioHost and reads rows back
 * from the ListView that the content view holds at that moment. A long press opens a menu whose
 * items 0, 1 and 2 rename, delete and add to the favourites.
 */
package com.zenrilix.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrilix.radio.host.RadioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    private RadioHost host;
    private FmDBService db;
    /**
     * Set by rows() or directly by a test; shownRows() and the result checks read the screen from
     * here.
     */
    private CheckActivity list;

    @Before
    public void setUp() throws Exception {
        host = new RadioHost();
        db = new FmDBService(host.app);
        db.addFmData(89.5f);
        db.addFmData(101.7f);
        db.addFavoriteData(97.1f);
    }

    @After
    public void tearDown() {
        db.close();
        host.close();
    }

    private ListView rows() {
        list = host.open(CheckActivity.class).get();
        return shownRows();
    }

    private ListView shownRows() {
        // The ListView is expected to be the first child of android.R.id.content. It is looked up
        // again after each dialog so the assertions read the list shown after the change.
        return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String row(ListView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private void longPressAndPick(ListView rows, int position, int item) {
        // Robolectric shows the context menu as an alert dialog, so the menu item is clicked by
        // position in the latest dialog's list.
        rows.showContextMenuForChild(rows.getChildAt(position));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        host.idle();
    }

    @Test
    public void listsTheStationsThatAreNotFavouritesAndReturnsTheTappedOne() {
        ListView rows = rows();
        assertEquals(2, rows.getCount());
        assertEquals("89.5", row(rows, 0));
        assertEquals("101.7", row(rows, 1));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        // 101.7 was the second station added in setUp, so its row is expected to have id 2.
        assertEquals(2, picked.getIntExtra("_id", 0));
        assertEquals(101.7f, picked.getFloatExtra("frequence", 0f), 0f);
    }

    @Test
    public void withNoStationsTheEmptyTextShows() {
        // Emptied before the screen opens, so there is no row to read and rows() is not used.
        db.deleteAllFmData();
        list = host.open(CheckActivity.class).get();
        assertEquals("No stations. Use Auto scan to find some.",
                ((TextView) list.findViewById(R.id.emptyText)).getText().toString());
    }

    @Test
    public void aLongPressedRowIsRenamedDeletedOrAddedToTheFavourites() {
        ListView rows = rows();
        longPressAndPick(rows, 0, 0);
        // Item 0 opens the rename dialog; Back dismisses it unchanged before the second row is
        // renamed.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        host.idle();
        longPressAndPick(rows, 1, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.username_edit);
        assertEquals("101.7", name.getText().toString());
        name.setText("News");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        rows = shownRows();
        assertEquals("News", row(rows, 1));

        // Makes 89.5 a favourite beside 97.1 from setUp, hence a count of 2.
        longPressAndPick(rows, 0, 2);
        assertEquals("Added to the presets", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getALLFavoriteChannel().getCount());

        longPressAndPick(rows, 0, 1);
        // Deleting asks for confirmation; afterwards only the renamed row remains, now at position
        // 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        rows = shownRows();
        assertEquals(1, rows.getCount());
        assertEquals("News", row(rows, 0));
    }
}
