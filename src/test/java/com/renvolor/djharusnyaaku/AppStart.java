/*
 * Visits each screen class in PlayerScreensTest.SCREENS in turn. For each it builds and sets up
 * the activity, lets the Host settle and lays the window out at full display size. It then prints
 * each title row and draws the window into a bitmap saved as PNG. GraphicsMode NATIVE makes that
 * drawing produce real pixels under Robolectric.
 */
package com.renvolor.djharusnyaaku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: opens each of the five player screens under Robolectric, lets its playlist
 * load, prints the track titles it shows and writes a screenshot of it to target/.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void openEachScreen() throws Exception {
        Host host = new Host();
        for (Class<? extends AudioplayerActivity> screen : PlayerScreensTest.SCREENS) {
            AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            int width = root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getResources().getDisplayMetrics().heightPixels;
            // An exact measure and layout at display size gives the RecyclerView laid-out rows, so
            // findViewHolderForAdapterPosition below has holders to return.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);

            System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + "):");
            RecyclerView list = activity.findViewById(R.id.track_list);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText());
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Writes one file per screen class into target/, relative to the working directory;
            // PNG ignores the quality value of 100.
            try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            activity.finish();
        }
    }
}
