/*
 * Start screen that fills a text field with a default address and, when the commit button is
 * pressed, opens WebViewActivity with the field's text passed as the "url" extra.
 */
package com.lanvalio.webviewdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity  {

    EditText urlEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        urlEdit = findViewById(R.id.web_edit);
        urlEdit.setText("https://www.webapp.example/#/pages/loading/loading");

        findViewById(R.id.web_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdit.getText().toString();
                // Only an empty field is rejected with a short toast; any other text, even spaces
                // or an invalid address, is passed on unchanged.
                if (url.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请输入Url", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(MainActivity.this, WebViewActivity.class)
                        .putExtra("url", url));
            }
        });

    }


}
