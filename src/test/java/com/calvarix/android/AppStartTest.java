package com.calvarix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvarix.android.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


/**
 * The start command's host (README, "Start the app"): Robolectric plays the phone. It starts the
 * stand-in server, gives the device a location fix, and launches the app as Android does: the
 * application from the manifest, then the launcher activity, following each activity that it
 * starts. It prints the texts of the screen shown and, under native graphics, saves it as a PNG in
 * target/screens. A first start on a new install, then a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartThenSecondStartShowsTheWindList() throws Exception {
        TestHost.bootDevice();

        launch("first-start");
        List<String> second = launch("second-start");

        assertTrue(second.toString(), second.contains("Gullwing Point"));
    }

    /** Starts the launcher activity and every activity started on the way; prints the last screen. */
    private List<String> launch(String name) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        Activity top = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        TestHost.settle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(started, next).setup().get();
            TestHost.settle();
        }
        View screen = topWindow(top);
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        System.out.println("== " + name + ": " + top.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("   " + text);
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + png);
        }
        return texts;
    }

    /** The topmost window: a dialog's over the activity's, as the screen shows them. */
    private static View topWindow(Activity activity) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Method names = global.getMethod("getViewRootNames");
        String[] roots = (String[]) names.invoke(instance);
        View top = activity.getWindow().getDecorView();
        for (String root : roots) {
            View view = (View) global.getMethod("getRootView", String.class).invoke(instance, root);
            if (view != null && view.isShown()) {
                top = view;
            }
        }
        return top;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
