/*
 * Runs the app under Robolectric from its launcher intent and waits up to five seconds for the
 * control screen to show the DAC. It then applies each name from the taps system property in order
 * and prints the top screen after each one. tap tries a showing dialog's button labels first, then
 * back, then home, then a view or menu item id in the top activity. print walks the visible view
 * tree for buttons and text, then adds any showing dialog and the latest toast. closeAll at the
 * end leaves the DAC disconnected.
 */
package com.melnoro.exogalremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric, its host, as a user does, with the DAC stand-in in
 * range, then taps each name in -Dtaps in order and prints the screen on top after each.
 * Run: mvn -q test -Dtest=Start -Dtaps=power_btn,volume_increase_btn,device_info,back
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Real time allowed after each tap that did something, so replies and timers can finish before
     * the screen is printed.
     */
    private static final long TAP_MS = 1000;
    /**
     * The order in which dialog buttons are tried and printed.
     */
    private static final int[] DIALOG_BUTTONS = {DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
    private final Phone phone = new Phone();

    @Test
    public void run() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        phone.open(ListActivity.class, launcher);
        // The result is not checked: if the DAC never shows, the launch screen is printed as it
        // stands.
        phone.runUntil(phone::showsDac);
        print("launch");
        // Without a taps property, split gives one empty string, which is skipped, so only the
        // launch screen prints.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                // A tap that did nothing skips the wait but still prints.
                if (tap(tap.trim())) {
                    phone.run(TAP_MS);
                }
                print("tap " + tap.trim());
            }
        }
        phone.closeAll();
    }

    /** Taps an open dialog's button by its label, a view or menu item by its id name, or back. */
    private boolean tap(String name) {
        Activity top = phone.top();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Dialog labels win over view names and match case-insensitively, so "ok" matches OK.
        if (dlg != null && dlg.isShowing()) {
            for (int which : DIALOG_BUTTONS) {
                Button button = dlg.getButton(which);
                if (button != null && button.getText().toString().equalsIgnoreCase(name)) {
                    button.performClick();
                    return true;
                }
            }
        }
        if (top == null) {
            System.out.println("nothing is on the screen to tap: " + name);
            return false;
        }
        if (name.equals("back")) {
            top.onBackPressed();
            return true;
        }
        // "home" maps to the platform's Up id; any other name goes through getIdentifier, which
        // returns 0 for an unknown name.
        int id = name.equals("home") ? android.R.id.home
                : top.getResources().getIdentifier(name, "id", top.getPackageName());
        if (id == 0) {
            System.out.println("no such button, view or menu item: " + name);
            return false;
        }
        View view = top.findViewById(id);
        // An id with no view in the layout is taken to be a menu item.
        if (view == null) {
            shadowOf(top).clickMenuItem(id);
            return true;
        }
        // Hidden views, such as the controls while the DAC is powered off, are reported instead of
        // clicked.
        if (!view.isShown()) {
            System.out.println("not shown, so not tapped: " + name);
            return false;
        }
        view.performClick();
        return true;
    }

    private void print(String step) {
        Activity top = phone.top();
        System.out.println("== after " + step + ": "
                + (top == null ? "no activity (the app has closed)" : top.getClass().getSimpleName()));
        if (top != null) {
            // Starts from the content root so that only the activity's own layout is printed.
            printViews(top.findViewById(android.R.id.content));
        }
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        if (dlg != null && dlg.isShowing()) {
            StringBuilder line = new StringBuilder("  dialog: ");
            CharSequence title = shadowOf(dlg).getTitle();
            if (title != null && title.length() > 0) {
                line.append(title).append(": ");
            }
            line.append(shadowOf(dlg).getMessage());
            for (int which : DIALOG_BUTTONS) {
                Button button = dlg.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    line.append(" [").append(button.getText()).append(']');
                }
            }
            System.out.println(line);
        }
        System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void printViews(View view) {
        // An invisible view hides its whole subtree, so nothing under it prints.
        if (!view.isShown()) {
            return;
        }
        // Button is checked before TextView because Button extends TextView.
        if (view instanceof Button) {
            Drawable background = view.getBackground();
            // A background with no recorded resource gives 0, and then no icon name is printed.
            int resId = background == null ? 0 : shadowOf(background).getCreatedFromResId();
            System.out.println("  button " + name(view) + ": " + ((Button) view).getText()
                    + (resId > 0 ? " [" + view.getResources().getResourceEntryName(resId) + "]" : ""));
        } else if (view instanceof TextView) {
            System.out.println("  text " + name(view) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }

    private static String name(View view) {
        // Views without an id print an empty name.
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }
}
