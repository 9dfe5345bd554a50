package com.rennenia.laserlevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.exatools.laserlevel.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartShowsMainMenu() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentRoot).getVisibility());
        View menu = activity.findViewById(R.id.fragment_container);
        assertTrue(menu.isShown());
        assertEquals(activity.getString(R.string.menu_laser_level), ((Button) ((android.view.ViewGroup) ((android.view.ViewGroup) menu).getChildAt(0)).getChildAt(1)).getText().toString());
    }
}
