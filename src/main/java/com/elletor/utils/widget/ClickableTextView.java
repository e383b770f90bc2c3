package com.elletor.utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickableTextView extends TextView {

    private OnHttpClickedListener mHttpListener;
    private OnSharpClickedListener mSharpListener;
    private OnAtSignClickedListener mAtSignListener;

    private boolean isHttpEnabled;
    private boolean isSharpEnabled;
    private boolean isAtSignEnabled;

    public interface OnHttpClickedListener {

        public void onHttpClicked(String url);
    }

    public interface OnSharpClickedListener {

        public void onSharpClicked(String text);
    }

    public interface OnAtSignClickedListener {

        public void onAtSignClicked(String text);
    }

    public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialisationsTextView();
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialisationsTextView();
    }

    public ClickableTextView(Context context) {
        super(context);
        initialisationsTextView();
    }

    /**
     * Sets the desired text as a clickable view. That is hyperlink views
     * will be clickable and hashtag views will be also clickable
     *
     * @param texte the text to display
     */
    public void setTextClickable(String texte) {

        setText(texte);

        // Patterns for each enabled kind of link
        ArrayList<String> expressions = new ArrayList<String>();

        // A pattern is only used when its listener was set first, so setting a listener after this
        // call adds no links for that kind.
        if (isHttpEnabled)
            expressions.add("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");
        if (isSharpEnabled)
            expressions.add("#[\\w]+");
        if (isAtSignEnabled)
            expressions.add("@[\\w]+");

        Iterator<String> it = expressions.iterator();

        while (it.hasNext()) {

            Pattern mPattern = Pattern.compile(it.next());
            Matcher mMatcher = mPattern.matcher(getText());

            // Now we mark all the desired items
            while (mMatcher.find()) {
                int debut = mMatcher.start();
                int fin = mMatcher.end();
                // Each match rebuilds a SpannableString from the current text, so spans set
                // earlier, including those from earlier patterns, are kept.
                SpannableString link = new SpannableString(getText());
                InternalURLSpan span = new InternalURLSpan();
                // Offsets come from getText() but the substring is taken from texte; both hold the
                // same characters because setText(texte) ran first.
                span.text = texte.substring(debut, fin);
                link.setSpan(span, debut, fin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(link);
            }
        }
    }

    /**
     * Just some initialization
     */
    private void initialisationsTextView() {
        // We just set the propers attributes to the textview
        setLinkTextColor(Color.BLUE);
        setLinksClickable(true);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the spans draw
        // but never fire.
        setMovementMethod(LinkMovementMethod.getInstance());
        // Set after the movement method, which can make the view focusable, so the row stays
        // non-focusable.
        setFocusable(false);
    }

    /*
     * Set the callbacks that will be called when each type of link is clicked
	 */

    public void setHttpListener(OnHttpClickedListener listener) {
        this.mHttpListener = listener;
        isHttpEnabled = true;
    }

    public void setSharpListener(OnSharpClickedListener listener) {
        this.mSharpListener = listener;
        isSharpEnabled = true;
    }

    public void setAtSignListener(OnAtSignClickedListener listener) {
        this.mAtSignListener = listener;
        isAtSignEnabled = true;
    }

    /*
     * When a clickable part of the text is clicked, this method is called
     *
     * We check what kind of link it is and we call the appropriate callback, if any.
	 */
    public void handleLinkClicked(String link) {

        // Case-insensitive check of the first four characters, matching the [Hh][tT][tT][pP]
        // pattern.
        if (link.regionMatches(true, 0, "http", 0, 4)) {
            // A null listener or disabled kind makes the click do nothing.
            if (mHttpListener != null && isHttpEnabled)
                mHttpListener.onHttpClicked(link);
        }

        else if (link.startsWith("@")) {
            if (mAtSignListener != null && isAtSignEnabled)
                mAtSignListener.onAtSignClicked(link);
        }

        else if (link.startsWith("#")) {
            if (mSharpListener != null && isSharpEnabled)
                mSharpListener.onSharpClicked(link);
        }

    }

    /*
     * Span marking a link in the text; clicks on it are forwarded to handleLinkClicked.
     */
    class InternalURLSpan extends ClickableSpan {
        /**
         * Holds the matched substring, including its leading '#' or '@', which is what the
         * listeners receive.
         */
        public String text;

        // When the view is clicked, we call the handleLinkClicked method
        // to know what kind of link was clicked
        @Override
        public void onClick(View widget) {
            handleLinkClicked(text);
        }

        // The default value is to underline the text so we override this
        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            // Called after super so the link colour is kept while the underline is removed.
            ds.setUnderlineText(false);
        }
    }
}
