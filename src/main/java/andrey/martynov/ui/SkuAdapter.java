/*
 * Shows a list of SKU entities as editable rows, each with a match switch, a facings field, price
 * fields, three reason spinners and two explanation panels. `submit` diffs an incoming list
 * against the held one and dispatches the row changes. `onBindViewHolder` fills a row's views
 * while the holder's `suppress` flag is set, then attaches listeners. Those listeners write user
 * edits straight into the bound entity and report it through `Listener.onSkuChanged`. Because the
 * held entities are the same objects passed to `submit`, those edits change the caller's objects
 * as well, and `snapshot` returns them in their current state.
 */
package andrey.martynov.ui;

import andrey.martynov.R;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.net.VisitPolicy;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.Holder> {
    /**
     * Receives the entity after the adapter has already changed it; the argument is the same
     * object held in `items`, not a copy.
     */
    public interface Listener {
        void onSkuChanged(SkuEntity sku);
    }

    /**
     * Rows currently shown, replaced only by `submit`; the list is copied, but the entities inside
     * it are shared with the caller.
     */
    private final List<SkuEntity> items = new ArrayList<>();
    private final Listener listener;

    public SkuAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(List<SkuEntity> source) {
        // A null source is treated as an empty list, so the diff simply removes every row. Copying
        // the list keeps later changes to the caller's list out of both the diff and `items`.
        final List<SkuEntity> next = source == null ? new ArrayList<SkuEntity>() : new ArrayList<>(source);
        // The diff is computed while `items` still holds the old rows, because the callback
        // compares `items` against `next`.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return items.size(); }
            @Override public int getNewListSize() { return next.size(); }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                SkuEntity oldItem = items.get(oldPosition);
                SkuEntity newItem = next.get(newPosition);
                // Two rows are the same item only when both `taskId` and `ruleId` match;
                // `Objects.equals` lets a null `ruleId` match another null.
                return oldItem.taskId == newItem.taskId && Objects.equals(oldItem.ruleId, newItem.ruleId);
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return sameContents(items.get(oldPosition), next.get(newPosition));
            }
        });
        // `items` must hold the new rows before dispatching, since the inserts and changes that
        // follow make RecyclerView bind positions from `items`.
        items.clear();
        items.addAll(next);
        result.dispatchUpdatesTo(this);
    }

    public List<SkuEntity> snapshot() {
        return new ArrayList<>(items);
    }

    /**
     * Index 0 of each list is a prompt entry. Selecting it stores an empty string, and any stored
     * value not in the list selects it again through `reasonPosition`.
     */
    private final List<String> reasons = Arrays.asList(
            "Причина отсутствия…", "Закончился склад", "Продукт на приёмке", "Директор запретил (ревизия)", "Выведен из матрицы");
    private final List<String> lowFacingsReasons = Arrays.asList(
            "Причина малого количества фейсов…",
            "Нет в наличии, чтобы добавить второй фейс",
            "Нет места на полке",
            "Другая причина");
    private final List<String> prolongedReasons = Arrays.asList(
            "Причина длительного отсутствия…",
            "Нет остатка на складе",
            "Нет поставки / задержка заказа",
            "Товар не заказан магазином",
            "Нет места на полке",
            "Магазин отказал в выкладке",
            "Выведен из матрицы магазина",
            "Другая причина");

    private boolean readOnly;

    public void setReadOnly(boolean readOnly) {
        // Skipping an unchanged value avoids rebinding every row; a real change rebinds all rows
        // so `onBindViewHolder` reapplies `setEnabled` to each input.
        if (this.readOnly == readOnly) return;
        this.readOnly = readOnly;
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku, parent, false));
        // The spinner lists never change, so each holder gets its adapters once here; binding only
        // moves the selection.
        holder.reason.setAdapter(new ArrayAdapter<>(parent.getContext(), android.R.layout.simple_spinner_dropdown_item, reasons));
        holder.lowFacingsReason.setAdapter(new ArrayAdapter<>(
                parent.getContext(), android.R.layout.simple_spinner_dropdown_item, lowFacingsReasons));
        holder.prolongedReason.setAdapter(new ArrayAdapter<>(
                parent.getContext(), android.R.layout.simple_spinner_dropdown_item, prolongedReasons));
        return holder;
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        SkuEntity sku = items.get(position);
        // `bound` is replaced before any view is touched, so listeners left from an earlier
        // binding act on this entity. `suppress` keeps spinner callbacks from writing back while
        // restored values are set.
        holder.bound = sku;
        holder.suppress = true;
        // The old switch listener is removed before `setChecked`. Otherwise restoring `isMatch =
        // true` would run `onMatchChanged`, which clears the reasons and notifies the listener.
        holder.match.setOnCheckedChangeListener(null);
        // The category row is always hidden here, although its text is still filled in.
        holder.category.setVisibility(View.GONE);
        holder.category.setText(sku.categoryName);
        holder.title.setText(sku.title);
        // With code "123" and package "0.5", the text comes from `sku_code_info` with both values;
        // a null or empty code shows the package text alone.
        holder.info.setText(sku.networkCode == null || sku.networkCode.isEmpty()
                ? sku.packageInfo
                : holder.itemView.getContext().getString(R.string.sku_code_info, sku.networkCode, sku.packageInfo));
        holder.match.setChecked(sku.isMatch);
        holder.facings.setText(sku.facings);
        holder.regular.setText(sku.priceRegular);
        holder.promo.setText(sku.pricePromo);
        holder.lowFacingsComment.setText(sku.lowFacingsComment);
        holder.facingsDecreaseComment.setText(sku.facingsDecreaseComment);
        holder.prolongedComment.setText(sku.prolongedAbsenceComment);
        // The absence-reason spinner is shown only for a non-matching item.
        holder.reason.setVisibility(sku.isMatch ? View.GONE : View.VISIBLE);
        bindPriceSource(holder, sku);
        holder.match.setEnabled(!readOnly);
        holder.facings.setEnabled(!readOnly);
        holder.regular.setEnabled(!readOnly);
        holder.promo.setEnabled(!readOnly);
        holder.reason.setEnabled(!readOnly);
        holder.lowFacingsReason.setEnabled(!readOnly);
        holder.lowFacingsComment.setEnabled(!readOnly);
        holder.facingsDecreaseComment.setEnabled(!readOnly);
        holder.prolongedReason.setEnabled(!readOnly);
        holder.prolongedComment.setEnabled(!readOnly);

        holder.reason.setSelection(reasonPosition(reasons, sku.reason));
        holder.lowFacingsReason.setSelection(reasonPosition(lowFacingsReasons, sku.lowFacingsReason));
        holder.prolongedReason.setSelection(reasonPosition(prolongedReasons, sku.prolongedAbsenceReason));
        // This runs after `facings` has been filled, because `updateComplianceVisibility` reads
        // the count from the field rather than from the entity.
        updateComplianceVisibility(holder);
        holder.suppress = false;

        // Listeners are attached only after `suppress` is cleared. Text restored above never fires
        // the focus listeners, since they react to focus changes alone.
        holder.match.setOnCheckedChangeListener((buttonView, isChecked) -> onMatchChanged(holder, isChecked));
        // One listener is shared by all six text fields; losing focus in any of them saves every
        // field at once.
        View.OnFocusChangeListener focusListener = (view, hasFocus) -> onFieldFocusChanged(holder, hasFocus);
        holder.facings.setOnFocusChangeListener(focusListener);
        holder.regular.setOnFocusChangeListener(focusListener);
        holder.promo.setOnFocusChangeListener(focusListener);
        holder.lowFacingsComment.setOnFocusChangeListener(focusListener);
        holder.facingsDecreaseComment.setOnFocusChangeListener(focusListener);
        holder.prolongedComment.setOnFocusChangeListener(focusListener);
        holder.reason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // The spinner reports the restored selection at its next layout, after binding, so
                // the position that the stored value already shows is not saved. A change is
                // saved only after binding finishes and only while an item is bound.
                if (!holder.suppress && holder.bound != null && selected != reasonPosition(reasons, holder.bound.reason)) {
                    // Position 0 (the prompt) is stored as an empty string; any other position
                    // stores that entry's text.
                    holder.bound.reason = selected <= 0 ? "" : reasons.get(selected);
                    listener.onSkuChanged(holder.bound);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.lowFacingsReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                if (!holder.suppress && holder.bound != null && selected != reasonPosition(lowFacingsReasons, holder.bound.lowFacingsReason)) {
                    holder.bound.lowFacingsReason = selected <= 0 ? "" : lowFacingsReasons.get(selected);
                    // The combined explanation is rebuilt from the new reason before the listener
                    // sees the entity.
                    updateFacingExplanation(holder);
                    listener.onSkuChanged(holder.bound);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.prolongedReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                if (!holder.suppress && holder.bound != null && selected != reasonPosition(prolongedReasons, holder.bound.prolongedAbsenceReason)) {
                    holder.bound.prolongedAbsenceReason = selected <= 0 ? "" : prolongedReasons.get(selected);
                    listener.onSkuChanged(holder.bound);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** The entry that shows a stored value; a stored reason without the suffix selects the suffixed entry. */
    private static int reasonPosition(List<String> list, String value) {
        // `indexOf` returns -1 for null, an empty string or an unknown value, and `Math.max` turns
        // that into 0, the prompt. For example, "Закончился склад" gives 1 and "Директор запретил"
        // gives 3.
        return Math.max(0, list.indexOf("Директор запретил".equals(value) ? "Директор запретил (ревизия)" : value));
    }

    /**
     * Unlike the spinner callbacks, this does not check `suppress`; it relies on the switch
     * listener being detached while binding. Checking the switch clears the absence reason,
     * prolonged reason and prolonged comment, while unchecking keeps them. The low-facings fields
     * are left untouched in both cases.
     */
    private void onMatchChanged(Holder holder, boolean checked) {
        if (holder.bound == null) return;
        holder.bound.isMatch = checked;
        if (checked) {
            holder.bound.reason = "";
            holder.bound.prolongedAbsenceReason = "";
            holder.bound.prolongedAbsenceComment = "";
            // The visible field is cleared too; otherwise the next focus loss would copy the old
            // text back into `prolongedAbsenceComment`.
            holder.prolongedComment.setText("");
        }
        holder.reason.setVisibility(checked ? View.GONE : View.VISIBLE);
        updateComplianceVisibility(holder);
        listener.onSkuChanged(holder.bound);
    }

    private void onFieldFocusChanged(Holder holder, boolean hasFocus) {
        // Nothing is saved on gaining focus; on losing focus every text field is trimmed and
        // copied, even those the user did not edit.
        if (!hasFocus && holder.bound != null) {
            holder.bound.facings = holder.facings.getText().toString().trim();
            holder.bound.priceRegular = holder.regular.getText().toString().trim();
            holder.bound.pricePromo = holder.promo.getText().toString().trim();
            holder.bound.lowFacingsComment = holder.lowFacingsComment.getText().toString().trim();
            updateFacingExplanation(holder);
            holder.bound.prolongedAbsenceComment = holder.prolongedComment.getText().toString().trim();
            // This runs after `facings` is saved, so the panels reflect the count just typed.
            updateComplianceVisibility(holder);
            listener.onSkuChanged(holder.bound);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Decides whether DiffUtil rebinds a row with the same identity; a field left out of this
     * comparison can change without the row being redrawn.
     */
    public static boolean sameContents(SkuEntity left, SkuEntity right) {
        return Objects.equals(left.categoryKey, right.categoryKey)
                && Objects.equals(left.categoryName, right.categoryName)
                && Objects.equals(left.title, right.title)
                && Objects.equals(left.networkCode, right.networkCode)
                && Objects.equals(left.packageInfo, right.packageInfo)
                && left.isMatch == right.isMatch
                && Objects.equals(left.facings, right.facings)
                && Objects.equals(left.previousFacings, right.previousFacings)
                && Objects.equals(left.lowFacingsReason, right.lowFacingsReason)
                && Objects.equals(left.lowFacingsComment, right.lowFacingsComment)
                && Objects.equals(left.facingsDecreaseComment, right.facingsDecreaseComment)
                && left.prolongedAbsenceRequired == right.prolongedAbsenceRequired
                && left.prolongedAbsenceDays == right.prolongedAbsenceDays
                && Objects.equals(left.prolongedAbsenceSince, right.prolongedAbsenceSince)
                && Objects.equals(left.prolongedAbsenceReason, right.prolongedAbsenceReason)
                && Objects.equals(left.prolongedAbsenceComment, right.prolongedAbsenceComment)
                && Objects.equals(left.priceRegular, right.priceRegular)
                && Objects.equals(left.pricePromo, right.pricePromo)
                && Objects.equals(left.previousPriceRegular, right.previousPriceRegular)
                && Objects.equals(left.previousPricePromo, right.previousPricePromo)
                && Objects.equals(left.priceSource, right.priceSource)
                && left.aiPriceChanged == right.aiPriceChanged
                && left.aiJobId == right.aiJobId
                && left.categoryFinished == right.categoryFinished
                && Objects.equals(left.reason, right.reason)
                && left.localDirty == right.localDirty;
    }

    /**
     * Shows or hides the two explanation panels from the entity and the typed facings count.
     */
    private static void updateComplianceVisibility(Holder holder) {
        if (holder.bound == null) return;
        Integer facings = integerOrNull(holder.facings.getText().toString());
        Integer previousFacings = integerOrNull(holder.bound.previousFacings);
        // Both conditions require a match and a numeric count. With a count of 1 the full
        // condition holds. With 3 against a previous 4, the short condition holds. With 5 against
        // 4, it holds only when `VisitPolicy.increaseReason()` returns true. A blank or
        // non-numeric count hides the panel.
        boolean fullExplanation = holder.bound.isMatch && facings != null && facings < 2;
        boolean shortExplanation = holder.bound.isMatch && facings != null && previousFacings != null
                && (facings < previousFacings
                || (VisitPolicy.increaseReason() && facings > previousFacings));
        holder.lowFacingsPanel.setVisibility(fullExplanation || shortExplanation ? View.VISIBLE : View.GONE);
        // The combined-explanation field is always hidden; its value is kept up to date by
        // `updateFacingExplanation`, not typed in.
        holder.facingsDecreaseComment.setVisibility(View.GONE);

        // The prolonged-absence panel appears only for a non-matching item flagged as requiring
        // it. The status text is set whether or not the panel is visible.
        boolean needProlonged = !holder.bound.isMatch && holder.bound.prolongedAbsenceRequired;
        holder.prolongedPanel.setVisibility(needProlonged ? View.VISIBLE : View.GONE);
        holder.prolongedStatus.setText("Товар отсутствует " + holder.bound.prolongedAbsenceDays
                + " дней. Ответьте сейчас или позже в разделе «Нет >14 дней».");
    }

    /**
     * Builds `facingsDecreaseComment` from the chosen reason and the typed comment. Reason "R"
     * with comment "C" gives "R: C", and reason "R" with no comment gives "R". An empty reason
     * gives an empty string even if a comment was typed.
     */
    private static void updateFacingExplanation(Holder holder) {
        if (holder.bound == null) return;
        String reason = holder.bound.lowFacingsReason == null ? "" : holder.bound.lowFacingsReason.trim();
        String comment = holder.lowFacingsComment.getText().toString().trim();
        holder.bound.lowFacingsComment = comment;
        holder.bound.facingsDecreaseComment =
                reason.isEmpty() ? "" : reason + (comment.isEmpty() ? "" : ": " + comment);
    }

    private static Integer integerOrNull(String value) {
        try {
            // " 3 " gives 3, while "2.5", letters or a number too large for an int throw
            // `NumberFormatException` and give null, as blank or null input does.
            return value == null || value.trim().isEmpty() ? null : Integer.parseInt(value.trim());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    /**
     * Branches are checked in order. `aiPriceChanged` wins first, with its own colours, then
     * `priceSource` "ai", then "previous", then any non-empty previous price. The last three share
     * one colour pair. With none of these, the label is hidden.
     */
    private static void bindPriceSource(Holder holder, SkuEntity sku) {
        String previousPrice = pricePair(sku.previousPriceRegular, sku.previousPricePromo);
        String currentPrice = pricePair(sku.priceRegular, sku.pricePromo);
        if (sku.aiPriceChanged) {
            holder.priceSource.setVisibility(View.VISIBLE);
            holder.priceSource.setBackgroundColor(Color.rgb(255, 243, 205));
            holder.priceSource.setTextColor(Color.rgb(102, 77, 3));
            holder.priceSource.setText(holder.itemView.getContext().getString(
                    R.string.price_changed_ai, previousPrice, currentPrice));
        } else if ("ai".equals(sku.priceSource)) {
            holder.priceSource.setVisibility(View.VISIBLE);
            holder.priceSource.setBackgroundColor(Color.rgb(239, 230, 223));
            holder.priceSource.setTextColor(Color.rgb(101, 74, 67));
            // An "ai" source with no previous prices shows the short `price_recognized_ai` text
            // instead of the variant that quotes them.
            holder.priceSource.setText(previousPrice.isEmpty()
                    ? holder.itemView.getContext().getString(R.string.price_recognized_ai)
                    : holder.itemView.getContext().getString(R.string.price_recognized_ai_previous,
                    previousPrice));
        } else if ("previous".equals(sku.priceSource)) {
            holder.priceSource.setVisibility(View.VISIBLE);
            holder.priceSource.setBackgroundColor(Color.rgb(239, 230, 223));
            holder.priceSource.setTextColor(Color.rgb(101, 74, 67));
            holder.priceSource.setText(holder.itemView.getContext().getString(
                    R.string.price_loaded_previous, previousPrice));
        } else if (!previousPrice.isEmpty()) {
            holder.priceSource.setVisibility(View.VISIBLE);
            holder.priceSource.setBackgroundColor(Color.rgb(239, 230, 223));
            holder.priceSource.setTextColor(Color.rgb(101, 74, 67));
            holder.priceSource.setText(holder.itemView.getContext().getString(
                    R.string.price_previous, previousPrice));
        } else {
            holder.priceSource.setVisibility(View.GONE);
        }
    }

    private static String pricePair(String regular, String promo) {
        // Null and empty prices are both skipped. Regular "100" with promo "80" gives "обычная
        // 100, акция 80", regular "100" alone gives "обычная 100", and neither gives an empty
        // string.
        String regularPart = regular == null || regular.isEmpty() ? "" : "обычная " + regular;
        String promoPart = promo == null || promo.isEmpty() ? "" : "акция " + promo;
        if (regularPart.isEmpty()) return promoPart;
        if (promoPart.isEmpty()) return regularPart;
        return regularPart + ", " + promoPart;
    }

    /**
     * Caches a row's views so binding does not search the layout again; a holder is reused for
     * different entities as rows scroll.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView category;
        final TextView title;
        final TextView info;
        final TextView priceSource;
        final SwitchMaterial match;
        final EditText facings;
        final EditText regular;
        final EditText promo;
        final Spinner reason;
        final View lowFacingsPanel;
        final Spinner lowFacingsReason;
        final EditText lowFacingsComment;
        final EditText facingsDecreaseComment;
        final View prolongedPanel;
        final TextView prolongedStatus;
        final Spinner prolongedReason;
        final EditText prolongedComment;
        /**
         * The entity the row currently shows; every listener writes into this object, so it must
         * be set before the listeners can fire.
         */
        SkuEntity bound;
        /**
         * True only while `onBindViewHolder` restores values; spinner callbacks ignore selections
         * made in that window.
         */
        boolean suppress;

        Holder(View root) {
            super(root);
            category = root.findViewById(R.id.skuCategory);
            title = root.findViewById(R.id.skuTitle);
            info = root.findViewById(R.id.skuInfo);
            priceSource = root.findViewById(R.id.priceSourceInfo);
            match = root.findViewById(R.id.matchSwitch);
            facings = root.findViewById(R.id.facingsInput);
            regular = root.findViewById(R.id.regularPriceInput);
            promo = root.findViewById(R.id.promoPriceInput);
            reason = root.findViewById(R.id.reasonSpinner);
            lowFacingsPanel = root.findViewById(R.id.lowFacingsPanel);
            lowFacingsReason = root.findViewById(R.id.lowFacingsReasonSpinner);
            lowFacingsComment = root.findViewById(R.id.lowFacingsCommentInput);
            facingsDecreaseComment = root.findViewById(R.id.facingsDecreaseCommentInput);
            prolongedPanel = root.findViewById(R.id.prolongedAbsencePanel);
            prolongedStatus = root.findViewById(R.id.prolongedAbsenceStatus);
            prolongedReason = root.findViewById(R.id.prolongedAbsenceReasonSpinner);
            prolongedComment = root.findViewById(R.id.prolongedAbsenceCommentInput);
        }
    }
}
