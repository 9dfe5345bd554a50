/*
 * Tests of the saved measurement history: the DAO, the edit screen SaveMeasurementActivity and the
 * list in HistoryActivity. All database work goes through offMainThread, and each test ends with
 * reset, which closes the HistoryDB singleton so every test starts with a new database. edit()
 * builds the editor and waits until its loader view is gone before anything is checked. insert()
 * adds a row and returns its id, so the editor can be opened for a specific record.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static com.rennenia.laserlevel.TestSupport.offMainThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;
import com.rennenia.laserlevel.history.db.HistoryDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import core.AppPreferences;
import dao.MeasurementDao;
import model.MeasurementRecord;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static MeasurementDao dao() {
        return HistoryDB.getInstance(context()).getMeasurementDao();
    }

    /**
     * The row is saved with id 0, and the helper then returns the largest id among all rows, which
     * is taken as the id of the row just saved.
     */
    private static long insert(int type, double x, double y, String note) {
        return offMainThread(() -> {
            dao().save(new MeasurementRecord(0, System.currentTimeMillis(), type, x, y, note, false, null));
            return dao().getAll().stream().mapToLong(m -> m.id).max().getAsLong();
        });
    }

    private static SaveMeasurementActivity edit(Intent intent) {
        SaveMeasurementActivity activity = Robolectric.buildActivity(SaveMeasurementActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.edit_loader).getVisibility() == View.GONE);
        return activity;
    }

    private static String value(SaveMeasurementActivity activity) {
        return ((TextView) activity.findViewById(R.id.measurementValue)).getText().toString();
    }

    @Test
    public void daoKeepsOneScratchRowAndSavesUpdatesAndDeletes() {
        offMainThread(() -> {
            // Two inserts under id -9999 leave one row holding the second values, type 3 and image
            // byte 7. getAll leaves that row out, so it reads as empty.
            dao().insertMeasurement(-9999L, 1, 2, 1.0, 2.0, "", false, null);
            dao().insertMeasurement(-9999L, 2, 3, 4.0, 5.0, "", true, new byte[]{7});
            MeasurementRecord scratch = dao().getById(-9999L);
            assertEquals(3, scratch.type);
            assertEquals(7, scratch.imageBytes[0]);
            assertTrue(dao().getAll().isEmpty());

            // With id 0, save adds new rows. getAll lists the newest dateMillis first, so the row
            // dated 10 comes second.
            dao().save(new MeasurementRecord(0, 10, 1, 1.5, -1, "first", false, null));
            dao().save(new MeasurementRecord(0, 20, 2, 2.5, 3.5, null, false, null));
            List<MeasurementRecord> all = dao().getAll();
            assertEquals(2, all.size());
            assertEquals(20, all.get(0).dateMillis);
            long first = all.get(1).id;
            assertNotEquals(-9999L, first);

            // Saving with an existing id updates that row instead of adding a third.
            dao().save(new MeasurementRecord(first, 10, 1, 1.5, -1, "changed", false, null));
            assertEquals("changed", dao().getById(first).note);
            dao().deleteById(first);
            assertNull(dao().getById(first));
            assertEquals(1, dao().getAll().size());
            // clearAllTables also removes the -9999 row that getAll never lists.
            HistoryDB.getInstance(context()).clearAllTables();
            assertNull(dao().getById(-9999L));
            return null;
        });
    }

    @Test
    public void newMeasurementIsSavedWithTheTrimmedComment() {
        offMainThread(() -> {
            // The new measurement is prepared in the -9999 row, which the editor from createIntent
            // loads. 12.25 shows as 12.2°.
            dao().insertMeasurement(-9999L, 5, 1, 12.25, -1, "", false, null);
            return null;
        });
        SaveMeasurementActivity activity = edit(SaveMeasurementActivity.createIntent(context()));
        assertEquals(activity.getString(R.string.edit), activity.getSupportActionBar().getTitle().toString());
        assertEquals("12.2°", value(activity));
        ((EditText) activity.findViewById(R.id.comment_edit)).setText("  wall  ");
        // Saving trims the comment and finishes with RESULT_OK. The saved row is the only one
        // getAll returns, because the -9999 row is left out.
        activity.save(null);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MeasurementRecord saved = offMainThread(() -> dao().getAll().get(0));
        assertEquals("wall", saved.note);
        assertEquals(12.25, saved.xValue, 0);
    }

    @Test
    public void valuesShowInTheToolsUnit() {
        // The unit preferences apply when values are shown. Type 2 rows show both axes in percent,
        // and type 3 rows show only x in degrees.
        AppPreferences.getPreferences(context()).edit().putInt("BUBBLE_UNIT_MODE", 1).putInt("CLINO_UNIT_MODE", 2).commit();
        long bubble = insert(2, 10.25, -5.55, "");
        // tan 10.25° ≈ 0.181 shows as 18.0%, and here -5.55 keeps its sign as -9.7%. At 85° the x
        // percent shows ∞.
        assertEquals("X: 18.0%\t\t\tY:-9.7%", value(edit(SaveMeasurementActivity.createIntentWithId(context(), bubble, true))));
        long clino = insert(3, -0.55, -9999, "");
        assertEquals("-0.5°", value(edit(SaveMeasurementActivity.createIntentWithId(context(), clino, true))));
        long steep = insert(2, 85, 0.25, "");
        assertEquals("X: ∞\t\t\tY:0.4%", value(edit(SaveMeasurementActivity.createIntentWithId(context(), steep, true))));
    }

    @Test
    public void historyListsOpensEditsAndDeletes() {
        // Empty history shows the no-data view. After an insert, stop and start make the list load
        // again.
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup();
        HistoryActivity history = controller.get();
        TestSupport.waitFor(() -> history.findViewById(R.id.no_data).isShown());

        long id = insert(1, 3.25, -1, "door");
        controller.stop().start();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        TestSupport.waitFor(() -> list.isShown() && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // A row click opens the editor with request code 1533, titled history instead of edit,
        // with the stored note in the comment field.
        ShadowActivity.IntentForResult open = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(1533, open.requestCode);

        SaveMeasurementActivity editor = edit(open.intent);
        assertEquals(editor.getString(R.string.history), editor.getSupportActionBar().getTitle().toString());
        assertEquals("door", ((EditText) editor.findViewById(R.id.comment_edit)).getText().toString());
        // Delete asks for confirmation. The positive button removes the row and finishes with
        // result code -3.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(-3, shadowOf(editor).getResultCode());
        assertNull(offMainThread(() -> dao().getById(id)));

        // Feeding -3 back makes the list screen show its removed message, and the next reload
        // shows no data again.
        shadowOf(history).receiveResult(open.intent, -3, null);
        assertEquals(history.getString(R.string.measurement_removed), ((TextView) history.findViewById(R.id.toast_text)).getText().toString());
        controller.stop().start();
        TestSupport.waitFor(() -> history.findViewById(R.id.no_data).isShown());
        assertFalse(list.isShown());
    }
}
