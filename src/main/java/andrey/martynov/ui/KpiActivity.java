/*
 * A KPI screen for a chosen date range: it builds the page, fetches the KPI figures from the
 * server on a background executor and fills four accordion blocks with the result. onCreate
 * creates the date buttons and blocks and then calls load. Each date button opens a picker that
 * updates fromDate or toDate and its button label, without reloading. load checks the range,
 * disables the refresh button and runs the request off the UI thread. showResult or showError then
 * runs on the UI thread and enables the button again.
 */
package andrey.martynov.ui;

import andrey.martynov.net.PwaHttpClient;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public class KpiActivity extends SimplePageActivity {
    /**
     * Formats the dates on the two range buttons, shown under the "С" or "По" label on a second
     * line.
     */
    private static final DateTimeFormatter BUTTON_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * The default range runs from the first of the current month to today, so on the 17th it
     * covers days 1 to 17.
     */
    private LocalDate fromDate = LocalDate.now().withDayOfMonth(1);
    private LocalDate toDate = LocalDate.now();
    private MaterialButton fromButton;
    private MaterialButton toButton;
    private MaterialButton loadButton;

    private AccordionBlock execution;
    private AccordionBlock filling;
    private AccordionBlock excluded;
    private AccordionBlock calculation;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        page("KPI", "Предварительная оценка по подтверждённым данным");
        infoCard("Это прозрачный рабочий показатель. Он помогает увидеть выполнение плана и полноту отчётов, но сам по себе не является окончательным расчётом зарплаты.");

        section("Период отчёта");
        LinearLayout period = cardContainer();
        LinearLayout dates = new LinearLayout(this);
        dates.setOrientation(LinearLayout.HORIZONTAL);
        dates.setPadding(dp(12), dp(10), dp(12), dp(10));
        period.addView(dates, matchWrap());
        fromButton = dateChoiceButton(dates, true);
        toButton = dateChoiceButton(dates, false);
        // This has to run after both buttons are assigned, because it writes to fromButton and
        // toButton.
        refreshDateButtons();
        loadButton = button("Обновить KPI", this::load);

        section("Результат");
        execution = accordion(
                "Выполнение плана",
                "Загружаем данные…",
                "Будет показано количество выполненных и запланированных заданий за выбранный период.",
                true
        );
        filling = accordion(
                "Заполнение отчётов",
                "Ожидаем данные",
                "Показывает, в скольких завершённых записях есть хотя бы одна строка SKU. Это базовая проверка наличия данных, а не аудит каждой полки.",
                false
        );
        excluded = accordion(
                "Открытые и исключённые",
                "Ожидаем данные",
                "Открытые задания ещё требуют завершения. Отсутствие сотрудника и отменённые задания могут исключаться из расчёта — точное число покажет сервер.",
                false
        );
        calculation = accordion(
                "Как считается",
                "Формула и ограничения расчёта",
                "После загрузки здесь появится формула сервера и предупреждения к выбранному периоду.",
                false
        );
        // The first fetch comes last because load writes to execution and loadButton, which are
        // only assigned above.
        load();
    }

    private MaterialButton dateChoiceButton(LinearLayout parent, boolean start) {
        MaterialButton button = new MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
        );
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(color(andrey.martynov.R.color.text_primary));
        button.setCornerRadius(dp(12));
        // A width of 0 with weight 1 makes the two buttons share the row equally. The 58dp height
        // fits the two-line label.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(58), 1);
        if (!start) params.leftMargin = dp(8);
        parent.addView(button, params);
        button.setOnClickListener(view -> chooseDate(start));
        return button;
    }

    private void chooseDate(boolean start) {
        LocalDate value = start ? fromDate : toDate;
        // DatePickerDialog counts months from zero, so the current month is passed minus one and
        // the selection is shifted back by one; picking March gives month 2, stored as 3.
        new DatePickerDialog(this, (picker, year, month, day) -> {
            LocalDate selected = LocalDate.of(year, month + 1, day);
            if (start) fromDate = selected;
            else toDate = selected;
            // A new date only changes the labels; the figures are reloaded only when the refresh
            // button is pressed.
            refreshDateButtons();
        }, value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show();
    }

    private void refreshDateButtons() {
        fromButton.setText("С\n" + BUTTON_DATE.format(fromDate));
        toButton.setText("По\n" + BUTTON_DATE.format(toDate));
    }

    private void load() {
        // isAfter is strict, so a range of one day passes. A reversed range shows a message and
        // returns before the button is disabled.
        if (fromDate.isAfter(toDate)) {
            execution.setSummary("Проверьте период");
            execution.setDescription("Дата начала не может быть позже даты окончания.");
            execution.setExpanded(true);
            return;
        }

        // The button stays disabled until showResult or showError re-enables it, so a second
        // request cannot start while one is in flight.
        loadButton.setEnabled(false);
        loadButton.setText("Обновляем данные…");
        execution.setSummary("Получаем подтверждённые данные сервера…");
        // LocalDate's toString gives ISO yyyy-MM-dd, which is how both dates appear in the query.
        String path = "/api/mobile/kpi?start=" + fromDate + "&end=" + toDate;
        // The request runs on the app's IO executor, and views are updated only through
        // runOnUiThread.
        app.io().execute(() -> {
            try {
                PwaHttpClient.Response response = app.httpClient().get(path);
                // Any status other than 200 becomes an exception whose message includes the code,
                // so showError reports it like a network failure.
                if (response.code != 200) throw new Exception("сервер вернул код " + response.code);
                // A body that isn't valid JSON throws here and ends up in showError as well.
                JSONObject json = new JSONObject(response.body);
                runOnUiThread(() -> showResult(json));
            } catch (Exception error) {
                runOnUiThread(() -> showError(error));
            }
        });
    }

    private void showResult(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric key, so absent counts show as zero.
        int planned = json.optInt("planned");
        int completed = json.optInt("completed");
        int open = json.optInt("open");
        int excludedCount = json.optInt("excluded");
        int reportsWithSku = json.optInt("reports_with_sku");
        int completedRecords = json.optInt("completed_records");
        // isNull is true for a missing key as well as for JSON null, and both show "План не
        // задан". Otherwise the value is shown as text with a percent sign, so 87.5 becomes
        // "87.5%".
        String score = json.isNull("score") ? "План не задан" : json.optString("score") + "%";

        execution.setSummary(score + " · выполнено " + completed + " из " + planned);
        execution.setDescription("За выбранный период сервер подтвердил выполнение " + completed
                + " заданий из " + planned + ". Показатель строится только по принятым сервером данным.");

        filling.setSummary(reportsWithSku + " из " + completedRecords + " завершённых записей содержат SKU");
        filling.setDescription("Есть хотя бы одна заполненная строка SKU: " + reportsWithSku + " из "
                + completedRecords + ". Это помогает найти пустые отчёты, но не подтверждает полноту каждой полки и корректность каждой цены.");

        excluded.setSummary("Открытых: " + open + " · исключено: " + excludedCount);
        excluded.setDescription("Открытые задания ещё требуют завершения: " + open
                + ". Исключено из расчёта по отсутствию сотрудника или отмене: " + excludedCount + ".");

        // If the server sends no formula, a fixed notice is shown. The warning is added after a
        // blank line only when it is non-empty.
        String formula = json.optString("formula", "Формула сервером не передана.");
        String warning = json.optString("warning", "");
        calculation.setDescription(formula + (warning.isEmpty() ? "" : "\n\nВажно: " + warning));
        loadButton.setEnabled(true);
        loadButton.setText("Обновить KPI");
    }

    /**
     * Only the execution block is changed and expanded so the reason is visible; the other blocks
     * keep what they last showed.
     */
    private void showError(Exception error) {
        execution.setSummary("Данные временно недоступны");
        execution.setDescription("Проверьте интернет, выполните синхронизацию и повторите. Причина: "
                + (error.getMessage() == null ? "неизвестная ошибка" : error.getMessage()));
        execution.setExpanded(true);
        loadButton.setEnabled(true);
        loadButton.setText("Повторить загрузку");
    }
}
