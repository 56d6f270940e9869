/*
 * Replays a file of plug-in calls against MainActivity, printing each line, any return value and,
 * through the UnityPlayer stub, each message sent to the game.
 */
package com.fenvarel.iapforgoogleplay;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls MainActivity's public methods, one line of the calls file each, as AndroidJavaObject.Call does.
 * mvn -q test -Dtest=UnityHostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity plugin = new MainActivity();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/unity-calls.txt")))) {
            if (line.isEmpty()) continue;
            String name = line.split(" ", 2)[0];
            // Every public method named by the first word of the line is invoked, inherited ones
            // included.
            for (Method method : MainActivity.class.getMethods()) {
                if (!method.getName().equals(name)) continue;
                int count = method.getParameterCount();
                // Splitting into at most count pieces keeps any spaces in the last argument: "Init
                // IAP app-public-key" gives IAP and app-public-key.
                Object[] args = count == 0 ? new Object[0] : line.substring(name.length() + 1).split(" ", count);
                System.out.println("> " + line);
                Object result = method.invoke(plugin, args);
                // Draining the looper after each call prints posted messages before the next line
                // runs.
                shadowOf(getMainLooper()).runToEndOfTasks();
                if (result != null) System.out.println(name + " returned " + result);
            }
        }
    }
}
