/*
 * Builds screens entirely from code, with no layout files. onCreate only caches the application,
 * so a subclass must call page() before any other builder. page() creates the column that every
 * later builder (infoCard, section, cardContainer, button, accordion) adds to, and it sets the
 * content view. A second call to page() makes a fresh column and replaces the whole screen,
 * dropping the blocks added before. Sizes pass through dp() and colours through color() so that
 * every block uses the same units and palette.
 */
package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Base for pages built in code: a scrolling column with a header, to which every builder call
 * appends its block in call order.
 */
public abstract class SimplePageActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so a subclass can rely on it only after calling super.onCreate.
     */
    protected MerchApplication app;
    /**
     * Null until page() runs, so a builder called before page() has nothing to add its view to.
     */
    private LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MerchApplication) getApplication();
    }

    /**
     * A ScrollView holds a single child, so the column is that child and every block goes inside
     * the column.
     */
    protected void page(String title, String subtitle) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(color(R.color.app_background));
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(12), dp(8), dp(12), dp(16));
        scroll.addView(column);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton back = new MaterialButton(this);
        back.setText("←");
        back.setContentDescription("Назад");
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(54), dp(48)));
        // The width of 0 with weight 1 lets the title take all the width left after the 54dp back
        // button.
        top.addView(text(title, 22, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        column.addView(top);
        TextView sub = text(subtitle, 14, false);
        sub.setTextColor(color(R.color.text_secondary));
        sub.setPadding(dp(6), 0, dp(6), dp(8));
        column.addView(sub);
        setContentView(scroll);
    }

    /**
     * The text is padded inside its own card, which is appended below the blocks already on the
     * page.
     */
    protected void infoCard(String text) {
        TextView view = text(text, 14, false);
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        cardContainer().addView(view, matchWrap());
    }

    protected void section(String title) {
        TextView view = text(title, 18, true);
        view.setPadding(dp(6), dp(16), dp(6), dp(6));
        // Unlike infoCard, the heading goes straight into the column without a card, so only its
        // padding separates it from its neighbours.
        column.addView(view);
    }

    /**
     * Appends a card and returns its vertical inner container.
     */
    protected LinearLayout cardContainer() {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(color(R.color.surface_warm));
        card.setStrokeColor(color(R.color.border_warm));
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(16));
        card.setCardElevation(0);
        LinearLayout.LayoutParams params = matchWrap();
        params.bottomMargin = dp(8);
        // The 8dp bottom margin sets the gap between stacked cards, so each card's params object
        // must be its own.
        column.addView(card, params);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        card.addView(inner);
        return inner;
    }

    /**
     * A new object is returned on every call, so callers such as cardContainer can change margins
     * without touching other views.
     */
    protected LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    protected MaterialButton button(String text, Runnable onClick) {
        MaterialButton button = new MaterialButton(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> onClick.run());
        // Buttons span the full width at a fixed 52dp height, whatever their text.
        column.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return button;
    }

    protected AccordionBlock accordion(String title, String summary, String description, boolean expanded) {
        AccordionBlock block = new AccordionBlock(this, title, summary, description, expanded);
        // The accordion sits inside a card of its own, so each accordion is framed separately.
        cardContainer().addView(block, matchWrap());
        return block;
    }

    /**
     * Converts dp to pixels with rounding.
     */
    protected int dp(int value) {
        // For example, at a density of 2.625 a value of 12 gives 31.5 px, which Math.round turns
        // into 32.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected int color(int colorRes) {
        return getColor(colorRes);
    }

    TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // TextView.setTextSize(float) takes scaled pixels, so sizes follow the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color(R.color.text_primary));
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
