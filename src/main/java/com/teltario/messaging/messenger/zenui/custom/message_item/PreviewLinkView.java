/*
 * Builds an image, a title and a description as child views and fills them from a page's HTML.
 * makePreview clears them, reads the page on a new thread and posts the found tags back to the
 * main thread. There show fills the views, unless another URL was asked for since. readTags
 * collects the title element and each meta tag's name or property with its content. show prefers
 * the og: tags and hides the whole view when it finds no title, description or image.
 */
package com.teltario.messaging.messenger.zenui.custom.message_item;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web page's preview: its image, title and description, from its own tags.
 */
public class PreviewLinkView extends LinearLayout {
    public interface OnPreviewLoadCompleteCallback {
        void onPreviewCompleteListener();
    }

    /**
     * A whole meta tag, in any case.
     */
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * A name and its quoted value, in single or double quotes; a value containing either quote is
     * not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * The first title element's text, only when it holds no other tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final ImageView imv_preview;
    private final TextView tv_title;
    private final TextView tv_description;
    /**
     * The URL asked for last; results for any other are dropped.
     */
    private String currentUrl;

    public PreviewLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        imv_preview = new ImageView(context);
        imv_preview.setAdjustViewBounds(true);
        // Images keep their aspect ratio, up to 120 dp high.
        imv_preview.setMaxHeight(Math.round(120 * context.getResources().getDisplayMetrics().density));
        tv_title = new TextView(context);
        tv_description = new TextView(context);
        addView(imv_preview);
        addView(tv_title);
        addView(tv_description);
    }

    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException on a string it can't parse.
        tv_title.setTextColor(Color.parseColor(color));
        tv_description.setTextColor(Color.parseColor(color));
    }

    /**
     * Fetches the page in the background, then shows its preview, or no preview when the page
     * can't be had or tells nothing, and calls back.
     */
    public void makePreview(final String url, final OnPreviewLoadCompleteCallback callback) {
        currentUrl = url;
        tv_title.setText("");
        tv_description.setText("");
        imv_preview.setImageDrawable(null);
        // Bound to the main looper, so show runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> tags = readTags(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may show another message by now.
                        if (!url.equals(currentUrl)) return;
                        show(tags);
                        callback.onPreviewCompleteListener();
                    }
                });
            }
        }).start();
    }

    private void show(Map<String, String> tags) {
        // og:title wins over the page title or a meta named title, and og:description likewise;
        // only og:image gives an image.
        String title = tags.containsKey("og:title") ? tags.get("og:title") : tags.get("title");
        String description = tags.containsKey("og:description") ? tags.get("og:description") : tags.get("description");
        String image = tags.get("og:image");
        // With nothing to show, the whole view is hidden.
        if (title == null && description == null && image == null) {
            setVisibility(View.GONE);
            return;
        }
        tv_title.setText(title == null ? "" : title.trim());
        tv_description.setText(description == null ? "" : description.trim());
        if (image != null) Glide.with(getContext()).load(image).into(imv_preview);
    }

    private static Map<String, String> readTags(String url) {
        Map<String, String> tags = new HashMap<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://" + url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until the end or until at least 256 KiB is held; the check comes before
                // each read, so up to one more 8 KiB buffer may arrive.
                for (int n; out.size() < 256 * 1024 && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever the page declares.
            String html = out.toString("UTF-8");
            Matcher title = TITLE.matcher(html);
            // Put before the meta tags are read, so a meta named title replaces it.
            if (title.find()) tags.put("title", title.group(1));
            Matcher meta = META.matcher(html);
            while (meta.find()) {
                Map<String, String> attributes = new HashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(meta.group());
                while (attribute.find()) attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
                // Attribute names are lower-cased and property wins over name; the key is
                // lower-cased too, so OG:Title is stored as og:title.
                String name = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
                if (name != null && attributes.containsKey("content")) tags.put(name.toLowerCase(), attributes.get("content"));
            }
        } catch (Exception e) {
            // Any failure, in the network or in parsing, drops whatever was found, so show hides
            // the preview.
            tags.clear();
        }
        return tags;
    }
}
