/*
 * Shows the saved measurements as a list and reports what happened after one is opened. Each
 * onStart shows the progress bar and queues a database read on one background thread. The read
 * copies every row from the measurement DAO and posts them to the main thread, where showHistory
 * picks either the list or the no-data text and hides the bar. Tapping a row opens
 * SaveMeasurementActivity for that id under request code 1533, and its result chooses which fading
 * message showToastMessage plays. Because loading runs on every onStart, returning from that
 * screen reloads the list.
 */
package com.rennenia.laserlevel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.BaseAdActivity;

import adapter.HistoryAdapter;

import com.rennenia.laserlevel.history.db.HistoryDB;
import com.exatools.laserlevel.R;

import dao.MeasurementDao;

import core.AppPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryActivity extends BaseAdActivity
{
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView noDataView;
	/**
	 * One worker thread, so loads queued by repeated onStart calls run one after another, never at
	 * the same time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private HistoryAdapter adapter = new HistoryAdapter()
	{
		@Override
		public void onItemClicked( long id )
		{
			// The request code 1533 is matched in onActivityResult to choose the saved or removed
			// message.
			startActivityForResult( SaveMeasurementActivity.createIntentWithId(HistoryActivity.this, id, true ), 1533 );
		}
	};

	private void initViews()
	{
		recyclerView = findViewById( R.id.history_recycler_view );
		progressBar = findViewById( R.id.history_loader );
		noDataView = findViewById( R.id.no_data );
		recyclerView.setLayoutManager( new LinearLayoutManager(this) );
		recyclerView.setAdapter( adapter );
		// showToastMessage uses these two views, so it relies on initViews having run in onCreate.
		toastView = findViewById( R.id.toast );
		toastText = findViewById( R.id.toast_text );
	}

	private void showHistory( ArrayList items )
	{
		// On an empty result the adapter is not updated, only hidden behind the no-data text;
		// INVISIBLE keeps the list's space in the layout.
		if ( items.isEmpty() )
		{
			noDataView.setVisibility( View.VISIBLE );
			recyclerView.setVisibility( View.INVISIBLE );
		} else
		{
			noDataView.setVisibility( View.INVISIBLE );
			recyclerView.setVisibility( View.VISIBLE );
			adapter.setItems( items );
		}
		// Hidden in both branches, which ends the loading state that startLoading began.
		progressBar.setVisibility( View.GONE );
	}

	private void loadHistory()
	{
		MeasurementDao dao = HistoryDB.getInstance(this).getMeasurementDao();
		// Runs on the executor thread; the rows go into a new list that is then handed to the main
		// thread, since views may only be touched there.
		ArrayList items = new ArrayList<>( dao.getAll() );
		runOnUiThread( () -> showHistory(items) );
	}

	private void startLoading()
	{
		progressBar.setVisibility( View.VISIBLE );
		executor.execute( this::loadHistory );
	}

	private void setupActionBar()
	{
		ActionBar bar = getSupportActionBar();
		if ( bar != null )
		{
			bar.setDisplayHomeAsUpEnabled( true );
			bar.setTitle( R.string.history );
			bar.setBackgroundDrawable( new ColorDrawable( ContextCompat.getColor( this,R.color.main_background ) ) );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home )
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onStart() {
		super.onStart();
		startLoading();
	}

	@Override
	protected void showLoader() {
		// A dialog is built only when none exists; dismissLoader clears the field so the next call
		// builds a fresh one.
		if (loaderDialog == null) {
			loaderDialog = new Dialog(this);
			loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loaderDialog.setCancelable(false);
			loaderDialog.setContentView(R.layout.loader_layout);
			loaderDialog.show();
		}
	}

	@Override
	public void dismissLoader() {
		// An exception from dismiss is printed, and the field is cleared either way.
		if (loaderDialog != null) {
			if (loaderDialog.isShowing()) try {
				loaderDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			loaderDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so a KeepScreenOn change made on another screen applies on
		// return; when the key is missing the screen may sleep.
		if (AppPreferences.getPreferences(this).getBoolean("KeepScreenOn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets a load already submitted finish, then ends the thread.
		executor.shutdown();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setupActivity( savedInstanceState,0,0,0 );
		setContentView( R.layout.activity_history );
		overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
		setupActionBar();
		initViews();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
	}

	private boolean toastVisible;
	private Dialog loaderDialog;
	private View toastView;
	private TextView toastText;

	private void showToastMessage( String text )
	{
		// Cancels a fade that is still running so a new message restarts from the beginning.
		toastView.clearAnimation();
		toastVisible = true;
		toastText.setText( text );
		// Fades in over 1200 ms, then one reversed repeat fades out over another 1200 ms; fill
		// before and after hold alpha at 0 outside the run, so the view ends hidden.
		Animation animation = new AlphaAnimation( 0.0f, 1.0f );
		animation.setFillBefore( true );
		animation.setRepeatCount( 1 );
		animation.setRepeatMode( Animation.REVERSE );
		animation.setDuration( 1200 );
		animation.setFillAfter( true );
		// The view's own alpha stays at 1, so the animation alone decides what shows.
		toastView.setAlpha( 1.0f );
		toastView.startAnimation( animation );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode == 1533 )
		{
			if ( resultCode == RESULT_OK )
			{
				showToastMessage( getString( R.string.measurement_saved ) );
			} else if ( resultCode == -3 ) // the measurement was removed
			{
				showToastMessage( getString( R.string.measurement_removed ) );
			}
		}
	}
}
