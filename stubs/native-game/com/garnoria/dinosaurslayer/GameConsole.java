// Stand-in for the native game (see README): runs DinosaurSlayer under
// Robolectric and plays the game's part, one call a line from standard input,
// printing what the game receives, what the stand-ins did and the screens the
// app starts.
package com.garnoria.dinosaurslayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameConsole.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Runs the app's pending callbacks, then the game's; false if the app's never run out.
    static boolean settle(DinosaurSlayer activity) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
        shadowOf(activity.mGameThread.getLooper()).idle();
        return main.isIdle();
    }

    @Test
    public void play() throws IOException {
        DinosaurSlayer activity = Robolectric.buildActivity(DinosaurSlayer.class).setup().get();
        settle(activity);
        printLogs();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                call(w);
            } catch (RuntimeException e) {
                System.out.println("bad call: " + e);
            }
            if (!settle(activity)) System.out.println("app still busy after 1000 callbacks");
            printLogs();
            for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                System.out.println("screen " + i.intent.getAction() + " " + i.intent.getExtras()
                        + ", request code " + i.requestCode);
            }
        }
    }

    private static void call(String[] w) {
        switch (w[0]) {
            case "prices": DinosaurSlayer.queryPrices(); break;
            case "buy": DinosaurSlayer.buyGold(Integer.parseInt(w[1])); break;
            case "leaderboards": DinosaurSlayer.showLeaderboards(); break;
            case "achievements": DinosaurSlayer.showAchievements(); break;
            case "score": DinosaurSlayer.submitScore(w[1], Long.parseLong(w[2])); break;
            case "achievement": DinosaurSlayer.reportAchievement(w[1], Integer.parseInt(w[2])); break;
            case "signedin": System.out.println("signed in: " + DinosaurSlayer.isSignedIn()); break;
            default: System.out.println("unknown call; calls: prices, buy N, leaderboards, achievements,"
                    + " score BOARD N, achievement ID PERCENT, signedin");
        }
    }

    // Prints what the stand-ins and the app logged since the last call.
    private static void printLogs() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("PlayStore") || item.tag.startsWith("PlayGames") || item.tag.equals("Billing")) {
                System.out.println((item.type >= Log.WARN ? "warning " : "") + item.tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
    }
}
