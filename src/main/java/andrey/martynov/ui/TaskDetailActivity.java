package andrey.martynov.ui;

import andrey.martynov.MerchApplication;
import andrey.martynov.R;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** A store visit, opened with the task's serverId in the long extra task_id. */
public class TaskDetailActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_task_detail);
        MerchApplication app = (MerchApplication) getApplication();
        long taskId = getIntent().getLongExtra("task_id", 0);
        TextView title = findViewById(R.id.detailTitle);
        TextView address = findViewById(R.id.detailAddress);
        TextView status = findViewById(R.id.detailStatus);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        app.database().taskDao().observeTask(taskId).observe(this, task -> {
            if (task == null) { title.setText("Задание не найдено"); return; }
            title.setText(task.storeName);
            address.setText(task.address);
            status.setText(task.status);
        });
    }
}
