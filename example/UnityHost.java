/*
 * The start: plays the Unity engine's part for the plug-in, under Robolectric. It makes an
 * Activity, sets UnityPlayer.currentActivity, calls PluginMain.startPlugin("SwingManager",
 * "onReceivedBluetoothMessage"), then runs the script named by -Dscript, one line a call:
 *   method arg…         a PluginMain method, static or on PluginMain.Instance
 *   wait ms             lets that much time pass on the main looper
 *   Target.method arg…  a static method of a class of this package (Host.deny …), or a method
 *                       of a stand-in that Host holds (sensor.setBatteryLevel 40)
 * Each return value is printed after "->"; each message to Unity is printed by UnityPlayer.
 */
package com.lanvazo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanvazo.golfinunityplugin.PluginMain;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        Host.start(Robolectric.buildActivity(Activity.class).setup().get());
        PluginMain.startPlugin("SwingManager", "onReceivedBluetoothMessage");
        pass(500);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/script.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            List<String> words = split(line);
            String name = words.remove(0);
            if (name.equals("wait")) {
                pass(Long.parseLong(words.get(0)));
                continue;
            }
            Object result = call(name, words);
            if (result != null) System.out.println("-> " + show(result));
        }
    }

    /** Lets ms of time pass on the main looper, giving the plug-in's threads real time too. */
    public static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object call(String name, List<String> args) throws Exception {
        Class<?> type = PluginMain.class;
        Object receiver = PluginMain.Instance;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String target = name.substring(0, dot);
            name = name.substring(dot + 1);
            try {
                receiver = Host.class.getField(target).get(null);
                type = receiver.getClass();
            } catch (NoSuchFieldException e) {
                type = Class.forName(UnityHost.class.getPackage().getName() + "." + target);
            }
        }
        // A word parses as a String always: overloads taking fewer Strings are tried first.
        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count()));
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) continue;
            Object[] values = convert(m.getParameterTypes(), args);
            if (values == null) continue;
            Object target = Modifier.isStatic(m.getModifiers()) ? null : receiver;
            Object result = m.invoke(target, values);
            return m.getReturnType() == void.class ? null : String.valueOf(show(result));
        }
        throw new IllegalArgumentException("no method " + name + " taking " + args);
    }

    static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                String a = args.get(i);
                Class<?> t = types[i];
                if (t == String.class) values[i] = a.equals("null") ? null : a;
                else if (t == int.class) values[i] = Integer.parseInt(a);
                else if (t == long.class) values[i] = Long.parseLong(a);
                else if (t == float.class) values[i] = Float.parseFloat(a);
                else if (t == double.class) values[i] = Double.parseDouble(a);
                else if (t == boolean.class && (a.equals("true") || a.equals("false"))) values[i] = Boolean.parseBoolean(a);
                else if (t.isInstance(UnityPlayer.currentActivity) && a.equals("activity")) values[i] = UnityPlayer.currentActivity;
                else return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    static String show(Object o) {
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        if (o instanceof float[]) return Arrays.toString((float[]) o);
        if (o instanceof double[]) return Arrays.toString((double[]) o);
        if (o instanceof int[]) return Arrays.toString((int[]) o);
        if (o instanceof byte[]) return Arrays.toString((byte[]) o);
        return String.valueOf(o);
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }
}
