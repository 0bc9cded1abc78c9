package com.jalbedor.snmi_sugg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;

/**
 * Replacement for the maker's feedback form (its server can't be had): keeps each submitted text
 * in the app's own storage, then hands the result to the class named by the "clzName" extra.
 */
public class SuggestionActivity extends AppCompatActivity {
    private EditText mEtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("意见反馈（客服：" + getIntent().getStringExtra("kfNumber") + "）");
        mEtContent = new EditText(this);
        mEtContent.setHint("请输入您的意见或建议");
        Button submit = new Button(this);
        submit.setText("提交");
        submit.setOnClickListener(v -> submit());
        root.addView(title);
        root.addView(mEtContent);
        root.addView(submit);
        setContentView(root);
    }

    private void submit() {
        String content = mEtContent.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = getSharedPreferences("suggestions", MODE_PRIVATE);
        boolean saved = preferences.edit().putString(String.valueOf(System.currentTimeMillis()), content).commit();
        try {
            SuggestionInterface callback = (SuggestionInterface) Class.forName(getIntent().getStringExtra("clzName"))
                    .getDeclaredConstructor().newInstance();
            if (saved) {
                callback.doReqSuccessed(this);
            } else {
                callback.doReqFailed(this);
            }
        } catch (Exception e) {
            finish();
        }
    }
}
