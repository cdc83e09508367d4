/*
 * Shows a GIF from the app's assets in a WebView by generating a small HTML page with one centered
 * img sized in percent. loadGif derives the percentages by comparing the aspect ratio of bounds
 * with that of parentBounds, and buildHtml assembles the markup. The page is loaded with the asset
 * folder as base URL, so the relative gif and stylesheet paths resolve there.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Locale;

public class GifView extends WebView {
    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String buildHtml(String gifName, int width, int height) {
        String style = "<style>* {margin:0; padding:0;}</style>";
        String html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"reset.css\">";
        String scriptTag =
                "<script>" +
                        "window.onload=function(){var html=document.getElementsByTagName('html');console.log(html[0].outerHTML);}" +
                        "</script>";
        String centerTag = "<center>";
        // Doubled percent signs emit a literal "%" after each number, so width 100 and height 50
        // yield width="100%" height="50%".
        String imgTag = "<img width=\"%d%%\" height=\"%d%%\" src=\"gifs/%s\" />";
        String endCenterTag = "</center>";
        String endBodyTag = "</body></html>";
        return style + html + scriptTag + "</head><body>" + centerTag +
                String.format(Locale.getDefault(), imgTag, width, height, gifName) + endCenterTag + endBodyTag;
    }

    /*
    *   gifName :.gifファイルの名前
    *   bounds : 表示領域
    * */
    public void loadGif(String gifName, RectF bounds, RectF parentBounds) {
        // Ratios are height over width. For bounds 100x200 against a 100x100 parent, 2.0 > 1.0
        // gives heightPercent 50, while width stays 100.
        float boundsHdivW = bounds.height() / bounds.width();
        float parentHdivW = parentBounds.height() / parentBounds.width();
        int widthPercent = 100;
        int heightPercent = 100;
        if (boundsHdivW > parentHdivW) {
            heightPercent = (int) (parentHdivW / boundsHdivW * 100);
        } else {
            widthPercent = (int) (boundsHdivW / parentHdivW * 100);
        }
        String data = buildHtml(gifName, widthPercent, heightPercent);
        this.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        // Clears the WebView's own background so the area around the centered image shows the
        // views beneath.
        this.setBackgroundColor(Color.TRANSPARENT);
    }
}
