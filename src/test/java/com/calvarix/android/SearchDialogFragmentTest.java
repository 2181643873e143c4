/*
 * Opens a new search dialog for each of two buttons, types the same text each time, and records
 * which listener method each button calls. The neutral button reports the typed text. The negative
 * one reports my location and ignores the text. heard therefore reads in button order.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogFragmentTest {

    @Test
    public void searchReportsTheTypedTextAndMyLocationAsksForTheDevicesPlace() throws Exception {
        TestHost.bootDevice();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        for (int button : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            SearchDialogFragment search = SearchDialogFragment.newInstance();
            search.setOnDialogDismissedListener(new SearchDialogFragment.OnDialogDismissedListener() {
                @Override
                public void onLocationClicked() {
                    heard.add("my location");
                }

                @Override
                public void onSearchClicked(String text) {
                    heard.add(text);
                }
            });
            search.show(host.getSupportFragmentManager(), "search");
            // Idling lets the fragment build its dialog before the dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The field typed into is the first child of the dialog's custom view.
            AlertDialog dialog = (AlertDialog) search.getDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Dune Coast");
            dialog.getButton(button).performClick();
            // Idling again runs any work the click posted before the next round opens a new
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Dune Coast", "my location"), heard);
    }
}
