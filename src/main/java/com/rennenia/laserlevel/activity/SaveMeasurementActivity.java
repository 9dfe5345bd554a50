/*
 * Shows one level measurement so the user can view it, edit its comment, save it or delete it.
 * onCreate either loads the record by id from the history database on a background executor or
 * reads its values from intent extras. updateViews then fills the icon, date, value text, comment
 * and image preview from the shared fields. Values are formatted in degrees or percent slope,
 * using the unit preference stored for the measurement's type. Save and delete are queued on the
 * same executor, and each then returns to the UI thread to set a result code and finish.
 */
package com.rennenia.laserlevel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.ads.BaseAdActivity;
import units.AngleUnit;
import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.history.db.HistoryDB;
import core.AppPreferences;
import model.MeasurementRecord;
import dao.MeasurementDao;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields below are written either by loadMeasurement on the executor thread or by
 * readIntentExtras on the UI thread, and are read by updateViews and saveMeasurement.
 */
public class SaveMeasurementActivity extends BaseAdActivity {
    /**
     * Progress overlay shown while a load, save or delete runs on the executor;
     * onMeasurementLoaded and updateViews hide it again.
     */
    private View loaderView;
    ImageView typeImage;
    TextView dateTimeText;
    TextView measurementValueText;
    ImageView imagePreview;

    ImageView fullscreenPreviewImage;

    ImageButton zoomPreviewButton;
    ImageButton closePreviewButton;
    RelativeLayout fullscreenPreview;
    EditText commentEdit;

