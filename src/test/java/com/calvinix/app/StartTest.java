package com.calvinix.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    @Test
    public void splashOpensMainScreenWithGenresFromSite() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        RecyclerView genres = main.get().findViewById(R.id.new_razdel);
        AppTestSupport.waitUntil("genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 6);
        genres.measure(0, 0);
        genres.layout(0, 0, 1080, 1920);
        assertEquals("Фантастика, фэнтези", ((TextView) genres.getChildAt(0).findViewById(R.id.razdel_item_title)).getText().toString());
    }
}
