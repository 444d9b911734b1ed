/*
 * Shows the usage policy by loading a fixed remote page into the layout's WebView when the
 * activity is created.
 */
package com.dalvatro;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        WebView myWebView = findViewById(R.id.myWeb);
        myWebView.loadUrl("http://www.meetcloud.example/use_policy.html");
    }
}
