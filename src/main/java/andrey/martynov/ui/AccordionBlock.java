/*
 * Builds a vertical block from a clickable header (title over summary) with a description below
 * it, all made through the owning page's text and dp helpers. The header flips the expanded flag,
 * and setExpanded keeps the arrow prefix on the title and the description's visibility in step
 * with that flag.
 */
package andrey.martynov.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A collapsible block: the title and summary always show, the description only while expanded.
 * Tapping the header toggles it.
 */
public class AccordionBlock extends LinearLayout {
    private final TextView title;
    private final TextView summary;
    private final TextView description;
    private final String titleText;
    private boolean expanded;

    AccordionBlock(SimplePageActivity page, String titleText, String summaryText, String descriptionText,
                   boolean expanded) {
        super(page);
        setOrientation(VERTICAL);
        this.titleText = titleText;
        LinearLayout header = new LinearLayout(page);
        header.setOrientation(VERTICAL);
        header.setPadding(page.dp(14), page.dp(12), page.dp(14), page.dp(12));
        // The title starts empty because the setExpanded call at the end of the constructor writes
        // the arrow plus titleText into it.
        title = page.text("", 16, true);
        summary = page.text(summaryText, 14, false);
        header.addView(title);
        header.addView(summary);
        // The lambda reads this.expanded at click time, so each tap toggles from the current
        // state.
        header.setOnClickListener(view -> setExpanded(!this.expanded));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        description = page.text(descriptionText, 14, false);
        description.setPadding(page.dp(14), 0, page.dp(14), page.dp(14));
        addView(description, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // This must come last because it touches both title and description, which are only
        // assigned above.
        setExpanded(expanded);
    }

    public void setSummary(String text) {
        summary.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // titleText is kept apart from the TextView, so the arrow can be swapped without prefixes
        // piling up.
        title.setText((expanded ? "▾ " : "▸ ") + titleText);
        description.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
