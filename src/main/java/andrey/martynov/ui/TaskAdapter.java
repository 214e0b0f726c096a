/*
 * A RecyclerView adapter that lists route tasks as cards, each wired to two callbacks: one opens
 * the task and one marks it as missed. submit replaces the whole list and redraws every row.
 * onBindViewHolder works out from the planned date whether a task lies in the future or is
 * overdue. It then picks the card styling, the address line, the status label and the sync line.
 * Overdue here means past-dated and neither done nor missed. This is computed locally and is
 * separate from the stored overdue flag, which only changes the address format.
 */
package andrey.martynov.ui;

import andrey.martynov.R;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.util.TaskDateFilter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.Holder> {

    public interface Listener {
        void onTaskClick(TaskEntity task);
    }

    public interface MissedListener {
        void onMissedClick(TaskEntity task);
    }

    /**
     * The adapter's own list; submit copies the caller's elements into it, so later changes to the
     * caller's list do not show until the next submit.
     */
    private final List<TaskEntity> items = new ArrayList<>();
    private final Listener listener;
    private final MissedListener missedListener;

    public TaskAdapter(Listener listener, MissedListener missedListener) {
        this.listener = listener;
        this.missedListener = missedListener;
    }

    public void submit(List<TaskEntity> tasks) {
        items.clear();
        // A null list simply clears the adapter.
        if (tasks != null) items.addAll(tasks);
        // Rebinds every row, since no per-item diff is computed.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TaskEntity task = items.get(position);
        holder.name.setText(task.storeName);

        // An unparseable or missing date yields null. The task is then neither future nor overdue,
        // and it falls through to the plain address and the statusLabel text.
        LocalDate plannedDate = TaskDateFilter.parseDate(task.plannedDate);
        boolean future = plannedDate != null && plannedDate.isAfter(LocalDate.now());
        // Past-dated task that was neither completed nor marked as missed.
        boolean overdue = plannedDate != null && plannedDate.isBefore(LocalDate.now())
                && (task.status == null || (!task.status.startsWith("DONE") && !task.status.startsWith("MISSED")));

        MaterialCardView card = (MaterialCardView) holder.itemView;
        // Both branches always set stroke and background, because recycled card views would
        // otherwise keep the previous row's styling.
        card.setStrokeWidth(overdue ? 3 : 0);
        card.setStrokeColor(overdue ? Color.parseColor("#C7493A") : Color.TRANSPARENT);
        card.setCardBackgroundColor(overdue ? Color.parseColor("#FFF0ED") : Color.WHITE);

        // The stored overdue flag takes priority over the future-date address. Future tasks show
        // the planned date as day.month plus a short Russian weekday.
        if (task.overdue) {
            holder.address.setText(holder.itemView.getContext().getString(R.string.overdue_address, task.address));
        } else if (future) {
            String date = plannedDate.format(DateTimeFormatter.ofPattern("dd.MM, EEE", new Locale("ru")));
            holder.address.setText(holder.itemView.getContext().getString(R.string.future_address, task.address, date));
        } else {
            holder.address.setText(task.address);
        }
        // A locally computed overdue state overrides whatever statusLabel would return.
        holder.status.setText(overdue ? "НЕ ПОСЕЩЁН" : statusLabel(task.status, future));

        // Precedence runs: a missed reason, then overdue, then pending upload, then removed on
        // server, then the default confirmed or offline text.
        if (task.status != null && task.status.startsWith("MISSED") && task.missedVisitReason != null && !task.missedVisitReason.isEmpty()) {
            holder.sync.setText("Причина: " + task.missedVisitReason + ("PENDING".equals(task.syncState) ? " · ждёт отправки" : ""));
        } else if (overdue) {
            holder.sync.setText("Магазин был в плане, но посещение не завершено");
        } else if ("PENDING".equals(task.syncState)) {
            holder.sync.setText("● Сохранено на телефоне — отправится автоматически");
        } else if ("SERVER_REMOVED".equals(task.syncState)) {
            holder.sync.setText("Сохранено только на телефоне — задание удалено на сервере");
        } else {
            holder.sync.setText(future
                    ? "✓ Сохранено для просмотра офлайн"
                    : "✓ Подтверждено сервером");
        }

        // The missed button is shown only for status exactly "NEW" with a date that is not in the
        // future. The listener is set regardless, since a hidden button cannot be tapped.
        boolean canMarkMissed = "NEW".equals(task.status) && !future;
        holder.missed.setVisibility(canMarkMissed ? View.VISIBLE : View.GONE);
        holder.missed.setOnClickListener(view -> missedListener.onMissedClick(task));

        holder.itemView.setOnClickListener(view -> {
            // Tasks already marked missed cannot be opened.
            if (task.status != null && task.status.startsWith("MISSED")) return;
            listener.onTaskClick(task);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A future date wins over any status, so a "DONE" task dated tomorrow reads "ЗАПЛАНИРОВАНО". A
     * null or unrecognised status reads "ЖДЁТ ВИЗИТА".
     */
    private static String statusLabel(String status, boolean future) {
        if (future) return "ЗАПЛАНИРОВАНО";
        if ("DONE".equals(status)) return "ЗАВЕРШЕНО";
        if ("DONE_PENDING".equals(status)) return "ЗАВЕРШЕНО · АВТООТПРАВКА";
        if ("DONE_ORPHANED".equals(status)) return "УДАЛЕНО НА СЕРВЕРЕ";
        if ("MISSED".equals(status)) return "НЕ ПОСЕЩЁН";
        if ("MISSED_PENDING".equals(status)) return "НЕ ПОСЕЩЁН · АВТООТПРАВКА";
        if ("IN_PROGRESS".equals(status)) return "В РАБОТЕ";
        return "ЖДЁТ ВИЗИТА";
    }

    /**
     * Looks up the item_task child views once per inflated row, so binding does no findViewById
     * calls.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final TextView status;
        final TextView sync;
        final Button missed;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.taskName);
            address = view.findViewById(R.id.taskAddress);
            status = view.findViewById(R.id.taskStatus);
            sync = view.findViewById(R.id.taskSync);
            missed = view.findViewById(R.id.taskMissedButton);
        }
    }
}
