/*
 * Shows an information dialog with a toolbar whose up arrow dismisses it, a styled description
 * obtained from the hosting MainActivity, and two text blocks loaded from string resources. The
 * static toSpannable helper turns a small inline markup of paired tags into Android text spans and
 * removes the tags, leaving only the styled content. It works one tag name at a time over a single
 * SpannableStringBuilder. After every edit it scans the text again, because each deletion moves
 * the positions of everything after it.
 */
package com.beldedor.carnaticthaalamrobot;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog fragment styled with the app theme; the two view fields are filled in onCreateView and
 * only read there.
 */
public class InfoFragment extends android.support.v4.app.DialogFragment {
    private TextView featuresView;
    private TextView usageGuideView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.info_fragment, container, false);
        final TextView textView = view.findViewById(R.id.userPurchasedLevels);
        this.featuresView = view.findViewById(R.id.featuresList);
        this.usageGuideView = view.findViewById(R.id.usageGuide);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        // The up arrow closes the dialog instead of navigating the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoFragment.this.dismiss();
            }
        });
        toolbar.setTitle(R.string.title_info);
        // getActivity() is cast to MainActivity, so hosting this fragment in any other activity
        // throws ClassCastException here; the SPANNABLE buffer type stores the text as a Spannable
        // so spans can be changed later.
        textView.setText(((MainActivity) getActivity()).describeLevel(), TextView.BufferType.SPANNABLE);
        this.featuresView.setText(R.string.featuresList);
        this.usageGuideView.setText(getText(R.string.usageGuide));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it runs in
        // onCreate rather than later.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    // Applies a span for every <tag>...</tag> pair in the text and strips the tags themselves.
    static SpannableStringBuilder toSpannable(String text) {
        // The builder starts with the raw text, tags included; spans are attached and tags deleted
        // in place, so every index refers to the current, partly stripped text.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // A pattern for one name never matches another, because the literal '>' follows the name:
        // '<b>' cannot match '<bi>' or '<b1>'. Different tags may nest, since each pass removes
        // only its own tag text.
        for (String tag : new String[]{"b", "i", "u", "bi", "n", "red", "green", "blue", "white", "black", "sup", "sub", "b1", "b2", "b3", "b4", "i1", "i2", "i3", "i4"}) {
            boolean done = false;
            // The lazy '.*?' pairs each opening tag with the nearest closing tag of the same name;
            // '.' does not match line breaks by default, so a pair split across lines stays
            // untouched, tags and all.
            Pattern pattern = Pattern.compile(String.format("<%s>.*?</%s>", tag, tag));
            while (!done) {
                // The matcher is rebuilt from a fresh toString() on every pass because the
                // previous pass deleted tag text and shifted later indices.
                Matcher matcher = pattern.matcher(spannableStringBuilder.toString());
                if (matcher.find()) {
                    Object span;
                    int flags;
                    // Bold, italic, normal, bullet and margin spans use EXCLUSIVE_EXCLUSIVE, so
                    // text later inserted at their edges is not covered; underline, colour and
                    // super/subscript spans use INCLUSIVE_INCLUSIVE and grow over such text.
                    // BulletSpan takes a gap width, LeadingMarginSpan.Standard a first-line and a
                    // rest-line indent.
                    switch (tag) {
                        case "b":
                            span = new StyleSpan(Typeface.BOLD);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "i":
                            span = new StyleSpan(Typeface.ITALIC);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "bi":
                            span = new StyleSpan(Typeface.BOLD_ITALIC);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "n":
                            span = new StyleSpan(Typeface.NORMAL);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "u":
                            span = new UnderlineSpan();
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "red":
                            span = new ForegroundColorSpan(Color.rgb(255, 0, 0));
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "green":
                            span = new ForegroundColorSpan(Color.rgb(0, 255, 0));
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "blue":
                            span = new ForegroundColorSpan(Color.rgb(0, 0, 255));
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "white":
                            span = new ForegroundColorSpan(Color.rgb(255, 255, 255));
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "black":
                            span = new ForegroundColorSpan(Color.rgb(0, 0, 0));
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "sup":
                            span = new SuperscriptSpan();
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "sub":
                            span = new SubscriptSpan();
                            flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                            break;
                        case "b1":
                            span = new BulletSpan(10);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "b2":
                            span = new BulletSpan(20);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "b3":
                            span = new BulletSpan(30);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "b4":
                            span = new BulletSpan(40);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "i1":
                            span = new LeadingMarginSpan.Standard(5, 10);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "i2":
                            span = new LeadingMarginSpan.Standard(10, 15);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "i3":
                            span = new LeadingMarginSpan.Standard(15, 20);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        case "i4":
                            span = new LeadingMarginSpan.Standard(20, 25);
                            flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            break;
                        default:
                            span = null;
                            flags = 0;
                            break;
                    }
                    if (span != null) {
                        // The span covers the whole match, tags included; the two deletions below
                        // shrink it to the inner text.
                        spannableStringBuilder.setSpan(span, matcher.start(), matcher.end(), flags);
                    }
                    // The closing tag ('</' + name + '>', name length + 3) goes first so
                    // matcher.start() still points at the opening tag. Example: '<b>hi</b>'
                    // matches 0–9; deleting 5–9 leaves '<b>hi', deleting 0–3 leaves 'hi' with bold
                    // on 0–2.
                    spannableStringBuilder.delete(matcher.end() - (tag.length() + 3), matcher.end());
                    spannableStringBuilder.delete(matcher.start(), matcher.start() + (tag.length() + 2));
                } else {
                    // No pair of this tag remains, so the loop moves on to the next tag name.
                    done = true;
                }
            }
        }
        return spannableStringBuilder;
    }
}
