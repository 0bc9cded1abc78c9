/*
 * Loops over started intents: the class named by each intent's component is built, set up and
 * given a drained main looper, and the next started intent drives the next round. The last screen
 * reached is the one whose texts are printed and whose decor view is drawn into a bitmap.
 */
package com.jalbedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * 启动应用（不是测试，README 的启动命令单独运行它）：像 Android 一样启动清单中的启动页，
 * 跟随它打开的页面到首页，打印屏幕内容并截图到 target/home.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Draining the main looper runs work posted during setup, so activities started from
            // posted callbacks are seen by getNextStartedActivity.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("启动: " + screen.getName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("当前页面: " + activity.getClass().getName());
        // Assumes the last activity is an AppCompatActivity; the cast fails otherwise.
        for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment: " + fragment.getClass().getName());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist relative to the working directory. An
            // IOException here is not caught and fails the run.
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("截图: target/home.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("本机无法截图: " + e);
        }
    }

    private static void printTexts(View view) {
        // GONE or INVISIBLE views are skipped with all their children, so only visible text is
        // printed, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
