/*
 * Drives AdFilter from the command line. System properties optionally load online params and set
 * the source JSON and the carousel and live flags. Each whitespace-separated URL is then checked
 * in turn and its answer printed, with every check awaited through a one-slot queue before the
 * next starts.
 */
package com.alvilin.plugincenter;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.plugincenter.filter.impl.AdFilter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the player's part: mvn -q test -Dtest=AdFilterExample -Durl="URL ..." [-Dsource=JSON]
 * [-Dcarousel=true] [-Dlive_program=true] [-Dparams=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's android.util.Log output to the console, so the loader's and filter's
        // warnings appear beside the results.
        ShadowLog.stream = System.out;
        String params = System.getProperty("params", "");
        if (!params.isEmpty()) {
            OnlineParamsLoader.load(params);
        }
        // Capacity one: add would throw if a second answer arrived before the first was polled.
        final BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        AbstractUrlFilter filter = new AdFilter(RuntimeEnvironment.getApplication());
        String source = System.getProperty("source", "");
        if (!source.isEmpty()) {
            filter.setJsonExtra("source", new JSONObject(source));
        }
        // Boolean.getBoolean reads the system property, so an absent flag is false.
        filter.setBooleanExtra("carousel", Boolean.getBoolean("carousel"));
        filter.setBooleanExtra("live_program", Boolean.getBoolean("live_program"));
        filter.setOnFilterListener(new AbstractUrlFilter.OnFilterListener() {
            @Override
            public void onCheckResult(String url, boolean canPlay) {
                answers.add(canPlay);
            }
        });
        // An empty url property still yields one empty string, so a single check of "" runs.
        for (String url : System.getProperty("url", "").trim().split("\\s+")) {
            filter.checkUrl(url);
            // poll gives null after 30 seconds without an answer, which prints as "can play:
            // null".
            System.out.println(url + " -> can play: " + answers.poll(30, TimeUnit.SECONDS));
        }
    }
}