    private MeasurementDao repository;
    private AngleUnit unit;
    /**
     * -1 means no id was passed: onCreate then reads the values from the extras, and save does
     * nothing while the id stays -1.
     */
    private long measurementId = -1;
    private long dateMillis = System.currentTimeMillis();
    /**
     * Type code 1, 2 or 3 chooses the icon, how the fullscreen image is handled and which unit
     * preference key formats the values.
     */
    private int measurementType = 1;
    private double xValue = 0;
    private double yValue;
    boolean hasImage = false;
    private byte[] imageBytes = null;
    private String note = "";
    private String degreeSymbol = "";
    private String infinitySymbol = "";
    private boolean isFromHistory = false;
    /**
     * A single thread, so load, save and delete tasks run one after another in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static Intent createIntent(Context context) {
        // Opens the scratch record; onCreate takes the loading path for it unless
        // MeasurementDao.SCRATCH_ID equals -1.
        return createIntentWithId(context, MeasurementDao.SCRATCH_ID, false);
    }

    public static Intent createIntentWithId(Context context, long id, boolean isFromHistory) {
        Intent data = new Intent(context, SaveMeasurementActivity.class);
        // These extra keys must match the ones read in onCreate.
        data.putExtra("Id", id);
        data.putExtra("isFromHistory", isFromHistory);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, 0, 0, 0);
        setContentView(R.layout.activity_edit_measurement);
        degreeSymbol = getResources().getString(R.string.deg);
        infinitySymbol = getResources().getString(R.string.inf);

        repository = HistoryDB.getInstance(this).getMeasurementDao();
        initViews();

        measurementId = getIntent().getLongExtra("Id", -1);
        // Read before setupActionBar, which picks the title from it; onCreateOptionsMenu also
        // reads it to show or hide the delete item.
        isFromHistory = getIntent().getBooleanExtra("isFromHistory", false);
        setupActionBar();
        // With an id, the record is fetched off the UI thread; without one, the values come
        // straight from the extras and the views are filled at once.
        if (measurementId != -1) {
            loadMeasurementAsync();
        } else {
            readIntentExtras();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_measurement, menu);
        // Delete is offered only when the screen was opened from history.
        menu.findItem(R.id.action_delete).setVisible(isFromHistory);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showDeleteDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a changed KeepScreenOn setting applies when the user returns
        // to this screen.
        if (AppPreferences.getPreferences(this).getBoolean("KeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a load, save or delete already submitted finish, then ends the thread.
        executor.shutdown();
    }

    private void loadMeasurementAsync() {
        loaderView.setVisibility(View.VISIBLE);
        executor.execute(this::loadMeasurement);
    }

    private void onMeasurementLoaded() {
        loaderView.setVisibility(View.GONE);
        updateViews();
    }

    private void loadMeasurement() {
        // Runs on the executor thread. If no record matches, the fields keep their defaults and no
        // view update is posted.
        MeasurementRecord measurement = repository.getById(measurementId);
        if (measurement != null) {
            measurementId = measurement.id;
            dateMillis = measurement.dateMillis;
            measurementType = measurement.type;
            xValue = measurement.xValue;
            yValue = measurement.yValue;
            note = measurement.note;
            hasImage = measurement.imageBytes != null;
            imageBytes = measurement.imageBytes;
            // Views may only be touched on the UI thread, so the refresh is posted there after
            // every field has been set.
            runOnUiThread(this::onMeasurementLoaded);
        }
    }

    private void readIntentExtras() {
        // Missing extras fall back to the current time, type 1 and -1 for both values.
        dateMillis = getIntent().getLongExtra("Date", System.currentTimeMillis());
        measurementType = getIntent().getIntExtra("Type", 1);
        xValue = getIntent().getDoubleExtra("XVal", -1);
        yValue = getIntent().getDoubleExtra("YVal", -1);
        note = getIntent().getStringExtra("Note");

        // A missing note becomes empty, so the comment field starts blank.
        if (note == null) {
            note = "";
        }

        hasImage = imageBytes != null;
        updateViews();
    }

    private void updateViews() {
        Bitmap bitmap = null;

        // Only a non-empty byte array is decoded; otherwise the preview and the zoom button are
        // removed from the layout.
        if (imageBytes != null && imageBytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imagePreview.setImageBitmap(bitmap);
            imagePreview.setVisibility(View.VISIBLE);
            zoomPreviewButton.setVisibility(View.VISIBLE);
        } else {
            imagePreview.setVisibility(View.GONE);
            zoomPreviewButton.setVisibility(View.GONE);
        }

        // 1 = laser, 2 = bubble, 3 = clinometer
        String unitSettingsKey = "BUBBLE_UNIT_MODE";
        switch (measurementType) {
            case 2:
                typeImage.setImageResource(R.drawable.bubble_menu_img_log_small);
                if (bitmap != null) {
                    fullscreenPreviewImage.setImageBitmap(bitmap);
                }
                break;
            case 1:
                typeImage.setImageResource(R.drawable.laser_menu_img_log_small);
                // Only laser screenshots are rotated 90 degrees for the fullscreen view; bubble
                // and clinometer images are shown as stored.
                if (bitmap != null) {
                    fullscreenPreviewImage.setImageBitmap(rotateBitmap(bitmap));
                }
                unitSettingsKey = "LASER_UNIT_MODE";
                break;
            case 3:
                typeImage.setImageResource(R.drawable.clino_menu_img_log_small);
                unitSettingsKey = "CLINO_UNIT_MODE";
                if (bitmap != null) {
                    fullscreenPreviewImage.setImageBitmap(bitmap);
                }
                break;
        }

        dateTimeText.setText(formatDateTime(dateMillis));
        // The stored unit defaults to value 0, and every later formatAngle call uses this unit
        // field.
        unit = AngleUnit.fromValue(AppPreferences.getPreferences(this).getInt(unitSettingsKey, 0));
        // Laser shows only the X angle; bubble and clinometer go through formatXY.
        measurementValueText.setText(measurementType == 1 ? formatDegrees(xValue) : formatXY(xValue, yValue));

        commentEdit.setText(note);
        loaderView.setVisibility(View.GONE);
    }

    private String formatDegrees(double angle) {
        return formatAngle(angle);
    }

    private String formatXY(double x, double y) {
        // a y of -9999 means there is only a single value
        if (y == -9999) {
            return formatAngle(x);
        }

        // In degrees, x 3.25 and y -0.5 give "X: 3.2°" and "Y:-0.5°", separated by three tabs.
        return "X: " + formatAngle(x) + "\t\t\tY:" + formatAngle(y);
    }

    private String formatDateTime(long millis) {
        // A medium-length locale date is followed by the 24-hour time, both formatted from the
        // same millis.
        Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Format timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return dateFormat.format(millis) + " " + timeFormat.format(millis);
    }

    private String formatAngle(double angle) {
        String text = "";
        float tg;

        switch (unit) {
            case PERCENT:
            case PERCENT_DEC:
                // Percent slope is tan(angle) × 100, so 45° gives about 100%. The ±1000% cutoff is
                // reached near 84.3°, and anything beyond it is shown as infinity.
                tg = (float) Math.tan(Math.toRadians(angle)) * 100;
                if (tg > 1000) {
                    return infinitySymbol;
                }

                if (tg < -1000) {
                    return "-" + infinitySymbol;
                }

                // The value is truncated toward zero, not rounded: 12.37% gives 12 and 3, shown as
                // 12.3%.
                int integerPart = (int) tg;
                int decimalPart = (int) ((tg * 10) % 10);
                text = "" + integerPart;
                // Truncation turns values between -1 and 0 into 0 and loses the sign, so the sign
                // is added back here; -0.45% becomes "-0" plus ".4%".
                if (tg < 0 && tg > -1) {
                    text = "-" + text;
                }
                text += "." + Math.abs(decimalPart) + "%";
                break;
            case DEGREE_DEC:
            case DEGREE:
                integerPart = (int) angle;
                // Degrees use the same truncation: 3.25 gives 3 and 2, shown as 3.2°, and -0.5
                // gives 0 and -5, shown as -0.5° through the sign fix and abs.
                decimalPart = (int) (angle * 10) % 10;
                text = "" + integerPart;
                if (angle < 0 && angle > -1) {
                    text = "-" + text;
                }
                text += "." + Math.abs(decimalPart) + degreeSymbol;
                break;
            default:
                // Any other unit shows 0.
                text = "0";
                break;
        }

        return text;
    }

    public void save(View view) {
        // Only a record with a known id is saved; a screen opened without an id ignores the
        // button.
        if (measurementId !=-1) {
            startSaveAsync();
        }
    }

    private void startSaveAsync() {
        loaderView.setVisibility(View.VISIBLE);
        executor.execute(this::saveMeasurement);
    }

    private void saveMeasurement() {
        // the scratch id marks a new measurement, stored with id 0
        MeasurementRecord measurement = new MeasurementRecord(
                measurementId == MeasurementDao.SCRATCH_ID ? 0 : measurementId, dateMillis, measurementType, xValue, yValue,
                commentEdit.getText().toString().trim(), hasImage, imageBytes);
        // Stores the record built above; control returns to the UI thread only after the write has
        // finished.
        repository.save(measurement);
        runOnUiThread(this::finishWithSaved);
    }

    private void finishWithSaved() {
        // RESULT_OK tells the caller that the record was saved; a delete reports -3 instead.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showDeleteDialog() {
        // Cancel only closes the dialog, while the positive button starts the background delete.
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_dialog_message)
                .setNegativeButton(R.string.delete_dialog_cancel, null)
                .setPositiveButton(R.string.delete_button, this::onDeleteConfirmed)
                .create()
                .show();
    }

    private Bitmap rotateBitmap(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        // Rotates the image 90° clockwise, so a 400×300 bitmap becomes 300×400.
        matrix.postRotate(90);
        original = Bitmap.createScaledBitmap(original, width, height, true);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the up button, title and background are all skipped.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title shows whether the screen came from history or is editing.
        actionBar.setTitle(isFromHistory ? R.string.history : R.string.edit);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.main_background)));
    }

    private void initViews() {
        loaderView = findViewById(R.id.edit_loader);
        typeImage = findViewById(R.id.typeImage);
        dateTimeText = findViewById(R.id.datetime);
        measurementValueText = findViewById(R.id.measurementValue);
        imagePreview = findViewById(R.id.imagePreview);

        fullscreenPreviewImage = findViewById(R.id.fullscreenPreviewImg);

        zoomPreviewButton = findViewById(R.id.zoomPreviewButton);
        closePreviewButton = findViewById(R.id.closePreviewButton);

        // The static comment and screenshot views are hidden; the comment is edited through
        // commentEdit instead.
        findViewById(R.id.comment).setVisibility(View.GONE);
        findViewById(R.id.screenshot).setVisibility(View.GONE);

        fullscreenPreview = findViewById(R.id.fullscreenPreview);
        commentEdit = findViewById(R.id.comment_edit);

        zoomPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenPreview.setVisibility(View.VISIBLE);
                // bringToFront draws the overlay above its sibling views so the image is not
                // covered.
                fullscreenPreview.bringToFront();
            }
        });

        closePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenPreview.setVisibility(View.GONE);
            }
        });
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        startDeleteAsync();
    }

    private void startDeleteAsync() {
        loaderView.setVisibility(View.VISIBLE);
        executor.execute(this::deleteMeasurement);
    }

    private void deleteMeasurement() {
        // Deletes by the current id, which for a loaded record is the id read back from it.
        repository.deleteById(measurementId);
        runOnUiThread(this::finishWithDeleted);
    }

    private void finishWithDeleted() {
        // -3 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a delete
        // from a save or a back press.
        setResult(-3);
        finish();
    }
}
