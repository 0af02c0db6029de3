package com.teltario.messaging.messenger.zenui;

import android.content.Context;
import android.graphics.Color;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * App-wide session values: the theme read from assets and the look of the message bubbles.
 */
public class ContextSessionData {
    private static ContextSessionData instance;

    public static ContextSessionData getInstance() {
        if (instance == null) instance = new ContextSessionData();
        return instance;
    }

    /**
     * Folder of the theme under assets, ending with "/", in front of every icon name the theme
     * gives.
     */
    public String theme_path = "theme/default/";
    public JSONObject jsonThemeFile = new JSONObject();

    // Custom blurred background: nothing in this app sets one.
    public String backgroundImageUri = "";
    public boolean customBackgroundOn = false;
    public int blurRadius = 25;

    public int bubble_right_text_color = Color.WHITE;
    public int bubble_right_bg_color = Color.parseColor("#263238");
    public int bubble_left_text_color = Color.BLACK;
    public int bubble_left_bg_color = Color.parseColor("#e5e5ea");

    public void loadTheme(Context context) {
        try (InputStream in = context.getAssets().open(theme_path + "theme.json")) {
            jsonThemeFile = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
